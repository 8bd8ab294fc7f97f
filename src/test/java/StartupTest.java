/*
 * Drives the headless MIDlet through start-up and each main-menu job, checking menus, texts and
 * engine state after simulated key presses. The MIDlet is started once for the class, and the
 * methods run in name order, so each lettered test begins on the screen the previous one left: a_
 * reaches the main menu and every later lettered test returns there. The last two tests, on text
 * formatting and the settings record, call engine methods directly.
 */
import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up and the main menu's jobs, in the headless MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest extends MidletTestBase
{
	@BeforeClass
	public static void start() throws Exception
	{
		// The About test later reads this same jad file for the version the About page must show.
		startMidlet(new String[] { "--propertiesjad", "target/aoe3.jad" });
	}

	@Test
	public void a_startsAtTheMainMenuWithThemeMusic() throws Exception
	{
		// the language list (no title), then "Enable sound?" with the cursor on No
		waitForMenu(null);
		assertNull(Engine.menuCurrent.title);
		press('5');
		waitForMenu(Engine.menuSound);
		assertEquals(1, Engine.menuSound.cursor);
		// Sound must be enabled, since the theme-music check below waits for sound to play; the
		// cursor starts on No, so 2 moves it before 5 selects.
		press('2');
		press('5');
		// Timing starts only once the fade has ended, so the 3 s check measures the fully shown
		// brand screen.
		waitFor("brand screen", new Condition() { public boolean holds() { return Engine.state == Engine.GS_BRAND && !Engine.fading(); } });
		long shown = System.currentTimeMillis();
		pressUntil('5', "splash", new Condition() { public boolean holds() { return Engine.state == Engine.GS_SPLASH; } });
		// Under 3000 ms shows the key skipped the screen rather than the screen timing out.
		assertTrue("5 skips the brand screen before its 3 s", System.currentTimeMillis() - shown < 3000);
		waitFor("theme music", new Condition() { public boolean holds() { return DeviceSound.isSoundPlaying(true); } });
		assertEquals(Engine.MUSIC_THEME, Engine.lastSound);
		pressUntil('*', "main menu", new Condition() { public boolean holds() { return Engine.menuCurrent == Engine.menuMain; } });
		waitForMenu(Engine.menuMain);
		// The main menu has seven items, texts 3 through 9 in order.
		String[] items = { Engine.getText(3), Engine.getText(4), Engine.getText(5), Engine.getText(6), Engine.getText(7), Engine.getText(8), Engine.getText(9) };
		assertArrayEquals(items, Engine.menuMain.text);
	}

	@Test
	public void b_campaignAndSkirmishOpenTheirMenus() throws Exception
	{
		choose(Engine.getText(3));
		waitForMenu(Engine.menuCampaign);
		assertArrayEquals(new String[] { Engine.getText(12) }, Engine.menuCampaign.text);
		choose(Engine.getText(12));
		waitForMenu(Engine.menuDifficulty);
		assertArrayEquals(new String[] { Engine.getText(23), Engine.getText(24) }, Engine.menuDifficulty.text);
		// One press leaves the difficulty menu, the second leaves the campaign menu.
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuMain);

		choose(Engine.getText(4));
		waitForMenu(Engine.menuSkirmishMaps);
		assertEquals(Engine.getText(20), Engine.menuSkirmishMaps.title);
		// The test expects one map row for each pair of entries in MAPS_N_PLAYERS.
		assertEquals(GameWorld.MAPS_N_PLAYERS.length / 2, Engine.menuSkirmishMaps.length());
		press('5');
		waitForMenu(Engine.menuDifficulty);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuMain);
	}

	@Test
	public void c_instructionPagesOpenAndScroll() throws Exception
	{
		choose(Engine.getText(7));
		waitForMenu(Engine.menuInstructions);
		int[] pages = { 41, 43, 45, 49 };
		for (int i = 0; i < pages.length; i++)
		{
			choose(Engine.getText(pages[i]));
			Menu form = Engine.menuCurrent;
			assertEquals(Menu.FORM, form.type);
			assertEquals(Engine.getText(pages[i]), form.title);
			// Only the first eight characters are compared, since the form holds the body wrapped
			// into lines; each page's body is the text just after its title.
			assertEquals(Engine.getText(pages[i] == 49 ? 50 : pages[i] + 1).substring(0, 8), form.text[0].substring(0, 8));
			press('8');
			// Pressing 8 scrolls by one line only when the form has more lines than fit; for
			// example, 12 lines with menuNVisible 8 give startIndex 1, while 4 lines leave it at
			// 0.
			assertEquals("page " + form.title + " scrolls", form.length() > Engine.menuNVisible ? 1 : 0, form.startIndex);
			press(SOFT_RIGHT);
			waitForMenu(Engine.menuInstructions);
		}
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuMain);
	}

	@Test
	public void d_aboutShowsNameAndVersion() throws Exception
	{
		Properties jad = new Properties();
		jad.load(new FileInputStream("target/aoe3.jad"));
		choose(Engine.getText(8));
		assertEquals(Engine.getText(8), Engine.menuCurrent.title);
		assertEquals(Engine.getText(1), Engine.menuCurrent.text[0]);
		// Ties the shown version to MIDlet-Version in the jad the MIDlet started with.
		assertEquals("Version " + jad.getProperty("MIDlet-Version"), Engine.menuCurrent.text[1]);
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuMain);
	}

	@Test
	public void e_debugAndCheatMenus() throws Exception
	{
		// Each 0 toggles the debug menu.
		press('0');
		assertTrue(Engine.debugMenu);
		press('0');
		assertFalse(Engine.debugMenu);
		// with no game, "kill all enemies" only closes the debug menu
		SkirmishTest.debug(Engine.DEBUG_KILL_ALL_ENEMIES);

		// the code's last 0 opens the debug menu first; the next 0 closes it and opens the cheat menu
		char[] code = { '4', '6', '4', '4', '6', '6', '4', '4', '4', '6', '6', '6', '0', '0' };
		for (int i = 0; i < code.length; i++)
		{
			press(code[i]);
		}
		waitForMenu(Engine.menuCheat);
		String item = Engine.menuCheat.text[0];
		press('5');
		assertTrue(Engine.unlockAllMissions);
		// The cheat item's label shows the flag's value, so toggling it swaps "false" for "true"
		// in its text.
		assertEquals(item.replaceAll("false", "true"), Engine.menuCheat.text[0]);
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuMain);

		// all missions now listed
		choose(Engine.getText(3));
		// Text 13 is chosen in the campaign menu, which test b_ showed listing only text 12 before
		// the unlock.
		choose(Engine.getText(13));
		waitForMenu(Engine.menuMissions);
		// With every mission unlocked, the missions menu lists one row for each entry of MISSIONS.
		assertEquals(GameWorld.MISSIONS.length, Engine.menuMissions.length());
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuMain);
	}

	@Test
	public void f_exitNoReturnsToTheMainMenu() throws Exception
	{
		choose(Engine.getText(9));
		waitForMenu(Engine.menuExit);
		// The exit prompt starts on No, so 5 declines and the MIDlet keeps running.
		assertEquals(1, Engine.menuExit.cursor);
		press('5');
		waitForMenu(Engine.menuMain);
		assertTrue(Engine.running);
	}

	@Test
	public void textRules() throws Exception
	{
		// each argument fills the first remaining %U; surplus arguments are dropped
		assertEquals("A\nVersion B", Engine.getText(39, new String[] { "A", "B" }));
		assertEquals("Mission 1", Engine.getText(19, new String[] { "1", "2" }));
		assertEquals("A\nVersion %U", Engine.getText(39, new String[] { "A" }));

		// lines break at spaces within the width, and at \n
		int width = FontMgr.stringWidth(Engine.font, "aaa bbb");
		assertArrayEquals(new String[] { "aaa bbb", "ccc" }, Engine.getStrings("aaa bbb ccc", width, Engine.font));
		// The \n forces a break even though "aaa bbb" would fit on one line.
		assertArrayEquals(new String[] { "aaa", "bbb ccc" }, Engine.getStrings("aaa\nbbb ccc", width, Engine.font));
	}

	@Test
	public void settingsRecordRoundTrip() throws Exception
	{
		// Each setting gets a non-default value, is saved, reset, then loaded back, so the
		// assertions below can pass only through the stored record.
		Engine.cursorNormal = false;
		Engine.tipsOn = false;
		Engine.gameCurrentDifficulty = 1;
		Engine.gameUnlockedMission = 5;
		Engine.tipsSeen = new boolean[] { false, true };
		// saveRMS must report success.
		assertTrue(Engine.saveRMS(Engine.RMS_SETTINGS));
		Engine.cursorNormal = true;
		Engine.tipsOn = true;
		Engine.gameCurrentDifficulty = 0;
		Engine.gameUnlockedMission = 0;
		// A fresh array is all false, so only the load can set its second entry.
		Engine.tipsSeen = new boolean[2];
		Engine.instance.loadRMS(Engine.RMS_SETTINGS);
		assertFalse(Engine.cursorNormal);
		assertFalse(Engine.tipsOn);
		assertEquals(1, Engine.gameCurrentDifficulty);
		assertEquals(5, Engine.gameUnlockedMission);
		assertArrayEquals(new boolean[] { false, true }, Engine.tipsSeen);
	}
}
