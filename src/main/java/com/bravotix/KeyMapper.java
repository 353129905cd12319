package com.bravotix;

/**
 * Maps key codes to input bitflags.
 *
 * A pressed key marks the key event in {@link SpriteRenderer} and adds its flag
 * to {@link #screenFlags}; a released key sets {@link #queued} and adds its flag
 * to {@link #queuedFlags}. Codes 28, 66 and 82 only mark the key event when
 * pressed. Negative codes -19 to -22 are treated as codes 19 to 22.
 */
public final class KeyMapper implements Tables
{
    /** Set when a mapped key is released. */
    public static boolean queued;

    /** Flags of pressed keys. */
    public static int screenFlags;

    /** Flags of released keys. */
    public static int queuedFlags;

    public static void applyKey(int keyCode, boolean pressed)
    {
        // Default flag 8 is kept only by codes 22 and -22; every other mapped code overrides it.
        int flag = 8;
        switch (keyCode)
        {
            // Negative directional codes are turned into 19 to 22 before the flag is chosen, so
            // keyCode always receives the positive code.
            case -22:
                keyCode = 22;
                break;
            case -21:
                keyCode = 21;
                flag = 4;
                break;
            case -20:
                keyCode = 20;
                flag = 2;
                break;
            case -19:
                keyCode = 19;
                flag = 1;
                break;
            case 7:
                flag = 128;
                break;
            case 8:
                // Flags 5, 9, 6 and 10 combine the single directions: 5 = 1|4, 9 = 1|8, 6 = 2|4,
                // 10 = 2|8.
                flag = 5;
                break;
            case 10:
                flag = 9;
                break;
            case 12:
            case 23:
                flag = 16;
                break;
            case 14:
                flag = 6;
                break;
            case 16:
                flag = 10;
                break;
            case 17:
                flag = 32;
                break;
            case 18:
                flag = 64;
                break;
            case 19:
                flag = 1;
                break;
            case 20:
                flag = 2;
                break;
            case 21:
                flag = 4;
                break;
            case 22:
                break;
            case 28:
            case 66:
            case 82:
                // These codes carry no flag, so neither flag set changes and a release does
                // nothing.
                if (pressed)
                {
                    SpriteRenderer.keyPending = true;
                    SpriteRenderer.keyCode = keyCode;
                }
                return;
            default:
                return; // unmapped key: no flags to apply
        }

        if (pressed)
        {
            SpriteRenderer.keyPending = true;
            SpriteRenderer.keyCode = keyCode;
            // Flags are only ORed in here and never cleared, so they build up until another owner
            // resets them.
            screenFlags = flag | screenFlags;
        }
        else
        {
            queued = true;
            queuedFlags = flag | queuedFlags;
        }
    }
}
