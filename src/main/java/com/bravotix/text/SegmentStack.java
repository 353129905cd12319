package com.bravotix.text;

import com.bravotix.Tables;
import com.calnodor.font.TextRenderable;

/**
 * Token pool for text segment processing.
 *
 * Maintains a pool of 10 reusable Token objects. Push writes a new
 * token at pushCount and advances. Next returns the token at
 * readIndex and advances. Mark/restore saves and restores the read
 * position.
 */
public final class SegmentStack implements TextRenderable, Tables
{
    /** Pool of reusable token objects. Fixed capacity of 10. */
    private static Token[] segments;

    /** Number of tokens written. Index of next push. */
    private static int pushCount;

    /** Current read position. Index of next token to return. */
    private static int readIndex;

    /** Saved read position for mark/restore. -1 = unset. */
    private static int markIndex;

    public static Token getSegment(int i)
    {
        return segments[i];
    }

    /**
     * Allocates and initializes the token pool with 10 reusable
     * Token objects. Resets all positions to 0 and marks as unset.
     */
    public static void init()
    {
        // Capacity is 10 tokens; an eleventh push before rewind throws
        // ArrayIndexOutOfBoundsException.
        segments = new Token[10];
        for (int i = 0; i < segments.length; i++)
        {
            segments[i] = new Token();
        }
        pushCount = 0;
        readIndex = 0;
        markIndex = -1;
        // Slot 0 is reset so a fresh pool starts with an empty first token.
        segments[pushCount].reset();
    }

    /**
     * Writes a new string token at the current push index and
     * advances.
     */
    public static void push(String text, int id, boolean extra)
    {
        segments[pushCount++].set(text, id, 0, extra);
    }

    /**
     * Writes a new pair token at the current push index and advances.
     */
    public static void pushPair(String name, String value)
    {
        segments[pushCount++].setPair(name, value);
    }

    /**
     * Nulls all token slot references and clears the pool.
     */
    public static void release()
    {
        if (segments != null)
        {
            for (int i = 0; i < segments.length; i++)
            {
                segments[i] = null;
            }
            segments = null;
        }
    }

    /**
     * Resets both positions to 0 and marks as unset.
     */
    public static void rewind()
    {
        pushCount = 0;
        readIndex = 0;
        markIndex = -1;
        segments[pushCount].reset();
    }

    /**
     * Returns the token at the current read index and advances.
     * Returns null if all tokens have been consumed.
     */
    public static Token next()
    {
        // Null past the last push makes TextFlow keep the raw marker text as an unresolved
        // segment.
        return readIndex >= pushCount ? null : segments[readIndex++];
    }

    /**
     * Saves the current read position. Used with restore.
     */
    public static void mark()
    {
        markIndex = readIndex;
    }

    /**
     * Restores the read position from a previous mark and clears
     * the mark.
     */
    public static void restore()
    {
        // Call only after mark(); with no mark readIndex would become -1.
        readIndex = markIndex;
        markIndex = -1;
    }

    public static int getReadIndex()
    {
        return readIndex;
    }
}
