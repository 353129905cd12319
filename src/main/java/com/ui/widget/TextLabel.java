package com.ui.widget;

import com.VelmeTec.draw.GlDrawer;
import com.bravotix.RectBuffer;
import com.bravotix.SpriteRenderer;
import com.calnodor.font.FontRenderer;

/**
 * A text component of type 8 whose layout is computed once in setup.
 */
public final class TextLabel extends BaseAnimation
{
	private int	fontId;
	private int	fontFlags;
	private int	alignment;

	protected int	glyphIndex;

	protected int	handle;

	protected int	textWidth;
	protected int	textHeight;
	private int	lineCount;
	protected int	extraHeight;
	private int	colorValue;

	public TextLabel(int idx)
	{
		super(idx);
		type = 8;
		glyphIndex = -1;
		handle = 0;
		extraHeight = -1;
		fontId = 0;
		fontFlags = 0;
		alignment = 0;
		textWidth = 0;
		textHeight = 0;
		lineCount = 0;
		colorValue = SpriteRenderer.screenWidth;
	}

	/**
	 * The hit rectangle follows the alignment: 15 centers both ways, 11 centers horizontally only.
	 * Returns the height.
	 */
	public final int drawText(GlDrawer gl, int layer, int px, int py)
	{
		if (gl != null && (flags & 2) != 0) {
			int fontId = this.fontId;
			int alignment = this.alignment;
			int colorValue = this.colorValue;
			int glyphIndex = this.glyphIndex;
			FontRenderer.drawStringIndex(gl, fontId, px + 0, py + 0, alignment, colorValue, fontFlags);
		}
		int alIdx = alignment & 255;
		int ex, ey;
		if (alIdx == 15) {
			ex = px - ((textWidth + 0) >> 1);
			ey = py - ((textHeight + 0) >> 1);
		} else if (alIdx == 11) {
			ex = px - ((textWidth + 0) >> 1);
			ey = py + 0;
		} else {
			ey = py + 0;
			ex = px + 0;
		}
		if ((flags & 1) != 0) {
			int mi = hitId;
			int rx = ex + 0;
			int ry = ey + 0;
			int rw = textWidth;
			int rh = textHeight;
			RectBuffer.addRect((RectBuffer)null, mi, rx, ry, rw, rh);
		}
		width = textWidth + 0;
		height = textHeight + 0;
		return height;
	}

	public final int getHandle()
	{
		return handle;
	}

	public final int getTextHeight()
	{
		return textHeight;
	}

	/**
	 * Alignment keeps 15, 11 or 0 in its low byte and line spacing in bits 8 to 15.
	 */
	public final void setup(int fontId, int color, int flags, int fontFlag, int lineSpacing, int maxWidth, int baseIndex)
	{
		if ((flags & 8192) != 0) {
			alignment = ((flags & 16384) != 0) ? 15 : 11;
		} else {
			alignment = 0;
		}
		alignment = (alignment | ((lineSpacing & 255) << 8));
		// Takes the low 16 bits of color as a signed short, so 300 stays 300.
		textWidth = ((short)color);
		fontFlags = fontFlag;
		this.fontId = fontId;
		glyphIndex = 0;
		// With baseIndex 0 the measure call's result becomes both handle and line count. Otherwise
		// handle is baseIndex.
		if (baseIndex == 0) {
			colorValue = (-16777216 | textWidth);
			handle = FontRenderer.drawStringIndex((GlDrawer)null, this.fontId, 0, 0, alignment, colorValue, fontFlags);
			lineCount = handle;
		} else {
			colorValue = ((baseIndex << 24) | textWidth);
			handle = baseIndex;
			lineCount = FontRenderer.drawStringIndex((GlDrawer)null, this.fontId, 0, 0, alignment, colorValue, fontFlags);
		}
		int lineHeight = FontRenderer.getGlyphAdvance(fontFlags) + lineSpacing;
		textHeight = lineCount * lineHeight;
		extraHeight = lineCount;
		// Caps the lines to fit maxWidth. Line height 20 and maxWidth 90 give 4 lines and a height
		// of 80.
		if (maxWidth != -1 && textHeight > maxWidth && maxWidth > lineHeight) {
			lineCount = maxWidth / lineHeight;
			textHeight = lineHeight * lineCount;
		}
		// The number of lines dropped by the cap.
		extraHeight -= lineCount;
		// Puts the line count in bits 16 to 23 over the low 16 bits of textWidth.
		colorValue = ((lineCount & 255) << 16) | textWidth;
	}
}
