package com.Game.net.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.Game.battle.Battle;
import com.Game.battle.Dispatcher;
import com.Game.battle.Popups;
import com.Game.events.SpriteManager;
import com.Game.battle.SaveManager;
import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.l.InputDialogs;
import com.VelmeTec.net.TaskRunner;
import com.bravotix.SpriteRenderer;
import com.facebook.android.Facebook;

import java.io.File;
import java.util.Arrays;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import host.GameHost;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.CocServer;

/** Online play against the server stand-in, started here on a free loopback port (coc.bin names it). */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    static CocServer server;

    /** Started once, in the test's sandbox (its TLS provider is the one the game's client uses). */
    static void stand() throws Exception {
        if (server != null) {
            return;
        }
        // The trust store is named before the first TLS context of the run reads the default.
        server = new CocServer(new File("target/coc-test-truststore.jks"));
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.getPath());
        int port = server.start(0);
        File coc = new File("target/test-classes/res/raw/coc.bin");
        coc.getParentFile().mkdirs();
        Files.write(coc.toPath(), ("IP:127.0.0.1:" + port + "\r\n").getBytes());
    }

    @Before
    public void startGame() throws Exception {
        stand();
        GameHost.start();
    }

    @After
    public void signOut() {
        Facebook.setTestUser(null);
    }

    /** Later test classes get the shipped setting back. */
    @AfterClass
    public static void leave() {
        new File("target/test-classes/res/raw/coc.bin").delete();
        server.stop();
        server = null;
    }

    /** Frames in front-end state until done holds; the state is entered as a screen's exit does. */
    static void steps(int state, BooleanSupplier done) throws Exception {
        while (!Dispatcher.queue.isEmpty()) {
            GameHost.frames(1);
        }
        if (GameSurfaceView.pendingState != state) {
            Dispatcher.changeState(state, 1);
        }
        for (int i = 0; i < 1000 && !(done.getAsBoolean() && Dispatcher.queue.isEmpty()); i++) {
            GameHost.frames(1);
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
        // The next request goes out on a later loop step (ServerRequests lets one out a step).
        GameHost.frames(1);
    }

    /** Another device: the session and profile start over with no save file, as the start does. */
    static void newProfile() {
        GameHost.activity.deleteFile("savCOC");
        SessionState.clearSession();
        SaveManager.loadGame();
    }

    /** On the multiplayer screen the login menu opens; its e-mail choice asks for the address. */
    static void emailLogin(String email) throws Exception {
        steps(0, () -> GameSurfaceView.pendingState == 0);
        steps(4, () -> Dispatcher.menu.count == 34 && Dispatcher.isReady());
        GameHost.play(Arrays.asList("tap 700 320", "frames 3"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Enters the multiplayer screen and runs its requests through the leaderboard. */
    static void multiplayer() throws Exception {
        steps(0, () -> GameSurfaceView.pendingState == 0);
        steps(4, () -> OnlineMenu.phase == 6 && !TaskRunner.hasActiveTasks());
    }

    /** The friend actor asks for a login id; the reply is in once the request ends. */
    static void findFriend(String login) throws Exception {
        GameHost.play(Arrays.asList("tap 772 460", "frames 3"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).setText(login);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        steps(4, () -> !OnlineMenu.friendOpen && !TaskRunner.hasActiveTasks());
    }

    @Test
    public void emailLoginIsAuthorisedMalformedAddressRefusedAndNoNetworkSkipped() throws Exception {
        emailLogin("ann@example");
        steps(4, () -> Dispatcher.menu.count == 34);
        assertNotNull(InputDialogs.getError());

        ConnectivityManager cm = (ConnectivityManager) GameHost.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        emailLogin("ann@example.com");
        steps(4, () -> SessionState.loginRequested);
        assertFalse(server.log.stream().anyMatch(l -> l.contains("ann@example")));

        shadowOf(cm).setActiveNetworkInfo(wifi);
        steps(0, () -> GameSurfaceView.pendingState == 0);
        steps(4, () -> SessionState.connected);
        assertEquals(server.accounts.get("email|ann@example.com").id, SaveManager.getSaveSlot());
        assertTrue(SessionState.resultReady);
        // The device report follows the login.
        steps(4, () -> server.log.stream().anyMatch(l -> l.startsWith("reqDeviceInfo")));
    }

    @Test
    public void saveIsUploadedAndNewerServerSaveImportedAtLogin() throws Exception {
        emailLogin("cloud@example.com");
        multiplayer();
        int id = SaveManager.getSaveSlot();
        SpriteRenderer.writeIntLE(SaveManager.saveData, 1352, 777);
        SaveManager.saveGame(false);
        steps(4, () -> server.saves.containsKey(id));
        long revision = SpriteRenderer.readLongLE(SaveManager.saveData, 3);
        assertEquals(SaveManager.fileBuffer.length, server.saves.get(id).length);
        assertEquals((int) revision, (int) server.saveVersions.get(id));

        // Another device logs in to the same account and gets the newer save.
        newProfile();
        assertEquals(0, SpriteRenderer.readIntLE(SaveManager.saveData, 1352));
        emailLogin("cloud@example.com");
        steps(4, () -> OnlineMenu.phase == 2);
        assertEquals(777, SpriteRenderer.readIntLE(SaveManager.saveData, 1352));
        assertEquals(revision, SpriteRenderer.readLongLE(SaveManager.saveData, 3));
    }

    /**
     * The battle a tap on the list started: its popups closed, a unit dragged from the first card
     * to the player's side at x, the fight (the opponent's units fall in it), then the result's
     * menus until the events screen.
     */
    static void battle(int x) {
        GameHost.frames(20);
        for (int i = 0; i < 10 && (Dispatcher.menu.depth != 0 || Popups.current != -1 || Battle.screenState != 8); i++) {
            GameHost.play(Arrays.asList("tap 500 300", "frames 20"));
        }
        GameHost.play(Arrays.asList("drag 352 610 " + x + " 398", "frames 5", "tap 944 560"));
        for (int i = 0; i < 200 && Battle.screenState != 14; i++) {
            GameHost.frames(5);
        }
        for (int u : Battle.activeTeam == Battle.allyTeam ? Battle.enemyTeam : Battle.allyTeam) {
            if (u != -1) {
                SpriteManager.sprites[u].state = 8;
            }
        }
        for (int i = 0; i < 200 && Battle.screenState != 16; i++) {
            GameHost.frames(15);
        }
        for (int i = 0; i < 10 && GameSurfaceView.pendingState == 8; i++) {
            GameHost.play(Arrays.asList("tap 300 300", "frames 20"));
        }
        assertEquals(6, GameSurfaceView.pendingState);
    }

    @Test
    public void twoProfilesChallengeAnswerAndRemoveOnTheMultiplayerList() throws Exception {
        emailLogin("bob@example.com");
        multiplayer();
        int bob = SaveManager.getSaveSlot();
        newProfile();
        emailLogin("cid@example.com");
        multiplayer();
        int cid = SaveManager.getSaveSlot();
        // Matchmaking offers a player of the nearest rank with no open challenge; the friend search
        // makes Bob the list's first row. Its tap sets up a new challenge (mode 4, the player on
        // the right) in a free slot.
        assertTrue(SessionState.pendingPlayerId > 0 && SessionState.pendingPlayerId != cid);
        findFriend("bob@example.com");
        assertEquals(bob, SessionState.pendingPlayerId);
        GameHost.play(Arrays.asList("tap 400 118", "frames 5"));
        assertEquals(4, Battle.gameMode);
        assertEquals(0, Battle.currentStage);
        battle(780);
        assertEquals(2, SaveManager.recordBuffer[23]);
        assertEquals(cid, SpriteRenderer.readIntLE(SaveManager.recordBuffer, 28));

        // Bob is told of it.
        steps(6, () -> server.log.stream().anyMatch(l -> l.startsWith("reqNotifyPlayer") && l.contains("idReceiver=" + bob)));

        // Bob finds it in the inbox, his turn: the row plays the stored turn (mode 3).
        newProfile();
        emailLogin("bob@example.com");
        multiplayer();
        assertEquals(cid, SaveManager.getSlotCookieId(0));
        assertTrue(SaveManager.getPlayerNameAt(0).startsWith("NoPseudo_"));
        assertEquals(server.players.get(cid).pseudo, SaveManager.getPlayerNameAt(0));
        assertTrue(OnlineMenu.playable(0));
        // Its row follows the matched player's, when there is one.
        int y = OnlineMenu.inbox()[0] == -1 ? 166 : 118;
        GameHost.play(Arrays.asList("tap 400 " + y, "frames 5"));
        assertEquals(3, Battle.gameMode);
        // The won turn passes to Cid.
        battle(311);
        assertEquals(bob, SpriteRenderer.readIntLE(SaveManager.recordBuffer, 28));

        // Back on the list the turn is Cid's; the row's right end removes the challenge, and Cid
        // sees it removed.
        multiplayer();
        assertFalse(OnlineMenu.playable(0));
        y = OnlineMenu.inbox()[0] == -1 ? 166 : 118;
        GameHost.play(Arrays.asList("tap 580 " + y, "frames 1"));
        steps(4, () -> OnlineMenu.phase == 6 && !TaskRunner.hasActiveTasks());
        assertEquals(0, SaveManager.getSlotCookieId(0));
        newProfile();
        emailLogin("cid@example.com");
        multiplayer();
        assertEquals(8, SaveManager.slotBuffer[0]);
    }

    /** A challenge of three weeks ago comes back from the inbox expired: red, not the player's to play. */
    @Test
    public void challengeOfAnEndedWeekTurnsExpired() throws Exception {
        emailLogin("hal@example.com");
        multiplayer();
        newProfile();
        emailLogin("ivy@example.com");
        multiplayer();
        int ivy = SaveManager.getSaveSlot();
        int opponent = SessionState.pendingPlayerId;
        long weeksAgo = SaveManager.currentTime() - 3 * SaveManager.getWeekMillis();
        SpriteRenderer.writeLongLE(SaveManager.recordBuffer, 1, weeksAgo);
        SpriteRenderer.writeLongLE(SaveManager.recordBuffer, 9, weeksAgo);
        SpriteRenderer.writeIntLE(SaveManager.recordBuffer, 28, ivy);
        SaveManager.recordBuffer[23] = 2;
        SaveManager.reportSlotResult(0, 4, opponent);
        steps(4, () -> server.log.stream().anyMatch(l -> l.startsWith("reqNotifyPlayer") && l.contains("idSender=" + ivy)));
        multiplayer();
        assertEquals(opponent, SaveManager.getSlotCookieId(0));
        assertEquals(7, SaveManager.getSlotState(0));
        assertFalse(OnlineMenu.playable(0));
    }

    @Test
    public void questsLeaderboardAndComicPageShowWhatTheServerHolds() throws Exception {
        SaveManager.saveData[92] = 5;
        SpriteRenderer.writeIntLE(SaveManager.saveData, 93, 40);
        SaveManager.saveData[102] = 6;
        SpriteRenderer.writeIntLE(SaveManager.saveData, 103, 900000);
        // Dee signs in with Facebook (the login menu's left third).
        Facebook.setTestUser("fb-dee");
        steps(4, () -> Dispatcher.menu.count == 34 && Dispatcher.isReady());
        GameHost.play(Arrays.asList("tap 300 320", "frames 3"));
        multiplayer();
        assertEquals(server.accounts.get("facebook|fb-dee").id, SaveManager.getSaveSlot());
        // Signed in with Facebook, Dee is offered a friend not yet challenged, when there is one.
        assertTrue(server.log.stream().anyMatch(l -> l.startsWith("reqGetFriendsNotChallenged")));
        assertEquals(server.players.size() > 1, SessionState.pendingPlayerId > 0);
        assertEquals(40, SaveManager.getCounterByIndex(1));
        assertTrue(SaveManager.getCounterByIndex(2) >= 900000);
        // The community board's first row is this player (the highest score the server holds).
        assertTrue(SessionState.rankingsLoaded);
        assertEquals(SaveManager.getSaveSlot(), SaveManager.counters[9]);
        assertEquals(900000, SaveManager.counters[11]);

        OnlineMenu.comicPage = 3;
        assertNull(SessionState.serverMessage);
        steps(2, () -> SessionState.serverMessage != null);
        assertTrue(SessionState.serverMessage.endsWith("/comic/3_en.html"));
        // A library page opens it.
        GameHost.play(Arrays.asList("tap 252 300", "frames 3"));
        assertEquals(SessionState.serverMessage, shadowOf(GameHost.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void friendSearchByLoginIdFindsTheFriendOrReportsNone() throws Exception {
        // Gus signs up before Eve, so matchmaking offers Fay someone other than Eve.
        for (String login : new String[] { "gus@example.com", "eve@example.com", "fay@example.com" }) {
            newProfile();
            emailLogin(login);
            multiplayer();
        }
        int eve = server.accounts.get("email|eve@example.com").id;
        assertTrue(SessionState.pendingPlayerId != eve);
        // The friend actor asks for a login id: no such player is unavailable, Eve becomes the opponent.
        for (String login : new String[] { "nobody@example.com", "eve@example.com" }) {
            findFriend(login);
            assertTrue(SessionState.opponentUnavailable);
        }
        assertEquals(eve, SessionState.pendingPlayerId);
    }

    /**
     * Pairs from the inbox: a side whose box came alone is kept in its half; a pair of last week
     * whose own wins and the opponent's losses outweigh the rest counts a conflict.
     */
    @Test
    public void inboxPairKeepsALoneFirstBoxAndCountsLastWeeksConflict() {
        GameHost.frames(5);
        long now = SaveManager.currentTime();
        byte[] box = new byte[371];
        box[22] = 1;
        SpriteRenderer.writeIntLE(box, 28, 77);
        int slot = SaveManager.findFreeSlot();
        SessionState.queueOpponent(1, 5, 77, "accepted", "Ann", 3, box, 88, "pending", "Bob", 2, null, now / 1000);
        assertEquals(1, SaveManager.slotBuffer[slot * 742 + 22]);
        assertEquals(77, SpriteRenderer.readIntLE(SaveManager.slotBuffer, slot * 742 + 28));

        byte[] own = new byte[371];
        SpriteRenderer.writeIntLE(own, 28, SaveManager.getSaveSlot());
        SpriteRenderer.writeLongLE(own, 1, SaveManager.encodeTime(now) - 10 * 86400000L);
        SpriteRenderer.writeIntLE(own, 49, 3);
        int conflicts = SessionState.conflictCount;
        SessionState.queueOpponent(1, 5, 77, "accepted", "Ann", 3, box, SaveManager.getSaveSlot(), "pending", "Me", 2, own, now / 1000);
        assertEquals(conflicts + 1, SessionState.conflictCount);
    }

    /** Removing the challenge of slot 1 sends slot 1's record, marked removed. */
    @Test
    public void removalSendsTheChosenSlotsRecord() {
        GameHost.frames(5);
        SaveManager.slotBuffer[742 + 22] = 3;
        SaveManager.reportSlotResult(1, 0, 0);
        assertEquals(0, SaveManager.recordBuffer[0]);
        assertEquals(3, SaveManager.recordBuffer[22]);
    }
}
