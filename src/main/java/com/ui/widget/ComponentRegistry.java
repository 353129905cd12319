/*
 * Keeps a static, index-addressed table of UI components and turns pointer input into press and
 * release events on them. The allocate helper appends each new component after currentIndex,
 * choosing a subclass from the type code, and each create method returns that newest entry. Each
 * frame, updateAll updates every created component. It then uses the PointerTracker flags and the
 * hit rectangles in renderBuffer to find which component was pressed, and whether the release
 * landed on that same component. initialize must run before any create call, and releaseAll drops
 * both the table and the buffer.
 */
package com.ui.widget;

import com.bravotix.PointerTracker;
import com.bravotix.RectBuffer;

public final class ComponentRegistry implements Interactive
{

	public static int[]			spriteData;

	public static int[]			frameData;

	public static BaseAnimation[]	components;

	public static RectBuffer			renderBuffer;

	/**
	 * Index of the newest component, or -1 when there is none; loops run from 0 through it
	 * inclusive.
	 */
	public static int				currentIndex;

	public static int				lastIndex;

	/**
	 * Component under the current press, or -1; it is cleared when the pointer flags read 0.
	 */
	public static int				pressedIndex;

	/**
	 * Component under the release point found by the last findHitOnRelease call.
	 */
	public static int				hitIndex;

	/**
	 * Set on a successful press and reset to -1 when the release lands on the same component.
	 */
	public static int				focusIndex;

	/**
	 * Resets every index so the next allocate fills slot 0. The table and hit buffer are sized for
	 * 1000 entries, so at most 1000 components fit between resets.
	 */
	public static void initialize(int count)
	{
		currentIndex = -1;
		components = new BaseAnimation[1000];
		renderBuffer = new RectBuffer(1000);
		lastIndex = -1;
		pressedIndex = -1;
		hitIndex = -1;
	}

	/**
	 * Pre-increments currentIndex and stores the new component there, so each component's id
	 * equals its table slot. Type codes 9 to 12 get a ComponentView, 8 a TextLabel, 27 an
	 * AnimationPlayer, and anything else a plain BaseAnimation. Always returns true.
	 */
	private static boolean allocate(int type)
	{
		lastIndex = ++currentIndex;
		if (type == 9 || type == 10 || type == 11 || type == 12) {
			components[currentIndex] = new ComponentView(currentIndex);
		} else if (type == 8) {
			components[currentIndex] = new TextLabel(currentIndex);
		} else if (type == 27) {
			components[currentIndex] = new AnimationPlayer(currentIndex);
		} else {
			components[currentIndex] = new BaseAnimation(currentIndex);
		}
		components[currentIndex].type = type;
		return true;
	}

	public static BaseAnimation createBackground()
	{
		allocate(15);
		return components[currentIndex];
	}

	/**
	 * The template is loaded only when deferred is true; otherwise the caller gets a bare type-9
	 * view.
	 */
	public static BaseAnimation createComponent(int compId, int[] params, boolean deferred)
	{
		allocate(9);
		if (deferred) {
			((ComponentView)components[currentIndex]).loadComponent(compId, params);
		}
		return components[currentIndex];
	}

	/**
	 * Same as createComponent, but the entry carries type 10 and loadSprite runs only when
	 * deferred is true.
	 */
	public static BaseAnimation createSprite(int tag, int compId, int[] params, boolean deferred)
	{
		allocate(10);
		if (deferred) {
			((ComponentView)components[currentIndex]).loadSprite(tag, compId, params);
		}
		return components[currentIndex];
	}

	public static BaseAnimation createText()
	{
		allocate(8);
		return components[currentIndex];
	}

	public static BaseAnimation createMarker()
	{
		allocate(5);
		return components[currentIndex];
	}

	public static BaseAnimation createOverlay()
	{
		allocate(6);
		return components[currentIndex];
	}

	public static BaseAnimation createEmpty()
	{
		allocate(0);
		return components[currentIndex];
	}

	/**
	 * The AnimationPlayer cast holds because allocate maps type 27 to that class.
	 */
	public static BaseAnimation createGrid(int compId, int[] params)
	{
		allocate(27);
		((AnimationPlayer)components[currentIndex]).setAnimation(compId, params);
		return components[currentIndex];
	}

	/**
	 * Looks up the rectangle under the press point. If the component there returns false from
	 * activate, pressedIndex stays -1 and the method returns false.
	 */
	private static boolean findHitOnPress()
	{
		boolean found = false;
		int x = PointerTracker.getX1();
		int y = PointerTracker.getY1();
		int result = RectBuffer.findRect(renderBuffer, x, y);
		if ((pressedIndex = result) != -1) {
			// Only the low 16 bits name the component, so a stored value of 0x30005 gives index 5.
			pressedIndex = pressedIndex & 0xFFFF;
			if (!components[pressedIndex].activate()) {
				pressedIndex = -1;
			} else {
				focusIndex = pressedIndex;
			}
			if (pressedIndex != -1) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * Counts as a click only when the release lies over the component that was pressed.
	 */
	private static boolean findHitOnRelease()
	{
		boolean found = false;
		int x = PointerTracker.getX0();
		int y = PointerTracker.getY0();
		int result = RectBuffer.findRect(renderBuffer, x, y);
		if ((hitIndex = result) != -1) {
			hitIndex = hitIndex & 0xFFFF;
			if (pressedIndex == hitIndex) {
				// The group is reset before deactivate. For a type-10 view in a group of three,
				// all three lose pending first, then deactivate flips the clicked one back to
				// pending.
				resetComponentsByTag(components[hitIndex].group);
				components[pressedIndex].deactivate();
				focusIndex = -1;
				found = true;
			}
		}
		return found;
	}

	/**
	 * Bit 2 of the flags triggers the press lookup and bit 1 the release lookup. The raw flags are
	 * returned to the caller.
	 */
	public static int updateAll()
	{
		BaseAnimation[] comps = components;
		for (int i = 0; i <= currentIndex; i++) {
			comps[i].update();
		}
		int flags = PointerTracker.getFlags();
		// The callers read pressedIndex in the frame of the release; once the pointer is up and
		// idle, that press is over.
		if (flags == 0) {
			pressedIndex = -1;
		}
		if ((flags & 2) != 0) {
			findHitOnPress();
		}
		if (pressedIndex != -1) {
			if ((flags & 4) != 0 && focusIndex != -1) {
				PointerTracker.getX2();
				PointerTracker.getY2();
				BaseAnimation[] focusComps = components;
				int focused = focusIndex;
			}
			if ((flags & 1) != 0) {
				findHitOnRelease();
			}
		} else if ((flags & 1) != 0) {
			// With nothing pressed, a release alone runs the press lookup first. Only a successful
			// lookup goes on to the release check, which then finds pressedIndex equal to the hit.
			boolean acted = findHitOnPress();
			if (acted) {
				findHitOnRelease();
			}
		}
		return flags;
	}

	/**
	 * Calls release on every non-null slot across the whole array, not just up to currentIndex.
	 * initialize must run again before more components are created.
	 */
	public static void releaseAll()
	{
		if (components != null) {
			for (int i = 0; i < components.length; i++) {
				if (components[i] != null) {
					components[i].release();
					components[i] = null;
				}
			}
			components = null;
		}
		RectBuffer.dispose(renderBuffer);
		renderBuffer = null;
		lastIndex = currentIndex = -1;
	}

	/**
	 * A tag of -1 does nothing, and -2 clears pending on every view type (9 to 12 and 28). For any
	 * other tag, members are cleared in table order, and the scan stops at the first member that
	 * is not a view type.
	 */
	public static void resetComponentsByTag(int tag)
	{
		if (tag != -1) {
			BaseAnimation[] comps = components;
			int chainSize;
			if (tag == -2) {
				for (int i = 0; i <= currentIndex; i++) {
					switch (comps[i].type) {
						case 9:
						case 10:
						case 11:
						case 12:
						case 28:
							((ComponentView)comps[i]).clearPending();
							break;
					}
				}
			} else {
				chainSize = 0;
				for (int i = 0; i <= currentIndex; i++) {
					if (comps[i].group == tag) {
						chainSize++;
					}
				}
				// A tag held by a single component is left as it is, so its pending state survives
				// until deactivate flips it.
				if (chainSize > 1) {
					for (int i = 0; i <= currentIndex; i++) {
						if (comps[i].group == tag) {
							switch (comps[i].type) {
								case 9:
								case 10:
								case 11:
								case 12:
								case 28:
									((ComponentView)comps[i]).clearPending();
									break;
								default:
									return;
							}
						}
					}
				}
			}
		}
	}
}
