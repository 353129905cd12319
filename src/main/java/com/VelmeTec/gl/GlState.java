package com.VelmeTec.gl;

import com.VelmeTec.Sprite;
import com.VelmeTec.draw.GlDrawer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

//@STATIC-mode    - Only one state now

public final class GlState
{
    ///The current GL instance
    public static GL10 gl = null;

    ///Various depths for the components
    protected static float  depth;

    ///Renderer description
    private static String   rendererName;

    ///@static
    public static ShortBuffer toShortBuffer(short[] arr)
    {
        //a native short buffer to hold each position
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(arr.length * 2);
        // GL reads the direct buffer's raw bytes as platform shorts, so the byte order must be
        // native.
        byteBuf.order(ByteOrder.nativeOrder());
        ShortBuffer shortBuf = byteBuf.asShortBuffer();
        shortBuf.put(arr);
        // put() advanced the position to the end; GL reads from the current position, so rewind to
        // 0.
        shortBuf.position(0);
        return shortBuf;
    }

    ///Initialize the static state
    public static void init()
    {
        // Allocates the static buffers that every GlDrawer draw call writes into.
        GlDrawer.initBuffers();

        //starting camera distance
        depth   = -5.0F;

        //Initialize static fields
        Sprite.initCaches();
    }

    ///@instancer - Set the context as the GL of a different thread
    public static void setContext(GlDrawer drawer)
    {
        //Set context
        if (drawer != null) gl = drawer.gl;
        else                gl = null;
        
        //test renderer
        if (gl == null) rendererName = null;
        else            rendererName = gl.glGetString(GL10.GL_RENDERER).toLowerCase();
    }

    ///@instancer - Test if a renderer name starts with the current renderer
    public static boolean matchesRenderer(String renderer_b)
    {
        // Needs a prior setContext() with a non-null drawer: after release() rendererName is null
        // and startsWith throws NullPointerException. Both sides are lowercase, so "ABC def"
        // matches a current "abc".
        return renderer_b.toLowerCase().startsWith(rendererName);
    }

    ///@instancer - Release the state
    public static void release()
    {
        // getRenderer() returns null until the next setContext().
        gl = null;
        rendererName = null;
    }

    ///@instancer - Reset depth
    public static void resetDepth()
    {
        // Same starting distance that init() sets.
        depth = -5.0F;
    }

    ///@instancer - Retrieve the current renderer
    public static String getRenderer()
    {
        return rendererName;
    }
}
