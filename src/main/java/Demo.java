/*
 * Drives the demo-version flow. init(DEMO_INIT) reads the demo mode and upgrade URL from JAD
 * properties, and later init calls build the pre-splash and post-splash forms, tagging each Menu
 * with a demoMenuAction code. handleDemoMenuAction and handleDemoMenuBack act on such a code, and
 * paintToolTips reads it from Engine.menuCurrent to choose the soft-key labels. demoMode and
 * demoUrl are static state shared by every method, so init(DEMO_INIT) has to run before any call
 * that checks the mode or opens the URL.
 */
import javax.microedition.lcdui.Graphics;

public class Demo
{
	private static int state;

	public static final int DEMO_NONE = 0;

	public static final int DEMO_INIT = 1;

	public static final int DEMO_STARTUP = -1;
	public static final int DEMO_PRE_SPLASH = 3;
	public static final int DEMO_POST_SPLASH = 4;
	public static final int DEMO_INGAME_SPLASH = -1;
	private static int menuCursor;
	private static final int BG_COLOUR = 0x00000000;

	private static String demoUrl;
	/**
	 * Holds DEMO_OFF, DEMO_ON or DEMO_BROWSER, and stays 0 (off) until init reads a JAD value.
	 */
	private static int demoMode;

	private static final int DEMO_OFF = 0;
	private static final int DEMO_ON = 1;
	private static final int DEMO_BROWSER = 2;

	public static final int DEMO_ACTION_NONE = 0;
	public static final int DEMO_ACTION_NONE_2 = 1;
	public static final int DEMO_ACTION_START = 2;
	public static final int DEMO_ACTION_GET_IT = 3;

	/**
	 * Initialize the demo.
	 */
	public static void init (int s) {
		state = s;

		if (state == DEMO_INIT) {
			// A missing ms-demoMode leaves demoMode unchanged. A non-numeric value makes
			// Integer.valueOf throw NumberFormatException out of init.
			String mode = Engine.getJadValue("ms-demoMode");
			if (mode != null) {
				demoMode = Integer.valueOf(mode).intValue();
			}

			// This is null when the property is absent, and every gotoUrl call in this class
			// receives it unchanged.
			demoUrl = Engine.getJadValue("ms-demoUrl");

			// Load the demo logo, if the jar has one.
			byte[] demoData = ResourceMaster.getResourceFromJar("demo.png");
			Engine.demoLogoImage = demoData != null ? new DeviceImage(demoData) : null;
		}
		else if (state == DEMO_PRE_SPLASH) {
			// Select on this form starts a new game through handleDemoMenuAction, and back exits
			// the app through handleDemoMenuBack.
			Menu menu = Engine.createForm(null, Engine.getText(1) + "\n" + Engine.getText(302) + "\n\n" + Engine.getText(329), null, null);
			menu.demoMenuAction = DEMO_ACTION_START;
			Engine.setMenu(menu);
		} else if (state == DEMO_POST_SPLASH || state == DEMO_INGAME_SPLASH) {
			Engine.menuCurrent = null;
			// Browser mode shows text 327 and a get-it action that opens demoUrl. Any other mode
			// shows text 328 with DEMO_ACTION_NONE, which handleDemoMenuAction ignores.
			Menu menu = Engine.createForm(Engine.getText(304), Engine.getText(demoMode == DEMO_BROWSER ? 327 : 328), Engine.menuMain, null);
			if (demoMode == DEMO_BROWSER) {
				menu.demoMenuAction = DEMO_ACTION_GET_IT;
			} else {
				menu.demoMenuAction = DEMO_ACTION_NONE;
			}
			Engine.setMenu(menu);
		}

	}

	public static void handleDemoMenuAction (int action) {
		if (action == DEMO_ACTION_START) {
			Engine.fadeOut(false, Engine.FADE_EVENT_ENGINE_START_NEW_GAME);
		} else if (action == DEMO_ACTION_GET_IT) {
			Engine.gotoUrl(demoUrl);
		}
	}

	public static void handleDemoMenuBack (int action) {
		if (action == DEMO_ACTION_START) {
			// Exit the app.
			Engine.exit();
		} else {
			// Every action other than START returns to the main menu and restarts the theme music.
			Engine.setMenu(Engine.menuMain, false, false);
			Device.soundFunction(Engine.SOUND_PLAY, new int[] { Engine.MUSIC_THEME });
		}
	}

	/**
	 * Returns true if the demo is enabled, false otherwise.
	 */
	public static boolean isEnabled () {
		// True for both DEMO_ON and DEMO_BROWSER.
		return demoMode != DEMO_OFF;
	}

	// Demo menu handling

	public static Object getMenuOption (int menuItemIndex) {
		Object ret = null;
		// Only index 0 has a label; any other index returns null.
		switch (menuItemIndex) {
			case 0 : {
				ret = Engine.getText(330);

				break;
			}
		}
		return ret;
	}

	public static void setMenuOption (int menuItemIndex, String menuString) {
		switch (menuItemIndex) {
			case 0 : {
				// In DEMO_OFF mode neither branch runs, so selecting the item does nothing.
				if (demoMode == DEMO_BROWSER) {
					Engine.gotoUrl(demoUrl);
				}
				else
					 if (demoMode == DEMO_ON) {
						Menu menu = Engine.createForm(Engine.getText(330), Engine.getText(327), null, null);
						menu.demoMenuAction = DEMO_ACTION_NONE_2;
						Engine.setMenu(menu);
					}
				break;
			}
			case 1 : {
				// Compared with ==, so menuString must be the very String instance that getText
				// returns; an equal copy matches neither branch.
				if (menuString == Engine.getText(26)) {
					Engine.gotoUrl(Demo.demoUrl);
				} else if (menuString == Engine.getText(27)) {
					Engine.setMenu(Engine.menuMain);
				}
				break;
			}
		}
	}

	public static void tick () {
	}

	public static void paint (Graphics g) {
	}

	public static void paintToolTips (Graphics g) {
		String left = null;
		String right = null;
		// Engine.menuCurrent must be non-null here, because its demoMenuAction is read without a
		// check.
		if (Engine.menuCurrent.demoMenuAction == DEMO_ACTION_START) {
			left = Engine.getText(332);
			right = Engine.getText(333);
		} else if (Engine.menuCurrent.demoMenuAction == DEMO_ACTION_GET_IT) {
			left = Engine.getText(334);
			right = Engine.getText(331);
		} else
		{
			right = Engine.getText(331);
		}
		// The left label sits at x=2 and the right at WIDTH-2, both on the bottom pixel row
		// HEIGHT-1. Actions other than START and GET_IT show only the right label.
		if (left != null) {
			FontMgr.drawString(Engine.font, g, left, 2,
				Device.HEIGHT - 1, 0x24);
		}
		if (right != null) {
			FontMgr.drawString(Engine.font, g, right, Device.WIDTH - 2,
				Device.HEIGHT - 1, 0x28);
		}
	}
}
