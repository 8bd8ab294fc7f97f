import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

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
	public static byte[][] UNIT_STRONG_AGAINST;
	public static byte[] UNIT_ATTACK_CATEGORY;
	public static byte[] UNIT_PRODUCTION_STACKS;
	public static byte[] UNIT_SPRITES;
	public static byte[] UNIT_SPRITE_DEATHS;
	public static short[] BUILDING_HIT_POINTS;
	public static byte[][] BUILDING_TILES_DISCOVERY;
	public static byte[][] BUILDING_TILES_COLONIAL;
	public static byte[] BUILDING_EXITS;
	public static byte[] BUILDING_VIEW_DISTANCE;
	public static byte[] BUILDING_ATTACK_POINTS;
	public static byte[][] BUILDING_PANEL_ICONS;
	public static byte[] BUILD_ICON_TYPES;
	public static byte[] BUILD_ICON_AGES;
	public static short[][] BUILD_ICON_RESOURCES;
	public static byte[] BUILDING_TYPE_TO_ATTACK_CATEGORY_MAPPING;
	public static byte[] BUILD_ICON_TO_UPGRADE_LEVEL_MAPPING;
	public static short[] AGE_BUILD_TIMES;
	public static short[] UPGRADE_BUILD_TIMES;
	public static byte[] BUILD_ICON_TO_RESOURCE_MAPPING;
	public static byte[] TILE_TO_RESOURCE_MAPPING;
	public static short[] TILE_RESOURCE_AMOUNT;
	public static byte[] TILE_RESOURCE_TO_TILE_REGULAR_MAPPING;
	public static byte[] TILE_WALKABLE;
	public static byte[] TILE_UNWALKABLE;
	public static int[] CURSOR_MOVEMENT_DIRECTIONS_NORMAL;
	public static int[] CURSOR_MOVEMENT_DIRECTIONS_DIAGONAL;
	public static byte[] CROWDED_TILE_OFFSETS;
	public static byte[] SUPPORT_CARD_ICONS;
	public static short[][] SUPPORT_CARD_EFFECTS;
	public static byte[][] SUPPORT_CARD_AGES;
	public static short[][][] MISSIONS;
	public static byte[] MISSION_MAPS;
	public static byte[][] MISSION_START_AGES;
	public static int[] MISSION_BUILD_ICONS;
	public static byte[] MAPS_N_PLAYERS;
	public static int[] LEVEL_RESOURCES;
	public static byte[] CURSOR_EDGE_PAINT_OFFSETS;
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
	public static int[][] SPRITE_RESOURCES;
	public static byte[] GRASS_RANDOM;
	public static byte[] GRASS_SAND_RANDOM;
	public static byte[] RUINS_RANDOM;
	public static byte[] RESOURCE_TILES;
	public static byte[] BUILD_ICONS_MAPPING;
	public static byte[] TILE_SIZE_OFFSET;
	public static byte[] SELECTION_CIRCLE_DIMENSIONS;
	public static short[] MANIPULATION_MAPPING;
	
	public static boolean initialized;	// graphics and data loaded already?
	
	public int state;
	public int STATE_GAME 					    = 0;		// When the game world is running
	public int STATE_CAPITAL_SCREEN				= 1;		// When the "capital screen" has been activated
	public int STATE_CUTSCENE					= 2;		// When a cutscene movie is playing
	public int STATE_CREDITS					= 3;		// When the credits/brag screen is shown after the end of a game
	
	// rendering variables
	public int viewY;					// top-most pixel eligible for rendering objects at (pixel)
	public int viewHeight;				// height of view at (pixels)
	public int mapViewX, mapViewY;		// camera top-left coords of player's view on the map (pixels)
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
	public boolean drawHud = true;
	
	// status message variables
	public int statusHeight;
	
	// build panel variables
	public boolean showBuildingPanel;			// show part of the hud depicting the possible building actions?
	public int buildPanelSelectedIndex;			// build panel index of the selected building type
	public int selectedBuildingType = -1;		// type of building currently selected
	public GameObject selectedBuildingObject;	// building counter-part of building type currently selected
	public boolean buildPanelQueue;				// part of the build panel showing items built?
	public int currentBuildingType = -1;		// type of building currently building a unit/upgrade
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
	public int buildPanelNameXCountdown;		// current x speed of build panel name when scrolling
	public boolean razeConfirmation;			// raze icon has been clicked once?
	public boolean showBuildIconDescription;	// show the description of the selected build icon?
	public int showBuildIconDescriptionCountdown;	// timer for showing the description
	public String[] buildIconDescriptionStrings;	// rows of the description
	public int buildIconDescriptionHeight;			// for text
	
	// map variables
	public int level;
	public byte[] mapData;			// Map values
	public byte[] mapDataPerceived;	// Every tile value which had been perceived by anyone
	public int[] mapPropertyData;
	public boolean[] mapPropertyBuildingPercieved; // Percieved state of building 
	public int mapRows;				// All the map rows
	public int mapCols;				// All the map cols
	public int mapWidth;			// Width of map in pixels (w/o isometric offset)
	public int mapHeight;			// Height of map in pixels (w/o isometric offset)
	public static int tileWidthIsometric;	// Isometric tile width in pixels
	public static int tileHeightIsometric;	// Isometric tile height in pixels
	public static int tileWidthSmallIsometric;	// Isometric tile width in pixels (small tiles)
	public static int tileHeightSmallIsometric;	// Isometric tile height in pixels (small tiles)
	public byte[][] objectLayers;	// Object layers of tiles
	
	// map cache variables
	public static final int MAP_CACHE_ROWS = 8;
	public static final int MAP_CACHE_COLS = 8;
	public Image[] mapCacheImages;	// The mapcache images are used as rendertarget by the painter
	public int mapCacheSectionWidth;	// Width of mapcache sections
	public int mapCacheSectionHeight;	// Height of mapcache sections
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
	public int mapXOffset;						// Offset between view top-left and isometric top most pixel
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
	public GameObject[] objects;		// all the objects in the game world
	public GameObject[][] objectsPerSide;	// each tribe has different objects
	public GameObject[][] units;
	public GameObject[][] buildings;
	public Vector[] selectedUnits;		// selected units (this frame/this moment)
	public GameObject flagSprite;		// instance used for flagpoles
	public Vector objectsToAdd = new Vector(); // objects to spawn/respawn
	public Vector objectsToRemove = new Vector(); // objects to kill
	public byte[][] formationOffsets1;
	public byte[][] formationOffsets2;
	
	// cursor
	public GameObject cursor;			// cursor object, represents cursor position on map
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
	public short[][] resources;	// Current, max, and income of wood, food, and gold
	
	// statistics for the current sides
	public int xpPoints;		// xp points
	public int xpLevel;			// xp level
	public int[] housing;		// current housing
	public int[] housingMax;	// max housing
	
	// statistics for all game objects
	public final int playerSide = 0;
	public int[] nUnits;				// Number units for each tribe
	public int[] nBuildings;			// Number buildings for each tribe
	public int[] age;	// Age for each tribe
	public int xpPointsDisplay;				// xp points as visualized for the player's side
	public byte[] nBuildingsPerType;
	public byte[] nUnitsPerType;
	public byte[][] upgrades;				// upgrades in progress (progress is at byte 1, type at byte 0)
	
	public boolean[] hasTownCenter;
	
	public int gameTime;						// used for triggers
	public short[] statistics = new short[9];	// numbers carried over from a previous mission
	public Vector objectives = new Vector();	// objectives for the current mission
	public Vector eventQueue = new Vector();	// Queue to handle events (messages + cutscenes for mission)
	public short[] currentEvent;			// current event
	public int eventDialogStartIndex;		// start index for line of text when printing it to screen
	public int eventDialogHeight;			// row height for the dialog text
	public int eventDialogNVisible; 		// number of rows of text to be visible at once
	public int eventDialogBlockCountdown;	// custom timer to allow the user to see the rest of the dialog
	public String[] eventDialog;			// current dialog text to display to the user
	public GameObject eventFocusSavedObject;// saved object when the event starts, so that it can return after the event has ended
	public GameObject eventObject;			// object associated with the event, if any
	
	// Message queue
	public Vector messageQueue = new Vector();
	public Vector messageDataQueue = new Vector();
	public String[] message;	// Current message (broken into rows)
	public int messageCountdown;	// times message is visible
	public int messageRow = -1;			// map row the object who spawned the message is at
	public int messageCol = -1;			// map col the object who spawned the message is at
	public GameObject messageObject;	// object who spawned the the message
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
	public int canBuildCountdown;		// visual period to show the question mark sign when demands for building cant be met
	public boolean updateCursorPosition; // update cursor objects position and screen/map coord attributes if needed
	
	// variable which remembers which track is currently being played
	public int musicIndex;
	
	// this data is used in relation to saving/loading positions
	public static boolean keepPositions;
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
	public int nRevolutionsLeftThisTick;
	
	// pathfinding
	public int currentPathIndex;
	public int savedPathIndex = 0;
	Vector vSources = new Vector();
	Vector vFromTo = new Vector();
	Vector vCurrentNodes = new Vector();
	Vector vCheapestNodes = new Vector();
	Vector vNodes = new Vector();
	Vector vSourcesPlayer = new Vector();
	Vector vFromToPlayer = new Vector();
	Vector vSourcesEnemy = new Vector();
	Vector vFromToEnemy = new Vector();
	public AStarNode currentNode;
	public Vector cheapestOpenNodes;
	public Hashtable currentNodes;
	public byte[] currentFromTo;
	public static final int SURROUNDED_UNWALKABLE = 0;
	public static final int SURROUNDED_UNWALKABLE_AND_BLOCKED = 1;
	
	// capital screen
	public int capitalScreenSelectionAge;
	public int capitalScreenSelectionIndex;
	public int[] capitalScreenStartIndex;
	public int capitalScreenNIconsVisible;
	public String capitalCurrentName;
	public int capitalScreenLeftArrowX;
	public int capitalScreenRightArrowX;
	public int capitalScreenIconsX;
	public int[][] supportCardIcons;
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
		Engine.showMap = false;
		
		Engine.echo("[GameWorld.<init>] " + Engine.gameCurrentMode);
		Engine.trace = "GameWorld.<init> Start";
		
		Engine.instance.gameWorld = this;
		
		GameObject.currentId = 0;	// start new world generation
		
		GameObject.gameWorld = this;
		
		Engine.updateLoading(10);
		
		// image loading
		if(!initialized)
		{
			loadGfx();
			
			Engine.updateLoading(40);
			
			// load some default values
			loadData();
			
			// don't need any more resources at this point
			ResourceMaster.closeResource();
			
			Engine.updateLoading(70);
			
			initialized = true;
		}
		
		initUIValues();
		
		tallTiles = new Vector();
		
		Device.soundFunction(4);
		
		Engine.updateLoading(80);
		
		if(saveData != null)
			load();
		else
		{
			setDefaultValues();
		
			if(Engine.gameCurrentMode == 1)
			{
				loadMap(Engine.gameCurrentMap);
				loadObjectLayer(0);
				eventQueue.addElement(new short[] {7, 300, 300, 300});
				eventQueue.addElement(new short[] {2, 2, 233});
				eventQueue.addElement(new short[] {4, 0});
			}
			else
			{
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
				int i = 1;
				if(Engine.gameCurrentMode == 0)
				{
					// insert the tip right after the first event of type 10
					for(int j = 0; j < eventQueue.size(); j++)
					{
						short[] event = (short[]) eventQueue.elementAt(j);
						if(event[0] == 10)
						{
							i = j + 1;
							break;
						}
					}
				}
				
				eventQueue.insertElementAt(new short[] {0, 98, 1, 88}, i);					
			}
		
			Engine.firstPlay = false;
		}
		
		Engine.updateLoading(95);
		
		buildIconsEnabled = Engine.gameCurrentMode == 1 ? Integer.MAX_VALUE : MISSION_BUILD_ICONS[Engine.gameCurrentMission];
		
		// stare at cursor object
		focusedObject = cursor;
		scrollView(true);
		
		// run events within one tic, just to be sure
		tickEvents();

		Engine.updateLoading(100, true);
		
		musicIndex = 1 + (Engine.gameCurrentMode == 1 ? Engine.rndPositive(3) : Engine.gameCurrentMission % 3);
		
		Engine.trace = "GameWorld.<init> End";
		
		Engine.debugMode = -1;
	}
	
	
}
