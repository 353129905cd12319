/*
 * Implements the GL renderer callbacks that drive the game. onSurfaceCreated sets up a unit-square
 * orthographic projection scaled to a 1024x640 logical screen (or to the real screen size), and
 * onDrawFrame runs GameSurfaceView.runFrame, draws through the engine and paces frames to about 33
 * ms. The static fields hold the screen size and the logical-to-screen scale that touch handling
 * uses. Coordination goes through GameSurfaceView.stateFlags: a fresh surface raises bits
 * 536870912, 134217728 and 8388608, processFrame consumes them, and nothing is drawn while
 * 536870912 is set.
 */
package com.VelmeTec;

import android.opengl.GLSurfaceView;
import android.view.Display;

import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.gl.GlState;
import com.VelmeTec.l.ProgressManager;
import com.VelmeTec.l.RateDialog;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GameRenderer implements GLSurfaceView.Renderer {
    public static int viewWidth;
    public static int viewHeight;
    public static float viewX;
    public static float viewY;
    public static float screenWidth;
    public static float screenHeight;
    /**
     * Screen pixels per logical unit: with fixedResolution, a 2048x1280 display gives 2.0 on both
     * axes; without it both are 1.0.
     */
    public static float scaleX;
    public static float scaleY;

    /**
     * Wrapper around the current GL10. It is null when no surface is live, which both
     * releaseContext and onDrawFrame check.
     */
    public static GlDrawer glContext;
    protected static long lastFrameTime;
    protected static long frameStart;
    private static int frameIndex;
    /**
     * When true, game coordinates use a fixed 1024x640 logical screen stretched to the display.
     */
    protected static boolean fixedResolution = true;

    /**
     * Runs only while a context exists and no state change is pending on bit 536870912. It
     * suspends the engine, frees textures and GL state, closes the rate dialog and drops the GL
     * reference, so later frames skip drawing.
     */
    public static void releaseContext() {
        if (glContext != null && (GameSurfaceView.stateFlags & 536870912) == 0) {
            GameSurfaceView.suspendState();
            Sprite.deleteAllTextures();
            GlState.release();
            RateDialog.close();
            if (glContext != null) {
                glContext.gl = null;
            }
            glContext = null;
        }
    }

    /**
     * Sizes come from the default display. viewWidth and viewHeight become the logical size:
     * 1024x640 when fixed, else the display size truncated to int. viewX and viewY are reset to 0.
     */
    public static void updateViewport(int width, int height) {
        Display defaultDisplay = GameSurfaceView.getActivity().getWindowManager().getDefaultDisplay();
        viewX = 0.0f;
        viewY = 0.0f;
        screenWidth = (float) defaultDisplay.getWidth();
        screenHeight = (float) defaultDisplay.getHeight();
        if (fixedResolution) {
            scaleX = screenWidth / 1024.0f;
            scaleY = screenHeight / 640.0f;
        } else {
            scaleX = 1.0f;
            scaleY = 1.0f;
        }
        if (fixedResolution) {
            viewWidth = 1024;
            viewHeight = 640;
            return;
        }
        viewWidth = (int) screenWidth;
        viewHeight = (int) screenHeight;
    }

    /**
     * Handles a pending state change (bit 536870912) on the next frame: it shows progress, flushes
     * buffers, applies targetState, hides progress, collects garbage, trades bit 8388608 for 32768
     * and clears 536870912. With lifecycleState 5 or more it then releases the GL context and
     * returns LOOP_EXIT_SILENT; otherwise it returns LOOP_CONTINUE.
     */
    public static int processFrame() {
        if ((GameSurfaceView.stateFlags & 536870912) != 0) {
            if ((GameSurfaceView.stateFlags & 134217728) != 0) {
                ProgressManager.show();
            }
            if ((GameSurfaceView.stateFlags & 8388608) != 0) {
                GameSurfaceView.engine.flushBuffers();
                if ((GameSurfaceView.stateFlags & 33554432) != 0) {
                    // Bits 8388608 and 33554432 together stop here, leaving 536870912 and any
                    // progress display in place.
                    return GameSurfaceView.LOOP_TERMINATE;
                }
            }
            GameSurfaceView.engine.applyState(GameSurfaceView.targetState);
            if ((GameSurfaceView.stateFlags & 134217728) != 0) {
                GameSurfaceView.stateFlags &= -134217729;
                ProgressManager.dismiss();
            }
            DeviceUtils.collectGarbage();
            if ((GameSurfaceView.stateFlags & 8388608) != 0) {
                GameSurfaceView.stateFlags |= 32768;
                GameSurfaceView.stateFlags &= -8388609;
            }
            GameSurfaceView.stateFlags &= -536870913;
            if (GameSurfaceView.lifecycleState >= 5) {
                releaseContext();
                return GameSurfaceView.LOOP_EXIT_SILENT;
            }
        }
        return GameSurfaceView.LOOP_CONTINUE;
    }

    public static void enableFixedResolution() {
        fixedResolution = true;
    }

    public static boolean isFixedResolution() {
        return fixedResolution;
    }

    /**
     * True when the display is wider than the 1024:640 logical screen (e.g. 16:9).
     */
    public static boolean isWideScreen() {
        // Cross-multiplies to avoid division: 1920x1080 gives 1228800 > 1105920, so true, while
        // 1024x640 gives equal products and false.
        return screenWidth * 640 > screenHeight * 1024;
    }

    public final void onSurfaceCreated(GL10 gl10, EGLConfig eGLConfig) {
        lastFrameTime = 0;
        frameIndex = 0;
        GlState.setContext(glContext = GlDrawer.wrap(gl10));
        updateViewport(1024, 640);
        gl10.glMatrixMode(GL10.GL_PROJECTION);
        // Left 0, right 1, bottom 1 and top 0 put the origin at the top-left, with y growing
        // downward over a unit square.
        gl10.glOrthof(0.0f, 1.0f, 1.0f, 0.0f, 5.0f, -5.0f);
        gl10.glViewport(0, 0, (int) screenWidth, (int) screenHeight);
        gl10.glMatrixMode(GL10.GL_MODELVIEW);
        if (fixedResolution) {
            // Scales logical units into the unit square, so logical (1024, 640) lands on the
            // bottom-right corner.
            gl10.glScalef(1.0f / 1024.0f, 1.0f / 640.0f, 1.0f);
        } else {
            gl10.glScalef(1.0f / screenWidth, 1.0f / screenHeight, 1.0f);
        }
        gl10.glPushMatrix();
        gl10.glDisable(GL10.GL_CULL_FACE);
        gl10.glDisable(GL10.GL_LIGHTING);
        gl10.glDisable(GL10.GL_LINE_SMOOTH);
        gl10.glDisable(GL10.GL_POINT_SMOOTH);
        gl10.glDisable(GL10.GL_DEPTH_TEST);
        gl10.glEnable(GL10.GL_TEXTURE_2D);
        gl10.glEnable(GL10.GL_BLEND);
        // A source factor of GL_ONE expects textures whose colours are premultiplied by alpha.
        gl10.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // Bit 268435456 marks a recreated context: textures are reloaded, and input bits 1092 and
        // pause bits 12 are cleared so that runFrame stops skipping. Otherwise the pending-state
        // bits for processFrame are raised, and 33554432 and 32768 are cleared.
        if ((GameSurfaceView.stateFlags & 268435456) != 0) {
            Sprite.reloadAll();
            GameSurfaceView.stateFlags &= -268435457;
            GameSurfaceView.inputFlags &= -1093;
            GameSurfaceView.pauseFlags &= -13;
        } else {
            GameSurfaceView.stateFlags |= 679477248;
            GameSurfaceView.stateFlags &= -33587201;
        }
    }

    public final void onSurfaceChanged(GL10 gl10, int width, int height) {
        // Skipped while bit 4096 or 4 is set, both of which pauseEngine sets.
        if ((GameSurfaceView.stateFlags & 4100) == 0) {
            gl10.glViewport(0, 0, width, height);
        }
    }

    public final void onDrawFrame(GL10 gl10) {
        // Bit 67108864 is held for the length of the frame and cleared on each exit path.
        GameSurfaceView.stateFlags |= 67108864;
        long uptime = DeviceUtils.uptimeMillis();
        GameSurfaceView.drawCount++;
        // Once pauseEngine has set 4096, frames only clear bits 536870912 and 67108864 and draw
        // nothing.
        if ((GameSurfaceView.stateFlags & 4096) != 0) {
            GameSurfaceView.stateFlags &= -603979777;
            return;
        }
        gl10.glLoadIdentity();
        frameStart = uptime;

        // runFrame returns true when the game has ended, so the loop stops and the activity
        // finishes.
        if (GameSurfaceView.runFrame()) {
            GameSurfaceView.stateFlags &= -603979777;
            GameSurfaceView.stopRunning();
            GameSurfaceView.getActivity().finish();
            return;
        }

        if ((GameSurfaceView.stateFlags & 536870912) == 0) {
            if (glContext != null) {
                GlDrawer drawer = glContext;
                GL10 gl = drawer.gl;
                gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                GlState.resetDepth();
                // drawFrame runs only when renderScene returns 0, and then bit 64 is cleared.
                if (GameSurfaceView.engine.renderScene(drawer) == 0) {
                    GameSurfaceView.engine.drawFrame(drawer);
                    GameSurfaceView.stateFlags &= -65;
                }
            }
        }

        // Frame time is the gap from the previous frame's end to this frame's start (which
        // includes the previous sleep) plus this frame's work. On the first frame lastFrameTime is
        // 0, so a 20 ms frame gives 20 and sleeps 13 ms, aiming at about 30 frames per second.
        long elapsed = lastFrameTime > 0 && frameStart > lastFrameTime ? frameStart - lastFrameTime : 0;
        lastFrameTime = DeviceUtils.uptimeMillis();
        long frameTime = elapsed + (lastFrameTime - uptime);

        if (frameTime < 33) {
            try {
                GameSurfaceView.stateFlags &= -67108865;
                Thread.sleep(33 - frameTime);
            } catch (InterruptedException e) {
            }
        } else if (frameTime > 33) {
            // Over budget: bit 256 is set (runFrame clears it on the next frame) and the thread
            // yields instead of sleeping.
            GameSurfaceView.stateFlags |= 256;
            Thread.yield();
        }
        GameSurfaceView.stateFlags &= -67108865;
    }
}
