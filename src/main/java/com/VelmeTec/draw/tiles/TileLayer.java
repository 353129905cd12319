package com.VelmeTec.draw.tiles;

import com.VelmeTec.Sprite;
import com.VelmeTec.cache.ResourceCache;
import com.VelmeTec.draw.GlDrawer;

/**
 * A grid of tiles drawn from a tile sheet. Tile t (1..256, 0 = empty) is cell t - 1 of the sheet,
 * row by row. Cell flags: 1 vertical flip, 2 horizontal flip (the Sprite.drawRegion transform
 * bits), 8 overlay, drawn from the layer's second sheet (sprites[spriteBase + 1]) when it has one.
 * Sizes and positions are in full-resolution pixels. The key index of a cell (its palette key)
 * does not change how it is drawn.
 */
public final class TileLayer
{
	private int			cols;
	private int			rows;
	private Sprite[]	sprites;
	private int			spriteBase;
	private int			tileW;
	private int			tileH;
	private short[]		tiles;
	private byte[]		cellFlags;
	private int			viewX;
	private int			viewY;
	private int			viewW;
	private int			viewH;

	public TileLayer(int cols, int rows, Sprite[] sprites, int[] keys, int spriteBase, int tileW, int tileH)
	{
		this.cols = cols;
		this.rows = rows;
		this.sprites = sprites;
		this.spriteBase = spriteBase;
		this.tileW = tileW;
		this.tileH = tileH;
		tiles = new short[cols * rows];
		cellFlags = new byte[cols * rows];
		viewW = cols * tileW;
		viewH = rows * tileH;
	}

	/** The part of the layer (in layer pixels) that draw shows. */
	public static void setViewport(TileLayer l, int x, int y, int w, int h)
	{
		l.viewX = x;
		l.viewY = y;
		l.viewW = w;
		l.viewH = h;
	}

	public static void setCell(TileLayer l, int col, int row, int tile, int flags, int keyIndex)
	{
		int i = row * l.cols + col;
		l.tiles[i] = (short)tile;
		l.cellFlags[i] = (byte)flags;
	}

	public static int getCell(TileLayer l, int col, int row)
	{
		return l.tiles[row * l.cols + col];
	}

	/** Draws the viewport with its top-left corner at x, y. */
	public static void draw(TileLayer l, GlDrawer g, int x, int y)
	{
		if (l.tiles == null || g == null) return;
		// Low-resolution sheets are half size; double-size mode doubles them back when drawn.
		int shift = ResourceCache.lowResolution ? 1 : 0;
		int firstCol = l.viewX / l.tileW;
		int firstRow = l.viewY / l.tileH;
		int lastCol = Math.min(l.cols - 1, (l.viewX + l.viewW - 1) / l.tileW);
		int lastRow = Math.min(l.rows - 1, (l.viewY + l.viewH - 1) / l.tileH);
		for (int row = Math.max(0, firstRow); row <= lastRow; row++) {
			for (int col = Math.max(0, firstCol); col <= lastCol; col++) {
				int i = row * l.cols + col;
				int tile = l.tiles[i];
				if (tile <= 0) continue;
				int flags = l.cellFlags[i];
				Sprite sheet = l.sprites[l.spriteBase];
				if ((flags & 8) != 0 && l.spriteBase + 1 < l.sprites.length && l.sprites[l.spriteBase + 1] != null) {
					sheet = l.sprites[l.spriteBase + 1];
				}
				if (sheet == null) continue;
				int sheetW = Sprite.getDrawWidth(sheet) >> (Sprite.isDoubleSize() ? 1 : 0);
				int w = l.tileW >> shift;
				int h = l.tileH >> shift;
				int perRow = Math.max(1, sheetW / w);
				int srcX = (tile - 1) % perRow * w;
				int srcY = (tile - 1) / perRow * h;
				Sprite.drawRegion(g, sheet, x + col * l.tileW - l.viewX, y + row * l.tileH - l.viewY, srcX, srcY, w, h, flags & 3);
			}
		}
	}

	/**
	 * Lets the layer's sheets follow double-size mode, so that at low resolution the half-size sheets
	 * draw at full size like the tile positions.
	 */
	public static void bindSheets(TileLayer l)
	{
		for (int i = l.spriteBase; i <= l.spriteBase + 1 && i < l.sprites.length; i++) {
			if (l.sprites[i] != null) Sprite.followDoubleSize(l.sprites[i], true);
		}
	}

	public static void release(TileLayer l)
	{
		l.tiles = null;
		l.cellFlags = null;
		l.sprites = null;
	}
}
