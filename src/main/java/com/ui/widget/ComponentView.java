/*
 * Implements a pressable widget with up to two text labels and a hit rectangle. It draws a
 * template-driven canvas animation (type 9), a sprite resource (type 28), or a frame list (type 10
 * and any other type). loadComponent and loadSprite read a template row from
 * ComponentRegistry.spriteData, then set up the frame resource, animations and labels. draw
 * renders the widget, measures its width and height and registers hit rectangles, while update
 * advances its animation each frame. The registry calls activate on press and deactivate on a
 * matching release, and the pending flag carries the pressed or toggled state between these calls
 * and update.
 */
package com.ui.widget;

import com.VelmeTec.Sprite;
import com.VelmeTec.cache.ResourceCache;
import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.sound.SoundChannels;
import com.bravotix.RectBuffer;
import com.bravotix.SpriteRenderer;
import com.bravotix.assets.Assets;
import com.ui.assets.Collision;
import com.calnodor.font.FontRenderer;

public final class ComponentView extends BaseAnimation
{
	public boolean	active;
	/**
	 * Pressed or toggled state: activate and deactivate set or flip it, while update and
	 * clearPending clear it.
	 */
	public boolean	pending;
	/**
	 * When false, draw skips both labels.
	 */
	public boolean	labelsVisible;

	/**
	 * When not -1, this resource is drawn as a framed fill behind a type-9 view.
	 */
	public int		maskResource;

	/**
	 * Index into Assets.resources of the image data used by the canvas and by the frame-list draw.
	 */
	private int		frameResource;

	private int		frameIndex;
	/**
	 * The frame-list draw uses frameIndexAlt while pending and frameIndexDefault otherwise.
	 */
	private int		frameIndexAlt;
	private int		frameIndexDefault;

	/**
	 * For type 9, activate switches to pressAnimation, and update returns to idleAnimation once
	 * that animation is done.
	 */
	public int		pressAnimation;
	public int		idleAnimation;

	public boolean	updating;

	public int		fillColor;

	/**
	 * String index within label0Table, or -1 for no label; label0Width and label0Height hold the
	 * size setLabel measured.
	 */
	public int		label0Index;
	private int		label0Font;
	public int		label0Table;
	public String	label0Text;
	private int		label0Width;
	private int		label0Height;

	public int		label1Index;
	private int		label1Font;
	public int		label1Table;
	public String	label1Text;
	private int		label1Width;
	private int		label1Height;

	public int		extraTag;

	private int[]	params;
	private int		sourceIndex;
	private int[]	cachedData;
	/**
	 * A 16-int scratch array reused for box queries and draw parameters. getMatrix returns it, so
	 * the next draw overwrites what a caller holds.
	 */
	private int[]	matrix;

	public Collision	canvas;
	/**
	 * Downward pixel offset added in draw. activate sets it to 6 and update halves it each frame:
	 * 6, 3, 1, 0.
	 */
	public int			extraOffset;

	public final int getLabel0Font()
	{
		return label0Font;
	}

	public final int getLabel1Font()
	{
		return label1Font;
	}

	/**
	 * Returns box 2 of the canvas with each of the first four values shifted right by 8, so 2560
	 * becomes 10.
	 */
	public final int[] getMatrix()
	{
		canvas.setActive(true);
		canvas.getBox(2, matrix, 0);
		matrix[0] >>= 8;
		matrix[1] >>= 8;
		matrix[2] >>= 8;
		matrix[3] >>= 8;
		return matrix;
	}

	/**
	 * Clears the two low flag bits, so update, activate, deactivate and clearPending do nothing
	 * until a load method sets flags to 3.
	 */
	public ComponentView(int idx)
	{
		super(idx);

		flags &= 0xFFFFFFFC;
		type = 9;
		templateId = -1;
		hitEnabled = true;
		active = true;
		pending = false;
		labelsVisible = true;
		frameResource = -1;
		frameIndex = -1;
		frameIndexAlt = -1;
		frameIndexDefault = -1;
		pressAnimation = -1;
		idleAnimation = -1;
		maskResource = -1;
		canvas = new Collision();
		updating = true;
		fillColor = -1;
		label0Width = -1;
		label0Height = -1;
		label1Width = -1;
		label1Height = -1;
		label0Font = -1;
		label1Font = -1;
		label0Index = -1;
		label1Index = -1;
		label0Table = -1;
		label1Table = -1;
		label0Text = null;
		label1Text = null;
		extraTag = 0;
		params = null;
		matrix = new int[16];
		sourceIndex = -1;
		cachedData = null;
		extraOffset = 0;
	}

	/**
	 * Reads a nine-int row starting at 2300 + idx*9, so idx 2 starts at 2318. Column 0 selects an
	 * entry of data for the frame resource, columns 1 to 3 give the frames, 5 to 7 the only label,
	 * and 8 extra flag bits.
	 */
	public final void loadSprite(int tag, int idx, int[] data)
	{
		group = tag;
		type = 10;
		maskResource = -1;
		templateId = idx;
		int base = (idx * 9) + 2300;
		int[] cd = ComponentRegistry.spriteData;
		params = data;
		fillColor = -1;
		frameResource = params[cd[base + 0]];
		frameIndex = cd[base + 1];
		frameIndexDefault = cd[base + 2];
		frameIndexAlt = cd[base + 3];
		transform[1] = transform[0] = 65536;
		transform[2] = 0;
		canvas.imageData = (byte[])Assets.resources[frameResource];
		canvas.setAnimation(frameIndex);
		// The table must be set first, because setLabel selects it to measure the text.
		label0Table = cd[base + 6];
		setLabel(cd[base + 5], cd[base + 7], 0);
		flags = 3;
		flags = flags | cd[base + 8];
	}

	/**
	 * Reads a 14-int row at 4 + idx*14, so idx 3 starts at 46. Column 0 selects frameResource
	 * through data, 1 and 2 give the idle and press animations, 3 the value deactivate passes to
	 * SoundChannels.allocate, 4 and 11 the draw offset and layer, 12 the mask and 13 the flags.
	 */
	public final void loadComponent(int idx, int[] data)
	{
		templateId = idx;
		int base = (idx * 14) + 4;
		int[] cd = ComponentRegistry.spriteData;
		type = 9;
		params = data;
		fillColor = -1;
		labelsVisible = true;
		extraOffset = 0;
		frameResource = params[cd[base + 0]];
		idleAnimation = cd[base + 1];
		pressAnimation = cd[base + 2];
		canvas.imageData = (byte[])Assets.resources[frameResource];
		canvas.setAnimation(idleAnimation);
		for (int i = 0; i < 2; i++) {
			if (type == 10 && i == 1) break;
			if (i == 0) {
				label0Table = cd[base + 6];
			} else {
				label1Table = cd[base + 9];
			}
			// Label i takes its index from column 5 + 3i and its font from column 7 + 3i, so label
			// 1 uses columns 8 and 10.
			setLabel(cd[base + 5 + i * 3], cd[base + 7 + i * 3], i);
		}
		maskResource = cd[base + 12];
		pending = false;
		stateIndex = -1;
		transform[1] = transform[0] = 65536;
		transform[2] = 0;
		updating = true;
		flags = 3;
		flags = flags | cd[base + 13];
	}

	/**
	 * Stores the label; if the index, font and table are all usable, it measures the label by
	 * calling drawLabel with a null drawer. It copies the width and height as they stand after
	 * that call, then restores the view's own size. The width limit is box which+1, or the screen
	 * width when that box is all zero.
	 */
	public final void setLabel(int idx, int font, int which)
	{
		if (which == 0) {
			label0Index = idx;
			label0Text = null;
			label0Font = font;
			if (idx == -1 || font == -1) return;
			if (label0Table == -1 || !FontRenderer.selectStringTable(label0Table)) return;
		} else {
			label1Index = idx;
			label1Text = null;
			label1Font = font;
			if (idx == -1 || font == -1) return;
			if (label1Table == -1 || !FontRenderer.selectStringTable(label1Table)) return;
		}
		int savedW = width;
		int savedH = height;
		canvas.getBox(which + 1, matrix, 0);
		int mx0 = matrix[0] >> 8;
		int mx1 = matrix[2] >> 8;
		drawLabel(null, 8, 0, 0, idx, font, (mx0 == mx1 && mx0 == 0) ? SpriteRenderer.screenWidth : mx1 - mx0);
		if (which == 0) {
			label0Width = width;
			label0Height = height;
		} else {
			label1Width = width;
			label1Height = height;
		}
		width = savedW;
		height = savedH;
	}

	/**
	 * Returns width when layer bit 8 is set and height otherwise. Each branch leaves ex and ey as
	 * the top-left corner used to place labels and the hit rectangle when the canvas boxes are
	 * empty.
	 */
	public final int draw(GlDrawer gl, int layer, int px, int py, RectBuffer ptr)
	{
		int ex, ey;
		int savedHeight = 0, savedWidth = 0;
		// extraOffset shifts the whole view down while it settles back after a press.
		py += (0 + extraOffset);
		if (type == 9) {
			int base = (templateId * 14) + 4;
			int[] cd = ComponentRegistry.spriteData;
			py += cd[base + 4];
			int cFlags = 0;
			// layer bit 0x40000 maps to flip flag 2, bit 0x80000 to flip flag 1
			if ((layer & 786432) != 0) {
				cFlags = 0;
				if ((layer & 262144) != 0) cFlags = 2;
				if ((layer & 524288) != 0) cFlags |= 1;
			}
			canvas.flip = cFlags;
			canvas.setActive(true);
			canvas.setColor(fillColor);
			// The mask is drawn inset by 60 on every side of box 0, after matrix is refilled with
			// fill colours and fixed entries as draw parameters.
			if (maskResource != -1) {
				canvas.getBox(0, matrix, 0);
				int mw = matrix[0] >> 8;
				int mh = matrix[1] >> 8;
				int mx = matrix[2] >> 8;
				int my = matrix[3] >> 8;
				matrix[0] = fillColor;
				matrix[1] = fillColor;
				matrix[2] = fillColor;
				matrix[3] = fillColor;
				matrix[4] = 0;
				matrix[5] = 0;
				matrix[6] = 0;
				matrix[8] = matrix[7] = 65536;
				SpriteRenderer.drawFramed(gl, px + mw + 60, py + mh + 60, px + mx - 60, py + my - 60, 64, maskResource, canvas.imageData, matrix, 256);
			}
			canvas.drawLayer = cd[base + 11];
			// The canvas is only drawn when a drawer is given and flag bit 2 is set; otherwise
			// drawAt still runs with a null drawer before the bounds are read below.
			if (gl != null && (flags & 2) != 0) {
				canvas.drawAt(gl, px + 0 << 8, py + 0 << 8);
			} else {
				canvas.drawAt((GlDrawer)null, px + 0 << 8, py + 0 << 8);
			}
			// Equal left and right bounds mean no bounds were set, so the frame size is used.
			// Otherwise, for example, bounds 0 to 12800 give a width of 50.
			if (canvas.bounds[0] == canvas.bounds[2]) {
				width = canvas.frameWidth;
				height = canvas.frameHeight;
			} else {
				width = (canvas.bounds[2] - canvas.bounds[0]) >> 8;
				height = (canvas.bounds[3] - canvas.bounds[1]) >> 8;
			}
			ex = canvas.boundsX;
			ey = canvas.boundsY;
		} else if (type == 28) {
			int srcIdx = sourceIndex;
			Sprite spr = (Sprite)Assets.resources[srcIdx];
			int drawW = Sprite.getDrawWidth(spr);
			int drawH = Sprite.getDrawHeight(spr);
			// drawSprite can change width and height, so both are saved and restored around it.
			savedWidth = width;
			savedHeight = height;
			drawSprite(gl, layer, spr, px + 0, py + 0, drawW, drawH, ptr);
			width = savedWidth;
			height = savedHeight;
			ey = py + 0;
			ex = px + 0;
		} else {
			px += 0;
			py += 0;
			int fi = frameIndex;
			int alt = pending ? frameIndexAlt : frameIndexDefault;
			int fRes = frameResource;
			int cFlags = 0;
			if ((layer & 786432) != 0) {
				cFlags = 0;
				if ((layer & 262144) != 0) cFlags = 2;
				if ((layer & 524288) != 0) cFlags |= 1;
			}
			SpriteRenderer.drawSpriteList(gl, px + SpriteRenderer.originX + 0, py + SpriteRenderer.originY + 0, fi, alt, -1, cFlags, (byte[])Assets.resources[fRes]);
			// This rectangle goes to a null buffer, while the final hit rectangle below goes to
			// ptr.
			if ((flags & 1) != 0) {
				RectBuffer.addRect((RectBuffer)null, hitId, SpriteRenderer.boundsMinX, SpriteRenderer.boundsMinY, SpriteRenderer.boundsWidth, SpriteRenderer.boundsHeight);
			}
			width = SpriteRenderer.boundsWidth + 0;
			height = SpriteRenderer.boundsHeight + 0;
			if ((layer & 8) != 0) savedWidth = width; else savedWidth = height;
			ey = SpriteRenderer.boundsMinY;
			ex = SpriteRenderer.boundsMinX;
		}
		int lIdx;
		String lText;
		int lFont;
		int lW, lH, lTable;
		// Each label sits inside canvas box 1 or 2, or inside the drawn area when that box is all
		// zero. It is centred by halving the spare width and height.
		for (int which = 0; which < 2; which++) {
			if (which == 0) {
				lIdx = label0Index; lText = label0Text; lFont = label0Font; lW = label0Width; lH = label0Height; lTable = label0Table;
			} else {
				lIdx = label1Index; lText = label1Text; lFont = label1Font; lW = label1Width; lH = label1Height; lTable = label1Table;
			}
			if (!labelsVisible) continue;
			if (lIdx >= 0 || lText != null) {
				canvas.getBox(which + 1, matrix, 0);
				int bw0 = matrix[0] >> 8;
				int bh0 = matrix[1] >> 8;
				int bw1 = matrix[2] >> 8;
				int bh1 = matrix[3] >> 8;
				int bw, bh, bx, by;
				if (bw0 == bw1 && bw0 == 0) {
					bw = width; bh = height; bx = ex + 0; by = ey + 0;
				} else {
					bw = bw1 - bw0; bh = bh1 - bh0; bx = px + bw0; by = py + bh0;
				}
				int sx = width; int sy = height;
				byte[] fd = (byte[])FontRenderer.fontData[lFont];
				// dataOffset is the little-endian short at byte 2 times 8, plus 4, so a value of
				// 10 gives 84. fh is the unsigned byte 5 past dataOffset and is taken off the
				// spare height.
				FontRenderer.dataOffset = SpriteRenderer.readShortLE(fd, 2) * 4 * 2 + 4;
				int fh = (fd[(FontRenderer.dataOffset + 5)] & 255);
				int aw;
				// With flag bit 8192, the whole box width counts as spare; otherwise the label
				// width is subtracted and clamped at 0. A 200-wide box and a 120-wide label leave
				// 80, so x = bx + 40.
				if ((flags & 8192) != 0) {
					aw = bw;
				} else {
					aw = bw - lW;
					if (aw < 0) aw = 0;
				}
				int ah = bh - fh - lH;
				if (ah < 0) ah = 0;
				// Explicit text takes priority over the string index.
				if (lText != null) {
					int tw = FontRenderer.textWidth(lFont, lText, 0, lText.length());
					int gh = FontRenderer.getGlyphAdvance(lFont);
					int tx = (aw >> 1) + bx + 0;
					int ty = (ah >> 1) + by + 0;
					if (gl != null && (flags & 2) != 0) {
						FontRenderer.drawText(gl, lText, 0, lText.length(), tx + 0, ty + 0, lFont);
					}
					width = tw + 0;
					height = gh + 0;
					if ((flags & 1) != 0) {
						RectBuffer.addRect((RectBuffer)null, hitId, tx, ty, tw, gh);
					}
					int lastH = height;
				} else if (lIdx != -1 && FontRenderer.selectStringTable(lTable)) {
					int tx = (aw >> 1) + bx;
					int ty = (ah >> 1) + by;
					drawLabel(gl, flags, tx, ty, lIdx, lFont, bw);
				}
				// Restores the size that the text measurement overwrote, so the return value and
				// the hit rectangle reflect the body rather than the label.
				width = sx; height = sy;
			}
		}
		// The hit rectangle comes from box 0 when it is set. Otherwise it uses the drawn size,
		// doubled when ResourceCache.lowResolution is on.
		canvas.getBox(0, matrix, 0);
		int ax0 = matrix[0] >> 8;
		int ay0 = matrix[1] >> 8;
		int ax1 = matrix[2] >> 8;
		int ay1 = matrix[3] >> 8;
		int entW, entH, ry, rx;
		if (ax0 == ax1 && ax0 == 0) {
			entW = width; entH = height;
			if (ResourceCache.lowResolution) {
				entW <<= 1;
				entH <<= 1;
			}
			rx = ex + 0; ry = ey + 0;
		} else {
			entW = ax1 - ax0; entH = ay1 - ay0;
			rx = px + ax0; ry = py + ay0;
		}
		if ((flags & 1) != 0 && hitEnabled) {
			int rxFinal = rx + 0; int ryFinal = ry + 0; int rw = entW; int rh = entH;
			RectBuffer.addRect(ptr, hitId, rxFinal, ryFinal, rw, rh);
		}
		width += 0;
		height += 0;
		if ((layer & 8) != 0) return width; else return height;
	}

	/**
	 * For type 9, the canvas animation advances while updating is true. With bit 0x20000000 set,
	 * pending ends when SpriteRenderer.stepZoom reports done; otherwise it ends when the animation
	 * finishes, which also restores the idle animation.
	 */
	@Override
	public final void update()
	{
		if ((flags & 3) != 3) return;
		extraOffset >>= 1;
		if (type == 9) {
			if (updating) canvas.advanceFrame();
			if ((flags & 536870912) != 0) {
				if (pending && SpriteRenderer.stepZoom(transform)) { pending = false; }
			} else if (pending && Collision.isAnimationDone(canvas)) {
				canvas.setAnimation(idleAnimation);
				pending = false;
			}
		} else if (type == 28 && (flags & 536870912) != 0 && pending && SpriteRenderer.stepZoom(transform)) {
			pending = false;
		}
		canvas.setScale(transform[0], transform[1]);
	}

	/**
	 * Returns false when the two low flag bits are not both set, which makes the registry drop the
	 * press. Unless bit 0x10000000 is set, it applies the 6-pixel press offset; a type-9 view that
	 * is not already pending starts its press animation.
	 */
	@Override
	public final boolean activate()
	{
		if ((flags & 3) != 3) return false;
		if ((flags & 268435456) == 0) extraOffset = 6;
		if (type == 9) {
			if (!pending) canvas.setAnimation(pressAnimation);
			// With bit 0x20000000 set, setting pending is left to deactivate.
			if ((flags & 536870912) == 0) pending = true;
		} else if (type == 28 && (flags & 536870912) == 0) {
			pending = true;
		}
		return true;
	}

	/**
	 * With bit 0x20000000 set, the transform is reset only when transform[2] is 0; types 9 and 28
	 * then become pending and other types flip it. Without that bit, only types other than 9 and
	 * 28 flip pending. Unless the sign bit of flags is set, and only while active, a template
	 * value is passed to SoundChannels.allocate.
	 */
	@Override
	public final boolean deactivate()
	{
		if ((flags & 3) != 3) return false;
		if ((flags & 536870912) != 0) {
			if (transform[2] == 0) {
				SpriteRenderer.resetTransform(transform);
				if (type == 9 || type == 28) pending = true;
				else pending = !pending;
			}
		} else if (type != 9 && type != 28) {
			pending = !pending;
		}
		if ((flags & -2147483648) == 0 && active) {
			int[] cd = ComponentRegistry.spriteData;
			if (type == 9) {
				SoundChannels.allocate(cd[(templateId * 14) + 4 + 3], 5);
			} else if (type != 28) {
				SoundChannels.allocate(cd[(templateId * 9) + 2300 + 4], 5);
			}
		}
		return true;
	}

	/**
	 * With bit 0x20000000 set, pending is cleared only once transform[2] has reached 256.
	 */
	public final void clearPending()
	{
		if ((flags & 3) != 3) return;
		if ((flags & 536870912) == 0 || transform[2] >= 256) pending = false;
	}

	/**
	 * With that bit set, a transform[2] of 128 reads as not pending even when pending is true.
	 */
	public final boolean isPending()
	{
		if ((flags & 536870912) != 0) {
			return pending && transform[2] >= 256;
		}
		return pending;
	}

	/**
	 * Also returns the type-28 source resource to Assets, so the view cannot be drawn afterwards.
	 */
	@Override
	public final void release()
	{
		super.release();
		if (canvas != null) { canvas.release(); canvas = null; }
		if (sourceIndex != -1) { Assets.release(sourceIndex, 0); sourceIndex = -1; }
		matrix = null;
		label0Text = null;
		label1Text = null;
	}
}
