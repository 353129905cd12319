/*
 * Plays a sprite animation through a Collision stepper and draws a TextLabel over it. Its settings
 * come from a block of 17 entries per animation in ComponentRegistry.spriteData, starting at 2472.
 * setAnimation must run first: it loads the sheet, animation, step and box, sizes the text area
 * and loads the first string. draw advances and renders the sprite, centres the text in the area
 * and, with flag 0x40000000, adds two coloured bands from entries 13 to 16. advance scrolls that
 * text and moves on to the next string after a full span.
 */
package com.ui.widget;

import com.VelmeTec.draw.GlDrawer;
import com.bravotix.RectBuffer;
import com.bravotix.assets.Assets;
import com.ui.assets.Collision;
import com.calnodor.font.FontRenderer;

public final class AnimationPlayer extends BaseAnimation {
    private int peakLevel;
    private int[] indexTable;
    private Collision stepper;
    private int[] bounds;
    private int counter;
    private TextLabel renderer;
    private int offsetX;
    private int offsetY;
    private int currentIndex;
    private int repeatCount;
    private int width;
    private int height;
    private int scrollOffset;
    private int loopIndex;
    private int frameDelay;
    private int span;

    public AnimationPlayer(int callback) {
        super(callback);
        super.type = 26 + 1;
        animationId = -1;
        stepper = new Collision();
        bounds = new int[4];
        counter = 0;
        renderer = new TextLabel(counter++);
        offsetX = 0;
        offsetY = 0;
        // With -1, draw shows no text until setFrame loads a string.
        currentIndex = -1;

        repeatCount = 0;
        counter = 0;
        width = 0;
        height = 0;
        scrollOffset = 0;
        loopIndex = 0;
        frameDelay = 0;
        span = 0;
    }

    /**
     * A stringIndex of -1 means no text. Without flag 0x40000000, peakLevel becomes the current text
     * height; with it, peakLevel only grows. span is the distance the text scrolls before the next
     * entry is shown.
     */
    private void setFrame(int stringIndex, int font, int lineSpacing, int textFlags, int stringCount) {
        offsetX = lineSpacing;
        offsetY = textFlags;

        currentIndex = stringIndex;
        span = FontRenderer.getGlyphAdvance(font) +
               FontRenderer.getLineHeight(font);

        if ( currentIndex != -1 ) {
            renderer.setup(stringIndex, width, textFlags, font,
	        lineSpacing, height, stringCount);

            repeatCount = renderer.getHandle();

            if ((super.flags & 0x40000000) == 0 ||
			  renderer.getTextHeight() > peakLevel) {
                peakLevel =
                  renderer.getTextHeight();
            }
        }

    }

    public final int draw(GlDrawer gl, int x, int y) {
        // each animation owns 17 consecutive entries of the sprite data table
        int j = animationId * 17 + 2472;
		int data[] = ComponentRegistry.spriteData;

		int f = super.flags;

		stepper.advanceFrame();
		if ( gl != null && (f & 0x02) != 0 ) {
		// Shift binds looser than addition, so coordinates go in as (x + 0) << 8, for example x =
		// 3 gives 768.
		stepper.drawAt(gl, x + 0 << 8, y + 0 << 8);
		} else {
			// Without a drawer or flag 0x02, drawAt still runs with null before the frame size is
			// read.
			stepper.drawAt(null, 0, 0);
		}
		super.width = stepper.frameWidth;
		super.height = stepper.frameHeight;

		if ( gl != null && currentIndex >= 0 ) {
			int x1 = 0 + bounds[0];
			int y1 = 0 + bounds[1];

			// An all-zero box anchors the text at the stepper's bounds; otherwise the pixel box is
			// offset from the draw position.
			if ( bounds[0] == bounds[2] && bounds[0] == 0 ) {
				x1 = x1 + stepper.boundsX;
				y1 = y1 + stepper.boundsY;
			} else {
				x1 = x1 + x;
				y1 = y1 + y;
			}

			// Centred horizontally at half the width, and vertically by (height - peakLevel) / 2
			// minus the scroll; for example height 40, peakLevel 20 and scrollOffset 6 give y1 +
			// 4.
			renderer.drawText(gl, 0, x1 + (width >> 1),
							  y1 + ((height - peakLevel) >> 1) - scrollOffset);

			if ( (f & 0x40000000) != 0 ) {
				// Moves j to entries 13 to 16: top colour, bottom colour, side margin and extra
				// band height.
				j = j + 13;

			GlDrawer.setColor(gl, data[j]);

			// The band is widened by the margin on each side; for example width 100 with margin 4
			// starts at x1 - 4 and is 108 wide.
			GlDrawer.drawQuad(gl, x1 - data[j + 2], y1 - span, width + (data[j + 2] << 1),
							  span + data[j + 3]);

				GlDrawer.setColor(gl, data[j + 1]);

				GlDrawer.drawQuad(gl, x1 - data[j + 2], y1 + height - span,
								  width + (data[j + 2] << 1), span + data[j + 3]);
			}
		}

		// Flag 0x01 registers the drawn frame as a hit rectangle.
		if ( (f & 0x01) != 0 ) {
			RectBuffer.addRect(ComponentRegistry.renderBuffer, super.hitId, 0 + x, 0 +  y, super.width, super.height);
		}

		super.width = super.width + 0;
		super.height = super.height + 0;

        return super.height;
    }

    @Override
    public final void release() {
        super.release();

		// The null checks let release run twice without failing.
		if ( stepper != null ) {
			stepper.release();
			stepper = null;
		}

        bounds = null;

		if ( renderer != null ) {
		renderer.release();
		renderer = null;
		}
    }

    public final void setAnimation(int index,
	 int table[]) {
        animationId = index;

        int i = animationId * 17 + 2472;
		int data[] = ComponentRegistry.spriteData;

        // The string table from entry 4 must be selected before setFrame loads a string.
        FontRenderer.selectStringTable(data[i + 4]);

        indexTable = table;

        // The OR only adds bit 0x40000000, so a bit set by an earlier animation stays set.
        super.flags |= (data[i + 10] & 0x40000000);

        loopIndex = 0;
        scrollOffset = 0;
        frameDelay = data[i + 12];

        // Entry 0 indexes the caller's table, and the resulting resource must be a byte array.
        int sheet = indexTable[data[i + 0]];
        stepper.imageData = (byte [])Assets.resources[sheet];

        int animation = data[i + 1];
        int step = data[i + 2];
		int box = data[i + 3];

		stepper.setAnimation(animation);
 		stepper.setStep(step);
 		stepper.setLoop(true);
 		stepper.getBox(box, bounds, 0);

		if ( bounds[0] == bounds[2] && bounds[0] == 0 ) {
 			width = stepper.getWidth(stepper);
			height = stepper.getHeight(stepper);
		} else {
			// Box corners are 8-bit fixed point, so a box from 0 to 25600 gives a width of 100
			// pixels.
			width = ((bounds[2] - bounds[0]) >> 8);
			height = ((bounds[3] - bounds[1]) >> 8);
			bounds[0] = (bounds[0] >> 8);
			bounds[1] = (bounds[1] >> 8);
			bounds[2] = (bounds[2] >> 8);
			bounds[3] = (bounds[3] >> 8);
		}

		// Reset so setFrame takes the first string's height instead of keeping an older peak.
		peakLevel = 0;

        i = animationId * 17 + 2472;
		data = ComponentRegistry.spriteData;

        // Entries 5 to 9 are the first string index, font, line spacing, text flags and string
        // count.
        setFrame(data[i + 5], data[i + 6], data[i + 7],
				data[i + 8], data[i + 9]);

		super.frameIndex = -1;
    }

    @Override
    public final void advance() {
		// Scrolling runs only when flags 0x01 and 0x02 are both set.
		if (( (super.flags & 0x03) == 0x03)) {
			if ( (super.flags & 0x40000000) != 0 ) {
				frameDelay--;

				// Every entry-12 calls the text moves entry-11 units; delay 3, step 2 and span 12
				// give 6 moves over 18 calls before the next string.
				if ( frameDelay <= 0 ) {
					int i = animationId * 17 + 2472;
				    int fi[] = ComponentRegistry.spriteData;

					frameDelay = fi[i + 12];
					scrollOffset = scrollOffset + fi[i + 11];

					if ( scrollOffset >= span ) {
						scrollOffset = 0;
						loopIndex++;
						// The next string is the first index plus loopIndex.
						setFrame((fi[i + 5] + loopIndex),
								fi[i + 6], fi[i + 7],
								fi[i + 8], fi[i + 9]);

						// With repeatCount at most 1 the counter returns to 0, so the next wrap
						// loads first + 1 again.
						if ( repeatCount <= 1 ) {
							loopIndex = 0;
						}
					}
				}
			}
		}
    }

    public final int getLoopIndex() {
        return loopIndex;
    }
}
