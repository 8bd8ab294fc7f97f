import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless in MicroEmulator (one per test JVM) and drives it with keys.
 */
public abstract class MidletTestBase
{
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts the MIDlet with the extra MicroEmulator arguments, then waits for its loop. */
	protected static void startMidlet(String[] extra) throws Exception
	{
		// Two fixed arguments surround the extras. For example, two extras give
		// "--usesystemclassloader", both extras, then the MIDlet class "Main" last.
		String[] args = new String[extra.length + 2];
		args[0] = "--usesystemclassloader";
		System.arraycopy(extra, 0, args, 1, extra.length);
		args[args.length - 1] = "Main";
		Headless.main(args);
		waitFor("engine started", new Condition() { public boolean holds() { return Engine.instance != null && Engine.running; } });
	}

	/** Starts the MIDlet from the project's JAD keys and answers the start-up questions up to the main menu. */
	protected static void startToMainMenu(String jad, boolean sound) throws Exception
	{
		startToMainMenu(new String[] { "--propertiesjad", jad, "--rms", "memory" }, sound);
	}

	/** As above, with all MicroEmulator arguments given (e.g. the JAD and "--rms file"). */
	protected static void startToMainMenu(String[] args, boolean sound) throws Exception
	{
		startMidlet(args);
		waitForMenu(null);
		// Only some starts show the language list first; '5' accepts it.
		if (Engine.menuCurrent != Engine.menuSound)
		{
			// the language list
			press('5');
		}
		waitFor("sound question", new Condition() { public boolean holds() { return Engine.menuCurrent == Engine.menuSound; } });
		if (sound)
		{
			// '2' moves to the answer that turns sound on. Without it, '5' answers off, as the
			// restart in SettingsTest shows.
			press('2');
		}
		press('5');
		pressUntil('5', "main menu", new Condition() { public boolean holds() { return Engine.state == Engine.GS_MENU && Engine.menuCurrent == Engine.menuMain; } });
		waitForMenu(Engine.menuMain);
	}

	public interface Condition
	{
		boolean holds();
	}

	protected static void waitFor(String what, Condition condition) throws Exception
	{
		// Polls every 20 ms for up to 20 s. The failure message carries Engine.state for
		// diagnosis.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " (state " + Engine.state + ")");
			}
			Thread.sleep(20);
		}
	}

	/** Waits for the menu state with the given menu current (any menu when null). */
	protected static void waitForMenu(final Menu menu) throws Exception
	{
		waitFor(menu == null ? "a menu" : "menu " + menu.title, new Condition() {
			public boolean holds() { return Engine.state == Engine.GS_MENU && Engine.menuCurrent != null && (menu == null || Engine.menuCurrent == menu); }
		});
	}

	/** Presses and releases a key, letting the game loop see each. */
	protected static void press(int key) throws Exception
	{
		Engine.instance.keyPressed(key);
		// Each key costs about 220 ms in all.
		Thread.sleep(110);
		Engine.instance.keyReleased(key);
		Thread.sleep(110);
	}

	/** Presses the key until the condition holds (brand and splash screens ignore keys while they fade). */
	protected static void pressUntil(int key, String what, Condition condition) throws Exception
	{
		// At most 100 presses, about 22 s. waitFor then allows 20 s more and reports the failure.
		for (int i = 0; i < 100 && !condition.holds(); i++)
		{
			press(key);
		}
		waitFor(what, condition);
	}

	/** Moves the cursor of the current menu onto the item with the given text, then confirms it. */
	protected static void choose(String item) throws Exception
	{
		Menu menu = Engine.menuCurrent;
		// '8' steps the cursor down. length()+1 steps at most, so a missing item ends in the error
		// below rather than an endless loop.
		for (int i = 0; i <= menu.length() && !item.equals(menu.text[menu.cursor]); i++)
		{
			press('8');
		}
		if (!item.equals(menu.text[menu.cursor]))
		{
			throw new AssertionError("no item " + item + " in " + menu.title);
		}
		press('5');
	}
}
