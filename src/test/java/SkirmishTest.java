/*
 * Plays a skirmish from set-up to victory and a second one to defeat, checking panels, building,
 * training, combat, the AI, menus and pause along the way, plus direct checks of paths, placement
 * and damage. The static world w and town centre tc are taken by enterGame and shared, so each
 * test continues from the state the previous one left, and the fixed alphabetical order is
 * required. Helpers move the cursor with keys and pick objects by a byte field, and runFast ticks
 * the world on the test thread while hideNotify keeps the engine loop idle. After each test a
 * reflective check fails if the engine recorded a debug message.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A skirmish from the main menu to its end, and the rules it rests on, in the headless MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkirmishTest extends MidletTestBase
{
	static GameWorld w;
	/**
	 * The player's town centre: the first side-0 building whose bytes[4] is 1.
	 */
	static GameObject tc;

	@BeforeClass
	public static void start() throws Exception
	{
		startToMainMenu("target/aoe3.jad", false);
	}

	/** No exception painted over the screen (Engine.debugWrite). */
	@After
	public void noErrorShown() throws Exception
	{
		// debugMsgs is private, so it is read by reflection; null means nothing was written, and
		// the message prints any entries.
		java.lang.reflect.Field f = Engine.class.getDeclaredField("debugMsgs");
		f.setAccessible(true);
		Object msgs = f.get(null);
		assertNull(java.util.Arrays.toString((Object[]) msgs), msgs);
	}

	static void goTo(int row, int col) throws Exception
	{
		// At most 90 presses, rows first, then columns. Under normal controls the grid's axes lie
		// on keys 1, 3, 7 and 9, under diagonal controls on 2, 4, 6 and 8. From (10, 10) to (8,
		// 12) with normal controls: '3' until the row matches, then '9' until the column does.
		for (int i = 0; i < 90 && !w.cursor.isOnTile(row, col); i++)
		{
			int dr = row - w.cursor.row, dc = col - w.cursor.col;
			press(Engine.cursorNormal ? (dr < 0 ? '3' : dr > 0 ? '7' : dc < 0 ? '1' : '9') : (dr < 0 ? '2' : dr > 0 ? '8' : dc < 0 ? '4' : '6'));
		}
		assertTrue("cursor at " + row + "," + col, w.cursor.isOnTile(row, col));
	}

	/** Cursor onto the tile at (dRow, dCol) from the player's town centre. */
	static void goRel(int dRow, int dCol) throws Exception
	{
		goTo(tc.row + dRow, tc.col + dCol);
	}

	/** The n-th (from 0) object of the array whose bytes[index] is the type, or null. */
	static GameObject find(GameObject[] a, int index, int type, int n)
	{
		for (int i = 0; i < a.length; i++)
		{
			// n is counted down only on matches, so n = 1 returns the second match; units are told
			// apart by bytes[12], buildings by bytes[4].
			if (a[i] != null && a[i].bytes[index] == type && n-- == 0)
			{
				return a[i];
			}
		}
		return null;
	}

	/** Whether every non-null object of the array is within the given tiles of (row, col). */
	static boolean near(GameObject[] a, int row, int col, int tiles)
	{
		for (int i = 0; i < a.length; i++)
		{
			if (a[i] != null && !a[i].isWithinTiles(row, col, tiles))
			{
				return false;
			}
		}
		// An empty or all-null array counts as near.
		return true;
	}

	/** Whether a unit of the array has lost hit points. */
	static boolean damaged(GameObject[] a)
	{
		for (int i = 0; i < a.length; i++)
		{
			// Only type 2 objects, the units, are checked: current ints[0] below their full hit
			// points.
			if (a[i] != null && a[i].type == 2 && a[i].ints[0] < a[i].getHitPoints())
			{
				return true;
			}
		}
		return false;
	}

	static boolean shown(String s)
	{
		String m = "";
		for (int i = 0; w.message != null && i < w.message.length; i++)
		{
			m += w.message[i];
		}
		// Counts a message either still queued or on screen; the shown lines are joined and spaces
		// dropped on both sides, so where the text was split does not matter.
		return w.messageQueue.contains(s) || m.replace(" ", "").equals(s.replace(" ", ""));
	}

	static void waitMessage(final String s) throws Exception
	{
		waitFor("message " + s, () -> shown(s));
	}

	/** Ticks the world from the test thread (the engine loop idles while hideNotify is set) until the condition holds. */
	static void runFast(String what, int ticks, Condition c) throws Exception
	{
		// The 200 ms sleep gives the engine loop time to see hideNotify and stop ticking before
		// the test thread ticks the same world.
		Engine.hideNotify = true;
		Thread.sleep(200);
		try
		{
			for (int i = 0; i < ticks && !c.holds(); i++)
			{
				w.tick();
			}
		}
		finally
		{
			// Restored in finally so a failing tick does not leave the engine idle for later
			// tests; the condition is asserted once the tick limit is used up.
			Engine.hideNotify = false;
		}
		assertTrue(what, c.holds());
	}

	/** Runs the debug menu item (the game paused). */
	static void debug(int item) throws Exception
	{
		press('0');
		assertTrue(Engine.debugMenu);
		while (Engine.debugMenuSelectedIndex != item)
		{
			// Walks the cursor down or up until it reaches the item.
			press(Engine.debugMenuSelectedIndex < item ? '8' : '2');
		}
		press('5');
		assertFalse(Engine.debugMenu);
	}

	/** Opens the general build panel (building null) or the panel of the building, and moves onto the icon. */
	static void panel(GameObject building, int icon) throws Exception
	{
		if (building == null)
		{
			// The general panel has no building, so selectedBuildingObject must be null.
			press(SOFT_LEFT);
		}
		else
		{
			goTo(building.row, building.col);
			press('5');
		}
		assertTrue(w.showBuildingPanel);
		assertSame(building, w.selectedBuildingObject);
		// At most nine presses of '6' across the icons.
		for (int i = 0; i < 9 && w.buildPanelIcons[w.buildPanelSelectedIndex] != icon; i++)
		{
			press('6');
		}
		assertEquals(icon, w.buildPanelIcons[w.buildPanelSelectedIndex]);
	}

	/** Places the building of the general panel's icon at (dRow, dCol) from the town centre. */
	static void build(int icon, int dRow, int dCol) throws Exception
	{
		panel(null, icon);
		press('5');
		// Cursor state 1 is placement, in which the next '5' puts the building down.
		assertEquals(1, w.cursor.state);
		goRel(dRow, dCol);
		press('5');
	}

	static void waitGame() throws Exception
	{
		waitFor("the game", () -> Engine.state == Engine.GS_INGAME && Engine.loadingState == 0);
	}

	/** Waits for the loading screen's "press any key", presses it and takes the new world and its town centre. */
	static void enterGame() throws Exception
	{
		// Loading state 2 with its texts set is the screen that waits for a key.
		waitFor("press any key", () -> Engine.loadingState == 2 && Engine.loadingTextStrings != null);
		pressUntil('5', "the game", () -> Engine.state == Engine.GS_INGAME && Engine.loadingState == 0);
		w = Engine.instance.gameWorld;
		tc = find(w.buildings[0], 4, 1, 0);
	}

	@Test
	public void a_setUpShowsMapsDifficultyBriefingLoadingAndTheBase() throws Exception
	{
		choose(Engine.getText(6));
		// Picks item 37 only when Settings lists it, then backs out.
		if (java.util.Arrays.asList(Engine.menuSettings.text).contains(Engine.getText(37)))
		{
			choose(Engine.getText(37));
		}
		press(SOFT_RIGHT);
		choose(Engine.getText(4));
		assertSame(Engine.menuSkirmishMaps, Engine.menuCurrent);
		assertEquals(Engine.getText(219), Engine.menuSkirmishMaps.text[0]);
		// Four maps, the first labelled with text 219; map 220 is played.
		assertEquals(4, Engine.menuSkirmishMaps.length());
		choose(Engine.getText(220));
		assertSame(Engine.menuDifficulty, Engine.menuCurrent);
		choose(Engine.getText(23));
		assertEquals(Engine.getText(121), Engine.menuCurrent.title);
		// The briefing's title is text 121 and its first line names the chosen map.
		assertTrue(Engine.menuCurrent.text[0].indexOf(Engine.getText(220)) >= 0);
		press('5');
		enterGame();
		assertEquals(11, Engine.gameCurrentMap);
		// Each skirmish starts with 300 of every resource and 3 of 10 housing used.
		assertArrayEquals(new short[] { 300, 300, 300 }, new short[] { w.resources[0][0], w.resources[0][1], w.resources[0][2] });
		assertEquals(3, w.housing[0]);
		assertEquals(10, w.housingMax[0]);
		assertEquals(1, tc.bytes[4]);
		assertTrue(near(new GameObject[] { w.cursor }, tc.row, tc.col, 4));
		assertTrue(w.isTileProperty(508, 2, tc.row, tc.col, false));
		GameObject enemy = find(w.buildings[1], 4, 1, 0);
		// Neither tile property is set at the enemy town centre at the start.
		assertFalse("fog hides the enemy base", w.isTileProperty(508, 2, enemy.row, enemy.col, false) || w.isTileProperty(2, 1, enemy.row, enemy.col, false));
	}

	@Test
	public void b_pauseIdleSettlerCursorSelectionAndOrders() throws Exception
	{
		press('*');
		final int time = w.gameTime;
		press('6');
		// With the game paused a cursor move does not advance time; the second '*' resumes it.
		assertEquals(time, w.gameTime);
		press('*');
		waitFor("time runs", () -> w.gameTime > time);
		press('0');
		// Each '0' jumps the cursor to an idle settler, a different one on the second press.
		GameObject first = w.getEntityAt(w.cursor.row, w.cursor.col);
		press('0');
		GameObject second = w.getEntityAt(w.cursor.row, w.cursor.col);
		assertTrue(first.isUnitType(0) && first.isFree() && second.isUnitType(0) && second.isFree() && first != second);
		boolean normal = Engine.cursorNormal;
		// The column expected after '2' from (tc+3, tc+1): normal controls give (tc+2, tc),
		// diagonal ones (tc+2, tc+1).
		int col = tc.col + (normal ? 0 : 1);
		goRel(3, 1);
		press('2');
		assertTrue("2 moves up the screen (normal) or the grid (diagonal)", w.cursor.isOnTile(tc.row + 2, col));
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuInGame);
		choose(Engine.getText(6));
		// The Controls item reads text 43 with the current scheme, 35 or 36; choosing it switches
		// the scheme.
		choose(Engine.getText(43) + ": " + Engine.getText(normal ? 35 : 36));
		assertEquals(!normal, Engine.cursorNormal);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		waitGame();
		press('8');
		// From (tc+3, tc+1) the '8' of the new scheme ends at (tc+3, tc) if the scheme was normal,
		// or at (tc+3, tc+2) if it was diagonal.
		assertTrue("8 moves the other way in the other scheme", w.cursor.isOnTile(tc.row + 3, col + (normal ? 0 : 1)));
		goRel(3, 1);
		press('5');
		assertEquals(1, w.selectedUnits[0].size());
		press('5');
		// The first '5' selects one settler; a second '5' on it widens the selection to three.
		assertEquals(3, w.selectedUnits[0].size());
		goRel(5, 4);
		press('5');
		waitFor("settlers moved", () -> w.countEntities(2, 0, 0) == 3 && near(w.units[0], tc.row + 5, tc.col + 4, 3));
		press(SOFT_RIGHT);
		assertEquals(0, w.selectedUnits[0].size());
		// One tile offset from the town centre per resource index; each sends one free settler
		// there, and each resource must then rise above its starting 300.
		int[][] res = { { 5, 1 }, { 1, 6 }, { -2, 4 } };
		for (int r = 0; r < 3; r++)
		{
			GameObject s = null;
			// Starts at s == null and takes the next settler until a free one is found.
			for (int i = 0; s == null || !s.isFree(); i++)
			{
				s = find(w.units[0], 12, 0, i);
			}
			goTo(s.row, s.col);
			press('5');
			assertEquals(1, w.selectedUnits[0].size());
			goRel(res[r][0], res[r][1]);
			press('5');
			press(SOFT_RIGHT);
		}
		for (int r = 0; r < 3; r++)
		{
			final int k = r;
			waitFor("resource " + r + " rises", () -> w.resources[0][k] > 300);
		}
	}

	@Test
	public void c_buildRallyRazeTrainQueueCancelAndAttack() throws Exception
	{
		press('*');
		assertTrue(w.paused);
		int wood = w.resources[0][1], gold = w.resources[0][2];
		// Icon 1 is a house, icon 3 a barracks; together they cost 200 wood and no gold.
		build(1, -1, -2);
		build(3, 3, -3);
		final GameObject house = find(w.buildings[0], 4, 2, 0), barracks = find(w.buildings[0], 4, 4, 0);
		assertNotNull(house);
		assertNotNull(barracks);
		assertEquals(wood - 200, w.resources[0][1]);
		assertEquals(gold, w.resources[0][2]);
		panel(null, 0);
		press('5');
		// Icon 0 only brings up message 133.
		waitMessage(Engine.getText(133));
		press(SOFT_RIGHT);
		// (0, 6) lies on the tree line that the path check in f goes around, so placement fails
		// with message 140 and the cursor leaves placement.
		build(1, 0, 6);
		waitMessage(Engine.getText(140));
		press(SOFT_RIGHT);
		assertEquals(0, w.cursor.state);
		press('*');
		waitFor("house and barracks built", () -> house.state == 1 && barracks.state == 1);
		// The finished house raises the housing limit from 10 to 15.
		assertEquals(15, w.housingMax[0]);
		panel(barracks, 23);
		press('5');
		// The barracks' rally icon puts the cursor in state 2; the chosen row is stored in
		// bytes[7].
		assertEquals(2, w.cursor.state);
		goRel(6, -3);
		press('5');
		assertEquals(tc.row + 6, barracks.bytes[7]);
		assertTrue(w.showBuildingPanel);
		press(SOFT_RIGHT);
		panel(house, 22);
		press('5');
		assertEquals(Engine.getText(193), w.buildPanelName);
		// The first '5' on the raze icon shows its name (text 193), the second confirms.
		press('5');
		waitFor("house razed", () -> find(w.buildings[0], 4, 2, 0) == null);
		assertEquals(10, w.housingMax[0]);
		// Pauses again; the next '*' is at the rally-point check.
		press('*');
		panel(barracks, 9);
		int food = w.resources[0][0];
		press('5');
		press('5');
		// Two items queued give a queue length of 4, so each takes two entries; queued units
		// already count in housing, 3 + 2 = 5, and food is charged per item.
		assertEquals(4, barracks.ints2[0].length);
		assertEquals(5, w.housing[0]);
		assertEquals(food - 2 * GameWorld.BUILD_ICON_RESOURCES[9][0], w.resources[0][0]);
		press('2');
		press('6');
		press('5');
		// '2' and '6' reach a queued item and '5' cancels it, refunding its food and freeing its
		// housing.
		assertEquals(2, barracks.ints2[0].length);
		assertEquals(4, w.housing[0]);
		assertEquals(food - GameWorld.BUILD_ICON_RESOURCES[9][0], w.resources[0][0]);
		int full = w.housingMax[0];
		// Housing set as full so the next train order is refused with message 135; the real limit
		// is put back afterwards.
		w.housingMax[0] = w.housing[0];
		press('8');
		press('5');
		waitMessage(Engine.getText(135));
		w.housingMax[0] = full;
		press(SOFT_RIGHT);
		// the AI's first wave comes about now: beaten off (as the debug menu's "Kill all enemies" does), so the lone pikeman reaches its rally point
		Engine.hideNotify = true;
		Thread.sleep(200);
		for (int i = 0; i < w.units[1].length; i++)
		{
			if (w.units[1][i] != null && !w.units[1][i].isUnitType(0))
			{
				// Every enemy unit but settlers loses all its current hit points.
				w.units[1][i].loseHealth(null, w.units[1][i].ints[0]);
			}
		}
		Engine.hideNotify = false;
		pressUntil('*', "the game running", () -> !w.paused);
		runFast("a pikeman at the rally point", 3000, () -> find(w.units[0], 12, 1, 0) != null && find(w.units[0], 12, 1, 0).isOnTile(tc.row + 6, tc.col - 3));
		final GameObject pikeman = find(w.units[0], 12, 1, 0), enemy = find(w.buildings[1], 4, 1, 0);
		goTo(pikeman.row, pikeman.col);
		press('5');
		assertTrue(w.isUnitSelected(pikeman));
		goTo(enemy.row, enemy.col);
		press('5');
		press(SOFT_RIGHT);
		// The pikeman is ordered at the enemy town centre; it must hurt some enemy before the tick
		// limit.
		runFast("the pikeman hits an enemy on its way", 3000, () -> damaged(w.objectsPerSide[1]));
	}

	@Test
	public void d_ageUpgradeAndMarket() throws Exception
	{
		press('*');
		press('0');
		press('8');
		press('8');
		int food = w.resources[0][0];
		press('5');
		// The third debug item adds 500 food.
		assertEquals(food + 500, w.resources[0][0]);
		assertFalse(Engine.debugMenu);
		press('*');
		panel(tc, 16);
		press('5');
		// Icon 16 of the town centre queues the next age, icon 24 of the barracks the upgrade that
		// f relies on.
		assertTrue(w.isBuildIconQueued(16));
		press(SOFT_RIGHT);
		final GameObject barracks = find(w.buildings[0], 4, 4, 0);
		panel(barracks, 24);
		press('5');
		assertTrue(w.isBuildIconQueuedInBuilding(barracks, 24));
		press(SOFT_RIGHT);
		runFast("Colonial age and bronze upgrade", 2000, () -> w.age[0] == 1 && w.upgrades[0][0] == 1);
		// The upgrade raises unit 1's hit points by a tenth, rounded down by integer division.
		assertEquals(GameWorld.UNIT_HIT_POINTS[1] * 110 / 100, GameObject.getHitPoints(0, 2, 1, false));
		// placed with the game paused, where the game's own search finds room (settlers and raiders walk across the base)
		pressUntil('*', "the game paused", () -> w.paused);
		// The row and column come from the game's own spiral search, so the market is put where
		// that search finds room.
		int[] place = w.getTileSpiral(tc.row - 3, tc.col + 1, 3, -1, 99, new int[] { 0, 7 });
		build(6, place[0] - tc.row, place[1] - tc.col);
		final GameObject market = find(w.buildings[0], 4, 7, 0);
		assertNotNull(market);
		pressUntil('*', "the game running", () -> !w.paused);
		runFast("market built", 1000, () -> market.state == 1);
		press('*');
		panel(market, 18);
		food = w.resources[0][0];
		int gold = w.resources[0][2];
		press('5');
		assertEquals(food - 100, w.resources[0][0]);
		// The market's icon 18 trades 100 food for 75 gold.
		assertEquals(gold + 75, w.resources[0][2]);
		press(SOFT_RIGHT);
		// Leaves the game running for the next test.
		press('*');
	}

	@Test
	public void f_rulesPathBuildPlacesCombatAndSpritesOffTheMap() throws Exception
	{
		GameObject ai = find(w.buildings[1], 4, 1, 0);
		Engine.hideNotify = true;
		Thread.sleep(200);
		try
		{
			// A* goes around the tree line (rows 0..3 of column 6 from the town centre)
			int r = tc.row + 1, c = tc.col + 5;
			// The pathfinder keeps its nodes in currentNodes; cleared before and after this direct
			// call.
			w.currentNodes = null;
			int[] path = w.getPathToTile(r, c, r, c + 2, -1);
			w.currentNodes = null;
			assertTrue(path.length > 4);
			// The path is a flat row, column list ending on the target; more than two steps for a
			// target two columns away means it went around.
			assertArrayEquals(new int[] { r, c + 2 }, new int[] { path[path.length - 2], path[path.length - 1] });
			for (int i = 0; i < path.length; i += 2)
			{
				assertTrue(w.isTileWalkable(path[i], path[i + 1]));
				// Each step is to a walkable tile exactly one tile away, diagonals included.
				assertEquals(1, Math.max(Math.abs(path[i] - r), Math.abs(path[i + 1] - c)));
				r = path[i];
				c = path[i + 1];
			}
			// A target row of -1 is off the map and yields no path.
			assertNull(w.getPathToTile(r, c, -1, c, -1));
			// building places: free, on a tree, off the map, under a unit, near the AI's start (map revealed)
			assertTrue(w.canBuild(0, 2, tc.row - 2, tc.col - 3));
			assertFalse(w.canBuild(0, 2, tc.row, tc.col + 6));
			assertFalse(w.canBuild(0, 2, w.mapRows - 1, 5));
			// a settler on the free place (the AI may have killed the player's own by now)
			w.addObject(GameObject.createUnit(0, 0, tc.row - 2, tc.col - 3), true);
			assertFalse(w.canBuild(0, 2, tc.row - 2, tc.col - 3));
			Engine.showMap = true;
			assertFalse(w.canBuild(0, 2, ai.row - 2, ai.col - 3));
			Engine.showMap = false;
			// combat: a pikeman deals its attack (bronze +10 %) plus spread, three times against cavalry
			GameObject pikeman = GameObject.createUnit(1, 0, tc.row, tc.col), hussar = GameObject.createUnit(4, 1, ai.row, ai.col), settler = GameObject.createUnit(0, 1, ai.row, ai.col);
			pikeman.attack(hussar, GameObject.ATTACK_STAGE_2);
			pikeman.attack(settler, GameObject.ATTACK_STAGE_2);
			int hit = GameWorld.UNIT_ATTACK_POINTS[1] * 110 / 100;
			// Stage 2 applies the hit at once; with attack 20, the upgrade makes 22, so the hussar
			// must lose 66 and the settler 22, each within 2.
			assertTrue(Math.abs(hussar.getHitPoints() - hussar.ints[0] - 3 * hit) <= 2);
			assertTrue(Math.abs(settler.getHitPoints() - settler.ints[0] - hit) <= 2);
			// splash: a grenadier's shot hurts the enemy beside its target by half its attack, however far the grenadier stands
			GameObject grenadier = GameObject.createUnit(3, 0, tc.row, tc.col), beside = GameObject.createUnit(0, 1, ai.row, ai.col + 1);
			w.addObject(beside, true);
			grenadier.attack(settler, GameObject.ATTACK_STAGE_2);
			// The side unit, one column from the target, loses exactly half the grenadier's
			// attack.
			assertEquals(grenadier.getAttackPoints() / 2, beside.getHitPoints() - beside.ints[0]);
			// a house destroyed while a foundation gives back no housing it never gave, nor a house to count
			int housingMax = w.housingMax[0], houses = w.nBuildingsPerType[2];
			int[] place = w.getTileSpiral(tc.row, tc.col, 3, -1, 400, new int[] { 0, 2 });
			GameObject foundation = GameObject.createBuilding(2, 0);
			w.addObject(foundation, true);
			foundation.placeBuilding(place[0], place[1]);
			w.tick();
			// After one tick the building is still a foundation, state 0.
			assertEquals(0, foundation.state);
			foundation.loseHealth(null, foundation.ints[0]);
			assertFalse(java.util.Arrays.asList(w.buildings[0]).contains(foundation));
			assertEquals(housingMax, w.housingMax[0]);
			assertEquals(houses, w.nBuildingsPerType[2]);
			// debris flying off the bottom edge is removed and the world goes on
			GameObject debris = GameObject.createDebris(15, 5 * 48, w.mapRows * 48 - 26, 0, 768, 0, 0);
			w.addObject(debris);
			int time = w.gameTime;
			for (int i = 0; i < 40; i++)
			{
				w.tick();
			}
			// Each tick adds 50 to the game time, so 40 ticks add 2000.
			assertEquals(time + 40 * 50, w.gameTime);
			assertFalse(java.util.Arrays.asList(w.objects).contains(debris));
		}
		finally
		{
			Engine.hideNotify = false;
		}
	}

	@Test
	public void g_aiGathersBuildsTrainsAndAttacks() throws Exception
	{
		final boolean[] seen = new boolean[2];
		final int[] res = { w.resources[1][0], w.resources[1][1], w.resources[1][2] };
		// Up to 30000 ticks: an AI resource must rise between two checks and a non-settler AI unit
		// come within 5 tiles of the town centre, with more than one AI building and more than
		// three units.
		runFast("AI gathered, built, trained and attacked", 30000, () -> {
			for (int i = 0; i < 3; i++)
			{
				seen[0] |= w.resources[1][i] > res[i];
				res[i] = w.resources[1][i];
			}
			for (int i = 0; i < w.units[1].length; i++)
			{
				seen[1] |= w.units[1][i] != null && !w.units[1][i].isUnitType(0) && w.units[1][i].isWithinTiles(tc.row, tc.col, 5);
			}
			return seen[0] && seen[1] && w.nBuildings[1] > 1 && w.nUnits[1] > 3;
		});
	}

	@Test
	public void h_inGameMenuSoundAndInterruption() throws Exception
	{
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuInGame);
		// The in-game menu's exact items and order.
		assertArrayEquals(new String[] { Engine.getText(11), Engine.getText(30), Engine.getText(29), Engine.getText(18), Engine.getText(6), Engine.getText(7), Engine.getText(2) }, Engine.menuInGame.text);
		final int time = w.gameTime;
		choose(Engine.getText(30));
		assertEquals(Engine.getText(30), Engine.menuCurrent.title);
		assertTrue(Engine.menuCurrent.text[0].endsWith(Engine.getText(233)));
		press(SOFT_RIGHT);
		choose(Engine.getText(7));
		assertSame(Engine.menuInstructions, Engine.menuCurrent);
		press(SOFT_RIGHT);
		choose(Engine.getText(6));
		choose(Engine.getText(32));
		// The sound item switches sound on, and no error may be recorded by it.
		assertTrue(Engine.soundOn);
		noErrorShown();
		press(SOFT_RIGHT);
		choose(Engine.getText(18));
		assertSame(Engine.menuRestartConfirmation, Engine.menuCurrent);
		press('5');
		choose(Engine.getText(2));
		assertSame(Engine.menuEndGameConfirmation, Engine.menuCurrent);
		press('5');
		assertSame(Engine.menuInGame, Engine.menuCurrent);
		// '5' on both confirmations returns to the in-game menu, and no game time passed while the
		// menu was open.
		assertEquals(time, w.gameTime);
		choose(Engine.getText(11));
		waitGame();
		waitFor("music", () -> DeviceSound.isSoundPlaying(true));
		Engine.instance.hideNotify();
		waitFor("pause screen", () -> Engine.state == Engine.GS_PAUSE);
		// Hiding the MIDlet brings the pause screen and stops the music; showing it again keeps
		// the game paused until a key.
		assertNull(DeviceSound.midi_current);
		final int paused = w.gameTime;
		Thread.sleep(300);
		Engine.instance.showNotify();
		Thread.sleep(300);
		assertEquals(paused, w.gameTime);
		press('6');
		waitGame();
		waitFor("time runs", () -> w.gameTime > paused);
		assertNotNull(DeviceSound.midi_current);
	}

	@Test
	public void i_debugAndCheatMenusThenVictory() throws Exception
	{
		GameObject enemy = find(w.buildings[1], 4, 1, 0);
		press('*');
		goTo(enemy.row, enemy.col);
		// Under fog the enemy town centre shows no selection info; debug item 0 reveals it and a
		// second run hides it again.
		assertNull("fog", w.selectionInfoString);
		debug(0);
		press('4');
		goTo(enemy.row, enemy.col);
		assertEquals(w.getBuildingName(1, 1), w.selectionInfoString);
		debug(0);
		final int age = w.age[0];
		debug(6);
		// Debug item 6 advances the age by one.
		assertEquals(age + 1, w.age[0]);
		press(SOFT_LEFT);
		assertEquals(8, w.buildPanelIcons.length);
		press('4');
		assertEquals(7, w.buildPanelSelectedIndex);
		press('8');
		// On the build panel '4' reaches icon 7 of 8, and '8' on that row does not move the
		// selection.
		assertEquals("down on the icon row stays", 7, w.buildPanelSelectedIndex);
		press(SOFT_RIGHT);
		press('*');
		press(SOFT_RIGHT);
		waitForMenu(Engine.menuInGame);
		// The cheat sequence typed in the in-game menu opens the cheat menu, whose item 300 adds
		// 500 gold.
		int[] code = { '4', '6', '4', '4', '6', '6', '4', '4', '4', '6', '6', '6', '0' };
		for (int i = 0; i < code.length; i++)
		{
			press(code[i]);
		}
		waitForMenu(Engine.menuCheat);
		final int gold = w.resources[0][2];
		choose(Engine.getText(300));
		assertEquals(gold + 500, w.resources[0][2]);
		press(SOFT_RIGHT);
		choose(Engine.getText(11));
		waitGame();
		press('*');
		debug(19);
		press('*');
		// Debug item 19 wins the game; after the victory message, the title is text 118.
		waitMessage(Engine.getText(148, new String[] { Engine.getText(225) }));
		waitForMenu(null);
		assertEquals(Engine.getText(118), Engine.menuCurrent.title);
		pressUntil('5', "main menu", () -> Engine.menuCurrent == Engine.menuMain);
		assertNull(Engine.instance.gameWorld);
	}

	@Test
	public void j_defeatRestartsTheMapOrQuits() throws Exception
	{
		choose(Engine.getText(4));
		choose(Engine.getText(220));
		choose(Engine.getText(24));
		press('5');
		enterGame();
		// Kept to check that a restart places the town centre where it was.
		final int row = tc.row;
		Engine.hideNotify = true;
		Thread.sleep(200);
		for (int i = 0; i < w.objectsPerSide[0].length; i++)
		{
			if (w.objectsPerSide[0][i] != null && w.objectsPerSide[0][i].isEntity())
			{
				// Every player entity loses all its current hit points, which starts the defeat.
				w.objectsPerSide[0][i].loseHealth(null, w.objectsPerSide[0][i].ints[0]);
			}
		}
		// an objective completed while the defeat counts down is let go
		w.currentEvent = null;
		w.eventQueue.insertElementAt(new short[] { 3 }, 0);
		Engine.hideNotify = false;
		waitForMenu(null);
		// A defeat shows the menu titled with text 119 before the game-over menu.
		assertEquals(Engine.getText(119), Engine.menuCurrent.title);
		noErrorShown();
		pressUntil('5', "game over", () -> Engine.menuCurrent == Engine.menuGameOver);
		choose(Engine.getText(18));
		enterGame();
		assertEquals(11, Engine.gameCurrentMap);
		// Restart replays map 11 with the town centre at the same row; debug item 5 then loses at
		// once, and quitting clears the world.
		assertEquals(row, tc.row);
		press('*');
		debug(5);
		waitForMenu(null);
		assertEquals(Engine.getText(119), Engine.menuCurrent.title);
		pressUntil('5', "game over", () -> Engine.menuCurrent == Engine.menuGameOver);
		choose(Engine.getText(2));
		waitForMenu(Engine.menuMain);
		assertNull(Engine.instance.gameWorld);
	}
}
