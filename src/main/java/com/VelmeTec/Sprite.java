/*
 * Holds one bitmap as an OpenGL ES 1.x texture and draws rectangular regions of it as a textured
 * quad, with optional corner tint, rotation, scale and a global double-size mode. loadBitmap
 * decodes image bytes, pads the sides to powers of two, uploads the texture and registers the
 * sprite in a static list. deleteAllTextures and reloadAll walk that list to drop and rebuild
 * every texture. initCaches must run before any load, release or bulk call, because those use the
 * static decode options and the list directly. Per-sprite state (flag bits such as 1 and 8,
 * colours, pivot, scale) is set through the static setters and read on each draw call, which
 * refills the client arrays and rebuilds the matrix from the saved stack top.
 */
package com.VelmeTec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.VelmeTec.cache.ResourceCache;
import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.gl.GlState;
import com.VelmeTec.l.ProgressManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class Sprite {
    /**
     * Resource id passed to ResourceCache.loadFrames by reloadAll; the default of -1, or any
     * negative value, keeps the sprite out of reloading.
     */
    public int imageId = -1;
    /**
     * Bit field read at draw time: bit 1 turns on vertex-colour tinting and bit 8 exempts the
     * sprite from double-size mode; bits 16 and 32 are only set or cleared in this class.
     */
    protected int flags;
    /**
     * One texture name, filled by glGenTextures on each upload and bound for every draw.
     */
    protected int[] textureIds = new int[1];
    /**
     * Decoded bitmap size in pixels; the texture sides below are these rounded up to powers of
     * two, and texture coordinates divide by the texture sides.
     */
    protected int width = 0;
    protected int height = 0;
    protected int textureWidth = 0;
    protected int textureHeight = 0;
    /**
     * RGBA bytes for the four quad corners, four bytes per corner, copied into colorBuffer before
     * every draw.
     */
    protected byte[] colors;
    /**
     * Scale factors in 16.16 fixed point as glScalex reads them, so 65536 is 1.0 and 98304 is 1.5.
     */
    protected int scaleY = 65536;
    protected int scaleX = 65536;
    /**
     * Angle handed to glRotatex, which reads it as 16.16 fixed-point degrees; the pivot is the
     * point it turns about, in the same space as the draw position.
     */
    protected int rotation = 0;
    protected int pivotY = 0;
    protected int pivotX = 0;
    /**
     * Four x,y corners as shorts, rewritten on each draw to pick the orientation; the short type
     * bounds a side to 32767.
     */
    protected short[] vertices = new short[8];
    protected ShortBuffer vertexBuffer = GlState.toShortBuffer(vertices);
    /**
     * Index list for the triangle strip; the constructor sets the first six entries.
     */
    protected byte[] indices = new byte[9];
    /**
     * Four u,v pairs, one per corner, in the same order as the corners in vertices.
     */
    protected float[] texCoords = new float[8];
    /**
     * Direct native-order buffers that GL reads; each draw puts the matching array into them and
     * rewinds to position 0.
     */
    protected ByteBuffer indexBuffer;
    protected FloatBuffer texCoordBuffer;
    protected ByteBuffer colorBuffer;

    /**
     * Global mode: when on, sprites without flag 8 report and draw at twice their size.
     */
    private static boolean doubleSize;
    private static BitmapFactory.Options decodeOptions;
    /**
     * 16 KB scratch space handed to BitmapFactory as inTempStorage, so every decode reuses it.
     */
    private static byte[] decodeBuffer;
    /**
     * Every sprite that has had a bitmap loaded and has not been released; the bulk texture calls
     * walk this list.
     */
    private static ArrayList<Sprite> loadedSprites;

    public Sprite() {
        // Wraps the arrays in direct buffers once, so the draw calls can pass them to GL without
        // allocating.
        indexBuffer = toByteBuffer(indices);
        texCoordBuffer = toFloatBuffer(texCoords);
        colors = new byte[16];
        colorBuffer = toByteBuffer(colors);
        // Corners 0, 1, 2 and 2, 3, 0 form the two triangles of the quad.
        indices[0] = 0; indices[1] = 1; indices[2] = 2;
        indices[3] = 2; indices[4] = 3; indices[5] = 0;
        flags = 0;
        // Writes opaque white to all four corners and leaves bit 1 clear, so a new sprite draws
        // its texture untinted.
        setColor(this, -1, -1, -1, -1);
    }

    private static FloatBuffer toFloatBuffer(float[] arr) {
        // Four bytes per float; native byte order is what GL expects for client arrays.
        ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(arr);
        // Rewinds so GL reads from the first element.
        fb.position(0);
        return fb;
    }

    private static ByteBuffer toByteBuffer(byte[] arr) {
        ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 1);
        bb.order(ByteOrder.nativeOrder());
        bb.put(arr);
        bb.position(0);
        return bb;
    }

    private static void uploadTexture(Sprite s, Bitmap bmp) {
        if (GlState.gl != null) {
            // Fills textureIds[0] with a new name and binds it, so the texImage2D and parameters
            // that follow apply to it; when GlState.gl is null nothing is uploaded and textureIds
            // keeps its value.
            GlState.gl.glGenTextures(s.textureIds.length, s.textureIds, 0);
            GlState.gl.glBindTexture(GL10.GL_TEXTURE_2D, s.textureIds[0]);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
            // Linear filtering with clamped edges, so samples near the texture border do not wrap
            // to the opposite side.
            GlState.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GlState.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GlState.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GlState.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        }
    }

    /**
     * Global switch read by every size query and draw, so changing it affects all sprites at once.
     */
    public static void setDoubleSize(boolean on) {
        doubleSize = on;
    }

    // Writes an ARGB colour as R, G, B, A bytes into the given vertex slot.
    public static void putIntAt(byte[] arr, int index, int value) {
        // Slot 2 starts at byte 8; the value 0x80FF0000 there becomes the bytes 255, 0, 0, 128.
        int ti = index * 4;
        arr[ti + 0] = (byte) ((value >> 16) & 0xFF);
        arr[ti + 1] = (byte) ((value >> 8) & 0xFF);
        arr[ti + 2] = (byte) ((value >> 0) & 0xFF);
        arr[ti + 3] = (byte) ((value >> 24) & 0xFF);
    }

    public static int getDrawWidth(Sprite s) {
        // Flag 8 exempts a sprite from size doubling; otherwise a width of 100 reports 200.
        if (doubleSize && (s.flags & 8) == 0)
            return s.width << 1;
        return s.width;
    }

    public static int getDrawHeight(Sprite s) {
        // Same rule as getDrawWidth; the shift by one doubles the height.
        if (doubleSize && (s.flags & 8) == 0)
            return s.height << 1;
        return s.height;
    }

    /**
     * Stores the angle and the pivot; they take effect on the next drawRegion or drawRegionScaled
     * call.
     */
    public static void setRotation(Sprite s, int angle, int x, int y) {
        s.rotation = 360 * (angle / 256);
        s.pivotX = x;
        s.pivotY = y;
    }

    /**
     * Factors are 16.16 fixed point; 65536 on both axes makes the draw skip its scale step.
     */
    public static void setScale(Sprite s, int scaleX, int scaleY) {
        s.scaleX = scaleX;
        s.scaleY = scaleY;
    }

    public static void resetRotation(Sprite s) {
        s.rotation = 0;
        s.pivotX = 0;
        s.pivotY = 0;
    }

    public static void resetScale(Sprite s) {
        s.scaleX = 65536;
        s.scaleY = 65536;
    }

    /**
     * Each argument is a whole ARGB colour for one corner, written to slots 0 to 3 in order by
     * putIntAt.
     */
    public static void setColor(Sprite s, int r, int g, int b, int a) {
        boolean b0 = true;
        boolean b1 = true;
        boolean b2 = true;
        boolean b3 = true;

        // Only all four equal to -1 (0xFFFFFFFF, opaque white) counts as untinted; any other mix
        // sets bit 1, so drawing multiplies the texture by the corner colours.
        if(r == -1 && g == -1 && b == -1 && a == -1){
            b0 = false;
            b1 = false;
            b2 = false;
            b3 = false;
        }

        if(b0 || b1 || b2 || b3) {
            s.flags |= 1;
        } else {
            s.flags &= ~1;
        }
        putIntAt(s.colors, 0, r);
        putIntAt(s.colors, 1, g);
        putIntAt(s.colors, 2, b);
        putIntAt(s.colors, 3, a);
    }

    public static void resetColor(Sprite s) {
        setColor(s, -1, -1, -1, -1);
        s.flags &= ~1;
    }

    public static void clearFlag16(Sprite s) {
        s.flags &= ~0x10;
    }

    /**
     * True clears flag 8 so the sprite follows double-size mode; false exempts it.
     */
    public static void followDoubleSize(Sprite s, boolean follow) {
        if(follow){
            s.flags &= ~8;
        } else {
            s.flags |= 8;
        }
    }

    /**
     * Must run before loadBitmap, release, deleteAllTextures or reloadAll, which use these statics
     * without null checks; it also turns double-size mode off and starts a new, empty registry.
     */
    public static void initCaches() {
        loadedSprites = new ArrayList<Sprite>();
        decodeBuffer = new byte[16384];
        decodeOptions = new BitmapFactory.Options();
        doubleSize = false;
    }

    /**
     * Drops the registry and the decode scratch without deleting any GL texture; loading or
     * releasing after this needs initCaches again.
     */
    public static void clearCaches() {
        if (loadedSprites != null) {
            loadedSprites.clear();
            loadedSprites = null;
        }
        decodeBuffer = null;
        decodeOptions = null;
    }

    public static void release(Sprite s) {
        // A sprite whose vertices are null has already been released, so a second call returns at
        // once; a null sprite is ignored too.
        if (s == null || s.vertices == null) {
            return;
        }
        if (GlState.gl != null) {
            // An exception from texture deletion is swallowed, so the arrays are still cleared and
            // the sprite still leaves the registry.
            try {
                GlState.gl.glDeleteTextures(s.textureIds.length, s.textureIds, 0);
            } catch (Exception e) {
            }
        }
        // Drawing reads all of these, so a released sprite must not be drawn again.
        s.vertices = null;
        s.indices = null;
        s.texCoords = null;
        s.colors = null;
        s.vertexBuffer = null;
        s.indexBuffer = null;
        s.texCoordBuffer = null;
        s.colorBuffer = null;
        s.textureIds = null;
        loadedSprites.remove(s);
    }

    /**
     * Deletes the GL texture of each registered, unreleased sprite but keeps every sprite in the
     * list with its textureIds values, so reloadAll can later upload fresh textures for the same
     * sprites.
     */
    public static void deleteAllTextures() {
        int size = loadedSprites.size();
        Sprite s;
        for (int i = 0; i < size; ++i) {
            s = loadedSprites.get(i);
            if (s.vertices != null && GlState.gl != null) {
                try {
                    GlState.gl.glDeleteTextures(s.textureIds.length, s.textureIds, 0);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Shows progress, re-decodes each registered sprite whose imageId is not negative from
     * ResourceCache frames, and then dismisses progress; the catch covers the whole loop, so
     * dismiss runs even after a failed load.
     */
    public static void reloadAll() {
        ArrayList<Sprite> sprites = loadedSprites;
        ProgressManager.show();

        try {
            int i = 0;

            // The size is read once; every sprite here is already registered, so loadBitmap adds
            // nothing and the count stays the same.
            for (int sprites_size = sprites.size(); i < sprites_size; ++i) {
                Sprite sprite;
                if ((sprite = sprites.get(i)).imageId >= 0) {
                    Object[] frames = ResourceCache.loadFrames(sprite.imageId);
                    if (frames != null) {
                        if (frames.length > 1)
                            new StringBuilder("more than 1 pnd data for image of id=").append(sprite.imageId);
                        // Each non-null frame is loaded into the same sprite, so with several
                        // frames the last one decoded sets the texture and the size.
                        for (int j = 0; j < frames.length; ++j) {
                            if (frames[j] != null) {
                                loadBitmap(sprite, j, (byte[]) frames[j]);
                                // Clears the array slot once its bytes are decoded.
                                frames[j] = null;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        ProgressManager.dismiss();
    }

    /**
     * imgData must hold an image BitmapFactory can decode, since its width and height are read
     * straight from the result.
     */
    public static void loadBitmap(Sprite s, int frame, byte[] imgData) {
        int imgLen = imgData.length;
        Bitmap.Config config;
        decodeOptions.inDither = false;
        decodeOptions.inPurgeable = true;
        decodeOptions.inInputShareable = true;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The options object is shared and set again on each call; inTempStorage reuses the 16 KB
        // scratch buffer.
        decodeOptions.inTempStorage = decodeBuffer;
        Bitmap bmp = BitmapFactory.decodeByteArray(imgData, 0, imgLen, decodeOptions);
        s.width = bmp.getWidth();
        s.height = bmp.getHeight();
        // Texture sides are rounded up to a power of two, at most 1024.
        int w = s.width;
        int w2 = 0;
        int w3 = 1;
        // Tries 2, 4, 8 up to 1024 (shifts 1 to 10) and takes the first side that fits: width 100
        // stops at 128, width 1 gives 2, and width 1500 falls through to 1024.
        while (true) {
            if (w3 > 10) {
                w2 = 1024;
                break;
            }
            w2 = 1 << w3;
            if (w <= w2) {
                break;
            }
            w3++;
        }
        s.textureWidth = w2;
        int h2 = 0;
        int h = s.height;
        int h3 = 1;

        // Same search for the height: 64 stays 64 and 65 becomes 128.
        while (true) {
            if (h3 > 10) {
                h2 = 1024;
                break;
            }
            h2 = 1 << h3;
            if (h <= h2) {
                break;
            }

            h3++;
        }
        s.textureHeight = h2;

        // A null config falls back to ARGB_8888 for the padded copy.
        config = bmp.getConfig();
        // Sides that are already powers of two upload directly; otherwise the pixels are copied to
        // the top-left of a larger bitmap, so a 100 by 50 image sits in a 128 by 64 texture and
        // its right edge is at u 100/128.
        if (s.width == s.textureWidth && s.height == s.textureHeight) {
            uploadTexture(s, bmp);
        } else {
            Bitmap padded;
            if (config != null) {
                padded = Bitmap.createBitmap(s.textureWidth, s.textureHeight, config);
            } else {
                padded = Bitmap.createBitmap(s.textureWidth, s.textureHeight, Bitmap.Config.ARGB_8888);
            }
            // A side above 1024 is cut to the texture, so its pixels past 1024 are dropped.
            int maxY = Math.min(s.height, s.textureHeight);
            int maxX = Math.min(s.width, s.textureWidth);
            for (int y = 0; y < maxY; y++) {
                for (int x = 0; x < maxX; x++) {
                    padded.setPixel(x, y, bmp.getPixel(x, y));
                }
            }
            // The padded copy is recycled right after the upload, because texImage2D has copied
            // its pixels into GL.
            uploadTexture(s, padded);
            padded.recycle();
        }
        // Registers once, so reloading a sprite that is already registered keeps a single entry.
        if (!loadedSprites.contains(s)) {
            loadedSprites.add(s);
        }
        bmp.recycle();
    }

    public static void setAlphaEnabled(Sprite s, boolean b) {
        if (b) {
            s.flags |= 32;
        } else {
            s.flags &= ~32;
        }
    }

    /**
     * Draws the region of the texture at srcX, srcY, width by height, as a width by height quad at
     * (x, y), oriented by transform; a matrix must have been pushed before the call, since it is
     * popped and pushed again below.
     */
    public static void drawRegion(GlDrawer dr, Sprite s, int x, int y, int srcX, int srcY, int width, int height, int transform) {
        GL10 gl = dr.gl;

        float texWidth = s.textureWidth;
        float texHeight = s.textureHeight;
        float texX = srcX;
        float texY = srcY;
        // Coordinates are inset half a texel on each side, so linear filtering samples texel
        // centres inside the region: srcX 0 and width 32 on a 64-wide texture give u from 0.5/64
        // to 31.5/64.
        float texCoorX1 = (texX + 0.5F) / texWidth;
        float texCoorY1 = (texY + 0.5F) / texHeight;
        float texCoorX2 = (texX + width -0.5F) / texWidth;
        float texCoorY2 = (texY + height -0.5F) / texHeight;

        // Each case lists the corners paired with the texture corners (u1,v1), (u1,v2), (u2,v2),
        // (u2,v1): case 0 keeps the image as is, 1 flips it vertically, 2 mirrors it horizontally,
        // 3 turns it 180 degrees, and 4 to 7 swap the image axes inside the same width by height
        // quad; any other value keeps the previous draw's corners.
        switch (transform) {
            default:
                break;
            case 0:
                s.vertices[0] = 0;
                s.vertices[1] = 0;
                s.vertices[2] = 0;
                s.vertices[3] = (short) height;
                s.vertices[4] = (short) width;
                s.vertices[5] = (short) height;
                s.vertices[6] = (short) width;
                s.vertices[7] = 0;
                break;
            case 1:
                s.vertices[0] = 0;
                s.vertices[1] = (short) height;
                s.vertices[2] = 0;
                s.vertices[3] = 0;
                s.vertices[4] = (short) width;
                s.vertices[5] = 0;
                s.vertices[6] = (short) width;
                s.vertices[7] = (short) height;
                break;
            case 2:
                s.vertices[0] = (short) width;
                s.vertices[1] = 0;
                s.vertices[2] = (short) width;
                s.vertices[3] = (short) height;
                s.vertices[4] = 0;
                s.vertices[5] = (short) height;
                s.vertices[6] = 0;
                s.vertices[7] = 0;
                break;
            case 3:
                s.vertices[0] = (short) width;
                s.vertices[1] = (short) height;
                s.vertices[2] = (short) width;
                s.vertices[3] = 0;
                s.vertices[4] = 0;
                s.vertices[5] = 0;
                s.vertices[6] = 0;
                s.vertices[7] = (short) height;
                break;
            case 4:
                s.vertices[0] = 0;
                s.vertices[1] = 0;
                s.vertices[2] = (short) width;
                s.vertices[3] = 0;
                s.vertices[4] = (short) width;
                s.vertices[5] = (short) height;
                s.vertices[6] = 0;
                s.vertices[7] = (short) height;
                break;
            case 5:
                s.vertices[0] = (short) width;
                s.vertices[1] = 0;
                s.vertices[2] = 0;
                s.vertices[3] = 0;
                s.vertices[4] = 0;
                s.vertices[5] = (short) height;
                s.vertices[6] = (short) width;
                s.vertices[7] = (short) height;
                break;
            case 6:
                s.vertices[0] = 0;
                s.vertices[1] = (short) height;
                s.vertices[2] = (short) width;
                s.vertices[3] = (short) height;
                s.vertices[4] = (short) width;
                s.vertices[5] = 0;
                s.vertices[6] = 0;
                s.vertices[7] = 0;
                break;
            case 7:
                s.vertices[0] = (short) width;
                s.vertices[1] = (short) height;
                s.vertices[2] = 0;
                s.vertices[3] = (short) height;
                s.vertices[4] = 0;
                s.vertices[5] = 0;
                s.vertices[6] = (short) width;
                s.vertices[7] = 0;
                break;
        }

        // Copies this draw's corners into the direct buffer and rewinds it for glVertexPointer.
        s.vertexBuffer.put(s.vertices);
        s.vertexBuffer.position(0);

        s.texCoords[0] = texCoorX1;
        s.texCoords[1] = texCoorY1;
        s.texCoords[2] = texCoorX1;
        s.texCoords[3] = texCoorY2;
        s.texCoords[4] = texCoorX2;
        s.texCoords[5] = texCoorY2;
        s.texCoords[6] = texCoorX2;
        s.texCoords[7] = texCoorY1;

        s.texCoordBuffer.put(s.texCoords);
        s.texCoordBuffer.position(0);
        // Colours are copied on every draw, so a setColor change shows on the next draw.
        s.colorBuffer.put(s.colors);
        s.colorBuffer.position(0);

        gl = dr.gl;
        // Popping and then pushing restores the matrix saved at the stack top and saves it again,
        // so each draw starts from that matrix and the stack depth does not change.
        gl.glPopMatrix();
        gl.glPushMatrix();

        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        // With bit 1, each texel's colour is multiplied by the corner colour while alpha comes
        // from the texture; without it the texture is drawn unchanged.
        if ((s.flags & 1) != 0) {
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE);
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_MODULATE);
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA, GL10.GL_REPLACE);
        } else {
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
        }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, s.textureIds[0]);
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, s.colorBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, s.texCoordBuffer);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glVertexPointer(2, GL10.GL_SHORT, 0, s.vertexBuffer);

        float pivotX = s.pivotX;
        float pivotY = s.pivotY;
        // GL applies the last transform to the vertices first, so a corner is moved to (x, y),
        // then doubled, then scaled, then rotated about the pivot.
        gl.glTranslatef(pivotX, pivotY, 0f);
        gl.glRotatex(s.rotation, 0, 0, 65536);
        gl.glTranslatef(-pivotX, -pivotY, 0f);
        // Skipped when both factors are exactly 1.0. In double-size mode the scale centre is (x +
        // width, y + height); otherwise it is the centre of the quad.
        if (s.scaleX != 0x10000 || s.scaleY != 0x10000) {
            float px, py;
            if (doubleSize && (s.flags & 8) == 0) {
                px = x + width;
                py = y + height;
            } else {
                // Width 40 at x 10 scales about x 30.
                px = (width >> 1) + x;
                py = (height >> 1) + y;
            }
            gl.glTranslatef(px, py, 0f);
            gl.glScalex(s.scaleX, s.scaleY, 65536);
            gl.glTranslatef(-px, -py, 0f);
        }
        // Double-size mode draws at double size around the target position.
        if (doubleSize && (s.flags & 8) == 0) {
            float px, py;
            px = x;
            py = y;
            gl.glTranslatef(px, py, 0f);
            // 0x20000 is 2.0 in fixed point, and the translation pair keeps (x, y) in place, so
            // with x 10 a corner at local 20 lands at 10 + 2 * 20 = 50 instead of 30.
            gl.glScalex(0x20000, 0x20000, 0x10000);
            gl.glTranslatef(-px, -py, 0f);
        }
        gl.glTranslatef(x, y, 0f);
        s.indexBuffer.put(s.indices);
        s.indexBuffer.position(0);

        gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, s.indices.length, GL10.GL_UNSIGNED_BYTE, s.indexBuffer);

        // Switches the three client arrays off again, so GL stops reading this sprite's buffers
        // after the draw.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Like drawRegion, but stretches the srcWidth by srcHeight region over the rectangle from (x1,
     * y1) to (x2, y2); with x1 10 and x2 50 the quad is 40 wide, whatever srcWidth is.
     */
    public static void drawRegionScaled(GlDrawer dr, Sprite s, int x1, int y1, int x2, int y2, int srcX, int srcY, int srcWidth, int srcHeight, int transform) {
        GL10 gl = dr.gl;
        float texWidth = s.textureWidth;
        float texHeight = s.textureHeight;
        float texX = srcX, texY = srcY;
        float texCoorX1 = (texX + 0.5F) / texWidth;
        float texCoorY1 = (texY + 0.5F) / texHeight;
        float texCoorX2 = (texX + srcWidth - 2.5F) / texWidth;
        float texCoorY2 = (texY + srcHeight - 2.5F) / texHeight;
        // Here x and y are the quad's side lengths, not a position.
        float x = x2 - x1;
        float y = y2 - y1;

        // Same corner layouts per transform as in drawRegion, with x and y as the sides.
        switch (transform) {
            default:
                break;
            case 0:
                s.vertices[0] = 0;
                s.vertices[1] = 0;
                s.vertices[2] = 0;
                s.vertices[3] = (short) y;
                s.vertices[4] = (short) x;
                s.vertices[5] = (short) y;
                s.vertices[6] = (short) x;
                s.vertices[7] = 0;
                break;
            case 1:
                s.vertices[0] = 0;
                s.vertices[1] = (short) y;
                s.vertices[2] = 0;
                s.vertices[3] = 0;
                s.vertices[4] = (short) x;
                s.vertices[5] = 0;
                s.vertices[6] = (short) x;
                s.vertices[7] = (short) y;
                break;
            case 2:
                s.vertices[0] = (short) x;
                s.vertices[1] = 0;
                s.vertices[2] = (short) x;
                s.vertices[3] = (short) y;
                s.vertices[4] = 0;
                s.vertices[5] = (short) y;
                s.vertices[6] = 0;
                s.vertices[7] = 0;
                break;
            case 3:
                s.vertices[0] = (short) x;
                s.vertices[1] = (short) y;
                s.vertices[2] = (short) x;
                s.vertices[3] = 0;
                s.vertices[4] = 0;
                s.vertices[5] = 0;
                s.vertices[6] = 0;
                s.vertices[7] = (short) y;
                break;
            case 4:
                s.vertices[0] = 0;
                s.vertices[1] = 0;
                s.vertices[2] = (short) x;
                s.vertices[3] = 0;
                s.vertices[4] = (short) x;
                s.vertices[5] = (short) y;
                s.vertices[6] = 0;
                s.vertices[7] = (short) y;
                break;
            case 5:
                s.vertices[0] = (short) x;
                s.vertices[1] = 0;
                s.vertices[2] = 0;
                s.vertices[3] = 0;
                s.vertices[4] = 0;
                s.vertices[5] = (short) y;
                s.vertices[6] = (short) x;
                s.vertices[7] = (short) y;
                break;
            case 6:
                s.vertices[0] = 0;
                s.vertices[1] = (short) y;
                s.vertices[2] = (short) x;
                s.vertices[3] = (short) y;
                s.vertices[4] = (short) x;
                s.vertices[5] = 0;
                s.vertices[6] = 0;
                s.vertices[7] = 0;
                break;
            case 7:
                s.vertices[0] = (short) x;
                s.vertices[1] = (short) y;
                s.vertices[2] = 0;
                s.vertices[3] = (short) y;
                s.vertices[4] = 0;
                s.vertices[5] = 0;
                s.vertices[6] = (short) x;
                s.vertices[7] = 0;
                break;
        }

        s.vertexBuffer.put(s.vertices);
        s.vertexBuffer.position(0);

        s.texCoords[0] = texCoorX1;
        s.texCoords[1] = texCoorY1;
        s.texCoords[2] = texCoorX1;
        s.texCoords[3] = texCoorY2;
        s.texCoords[4] = texCoorX2;
        s.texCoords[5] = texCoorY2;
        s.texCoords[6] = texCoorX2;
        s.texCoords[7] = texCoorY1;

        s.texCoordBuffer.put(s.texCoords);
        s.texCoordBuffer.position(0);
        s.colorBuffer.put(s.colors);
        s.colorBuffer.position(0);

        gl = dr.gl;
        gl.glPopMatrix();
        gl.glPushMatrix();

        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        if ((s.flags & 1) != 0) {
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE);
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_MODULATE);
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA, GL10.GL_REPLACE);
        } else {
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
        }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, s.textureIds[0]);
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, s.colorBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, s.texCoordBuffer);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glVertexPointer(2, GL10.GL_SHORT, 0, s.vertexBuffer);

        float pivotX = s.pivotX;
        float pivotY = s.pivotY;
        gl.glTranslatef(pivotX, pivotY, 0f);
        gl.glRotatex(s.rotation, 0, 0, 65536);
        gl.glTranslatef(-pivotX, -pivotY, 0f);
        if (s.scaleX != 0x10000 || s.scaleY != 0x10000) {
            float px, py;

            // The scale centre is the midpoint only in double-size mode with flag 8 set (x1 10, x2 50
            // gives 30); otherwise it is the corner (x2, y2).
            if (doubleSize) {
                if ((s.flags & 8) != 0) {
                    px = (x2 + x1) >> 1;
                    py = (y2 + y1) >> 1;
                } else {
                    px = x2;
                    py = y2;
                }
            } else {
                px = x2;
                py = y2;
            }

            gl.glTranslatef(px, py, 0f);
            gl.glScalex(s.scaleX, s.scaleY, 65536);
            gl.glTranslatef(-px, -py, 0f);
        }

        // Double-size mode draws at double size around the target position.
        if (doubleSize && (s.flags & 8) == 0) {
            float px, py;

            px = x1;
            py = y1;
            gl.glTranslatef(px, py, 0f);
            gl.glScalex(0x20000, 0x20000, 0x10000);
            gl.glTranslatef(-px, -py, 0f);
        }

        // The quad's origin is (x1, y1), applied before the double-size and scale steps above act
        // on the vertices.
        gl.glTranslatef(x1, y1, 0f);
        s.indexBuffer.put(s.indices);
        s.indexBuffer.position(0);

        gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, s.indices.length, GL10.GL_UNSIGNED_BYTE, s.indexBuffer);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    public static boolean isDoubleSize() {
        return doubleSize;
    }
}
