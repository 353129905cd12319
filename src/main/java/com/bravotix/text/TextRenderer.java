package com.bravotix.text;

import com.VelmeTec.LineSplitter;
import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.cache.ResourceCache;
import com.bravotix.SpriteRenderer;
import com.bravotix.Tables;
import com.calnodor.font.FontRenderer;

/**
 * Text renderer for multi-page text display.
 *
 * Loads a text resource, splits it into strings and lays them out
 * into pages of three lines.
 */
public final class TextRenderer extends FontRenderer implements Tables
{
    /**
     * State machine step: 1 = load, 2 = loaded, 3 and 5 = paging,
     * 0 = release, -1 = idle.
     */
    public static int pagerState;

    /**
     * Bitmask of rendering behaviors
     */
    public static int layoutFlags;

    /**
     * Resource ID of the text data
     */
    static int textId;

    /**
     * First string index to include
     */
    static int startIndex;

    /**
     * Number of strings to include, or -1 for all
     */
    static int endIndex;

    /**
     * Current page (0-based)
     */
    public static int pageIndex;

    /**
     * Total pages known
     */
    public static int pageTotal;

    public static int prevIndex;

    static int lastPos;

    static int lineCount;

    /**
     * Current line index
     */
    public static int lineIndex;

    /**
     * Height of three lines in pixels
     */
    public static int pageHeight;

    /**
     * Pixel height per line
     */
    public static int lineHeight;

    /**
     * Font index
     */
    public static int fontIndex;

    static int spacing;

    static int wordCount;

    public static int textState;

    /**
     * Raw text strings
     */
    public static String[] textLines;

    public static int scrollX;

    public static int scrollY;

    /**
     * Base height of the current scene (its word 10), set by the scene before it draws and updates
     */
    public static int baseHeight;

    public static void setBaseHeight(int height)
    {
        baseHeight = height;
    }

    /**
     * Lays out the text segments into lines and pages. With a drawer, draws the
     * page at targetLine and returns the resulting y; without, returns the line count.
     */
    public static int layoutText(GlDrawer drawer, int x, int y, int targetLine)
    {
        int accum = 0;

        if (startIndex >= 0)
        {
            int ox = x + 0;
            int oy = y + 0 + 0;
            int segIdx = startIndex;
            int endIdx = endIndex;
            setMaxChars(textState);
            // endIndex counts strings from startIndex: start 2 with count 3 gives limit 5; -1
            // takes every string.
            int limit = endIdx == -1 ? strings.length : endIdx + segIdx;
            getGlyphAdvance(fontIndex);
            dataOffset = SpriteRenderer.readShortLE((byte[])fontData[fontIndex], 2) * 4 * 2 + 4;
            dataOffset = SpriteRenderer.readShortLE((byte[])fontData[fontIndex], 2) * 4 * 2 + 4;
            int spaceMetric = getCharWidth(fontIndex, 32);
            int curLine = 0;
            int lineNum = 0;
            int startOffset = 0;
            int matched = 0;
            int done = 0;
            // setText consumes tokens from SegmentStack; restoring the mark lets every layout pass
            // read the same tokens.
            SegmentStack.mark();

            while (segIdx < limit)
            {
                // One string can span several pages, so it is laid out again from startOffset
                // until the target page is reached or the string ends.
                do
                {
                    boolean pageHit = drawer != null && targetLine == curLine;
                    TextFlow.setText(strings[segIdx]);
                    int scrollOff = scrollX;
                    int[] layoutResult = TextFlow.layoutLines(
                        drawer, ox, oy, scrollOff, startOffset, fontIndex, pageHit);
                    if (pageHit)
                    {
                        oy = layoutResult[0];
                        if (!canDraw)
                        {
                            matched = 1;
                        }
                        lineNum += layoutResult[3];
                        // A page holds three lines; once three are drawn, all layout stops.
                        if (lineNum >= 3)
                        {
                            done = 1;
                            break;
                        }
                    }
                    if (curLine < targetLine)
                    {
                        // The continuation point only advances before the target page, so the
                        // drawn page starts at its first segment.
                        startOffset = layoutResult[1];
                    }
                    curLine += layoutResult[2];
                }
                while (curLine <= targetLine && startOffset > 0);
                if (done != 0)
                {
                    break;
                }
                segIdx++;
            }

            SegmentStack.restore();

            if (drawer != null && matched == 0)
            {
                // textState drops to 0 when a page was drawn and canDraw stayed set.
                textState = 0;
            }
            setMaxChars(0);
            // Without a drawer the accumulated page count is the result.
            return drawer == null ? curLine : oy;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Reset the text renderer to default state.
     */
    public static void reset()
    {
        pagerState = -1;
        textId = 0;
        layoutFlags = 0;
        lastPos = 0;
        prevIndex = 0;
        pageTotal = 0;
        pageIndex = 0;
        endIndex = 0;
        startIndex = 0;
        fontIndex = 0;
        lineHeight = 0;
        pageHeight = 0;
        lineIndex = 0;
        lineCount = 0;
        textState = 0;
        wordCount = 0;
        spacing = 0;
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Initialize pagination for a text resource.
     */
    public static void start(int txtId)
    {
        fontIndex = 8;
        int defHeight = getGlyphAdvance(fontIndex);
        lineHeight = 0 + defHeight;
        lineIndex = 0;
        // Three lines per page: a glyph advance of 12 gives 36.
        pageHeight = 0 + lineHeight * 3;
        textId = txtId;
        pagerState = 1;
        int defFlags = 16;
        layoutFlags = defFlags;
        layoutFlags = defFlags;
        lastPos = -1;
        prevIndex = -1;
        lineCount = 0;
        spacing = 8;
        setMaxChars(0);
        textState = 1;
        canDraw = false;
        startIndex = 0;
        endIndex = -1;
        pageIndex = 0;

        if (pagerState != 1 && pagerState != 0)
        {
            pageTotal = layoutText(null, 0, 0, 0);
        }

        // pagerState is 1 here, so this step loads and splits the text at once.
        advance();
    }

    /**
     * When toggle is set and textState is 0, sets it to 1, advances the page
     * and returns true; otherwise clears textState (if toggle) and returns false.
     */
    public static boolean toggleFlag(boolean toggle, boolean extra)
    {
        boolean result = true;

        if (toggle)
        {
            if (textState == 0)
            {
                textState = 1;
                pageIndex++;
                return result;
            }

            textState = 0;
        }

        return false;
    }

    /**
     * Clear all line storage.
     */
    public static void clearLines()
    {
        lineCount = 0;

        if (textLines != null)
        {
            for (int i = 0; i < textLines.length; i++)
            {
                textLines[i] = null;
            }

            // strings may alias textLines; both are cleared so neither keeps the old lines.
            if (textLines == strings)
            {
                strings = null;
            }

            textLines = null;
        }


    }

    /**
     * Advance state machine one step. Returns true when the text was released.
     */
    public static boolean advance()
    {
        boolean done = false;
        // Every step starts from the loaded lines, whatever strings held before.
        strings = textLines;

        switch (pagerState)
        {
            case 0:
                clearLines();
                pagerState = -1;
                SpriteRenderer.resetState();
                done = true;
                break;
            case 1:
                // Strings in the text resource are separated by the pilcrow character.
                strings = LineSplitter.split(ResourceCache.getText(textId), String.valueOf('\u00b6'));
                int stateCount = strings.length;
                textLines = strings;
                pageIndex = 0;
                pageTotal = layoutText(null, 0, 0, 0);
                layoutFlags |= 3;
                pagerState = 2;
                break;
            case 3:
                pagerState = 5;
                break;
            case 5:
                // Once every page has been shown, the next step releases the text.
                if (pageIndex >= pageTotal)
                {
                    pagerState = 0;
                }
                break;
            default:
                break;
        }

        return done;
    }
}
