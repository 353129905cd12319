package com.Game.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.Game.asset.ItemCatalog;
import com.VelmeTec.GameSurfaceView;
import com.bravotix.SpriteRenderer;
import com.calnodor.font.FontRenderer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import host.GameHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The profile: SaveManager's file, what it keeps across launches, achievements, the daily combination and the name. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    static File file;

    @Before
    public void launch() {
        GameHost.start();
        GameHost.frames(10);
        file = GameHost.activity.getFileStreamPath("savCOC");
    }

    /** The app goes to the background and its process ends; a new activity starts on the files (with saved, when given, as the save file). */
    static void relaunch(byte[] saved) throws Exception {
        GameHost.controller.pause().stop();
        if (saved != null) {
            Files.write(file.toPath(), saved);
        }
        // What P_CMainApp.onDestroy leaves for the next process: no engine.
        GameSurfaceView.engine = null;
        GameHost.start();
        GameHost.frames(10);
    }

    static int coins() {
        return SpriteRenderer.readIntLE(SaveManager.saveData, 1352);
    }

    @Test
    public void firstLaunchMakesFreshProfileWrittenOnPause() throws Exception {
        assertTrue(SaveManager.playerName.matches("NoPseudo_\\d{6}"));
        assertEquals(0, SaveManager.languageId);
        assertEquals(3, SpriteRenderer.readIntLE(SaveManager.saveData, 1424));
        assertEquals(5, SpriteRenderer.readIntLE(SaveManager.saveData, 3664));
        assertFalse(file.exists());
        GameHost.controller.pause();
        byte[] saved = Files.readAllBytes(file.toPath());
        assertEquals(6665, saved.length);
        assertEquals(6, saved[0]);
        assertEquals(16, saved[1]);
        assertEquals(1, saved[2]);
        assertEquals(0x61, saved[3]);
    }

    /** Back on the title ends the game, which saves as it releases (the activity isn't destroyed here). */
    @Test
    public void exitSaves() throws Exception {
        Dispatcher.applySlot(4, 1, 70);
        assertTrue(GameHost.play(Arrays.asList("key BACK", "frames 10")));
        byte[] saved = Files.readAllBytes(file.toPath());
        assertEquals(70, SpriteRenderer.readIntLE(saved, 256 + 1352));
    }

    @Test
    public void wonBattleAndSpentCoinsSurviveRelaunch() throws Exception {
        String name = SaveManager.playerName;
        // a reward of 500 coins, then a unit bought with them
        Dispatcher.applySlot(4, 1, 500);
        assertTrue(Dispatcher.canAfford(0, 1, SaveManager.saveData));
        int left = coins();
        assertTrue(left < 500);
        // what Battle writes for a first campaign win: the win, the stars, the next stage
        SaveManager.incrementLong1252(SaveManager.saveData);
        SaveManager.setFlag(0, 0, 12);
        SaveManager.setFlag(0, 1, 1);
        relaunch(null);
        assertEquals(name, SaveManager.playerName);
        assertEquals(left, coins());
        assertEquals(1L, SpriteRenderer.readLongLE(SaveManager.saveData, 1252));
        assertTrue(SaveManager.hasFlag(0, 0, 8));
        assertTrue(SaveManager.hasFlag(0, 1, 1));
    }

    @Test
    public void brokenFileGivesFreshProfile() throws Exception {
        Dispatcher.applySlot(4, 1, 500);
        relaunch(null);
        assertEquals(500, coins());
        byte[] good = Files.readAllBytes(file.toPath());
        // one byte of the record changed, the checksum not
        byte[] saved = good.clone();
        saved[256 + 1352] = 7;
        relaunch(saved);
        assertEquals(0, coins());
        assertEquals(0x60, SaveManager.statusFlags & 0x60);
        // a wrong magic byte
        saved = good.clone();
        saved[1] = 17;
        relaunch(saved);
        assertEquals(0, coins());
    }

    @Test
    @Config(qualifiers = "de")
    public void freshProfileTakesTheLocaleLanguage() {
        assertEquals(2, SaveManager.languageId);
        assertEquals("de", SaveManager.getLanguageCode());
    }

    @Test
    public void metAchievementIsMarkedAndKept() throws Exception {
        for (int i = 0; i < 50; i++) {
            SaveManager.incrementLong1268(SaveManager.saveData);
        }
        relaunch(null);
        byte[] saved = Files.readAllBytes(file.toPath());
        assertEquals(1, saved[147 + 33]);
        assertEquals(0, saved[147 + 34]);
        assertEquals(1, SaveManager.fileBuffer[147 + 33]);
        assertEquals(0, SaveManager.fileBuffer[147 + 34]);
    }

    /** Thresholds of a counter rule, a chapter rule (three stars on its four stages) and a unit rule (its three bait bits). */
    @Test
    public void achievementRules() {
        SpriteRenderer.writeLongLE(SaveManager.saveData, 1236, 499L);
        for (int stage = 0; stage < 3; stage++) {
            SaveManager.setFlag(0, stage, 28);
        }
        SaveManager.saveData[4 * 17 + 1424 + 16] = 3;
        AchievementChecker.checkAchievements();
        assertEquals(0, SaveManager.fileBuffer[147 + 8]);
        assertEquals(0, SaveManager.fileBuffer[147 + 3]);
        assertEquals(0, SaveManager.fileBuffer[147 + 19]);
        SpriteRenderer.writeLongLE(SaveManager.saveData, 1236, 500L);
        SaveManager.setFlag(0, 3, 16);
        SaveManager.saveData[4 * 17 + 1424 + 16] = 7;
        AchievementChecker.checkAchievements();
        assertEquals(1, SaveManager.fileBuffer[147 + 8]);
        assertEquals(0, SaveManager.fileBuffer[147 + 9]);
        assertEquals(1, SaveManager.fileBuffer[147 + 3]);
        assertEquals(0, SaveManager.fileBuffer[147 + 4]);
        assertEquals(1, SaveManager.fileBuffer[147 + 19]);
        assertEquals(0, SaveManager.fileBuffer[147 + 18]);
    }

    @Test
    public void dailyCombinationRolledOncePerDay() throws Exception {
        byte[] combo = Arrays.copyOfRange(SaveManager.saveData, 1340, 1347);
        assertNotEquals(-1, combo[0]);
        assertEquals(SaveManager.encodeTime(SaveManager.currentTime()), SpriteRenderer.readLongLE(SaveManager.saveData, 120));
        // the same day keeps it, also after a relaunch
        relaunch(null);
        assertEquals(Arrays.toString(combo), Arrays.toString(Arrays.copyOfRange(SaveManager.saveData, 1340, 1347)));
        // yesterday's roll is rolled again on entering a screen
        SpriteRenderer.writeLongLE(SaveManager.saveData, 120, SaveManager.encodeTime(SaveManager.currentTime()) - 86400000L);
        SaveManager.saveData[1340] = 99;
        GameHost.key("ENTER");
        GameHost.frames(30);
        assertTrue(SaveManager.saveData[1340] >= 0 && SaveManager.saveData[1340] < 7);
        assertEquals(SaveManager.encodeTime(SaveManager.currentTime()), SpriteRenderer.readLongLE(SaveManager.saveData, 120));
    }

    /** Each of the three values is one its row allows (the loop once tested the first value for all three). */
    @Test(timeout = 20000)
    public void combinationValuesFollowTheirRows() {
        for (int roll = 0; roll < 200; roll++) {
            SaveManager.saveData[1340] = -1;
            SaveManager.initRandomState();
            assertTrue(SaveManager.saveData[1341] >= 7 && SaveManager.saveData[1341] < 14);
            assertTrue(SaveManager.saveData[1342] >= 14 && SaveManager.saveData[1342] < 19);
            for (int i = 0; i < 3; i++) {
                int mask = ItemCatalog.comboIds[SaveManager.saveData[1340 + i] * 3 + 2];
                assertTrue((1 << SaveManager.saveData[1344 + i] & mask) != 0);
            }
        }
    }

    /** The name entry on the multiplayer screen (after its login menu is closed): the dialog's answer. */
    static void enterName(String text) {
        GameHost.play(Arrays.asList("tap 512 320", "frames 30", "tap 652 240", "frames 30", "tap 100 100", "frames 10", "tap 512 460", "frames 5"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GameHost.frames(5);
    }

    @Test
    public void enteredNameIsSavedAndEmptyOneRefused() throws Exception {
        enterName("  Ann@mail.example ");
        assertEquals("Ann", SaveManager.playerName);
        relaunch(null);
        assertEquals("Ann", SaveManager.playerName);
        enterName("   ");
        assertEquals("Ann", SaveManager.playerName);
    }

    /** What follows '@' goes, then all past 16 characters, then (with a font) what the name field's box 1 can't hold. */
    @Test
    public void setPlayerNameTrims() {
        assertEquals("ab", SaveManager.setPlayerName("ab@cd", 0));
        assertEquals("abcdefghijklmnop", SaveManager.setPlayerName("abcdefghijklmnopqrst", 0));
        assertEquals("Ann", SaveManager.setPlayerName("Ann", 2));
        String wide = SaveManager.setPlayerName("WWWWWWWWWWWWWWWW", 2);
        assertTrue(wide.length() < 16 && wide.length() > 0);
        assertTrue(FontRenderer.textWidth(2, wide, 0, wide.length()) < 200);
        assertTrue(FontRenderer.textWidth(2, wide + "W", 0, wide.length() + 1) >= 200);
    }

    /** A first win of stage 0 (one star) gives 300 experience; 800 of the 900 needed before it make level 1, and the save keeps it. */
    @Test
    public void wonBattleRaisesExperienceAndLevel() throws Exception {
        BattleTest.campaignSetup();
        SpriteRenderer.writeIntLE(SaveManager.saveData, 1320, 800);
        BattleTest.fight();
        BattleTest.until(18);
        for (int i = 0; i < 6 && GameSurfaceView.pendingState == 8; i++) {
            GameHost.play(Arrays.asList("tap 300 400", "frames 30"));
        }
        byte[] saved = Files.readAllBytes(file.toPath());
        assertEquals(300, SpriteRenderer.readIntLE(saved, 256 + 1328));
        assertEquals(200, SpriteRenderer.readIntLE(saved, 256 + 1320));
        assertEquals(1, SpriteRenderer.readIntLE(saved, 256 + 1324));
        assertEquals(4, SpriteRenderer.readIntLE(saved, 256 + 78));
    }

    /** Level 200 is the last: the step that reaches it levels up, later ones add nothing. */
    @Test
    public void levelStopsAt200() {
        byte[] data = SaveManager.saveData;
        SpriteRenderer.writeIntLE(data, 1324, 199);
        SpriteRenderer.writeIntLE(data, 1320, 899);
        assertTrue(SaveManager.addExperience((byte) 1, data));
        assertEquals(200, SpriteRenderer.readIntLE(data, 1324));
        assertFalse(SaveManager.addExperience((byte) 100, data));
        assertEquals(0, SpriteRenderer.readIntLE(data, 1320));
        assertEquals(1, SpriteRenderer.readIntLE(data, 1328));
    }
}
