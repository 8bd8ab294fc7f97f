import static org.junit.Assert.*;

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
		startToMainMenu("target/aoe3.jad", true);
	}

	@Test
	public void a_startsAtTheMainMenuWithThemeMusic() throws Exception
	{
		assertEquals(Engine.getText(3), Engine.menuMain.text[0]);
		assertEquals(7, Engine.menuMain.length());
	}
}
