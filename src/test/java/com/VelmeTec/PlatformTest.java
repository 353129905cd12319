/*
 * Robolectric tests that start the game through GameHost and check its platform services: the
 * loading spinner, push registration and notifications, texture loading, sound and music, form
 * requests over HTTP and TLS, the rate and input dialogs, ads, analytics, offers, Facebook
 * sign-in, key mapping, sensors and the banner layout. Most tests call GameHost.start() and then
 * advance frames with GameHost.frames or GameHost.play before they read static game state, shadow
 * objects or private fields through reflection. The HTTP and TLS tests run a local server on a
 * port the system chooses and stop it when they finish. Two private helpers walk a dialog's
 * content view to find its buttons and text fields.
 */
package com.VelmeTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.Game.battle.Dispatcher;
import com.Game.battle.SaveManager;
import com.Game.events.EventLogger;
import com.Game.net.fields.ServerRequests;
import com.Game.net.fields.SessionState;
import com.VelmeTec._social.Facebook.v2.P_CFacebook;
import com.VelmeTec.l.InputDialogs;
import com.VelmeTec.l.LoadingDialog;
import com.VelmeTec.l.ProgressManager;
import com.VelmeTec.l.RateDialog;
import com.VelmeTec.media.music.MusicPlayer;
import com.VelmeTec.net.FormRequest;
import com.VelmeTec.net.JsonObjectReader;
import com.VelmeTec.net.TlsSocketFactory;
import com.VelmeTec.sound.SoundChannels;
import com.VelmeTec.sound.SoundPoolPlayer;
import com.VelmeTec.tapjoy.TapjoyBridge;
import com.bravotix.SpriteRenderer;
import com.chartboost.sdk.Chartboost;
import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.sun.net.httpserver.HttpServer;
import com.tapjoy.TapjoyConnect;

import host.GameHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.util.ReflectionHelpers;

import server.CocServer;

/** The platform services of issue 10, each through the game's own start (host.GameHost) with the shipped features.txt. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    @Test
    public void launchLoadsUnderTheSpinnerRegistersForPushAndAMessageNotifies() {
        GameHost.start();
        GameHost.frames(1);
        // The loading dialog was up while the first setup pass ran.
        Dialog loading = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LoadingDialog).findFirst().get();
        // After a single frame the spinner must already be dismissed, so a setup pass that left it
        // up would fail here.
        assertFalse(loading.isShowing());

        Context context = GameHost.activity;
        SharedPreferences prefs = context.getSharedPreferences("gcmu_prefs", 0);
        // Push registration happens during launch; the stored id must carry the "local-" prefix,
        // and an empty default makes a missing id fail the check.
        assertTrue(prefs.getString("registrationId", "").startsWith("local-"));
        assertEquals("com.Game.common.MainApp", prefs.getString("mainActivity", null));

        // The category must be the app's package name for the broadcast to reach the game's
        // receiver; the extras carry the text, title and ticker.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
                .putExtra("message", "A new challenge").putExtra("title", "Cookies").putExtra("scroll", "Challenge!"));
        GameHost.frames(1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted under the fixed id 777777, so the second message replaces the
        // first instead of adding another.
        assertNotNull(shadowOf(manager).getNotification(777777));
        assertEquals("Challenge!", shadowOf(manager).getNotification(777777).tickerText.toString());

        // Without the stored package name a message still notifies, with the app's own icon.
        prefs.edit().remove("packageName").commit();
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
                .putExtra("message", "Your turn").putExtra("title", "Cookies").putExtra("scroll", "Your turn!"));
        GameHost.frames(1);
        assertEquals("Your turn!", shadowOf(manager).getNotification(777777).tickerText.toString());
    }

    @Test
    public void twoSpinnerRequestsBeforeTheUiThreadRunsMakeOneDialogThatDismissCloses() throws Exception {
        GameHost.start();
        GameHost.frames(1);
        // Each worker calls show and is joined before the next starts, so both requests are queued
        // before the main looper has run any of them.
        for (int i = 0; i < 2; i++) {
            Thread worker = new Thread(ProgressManager::show);
            worker.start();
            worker.join();
        }
        // Idling the main looper runs both posted show requests; one dismiss afterwards must leave
        // no loading dialog showing, so the two requests have to share one dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressManager.dismiss();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
    }

    @Test
    public void anImageWiderThanTheTextureLoadsCutToIt() {
        GameHost.start();
        GameHost.frames(1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1100 by 4 PNG is wider than the largest texture: textureWidth is capped at 1024, while
        // width keeps the image's 1100 so layout still uses the real size.
        Bitmap.createBitmap(1100, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Sprite sprite = new Sprite();
        Sprite.loadBitmap(sprite, 0, png.toByteArray());
        assertEquals(1024, sprite.textureWidth);
        assertEquals(1100, sprite.width);
    }

    @Test
    public void aLoopingEffectKeepsLoopingWhenPlayedAgainAndStopsWhenEffectsAreMuted() {
        GameHost.start();
        GameHost.frames(1);
        // The pool is a private static field, read by reflection so the test can drive its shadow.
        SoundPool pool = ReflectionHelpers.getStaticField(SoundPoolPlayer.class, "soundPool");
        SoundChannels.allocate(40, 1);
        SoundChannels.applyFlags();
        // The resource id of effect 40 is the base id of effect 0 plus 40; marking it loaded lets
        // the play requests go through.
        shadowOf(pool).notifyResourceLoaded(0x7F040003 + 40, true);
        SoundPoolPlayer.play(40, true);
        List<Playback> plays = shadowOf(pool).getResourcePlaybacks(0x7F040003 + 40);
        // Two playbacks are expected, one started before this call and the replay, and the replay
        // must still pass -1, SoundPool's loop-forever value.
        assertEquals(2, plays.size());
        assertEquals(-1, plays.get(1).loop);

        // Muting channel 1 and applying the flags must stop the looping stream, which clears the
        // stored stream id of effect 40 to 0.
        SoundChannels.setMuted(1, true);
        SoundChannels.applyFlags();
        int[] streams = ReflectionHelpers.getStaticField(SoundPoolPlayer.class, "streamIds");
        assertEquals(0, streams[40]);
    }

    @Test
    public void aFormRequestSentTwiceCarriesOnlyItsOwnPartsAndReadsAUtf8Reply() throws Exception {
        List<String> bodies = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // ISO-8859-1 maps each byte to one character, so binary parts of the multipart body
            // survive in the recorded string.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // The reply is UTF-8 encoded, so reading "Crème" back shows that the reader decodes
            // UTF-8 and not a single-byte charset.
            byte[] reply = "{\"COC\":\"resUploadSaving\",\"pseudo\":\"Cr\u00e8me\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/index.php";
        FormRequest request = new FormRequest(url, "COC");
        String[] names = { "playerId" };
        // The first send uses id "7"; the second, with "8", must not carry the parts of the first.
        request.send("reqUploadSaving", names, url, new ArrayList<>(Arrays.asList("7")), new byte[] { 1, 2 }, 2, "7");
        JsonObjectReader reply = request.send("reqUploadSaving", names, url, new ArrayList<>(Arrays.asList("8")), new byte[] { 3, 4 }, 2, "8");
        server.stop(0);
        // Splitting with limit -1 keeps a trailing empty piece, so the piece count minus one is
        // exactly the number of playerId parts in the second body, which must be 1.
        assertEquals(1, bodies.get(1).split("name=\"playerId\"", -1).length - 1);
        assertEquals("Cr\u00e8me", reply.getString("pseudo"));
    }

    @Test
    public void aTlsLayerOverAConnectionChecksTheServerName() throws Exception {
        CocServer server = new CocServer(new File("target/coc-platform-truststore.jks"));
        // Port 0 lets the system pick a free port, which start returns.
        int port = server.start(0);
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(server.trustStore)) {
            // A null password loads the truststore without an integrity check, which is enough to
            // read its certificates.
            trusted.load(in, null);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        TlsSocketFactory factory = new TlsSocketFactory(context);
        try {
            // The stand-in's certificate names localhost; it does not name another host.
            factory.createSocket(new Socket("127.0.0.1", port), "localhost", port, true).close();
            try {
                // Same server, different expected host name: the handshake must fail with an
                // SSLException; if it does not, fail reports it.
                factory.createSocket(new Socket("127.0.0.1", port), "cookies.example.com", port, true).close();
                fail("a certificate for another host was taken");
            } catch (SSLException expected) {
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void musicAndEffectsPlayAtTheSettingsVolumeAndStopOnPause() {
        GameHost.start();
        GameHost.frames(10);
        // The title row's music "o01" loops at the MusicVol of features.txt.
        assertEquals(State.STARTED, shadowOf(MusicPlayer.players[0]).getState());
        assertTrue(MusicPlayer.players[0].isLooping());
        assertEquals(1f, shadowOf(MusicPlayer.players[0]).getLeftVolume(), 0f);

        // A tap on a mode of the mode select clicks: effect 0, the raw sound 0x7F040003.
        GameHost.play(Arrays.asList("tap 512 320", "frames 10", "tap 172 240", "frames 1"));
        SoundPool pool = ReflectionHelpers.getStaticField(SoundPoolPlayer.class, "soundPool");
        shadowOf(pool).notifyResourceLoaded(0x7F040003, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(0x7F040003));

        // The battle plays its own music, "o00", on the music channel.
        Dispatcher.changeState(8, 1);
        GameHost.frames(20);
        int[] channels = ReflectionHelpers.getStaticField(SoundChannels.class, "channels");
        // Only the low byte of the first channel entry is compared; it must be 0 while the battle
        // music plays.
        assertEquals(0, channels[0] & 0xFF);
        assertEquals(State.STARTED, shadowOf(MusicPlayer.players[0]).getState());

        // The save revision is a little-endian long at offset 3 of the save data; it is read
        // before pausing so the increment can be checked.
        long revision = SpriteRenderer.readLongLE(SaveManager.saveData, 3);
        GameHost.controller.pause();
        assertEquals(State.STOPPED, shadowOf(MusicPlayer.players[0]).getState());
        // Pausing saves the game.
        assertEquals(revision + 1, SpriteRenderer.readLongLE(SaveManager.saveData, 3));
    }

    @Test
    public void screenOffStopsTheMusicAndTheUnlockLiftsTheSuspension() {
        GameHost.start();
        GameHost.frames(10);
        GameHost.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        GameHost.frames(1);
        assertEquals(State.STOPPED, shadowOf(MusicPlayer.players[0]).getState());
        // Screen-off must set both bits 0x2000 and 0x20 of the state flags.
        assertTrue((GameSurfaceView.stateFlags & 0x2020) == 0x2020);
        GameHost.activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        GameHost.frames(1);
        // The unlock broadcast must clear bit 0x2000; bit 0x20 is not checked here.
        assertEquals(0, GameSurfaceView.stateFlags & 0x2000);
    }

    @Test
    public void theFourthLaunchShowsTheRatePromptUntilNever() {
        // Three launches happened before: the stored counter is down to 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("rate_prefs", 0).edit().putLong("rate_prefsStartCounter", 1).commit();
        GameHost.start();
        GameHost.frames(1);
        // The rate prompt is the first dialog shown at this launch, ahead of any other dialog.
        Dialog prompt = ShadowDialog.getShownDialogs().get(0);
        assertTrue(prompt.isShowing());
        assertEquals("Rate Cookie Fight", shadowOf(prompt).getTitle().toString());
        // Child 1 of the content's first child is the rate button; the other buttons share that
        // column, which the button helper also searches.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) prompt.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Rate it now", ((Button) buttons.getChildAt(1)).getText().toString());

        // Later closes it; the next launch asks again.
        button(prompt, "Remind me later").performClick();
        assertFalse(prompt.isShowing());
        // After a later choice the counter check and show must bring the prompt up again as a new
        // dialog.
        RateDialog.checkStartCounter();
        RateDialog.show();
        prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Never stops it for good.
        button(prompt, "No, thanks").performClick();
        RateDialog.checkStartCounter();
        RateDialog.show();
        // After "No, thanks" no new dialog appears, so the latest dialog is still the one that was
        // closed.
        assertEquals(prompt, ShadowDialog.getLatestDialog());

        // Rate opens the store page.
        RuntimeEnvironment.getApplication().getSharedPreferences("rate_prefs", 0).edit().clear().putLong("rate_prefsStartCounter", 1).commit();
        RateDialog.checkStartCounter();
        RateDialog.show();
        button(ShadowDialog.getLatestDialog(), "Rate it now").performClick();
        // The rate button must start an activity whose data is the store page for this package.
        assertEquals("market://details?id=" + GameHost.activity.getPackageName(), shadowOf(GameHost.activity).getNextStartedActivity().getDataString());
    }

    /**
     * Finds a button by its exact text in the first child of the dialog's content view; a missing
     * label throws an AssertionError that names it, rather than returning null.
     */
    private static Button button(Dialog dialog, String label) {
        ViewGroup column = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < column.getChildCount(); i++) {
            View view = column.getChildAt(i);
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void theNameDialogKeepsANameAndRefusesAnEmptyOne() {
        GameHost.start();
        InputDialogs.setDialogTexts("OK", "Cancel");
        // The limit is 12: the padded "  Cookie Master  " is cut to its first 12 characters, "
        // Cookie Mas", and trimming then leaves "Cookie Mas".
        InputDialogs.showLimitedInputDialog("Name", 12);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = edits(dialog)[0];
        field.setText("  Cookie Master  ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameHost.frames(1);
        // The field takes 12 characters at most; the name is kept trimmed.
        assertEquals("Cookie Mas", InputDialogs.getInput());

        InputDialogs.showLimitedInputDialog("Name", 12);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        edits(dialog)[0].setText("   ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameHost.frames(1);
        // A name of only spaces trims to nothing and is refused, so no input is stored.
        assertNull(InputDialogs.getInput());
    }

    @Test
    public void theCredentialsDialogRefusesAMalformedEmail() {
        GameHost.start();
        InputDialogs.setDialogTexts("OK", "Cancel");
        String[][] cases = {
            { "cookie.example.com", null, "invalid email(cookie.example.com), @ is missing" },
            { "cookie@example.zzz", null, "invalid mail domain: example.zzz" },
            { "cookie.@example.com", null, "'.' can't precede '@'" },
            { "a@b@example.com", null, "more than one '@' has been found !" },
            { "\"a@b\"@example.com", "\"a@b\"@example.com", null },
            { "cookie@example.com", "cookie@example.com", null },
        };
        // Each case is the typed e-mail, the value validateEmail should return, or null, and the
        // expected error text, or null; the typed e-mail is the assertion message.
        for (String[] c : cases) {
            InputDialogs.showCredentialsDialog("E-mail", "Password", null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText[] fields = edits(dialog);
            fields[0].setText(c[0]);
            fields[1].setText("secret");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            GameHost.frames(1);
        GameHost.frames(1);
            assertEquals(c[0], c[1], InputDialogs.validateEmail());
            assertEquals(c[0], c[2], InputDialogs.getError());
            assertEquals("secret", InputDialogs.getPassword());
        }
    }

    /**
     * Returns the dialog's text fields in layout order, so index 0 is the first field and index 1
     * the second.
     */
    private static EditText[] edits(AlertDialog dialog) {
        ViewGroup column = (ViewGroup) shadowOf(dialog).getView();
        return java.util.stream.IntStream.range(0, column.getChildCount()).mapToObj(column::getChildAt)
                .filter(v -> v instanceof EditText).toArray(EditText[]::new);
    }

    @Test
    public void adsOffersAndAnalyticsReachTheirStandIns() {
        GameHost.start();
        GameHost.frames(1);
        assertTrue(Chartboost.sharedChartboost().isSessionStarted());
        // The session count is read after start so that the stop at the end can be checked as
        // exactly one fewer.
        int sessions = FlurryAgent.getOpenSessions();
        assertTrue(sessions > 0);
        int events = FlurryAgent.getLoggedEvents();
        // Logging one indexed event must raise the logged count by exactly one.
        EventLogger.logIndexedEvent(4, "Free clicked");
        assertEquals(events + 1, FlurryAgent.getLoggedEvents());

        // Tapjoy is connected: the offer wall opens, earned points reach the game.
        int walls = TapjoyConnect.offerWallShown;
        TapjoyBridge.showOffers();
        assertEquals(walls + 1, TapjoyConnect.offerWallShown);
        // Points earned through the Tapjoy connection must show up as pending points on the game
        // side.
        TapjoyConnect.earnPoints(25);
        assertEquals(25, TapjoyBridge.getPendingPoints());

        // Pause and then stop, chained on the activity controller, must end the Chartboost session
        // and close one Flurry session.
        GameHost.controller.pause().stop();
        assertFalse(Chartboost.sharedChartboost().isSessionStarted());
        assertEquals(sessions - 1, FlurryAgent.getOpenSessions());
    }

    @Test
    public void facebookSignsInThroughTheSessionAndOut() {
        GameHost.start();
        GameHost.frames(1);
        P_CFacebook.dvaFbLogin();
        GameHost.frames(1);
        // No user at the stand-in: the sign-in is cancelled.
        assertEquals(0, P_CFacebook.fb_sFlags);

        // With a test user set, the next login succeeds and stores that user's id.
        Facebook.setTestUser("fb-1001");
        P_CFacebook.dvaFbLogin();
        GameHost.frames(1);
        assertEquals(1, P_CFacebook.fb_sFlags);
        assertEquals("fb-1001", P_CFacebook.fb_sUserId);
        P_CFacebook.dvaFbLogout();
        assertEquals(0, P_CFacebook.fb_sFlags);
        assertNull(P_CFacebook.fb_sUserId);
        // The test user is static, so it is reset here to keep it from leaking into other tests.
        Facebook.setTestUser(null);
    }

    @Test
    public void onAnR800BackWithAltIsTheAlternateKey() {
        // The Alt mapping applies only on this device model, so the model is set before start.
        ShadowBuild.setModel("R800i");
        GameHost.start();
        // Alt+Back gives 22 on press and on release; Back alone stays 28.
        assertEquals(22, DeviceUtils.mapKeyCode(4, true, true));
        assertEquals(22, DeviceUtils.mapKeyCode(4, false, false));
        assertEquals(28, DeviceUtils.mapKeyCode(4, false, true));
        assertEquals(28, DeviceUtils.mapKeyCode(4, false, false));
    }

    @Test
    public void theAccelerometerFeedsTheEngineAndRequestsWaitForTheNetwork() {
        GameHost.start();
        SensorManager sensors = (SensorManager) GameHost.activity.getSystemService(Context.SENSOR_SERVICE);
        // The engine must be registered as a sensor listener as soon as the game starts.
        assertTrue(shadowOf(sensors).hasListener(GameSurfaceView.engine));

        ConnectivityManager connectivity = (ConnectivityManager) GameHost.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The flag is reset first, so the assertion below proves that the failed request set it.
        SessionState.networkUnavailable = false;
        // With no active network the request is refused at once and returns false.
        assertFalse(ServerRequests.requestBestPlayers((byte) 0, 10));
        assertTrue(SessionState.networkUnavailable);
    }

    @Test
    public void theTapjoyBannerGoesIntoTheBannerLayout() {
        GameHost.start();
        GameHost.frames(1);
        // TapjoyBanner is on: the display ad fetched after connecting is in bannerAdLayout, unscaled.
        ViewGroup banner = GameHost.activity.findViewById(com.facebook.android.R.id.bannerAdLayout);
        assertEquals(1, banner.getChildCount());
        // A width of 320 shows the banner keeps its own size and is not scaled to the layout.
        assertEquals(320, banner.getChildAt(0).getLayoutParams().width);
    }
}
