package com.bravotix.text;

import com.VelmeTec.draw.GlDrawer;
import com.calnodor.font.FontRenderer;

/**
 * A segment of laid-out text.
 *
 * Each segment is a newline (type -3), a piece of text (type -2),
 * an unresolved marker (type -1), or a token index into SegmentStack.
 */
public final class TextSegment
{
    /** Source text of the segment. */
    private String text = null;

    /**
     * Start index into text.
     */
    private int start = -1;

    /**
     * End index (inclusive) into text.
     */
    private int end = -2;

    /**
     * Segment type or token index.
     */
    private int type = -2;

    /**
     * Whether a space follows this segment.
     */
    private boolean breakable = true;

    /**
     * Initialize all fields to defaults.
     */
    public TextSegment()
    {
    }

    /**
     * Returns the pixel width of this segment.
     */
    public final int measure(int ref)
    {
        // Newlines take no width.
        boolean newline = type == -3 ? true : false;
        int width = 0;

        if (!newline)
        {
            if (type == -2 || type == -1)
            {
                // end is inclusive, so the length is end - start + 1.
                width = FontRenderer.textWidth(ref, text, start, end - start + 1);
            }
            else
            {
                // Types 0 and up index SegmentStack; string tokens measure 0 here because
                // addSegment has already expanded them into text segments.
                Token tok = SegmentStack.getSegment(type);
                if (!tok.isString())
                {
                    int code = tok.getCode();
                    if (tok.isChar())
                    {
                        width = FontRenderer.getCharWidth(ref, code);
                    }
                    else
                    {
                        // With a null drawer, the return value of drawInt serves as the number's
                        // width.
                        width = FontRenderer.drawInt(null, code, 0, 0, 0, -1, ref);
                    }
                }
            }
        }

        return width;
    }

    /**
     * Sets all fields at once.
     */
    public final void set(String text, int start, int end, int type, boolean breakable)
    {
        this.text = text;
        this.start = start;
        this.end = end;
        this.type = type;
        this.breakable = breakable;
    }

    /**
     * Draws this segment at (x, y) with the given font.
     */
    public final void draw(GlDrawer drawer, int x, int y, int ref)
    {
        boolean plain = type == -2 ? true : false;

        if (plain || type == -1 ? true : false)
        {
            FontRenderer.drawText(drawer, text, start, end - start + 1, x, y, ref);
        }
        else
        {
            boolean newline = type == -3 ? true : false;
            if (!newline)
            {
                Token tok = SegmentStack.getSegment(type);
                if (!tok.isString())
                {
                    int code = tok.getCode();
                    if (tok.isChar())
                    {
                        FontRenderer.drawChar(drawer, (char)code, x, y, ref, -1, true);
                    }
                    else
                    {
                        FontRenderer.drawInt(drawer, code, x, y, 0, -1, ref);
                    }
                }
            }
        }
    }

    /**
     * Returns true if this segment is a newline.
     */
    public final boolean isNewline()
    {
        return type == -3 ? true : false;
    }

    /**
     * Returns true if this segment has a trailing space.
     */
    public final boolean isBreakable()
    {
        return breakable;
    }

    /**
     * Returns the text content of this segment.
     */
    public final String getText()
    {
        String result = null;
        boolean newline = type == -3 ? true : false;

        if (newline)
        {
            result = text;
        }
        else
        {
            boolean plain = type == -2 ? true : false;

            if (plain || type == -1 ? true : false)
            {
                // end is inclusive, so substring needs end + 1.
                result = text.substring(start, end + 1);
            }
            else
            {
                // A string token yields its whole string; a character or number token yields its
                // code as text.
                Token tok = SegmentStack.getSegment(type);
                if (tok.isString())
                {
                    result = tok.getString();
                }
                else
                {
                    int code = tok.getCode();
                    if (tok.isChar())
                    {
                        result = String.valueOf((char)code);
                    }
                    else
                    {
                        result = String.valueOf(code);
                    }
                }
            }
        }

        return result;
    }
}
