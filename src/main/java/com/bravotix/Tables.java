package com.bravotix;

import com.Game.asset.Effects;
import com.Game.asset.SpriteTable;

/**
 * Global lookup tables shared across the engine, taken from
 * Effects and SpriteTable.
 */
public interface Tables
{
    /**
     * Interface fields are implicitly public static final, so implementers read these arrays
     * unqualified.
     */
    short[] glyphTable = Effects.GLYPH_TABLE;
    short[] indexTable = SpriteTable.SPRITE_DATA;
    short[] offsetTable = SpriteTable.SPRITE_PADDING;
    short[] lengthTable = SpriteTable.SPRITE_FILL;
    int[] widthTable = SpriteTable.FIRST_SPRITE;
    int[] heightTable = SpriteTable.SECOND_SPRITE;
}
