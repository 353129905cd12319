package com.ui.widget;

import com.VelmeTec.Sprite;
import com.VelmeTec.draw.GlDrawer;
import com.bravotix.RectBuffer;
import com.calnodor.font.FontRenderer;

/**
 * A component of ComponentRegistry; its index there is also its hit id in the rectangle buffers.
 * flags: bit 1 registers a hit rectangle, bit 2 draws. A plain instance (type 0, 5, 6, 15) only
 * holds a position, a size and a frame counter for the scene that draws it.
 */
public class BaseAnimation
{
	public int		type;
	public int		flags;
	/** Radio group: releasing one member clears the others. -1 none. */
	public int		group;
	public int		templateId;
	public int		hitId;
	public int		width;
	public int		height;
	public int		posX;
	public int		posY;
	/** 16.16 scale x, scale y and zoom progress (see SpriteRenderer.stepZoom). */
	public int[]	transform;
	public boolean	enabled;
	/** Row of the scene's shortTable for map actors, -1 otherwise. */
	public int		spriteIndex;
	public boolean	hitEnabled;
	public int		stateIndex;
	public int		animationId;
	public int		frameIndex;

	public BaseAnimation(int index)
	{
		hitId = index;
		type = 0;
		flags = 3;
		group = -1;
		templateId = -1;
		transform = new int[] { 65536, 65536, 0 };
		enabled = true;
		spriteIndex = -1;
		hitEnabled = true;
		stateIndex = -1;
		animationId = -1;
		frameIndex = 0;
	}

	/** Once per logic step. */
	public void update()
	{
		advance();
	}

	/** Counts the frame up while the component is live (flag bits 1 and 2). */
	public void advance()
	{
		if ((flags & 3) == 3) frameIndex++;
	}

	/** Press; false refuses it. */
	public boolean activate()
	{
		return (flags & 3) == 3 && enabled;
	}

	/** Release over the pressed component. */
	public boolean deactivate()
	{
		return (flags & 3) == 3;
	}

	public void release()
	{
		flags = 0;
		enabled = false;
		transform = null;
	}

	/**
	 * Draws string strIndex of the selected string table with font, wrapped at wrapWidth, at x, y,
	 * or only measures it when g is null or flag bit 2 is clear. Flag 8192 centres on x (16384
	 * also on y). Leaves the text size in width and height and returns the height.
	 */
	public int drawLabel(GlDrawer g, int flags, int x, int y, int strIndex, int font, int wrapWidth)
	{
		int align = (flags & 8192) != 0 ? ((flags & 16384) != 0 ? 15 : 11) : 0;
		int drawFlag = 1 << 24 | wrapWidth & 0xFFFF;
		// Measuring gives the line count; each line is the glyph advance plus the line gap.
		int lines = FontRenderer.drawStringIndex(null, strIndex, 0, 0, align, drawFlag, font);
		int gap = FontRenderer.getLineHeight(font);
		height = lines > 0 ? lines * (FontRenderer.getGlyphAdvance(font) + gap) - gap : 0;
		width = FontRenderer.getStringWidth(font, strIndex);
		if (wrapWidth > 0 && width > wrapWidth) width = wrapWidth;
		if (g != null && (flags & 2) != 0) {
			FontRenderer.drawStringIndex(g, strIndex, x, y, align, drawFlag, font);
		}
		return height;
	}

	/**
	 * Draws w x h of the sprite at x, y; layer bit 0x40000 mirrors horizontally and 0x80000
	 * vertically. Registers the hit rectangle in hit when flag bit 1 is set.
	 */
	public void drawSprite(GlDrawer g, int layer, Sprite s, int x, int y, int w, int h, RectBuffer hit)
	{
		int transformBits = ((layer & 0x40000) != 0 ? 2 : 0) | ((layer & 0x80000) != 0 ? 1 : 0);
		if (g != null && (flags & 2) != 0) {
			// w, h are the drawn size; double-size mode doubles the source, so it takes half.
			int shift = Sprite.isDoubleSize() ? 1 : 0;
			Sprite.drawRegion(g, s, x, y, 0, 0, w >> shift, h >> shift, transformBits);
		}
		if ((flags & 1) != 0 && hitEnabled) {
			RectBuffer.addRect(hit, hitId, x, y, w, h);
		}
		width = w;
		height = h;
	}

	/**
	 * Draws the whole sprite anchored at x, y: anchor 1 puts its top at y, 4 its bottom, 5 its
	 * centre; 8 its left at x, 2 its right, 10 its centre. layer 0x40000 / 0x80000 mirror it.
	 */
	public void drawSprite(GlDrawer g, int layer, Sprite s, int x, int y, int anchor)
	{
		if (s == null) return;
		int w = Sprite.getDrawWidth(s);
		int h = Sprite.getDrawHeight(s);
		if ((anchor & 10) == 10) x -= w >> 1;
		else if ((anchor & 8) == 0 && (anchor & 2) != 0) x -= w;
		if ((anchor & 5) == 5) y -= h >> 1;
		else if ((anchor & 1) == 0 && (anchor & 4) != 0) y -= h;
		drawSprite(g, layer, s, x, y, w, h, null);
	}
}
