package com.bravotix.assets;

import java.util.zip.CRC32;

import com.VelmeTec.Sprite;
import com.VelmeTec.cache.ResourceCache;
import com.bravotix.SpriteRenderer;

/**
 * Reference-counted pool of loaded resources addressed by handle. resources[h] holds a Sprite
 * (types 0, 1 and 6) or a byte[] (type 2 raw data, type 3 sprite sheet). Loading the same resource
 * again returns the same handle and raises its count; release lowers it and frees the entry at 0.
 * Handle -1 means none and is accepted everywhere.
 */
public final class Assets
{
	public static Object[]	resources;

	private static int[]		ids;
	private static int[]		subIds;
	private static int[]		types;
	private static int[]		counts;
	/** Kept entries stay loaded when their count drops to 0, until unpinned and released again. */
	private static boolean[]	pinned;

	private static final int	CAPACITY	= 512;

	public static void load()
	{
		resources = new Object[CAPACITY];
		ids = new int[CAPACITY];
		subIds = new int[CAPACITY];
		types = new int[CAPACITY];
		counts = new int[CAPACITY];
		pinned = new boolean[CAPACITY];
	}

	public static void unload()
	{
		if (resources != null) {
			for (int h = 0; h < CAPACITY; h++) {
				if (resources[h] instanceof Sprite) Sprite.release((Sprite)resources[h]);
				resources[h] = null;
			}
		}
		resources = null;
		ids = null;
		subIds = null;
		types = null;
		counts = null;
		pinned = null;
	}

	/**
	 * Type 0 (and 6) loads image resId, type 1 image resId recoloured with palette resource subId,
	 * type 2 the raw bytes of resId, type 3 a sprite sheet: its dependency entries (4 bytes each
	 * after the count at 0: resource id, pool handle) are loaded in turn and their handles written
	 * into the sheet. Returns the handle, or -1 when the resource cannot be loaded.
	 */
	public static int loadSprite(int resId, int subId, int type, String name)
	{
		if (resources == null || resId < 0) return -1;
		int free = -1;
		for (int h = 0; h < CAPACITY; h++) {
			if (resources[h] != null) {
				if (ids[h] == resId && subIds[h] == subId && types[h] == type) {
					counts[h]++;
					return h;
				}
			} else if (free == -1) {
				free = h;
			}
		}
		if (free == -1) return -1;
		// Reserved before building, so dependencies of a sheet take other slots.
		resources[free] = name == null ? "" : name;
		ids[free] = resId;
		subIds[free] = subId;
		types[free] = type;
		counts[free] = 1;
		pinned[free] = false;
		Object obj;
		switch (type) {
			case 1:
				obj = loadRecoloured(resId, subId);
				break;
			case 2:
				obj = readBytes(resId);
				break;
			case 3:
				byte[] sheet = readBytes(resId);
				if (sheet != null) {
					int n = SpriteRenderer.readShortLE(sheet, 0);
					for (int i = 0; i < n; i++) {
						int entry = 2 + i * 4;
						int dep = SpriteRenderer.readShortLE(sheet, entry);
						int h = loadSprite(dep, -1, ResourceCache.isImage(dep) ? 0 : 2, null);
						SpriteRenderer.writeShortLE(sheet, entry + 2, (short)h);
					}
				}
				obj = sheet;
				break;
			default:
				obj = ResourceCache.loadImage(resId);
				break;
		}
		if (obj == null) {
			resources[free] = null;
			counts[free] = 0;
			return -1;
		}
		resources[free] = obj;
		return free;
	}

	public static void release(int h, int type)
	{
		if (resources == null || h < 0 || h >= CAPACITY || resources[h] == null) return;
		if (counts[h] > 0) counts[h]--;
		if (counts[h] > 0 || pinned[h]) return;
		Object obj = resources[h];
		resources[h] = null;
		if (obj instanceof Sprite) {
			Sprite.release((Sprite)obj);
		} else if (types[h] == 3) {
			byte[] sheet = (byte[])obj;
			int n = SpriteRenderer.readShortLE(sheet, 0);
			for (int i = 0; i < n; i++) {
				release(SpriteRenderer.readShortLE(sheet, 2 + i * 4 + 2), 0);
			}
		}
	}

	public static boolean isLoaded(int h)
	{
		return resources != null && h >= 0 && h < CAPACITY && resources[h] != null;
	}

	/**
	 * true pins the entry so that releases do not free it; false unpins it, and the next release
	 * frees it once no reference is left.
	 */
	public static void setSoundPaused(int h, boolean keep)
	{
		if (isLoaded(h)) pinned[h] = keep;
	}

	private static byte[] readBytes(int resId)
	{
		ResourceCache r = ResourceCache.open2(resId);
		if (r == null) return null;
		byte[] data = ResourceCache.readBytes(r, ResourceCache.sizeOf(r));
		ResourceCache.releaseData(r);
		return data;
	}

	/**
	 * The palette resource is a u32 followed by 16 RGB colours, which replace the first entries of
	 * the PNG's PLTE chunk. Images without a palette load unchanged.
	 */
	private static Sprite loadRecoloured(int resId, int paletteId)
	{
		Object[] frames = ResourceCache.loadFrames(resId);
		if (frames == null) return null;
		byte[] colours = null;
		if (paletteId >= 0) {
			ResourceCache r = ResourceCache.open2(paletteId);
			ResourceCache.readInt(r);
			colours = ResourceCache.readBytes(r, 48);
			ResourceCache.releaseData(r);
		}
		Sprite sprite = new Sprite();
		Sprite.clearFlag16(sprite);
		sprite.imageId = resId;
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] == null) continue;
			byte[] png = (byte[])frames[i];
			if (colours != null) recolour(png, colours);
			Sprite.loadBitmap(sprite, i, png);
		}
		return sprite;
	}

	private static void recolour(byte[] png, byte[] colours)
	{
		int pos = 8;
		while (pos + 8 <= png.length) {
			int len = (png[pos] & 255) << 24 | (png[pos + 1] & 255) << 16 | (png[pos + 2] & 255) << 8 | png[pos + 3] & 255;
			if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
				System.arraycopy(colours, 0, png, pos + 8, Math.min(len, colours.length));
				CRC32 crc = new CRC32();
				crc.update(png, pos + 4, len + 4);
				int c = (int)crc.getValue();
				int at = pos + 8 + len;
				png[at] = (byte)(c >> 24);
				png[at + 1] = (byte)(c >> 16);
				png[at + 2] = (byte)(c >> 8);
				png[at + 3] = (byte)c;
				return;
			}
			if (png[pos + 4] == 'I' && png[pos + 5] == 'D' && png[pos + 6] == 'A' && png[pos + 7] == 'T') return;
			pos += len + 12;
		}
	}
}
