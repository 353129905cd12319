/*
 * Holds one string from the font string tables and measures it in setup by calling
 * FontRenderer.drawStringIndex with a null drawer. setup fills in the alignment, the size and the
 * packed drawFlag. drawText passes these back to drawStringIndex and registers a hit rectangle of
 * the measured size.
 */
package com.ui.widget;

import com.VelmeTec.draw.GlDrawer;
import com.bravotix.RectBuffer;
import com.bravotix.SpriteRenderer;
import com.calnodor.font.FontRenderer;

public final class TextLabel extends BaseAnimation
{
	private int	stringIndex;
	private int	font;
	private int	alignment;

	protected int	glyphIndex;

	protected int	handle;

	protected int	textWidth;
	protected int	textHeight;
	private int	lineCount;
	/**
	 * Lines cut off by maxHeight in setup; -1 before setup runs.
	 */
	protected int	droppedLines;
	/**
	 * After setup, holds the kept line count in bits 16 to 23 and the wrap width in the low bits.
	 */
	private int	drawFlag;

	public TextLabel(int idx)
	{
		super(idx);
		type = 8;
		glyphIndex = -1;
		handle = 0;
		droppedLines = -1;
		stringIndex = 0;
		font = 0;
		alignment = 0;
		textWidth = 0;
		textHeight = 0;
		lineCount = 0;
		drawFlag = SpriteRenderer.screenWidth;
	}

	/**
	 * Alignment 15 centres the hit rectangle on px and py, 11 centres it horizontally only, and
	 * any other value anchors it at the top-left. Under 11, a width of 100 at px 200 starts at
	 * 150.
	 */
	public final int drawText(GlDrawer gl, int layer, int px, int py)
	{
		if (gl != null && (flags & 2) != 0) {
			FontRenderer.drawStringIndex(gl, stringIndex, px + 0, py + 0, alignment, drawFlag, font);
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
	 * Flag bit 8192 selects alignment 11, or 15 when bit 16384 is also set. lineSpacing is packed
	 * into bits 8 to 15 of alignment.
	 */
	public final void setup(int stringIndex, int wrapWidth, int flags, int font, int lineSpacing, int maxHeight, int stringCount)
	{
		if ((flags & 8192) != 0) {
			alignment = ((flags & 16384) != 0) ? 15 : 11;
		} else {
			alignment = 0;
		}
		alignment = (alignment | ((lineSpacing & 255) << 8));
		// Takes the low 16 bits of wrapWidth as a signed short, so 300 stays 300.
		textWidth = ((short)wrapWidth);
		this.font = font;
		this.stringIndex = stringIndex;
		glyphIndex = 0;
		// With stringCount 0 the measure call's result becomes both handle and line count. Otherwise
		// handle is stringCount.
		if (stringCount == 0) {
			drawFlag = (-16777216 | textWidth);
			handle = FontRenderer.drawStringIndex(null, stringIndex, 0, 0, alignment, drawFlag, font);
			lineCount = handle;
		} else {
			drawFlag = ((stringCount << 24) | textWidth);
			handle = stringCount;
			lineCount = FontRenderer.drawStringIndex(null, stringIndex, 0, 0, alignment, drawFlag, font);
		}
		// Three lines with a glyph advance of 16 and spacing of 4 give a height of 60.
		int lineHeight = FontRenderer.getGlyphAdvance(font) + lineSpacing;
		textHeight = lineCount * lineHeight;
		droppedLines = lineCount;
		// Caps the lines to fit maxHeight. Line height 20 and maxHeight 90 give 4 lines and a height
		// of 80.
		if (maxHeight != -1 && textHeight > maxHeight && maxHeight > lineHeight) {
			lineCount = maxHeight / lineHeight;
			textHeight = lineHeight * lineCount;
		}
		// droppedLines becomes the measured lines minus the kept lines, for example 6 - 4 = 2.
		droppedLines -= lineCount;
		drawFlag = ((lineCount & 255) << 16) | textWidth;
	}
}
