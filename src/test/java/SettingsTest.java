/*
 * Checks that Settings items switch in place and survive a restart: the class runs with a file
 * record store under a fresh temporary home, and after Exit starts its own main in a second JVM
 * pointed at the same home. That child reaches the main menu, opens Settings and prints its items
 * on a line marked SETTINGS, which the parent reads from the child's output. The two tests must
 * run in name order, since the second relies on the values the first stored.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Settings saved in a file record store under a temporary home (under target), Exit, and a restart in a new JVM. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends MidletTestBase
{
	static File home;

	@BeforeClass
	public static void start() throws Exception
	{
		// Created under target and set as user.home before the MIDlet starts, so the file record
		// store lands in this temporary home.
		home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
		System.setProperty("user.home", home.getPath());
		// Answering the sound question with sound on is why the first test expects "Sound: On".
		startToMainMenu(new String[] { "--propertiesjad", "target/aoe3.jad", "--rms", "file" }, true);
	}

	/** The restart: starts to the main menu without sound, opens Settings and prints its items. */
	public static void main(String[] args) throws Exception
	{
		try
		{
			startToMainMenu(new String[] { "--propertiesjad", "target/aoe3.jad", "--rms", "file" }, false);
			choose(Engine.getText(6));
			waitForMenu(Engine.menuSettings);
			// The prefix marks the one line the parent looks for among all other output.
			System.out.println("SETTINGS " + String.join("|", Engine.menuSettings.text));
		}
		finally
		{
			// Exiting in finally ends the child even when a step throws, so the parent's read loop
			// reaches end of stream.
			System.exit(0);
		}
	}

	@Test
	public void a_settingsToggleInPlace() throws Exception
	{
		choose(Engine.getText(6));
		waitForMenu(Engine.menuSettings);
		assertArrayEquals(new String[] { "Sound: On", "Controls: Normal", "Tips: On" }, Engine.menuSettings.text);
		// '5' on the first item switches sound off and back on, and the music stops and restarts
		// with it.
		press('5');
		assertFalse(Engine.soundOn);
		assertFalse(DeviceSound.isSoundPlaying(true));
		press('5');
		assertTrue(Engine.soundOn);
		assertTrue(DeviceSound.isSoundPlaying(true));
		press('8');
		press('5');
		assertFalse(Engine.cursorNormal);
		press('8');
		press('5');
		assertFalse(Engine.tipsOn);
		assertEquals(2, Engine.menuSettings.cursor);
		assertArrayEquals(new String[] { "Sound: On", "Controls: Diagonal", "Tips: Off" }, Engine.menuSettings.text);
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuMain);

		// leaving saved the record: firstPlay, vibrateOn, cursorNormal, tipsOn, ...
		RecordStore rms = RecordStore.openRecordStore(Engine.RMS_NAME, false);
		// Record ids in a MIDP record store start at 1, hence the +1.
		byte[] record = rms.getRecord(Engine.RMS_SETTINGS + 1);
		rms.closeRecordStore();
		assertEquals(0, record[2]);
		assertEquals(0, record[3]);
	}

	@Test
	public void b_exitYesEndsTheMidletAndARestartShowsTheSettings() throws Exception
	{
		// Kept so the wait can tell that the old MIDlet is gone.
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		choose(Engine.getText(9));
		waitForMenu(Engine.menuExit);
		press('2');
		press('5');
		waitFor("MIDlet destroyed", new Condition() { public boolean holds() { return !Engine.running && MIDletBridge.getCurrentMIDlet() != midlet; } });

		// The child runs this class's main, headless, with the same class path and the temporary
		// home.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), "SettingsTest");
		pb.redirectErrorStream(true);
		Process p = pb.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line, settings = null;
		// The output is read to its end before waitFor, keeping only the last SETTINGS line, so a
		// full pipe cannot stall the child.
		while ((line = out.readLine()) != null)
		{
			if (line.startsWith("SETTINGS "))
			{
				settings = line;
			}
		}
		p.waitFor();
		// sound is asked at every start (answered No here); controls and tips come from the record store
		assertEquals("SETTINGS Sound: Off|Controls: Diagonal|Tips: Off", settings);
	}
}
