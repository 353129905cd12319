/*
 * Runs the pre-battle placement screen, where units are dragged from paged card lists onto two
 * cell grids, placed, charged for and drawn each frame. init must run first: it creates the UI
 * components in fixed runs through ComponentRegistry and stores their indices in the slot fields
 * the other methods read. setBoardSize, called directly, through selectBoard or through loadTurn,
 * then fixes the grid origins that snapToCell, drawBoard and isInsideBoard depend on. Each frame,
 * update turns pointer flags into a hover, a new drag from a card or a drop through dropSelected,
 * applies the current tab's action and, in gameMode 2, steps the phase machine, while render,
 * drawBoard and drawHud paint from the same static state. Sprites leave play through the same
 * three steps throughout: inUse cleared, Battle.removeUnit, and bits 1 and 8 of statusFlags
 * cleared.
 */
package com.Game.battle;

import com.VelmeTec.GameRenderer;
import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.sound.SoundChannels;
import com.VelmeTec.math.fast.FastMath;
import com.Game.asset.Effects;
import com.Game.asset.ItemCatalog;
import com.Game.net.fields.SessionState;
import com.Game.events.DrawOrder;
import com.Game.events.SpriteManager;
import com.Game.common.GameCallbacks;
import com.bravotix.TileMap;
import com.bravotix.PointerTracker;
import com.bravotix.SpriteRenderer;
import com.ui.assets.Collision;
import com.bravotix.assets.Assets;
import com.calnodor.font.FontRenderer;
import com.ui.widget.ComponentRegistry;
import com.ui.widget.ComponentView;

/**
 * Battle setup screen: units are dragged from a paged card list onto two
 * placement grids (the board and the panel), one per team.
 */
public final class BattleScreen implements Effects, Callback, GameCallbacks {
    /**
     * Board index. loadTurn copies it from byte 17 of a stage record's enemy half, and chooseTip
     * sets it to the chosen tip. drawBoard passes it as the frame of the centred background
     * sprite.
     */
    public static int heading;
    /**
     * Index of the first of five card components made in init. drawHud draws card i at
     * cardSlotBase + i, and update treats a press on cardSlotBase + 0..2 as taking that card.
     */
    static int cardSlotBase;
    /**
     * First of two arrow components: left at +0 with action 18, right at +1 with action 19,
     * matching tapAction.
     */
    static int arrowSlotBase;
    /**
     * First of four tab components with action codes 14..17. tapAction maps them to tabIndex 0..3,
     * and update tints the one equal to tabIndex.
     */
    static int menuSlotBase;
    /**
     * The start button, action 13. render swaps its template per phase, and drawUnitPanel sets its
     * fill to show whether the teams may start.
     */
    static int panelSlot;
    /**
     * First of five badge components. The badge at offset i is drawn above card i when that card
     * has stock, in mode 0 outside gameMode 1 or in mode 2.
     */
    static int cardBadgeSlotBase;
    /**
     * Index of the first component buildMarks creates; component markSlotBase + i belongs to
     * markedUnits[i].
     */
    static int markSlotBase;
    /**
     * Sprite indices of the active kind 0 units found by buildMarks, in sprite order; null after
     * clearMarks.
     */
    static int[] markedUnits;
    /**
     * Holds the same index as markerSlot, because init reads ComponentRegistry.currentIndex for
     * both before the marker is created.
     */
    static int gridSlot;
    /**
     * Component created only in gameMode 2 and drawn at the top centre in phase 6.
     */
    static int centerSlot;
    /**
     * First of three tip components, created only in gameMode 2. Tip i sits at +i, for render's
     * phase 0 and for chooseTip.
     */
    static int tipSlotBase;
    /**
     * Left edge of the team 0 grid in layout coordinates; adding scrollX gives the screen x.
     */
    public static int boardX;
    /**
     * Top edge of the team 0 grid; adding scrollY gives the screen y.
     */
    public static int boardY;
    /**
     * Count of successful drops in gameMode 2. It is zeroed in phase 0 and copied into a bait's
     * stepCounter when the bait lands on a target.
     */
    static int dropCount;
    /**
     * Decremented once per update call and held at 0.
     */
    static int cooldown;
    static int hoverIndex;
    /**
     * Team 0 grid size in cells. Placements are column-major: dropSelected treats index %
     * boardRows as the row and moves between columns by adding or subtracting boardRows.
     */
    static int boardCols;
    static int boardRows;
    /**
     * Origin of the second grid (team 1) in layout coordinates; panelScrollX and scrollY move it
     * on screen.
     */
    public static int panelX;
    public static int panelY;
    /**
     * Size of the second grid. setBoardSize always sets it equal to boardCols and boardRows.
     */
    static int pickCols;
    static int pickRows;
    /**
     * Position of the unit under the last press, in 8.8 fixed point like posX. dropSelected puts
     * the unit back here when moving an already placed unit fails.
     */
    static int savedX;
    static int savedY;
    /**
     * Index into SpriteManager.sprites of the unit being dragged, or -1. snapToCell, dropSelected,
     * restoreSelected, isFreeAt and isInsideBoard index sprites[selected] without a check, so they
     * may only run while it is set.
     */
    public static int selected;
    /**
     * Card lists, indexed by mode and then card position. Each value is an id for
     * SpriteManager.spawn, or -1 for an empty place.
     */
    static int[][] slotGrid;
    /**
     * Offsets from layout to screen coordinates. setBoardSize computes them when the resolution is
     * not fixed; they are 0 otherwise.
     */
    public static int scrollX;
    public static int panelScrollX;
    public static int scrollY;
    /**
     * Space kept left of the grids: 46 on scalable screens narrower than 1024, else 60. It moves
     * both grids and the divider between the two sides.
     */
    public static int sideMargin;
    /**
     * Screen y below which a dropped unit counts as cancelled. It is screenHeight - 140 after a
     * release and screenHeight - 70 during a drag.
     */
    static int lastTouchYLimit;
    /**
     * Pointer y from the previous event, used to tell whether a drag is moving down.
     */
    static int lastTouchY;
    /**
     * Unit found by the last press hit test, or the one just spawned from a card; -1 when none.
     */
    public static int hoverUnit;
    /**
     * Active tab, 0..3. In update, tab 0 picks up units, tab 1 removes the pressed unit and tab 2
     * upgrades it.
     */
    static int tabIndex;
    /**
     * Selects the slotGrid row and the card layout drawHud shows. Actions 20 and 21 set 0 or 1;
     * gameMode 2 sets 2 in phase 1 and 3 in phase 2. snapToCell and dropSelected also read it.
     */
    static int mode;
    /**
     * Index of the first card shown. The arrows move it by the page size of 3.
     */
    static int pageStart;
    static int slotA;
    static int slotB;
    static int markerSlot;
    static int slotC;
    static int walletSlot;
    static int pendingSlot;
    static int slotE;
    static int slotF;
    static int headerSlot;
    static int pickedPanelSlot;
    /**
     * Row of SaveManager.chanceTable shown in render's phase 2 panel, or -1 to hide that panel.
     */
    static int pickedIndex;
    /**
     * Step of gameMode 2. Phase 0 is the tip choice, 1 choosing, 2 baiting, 3 to 5 play the catch,
     * and 6 waits for the start button. Phase 7 reaches update's default branch, which resets to
     * 0.
     */
    public static int phase;
    /**
     * Animation tick for the phase 3 to 5 overlays; reset whenever one of those phases ends.
     */
    static int frameCount;
    /**
     * Update calls left in phase 4; set to 90 when phase 3 ends.
     */
    static int timer;
    static int bottomSlot;
    /**
     * True while the dragged unit came from a card, or a route forced the drop. dropSelected then
     * charges for it and removes it on failure instead of sending it back.
     */
    static boolean fromStock;
    /**
     * Set by dropSelected when a drop lands below lastTouchYLimit or the route refuses it.
     */
    static boolean cancelled;
    /**
     * Set when removing a unit with trait 0x10 finds no kind 0 team member to upgrade; isClear
     * clears it.
     */
    static boolean blocked;
    /**
     * Grid the local player may place on: 0 the left grid, 1 the right. gameMode 1 uses 2, which
     * update never clamps and isInsideBoard does not restrict to a half.
     */
    public static int side;
    /**
     * Cell edge in pixels, 44 from init. Grid layout, snapping and drag offsets all use it.
     */
    public static int cellSize;
    /**
     * Units spawned by the catch at the end of phase 3; it picks the phase 4 overlay and the trail
     * size.
     */
    static int spawnedCount;
    /**
     * Layer zoom for gameMode 2 phases 5 and 6, in 1/256 steps. It starts at 256 and rises by one
     * per update to 400, which gives layer scales from 65536 to 102400.
     */
    static int zoom;

    /**
     * Each slot field stores currentIndex + 1 before its create calls, so the runs must stay
     * contiguous and in this order. drawHud uses cardSlotBase + i, and update uses menuSlotBase +
     * 0..3.
     */
    static void init() {
        // Narrow scalable screens get the smaller margin; a fixed resolution always uses 60.
        if (!GameRenderer.isFixedResolution() && SpriteRenderer.screenWidth < 1024) {
            sideMargin = 46;
        } else {
            sideMargin = 60;
        }

        // Per-visit reset: phase 0, nothing dragged or hovered, tab 0, and the first page of list
        // 0.
        frameCount = 0;
        timer = 0;
        cooldown = 0;
        phase = 0;
        slotGrid = new int[16][64];
        selected = -1;
        hoverUnit = -1;
        mode = 0;
        pageStart = 0;
        tabIndex = 0;
        // Five cards are created, but drawHud shows at most three (visible is 3). The first three
        // must directly follow cardSlotBase, because update and drawHud add the card position to
        // it.
        cardSlotBase = ComponentRegistry.currentIndex + 1;
        cellSize = 44;

        for (int i = 0; i < 5; i++) {
            ((ComponentView) ComponentRegistry.createComponent(1, SpriteManager.soundHandles, true)).spriteIndex = 12;
        }

        // Badges carry action 161, which tapAction does not handle.
        cardBadgeSlotBase = ComponentRegistry.currentIndex + 1;

        for (int i = 0; i < 5; i++) {
            ((ComponentView) ComponentRegistry.createComponent(147, SpriteManager.soundHandles, true)).spriteIndex = 161;
        }

        // Action codes 18 and 19 are the page arrows tapAction handles.
        arrowSlotBase = ComponentRegistry.currentIndex + 1;
        ((ComponentView) ComponentRegistry.createComponent(2, SpriteManager.soundHandles, true)).spriteIndex = 18;
        ((ComponentView) ComponentRegistry.createComponent(3, SpriteManager.soundHandles, true)).spriteIndex = 19;
        // Tips exist only in gameMode 2. The first carries action -1 and the others 194 and 195.
        if (Battle.gameMode == 2) {
            tipSlotBase = ComponentRegistry.currentIndex + 1;
            ((ComponentView) ComponentRegistry.createComponent(119, SpriteManager.soundHandles, true)).spriteIndex = -1;
            ((ComponentView) ComponentRegistry.createComponent(119, SpriteManager.soundHandles, true)).spriteIndex = 194;
            ((ComponentView) ComponentRegistry.createComponent(119, SpriteManager.soundHandles, true)).spriteIndex = 195;
        }

        hoverIndex = -1;
        // Tabs use templates 4..7 and actions 14..17, so tab i is menuSlotBase + i with action 14
        // + i.
        menuSlotBase = ComponentRegistry.currentIndex + 1;

        for (int i = 0; i < 4; i++) {
            ((ComponentView) ComponentRegistry.createComponent(i + 4, SpriteManager.soundHandles, true)).spriteIndex = i + 14;
        }

        // panelSlot, slotA and slotB each read currentIndex just before their own create call, so
        // each names exactly its component.
        panelSlot = ComponentRegistry.currentIndex + 1;
        ((ComponentView) ComponentRegistry.createComponent(8, SpriteManager.soundHandles, true)).spriteIndex = 13;
        // slotA carries action 20 (show list 0) and slotB action 21 (show list 1). drawHud shows
        // whichever one switches away from the current list.
        slotA = ComponentRegistry.currentIndex + 1;
        ((ComponentView) ComponentRegistry.createComponent(9, SpriteManager.soundHandles, true)).spriteIndex = 20;
        slotB = ComponentRegistry.currentIndex + 1;
        ((ComponentView) ComponentRegistry.createComponent(10, SpriteManager.soundHandles, true)).spriteIndex = 21;

        // Every list holds the ids 0..63 in order; list 2 skips id 3.
        for (int list = 0; list < 16; list++) {
            int column = 0;

            for (int id = 0; id < 64; id++) {
                // Every column is first set to -1, so when list 2 skips id 3 its last column stays
                // -1. List 2 reads 0, 1, 2, 4, …, 63, -1.
                slotGrid[list][column] = -1;
                if (list != 2 || id != 3) {
                    slotGrid[list][column] = id;
                    column++;
                }
            }
        }

        // gridSlot and markerSlot both read currentIndex before the marker (action 27) is created,
        // so they hold the same index.
        gridSlot = ComponentRegistry.currentIndex + 1;
        markerSlot = ComponentRegistry.currentIndex + 1;
        ((ComponentView) ComponentRegistry.createComponent(16, SpriteManager.soundHandles, true)).spriteIndex = 27;
        slotC = ComponentRegistry.currentIndex + 1;
        ((ComponentView) ComponentRegistry.createComponent(17, SpriteManager.soundHandles, true)).spriteIndex = 28;
        blocked = false;
        // walletSlot is drawn next to Dispatcher.drawIcon. slotE and slotF both use template 45
        // with action 60.
        walletSlot = ComponentRegistry.currentIndex + 1;
        ((ComponentView) ComponentRegistry.createComponent(44, SpriteManager.soundHandles, true)).spriteIndex = 59;
        slotE = ComponentRegistry.currentIndex + 1;
        ((ComponentView) ComponentRegistry.createComponent(45, SpriteManager.soundHandles, true)).spriteIndex = 60;
        slotF = ComponentRegistry.currentIndex + 1;
        ((ComponentView) ComponentRegistry.createComponent(45, SpriteManager.soundHandles, true)).spriteIndex = 60;
        // bottom's position is computed once here from the layout ranges 16..80 and 568..632
        // through Dispatcher.scaleValue; drawHud then draws it at that stored point.
        bottomSlot = ComponentRegistry.currentIndex + 1;
        ComponentView bottom = (ComponentView) ComponentRegistry.createComponent(55, SpriteManager.soundHandles, true);
        bottom.spriteIndex = 1;
        bottom.posX = Dispatcher.scaleValue(16, 80, 1024, Dispatcher.scaleFactorX, SpriteRenderer.viewWidth);
        bottom.posY = Dispatcher.scaleValue(568, 632, 640, Dispatcher.scaleFactorY, SpriteRenderer.viewHeight);

        // Starting at the screen bottom means the first drag's deltaY is zero or negative, unless
        // a press updates lastTouchY first.
        lastTouchY = SpriteRenderer.screenHeight;
        // side by gameMode: modes 0 and 2 place on the left grid, 4 on the right, and 1 uses 2.
        // Other modes keep the previous value, which loadTurn may set.
        switch (Battle.gameMode) {
            case 0:
                side = 0;
                break;
            case 1:
                side = 2;
                break;
            case 2:
                // Only gameMode 2 creates the pending, centre, header and picked-panel components.
                // It also opens menu 15, the same menu chooseTip reopens for a locked tip.
                pendingSlot = ComponentRegistry.currentIndex + 1;
                ((ComponentView) ComponentRegistry.createComponent(157, SpriteManager.soundHandles, true)).spriteIndex = 171;
                side = 0;
                Dispatcher.surface.setPosition(15, 0);
                centerSlot = ComponentRegistry.currentIndex + 1;
                ComponentRegistry.createComponent(150, SpriteManager.soundHandles, true);
                headerSlot = ComponentRegistry.currentIndex + 1;
                ((ComponentView) ComponentRegistry.createComponent(161, SpriteManager.soundHandles, true)).spriteIndex = 175;
                pickedPanelSlot = ComponentRegistry.currentIndex + 1;
                ((ComponentView) ComponentRegistry.createComponent(163, SpriteManager.soundHandles, true)).spriteIndex = 193;
                pickedIndex = -1;
                break;
            case 4:
                side = 1;
                break;
            default:
                break;
        }

    }

    /**
     * Rebuilds both teams for stage from SaveManager.slotBuffer, where each stage takes 742 bytes:
     * an ally half at stage * 742 and an enemy half 371 bytes later. Ally units go into sprite
     * slots 0..79 and enemy units into 80..159. The local side is chosen by matching the save
     * slot, and Battle.slotData is filled for both players. Some fields come from
     * Battle.currentStage rather than from stage.
     */
    static void loadTurn(int stage) {
        // Worked example: stage 2 gives allyBase 1484 and enemyBase 1855.
        int allyBase = stage * 742;
        int enemyBase = allyBase + 371;
        side = 0;
        Battle.activeTeam = Battle.allyTeam;
        // boardSizes holds three values per board, columns then rows. The same expression also
        // stores the board index in heading.
        int sizeIndex = (heading = SaveManager.slotBuffer[enemyBase + 17]) * 3;
        setBoardSize(ItemCatalog.boardSizes[sizeIndex + 0], ItemCatalog.boardSizes[sizeIndex + 1]);
        SessionState.pendingPlayerId = SaveManager.getSlotCookieId(Battle.currentStage);
        int currentBase = Battle.currentStage * 742;
        SaveManager.selectedMode = SaveManager.slotBuffer[currentBase + 371 + 61];
        SaveManager.pendingLosses = 0;
        int allyScore = SpriteRenderer.readIntLE(SaveManager.slotBuffer, allyBase + 24);
        int enemyScore = SpriteRenderer.readIntLE(SaveManager.slotBuffer, enemyBase + 24);
        SessionState.pendingPlayerName = SaveManager.playerNames[stage];
        // refund is true when byte 23 of the enemy half is 2 and the int at 28 of the ally half
        // names this save slot. The ally units then go back into stock counters instead of being
        // spawned.
        boolean refund = SaveManager.slotBuffer[enemyBase + 23] == 2
                && SaveManager.getSaveSlot() == SpriteRenderer.readIntLE(SaveManager.slotBuffer, allyBase + 28);

        // activeIndex takes the larger of the two halves' ints at offset 24.
        if (allyScore > enemyScore) {
            Battle.activeIndex = allyScore;
        } else {
            Battle.activeIndex = enemyScore;
        }

        // Team 0 reads the ally half into allyTeam, using sprites from 0. Team 1 reads the enemy
        // half into enemyTeam, using sprites from 80.
        for (int team = 0; team < 2; team++) {
            int[] teamSlots;
            int spriteBase;
            int base;
            if (team == 0) {
                teamSlots = Battle.allyTeam;
                spriteBase = 0;
                base = allyBase;
            } else {
                teamSlots = Battle.enemyTeam;
                // The enemy pass also loads per-player data. slotData[p][0] is byte 229 of that
                // player's half, and slotData[p][1] is that value plus 50, which is also passed to
                // loadSound.
                Battle.stageId = SaveManager.slotBuffer[enemyBase + 22];
                SaveManager.selectedMode = SaveManager.slotBuffer[enemyBase + 61];
                Battle.slotData[0][1] = SaveManager.slotBuffer[allyBase + 229] + 50;
                Battle.slotData[0][0] = SaveManager.slotBuffer[allyBase + 229];
                Battle.slotData[0][5] = 0;
                Battle.slotData[1][1] = SaveManager.slotBuffer[enemyBase + 229] + 50;
                Battle.slotData[1][0] = SaveManager.slotBuffer[enemyBase + 229];
                Battle.slotData[1][5] = 0;
                SpriteManager.loadSound(Battle.slotData[0][1], Battle.slotData[0][1], 0);
                SpriteManager.loadSound(Battle.slotData[1][1], Battle.slotData[1][1], 0);
                spriteBase = 80;
                base = enemyBase;
            }

            // The half whose int at 28 equals the save slot becomes the local side. Team 1 is
            // checked last, so a match there overrides team 0. With no match, side stays 0 and
            // activeTeam stays allyTeam.
            if (SpriteRenderer.readIntLE(SaveManager.slotBuffer, base + 28) == SaveManager.getSaveSlot()) {
                side = team;
                Battle.activeTeam = teamSlots;
            }

            // The 80 unit bytes start at offset 69, and each has a state byte 80 bytes further on;
            // -1 marks an empty place. State 1 spawns kind 1, any other state spawns kind 0, and
            // state 2 also upgrades the unit.
            int unitBase = base + 69;
            for (int slot = 0; slot < 80; slot++) {
                if (SaveManager.slotBuffer[unitBase + slot] != -1) {
                    if (SaveManager.slotBuffer[unitBase + slot + 80] == 1) {
                        // On refund the ally unit is credited back by kind instead: addSlotCount
                        // for state 1, addToCounter otherwise.
                        if (team == 0 && refund) {
                            SaveManager.addSlotCount(SaveManager.slotBuffer[unitBase + slot], 1, Battle.battleData);
                        } else {
                            SpriteManager.spawnFromTable(spriteBase + slot, 1, SaveManager.slotBuffer[unitBase + slot]);
                            // spawnAt puts the sprite on grid place slot; the flag is true for the
                            // ally team.
                            SpriteManager.sprites[spriteBase + slot].spawnAt(slot, team == 0);
                        }
                    } else if (team == 0 && refund) {
                        SaveManager.addToCounter(SaveManager.slotBuffer[unitBase + slot], 1, false, Battle.battleData);
                    } else {
                        SpriteManager.spawnFromTable(spriteBase + slot, 0, SaveManager.slotBuffer[unitBase + slot]);
                        SpriteManager.sprites[spriteBase + slot].spawnAt(slot, team == 0);
                        if (SaveManager.slotBuffer[unitBase + slot + 80] == 2) {
                            SpriteManager.sprites[spriteBase + slot].upgrade();
                        }
                    }

                    // homeX and homeY record the starting position, as restoreSelected does after
                    // a drop.
                    SpriteManager.sprites[spriteBase + slot].homeX = SpriteManager.sprites[spriteBase + slot].posX;
                    SpriteManager.sprites[spriteBase + slot].homeY = SpriteManager.sprites[spriteBase + slot].posY;
                }
            }
        }

        // Stage 4 skips the fields at 63, 64 and 65..68 for both players. These per-player values
        // come from Battle.currentStage's record.
        if (Battle.stageId != 4) {
            int current = Battle.currentStage * 742;
            Battle.slotData[0][2] = SaveManager.slotBuffer[current + 63];
            Battle.slotData[0][3] = SaveManager.slotBuffer[current + 64];
            Battle.slotData[0][4] = SpriteRenderer.readIntLE(SaveManager.slotBuffer, current + 65);
            Battle.slotData[1][2] = SaveManager.slotBuffer[current + 371 + 63];
            Battle.slotData[1][3] = SaveManager.slotBuffer[current + 371 + 64];
            Battle.slotData[1][4] = SpriteRenderer.readIntLE(SaveManager.slotBuffer, current + 371 + 65);
        }

        // Outside gameMode 5, the local player's slotData[side][4] is set to -1.
        if (Battle.gameMode != 5) {
            Battle.slotData[side][4] = -1;
        }

    }

    /**
     * Moves the dragged unit to follow the pointer, snapped to the cell under it. x and y are the
     * pointer position already shifted by update. scrollY is removed from y, and scrollX or
     * panelScrollX from x, depending on which grid x falls in. Modes 2 and 3 always use the board,
     * and mode 3 places the unit exactly at the point without snapping.
     */
    static void snapToCell(int x, int y) {
        int localY = y - scrollY;
        int originX;
        int originY;
        int localX;
        if (mode >= 2) {
            originX = boardX;
            originY = boardY;
            localX = x - scrollX;
        } else if (x - panelScrollX < panelX) {
            originX = boardX;
            originY = boardY;
            localX = x - scrollX;
        } else {
            originX = panelX;
            originY = panelY;
            localX = x - panelScrollX;
        }

        if (mode != 3) {
            // Java division truncates toward zero, so a point less than one cell left of or above
            // the origin still lands in column or row 0.
            int column = (localX - originX) / cellSize;
            int row = (localY - originY) / cellSize;
            // Worked example: originX 100, cellSize 44, localX 230 and width 44 give column 2,
            // cellX 100 + 88 + 22 = 210, and a final x of 166. Subtracting cellSize matches the
            // one-cell offset update uses when spawning from a card.
            int cellX = originX + column * cellSize + (SpriteManager.sprites[selected].width >> 1);
            int cellY = originY + row * cellSize + (SpriteManager.sprites[selected].height >> 1);
            localX = cellX - cellSize;
            localY = cellY - cellSize;
        }

        // Positions are stored in 8.8 fixed point. stepCounter is zeroed with every move.
        SpriteManager.sprites[selected].posX = localX << 8;
        SpriteManager.sprites[selected].posY = localY << 8;
        SpriteManager.sprites[selected].stepCounter = 0;
    }

    /**
     * Draws one frame for the current phase in layers: widgets under the scene, the depth-sorted
     * scene, then phase widgets, events, the HUD and an optional centred overlay frame from
     * resource 28. The first switch also sets showHud and overlayFrame, and chooses
     * DrawOrder.paintSorted for phases 4 to 6 or drawSorted otherwise. Phases 0 and 1 force mode
     * to 2.
     */
    static void render(GlDrawer canvas) {
        boolean showHud;
        int overlayFrame;
        boolean paintSorted;
        switch (phase) {
            case 0: {
                // The three tips are 300 px apart, starting 306 px left of centre. y is rescaled
                // from 285 when the resolution is not fixed.
                int x = (SpriteRenderer.screenWidth >> 1) - 306;
                int y = 285;
                if (!GameRenderer.isFixedResolution()) {
                    y = Dispatcher.scaleValue(285, 285, 640, Dispatcher.scaleFactorY, SpriteRenderer.viewHeight);
                }

                SpriteManager.spawnParams[0] = 21845;
                SpriteManager.spawnParams[1] = 21845;
                // scale grows by 10922 per tip, so each later tip starts larger.
                int scale = 32768;

                for (int i = 0; i < 3; i++) {
                    ComponentView tip = (ComponentView) ComponentRegistry.components[tipSlotBase + i];
                    // tick is half the loop count. A tip whose record (i + 16) * 37 + 1 equals 1
                    // animates three times as fast.
                    int tick = SpriteRenderer.savedLoopCount >> 1;
                    if (Progress.records[(i + 16) * 37 + 1] == 1) {
                        tick *= 3;
                    }

                    boolean highlight = false;
                    boolean locked;
                    // Tip 0 is never locked. Tip 1 needs bit 0x800 and tip 2 needs bit 0x1000 of
                    // the save int at 1316. A locked tip is highlighted only while
                    // Dispatcher.surface.count is 15..18.
                    if (i == 1) {
                        if ((SpriteRenderer.readIntLE(SaveManager.saveData, 1316) & 0x800) == 0) {
                            highlight = Dispatcher.surface.count >= 15 && Dispatcher.surface.count <= 18;
                            locked = true;
                        } else {
                            locked = false;
                        }
                    } else if (i == 2 && (SpriteRenderer.readIntLE(SaveManager.saveData, 1316) & 0x1000) == 0) {
                        highlight = Dispatcher.surface.count >= 15 && Dispatcher.surface.count <= 18;
                        locked = true;
                    } else {
                        locked = false;
                    }

                    // chooseTip reads this fill: any value but -1 refuses the tip.
                    if (locked) {
                        tip.fillColor = -8355712;
                    } else {
                        tip.fillColor = -1;
                    }

                    // The two axis scales swing in opposite directions around scale, and each
                    // tip's swing and rotation are offset by its index.
                    tip.transform[0] = FastMath.sinScaled(2184L, i * 10 + tick << 2) + scale;
                    tip.transform[1] = scale - FastMath.sinScaled(2184L, i * 10 + tick << 2);
                    tip.canvas.setScale(tip.transform[0], tip.transform[1]);
                    tip.canvas.setRotation(FastMath.sinScaled(327680L, tick + i * 15 << 1) - 163840, x, y);
                    tip.draw(canvas, 0, x, y, highlight ? ComponentRegistry.renderBuffer : null);
                    if (locked) {
                        int resource = SpriteManager.soundHandles[24];
                        // A locked tip also gets sprite frame 4847 of resource 24 at the same
                        // point.
                        SpriteRenderer.drawSpriteList(canvas, x, y, 4847, 0, -1, 0, (byte[]) Assets.resources[resource]);
                    }

                    x += 300;
                    scale += 10922;
                }

                mode = 2;
                showHud = false;
                overlayFrame = -1;
                paintSorted = false;
                break;
            }
            case 1:
                mode = 2;
                showHud = true;
                overlayFrame = -1;
                paintSorted = false;
                break;
            case 2:
                showHud = true;
                overlayFrame = -1;
                paintSorted = false;
                break;
            case 3:
                showHud = false;
                overlayFrame = 186;
                paintSorted = false;
                break;
            case 4:
                // Same thresholds as update's phase 4: at least 10 catches, some, or none.
                overlayFrame = spawnedCount >= 10 ? 1254 : spawnedCount > 0 ? 1025 : 794;
                showHud = false;
                paintSorted = true;
                break;
            case 5:
                // Phases 5 and 6 run SpriteManager events 6 then 5 before the scene is painted.
                SpriteManager.handleEvent(null, 6);
                SpriteManager.handleEvent(canvas, 5);
                showHud = false;
                overlayFrame = 491;
                paintSorted = true;
                break;
            case 6:
                paintSorted = true;
                SpriteManager.handleEvent(null, 6);
                SpriteManager.handleEvent(canvas, 5);
                showHud = false;
                overlayFrame = -1;
                break;
            default:
                showHud = false;
                overlayFrame = -1;
                paintSorted = false;
                break;
        }

        // paintSorted is used for phases 4 to 6, drawSorted otherwise.
        if (!paintSorted) {
            DrawOrder.drawSorted(canvas, DrawOrder.drawCount);
        } else {
            DrawOrder.paintSorted(canvas, DrawOrder.drawCount);
        }

        switch (phase) {
            case 0: {
                int x = 858;
                int y = 32;
                if (!GameRenderer.isFixedResolution()) {
                    x = Dispatcher.scaleValue(798, 918, 1024, Dispatcher.scaleFactorX, SpriteRenderer.viewWidth);
                    y = Dispatcher.scaleValue(32, 32, 640, Dispatcher.scaleFactorY, SpriteRenderer.viewHeight);
                }

                ((ComponentView) ComponentRegistry.components[walletSlot]).draw(canvas, 0, x, y, ComponentRegistry.renderBuffer);
                Dispatcher.drawIcon(canvas, x, y, Battle.battleData);
                break;
            }
            case 1: {
                int x = 952;
                int y = 56;
                if (!GameRenderer.isFixedResolution()) {
                    x = Dispatcher.scaleValue(952, 952, 1024, Dispatcher.scaleFactorX, SpriteRenderer.viewWidth);
                    y = Dispatcher.scaleValue(56, 56, 640, Dispatcher.scaleFactorY, SpriteRenderer.viewHeight);
                }

                ((ComponentView) ComponentRegistry.components[pendingSlot]).draw(canvas, 0, x, y, ComponentRegistry.renderBuffer);
                ComponentView panel = (ComponentView) ComponentRegistry.components[panelSlot];
                // The template is reloaded only when it differs. spriteIndex is set back to 13 so
                // the button keeps its start action in tapAction.
                if (panel.templateId != 47) {
                    panel.loadComponent(47, SpriteManager.soundHandles);
                    panel.spriteIndex = 13;
                }

                // The last tab (menuSlotBase + 3) is moved to x 100, 90 px below the middle of the
                // 640 layout height (or of the screen when the resolution is fixed). It gets
                // template 51 and action 17.
                ComponentView lastTab = (ComponentView) ComponentRegistry.components[menuSlotBase + 4 - 1];
                int height = !GameRenderer.isFixedResolution() ? 640 : SpriteRenderer.screenHeight;
                lastTab.posX = 100;
                lastTab.posY = (height >> 1) + 90;
                if (lastTab.templateId != 51) {
                    lastTab.loadComponent(51, SpriteManager.soundHandles);
                    lastTab.spriteIndex = 17;
                }

                lastTab.draw(canvas, 0, lastTab.posX, lastTab.posY, Dispatcher.surface.scrollOffset == 0 ? ComponentRegistry.renderBuffer : null);
                break;
            }
            case 2: {
                int x = 952;
                int y = 56;
                if (!GameRenderer.isFixedResolution()) {
                    x = Dispatcher.scaleValue(952, 952, 1024, Dispatcher.scaleFactorX, SpriteRenderer.viewWidth);
                    y = Dispatcher.scaleValue(56, 56, 640, Dispatcher.scaleFactorY, SpriteRenderer.viewHeight);
                }

                ((ComponentView) ComponentRegistry.components[pendingSlot]).draw(canvas, 0, x, y, ComponentRegistry.renderBuffer);
                ((ComponentView) ComponentRegistry.components[headerSlot]).draw(canvas, 0, 160, 12, ComponentRegistry.renderBuffer);
                // When a row is picked, the panel shows its three bait types: chanceTable entries
                // 3..5 of the 7-value row, the same entries dropSelected matches. Their positions
                // come from frame transforms 2..4 of frame 3777 in resource 28.
                if (pickedIndex != -1) {
                    int pickedX = (SpriteRenderer.screenWidth >> 1) + 64;
                    ((ComponentView) ComponentRegistry.components[pickedPanelSlot]).draw(canvas, 0, pickedX, 0, ComponentRegistry.renderBuffer);

                    for (int i = 0; i < 3; i++) {
                        int resource = SpriteManager.soundHandles[28];
                        SpriteRenderer.loadFrameTransform(i + 2, SpriteManager.spawnParams, 3777, (byte[]) Assets.resources[resource]);
                        // Each coordinate is the sum of two transform values shifted right by 9,
                        // i.e. their average divided by 256.
                        int offsetX = SpriteManager.spawnParams[0] + SpriteManager.spawnParams[2] >> 9;
                        int offsetY = SpriteManager.spawnParams[1] + SpriteManager.spawnParams[3] >> 9;
                        short target = SaveManager.chanceTable[pickedIndex * 7 + 3 + i];
                        SpriteManager.spawnParams[0] = 32768;
                        SpriteManager.spawnParams[1] = 32768;
                        int frame = Battle.unitPortraits[target];
                        int frameResource = SpriteManager.soundHandles[28];
                        SpriteRenderer.drawSpriteListArrays(canvas, pickedX + offsetX, offsetY + 0, frame, 0, -1, 0, (byte[]) Assets.resources[frameResource], null, 0, null,
                                0, SpriteManager.spawnParams, 0);
                    }

                    // Transform 1 gives the y of the row's text from string table 475.
                    int resource = SpriteManager.soundHandles[28];
                    SpriteRenderer.loadFrameTransform(1, SpriteManager.spawnParams, 3777, (byte[]) Assets.resources[resource]);
                    int textY = SpriteManager.spawnParams[1] + SpriteManager.spawnParams[3] >> 9;
                    FontRenderer.drawIndexedText(canvas, 475, pickedIndex, pickedX, textY + 0, 15, 0, 2);
                }

                ComponentView panel = (ComponentView) ComponentRegistry.components[panelSlot];
                if (panel.templateId != 48) {
                    panel.loadComponent(48, SpriteManager.soundHandles);
                    panel.spriteIndex = 13;
                }
                break;
            }
            case 6: {
                int x = 858;
                int y = 32;
                if (!GameRenderer.isFixedResolution()) {
                    x = Dispatcher.scaleValue(798, 918, 1024, Dispatcher.scaleFactorX, SpriteRenderer.viewWidth);
                    y = Dispatcher.scaleValue(32, 32, 640, Dispatcher.scaleFactorY, SpriteRenderer.viewHeight);
                }

                ((ComponentView) ComponentRegistry.components[walletSlot]).draw(canvas, 0, x, y, ComponentRegistry.renderBuffer);
                Dispatcher.drawIcon(canvas, x, y, Battle.battleData);
                // The button sits in the middle of the area right of sideMargin, 80 px above the
                // bottom.
                int buttonX = (SpriteRenderer.screenWidth - sideMargin >> 1) + sideMargin;
                int buttonY = SpriteRenderer.screenHeight - 80;
                ComponentView panel = (ComponentView) ComponentRegistry.components[panelSlot];
                if (panel.templateId != 64) {
                    panel.loadComponent(64, SpriteManager.soundHandles);
                    panel.spriteIndex = 13;
                }

                drawUnitPanel(canvas, buttonX, buttonY);
                FontRenderer.drawIndexedTextCentered(canvas, 480, 50, SpriteRenderer.screenWidth >> 1, 80, 0, 0, 0);
                ((ComponentView) ComponentRegistry.components[centerSlot]).draw(canvas, 0, SpriteRenderer.screenWidth >> 1, 160, null);
                break;
            }
            default:
                break;
        }

        // Events 12 and 11 are drawn over the scene in every phase.
        SpriteManager.handleEvent(canvas, 12);
        SpriteManager.handleEvent(canvas, 11);
        if (showHud) {
            // The start button is drawn at a point just past the bottom-right corner;
            // drawUnitPanel still updates its fill and scale there.
            drawUnitPanel(canvas, SpriteRenderer.screenWidth + 1, SpriteRenderer.screenHeight + 1);
            drawHud(canvas);
        }

        // Overlay frames animate with frameCount, which update advances in phases 3 to 5.
        if (overlayFrame != -1) {
            int centerX = SpriteRenderer.screenWidth >> 1;
            int centerY = SpriteRenderer.screenHeight >> 1;
            int resource = SpriteManager.soundHandles[28];
            SpriteRenderer.drawSpriteList(canvas, centerX, centerY, overlayFrame, frameCount, -1, 0, (byte[]) Assets.resources[resource]);
        }

    }

    // Draws the start button, greyed out while the teams cannot start.
    private static void drawUnitPanel(GlDrawer canvas, int x, int y) {
        // The highlight buffer is used only while the surface is not scrolled, and is dropped
        // whenever the button is disabled.
        boolean highlight = Dispatcher.surface.scrollOffset == 0;
        ComponentView button = (ComponentView) ComponentRegistry.components[panelSlot];
        // gameMode 4 needs a unit with trait 0x10 on the enemy team. Other modes except 2 need one
        // on each team. gameMode 2 needs at least one active sprite.
        if (Battle.gameMode != 2) {
            if (Battle.gameMode == 4) {
                if (isClear(Battle.enemyTeam)) {
                    button.fillColor = -8355712;
                    highlight = false;
                } else {
                    button.fillColor = -1;
                }
            } else if (!isClear(Battle.allyTeam) && !isClear(Battle.enemyTeam)) {
                button.fillColor = -1;
            } else {
                button.fillColor = -8355712;
                highlight = false;
            }
        } else if (Battle.countActiveSprites() != 0 && (Battle.gameMode != 4 || SessionState.pendingPlayerId != -1)) {
            button.fillColor = -1;
        } else {
            button.fillColor = -8355712;
            highlight = false;
        }

        // While enabled, the button pulses: its x and y scales move in opposite directions around
        // 65536. Disabled, both stay at 65536.
        int pulse = FastMath.sinScaled(2048L, SpriteRenderer.savedLoopCount * 10);
        if (button.fillColor == -1) {
            button.transform[0] = 65536 + pulse;
            button.transform[1] = 65536 - pulse;
        } else {
            button.transform[0] = 65536;
            button.transform[1] = 65536;
        }

        button.draw(canvas, 0, x, y, highlight ? ComponentRegistry.renderBuffer : null);
    }

    /**
     * Ends the placement for each active unit (statusFlags bit 8) by crediting or counting it,
     * then taking it out of play. In gameMode 0 and 3 only the active team's units are removed;
     * other modes remove every active unit. refund decides whether active-team units not in state
     * 8 are credited back.
     */
    public static void updateUnits(boolean refund) {
        for (int i = 0; i < SpriteManager.sprites.length; i++) {
            if ((SpriteManager.sprites[i].statusFlags & 8) != 0) {
                if (SpriteManager.sprites[i].unitList == Battle.activeTeam) {
                    // spawnKind 8 units of the active team are not refunded. Outside gameMode 2,
                    // the int at offset 12 of their 17-byte record at 1424 grows by one, capped at
                    // 999, and the long at 1284 grows by one.
                    if (SpriteManager.sprites[i].state != 8) {
                        if (refund) {
                            // Kind 0 units are credited back through addToCounter and kind 1 units
                            // through addSlotCount; other kinds get no credit.
                            if (SpriteManager.sprites[i].kind == 0) {
                                SaveManager.addToCounter(SpriteManager.sprites[i].unitType, 1, false, Battle.battleData);
                            } else if (SpriteManager.sprites[i].kind == 1) {
                                SaveManager.addSlotCount(SpriteManager.sprites[i].unitType, 1, Battle.battleData);
                            }
                        }
                    } else if (Battle.gameMode != 2) {
                        int typeId = SpriteManager.sprites[i].unitType;
                        byte[] save = Battle.battleData;
                        int offset = typeId * 17 + 1436;
                        int count = SpriteRenderer.readIntLE(save, offset) + 1;
                        if (count >= 999) {
                            count = 999;
                        }
                        SpriteRenderer.writeIntLE(save, offset, count);
                        byte[] totals = Battle.battleData;
                        SpriteRenderer.writeLongLE(totals, 1284, SpriteRenderer.readLongLE(totals, 1284) + 1L);
                    }
                } else if (Battle.gameMode != 2 && Battle.gameMode != 1 && SpriteManager.sprites[i].state == 8) {
                    int typeId = SpriteManager.sprites[i].unitType;
                    byte[] save = Battle.battleData;
                    int offset = typeId * 17 + 1432;
                    SpriteRenderer.writeIntLE(save, offset, SpriteRenderer.readIntLE(save, offset) + 1);
                }

                // In gameMode 0 and 3, `continue` skips other-team units, so they stay in play.
                switch (Battle.gameMode) {
                    case 0:
                    case 3:
                        if (SpriteManager.sprites[i].unitList == Battle.activeTeam) {
                            break;
                        }
                        continue;
                    default:
                        break;
                }

                Unit sprite = SpriteManager.sprites[i];
                // Out of play means inUse 0, removal from the team list, and statusFlags bits 1
                // and 8 cleared, so later scans no longer count the unit as active.
                sprite.inUse = 0;
                Battle.removeUnit(sprite.unitList, sprite.index);
                sprite.statusFlags &= ~9;
            }
        }

    }

    // True when no unit of the team has trait 0x10.
    private static boolean isClear(int[] team) {
        // Each call also clears blocked.
        blocked = false;
        for (int i = 0; i < team.length; i++) {
            // Places holding -1 are empty and skipped; the first unit with the trait ends the
            // scan.
            if (team[i] != -1 && (SpriteManager.sprites[team[i]].flags & 0x10) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only in gameMode 0 with no route running: creates one mark component per active kind 0 unit
     * and records those units in markedUnits in the same order, starting at markSlotBase. Counting
     * first sizes the array exactly. drawBoard reads both under the same condition, so this must
     * run before it there. Under any other condition nothing changes.
     */
    public static void buildMarks() {
        int count = 0;
        if (Battle.gameMode == 0 && RoutePlayer.currentIndex == -1) {
            int total = 0;

            for (int i = 0; i < SpriteManager.sprites.length; i++) {
                if ((SpriteManager.sprites[i].statusFlags & 8) != 0 && SpriteManager.sprites[i].kind == 0) {
                    total++;
                }
            }

            markedUnits = new int[total];
            markSlotBase = ComponentRegistry.currentIndex + 1;

            for (int i = 0; i < SpriteManager.sprites.length; i++) {
                if ((SpriteManager.sprites[i].statusFlags & 8) != 0 && SpriteManager.sprites[i].kind == 0) {
                    ((ComponentView) ComponentRegistry.createComponent(147, SpriteManager.soundHandles, true)).spriteIndex = 196;
                    markedUnits[count] = i;
                    count++;
                }
            }
        }

    }

    /**
     * Applies board index from ItemCatalog.boardSizes (three values per board, columns then rows)
     * and leaves heading unchanged.
     */
    static void selectBoard(int index) {
        int sizeIndex = index * 3;
        setBoardSize(ItemCatalog.boardSizes[sizeIndex + 0], ItemCatalog.boardSizes[sizeIndex + 1]);
    }

    /**
     * Stores the size for both grids and lays them out in the 1024x640 layout. On scalable screens
     * each scroll offset is the scaled position minus the layout position. The scrolls are zeroed
     * first, so a fixed resolution keeps 0.
     */
    public static void setBoardSize(int cols, int rows) {
        boardCols = cols;
        boardRows = rows;
        pickCols = cols;
        pickRows = rows;
        scrollX = 0;
        panelScrollX = 0;
        scrollY = 0;
        if (Battle.gameMode == 2) {
            // gameMode 2 centres one board on x 512. boardY is (500 - rows * cellSize) >> 1,
            // because the shift binds after the minus. Worked example: 15 columns and 5 rows give
            // boardX 182 and boardY 140. The panel goes to 1024, 640, the layout's far corner.
            boardX = 512 - (boardCols * cellSize >> 1);
            boardY = 500 - boardRows * cellSize >> 1;
            panelX = 1024;
            panelY = 640;
            if (!GameRenderer.isFixedResolution()) {
                int scaledBoardX = boardX;
                int scaledPanelX = panelX;
                // Only wider screens rescale. factor is width/1024 in 8.8 fixed point, so a
                // 1280-wide screen gives 320, moves boardX from 182 to 227, and sets scrollX to
                // 45.
                if (SpriteRenderer.screenWidth > 1024) {
                    int factor = (SpriteRenderer.screenWidth << 8) / 1024;
                    scaledBoardX = scaledBoardX * factor >> 8;
                    scaledPanelX = scaledPanelX * factor >> 8;
                }

                scrollX = scaledBoardX - boardX;
                panelScrollX = scaledPanelX - panelX;
            }
        } else {
            // Outside gameMode 2 the board is centred on the first quarter of the width after
            // sideMargin, and the panel is the same layout moved right by half that width. Worked
            // example with margin 60 and 7 columns: width 964, boardX 60 + 241 - 132 = 169, panelX
            // 482 + 169 = 651.
            int width = 1024 - sideMargin;
            boardX = sideMargin + (width >> 2) - (boardCols >> 1) * cellSize;
            // Rows are centred on y 300 using whole half-grids, so an odd row count sits half a
            // cell low. For example, 5 rows start at 212 and end at 432.
            boardY = 300 - (boardRows >> 1) * cellSize;
            panelX = (width >> 1) + (sideMargin + (width >> 2) - (boardCols >> 1) * cellSize);
            panelY = 300 - (pickRows >> 1) * cellSize;
            if (!GameRenderer.isFixedResolution()) {
                int scaledBoardX = boardX;
                int scaledBoardY = boardY;
                int scaledPanelX = panelX;
                // Narrow screens only move the panel 44 px left; wider screens scale both x
                // origins by width/1024.
                if (SpriteRenderer.screenWidth < 1024) {
                    scaledPanelX -= 44;
                } else {
                    int factor = (SpriteRenderer.screenWidth << 8) / 1024;
                    scaledBoardX = scaledBoardX * factor >> 8;
                    scaledPanelX = scaledPanelX * factor >> 8;
                }

                // Screens taller than 640 scale boardY the same way to get scrollY, and the panel
                // uses the same scrollY.
                int scaledY = SpriteRenderer.screenHeight > 640
                        ? scaledBoardY * ((SpriteRenderer.screenHeight << 8) / 640) >> 8
                        : scaledBoardY;
                scrollX = scaledBoardX - boardX;
                panelScrollX = scaledPanelX - panelX;
                scrollY = scaledY - boardY;
            }
        }

    }

    /**
     * Draws both grids (team 0 on the board, team 1 on the panel) with background, frame,
     * checkerboard and player labels. It then draws the divider shade, the sorted scene, the tabs,
     * the start button, the card HUD, the unit marks and the wallet. Layout origins are turned
     * into screen positions with the scroll offsets once, at the top.
     */
    static void drawBoard(GlDrawer canvas) {
        int x = boardX + scrollX;
        int y = boardY + scrollY;
        int panelLeft = panelX + panelScrollX;
        int panelTop = panelY + scrollY;
        int gridWidth = boardCols * cellSize;
        int gridHeight = boardRows * cellSize;
        // dividerX is the screen midpoint of the area right of sideMargin, the same split update
        // and dropSelected use.
        int dividerX = sideMargin + (SpriteRenderer.screenWidth - sideMargin >> 1);
        int team = 0;
        while (team < 2) {
            int darkColor;
            int lightColor;
            int borderColor;
            int backColor;
            // Team 1 switches to the panel's size, origin and colours.
            if (team == 1) {
                gridWidth = pickCols * cellSize;
                gridHeight = pickRows * cellSize;
                darkColor = -1142054241;
                lightColor = -1141718338;
                borderColor = -927794;
                y = panelTop;
                x = panelLeft;
                backColor = -4516845;
            } else {
                darkColor = -1144664599;
                lightColor = -1146637352;
                borderColor = -2962222;
                backColor = -15002693;
            }

            // spawnParams is shared scratch; it is refilled before each draw call that takes it.
            SpriteManager.spawnParams[0] = backColor;
            SpriteManager.spawnParams[1] = backColor;
            SpriteManager.spawnParams[2] = backColor;
            SpriteManager.spawnParams[3] = backColor;
            int inset = 0;
            if (!GameRenderer.isFixedResolution() && SpriteRenderer.screenWidth < 1024) {
                inset = 2;
            }

            // gameMode 1 draws no labels above the grid, so its background does not reach the
            // extra 64 px upward that other modes cover.
            if (Battle.gameMode == 1) {
                int resource = SpriteManager.soundHandles[21];
                SpriteRenderer.drawTile(canvas, x - 16 + inset, y - 16, x + gridWidth + 16 - inset, y + gridHeight + 16 + 6, 171, 0,
                        (byte[]) Assets.resources[resource], 0, SpriteManager.spawnParams);
            } else {
                int resource = SpriteManager.soundHandles[21];
                SpriteRenderer.drawTile(canvas, x - 16 + inset, y - 16 - 64, x + gridWidth + 16 - inset, y + gridHeight + 16 + 6, 171, 0,
                        (byte[]) Assets.resources[resource], 0, SpriteManager.spawnParams);
            }

            SpriteManager.spawnParams[0] = borderColor;
            SpriteManager.spawnParams[1] = borderColor;
            SpriteManager.spawnParams[2] = borderColor;
            SpriteManager.spawnParams[3] = borderColor;
            SpriteManager.spawnParams[4] = 0;
            SpriteManager.spawnParams[5] = 0;
            SpriteManager.spawnParams[6] = 0;
            SpriteManager.spawnParams[7] = 65536;
            SpriteManager.spawnParams[8] = 65536;
            int leftInset = 0;
            int rightInset;
            if (!GameRenderer.isFixedResolution() && SpriteRenderer.screenWidth < 1024) {
                leftInset = 4;
                rightInset = 8;
            } else {
                rightInset = 0;
            }

            // The frame is inset one cell from each edge of the grid, with pixel adjustments that
            // differ on narrow scalable screens.
            if (Battle.gameMode != 1) {
                int left = cellSize + x + 12 - 2 + leftInset;
                int top = cellSize + y + 12 - 2 - 64;
                int right = x + gridWidth - cellSize + 4 - rightInset;
                int bottom = y + gridHeight - cellSize + 10;
                int resource = SpriteManager.soundHandles[24];
                SpriteRenderer.drawFramed(canvas, left, top, right, bottom, 64, 201, (byte[]) Assets.resources[resource], SpriteManager.spawnParams, 256);
            } else {
                int left = cellSize + x + 12 - 2 + leftInset;
                int top = cellSize + y + 12 - 2;
                int right = x + gridWidth - cellSize + 4 - rightInset;
                int bottom = y + gridHeight - cellSize + 10;
                int resource = SpriteManager.soundHandles[24];
                SpriteRenderer.drawFramed(canvas, left, top, right, bottom, 64, 201, (byte[]) Assets.resources[resource], SpriteManager.spawnParams, 256);
            }

            int centerX = x + (gridWidth >> 1);
            int centerY = y + (gridHeight >> 1);
            // The background sprite from resource 29 is centred on the grid and uses frame
            // heading.
            SpriteManager.spawnParams[0] = 43690;
            SpriteManager.spawnParams[1] = 43690;
            SpriteManager.spawnParams[2] = 851968;
            SpriteManager.spawnParams[3] = centerX;
            SpriteManager.spawnParams[4] = centerY;
            int backgroundResource = SpriteManager.soundHandles[29];
            SpriteRenderer.drawSpriteListArrays(canvas, centerX, centerY, 0, heading, -1, 0, (byte[]) Assets.resources[backgroundResource], null, 0, SpriteManager.spawnParams, 2,
                    SpriteManager.spawnParams, 0);

            // Checkerboard cells, row by row; the last row finishes with the team's labels.
            int cellX = 0;
            int cellY = 0;
            // rowLight holds the colour the next row starts with. Row 0 starts light, row 1 dark,
            // row 2 light and so on, so vertically adjacent cells always differ, whatever the
            // column count.
            boolean rowLight = false;
            boolean light = true;
            while (true) {
                if (cellX >= gridWidth) {
                    boolean nextRowLight = !rowLight;
                    cellX = 0;
                    cellY += cellSize;
                    // After the last row the labels are drawn, x is moved, and the break leaves
                    // the inner loop so the outer loop starts the next team.
                    if (cellY >= gridHeight) {
                        int labelX = x + (gridWidth >> 1);
                        if (Battle.gameMode != 1) {
                            int resource = SpriteManager.soundHandles[21];
                            SpriteRenderer.drawSpriteList(canvas, labelX, y - 42, 177, team, -1, 0, (byte[]) Assets.resources[resource]);
                        }
                        SpriteManager.spawnParams[0] = 45875;
                        SpriteManager.spawnParams[1] = 45875;
                        if (Battle.gameMode != 1) {
                            if (team == 0) {
                                // Team 0 in gameMode 0 shows the local player's avatar (save byte
                                // 11) and name. In other modes the name depends on side: the local
                                // name, the pending session name with its level, or the stage's
                                // stored name.
                                if (Battle.gameMode == 0) {
                                    byte avatar = SaveManager.saveData[11];
                                    int resource = SpriteManager.soundHandles[25];
                                    SpriteRenderer.drawSpriteListArrays(canvas, labelX - 86, y - 39, 313, avatar, -1, 0, (byte[]) Assets.resources[resource], null, 0,
                                            null, 0, SpriteManager.spawnParams, 0);
                                    FontRenderer.drawText(canvas, SaveManager.playerName, 0, SaveManager.playerName.length(), labelX - 50, y - 80, 14);
                                } else {
                                    int avatar = Battle.slotData[0][0];
                                    int resource = SpriteManager.soundHandles[25];
                                    SpriteRenderer.drawSpriteListArrays(canvas, labelX - 86, y - 39, 313, avatar, -1, 0, (byte[]) Assets.resources[resource], null,
                                            0, null, 0, SpriteManager.spawnParams, 0);
                                    int iconResource = SpriteManager.soundHandles[24];
                                    SpriteRenderer.drawSpriteList(canvas, labelX + 16, y - 10, 4930, 0, -1, 0, (byte[]) Assets.resources[iconResource]);
                                    if (side == 0) {
                                        FontRenderer.drawText(canvas, SaveManager.playerName, 0, SaveManager.playerName.length(), labelX - 50, y - 80, 14);
                                        int base = Battle.currentStage * 742;
                                        Dispatcher.drawValueIcon(canvas, labelX - 20, y - 10, SaveManager.slotBuffer[base + 62]);
                                    } else if (SessionState.pendingPlayerName != null) {
                                        FontRenderer.drawText(canvas, SessionState.pendingPlayerName, 0, SessionState.pendingPlayerName.length(), labelX - 50,
                                                y - 80, 14);
                                        Dispatcher.drawValueIcon(canvas, labelX - 20, y - 10, SessionState.pendingLevel);
                                    } else {
                                        String name = SaveManager.playerNames[Battle.currentStage];
                                        int base = Battle.currentStage * 742;
                                        Dispatcher.drawValueIcon(canvas, labelX - 20, y - 10, SaveManager.slotBuffer[base + 62]);
                                        if (name != null) {
                                            FontRenderer.drawText(canvas, name, 0, name.length(), labelX - 50, y - 80, 14);
                                        }
                                    }
                                }
                                int resource = SpriteManager.soundHandles[24];
                                SpriteRenderer.drawSpriteList(canvas, labelX - 70, y - 64, 5115, 0, -1, 0, (byte[]) Assets.resources[resource]);
                            } else {
                                // Team 1 in gameMode 0 takes both its avatar and its name index
                                // from slotData[1][0]. The name comes from string table 463 and is
                                // right-aligned at labelX + 60.
                                if (Battle.gameMode == 0) {
                                    int avatar = Battle.slotData[1][0];
                                    int resource = SpriteManager.soundHandles[30];
                                    SpriteRenderer.drawSpriteListArrays(canvas, labelX + 100, y - 39, 146, avatar, -1, 2, (byte[]) Assets.resources[resource], null,
                                            0, null, 0, SpriteManager.spawnParams, 0);
                                    int nameIndex = Battle.slotData[1][0];
                                    int nameRight = labelX + 60;
                                    int nameY = y - 80;
                                    if (FontRenderer.selectStringTable(463)) {
                                        FontRenderer.drawStringIndex(canvas, nameIndex, nameRight - FontRenderer.getStringWidth(14, nameIndex), nameY, 0, 65536, 14);
                                    }
                                } else {
                                    int avatar = Battle.slotData[1][0];
                                    int resource = SpriteManager.soundHandles[25];
                                    SpriteRenderer.drawSpriteListArrays(canvas, labelX + 100, y - 39, 313, avatar, -1, 2, (byte[]) Assets.resources[resource], null,
                                            0, null, 0, SpriteManager.spawnParams, 0);
                                    if (side == 1) {
                                        // drawText with a null canvas is called only for its
                                        // return value. Subtracting it makes the name end near
                                        // labelX + 60, as in the gameMode 0 branch.
                                        int nameX = labelX - FontRenderer.drawText(null, SaveManager.playerName, 0, SaveManager.playerName.length(), 0, 0, 14);
                                        FontRenderer.drawText(canvas, SaveManager.playerName, 0, SaveManager.playerName.length(), nameX + 60, y - 80, 14);
                                    } else if (SessionState.pendingPlayerName != null) {
                                        int nameX = labelX - FontRenderer.drawText(null, SessionState.pendingPlayerName, 0,
                                                SessionState.pendingPlayerName.length(), 0, 0, 14);
                                        FontRenderer.drawText(canvas, SessionState.pendingPlayerName, 0, SessionState.pendingPlayerName.length(), nameX + 60,
                                                y - 80, 14);
                                    } else {
                                        String name = SaveManager.playerNames[Battle.currentStage];
                                        if (name != null) {
                                            int nameX = labelX - FontRenderer.drawText(null, name, 0, name.length(), 0, 0, 14);
                                            FontRenderer.drawText(canvas, name, 0, name.length(), nameX + 60, y - 80, 14);
                                        }
                                    }
                                    int iconResource = SpriteManager.soundHandles[24];
                                    SpriteRenderer.drawSpriteList(canvas, labelX + 4, y - 10, 4930, 0, -1, 0, (byte[]) Assets.resources[iconResource]);
                                    // gameMode 4 shows the battleData int at 1324; other modes
                                    // show byte 62 of the current stage's enemy half.
                                    if (Battle.gameMode == 4) {
                                        Dispatcher.drawValueIcon(canvas, labelX - 20, y - 10, SpriteRenderer.readIntLE(Battle.battleData, 1324));
                                    } else {
                                        int base = Battle.currentStage * 742 + 371;
                                        Dispatcher.drawValueIcon(canvas, labelX - 20, y - 10, SaveManager.slotBuffer[base + 62]);
                                    }
                                }
                                int resource = SpriteManager.soundHandles[24];
                                SpriteRenderer.drawSpriteList(canvas, labelX + 90, y - 64, 5115, 0, -1, 0, (byte[]) Assets.resources[resource]);
                            }
                        }
                        // From gameMode 3 up, unless stageId is 4, the local player's grid gets
                        // the marker component, whose posX and posY are updated to where it was
                        // drawn. A team with slotData[team][2] >= 0 also shows that frame at the
                        // same spot.
                        if (Battle.gameMode >= 3) {
                            if (team == 0) {
                                if (Battle.stageId != 4) {
                                    if (side == 0) {
                                        ComponentView marker = (ComponentView) ComponentRegistry.components[markerSlot];
                                        marker.draw(canvas, 0, labelX + 180, y - 40, Dispatcher.surface.scrollOffset == 0 ? ComponentRegistry.renderBuffer : null);
                                        marker.posX = labelX + 180;
                                        marker.posY = y - 40;
                                    }
                                    if (Battle.slotData[team][2] >= 0) {
                                        int markX = SpriteRenderer.originX + labelX + 180;
                                        int markY = SpriteRenderer.originY + y - 40;
                                        int frame = Battle.slotData[team][2];
                                        int resource = SpriteManager.soundHandles[19];
                                        SpriteRenderer.drawSpriteList(canvas, markX, markY, 328, frame, -1, 0, (byte[]) Assets.resources[resource]);
                                    }
                                }
                            } else if (Battle.stageId != 4) {
                                if (side == 1) {
                                    ComponentView marker = (ComponentView) ComponentRegistry.components[markerSlot];
                                    marker.draw(canvas, 0, labelX - 165, y - 40, Dispatcher.surface.scrollOffset == 0 ? ComponentRegistry.renderBuffer : null);
                                    marker.posX = labelX - 165;
                                    marker.posY = y - 40;
                                }
                                if (Battle.slotData[team][2] >= 0) {
                                    int markX = SpriteRenderer.originX + labelX - 165;
                                    int markY = SpriteRenderer.originY + y - 40;
                                    int frame = Battle.slotData[team][2];
                                    int resource = SpriteManager.soundHandles[19];
                                    SpriteRenderer.drawSpriteList(canvas, markX, markY, 328, frame, -1, 0, (byte[]) Assets.resources[resource]);
                                }
                            }
                        }
                        x = team == 1 ? x - 20 : gridWidth + 20 + x;
                        team++;
                        break;
                    }
                    light = rowLight;
                    rowLight = nextRowLight;
                }
                if (light) {
                    GlDrawer.setColor(canvas, lightColor);
                } else {
                    GlDrawer.setColor(canvas, darkColor);
                }
                GlDrawer.drawQuad(canvas, x + cellX, y + cellY, cellSize, cellSize);
                light = !light;
                cellX += cellSize;
            }
        }
        // The half that is not the local side is shaded: the right half for side 0, the left
        // otherwise.
        if (Battle.gameMode >= 3) {
            if (side == 0) {
                GlDrawer.drawQuadColors(canvas, dividerX, 0, SpriteRenderer.screenWidth - dividerX + 1, SpriteRenderer.screenHeight, 0, 0, -2140602368, -2140602368);
            } else {
                GlDrawer.drawQuadColors(canvas, 0, 0, dividerX, SpriteRenderer.screenHeight, -2147474604, -2147474604, 0, 0);
            }
        }
        DrawOrder.drawSorted(canvas, DrawOrder.drawCount);
        int menuX = 40;
        int menuY = 80;
        if (!GameRenderer.isFixedResolution()) {
            menuX = Dispatcher.scaleValue(40, 40, 1024, Dispatcher.scaleFactorX, SpriteRenderer.viewWidth);
            menuY = Dispatcher.scaleValue(80, 80, 640, Dispatcher.scaleFactorY, SpriteRenderer.viewHeight);
        }
        // Tabs are stacked down the left: menuSlotBase + 2, then + 1, then + 3. Tab 0 is not drawn
        // here.
        int firstTabY = menuY + 80;
        ((ComponentView) ComponentRegistry.components[menuSlotBase + 2]).draw(canvas, 0, menuX, firstTabY, Dispatcher.surface.scrollOffset == 0 ? ComponentRegistry.renderBuffer : null);
        int secondTabY = firstTabY + 80 + 20;
        ((ComponentView) ComponentRegistry.components[menuSlotBase + 1]).draw(canvas, 0, menuX, secondTabY, Dispatcher.surface.scrollOffset == 0 ? ComponentRegistry.renderBuffer : null);
        ((ComponentView) ComponentRegistry.components[menuSlotBase + 3]).draw(canvas, 0, menuX, secondTabY + 80 + 5, Dispatcher.surface.scrollOffset == 0 ? ComponentRegistry.renderBuffer : null);
        drawUnitPanel(canvas, SpriteRenderer.screenWidth - 80, SpriteRenderer.screenHeight - 80);
        drawHud(canvas);
        // Same condition as buildMarks, which filled markedUnits and created its components.
        if (Battle.gameMode == 0 && RoutePlayer.currentIndex == -1) {
            for (int i = 0; i < markedUnits.length; i++) {
                Unit unit = SpriteManager.sprites[markedUnits[i]];
                ComponentView mark = (ComponentView) ComponentRegistry.components[markSlotBase + i];
                // screenX and screenY are 8.8 fixed point, hence the shift right by 8.
                int markX = unit.screenX >> 8;
                int markY = unit.screenY >> 8;
                mark.transform[0] = 43690;
                mark.transform[1] = 43690;
                mark.draw(canvas, 0, markX, markY, Dispatcher.surface.scrollOffset == 0 ? ComponentRegistry.renderBuffer : null);
            }
        }
        int walletX = SpriteRenderer.screenWidth - 190;
        ((ComponentView) ComponentRegistry.components[walletSlot]).draw(canvas, 0, walletX, 32, ComponentRegistry.renderBuffer);
        Dispatcher.drawIcon(canvas, walletX, 32, Battle.battleData);
        // The centre icon is drawn only when a stage is set (stageId not -1).
        if (Battle.stageId != -1) {
            HudRenderer.drawCenteredIcon(canvas, sideMargin + (SpriteRenderer.screenWidth - sideMargin >> 1), 26);
        }
    }

    /**
     * Drops markedUnits; this method leaves the mark components themselves untouched.
     */
    public static void clearMarks() {
        markedUnits = null;
    }

    /**
     * Takes out of play each active unit whose posX (8.8 fixed point) is at or left of limitX,
     * which must be in the same units. It uses the same three steps as updateUnits.
     */
    public static void removeDead(int limitX) {
        for (int i = 0; i < SpriteManager.sprites.length; i++) {
            if ((SpriteManager.sprites[i].statusFlags & 8) != 0 && SpriteManager.sprites[i].posX <= limitX) {
                Unit sprite = SpriteManager.sprites[i];
                sprite.inUse = 0;
                Battle.removeUnit(sprite.unitList, sprite.index);
                sprite.statusFlags &= ~9;
            }
        }

    }

    // Draws the paged card list of the current mode with its arrows and page dots.
    private static void drawHud(GlDrawer canvas) {
        int arrowOffsetY;
        int rowOffset;
        int visible;
        int titleFrame;
        int cardOffsetY;
        int iconOffsetX;
        int iconOffsetY;
        int total;
        int titleAnim;
        int titleResource;
        // Per-mode layout table. Modes 0 and 1 draw scaled cards with a title from resource 21;
        // modes 2 and 3 draw full-size cards with title frame 2058 from resource 28; any other
        // mode shows nothing. total, the number of card places, is 18, 14, 17 and 30 for modes 0
        // to 3.
        if (mode == 0) {
            SpriteManager.spawnParams[0] = 36044;
            SpriteManager.spawnParams[1] = 36044;
            titleAnim = mode;
            arrowOffsetY = 0;
            rowOffset = 40;
            visible = 3;
            titleFrame = 99;
            cardOffsetY = -20;
            iconOffsetX = 0;
            iconOffsetY = -50;
            total = 18;
            titleResource = 21;
        } else if (mode == 1) {
            SpriteManager.spawnParams[0] = 36044;
            SpriteManager.spawnParams[1] = 36044;
            titleAnim = mode;
            arrowOffsetY = 0;
            rowOffset = 40;
            visible = 3;
            titleFrame = 99;
            cardOffsetY = -20;
            iconOffsetX = 0;
            iconOffsetY = -50;
            total = 14;
            titleResource = 21;
        } else if (mode == 2) {
            SpriteManager.spawnParams[0] = 65536;
            SpriteManager.spawnParams[1] = 65536;
            arrowOffsetY = -24;
            rowOffset = -22;
            visible = 3;
            titleFrame = 2058;
            cardOffsetY = 0;
            iconOffsetX = 4;
            iconOffsetY = -19;
            total = 17;
            titleAnim = 2;
            titleResource = 28;
        } else if (mode == 3) {
            SpriteManager.spawnParams[0] = 65536;
            SpriteManager.spawnParams[1] = 65536;
            arrowOffsetY = -24;
            rowOffset = -22;
            visible = 3;
            titleFrame = 2058;
            cardOffsetY = 0;
            iconOffsetX = 0;
            iconOffsetY = -24;
            total = 30;
            titleAnim = 2;
            titleResource = 28;
        } else {
            titleResource = 0;
            arrowOffsetY = 0;
            rowOffset = 0;
            visible = 0;
            titleAnim = 0;
            titleFrame = 0;
            cardOffsetY = 0;
            iconOffsetX = 0;
            iconOffsetY = 0;
            total = 0;
        }
        // Worked example: with visible 3, the first card sits 160 px left of centre and the others
        // follow 160 px apart.
        SpriteManager.spawnParams[2] = 16384000;
        int cardX = (SpriteRenderer.screenWidth >> 1) - ((visible - 1) * 160 >> 1) + 0;
        int buttonY = SpriteRenderer.screenHeight - 210 + rowOffset;
        // Lists 0 and 1 show the button that switches to the other list. List 0 hides it in stage
        // 5 and shows sprite 5236 while settings[4] is 0.
        if (mode == 0 || mode == 1) {
            if (mode != 0) {
                ((ComponentView) ComponentRegistry.components[slotA]).draw(canvas, 0, cardX - 150, SpriteRenderer.screenHeight - 65, Dispatcher.surface.scrollOffset == 0 ? ComponentRegistry.renderBuffer : null);
            } else {
                if (Battle.stageId != 5) {
                    ((ComponentView) ComponentRegistry.components[slotB]).draw(canvas, 0, cardX - 150, SpriteRenderer.screenHeight - 65, Dispatcher.surface.scrollOffset == 0 ? ComponentRegistry.renderBuffer : null);
                }
                if (ItemCatalog.settings[4] == 0) {
                    int resource = SpriteManager.soundHandles[24];
                    SpriteRenderer.drawSpriteList(canvas, cardX - 175, buttonY + 120, 5236, 0, -1, 0, (byte[]) Assets.resources[resource]);
                }
            }
        }
        int titleX = (SpriteRenderer.screenWidth >> 1) + 0;
        int titleY = SpriteRenderer.screenHeight + rowOffset;
        int titleResourceId = SpriteManager.soundHandles[titleResource];
        SpriteRenderer.drawSpriteList(canvas, titleX, titleY, titleFrame, titleAnim, -1, 0, (byte[]) Assets.resources[titleResourceId]);
        int cardY = SpriteRenderer.screenHeight - 60 - 10;
        short iconResource = (short) titleResource;
        int iconFrame = 0;
        // The loop stops after three places or at the list end. An empty place (-1) is skipped
        // without moving cardX, while the component index still follows i.
        for (int i = 0; i < visible && pageStart + i < total; i++) {
            if (slotGrid[mode][pageStart + i] != -1) {
                // stock comes from Dispatcher.getUnitCost. Above 0, the card shows "x" and that
                // count, and dropSelected takes one from the counter. Otherwise lists 0 and 1 show
                // the price from getUnitValue.
                int stock = Dispatcher.getUnitCost(mode, slotGrid[mode][pageStart + i]);
                ComponentView card = (ComponentView) ComponentRegistry.components[cardSlotBase + i];
                int cardResource = 1;
                // Icon source per list: list 1 uses bonusTable; list 0 uses the unit sprite table
                // through chanceTable column 0; list 2 uses buttonLayouts offset by settings[3];
                // list 3 uses the unit portrait.
                if (mode == 1) {
                    int id = slotGrid[mode][pageStart + i];
                    iconFrame = SaveManager.bonusTable[id * 20 + 2];
                    iconResource = 22;
                    cardResource = 1;
                } else if (mode == 0) {
                    int id = slotGrid[mode][pageStart + i];
                    short row = SaveManager.chanceTable[id * 7 + 0];
                    iconFrame = Battle.animationTable[Battle.unitSprites[row * 20 + 0]];
                    int sameId = slotGrid[mode][pageStart + i];
                    short sameRow = SaveManager.chanceTable[sameId * 7 + 0];
                    iconResource = Battle.unitSprites[sameRow * 20 + 1];
                    cardResource = 1;
                } else if (mode == 2) {
                    iconFrame = Battle.buttonLayouts[slotGrid[mode][pageStart + i] + ItemCatalog.settings[3]];
                    iconResource = 28;
                    cardResource = 49;
                } else if (mode == 3) {
                    iconFrame = Battle.unitPortraits[slotGrid[mode][pageStart + i]];
                    iconResource = 28;
                    cardResource = 50;
                    // List 3 cards get a label from table 477 only once their component animation
                    // has finished.
                    if (Collision.isAnimationDone(card.canvas)) {
                        card.label0Table = 477;
                        card.setLabel(slotGrid[mode][pageStart + i], 1, 0);
                        iconResource = 28;
                        cardResource = 50;
                    } else {
                        card.label0Table = -1;
                    }
                }
                // A template change resets spriteIndex to 12, which tapAction does not act on;
                // update reads card presses from pressedIndex instead.
                if (card.templateId != cardResource) {
                    card.loadComponent(cardResource, SpriteManager.soundHandles);
                    card.spriteIndex = 12;
                }
                // Cards grow through stepZoom until transform[2] reaches 256.
                if (card.transform[2] < 256) {
                    SpriteRenderer.stepZoom(card.transform);
                }
                // The highlight buffer is used only when nothing is scrolled and Overlay.activeId
                // is -1.
                card.draw(canvas, 0, cardX, cardY + rowOffset + cardOffsetY, Dispatcher.surface.scrollOffset == 0 && Overlay.activeId == -1 ? ComponentRegistry.renderBuffer : null);
                // The fill is set after the card is drawn, so it reaches the icon below in the
                // same call and the card on the next one.
                if (Battle.gameMode != 1) {
                    if (stock > 0) {
                        card.fillColor = -1;
                    } else {
                        card.fillColor = -8355712;
                    }
                } else {
                    card.fillColor = -1;
                    // In gameMode 1 cards are not dimmed by stock. Instead, bit 0 of save byte
                    // 1360 + id (list 0) or 3600 + id (list 1) must be set, or the card is dimmed.
                    if (Battle.gameMode == 1) {
                        if (mode == 0) {
                            int id = slotGrid[mode][pageStart + i];
                            if ((SaveManager.saveData[id + 1360] & 1) == 0) {
                                card.fillColor = -8355712;
                            }
                        } else if (mode == 1) {
                            int id = slotGrid[mode][pageStart + i];
                            if ((SaveManager.saveData[id + 3600] & 1) == 0) {
                                card.fillColor = -8355712;
                            }
                        }
                    }
                }
                card.posX = cardX;
                card.posY = cardY + rowOffset;
                int iconY = card.posY + card.extraOffset;
                SpriteManager.spawnParams[3] = cardX;
                SpriteManager.spawnParams[4] = iconY;
                SpriteManager.spawnParams[5] = card.fillColor;
                SpriteManager.spawnParams[6] = card.fillColor;
                SpriteManager.spawnParams[7] = card.fillColor;
                SpriteManager.spawnParams[8] = card.fillColor;
                int iconResourceId = SpriteManager.soundHandles[iconResource];
                SpriteRenderer.drawSpriteListArrays(canvas, cardX + iconOffsetX, iconY + iconOffsetY, iconFrame, 0, 1, 0, (byte[]) Assets.resources[iconResourceId], SpriteManager.spawnParams, 5,
                        SpriteManager.spawnParams, 2, SpriteManager.spawnParams, 0);
                if (Battle.gameMode != 1) {
                    if (stock > 0) {
                        if (mode != 2) {
                            int width = FontRenderer.drawInt(null, stock, 0, 0, 2, -1, 2);
                            FontRenderer.drawChar(canvas, 'x', cardX + 11 - (width >> 1), iconY - 110, 2, -1, true);
                            FontRenderer.drawInt(canvas, stock, cardX + 25 - (width >> 1), iconY - 110, 2, -1, 2);
                        }
                    } else if (mode != 2 && mode != 3) {
                        int price = Dispatcher.getUnitValue(mode, slotGrid[mode][pageStart + i]);
                        int width = FontRenderer.drawInt(null, price, 0, 0, 0, -1, 2);
                        int resource = SpriteManager.soundHandles[24];
                        SpriteRenderer.drawSpriteList(canvas, cardX + width, iconY - 16, 151, 2, 1, 0, (byte[]) Assets.resources[resource]);
                        FontRenderer.drawInt(canvas, price, cardX - width + 24, iconY - 30, 0, -1, 2);
                    }
                }
                // The badge shows for stocked cards of list 0 outside gameMode 1, and for stocked
                // cards of list 2.
                if ((mode == 0 && Battle.gameMode != 1 || mode == 2) && stock > 0) {
                    ((ComponentView) ComponentRegistry.components[cardBadgeSlotBase + i]).draw(canvas, 0, cardX - 48, cardY + rowOffset + cardOffsetY - 72, Dispatcher.surface.scrollOffset == 0 ? ComponentRegistry.renderBuffer : null);
                }
                cardX += 160;
            }
        }
        // The dragged unit's ghost is drawn over the cards.
        if (selected != -1) {
            SpriteManager.sprites[selected].drawGhost(canvas);
        }
        int arrowCenterX = (SpriteRenderer.screenWidth >> 1) + 0;
        int arrowY = SpriteRenderer.screenHeight - 96;
        // An arrow appears only when a page exists in its direction. tapAction moves pageStart by
        // 3 without a range check of its own.
        if (pageStart > 0) {
            ((ComponentView) ComponentRegistry.components[arrowSlotBase]).draw(canvas, 0, arrowCenterX - (visible * 160 >> 1) - 24, arrowY + 24 + arrowOffsetY, Dispatcher.surface.scrollOffset == 0 ? ComponentRegistry.renderBuffer : null);
        }
        if (pageStart + visible < total) {
            ((ComponentView) ComponentRegistry.components[arrowSlotBase + 1])
                    .draw(canvas, 0, (visible * 160 >> 1) + arrowCenterX + 24, arrowY + 24 + arrowOffsetY, Dispatcher.surface.scrollOffset == 0 ? ComponentRegistry.renderBuffer : null);
        }
        ComponentView bottom = (ComponentView) ComponentRegistry.components[bottomSlot];
        bottom.draw(canvas, 0, bottom.posX, bottom.posY, Dispatcher.surface.scrollOffset == 0 ? ComponentRegistry.renderBuffer : null);
        // pages is total / visible rounded up: 18 gives 6, 14 gives 5, 17 gives 6 and 30 gives 10.
        // The current dot is pageStart / visible.
        int pages = total / visible;
        if (total - pages * visible != 0) {
            pages++;
        }
        int dotX = (SpriteRenderer.screenWidth >> 1) - (pages * 24 >> 1);
        int dotY = SpriteRenderer.screenHeight - 14;
        for (int page = 0; page < pages; page++) {
            int dotFrame = page == pageStart / visible ? 0 : 1;
            int resource = SpriteManager.soundHandles[24];
            SpriteRenderer.drawSpriteList(canvas, dotX, dotY, 5780, dotFrame, 1, 0, (byte[]) Assets.resources[resource]);
            dotX += 24;
        }
    }

    /**
     * Frees the card lists and zeroes the scrolls. init must run again before drawHud or update
     * read slotGrid.
     */
    static void release() {
        slotGrid = null;
        scrollX = 0;
        panelScrollX = 0;
        scrollY = 0;
    }

    /**
     * Per-frame input and state step. It reads the pointer flags into one touch point and clamps
     * it to the local side, then moves or drops the dragged unit and hit-tests a press. After that
     * it starts a drag from a card, applies the current tab, sets unit facing and, in gameMode 2,
     * advances the phase machine.
     */
    static void update() {
        int index = 0;
        // Flag bits as used here: 1 is a release (X0/Y0), 2 a press, 8 another event read from
        // X1/Y1 while nothing is dragged, and 4 a drag (X2/Y2).
        int flags = PointerTracker.getFlags();
        // State flag 0x40 drops any dragged unit at once, before input is read.
        if ((GameSurfaceView.stateFlags & 0x40) != 0 && selected != -1) {
            dropSelected();
        }

        boolean refund;
        // refund is used only by tab 1: removed units are credited back in gameMode 0 and from 3
        // up, not in 1 or 2.
        if (Battle.gameMode == 0 || Battle.gameMode >= 3 || Battle.gameMode == 5) {
            refund = true;
        } else {
            refund = false;
        }

        int dividerX;
        // gameMode 2 uses the layout width 1024 as the divider, so the whole board is one side.
        // Worked example: a 1024-wide screen with margin 60 gives 60 + 482 = 542.
        if (Battle.gameMode == 2) {
            dividerX = 1024;
        } else {
            dividerX = sideMargin + (SpriteRenderer.screenWidth - sideMargin >> 1);
        }

        int touchY;
        int touchX;
        if ((flags & 1) != 0) {
            touchX = PointerTracker.getX0();
            int releaseY = PointerTracker.getY0();
            lastTouchY = SpriteRenderer.screenHeight;
            // The unit is held two cells (88 px) above the finger. After a release, drops are
            // allowed down to 140 px from the bottom.
            touchY = releaseY - (cellSize << 1);
            lastTouchYLimit = SpriteRenderer.screenHeight - 140;
        } else {
            // A press or bit 8 gives a point only while nothing is dragged, and only a press
            // updates lastTouchY.
            if (selected == -1 && (flags & 0xa) != 0) {
                touchX = PointerTracker.getX1();
                touchY = PointerTracker.getY1();
                if ((flags & 2) != 0) {
                    lastTouchY = touchY;
                }
            } else {
                // -1 means there is no pointer point this frame, so the clamp and hit test below
                // are skipped.
                touchX = -1;
                touchY = -1;
            }
            if ((flags & 4) != 0) {
                touchX = PointerTracker.getX2();
                int dragY = PointerTracker.getY2();
                // deltaY > 0 means the drag moved down since the previous event.
                int deltaY = dragY - lastTouchY;
                lastTouchY = dragY;
                touchY = dragY - (cellSize << 1);
                lastTouchYLimit = SpriteRenderer.screenHeight - 70;
                // Dragging down past the limit is treated as a release.
                if ((cellSize << 1) + touchY > lastTouchYLimit && deltaY > 0) {
                    // touchY goes back to the finger position and flags becomes a plain release,
                    // so the drop below runs in this same frame. PointerTracker is also reset.
                    touchY = (cellSize << 1) + touchY;
                    flags = 1;
                    PointerTracker.reset();
                }
            }
        }

        if (--cooldown < 0) {
            cooldown = 0;
        }

        boolean onOwnSide;
        if (touchX != -1) {
            // Side 0 clamps the point to one pixel left of the divider, side 1 to one pixel right.
            // onOwnSide is false only when the point was clamped, which stops tabs 1 and 2 from
            // acting. Side 2 is never clamped.
            if (side == 0) {
                if (touchX > dividerX) {
                    touchX = dividerX - 1;
                    onOwnSide = false;
                } else {
                    onOwnSide = true;
                }
            } else if (side == 1 && touchX < dividerX) {
                touchX = dividerX + 1;
                onOwnSide = false;
            } else {
                onOwnSide = true;
            }

            EffectManager.triggerCollisions(touchX, touchY);
            // While dragging, the unit follows the clamped point, so it stays on the local side.
            if (selected != -1 && touchX != -1) {
                snapToCell(touchX, touchY);
                SpriteManager.sprites[selected].updatePosition();
            }

            if ((flags & 1) != 0) {
                if (selected != -1) {
                    dropSelected();
                }
            } else if (selected == -1 && (Battle.gameMode != 2 || phase == 6 || phase == 2) && (flags & 2) != 0) {
                if (phase == 6) {
                    // Phase 6 moves the point 48 px down and doubles the hit width.
                    touchY += 48;
                }

                int found = 0;
                while (true) {
                    if (found >= SpriteManager.sprites.length) {
                        found = -1;
                        break;
                    }

                    // Candidates are active units that are not kind 3 and not in state 8; in
                    // gameMode 2 phase 6 only unitType 3 counts. The first match in sprite order
                    // wins. The box is width by height around screenX/screenY, with the right and
                    // bottom edges inclusive.
                    if ((SpriteManager.sprites[found].statusFlags & 8) != 0 && SpriteManager.sprites[found].kind != 3
                            && SpriteManager.sprites[found].state != 8 && (phase != 6 || Battle.gameMode != 2 || SpriteManager.sprites[found].unitType == 3)) {
                        int halfWidth = SpriteManager.sprites[found].width >> 1;
                        int halfHeight = SpriteManager.sprites[found].height >> 1;
                        if (phase == 6) {
                            halfWidth <<= 1;
                        }

                        if ((SpriteManager.sprites[found].screenX >> 8) + halfWidth >= touchX && (SpriteManager.sprites[found].screenY >> 8) + halfHeight >= touchY
                                && (SpriteManager.sprites[found].screenX >> 8) - halfWidth < touchX && (SpriteManager.sprites[found].screenY >> 8) - halfHeight < touchY) {
                            break;
                        }
                    }

                    found++;
                }

                // hoverUnit becomes -1 when nothing was hit. A hit saves the unit's position, so a
                // failed move can put it back.
                hoverUnit = found;
                if (found != -1) {
                    savedX = SpriteManager.sprites[hoverUnit].posX;
                    savedY = SpriteManager.sprites[hoverUnit].posY;
                }
            }
        } else {
            onOwnSide = true;
        }

        // A press on a card takes a new one of its list's id into the drag; the stock is spent or
        // the price paid when it is dropped (dropSelected).
        int card = ComponentRegistry.pressedIndex - cardSlotBase;
        // Only the first three card components count, and only when the place on the current page
        // is not empty.
        if ((flags & 2) != 0 && selected == -1 && touchX != -1 && card >= 0 && card < 3 && slotGrid[mode][pageStart + card] != -1) {
            // spawn gets the list's id, mode as the kind, and a point one cell up and left of the
            // shifted touch. If spawn returns -1, nothing is selected.
            int spawned = SpriteManager.spawn(slotGrid[mode][pageStart + card], mode, touchX - cellSize, touchY - cellSize);
            if (spawned != -1) {
                selected = hoverUnit = spawned;
                fromStock = true;
            }
        }

        for (int i = 0; i < 4; i++) {
            ComponentView tab = (ComponentView) ComponentRegistry.components[menuSlotBase + i];
            // The current tab gets tint -196704, the others -1.
            if (i == tabIndex) {
                tab.fillColor = -196704;
            } else {
                tab.fillColor = -1;
            }
        }

        switch (tabIndex) {
            case 0:
                // While a route runs, a drag is kept only when the route waits for trigger 0 or 1
                // and the unit came from a card; otherwise the selection is cleared.
                if (RoutePlayer.currentIndex != -1 && (RoutePlayer.triggerType != 0 && RoutePlayer.triggerType != 1 || !fromStock)) {
                    selected = -1;
                    hoverUnit = -1;
                }

                // A press picks up the unit under it to move it; gameMode 2 allows this only in
                // phase 6.
                if (selected == -1 && (flags & 2) != 0 && (Battle.gameMode != 2 || phase == 6)) {
                    selected = hoverUnit;
                }

                // RoutePlayer.tryAdvance is given code 4 with the hovered unit's unitType.
                if (hoverUnit != -1) {
                    RoutePlayer.tryAdvance(4, SpriteManager.sprites[hoverUnit].unitType);
                }
                break;
            case 1:
                // Tab 1 removes a hovered unit on the local side, crediting it back by kind when
                // refund is set.
                if (hoverUnit != -1 && onOwnSide) {
                    if (refund) {
                        if (SpriteManager.sprites[hoverUnit].kind == 0) {
                            SaveManager.addToCounter(SpriteManager.sprites[hoverUnit].unitType, 1, false, Battle.battleData);
                        } else {
                            SaveManager.addSlotCount(SpriteManager.sprites[hoverUnit].unitType, 1, Battle.battleData);
                        }
                    }

                    // traits and team are read before the removal clears the unit's place in its
                    // list.
                    int traits = SpriteManager.sprites[hoverUnit].flags;
                    int[] team = SpriteManager.sprites[hoverUnit].unitList;
                    Unit removed = SpriteManager.sprites[hoverUnit];
                    removed.inUse = 0;
                    Battle.removeUnit(removed.unitList, removed.index);
                    removed.statusFlags &= ~9;
                    promote: {
                        // If the removed unit had trait 0x10, the first kind 0 member left in its
                        // team list is upgraded; if there is none, blocked is set.
                        if ((traits & 0x10) != 0) {
                            blocked = false;
                            for (int i = 0; i < team.length; i++) {
                                if (team[i] != -1) {
                                    Unit member = SpriteManager.sprites[team[i]];
                                    if (member.kind == 0) {
                                        member.upgrade();
                                        break promote;
                                    }
                                }
                            }
                            blocked = true;
                        }
                    }

                    // After a removal the tab's scale is reset and the screen returns to tab 0.
                    ComponentView tab = (ComponentView) ComponentRegistry.components[menuSlotBase + tabIndex];
                    tab.transform[0] = 65536;
                    tab.transform[1] = 65536;
                    tabIndex = 0;
                }

                if (hoverUnit != -1) {
                    RoutePlayer.tryAdvance(4, SpriteManager.sprites[hoverUnit].unitType);
                }

                // Tab 1 always clears any drag or hover.
                hoverUnit = -1;
                selected = -1;
                break;
            case 2: {
                boolean done;
                // Tab 2 acts on a hovered kind 0 unit on the local side, when no route runs or the
                // route waits for trigger 4. The unit returned by findFirstSpecialUnit gets
                // resetStats and the hovered unit gets upgrade; both team branches do the same.
                if (hoverUnit != -1 && onOwnSide && SpriteManager.sprites[hoverUnit].kind == 0 && (RoutePlayer.currentIndex == -1 || RoutePlayer.triggerType == 4)) {
                    int leader = Battle.findFirstSpecialUnit(SpriteManager.sprites[hoverUnit].unitList);
                    if (SpriteManager.sprites[hoverUnit].unitList == Battle.enemyTeam) {
                        if (leader != -1) {
                            SpriteManager.sprites[leader].resetStats();
                        }

                        SpriteManager.sprites[hoverUnit].upgrade();
                    } else {
                        if (leader != -1) {
                            SpriteManager.sprites[leader].resetStats();
                        }

                        SpriteManager.sprites[hoverUnit].upgrade();
                    }

                    done = true;
                } else {
                    done = false;
                }

                // The conditional operator binds last. If a unit is hovered, its tryAdvance fails
                // and route 112 is running, the tab stays; otherwise the tab returns to 0 exactly
                // when done is true. tryAdvance runs only when hoverUnit is set.
                if (hoverUnit != -1 && !RoutePlayer.tryAdvance(4, SpriteManager.sprites[hoverUnit].unitType) && RoutePlayer.currentIndex == 112 ? false : done) {
                    ComponentView tab = (ComponentView) ComponentRegistry.components[menuSlotBase + tabIndex];
                    tab.transform[0] = 65536;
                    tab.transform[1] = 65536;
                    tabIndex = 0;
                }

                selected = -1;
                hoverUnit = -1;
                break;
            }
            default:
                break;
        }

        // While a non-kind-0 unit is dragged, each active kind 0 unit whose unitType bit is set in
        // the dragged unit's moveMode wobbles through facing, and the others face 0. Dragging a
        // kind 0 unit leaves facing unchanged; with no drag, all facing resets to 0.
        if (selected != -1) {
            if (SpriteManager.sprites[selected].kind != 0) {
                for (int i = 0; i < SpriteManager.sprites.length; i++) {
                    if ((SpriteManager.sprites[i].statusFlags & 8) != 0 && SpriteManager.sprites[i].kind == 0) {
                        if ((SpriteManager.sprites[selected].moveMode & 1 << SpriteManager.sprites[i].unitType) != 0) {
                            SpriteManager.sprites[i].facing = FastMath.sinScaled(16L, SpriteRenderer.savedLoopCount << 3);
                        } else {
                            SpriteManager.sprites[i].facing = 0;
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < SpriteManager.sprites.length; i++) {
                if ((SpriteManager.sprites[i].statusFlags & 8) != 0) {
                    SpriteManager.sprites[i].facing = 0;
                }
            }
        }

        // gameMode 2 phase machine. Phases 0 to 4 and 7 up leave through `break modeSwitch`.
        // Phases 5 and 6 break only the inner switch, so they also run the zoom and tap code after
        // it.
        modeSwitch:
        switch (Battle.gameMode) {
            case 2: {
                RoutePlayer.tryAdvance(5, phase);
                // Each frame first puts the current layer back at scale 65536, before the phase
                // sets its own scale.
                TileMap.setLayerScale(CameraController.layer, 65536, 65536);
                switch (phase) {
                    case 0:
                        dropCount = 0;
                        zoom = 256;
                        Battle.selectedSlot = 0;
                        CameraController.layer = 0;
                        break modeSwitch;
                    case 1:
                        Battle.selectedSlot = 1;
                        TileMap.setLayerScale(1, 65536, 65536);
                        if (!GameRenderer.isFixedResolution() && SpriteRenderer.screenWidth > 1024) {
                            TileMap.setLayerScale(Battle.selectedSlot, 73400, 73400);
                        }
                        CameraController.layer = 2;
                        // Layer 2 is scaled to the board size relative to 15 by 5 cells: 15 by 5
                        // keeps 65536, and 10 columns give 43690.
                        TileMap.setLayerScale(2, boardCols * 65536 / 15, boardRows * 65536 / 5);
                        mode = 2;
                        break modeSwitch;
                    case 2:
                        Battle.selectedSlot = 1;
                        if (!GameRenderer.isFixedResolution() && SpriteRenderer.screenWidth > 1024) {
                            TileMap.setLayerScale(Battle.selectedSlot, 73400, 73400);
                        }
                        CameraController.layer = 1;
                        mode = 3;
                        frameCount = 0;
                        // While a bait is dragged, the first active kind 2 unit within one cell of
                        // it gets redrawFlag; a quarter of that unit's width and height serves as
                        // its half-size. index is the counter declared at the top of update.
                        if (selected != -1) {
                            Unit dragged = SpriteManager.sprites[selected];
                            for (; index < SpriteManager.sprites.length; index++) {
                                if ((SpriteManager.sprites[index].statusFlags & 8) != 0 && SpriteManager.sprites[index].kind == 2) {
                                    int halfWidth = SpriteManager.sprites[index].width >> 1 >> 1;
                                    int halfHeight = SpriteManager.sprites[index].height >> 1 >> 1;
                                    if ((dragged.screenX >> 8) + cellSize > (SpriteManager.sprites[index].screenX >> 8) - halfWidth
                                            && (dragged.screenY >> 8) + cellSize > (SpriteManager.sprites[index].screenY >> 8) - halfHeight
                                            && (dragged.screenX >> 8) - cellSize < halfWidth + (SpriteManager.sprites[index].screenX >> 8)
                                            && (dragged.screenY >> 8) - cellSize < halfHeight + (SpriteManager.sprites[index].screenY >> 8)) {
                                        SpriteManager.sprites[index].redrawFlag = true;
                                        break;
                                    }
                                }
                            }
                        }
                        break modeSwitch;
                    case 3: {
                        Battle.selectedSlot = 1;
                        if (!GameRenderer.isFixedResolution() && SpriteRenderer.screenWidth > 1024) {
                            TileMap.setLayerScale(Battle.selectedSlot, 73400, 73400);
                        }
                        CameraController.layer = 1;
                        // When frameCount passes the limit byte read from resource 28, the catch
                        // is resolved for every active kind 2 unit, kind 3 units are removed, and
                        // the phase moves to 4 with a 90-update timer.
                        int frame = ++frameCount;
                        int resource = SpriteManager.soundHandles[28];
                        byte[] anim = (byte[]) Assets.resources[resource];
                        if (frame > (anim[(short) (((anim[1] & 0xff) << 8) + (anim[0] & 0xff)) * 4 + 2 + 744 + 1] & 0xff)) {
                            timer = 90;
                            frameCount = 0;
                            spawnedCount = 0;
                            for (int i = 0; i < SpriteManager.sprites.length; i++) {
                                if ((SpriteManager.sprites[i].statusFlags & 8) != 0) {
                                    if (SpriteManager.sprites[i].kind == 2) {
                                        // The roll is 0..100. A roll of at least maxHp (kept
                                        // within 5..99 by baiting), with no route running, catches
                                        // the unit. For example, maxHp 5 succeeds on 96 of the 101
                                        // values and maxHp 99 on 2.
                                        if (Math.abs(FastMath.nextRandom()) % 101 + 0 >= SpriteManager.sprites[i].maxHp && RoutePlayer.currentIndex == -1) {
                                            SoundChannels.allocate(9, 85);
                                            // The catch spawns columns × (rows / 2) type-3 units
                                            // in a grid around the caught unit. Each is counted by
                                            // addToCounter, by spawnedCount and by the int at 392
                                            // + type * 4. Worked example: columns 3 gives x
                                            // offsets of -44, 0 and 44 from posX >> 8.
                                            int row = SpriteManager.sprites[i].typeId;
                                            short columns = Battle.unitSprites[row * 20 + 17];
                                            int rows = Battle.unitSprites[row * 20 + 18] / 2;
                                            for (int column = 0; column < columns; column++) {
                                                for (int line = 0; line < rows; line++) {
                                                    SaveManager.addToCounter(3, 1, true, Battle.battleData);
                                                    spawnedCount++;
                                                    int spawned = SpriteManager.spawn(3, 0,
                                                            (SpriteManager.sprites[i].posX >> 8) - (columns >> 1) * cellSize
                                                            + cellSize * column,
                                                            (SpriteManager.sprites[i].posY >> 8) - cellSize * rows
                                                            + cellSize * line + 200);
                                                    SpriteManager.sprites[spawned].state = 5;
                                                    SpriteManager.sprites[spawned].updateAnimation();
                                                    SpriteManager.sprites[spawned].displayId = 4001;
                                                    int typeId = SpriteManager.sprites[spawned].unitType;
                                                    byte[] save = Battle.battleData;
                                                    SpriteRenderer.writeIntLE(save, typeId * 4 + 392, SpriteRenderer.readIntLE(save, typeId * 4 + 392) + 1);
                                                }
                                            }
                                            Unit caught = SpriteManager.sprites[i];
                                            caught.inUse = 0;
                                            Battle.removeUnit(caught.unitList, caught.index);
                                            caught.statusFlags &= ~9;
                                        } else {
                                            // Otherwise the long at 1236 counts this outcome, a
                                            // unit is spawned at the same place through
                                            // spawnWithParams, and the unit itself is counted and
                                            // switched to state 5.
                                            byte[] save = Battle.battleData;
                                            SpriteRenderer.writeLongLE(save, 1236, SpriteRenderer.readLongLE(save, 1236) + 1L);
                                            SpriteManager.spawnWithParams(SpriteManager.sprites[i].index,
                                                    SpriteManager.sprites[i].posX >> 8,
                                                    (SpriteManager.sprites[i].posY >> 8) + 200, 0,
                                                    SpriteManager.sprites[i].unitType, null, -1);
                                            SpriteManager.sprites[i].state = 5;
                                            SpriteManager.sprites[i].updateAnimation();
                                            SaveManager.addToCounter(SpriteManager.sprites[i].unitType, 1, true, Battle.battleData);
                                            SpriteManager.sprites[i].displayId = 4001;
                                            int typeId = SpriteManager.sprites[i].unitType;
                                            byte[] counters = Battle.battleData;
                                            SpriteRenderer.writeIntLE(counters, typeId * 4 + 392, SpriteRenderer.readIntLE(counters, typeId * 4 + 392) + 1);
                                        }
                                    } else if (SpriteManager.sprites[i].kind == 3) {
                                        Unit extra = SpriteManager.sprites[i];
                                        extra.inUse = 0;
                                        Battle.removeUnit(extra.unitList, extra.index);
                                        extra.statusFlags &= ~9;
                                    }
                                }
                            }
                            phase++;
                        }
                        // pageStart is reset on every frame of phase 3.
                        pageStart = 0;
                        break modeSwitch;
                    }
                    case 4: {
                        int width;
                        // width is the layout width, at least 1024 on scalable screens, and center
                        // is its middle in 8.8 fixed point.
                        if (!GameRenderer.isFixedResolution()) {
                            if (SpriteRenderer.screenWidth > 1024) {
                                width = SpriteRenderer.screenWidth;
                            } else {
                                width = 1024;
                            }
                        } else {
                            width = SpriteRenderer.screenWidth;
                        }
                        int center = width >> 1 << 8;
                        int frame;
                        // Trail size follows the catch. At least 10 spawns use half the count with
                        // strength 196608; fewer use count / 3 + 1 with 131072; none draw no
                        // trail. Worked example: 12 gives 6 and 4 gives 2.
                        if (spawnedCount >= 10) {
                            frame = 1254;
                            EffectManager.spawnTrail(center, 0, 38400, width << 8, 0, spawnedCount >> 1, 85, 196608);
                        } else if (spawnedCount > 0) {
                            frame = 1025;
                            EffectManager.spawnTrail(center, 0, 38400, width << 8, 0, spawnedCount / 3 + 1, 85, 131072);
                        } else {
                            frame = 794;
                        }
                        Battle.selectedSlot = 1;
                        CameraController.layer = 1;
                        int tick = ++frameCount;
                        int resource = SpriteManager.soundHandles[28];
                        byte[] anim = (byte[]) Assets.resources[resource];
                        // The overlay animation loops by resetting frameCount past its length
                        // byte. The phase ends on timer instead, 90 updates after phase 3.
                        if (tick > (anim[(frame << 2) + ((short) (((anim[1] & 0xff) << 8) + (anim[0] & 0xff)) * 4 + 2) + 1]
                                & 0xff)) {
                            frameCount = 0;
                        }
                        if (--timer <= 0) {
                            SoundChannels.allocate(40, 5);
                            frameCount = 0;
                            phase++;
                            pageStart = 0;
                            SpriteManager.handleEvent(null, 9);
                        }
                        break modeSwitch;
                    }
                    case 5: {
                        // Phase 5 switches to layer 3, raises frameCount up to the limit byte,
                        // then plays a sound and moves to phase 6.
                        TileMap.setLayerScale(CameraController.layer, 85196, 85196);
                        Battle.selectedSlot = 3;
                        CameraController.layer = 3;
                        int frame = frameCount;
                        int resource = SpriteManager.soundHandles[28];
                        byte[] anim = (byte[]) Assets.resources[resource];
                        if (frame <= (anim[(short) (((anim[1] & 0xff) << 8) + (anim[0] & 0xff)) * 4 + 2 + 1964 + 1]
                                & 0xff)) {
                            frameCount++;
                            break;
                        }
                        SoundChannels.allocate(5, 5);
                        phase++;
                        pageStart = 0;
                        break;
                    }
                    // Phase 6 waits for the start button; tapAction action 13 moves it to 7, which
                    // reaches the default branch.
                    case 6:
                        break;
                    default:
                        // Phase 7 and above: every active unit is settled with refund. During a
                        // route, Battle is asked for state 4 and the route is finished; otherwise
                        // effects are cleared and the screen goes back to phase 0 and the tip
                        // menu.
                        updateUnits(true);
                        if (RoutePlayer.currentIndex != -1) {
                            Battle.requestState(4, false);
                            RoutePlayer.finishRoute();
                            break modeSwitch;
                        }
                        EffectManager.clearTable();
                        phase = 0;
                        Battle.selectedSlot = 0;
                        CameraController.layer = 0;
                        Dispatcher.surface.setPosition(15, 0);
                        break modeSwitch;
                }
                // Reached only from phases 5 and 6: zoom grows to 400 and the layer scale follows
                // as zoom * 256.
                if (zoom < 400) {
                    zoom++;
                }
                TileMap.setLayerScale(CameraController.layer, zoom * 65536 >> 8, zoom * 65536 >> 8);
                SpriteManager.handleEvent(null, 8);
                // In these phases a press on a unitType 3 unit not in state 8 kills it and counts
                // it in the battleData int at 6032. selected is cleared, so nothing can be dragged
                // here.
                if (hoverUnit != -1 && SpriteManager.sprites[hoverUnit].unitType == 3 && SpriteManager.sprites[hoverUnit].state != 8) {
                    SpriteManager.sprites[hoverUnit].die();
                    byte[] save = Battle.battleData;
                    SpriteRenderer.writeIntLE(save, 6032, SpriteRenderer.readIntLE(save, 6032) + 1);
                }
                selected = -1;
                break;
            }
            default:
                break;
        }
    }

    /**
     * A tap released on setup component hit, by its action code (spriteIndex): the start button
     * (13) starts both heroes' drop-in once the teams may fight, and in training ends the last
     * phase; tabs 14..17 choose the tab, a second tap going back to picking; arrows 18/19 turn
     * the card page; 20/21 show the unit or the item list; 171 moves training from choosing to
     * baiting and from baiting to the catch.
     */
    static void tapAction(int hit) {
        ComponentView view = (ComponentView) ComponentRegistry.components[hit];
        int action = view.spriteIndex;
        switch (action) {
            case 13:
                // A fill of -1 is drawUnitPanel's enabled state. Outside gameMode 2 the tap
                // restarts the battle effects; in gameMode 2 it acts only in phase 6, moving to
                // phase 7.
                if (view.fillColor == -1 && Battle.gameMode != 2) {
                    Battle.restartEffects();
                } else if (view.fillColor == -1 && phase == 6) {
                    phase++;
                }
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                // A tap on the current tab returns to tab 0. Worked example: with tabIndex 2,
                // action 16 gives 0 and action 15 gives 1.
                tabIndex = tabIndex == action - 14 ? 0 : action - 14;
                break;
            case 18:
                // There is no range check here; drawHud shows an arrow only when that page exists.
                pageStart -= 3;
                break;
            case 19:
                pageStart += 3;
                break;
            case 20:
            case 21:
                // Action 20 selects list 0 and action 21 list 1, both from the first page.
                mode = action - 20;
                pageStart = 0;
                break;
            case 171:
                // Other phases ignore action 171.
                if (phase == 1 || phase == 2) {
                    phase++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Training's menu 15 chose tip 0..2: an unlocked tip (render's fillColor) sets the board and
     * pays its fee, which the back key refunds in the next phase; a locked one asks again.
     */
    static void chooseTip(int tip) {
        // Any fill other than -1 is the locked colour set by render, so the menu is simply
        // reopened.
        if (((ComponentView) ComponentRegistry.components[tipSlotBase + tip]).fillColor != -1) {
            Dispatcher.surface.setPosition(15, 0);
            return;
        }
        heading = tip;
        // heading picks the board and, with offset 81, the fee in ItemCatalog.entryPrices, which
        // goes through addCurrency with code 4.
        selectBoard(heading);
        Dispatcher.addCurrency(ItemCatalog.entryPrices[heading + 82 - 1], 4, Battle.battleData);
        phase = 1;
    }

    // Places the dragged unit on the grid, or returns it to where it came from.
    private static void dropSelected() {
        boolean freeSpot = false;
        int dividerX = sideMargin + (SpriteRenderer.screenWidth - sideMargin >> 1);
        // updatePosition refreshes screenX/screenY from posX/posY before they are read.
        // startPlacement keeps the grid place in case the unit must go back.
        SpriteManager.sprites[selected].updatePosition();
        int screenX = SpriteManager.sprites[selected].screenX >> 8;
        int screenY = SpriteManager.sprites[selected].screenY >> 8;
        int startPlacement = SpriteManager.sprites[selected].placement;
        // A route waiting for trigger 0 or 1 forces the drop point from its data (15 ints per
        // entry, entries 12 and 13) and treats the unit as new and the spot as free.
        if (RoutePlayer.currentIndex != -1 && (RoutePlayer.triggerType == 0 || RoutePlayer.triggerType == 1)) {
            screenX = RoutePlayer.routeData[RoutePlayer.currentIndex * 15 + 12];
            screenY = RoutePlayer.routeData[RoutePlayer.currentIndex * 15 + 13];
            SpriteManager.sprites[selected].posX = screenX << 8;
            SpriteManager.sprites[selected].posY = screenY << 8;
            SpriteManager.sprites[selected].updatePosition();
            freeSpot = true;
            fromStock = true;
        }
        // inside starts true only in that forced case. gameMode 2 checks bounds and overlap at
        // once, and in phase 2 any spot counts as free.
        boolean inside = freeSpot;
        cancelled = false;
        if (Battle.gameMode == 2) {
            inside = isInsideBoard();
            freeSpot = isFreeAt();
            if (phase == 2) {
                freeSpot = true;
            }
        }
        boolean discarded;
        placement: {
            // A drop below lastTouchYLimit throws the unit away as cancelled.
            if (screenY > lastTouchYLimit) {
                cancelled = true;
                discarded = true;
                freeSpot = false;
                lastTouchY = SpriteRenderer.screenHeight;
                inside = false;
            } else {
                // The unit leaves its list and joins the team of the half it was dropped on
                // (always allyTeam in gameMode 2), then gets a grid place from its position.
                Battle.removeUnit(SpriteManager.sprites[selected].unitList, SpriteManager.sprites[selected].index);
                if (screenX > dividerX && Battle.gameMode != 2) {
                    SpriteManager.sprites[selected].unitList = Battle.enemyTeam;
                } else {
                    SpriteManager.sprites[selected].unitList = Battle.allyTeam;
                }
                SpriteManager.sprites[selected].placement = SpriteManager.sprites[selected].toGridIndex(SpriteManager.sprites[selected].posX, SpriteManager.sprites[selected].posY);
                // gameMode 2 phase 2 skips grid placement, because a bait is moved onto its target
                // further below.
                if (phase != 2 || Battle.gameMode != 2) {
                    SpriteManager.sprites[selected].placeOnMap();
                    SpriteManager.sprites[selected].updatePosition();
                    // If not checked yet, bounds and overlap are tested at the placed position.
                    if (!inside) {
                        inside = isInsideBoard();
                        freeSpot = isFreeAt();
                    }
                    // Neighbours are taken in column-major order. Worked example: boardRows 5 and
                    // origin 12 (column 2, row 2) try 11, 17, 13, 6, 7, 8, 16, 18. The origin %
                    // boardRows checks keep the row-changing directions from wrapping into another
                    // column.
                    if (!inside || !freeSpot) {
                        // Try the eight neighbouring cells in turn.
                        int origin = SpriteManager.sprites[selected].placement;
                        for (int direction = 0; direction < 8; direction++) {
                            switch (direction) {
                                case 0:
                                    if (origin % boardRows != 0 && origin > 0) {
                                        SpriteManager.sprites[selected].placement = origin - 1;
                                        break;
                                    }
                                    continue;
                                case 1:
                                    SpriteManager.sprites[selected].placement = boardRows + origin;
                                    break;
                                case 2:
                                    if (origin % boardRows != boardRows - 1) {
                                        SpriteManager.sprites[selected].placement = origin + 1;
                                        break;
                                    }
                                    continue;
                                case 3:
                                    if (origin % boardRows != 0 && origin > 0) {
                                        SpriteManager.sprites[selected].placement = origin - boardRows - 1;
                                        break;
                                    }
                                    continue;
                                case 4:
                                    SpriteManager.sprites[selected].placement = origin - boardRows;
                                    break;
                                case 5:
                                    if (origin % boardRows != boardRows - 1) {
                                        SpriteManager.sprites[selected].placement = origin - boardRows + 1;
                                        break;
                                    }
                                    continue;
                                case 6:
                                    if (origin % boardRows != 0) {
                                        SpriteManager.sprites[selected].placement = boardRows + origin - 1;
                                        break;
                                    }
                                    continue;
                                case 7:
                                    if (origin % boardRows != boardRows - 1) {
                                        SpriteManager.sprites[selected].placement = boardRows + origin + 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // A candidate must lie on the grid and be empty or already hold this
                            // unit. The first candidate that is also inside the board and free of
                            // overlaps is taken.
                            if (SpriteManager.sprites[selected].placement >= 0 && SpriteManager.sprites[selected].placement < boardRows * boardCols && (SpriteManager.sprites[selected].placement
                                    < 0 || SpriteManager.sprites[selected].unitList[SpriteManager.sprites[selected].placement] == -1
                                    || SpriteManager.sprites[selected].unitList[SpriteManager.sprites[selected].placement] == SpriteManager.sprites[selected].index)) {
                                SpriteManager.sprites[selected].placeOnMap();
                                SpriteManager.sprites[selected].updatePosition();
                                if (isInsideBoard() && isFreeAt()) {
                                    freeSpot = true;
                                    inside = true;
                                    discarded = false;
                                    break placement;
                                }
                            }
                        }
                        // When no neighbour fits the drop fails; the final branches then send a
                        // moved unit back or remove a new one.
                        freeSpot = false;
                        inside = false;
                        discarded = false;
                    } else {
                        discarded = false;
                    }
                } else {
                    discarded = false;
                }
            }
        }
        boolean rejected = false;
        // Checks for a new unit on a valid spot; kind 3 skips all of them. Stage 3 refuses units
        // wider or taller than three cells (132 px), stage 8 refuses unitTypes 0, 3 and 5, and
        // stage 6 refuses units with flag bit 1. A route refusal marks the drop cancelled instead.
        if (fromStock && inside && freeSpot) {
            if (SpriteManager.sprites[selected].kind != 3) {
                if (Battle.stageId == 3 && (SpriteManager.sprites[selected].width > cellSize * 3 || SpriteManager.sprites[selected].height > cellSize * 3)) {
                    freeSpot = false;
                    rejected = true;
                    inside = false;
                }
                if (Battle.stageId == 8 && (SpriteManager.sprites[selected].unitType == 0 || SpriteManager.sprites[selected].unitType == 3 || SpriteManager.sprites[selected].unitType == 5)) {
                    freeSpot = false;
                    rejected = true;
                    inside = false;
                }
                if (Battle.stageId == 6 && (SpriteManager.sprites[selected].flags & 1) != 0) {
                    freeSpot = false;
                    rejected = true;
                    inside = false;
                }
                if (!RoutePlayer.tryAdvance(0, SpriteManager.sprites[selected].unitType)) {
                    freeSpot = false;
                    cancelled = true;
                    inside = false;
                }
            }
            // Outside gameMode 1: with stock, one is taken from the counter for the unit's kind
            // (none for kind 2). Without stock, the drop fails while a route runs or when
            // canAfford returns false.
            if (Battle.gameMode != 1 && !rejected) {
                if (Dispatcher.getUnitCost(SpriteManager.sprites[selected].kind, SpriteManager.sprites[selected].unitType) > 0) {
                    if (SpriteManager.sprites[selected].kind != 2) {
                        int kind = SpriteManager.sprites[selected].kind;
                        int typeId = SpriteManager.sprites[selected].unitType;
                        switch (kind) {
                            case 0:
                                SaveManager.addToCounter(typeId, -1, false, Battle.battleData);
                                break;
                            case 1:
                                SaveManager.addSlotCount(typeId, -1, Battle.battleData);
                                break;
                            case 3:
                                SaveManager.addCapped(typeId, -1, Battle.battleData);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (RoutePlayer.currentIndex != -1 || !Dispatcher.canAfford(SpriteManager.sprites[selected].kind, SpriteManager.sprites[selected].unitType, Battle.battleData)) {
                    freeSpot = false;
                    inside = false;
                }
            }
        }
        // Success outside gameMode 2 plays a placement sound (list 1 takes it from bonusTable,
        // units from the byte at dataOffset + 18), then calls restoreSelected.
        if (inside && freeSpot && !discarded) {
            if (Battle.gameMode != 2) {
                if (mode == 1) {
                    SoundChannels.allocate(SaveManager.bonusTable[SpriteManager.sprites[selected].unitType * 20 + 6], 5);
                } else {
                    switch (Battle.unitSprites[SpriteManager.sprites[selected].dataOffset + 18]) {
                        case 2:
                            SoundChannels.allocate(19, 5);
                            break;
                        case 3:
                            SoundChannels.allocate(20, 5);
                            break;
                        default:
                            SoundChannels.allocate(21, 5);
                            break;
                    }
                }
                restoreSelected();
            } else {
                // In gameMode 2 every successful drop plays sound 39 and raises dropCount. In
                // phase 2 the bait is matched against the first overlapping kind 2 target.
                SoundChannels.allocate(39, 5);
                if (phase == 2) {
                    int draggedIndex = selected;
                    Unit dragged = SpriteManager.sprites[draggedIndex];
                    for (int i = 0; i < SpriteManager.sprites.length; i++) {
                        if ((SpriteManager.sprites[i].statusFlags & 8) != 0 && SpriteManager.sprites[i].kind == 2) {
                            int halfWidth = SpriteManager.sprites[i].width >> 1 >> 1;
                            int halfHeight = SpriteManager.sprites[i].height >> 1 >> 1;
                            if ((dragged.screenX >> 8) + cellSize > (SpriteManager.sprites[i].screenX >> 8) - halfWidth
                                    && (dragged.screenY >> 8) + cellSize > (SpriteManager.sprites[i].screenY >> 8) - halfHeight
                                    && (dragged.screenX >> 8) - cellSize < halfWidth + (SpriteManager.sprites[i].screenX >> 8)
                                    && (dragged.screenY >> 8) - cellSize < halfHeight + (SpriteManager.sprites[i].screenY >> 8)) {
                                // When the route refuses, the bait is removed instead.
                                if (RoutePlayer.tryAdvance(1, dragged.unitType)) {
                                    Unit target = SpriteManager.sprites[i];
                                    int baseRank = target.maxHp;
                                    int baitType = dragged.unitType;
                                    int targetType = SpriteManager.sprites[i].unitType;
                                    int baitX = dragged.screenX;
                                    int baitY = dragged.screenY;
                                    int slot = 0;
                                    int bonus;
                                    while (true) {
                                        // The target's chanceTable row lists three bait types at
                                        // entries 3..5. No match gives effect 78 and no bonus.
                                        if (slot >= 3) {
                                            EffectManager.tryAddEffect(baitX, -8192, baitY + 1, 78, 0, 512, 0, 0, 65536, 120, 0, SpriteRenderer.savedLoopCount & 0xff, 0,
                                                    0);
                                            bonus = 0;
                                            break;
                                        }
                                        if (baitType != SaveManager.chanceTable[targetType * 7 + 3 + slot]) {
                                            slot++;
                                            continue;
                                        }
                                        boolean firstTime;
                                        // Bit slot of byte 16 in the target type's 17-byte record
                                        // marks a bait already used. A new bait gets effect slot +
                                        // 72, a repeat gets effect slot + 75.
                                        if ((Battle.battleData[targetType * 17 + 1424 + 16] & 1 << slot) == 0) {
                                            Battle.battleData[targetType * 17 + 1424 + 16] |= 1 << slot;
                                            firstTime = true;
                                        } else {
                                            EffectManager.tryAddEffect(baitX, 0, baitY + 1, slot + 75, 0, -512, 0, 0, 65536, 120, 0, 0, 0, 0);
                                            firstTime = false;
                                        }
                                        // The reward row is the entry index plus the target type,
                                        // with types above 3 moved down by one, at 13 values per
                                        // row. Value 12 names a save flag byte and value 1 the
                                        // slot to show.
                                        int entry = ShopPanel.indexOfEntry(6);
                                        if (targetType > 3) {
                                            targetType--;
                                        }
                                        int reward = (entry + targetType) * 13;
                                        if (SaveManager.tableNumbers[reward + 12] != -1 && SaveManager.saveData[SaveManager.tableNumbers[reward + 12]] == 0) {
                                            int caught;
                                            // When all three bits are set and the flag is still 0,
                                            // the reward slot is shown once, the flag is set, and
                                            // the first-time effect is skipped.
                                            for (caught = 0; caught < 3
                                                    && (Battle.battleData[SpriteManager.sprites[i].unitType * 17 + 1424 + 16] & 1 << caught) != 0; caught++) {}
                                            if (caught == 3) {
                                                SaveManager.showSlot(SaveManager.tableNumbers[reward + 1], true);
                                                SaveManager.saveData[SaveManager.tableNumbers[reward + 12]] = 1;
                                                firstTime = false;
                                            }
                                        }
                                        if (firstTime) {
                                            EffectManager.tryAddEffect(baitX, 0, baitY + 1, slot + 72, 0, -512, 0, 0, 65536, 120, 0, 0, 0, 0);
                                        }
                                        // bonus = slot² × 15 + 5, giving 5, 20 or 65. maxHp is
                                        // then kept within 5..99; for example 40 + 65 = 105
                                        // becomes 99. In phase 3 a roll of at least maxHp takes
                                        // the catch branch, so a larger maxHp makes that branch
                                        // rarer.
                                        bonus = slot * slot * 15 + 5;
                                        break;
                                    }
                                    target.maxHp = bonus + baseRank;
                                    if (SpriteManager.sprites[i].maxHp < 5) {
                                        SpriteManager.sprites[i].maxHp = 5;
                                    } else if (SpriteManager.sprites[i].maxHp >= 99) {
                                        SpriteManager.sprites[i].maxHp = 99;
                                    }
                                    // The bait moves onto the target, and its stepCounter takes
                                    // dropCount.
                                    dragged.posX = SpriteManager.sprites[i].posX;
                                    dragged.posY = SpriteManager.sprites[i].posY;
                                    dragged.stepCounter = dropCount;
                                    break;
                                }
                                Unit bait = SpriteManager.sprites[draggedIndex];
                                bait.inUse = 0;
                                Battle.removeUnit(bait.unitList, bait.index);
                                bait.statusFlags &= ~9;
                                break;
                            }
                        }
                    }
                }
                dropCount++;
            }
        } else if (!fromStock && !cancelled) {
            SpriteManager.sprites[selected].placement = startPlacement;
            SpriteManager.sprites[selected].posX = savedX;
            SpriteManager.sprites[selected].posY = savedY;
            restoreSelected();
        } else {
            // A moved unit dropped below the limit is credited back before removal: list 3 through
            // addCapped, lists 0 and 1 in gameModes 0, 3 and 4. New units that fail are removed
            // without credit.
            if (cancelled && !fromStock) {
                if (mode == 3) {
                    SaveManager.addCapped(SpriteManager.sprites[selected].unitType, 1, Battle.battleData);
                } else if (Battle.gameMode == 0 || Battle.gameMode == 3 || Battle.gameMode == 4) {
                    if (mode == 0) {
                        SaveManager.addToCounter(SpriteManager.sprites[selected].unitType, 1, false, Battle.battleData);
                    } else if (mode == 1) {
                        SaveManager.addSlotCount(SpriteManager.sprites[selected].unitType, 1, Battle.battleData);
                    }
                }
            }
            Unit removed = SpriteManager.sprites[selected];
            removed.inUse = 0;
            Battle.removeUnit(removed.unitList, removed.index);
            removed.statusFlags &= ~9;
        }
        // The drag always ends here.
        selected = -1;
        hoverUnit = -1;
        fromStock = false;
    }

    /**
     * Settles the dragged unit at its new place: resets its stats and respawns it. A kind 0 unit
     * is upgraded when its team has no unit with trait 0x10, as tab 1 does after removing such a
     * unit. Home becomes the new position.
     */
    private static void restoreSelected() {
        SpriteManager.sprites[selected].resetStats();
        SpriteManager.sprites[selected].respawn(false);
        if (SpriteManager.sprites[selected].kind == 0 && isClear(SpriteManager.sprites[selected].unitList)) {
            SpriteManager.sprites[selected].upgrade();
        }
        SpriteManager.sprites[selected].stepCounter = 0;
        SpriteManager.sprites[selected].homeX = SpriteManager.sprites[selected].posX;
        SpriteManager.sprites[selected].homeY = SpriteManager.sprites[selected].posY;
    }

    // True when the dragged unit overlaps no other active unit.
    private static boolean isFreeAt() {
        // Phase 2 skips the test, so baits can be dropped over targets.
        if (phase != 2) {
            Unit dragged = SpriteManager.sprites[selected];
            int halfWidth = dragged.width >> 1;
            int halfHeight = dragged.height >> 1;
            boolean overlap = false;
            for (int i = 0; i < SpriteManager.sprites.length; i++) {
                if ((SpriteManager.sprites[i].statusFlags & 8) != 0 && SpriteManager.sprites[i] != dragged) {
                    // The other unit's box is shrunk by 2 px per side and the comparisons are
                    // strict, so boxes that only touch or overlap by up to 2 px count as free.
                    int otherHalfWidth = (SpriteManager.sprites[i].width >> 1) - 2;
                    int otherHalfHeight = (SpriteManager.sprites[i].height >> 1) - 2;
                    if ((dragged.screenX >> 8) + halfWidth > (SpriteManager.sprites[i].screenX >> 8) - otherHalfWidth
                            && (dragged.screenY >> 8) + halfHeight > (SpriteManager.sprites[i].screenY >> 8) - otherHalfHeight
                            && (dragged.screenX >> 8) - halfWidth < otherHalfWidth + (SpriteManager.sprites[i].screenX >> 8)
                            && (dragged.screenY >> 8) - halfHeight < otherHalfHeight + (SpriteManager.sprites[i].screenY >> 8)) {
                        overlap = true;
                        break;
                    }
                }
            }
            return !overlap;
        }
        return true;
    }

    /**
     * True when the dragged unit's box, shrunk by 2 px per side, lies inside the grid of the half
     * it is on, and that half belongs to the local side (either half in gameMode 1). x is compared
     * after subtracting scrollX or panelScrollX, and y has scrollY removed. Right and bottom edges
     * are exclusive.
     */
    private static boolean isInsideBoard() {
        int x = SpriteManager.sprites[selected].screenX >> 8;
        int y = (SpriteManager.sprites[selected].screenY >> 8) - scrollY;
        int halfWidth = (SpriteManager.sprites[selected].width >> 1) - 2;
        int halfHeight = (SpriteManager.sprites[selected].height >> 1) - 2;
        if (Battle.gameMode == 2) {
            // gameMode 2 phase 2 only requires the unit to stay above the bottom 40 px.
            if (phase == 2) {
                if (y >= SpriteRenderer.screenHeight - 40) {
                    return false;
                }
                return true;
            }
            int left = boardX;
            int top = boardY;
            int right = boardX + boardCols * cellSize;
            int bottom = boardY + boardRows * cellSize;
            int localX = x - scrollX;
            if (localX - halfWidth < left || localX + halfWidth >= right || y - halfHeight < top || y + halfHeight >= bottom) {
                return false;
            }
        } else if (x < sideMargin + (SpriteRenderer.screenWidth - sideMargin >> 1)) {
            if (Battle.gameMode != 1 && side != 0) {
                return false;
            }
            int left = boardX;
            int top = boardY;
            int right = boardX + boardCols * cellSize;
            int bottom = boardY + boardRows * cellSize;
            int localX = x - scrollX;
            if (localX - halfWidth < left || localX + halfWidth >= right || y - halfHeight < top || y + halfHeight >= bottom) {
                return false;
            }
        } else {
            if (Battle.gameMode != 1 && side == 0) {
                return false;
            }
            int left = panelX;
            int top = panelY;
            int right = panelX + pickCols * cellSize;
            int bottom = panelY + pickRows * cellSize;
            int localX = x - panelScrollX;
            if (localX - halfWidth < left || localX + halfWidth >= right || y - halfHeight < top || y + halfHeight >= bottom) {
                return false;
            }
        }
        return true;
    }
}
