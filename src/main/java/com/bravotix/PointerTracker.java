package com.bravotix;

import com.VelmeTec.input.touch.TouchInput;

/**
 * Pointer/touch input coordinate state tracker.
 *
 * Three position slots (indices 0-2) store coordinates as packed
 * (x << 16) | (y & 0xFFFF) integers, filled by the touch driver.
 *
 * Position access: x = (short)(coords[i] >> 16), y = (short)coords[i].
 */
public final class PointerTracker implements Tables
{
    /** Packed (x, y) coordinate pairs for the touch slots. */
    static int[] coords;

    /** Event flags reported by the touch driver. */
    static int flags;

    /** Frame time when flag 2 was last reported. */
    static int flagTime;

    /**
     * Resets the touch driver, sets all coordinate slots to -1 and clears
     * the event flags.
     */
    public static void reset()
    {
        TouchInput.clear();
        for (int i = 0; i < coords.length; i++)
        {
            // A -1 slot unpacks to x = -1 and y = -1.
            coords[i] = -1;
        }
        flags = 0;
        flagTime = 0;
    }

    /** Returns the current touch event flags bitmask. */
    public static int getFlags()
    {
        return flags;
    }

    /**
     * Updates touch coordinates from the driver.
     *
     * When the driver reports events:
     *   - flag 2 records the current frame time
     *   - flags 1 and 4 together drop flag 4; flag 4 alone adds flag 8
     *   - flag 1 within one frame of flag 2 replaces slots 0 and 1 by their average
     * Otherwise, while flag 4 is set, slot 2 is copied into slot 0.
     */
    public static void update()
    {
        // The driver fills coords and returns its event flags; 0 means nothing happened this
        // frame.
        int packed = TouchInput.poll(coords);

        if (packed != 0)
        {
            flags = packed;

            if ((packed & 2) != 0)
            {
                flagTime = SpriteRenderer.savedLoopCount;
            }

            // Flags 1 and 4 together (mask 5) drop 4; 4 alone gains 8.
            if ((flags & 5) == 5)
            {
                flags &= ~4;
            }
            else if ((flags & 4) != 0)
            {
                flags |= 8;
            }

            // Flag 1 within one frame of the last flag 2 averages slots 0 and 1.
            if ((flags & 1) != 0
                    && SpriteRenderer.savedLoopCount - flagTime <= 1)
            {
                // average of slot 1 and slot 0, stored in both
                int ax = (coords[1] >> 16) + (coords[0] >> 16) >> 1 & 0xFFFF;
                // The short cast sign-extends y before averaging; e.g. y0 = 10 and y1 = -4 give
                // (-4 + 10) >> 1 = 3, masked back to 16 bits.
                int ay = ((short)coords[1] + (short)coords[0] >> 1) & 0xFFFF;
                coords[1] = ax << 16 | ay;
                coords[0] = coords[1];
            }
        }
        else
        {
            if ((flags & 4) != 0)
            {
                // Masking and repacking copies slot 2's packed x and y unchanged into slot 0.
                int ax = (coords[2] >> 16) & 0xFFFF;
                int ay = ((short)coords[2]) & 0xFFFF;
                coords[0] = ax << 16 | ay;
            }
        }
    }

    /**
     * Clears the flags after they were handled: flag 1 clears all flags,
     * otherwise flag 2 leaves only flag 8.
     */
    public static void clearFlags()
    {
        // Flag 1 is tested first, so with 1 and 2 both set every flag is cleared.
        if ((flags & 1) != 0)
        {
            flags = 0;
        }
        else if ((flags & 2) != 0)
        {
            flags = 8;
        }
    }

    public static int getX1()
    {
        return (short)(coords[1] >> 16);
    }

    public static int getY1()
    {
        return (short)coords[1];
    }

    public static int getX0()
    {
        return (short)(coords[0] >> 16);
    }

    public static int getY0()
    {
        return (short)coords[0];
    }

    public static int getX2()
    {
        return (short)(coords[2] >> 16);
    }

    public static int getY2()
    {
        return (short)coords[2];
    }

    public static void init()
    {
        // reset() runs TouchInput.clear() and walks coords, so the array must be allocated first.
        coords = new int[4];
        reset();
    }

    public static void release()
    {
        coords = null;
    }
}
