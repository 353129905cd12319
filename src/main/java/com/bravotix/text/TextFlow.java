package com.bravotix.text;

import com.VelmeTec.draw.GlDrawer;
import com.bravotix.SpriteRenderer;
import com.bravotix.Tables;
import com.calnodor.font.FontRenderer;
import com.calnodor.font.TextRenderable;

/**
 * Text flow layout engine for word-wrapped text.
 *
 * Splits text into segments (words, tokens, newlines), measures their widths,
 * and lays them out across lines with word-wrapping. Supports drawing and
 * measuring strings.
 */
public final class TextFlow implements TextRenderable, Tables
{
    /** Set by initSegments(), cleared by setText(). */
    private static boolean ready;

    /** Current working text. Set by setText(). */
    private static String text;

    /** Pool of TextSegments. Fixed capacity of 128. */
    private static TextSegment[] segments;

    /** Number of segments written. Reset by setText(). */
    private static int segmentCount;

    /** Scratch output array for layoutLines. Fixed size 5. */
    private static int[] widths;

    public static boolean wrapEnabled = true;

    /**
     * Returns the total pixel width of all segments on one line, with the
     * spacing added between them. In font states 6 and 9, wordExtra is used
     * as spacing instead of charSpacing.
     */
    public static int measureWidth(int fontId, int charSpacing, int wordExtra)
    {
        int total = 0;
        // States 6 and 9 use wordExtra as the gap between segments.
        int step = FontRenderer.state == 6 || FontRenderer.state == 9 ? wordExtra : charSpacing;
        TextSegment[] segs = segments;
        int i = 0;

        for (; i < segmentCount; i++)
        {
            total += segs[i].measure(fontId) + step;
        }

        // i always equals segmentCount here, so the trailing gap is removed: widths 10 and 20 with
        // step 2 give 32. No segments give -step.
        if (i == segmentCount)
        {
            total -= step;
        }

        return total;
    }

    /**
     * Allocates and initializes the segment pool and width scratch array.
     */
    public static void initSegments()
    {
        // At most 128 segments per text; more would throw ArrayIndexOutOfBoundsException.
        segments = new TextSegment[128];
        widths = new int[5];

        for (int i = 0; i < segments.length; i++)
        {
            segments[i] = new TextSegment();
        }

        ready = true;
        segmentCount = 0;
        text = null;
    }

    /**
     * Sets the current working text and splits it at spaces into segments.
     * Text without words yields a single newline segment.
     */
    public static void setText(String str)
    {
        text = str;
        ready = false;
        segmentCount = 0;

        int indexSpace = -1;
        boolean found = false;

        // Each pass takes one space-delimited word; runs of spaces yield empty words, which are
        // skipped.
        for (int i = 0; i < text.length(); i = indexSpace + 1)
        {
            int startSeg = indexSpace + 1;
            indexSpace = text.indexOf(' ', startSeg);

            // No further space: the rest of the text is the last word.
            if (indexSpace == -1)
            {
                found = true;
                splitText(str, startSeg, text.length(), '~');
                break;
            }

            if (startSeg <= indexSpace - 1)
            {
                found = true;
                splitText(str, startSeg, indexSpace, '~');
            }
        }

        // Empty text or text made only of spaces yields one newline segment.
        if (!found)
        {
            addSegment(null, 0, 0, '~', true);
        }
    }

    /**
     * Splits a word at '~' markers and adds each piece via addSegment().
     * A marker at the start of the piece keeps the digits following it.
     */
    private static void splitText(String str, int start, int end, char delim)
    {
        boolean found = false;
        int cur = start + 1;
        int searchPos = cur;

        while (searchPos < end)
        {
            found = false;
            // The search starts one before searchPos, so a marker at start itself is found.
            int idx = str.indexOf(delim, searchPos - 1);

            if (idx != -1 && idx < end)
            {
                // A marker at the piece start takes the digits after it: "~12ab" yields "~12" and
                // then "ab".
                if (idx == start)
                {
                    int j = searchPos;

                    while (j < end)
                    {
                        if (str.charAt(j) < '0' || str.charAt(j) > '9')
                        {
                            cur = j;
                            found = true;
                            break;
                        }

                        j++;
                        cur = j;
                    }

                    if (!found)
                    {
                        cur = j;
                    }
                }
                else
                {
                    // A marker inside the piece ends the current part just before it.
                    cur = idx;
                    found = true;
                }
            }
            else
            {
                found = false;
            }

            if (!found)
            {
                break;
            }

            int next = cur + 1;
            // Only the final part of a word is breakable, so the parts are drawn with no gap
            // between them.
            addSegment(str, start, cur, delim, false);
            searchPos = next;
            start = cur;
        }

        addSegment(str, start, end, delim, true);
    }

    /**
     * Adds segments for one piece of text: a newline (str == null), a token
     * (piece starts with delim), or plain text. In font states 6 and 9, text
     * is split into single characters.
     */
    private static void addSegment(
        String str, int start, int end, char delim, boolean breakable)
    {
        TextSegment[] segs = segments;
        int pad = 0;

        if (str == null)
        {
            // Newline segments have type -3 and no text.
            segs[segmentCount++].set(null, 0, 0, -3, breakable);
        }
        else if (str.charAt(start) == delim)
        {
            // Read before next() so the index of the consumed token becomes the segment type.
            int tokenId = SegmentStack.getReadIndex();
            Token tok = SegmentStack.next();

            if (tok == null)
            {
                // No token left: the marker stays as text, type -1; end becomes inclusive.
                segs[segmentCount++].set(str, start, end - 1, -1, breakable);
            }
            else if (tok.isString())
            {
                // a string token is split into words like plain text
                String s = tok.getString();
                // A string token is split into words of type -2; in states 6 and 9 every character
                // is its own segment and only a word's last one is breakable.
                segs = segments;
                int idx = 0;
                int spaceIdx = -1;

                while (idx < s.length())
                {
                    int wordStart = spaceIdx + 1;
                    spaceIdx = s.indexOf(' ', spaceIdx + 1);

                    if (spaceIdx != -1)
                    {
                        if (wordStart <= spaceIdx - 1)
                        {
                            if (FontRenderer.state != 6 && FontRenderer.state != 9)
                            {
                                segs[segmentCount++].set(s, wordStart, spaceIdx - 1, -2, true);
                            }
                            else
                            {
                                int combine = spaceIdx - 1;

                                for (; wordStart < combine; wordStart++)
                                {
                                    segs[segmentCount++].set(s, wordStart, wordStart, -2, false);
                                }

                                segs[segmentCount++].set(s, wordStart, combine, -2, true);
                            }
                        }

                        idx = spaceIdx + 1;
                        continue;
                    }

                    if (FontRenderer.state != 6 && FontRenderer.state != 9)
                    {
                        segs[segmentCount++].set(s, wordStart, s.length() - 1, -2, breakable);
                        break;
                    }

                    int last = s.length() - 1;

                    for (; wordStart < last; wordStart++)
                    {
                        segs[segmentCount++].set(s, wordStart, wordStart, -2, false);
                    }

                    segs[segmentCount++].set(s, wordStart, last, -2, breakable);
                    break;
                }
            }
            else
            {
                // Other tokens are stored by index and resolved through SegmentStack when measured
                // or drawn.
                segs[segmentCount++].set(str, 0, 0, tokenId, breakable);
            }
        }
        else if (FontRenderer.state == 6 || FontRenderer.state == 9)
        {
            // e.g. "abc" with start 0 and end 3: "a" and "b" are non-breakable, then "c" takes the
            // breakable flag.
            pad = end - 1;

            for (int j = start; j < pad; start = j)
            {
                segs[segmentCount++].set(str, j, j, -2, false);
                j++;
            }

            segs[segmentCount++].set(str, start, pad, -2, breakable);
        }
        else
        {
            // addSegment receives an exclusive end; segments store it inclusive.
            segs[segmentCount++].set(str, start, end - 1, -2, breakable);
        }
    }

    /**
     * Lays out segments from startSeg into pages of three lines, drawing them
     * when doDraw is set. With a drawer, stops after one page.
     *
     * @return [y after layout, segment to continue from, pages, lines on the
     *         last page, x after the last drawn run]
     */
    public static int[] layoutLines(
            GlDrawer drawer,
            int x,
            int y,
            int lineWidth,
            int startSeg,
            int fontId,
            boolean doDraw)
    {
        int charHeight = FontRenderer.getGlyphAdvance(fontId);
        // The short at byte 2, times 8, plus 4, gives the offset of the metrics read below.
        FontRenderer.dataOffset = SpriteRenderer.readShortLE((byte[])FontRenderer.fontData[fontId], 2) * 4 * 2 + 4;
        int lineSpacing = ((byte[])FontRenderer.fontData[fontId])[FontRenderer.dataOffset + 3];
        FontRenderer.dataOffset = SpriteRenderer.readShortLE((byte[])FontRenderer.fontData[fontId], 2) * 4 * 2 + 4;
        int charGap = ((byte[])FontRenderer.fontData[fontId])[FontRenderer.dataOffset + 2];
        int spaceMetric = FontRenderer.getCharWidth(fontId, 32);

        // In states 6 and 9 the character gap replaces the space width between segments.
        if (FontRenderer.state == 6 || FontRenderer.state == 9)
        {
            spaceMetric = charGap;
        }

        TextSegment[] segs = segments;
        int pageCount = 0;
        int lineIdx = 0;
        int lineLength = 0;
        int endX = 0;
        int runStart = startSeg;
        boolean atEnd = false;

        for (int i = startSeg; i < segmentCount; i++)
        {
            if (segs[i].isNewline())
            {
                runStart = segmentCount;
                y += charHeight + lineSpacing;

                // Every third line closes a page; with a drawer layout stops there.
                if (++lineIdx >= 3)
                {
                    pageCount++;

                    if (drawer != null)
                    {
                        atEnd = true;
                        break;
                    }

                    lineIdx = 0;
                }
            }
            else
            {
                // Each word's width includes the space after it.
                int wordWidth = segs[i].measure(fontId) + spaceMetric;
                lineLength += wordWidth;

                // A word is never wrapped onto a line by itself, even when it alone is wider than
                // lineWidth.
                if (lineLength > lineWidth && lineLength != wordWidth)
                {
                    if (doDraw)
                    {
                        endX = drawRun(
                            drawer,
                            x,
                            y,
                            runStart,
                            i,
                            9,
                            lineLength - wordWidth,
                            lineSpacing,
                            spaceMetric,
                            charGap,
                            charHeight,
                            fontId);
                    }

                    y += charHeight + lineSpacing;

                    if (++lineIdx >= 3)
                    {
                        pageCount++;

                        if (drawer != null)
                        {
                            atEnd = true;
                            // The overflowing word opens the next page, and its index is returned
                            // as the continuation point.
                            runStart = i;
                            lineLength = wordWidth;
                            break;
                        }

                        runStart = i;
                        lineLength = wordWidth;
                        lineIdx = 0;
                    }
                    else
                    {
                        runStart = i;
                        lineLength = wordWidth;
                    }
                }
            }
        }

        // Whatever remains after the loop is drawn and counted as one more line and page.
        if (runStart < segmentCount && !atEnd)
        {
            if (doDraw)
            {
                endX = drawRun(
                    drawer,
                    x,
                    y,
                    runStart,
                    segmentCount,
                    9,
                    lineLength,
                    lineSpacing,
                    spaceMetric,
                    charGap,
                    charHeight,
                    fontId);
            }

            // 0 marks the text as finished; TextRenderer keeps looping only while this is above 0.
            runStart = 0;
            y += charHeight + lineSpacing;
            lineIdx++;
            pageCount++;
        }

        widths[0] = y;
        widths[1] = runStart;
        widths[2] = pageCount;
        widths[3] = lineIdx;
        widths[4] = endX;
        // The shared scratch array is returned, so the next call overwrites it.
        return widths;
    }

    /**
     * Lays out text segments into lines with alignment and wrapping.
     *
     * Handles:
     *   - Newline segments
     *   - Word-boundary wrapping when accumulated width exceeds maxWidth
     *   - Line cap (no more than maxLines lines, 0 = unlimited)
     *   - Drawing via drawRun
     *
     * @param drawer    draw buffer
     * @param x         start X
     * @param y         start Y
     * @param maxWidth  maximum line width in pixels
     * @param align     alignment (15=center, 11=center-H, 13=center-V, 7=right and center-V, 3=right)
     * @param maxLines  maximum number of lines (0 = unlimited)
     * @return packed (y &lt;&lt; 16) | lineCount
     */
    public static int layoutSegments(
            GlDrawer drawer,
            int x,
            int y,
            int maxWidth,
            int align,
            int charSpacing,
            int spacing,
            int leading,
            int lineHeight,
            int maxLines,
            int font)
    {
        int totalWidth = 0;
        int lineStart = 0;

        int step = FontRenderer.state == 6 || FontRenderer.state == 9 ? leading : spacing;
        TextSegment[] segs = segments;
        int os = 0;
        int lineCount = 0;
        int ib = segmentCount;
        boolean heightCapped = false;

        for (os = 0; os < ib; os++)
        {
            if (segs[os].isNewline())
            {
                lineStart = segmentCount;
                y += lineHeight + charSpacing;
                lineCount++;

                // maxLines 0 means no line cap.
                if (maxLines > 0 && lineCount >= maxLines)
                {
                    heightCapped = true;
                    break;
                }
            }
            else
            {
                int wordWidth = segs[os].measure(font) + step;
                totalWidth += wordWidth;

                // Same wrap rule as layoutLines: a lone overlong word stays on its line.
                if (totalWidth > maxWidth && totalWidth != wordWidth)
                {
                    drawRun(drawer, x, y, lineStart, os, align, totalWidth - wordWidth,
                            charSpacing, step, leading, lineHeight, font);
                    y += lineHeight + charSpacing;
                    lineCount++;

                    if (maxLines > 0 && lineCount >= maxLines)
                    {
                        heightCapped = true;
                        lineStart = os;
                        totalWidth = wordWidth;
                        break;
                    }

                    lineStart = os;
                    totalWidth = wordWidth;
                }
            }
        }

        // last partial line
        if (lineStart < segmentCount && !heightCapped)
        {
            drawRun(drawer, x, y, lineStart, segmentCount, align, totalWidth,
                    charSpacing, step, leading, lineHeight, font);
            y += lineHeight + charSpacing;
            lineCount++;
        }

        // Both halves are truncated to 16 bits: y 40 with 2 lines gives 0x00280002.
        return (0xFFFF & y) << 16 | 0xFFFF & lineCount;
    }

    /**
     * Draws one run (horizontal line) of segments with alignment.
     * Returns the x after the last segment.
     */
    private static int drawRun(
            GlDrawer drawer,
            int x,
            int y,
            int segStart,
            int segEnd,
            int align,
            int totalWidth,
            int charSpacing,
            int spacing,
            int leading,
            int lineHeight,
            int font)
    {
        TextSegment[] segs = segments;

        // 3 and 7 treat x as the right edge, 11 and 15 as the centre; 7, 13 and 15 also lift y by
        // half a line.
        switch (align)
        {
            case 3:
                x -= totalWidth;
                break;
            case 7:
                x -= totalWidth;
                // >> binds looser than +, so the shift is (lineHeight + charSpacing) / 2: 12 + 4
                // gives 8.
                y -= lineHeight + charSpacing >> 1;
                break;
            case 11:
                x -= totalWidth >> 1;
                break;
            case 13:
                y -= lineHeight + charSpacing >> 1;
                break;
            case 15:
                x -= totalWidth >> 1;
                y -= lineHeight + charSpacing >> 1;
        }

        int step = FontRenderer.state == 6 || FontRenderer.state == 9 ? leading : spacing;

        for (int i = segStart; i < segEnd; i++)
        {
            segs[i].draw(drawer, x, y, font);
            int wordWidth = segs[i].measure(font);

            // Only breakable segments add the gap, keeping the parts of one word together.
            if (segs[i].isBreakable())
            {
                wordWidth += step;
            }

            x += wordWidth;
        }

        return x;
    }

    /**
     * Releases the segment pool and the width scratch array.
     */
    public static void clearSegments()
    {
        if (segments != null)
        {
            for (int i = 0; i < segments.length; i++)
            {
                segments[i] = null;
            }
            segments = null;
        }

        widths = null;
    }

    /**
     * Reconstructs the text from all segments, with a space after each
     * breakable segment.
     */
    public static String getText()
    {
        TextSegment[] segs = segments;
        String combined = "";

        for (int i = 0; i < segmentCount; i++)
        {
            combined = combined + segs[i].getText();

            if (segs[i].isBreakable())
            {
                combined = combined + " ";
            }
        }

        return combined;
    }
}
