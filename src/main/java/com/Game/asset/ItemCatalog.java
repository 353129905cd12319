package com.Game.asset;

/** Catalog tables: shop rows, rewards, unit and item rows, SKUs, and the resource ids of the handle slots. */
public interface ItemCatalog {
    /** [0] chapters counted by achievements 0-2, [1] unused, [2] avatars (saveData[11] is picked below it). */
    int[] categoryIds = {
        2, 2, 2
    };
    /** Coin price of one unit of an id, rows of 4 per id: [kind 0 unit, 1 item, 2 upgraded unit, 3 extra] (Dispatcher.getUnitValue/canAfford). */
    int[] coinPrices = {
        100, 40, 150, 30, 150, 50, 200, 40, 200, 60, 250, 50,
        250, 70, 300, 60, 300, 80, 350, 70, 350, 90, 400, 80,
        400, 100, 450, 90, 450, 110, 500, 100, 500, 120, 550, 110,
        550, 130, 600, 120, 600, 140, 650, 130, 650, 150, 700, 140,
        700, 160, 750, 150, 750, 170, 800, 160, 800, 180, 850, 170,
        850, 190, 900, 180, 900, 200, 950, 190, 950, 210, 1000, 200,
        1000, 220, 1050, 210, 1050, 230, 1100, 220, 1100, 240, 1150, 230,
        1150, 250, 1200, 240, 1200, 260, 1250, 250, 1250, 270, 1300, 260,
        1300, 280, 1350, 270, 1350, 290, 1400, 280, 1400, 300, 1450, 290,
        1450, 310, 1500, 300, 1500, 320, 1550, 310, 1550, 330, 1600, 320,
        1600, 340, 1650, 330, 1650, 350, 1700, 340
    };
    /** Reward rows of 4: [type (0 unit, 1 item, 3 extra, 4 currency, 10 unlocked unit), state (id or currency), tier frame of anim 4005 (0 coins, 1 units, 2 + item id), amount]. */
    int[] purchaseRules = {
        4, 1, 0, 100, 4, 1, 0, 500,
        1, 0, 2, 5, 1, 1, 3, 5,
        10, 0, 1, 1, 10, 1, 1, 1,
        0, 0, 1, 3, 0, 1, 1, 3,
        0, 2, 1, 3, 0, 3, 1, 3,
        1, 2, 4, 5, 1, 3, 5, 5
    };
    /** Shop rows of 13, one category contiguous: [0 category, 1 "~1" number / reward row, 2 price or pricePurchase index, 3 product / unit id, 4, 5 kind (0 bought coins, 12 bought once, 4 free offer, 1/2/6 coin rows), 6 pack y offset, 7 reward row, 8 label, 9 label table, 10/11 extra line, 12 saveData flag or -1]. */
    int[] recipeData = {
        0, 0, 0, 1, 0, 0, 0, 0, 0, -1, -1, -1, -1,
        0, 0, 1, 2, 0, 12, 0, 1, 0, -1, -1, -1, 6044,
        0, 0, 0, 0, 0, 4, 0, -1, 0, -1, -1, -1, -1,
        1, 0, 50, 0, 0, 1, 0, 2, 0, -1, -1, -1, -1,
        1, 0, 80, 1, 0, 1, 0, 3, 0, -1, -1, -1, -1,
        1, 0, 100, 2, 0, 1, 0, 10, 0, -1, -1, -1, -1,
        1, 0, 120, 3, 0, 1, 0, 11, 0, -1, -1, -1, 6051,
        2, 0, 100, 0, 0, 2, 0, 4, 0, -1, -1, -1, 6045,
        2, 0, 150, 1, 0, 2, 0, 5, 0, -1, -1, -1, 6046,
        6, 6, 0, 0, 0, 6, -20, 6, 0, -1, -1, -1, 6047,
        6, 7, 0, 1, 0, 6, -20, 7, 0, -1, -1, -1, 6048,
        6, 8, 0, 2, 0, 6, -20, 8, 0, -1, -1, -1, 6049,
        6, 9, 0, 3, 0, 6, -20, 9, 0, -1, -1, -1, 6050
    };
    /** Unit type rows of 7 for the ids 0..17 of the setup's unit cards: [0 unit sprite row, 1 weapon row of itemTable, 2, 3..5 bait item ids, 6 hit points]. */
    short[] unitTypes = {
        0, 0, 0, 0, 1, 2, 120,
        1, 1, 0, 1, 0, 2, 90,
        2, 0, 0, 2, 1, 0, 150,
        3, 1, 0, 0, 2, 1, 100,
        0, 0, 0, 4, 5, 6, 120,
        1, 1, 0, 6, 5, 7, 90,
        2, 0, 0, 8, 7, 6, 150,
        3, 1, 0, 7, 9, 8, 100,
        0, 0, 0, 8, 9, 10, 120,
        1, 1, 0, 10, 9, 11, 90,
        2, 0, 0, 12, 11, 10, 150,
        3, 1, 0, 11, 13, 12, 100,
        0, 0, 0, 12, 13, 14, 120,
        1, 1, 0, 14, 13, 15, 90,
        2, 0, 0, 16, 15, 14, 150,
        3, 1, 0, 15, 17, 16, 100,
        0, 0, 0, 16, 17, 18, 120,
        1, 1, 0, 18, 17, 19, 90
    };
    /** Unit, weapon and item rows of 20: [0 target priority, 1 animation, 2 icon frame, 3 projectile, 6 sound, 7..15 stats (8 hit points, 10 damage, -1 for the holder's own), 16/17 size in cells, 18 flags, 19 move mode]; 14 rows. */
    int[] itemTable = {
        0, 0, 0, 10, 0, 0, 0, 0, 100, 0, -1, 0, 0, 0, 0, 0, 1, 1, 0, 0,
        0, 1, 1, 10, 0, 0, 0, 0, 100, 0, -1, 0, 0, 0, 0, 0, 1, 1, 0, 0,
        0, 0, 2, 10, 0, 0, 0, 0, 100, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0,
        0, 1, 3, 10, 0, 0, 0, 0, 100, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0,
        0, 0, 4, 10, 0, 0, 0, 0, 100, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0,
        0, 1, 5, 10, 0, 0, 0, 0, 100, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0,
        0, 0, 6, 10, 0, 0, 0, 0, 100, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0,
        0, 1, 7, 10, 0, 0, 0, 0, 100, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0,
        0, 0, 8, 10, 0, 0, 0, 0, 100, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0,
        0, 1, 9, 10, 0, 0, 0, 0, 100, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0,
        0, 0, 10, 10, 0, 0, 0, 0, 100, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0,
        0, 1, 11, 10, 0, 0, 0, 0, 100, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0,
        0, 0, 12, 10, 0, 0, 0, 0, 100, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0,
        0, 1, 13, 10, 0, 0, 0, 0, 100, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0
    };
    int[] slotIndices = {};
    /** Daily combination rows of 3 for ids 0..18: [0], [1], [2] bit mask of the allowed values 0..4 (two each). */
    short[] comboIds = {
        0, 0, 3, 1, 1, 6, 2, 2, 12, 3, 3, 24,
        4, 4, 17, 5, 5, 3, 6, 6, 6, 7, 7, 12,
        8, 8, 24, 9, 9, 17, 10, 10, 3, 11, 11, 6,
        12, 12, 12, 13, 13, 24, 14, 14, 17, 15, 15, 3,
        16, 16, 6, 17, 17, 12, 18, 18, 24
    };
    short[] itemActions = {};
    short[] itemTypes = {};
    int[] scaleFactors = {};
    /** Recipe rows of 7, [6] the value getTableValue returns. */
    int[] rewardRules = {
        0, 0, 0, 0, 0, 0, 100,
        1, 0, 0, 0, 0, 0, 200
    };
    /** Cost of a placed record by level, rows of 2: [unit (0x40000), bonus (0x60000)] (Dispatcher.costOf). */
    int[] levelCosts = {
        10, 5, 20, 10, 30, 15, 40, 20, 50, 25, 60, 30, 70, 35, 80, 40,
        90, 45, 100, 50, 110, 55, 120, 60, 130, 65, 140, 70, 150, 75, 160, 80,
        170, 85, 180, 90, 190, 95, 200, 100, 210, 105, 220, 110, 230, 115, 240, 120,
        250, 125, 260, 130, 270, 135, 280, 140, 290, 145, 300, 150, 310, 155, 320, 160,
        330, 165, 340, 170, 350, 175, 360, 180, 370, 185, 380, 190, 390, 195, 400, 200,
        410, 205, 420, 210, 430, 215, 440, 220, 450, 225, 460, 230, 470, 235, 480, 240,
        490, 245, 500, 250, 510, 255, 520, 260, 530, 265, 540, 270, 550, 275, 560, 280,
        570, 285, 580, 290, 590, 295, 600, 300, 610, 305, 620, 310, 630, 315, 640, 320
    };
    /** SKUs registered for billing: the app package prefix plus the product id of the category 0 rows. */
    String[] itemPackageNames = { "com.calbevel.callofcookie.item1", "com.calbevel.callofcookie.item2" };
    /** Billing type per SKU; "NonConsumable" is kept, any other is consumed. */
    String[] itemRarities = { "Consumable", "NonConsumable" };
    /** Resource id (a D_*.bin of AssetManifest.assetFiles) of each handle slot 0..89: 24 UI sheet, 22 item icons, 30 dialogue. */
    short[] RESOURCE_IDS = {
        351, 352, 353, 354, 355, 356, 357, 358, 359, 360, 361, 362, 363, 364, 365,
        366, 367, 368, 369, 424, 354, 423, 430, 357, 444, 420, 360, 361, 339, 458,
        349, 365, 366, 367, 368, 369, 370, 371, 372, 373, 374, 375, 376, 377, 378,
        379, 380, 381, 382, 383, 384, 385, 386, 387, 388, 389, 390, 391, 392, 393,
        394, 395, 396, 397, 398, 399, 400, 401, 402, 403, 404, 405, 406, 407, 408,
        409, 410, 411, 412, 413, 414, 415, 416, 417, 418, 419, 420, 421, 422, 423
    };
    /** Pairs per effect slot: [0] image resource id. */
    short[] EFFECT_RESOURCE_IDS = { 91, 0 };
    /** Setup board sizes by board index (BattleScreen.heading): rows of 3, [0] columns, [1] rows, [2] unused. */
    int[] boardSizes = { 5, 5, 0, 6, 5, 0, 7, 5, 0 };
    /** Setup screen settings: [3] offset of the mode 2 card ids in Battle.buttonLayouts, [4] 0 shows the hint beside the unit list button. */
    short[] settings = { 0, 0, 0, 0, 0 };
    /** Battle unit rows of 20 (Battle.unitSprites; row = unitTypes column 0): [0 base of the row in animationIds, 1 sprite sheet slot, 2 radius, 3 sight, 4 reach (2..4 in 1/256 screen widths), 5, 6 hit points, 7 speed x10, 8 damage, 9 attack mode (0 melee, 3 homing shot), 10 attack stat, 11 defence stat, 12 attack cooldown, 13 move mode (1 nearest), 14..16, 17/18 size in cells, 19 flags]. */
    short[] unitStats = {
        0, 1, 6, 64, 10, 0, 120, 20, 12, 0, 0, 1, 30, 1, 0, 0, 0, 1, 1, 0,
        9, 2, 6, 80, 48, 0, 90, 20, 8, 3, 0, 0, 40, 1, 0, 0, 0, 1, 1, 0,
        18, 3, 7, 64, 12, 0, 150, 15, 15, 0, 0, 2, 36, 1, 0, 0, 0, 1, 1, 0,
        27, 4, 6, 80, 48, 0, 100, 20, 10, 3, 0, 1, 40, 1, 0, 0, 0, 1, 1, 0
    };
    /** Animation of each state 0..8 (spawn, idle, walk, attack, hurt, win, lose, turn, dead), rows of 9 from a unitStats column 0 / tile id: rows 0..3 the units, 36 objects, 45 pick-ups (Battle.animationTable). */
    short[] animationIds = {
        0, 1, 2, 3, 4, 5, 6, 7, 8,
        0, 1, 2, 3, 4, 5, 6, 7, 8,
        0, 1, 2, 3, 4, 5, 6, 7, 8,
        0, 1, 2, 3, 4, 5, 6, 7, 8,
        0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /** Icon frame in sheet slot 28 by item id 0..29, the extras' cards (Battle.unitPortraits). */
    short[] itemIcons = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
        16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29
    };
    /** Pick-up icon animation in sheet slot 20 by pick-up cost id 0..31 (Battle.unitIcons; 30 is the currency pick-up). */
    short[] pickupIcons = {
        0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3,
        0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 4, 0
    };
    /** Hero skill overlay animation in sheet slot 0 by side * 4 + phase, -1 for none (Battle.unitHudIcons). */
    short[] skillOverlays = { -1, 4, -1, 5, -1, 4, -1, 5 };
    /** Banner animation in sheet slot 19 by team * 3 + banner kind (Battle.specialIcons). */
    short[] bannerAnimations = { 1, 2, 3, 1, 2, 3 };
    /** Tile id (animationIds row) of a level 3+ entry by item id 0..29, the extras' cards (Battle.unitLayouts). */
    int[] extraTiles = {
        45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45,
        45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45
    };
    /** Tile id of a level 2 entry, also the mode 2 card icon, by item id 0..16 (Battle.buttonLayouts). */
    int[] iconIds = { 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36 };
    /** Tutorial route, rows of 15: [0 map, 1 script or -1, 2 header text (table 566) or -1, 3 target key, 4 marker sprite (slot 24) or -1, 5..8 start x,y and end x,y on 1024 x 640, 9 speed 8.8, 10 trigger type (3 ends), 11 trigger value, 12, 13, 14 slot shown on arrival or -1] (RoutePlayer.routeData). */
    int[] tutorialRoute = {
        0, -1, 0, -1, 5224, 512, 300, 512, 420, 512, 7, -1, 0, 0, -1,
        0, -1, -1, -1, -1, 0, 0, 0, 0, 0, 3, -1, 0, 0, -1
    };
    /** Campaign stages 0..3 of the story map, rows of 12: [0 stage id (rules: 1 by kills, 2 by retreats, 3 small units; name in table 565), 1 map resource, 2..4, 5 board index / hero set, 6 dialog (dialogLines row) or -1, 7 intro, 8 win, 9 loss script, 10 enemy hero skill or -1, 11 enemy hero] (Battle, Career.stageInfo). */
    short[] stageInfo = {
        0, 263, 0, 0, 0, 0, 0, 493, 494, 492, 0, 1,
        3, 264, 0, 0, 0, 1, 1, 496, 497, 495, 1, 2,
        1, 264, 0, 0, 0, 1, -1, 493, 494, 492, 2, 1,
        2, 263, 0, 0, 0, 2, -1, 496, 497, 495, 3, 2
    };
    /** Stage dialogs, 8 purchaseRules rows each, -1 ends; rows of type 1 or less play before the battle, the others after a win. */
    short[] dialogLines = {
        0, -1, -1, -1, -1, -1, -1, -1,
        1, -1, -1, -1, -1, -1, -1, -1
    };
    /** Backdrop id by campaign stage, and by game mode 0..5 (Backdrop.set). */
    int[] stageBackdrops = { 263, 264, 264, 263 };
    int[] modeBackdrops = { 332, 331, 328, 330, 330, 330 };
    /** Prices refunded when a battle is left early: [0] the event entry fee, [81 + board index] the training board fee. */
    short[] entryPrices = {
        100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 50, 100
    };
}
