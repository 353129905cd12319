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
import com.bravotix.assets.Assets;
import com.bravotix.text.SegmentStack;
import com.calnodor.font.FontRenderer;
import com.ui.widget.AnimationPlayer;
import com.ui.widget.BaseAnimation;
import com.ui.widget.ComponentRegistry;

import host.DeviceGl;
import host.GameHost;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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

    @Test
    public void aSceneWithOnlyTheSecondaryButtonLeavesByIt() {
        GameHost.start();
        GameHost.frames(5);
        go("tap 512 320", 1);     // the mode select has both buttons
        GameScene.levelShorts[2 * 36 + 2] = 1;
        try {
            go("tap 892 240", 2); // a library with only the secondary (right) button
            go("tap 896 580", 1);
        } finally {
            GameScene.levelShorts[2 * 36 + 2] = 2;
        }
    }

    @Test
    public void hitAreasAndBoundsOfDrawnComponents() {
        GameHost.start();
        GameHost.frames(5);
        // A frame measures the same past the top-left corner of the screen.
        byte[] sheet = (byte[]) Assets.resources[GameScene.actionData[24]];
        SpriteRenderer.drawSpriteList(null, 100, 100, 0, 0, -1, 0, sheet);
        int width = SpriteRenderer.boundsWidth;
        int height = SpriteRenderer.boundsHeight;
        SpriteRenderer.drawSpriteList(null, -500, -500, 0, 0, -1, 0, sheet);
        assertEquals(width, SpriteRenderer.boundsWidth);
        assertEquals(height, SpriteRenderer.boundsHeight);
        // An animation player (template 0: the buttons' sheet, no text) can be hit where it is drawn.
        ComponentRegistry.spriteData = Arrays.copyOf(ComponentRegistry.spriteData, 2472 + 17);
        ComponentRegistry.spriteData[2472] = 24;
        ComponentRegistry.spriteData[2472 + 4] = -1;
        ComponentRegistry.spriteData[2472 + 5] = -1;
        ComponentRegistry.spriteData[2472 + 6] = 2;
        AnimationPlayer player = (AnimationPlayer) ComponentRegistry.createGrid(0, GameScene.actionData);
        player.draw(null, 20, 20);
        assertEquals(player.hitId, RectBuffer.findRect(ComponentRegistry.renderBuffer, 21, 21) & 0xFFFF);
        // A press released on its component is over once the pointer rests.
        BaseAnimation box = ComponentRegistry.createEmpty();
        RectBuffer.addRect(ComponentRegistry.renderBuffer, box.hitId, 600, 20, 50, 50);
        PointerTracker.coords[0] = PointerTracker.coords[1] = 610 << 16 | 30;
        PointerTracker.flags = 2;
        ComponentRegistry.updateAll();
        PointerTracker.flags = 1;
        ComponentRegistry.updateAll();
        assertEquals(box.hitId, ComponentRegistry.pressedIndex);
        PointerTracker.flags = 0;
        ComponentRegistry.updateAll();
        assertEquals(-1, ComponentRegistry.pressedIndex);
    }

    @Test
    public void shapesAndBoundTokensKeepWhatTheyAreGiven() throws Exception {
        // A path chunk with one unsmoothed shape of three points keeps all three.
        ByteBuffer chunk = ByteBuffer.allocate(25).order(ByteOrder.LITTLE_ENDIAN);
        chunk.putInt(1346458696).putInt(25).put((byte) 1).putShort((short) 3).put((byte) 0).put((byte) 0);
        chunk.putShort((short) 10).putShort((short) 20).putShort((short) 30).putShort((short) 40)
                .putShort((short) 50).putShort((short) 60);
        TileMap.layerData = new int[26];
        Method parse = TileMap.class.getDeclaredMethod("parseShapeChunk", int.class, byte[].class, int.class);
        parse.setAccessible(true);
        assertEquals(25, parse.invoke(null, 0, chunk.array(), 0));
        short[] points = (short[]) TileMap.shapeTable[0];
        assertEquals("[10, 20, 30, 40, 50, 60]", Arrays.toString(Arrays.copyOfRange(points, 3, 9)));
        // A token pushed as a character code stays one.
        SegmentStack.init();
        SegmentStack.push("~1", 'A', true);
        assertTrue(SegmentStack.next().isChar());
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
