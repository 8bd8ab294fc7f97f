/*
 * Runs the computer player for one side. tick() calls init() once, then on a countdown re-scores
 * enemy threat per map region, reassigns settlers, works the four queues, keeps base buildings up
 * and picks attack targets; between checks it scans one region's resources per tick. Age, build,
 * unit and upgrade work sits in flat int arrays of fixed-stride records: the matching try* method
 * handles only the head record, adds its cost to resourceNeeded on the first try, and removes it
 * once the order is placed. Callbacks such as unitTrained, unitKilled, buildingBuilt,
 * buildingDestroyed and resourceGathered keep the unit and building vectors current.
 */
import java.util.Enumeration;
import java.util.Vector;

public class AI implements Constants
{
	/**
	 * init() runs on the first tick while state is AI_STATE_INIT; AI_STATE_NORMAL selects the
	 * periodic logic in tick().
	 */
	public static final int AI_STATE_INIT = 0;
	public static final int AI_STATE_NORMAL = 1;
	
	public static int updateInterval = 100;
	
	public static int nResourcesPerSettler = 30;
	public static int nMaxSettlersPerResource = 3;
	public static int nTicksPerStage = 2000;
	/**
	 * Indexed by stage (0 to 2) in tryCombat, where it caps the threat-based part of an attack
	 * group's size.
	 */
	public static byte[] maxAttackUnits = new byte[] {3, 10, 14};
	
	/**
	 * Added, together with the stage, to every attack group size computed in tryCombat.
	 */
	public static int nDefenseUnits = 2;
	
	public static int nStartOutposts = 0;
	public static int nOutpostsPerStage = 1;
	public static int outpostBuildCheckInterval = 300;
	public static int randomAttackPercentage = 25;
	public static int randomAttackDecrease = 7;

	public int state;
	public GameWorld gameWorld;
	public int side;
	public int checkCounter;
	public int stage;
	/**
	 * The first stage change comes after this many NORMAL ticks; tick() then resets the countdown
	 * for the next stage.
	 */
	public int stageCountdown = Engine.DEBUG_AI_VALUES[3];
	/**
	 * Only personality 0 lets tryCombat send units to attack.
	 */
	public int personality;
			
	// list of objects, sorted per type
	public Vector settlers = new Vector();
	/**
	 * Holds every trained unit, settlers included; settlers are also kept in their own vector.
	 */
	public Vector units = new Vector();
	public Vector buildings = new Vector();
		
	// attack units
	public Vector attackUnits = new Vector();
	/**
	 * Region being attacked, or -1 when there is no target; tryCombat and unitKilled clear it.
	 */
	public int attackRegionRow = -1;
	public int attackRegionCol = -1;
	// defense units
	public Vector defenseUnits = new Vector();
		
	// start location
	public int startRow = -1;
	/**
	 * Start tile. init() takes it from a townhall or the first settler unless it was set
	 * beforehand.
	 */
	public int startCol = -1;
	/**
	 * Start tile divided by REGION_SIZE; distances to candidate regions are measured from here.
	 */
	public int startRegionRow = -1;
	public int startRegionCol = -1;
	
	/**
	 * Set only when init() finds an own settler or townhall; without it nothing is queued,
	 * gathered or built.
	 */
	public boolean productionEnabled;
	public boolean lost;
	public boolean buildFort;
	public boolean hasMarket;
	/**
	 * Column of MARKET_SEQUENCES used while a market exists; tick() moves it on by one every 10
	 * ticks and wraps after the last column.
	 */
	public int marketTicker;
	public int marketTickerCountdown;
	/**
	 * Pairs {targetAge, costRecorded}. The second value turns 1 once the cost has been added to
	 * resourceNeeded.
	 */
	public int[] ageQueue = new int[0];
	/**
	 * Highest age reached or already queued at a building; advanceAge uses it to skip ages already
	 * under way.
	 */
	public int ageCurrentAdvancing;
	/**
	 * Pairs {building type, costRecorded}; buildBuilding keeps at most one record per type.
	 */
	public int[] buildQueue = new int[0];
	/**
	 * Houses placed but not yet finished. tryTrain counts 5 housing for each one so it does not
	 * order extra houses.
	 */
	public int buildHousesBeingBuilt = 0;
	/**
	 * Pairs {unit type, costRecorded}; type 0 is the settler, and countUnitsInQueue counts every
	 * other type as an attack unit.
	 */
	public int[] unitQueue = new int[0];
	/**
	 * Sum of costs of queued work, lowered by each gathered amount and never below 0. tryResource
	 * reads it to choose which resource needs more settlers.
	 */
	public short[] resourceNeeded = new short[3];
	/**
	 * Settlers currently assigned to each resource, rebuilt every check from settler.bytes[19].
	 */
	public byte[] resourceGathering = new byte[3];
	/**
	 * With a market, resourceGathered replaces gathered resource r by row r at column
	 * marketTicker, and -1 drops the amount. For example, at ticker 2, resource 0 becomes 1 and
	 * resource 1 becomes 0.
	 */
	private final static byte[][] MARKET_SEQUENCES = new byte[][]
	{
		{0, 0, 1, 2, -1, 0, 0, 1, 2, -1},
		{1, 1, 0, 2, -1, 1, 1, 0, 2, -1},
		{2, 2, 2, 2, 2, 0, 0, -1, 1, 1},
	};
	/**
	 * Triples {building type, icon, costRecorded}, processed by tryUpgrade.
	 */
	public int[] upgradeQueue = new int[0];
	
	// region threat
	public static final int REGION_SIZE = 10;
	/**
	 * Region grid size, rounded up so partial regions at the map edge are included.
	 */
	public int regionRows;
	public int regionCols;
	/**
	 * One threat value per region, indexed row * regionCols + col.
	 */
	public byte[] regionThreat;
	// region resources
	public byte[][] regionResources;
	// region resources update
	public int regionCurrentUpdateRow;
	/**
	 * Cursor of the incremental resource scan; both values are -1 once every region has been
	 * scanned.
	 */
	public int regionCurrentUpdateCol;
	/**
	 * True only after a full scan ends; tryResource gives gather orders only while it is set.
	 */
	public boolean regionCurrentUpdateDone;
	
	// per stage: chance (in percent) of each unit type being trained
	public static final byte[][] UNIT_TYPE_DISPOSITION = new byte[][]
	{
		{	  0,	100,	  0,	  0,	  0,	  0,	  0,	  0	},
		{	  0,	 20,	 24,	 23,	 23,	  0,	 10,	  0	},
		{	  0,	  5,	 15,	 15,	 24,	 23,	  8,	 10	},
	};
	/**
	 * Selectors for countUnitsInQueue: non-settler units or settlers.
	 */
	public static final int COUNT_ATTACK_UNITS = 0;
	public static final int COUNT_SETTLERS = 1;

	/**
	 * Stores only the world and side; the real setup waits for the first tick().
	 */
	public AI(GameWorld gameWorld, int side)
	{
		this.gameWorld = gameWorld;
		this.side = side;
		
		state = AI_STATE_INIT;
	}
		
	/**
	 * Scans this side's objects to find the start tile and decide whether production is possible,
	 * then sizes the region tables and switches to NORMAL. A startRow set beforehand (hasStartRow)
	 * is kept. With no settler or townhall, startRow stays -1, and Java integer division makes the
	 * start region 0.
	 */
	public void init()
	{
		boolean hasStartRow = startRow != -1;
		
		GameObject[] objectsPerSide = gameWorld.objectsPerSide[side];
		for (int i = 0; i < objectsPerSide.length; i++)
		{
			GameObject obj = objectsPerSide[i];
			if (obj != null)
			{
				// check start row (a townhall wins over the first settler found)
				if (obj.type == 2)
				{
					if (obj.bytes[12] == 0) // settler
					{
						// Takes only the first settler, and not when a townhall has already set
						// the start.
						if (!hasStartRow && startRow == -1)
						{
							startRow = obj.row;
							startCol = obj.col;
						}
						productionEnabled = true;
					}
				}
				else if (obj.type == 3)
				{
					if (obj.bytes[4] == 1) // townhall
					{
						// A townhall replaces any settler position found earlier in the loop.
						if (!hasStartRow)
						{
							startRow = obj.row;
							startCol = obj.col;
						}
						productionEnabled = true;
					}
				}
			}
		}
		
		startRegionRow = startRow / REGION_SIZE;
		startRegionCol = startCol / REGION_SIZE;
		
		// region threat list
		regionRows = gameWorld.mapRows / REGION_SIZE;
		// Rounds up: 64 map rows give 6 full regions plus 1 partial, so 7.
		if (gameWorld.mapRows % REGION_SIZE != 0)
			regionRows++;
		regionCols = gameWorld.mapCols / REGION_SIZE;
		if (gameWorld.mapCols % REGION_SIZE != 0)
			regionCols++;
		regionThreat = new byte[regionRows * regionCols];
		
		// region resource list
		regionResources = new byte[regionRows * regionCols][3];
		regionCurrentUpdateRow = 0;
		regionCurrentUpdateCol = 0;
	
		// The first check comes after a random number of ticks instead of a fixed interval.
		checkCounter = Engine.rndPositive(Engine.DEBUG_AI_VALUES[0]); // add random update interval
		ageCurrentAdvancing = gameWorld.age[side];
		marketTickerCountdown = 10;
		state = AI_STATE_NORMAL;
	}
	
	/**
	 * Rebuilds regionThreat from scratch. Each entity of another side that is not on this side's
	 * team adds 2 to its region if it can attack, or 1 if not. For example, two attackers and one
	 * non-attacker in region (1,2) with regionCols 7 give index 9 a threat of 5.
	 */
	public void updateRegionThreat()
	{
		// reset table
		for (int i = 0; i < regionThreat.length; i++)
			regionThreat[i] = 0;
		
		// check all other player units
		int threat;
		for (int otherSide = 0; otherSide < Engine.gameCurrentNSides; otherSide++)
		{
			if (otherSide == side)
				continue;
			
			GameObject[] objectsPerSide = gameWorld.objectsPerSide[otherSide];
			for (int i = 0; i < objectsPerSide.length; i++)
			{
				GameObject obj = objectsPerSide[i];
				if (obj != null && obj.isEntity() && !obj.isSameTeamAs(side))
				{
					int row = obj.row / REGION_SIZE;
					int col = obj.col / REGION_SIZE;
					threat = obj.canAttack() ? 2 : 1;
					regionThreat[row * this.regionCols + col] += threat;
				}
			}
		}
	}
	
	/**
	 * Scans the single region under the cursor, counting resource tiles by resource index, then
	 * advances the cursor in row-major order. It does nothing while the cursor is -1. A full pass
	 * takes regionRows * regionCols calls.
	 */
	public void updateRegionResources()
	{
		if (regionCurrentUpdateRow == -1)
			return;
		
		int index = regionCurrentUpdateRow * regionCols + regionCurrentUpdateCol;
		
		for (int i = 0; i < 3; i++)
			regionResources[index][i] = 0;
		
		// loop through all tiles
		int fromRow = regionCurrentUpdateRow * REGION_SIZE;
		int fromCol = regionCurrentUpdateCol * REGION_SIZE;
		// Clamps to the map edge, so the last region on a 64-row map covers rows 60 to 63 only.
		int toRow = Math.min(gameWorld.mapRows - 1, fromRow + REGION_SIZE - 1);
		int toCol = Math.min(gameWorld.mapCols - 1, fromCol + REGION_SIZE - 1);
		
		int tile;
		for (int row = fromRow; row <= toRow; row++)
		{
			for (int col = fromCol; col <= toCol; col++)
			{
				tile = gameWorld.getTile(row, col);
				if (gameWorld.isTileResource(tile))
					regionResources[index][Engine.getMapping(GameWorld.TILE_TO_RESOURCE_MAPPING, tile)]++;
			}
		}
		
		// step
		regionCurrentUpdateCol++;
		if (regionCurrentUpdateCol >= regionCols)
		{
			regionCurrentUpdateCol = 0;
			regionCurrentUpdateRow++;
			if (regionCurrentUpdateRow >= regionRows)
			{
				// Parks the cursor and flags the pass as complete; tick() restarts it at every
				// check.
				regionCurrentUpdateRow = -1;
				regionCurrentUpdateCol = -1;
				regionCurrentUpdateDone = true;
			}
		}
	}
	
	/**
	 * Counts settlers per resource from bytes[19]; -1 means the settler has no assignment.
	 */
	public void updateResourceGathering()
	{
		for (int i = 0; i < 3; i++)
			resourceGathering[i] = 0;
		
		byte gathering;
		GameObject settler;
		for (Enumeration e = settlers.elements(); e.hasMoreElements();)
		{
			settler = (GameObject)e.nextElement();
			gathering = settler.bytes[19];
			if (gathering != -1)
				resourceGathering[gathering]++;
		}
	}

	/**
	 * Picks the threatened region nearest the start region; on equal distance the first one in
	 * row-major order wins, because the test is strict. It then adds one eighth of each threat in
	 * the 3x3 block around it, including itself. A centre of 8 with one neighbour of 16 gives 8 +
	 * 1 + 2 = 11. Returns null when no region has any threat.
	 */
	public byte[] getBestAttackRegion()
	{
		// returns: row, col, threat
		byte bestRow = -1;
		byte bestCol = -1;
		byte bestThreat = -1;
		int bestDistance = Integer.MAX_VALUE;

		int distance;
		byte threat;
		for (int row = 0; row < regionRows; row++)
		{
			for (int col = 0; col < regionCols; col++)
			{
				threat = regionThreat[row * regionCols + col];
				distance = GameWorld.getDistance(startRegionRow, startRegionCol, row, col);
				if (distance < bestDistance && threat > 0)
				{
					bestRow = (byte)row;
					bestCol = (byte)col;
					bestDistance = distance;
					bestThreat = threat;
				}
			}
		}
		
		if (bestDistance < Integer.MAX_VALUE)
		{
			// check surrounding tiles
			for (int row = bestRow - 1; row <= bestRow + 1; row++)
				for (int col = bestCol - 1; col <= bestCol + 1; col++)
					if (GameWorld.isOnMap(row, col, regionRows, regionCols))
						bestThreat += regionThreat[row * regionCols + col] / 8;
			
			return new byte[] {bestRow, bestCol, bestThreat};
		}
		else
			return null;
	}
	
	/**
	 * Among regions holding the resource, lowest threat wins and shorter distance breaks ties. A
	 * region that does not improve on the best threat is ignored, so its amount is zeroed. Returns
	 * {row, col, amount}, or null if no region has that resource.
	 */
	public byte[] getBestResourceRegion(int resource)
	{
		// returns: row, col, amount
		byte bestRow = -1;
		byte bestCol = -1;
		byte bestAmount = -1;
		int bestDistance = Integer.MAX_VALUE;
		int bestThreat = Integer.MAX_VALUE;
		
		byte amount;
		byte threat;
		int distance;
		for (int row = 0; row < regionRows; row++)
		{
			for (int col = 0; col < regionCols; col++)
			{
				amount = regionResources[row * regionCols + col][resource];
				if (amount > 0)
				{
					threat = regionThreat[row * regionCols + col];
					distance = GameWorld.getDistance(startRegionRow, startRegionCol, row, col);
					if ((threat < bestThreat || (threat == bestThreat && distance < bestDistance)))
					{
						bestThreat = threat;
					}
					else
						amount = 0;
					
					if (amount > 0)
					{
						bestRow = (byte)row;
						bestCol = (byte)col;
						bestDistance = distance;
						bestAmount = amount;
					}
				}
			}
		}
		
		// found?
		if (bestDistance < Integer.MAX_VALUE)
			return new byte[] {bestRow, bestCol, bestAmount};
		else
			return null;
	}
	
	/**
	 * INIT runs init() and nothing else that tick. NORMAL runs a full check whenever checkCounter
	 * runs out. It also does the per-tick region scan and market ticker, and counts down the stage
	 * timer.
	 */
	public void tick()
	{
		if (lost)
			return;
		
		switch (state)
		{
			case AI_STATE_INIT:
			{
				init();
				break;
			}
			case AI_STATE_NORMAL:
			{
				// periodic check
				if (--checkCounter <= 0)
				{
					checkCounter = Engine.DEBUG_AI_VALUES[0];
					updateRegionThreat();
					
					if (productionEnabled)
					{
						updateResourceGathering();
						tryResource();
						tryTrain();
						tryBuild();
						tryAge();
						tryUpgrade();
						
						// keep enough buildings of type 3, more with each stage
						if (gameWorld.countEntities(3,
										3,
										side) < Engine.DEBUG_AI_VALUES[5] + stage * Engine.DEBUG_AI_VALUES[6])
						{
							// Keeps a minimum number of type 3 buildings; the minimum grows by
							// DEBUG_AI_VALUES[6] per stage.
							buildBuilding(3, false);
						}
						
						// build fort?
						if (buildFort && gameWorld.getEntity(3,
										8,
										side) == null)
						{
							// Stage 2 sets buildFort, and buildingBuilt clears it once a fort is
							// finished.
							buildBuilding(8, false);
						}
						
						// build market?
						if (stage >= 1 && gameWorld.getEntity(3,
										7,
										side) == null)
						{
							buildBuilding(7, false);
						}
					}
					
					// Combat runs even without production, using whatever attack units exist.
					tryCombat();

					// reset region update counter
					regionCurrentUpdateRow = 0;
					// Restarting the scan here means regionCurrentUpdateDone is true at the next
					// check only if a full pass fit between the two checks.
					regionCurrentUpdateCol = 0;
					regionCurrentUpdateDone = false;
				}
					
				if (productionEnabled)
				{
					updateRegionResources();
					
					// market ticker?
					if (--marketTickerCountdown <= 0)
					{
						// Cycles through the 10 columns of MARKET_SEQUENCES.
						marketTicker = (marketTicker + 1) % MARKET_SEQUENCES[0].length;
						marketTickerCountdown = 10;
					}
				}
					
				// stage advancement
				if (stageCountdown > 0)
				{
					// The stage rises once the countdown reaches 0. After stage 1 it is reset to 2
					// * DEBUG_AI_VALUES[3]. At stage 2 it stays 0, so the stage never passes 2.
					if (--stageCountdown <= 0)
					{
						stage++;
						if (stage == 2)
							buildFort = true;
						if (stage < 2)
							stageCountdown = (stage + 1) * Engine.DEBUG_AI_VALUES[3];
					}
				}
				
				// unit count mismatch
				if (gameWorld.nUnits[side] != units.size())
					Engine.echo("****** unit count wrong for ai side " + side + " (" + gameWorld.nUnits[side] + " <-> " + units.size() + ")");
				break;
			}
		}
	}
	
	/**
	 * Queues targetAge, first queueing any missing lower ages at the front by recursion. From age
	 * 1 with target 3, the call for 2 puts 2 at the head, then 3 is appended, giving
	 * [2,0,...,3,0].
	 */
	public void advanceAge(int targetAge, boolean first)
	{
		if (!productionEnabled)
			return;
		
		// already in queue
		if (isInQueue(ageQueue, targetAge, 2))
			return;
		
		// already in progress
		if (ageCurrentAdvancing >= targetAge)
		{
			return;
		}
		
		// prerequisite
		if (targetAge - ageCurrentAdvancing > 1)
		{
			// first get the prerequisite age
			advanceAge(targetAge - 1, true);
		}
		
		// With first set, the record goes to the head so it is worked on before other entries.
		ageQueue = Engine.addToArray(ageQueue, new int[] {targetAge, 0}, first);
	}
	
	public void tryAge()
	{
		if (ageQueue.length == 0)
			return;
		
		int nextAge = ageQueue[0];
		// Age n uses build icon 15 + n, so age 1 is icon 16.
		int buildIcon = 16 + nextAge - 1;
		
		// not enough resources?
		boolean pause = false;
		if (ageQueue[1] == 0)
		{
			ageQueue[1] = 1;
			addNeededResources(GameWorld.BUILD_ICON_RESOURCES[buildIcon]);
		}
		pause = !gameWorld.hasResources(side, GameWorld.BUILD_ICON_RESOURCES[buildIcon]);
		
		// check for buildings (prereq, can upgrade)
		GameObject building = null;
		if (!pause)
		{
			 // Waits until a building that offers this icon exists in a non-zero state;
			 // checkBuilding queues the first such building type if none exists.
			 building = checkBuilding(getRequiredBuildingTypes(buildIcon));
			 pause = building == null;
		}
		
		// build
		if (!pause)
		{
			if (building.tryQueueBuilding(buildIcon))
			{
				// Recorded as soon as the building accepts the order, so advanceAge will not queue
				// this age again.
				ageCurrentAdvancing = nextAge;
				ageQueue = Engine.removeFromArray(ageQueue, 2, true);
			}
		}
	}
	
	/**
	 * Returns true when this side is below the age, after queueing the advance; callers use it as
	 * their pause flag.
	 */
	public boolean checkAge(int age)
	{
		if (gameWorld.age[side] < age)
		{
			// advance
			advanceAge(age, false);
			
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Skips the request if a record for this type is already queued; first puts the new record at
	 * the head.
	 */
	public void buildBuilding(int type, boolean first)
	{
		if (!productionEnabled)
			return;
		
		// already in queue
		if (isInQueue(buildQueue, type, 2))
			return;
		
		buildQueue = Engine.addToArray(buildQueue, new int[] {type, 0}, first);
	}
	
	/**
	 * Building type t uses build icon t - 1, so type 1 (townhall) is icon 0. Icon 0 is the only
	 * one that skips the townhall check. Resources are spent only after a placement tile is found.
	 */
	public void tryBuild()
	{
		if (buildQueue.length == 0)
			return;
		
		int type = buildQueue[0];
		int buildIcon = -1 + type;
		
		// not enough resources?
		boolean pause = false;
		
		// memorize resources
		if (buildQueue[1] == 0)
		{
			buildQueue[1] = 1;
			addNeededResources(GameWorld.BUILD_ICON_RESOURCES[buildIcon]);
		}
		pause = !gameWorld.hasResources(side, GameWorld.BUILD_ICON_RESOURCES[buildIcon]);
		
		// check townhall (other buildings)
		if (!pause)
			pause = buildIcon != 0 && checkBuilding(new int[] {1}) == null;
		
		// check age
		if (!pause)
			pause = checkAge(GameWorld.BUILD_ICON_AGES[buildIcon]);
			
		// build
		if (!pause)
		{
			// find a spot to place this building
			int[] tile = gameWorld.getTileSpiral(
							startRow, startCol,
							3,
							-1,
							500,
							new int[] {side, type}); 
			// When no tile is found, the record stays at the head and is tried again at the next
			// check.
			if (tile != null)
			{
				// order
				int row = tile[0]; int col = tile[1];
				// Spends the cost, then creates and places the building; it is tracked in
				// buildings until buildingDestroyed removes it.
				gameWorld.removeResources(side, GameWorld.BUILD_ICON_RESOURCES[buildIcon]);
				GameObject building = GameObject.createBuilding(type, side);
				gameWorld.addObject(building, true);
				building.placeBuilding(row, col);
				// keep track of own buildings
				buildings.addElement(building);
				
				if (type == 2) // house
					buildHousesBeingBuilt++;
				
				buildQueue = Engine.removeFromArray(buildQueue, 2, true);
			}
			else
				Engine.echo("[AI.buildTry] Could not find a spot to build " + gameWorld.getBuildingName(side, type));
		}
	}
	
	public void buildingBuilt(GameObject building)
	{
		// bytes[4] is the building type; Math.max keeps the house counter from going below 0.
		if (building.bytes[4] == 2) // house
			buildHousesBeingBuilt = Math.max(0, buildHousesBeingBuilt - 1);
		
		if (building.bytes[4] == 8) // fort
			buildFort = false;
		
		if (building.bytes[4] == 7) // market
			hasMarket = true;
	}
	
	/**
	 * Sends every defence unit whose isFree() is true to interact with the attacked building.
	 */
	public void buildingAttacked(GameObject building)
	{
		// notify defense units
		GameObject defenseUnit;
		for (int i = 0; i < defenseUnits.size(); i++)
		{
			defenseUnit = (GameObject)defenseUnits.elementAt(i);
			if (defenseUnit.isFree())
			{
				defenseUnit.interact(building.row, building.col, building);
			}
		}
	}
	
	public void buildingDestroyed(GameObject building)
	{
		buildings.removeElement(building);
		
		if (building.bytes[4] == 7) // market
			hasMarket = false;
	}
	
	/**
	 * Checks the candidate types in order and returns the first existing building whose state is
	 * non-zero. If none of the types exists, it queues the first type, placing a townhall at the
	 * head. If buildings exist but all are in state 0, it returns null and queues nothing, so the
	 * caller just waits.
	 */
	public GameObject checkBuilding(int[] buildingTypes)
	{
		GameObject initial = null;
		
		GameObject building;
		for (int b = 0; b < buildingTypes.length; b++)
		{
			building = gameWorld.getEntity(3, buildingTypes[b], side);
			if (building != null)
			{
				initial = building;
				if (building.state != 0)
					break;
			}
		}
		
		if (initial == null)
		{
			// prerequisite missing, build (townhall goes first)
			buildBuilding(buildingTypes[0], buildingTypes[0] == 1);
		}
		else if (initial.state != 0)
		{
			return initial;
		}
		
		return null;
	}
	
	/**
	 * Unlike buildBuilding, duplicates are allowed, so several units of one type can be queued.
	 */
	public void trainUnit(int type, boolean first)
	{
		if (!productionEnabled)
			return;
		
		unitQueue = Engine.addToArray(unitQueue, new int[] {type, 0}, first);
	}
	
	public void tryTrain()
	{
		if (unitQueue.length == 0)
			return;
		
		int type = unitQueue[0];
		// Unit type t uses build icon 8 + t, so settlers (type 0) use icon 8.
		int buildIcon = 8 + type;
		
		// not enough resources?
		boolean pause = false;
		
		// memorize resources
		if (unitQueue[1] == 0)
		{
			unitQueue[1] = 1;
			addNeededResources(GameWorld.BUILD_ICON_RESOURCES[buildIcon]);
		}
		pause = !gameWorld.hasResources(side, GameWorld.BUILD_ICON_RESOURCES[buildIcon]);
		
		// check age
		if (!pause)
			pause = checkAge(GameWorld.BUILD_ICON_AGES[buildIcon]);
		
		// check barracks
		GameObject building = null;
		if (!pause)
		{
			building = checkBuilding(getRequiredBuildingTypes(buildIcon));
			pause = building == null;
		}
		
		// check housing (trying to train too much units)
		if (!pause)
		{
			// Housing limit counts 5 per house still under construction. For example, housing 10,
			// housingMax 10 and one house building give a limit of 15, so training continues. At
			// the limit, a house is queued at the head and training pauses.
			if (gameWorld.housing[side] >= gameWorld.housingMax[side] + buildHousesBeingBuilt * 5)
			{
				buildBuilding(2, true);
				pause = true;
			}
		}
		
		// train
		if (!pause)
		{
			if (building.tryQueueBuilding(buildIcon))
			{
				// ok, it's started
				unitQueue = Engine.removeFromArray(unitQueue, 2, true);
			}
		}
	}
	
	/**
	 * Returns, in ascending order, every building type whose panel in BUILDING_PANEL_ICONS
	 * contains the icon; checkBuilding builds the first one when none exists.
	 */
	public int[] getRequiredBuildingTypes(int buildIcon)
	{
		Vector types = new Vector();
		for (int i = 0; i < GameWorld.BUILDING_PANEL_ICONS.length; i++)
		{
			if (GameWorld.BUILDING_PANEL_ICONS[i] != null)
				for (int j = 0; j < GameWorld.BUILDING_PANEL_ICONS[i].length; j++)
					if (GameWorld.BUILDING_PANEL_ICONS[i][j] == buildIcon)
						types.addElement(new Integer(i));
		}
		
		return Engine.vectorToIntArray(types);
	}
	
	public void unitTrained(GameObject unit)
	{
		units.addElement(unit);
		// classify
		if (unit.bytes[12] == 0)
			settlers.addElement(unit);
		else
		{
			// bytes[20] is 1 for attack and 2 for defence. A unit already marked 2 stays in
			// defence. Others fill defence up to DEBUG_AI_VALUES[4] + stage, and every unit goes
			// to attack when production is off.
			if (unit.bytes[20] != 2 && (!productionEnabled || defenseUnits.size() >= Engine.DEBUG_AI_VALUES[4] + stage))
			{
				// attack unit
				unit.bytes[20] = 1;
				attackUnits.addElement(unit);
			}
			else
			{
				// defend unit
				unit.bytes[20] = 2;
				defenseUnits.addElement(unit);
			}
		}
	}
	
	/**
	 * Drops the unit from every list. When the attack group becomes empty, the target is cleared
	 * and every remaining non-settler that is not a defender is moved into attackUnits.
	 */
	public void unitKilled(GameObject unit)
	{
		units.removeElement(unit);
		// classify
		if (unit.isUnitType(0)) // settler
			settlers.removeElement(unit);
		else
		{
			defenseUnits.removeElement(unit);
			attackUnits.removeElement(unit);
			// if no more attack units, add newly free units
			if (attackUnits.size() == 0)
			{
				attackRegionRow = -1;
				attackRegionCol = -1;
				for (int i = 0; i < units.size(); i++)
				{
					GameObject other = (GameObject)units.elementAt(i);
					if (other.bytes[12] == 0 || defenseUnits.contains(other))
						continue;
					
					attackUnits.addElement(other);
				}
			}
		}
	}
	
	public void addNeededResources(short[] resources)
	{
		if (!productionEnabled)
			return;
		
		// Adds each of the three costs to the running need.
		for (int i = 0; i < 3; i++)
			resourceNeeded[i] += resources[i];
	}
	
	/**
	 * Scores each needed resource as gatherers - min(need / DEBUG_AI_VALUES[1], DEBUG_AI_VALUES[2]
	 * + stage); a negative score means a shortage. For example, 2 gatherers, a need quotient of 6
	 * and a cap of 4 give 2 - 4 = -2. The lowest score is the most needed resource.
	 */
	public void tryResource()
	{
		if (!productionEnabled)
			return;
		
		// insert resource order based on priority
		// priority is based on shortage
		int lowestPriority = Integer.MAX_VALUE;
		int mostNeeded = -1;
		int priority;
		for (int resource = 0; resource < 3; resource++)
		{
			// any needs for this resource?
			if (resourceNeeded[resource] == 0)
				continue;
			
			// priority?
			priority = resourceGathering[resource] - Math.min(resourceNeeded[resource] / Engine.DEBUG_AI_VALUES[1], Engine.DEBUG_AI_VALUES[2] + stage);
			if (priority < lowestPriority)
			{
				lowestPriority = priority;
				mostNeeded = resource;
			}
		}
		
		// find a spare settler
		GameObject settler = null;
		GameObject candidate;
		// Picks the first settler without an assignment. That settler gets the scarcest resource
		// when there is a shortage, or else the resource gameWorld.getLowestResource reports.
		for (Enumeration e = settlers.elements(); e.hasMoreElements();)
		{
			candidate = (GameObject)e.nextElement();
			if (candidate.bytes[19] == -1)
			{
				settler = candidate;
				break;
			}
		}
		
		// give order
		int lowestResource = -1;
		// condition: spare settler
		if (settler != null)
		{
			// order is given to the spare settler
			if (lowestPriority >= 0)
				lowestResource = gameWorld.getLowestResource(side);
			else
				lowestResource = mostNeeded;
		}
		else if (lowestPriority < 0)
		{
			// not enough food for a new settler: move a settler to food
			if (mostNeeded == 0 &&
					gameWorld.resources[side][0] < GameWorld.BUILD_ICON_RESOURCES[8][0])
			{
				// Food (0) is short and there is not even enough for a settler, whose cost is icon
				// 8. The first settler not already on food is moved to food instead of training a
				// new one.
				lowestResource = 0;
				for (Enumeration e = settlers.elements(); e.hasMoreElements();)
				{
					candidate = (GameObject)e.nextElement();
					if (candidate.bytes[19] != 0)
					{
						settler = candidate;
						break;
					}
				}
			}
			else if (!isInQueue(unitQueue, 0, 2))
			{
				// build a new settler
				trainUnit(0, true);
			}
		}
		
		// order
		if (regionCurrentUpdateDone && settler != null && lowestResource != -1)
		{
			// Acts only after a full resource scan. If the wanted resource has no region, it falls
			// back to the first other resource that has one.
			byte[] best = getBestResourceRegion(lowestResource);
			if (best == null)
			{
				// try other resources
				for (int r = 0; r < 3; r++)
				{
					if (r != lowestResource)
					{
						best = getBestResourceRegion(r);
						if (best != null)
							break;
					}
				}
 			}
			
			if (best != null)
			{
				// Aims at the region centre: region (2,3) gives tile (25,35).
				int row = best[0] * REGION_SIZE + REGION_SIZE / 2;
				int col = best[1] * REGION_SIZE + REGION_SIZE / 2;
				
				// select an entry point for this area
				int direction = GameWorld.getDirection(row, col, settler.row, settler.col);
				// Searches around the centre, using the direction between the centre and the
				// settler, for a tile to walk to.
				int[] tile = gameWorld.getTileSpiral(row, col, 0, direction, 48, null);
				if (tile != null)
				{
					settler.clearInteractionTile();
					settler.move(tile[0], tile[1], false);
					// Marking the settler stops it from counting as idle in the next tryResource.
					settler.bytes[19] = (byte)lowestResource;
				}
			}
		}
	}

	public void resourceGathered(GameObject settler, int resource, int resourceAmount)
	{
		// With a market, the gathered resource is remapped through MARKET_SEQUENCES, and -1
		// discards the amount.
		if (hasMarket)
			resource = MARKET_SEQUENCES[resource][marketTicker];
		
		if (resource != -1)
		{
			gameWorld.addResource(side, resource, resourceAmount);
			// Lowers the outstanding need by the amount gathered, never below 0.
			resourceNeeded[resource] = (short)Math.max(0, resourceNeeded[resource] - resourceAmount);
		}
	}
	
	public void playerUpgraded(int targetType, int targetIcon)
	{
		if (!productionEnabled)
			return;

		// Appends a {type, icon, 0} record with no duplicate check.
		upgradeQueue = Engine.addToArray(upgradeQueue, new int[] {targetType, targetIcon, 0}, false);
	}
	
	/**
	 * Handles the head of the upgrade queue: it records the cost once, then waits for resources,
	 * the age and a ready building of that type, and pops the record once the building accepts the
	 * icon.
	 */
	public void tryUpgrade()
	{
		if (upgradeQueue.length == 0)
			return;
		
		// tries to upgrade a queued building
		int type = upgradeQueue[0];
		int icon = upgradeQueue[1];
		
		// not enough resources?
		boolean pause = false;
		if (upgradeQueue[2] == 0)
		{
			upgradeQueue[2] = 1;
			addNeededResources(GameWorld.BUILD_ICON_RESOURCES[icon]);
		}
		pause = !gameWorld.hasResources(side, GameWorld.BUILD_ICON_RESOURCES[icon]);
		
		// check age
		if (!pause)
			pause = checkAge(GameWorld.BUILD_ICON_AGES[icon]);
		
		GameObject building = null;
		// check prerequisite
		if (!pause)
		{
			building = checkBuilding(new int[] {type});
			pause = building == null;
		}
		
		// upgrade
		if (!pause)
		{
			if (building.tryQueueBuilding(icon))
				upgradeQueue = Engine.removeFromArray(upgradeQueue, 3, true);
		}
	}
	
	public void tryCombat()
	{
		// attack region selection 
		
		if (attackRegionRow != -1)
		{
			// A target region with no threat left is dropped, so a new target can be chosen in the
			// same call.
			if (regionThreat[attackRegionRow * regionCols + attackRegionCol] == 0)
			{
				// no more threat in this region
				attackRegionRow = -1;
				attackRegionCol = -1;
			}
			else
			{
				// attack region selected
				int row = attackRegionRow * REGION_SIZE + REGION_SIZE / 2;
				int col = attackRegionCol * REGION_SIZE + REGION_SIZE / 2;
				GameObject unit;
				for (int i = 0; i < attackUnits.size(); i++)
				{
					unit = (GameObject)attackUnits.elementAt(i);
					// Only attack units in state 1 with bytes[16] equal to -1 are sent again to
					// the target centre.
					if (unit.state == 1)
						if (unit.bytes[16] == -1)
							unit.move(row, col, false);
				}
			}
		}
		
		// still attacking?
		if (attackRegionRow != -1)
			return;
		
		// get a new region to attack
		byte[] bestRegion = getBestAttackRegion();
		if (bestRegion == null)
			return;
		
		int bestRow = bestRegion[0];
		int bestCol = bestRegion[1];
		
		// Group size is min(maxAttackUnits[stage], max(1, threat / 2)) + nDefenseUnits + stage. At
		// stage 1 with threat 11, that is min(10, 5) + 2 + 1 = 8.
		int nUnitsNeeded = Math.min(maxAttackUnits[stage], Math.max(1, bestRegion[2] / 2)) + (nDefenseUnits + stage);
		int nAttackUnits = attackUnits.size();
		// always an attack sometimes
		boolean rush = false;
		// Rush chance falls by DEBUG_AI_VALUES[9] for each stage.
		if (Engine.rndPositive(101) <= Engine.DEBUG_AI_VALUES[8] - stage * Engine.DEBUG_AI_VALUES[9])
			rush = true;

		if (productionEnabled)
		{
			// build some units
			if (rush && nAttackUnits > 0)
			{
				// rush attack when we already have some units
				nUnitsNeeded = nAttackUnits;
			}
			else
			{
				// Shortfall after counting units already in the group or pending in the queues.
				int nNeeded = nUnitsNeeded - nAttackUnits - countUnitsInQueue(COUNT_ATTACK_UNITS);
				if (nNeeded > 0)
				{
					int rndInt;
					// choose a unit type randomly depending on stage
					for (int i = 0; i < nNeeded; i++)
					{
						// Weighted pick from the cumulative stage row. At stage 1, a roll of 30
						// passes 0 and 20 and stops at 44, giving type 2. Types whose
						// BUILD_ICONS_MAPPING entry is negative are skipped, and the pick moves on
						// to later types.
						rndInt = Engine.rndPositive(101);
						int value = 0;
						for (int u = 0; u < UNIT_TYPE_DISPOSITION[stage].length; u++)
						{
							value += UNIT_TYPE_DISPOSITION[stage][u];
							if (rndInt <= value)
							{
								if (GameWorld.BUILD_ICONS_MAPPING[8 + u] >= 0)
								{
									trainUnit(u, false);
									break;
								}
							}
						}
					}
				}
			}
		}
	
		// attack that region?
		boolean warrantsAttack = true;
		// condition: have enough attack units (only when productionEnabled)
		if (productionEnabled && nAttackUnits < nUnitsNeeded)
			warrantsAttack = false;
		// condition: there must be units to send into the battle
		if (!productionEnabled && nAttackUnits == 0)
			warrantsAttack = false;
		// only a normal AI attacks here
		if (personality != 0 || !warrantsAttack)
			return;
			
		// gather some attack units and give attack order
		gameWorld.addUnitsToSelection(attackUnits);
		
		// The target is set only if a tile near the region centre is found; otherwise a later
		// check picks again.
		int[] tile = gameWorld.getTileSpiral(bestRow * REGION_SIZE + REGION_SIZE / 2, bestCol * REGION_SIZE + REGION_SIZE / 2, 0, -1, 99, null);
		if (tile != null)
		{
			gameWorld.order(gameWorld.selectedUnits[side], tile[0], tile[1], false);
				
			attackRegionRow = bestRow;
			attackRegionCol = bestCol;
		}
		
		// Clears the selection used for the order, whether or not an order was given.
		gameWorld.deselectAllUnits(side);
	}
	
	/**
	 * Counts one for each matching record in unitQueue, plus the queued amounts in each tracked
	 * building's production queue (pairs of {icon, amount}). Unit icons are turned back into unit
	 * types by subtracting 8.
	 */
	public int countUnitsInQueue(int type)
	{
		int count = 0;
		
		// get units in the current queue (entries are type, status)
		for (int u = 0; u < unitQueue.length; u += 2)
			if ((type == COUNT_ATTACK_UNITS && unitQueue[u] != 0) ||
					(type == COUNT_SETTLERS && unitQueue[u] == 0))
				count++;
		
		// and of course get the units in all barracks
		GameObject building;
		int[] queue;
		for (int i = 0; i < buildings.size(); i++)
		{
			building = (GameObject)buildings.elementAt(i);
			queue = building.ints2[0];
			if (queue != null)
			{
				for (int j = 0; j < queue.length; j += 2)
				{
					if (GameWorld.BUILD_ICON_TYPES[queue[j]] == 0) // unit
					{
						int unitType = queue[j] - 8;
						if ((type == COUNT_ATTACK_UNITS && unitType != 0) ||
							(type == COUNT_SETTLERS && unitType == 0))
							count += queue[j + 1]; // amount
					}
				}
			}
		}
		
		return count;
	}
	
	public static boolean isInQueue(int[] queue, int element, int format)
	{
		// Compares only the first value of each record; format is the record stride.
		for (int i = 0; i < queue.length; i += format)
			if (queue[i] == element)
				return true;
		
		return false;
	}
	
	public static String queueToString(int[] queue, int format)
	{
		String str = "";
		// Joins the first value of each record with ", ": {3,1,2,0} with format 2 gives "3, 2".
		for (int i = 0; i < queue.length; i += format)
		{
			str += queue[i];
			if (i < queue.length - format)
				str += ", ";
		}
		
		return str;
	}
}
