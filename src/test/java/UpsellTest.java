import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The full game with the upsell item that opens its address (ms-upSell 2), in the headless MIDlet. */
public class UpsellTest extends MidletTestBase
{
	@BeforeClass
	public static void start() throws Exception
	{
		// The host listener must be up before start-up so the opened address is caught.
		DemoTest.listenToHost();
		startToMainMenu("src/test/resources/upsell.jad", false);
	}

	@Test
	public void upsellItemOpensTheAddressAndQuits() throws Exception
	{
		assertNull(Engine.menuMain.title);
		// The upsell item sits third, pushing text 5 down one place.
		assertEquals(Engine.getText(305), Engine.menuMain.text[2]);
		assertEquals(Engine.getText(5), Engine.menuMain.text[3]);
		choose(Engine.getText(305));
		DemoTest.hostOpensAndMidletQuits("http://localhost/more");
	}
}
