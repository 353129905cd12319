package com.bravotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MenuItem;

import com.Game.battle.Battle;
import com.Game.battle.Dispatcher;
import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.cache.ResourceCache;
import com.calnodor.font.FontRenderer;

import host.DeviceGl;
import host.GameHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * The front-end (issue 5) through the game's own start: the title, the screens of states 0..7
 * and their exits as DataTable's rows and the levels of tools/assets.py place them, the options
 * menu, pause and resume, the language and the low-resolution images.
 */
@RunWith(RobolectricTestRunner.class)
public class FrontEndTest {

    /** Plays one input line, lets the change happen, and checks the state it leads to. */
    static void go(String line, int state) {
        GameHost.play(Arrays.asList(line, "frames 4"));
        assertEquals(line, state, GameSurfaceView.pendingState);
    }

    @Test
    public void launchShowsTheSpinnerThenTheTitleWithItsText() {
        GameHost.start();
        GameHost.frames(1);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertNotNull(spinner);
        GameHost.frames(5);
        assertFalse(spinner.isShowing());
        assertEquals(0, GameSurfaceView.pendingState);
        assertEquals("Cookie Battle", FontRenderer.strings[GameScene.stateTable[6]]);
        assertEquals("Tap to start", FontRenderer.strings[GameScene.stateTable[5]]);
        // Bit 32: the title is drawn again every frame.
        int drawn = DeviceGl.drawCalls;
        GameHost.frames(1);
        assertTrue(DeviceGl.drawCalls > drawn + 10);
    }

    @Test
    public void tapsKeysButtonsAndBackMoveBetweenTheScreens() {
        GameHost.start();
        GameHost.frames(5);
        go("tap 512 320", 1);     // a tap on the title: the mode select
        go("tap 892 240", 2);     // its library actor
        go("tap 512 300", 2);     // a page opens as a popup...
        assertEquals(40, Dispatcher.menu.count);
        go("tap 512 300", 2);     // ...and a tap closes it
        assertEquals(0, Dispatcher.menu.depth);
        go("tap 128 580", 1);     // the library's Back button
        go("tap 412 240", 3);     // the kitchen
        go("tap 512 320", 7);     // its shop actor
        go("key BACK", 3);
        go("tap 896 580", 7);     // the kitchen's OK button leads to the shop too
        go("tap 128 580", 3);
        go("key BACK", 1);
        go("tap 292 420", 6);     // the events screen
        go("key BACK", 1);
        go("key ENTER", 5);       // Enter on the mode select: the story map
        go("key BACK", 1);
        go("key BACK", 0);
        go("key DPAD_CENTER", 1); // the D-pad centre acts as Enter
        go("tap 652 240", 4);     // the multiplayer screen
    }

    @Test
    public void aStageOnTheStoryMapChoosesTheBattle() {
        GameHost.start();
        GameHost.frames(5);
        go("tap 512 320", 1);
        go("tap 172 240", 5);
        // The story map's layer has its own (recoloured) tile sheet and overlay cells: both sheets
        // stay loaded for drawing.
        assertNotNull(TileMap.tileSprites[0]);
        assertNotNull(TileMap.tileSprites[1]);
        Battle.currentStage = -1;
        Battle.gameMode = -1;
        GameHost.play(Arrays.asList("tap 412 320", "frames 1"));
        assertEquals(1, Battle.currentStage);
        assertEquals(0, Battle.gameMode);
        assertEquals(8, GameScene.stateTable[0]);
    }

    @Test
    public void backOnTheTitleFinishesTheActivity() {
        GameHost.start();
        GameHost.frames(5);
        assertTrue(GameHost.play(Arrays.asList("key BACK", "frames 4")));
    }

    @Test
    public void menuOpensTheOptionsMenuWhoseItemQuits() {
        GameHost.start();
        GameHost.frames(5);
        GameHost.key("MENU");
        MenuItem item = shadowOf(GameHost.activity).getOptionsMenu().getItem(0);
        assertEquals("Quit", item.getTitle().toString());
        GameHost.activity.onOptionsItemSelected(item);
        GameHost.frames(2);
        assertTrue(GameHost.activity.isFinishing());
    }

    @Test
    public void resumeShowsTapToContinueUntilATap() {
        GameHost.start();
        GameHost.frames(5);
        GameHost.play(Arrays.asList("pause", "resume", "frames 3"));
        assertTrue((GameSurfaceView.stateFlags & 0x20) != 0);
        int drawn = DeviceGl.drawCalls;
        GameHost.frames(3);
        assertTrue(DeviceGl.drawCalls > drawn);
        assertTrue((GameSurfaceView.stateFlags & 0x20) != 0);
        GameHost.play(Arrays.asList("tap 512 320", "frames 3"));
        assertEquals(0, GameSurfaceView.stateFlags & 0x20);
    }

    @Test
    @Config(qualifiers = "+fr")
    public void theStringsComeFromTheSavedLanguage() {
        GameHost.start();
        GameHost.frames(5);
        assertEquals("Touchez pour commencer", FontRenderer.strings[GameScene.stateTable[5]]);
        go("tap 512 320", 1);
        assertEquals("Choisis un mode", FontRenderer.strings[GameScene.stateTable[6]]);
    }

    @Test
    public void aListedDeviceLoadsTheLowResolutionImages() {
        ShadowBuild.setModel("GT-I9000");
        GameHost.start();
        GameHost.frames(5);
        assertTrue(ResourceCache.lowResolution);
        assertEquals("low/", ResourceCache.resourceDir);
        go("tap 512 320", 1);
        go("tap 172 240", 5);
    }

    /** After a low-memory report the options menu still gets its label and the resume overlay its text. */
    @Test
    public void lowMemoryLeavesTheMenuLabelAndTheOverlayText() {
        GameHost.start();
        GameHost.frames(5);
        GameSurfaceView.engine.handleLowMemory();
        GameHost.key("MENU");
        assertEquals("Quit", shadowOf(GameHost.activity).getOptionsMenu().getItem(0).getTitle().toString());
        GameHost.play(Arrays.asList("pause", "resume", "frames 3"));
        assertTrue((GameSurfaceView.stateFlags & 0x20) != 0);
    }
}
