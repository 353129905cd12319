package com.Game.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.VelmeTec.GameSurfaceView;
import com.Game.events.ScriptRunner;
import com.Game.events.SpriteManager;
import com.bravotix.SpriteRenderer;
import com.bravotix.TileMap;
import com.bravotix.text.TextRenderer;
import com.ui.widget.BaseAnimation;
import com.ui.widget.ComponentRegistry;
import com.ui.widget.ComponentView;
import host.GameHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Battles through the program's own start: the host's taps, drags and keys on a 1024 x 640 screen. */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {
    static void play(String... lines) {
        GameHost.play(Arrays.asList(lines));
    }

    /** From the title to the mode select, then a tap on its button at x, y. */
    static void choose(String x, String y) {
        GameHost.start();
        play("frames 30", "tap 512 320", "frames 30", "tap " + x + " " + y, "frames 10");
    }

    /** Enters a battle as the online screens do: mode, stage (the stored record), state 8. */
    static void go(int mode, int stage) {
        GameHost.frames(20);
        Battle.gameMode = mode;
        Battle.currentStage = stage;
        Dispatcher.changeState(8, 1);
        GameHost.frames(5);
    }

    /** Runs frames until the battle reaches screen state s (or 3000 frames passed). */
    static void until(int s) {
        for (int i = 0; i < 200 && Battle.screenState != s; i++) {
            GameHost.frames(15);
        }
        assertEquals(s, Battle.screenState);
    }

    /** Campaign stage 0 up to the fight: the intro dialogue by taps, two units from the cards. */
    static void campaignSetup() {
        // From the title through the mode select and the story map to its first stage.
        GameHost.start();
        play("frames 30", "tap 512 320", "frames 30", "tap 172 240", "frames 30", "tap 172 320", "frames 10");
        assertEquals(0, Battle.currentStage);
        assertEquals(10, Battle.screenState);
        for (int i = 0; i < 6 && Battle.screenState == 10; i++) {
            play("tap 500 300", "frames 10");
        }
        assertEquals(8, Battle.screenState);
        // Cards at y 610: unit ids 0 and 1; the unit is held two cells above the finger.
        play("drag 352 610 311 398", "frames 5", "drag 512 610 355 310", "frames 5");
    }

    /** The start button, then fast-forward (button 2) once the fight runs. */
    static void fight() {
        play("tap 944 560");
        until(14);
        play("tap 540 596", "frames 2");
        assertTrue(Battle.highlightActive);
    }

    @Test
    public void campaignStageWinUnlocksTheNextAndReturnsToTheMap() {
        campaignSetup();
        assertEquals(2, Battle.countAlive(Battle.allyTeam));
        int stock = SpriteRenderer.readIntLE(SaveManager.saveData, 1424);
        // A drop on the enemy's grid is refused: no unit joins, no stock is spent.
        play("drag 352 610 800 398", "frames 5");
        assertEquals(2, Battle.countAlive(Battle.allyTeam));
        assertEquals(stock, SpriteRenderer.readIntLE(SaveManager.saveData, 1424));
        // The arrows turn the card page (ids 3..5 shown), and back.
        play("tap 776 568", "frames 3");
        assertEquals(3, BattleScreen.pageStart);
        play("tap 248 568", "frames 3");
        assertEquals(0, BattleScreen.pageStart);
        fight();
        until(18);
        assertSame(Battle.allyTeam, Battle.selectedFront);
        // One star for tier 1 and the next stage unlocked.
        assertEquals(4, SaveManager.saveData[3984] & 28);
        assertEquals(1, SaveManager.saveData[3985] & 1);
        for (int i = 0; i < 6 && GameSurfaceView.pendingState == 8; i++) {
            play("tap 300 400", "frames 30");
        }
        assertEquals(5, GameSurfaceView.pendingState);
    }

    @Test
    public void backInTheFightOpensThePauseMenuAndLeaving() {
        campaignSetup();
        play("tap 944 560");
        until(14);
        play("key BACK", "frames 5");
        assertEquals(8, Dispatcher.menu.count);
        play("tap 700 400", "frames 10");
        assertEquals(5, GameSurfaceView.pendingState);
    }

    @Test
    public void freeBattleGoesBackToSetupAndBackLeaves() {
        choose("532", "420");
        assertEquals(1, Battle.gameMode);
        play("drag 352 610 311 398", "frames 5", "drag 352 610 780 398", "frames 5");
        assertEquals(1, Battle.countAlive(Battle.enemyTeam));
        fight();
        until(19);
        until(8);
        play("key BACK", "frames 10");
        assertEquals(4, GameSurfaceView.pendingState);
    }

    @Test
    public void trainingRunsItsPhasesAndLeavesToTheKitchen() {
        choose("772", "420");
        assertEquals(2, Battle.gameMode);
        assertEquals(15, Dispatcher.menu.count);
        assertEquals(0, RoutePlayer.currentIndex);
        play("tap 200 300", "frames 20");
        assertEquals(1, BattleScreen.phase);
        // The first press ends the tutorial route; the target card goes onto the board.
        play("drag 352 548 460 347", "frames 10");
        assertEquals(-1, RoutePlayer.currentIndex);
        assertEquals(1, Battle.countActiveSprites());
        play("tap 952 56", "frames 10", "tap 952 56");
        for (int i = 0; i < 20 && BattleScreen.phase < 6; i++) {
            GameHost.frames(30);
        }
        play("tap 542 560", "frames 10");
        assertEquals(0, BattleScreen.phase);
        play("key BACK", "frames 10", "tap 700 400", "frames 10");
        assertEquals(3, GameSurfaceView.pendingState);
    }

    /** A 742-byte stored turn in slot 0 (own half first), entered in mode 3 and set up to play. */
    static void storedTurn() {
        GameHost.start();
        byte[] b = SaveManager.slotBuffer;
        Arrays.fill(b, 0, 742, (byte) -1);
        for (int half = 0; half < 2; half++) {
            int base = half * 371;
            b[base + 17] = 0;
            b[base + 22] = 0;
            b[base + 229] = 0;
            SpriteRenderer.writeIntLE(b, base + 24, 0);
            SpriteRenderer.writeIntLE(b, base + 28, half == 0 ? SaveManager.getSaveSlot() : 12345);
            // Unit type half at cell 6, an upgraded unit type 1 at cell 12.
            b[base + 69 + 6] = (byte) half;
            b[base + 149 + 6] = 0;
            b[base + 69 + 12] = 1;
            b[base + 149 + 12] = 2;
        }
        go(3, 0);
        assertEquals(2, Battle.countAlive(Battle.allyTeam));
        assertEquals(2, Battle.countAlive(Battle.enemyTeam));
        // The event summary pages (39, 65..67) and the stage's tip close by taps; then the turn is
        // played.
        for (int i = 0; i < 8 && (Dispatcher.menu.depth != 0 || Popups.current != -1 || Battle.screenState != 8); i++) {
            play("tap 500 300", "frames 20");
        }
    }

    @Test
    public void storedTurnRecordLoadsBothTeamsAndPlaysWithTheHeroSkill() {
        storedTurn();
        fight();
        // The hero skill button (3) sets the player's trigger: the skill starts.
        play("tap 632 596", "frames 4");
        assertTrue(Battle.leftSpecial);
        until(16);
        for (int i = 0; i < 8 && GameSurfaceView.pendingState == 8; i++) {
            play("tap 300 300", "frames 20");
        }
        assertEquals(6, GameSurfaceView.pendingState);
    }

    /** Outcome by HP: a side wiped out loses; both standing at time-up is a draw. */
    @Test
    public void outcomeRules() {
        campaignSetup();
        fight();
        Battle.roundTimer = 1;
        until(19);
        assertNull(Battle.selectedFront);
        assertNull(Battle.selectedBack);
        campaignSetup();
        fight();
        for (int i = 0; i < Battle.allyTeam.length; i++) {
            if (Battle.allyTeam[i] != -1) {
                SpriteManager.sprites[Battle.allyTeam[i]].state = 8;
            }
        }
        GameHost.frames(3);
        assertSame(Battle.enemyTeam, Battle.selectedFront);
        until(18);
        // A loss records it and unlocks nothing.
        assertEquals(0, SaveManager.saveData[3985] & 1);
        assertNotEquals(0L, SpriteRenderer.readLongLE(SaveManager.saveData, 1244));
    }

    /** A lost stored turn is sent as "accepted": the player's half and team, one more loss. */
    @Test
    public void playedStoredTurnIsSentToTheOpponent() {
        storedTurn();
        play("tap 944 560");
        until(14);
        for (int u : Battle.allyTeam) {
            if (u != -1) {
                SpriteManager.sprites[u].state = 8;
            }
        }
        until(16);
        byte[] r = SaveManager.recordBuffer;
        assertEquals(3, r[0]);
        assertEquals(SaveManager.getSaveSlot(), SpriteRenderer.readIntLE(r, 28));
        assertEquals(1, SpriteRenderer.readIntLE(r, 18));
        assertEquals(-1, SpriteRenderer.readIntLE(r, 24));
        assertEquals(0, r[69 + 6]);
        assertEquals(1, r[69 + 12]);
        assertEquals(-1, r[69]);
    }

    /** In a stored turn the hero's level is read under the event data's own skill. */
    @Test
    public void storedTurnHeroLevelFollowsTheEventSkill() {
        storedTurn();
        SaveManager.saveData[1330] = 0;
        SaveManager.backupData[1330] = 2;
        SaveManager.backupData[1331] = 1;
        SaveManager.backupData[1333] = 5;
        play("tap 944 560");
        until(14);
        assertEquals(2, Battle.slotData[BattleScreen.side][2]);
        assertEquals(Math.min(5 + Dispatcher.heroBonus, 30), Battle.slotData[BattleScreen.side][3]);
    }

    /** A drop on a taken top-row cell goes to a free cell beside it. */
    @Test
    public void dropOnATakenTopRowCellLandsBesideIt() {
        campaignSetup();
        // Cells are column x 5 + row: 10 (top row), 15 and 11 around it are filled; 5 is already.
        play("drag 352 610 311 310", "frames 5", "drag 512 610 267 310", "frames 5", "drag 352 610 311 354", "frames 5");
        play("drag 512 610 311 310", "frames 5");
        assertNotEquals(-1, Battle.allyTeam[6]);
        assertEquals(-1, Battle.allyTeam[4]);
    }

    /** An item's damage and weight count for its holder; a picked-up weapon replaces the old one's. */
    @Test
    public void itemBonusesAndAPickedUpWeapon() {
        campaignSetup();
        Unit u = SpriteManager.sprites[Battle.allyTeam[12]];
        int[] table = SaveManager.bonusTable;
        int[] rows = table.clone();
        int own = SaveManager.chanceTable[u.unitType * 7 + 1];
        // The own weapon deals 33 and weighs 40; item 2, a weapon too, deals 21 and weighs 24.
        rows[own * 20 + 10] = 33;
        rows[own * 20 + 13] = 40;
        rows[2 * 20 + 10] = 21;
        rows[2 * 20 + 13] = 24;
        SaveManager.bonusTable = rows;
        try {
            u.reset(false, false);
            int weight = Battle.unitSprites[u.dataOffset + 12];
            int maxHp = u.maxHp;
            assertEquals(33, u.rangeStat);
            assertEquals(weight + 40, u.weight);
            // Item 2 lies at the unit's feet on its team's turn.
            Unit item = SpriteManager.sprites[SpriteManager.spawn(2, 1, u.posX >> 8, u.posY >> 8)];
            item.unitList = Battle.currentTeam = u.unitList;
            item.targetIndex = u.index;
            item.tickAi();
            assertEquals(2, u.weaponIndex);
            assertEquals(21, u.rangeStat);
            assertEquals(weight + 24, u.weight);
            assertEquals(maxHp, u.maxHp);
        } finally {
            SaveManager.bonusTable = table;
        }
    }

    /** A unit that claimed no slot on its target frees none of the target's when it lets go. */
    @Test
    public void struckUnitWithoutASlotFreesNoneOfItsTarget() {
        campaignSetup();
        Unit u = SpriteManager.sprites[Battle.allyTeam[12]];
        Unit e = SpriteManager.sprites[Battle.enemyTeam[12]];
        // moveMode 6 does not search on its turn; it turns on whoever hits it.
        u.moveMode = 6;
        Battle.currentTeam = u.unitList;
        u.tickAi();
        assertEquals(-1, u.targetIndex);
        u.strikeTarget(e, false, false);
        assertEquals(e.index, u.targetIndex);
        int a = e.slotCountA;
        int b = e.slotCountB;
        u.stopMoving();
        assertEquals(a, e.slotCountA);
        assertEquals(b, e.slotCountB);
    }

    /** A shrinking effect shrinks even when an airborne one was updated before it. */
    @Test
    public void effectShrinksBesideAnAirborneOne() {
        EffectManager.init();
        // A pickup (type 46) in the air in slot 160, a shrinking type 48 in slot 161.
        EffectManager.tryAddEffect(0, -10000, 0, 46, 0, 0, 0, 0, 65536, 0, 0, 0, 0, 0);
        EffectManager.tryAddEffect(0, 0, 0, 48, 0, 0, 0, 0, 65536, 100, 0, 0, 0, 0);
        EffectManager.updateEffects();
        assertEquals(46, EffectManager.effectTable[160][0]);
        assertEquals(65536 - (4 << 8), EffectManager.effectTable[161][8]);
    }

    /** Baiting a target of type 4 reads its own caught slots: the third one gives the reward. */
    @Test
    public void baitingATypeFourTargetRewardsTheLastSlot() {
        choose("772", "420");
        byte[] d = SaveManager.saveData;
        // One type 4 target and one bait 4 in stock; the target's slots 1 and 2 were caught before.
        SpriteRenderer.writeIntLE(d, 1424 + 17 * 4, 1);
        SpriteRenderer.writeIntLE(d, 2512 + 17 * 4, 1);
        d[1424 + 17 * 4 + 16] = 6;
        // The tutorial's target, then the next page's first card (type 4) on the board.
        play("tap 200 300", "frames 20", "drag 352 548 460 347", "frames 10", "tap 776 546", "frames 3");
        play("drag 352 548 700 347", "frames 10", "tap 952 56", "frames 10");
        assertEquals(2, BattleScreen.phase);
        // Bait 4 (the page's second card) dropped on the target.
        play("drag 512 548 573 188", "frames 10");
        assertEquals(7, d[1424 + 17 * 4 + 16]);
        assertEquals(1, d[6050]);
    }

    /**
     * The tutorial route's end (its type 3 segment) gives the buttons back; a trigger on a
     * table's last segment ends the route; a type 10 marker passes the empty component slots.
     */
    @Test
    public void tutorialRouteEndGivesTheButtonsBack() {
        choose("772", "420");
        assertEquals(0, RoutePlayer.currentIndex);
        play("tap 200 300", "frames 20", "drag 352 548 460 347", "frames 10");
        assertEquals(-1, RoutePlayer.currentIndex);
        for (int i = 0; i <= ComponentRegistry.currentIndex; i++) {
            BaseAnimation c = ComponentRegistry.components[i];
            if (c.type == 9 || c.type == 10) {
                assertTrue(((ComponentView) c).enabled);
            }
        }
        // One segment, waiting for a tap.
        RoutePlayer.routeData = new int[] { 0, -1, -1, -1, -1, 0, 0, 0, 0, 0, 7, -1, 0, 0, -1 };
        assertTrue(RoutePlayer.loadSegment(0, false));
        assertTrue(RoutePlayer.tryAdvance(7, -1));
        assertEquals(-1, RoutePlayer.currentIndex);
        // One segment whose marker sits on a button sprite 999, which isn't there.
        RoutePlayer.routeData = new int[] { 0, -1, -1, 999, -1, 0, 0, 0, 0, 0, 10, 999, 0, 0, -1 };
        assertTrue(RoutePlayer.loadSegment(0, false));
        RoutePlayer.draw(null);
        RoutePlayer.finishRoute();
        RoutePlayer.init();
    }

    /** A battle map's start script (460 + its cycle length) opens its text at the next step. */
    @Test
    public void mapStartScriptOpensItsText() {
        choose("532", "420");
        assertEquals(-1, TextRenderer.pagerState);
        // Script 493, the first stage's intro.
        TileMap.cycleLength = 33;
        ScriptRunner.initState();
        GameHost.frames(1);
        assertTrue(TextRenderer.pagerState != -1);
        for (int i = 0; i < 6 && TextRenderer.pagerState != -1; i++) {
            play("tap 500 300", "frames 10");
        }
        assertEquals(-1, TextRenderer.pagerState);
        assertEquals(8, Battle.screenState);
    }
}
