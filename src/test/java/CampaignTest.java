/*
 * Plays the campaign in one headless MIDlet, started once through MidletTestBase. NAME_ASCENDING
 * runs the tests in letter order from a_ to g_, and each one starts in the state the previous test
 * left behind: b expects the game from a, c finishes a's gather objective, and g starts in the
 * missions menu where f ends. The helpers read the static Engine fields and the current GameWorld,
 * and they wait with waitFor and pressUntil until a condition holds. Settings are checked in the
 * record store after choices and victories.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The campaign's jobs, played through in one headless MIDlet: each test goes on from the last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest extends MidletTestBase
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Runs once, before any test; false is passed through unchanged to the base-class helper.
		startToMainMenu("target/aoe3.jad", false);
	}

	static GameWorld world()
	{
		// Null when no game is loaded; event() and passCutscene check for this before reading the
		// world.
		return Engine.instance.gameWorld;
	}

	/** The settings record as stored. */
	static byte[] settings() throws Exception
	{
		// Reads record 1 of the store named Engine.RMS_NAME; openRecordStore with false does not
		// create the store, so it throws if the store is missing.
		return javax.microedition.rms.RecordStore.openRecordStore(Engine.RMS_NAME, false).getRecord(1);
	}

	static boolean event(int code)
	{
		// Element 0 of the current event is its kind; the tests wait for kind 0, a dialog whose
		// text id is in element 1, and kind 4, a wait.
		return world() != null && world().currentEvent != null && world().currentEvent[0] == code;
	}

	static void waitForEvent(final int code) throws Exception
	{
		// Also requires GS_INGAME, so an event still pending while a menu is up does not count.
		waitFor("event " + code, new Condition() { public boolean holds() { return Engine.state == Engine.GS_INGAME && event(code); } });
	}

	static void waitForForm(final int title) throws Exception
	{
		// Compares the menu title with the text for the id, and only once fading has ended.
		waitFor("form " + title, new Condition() { public boolean holds() { return Engine.state == Engine.GS_MENU && !Engine.fading() && Engine.getText(title).equals(Engine.menuCurrent.title); } });
	}

	/** Presses 5 through the "press any key" end of the loading screen. */
	static void pressOnLoaded() throws Exception
	{
		// loadingState 2 is the point where the loading screen waits for a key, and 0 means the
		// game is running.
		waitFor("loaded", new Condition() { public boolean holds() { return Engine.loadingState == 2; } });
		pressUntil('5', "game", new Condition() { public boolean holds() { return Engine.loadingState == 0; } });
	}

	/** Presses 5 until the cutscene showing the text has gone. */
	static void passCutscene(final int text) throws Exception
	{
		waitFor("cutscene " + text, new Condition() { public boolean holds() {
			// A cutscene is recognised by its first line, wrapped at width 166 in the game font,
			// so consecutive cutscenes such as 277, 278 and 296 each need their own call.
			return world() != null && world().state == world().STATE_CUTSCENE && !Engine.fading() && Engine.getStrings(Engine.getText(text), 166, Engine.font)[0].equals(world().cutsceneStrings[0]); } });
		// Stops pressing when the world is gone, the state changes, or a different cutscene's
		// first line is showing.
		pressUntil('5', "cutscene " + text + " left", new Condition() { public boolean holds() { return world() == null || world().state != world().STATE_CUTSCENE || !Engine.getStrings(Engine.getText(text), 166, Engine.font)[0].equals(world().cutsceneStrings[0]); } });
	}

	@Test
	public void a_newCampaignStartsTheFirstMissionWithItsEvents() throws Exception
	{
		choose(Engine.getText(3));
		waitForMenu(Engine.menuCampaign);
		choose(Engine.getText(12));
		waitForMenu(Engine.menuDifficulty);
		choose(Engine.getText(24));
		waitFor("loading tip", new Condition() { public boolean holds() { return Engine.loadingState != 0 && Engine.loadingTextStrings != null; } });
		String tip = String.join(" ", Engine.loadingTextStrings);
		// The tip is one of the texts 50 to 54; if none of them matches, t stops at 55 and the
		// assertion fails against that text.
		int t = 50;
		while (t < 55 && !tip.equals(Engine.getText(t)))
		{
			t++;
		}
		assertEquals(Engine.getText(t), tip);
		pressOnLoaded();
		assertEquals(0, Engine.gameCurrentMission);
		assertEquals(1, Engine.gameCurrentDifficulty);
		// the opening cutscene, then the game's music
		assertEquals(0, Engine.lastSound);
		passCutscene(227);
		waitFor("music", new Condition() { public boolean holds() { return Engine.lastSound == world().musicIndex; } });
		// first play: tip 98, the controls menu, then the form
		waitForForm(88);
		press('5');
		waitForMenu(Engine.menuControls);
		choose(Engine.getText(36));
		// Choosing text 36 in the controls menu clears cursorNormal and stores 0 in byte 2 of the
		// settings record.
		assertFalse(Engine.cursorNormal);
		assertEquals(0, settings()[2]);
		waitForForm(88);
		press('5');
		// the briefing dialog beside the portrait, paged on with 5
		waitForEvent(0);
		assertEquals(228, world().currentEvent[1]);
		// The briefing has more lines than fit on screen, so after one press the start index has
		// moved on by exactly one page.
		assertTrue(world().eventDialog.length > world().eventDialogNVisible);
		waitFor("dialog unblocked", new Condition() { public boolean holds() { return world().eventDialogBlockCountdown == 0; } });
		press('5');
		assertEquals(world().eventDialogNVisible, world().eventDialogStartIndex);
		pressUntil('5', "dialog read", new Condition() { public boolean holds() { return world().eventDialog == null; } });
		// AI personality, resources, a void objective with its message, a timed wait
		waitForEvent(4);
		assertEquals(1, world().ais[1].personality);
		assertEquals(200, world().resources[0][0]);
		assertEquals(1, world().objectives.size());
		assertEquals(Engine.getText(137, new String[] { Engine.getText(229) }), String.join(" ", world().message));
		assertEquals(2, world().currentEvent[1]);
		// Captured before the wait, so the reinforcements can be counted as exactly three more
		// units.
		final int units = world().nUnits[0];
		// reinforcements after the wait, the objective completed, the tip form, the gather objective
		waitFor("reinforcements", new Condition() { public boolean holds() { return world().nUnits[0] == units + 3; } });
		waitForForm(88);
		// Element 1 of the objective is its status: 0 while open and 1 when done, as status()
		// reads it.
		assertEquals(1, ((short[]) world().objectives.elementAt(0))[1]);
		press('5');
		waitForEvent(4);
		assertEquals(2, world().objectives.size());
	}

	static void openMenu() throws Exception
	{
		// Keeps pressing the right soft key until the in-game menu is current.
		pressUntil(SOFT_RIGHT, "in-game menu", new Condition() { public boolean holds() { return Engine.state == Engine.GS_MENU && Engine.menuCurrent == Engine.menuInGame; } });
	}

	static void openObjectives() throws Exception
	{
		openMenu();
		choose(Engine.getText(30));
		waitForForm(30);
	}

	@Test
	public void b_objectivesScreenMarksOpenAndDone() throws Exception
	{
		openObjectives();
		// The void objective completed in a_ is marked "{ " and the open gather objective for 300
		// of resource 0 is marked "[ ".
		assertTrue(Engine.menuCurrent.text[0].startsWith("{ " + Engine.getText(229)));
		assertTrue(Engine.menuCurrent.text[1].startsWith("[ " + Engine.getText(230, new String[] { "300", world().getResourceName(0) })));
		// The first soft-key press goes back to the in-game menu and the second resumes the game.
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuInGame);
		press(SOFT_RIGHT);
		waitFor("game", new Condition() { public boolean holds() { return Engine.state == Engine.GS_INGAME; } });
	}

	@Test
	public void c_victoryUnlocksAndGoesOnToTheNextMission() throws Exception
	{
		// the food the gather objective asks for, from the debug menu
		press('*');
		SkirmishTest.debug(2);
		press('*');
		waitForForm(118);
		// Form 118 is the statistics shown after victory; the unlocked mission becomes 1, and the
		// last byte of the settings record holds the same value.
		assertEquals(1, Engine.gameUnlockedMission);
		byte[] settings = settings();
		assertEquals(1, settings[settings.length - 1]);
		press('5');
		pressOnLoaded();
		assertEquals(1, Engine.gameCurrentMission);
		passCutscene(236);
	}

	@Test
	public void d_losingTheCriticalTownCentreFailsTheMission() throws Exception
	{
		waitForEvent(0);
		pressUntil('5', "dialog read", new Condition() { public boolean holds() { return world().eventDialog == null; } });
		waitForEvent(4);
		// the enemy razes the town centre while the menu is open; the objective shows failed
		openMenu();
		// The entity at (4, 4) is the player's town centre; it loses 10000 health while the menu
		// keeps the world still.
		world().getEntityAt(4, 4).loseHealth(null, 10000);
		openObjectives();
		// A failed objective is marked "} ".
		assertTrue(Engine.menuCurrent.text[0].startsWith("} " + Engine.getText(231, new String[] { "1", world().getBuildingName(0, 2) })));
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuInGame);
		choose(Engine.getText(11));
		// the critical text as a dialog, then defeat and the game-over menu
		waitForEvent(0);
		assertEquals(235, world().currentEvent[1]);
		pressUntil('5', "defeat", new Condition() { public boolean holds() { return Engine.state == Engine.GS_MENU && Engine.getText(119).equals(Engine.menuCurrent.title); } });
		waitForForm(119);
		press('5');
		waitForMenu(Engine.menuGameOver);
		// After a defeat the game-over menu offers only texts 18 and 2.
		assertArrayEquals(new String[] { Engine.getText(18), Engine.getText(2) }, Engine.menuGameOver.text);
		choose(Engine.getText(2));
		waitForMenu(Engine.menuMain);
	}

	@Test
	public void e_selectMissionListsTheUnlockedOnesAndTipsOffSkipsTips() throws Exception
	{
		choose(Engine.getText(3));
		waitForMenu(Engine.menuCampaign);
		choose(Engine.getText(13));
		waitForMenu(Engine.menuMissions);
		// One mission was won in c_, so the list holds missions 1 and 2.
		assertArrayEquals(new String[] { Engine.getText(19, new String[] { "1" }), Engine.getText(19, new String[] { "2" }) }, Engine.menuMissions.text);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuMain);
		choose(Engine.getText(6));
		waitForMenu(Engine.menuSettings);
		// Text 37 in the settings turns tips off, which e_ later checks by seeing the dialog
		// follow the cutscene directly.
		choose(Engine.getText(37));
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuMain);
		// the cheat code (its last 0 opens the debug menu first), then "all missions"
		for (char c : "46446644466600".toCharArray())
		{
			press(c);
		}
		waitForMenu(Engine.menuCheat);
		press('5');
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuMain);
		choose(Engine.getText(3));
		waitForMenu(Engine.menuCampaign);
		choose(Engine.getText(13));
		waitForMenu(Engine.menuMissions);
		// After the cheat, the missions menu lists all 15 missions.
		assertEquals(15, Engine.menuMissions.length());
		choose(Engine.getText(19, new String[] { "5" }));
		waitForMenu(Engine.menuDifficulty);
		press('5');
		pressOnLoaded();
		// The menu entry "5" is mission index 4.
		assertEquals(4, Engine.gameCurrentMission);
		passCutscene(245);
		// tip 246 is skipped: the dialog follows the cutscene
		waitForEvent(0);
		assertEquals(247, world().currentEvent[1]);
		pressUntil('5', "dialog read", new Condition() { public boolean holds() { return world().eventDialog == null; } });
		openMenu();
		choose(Engine.getText(2));
		choose(Engine.getText(26));
		waitForMenu(Engine.menuMain);
	}

	@Test
	public void f_theLastMissionHasThreeSidesAndEndsWithTheCredits() throws Exception
	{
		choose(Engine.getText(3));
		waitForMenu(Engine.menuCampaign);
		choose(Engine.getText(13));
		waitForMenu(Engine.menuMissions);
		choose(Engine.getText(19, new String[] { "15" }));
		waitForMenu(Engine.menuDifficulty);
		press('5');
		pressOnLoaded();
		assertEquals(3, Engine.gameCurrentNSides);
		passCutscene(275);
		waitForEvent(0);
		pressUntil('5', "dialog read", new Condition() { public boolean holds() { return world().eventDialog == null; } });
		waitForEvent(4);
		// the position-2 house is the player's
		assertEquals(0, world().getEntityAt(4, 14).side());
		press('*');
		SkirmishTest.debug(19);
		press('*');
		passCutscene(277);
		passCutscene(278);
		passCutscene(296);
		// the credit pages go on by themselves, then the statistics
		waitFor("credits", new Condition() { public boolean holds() { return world() != null && world().state == world().STATE_CUTSCENE && world().cutSceneForwardMethod == 1; } });
		waitForForm(118);
		assertEquals(14, Engine.gameUnlockedMission);
		press('5');
		waitForMenu(Engine.menuMissions);
		// Index 14 is the last mission; after the credits it is unlocked and the list cursor is
		// placed on it.
		assertEquals(14, Engine.menuMissions.cursor);
	}

	static short status(int i)
	{
		// Returns element 1 of objective i, its status: 0 while open, 1 when done.
		return ((short[]) world().objectives.elementAt(i))[1];
	}

	@Test
	public void g_rulesOfEventsObjectivesAndUnlocking() throws Exception
	{
		choose(Engine.getText(19, new String[] { "1" }));
		waitForMenu(Engine.menuDifficulty);
		press('5');
		pressOnLoaded();
		passCutscene(227);
		waitForEvent(0);
		pressUntil('5', "dialog read", new Condition() { public boolean holds() { return world().eventDialog == null; } });
		waitForEvent(4);
		openMenu();
		GameWorld w = world();
		int enemies = w.nUnits[1];
		// event kinds, on the world frozen by the menu
		assertTrue(w.handleEvent(new short[] { 1, 2 }));
		assertEquals(enemies + 3, w.nUnits[1]);
		assertTrue(w.handleEvent(new short[] { 5, 7, 4, 238 }));
		assertTrue(w.handleEvent(new short[] { 6, 4, 4, 235 }));
		assertEquals(238, w.getEntityAt(7, 4).ints[1]);
		assertEquals(235, w.getEntityAt(4, 4).ints[1]);
		assertTrue(w.handleEvent(new short[] { 7, 100, -50, 0 }));
		// Kind 7 adds the amounts to the player's resources: the starting 200 of each becomes 300,
		// 150 and 200.
		assertArrayEquals(new short[] { 300, 150, 200 }, w.resources[0]);
		assertEquals(300, w.resources[1][0]);
		assertTrue(w.handleEvent(new short[] { 9, 2 }));
		assertEquals(2, w.ais[1].personality);
		assertTrue(w.handleEvent(new short[] { 12, 3, 2, 1 }));
		assertArrayEquals(new byte[] { 3, 2, 1 }, w.upgrades[1]);
		assertTrue(w.handleEvent(new short[] { 8 }));
		// A wait (kind 4) and an unknown kind (99) both return false.
		assertFalse(w.handleEvent(new short[] { 4, 0 }));
		assertFalse(w.handleEvent(new short[] { 99 }));
		// objectives per type: the player's own town centres (not the enemy's), settlers, kill all, gather, void
		w.objectives.removeAllElements();
		w.handleEvent(new short[] { 2, 0, 231, 1, 2 });
		w.handleEvent(new short[] { 2, 1, 232, 0, 4 });
		w.handleEvent(new short[] { 2, 2, 233 });
		w.handleEvent(new short[] { 2, 3, 230, 0, 300 });
		w.handleEvent(new short[] { 2, 4, 229 });
		w.checkObjectives();
		// Only the gather objective is done, because resource 0 is now exactly the 300 it asks
		// for.
		assertArrayEquals(new short[] { 0, 0, 0, 1, 0 }, new short[] { status(0), status(1), status(2), status(3), status(4) });
		SkirmishTest.find(w.buildings[1], 4, 1, 0).loseHealth(null, 10000);
		assertEquals(1, w.nBuildingsPerType[1]);
		// Kind 3 completes the void objective at index 4.
		assertTrue(w.handleEvent(new short[] { 3 }));
		assertEquals(1, status(4));
		// the queue: instant events run on to a wait; timed, objective and enemy waits
		w.eventQueue.removeAllElements();
		w.currentEvent = null;
		w.eventQueue.addElement(new short[] { 7, 1, 1, 1 });
		w.eventQueue.addElement(new short[] { 4, 2, 1 });
		w.eventQueue.addElement(new short[] { 4, 0 });
		w.eventQueue.addElement(new short[] { 4, 1 });
		// The instant resource event runs (300 + 1 = 301) and the queue stops at the wait {4, 2,
		// 1}, which becomes current, so tickEvents returns false.
		assertFalse(w.tickEvents());
		assertEquals(301, w.resources[0][0]);
		assertEquals(2, w.currentEvent[1]);
		w.tickEvents();
		w.tickEvents();
		assertNull(w.currentEvent);
		w.tickEvents();
		w.tickEvents();
		// After two ticks the wait is gone, and after two more {4, 0} is current.
		assertEquals(0, w.currentEvent[1]);
		w.objectives.removeAllElements();
		w.tickEvents();
		w.tickEvents();
		w.tickEvents();
		// With the objectives cleared, three ticks end {4, 0} and make {4, 1} current.
		assertEquals(1, w.currentEvent[1]);
		// unlocking: a won mission never lowers the unlocked one
		Engine.gameUnlockedMission = 5;
		w.playerWon = true;
		// Winning mission 0 while 5 is already unlocked leaves the unlocked mission at 5.
		w.gameOver();
		assertEquals(5, Engine.gameUnlockedMission);
		waitForForm(118);
		press('5');
		waitForMenu(Engine.menuMissions);
	}
}
