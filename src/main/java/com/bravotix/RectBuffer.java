package com.bravotix;

/**
 * Short-array based rectangle/bounds buffer.
 *
 * Each rectangle entry uses 5 shorts:
 *   [0] id
 *   [1] x1 (left)
 *   [2] y1 (top)
 *   [3] x2 (right)
 *   [4] y2 (bottom)
 */
public final class RectBuffer implements Tables
{
    protected short[] data;

    protected int size;

    public RectBuffer(int capacity)
    {
        // Five shorts per rectangle; adding more than capacity rectangles throws
        // ArrayIndexOutOfBoundsException.
        data = new short[capacity * 5];
        size = 0;
    }

    /**
     * Linear search for a rectangle containing (px, py).
     *
     * Iterates from the last rectangle added toward the first (reverse order).
     * A point is inside a rectangle if:
     *   px >= data[0+1] (x1),
     *   px < data[0+3] (x2),
     *   py >= data[0+2] (y1),
     *  and py < data[0+4] (y2).
     * Returns ((offset + 1) << 16) | id of the first match, or -1.
     */
    public static int findRect(RectBuffer buf, int px, int py)
    {
        int result = -1;
        if (buf != null)
        {
            short[] d = buf.data;
            int count = buf.size / 5;
            // Offset of the last rectangle; an empty buffer gives -5 and the loop never runs.
            int offset = (count + 0 - 1) * 5;
            int i = 0;

            // Scanning backwards lets the most recently added rectangle win where rectangles
            // overlap.
            for (i = count + 0 - 1; i >= 0; i--)
            {
                // Bounds are half-open: the right and bottom edges are outside.
                if (px >= d[offset + 1]
                        && px < d[offset + 3]
                        && py >= d[offset + 2]
                        && py < d[offset + 4])
                {
                    // The high half is the offset of x1 in data, e.g. 11 for the third rectangle;
                    // the low half is the id.
                    result = (offset + 1 & 0xFFFF) << 16 | d[offset + 0] & 0xFFFF;
                    break;
                }
                offset -= 5;
            }
        }

        return result;
    }

    public static void dispose(RectBuffer buf)
    {
        if (buf != null)
        {
            buf.data = null;
        }
    }

    /**
     * Adds a rectangle to the buffer, shifted by the renderer's current offset.
     *
     * x2 and y2 are the width and height; coordinates are stored truncated to shorts
     * as [id, x1, y1, x1 + x2, y1 + y2].
     */
    public static void addRect(RectBuffer buf, int id, int x1, int y1, int x2, int y2)
    {
        if (buf != null)
        {
            short[] d = buf.data;
            // SpriteRenderer.originX and originY are added to x1 and y1.
            int px1 = x1 + SpriteRenderer.originX;
            int py1 = y1 + SpriteRenderer.originY;
            int px2 = x2;
            int py2 = y2;
            // size counts shorts rather than rectangles; findRect divides it by 5.
            d[buf.size++] = (short)id;
            d[buf.size++] = (short)px1;
            d[buf.size++] = (short)py1;
            // x2 is a width: x1 10 and x2 20 store a right edge of 30, plus the offset.
            d[buf.size++] = (short)(px1 + px2);
            d[buf.size++] = (short)(py1 + py2);
        }
    }

    /**
     * Clears all data from the rectangle buffer and resets the size to 0.
     */
    public static void clear(RectBuffer buf)
    {
        if (buf != null)
        {
            short[] d = buf.data;
            for (int i = 0; i < d.length; i++)
            {
                d[i] = 0;
            }
            buf.size = 0;
        }
    }
}
