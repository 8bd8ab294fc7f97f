/*
 * Runs one real-time strategy match on an isometric tile map drawn into a 176 by 208 pixel screen.
 * The first world loads the shared static data tables and sprite graphics, and every world then
 * builds its sides, map, objects and scripted event queue, either fresh or from the static
 * saveData buffer. Each tick flows through pathfinding slices, the event queue, player input on
 * the cursor or build panel, object ticks, the deferred add and remove queues, scrolling, depth
 * sorting, messages, the AI sides and objective checks. Painting walks the tiles diagonal by
 * diagonal, drawing depth-sorted objects between rows, then the HUD, status bar, panels and
 * dialogs. Per-tile state is packed into mask and shift bit fields in mapPropertyData, and path
 * requests keep their A* search state in parallel Vectors so one search can span many ticks.
 * initArrays must fill the static tables before the first GameWorld is built, because loadGfx,
 * loadData and setup all read them.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import javax.microedition.lcdui.Graphics;

public class GameWorld implements Constants {
	
	// objective list markers
	public static final String OBJECTIVE_CHARACTER_COMPLETE = "{";
	public static final String OBJECTIVE_CHARACTER_FAILED = "}";
	public static final String OBJECTIVE_CHARACTER_UNCOMPLETE = "[";
	
	// game data tables
	public static byte[] N_TYPE_BYTES;
	public static byte[] N_TYPE_INTS;
	public static byte[] N_TYPE_INTS2;
	public static byte[] N_TYPE_BOOLEANS;
	public static byte[] N_TYPE_OBJECTS;
	public static byte[] DIRECTION_OFFSETS;
	/**
	 * getUnitName turns a type into a text id through UNIT_NAMES[type][UNIT_LEVELS[type][level]],
	 * so a unit's shown name follows the current upgrade level of its attack category.
	 */
	public static short[][] UNIT_NAMES;
	public static short[] UNIT_NAMES_NO_UPGRADES;
	public static byte[][] UNIT_LEVELS;
	public static short[] UNIT_BUILD_TIMES;
	public static byte[] UNIT_FORMATION_PRIORITY;
	public static short[] UNIT_MOVE_SPEED;
	public static short[] UNIT_HIT_POINTS;
	public static short[] UNIT_ATTACK_POINTS;
	public static byte[] UNIT_ATTACK_POINTS_SPREAD;
	public static short[] UNIT_INTERACTION_INTERVAL;
	public static byte[] UNIT_INTERACTION_DELAY;
	public static byte[] UNIT_ATTACK_SPLASH_DAMAGE;
	public static byte[] UNIT_INTERACTION_RANGE;
	public static byte[] UNIT_VIEW_DISTANCE;
	/**
	 * A row may be null; getBuildIconDescription then leaves out the strong-against line, and
	 * otherwise hands each entry to getCategoryName as a category index.
	 */
	public static byte[][] UNIT_STRONG_AGAINST;
	public static byte[] UNIT_ATTACK_CATEGORY;
	public static byte[] UNIT_PRODUCTION_STACKS;
	public static byte[] UNIT_SPRITES;
	public static byte[] UNIT_SPRITE_DEATHS;
	public static short[] BUILDING_HIT_POINTS;
	/**
	 * Footprints are triples of row offset, column offset and tile image; getBuildingTiles picks
	 * this discovery set at age 0 and the colonial set at any later age.
	 */
	public static byte[][] BUILDING_TILES_DISCOVERY;
	public static byte[][] BUILDING_TILES_COLONIAL;
	public static byte[] BUILDING_EXITS;
	public static byte[] BUILDING_VIEW_DISTANCE;
	public static byte[] BUILDING_ATTACK_POINTS;
	public static byte[][] BUILDING_PANEL_ICONS;
	/**
	 * Kind of each build icon as the panel code reads it: 0 trains a unit (unit type is icon - 8),
	 * 1 places a building (building type is icon + 1), 2 advances the age, 3 trades, 4 upgrades;
	 * icons 22 and 23 are handled by number.
	 */
	public static byte[] BUILD_ICON_TYPES;
	public static byte[] BUILD_ICON_AGES;
	/**
	 * Three costs per icon, in the same resource order as resources[side]; building placement
	 * indexes it with currentBuildingType - 1 because a building type is its icon + 1.
	 */
	public static short[][] BUILD_ICON_RESOURCES;
	public static byte[] BUILDING_TYPE_TO_ATTACK_CATEGORY_MAPPING;
	public static byte[] BUILD_ICON_TO_UPGRADE_LEVEL_MAPPING;
	public static short[] AGE_BUILD_TIMES;
	public static short[] UPGRADE_BUILD_TIMES;
	public static byte[] BUILD_ICON_TO_RESOURCE_MAPPING;
	public static byte[] TILE_TO_RESOURCE_MAPPING;
	public static short[] TILE_RESOURCE_AMOUNT;
	public static byte[] TILE_RESOURCE_TO_TILE_REGULAR_MAPPING;
	/**
	 * TILE_WALKABLE is a plain list of walkable tile ids; TILE_UNWALKABLE holds triples of (0 for
	 * the current tile or 1 for the target tile, tile id, forbidden move direction) read by
	 * getPathToTile.
	 */
	public static byte[] TILE_WALKABLE;
	public static byte[] TILE_UNWALKABLE;
	/**
	 * Pairs of key code and direction index; tickCursor picks the normal or diagonal set from
	 * Engine.cursorNormal.
	 */
	public static int[] CURSOR_MOVEMENT_DIRECTIONS_NORMAL;
	public static int[] CURSOR_MOVEMENT_DIRECTIONS_DIAGONAL;
	public static byte[] CROWDED_TILE_OFFSETS;
	public static byte[] SUPPORT_CARD_ICONS;
	public static short[][] SUPPORT_CARD_EFFECTS;
	public static byte[][] SUPPORT_CARD_AGES;
	/**
	 * MISSIONS[mission] is the list of event arrays that parseMissionEvents copies into the event
	 * queue.
	 */
	public static short[][][] MISSIONS;
	public static byte[] MISSION_MAPS;
	public static byte[][] MISSION_START_AGES;
	/**
	 * One bitmask per mission; bit n enables build icon n, tested by showBuildingPanel.
	 */
	public static int[] MISSION_BUILD_ICONS;
	public static byte[] MAPS_N_PLAYERS;
	public static int[] LEVEL_RESOURCES;
	public static byte[] CURSOR_EDGE_PAINT_OFFSETS;
	/**
	 * Two bytes per tile id: the image index (100 and above select the tall sheet) and a code
	 * mapped through MANIPULATION_MAPPING for drawImageAs.
	 */
	public static byte[] TILE_SHEET_MAPPING;
	public static byte[][] TILE_BEACH_ANIMATIONS;
	public static byte[] BUILDING_FLAG_OFFSETS_DISCOVERY;
	public static byte[] BUILDING_FLAG_OFFSETS_COLONIAL;
	public static byte[] BUILDING_HEIGHT;
	public static byte[] BUILDING_CHIMNEY_OFFSETS_DISCOVERY;
	public static byte[] BUILDING_CHIMNEY_OFFSETS_COLONIAL;
	public static byte[][] BUILDING_WINDOW_OFFSETS;
	public static byte[] ARTILLERY_FIRE_OFFSETS;
	public static byte[] INFANTRY_FIRE_OFFSETS;
	public static byte[] CAVALRY_FIRE_OFFSETS;
	/**
	 * Per sprite slot a list of resource ids; loadData uses the first entry that is not -1.
	 */
	public static int[][] SPRITE_RESOURCES;
	public static byte[] GRASS_RANDOM;
	public static byte[] GRASS_SAND_RANDOM;
	public static byte[] RUINS_RANDOM;
	public static byte[] RESOURCE_TILES;
	public static byte[] BUILD_ICONS_MAPPING;
	public static byte[] TILE_SIZE_OFFSET;
	public static byte[] SELECTION_CIRCLE_DIMENSIONS;
	/**
	 * Maps small codes stored in the data files to the values kept in sprite animation processes
	 * and passed to drawImageAs for tiles.
	 */
	public static short[] MANIPULATION_MAPPING;
	
	/**
	 * Static, so after the first world loads graphics and tables, later worlds built in the same
	 * run skip that work.
	 */
	public static boolean initialized;	// graphics and data loaded already?
	
	/**
	 * These state values are instance fields compared with ==, not constants, so they cannot serve
	 * as switch labels; tick, paint and the capital and credits methods each test state before
	 * doing their work.
	 */
	public int state;
	public int STATE_GAME 					    = 0;		// When the game world is running
	public int STATE_CAPITAL_SCREEN				= 1;		// When the "capital screen" has been activated
	public int STATE_CUTSCENE					= 2;		// When a cutscene movie is playing
	public int STATE_CREDITS					= 3;		// When the credits/brag screen is shown after the end of a game
	
	// rendering variables
	public int viewY;					// top-most pixel eligible for rendering objects at (pixel)
	public int viewHeight;				// height of view at (pixels)
	public int mapViewX, mapViewY;		// camera top-left coords of player's view on the map (pixels)
	/**
	 * When false, tick leaves mapViewX and mapViewY alone instead of easing the view toward
	 * focusedObject.
	 */
	public boolean scroll = true;		// should scroll objects on screen?
	
	// hud variables
	public int hudHeight;			// height of hud icons row at
	public int hudXpHeight;			// height of hud experience progress bar at
	public int hudXpTextX;			// text x-coord
	public int hudFoodIconX;		// x-coord of the food icon
	public int hudWoodIconX;		// x-coord of the wood icon
	public int hudGoldIconX;		// x-coord of the gold icon
	public int hudHousingIconX;		// x-coord of the housing icon
	public short[] hudBuildIconX;	// x-coords of various build icons
	public short[] hudBuildTextX;	// x-coords of various build icon texts
	/**
	 * Dirty flag: drawHud repaints the HUD only while it is set and then clears it, so every
	 * change to resources, housing or XP for side 0 sets it again.
	 */
	public boolean drawHud = true;
	
	// status message variables
	public int statusHeight;
	
	// build panel variables
	public boolean showBuildingPanel;			// show part of the hud depicting the possible building actions?
	public int buildPanelSelectedIndex;			// build panel index of the selected building type
	/**
	 * -1 while no panel has been opened; refreshBuildingPanel rebuilds the icon list from this
	 * type and selectedBuildingObject.
	 */
	public int selectedBuildingType = -1;		// type of building currently selected
	/**
	 * Null when the panel was opened with the select key from an empty cursor, which shows the
	 * icons of building type 0.
	 */
	public GameObject selectedBuildingObject;	// building counter-part of building type currently selected
	public boolean buildPanelQueue;				// part of the build panel showing items built?
	/**
	 * Holds a building type, which is the icon + 1, while the cursor is in placement state 1;
	 * reset to -1 once the building is placed.
	 */
	public int currentBuildingType = -1;		// type of building currently building a unit/upgrade
	/**
	 * Rebuilt by showBuildingPanel each time the panel opens or refreshes, filtered by age,
	 * upgrades, enabled icons and queues.
	 */
	public int[] buildPanelIcons;				// types of build icons that can be built/build-or-upgraded
	public int buildPanelStartIndex;			// start index of icons displayed in build panel
	public int buildPanelQueueStartIndex;		// start index of icons displayed in build panel queue
	public int buildPanelLeftArrowX;			// x-coord of left arrow at 2nd part of build panel
	public int buildPanelRightArrowX;			// x-coord of right arrow at 2nd part of build panel
	public int buildPanelArrowsY;				// y-coord of first part arrows
	public int buildPanelQueueArrowsY;			// y-coord of 2nd part of build panel arrows
	public int buildPanelNIconsVisible;			// number of icons visible in the build panel
	public int buildPanelIconsX;				// origin x-coord of first icon at first row of build panel
	public int buildPanelY;						// origin y-coord of first icon at first row of build panel
	public int nHousesBeingBuilt;
	public int buildPanelQueueY;				// origin y-coord of first icon at second row of build panel
	public int buildPanelHeight;				// height of the build panel frame graphics
	public int buildPanelTopHeight;
	public String buildPanelName;				// name of the current selected icon
	public int buildPanelNameX;					// x-coord of build panel name
	public int buildPanelNameEndX;			    // x-coord of right angle of build panel name
	/**
	 * -1 means the name fits and never scrolls, a positive value is a pause in ticks, and 0
	 * scrolls the name one pixel left per tick.
	 */
	public int buildPanelNameXCountdown;		// current x speed of build panel name when scrolling
	/**
	 * Cleared whenever the raze icon becomes selected, so razing always needs two presses on that
	 * icon.
	 */
	public boolean razeConfirmation;			// raze icon has been clicked once?
	public boolean showBuildIconDescription;	// show the description of the selected build icon?
	public int showBuildIconDescriptionCountdown;	// timer for showing the description
	public String[] buildIconDescriptionStrings;	// rows of the description
	public int buildIconDescriptionHeight;			// for text
	
	// map variables
	public int level;
	/**
	 * All per-tile arrays are row-major, indexed row * mapCols + col.
	 */
	public byte[] mapData;			// Map values
	/**
	 * Written from mapData only for visible or explored tiles; getTile with perceived true reads
	 * this copy unless Engine.showMap is on.
	 */
	public byte[] mapDataPerceived;	// Every tile value which had been perceived by anyone
	/**
	 * Packs several per-tile bit fields, such as blocked, explored, visible count, unit count,
	 * building, recache and resource amount, each read and written through a mask and shift pair.
	 */
	public int[] mapPropertyData;
	/**
	 * Snapshot of the building bit as last seen by the player; isTileBuilding reads it when asked
	 * for the perceived state.
	 */
	public boolean[] mapPropertyBuildingPercieved; // Percieved state of building 
	public int mapRows;				// All the map rows
	public int mapCols;				// All the map cols
	public int mapWidth;			// Width of map in pixels (w/o isometric offset)
	public int mapHeight;			// Height of map in pixels (w/o isometric offset)
	public static int tileWidthIsometric;	// Isometric tile width in pixels
	public static int tileHeightIsometric;	// Isometric tile height in pixels
	public static int tileWidthSmallIsometric;	// Isometric tile width in pixels (small tiles)
	public static int tileHeightSmallIsometric;	// Isometric tile height in pixels (small tiles)
	/**
	 * Each layer is a flat list of byte triples (packed side and type, row, col); loadObjectLayer
	 * spawns a layer once and then nulls it.
	 */
	public byte[][] objectLayers;	// Object layers of tiles
	
	// map cache variables
	public static final int MAP_CACHE_ROWS = 8;
	public static final int MAP_CACHE_COLS = 8;
	public Image[] mapCacheImages;	// The mapcache images are used as rendertarget by the painter
	public int mapCacheSectionWidth;	// Width of mapcache sections
	public int mapCacheSectionHeight;	// Height of mapcache sections
	/**
	 * One flag per section at index row * 8 + col; checkMapCache redraws flagged sections and
	 * clears the flags.
	 */
	public boolean[] cacheSection;	// Which sections to cache?
	public static boolean cacheAllTiles;	// Cache all tiles at once?
	public Vector mapCacheSectionImageRepository;
	public boolean mapCacheBufferForce;
	public int mapCacheBufferX;
	public int mapCacheBufferY;
	public int mapCacheBufferWidth;
	public int mapCacheBufferHeight;
	public Image mapCacheBufferImageCurrent;
	public Image mapCacheBufferImageOther;
	/**
	 * Set by loadMap to mapRows * tileWidthIsometric / 2, the horizontal shift that keeps the
	 * left-most isometric corner of the map at a non-negative x.
	 */
	public int mapXOffset;						// Offset between view top-left and isometric top most pixel
	/**
	 * Each entry is a byte pair {row, col}, kept sorted by row * mapCols + col so drawWorld phase
	 * 2 can merge it with the depth-sorted objectsOnScreen.
	 */
	public Vector tallTiles;					// Tiles that should be drawn after buildings have been drawn
	public byte[] recacheTiles;				// Which map tiles should be recached?
	
	// minimap variables
	public boolean miniMapActive;
	public int miniMapViewWidth;
	public int miniMapViewHeight;
	public int miniMapViewX;
	public int miniMapViewY;
	public int miniMapX;
	public int miniMapY;
	public Image miniMapCacheImage;
	
	// object arrays
	public GameObject focusedObject;	// currently manipulated object
	public GameObject[] objectsOnScreen;	// objects to be drawn
	public GameObject marker;			// game object at which the cursor is pointed to
	/**
	 * Null slots are free; addObjectToArray refills them or grows the array by 5, so indices are
	 * not stable after removals.
	 */
	public GameObject[] objects;		// all the objects in the game world
	/**
	 * Only entities are listed here, per side; units and buildings hold the same objects split by
	 * kind.
	 */
	public GameObject[][] objectsPerSide;	// each tribe has different objects
	public GameObject[][] units;
	public GameObject[][] buildings;
	/**
	 * One Vector per side, kept ordered by formation priority by addUnitToSelection.
	 */
	public Vector[] selectedUnits;		// selected units (this frame/this moment)
	public GameObject flagSprite;		// instance used for flagpoles
	/**
	 * Additions and removals wait in these queues so the object arrays are not changed while tick
	 * is looping over them.
	 */
	public Vector objectsToAdd = new Vector(); // objects to spawn/respawn
	public Vector objectsToRemove = new Vector(); // objects to kill
	/**
	 * Eight direction tables each; set 1 places 15 units in rows of 3, set 2 places 30 units in
	 * rows of 5.
	 */
	public byte[][] formationOffsets1;
	public byte[][] formationOffsets2;
	
	// cursor
	public GameObject cursor;			// cursor object, represents cursor position on map
	/**
	 * paint toggles cursorVisible when cursorBlinkCountdown runs out, so blinking follows painted
	 * frames rather than game ticks.
	 */
	public boolean cursorVisible = true;	// refer to cursorBlink()
	public int cursorBlinkCountdown;		// refer to cursorBlink()
	public int cursorBlinkCountdownPasses;	// refer to cursorBlink()
	public int cursorBlinkInterval;			// refer to cursorBlink()
	
	// selection info
	public DeviceImage selectionInfoIcon;	// Status icons
	public String selectionInfoString;	// Unit info
	public GameObject selectionInfoObject;	// Game Object that is inspected currently
	
	// images
	public static DeviceImage[] tileImages;
	public static DeviceImage[] tileTallImages;
	public static DeviceImage tileFogImage;
	public static DeviceImage[] tileSmallImages;
	public static DeviceImage[] tileSmallTallImages;
	public static DeviceImage[] tileSmallBuildingsImages;
	public static DeviceImage tileBlackImage;
	public static DeviceImage[] iconImages;
	public static DeviceImage[] cursorImages;
	public static DeviceImage[] buildIconImages;
	public static DeviceImage messageIconImage;
	public static DeviceImage[] minimapIconImages;
	public static DeviceImage[] pauseImages;
	public static DeviceImage portraitImage;
	public static DeviceImage[] selectionCircleImages;
	public static DeviceImage capitalScreenBgImage;
	public static DeviceImage[] ageIconImages;
	public static DeviceImage rallyPointFlagImage;
	public static DeviceImage[] tileDarkImages;
	public static DeviceImage[] tileTallDarkImages;
	public static DeviceImage cursorImage;
	public static DeviceImage[] cursorIconImages;
	public static DeviceImage[] numberImages;
	public static DeviceImage[] healthBarImages;
	
	// sprite animations
	public static DeviceImage[][][] spriteImages = new DeviceImage[24][][];
	public static int[][] spriteOffsets = new int[24][2];
	public static byte[][][] spriteAnimationSequences = new byte[24][][];
	public static byte[][] spriteAnimationTypes = new byte[24][];
	public static short[][][] spriteAnimationProcesses = new short[24][][];
	public static byte[][][] spriteAnimationDurations = new byte[24][][];
	
	// AI
	public AI[] ais;
	/**
	 * Indexed [side][resource]; the HUD draws entries 0, 1 and 2 next to the food, wood and gold
	 * icons, and addResources caps each at 29999.
	 */
	public short[][] resources;	// Current, max, and income of wood, food, and gold
	
	// statistics for the current sides
	public int xpPoints;		// xp points
	public int xpLevel;			// xp level
	public int[] housing;		// current housing
	public int[] housingMax;	// max housing
	
	// statistics for all game objects
	public final int humanSide = 0;
	public int[] nUnits;				// Number units for each tribe
	public int[] nBuildings;			// Number buildings for each tribe
	public int[] age;	// Age for each tribe
	public int xpPointsDisplay;				// xp points as visualized for the player's side
	public byte[] nBuildingsPerType;
	public byte[] nUnitsPerType;
	/**
	 * Three bytes per side indexed by attack category; getUnitName and the panel filter read them
	 * as current upgrade levels.
	 */
	public byte[][] upgrades;				// upgrades in progress (progress is at byte 1, type at byte 0)
	
	public boolean[] hasTownCenter;
	
	public int gameTime;						// used for triggers
	/**
	 * Nine counters printed by gameOver, saved and restored as one short array.
	 */
	public short[] statistics = new short[9];	// numbers carried over from a previous mission
	/**
	 * Each entry is a short array starting {kind, status, text id}; the kinds with a target add a
	 * type index at 3 and a required count at 4.
	 */
	public Vector objectives = new Vector();	// objectives for the current mission
	/**
	 * Each entry is a short array whose first element is the event kind; tickEvents takes entries
	 * from the front.
	 */
	public Vector eventQueue = new Vector();	// Queue to handle events (messages + cutscenes for mission)
	/**
	 * The event in progress; tickEvent may change it in place, as the timed wait does when it
	 * counts down element 2.
	 */
	public short[] currentEvent;			// current event
	public int eventDialogStartIndex;		// start index for line of text when printing it to screen
	public int eventDialogHeight;			// row height for the dialog text
	public int eventDialogNVisible; 		// number of rows of text to be visible at once
	/**
	 * While positive, dialog paging is ignored; when it reaches zero tick releases all keys so a
	 * held key does not skip the text.
	 */
	public int eventDialogBlockCountdown;	// custom timer to allow the user to see the rest of the dialog
	public String[] eventDialog;			// current dialog text to display to the user
	public GameObject eventFocusSavedObject;// saved object when the event starts, so that it can return after the event has ended
	public GameObject eventObject;			// object associated with the event, if any
	
	// Message queue
	public Vector messageQueue = new Vector();
	public Vector messageDataQueue = new Vector();
	public String[] message;	// Current message (broken into rows)
	public int messageCountdown;	// times message is visible
	/**
	 * -1 means no target; key 0 moves the cursor to this tile, or to messageObject when one is
	 * set.
	 */
	public int messageRow = -1;			// map row the object who spawned the message is at
	public int messageCol = -1;			// map col the object who spawned the message is at
	public GameObject messageObject;	// object who spawned the the message
	/**
	 * When this runs out, tickMessage forgets the message target, so key 0 falls back to cycling
	 * settlers.
	 */
	public int messageActiveCountdown;	// events that are triggered are blocked for a short period of time
	public int messageAttackCountdown;	// time that an attackmessage is active
	
	// for handling the mechanics of the shortcut keys
	public int nextSettlerStartIndex;
	public boolean nextBrowsingTowncenters;
	public int nextMilitarySideIndex;
	public int nextMilitaryStartIndex;
	public int nextMilitaryCountdown;
	
	// texts displayed during cutscenes
	public String[] cutsceneStrings;
	
	// some more game states
	public boolean paused;	// pause button has been hit
	public boolean showPauseIcon;
	public int pauseIconCountdown;
	public boolean playerWon;	// game won or lost?
	public int gameOverCountdown;
	public int playCountdown;
	
	// gamestate saving and loading
	public static byte[] saveData;		// Temporary data for loading or saving purposes
	public static boolean loadingSavedGame;
	
	// building panel variables
	public int buildIconsEnabled;		// bits form array indicating which build icons are allowed to build
	/**
	 * While placing a building, tick recomputes the cursor edges every 15 ticks so their blocked
	 * colour follows changes on the map.
	 */
	public int canBuildCountdown;		// visual period to show the question mark sign when demands for building cant be met
	public boolean updateCursorPosition; // update cursor objects position and screen/map coord attributes if needed
	
	// variable which remembers which track is currently being played
	public int musicIndex;
	
	// this data is used in relation to saving/loading positions
	public static boolean keepPositions;
	/**
	 * positions[side] is the start slot in the map data used by that side; loadObjectLayer inverts
	 * it to find which side owns an object.
	 */
	public static byte[] positions;
	
	// some beach animation stuff
	public int tileBeachAnimationIndex;
	public int tileBeachAnimationCountdown;
	
	public boolean canBuild;
	
	// cursor x/y coords on map
	public int cursorX;
	public int cursorY;
	
	// data needed for scrolling build panel icon
	public int buildPanelNameNCharacters;
	public int buildPanelNameStartIndex;
	public int buildPanelNameEndIndex;
	
	// timer blocking sound fx
	public static int soundFxBlockCountdown;
	
	public static long lastGameTime;
	
	// directions to pick from at random
	public byte[] DIRECTIONS_RND = new byte[]{0, 6, 4, 2}; 
	
	// constants
	public static final int ICON_ROW_BUILD_PANEL 		= 0;
	public static final int ICON_ROW_BUILD_PANEL_QUEUE  = 1;
	public static final int ICON_ROW_SUPPORT_CARDS		= 2;
	/**
	 * Reloaded to 6 each tick; each slice of A* work on one path request uses one of them.
	 */
	public int nRevolutionsLeftThisTick;
	
	// pathfinding
	public int currentPathIndex;
	public int savedPathIndex = 0;
	/**
	 * Index i of vSources, vFromTo, vCheapestNodes, vCurrentNodes and vNodes always describes the
	 * same request, so requestPath and removePathRequest change all five together.
	 */
	Vector vSources = new Vector();
	Vector vFromTo = new Vector();
	Vector vCurrentNodes = new Vector();
	Vector vCheapestNodes = new Vector();
	Vector vNodes = new Vector();
	Vector vSourcesPlayer = new Vector();
	Vector vFromToPlayer = new Vector();
	Vector vSourcesEnemy = new Vector();
	Vector vFromToEnemy = new Vector();
	/**
	 * getPathToTile works on these three fields; tickPathfinding loads them from a request's slot
	 * before each slice and stores them back when the search is still running.
	 */
	public AStarNode currentNode;
	public Vector cheapestOpenNodes;
	public Hashtable currentNodes;
	public byte[] currentFromTo;
	public static final int SURROUNDED_UNWALKABLE = 0;
	public static final int SURROUNDED_UNWALKABLE_AND_BLOCKED = 1;
	
	// capital screen
	public int capitalScreenSelectionAge;
	public int capitalScreenSelectionIndex;
	/**
	 * One scroll start index per age row, so each row remembers its own scroll position.
	 */
	public int[] capitalScreenStartIndex;
	public int capitalScreenNIconsVisible;
	public String capitalCurrentName;
	public int capitalScreenLeftArrowX;
	public int capitalScreenRightArrowX;
	public int capitalScreenIconsX;
	public int[][] supportCardIcons;
	/**
	 * Indexed by card; a value of -1 is shown with a fixed text instead of a count and is never
	 * decremented, and 0 blocks the card.
	 */
	public byte[] supportCardUses;
	public int capitalScreenDrawingAge;
	
	// cutscene
	public boolean cutSceneViewed;
	public int cutSceneForwardMethod;
	public int cutSceneFadeEvent;
	public int cutSceneAutoCountdown;
	
	// credits
	public DeviceImage creditsImage;
	public String[] creditsStrings;
	public int creditsX;
	public int creditsY;
	
	public GameWorld() 
	{
		// The map must not start revealed; showMap makes getTile and isTileProperty ignore fog
		// everywhere.
		Engine.showMap = false;
		
		Engine.echo("[GameWorld.<init>] " + Engine.gameCurrentMode);
		Engine.trace = "GameWorld.<init> Start";
		
		// Registered before anything else because loading code, including GameObject through its
		// static gameWorld field, reaches this world through these references.
		Engine.instance.gameWorld = this;
		
		// Fresh ids for the new world; saved references are rebuilt from ids by
		// convertObjectIdsToObjects.
		GameObject.currentId = 0;	// start new world generation
		
		GameObject.gameWorld = this;
		
		Engine.updateLoading(10);
		
		// image loading
		if(!initialized)
		{
			// Graphics first, because loadData builds sprites and initUIValues measures images
			// that loadGfx creates.
			loadGfx();
			
			Engine.updateLoading(40);
			
			// load some default values
			loadData();
			
			// don't need any more resources at this point
			ResourceMaster.closeResource();
			
			// Mid-point of the loading bar; the remaining steps fill it to 100.
			Engine.updateLoading(70);
			
			initialized = true;
		}
		
		// Needs iconImages, buildIconImages, tileImages and portraitImage, so it must run after
		// the graphics are loaded.
		initUIValues();
		
		// Created before any map loading, since setTile and cacheAll append to it.
		tallTiles = new Vector();
		
		Device.soundFunction(SOUND_RELOAD);
		
		Engine.updateLoading(80);
		
		// A pending save takes priority over the selected mode and map; load reads the mode
		// itself.
		if(saveData != null)
			load();
		else
		{
			// Sizes all per-side arrays and creates the cursor before loadMap and loadObjectLayer
			// index them.
			setDefaultValues();
		
			if(Engine.gameCurrentMode == GAME_MODE_SKIRMISH)
			{
				// Skirmish spawns map layer 0 at once and scripts three events: equal starting
				// resources, a kill-all-enemies objective, and a wait until all objectives are
				// done, after which an empty queue means victory.
				loadMap(Engine.gameCurrentMap);
				loadObjectLayer(0);
				eventQueue.addElement(new short[] {EVENT_ADD_RESOURCES, RESOURCE_AMOUNT_SKIRMISH, RESOURCE_AMOUNT_SKIRMISH, RESOURCE_AMOUNT_SKIRMISH});
				eventQueue.addElement(new short[] {EVENT_OBJECTIVE, OBJECTIVE_KILL_ENEMY, 233});
				eventQueue.addElement(new short[] {EVENT_WAIT, EVENT_WAIT_OBJECTIVES});
			}
			else
			{
				// In a mission the map comes from the mission table, and objects arrive later
				// through EVENT_LOAD_OBJECTS entries in the mission script.
				loadMap(MISSION_MAPS[Engine.gameCurrentMission]);
				parseMissionEvents();
			}
		}

		// open up with a tutorial tip on first play
		if(Engine.firstPlay)
		{
			// only show tips?
			if(Engine.tipsOn)
			{
				// Default slot 1 puts the tip right after the first queued event; in a skirmish
				// that is the resources event, and in a mission with no cutscene it stays at 1.
				int i = 1;
				if(Engine.gameCurrentMode == GAME_MODE_MISSION)
				{
					// insert the tip right after the first event of type 10
					for(int j = 0; j < eventQueue.size(); j++)
					{
						short[] event = (short[]) eventQueue.elementAt(j);
						if(event[0] == EVENT_CUTSCENE)
						{
							i = j + 1;
							break;
						}
					}
				}
				
				// Text 98 is the tutorial tip; handleEvent gives it the controls-menu action
				// instead of returning straight to the game.
				eventQueue.insertElementAt(new short[] {EVENT_TEXT, 98, TEXT_TYPE_FORM, 88}, i);					
			}
		
			Engine.firstPlay = false;
		}
		
		Engine.updateLoading(95);
		
		// Bit n allows build icon n; Integer.MAX_VALUE sets bits 0 to 30, which allows every icon
		// in a skirmish.
		buildIconsEnabled = Engine.gameCurrentMode == GAME_MODE_SKIRMISH ? Integer.MAX_VALUE : MISSION_BUILD_ICONS[Engine.gameCurrentMission];
		
		// stare at cursor object
		focusedObject = cursor;
		// Centres the view on the cursor at once instead of easing toward it.
		scrollView(true);
		
		// run events within one tic, just to be sure
		tickEvents();

		Engine.updateLoading(100, true);
		
		// Skirmish picks one of three tracks at random; missions cycle through the same three by
		// mission index mod 3.
		musicIndex = Engine.MUSIC_INGAME_1 + (Engine.gameCurrentMode == GAME_MODE_SKIRMISH ? Engine.rndPositive(3) : Engine.gameCurrentMission % 3);
		
		Engine.trace = "GameWorld.<init> End";
		
		// Any debug display starts switched off for the new world.
		Engine.debugMode = -1;
	}

public static void initArrays() {
	Engine.startMemCheck("GameWorld.initArrays");
	try {
		// Tables are read back to back with no names in the stream, so the order of these calls
		// must match the file exactly; moving or adding one shifts every table after it.
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceMaster.getResource(Resources.ARRAYS_BIN)));
		int n;
		Engine.echo("[GameWorld.initArrays] Common arrays");
		N_TYPE_BYTES = Engine.initByteArray(dataInputStream);
		N_TYPE_INTS = Engine.initByteArray(dataInputStream);
		N_TYPE_INTS2 = Engine.initByteArray(dataInputStream);
		N_TYPE_BOOLEANS = Engine.initByteArray(dataInputStream);
		N_TYPE_OBJECTS = Engine.initByteArray(dataInputStream);
		DIRECTION_OFFSETS = Engine.initByteArray(dataInputStream);
		CURSOR_MOVEMENT_DIRECTIONS_NORMAL = Engine.initIntArray(dataInputStream);
		CURSOR_MOVEMENT_DIRECTIONS_DIAGONAL = Engine.initIntArray(dataInputStream);
		CROWDED_TILE_OFFSETS = Engine.initByteArray(dataInputStream);
		BUILD_ICON_TO_RESOURCE_MAPPING = Engine.initByteArray(dataInputStream);
		BUILD_ICON_TYPES = Engine.initByteArray(dataInputStream);
		BUILD_ICON_AGES = Engine.initByteArray(dataInputStream);
		BUILD_ICON_RESOURCES = Engine.initShort2Array(dataInputStream);
		AGE_BUILD_TIMES = Engine.initShortArray(dataInputStream);
		TILE_TO_RESOURCE_MAPPING = Engine.initByteArray(dataInputStream);
		TILE_RESOURCE_AMOUNT = Engine.initShortArray(dataInputStream);
		TILE_RESOURCE_TO_TILE_REGULAR_MAPPING = Engine.initByteArray(dataInputStream);
		TILE_WALKABLE = Engine.initByteArray(dataInputStream);
		TILE_UNWALKABLE = Engine.initByteArray(dataInputStream);
		LEVEL_RESOURCES = Engine.initIntArray(dataInputStream);
		ARTILLERY_FIRE_OFFSETS = Engine.initByteArray(dataInputStream);
		INFANTRY_FIRE_OFFSETS = Engine.initByteArray(dataInputStream);
		CAVALRY_FIRE_OFFSETS = Engine.initByteArray(dataInputStream);
		GRASS_RANDOM = Engine.initByteArray(dataInputStream);
		GRASS_SAND_RANDOM = Engine.initByteArray(dataInputStream);
		RUINS_RANDOM = Engine.initByteArray(dataInputStream);
		RESOURCE_TILES = Engine.initByteArray(dataInputStream);
		MANIPULATION_MAPPING = Engine.initShortArray(dataInputStream);
		Engine.echo("[GameWorld.initArrays] Level arrays");
		MAPS_N_PLAYERS = Engine.initByteArray(dataInputStream);
		Engine.echo("[GameWorld.initArrays] Home city arrays");
		Engine.echo("[GameWorld.initArrays] Tile animations arrays");
		Engine.echo("[GameWorld.initArrays] Tile sheet arrays");
		TILE_SHEET_MAPPING = Engine.initByteArray(dataInputStream, true);
		Engine.echo("[GameWorld.initArrays] Sprite arrays");
		SPRITE_RESOURCES = Engine.initInt2Array(dataInputStream);
		UNIT_SPRITES = Engine.initByteArray(dataInputStream);
		Engine.echo("[GameWorld.initArrays] Sprite death arrays");
		UNIT_SPRITE_DEATHS = Engine.initByteArray(dataInputStream);
		Engine.echo("[GameWorld.initArrays] Unit arrays");
		UNIT_BUILD_TIMES = Engine.initShortArray(dataInputStream);
		UNIT_FORMATION_PRIORITY = Engine.initByteArray(dataInputStream);
		UNIT_MOVE_SPEED = Engine.initShortArray(dataInputStream);
		UNIT_HIT_POINTS = Engine.initShortArray(dataInputStream);
		UNIT_ATTACK_POINTS = Engine.initShortArray(dataInputStream);
		UNIT_ATTACK_POINTS_SPREAD = Engine.initByteArray(dataInputStream);
		UNIT_INTERACTION_INTERVAL = Engine.initShortArray(dataInputStream);
		UNIT_INTERACTION_DELAY = Engine.initByteArray(dataInputStream);
		UNIT_ATTACK_SPLASH_DAMAGE = Engine.initByteArray(dataInputStream);
		UNIT_INTERACTION_RANGE = Engine.initByteArray(dataInputStream);
		UNIT_VIEW_DISTANCE = Engine.initByteArray(dataInputStream);
		UNIT_STRONG_AGAINST = Engine.initByte2Array(dataInputStream);
		UNIT_ATTACK_CATEGORY = Engine.initByteArray(dataInputStream);
		UNIT_PRODUCTION_STACKS = Engine.initByteArray(dataInputStream);
		BUILDING_TYPE_TO_ATTACK_CATEGORY_MAPPING = Engine.initByteArray(dataInputStream);
		BUILD_ICON_TO_UPGRADE_LEVEL_MAPPING = Engine.initByteArray(dataInputStream);
		UPGRADE_BUILD_TIMES = Engine.initShortArray(dataInputStream);
		UNIT_NAMES = Engine.initShort2Array(dataInputStream);
		UNIT_LEVELS = Engine.initByte2Array(dataInputStream);
		Engine.echo("[GameWorld.initArrays] Building arrays");
		BUILDING_TILES_DISCOVERY = Engine.initByte2Array(dataInputStream);
		BUILDING_EXITS = Engine.initByteArray(dataInputStream);
		BUILDING_HIT_POINTS = Engine.initShortArray(dataInputStream);
		BUILDING_VIEW_DISTANCE = Engine.initByteArray(dataInputStream);
		BUILDING_ATTACK_POINTS = Engine.initByteArray(dataInputStream);
		BUILDING_PANEL_ICONS = Engine.initByte2Array(dataInputStream);
		BUILDING_TILES_COLONIAL = Engine.initByte2Array(dataInputStream);
		BUILDING_WINDOW_OFFSETS = Engine.initByte2Array(dataInputStream);
		BUILDING_CHIMNEY_OFFSETS_DISCOVERY = Engine.initByteArray(dataInputStream);
		BUILDING_CHIMNEY_OFFSETS_COLONIAL = Engine.initByteArray(dataInputStream);
		BUILD_ICONS_MAPPING = Engine.initByteArray(dataInputStream);
		Engine.echo("[GameWorld.initArrays] Gfx size arrays");
		CURSOR_EDGE_PAINT_OFFSETS = Engine.initByteArray(dataInputStream);
		BUILDING_FLAG_OFFSETS_DISCOVERY = Engine.initByteArray(dataInputStream);
		BUILDING_HEIGHT = Engine.initByteArray(dataInputStream);
		TILE_SIZE_OFFSET = Engine.initByteArray(dataInputStream);
		BUILDING_FLAG_OFFSETS_COLONIAL = Engine.initByteArray(dataInputStream);
		SELECTION_CIRCLE_DIMENSIONS = Engine.initByteArray(dataInputStream);
		Engine.echo("[GameWorld.initArrays] Mission arrays");
		MISSION_MAPS = Engine.initByteArray(dataInputStream);
		MISSION_START_AGES = Engine.initByte2Array(dataInputStream);
		MISSION_BUILD_ICONS = Engine.initIntArray(dataInputStream);
		// Missions come last: a count byte, then one two-dimensional short array of events per
		// mission.
		n = dataInputStream.readByte();
		MISSIONS = new short[n][][];
		for (int i = 0; i < n; i++)
			MISSIONS[i] = Engine.initShort2Array(dataInputStream);
		dataInputStream.close();
	} catch (Exception e) {
		e.printStackTrace();
	}
	Engine.endMemCheck();
}

public void generateFormationOffsets() {
	// Built per game because they read DIRECTION_OFFSETS, which initArrays must already have
	// loaded.
	formationOffsets1 = generateFormationOffsets(15, 3);
	formationOffsets2 = generateFormationOffsets(30, 5);
}

// One offset table per facing direction.
public byte[][] generateFormationOffsets(int i, int j) {
	// Entry n holds the layout for facing direction n, matching the 0 to 7 numbering of
	// getDirection.
	byte[][] formationOffsets = new byte[8][];
	for (int n = 0; n < 8; n++)
		formationOffsets[n] = generateFormationOffsets(i, j, n);

	return formationOffsets;
}

// Lays out n units in rows of j, alternating left and right of the centre line,
// rows stepping back from the facing direction w.
public byte[] generateFormationOffsets(int n, int j, int w) {
	// dir0 is 90 degrees clockwise from the facing, the sideways axis, and dir1 is opposite the
	// facing, the step back to the next row. Example with j = 3: i = 4 gives row y = 1 and r = 1,
	// so x = -1, one step to the side and one step back; the side offsets by r run 0, -1, +1, and
	// with j = 5 they run 0, -1, +1, -2, +2.
	int dir0 = (w + 2) % 8;
	byte dxX = DIRECTION_OFFSETS[2 * dir0];
	byte dxY = DIRECTION_OFFSETS[2 * dir0 + 1];
	int dir1 = (w + 4) % 8;
	byte dyX = DIRECTION_OFFSETS[2 * dir1];
	byte dyY = DIRECTION_OFFSETS[2 * dir1 + 1];
	byte[] formationOffsets = new byte[2 * n];
	for (int i = 0; i < n; i++) {
		int x;
		int y = i / j;
		int r = i % j;
		if (r == 0)
			x = 0;
		else
			x = (r + 1) / 2;

		if (r % 2 == 1)
			x = -x;

		int dx = x * dxX + y * dyX;
		int dy = x * dxY + y * dyY;
		// Offsets are stored as bytes, which is enough for the sizes built here (at most 6 rows
		// back and 2 columns aside).
		formationOffsets[2 * i] = (byte) dx;
		formationOffsets[2 * i + 1] = (byte) dy;
	}

	return formationOffsets;
}

public void setDefaultValues() {
	Engine.startMemCheck("GameWorld.setDefaultValues");
	if (Engine.gameCurrentMode == GAME_MODE_MISSION) {
		// Mission 14 has three sides, with the third on team 0 alongside the player; every other
		// mission has one player and one enemy.
		if (Engine.gameCurrentMission == 14)
			Engine.gameCurrentTeams = new byte[] { 0, 1, 0 };
		else
			Engine.gameCurrentTeams = new byte[] { 0, 1 };
	}

	setSideVariables();
	generateFormationOffsets();
	nBuildingsPerType = new byte[9];
	nUnitsPerType = new byte[8];
	// Cursor is an object of type 1, which the tick loop skips, so it only moves through
	// tickCursor.
	cursor = new GameObject(1);
	marker = GameObject.createMarker();
	flagSprite = GameObject.createSprite(21);
	Engine.endMemCheck();
}

public void setSideVariables() {
	Engine.echo("[GameWorld.setSideVariables] " + Engine.gameCurrentNSides);
	// Every per-side array is sized by Engine.gameCurrentNSides, so that value must be set before
	// this runs.
	nUnits = new int[Engine.gameCurrentNSides];
	nBuildings = new int[Engine.gameCurrentNSides];
	resources = new short[Engine.gameCurrentNSides][3];
	housing = new int[Engine.gameCurrentNSides];
	housingMax = new int[Engine.gameCurrentNSides];
	selectedUnits = new Vector[Engine.gameCurrentNSides];
	hasTownCenter = new boolean[Engine.gameCurrentNSides];
	// Object arrays start with 5 slots and grow by 5 through addObjectToArray.
	objects = new GameObject[5];
	objectsPerSide = new GameObject[Engine.gameCurrentNSides][5];
	units = new GameObject[Engine.gameCurrentNSides][5];
	buildings = new GameObject[Engine.gameCurrentNSides][5];
	age = new int[Engine.gameCurrentNSides];
	upgrades = new byte[Engine.gameCurrentNSides][3];
	ais = new AI[Engine.gameCurrentNSides];
	for (int side = 0; side < Engine.gameCurrentNSides; side++) {
		if (Engine.gameCurrentMode == GAME_MODE_MISSION)
			age[side] = side < 2 ? MISSION_START_AGES[Engine.gameCurrentMission][side] : 0;

		for (int i = 0; i < 3; i++)
			upgrades[side][i] = (byte) i;

		selectedUnits[side] = new Vector();
		// Side 0 is the human player and gets no AI; tick checks for null, and the other loops
		// over ais skip index 0 by hand.
		if (side != 0)
			ais[side] = new AI(this, side);

	}

	// Start positions are kept when load set keepPositions; otherwise skirmish shuffles them and
	// missions use side i at slot i.
	if (positions == null || !keepPositions) {
		positions = new byte[Engine.gameCurrentNSides];
		if (Engine.gameCurrentMode == GAME_MODE_SKIRMISH) {
			for (int i = 0; i < Engine.gameCurrentNSides; i++)
				positions[i] = -1;

			// Pick distinct random start positions, retrying on collisions.
			for (int j = 0; j < Engine.gameCurrentNSides; j++) {
				// Retries until it draws an unused slot, so the map must have at least as many
				// start slots as there are sides or this loop never ends.
				int position = Engine.rndPositive(Engine.gameCurrentMapMaxPlayers);
				if (Engine.getIndexInArray(positions, position) == -1)
					positions[j] = (byte) position;
				else
					j--;
			}

		} else {
			for (int i = 0; i < Engine.gameCurrentNSides; i++)
				positions[i] = (byte) i;
		}
	}

	// Cleared so the next new game rolls fresh positions unless load sets the flag again.
	keepPositions = false;
}

public void loadGfx() {
	Engine.startMemCheck("GameWorld.loadGfx");
	// Tiles, cursor sprites, portrait and number images come first; tileImages and portraitImage
	// are measured later by initUIValues.
	loadGameResources(false);
	tileFogImage = new DeviceImage(Resources.TILE_FOG_PNG);
	byte maxIcon = 0;
	// The build icon sheet is split into one cell per mapped icon index up to the highest one
	// used.
	for (int i = 0; i < BUILD_ICONS_MAPPING.length; i++) {
		if (BUILD_ICONS_MAPPING[i] > maxIcon)
			maxIcon = BUILD_ICONS_MAPPING[i];
	}

	buildIconImages = new DeviceImage(Resources.BUILD_ICONS_PNG).divide(maxIcon + 1);
	iconImages = new DeviceImage(Resources.UI_ICONS_PNG).divide(5);
	// Only cells 1 to 4 are used, by the HUD and the resource icons, so cell 0 is released.
	iconImages[0] = null;
	messageIconImage = new DeviceImage(Resources.MESSAGE_ICON_PNG);
	pauseImages = new DeviceImage(Resources.PAUSE_REALTIME_PNG).divide(2);
	rallyPointFlagImage = new DeviceImage(Resources.RALLYPOINT_FLAG_PNG);
	Engine.endMemCheck();
}

public void loadData() {
	Engine.startMemCheck("GameWorld.loadData");
	int[] paletteResources = { Resources.RED_PLTE, -1 };
	int[] hussarPaletteResources = { Resources.RED_PLTE, -1 };
	int[] cannonPaletteResources = { Resources.RED_PLTE, -1, Resources.HEAVY_CANNON_PLTE, Resources.HEAVY_CANNON_RED_PLTE, -1 };
	// Each of the 24 slots loads from the first listed resource that is not -1; a slot with none
	// stays empty.
	for (int i = 0; i < 24; i++) {
		int resourceId = -1;
		for (int j = 0; j < SPRITE_RESOURCES[i].length; j++) {
			if (SPRITE_RESOURCES[i][j] != -1) {
				resourceId = SPRITE_RESOURCES[i][j];
				break;
			}
		}

		// Slots 4 and 5 and slot 12 use their own fixed palette lists, slots below 14 the default
		// list, and higher slots read their palettes from the sprite file.
		if (i == 4 || i == 5)
			loadSprite(resourceId, i, hussarPaletteResources);
		else if (i == 12)
			loadSprite(resourceId, i, cannonPaletteResources);
		else
			loadSprite(resourceId, i, i < 14 ? paletteResources : null);
	}

	Engine.endMemCheck();
}

public void loadSprite(int resourceId, int slot, int[] fixedPalettes) {
	// An empty slot leaves every sprite array for that slot null.
	if (resourceId == -1)
		return;

	try {
		Engine.echo("[GameWorld.loadSprite] Loading sprite into slot " + slot);
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceMaster.getResource(resourceId)));
		// Stream layout: frame count, x and y offset, animation count, then per animation a type
		// and a list of (sequence, process code, duration) triples, then the graphic blobs, then
		// the palettes.
		int frameNr = dataInputStream.readByte();
		spriteOffsets[slot][0] = dataInputStream.readByte();
		spriteOffsets[slot][1] = dataInputStream.readByte();
		int n = dataInputStream.readByte();
		spriteAnimationSequences[slot] = new byte[n][];
		spriteAnimationProcesses[slot] = new short[n][];
		spriteAnimationDurations[slot] = new byte[n][];
		spriteAnimationTypes[slot] = new byte[n];
		for (int i = 0; i < n; i++) {
			spriteAnimationTypes[slot][i] = dataInputStream.readByte();
			int nProcesses = dataInputStream.readByte();
			spriteAnimationSequences[slot][i] = new byte[nProcesses];
			spriteAnimationProcesses[slot][i] = new short[nProcesses];
			spriteAnimationDurations[slot][i] = new byte[nProcesses];
			for (int j = 0; j < nProcesses; j++) {
				spriteAnimationSequences[slot][i][j] = dataInputStream.readByte();
				byte n3 = dataInputStream.readByte();
				// Process codes in the file are small indices; MANIPULATION_MAPPING turns them
				// into the stored short values.
				spriteAnimationProcesses[slot][i][j] = Engine.getMapping(MANIPULATION_MAPPING, n3);
				spriteAnimationDurations[slot][i][j] = dataInputStream.readByte();
			}

		}

		// Each blob has an int length prefix; one blob is a strip cut into frameNr frames, several
		// blobs are one frame each.
		int m = dataInputStream.readByte();
		byte[][] spriteGfxData = new byte[m][];
		for (int k = 0; k < m; k++) {
			byte[] gfxData = new byte[dataInputStream.readInt()];
			dataInputStream.readFully(gfxData);
			spriteGfxData[k] = gfxData;
		}

		// Palette count comes from the stream unless fixed palettes are given.
		int n2 = dataInputStream.readByte();
		// The palette count byte is always read to keep the stream position, then replaced by the
		// fixed list length when one is given.
		if (fixedPalettes != null)
			n2 = fixedPalettes.length;

		spriteImages[slot] = new DeviceImage[n2 + 1][];
		if (m == 1)
			spriteImages[slot][0] = new DeviceImage(spriteGfxData[0]).divide(frameNr);
		else {
			spriteImages[slot][0] = new DeviceImage[m];
			for (int i = 0; i < m; i++)
				spriteImages[slot][0][i] = new DeviceImage(spriteGfxData[i]);

		}

		for (int j = 0; j < n2; j++) {
			byte[] paletteData = null;
			if (fixedPalettes != null) {
				// A -1 entry in a fixed list loads nothing, leaving that palette variant null.
				if (fixedPalettes[j] != -1)
					paletteData = ResourceMaster.getResource(fixedPalettes[j]);

			} else {
				// Palettes stored in the sprite file carry a short length prefix.
				paletteData = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(paletteData);
			}

			if (paletteData != null) {
				if (m == 1)
					spriteImages[slot][j + 1] = new DeviceImage(Engine.insertPLTE(spriteGfxData[0], paletteData)).divide(frameNr);
				else {
					spriteImages[slot][j + 1] = new DeviceImage[m];
					for (int k = 0; k < m; k++)
						spriteImages[slot][j + 1][k] = new DeviceImage(Engine.insertPLTE(spriteGfxData[k], paletteData));

				}
			}
		}

		dataInputStream.close();
	} catch (Exception e) {
		// A failure is logged and the slot may stay partly filled, so later code must cope with
		// null variants.
		Engine.echo("Sprite in slot " + slot + " failed to load");
		e.printStackTrace();
	}
}

public static int getSpriteHeight(int slot) {
	// Height of frame 0 in the uncoloured variant, which every loaded slot has.
	return spriteImages[slot][0][0].height;
}
	
	/**
	 * Initializes UI values.
	 * Should be called after initialization of images (e.g. after loadMenus()).
	 */
	public void initUIValues() {
		// Top of screen properties
		int iconWidth = iconImages[1].width;
		// With bitmap fonts the digit width comes from the font; otherwise from the first number
		// image.
		int digitWidth = Device.USE_BITMAP_FONTS ? FontMgr.charWidth(Engine.font, '0') : numberImages[0].width;
		if (Device.USE_BITMAP_FONTS) {
			hudHeight = FontMgr.charHeight[Engine.font] + hudXpHeight;
		} else {
			hudHeight = numberImages[0].height + 2 + hudXpHeight;
		}
		// Room for four groups of icon, one pixel gap and five digits, plus one more icon and part
		// of a digit; whatever is left of the 176-pixel width is spread as padding. Example: icon
		// 10 and digit 6 give 164 + 16 = 180, so (176 - 180) / 4 = -1 is clamped to 0 and the
		// icons sit 41 pixels apart at x 1, 42 and 83.
		int topBarWidth = 4 * (iconWidth + 1 + 5 * digitWidth);
		topBarWidth += iconWidth + 2 + 2 * digitWidth / 3;
		int iconPadding = Math.max(0, (176 - topBarWidth) / 4);
		int distBetweenIcons = iconWidth + 1 + 5 * digitWidth + iconPadding;
		hudFoodIconX = 1;
		hudWoodIconX = hudFoodIconX + distBetweenIcons;
		hudGoldIconX = hudWoodIconX + distBetweenIcons;
		// The housing icon is pinned to the right edge, leaving room for five characters after it.
		hudHousingIconX = 176 - 5 * digitWidth - iconWidth;
	
		// Build panel properties
		buildPanelNIconsVisible = (176 - 2 * Engine.tipsImages[0].width - 2 * Engine.arrowHImages[0].width - 4 + 2) / (buildIconImages[0].width + 2);
		int buildIconsWidth = buildPanelNIconsVisible * (buildIconImages[0].width + 2) - 2;
		buildPanelIconsX = (176 - buildIconsWidth) / 2;
		// Each arrow is centred in the gap between a tooltip image and the icon row.
		int arrowPadding = ((buildPanelIconsX - (1 + Engine.tipsImages[0].width + 2)) / 2) - Engine.arrowHImages[0].width / 2;
		buildPanelLeftArrowX = (1 + Engine.tipsImages[0].width + 2) + arrowPadding - 1;
		buildPanelRightArrowX = buildPanelIconsX + buildIconsWidth + (175 - Engine.tipsImages[0].width - 2 - (buildPanelIconsX + buildIconsWidth)) / 2 - Engine.arrowHImages[0].width / 2 + 1;
		// 208 is the screen height; the build panel sits on the wood panel at the bottom.
		buildPanelArrowsY = 208 - Engine.woodPanelImage.height + ((Engine.woodPanelImage.height - Engine.arrowVImages[0].height) / 2);
		buildPanelY = 208 - Engine.woodPanelImage.height;
		buildPanelHeight = 2 + Engine.woodPanelImage.height;
		if (Device.USE_BITMAP_FONTS) {
			buildPanelTopHeight = 2 * FontMgr.charHeight[Engine.font];
		} else {
			buildPanelTopHeight = numberImages[0].height + FontMgr.charHeight[Engine.font];
		}
		// The queue row sits above the name bar and the first icon row, with a 5-pixel gap.
		buildPanelQueueY = buildPanelY - buildPanelTopHeight - buildIconImages[0].height - 3 - 2;
		buildPanelQueueArrowsY = 1 + buildPanelQueueY + buildIconImages[0].height / 2 - Engine.arrowVImages[0].height / 2;
		// Three cost slots, each an icon followed by room for four digits; drawBuildingPanel draws
		// prices at these positions.
		hudBuildIconX = new short[3];
		hudBuildTextX = new short[3];
		hudBuildIconX[0] = 1;
		hudBuildTextX[0] = (short)(hudBuildIconX[0] + iconWidth + 1);
		hudBuildIconX[1] = (short)(hudBuildTextX[0] + 4 * digitWidth);
		hudBuildTextX[1] = (short)(hudBuildIconX[1] + iconWidth + 1);
		hudBuildIconX[2] = (short)(hudBuildTextX[1] + 4 * digitWidth);
		hudBuildTextX[2] = (short)(hudBuildIconX[2] + iconWidth + 1);
		
		// Screen view (everything to the right of status bar)
		viewY = hudHeight;
		// The map view gets the height the HUD and status rows leave.
		viewHeight = 208 - hudHeight - statusHeight;
		
		// Isometric view properties
		tileWidthIsometric = tileImages[0].width; 
		// The isometric cell height is the tile image height plus a per-game offset, so tile
		// images may overlap.
		tileHeightIsometric = tileImages[0].height + TILE_SIZE_OFFSET[0];
		Engine.echo("[GameWorld.iniUIValues] tile size: " + tileWidthIsometric + ", " + tileHeightIsometric);
		
		// Event dialog properties
		eventDialogHeight = 3 * portraitImage.height / 4;
		eventDialogNVisible = (eventDialogHeight - Engine.menuBorderHeight / 3 - 4) / FontMgr.charHeight[Engine.font];
		if (eventDialogNVisible < 3) {
			eventDialogHeight = 3 * FontMgr.charHeight[Engine.font] +  Engine.menuBorderHeight / 3 + 4;
			eventDialogNVisible = 3;
		}
	}
	
	/**
	 * Gets a unit name based on current unit level.
	 * 
	 * @param side the side
	 * @param type unit type
	 * @return unit name
	 */
	public String getUnitName(int side, int type) {
		int attackCategory = UNIT_ATTACK_CATEGORY[type];
		// The attack category selects which upgrade level applies; UNIT_LEVELS maps that level to
		// a column of UNIT_NAMES.
		int levelIdx = UNIT_LEVELS[type][upgrades[side][attackCategory]];
		return Engine.getText(UNIT_NAMES[type][levelIdx]);
	}

	/**
	 * Gets a building name based on current age.
	 * 
	 * @return building name
	 */
	public String getBuildingName(int side, int type) {
		String result = null;
		// Building type 3 uses its own name (text 182) at age 2; all others use consecutive text
		// ids from 173.
		if (type == 3 && age[side] == 2) {
			result = Engine.getText(182);
		} else {
			int txtId = 173 + type;
			result = Engine.getText(txtId);
		}
		return result;
	}

	/**
	 * Gets the age name.
	 * 
	 * @param age the age
	 * @return age name
	 */
	public static String getAgeName(int age) {
		// Age names are consecutive text ids from 184.
		int txtId = 184 + age;
		return Engine.getText(txtId);
	}

	/**
	 * Gets a trade name.
	 * 
	 * @param trade trade index
	 * @return trade name
	 */
	public static String getTradeName(int trade) {
		// Trade names are consecutive text ids from 188.
		int txtId = 188 + trade;
		return Engine.getText(txtId);
	}
	
	/**
	 * Gets an upgrade name (with unit category).
	 * 
	 * @param buildingType building type
	 * @param upgrade upgrade index
	 * @return upgrade name
	 */
	public static String getUpgradeName(int buildingType, int upgrade) {
		// The building type selects the unit category the upgrade applies to; text 115 joins
		// category and upgrade name.
		int idx = Engine.getMapping(BUILDING_TYPE_TO_ATTACK_CATEGORY_MAPPING, buildingType);
		String category = getCategoryName(idx);
		int txtId = 204 + upgrade + 1;
		String upgradeName = Engine.getText(txtId);
		return Engine.getText(115, new String[] { category, upgradeName }); 
	}

	/**
	 * Gets the category name given its index.
	 * 
	 * @param idx the category index
	 * @return the category
	 */
	public static String getCategoryName(int idx) {
		// Category names are consecutive text ids starting at 200.
		int txtId = 199 + idx + 1;
		return Engine.getText(txtId);
	}
	
	/**
	 * Gets a resource name.
	 * 
	 * @param resource resource index
	 * @return resource name
	 */
	public static String getResourceName(int resource) {
		// Resource names are consecutive text ids starting at 196, in the same order as
		// resources[side].
		int txtId = 195 + resource + 1;
		return Engine.getText(txtId);
	}

	/**
	 * Gets a support card name.
	 * 
	 * @param cardIdx index of support card (0..SUPPORT_CARD_EFFECTS.length exclusive)
	 * @return card name
	 */
	public String getSupportCardName(int cardIdx) {
		short[] effects = SUPPORT_CARD_EFFECTS[cardIdx];
		// A first effect value of 8 names a unit card shown as "count x unit name" with the
		// player's upgrade level; any other card shows an amount and a resource name.
		if (effects[0] == 8) {
			return effects[2] + " x " + getUnitName(0, effects[1]);
		} else {
			// Resource card
			return effects[2] + " " + getResourceName(effects[1]);
		}
	}
	
	/**
	 * Loads everything needed for a map and all data, including
	 * terrain and objects but excluding images (see loadObjectLayer for actual
	 * objects).
	 * 
	 * @param level the level to load
	 */
	public void loadMap(int level) {
		Engine.startMemCheck("GameWorld.loadMap " + level);
		this.level = level;
		try {
			// Map layout: row count, column count, then one tile byte per tile in row-major order,
			// then the object layers; every value is a signed byte, so sizes stay below 128.
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(ResourceMaster.getResource(LEVEL_RESOURCES[level])));
			// Load map size
			mapRows = is.readByte();
			mapCols = is.readByte();
			// Map size in logic units at 48 per tile; pixel positions on screen come from
			// logicToIsometric.
			mapWidth = mapCols * 48;
			mapHeight = mapRows * 48;

			// Load map data
			int nTiles = mapRows * mapCols;
			mapData = new byte[nTiles];
			mapDataPerceived = new byte[nTiles];
			mapPropertyBuildingPercieved = new boolean[nTiles];
			mapPropertyData = new int[nTiles];
			for (int i = 0; i < nTiles; i++) {
				byte tile = is.readByte();
				// Check for 'special' tiles (see *_RANDOM constants)
				if (tile == 2) {
					tile = GRASS_RANDOM[Engine.rndPositive(GRASS_RANDOM.length)];
				} else if (tile == 3) {
					tile = GRASS_SAND_RANDOM[Engine.rndPositive(GRASS_SAND_RANDOM.length)];
				}
				mapData[i] = tile;
				mapDataPerceived[i] = mapData[i];
				// Resource tiles start with the full amount for their resource kind stored in the
				// OTHER property bits.
				if (isTileResource(mapData[i])) {
					setTileProperty(
						TILE_PROPERTY_OTHER_MASK,
						TILE_PROPERTY_OTHER_SHIFT,
						i / mapCols,
						i % mapCols,
						TILE_RESOURCE_AMOUNT[Engine.getMapping(TILE_TO_RESOURCE_MAPPING, mapData[i])],
						false
					);
				}
			}

			// Load objects (data is stored as [1 byte type, 1 byte row, 1 byte col])
			int nLayers = is.readByte();
			objectLayers = new byte[nLayers][];
			for (int i = 0; i < nLayers; i++) {
				// Each layer is a count byte followed by that many type, row and column triples.
				byte[] data = new byte[3 * is.readByte()];
				is.readFully(data);
				objectLayers[i] = data;
			}
			is.close();
			is = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Calculate offsets and coordinates
		mapXOffset = (mapRows * tileWidthIsometric) / 2;

		Engine.endMemCheck();
	}
	
	/**
	 * Loads object layer into physical objects.
	 * Also moves the cursor to the player's units or first house.
	 * 
	 * @param layer the layer
	 */
	public void loadObjectLayer(int layer) {
		Engine.startMemCheck("GameWorld.loadObjectLayer " + layer + " (" + (objectLayers[layer].length / 3) + " objects)");
		for (int i = 0; i < objectLayers[layer].length; i += 3) {
			byte data = objectLayers[layer][i];
			int row = objectLayers[layer][i + 1];
			int col = objectLayers[layer][i + 2];
			// The high nibble holds the map side and the low nibble the object type; the map side
			// is then translated into a game side through positions.
			int side = data / 16;
			// Objects for start slots no side uses are dropped.
			if (positions != null && Engine.getIndexInArray(positions, side) == -1) {
				continue;
			}
			side = positions != null ? Engine.getIndexInArray(positions, side) : layer;
			// A third side's objects are given to side 0.
			if (side == 2) {
				side = 0;
			}
			int objType = data % 16;
			// Check type
			if (BUILD_ICON_TYPES[objType] == 0) {
				// Only add unit if population limit not reached
				if (nUnits[side] < 30) {
					objType -= 8;
					// Find a free tile nearby
					if (isTileProperty(TILE_PROPERTY_BLOCKED_MASK, TILE_PROPERTY_BLOCKED_SHIFT, row, col, false)) {
						int[] pos = getTileSpiral(row, col, 1, -1, 100, null);
						row = pos[0];
						col = pos[1];
					}
					GameObject unit = GameObject.createUnit(objType, side, row, col);
					addObject(unit, true);
					// Each spawned unit takes one housing place, matching how load and the build
					// queue count housing.
					housing[side]++;
					// Move view to player unit
					if (cursor.ints2[0] == null && side == 0) {
						cursor.setTile(row, col);
						scrollView(true);
					}
				}
			} else {
				// Building types are icon + 1; buildings spawn already complete.
				objType += 1;
				GameObject building = GameObject.createBuilding(objType, side);
				addObject(building, true);
				building.placeBuilding(row, col);
				building.completeBuilding(false);
				// Move view to building
				if (objType == 1 && side == 0) {
					cursor.setTile(row, col);
					scrollView(true);
				}
			}
		}
		// Frees the layer; it must not be loaded twice.
		objectLayers[layer] = null;
		// Sorting and the cursor refresh make the new objects drawable and show info for whatever
		// is under the cursor.
		sortObjects(false);
		updateCursorPosition();
		Engine.endMemCheck();
	}
	
	/**
	 * Parses the event data for the current mission and adds events to queue.
	 */
	public void parseMissionEvents() {
		for (int i = 0; i < MISSIONS[Engine.gameCurrentMission].length; i++) {
			short[] event = MISSIONS[Engine.gameCurrentMission][i];
			// Important: create a new array with the event elements
			short[] eventClone = new short[event.length];
			System.arraycopy(event, 0, eventClone, 0, event.length);
			eventQueue.addElement(eventClone);
		}
	}
	
	/**
	 * Saves the current state of the game.
	 */
	public void save() {
		try {
			// Set up the stream
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bos);
			// Game data
			ds.writeInt(gameTime);
			ds.writeByte(Engine.gameCurrentMode);
			if (Engine.gameCurrentMode == GAME_MODE_MISSION) {
				ds.writeByte(Engine.gameCurrentMissionMode);
				ds.writeByte(Engine.gameCurrentMission);
			}
			ds.writeByte(Engine.gameCurrentMap);
			ds.writeByte(Engine.gameCurrentNSides);
			// Teams and positions are saved so load can rebuild the sides with keepPositions
			// before the map is loaded.
			Engine.writeByteArray(Engine.gameCurrentTeams, ds);
			Engine.writeByteArray(positions, ds);
			ds.writeByte(level);
			
			// Properties
			Engine.echo("[GameWorld.save] Saving properties");
			for (int i = 0; i < Engine.gameCurrentNSides; i++) {
				ds.writeByte(age[i]);
				Engine.writeShortArray(resources[i], ds);
				Engine.writeByteArray(upgrades[i], ds);
			}
			// Statistics
			Engine.writeShortArray(statistics, ds);
			// Game over data
			ds.writeByte(gameOverCountdown);
			ds.writeBoolean(playerWon);
			
			// Map data (only save tile properties - map is reconstructed afterwards)
			Engine.echo("[GameWorld.save] Saving tiles");
			Vector tileProperties = new Vector();
			// Only changes from a freshly loaded map are saved: ruins (kind 3), altered tiles (1),
			// explored flags (0) and partly used resources (2 with the amount), and one tile may
			// add several entries.
			for (int row = 0; row < mapRows; row++) {
				for (int col = 0; col < mapCols; col++) {
					int tile = getTile(row, col);
					if (Engine.getIndexInArray(RUINS_RANDOM, tile) != -1) {
						// Check for ruins
						tileProperties.addElement(new int[] { 3, row, col });
					} else if (isTileProperty(TILE_PROPERTY_TILE_ALTERED_MASK, TILE_PROPERTY_TILE_ALTERED_SHIFT, row, col, false)) {
						// Tile flag, restored as regular tile on load
						tileProperties.addElement(new int[] { 1, row, col });
					}
					if (isTileProperty(TILE_PROPERTY_EXPLORED_MASK, TILE_PROPERTY_EXPLORED_SHIFT, row, col, false)) {
						// Tile flag
						tileProperties.addElement(new int[] { 0, row, col });
					}
					if (isTileResource(tile)) {
						// Check for resources
						int tileAmount = getTileProperty(TILE_PROPERTY_OTHER_MASK, TILE_PROPERTY_OTHER_SHIFT, row, col);
						int maxAmount = TILE_RESOURCE_AMOUNT[Engine.getMapping(TILE_TO_RESOURCE_MAPPING, tile)];

						// A resource still at its full amount needs no entry, because loadMap
						// restores that value.
						if (tileAmount < maxAmount) {
							tileProperties.addElement(new int[] { 2, row, col, tileAmount });
						}
					}
				}
			}
			ds.writeShort(tileProperties.size());
			for (int i = 0; i < tileProperties.size(); i++) {
				int[] entry = (int[])tileProperties.elementAt(i);
				ds.writeByte(entry[0]);
				ds.writeByte(entry[1]);
				ds.writeByte(entry[2]);
				if (entry[0] == 2) {
					ds.writeShort(entry[3]);
				}
			}
			Engine.writeByteArray(mapDataPerceived, ds);
			Engine.writeBooleanArray(mapPropertyBuildingPercieved, ds);

			// Cursor
			Engine.echo("[GameWorld.save] Saving objects");
			// The cursor is written first and alone; only entity objects follow, so text pop-ups
			// and other non-entities are not saved.
			ds.write(cursor.toBytes());
			Vector cacheObjects = new Vector();
			
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] == null || !objects[i].isEntity()) {
					continue;
				}
				cacheObjects.addElement(objects[i]);
			}
			ds.writeShort(cacheObjects.size());
			for (int i = 0; i < cacheObjects.size(); i++) {
				ds.write(((GameObject)cacheObjects.elementAt(i)).toBytes());
			}
	
			// Events
			Engine.echo("[GameWorld.save] Saving events");
			
			// The current event is saved before the queue so an unfinished wait or dialog resumes
			// where it was.
			Engine.writeShortArray(currentEvent, ds);

			// Queue and objective counts are single bytes, so load reads them back as signed
			// bytes.
			ds.writeByte(eventQueue.size());
			for (Enumeration e = eventQueue.elements(); e.hasMoreElements(); ) {
				short[] event = (short[])e.nextElement();
				Engine.writeShortArray(event, ds);
			}
			ds.writeByte(objectives.size());
			for (Enumeration e = objectives.elements(); e.hasMoreElements(); ) {
				short[] objective = (short[])e.nextElement();
				Engine.writeShortArray(objective, ds);
			}

			// AI
			for (int i = 0; i < Engine.gameCurrentNSides; i++) {
				if (i == 0) {
					continue;
				}
				ds.writeByte(ais[i].personality);
				ds.writeByte(ais[i].stage);
				ds.writeShort(ais[i].stageCountdown);
				ds.writeByte(ais[i].startRow);
				ds.writeByte(ais[i].startCol);
				ds.writeBoolean(ais[i].lost);
				ds.writeBoolean(ais[i].buildFort);
				ds.writeBoolean(ais[i].hasMarket);
				ds.writeByte(ais[i].marketTicker);
			}
	
			// Store all data in form of byte array
			saveData = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads a saved game.
	 */
	public void load() {
		// While set, addObjects restores units' blocked tiles from their saved data instead of
		// stopping them.
		loadingSavedGame = true;
		try {
			DataInputStream ds = new DataInputStream(new ByteArrayInputStream(saveData));
			// Game data
			gameTime = ds.readInt();
			Engine.gameCurrentMode = ds.readByte();
			if (Engine.gameCurrentMode == GAME_MODE_MISSION) {
				Engine.gameCurrentMissionMode = ds.readByte();
				Engine.gameCurrentMission = ds.readByte();
			}
			Engine.gameCurrentMap = ds.readByte();
			Engine.gameCurrentNSides = ds.readByte();
			Engine.gameCurrentTeams = Engine.readByteArray(ds);
			positions = Engine.readByteArray(ds);
			// keepPositions makes setDefaultValues keep the loaded positions instead of rolling
			// new ones.
			keepPositions = true;
			// Sides must be rebuilt before loadMap and the object loop index the per-side arrays.
			setDefaultValues();
			int levelToLoad = ds.readByte();
			// The map is rebuilt from its file, which re-randomises grass, and the saved tile
			// changes are applied on top.
			loadMap(levelToLoad);
			
			// Properties
			for (int i = 0; i < Engine.gameCurrentNSides; i++) {
				age[i] = ds.readByte();
				resources[i] = Engine.readShortArray(ds);
				upgrades[i] = Engine.readByteArray(ds);
			}
			// Statistics
			statistics = Engine.readShortArray(ds);
			// Game over data
			gameOverCountdown = ds.readByte();
			playerWon = ds.readBoolean();

			// Map tiles
			short nMapTiles = ds.readShort();
			for (int i = 0; i < nMapTiles; i++) {
				byte tileData = ds.readByte();
				byte row = ds.readByte();
				byte col = ds.readByte();
	
				if (tileData == 3) {
					// Parse ruins
					setTile(row, col, RUINS_RANDOM[Engine.rndPositive(RUINS_RANDOM.length)]);
				} else if (tileData == 0) {
					// Parse tile flag
					setTileProperty(TILE_PROPERTY_EXPLORED_MASK, TILE_PROPERTY_EXPLORED_SHIFT, row, col, 1, false);
				} else if (tileData == 1) {
					// Parse flagged tile, restored as regular tile
					setTile(row, col, Engine.getMapping(TILE_RESOURCE_TO_TILE_REGULAR_MAPPING, getTile(row, col)));
					setTileProperty(TILE_PROPERTY_TILE_ALTERED_MASK, TILE_PROPERTY_TILE_ALTERED_SHIFT, row, col, 1, false);
				} else if (tileData == 2) {
					// Parse resource
					setTileProperty(TILE_PROPERTY_OTHER_MASK, TILE_PROPERTY_OTHER_SHIFT, row, col, ds.readShort(), false);
					setTile(row, col, getResourceTile(row, col));
				}
			}
			mapDataPerceived = Engine.readByteArray(ds);
			mapPropertyBuildingPercieved = Engine.readBooleanArray(ds);

			// Cursor
			cursor = GameObject.fromStream(ds);
			updateCursorPosition = true;

			// Other cache objects
			Hashtable id2obj = new Hashtable();
			short nObjects = ds.readShort();
			for (int i = 0; i < nObjects; i++) {
				GameObject o = GameObject.fromStream(ds);
				// Added one at a time and committed immediately, so the counters and tile
				// properties update as each object arrives.
				addObject(o, true);
				id2obj.put(new Integer(o.id), o);
				if (o.type == 2) {
					// Each unit takes one housing place, and units waiting in a building queue are
					// added back in the same way.
					addHousing(o.side(), 1);
				} else if (o.type == 3) {
					for (int q = 0; o.ints2[0] != null && q < o.ints2[0].length; q += 2) {
						if (BUILD_ICON_TYPES[o.ints2[0][q]] == 0) {
							addHousing(o.side(), o.ints2[0][q + 1]); // queued units, as removeObject gives them back
						}
					}
					// placeBuilding marks the footprint again; a building saved in a non-zero
					// state is completed at once without running its construction.
					int origState = o.state;
					o.placeBuilding(o.row, o.col);
					if (origState != 0) {
						// Building was completed, shortcut finishing of building
						o.completeBuilding(false);
					}
				}
			}
			addObjects();
			// References between objects are read back carrying only ids; each is replaced by the
			// loaded object with that id, or null if none matches.
			convertObjectIdsToObjects(id2obj);
			id2obj = null;

			// Events
			currentEvent = Engine.readShortArray(ds);
			byte nEvents = ds.readByte();
			for (int i = 0; i < nEvents; i++) {
				eventQueue.addElement(Engine.readShortArray(ds));
			}
			byte nObjectives = ds.readByte();
			for (int i = 0; i < nObjectives; i++) {
				objectives.addElement(Engine.readShortArray(ds));
			}
	
			// AI
			for (int i = 0; i < Engine.gameCurrentNSides; i++) {
				if (i == 0) {
					continue;
				}
				ais[i].personality = ds.readByte();
				ais[i].stage = ds.readByte();
				ais[i].stageCountdown = ds.readShort();
				ais[i].startRow = ds.readByte();
				ais[i].startCol = ds.readByte();
				ais[i].lost = ds.readBoolean();
				ais[i].buildFort = ds.readBoolean();
				ais[i].hasMarket = ds.readBoolean();
				ais[i].marketTicker = ds.readByte();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Always cleared, even after a read failure, so later additions stop using the load-only
		// path.
		loadingSavedGame = false;
	}
	
	/**
	 * Converts IDs to game objects.
	 */
	public void convertObjectIdsToObjects(Hashtable id2obj) {
		// Must run after every object is loaded, because a reference may point to an object read
		// later in the stream.
		for (int j = 0; j < objects.length; j++) {
			if (objects[j] == null || objects[j].objects == null) {
				continue;
			}
			GameObject[] ref = objects[j].objects;
			if (ref == null) {
				continue;
			}
			for (int k = 0; k < ref.length; k++) {
				if (ref[k] == null) {
					continue;
				}
				ref[k] = (GameObject)id2obj.get(new Integer(ref[k].id));
			}
		}
	}
	
	/**
	 * Gets the time since the start of the game. 
	 * 
	 * @return 3-item array, containing hours, minutes and seconds resp.
	 */
	public int[] getTime() {
		// gameTime is in milliseconds, 50 per tick. Example: 3723000 gives 3723 seconds, which is
		// 1 hour, 2 minutes and 3 seconds.
		int seconds = gameTime / 1000;
		int minutes = seconds / 60;
		seconds -= minutes * 60;
		int hours = minutes / 60;
		minutes -= hours * 60;
		return new int[] { hours, minutes, seconds };
	}
	
	public void cacheAll() {
		for (int row = 0; row < mapRows; row++) {
			for (int col = 0; col < mapCols; col++) {
				// Flags the cache sections of every tile and rebuilds tallTiles from the whole
				// map.
				reCacheMapAtTile(row, col);
				int tile = getTile(row, col);
				if (isTileTall(tile, false)) {
					addTallTile(row, col);
				}
			}
		}
	}
	public void setupMapCache() {}
	public void cacheVisible() {
		if (mapCacheImages == null) {
			// The image array is created on first use, 8 by 8 sections.
			mapCacheImages = new Image[8 * 8];
		}
		for (int i = 0; i < cacheSection.length; i++) {
			// Only on-screen sections that have no image yet are flagged; sections already flagged
			// or cached are left alone.
			if (cacheSection[i] || !isMapCacheSectionOnScreen(i / 8, i % 8)) {
				continue;
			}
			if (mapCacheImages[i] == null) {
				cacheSection[i] = true;
			}
		}
	}

	public boolean isMapCacheSectionOnScreen(int mapCacheSectionRow, int mapCacheSectionCol) {
		
		// Section columns are measured from the isometric origin, so the left shift of mapRows *
		// tileWidthIsometric / 2 is undone here.
		return isRectOnScreen(
				mapCacheSectionCol * mapCacheSectionWidth - mapRows * tileWidthIsometric / 2, 
				mapCacheSectionRow * mapCacheSectionHeight, 
				mapCacheSectionWidth, 
				mapCacheSectionHeight);		
	}
	
	public void checkMapCache() {
		
		// Recache all marked sections
		
		for (int i = 0; i < cacheSection.length; i++) {
			
			// Each flagged section is redrawn once and its flag cleared before drawing.
			if (cacheSection[i] == true) {
				
				cacheSection[i] = false;
				cacheMapSection(i / 8, i % 8);				
			}
		}
		
		// Every tile's recache bit is cleared after the sections are redrawn, not only those of
		// redrawn sections.
		for (int i = 0; i < mapPropertyData.length; i++) {
			
			setTileProperty(
					TILE_PROPERTY_RECACHE_MASK, 
					TILE_PROPERTY_RECACHE_SHIFT, 
					i / mapCols, i % mapCols, 
					0, false);
			
		}
	}
	
	public void checkMapCacheBufferPosition() {
		mapCacheBufferX = mapViewX;
		mapCacheBufferY = mapViewY;
	}
	
	public boolean isTileOnBuffer(int tileRow, int tileCol) {

		int[] points = getTileEdgePoints(tileRow, tileCol);
		            
        for (int i = 0; i < points.length; i += 2) {

            // A tile counts as on the buffer when any bounding-box corner is within one tile size
            // of the buffer rectangle.
            if (points[i] + tileWidthIsometric > mapCacheBufferX && 
            		points[i] - tileWidthIsometric < mapCacheBufferX + mapCacheBufferWidth && 
            		points[i + 1] + tileHeightIsometric > mapCacheBufferY && 
            		points[i + 1] - tileHeightIsometric < mapCacheBufferY + mapCacheBufferHeight )
                return true;
        }
        
		return false;
	}
	
	public int[] getTileEdgePoints(int row, int col) {
		
		// Returns the four corners of the tile image's box in map pixels, in the order left top,
		// left bottom, right top, right bottom.
		int[] tilePoint = logicToIsometric(col * 48, row * 48, tileWidthIsometric, tileHeightIsometric);
		int left = tilePoint[0] - tileWidthIsometric / 2;
		int right = left + tileWidthIsometric;
		int top = tilePoint[1];
		int bottom = top + tileHeightIsometric;
		
		return new int[] { left, top, left, bottom, right, top, right, bottom };
	}

	public void cacheMapSection(int mapCacheSectionRow, int mapCacheSectionCol) {
		
    	// With the debug switch on, sections are never drawn, so drawMapCache leaves them empty.
    	if (Engine.debugForceNoCache) {
    		return;
    	}
		
		int index = mapCacheSectionRow * 8 + mapCacheSectionCol;

		Image mapCacheImage = null;
		Graphics g = null;
		
		boolean firstCache = false;
		
		if (mapCacheImages[index] == null) {
			
			firstCache = true;
			
			mapCacheImages[index] = Image.createImage(mapCacheSectionWidth, mapCacheSectionHeight);		
			mapCacheImage = mapCacheImages[index];
			g = mapCacheImage.getGraphics();
			
		} else {
			
			mapCacheImage = mapCacheImages[index];
			g = mapCacheImage.getGraphics();	
		}
		
		// A new mutable image is cleared first; an existing one is drawn over without clearing.
		if (firstCache) Engine.cls(g, 0);
		
		// Phase 1 draws this section's slice of the map with no screen culling and no fog, and
		// tiles only when cacheAllTiles is set.
		drawWorld(g, 
				-(mapCacheSectionCol * mapCacheSectionWidth - mapXOffset), 
				-(mapCacheSectionRow * mapCacheSectionHeight), 
				mapCacheSectionWidth, 
				mapCacheSectionHeight, 
				1);
	}

	public void reCacheMapAtTile(int tileRow, int tileCol) {
		
		boolean willAutoTile = false;
		
		int[] points = getTileEdgePoints(tileRow, tileCol);
		
        for (int i = 0; i < points.length; i += 2) {
    		
            // Each corner picks the section it falls in; the isometric left shift is added back
            // before dividing by the section width.
            int cacheSectionRow = points[i + 1] / mapCacheSectionHeight;
            int cacheSectionCol = (points[i] + mapRows * tileWidthIsometric / 2) / mapCacheSectionWidth;
                        
            if (isOnMap(cacheSectionRow, cacheSectionCol, 8, 8)) {
            	
            	cacheSection[cacheSectionRow * 8 + cacheSectionCol] = true;
            	
            	// The flag was just set, so this is true whenever any corner falls in the 8 by 8
            	// grid.
            	if (! willAutoTile && cacheSection[cacheSectionRow * 8 + cacheSectionCol]) {
            		willAutoTile = true;
            	}
            }
        }
        
        if (willAutoTile) {
        	
			setTileProperty(
					TILE_PROPERTY_RECACHE_MASK, 
					TILE_PROPERTY_RECACHE_SHIFT, 
					tileRow, tileCol, 
					1, false);        	
        } 
	}
	
	public void drawMapCache(Graphics g, int mapViewX, int mapViewY) {

		int offsetX = mapViewX - mapXOffset;
		
		// Section ranges are derived from the view and clamped to 0..7, so parts of the view
		// beyond the cached grid are simply not drawn.
		int rowStart = (-mapViewY) / mapCacheSectionHeight;
		int rowEnd = (-mapViewY + 208) / mapCacheSectionHeight;
		int colStart = (-offsetX) / mapCacheSectionWidth;
		int colEnd = (-offsetX + 176) / mapCacheSectionWidth;
	
		rowStart = Math.max(Math.min(8 - 1, rowStart), 0);
		rowEnd = Math.max(Math.min(8 - 1, rowEnd), 0);
		colStart = Math.max(Math.min(8 - 1, colStart), 0);
		colEnd = Math.max(Math.min(8 - 1, colEnd), 0);
		
		// Draw map caches
		
		for (int row = rowStart; row <= rowEnd; row++) {

			for (int col  = colStart; col <= colEnd; col++) {
				
				Image mapSectionImage = mapCacheImages[row * 8 + col];
			
				if (mapSectionImage != null) {
					// 20 is TOP | LEFT in MIDP anchor values.
					g.drawImage(mapSectionImage, 
							offsetX + col * mapCacheSectionWidth, 
							mapViewY + row * mapCacheSectionHeight, 
							20);
				} else {
					
					// Debugging: mark sections without a cache image with an X
					
					if  (Engine.debugMode == Engine.DEBUG_MAP_CACHE_BORDERS) {
						
						int x = offsetX + col * mapCacheSectionWidth;
						int y = mapViewY + row * mapCacheSectionHeight;
						
						g.setColor(0xFFFFFF);
						g.drawLine(x, y, x + mapCacheSectionWidth, y + mapCacheSectionHeight);
						g.drawLine(x, y + mapCacheSectionHeight, x + mapCacheSectionWidth, y);
					}
				}
			}
		}
		
		// Draw grid around map caches, used for debugging

		if  (Engine.debugMode == Engine.DEBUG_MAP_CACHE_BORDERS) {
		
			for (int row = rowStart; row <= rowEnd; row++) {
	
				for (int col  = colStart; col <= colEnd; col++) {
					
						int x = offsetX + col * mapCacheSectionWidth;
						int y = mapViewY + row * mapCacheSectionHeight;
						
						g.setColor(0xFFFFFF);
						g.drawRect(x - 1, y - 1, mapCacheSectionWidth + 1, mapCacheSectionHeight + 1);
						
						// Debug labels in each corner use anchors TOP | LEFT, BASELINE | LEFT, TOP
						// | RIGHT and BASELINE | RIGHT.
						FontMgr.drawString(Engine.font, g, row + "," + col, x + 3, y + 1, 20);
						FontMgr.drawString(Engine.font, g, row + "," + col, x + 3, y + mapCacheSectionHeight - 1, 68);
						FontMgr.drawString(Engine.font, g, row + "," + col, x + mapCacheSectionWidth - 3, y + 1, 24);
						FontMgr.drawString(Engine.font, g, row + "," + col, x + mapCacheSectionWidth - 3, y + mapCacheSectionHeight - 1, 72);
				}
			}
		}
	}
	
	public void cacheMiniMap() {
		
		// The map's isometric footprint is (rows + cols) half-tiles wide and tall, plus half a
		// tile of height for the bottom corner.
		int width = (mapRows + mapCols) * (tileWidthSmallIsometric / 2);
		int height = (mapRows + mapCols) * (tileHeightSmallIsometric / 2) + tileHeightSmallIsometric / 2;
		
		miniMapCacheImage = Image.createImage(width, height);		
		Graphics g = miniMapCacheImage.getGraphics();
		
		Engine.cls(g, 0);
		// Phase 3 draws with the same left shift of mapRows half-tiles that places the map's left
		// corner at x 0.
		drawWorld(g, mapRows * (tileWidthSmallIsometric / 2), 0, width, height, 3);
	}
	
	/**
	 * Picks the last free slot found (the loop does not stop at the first), or grows the array by
	 * 5 and uses the first new slot; callers must store the returned array. Example: a full array
	 * of 5 becomes 10 long with the object at index 5.
	 */
	public GameObject[] addObjectToArray(GameObject[] objectArray, GameObject object) {

		int freeIndex = -1;
		
		for (int i = 0; i < objectArray.length; i++) {
			
			if (objectArray[i] == null) {

				freeIndex = i;				
			}
		}
		
		if (freeIndex == -1) {
			
			// Resize array
			
			GameObject[] objectArrayResized = new GameObject[objectArray.length + 5];			
			System.arraycopy(objectArray, 0, objectArrayResized, 0, objectArray.length);
			
			freeIndex = objectArray.length;
			
			// Set new array
			
			objectArray = objectArrayResized;
			objectArrayResized = null;			
		}
		
		// Set object to array
		
		objectArray[freeIndex] = object;
		
		return objectArray;
	}
	
	public void addObject(GameObject object) {
		addObject(object, false);
	}
	
	public void addObject(GameObject object, boolean directly) {
		// An object already waiting to be added is not queued twice.
		if (objectsToAdd.contains(object) == false)
			objectsToAdd.addElement(object);
		// directly commits the whole add queue now; otherwise it waits for the addObjects call in
		// tick.
		if (directly) addObjects();
	}
	
	public void removeObjectFromArray(GameObject[] objectArray, GameObject object) {
		
		// Nulls the first matching slot only; arrays are never compacted.
		for (int i = 0; i < objectArray.length; i++) {

			if (objectArray[i] == object) { 
				objectArray[i] = null;
				break;
			}
		}
	}
	
	public void removeObject(GameObject object) {
		// Removal is deferred to removeObjects in tick; duplicate requests are ignored.
		if (objectsToRemove.contains(object) == false)
			objectsToRemove.addElement(object);
	}

	public void addObjects() {
		
		// Add objects (automatically adds references to certain objects)
		
		Enumeration e = objectsToAdd.elements();
		
		while (e.hasMoreElements()) {

			GameObject tempObject = (GameObject) e.nextElement();
			
			// Add object to object array
			
			objects = addObjectToArray(objects, tempObject);
			
			if (tempObject.isEntity()) {
			
				// Add units/buildings to object array per side
				objectsPerSide[tempObject.side()] = 
					addObjectToArray(objectsPerSide[tempObject.side()], tempObject);
			}
			
			if (tempObject.type == 2) {
					
					// A unit that is not alive skips the counts, selection-free setup and tile
					// marking below, staying only in objects and objectsPerSide.
					if (tempObject.isAlive() == false) continue;
						
					// Add units to array
					
					int side = tempObject.side();
									
					units[side] = addObjectToArray(units[side], tempObject);
					
					// Increment amount of units per side
					
					nUnits[side]++;
					
					// Increment amount of units per unit type
					if (side == 0) nUnitsPerType[tempObject.bytes[12]]++;
					else {
						ais[side].unitTrained(tempObject);
					}
					
					// Saved units get their reserved tile marked blocked again; new units are
					// stopped so they begin idle.
					if (GameWorld.loadingSavedGame) {
						
						if (tempObject.bytes[14] != -1)
							setTileProperty(
									TILE_PROPERTY_BLOCKED_MASK, 
									TILE_PROPERTY_BLOCKED_SHIFT, 
									tempObject.bytes[14], tempObject.bytes[15], 
									1, false);
						
					} else tempObject.stop();
					
					// Explore around units of the player's team
					if (tempObject.isSameTeamAs(0))
						explore(tempObject.row, tempObject.col, UNIT_VIEW_DISTANCE[tempObject.bytes[12]], true);
					
					// Counts units per tile; setTileProperty drops values outside 0..4, so a sixth
					// unit on a tile leaves the count at 4.
					addTileProperty(TILE_PROPERTY_N_UNITS_MASK, TILE_PROPERTY_N_UNITS_SHIFT, tempObject.row, tempObject.col, 1);
					
					// Remembers the tile that was counted so the count can later be taken off the
					// same tile even after the unit moves.
					tempObject.bytes[23] = (byte) tempObject.row;
					tempObject.bytes[24] = (byte) tempObject.col;
										
			} else if (tempObject.type == 3) {

					// Add buildings to array					
					int side = tempObject.side();

					buildings[side] = addObjectToArray(buildings[side], tempObject);
					
					// Increment amount of buildings per side
					
					nBuildings[side]++;			
			}
			
			// If an object is added on the cursor tile, the cursor must be updated
			
			if (cursor != null && tempObject.row == cursor.row && tempObject.col == cursor.col) updateCursorPosition = true;
		}

		// Cleared after the loop, so objects queued during the loop would be lost; callers queue
		// between calls.
		objectsToAdd.removeAllElements();		
	}
	
	public void removeObjects() {

		// Remove objects (automatically removes references to certain objects)
		
		Enumeration e = objectsToRemove.elements();
		
		while (e.hasMoreElements()) {

			GameObject tempObject = (GameObject) e.nextElement();
			
			// Remove object from object array
			
			removeObjectFromArray(objects, tempObject);
			
			// Unit and building counters are not changed here; callers adjust nUnits and
			// nBuildings, as the debug editor does before calling this.
			if (tempObject.isEntity()) {
			
				int side = tempObject.side();
				
				// Remove object from object(unit/building) per side

				if (tempObject.isEntity()) removeObjectFromArray(objectsPerSide[side], tempObject);
				
				if (tempObject.type == 2) {
					
					// Remove unit from unit array
					
	    			removeObjectFromArray(units[side], tempObject);
	    			
				} else {					
									
					// Remove building from building array
					
	    			removeObjectFromArray(buildings[side], tempObject);
				}

				// Checked after each entity removal so a side that lost its last unit or building
				// is noticed the same tick.
				checkGameOver();    			
			}
		}

		objectsToRemove.removeAllElements();
	}
	
	public void checkGameOver() {

		for (int i = 0; i < Engine.gameCurrentNSides; i++) {

			// A side is out when it has no units and no buildings left.
			if (nUnits[i] == 0 && nBuildings[i] == 0) {

				if (i == 0) {
					
					// The player's loss is handled once: the latest objective fails and a 40-tick
					// countdown starts before the end screen.
					if (gameOverCountdown == 0) {
						failLatestObjective();
						playerWon = false;
						gameOverCountdown = 40;
					}
					
				} else if (Engine.gameCurrentMode == GAME_MODE_SKIRMISH) {
					
					// A beaten skirmish AI is marked lost and announced once, with its side name
					// from consecutive texts after 224.
					if (! ais[i].lost) {

						ais[i].lost = true;
						message(Engine.getText(148, new String[] { Engine.getText(223 + i + 1) }));
					}
				}				
			}
		}
	}
	
	public void failLatestObjective() {

		// Assumes at least one objective exists; an empty list throws.
		short[] objective = (short[]) objectives.elementAt(objectives.size() - 1);		
		objective[1] = OBJECTIVE_FAILED;
		message(Engine.getText(139, new String[] { getObjectiveName(objective) }));		
	}

	public void gameOver() {
	
		// The world is detached from the engine before the results form is built.
		Engine.instance.gameWorld = null;
		
		int[] timeElements = getTime();
		// Time is shown as zero-padded hh:mm:ss followed by the nine statistics lines.
		String statsMessage = Engine.getText(123,
				new String[] { new StringBuffer().append("").
					append(Engine.fillZeros(new StringBuffer().append("").
					append(timeElements[0]).toString(), 2)).
					append(":").
					append(Engine.fillZeros(new StringBuffer().append("").
					append(timeElements[1]).toString(), 2)).
					append(":").
					append(Engine.fillZeros(new StringBuffer().append("").
					append(timeElements[2]).toString(), 2)).
					toString() }) + "\n" + // Time
				 Engine.getText(124, new String[] { "" + statistics[0] }) + "\n" + 
				 Engine.getText(125, new String[] { "" + statistics[1] }) + "\n" + 
				 Engine.getText(126, new String[] { "" + statistics[2] }) + "\n" + 
				 Engine.getText(127, new String[] { "" + statistics[3] }) + "\n" + 
				 Engine.getText(128, new String[] { "" + statistics[4] }) + "\n" +
				 Engine.getText(129, new String[] { "" + statistics[5] }) + "\n" +
				 Engine.getText(130, new String[] { "" + statistics[6] }) + "\n" +
				 Engine.getText(131, new String[] { "" + statistics[7] }) + "\n" +
				 Engine.getText(132, new String[] { "" + statistics[8] });
		
		Menu statsMenu = Engine.createForm(Engine.getText(playerWon ? 118 : 119), statsMessage, null, null);		
		
		if (playerWon) {
			
			if (Engine.gameCurrentMode == GAME_MODE_SKIRMISH)
				statsMenu.action = MENU_ACTION_CLOSE_GAMEWORLD;			
			else {

				// A win unlocks the next mission, clamped to the last index, and the progress is
				// saved at once.
				Engine.gameUnlockedMission = Math.min(Math.max(Engine.gameUnlockedMission, Engine.gameCurrentMission + 1), GameWorld.MISSIONS.length - 1);
				Engine.saveRMS(0);
				
				if (Engine.gameCurrentMissionMode == GAME_MISSION_MODE_CAMPAIGN) {				
					
					// Start new mission if there is a new one
					
	    			if (Engine.gameCurrentMission < GameWorld.MISSIONS.length - 1) {
	    				
	    				statsMenu.action = MENU_ACTION_NEXT_MISSION;
	    				
	    			} else statsMenu.action = MENU_ACTION_CLOSE_GAMEWORLD;
				
				} else {
					
					// Exit to mission screen
					
					statsMenu.action = MENU_ACTION_CLOSE_GAMEWORLD;
					Engine.initMissionsMenu();
					Engine.calculateMenuSpace(true);
					
					Engine.menuMissions.setCursor(Math.min(Engine.gameCurrentMission + 1, GameWorld.MISSIONS.length - 1));
					Engine.menuMissions.previous = Engine.menuMain;
					Engine.menuMain.setCursor(0);
					Engine.closeGameWorldMenu = Engine.menuMissions;
				}
			}
			
		} else statsMenu.action = MENU_ACTION_RESTART;
		
    	Engine.setMenu(statsMenu, true, false);
		stopMusic();
	}
	
	public void tick() {
				
		// Pathfinding tick
		tickPathfinding();
		
		// Cutscene
		
		if (state == STATE_CUTSCENE) {

			tickCutscene();
			return;
		}
		
		if (eventDialogBlockCountdown > 0) {
			
			// Releasing keys when the block ends keeps a key held since the dialog opened from
			// paging it at once.
			if (--eventDialogBlockCountdown <= 0) Engine.releaseAllKeys();
		}
		
		// A dialog or cutscene event freezes the rest of the world for this tick.
		if (tickEvents()) return;
		
		// Blink the pause icon
		
		if (pauseIconCountdown > 0) {
			
			// The pause icon toggles every 3 ticks while paused.
			if (--pauseIconCountdown <= 0) {
				
				showPauseIcon = ! showPauseIcon;
				pauseIconCountdown = 3;
			}			
		}
		
		// Handle in-game menu and pause/resume
		
		if (! showBuildingPanel && cursor.state != 1 && cursor.state != 2 && ! isAnyUnitSelected(0) && Engine.key(K_SOFT_BACK)) {
    				
			Engine.setMenu(Engine.menuInGame, true, true);
			stopMusic();
			
			Engine.lastSound = -1;
			return;
			
		} else if (Engine.key(K_STAR)) {
			
			paused = ! paused;
			
			if (paused) {
				showPauseIcon = true;
				pauseIconCountdown = 3;
			} else {
				
				// Unpausing shows the play icon for 15 ticks.
				playCountdown = 15;
			}
			
		} else if (! paused && Engine.key(K_0)) {
			
        	int objectRow = -1;
        	int objectCol = -1;

        	// Key 0 jumps to the last message's object or tile while its target is still active,
        	// dropping an object whose booleans[0] is set; with no target it cycles to the next
        	// free settler.
        	if (messageObject != null) {
        		
    			if (messageObject.booleans[0]) {
    				
    				messageObject = null;
    				
    			} else {
    				
    				objectRow = messageObject.row;
    				objectCol = messageObject.col;
    			}    			
    			
    		} else if (messageRow != -1) {
    			
    			objectRow = messageRow;
    			objectCol = messageCol;
    		}
        	
        	if (objectRow != -1) {
        		
        		cursor.setRow(objectRow);
        		cursor.setCol(objectCol);
        		
        		updateCursorPosition = true;
        		
        	} else {
        		
				GameObject object = getNextSettler();
				
				if (object == null) {
					// The settler search wraps around once, so after the last settler the first is
					// found again.
					nextSettlerStartIndex = 0;					
					object = getNextSettler();
				}
				
				if (object != null) {
					
	        		cursor.setTile(object.row, object.col);
	        		
	        		updateCursorPosition = true;
				}						
        	}
        }
		
		// Input goes to the build panel or the cursor, never both in one tick.
		if (showBuildingPanel) {
			tickBuildingPanel();
		} else {
			tickCursor();
		}
		
		if (showBuildIconDescriptionCountdown > 0) {
			
			if (--showBuildIconDescriptionCountdown <= 0) {				
				showBuildIconDescription();
			}
		}
		
		// Scroll the building name in the building panel
		
		if (showBuildingPanel) {
			
			// Name scrolling: a positive countdown waits, then the name moves one pixel per tick
			// until buildPanelNameEndX, waits 10 ticks, jumps back to x 2 and waits 10 more.
			if (buildPanelNameXCountdown != -1) {
			
				if (buildPanelNameXCountdown > 0) {
					
					buildPanelNameXCountdown--;					
					if (buildPanelNameXCountdown == 0 && buildPanelNameX == buildPanelNameEndX) {						
						buildPanelNameX = 2;
						buildPanelNameXCountdown = 10;
					}
					
				} else if (buildPanelNameXCountdown == 0) {
					
					if (buildPanelNameX > buildPanelNameEndX) {					
						buildPanelNameX--;
					} else buildPanelNameXCountdown = 10;
				}				
			}
		}
		
		for (int i = 0; i < objects.length; i++) {

			// Skip empty slots and objects of type 1
			if (objects[i] == null || objects[i].type == 1) continue;

			// Every object ticks, paused or not; the paused return below only stops the clock,
			// countdowns, AI and objective checks.
			objects[i].tick();
		}
		
		// Removals run before additions so an object queued for both ends up in the arrays.
		removeObjects();
		addObjects();
				
		// Scroll the viewport
		
		if (scroll) scrollView(false);
		
		// Sort objects
		
		sortObjects(false);

		tickMessage();
		
		if (updateCursorPosition) {

			updateCursorPosition();
			updateCursorPosition = false;
		}
		
		if (paused) return;
		
		// One tick is 50 milliseconds of game time.
		gameTime += 50;
		
		if (playCountdown > 0) playCountdown--;
		
		if (gameOverCountdown > 0) {
			gameOverCountdown--;
			if (gameOverCountdown <= 0) {
				// Set to -1 so the fade to the end screen is started only once; gameOver then
				// shows a win or a loss from playerWon.
				gameOverCountdown = -1;
				Engine.fadeOut(false, FADE_EVENT_GAMEWORLD_SET_VICTORY_SCREEN);
			}
		}
		
		if (cursor.state == 1 && canBuildCountdown > 0) {
		
			// While placing a building, the edge colours are refreshed every 15 ticks.
			if (--canBuildCountdown <= 0) {
				
				if (cursor.state == 1) {
					
					updateCursorEdges();
					canBuildCountdown = 15;
				}
			}
		}
		
		flagSprite.tickSprite();

		// AI ticks after all objects
		
		for (int side = 0; side < Engine.gameCurrentNSides; side++) {
			// AI sides act after all objects have moved and after the add and remove queues were
			// applied.
			if (ais[side] != null)
				ais[side].tick();
		}
		
		// Objectives are checked last, on the state after everything else ticked.
		checkObjectives();
	}
	
	public GameObject getNextSettler() {
		
		// The AI debug mode browses the debugged side's units and takes any of them; otherwise
		// only free settlers of side 0 are picked.
		GameObject[] tempUnits = (Engine.debugMode == Engine.DEBUG_AI_INFO) ? units[Engine.debugAiIndex] : units[0]; 
		
		for (int i = nextSettlerStartIndex; i < tempUnits.length; i++) {
			
			GameObject object = tempUnits[i];
			
			if (object != null) {
				
				if (Engine.debugMode == Engine.DEBUG_AI_INFO || (object.isUnitType(0) && object.isFree())) {
					
					nextSettlerStartIndex = i + 1;
					return object;					
				}
			}
		}
		
		return null;
	}
	
	public GameObject getNextMilitary() {
		
		// Alternates between two passes: player units that are not settlers, then one visible
		// building with bytes[4] == 1 per side; a null return marks the switch and the next call
		// starts the other pass.
		if (nextBrowsingTowncenters) {
			
			while (nextMilitarySideIndex < Engine.gameCurrentNSides) {
				
				GameObject[] tempBuildings = buildings[nextMilitarySideIndex];
				
				for (int i = nextMilitaryStartIndex; i < tempBuildings.length; i++) {
					
					GameObject object = tempBuildings[i];
					
					if (object != null) {
						
						if (object.bytes[4] == 1 && object.anyBuildingTileVisible()) {

							nextMilitaryStartIndex = 0;
							nextMilitarySideIndex++;
							
							return object;
						}					
					}
				}
				
				nextMilitaryStartIndex = 0;
				nextMilitarySideIndex++;
			}
			
			nextBrowsingTowncenters = false;
			
		} else {
			
			GameObject[] tempUnits = units[0];
			
			for (int i = nextMilitaryStartIndex; i < tempUnits.length; i++) {
				
				GameObject object = tempUnits[i];
				
				if (object != null) {
					
					if (! object.isUnitType(0)) {
						
						nextMilitaryStartIndex = i + 1;
						return object;					
					}
				}
			}
			
			nextBrowsingTowncenters = true;
			nextMilitarySideIndex = 0;
		}
		
		nextMilitaryStartIndex = 0;
		return null;
	}
	
	public void sortObjects(boolean isEditor) {
		
		GameObject[] tempObjects = new GameObject[objects.length];
		int index = 0;
		
		for (int i = 0; i < objects.length; i++) {

			GameObject object = objects[i];
			
			if (object == null) continue;
			
			if (isEditor) object.isOnScreen = object.type == 2 && isTileProperty(TILE_PROPERTY_VISIBLE_MASK, TILE_PROPERTY_VISIBLE_SHIFT, object.row, object.col, false);
			else {
			
				// In game mode an object is drawn when it is on screen and either a building with
				// any visible tile or another object on a visible tile; sprite id 19 is always
				// kept.
				object.isOnScreen =
						object.spriteId == 19 || 
						(object.isOnScreen(false) && 
							(
									(object.type == 3) ?
									object.anyBuildingTileVisible() : 
									(isTileProperty(TILE_PROPERTY_VISIBLE_MASK, TILE_PROPERTY_VISIBLE_SHIFT, object.row, object.col, false))
							)
						);
			}
			
			if (object.isOnScreen) tempObjects[index++] = objects[i];
		}
		
		// Only visible objects are kept, then sorted into drawing order by GameObject.compareTo.
		objectsOnScreen = new GameObject[index];
		
		if (index > 0) {
			
			System.arraycopy(tempObjects, 0, objectsOnScreen, 0, objectsOnScreen.length);
			quickSort(objectsOnScreen, 0, objectsOnScreen.length - 1);
		}
	}			//if cutSceneForwardMethod == 1
	
	
	
	/*****SORTING*****/
	
	public void quickSort( GameObject[] array, int lo0, int hi0)
	{
		// Partition around the first element as pivot; lo stops at the array end, hi runs down
		// until an element is not greater than the pivot.
		int lo = lo0;
		int hi = hi0 + 1;
		
		GameObject mid = array[lo0];
		GameObject swap;

		// loop through the array until indices cross 
		while( true ) 
		{
			// find the first elements that should be swapped 
			do 
			{ 
				if ( ++lo >= array.length ) 
					break; 
			} while  ( array[lo].compareTo( mid ) < 0 ); 

			do 
			{ 
				hi--; 
			} while ( array[hi].compareTo( mid ) > 0 ); 
		
            if ( lo < hi ) 
			{
				swap=array[lo];
				array[lo]=array[hi];
				array[hi]=swap;
            }

			// Once the indices cross, the pivot is swapped into place at hi and the two halves are
			// sorted recursively.
			if ( lo > hi ) 
			{
				swap=array[lo0];
				array[lo0]=array[hi];
				array[hi]=swap;

				if ( lo0 < hi )
					quickSort( array, lo0, hi );
				if ( lo < hi0 )
					quickSort(array, lo, hi0);
				return;
			}
		}
	}
	
	/*****EVENTS*****/
	
	/**
	 * Handles the current event
	 * 
	 * @return true if the event has completed and the next event can start
	 */
	public boolean handleEvent( short[] event )
	{		
		// Returns true when the event is done at once and the next can start; false leaves it as
		// currentEvent for tickEvent to finish.
		Engine.echo( "[GameWorld.handleEvent] " + event[0] );
		
		switch ( event[0] )
		{			
			case EVENT_TEXT:		//dialog
			{
				Engine.releaseAllKeys();
				
				// A dialog is wrapped beside the portrait and blocks input for 20 ticks; tickEvent
				// then pages through it.
				if ( event[2] == TEXT_TYPE_DIALOG )	//forced [in game only]
				{
					eventDialog = Engine.getStrings( Engine.getText( event[1] ), 176 - portraitImage.width - 10, Engine.font );
					eventDialogStartIndex = 0;
					eventDialogBlockCountdown = 20;
				}
				else	//optional tip
				{
					// Tips open as a form only when tips are on; otherwise the event finishes at
					// once.
					if( Engine.tipsOn )
					{		
						Menu m = Engine.createForm(( event[3] == -1 ? null : Engine.getText( event[3] ) )
							, Engine.getText( event[1] ), null, null );

						//check if tutorial says to remove worker tips
						if(event[1] == 98)
						{
							sortObjects(false);
							m.action = MENU_ACTION_SET_CONTROLS_MENU;
							
						}else
							m.action = MENU_ACTION_GOTO_GAMEWORLD;
							
						Engine.setMenu( m, true, false ); //switch to it									
					}else
					{
						currentEvent = null;
						return true;
					}
				}
			}
			break;
			
			case EVENT_LOAD_OBJECTS:		//map layer
				loadObjectLayer( event[1] );
				return true;
			
			case EVENT_OBJECTIVE:		//add objective
				// Building, unit and resource objectives copy text id, target type and count;
				// kill-all and void objectives copy only the text id. Every new objective starts
				// uncomplete and is announced.
				short[] objective;
				switch ( event[1] )
				{
					case OBJECTIVE_BUILD_BUILDING:		//building
						objective = new short[]{ event[1], OBJECTIVE_UNCOMPLETE, event[2], event[3], event[4] };
						break;
					case OBJECTIVE_TRAIN_UNIT:		//unit
						objective = new short[]{ event[1], OBJECTIVE_UNCOMPLETE, event[2], event[3], event[4] };
						break;
					case OBJECTIVE_KILL_ENEMY:		//kill all enemies
						objective = new short[]{ event[1], OBJECTIVE_UNCOMPLETE, event[2] };
						break;
					case OBJECTIVE_GATHER_RESOURCE:		//resources
						objective = new short[]{ event[1], OBJECTIVE_UNCOMPLETE, event[2], event[3], event[4] };
						break;
					case OBJECTIVE_VOID:
						objective = new short[]{ event[1], OBJECTIVE_UNCOMPLETE, event[2] };
						break;
					default:
						objective = null;
				}

				objectives.addElement( objective );
				message( Engine.getText( 137, new String[]{ getObjectiveName( objective ) } ) );
				return true;
			
			case EVENT_COMPLETE_OBJECTIVE:		//objective complete
				// Once the game is ending the event is skipped but still counts as finished.
				if ( gameOverCountdown == 0 )
				{
					objective = (short[]) objectives.elementAt( objectives.size() - 1 );
					objective[1] = OBJECTIVE_COMPLETE;

					message( Engine.getText( 138, new String[]{ getObjectiveName( objective ) } ) );
					
					return true;
				}
				// ignored while the game is ending
				return true;
			
			case EVENT_MAKE_EXPLORER:		//unit and building status
			case EVENT_MAKE_CRITICAL:
			{
				// Needs an entity on the given tile; ints[1] of that entity is set from the event.
				GameObject o = getEntityAt( event[1], event[2] );

				o.ints[1] = event[3];

				return true;
			}
			
			case EVENT_WAIT:		//wait
				// Waits stay current until tickEvent sees their condition met.
				return false;
			
			case EVENT_ADD_RESOURCES:		//add resources
				for ( int j = 0; j < Engine.gameCurrentNSides; j++ )
				{
					// Every side receives the same three amounts.
					addResources( j, new short[]{ event[1], event[2], event[3] } );
				}
				
				return true;
		
			case EVENT_SPAWN:
				return true;
			
			case EVENT_AI_PERSONALITY:		//AI personality
				// Only side 1's AI personality is set.
				ais[1].personality = event[1];
				return true;
					
			case EVENT_CUTSCENE:	//cutscene
				cutSceneViewed = false;
				
				// Starts with a fade unless already faded; the text id travels in fadeEventParams
				// to handleFadeEvent.
				if ( Engine.fadeState != FADED )
				{
					Engine.fadeOut( false, FADE_EVENT_GAMEWORLD_SET_CUTSCENE );
					Engine.fadeEventParams = new int[]{ event[1] };
				}
				else
					setCutscene( Engine.getText( event[1] ) );
				
				// Longer events name how the cutscene is left and which fade event follows;
				// automatic ones end after 70 ticks.
				if ( event.length > 2 )
				{
					cutSceneForwardMethod = event[2];

					if ( cutSceneForwardMethod == CUTSCENE_TYPE_AUTOMATIC )
						cutSceneAutoCountdown = 70;

					cutSceneFadeEvent = event[3];
				}
				else
				{
					cutSceneForwardMethod = CUTSCENE_TYPE_PRESS;
					cutSceneFadeEvent = FADE_EVENT_GAMEWORLD_SET_GAME_STATE;
				}
				
				break;
			
			case EVENT_CREDITS:	//game won
				playerWon = true;					
				Engine.fadeOut( false, FADE_EVENT_GAMEWORLD_SET_CREDITS );

				break;
			
			case EVENT_SET_UPGRADE_LEVEL:	//upgrades

				// Every side gets the same three upgrade levels.
				for ( int j = 0; j < Engine.gameCurrentNSides; j++)
					for ( int k = 0; k < 3; k++ )
						upgrades[j][k] = (byte) event[k + 1];

				return true;

			case EVENT_PLAY_THEME_MUSIC:{	//sound
					Device.soundFunction(SOUND_PLAY, new int[]{Engine.MUSIC_THEME});
				}
				return true;
		}
		
		return false;
	}

	public void playMusic()
	{
		Device.soundFunction(SOUND_PLAY, new int[]{musicIndex});
	}

	public void stopMusic()
	{
		Device.soundFunction(SOUND_STOP);
	}
	
	public void setObjectivesScreen()
	{
		// Bitmap fonts draw the marker characters as special glyphs; the built-in font uses V, -
		// and X.
		String completeMark = Device.USE_BITMAP_FONTS ? "{" : "V";
		String uncompleteMark = Device.USE_BITMAP_FONTS ? "[" : "-";
		String failedMark = Device.USE_BITMAP_FONTS ? "}" : "X";

		StringBuffer sb = new StringBuffer();

		if ( objectives.size() == 0 )
			sb.append( "" );
		else
		{
			short[] objective;
			String s;

			for ( int j = 0; j < objectives.size(); j++ )
			{
				objective = (short[]) objectives.elementAt( j );

				//1 - completed, 2 - failed
				s = objective[1] == OBJECTIVE_COMPLETE ? completeMark + " " : ( objective[1] == OBJECTIVE_FAILED ? failedMark + " " : uncompleteMark + " " );

				sb.append( s + getObjectiveName( objective ) + "\n" );
			}
		}
		
		Menu m = Engine.createForm( Engine.getText( 30 ), sb.toString(), Engine.menuCurrent, null );
		m.align = Graphics.TOP + Graphics.LEFT;
		Engine.setMenu( m );
	}

	public void checkObjectives()
	{
		Enumeration e = objectives.elements();

		short[] objective;
		boolean b;

		while ( e.hasMoreElements() )
		{
			objective = (short[]) e.nextElement();
			// Only completed objectives are skipped, so a failed objective whose condition later
			// holds is switched to complete.
			b = objective[1] == OBJECTIVE_COMPLETE;

			if ( b )
				continue;

			switch ( objective[0] )
			{
				case OBJECTIVE_BUILD_BUILDING:		//building
					// Each check compares the required count at [4] with the player's counter for
					// the type at [3]; kill-all uses isAllEnemiesKilled.
					if ( nBuildingsPerType[objective[3]] >= objective[4] )
						b = true;

					break;

				case OBJECTIVE_TRAIN_UNIT:		//unit
					if ( nUnitsPerType[ objective[3] ] >= objective[4] )
						b = true;

					break;

				case OBJECTIVE_KILL_ENEMY:		//kill all enemies
					if ( isAllEnemiesKilled() )
						b = true;

					break;

				case OBJECTIVE_GATHER_RESOURCE:		//resources
					if ( resources[0][objective[3]] >= objective[4] )
						b = true;

					break;
			}

			if ( b )
			{
				objective[1] = OBJECTIVE_COMPLETE;
				message( Engine.getText( 138, new String[]{ getObjectiveName( objective ) } ) );
			}
		}
	}
	
	public boolean isAllEnemiesKilled()
	{
		for ( int j = 0; j < Engine.gameCurrentNSides; j++ )
		{
			// Sides on the player's team are never enemies, so an ally with units left does not
			// block the result.
			if ( Engine.gameCurrentTeams[j] != Engine.gameCurrentTeams[0] && ( nUnits[j] > 0 || nBuildings[j] > 0 ) )
				return false;
		}
		
		return true;
	}

	public boolean isObjectivesComplete()
	{
		Enumeration e = objectives.elements();
		short[] objective;
		boolean b;
		
		while ( e.hasMoreElements() )
		{
			objective = (short[]) e.nextElement();
			// An empty objective list counts as complete.
			b = objective[1] == OBJECTIVE_COMPLETE;
			
			if ( !b )
				return false;
		}
			
		return true;
	}
	
	public String getObjectiveName( short[] objective )
	{
		short name = objective[2];

		// The text at [2] is filled with the count and a name for building, unit and resource
		// objectives, and used as is for the others.
		switch ( objective[0] )
		{
			case OBJECTIVE_BUILD_BUILDING:		//building
				return Engine.getText( name, new String[]{ "" + objective[4], getBuildingName( 0, objective[3] ) } );

			case OBJECTIVE_TRAIN_UNIT:		//unit
				return Engine.getText( name, new String[]{ "" + objective[4], getUnitName( 0, objective[3] ) } );

			case OBJECTIVE_KILL_ENEMY:
			case OBJECTIVE_VOID:
				return Engine.getText( name );
			
			case OBJECTIVE_GATHER_RESOURCE:		//resources
				return Engine.getText( name, new String[]{ "" + objective[4], getResourceName( objective[3] ) } );

			default:
				return null;
		}
	}
	
	/*****COMMON*****/

	public void tickMiniMap()
	{
		int speed = 3;

		if ( Engine.isPressed( K_UP ) )
			miniMapViewY -= Engine.scale(0, speed );
		else
		if ( Engine.isPressed( K_DOWN ) )
			miniMapViewY += Engine.scale(0, speed );

		if ( Engine.isPressed( K_LEFT ) )
			miniMapViewX -= Engine.scale(0, speed );
		else
	    if ( Engine.isPressed( K_RIGHT ) )
			miniMapViewX += Engine.scale(0, speed );
		
		// The view point is converted to logic coordinates, clamped to the map, and converted back
		// only if clamping moved it.
		int[] n = isometricToLogic( miniMapViewX - mapRows * ( tileWidthSmallIsometric / 2 ), miniMapViewY, tileWidthSmallIsometric, tileHeightSmallIsometric );

		boolean changed = false;

		if ( n[0] > mapWidth )
		{
			n[0] = mapWidth;
			changed = true;
		}
		else
		if ( n[0] < 0 )
		{
			n[0] = 0;
			changed = true;
		}

		if ( n[1] > mapHeight )
		{
			n[1] = mapHeight;
			changed = true;
		}
		else
		if ( n[1] < 0 )
		{
			n[1] = 0;
			changed = true;
		}

		if ( changed )
		{
			n = logicToIsometric( n[0], n[1], tileWidthSmallIsometric, tileHeightSmallIsometric );

			miniMapViewX = n[0] + mapRows * ( tileWidthSmallIsometric / 2 );
			miniMapViewY = n[1];
		}

		// A minimap narrower than the screen is centred; a wider one scrolls to keep the view
		// point at x 88, clamped so no edge leaves a gap.
		if ( miniMapCacheImage.getWidth() < 176 )
			miniMapX = ( 176 - miniMapCacheImage.getWidth() ) / 2;
		else
			miniMapX = Math.max( Math.min( 0, -miniMapViewX + 88 ), 176 - miniMapCacheImage.getWidth() );
		
		// Vertically the same: centred in the view area when it fits, otherwise following the view
		// point but clamped between the HUD and the screen bottom.
		if ( miniMapCacheImage.getHeight() < viewHeight )
			miniMapY = hudHeight + ( viewHeight - miniMapCacheImage.getHeight() ) / 2;
		else
			miniMapY = Math.min( hudHeight, Math.max( 208 - miniMapCacheImage.getHeight(), hudHeight + viewHeight / 2 - miniMapViewY ) );
	}
	
	/**
	 * @return true if the current event is an overlay event
	 */
	public boolean tickEvents()
	{
		if ( currentEvent != null ) 
			tickEvent();
		else
		{
			if ( eventQueue.size() > 0 )
			{
				// Events that finish at once are handled in a chain until one stays, the queue
				// empties, or a dialog or cutscene becomes current.
				do
				{
					currentEvent = (short[]) eventQueue.elementAt( 0 );

					eventQueue.removeElementAt( 0 );
				}
				while ( handleEvent( currentEvent ) && eventQueue.size() > 0 && !isCurrentEventLocking() );
			}
			else
			if ( messageQueue.size() == 0 && gameOverCountdown == 0 )	//display objs completed msgs first
			{
				// An empty queue with no pending messages means the script has finished, so the
				// player wins after the usual 40-tick countdown.
				playerWon = true;	
				gameOverCountdown = 40;
			}
		}

		// A finished event can remain in currentEvent until the next tickEvent, whose default
		// branch clears it.
		return currentEvent != null && currentEvent[0] != EVENT_WAIT;
	}
	
	public void tickEvent()
	{
		switch ( currentEvent[0] )
		{
			case EVENT_TEXT:		//dialog
				if ( currentEvent[2] == 0 && eventDialogBlockCountdown == 0 )	//forced only
				{
					if ( Engine.key( K_FIRE ) || Engine.key( K_SOFT_SELECT ) )
					{
						// Each press shows the next eventDialogNVisible rows; the dialog ends when
						// the start index passes the last row.
						eventDialogStartIndex += eventDialogNVisible;

						if ( eventDialogStartIndex >= eventDialog.length )
						{
							currentEvent = null;
							eventDialog = null;
						}
					}
				}

				break;

			case EVENT_WAIT:		//wait
				if ( !paused )
				{
					if ( currentEvent[1] == EVENT_WAIT_OBJECTIVES )
					{
						if ( isObjectivesComplete() )
							currentEvent = null;
					}
					else
					if ( currentEvent[1] == EVENT_WAIT_ENEMY_KILLED )
					{
						if ( isAllEnemiesKilled() )
							currentEvent = null;
					}
					else
					if ( currentEvent[1] == EVENT_WAIT_TIME )
					{
						// Timed waits count down element 2 of the event array in place and end
						// when it reaches 0.
						if ( currentEvent[2] > 0 )
							currentEvent[2]--;
						else
							currentEvent = null;
					}
				}
				
				break;
				
			case EVENT_CUTSCENE:	//cutscene
				if ( cutSceneViewed )
				{
					currentEvent = null;
				}
				
				break;
				
			default:
				currentEvent = null;
		}
	}
	
	public boolean isCurrentEventLocking()
	{
		// Dialog and cutscene events lock play; tickEvents keeps waiting on them and drawWorld
		// hides the cursor.
		return currentEvent != null && ( currentEvent[0] == EVENT_TEXT || currentEvent[0] == EVENT_CUTSCENE );
	}
	
	public void blinkCursor( int interval, int passes )
	{		
		// A passes value of -1 blinks forever; paint counts finite passes down and leaves the
		// cursor visible at the end.
		cursorBlinkCountdown = interval;
		cursorBlinkInterval = interval;
		cursorBlinkCountdownPasses = passes;
	}
	
	public void tickCursor()
	{
		if ( Engine.key( K_FIRE ) )
			cursorAction( K_FIRE, cursor.row, cursor.col );
		else
		if ( Engine.key( K_SOFT_SELECT ) )
			cursorAction( K_SOFT_SELECT, cursor.row, cursor.col );
		else
		if ( Engine.key( K_SOFT_BACK ) )
			cursorBack();
		else
		{
			final int row = cursor.row;
			final int col = cursor.col;

			int[] directions = Engine.cursorNormal ? CURSOR_MOVEMENT_DIRECTIONS_NORMAL : CURSOR_MOVEMENT_DIRECTIONS_DIAGONAL;

			for ( int i = 0; i < directions.length; i += 2 )
			{
				if ( Engine.isPressedRepeat( directions[i] ) )
				{
					// One tile is 48 logic units in 8.8 fixed point; the odd entry of
					// DIRECTION_OFFSETS moves x (the column) and the even entry moves y (the row).
					cursor.moveX( ( 48 << 8 ) * DIRECTION_OFFSETS[directions[i + 1] * 2 + 1] );
					cursor.moveY( ( 48 << 8 ) * DIRECTION_OFFSETS[directions[i + 1] * 2] );
				}
			}

			// The cursor is clamped to the map after all pressed directions are applied, and the
			// cursor position is only refreshed when the tile changed.
			int r = Math.min( Math.max( 0, cursor.row ), mapRows - 1 );
			int c = Math.min( Math.max( 0, cursor.col ), mapCols - 1 );

			cursor.setRow( r );
			cursor.setCol( c );

			if ( r != row || c != col )
				updateCursorPosition( row, col, r, c );
		}
	}
	
	public void cursorAction(int key, int row, int col)
	{		
		if ( key == K_SOFT_SELECT )	
		{
			// The select key opens the general build panel from the free cursor.
			if ( cursor.state != 1 && cursor.state != 2 )
				showBuildingPanel( null, 0, true );
		}
		else
		if ( key == K_FIRE )
		{
			if ( cursor.state == 1 )		//placing a building
			{
				// Building types are icon + 1, so the cost row is one less than the type.
				short[] cost = BUILD_ICON_RESOURCES[ - 1 + currentBuildingType ];
							
				// A blocked spot turns the edges to the blocked colour and shows a message instead
				// of building.
				if ( !canBuild( 0, currentBuildingType, row, col ) )
				{
					updateCursorEdges();

					message( Engine.getText( 140 ) );
					return;
				}

				if ( hasResources( 0, cost ) )
				{
					// Resources are paid before the building is created and placed.
					removeResources( 0, cost ); 

					GameObject newBuilding = GameObject.createBuilding( currentBuildingType, 0 );
					addObject( newBuilding, true );
					newBuilding.placeBuilding( row, col );
					
					currentBuildingType = -1;
					cursor.state = 0;
					blinkCursor( 0, 0 );
					cursorVisible = true;
				}
				else
					message( Engine.getText( 133 ) );

				updateCursorPosition = true;
			}
			else
			if ( cursor.state == 2 )		//choosing a building's target tile
			{				
				// A rally point must be on a walkable tile; it is stored in bytes[7] and bytes[8]
				// of the building, and the panel reopens.
				if ( isTileWalkable( cursor.row, cursor.col ) )
				{
					selectedBuildingObject.bytes[7] = (byte) cursor.row;
					selectedBuildingObject.bytes[8] = (byte) cursor.col;

					cursor.setTile(selectedBuildingObject.row, selectedBuildingObject.col);
					cursor.state = 0;
					updateCursorEdges();

					showBuildIconDescription = false;
					showBuildIconDescriptionCountdown = 15;

					showBuildingPanel = true;
				}
			}
			else
			{
				boolean unitsSelected = isAnyUnitSelected( 0 );
				
				if ( Engine.debugMode == Engine.DEBUG_EDIT )
				{
					GameObject o = getEntityAt( row, col );
					
					// Debug editor: an empty tile gets a settler; a unit becomes the next unit
					// type, then after type 7 an outpost building; a building becomes a settler of
					// the next side until the last side.
					if ( o == null )
					{
						addObject( GameObject.createUnit( 0, 0, cursor.row, cursor.col ) );
						addHousing( 0, 1 );
					}
					else
					if ( o.type == 2 )		//unit
					{
						int side = o.side();
						int unitType = o.bytes[12];

						o.removeObject();

						if ( side == 0 )
							explore( o.row, o.col, UNIT_VIEW_DISTANCE[o.bytes[12]], false );

						// Everything addObjects counted for this unit is undone by hand:
						// visibility, unit count, housing, tile unit count and blocked tile.
						nUnits[side]--;
						addHousing( side, -1 );

						removeObjects();

						if ( o.bytes[23] != -1 )
							addTileProperty( TILE_PROPERTY_N_UNITS_MASK, TILE_PROPERTY_N_UNITS_SHIFT, o.bytes[23], o.bytes[24], -1 );

						if ( o.bytes[14] != -1 )
							setTileProperty( TILE_PROPERTY_BLOCKED_MASK, TILE_PROPERTY_BLOCKED_SHIFT, o.bytes[14], o.bytes[15], 0, false );

						if ( side != 0 )
							ais[side].unitKilled( o );
						
						unitType++;

						if ( unitType > 7 )
						{
							GameObject outpost = GameObject.createBuilding( 3, side );
							addObject( outpost, true );
							outpost.placeBuilding( cursor.row, cursor.col );
							outpost.completeBuilding( false );
						}
						else
						{
							addObject( GameObject.createUnit( unitType, side, cursor.row, cursor.col ) );
							addHousing( side, 1 );
						}
						
						addObjects();
						updateCursorPosition = true;
					}
					else
					if ( o.type == 3 )
					{
						o.removeObject();
						
						setTile( cursor.row, cursor.col, 2 );
						
						int side = o.side() + 1;
						
						if ( side > Engine.gameCurrentNSides - 1 )
						{
							clearSelectionInfo();

							return;
						}
						
						addObject( GameObject.createUnit( 0, side, cursor.row, cursor.col ) );
						addHousing( side, 1 );
					}
				}
				else
				{
					//select

					GameObject o = getEntityAt( row, col, unitsSelected ? 2 : 1, 0, -1 );

					if ( o != null && o.isSide( 0 ) )
					{
						if ( o.type == 2 )
						{
							// Clicking an already selected unit expands the selection instead of
							// reselecting it.
							if ( isUnitSelected( o ) )
								expandSelection( o );
							else
								selectUnit( o );
						}
						else
						{
							// Only buildings in a non-zero state open their panel, the state load
							// treats as finished.
							if ( o.state != 0 )
								showBuildingPanel( o, o.bytes[4], true );
						}
					}
					else
						if ( unitsSelected )
							order( selectedUnits[0], row, col, true );
				}
			}
		}
	}

	public void cursorBack()
	{
		// Back cancels placement, returns from rally-point choice to the building and its panel,
		// or else clears the selection.
		if ( cursor.state == 1 )
		{
			cursor.state = 0;
			cursorVisible = true;
			blinkCursor( 0, 0 );
			
			refreshBuildingPanel();

			updateCursorPosition = true;
		}
		else
		if ( cursor.state == 2 )
		{
			cursor.setTile(selectedBuildingObject.row, selectedBuildingObject.col);
			cursor.state = 0;
			updateCursorEdges();

			showBuildingPanel = true;

			showBuildIconDescription = false;
			showBuildIconDescriptionCountdown = 15;
		}
		else
		if ( isAnyUnitSelected( 0 ) )
		{
			deselectAllUnits(0);

			updateCursorPosition = true;
		}
	}

	public void updateCursorPosition()
	{
		updateCursorPosition( cursor.row, cursor.col, cursor.row, cursor.col );
	}
	
	public void updateCursorPosition( int row, int col, int r, int c )
	{
		clearSelectionInfo();

		if ( cursor.state == 0 )
		{
			if ( row != r || col != c )
			{
				//moving off an explored building tile skips over the rest of the building
				if ( isTileProperty( TILE_PROPERTY_EXPLORED_MASK, TILE_PROPERTY_EXPLORED_SHIFT, row, col, false )
					&& isTileBuilding( row, col, true ) )
				{
					int rp = 0;
					int cp = 0;

					if ( row < r )
						rp = 1;
					else
					if ( row > r )
						rp = -1;
					else
					if ( col < c )
						cp = 1;
					else
						cp = -1;

					while ( isTileBuilding( r, c, true ) )
					{
						r += rp;
						c += cp;
					}

					cursor.setRow( r );
					cursor.setCol( c );
				}
				else
				if ( isTileProperty( TILE_PROPERTY_EXPLORED_MASK, TILE_PROPERTY_EXPLORED_SHIFT, r, c, false )
					&& isTileBuilding( r, c, true ) )
				{
					GameObject cursorBuildingObject = getEntityAt( r, c );

					cursor.setRow( cursorBuildingObject.row );
					cursor.setCol( cursorBuildingObject.col );
				}
			}

			checkSelectionInfo();
		}
		else
		if ( cursor.state == 1 )
		{
			byte[] bTiles = getBuildingTiles( 0, currentBuildingType );

			// For multi-tile buildings, the cursor is pulled back one row or column when the
			// footprint would leave the map.
			if ( bTiles.length > 3 )
			{
				int rr, rc;

				for ( int j = 0; j < bTiles.length; j += 3 )
				{
					rr = r + bTiles[j];
					rc = c + bTiles[j + 1];

					if ( !isOnMap( rr, rc ) )
					{
						if ( rr > mapRows - 1 )
							cursor.setRow( r - 1 );

						if ( rc > mapCols - 1 )
							cursor.setCol( c - 1 );

						break;
					}
				}
			}
		}

		updateCursorEdges();
	}

	public void clearSelectionInfo()
	{
		if ( selectionInfoString != null )
		{
			selectionInfoString = null;
			selectionInfoIcon = null;
			selectionInfoObject = null;
		}
	}

    public void checkSelectionInfo() {
        clearSelectionInfo();
        // Units are shown only on visible tiles, buildings when any of their tiles is visible, and
        // resources only on visible tiles.
        boolean perceived = isTileProperty(TILE_PROPERTY_VISIBLE_MASK, TILE_PROPERTY_VISIBLE_SHIFT, cursor.row, cursor.col, false);

        GameObject obj = getEntityAt(cursor.row, cursor.col);
        if (obj != null) {
            if (obj.type == 3 && !obj.anyBuildingTileVisible()) {
                return;
            } else if (obj.type == 2 && !perceived) {
                return;
            }

            selectionInfoObject = obj;
            if (obj.type == 2 && obj.isAlive()) {
                selectionInfoString = getUnitName(obj.side(), obj.bytes[12]);
            } else if (obj.type == 3) {
                selectionInfoString = getBuildingName(obj.bytes[0], obj.bytes[4]);
            }
        } else if (isTileResource(cursor.row, cursor.col)) {
            if (!perceived) {
                return;
            }

            int amount = getTileProperty(TILE_PROPERTY_OTHER_MASK, TILE_PROPERTY_OTHER_SHIFT,
                    cursor.row, cursor.col);
            selectionInfoString = "" + amount;

            int tile = getTile(cursor.row, cursor.col);
            // Bushes get icon 1, tiles 0, 1, 76 and 77 icon 2, and rocks icon 3, the same icons
            // the HUD draws beside resources 0, 1 and 2.
            switch (tile) {
                case 5:
                case 78:
                case 79:
                    selectionInfoIcon = iconImages[1];
                    break;

                case 0:
                case 76:
                case 1:
                case 77:
                    selectionInfoIcon = iconImages[2];
                    break;

                case 6:
                case 74:
                case 75:
                    selectionInfoIcon = iconImages[3];
                    break;
            }
        }
    }

    public void updateCursorEdges() {
        int row = cursor.row;
        int col = cursor.col;

        int edgeOffset = 0;

        // state 1: the cursor is placing a building
        if (cursor.state == 1 || isTileProperty(TILE_PROPERTY_EXPLORED_MASK, TILE_PROPERTY_EXPLORED_SHIFT, row, col, false) && isTileBuilding(row, col, true)) {
            boolean blocked = false;
            int buildingType;
            int buildingRow;
            int buildingCol;
            if (cursor.state == 1) {
                buildingType = currentBuildingType;
                buildingRow = row;
                buildingCol = col;
                blocked = !canBuild(0, buildingType, buildingRow, buildingCol);
            } else {
                GameObject obj = getEntityAt(row, col);
                buildingType = obj.bytes[4];
                buildingRow = obj.row;
                buildingCol = obj.col;
            }

            // blocked edges use the second set of edge sprites
            edgeOffset = blocked ? 8 : 0;

            if (getBuildingTiles(0, buildingType).length > 3) {
                int r = buildingRow;
                int c = buildingCol;
                // A multi-tile footprint gets 12 edge pieces around a 2 by 2 block from r - 1 to r
                // + 2; each triple is row, column and edge sprite.
                cursor.ints2[0] = new int[]{r - 1, c - 1, 7 + edgeOffset,
                        r + 2, c + 2, 3 + edgeOffset,
                        r, c - 1, 6 + edgeOffset,
                        r + 1, c - 1, 6 + edgeOffset,
                        r + 2, c - 1, 5 + edgeOffset,
                        r + 2, c, 4 + edgeOffset,
                        r + 2, c + 1, 4 + edgeOffset,
                        r + 1, c + 2, 2 + edgeOffset,
                        r, c + 2, 2 + edgeOffset,
                        r - 1, c + 2, 1 + edgeOffset,
                        r - 1, c, 0 + edgeOffset,
                        r - 1, c + 1, 0 + edgeOffset};
                return;
            }
        }

        // A single tile gets 8 edge pieces, one on each neighbouring tile.
        cursor.ints2[0] = new int[]{row - 1, col - 1, 7 + edgeOffset,
                row, col - 1, 6 + edgeOffset,
                row + 1, col - 1, 5 + edgeOffset,
                row + 1, col, 4 + edgeOffset,
                row + 1, col + 1, 3 + edgeOffset,
                row, col + 1, 2 + edgeOffset,
                row - 1, col + 1, 1 + edgeOffset,
                row - 1, col, 0 + edgeOffset};
    }

    public boolean canBuild(int side, int buildingId, int row, int col) {
        int maxRows = -1;
        int maxCols = -1;

        byte[] bytes = getBuildingTiles(side, buildingId);
        // Each footprint tile must be on the map, not one of tiles 25, 26, 30, 31 or 32, and not
        // blocked.
        for (int i = 0; i < bytes.length; i += 3) {
            int r = row + bytes[i + 0];
            int c = col + bytes[i + 1];

            if (!isOnMap(r, c)) {
                return false;
            }

            int tile = getTile(r, c);
            if (tile == 25 || tile == 26 || tile == 30 ||
                    tile == 31 || tile == 32) {
                return false;
            }

            if (isTileProperty(TILE_PROPERTY_BLOCKED_MASK, TILE_PROPERTY_BLOCKED_SHIFT, r, c)) {
                return false;
            }

            if (side == 0) {
                // The player may only build on explored tiles and not within 7 tiles of an AI
                // start that still produces.
                if (!isTileProperty(TILE_PROPERTY_EXPLORED_MASK, TILE_PROPERTY_EXPLORED_SHIFT, r, c)) {
                    return false;
                }

                for (int s = 0; s < Engine.gameCurrentNSides; s++) {
                    if (s != 0 && ais[s].productionEnabled
                            && isWithinTiles(row, col, ais[s].startRow, ais[s].startCol, 7)) {
                        return false;
                    }
                }
            }

            for (int s = 0; s < Engine.gameCurrentNSides; s++) {
                GameObject[] group = units[s];
                for (int u = 0; u < group.length; u++) {
                    GameObject unit = group[u];

                    if (unit == null) {
                        continue;
                    }

                    // No unit may stand on a footprint tile or have it in bytes[4] and bytes[5].
                    if ((unit.row == r && unit.col == c) ||
                            (unit.bytes[4] == r && unit.bytes[5] == c)) {
                        return false;
                    }
                }
            }

            if (r > maxRows) {
                maxRows = r;
            }
            if (c > maxCols) {
                maxCols = c;
            }
        }

        // The footprint's bounding box plus a one-tile border must be on the map and walkable, so
        // nothing can be built against the map edge or unwalkable terrain. Example: a one-tile
        // building at (4,4) checks rows and columns 3 to 5.
        for (int r = row - 1; r <= maxRows + 1; r++) {
            for (int c = col - 1; c <= maxCols + 1; c++) {
                if (!isOnMap(r, c)) {
                    return false;
                }

                if (!isTileWalkable(r, c)) {
                    return false;
                }
            }
        }

        return true;
    }

    public void order(Vector objects, int targetRow, int targetCol, boolean shiftKey) {
        GameObject o = (GameObject) objects.elementAt(0);
        int count = objects.size();
        // Every unit gets the same facing, from the first unit to the target, and the slowest
        // member's speed, so the group moves together.
        int standardDir = GameWorld.getDirection(o.row, o.col, targetRow, targetCol);

        int speed = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            GameObject obj = (GameObject) objects.elementAt(i);
            int s = obj.getMoveSpeed();
            if (s < speed) {
                speed = s;
            }
        }

        GameObject obj;
        for (int i = 0; i < count; i++) {
            obj = (GameObject) objects.elementAt(i);
            obj.bytes[13] = (byte) standardDir;
            obj.ints[2] = speed;
            obj.order(targetRow, targetCol, shiftKey);
        }
    }

    public void explore(int row, int col, int radius, boolean mode) {
        for (int dr = -radius; dr <= radius; dr++) {
            for (int dc = -radius; dc <= radius; dc++) {
                int r = row + dr;
                int c = col + dc;
                if (!isOnMap(r, c)) {
                    continue;
                }

                boolean explored = isTileProperty(TILE_PROPERTY_EXPLORED_MASK, TILE_PROPERTY_EXPLORED_SHIFT, r, c, false);
                // The square of the radius is trimmed at its corners through isWithinTiles.
                if (!isWithinTiles(0, 0, dr, dc, radius)) {
                    continue;
                }

                if (mode) {
                    // Visibility is a counter, so a tile stays visible while any viewer still sees
                    // it; mode false takes one viewer away.
                    addTileProperty(TILE_PROPERTY_VISIBLE_MASK, TILE_PROPERTY_VISIBLE_SHIFT, r, c, 1, false);
                    if (isTileBuilding(r, c, false)) {
                        // A building seen on any tile is revealed on its whole footprint at once,
                        // preferring a building of another side on that tile.
                        GameObject obj = getEntityAt(r, c, 2, 0, 3);
                        if (obj != null) {
                            int objRow = obj.row;
                            int objCol = obj.col;
                            byte[] bytes = getBuildingTiles(0, obj.bytes[4]);
                            for (int i = 0; i < bytes.length; i += 3) {
                                int br = objRow + bytes[i + 0];
                                int bc = objCol + bytes[i + 1];
                                setTileProperty(TILE_PROPERTY_EXPLORED_MASK, TILE_PROPERTY_EXPLORED_SHIFT, br, bc, 1, false);
                                copyPerceivedTile(br, bc);
                                if (cursor.isOnTile(br, bc)) {
                                    updateCursorPosition = true;
                                }
                            }
                        }
                    } else {
                        if (!explored) {
                            setTileProperty(TILE_PROPERTY_EXPLORED_MASK, TILE_PROPERTY_EXPLORED_SHIFT, r, c, 1, false);
                        }
                        copyPerceivedTile(r, c);
                    }
                } else {
                    addTileProperty(TILE_PROPERTY_VISIBLE_MASK, TILE_PROPERTY_VISIBLE_SHIFT, r, c, -1, false);
                    if (cursor.isOnTile(r, c)) {
                        updateCursorPosition = true;
                    }
                }
            }
        }
    }

    public static int getDirection(int fr, int fc, int tr, int tc) {
        int dr = tr - fr;
        int dc = tc - fc;

        // Directions run clockwise from 0 at row - 1: 1 up-right, 2 col + 1, 3 down-right, 4 row +
        // 1, 5 down-left, 6 col - 1, 7 up-left. Equal tiles give 0.
        if (Math.abs(dc) == 0) {  // straight direction
            if (dr > 0) {
                return 4;
            } else {
                return 0;
            }
        } else if (Math.abs(dr) == 0) {  // sideways
            if (dc > 0) {
                return 2;
            } else {
                return 6;
            }
        } else {  // diagonal
            if (dr < 0) {
                if (dc < 0) {
                    return 7;
                } else {
                    return 1;
                }
            } else {
                if (dc < 0) {
                    return 5;
                } else {
                    return 3;
                }
            }
        }
    }

    public static int getStraightDirection(int fr, int fc, int tr, int tc) {
        // Picks the dominant axis; ties go vertical.
        if (Math.abs(tr - fr) < Math.abs(tc - fc)) {
            return getDirection(fr, fc, fr, tc);
        } else {
            return getDirection(fr, fc, tr, fc);
        }
    }

    public void setTile(int row, int col, int tile) {
        if (!isOnMap(row, col)) {
            return;
        }

        mapData[row * mapCols + col] = (byte) tile;
        // The perceived copy is only updated where the player can see the tile.
        if (isTileProperty(TILE_PROPERTY_VISIBLE_MASK, TILE_PROPERTY_VISIBLE_SHIFT, row, col, false)) {
            mapDataPerceived[row * mapCols + col] = (byte) tile;
        }

        // Tall tiles are kept in tallTiles; a tile that is no longer tall is removed from it.
        if (isTileTall(tile, false)) {
            addTallTile(row, col);
        } else {
            for (int i = 0; i < tallTiles.size(); i++) {
                byte[] coordinates = (byte[]) tallTiles.elementAt(i);
                if (coordinates[0] != row || coordinates[1] != col) {
                    continue;
                }

                tallTiles.removeElementAt(i);
                i--;
            }
        }
    }

    public void addTallTile(int row, int col) {
        // Keeps tallTiles free of duplicates and ordered by row * mapCols + col. Example with 20
        // columns: (2,3) ranks 43 and goes before (2,5) at 45.
        if (tallTiles.size() == 0) {
            tallTiles.addElement(new byte[]{(byte) row, (byte) col});
            return;
        }

        for (int i = 0; i < tallTiles.size(); i++) {
            byte[] pair = (byte[]) tallTiles.elementAt(i);
            if (pair[0] == row && pair[1] == col) {
                return;
            }
        }

        // keep the list sorted by map position
        boolean added = false;
        for (int i = 0; i < tallTiles.size(); i++) {
            byte[] pair = (byte[]) tallTiles.elementAt(i);
            int pairRank = pair[0] * mapCols + pair[1];
            if (row * mapCols + col < pairRank) {
                byte[] newPair = new byte[]{(byte) row, (byte) col};
                tallTiles.insertElementAt(newPair, i);
                added = true;
                break;
            }
        }
        if (!added) {
            tallTiles.addElement(new byte[]{(byte) row, (byte) col});
        }
    }

    public void tickTileAnimations() {
        tileBeachAnimationCountdown--;
        if (tileBeachAnimationCountdown <= 0) {
            // Two beach frames, switched every 26 ticks.
            tileBeachAnimationIndex = (tileBeachAnimationIndex + 1) % 2;
            tileBeachAnimationCountdown = 26;
        }
    }

    public int[] getTileSpiral(final int ir, final int ic, final int mode, final int id, final int count, final int[] values) {
        int dir = id;
        // Without a given direction a random straight one is chosen, and turning is randomly
        // clockwise or anticlockwise.
        if (dir == -1) {
            dir = DIRECTIONS_RND[Engine.rndPositive(4)];
        }

        boolean clockwise = (Engine.rndPositive(2) == 0);

        int counter = 0;
        int length = 1;
        int subcounter = length;
        int row = ir;
        int col = ic;
        int attempts = 0;

        boolean resultTile = false;

        // Walks a square spiral with leg lengths 1, 1, 2, 2, 3, 3 and so on, turning 90 degrees
        // after each leg; the start tile itself is never tested. Example: from (10,10) going up
        // clockwise it visits (9,10), (9,11), (10,11), (11,11), (11,10), (11,9).
        do {
            row += DIRECTION_OFFSETS[dir << 1];
            col += DIRECTION_OFFSETS[(dir << 1) + 1];

            subcounter--;
            if (subcounter <= 0) {
                counter++;
                if (counter == 2) {
                    counter = 0;
                    length++;
                }

                subcounter = length;
                if (clockwise) {
                    dir = (dir + 2) % 8;
                } else {
                    dir -= 2;
                    if (dir < 0) {
                        dir += 8;
                    }
                }
            }

            // Mode 0 wants a walkable tile, 1 a walkable unblocked tile, 2 a reachable resource
            // tile of values[0] (any resource for -1), 3 a tile where side values[0] can build
            // type values[1].
            if (mode == 0) {
                resultTile = (isOnMap(row, col) && isTileWalkable(row, col));
            } else if (mode == 1) {
                resultTile = (isOnMap(row, col) &&
                        !isTileProperty(TILE_PROPERTY_BLOCKED_MASK, TILE_PROPERTY_BLOCKED_SHIFT, row, col, false) &&
                        isTileWalkable(row, col));
            } else if (mode == 2) {
                resultTile = (isOnMap(row, col) && !isTileSurroundedWithUnwalkableTiles(row, col, 1) &&
                        (values[0] == -1 ?
                                isTileResource(row, col) :
                                Engine.getMapping(TILE_TO_RESOURCE_MAPPING, getTile(row, col)) == values[0]));
            } else if (mode == 3) {
                resultTile = (canBuild(values[0], values[1], row, col));
            }

            attempts++;
            // Gives up with null after count steps.
            if (attempts >= count && !resultTile) {
                return null;
            }

        } while (!resultTile);

        return new int[]{row, col};
    }

    public int[] getClosestBuildingTile(GameObject obj, GameObject building, boolean outside) {
        int bestDist = Integer.MAX_VALUE;
        int bestRow = -1;
        int bestCol = -1;
        int dist;
        // Scans the building's rectangle, or its one-tile border when outside is set, choosing the
        // tile nearest to obj by Manhattan distance.
        for (int br = building.row - (outside ? 1 : 0); br <= building.bytes[5] + (outside ? 1 : 0); br++) {
            for (int bc = building.col - (outside ? 1 : 0); bc <= building.bytes[6] + (outside ? 1 : 0); bc++) {
                if (outside && (isTileProperty(TILE_PROPERTY_BUILDING_MASK, TILE_PROPERTY_BUILDING_SHIFT, br, bc, false))) {
                    continue;
                }

                // Outside tiles must be walkable and unblocked, except obj's own tile in bytes[14]
                // and bytes[15].
                if (outside && !(br == obj.bytes[14] && bc == obj.bytes[15])) {
                    if (!isTileWalkable(br, bc) || isTileProperty(TILE_PROPERTY_BLOCKED_MASK, TILE_PROPERTY_BLOCKED_SHIFT, br, bc)) {
                        continue;
                    }
                }

                int tr = obj.row;
                int tc = obj.col;
                dist = Math.abs(tr - br) + Math.abs(tc - bc);
                if (dist < bestDist) {
                    bestDist = dist;
                    bestRow = br;
                    bestCol = bc;
                }
            }
        }

        // Returns -1, -1 when no tile qualifies.
        return new int[]{bestRow, bestCol};
    }

    public int getTile(int row, int col) {
        return getTile(row, col, false);
    }

    public int getTile(int row, int col, boolean percieved) {
        // showMap or a request for the true tile reads mapData; otherwise the player's perceived
        // copy.
        if (Engine.showMap || !percieved) {
            return mapData[row * mapCols + col];
        } else {
            return mapDataPerceived[row * mapCols + col];
        }
    }

    public int getResourceTile(int row, int col) {
        int tile = getTile(row, col, true);
        int resourceTile = tile;

        int amount = getTileProperty(TILE_PROPERTY_OTHER_MASK, TILE_PROPERTY_OTHER_SHIFT, row, col);
        int maxAmount = TILE_RESOURCE_AMOUNT[Engine.getMapping(TILE_TO_RESOURCE_MAPPING, tile)];

        // Trees switch to their worn image below half their amount; bushes and rocks use three
        // stages. Example: a bush with maximum 300 shows the middle image below 200 and the last
        // below 100.
        if (tile == 0 || tile == 76) {
            if (amount < maxAmount / 2) {
                resourceTile = 76;
            }
        } else if (tile == 1 || tile == 77) {
            if (amount < maxAmount / 2) {
                resourceTile = 77;
            }
        } else if (isTileBush(tile)) {
            if (amount < maxAmount / 3) {
                resourceTile = 79;
            } else if (amount < 2 * maxAmount / 3) {
                resourceTile = 78;
            }
        } else if (isTileRock(tile)) {
            if (amount < maxAmount / 3) {
                resourceTile = 75;
            } else if (amount < 2 * maxAmount / 3) {
                resourceTile = 74;
            }
        }

        return resourceTile;
    }

    public boolean isTileTall(int tile, boolean perceived) {
        if (perceived) {
            // TILE_SHEET_MAPPING entries of 100 or more point at the tall sheet; the true-map
            // check also leaves out tiles 0 and 1.
            return tile != -1 && TILE_SHEET_MAPPING[tile * 2] >= 100;
        } else {
            return tile != 0 && tile != 1 && tile != -1 && TILE_SHEET_MAPPING[tile * 2] >= 100;
        }
    }

    public void setTileProperty(int flag, int shift, int row, int col, int value) {
        setTileProperty(flag, shift, row, col, value, true);
    }

    public void setTileProperty(int flag, int shift, int row, int col, int value, boolean validate) {
        if (validate && !isOnMap(row, col)) {
            return;
        }

        // Unit counts outside 0..4 are ignored, so the count saturates instead of spilling into
        // other bits.
        if (flag == TILE_PROPERTY_N_UNITS_MASK && (value < 0 || value > 4)) {
            return;
        }

        // Clears the field's bits and ORs in value << shift; the value must fit in the mask, since
        // extra bits are not masked off.
        mapPropertyData[row * mapCols + col] &= ~flag;
        mapPropertyData[row * mapCols + col] |= value << shift;

        // The building bit is mirrored into the perceived map where the tile is visible.
        if (flag == TILE_PROPERTY_BUILDING_MASK && isTileProperty(TILE_PROPERTY_VISIBLE_MASK, TILE_PROPERTY_VISIBLE_SHIFT, row, col, false)) {
            mapPropertyBuildingPercieved[row * mapCols + col] = (value != 0);
        }

        if (flag == TILE_PROPERTY_VISIBLE_MASK && value < 0) {
            Engine.debugWrite("Visible set to negative value!", true);
        }
    }

    public void addTileProperty(int flag, int shift, int row, int col, int value) {
        addTileProperty(flag, shift, row, col, value, true);
    }

    public void addTileProperty(int flag, int shift, int row, int col, int value, boolean validate) {
        // Read, add and write back through the same mask; only the unit count is guarded against
        // going out of range.
        setTileProperty(flag, shift, row, col, getTileProperty(flag, shift, row, col) + value, validate);
    }

    public int getTileProperty(int flag, int shift, int row, int col) {
        return getTileProperty(flag, shift, row, col, true);
    }

    public int getTileProperty(int flag, int shift, int row, int col, boolean validate) {
        if (validate && !isOnMap(row, col)) {
            // Off-map tiles read as 0 when validated.
            return 0;
        }

        return (mapPropertyData[row * mapCols + col] & flag) >> shift;
    }

    public void copyPerceivedTile(int row, int col) {
        mapDataPerceived[col + row * mapCols] = mapData[col + row * mapCols];
        mapPropertyBuildingPercieved[col + row * mapCols] = isTileBuilding(row, col, false);
    }

    public boolean isTileBuilding(int row, int col, boolean perceived) {
        if (!Engine.showMap && perceived) {
            return mapPropertyBuildingPercieved[row * mapCols + col];
        } else {
            return isTileProperty(TILE_PROPERTY_BUILDING_MASK, TILE_PROPERTY_BUILDING_SHIFT, row, col);
        }
    }

    public boolean isTileProperty(int flag, int shift, int row, int col) {
        return isTileProperty(flag, shift, row, col, true);
    }

    public boolean isTileProperty(int flag, int shift, int row, int col, boolean validate) {
        // showMap makes every tile count as explored and visible.
        if (Engine.showMap && (flag == TILE_PROPERTY_EXPLORED_MASK || flag == TILE_PROPERTY_VISIBLE_MASK)) {
            return true;
        } else {
            return getTileProperty(flag, shift, row, col, validate) != 0;
        }
    }

    public boolean isTileWalkable(int row, int col) {
        return isTileWalkable(row, col, true);
    }

    public boolean isTileWalkable(int row, int col, boolean validate) {
        if (validate && !isOnMap(row, col)) {
            return false;
        }

        // Only the true tile is checked against TILE_WALKABLE, not units or blocked flags.
        return Engine.getIndexInArray(TILE_WALKABLE, getTile(row, col)) != -1;
    }

    public boolean isTileBeach(int id) {
        return (id >= 7 && id <= 18 || id >= 62 && id <= 73);
    }

    public boolean isTileResource(int row, int col) {
        return isTileResource(getTile(row, col));
    }

    public boolean isTileResource(int tile) {
        return Engine.getIndexInArray(RESOURCE_TILES, tile) != -1;
    }

    public boolean isTileBush(int tile) {
        return tile == 5 || tile == 78 || tile == 79;
    }

    public boolean isTileRock(int tile) {
        return tile == 6 || tile == 74 || tile == 75;
    }

    public boolean isTileSettlerInteractable(int row, int col) {
        return isTileResource(row, col);
    }

    public boolean isOnMap(int row, int col) {
        return isOnMap(row, col, mapRows, mapCols);
    }

    public static boolean isOnMap(int row, int col, int mapRows, int mapCols) {
        return !(row < 0 || row > mapRows - 1 || col < 0 || col > mapCols - 1);
    }

    public static int getDistance(int row1, int col1, int row2, int col2) {
        // Chebyshev distance, so diagonal steps count as 1.
        return Math.max(Math.abs(row1 - row2), Math.abs(col1 - col2));
    }

    public boolean isWithinTiles(int row1, int col1, int row2, int col2, int value) {
        if (getDistance(row1, col1, row2, col2) > value) {
            return false;
        }

        // cut off the corners of larger areas
        if (value > 1 &&
                Math.abs(row1 - row2) == Math.abs(col1 - col2) &&
                Math.abs(row1 - row2) == value) {
            return false;
        }

        return true;
    }

    public boolean isWithinTiles(GameObject obj1, GameObject obj2, int value) {
        // find closest tiles for obj1
        int obj1Row = 0;
        int obj1Col = 0;
        if (obj1.type == 2) {
            obj1Row = obj1.row;
            obj1Col = obj1.col;
        } else {
            // For a building, the footprint tile nearest to the other object's origin is used,
            // taken from the player's age table.
            int bestDist = Integer.MAX_VALUE;
            int tileRow;
            int tileCol;
            byte[] bytes = getBuildingTiles(0, obj1.bytes[4]);
            for (int i = 0; i < bytes.length; i += 3) {
                tileRow = obj1.row + bytes[i + 0];
                tileCol = obj1.col + bytes[i + 1];
                int dist = getDistance(tileRow, tileCol, obj2.row, obj2.col);
                if (dist < bestDist) {
                    bestDist = dist;
                    obj1Row = tileRow;
                    obj1Col = tileCol;
                }
            }
        }

        int obj2Row = 0;
        int obj2Col = 0;
        if (obj2.type == 2) {
            obj2Row = obj2.row;
            obj2Col = obj2.col;
        } else {
            int bestDist = Integer.MAX_VALUE;
            int tileRow;
            int tileCol;
            byte[] bytes = getBuildingTiles(0, obj2.bytes[4]);
            for (int i = 0; i < bytes.length; i += 3) {
                tileRow = obj2.row + bytes[i + 0];
                tileCol = obj2.col + bytes[i + 1];
                int dist = getDistance(tileRow, tileCol, obj1.row, obj1.col);
                if (dist < bestDist) {
                    bestDist = dist;
                    obj2Row = tileRow;
                    obj2Col = tileCol;
                }
            }
        }

        return isWithinTiles(obj1Row, obj1Col, obj2Row, obj2Col, value);
    }

    public boolean hasResources(int side, short[] cost) {
        return resources[side][0] >= cost[0] &&
                resources[side][1] >= cost[1] &&
                resources[side][2] >= cost[2];
    }

    public short[] missingResources(int side, short[] cost) {
        short[] res = new short[3];
        res[0] = (short) Math.max(0, cost[0] - resources[side][0]);
        res[1] = (short) Math.max(0, cost[1] - resources[side][1]);
        res[2] = (short) Math.max(0, cost[2] - resources[side][2]);
        return res;
    }

    public int getLowestResource(int side) {
        int res = -1;
        int amount = Integer.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (resources[side][i] < amount) {
                amount = resources[side][i];
                res = i;
            }
        }

        return res;
    }

    public void addResources(int side, short[] cost) {
        for (int i = 0; i < 3; i++) {
            // Capped at 29999 so the sum stays within a short.
            resources[side][i] = (short) Math.min(29999, resources[side][i] + cost[i]);
        }

        if (side == 0) {
            drawHud = true;
        }
    }

    public void addResource(int side, int resource, int amount) {
        short value = (short) amount;
        addResources(side, new short[]{resource == 0 ? value : (short) 0, resource == 1 ? value : (short) 0,
                resource == 2 ? value : (short) 0});
    }

	public void removeResources(int side, short[] res)
	{
		// No floor at zero; callers check hasResources first.
		for(int i = 0; i < 3; i++)
			resources[side][i] -= res[i];

		if(side == 0) drawHud = true;
	}

	public void addHousing(int side, int add)
	{
		housing[side] += add;
		if(side == 0) drawHud = true;
	}

	public void addHousingMax(int side, int add)
	{
		housingMax[side] += add;
		if(side == 0) drawHud = true;
	}

	public void addXp(int xp, int row, int col, boolean xpPopup, GameObject source)
	{
		xpPoints += xp;
		// Level n + 1 costs 3000 * (n + 1) points; only one level is gained per call. Example: at
		// level 0 with 3100 points, the level becomes 1 and 100 points remain.
		if(xpPoints >= 3000 * (xpLevel + 1))
		{
			xpLevel++;
			xpPoints -= 3000 * xpLevel;
			xpPointsDisplay = 0;

			message(Engine.getText(134));

			if(Engine.tipsOn && !Engine.tipsSeen[0])
			{
				Engine.tipsSeen[0] = true;
				if(!Demo.isEnabled())
					handleEvent(new short[]{EVENT_TEXT, 94, TEXT_TYPE_FORM, 88});
			}
		}

		if(xpPopup)
			addObject(GameObject.createText((col * 48) - 24, (row * 48) - 24, 2 * source.getHeight() << 8, xp));

		drawHud = true;
	}

	public GameObject getEntityAt(int row, int col)
	{
		return getEntityAt(row, col, 0, -1, -1);
	}

	public GameObject getEntityAt(int row, int col, int mode, int side, int type)
	{
		GameObject[] objects;
		// Mode 1 searches only side's own list; mode 2 searches all objects but prefers one not on
		// side; mode 0 returns the first match.
		if(mode == 1)
			objects = objectsPerSide[side];
		else
			objects = this.objects;

		GameObject found = null;
		for(int i = 0; i < objects.length; i++)
		{
			GameObject candidate = objects[i];
			if(candidate == null)
				continue;

			if(!candidate.isEntity())
				continue;

			boolean matches = false;
			// Units match only alive on the exact tile; buildings match anywhere in the rectangle
			// from their origin to bytes[5] and bytes[6].
			if((type == 2 || type == -1) && candidate.type == 2)
			{
				if(candidate.isAlive() && candidate.row == row && candidate.col == col)
					matches = true;
			}
			else if((type == 3 || type == -1) && candidate.type == 3)
			{
				if(row >= candidate.row && row <= candidate.bytes[5] && col >= candidate.col && col <= candidate.bytes[6])
					matches = true;
			}

			if(matches)
			{
				found = candidate;
				if(mode == 1)
					matches = found.isSide(side);
				else if(mode == 2)
					matches = !found.isSide(side);

				if(matches)
					return found;
			}
		}
		// In mode 2 the last matching object on the given side is returned when no other side's
		// object matched.
		return found;
	}

	public GameObject getEntityWithId(int id)
	{
		for(int i = 0; i < objects.length; i++)
		{
			GameObject obj = objects[i];
			if(obj == null || !obj.isEntity())
				continue;

			if(obj.id == id)
				return obj;
		}
		return null;
	}

	public GameObject getEntity(int type, int index, int side)
	{
		GameObject[] entities = type == 2 ? units[side] : buildings[side];
		for(int i = 0; i < entities.length; i++)
		{
			GameObject entity = entities[i];
			if(entity == null)
				continue;

			// Index -1 returns the first entity of the kind; otherwise unit type bytes[12] or
			// building type bytes[4] must match.
			if(index == -1 || (type == 2 && index == entity.bytes[12]) || (type == 3 && index == entity.bytes[4]))
				return entity;
		}
		return null;
	}

	public int countEntities(int type, int index, int side)
	{
		int count = 0;
		for(int i = 0; i < objects.length; i++)
		{
			GameObject entity = objects[i];
			if(entity == null)
				continue;

			if(entity.type != type || !entity.isSide(side))
				continue;

			if(index == -1 || (type == 2 && index == entity.bytes[12]) || (type == 3 && index == entity.bytes[4]))
				count++;
		}
		return count;
	}

	public byte[] getBuildingTiles(int side, int buildingType)
	{
		// Age 0 uses discovery footprints, any later age colonial ones.
		if(age[side] == 0)
			return BUILDING_TILES_DISCOVERY[buildingType];
		else
			return BUILDING_TILES_COLONIAL[buildingType];
	}

	public GameObject getExplorer()
	{
		GameObject[] units = this.units[0];
		for(int i = 0; i < units.length; i++)
		{
			GameObject unit = units[i];
			if(unit == null)
				continue;

			if(unit.isExplorer())
				return unit;
		}
		return null;
	}

	public void deselectUnit(GameObject unit)
	{
		selectedUnits[unit.side()].removeElement(unit);
	}

	public void deselectAllUnits(int side)
	{
		selectedUnits[side].removeAllElements();
	}

	public void selectUnit(GameObject unit)
	{
		int side = unit.side();
		deselectAllUnits(side);
		
		addUnitToSelection(unit);
	}

	public void addUnitsToSelection(Vector units)
	{
		for(int i = 0; i < units.size(); i++)
			addUnitToSelection((GameObject)units.elementAt(i));
	}

	public boolean addUnitToSelection(GameObject unit)
	{
		if(isUnitSelected(unit))
			return true;

		int side = unit.side();

		// keeps the selection sorted by formation priority
		byte priority = (byte)-1;
		// Units whose ints[4] is not -1 get priority -1 and go to the front; others are inserted
		// before the first selected unit with a higher formation priority.
		if(unit.ints[4] == -1)
			priority = UNIT_FORMATION_PRIORITY[unit.bytes[12]];

		int count = selectedUnits[side].size();
		for(int i = 0; i < count; i++)
		{
			GameObject selected = (GameObject)selectedUnits[side].elementAt(i);
			if(priority < UNIT_FORMATION_PRIORITY[selected.bytes[12]])
			{
				selectedUnits[side].insertElementAt(unit, i);
				return true;
			}
		}
		
		selectedUnits[side].addElement(unit);
		return true;
	}

	public boolean isUnitSelected(GameObject unit)
	{
		return selectedUnits[unit.side()].contains(unit);
	}

	public boolean isAnyUnitSelected(int side)
	{
		return selectedUnits[side].size() > 0;
	}

	public int getSelectionIndex(GameObject unit)
	{
		return selectedUnits[unit.side()].indexOf(unit);
	}

	public void expandSelection(GameObject unit)
	{
		if(!unit.isAlive())
			return;

		// Settlers try one expansion mode and are otherwise selected alone; other units try both
		// modes first.
		boolean isSettler = unit.bytes[12] == 0;
		if(!unit.expandSelection(true))
		{
			if(isSettler)
				selectUnit(unit);
			else
			{
				if(!unit.expandSelection(false))
					selectUnit(unit);
			}
		}
	}

	public int getRow(int y)
	{
		// Positions are 8.8 fixed point in logic units of 48 per tile. Example: y = 12288 is 48
		// after the shift, which is row 1.
		return (y >> 8) / 48;
	}

	public int getCol(int x)
	{
		return (x >> 8) / 48;
	}

	public void scrollView(boolean instantly)
	{
		if(focusedObject == null)
			return;

		int[] isometric = logicToIsometric(focusedObject.x >> 8, focusedObject.y >> 8, tileWidthIsometric, tileHeightIsometric);

		// centre the view on the focused object
		int targetViewX = isometric[0] - 88;
		int targetViewY = isometric[1] - (viewHeight / 2);

		if(instantly)
		{
			mapViewX = targetViewX;
			mapViewY = targetViewY;
		}
		else
		{
			// Eases half the remaining distance each tick and snaps when the half rounds to 0.
			// Example: from 0 toward 10 the view goes 5, 7, 8, 9, then 10.
			int addViewX = (targetViewX - mapViewX) / 2;
			int addViewY = (targetViewY - mapViewY) / 2;

			if((addViewX == 0) && (mapViewX != targetViewX))
				mapViewX = targetViewX;
			else
				mapViewX += addViewX;

			if((addViewY == 0) && (mapViewY != targetViewY))
				mapViewY = targetViewY;
			else
				mapViewY += addViewY;
		}
	}

	public void nextAge(int side)
	{
		age[side]++;

		if(side == 0)
		{
			if(showBuildingPanel)
				refreshBuildingPanel();

			message(Engine.getText(141, new String[]{getAgeName(age[side])}));
		}

		GameObject[] buildings = this.buildings[side];
		for(int j = 0; j < buildings.length; j++)
		{
			GameObject building = buildings[j];
			if(building == null)
				continue;

			// Finished buildings rebuild their tiles because footprints and images change with the
			// age.
			if(building.state != 0)
				building.updateBuildingTileMap(false);

			if((building.row == cursor.row) && (building.col == cursor.col))
				updateCursorPosition = true;
		}
	}

	public void nextUpgrade(GameObject object, int type, int value, int percent)
	{
		int side = object.side();
		upgrades[side][type] = (byte)value;

		if(side == 0)
		{
			if(showBuildingPanel)
				refreshBuildingPanel();

			message(Engine.getText(146, new String[]{getUpgradeName(object.bytes[4], value - 1)}));

			value--;

			GameObject[] units = this.units[0];
			for(int i = 0; i < units.length; i++)
			{
				GameObject unit = units[i];
				if(unit == null)
					continue;

				if(unit.getAttackCategory() != type)
					continue;

				// Current hit points in ints[0] grow by the gain in bonus percent. Example: 100
				// points with the bonus rising from 10 to 20 become 110.
				int vOld = GameObject.getBonus(value, unit.bytes[12]);
				int vNew = unit.getBonus();

				if(vNew > vOld)
					unit.ints[0] = unit.ints[0] * (100 + vNew - vOld) / 100;
			}

			for(int i = 0; i < Engine.gameCurrentNSides; i++)
			{
				// AI sides react to the player's upgrades.
				if(i != 0)
					ais[i].playerUpgraded(object.bytes[4], percent);
			}
		}
		else
		{
			Engine.echo("[GameWorld.nextUpgrade] " + object.side() + ", " + type + ", " + value);
		}

		updateCursorPosition = true;
	}

	public void showBuildingPanel(GameObject buildingObject, int buildingType, boolean reset)
	{
		// A building type with no panel icons opens nothing.
		if(BUILDING_PANEL_ICONS[buildingType] == null)
			return;

		Vector vec = new Vector();
		for(int i = 0; i < BUILDING_PANEL_ICONS[buildingType].length; i++)
		{
			int icon = BUILDING_PANEL_ICONS[buildingType][i];
			int iconType = BUILD_ICON_TYPES[icon];

			boolean add = true;
			// Icons without an image are never shown; building icons other than icon 0 need a town
			// centre.
			if(BUILD_ICONS_MAPPING[icon] == -1)
			{
				add = false;
			}
			else if(iconType == 1)
			{
				if(icon == 0)
					add = true;
				else
					add = hasTownCenter[0];
			}
			
			if(add && (buildIconsEnabled & (1 << icon)) != 0)
			{
				// Every icon needs its age; an age-advance icon shows only at the age just before
				// it and when not queued anywhere; an upgrade shows only when the category is
				// reachable by age, the level is the one just before it, and it is not queued in
				// this building.
				add = age[0] >= BUILD_ICON_AGES[icon];
				if(add)
				{
					if(iconType == 2)
					{
						add = age[0] == BUILD_ICON_AGES[icon];
						if(add)
							add = !isBuildIconQueued(icon);
					}
					else if(iconType == 4)
					{
						int cat = Engine.getMapping(BUILDING_TYPE_TO_ATTACK_CATEGORY_MAPPING, buildingType);

						add = age[0] >= cat;
						if(add)
						{
							int nUpgradesNeeded = Engine.getMapping(BUILD_ICON_TO_UPGRADE_LEVEL_MAPPING, icon);

							add = upgrades[0][cat] == nUpgradesNeeded - 1;
							if(add)
								add = !isBuildIconQueuedInBuilding(buildingObject, icon);
						}
					}
				}
	
				if(add)
					vec.addElement(new Integer(icon));
			}
		}

		buildPanelIcons = Engine.vectorToIntArray(vec);

		// reset starts a fresh panel; otherwise the selection is kept and clamped to the new icon
		// list.
		if(reset)
		{
			selectedBuildingObject = buildingObject;
			selectedBuildingType = buildingType;

			buildPanelSelectedIndex = 0;
			buildPanelStartIndex = 0;
			buildPanelQueueStartIndex = 0;
			buildPanelQueue = false;

			showBuildingPanel = true;
		}
		else
		{
			checkBuildingPanelEdges(false);
		}

		updateBuildPanelName();
	}

	public void refreshBuildingPanel()
	{
		showBuildingPanel(selectedBuildingObject, selectedBuildingType, false);
	}

	public boolean isBuildIconQueued(int icon)
	{
		GameObject[] buildings = this.buildings[0];
		for(int i = 0; i < buildings.length; i++)
		{
			GameObject building = buildings[i];
			if(building == null)
				continue;

			if(isBuildIconQueuedInBuilding(building, icon))
				return true;
		}
		return false;
	}

	public boolean isBuildIconQueuedInBuilding(GameObject buildingObject, int icon)
	{
		// the queue holds pairs, the icon comes first
		int[] queue = buildingObject.ints2[0];
		// The queue holds icon and count pairs; only the icon entries are compared.
		if(queue != null)
		{
			for(int i = 0; i < queue.length; i += 2)
			{
				if(queue[i] == icon)
					return true;
			}
		}
		return false;
	}

	public void tickBuildingPanel()
	{
		boolean edge = false;

		if(Engine.isPressedRepeat(K_LEFT))
		{
			buildPanelSelectedIndex--;
			edge = true;
		}
		else if(Engine.isPressedRepeat(K_RIGHT))
		{
			buildPanelSelectedIndex++;
			edge = true;
		}
		else if(Engine.key(K_UP))
		{
			// Up enters the queue row if the building has one, keeping the same on-screen column
			// by moving the index by the difference of the two start indices.
			if((selectedBuildingObject != null) && (selectedBuildingObject.ints2[0].length > 0) && !buildPanelQueue)
			{
				buildPanelQueue = true;
				buildPanelSelectedIndex += buildPanelQueueStartIndex - buildPanelStartIndex;
				edge = true;
			}
		}
		else if(Engine.key(K_DOWN))
		{
			if(buildPanelQueue)
				buildPanelSelectedIndex += buildPanelStartIndex - buildPanelQueueStartIndex;
			buildPanelQueue = false;
			edge = true;
		}
		else if(Engine.key(K_SOFT_BACK))
		{
			closeBuildingPanel();
		}
		else if(Engine.key(K_FIRE) || Engine.key(K_SOFT_SELECT))
		{
			buildingPanelAction();
		}

		if(edge)
		{
			checkBuildingPanelEdges(true);
			updateBuildPanelName();
		}
	}

	public void closeBuildingPanel()
	{
		if(selectedBuildingObject != null)
			selectedBuildingObject = null;

		buildPanelIcons = null;
		buildPanelName = null;

		showBuildingPanel = false;
		updateCursorPosition = true;
	}

	public void checkBuildingPanelEdges(boolean loop)
	{
		if(buildPanelQueue)
		{
			int size = selectedBuildingObject.ints2[0].length / 2;
			int[] temp = checkIconRowEdges(size, buildPanelSelectedIndex, buildPanelQueueStartIndex, buildPanelNIconsVisible, loop);
			buildPanelSelectedIndex = temp[0];
			buildPanelQueueStartIndex = temp[1];
		}
		else
		{
			int[] temp = checkIconRowEdges(buildPanelIcons.length, buildPanelSelectedIndex, buildPanelStartIndex, buildPanelNIconsVisible, loop);
			buildPanelSelectedIndex = temp[0];
			buildPanelStartIndex = temp[1];
		}
	}

	public int[] checkIconRowEdges(int size, int buildPanelSelectedIndex, int buildPanelStartIndex, int buildPanelNIconsVisible, boolean loop)
	{
		// Below zero wraps to the last icon when looping, else stops at 0; one step left of the
		// window scrolls it by one.
		if(buildPanelSelectedIndex < 0)
		{
			if(loop)
			{
				buildPanelSelectedIndex = size-1;
				buildPanelStartIndex = Math.max(0, buildPanelSelectedIndex - buildPanelNIconsVisible + 1);
			}
			else
			{
				buildPanelSelectedIndex = 0;
				buildPanelStartIndex = 0;
			}
		}
		else if(buildPanelSelectedIndex < buildPanelStartIndex)
		{
			buildPanelStartIndex--;
		}

		// Past the end wraps to 0 when looping, else stops at the last icon; one step right of the
		// window scrolls it by one. Example: 6 icons, 4 visible, index -1 with looping gives index
		// 5 and start 2.
		if(buildPanelSelectedIndex > size-1)
		{
			if(loop)
			{
				buildPanelSelectedIndex = 0;
				buildPanelStartIndex = 0;
			}
			else
			{
				buildPanelSelectedIndex = size-1;
				buildPanelStartIndex = Math.max(0, buildPanelSelectedIndex - buildPanelNIconsVisible + 1);
			}
		}
		else if(buildPanelSelectedIndex > buildPanelStartIndex + buildPanelNIconsVisible - 1)
		{
			buildPanelStartIndex++;
		}

		// Keeps the window full when possible.
		if(buildPanelStartIndex + buildPanelNIconsVisible > size)
			buildPanelStartIndex = Math.max(0, size - buildPanelNIconsVisible);
		
		return new int[]{buildPanelSelectedIndex, buildPanelStartIndex};
	}

	public void updateBuildPanelName()
	{
		int icon;
		if(buildPanelQueue)
			icon = selectedBuildingObject.ints2[0][2 * buildPanelSelectedIndex];
		else
			icon = buildPanelIcons[buildPanelSelectedIndex];

		String name = null;
		int iconType = BUILD_ICON_TYPES[icon];

		// Icon ranges map to names: units from icon 8, buildings by icon + 1, ages from icon 16,
		// trades from icon 18, upgrades from icon 24; selecting icon 22 also resets the raze
		// confirmation.
		if(iconType == 0)
		{
			name = getUnitName(0, icon - 8);
		}
		else if(iconType == 1)
		{
			name = getBuildingName(0, icon + 1);
		}
		else if(iconType == 2)
		{
			name = Engine.getText(114, new String[]{getAgeName(icon - 16 + 1)});
		}
		else if(iconType == 3)
		{
			name = getTradeName(icon - 18);
		}
		else if(iconType == 4)
		{
			name = getUpgradeName(selectedBuildingObject.bytes[4], icon - 24);
		}
		else if(icon == 22)
		{
			name = Engine.getText(192);
			razeConfirmation = false;
		}
		else if(icon == 23)
		{
			name = Engine.getText(194);
		}

		if(name != null)
			setBuildPanelName(name);

		buildIconDescriptionStrings = getBuildIconDescription(icon);
		if(buildIconDescriptionStrings != null)
		{
			// Room for at least three text rows; the description appears after a 15-tick delay.
			buildIconDescriptionHeight = 4 + (Math.max(3, buildIconDescriptionStrings.length) * FontMgr.charHeight[Engine.font]);
			showBuildIconDescriptionCountdown = 15;
		}
		showBuildIconDescription = false;
	}

	public String[] getBuildIconDescription(int icon)
	{
		int iconType = BUILD_ICON_TYPES[icon];
		// All age icons share icon 16's text and all upgrade icons icon 24's; trade icons have no
		// description.
		if(iconType == 2)
			icon = 16;
		else if(iconType == 4)
			icon = 24;
		else if(iconType == 3)
			return null;

		StringBuffer sb = new StringBuffer(Engine.getText(56 + icon + 1) + "\n\n");
		if(iconType == 0)
		{
			int unitType = icon - 8;
			sb.append(Engine.getText(84) + GameObject.getHitPoints(0, 2, unitType, false) + "\n");

			int damagePoints = GameObject.getAttackPoints(0, 2, unitType, false);
			if(damagePoints > 0)
			{
				byte attackSpread = UNIT_ATTACK_POINTS_SPREAD[unitType];
				// Damage is shown as a range of points plus and minus the spread, and range text
				// depends on whether the interaction range exceeds 1.
				sb.append(Engine.getText(85) + (damagePoints - attackSpread) + " - " + (damagePoints + attackSpread) + "\n");

				byte interactionRange = UNIT_INTERACTION_RANGE[unitType];
				sb.append(Engine.getText(86) + Engine.getText(interactionRange > 1 ? 26 : 27) + "\n");
			}

			byte[] strongAgainst = UNIT_STRONG_AGAINST[unitType];
			if(strongAgainst != null)
			{
				sb.append(Engine.getText(87));
				for(int i = 0; i < strongAgainst.length; i++)
				{
					sb.append(getCategoryName(strongAgainst[i]));
					if(i < strongAgainst.length - 1)
						sb.append(", ");
				}
			}
		}
		else if(iconType == 1)
		{
			int buildingType = icon + 1;
			sb.append(Engine.getText(84) + GameObject.getHitPoints(0, 3, buildingType, false));
			int damage = GameObject.getAttackPoints(0, 3, buildingType, false);
			if(damage > 0)
				sb.append("\n" + Engine.getText(85) + damage);
		}

		if(sb.length() == 0)
			return null;

		return Engine.getStrings(sb.toString(), 168, Engine.font);
	}

	public void buildingPanelAction()
	{
		if(buildPanelQueue)
		{
			int icon = selectedBuildingObject.ints2[0][2 * buildPanelSelectedIndex];

			// Taking an item out of the queue refunds one full cost and, for units, the housing
			// place.
			addResources(0, BUILD_ICON_RESOURCES[icon]); // add back the paid resources
			if(BUILD_ICON_TYPES[icon] == 0)
				addHousing(selectedBuildingObject.side(), -1);
			
			selectedBuildingObject.removeFromBuildQueue(buildPanelSelectedIndex, 1);
		}
		else
		{
			int icon = buildPanelIcons[buildPanelSelectedIndex];
			int iconType = BUILD_ICON_TYPES[icon];

			if(!hasResources(0, BUILD_ICON_RESOURCES[icon]))
			{
				message(Engine.getText(133));
				return;
			}

			if(iconType == 1)
			{
				// Housing buildings are refused when the total capacity would exceed 30: 10 per
				// building of type 1, 5 per building of type 2, plus the one being placed.
				if(icon == 0 || icon == 1)
				{
					int housingMaxAfterBuild = 0;
					GameObject[] buildings = this.buildings[0];
					for(int i = 0; i < buildings.length; i++)
					{
						if(buildings[i] == null)
							continue;

						int type = buildings[i].bytes[4];
						if(type == 2)
							housingMaxAfterBuild += 5;
						else if(type == 1)
							housingMaxAfterBuild += 10;
					}

					housingMaxAfterBuild += icon == 0 ? 10 : 5;

					if(housingMaxAfterBuild > 30)
					{
						message(Engine.getText(136));
						return;
					}
				}

				// Placement mode starts with the cursor blinking every 2 frames without end, and
				// the panel closes.
				currentBuildingType = icon + 1;
				cursorBlinkCountdown = 2;
				canBuildCountdown = 15;

				cursor.state = 1;
				blinkCursor(2, -1);

				updateCursorPosition = true;

				closeBuildingPanel();
			}
			else if(iconType == 3)
			{
				removeResources(0, BUILD_ICON_RESOURCES[icon]);
				// Trades pay the icon cost and give 75 for icons 18 and 19, 100 otherwise, of the
				// resource mapped from the icon.
				int tradeAmount = (icon == 18 || icon == 19) ? 75 : 100;
				addResource(0, Engine.getMapping(BUILD_ICON_TO_RESOURCE_MAPPING, icon), tradeAmount);
			}
			else if(iconType != 0 && iconType != 2 && iconType != 4)
			{
				if(icon == 22)
				{
					// Razing needs a second press on the same icon; the building then loses all
					// its hit points.
					if(razeConfirmation)
					{
						selectedBuildingObject.loseHealth(null, selectedBuildingObject.ints[0]);
						closeBuildingPanel();
					}
					else
					{
						razeConfirmation = true;
						setBuildPanelName(Engine.getText(193));
					}
				}
				else if(icon == 23)
				{
					// The cursor starts on the current rally point and switches to rally-point
					// state 2.
					cursor.setTile(selectedBuildingObject.bytes[7], selectedBuildingObject.bytes[8]);
					cursor.state = 2;

					showBuildingPanel = false;
				}
			}
			else
			{
				// Ages and upgrades refresh the panel because a queued one is hidden from it.
				selectedBuildingObject.tryQueueBuilding(icon);
				if(iconType == 2 || iconType == 4)
					refreshBuildingPanel();
			}
		}
	}

    public void setBuildPanelName(String s) {
        buildPanelName = s;
        int stringWidth = FontMgr.stringWidth(Engine.font, buildPanelName);
        buildPanelNameX = 2;
        // A name wider than the 172 usable pixels scrolls left until its end meets the right
        // margin. Example: a 200-pixel name ends at x = -28.
        if (stringWidth > (176 - 2 * 2)) {
            buildPanelNameEndX = 2 - (stringWidth - (176 - 2 * 2)) - 2; buildPanelNameXCountdown = 10;
        } else {
            buildPanelNameXCountdown = -1;
        }
    }
    
    public void showBuildIconDescription() {
        if (Engine.tipsOn) showBuildIconDescription = true;
    }

    public void drawBuildingPanel(Graphics g) {
        drawIconRow(g, buildPanelIconsX, buildPanelY, buildPanelLeftArrowX, buildPanelRightArrowX, buildPanelArrowsY, buildPanelIcons, buildPanelStartIndex, buildPanelNIconsVisible, buildPanelQueue ? -1 : buildPanelSelectedIndex, 0);
        if (selectedBuildingObject != null) {
            drawIconRow(g, buildPanelIconsX, buildPanelQueueY, buildPanelLeftArrowX, buildPanelRightArrowX, buildPanelQueueArrowsY, selectedBuildingObject.ints2[0], buildPanelQueueStartIndex, buildPanelNIconsVisible, buildPanelQueue ? buildPanelSelectedIndex : -1, 1);
        }
        int y = 208 - Engine.woodPanelImage.height - buildPanelTopHeight;
        g.setColor(0x302818);
        g.fillRect(0, y, 176, buildPanelTopHeight);
        FontMgr.drawString(Engine.font, g, buildPanelName, buildPanelNameX, y, g.TOP | g.LEFT);
        
        if (!buildPanelQueue) {
            // Missing amounts get a red box behind their number.
            int numbersHeight = Device.USE_BITMAP_FONTS ? FontMgr.charHeight[Engine.font] : (int) numberImages[0].height;
            int icon = buildPanelIcons[buildPanelSelectedIndex];
            short[] cost = BUILD_ICON_RESOURCES[icon];
            if (cost[0] != 0 || cost[1] != 0 || cost[2] != 0) {
                short[] needsToBuy = missingResources(0, cost);
                int stringY = 208 - Engine.woodPanelImage.height - numbersHeight, centerY = stringY + numbersHeight / 2;
                for (int j = 0; j < 3; j++) {
                    iconImages[1 + j].drawImage(g, hudBuildIconX[j], centerY, g.VCENTER | g.LEFT);
                    String s = "" + cost[j];
                    if (needsToBuy[j] > 0) {	// display only >0 resources with red
                        int stringWidth;
                        if (Device.USE_BITMAP_FONTS) stringWidth = FontMgr.stringWidth(Engine.font, s);
                        else stringWidth = s.length() * (int) numberImages[0].width;
                        g.setColor(0x9F0D13);
                        g.fillRect(hudBuildTextX[j], stringY, stringWidth, Device.USE_BITMAP_FONTS ? buildPanelTopHeight / 2 : (int) numberImages[0].height);
                    }
                    if (Device.USE_BITMAP_FONTS) FontMgr.drawString(Engine.font, g, s, hudBuildTextX[j], stringY, g.TOP | g.LEFT);
                    else drawNumbers(g, s, hudBuildTextX[j], stringY, g.TOP | g.LEFT);
                }
            }
        }

        if (showBuildIconDescription && buildIconDescriptionStrings != null) {
            y = buildPanelY - buildPanelTopHeight - 2 - buildIconDescriptionHeight;
            // The description box sits above the name bar, and above the queue row too when the
            // building has a queue.
            if (selectedBuildingObject != null && selectedBuildingObject.ints2[0].length > 0) y -= (4 + buildIconImages[0].height);
            // Draw background
            Engine.drawBox(g, 2, y, 176 - 2 * 2, buildIconDescriptionHeight, 0x99000000);
            int stringY = y + 2;
            for (int i = 0; i < buildIconDescriptionStrings.length; i++) {
                FontMgr.drawString(Engine.font, g, buildIconDescriptionStrings[i], 4, stringY, g.TOP | g.LEFT);
                stringY += FontMgr.charHeight[Engine.font];
            }
        }
        Engine.paintTooltips(g, TOOLTIP_HAMMER);
    }   
 
    public void drawIconRow(Graphics g, int x, int y, int leftArrowX, int rightArrowX, int arrowsY, int[] icons, int startIndex, int nIconsVisible, int selectedIndex, int rowType) {
        int queueMode = (rowType == 1) ? 1 : 0;
        int iconHeight = buildIconImages[0].height + 2, y_start = y + 2;

        if (queueMode == 0) Engine.drawImageWidth(g, Engine.woodPanelImage, 0, y, 176);
        // In queue mode, icons holds (type, count) pairs
        int length = (queueMode != 0) ? icons.length / 2 : icons.length;
        for (int index = startIndex, nVisibleIcons = 0; index < length && nVisibleIcons < nIconsVisible; index++, nVisibleIcons++, x += (buildIconImages[0].width + 2)) {
            if (index == selectedIndex || queueMode != 0) {
                // The selected icon gets a white box, or green on the support card rows; queue
                // icons without selection get a black box.
                g.setColor((index == selectedIndex) ? (rowType == 2 ? 0xBA00 : 0xFFFFFF) : 0);
                g.fillRect(x - 1, y_start - 1, iconHeight, iconHeight);
            }
            buildIconImages[BUILD_ICONS_MAPPING[(queueMode != 0) ? icons[2 * index] : icons[index]]].drawImage(g, x, y_start);
            if (queueMode != 0) {
                if (index == 0) {
                    // (first icon is in progress) fill icon according to progress
                    int remainingPercent = 100;
                    int totalTime = selectedBuildingObject.ints[4];
                    // The first queue item is shaded by its remaining share. Example: ints[3] = 30
                    // of ints[4] = 120 leaves 75 percent of the icon height shaded.
                    if (totalTime != 0) remainingPercent -= (100 * selectedBuildingObject.ints[3] / totalTime);
                    int percentageHeight = remainingPercent * buildIconImages[0].height / 100;
                    Engine.drawBox(g, x, y_start, (int) buildIconImages[0].width, percentageHeight, 0x9619E03A);
                }
                int nInQueue = icons[2 * index + 1];
                if (nInQueue > 1) FontMgr.drawString(Engine.font, g, "" + nInQueue, x + 2, y_start + buildIconImages[0].height - 2, g.BASELINE | g.LEFT);
            } else if (rowType == 2) {
                // shade cards that are not available
                int mappedIndex = SUPPORT_CARD_AGES[capitalScreenDrawingAge][index];
                // Support cards are greyed when their age is not reached or no uses remain.
                if (age[0] < capitalScreenDrawingAge || supportCardUses[mappedIndex] == 0) Engine.drawBox(g, x, y_start, buildIconImages[0].width, buildIconImages[0].height, 0xAA535353);
            }
        }
        if (startIndex > 0) Engine.arrowHImages[0].drawImage(g, leftArrowX, arrowsY);
        if ((startIndex + nIconsVisible) < length) Engine.arrowHImages[1].drawImage(g, rightArrowX, arrowsY);
    }

    public void paint(Graphics g) {
        Engine.trace = "GameWorld.paint Start";
        if (state == STATE_CUTSCENE) {
            drawCutscene(g);
            return;
        }
        
        int x = -mapViewX, y = viewY - mapViewY;
        // Clip to the map area.
        g.setClip(0, hudHeight, 176, 208 - hudHeight);
        
        Engine.cls(g, 0);
        drawWorld(g, x, y, 176, viewHeight, 0);
        
        // Draw paths (if any) of all objects. For debugging purposes.
        if (Engine.debugMode == Engine.DEBUG_GENERAL_INFO) {
            for (int i = 0; i < objects.length; i++) {
                GameObject o = objects[i];
                if (o == null) continue;
                int[] pos = logicToIsometric(o.x >> 8, o.y >> 8, tileWidthIsometric, tileHeightIsometric);
                if (o.type == 2) {
                    // Draw all line segments.
                    int[] path = o.ints2[0];
                    byte pathIndex = o.bytes[10];
                    if (path != null) {
                        g.setColor(0xFF);
                        for (int i2 = 2 * pathIndex, l = pos[0], t = pos[1] + tileHeightIsometric / 2; i2 < path.length; i2 += 2) {
                            int[] next = logicToIsometric(path[i2 + 1] * 48, path[i2] * 48, tileWidthIsometric, tileHeightIsometric);
                            int left2 = next[0], top2 = next[1] + tileHeightIsometric / 2;
                            g.drawLine(l + x, t + y, left2 + x, top2 + y);
                            l = left2; t = top2;
                        }
                        // Display final destination.
                        int[] _tx = logicToIsometric(path[path.length - 1] * 48, path[path.length - 2] * 48, tileWidthIsometric, tileHeightIsometric);
                        int targetX = _tx[0], targetY = _tx[1] + tileHeightIsometric / 2;
                        g.setColor(0x0);
                        g.fillRect(targetX - 2 + x, targetY - 2 + y, 4, 4);
                    }

                    int[] spots = o.ints2[1];
                    if (spots != null) {
                        for (int s = 0; s < spots.length; s += 2) {
                            int[] spot = logicToIsometric(spots[s + 1] * 48, spots[s] * 48, tileWidthIsometric, tileHeightIsometric);
                            int spotX = spot[0];
                            int spotY = spot[1] + tileHeightIsometric / 2;
                            g.setColor(0x0);
                            g.fillArc(spotX - 3 + x, spotY - 3 + y, 6, 6, 0, 360);
                        }
                    }
                } else if (o.type == 3) {
                    // Display the object's value at bytes[4].
                    FontMgr.drawString(Engine.font, g, "" + o.bytes[4], pos[0] - 4 + x, pos[1] + y, g.BASELINE | g.RIGHT);
                }
            }
        }
        drawHud(g);
        drawStatus(g);
        
        // Draw event dialog
        if (eventDialog != null) {
            for (int i = 208 - eventDialogHeight; i < 208; i += Engine.woodPanelImage.height) Engine.drawImageWidth(g, Engine.woodPanelImage, 0, i, 176);
            y = 208 - eventDialogHeight;
            DeviceImage border = Engine.menuBorderImages[4];
            for (int i = 0; i < 176; i += Engine.menuBorderWidth) border.drawImage(g, i, y);
            portraitImage.drawImage(g, 0, 208, g.BOTTOM | g.LEFT);
            int stringY = 208 - eventDialogHeight + Engine.menuBorderHeight / 3 + 2;
            for (int s = eventDialogStartIndex, nVisible = 0; s < eventDialog.length && nVisible < eventDialogNVisible; s++, nVisible++) {
                FontMgr.drawString(Engine.font, g, eventDialog[s], portraitImage.width + 2, stringY, g.TOP | g.LEFT);
                stringY += FontMgr.charHeight[Engine.font];
            }
            // Hide tooltip if event dialog is not totally shown yet
            if (eventDialogBlockCountdown == 0) Engine.paintTooltips(g, TOOLTIP_OK);
        }
        
        // The cursor blinks per painted frame, not per tick.
        if (cursorBlinkCountdown > 0 && --cursorBlinkCountdown <= 0) {
            cursorVisible = !cursorVisible;
            if (cursorBlinkCountdownPasses == -1) cursorBlinkCountdown = cursorBlinkInterval;
            else if (--cursorBlinkCountdownPasses != 0) cursorBlinkCountdown = cursorBlinkInterval;
            else cursorVisible = true;
        }
        
        Engine.trace = "GameWorld.paint End";
    }
    
    public void drawWorld(Graphics g, int x, int y, int renderWidth, int renderHeight, int selectPhase) {
        drawWorld(g, x, y, renderWidth, renderHeight, selectPhase, 0, 0);
    }
    
    public void drawWorld(Graphics g, int x, int y, int renderWidth, int renderHeight, int selectPhase, int cursorOffsetX, int cursorOffsetY) {
        // Phase 2 only merges tallTiles with objectsOnScreen by the same row * mapCols + col rank,
        // drawing objects ranked before each tall tile first.
        if (selectPhase == 2) {
            // Draw tall tiles and map objects on screen.
            int objectsBlitCursor = 0;
            for (int i = 0; i < tallTiles.size(); i++) {
                byte[] tallTile = (byte[]) tallTiles.elementAt(i);
                boolean revealed = isTileProperty(TILE_PROPERTY_VISIBLE_MASK, TILE_PROPERTY_VISIBLE_SHIFT, tallTile[0], tallTile[1], false);
                if (revealed) {
                    int mapValue = getTile(tallTile[0], tallTile[1]);
                    DeviceImage tallImage = getTileImage(mapValue, false, revealed);
                    // Tall tiles typically are taller than the dimensions 
                    // of a cell. This means that using the top pixel is probably
                    // off-screen, but the bottom little part is still visible
                    // if the base of the tile is visible.
                    int[] tallAnchorPosition = logicToIsometric(tallTile[1] * 48 /* blocksize */, tallTile[0] * 48, tileWidthIsometric, tileHeightIsometric);
                    // Tall tiles are culled by their full image height above the base, since only
                    // their lower part may be on screen.
                    if (isRectOnScreen(tallAnchorPosition[0] - tileWidthIsometric / 2, tallAnchorPosition[1] - (tallImage.height - tileHeightIsometric), tileWidthIsometric, tallImage.height)) {
                        while (objectsBlitCursor < objectsOnScreen.length && objectsOnScreen[objectsBlitCursor].getScreenValue1() < mapCols * tallTile[0] + tallTile[1]) {
                            objectsOnScreen[objectsBlitCursor++].paint(g, x, y, false);
                        }
                        tallImage.drawImage(g, tallAnchorPosition[0] + x, tallAnchorPosition[1] + tileHeightIsometric + y, g.BOTTOM | g.HCENTER);
                    }
                }
            }
            while (objectsBlitCursor < objectsOnScreen.length) {
                objectsOnScreen[objectsBlitCursor++].paint(g, x, y, false);
            }
            return;
        }
        // This code is based on isometric to logic code.
        // (aka, used for to select which logic coordinates to paint images from)
        int realCellWidth = tileWidthIsometric;
        int realCellHeight = tileHeightIsometric;

        // isometric horizontal/vertical axes -> x and y logic
        int[] logicTopLeft = isometricToLogic(-x - realCellWidth / 2, -y - realCellHeight / 2, realCellWidth, realCellHeight);
        // Hack: correct for division rounding and cells skipped onscreen.
        // If map coordinates are negative, add cell size just to be sure this is off screen.
        // (this also prevents, eg, top tile not being drawn if perfectly on screen).
        if (logicTopLeft[0] < 0) logicTopLeft[0] -= 48;
        if (logicTopLeft[1] < 0) logicTopLeft[1] -= 48;
        // Logic x and y -> cell row and column
        int rowBase = logicTopLeft[1] / 48;
        int colBase = logicTopLeft[0] / 48;

        // rowBase and colBase are now the beginning row/col coordinates
        // Next, calc the x,y offset of top/left on screen.
        int[] tileTopLeft = logicToIsometric(colBase * 48, rowBase * 48, realCellWidth, realCellHeight);
        int startingCellX = tileTopLeft[0], startingCellY = tileTopLeft[1];
        int cellsX_ = startingCellX;

        // cursor position on screen
        int cursorScreenX = startingCellX + (cursor.col - colBase) * realCellWidth / 2 - (cursor.row - rowBase) * realCellWidth / 2;
        int cursorScreenY = startingCellY + (cursor.col - colBase) * realCellHeight / 2 + (cursor.row - rowBase) * realCellHeight / 2;

        // blit loop over on-screen tiles 
        // (row, col and their screen x/y coordinate converse dependent)
        // Start in the top tile of the idealized top-left to bottom-right diagonal
        int row = rowBase, col = colBase, i = 0, objectsBlitCountdown = 0;

        while (true) {
            // Each screen line of tiles is one diagonal with a constant row + col; phase 1 draws
            // without culling, the other phases cull with two extra tile heights for tall content.
            if (isOnMap(row, col) && (selectPhase == 1 || isRectOnScreen(startingCellX - realCellWidth / 2, startingCellY - 2 * realCellHeight, realCellWidth, realCellHeight + 2 * realCellHeight))) {

                if (selectPhase != 1 || cacheAllTiles) {
                    int tileValue = getTile(row, col, true);
                    if (tileValue != -1) {
                        boolean explored = isTileProperty(TILE_PROPERTY_EXPLORED_MASK, TILE_PROPERTY_EXPLORED_SHIFT, row, col, false);
                        boolean revealed = isTileProperty(TILE_PROPERTY_VISIBLE_MASK, TILE_PROPERTY_VISIBLE_SHIFT, row, col, false);

                        int overTerrain = -1;
                        // tile source clip
                        if (explored) overTerrain = tileValue;

                        // Base tile
                        if (overTerrain != -1) {
                            DeviceImage sittingTileImage = getTileImage(overTerrain, false, revealed);
                            sittingTileImage.drawImageAs(g, startingCellX + x + cursorOffsetX, startingCellY + realCellHeight + y + cursorOffsetY, overTerrain != -2 ? (int) Engine.getMapping(MANIPULATION_MAPPING, TILE_SHEET_MAPPING[2 * overTerrain + 1]) : 0, g.BOTTOM | g.HCENTER);
                        }

                        // Tile FOW image
                        if (selectPhase != 1 && explored && !revealed) {
                            tileFogImage.drawImage(g, startingCellX + x + cursorOffsetX, startingCellY + realCellHeight + y + cursorOffsetY, g.BOTTOM | g.HCENTER);
                        }
                    }
                }

            }
            // Next top right, etc.
            row--; col++; startingCellX += realCellWidth;

            // If went off right screen edge, break
            if (startingCellX - realCellWidth / 2 + x > renderWidth) {
                // At the end of each diagonal, the cursor and then every object whose rank is at
                // most row + col are drawn, so nearer diagonals cover them.
                if (selectPhase == 0 || selectPhase == 2) {
                    // Draw cursor.
                    if (cursorVisible && !isCurrentEventLocking()) {
                        // Rally point - replace cursor with flag.
                        if (cursor.state == 2) {
                            // Show it only on the diagonal holding the cursor tile,
                            // so the flag is painted once.
                            if ((cursor.row + cursor.col) == row + col) {
                                int[] flagScreenPos = logicToIsometric(cursor.col * 48, cursor.row * 48, tileWidthIsometric, tileHeightIsometric);
                                rallyPointFlagImage.drawImage(g, flagScreenPos[0] + x + cursorOffsetX, flagScreenPos[1] + tileHeightIsometric / 2 + y + cursorOffsetY, g.BOTTOM | g.HCENTER);
                            }
                        } else {
                            // Paint all cursor tiles.
                            int[] cursorTilesList = cursor.ints2[0];
                            for (int i1 = 0; i1 < cursorTilesList.length; i1 += 3) {
                                int r = cursorTilesList[i1], c = cursorTilesList[i1 + 1];
                                int cursorEdge = cursorTilesList[i1 + 2] % 8;
                                // Skip edges 2, 3 and 4 on tall explored tiles that are on the map.
                                if ((r + c) != (row + col) || ((cursorEdge == 4 || cursorEdge == 2 || cursorEdge == 3) && isOnMap(r, c) && (isTileTall(getTile(r, c, true), false) && isTileProperty(TILE_PROPERTY_EXPLORED_MASK, TILE_PROPERTY_EXPLORED_SHIFT, r, c, false)))) {
                                    continue;
                                }

                                int cellDx = c - cursor.col;
                                int cellDy = r - cursor.row;
                                int cellX = cellDx * realCellWidth / 2 - cellDy * realCellWidth / 2;
                                int cellY = cellDx * realCellHeight / 2 + cellDy * realCellHeight / 2;

                                // Individual cursor cell.
                                cursorImages[cursorTilesList[i1 + 2]].drawImage(g, cursorScreenX + cellX + CURSOR_EDGE_PAINT_OFFSETS[2 * cursorEdge] + x + cursorOffsetX, cursorScreenY + cellY + CURSOR_EDGE_PAINT_OFFSETS[2 * cursorEdge + 1] + y + cursorOffsetY);
                            }
                            // Placement shows the footprint's tile images under the cursor.
                            if (cursor.state == 1) {
                                int cursorRow = cursor.row, cursorCol = cursor.col;
                                byte[] placement = getBuildingTiles(0, currentBuildingType);
                                for (int p = 0; p < placement.length; p += 3) {
                                    int r = cursorRow + placement[p], c = cursorCol + placement[p + 1];
                                    if ((r + c) != (row + col)) continue;
                                    int si = c - cursor.col, sj = r - cursor.row;
                                    int cellX = si * realCellWidth / 2 - sj * realCellWidth / 2;
                                    int cellY = si * realCellHeight / 2 + sj * realCellHeight / 2;
                                    if (placement[p + 2] >= 0) getTileImage(placement[p + 2], false, true).drawImage(g, cursorScreenX + cellX + x + cursorOffsetX, cursorScreenY + cellY + tileHeightIsometric + y + cursorOffsetY, g.BOTTOM | g.HCENTER);
                                }
                            }
                        }
                    }
                    // Draw objects.
                    for (int j = objectsBlitCountdown; j < objectsOnScreen.length; j++) {
                        GameObject o = objectsOnScreen[j];
                        objectsBlitCountdown++;

                        int value1 = (o.type == 3 ? o.row + o.col : o.getRow(10) + o.getCol(10));
                        if (value1 > row + col) {
                            objectsBlitCountdown--;
                            break;
                        }
                        o.paint(g, x + cursorOffsetX, y + cursorOffsetY, false);
                    }
                }

                // END OF ROW
                startingCellY += realCellHeight / 2;
                // If now past end/bottom absolute map screen position, break
                if (startingCellY - 3 * realCellHeight + y > renderHeight) break;

                // Next row starts alternately one row down or one column right
                if (i % 2 == 0) {
                    row = rowBase + 1;
                    col = colBase;
                    startingCellX = cellsX_ - realCellWidth / 2;
                } else {
                    row = rowBase;
                    col = colBase + 1;
                    startingCellX = cellsX_;
                }
                rowBase = row;
                colBase = col;
                i++;
            }
        } // repeat for diagonal (until full screen is done)
    }
    
    public DeviceImage getTileImage(int address, boolean flag, boolean revealed) {
        byte tsImageIndex = TILE_SHEET_MAPPING[2 * address];
        // Indexes from 100 on refer to tall tile images
        if (tsImageIndex >= 100) {
            return tileTallImages[tsImageIndex - 100];
        } else {
            return tileImages[tsImageIndex];
        }
    }
    
    public int[] logicToIsometric(int x, int y, int rw, int rh) {
        int sx, sy;
        // if 48 is divisible by half the cell size, use plain division
        if (48 % (rw / 2) == 0 && 48 % (rh / 2) == 0) {
            sx = (x - y) / (48 / (rw / 2));
            sy = (x + y) / (48 / (rh / 2));
        } else {
            // otherwise use fixed-point division
            sx = Engine.div((x - y) << 8, Engine.div(48 * 256, (rw << 8) / 2)) >> 8;
            sy = Engine.div((x + y) << 8, Engine.div(48 * 256, ((rh << 8)) / 2)) >> 8;
        }
        return new int[]{sx, sy};
    }

	/** Convert an isometric coordinate. */
	public int[] isometricToLogic(int col, int row, int tileWidth, int tileHeight) {
		// 12288 is 48 in 8.8 fixed point, so the scales are 48 per tile width and 48 per tile
		// height. Example with 48 by 24 tiles: (24, 12) becomes x = 24 + 24 = 48 and y = 24 - 24 =
		// 0.
		int xScale = Engine.div(12288, tileWidth << 8);
		int yScale = Engine.div(12288, tileHeight << 8);
		int x = Engine.mul(col << 8, xScale) + Engine.mul(row << 8, yScale);
		int y = Engine.mul(row << 8, yScale) - Engine.mul(col << 8, xScale);
		return new int[] { x >> 8, y >> 8 };
	}

	/** Paint the HUD. */
	public void drawHud(Graphics g) {
		int y;

		// Skipped while nothing changed since the last paint.
		if (!drawHud) {
			return;
		}

		Engine.saveAndSetClip(g, 0, 0, 176, hudHeight);

		g.setColor(0x312718);
		g.fillRect(0, 0, 176, hudHeight);

		y = hudHeight - hudXpHeight;

		// Draw icons and text.
		int iconWidth = iconImages[1].width;
		int yFontOffset;
		int yFontAnchor;
		if (Device.USE_BITMAP_FONTS) {
			yFontOffset = 0;
			yFontAnchor = Graphics.TOP | Graphics.LEFT;
		} else {
			yFontOffset = 1;
			yFontAnchor = Graphics.TOP | Graphics.LEFT;
		}
		// Icons are centred in the HUD row above the experience bar.
		iconImages[1].drawImage(g, hudFoodIconX, y / 2, Graphics.VCENTER | Graphics.LEFT);
		if (Device.USE_BITMAP_FONTS) {
			FontMgr
				.drawString(Engine.font, g, resources[0][0] + "", hudFoodIconX + iconWidth + 1, yFontOffset, yFontAnchor);
		} else {
			drawNumbers(g, resources[0][0] + "", hudFoodIconX + iconWidth + 1, yFontOffset, yFontAnchor);
		}

		iconImages[2].drawImage(g, hudWoodIconX, y / 2, Graphics.VCENTER | Graphics.LEFT);
		if (Device.USE_BITMAP_FONTS) {
			FontMgr
				.drawString(Engine.font, g, resources[0][1] + "", hudWoodIconX + iconWidth + 1, yFontOffset, yFontAnchor);
		} else {
			drawNumbers(g, resources[0][1] + "", hudWoodIconX + iconWidth + 1, yFontOffset, yFontAnchor);
		}

		iconImages[3].drawImage(g, hudGoldIconX, y / 2, Graphics.VCENTER | Graphics.LEFT);
		if (Device.USE_BITMAP_FONTS) {
			FontMgr
				.drawString(Engine.font, g, resources[0][2] + "", hudGoldIconX + iconWidth + 1, yFontOffset, yFontAnchor);
		} else {
			drawNumbers(g, resources[0][2] + "", hudGoldIconX + iconWidth + 1, yFontOffset, yFontAnchor);
		}

		iconImages[4].drawImage(g, hudHousingIconX, y / 2, Graphics.VCENTER | Graphics.LEFT);
		if (Device.USE_BITMAP_FONTS) {
			FontMgr
				.drawString(Engine.font, g, housing[0] + "/" + housingMax[0], hudHousingIconX + iconWidth + 0, yFontOffset, yFontAnchor);
		} else {
			drawNumbers(g, housing[0] + "/" + housingMax[0], hudHousingIconX + iconWidth + 0, yFontOffset, yFontAnchor);
		}

		Engine.restoreClip(g);

		drawHud = false;
	}

	/** Draw a string of numbers. */
	public void drawNumbers(Graphics g, String s, int x, int y, int anchor) {
		for (int i = 0; i < s.length(); i++) {
			// Digits use cells 0 to 9 and '/' uses cell 10; any other character would index
			// outside the 11 cells.
			int index = s.charAt(i) == '/' ? 10 : s.charAt(i) - '0';
			numberImages[index].drawImage(g, x, y, anchor);
			x += numberImages[index].width;
		}
	}

	/** Paint status, like paint pause icon, tooltips, etc. */
	public void drawStatus(Graphics g) {
		int flags = 0;

		// Draw pause icon if game is paused.
		if (paused) {
			if (showPauseIcon) {
				pauseImages[0].drawImage(g, 172, hudHeight + 4, Graphics.TOP | Graphics.RIGHT);
			}
		} else if (playCountdown > 0) {
			pauseImages[1].drawImage(g, 172, hudHeight + 4, Graphics.TOP | Graphics.RIGHT);
		}

		// Draw help tooltips.
		if (!showBuildingPanel && cursor.state != 1 && cursor.state != 2
			&& !isAnyUnitSelected(0)) {
			flags |= TOOLTIP_MENU;
		} else {
			flags |= TOOLTIP_BACK;
		}
		if (!showBuildingPanel && cursor.state == 0) {
			flags |= TOOLTIP_HAMMER;
		}

		// Draw building panel or selection info string.
		if (showBuildingPanel) {
			// The panel is hidden while a dialog covers the bottom of the screen.
			if (eventDialog == null) {
				drawBuildingPanel(g);
			}
		} else {
			if (selectionInfoString != null && cursor.state != 1 && cursor.state != 2) {
				int x = Engine.tipsImages[0].width + 6;
				if (selectionInfoIcon != null) {
					selectionInfoIcon.drawImage(g, x, 206 - FontMgr.charHeight[Engine.font] / 2 - 1, Graphics.VCENTER
						| Graphics.LEFT);
					x += selectionInfoIcon.width + 1;
				}
				FontMgr.drawString(Engine.font, g, selectionInfoString, x, 206, Graphics.BASELINE | Graphics.LEFT);
			}
		}

		// Show the current message, if any.
		if (message != null) {
			messageIconImage.drawImage(g, 1, hudHeight + 1);
			int x = messageIconImage.width + 2;
			int y = hudHeight + 1;
			for (int i = 0; i < message.length; i++) {
				FontMgr.drawString(Engine.font, g, message[i], x, y, Graphics.TOP | Graphics.LEFT);
				y += FontMgr.charHeight[Engine.font] + 1;
			}
		}

		Engine.paintTooltips(g, flags);

		// Cursor position.
		if (Engine.debugMode == Engine.DEBUG_GENERAL_INFO) {
			int y = hudHeight + 1;
			int ySpaceBetween = FontMgr.charHeight[Engine.font] - 2;

			FontMgr.drawString(Engine.font, g, "Cursor: " + cursor.row + ", " + cursor.col, 1, y, Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;

			if (currentEvent != null && currentEvent[0] == EVENT_WAIT && currentEvent[1] == EVENT_WAIT_TIME) {
				FontMgr.drawString(Engine.font, g, "Event wait: " + currentEvent[2], 1, y, Graphics.TOP | Graphics.LEFT);
				y += ySpaceBetween;
			}
		}

		// AI debugging.
		else if (Engine.debugMode == Engine.DEBUG_AI_INFO) {
			int y = hudHeight + 1;
			int ySpaceBetween = FontMgr.charHeight[Engine.font] - 4;

			FontMgr
				.drawString(
					Engine.font,
					g,
					"AI info (" + Engine.debugAiIndex + ") / " + ais[Engine.debugAiIndex].productionEnabled + " / "
						+ ais[Engine.debugAiIndex].personality + " / " + ais[Engine.debugAiIndex].lost,
					1,
					y,
					Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Next update in: " + ais[Engine.debugAiIndex].checkCounter, 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g,
				"Stage: " + ais[Engine.debugAiIndex].stage + " / " + ais[Engine.debugAiIndex].stageCountdown, 1, y, Graphics.TOP
					| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Units: " + ais[Engine.debugAiIndex].units.size(), 1, y, Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Settlers: " + ais[Engine.debugAiIndex].settlers.size(), 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Attack units: " + ais[Engine.debugAiIndex].attackUnits.size(), 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Defense units: " + ais[Engine.debugAiIndex].defenseUnits.size(), 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Attack region: " + ais[Engine.debugAiIndex].attackRegionRow + ", "
				+ ais[Engine.debugAiIndex].attackRegionCol, 1, y, Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Buildings: " + ais[Engine.debugAiIndex].buildings.size(), 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Market ticker: " + ais[Engine.debugAiIndex].marketTickerCountdown, 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Build fort: " + ais[Engine.debugAiIndex].buildFort, 1, y, Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Resources: " + resources[Engine.debugAiIndex][0] + "/"
				+ resources[Engine.debugAiIndex][1] + "/" + resources[Engine.debugAiIndex][2], 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Resource gathering: " + ais[Engine.debugAiIndex].resourceGathering[0] + "/"
				+ ais[Engine.debugAiIndex].resourceGathering[1] + "/" + ais[Engine.debugAiIndex].resourceGathering[2],
				1, y, Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Resource needed: " + ais[Engine.debugAiIndex].resourceNeeded[0] + "/"
				+ ais[Engine.debugAiIndex].resourceNeeded[1] + "/" + ais[Engine.debugAiIndex].resourceNeeded[2], 1,
				y, Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Housing: " + housing[Engine.debugAiIndex] + "/" + housingMax[Engine.debugAiIndex], 1, y,
				Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Current age: " + getAgeName(age[ais[Engine.debugAiIndex].side]), 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Advancing to age: " + getAgeName(ais[Engine.debugAiIndex].ageCurrentAdvancing), 1, y,
				Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Age queue: " + AI.queueToString(ais[Engine.debugAiIndex].ageQueue, 2), 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Upgrade queue: " + AI.queueToString(ais[Engine.debugAiIndex].upgradeQueue, 1), 1, y,
				Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Build queue: " + AI.queueToString(ais[Engine.debugAiIndex].buildQueue, 2), 1, y,
				Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Unit queue: " + AI.queueToString(ais[Engine.debugAiIndex].unitQueue, 2), 1, y,
				Graphics.TOP | Graphics.LEFT);

		}

		else if (Engine.debugMode == Engine.DEBUG_MAP_CACHE_BORDERS) {
		}

		if (Engine.debugMode == Engine.DEBUG_EDIT || Engine.debugMode == Engine.DEBUG_DSST
			|| Engine.debugMode == Engine.DEBUG_SLOWMOTION || Engine.debugMode == Engine.DEBUG_FASTFORWARD) {
			FontMgr.drawString(Engine.font, g, Engine.DEBUG_NAMES[Engine.debugMode] + " (0 exits)", 88,
				206, Graphics.BASELINE | Graphics.HCENTER);
		} else if (Engine.debugForceNoCache) {
			FontMgr.drawString(Engine.font, g, "Forcing no cache", 88, 206, Graphics.BASELINE
				| Graphics.HCENTER);
		}
	}

	/** Returns whether a given rectangle is on screen. */
	public boolean isRectOnScreen(int x, int y, int width, int height) {
		int top = mapViewY, bottom = mapViewY + viewHeight;
		int left = mapViewX, right = mapViewX + 176;
		// Edges touching the view count as on screen.
		if (y <= bottom && y + height >= top && x <= right && x + width >= left) {
			return true;
		}
		return false;
	}

	/**
	 * Report a message (a String) to the user.
	 * 
	 * @param s
	 *                String
	 */
	public void message(String s) {
		message(s, -1, -1);
	}

	/**
	 * Message, but with a GameObject to point at.
	 * 
	 * @param s
	 *                String
	 * @param gameObject
	 *                Object which the message refers to.
	 */
	public void message(String s, GameObject gameObject) {
		messageQueue.addElement(s);
		// Messages with an object are queued without the duplicate check; a one-element data array
		// tells tickMessage it holds an id.
		messageDataQueue.addElement(new int[] { gameObject.id });
	}

	/**
	 * Report a message (a String) to the user.
	 * 
	 * @param row
	 *                Row for which this message relates to.
	 * @param col
	 *                Col for which this message relates to.
	 */
	public void message(String s, int row, int col) {
		boolean alreadyInQueue = false;
		for (Enumeration e = messageQueue.elements(); e.hasMoreElements();) {
			// Compares only against waiting messages, not the one on screen.
			if (s.equals(e.nextElement())) {
				alreadyInQueue = true;
				break;
			}
		}
		if (!alreadyInQueue) {
			messageQueue.addElement(s);
			messageDataQueue.addElement(new int[] { row, col });
		}
	}

	/** Tick the current message. */
	public void tickMessage() {
		if (message == null) {
			if (messageQueue.size() > 0) {

				String s = (String) messageQueue.elementAt(0);
				int[] data = (int[]) messageDataQueue.elementAt(0);

				// Lines are wrapped to leave room for the message icon and the pause icon.
				message = Engine.getStrings(s, 176 - messageIconImage.width - pauseImages[0].width
					- 6, Engine.font);

				// Two elements mean a tile, one element an object id.
				if (data.length == 2) {
					if (data[0] != -1) {
						messageRow = data[0];
						messageCol = data[1];
					}
				} else {
					// Convert id into object pointer.
					messageObject = getEntityWithId(data[0]);
				}

				messageQueue.removeElementAt(0);
				messageDataQueue.removeElementAt(0);

				// Message will show for this many ticks.
				messageCountdown = 40;

				// Message target stays active for this many ticks.
				messageActiveCountdown = 100;
			}
		} else {

			messageCountdown--;
			if (messageCountdown <= 0) {
				message = null;
				messageObject = null;
			}
		}

		if (messageAttackCountdown > 0) {
			messageAttackCountdown--;
		}

		if (messageActiveCountdown > 0) {
			messageActiveCountdown--;
			if (messageActiveCountdown <= 0) {
				messageRow = -1;
				messageCol = -1;
				messageObject = null;
			}
		}
	}

	/** Request a path for an object. */
	public void requestPath(GameObject gameObject, int startRow, int startCol, int endRow, int endCol) {
		// Remove current path request.
		if (isRequestingPath(gameObject)) {
			removePathRequest(gameObject);
		}

		// All five vectors get an entry so the request indices stay aligned; the three state slots
		// start null.
		vSources.addElement(gameObject);
		vFromTo.addElement(new byte[] { (byte) startRow, (byte) startCol, (byte) endRow, (byte) endCol });
		vCheapestNodes.addElement(null);
		vCurrentNodes.addElement(null);
		vNodes.addElement(null);
	}

	/** Returns whether a particular object is requesting a path. */
	public boolean isRequestingPath(GameObject gameObject) {
		return vSources.contains(gameObject);
	}

	/** Remove a particular path request. */
	public void removePathRequest(GameObject gameObject) {
		for (int i = 0; i < vSources.size(); i++) {
			if (vSources.elementAt(i) == gameObject) {
				removePathRequest(i);
				i--;
			}
		}
	}

	/** Remove a particular path request. */
	public void removePathRequest(int index) {
		// Removes the index from all five vectors so they stay aligned.
		vSources.removeElementAt(index);
		vFromTo.removeElementAt(index);

		vCheapestNodes.removeElementAt(index);
		vCurrentNodes.removeElementAt(index);
		vNodes.removeElementAt(index);
	}

	/** Pathfinding tick. */
	public void tickPathfinding() {
		if (vFromTo.size() > 0) {
			// Up to 6 slices per tick, resuming at the saved index; each slice is one A* iteration
			// for one request, taken in round-robin order.
			nRevolutionsLeftThisTick = 6;
			savedPathIndex = Math.min(vFromTo.size() - 1, savedPathIndex);
			currentPathIndex = savedPathIndex;
		}

		while (vFromTo.size() > 0) {

			// Pull out the unit to be processed.
			byte[] fromTo = (byte[]) vFromTo.elementAt(currentPathIndex);
			currentNode = null;
			if (vCurrentNodes.elementAt(currentPathIndex) != null) {
				currentNode = (AStarNode) vCurrentNodes.elementAt(currentPathIndex);
			}
			cheapestOpenNodes = null;
			if (vCheapestNodes.elementAt(currentPathIndex) != null) {
				cheapestOpenNodes = (Vector) vCheapestNodes.elementAt(currentPathIndex);
			}
			currentNodes = null;
			if (vNodes.elementAt(currentPathIndex) != null) {
				currentNodes = (Hashtable) vNodes.elementAt(currentPathIndex);
			}
			GameObject source = (GameObject) vSources.elementAt(currentPathIndex);

			// Get path for unit.
			int[] path = getPathToTile(fromTo[0], fromTo[1], fromTo[2], fromTo[3], 1);

			// Remove the request once it is finished (path found or no path possible).
			if (path == null || path.length > 0) {
				// A finished request, found or impossible, is removed; the index steps back so the
				// increment lands on the next request.
				removePathRequest(currentPathIndex);
				currentPathIndex--;
			}

			// Store current path.
			if (path != null) {
				if (path.length == 0) {
					// Store pathfinding state variables.
					vCurrentNodes.setElementAt(currentNode, currentPathIndex);
					vCheapestNodes.setElementAt(cheapestOpenNodes, currentPathIndex);
					vNodes.setElementAt(currentNodes, currentPathIndex);
				} else {
					source.setPath(path, true);
				}
			}

			// Reset pathfinding variables.
			currentNode = null;
			cheapestOpenNodes = null;
			currentNodes = null;

			currentPathIndex++;
			if (currentPathIndex >= vFromTo.size()) {
				currentPathIndex = 0;
			}

			// Did we finish all requests for this tick?
			nRevolutionsLeftThisTick--;
			// With requests A, B and C the slices run A, B, C, A, B, C, and the next tick resumes
			// after the last one served.
			if (nRevolutionsLeftThisTick > 0) {
				if (path == null) {
					Engine.echo("No path found");
				}
			} else {
				if (vFromTo.size() == 0) {
					savedPathIndex = 0;
				} else {
					savedPathIndex = currentPathIndex;
				}
				break;
			}

		}
	}

	/** Pathfinding tick. */
	public void tickPathFinding(Vector vSources, Vector vFromTo, int nRevolutionsLeftThisTick) {
		// Processes the first request of the given queues up to the given
		// number of times; long-distance searches may cause temporary lag.

		for (int revolution = 0; revolution < nRevolutionsLeftThisTick; revolution++) {

			// Do we have any new paths to find?
			if (vSources.size() > 0) {

				// Pull out the unit to be processed.
				GameObject source = (GameObject) vSources.elementAt(0);
				byte[] fromTo = (byte[]) vFromTo.elementAt(0);

				// Get path for unit.
				int[] path = getPathToTile(fromTo[0], fromTo[1], fromTo[2], fromTo[3], 20);

				// Path was found.
				if (path != null && path.length > 0) {
					removePathRequest(source);

					// Store current path.
					source.setPath(path, true);

					// Reset pathfinding time variables.
					currentNode = null;
					cheapestOpenNodes = null;
					currentNodes = null;

				}

				// If no path was found, at least remove from queue.
				else if (path == null) {
					removePathRequest(source);

					// Reset pathfinding time variables.
					currentNode = null;
					cheapestOpenNodes = null;
					currentNodes = null;
				}

				// No path found? Reset state.
				if (path == null || path.length == 0) {
					// On failure or while still searching, the unit's spots list is cleared and
					// the unit stopped.
					source.ints2[1] = null;
					source.stop();
				}

			}

		}

	}

	/** Whether all eight neighbours of a tile are unwalkable. */
	public boolean isTileSurroundedWithUnwalkableTiles(int row, int col, int ignorePlayerBuildingTiles) {
		for (int y = row - 1; y <= row + 1; y++) {
			for (int x = col - 1; x <= col + 1; x++) {
				if (x == col && y == row) {
					continue;
				}

				// Returns false at the first walkable neighbour; with the flag set, blocked
				// walkable neighbours do not count.
				if (isOnMap(y, x) && isTileWalkable(y, x)) {
					// Walkable neighbour; optionally count tiles with property 1 as blocked.
					if (ignorePlayerBuildingTiles == 0 || !isTileProperty(TILE_PROPERTY_BLOCKED_MASK, TILE_PROPERTY_BLOCKED_SHIFT, y, x)) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/*
	 * GENERAL
	 */ 
	/* getPathToTile */
	public int[] getPathToTile(int rowS, int colS, int rowE, int colE, int maxIterations)
	{
		int i;			
			
		AStarNode openNode, closedNode;
		int g, h, f;		
		
		/* Already at destination */
		if(rowS == rowE && colS == colE)
			return new int[] { rowS, colS };
		
		/* Return null if the destination can't be reached (map boundary, surrounded by unwalkable tiles) */
		if(this.currentNodes == null)
		{
			if(isTileSurroundedWithUnwalkableTiles(rowE, colE, 0) || !isOnMap(rowE, colE))
				return null;
		}
		
		try
		{
			int row, col;
			boolean skip;
			
			if(currentNodes == null)
			{			
				// A new search starts from the start node; nodes are kept by key row * mapCols +
				// col, with list 1 for open and 2 for closed.
				currentNode = new AStarNode(null, rowS, colS, 0, 0, 0, 1);
				currentNodes = new Hashtable();
				currentNodes.put(new Short((short)(rowS * this.mapCols + colS)), currentNode);
				cheapestOpenNodes = new Vector();
			}
			for(i = 0; maxIterations == -1|| i < maxIterations; i++)
			{
				if(currentNode == null)
				{
					Engine.echo("Path not found (currentNode == null)! (" + rowS + "," + colS + " -> " + rowE + "," + colE + ")");

					printPath(rowS, colS, rowE, colE);
					
					return null;
				}
				
				/* Move current node to the closed list */
				currentNode.list = 2;
						
				/* Consider all neighbour tiles */
				for(int tRow = -1; tRow <= 1; tRow++)
				{
					for(int tCol = -1; tCol <= 1; tCol++)
					{
						/* Skip tiles that are unwalkable */
						skip = false;						
						
						row = currentNode.row + tRow;
						col = currentNode.col + tCol;
						
						/* Check that we don't move through any walls diagonally */
						if(Math.abs(tRow) + Math.abs(tCol) == 2)
						{
							// A diagonal step is refused when either side tile is unwalkable, so
							// paths do not cut corners.
							if(!isTileWalkable(row, col - tCol) ||
								!isTileWalkable(row - tRow, col))
									skip = true;
						}
						
						/* Check static tile properties */
						if(!skip)
						{
							int currentTile = getTile(currentNode.row, currentNode.col);
							int moveTile;
							if(!isOnMap(row, col))
								moveTile = -1;
							else
								moveTile = getTile(row, col);
							int moveDirection = getDirection(currentNode.row, currentNode.col, row, col);
														
							// Table triples forbid moves in a direction out of a given current
							// tile or into a given target tile.
							for(int ti = 0; ti < TILE_UNWALKABLE.length; ti += 3)
							{
								if((TILE_UNWALKABLE[ti + 0] == 0 && TILE_UNWALKABLE[ti + 1] == currentTile) ||
									(TILE_UNWALKABLE[ti + 0] == 1 && TILE_UNWALKABLE[ti + 1] == moveTile))
								{
									if(TILE_UNWALKABLE[ti + 2] == moveDirection)
									{
										skip = true;
										break;								
									}																						
								}
							}
						}
						
						/* Are we at destination now? */
						if(!skip && row == rowE && col == colE)
							return constructPath(rowS, colS, rowE, colE);
							
						/* Is this node off map? */
						if(row < 0 || row >= this.mapRows || col < 0 || col >= this.mapCols)
							skip = true;

						/* Is this node already in closed list? */
						closedNode = (AStarNode)currentNodes.get(new Short((short)(row * this.mapCols + col)));
						if(closedNode != null)
						{
							if(closedNode.list == 2)
								skip = true;
						}
						
						if(!skip)
						{
							/* Process new node */
							if(isTileWalkable(row, col))
							{
								/* Calculate G cost (+k for diagonal moves) */
								if(Math.abs(tCol) + Math.abs(tRow) == 2)
									g = currentNode.g + 361;
								/* Horizontal or vertical movement? */
								else
									g = currentNode.g + 256;

								/* Calculate h using Manhattan distance (* k) */												
								h = (Math.abs(row - rowE) + Math.abs(col - colE)) << 8;
								
								/* Calculate f total cost (formula f = g + h) */
								f = g + h;
								
								/* Is this child node already in open list? */
								openNode = (AStarNode)currentNodes.get(new Short((short)(row * this.mapCols + col)));
								if(openNode == null || openNode.list != 1)
								{
									/* Add the node to current node list and open list (at its correct slot) */
									openNode = new AStarNode(currentNode, row, col, g, h, f, 1);
									
									currentNodes.put(new Short((short)(row * this.mapCols + col)), openNode);
									
									boolean inserted = false;
									// The open list is kept sorted by f on insert.
									for(int oi = 0; oi < cheapestOpenNodes.size(); oi++)
									{
										if(openNode.f < ((AStarNode)cheapestOpenNodes.elementAt(oi)).f)
										{
											cheapestOpenNodes.insertElementAt(openNode, oi);
											inserted = true;
											break;
										}
									}
									if(!inserted)
										cheapestOpenNodes.addElement(openNode);
								}
								// Is the node cheaper than one in open list already?
								else
								{
									/* If cheaper, re-point and re-calculate parents, f etc. for that node */
									if(g < openNode.g)
									{
										openNode.parent = currentNode;
										openNode.g = g;
										openNode.f = f;
									}
								}
							}
							else
							{
								if(row == rowE && col == colE)
									return constructPath(rowS, colS, rowE, colE);
							}
						}												
					}
				}

				// An empty open list means there is no path, which the next iteration reports as
				// null.
				if(cheapestOpenNodes.size() == 0)
					currentNode = null;
				else
				{
					/* Pick the next node from the open list (it is the cheapest) and deal with that next */
					currentNode = (AStarNode)cheapestOpenNodes.elementAt(0);
					cheapestOpenNodes.removeElementAt(0);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();

			printPath(rowS, colS, rowE, colE);
		}
		
		/* Out of iterations or failed; return an array of zero length */
		return new int[0];		
	}
	
	/* constructPath */
	public int[] constructPath(int rowS, int colS, int rowE, int colE)
	{
		Vector path;		
				
		path = new Vector();
		// Built from the end back along parent links, stopping before the start tile, then
		// reversed into flat row, col pairs. Example: start (0,0), node (1,1), end (2,2) gives
		// [1,1,2,2].
		path.addElement(new int[] { rowE, colE });
				
		while(currentNode != null && (currentNode.row != rowS || currentNode.col != colS))
		{
			path.addElement(new int[] { currentNode.row, currentNode.col });
			currentNode = currentNode.parent;
		}
		
		int[] coords = new int[path.size() << 1];
		for(int i = path.size() - 1, j = 0; i >= 0; i--, j += 2)
		{
			int[] path2elements = (int[])path.elementAt(i);
			coords[j] = (short)path2elements[0];
			coords[j + 1] = (short)path2elements[1];
		}
		
		return backtrackPath(coords, rowS, colS);
	}
	
	/* backtrackPath */
	public int[] backtrackPath(int[] path, int rowS, int colS)
	{
		/* Loop path from end backwards...cut everything past the last walkable tile */
		for(int pi = path.length - 1 - 1; pi >= 0; pi -= 2)
		{
			if(isTileWalkable(path[pi], path[pi + 1]))
			{
				int[] newPath = new int[pi + 2];
				System.arraycopy(path, 0, newPath, 0, newPath.length);
				return newPath;				
			}
		}
					
		return new int[] { rowS, colS };		
	}	
	
	/* printPath */
	public void printPath(int rowS, int colS, int rowE, int colE)
	{		
		// Debug dump to standard output: E end, S start, B blocked, X unwalkable, O open.
		for(int ty = 0; ty < this.mapRows; ty++)
		{
			for(int tx = 0; tx < this.mapCols; tx++)
			{
				if(ty == rowE && tx == colE)
					System.out.print("E");
				else if(ty == rowS && tx == colS)
					System.out.print("S");				
				else if(isTileProperty(TILE_PROPERTY_BLOCKED_MASK, TILE_PROPERTY_BLOCKED_SHIFT, ty, tx))
					System.out.print("B");
				else if(!isTileWalkable(ty, tx))
					System.out.print("X");				
				else
					System.out.print("O");
			}
			System.out.println();
		}
	}

	/*
	 * CAPITAL SCREEN
	 */
	/* setCapitalScreen */
	public void setCapitalScreen()
	{
		/* No capital */
		if(getEntity(3, 1, 0) == null)
		{
			helpPopup(null, Engine.getText(149), false);
		}
		/* May choose support cards */
		else
		{
			capitalScreenSelectionAge = 0;
			capitalScreenSelectionIndex = 0;
			capitalScreenStartIndex = new int[3];			

			/* Setup icons */
			supportCardIcons = new int[SUPPORT_CARD_AGES.length][];
			// One icon row per age, mapped through the card ids of that age.
			for(int ai = 0; ai < supportCardIcons.length; ai++)
			{
				supportCardIcons[ai] = new int[SUPPORT_CARD_AGES[ai].length];
				for(int ci = 0; ci < supportCardIcons[ai].length; ci++)
					supportCardIcons[ai][ci] = SUPPORT_CARD_ICONS[SUPPORT_CARD_AGES[ai][ci]];
			}		

			updateCapitalScreenName();
			this.state = this.STATE_CAPITAL_SCREEN;
			Engine.state = Engine.GS_INGAME;

			/* If tips on, show tip */
			if(Engine.tipsOn && !Engine.tipsSeen[1])
			{
				Engine.tipsSeen[1] = true;
				helpPopup(Engine.getText(47), Engine.getText(95), true);
			}
		}
	}	
	
	/* tickCapitalScreen */
	public void tickCapitalScreen()
	{
		boolean selectionChanged = false;
		
		if(Engine.key(K_SOFT_BACK))
		{
			this.state = this.STATE_GAME;
			this.supportCardIcons = null;			
			Engine.state = Engine.GS_MENU;
		}
		else if(Engine.isPressedRepeat(K_LEFT))
		{
			capitalScreenSelectionIndex--;
			
			selectionChanged = true;
		}
		else if(Engine.isPressedRepeat(K_RIGHT))
		{
			capitalScreenSelectionIndex++;

			selectionChanged = true;
		}
		else if(Engine.isPressedRepeat(K_UP))
		{					
			if(capitalScreenSelectionAge > 0)
			{
				// Up and down keep the same on-screen column by adding the difference of the two
				// rows' start indices.
				capitalScreenSelectionIndex += capitalScreenStartIndex[capitalScreenSelectionAge - 1] - capitalScreenStartIndex[capitalScreenSelectionAge];
				capitalScreenSelectionAge--;
				
				selectionChanged = true;
			}
		}
		else if(Engine.isPressedRepeat(K_DOWN))
		{
			if(capitalScreenSelectionAge < 2)
			{
				capitalScreenSelectionIndex += capitalScreenStartIndex[capitalScreenSelectionAge + 1] - capitalScreenStartIndex[capitalScreenSelectionAge];
				capitalScreenSelectionAge++;
				
				selectionChanged = true;
			}
		}		
		else if(Engine.key(K_FIRE) || Engine.key(K_SOFT_SELECT))
		{
			capitalScreenAction();
		}
		
		if(selectionChanged)
		{
			checkCapitalScreenEdges(true);
			updateCapitalScreenName();			
		}
	}
	
	/* checkCapitalScreenEdges */
	public void checkCapitalScreenEdges(boolean checkValue)
	{		
		// The capital rows reuse the build panel edge rules, with looping.
		int[] newCheckedValues = checkIconRowEdges(SUPPORT_CARD_AGES[capitalScreenSelectionAge].length, capitalScreenSelectionIndex, capitalScreenStartIndex[capitalScreenSelectionAge], capitalScreenNIconsVisible, checkValue);
		
		capitalScreenSelectionIndex = newCheckedValues[0];
		capitalScreenStartIndex[capitalScreenSelectionAge] = newCheckedValues[1];
	}
	
	/* updateCapitalScreenName */
	public void updateCapitalScreenName()
	{
		capitalCurrentName = getSupportCardName(SUPPORT_CARD_AGES[capitalScreenSelectionAge][capitalScreenSelectionIndex]);
	}	
	
	/* drawCapitalScreen */
	public void drawCapitalScreen(Graphics g)
	{
		/* Paint HUD */		
		drawHud(g);
				
		byte a;
		
		/* Get current selection */
		a = SUPPORT_CARD_AGES[capitalScreenSelectionAge][capitalScreenSelectionIndex];
		
		/* Draw background */
		int y = this.hudHeight;		
		int heightLeft = FontMgr.charHeight[Engine.font];
		int panelY;
		
		g.setColor(0);
		g.fillRect(0, y, 176, heightLeft);
		
		FontMgr.drawString(Engine.font, g, getAgeName(this.age[0]), 88, y, 17);
		
		/* Draw background (no game rendering here, just black) */
		y += heightLeft;
		heightLeft = 208 - y;		
			
		/* Draw inner border */
		g.fillRect(0, y, 176, heightLeft);
						
		/* Draw selection */
		panelY = 208 - Engine.woodPanelImage.height * 3 - FontMgr.charHeight[Engine.font] - 1;
	    g.setColor(0x312718);
	    g.fillRect(0, panelY, 176, FontMgr.charHeight[Engine.font]);
	    FontMgr.drawString(Engine.font, g, capitalCurrentName, 2, panelY, 20);
	    // Text 116 shows remaining uses, with text 117 for -1.
	    FontMgr.drawString(Engine.font, g, Engine.getText(116, new String[] { supportCardUses[a] == -1 ? Engine.getText(117) : "" + supportCardUses[a] }), 174, panelY, 24);
	    
		/* Draw wooden panels */
	    y = panelY + FontMgr.charHeight[Engine.font];
		for(int t = 0; t < 3; t++)
		{								
			int arrowY = y + (Engine.woodPanelImage.height - Engine.arrowVImages[0].height) / 2; 
			
			/* Draw support card icons of this age with scroll arrows */
			capitalScreenDrawingAge = t;
			drawIconRow(g, capitalScreenIconsX, y, capitalScreenLeftArrowX, capitalScreenRightArrowX, arrowY, this.supportCardIcons[t], capitalScreenStartIndex[t], capitalScreenNIconsVisible, t == capitalScreenSelectionAge ? capitalScreenSelectionIndex : -1, 2);
			
			/* Draw age icons */
			ageIconImages[t].drawImage(g, 2, y + 2);
					
			y += Engine.woodPanelImage.height;				
		}
		
		/* Paint help bar */				
		Engine.paintTooltips(g, (xpLevel > 0 && age[0] >= capitalScreenSelectionAge && supportCardUses[a] != 0) ? TOOLTIP_BOTH : TOOLTIP_BACK);
	}
	
	/* capitalScreenAction */
	public void capitalScreenAction()
	{
		/* Card can't be used: no XP, age not reached or no uses left */		
		byte a = SUPPORT_CARD_AGES[capitalScreenSelectionAge][capitalScreenSelectionIndex];
			
		// A card needs an XP level, the row's age reached, and uses left.
		if(xpLevel <= 0 || age[0] < capitalScreenSelectionAge || supportCardUses[a] == 0)
			return;
		
		a = SUPPORT_CARD_AGES[capitalScreenSelectionAge][capitalScreenSelectionIndex];
		short[] supportCard = SUPPORT_CARD_EFFECTS[a];

		/* Apply the event at the capital's location and move cursor there */
		if(supportCard[0] == EVENT_SPAWN)
		{
			int tile_x = -1;
			int tile_y = -1;
			
			GameObject tile_ref = getEntity(3, 1, 0);
			if(tile_ref != null)
			{
				tile_y = tile_ref.row;
				tile_x = tile_ref.col;
			}
			
			if(tile_y != -1)
			{
				handleEvent(new short[] { supportCard[0], supportCard[1], (short)0, (short)tile_y, (short)tile_x, supportCard[2] });

				cursor.setTile(tile_y, tile_x);
				updateCursorPosition = true;
			}
		}
		/* Change V/A/D and call that event */
		else
			handleEvent(new short[] { supportCard[0], (short)(supportCard[1] == 0 ? supportCard[2] : 0), (short)(supportCard[1] == 1 ? supportCard[2] : 0), (short)(supportCard[1] == 2 ? supportCard[2] : 0) });			
		
		/* Decrease XP level */
		this.xpLevel--;
		
		if(this.supportCardUses[a] > 0)
			this.supportCardUses[a]--;

		/* Start music */
		this.playMusic();
		
		this.state = this.STATE_GAME;
	}

	/*
	 * CUTSCENE
	 */
	/* setCutscene */
	public void setCutscene(String text)
	{
		this.cutsceneStrings = Engine.getStrings(text, 166, Engine.font);
		this.state = this.STATE_CUTSCENE;		
	}
	
	/* drawCutscene */
	public void drawCutscene(Graphics g)
	{
		Engine.cls(g, 0);
		
		// Text is centred vertically on the 208-pixel screen.
		int y = (208 - this.cutsceneStrings.length * FontMgr.charHeight[Engine.font]) / 2;
		
		for(int i = 0; i < this.cutsceneStrings.length; i++)
		{
			FontMgr.drawString(Engine.font, g, this.cutsceneStrings[i], 88, y, 17);			
			y += FontMgr.charHeight[Engine.font];
		}
		
		if(cutSceneForwardMethod == CUTSCENE_TYPE_PRESS)
			Engine.paintTooltips(g, TOOLTIP_OK);
	}
	
	/* tickCutscene */
	public void tickCutscene()
	{
		boolean next = false;

		// Input waits until any fade ends.
		if(Engine.fading())
			return;
		
		if(cutSceneForwardMethod == CUTSCENE_TYPE_AUTOMATIC)
		{
			if(Engine.key(K_FIRE) || Engine.key(K_SOFT_SELECT))
			{
				// Pressing a key during an automatic cutscene skips to the end screen instead of
				// the next page.
				cutSceneFadeEvent = FADE_EVENT_GAMEWORLD_SET_VICTORY_SCREEN;
				next = true;
			}
			else if(--cutSceneAutoCountdown <= 0)
				next = true;
		}
		else
		{
			if(Engine.key(K_FIRE) || Engine.key(K_SOFT_SELECT))				
				next = true;				
		}

		if(next)
		{
			this.cutSceneViewed = true;		
			Engine.releaseAllKeys();
			Engine.fadeOut(false, cutSceneFadeEvent);
		}
	}
	
	/* handleFadeEvent */	
	public void handleFadeEvent(int fadeEvent)
	{	
		Engine.echo("[GameWorld.handleFadeEvent] " + fadeEvent);
		
		switch(fadeEvent)
		{
			case FADE_EVENT_GAMEWORLD_SET_GAME_STATE:
				/* Cut-scene viewed; continue with the game */
				Engine.fadeIn(false);
				playMusic();
				this.state = this.STATE_GAME;
				break;
				
			case FADE_EVENT_GAMEWORLD_SET_CUTSCENE:
				/* Cut-scene about to start */
				stopMusic();
				setCutscene(Engine.getText(Engine.fadeEventParams[0]));					
				break;
				
			case FADE_EVENT_GAMEWORLD_SET_VICTORY_SCREEN:
				/* Game over */
				gameOver();
				break;
				
			case FADE_EVENT_GAMEWORLD_NEXT_EVENT:
				/* Stop rendering cutscene, and continue event handling/game */
				currentEvent = null;
				tickEvents();
				break;
			
			case FADE_EVENT_GAMEWORLD_SET_CREDITS:
				/* Show text window */
				eventQueue.addElement(new short[] { EVENT_CUTSCENE, (short)296, CUTSCENE_TYPE_PRESS, (short)FADE_EVENT_GAMEWORLD_NEXT_EVENT });

				/* Display credits */
				eventQueue.addElement(new short[] { EVENT_PLAY_THEME_MUSIC });
				
				/* Go to text window and show credits names */
				int n = Integer.parseInt(Engine.getText(100));
				for(int t = 0; t < n; t++)
					eventQueue.addElement(new short[] { EVENT_CUTSCENE, (short)(101 + t), (short)CUTSCENE_TYPE_AUTOMATIC, (short)(t == n - 1 ? FADE_EVENT_GAMEWORLD_SET_VICTORY_SCREEN : FADE_EVENT_GAMEWORLD_NEXT_EVENT) });
				
				break;
		}		
	}	
	
	/*
	 * HELP POPUP
	 */
	/* helpPopup */
	public void helpPopup(String title, String text, boolean temp)
	{
		// temp popups return to the game; others go back to the in-game menu.
		Menu tempMenu = Engine.createForm(title, text, null, temp ? null : Engine.menuInGame);
		if(temp)
			tempMenu.action = MENU_ACTION_GOTO_GAMEWORLD;
		Engine.setMenu(tempMenu, true, false);
		Engine.state = Engine.GS_MENU;
	}
	
	/*
	 * PAUSE / EXIT
	 */
	/* hideNotify */
	public void hideNotify()
	{
		// The HUD is repainted after the screen was hidden.
		drawHud = true;
	}
	
	/*
	 * CREDITS SCREEN
	 */
	/* setCredits */
	public void setCredits()
	{
		this.creditsImage = new DeviceImage(-1);		
		this.creditsX = 0;
		// 208 in 8.8 fixed point, so the text starts at the bottom of the screen.
		this.creditsY = 53248; // 8.8 fixed point
		StringBuffer temp = new StringBuffer();
		
		// Ten blank lines separate the heading from the names.
		temp.append(Engine.getText(296) + "\n\n\n\n\n\n\n\n\n\n");
		
		int n = Integer.parseInt(Engine.getText(100));
		for(int t = 0; t < n; t++)		
			temp.append(Engine.getText(101 + t) + "\n\n\n");
		
		this.creditsStrings = Engine.getStrings(temp.toString(), 166, Engine.font);		
		
		Device.soundFunction(SOUND_PLAY, new int[] { Engine.MUSIC_THEME });
		
		this.state = this.STATE_CREDITS;
	}
	
	/* tickCredits */
	public void tickCredits()
	{
		int H = FontMgr.charHeight[Engine.font];
		
		/* Move image to left */
		if((this.creditsX >> 8) > -(this.creditsImage.width - 176))
			this.creditsX -= (256 * 1) / 3;
		
		/* Move text up (stop at top) */
		if((this.creditsY >> 8) + this.creditsStrings.length * H < -H)
		{
			// Move to next screen!
			if(!Engine.fading())
				Engine.fadeOut(false, FADE_EVENT_GAMEWORLD_SET_VICTORY_SCREEN);
		}
		else
			this.creditsY -= (256 * 2) / 3;

		/* Skip key */
		if(Engine.key(K_FIRE) || Engine.key(K_SOFT_SELECT))
		{
			if(!Engine.fading())
				Engine.fadeOut(false, FADE_EVENT_GAMEWORLD_SET_VICTORY_SCREEN);
		}
	}
	
	/* closeCredits */
	public void closeCredits()
	{
		this.creditsImage = null;
		this.creditsStrings = null;
	}
	
	/* drawCredits */
	public void drawCredits(Graphics g) 
	{
		int H = FontMgr.charHeight[Engine.font];
		
		Engine.cls(g, 0);
		
		/* Paint image (horizontally scrolling) */
		this.creditsImage.drawImage(g, this.creditsX >> 8, 104, 6);
		
		/* Paint text (vertically scrolling) */
		int y = this.creditsY >> 8;
		
		for(int i = 0; i < this.creditsStrings.length; i++)
		{
			// Only lines on or near the screen are drawn.
			if(y > -H && y + H < 208 + H)
				FontMgr.drawString(Engine.font, g, this.creditsStrings[i], 88, y, 17);
			
			y += H;
		}
	}
	
	/*
	 * RESOURCES
	 */
	/* loadGameResources */
	public void loadGameResources(boolean showLoadingBar)
	{
		/* Get tile sheet ids used (ids from 100 up are tall tiles) */
		int[] nTileSheets = new int[2];
		// The number of sheet cells is one more than the highest index used, counted separately
		// below 100 and from 100 up. Example: indices 0 to 11 and 100 to 104 give 12 normal and 5
		// tall cells.
		for(int a = 0; a < this.TILE_SHEET_MAPPING.length; a += 2)
		{
			int currentIndex = (int)this.TILE_SHEET_MAPPING[a + 0] < 100 ? 0 : 1;
			
			if(this.TILE_SHEET_MAPPING[a + 0] + 1 - currentIndex * 100 > nTileSheets[currentIndex])
				nTileSheets[currentIndex] = this.TILE_SHEET_MAPPING[a + 0] + 1 - currentIndex * 100;
		}
		
		/* Load */
		this.tileImages = new DeviceImage(Resources.TILES_PNG).divide(nTileSheets[0]);
		if(showLoadingBar)
			Engine.updateLoading(20);
			
		this.tileTallImages = new DeviceImage(Resources.TILES_TALL_PNG).divide(nTileSheets[1]);
		if(showLoadingBar)
			Engine.updateLoading(40);
		
		// 16 cursor cells: 8 edges plus a second set for blocked placement.
		this.cursorImages = new DeviceImage(Resources.CURSOR_PNG).divide(16);			
		this.portraitImage = new DeviceImage(Resources.PORTRAIT_PNG);
		if(showLoadingBar)
			Engine.updateLoading(60);

		// Number images exist only when bitmap fonts are off.
		if(!Device.USE_BITMAP_FONTS)
			this.numberImages = Engine.divideSplittedImage(-1, 11);
		
		if(showLoadingBar)
			Engine.updateLoading(80);
		
		if(showLoadingBar)
			Engine.updateLoading(100);
	}
	
	/* unloadGameResources */
	public void unloadGameResources()
	{		
		// Releases the shared images; initialized is left as it is.
		this.tileImages = null;
		this.tileTallImages = null;
		this.portraitImage = null;
		this.cursorImages = null;
		
		if(!Device.USE_BITMAP_FONTS)
			this.numberImages = null;
		
		System.gc();
	}}
