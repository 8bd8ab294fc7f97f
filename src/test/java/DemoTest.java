/*
 * Drives the MIDlet started from a demo JAD through its demo-only behaviour: a splash with its own
 * banner, a reduced main menu, an upsell form, two playable missions and a closing form whose
 * confirm hands an address to the host and ends the MIDlet. A MicroEmulator message listener,
 * installed before the MIDlet starts, collects every host request in a shared vector that the
 * tests read. Setup samples two splash pixels while the splash is up, reaches the main menu and
 * picks one Settings item. The tests rely on each other's leftover state, so the fixed name order
 * a, b, c matters.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The demo and the upsell form a distributor's JAD turns on (ms-demoMode 2, ms-upSell 1), in the headless MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest extends MidletTestBase
{
	/** What the host was asked to show: MicroEmulator reports each platformRequest as a message. */
	static Vector hostMessages = new Vector();

	/** The splash at its top line, where the demo's banner goes, and below it. */
	static int splashBanner, splashBelow;

	@BeforeClass
	public static void start() throws Exception
	{
		// The listener must exist before the MIDlet starts, or a request made during start-up
		// would go unrecorded.
		listenToHost();
		startMidlet(new String[] { "--propertiesjad", "src/test/resources/demo.jad" });
		waitForMenu(null);
		// Confirms the first start-up menu, which must lead to the sound question; the second '5'
		// takes that question's default, as startToMainMenu does without sound.
		press('5');
		waitForMenu(Engine.menuSound);
		press('5');
		waitFor("splash", new Condition() { public boolean holds() { return Engine.state == Engine.GS_SPLASH; } });
		// Both pixels are read now because later key presses leave the splash; (2, 1) lies on its
		// top line, where the banner is drawn.
		splashBanner = pixel(2, 1);
		splashBelow = pixel(2, 100);
		// Keys are repeated because the splash ignores them while it fades.
		pressUntil('5', "main menu", new Condition() { public boolean holds() { return Engine.state == Engine.GS_MENU && Engine.menuCurrent == Engine.menuMain; } });
		choose(Engine.getText(6));
		choose(Engine.getText(37));
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuMain);
	}

	/**
	 * Keeps only each message's text; level, title and throwable are dropped.
	 */
	static void listenToHost()
	{
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) { hostMessages.addElement(text); }
		});
	}

	/** Waits until the host was asked to open the address, then for the MIDlet to quit. */
	static void hostOpensAndMidletQuits(final String url) throws Exception
	{
		// Only the newest message is checked, and with endsWith, so text before the address is
		// allowed.
		waitFor("the host asked to open " + url, new Condition() { public boolean holds() { return hostMessages.size() > 0 && ((String) hostMessages.lastElement()).endsWith(url); } });
		waitFor("the MIDlet quitting", new Condition() { public boolean holds() { return !Engine.running; } });
	}

	/** The colour the current screen shows at (x, y). */
	static int pixel(int x, int y)
	{
		// Paints the engine's current frame into a fresh 176 by 208 image instead of reading the
		// display.
		Image screen = Image.createImage(176, 208);
		Engine.instance.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB returns ARGB, so the alpha byte is masked off to compare with 0xRRGGBB constants
		// such as 0x1e3a5a.
		return rgb[0] & 0xffffff;
	}

	/** Waits for the mission to run its first wait, pauses, wins it through the debug menu and leaves the statistics. */
	static void winMission() throws Exception
	{
		waitFor("loaded", new Condition() { public boolean holds() { return Engine.loadingState == Engine.LOADING_STATE_LOADED; } });
		// A running mission is recognised by a current event of type 4, the wait that follows the
		// opening events.
		pressUntil('5', "the mission running", new Condition() { public boolean holds() { GameWorld w = Engine.instance.gameWorld; return Engine.state == Engine.GS_INGAME && Engine.loadingState == 0 && w.currentEvent != null && w.currentEvent[0] == 4; } });
		press('*');
		press('0');
		// '*' paused the game and '0' opened the debug menu; '8' walks down to the instant-win
		// item, which '5' then runs.
		pressUntil('8', "instant win", new Condition() { public boolean holds() { return Engine.debugMenuSelectedIndex == Engine.DEBUG_INSTANT_WIN; } });
		press('5');
		pressUntil('0', "the debug menu closed", new Condition() { public boolean holds() { return !Engine.debugMenu; } });
		waitForMenu(null);
		// A won mission ends on the menu titled with text 118; the final '5' leaves it.
		assertEquals(Engine.getText(118), Engine.menuCurrent.title);
		press('5');
	}

	@Test
	public void a_splashAndMainMenuAreTheDemosWithoutLoadSaveOrCheat() throws Exception
	{
		assertEquals(0x1e3a5a, splashBelow);
		assertTrue(splashBanner != splashBelow);
		assertEquals(Engine.getText(302), Engine.menuMain.title);
		// The main menu's exact items and order; the in-game menu must not offer Save game (text
		// 29).
		assertEquals(Arrays.asList(new String[] { Engine.getText(330), Engine.getText(303), Engine.getText(305), Engine.getText(6), Engine.getText(7), Engine.getText(8), Engine.getText(9) }), Arrays.asList(Engine.menuMain.text));
		assertFalse(Arrays.asList(Engine.menuInGame.text).contains(Engine.getText(29)));
		// The key sequence that opens the cheat menu from the full game's in-game menu, plus one
		// more '0'; here neither the debug menu nor any other menu may open.
		int[] cheat = { '4', '6', '4', '4', '6', '6', '4', '4', '4', '6', '6', '6', '0', '0' };
		for (int i = 0; i < cheat.length; i++)
		{
			press(cheat[i]);
		}
		assertFalse(Engine.debugMenu);
		assertSame(Engine.menuMain, Engine.menuCurrent);
	}

	@Test
	public void b_upsellShowsTheAddress() throws Exception
	{
		choose(Engine.getText(305));
		assertEquals(Engine.getText(305), Engine.menuCurrent.title);
		assertTrue(Arrays.asList(Engine.menuCurrent.text).contains("http://localhost/more"));
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuMain);
		// Showing the address and leaving the form must not send any request to the host.
		assertTrue(hostMessages.isEmpty());
	}

	@Test
	public void c_playsTheDemoMissionsThenTheEndFormsBuyOpensTheAddress() throws Exception
	{
		// Read before the demo form appears, so the later match shows that the form itself draws
		// the placeholder image.
		assertTrue(pixel(88, 8) != 0x303030);
		choose(Engine.getText(303));
		waitFor("intro form", new Condition() { public boolean holds() { return Engine.menuCurrent.demoMenuAction == Demo.DEMO_ACTION_START; } });
		assertEquals(Arrays.asList(new String[] { Engine.getText(1), Engine.getText(302), "" }), Arrays.asList(Engine.menuCurrent.text).subList(0, 3));
		// demo.png (the packer's placeholder, 0x303030) behind the demo form
		assertEquals(0x303030, pixel(88, 8));
		press('5');
		winMission();
		// gameCurrentMission counts from 0, so 1 is the second mission.
		waitFor("the second mission", new Condition() { public boolean holds() { return Engine.gameCurrentMission == 1 && Engine.loadingState == Engine.LOADING_STATE_LOADED; } });
		winMission();
		waitFor("demo over form", new Condition() { public boolean holds() { return Engine.state == Engine.GS_MENU && Engine.menuCurrent.demoMenuAction == Demo.DEMO_ACTION_GET_IT; } });
		assertEquals(Engine.getText(304), Engine.menuCurrent.title);
		assertTrue(Engine.getText(327).startsWith(Engine.menuCurrent.text[0]));
		// After the second win the counter has moved past the last demo mission.
		assertEquals(2, Engine.gameCurrentMission);
		press('5');
		// Confirming the closing form opens the buy address and then quits.
		hostOpensAndMidletQuits("http://localhost/buy");
	}
}
