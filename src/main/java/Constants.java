/**
 * Holds the program's shared constants: debug switches, an 8-bit fixed-point scale, tuning values
 * for timers and amounts, and many small int codes for keys, object types, states, directions,
 * tiles, events, colors and more. Groups that have an N_ count run their codes from 0 to count −
 * 1. Keys, tooltips and tile properties are bit flags, combined with | and tested with &. From the
 * ENTITY_ block on, the numberings are arranged so that the UNIT_, BUILDING_ and TEXT_ sequences
 * continue where the shared ones stop. Interface fields are implicitly public static final, and
 * every value here is a constant expression, so the compiler copies it into each class that uses
 * it; a change takes effect only once those classes are recompiled.
 */
public interface Constants
{
	/**
	 * Master debug switch. DEBUG_2 copies it and CHEAT copies DEBUG_2, so setting this to false
	 * turns both of them off. Because the value is a compile-time constant, the Java compiler may
	 * leave out code guarded by if (DEBUG) when it is false.
	 */
	static final boolean DEBUG						= true;
	static final boolean DEBUG_2					= DEBUG;
    /**
     * Follows DEBUG through DEBUG_2, so it is true as shown. To keep debugging but turn cheats
     * off, set this line to false directly rather than changing DEBUG.
     */
    static final boolean CHEAT						= DEBUG_2;
    /**
     * This flag and the DEBUG_ flags below are separate literals and are not tied to DEBUG.
     * Turning DEBUG off leaves any of them that are true still on; DEBUG_GC, for example, is true.
     */
    static final boolean DEBUG_TIMESTAMP			= false;
    static final boolean DEBUG_FONTS			= false;

    static final boolean DEBUG_AI_OUTPUT			= false;
    static final boolean DEBUG_DISABLE_AI			= false;

    static final boolean DEBUG_DISABLE_RND			= false;

    static final boolean DEBUG_SHORTEN_WAIT_EVENTS	= false;

    static final boolean DEBUG_DISABLE_FEATURES		= false;

    static final boolean DEBUG_INVINCIBLE			= false;
    static final boolean DEBUG_GC			        = true;

    static final int TILE_SIZE_LOGIC				= 48;

    /**
     * Number of fractional bits in the fixed-point scale: ONE is 1 << 8 = 256, so a fixed-point
     * value v stands for v / 256. Constants written in terms of ONE rescale when this changes. Raw
     * literals such as ONE_POINT_FORTY_ONE, BUILDING_SMOKE_SPEED, BUILDING_BARREL_SMOKE_HEIGHT and
     * GRAVITY do not.
     */
    static final int PRECISION						= 8;
    static final int GAME_OBJECT_ARRAY_INCREMENTS	= 5;


    /**
     * The value 1.0 in fixed point, 256. Multiplying a whole number by ONE converts it, for
     * example 16 * ONE = 4096 in UNIT_DEATH_MOVE_DISTANCE.
     */
    static final int ONE							= 1 << PRECISION;
    /**
     * 361 / 256 ≈ 1.41 on the 8-bit scale. It keeps that meaning only while PRECISION stays 8; at
     * PRECISION 10 the same ratio would need 1444.
     */
    static final int ONE_POINT_FORTY_ONE			= 361;

    /* Selection */
    static final int MAX_SELECTION_RADIUS			= 5;

    static final int MAX_N_REVOLUTIONS_PER_TICK		= 6;
    static final int N_TILES_PER_WAYPOINT			= 4;

    static final int CURSOR_BLINK_DURATION			= 4;
    static final int PAUSE_PLAY_DURATION			= 15;
    static final int PAUSE_BLINK_INTERVAL			= 3;

    static final int MINIMAP_SCROLL_SPEED			= 3;

    static final int BUILD_PANEL_SPACING			= 2;

    static final int XP_BAR_FILL_SPEED				= 200;

    static final int TEXT_SIDE_PADDING				= 5;
    static final int MESSAGE_DURATION				= 40;
    static final int MESSAGE_ACTIVE_DURATION		= 100;

    static final int SORT_ORDER_OFFSET				= 10;

    static final int HEALTH_BAR_WIDTH				= 12;
    static final int HEALTH_BAR_HEIGHT				= 2;

    /**
     * 48 * 256 = 12288 in fixed point.
     */
    static final int TEXT_RISE_DISTANCE				= 48 * ONE;

    static final int CURSOR_BUILD_CHECK_INTERVAL	= 15;
    static final int BUILD_ICON_DESCRIPTION_DELAY	= 15;

    static final int FORMATION_SWAP_UNIT_COUNT		= 15;
    /**
     * A raw literal equal to 1.5 * ONE while PRECISION is 8.
     */
    static final int BUILDING_SMOKE_SPEED			= 384;

    static final int TILE_BEACH_ANIMATION_INTERVAL	= 26;

    static final int DIALOG_BLOCK_DURATION			= 20;

    static final int CANNON_BUSY_SMOKE_INTERVAL		= 8;

    static final int DEBRIS_SMOKE_INTERVAL			= 4;
    static final int UNIT_DEATH_MOVE_DISTANCE		= 16 * ONE;

    /**
     * 23040 equals 90 * ONE at the current precision, and it does not follow a change to
     * PRECISION.
     */
    static final int BUILDING_BARREL_SMOKE_HEIGHT	= 23040;
    static final int BUILDING_BURNING_SMOKE_SPAWN_INTERVAL = 4;

    static final int CREDITS_TEXT_SPEED				= 170;
    /**
     * Half of CREDITS_TEXT_SPEED by a right shift: 170 >> 1 = 85. Changing the text speed changes
     * this too, and odd values round down, so 171 also gives 85.
     */
    static final int CREDITS_IMAGE_SPEED			= CREDITS_TEXT_SPEED >> 1;

    static final int BUILD_PANEL_NAME_SCROLL_WAIT	= 10;

	/* Keys */
	static final int K_NOKEY						= 0;
	/**
	 * Each key takes a single bit, from bit 0 for K_UP to bit 14 for K_0, so several keys fit in
	 * one int as an OR. For example, K_UP | K_FIRE = 0x11, and a key is present when its & is
	 * nonzero. K_NOKEY, 0, is the empty set. A new key needs an unused bit; 1 << 15 is the next
	 * one.
	 */
	static final int K_UP							= 1 << 0;
	static final int K_DOWN							= 1 << 1;
	static final int K_LEFT							= 1 << 2;
	static final int K_RIGHT						= 1 << 3;
	static final int K_FIRE							= 1 << 4;
	static final int K_FIRE2						= 1 << 5;
	static final int K_SOFT_SELECT					= 1 << 6;
	static final int K_SOFT_BACK					= 1 << 7;

    static final int K_UL                           = 1 << 8;
    static final int K_UR                           = 1 << 9;
    static final int K_DL                           = 1 << 10;
    static final int K_DR                           = 1 << 11;

    static final int K_STAR                         = 1 << 12;
    static final int K_POUND                        = 1 << 13;

    static final int K_0                            = 1 << 14;

    static final int SOUND_MIDI						= 0;
    static final int SOUND_WAV						= 1;
    static final int SOUND_AMR						= 2;

    /* Tips */
    static final int TOOLTIP_BACK					= 1 << 0;
    static final int TOOLTIP_OK						= 1 << 1;
    static final int TOOLTIP_MENU					= 1 << 2;
    static final int TOOLTIP_PRESS					= 1 << 3;
    static final int TOOLTIP_HAMMER					= 1 << 4;

    /**
     * BACK (1) and OK (2) ORed together give 3, so a test with & finds both flags in this value.
     */
    static final int TOOLTIP_BOTH					= TOOLTIP_BACK | TOOLTIP_OK;

    /* Game */
    static final int GAME_MODE_MISSION				= 0;
    static final int GAME_MODE_SKIRMISH				= 1;

    static final int GAME_MISSION_MODE_CAMPAIGN		= 0;
    static final int GAME_MISSION_MODE_SELECTED		= 1;

    static final int SELECTION_ANY					= 0;
    static final int SELECTION_SAME_SIDE			= 1;
    static final int SELECTION_OTHER_SIDE			= 2;

    /* Resources */
	static final int MAX_HOUSING					= 30;
	/**
	 * In plain arithmetic, TOWN_CENTER_HOUSING plus four HOUSE_HOUSING, 10 + 4 × 5, equals
	 * MAX_HOUSING, 30.
	 */
	static final int HOUSE_HOUSING					= 5;
	static final int TOWN_CENTER_HOUSING			= 10;

    static final int SPLASH_DAMAGE_DIVIDER          = 2;
    static final int MESSAGE_ATTACK_COUNTDOWN		= 100;

	static final int CURSOR_BLINK_INTERVAL			= 2;
	static final int GAME_OVER_COUNTDOWN			= 40;
	static final int UNIT_SCAN_INTERVAL				= 30;
	static final int BUILDING_SCAN_INTERVAL			= 60;
	static final int SHOW_HEALTH_DURATION			= 50;
	static final int REGENERATION_DELAY				= 100;
	static final int REGENERATION_INTERVAL			= 40;
	static final int REGENERATION_AMOUNT_UNIT		= 5;
	static final int REGENERATION_AMOUNT_BUILDING	= 50;
	static final int XP_PER_LEVEL					= 3000;
	static final int TRADE_AMOUNT_SELL				= 75;
	static final int TRADE_AMOUNT_BUY				= 100;
	static final int BUILDING_BUILD_POINTS_PER_TICK	= 8;
	static final int ATTACK_CATEGORY_DAMAGE_MODIFIER= 300;
	static final int UPGRADE_MODIFIER				= 10;
	/**
	 * −128 is −ONE / 2 at the current precision. Being a raw literal, it does not rescale with
	 * PRECISION.
	 */
	static final int GRAVITY						= -128;

	static final int MIN_ENEMY_TOWN_CENTER_BUILD_DISTANCE = 7;
	static final int ALARM_DISTANCE					= 2;
	static final int SELECTION_EXPANSION_DISTANCE	= 2;
	static final int EXPLORER_REVIVE_SCAN_DELAY		= 5;
	static final int GRAND_MASTER_ATTACK_POINTS		= 100;
	static final int GRAND_MASTER_HIT_POINTS		= 2000;
	static final int BUILDING_SMOKE_INTERVAL_BASE	= 25;
	static final int BUILDING_SMOKE_INTERVAL_RND	= 15;
    static final int FRONTIER_OUTPOST_ATTACK_MODIFIER = 150;

    static final int RESOURCE_AMOUNT_CAP            = 29999;
    static final int RESOURCE_AMOUNT_SKIRMISH       = 300;


    static final int DIFFICULTY_RECRUIT_AI_ATTACK_MODIFIER = 75;
    static final int DIFFICULTY_RECRUIT_AI_BUILDING_HP_MODIFIER = 75;

	/* Types */
	static final int TYPE_NONE						= 0;
	/**
	 * TYPE_NONE is 0, so an int field or array element left at Java's default value of 0 reads as
	 * no type.
	 */
	static final int TYPE_CURSOR					= 1;
	static final int TYPE_UNIT						= 2;
	static final int TYPE_BUILDING					= 3;
	static final int TYPE_CAMERA_ANCHOR				= 4;
	static final int TYPE_SPRITE					= 5;
	static final int TYPE_TEXT						= 6;

	/* Units */
	static final int N_UNIT_TYPES					= 8;
	/**
	 * Unit type codes run 0 to N_UNIT_TYPES − 1 = 7. BUILD_ICON_SETTLER to BUILD_ICON_HEAVY_CANNON
	 * (8–15) follow the same order, so BUILD_ICON_UNIT_START + type gives the icon; for example, 8
	 * + UNIT_TYPE_HUSSAR (4) = 12 = BUILD_ICON_HUSSAR. Reordering or inserting a type shifts that
	 * mapping.
	 */
	static final int UNIT_TYPE_SETTLER				= 0;
	static final int UNIT_TYPE_PIKEMAN				= 1;
	static final int UNIT_TYPE_MUSKETEER			= 2;
	static final int UNIT_TYPE_GRENADIER			= 3;
	static final int UNIT_TYPE_HUSSAR				= 4;
	static final int UNIT_TYPE_DRAGOON				= 5;
	static final int UNIT_TYPE_FALCONET				= 6;
	static final int UNIT_TYPE_HEAVY_CANNON			= 7;

	/* Buildings */
	static final int N_BUILDING_TYPES				= 9;
	/**
	 * Type 0, GENERAL, has no build icon, and N_BUILDING_TYPES (9) counts it. With
	 * BUILD_ICON_BUILDING_START at −1, type − 1 gives the icon; for example, BUILDING_TYPE_FORT
	 * (8) gives 7 = BUILD_ICON_FORT.
	 */
	static final int BUILDING_TYPE_GENERAL			= 0;
	static final int BUILDING_TYPE_TOWN_CENTER		= 1;
	static final int BUILDING_TYPE_HOUSE			= 2;
	static final int BUILDING_TYPE_OUTPOST			= 3;
	static final int BUILDING_TYPE_BARRACKS			= 4;
	static final int BUILDING_TYPE_ARTILLERY_FOUNDRY= 5;
	static final int BUILDING_TYPE_STABLES			= 6;
	static final int BUILDING_TYPE_MARKET			= 7;
	static final int BUILDING_TYPE_FORT				= 8;

	/* Ages */
	static final int N_AGES							= 3;
	static final int AGE_DISCOVERY					= 0;
	static final int AGE_COLONIAL					= 1;
	static final int AGE_FORTRESS					= 2;

	/* Attack categories */
	static final int ATTACK_CATEGORY_INFANTRY		= 0;
	static final int ATTACK_CATEGORY_CAVALRY		= 1;
	static final int ATTACK_CATEGORY_ARTILLERY		= 2;
	static final int ATTACK_CATEGORY_BUILDINGS		= 3;

	/* Build icon types */
	static final int BUILD_ICON_TYPE_UNIT			= 0;
	static final int BUILD_ICON_TYPE_BUILDING		= 1;
	static final int BUILD_ICON_TYPE_AGE			= 2;
	static final int BUILD_ICON_TYPE_TRADE			= 3;
	static final int BUILD_ICON_TYPE_UPGRADE		= 4;

	/**
	 * 29 covers icon indices 0–28, from TOWN_CENTER to WOOD. The 16 below covers 0–15: the eight
	 * building icons followed by the eight unit icons.
	 */
	static final int N_BUILD_ICONS					= 29;
	static final int N_BUILD_ICONS_BUILDINGS_AND_UNITS = 16;

	/* Build icons (indices) */
	static final int BUILD_ICON_TOWN_CENTER			= 0;
	static final int BUILD_ICON_HOUSE				= 1;
	static final int BUILD_ICON_OUTPOST				= 2;
	static final int BUILD_ICON_BARRACKS			= 3;
	static final int BUILD_ICON_ARTILLERY_FOUNDRY	= 4;
	static final int BUILD_ICON_STABLES				= 5;
	static final int BUILD_ICON_MARKET				= 6;
	static final int BUILD_ICON_FORT				= 7;
	static final int BUILD_ICON_SETTLER				= 8;			/* Don't change the order here or BUILD_ICON_UNIT_* will break! */
	static final int BUILD_ICON_PIKEMAN				= 9;
	static final int BUILD_ICON_MUSKETEER			= 10;
	static final int BUILD_ICON_GRENADIER			= 11;
	static final int BUILD_ICON_HUSSAR				= 12;
	static final int BUILD_ICON_DRAGOON				= 13;
	static final int BUILD_ICON_FALCONET			= 14;
	static final int BUILD_ICON_HEAVY_CANNON		= 15;
	static final int BUILD_ICON_AGE_2				= 16;			/* Don't change the order here or BUILD_ICON_AGE_* will break! */
	static final int BUILD_ICON_AGE_3				= 17;			/* Don't change the order here or BUILD_ICON_AGE_* will break! */
	static final int BUILD_ICON_TRADE_SELL_FOOD		= 18;			/* Don't change the order here or BUILD_ICON_TRADE_* will break! */
	static final int BUILD_ICON_TRADE_SELL_WOOD		= 19;			/* Don't change the order here or BUILD_ICON_TRADE_* will break! */
	static final int BUILD_ICON_TRADE_BUY_FOOD		= 20;			/* Don't change the order here or BUILD_ICON_TRADE_* will break! */
	static final int BUILD_ICON_TRADE_BUY_WOOD		= 21;			/* Don't change the order here or BUILD_ICON_TRADE_* will break! */
	static final int BUILD_ICON_RAZE				= 22;			/* Don't change the order here or BUILD_ICON_RAZE will break! */
	static final int BUILD_ICON_RALLY_POINT			= 23;
	static final int BUILD_ICON_UPGRADE_BRONZE		= 24;			/* Don't change the order here or BUILD_ICON_UPGRADE_* will break! */
	static final int BUILD_ICON_UPGRADE_SILVER		= 25;			/* Don't change the order here or BUILD_ICON_UPGRADE_* will break! */
	static final int BUILD_ICON_UPGRADE_GOLD		= 26;			/* Don't change the order here or BUILD_ICON_UPGRADE_* will break! */
	static final int BUILD_ICON_FOOD				= 27;
	static final int BUILD_ICON_WOOD				= 28;

	/**
	 * Bases that turn a code into an icon index by addition. BUILDING_START is −1. UNIT_START is 0
	 * + 9 − 1 = 8. AGE_START is 0 + 9 + 8 − 1 = 16. TRADE_START is 16 + 3 − 1 = 18. UPGRADE_START
	 * is 18 + 6 = 24. The bases are computed from N_BUILDING_TYPES, N_UNIT_TYPES and N_AGES, not
	 * from the icon constants, so the two must be kept in step by hand.
	 */
	static final int BUILD_ICON_BUILDING_START		= BUILD_ICON_TOWN_CENTER - 1;
	static final int BUILD_ICON_UNIT_START			= BUILD_ICON_TOWN_CENTER + N_BUILDING_TYPES - 1;
	/**
	 * AGE_START + AGE_DISCOVERY (0) gives 16 = BUILD_ICON_AGE_2, and AGE_START + AGE_COLONIAL (1)
	 * gives 17 = BUILD_ICON_AGE_3.
	 */
	static final int BUILD_ICON_AGE_START			= BUILD_ICON_TOWN_CENTER + N_BUILDING_TYPES + N_UNIT_TYPES - 1;
	static final int BUILD_ICON_TRADE_START			= BUILD_ICON_AGE_START + N_AGES - 1;
	/**
	 * The 6 steps over the four trade icons (18–21) and over RAZE (22) and RALLY_POINT (23).
	 * Adding UPGRADE_LEVEL_NONE, BRONZE and SILVER (0–2) then gives 24, 25 and 26, the BRONZE,
	 * SILVER and GOLD icons.
	 */
	static final int BUILD_ICON_UPGRADE_START		= BUILD_ICON_TRADE_START + 6;

	static final int N_SUPPORT_CARDS				= 12;
	/**
	 * Card codes run 0–11, matching N_SUPPORT_CARDS = 12.
	 */
	static final int SUPPORT_CARD_2_SETTLERS		= 0;
	static final int SUPPORT_CARD_300_FOOD			= 1;
	static final int SUPPORT_CARD_300_WOOD			= 2;
	static final int SUPPORT_CARD_4_SETTLERS		= 3;
	static final int SUPPORT_CARD_4_PIKEMEN			= 4;
	static final int SUPPORT_CARD_3_MUSKETEERS		= 5;
	static final int SUPPORT_CARD_1_FALCONET		= 6;
	static final int SUPPORT_CARD_8_PIKEMEN			= 7;
	static final int SUPPORT_CARD_6_MUSKETEERS		= 8;
	static final int SUPPORT_CARD_3_HUSSARS			= 9;
	static final int SUPPORT_CARD_2_FALCONETS		= 10;
	static final int SUPPORT_CARD_1_HEAVY_CANNON	= 11;

	static final int N_UPGRADE_CATEGORIES			= 3;
	/**
	 * The count of 4 includes UPGRADE_LEVEL_NONE, so levels run 0–3.
	 */
	static final int N_UPGRADE_LEVELS				= 4;
	static final int UPGRADE_LEVEL_NONE				= 0;
	static final int UPGRADE_LEVEL_BRONZE			= 1;
	static final int UPGRADE_LEVEL_SILVER			= 2;
	static final int UPGRADE_LEVEL_GOLD				= 3;

	/* Objective types */
	static final int OBJECTIVE_BUILD_BUILDING		= 0;
	static final int OBJECTIVE_TRAIN_UNIT			= 1;
	static final int OBJECTIVE_KILL_ENEMY			= 2;
	static final int OBJECTIVE_GATHER_RESOURCE		= 3;
	static final int OBJECTIVE_VOID					= 4;

	/* Objective states */
	static final int OBJECTIVE_UNCOMPLETE			= 0;
	static final int OBJECTIVE_COMPLETE				= 1;
	static final int OBJECTIVE_FAILED				= 2;

	/* Statistics */
	static final int N_STATISTICS					= 9;
	/**
	 * Statistic codes run 0 to N_STATISTICS − 1 = 8.
	 */
	static final int STATISTIC_UNITS_TRAINED		= 0;
	static final int STATISTIC_BUILDINGS_BUILT		= 1;
	static final int STATISTIC_UNITS_KILLED			= 2;
	static final int STATISTIC_BUILDINGS_DESTROYED	= 3;
	static final int STATISTIC_UNITS_LOST			= 4;
	static final int STATISTIC_BUILDINGS_LOST		= 5;
	static final int STATISTIC_FOOD_GATHERED		= 6;
	static final int STATISTIC_WOOD_GATHERED		= 7;
	static final int STATISTIC_GOLD_GATHERED		= 8;

	/* World drawing */
	static final int DRAW_WORLD_ALL					= 0;
	static final int DRAW_WORLD_BASE_TILES			= 1;
	static final int DRAW_WORLD_TALL_TILES			= 2;
	static final int DRAW_WORLD_MINIMAP				= 3;

	/* Sprites */
	static final int N_SPRITES						= 24;
	/**
	 * Codes 0–13 are unit sprites in pairs: each living sprite has an even code and its death
	 * sprite is the next one, so SPRITE_X + 1 is always the death sprite. The pairs come in the
	 * order settler, pikeman, hussar, dragoon, musketeer, grenadier, cannon. That order differs
	 * from the UNIT_TYPE_ order, and there are seven pairs for eight unit types, so no arithmetic
	 * on a unit type code gives its sprite.
	 */
	static final int N_SPRITES_UNITS				= 14;
	static final int SPRITE_SETTLER					= 0;
	static final int SPRITE_SETTLER_DEATH			= 1;
	static final int SPRITE_PIKEMAN					= 2;
	static final int SPRITE_PIKEMAN_DEATH			= 3;
	static final int SPRITE_HUSSAR					= 4;
	static final int SPRITE_HUSSAR_DEATH			= 5;
	static final int SPRITE_DRAGOON					= 6;
	static final int SPRITE_DRAGOON_DEATH			= 7;
	static final int SPRITE_MUSKETEER				= 8;
	static final int SPRITE_MUSKETEER_DEATH			= 9;
	static final int SPRITE_GRENADIER				= 10;
	static final int SPRITE_GRENADIER_DEATH			= 11;
	static final int SPRITE_CANNON					= 12;
	static final int SPRITE_CANNON_DEATH			= 13;
	static final int SPRITE_EXPLOSION				= 14;
	static final int SPRITE_DEBRIS_FIRE				= 15;
	static final int SPRITE_DEBRIS_WOOD				= 16;
	static final int SPRITE_DEBRIS_METAL			= 17;
	static final int SPRITE_DEBRIS_DIRT				= 18;
	static final int SPRITE_MARKER					= 19;
	static final int SPRITE_SMOKE					= 20;
	static final int SPRITE_FLAG					= 21;
	static final int SPRITE_CANNON_FIRE_UP			= 22;
	static final int SPRITE_CANNON_FIRE_RIGHT		= 23;

	/* System states (states of the screen) */
	static final int STATE_TRANSITION_ENTER			= 0;
	static final int STATE_TRANSITION_UPDATE		= 1;
	static final int STATE_TRANSITION_EXIT			= 2;

	/* Unit orders */
	static final int UNIT_ORDERS_STOP				= 0;
	static final int UNIT_ORDERS_MOVE				= 1;
	static final int UNIT_ORDERS_INTERACT			= 2;

	/* Unit states */
	static final int UNIT_STATE_NONE				= 0;
	static final int UNIT_STATE_STANDING			= 1;
	static final int UNIT_STATE_MOVING				= 2;
	static final int UNIT_STATE_INTERACTING			= 3;
	static final int UNIT_STATE_DEAD				= 4;

	/* Unit animations */
	static final int UNIT_ANIMATION_STAND_LEFT		= 0;
	/**
	 * Animations come in blocks of four facings, ordered left, right, up, down: stand 0–3, walk
	 * 4–7, interact 8–11. A block base plus a facing offset gives the constant; for example, walk
	 * (4) + up (2) = 6 = UNIT_ANIMATION_WALK_UP. This facing order is not the DIRECTION_ order.
	 */
	static final int UNIT_ANIMATION_STAND_RIGHT		= 1;
	static final int UNIT_ANIMATION_STAND_UP		= 2;
	static final int UNIT_ANIMATION_STAND_DOWN		= 3;
	static final int UNIT_ANIMATION_WALK_LEFT		= 4;
	static final int UNIT_ANIMATION_WALK_RIGHT		= 5;
	static final int UNIT_ANIMATION_WALK_UP			= 6;
	static final int UNIT_ANIMATION_WALK_DOWN		= 7;
	static final int UNIT_ANIMATION_INTERACT_LEFT	= 8;
	static final int UNIT_ANIMATION_INTERACT_RIGHT	= 9;
	static final int UNIT_ANIMATION_INTERACT_UP		= 10;
	static final int UNIT_ANIMATION_INTERACT_DOWN	= 11;

	/* Building states */
	static final int BUILDING_STATE_BEING_BUILT		= 0;
	static final int BUILDING_STATE_IDLE			= 1;
	static final int BUILDING_STATE_BUILDING		= 2;

	/* Cursor states */
	static final int CURSOR_STATE_DEFAULT			= 0;
	static final int CURSOR_STATE_BUILDING			= 1;
	static final int CURSOR_STATE_RALLY_POINT		= 2;

	/* Indexing */
	static final int FROM							= 0;
	static final int TO								= 1;

	/* Directions */
	static final int DIRECTION_UP					= 0;
	/**
	 * The eight directions go clockwise from up in 45° steps, and the odd codes are the diagonals.
	 * Adding 4 modulo 8 gives the opposite direction: UP 0 gives DOWN 4, and DOWN_LEFT 5 gives 9
	 * mod 8 = 1, UP_RIGHT.
	 */
	static final int DIRECTION_UP_RIGHT				= 1;
	static final int DIRECTION_RIGHT				= 2;
	static final int DIRECTION_DOWN_RIGHT			= 3;
	static final int DIRECTION_DOWN					= 4;
	static final int DIRECTION_DOWN_LEFT			= 5;
	static final int DIRECTION_LEFT					= 6;
	static final int DIRECTION_UP_LEFT				= 7;

	/* Resources */
	static final int N_RESOURCES					= 3;
	static final int RESOURCE_FOOD					= 0;
	static final int RESOURCE_WOOD					= 1;
	static final int RESOURCE_GOLD					= 2;

	/* Tile types */
	static final int TILE_GRASS						= 2;
	/**
	 * Tile codes are not one run. The basic tiles use 0–6. Slopes, ridges and construction use
	 * 25–33, and TILE_RUINS sits alone at 61. The variants (second and third looks, flipped tiles,
	 * tall construction, the second ruins and the single-tile town center) fill 74–95 with no
	 * gaps.
	 */
	static final int TILE_GRASS_SAND				= 3;
	static final int TILE_SAND						= 4;
    static final int TILE_GRASS_FLIPPED             = 80;
    static final int TILE_GRASS_2                   = 81;
    static final int TILE_GRASS_2_FLIPPED           = 82;
    static final int TILE_GRASS_3                   = 83;
    static final int TILE_GRASS_3_FLIPPED           = 84;
    static final int TILE_GRASS_SAND_FLIPPED        = 85;
    static final int TILE_GRASS_SAND_2              = 86;
    static final int TILE_GRASS_SAND_2_FLIPPED      = 87;
	static final int TILE_BUSH						= 5;
    static final int TILE_BUSH_2                    = 78;
    static final int TILE_BUSH_3                    = 79;
	static final int TILE_ROCK						= 6;
    static final int TILE_ROCK_2                    = 74;
    static final int TILE_ROCK_3                    = 75;

	static final int TILE_TREE_1					= 0;
    static final int TILE_TREE_1_2                  = 76;
	static final int TILE_TREE_2					= 1;
    static final int TILE_TREE_2_2                  = 77;


	static final int TILE_SLOPE_1					= 25;
	static final int TILE_SLOPE_2					= 26;
	static final int TILE_RIDGE_1					= 30;
	static final int TILE_RIDGE_2					= 31;
	static final int TILE_RIDGE_3					= 32;
	static final int TILE_CONSTRUCTION				= 33;
    static final int TILE_CONSTRUCTION_TALL_1_1     = 88;
    static final int TILE_CONSTRUCTION_TALL_1_2     = 89;
    static final int TILE_CONSTRUCTION_TALL_2_1     = 90;
    static final int TILE_CONSTRUCTION_TALL_2_2     = 91;
    static final int TILE_RUINS                     = 61;
    static final int TILE_RUINS_FLIPPED             = 92;
    static final int TILE_RUINS_2                   = 93;
    static final int TILE_RUINS_2_FLIPPED           = 94;
	/**
	 * An alias of TILE_RIDGE_3, so it is 32 and moves with that constant if it is renumbered.
	 */
	static final int TILE_MINIMAP_END				= TILE_RIDGE_3;
    static final int TILE_TOWN_CENTER_SINGLE_TILE   = 95;

	/* Tile properties */
	static final int TILE_PROPERTY_BLOCKED_MASK		= 0x00000001;
	/**
	 * Each MASK/SHIFT pair marks a bit field inside one int. BLOCKED is bit 0 and EXPLORED bit 1.
	 * VISIBLE is bits 2–8 (0–127). BUILDING is bit 9, N_UNITS bits 10–12 (0–7) and RECACHE bit 13.
	 * OTHER is bits 17–28 (0–4095), TILE_ALTERED bit 29 and NOT_USED bits 30–31. Bits 14–16 belong
	 * to no field. A field is read as (props & MASK) >>> SHIFT; for example, 0xC00 gives 3 units.
	 * A value written back must fit its width or it spills into the next field.
	 */
	static final int TILE_PROPERTY_BLOCKED_SHIFT	= 0;
	static final int TILE_PROPERTY_EXPLORED_MASK	= 0x00000002;
	static final int TILE_PROPERTY_EXPLORED_SHIFT	= 1;
	static final int TILE_PROPERTY_VISIBLE_MASK		= 0x000001FC;
	static final int TILE_PROPERTY_VISIBLE_SHIFT	= 2;
	static final int TILE_PROPERTY_BUILDING_MASK	= 0x00000200;
	static final int TILE_PROPERTY_BUILDING_SHIFT	= 9;
	static final int TILE_PROPERTY_N_UNITS_MASK		= 0x00001C00;
	static final int TILE_PROPERTY_N_UNITS_SHIFT	= 10;
	static final int TILE_PROPERTY_OTHER_MASK		= 0x1FFE0000;
	static final int TILE_PROPERTY_OTHER_SHIFT		= 17;
	static final int TILE_PROPERTY_TILE_ALTERED_MASK= 0x20000000;
	static final int TILE_PROPERTY_TILE_ALTERED_SHIFT= 29;
	static final int TILE_PROPERTY_RECACHE_MASK		= 0x00002000;
	static final int TILE_PROPERTY_RECACHE_SHIFT	= 13;
	/**
	 * This mask includes bit 31, the sign bit. Shifting the masked value with >> gives −2 or −1
	 * for the top two values, while >>> gives 2 or 3.
	 */
	static final int TILE_PROPERTY_NOT_USED_MASK	= 0xC0000000;
	static final int TILE_PROPERTY_NOT_USED_SHIFT	= 30;

	static final int TILE_SAVED_EXPLORED			= 0;
	static final int TILE_SAVED_ALTERED				= 1;
	static final int TILE_SAVED_RESOURCE			= 2;
	static final int TILE_SAVED_RUINS				= 3;

	/* Spiral types */
	static final int SPIRAL_TYPE_WALKABLE			= 0;
	static final int SPIRAL_TYPE_WALKABLE_AND_NOT_BLOCKED = 1;
	static final int SPIRAL_TYPE_RESOURCE			= 2;
	static final int SPIRAL_TYPE_BUILDING_PLACEMENT	= 3;

	static final int NODE_NONE						= 0;
	static final int NODE_OPEN						= 1;
	static final int NODE_CLOSED					= 2;

	/* Formation state */
	static final int FORMATION_STATE_NONE			= 0;
	static final int FORMATION_STATE_ASSEMLING		= 1;
	static final int FORMATION_STATE_IN_FORMATION	= 2;

	/* Event types */
	static final int EVENT_TEXT						= 0;
	static final int EVENT_LOAD_OBJECTS				= 1;
	static final int EVENT_OBJECTIVE				= 2;
	static final int EVENT_COMPLETE_OBJECTIVE		= 3;
	static final int EVENT_WAIT						= 4;
	static final int EVENT_MAKE_EXPLORER			= 5;
	static final int EVENT_MAKE_CRITICAL			= 6;
	static final int EVENT_ADD_RESOURCES			= 7;
	static final int EVENT_SPAWN					= 8;
	static final int EVENT_AI_PERSONALITY			= 9;
	static final int EVENT_CUTSCENE					= 10;
	static final int EVENT_CREDITS					= 11;
	static final int EVENT_SET_UPGRADE_LEVEL		= 12;
	static final int EVENT_PLAY_THEME_MUSIC			= 13;

	/**
	 * These wait kinds start again at 0, so they are a separate numbering from the EVENT_ type
	 * codes above.
	 */
	static final int EVENT_WAIT_OBJECTIVES			= 0;
	static final int EVENT_WAIT_ENEMY_KILLED		= 1;
	static final int EVENT_WAIT_TIME				= 2;

	/* Mission difficulty */
	static final int DIFFICULTY_RECRUIT				= 0;
	static final int DIFFICULTY_VETERAN				= 1;

	/* Fades */
	static final int FADE_NONE	 					= 0;
	/**
	 * FADE_NONE is 0, the default value of an int field.
	 */
	static final int FADE_IN	 					= 1;
	static final int FADE_OUT	 					= 2;
	static final int FADED		 					= 3;

	/* Fade events */
	static final int FADE_EVENT_ENGINE_START_NEW_GAME = 0;
	static final int FADE_EVENT_ENGINE_LOAD_GAME	= 1;
	static final int FADE_EVENT_ENGINE_ENABLE_SOUND	= 2;
	static final int FADE_EVENT_ENGINE_BRAND		= 3;
	static final int FADE_EVENT_ENGINE_MAIN_MENU	= 4;

	static final int FADE_EVENT_GAMEWORLD_SET_GAME_STATE= 5;
	static final int FADE_EVENT_GAMEWORLD_SET_CUTSCENE	= 6;
	static final int FADE_EVENT_GAMEWORLD_SET_VICTORY_SCREEN = 7;
	static final int FADE_EVENT_GAMEWORLD_NEXT_EVENT	= 8;
	static final int FADE_EVENT_GAMEWORLD_SET_CREDITS	= 9;

	/**
	 * Shares the value 5 with FADE_EVENT_GAMEWORLD_SET_GAME_STATE. Engine fade events take 0–4 and
	 * game-world ones 5–9, so comparing a code with this value tells which range it falls in.
	 */
	static final int FADE_EVENT_GAMEWORLD_START		= 5;

	/* Text types */
	static final int TEXT_TYPE_DIALOG				= 0;
	static final int TEXT_TYPE_FORM					= 1;

	/* Menu actions */
	static final int MENU_ACTION_NEXT_MISSION = 0;
    static final int MENU_ACTION_GOTO_GAMEWORLD = 1;
    static final int MENU_ACTION_RESTART = 2;
    static final int MENU_ACTION_START_GAME = 3;
	static final int MENU_ACTION_SET_CONTROLS_MENU = 4;
	static final int MENU_ACTION_CLOSE_GAMEWORLD = 5;

	/* AI personalities */
	static final int AI_PERSONALITY_AGGRESSIVE		= 0;
	static final int AI_PERSONALITY_HOLD			= 1;
	static final int AI_PERSONALITY_DEFENSIVE		= 2;

	/* Tips */
	static final int N_TIPS							= 2;
	static final int TIP_HOME_CITY_1				= 0;
	static final int TIP_HOME_CITY_2				= 1;

	/* AI unit groups */
	static final int AI_UNIT_GROUP_NONE				= 0;
	static final int AI_UNIT_GROUP_ATTACK			= 1;
	static final int AI_UNIT_GROUP_DEFENSE			= 2;

	/* Cutscene types */
	static final int CUTSCENE_TYPE_PRESS			= 0;
	static final int CUTSCENE_TYPE_AUTOMATIC		= 1;

	/* General offsets */
	static final int GENERAL_OFFSET_HUD_NUMBERS_Y		= 0;
	static final int GENERAL_OFFSET_STATUS_ICON_Y		= 1;
	static final int GENERAL_OFFSET_MENU_TITLE_OFFSET_Y	= 2;

	/* Manipulations */
	static final int MANIPULATION_NONE				= 0;
	static final int MANIPULATION_FLIP_HORIZONTAL	= 1;
	static final int MANIPULATION_FLIP_VERTICAL		= 2;
	static final int MANIPULATION_ROTATE_90			= 3;
	static final int MANIPULATION_ROTATE_180		= 4;
	static final int MANIPULATION_ROTATE_270		= 5;

	/* Cursor */
	static final int CURSOR_EDGES					= 0;

	/**
	 * From here the ENTITY_, UNIT_, BUILDING_, SPRITE_ and TEXT_ numbers form several separate
	 * sequences that repeat values; ENTITY_SIDE, ENTITY_HEALTH and ENTITY_REMOVED are all 0. In
	 * this first sequence ENTITY_ takes 0–3, and both UNIT_ (from UNIT_NEXT_ROW) and BUILDING_
	 * (from BUILDING_TYPE) continue at 4. A new ENTITY_ number here would therefore collide with
	 * both.
	 */
	static final int ENTITY_SIDE					= 0;
	static final int ENTITY_SHOW_HEALTH_COUNTDOWN	= 1;
	static final int ENTITY_REGENERATE_COUNTDOWN	= 2;
	static final int ENTITY_SCAN_COUNTDOWN			= 3;
	/**
	 * A second sequence starts here. ENTITY_HEALTH and ENTITY_CRITICAL_TEXT take 0 and 1, and the
	 * UNIT_GROUP_SPEED and BUILDING_BUILT_PROGRESS runs continue from 2.
	 */
	static final int ENTITY_HEALTH					= 0;
	static final int ENTITY_CRITICAL_TEXT			= 1;
	static final int ENTITY_REMOVED					= 0;

	/**
	 * This run skips 6 and 7, since FINAL_ROW comes straight after NEXT_COL at 8, and it ends at
	 * 26 with UNIT_CANNON_COUNTDOWN.
	 */
	static final int UNIT_NEXT_ROW					= 4;
	static final int UNIT_NEXT_COL					= 5;
	static final int UNIT_FINAL_ROW					= 8;
	static final int UNIT_FINAL_COL					= 9;
	static final int UNIT_PATH_STEP					= 10;
	static final int UNIT_WAYPOINT_STEP				= 11;
	static final int UNIT_TYPE						= 12;
	static final int UNIT_FORMATION_DIRECTION		= 13;
	static final int UNIT_BLOCKED_ROW				= 14;
	static final int UNIT_BLOCKED_COL				= 15;
	static final int UNIT_INTERACTION_ROW			= 16;
	static final int UNIT_INTERACTION_COL			= 17;
	static final int UNIT_LOOK_DIRECTION			= 18;
	static final int UNIT_LAST_INTERACTION_TYPE		= 19;
	static final int UNIT_AI_UNIT_GROUP				= 20;
	static final int UNIT_TILE_OFFSET_X				= 21;
	static final int UNIT_TILE_OFFSET_Y				= 22;
	static final int UNIT_COUNT_ROW					= 23;
	static final int UNIT_COUNT_COL					= 24;
	static final int UNIT_ATTACK_COUNTDOWN			= 25;
	static final int UNIT_CANNON_COUNTDOWN			= 26;

	/**
	 * Takes 2–4 after the two ENTITY_ values at 0 and 1; BUILDING_BUILT_PROGRESS to
	 * BUILDING_MAX_BUILD_PROGRESS use the same 2–4.
	 */
	static final int UNIT_GROUP_SPEED				= 2;
	static final int UNIT_INTERACTING_COUNTDOWN		= 3;
	static final int UNIT_EXPLORER_NAME				= 4;

	/**
	 * Shares 0 and 1 with BUILDING_BUILD_QUEUE and BUILDING_CONSTRUCTION_TILES.
	 */
	static final int UNIT_PATH						= 0;
	static final int UNIT_WAYPOINTS					= 1;

	static final int UNIT_TARGET					= 0;
	static final int UNIT_IS_AI						= 1;
	static final int UNIT_DEAD						= 2;
	static final int UNIT_FORCE_MOVE				= 3;
	static final int UNIT_MOVE_THROUGH_X			= 4;
	static final int UNIT_MOVE_THROUGH_Y			= 5;

	/**
	 * Starts at 4, like UNIT_NEXT_ROW, right after ENTITY_SCAN_COUNTDOWN (3). The BUILDING_ run
	 * goes on to 10 with BUILDING_HEALTH_SMOKE_COUNTDOWN.
	 */
	static final int BUILDING_TYPE					= 4;

	static final int BUILDING_MAX_ROW				= 5;
	static final int BUILDING_MAX_COL				= 6;

	static final int BUILDING_RALLY_POINT_ROW		= 7;
	static final int BUILDING_RALLY_POINT_COL		= 8;

	static final int BUILDING_SMOKE_COUNTDOWN		= 9;
	static final int BUILDING_HEALTH_SMOKE_COUNTDOWN= 10;

	static final int BUILDING_BUILT_PROGRESS		= 2;
	static final int BUILDING_CURRENT_BUILD_PROGRESS= 3;
	static final int BUILDING_MAX_BUILD_PROGRESS	= 4;

	static final int BUILDING_BUILD_QUEUE			= 0;
	static final int BUILDING_CONSTRUCTION_TILES	= 1;

	static final int SPRITE_HEIGHT					= 0;
	static final int SPRITE_HEIGHT_VEL				= 1;
	static final int SPRITE_HEIGHT_ACC				= 2;

	static final int SPRITE_COUNTDOWN				= 0;

	/**
	 * Continues after SPRITE_HEIGHT_ACC (2), so the TEXT_ numbers 3 and 4 sit beside SPRITE_HEIGHT
	 * 0 to SPRITE_HEIGHT_ACC 2 without overlap.
	 */
	static final int TEXT_TEXT						= 3;
	static final int TEXT_START_HEIGHT				= 4;

	static final int DEVICE_PLATFORM_REQUEST		= 0;
	static final int DEVICE_INIT_FONT				= 1;

	/**
	 * These commands reuse 0–4, which overlaps the SOUND_MIDI, SOUND_WAV and SOUND_AMR formats
	 * (0–2). A format and a command can't be told apart by value alone.
	 */
	static final int SOUND_INIT						= 0;
	static final int SOUND_STOP						= 1;
	static final int SOUND_RESUME					= 2;
	static final int SOUND_PLAY						= 3;
	static final int SOUND_RELOAD					= 4;

	/* Colours */
	static final int COLOR_BLACK					= 0x00000000;
	/**
	 * Red, green and blue sit in the low three bytes, as COLOR_RED 0x00FF0000, COLOR_GREEN
	 * 0x0000FF00 and COLOR_BLUE 0x000000FF show. Most colors leave the top byte 0.
	 * COLOR_BUILD_PROGRESS, COLOR_GRAYED_OUT and COLOR_BUILD_DESCRIPTION set it to 0x96, 0xAA and
	 * 0x99.
	 */
	static final int COLOR_WHITE					= 0x00FFFFFF;
	static final int COLOR_BLUE						= 0x000000FF;
	static final int COLOR_RED						= 0x00FF0000;
	static final int COLOR_GREEN					= 0x0000FF00;
	static final int COLOR_GRAY						= 0x00535353;
	static final int COLOR_YELLOW					= 0x00FFFF00;
	static final int COLOR_HEALTH					= 0x004D46BE;
	static final int COLOR_HEALTH_LIGHTER			= 0x00726DCA;
	static final int COLOR_HUD						= 0x00312718;
	static final int COLOR_HUD_2					= 0x00080503;
	static final int COLOR_XP						= 0x0000BA00;
	static final int COLOR_BUILD_PROGRESS			= 0x9619E03A;
	static final int COLOR_GRAYED_OUT				= 0xAA535353;
	static final int COLOR_BUILD_TITLE				= 0x00302818;
	static final int COLOR_MISSING_RESOURCES		= 0x009F0D13;
	static final int COLOR_BUILD_DESCRIPTION		= 0x99000000;
	static final int COLOR_LOADING_BAR				= 0x00F7B600;
	static final int COLOR_WOOD						= 0x00A26138;
	static final int COLOR_HUD_LIGHTER				= 0x006a593e;
	static final int COLOR_PLAYER_BLUE				= 0x00009EFF;
	static final int COLOR_PLAYER_RED				= 0x00EC6A6A;

	/* Fonts */
	static final int FONT_COUNT						= 2;
	/**
	 * Font codes run 0 to FONT_COUNT − 1 = 1.
	 */
	static final int FONT_SMALL						= 0;
	static final int FONT_SMALL_MIDP				= 1;

	/* Graphics */
	static final int GRAPHICS_TOP_LEFT				= 0x14;
	/**
	 * Each anchor combines one horizontal bit (HCENTER 0x01, LEFT 0x04, RIGHT 0x08) with one
	 * vertical bit (VCENTER 0x02, TOP 0x10, BOTTOM 0x20, BASELINE 0x40). For example, TOP_RIGHT
	 * 0x18 = 0x10 | 0x08 and VCENTER_LEFT 0x06 = 0x02 | 0x04. A new combination is formed the same
	 * way.
	 */
	static final int GRAPHICS_TOP_RIGHT				= 0x18;
	static final int GRAPHICS_TOP_HCENTER			= 0x11;
	static final int GRAPHICS_BOTTOM_LEFT			= 0x24;
	static final int GRAPHICS_BOTTOM_HCENTER		= 0x21;
	static final int GRAPHICS_BOTTOM_RIGHT			= 0x28;
	static final int GRAPHICS_BASELINE_LEFT			= 0x44;
	static final int GRAPHICS_BASELINE_RIGHT		= 0x48;
	static final int GRAPHICS_BASELINE_HCENTER		= 0x41;
	static final int GRAPHICS_VCENTER_HCENTER		= 0x03;
	static final int GRAPHICS_VCENTER_LEFT			= 0x06;
	static final int GRAPHICS_VCENTER_RIGHT			= 0x0A;

	/**
	 * MAP_CACHE_NONE is 0, so a mode field left at Java's default value means NONE.
	 */
	static final int MAP_CACHE_NONE					= 0;
	static final int MAP_CACHE_ALL					= 1;
	static final int MAP_CACHE_VISIBLE				= 2;
	static final int MAP_CACHE_BUFFER				= 3;
	static final int MAP_CACHE_BUFFER_SNAP			= 4;

	/* Credits */
	static final int CREDITS_TYPE_NONE				= 0;
	/**
	 * CREDITS_TYPE_NONE is 0, the default value of an int field.
	 */
	static final int CREDITS_TYPE_CUTSCENE			= 1;
	static final int CREDITS_TYPE_IMAGE				= 2;

	/* Splash types */
	static final int SPLASH_TYPE_NONE				= 0;
	/**
	 * SPLASH_TYPE_NONE is 0, so a splash type never set reads as NONE.
	 */
	static final int SPLASH_TYPE_JAR				= 1;
	static final int SPLASH_TYPE_PAK				= 2;

	/* Build icon description types */
	static final int BUILD_ICON_DESCRIPTION_NONE			= 0;
	/**
	 * Modes 0–3, with NONE at 0, the value an unset int field holds.
	 */
	static final int BUILD_ICON_DESCRIPTION_INSTRUCTIONS	= 1;
	static final int BUILD_ICON_DESCRIPTION_INGAME			= 2;
	static final int BUILD_ICON_DESCRIPTION_INGAME_REDUCED	= 3;
}
