/*
 * Abstract GL surface that a concrete engine subclass completes; it holds the static state shared
 * across the engine and routes platform events into it. init builds the renderer, resets counters
 * and flag words and starts subsystems, after which GameRenderer.onDrawFrame calls runFrame on
 * each frame. runFrame steps the abstract state machine until a step returns a code other than
 * continue, and it reports whether the activity should finish. Key, touch, sensor and MediaPlayer
 * callbacks feed the input, accelerometer and sound subsystems, and most of them stop once
 * pauseEngine has set bits 4096 and 4.
 */
package com.VelmeTec;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.VelmeTec._social.Facebook.v2.P_CFacebook;
import com.VelmeTec.ads.ChartboostAds;
import com.VelmeTec.cache.ResourceCache;
import com.VelmeTec.input.touch.TouchInput;
import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.draw.ViewportConfig;
import com.VelmeTec.gl.GlState;
import com.VelmeTec.k.NetworkState;
import com.VelmeTec.l.InputDialogs;
import com.VelmeTec.math.fast.FastMath;
import com.VelmeTec.sensor.SensorSampler;
import com.VelmeTec.sound.SoundChannels;
import com.tapjoy.TapjoyConnect;

// ==================== Engine Core ====================
// Main game surface: device input, events, rendering dispatch
public abstract class GameSurfaceView extends GLSurfaceView implements SensorEventListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    // Run-loop result codes
    protected static final int LOOP_CONTINUE = 0;
    /**
     * runFrame loops while its result is LOOP_CONTINUE; LOOP_TERMINATE and LOOP_ERROR end the
     * game, while LOOP_EXIT and LOOP_EXIT_SILENT only end the frame.
     */
    protected static final int LOOP_TERMINATE = 1;
    protected static final int LOOP_ERROR = 2;
    protected static final int LOOP_EXIT = 3;
    protected static final int LOOP_EXIT_SILENT = 4;

    // Static singletons
    public static Activity activity;
    /**
     * Must be set before init, which registers it as the sensor listener and calls its
     * prepareFrame.
     */
    public static GameSurfaceView engine;
    protected static boolean running;
    public static GameRenderer renderer;
    public static String[] stringTable;
    public static LinearLayout overlayLayout;
    public static RelativeLayout rootLayout;
    protected static int loopResult;
    protected static int screenMode = 1;
    /**
     * Bit set shared with GameRenderer and DeviceUtils. For example, bit 4096, set by pauseEngine,
     * stops ticks, input and drawing.
     */
    public static int stateFlags;
    public static int inputFlags;
    public static int pauseFlags;
    public static int loopCount;
    public static int drawCount;
    public static int statusCode;
    public static int lifecycleState;
    // Previous lifecycle code (P_CMainApp keeps the current one in lifecycleState).
    public static int previousLifecycleState;
    // Last state handed over by GameScene.
    public static int lastCode;
    // Per-app heap limit in MB (ActivityManager.getMemoryClass), read by Battle.
    public static int memoryClass;
    public static int pendingState;
    public static int nextState;
    public static int targetState;

    // Initialization and shutdown
    public abstract void initGame();
    public abstract void releaseGame();

    public abstract void prepareFrame();

    // Game state machine
    public abstract void startGame();

    public abstract void processQueue();

    public abstract int updateState();

    // Per-frame update and rendering
    public abstract void tickFrame();

    public abstract void flushBuffers();

    public abstract void drawFrame(GlDrawer glDrawer);

    public abstract int pollEvents();

    public abstract void applyState(int state);

    public abstract int renderScene(GlDrawer glDrawer);

    public abstract void onTimerEvent();

    // Input and events
    public abstract void dispatchKey(int keyCode);

    public abstract void dispatchKeyUp(int keyCode);

    public abstract void handleLowMemory();

    public abstract String getLabel();

    /**
     * Stores the activity statically so the static helpers can reach it as soon as the view
     * exists.
     */
    protected GameSurfaceView(P_CMainApp p_CMainApp) {
        super(p_CMainApp.getBaseContext());
        activity = p_CMainApp;
    }

    /**
     * pauseEngine runs first, while the subsystems released below are still alive; the renderer
     * reference is dropped last.
     */
    public static void shutdown(Activity activity2) {
        pauseEngine();
        ((SensorManager) activity2.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(engine);
        FeatureFlags.eglConfig = null;
        FastMath.release();
        GameSystem.reset();
        TouchInput.release();
        LineSplitter.buffer = null;
        P_CFacebook.dvaFbFreeStatics();
        ChartboostAds.destroy(activity2);
        InputDialogs.reset();
        ResourceCache.clear();
        NetworkState.release();
        Sprite.clearCaches();
        GlDrawer.releaseBuffers();
        renderer = null;
    }

    /**
     * Precondition: activity and engine are already set.
     */
    public static void init() {
        DeviceUtils.collectGarbage();

        // Create renderer and configure state
        renderer = new GameRenderer();

        // loopCount and drawCount start at -1, so the first increment, in runFrame and onDrawFrame
        // respectively, yields 0.
        loopCount = -1;
        stateFlags = 0;
        inputFlags = 0;
        pauseFlags = 0;
        drawCount = -1;
        rootLayout = null;
        overlayLayout = null;
        pendingState = -1;

        GameRenderer.updateViewport(1024, 640);
        int w = GameRenderer.viewWidth;
        int h = GameRenderer.viewHeight;

        NetworkState.init();
        memoryClass = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        FeatureFlags.loadFeatures();
        ResourceCache.initialize();
        FastMath.reseed();

        // The viewport config receives the logical size read back from the renderer, which is
        // 1024x640 only when fixedResolution is on.
        ViewportConfig.width = w;
        ViewportConfig.height = h;

        // Reset sub-system state
        TouchInput.reset();
        LineSplitter.buffer = new StringBuffer(512);
        P_CFacebook.dvaFbInitStatics();
        ChartboostAds.create(activity);
        InputDialogs.init(activity);
        GlState.init();
        // The engine listens to the accelerometer (onSensorChanged feeds SensorSampler).
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(engine, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);

        engine.prepareFrame();
        // running turns true last, so it stays false if any setup step above throws.
        running = true;
    }

    public static void tick() {
        if ((stateFlags & 4096) == 0) {
            engine.tickFrame();
        }
    }

    public static Activity getActivity() {
        return activity;
    }

    public static Context getAppContext() {
        return activity.getBaseContext();
    }

    /**
     * Does nothing after pauseEngine. It clears bit 8192, set by suspendState; if bit 524288 is
     * set, that bit and 32 are cleared (-524321 is the complement of 524288|32) and bits 64 and 8
     * are set.
     */
    public static void restoreState() {
        if ((stateFlags & 4096) == 0) {
            stateFlags &= -8193;
            if ((stateFlags & 524288) != 0) {
                stateFlags = stateFlags & -524321 | 72;
            }
            if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_TAPJOY) != 0) {
                TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(true);
                TapjoyConnect.getTapjoyConnectInstance().appResume();
            }
        }
    }

    public static void suspendState() {
        // Bits 4096 and 8192 block the call, so repeated suspends do nothing until restoreState
        // clears 8192.
        if ((stateFlags & 12288) == 0) {
            stateFlags |= 8224;
            SoundChannels.stopSound(-1, 512);
            if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_TAPJOY) != 0) {
                TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(false);
                TapjoyConnect.getTapjoyConnectInstance().appPause();
            }
        }
    }

    /**
     * Returns true only when the game has ended and the activity should finish; every other path
     * returns false. Frames are skipped while input bits 1092 or pause bits 12 are set.
     */
    public static boolean runFrame() {
        stateFlags &= -257;

        if ((inputFlags & 1092) != 0) return false;
        if ((pauseFlags & 12) != 0) return false;

        // Bit 512 requests one processQueue call before stepping.
        if ((stateFlags & 512) != 0) {
            engine.processQueue();
            stateFlags &= -513;
        }

        loopResult = LOOP_CONTINUE;
        // processFrame first applies any pending state change and may end the frame with
        // LOOP_TERMINATE or LOOP_EXIT_SILENT, in which case no step runs.
        loopResult = GameRenderer.processFrame();

        // Step the engine until a step reports something other than "continue"
        while (loopResult == LOOP_CONTINUE) {
            loopCount++;
            int result = engine.updateState();
            // An updateState result of 1 ends the loop with LOOP_EXIT. Any other result passes
            // control to pollEvents, whose code becomes the loop result, so stepping repeats only
            // while pollEvents returns 0; for example, updateState 0 followed by pollEvents 3
            // stops with LOOP_EXIT.
            if (result != 1) {
                SoundChannels.resumeSounds();
                int code = engine.pollEvents();
                // An updateState result of 2 also clears bit 32.
                if (result == 2) {
                    stateFlags &= -33;
                }
                if (code != 1 && code != 2) {
                    SoundChannels.applyFlags();
                    // Bit 16 is the request from DeviceUtils.requestGcFlag; bits 16 and 4 are
                    // cleared whether or not it was set.
                    if ((stateFlags & 16) != 0) {
                        DeviceUtils.collectGarbage();
                    }
                    stateFlags &= -17;
                    stateFlags &= -5;
                    result = code;
                } else {
                    result = code;
                }
            } else {
                result = LOOP_EXIT;
            }
            loopResult = result;
        }

        // The sign bit makes the end sticky: once LOOP_ERROR has set it, every later call also
        // pauses and returns true.
        if (loopResult == LOOP_TERMINATE || loopResult == LOOP_ERROR
                || (stateFlags & 0x80000000) != 0) {
            if (loopResult == LOOP_ERROR) {
                stateFlags = stateFlags | 0x80000000;
            }
            pauseEngine();
            stateFlags &= -2;
            return true;
        }

        // Bit 2048 requests a return to the main activity instead of the timer tick below.
        if ((stateFlags & 2048) != 0) {
            stateFlags &= -2049;
            DeviceUtils.launchMainActivity();
            return false;
        }

        P_CFacebook.dvaFbOnTimerTick();

        if ((inputFlags & 64) != 0 || (pauseFlags & 4) != 0) return false;

        return false;
    }

    public static void stopRunning() {
        running = false;
    }

    /**
     * Runs once, guarded by bit 4096. It sets 4096 and 4, which stop ticks, drawing, input and
     * sound callbacks, clears 64 and 32, stops sound, then releases and restarts the game.
     */
    private static void pauseEngine() {
        if ((stateFlags & 4096) == 0) {
            stateFlags |= 4100;
            stateFlags &= -97;
            SoundChannels.stopSound(-1, 0);
            engine.releaseGame();
            engine.startGame();
        }
    }

    public void onSensorChanged(SensorEvent sensorEvent) {
        // Other sensors are ignored.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            SensorSampler.processSensorEvent(sensorEvent);
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public boolean onTrackballEvent(MotionEvent motionEvent) {
        return super.onTrackballEvent(motionEvent);
    }

    /**
     * While bit 4096 or 4 is set, the key is consumed without reaching the game. Otherwise the
     * mapped code goes to the game, navigation keys are consumed and others go on to the view;
     * isNavigationKey checks the raw code, not the mapped one.
     */
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        boolean handled = true;
        if ((stateFlags & 4100) != 0) {
            return true;
        }
        engine.dispatchKeyUp(DeviceUtils.mapKeyCode(keyCode, keyEvent.isAltPressed(), false));
        if (DeviceUtils.isNavigationKey(keyCode)) {
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, keyEvent);
        }
        return handled;
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean handled = false;
        if ((stateFlags & 4100) != 0) {
            return true;
        }
        // keyEvent may be null here, in which case Alt counts as not pressed.
        engine.dispatchKey(keyEvent != null ? DeviceUtils.mapKeyCode(keyCode, keyEvent.isAltPressed(), true) : DeviceUtils.mapKeyCode(keyCode, false, true));
        // The game still receives the menu key, and the options menu also opens.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            activity.openOptionsMenu();
            handled = true;
        } else if (DeviceUtils.isNavigationKey(keyCode)) {
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, keyEvent);
        }
        return handled;
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean handled = true;
        if ((stateFlags & 4100) != 0) {
            // After pauseEngine, touches go to the standard view handling and never reach the
            // game.
            handled = super.onTouchEvent(motionEvent);
        } else {
            float rawX = motionEvent.getX();
            float rawY = motionEvent.getY();
            // Only touches inside the screen rectangle reach the game, converted to logical units:
            // with scale 2.0 and origin 0, raw (600, 300) becomes (300, 150). Actions other than
            // down, up and move are ignored, and the event counts as handled either way.
            if (rawX >= renderer.viewX && rawX < renderer.viewX + renderer.screenWidth && rawY >= renderer.viewY && rawY < renderer.viewY + renderer.screenHeight) {
                int screenX = (int) ((rawX - renderer.viewX) / renderer.scaleX);
                int screenY = (int) ((rawY - renderer.viewY) / renderer.scaleY);

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        TouchInput.onTouch(screenX, screenY, 1);
                        break;
                    case MotionEvent.ACTION_UP:
                        TouchInput.onTouch(screenX, screenY, 0);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        TouchInput.onTouch(screenX, screenY, 2);
                        break;
                }
            }
        }
        return handled;
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        if ((stateFlags & 4096) == 0) {
            SoundChannels.updateChannel(mediaPlayer, 4);
        }
    }

    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if ((stateFlags & 4096) == 0) {
            SoundChannels.updateChannel(mediaPlayer, 5);
        }
        // Returning false makes MediaPlayer also call onCompletion, which updates the same
        // player's channel with code 1.
        return false;
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        int channelId;
        // The channel update is skipped after pauseEngine, and channelId stays -1 in that case.
        if ((stateFlags & 4096) == 0) {
            channelId = SoundChannels.updateChannel(mediaPlayer, 1);
        } else {
            channelId = -1;
        }
        if (channelId >= 0) {
            GameSurfaceView gameSurfaceView = engine;
        }
    }
}
