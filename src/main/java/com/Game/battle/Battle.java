/*
 * Runs one battle screen from static state: two teams of 80 sprite indices into
 * SpriteManager.sprites (-1 marks an empty place), four 21-by-7 influence grids, a hero skill slot
 * per side and a turn/result banner. initState allocates the arrays and must come first;
 * setupBattle and load prepare a battle for the current gameMode, startBattle picks the first
 * screenState, and release drops everything again. The host calls update once a frame and draw to
 * render. update is a state machine on screenState, and its return code tells the host how to go
 * on. Transitions asked for through requestState wait in nextState, which update applies after its
 * own step, or in nextAction, which finishBattle turns into nextState.
 */
package com.Game.battle;

import com.VelmeTec.cache.ResourceCache;
import com.VelmeTec.DeviceUtils;
import com.VelmeTec.FeatureFlags;
import com.VelmeTec.GameRenderer;
import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.draw.tiles.TileLayer;
import com.VelmeTec.math.fast.FastMath;
import com.VelmeTec.sound.SoundChannels;
import com.Game.asset.AchievementIds;
import com.Game.asset.ByteTable;
import com.Game.asset.ItemCatalog;
import com.Game.events.DrawOrder;
import com.Game.events.ScriptRunner;
import com.Game.events.SpriteManager;
import com.Game.net.fields.SessionState;
import com.bravotix.KeyMapper;
import com.bravotix.PointerTracker;
import com.bravotix.RectBuffer;
import com.bravotix.KeyState;
import com.bravotix.SpriteRenderer;
import com.bravotix.TileMap;
import com.ui.assets.Collision;
import com.bravotix.assets.Assets;
import com.bravotix.text.TextRenderer;
import com.ui.widget.ComponentRegistry;
import com.ui.widget.ComponentView;

public final class Battle implements AchievementIds, ByteTable {
    /**
     * Steps during which the battle logic of screenState 14 is held. Each step with a positive
     * count lowers it and counts as busy, so unit events, turn ticks, the round timer and the
     * outcome check are skipped. load and the start of each battle zero it.
     */
    static int freezeFrames;
    /** Influence maps: the hp and the lost hp of each side's living units, per grid cell. */
    public static int[] allyHpMap;
    /**
     * Like allyHpMap, each of these four grids has 147 cells, 21 columns by 7 rows, row-major, so
     * a cell is row * 21 + col. addInfluence adds to them, findTargetInRange and findNearestTarget
     * read them, and clearInfluence zeroes all four when a battle starts.
     */
    public static int[] enemyHpMap;
    public static int[] allyWoundMap;
    public static int[] enemyWoundMap;
    /**
     * The winning and losing team once screenState 14 decides a result, or both null for a draw
     * and before any result. draw and the state 19 rewards compare them by identity with allyTeam,
     * enemyTeam and activeTeam.
     */
    public static int[] selectedFront;
    public static int[] selectedBack;
    /**
     * Up to 20 byte-sized commands in order. queueCommand appends and drops anything past the
     * capacity, and resetRound refills every entry with -1 and zeroes both counts.
     */
    public static byte[] commandQueue;
    public static int commandCount;
    public static int pendingCount;
    /**
     * Chooses how setupBattle and startBattle prepare the battle and which rules apply after it. 0
     * reads a row of ItemCatalog.stageInfo, 1 uses the board at BattleScreen.heading, 2 is the
     * training board, 3 and 5 load a turn through BattleScreen.loadTurn, and 4 builds the right
     * hero from the save. Mode 5 runs mode 3's setup and then starts straight at the hero drop-in.
     */
    public static int gameMode;
    /**
     * Toggled by the second battle button. While it is set, screenState 14 waits for delayTimer to
     * reach 0 and then runs ten battle steps per frame instead of one, but only while both hero
     * skill slots are free. draw also fills that button with -256 instead of -1.
     */
    public static boolean highlightActive;
    /**
     * Frames left before fast-forward takes effect. It only counts down while highlightActive is
     * set, and every reset zeroes it.
     */
    public static int delayTimer;
    /**
     * Picks the outcome rules at the end of each battle step: 1 compares kill counts, 2 the
     * retreat flags, and any other value health. Mode 0 reads it from the stage row. Stage 7 hides
     * the fourth button, records no stars and sends finishBattle to state 4, and stage 4 hides the
     * third button.
     */
    public static int stageId;
    /**
     * Battle steps left in the round. resetRound sets 3600, and each non-busy step in screenState
     * 14 lowers it until 0, which counts as time up. Hero skill triggers in slotData[side][4] are
     * compared against its current value.
     */
    public static int roundTimer;
    /**
     * Used by playStageDialog as the index, 0 to 7, of the stage's next dialog line. It is reset
     * to 0 on entering the battle, so the after-battle lines also start at the row's first entry.
     */
    public static int skillSlot;
    /**
     * Living units on each side, as countAlive counts them after each placeUnit or removeUnit and
     * when a battle starts.
     */
    static int allyCount;
    static int enemyCount;
    /**
     * Reward tiers 1 to 3, set when a battle starts from the unit counts. The side with fewer
     * units gets 2, or 3 when it has at most half the other side's count, and the larger side
     * keeps 1. The winner's tier becomes allyReward.
     */
    public static int allyTier;
    public static int enemyTier;
    /**
     * allyReward is the tier won. allyBonus is the experience still to be paid, 300 per tier (less
     * stars already held in mode 0), which drainBonus hands out 10 at a time.
     */
    public static int allyReward;
    public static int allyBonus;
    /**
     * In mode 0, how many of the stage's three star flags were already set before this win. The
     * bonus pays only for tiers above that count.
     */
    public static int allyStars;
    /**
     * Read only by the stage 2 outcome rules. There a retreating side loses, and two retreats, or
     * a timeout with none, make a draw. resetRound clears both.
     */
    static boolean leftRetreat;
    static boolean rightRetreat;
    /**
     * Battle steps that screenState 14 runs this frame. update resets it to 1 each frame, and
     * fast-forward raises it to 10.
     */
    static int pendingSteps;
    /**
     * The banner's animation frame. draw advances it once per drawn frame and wraps it at the
     * animation's last frame.
     */
    static int specialFrame;
    /**
     * The banner's kind: 2 while it plays in, 1 while it holds for bannerTimer steps, 0 for one
     * step, and -1 when none shows. While it is not -1, every battle step is busy.
     */
    static int specialKind;
    /**
     * Horizontal slide of the banner text in pixels. Each banner start sets 40, updateBanner
     * shrinks it toward 3, and draw shifts the labels by it in opposite directions.
     */
    static int specialOffset;
    /**
     * A target state held until finishBattle moves it into nextState; -1 when there is none.
     * requestState sets exactly one of nextAction and nextState and clears the other.
     */
    static int nextAction;
    static int spawnSlotA;
    static int battleRound;
    /**
     * In screenState 14, the non-busy battle steps; their remainder against the active team's
     * timeout switches turns. In screenState 19 it counts frames until the result moves on after
     * 300. It is reset whenever a battle or a result starts.
     */
    static int tickCount;
    /**
     * Number of turn switches so far. The turn banner shows waveCount + 1.
     */
    public static int waveCount;
    /**
     * The team the player commands: allyTeam in modes 0 and 2, enemyTeam in mode 4 and null in
     * mode 1. The result code and resetBattle compare it with selectedFront to tell a win from a
     * loss.
     */
    public static int[] activeTeam;
    public static int activeIndex;
    /**
     * The two hero figures, left [0] and right [1], drawn during the drop-in of screenStates 11 to
     * 13. setupBattle gives both the same image sheet and frame 0, and draw mirrors the right one.
     */
    public static Collision[] sprites;
    public static int[][] slotData;
    /**
     * The team whose turn it is. It also picks the layer tint and the banner's team label. It
     * starts each battle as enemyTeam, flips when tickCount reaches a multiple of that team's
     * timeout, and a decided result sets it to the winner.
     */
    public static int[] currentTeam;
    /**
     * Each side's places: 80 sprite indices, with -1 for empty. Many loops index both arrays with
     * allyTeam.length, so the two must stay the same length.
     */
    public static int[] allyTeam;
    public static int[] enemyTeam;
    /**
     * Turn lengths in steps, 300 after each reset. A hero with skill 8 multiplies its own side's
     * value by (power + 256) / 256. Switches are tested as tickCount % timeout, so they fall on
     * multiples of the value, not a fixed time after the last switch.
     */
    public static int allyTimeout;
    public static int enemyTimeout;
    /**
     * The totals are raised to at least 1 after each sum, so the percentage comparison in the
     * outcome never divides by zero.
     */
    public static int enemyHp;
    public static int enemyTotalHp;
    public static int allyHp;
    public static int allyTotalHp;
    public static int allyStartIndex;
    public static int unitsSpawned;
    /**
     * In mode 0 the enemy hero acts at maxCrossings health thresholds, spaced evenly below full,
     * and crossings counts those already passed. resetTeams sets maxCrossings to 1, which gives
     * one trigger at half health.
     */
    public static int maxCrossings;
    public static int crossings;
    /**
     * Drop-in animation of the two hero figures, four ints per side at side * 4: [0] phase 0 to 4,
     * [1] a step counter, [2] a vertical offset in 1/256 pixel that starts two screen heights up,
     * and [3] the falling speed added to it each step.
     */
    public static int[] effectData;
    /**
     * Makes states 14, 16, 18 and 19 return 1 on every other call and 0 on the next, when it
     * resets to 0.
     */
    static int frameCounter;
    /** Battle steps run since start-up, and the running hit combo (cleared on every reset). */
    static int ticks;
    static int combo;
    /**
     * Kills per side, compared only by the stage 1 outcome rules. resetRound zeroes both.
     */
    static int leftKillCount;
    static int rightKillCount;
    /**
     * Whether each side's hero skill has fired this round. Until it has, draw makes the local
     * side's third button pulse. resetRound clears both.
     */
    static boolean leftSpecial;
    static boolean rightSpecial;
    /**
     * Summary figures for currentStage, read from the save by loadStageSummary.
     */
    public static int stageReward;
    public static int stageTime;
    public static int stageLevel;
    public static int stageBonus;
    public static int stageRound;
    public static int stageScore;
    public static int stageGold;
    public static int stageRoundAlt;
    /**
     * Set true at each reset when the save lacks mask 512, false when it has it; left unchanged
     * when there is no save data.
     */
    public static boolean needsRefresh;
    /**
     * When set, leaving a mode 3 to 5 board by the back key clears it and adds the negative of
     * ItemCatalog.entryPrices[0] to the save's currency.
     */
    public static boolean autoPlay;
    static int allyDeaths;
    static int enemyDeaths;
    /**
     * The screen state that update and draw branch on. 1 is idle, 3 resets for another round, 8 is
     * board setup, 9 the training board and 10 the stage intro. 11 to 13 are the hero drop-in (11
     * the right side only, 12 the left only, 13 both), 14 is the battle, 19 the result banner, 16
     * to 18 the result menus, 20 exit, and 25 waiting for a rematch. Other values arrive through
     * nextState and are acted on at the end of update.
     */
    public static int screenState;
    static int nextState;
    /**
     * Bit flags. 1 hides the battle buttons and makes the back key dismiss the popup instead. 2
     * marks the pause menu as open and dims the screen. 8 and 0x40 are set when leaving, and also
     * by draw when GameSurfaceView.stateFlags has 0x40.
     */
    public static int flags;
    /**
     * In mode 2, the tile layer that draw paints first, at the origin, beneath the camera layer.
     */
    public static int selectedSlot;
    /**
     * Row index into ItemCatalog.stageInfo, 12 entries per row. currentStage / 4 and currentStage
     * % 4 address the save flags of its chapter and of its place in that chapter.
     */
    public static int currentStage;
    /**
     * winnerSide, tickLimit and cursorIndex are cleared together by resetSelection and at several
     * state changes. In screenState 3, a winnerSide equal to currentStage makes the round restart
     * wipe the allies.
     */
    public static int winnerSide;
    public static int tickLimit;
    public static int cursorIndex;
    /**
     * Steps the banner waits. Kind 2 waits until draw zeroes it at its animation's end, and kind 1
     * counts it down from 60.
     */
    static int bannerTimer;
    /**
     * Two hero skill slots of 13 ints, left at 0 and right at 13: [0] skill id or -1 when free,
     * [1] step countdown, [2] phase from 3 down to -1, [3] power, [4] duration, [5] and [6] the
     * hero's position, [7] the HUD animation frame, [8] scale with 65536 as 1, [9] and [10] the
     * plate's position, [11] the current target place, [12] targets served.
     */
    public static int[] battleSlots;
    /**
     * One-shot: makes the next resetBattle in modes 3 to 5 remove dead allies only, as in the
     * other modes. resetBattle then clears it.
     */
    public static boolean skipNext;
    /**
     * In screenState 25 the menu runs only while this is set.
     */
    public static boolean exitRequested;
    /**
     * Lookup tables that initState takes from ItemCatalog.
     */
    public static short[] unitSprites;
    /** Animation of each unit state, indexed by a unit row's base (column 0) plus the state. */
    public static short[] animationTable;
    public static short[] unitPortraits;
    public static short[] unitIcons;
    public static short[] unitHudIcons;
    public static short[] specialIcons;
    public static int[] unitLayouts;
    public static int[] buttonLayouts;
    /**
     * Set true for mode 5 at setup, and false at every other reset.
     */
    public static boolean tableReady;
    /**
     * The save bytes this battle reads and marks: SaveManager.saveData by default,
     * SaveManager.backupData in modes 3 to 5. exitBattle drops it.
     */
    public static byte[] battleData;

    /**
     * Scales an x in 1/256 pixel about the screen's centre. The distance from the centre loses its
     * fraction and is multiplied by zoom256, and 256 keeps the distance. With screenWidth 800 the
     * centre is 102400: x 128000 (500 px) is 100 px right, and zoom256 512 gives 153600, 600 px.
     */
    public static int toScreenWidth(int x, int zoom256) {
        return ((x - ((SpriteRenderer.screenWidth >> 1) << 8)) >> 8) * zoom256 + ((SpriteRenderer.screenWidth >> 1) << 8);
    }

    /**
     * Walks the team's placement records in TileMap.frameData, 13 ints each, and looks only at
     * entries whose bits 0x70000 are 0x40000, or 0x60000 with bit 0x8000 clear. Only entries of
     * the asked type count. Mask 1 returns the 0x40000 count (so 0 unless type is 0x40000), mask 2
     * the 0x60000 count, mask 3 the level of the index-th entry of that type (or -1), and any
     * other mask the summed Dispatcher.costOf of those entries.
     */
    public static int countPlacedUnits(int team, int type, int mask, int index) {
        int soldier = 0;
        int result = -1;
        int[] frames = (int[]) TileMap.frameData[team];
        int frameCount = TileMap.frameCounts[team] * 13;
        int archer = 0;
        int level = 0;
        int unitLevels = 0;

        for (int i = 0; i < frameCount; i += 13) {
            // This local flags shadows the static field for the rest of the loop.
            int flags = frames[i + 0] & 0x70000;
            if (flags == 0x40000 || (flags == 0x60000 && (frames[i + 0] & 0x8000) == 0)) {
                boolean skip = false;
                if (type != flags) {
                    skip = true;
                } else if (flags == 0x40000) {
                    // 0x40000 entries keep a six-bit level in bits 10 to 15, from 0 to 63. 0x60000
                    // entries use five bits, 10 to 14, because bit 15 is their flag.
                    level = (frames[i + 0] & 0xFC00) >> 10;
                    if (mask == 3 && index == archer) {
                        result = level;
                    }
                    ++archer;
                } else {
                    level = (frames[i + 0] & 0x7C00) >> 10;
                    if (mask == 3 && index == soldier) {
                        result = level;
                    }
                    ++soldier;
                }

                // Team 1's cost is never summed, so any mask other than 1 to 3 returns 0 for it.
                // Example: records 0x40000 level 2, 0x60000 level 3 and 0x40000 level 5, with type
                // 0x40000, mask 3 and index 1, return 5.
                if (!skip && team != 1) {
                    unitLevels += Dispatcher.costOf(flags == 0x40000 ? 0 : 1, level);
                }
            }
        }

        switch (mask) {
            case 1:
                result = archer;
                break;
            case 2:
                result = soldier;
                break;
            case 3:
                break;
            default:
                result = unitLevels;
        }

        return result;
    }

    /**
     * Returns the index field of the first listed unit whose flags has 0x10, the bit that makes
     * resetBattle call upgrade again. Returns -1 when no unit has it, or when every place is -1.
     */
    public static int findFirstSpecialUnit(int[] index) {
        for (int i = 0; i < index.length; ++i) {
            if (index[i] != -1 && (SpriteManager.sprites[index[i]].flags & 16) != 0) {
                return SpriteManager.sprites[index[i]].index;
            }
        }

        return -1;
    }

    /**
     * Searches only when findTargetInRange finds a scored cell in range, and returns -1 otherwise.
     * A map other than enemyHpMap is searched in the columns left of the screen's centre column;
     * enemyHpMap is searched in that column and to its right. The lowest value wins.
     */
    public static int findNearestTarget(int[] map, int x, int y, int range) {
        // x, y and range only feed the first findTargetInRange call. Its best cell gates the
        // search and serves as the point for breaking ties, while the search itself covers the
        // whole half of the grid. The result is a cell index.
        int cellCount = map.length;
        // The screen's centre column. screenWidth 1024 gives 512 / 48 = 10, so a map other than
        // enemyHpMap is searched in columns 0 to 9, and enemyHpMap in columns 10 to 20.
        int nearestDist = (SpriteRenderer.screenWidth >> 1) / 48;
        boolean otherSide = map != enemyHpMap;
        int start = findTargetInRange(map, x, y, 0, range);
        if (start == -1) {
            return -1;
        } else {
            // Cell coordinates of the start cell's centre. For example, cell 45 is column 3, row
            // 2.
            int scx = (cellCenterX(start) >> 8) / 48;
            int scy = (cellCenterY(start) >> 8) / 48;
            int ni = -1;
            int bestRow = 0;
            int bestCol = 0;

            for (int i = 0; i < cellCount; i++) {
                // the map is a 21-column grid of 48-pixel cells
                int row = i / 21;
                int col = i - row * 21;
                // The first cell in the half becomes the candidate even when its value is 0. After
                // that, a strictly smaller value replaces it, and an equal one is settled by
                // squared cell distance from the start cell.
                if (otherSide && col < nearestDist || !otherSide && col >= nearestDist) {
                    if (ni == -1) {
                        row = i / 21;
                        bestCol = i - row * 21;
                        ni = i;
                    } else if (map[i] < map[ni]) {
                        row = i / 21;
                        bestCol = i - row * 21;
                        ni = i;
                    } else if (map[i] == map[ni] && FastMath.squaredDistance(scx, scy, bestCol, bestRow) < FastMath.squaredDistance(scx, scy, col, row)) {
                        bestCol = col;
                        ni = i;
                    } else {
                        // Keeps the best row so that the assignment after the branches leaves
                        // bestRow unchanged; bestCol is only written when the candidate changes.
                        row = bestRow;
                    }
                } else {
                    row = bestRow;
                }
                bestRow = row;
            }

            return ni;
        }
    }

    /**
     * Finds the cell with the highest value whose squared cell distance from the point's cell is
     * above (minRange/48)² and at most (maxRange/48)²; ranges are in pixels and x, y in 1/256
     * pixel. Zero cells never start the search, so the result is -1 when every cell in the ring is
     * 0, and equal values go to the cell nearer the point. Example: x 30720 is column 2; maxRange
     * 150 gives 3 cells and radius squared 9; minRange 0 still leaves out the point's own cell.
     */
    public static int findTargetInRange(int[] map, int x, int y, int minRange, int maxRange) {
        int cellCount = map.length;
        int scx = (x >> 8) / 48;
        int scy = (y >> 8) / 48;
        int ni = -1;
        int bestRow = 0;
        int minCells = minRange / 48;
        int maxCells = maxRange / 48;
        int minSq = minCells * minCells;
        int maxSq = maxCells * maxCells;
        int bestCol = 0;

        for (int i = 0; i < cellCount; i++) {
            int row = i / 21;
            int col = i - row * 21;
            int dist = FastMath.squaredDistance(scx, scy, col, row);
            if (minSq < dist && dist <= maxSq) {
                if (ni == -1) {
                    if (map[i] != 0) {
                        ni = i;
                    } else {
                        row = bestRow;
                        col = bestCol;
                    }
                } else if (map[i] > map[ni]) {
                    ni = i;
                } else if (map[i] == map[ni] && FastMath.squaredDistance(scx, scy, bestCol, bestRow) > FastMath.squaredDistance(scx, scy, col, row)) {
                    ni = i;
                } else {
                    // bestCol/bestRow hold the current best cell. These else branches copy them
                    // back into row/col so the assignment at the end of the loop keeps them.
                    row = bestRow;
                    col = bestCol;
                }
            } else {
                row = bestRow;
                col = bestCol;
            }
            bestCol = col;
            bestRow = row;
        }

        return ni;
    }

    /**
     * Allocates every array the other methods use, so it must run before load, setupBattle or any
     * battle step; release undoes it. The sizes follow the layouts: 80 places per team, 147 = 21 ×
     * 7 cells per map, 26 = 2 × 13 skill slot ints and 8 = 2 × 4 drop-in ints.
     */
    public static void initState() {
        unitSprites = ItemCatalog.unitStats;
        animationTable = ItemCatalog.animationIds;
        unitPortraits = ItemCatalog.itemIcons;
        unitIcons = ItemCatalog.pickupIcons;
        unitHudIcons = ItemCatalog.skillOverlays;
        specialIcons = ItemCatalog.bannerAnimations;
        unitLayouts = ItemCatalog.extraTiles;
        buttonLayouts = ItemCatalog.iconIds;
        allyTeam = new int[80];
        enemyTeam = new int[80];
        tickCount = 0;
        autoPlay = false;
        tableReady = false;
        allyHpMap = new int[147];
        allyWoundMap = new int[147];
        enemyHpMap = new int[147];
        enemyWoundMap = new int[147];
        commandQueue = new byte[20];
        battleSlots = new int[26];
        // Per side: [0] hero, [1] resource index, [2] skill id (-1 for none), [3] skill level
        // capped at 30, [4] roundTimer trigger, [5] hero frame.
        slotData = new int[2][6];
        CameraController.rotationTable = ByteTable.CAMERA_HEADINGS;
        (sprites = new Collision[2])[0] = new Collision();
        sprites[1] = new Collision();
        effectData = new int[8];
        RoutePlayer.init();
    }

    /**
     * Appends one command, truncated to a byte. Once 20 are queued, further commands are dropped
     * without notice.
     */
    public static void queueCommand(int command) {
        if (commandCount < commandQueue.length) {
            commandQueue[commandCount] = (byte) command;
            commandCount++;
        }
    }

    /**
     * Applies a blast at x, z (1/256 pixel) to team. A kind-0 unit is struck by attacker when it
     * lies in the band chosen by grounded (posZ above -1280 for grounded, at or below it
     * otherwise) and its pushed position is within half its width plus radius pixels. Units whose
     * own list is not team also get a knockback of (radius << 8) / 16 along the angle from the
     * centre; radius 64 gives 1024, four pixels.
     */
    public static void pushUnitsAway(int x, int z, int attacker, int radius, int[] team, boolean grounded) {
        int length = team.length;
        for (int i = 0; i < length; i++) {
            if (team[i] != -1 && SpriteManager.sprites[team[i]].kind == 0
                    && (grounded && SpriteManager.sprites[team[i]].posZ > -1280 || !grounded && SpriteManager.sprites[team[i]].posZ <= -1280)) {
                int reach = (SpriteManager.sprites[team[i]].width >> 1) + radius;
                // z is compared with the unit's posY, not with posZ.
                if (FastMath.squaredDistance(x >> 8, z >> 8,
                        SpriteManager.sprites[team[i]].posX + SpriteManager.sprites[team[i]].pushX >> 8,
                        SpriteManager.sprites[team[i]].posY + SpriteManager.sprites[team[i]].pushY >> 8) < reach * reach) {
                    // The sine of the angle drives the x push and the cosine the posY push, both
                    // scaled to the push length.
                    int angle = FastMath.angleDegrees(SpriteManager.sprites[team[i]].posX - x, SpriteManager.sprites[team[i]].posY - z);
                    int pushX = FastMath.sinScaled((long) ((radius << 8) / 16), angle);
                    int pushZ = FastMath.cosScaled((long) ((radius << 8) / 16), angle);
                    // Knockback is only written when the passed array is not the unit's own list;
                    // strikeTarget is called either way.
                    if (team != SpriteManager.sprites[team[i]].unitList) {
                        Unit unit = SpriteManager.sprites[team[i]];
                        unit.knockbackX = pushX;
                        unit.knockbackY = pushZ;
                    }
                    SpriteManager.sprites[team[i]].strikeTarget(SpriteManager.sprites[attacker], true, false);
                }
            }
        }
    }

    /**
     * With immediate, the state waits in nextAction until finishBattle; otherwise it goes into
     * nextState, which update applies after its next step. Either way the other slot is cleared,
     * so only the latest request survives.
     */
    public static void requestState(int state, boolean immediate) {
        if (immediate) {
            nextAction = state;
            nextState = -1;
        } else {
            nextAction = -1;
            nextState = state;
        }
    }

    /**
     * Plays a sound, even for an empty place. When the place is filled, writes power into
     * modifiers[statIndex] and duration into modifiers[statIndex + 1], then spawns effect
     * (statIndex >> 1) + 55 at the unit. statIndex 8 writes only index 9, and statIndex 6 spawns
     * effect 58.
     */
    private static void applyHeroBuff(int statIndex, int[] team, int base, int value, int slot) {
        SoundChannels.allocate(46, 5);
        if (team[slot] != -1) {
            if (statIndex != 8) {
                SpriteManager.sprites[team[slot]].modifiers[statIndex] = base;
            }
            SpriteManager.sprites[team[slot]].modifiers[statIndex + 1] = value;
            EffectManager.tryAddEffect(SpriteManager.sprites[team[slot]].posX, SpriteManager.sprites[team[slot]].posZ + SpriteManager.sprites[team[slot]].bonePositions[1],
                    SpriteManager.sprites[team[slot]].posY + 1, (statIndex >> 1) + 55, 0, 0, 0, 0, 65536, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Renders the frame for screenState. The battle scene is drawn only while the menu surface is
     * not hidden. The menu, popups, script panel and effects are drawn last, on top, except that
     * while the menu surface shows, a state outside 8 to 19 returns before any of them.
     */
    public static void draw(GlDrawer graphics) {
        int state = screenState;
        // Every frame with stateFlags bit 0x40 set adds 8 and 0x40 to flags.
        if ((GameSurfaceView.stateFlags & 0x40) != 0) {
            flags |= 0x48;
        }
        TextRenderer.selectStringTable(479);
        RectBuffer.clear(ComponentRegistry.renderBuffer);
        if (!Dispatcher.menu.hidden) {
            // Sets the layer's four corner colours. A popup fade puts its colour on all four.
            // While a banner shows, a two-and-two tint chosen by whose turn it is applies.
            // Otherwise all four are -1.
            if (Popups.fadeColor != -1) {
                TileMap.setLayerColor(CameraController.layer, Popups.fadeColor, Popups.fadeColor, Popups.fadeColor, Popups.fadeColor);
            } else if (specialKind != -1) {
                if (currentTeam == enemyTeam) {
                    TileMap.setLayerColor(CameraController.layer, -8355712, -8355712, -2134937745, -2134937745);
                } else {
                    TileMap.setLayerColor(CameraController.layer, -2138852880, -2138852880, -8355712, -8355712);
                }
            } else {
                TileMap.setLayerColor(CameraController.layer, -1, -1, -1, -1);
            }
            // Leaves before the menu, popups and effects are drawn.
            if (state < 8 || state > 19) {
                return;
            }
            // Mode 2 paints layer selectedSlot at the origin first. On a wide screen showing layer
            // 2, the camera y then becomes ((boardRows << 16) / 5 × 512 >> 16 >> 1) - 256:
            // boardRows 10 gives 256, and boardRows 5 gives 0.
            switch (gameMode) {
                case 2:
                    SpriteRenderer.cameraX = 0;
                    SpriteRenderer.cameraY = 0;
                    TileMap.drawLayerAt(selectedSlot, graphics, SpriteRenderer.cameraX, SpriteRenderer.cameraY);
                    if (GameRenderer.isWideScreen() && CameraController.layer == 2) {
                        SpriteRenderer.cameraY = ((BattleScreen.boardRows << 16) / 5 * 512 >> 16 >> 1) - 256;
                    }
                    break;
                default:
                    break;
            }
            TileMap.drawLayerAt(CameraController.layer, graphics, SpriteRenderer.cameraX, SpriteRenderer.cameraY);
            // State 9 draws the training board with the tutorial route over it. State 8 draws the
            // setup board over a full-screen quad of colour -16777216 at alpha 172.
            if (state == 9) {
                BattleScreen.render(graphics);
                RoutePlayer.draw(graphics);
            } else if (state == 8) {
                GlDrawer.drawQuadAlpha(graphics, SpriteRenderer.originX, SpriteRenderer.originY, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight, -16777216, 172);
                BattleScreen.drawBoard(graphics);
            } else if (state >= 11 && state <= 13) {
                DrawOrder.drawSorted(graphics, DrawOrder.drawCount);
                for (int side = 0; side < 2; side++) {
                    int base = side * 4;
                    int centerX = side == 0 ? (SpriteRenderer.screenWidth >> 2) + 50 : SpriteRenderer.screenWidth * 3 / 4 - 50;
                    sprites[side].setScale(65536, 65536);
                    // Phases 0, 3 and 4 draw nothing here. Phase 1 draws the figure at its falling
                    // offset, and phase 2 first squashes it.
                    switch (effectData[base + 0]) {
                        case 0:
                        case 3:
                        case 4:
                            break;
                        case 2:
                            {
                                // The squash amplitude is 0 at counter 120 and grows by 8192 / 120
                                // per step toward 8192, while the angle falls from 3000 by 25 per
                                // step. The x scale gains what the y scale loses around 65536.
                                int squash = FastMath.sinScaled((long) (8192 - effectData[base + 1] * 8192 / 120),
                                        effectData[base + 1] * 25);
                                sprites[side].setScale(65536 + squash, 65536 - squash);
                            }
                            // falls through to drawing the sprite
                        default:
                            {
                                // The right figure is drawn mirrored.
                                if (side == 1) {
                                    sprites[side].flip = 2;
                                }
                                Collision sprite = sprites[side];
                                // base + 2 is the side's vertical offset. With offset 0 the figure
                                // rests at screen height / 2 + 100 pixels: ((h - 250) >> 1) + 250
                                // is h / 2 + 125, and 8960 - 15360 is -25 pixels.
                                base += 2;
                                sprite.drawAt(graphics, centerX << 8, effectData[base] + 8960 - 15360 + ((SpriteRenderer.screenHeight - 250 >> 1) + 250 << 8));
                                break;
                            }
                    }
                }
            } else if (state != 10) {
                int offset = 0;
                for (int side = 0; side < 2; side++) {
                    // Each side with an active skill slot plays its HUD animation
                    // unitHudIcons[side * 4 + phase] full screen, one frame per drawn frame.
                    if (battleSlots[offset + 0] != -1 && battleSlots[offset + 2] != -1) {
                        short anim = unitHudIcons[side * 4 + battleSlots[offset + 2]];
                        if (anim != -1) {
                            int width = SpriteRenderer.screenWidth;
                            int height = SpriteRenderer.screenHeight;
                            int frame = battleSlots[offset + 7];
                            int resource = SpriteManager.soundHandles[0];
                            SpriteRenderer.drawTile(graphics, 0, 0, width, height, anim, frame, (byte[]) Assets.resources[resource], 0, null);
                            battleSlots[offset + 7]++;
                            int nextFrame = battleSlots[offset + 7];
                            int frameResource = SpriteManager.soundHandles[0];
                            byte[] bytes = (byte[]) Assets.resources[frameResource];
                            // last frame index of the animation, read from the resource header
                            if (nextFrame > (bytes[(short) (((bytes[1] & 0xff) << 8) + (bytes[0] & 0xff)) * 4 + 2 + (anim << 2) + 1] & 0xff)) {
                                // The header's first two bytes, little-endian, give a count n, and
                                // the byte at n * 4 + 2 + anim * 4 + 1 is the last frame. When
                                // that frame is passed in phase 3 or 1, the slot's countdown goes
                                // to 0, so the next battle step ends that phase. Those phases
                                // therefore last until the animation finishes or the countdown
                                // runs out.
                                battleSlots[offset + 7] = 0;
                                if (battleSlots[offset + 2] == 3 || battleSlots[offset + 2] == 1) {
                                    battleSlots[offset + 1] = 0;
                                }
                            }
                        }
                    }
                    offset += 13;
                }
                SpriteManager.handleEvent(graphics, 5);
                DrawOrder.drawSorted(graphics, DrawOrder.drawCount);
                // On low-resolution or narrow screens, the areas outside the tile map are covered
                // with quads of colour -16777216, placed from TileMap's offsets and total size:
                // edgeFlags 0x80 left, 0x20 right, 0x10 top, 0x40 bottom.
                if ((ResourceCache.lowResolution || SpriteRenderer.screenWidth <= 1024) && (SpriteRenderer.edgeFlags & 0xf0) != 0) {
                    GlDrawer.setColor(graphics, -16777216);
                    if ((SpriteRenderer.edgeFlags & 0x80) != 0) {
                        GlDrawer.drawQuad(graphics, SpriteRenderer.originX, SpriteRenderer.originY, TileMap.offsetX, SpriteRenderer.screenHeight);
                    }
                    if ((SpriteRenderer.edgeFlags & 0x20) != 0) {
                        GlDrawer.drawQuad(graphics, SpriteRenderer.originX + TileMap.offsetX + TileMap.totalWidth, SpriteRenderer.originY,
                                SpriteRenderer.screenWidth - TileMap.totalWidth - TileMap.offsetX, SpriteRenderer.screenHeight);
                    }
                    if ((SpriteRenderer.edgeFlags & 0x10) != 0) {
                        GlDrawer.drawQuad(graphics, SpriteRenderer.originX, SpriteRenderer.originY, SpriteRenderer.screenWidth, TileMap.offsetY);
                    }
                    if ((SpriteRenderer.edgeFlags & 0x40) != 0) {
                        GlDrawer.drawQuad(graphics, SpriteRenderer.originX, SpriteRenderer.originY + TileMap.totalHeight + TileMap.offsetY, SpriteRenderer.screenWidth,
                                SpriteRenderer.screenHeight - TileMap.totalHeight - TileMap.offsetY);
                    }
                }
                // HudRenderer.onResume is called on every drawn frame of the result state.
                if (state == 19) {
                    HudRenderer.onResume();
                }
                if (specialKind >= 0) {
                    // The banner's team is the winner in state 19 and otherwise the team whose
                    // turn it is, with 1 for enemyTeam. specialIcons holds three banners per team,
                    // one for each kind 0 to 2.
                    int team = screenState != 19 ? currentTeam == enemyTeam ? 1 : 0 : selectedFront == enemyTeam ? 1 : 0;
                    short banner = specialIcons[team * 3 + specialKind];
                    if (banner != -1) {
                        int top = (SpriteRenderer.screenHeight >> 1) - 80;
                        int width = SpriteRenderer.screenWidth;
                        int bottom = (SpriteRenderer.screenHeight >> 1) + 80;
                        int frame = specialFrame;
                        int resource = SpriteManager.soundHandles[19];
                        SpriteRenderer.drawTile(graphics, 0, top, width, bottom, banner, frame, (byte[]) Assets.resources[resource], 0, null);
                        int nextFrame = ++specialFrame;
                        int frameResource = SpriteManager.soundHandles[19];
                        byte[] bytes = (byte[]) Assets.resources[frameResource];
                        if (nextFrame > (bytes[(short) (((bytes[1] & 0xff) << 8) + (bytes[0] & 0xff)) * 4 + 2 + (banner << 2) + 1] & 0xff)) {
                            specialFrame = 0;
                            // Zeroing bannerTimer at the end of a kind-2 or kind-0 loop is what lets
                            // updateBanner move on.
                            if (specialKind == 2 || specialKind == 0) {
                                bannerTimer = 0;
                            }
                        }
                        int textX;
                        int textOffset;
                        int label;
                        // In the result state the label is 5 when allyTeam won, 6 when enemyTeam
                        // won, and 4 for a draw (32 in stage 0 with enemy health left). During the
                        // battle, the turn banner shows team label 2 or 3 plus label 7 with the
                        // turn number, shifted apart by specialOffset.
                        if (state == 19) {
                            if (selectedBack == null && selectedFront == null) {
                                label = stageId == 0 && enemyHp != 0 ? 32 : 4;
                                textX = (SpriteRenderer.screenWidth >> 1) + specialOffset;
                            } else if (selectedFront == allyTeam) {
                                label = 5;
                                textX = (SpriteRenderer.screenWidth >> 1) + specialOffset;
                            } else {
                                label = 6;
                                textX = (SpriteRenderer.screenWidth >> 1) - specialOffset;
                            }
                            textOffset = 50;
                        } else {
                            int teamLabel;
                            int teamX;
                            if (currentTeam != enemyTeam) {
                                teamLabel = 2;
                                teamX = (SpriteRenderer.screenWidth >> 1) + specialOffset;
                                textX = (SpriteRenderer.screenWidth >> 1) - specialOffset;
                            } else {
                                teamLabel = 3;
                                teamX = (SpriteRenderer.screenWidth >> 1) - specialOffset;
                                textX = (SpriteRenderer.screenWidth >> 1) + specialOffset;
                            }
                            TextRenderer.drawIndexedTextCentered(graphics, 479, teamLabel, teamX, (SpriteRenderer.screenHeight >> 1) - 80, 0, 0, 7);
                            label = 7;
                            textOffset = 20;
                        }
                        TextRenderer.drawIndexedTextCentered(graphics, 479, label, textX, (SpriteRenderer.screenHeight >> 1) - textOffset, 0, 0, 7);
                        if (label == 7) {
                            // The turn number starts right of the centred label, at half the
                            // label's width plus the width of character 32 in font 7.
                            int numberX = textX + ((TextRenderer.getStringWidth(7, label) >> 1) + TextRenderer.getCharWidth(7, 32));
                            TextRenderer.drawInt(graphics, waveCount + 1, numberX, (SpriteRenderer.screenHeight >> 1) - textOffset, 0, -1, 7);
                        } else {
                            // The draw and result labels also show entry stageId of table 565, 100
                            // pixels above the centre.
                            TextRenderer.drawIndexedTextCentered(graphics, 565, stageId, SpriteRenderer.screenWidth >> 1, (SpriteRenderer.screenHeight >> 1) - 100, 0, 0, 11);
                        }
                    }
                }
                HudRenderer.drawPlayerPanels(graphics);
                int side = 0;
                int slotOffset = 0;
                while (side < 2) {
                    slotDraw: {
                        if (battleSlots[slotOffset + 0] != -1) {
                            // Phase -1 skips the plate. Phase 0 of skill 8 also draws sprites 834,
                            // 840 and 846 at the centre, scaled by 65536 - countdown × 256
                            // (countdown 60 gives 50176), with spawnParams[2] growing with the
                            // countdown for the last two.
                            switch (battleSlots[slotOffset + 2]) {
                                case -1:
                                    break slotDraw;
                                case 0:
                                    if (battleSlots[slotOffset + 0] == 8) {
                                        int centerX = SpriteRenderer.screenWidth >> 1;
                                        int centerY = SpriteRenderer.screenHeight >> 1;
                                        SpriteManager.spawnParams[0] = 65536 - battleSlots[slotOffset + 1] * 256;
                                        SpriteManager.spawnParams[1] = 65536 - battleSlots[slotOffset + 1] * 256;
                                        int resource = SpriteManager.soundHandles[0];
                                        SpriteRenderer.drawSpriteListArrays(graphics, centerX, centerY, 834, side, 1, 0, (byte[]) Assets.resources[resource], null, 0, null, 2,
                                                SpriteManager.spawnParams, 0);
                                        SpriteManager.spawnParams[2] = (battleSlots[slotOffset + 1] << 8) * 32 << 8;
                                        SpriteManager.spawnParams[3] = centerX;
                                        SpriteManager.spawnParams[4] = centerY;
                                        if (battleSlots[slotOffset + 0] == 8) {
                                            int ringResource = SpriteManager.soundHandles[0];
                                            SpriteRenderer.drawSpriteListArrays(graphics, centerX, centerY, 840, side, -1, 0, (byte[]) Assets.resources[ringResource], null, 0,
                                                    SpriteManager.spawnParams, 2, SpriteManager.spawnParams, 0);
                                        }
                                        SpriteManager.spawnParams[2] = (battleSlots[slotOffset + 1] << 8) * 80 << 8;
                                        SpriteManager.spawnParams[3] = centerX;
                                        SpriteManager.spawnParams[4] = centerY;
                                        if (battleSlots[slotOffset + 0] == 8) {
                                            int ringResource = SpriteManager.soundHandles[0];
                                            SpriteRenderer.drawSpriteListArrays(graphics, centerX, centerY, 846, side, -1, 0, (byte[]) Assets.resources[ringResource], null, 0,
                                                    SpriteManager.spawnParams, 2, SpriteManager.spawnParams, 0);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The plate shakes: its scale is [8] less 0 to 7 × 256 each frame. The
                            // hero is drawn at [5], [6], moved 0 to 3 pixels left on the left side
                            // or right on the right side, and 0 to 7 down.
                            int scale = battleSlots[slotOffset + 8] - (Math.abs(FastMath.nextRandom()) % 8 + 0) * 256;
                            SpriteManager.spawnParams[0] = scale;
                            SpriteManager.spawnParams[1] = scale;
                            int slotX = battleSlots[slotOffset + 9];
                            int slotY = battleSlots[slotOffset + 10];
                            int resource = SpriteManager.soundHandles[0];
                            SpriteRenderer.drawSpriteListArrays(graphics, slotX, slotY, 3188, side, 1, 0, (byte[]) Assets.resources[resource], null, 0, null, 0,
                                    SpriteManager.spawnParams, 0);
                            int labelX = battleSlots[slotOffset + 9];
                            int labelY = battleSlots[slotOffset + 10];
                            TextRenderer.drawIndexedTextCentered(graphics, 564, battleSlots[slotOffset + 0], labelX - 100, labelY + 10, 0, 16777216, 11);
                            int heroX = side == 0 ? battleSlots[slotOffset + 5] - (Math.abs(FastMath.nextRandom()) % 4 + 0)
                                    : battleSlots[slotOffset + 5] + (Math.abs(FastMath.nextRandom()) % 4 + 0);
                            int heroY = battleSlots[slotOffset + 6] + (Math.abs(FastMath.nextRandom()) % 8 + 0);
                            SpriteManager.spawnParams[0] = battleSlots[slotOffset + 8];
                            SpriteManager.spawnParams[1] = battleSlots[slotOffset + 8];
                            int direction = side == 0 ? 0 : 2;
                            // The hero's image comes from slotData: [5] frame, [0] hero and [1]
                            // the sound handle slot of its resource. The right hero faces
                            // direction 2.
                            int heroFrame = slotData[side][5];
                            int heroLayer = slotData[side][0];
                            int heroResource = SpriteManager.soundHandles[slotData[side][1]];
                            SpriteRenderer.drawSpriteListArrays(graphics, heroX, heroY, heroFrame, heroLayer, 1, direction, (byte[]) Assets.resources[heroResource], null, 0, null, 0,
                                    SpriteManager.spawnParams, 0);
                        }
                    }
                    side++;
                    slotOffset += 13;
                }
                // Buttons firstButton + 1 to 4 are drawn unless flags bit 1 is set. The third
                // shows only in mode 3 outside stage 4, and the fourth only in mode 0 outside
                // stage 7. They go into renderBuffer only while no menu is open.
                if ((flags & 1) == 0) {
                    for (int button = 1; button < 5; button++) {
                        if ((button != 3 || gameMode == 3) && (button != 4 || gameMode == 0 && stageId != 7)) {
                            ComponentView view = (ComponentView) ComponentRegistry.components[Dispatcher.firstButton + button];
                            if (button == 2) {
                                if (highlightActive) {
                                    view.fillColor = -256;
                                } else {
                                    view.fillColor = -1;
                                }
                            }
                            if (button != 3 || stageId != 4) {
                                view.draw(graphics, 0, view.posX, view.posY, Dispatcher.menu.depth == 0 ? ComponentRegistry.renderBuffer : null);
                                if (button == 3) {
                                    SpriteManager.spawnParams[1] = 65536;
                                    SpriteManager.spawnParams[0] = 65536;
                                    // While the local side's hero skill has not fired, its icon on
                                    // the third button breathes. The x scale is 65536 plus a sine
                                    // of amplitude 4096 and angle savedLoopCount × 5, and the y
                                    // scale 65536 minus it. Sprite 328 shows the skill id from
                                    // slotData when that id is 0 or more.
                                    if (BattleScreen.side == 0) {
                                        if (!leftSpecial) {
                                            SpriteManager.spawnParams[0] = 65536 + FastMath.sinScaled(4096L, SpriteRenderer.savedLoopCount * 5);
                                            SpriteManager.spawnParams[1] = 65536 - FastMath.sinScaled(4096L, SpriteRenderer.savedLoopCount * 5);
                                        }
                                    } else if (!rightSpecial) {
                                        SpriteManager.spawnParams[0] = 65536 + FastMath.sinScaled(4096L, SpriteRenderer.savedLoopCount * 5);
                                        SpriteManager.spawnParams[1] = 65536 - FastMath.sinScaled(4096L, SpriteRenderer.savedLoopCount * 5);
                                    }
                                    if (slotData[BattleScreen.side][2] >= 0) {
                                        int iconX = SpriteRenderer.originX + view.posX;
                                        int iconY = SpriteRenderer.originY + view.posY;
                                        int icon = slotData[BattleScreen.side][2];
                                        int resource = SpriteManager.soundHandles[19];
                                        SpriteRenderer.drawSpriteListArrays(graphics, iconX, iconY, 328, icon, -1, 0, (byte[]) Assets.resources[resource], null, 0, null,
                                                0, SpriteManager.spawnParams, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // While paused (flags bit 2), a quad of colour -16777216 at alpha 80 covers the scene.
            if ((flags & 2) != 0) {
                GlDrawer.drawQuadAlpha(graphics, SpriteRenderer.originX, SpriteRenderer.originY, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight, -16777216, 80);
            }
        }
        Dispatcher.menu.draw(graphics);
        Popups.draw(graphics);
        ScriptRunner.drawPanel(graphics, SpriteRenderer.screenWidth >> 1, SpriteRenderer.screenHeight - 40);
        EffectManager.drawEffects(graphics);
    }

    /**
     * With clearCursor false, cursorIndex is kept; tickLimit and winnerSide are always cleared.
     */
    public static void resetSelection(boolean clearCursor) {
        tickLimit = 0;
        winnerSide = -1;
        if (clearCursor) {
            cursorIndex = -1;
        }
    }

    /**
     * Clears only the first place holding unit, then recounts the whole list. enemyTeam updates
     * enemyCount, and any other array, allyTeam included, updates allyCount. A null list does
     * nothing.
     */
    public static void removeUnit(int[] team, int unit) {
        if (team != null) {
            for (int i = 0; i < team.length; i++) {
                if (team[i] == unit) {
                    team[i] = -1;
                    break;
                }
            }
            int alive = countAlive(team);
            if (team == enemyTeam) {
                enemyCount = alive;
                return;
            }
            allyCount = alive;
            return;
        }
    }

    /**
     * Writes unit into slot, replacing what was there. A slot outside the list is ignored, with no
     * recount.
     */
    public static void placeUnit(int[] team, int unit, int slot) {
        if (slot >= 0 && slot < team.length) {
            team[slot] = unit;
            int alive = countAlive(team);
            if (team == enemyTeam) {
                enemyCount = alive;
            } else {
                allyCount = alive;
            }
        }
    }

    /**
     * Adds weight to the cells covered by a rectangle given in 1/256 pixel, clamping columns to
     * 0..20 and rows to 0..6; a negative bottom row leaves maxRow at 0. Example: left 100 px,
     * right 200 px, top 0, bottom 60 px and weight 10 cover columns 2 to 4 in rows 0 and 1, so
     * column 3 gets 10 and columns 2 and 4 get 5 in each row.
     */
    public static void addInfluence(int[] map, int left, int top, int right, int bottom, int weight) {
        int maxRow = 0;
        int minCol = (left >> 8) / 48;
        int minRow = (top >> 8) / 48;
        int maxCol = (right >> 8) / 48;
        int bottomRow = (bottom >> 8) / 48;
        if (minCol < 0) {
            minCol = 0;
        } else if (minCol > 20) {
            minCol = 20;
        }
        if (maxCol < 0) {
            maxCol = 0;
        } else if (maxCol > 20) {
            maxCol = 20;
        }
        if (minRow < 0) {
            minRow = 0;
        } else if (minRow > 6) {
            minRow = 6;
        }
        if (bottomRow >= 0) {
            maxRow = bottomRow > 6 ? 6 : bottomRow;
        }
        for (int col = minCol; col <= maxCol; col++) {
            for (int row = minRow; row <= maxRow; row++) {
                int cell = row * 21 + col;
                // edge columns get half the weight
                map[cell] = (col != minCol && col != maxCol ? weight : weight >> 1) + map[cell];
            }
        }
    }

    /**
     * Returns the figure for a skill of the local side at level slotData[side][3]. At level 10,
     * stats 0 and 7 give 72, 1 gives 62, 3 gives 52, 4 and 5 give 3840, 6 gives 260, 8 gives 318,
     * and 2 gives (74 × 100) >> 8 = 28. Any other stat gives 0.
     */
    public static int heroSkillValue(int stat) {
        int value = 0;
        switch (stat) {
            case 0:
                value = slotData[BattleScreen.side][3] * 100 / 100 + 62;
                break;
            case 1:
                value = slotData[BattleScreen.side][3] * 100 / 100 + 52;
                break;
            case 2:
                value = (slotData[BattleScreen.side][3] * 100 / 100 + 64) * 100 >> 8;
                break;
            case 3:
                value = slotData[BattleScreen.side][3] * 100 / 100 + 42;
                break;
            case 4:
                value = slotData[BattleScreen.side][3] * 28800 / 100 + 960;
                break;
            case 5:
                value = slotData[BattleScreen.side][3] * 28800 / 100 + 960;
                break;
            case 6:
                value = slotData[BattleScreen.side][3] * 250 / 100 * 10 + 10;
                break;
            case 7:
                value = slotData[BattleScreen.side][3] * 100 / 100 + 62;
                break;
            case 8:
                value = slotData[BattleScreen.side][3] * 380 / 100 + 280;
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Drops the fraction of a 1/256 value before multiplying: 640 (2.5) with factor 256 gives 512,
     * not 640.
     */
    public static int scaleFixed(int value, int factor) {
        return (value >> 8) * factor;
    }

    /**
     * Counts filled places whose unit is not in state 8, the state the battle treats as dead.
     * Unlike the health sums, it does not check kind.
     */
    public static int countAlive(int[] team) {
        int count = 0;
        for (int i = 0; i < team.length; i++) {
            if (team[i] != -1 && SpriteManager.sprites[team[i]].state != 8) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets GameSurfaceView.targetState to 9 first, because unloadBattle releases and loads sounds
     * for whatever target is set. It then drops the tables, teams, maps and hero figures, so
     * initState must run again before another battle.
     */
    public static void release() {
        GameSurfaceView.targetState = 9;
        unloadBattle();
        unitSprites = null;
        unitPortraits = null;
        unitIcons = null;
        unitHudIcons = null;
        specialIcons = null;
        unitLayouts = null;
        buttonLayouts = null;
        allyTeam = null;
        enemyTeam = null;
        allyWoundMap = null;
        allyHpMap = null;
        enemyWoundMap = null;
        enemyHpMap = null;
        commandQueue = null;
        slotData = null;
        sprites[0].release();
        sprites[0] = null;
        sprites[1].release();
        sprites[1] = null;
        sprites = null;
        effectData = null;
        battleSlots = null;
        CameraController.rotationTable = null;
    }

    /**
     * Starts hero skill slotData[side][2] in the left (fromLeft) or right skill slot; -1 does
     * nothing. Power and duration follow the skill's level. For example, skill 4 at level 30 has
     * duration 30 × 28800 / 100 + 960 = 9600 and power 100, and skill 8 at level 0 has power 280
     * and duration 0.
     */
    private static void startHeroSkill(int side, boolean fromLeft) {
        int skill = slotData[side][2];
        if (skill != -1) {
            int power;
            int duration;
            switch (skill) {
                case 0:
                    power = slotData[side][3] * 100 / 100 + 62;
                    duration = 192000;
                    break;
                case 1:
                    power = slotData[side][3] * 100 / 100 + 52;
                    duration = 192000;
                    break;
                case 2:
                    power = slotData[side][3] * 100 / 100 + 64;
                    duration = 192000;
                    break;
                case 3:
                    power = slotData[side][3] * 100 / 100 + 42;
                    duration = 192000;
                    break;
                case 4:
                    duration = slotData[side][3] * 28800 / 100 + 960;
                    power = 100;
                    break;
                case 5:
                    duration = slotData[side][3] * 28800 / 100 + 960;
                    power = 100;
                    break;
                case 6:
                    power = slotData[side][3] * 250 / 100 * 10 + 10;
                    duration = 192000;
                    break;
                case 7:
                    power = slotData[side][3] * 100 / 100 + 62;
                    duration = 192000;
                    break;
                case 8:
                    power = slotData[side][3] * 380 / 100 + 280;
                    duration = 0;
                    break;
                default:
                    power = 0;
                    duration = 0;
                    break;
            }
            int offset;
            int startX;
            // The hero enters from 400 pixels beyond its own edge at twice the screen height, with
            // its plate at the same x half a screen height above the top. The slot starts in phase
            // 3 with a 120-step countdown and scale 65536.
            if (!fromLeft) {
                offset = 13;
                startX = SpriteRenderer.screenWidth + 400;
            } else {
                startX = -400;
                offset = 0;
            }
            SoundChannels.allocate(45, 5);
            battleSlots[offset + 11] = 0;
            battleSlots[offset + 12] = 0;
            battleSlots[offset + 0] = skill;
            battleSlots[offset + 1] = 120;
            battleSlots[offset + 2] = 3;
            battleSlots[offset + 3] = power;
            battleSlots[offset + 4] = duration;
            battleSlots[offset + 5] = startX;
            battleSlots[offset + 6] = SpriteRenderer.screenHeight << 1;
            battleSlots[offset + 9] = startX;
            battleSlots[offset + 10] = -SpriteRenderer.screenHeight >> 1;
            battleSlots[offset + 7] = 0;
            offset += 8;
            battleSlots[offset] = 65536;
        }
    }

    /**
     * Puts both teams back for another round. Each unit either leaves its list or returns to
     * homeX, homeY with its initial flags, statusFlags bits 1 and 8 set, and a reset, with upgrade
     * called again when flag 0x10 was set. Also zeroes the round's counters and makes turns start
     * with enemyTeam.
     */
    private static void resetBattle(boolean wipe) {
        tickCount = 0;
        skillSlot = 0;
        waveCount = 0;
        SpriteRenderer.cameraX = 0;
        SpriteRenderer.cameraY = 0;
        delayTimer = 0;
        combo = 0;
        allyStars = 0;
        allyReward = 0;
        allyBonus = 0;
        enemyDeaths = 0;
        allyDeaths = 0;
        allyTimeout = 300;
        enemyTimeout = 300;
        ScriptRunner.queuedScript = -1;
        tickCount = 0;
        DrawOrder.drawCount = 0;
        currentTeam = enemyTeam;
        EffectManager.clearTable();
        int removeDeadEnemies;
        int removeDeadAllies;
        // Which dead units leave: mode 1 keeps all of them. Modes 3 to 5 (unless skipNext) keep
        // all when the player's team won, and otherwise remove the dead of the team on
        // BattleScreen.side. Every other case removes dead allies only. Kept dead units are reset
        // along with the living.
        if (gameMode == 1) {
            removeDeadEnemies = 0;
            removeDeadAllies = 0;
        } else if (gameMode >= 3 && !skipNext) {
            if (activeTeam == selectedFront) {
                removeDeadEnemies = 0;
                removeDeadAllies = 0;
            } else if (BattleScreen.side != 0) {
                removeDeadEnemies = 1;
                removeDeadAllies = 0;
            } else {
                removeDeadEnemies = 0;
                removeDeadAllies = 1;
            }
        } else {
            removeDeadEnemies = 0;
            removeDeadAllies = 1;
        }
        skipNext = false;
        for (int i = 0; i < allyTeam.length; i++) {
            if (allyTeam[i] != -1) {
                // wipe removes every ally and marks each one state 8 first. Removal clears
                // statusFlags bits 1 and 8, so countActiveSprites and the drop-in draw list no
                // longer see the unit.
                if (removeDeadAllies != 0 && SpriteManager.sprites[allyTeam[i]].state == 8 || wipe) {
                    if (wipe) {
                        SpriteManager.sprites[allyTeam[i]].state = 8;
                    }
                    Unit unit = SpriteManager.sprites[allyTeam[i]];
                    unit.inUse = 0;
                    removeUnit(unit.unitList, unit.index);
                    unit.statusFlags &= ~9;
                    allyTeam[i] = -1;
                } else {
                    // flags is restored to initialFlags next, so the 0x10 bit is read first and
                    // upgrade is reapplied afterwards.
                    int special = (SpriteManager.sprites[allyTeam[i]].flags & 0x10) != 0 ? 16 : 0;
                    SpriteManager.sprites[allyTeam[i]].posX = SpriteManager.sprites[allyTeam[i]].homeX;
                    SpriteManager.sprites[allyTeam[i]].posY = SpriteManager.sprites[allyTeam[i]].homeY;
                    Unit unit = SpriteManager.sprites[allyTeam[i]];
                    unit.inUse = 1;
                    unit.statusFlags |= 9;
                    unit.flags = unit.initialFlags;
                    SpriteManager.sprites[allyTeam[i]].reset(false, false);
                    if ((special & 0x10) != 0) {
                        SpriteManager.sprites[allyTeam[i]].upgrade();
                    }
                }
            }
            if (enemyTeam[i] != -1) {
                if (removeDeadEnemies != 0 && SpriteManager.sprites[enemyTeam[i]].state == 8) {
                    Unit unit = SpriteManager.sprites[enemyTeam[i]];
                    unit.inUse = 0;
                    removeUnit(unit.unitList, unit.index);
                    unit.statusFlags &= ~9;
                    enemyTeam[i] = -1;
                } else {
                    int special = (SpriteManager.sprites[enemyTeam[i]].flags & 0x10) != 0 ? 16 : 0;
                    SpriteManager.sprites[enemyTeam[i]].posX = SpriteManager.sprites[enemyTeam[i]].homeX;
                    SpriteManager.sprites[enemyTeam[i]].posY = SpriteManager.sprites[enemyTeam[i]].homeY;
                    Unit unit = SpriteManager.sprites[enemyTeam[i]];
                    unit.inUse = 1;
                    unit.statusFlags |= 9;
                    unit.flags = unit.initialFlags;
                    SpriteManager.sprites[enemyTeam[i]].reset(false, false);
                    if ((special & 0x10) != 0) {
                        SpriteManager.sprites[enemyTeam[i]].upgrade();
                    }
                }
            }
        }
        HudRenderer.onStart();
    }

    /**
     * Centre x of a cell's column in 1/256 pixel, clamped to the screen width. Cell 45 is column
     * 3, so (3 × 48 + 24) << 8 = 43008.
     */
    public static int cellCenterX(int cell) {
        int x = (cell - cell / 21 * 21) * 48 + 24 << 8;
        if (x < 0) {
            x = 0;
        } else if (x > SpriteRenderer.screenWidth << 8) {
            x = SpriteRenderer.screenWidth << 8;
        }
        return x;
    }

    /**
     * Prepares the battle screen's resources: stops sounds, loads sound slots 0 to 22 (and 28 in
     * mode 2, so gameMode must be set first), resets effects and components, and builds the battle
     * buttons. firstButton is the index the first new button gets, and buttonEnd is one past the
     * last.
     */
    public static void load() {
        SoundChannels.stopSound(-1, 0);
        TextRenderer.reset();
        flags = 12;
        screenState = 1;
        battleRound = 0;
        for (int i = 0; i <= 22; i++) {
            SpriteManager.loadSound(SpriteManager.same(i), i, -1);
        }
        SpriteManager.setSoundsPaused(true);
        SpriteManager.noopF();
        HudRenderer.prepare();
        FastMath.setSeed(FastMath.nextRandom());
        freezeFrames = 0;
        EffectManager.init();
        ComponentRegistry.initialize(1000);
        if (gameMode == 2) {
            SpriteManager.loadSound(28, 28, 0);
        }
        Dispatcher.menu.load(SpriteManager.soundHandles);
        Dispatcher.firstButton = ComponentRegistry.currentIndex + 1;
        int buttonX = Dispatcher.layout(272, 272, 1024, Dispatcher.layoutX, SpriteRenderer.viewWidth);
        int buttonY = Dispatcher.layout(596, 596, 640, Dispatcher.layoutY, SpriteRenderer.viewHeight);
        // Buttons firstButton + 0 to 2 carry action codes 39, 38 and 37 and stand 120 pixels
        // apart. + 3 (code 158) and + 4 (code 4) share the next position. handleTaps acts on + 1
        // to 3, and draw shows + 1 to 4.
        for (int i = 0; i < 3; i++) {
            ComponentRegistry.createComponent(32 - i, SpriteManager.soundHandles, true);
            ComponentRegistry.components[ComponentRegistry.currentIndex].spriteIndex = 39 - i;
            ComponentRegistry.components[ComponentRegistry.currentIndex].posX = buttonX;
            ComponentRegistry.components[ComponentRegistry.currentIndex].posY = buttonY;
            buttonX += 120;
        }
        ComponentRegistry.createComponent(16, SpriteManager.soundHandles, true);
        ComponentRegistry.components[ComponentRegistry.currentIndex].spriteIndex = 158;
        ComponentRegistry.components[ComponentRegistry.currentIndex].posX = buttonX;
        ComponentRegistry.components[ComponentRegistry.currentIndex].posY = buttonY;
        ComponentRegistry.createComponent(160, SpriteManager.soundHandles, true);
        ComponentRegistry.components[ComponentRegistry.currentIndex].spriteIndex = 4;
        ComponentRegistry.components[ComponentRegistry.currentIndex].posX = buttonX;
        ComponentRegistry.components[ComponentRegistry.currentIndex].posY = buttonY;
        Dispatcher.buttonEnd = ComponentRegistry.currentIndex + 1;
        HudRenderer.onStart();
        SaveManager.refreshPlayerName();
        BattleScreen.init();
        tickLimit = 0;
        winnerSide = -1;
        cursorIndex = -1;
    }

    /**
     * Clears one round's banner, hero-skill, score and command state and restarts the round timer
     * at 3600. With full, the hero slots also lose their hero, level and trigger, and all 26
     * skill-slot ints become -1. The skill ids in slotData[side][2] are left alone.
     */
    private static void resetRound(boolean full) {
        rightSpecial = false;
        leftSpecial = false;
        allyStars = 0;
        allyReward = 0;
        allyBonus = 0;
        selectedBack = null;
        selectedFront = null;
        tableReady = false;
        waveCount = 0;
        specialKind = -1;
        bannerTimer = 0;
        specialFrame = 0;
        specialOffset = 0;
        pendingCount = 0;
        commandCount = 0;
        for (int i = 0; i < commandQueue.length; i++) {
            commandQueue[i] = -1;
        }
        if (full) {
            for (int side = 0; side < 2; side++) {
                slotData[side][0] = 0;
                slotData[side][3] = 0;
                slotData[side][4] = -1;
            }
            for (int i = 0; i < battleSlots.length; i++) {
                battleSlots[i] = -1;
            }
        }
        crossings = 0;
        unitsSpawned = 0;
        rightKillCount = 0;
        leftKillCount = 0;
        roundTimer = 3600;
        rightRetreat = false;
        leftRetreat = false;
    }

    /**
     * Centre y of a cell's row in 1/256 pixel, clamped to 0..90112 (352 pixels). Cell 45 is row 2,
     * so (2 × 48 + 24) << 8 = 30720, and a cell past the seventh row gives 90112.
     */
    public static int cellCenterY(int cell) {
        int y = 90112;
        int raw = cell / 21 * 48 + 24 << 8;
        if (raw < 0) {
            y = 0;
        } else if (raw <= 90112) {
            y = raw;
        }
        return y;
    }

    /**
     * Resets teams, popups, pathfinding and the drop-in, then sets up board, map, backdrop and
     * hero sheet for gameMode. Mode 0 reads stage row currentStage: [0] stageId, [1] map, [5]
     * board and heading, and [10] and [11] the right hero's skill and hero. Mode 4 builds the
     * right hero from save bytes 11, 1330 and 1331 + skill.
     */
    public static void setupBattle() {
        resetTeams();
        Popups.reset();
        Pathfinder.reset();
        resetEffects();
        for (int side = 0; side < 2; side++) {
            slotData[side][0] = 0;
            slotData[side][2] = -1;
            slotData[side][3] = 0;
        }
        CameraController.layer = 0;
        battleData = SaveManager.saveData;
        SaveManager.refreshPlayerName();
        tableReady = false;
        int loadHero;
        int mapId;
        int heroSet;
        switch (gameMode) {
            case 0:
                {
                    activeTeam = allyTeam;
                    // The chapter whose stars and unlocks this stage marks (4 stages a chapter).
                    Dispatcher.campaign = currentStage / 4;
                    slotData[1][5] = 33;
                    // In mode 0 the right hero uses frame 33 and sound slot 30, at level 0.
                    slotData[1][2] = ItemCatalog.stageInfo[currentStage * 12 + 10];
                    slotData[1][0] = ItemCatalog.stageInfo[currentStage * 12 + 11];
                    slotData[1][1] = 30;
                    slotData[1][3] = 0;
                    CameraController.layer = 0;
                    int base = currentStage * 12;
                    mapId = ItemCatalog.stageInfo[base + 1];
                    stageId = ItemCatalog.stageInfo[base + 0];
                    int level = ItemCatalog.stageInfo[base + 5];
                    BattleScreen.heading = level;
                    BattleScreen.cellSize = 44;
                    BattleScreen.selectBoard(level);
                    Backdrop.set(1, ItemCatalog.stageBackdrops[currentStage]);
                    // Hero sheets sit at sound slot heading + 31; heading 3 loads slot 34.
                    heroSet = level + 31;
                    loadHero = 1;
                    break;
                }
            case 1:
                {
                    BattleScreen.cellSize = 44;
                    BattleScreen.selectBoard(BattleScreen.heading);
                    heroSet = BattleScreen.heading + 31;
                    CameraController.layer = 0;
                    mapId = 331;
                    loadHero = 1;
                    break;
                }
            case 2:
                activeTeam = allyTeam;
                selectedSlot = 0;
                CameraController.layer = 0;
                BattleScreen.cellSize = 61;
                heroSet = 0;
                mapId = 328;
                loadHero = 0;
                break;
            // Mode 5 sets tableReady and then runs mode 3's setup.
            case 5:
                tableReady = true;
                CameraController.layer = 0;
            case 3:
                BattleScreen.loadTurn(currentStage);
                battleData = SaveManager.backupData;
                BattleScreen.cellSize = 44;
                CameraController.layer = 0;
                heroSet = BattleScreen.heading + 31;
                SpriteManager.loadSound(25, 25, 0);
                mapId = 331;
                loadHero = 1;
                break;
            case 4:
                slotData[1][1] = SaveManager.saveData[11] + 50;
                slotData[1][0] = SaveManager.saveData[11];
                slotData[1][5] = 0;
                slotData[1][2] = SaveManager.saveData[1330];
                // The right hero's level is the save's level for its skill plus
                // Dispatcher.heroBonus, capped at 30.
                slotData[1][3] = SaveManager.saveData[SaveManager.saveData[1330] + 1331] + Dispatcher.heroBonus;
                if (slotData[1][3] >= 30) {
                    slotData[1][3] = 30;
                }
                slotData[0][0] = SessionState.pendingLevel;
                BattleScreen.side = 1;
                activeTeam = enemyTeam;
                battleData = SaveManager.backupData;
                BattleScreen.cellSize = 44;
                CameraController.layer = 0;
                heroSet = BattleScreen.heading + 31;
                SpriteManager.loadSound(25, 25, 0);
                BattleScreen.selectBoard(BattleScreen.heading);
                mapId = 331;
                loadHero = 1;
                break;
            default:
                loadHero = 0;
                mapId = 331;
                heroSet = 0;
                break;
        }
        Backdrop.set(0, ItemCatalog.modeBackdrops[gameMode]);
        // Both hero figures share the one sheet and start at frame 0.
        if (loadHero != 0) {
            SpriteManager.loadSound(heroSet);
            Collision leftHero = sprites[0];
            int leftResource = SpriteManager.soundHandles[heroSet];
            leftHero.imageData = (byte[]) Assets.resources[leftResource];
            Collision rightHero = sprites[1];
            int rightResource = SpriteManager.soundHandles[heroSet];
            rightHero.imageData = (byte[]) Assets.resources[rightResource];
            sprites[0].setFrame(0);
            sprites[1].setFrame(0);
        }
        ScriptRunner.initState();
        if (mapId != -1) {
            TileMap.loadLevel(mapId);
            switch (gameMode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // Modes 0 to 5 set layer scale 65536; large screens at full resolution use
                    // 73400 instead, about 1.12 times.
                    TileMap.setLayerScale(CameraController.layer, 65536, 65536);
                    if (!ResourceCache.lowResolution && SpriteRenderer.screenWidth > 1024) {
                        TileMap.setLayerScale(CameraController.layer, 73400, 73400);
                    }
                    break;
                default:
                    break;
            }
        }
        TileMap.buildTileMask(CameraController.layer);
    }

    /**
     * Maps a y from 0 to 90112 (1/256 pixel) to a shade from 170 to 255. y 45056 gives 45056 × 85
     * / 90112 + 170 = 212.
     */
    public static int shadeForY(int y) {
        return y * 85 / 90112 + 170;
    }

    public static void loadStageSummary() {
        stageReward = SaveManager.getSlotReward(currentStage);
        stageLevel = SaveManager.saveData[11];
        stageBonus = SaveManager.getSlotRewardAlt(currentStage);
        stageRound = SaveManager.getSlotTimeOffset(currentStage, true);
        stageTime = SaveManager.getSlotLevel(currentStage);
        stageScore = SaveManager.getSlotValue(currentStage);
        stageGold = SaveManager.getSlotValueAlt(currentStage);
        stageRoundAlt = SaveManager.getSlotTimeOffset(currentStage, false);
    }

    /**
     * At BattleScreen.zoom 256, y 0 gives 64000 and y 90112 gives 143360. Each zoom step below 256 adds
     * 250.
     */
    public static int zoomForY(int y) {
        // At zoom 200 the base rises by 56 × 250 = 14000, so y 0 gives 78000.
        return y * 310 / 352 + (64000 + (256 - BattleScreen.zoom) * 250);
    }

    /**
     * Chooses the first screenState for gameMode after setup. Mode 0 goes to the stage intro (10)
     * with the stage's intro script queued, 1 and 4 go to the board (8), and 2 goes to training
     * (9). Mode 3 opens the summary menus and goes to 8, and mode 5 opens them and goes straight
     * to the drop-in (13). Camera, zoom and turn order are then reset and pending transitions
     * cleared.
     */
    public static void startBattle() {
        // Flag 2554 moves from 1 to 2 on the next battle start; other values stay as they are.
        if (GameFlags.values[2554] == 1) {
            GameFlags.values[2554] = 2;
        }
        EffectManager.clearTable();
        SoundChannels.stopSound(-1, 0);
        SoundChannels.allocate(0, 2);
        switch (gameMode) {
            case 0:
                activeTeam = allyTeam;
                screenState = 10;
                ScriptRunner.queuedScript = ItemCatalog.stageInfo[currentStage * 12 + 7];
                break;
            case 1:
                activeTeam = null;
                screenState = 8;
                break;
            case 2:
                {
                    SoundChannels.allocate(0, 2);
                    screenState = 9;
                    break;
                }
            case 3:
                Dispatcher.menu.open(39, 0);
                Dispatcher.menu.open(65, 0);
                Dispatcher.menu.open(66, 0);
                Dispatcher.menu.open(67, 0);
                loadStageSummary();
            case 4:
                screenState = 8;
                break;
            case 5:
                screenState = 13;
                Dispatcher.menu.open(39, 0);
                Dispatcher.menu.open(65, 0);
                Dispatcher.menu.open(66, 0);
                Dispatcher.menu.open(67, 0);
                loadStageSummary();
                break;
            default:
                break;
        }
        releaseMap();
        SpriteRenderer.resetState();
        if (ScriptRunner.activeScript == -1) {
            ResourceCache.resetCaches(68);
        }
        flags &= ~2;
        DrawOrder.drawCount = 0;
        currentTeam = enemyTeam;
        BattleScreen.zoom = 256;
        if (gameMode == 2 && !SaveManager.hasMask(1, battleData)) {
            SaveManager.setMask(2048, battleData);
            SaveManager.setMask(1, battleData);
            Popups.show(43, false);
            // The first training is led by the tutorial route.
            RoutePlayer.loadSegment(0, false);
        }
        nextState = -1;
        nextAction = -1;
    }

    /**
     * Acts only in battle states: lays out the map layers, binds each layer's sheets (every fifth
     * entry of TileMap.layers), resets the camera on the current layer, and refreshes the
     * dispatcher when memoryClass is above 8.
     */
    public static void releaseMap() {
        if (screenState >= 8 && screenState <= 19) {
            TileMap.layoutLayers(0, 0, 51, true);
            for (int i = 0; i < TileMap.layerCount; i++) {
                TileLayer.bindSheets(TileMap.layers[i * 5]);
            }
            CameraController.targetIndex = -1;
            CameraController.reset(CameraController.layer);
            if (GameSurfaceView.memoryClass > 8) {
                Dispatcher.refresh(false);
            }
        }
    }

    /**
     * Tears down the battle's map, text, sprites, board and flags and returns screenState to 1.
     * exitCode goes into SpriteManager.phase: 0 from unloadBattle, 1 from state 20. flags loses
     * bits 1 and 0x40 and gains 8.
     */
    private static void exitBattle(int exitCode) {
        TileMap.releaseBufferState();
        TextRenderer.clearLines();
        Popups.setMode(6, -1);
        ResourceCache.resetCaches(68);
        flags = (flags &= ~0x41) | 8;
        ScriptRunner.activeScript = -1;
        SpriteManager.resetSprites();
        BattleScreen.release();
        EffectManager.clearTable();
        GameFlags.reset();
        battleData = null;
        screenState = 1;
        SpriteManager.phase = exitCode;
        resetTeams();
        Pathfinder.release();
        DeviceUtils.requestGcFlag();
    }

    /**
     * Runs one frame of the state machine and returns a code for the host. It returns 2 in the
     * idle state and after an exit, 3 when leaving for GameSurfaceView.targetState or state 21, 4
     * for state 6, 1 on every other frame of states 14, 16, 18 and 19, and 0 otherwise. Most
     * states first let the back key, the script and the menu take the frame; the state's own work
     * runs only when none of them does.
     */
    public static int update() {
        TextRenderer.selectStringTable(479);
        // One battle step per frame, unless fast-forward raises it.
        pendingSteps = 1;
        ticks++;
        int result;
        switch (screenState) {
            case 1:
                result = 2;
                break;
            case 3:
                // Another round. A winnerSide equal to currentStage wipes the allies and places
                // fresh sprites from the last layer; otherwise resetBattle(false) applies its mode
                // rules. Either way the save is written and the board shows again.
                if (winnerSide != -1 && winnerSide == currentStage) {
                    resetBattle(true);
                    resetRound(false);
                    SpriteManager.placeSprites(TileMap.layerCount - 1, 262144);
                    SpriteManager.placeSprites(TileMap.layerCount - 1, 393216);
                    tickLimit = 0;
                    winnerSide = -1;
                    cursorIndex = -1;
                } else {
                    resetBattle(false);
                    resetRound(false);
                }
                SaveManager.saveGame(false);
                screenState = 8;
                SoundChannels.stopSound(-3, 1);
                result = 0;
                break;
            case 8:
                {
                    SoundChannels.allocate(0, 2);
                    CameraController.layer = 0;
                    // Board setup runs only when the back key did not take the frame. While a menu
                    // runs, the scene is still collected so that draw has something to sort.
                    if (!handleBackKey()) {
                        ScriptRunner.updateScript();
                        Dispatcher.syncSave();
                        if (updateMenu()) {
                            DrawOrder.collectDrawables();
                            DrawOrder.drawCount = EffectManager.collectEffects(DrawOrder.drawCount);
                            result = 0;
                            break;
                        }
                        // In modes 3 and 4, the first visit to stages 0 to 6 shows that stage's
                        // popup once, recorded as save mask 1 << (stageId + 10). Stage 2 uses mask
                        // 4096 and popup 124.
                        if ((gameMode == 3 || gameMode == 4) && stageId < 7 && !SaveManager.hasMask(1 << stageId + 10, battleData)) {
                            SaveManager.setMask(1 << stageId + 10, battleData);
                            switch (stageId) {
                                case 0:
                                    {
                                        Popups.show(120, true);
                                        break;
                                    }
                                case 1:
                                    {
                                        Popups.show(122, true);
                                        break;
                                    }
                                case 2:
                                    {
                                        Popups.show(124, true);
                                        break;
                                    }
                                case 3:
                                    {
                                        Popups.show(126, true);
                                        break;
                                    }
                                case 4:
                                    {
                                        Popups.show(128, true);
                                        break;
                                    }
                                case 5:
                                    {
                                        Popups.show(130, true);
                                        break;
                                    }
                                case 6:
                                    {
                                        Popups.show(132, true);
                                        break;
                                    }
                                case 8:
                                    {
                                        Popups.show(134, true);
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        handleTaps();
                        EffectManager.updateEffects();
                        DrawOrder.drawCount = EffectManager.collectEffects(DrawOrder.drawCount);
                        BattleScreen.update();
                        // BattleScreen.update can change screenState, so drawables are collected
                        // only while the board state holds.
                        if (screenState == 8) {
                            DrawOrder.collectDrawables();
                        }
                        result = 0;
                        break;
                    }
                    result = 0;
                    break;
                }
            case 9:
                if (!handleBackKey()) {
                    ScriptRunner.updateScript();
                    if (updateMenu()) {
                        DrawOrder.collectDrawables();
                        DrawOrder.drawCount = EffectManager.collectEffects(DrawOrder.drawCount);
                        result = 0;
                        break;
                    }
                    handleTaps();
                    RoutePlayer.stepMovement();
                    EffectManager.updateEffects();
                    BattleScreen.update();
                    SpriteManager.handleEvent(null, 10);
                    DrawOrder.collectDrawables();
                    DrawOrder.drawCount = EffectManager.collectEffects(DrawOrder.drawCount);
                }
                result = 0;
                break;
            case 10:
                if (updateMenu()) {
                    DrawOrder.collectDrawables();
                    DrawOrder.drawCount = EffectManager.collectEffects(DrawOrder.drawCount);
                    result = 0;
                    break;
                }
                // The intro lasts until the script is done and playStageDialog(32) has shown the
                // pre-battle lines. The first time it ends, popup 90 shows, and mask 2 is recorded
                // only if the popup did show.
                if (!ScriptRunner.updateScript() && playStageDialog(32)) {
                    screenState = 8;
                    if (!SaveManager.hasMask(2, battleData) && Popups.show(90, false)) {
                        SaveManager.setMask(2, battleData);
                    }
                }
                result = 0;
                break;
            case 11:
            case 12:
            case 13:
                {
                    ScriptRunner.updateScript();
                    int leftActive;
                    // State 11 animates only the right figure, 12 only the left and 13 both. An
                    // inactive side counts as shown and done from the start.
                    if (screenState != 11) {
                        leftActive = 1;
                    } else {
                        leftActive = 0;
                    }
                    int rightActive;
                    if (screenState != 12) {
                        rightActive = 1;
                    } else {
                        rightActive = 0;
                    }
                    int finished;
                    if (!updateMenu()) {
                        int rightDone = 0;
                        int rightShown = 0;
                        int leftShown;
                        int leftDone;
                        if (leftActive == 0) {
                            leftShown = 1;
                            leftDone = 1;
                        } else {
                            leftDone = 0;
                            leftShown = 0;
                        }
                        if (rightActive == 0) {
                            rightShown = 1;
                            rightDone = 1;
                        }
                        for (int side = 0; side < 2; side++) {
                            int base = side * 4;
                            if ((side != 0 || leftActive != 0) && (side != 1 || rightActive != 0)) {
                                // Drop-in phases: 0 resets the speed. 1 falls, adding the speed to
                                // the offset and 512 to the speed until the offset reaches 0; a
                                // 720-pixel screen starts at -368640 and lands after about 39
                                // steps. 2 squashes for 120 steps, then spawns a trail for each
                                // active side and moves to 3, which lasts 60 steps. 4 is done.
                                switch (effectData[base + 0]) {
                                    case 0:
                                        effectData[base + 0]++;
                                        effectData[base + 3] = 0;
                                        break;
                                    case 1:
                                        if (effectData[base + 2] < 0) {
                                            effectData[base + 2] += effectData[base + 3];
                                            effectData[base + 3] += 512;
                                            break;
                                        }
                                        effectData[base + 0]++;
                                        effectData[base + 2] = 0;
                                        effectData[base + 1] = 120;
                                        break;
                                    case 2:
                                        effectData[base + 1]--;
                                        if (effectData[base + 1] <= 0) {
                                            effectData[base + 0]++;
                                            effectData[base + 1] = 60;
                                            if (leftActive != 0) {
                                                EffectManager.spawnTrail(SpriteRenderer.screenWidth >> 2 << 8, -BattleScreen.cellSize << 8, SpriteRenderer.screenHeight >> 1 << 8,
                                                        (BattleScreen.boardCols + 1) * BattleScreen.cellSize >> 1 << 8, (BattleScreen.boardRows + 1) * BattleScreen.cellSize >> 1 << 8, 30, 53,
                                                        196608);
                                            }
                                            if (rightActive != 0) {
                                                EffectManager.spawnTrail(SpriteRenderer.screenWidth * 3 / 4 << 8, -BattleScreen.cellSize << 8, SpriteRenderer.screenHeight >> 1 << 8,
                                                        (BattleScreen.boardCols + 1) * BattleScreen.cellSize >> 1 << 8, (BattleScreen.boardRows + 1) * BattleScreen.cellSize >> 1 << 8, 30, 53,
                                                        196608);
                                            }
                                            SpriteManager.handleEvent(null, 13);
                                        }
                                        break;
                                    case 3:
                                        // A side's units become visible once its figure reaches
                                        // phase 3.
                                        if (side == 0) {
                                            leftShown = 1;
                                        } else {
                                            rightShown = 1;
                                        }
                                        effectData[base + 1]--;
                                        if (effectData[base + 1] <= 0) {
                                            effectData[base]++;
                                        }
                                        break;
                                    case 4:
                                        if (side == 0) {
                                            leftShown = 1;
                                            leftDone = 1;
                                            break;
                                        }
                                        rightShown = 1;
                                        rightDone = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        CameraController.update(false);
                        EffectManager.updateEffects();
                        SpriteManager.handleEvent(null, 6);
                        DrawOrder.drawCount = 0;
                        // Rebuilds the draw list from the 160 sprites with statusFlags bit 8,
                        // holding back a side's units until they are shown. Each entry is x plus
                        // push, height, y plus push and the sprite index.
                        for (int i = 0; i < 160; i++) {
                            if ((leftShown != 0 || SpriteManager.sprites[i].unitList != allyTeam)
                                    && (rightShown != 0 || SpriteManager.sprites[i].unitList != enemyTeam) && (SpriteManager.sprites[i].statusFlags & 8) != 0) {
                                DrawOrder.drawList[DrawOrder.drawCount][0] = SpriteManager.sprites[i].posX
                                        + SpriteManager.sprites[i].pushX;
                                DrawOrder.drawList[DrawOrder.drawCount][1] = SpriteManager.sprites[i].posZ;
                                DrawOrder.drawList[DrawOrder.drawCount][2] = SpriteManager.sprites[i].posY
                                        + SpriteManager.sprites[i].pushY;
                                DrawOrder.drawList[DrawOrder.drawCount][3] = i;
                                DrawOrder.drawCount++;
                            }
                        }
                        DrawOrder.drawCount = EffectManager.collectEffects(DrawOrder.drawCount);
                        if (leftDone != 0 && rightDone != 0) {
                            finished = 1;
                        } else {
                            finished = 0;
                        }
                    } else {
                        finished = 0;
                    }
                    // State 11 returns to the board. States 12 and 13 start the battle: music
                    // chosen by heading below 7, below 14 or beyond, reward tiers, a fresh turn
                    // banner, zeroed counters and cleared influence maps.
                    if (finished != 0) {
                        if (screenState == 11) {
                            screenState = 8;
                        } else {
                            if (BattleScreen.heading < 7) {
                                SoundChannels.allocate(2, 2);
                            } else if (BattleScreen.heading < 14) {
                                SoundChannels.allocate(3, 2);
                            } else {
                                SoundChannels.allocate(4, 2);
                            }
                            int enemies = 0;
                            allyTier = 1;
                            enemyTier = 1;
                            int allies = 0;
                            for (int i = 0; i < allyTeam.length; i++) {
                                if (allyTeam[i] != -1) {
                                    allies++;
                                }
                                if (enemyTeam[i] != -1) {
                                    enemies++;
                                }
                            }
                            // Tiers: 10 allies against 4 enemies give enemyTier 3, since 4 ≤ 10 >>
                            // 1; against 6 enemies they give enemyTier 2; equal counts leave both
                            // at 1.
                            if (allies > enemies) {
                                if (enemies <= allies >> 1) {
                                    enemyTier = 3;
                                } else {
                                    enemyTier = 2;
                                }
                            } else if (allies < enemies) {
                                if (allies <= enemies >> 1) {
                                    allyTier = 3;
                                } else {
                                    allyTier = 2;
                                }
                            }
                            skillSlot = 0;
                            screenState = 14;
                            freezeFrames = 0;
                            specialOffset = 40;
                            pendingSteps = 0;
                            frameCounter = 0;
                            tickCount = 0;
                            waveCount = 0;
                            bannerTimer = 60;
                            specialKind = 2;
                            specialFrame = 0;
                            allyTimeout = 300;
                            enemyTimeout = 300;
                            // In mode 3 the player's own hero skill goes to the side the player
                            // holds, with no trigger yet. The skill comes from battleData 1330,
                            // and its level from 1331 + skill plus heroBonus, capped at 30.
                            if (gameMode == 3) {
                                if (BattleScreen.side == 0) {
                                    slotData[0][2] = battleData[1330];
                                    slotData[0][3] = battleData[battleData[1330] + 1331] + Dispatcher.heroBonus;
                                    slotData[0][4] = -1;
                                    if (slotData[0][3] >= 30) {
                                        slotData[0][3] = 30;
                                    }
                                } else {
                                    slotData[1][2] = battleData[1330];
                                    slotData[1][3] = battleData[battleData[1330] + 1331] + Dispatcher.heroBonus;
                                    slotData[1][4] = -1;
                                    if (slotData[1][3] >= 30) {
                                        slotData[1][3] = 30;
                                    }
                                }
                                if (gameMode == 3 && !SaveManager.hasMask(1024, battleData) && Popups.show(136, false)) {
                                    SaveManager.setMask(1024, battleData);
                                }
                            }
                            int[] allyList = allyTeam;
                            int allyAlive = countAlive(allyList);
                            if (allyList == enemyTeam) {
                                enemyCount = allyAlive;
                            } else {
                                allyCount = allyAlive;
                            }
                            int[] enemyList = enemyTeam;
                            int enemyAlive = countAlive(enemyList);
                            if (enemyList == enemyTeam) {
                                enemyCount = enemyAlive;
                            } else {
                                allyCount = enemyAlive;
                            }
                            clearInfluence();
                        }
                    }
                    result = 0;
                    break;
                }
            case 14:
                if (!handleBackKey()) {
                    if (!ScriptRunner.updateScript()) {
                        if (updateMenu()) {
                            DrawOrder.collectDrawables();
                            DrawOrder.drawCount = EffectManager.collectEffects(DrawOrder.drawCount);
                            result = 0;
                            break;
                        }
                        handleTaps();
                        // Fast-forward waits for delayTimer, then runs ten steps this frame, but
                        // only while both skill slots are free.
                        if (highlightActive) {
                            if (delayTimer <= 0) {
                                if (battleSlots[0] == -1 && battleSlots[13] == -1) {
                                    pendingSteps = 10;
                                }
                            } else {
                                delayTimer--;
                            }
                        }
                        while (pendingSteps > 0) {
                            int busy = 0;
                            // busy marks a step where something else has the screen: freeze
                            // frames, an active skill slot, a banner or a hero starting. Busy
                            // steps skip unit events, turn ticking, the round timer and the
                            // outcome check.
                            if (freezeFrames > 0) {
                                freezeFrames--;
                                busy = 1;
                            }
                            if (battleSlots[0] != -1 || battleSlots[13] != -1) {
                                int side = 0;
                                int offset = 0;
                                while (side < 2) {
                                    slotUpdate: {
                                        if (battleSlots[offset + 0] != -1) {
                                            // While any slot runs, every corner of the layer is
                                            // tinted with -8355712 on each step.
                                            TileMap.setLayerColor(CameraController.layer, -8355712, -8355712, -8355712, -8355712);
                                            int[] team;
                                            if (side == 0) {
                                                team = allyTeam;
                                            } else {
                                                team = enemyTeam;
                                            }
                                            // The countdown drives the phases. At 0 it restarts at
                                            // 4 and the phase drops: 3, then 2 holding 180 steps,
                                            // then 1, then 0. Skill 8 drops from 0 to -1. Other
                                            // skills stay at 0, serving one unit per 4 steps until
                                            // the list ends or as many units were served as are
                                            // alive. Phase -1 frees the slot.
                                            battleSlots[offset + 1]--;
                                            if (battleSlots[offset + 1] <= 0) {
                                                battleSlots[offset + 1] = 4;
                                                if (battleSlots[offset + 2] == 0 && battleSlots[offset + 0] == 8) {
                                                    battleSlots[offset + 2]--;
                                                } else if (battleSlots[offset + 2] > 0) {
                                                    battleSlots[offset + 2]--;
                                                }
                                                if (battleSlots[offset + 2] == 0) {
                                                    if (battleSlots[offset + 0] == 8) {
                                                        battleSlots[offset + 1] = 60;
                                                        if (side == 0) {
                                                            // Skill 8's phase 0 lasts 60 steps and scales its
                                                            // own side's turn length once. Power 280 turns 300
                                                            // into 300 × 536 >> 8 = 628.
                                                            allyTimeout = allyTimeout * (battleSlots[offset + 3] + 256) >> 8;
                                                            break slotUpdate;
                                                        }
                                                        enemyTimeout = enemyTimeout * (battleSlots[offset + 3] + 256) >> 8;
                                                        break slotUpdate;
                                                    }
                                                    // advance to the next unit that can receive the skill
                                                    do {
                                                        // Skips empty places, units not of kind 0 and,
                                                        // except for skill 2, dead units. [11] starts at 0
                                                        // and is raised before the first test.
                                                        battleSlots[offset + 11]++;
                                                    } while (battleSlots[offset + 11] < team.length && (team[battleSlots[offset + 11]] == -1
                                                            || SpriteManager.sprites[team[battleSlots[offset + 11]]].kind != 0
                                                            || SpriteManager.sprites[team[battleSlots[offset + 11]]].state == 8
                                                            && battleSlots[offset + 0] != 2));
                                                    int alive = countAlive(team);
                                                    if (battleSlots[offset + 11] >= team.length || battleSlots[offset + 12] >= alive) {
                                                        battleSlots[offset + 2]--;
                                                    }
                                                }
                                                if (battleSlots[offset + 2] == 2) {
                                                    battleSlots[offset + 1] = 180;
                                                }
                                            }
                                            if (battleSlots[offset + 2] == -1) {
                                                battleSlots[offset + 0] = -1;
                                            } else {
                                                switch (battleSlots[offset + 2]) {
                                                    case 0:
                                                        // Each target gets its buff on the countdown's last
                                                        // step before it restarts, so four steps pass
                                                        // between units. Skills 0, 1 and 3 to 7 write the
                                                        // modifier pairs at 0, 2, 6, 8, 10, 12 and 14.
                                                        if (battleSlots[offset + 0] != 8 && team[battleSlots[offset + 11]] != -1 && battleSlots[offset + 1] == 1) {
                                                            battleSlots[offset + 12]++;
                                                            switch (battleSlots[offset + 0]) {
                                                                case 0:
                                                                    applyHeroBuff(0, team, battleSlots[offset + 3], battleSlots[offset + 4], battleSlots[offset + 11]);
                                                                    break;
                                                                case 1:
                                                                    applyHeroBuff(2, team, battleSlots[offset + 3], battleSlots[offset + 4], battleSlots[offset + 11]);
                                                                    break;
                                                                case 2:
                                                                    {
                                                                        int skill = battleSlots[offset + 0];
                                                                        int power = battleSlots[offset + 3];
                                                                        int target = battleSlots[offset + 11];
                                                                        if (team[target] != -1
                                                                                && SpriteManager.sprites[team[target]].kind == 0) {
                                                                            // Skill 2 revives a dead target in state 5 with
                                                                            // power percent of its max hp plus 1, so power 64
                                                                            // and maxHp 500 give 321, and caps hp at the max.
                                                                            if (skill == 2) {
                                                                                if (SpriteManager.sprites[team[target]].state == 8) {
                                                                                    SpriteManager.sprites[team[target]].setState(5, true);
                                                                                    SpriteManager.sprites[team[target]].hp = power
                                                                                            * SpriteManager.sprites[team[target]].maxHp / 100 + 1;
                                                                                }
                                                                                if (SpriteManager.sprites[team[target]].hp
                                                                                        >= SpriteManager.sprites[team[target]].maxHp) {
                                                                                    SpriteManager.sprites[team[target]].hp = SpriteManager.sprites[team[target]].maxHp;
                                                                                }
                                                                                break;
                                                                            }
                                                                            SpriteManager.sprites[team[target]].unusedFlag = true;
                                                                        }
                                                                        break;
                                                                    }
                                                                case 3:
                                                                    applyHeroBuff(6, team, battleSlots[offset + 3], battleSlots[offset + 4], battleSlots[offset + 11]);
                                                                    break;
                                                                case 4:
                                                                    applyHeroBuff(8, team, battleSlots[offset + 3], battleSlots[offset + 4], battleSlots[offset + 11]);
                                                                    break;
                                                                case 5:
                                                                    applyHeroBuff(10, team, battleSlots[offset + 3], battleSlots[offset + 4], battleSlots[offset + 11]);
                                                                    break;
                                                                case 6:
                                                                    applyHeroBuff(12, team, battleSlots[offset + 3], battleSlots[offset + 4], battleSlots[offset + 11]);
                                                                    break;
                                                                case 7:
                                                                    applyHeroBuff(14, team, battleSlots[offset + 3], battleSlots[offset + 4], battleSlots[offset + 11]);
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                        break;
                                                    case 1:
                                                        // Phase 1 eases everything out. Each step halves the
                                                        // hero's distance to twice the screen height, the
                                                        // scale's distance to 65536 and the x's distance to
                                                        // its off-screen start, and the plate follows the
                                                        // hero.
                                                        battleSlots[offset + 6] = battleSlots[offset + 6] + (SpriteRenderer.screenHeight << 1) >> 1;
                                                        battleSlots[offset + 10] = battleSlots[offset + 6] + (SpriteRenderer.screenHeight >> 1) >> 1;
                                                        battleSlots[offset + 8] = battleSlots[offset + 8] + 65536 >> 1;
                                                        if (side == 0) {
                                                            battleSlots[offset + 5] = battleSlots[offset + 5] - 400 >> 1;
                                                            battleSlots[offset + 9] = battleSlots[offset + 9] + battleSlots[offset + 5] >> 1;
                                                            break;
                                                        }
                                                        battleSlots[offset + 5] = battleSlots[offset + 5] + SpriteRenderer.screenWidth + 400 >> 1;
                                                        battleSlots[offset + 9] = battleSlots[offset + 9] + battleSlots[offset + 5] >> 1;
                                                        break;
                                                    case 3:
                                                        // Phase 3 eases in the same way toward scale 131072,
                                                        // hero y at the screen height and x at 200 pixels
                                                        // from its own edge. The left plate sits at centre +
                                                        // 100 and the right plate at centre - 100.
                                                        battleSlots[offset + 8] = battleSlots[offset + 8] + 131072 >> 1;
                                                        battleSlots[offset + 6] = battleSlots[offset + 6] + SpriteRenderer.screenHeight >> 1;
                                                        battleSlots[offset + 10] = battleSlots[offset + 6] - (SpriteRenderer.screenHeight >> 1) >> 1;
                                                        if (side == 0) {
                                                            battleSlots[offset + 5] = battleSlots[offset + 5] + 200 >> 1;
                                                            battleSlots[offset + 9] = (SpriteRenderer.screenWidth >> 1) + 100;
                                                            break;
                                                        }
                                                        battleSlots[offset + 5] = battleSlots[offset + 5] + SpriteRenderer.screenWidth - 200 >> 1;
                                                        battleSlots[offset + 9] = (SpriteRenderer.screenWidth >> 1) - 100;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    side++;
                                    offset += 13;
                                }
                                busy = 1;
                            }
                            // A banner keeps the battle held until updateBanner brings specialKind
                            // back to -1.
                            if (specialKind != -1) {
                                updateBanner();
                                busy = 1;
                            }
                            handleTouch();
                            EffectManager.updateEffects();
                            CameraController.update(false);
                            // Unit events run only on non-busy steps.
                            if (busy == 0) {
                                SpriteManager.handleEvent(null, 3);
                                SpriteManager.handleEvent(null, 4);
                                SpriteManager.handleEvent(null, 6);
                            }
                            DrawOrder.collectDrawables();
                            DrawOrder.drawCount = EffectManager.collectEffects(DrawOrder.drawCount);
                            if (busy == 0) {
                                tickCount++;
                                int switched = 0;
                                // Turn switch: with both timeouts at 300 the teams swap every 300
                                // steps. Each switch counts a turn and starts the turn banner.
                                if (currentTeam == enemyTeam) {
                                    if (tickCount % enemyTimeout == 0) {
                                        currentTeam = allyTeam;
                                        switched = 1;
                                    }
                                } else if (tickCount % allyTimeout == 0) {
                                    currentTeam = enemyTeam;
                                    switched = 1;
                                }
                                if (switched != 0) {
                                    waveCount++;
                                    specialOffset = 40;
                                    bannerTimer = 60;
                                    specialKind = 2;
                                    specialFrame = 0;
                                }
                            }
                            int enemiesAlive = 0;
                            // allyHp and enemyHp are rebuilt each step as the
                            // summed hp of living counted units. The previous enemy value is kept
                            // to detect threshold crossings. Only units with slotState 0 count
                            // toward the totals.
                            int previousEnemyHp = enemyHp;
                            allyHp = 0;
                            enemyHp = 0;
                            allyTotalHp = 0;
                            enemyTotalHp = 0;
                            int alliesAlive = 0;
                            for (int i = 0; i < allyTeam.length; i++) {
                                if (allyTeam[i] != -1 && SpriteManager.sprites[allyTeam[i]].kind == 0) {
                                    allyTotalHp += SpriteManager.sprites[allyTeam[i]].maxHp;
                                    if (SpriteManager.sprites[allyTeam[i]].state != 8) {
                                        allyHp += SpriteManager.sprites[allyTeam[i]].hp;
                                        alliesAlive++;
                                    }
                                }
                                if (enemyTeam[i] != -1 && SpriteManager.sprites[enemyTeam[i]].kind == 0) {
                                    enemyTotalHp += SpriteManager.sprites[enemyTeam[i]].maxHp;
                                    if (SpriteManager.sprites[enemyTeam[i]].state != 8) {
                                        enemyHp += SpriteManager.sprites[enemyTeam[i]].hp;
                                        enemiesAlive++;
                                    }
                                }
                            }
                            if (enemyTotalHp <= 0) {
                                enemyTotalHp = 1;
                            }
                            if (allyTotalHp <= 0) {
                                allyTotalHp = 1;
                            }
                            // The left hero fires when its trigger equals roundTimer. A tap stores
                            // the current roundTimer as the trigger, so the skill starts at the
                            // next step's check.
                            if (slotData[0][4] == roundTimer && !leftSpecial) {
                                leftSpecial = true;
                                startHeroSkill(0, true);
                                busy = 1;
                            }
                            if (gameMode != 0) {
                                if (slotData[1][4] == roundTimer && !rightSpecial) {
                                    rightSpecial = true;
                                    startHeroSkill(1, false);
                                    busy = 1;
                                }
                            } else if (crossings < maxCrossings) {
                                // the enemy hero acts each time its team's health drops below the next threshold
                                int threshold = enemyTotalHp / (maxCrossings + 1) * (maxCrossings - crossings);
                                // With maxCrossings 2 and enemyTotalHp 1000 the thresholds are 666
                                // and 333. Each fires once, when health passes from above it to at
                                // or below it.
                                if (enemyHp <= threshold && previousEnemyHp > threshold) {
                                    startHeroSkill(1, false);
                                    crossings++;
                                    busy = 1;
                                }
                            }
                            if (busy == 0) {
                                if (roundTimer > 0) {
                                    roundTimer--;
                                }
                                int timeUp;
                                // Time is up when the round timer reaches 0 or either side has no
                                // living counted unit.
                                if (roundTimer == 0) {
                                    timeUp = 1;
                                } else {
                                    timeUp = 0;
                                }
                                if (enemiesAlive == 0 || alliesAlive == 0) {
                                    timeUp = 1;
                                }
                                int compareHp;
                                int decided;
                                int draw;
                                outcome: {
                                    noResult: {
                                        // In stageId 1, tied kills are a draw, more right kills
                                        // give enemyTeam the win, and more left kills leave the
                                        // switch for the allyTeam win after it. In stageId 2 only
                                        // retreats decide, and a right retreat gives allyTeam the
                                        // win.
                                        switch (stageId) {
                                            case 1:
                                                if (timeUp != 0) {
                                                    if (leftKillCount == rightKillCount) {
                                                        draw = 1;
                                                        decided = 0;
                                                        compareHp = 0;
                                                        break outcome;
                                                    }
                                                    if (rightKillCount > leftKillCount) {
                                                        currentTeam = selectedFront = enemyTeam;
                                                        selectedBack = allyTeam;
                                                        decided = 1;
                                                        compareHp = 0;
                                                        draw = 0;
                                                        break outcome;
                                                    }
                                                    break;
                                                }
                                                break noResult;
                                            case 2:
                                                if (timeUp != 0 && !leftRetreat && !rightRetreat) {
                                                    draw = 1;
                                                    decided = 0;
                                                    compareHp = 0;
                                                    break outcome;
                                                }
                                                if (leftRetreat && rightRetreat) {
                                                    draw = 1;
                                                    decided = 0;
                                                    compareHp = 0;
                                                    break outcome;
                                                }
                                                if (leftRetreat) {
                                                    currentTeam = selectedFront = enemyTeam;
                                                    selectedBack = allyTeam;
                                                    decided = 1;
                                                    compareHp = 0;
                                                    draw = 0;
                                                    break outcome;
                                                }
                                                if (rightRetreat) {
                                                    break;
                                                }
                                                break noResult;
                                            default:
                                                // Other stages: a timeout with both sides alive is a
                                                // draw even after the health compare. When a side is
                                                // wiped out, health percentages decide: enemy 300 of
                                                // 1000 (30) against allies 200 of 500 (40) gives
                                                // allyTeam the win, and equal percentages draw.
                                                if (roundTimer == 0 && enemiesAlive != 0 && alliesAlive != 0) {
                                                    draw = 1;
                                                } else {
                                                    draw = 0;
                                                }
                                                if (timeUp != 0) {
                                                    compareHp = 1;
                                                    decided = 1;
                                                    break outcome;
                                                }
                                                compareHp = 0;
                                                decided = 0;
                                                break outcome;
                                        }
                                        currentTeam = selectedFront = allyTeam;
                                        selectedBack = enemyTeam;
                                        decided = 1;
                                        compareHp = 0;
                                        draw = 0;
                                        break outcome;
                                    }
                                    draw = 0;
                                    decided = 0;
                                    compareHp = 0;
                                }
                                if (compareHp != 0) {
                                    if (enemyHp * 100 / enemyTotalHp > allyHp * 100 / allyTotalHp) {
                                        currentTeam = selectedFront = enemyTeam;
                                        selectedBack = allyTeam;
                                    } else if (enemyHp * 100 / enemyTotalHp < allyHp * 100 / allyTotalHp) {
                                        currentTeam = selectedFront = allyTeam;
                                        selectedBack = enemyTeam;
                                    } else {
                                        draw = 1;
                                    }
                                }
                                // A draw puts every living counted unit into state 6. A decided
                                // result puts the winners in state 5 and the losers in state 6 and
                                // stops both sides. Either way the result banner starts in state
                                // 19.
                                if (draw != 0) {
                                    selectedFront = null;
                                    selectedBack = null;
                                    tickCount = 0;
                                    screenState = 19;
                                    specialOffset = 40;
                                    bannerTimer = 60;
                                    specialKind = 2;
                                    specialFrame = 0;
                                    for (int i = 0; i < allyTeam.length; i++) {
                                        if (allyTeam[i] != -1 && SpriteManager.sprites[allyTeam[i]].state != 8
                                                && SpriteManager.sprites[allyTeam[i]].kind == 0) {
                                            SpriteManager.sprites[allyTeam[i]].setState(6, true);
                                        }
                                        if (enemyTeam[i] != -1 && SpriteManager.sprites[enemyTeam[i]].state != 8
                                                && SpriteManager.sprites[enemyTeam[i]].kind == 0) {
                                            SpriteManager.sprites[enemyTeam[i]].setState(6, true);
                                        }
                                    }
                                } else if (decided != 0) {
                                    tickCount = 0;
                                    screenState = 19;
                                    specialOffset = 40;
                                    bannerTimer = 60;
                                    specialKind = 2;
                                    specialFrame = 0;
                                    for (int i = 0; i < allyTeam.length; i++) {
                                        if (selectedFront[i] != -1 && SpriteManager.sprites[selectedFront[i]].state != 8
                                                && SpriteManager.sprites[selectedFront[i]].kind == 0) {
                                            SpriteManager.sprites[selectedFront[i]].setState(5, true);
                                            SpriteManager.sprites[selectedFront[i]].stopMoving();
                                        }
                                        if (selectedBack[i] != -1 && SpriteManager.sprites[selectedBack[i]].state != 8
                                                && SpriteManager.sprites[selectedBack[i]].kind == 0) {
                                            SpriteManager.sprites[selectedBack[i]].setState(6, true);
                                            SpriteManager.sprites[selectedBack[i]].stopMoving();
                                        }
                                    }
                                }
                            }
                            pendingSteps--;
                        }
                        // On the first of each pair of frames, returns 1 without clearing the
                        // component indices.
                        if (++frameCounter < 2) {
                            result = 1;
                            break;
                        }
                        frameCounter = 0;
                    }
                    ComponentRegistry.pressedIndex = -1;
                    ComponentRegistry.hitIndex = -1;
                    ComponentRegistry.focusIndex = -1;
                }
                result = 0;
                break;
            // Both result menu states pay out 10 of the bonus each frame.
            case 16:
                drainBonus();
                if (updateMenu()) {
                    EffectManager.updateEffects();
                    DrawOrder.collectDrawables();
                    DrawOrder.drawCount = EffectManager.collectEffects(DrawOrder.drawCount);
                }
                if (++frameCounter < 2) {
                    result = 1;
                    break;
                }
                frameCounter = 0;
                result = 0;
                break;
            case 17:
                {
                    drainBonus();
                    ScriptRunner.updateScript();
                    if (updateMenu()) {
                        EffectManager.updateEffects();
                        DrawOrder.collectDrawables();
                        DrawOrder.drawCount = EffectManager.collectEffects(DrawOrder.drawCount);
                    }
                    result = 0;
                    break;
                }
            case 18:
                if (!handleBackKey()) {
                    if (updateMenu()) {
                        EffectManager.updateEffects();
                        DrawOrder.collectDrawables();
                        DrawOrder.drawCount = EffectManager.collectEffects(DrawOrder.drawCount);
                        result = 0;
                        break;
                    }
                    SpriteManager.handleEvent(null, 3);
                    SpriteManager.handleEvent(null, 6);
                    // After the result script, a campaign win first plays the stage's after-battle
                    // lines (flag 64) and then opens menu 25. A loss opens menu 22 at once.
                    if (!ScriptRunner.updateScript() && (selectedFront != allyTeam || playStageDialog(64))) {
                        if (selectedFront == allyTeam) {
                            tickLimit = 0;
                            winnerSide = -1;
                            cursorIndex = -1;
                            Dispatcher.menu.open(25, 0);
                        } else {
                            tickLimit = 0;
                            winnerSide = -1;
                            cursorIndex = -1;
                            Dispatcher.menu.open(22, 0);
                        }
                        screenState = 17;
                        if (++frameCounter < 2) {
                            result = 1;
                            break;
                        }
                        frameCounter = 0;
                    }
                }
                result = 0;
                break;
            case 19:
                if (!handleBackKey()) {
                    ScriptRunner.updateScript();
                    if (updateMenu()) {
                        EffectManager.updateEffects();
                        DrawOrder.collectDrawables();
                        DrawOrder.drawCount = EffectManager.collectEffects(DrawOrder.drawCount);
                        result = 0;
                        break;
                    }
                    updateBanner();
                    SpriteManager.handleEvent(null, 3);
                    SpriteManager.handleEvent(null, 6);
                    // The result banner holds for 300 frames before the rewards are given.
                    if (++tickCount > 300) {
                        switch (gameMode) {
                            case 0:
                                if (selectedFront == allyTeam) {
                                    allyReward = allyTier;
                                    allyStars = 0;
                                    if (stageId != 7) {
                                        // Stars already held are counted from flag bits 4, 8 and
                                        // 16 (1 << star + 2). Tier 1 sets 4, tier 2 sets 4 | 8 =
                                        // 12 and tier 3 sets 4 | 8 | 16 = 28, and flag 1 is set on
                                        // the next place in the chapter. Stage 7 records none of
                                        // this.
                                        for (int star = 0; star < 3; star++) {
                                            if (SaveManager.hasFlag(Dispatcher.campaign, currentStage % 4, 1 << star + 2)) {
                                                allyStars++;
                                            }
                                        }
                                        if (allyStars == 0) {
                                            SaveManager.incrementLong1252(battleData);
                                        }
                                        if (allyTier == 1) {
                                            SaveManager.setFlag(Dispatcher.campaign, currentStage % 4, 4);
                                        } else if (allyTier == 2) {
                                            SaveManager.setFlag(Dispatcher.campaign, currentStage % 4, 12);
                                        } else if (allyTier == 3) {
                                            SaveManager.setFlag(Dispatcher.campaign, currentStage % 4, 28);
                                        }
                                        SaveManager.setFlag(Dispatcher.campaign, currentStage % 4 + 1, 1);
                                        AchievementChecker.checkAchievements();
                                    }
                                    // The bonus pays only for tiers above the stars already held.
                                    // Tier 3 with one star held gives (3 - 1) × 300 = 600
                                    // experience, drained over 60 frames.
                                    allyBonus = (allyBonus = allyReward - allyStars) * 300;
                                    ScriptRunner.queuedScript = ItemCatalog.stageInfo[currentStage * 12 + 8];
                                    SoundChannels.stopSound(-1, 0);
                                    SoundChannels.allocate(5, 69);
                                } else {
                                    SaveManager.incrementLong1244(battleData);
                                    ScriptRunner.queuedScript = ItemCatalog.stageInfo[currentStage * 12 + 9];
                                    SoundChannels.stopSound(-1, 0);
                                    SoundChannels.allocate(6, 69);
                                }
                                screenState = 18;
                                break;
                            case 3:
                            case 4:
                            case 5:
                                {
                                    screenState = 16;
                                    // The played turn goes to the opponent: the player's half and team, a win as "pending";
                                    // in mode 4 it opens the challenge against the matched player.
                                    SaveManager.sendSaveRecord(BattleScreen.side != 0, gameMode == 4, activeTeam == selectedFront, currentStage, null);
                                    // A win takes the winning side's tier as the reward, so a
                                    // player on enemyTeam is paid by enemyTier.
                                    if (activeTeam == selectedFront) {
                                        SaveManager.incrementLong1252(battleData);
                                        if (selectedFront == enemyTeam) {
                                            allyReward = enemyTier;
                                        } else {
                                            allyReward = allyTier;
                                        }
                                        SaveManager.incrementLong1268(battleData);
                                        allyBonus = (allyBonus = allyReward) * 300;
                                        Dispatcher.menu.open(19, 0);
                                        SoundChannels.stopSound(-1, 0);
                                        SoundChannels.allocate(5, 69);
                                        break;
                                    }
                                    SaveManager.incrementLong1244(battleData);
                                    Dispatcher.menu.open(20, 0);
                                    Dispatcher.menu.open(65, allyReward);
                                    Dispatcher.menu.open(66, allyReward);
                                    loadStageSummary();
                                    Dispatcher.menu.open(68, 0);
                                    SoundChannels.stopSound(-1, 0);
                                    SoundChannels.allocate(6, 69);
                                    break;
                                }
                            // Modes 1 and 2 go back to the round restart in state 3.
                            default:
                                screenState = 3;
                                break;
                        }
                    }
                    handleTouch();
                    EffectManager.updateEffects();
                    DrawOrder.collectDrawables();
                    DrawOrder.drawCount = EffectManager.collectEffects(DrawOrder.drawCount);
                    ComponentRegistry.pressedIndex = -1;
                    ComponentRegistry.hitIndex = -1;
                    ComponentRegistry.focusIndex = -1;
                    if (++frameCounter < 2) {
                        result = 1;
                        break;
                    }
                    frameCounter = 0;
                }
                result = 0;
                break;
            case 20:
                exitBattle(1);
                result = 2;
                break;
            case 25:
                {
                    Dispatcher.syncSave();
                    if (exitRequested && updateMenu()) {
                        DrawOrder.collectDrawables();
                        DrawOrder.drawCount = EffectManager.collectEffects(DrawOrder.drawCount);
                        result = 0;
                        break;
                    }
                    // Once SessionState.rematchReady is set, the round is reset, the save is
                    // backed up and written, and the battle resumes as mode 3 on the board.
                    if (SessionState.rematchReady) {
                        EffectManager.clearTable();
                        resetBattle(false);
                        resetRound(false);
                        SaveManager.backupSave();
                        SaveManager.saveGame(false);
                        gameMode = 3;
                        GameFlags.page = 4;
                        screenState = 8;
                        SoundChannels.stopSound(-3, 1);
                    }
                    result = 0;
                    break;
                }
            default:
                result = 0;
                break;
        }
        // Requested transitions land after the state's own work. Each leaving state unloads the
        // battle, and most set GameSurfaceView.targetState, set stateFlags bit 0x8000000 and
        // return 3.
        if (nextState != -1) {
            screenState = nextState;
            nextState = -1;
            switch (screenState) {
                case 2:
                    {
                        // Leaving through state 2 goes to target 4 in mode 1 and to target 5
                        // otherwise, after saving the units and the game.
                        updateMenu();
                        BattleScreen.updateUnits(true);
                        SaveManager.saveGame(false);
                        unloadBattle();
                        if (gameMode == 1) {
                            GameSurfaceView.targetState = 4;
                        } else {
                            GameSurfaceView.targetState = 5;
                        }
                        GameSurfaceView.stateFlags |= 0x8000000;
                        result = 3;
                        break;
                    }
                case 4:
                    if (gameMode == 0) {
                        BattleScreen.updateUnits(true);
                    }
                    SaveManager.saveGame(false);
                    unloadBattle();
                    GameSurfaceView.targetState = 4;
                    GameSurfaceView.stateFlags |= 0x8000000;
                    result = 3;
                    break;
                case 6:
                    unloadBattle();
                    result = 4;
                    break;
                case 21:
                    unloadBattle();
                    result = 3;
                    break;
                case 24:
                    BattleScreen.updateUnits(false);
                    SaveManager.backupSave();
                    SaveManager.saveGame(false);
                    unloadBattle();
                    GameSurfaceView.targetState = 6;
                    GameSurfaceView.stateFlags |= 0x8000000;
                    result = 3;
                    break;
                case 26:
                    {
                        Dispatcher.syncSave();
                        BattleScreen.updateUnits(false);
                        SaveManager.saveGame(false);
                        // States 26 and 28 set SessionState.returnToMap (28 only with a network)
                        // before going to targets 6 and 4.
                        SessionState.returnToMap = true;
                        unloadBattle();
                        GameSurfaceView.targetState = 6;
                        GameSurfaceView.stateFlags |= 0x8000000;
                        result = 3;
                        break;
                    }
                case 27:
                    unloadBattle();
                    GameSurfaceView.targetState = 3;
                    GameSurfaceView.stateFlags |= 0x8000000;
                    result = 3;
                    break;
                case 28:
                    {
                        Dispatcher.syncSave();
                        BattleScreen.updateUnits(false);
                        if (DeviceUtils.isNetworkAvailable()) {
                            SessionState.returnToMap = true;
                        }
                        SaveManager.saveGame(false);
                        unloadBattle();
                        GameSurfaceView.targetState = 4;
                        GameSurfaceView.stateFlags |= 0x8000000;
                        result = 3;
                        break;
                    }
                case 29:
                    BattleScreen.updateUnits(true);
                    SaveManager.saveGame(false);
                    unloadBattle();
                    GameSurfaceView.targetState = 8;
                    GameSurfaceView.stateFlags |= 0x8000000;
                    // State 29 switches to mode 2 after unloading.
                    gameMode = 2;
                    result = 3;
                    break;
                default:
                    result = 0;
                    break;
            }
        }
        return result;
    }

    /**
     * Shows the next line of stage currentStage's dialog for flag 32 (before the battle) or 64
     * (after), one line per call, and returns false while lines remain. A line counts even when
     * filtered out: flag 32 shows lines whose slotData[line * 4] is at most 1, flag 64 those above
     * 1. Reaching a -1 line records the flag, so the dialog is skipped next time. A stage without
     * dialog, an already-set flag or 8 lines passed all return true.
     */
    private static boolean playStageDialog(int flag) {
        boolean done = true;
        if (!SaveManager.hasFlag(currentStage / 4, currentStage % 4, flag)) {
            int dialog = ItemCatalog.stageInfo[currentStage * 12 + 6];
            if (dialog != -1 && skillSlot < 8) {
                short line = ItemCatalog.dialogLines[dialog * 8 + skillSlot * 1 + 0];
                if (line != -1) {
                    if ((flag != 32 || SaveManager.slotData[line * 4 + 0] <= 1) && (flag != 64 || SaveManager.slotData[line * 4 + 0] > 1)) {
                        SaveManager.showSlot(line, true);
                    }
                    skillSlot++;
                    done = false;
                } else {
                    SaveManager.setFlag(currentStage / 4, currentStage % 4, flag);
                }
            }
        }
        return done;
    }

    /**
     * Ends a result and decides where to go. Stage 7 leaves for state 4. Without a pending
     * nextAction, anything but an allyTeam win replays through state 3, and an allyTeam win leaves
     * for state 2. Otherwise nextAction becomes nextState. Any bonus left is paid at once before
     * resetBattle.
     */
    public static void finishBattle() {
        if (stageId == 7) {
            nextAction = -1;
            nextState = 4;
        } else if (nextAction == -1) {
            if (allyTeam != selectedFront) {
                screenState = 3;
            } else {
                nextAction = -1;
                nextState = 2;
            }
        } else {
            int target = nextAction;
            nextAction = -1;
            nextState = target;
        }
        while (allyBonus > 0) {
            drainBonus();
        }
        resetBattle(false);
    }

    /** The won experience goes into the save 10 a step while the result shows (SaveManager.addExperience). */
    static void drainBonus() {
        // Pays nothing once allyBonus is 0 or below.
        if (allyBonus > 0) {
            allyBonus -= 10;
            SaveManager.addExperience((byte) 10, battleData);
        }
    }

    /**
     * Restarts the hero drop-in for both sides in state 13, with an empty draw list.
     */
    static void restartEffects() {
        resetEffects();
        DrawOrder.drawCount = 0;
        screenState = 13;
    }

    /**
     * Counts the 160 sprites whose statusFlags has bit 8, the bit resetBattle sets on units it
     * keeps and clears on units it removes.
     */
    public static int countActiveSprites() {
        int count = 0;
        for (int i = 0; i < 160; i++) {
            if ((SpriteManager.sprites[i].statusFlags & 8) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Zeroes all four influence maps, which must share allyHpMap's length.
     */
    public static void clearInfluence() {
        for (int i = 0; i < allyHpMap.length; i++) {
            allyHpMap[i] = 0;
            enemyHpMap[i] = 0;
            allyWoundMap[i] = 0;
            enemyWoundMap[i] = 0;
        }
    }

    /**
     * exitBattle clears the battle before the sprite manager is reset and reloaded for whatever
     * GameSurfaceView.targetState holds at the time of the call.
     */
    private static void unloadBattle() {
        // Order matters: exitBattle runs before the sound sets are swapped, and the sounds
        // released and loaded are those of the current GameSurfaceView.targetState, so callers set
        // the target first.
        Dispatcher.menu.close();
        TextRenderer.reset();
        ComponentRegistry.releaseAll();
        exitBattle(0);
        SpriteManager.setSoundsPaused(false);
        SpriteManager.releaseSoundsFully();
        SpriteManager.releaseSounds(GameSurfaceView.targetState);
        SpriteManager.noopF();
        SpriteManager.noopG();
        SpriteManager.loadSounds(GameSurfaceView.targetState);
        HudRenderer.onStop();
        Popups.setMode(6, -1);
        ResourceCache.resetCaches(68);
        flags = (flags &= ~0x41) | 8;
        EffectManager.release();
        ScriptRunner.activeScript = -1;
        BattleScreen.clearMarks();
        SoundChannels.stopSound(-1, 0);
    }

    /**
     * Empties both teams, clears rewards, counters and turn lengths, and runs resetRound(true).
     * Afterwards allyStartIndex and maxCrossings are both 1.
     */
    private static void resetTeams() {
        int i = 0;
        SpriteRenderer.cameraX = 0;
        SpriteRenderer.cameraY = 0;
        allyStars = 0;
        allyReward = 0;
        allyBonus = 0;
        skipNext = false;
        highlightActive = false;
        combo = 0;
        if (SaveManager.saveData != null) {
            if (!SaveManager.hasMask(512, SaveManager.saveData)) {
                needsRefresh = true;
            } else {
                needsRefresh = false;
            }
        }
        delayTimer = 0;
        tickCount = 0;
        skillSlot = 0;
        allyCount = 0;
        enemyCount = 0;
        enemyDeaths = 0;
        allyDeaths = 0;
        allyTimeout = 300;
        enemyTimeout = 300;
        resetRound(true);
        allyStartIndex = 1;
        maxCrossings = 1;
        ScriptRunner.queuedScript = -1;
        for (; i < allyTeam.length; i++) {
            allyTeam[i] = -1;
            enemyTeam[i] = -1;
        }
        HudRenderer.onStart();
    }

    /**
     * Puts both drop-in figures at phase 0, two screen heights above their resting place. Screen
     * height 720 gives -1440 << 8 = -368640.
     */
    private static void resetEffects() {
        for (int side = 0; side < 2; side++) {
            effectData[side * 4 + 0] = 0;
            effectData[side * 4 + 1] = 0;
            effectData[side * 4 + 2] = -(SpriteRenderer.screenHeight * 2) << 8;
            effectData[side * 4 + 3] = 0;
        }
    }

    /**
     * Handles a pending key. Returns true when the back key (code 28) was used up in a battle
     * state, so the caller skips its own work. The alternate key replaces inputKey when feature
     * bit 2 is on.
     */
    private static boolean handleBackKey() {
        boolean handled = false;
        if ((FeatureFlags.featureFlags & 2) != 0 && KeyState.hasAlternate) {
            SpriteRenderer.inputKey = KeyState.alternateKey;
        }
        if (SpriteRenderer.keyPending) {
            SpriteRenderer.keyPending = false;
            SpriteRenderer.previousKey = SpriteRenderer.heldKeys;
            SpriteRenderer.heldKeys = KeyMapper.screenFlags;
            // Back-key order: an open pause closes first. If input is not ready, nothing happens.
            // With flags bit 1, the key dismisses the popup. Otherwise it leaves the training
            // board or board setup, closes a menu, or opens the pause menu.
            if (SpriteRenderer.keyCode == 28 && screenState >= 8 && screenState <= 19) {
                if ((flags & 2) != 0) {
                    if (Dispatcher.menu.depth > 0) {
                        GameFlags.item = 0;
                        GameFlags.page = 1;
                        GameFlags.animating = false;
                    }
                    flags &= ~2;
                } else if (Dispatcher.isInputReady()) {
                    if ((flags & 1) == 0) {
                        // On the training board in phase 1, the back key leaves for state 29 and,
                        // when heading is above 0, adds the negative of entryPrices[heading + 81];
                        // heading 3 reads entry 84. Phases 0 and 2 open menu 33 instead.
                        if (gameMode == 2 && screenState == 9) {
                            if (Dispatcher.menu.depth > 0) {
                                GameFlags.item = 0;
                                GameFlags.page = 1;
                            }
                            if (BattleScreen.phase < 3 || screenState == 2) {
                                if (BattleScreen.phase == 1) {
                                    nextAction = -1;
                                    nextState = 29;
                                    if (BattleScreen.heading > 0) {
                                        Dispatcher.addCurrency(-ItemCatalog.entryPrices[BattleScreen.heading + 82 - 1], 4, battleData);
                                    }
                                } else {
                                    Dispatcher.menu.open(33, 0);
                                }
                            }
                            handled = true;
                        } else {
                            if (Dispatcher.menu.depth > 0) {
                                GameFlags.item = 0;
                                GameFlags.page = 1;
                            } else {
                                // From the board with no menu open, the back key leaves at once:
                                // mode 0 to state 2, mode 1 to state 4, and modes 3 to 5 to state
                                // 26. Mode 2 and the other states go on to the pause menu.
                                if (screenState == 8 || screenState == 9) {
                                    switch (gameMode) {
                                        case 0:
                                            nextAction = -1;
                                            nextState = 2;
                                            return true;
                                        case 1:
                                            nextAction = -1;
                                            nextState = 4;
                                            return true;
                                        case 3:
                                        case 4:
                                        case 5:
                                            nextAction = -1;
                                            nextState = 26;
                                            if (autoPlay) {
                                                autoPlay = false;
                                                Dispatcher.addCurrency(-ItemCatalog.entryPrices[0], 4, SaveManager.saveData);
                                            }
                                            return true;
                                        default:
                                            break;
                                    }
                                }
                                Dispatcher.menu.open(8, 0);
                                flags |= 2;
                            }
                            handled = true;
                        }
                    } else {
                        TextRenderer.textState = 0;
                        Popups.dismiss();
                        SpriteRenderer.keyCode = 0;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Returns true while a popup or the menu surface should have the frame: whenever Dispatcher is
     * busy, or when a menu is open and its update returns non-zero. With no menu left open, the
     * pause bit in flags is cleared.
     */
    private static boolean updateMenu() {
        boolean busy = true;
        Popups.update();
        // A popup still sliding in moves on with the menu surface's own steps.
        if (Dispatcher.menu.scrollOffset != 0) {
            Dispatcher.menu.update();
        }
        if (!Dispatcher.isBusy()) {
            if (Dispatcher.menu.depth != 0) {
                if (Dispatcher.menu.update() != 0) {
                    return busy;
                }
            } else if ((flags & 2) != 0) {
                flags &= ~2;
            }
            busy = false;
        }
        return busy;
    }

    /**
     * Runs the components' input for the step. A release on the component that was pressed acts
     * on its action code (spriteIndex), which also goes to the tutorial route as its key: buttons
     * firstButton + 1..3 here (pause, fast-forward, hero skill), the setup screen's own in
     * BattleScreen.tapAction. A press on a card stays in pressedIndex for BattleScreen.update.
     */
    static void handleTaps() {
        ComponentRegistry.updateAll();
        int hit = ComponentRegistry.hitIndex;
        // Only a release (pointer flag 1) on the same component that was hit acts. The indices are
        // cleared before acting, so the tap fires once.
        if ((PointerTracker.getFlags() & 1) == 0 || hit == -1 || hit != ComponentRegistry.pressedIndex) {
            return;
        }
        ComponentRegistry.pressedIndex = -1;
        ComponentRegistry.hitIndex = -1;
        // A tap the tutorial route handles goes no further.
        if (RoutePlayer.handleKey(Dispatcher.pressedKey = ComponentRegistry.components[hit].spriteIndex)) {
            return;
        }
        switch (hit - Dispatcher.firstButton) {
            case 1:
                Dispatcher.menu.open(8, 0);
                flags |= 2;
                break;
            case 2:
                highlightActive = !highlightActive;
                break;
            case 3:
                // The player's hero acts on the step whose roundTimer matches its trigger.
                if (slotData[BattleScreen.side][4] == -1) {
                    slotData[BattleScreen.side][4] = roundTimer;
                }
                break;
            default:
                // tapAction receives the component index itself, not the offset from firstButton.
                BattleScreen.tapAction(hit);
                break;
        }
    }

    /**
     * Draws battle menu id in the box x, y, w, h: a title from table 479 (140 + the menu's place
     * below, or the win/lose label), the number arg when the menu has one, and its buttons as
     * coloured halves (thirds for the tips) labelled 146.. in 479. Returns false for any other
     * menu, and outside the battle.
     */
    public static boolean drawMenu(GlDrawer g, int id, int arg, int x, int y, int w, int h) {
        int title;
        int buttons;
        int label = 146;
        switch (id) {
            case 8:
                title = 140;
                buttons = 2;
                break;
            case 15:
                title = 141;
                buttons = 3;
                label = 148;
                break;
            case 19:
            case 25:
                title = 5;
                buttons = 1;
                break;
            case 20:
            case 22:
                title = 6;
                buttons = 2;
                break;
            case 33:
                title = 142;
                buttons = 2;
                break;
            case 39:
            case 65:
            case 66:
            case 67:
            case 68:
                title = id == 39 ? 143 : id < 67 ? 144 : 145;
                buttons = 0;
                break;
            default:
                return false;
        }
        // Known ids are still refused outside the battle states.
        if (screenState < 8) {
            return false;
        }
        TextRenderer.selectStringTable(479);
        TextRenderer.drawIndexedTextCentered(g, 479, title, x + (w >> 1), y + 24, 0, 0, 2);
        if (id == 65 || id == 66) {
            TextRenderer.drawInt(g, arg, x + (w >> 1), y + (h >> 1) - 20, 0, -1, 2);
        }
        int[] colours = {-16744448, -8372224, -16752449};
        for (int i = 0; i < buttons; i++) {
            // With w 400 and two buttons, (w - 32) / 2 = 184, so the halves span x + 16 to x + 192
            // and x + 200 to x + 376, with an 8-pixel gap after each.
            int left = x + 16 + i * (w - 32) / buttons;
            int right = x + 16 + (i + 1) * (w - 32) / buttons - 8;
            GlDrawer.drawQuadAlpha(g, left, y + h - 80, right - left, 64, buttons == 3 ? colours[2] : colours[i], 230);
            // A single button shows label + 5, which is 151. The tip menu's three buttons use
            // colour [2] and labels 148 to 150.
            TextRenderer.drawIndexedTextCentered(g, 479, buttons == 1 ? label + 2 + 3 : label + i, (left + right) >> 1, y + h - 60, 0, 0, 2);
        }
        return true;
    }

    /**
     * A tap on battle menu id: button 0 is its left half, 1 its right half (thirds 0..2 for the
     * training tips, 15). Pause (8) goes on or leaves like the back key from setup; the results
     * go on through finishBattle, the right half leaving for the map; the training menu (33)
     * goes on or leaves to the kitchen.
     */
    public static void menuChoice(int id, int button) {
        if (screenState < 8) {
            return;
        }
        switch (id) {
            case 8:
                if (button == 1) {
                    // Pause's right half leaves after this frame's step: to state 4 in mode 1, 27
                    // in mode 2, 26 from mode 3 on, and 2 in mode 0.
                    requestState(gameMode == 1 ? 4 : gameMode == 2 ? 27 : gameMode >= 3 ? 26 : 2, false);
                }
                break;
            case 19:
            case 20:
                // Both results set nextAction first, so finishBattle sends them to state 26.
                requestState(26, true);
                finishBattle();
                break;
            case 22:
            case 25:
                // The right half asks for state 2, and the left half leaves the decision to
                // finishBattle.
                if (button == 1) {
                    requestState(2, true);
                }
                finishBattle();
                break;
            case 15:
                BattleScreen.chooseTip(button);
                break;
            case 33:
                if (button == 1) {
                    requestState(27, false);
                } else if (BattleScreen.phase == 0) {
                    Dispatcher.menu.open(15, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Triggers collisions at one pointer, preferring pointer 0 (flag 1), then pointer 2 (flag 4),
     * then pointer 1 (flag 2). Only x is tested for -1.
     */
    private static void handleTouch() {
        int state = PointerTracker.getFlags();
        int x;
        int y;
        if ((state & 1) != 0) {
            x = PointerTracker.getX0();
            y = PointerTracker.getY0();
        } else {
            y = -1;
            x = -1;
        }
        if (x == -1 && (state & 4) != 0) {
            x = PointerTracker.getX2();
            y = PointerTracker.getY2();
        }
        if (x == -1 && (state & 2) != 0) {
            x = PointerTracker.getX1();
            y = PointerTracker.getY1();
        }
        if (x != -1) {
            EffectManager.triggerCollisions(x, y);
        }
    }

    /**
     * Steps the turn/result banner. The slide-in offset loses a quarter each step and settles at
     * 3: 40, 30, 23, 18, 14, 11, 9, 7, 6, 5, 4, 3, because 3 >> 2 is 0. Kind 2 stays until draw()
     * plays its animation to the last frame and zeroes bannerTimer. It then becomes kind 1 with
     * bannerTimer 60. Kind 1 counts bannerTimer down for 60 steps, then drops to 0, and on the next step
     * to -1. Because kind 2 waits for draw(), the banner only advances while frames are being
     * drawn.
     */
    private static void updateBanner() {
        specialOffset -= specialOffset >> 2;
        // The decrement is short-circuited, so specialKind changes only on a step where bannerTimer
        // is already 0.
        if (bannerTimer == 0 && --specialKind == 1) {
            bannerTimer = 60;
        }
        if (specialKind == 1) {
            bannerTimer--;
        }
    }
}
