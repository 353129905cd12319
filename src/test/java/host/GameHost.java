package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.Game.common.MainApp;
import com.VelmeTec.GameSurfaceView;
import com.android.vending.billing.IInAppBillingService;
import com.market.billing.service.IMarketBillingService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a device, under Robolectric: builds MainApp, drives the GL renderer a frame at a
 * time with a stand-in GL10, and delivers a user's input read from a file (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    public static ActivityController<MainApp> controller;
    public static MainApp activity;
    public static GL10 gl;

    public static void main(String[] args) {
        System.setProperty("host.input", args[0]);
        Result result = new JUnitCore().run(GameHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start();
        if (play(Files.readAllLines(Paths.get(System.getProperty("host.input"))))) {
            // The user quit: the activity goes away as on a device (P_CMainApp.onDestroy ends the process).
            controller.pause().stop().destroy();
        }
    }

    /** Launches the activity and brings up its surface. */
    public static void start() {
        ShadowLog.stream = System.out;
        // A game left in this JVM's statics by an earlier test goes as P_CMainApp.onDestroy takes it
        // down (without ending the process), so that this launch is a first instance again.
        if (GameSurfaceView.engine != null) {
            GameSurfaceView.shutdown(activity);
            GameSurfaceView.engine = null;
        }
        gl = DeviceGl.create();
        // The device is on Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // The device plays any media file; each lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The device has the store's billing services, versions 3 and 1 (stand-ins: nothing is paid).
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), new IMarketBillingService.Stub());
        controller = Robolectric.buildActivity(MainApp.class).create().start().resume().visible();
        activity = controller.get();
        surface();
    }

    static void surface() {
        GameSurfaceView.renderer.onSurfaceCreated(gl, null);
        GameSurfaceView.renderer.onSurfaceChanged(gl, 1024, 640);
    }

    /** Runs the input lines; returns true once the game has finished its activity. */
    public static boolean play(List<String> lines) {
        for (String line : lines) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            switch (w[0]) {
                case "frames": frames(Integer.parseInt(w[1])); break;
                case "tap": touch(MotionEvent.ACTION_DOWN, w[1], w[2]); frames(2); touch(MotionEvent.ACTION_UP, w[1], w[2]); break;
                case "drag":
                    touch(MotionEvent.ACTION_DOWN, w[1], w[2]);
                    for (int i = 1; i <= 8; i++) {
                        frames(1);
                        touch(MotionEvent.ACTION_MOVE, lerp(w[1], w[3], i), lerp(w[2], w[4], i));
                    }
                    touch(MotionEvent.ACTION_UP, w[3], w[4]);
                    break;
                case "key": key(w[1]); break;
                case "pause": controller.pause(); break;
                case "resume": controller.resume(); surface(); break;
                default: throw new IllegalArgumentException("unknown input: " + line);
            }
            if (activity.isFinishing()) return true;
        }
        return activity.isFinishing();
    }

    public static void frames(int n) {
        for (int i = 0; i < n && !activity.isFinishing(); i++) {
            GameSurfaceView.renderer.onDrawFrame(gl);
            shadowOf(Looper.getMainLooper()).idle();
            services();
        }
    }

    /** The device runs the services the app started; an IntentService handles its intent (here at once), another service gets it in onStartCommand. */
    public static void services() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // A bind to another app's service (the store's billing) is recorded here too; that app runs it.
            if (intent.getComponent() == null) continue;
            try {
                ServiceController<? extends Service> running = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                Service service = running.get();
                if (service instanceof IntentService)
                    ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
                else
                    running.startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                System.out.println("no service " + intent);
            }
        }
    }

    static String lerp(String a, String b, int i) {
        return String.valueOf(Integer.parseInt(a) + (Integer.parseInt(b) - Integer.parseInt(a)) * i / 8);
    }

    public static void touch(int action, String x, String y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
        GameSurfaceView.engine.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A key press and release, by Android key code or by name (ENTER, BACK, MENU, DPAD_CENTER …). */
    public static void key(String key) {
        int code = key.matches("\\d+") ? Integer.parseInt(key) : KeyEvent.keyCodeFromString("KEYCODE_" + key);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(2);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
