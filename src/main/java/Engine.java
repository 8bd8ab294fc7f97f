/*
 * Runs a MIDP game canvas. The constructor starts one thread that loops tick, repaint and sleep at
 * roughly one frame per 50 ms, and the static state field chooses which screen's tick and paint
 * run. Start-up goes through app init, an optional language menu, the sound question, brand
 * images, the splash and the main menu, and each step is started by a completed fade calling
 * handleFadeEvent. Key presses arrive on the platform's event thread as bit masks in keysPressed
 * and keyLatch, which tick code then consumes. Loading-screen, fade and menu state is static and
 * shared with GameWorld. Settings and save slots persist in one record store through saveRMS and
 * loadRMS.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class Engine extends Device implements Constants, Runnable, CommandListener
{
	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Scaling, sound and team constants
    //
	//--------------------------------------------------------------------------------------------------------------------------------
	public static final int		GFX_SIZE_SMALL					= 0;
	public static final int		GFX_SIZE_MEDIUM					= 1;
	public static final int		GFX_SIZE_LARGE					= 2;

	// percentages used by scale(), 'd' (100) means unscaled
	public static final char[]	SCALE_VALUES					= { 'C', 'd', '\u0096' };

	/**
	 * Ids passed to soundFunction inside the int array of SOUND_PLAY; MUSIC_THEME is started on
	 * the splash and when a game world is closed back to the menus.
	 */
	public static final int		MUSIC_THEME						= 0;
	public static final int		MUSIC_INGAME_1					= 1;
	public static final int		MUSIC_INGAME_2					= 2;
	public static final int		MUSIC_INGAME_3					= 3;
	public static final int		SOUND_WEAPON_CLANG				= 4;
	public static final int		SOUND_WEAPON_CLANG_2			= 5;
	public static final int		SOUND_MUSKET					= 6;
	public static final int		SOUND_MUSKET_2					= 7;
	public static final int		SOUND_CANNON					= 8;
	public static final int		SOUND_CANNON_2					= 9;
	public static final int		SOUND_PRODUCE_UNIT				= 10;
	public static final int		SOUND_BURNING					= 11;
	public static final int		SOUND_SOUND_ON					= 12;

	public static final String	TEAM_CHARACTER_PLAYER			= "]";
	public static final String	TEAM_CHARACTER_CPU_RED			= "$";
	public static final String	TEAM_CHARACTER_CPU_GREEN		= "_";

	// key sequence that opens the cheat menu from the main menu
	public static final int[]	CHEAT_MODE_KEYS					= { K_LEFT, K_RIGHT, K_LEFT, K_LEFT, K_RIGHT, K_RIGHT, K_LEFT, K_LEFT, K_LEFT, K_RIGHT, K_RIGHT, K_RIGHT, K_0 };
	/**
	 * Position reached in CHEAT_MODE_KEYS; tick advances it on each matching key and resets it to
	 * 0 on a mismatch or after the 13th key opens the cheat menu.
	 */
	public static int			cheatKeyIndex;

	/**
	 * Toggled from both the debug menu and the cheat menu; the cheat toggle also asks gameWorld to
	 * re-sort its objects.
	 */
	public static boolean		showMap;
	/**
	 * When set, initMissionsMenu lists every entry of GameWorld.MISSIONS and initCampaignMenu
	 * offers mission select whatever gameUnlockedMission holds.
	 */
	public static boolean		unlockAllMissions;

	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Start globals
    //
	//--------------------------------------------------------------------------------------------------------------------------------
    private boolean     resumeSound;
	/**
	 * Checked by run() before each tick; when set, handleEvent() clears it, drops latched keys and
	 * switches to the pause screen.
	 */
	public  static      boolean     handleEvent;
	/**
	 * Loop condition of run(); exit() clears it, after which run() stops sound and destroys the
	 * MIDlet.
	 */
	public  static      boolean     running;
	/**
	 * While set, run() skips both tick and paint but keeps sleeping, so the game is frozen without
	 * ending the thread.
	 */
	public  static      boolean     hideNotify;
    public  static      Display     display;
    public  static      Main        parent;
    public  static      Engine      instance;                // record a reference to this instance
	/**
	 * Shared generator behind rnd and rndPositive.
	 */
	public  static      Random      random                  = new Random();
    private static long lastTick;

	public static final int EVENT_NONE								= 0;
	public static final int EVENT_FORCE_SOUND						= 1;
	public static final int EVENT_SHOW_PAUSE_SCREEN					= 2;
	public static final int EVENT_SHOW_PAUSE_SCREEN_THEN_FORCE_SOUND	= 3;

	/**
	 * Sound id replayed when leaving the pause screen; -1 means nothing is resumed.
	 */
	public static int		lastSound			= -1;
	public static boolean	vibrateOn			= false;
	public static boolean	soundOn				= true;
	public static boolean	tipsOn				= true;
	public static boolean	cursorNormal		= true;
	/**
	 * Persisted as the first boolean of the settings record.
	 */
	public static boolean	firstPlay			= true;

	public GameWorld		gameWorld;

	/**
	 * Frame counter incremented once per game tick; bit 2 of it drives the blinking prompts on the
	 * splash and loading screens, off for four ticks and on for four.
	 */
	public static int		tick;
	/**
	 * Time the current brand image appeared, truncated to int; tickBrand compares it with the
	 * clock truncated the same way against BRAND_DELAY.
	 */
	private int				brandStartTime;

	/**
	 * FontMgr font id used for all text; setSoundEnable switches it to 1 when bitmap fonts are not
	 * in use.
	 */
	public static int		font				= 0;

	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Start images
    //
	//--------------------------------------------------------------------------------------------------------------------------------
	public static DeviceImage[] tipsImages;
	/**
	 * Two frames each, cut from single images in initApp; arrowVImages[0] is drawn above menu
	 * content and arrowVImages[1] below it.
	 */
	public static DeviceImage[] arrowHImages;
	public static DeviceImage[] arrowVImages;
	
	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Start commands
    //
	//--------------------------------------------------------------------------------------------------------------------------------
	public static Command commandSoft1;
	public static Command commandSoft2;

	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Game states
    //
	//--------------------------------------------------------------------------------------------------------------------------------
	public static final int GS_UNUSED                           = -1;

	public static final int GS_INIT_APP   						=  0;	// Initialize app

	public static final int GS_SPLASH   						=  2;	// Splash screen (press any key to continue)

	public static final int GS_PAUSE                            =  4;   // pause screen
	/**
	 * Shows one brand image at a time until a select key or BRAND_DELAY moves to the next.
	 */
	public static final int GS_BRAND     						=  5;

	public static final int GS_MENU     						= 10;	// in-menu

	public static final int GS_DEMO     						= 30;	// demo

	public static final int GS_CLOSE_GAMEWORLD 					= 40;   // Close game world

	public static final int GS_INGAME     						= 100;	// in-game

	/**
	 * Current screen; tick and paint switch on it. It stays GS_UNUSED until run() sets
	 * GS_INIT_APP.
	 */
	public static int       state                               = GS_UNUSED;
    /**
     * State saved by handleEvent() when pausing and restored by the first key press on the pause
     * screen.
     */
    public static int       pauseState;

	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Painting related globals
    //
	//--------------------------------------------------------------------------------------------------------------------------------
    private static          boolean	isPainting;

	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Menu globals
    //
	//--------------------------------------------------------------------------------------------------------------------------------
	public static  Menu closeGameWorldMenu;

	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Game values
    //
	//--------------------------------------------------------------------------------------------------------------------------------
	public static int		gameCurrentMode;            // 0: campaign, 1: skirmish
    public static int		gameCurrentMissionMode;     // 0: new campaign, 1: mission select

	// All game settings are set either from the menu or from a loaded saved game
    public static int		gameCurrentMission;         // holds value of menu option
    /**
     * Map id taken from an even entry of GameWorld.MAPS_N_PLAYERS when a skirmish map is picked;
     * gameCurrentMapMaxPlayers is the odd entry after it.
     */
    public static int		gameCurrentMap;
    public static int		gameCurrentMapMaxPlayers;
    /**
     * Number of sides in play, side 0 being the player; the debug and cheat resource loops treat
     * indices 1 and up as computer sides.
     */
    public static int		gameCurrentNSides;
    public static int		gameCurrentDifficulty;
	/**
	 * Highest mission index listed in the missions menu, stored as one byte in the settings
	 * record.
	 */
	public static int		gameUnlockedMission;

	/**
	 * Skirmish sets this to {0, 1} and takes gameCurrentNSides from its length.
	 */
	public static byte[]	gameCurrentTeams;

	/**
	 * Written and read with writeBooleanArray and readBooleanArray, so loading settings replaces
	 * this array with the stored one, or with null if the stored length was -1.
	 */
	public static boolean[] tipsSeen                 = new boolean[2];

	//-----------------------------------------------------------------------------------------------------------
	//
	// 	Fade globals
	//
	//-----------------------------------------------------------------------------------------------------------
	public  static boolean  startingCampaignMission; // set while a campaign mission is being loaded
	
	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Start game variables
    //
	//--------------------------------------------------------------------------------------------------------------------------------
	// images
	public static DeviceImage demoLogoImage;			// shown behind demo menus

	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Start debug timing globals
    //
	//--------------------------------------------------------------------------------------------------------------------------------
	public static int	debugTick;
    /**
     * Milliseconds spent in tick() and in doRepaint() during the last frame; debugPaint keeps its
     * old value on frames where skipPaint is set.
     */
    public static int   debugPaint;

    /**
     * Start of the current FPS sampling window; run() sets it on the first frame after
     * debugFramesRendered returns to 0.
     */
    private long        debugStartFPSTime;
    private int         debugFramesRendered;
    /**
     * Frames per second over the last window of just over 6 seconds, as frames divided by
     * FPS_RECALC.
     */
    private int         debugAvgFPS;
    private static final int FPS_RECALC = 6;

	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	End debug timing globals
    //
	//--------------------------------------------------------------------------------------------------------------------------------
	public Engine(Main p)
    {
        // The static instance, parent and display are set before the thread starts, because run()
        // and static helpers such as doRepaint reach the canvas through them.
        parent	= p;
        instance = this;
		display = Display.getDisplay(p);
		display.setCurrent(this);
		Thread thread = new Thread(this);
		
        initDebugVariables();

		// Started last so the debug tables filled by initDebugVariables exist before the first
		// tick reads them.
		thread.start();
	}

    public  boolean     skipPaint;

	Image offScreen = null;

	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Start DEBUG variables
    //
	//--------------------------------------------------------------------------------------------------------------------------------
    private void initDebugVariables()
    {
        // debugging menu
        DEBUG_NAMES = new String[] { "Toggle map reveal", "Edit mode", "Give player resources", "Give AI resources", "Instant win", "Instant defeat",
									 "Advance player age", "Advance AI age", "Toggle all missions", "Ai info", "AI params",
									 "General info", "Memory", "Map cache borders", "Fps", "Dsst", "Slow motion", "Fast forward", "Toggle force no cache", "Kill all enemies", "Toggle base tiles", "Toggle tall tiles" };

        // Names and values are parallel arrays indexed by the DEBUG_AI_ constants; the values are
        // int copies of AI's fields taken once here, and the AI params screen changes these array
        // entries, not AI's fields.
        DEBUG_AI_NAMES = new String[] { "Update interval", "Resource per settler", "Max settlers per resource", "Stage duration",
                                        "Defense", "Starting outposts", "Outposts per stage", "Outpost check interval", "Random attack", "Random attack decrease" };

        DEBUG_AI_VALUES = new int[] { AI.updateInterval, AI.nResourcesPerSettler, AI.nMaxSettlersPerResource, AI.nTicksPerStage,
                                      AI.nDefenseUnits, AI.nStartOutposts, AI.nOutpostsPerStage, AI.outpostBuildCheckInterval,
                                      AI.randomAttackPercentage, AI.randomAttackDecrease };

        // 88 samples each for the memory and FPS graphs; paint draws one vertical line per sample,
        // so each graph is 88 pixels wide.
        debugMemory = new int[88];

        // Upper bound of the memory graph is the heap size at start-up; debugMemoryMin supplies
        // the lower bound.
        debugMemoryMax = (int) Runtime.getRuntime().totalMemory();
        debugFps = new int[88];
    }
    
    public static String        debugTimeStamp                      = null;

    /**
     * While true, the debug menu is drawn over the screen and tick() skips all game, menu and
     * loading logic.
     */
    public static boolean       debugMenu;
    /**
     * Computer side shown by the AI info mode; it cycles through 1 to gameCurrentNSides - 1 and is
     * reset to 0 for each new game world.
     */
    public static int           debugAiIndex;

    public static int           debugMenuSelectedIndex;
    public static int           debugAiParamsSelectedIndex;

    /**
     * Active debug display, one of the DEBUG_ constants, or -1 for none; the 0 key clears it.
     */
    public static int           debugMode                           = -1;
    public static boolean       debugForceNoCache;
    public static boolean       debugHideBaseTiles;
    public static boolean       debugHideTallTiles;

    public int[]                debugMemory = new int[88];
    int                         debugMemoryMin;
    int                         debugMemoryMax;
    public int[]                debugFps;

    /**
     * Indices into DEBUG_NAMES, so their order must match the order of that array.
     */
    public static final int     DEBUG_MAP_REVEAL                    = 0;
    public static final int     DEBUG_EDIT                          = 1;
    public static final int     DEBUG_GIVE_PLAYER_RESOURCES         = 2;
    public static final int     DEBUG_GIVE_AI_RESOURCES             = 3;
    public static final int     DEBUG_INSTANT_WIN                   = 4;
    public static final int     DEBUG_INSTANT_DEFEAT                = 5;
    public static final int     DEBUG_ADVANCE_PLAYER_AGE            = 6;
    public static final int     DEBUG_ADVANCE_AI_AGE                = 7;
    public static final int     DEBUG_TOGGLE_ALL_MISSIONS           = 8;
    public static final int     DEBUG_AI_INFO                       = 9;
    public static final int     DEBUG_AI_PARAMS                     = 10;
    public static final int     DEBUG_GENERAL_INFO                  = 11;
    public static final int     DEBUG_MEMORY                        = 12;
    public static final int     DEBUG_MAP_CACHE_BORDERS             = 13;
    public static final int     DEBUG_FPS                           = 14;
    public static final int     DEBUG_DSST                          = 15;
    public static final int     DEBUG_SLOWMOTION                    = 16;
    public static final int     DEBUG_FASTFORWARD                   = 17;
    public static final int     DEBUG_FORCE_NO_CACHE                = 18;
    public static final int     DEBUG_KILL_ALL_ENEMIES              = 19;
    public static final int     DEBUG_TOGGLE_BASE_TILES             = 20;
    public static final int     DEBUG_TOGGLE_TALL_TILES             = 21;

    public static String[]      DEBUG_NAMES;

    /**
     * Indices into DEBUG_AI_NAMES and DEBUG_AI_VALUES, matching their order.
     */
    public static final int     DEBUG_AI_UPDATE_INTERVAL            = 0;
    public static final int     DEBUG_AI_RESOURCE_PER_SETTLER       = 1;
    public static final int     DEBUG_AI_MAX_SETTLERS_PER_RESOURCE  = 2;
    public static final int     DEBUG_AI_STAGE_DURATION             = 3;
    public static final int     DEBUG_AI_STAGE_DEFENSE              = 4;
    public static final int     DEBUG_AI_STARTING_OUTPOSTS          = 5;
    public static final int     DEBUG_AI_OUTPOSTS_PER_STAGE         = 6;
    public static final int     DEBUG_AI_OUTPOST_CHECK_INTERVAL     = 7;
    public static final int     DEBUG_AI_RANDOM_ATTACK              = 8;
    public static final int     DEBUG_AI_RANDOM_ATTACK_DECREASE     = 9;

    public static String[]      DEBUG_AI_NAMES;
    public static int[]         DEBUG_AI_VALUES;

    public static int[]         debugFeaturesKeys;
    public static int           debugFeaturesKeyIndex;

    public static boolean       debugDisableBaseTiles;
    public static boolean       debugDisableTallTiles;
    public static boolean       debugDisableObjects;
    public static boolean       debugDisableHud;
    public static boolean       debugDisableStatus;
    public static int           debugDisablePainingStage;
    public static int           debugDisableNImagesDrawn;
    public static int           debugDisableNTilesDrawnForCache;
    public static int           debugDisableLastResource;
	
	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	End debug globals
    //
	//--------------------------------------------------------------------------------------------------------------------------------

	/**
	game loop
	*/
	public void run()
	{
		// Set before the loop starts; exit() clears it from any thread, ending the loop after the
		// current frame.
		running = true;
		
		state   =                   GS_INIT_APP;

        debugFramesRendered = 0;
        debugAvgFPS = 0;

		long t1, t2;
        lastTick = System.currentTimeMillis();
		while (running)
		{
            t1 = System.currentTimeMillis();

            // A new FPS window starts on the first frame after the counter was reset.
            if (debugFramesRendered == 0)
            {
                debugStartFPSTime = t1;
            }

			try
			{
				// Pause requests are handled before the tick, so the tick of the same frame
				// already runs in the pause state with key buffers cleared.
				if (handleEvent)
                {
                    handleEvent();
                }

				if (!hideNotify)
				{
                    long t3 = System.currentTimeMillis();
                    tick();     // change the animation values here
                    debugTick = (int) (System.currentTimeMillis() - t3);

                    t3 = System.currentTimeMillis();
                    // doRepaint waits until paint() has finished, so tick and paint never run over
                    // the game state at the same time.
                    doRepaint();        // paint graphics
                    if (!skipPaint)
                    {
                        debugPaint = (int) (System.currentTimeMillis() - t3);
                    }
				}

				// delay
				t2 = System.currentTimeMillis() - t1;

                // Frame pacing: slow motion waits 200 ms and fast forward 10 ms per frame;
                // otherwise a frame shorter than 45 ms is padded to 50 ms, e.g. 12 ms of work
                // sleeps 38 ms, and longer frames still sleep 5 ms so other threads get time.
                if (debugMode == DEBUG_SLOWMOTION)
                {
                    Thread.sleep(200);
                }
                else if (debugMode == DEBUG_FASTFORWARD)
                {
                    Thread.sleep(10);
                }
				else if (t2 < 45)
				{
					Thread.sleep(50 - t2);
				}
				else
                {
                    Thread.sleep(5);
                }
			}
			catch (Exception ex)
			{
				// Exceptions are printed and the loop carries on with the next frame.
				ex.printStackTrace();
			}

            debugFramesRendered++;

            t1 = System.currentTimeMillis();
            // After more than 6000 ms the frame count divided by FPS_RECALC (6) gives frames per
            // second, e.g. 120 frames gives 20; resetting the count makes the next frame open a
            // new window.
            if (t1 - debugStartFPSTime > 6000)
            {
                debugAvgFPS = debugFramesRendered / FPS_RECALC;
                debugFramesRendered = 0;
            }
		}
		
		// Reached only after exit() clears running: sound is stopped, then the MIDlet is destroyed
		// and the platform told it has ended.
		soundFunction(SOUND_STOP);
		parent.destroyApp(true);
		parent.notifyDestroyed();
	} //run()


	/**
	game tick loop 
	*/
	private void tick()
	{
        // trace names the last step reached, so an exception caught below can report where it
        // happened.
        trace = "Engine.tick Start";

        // Graph modes shift the samples one place left and append the newest at the end, giving a
        // scrolling history; the memory sample is taken right after a garbage collection.
        if (debugMode == DEBUG_MEMORY)
        {
            for (int i = 1; i < debugMemory.length; i++)
            {
                debugMemory[i - 1] = debugMemory[i];
            }

            System.gc();
            debugMemory[debugMemory.length - 1] = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        }
        else if (debugMode == DEBUG_FPS)
        {
            for (int i = 1; i < debugFps.length; i++)
            {
                debugFps[i - 1] = debugFps[i];
            }

            System.gc();
            debugFps[debugFps.length - 1] = debugAvgFPS;
        }
        else if (debugMode == DEBUG_DSST)
        {
            // nothing to update
        }
        else if (debugMode == DEBUG_AI_PARAMS)
        {
            // Step size per left or right press depends on the parameter: 10 for the two interval
            // values, 5 for resources per settler, 100 for stage duration and 1 for the rest.
            int d;
            switch (debugAiParamsSelectedIndex)
            {
                case DEBUG_AI_UPDATE_INTERVAL:
                case DEBUG_AI_OUTPOST_CHECK_INTERVAL:
                    d = 10;
                    break;

                case DEBUG_AI_RESOURCE_PER_SETTLER:
                    d = 5;
                    break;

                case DEBUG_AI_STAGE_DURATION:
                    d = 100;
                    break;

                default:
                    d = 1;
                    break;
            }

            // Up and down wrap around the parameter list and left never goes below 0; after a
            // change all keys are released so a held key is not seen again.
            if (key(K_UP))
            {
                debugAiParamsSelectedIndex--;
                if (debugAiParamsSelectedIndex < 0)
                {
                    debugAiParamsSelectedIndex = DEBUG_AI_NAMES.length - 1;
                }
            }
            else if (key(K_DOWN))
            {
                debugAiParamsSelectedIndex++;
                if (debugAiParamsSelectedIndex > DEBUG_AI_NAMES.length - 1)
                {
                    debugAiParamsSelectedIndex = 0;
                }
            }
            else if (key(K_LEFT))
            {
                DEBUG_AI_VALUES[debugAiParamsSelectedIndex] = Math.max(0, DEBUG_AI_VALUES[debugAiParamsSelectedIndex] - d);
                releaseAllKeys();
            }
            else if (key(K_RIGHT))
            {
                DEBUG_AI_VALUES[debugAiParamsSelectedIndex] += d;
                releaseAllKeys();
            }
        }

        // The 0 key only acts with no game world or a paused one: it turns off an active debug
        // mode, or else opens or closes the debug menu.
        if ((gameWorld == null || gameWorld.paused) && key(K_0))
        {
            if (debugMode != -1)
            {
                debugMode = -1;
            }
            else
            {
                debugMenu = !debugMenu;
            }
        }
        else if (debugMenu)
        {
            // Selection wraps at both ends of DEBUG_NAMES.
            if (key(K_DOWN))
            {
                debugMenuSelectedIndex++;
                if (debugMenuSelectedIndex > DEBUG_NAMES.length - 1)
                {
                    debugMenuSelectedIndex = 0;
                }
            }
            else if (key(K_UP))
            {
                debugMenuSelectedIndex--;
                if (debugMenuSelectedIndex < 0)
                {
                    debugMenuSelectedIndex = DEBUG_NAMES.length - 1;
                }
            }

            if (key(K_FIRE) || key(K_SOFT_SELECT))
            {
                switch (debugMenuSelectedIndex)
                {
					case DEBUG_MAP_REVEAL:
						showMap				= !showMap;
						break;

					case DEBUG_GIVE_PLAYER_RESOURCES:
						// Resource gifts add 500 to each of the three entries of the given side's
						// resources.
						if (gameWorld != null)
						{
							gameWorld.addResources(0, new short[] { 500, 500, 500 });
						}
						break;

					case DEBUG_GIVE_AI_RESOURCES:
						if (gameWorld != null)
						{
							// Every side except 0 gets 500 of each resource, and each AI's
							// recorded resource needs drop by 500, floored at 0, e.g. a need of
							// 300 becomes 0.
							for (int i = 0; i < gameCurrentNSides; i++)
							{
								if (i != 0)
								{
									gameWorld.addResources(i, new short[] { 500, 500, 500 });
									for (int j = 0; j < 3; j++)
									{
										gameWorld.ais[i].resourceNeeded[j] = (short) Math.max(0, gameWorld.ais[i].resourceNeeded[j] - 500);
									}
								}
							}
						}
						break;

					case DEBUG_INSTANT_WIN:
					case DEBUG_INSTANT_DEFEAT:
						if (gameWorld != null)
						{
							// playerWon is set before gameOver() so the ending matches the chosen
							// entry.
							gameWorld.playerWon = (debugMenuSelectedIndex == DEBUG_INSTANT_WIN);
							gameWorld.gameOver();
						}
						break;

                    case DEBUG_ADVANCE_PLAYER_AGE:
                    case DEBUG_ADVANCE_AI_AGE:
                        if (gameWorld != null)
                        {
							for (int i = 0; i < gameCurrentNSides; i++)
							{
								if ( (debugMenuSelectedIndex == DEBUG_ADVANCE_PLAYER_AGE && i == 0)
                                    || (debugMenuSelectedIndex == DEBUG_ADVANCE_AI_AGE && i != 0) )
                                {
                                    // Ages advance only while below 2, so each press moves a side
                                    // up at most one age and never past age 2.
                                    if (gameWorld.age[i] < 2)
                                    {
                                        gameWorld.nextAge(i);
                                    }
                                }
                            }
                        }
                        break;

					case DEBUG_TOGGLE_ALL_MISSIONS:
						unlockAllMissions	= !unlockAllMissions;
						break;

					// AI info first advances to the next computer side, wrapping from the last
					// back to 1, then falls through to become the active mode like the other
					// display entries.
					case DEBUG_AI_INFO:
						debugAiIndex++;
						if (debugAiIndex > gameCurrentNSides - 1)
						{
							debugAiIndex = 1;
						}
						// falls through

					case DEBUG_AI_PARAMS:
					// Any entry without its own case, including the graph, info, slow-motion and
					// fast-forward entries, becomes the active debugMode.
					default:
						debugMode 			= debugMenuSelectedIndex;
						break;

                    case DEBUG_FORCE_NO_CACHE:
                        debugForceNoCache = !debugForceNoCache;
                        break;

                    case DEBUG_KILL_ALL_ENEMIES:
                        // Each enemy entity loses health equal to its own ints[0].
                        for (int i = 0; gameWorld != null && i < gameWorld.objects.length; i++)
                        {
                            if (gameWorld.objects[i] != null && gameWorld.objects[i].isEntity() && !gameWorld.objects[i].isSameTeamAs(0))
                            {
                                gameWorld.objects[i].loseHealth(null, gameWorld.objects[i].ints[0]);
                            }
                        }
                        break;

					case DEBUG_TOGGLE_BASE_TILES:
						debugHideBaseTiles	= !debugHideBaseTiles;

						break;

					case DEBUG_TOGGLE_TALL_TILES:
						debugHideTallTiles	= !debugHideTallTiles;

						break;
                }

                // Choosing any entry closes the debug menu.
                debugMenu = false;
                lastTick = System.currentTimeMillis();
            }
        }

		// Game, menu and loading logic, and the frame counter, are skipped entirely while the
		// debug menu or the AI parameter screen is open.
		if (!debugMenu && debugMode != DEBUG_AI_PARAMS)
		{
			try
			{
				// resume sound
				if( resumeSound &&
					loadingState== LOADING_STATE_NONE		&&
					state		!= GS_PAUSE
					)
				{
					// Sound resume is retried every tick while requested and neither loading nor
					// paused, until soundFunction returns 0.
					resumeSound = (soundFunction(SOUND_RESUME) == 0);
				}
			
				// a repeated key pressed timing value is waiting to timeout
				if( keyRepeatTimeout> 0 )
					keyRepeatTimeout   = Math.max( 0, keyRepeatTimeout- 50 );   // decrease timeout
			
				// In any loading state nothing else ticks; once loading has finished with a tip
				// shown, any key leaves the loading screen.
				if( loadingState != LOADING_STATE_NONE)
				{
					if ( loadingState== LOADING_STATE_LOADED )
					{
                        if (hasAnyKeyPressed()) // skip to game
                        {
                            loadingTextStrings = null;
                            stopLoading();

                            if (!startingCampaignMission)   // otherwise music played at end of gamecreation
                            {
                                gameWorld.playMusic();
                            }

                            startingCampaignMission = false;
                        }
					}
					
					// don't do anything more during loading
				}
				else
				{
                    // Fades advance before the state logic, and the splash, brand and menu states
                    // skip their own tick while a fade runs.
                    tickFade();
		
					// The cheat sequence is only watched on non-form menus outside the demo;
					// lastKeyPressed is cleared after each check so every key is compared once.
					if (!Demo.isEnabled() && state == GS_MENU && menuCurrent.type != 2 && lastKeyPressed != -1)
					{
						// A wrong key restarts matching from the first entry, so all 13 keys must
						// be entered without a mistake.
						if (lastKeyPressed == CHEAT_MODE_KEYS[cheatKeyIndex])
						{
							cheatKeyIndex++;
		
							if (cheatKeyIndex >= CHEAT_MODE_KEYS.length)
							{
								cheatKeyIndex = 0;
								releaseAllKeys();
								// The cheat menu is rebuilt each time so its labels show the
								// current toggle values, with extra entries while a game world
								// exists.
								initCheatMenu();

								setMenu(menuCheat);
							}
						}
						else
						{
							cheatKeyIndex = 0;
						}

						lastKeyPressed = -1;
					}
		
					switch (state)
					{
						case GS_INIT_APP:
							// initApp normally leaves this state through setupLanguage, whose
							// setMenu call switches to GS_MENU.
							initApp();
							break;
							
						case GS_SPLASH:
							if( !fading() )
							{
								tickSplash();
							}
							break;
							
						case GS_PAUSE:
							if( hasAnyKeyPressed() )
							{
								// Any key leaves the pause screen for the saved state and restarts
								// lastSound if one was playing.
								state = pauseState;
							
								if( lastSound != -1)    // resume previous sound only if one has been paused
								{
									soundFunction(SOUND_PLAY, new int[] { lastSound } );                            
								}
							}
							break;

						case GS_BRAND:
							if( !fading() )
							{
								tickBrand();
							}
							break;

						case GS_MENU:
							if( !fading() )
							{
								tickMenu();
							}
							break;
		
						case GS_DEMO:
							Demo.tick();
							break;

						case GS_CLOSE_GAMEWORLD:
                            GameObject.gameWorld = null;    // to check that all pointers to the gameworld and gameobjects are now gone
                            gameWorld = null;

							// When the game was left from a form, the demo takes over with
							// Demo.init(4) instead of returning to the menus.
							int demoMenu = (menuCurrent.type == 2) ? 4 : -1;

							if( Demo.isEnabled( ) && demoMenu != -1)
							{
								Demo.init( demoMenu );
							}
							else
							{
								// The cursor is reset only when returning to the main menu; the
								// theme music restarts with it.
								setMenu(closeGameWorldMenu, closeGameWorldMenu == menuMain, false );
								
								soundFunction( SOUND_PLAY, new int[] { MUSIC_THEME } );
								
								state = GS_MENU;
							}

                            // closeGameWorldMenu is one-shot: after use it falls back to the main
                            // menu.
                            closeGameWorldMenu = menuMain;
							break;
							
						case GS_INGAME:
							// The DSST debug mode freezes the world by skipping its tick while it
							// is still painted.
							if (debugMode != DEBUG_DSST)
							{
								gameWorld.tick();
							}
		
							break;
					}	
				}
				
				tick++;
				
			}
			catch(Exception exception)
			{   
				exception.printStackTrace();
				// The exception is reported with trace and state, also to the on-screen debug log,
				// and the next frame runs normally.
				debugWrite("Ex in tick (trace=\"" + trace + "\"): " + exception.toString() + "(state: " + state + ")", true );
			}
			
			trace = "Engine.tick End";
		}
	} //tick( )

	/**
	painting here
	*/
	public void paint( javax.microedition.lcdui.Graphics g)
	{
		trace = "Engine.paint Start";

		try
		{
			// The loading screen replaces every state's painting, and fades are drawn over the
			// state only when not loading.
			if (loadingState != LOADING_STATE_NONE)
			{
				paintLoading(g);
			}
			else
			{
				switch(state)
				{
					case GS_SPLASH:
						paintSplash(g);
						break;

					case GS_PAUSE:
						// The pause text is centred vertically, (208 - font height) / 2 being its
						// top edge, and horizontally at x 88, half of the 176-pixel width.
						cls(g, 0);
						FontMgr.drawString(font, g, text[113], 88, (208 - FontMgr.charHeight[font]) >> 1, Graphics.TOP | Graphics.HCENTER );
						break;

					case GS_BRAND:
						paintBrand(g);
						break;

					case GS_MENU:
						paintMenu(g);
						break;
		
					case GS_DEMO:
						Demo.paint(g);
						break;

					case GS_CLOSE_GAMEWORLD:
						cls(g, 0);
						// text can still be null here if no language file loaded, so a placeholder
						// is drawn.
						FontMgr.drawString(font, g, text == null ? "..." : text[110], 88, (208 - FontMgr.charHeight[font]) >> 1, Graphics.TOP | Graphics.HCENTER );
						break;

					case GS_INGAME:
						gameWorld.paint(g);
						break;
				}	

				if (fadeState != FADE_NONE)
				{
					drawFade(g);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			debugWrite("Ex in paint (trace=\"" + trace + "\"): " + ex.toString(), false );
		}

        // Debug graphs are drawn after the screen, so they appear on top of every state including
        // loading.
        if (debugMode == DEBUG_MEMORY || debugMode == DEBUG_FPS)
        {
            int[] data;
            if (debugMode == DEBUG_MEMORY)
            {
                data = debugMemory;
            }
            else
            {
                data = debugFps;
            }

            // Memory is scaled between debugMemoryMin and the start-up heap size, FPS between 0
            // and 30.
            int min = (debugMode == DEBUG_MEMORY) ? debugMemoryMin : 0;
            int max = (debugMode == DEBUG_MEMORY) ? debugMemoryMax : 30;

            int memHeight = 52;

            g.setColor(0xFFFFFF);
            g.fillRect(0, 208 - memHeight, data.length, memHeight);

            g.setColor(0x0000FF);
            for (int i = 0; i < data.length; i++)
            {
                // Each sample becomes a line rising from the bottom edge; its height is (value -
                // min) as a percentage of the range, scaled to the 52-pixel graph, e.g. 15 fps is
                // 50% and so 26 pixels.
                g.drawLine(i, 208, i, 208 - 100 * (data[i] - min) / (max - min) * memHeight / 100);
            }

            FontMgr.drawString(font, g, data[data.length - 1] + "", 1, 207, Graphics.LEFT | Graphics.BASELINE );
            if (debugMode == DEBUG_MEMORY)
            {
                // Memory labels divide bytes by 1000 to show kilobytes.
                FontMgr.drawString(font, g, (max / 1000) + "kb", data.length + 1, 208 - memHeight, Graphics.LEFT | Graphics.TOP );
                FontMgr.drawString(font, g, (min / 1000) + "kb", data.length, 207, Graphics.LEFT | Graphics.BASELINE );
            }
            else
			{
                FontMgr.drawString(font, g, max + "fps", data.length + 1, 208 - memHeight, Graphics.LEFT | Graphics.TOP );
                FontMgr.drawString(font, g, min + "fps", data.length, 207, Graphics.LEFT | Graphics.BASELINE );
            }
        }

        if (debugMode == DEBUG_DSST)
        {
            FontMgr.drawString(font, g, "176 x 208", 88, 104, Graphics.HCENTER | Graphics.VCENTER );
        }

		paintDebug(g);

		trace = "Engine.paint End";

		// The debug or AI parameter list is drawn last, over everything; row -1 is the header line
		// and the selected row gets a grey band.
		if (debugMenu || debugMode == DEBUG_AI_PARAMS)
		{
			String[] names 		= debugMenu ? DEBUG_NAMES : DEBUG_AI_NAMES;

			int itemHeight 		= FontMgr.charHeight[font] - 3;
            // Rows are 3 pixels shorter than the font so the list stays compact, and the block of
            // names is centred on the 208-pixel height, with the header one row above it.
            int y = (208 - names.length * itemHeight) / 2;

			for (int x = -1; x < names.length; x++)
            {
                if ((debugMenu && x == debugMenuSelectedIndex) || (!debugMenu && x == debugAiParamsSelectedIndex))
                {
                    g.setColor(0x535353);
                }
                else
                {
					g.setColor(0);
                }

                g.fillRect(0, y + 1, 176, FontMgr.charHeight[font]);
                FontMgr.drawString(font, g, (x == -1) ?
							(debugMenu ? "Select debug mode (0 cancels)" : "Ai parameters (0 exits)") :
                            (names[x] + (debugMenu ? "" : ": " + DEBUG_AI_VALUES[x])),
						88, y, Graphics.TOP | Graphics.HCENTER);

                y += itemHeight;
            }
		}
		
		super.paint(g);
	} //paint( )

	public void paintLoading(Graphics g)
	{
		// Tip strings mean a tip loading screen drawn over the framed menu background; otherwise
		// the screen is cleared to black.
		if (loadingTextStrings != null)
		{
			// draw the background
			paintMenuBorders(g, 0);	
		}
		else
		{
			cls(g, 0);
		}

		String displayText 		= null;
		int textY 				= 104;
		// The progress bar needs loaded text; before that only the placeholder is shown.
		boolean paintBar 		= (text != null);

		if (text == null)
		{
			displayText 	= "...";
		}
		else
		{
			// Saving and saved states show one centred message at y 104 with no bar.
			if (loadingState != LOADING_STATE_LOADING && loadingState != LOADING_STATE_LOADED)
			{
				if (loadingState == LOADING_STATE_SAVING)
				{
					displayText 	= getText(111);
				}
				else
				{
					displayText 	= getText(112);
				}

				paintBar 			= false;
			}
			else
			{
				if (loadingState == LOADING_STATE_LOADED)
				{
					// Once loaded, the press-key prompt blinks with bit 2 of tick.
					if ((tick & 0x4) != 0)
					{
						displayText	= getText(113);
					}
				}
				else
				{
					displayText 	= getText(110);
				}

				if (loadingTextStrings != null)
				{
					// Tip lines start half a border height from the top, one font height apart.
					int y = menuBorderHeight / 2;
					for (int i = 0; i < loadingTextStrings.length; i++)
					{
						FontMgr.drawString(font, g, loadingTextStrings[i], 88, y, Graphics.TOP | Graphics.HCENTER);
						y += FontMgr.charHeight[font];
					}
				}

				// With a bar, the message sits on its baseline just above the bar border.
				textY 			= loadingBorderY - 2;
			}
		}

		if (displayText != null)
		{
			// Font 0 is used once realised, falling back to font 1 before that.
			FontMgr.drawString( FontMgr.isRealised(0) ? 0 : 1, g, displayText, 88, textY, paintBar ? Graphics.HCENTER | Graphics.BASELINE : Graphics.HCENTER | Graphics.VCENTER );
		}

		if (paintBar)
		{
			// loadingProgressDisplay is a percentage, e.g. 50% of a 140-pixel bar fills 70 pixels.
			int progress = loadingProgressDisplay * loadingBarWidth / 100;

			// draw the background.
			drawImageWidth(g, loadingBarBgImage, loadingBarBgLeftX, loadingBorderY, loadingBarBgRightX);
			
			// draw the progress bar (from the image, not actual drawn colour rectangle, progress.)
			drawImageWidth(g, loadingBarImage, loadingBarX, loadingBarY, loadingBarX + progress);
			
			// draw the border (ends).
			loadingBarBorderImages[0].drawImage(g, loadingBorderLeftX, loadingBorderY);
			loadingBarBorderImages[1].drawImage(g, loadingBorderRightX, loadingBorderY, Graphics.TOP | Graphics.RIGHT);

			// draw the end glow effect.
			if (loadingProgressDisplay < 100)
			{
				// The glow sits at the end of the filled part, pulled back by a fifth of its
				// width, and is hidden once the bar is full.
				loadingBarGlowImage.drawImage(g, loadingBarX + progress - (loadingBarGlowImage.width / 5), loadingBarY + (loadingBarHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	public static void drawImageWidth(Graphics g, DeviceImage image, int x, int y, int endX)
	{
		// Tiles image across x to endX: whole copies while a full width still fits, then one
		// clipped copy for the remainder, e.g. width 30 from 0 to 100 draws at 0, 30 and 60, then
		// clips 10 pixels at 90.
		int startX;

		// draw the image as many times as possible.
		for (startX = x; startX <= endX - image.width; startX += image.width)
		{
			image.drawImage(g, startX, y);
		}

		// if not exactly the right width, still need to draw a bit more at the end.
		if (startX < endX)
		{
			// The clip only narrows the horizontal range; vertically it spans the full screen
			// height.
			saveAndClipRect(g, startX, 0, endX - startX, 208);

			image.drawImage(g, startX, y);

			restoreClip(g);
		}
	}	

	private void initApp()
	{
        instantMemCheck("Engine.initApp start");

        trace = "Engine.initApp 1";
		setBackLight(true);

		// The loading screen is started first so it is on screen while the images and fonts below
		// load.
		startLoading();

        startMemCheck("Engine images 1");
        trace = "Engine.initApp 2";
        // Tips
        tipsImages = new DeviceImage(Resources.TIPS_PNG).divide(4);

        // Arrows
        arrowHImages = new DeviceImage(Resources.ARROWS_HORIZONTAL_PNG).divide(2);
        arrowVImages = new DeviceImage(Resources.ARROWS_VERTICAL_PNG).divide(2);

        // Panels
        menuBorderImages = new DeviceImage[8];
        DeviceImage[] d = new DeviceImage(Resources.MENU_BORDER_PNG).divide(3);

        // Border pieces come from three source frames by rotation and mirroring: 0 to 3 are the
        // corners, 4 and 5 the top and bottom edges, 6 and 7 the left and right edges, as
        // paintMenuBorders uses them.
        menuBorderImages[0] = d[0];
        menuBorderImages[1] = new DeviceImage(d[0], Sprite.TRANS_ROT90);                // top right corner
        menuBorderImages[2] = new DeviceImage(d[0], Sprite.TRANS_ROT180);               // bottom left corner
        menuBorderImages[3] = new DeviceImage(d[0], Sprite.TRANS_ROT270);               // bottom right corner
        menuBorderImages[4] = d[1];
        menuBorderImages[5] = new DeviceImage(d[1], Sprite.TRANS_MIRROR_ROT180);        // bottom
        menuBorderImages[6] = d[2];
        menuBorderImages[7] = new DeviceImage(d[2], Sprite.TRANS_MIRROR);

        loadingBarBorderImages = new DeviceImage[2];
        DeviceImage loadingBarBorderImage = new DeviceImage(Resources.LOADING_BAR_BORDER_PNG);
        loadingBarBorderImages[0] = loadingBarBorderImage;
        // The right end cap of the loading bar border is the left one mirrored.
        loadingBarBorderImages[1] = new DeviceImage(loadingBarBorderImage, Sprite.TRANS_MIRROR);

        loadingBarGlowImage = new DeviceImage(Resources.LOADING_GLOW_PNG);
        loadingBarImage		= new DeviceImage(Resources.LOADING_BAR_PNG);
        loadingBarBgImage	= new DeviceImage(Resources.LOADING_BAR_BG_PNG);

        // Stage 0 loads only the menu bar images; the logo comes later with
        // loadRemainingMenuResources.
        loadMenuResources( 0 );

        trace = "Engine.initApp 2";

        endMemCheck();

		startMemCheck("Font initialization");
		// load fonts
		try
		{
			// Font set-up failures are ignored here; setSoundEnable repeats the call with the
			// loaded language's first text entry.
			deviceFunction(DEVICE_INIT_FONT, "1" );
		}
		catch (Exception e) {}

		trace = "Engine.initApp 3";
		FontMgr.realise( font );

		trace = "Engine.initApp 4";
		// initUIValues reads the sizes of the border and loading images, so it must follow their
		// loading.
		initUIValues();

		trace = "Engine.initApp 5";
        endMemCheck();
		
		// right or left side
		String  jadValue    = getJadValue( "ms-skPos" );

        // JAD property ms-skPos set to 1 swaps the soft-key tooltip sides, any other value clears
        // the swap, and an absent property leaves the default.
        if (jadValue != null)
        {
            reverseTooltips = jadValue.equals("1");
        }

		trace = "Engine.initApp 6";

		setupLanguage();

		trace = "Engine.initApp 7";
		// stopLoading ends the loading screen without a tip, so the next frame shows whatever
		// setupLanguage chose.
		stopLoading();
	}

    public static DeviceImage[] divideSplittedImage(int firstId, int n)
    {
        // Builds n images from consecutive resource ids starting at firstId.
        DeviceImage[] d = new DeviceImage[n];
        for (int i = 0; i < n; i++)
        {
            d[i] = new DeviceImage(ResourceMaster.getResource(firstId + i));
        }

        return d;
    }

    public void initUIValues()
    {
        // Loading bar layout: the border spans the screen minus one menu border width and is
        // centred, half a border height above the bottom; the bar starts inside the left end cap,
        // pulled left by scale(0, 5), and is symmetric, so its width is 176 minus twice its x.
        menuBorderWidth						= menuBorderImages[0].width;
        menuBorderHeight					= menuBorderImages[0].height;
        loadingBorderWidth					= 176 - menuBorderWidth;
        loadingBorderHeight					= loadingBarBorderImages[0].height;
        loadingBorderLeftX					= (176 - loadingBorderWidth) / 2;
        loadingBorderRightX					= 176 - loadingBorderLeftX;
        loadingBorderY						= 208 - menuBorderHeight / 2 - loadingBorderHeight;
        loadingBarHeight					= loadingBarImage.height;
        loadingBarX							= loadingBorderLeftX + loadingBarBorderImages[0].width - scale(0, 5);
        loadingBarY							= loadingBorderY + (loadingBorderHeight - loadingBarHeight) / 2;
        loadingBarWidth						= 176 - (2 * loadingBarX);
        loadingBarBgLeftX					= loadingBarX;
        loadingBarBgRightX					= 176 - loadingBarBgLeftX;

        // Forms wrap text to the inner width between borders, less 6 pixels.
        menuFormWidth						= 176 - menuBorderWidth - 6;
    }

    public void setupLanguage()
    {
		setLanguageSelect();
    }

    private void initGameWorld()
    {
        // Sound stops and any old world is dropped, with a garbage collection, before the new one
        // is built, so both worlds are not held in memory together.
        soundFunction(SOUND_STOP);

        if (gameWorld != null)
        {
            gameWorld = null;
            GameObject.gameWorld = null;
            System.gc();
        }
        // Old debug messages are cleared and state is set to GS_INGAME before GameWorld is
        // constructed.
        debugMsgs = null;
        debugAiIndex = 0;
        state = GS_INGAME;
        new GameWorld();
        // With a tip shown, stopLoading leaves the loaded screen waiting for a key.
        stopLoading();
    }

	private void loadRemainingMenuResources()
	{
		// Loads the rest of the menu graphics, the splash, sound, stored settings and save
		// summaries while moving the bar from 10 to 100.
		updateLoading(10);
	
		woodPanelImage			= new DeviceImage(Resources.WOODEN_PANEL_PNG);
		
		loadMenuResources(1);
		
		menuTopHeight			= menuLogoImage.height;
		
		updateLoading(35);
		
		splashImage				= new DeviceImage(ResourceMaster.getResourceFromJar("splash.png"));
	
		updateLoading(60); 

		soundFunction( SOUND_INIT );

		updateLoading(70);
	
		// initRMS runs first so the settings and save-info records exist before they are loaded.
		initRMS();
	
		loadRMS(RMS_SETTINGS);
		loadRMS(RMS_SAVEGAME_INFO);

		updateLoading(80);
		GameWorld.initArrays();

		updateLoading(95);
		
		initMapsMenu();

		// The final step forces the displayed bar to 100 at once.
		updateLoading(100, true);	
	}

	/**
	 * Number of the next brandN.png to show; it starts at 0 and grows by one per brand screen.
	 */
	public static int		brandIndex;

	private static DeviceImage	imgBrand;
	private static final int BRAND_DELAY		= 3000;

	public static final int DEMO_MENU_EXTRA_OPTION	= 0;
	public static final int DEMO_MENU_EXTRA_MENU	= 1;

	private void setBrand()
	{
		// On the first call the loading screen covers the loading of the remaining menu resources
		// below.
		if(state!=GS_BRAND)
		{
			startLoading();
		}

		boolean error	= false;
	
		try
		{
			imgBrand = null;
			// Brand images are shown in order until one is missing or unreadable, which ends the
			// sequence and starts the splash.
			byte[] data = ResourceMaster.getResourceFromJar("brand" + brandIndex + ".png");
			
			if(data!= null)
			{
				imgBrand = new DeviceImage(data);
			}
			
			if(imgBrand==null)
			{
				error = true;
			}

			brandIndex++;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			error	= true;
		}

		if(error)
		{
			closeBrand();
			setSplash();
		}
		else
		{
			if(state!=GS_BRAND)
			{
				state		= GS_BRAND;

				// Menu resources, sound and saved settings are loaded once, on entering the brand
				// state.
				loadRemainingMenuResources();
                stopLoading();
			}
			if(imgBrand!=null)
			{
				brandStartTime = (int)System.currentTimeMillis( );
			}
	
			releaseAllKeys();
		}
	}

	private void tickBrand()
	{
		// A select key skips the image at once; otherwise it advances after BRAND_DELAY (3000 ms),
		// each advance going through a fade-out whose event calls setBrand for the next image.
		if(key(K_FIRE) || key(K_SOFT_SELECT))
		{
			fadeOut(false, FADE_EVENT_ENGINE_BRAND);
		}
		else
		{
			if(!fading())
			{
				if( ((int)System.currentTimeMillis( )- brandStartTime)> BRAND_DELAY )
				{
					fadeOut(false, FADE_EVENT_ENGINE_BRAND);
				}
			}
		}
	}

	private void closeBrand()
	{
		imgBrand = null;
	}

	private void paintBrand(Graphics g)
	{
		cls(g, 0);

		if(imgBrand!= null)
		{
			// Centres the image, using half the spare width and height via >> 1.
			imgBrand.drawImage(g, (176- imgBrand.width)>> 1, (208- imgBrand.height)>> 1);
		}

		paintTooltips(g, TOOLTIP_PRESS);
	}
	
	public static void cls(Graphics g, int color)
	{
		// Fills only the current clip area, not the whole screen.
		g.setColor(color);
		g.fillRect( g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
	}
	
	private void setSoundEnable()
	{
        trace = "Engine.setSoundEnable 1";
        try
        {
            // Re-initialises the font for the language now loaded, using its first text entry;
            // failures are ignored.
            deviceFunction(DEVICE_INIT_FONT, text[0]);
        }
        catch (Exception e){}

        trace = "Engine.setSoundEnable 2";

        // Without bitmap fonts the current font is released and font 1 is used from then on.
        if (!USE_BITMAP_FONTS)
        {
            FontMgr.release(font);

            font = 1;
        }

        trace = "Engine.setSoundEnable 3";
		// Menus are built only now because their labels come from the loaded language text.
		initMenus();

        trace = "Engine.setSoundEnable 4";
        setMenu(menuSound);
        // The sound question opens on the second entry of the yes/no pair, the one that turns
        // sound off.
        menuCurrent.cursor = 1;

        trace = "Engine.setSoundEnable 5";
	}

	private void setSplash()
	{
		releaseAllKeys();
		// Keys are released first so an earlier press cannot skip the splash.
		state			= GS_SPLASH;
	
		soundFunction( SOUND_PLAY, new int[] { MUSIC_THEME } );
	}

	private void tickSplash()
	{
		if(hasAnyKeyPressed())
		{
			fadeOut(false, FADE_EVENT_ENGINE_MAIN_MENU);
		}
	}

	private void paintSplash(Graphics g)
	{
		splashImage.drawImage(g, 0, 0);
	
		if(Demo.isEnabled( ))
		{
			// In the demo a translucent band across the top carries text 302.
			drawBox( g, 0, 0, 176, FontMgr.charHeight[ font], 0x99000000 );
			FontMgr.drawString( font, g, getText( 302 ), 88, 0, Graphics.TOP | Graphics.HCENTER );
		}
	
		// The press-key prompt blinks and is hidden while a fade runs.
		if(!fading( ) && (tick & 0x4)!= 0)
		{
			FontMgr.drawString(font, g, getText(113), 88, 138, Graphics.HCENTER | Graphics.VCENTER );
		}
	}

	private void closeSplash()
	{
		splashImage		= null;
	}

	private void setLanguageSelect()
	{
		String jadValue = getJadValue( "ms-multiLang" );

		// JAD ms-multiLang set to 1 offers a language menu built from multi.dat, any other value
		// names the language file to load directly, and an absent property loads lang.dat.
		if(jadValue!= null)
		{
			if(jadValue.equals("1"))
			{
				try
				{
					byte rawData[] = ResourceMaster.getResourceFromJar( "multi.dat" );
					// multi.dat holds an int count, then that many display names, then as many
					// file names, all as UTF strings; menuAction maps the chosen cursor into
					// languageFiles.
					DataInputStream dis = new DataInputStream( new ByteArrayInputStream( rawData ) );
		
					String[] languageNames	= new String[ dis.readInt( ) ];
					languageFiles			= new String[ languageNames.length ];
						
					for(int i= 0; i< languageNames.length; i++)
					{
						languageNames[ i ]	= dis.readUTF( );
					}
					for(int i= 0; i< languageFiles.length; i++)
					{
						languageFiles[ i ]	= dis.readUTF( );
					}

					menuLanguage = new Menu( null, languageNames, 0 );
					
					setMenu( menuLanguage );
				}
				catch(Exception exception)
				{
					// If multi.dat cannot be read, no menu is set and state stays GS_INIT_APP.
					exception.printStackTrace();
				}
			}
			else
			{
				initLanguage( jadValue );
				setSoundEnable();
			}
		}
		else
		{
			initLanguage( "lang.dat" );
			setSoundEnable();
		}
	}

	private void closeLanguageSelect()
	{
		languageFiles		= null;
	}

	private void initLanguage( String fileName )
	{
		startMemCheck("initLanguage");
		
		//-----------------------------------------------------------
		// init text  (internal)
		//-----------------------------------------------------------

        trace = "Engine.initLanguage 1";
		// Resource paths are absolute, so the file name gets a leading slash.
		initText("/" + fileName );
		
		//-----------------------------------------------------------
		// init demo info  (internal)
		//-----------------------------------------------------------
        trace = "Engine.initLanguage 2";
		Demo.init( 1 );

        trace = "Engine.initLanguage 3";
		endMemCheck( );
	}
	
	public static void paintTooltips(Graphics g, int orFlags)
	{
		int xGap		= 1;
		// Tooltips sit 2 pixels above the bottom with a 1-pixel side gap; back or menu goes right
		// and ok or hammer left, swapped when reverseTooltips is set. Back wins over menu and ok
		// over hammer when both flags are given.
		int backX		= 176 - tipsImages[0].width - xGap;
		int openX		= xGap;
		int tooltipY	= 208 - tipsImages[0].height - 2;

		// back
		if((orFlags & TOOLTIP_BACK) != 0)
		{
			tipsImages[1].drawImage( g, reverseTooltips ? xGap : backX, tooltipY );
		}
		else
		if((orFlags & TOOLTIP_MENU) != 0)
		{
			tipsImages[2].drawImage( g, reverseTooltips ? xGap : backX, tooltipY );
		}
		
		// ok
		if((orFlags & TOOLTIP_OK) != 0)
		{
			tipsImages[0].drawImage( g, reverseTooltips ? backX : openX, tooltipY );
		}
		else
		if((orFlags & TOOLTIP_HAMMER) != 0)
		{
			tipsImages[3].drawImage( g, reverseTooltips ? backX : openX, tooltipY );
		}
	}

	private void initMenus()
	{
		if (text == null)
		{
			trace = "Engine.initMenus 1 (text null)";
		}
		else
		{
			trace = "Engine.initMenus 1";
		}

		// Yes is index 0 and No index 1 in every confirmation menu, which is why callers set the
		// cursor to 1 to default to No.
		String[] yesNo = { getText(26), getText(27) };

		upsellMode = 0;
		// JAD ms-upSell picks the upsell mode: 0 or absent hides it, 1 shows a form with the link
		// text, and 2 makes menuAction open ms-upSellUrl directly.
		String jadValue = getJadValue("ms-upSell");

		if (jadValue != null)
		{
			upsellMode = Integer.parseInt(jadValue);
		}

		if (upsellMode != 0)
		{
			String url = getJadValue("ms-upSellUrl");
			String upsellText = getText(306, new String[] { url });

			if (upsellMode == 1)
			{
				menuUpsell = createForm(text[305], upsellText, menuMain, null);
			}
		}

		trace = "Engine.initMenus 2";

		// main menu
		Vector v = new Vector();

		// The demo main menu has its own start entry, optionally preceded by an extra option from
		// Demo; the full game offers campaign, skirmish and load instead, with the upsell entry
		// before load.
		if (Demo.isEnabled())
		{
			v.addElement(getText(303));

			String menuOption = (String) Demo.getMenuOption(DEMO_MENU_EXTRA_OPTION);
			if (menuOption != null)
			{
				v.insertElementAt(menuOption, 0);
			}

			if (upsellMode != 0)
			{
				v.addElement(getText(305));
			}
		}
		else
		{
			v.addElement(getText(3));
			v.addElement(getText(4));

			if (upsellMode != 0)
			{
				v.addElement(getText(305));
			}

			v.addElement(getText(5));
		}

		// Settings, instructions, credits and exit are common to both; menuAction recognises
		// entries by their text, not their position.
		v.addElement(getText(6));
		v.addElement(getText(7));
		v.addElement(getText(8));
		v.addElement(getText(9));

		menuMain = new Menu(Demo.isEnabled() ? getText(302) : null, vectorToStringArray(v), 0);
		// closeGameWorldMenu defaults to the main menu so leaving a game returns there.
		closeGameWorldMenu = menuMain;

		trace = "Engine.initMenus 3";

		// in-game menu
		v.removeAllElements();
		v.addElement(getText(11));
		v.addElement(getText(30));

		// The demo has no save entry in the in-game menu.
		if (!Demo.isEnabled())
		{
			v.addElement(getText(29));
		}

		v.addElement(getText(18));
		v.addElement(getText(6));
		v.addElement(getText(7));
		v.addElement(getText(2));

		menuInGame = new Menu(text[10], vectorToStringArray(v), 0);

		trace = "Engine.initMenus 4";

		menuSaveConfirm				= new Menu(getText(17), yesNo, 1);
		menuRestartConfirmation		= new Menu(getText(18), yesNo, 1);
		menuExit					= new Menu(getText(9), yesNo, 1);
		menuEndGameConfirmation		= new Menu(getText(16), yesNo, 1);
		menuSound					= new Menu(text[25], yesNo, 0);
		menuGameOver				= new Menu(getText(120), new String[] { getText(18), getText(2) }, 1);

		trace = "Engine.initMenus 5";

		// instructions
		v.removeAllElements();
		v.addElement(getText(41));
		v.addElement(getText(43));
		v.addElement(getText(45));
		v.addElement(getText(49));

		menuInstructions = new Menu(getText(7), vectorToStringArray(v), 1);

		trace = "Engine.initMenus 6";

		menuControls	= new Menu(getText(97), new String[] { getText(35), getText(36) }, 0);
		menuDifficulty	= new Menu(getText(22), new String[] { getText(23), getText(24) }, 1);

		trace = "Engine.initMenus 7";

		trace = "Engine.initMenus 8";
		// The cheat menu is also rebuilt whenever the cheat code is entered.
		initCheatMenu();
	}

	private void initCheatMenu()
	{
		// With no game running only the unlock toggle is offered; in a game the map toggle and
		// resource gifts for the player and for the computer sides are added.
		menuCheat = new Menu(getText(297),
				gameWorld == null
				? new String[] { getText(298) + ": " + unlockAllMissions }
				: new String[] { getText(298) + ": " + unlockAllMissions,
								 getText(299) + ": " + showMap,
								 getText(300),
								 getText(301) }, 1);
	}

	private void initDebugFeaturesMenu()
	{
		// Each label shows its drawing part as on while the matching disable flag is false.
		menuDebugFeatures = new Menu("Drawing",
				new String[] { "base tiles: " + (debugDisableBaseTiles ? "off" : "on"),
							   "tall tiles: " + (debugDisableTallTiles ? "off" : "on"),
							   "objects: " + (debugDisableObjects ? "off" : "on"),
							   "hud: " + (debugDisableHud ? "off" : "on"),
							   "status: " + (debugDisableStatus ? "off" : "on") }, 1);
	}

	private void initCampaignMenu()
	{
		Vector v = new Vector();
		v.addElement(getText(12));

		// Mission select is offered only once a mission past the first is unlocked, or when all
		// missions are unlocked.
		if (unlockAllMissions || gameUnlockedMission > 0)
		{
			v.addElement(getText(13));
		}

		menuCampaign = new Menu(getText(3), vectorToStringArray(v), 1);
	}

	public static void initMissionsMenu()
	{
		Vector v = new Vector();

		// Lists missions 0 through gameUnlockedMission inclusive, e.g. 2 gives three entries
		// numbered 1 to 3 through the %U slot of text 19.
		for (int i = 0; i <= (unlockAllMissions ? GameWorld.MISSIONS.length - 1 : gameUnlockedMission); i++)
		{
			v.addElement(getText(19, new String[] { "" + (i + 1) }));
		}

		// An existing menu keeps its cursor and only its labels are replaced.
		if (menuMissions == null)
		{
			menuMissions = new Menu(getText(14), vectorToStringArray(v), 1);
		}
		else
		{
			menuMissions.text = vectorToStringArray(v);
		}
	}

	private void initMapsMenu()
	{
		Vector v = new Vector();

		// MAPS_N_PLAYERS holds pairs of (map, max players)
		for (int i = 0; i < GameWorld.MAPS_N_PLAYERS.length; i += 2)
		{
			byte map = GameWorld.MAPS_N_PLAYERS[i];
			// Map names are text 209 onwards, e.g. map 3 uses text 212; menuAction turns the
			// chosen index i back into pair 2*i.
			v.addElement(getText(208 + map + 1));
		}

		menuSkirmishMaps = new Menu(getText(20), vectorToStringArray(v), 1);
	}

	private void initSavesMenu()
	{
		String[] items = new String[N_SAVE_SLOTS];

		for (int i = 0; i < N_SAVE_SLOTS; i++)
		{
			// Each slot is the empty-slot text or a label built from the five ints save() stores:
			// mode, mission number and three time values, e.g. times 1, 5 and 9 give 01:05:09.
			int[] info = SAVES_INFORMATION[i];

			if (info == null)
			{
				items[i] = getText(15);
			}
			else
			{
				items[i] = (info[0] == GAME_MODE_MISSION ? getText(3) + " " + info[1] : getText(4)) + " "
						+ fillZeros("" + info[2], 2) + ":"
						+ fillZeros("" + info[3], 2) + ":"
						+ fillZeros("" + info[4], 2);
			}
		}

		if (menuSaves == null)
		{
			// The title reads save or load depending on menuSavesSaving, and an existing menu is
			// updated in place.
			menuSaves = new Menu(getText(menuSavesSaving ? 29 : 5), items, 1);
		}
		else
		{
			menuSaves.title = getText(menuSavesSaving ? 29 : 5);
			menuSaves.text = items;
		}
	}

	private void initSettingsMenu()
	{
		Vector v = new Vector();
		// Each label names the current state; menuAction recognises these texts and swaps them
		// when toggled.
		v.addElement(getText(soundOn ? 31 : 32));
		v.addElement(getText(43) + ": " + getText(cursorNormal ? 35 : 36));
		v.addElement(getText(tipsOn ? 37 : 38));

		menuSettings = new Menu(getText(6), vectorToStringArray(v), 1);
	}

	public static final int IMG_OK						= 0;
	public static final int IMG_BACK					= 1;
	public static final int IMG_MENU					= 2;
	public static final int IMG_HAMMER					= 3;
	
	/**
	 * Set from ms-skPos; swaps the left and right tooltip positions.
	 */
	public static boolean reverseTooltips;

	// menu 
	private static int 			menuItemHeight;

	/**
	 * Menu shown and ticked in GS_MENU; only setMenu assigns it.
	 */
	public static Menu 			menuCurrent;

	private Menu				menuLanguage;
	/**
	 * Parallel to the language menu entries; cleared once a language is chosen.
	 */
	private String[]			languageFiles;

	public static Menu 			menuMain;
	public static Menu 			menuSettings;
	public static Menu 			menuExit;
	public static Menu 			menuSound;
	public static Menu 			menuInGame;
	public static Menu			menuUpsell;
	public static Menu 			menuInstructions;
	public static Menu 			menuSaves;
	public static Menu 			menuSaveConfirm;
	public static Menu 			menuEndGameConfirmation;
    public static Menu			menuRestartConfirmation;
	public static Menu 			menuGameOver;
	public static Menu 			menuSkirmishMaps;
	public static Menu 			menuCampaign;
	public static Menu 			menuMissions;
	public static Menu 			menuControls;
	public static Menu 			menuDifficulty;
	public static Menu 			menuTeams;
	public static Menu 			menuCheat;
    public static Menu 			menuDebugFeatures;

	/**
	 * Width of the menu rows, twice the bar half-width or menuFormWidth for forms; left-aligned
	 * text starts from it.
	 */
	public static int 			menuWidth;
    public static int 			menuFormWidth;

	public static int 			menuTotalHeight;

	public static int 			menuContentHeight;
	/**
	 * How many rows fit, from calculateMenuSpace; menuNVisible is the smaller of this and the item
	 * count.
	 */
	public static int 			menuMaxNVisible;

	public static int 			menuNVisible;        // actual number of items visible

	/**
	 * At least 1 pixel of gap between rows, otherwise scale(0, 2).
	 */
	public static int 			MENU_SPACING    = Math.max(1, scale(0, 2));

	public static int			menuBorderWidth;
	public static int			menuBorderHeight;
	/**
	 * Height of the logo area kept above the menu panel.
	 */
	public static int			menuTopHeight;

	// loading bar layout
	public int					loadingBorderLeftX;
	public int					loadingBorderRightX;
	public int					loadingBorderY;
	public int					loadingBarX;
	public int					loadingBarY;
	public int					loadingBorderWidth;
	public int					loadingBorderHeight;
	public int					loadingBarWidth;
	public int					loadingBarHeight;
	public int					loadingBarBgLeftX;
	public int					loadingBarBgRightX;

	// upsell values
	public static int			upsellMode;

	public int					currentSaveSlot;                // save/load menu option

	/**
	 * One record store holds everything persisted; record id N is stored at record number N + 1,
	 * because record numbers start at 1.
	 */
	public static final String	RMS_NAME						= "aoe3";
	/**
	 * Record ids: settings, save-slot summaries, then one record per save slot in slot order, so
	 * slot i uses RMS_SAVEGAME_1 + i.
	 */
	public static final int		RMS_SETTINGS					= 0;
    public static final int		RMS_SAVEGAME_INFO				= 1;
	public static final int		RMS_SAVEGAME_1					= 2;
    public static final int		RMS_SAVEGAME_2					= 3;
	public static final int		RMS_SAVE_GAME_3                 = 4;

	public static final int		N_SAVE_SLOTS					= 3;

    /**
     * Per slot, null when empty or five ints: mode, mission number and three time values;
     * persisted in the save-info record.
     */
    public static int[][]		SAVES_INFORMATION               = new int[N_SAVE_SLOTS][];

	/**
	 * true when the saves menu was opened from the game to save, false when opened from the main
	 * menu to load.
	 */
	public static boolean		menuSavesSaving;

	/**
	 * Language strings read by initText; null until a language file has loaded, which several
	 * screens check.
	 */
	public static String[]		text;
	
	//--------------------------------------------------------------------------------------------------------------------------------
	// debug
	public static String		trace;
	/**
	 * Ring buffer of on-screen debug lines; debugMsgTop is the slot the next line fills, which is
	 * also the oldest line once the ring has wrapped.
	 */
	private static int			debugMsgTop;
	private static String[]		debugMsgs;
	
	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Start key globals
    //
	//--------------------------------------------------------------------------------------------------------------------------------
 	
	public static int			lastKeyPressed;

    /**
     * Bits of the keys currently held, set by keyPressed and cleared by keyReleased.
     */
    public static int           keysPressed;
	/**
	 * Bits of keys pressed since last consumed; key() and hasAnyKeyPressed clear the whole latch
	 * on a hit, so one press is acted on once.
	 */
	public static int           keyLatch;
    public static int           keyUnmapped;
    /**
     * true right after a press, so the first repeat waits longer than later ones.
     */
    public static boolean       firstKeyRepeat;
    /**
     * Milliseconds until isPressedRepeat may fire again; tick lowers it by 50 each frame.
     */
    public static int           keyRepeatTimeout;
	
	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Start loading variables
    //
	//--------------------------------------------------------------------------------------------------------------------------------
	public static long			currentMem;
	public static String		currentMemMsg;
	
	/**
	 * One of the LOADING_STATE_ values; anything but NONE makes tick and paint show only the
	 * loading screen.
	 */
	public static int			loadingState;
	
	public static final int		LOADING_STATE_NONE   			= 0;
	public static final int		LOADING_STATE_LOADING			= 1;		// loading in progress
	public static final int		LOADING_STATE_LOADED	    	= 2;     	// loading finished. Press Any Key
	public static final int		LOADING_STATE_SAVING			= 3;
	public static final int		LOADING_STATE_SAVED				= 4;
	
	public static int			loadingProgress;			// as a percentage. Range: 0 -> 100
	public static int			loadingProgressDisplay;         // used while displaying
	
	/**
	 * Wrapped lines of a loading tip; while present, stopLoading waits for a key instead of ending
	 * the loading screen.
	 */
	public static String[]		loadingTextStrings;
	
	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	End loading variables
    //
	//--------------------------------------------------------------------------------------------------------------------------------

	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Start fade utility variables
    //
	//--------------------------------------------------------------------------------------------------------------------------------
	public static int 			fadeState;
    /**
     * Fade progress counter; fadeOut and fadeIn reset it to 0.
     */
    public static int 			fadeStep;
    public static int 			fadeEvent;                                                  // code sent to handleFadeEvent
    /**
     * Extra data for the pending fade event, such as the record id of the slot to load.
     */
    public static int			fadeEventParams[];  
	
	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	End fade utility variables
    //
	//--------------------------------------------------------------------------------------------------------------------------------

	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Start clipping working globals
    //
	//--------------------------------------------------------------------------------------------------------------------------------
	private static int			clipX;
	/**
	 * One saved clip rectangle shared by saveClip and restoreClip.
	 */
	private static int			clipY;
	private static int 			clipW;
	private static int 			clipH;
	
	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	End clipping working globals
    //
	//--------------------------------------------------------------------------------------------------------------------------------

	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Start extra images
    //
	//--------------------------------------------------------------------------------------------------------------------------------
	public static DeviceImage[] menuBarImages;

	public static DeviceImage[] menuBorderImages;

    // loading bar-additional image
    public static DeviceImage 	loadingBarImage;
	public static DeviceImage 	loadingBarBgImage;
	public static DeviceImage[] loadingBarBorderImages;
	public static DeviceImage 	loadingBarGlowImage;

    // main menu
    public static DeviceImage 	menuLogoImage;

    public static DeviceImage 	woodPanelImage;      // tiled menu background
    private DeviceImage 		splashImage;
	
	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	End extra images
    //
	//--------------------------------------------------------------------------------------------------------------------------------

	public static void echo(String msg)
	{
		System.out.println(msg);
	}

	public static void echo(int i)
	{
		echo("" + i);
	}

	public static void startMemCheck(String msg)
	{
		// Pairs with endMemCheck: records the used heap after a collection so endMemCheck can
		// print the increase since this call.
		currentMemMsg	= msg;
        Runtime.getRuntime().gc();
        currentMem		= Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

		echo( "[startMemCheck] " + msg + ": " + currentMem);
	}
	
	public static void endMemCheck()
	{
        Runtime.getRuntime().gc();
        long usedMem			= Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

        echo( "[endMemCheck] " + currentMemMsg + ": " + usedMem + " (" + (usedMem - currentMem) + " increase)");
	}

    public static void instantMemCheck(String msg)
	{
        Runtime.getRuntime().gc();
        long l3			= Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

        echo( "[instantMemCheck] " + msg + ": " + l3);
	}
	
	/**
	* starts the loading screen, what ever it has attached behind it
	*/
	public static void startLoading()
	{
		// plain loading screen without a tip
		if (loadingTextStrings != null)
        {
            // Dropping the tip makes the matching stopLoading return straight to the next screen
            // instead of waiting for a key.
            loadingTextStrings = null;
        }

		startLoading(LOADING_STATE_LOADING);
	}

	public static void startLoadingWithTip()
	{
		String tip;

        do
		{
			// Tips are texts 50 to 55; an empty one is skipped by drawing again.
			tip	= getText(50 + rndPositive(6));
		}
		while (tip.length() == 0);  // prevents a blank tip

        // Wrapped to the screen width minus one border width.
        loadingTextStrings = getStrings(tip, 176 - menuBorderWidth, font);

		startLoading(LOADING_STATE_LOADING);
	}

	public static void startLoading( int newLoadingState )
	{
		// stop sound
		soundFunction(SOUND_STOP, null);

		// Sound is stopped, progress reset to 0 and any running world told to hide before the
		// immediate repaint.
		loadingState                	= newLoadingState;
		loadingProgress            	= 0;
		loadingProgressDisplay      = 0;

        if (instance.gameWorld != null)
        {
            instance.gameWorld.hideNotify();
        }

		// Repainted at once so the loading screen is on screen before the caller's work begins.
		doRepaint();
	}

    public static void updateLoading(int progress)
    {
        updateLoading(progress, false);
    }
	
	public static void updateLoading(int progress, boolean forceProgressUpdate )
	{
		// Without forcing, the display first catches up to the previous target and the new value
		// becomes the target tickLoading steps towards, e.g. from 35, updateLoading(60) shows 35
		// and aims for 60; forcing jumps the display straight to the new value.
		if( !forceProgressUpdate )
        {
            loadingProgressDisplay	= loadingProgress;      // force progressDisplay to catch up
        }

		loadingProgress				= progress;

		if( forceProgressUpdate )
        {
            loadingProgressDisplay	= loadingProgress;
        }

		// forces a screen update
		doRepaint( );
	} //updateLoading()

	public static void tickLoading()
	{
		// Moves the shown progress one percent per call towards the target, repainting each step.
		if( loadingProgressDisplay< loadingProgress )
		{
			loadingProgressDisplay++;
			
			doRepaint();
		}
	}

	/**
	* Call this method when after loading something (including starting the app when there is nothing to load)
	*/
	public static void stopLoading()
	{
		// With a tip shown the screen switches to the press-any-key state instead of ending; held
		// keys are dropped either way so a key held during loading does not act on the next
		// screen.
		if( loadingTextStrings != null)
        {
            loadingState= LOADING_STATE_LOADED;       // switches to "Press any Key" screen
        }
		else
        {
            loadingState= LOADING_STATE_NONE;
        }

		// force stop of any key presses
		releaseAllKeys();

		ResourceMaster.closeResource();
		lastTick = System.currentTimeMillis();
	} //stopLoading()

	public static int cap(int i, int capValue)
    {
        // Clamps i to -capValue..capValue keeping its sign, e.g. cap(-9, 5) is -5 and cap(3, 5) is
        // 3.
        if (i < 0)
        {
            return Math.max(i, -capValue);
        }
        else if (i > 0)
        {
            return Math.min(i, capValue);
        }
        else
        {
            return i;
        }
    }
	
	// pads msg with leading zeros up to l characters
	public static String fillZeros(String msg, int l)
	{
		// e.g. fillZeros("7", 2) gives "07"; strings already l long or longer come back unchanged.
		if(msg.length()< l)
		{
			int n = l- msg.length();
			for(int i= 0; i< n; i++)
			{
				msg	= "0" + msg;
			}
		}

		return msg;
	}
	
	//
	//start read/write array functions
	//
	// reads 1 byte of n and then that many values into a byte[] array
	public static byte[] initByteArray( DataInputStream dis) throws Exception
	{
		return initByteArray(dis, false);
	}

	public static byte[] initByteArray(DataInputStream dis, boolean readIntLength) throws Exception
	{
		// The count is one signed byte, or a short when readIntLength is set, so a byte count
		// covers 0 to 127 elements; a negative count makes the allocation throw.
		short n = readIntLength ? dis.readShort( ) : (short)dis.readByte( );

		byte[] array = new byte[ n ];

		for(int i= 0; i< n; i++)
		{
			array[i] = dis.readByte( );
		}
					
		return array;
	}

	// reads 1 byte of n then for each of these x, a further byte is read y
	// for each y value, another y bytes are read into a byte 2D array
	public static byte[][] initByte2Array(DataInputStream dis) throws Exception
	{
		// Rows whose length byte is 0 or negative stay null.
		byte x = dis.readByte( );
		byte[][] array = new byte[ x ][];
			
		for(int n= 0; n< x; n++)
		{
			byte y = dis.readByte( );
			if (y > 0)
			{
				array[ n ] = new byte[y];

				for(int i= 0; i< y; i++)
				{
					array[n][i]	= dis.readByte( );
				}
			}
		}

		return array;
	}

	// reads 1 int of n and then that many values into an int[] array
	public static  int[] initIntArray(DataInputStream dis) throws Exception
	{
		// Int count then ints; unlike readIntArray there is no -1 marker for null.
		int n					= dis.readInt( );
		int[] array				= new int[ n ];

		for ( int i= 0; i< n; i++ )
		{
			array[ i ] = dis.readInt( );
		}
					
		return array;
	}

	public static  short[] initShortArray(DataInputStream dis) throws Exception
	{
		// Short count then shorts, with no null marker.
		short n					= dis.readShort( );
		short[] array			= new short[ n ];

		for ( int i= 0; i< n; i++ )
		{
			array[ i ] = dis.readShort( );
		}
					
		return array;
	}

	public static short[][] initShort2Array( DataInputStream dis) throws Exception
	{
		// Short row count, then per row a short length and its values; rows with a length of 0 or
		// less stay null.
		short x					= dis.readShort();
		short[][] array			= new short[ x ][];
			
		for(int n=0; n<x; n++)
		{
			short y				= dis.readShort( );
			if ( y > 0)
			{
				array[ n ]		= new short[y];

				for( int i = 0; i<y; i++ )
				{
					array[n][i] = dis.readShort( );
				}
			}
		}

		return array;
	}

	// reads 1 int of n then for each of these x, a further int is read y
	// for each y value, another y ints are read into a int 2D array
	public static int[][] initInt2Array(DataInputStream dis) throws Exception
	{
		int x					= dis.readInt( );
		int[][] array			= new int[ x ][];
			
		for(int n=0; n<x; n++)
		{
			int y				= dis.readInt( );
			if ( y > 0)
			{
				array[ n ] = new int[y];

				for(int i= 0; i< y; i++)
				{
					array[n][i]	= dis.readInt( );
				}
			}
		}

		return array;
	}

	// writes 1 byte of n (-1 for null) and then that many ints
	public static void writeIntArray( int[] array, DataOutputStream dos ) throws Exception
	{
		// Pairs with readIntArray: a length byte, -1 for null, then the ints; as the length is one
		// byte, only arrays of up to 127 elements read back at their full length.
		if(array == null)
		{
			dos.writeByte( -1 );
		}
		else
		{
			dos.writeByte( array.length );

			for ( int i= 0; i< array.length; i++ )
			{
				dos.writeInt( array[i] );
			}
		}
	}

	public static void writeShortArray( short[] array, DataOutputStream dos ) throws Exception
	{
		// Same layout as writeIntArray with shorts, read back by readShortArray.
		if(array == null)
		{
			dos.writeByte( -1 );
		}
		else
		{
			dos.writeByte( array.length );

			for( int i=0; i<array.length; i++ )
			{
				dos.writeShort( array[i] );
			}
		}
	}

	// writes 1 byte of n (-1 for null) and then each row as an int array
	public static void writeInt2Array( int[][] array, DataOutputStream dos ) throws Exception
	{
		if(array == null)
		{
			dos.writeByte( -1 );
		}
		else
		{
			// Row count byte, then each row as writeIntArray writes it, a null row being a lone
			// -1; readInt2Array reads it back.
			dos.writeByte( array.length );
				
			for ( int x = 0; x < array.length; x++ )
			{
				if(array[x] == null)
				{
					dos.writeByte( -1 );
				}
				else
				{
					writeIntArray( array[ x ], dos );
				}
			}
		}
	}

    public static void writeBooleanArray(boolean[] array, DataOutputStream dos) throws Exception
    {
        if (array == null)
        {
            // Short length, -1 for null, then one boolean each; read back by readBooleanArray.
            dos.writeShort(-1);
        }
        else
        {
            dos.writeShort(array.length);
            for (int i = 0; i < array.length; i++)
            {
                dos.writeBoolean(array[i]);
            }
        }
    }

    public static void writeObjectArray(GameObject[] array, DataOutputStream dos) throws Exception
    {
        if (array == null)
        {
            dos.writeByte(-1);
        }
        else
        {
            // Stores only each object's id as a short, -1 for an empty slot; readObjectArray
            // rebuilds objects from these ids.
            dos.writeByte(array.length);

            for (int i = 0; i < array.length; i++)
            {
                dos.writeShort(array[i] == null ? -1 : array[i].id);
            }
        }
    }

    public static int[] readIntArray(DataInputStream dis) throws Exception
    {
        byte n = dis.readByte();
        // -1 marks a null array.
        if (n == -1)
        {
            return null;
        }

        int[] array = new int[n];
        for (int i = 0; i < n; i++)
        {
            array[i] = dis.readInt();
        }

        return array;
    }

    public static short[] readShortArray(DataInputStream dis) throws Exception
    {
        byte n = dis.readByte();
        if (n == -1)
        {
            return null;
        }

        short[] array = new short[n];
        for (int i = 0; i < n; i++)
        {
            array[i] = dis.readShort();
        }

        return array;
    }

    public static int[][] readInt2Array(DataInputStream dis) throws Exception
    {
        byte x = dis.readByte();
        if (x == -1)
        {
            return null;
        }

        int[][] array = new int[x][];
        for (int n = 0; n < x; n++)
        {
            byte y = dis.readByte();
            // A row length of -1 leaves that row null.
            if (y != -1)
            {
                array[n] = new int[y];

                for (int i = 0; i < y; i++)
                {
                    array[n][i] = dis.readInt();
                }
            }
        }

        return array;
    }

    public static boolean[] readBooleanArray(DataInputStream dis) throws Exception
    {
        short n = dis.readShort();
        if (n == -1)
        {
            return null;
        }

        boolean[] array = new boolean[n];
        for (int i = 0; i < n; i++)
        {
            array[i] = dis.readBoolean();
        }

        return array;
    }

    public static GameObject[] readObjectArray(DataInputStream dis) throws Exception
    {
        byte n = dis.readByte();
        if (n == -1)
        {
            return null;
        }

        GameObject[] array = new GameObject[n];
        for (int i = 0; i < n; i++)
        {
            short id = dis.readShort();
            // Slots written as -1 stay null; the others get a new GameObject made from the stored
            // id.
            if (id != -1)
            {
                array[i] = new GameObject(id, 0);
            }
        }

        return array;
    }

    public static void writeByteArray(byte[] array, DataOutputStream dos) throws Exception
    {
        if (array == null)
        {
            // Short length, -1 for null, then the raw bytes; readByteArray reads them back with
            // readFully so the whole array is filled.
            dos.writeShort(-1);
        }
        else
        {
            dos.writeShort(array.length);
            dos.write(array);
        }
    }

    public static byte[] readByteArray(DataInputStream dis) throws Exception
    {
        short n = dis.readShort();
        if (n == -1)
        {
            return null;
        }

        byte[] array = new byte[n];
        dis.readFully(array);

        return array;
    }

	public static int getMapping( byte[] mapping, int id )
	{
		// mapping is flat key/value pairs; returns the value after the first matching key, or -1,
		// e.g. {3, 7, 5, 9} with id 5 gives 9.
		for (int j = 0; j < mapping.length; j += 2)
        {
            if (id == mapping[j])
            {
                return mapping[j + 1];
            }
        }

		return -1;
	}

	public static short getMapping( short[] mapping, int id )
	{
		// Same pair lookup over shorts.
		for ( int j = 0; j<mapping.length; j+=2)
		{
			if (id == mapping[j])
			{
				return mapping[j+1];
			}
		}

		return -1;
	}

	public static int getMappingReversed( byte[] mapping, int id )
	{
		// Reverse lookup: matches values and returns the key before them, e.g. {3, 7, 5, 9} with 9
		// gives 5.
		for (int j = 0; j < mapping.length; j += 2)
        {
            if (id == mapping[j + 1])
            {
                return mapping[j];
            }
        }

		return -1;
	}

    public static int getMapping(String[] mapping, String s)
    {
        for (int j = 0; j < mapping.length; j += 2)
        {
            // Keys are compared by content and the value string is parsed as an int.
            if (s.equals(mapping[j]))
            {
                return Integer.parseInt(mapping[j + 1]);
            }
        }

        return -1;
    }

	public static byte[] fromVectorToByteArray( Vector V )
	{
		byte[] b = new byte[ V.size() ];

		for ( int i = 0; i < b.length; i++ )
		{
			// Every element must be a Byte, or the cast throws.
			b[i] = ((Byte)V.elementAt( i )).byteValue( );
		}
			
		return b;
	}

	public static short[] fromVectorToShortArray( Vector V )
	{
		short[] b = new short[ V.size( ) ];

		for( int i=0; i< b.length; i++ )
		{
			b[ i ] = ((Short)V.elementAt(i)).shortValue();
		}
		
		return b;
	}

	public static int[] fromVectorToIntArray( Vector V )
	{
		int[] b = new int[ V.size( ) ];

		for( int i = 0; i< b.length; i++ )
		{
			b[ i ] = ((Integer)V.elementAt(i)).intValue();
		}
		
		return b;
	}

	public static String[] fromVectorToStringArray( Vector V )
	{
		String[] args= new String[ V.size( ) ];

		for( int i= 0; i< args.length; i++ )
		{
			args[ i ] = (String)V.elementAt( i );
		}
		
		return args;
	}

	public static byte[][] fromVectorsToByteArrays( Vector V )
	{
		byte[][] b = new byte[ V.size( ) ][ ];

		for( int i= 0; i< b.length; i++ )
		{
			Object element = V.elementAt( i );
			// A null row stays null; other rows must be Vectors of Byte.
			if(element!= null)
			{
				Vector row	= (Vector)element;

                b[i] = new byte[row.size()];

                for (int j = 0; j < b[i].length; j++)
                {
                    b[i][j] = ((Byte) row.elementAt(j)).byteValue();
                }
			}
		}
		
		return b;
	}

	public static int getIndexInArray( byte[] array, int value )
	{
		// First index holding value, or -1.
		for(int z=0; z < array.length; z++)
		{
			if(value == array[z])
			{
				return z;
			}
		}

		return -1;
	}

	public static int getIndexInArray( int[] array, int value )
	{
        for (int z = 0; z < array.length; z++)
        {
            if (array[z] == value)
            {
                return z;
            }
        }

		return -1;
	}

	/**
	scaled multiplication
	*/
	public static int mul( int a, int b )
	{
		// Fixed point with 8 fraction bits: each operand gives up 4 low bits so the product does
		// not need the full a*b, e.g. 512 (2.0) times 768 (3.0) gives 32 * 48 = 1536 (6.0).
		return (a >> 4) * (b >> 4);
	}

	/**
	scaled division
	*/
	public static int div( int a, int b )
	{
		int res;

		// Division by 0 returns a unchanged; otherwise a is shifted up 8 bits first, e.g. 1536 /
		// 512 gives 768 (3.0).
		if(b == 0)
		{
			res				= a;
		}
		else
		{
			res				= ((a<<8) / b); 
		}

		return res;
	}

	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Generic RMS functions
    //
	//--------------------------------------------------------------------------------------------------------------------------------
    private static void deleteRMS(String name)
    {
        try
        {
            // Failures, such as a store that does not exist, are only printed.
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex)
        {
            System.out.println("deleteRMS(" + name + ") :: " + ex);
        }

    }

	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	End generic RMS functions
    //
	//--------------------------------------------------------------------------------------------------------------------------------
	public static void initText( String fileName)
	{
		try
		{
			InputStream is				= null;
			DataInputStream dataInputStream	= null;

			// The resource holds an int count followed by that many UTF strings.
			is				= instance.getClass().getResourceAsStream(fileName);
			dataInputStream	= new DataInputStream(is);
			
			text			= new String[dataInputStream.readInt()];

			for (int i= 0; i < text.length; i++)
			{
				text[i] = dataInputStream.readUTF();
			}

			dataInputStream.close();
		}
		catch(Exception e)
		{
			// On failure text may be null or only partly filled; the error also goes to the
			// on-screen debug log.
			System.out.println("initText("+fileName+") :: " + e);
			debugWrite("ERROR: initText(" + fileName + ") :: " + e, true);
		}
	}
	
	public static String getText(int id)
	{
		// Ids past the end give a visible placeholder instead of throwing; text must already be
		// loaded.
		if(id < text.length)
		{
			return text[id];
		}
		return "No text: "+id;
	}

	public static String getText(int id, String args[])
	{
        // Each argument replaces the first remaining %U in order, e.g. "Mission %U" with {"3"}
        // gives "Mission 3".
        String s = new String(getText(id));

        if (args.length == 1)
        {
            s = replaceText(s, "%U", args[0]);
        }
        else
        {
            for (int j = 0; j < args.length; j++)
            {
                s = replaceText(s, "%U", args[j]);
            }
        }

        return s;
	}

	public static String replaceText(String source, String old, String rep)
	{
		String s = "";
		int index = 0;
		index = source.indexOf(old);

		// Only the first occurrence is replaced; without one the source is returned as is.
		if(index != -1)
        {
            s = source.substring(0, index) + rep + source.substring(index + old.length());
        }
        else
        {
            s = source;
        }

		return s;
	}

	public static String[] getStrings( String source, int width, int fontId)
	{
		// Greedy word wrap: each outer pass builds one line from curIndex, extending it word by
		// word through getWordIndex until it would pass width, a newline is reached, or the text
		// ends. A word that overflows waits for the next line, and a first word too wide on its
		// own is cut at the longest prefix that fits. Lines are trimmed and newlines consumed.
		Vector textVector = new Vector( );
		
		String curLine		= null;
		int curIndex		= 0;
		
		int len				= source.length( );
		
		do
		{
			int nextSpaceIndex	= curIndex;
			int returnIndex		= source.indexOf('\n', nextSpaceIndex);
			
			do
			{
				int spaceIndex		= nextSpaceIndex;
				String prevLine		= curLine;
				
				nextSpaceIndex		= getWordIndex(source, nextSpaceIndex);
				
				// A newline before the next word boundary ends the line there.
				if(returnIndex> -1 && returnIndex< nextSpaceIndex)
				{
					nextSpaceIndex	= returnIndex;
				}
				
				curLine = source.substring(curIndex, nextSpaceIndex).trim();
				
				if(FontMgr.stringWidth(fontId, curLine) > width)
				{
					// spaceIndex equal to curIndex means the overflowing text is the line's first
					// word, so it cannot move down and must be split.
					if(spaceIndex == curIndex)
					{
	                    // force a break in the middle of a word, we have too long a token
	                    for (int ti = curLine.length() - 1; ti > 0; ti--)
	                    {
	                        String tempToken = curLine.substring(0, ti);

	                        if (FontMgr.stringWidth(fontId, tempToken) <= width)
	                        {
	                            nextSpaceIndex = spaceIndex + ti;
	                            curLine = tempToken;
	                            break;
	                        }
	                    }

	                    break;
					}

					// the last word doesn't fit, leave it for the next line
					nextSpaceIndex	= spaceIndex;
					curLine			= prevLine;
					break;
				}

				if(nextSpaceIndex == returnIndex)
				{
					// add the line and continue onto the next
					nextSpaceIndex++;
					break;
				}
			}
			while(nextSpaceIndex<len);

			textVector.addElement(curLine);

			// The next line starts where this one stopped, at the held-back word or just past the
			// newline.
			curIndex = nextSpaceIndex;
		}
		while(curIndex<len);
		
		String[] s = new String[textVector.size( )];
	
		textVector.copyInto(s);

		return s;
	}

	private static int getWordIndex(String source, int oldWordIndex)
	{
		int wordIndex			= oldWordIndex;
		
		// Returns where the word at oldWordIndex ends: right after a character that charIsWord
		// accepts, as each of those stands alone; otherwise just past the next space, at the first
		// such character inside the word, or at the text's end. oldWordIndex must lie inside the
		// string.
		if(charIsWord(source.charAt(oldWordIndex)))
		{
			// every such character is a word on its own
			return wordIndex + 1;
		}
		else
		{
			int nextSpaceIndex = 0;
			
			do
			{
				nextSpaceIndex = source.indexOf(' ', wordIndex);

				// indexOf returns 0 only for a space at the very start, which is stepped over.
				if(nextSpaceIndex == 0)
				{
					// carry over the space
					wordIndex += 1;
				}
				else
				{
					break;
				}

			}while(true);

			if(nextSpaceIndex == -1)
            {
                // no more spaces
                nextSpaceIndex = source.length();
            }
            else
            {
                nextSpaceIndex += 1;
            }

			// The scan starts after the first character, so a word always has at least one
			// character.
			for(int i= wordIndex + 1; i< nextSpaceIndex; i++)
			{
				char c			= source.charAt(i);

				if(charIsWord(c))
				{
					return i;
				}
			}

			// reached the end of the word, so return the next space index
			return nextSpaceIndex;
		}
	}

	/**
	 * Characters in these ranges can break a line anywhere, so getWordIndex treats each as a word
	 * of its own; the first range ends before 0xAC00, leaving Hangul syllables to break at spaces.
	 */
	private static boolean charIsWord(int c)
	{
        // CJK characters, symbols and punctuation
        if (c >= 0x2E80 && c < 0xAC00)
        {
            return true;
        }
        // CJK compatibility 0xF900-0xFAFF
        // half/full width forms 0xFF00-0xFFDF
        else if (c >= 0xF900 && c < 0xFB00
                || c >= 0xFF00 && c < 0xFFE0)
        {
            return true;
        }
        else
        {
            return false;
        }
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------
	// JAD properties
	public static String getJadValue(String name)
	{
		// Reads an application property from the JAD or manifest, trimmed; null when absent.
		String s = parent.getAppProperty(name);
		if(s != null)
		{
            s = s.trim();
        }
		return s;
	}
		
	//Random number function
	public static int rnd(int range)
	{
		// The remainder keeps the sign of nextInt, so rnd runs from -(range - 1) to range - 1;
		// rndPositive takes the absolute value after the remainder, giving 0 to range - 1.
		return random.nextInt() % range;
	}
	
	public static int rndPositive(int range)
	{
		return Math.abs(random.nextInt() % range);
	}

	//Debug functions
	public static void paintDebug( Graphics g)
	{
        if (debugMsgs == null)
        {
            return;
        }
		
		Font oldFont		= g.getFont();
		Font myFont			= Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		
		g.setFont(myFont);
		
		// The clip is widened to the whole screen so messages show over any clipped area.
		g.setClip(0, 0, 176, 208);
		
		int y   = 5;
		// Starts at debugMsgTop, the oldest slot once the ring has wrapped, and walks the ring in
		// order, skipping empty slots.
		int x   = Engine.debugMsgTop;
        
        for (int i = 0; i < debugMsgs.length; i++)
        {
            String msg = debugMsgs[x];
            
            if (msg != null)
            {
                g.setColor(0xFFFFFF);
                g.fillRect(2, y - 1, myFont.stringWidth(msg) + 2, myFont.getHeight() + 2);
                g.setColor(0);
                g.drawString(msg, 5, y, Graphics.LEFT | Graphics.TOP);
                
                y += g.getFont().getHeight();
            }
            
            x++;
            if (x == debugMsgs.length)
            {
                x = 0;
            }
        }
		
		g.setFont(oldFont);
    }

    public static void debugWrite(String msg, boolean sendToGameMenu)
	{
        if (msg == null)
        {
            msg = "(null)";
        }

		System.out.println( "DEBUG> " + msg );
		
		Font myFont			= Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

		if(debugMsgs == null)
		{
			// The ring holds as many lines as fit in 208 pixels at font height plus 2, e.g. 14 for
			// a 12-pixel font.
			debugMsgs		= new String[ 208 / ( myFont.getHeight( ) + 2 ) ];
		}

		String newLineString;
		int index;
		
		while(msg.length( )> 0)
		{
			// Finds the longest prefix narrower than 172 pixels; each piece fills the next ring
			// slot, overwriting the oldest line.
			for(index= 0; index< msg.length( ) && myFont.stringWidth( msg.substring( 0, index + 1 ) )< 172; index++ )
			{
			}

			newLineString				= msg.substring( 0, index );

			debugMsgs[ debugMsgTop ]	= newLineString;

			debugMsgTop					= ( debugMsgTop + 1 ) % debugMsgs.length;

			msg							= msg.substring( index );
		}
	}

    
	public static String getFreeMemory()
	{
        System.gc();
        // >> 10 converts bytes to kilobytes.
        long l= Runtime.getRuntime().freeMemory()>> 10;
        return l+" K";
	}    
	public static String getTotalMemory()
	{
        long l= Runtime.getRuntime().totalMemory()>> 10;
        return l+" K";
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	Start key components
    //
	//--------------------------------------------------------------------------------------------------------------------------------
    public static boolean isPressed(int mask)
    {
        // Tests held keys, not the latch, so it stays true while the key is down.
        return (keysPressed & mask) != 0;
    }

    public static boolean isPressedRepeat(int mask)
    {
        // Auto-repeat for held keys: a fresh press fires at once and then waits 400 ms, after
        // which it fires every 80 ms while held. With tick lowering the timeout 50 ms per frame,
        // that is a repeat after 8 frames, then every 2.
        if (keyRepeatTimeout == 0)
        {
            boolean isPressed = isPressed(mask);

            // if there is a key pressed, we will start the keyRepeatTimeout
            if (isPressed)
            {
                if (firstKeyRepeat)
                {
                    keyRepeatTimeout = 400;
                    firstKeyRepeat = false;
                }
                else
                {
                    keyRepeatTimeout = 80;
                }
            }

            return isPressed;
        }

        return false;
    }

	public static boolean key(int mask)
	{
		// A hit clears the whole latch, not only the tested bits, so later key() or
		// hasAnyKeyPressed calls return false until another press.
		if( (keyLatch & mask)!= 0 )
		{
			keyLatch	= 0;
			return true;
		}

		return false;
	}

    public static boolean hasAnyKeyPressed()
	{
		if(keyLatch!= 0)
		{
			keyLatch	= 0;
			return true;
		}

		return false;
	}

    public static void resetKeyBuffers()
    {
        keyUnmapped = 0;
        keyLatch    = 0;
    }
	
	/* force stop any key */
	public static void releaseAllKeys()
	{
        // Clears held, latched and repeat state, as done on every menu change and fade step, so a
        // press cannot carry over to the next screen.
        keysPressed = 0;
		keyLatch = 0;
        keyRepeatTimeout = 0;
        firstKeyRepeat = false;
	}
	//--------------------------------------------------------------------------------------------------------------------------------
    //
	//	End key components
	//
    //--------------------------------------------------------------------------------------------------------------------------------
	public synchronized void keyPressed(int keyCode)
	{
		try
		{
			// Runs on the platform event thread; getKeyMap turns the device code into a key bit,
			// which is added to the held and latched sets and remembered for cheat detection.
			int code	= getKeyMap(keyCode);
			keysPressed |= code;
			lastKeyPressed	= code;
			keyLatch	|= code;
            keyUnmapped = keyCode;
            // A new press restarts auto-repeat with the long first delay.
            firstKeyRepeat = true;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			debugWrite("Ex in keyPressed: " + exception.toString(), true );
		}
	}
		
	public synchronized void keyReleased(int keyCode)
	{
		try
		{
			int code	= getKeyMap(keyCode);
            // Only the held bit is cleared; the latch keeps the press until a tick consumes it,
            // and repeat timing is reset.
            keysPressed &= ~code;
            keyRepeatTimeout = 0;
            firstKeyRepeat = false;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			debugWrite("Ex in keyReleased: " + exception.toString(), true );
		}
	}

	public static void doRepaint()
	{
		// serviceRepaints makes the call wait until paint has finished.
		instance.repaint();
		instance.serviceRepaints();		//draw immediately!
	}

    private void handleEvent()
    {
        // Pauses only when running normally and not loading or already paused; without language
        // text the pause screen cannot be drawn, so the state is kept.
        handleEvent = false;

        // clear latched keys
        resetKeyBuffers();

        if (state != GS_PAUSE && loadingState == LOADING_STATE_NONE)
        {
            soundFunction(SOUND_STOP);

            if (text != null)
            {
                pauseState = state;
                state = GS_PAUSE;
            }
        }

        if (gameWorld != null)
        {
            gameWorld.hideNotify();
        }
    }

	/**
	* replaces the PLTE chunk of a PNG with the given chunk
	*/
	public static byte[] insertPLTE(byte[] src, byte[] chunk)
	{
		// Finds the first occurrence of the four chunk-type bytes; the four bytes before them are
		// the chunk's big-endian data length. A PNG chunk is length, type, data and CRC, so 12
		// plus the data length covers the whole chunk, which is replaced by chunk. If the bytes
		// are not found the fallback position 37 is used.
		int nullpos			= 37;
		int length			= 12;
		
		for(int i= 0; i< src.length- 4; i++)
		{
			if(
				src[ i ]		== 80			&&
				src[ i + 1 ]	== 76			&&
				src[ i + 2 ]	== 84			&&
				src[ i + 3 ]	== 69				
			  )
			{
				nullpos = i;
				break;
			}
		}
		
		nullpos				-= 4;
		length				+= ((src[ nullpos + 0 ]& 0xFF)<< 24)|
							   ((src[ nullpos + 1 ]& 0xFF)<< 16)|
							   ((src[ nullpos + 2 ]& 0xFF)<< 8)|
							   ((src[ nullpos + 3 ]& 0xFF)<< 0);
			
		// e.g. a 1000-byte image whose chunk holds 48 data bytes, 60 in all, with a 72-byte new
		// chunk gives 1012 bytes.
		byte dst[ ]		= new byte[ src.length- length+ chunk.length ];
	
        System.arraycopy(src, 0, dst, 0, nullpos);
        System.arraycopy(chunk, 0, dst, nullpos, chunk.length);
        System.arraycopy(src, nullpos + length, dst, nullpos + chunk.length, src.length - (nullpos + length));

		return dst;
	}

	/**
	* scales a value by SCALE_VALUES[id] percent
	*/
	public static int scale(int id, int i)
	{
		int res;

		// Other entries scale by their char value as a percentage, truncating, e.g. a value of 120
		// turns 10 into 12 and 5 into 6.
		if(SCALE_VALUES[ id ] == 'd')
		{
			res = i;
		}
		else
		{
			res = ( SCALE_VALUES[ id ] * i ) / 100;
		}
		
		return res;
	}

	//
	// start integer array functions
	//
	public static int[] addToArray(int[] a, int[] b, boolean addFirst)
	{
		// Returns a new array with b before a's elements when addFirst is set and a is not empty,
		// otherwise after them, e.g. {1, 2} and {9} give {9, 1, 2} or {1, 2, 9}.
		boolean addFirstFlag	= addFirst & a.length > 0;

		int[] c					= a;
		
		a						= new int[a.length + b.length];

		if(addFirstFlag)
		{
            System.arraycopy(c, 0, a, b.length, c.length);
		}
		else
		{
            System.arraycopy(c, 0, a, 0, c.length);
		}

		for(int i= 0; i< b.length; i++)
		{
			if(addFirstFlag)
            {
                a[i] = b[i];
            }
            else			
            {
                a[a.length - b.length + i] = b[i];
            }
		}
		
		c						= null;

		return a;			
	}

	public static int[] removeFromArray(int[] array, int num, boolean removeFirst)
	{
		// Drops num elements from the front when removeFirst is set, else from the end, e.g. {1,
		// 2, 3} with 1 gives {2, 3} or {1, 2}.
		int[] newArray			= new int[array.length - num];

		System.arraycopy(array, removeFirst? num: 0, newArray, 0, newArray.length);

		return newArray;
	}

	public static int[] removeFromArray(int[] array, int num, int index)
	{
		// Keeps the first num elements and those after index, removing positions num through
		// index, e.g. {a, b, c, d, e} with num 1 and index 2 gives {a, d, e}.
		int[] array1    		= new int[ num ];
		System.arraycopy(array, 0, array1, 0, array1.length);

		int[] array2    		= new int[ Math.max( 0, array.length - index - 1  ) ];
		System.arraycopy(array, index + 1, array2, 0, array2.length );

		int[] array3			= new int[ array.length - ( index - num ) - 1 ];
		System.arraycopy(array1, 0, array3, 0, array1.length);
		System.arraycopy(array2, 0, array3, array1.length, array2.length );

		return array3;
	}
	//
	// end integer array functions
	//

	public static int[] vectorToIntArray(Vector vector)
	{
		int[] intArray			= new int[vector.size()];
		for (int i= 0; i < intArray.length; i++)
		{
			intArray[i] = ((Integer)vector.elementAt( i )).intValue();
		}
			
		return intArray;
	}

	public static String[] vectorToStringArray(Vector vector)
	{
		String[] stringArray	= new String[vector.size()];
		for( int i= 0; i< stringArray.length; i++)
		{
			stringArray[i]		= (String)vector.elementAt(i);
		}
		return stringArray;
	}

	//--------------------------------------------------------------------------------------------------------------------------------
	//New menu engine
	public static void setMenu( Menu newMenu )
	{
		// Forward navigation: keeps the cursor and records the current menu as the way back.
		setMenu( newMenu, false, true );
	}

	public static void setMenu( Menu newMenu, boolean resetCursor, boolean saveLast )
	{
		if( newMenu == null )
		{
			System.out.println( "setMenu() :: newMenu is set to null, aborting!" );
			
			return ;
		}
		
		// drop any held keys
		releaseAllKeys( );
	
		// if we are not going backwards and the new menu is not a main-type menu
		if(saveLast && newMenu.type != 0 && !newMenu.previousLock )
		{
			// Type-0 menus and menus with previousLock keep their own back link, and going back
			// passes saveLast false so the chain is not overwritten.
			newMenu.previous= menuCurrent;
		}

		menuCurrent = newMenu;
			
		// forms use the font height, other menus the bar height
		if(newMenu.type == 2)
        {
            menuItemHeight = FontMgr.charHeight[font];
        }
		else
        {
            menuItemHeight = menuBarImages[0].height;
        }

		if(resetCursor)
		{
			menuCurrent.cursor		= 0;
			menuCurrent.startIndex	= 0;
		}

		// calculateMenuSpace needs menuItemHeight set above; its content height is then replaced
		// by the height of the rows actually shown, e.g. 4 rows of 20 with spacing 2 give 86.
		calculateMenuSpace( false );

		menuNVisible		= Math.min(menuCurrent.length(), menuMaxNVisible);

		menuContentHeight	= menuNVisible * (menuItemHeight + MENU_SPACING) - MENU_SPACING;
		
		if (newMenu.type == 2)
		{
			menuWidth			= menuFormWidth;
		}
		else
		{
			menuWidth			= 2 * menuBarImages[ 0 ].width;
		}

		// Any menu change switches to the menu state, even from in-game.
		state = GS_MENU;
	}

	public static void calculateMenuSpace( boolean skipCheck )
	{
		// In a game the logo space is always kept; outside one it is left out while the logo is
		// not loaded, unless skipCheck is set.
		if(instance.gameWorld!= null)
		{
			menuTotalHeight = 208 - menuTopHeight;
		}
		else
		if( !skipCheck && menuLogoImage == null)
		{
			menuTotalHeight	= 208;
		}
		else
		{
			menuTotalHeight = 208 - menuTopHeight;
		}

		// Room for rows is the panel minus the border and the two scroll arrows; rows fit as
		// (content + spacing) / (row + spacing), e.g. 120 pixels with 20-pixel rows and spacing 2
		// fit 5.
		menuContentHeight	= menuTotalHeight - menuBorderHeight - 2 * arrowVImages[0].height;

		menuMaxNVisible = (menuContentHeight + MENU_SPACING) / (menuItemHeight + MENU_SPACING);
	}

	public void paintMenu( Graphics g)
	{
		saveAndSetClip(g, 0, 0, 176, 208);

        // Background: the demo logo for demo menus, the menu logo outside a game, or the game
        // world itself behind in-game menus.
        if (Demo.isEnabled() && menuCurrent.demoMenuAction != -1 && demoLogoImage != null)
        {
            cls(g, 0x000000);
            demoLogoImage.drawImage(g, 88, 0, Graphics.TOP | Graphics.HCENTER);
        }
        else if (instance.gameWorld == null)
        {
            if (menuLogoImage != null)
            {
                cls(g, 0x000000);
                menuLogoImage.drawImage(g, 88, 0, Graphics.TOP | Graphics.HCENTER );
            }
            else
            {
                cls(g, 0x000000);
            }
        }
        else
        {
            instance.gameWorld.paint(g);
        }

        if (woodPanelImage == null)
        {
            cls(g, 0x000000);
        }
        else
        {
            // The framed panel starts below the top area kept for the logo.
            paintMenuBorders(g, 208 - menuTotalHeight);
        }

		// then draw the title if there is one
		if( menuCurrent.title != null)
		{
            // The sound question's title sits two font heights above its centred content; other
            // titles sit 2 pixels above the panel.
            int ty = menuCurrent == menuSound ? (208 - menuContentHeight) / 2 - 2 * FontMgr.charHeight[ font ] : 208 - menuTotalHeight - 2;
            FontMgr.drawString(font, g, menuCurrent.title, 88, ty, Graphics.TOP | Graphics.HCENTER);
		}

        int y;
        
        // Vertically centred menus centre their rows in the panel; others start half a border
        // height below its top.
        if ((menuCurrent.align & Graphics.VCENTER) != 0)
        {
            y = 208 - menuTotalHeight + (menuTotalHeight - menuContentHeight) / 2;
        }
        else
        {
            y = (208 - menuTotalHeight) + menuBorderHeight / 2;
		}
        int m = y;
		int i = menuCurrent.startIndex;
		int n = 0;
		while( i < menuCurrent.length() && n < menuNVisible )
		{
			// forms have no menu bars
			if(menuCurrent.type != 2)
			{
				int selected;

				if(menuBarImages.length == 4)
				{
					selected = i == menuCurrent.cursor ? 2 : 0;

					// Each bar is two halves meeting at the screen centre x 88; the selected row
					// uses the second pair of images.
					menuBarImages[selected + 0].drawImage(g, 88, y, Graphics.RIGHT | Graphics.TOP );	
					menuBarImages[selected + 1].drawImage(g, 88, y, Graphics.LEFT | Graphics.TOP );	
				}
				else
				{
					// draw
					menuBarImages[0].drawImage(g, 88, y, Graphics.RIGHT | Graphics.TOP );	
					menuBarImages[ 1 ].drawImage(g, 88, y, Graphics.LEFT | Graphics.TOP );	

					if(i == menuCurrent.cursor)
					{
						g.setColor(0xFFFFFF);
						g.drawRect(88 - menuBarImages[ 0 ].width, y, 2 * menuBarImages[ 0 ].width - 1, menuBarImages[ 0 ].height - 1 );
					}
				}
			}

            int x;

            // Left-aligned text starts at the left edge of the centred menu width.
            if ((menuCurrent.align & Graphics.LEFT) != 0)
            {
                x = (176 - menuWidth) / 2;
            }
            else
            {
                x = 88;
            }
			
			FontMgr.drawString(font, g, menuCurrent.text[i], x, y + menuItemHeight / 2, menuCurrent.align );

			y += menuItemHeight + MENU_SPACING;

			i++;
            n++;
		}

		// Forms show arrows only where more text is hidden above or below; other menus show both
		// whenever they have more than one item, since their cursor wraps.
		if(menuCurrent.type == 2)
		{
			// draw the top arrow
			if ( menuCurrent.startIndex > 0 )
            {
                arrowVImages[0].drawImage(g, 88, m - 2, Graphics.HCENTER | Graphics.BOTTOM);
            }

			// draw the bottom arrow
            if (menuCurrent.startIndex < menuCurrent.length() - menuNVisible)
            {
                arrowVImages[1].drawImage(g, 88, m + menuContentHeight + 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
        else if (menuCurrent.length() > 1)
        {
            arrowVImages[0].drawImage(g, 88, m - 2, Graphics.HCENTER | Graphics.BOTTOM);
            arrowVImages[1].drawImage(g, 88, m + menuContentHeight + 2, Graphics.HCENTER | Graphics.TOP );
        }

        if (!fading())
		{
            if (Demo.isEnabled() && menuCurrent.demoMenuAction != -1)
            {
                Demo.paintToolTips(g);
            }
            else
            {
                int tooltipFlags = 0;
                if (menuCurrent.previous != null || menuCurrent == menuInGame)
                {
                    tooltipFlags |= TOOLTIP_BACK;    // back
                }
                // OK is shown when selecting can do something; in the load menu it is hidden on
                // empty slots.
                if (menuCurrent.next != null || menuCurrent.action != -1 || menuCurrent.type != 2)
                {
                    if (menuSavesSaving || menuCurrent != menuSaves || SAVES_INFORMATION[menuCurrent.cursor] != null)
                    {
                        tooltipFlags |= TOOLTIP_OK;    // ok
                    }
                }

                paintTooltips(g, tooltipFlags);
            }
        }

        restoreClip(g);
    }

	/**
	 * Tiles the wood background row by row from topY down, then tiles the edges in corner-sized
	 * steps between the corners and draws the corners last over them.
	 */
	public void paintMenuBorders(Graphics g, int topY)
	{
		// draw the background
		if(woodPanelImage!= null)
		{
			// draw each row
			for(int y= topY; y< 208; y += woodPanelImage.height)
			{
				drawImageWidth(g, woodPanelImage, 0, y, 176);                    
			}
		}
		
		// draw the frame
		if(menuBorderImages!= null)
		{
			int x, y;
			
			// Top and bottom edges run between the corners; the left and right edges below do the
			// same vertically.
			for(x = menuBorderImages[0].width; x< 176- menuBorderImages[0].width; x += menuBorderImages[0].width)
			{
				menuBorderImages[4].drawImage(g, x, topY);
				menuBorderImages[5].drawImage(g, x, 208, Graphics.BOTTOM | Graphics.LEFT);
			}
			
			for(y = topY + menuBorderImages[0].height; y< 208- menuBorderImages[0].height; y+= menuBorderImages[0].height)
			{
				menuBorderImages[6].drawImage(g, 0, y);
				menuBorderImages[7].drawImage(g, 176, y, Graphics.TOP | Graphics.RIGHT);
			}
			
			menuBorderImages[0].drawImage(g, 0, topY);
			menuBorderImages[1].drawImageAs(g, 176, topY, 2, Graphics.TOP | Graphics.RIGHT);
			menuBorderImages[2].drawImageAs(g, 0, 208, 1, Graphics.BOTTOM | Graphics.LEFT);
			menuBorderImages[3].drawImageAs(g, 176, 208, 3, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public void tickMenu()
	{
		if ( isPressedRepeat( K_UP ) )
		{
			// Up in a form scrolls, with cursor and startIndex moving together and stopping at the
			// top; in other menus the cursor wraps to the last item and scrolls it into view.
			menuCurrent.cursor--;
				
			if( menuCurrent.cursor< 0)
			{
                if (menuCurrent.type == 2)
                {
                    menuCurrent.cursor = 0;
                }
				else        // wrap around, putting cursor on last item
				{
					menuCurrent.cursor			= menuCurrent.length( ) - 1;
					// e.g. 8 items with 5 visible puts the cursor on 7 and the window start on 3.
					menuCurrent.startIndex		= menuCurrent.cursor- menuNVisible + 1;
				}
			}
			else        // standard moving up 1
			{
				if( menuCurrent.cursor < menuCurrent.startIndex )
				{
					menuCurrent.startIndex--;
				}
				else if( menuCurrent.type == 2 )
				{
					menuCurrent.startIndex--;
				}
			}
		}
		else if ( isPressedRepeat( K_DOWN ) )
		{
			int length					= menuCurrent.length( );
			menuCurrent.cursor++;
				
			// Down in a form scrolls the window until the last page, where the cursor is held at
			// length - menuNVisible; other menus wrap to the top.
			if(menuCurrent.type == 2)
			{
				if( menuCurrent.cursor > length - menuNVisible )
				{
					menuCurrent.cursor = length - menuNVisible;
				}
				else
				{
					menuCurrent.startIndex++;
				}
			}
			else
			{
				if( menuCurrent.cursor> length- 1 )
				{
					menuCurrent.cursor			= 0;
					menuCurrent.startIndex		= 0;
				}
				else if( menuCurrent.cursor > menuCurrent.startIndex + menuNVisible - 1 )
				{
					menuCurrent.startIndex++;
				}
			}
		}

		if(key(K_FIRE) || key(K_SOFT_SELECT))
		{
            if (Demo.isEnabled() && menuCurrent.demoMenuAction != -1)
            {
                Demo.handleDemoMenuAction(menuCurrent.demoMenuAction);
            }
            else
            {
                if (menuCurrent.action != -1)
                {
                    handleMenuAction(menuCurrent.action);
                }
                else
                {
                    if (menuCurrent.next != null)
                    {
                        // Going to the main menu resets its cursor; other next menus keep theirs.
                        setMenu(menuCurrent.next, menuCurrent.next == menuMain, true);

                        // The missions menu always goes back to the campaign menu.
                        if (menuCurrent == menuMissions)
                        {
                            menuCurrent.previous = menuCampaign;
                        }

                        // Keeps the restored cursor inside the visible window.
                        if (menuCurrent.cursor < menuCurrent.startIndex)
                        {
                            menuCurrent.startIndex = menuCurrent.cursor;
                        }
                        else if (menuCurrent.cursor > menuCurrent.startIndex + menuNVisible - 1)
                        {
                            menuCurrent.startIndex = menuCurrent.cursor - menuNVisible + 1;
                        }
                    }
                    else
                    {
                        // Menus with neither an action nor a next menu are handled by menuAction
                        // using the cursor.
                        menuAction(menuCurrent, menuCurrent.cursor);
                    }
                }
            }
		}
		else if( key(K_SOFT_BACK) )
		{
            if (Demo.isEnabled() && menuCurrent.demoMenuAction != -1)
            {
                Demo.handleDemoMenuBack(menuCurrent.demoMenuAction);
            }
            else
            {
                menuBack();
            }
		}
	}

	public void menuBack()
    {
        // Leaving settings saves them, so the record is written once per visit rather than per
        // toggle.
        if (menuCurrent == menuSettings)
        {
            saveRMS(RMS_SETTINGS);
        }

        if (menuCurrent.previous != null)
        {
            // The menu being left has its cursor reset; the previous menu keeps its own.
            menuCurrent.cursor = 0;
            setMenu(menuCurrent.previous, false, false);
        }
        else
        {
            // The in-game menu has no previous menu, so backing out resumes the game and its
            // music.
            if (menuCurrent == menuInGame)
            {
                state = GS_INGAME;
                gameWorld.playMusic();
            }
        }
    }
    
	public void handleMenuAction( int menuActionId )
	{
		echo( "[Engine.handleMenuAction] " + menuActionId );
	
		switch( menuActionId )
		{
			case MENU_ACTION_NEXT_MISSION:     // mission complete
				// After a won mission, skirmish returns to the main menu; campaign moves to the
				// next mission through a fade that builds a new world, except that the demo closes
				// the world once the mission index reaches 2.
				if ( gameCurrentMode == GAME_MODE_SKIRMISH )
				{
					// go back to menuMain
					setMenu( menuMain, true, true );
					
				}
				else
				{
					gameCurrentMission++;
					
					if ( Demo.isEnabled() && gameCurrentMission >= 2)
					{
						state			= GS_CLOSE_GAMEWORLD;
					}
					else
					{
						fadeOut( false, FADE_EVENT_ENGINE_START_NEW_GAME );
					}
				}
			
				break;
				
			case MENU_ACTION_GOTO_GAMEWORLD:     // continue
                // Continuing after a text event only dismisses the event; otherwise menuCurrent
                // becomes the in-game menu, and state returns to the game either way.
                if (gameWorld.currentEvent != null && gameWorld.currentEvent[0] == EVENT_TEXT)
                {
                    gameWorld.currentEvent = null;
                }
                else
                {
                    setMenu(menuInGame);
                }

				gameWorld.drawHud = true;
				state = GS_INGAME;
				break;
				
			case MENU_ACTION_RESTART:     // game over
				setMenu( menuGameOver, true, true );
				break;

			case MENU_ACTION_START_GAME:     // new mission
				fadeOut( false, FADE_EVENT_ENGINE_START_NEW_GAME );
				break;
				
			case MENU_ACTION_SET_CONTROLS_MENU:     // view controls
				setMenu( menuControls );
				break;
				
			case MENU_ACTION_CLOSE_GAMEWORLD:     // quit to menu
				state = GS_CLOSE_GAMEWORLD;
				break;

			default:
				break;
		}
	}

	private void menuAction( Menu menu, int menuIndex )
	{
		// A language choice loads the text for the cursor's entry, then a fade calls
		// setSoundEnable to build the menus in that language.
		if( menu == menuLanguage)
		{
			initLanguage(languageFiles[menuLanguage.cursor]);
			closeLanguageSelect();
			
			fadeOut( false, FADE_EVENT_ENGINE_ENABLE_SOUND );
			
			return;
		}
		
		// get option
		String selection = menu.text[menuIndex];

		// Sound options
		if( menu == menuSound )
		{
			// Items are matched by reference against getText results, so menu entries must be the
			// very String objects from text; the blocks below are independent ifs, so one
			// selection is checked against every block.
			if(selection == getText(26))
			{
				soundOn     = true;
			}
			else
			if(selection == getText(27))
			{
				soundOn     = false;
			}
			
			// Either answer continues to the brand screens.
			fadeOut(false, FADE_EVENT_ENGINE_BRAND);

		}
		
		// Main menu actions
		if (menu == menuMain)
		{
			if (selection == getText(3))
			{
                gameCurrentMode = GAME_MODE_MISSION;

                initCampaignMenu();
				setMenu(menuCampaign, true, true);
			}
			else if (selection == getText(4))
			{
				gameCurrentMode = GAME_MODE_SKIRMISH;
				
				setMenu(menuSkirmishMaps, true, true);
			}
			else if (selection == getText(5))
			{
                menuSavesSaving = false;
                
				initSavesMenu();
				setMenu(menuSaves, true, true);
			}
			else if (selection == getText(8))
			{
                // show credits & version here
                String versionNumber = getJadValue("MIDlet-Version");

                // Credits text 39 gets text[1] and the MIDlet version in its two %U slots.
                if (versionNumber == null)
                {
                    versionNumber = "?";
                }

                setMenu(createForm(text[8], getText(39, new String[]{ text[1], versionNumber } ), menu, null));
			}
			else if (selection == getText(9))
			{
				setMenu(menuExit);
				// Exit defaults to No.
				menuExit.cursor = 1;
			}
		}
		
		// Exit game
		if( menu == menuExit)
		{
			if(selection == getText(26))
			{
				exit();
          	}
			else if(selection == getText(27))
			{
				menuBack();
			}
		}

		// Campaign menu
		if( menu == menuCampaign)
		{
			if(selection == getText(12))
			{
				// New campaign
				gameCurrentMode         = GAME_MODE_MISSION;
				// A new campaign always starts at mission 0 with two sides; the difficulty menu
				// opens on the last difficulty used.
				gameCurrentMissionMode  = GAME_MISSION_MODE_CAMPAIGN;
                gameCurrentMission      = 0;
                gameCurrentNSides       = 2;
				
                setMenu(menuDifficulty);
                menuDifficulty.cursor   = gameCurrentDifficulty;
			}
			else
			{
				// Select mission
				gameCurrentMissionMode  = GAME_MISSION_MODE_SELECTED;
				
                initMissionsMenu();
				setMenu(menuMissions, true, true);
			}
		}
		
		// Game over
		if( menuCurrent == menuGameOver )
		{
			// Retry sets GameWorld.keepPositions and starts a new game through the fade.
			if(selection == getText(18))
			{
				GameWorld.keepPositions = true;
				fadeOut( false, FADE_EVENT_ENGINE_START_NEW_GAME );
			}
			else if(selection == getText(2))
			{
				state = GS_CLOSE_GAMEWORLD;
			}
		}
		
		// Controls menu
		if( menuCurrent == menuControls )
		{
			// Entry 0 selects the normal cursor; the choice is saved at once and a form then
			// explains the controls before returning to the game.
			cursorNormal = (menuIndex == 0);
			
			saveRMS( RMS_SETTINGS );

            gameWorld.currentEvent = null;
			
			Menu f = createForm(getText(88), getText(99), null, null);
            f.action = MENU_ACTION_GOTO_GAMEWORLD;

            setMenu(f, true, false);
		}

		// Settings menu
		if(selection == getText(6))
		{
			// Not tied to one menu: any item with the settings text opens settings.
			initSettingsMenu();
			setMenu(menuSettings);
		}
		
		// How to play menu
		if(selection == getText(7))
		{
            setMenu(menuInstructions, true, true);
		}

		// Skirmish menu
		if( menu == menuSkirmishMaps )
		{
			// Index i reads pair i of MAPS_N_PLAYERS, the map at 2*i and its max players at 2*i+1;
			// skirmish is always the player against one other side.
			gameCurrentMap 			    = GameWorld.MAPS_N_PLAYERS[2 *menuIndex];
			gameCurrentMapMaxPlayers    = GameWorld.MAPS_N_PLAYERS[2*menuIndex+1];

			gameCurrentTeams            = new byte[] { 0, 1 };
			gameCurrentNSides           = gameCurrentTeams.length;

			setMenu(menuDifficulty);
            menuDifficulty.cursor   = gameCurrentDifficulty;
		}

		// Mission menu
		if(menu == menuMissions)
		{
			gameCurrentMission 				= menuIndex;

            // Mission index 14 is played with three sides, all others with two.
            gameCurrentNSides				= (menuIndex == 14) ? 3 : 2;

            setMenu(menuDifficulty);
            menuDifficulty.cursor = gameCurrentDifficulty;
		}
		
		// Difficulty
		if( menu == menuDifficulty)
		{
			gameCurrentDifficulty = menuIndex;
		
			// A new skirmish first shows a form naming the map and difficulty, whose action starts
			// the game; restarts and campaign missions start straight away.
			if(gameCurrentMode == GAME_MODE_SKIRMISH && !GameWorld.keepPositions)
			{
				String movedText   	= getText(122);

                movedText += getText(208 + gameCurrentMap + 1);
                movedText += "\n";
                movedText += getText( 22 );
                movedText += ": ";
                movedText += getText( 23 + gameCurrentDifficulty );

                Menu form = createForm(getText(121), movedText, null, null);
                form.action = MENU_ACTION_START_GAME;
                setMenu(form);
			}
			else
			{
				fadeOut(false, FADE_EVENT_ENGINE_START_NEW_GAME );
            }
        }
		
		// Load and save
		if(menu == menuSaves)
		{
			if(menuSavesSaving)
			{
				// Saving over a used slot asks first, defaulting to No; empty slots save straight
				// away.
				currentSaveSlot	= menuIndex;

				if ( SAVES_INFORMATION[ currentSaveSlot] != null )
				{
                    setMenu(menuSaveConfirm);
                    menuSaveConfirm.cursor = 1;
				}
				else
				{
					// no save currently exists in the current slot
					save();
				}
			}
			else
			{
				// Loading ignores empty slots; the slot's record id goes into fadeEventParams,
				// read when the fade completes.
				if(SAVES_INFORMATION[ menuIndex]!= null)
				{
					fadeOut(false, FADE_EVENT_ENGINE_LOAD_GAME );
					fadeEventParams = new int[] { RMS_SAVEGAME_1 + menuIndex };
				}
			}
		}
		
		if(menu == menuSaveConfirm)
		{
			// overwrite the old save
			if(selection == getText(26))
			{
				save( );
			}
				
			// Both answers return to the saves list.
			menuBack();
		}
		
		// Settings menu
		if(menu == menuSettings)
		{
			// Each toggle swaps the item text for its opposite, which is how the next press
			// reaches the other branch.
			if (selection == getText(31))
			{
				soundOn = false;       // switch current selection to Sound Off
				menu.updateItem(getText(32));
                soundFunction(SOUND_STOP);
			}
			else if (selection == getText(32))
			{
				soundOn = true;       // switch current selection to Sound On
				menu.updateItem(getText(31));

                // Outside a game the paused music resumes; in a game SOUND_SOUND_ON is played
                // instead.
                if (gameWorld == null)
                {
                    soundFunction(SOUND_RESUME);
                }
                else
                {
                    soundFunction(SOUND_PLAY, new int[] { SOUND_SOUND_ON } );
                }
            }
			else if (selection == getText(33))
			{
				vibrateOn = false;       // switch current selection to Vibrate Off
				menu.updateItem(getText(34));
			}
			else if (selection == getText(34))
			{
				vibrateOn = true;       // switch current selection to Vibrate On
				menu.updateItem(getText(33));

                vibrate(50);
            }
			else if (selection.endsWith(getText(35)))
			{
				// The cursor item is matched by its ending because its label is prefixed with the
				// cursor setting's name.
				cursorNormal = false;       // switch current selection to Large cursor
				menu.updateItem(getText(43) + ": " + getText(36));
			}
			else if (selection.endsWith(getText(36)))
			{
				cursorNormal = true;       // switch current selection to Normal cursor
				menu.updateItem(getText(43) + ": " + getText(35));
			}
			else if (selection == getText(37))
			{
				tipsOn = false;
				menu.updateItem(getText(38));
			}
            else if (selection == getText(38))
			{
				tipsOn = true;       // switch current selection to Tips On
				menu.updateItem(getText(37));
			}
		}

		// Instructions menu
		if(menu== menuInstructions)
		{
            String s;

            // The tips entry joins non-empty tips 50 to 55 with blank lines; other entries show
            // the text two ids after their header, e.g. index 1 shows text 44.
            if (selection == getText(49))
            {
                StringBuffer sb = new StringBuffer();

                for (int j = 50; j <= 55; j++)
                {
                    String tip = getText(j);

                    if (tip.length() > 0)
                    {
                        sb.append(tip);

                        if (j < 55)
                        {
                            sb.append("\n\n");
                        }
                    }
                }
                s = sb.toString();
            }
            else
            {
                // relies on the instruction text ids being grouped in pairs, with the header first
                s = getText(40 + 2 * menuIndex + 2);
            }

            setMenu(createForm(selection, s, menu, null));
		}

		// ingame menu
		if(menu == menuInGame)
		{
		    // Resume is matched with text[11], the same String getText(11) returns.
		    if (selection == text[11])
		    {
		        menuBack();
            }
			else if (selection == getText( 30 ))
            {
                gameWorld.setObjectivesScreen();
            }
            else if (selection == getText( 29 ))
            {
				menuSavesSaving = true;
				
				initSavesMenu();
				setMenu(menuSaves, true, true);
			}
			else if (selection == getText( 18 ))
			{
                setMenu( menuRestartConfirmation );
                menuRestartConfirmation.cursor = 1;
			}
			else if (selection == getText( 2 ))
			{
                setMenu(menuEndGameConfirmation);
                menuEndGameConfirmation.cursor = 1;
			}
		}

		// Are you sure you want to exit? (Yes/No)
		if( menu == menuEndGameConfirmation )
		{
			// Exit, End game
			if(selection == getText(26))
			{
				state = GS_CLOSE_GAMEWORLD;
			}
			else
			{
				menuBack();
			}
		}

        // Are you sure you want to restart the level?
        if (menu == menuRestartConfirmation)
        {
            if (selection == getText( 26 ))
            {
                GameWorld.keepPositions = true;
                fadeOut(false, FADE_EVENT_ENGINE_START_NEW_GAME);
            }
            else
            {
                menuBack();
            }
        }

		// The demo start resets every game setting to the first mission and lets Demo take over.
		if(Demo.isEnabled())
        {
            if (selection == getText(303))
            {
                gameCurrentMode 				    = 0;
                gameCurrentMissionMode   		    = 0;
                gameCurrentMission         			= 0;
                gameCurrentNSides                   = 2;
                gameCurrentDifficulty				= 0;

                Demo.init(3);
            }
            else if( selection == (String)Demo.getMenuOption(DEMO_MENU_EXTRA_OPTION))
            {
                Demo.setMenuOption(DEMO_MENU_EXTRA_OPTION, null);
            }

			if(menu == (Menu) Demo.getMenuOption( DEMO_MENU_EXTRA_MENU ))
			{
				Demo.setMenuOption(DEMO_MENU_EXTRA_MENU, selection);
			}
        }
		
		// cheats!!!
		if(menu == menuCheat)
		{
			// Cheat labels end with their current value, so they are matched by prefix; ^= true
			// flips each flag.
			if(selection.startsWith( getText(298) ))
			{
				unlockAllMissions ^= true;
				menu.updateItem(getText(298) + ": " + unlockAllMissions);
			}
			else if(selection.startsWith( getText(299) ))
			{
				showMap	^= true;
				menu.updateItem(getText(299) + ": " + showMap);
	
				gameWorld.sortObjects(false);
			}
			else if(selection == getText(300))
			{
				if (gameWorld != null)
                {
                    gameWorld.addResources(0, new short[] { 500, 500, 500 });
				}
			}
			else if(selection == getText(301) && gameWorld != null)
			{
				for(int i = 1; i < gameCurrentNSides; i++)
				{
					gameWorld.addResources(i, new short[] { 500, 500, 500 });
				}
			}
		}

		// Upsell mode 2 opens the link and quits; otherwise the upsell form is shown.
		if(selection == text[305])
		{
			if(upsellMode == 2)
			{
				gotoUrl(getJadValue("ms-upSellUrl"));
			}
			else
			{
				setMenu(menuUpsell);
			}
		}
	}

    public static void gotoUrl(String url)
    {
        // With a URL the platform request is tried and the game exits whether it succeeded or not;
        // a null URL does nothing.
        if (url != null)
        {
            try
            {
                deviceFunction( DEVICE_PLATFORM_REQUEST, url );
            }
            catch(Exception exception)
            {
            }

            // yes, exit the game.
            exit();
        }
    }

	public void save()
	{
		// The slot summary is written first, then the world is serialised into GameWorld.saveData
		// and stored; if storing fails the old summary is put back and written again, so the list
		// keeps describing what the slot holds.
		startLoading( LOADING_STATE_SAVING );

		// create the save data
		int[] game_time                         = gameWorld.getTime( );
		int[] slot_information                  = SAVES_INFORMATION[currentSaveSlot];

		// Summary layout: mode, mission number counted from 1, then the three values of getTime.
		SAVES_INFORMATION[currentSaveSlot]      = new int[] { gameCurrentMode, gameCurrentMission+ 1, game_time[ 0 ], game_time[ 1 ], game_time[ 2 ] };

		saveRMS(RMS_SAVEGAME_INFO);
		
		// serialise the game world into GameWorld.saveData
		gameWorld.save( );
						
		if (!saveRMS(RMS_SAVEGAME_1 + currentSaveSlot))
		{
			// the record was not written: the slot keeps what it held
			SAVES_INFORMATION[currentSaveSlot]  = slot_information;
			saveRMS(RMS_SAVEGAME_INFO);
		}
				
		echo( "Game saved (" + GameWorld.saveData.length + " bytes)" );
	
        // The serialised data is dropped once written, freeing its memory.
        GameWorld.saveData = null;
				
		// should have everything needed in order to reinitialise the save game menu
		initSavesMenu();
					
		// The saved message is painted at once and held for a second before the loading screen
		// ends.
		startLoading(LOADING_STATE_SAVED);
					
		// force delay, saving
		try
		{
			Thread.sleep( 1000 );
		}
		catch(Exception e)
		{
		}
					
		stopLoading( );
	}

	public static Menu createForm( String title, String description, Menu previous, Menu next )
	{
		// A form is a type-2 menu whose items are the wrapped lines of description.
		Menu f = new Menu( title, getStrings( description, menuFormWidth, font ), 2 );
		f.previous = previous;
		f.next = next;
		
		return f;
	}

	public void commandAction(Command command, Displayable displayable)
	{

	}

	public void initRMS()
	{
		try
		{
			// On first run the five records are created in id order, so record id N sits at record
			// number N + 1 as saveRMS and loadRMS expect.
			RecordStore rms= RecordStore.openRecordStore( RMS_NAME , true );

			// first run: create all records
            if (rms.getNumRecords() == 0)
			{
				for(int i= 0; i<= 4; i++)
				{
					saveRMS( i );
				}
			}

			rms.closeRecordStore();
		}
		catch(Exception exception)
		{
			System.out.println("initRMS() :: " + exception);
		}
	}

	public static boolean saveRMS( int recordId)
	{
		try
		{
			RecordStore rms	= RecordStore.openRecordStore( RMS_NAME, true );

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // save information
            if (recordId == RMS_SETTINGS)
			{
				// Settings layout, read back in the same order by loadRMS: four flags, the
				// difficulty byte, tipsSeen, then the unlocked mission byte.
				dos.writeBoolean( firstPlay );
				dos.writeBoolean( vibrateOn );
				dos.writeBoolean( cursorNormal );
				dos.writeBoolean( tipsOn );

				dos.writeByte ( gameCurrentDifficulty );
				writeBooleanArray( tipsSeen, dos );

				dos.writeByte( gameUnlockedMission );
			}
			else if (recordId == RMS_SAVEGAME_INFO)
			{
				// Per slot a presence flag, then five ints when present.
				for(int i = 0; i < N_SAVE_SLOTS; i++)
				{
					boolean saveInSlotI = SAVES_INFORMATION[i] != null;
					
					dos.writeBoolean(saveInSlotI);
				
					if(saveInSlotI)
					{
						for(int j = 0; j <5; j++)
						{
							dos.writeInt(SAVES_INFORMATION[i][j]);
						}
					}
				}
			}
			else if(recordId>= RMS_SAVEGAME_1)
			{
				// Save records hold a short length and the bytes; with no save data the record is
				// written empty.
				if(GameWorld.saveData!= null)
				{
					dos.writeShort( GameWorld.saveData.length );
					dos.write( GameWorld.saveData );
				}
			}
			
			// convert all user information to bytes
            byte[] byteData = baos.toByteArray();

            dos.close();
            baos.close();
				
			// A record missing at this id is appended, landing on number id + 1 only when every
			// lower record exists; otherwise record id + 1 is overwritten.
			if(rms.getNumRecords()<= recordId)
			{
				rms.addRecord(byteData, 0, byteData.length);
			}
			else
			{
				rms.setRecord(recordId+ 1, byteData, 0, byteData.length );
			}

			rms.closeRecordStore();

			// true means the record was written; any exception is printed and reported as false.
			return true;
		}
		catch(Exception exception)
		{
			System.out.println("saveRMS("+recordId+") :: " + exception);
			return false;
		}
	}

	public void loadRMS(int recordId)
	{
		try
		{
			RecordStore rms					= RecordStore.openRecordStore(RMS_NAME, true );

			// Ids with no record yet leave every value unchanged.
			if(rms.getNumRecords() > recordId)
			{
				byte[] record				= rms.getRecord(recordId + 1);

				ByteArrayInputStream bais	= new ByteArrayInputStream( record );
				DataInputStream dis			= new DataInputStream( bais );

                if (recordId == RMS_SETTINGS)
				{
					firstPlay 				= dis.readBoolean();
					vibrateOn 				= dis.readBoolean();
					cursorNormal 			= dis.readBoolean();
					tipsOn 					= dis.readBoolean();

					gameCurrentDifficulty 	= dis.readByte();
					// tipsSeen is replaced with the stored array.
					tipsSeen 				= readBooleanArray(dis);
					gameUnlockedMission		= dis.readByte();
                }
                else if (recordId == RMS_SAVEGAME_INFO)
                {
					// Savegame info
					for(int i = 0; i < N_SAVE_SLOTS; i++)
					{
						if(dis.readBoolean())
						{
							SAVES_INFORMATION[i] = new int[5];

							for(int j = 0; j < 5; j++)
							{
								SAVES_INFORMATION[i][j] = dis.readInt();
							}
						}
					}
				}
				else if(recordId>= RMS_SAVEGAME_1)
				{
                    // An empty save record makes readShort throw, so saveData is left as it was
                    // and the error printed.
                    GameWorld.saveData = new byte[dis.readShort()];
                    dis.readFully(GameWorld.saveData);
				}
				
				dis.close();
				bais.close();
			}

			rms.closeRecordStore();
		}
		catch(Exception exception)
		{
			System.out.println("loadRMS("+recordId+") :: " + exception);
		}
	}

	public static void exit()
	{
		// Only stops the loop; run() finishes the shutdown on its own thread.
		running = false;
	}

	/** event is passed to handleFadeEvent once the fade-out has finished **/
	public static void fadeOut( boolean immediate, int event )
	{
		// A non-immediate fade-out is completed by tickFade, which then calls handleFadeEvent with
		// this event.
		if( immediate )
		{
			fadeState = FADED;
			fadeEvent = event;
		}
		else
		{
			fadeStep = 0;
			fadeState = FADE_OUT;
			fadeEvent = event;
		}
	}

	public static void fadeIn( boolean immediate )
	{
		if( immediate )
		{
			fadeState = FADE_NONE;
		}
		else
		{
			fadeStep = 0;
			fadeState = FADE_IN;
		}

		// The pending event is cleared in both cases.
		fadeEvent = -1;
	}

	// fade states: 0 none, 1 fading in, 2 fading out, 3 black
	public static void tickFade()
	{
		if( fadeState == FADE_IN || fadeState == FADE_OUT )
		{
        	// fadeStep starts at 0, so the first tick of a fade completes it: a fade-out becomes
        	// FADED, runs its event and starts a fade-in, which ends on the next tick. Keys are
        	// released at each step so presses during the transition are dropped.
        	if( fadeStep> -1 )
			{
				releaseAllKeys( );
                
                // stopping delay
				if( fadeState == FADE_IN )
				{
					fadeState= FADE_NONE;
				}
				else
				if( fadeState== FADE_OUT )
				{
					fadeState = FADED;
					
					instance.handleFadeEvent( FADED, fadeEvent );
					
					fadeIn( false );
				}

				return;
			}
			
            fadeStep++;

            if (instance.gameWorld != null)
            {
				instance.gameWorld.drawHud	= true;
			}
		}
	}

	public static boolean fading()
	{
		return fadeState != FADE_NONE;
	}
	
	public void handleFadeEvent( int state, int event )
	{
        // Events from FADE_EVENT_GAMEWORLD_START up belong to the game world; the rest drive
        // engine screen changes.
        if (event >= FADE_EVENT_GAMEWORLD_START)
        {
            gameWorld.handleFadeEvent(event);
        }
        else
        {
            echo("[Engine.handeFadeEvent] " + event);

			switch( event )
			{
				case FADE_EVENT_ENGINE_START_NEW_GAME:     // new mission

					// Marks campaign starts so the any-key step of the loading screen leaves the
					// music to game creation.
					if(gameCurrentMode == GAME_MODE_MISSION)
					{
						startingCampaignMission	= true;
					}

					// The tip loading screen is shown before the world is built, then waits for a
					// key.
					startLoadingWithTip();
                    initGameWorld();
                    break;

                case FADE_EVENT_ENGINE_LOAD_GAME:
                    // Load Game
                    startLoadingWithTip();

                    echo("Loading slot " + fadeEventParams[0]);
                                
                    // Slot data is read into GameWorld.saveData for the new world to restore from,
                    // then released.
                    loadRMS(fadeEventParams[0]);

                    if (GameWorld.saveData == null)
                    {
                        echo("null save data");

                        // back to the saves list: nothing to load
                        loadingTextStrings = null;
                        stopLoading();
                        break;
                    }

                    echo("Loading game (" + GameWorld.saveData.length + " bytes)");
                    initGameWorld();
                    GameWorld.saveData = null;

                    break;

                case FADE_EVENT_ENGINE_ENABLE_SOUND:     // language selected
                    setSoundEnable();
                    break;

                case FADE_EVENT_ENGINE_BRAND:     // next brand screen
                    setBrand();
                    break;

                case FADE_EVENT_ENGINE_MAIN_MENU:     // close splash
                    closeSplash();

                    setMenu(menuMain);
                    break;
            }
        }
    }

	public void drawFade( Graphics g )
	{
		saveAndSetClip(g, 0, 0, 176, 208);

		// FADED paints black over the whole screen; a running fade calls drawFadeEffect.
		if( fadeState == FADED )
		{
			cls(g, 0);
		}
		else if( fadeState== FADE_IN || fadeState== FADE_OUT )
		{
			drawFadeEffect(g );
		}

		restoreClip(g);
	}

	public static int getColor(int a, int b, int n, int n_max)
	{
		int res;

		// Linear blend per channel from colour a at n = 0 to b at n_max, e.g. black to 0x0000FF at
		// 1 of 4 gives 0x00003F.
		if(n<= 0)
		{
			res = a;
		}
		else
		if(n >= n_max)
		{
			res = b;
		}
		else
		{
			int baseR	= ( a >> 16 )& 0xFF;
			int baseG	= ( a >>  8 )& 0xFF;
			int baseB	= ( a       )& 0xFF;
			int deltaR  = (( b >> 16 )& 0xFF) - baseR;
			int deltaG  = (( b >>  8 )& 0xFF) - baseG;
			int deltaB  = (( b       )& 0xFF) - baseB;

			res			= ( baseR + deltaR * n / n_max )<< 16 |
						  ( baseG + deltaG * n / n_max )<<  8 |
						  ( baseB + deltaB * n / n_max )      ;
		}

		return res;
	}

	public static void drawBox(Graphics g, int x, int y, int w, int h, int a_r_g_b)
	{
		// The colour carries alpha in its top byte.
		Device.drawARGBRect(g, a_r_g_b, x, y, w, h);
	}
	
	public static void saveAndSetClip( Graphics g, int clipX, int clipY, int width, int height )
	{
		// setClip replaces the clip, while saveAndClipRect below only narrows it.
		saveClip( g );
		g.setClip( clipX, clipY, width, height );
	}
	
	public static void saveAndClipRect( Graphics g, int clipX, int clipY, int width, int height )
	{
	    saveClip( g );
		g.clipRect( clipX, clipY, width, height );
	}

	public static void saveClip( Graphics g )
	{
		// Only one clip is stored, so a save inside another save and restore pair overwrites the
		// outer one.
		clipX = g.getClipX( );
		clipY = g.getClipY( );
		clipW = g.getClipWidth( );
		clipH = g.getClipHeight( );
	}

	public static void restoreClip( Graphics g )
	{
		g.setClip( clipX, clipY, clipW, clipH );
	}

	public static void loadMenuBorderImages()
	{
		
	}

	public static void loadMenuResources(int stage)
	{
        if (stage == 0)
        {
            // The bar image holds a normal and a highlighted half-bar; each is paired with its
            // mirror as normal left, normal right, highlighted left, highlighted right, which
            // paintMenu indexes from 0 or 2.
            menuBarImages = new DeviceImage(Resources.MENU_BAR_PNG).divide(2);

            // each bar is drawn as a left half and its mirrored right half
            DeviceImage left = menuBarImages[0];
            DeviceImage right = new DeviceImage(menuBarImages[0], Sprite.TRANS_MIRROR);
            menuBarImages = new DeviceImage[]{left, right, menuBarImages[1],
                    new DeviceImage(menuBarImages[1], Sprite.TRANS_MIRROR)};
        }

        if (stage == 2)
        {
            updateLoading(50);
        }

        // Stages 1 and 2 load the logo; stage 2 also reports progress 50 and then 100.
        if (stage == 1 || stage == 2)
        {
            menuLogoImage = new DeviceImage(Resources.MENU_LOGO_PNG);
        }

        if (stage == 2)
        {
            updateLoading(100, true);
        }
	}

	public static void unloadMenuResources()
	{
        // Drops the logo; calculateMenuSpace then leaves its area out while no game exists.
        menuLogoImage = null;
        System.gc();
	}
}
