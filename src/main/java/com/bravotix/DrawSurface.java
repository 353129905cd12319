package com.bravotix;

import com.VelmeTec.draw.GlDrawer;

/**
 * Abstract base for drawable scene elements.
 */
public abstract class DrawSurface
{
    public int scrollOffset;

    public boolean visible;

    public int count;

    /** Mode of the panel that takes input (ScrollController compares its own mode with it). */
    public int mode;

    /**
     * Every surface starts hidden, with zero scroll offset and zero count.
     */
    protected DrawSurface()
    {
        scrollOffset = 0;
        visible = false;
        count = 0;
    }


    public abstract void setPosition(int x, int y);

    public abstract void draw(GlDrawer drawer);

    public abstract void setColors(int[] colors);

    public abstract void flush();

    public abstract int getState();
}
