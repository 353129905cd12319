/*
 * Draws untextured solid quads, quads with a colour per corner, and a rectangular outline 10 units
 * high through OpenGL ES 1.x fixed-function calls. A GlDrawer only wraps a GL10 instance, and
 * every draw method is static and takes the drawer. Each draw writes coordinates into a shared
 * static short array, copies it into its direct buffer, rewinds it, and issues glDrawElements with
 * byte indices. initBuffers must run before any draw, and releaseBuffers nulls every buffer. After
 * that, draws fail until initBuffers runs again. Each draw pops and then pushes the matrix, so a
 * matrix must already have been pushed.
 */
package com.VelmeTec.draw;

import com.VelmeTec.Sprite;
import com.VelmeTec.gl.GlState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class GlDrawer
{
    // ---------------------------------------------------------------------------------- ///
    // ---------------------------------------------------------------------------------- ///
    /// ----------------------------------------------------------------------- COLOR --- ///
    // ---------------------------------------------------------------------------------- ///
    // ---------------------------------------------------------------------------------- ///

    ///Currently selected color
    public static int   currentColor;

    // ---------------------------------------------------------------------------------- ///
    // ---------------------------------------------------------------------------------- ///
    /// ----------------------------------------------------------------------- ATTR --- ///
    // ---------------------------------------------------------------------------------- ///
    // ---------------------------------------------------------------------------------- ///

    ///Quad elements
    private static short[]             quadVerts;
    /**
     * This buffer is a direct copy of quadVerts that GL reads, so it must be refilled with put
     * after the array changes.
     */
    private static ShortBuffer         quadVertBuf;

    private static short[]             frameVerts;
    private static ShortBuffer         frameVertBuf;

    private static short[]             arcVerts;
    private static ShortBuffer         arcVertBuf;

    private static short[]             ovalVerts;
    private static ShortBuffer         ovalVertBuf;

    private static ByteBuffer          quadIndexBuf;
    private static byte[]              quadIndices;

    private static ByteBuffer          frameIndexBuf;
    private static byte[]              frameIndices;

    ///Spare variables
    private static int[]               spareInts;

    ///Color buffer
    private static byte[]              colorBytes;
    private static ByteBuffer          colorBuf;

    private static byte[]              ovalIndices;
    private static ByteBuffer          ovalIndexBuf;


    ///The current GL instance
    public GL10 gl = null;

    // ---------------------------------------------------------------------------------- ///
    // ---------------------------------------------------------------------------------- ///
    /// ----------------------------------------------------------------- MNGM-STATIC --- ///
    // ---------------------------------------------------------------------------------- ///
    // ---------------------------------------------------------------------------------- ///

    ///Constructor
    private GlDrawer(GL10 gl)
    {
        // -- 0. Copy the GL Instance -- ///
        this.gl           = gl;
    }

    ///@static
    public static GlDrawer wrap(GL10 gl)
    {
        // Each call makes a new drawer that holds the given GL10; the drawer keeps no other state.
        return new GlDrawer(gl);
    }

    public static void initBuffers()
    {
        ///Other
        currentColor = -1;

        // currentColor of -1 reads as 0xFFFFFFFF in the ARGB layout that setColor decodes, which
        // is opaque white.
        spareInts = new int[4];

        ///Normal quad indices
        quadIndices = new byte[6];

        // Drawn as a fan around vertex 0, these six indices give triangles 0-1-2 and 0-2-3, which
        // cover the rectangle, plus zero-area triangles from the repeated vertices.
        quadIndices[0] = 0;
        quadIndices[1] = 1;
        quadIndices[2] = 2;
        quadIndices[3] = 2;
        quadIndices[4] = 3;
        quadIndices[5] = 0;

        // GL10 pointer calls on Android take direct buffers. Native byte order lets GL read the
        // values as written, and position(0) makes it read from the first byte.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(quadIndices.length * 1);
        byteBuf.order(ByteOrder.nativeOrder());
        byteBuf.put(quadIndices);
        byteBuf.position(0);
        quadIndexBuf = byteBuf;

        quadVerts     = new short[8];
        // toShortBuffer copies the array into a new direct buffer of length*2 bytes. Later writes
        // to quadVerts reach GL only after another put.
        quadVertBuf   = GlState.toShortBuffer(quadVerts);

        // 720 shorts hold 360 x,y pairs; arcVerts below holds 176 pairs, and frameVerts holds 8.
        ovalVerts     = new short[720];
        ovalVertBuf   = GlState.toShortBuffer(ovalVerts);

        arcVerts      = new short[352];
        arcVertBuf    = GlState.toShortBuffer(arcVerts);

        frameVerts    = new short[16];
        frameVertBuf   = GlState.toShortBuffer(frameVerts);

        // The 16 bytes are four RGBA bytes for each of the four quad corners, matching the
        // glColorPointer call in drawQuadColors.
        colorBytes     = new byte[16];
        ByteBuffer byteBufColor = ByteBuffer.allocateDirect(colorBytes.length * 1);
        byteBufColor.order(ByteOrder.nativeOrder());
        byteBufColor.put(colorBytes);
        byteBufColor.position(0);
        colorBuf = byteBufColor;

        // -- Rendering setup

        ovalIndices  = new byte[704];
        ByteBuffer byteBufOval = ByteBuffer.allocateDirect(ovalIndices.length * 1);
        byteBufOval.order(ByteOrder.nativeOrder());
        byteBufOval.put(ovalIndices);
        byteBufOval.position(0);
        ovalIndexBuf = byteBufOval;

        // Drawn as GL_LINES, indices 0..7 pair up as 0-1, 2-3, 4-5 and 6-7, giving the four
        // separate edges of the frame.
        frameIndices    = new byte[8];
        frameIndices[0] = 0;
        frameIndices[1] = 1;
        frameIndices[2] = 2;
        frameIndices[3] = 3;
        frameIndices[4] = 4;
        frameIndices[5] = 5;
        frameIndices[6] = 6;
        frameIndices[7] = 7;
        ByteBuffer byteBufFrame = ByteBuffer.allocateDirect(frameIndices.length * 1);
        byteBufFrame.order(ByteOrder.nativeOrder());
        byteBufFrame.put(frameIndices);
        byteBufFrame.position(0);
        frameIndexBuf = byteBufFrame;

    }

    // ---------------------------------------------------------------------------------- ///
    // ---------------------------------------------------------------------------------- ///
    /// ----------------------------------------------------------------- DRAW-COLOR --- ///
    // ---------------------------------------------------------------------------------- ///
    // ---------------------------------------------------------------------------------- ///

    ///Set the current drawing color
    public static void setColor(GlDrawer drawer, int color)
    {
        // glColor4x takes 16.16 fixed-point values, so each 8-bit channel is moved into bits 8-15.
        // For 0xFF336699 this gives red 0x3300, green 0x6600, blue 0x9900 and alpha 0xFF00, and
        // full intensity 0xFF00 is just under 1.0.
        currentColor = color;
        drawer.gl.glColor4x( ((color>>8) & 0x0000FF00),
                             ((color) & 0x0000FF00),
                             (((color << 8) & 0x0000FF00)),
                             (((color>>16) & 0x0000FF00)) );
    }

    ///Set the current drawing color using separate channels
    public static void setColorRgb(GlDrawer drawer, int r, int g, int b)
    {
        // Masking keeps each channel within 0-255, so r=300 becomes 44. Alpha is always opaque,
        // both in currentColor and in the 0xFF00 passed to GL.
        r &= 0xFF;
        g &= 0xFF;
        b &= 0xFF;
        currentColor = (0xFF000000) | (r << 16) | (g << 8) | (b);

        //Set the resulting color
        drawer.gl.glColor4x( (r << 8), (g << 8), (b << 8), 0x0000FF00 );
    }

    // ---------------------------------------------------------------------------------- ///
    // ---------------------------------------------------------------------------------- ///
    /// ---------------------------------------------------------------- DRAW-GL-QUAD --- ///
    // ---------------------------------------------------------------------------------- ///
    // ---------------------------------------------------------------------------------- ///

    ///Draw a simple quad
    public static void drawQuad(GlDrawer drawer, int x, int y, int width, int height)
    {
      //The graphics Object
      GL10 gl = drawer.gl;

      //Change vertex labels
      quadVerts[0] = (short)(x);                  //Label 0
      // Corners go (x,y), (x,y+h), (x+w,y+h), (x+w,y); for x=10, y=20, w=100, h=50 this gives
      // (10,20), (10,70), (110,70), (110,20). The short casts wrap values outside -32768..32767.
      quadVerts[1] = (short)(y);

      quadVerts[2] = (short)(x);                  //Label 1
      quadVerts[3] = (short)(y + height);

      quadVerts[4] = (short)(x + width);          //Label 2
      quadVerts[5] = (short)(y + height);

      quadVerts[6] = (short)(x + width);          //Label 3
      quadVerts[7] = (short)(y);

      //Assign array data to buffer
      quadVertBuf.put(quadVerts);
                  // put advances the position to 8, and a put from there would overflow. Rewinding
                  // lets the next draw overwrite from the start and lets GL read from the first
                  // vertex.
                  quadVertBuf.position(0);

      // Specifies the location and data format of an array of vertex
      // coordinates to use when rendering.
      gl.glDisable(GL10.GL_TEXTURE_2D);
      // No color array is enabled, so every vertex takes the current glColor value.
      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

      //reset matrix
      drawer.gl.glPopMatrix();
      // The pop drops any transforms applied since the last push, and the push saves that matrix
      // again. The quad is therefore drawn with the previously saved matrix.
      drawer.gl.glPushMatrix();

      // -- Setting the pointer
      gl.glVertexPointer(2, GL10.GL_SHORT, 0, quadVertBuf);

      //Draw indices...
      quadIndexBuf.put(quadIndices);
      // The index buffer is rewound so glDrawElements reads its six indices from the start.
      quadIndexBuf.position(0);
      gl.glDrawElements(GL10.GL_TRIANGLE_FAN, quadIndices.length, GL10.GL_UNSIGNED_BYTE, quadIndexBuf);

      //-Reset texture
      gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
      // Texturing is left enabled on exit whatever its state was on entry, and the vertex array is
      // left disabled.
      gl.glEnable(GL10.GL_TEXTURE_2D);

    }

    ///Draw a quad with an alpha value
    public static void drawQuadAlpha(GlDrawer drawer, int x, int y, int width, int height, int color, int alpha)
    {
        // -- Save color --- ///
        int save_color = currentColor;

        // -- Set color --- ///
        color = alpha<<24 | (color&0x00FFFFFF);
        // The alpha is not masked, but the shift keeps only its low byte: alpha 128 with
        // 0x00FF0000 gives 0x80FF0000, and alpha 300 gives 0x2C in the top byte. The alpha only
        // changes output while GL blending is on, which this class never sets.
        currentColor = color;

        // -- Set color -- ///
        drawer.gl.glColor4x( ((color>> 8) & 0x0000FF00),
                             ((color) & 0x0000FF00),
                             (((color << 8) & 0x0000FF00)),
                             (((color>>16) & 0x0000FF00)) );

        // -- Draw the quad -- ///
        drawQuad(drawer, x, y, width, height);

        // -- Restore color -- ///
        currentColor = save_color;

        //Set gl color
        drawer.gl.glColor4x( ((save_color>> 8) & 0x0000FF00),
                             ((save_color) & 0x0000FF00),
                             (((save_color << 8) & 0x0000FF00)),
                             (((save_color>>16) & 0x0000FF00)) );
    }

    ///Draw a colored quad
    public static void drawQuadColors(GlDrawer drawer, int x, int y, int width, int height, int color0, int color1, int color2, int color3)
    {
        //The graphics Object
        GL10 gl = drawer.gl;

        //Change vertex labels
        quadVerts[0] = (short)(x);                  //Label 0
        // The corner order matches drawQuad, so the same fan indices cover the rectangle.
        quadVerts[1] = (short)(y);

        quadVerts[2] = (short)(x);                  //Label 1
        quadVerts[3] = (short)(y + height);

        quadVerts[4] = (short)(x + width);          //Label 2
        quadVerts[5] = (short)(y + height);

        quadVerts[6] = (short)(x + width);          //Label 3
        quadVerts[7] = (short)(y);

        // glColorPointer reads the color bytes as R,G,B,A for each vertex, so vertex n takes
        // colorBytes[4n] through colorBytes[4n+3].
        Sprite.putIntAt(colorBytes, 0,  color0);        //Color 0
        Sprite.putIntAt(colorBytes, 1,  color1);        //Color 1
        Sprite.putIntAt(colorBytes, 2,  color2);        //Color 2
        Sprite.putIntAt(colorBytes, 3,  color3);        //Color 3

        //Assign array data to buffer
        quadVertBuf.put(quadVerts);
        quadVertBuf.position(0);
        // Like the vertex buffer, the color buffer is refilled and rewound each call, because the
        // direct copy does not follow later changes to colorBytes.
        colorBuf.put(colorBytes);
        colorBuf.position(0);

        //
        // -- Setup openGL params
        //- Enable GL Client state -- few attributes to draw
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // With the color array on, glColor is ignored for this draw, and currentColor is left
        // unchanged by this method.
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        //reset matrix
        drawer.gl.glPopMatrix();
        // As in drawQuad, the quad is drawn with the matrix saved by the caller's earlier push.
        drawer.gl.glPushMatrix();

        //Pointer to vertex array
        gl.glVertexPointer(2, GL10.GL_SHORT, 0, quadVertBuf);
        // Four unsigned bytes per vertex with stride 0 means the colors are tightly packed, 16
        // bytes for the four corners.
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuf);

        //Draw indices...
        quadIndexBuf.put(quadIndices);
        quadIndexBuf.position(0);
        gl.glDrawElements(GL10.GL_TRIANGLE_FAN, quadIndices.length, GL10.GL_UNSIGNED_BYTE, quadIndexBuf);

        //-Reset texture
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        // Both client arrays are turned off, so a later drawQuad does not read stale colors from
        // colorBuf.
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);

    }

    // ---------------------------------------------------------------------------------- ///
    // ---------------------------------------------------------------------------------- ///
    /// --------------------------------------------------------- RELEASE-BUFFERS --- ///
    // ---------------------------------------------------------------------------------- ///
    // ---------------------------------------------------------------------------------- ///

    ///Release native buffers
    public static void releaseBuffers()
    {
        // Dropping these references lets the direct buffers be reclaimed. currentColor keeps its
        // value.
        spareInts        = null;

        quadVerts        = null;
        quadVertBuf      = null;

        ovalVerts        = null;
        ovalVertBuf      = null;

        frameVerts       = null;
        frameVertBuf     = null;

        quadIndices      = null;
        quadIndexBuf     = null;

        frameIndices     = null;
        frameIndexBuf    = null;

        colorBytes       = null;
        colorBuf         = null;

        arcVerts         = null;
        arcVertBuf       = null;

        ovalIndices      = null;
        ovalIndexBuf     = null;
    }

    // ---------------------------------------------------------------------------------- ///
    // ---------------------------------------------------------------------------------- ///
    /// ---------------------------------------------------------------- DRAW-FRAME --- ///
    // ---------------------------------------------------------------------------------- ///
    // ---------------------------------------------------------------------------------- ///

    ///Draw a simple frame - vertically is constant
    public static void drawFrame(GlDrawer drawer, int x, int y, int width)
    {
        //The graphics Object
        GL10 gl = drawer.gl;

        //Change vertex labels
        frameVerts[0]  = (short)(x);                  //Label 0
        // For x=5, y=5, width=40 the line pairs are (5,5)-(5,15), (5,15)-(45,15), (45,15)-(45,5)
        // and (45,5)-(5,5). These are the left, bottom, right and top edges.
        frameVerts[1]  = (short)(y);

        frameVerts[2]  = (short)(x);                  //Label 1
        frameVerts[3]  = (short)(y + 10);             // ATTR DRAW THICKNESS

        // GL_LINES takes separate pairs, so each shared corner is written twice to start the next
        // edge.
        frameVerts[4]  = frameVerts[2];               //Final label, same as 1
        frameVerts[5]  = frameVerts[3];

        frameVerts[6]  = (short)(x + width);          //Label 2
        frameVerts[7]  = (short)(y + 10);

        frameVerts[8]  = frameVerts[6];               //Final label, same as 2
        frameVerts[9]  = frameVerts[7];

        frameVerts[10] = (short)(x + width);          //Label 3
        frameVerts[11] = (short)(y);

        frameVerts[12] = frameVerts[10];              //Final label, same as 3
        frameVerts[13] = frameVerts[11];

        frameVerts[14] = frameVerts[0];               //Final label, same as 0
        frameVerts[15] = frameVerts[1];

        //Assign array data to buffer
        frameVertBuf.put(frameVerts);
        // The buffer is rewound so both the next put and GL's read start at the first coordinate.
        frameVertBuf.position(0);

        //- Enable GL Client state -- one attribute to draw
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        //reset matrix
        drawer.gl.glPopMatrix();
        // The outline uses the matrix saved by the caller's push, as the quad methods do.
        drawer.gl.glPushMatrix();

        //Pointer to vertex array
        gl.glVertexPointer(2, GL10.GL_SHORT, 0, frameVertBuf);

        //Draw indices...
        frameIndexBuf.put(frameIndices);
        frameIndexBuf.position(0);
        // Eight indices as GL_LINES make four segments, each drawn in the current glColor.
        gl.glDrawElements(GL10.GL_LINES, frameIndices.length, GL10.GL_UNSIGNED_BYTE, frameIndexBuf);

        //-Reset texture
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        // As in the quad methods, texturing is re-enabled on exit.
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }
}
