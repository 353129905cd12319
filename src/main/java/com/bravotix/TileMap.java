/*
 * Loads a tiled level from a cached resource into static per-layer state and draws its layers.
 * loadLevel reads the level header and then walks its chunks. Each layer chunk names a map
 * resource whose tile bytes and packed per-cell bits fill a TileLayer, and its nested chunks add
 * frame rectangles or shapes; a palette chunk may also appear. layoutLayers then fits each layer's
 * view to the screen and centres the layers, after which setViewPosition scrolls a layer and
 * drawLayer draws it. Nearly all per-layer numbers share one layout in layerData, so every method
 * here needs loadLevel to have filled it first, and releaseBufferState or releaseBuffers drops it
 * again.
 */
package com.bravotix;

import com.VelmeTec.GameSystem;
import com.VelmeTec.Sprite;
import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.draw.tiles.TileLayer;
import com.VelmeTec.cache.ResourceCache;
import com.VelmeTec.math.fast.FastMath;
import com.bravotix.assets.Assets;

/**
 * All state is static, so one map is held at a time; the instance constructor does nothing.
 */
public final class TileMap implements Resources, Tables {
   public static int totalWidth;
   public static int totalHeight;
   /**
    * Cell caches sized by setLayerBounds for overlay layers when cacheCells is set; both release
    * paths clear them only while cacheCells is set.
    */
   static byte[] cellBytes;
   static short[] cellShorts;
   static byte cacheMode;
   static int cellCols;
   static int cellRows;
   /**
    * Filled by parseFrames: a frame count per layer, and per layer an int array holding 13 ints
    * per frame.
    */
   public static int[] frameCounts;
   public static Object[] frameData;
   public static int primaryIndex;
   static int _activeIndex;
   public static int tertiaryIndex;
   /**
    * Shapes from the most recent shape chunk. Each entry is a short array: a three-short header,
    * then x,y pairs.
    */
   static Object[] shapeTable;
   /**
    * One byte per cell, row-major, for the layer last passed to buildTileMask.
    */
   public static byte[] tileMask;
   public static int layoutFlag;
   static int paletteWidth;
   static int paletteHeight;
   static short[] paletteData;
   private static int nextChunkOffset;
   private static int savedAux;
   private static int layerIndex;
   public static int layerCount;
   static int stageCount;
   /**
    * 26 ints per layer (0 flag bits, 1/2 cols and rows, 3 cell count, 4/5 pixel size, 6/7 tile
    * size, 8/9 maximum scroll, 10/11 view corner, 12/13 view size, 19/20 draw offsets, 22 key
    * count), then from index layerCount*26 a 257-int key area per layer.
    */
   public static int[] layerData;
   /**
    * Five slots per layer; the code here uses only slot layer*5.
    */
   public static TileLayer[] layers;
   /**
    * SLOTS entries per layer, starting at layer*SLOTS, kept in step with tileIndexes.
    */
   static Sprite[] tileSprites;
   /**
    * Asset indexes behind tileSprites; -1 marks an empty slot.
    */
   static int[] tileIndexes;
   /**
    * Sized by the level's stage count. Layers append their keys at tileOffset, and cells refer to
    * them by tileOffset plus their palette index.
    */
   static int[] tileKeys;
   /** Sprite slots per layer: 0 the tile sheet, 1 the overlay sheet, k the sheet of key k. */
   static final int SLOTS = 256;
   /**
    * -1 when the level header omits the value.
    */
   public static int cycleLength;
   public static int cycleRate;
   /**
    * The whole level resource while loadLevel runs; null tells the next pass to start a new level.
    */
   static byte[] rawData;
   /**
    * Running total of the key counts of layers already read; each cell's key index is this plus
    * its palette index.
    */
   static int tileOffset;
   /**
    * After layoutLayers this is -1 with one layer (lastLayer then 0), otherwise 0 with lastLayer
    * the last index; reset sets both to -1.
    */
   public static int firstLayer;
   public static int lastLayer;
   /**
    * Margins that centre the shared view area on the screen; drawLayer adds them.
    */
   public static int offsetX;
   public static int offsetY;
   public static boolean usePalette;
   public static boolean cacheShapes;
   public static boolean dirty;
   public static boolean cacheCells;
   public static int lastError;
   public static boolean logEnabled;
   public static boolean printEnabled;
   public static boolean trace;
   public static boolean verbose;
   public static boolean decodePalette;
   public static boolean checkBounds;
   /**
    * Fixed table of eight packed colours, set up once by the static initialiser.
    */
   static int[] colorPalette;

   public TileMap() {
   }

   /**
    * Places a layer's view and returns a bit mask of the edges it was clamped against: 4 for x
    * below 0, 8 for x past the maximum scroll, 1 for y below 0, 2 for y past it.
    */
   public static int setViewPosition(int layer, int x, int y, boolean fromCorner, boolean clamp) {
      int[] data = layerData;
      // Each layer owns 26 ints in layerData; slots 8/9 bound the scroll, 10/11 hold the view
      // corner and 12/13 the view size.
      int base = layer * 26;
      int layerSlot = layer * 5;
      data[base + 10] = x;
      data[base + 11] = y;
      // Otherwise x,y give the view centre, so half the view size is subtracted. Example: x 100
      // with a view width of 320 gives a corner at -60.
      if (!fromCorner) {
         data[base + 10] -= data[base + 12] >> 1;
         data[base + 11] -= data[base + 13] >> 1;
      }

      // Bit mask of the edges the position was clamped to
      int edges;
      // Continuing the example: with clamping, -60 becomes 0 and sets bit 4. If y also exceeds
      // slot 9, bit 2 is added and 6 is returned. Without clamping the corner may leave the map
      // and 0 is returned.
      if (clamp) {
         if (data[base + 10] < 0) {
            data[base + 10] = 0;
            edges = 4;
         } else if (data[base + 10] > data[base + 8]) {
            data[base + 10] = data[base + 8];
            edges = 8;
         } else {
            edges = 0;
         }

         if (data[base + 11] < 0) {
            data[base + 11] = 0;
            edges |= 1;
         } else if (data[base + 11] > data[base + 9]) {
            data[base + 11] = data[base + 9];
            edges |= 2;
         }
      } else {
         edges = 0;
      }

      // The clamped corner and the view size are handed to the layer's TileLayer, which drawLayer
      // later draws.
      TileLayer.setViewport(layers[layerSlot], data[base + 10], data[base + 11], data[base + 12], data[base + 13]);
      return edges;
   }

   /**
    * Reads a shape sub-chunk starting at offset and returns the offset after its last point. If
    * the id does not match, nothing is read and offset comes back unchanged.
    */
   private static int parseShapeChunk(int layer, byte[] data, int offset) {
      if (SpriteRenderer.readIntLE(data, offset) == 1346458696) {
         SpriteRenderer.readIntLE(data, offset);
         SpriteRenderer.readIntLE(data, offset + 4);
         int pos = offset + 8;
         offset = pos + 1;
         int shapeCount = data[pos] & 255;
         // Earlier shapes are dropped even when the new chunk holds none; a non-zero count also
         // sets flag 32 on the layer.
         shapeTable = null;
         if (shapeCount != 0) {
            layerData[layer * 26 + 0] |= 32;
            shapeTable = new Object[shapeCount];

            // Each shape starts with a short point count and a two-byte flags field, of which only
            // the first byte is kept.
            for (int shape = 0; shape < shapeCount; ++shape) {
               short pointCount = SpriteRenderer.readShortLE(data, offset);
               offset += 2;
               int flags = data[offset] & 255;
               int step;
               int total;
               int first;
               int last;
               // Flag bit 0 asks for smoothing: each of the pointCount-1 gaps gets 8 pairs, plus
               // one pair for the final point. Example: 4 points give 25 pairs, with first at pair
               // 8 and last at pair 16, so the curve runs from control point 1 to control point 2.
               if ((flags & 1) != 0) {
                  step = 8;
                  total = (pointCount - 1) * 8 + 1;
                  first = 8;
                  last = total - 8 - 1;
               } else {
                  step = 0;
                  first = 0;
                  last = pointCount - 1;
                  total = pointCount;
               }

               // Layout: short 0 is flags<<8 | step, shorts 1 and 2 are the first and last usable
               // pair indexes, and x,y pairs start at short 3.
               short[] points = new short[total * 2 + 3];
               points[0] = (short)(flags << 8 | step);
               points[1] = (short)first;
               points[2] = (short)last;
               offset += 2;
               int point = 0;
               int index = 3;
               // With smoothing, control point k lands at pair k*step, which leaves the pairs
               // between control points free for interpolation.
               while (point < pointCount) {
                  points[index] = SpriteRenderer.readShortLE(data, offset);
                  offset += 2;
                  points[index + 1] = SpriteRenderer.readShortLE(data, offset);
                  offset += 2;
                  ++point;
                  // Unsmoothed points (step 0) follow each other.
                  index += step == 0 ? 2 : step * 2;
               }

               if ((flags & 1) != 0) {
                  // Catmull-Rom interpolation between the control points
                  int out = first * 2 + 3;

                  // Segment k uses control points k-1 to k+2 and fills the step pairs that start
                  // at point k. The first and last control points therefore only steer the curve,
                  // and a shape of fewer than 4 points gets no interpolated pairs.
                  for (int segment = 1; segment < pointCount - 2; ++segment) {
                     int p0 = (segment - 1) * step * 2 + 3;
                     short x0 = points[p0];
                     short y0 = points[p0 + 1];
                     int p1 = p0 + step * 2;
                     short x1 = points[p1];
                     short y1 = points[p1 + 1];
                     int p2 = p1 + step * 2;
                     short x2 = points[p2];
                     short y2 = points[p2 + 1];
                     int p3 = p2 + step * 2;
                     short x3 = points[p3];
                     short y3 = points[p3 + 1];

                     for (int sub = 0; sub < step; ++sub) {
                        // t is 8.8 fixed point (256 means 1); with step 8 it runs 0, 32, ..., 224.
                        // The shifts bring t2 and t3 back to 8.8 scale.
                        int t = 256 / step * sub;
                        int t2 = t * t >> 8;
                        int t3 = t2 * t >> 8;
                        // Each term is in 8.8 scale, and x1<<9 is the doubled x1 term. The final
                        // shift by 9 divides by 256 and applies the curve's factor of one half
                        // together, so t 0 yields exactly x1.
                        points[out++] = (short)((x1 << 9) + (-x0 + x2) * t + (x0 * 2 - x1 * 5 + x2 * 4 - x3) * t2
                              + (-x0 + x1 * 3 - x2 * 3 + x3) * t3 >> 9);
                        points[out++] = (short)(t * (-y0 + y2) + (y1 << 9) + t2 * (y0 * 2 - y1 * 5 + y2 * 4 - y3)
                              + (-y0 + y1 * 3 - y2 * 3 + y3) * t3 >> 9);
                     }
                  }
               }

               shapeTable[shape] = points;
            }
         }
      }

      return offset;
   }

   /**
    * Drops the level's arrays and puts counters back to 0 and indexes and cycle values back to -1.
    * Unlike releaseBufferState, it does not release TileLayers or asset references, and it clears
    * cell and shape caches only when their caching flag is set.
    */
   public static void releaseBuffers() {
      layerData = null;
      layers = null;
      tileSprites = null;
      tileIndexes = null;
      tileKeys = null;
      rawData = null;
      frameData = null;
      tileMask = null;
      frameCounts = null;
      if (cacheCells) {
         cellBytes = null;
         cellShorts = null;
      }

      if (cacheShapes) {
         shapeTable = null;
      }

      layerCount = 0;
      stageCount = 0;
      nextChunkOffset = 0;
      savedAux = 0;
      layerIndex = 0;
      tileOffset = 0;
      primaryIndex = -1;
      _activeIndex = -1;
      tertiaryIndex = -1;
      cycleLength = -1;
      cycleRate = -1;
      layoutFlag = 0;
   }

   /**
    * Start-up state: no level loaded and no view placement.
    */
   public static void reset() {
      releaseBuffers();
      offsetX = 0;
      offsetY = 0;
      totalWidth = 0;
      totalHeight = 0;
      // -1 marks that layoutLayers has not yet chosen the layers to use.
      firstLayer = -1;
      lastLayer = -1;
   }

   /**
    * Parses a whole level in one call, one chunk per pass of the loop, and finishes by laying the
    * layers out on screen. Each pass stores where the next chunk starts and which layer comes
    * next, and the next pass reads them back.
    */
   public static void loadLevel(int resourceId) {
      boolean more;
      // Each pass handles one chunk; progress is kept in nextChunkOffset, savedAux and layerIndex
      do {
         int offset;
         int aux;
         int layer;
         // No level is in progress: the resource is read whole, its magic checked, and the
         // per-layer arrays are sized from its header.
         if (rawData == null) {
            cycleLength = -1;
            cycleRate = -1;
            ResourceCache level = ResourceCache.open2(resourceId);
            if (level == null) {
               more = false;
               continue;
            }

            // The cache entry is released as soon as its bytes have been copied.
            rawData = ResourceCache.readBytes(level, ResourceCache.sizeOf(level));
            ResourceCache.releaseData(level);
            layerIndex = 0;
            savedAux = 0;
            nextChunkOffset = 0;
            tileOffset = 0;
            int magic = SpriteRenderer.readIntLE(rawData, 0);
            SpriteRenderer.readIntLE(rawData, 4);
            // A bad magic leaves rawData null, so a later call starts afresh.
            if (magic != 1280920903) {
               rawData = null;
               more = false;
               continue;
            }

            // Header bytes: 8 flags, 9 layer count, 10 stage count, then optional fields from byte
            // 11.
            int headerFlags = rawData[8] & 255;
            frameCounts = new int[layerCount = rawData[9] & 255];
            frameData = new Object[layerCount];
            int pos = 11;
            stageCount = rawData[10] & 255;
            // Flag bit 0 adds a short cycle length at byte 11 and bit 1 adds a rate byte after it.
            // With both set the first chunk starts at byte 14; with neither, at byte 11.
            if ((headerFlags & 1) != 0) {
               cycleLength = SpriteRenderer.readShortLE(rawData, 11);
               pos = 13;
            }

            if ((headerFlags & 2) != 0) {
               offset = pos + 1;
               cycleRate = rawData[pos] & 255;
            } else {
               offset = pos;
            }

            if (layerCount == 0) {
               rawData = null;
               more = false;
               continue;
            }

            // layerData gets 26 ints per layer followed by a 257-int key area per layer, which
            // begins at index layerCount*26.
            layers = new TileLayer[layerCount * 5];
            tileSprites = new Sprite[layerCount * SLOTS];
            java.util.Arrays.fill(tileIndexes = new int[layerCount * SLOTS], -1);
            tileKeys = new int[stageCount];
            layerData = new int[layerCount * (26 + 257)];
            aux = 0;
            layer = 0;
         } else {
            // Later passes resume at the saved chunk position and layer.
            offset = nextChunkOffset;
            aux = savedAux;
            layer = layerIndex;
         }

         // A chunk size counts from the start of the chunk's own 8-byte header, since skipping a
         // chunk means going to offset plus size.
         int chunkId = SpriteRenderer.readIntLE(rawData, offset);
         int chunkSize = SpriteRenderer.readIntLE(rawData, offset + 4);
         // The end chunk drops the level bytes, resets caches and stops the loop.
         if (chunkId == 1162757152) {
            rawData = null;
            ResourceCache.resetCaches(68);
            more = false;
         } else {
            int next;
            // Layer chunk: a flags byte, a map resource id (short) and an asset group byte follow
            // the header.
            if (chunkId == 1279351122) {
               int chunkEnd = offset + chunkSize;
               offset += 8;
               int pos = offset + 1;
               int layerFlags = rawData[offset] & 255;
               short mapId = SpriteRenderer.readShortLE(rawData, pos);
               pos += 2;
               int cursor = pos + 1;
               int group = rawData[pos] & 255;
               // Start of this layer's key area in layerData; the level chunk writes key sprites
               // from one place past it.
               int keyBase = layerCount * 26 + layer * 257;
               layerData[layer * 26 + 23] = mapId - 223;
               // The default sheet is loaded for every layer; Assets.release is called on it later
               // when the layer ends up with its own sheet.
               int defaultSprite = Assets.loadSprite(group, -1, 0, null);
               boolean ownSprite;
               // Flag bit 2 brings a key count, two 16-bit key halves and one sprite id per key.
               if ((layerFlags & 2) != 0) {
                  int keyCount = rawData[cursor] & 255;
                  ++cursor;
                  short keyHigh = SpriteRenderer.readShortLE(rawData, cursor);
                  cursor += 2;
                  short keyLow = SpriteRenderer.readShortLE(rawData, cursor);
                  cursor += 2;

                  for (int key = 0; key < keyCount; ++key) {
                     short spriteId = SpriteRenderer.readShortLE(rawData, cursor);
                     cursor += 2;
                     layerData[keyBase + 1 + key] = spriteId;
                     // Every key gets the same 32-bit value, with keyHigh in the upper 16 bits and
                     // keyLow in the lower, both read unsigned.
                     tileKeys[tileOffset + key] = (0xffff & keyHigh) << 16 | 0xffff & keyLow;
                  }

                  int firstSprite = layerData[keyBase + 1 + 0];
                  // Exactly one usable key loads that sprite as the layer's sheet; otherwise the
                  // default sheet is used and layoutFlag becomes -1.
                  if (keyCount == 1 && firstSprite != -1) {
                     tileIndexes[layer * SLOTS] = Assets.loadSprite(group, firstSprite, 1, null);
                     tileSprites[layer * SLOTS] = (Sprite)Assets.resources[tileIndexes[layer * SLOTS]];
                     // The sprite resource is opened, its first int and 48 bytes are read and
                     // discarded, and it is released.
                     ResourceCache spriteData = ResourceCache.open2(firstSprite);
                     ResourceCache.readInt(spriteData);
                     ResourceCache.readBytes(spriteData, 48);
                     ResourceCache.releaseData(spriteData);
                     layoutFlag = 0;
                     ownSprite = true;
                  } else {
                     tileIndexes[layer * SLOTS] = defaultSprite;
                     tileSprites[layer * SLOTS] = (Sprite)Assets.resources[defaultSprite];
                     layoutFlag = -1;
                     ownSprite = false;
                  }
               } else if ((layerFlags & 1) != 0) {
                  short spriteId = SpriteRenderer.readShortLE(rawData, cursor);
                  if ((layerFlags & 1) != 0) {
                     cursor += 2;
                  }

                  tileIndexes[layer * SLOTS] = Assets.loadSprite(group, spriteId, 1, null);
                  tileSprites[layer * SLOTS] = (Sprite)Assets.resources[tileIndexes[layer * SLOTS]];
                  ResourceCache spriteData = ResourceCache.open2(spriteId);
                  ResourceCache.readInt(spriteData);
                  ResourceCache.readBytes(spriteData, 48);
                  ResourceCache.releaseData(spriteData);
                  layoutFlag = 0;
                  ownSprite = true;
               } else {
                  tileIndexes[layer * SLOTS] = defaultSprite;
                  tileSprites[layer * SLOTS] = (Sprite)Assets.resources[defaultSprite];
                  ownSprite = false;
               }

               // Two draw offsets and one byte follow the sprite fields; layoutLayers later adds
               // centring to the offsets.
               layerData[layer * 26 + 19] = SpriteRenderer.readShortLE(rawData, cursor);
               cursor += 2;
               layerData[layer * 26 + 20] = SpriteRenderer.readShortLE(rawData, cursor);
               cursor += 2;
               next = cursor + 1;
               layerData[layer * 26 + 21] = rawData[cursor] & 255;
               String rowText = logEnabled ? "" : null;
               int base = layer * 26;
               int layerSlot = layer * 5;
               // The map resource named by the chunk holds the tile grid itself.
               ResourceCache mapData = ResourceCache.open2(mapId);
               byte[] map = ResourceCache.readBytes(mapData, ResourceCache.sizeOf(mapData));
               ResourceCache.releaseData(mapData);
               boolean loaded;
               if (SpriteRenderer.readIntLE(map, 0) != 1347174745) {
                  loaded = false;
               } else {
                  // Map header: byte 8 cols, byte 9 rows, byte 10 the width of each cell's flag
                  // field in bits, byte 11 map flags, shorts 12/14 tile size, byte 16 depth.
                  int cols = map[8] & 255;
                  int rows = map[9] & 255;
                  byte flagBits = map[10];
                  int mapFlags = map[11] & 255;
                  int tileWidth = SpriteRenderer.readShortLE(map, 12);
                  int tileHeight = SpriteRenderer.readShortLE(map, 14);
                  int depth = map[16] & 255;
                  layerData[base + 18] = depth;
                  // With map flag bit 1 the tile sizes are stored as powers of two: 4 becomes 16.
                  if ((mapFlags & 1) != 0) {
                     tileWidth = 1 << tileWidth;
                     tileHeight = 1 << tileHeight;
                  }

                  // Derived sizes: 40 columns of 16-pixel tiles give a pixel width of 640. Slots
                  // 10/11 reset the view to the corner.
                  layerData[base + 1] = cols;
                  layerData[base + 2] = rows;
                  layerData[base + 6] = tileWidth;
                  layerData[base + 7] = tileHeight;
                  layerData[base + 3] = cols * rows;
                  layerData[base + 4] = cols * tileWidth;
                  layerData[base + 5] = rows * tileHeight;
                  layerData[base + 14] = layerData[base + 1];
                  layerData[base + 16] = -16777216;
                  layerData[base + 10] = 0;
                  layerData[base + 11] = 0;
                  // The TileLayer shares tileSprites and tileKeys and reads this layer's sprites
                  // from index layer*SLOTS on.
                  layers[layerSlot] = new TileLayer(cols, rows, tileSprites, tileKeys, layer * SLOTS, tileWidth, tileHeight);
                  int paletteBits;
                  int mapPos;
                  // Map flag bit 16 adds a key count (byte 17), a palette bit width (byte 18) and
                  // one sprite id per key from byte 19.
                  if ((mapFlags & 16) != 0) {
                     layerData[base + 22] = map[17] & 255;
                     mapPos = 19;
                     paletteBits = map[18] & 255;

                     for (int key = 0; key < layerData[base + 22]; ++key) {
                        layerData[keyBase + key] = SpriteRenderer.readShortLE(map, mapPos);
                        mapPos += 2;
                        // A sprite named by the level chunk, stored one place up, wins over the
                        // map's id. Otherwise a map id other than -1 is loaded into slot key.
                        if (layerData[keyBase + 1 + key] != -1) {
                           layerData[keyBase + key] = layerData[keyBase + 1 + key];
                        } else if (layerData[keyBase + key] != -1) {
                           int spriteId = layerData[keyBase + key];
                           tileIndexes[layer * SLOTS + key] = Assets.loadSprite(group, spriteId, 1, null);
                           tileSprites[layer * SLOTS + key] = (Sprite)Assets.resources[tileIndexes[layer * SLOTS + key]];
                        }
                     }
                  } else {
                     paletteBits = 0;
                     mapPos = 17;
                  }

                  int skipMask = 0;
                  int overlayMask;
                  // Flag bit layout: with both flip (map bit 4) and overlay (map bit 2), bits 1
                  // and 2 are the flips, 4 the overlay and 8 the skip bit. With overlay alone, bit
                  // 1 is the overlay and 2 the skip bit.
                  if (flagBits != 0) {
                     int overlayShift;
                     if ((mapFlags & 4) != 0) {
                        layerData[base + 0] |= 4;
                        overlayShift = 2;
                        skipMask = 2;
                     } else {
                        overlayShift = 0;
                     }

                     if ((mapFlags & 2) != 0) {
                        layerData[base + 0] |= 2;
                        ++skipMask;
                     }

                     skipMask = 1 << skipMask;
                     overlayMask = 1 << overlayShift;
                  } else {
                     overlayMask = 0;
                  }

                  // Per-cell flag and palette bits follow the tile bytes
                  GameSystem.setBitSource(map);
                  // The bit position is (cols*rows+mapPos)*8, because + binds before <<, so the
                  // packed bits start just after the one-byte-per-cell tile block.
                  GameSystem.seek(cols * rows + mapPos << 3);
                  int paletteIndex = 0;

                  for (int row = 0; row < rows; ++row) {
                     int col = 0;
                     while (col < cols) {
                        int nextPos = mapPos + 1;
                        // Tiles are stored less one, so byte 0 becomes tile 1.
                        int tile = (map[mapPos] & 255) + 1;
                        int cellFlags = 0;
                        cell: {
                           if (flagBits != 0) {
                              int bits = GameSystem.readBits(flagBits);
                              // With map flag bit 8, a set skip bit leaves the cell unset, and
                              // that cell then reads no palette bits.
                              if ((mapFlags & 8) != 0 && (bits & skipMask) != 0) {
                                 if (logEnabled) {
                                    rowText = rowText + "E\t";
                                 }
                                 break cell;
                              }

                              if ((mapFlags & 2) != 0 && (bits & overlayMask) != 0) {
                                 cellFlags = 8;
                                 if (logEnabled) {
                                    rowText = rowText + "O";
                                 }
                              }

                              // Field bit 2 sets cell flag 1 and bit 1 sets cell flag 2; the log
                              // letters are V and H.
                              if ((mapFlags & 4) != 0) {
                                 if ((bits & 2) != 0) {
                                    cellFlags |= 1;
                                    if (logEnabled) {
                                       rowText = rowText + "V";
                                    }
                                 }

                                 if ((bits & 1) != 0) {
                                    cellFlags |= 2;
                                    if (logEnabled) {
                                       rowText = rowText + "H";
                                    }
                                 }
                              }

                              if (logEnabled) {
                                 rowText = rowText + "\t";
                              }
                           }

                           // Without palette bits every cell gets index 0, offset by the layer's
                           // tileOffset.
                           if (paletteBits != 0) {
                              paletteIndex = GameSystem.readBits(paletteBits);
                           }

                           TileLayer.setCell(layers[layerSlot], col, row, tile, cellFlags, tileOffset + paletteIndex);
                        }
                        ++col;
                        mapPos = nextPos;
                     }

                     if (logEnabled) {
                        rowText = null;
                     }
                  }

                  // Palette indexes of later layers start after this layer's keys.
                  tileOffset += layerData[base + 22];
                  if (printEnabled) {
                     String line = "";

                     for (int row = 0; row < rows; ++row) {
                        for (int col = 0; col < cols; ++col) {
                           line = line + TileLayer.getCell(layers[layerSlot], col, row) + "\t";
                        }

                        line = "";
                     }
                  }

                  GameSystem.setBitSource(null);
                  loaded = true;
               }

               // A map with the wrong magic drops the whole level, including layers already built.
               if (!loaded) {
                  releaseBufferState();
                  rawData = null;
                  more = false;
                  continue;
               }

               // A keyed sheet that differs from the default also counts as the layer's own, so
               // the default reference is released.
               if ((layerFlags & 2) != 0 && tileIndexes[layer * SLOTS] != defaultSprite) {
                  ownSprite = true;
               }

               // Overlay layers get a second sheet in slot 1.
               if ((layerData[layer * 26 + 0] & 2) != 0) {
                  tileIndexes[layer * SLOTS + 1] = Assets.loadSprite(group, -1, 0, null);
                  tileSprites[layer * SLOTS + 1] = (Sprite)Assets.resources[tileIndexes[layer * SLOTS + 1]];
               }

               if (ownSprite) {
                  Assets.release(defaultSprite, 0);
               }

               layerData[layer * 26 + 17] = group;

               // Nested chunks run up to the layer chunk's end. An end marker stops the scan
               // without moving past it, so the outer loop reads that same marker next and
               // finishes the level.
               while (next < chunkEnd) {
                  int subId = SpriteRenderer.readIntLE(rawData, next);
                  int subSize = SpriteRenderer.readIntLE(rawData, next + 4);
                  if (subId == 1162757152) {
                     break;
                  }

                  if (subId == 1515146821) {
                     next = parseFrames(layer, rawData, next);
                     continue;
                  }

                  // Shape chunks are parsed only while cacheShapes is set and are skipped by size
                  // otherwise.
                  if (subId == 1346458696) {
                     if (cacheShapes) {
                        next = parseShapeChunk(layer, rawData, next);
                        continue;
                     }

                     next += subSize;
                     continue;
                  }

                  next += subSize;
               }

               ++layer;
            } else if (chunkId == 1397047620) {
               if (usePalette) {
                  next = parsePalette(layer, rawData, offset);
               } else {
                  next = offset + chunkSize;
               }
            } else {
               next = offset + chunkSize;
            }

            // Saved so the next pass resumes at this chunk.
            nextChunkOffset = next;
            savedAux = aux;
            layerIndex = layer;
            more = true;
         }
      } while (more);

      // Runs however the loop ended.
      layoutLayers(0, 0, 51, true);
   }

   /**
    * Scales the layer's slot-0 sheet sprite.
    */
   public static void setLayerScale(int layer, int scaleX, int scaleY) {
      Sprite.setScale(tileSprites[layer * SLOTS], scaleX, scaleY);
   }

   /**
    * Applies the four colours to the asset in the layer's slot 0.
    */
   public static void setLayerColor(int layer, int color0, int color1, int color2, int color3) {
      int[] indexes = tileIndexes;
      int start = layer * SLOTS;

      for (int i = 0; i <= 0; ++i) {
         int index = indexes[start + 0];
         Sprite.setColor((Sprite)Assets.resources[index], color0, color1, color2, color3);
      }
   }

   /**
    * Sizes each layer's view to the screen and finds the view area all layers share, then centres
    * it. Example: a 480x320 screen with layers of 640x400 and 400x480 gives views of 480x320 and
    * 400x320, a shared 400x320 area, offsetX 40, and a -40 shift of layer 0's draw x.
    */
   public static void layoutLayers(int left, int top, int mode, boolean fit) {
      int base = 0;
      // With one layer only lastLayer is used, and firstLayer stays -1.
      if (layerCount == 1) {
         firstLayer = -1;
         lastLayer = 0;
      } else {
         firstLayer = 0;
         lastLayer = layerCount - 1;
      }

      int width = SpriteRenderer.screenWidth;
      int height = SpriteRenderer.screenHeight;
      if (firstLayer != -1) {
         for (int i = 0; i < layerCount; ++i) {
            setLayerBounds(i, width, height, true);
         }

         // Taking the minimum over each neighbouring pair covers every layer, so the shared area
         // fits the screen and every layer.
         for (int i = 0; i < layerCount - 1; ++i) {
            width = FastMath.minValue(width, FastMath.minValue(layerData[i * 26 + 4], layerData[(i + 1) * 26 + 4]));
            height = FastMath.minValue(height, FastMath.minValue(layerData[i * 26 + 5], layerData[(i + 1) * 26 + 5]));
         }
      } else {
         setLayerBounds(lastLayer, width, height, true);
         width = FastMath.minValue(width, layerData[lastLayer * 26 + 4]);
         height = FastMath.minValue(height, layerData[lastLayer * 26 + 5]);
      }

      // Margins centre the shared area on the screen.
      int marginX = (SpriteRenderer.screenWidth - width) / 2;
      int marginY = (SpriteRenderer.screenHeight - height) / 2;
      offsetX = marginX + 0;
      offsetY = marginY + 0;
      totalWidth = width;
      totalHeight = height;

      // Each layer is centred inside the shared area. The shift is added to the stored draw offset
      // rather than replacing it.
      for (int i = 0; i < layerCount; ++i) {
         layerData[base + 19] = (totalWidth - layerData[base + 12]) / 2 + layerData[base + 19];
         layerData[base + 20] = (totalHeight - layerData[base + 13]) / 2 + layerData[base + 20];
         base += 26;
      }

      // Lets SpriteRenderer refresh its edge flags for the new sizes.
      SpriteRenderer.updateEdgeFlags();
   }

   /**
    * Screen position is the renderer origin plus the centring margin plus the layer's draw offset;
    * the scroll position already sits in the TileLayer through setViewPosition.
    */
   public static void drawLayer(int layer, GlDrawer drawer) {
      int[] data = layerData;
      int base = layer * 26;
      int x = SpriteRenderer.originX + offsetX + data[base + 19] + 0;
      int originY = SpriteRenderer.originY + offsetY;
      int y = data[base + 20] + originY + 0;
      TileLayer.draw(layers[layer * 5], drawer, x, y);
   }

   /**
    * Draws the layer's slot-0 sheet sprite itself, not the tile grid, at drawLayer's position
    * shifted by dx,dy.
    */
   public static void drawLayerAt(int layer, GlDrawer drawer, int dx, int dy) {
      int[] data = layerData;
      int base = layer * 26;
      int x = SpriteRenderer.originX + offsetX + data[base + 19] + dx;
      int originY = SpriteRenderer.originY + offsetY;
      int y = dy + (data[base + 20] + originY);
      Sprite sprite = tileSprites[layer * SLOTS];
      // Size doubling is switched off while measuring and switched back on afterwards, so width and
      // height are the undoubled size.
      if (Sprite.isDoubleSize()) {
         Sprite.followDoubleSize(sprite, false);
      }

      int width = Sprite.getDrawWidth(sprite);
      int height = Sprite.getDrawHeight(sprite);
      if (Sprite.isDoubleSize()) {
         Sprite.followDoubleSize(sprite, true);
      }

      Sprite.drawRegion(drawer, sprite, x, y, 0, 0, width, height, 0);
   }

   /**
    * Reads a frame sub-chunk into frameCounts and frameData and returns the offset after it, or
    * the unchanged offset when the id does not match. Each frame takes 44 bytes and becomes 13
    * ints.
    */
   private static int parseFrames(int layer, byte[] data, int offset) {
      if (SpriteRenderer.readIntLE(data, offset) == 1515146821) {
         SpriteRenderer.readIntLE(rawData, offset);
         SpriteRenderer.readIntLE(rawData, offset + 4);
         int pos = offset + 8;
         frameCounts[layer] = SpriteRenderer.readShortLE(data, pos);
         offset = pos + 2;
         if (frameCounts[layer] != 0) {
            layerData[layer * 26 + 0] |= 1;
            frameData[layer] = new int[frameCounts[layer] * 13];
            int frame = 0;

            for (int entry = 0; frame < frameCounts[layer]; entry += 13) {
               int[] frames = (int[])frameData[layer];
               frames[entry + 0] = SpriteRenderer.readIntLE(data, offset);
               offset += 4;
               // Coordinates are stored halved and doubled here; the far corner is the near one
               // plus twice the stored size. Example: x 10, y 20, w 5, h 6 give 20, 40, 30, 52.
               // Each result is cast to short, so values above 32767 wrap.
               frames[entry + 1] = (short)(SpriteRenderer.readShortLE(data, offset) << 1);
               offset += 2;
               frames[entry + 2] = (short)(SpriteRenderer.readShortLE(data, offset) << 1);
               offset += 2;
               frames[entry + 3] = (short)(frames[entry + 1] + (SpriteRenderer.readShortLE(data, offset) << 1));
               offset += 2;
               frames[entry + 4] = (short)(frames[entry + 2] + (SpriteRenderer.readShortLE(data, offset) << 1));
               offset += 2;

               // The last eight fields are kept as raw ints.
               for (int field = 5; field < 13; ++field) {
                  frames[entry + field] = SpriteRenderer.readIntLE(data, offset);
                  offset += 4;
               }

               ++frame;
            }
         }
      }

      return offset;
   }

   /**
    * Tears down the loaded level: releases each TileLayer, gives back each sprite slot's asset
    * reference, and clears the arrays and counts. Cell and shape caches are cleared only when
    * their caching flags are set.
    */
   public static void releaseBufferState() {
      if (frameData != null) {
         int i = 0;

         while (i < frameData.length) {
            frameData[i] = null;
            ++i;
         }

         frameData = null;
      }

      frameCounts = null;
      rawData = null;
      tileMask = null;
      if (cacheCells) {
         cellBytes = null;
         cellShorts = null;
      }

      if (cacheShapes) {
         if (shapeTable != null) {
            int i = 0;

            while (i < shapeTable.length) {
               shapeTable[i] = null;
               ++i;
            }
         }

         shapeTable = null;
      }

      if (tileKeys != null) {
         tileKeys = null;
      }

      layerData = null;
      layerCount = 0;
      stageCount = 0;
      if (layers != null) {
         int i = 0;

         while (i < layers.length) {
            if (layers[i] != null) {
               TileLayer.release(layers[i]);
            }

            layers[i] = null;
            ++i;
         }

         layers = null;
      }

      // One reference is released per slot; a slot whose asset is then no longer loaded is set to
      // -1.
      if (tileIndexes != null) {
         for (int i = 0; i < tileIndexes.length; ++i) {
            for (int slot = 0; slot <= 0; ++slot) {
               Assets.release(tileIndexes[i + slot], 0);
               if (!Assets.isLoaded(tileIndexes[i + slot])) {
                  tileIndexes[i + slot] = -1;
               }
            }
         }

         tileIndexes = null;
         tileSprites = null;
      }
   }

   /**
    * Sets a layer's view size, clamped to the layer's pixel size when clamp is set, and derives
    * the maximum scroll. Example: a 480-wide screen on a 640-wide layer allows x scrolling up to
    * 160.
    */
   private static void setLayerBounds(int layer, int width, int height, boolean clamp) {
      int base = layer * 26;
      if (clamp) {
         if (width > layerData[base + 4]) {
            width = layerData[base + 4];
         }

         if (height > layerData[base + 5]) {
            height = layerData[base + 5];
         }
      }

      layerData[base + 12] = width;
      layerData[base + 13] = height;
      layerData[base + 8] = layerData[base + 4] - layerData[base + 12];
      layerData[base + 9] = layerData[base + 5] - layerData[base + 13];
      // Overlay layers with cell caching get caches covering the view plus two tiles each way.
      // Example: a 480-pixel view with 16-pixel tiles gives 32 columns. This layout runs for every
      // layer, so the last overlay layer's size is the one kept.
      if (cacheCells && (layerData[base + 0] & 2) != 0) {
         int tileWidth = layerData[base + 6];
         int tileHeight = layerData[base + 7];
         cellCols = (layerData[base + 12] + tileWidth * 2) / tileWidth;
         cellRows = (layerData[base + 13] + tileHeight * 2) / tileHeight;
         int cells = cellCols * cellRows;
         cellBytes = new byte[cells];
         cellShorts = new short[cells];
         cacheMode = 1;
      }
   }

   /**
    * Builds a per-cell mask for a layer from its frame rectangles. Cells start at 1, and four
    * passes paint in a fixed order, each overwriting the last. The method needs frameData for the
    * layer and always returns true.
    */
   public static boolean buildTileMask(int layer) {
      int base = layer * 26;
      tileMask = new byte[layerData[base + 3]];

      for (int i = 0; i < tileMask.length; ++i) {
         tileMask[i] = 1;
      }

      int value = 0;
      int[] frames = (int[])frameData[layer];
      int kind = 0;

      // Passes: kind 0 paints 0; kind 0x10000 paints 1, or 3 when bit 0 is set; kind 0 with bit 15
      // paints 4; kind 0x60000 with bit 15 paints 2 plus a field.
      for (int pass = 0; pass < 4; ++pass) {
         switch (pass) {
         case 0:
            kind = 0;
            value = 0;
            break;
         case 1:
            kind = 65536;
            value = 1;
            break;
         case 2:
            kind = 0;
            value = 4;
            break;
         case 3:
            kind = 393216;
            value = 2;
            break;
         default:
            break;
         }

         int entry = 0;
         int frame = 0;
         while (frame < frameCounts[layer]) {
            if ((frames[entry + 0] & 0x70000) == kind) {
               // Passes 2 and 3 take only frames with bit 15 set.
               if (pass == 2 && (frames[entry + 0] & 0x8000) == 0 || pass == 3 && (frames[entry + 0] & 0x8000) == 0) {
                  entry += 13;
                  ++frame;
                  continue;
               }

               if (pass == 1) {
                  if ((frames[entry + 0] & 1) == 0) {
                     value = 1;
                  } else {
                     value = 3;
                  }
               }

               int bits = frames[entry + 0] & 0xffff;
               if (pass == 3) {
                  // Bits 10 to 14 are moved up by two beside the value 2. Example: 0x8C00 gives
                  // field 3 and paints 14.
                  value = value & 3 | (bits & 0x7c00) >> 10 << 2;
               }

               // The near edges round down and the far edges round to the nearest tile, then
               // everything is clamped to the grid. Example: 16-pixel tiles with x from 40 to 72
               // cover columns 2 to 4.
               int left = frames[entry + 1] / layerData[base + 6];
               int top = frames[entry + 2] / layerData[base + 7];
               int right = (frames[entry + 3] + (layerData[base + 6] >> 1)) / layerData[base + 6];
               int bottom = (frames[entry + 4] + (layerData[base + 7] >> 1)) / layerData[base + 7];
               if (left > layerData[base + 1]) {
                  left = layerData[base + 1];
               }

               if (right > layerData[base + 1]) {
                  right = layerData[base + 1];
               }

               if (top > layerData[base + 2]) {
                  top = layerData[base + 2];
               }

               if (bottom > layerData[base + 2]) {
                  bottom = layerData[base + 2];
               }

               for (; top < bottom; ++top) {
                  int rowStart = top * layerData[base + 1];

                  for (int col = left; col < right; ++col) {
                     tileMask[rowStart + col] = (byte)value;
                  }
               }
            }

            ++frame;
            entry += 13;
         }
      }

      return true;
   }

   /**
    * Pixel width: columns times tile width.
    */
   public static int getLayerWidth(int layer) {
      return layerData[layer * 26 + 4];
   }

   /**
    * Reads a palette chunk into paletteWidth, paletteHeight and paletteData, sets flag 16 on the
    * layer and returns the offset after the last short. The offset comes back unchanged if the id
    * does not match.
    */
   private static int parsePalette(int layer, byte[] data, int offset) {
      if (SpriteRenderer.readIntLE(data, offset) == 1397047620) {
         SpriteRenderer.readIntLE(data, offset);
         SpriteRenderer.readIntLE(data, offset + 4);
         int pos = offset + 8;
         paletteWidth = data[pos] & 255;
         ++pos;
         paletteHeight = data[pos] & 255;
         ++pos;
         int count = SpriteRenderer.readIntLE(data, pos);
         offset = pos + 4;
         paletteData = new short[count];

         for (int i = 0; i < count; offset += 2) {
            paletteData[i] = SpriteRenderer.readShortLE(data, offset);
            ++i;
         }

         layerData[layer * 26 + 0] |= 16;
         if (decodePalette) {
            int length = paletteWidth * paletteHeight * 2;

            for (int i = 0; i < length; i += 2) {
               if (paletteData[i] != 0) {
                  for (int run = 0; run < paletteData[i + 1]; ++run) {
                  }
               }
            }
         }
      }

      return offset;
   }

   static {
      // Eight entries, indexed 0 to 7.
      int[] colors = new int[8];
      colors[0] = -65536;
      colors[1] = -16711936;
      colors[2] = -185885;
      colors[3] = -256;
      colors[4] = -65281;
      colors[5] = -16711681;
      colors[6] = -1;
      colors[7] = -11530080;
      colorPalette = colors;
   }
}
