package com.Game.battle;

import com.VelmeTec.GameSurfaceView;
import com.Game.events.SpriteManager;
import host.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BattleExploreTest {
    static void log(String s) {
        System.out.println("XX " + s + " state=" + GameSurfaceView.pendingState + " screen=" + Battle.screenState + " phase=" + BattleScreen.phase
                + " ally=" + Battle.countAlive(Battle.allyTeam == null ? new int[0] : Battle.allyTeam) + " enemy=" + (Battle.enemyTeam == null ? -1 : Battle.countAlive(Battle.enemyTeam))
                + " menu=" + Dispatcher.menu.depth + "/" + Dispatcher.menu.count);
    }

    @Test
    public void explore() {
        GameHost.start();
        GameHost.frames(20);
        log("start");
        com.bravotix.TileMap.loadLevel(263);
        System.out.println("XX layers " + com.bravotix.TileMap.layerCount + " " + java.util.Arrays.toString(com.bravotix.TileMap.layers) + " frames " + java.util.Arrays.toString(com.bravotix.TileMap.frameCounts));
        Battle.gameMode = 0;
        Battle.currentStage = 0;
        Dispatcher.changeState(8, 1);
        GameHost.frames(5);
        log("entered");
        for (int i = 0; i < 20; i++) {
            GameHost.play(java.util.Arrays.asList("tap 500 300"));
            GameHost.frames(10);
            log("tap " + i);
        }
        log("coins " + com.bravotix.SpriteRenderer.readIntLE(SaveManager.saveData, 1352) + " stock0 " + com.bravotix.SpriteRenderer.readIntLE(SaveManager.saveData, 1424));
        GameHost.play(java.util.Arrays.asList("drag 352 610 311 398"));
        GameHost.frames(5);
        log("placed1 coins " + com.bravotix.SpriteRenderer.readIntLE(SaveManager.saveData, 1352));
        GameHost.play(java.util.Arrays.asList("drag 512 610 800 398"));
        GameHost.frames(5);
        log("forbidden coins " + com.bravotix.SpriteRenderer.readIntLE(SaveManager.saveData, 1352));
        GameHost.play(java.util.Arrays.asList("drag 512 610 355 310"));
        GameHost.frames(5);
        log("placed2");
        GameHost.play(java.util.Arrays.asList("tap 944 560"));
        GameHost.frames(5);
        log("start tapped");
        for (int i = 0; i < 60 && Battle.screenState != 18; i++) {
            GameHost.frames(60);
            log("fight " + i + " timer " + Battle.roundTimer);
        }
        log("result front=" + (Battle.selectedFront == Battle.allyTeam ? "ally" : Battle.selectedFront == null ? "none" : "enemy") + " mark " + SaveManager.saveData[3984] + " next " + SaveManager.saveData[3985]);
        for (int i = 0; i < 12 && GameSurfaceView.pendingState == 8; i++) {
            GameHost.play(java.util.Arrays.asList("tap 300 400"));
            GameHost.frames(30);
            log("after tap " + i + " script " + com.bravotix.text.TextRenderer.state2);
        }
        log("result mark " + SaveManager.saveData[3984] + " next " + SaveManager.saveData[3985] + " target " + GameSurfaceView.targetState);
        log("boardX=" + BattleScreen.boardX + " boardY=" + BattleScreen.boardY + " panelX=" + BattleScreen.panelX + " cards=" + BattleScreen.cardSlotBase);
        for (int i = 0; i < 160; i++) {
            Unit u = SpriteManager.sprites[i];
            if ((u.statusFlags & 8) != 0) log("unit " + i + " type " + u.unitType + " kind " + u.kind + " pos " + (u.posX >> 8) + "," + (u.posY >> 8) + " screen " + (u.screenX >> 8) + "," + (u.screenY >> 8) + " team " + (u.unitList == Battle.allyTeam ? "A" : u.unitList == Battle.enemyTeam ? "E" : "-") + " flags " + u.flags);
        }
        for (int i = 0; i <= com.ui.widget.ComponentRegistry.currentIndex; i++) {
            com.ui.widget.BaseAnimation c = com.ui.widget.ComponentRegistry.components[i];
            System.out.println("XX comp " + i + " sprite " + c.spriteIndex + " at " + c.posX + "," + c.posY);
        }
    }

    static void run(String... lines) { GameHost.play(java.util.Arrays.asList(lines)); }

    @Test
    public void free() {
        GameHost.start();
        GameHost.frames(20);
        Battle.gameMode = 1;
        Dispatcher.changeState(8, 1);
        GameHost.frames(5);
        log("free entered");
        run("drag 352 610 311 398");
        GameHost.frames(5);
        run("drag 352 610 780 398");
        GameHost.frames(5);
        log("placed");
        run("tap 944 560");
        for (int i = 0; i < 60 && Battle.screenState != 8; i++) GameHost.frames(60);
        log("after fight");
        run("key BACK");
        GameHost.frames(10);
        log("after back target " + GameSurfaceView.targetState);
    }

    @Test
    public void training() {
        GameHost.start();
        GameHost.frames(20);
        Battle.gameMode = 2;
        Dispatcher.changeState(8, 1);
        GameHost.frames(5);
        log("training entered route " + RoutePlayer.currentIndex + " popup " + Popups.current);
        run("tap 200 300");
        GameHost.frames(20);
        log("tip chosen route " + RoutePlayer.currentIndex + " board " + BattleScreen.boardCols + "x" + BattleScreen.boardRows + " at " + BattleScreen.boardX + "," + BattleScreen.boardY);
        for (int i = 0; i <= com.ui.widget.ComponentRegistry.currentIndex; i++) {
            com.ui.widget.BaseAnimation c = com.ui.widget.ComponentRegistry.components[i];
            System.out.println("XX comp " + i + " sprite " + c.spriteIndex + " at " + c.posX + "," + c.posY);
        }
        run("drag 352 548 " + (BattleScreen.boardX + 100) + " " + (BattleScreen.boardY + 250));
        GameHost.frames(10);
        log("target placed");
        for (int i = 0; i < 160; i++) {
            Unit u = SpriteManager.sprites[i];
            if ((u.statusFlags & 8) != 0) log("unit " + i + " type " + u.unitType + " kind " + u.kind + " pos " + (u.posX >> 8) + "," + (u.posY >> 8) + " team " + (u.unitList == Battle.allyTeam ? "A" : "-") + " route " + RoutePlayer.currentIndex);
        }
        SaveManager.addCapped(0, 5, SaveManager.saveData);
        run("tap 952 56");
        GameHost.frames(10);
        log("baiting");
        run("drag 352 548 " + (BattleScreen.boardX + 100) + " " + (BattleScreen.boardY + 250));
        GameHost.frames(10);
        log("baited");
        run("tap 952 56");
        for (int i = 0; i < 20 && BattleScreen.phase < 6; i++) GameHost.frames(30);
        log("results");
        run("tap 542 560");
        GameHost.frames(10);
        log("after start");
        run("key BACK");
        GameHost.frames(10);
        log("back menu");
        run("tap 700 400");
        GameHost.frames(10);
        log("left target " + GameSurfaceView.targetState);
    }

    @Test
    public void stored() {
        GameHost.start();
        GameHost.frames(20);
        byte[] b = SaveManager.slotBuffer;
        java.util.Arrays.fill(b, 0, 742, (byte) -1);
        for (int half = 0; half < 2; half++) {
            int base = half * 371;
            b[base + 17] = 0; b[base + 22] = 0; b[base + 23] = 0; b[base + 229] = 0; b[base + 61] = 0; b[base + 62] = 1;
            com.bravotix.SpriteRenderer.writeIntLE(b, base + 24, 0);
            com.bravotix.SpriteRenderer.writeIntLE(b, base + 28, half == 0 ? SaveManager.getSaveSlot() : 12345);
            com.bravotix.SpriteRenderer.writeIntLE(b, base + 65, -1);
            b[base + 63] = -1;
            for (int k = 0; k < 160; k++) b[base + 69 + k] = -1;
            b[base + 69 + 6] = (byte) half; b[base + 149 + 6] = 0;
            b[base + 69 + 12] = 1; b[base + 149 + 12] = 2;
        }
        Battle.gameMode = 5;
        Battle.currentStage = 0;
        Dispatcher.changeState(8, 1);
        GameHost.frames(5);
        log("stored entered");
        for (int i = 0; i < 8; i++) { run("tap 500 300"); GameHost.frames(10); }
        log("menus closed");
        for (int i = 0; i < 60 && Battle.screenState != 16; i++) GameHost.frames(60);
        log("result");
        for (int i = 0; i < 8 && GameSurfaceView.pendingState == 8; i++) { run("tap 300 300"); GameHost.frames(20); log("tap"); }
        log("left target " + GameSurfaceView.targetState);
    }
}
