/*
 * Scrolls content on two axes from pointer drags and draws two component views as position panels.
 * handleTouch turns a drag on a panel into an offset proportional to the range, and any other drag
 * into a relative move. It clamps offsetX and offsetY between minus the range and maxOffset, then
 * eases the smoothed offsets halfway toward them on each call. draw places the panels from the
 * smoothed offsets and registers their hit rectangles only while this controller's mode matches
 * the scene controller's.
 */
package com.ui.widget;

import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.math.fast.FastMath;
import com.bravotix.GameScene;
import com.bravotix.PointerTracker;
import com.bravotix.RectBuffer;
import com.bravotix.SpriteRenderer;
import com.bravotix.assets.Assets;
import com.ui.assets.Collision;

public final class ScrollController implements Interactive
{
	public static boolean	touchEnabled;
	public static int[]		sharedData;

	private Collision		leftCanvas;
	private ComponentView	leftPanel;
	private int				leftTag;
	private Collision		rightCanvas;
	private ComponentView	rightPanel;
	private int				rightTag;

	/**
	 * Target vertical offset, kept between -scrollRangeY and maxOffsetY by handleTouch;
	 * smoothOffsetY trails it.
	 */
	public int				offsetY;
	private int				smoothOffsetY;
	private int				offsetX;
	private int				smoothOffsetX;

	/**
	 * Pointer position from the previous handleTouch call, used for relative drags.
	 */
	private int				lastTouchX;
	private int				lastTouchY;

	private int				rightX;
	private int				rightY;
	private int				leftX;
	private int				leftY;

	/**
	 * Travel length of the right panel, taken from canvas box 0 in attachRightPanel.
	 */
	private int				panelHeight;
	private int				dragScaleX;

	/**
	 * Content size beyond the visible area; draw hides a panel when its range equals its
	 * maxOffset.
	 */
	private int				scrollRangeX;
	private int				scrollRangeY;
	private int				maxOffsetX;
	private int				maxOffsetY;

	public int				mode;
	private int				dataSlot;

	/**
	 * data[24] selects the image used by both canvases.
	 */
	public ScrollController(int[] data)
	{
		dataSlot = 24;
		leftCanvas = new Collision();
		rightCanvas = new Collision();
		leftPanel = null;
		rightPanel = null;
		rightTag = -1;
		leftTag = -1;
		lastTouchY = 0;
		rightX = 0;
		lastTouchX = 0;
		rightY = 0;
		smoothOffsetY = 0;
		leftX = 0;
		smoothOffsetX = 0;
		leftY = 0;
		offsetY = 0;
		offsetX = 0;
		leftCanvas.imageData = (byte[])Assets.resources[data[dataSlot]];
		rightCanvas.imageData = (byte[])Assets.resources[data[dataSlot]];
		mode = -1;
	}

	public final int getSmoothOffsetX()
	{
		return smoothOffsetX;
	}

	/**
	 * The visible width is the screen width less 80, so 1000 of content on a 480-wide screen gives
	 * a range of 600.
	 */
	public final void setScrollRangeX(int range)
	{
		maxOffsetX = 0;
		scrollRangeX = range - (SpriteRenderer.screenWidth - 80);
	}

	public final int getSmoothOffsetY()
	{
		return smoothOffsetY;
	}

	/**
	 * The visible height is the screen height less 200, so 1200 of content on an 800-high screen
	 * gives 600.
	 */
	public final void setScrollRangeY(int range)
	{
		maxOffsetY = 0;
		scrollRangeY = range - (SpriteRenderer.screenHeight - 200);
	}

	public final void release()
	{
		if (leftCanvas != null) {
			leftCanvas.release();
			rightCanvas.release();
			leftCanvas = null;
			rightCanvas = null;
			if (leftPanel != null) {
				leftPanel = null;
			}
			if (rightPanel != null) {
				rightPanel = null;
			}
		}
	}

	/**
	 * The panels move only while their range differs from maxOffset, which also keeps the
	 * divisions below away from a zero range when maxOffset is 0.
	 */
	public final void draw(GlDrawer gl)
	{
		int ox, oy;
		if (leftTag != -1 && scrollRangeX != maxOffsetX) {
			leftCanvas.drawAt(gl, leftX << 8, leftY << 8);
		}
		if (rightTag != -1 && scrollRangeY != maxOffsetY) {
			leftCanvas.drawAt(gl, rightX << 8, rightY << 8);
		}
		RectBuffer clip;
		if (leftPanel != null && maxOffsetX != scrollRangeX) {
			ox = (leftX + ((smoothOffsetX * dragScaleX) / scrollRangeX));
			oy = leftY;
			// Only a controller whose mode matches the scene's registers hit rectangles, so its
			// panel can be pressed only then.
			clip = ((mode == GameScene.controller.mode) ? ComponentRegistry.renderBuffer : null);
			leftPanel.draw(gl, 0, ox, oy, clip);
		}
		if (rightPanel != null && maxOffsetY != scrollRangeY) {
			ox = rightX;
			// With a range of 600 and panelHeight 300, a smoothed offset of -300 puts the panel at
			// rightY + 150.
			oy = (rightY - ((smoothOffsetY * panelHeight) / scrollRangeY));
			clip = ((mode == GameScene.controller.mode) ? ComponentRegistry.renderBuffer : null);
			rightPanel.draw(gl, 0, ox, oy, clip);
		}
	}

	/**
	 * Loads animation 4831 into the canvas and takes the height of its box 0 as panelHeight;
	 * sharedData must already be set.
	 */
	public final void attachRightPanel(ComponentView panel, int x)
	{
		rightPanel = panel;
		rightTag = 4831;
		leftCanvas.setAnimation(4831);
		leftCanvas.getBox(0, sharedData, 0);
		panelHeight = (sharedData[3] >> 8) - (sharedData[1] >> 8);
		rightX = x;
		rightY = 250;
	}

	/**
	 * Returns false without doing anything while touchEnabled is off; otherwise it returns true.
	 */
	public final boolean handleTouch(int x, int y)
	{
		boolean horizontalOnly = false;
		int ptrFlags = PointerTracker.getFlags();
		if (!touchEnabled) {
			return horizontalOnly;
		}
		if ((ptrFlags & 4) != 0) {
			boolean yExhausted = false;
			boolean xExhausted = false;
			// While the focused component is the right panel, a pointer y of 400 with rightY 250,
			// a range of 600 and panelHeight 300 gives an offset of -300.
			if (rightPanel != null && GameScene.focusActor != -1 && ComponentRegistry.components[GameScene.focusActor] == rightPanel) {
				offsetY = smoothOffsetY = (-((y - rightY) * scrollRangeY) / panelHeight);
			} else {
				yExhausted = true;
			}
			if (leftPanel != null && GameScene.focusActor != -1 && ComponentRegistry.components[GameScene.focusActor] == leftPanel) {
				offsetX = smoothOffsetX = (-((x - leftX) * scrollRangeX) / dragScaleX);
			} else {
				xExhausted = true;
			}
			// Other drags move by the pointer's change since the last call; a -1 coordinate,
			// either current or previous, skips the move.
			if (y != -1 && yExhausted && lastTouchY != -1) {
				offsetY -= (lastTouchY - y);
			}
			if (x != -1 && xExhausted && lastTouchX != -1) {
				offsetX -= (lastTouchX - x);
			}
		}
		// Clamping also snaps the smoothed value, so scrolling stops at an edge without easing.
		if (offsetY < (-scrollRangeY)) {
			offsetY = smoothOffsetY = (-scrollRangeY);
		}
		if (offsetY >= maxOffsetY) {
			offsetY = smoothOffsetY = maxOffsetY;
		}
		if (offsetX < (-scrollRangeX)) {
			offsetX = smoothOffsetX = (-scrollRangeX);
		}
		if (offsetX >= maxOffsetX) {
			offsetX = smoothOffsetX = maxOffsetX;
		}
		// Halves the gap on each call and snaps once it is within 1: moving from 0 toward -100
		// goes -50, -75, -88.
		if (FastMath.absValue(offsetY - smoothOffsetY) <= 1) {
			smoothOffsetY = offsetY;
		} else {
			smoothOffsetY = (offsetY + smoothOffsetY) >> 1;
		}
		if (FastMath.absValue(offsetX - smoothOffsetX) <= 1) {
			smoothOffsetX = offsetX;
		} else {
			smoothOffsetX = (offsetX + smoothOffsetX) >> 1;
		}
		// Stored even when flag bit 4 is clear, so the next drag measures from the latest
		// position.
		lastTouchX = x;
		lastTouchY = y;
		horizontalOnly = true;
		return horizontalOnly;
	}
}
