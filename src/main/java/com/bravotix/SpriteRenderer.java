/*
 * Static helpers that draw sprite animations stored in a packed little-endian byte table, plus
 * screen, input and draw-bounds state shared through static fields. Each draw method finds an
 * animation record from the header count at offset 0, picks a frame, then reads part records that
 * name an image and a rectangle map held in Assets.resources. drawSpriteList and
 * drawSpriteListArrays leave the area their parts cover in boundsMinX, boundsMinY, boundsWidth and
 * boundsHeight, which callers read after the call. The remaining methods read and write
 * little-endian integers, blend and fade colours, turn anchor flags into screen offsets, clear
 * input and scene state, mark uncovered screen edges and step a zoom animation.
 */
package com.bravotix;

import com.VelmeTec.Sprite;
import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.math.fast.FastMath;
import com.VelmeTec.math.fast.RenderConstants;
import com.VelmeTec.cache.ResourceCache;
import com.bravotix.assets.Assets;
import com.ui.widget.ComponentRegistry;
import com.ui.widget.Interactive;

/**
 * Has only static members, so no instance is needed to call any of its methods or reach its
 * fields.
 */
public final class SpriteRenderer implements RenderConstants, Interactive, Tables {

  /**
   * Set to -1 by resetState, the value it uses for no template.
   */
  public static int secondaryTemplateId;

  public static int frameCounter;

  public static int viewWidth;

  public static int viewHeight;

  /**
   * Screen width used for anchoring and edge checks
   */
  public static int screenWidth;

  /**
   * Screen height used for anchoring and edge checks
   */
  public static int screenHeight;

  public static int originX;

  public static int originY;

  /**
   * Flags for the screen edges left uncovered by the tile map
   */
  public static int edgeFlags;

  /**
   * Minimum X bound of the last drawn sprite frame
   */
  public static int boundsMinX;

  /**
   * Minimum Y bound of the last drawn sprite frame
   */
  public static int boundsMinY;

  /**
   * Bounds of the last drawn sprite frame — width
   */
  public static int boundsWidth;

  /**
   * Bounds of the last drawn sprite frame — height
   */
  public static int boundsHeight;

  public static int paletteIndex;

  /**
   * Cleared to 0 by resetState together with keyCode and keyPending.
   */
  public static int heldKeys;

  public static int blendMode;
  public static boolean keyPending;
  public static int keyCode;
  public static int anchorX;
  public static int anchorY;

  public static int spriteScale;

  public static int spriteAlpha;

  public static int spriteRotation;
  /**
   * Set to -1 by resetState, as secondaryTemplateId is.
   */
  public static int primaryTemplateId;
  /** Engine loop and draw counters copied each logic step, and the keys newly pressed this step. */
  public static int savedLoopCount;
  public static int savedDrawCount;
  public static int pressedKeys;
  /** Battle camera offset in pixels, added to unit and map positions; 0 outside training. */
  public static int cameraX;
  public static int cameraY;
  /** Input key taken this step (the device's alternate key where there is one) and the held keys of the step before. */
  public static int inputKey;
  public static int previousKey;

  /**
   * Returns min when both bounds are equal, otherwise min plus a non-negative remainder below max
   * - min, so max itself is never returned; for min 3 and max 7 the result is 3, 4, 5 or 6.
   */
  public static int randomInRange(int min, int max) {
    return max == min ? min : min + Math.abs(FastMath.nextRandom()) % (max - min);
  }

  /**
   * Converts anchor flags into top-left draw position packed as
   * (offsetX, offsetY) — each masked to 16 bits, x in the low half.
   */
  public static int packAnchorOffset(int width, int height, int anchor) {
    // Bits 1 and 4 together centre vertically, bit 1 alone pins to the top, bit 4 alone pins to
    // the bottom; '-' binds tighter than '>>', so the centre is (screenHeight - height) / 2.
    final int offsetY = (anchor & 5) == 5
        ? screenHeight - height >> 1
        : (anchor & 1) != 0 ? 0 : (anchor & 4) != 0 ? screenHeight - height : 0;
    // Bits 2 and 8 together centre horizontally and bit 2 without bit 8 pins to the right; with a
    // 240x320 screen, a 40x20 box and anchor 6 this gives x 200 and y 300.
    final int offsetX = (anchor & 10) == 10
        ? screenWidth - width >> 1
        : (anchor & 8) == 0 && (anchor & 2) != 0 ? screenWidth - width : 0;
    // Each offset is cut to 16 bits, so a box larger than the screen yields a negative offset that
    // callers must sign-extend when they unpack it.
    return (offsetX & 0xffff) | (offsetY & 0xffff) << 16;
  }

  /**
   * Byte i is the least significant, and the eight shifted bytes never overlap, so adding them
   * gives the same result as OR-ing them.
   */
  public static long readLongLE(byte[] data, int i) {
    return ((long) (data[i + 7] & 255) << 56) + 0L + ((long) (data[i + 6] & 255) << 48) + ((long) (data[i + 5] & 255) << 40) + ((long) (data[i + 4] & 255) << 32)
        + ((long) (data[i + 3] & 255) << 24) + ((long) (data[i + 2] & 255) << 16) + ((long) (data[i + 1] & 255) << 8) + (long) (data[i] & 255);
  }

  /**
   * Clears held and pending keys, scene values, drag and hover positions and component indices so
   * that no input from before the reset carries over; -1 is the value it gives each "none" index.
   */
  public static void resetState() {
    keyCode = 0;
    heldKeys = 0;
    SceneState.primaryValue = 0;
    SceneState.secondaryValue = 0;
    SpriteRenderer.keyPending = false;
    SceneState.active = false;
    secondaryTemplateId = -1;
    primaryTemplateId = -1;
    PointerTracker.reset();
    GameScene.hoverActor = -1;
    GameScene.focusActor = -1;
    GameScene.lastY = 0;
    GameScene.lastX = 0;
    GameScene.dragY = 0;
    GameScene.dragX = 0;
    ComponentRegistry.pressedIndex = -1;
    ComponentRegistry.hitIndex = -1;
    ComponentRegistry.focusIndex = -1;
  }

  /**
   * Draws one sub-rectangle of the first part of a frame, with texX..texX2 and texY..texY2
   * measured from the part's rectangle origin in its image, stretched to sprX..sprX2 and
   * sprY..sprY2 on screen.
   */
  private static void drawPart(final GlDrawer drawer, final int sprX, final int sprY, int sprX2, int sprY2, int texX, int texY, int texX2,
                               int texY2, final int part, final int type, final byte[] sprites, final int[] colors, final int[] rotation,
                               final int[] scale) {
    // The header short at offset 0, times 4 plus 2, skips to the animation table, whose records
    // are 4 bytes each.
    final int spriteOff = readShortLE(sprites, 0) * 4 + 2 + (part << 2);
    final int frames = sprites[spriteOff + 1] & 255;
    // With one frame or fewer the index is frames - 1; otherwise type is used as given, with no
    // clamp.
    final int frameEntry = spriteOff + 2 + ((frames - 1 <= 0 ? frames - 1 : type) << 1);
    final int subOff = spriteOff + readShortLE(sprites, frameEntry);
    final int frameCount = sprites[subOff + 1] & 255;
    int offset = subOff + 4;
    // A frame with no parts draws nothing and leaves the bounds fields as they were.
    if (frameCount != 0) {
      boundsMinX = Integer.MAX_VALUE;
      boundsMinY = Integer.MAX_VALUE;
      boundsWidth = -1;
      boundsHeight = -1;
      final short imgEntry = readShortLE(sprites, offset);
      final short mapEntry = readShortLE(sprites, offset + 2);
      final short imgOff = readShortLE(sprites, imgEntry + 2);
      final short mapOff = readShortLE(sprites, mapEntry + 2);
      final Sprite img = (Sprite) Assets.resources[imgOff];
      final byte[] map = (byte[]) Assets.resources[mapOff];
      // A null array resets the image setting, but a non-null array that is too short leaves
      // whatever setting the image already had; the same holds for rotation and scale below.
      if (colors != null) {
        if (colors.length >= 4) {
          Sprite.setColor(img, colors[0], colors[1], colors[2], colors[3]);
        }
      } else {
        Sprite.resetColor(img);
      }
      if (rotation != null) {
        // Rotation is taken from rotation[4..6] and scale from scale[7..8], so one array of at
        // least 10 entries can carry colour, rotation and scale together.
        if (rotation.length >= 7) {
          Sprite.setRotation(img, rotation[4], rotation[5], rotation[6]);
        }
      } else {
        Sprite.resetRotation(img);
      }
      if (scale != null) {
        if (scale.length >= 10) {
          Sprite.setScale(img, scale[7], scale[8]);
        }
      } else {
        Sprite.resetScale(img);
      }
      // Byte 9 of the part record is the index into the rectangle map.
      offset += 9;
      final int idx = (sprites[offset] & 255) << 2;
      int y1;
      int x1;
      // Bit 4 of map byte 1 selects 16-bit rectangle entries of 8 bytes each, at 3 + index * 8;
      // otherwise entries are 4 single bytes each, at 3 + index * 4. Both forms are doubled on
      // read.
      if ((map[1] & 4) != 0) {
        final int rectOff = (idx << 1) + 3;
        x1 = readShortLE(map, rectOff) << 1;
        y1 = readShortLE(map, rectOff + 2) << 1;
      } else {
        x1 = (map[idx + 3] & 255) << 1;
        y1 = (map[idx + 3 + 1] & 255) << 1;
      }
      // In low resolution, source values are halved and each destination far edge becomes the
      // midpoint of the two edges it was given, for example sprX 10 and sprX2 30 give sprX2 20.
      if (ResourceCache.lowResolution) {
        x1 >>= 1;
        y1 >>= 1;
        texX2 >>= 1;
        texY2 >>= 1;
        texX >>= 1;
        texY >>= 1;
        sprX2 = sprX2 + sprX >> 1;
        sprY2 = sprY2 + sprY >> 1;
      }
      // The last argument 0 draws the region without any mirror transform.
      Sprite.drawRegionScaled(drawer, img, sprX, sprY, sprX2, sprY2, x1 + texX,
          y1 + texY, texX2 - texX, texY2 - texY, 0);
    }
  }

  /**
   * Draws a nine-slice frame: four corners, four edges and the centre.
   */
  public static void drawFramed(final GlDrawer drawer, final int sprX, final int sprY, final int sprX2, final int sprY2, final int size, final int part,
                                final byte[] sprites, final int[] colors, final int innerSize) {
    // Texture layout per axis is a corner of size, a middle of innerSize and another corner of
    // size, for innerSize + 2 * size in all; with size 8 and innerSize 16 the right corners read
    // texX 24..32. The box sprX..sprX2 is the inner area, and the corners and edges are drawn
    // outside it by size.
    drawPart(drawer, sprX - size, sprY - size, sprX, sprY, 0, 0, size, size, part, 0, sprites, colors,
        colors, colors);
    drawPart(drawer, sprX2, sprY - size, sprX2 + size, sprY, innerSize + size, 0, innerSize + size + size,
        size, part, 0, sprites, colors, colors, colors);
    drawPart(drawer, sprX - size, sprY2, sprX, sprY2 + size, 0, innerSize + size, size,
        innerSize + size + size, part, 0, sprites, colors, colors, colors);
    drawPart(drawer, sprX2, sprY2, sprX2 + size, sprY2 + size, innerSize + size, innerSize + size,
        innerSize + size + size, innerSize + size + size, part, 0, sprites, colors, colors, colors);
    // After the four corners come the top, right, bottom and left edges, then the centre, each
    // stretching the middle band of the texture.
    drawPart(drawer, sprX, sprY - size, sprX2, sprY, size, 0, size + innerSize, size, part, 0, sprites,
        colors, colors, colors);
    drawPart(drawer, sprX2, sprY, sprX2 + size, sprY2, size + innerSize, size, size + size + innerSize,
        size + innerSize, part, 0, sprites, colors, colors, colors);
    drawPart(drawer, sprX, sprY2, sprX2, sprY2 + size, size, size + innerSize, size + innerSize,
        size + size + innerSize, part, 0, sprites, colors, colors, colors);
    drawPart(drawer, sprX - size, sprY, sprX, sprY2, 0, size, size, size + innerSize, part, 0,
        sprites, colors, colors, colors);
    drawPart(drawer, sprX, sprY, sprX2, sprY2, size, size, size + innerSize, size + innerSize, part, 0,
        sprites, colors, colors, colors);
  }

  /**
   * Draws the whole rectangle of the first part of a frame, scaled to sprX..sprX2 and sprY..sprY2
   * with the given transform flags.
   */
  public static void drawTile(final GlDrawer drawer, final int sprX, final int sprY, int sprX2, int sprY2, final int part, final int type,
                              final byte[] sprites, final int flags, final int[] colors) {
    final int spriteOff = readShortLE(sprites, 0) * 4 + 2 + (part << 2);
    final int frames = sprites[spriteOff + 1] & 255;
    // Unlike drawPart, type is clamped to the last frame, so 5 with 3 frames selects frame 2.
    final int frameEntry = spriteOff + 2 + ((type >= frames - 1 ? frames - 1 : type) << 1);
    final int subOff = spriteOff + readShortLE(sprites, frameEntry);
    final int tileCount = sprites[subOff + 1] & 255;
    int offset = subOff + 4;
    if (tileCount != 0) {
      boundsMinX = Integer.MAX_VALUE;
      boundsMinY = Integer.MAX_VALUE;
      boundsWidth = -1;
      boundsHeight = -1;
      final short imgEntry = readShortLE(sprites, offset);
      final short dataEntry = readShortLE(sprites, offset + 2);
      final short imgOff = readShortLE(sprites, imgEntry + 2);
      final short dataOff = readShortLE(sprites, dataEntry + 2);
      final Sprite img = (Sprite) Assets.resources[imgOff];
      final byte[] data = (byte[]) Assets.resources[dataOff];
      if (colors != null) {
        if (colors.length >= 4) {
          Sprite.setColor(img, colors[0], colors[1], colors[2], colors[3]);
        }
      } else {
        Sprite.resetColor(img);
      }
      // Rotation and scale are always reset here, whatever they were, and only colour can be set
      // by the caller.
      Sprite.resetRotation(img);
      Sprite.resetScale(img);
      offset += 9;
      final int idx = (sprites[offset] & 255) << 2;
      int srcX2;
      int srcY2;
      int srcX;
      int srcY;
      if ((data[1] & 4) != 0) {
        final int rectOff = (idx << 1) + 3;
        srcX = readShortLE(data, rectOff) << 1;
        srcY = readShortLE(data, rectOff + 2) << 1;
        // The third and fourth rectangle values are passed in the slots that drawSpriteList fills
        // with width and height.
        srcX2 = readShortLE(data, rectOff + 4) << 1;
        srcY2 = readShortLE(data, rectOff + 6) << 1;
      } else {
        srcX = (data[idx + 3] & 255) << 1;
        srcY = (data[idx + 3 + 1] & 255) << 1;
        srcX2 = (data[idx + 3 + 2] & 255) << 1;
        srcY2 = (data[idx + 3 + 3] & 255) << 1;
      }
      if (ResourceCache.lowResolution) {
        srcX >>= 1;
        srcY >>= 1;
        srcX2 >>= 1;
        srcY2 >>= 1;
        sprX2 = sprX2 + sprX >> 1;
        sprY2 = sprY2 + sprY >> 1;
      }
      Sprite.drawRegionScaled(drawer, img, sprX, sprY, sprX2, sprY2, srcX, srcY,
          srcX2, srcY2, flags);
    }
  }

  /**
   * Writes the lowest byte first, the inverse of readIntLE.
   */
  public static void writeIntLE(final byte[] bs, final int off, final int val) {
    bs[off + 3] = (byte) (255 & val >> 24);
    bs[off + 2] = (byte) (255 & val >> 16);
    bs[off + 1] = (byte) (255 & val >> 8);
    bs[off] = (byte) (255 & val);
  }

  /**
   * Writes the lowest byte at off, the inverse of readLongLE.
   */
  public static void writeLongLE(final byte[] data, final int off, final long val) {
    data[off + 7] = (byte) (255L & val >> 56);
    data[off + 6] = (byte) (255L & val >> 48);
    data[off + 5] = (byte) (255L & val >> 40);
    data[off + 4] = (byte) (255L & val >> 32);
    data[off + 3] = (byte) (255L & val >> 24);
    data[off + 2] = (byte) (255L & val >> 16);
    data[off + 1] = (byte) (255L & val >> 8);
    data[off] = (byte) (val & 255L);
  }

  /**
   * Inverse of readShortLE: the low byte goes to off.
   */
  public static void writeShortLE(final byte[] bs, final int off, final short val) {
    bs[off + 1] = (byte) (255 & val >> 8);
    bs[off] = (byte) (val & 255);
  }

  /**
   * Sets the same three values that stepZoom writes when it finishes; 65536 is the scale
   * drawSpriteList passes for an unscaled image.
   */
  public static void resetTransform(final int[] state) {
    state[0] = 65536;
    state[1] = 65536;
    state[2] = 0;
  }

  /**
   * Reads the rectangle with the given index from the first frame of an
   * animation into state[0..3] (left, top, right, bottom); clears it and
   * returns false when the frame has no such rectangle.
   */
  public static boolean loadFrameTransform(final int index, final int[] state, final int part,
                                           byte[] sprites) {
    boolean found = true;
    // Uses the animation's first frame, whose offset is the short at spriteOff + 2.
    final int spriteOff = readShortLE(sprites, 0) * 4 + 2 + (part << 2);
    int frameOff = spriteOff + readShortLE(sprites, spriteOff + 2);
    final int partCount = sprites[frameOff + 1] & 255;
    // Bit 4 of the frame flags marks that rectangles exist, and frame byte 2 holds their count; a
    // bad index clears state rather than reading past them.
    if ((sprites[frameOff] & 4) != 0 && index < (sprites[frameOff + 2] & 255)) {
      frameOff += 4;
      // Rectangles follow the part records, 11 bytes each, at 9 bytes per rectangle, with one
      // leading byte skipped.
      int rectOff = frameOff + partCount * 11 + index * 9 + 1;
      final int left = readShortLE(sprites, rectOff);
      rectOff += 2;
      final int top = readShortLE(sprites, rectOff);
      rectOff += 2;
      final int width = readShortLE(sprites, rectOff) << 1;
      rectOff += 2;
      final int height = readShortLE(sprites, rectOff) << 1;
      // The long product and shift give back left << 16, and >> 8 then leaves left * 256; with
      // left 5 and a stored width 5, which is doubled to 10, state[0] is 1280 and state[2] is
      // 3840.
      final int fixedLeft = (int) ((left << 16) * 65536L >> 16);
      final int fixedTop = (int) ((top << 16) * 65536L >> 16);
      state[0] = fixedLeft >> 8;
      state[1] = fixedTop >> 8;
      state[2] = (int) ((long) fixedLeft + (int) ((width << 16) * 65536L >> 16)) >> 8;
      state[3] = (int) ((long) fixedTop + (int) ((height << 16) * 65536L >> 16)) >> 8;
    } else {
      for (int i = 0; i < 4; i++) {
        state[i] = 0;
      }
      found = false;
    }
    return found;
  }

  /**
   * Returns true once the requested frame is at or past the last frame, which is then drawn;
   * callers can use this to detect the end of a one-shot animation.
   */
  public static boolean drawSpriteList(final GlDrawer drawer, final int x, final int y, final int anim, int frame, final int layerMask,
                                       final int flip, byte[] sprites) {
    // Each animation record is 4 bytes: byte 1 holds the frame count and the frame offsets start
    // at byte 2, one short per frame, relative to the record.
    final int spriteOff = (anim << 2) + (readShortLE(sprites, 0) * 4 + 2);
    final int frames = sprites[spriteOff + 1] & 255;
    final boolean lastFrame;
    if (frame >= frames - 1) {
      frame = frames - 1;
      lastFrame = true;
    } else {
      lastFrame = false;
    }
    final int frameEntry = spriteOff + 2 + (frame << 1);
    final int frameOff = readShortLE(sprites, frameEntry) + spriteOff;
    final int partCount = sprites[frameOff + 1] & 255;
    int partOff = frameOff + 4;
    // With no parts, the bounds keep the values from the previous draw.
    if (partCount != 0) {

      // Width and height hold the far right and bottom edges during the loop and become sizes only
      // after it.
      boundsMinX = Integer.MAX_VALUE;
      boundsMinY = Integer.MAX_VALUE;
      boundsWidth = Integer.MIN_VALUE;
      boundsHeight = Integer.MIN_VALUE;

      // Part records are 11 bytes: image entry at 0, map entry at 2, flags at 4, x at 5, y at 7,
      // rectangle index at 9 and layer at 10.
      for (int i = 0; i < partCount; i++) {
        // A part is drawn only if the bit for its layer is set in layerMask; Java uses only the
        // low 5 bits of the shift count, so layer 32 tests bit 0.
        if ((1 << (sprites[partOff + 10] & 255) & layerMask) != 0) {
          final short imgEntry = readShortLE(sprites, partOff);
          final short mapEntry = readShortLE(sprites, partOff + 2);
          final short imgOff = readShortLE(sprites, imgEntry + 2);
          final short mapOff = readShortLE(sprites, mapEntry + 2);
          final Sprite img = (Sprite) Assets.resources[imgOff];
          final byte[] map = (byte[]) Assets.resources[mapOff];
          final byte partFlags = sprites[partOff + 4];
          // Colour, rotation and scale are set to fixed values for every part, so no earlier
          // setting on the shared image leaks into this draw.
          Sprite.setColor(img, -1, -1, -1, -1);
          Sprite.setRotation(img, 0, 0, 0);
          Sprite.setScale(img, 65536, 65536);
          final int idx = (sprites[partOff + 9] & 255) << 2;
          int srcX;
          int srcY;
          int srcW;
          int srcH;
          if ((map[1] & 4) != 0) {
            final int rectOff = (idx << 1) + 3;
            srcX = readShortLE(map, rectOff) << 1;
            srcY = readShortLE(map, rectOff + 2) << 1;
            srcW = readShortLE(map, rectOff + 4) << 1;
            srcH = readShortLE(map, rectOff + 6) << 1;
          } else {
            final int rectOff = idx + 3;
            srcX = (map[rectOff] & 255) << 1;
            srcY = (map[rectOff + 1] & 255) << 1;
            srcW = (map[rectOff + 2] & 255) << 1;
            srcH = (map[rectOff + 3] & 255) << 1;
          }
          if (ResourceCache.lowResolution) {
            srcX >>= 1;
            srcY >>= 1;
            srcW >>= 1;
            srcH >>= 1;
          }
          // Flag 16 mirrors the part horizontally (transform bit 2) and flag 32 vertically (bit
          // 1); XOR with flip lets a flipped sprite cancel a part's own mirror.
          int mirror = 0;
          if ((partFlags & 16) != 0) {
            mirror = 2;
          }
          if ((partFlags & 32) != 0) {
            mirror |= 1;
          }
          final int transform = mirror ^ flip;
          final short partX = readShortLE(sprites, partOff + 5);
          final short partY = readShortLE(sprites, partOff + 7);
          int drawX;
          // Under a horizontal flip the part is placed to the left of x, so its right edge lands
          // at x - partX.
          if ((flip & 2) != 0) {
            drawX = x - (partX + srcW);
            // When Sprite.isDoubleSize() is true the code treats each copy as twice srcW wide, so
            // the offset doubles too.
            if (Sprite.isDoubleSize()) {
              drawX -= srcW;
            }
          } else {
            drawX = x + partX;
          }
          int drawY;
          if ((flip & 1) != 0) {
            drawY = y - (partY + srcH);
            if (Sprite.isDoubleSize()) {
              drawY -= srcH;
            }
          } else {
            drawY = partY + y;
          }
          // With a null drawer nothing is drawn, but positions and bounds are still computed, so
          // the call can be used only to measure a frame.
          if (drawer != null) {
            Sprite.drawRegion(drawer, img, drawX, drawY, srcX, srcY, srcW, srcH, transform);
          }
          // Parts flagged 64/128 are repeated mirrored horizontally/vertically
          int x1;
          int x2;
          // The horizontal copy goes to the side that the flip and the part's own mirror point at,
          // one width away, and the part then spans two widths.
          if ((partFlags & 64) != 0) {
            if ((flip & 2) != 0) {
              if ((partFlags & 16) != 0) {
                x1 = srcW;
              } else {
                x1 = -srcW;
              }
            } else if ((partFlags & 16) != 0) {
              x1 = -srcW;
            } else {
              x1 = srcW;
            }
            if (Sprite.isDoubleSize()) {
              x1 <<= 1;
            }
            x2 = srcW << 1;
            if (drawer != null) {
              Sprite.drawRegion(drawer, img, drawX + x1, drawY, srcX, srcY, srcW, srcH, transform ^ 2);
            }
          } else {
            x2 = srcW;
            x1 = 0;
          }
          int y2;
          int y1;
          if ((partFlags & 128) != 0) {
            if ((flip & 1) != 0) {
              if ((partFlags & 32) != 0) {
                y1 = srcH;
              } else {
                y1 = -srcH;
              }
            } else if ((partFlags & 32) != 0) {
              y1 = -srcH;
            } else {
              y1 = srcH;
            }
            if (Sprite.isDoubleSize()) {
              y1 <<= 1;
            }
            y2 = srcH << 1;
            if (drawer != null) {
              Sprite.drawRegion(drawer, img, drawX, drawY + y1, srcX, srcY, srcW, srcH, transform ^ 1);
            }
          } else {
            y2 = srcH;
            y1 = 0;
          }
          // Parts with both flags 64 and 128 also get a diagonal copy, mirrored both ways.
          if (drawer != null && (partFlags & 192) == 192) {
            Sprite.drawRegion(drawer, img, drawX + x1, drawY + y1, srcX, srcY, srcW, srcH,
                transform ^ 3);
          }
          if (Sprite.isDoubleSize()) {
            x2 <<= 1;
            y2 <<= 1;
          }
          // A copy placed to the left or above moves the part's minimum edge; for drawX 10, width
          // 20 and a copy at -20 the part covers -10 to 30.
          if (x1 < 0) {
            drawX += x1;
          }
          if (y1 < 0) {
            drawY += y1;
          }
          if (drawX < boundsMinX) {
            boundsMinX = drawX;
          }
          if (drawY < boundsMinY) {
            boundsMinY = drawY;
          }
          if (drawX + x2 > boundsWidth) {
            boundsWidth = x2 + drawX;
          }
          if (drawY + y2 > boundsHeight) {
            boundsHeight = y2 + drawY;
          }
        }
        partOff += 11;
      }

      // For example, parts spanning x 10..50 leave boundsMinX 10 and boundsWidth 40.
      boundsWidth -= boundsMinX;
      boundsHeight -= boundsMinY;
    }
    return lastFrame;
  }

  /**
   * Works as drawSpriteList does, but colour, rotation and scale for every part come from the
   * arrays starting at the given offsets instead of fixed values.
   */
  public static boolean drawSpriteListArrays(final GlDrawer drawer, final int x, final int y, final int anim, int frame, final int layerMask,
                                             final int flip, byte[] sprites, final int[] colors, final int colorOff, final int[] rotation,
                                             final int rotationOff, final int[] scale, final int scaleOff) {
    final int spriteOff = (anim << 2) + (readShortLE(sprites, 0) * 4 + 2);
    final int frames = sprites[spriteOff + 1] & 255;
    final boolean lastFrame;
    if (frame >= frames - 1) {
      frame = frames - 1;
      lastFrame = true;
    } else {
      lastFrame = false;
    }
    final int frameEntry = spriteOff + 2 + (frame << 1);
    final int frameOff = readShortLE(sprites, frameEntry) + spriteOff;
    final int partCount = sprites[frameOff + 1] & 255;
    int partOff = frameOff + 4;
    if (partCount != 0) {

      boundsMinX = Integer.MAX_VALUE;
      boundsMinY = Integer.MAX_VALUE;
      boundsWidth = Integer.MIN_VALUE;
      boundsHeight = Integer.MIN_VALUE;

      for (int i = 0; i < partCount; i++) {
        if ((1 << (sprites[partOff + 10] & 255) & layerMask) != 0) {
          final short imgEntry = readShortLE(sprites, partOff);
          final short mapEntry = readShortLE(sprites, partOff + 2);
          final short imgOff = readShortLE(sprites, imgEntry + 2);
          final short mapOff = readShortLE(sprites, mapEntry + 2);
          final Sprite img = (Sprite) Assets.resources[imgOff];
          final byte[] map = (byte[]) Assets.resources[mapOff];
          final byte partFlags = sprites[partOff + 4];
          // A null array resets that setting, while an array shorter than its offset plus 4
          // (colour) or plus 3 (rotation, scale) leaves the image's previous setting in place.
          if (colors != null) {
            if (colors.length >= colorOff + 4) {
              Sprite.setColor(img, colors[colorOff + 0], colors[colorOff + 1], colors[colorOff + 2],
                  colors[colorOff + 3]);
            }
          } else {
            Sprite.resetColor(img);
          }
          if (rotation != null) {
            if (rotation.length >= rotationOff + 3) {
              Sprite.setRotation(img, rotation[rotationOff + 0], rotation[rotationOff + 1], rotation[rotationOff + 2]);
            }
          } else {
            Sprite.resetRotation(img);
          }
          if (scale != null) {
            if (scale.length >= scaleOff + 3) {
              Sprite.setScale(img, scale[scaleOff + 0], scale[scaleOff + 1]);
            }
          } else {
            Sprite.resetScale(img);
          }
          final int idx = (sprites[partOff + 9] & 255) << 2;
          int srcX;
          int srcY;
          int srcW;
          int srcH;
          if ((map[1] & 4) != 0) {
            final int rectOff = (idx << 1) + 3;
            srcX = readShortLE(map, rectOff) << 1;
            srcY = readShortLE(map, rectOff + 2) << 1;
            srcW = readShortLE(map, rectOff + 4) << 1;
            srcH = readShortLE(map, rectOff + 6) << 1;
          } else {
            final int rectOff = idx + 3;
            srcX = (map[rectOff] & 255) << 1;
            srcY = (map[rectOff + 1] & 255) << 1;
            srcW = (map[rectOff + 2] & 255) << 1;
            srcH = (map[rectOff + 3] & 255) << 1;
          }
          if (ResourceCache.lowResolution) {
            srcX >>= 1;
            srcY >>= 1;
            srcW >>= 1;
            srcH >>= 1;
          }
          int mirror = 0;
          if ((partFlags & 16) != 0) {
            mirror = 2;
          }
          if ((partFlags & 32) != 0) {
            mirror |= 1;
          }
          final int transform = mirror ^ flip;
          final short partX = readShortLE(sprites, partOff + 5);
          final short partY = readShortLE(sprites, partOff + 7);
          int drawX;
          if ((flip & 2) != 0) {
            drawX = x - (partX + srcW);
            if (Sprite.isDoubleSize()) {
              drawX -= srcW;
            }
          } else {
            drawX = x + partX;
          }
          int drawY;
          if ((flip & 1) != 0) {
            drawY = y - (partY + srcH);
            if (Sprite.isDoubleSize()) {
              drawY -= srcH;
            }
          } else {
            drawY = partY + y;
          }
          if (drawer != null) {
            Sprite.drawRegion(drawer, img, drawX, drawY, srcX, srcY, srcW, srcH, transform);
          }
          // Parts flagged 64/128 are repeated mirrored horizontally/vertically
          int x1;
          int x2;
          if ((partFlags & 64) != 0) {
            if ((flip & 2) != 0) {
              if ((partFlags & 16) != 0) {
                x1 = srcW;
              } else {
                x1 = -srcW;
              }
            } else if ((partFlags & 16) != 0) {
              x1 = -srcW;
            } else {
              x1 = srcW;
            }
            if (Sprite.isDoubleSize()) {
              x1 <<= 1;
            }
            x2 = srcW << 1;
            if (drawer != null) {
              Sprite.drawRegion(drawer, img, drawX + x1, drawY, srcX, srcY, srcW, srcH, transform ^ 2);
            }
          } else {
            x2 = srcW;
            x1 = 0;
          }
          int y2;
          int y1;
          if ((partFlags & 128) != 0) {
            if ((flip & 1) != 0) {
              if ((partFlags & 32) != 0) {
                y1 = srcH;
              } else {
                y1 = -srcH;
              }
            } else if ((partFlags & 32) != 0) {
              y1 = -srcH;
            } else {
              y1 = srcH;
            }
            if (Sprite.isDoubleSize()) {
              y1 <<= 1;
            }
            y2 = srcH << 1;
            if (drawer != null) {
              Sprite.drawRegion(drawer, img, drawX, drawY + y1, srcX, srcY, srcW, srcH, transform ^ 1);
            }
          } else {
            y2 = srcH;
            y1 = 0;
          }
          if (drawer != null && (partFlags & 192) == 192) {
            Sprite.drawRegion(drawer, img, drawX + x1, drawY + y1, srcX, srcY, srcW, srcH,
                transform ^ 3);
          }
          if (Sprite.isDoubleSize()) {
            x2 <<= 1;
            y2 <<= 1;
          }
          if (x1 < 0) {
            drawX += x1;
          }
          if (y1 < 0) {
            drawY += y1;
          }
          if (drawX < boundsMinX) {
            boundsMinX = drawX;
          }
          if (drawY < boundsMinY) {
            boundsMinY = drawY;
          }
          if (drawX + x2 > boundsWidth) {
            boundsWidth = x2 + drawX;
          }
          if (drawY + y2 > boundsHeight) {
            boundsHeight = y2 + drawY;
          }
        }
        partOff += 11;
      }

      boundsWidth -= boundsMinX;
      boundsHeight -= boundsMinY;
    }
    return lastFrame;
  }

  /**
   * For steps 0 to 60 the result rises from 0 at step 0 to color at step 30 and falls back to 0 at
   * step 60, along a squared curve; negative steps give 0.
   */
  public static int fadeAlpha(final int color, final int step) {
    final int result;
    if (step < 0) {
      result = 0;
    } else {
      // At step 15, fade is 128 and fade squared over 256 is 64, so color 200 gives 200 - 50 =
      // 150.
      final int fade = 256 - (30 - Math.abs(30 - step)) * 256 / 30;
      result = color - ((fade * fade >> 8) * color >> 8);
    }
    return result;
  }

  /**
   * Mixes two ARGB colours channel by channel with weight i out of 256: 0 returns color1 exactly
   * and 256 returns color2.
   */
  public static int blendColors(final int color1, final int color2, int i) {
    // Out-of-range weights are clamped, so each channel sum stays within 0..255 and no channel
    // overflows into the next.
    i = i < 0 ? 0 : i > 256 ? 256 : i;
    // For i 128, channels 200 and 100 blend to 100 + 50 = 150.
    return ((color1 >> 24 & 255) * (256 - i) >> 8) + ((color2 >> 24 & 255) * i >> 8) << 24
        | ((color1 >> 16 & 255) * (256 - i) >> 8) + ((color2 >> 16 & 255) * i >> 8) << 16
        | ((color1 >> 8 & 255) * (256 - i) >> 8) + ((color2 >> 8 & 255) * i >> 8) << 8
        | ((color1 & 255) * (256 - i) >> 8) + ((color2 & 255) * i >> 8);
  }

  public static int readIntLE(final byte[] data, final int off) {
    // Byte off is the least significant and byte off + 3 supplies the sign.
    return (data[off + 3] & 255) << 24 | (data[off + 2] & 255) << 16 | (data[off + 1] & 255) << 8 | data[off] & 255;
  }

  /**
   * Rebuilds the high four flag bits each call and keeps the low four unchanged; 128 marks a gap
   * at the left, 32 at the right, 16 at the top and 64 at the bottom.
   */
  public static void updateEdgeFlags() {
    edgeFlags &= ~0xf0;
    // Gaps are looked for only when the map is smaller than the screen; with screen 240, map width
    // 200 and offsetX 10, both the 128 and 32 bits are set.
    if (TileMap.totalWidth < screenWidth) {
      if (TileMap.offsetX > 0) {
        edgeFlags |= 128;
      }
      if (screenWidth - TileMap.totalWidth - TileMap.offsetX > 0) {
        edgeFlags |= 32;
      }
    }
    if (TileMap.totalHeight < screenHeight) {
      if (TileMap.offsetY > 0) {
        edgeFlags |= 16;
      }
      if (screenHeight - TileMap.totalHeight - TileMap.offsetY > 0) {
        edgeFlags |= 64;
      }
    }
  }

  /**
   * Each call before the end advances state[2] by 20 and sets state[0] and state[1] to opposite
   * offsets around 65536; t runs 0, 20 … 240 over 13 calls, and the 14th call sees 260, resets the
   * state and returns true.
   */
  public static boolean stepZoom(final int[] state) {
    boolean done = false;
    final int t = state[2];
    if (t < 256) {
      final int offset = FastMath.sinScaled(256 - t, t << 1) >> 2;
      state[2] = t + 20;
      // '+' and '-' bind tighter than '<<', so this is (256 + offset) * 256.
      state[0] = 256 + offset << 8;
      state[1] = 256 - offset << 8;
    } else {
      state[0] = 65536;
      state[1] = 65536;
      state[2] = 0;
      done = true;
    }
    return done;
  }

  /**
   * Returns a signed value: stored values above 0x7FFF come back negative, which also holds for
   * table offsets read through it.
   */
  public static short readShortLE(final byte[] data, final int off) {
    return (short) ((data[off + 1] & 255) << 8 | data[off] & 255);
  }


}
