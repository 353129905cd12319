package com.Game.battle;

import com.VelmeTec.draw.GlDrawer;
import com.bravotix.PointerTracker;
import com.bravotix.SpriteRenderer;
import com.calnodor.font.FontRenderer;

/**
 * One tip popup over the battle: a dimmed screen with the tip's line from the battle string
 * table 479, centred. Only one popup is open at a time; a tap (or the back key, through dismiss)
 * closes it, and a non-modal popup also closes by itself after a few seconds.
 */
public final class Popups {
    /** Map tint while a popup is open, or -1 for none. */
    public static int fadeColor = -1;
    /** Open popup id (its index in string table 479), or -1 for none. */
    public static int current = -1;
    public static boolean modal;
    static int timer;
    static int font = 6;

    /** Opens popup id unless another one is open; true when it was shown. */
    public static boolean show(int id, boolean isModal) {
        if (current != -1) {
            return false;
        }
        current = id;
        modal = isModal;
        timer = 0;
        fadeColor = -8355712;
        return true;
    }

    /** Sets the font of the popup text; a popup id other than -1 is shown, -1 closes any. */
    public static void setMode(int textFont, int id) {
        font = textFont;
        if (id == -1) {
            dismiss();
        } else {
            show(id, true);
        }
    }

    /**
     * A tap closes the popup once it has been up for 15 steps; a non-modal one also closes after
     * 300. A modal popup takes the touch, so the screen below does not see it.
     */
    public static void update() {
        if (current != -1) {
            timer++;
            boolean tapped = (PointerTracker.getFlags() & 1) != 0;
            if (modal) {
                PointerTracker.clearFlags();
            }
            if (timer > 15 && tapped || !modal && timer > 300) {
                dismiss();
            }
        }
    }

    public static void reset() {
        dismiss();
        font = 6;
    }

    public static void draw(GlDrawer drawer) {
        if (current != -1) {
            GlDrawer.drawQuadAlpha(drawer, SpriteRenderer.originX, SpriteRenderer.originY, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight, -16777216, 140);
            // The line is shown only when the battle table holds it.
            if (FontRenderer.selectStringTable(479) && current < FontRenderer.strings.length) {
                FontRenderer.drawIndexedTextCentered(drawer, 479, current, SpriteRenderer.screenWidth >> 1, SpriteRenderer.screenHeight >> 1, SpriteRenderer.screenWidth - 160, 0, font);
            }
        }
    }

    public static void dismiss() {
        current = -1;
        fadeColor = -1;
    }
}
