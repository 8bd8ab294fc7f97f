import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.TreeMap;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving a game into the record store's three slots and loading it back, in the headless MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest extends MidletTestBase
{
	@BeforeClass
	public static void start() throws Exception
	{
		// The in-memory record store, so every run starts without earlier saves.
		startToMainMenu("target/aoe3.jad", false);
		choose(Engine.getText(6));
		choose(Engine.getText(37));
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuMain);
	}

	/** The world as the player finds it: resources, ages, every unit and building, explored map, objectives, events, AI. */
	static String snapshot()
	{
		GameWorld w = Engine.instance.gameWorld;
		StringBuffer s = new StringBuffer("mode " + Engine.gameCurrentMode + " mission " + Engine.gameCurrentMission);
		for (int i = 0; i < Engine.gameCurrentNSides; i++)
		{
			s.append("\nside " + i + " age " + w.age[i] + " res " + Arrays.toString(w.resources[i]) + " upg " + Arrays.toString(w.upgrades[i]));
			// Side 0 is the player; only the other sides have AI state.
			s.append(i == 0 ? "" : " ai " + w.ais[i].stage + " " + w.ais[i].personality);
		}
		// Keyed by id, so the snapshot does not depend on which array slot a loaded object lands
		// in.
		TreeMap objects = new TreeMap();
		for (int i = 0; i < w.objects.length; i++)
		{
			GameObject o = w.objects[i];
			if (o != null && o.isEntity())
			{
				// A unit (type 2) keeps its kind in bytes[12], other entities in bytes[4], as
				// SkirmishTest.find uses them.
				objects.put(new Integer(o.id), o.type + " side " + o.side() + " kind " + o.bytes[o.type == 2 ? 12 : 4] + " at " + o.row + "," + o.col + " hp " + o.ints[0] + " queue/path " + Arrays.deepToString(o.ints2));
			}
		}
		s.append("\nobjects " + objects + "\nexplored");
		for (int i = 0; i < w.mapRows * w.mapCols; i++)
		{
			// One digit per tile, row by row. With 40 columns, tile 85 is row 2, column 5.
			s.append(w.isTileProperty(2, 1, i / w.mapCols, i % w.mapCols, false) ? "1" : "0");
		}
		for (int i = 0; i < w.objectives.size(); i++)
		{
			s.append("\nobjective " + Arrays.toString((short[]) w.objectives.elementAt(i)));
		}
		// a wait event counts its ticks down in place
		s.append("\nevent " + (w.currentEvent == null ? "none" : w.currentEvent[0] + "," + w.currentEvent[1]));
		for (int i = 0; i < w.eventQueue.size(); i++)
		{
			s.append(" " + Arrays.toString((short[]) w.eventQueue.elementAt(i)));
		}
		return s.toString();
	}

	static void quitGame() throws Exception
	{
		CampaignTest.openMenu();
		choose(Engine.getText(2));
		choose(Engine.getText(26));
		waitForMenu(Engine.menuMain);
		assertNull(Engine.instance.gameWorld);
	}

	static void waitForLoaded() throws Exception
	{
		waitFor("press any key", new Condition() { public boolean holds() { return Engine.loadingState == Engine.LOADING_STATE_LOADED; } });
	}

	/** In-game menu → Save game → the slot, confirming an overwrite if asked; returns once "Game saved" has shown. */
	static void save(int slot, boolean overwrite) throws Exception
	{
		CampaignTest.openMenu();
		choose(Engine.getText(29));
		// The same menu serves saving and loading; its title tells which one is open (29 here, 5
		// when loading).
		assertEquals(Engine.getText(29), Engine.menuSaves.title);
		choose(Engine.menuSaves.text[slot]);
		if (overwrite)
		{
			assertSame(Engine.menuSaveConfirm, Engine.menuCurrent);
			// The confirmation starts on 27, the answer that keeps the old save, so overwriting
			// needs an explicit 26.
			assertEquals(Engine.getText(27), Engine.menuSaveConfirm.text[Engine.menuSaveConfirm.cursor]);
			choose(Engine.getText(26));
		}
		// Waits through "saved" and back to no loading state, so the next key is not lost during
		// the change.
		waitFor("Game saved", new Condition() { public boolean holds() { return Engine.loadingState == Engine.LOADING_STATE_SAVED; } });
		waitFor("the saves list", new Condition() { public boolean holds() { return Engine.loadingState == Engine.LOADING_STATE_NONE && Engine.menuCurrent == Engine.menuSaves; } });
	}

	/**
	 * Saves the world as it stands in the in-game menu, quits to the main menu and loads the slot into a fresh game.
	 * The host ticks the world once as the loading ends; where that tick moved something, it saves and loads again.
	 */
	static void saveQuitAndLoad(int slot, boolean overwrite) throws Exception
	{
		// Three rounds at most. The last one asserts equality whatever the result.
		for (int tries = 3; ; tries--)
		{
			save(slot, overwrite);
			// Back to the in-game menu, where the world is held, so the snapshot and time match
			// what was saved.
			press(SOFT_RIGHT);
			waitForMenu(Engine.menuInGame);
			String saved = snapshot();
			int savedTime = Engine.instance.gameWorld.gameTime;
			quitGame();
			choose(Engine.getText(5));
			waitForMenu(Engine.menuSaves);
			assertEquals(Engine.getText(5), Engine.menuSaves.title);
			choose(Engine.menuSaves.text[slot]);
			waitForLoaded();
			String loaded = snapshot();
			// Loading runs exactly one tick of 50 ms.
			assertEquals(savedTime + 50, Engine.instance.gameWorld.gameTime);
			pressUntil('5', "the loaded game running", new Condition() { public boolean holds() { return Engine.state == Engine.GS_INGAME && Engine.loadingState == 0; } });
			if (saved.equals(loaded) || tries == 1)
			{
				assertEquals(saved, loaded);
				return;
			}
			// Later rounds reuse the now occupied slot, so they must confirm the overwrite.
			overwrite = true;
		}
	}

	/** Main menu → Skirmish → the first map, difficulty and briefing, into the game. */
	static void startSkirmish() throws Exception
	{
		choose(Engine.getText(4));
		press('5');
		press('5');
		press('5');
		waitForLoaded();
		pressUntil('5', "the game", new Condition() { public boolean holds() { return Engine.state == Engine.GS_INGAME && Engine.loadingState == 0; } });
	}

	@Test
	public void a_savesASkirmishAndLoadsItIntoAFreshGame() throws Exception
	{
		startSkirmish();
		// an idle settler is selected and sent off, so it has a path when saved
		press('0');
		press('5');
		press('8');
		press('8');
		press('5');
		// More than 3000 ms of play, i.e. more than 60 ticks.
		waitFor("some play", new Condition() { public boolean holds() { return Engine.instance.gameWorld.gameTime > 3000; } });
		saveQuitAndLoad(0, false);
		// Under 10 s of play, so the label's time reads 00:00:0x after the mode name.
		assertTrue(Engine.menuSaves.text[0].startsWith(Engine.getText(4) + " 00:00:0"));
	}

	@Test
	public void b_savesACampaignMissionOverAUsedSlotWithPendingEvents() throws Exception
	{
		// Starts from the skirmish loaded by a_.
		quitGame();
		choose(Engine.getText(3));
		choose(Engine.getText(12));
		press('5');
		waitForLoaded();
		// the opening cutscene and dialog, then the mission waits with its later events queued
		pressUntil('5', "the mission's wait", new Condition() { public boolean holds() { GameWorld w = Engine.instance.gameWorld; return w.currentEvent != null && w.currentEvent[0] == 4 && Engine.state == Engine.GS_INGAME; } });
		// Slot 0 still holds a_'s skirmish, hence the overwrite confirmation.
		saveQuitAndLoad(0, true);
		assertTrue(Engine.menuSaves.text[0].startsWith(Engine.getText(3) + " 1 00:00:"));
		assertEquals(2, Engine.instance.gameWorld.currentEvent[1]);
		assertEquals(5, Engine.instance.gameWorld.eventQueue.size());
	}

	@Test
	public void c_slotRules() throws Exception
	{
		// a used slot asks before overwriting, and No keeps the old save
		String before = Engine.menuSaves.text[0];
		CampaignTest.openMenu();
		choose(Engine.getText(29));
		choose(before);
		// 27 is No.
		choose(Engine.getText(27));
		waitForMenu(Engine.menuSaves);
		assertEquals(before, Engine.menuSaves.text[0]);

		// the slot information record: used flag, then mode, mission + 1, h, m, s per used slot; slot 0 holds its game
		RecordStore rms = RecordStore.openRecordStore(Engine.RMS_NAME, false);
		DataInputStream info = new DataInputStream(new ByteArrayInputStream(rms.getRecord(2)));
		assertTrue(info.readBoolean());
		int[] slot = new int[] { info.readInt(), info.readInt(), info.readInt(), info.readInt(), info.readInt() };
		// Mode 0, mission index 0 stored as 1, and 0 hours.
		assertEquals("[0, 1, 0]", Arrays.toString(new int[] { slot[0], slot[1], slot[2] }));
		// The label is text 3, the mission number and mm:ss. For example, minutes 2 and seconds 7
		// give "00:02:07".
		assertEquals(Engine.getText(3) + " 1 00:" + (slot[3] < 10 ? "0" : "") + slot[3] + ":" + (slot[4] < 10 ? "0" : "") + slot[4], before);
		// Unused slots 1 and 2 store only their flag.
		assertFalse(info.readBoolean());
		assertFalse(info.readBoolean());
		// Slot 0's game record begins with a short giving the length of the rest. For example, a
		// 1002-byte record holds 1000.
		assertEquals(rms.getRecord(3).length - 2, new DataInputStream(new ByteArrayInputStream(rms.getRecord(3))).readShort());
		rms.closeRecordStore();

		// an empty slot loads nothing
		quitGame();
		choose(Engine.getText(5));
		choose(Engine.getText(15));
		// Nothing changes that could be waited for, so the test sleeps and then checks the list is
		// still shown.
		Thread.sleep(500);
		assertSame(Engine.menuSaves, Engine.menuCurrent);
		assertEquals(Engine.GS_MENU, Engine.state);
		assertNull(Engine.instance.gameWorld);

		// nor does a used slot whose record cannot be read: back to the list
		press(SOFT_RIGHT);
		// Marks slot 2 used in the engine's table, with no game behind it.
		Engine.SAVES_INFORMATION[2] = new int[] { 1, 1, 0, 0, 0 };
		rms = RecordStore.openRecordStore(Engine.RMS_NAME, false);
		// Record ids are the engine's indexes plus one. This empties slot 2's game record so its
		// load fails.
		rms.setRecord(Engine.RMS_SAVEGAME_1 + 2 + 1, new byte[0], 0, 0);
		rms.closeRecordStore();
		choose(Engine.getText(5));
		choose(Engine.menuSaves.text[2]);
		Thread.sleep(500);
		waitFor("the saves list", new Condition() { public boolean holds() { return Engine.loadingState == Engine.LOADING_STATE_NONE && Engine.menuCurrent == Engine.menuSaves && Engine.state == Engine.GS_MENU; } });
		assertNull(Engine.instance.gameWorld);
	}

	/** No two objects of the world share an id. */
	static void assertIdsUnique()
	{
		java.util.HashSet ids = new java.util.HashSet();
		GameObject[] objects = Engine.instance.gameWorld.objects;
		for (int i = 0; i < objects.length; i++)
		{
			// HashSet.add returns false on a repeated id.
			assertTrue("id of object " + i + " unique", objects[i] == null || ids.add(new Integer(objects[i].id)));
		}
	}

	@Test
	public void d_aLoadKeepsIdsUniqueAndTheHousingOfAQueuedSettler() throws Exception
	{
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuMain);
		startSkirmish();
		// a settler queued in the town centre while the in-game menu holds the world
		CampaignTest.openMenu();
		final GameWorld before = Engine.instance.gameWorld;
		GameObject tc = SkirmishTest.find(before.buildings[0], 4, 1, 0);
		// A queued settler already counts in housing, so the load must carry both the queue and
		// the housing.
		assertTrue(tc.tryQueueBuilding(8));
		int housing = before.housing[0];
		saveQuitAndLoad(1, false);
		final GameWorld w = Engine.instance.gameWorld;
		assertEquals(housing, w.housing[0]);
		// the trained settler takes an id of its own, and the housing matches the units
		final int units = w.nUnits[0];
		// The queue survived the load if the settler is trained afterwards.
		waitFor("the settler trained", new Condition() { public boolean holds() { return w.nUnits[0] == units + 1; } });
		assertIdsUnique();
		assertEquals(w.nUnits[0], w.housing[0]);
		// A second round saves a world that now holds the settler trained after a load.
		saveQuitAndLoad(1, true);
		assertIdsUnique();
	}
}
