package com.ui.assets;

import com.VelmeTec.draw.GlDrawer;
import com.bravotix.SpriteRenderer;

/**
 * One playing animation of a sprite sheet (the byte[] of a type 3 Assets entry): current
 * animation and frame, flip, colour, rotation and scale, drawing and the boxes of the frame. The
 * battle entities extend it, so it also holds their position and the entity state they share.
 * Positions passed to drawAt and drawRegion are 8.8 fixed point.
 */
public class Collision
{
	public byte[]	imageData;

	public int		animation;
	public int		frame;
	private int		ticks;
	private int		step;
	private boolean	loop;
	private boolean	active;
	private int		facing;

	/** 2 mirrors horizontally, 1 vertically. */
	public int		flip;
	/** Bit (1 << layer) lets the parts of that layer draw. */
	public int		drawLayer;

	private int[]	colors		= new int[4];
	private int[]	rotation	= new int[3];
	private int[]	scale		= new int[3];
	private int[]	box			= new int[4];

	/** Extent of the last draw: bounds in 8.8 (left, top, right, bottom), size and corner in px. */
	public int[]	bounds		= new int[4];
	public int		frameWidth;
	public int		frameHeight;
	public int		boundsX;
	public int		boundsY;

	public int		posX;
	public int		posY;
	public int		posZ;
	public int		velocityX;
	public int		velocityY;
	public int		pushX;
	public int		pushY;
	public int		shakeOffsetX;
	public int		shakeOffsetY;
	public int		bodyWidth;
	public int		bodyHeight;

	public int		unitType;
	public int		kind;
	public int		state;
	public int		index;
	public int		stance;
	public int		hp;
	public int		maxHp;
	public int		attackCooldown;
	public int		stepCounter;
	public int		statusFlags;
	public int		resourceId;
	public int		resourceSlot;
	public int		spawnParam;
	public int		visibility;

	public Collision()
	{
		initSprite();
	}

	/**
	 * Back to animation 0, frame 0, one tick per frame, looping, unflipped, white, unrotated and
	 * unscaled, all layers drawn.
	 */
	public void initSprite()
	{
		animation = 0;
		frame = 0;
		ticks = 0;
		step = 1;
		loop = true;
		active = true;
		flip = 0;
		facing = 0;
		drawLayer = -1;
		setColor(-1);
		setRotation(0, 0, 0);
		setScale(65536, 65536);
	}

	public void setAnimation(int anim)
	{
		animation = anim;
		frame = 0;
		ticks = 0;
	}

	public void setFrame(int f)
	{
		int count = frameCount();
		frame = f < 0 ? 0 : f >= count ? count - 1 : f;
		ticks = 0;
	}

	/** Ticks each frame stays; 0 or less counts as 1. */
	public void setStep(int ticksPerFrame)
	{
		step = ticksPerFrame;
	}

	public void setLoop(boolean on)
	{
		loop = on;
	}

	/** An inactive animation neither advances nor draws. */
	public void setActive(boolean on)
	{
		active = on;
	}

	/**
	 * One tick: after step ticks the next frame shows. Past the last frame a looping animation
	 * starts again and any other stays on its last frame.
	 */
	public void advanceFrame()
	{
		if (!active || imageData == null) return;
		if (++ticks < step) return;
		ticks = 0;
		if (frame < frameCount() - 1) {
			frame++;
		} else if (loop) {
			frame = 0;
		}
	}

	public void setScale(int sx, int sy)
	{
		scale[0] = sx;
		scale[1] = sy;
	}

	/** angle in 16.16, turned about the screen point px, py. */
	public void setRotation(int angle, int px, int py)
	{
		rotation[0] = angle;
		rotation[1] = px;
		rotation[2] = py;
	}

	public void setColor(int argb)
	{
		setTint(argb, argb);
	}

	/** Top colour for the upper corners, bottom colour for the lower ones; -1 is plain. */
	public void setTint(int top, int bottom)
	{
		colors[0] = top;
		colors[1] = bottom;
		colors[2] = bottom;
		colors[3] = top;
	}

	/**
	 * Applies the current flip to the box and bone queries (true), or leaves them unmirrored
	 * (false).
	 */
	public void refreshFacing(boolean mirrorBoxes)
	{
		facing = mirrorBoxes ? flip : 0;
	}

	private int frameCount()
	{
		if (imageData == null) return 1;
		int count = imageData[(animation << 2) + SpriteRenderer.readShortLE(imageData, 0) * 4 + 2 + 1] & 255;
		return count < 1 ? 1 : count;
	}

	/** Offset of the current frame's header. */
	private int frameOffset()
	{
		int record = (animation << 2) + SpriteRenderer.readShortLE(imageData, 0) * 4 + 2;
		int f = frame >= frameCount() ? frameCount() - 1 : frame;
		return record + SpriteRenderer.readShortLE(imageData, record + 2 + (f << 1));
	}

	/**
	 * Box index of the animation's first frame into out[off..off+3] as left, top, right, bottom in
	 * 8.8. Returns false, with zeros, when the frame has no such box.
	 */
	public boolean getBox(int index, int[] out, int off)
	{
		boolean found = imageData != null && SpriteRenderer.loadFrameTransform(index, box, animation, imageData);
		if (!found) box[0] = box[1] = box[2] = box[3] = 0;
		System.arraycopy(box, 0, out, off, 4);
		return found;
	}

	/** Number of boxes in the current frame. */
	public static int boneCount(Collision c)
	{
		if (c.imageData == null) return 0;
		int f = c.frameOffset();
		return (c.imageData[f] & 4) != 0 ? c.imageData[f + 2] & 255 : 0;
	}

	/**
	 * Top-left point of box i of the current frame in px, packed x << 16 | y & 0xFFFF, mirrored
	 * with the facing set by refreshFacing.
	 */
	public int bonePoint(int i)
	{
		if (i >= boneCount(this)) return 0;
		int f = frameOffset();
		int at = f + 4 + (imageData[f + 1] & 255) * 11 + i * 9 + 1;
		int x = SpriteRenderer.readShortLE(imageData, at);
		int y = SpriteRenderer.readShortLE(imageData, at + 2);
		if ((facing & 2) != 0) x = -x;
		if ((facing & 1) != 0) y = -y;
		return x << 16 | y & 0xFFFF;
	}

	/** Every box point of the current frame as x, y pairs in 8.8 from out[off]. */
	public void readTable(int[] out, int off)
	{
		int count = boneCount(this);
		for (int i = 0; i < count; i++) {
			int p = bonePoint(i);
			out[off + i * 2] = (p >> 16) << 8;
			out[off + i * 2 + 1] = ((short)p) << 8;
		}
	}

	/** The animation is on its last frame. */
	public static boolean isAnimationDone(Collision c)
	{
		return c.frame >= c.frameCount() - 1;
	}

	/** The current frame carries the action flag (bit 1 of its flags byte). */
	public static boolean isActionFrame(Collision c)
	{
		return c.imageData != null && (c.imageData[c.frameOffset()] & 1) != 0;
	}

	public static int animationOf(Collision c)
	{
		return c.animation;
	}

	/** Measured width of the current frame in px. */
	public static int getWidth(Collision c)
	{
		c.drawAt(null, 0, 0);
		return c.frameWidth;
	}

	public static int getHeight(Collision c)
	{
		c.drawAt(null, 0, 0);
		return c.frameHeight;
	}

	/**
	 * Draws the current frame layer by layer at x, y (8.8). Before each layer drawOverlay may draw
	 * in its place; after it drawBones may add to it. A null drawer only measures.
	 */
	public void drawAt(GlDrawer g, int x, int y)
	{
		if (!active || imageData == null) return;
		int px = x >> 8;
		int py = y >> 8;
		// Which layers the frame's parts use.
		int f = frameOffset();
		int parts = imageData[f + 1] & 255;
		int present = 0;
		for (int i = 0; i < parts; i++) {
			present |= 1 << (imageData[f + 4 + i * 11 + 10] & 255);
		}
		present &= drawLayer;
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		int drawn = 0;
		for (int layer = 0; layer < 32; layer++) {
			if ((present & 1 << layer) == 0) continue;
			// The layer's own extent, unflipped, relative to the draw point.
			SpriteRenderer.drawSpriteListArrays(null, 0, 0, animation, frame, 1 << layer, 0, imageData, colors, 0, rotation, 0, scale, 0);
			int lx = SpriteRenderer.boundsMinX, ly = SpriteRenderer.boundsMinY;
			int lw = SpriteRenderer.boundsWidth, lh = SpriteRenderer.boundsHeight;
			if (!drawOverlay(g, layer, lx << 8, ly << 8, lw, lh)) {
				SpriteRenderer.drawSpriteListArrays(g, px, py, animation, frame, 1 << layer, flip, imageData, colors, 0, rotation, 0, scale, 0);
				if (SpriteRenderer.boundsMinX < minX) minX = SpriteRenderer.boundsMinX;
				if (SpriteRenderer.boundsMinY < minY) minY = SpriteRenderer.boundsMinY;
				if (SpriteRenderer.boundsMinX + SpriteRenderer.boundsWidth > maxX) maxX = SpriteRenderer.boundsMinX + SpriteRenderer.boundsWidth;
				if (SpriteRenderer.boundsMinY + SpriteRenderer.boundsHeight > maxY) maxY = SpriteRenderer.boundsMinY + SpriteRenderer.boundsHeight;
				drawn |= 1 << layer;
			}
			drawn = drawBones(g, drawn, layer);
		}
		if (minX > maxX) {
			minX = maxX = px;
			minY = maxY = py;
		}
		boundsX = minX;
		boundsY = minY;
		frameWidth = maxX - minX;
		frameHeight = maxY - minY;
		bounds[0] = minX << 8;
		bounds[1] = minY << 8;
		bounds[2] = maxX << 8;
		bounds[3] = maxY << 8;
		bodyWidth = frameWidth;
		bodyHeight = frameHeight;
	}

	/** The first part of the current frame stretched over left..right, top..bottom (8.8). */
	public void drawRegion(GlDrawer g, int left, int top, int right, int bottom)
	{
		if (!active || imageData == null || g == null) return;
		SpriteRenderer.drawTile(g, left >> 8, top >> 8, right >> 8, bottom >> 8, animation, frame, imageData, flip, colors);
	}

	/**
	 * Hook before a layer draws; x, y is the layer's unflipped corner relative to the draw point
	 * (8.8) and w, h its size in px. Returning true means the hook drew the layer instead.
	 */
	public boolean drawOverlay(GlDrawer g, int layer, int x, int y, int w, int h)
	{
		return false;
	}

	/** Hook after a layer; result is the mask of layers drawn so far and is returned as it stands. */
	public int drawBones(GlDrawer g, int result, int layer)
	{
		return result;
	}

	/** Draws at the entity position. */
	public void drawSprite(GlDrawer g)
	{
		drawAt(g, posX, posY);
	}

	/** Moves by the velocity; returns the clamp edges, none here. */
	public int moveWithKnockback()
	{
		posX += velocityX;
		posY += velocityY;
		return 0;
	}

	/** Clears the entity state before its slot is reused. */
	public void onUpdate()
	{
		resetAll();
	}

	public void resetAll()
	{
		posX = posY = posZ = 0;
		velocityX = velocityY = 0;
		pushX = pushY = 0;
		shakeOffsetX = shakeOffsetY = 0;
		state = 0;
		statusFlags = 0;
		visibility = 0;
		initSprite();
	}

	/** Drops the sheet; the pool entry itself belongs to Assets. */
	public void release()
	{
		imageData = null;
		active = false;
	}
}
