/*
 * Renders bitmap-font text and integers and holds the string tables they draw from, all through
 * static state. init binds the lookup tables, loadFonts fills glyphImages and fontData, and
 * loadStringTables fills the tables for the current GameSurfaceView.pendingState, which
 * selectStringTable then points strings at. Each font's byte array holds a count at bytes 2-3,
 * 8-byte image regions from byte 4, then per-font metrics at dataOffset followed by 4-byte
 * per-character entries (image index, advance width). Every reader recomputes the shared
 * dataOffset before use, and drawChar and drawInt share a draw counter that setMaxChars caps.
 */
package com.calnodor.font;

import com.VelmeTec.LineSplitter;
import com.VelmeTec.Sprite;
import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.cache.ResourceCache;
import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.math.fast.FastMath;
import com.bravotix.text.SegmentStack;
import com.bravotix.text.TextFlow;
import com.bravotix.SpriteRenderer;
import com.bravotix.Tables;

public class FontRenderer implements TextRenderable, Tables {

	/**
	 * Glyph atlas per font slot, indexed like fontData; a shared slot holds the same Sprite as its
	 * source slot.
	 */
	static Sprite[] glyphImages;
	public static Object[] fontData;
	/**
	 * Glyphs drawn since the last reset; compared against maxChars in drawChar and drawInt.
	 */
	private static int drawnCount;
	/**
	 * Draw cap for drawChar and drawInt; 0 means no cap.
	 */
	private static int maxChars;
	/**
	 * Font layout rows from Tables, 10 shorts per font, read by loadFonts.
	 */
	static short[] layoutTable;
	/**
	 * String table ids, 28 per pending state; -1 marks an unused column.
	 */
	static short[] tableIndex;
	/**
	 * Start of the per-font metrics, recomputed as count*8+4 by every reader, e.g. a count of 3
	 * gives 28.
	 */
	public static int dataOffset;
	static char[] digitBuffer;
	public static int styleIndex;
	private static Object[] stringTables;
	/**
	 * Cleared when a glyph is skipped because the maxChars cap was reached.
	 */
	public static boolean canDraw;
	public static String[] strings;
	public static int state;
	
	// overwrite the advance width of a glyph
	private static void setGlyphMetric(int fontIndex, int ch, int width) {
		// Writes the width half of the character's 4-byte entry, applying the same character
		// remapping as drawChar so the edited entry is the one later read.
		byte[] map = (byte[]) fontData[ fontIndex ];
		dataOffset = SpriteRenderer.readShortLE(map, 2)*4*2 + 4;		
		if ( ch == '\u00bf' ) ch = '`'; else if ( ch == '`' ) ch = '\u00bf';
		if ( ch >= 0x1000 ) ch = '_';
		SpriteRenderer.writeShortLE(map, dataOffset+6+ch*4+2, (short) width);
	}
	
	// draw the char at position (x, y)
	public static int drawChar(GlDrawer dr, char ch, int x, int y, int fontIndex, int alignW, boolean verHorAlign) {
			
		// A true verHorAlign clears the counter and the cap, so this glyph is always drawn.
		if (verHorAlign) {
			drawnCount = 0;
			maxChars = 0;
		}
		
		if ( (ch) == '\u00bf' )
            ch = '`';
        else
            if ( (ch) == '`' )
                ch = '\u00bf';
        if ( (ch) >= 0x1000 )
            ch = '_';
		byte[] fontByte = (byte[]) fontData[fontIndex];
		dataOffset = SpriteRenderer.readShortLE(fontByte, 2)*4*2 + 4;
		int imagePos = SpriteRenderer.readShortLE(fontByte, dataOffset+6+ch*4);
		int charWidth = SpriteRenderer.readShortLE(fontByte, dataOffset+6+ch*4+2);
		// Zero-width characters neither draw nor advance x.
		if ( charWidth > 0 ) {
			// Centres the glyph in a cell of alignW, e.g. alignW 20 and width 12 shift x by 4.
			if (alignW != -1) x += (alignW-charWidth) >> 1;
			if ( (ch) > ' ' && ch != '\u00d7' && ch != '\u00b6' ) { // draw
				if (dr != null) {
					// Over the cap the glyph is skipped but still counted and x still advances, so
					// the layout does not shift.
					if ( maxChars == 0 || drawnCount < maxChars ) {
						// Region records start at byte 4 and are 8 bytes long; the four shorts are
						// doubled before drawing.
						int img = imagePos *4*2 + 4;
						Sprite.followDoubleSize(glyphImages[fontIndex], false);
						Sprite.drawRegion(dr, glyphImages[fontIndex], SpriteRenderer.originX +x, SpriteRenderer.originY + y,
								SpriteRenderer.readShortLE(fontByte, img)<<1, SpriteRenderer.readShortLE(fontByte, img+2)<<1, 
									SpriteRenderer.readShortLE(fontByte, img+4)<<1, SpriteRenderer.readShortLE(fontByte, img+6)<<1, 0);
						Sprite.followDoubleSize(glyphImages[fontIndex], true);
					} else {
						canDraw = false;
					}
					drawnCount++;
				}
			}			
			// Advance is the glyph width plus the signed spacing byte at dataOffset+2.
			x += charWidth + fontByte[dataOffset+2];
		}
		return x;
	}
	
	// return the current string width value
	public static int textWidth(int fontIndex, String str, int start, int size) {
		// Sums widths the way drawText advances: an "@" plus any other character is skipped as a
		// style escape, "@@" counts one '@', and a trailing '@' counts as a character.
		byte[] fontByte = (byte[]) fontData[fontIndex];
		dataOffset = SpriteRenderer.readShortLE(fontByte, 2)*4*2 + 4;
		byte spaceWidth = fontByte[dataOffset+2];
		int textWidth = 0;
		for (int i = start ; i < start + size ; i++) {
			char ch = str.charAt(i);
			if (ch == '@' && i+1 < start + size) {
				if (str.charAt(++i) != '@') 
					continue;
			}	
			
			// Spacing is added only for glyphs with a width, matching drawChar which skips
			// zero-width characters.
			if (getCharWidth(fontIndex, ch) != 0) {
				textWidth += spaceWidth;
			}
			textWidth += getCharWidth(fontIndex, ch);				
		}
		return textWidth;
	}	
	
	// find key in one string (or in all strings when index is 0) and bind a text or number to it;
	// returns the position of key, or -1
	public static int bindPlaceholder(int index, String key, int number, String text, int textLength, int stringTable) {
		// The text is cut to textLength; with null text the number is pushed instead.
		String value = text != null ? (textLength == text.length() ? text : text.substring(0, textLength)) : null;
		if (stringTable != -1) selectStringTable(stringTable);
		// Index 0 scans every string; any other index checks only that string.
		int endIndex = index == 0 ? strings.length : index + 1;
		int pos = -1;
		while (index < endIndex) {
			pos = strings[index].indexOf(key);
			if (pos == -1) {
				index++;
				continue;
			}
			if (text != null)
				SegmentStack.pushPair(key, value);
			else
				SegmentStack.push(key, number, false);
			// Only the first string that holds the key gets a binding.
			break;
		}
		return pos;
	}
	
	//draw the string at position (x, y)
	public static int drawStringIndex(GlDrawer dr, int index, int x, int y, int align, int drawFlag, int fontIndex) {		
		// drawFlag packs string count (bits 24 up), height limit (bits 16-23) and wrap width (low
		// 16), e.g. drawIndexedText's 0x10000 gives limit 1 and wrap width 0, which becomes the
		// screen width.
		int stringCount = (drawFlag >> 24);		
		int heightLimit = (drawFlag >> 16) & 0xff;
		int wrapWidth = drawFlag & 0xffff;

		if (wrapWidth == 0) wrapWidth = SpriteRenderer.screenWidth;
		byte[] fontByte = (byte[]) fontData[fontIndex];
		dataOffset = SpriteRenderer.readShortLE(fontByte, 2)*4*2 + 4;
		int tempPos;
		// A count of 0 or one running past the table draws through the last string.
		if (stringCount > 0 && index + stringCount <= strings.length)
			tempPos = index + stringCount;
		else 
			tempPos = strings.length;
			
		int imageHeight = getGlyphAdvance(fontIndex);		
		byte bit = fontByte[dataOffset+3];
		byte spaceWidth = fontByte[dataOffset+2];
		
		int whiteSpace = getCharWidth(fontIndex, ' ');
		
		int curHeight = 0;		
		align &= 0xff;
		SegmentStack.mark();
		for (int k = index ; k < tempPos ; k++ ) {			
			String str = strings[k];
			TextFlow.setText(str);
			// high half: new y, low half: height used
			int result = TextFlow.layoutSegments(dr, x, y, wrapWidth, align, bit, whiteSpace, spaceWidth, imageHeight, heightLimit, fontIndex);
			// layoutSegments packs the next y in the high half and the height used in the low
			// half.
			y = (short) (result >> 16);
			curHeight += (short) result;
			// With a limit, stops after the string that brings the total to it; a limit of 1 stops
			// after the first string that uses any height.
			if (heightLimit > 0) {
				if (curHeight >= heightLimit) 
					break;
			}
			
		}		
		SegmentStack.restore();
		// Drawing returns the final y; measuring with a null drawer returns the total height.
		if (dr != null)	return y;
		return curHeight;
	}	
	// draw string at (x,y) with style
	public static int drawText(GlDrawer dr, String s, int start, int len, int x, int y, int fontIndex) {	
		// Resets canDraw but not the draw counter, so a cap set by setMaxChars spans several
		// calls.
		int endIndex = start + len;
		canDraw = true;
		for (; start < endIndex; start++) {
			char c = s.charAt(start);
			// '~' is never drawn; "@x" sets styleIndex and "@@" draws one '@'.
			if (c == '~') continue;
			if (c == '@') {
				if ((start+1) < endIndex) {
					c = s.charAt(++start);
					if (c != '@') {
						styleIndex = c - 'a';
						continue;	
					}		
				}			
			}
			x = drawChar(dr, c, x, y, fontIndex, -1, false);
		}
		return x;	
	}

	/**
	 * Returns 0 when the table id is not loaded for the current state.
	 */
	public static int drawIndexedText (GlDrawer dr, int stringTable, int index, int x, int y, int align, int stringCount, int fontIndex) {
		if ( selectStringTable( stringTable) )
			return drawStringIndex(dr, index, x, y, align, (stringCount &0xff) << 24 | 0| 0x10000, fontIndex);		
		return 0;
	}
	
	/**
	 * Centres on x using the width of the first indexed string only.
	 */
	public static int drawIndexedTextCentered (GlDrawer dr, int stringTable, int index, int x, int y, int wrapWidth, int stringCount, int fontIndex) {
		if ( selectStringTable( stringTable) ) {
			// A wrapWidth of 0 means the screen width.
			return drawStringIndex(dr, index, x - (getStringWidth(fontIndex, index) >> 1), y, 0, (stringCount &0xff) << 24 | 0 | 0xffff & wrapWidth | 0x10000, fontIndex);		
		}
		return 0;
	}
	
	/**
	 * Looks in the pendingState row of tableIndex for the id; the matching column picks the loaded
	 * table, so loadStringTables must have run for that state, and strings is left as it was on
	 * failure.
	 */
	public static boolean selectStringTable(int stringTable) {
		if (stringTable < 0) return false;
		int newIndex = GameSurfaceView.pendingState*28;
		for (int i = 0; i < 28; i++) {
			if (tableIndex[newIndex+i] == stringTable) {
				strings = (String[]) stringTables[i];
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The result of selectStringTable is ignored, so on a miss the previously selected table is
	 * read.
	 */
	public static String getStringFromTable (int stringTable, int index) {
		selectStringTable(stringTable);	
		return resolveString(index);
	}
	
	/**
	 * Strings without '~' come back unchanged; others go through TextFlow and its processed text
	 * is returned.
	 */
	public static String resolveString(int index) {
            if (strings[index].indexOf(126) == -1) 
           	 return strings[index].concat("");
            SegmentStack.mark();
		TextFlow.setText(strings[index]);
		SegmentStack.restore();
		
		 String resStr = TextFlow.getText();
				
		return resStr;
	}

	/**
	 * Measures a string of the current table with TextFlow, using the space width and spacing byte
	 * of the font.
	 */
	public static int getStringWidth(int fontIndex, int stringIndex) {
		byte[] fontByte = (byte[]) fontData[fontIndex];
		dataOffset = SpriteRenderer.readShortLE(fontByte, 2)*4*2 + 4;
		byte spaceWidth = fontByte[dataOffset+2];
		
		int whiteSpace = getCharWidth(fontIndex, ' ');
		SegmentStack.mark();
		TextFlow.setText(strings[stringIndex]);		
		SegmentStack.restore();
		return TextFlow.measureWidth(fontIndex, whiteSpace, spaceWidth);
	}
	
	
	// init gameFont resource
	public static void init() {
		// Fixed at 21 fonts. digitBuffer holds the 10 decimal digits of an int and its sign.
		glyphImages = new Sprite[21];
		// fontData holds each font's byte array, or for a shared slot the same array as its
		// source.
		fontData = new Object[21];
		digitBuffer = new char[11];
		drawnCount = 0;
		maxChars = 0;
		canDraw = true;
		// Must run before loadFonts and loadStringTables, which read layoutTable and tableIndex.
		SegmentStack.init();
		TextFlow.initSegments();
		layoutTable = Tables.indexTable;
		tableIndex = Tables.glyphTable;
		state= 0;
		ResourceCache.setColumn(0);
		styleIndex = -1;
	}

	/**
	 * Unsigned byte at +1 minus unsigned byte at +4, e.g. 20 and 4 give 16; loadFonts sets +4 from
	 * layout column 8.
	 */
	public static int getGlyphAdvance(int fontIndex) {
		byte[] fontByte = (byte[]) fontData[fontIndex];
		dataOffset = SpriteRenderer.readShortLE(fontByte, 2)*4*2 + 4;
		return (fontByte[dataOffset+1] & 0xff) - (fontByte[dataOffset+4] & 0xff);
	}
	
	/**
	 * Signed byte at +3, set from layout column 6 for fonts loaded directly.
	 */
	public static int getLineHeight(int fontIndex) {
		byte[] fontByte = (byte[]) fontData[fontIndex];
		dataOffset = SpriteRenderer.readShortLE(fontByte, 2)*4*2 + 4;
		return fontByte[dataOffset+3];
	}
	
	public static int getCharWidth(int fontIndex, int ch) {
		byte[] fontByte = (byte[]) fontData[fontIndex];
		dataOffset = SpriteRenderer.readShortLE(fontByte, 2)*4*2 + 4;
		if ( (ch) == '\u00bf' ) ch = '`'; else if ( (ch) == '`' ) ch = '\u00bf';
		if ( ch >= 0x1000 ) ch = '_';
		return SpriteRenderer.readShortLE(fontByte, dataOffset+6+ch*4+2);			
	}
	
	/**
	 * Clears every entry before dropping the arrays; strings may still reference the last selected
	 * table.
	 */
	public static void releaseStringTables() {
		if (stringTables != null) {
			for (int i = 0; i < 28; i++) {
				String[] sizeStrTable = (String[]) stringTables[i];
				if (sizeStrTable != null) {
					for (int j = 0; j < sizeStrTable.length; j++) {
						sizeStrTable[j] = null;
					}
					stringTables[i] = null;
				}
			}
		}
		stringTables = null;
	}	

	public static void loadStringTables() {
		int key, size;
		String[] sizeStrTable;
		stringTables = new Object[28];

		key = GameSurfaceView.pendingState*28;
		for (int i = 0; i < 28; i++) {
			if (tableIndex[key+i] == -1) 
				continue;
			sizeStrTable = LineSplitter.split(ResourceCache.getText(tableIndex[key+i]), String.valueOf((char) 0x00B6));
			size = sizeStrTable.length;
			stringTables[i] =  strings = sizeStrTable;
		}		
	}
	
	// load gameFont Images and Data
	public static void loadFonts() {
        // Each row of layoutTable is 10 shorts: column 2 equal to -1 loads the font's own image
        // and data, otherwise it names an earlier slot to share.
        ResourceCache cr;
        int j = 0;
        for ( int i = 0; i < 21; i++ ) {
            short rs;
            short s;
            if (layoutTable[j+2] == -1) {
                s = layoutTable[j+0];
                rs = layoutTable[j+1];
                int k = layoutTable[j+4];
                short l = layoutTable[j+5];
                short sp = layoutTable[j+6];
                glyphImages[i] = ResourceCache.loadImage(s);
                // A missing image ends loading, leaving this and every later slot empty.
                if( glyphImages[i] == null )
                    return;
                cr = ResourceCache.open2(rs);
                // Skips a 4-byte int, then keeps the remaining bytes as the font data.
                ResourceCache.readInt(cr);
                fontData[i] = ResourceCache.readBytes(cr, ResourceCache.sizeOf(cr) - 4);
                ResourceCache.releaseData(cr);
                setGlyphMetric(i, 32, k);
                setGlyphMetric(i, 215, k);
                byte[] ab = (byte[]) fontData[i];
                dataOffset = SpriteRenderer.readShortLE(ab, 2)*4*2 + 4;
                ab[dataOffset+2] = (byte)l;
                ab = (byte[]) fontData[i];
                dataOffset = SpriteRenderer.readShortLE(ab, 2)*4*2 + 4;
                ab[dataOffset+3] = (byte)sp;
            } else if (layoutTable[j+2] >= i || layoutTable[j+3] < 0) {
                // no valid earlier font to share: leave this slot untouched
                j += 10;
                continue;
            } else {
                // share the data of an earlier font; this entry's own header is read and dropped
                rs = layoutTable[j+2];
                s = layoutTable[j+3];
                cr = ResourceCache.open2(s);
                ResourceCache.readInt(cr);
                byte[] abyte0 = ResourceCache.readBytes(cr,12 *4);
                ResourceCache.releaseData(cr);
                glyphImages[i] = glyphImages[rs];
                fontData[i] = fontData[rs];
            }
            // Runs for own and shared fonts; a shared slot holds the same array as its source, so
            // these writes also change the source font's bytes.
            short sp1 = layoutTable[j+7];
            byte ab[] = (byte[]) fontData[i];
            dataOffset = SpriteRenderer.readShortLE(ab, 2)*4*2 + 4;
            ab[dataOffset+5] = (byte)sp1;
            sp1 = layoutTable[j+8];
            ab = (byte[]) fontData[i];
            dataOffset = SpriteRenderer.readShortLE(ab, 2)*4*2 + 4;
            ab[dataOffset+4] = (byte)sp1;
            j += 10;
        }

    }

	// release gameFont resources
	public static void release() {
		// After this, init must run again before any load or draw.
		for (int i = 0; i < glyphImages.length; i++) {
			if (glyphImages[i] != null) {
				Sprite.release(glyphImages[i]);
				glyphImages[i] = null;
			}
			if (fontData[i] != null) {		
				fontData[i] = null;
			}
		}
		
		glyphImages = null;
		fontData = null;
		digitBuffer = null;
		
		layoutTable = null;
		tableIndex = null;
		SegmentStack.release();
		TextFlow.clearSegments();
	}	
	
	/**
	 * A cap of 0 removes the limit; the counter restarts either way.
	 */
	public static void setMaxChars(int num) {
		drawnCount = 0;
		maxChars = num;
	}
	
	/**
	 * Measures with a null drawer, which returns the width, then draws so the number ends at x.
	 */
	public static void drawTextRight(GlDrawer dr, int number, int x, int y, int fontIndex) {
		// measure first to right-align
		drawInt(dr, number, x-drawInt(null, number, 0, 0, 0, -1, fontIndex), y, 0, -1, fontIndex);
	}
	
	/**
	 * Measures with the same digits and alignW, then starts half that result left of x, e.g. 30
	 * starts 15 left.
	 */
	public static int drawTextCentered(GlDrawer dr, int number, int x, int y, int digits, int alignW, int fontIndex) {
		// measure first to center
		return drawInt(dr, number, x-(drawInt(null, number, 0, 0, digits, alignW, fontIndex)>>1), y, digits, alignW, fontIndex);
	}

	/**
	 * Unlike drawChar, the origin is added up front and subtracted from the returned x, so the
	 * result is in caller coordinates.
	 */
	public static int drawInt(GlDrawer dr, int number, int x, int y, int digits, int alignW, int fontIndex) {
		int i = 0;
		x+= SpriteRenderer.originX;
		y+= SpriteRenderer.originY;

		boolean nega = number < 0;
		if (nega) number = -number;
		
		// digits are stored in reverse order
		if (number == 0) {
			i = 1;
			digitBuffer[0] = '0';
		} else {
			while ( number > 0 ) {
				digitBuffer[i++] = (char) (number % 10 + '0');
				number /= 10;
			}
		}
		// pad with zeros up to the minimum digit count, which includes the sign
		if (digits > 0 && digits - i - (nega?1:0) > 0) {
			// Capped at 10 digits in total so the sign still fits the 11-char buffer, e.g. digits
			// 5 and -42 draw "-0042".
			for (int j = FastMath.minValue(digits - i - (nega?1:0), 10 - i); j-- != 0; ) {
				digitBuffer[i++] = '0';
			}
		}
		// the sign goes after the zeros, so it is drawn first
		if (nega) {
			digitBuffer[i++] = (char) ('-');
		}
		
		// alignW -2 returns the character count without reading the font.
		if (alignW == -2) 
			return i;
		
		byte[] fontByte = (byte[]) fontData[fontIndex];
		dataOffset = SpriteRenderer.readShortLE(fontByte, 2)*4*2 + 4;

		if (alignW != -1) {
			int textWidth = 0;
			int j = i;
			while (--j >= 0) {
				// Digits index the table by their char code without the remapping drawChar
				// applies.
				int index = (dataOffset+6) + ((int)digitBuffer[j]) *4;
				int charWidth = SpriteRenderer.readShortLE(fontByte, index+2);
				if (charWidth == 0) continue;
				textWidth += charWidth + fontByte[dataOffset+2];
			}
			
			// Centres the whole number in alignW, unlike drawChar which centres each glyph.
			x += (alignW-textWidth) >> 1;
		}

		while (--i >= 0) {
			int index = (dataOffset+6) + ((int)digitBuffer[i]) *4;
			int imagePos = SpriteRenderer.readShortLE(fontByte, index);
			int charWidth = SpriteRenderer.readShortLE(fontByte, index+2);
			if (charWidth == 0) continue;
			if (dr != null) {
				if ( maxChars ==0 || drawnCount < maxChars ) {
					int img = imagePos *4*2 + 4;
					Sprite.followDoubleSize(glyphImages[fontIndex], false);
					Sprite.drawRegion(dr, glyphImages[fontIndex], x, y, SpriteRenderer.readShortLE(fontByte, img)<<1, SpriteRenderer.readShortLE(fontByte, img+2)<<1, 
										SpriteRenderer.readShortLE(fontByte, img+4)<<1, SpriteRenderer.readShortLE(fontByte, img+6)<<1, 0);
					Sprite.followDoubleSize(glyphImages[fontIndex], true);
				} else {
					canDraw = false;
				}
				drawnCount++;
			}
				
			x += charWidth + fontByte[dataOffset+2];

		}
		
		return x - SpriteRenderer.originX;
	}
	
}
