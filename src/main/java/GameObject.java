/*
 * Models units (type 2), buildings (type 3), visual effects such as smoke, debris, explosions and
 * markers (type 5), and floating number text (type 6) as one class whose behaviour depends on the
 * type code. Per-type state is packed into the bytes, ints, ints2, booleans and objects arrays,
 * sized from GameWorld tables. Positions are fixed point with 8 fractional bits on a 48-pixel tile
 * grid, and setX/setY keep row and col in step. tick advances animation and movement and then runs
 * tickState. Units move by requesting paths in move and receiving them in setPath, gather or fight
 * through interact and attack, and die through loseHealth. Every method reads the shared static
 * gameWorld, so it must be assigned before any factory or tick call.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Implements Constants so tile property masks and shifts, sound and event constants can be used
 * unqualified.
 */
public class GameObject implements Constants {

	/**
	 * Shared counter that the type-only constructor post-increments to hand out ids; ids are saved
	 * as 16-bit shorts by toBytes.
	 */
	public static int currentId;

	/**
	 * Identifier kept across save and load; the loading constructor reuses it instead of taking a
	 * new one.
	 */
	public int id;
	/**
	 * Kind code: 2 unit, 3 building, 5 sprite effect, 6 floating text; it selects array sizes in
	 * initArrays and the branch taken in tickState and paint.
	 */
	public int type;
	/**
	 * Per-type phase. Units: 1 stopped, 2 walking a path, 3 interacting, 4 dead. Buildings: 0
	 * under construction, 1 active, 2 producing the front queue entry.
	 */
	public int state;

	/**
	 * Position in 1/256 pixel; x >> 8 gives the pixel on the logical plane, where one tile is 48
	 * pixels wide.
	 */
	public int x;
	public int y;
	/**
	 * Tile coordinates derived from y and x by setY/setX; -1 until a position is first set.
	 */
	public int row = -1;
	public int col = -1;
	/**
	 * Per-tick displacement in the same fixed-point units; tick applies it through moveX/moveY
	 * whenever it is non-zero.
	 */
	public int xVel;
	public int yVel;

	/*
	Byte array indexes:
	0 - side
	1 - health bar display countdown
	2 - hit points regeneration countdown
	3 - scan countdown
	4 - building type/unit next step row
	5 - building last row/unit next step col
	6 - building last col
	7 - building exit row
	8 - building exit col/unit destination row
	9 - building chimney animation countdown/unit destination col
	10 - unit path progress index/building burning smoke countdown
	11 - waypoint index
	12 - unit type
	13 - unit formation index
	14 - unit occupied row
	15 - unit occupied col
	16 - unit interaction row
	17 - unit interaction col
	18 - unit direction
	19 - unit gathered resource type
	21 - unit x offset
	22 - unit y offset
	23 - current crowded tile row
	24 - current crowded tile col
	25 - delayed attack countdown
	26 - artillery smoke animation countdown
	*/
	public byte[] bytes;

	/*
	0 - curr hit points
	1 - event id on death
	2 - building construction progress counter/unit forced speed
	3 - interaction cooldown/building production progress
	4 - explorer marker/building production time
	*/
	public int[] ints;

	/*
	0 - building build queue/unit path
	1 - unit waypoint path
	*/
	public int[][] ints2;

	/*
	0 - is removed
	1 - AI controlled
	2 - is deceased
	3 - player move order
	4 - keep full horizontal speed
	5 - keep full vertical speed
	*/
	public boolean[] booleans;

	/*
	0 - target
	*/
	public GameObject[] objects;

	/**
	 * World shared by every instance; the static factories dereference it too, so it must be set
	 * before any object is created through them.
	 */
	public static GameWorld gameWorld;
	/**
	 * Index into the GameWorld sprite tables; -1 means nothing is drawn or animated.
	 */
	public int spriteId = -1;
	/**
	 * Current sequence within the sprite; setMovementAnimation compares against it so that it does
	 * not restart a sequence that is already playing.
	 */
	public int spriteAnimationSequence = -1;
	/**
	 * Frame position inside the current sequence, advanced by tickSprite.
	 */
	public int spriteAnimationIndex = -1;
	/**
	 * Ticks left before the next frame, reloaded from spriteAnimationDurations.
	 */
	public int spriteAnimationCountdown = -1;
	/**
	 * Palette row into spriteImages; units use their side number, and unit type 7 adds 3.
	 */
	public int spritePalette;
	/**
	 * Cleared by tickSprite when a one-shot sequence reaches its last frame.
	 */
	public boolean animate;
	/**
	 * Read by tickState so that chimney, burning and cannon smoke is spawned only for visible
	 * objects.
	 */
	public boolean isOnScreen;
	/**
	 * When set, tick removes the object once its one-shot animation stops.
	 */
	public boolean removeWhenAnimationWrapped;

	/**
	 * Stage 1 starts an attack's wind-up and effects; stage 2 computes and applies the damage.
	 */
	public static final int ATTACK_STAGE_1 = 0;
	public static final int ATTACK_STAGE_2 = 1;
	/**
	 * Animation kinds stored in spriteAnimationTypes: a once sequence halts on its last frame, a
	 * loop sequence restarts at frame 0.
	 */
	public static final int SPRITE_ANIMATION_ONCE = 0;
	public static final int SPRITE_ANIMATION_LOOP = 1;

	/**
	 * Used when loading: keeps the stored id and leaves currentId to the caller.
	 */
	public GameObject(int id, int type) {
		this.id = id;
		this.type = type;
		initArrays();
	}

	/**
	 * Takes the next id from currentId.
	 */
	public GameObject(int type) {
		this.id = currentId++;
		this.type = type;
		initArrays();
	}

	/**
	 * x and y are pixels and are shifted into fixed point; for example (48, 96) lands on col 1,
	 * row 2.
	 */
	public GameObject(int type, int x, int y) {
		this(type);
		setPosition(x << 8, y << 8);
	}

	/**
	 * Serialises the fields in exactly the order fromStream reads them, so a field that is added
	 * or moved must change both methods. writeByte keeps only the low 8 bits and writeShort only
	 * the low 16, which bounds type, state, the sprite fields, row, col and id. On an exception
	 * the stack trace is printed and null is returned.
	 */
	public byte[] toBytes() {
		byte[] bytes2 = null;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeShort(id);
			dos.writeByte(type);
			dos.writeByte(state);

			dos.writeInt(x);
			dos.writeInt(y);
			dos.writeInt(xVel);
			dos.writeInt(yVel);

			dos.writeShort(row);
			dos.writeShort(col);

			dos.writeBoolean(removeWhenAnimationWrapped);
			dos.writeByte(spriteId);
			dos.writeByte(spriteAnimationSequence);
			dos.writeByte(spritePalette);
			dos.writeByte(spriteAnimationIndex);
			dos.writeByte(spriteAnimationCountdown);
			dos.writeBoolean(animate);

			Engine.writeByteArray(bytes, dos);
			Engine.writeIntArray(ints, dos);
			Engine.writeInt2Array(ints2, dos);
			Engine.writeBooleanArray(booleans, dos);
			Engine.writeObjectArray(objects, dos);

			bytes2 = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bytes2;
	}

	/**
	 * Reads the layout written by toBytes. Bytes come back signed, so the -1 sentinels in spriteId
	 * and the animation fields survive a round trip. If a read fails part way, the exception is
	 * printed and the partly filled object is returned, or null if even the header failed.
	 */
	public static GameObject fromStream(DataInputStream dis) {
		GameObject gameObject = null;

		try {
			short id = dis.readShort();
			byte type = dis.readByte();
			// The constructor allocates type-sized arrays, which the Engine readers below then
			// replace.
			gameObject = new GameObject(id, type);
			currentId = Math.max(currentId, id + 1); // new objects after a load take unused ids
			gameObject.state = dis.readByte();

			gameObject.x = dis.readInt();
			gameObject.y = dis.readInt();
			gameObject.xVel = dis.readInt();
			gameObject.yVel = dis.readInt();

			gameObject.row = dis.readShort();
			gameObject.col = dis.readShort();

			gameObject.removeWhenAnimationWrapped = dis.readBoolean();
			gameObject.spriteId = dis.readByte();
			gameObject.spriteAnimationSequence = dis.readByte();
			gameObject.spritePalette = dis.readByte();
			gameObject.spriteAnimationIndex = dis.readByte();
			gameObject.spriteAnimationCountdown = dis.readByte();
			gameObject.animate = dis.readBoolean();

			gameObject.bytes = Engine.readByteArray(dis);
			gameObject.ints = Engine.readIntArray(dis);
			gameObject.ints2 = Engine.readInt2Array(dis);
			gameObject.booleans = Engine.readBooleanArray(dis);
			gameObject.objects = Engine.readObjectArray(dis);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return gameObject;
	}

	/**
	 * Builds a unit at a tile's anchor pixel: row 3, col 5 gives x 240 and y 144. The side picks
	 * the palette and whether the unit is AI controlled, and hit points start at the maximum for
	 * the side's current upgrade level. The unit is not added to the world here.
	 */
	public static GameObject createUnit(int unitType, int side, int row, int col) {
		GameObject gameObject = new GameObject(2, col * 48, row * 48);

		gameObject.bytes[12] = (byte)unitType;
		gameObject.bytes[0] = (byte)side;

		int spritePalette = side;

		if (unitType == 7) {
			spritePalette += 3;
		}

		gameObject.setSprite(GameWorld.UNIT_SPRITES[unitType], spritePalette);
		// -1 marks no interaction tile, no gathered resource, no claimed tile and no crowded tile
		// yet; clearInteractionTile, stop, loseHealth and setPath test these sentinels.
		gameObject.bytes[16] = gameObject.bytes[17] = gameObject.bytes[19] = gameObject.bytes[14] = gameObject.bytes[15] = gameObject.bytes[23] = -1;
		// ints[4] = -1 makes isExplorer false, and ints[1] = -1 means no death event for
		// loseHealth to fire.
		gameObject.ints[4] = gameObject.ints[1] = -1;

		if (side != gameWorld.humanSide) {
			gameObject.booleans[1] = true;
		}

		// Must come after bytes[12] and bytes[0] are set, because getHitPoints reads both.
		gameObject.ints[0] = gameObject.getHitPoints();

		return gameObject;
	}

	/**
	 * Creates an unplaced building; placeBuilding later gives it a position and stamps its tiles.
	 * Only types with panel icons get an empty build queue, so ints2[0] stays null for the rest.
	 */
	public static GameObject createBuilding(int buildingType, int side) {
		GameObject gameObject = new GameObject(3);

		gameObject.bytes[4] = (byte)buildingType;
		gameObject.bytes[0] = (byte)side;
		if (GameWorld.BUILDING_PANEL_ICONS[buildingType] != null) {
			gameObject.ints2[0] = new int[] {};
		}
		gameObject.ints[1] = -1;

		return gameObject;
	}

	/**
	 * Stamps the footprint onto the tile map. Each footprint entry is a (row offset, col offset,
	 * tile) triple, and every covered tile is set to tile 33 and marked blocked and building until
	 * updateBuildingTileMap writes the real tiles. The largest covered row and col are kept in
	 * bytes[5..6]. While a saved game loads, the position, exit and state already came from the
	 * stream, so only the map is rebuilt.
	 */
	public void placeBuilding(int row, int col) {
		int side = side();
		byte buildingType = bytes[4];

		if (!GameWorld.loadingSavedGame) {
			setX(col * 48 << 8);
			setY(row * 48 << 8);
		}

		getHitPoints();
		int maxRow = row;
		int maxCol = col;

		byte[] buildingTiles = gameWorld.getBuildingTiles(side, buildingType);

		// Steps by 3 because the footprint holds triples; the third value is only used later by
		// updateBuildingTileMap.
		for (int i = 0; i < buildingTiles.length; i += 3) {
			int tileRow = row + buildingTiles[i];
			int tileCol = col + buildingTiles[i + 1];

			// Allies of the human side see the site at once: it is explored and its visibility
			// count is raised by one, which updateBuildingTileMap or removeObject takes back.
			if (isSameTeamAs(gameWorld.humanSide)) {
				gameWorld.setTileProperty(TILE_PROPERTY_EXPLORED_MASK, TILE_PROPERTY_EXPLORED_SHIFT, tileRow, tileCol, 1, false);
				gameWorld.addTileProperty(TILE_PROPERTY_VISIBLE_MASK, TILE_PROPERTY_VISIBLE_SHIFT, tileRow, tileCol, 1, false);
			}

			gameWorld.setTile(tileRow, tileCol, 33);
			gameWorld.setTileProperty(TILE_PROPERTY_BLOCKED_MASK, TILE_PROPERTY_BLOCKED_SHIFT, tileRow, tileCol, 1, false);
			gameWorld.setTileProperty(TILE_PROPERTY_BUILDING_MASK, TILE_PROPERTY_BUILDING_SHIFT, tileRow, tileCol, 1, false);

			maxRow = Math.max(maxRow, tileRow);
			maxCol = Math.max(maxCol, tileCol);
		}

		// For example, a footprint with offsets 0 and 1 placed at row 10, col 4 stores 11 and 5.
		bytes[5] = (byte)maxRow;
		bytes[6] = (byte)maxCol;

		if (!GameWorld.loadingSavedGame) {
			// The exit is relative to the anchor tile, read from the BUILDING_EXITS pair at index
			// type * 2.
			int exitRow = row + GameWorld.BUILDING_EXITS[buildingType * 2];
			int exitCol = col + GameWorld.BUILDING_EXITS[buildingType * 2 + 1];

			bytes[7] = (byte)exitRow;
			bytes[8] = (byte)exitCol;
			// State 0 starts construction, which tickState advances each tick.
			state = 0;
		}

		// The tile under the cursor may now be a building, so cursor info must refresh.
		gameWorld.updateCursorPosition = true;
	}

	/**
	 * Writes the real footprint tiles. Visibility is sampled once before the loop, so if any
	 * footprint tile is visible, copyPerceivedTile runs for all of them. On completion for the
	 * human's team, the +1 visibility from placeBuilding is removed and replaced by exploration at
	 * the building's view distance.
	 */
	public void updateBuildingTileMap(boolean isBuildingCompletion) {
		int side = side();
		boolean buildingTilesVisible = anyBuildingTileVisible();
		byte buildingType = bytes[4];
		byte[] buildingTiles = gameWorld.getBuildingTiles(side, buildingType);

		for (int i = 0; i < buildingTiles.length; i += 3) {
			int tileRow = row + buildingTiles[i];
			int tileCol = col + buildingTiles[i + 1];
			byte tile = buildingTiles[i + 2];

			if (isBuildingCompletion && isSameTeamAs(gameWorld.humanSide)) {
				gameWorld.addTileProperty(TILE_PROPERTY_VISIBLE_MASK, TILE_PROPERTY_VISIBLE_SHIFT, tileRow, tileCol, -1);
				gameWorld.explore(tileRow, tileCol, GameWorld.BUILDING_VIEW_DISTANCE[buildingType], true);
			}

			gameWorld.setTile(tileRow, tileCol, tile);

			if (buildingTilesVisible) {
				gameWorld.copyPerceivedTile(tileRow, tileCol);
			}
		}
	}

	/**
	 * Switches a building from construction to active. Outside a load it sets state 1, arms the
	 * first scan for buildings that can attack, and either announces and counts the building for
	 * the human side (findPlayer) or sets full hit points. Types 1 and 2 raise the housing cap by
	 * 10 and 5, which removeObject undoes, and type 1 also sets hasTownCenter. The AI of a
	 * non-human side is notified, and the chimney smoke countdown gets a random start.
	 */
	public void completeBuilding(boolean findPlayer) {
		int side = side();

		updateBuildingTileMap(true);

		if (!GameWorld.loadingSavedGame) {
			if (GameWorld.BUILDING_ATTACK_POINTS[bytes[4]] > 0) {
				// bytes[3] is the scan countdown: scan runs 60 ticks later.
				bytes[3] = 60;
			}

			state = 1;

			if (findPlayer) {
				if (side == gameWorld.humanSide) {
					gameWorld.message(Engine.getText(144, new String[] { gameWorld.getBuildingName(side, bytes[4]) }), row, col);
				}

				if (side == gameWorld.humanSide) {
					gameWorld.statistics[1]++;
				}
			} else {
				if (!GameWorld.loadingSavedGame) {
					ints[0] = GameWorld.BUILDING_HIT_POINTS[bytes[4]];
				}
			}
		}

		if (bytes[4] == 1) {
			gameWorld.addHousingMax(side, 10);
			gameWorld.hasTownCenter[side] = true;

			if (side == gameWorld.humanSide && gameWorld.showBuildingPanel && gameWorld.selectedBuildingType == 0) {
				gameWorld.refreshBuildingPanel();
			}
		} else if (bytes[4] == 2) {
			gameWorld.addHousingMax(side, 5);
		}

		if (side != gameWorld.humanSide) {
			gameWorld.ais[side].buildingBuilt(this);
		}

		if (side == gameWorld.humanSide) {
			gameWorld.nBuildingsPerType[bytes[4]]++;
		}
		bytes[9] = (byte)(25 + Engine.rndPositive(15));
	}

	/**
	 * Returns true at the first visible footprint tile and false for an empty footprint.
	 */
	public boolean anyBuildingTileVisible() {
		int side = side();
		byte buildingType = bytes[4];
		byte[] buildingTiles = gameWorld.getBuildingTiles(side, buildingType);

		for (int i = 0; i < buildingTiles.length; i += 3) {
			int tileRow = row + buildingTiles[i];
			int tileCol = col + buildingTiles[i + 1];

			if (gameWorld.isTileProperty(TILE_PROPERTY_VISIBLE_MASK, TILE_PROPERTY_VISIBLE_SHIFT, tileRow, tileCol, false)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Queues an icon's production in ints2[0], a flat list of (iconIndex, count) pairs. Icon types
	 * 2 and 4 skip the housing check and always append a new pair. Other types need free housing
	 * and reserve one slot. A unit icon (type 0) stacks onto a pair with the same icon until
	 * UNIT_PRODUCTION_STACKS is reached, and otherwise a new pair is appended. When housing is
	 * full it returns false and warns the human player.
	 */
	public boolean tryQueueBuilding(int iconIndex) {
		short[] resources = GameWorld.BUILD_ICON_RESOURCES[iconIndex];
		byte type = GameWorld.BUILD_ICON_TYPES[iconIndex];

		if (type == 2 || type == 4) {
			gameWorld.removeResources(side(), resources);
			ints2[0] = Engine.addToArray(ints2[0], new int[] { iconIndex, 1 }, false);

			return true;
		}

		if (gameWorld.housing[side()] < gameWorld.housingMax[side()]) {
			gameWorld.removeResources(side(), resources);
			// Housing is reserved at queue time, and removeObject releases it for units that are
			// never built.
			gameWorld.addHousing(side(), 1);

			boolean isQueued = false;

			for (int i = 0; i < ints2[0].length; i += 2) {
				if (ints2[0][i] == iconIndex) {
					if (type == 0) {
						// iconIndex - 8 turns a unit icon into a unit type (icon 10 is unit type
						// 2). A full stack continues the search, so a later pair or a newly
						// appended pair takes the unit.
						if (ints2[0][i + 1] == GameWorld.UNIT_PRODUCTION_STACKS[iconIndex - 8]) {
							continue;
						}

						ints2[0][i + 1]++;
					}

					isQueued = true;
					break;
				}
			}

			if (!isQueued) {
				ints2[0] = Engine.addToArray(ints2[0], new int[] { iconIndex, 1 }, false);
			}

			return true;
		}

		if (isSide(gameWorld.humanSide)) {
			gameWorld.message(Engine.getText(135));
		}

		return false;
	}

	/**
	 * Takes units from queue entry i, stored at indexes 2i and 2i+1. Emptying the front entry
	 * resets a producing building to state 1, so tickState starts timing the next entry. The build
	 * panel is then refreshed if it is showing this building's queue.
	 */
	public void removeFromBuildQueue(int i, int units) {
		if (ints2[0][i * 2 + 1] == units) {
			// Remove from build queue.
			ints2[0] = Engine.removeFromArray(ints2[0], i * 2, i * 2 + 1);

			if (i == 0) {
				state = 1;
			}
		} else {
			// There remains units in queue.
			ints2[0][i * 2 + 1] -= units;
		}

		if (gameWorld.showBuildingPanel && gameWorld.buildPanelQueue && this == gameWorld.selectedBuildingObject) {
			if (ints2[0].length == 0) {
				gameWorld.buildPanelQueue = false;
				gameWorld.refreshBuildingPanel();
			} else {
				gameWorld.checkBuildingPanelEdges(false);
				gameWorld.updateBuildPanelName();
			}
		}
	}

	/**
	 * Bare effect object at the origin; the caller positions it and adds it to the world.
	 */
	public static GameObject createSprite(int spriteId) {
		GameObject gameObject = new GameObject(5, 0, 0);

		gameObject.setSprite(spriteId);

		return gameObject;
	}

	/**
	 * Spawns explosion sprite 14 at pixel (x, y), plus debris: sprite 15 with a start height, then
	 * either sprite 18 on non-building ground (when this is not a unit death) or sprites 16 and
	 * 17. The arrow flag raises the debris counts. The device vibrates only if the explosion is on
	 * screen.
	 */
	public static void createExplosion(int x, int y, boolean arrow, boolean isUnitDeath, int spriteAnimationIndex) {
		GameObject gameObject = new GameObject(5, x, y);

		gameObject.setSprite(14);
		gameObject.startAnimation(spriteAnimationIndex);
		gameObject.removeWhenAnimationWrapped = true;

		// 12800 is the start height in fixed point (12800 >> 8 = 50 pixels), stored in ints[0] of
		// each piece.
		createDebris(15, x, y, 12800, arrow ? 1 + Engine.rndPositive(2) : Engine.rndPositive(2));

		if (!isUnitDeath && !gameWorld.isTileBuilding(gameObject.row, gameObject.col, false)) {
			createDebris(18, x, y, 0, arrow ? 3 + Engine.rndPositive(2) : 1 + Engine.rndPositive(2));
		} else {
			createDebris(16, x, y, 0, arrow ? 1 + Engine.rndPositive(2) : Engine.rndPositive(2));
			createDebris(17, x, y, 0, arrow ? 1 + Engine.rndPositive(2) : Engine.rndPositive(2));
		}

		gameWorld.addObject(gameObject);

		if (gameObject.isOnScreen(true)) {
			Device.vibrate(50);
		}
	}

	/**
	 * Floating number: ints[3] holds the shown number, ints[0] the current height and ints[4] its
	 * start height. ints[1] = 512 lifts it 2 pixels per tick, and tickState removes it once it has
	 * risen 12 * 1024, which happens after about 24 ticks.
	 */
	public static GameObject createText(int x, int y, int startY, int number) {
		GameObject gameObject = new GameObject(6, x, y);

		gameObject.ints[3] = number;
		gameObject.ints[0] = startY;
		gameObject.ints[4] = startY;
		gameObject.ints[1] = 512;

		return gameObject;
	}

	/**
	 * Effect whose ints[0] is height, ints[1] vertical velocity and ints[2] gravity, added to that
	 * velocity each tick. For sprite 15, bytes[0] is a smoke-trail countdown starting at 4 rather
	 * than a side.
	 */
	public static GameObject createDebris(int spriteId, int x, int y, int xVel, int yVel, int heightVel, int gravity) {
		GameObject gameObject = new GameObject(5, x, y);

		gameObject.setSprite(spriteId);
		// Starts on a random frame of sequence 0, so pieces spawned together do not look
		// identical.
		gameObject.spriteAnimationIndex = Engine.rndPositive(GameWorld.spriteAnimationSequences[spriteId][0].length);

		if (spriteId == 15) {
			gameObject.bytes[0] = 4;
		}

		gameObject.xVel = xVel;
		gameObject.yVel = yVel;
		gameObject.ints[1] = heightVel;
		gameObject.ints[2] = gravity;

		return gameObject;
	}

	/**
	 * Spawns howMany pieces, jittered with Engine.rnd(12) around (x, y), all starting at height
	 * startY under gravity -128. Sprite 18 gets slower sideways motion and a stronger upward kick;
	 * the others move faster sideways with a smaller kick.
	 */
	public static void createDebris(int spriteId, int x, int y, int startY, int howMany) {
		for (int i = 0; i < howMany; i++) {
			int xVel2 = spriteId == 18 ? Engine.rnd(256) : Engine.rnd(768);
			int yVel2 = spriteId == 18 ? Engine.rnd(256) : Engine.rnd(768);
			int heightVel = spriteId == 18 ? 1536 + Engine.rndPositive(1024) : 1280 + Engine.rndPositive(2);

			GameObject gameObject = createDebris(spriteId, x + Engine.rnd(12), y + Engine.rnd(12), xVel2, yVel2, heightVel, -128);
			gameObject.ints[0] = startY;
			gameWorld.addObject(gameObject);
		}
	}

	/**
	 * Self-removing smoke puff (sprite 20). ints[2] stays 0, so tickState adds heightVel to the
	 * height each tick with no gravity while xVel and yVel drift it.
	 */
	public static GameObject createSmoke(int x, int y, int xVel, int yVel, int heightVel, int height, int spriteAnimationIndex, int paletteIndex) {
		GameObject gameObject = new GameObject(5, x, y);

		gameObject.setSprite(20, paletteIndex);
		gameObject.startAnimation(spriteAnimationIndex);
		gameObject.xVel = xVel;
		gameObject.yVel = yVel;
		gameObject.ints[1] = heightVel;
		gameObject.ints[0] = height;
		gameObject.removeWhenAnimationWrapped = true;

		return gameObject;
	}

	/**
	 * Maps a facing to one of four (x, y, height) triples: directions 0, 4 and 6 use entries 0 to
	 * 2, and any other direction uses entry 3. Attack category 2 uses the artillery table, 1 the
	 * cavalry table and anything else the infantry table. A fresh 3-byte array is returned.
	 */
	public byte[] getFireOffsets(int direction) {
		int attackCategory = getAttackCategory();

		int i = direction == 0 ? 0 : direction == 4 ? 1 : direction == 6 ? 2 : 3;
		byte[] fireOffsets = attackCategory == 2 ? GameWorld.ARTILLERY_FIRE_OFFSETS
				: attackCategory == 1 ? GameWorld.CAVALRY_FIRE_OFFSETS : GameWorld.INFANTRY_FIRE_OFFSETS;
		byte x = fireOffsets[i * 3];
		byte y = fireOffsets[i * 3 + 1];
		byte z = fireOffsets[i * 3 + 2];

		return new byte[] { x, y, z };
	}

	/**
	 * Places the muzzle flash at the unit's pixel plus the fire offset, with the offset height as
	 * its start height. Directions 0 and 6 use sprite 22, others 23; directions 0 and 4 use
	 * sequence 0, others 1. quickInitialExplosion starts on frame 1.
	 */
	public void spawnWeaponFire(boolean quickInitialExplosion) {
		byte curDirection = bytes[18];
		int animIndex = curDirection != 0 && curDirection != 4 ? 1 : 0;
		byte[] fireOffsets = getFireOffsets(curDirection);
		GameObject fire = new GameObject(5, (x >> 8) + fireOffsets[0], (y >> 8) + fireOffsets[1]);

		fire.setSprite(curDirection != 0 && curDirection != 6 ? 23 : 22);
		fire.startAnimation(animIndex);
		if (quickInitialExplosion) {
			fire.spriteAnimationIndex = 1;
		}
		fire.removeWhenAnimationWrapped = true;
		fire.ints[0] = fireOffsets[2] << 8;
		gameWorld.addObject(fire);
	}

	/**
	 * Emits one puff per window triple, up to amount windows: amount 1 uses only the first window,
	 * amount 3 up to three. Window offsets are measured from the anchor tile's pixel minus 24.
	 */
	public void spawnBuildingBurningSmoke(int amount) {
		byte[] windowOffsets = GameWorld.BUILDING_WINDOW_OFFSETS[bytes[4]];

		for (int i = 0; i < Math.min(windowOffsets.length, amount * 3); i += 3) {
			byte x = windowOffsets[i];
			byte y = windowOffsets[i + 1];
			int v = windowOffsets[i + 2] << 8;
			GameObject gameObject = GameObject.createSmoke(col * 48 - 24 + x, row * 48 - 24 + y, Engine.rnd(128), Engine.rnd(128), 384, v, 1, 1);

			gameWorld.addObject(gameObject);
		}
	}

	/**
	 * Three puffs at the barrel tip; while walking (state 2) they start 14 pixels higher.
	 */
	public void spawnCannonBusySmoke() {
		byte[] fireOffsets = getFireOffsets(bytes[18]);

		for (int i = 0; i < 3; i++) {
			byte offsetX = fireOffsets[0];
			byte offsetY = fireOffsets[1];
			int v = fireOffsets[2] + 6;

			if (state == 2) {
				v += 14;
			}

			GameObject gameObject = GameObject.createSmoke((x >> 8) + offsetX, (y >> 8) + offsetY, Engine.rnd(64), Engine.rnd(64), 384, v << 8, 1, 1);

			gameWorld.addObject(gameObject);
		}
	}

	/**
	 * Move marker reused by moveFeedback; it removes itself after playing once.
	 */
	public static GameObject createMarker() {
		GameObject gameObject = new GameObject(5);

		gameObject.setSprite(19);
		gameObject.removeWhenAnimationWrapped = true;

		return gameObject;
	}

	/**
	 * Every position change goes through setX/setY so that row and col stay current; assigning x
	 * or y directly would leave them stale.
	 */
	public void setX(int x) {
		this.x = x;
		col = getCol();
	}

	public void setY(int y) {
		this.y = y;
		row = getRow();
	}

	public int getRow() {
		return getRow(0);
	}

	public int getCol() {
		return getCol(0);
	}

	/**
	 * Rounds to the nearest tile by adding half a tile before dividing: pixel 23 is row 0 and
	 * pixel 24 is row 1. Division truncates toward zero, so pixels -71 to 23 all give row 0.
	 */
	public int getRow(int offsetY) {
		return (((y >> 8) + offsetY) + 24) / 48;
	}

	public int getCol(int offsetX) {
		return (((x >> 8) + offsetX) + 24) / 48;
	}

	/**
	 * Places the object exactly on the tile's anchor pixel, row * 48.
	 */
	public void setRow(int row) {
		setY(row * 48 << 8);
	}

	public void setCol(int col) {
		setX(col * 48 << 8);
	}

	public void setTile(int row, int col) {
		setRow(row);
		setCol(col);
	}

	public boolean isOnTile(int row, int col) {
		return this.row == row && this.col == col;
	}

	public void setPosition(int x, int y) {
		setX(x);
		setY(y);
	}

	public void moveX(int dx) {
		setX(x + dx);
	}

	public void moveY(int dy) {
		setY(y + dy);
	}

	/**
	 * Allocates each state array only when GameWorld's count for this type is positive, so absent
	 * arrays stay null and code indexing them relies on the type having them. The rows of ints2
	 * start null.
	 */
	public void initArrays() {
		if (GameWorld.N_TYPE_BYTES[type] > 0) {
			bytes = new byte[GameWorld.N_TYPE_BYTES[type]];
		}
		if (GameWorld.N_TYPE_INTS[type] > 0) {
			ints = new int[GameWorld.N_TYPE_INTS[type]];
		}
		if (GameWorld.N_TYPE_INTS2[type] > 0) {
			ints2 = new int[GameWorld.N_TYPE_INTS2[type]][];
		}
		if (GameWorld.N_TYPE_BOOLEANS[type] > 0) {
			booleans = new boolean[GameWorld.N_TYPE_BOOLEANS[type]];
		}
		if (GameWorld.N_TYPE_OBJECTS[type] > 0) {
			objects = new GameObject[GameWorld.N_TYPE_OBJECTS[type]];
		}
	}

	/**
	 * Units and buildings take part in sides, combat and removal bookkeeping; effects and text do
	 * not.
	 */
	public boolean isEntity() {
		return type == 2 || type == 3;
	}

	public boolean isSide(int side) {
		return side() == side;
	}

	/**
	 * Side number from bytes[0]; only meaningful for types that have bytes.
	 */
	public int side() {
		return bytes[0];
	}

	public boolean isSameTeamAs(GameObject gameObject) {
		return isSameTeamAs(gameObject.side());
	}

	/**
	 * Sides are allied when Engine.gameCurrentTeams maps them to the same team, so a side is
	 * always allied with itself.
	 */
	public boolean isSameTeamAs(int side) {
		return Engine.gameCurrentTeams[side()] == Engine.gameCurrentTeams[side];
	}

	public int getBonus() {
		return getBonus(side(), bytes[12], false);
	}

	/**
	 * Percent multiplier from the side's upgrade level in the unit's attack category;
	 * isPeekingEnemy assumes level 3 instead.
	 */
	public static int getBonus(int side, int unitType, boolean isPeekingEnemy) {
		byte attackCategory = GameWorld.UNIT_ATTACK_CATEGORY[unitType];
		int upgradeLevel = isPeekingEnemy ? 3 : gameWorld.upgrades[side][attackCategory];

		return getBonus(upgradeLevel, unitType);
	}

	/**
	 * A level bonus b gives 100 + 10b percent, so 0 gives 100 and 2 gives 120.
	 */
	public static int getBonus(int upgradeLevel, int unitType) {
		byte playerLevelBonus = GameWorld.UNIT_LEVELS[unitType][upgradeLevel];

		if (playerLevelBonus == 0) {
			return 100;
		}

		return 100 + playerLevelBonus * 10;
	}

	/**
	 * Maximum hit points, not the current ones in ints[0]. The subtype is bytes[12] for units and
	 * bytes[4] for buildings.
	 */
	public int getHitPoints() {
		return getHitPoints(side(), type, type == 2 ? bytes[12] : bytes[4], false);
	}

	/**
	 * Units scale their base value by the bonus, so 50 base at 120 percent gives 60. Buildings use
	 * the table value, cut to 75 percent for non-human sides on difficulty 0.
	 */
	public static int getHitPoints(int side, int gameObjectType, int subType, boolean isPeekingEnemy) {
		int hp = 0;

		if (gameObjectType == 2) {
			int unitDefaultHp = GameWorld.UNIT_HIT_POINTS[subType];

			hp = unitDefaultHp * getBonus(side, subType, isPeekingEnemy) / 100;
		} else {
			hp = GameWorld.BUILDING_HIT_POINTS[subType];

			if (Engine.gameCurrentDifficulty == 0 && side != gameWorld.humanSide) {
				hp = hp * 75 / 100;
			}
		}

		return hp;
	}

	public int getAttackPoints() {
		return getAttackPoints(side(), type, type == 2 ? bytes[12] : bytes[4], false);
	}

	/**
	 * Units scale their base value by the bonus; building subtype 3 gets 150 percent when its
	 * side's age is 2. Difficulty 0 then cuts any non-human result to 75 percent with integer
	 * division, so 10 becomes 7.
	 */
	public static int getAttackPoints(int side, int gameObjectType, int subType, boolean isPeekingEnemy) {
		int attackPoints = 0;

		if (gameObjectType == 2) {
			attackPoints = GameWorld.UNIT_ATTACK_POINTS[subType] * getBonus(side, subType, isPeekingEnemy) / 100;
		} else {
			attackPoints = GameWorld.BUILDING_ATTACK_POINTS[subType];

			if (subType == 3 && gameWorld.age[side] == 2) {
				attackPoints = attackPoints * 150 / 100;
			}
		}

		if (Engine.gameCurrentDifficulty == 0 && side != gameWorld.humanSide) {
			attackPoints = attackPoints * 75 / 100;
		}

		return attackPoints;
	}

	/**
	 * Base speed for the unit type times the bonus percent.
	 */
	public int getMoveSpeed() {
		return getBonus() * GameWorld.UNIT_MOVE_SPEED[bytes[12]] / 100;
	}

	/**
	 * Interaction interval in ticks, scaled by the same bonus: base 30 at 120 percent gives 36.
	 */
	public int getInteractInterval() {
		return getBonus() * GameWorld.UNIT_INTERACTION_INTERVAL[bytes[12]] / 100;
	}

	/**
	 * Per-tick update. Animation runs unless the game is paused or in edit mode, except that
	 * sprite 19 always animates. Non-zero velocity moves the object. When a unit enters a new
	 * tile, fog, per-tile unit counts, cursor refresh and crowd offsets are updated. Non-units
	 * that leave the map are removed at once. tickState then runs the type's logic.
	 */
	public void tick() {
		if (spriteId >= 0 && animate && ((!gameWorld.paused && Engine.debugMode != Engine.DEBUG_EDIT) || spriteId == 19)) {
			tickSprite();

			// A finished one-shot animation removes an object that asked for it; the rest of tick
			// still runs this time.
			if (!animate && removeWhenAnimationWrapped) {
				removeObject();
			}
		}

		if (Engine.debugMode == Engine.DEBUG_EDIT || gameWorld.paused) {
			return;
		}

		if (xVel != 0 || yVel != 0) {
			int prevRow = row;
			int prevCol = col;

			moveX(xVel);
			moveY(yVel);

			int curRow = row;
			int curCol = col;

			// Units are excluded, so only effects and text vanish once their tile is off the map.
			if (type != 2 && !gameWorld.isOnMap(curRow, curCol)) {
				removeObject();
				return;
			} else if (curRow != prevRow || curCol != prevCol) {
				// Update tile properties.
				if (type == 2) {
					// For the human player's team, sight is released around the previous tile and
					// granted around the new one.
					if (isSameTeamAs(gameWorld.humanSide)) {
						gameWorld.explore(prevRow, prevCol, GameWorld.UNIT_VIEW_DISTANCE[bytes[12]], false);
						gameWorld.explore(curRow, curCol, GameWorld.UNIT_VIEW_DISTANCE[bytes[12]], true);
					}

					// The old tile is decremented only if this unit was counted there; setPath
					// clears bytes[23] when a path begins.
					if (bytes[23] == prevRow && bytes[24] == prevCol) {
						gameWorld.addTileProperty(TILE_PROPERTY_N_UNITS_MASK, TILE_PROPERTY_N_UNITS_SHIFT, prevRow, prevCol, -1);
					}

					gameWorld.addTileProperty(TILE_PROPERTY_N_UNITS_MASK, TILE_PROPERTY_N_UNITS_SHIFT, curRow, curCol, 1);
					bytes[23] = (byte)curRow;
					bytes[24] = (byte)curCol;
				}

				if ((curRow == gameWorld.cursor.row && curCol == gameWorld.cursor.col) || (prevRow == gameWorld.cursor.row && prevCol == gameWorld.cursor.col)) {
					gameWorld.updateCursorPosition = true;
				}

				// The tile's unit count changed, so the crowd offset is recomputed.
				if (type == 2) {
					checkTileOffsets();
				}
			}
		}

		tickState();

		if (gameWorld.getTile(row, col) == 0 || gameWorld.getTile(row, col) == 1) {
			Engine.echo("unit on tree at " + row + ", " + col);
		}
	}

	/**
	 * Chooses the pixel offset within the target tile. A melee unit on the last step of a path
	 * toward an interaction tile shifts 12 pixels in the direction from that step to the target.
	 * Otherwise units sharing a tile fan out using CROWDED_TILE_OFFSETS, indexed by the tile's
	 * unit count minus one and wrapping around: with 4 offset pairs, the fifth unit reuses the
	 * first. A count of 0 also uses the first pair.
	 */
	public void checkTileOffsets() {
		if (GameWorld.UNIT_INTERACTION_RANGE[bytes[12]] == 1 && bytes[16] != -1 && ints2[0] != null
				&& bytes[10] == (ints2[0].length / 2) - 1) { // melee, final waypoint.
			int direction = GameWorld.getDirection(bytes[4], bytes[5], bytes[16], bytes[17]);
			int boost = 12;

			// bytes[21] is the x offset and bytes[22] the y offset, while DIRECTION_OFFSETS stores
			// (row, col) pairs, hence the swapped indexes.
			bytes[21] = (byte)(boost * (GameWorld.DIRECTION_OFFSETS[2 * direction + 1]));
			bytes[22] = (byte)(boost * (GameWorld.DIRECTION_OFFSETS[2 * direction]));
		} else {
			int index = Math.max(0, (gameWorld.getTileProperty(TILE_PROPERTY_N_UNITS_MASK, TILE_PROPERTY_N_UNITS_SHIFT, row, col) - 1)
					% (GameWorld.CROWDED_TILE_OFFSETS.length / 2));
			bytes[21] = GameWorld.CROWDED_TILE_OFFSETS[2 * index];
			bytes[22] = GameWorld.CROWDED_TILE_OFFSETS[2 * index + 1];
		}
	}

	/**
	 * Type-specific logic: unit walking, gathering and attacking; building construction,
	 * production and smoke; effect flight. Then comes the scanning and regeneration shared by
	 * units and buildings.
	 */
	public void tickState() {
		if (type == 2) {
			if (state == 2) {
				// Target pixel is the current step tile in bytes[4..5] plus the crowd offset, in
				// fixed point.
				int targetX = (bytes[5] * 48 + bytes[21]) << 8;
				int targetY = (bytes[4] * 48 + bytes[22]) << 8;

				// Each axis counts as arrived once it reaches or passes the target in its
				// direction of travel, so overshoot from a step larger than the remaining gap
				// still counts.
				if (((xVel < 0 && x <= targetX) || (xVel > 0 && x >= targetX) || x == targetX)
						&& ((yVel < 0 && y <= targetY) || (yVel > 0 && y >= targetY) || y == targetY)) {
					nextPathStep();

					// nextPathStep may have stopped the unit and cleared its path, so speed is
					// recomputed only while a path remains.
					if (ints2[0] != null) {
						updateUnitSpeed(
								(bytes[5] * 48 + bytes[21]) << 8,
								(bytes[4] * 48 + bytes[22]) << 8);
					}
				} else {
					updateUnitSpeed(targetX, targetY);
				}
			} else if (state == 3 && ints[3] <= 0) {
				// Unit type 0 gathers: each interaction takes one unit of resource from the tile's
				// OTHER property.
				if (bytes[12] == 0) {
					int asset = gameWorld.getTile(bytes[16], bytes[17]);
					int resource = Engine.getMapping(GameWorld.TILE_TO_RESOURCE_MAPPING, asset);

					if (resource != -1) { // can interact.
						int quantity = 1;

						if (isSide(gameWorld.humanSide)) {
							if (resource == 0) {
								// Statistics saturate: with a quantity of 1 they stop at 29999.
								if (gameWorld.statistics[6] < 29999) {
									gameWorld.statistics[6] += quantity;
								}
							} else if (resource == 1) {
								if (gameWorld.statistics[7] < 29999) {
									gameWorld.statistics[7] += quantity;
								}
							} else {
								if (gameWorld.statistics[8] < 29999) {
									gameWorld.statistics[8] += quantity;
								}
							}
						} else {
							// A non-human side informs its AI; only the human side adds the
							// resource directly below.
							gameWorld.ais[side()].resourceGathered(this, resource, quantity);
						}

						if (isSide(gameWorld.humanSide)) {
							gameWorld.addResource(side(), resource, quantity);
						}
						gameWorld.addTileProperty(TILE_PROPERTY_OTHER_MASK, TILE_PROPERTY_OTHER_SHIFT, bytes[16], bytes[17], -quantity);

						if (gameWorld.cursor.row == bytes[16] && gameWorld.cursor.col == bytes[17]) {
							if (gameWorld.isTileProperty(TILE_PROPERTY_VISIBLE_MASK, TILE_PROPERTY_VISIBLE_SHIFT, gameWorld.cursor.row, gameWorld.cursor.col, false)) {
								gameWorld.selectionInfoString = "" + gameWorld.getTileProperty(TILE_PROPERTY_OTHER_MASK, TILE_PROPERTY_OTHER_SHIFT, gameWorld.cursor.row, gameWorld.cursor.col);
							}
						}

						// Exhausted tile: it becomes its regular tile and is flagged as altered.
						if (gameWorld.getTileProperty(TILE_PROPERTY_OTHER_MASK, TILE_PROPERTY_OTHER_SHIFT, bytes[16], bytes[17]) <= 0) {
							byte row = bytes[16];
							byte col = bytes[17];

							gameWorld.setTile(row, col, Engine.getMapping(GameWorld.TILE_RESOURCE_TO_TILE_REGULAR_MAPPING, asset));
							gameWorld.setTileProperty(TILE_PROPERTY_TILE_ALTERED_MASK, TILE_PROPERTY_TILE_ALTERED_SHIFT, row, col, 1, false);

							if (gameWorld.cursor.row == row && gameWorld.cursor.col == col) {
								if (gameWorld.isTileProperty(TILE_PROPERTY_EXPLORED_MASK, TILE_PROPERTY_EXPLORED_SHIFT, row, col, false)) {
									gameWorld.clearSelectionInfo();
								}
							}
						}
					} else { // no resource.
						// No resource is left on the tile, so the interaction is dropped and the
						// unit stops.
						clearInteractionTile();
						stop();
					}

					// After clearInteractionTile and stop the state is 1, so no cooldown is armed
					// in that case.
					if (state == 3) {
						ints[3] = getInteractInterval();
					}
				} else if (ensureTarget()) { // attack.
					GameObject target = objects[0];

					attack(target, ATTACK_STAGE_1);
				}
			}

			// Dead units (state 4) freeze their cooldowns and delayed attacks.
			if (state != 4) {
				if (ints[3] > 0) {
					ints[3]--;
				}

				// Delayed strike: stage 1 set bytes[25] from UNIT_INTERACTION_DELAY, and the
				// damage lands when it reaches zero.
				if (bytes[25] > 0) {
					bytes[25]--;

					if (bytes[25] <= 0) {
						attack(objects[0], ATTACK_STAGE_2);
					}
				}

				// After an artillery shot, bytes[26] counts down and every eighth tick of it puffs
				// smoke while visible.
				if (bytes[26] > 0) {
					bytes[26]--;

					if (isOnScreen && bytes[26] % 8 == 0) {
						spawnCannonBusySmoke();
					}
				}
			}
		} else if (type == 3) {
			byte curBuildingType = bytes[4];

			// Construction adds 8 progress and 8 hit points per tick, so 400 maximum hit points
			// finish after 50 ticks. Hit points are capped at the maximum, and damage taken
			// meanwhile stays subtracted.
			if (state == 0) {
				int hp = getHitPoints();

				ints[2] += 8;
				ints[0] += 8;

				if (ints[2] >= hp) {
					ints[0] = Math.min(ints[0], hp);
					completeBuilding(true);
				}
			} else if (state == 1) {
				// Starts the front queue entry: progress is reset and the build time loaded by
				// icon type. Unit icons start at index 8, age icons at 16 and upgrade icons at 24.
				if (GameWorld.BUILDING_PANEL_ICONS[curBuildingType] != null && ints2[0].length > 0) {
					int iconIndex = ints2[0][0];
					byte iconType = GameWorld.BUILD_ICON_TYPES[iconIndex];

					ints[3] = 0;

					if (iconType == 0) {
						ints[4] = GameWorld.UNIT_BUILD_TIMES[iconIndex - 8];
					} else if (iconType == 2) {
						ints[4] = GameWorld.AGE_BUILD_TIMES[iconIndex - 16];
					} else if (iconType == 4) {
						ints[4] = GameWorld.UPGRADE_BUILD_TIMES[iconIndex - 24];
					}

					state = 2;
				}
			} else if (state == 2) {
				// One progress point per tick; once the build time is reached the whole front
				// entry completes together, including every stacked unit.
				ints[3]++;

				if (ints[3] >= ints[4]) {
					int side = side();
					int iconIndex = ints2[0][0];
					byte iconType = GameWorld.BUILD_ICON_TYPES[iconIndex];
					int units = ints2[0][1];

					if (iconType == 0) {
						int unitType = iconIndex - 8;
						int exitRow = row + GameWorld.BUILDING_EXITS[curBuildingType * 2];
						int exitCol = col + GameWorld.BUILDING_EXITS[curBuildingType * 2 + 1];
						Vector createdUnits = new Vector();

						for (int i = 0; i < units; i++) {
							GameObject createdUnit = GameObject.createUnit(unitType, this.side(), exitRow, exitCol);

							// Exit blocked: try the closest building tile, then a spiral search,
							// and if both fail keep the exit tile.
							if (gameWorld.isTileProperty(TILE_PROPERTY_BLOCKED_MASK, TILE_PROPERTY_BLOCKED_SHIFT, exitRow, exitCol, false)) {
								int[] coors = gameWorld.getClosestBuildingTile(createdUnit, this, true);

								if (coors[0] == -1) {
									coors = gameWorld.getTileSpiral(exitRow, exitCol, 1, -1, 99, null);
								}

								if (coors != null) {
									createdUnit.setTile(coors[0], coors[1]);
								} else {
									createdUnit.setTile(exitRow, exitCol);
								}
							}

							gameWorld.addObject(createdUnit, true);

							if (isSide(gameWorld.humanSide)) {
								gameWorld.statistics[0]++;
							}

							createdUnits.addElement(createdUnit);
						}

						// If the gather point in bytes[7..8] differs from the default exit, the
						// new units are ordered there. move reads selectedUnits for formation
						// slots, so the new units are swapped in as the selection and the previous
						// selection is restored afterwards.
						if (exitRow != bytes[7] || exitCol != bytes[8]) {
							Vector prevSelection = gameWorld.selectedUnits[side];

							gameWorld.selectedUnits[side] = createdUnits;
							gameWorld.order(createdUnits, bytes[7], bytes[8], false);
							gameWorld.selectedUnits[side] = prevSelection;
						}

						// Only the last created unit is announced.
						if (isSide(gameWorld.humanSide)) {
							GameObject lastUnit = (GameObject)createdUnits.elementAt(createdUnits.size() - 1);

							gameWorld.message(Engine.getText(143, new String[] { gameWorld.getUnitName(lastUnit.side(), lastUnit.bytes[12]) }), lastUnit);
						}
					} else if (iconType == 2) {
						gameWorld.nextAge(side());
					} else if (iconType == 4) {
						int attackCategory = Engine.getMapping(GameWorld.BUILDING_TYPE_TO_ATTACK_CATEGORY_MAPPING, curBuildingType);
						int curLevel = Engine.getMapping(GameWorld.BUILD_ICON_TO_UPGRADE_LEVEL_MAPPING, iconIndex);

						gameWorld.nextUpgrade(this, attackCategory, curLevel, iconIndex);
					}

					// Removes exactly the produced count; with state 1 the next entry starts on a
					// later tick.
					removeFromBuildQueue(0, units);
					state = 1;
				}
			}

			// Smoke is spawned only for visible buildings.
			if (isOnScreen) {
				byte[] chimneyOffsets = gameWorld.age[side()] == 0 ? GameWorld.BUILDING_CHIMNEY_OFFSETS_DISCOVERY : GameWorld.BUILDING_CHIMNEY_OFFSETS_COLONIAL;

				// A -1 x offset in the chimney table marks a building type without a chimney;
				// sites under construction never smoke.
				if (chimneyOffsets[curBuildingType * 3] != -1 && state != 0) {
					bytes[9]--;

					if (bytes[9] <= 0) {
						// Start height is twice the table value, in fixed point.
						GameObject gameObject = GameObject.createSmoke((x >> 8) + chimneyOffsets[curBuildingType * 3], (y >> 8) + chimneyOffsets[curBuildingType * 3 + 1], 0, 0, 384, 2 * chimneyOffsets[curBuildingType * 3 + 2] << 8, 1, 0);
						gameWorld.addObject(gameObject);
						bytes[9] = (byte)(25 + Engine.rndPositive(15));
					}
				}

				if (state != 0) {
					int hp = ints[0];
					short maxHp = GameWorld.BUILDING_HIT_POINTS[bytes[4]];

					// Burning smoke: below half health a 4-tick countdown starts, and when it
					// expires one window smokes, or three below a third of health. bytes[10] is
					// then 0, so the next tick rearms it while damage remains. Max 600 with 250
					// left smokes from one window.
					if (bytes[10] > 0) {
						bytes[10]--;

						if (bytes[10] <= 0) {
							spawnBuildingBurningSmoke(hp < maxHp / 3 ? 3 : 1);
						}
					} else if (hp < maxHp / 2 && bytes[10] == 0) {
						bytes[10] = 4;
					}
				}
			}
		} else if (type == 5 || type == 6) {
			// Text expires after rising 12 * 1024 above its start height.
			if (type == 6 && ints[0] - ints[4] >= 12 * 1024) {
				removeObject();
			} else {
				// Height integrates vertical velocity; debris also adds gravity to that velocity.
				ints[0] += ints[1];

				if (type == 5 && ints[2] != 0) {
					ints[1] += ints[2];

					// Bounce: on reaching the ground, vertical speed reverses at a third, so -1536
					// becomes 512 and keeps bouncing with sideways speed halved, while -1500
					// becomes 500 and the piece is removed.
					if (ints[0] < 0) {
						ints[0] = 0;
						ints[1] = -(ints[1] / 3);

						if (Math.abs(ints[1]) < 512) {
							removeObject();
						} else {
							xVel /= 2;
							yVel /= 2;
						}
					}
				}
			}

			// Sprite 15 leaves a smoke puff at its current height every 4 ticks.
			if (spriteId == 15) {
				bytes[0]--;

				if (bytes[0] <= 0) {
					gameWorld.addObject(GameObject.createSmoke(x >> 8, y >> 8, 0, 0, 0, ints[0], 2, 1));
					bytes[0] = 4;
				}
			}
		}

		if (isEntity()) {
			if (type != 2 || state != 4) {
				// Buildings always count down to a scan; units do so only when stopped and not
				// waiting on a path request. Units rescan every 30 ticks, buildings every 60.
				if ((type == 3 || (state == 1 && !gameWorld.isRequestingPath(this))) && bytes[3] > 0) {
					bytes[3]--;

					if (bytes[3] <= 0) {
						scan(true);
						bytes[3] = (byte)(type == 2 ? 30 : 60);
					}
				}

				// Health bar display countdown.
				if (bytes[1] > 0) {
					bytes[1]--;
				}
			}

			// Regeneration for buildings and stopped units. When the countdown ends, units heal 5
			// and buildings 50, capped at the maximum, and the bar shows for 50 ticks; it rearms
			// at 40 until full. loseHealth and stop start it at 100.
			if (type == 3 || state == 1) {
				if (bytes[2] > 0) {
					bytes[2]--;

					if (bytes[2] <= 0) {
						int hp = getHitPoints();
						ints[0] = Math.min(hp, ints[0] + (type == 2 ? 5 : 50));
						bytes[1] = 50;

						if (ints[0] < hp) {
							bytes[2] = 40;
						}
					}
				}
			}
		}
	}

	/**
	 * Sets per-axis velocity toward a target pixel. Normally Engine.cap limits each axis by the
	 * remaining distance, so the unit lands on the target. Flags set in moveToNext keep full speed
	 * on an axis when the next step continues the same way. AI units with a forced speed in
	 * ints[2] use it instead of the upgraded move speed.
	 */
	public void updateUnitSpeed(int targetX, int targetY) {
		int curSpeed = 0;

		if (booleans[1] && ints[2] != 0) { // forced speed for AI units.
			curSpeed = ints[2];
		} else {
			curSpeed = getMoveSpeed();
		}

		if (booleans[4]) { // keep full horizontal speed.
			xVel = x < targetX ? curSpeed : x > targetX ? -curSpeed : 0;
		} else {
			xVel = Engine.cap(targetX - x, curSpeed);
		}

		if (booleans[5]) { // keep full vertical speed.
			yVel = y < targetY ? curSpeed : y > targetY ? -curSpeed : 0;
		} else {
			yVel = Engine.cap(targetY - y, curSpeed);
		}
	}

	/**
	 * Unit type 3 plays nothing here. Categories 2 and 3 pick between two cannon sounds, ranged
	 * units between two musket sounds and melee units between two clangs, each choice roughly
	 * even. Volume falls with distance from the cursor.
	 */
	public void playAttackSound() {
		if (isUnitType(3)) {
			return;
		}

		int soundId = -1;

		int attackCategory = getAttackCategory();

		if (attackCategory == 2 || attackCategory == 3) {
			soundId = Engine.rndPositive(101) <= 50 ? Engine.SOUND_CANNON : Engine.SOUND_CANNON_2;
		} else {
			if (GameWorld.UNIT_INTERACTION_RANGE[bytes[12]] > 1) {
				soundId = Engine.rndPositive(101) <= 50 ? Engine.SOUND_MUSKET : Engine.SOUND_MUSKET_2;
			} else {
				soundId = Engine.rndPositive(101) <= 50 ? Engine.SOUND_WEAPON_CLANG : Engine.SOUND_WEAPON_CLANG_2;
			}
		}

		Device.soundFunction(SOUND_PLAY, new int[] { soundId, calculateVolume() });
	}

	/**
	 * Loses 10 per tile of the larger row or column distance from the cursor: 3 rows and 5 columns
	 * away gives 50, and 10 or more tiles gives 0.
	 */
	public int calculateVolume() {
		return Math.max(0, 100 - 10 * Math.max(Math.abs(gameWorld.cursor.row - row), Math.abs(gameWorld.cursor.col - col)));
	}

	public boolean isWithinTiles(GameObject gameObject, int tiles) {
		return gameWorld.isWithinTiles(this, gameObject, tiles);
	}

	public boolean isWithinTiles(int row, int col, int tiles) {
		return gameWorld.isWithinTiles(this.row, this.col, row, col, tiles);
	}

	public int getDistance(GameObject gameObject) {
		return GameWorld.getDistance(row, col, gameObject.row, gameObject.col);
	}

	/**
	 * Scans each non-allied side for the nearest living unit, or any building, that is not flagged
	 * for removal. The human side considers only enemies on visible tiles. For AI sides, a unit
	 * within 3 tiles replaces a building found earlier even if the building is nearer. Returns
	 * null when nothing qualifies.
	 */
	public GameObject getClosestEnemyObject() {
		GameObject closestEnemyObject = null;

		boolean isPlayerSide = isSide(gameWorld.humanSide);
		int minimumDistance = Integer.MAX_VALUE;

		for (int i = 0; i < Engine.gameCurrentNSides; i++) {
			if (!isSameTeamAs(i)) {
				GameObject[] objectsPerSide = gameWorld.objectsPerSide[i];

				for (int j = 0; j < objectsPerSide.length; j++) {
					GameObject gameObject = objectsPerSide[j];

					if (gameObject != null && ((gameObject.type == 2 && gameObject.isAlive()) || gameObject.type == 3)) {
						// The player only targets what is visible.
						if (!gameObject.booleans[0] && (!isPlayerSide || gameWorld.isTileProperty(TILE_PROPERTY_VISIBLE_MASK, TILE_PROPERTY_VISIBLE_SHIFT, gameObject.row, gameObject.col, false))) {
							int distance = getDistance(gameObject);

							if (closestEnemyObject == null
									|| distance < minimumDistance
									|| (!isPlayerSide && closestEnemyObject.type == 3 && gameObject.type == 2 && gameWorld.isWithinTiles(row, col, gameObject.row, gameObject.col, 3))) {
								closestEnemyObject = gameObject;
								minimumDistance = distance;
							}
						}
					}
				}
			}
		}

		return closestEnemyObject;
	}

	/**
	 * A gathering villager (unit type 0 with a resource type) looks for more of that resource,
	 * with a search limit of 500 for AI units and 48 otherwise, and walks to it. If none remains
	 * it forgets the resource and may tell the player. Everything else engages its closest enemy
	 * when within range: a building's view distance, or for units the larger of interaction range
	 * and view distance.
	 */
	public void scan(boolean showDepletedMessage) {
		if (type == 2 && bytes[12] == 0 && bytes[19] != -1) {
			int[] coors = gameWorld.getTileSpiral(row, col, 2, -1, booleans[1] ? 500 : 48, new int[] { bytes[19] });

			if (coors != null) {
				interact(coors[0], coors[1], null);
			} else {
				bytes[19] = -1;

				if (isSide(gameWorld.humanSide) && showDepletedMessage) {
					gameWorld.message(Engine.getText(145), row, col);
				}
			}
		} else {
			int side = this.side();
			GameObject gameObject = getClosestEnemyObject();

			if (gameObject != null) {
				int range = -2;

				if (type == 3) {
					range = GameWorld.BUILDING_VIEW_DISTANCE[bytes[4]];
				} else {
					// Range -1 skips the distance check for this AI case and also skips the alarm
					// below.
					if (booleans[1] && bytes[20] == 1 && gameWorld.ais[side].personality == 0 && gameWorld.ais[side].attackRegionRow != -1) {
						range = -1;
					} else {
						range = Math.max(GameWorld.UNIT_INTERACTION_RANGE[bytes[12]], GameWorld.UNIT_VIEW_DISTANCE[bytes[12]]);
					}
				}

				if (range == -1 || isWithinTiles(gameObject, range)) {
					if (type == 3) {
						attack(gameObject, ATTACK_STAGE_1);
					} else {
						if (canAttack()) {
							interact(gameObject.row, gameObject.col, gameObject);

							if (range != -1) {
								alarm();
							}
						}
					}

					// Being engaged switches an AI from personality 2 to 0.
					if (side != gameWorld.humanSide && gameWorld.ais[side].personality == 2) {
						gameWorld.ais[side].personality = 0;
					}
				}
			}
		}
	}

	public boolean canAttack() {
		return getAttackPoints() > 0;
	}

	/**
	 * Applies damage and handles its consequences; objects already at zero hit points are ignored.
	 * A killed unit becomes a corpse in state 4 that removes itself after its death animation. A
	 * destroyed building explodes on every footprint tile and is removed at once. Counters, AI
	 * callbacks, selection and game-over checks follow. A survivor has regeneration delayed and
	 * may retaliate, and AI villagers flee.
	 */
	public void loseHealth(GameObject attacker, int attackPoints) {
		if (ints[0] <= 0) {
			return;
		}

		int side = side();
		int attackerSide = attacker == null ? -1 : attacker.side();

		// Off-screen attack warning for the human side, limited by a 100-tick world countdown.
		if (side == gameWorld.humanSide && !isOnScreen(false)) {
			if (gameWorld.messageAttackCountdown == 0 && attacker != null) {
				gameWorld.messageAttackCountdown = 100;
				gameWorld.message(Engine.getText(142), this);
			}
		}

		ints[0] -= attackPoints;

		// Buildings and stopped units rouse nearby allies.
		if (type == 3 || state == 1) {
			alarm();
		}

		if (ints[0] <= 0) {
			if (type != 3) {
				if (type == 2) {
					gameWorld.nUnits[side]--;
					gameWorld.deselectUnit(this);

					// booleans[2] marks death and is read by isAlive; the object stays in the
					// world to play the death animation.
					booleans[2] = true;
					stop();
					setSprite(GameWorld.UNIT_SPRITE_DEATHS[bytes[12]], side);
					startAnimation(Engine.rndPositive(2));
					state = 4;
				}
			}

			if (side == gameWorld.humanSide) {
				if (type == 2) {
					gameWorld.statistics[4]++;
				} else {
					gameWorld.statistics[5]++;
				}
			} else {
				if (type == 2) {
					if (attackerSide == gameWorld.humanSide) {
						gameWorld.statistics[2]++;
					}

					gameWorld.ais[side].unitKilled(this);
				} else {
					if (attackerSide == gameWorld.humanSide) {
						gameWorld.statistics[3]++;
					}

					gameWorld.ais[side].buildingDestroyed(this);
				}
			}

			// Captured before removal so selection info can be cleared afterwards.
			boolean isSelectedObject = gameWorld.getEntityAt(gameWorld.cursor.row, gameWorld.cursor.col) == this;

			if (type == 2) {
				// Frees the tile this unit claimed, and below its crowd count.
				if (bytes[14] != -1) {
					gameWorld.setTileProperty(TILE_PROPERTY_BLOCKED_MASK, TILE_PROPERTY_BLOCKED_SHIFT, bytes[14], bytes[15], 0, false);
				}

				if (side == gameWorld.humanSide) {
					gameWorld.nUnitsPerType[bytes[12]]--;
				}
				gameWorld.addHousing(side, -1);

				if (bytes[23] != -1) {
					gameWorld.addTileProperty(TILE_PROPERTY_N_UNITS_MASK, TILE_PROPERTY_N_UNITS_SHIFT, bytes[23], bytes[24], -1);
				}

				if (isSameTeamAs(gameWorld.humanSide)) {
					gameWorld.explore(row, col, GameWorld.UNIT_VIEW_DISTANCE[bytes[12]], false);
				}

				removeWhenAnimationWrapped = true;

				if (getAttackCategory() == 2) {
					GameObject.createExplosion(x >> 8, y >> 8, false, true, 1);
				}
			} else {
				byte[] buildingTiles = gameWorld.getBuildingTiles(side, bytes[4]);

				for (int i = 0; i < buildingTiles.length; i += 3) {
					int curRow = row + buildingTiles[i];
					int curCol = col + buildingTiles[i + 1];

					GameObject.createExplosion(curCol * 48, curRow * 48, false, false, 0);
				}

				removeObject();
				// Called before getEntity so the town center search runs on the updated object
				// list.
				gameWorld.removeObjects();

				if (bytes[4] == 1) {
					boolean hasTownCenter = gameWorld.getEntity(3, 1, side) != null;

					gameWorld.hasTownCenter[side] = hasTownCenter;

					if (gameWorld.showBuildingPanel && gameWorld.selectedBuildingType == 0 && !hasTownCenter) {
						gameWorld.refreshBuildingPanel();
					}
				}
			}

			if (isSelectedObject) {
				gameWorld.clearSelectionInfo();
				gameWorld.updateCursorEdges();
			}
			gameWorld.checkGameOver();

			// A death event fails the scenario: the cursor jumps here, pending events are replaced
			// by that text, and game over starts in 40 ticks.
			if (ints[1] != -1) {
				gameWorld.cursor.setRow(row);
				gameWorld.cursor.setCol(col);
				gameWorld.updateCursorEdges();
				gameWorld.failLatestObjective();
				gameWorld.currentEvent = null;
				gameWorld.eventQueue.removeAllElements();
				gameWorld.eventQueue.addElement(new short[] { EVENT_TEXT, (short)ints[1], TEXT_TYPE_DIALOG });
				gameWorld.playerWon = false;
				gameWorld.gameOverCountdown = 40;
			}
		} else {
			bytes[1] = 50;
			bytes[2] = 100;

			if (type == 2) { // unit.
				// Retaliates unless following a player move order or unable to attack. It switches
				// only when it has no target, the target cannot fight back, or a unit attacker
				// competes with a building target.
				if (!booleans[3] && canAttack()) { // not moving by player order.
					if (objects[0] == null || !objects[0].canAttack() || (attacker.type == 2 && objects[0].type == 3)) { // current target is less relevant.
						interact(attacker.row, attacker.col, attacker);
					}
				}
			} else if (type == 3) { // building.
				if (side != gameWorld.humanSide) {
					gameWorld.ais[side].buildingAttacked(attacker);
				}
			}

			// AI villagers drop gathering and move to a tile found by searching in the direction
			// from the attacker toward this unit.
			if (side != gameWorld.humanSide && isUnitType(0)) { // villager.
				if (attacker != null) {
					if (state == 3) {
						clearInteractionTile();
						bytes[19] = -1;
						stop();
					}

					int[] coor = gameWorld.getTileSpiral(row, col, 0, GameWorld.getDirection(attacker.row, attacker.col, row, col), 48, null);

					if (coor != null) {
						move(coor[0], coor[1], false);
					}
				}
			}
		}
	}

	/**
	 * Buildings are category 3; units read their table.
	 */
	public int getAttackCategory() {
		return type == 3 ? 3 : GameWorld.UNIT_ATTACK_CATEGORY[bytes[12]];
	}

	public boolean isUnitType(int unitType) {
		return type == 2 && bytes[12] == unitType;
	}

	/**
	 * ints[4] is -1 for ordinary units, as set in createUnit.
	 */
	public boolean isExplorer() {
		return type == 2 && ints[4] != -1;
	}

	public boolean isAlive() {
		return !booleans[2];
	}

	/**
	 * Recursively adds own units within 2 tiles to the selection, so a chain of units joins, and
	 * each added unit expands from itself. Villagers join only villagers with the same gathering
	 * status, non-villagers only non-villagers, and sameUnitTypeOnly restricts matches to the
	 * exact type. Already selected units are skipped, which ends the recursion. Returns whether
	 * this call added anyone directly.
	 */
	public boolean expandSelection(boolean sameUnitTypeOnly) {
		boolean expand = false;

		boolean isVillager = bytes[12] == 0;
		boolean isGathering = bytes[19] != -1;
		GameObject[] units = gameWorld.units[side()];

		// search for friendly units nearby.
		for (int i = 0; i < units.length; i++) {
			GameObject gameObject = units[i];

			if (gameObject != null) {
				if (gameObject != this && gameObject.isAlive()) {
					if (gameObject.isWithinTiles(this, 2)) {
						if (!gameWorld.isUnitSelected(gameObject)) {
							// compare villager and gathering status.
							boolean otherIsVillager = gameObject.bytes[12] == 0;
							boolean otherIsGathering = gameObject.bytes[19] != -1;

							if (!sameUnitTypeOnly || gameObject.bytes[12] == bytes[12]) {
								if (isVillager == otherIsVillager) {
									if (!isVillager || isGathering == otherIsGathering) {
										if (gameWorld.addUnitToSelection(gameObject)) {
											gameObject.expandSelection(sameUnitTypeOnly);

											expand = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return expand;
	}

	/**
	 * Every own unit within 2 tiles that can attack, is alive and is free turns on its own closest
	 * enemy; busy or player-ordered units are left alone.
	 */
	public void alarm() {
		GameObject[] friendlyUnits = gameWorld.units[side()];

		for (int i = 0; i < friendlyUnits.length; i++) {
			GameObject friendlyUnit = friendlyUnits[i];

			if (friendlyUnit != null && friendlyUnit != this) {
				if (friendlyUnit.isWithinTiles(this, 2)) {
					if (friendlyUnit.canAttack()) {
						if (friendlyUnit.isAlive()) {
							if (friendlyUnit.isFree()) { // unit not busy attacking, or command-order.
								GameObject friendlyUnitTarget = friendlyUnit.getClosestEnemyObject();

								if (friendlyUnitTarget != null) {
									friendlyUnit.interact(friendlyUnitTarget.row, friendlyUnitTarget.col, friendlyUnitTarget);
								}
							}
						}
					}
				}
			}
		}
	}

	public void order(int row, int col) {
		order(row, col, false);
	}

	/**
	 * Entry point for commands. It drops any interaction and gathered resource, clears the forced
	 * speed for non-player orders, then interacts with a harvestable tile (villagers) or an enemy
	 * entity, or else moves. Human player orders also get feedback: a cursor blink when the target
	 * is known to the player, otherwise a move marker.
	 */
	public void order(int row, int col, boolean isPlayerOrder) {
		// Dead units ignore orders.
		if (type == 2 && !isAlive()) {
			return;
		}

		// interruption.
		clearInteractionTile();
		bytes[19] = -1;

		if (!isPlayerOrder) {
			ints[2] = 0;
		}

		boolean tileVisible = gameWorld.isTileProperty(TILE_PROPERTY_VISIBLE_MASK, TILE_PROPERTY_VISIBLE_SHIFT, row, col);
		GameObject moveDestinationObject = gameWorld.getEntityAt(row, col);
		boolean villagerCanHarvestTile = bytes[12] == 0 && gameWorld.isTileSettlerInteractable(row, col);

		if (villagerCanHarvestTile || (moveDestinationObject != null && canInteractWith(moveDestinationObject))) {
			interact(row, col, moveDestinationObject);

			if (isPlayerOrder) {
				if (isSide(gameWorld.humanSide)) {
					boolean tileExplored = gameWorld.isTileProperty(TILE_PROPERTY_EXPLORED_MASK, TILE_PROPERTY_EXPLORED_SHIFT, row, col);

					// Interact feedback only when the target is known: an explored empty tile, a
					// unit on a visible tile, or an explored building tile.
					if (moveDestinationObject == null && tileExplored || (moveDestinationObject != null && moveDestinationObject.type == 2 && tileVisible)
							|| (moveDestinationObject != null && moveDestinationObject.type == 3 && tileExplored && gameWorld.isTileBuilding(row, col, true))) {
						interactFeedback();
					} else {
						moveFeedback(row, col);
					}
				}
			}
		} else {
			move(row, col, true);

			if (isPlayerOrder) {
				booleans[3] = true;
			}

			if (isPlayerOrder) {
				if (isSide(gameWorld.humanSide)) {
					moveFeedback(row, col);
				}
			}
		}
	}

	/**
	 * Reuses the single world marker: it is removed, moved and restarted, so only one marker
	 * shows.
	 */
	public void moveFeedback(int row, int col) {
		gameWorld.removeObject(gameWorld.marker);

		gameWorld.marker.setTile(row, col);
		gameWorld.marker.startAnimation(SPRITE_ANIMATION_ONCE);
		gameWorld.addObject(gameWorld.marker);
	}

	public void interactFeedback() {
		gameWorld.blinkCursor(1, 4);
	}

	/**
	 * Halts the unit and decides what comes next. Unless waypoints remain, the player-order flag
	 * is cleared. If another unit holds this tile, the unit retries its interaction or steps to a
	 * nearby free tile. Otherwise it starts interacting (state 3) when the interaction tile is in
	 * range, or schedules a scan in 30 ticks. When it stays, it claims the tile in bytes[14..15]
	 * and marks it blocked; damaged units start regeneration.
	 */
	public void stop() {
		state = 1;

		// Read before the path is cleared; pending waypoints skip the arrival logic below.
		boolean hasWaypoints = ints2[1] != null;

		ints2[0] = null; // clear path.
		xVel = yVel = 0; // reset speed.
		setMovementAnimation();

		boolean onOccupied = false;

		if (!hasWaypoints) {
			if (booleans[3]) {
				booleans[3] = false;
			}

			if (occupiedByOtherUnit()) {
				onOccupied = true;

				// check if has intended interacting tile.
				if (bytes[16] != -1) {
					interact(bytes[16], bytes[17], null); // seek interaction.
				} else {
					int[] coor = gameWorld.getTileSpiral(row, col, 1, -1, 48, null);

					if (coor != null) {
						move(coor[0], coor[1], false); // seek free space.
					}
				}
			} else {
				// define interaction point.
				if (bytes[16] != -1) { // has.
					if (!isAlive()) {
						clearInteractionTile();
					} else {
						if (isWithinTiles(bytes[16], bytes[17], GameWorld.UNIT_INTERACTION_RANGE[bytes[12]])) { // within range.
							turn(GameWorld.getStraightDirection(row, col, bytes[16], bytes[17]));
							// Combat units get their interact animation from attack; only
							// non-combat units set it here.
							if (getAttackPoints() == 0) { // non-combat unit.
								setInteractAnimation();
							}

							state = 3;
						}
					}
				} else { // doesn't have.
					bytes[3] = 30;
				}
			}
		}

		if (!onOccupied) {
			bytes[14] = (byte)row;
			bytes[15] = (byte)col;
			gameWorld.setTileProperty(TILE_PROPERTY_BLOCKED_MASK, TILE_PROPERTY_BLOCKED_SHIFT, row, col, 1, false);
		}

		if (ints[0] < getHitPoints()) {
			bytes[2] = 100;
		}
	}

	/**
	 * Starts a walk to (row, col). With applyOffsets and the unit selected, its formation slot
	 * adds an offset so a group spreads out; table 1 serves selections of up to 15 units, table 2
	 * larger ones. The route is split into waypoints and a path to the first is requested; setPath
	 * receives it and requests the next.
	 */
	public void move(int row, int col, boolean applyOffsets) {
		// stop first claims the current tile and sets state 1, so setPath can release that tile
		// when the path arrives.
		if (state != 1) {
			stop();
		}

		byte[][] formationOffsets = gameWorld.selectedUnits[side()].size() <= 15 ? gameWorld.formationOffsets1 : gameWorld.formationOffsets2;
		int index = applyOffsets ? gameWorld.getSelectionIndex(this) : -1;

		int movingRow = row + (index == -1 ? 0 : formationOffsets[bytes[13]][2 * index]);
		int movingCol = col + (index == -1 ? 0 : formationOffsets[bytes[13]][2 * index + 1]);
		int[] wayPoints = getWayPoints(this.row, this.col, movingRow, movingCol);

		ints2[0] = null; // clear path.
		ints2[1] = wayPoints; // set waypoints.
		bytes[11] = 0; // reset waypoint index.

		gameWorld.requestPath(this, this.row, this.col, wayPoints[0], wayPoints[1]);
	}

	/**
	 * Records the interaction tile and target, then chooses where to stand. A building is first
	 * reduced to its nearest footprint tile. A ranged unit facing an object stops at once if in
	 * range, or otherwise walks toward the object; buildings use the closest adjacent tile, and
	 * anything else the best free neighbour. With no spot, a unit with no claimed tile searches
	 * around the target, and otherwise gives up via stopped.
	 */
	public void interact(int row, int col, GameObject object) {
		if (object != null && object.type == 3) {
			int[] coor = gameWorld.getClosestBuildingTile(this, object, false);

			row = coor[0];
			col = coor[1];
		}

		bytes[16] = (byte)row;
		bytes[17] = (byte)col;
		if (object != null) {
			objects[0] = object;
		}

		// Remembers the resource type so scan can find more of it later.
		if (gameWorld.isTileResource(row, col)) {
			bytes[19] = (byte)Engine.getMapping(GameWorld.TILE_TO_RESOURCE_MAPPING, gameWorld.getTile(row, col));
		}

		int[] coor = null;

		if (object != null && GameWorld.UNIT_INTERACTION_RANGE[bytes[12]] > 1) { // ranged enemy.
			if (checkRangedAttack(object)) {
				return;
			}

			coor = new int[] { row, col };
		} else {
			if (object != null && object.type == 3) { // building.
				coor = gameWorld.getClosestBuildingTile(this, object, true);
			} else { // other cases.
				coor = findInteractionSlot(row, col);
			}
		}

		if (coor == null || coor[0] == -1 || coor[1] == -1) {
			if (bytes[14] == -1) {
				// try to find the closest free point to interact from.
				int[] interactionSpot = gameWorld.getTileSpiral(row, col, 1, -1, 48, null);

				if (interactionSpot != null) {
					move(interactionSpot[0], interactionSpot[1], false);
				} else {
					stopped();
				}
			} else {
				stopped();
			}
		} else {
			move(coor[0], coor[1], false);
		}
	}

	/**
	 * Villagers look for new work through scan; other units drop the interaction and stop.
	 */
	public void stopped() {
		if (bytes[12] == 0) {
			scan(false);
		} else {
			clearInteractionTile();
			stop();
		}
	}

	/**
	 * Two-stage attack. Stage 1 resets a unit's cooldown, arms bytes[25] with its delay and plays
	 * the interact animation; buildings and ranged units other than type 3 and artillery also show
	 * fire and barrel smoke. Stage 2 computes and applies damage. With no delay, and always for
	 * buildings, stage 2 follows at once; otherwise tickState calls it when bytes[25] runs out. An
	 * invalid target makes units drop the interaction and stop.
	 */
	public void attack(GameObject target, int attackStage) {
		if (attackStage == ATTACK_STAGE_1 && type == 2) {
			ints[3] = getInteractInterval();
		}
		if (target != null && !target.booleans[0] && !(target.type == 2 && !target.isAlive())) {
			if (attackStage == ATTACK_STAGE_1) {
				if (type == 2) {
					bytes[25] = GameWorld.UNIT_INTERACTION_DELAY[bytes[12]];
				}

				if (target != null && !target.booleans[0] && type == 2) {
					setInteractAnimation();
				}

				if (type == 3 || (GameWorld.UNIT_INTERACTION_RANGE[bytes[12]] > 1 && !isUnitType(3) && getAttackCategory() != 2)) {
					if (type == 2) {
						spawnWeaponFire(true);
					}

					spawnBarrelSmoke(target);
				}
			}

			if (attackStage == ATTACK_STAGE_2) {
				// Buildings use splash radius 1 and spread 2; units read their tables.
				byte attackRadius = type == 2 ? GameWorld.UNIT_ATTACK_SPLASH_DAMAGE[bytes[12]] : 1;
				int attackPoints = getAttackPoints();
				byte attackPointsSpread = type == 2 ? GameWorld.UNIT_ATTACK_POINTS_SPREAD[bytes[12]] : 2;

				int damage = attackPoints;

				if (type == 2) {
					boolean isStrongAgainst = false;

					if (GameWorld.UNIT_STRONG_AGAINST[bytes[12]] != null) {
						if (target.type == 2) {
							int targetAttackCategory = target.getAttackCategory();

							isStrongAgainst = Engine.getIndexInArray(GameWorld.UNIT_STRONG_AGAINST[bytes[12]], targetAttackCategory) != -1;
						} else {
							isStrongAgainst = Engine.getIndexInArray(GameWorld.UNIT_STRONG_AGAINST[bytes[12]], 3) != -1;
						}
					}

					// Triple damage against listed categories: 12 becomes 36.
					if (isStrongAgainst) {
						damage = damage * 300 / 100;
					}
				}

				if (attackPointsSpread > 0) {
					damage += Engine.rnd(attackPointsSpread);
				}

				// Splash hits enemy units near the target with the base attack points, not the
				// boosted damage, divided by twice their distance and by at least 1: full damage
				// on the same tile, half at distance 1, a quarter at 2.
				if (attackRadius > 0) {
					for (int i = 0; i < Engine.gameCurrentNSides; i++) {
						if (!isSameTeamAs(i)) {
							GameObject[] objectsPerSide = gameWorld.units[i];

							for (int j = 0; j < objectsPerSide.length; j++) {
								GameObject gameObject = objectsPerSide[j];

								if (gameObject != null && gameObject != target && gameObject.isAlive() && !gameObject.booleans[0]) {
									if (gameObject.isWithinTiles(target, attackRadius)) {
										gameObject.loseHealth(this, attackPoints / Math.max(1, target.getDistance(gameObject) * 2));
									}
								}
							}
						}
					}
				}

				target.loseHealth(this, damage);

				// Artillery shows its flash and smoke at impact and keeps smoking for two thirds
				// of its interval through bytes[26].
				if (type == 2 && getAttackCategory() == 2) {
					spawnWeaponFire(false);
					spawnBarrelSmoke(target);
					bytes[26] = (byte)(2 * GameWorld.UNIT_INTERACTION_INTERVAL[bytes[12]] / 3);
				}

				// Buildings, artillery and unit type 3 leave an explosion at the target;
				// multi-tile buildings shift it one tile on each axis, plus jitter.
				if (type == 3 || getAttackCategory() == 2 || bytes[12] == 3) {
					int explosionX = target.col * 48;
					int explosionY = target.row * 48;

					if (target.type == 3) {
						if (target.getBuildingTiles().length > 3) {
							explosionX += 48;
							explosionY += 48;
						}

						explosionX += Engine.rnd(24);
						explosionY += Engine.rnd(24);
					} else {
						explosionX += Engine.rnd(12);
						explosionY += Engine.rnd(12);
					}

					// arrow is true for artillery, selecting explosion sequence 0 and more debris.
					boolean arrow = getAttackCategory() == 2;

					GameObject.createExplosion(explosionX, explosionY, arrow, false, arrow ? 0 : 1);
				}
			}

			// Units with an interaction delay strike when the countdown ends.
			if (type == 3 || bytes[25] == 0) {
				if (attackStage == ATTACK_STAGE_1) {
					attack(target, ATTACK_STAGE_2);
				}
			}
		} else {
			if (type == 2) {
				clearInteractionTile();
				stop();
			}
		}
	}

	/**
	 * Puffs drift along the firing direction at about 2 pixels per tick per axis, plus jitter.
	 * Units start at their fire offset. Buildings start 90 pixels up, pushed 25 pixels from the
	 * anchor tile for one-tile footprints, or 49 pixels from the next diagonal tile for larger
	 * ones. Unit type 7 emits 8 puffs in random palettes instead of 3.
	 */
	public void spawnBarrelSmoke(GameObject target) {
		int direction = type == 2 ? bytes[18] : GameWorld.getStraightDirection(row, col, target.row, target.col);
		byte yDir = GameWorld.DIRECTION_OFFSETS[2 * direction];
		byte xDir = GameWorld.DIRECTION_OFFSETS[2 * direction + 1];

		int x = 0;
		int y = 0;
		int z = 0;

		if (type == 3) {
			int bx;
			int by;
			int off;

			if (this.getBuildingTiles().length == 3) {
				bx = col * 48;
				by = row * 48;
				off = 25;
			} else {
				bx = (col + 1) * 48;
				by = (row + 1) * 48;
				off = 49;
			}

			z = 90 << 8;

			x = bx + xDir * off;
			y = by + yDir * off;
		} else {
			byte[] offs = getFireOffsets(direction);

			x = (this.x >> 8) + offs[0];
			y = (this.y >> 8) + offs[1];
			z = offs[2] << 8;
		}

		int amount = isUnitType(7) ? 8 : 3;

		for (int i = 0; i < amount; i++) {
			int xVel = (xDir * 2 << 8) + Engine.rnd(128);
			int yVel = (yDir * 2 << 8) + Engine.rnd(128);
			int zVel = Engine.rnd(128);
			int paletteIndex = isUnitType(7) ? Engine.rndPositive(2) : 0;

			gameWorld.addObject(GameObject.createSmoke(x + Engine.rnd(2), y + Engine.rnd(2), xVel, yVel, zVel, z, 2, paletteIndex));
		}
	}

	public byte[] getBuildingTiles() {
		return gameWorld.getBuildingTiles(side(), bytes[4]);
	}

	/**
	 * Splits the straight line from start to goal into maxSegments equal steps, with the count
	 * taken from the larger axis distance through Engine.div with 49152. Each intermediate point
	 * is snapped to a tile and moved to a nearby walkable tile if needed. The goal, itself moved
	 * off unwalkable ground, is the last pair, and short moves give a single pair. The result is a
	 * flat (row, col) array for move and setPath.
	 */
	public int[] getWayPoints(int fromRow, int fromCol, int toRow, int toCol) {
		if (!gameWorld.isTileWalkable(toRow, toCol)) {
			int[] coor = gameWorld.getTileSpiral(toRow, toCol, 0, -1, 48, null);

			if (coor != null) {
				toRow = coor[0];
				toCol = coor[1];
			}
		}

		int fromX = fromCol * 48 << 8;
		int fromY = fromRow * 48 << 8;
		int toX = toCol * 48 << 8;
		int toY = toRow * 48 << 8;

		int xDif = toX - fromX;
		int yDif = toY - fromY;
		int maximumDif = Math.max(Math.abs(xDif), Math.abs(yDif));
		int maxSegments = Engine.div(maximumDif, 49152) >> 8;

		int[] coors = null;

		if (maxSegments > 0) {
			coors = new int[maxSegments * 2];

			int xSegment = xDif / maxSegments;
			int ySegment = yDif / maxSegments;
			int x2 = fromX;
			int y2 = fromY;

			// ideal points excluding starting and ending point.
			for (int i = 0; i < coors.length - 2; i += 2) {
				x2 += xSegment;
				y2 += ySegment;

				int row = gameWorld.getRow(y2);
				int col = gameWorld.getCol(x2);

				if (!gameWorld.isTileWalkable(row, col)) {
					// try to find the closest free point.
					int[] coor = gameWorld.getTileSpiral(row, col, 0, -1, 500, null);

					if (coor != null) {
						row = coor[0];
						col = coor[1];
					}
				}

				coors[i] = row;
				coors[i + 1] = col;
			}

			// append ending point.
			coors[coors.length - 2] = toRow;
			coors[coors.length - 1] = toCol;
		} else {
			coors = new int[] { toRow, toCol };
		}

		return coors;
	}

	/**
	 * Sets the facing and refreshes the walk or idle animation.
	 */
	public void turn(int direction) {
		bytes[18] = (byte)direction;
		setMovementAnimation();
	}

	/**
	 * Only combat-capable objects target non-allies through order.
	 */
	public boolean canInteractWith(GameObject gameObject) {
		return getAttackPoints() > 0 && !isSameTeamAs(gameObject);
	}

	/**
	 * Villagers are free when not gathering and other units when they have no interaction tile,
	 * but neither while following a player move order. Buildings are always free.
	 */
	public boolean isFree() {
		if (type == 2) { // unit.
			return ((isUnitType(0) && bytes[19] == -1) || (!isUnitType(0) && bytes[16] == -1)) && !booleans[3];
		} else {
			return true;
		}
	}

	/**
	 * Projects the position to isometric screen space and tests the sprite or building bounds.
	 * Effects and text count as visible unless checkForSprite asks for a real test. Buildings use
	 * a box one or two tiles wide, raised by their height.
	 */
	public boolean isOnScreen(boolean checkForSprite) {
		if (!checkForSprite && (type == 6 || type == 5)) {
			return true;
		}

		if (type == 3) {
			int[] coor = gameWorld.logicToIsometric(x >> 8, y >> 8, gameWorld.tileWidthIsometric, gameWorld.tileHeightIsometric);
			byte[] buildingTiles = gameWorld.getBuildingTiles(side(), bytes[4]);
			int height = getBuildingHeight();

			if (buildingTiles.length == 3) {
				return gameWorld.isRectOnScreen(coor[0] - gameWorld.tileWidthIsometric / 2, coor[1] - height, gameWorld.tileWidthIsometric, height + gameWorld.tileHeightIsometric);
			}

			return gameWorld.isRectOnScreen(coor[0] - gameWorld.tileWidthIsometric, coor[1] - height, 2 * gameWorld.tileWidthIsometric, height + 2 * gameWorld.tileHeightIsometric);
		} else {
			int[] coor = gameWorld.logicToIsometric((x >> 8) + 24, (y >> 8) + 24, gameWorld.tileWidthIsometric, gameWorld.tileHeightIsometric);

			return gameWorld.isRectOnScreen(coor[0] + GameWorld.spriteOffsets[spriteId][0], coor[1] + GameWorld.spriteOffsets[spriteId][1], GameWorld.spriteImages[spriteId][0][0].width, GameWorld.spriteImages[spriteId][0][0].height);
		}
	}

	public int getBuildingHeight() {
		return gameWorld.BUILDING_HEIGHT[bytes[4]];
	}

	/**
	 * The target is cleared only when an interaction tile is set.
	 */
	public void clearInteractionTile() {
		if (bytes[16] != -1) {
			bytes[16] = bytes[17] = -1;
			objects[0] = null;
		}
	}

	/**
	 * Picks the tile in the 3x3 block around the target, including the target tile, that is
	 * walkable and unblocked, or is this unit's own claimed tile, and is nearest to the unit by
	 * row plus column distance. Ties go to the first tile in row order. Returns null when none
	 * qualifies.
	 */
	public int[] findInteractionSlot(int targetRow, int targetCol) {
		int minDistance = Integer.MAX_VALUE;
		int minRow = -1;
		int minCol = -1;

		for (int i = targetRow - 1; i <= targetRow + 1; i++) {
			for (int j = targetCol - 1; j <= targetCol + 1; j++) {
				if ((i == bytes[14] && j == bytes[15])
						|| (gameWorld.isTileWalkable(i, j) && !gameWorld.isTileProperty(TILE_PROPERTY_BLOCKED_MASK, TILE_PROPERTY_BLOCKED_SHIFT, i, j))) {
					int distance = Math.abs(row - i) + Math.abs(col - j);

					if (distance < minDistance) {
						minDistance = distance;
						minRow = i;
						minCol = j;
					}
				}
			}
		}

		if (minRow == -1) {
			return null;
		}

		return new int[] { minRow, minCol };
	}

	/**
	 * Begins a step: the tile goes into bytes[4..5] and the unit faces it. If the step after it
	 * keeps the same direction, updateUnitSpeed may keep full speed on the axes that continue
	 * instead of slowing to land exactly: directions 6 and 2 keep horizontal speed, 0 and 4
	 * vertical speed, and diagonals both.
	 */
	public void moveToNext(int toRow, int toCol) {
		// update logical position.
		bytes[4] = (byte)toRow;
		bytes[5] = (byte)toCol;
		bytes[18] = (byte)GameWorld.getStraightDirection(row, col, toRow, toCol);

		setMovementAnimation();

		int[] path = ints2[0];

		// interruption mode.
		booleans[4] = false;
		booleans[5] = false;

		// Only when another step follows: with 5 steps, index 3 checks step 4, and at index 4
		// nothing is checked.
		if (bytes[10] <= (path.length / 2) - 2) {
			int index = bytes[10] + 1;
			int nextToRow = path[2 * index];
			int nextToCol = path[2 * index + 1];
			int directionBefore = GameWorld.getDirection(row, col, toRow, toCol);
			int directionAfter = GameWorld.getDirection(toRow, toCol, nextToRow, nextToCol);

			if (directionBefore == directionAfter) {
				if (directionBefore == 6 || directionBefore == 2) {
					booleans[4] = true; // keep full horizontal speed.
				} else if (directionBefore == 0 || directionBefore == 4) {
					booleans[5] = true; // keep full vertical speed.
				} else {
					booleans[4] = booleans[5] = true; // keep full speed on both axes.
				}
			}
		}
	}

	/**
	 * Receives a tile path, as flat (row, col) pairs, requested by move. A part path extends the
	 * current one, while a fresh one replaces it and resets the step index. While waypoints
	 * remain, the next leg is requested from this path's end; after the last, the end becomes the
	 * destination in bytes[8..9]. The unit is then marked walking and its claimed tile freed. A
	 * fresh path begins its first step and leaves its old crowd count.
	 */
	public void setPath(int[] tilePath, boolean isPartOfPath) {
		if (!isAlive()) {
			return;
		}

		boolean wasMoving = false;

		if (isPartOfPath && ints2[0] != null) { // append to path.
			wasMoving = true;

			int[] newPath = new int[ints2[0].length + tilePath.length];

			System.arraycopy(ints2[0], 0, newPath, 0, ints2[0].length);
			System.arraycopy(tilePath, 0, newPath, ints2[0].length, tilePath.length);

			tilePath = ints2[0] = newPath;
		} else {
			ints2[0] = tilePath; // assign BFS path.
			bytes[10] = 0; // reset tile index.
		}

		if (ints2[1] != null) { // was indicated for further moving to a specific point.
			int row = tilePath[tilePath.length - 2];
			int col = tilePath[tilePath.length - 1];
			int nWaypoints = ints2[1].length / 2;

			// bytes[11] indexes waypoints, and each received path completes one leg.
			bytes[11]++;

			if (bytes[11] < nWaypoints) { // not reached last one yet.
				int nextWaypointRow = ints2[1][2 * bytes[11]];
				int nextWaypointCol = ints2[1][2 * bytes[11] + 1];

				gameWorld.requestPath(this, row, col, nextWaypointRow, nextWaypointCol);
			} else { // completed indication.
				ints2[1] = null;
				bytes[8] = (byte)row;
				bytes[9] = (byte)col;
			}
		}

		if (state != 2) {
			state = 2;

			if (bytes[14] != -1) {
				// row and col here are the unit's own fields: the tile it claimed in stop.
				gameWorld.setTileProperty(TILE_PROPERTY_BLOCKED_MASK, TILE_PROPERTY_BLOCKED_SHIFT, row, col, 0, false);
				bytes[14] = bytes[15] = -1;
			}

			setMovementAnimation();
		}

		if (!wasMoving) { // first.
			moveToNext(tilePath[0], tilePath[1]);

			if (bytes[23] != -1) {
				gameWorld.addTileProperty(TILE_PROPERTY_N_UNITS_MASK, TILE_PROPERTY_N_UNITS_SHIFT, bytes[23], bytes[24], -1);
				bytes[23] = -1;
				bytes[24] = -1;
			}
		}

		checkTileOffsets();
	}

	/**
	 * Runs on arriving at a step. Past the last step the unit stops. An unwalkable next step
	 * re-orders toward the destination, which plans again. A blocked destination either retries
	 * the interaction or stops short. AI combat units without a target scan while walking, ranged
	 * units check whether their target is already in range, and ensureTarget follows a moving unit
	 * target.
	 */
	public void nextPathStep() {
		int[] path = ints2[0];

		bytes[10]++; // move on to new index on path.

		int pathLen = path.length / 2;

		// A 3-step path stops when the index reaches 3.
		if (bytes[10] > pathLen - 1) { // path completed.
			stop();
		} else {
			int nextRow = path[2 * bytes[10]];
			int nextCol = path[2 * bytes[10] + 1];

			if (!gameWorld.isTileWalkable(nextRow, nextCol)) {
				order(bytes[8], bytes[9]);
			} else {
				// check for completion.
				if (nextRow == bytes[8] && nextCol == bytes[9]) { // destination reached.
					if (gameWorld.isTileProperty(TILE_PROPERTY_BLOCKED_MASK, TILE_PROPERTY_BLOCKED_SHIFT, nextRow, nextCol, false)) {
						// check if has intended interacting tile.
						if (bytes[16] != -1) {
							order(bytes[16], bytes[17]); // seek interaction.
						} else {
							stop();
						}
					} else {
						moveToNext(nextRow, nextCol);
					}
				} else {
					moveToNext(nextRow, nextCol);
				}
			}

			// check for enemy nearby.
			if (booleans[1] && !isUnitType(0) && objects[0] == null) {
				scan(false);
			}
		}

		if (objects[0] != null && GameWorld.UNIT_INTERACTION_RANGE[bytes[12]] > 1) { // enemy, ranged.
			checkRangedAttack(objects[0]);
		}

		ensureTarget();
	}

	/**
	 * Returns false after re-planning when a unit target has left the interaction tile; buildings
	 * and a missing target always pass.
	 */
	public boolean ensureTarget() {
		GameObject target = objects[0];

		if (target != null && target.type == 2) {
			if (bytes[16] != target.row || bytes[17] != target.col) {
				interact(target.row, target.col, target);
				return false;
			}
		}

		return true;
	}

	/**
	 * The tile is blocked, but not by this unit's own claim in bytes[14..15].
	 */
	public boolean occupiedByOtherUnit() {
		return gameWorld.isTileProperty(TILE_PROPERTY_BLOCKED_MASK, TILE_PROPERTY_BLOCKED_SHIFT, row, col, false) && (row != bytes[14] || col != bytes[15]);
	}

	/**
	 * In range, the unit stops to shoot if its tile is free, or else steps to a nearby free tile.
	 * Returns true when it acted, so interact skips path planning.
	 */
	public boolean checkRangedAttack(GameObject gameObject) {
		if (gameObject != null && isWithinTiles(gameObject, GameWorld.UNIT_INTERACTION_RANGE[bytes[12]])) {
			if (!occupiedByOtherUnit()) {
				stop();
				return true;
			} else {
				int[] coor = gameWorld.getTileSpiral(row, col, 1, -1, 48, null);

				if (coor != null) {
					move(coor[0], coor[1], false);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Facings 0, 2, 4 and 6 map to idle sequences 2, 1, 3, 0 or walking sequences 6, 5, 7, 4, and
	 * other facings keep the current animation. The sequence restarts only when it changes, so
	 * repeated calls do not reset frames.
	 */
	public void setMovementAnimation() {
		boolean moving = state == 2;
		int spriteAnimationIndex = -1;

		switch (bytes[18]) {
			case 0:
				spriteAnimationIndex = moving ? 6 : 2;
			break;
			case 2:
				spriteAnimationIndex = moving ? 5 : 1;
			break;
			case 4:
				spriteAnimationIndex = moving ? 7 : 3;
			break;
			case 6:
				spriteAnimationIndex = moving ? 4 : 0;
			break;
		}

		if (spriteAnimationIndex != -1 && spriteAnimationIndex != spriteAnimationSequence) {
			startAnimation(spriteAnimationIndex);
		}
	}

	/**
	 * Interact sequences 8 to 11 by facing; unlike setMovementAnimation it always restarts.
	 */
	public void setInteractAnimation() {
		int spriteAnimationIndex = -1;

		switch (bytes[18]) {
			case 0:
				spriteAnimationIndex = 10;
			break;
			case 2:
				spriteAnimationIndex = 9;
			break;
			case 4:
				spriteAnimationIndex = 11;
			break;
			case 6:
				spriteAnimationIndex = 8;
			break;
		}

		if (spriteAnimationIndex != -1) {
			startAnimation(spriteAnimationIndex);
		}
	}

	/**
	 * Draws at the isometric projection of the tile center, shifted by the caller's (x, y). Order:
	 * a selection ring for selected human units, a ground shadow for debris, the sprite (lifted by
	 * height for effects and text), then health and production bars and the side flag for
	 * buildings. Text objects draw their number with a plus sign.
	 */
	public void paint(Graphics g, int x, int y, boolean palteIndex) {
		int[] coor = gameWorld.logicToIsometric((this.x >> 8) + 24, (this.y >> 8) + 24, gameWorld.tileWidthIsometric, gameWorld.tileHeightIsometric);

		// Indicator.
		if (type == 2) {
			if (isSide(gameWorld.humanSide)) {
				if (gameWorld.isUnitSelected(this)) {
					g.setColor(0xFFFFFF);
					g.drawArc(coor[0] - gameWorld.SELECTION_CIRCLE_DIMENSIONS[0] / 2 + x, coor[1] - gameWorld.SELECTION_CIRCLE_DIMENSIONS[1] / 2 - 1 + y, gameWorld.SELECTION_CIRCLE_DIMENSIONS[0], gameWorld.SELECTION_CIRCLE_DIMENSIONS[1], 0, 360);
				}
			}
		} else if (type == 6 || type == 5) {
			if (isDebris()) {
				g.setColor(0x000000);
				g.fillArc(coor[0] - 2 + x, coor[1] - 1 + y, 4, 2, 0, 360);
			}

			// Text/particles.
			y -= ((Engine.scale(0, ints[0]) >> 8) / 2);
		}

		// Sprite.
		if (spriteId >= 0) {
			paintSprite(g, coor, x, y);
		}

		// Bars are drawn for buildings and for units that are alive or are explorers.
		if (type == 3 || (type == 2 && (ints[4] != -1 || isAlive()))) {
			int offset = -(getHeight() + 9 + Engine.scale(0, 3));

			if (type == 3 && state == 0) {
				offset -= Engine.scale(0, 3);
			}

			boolean isSelectedObject = type == 2 ? gameWorld.isUnitSelected(this) : gameWorld.selectedBuildingObject == this;

			// Health shows while recently hit or healed (bytes[1]), when the human has the unit
			// selected, when it is the selection-info object, or during construction.
			if (bytes[1] > 0 || (isSide(gameWorld.humanSide) && gameWorld.isUnitSelected(this)) || this == gameWorld.selectionInfoObject || (type == 3 && state == 0)) {
				int hp = getHitPoints();
				int barColor;

				// Red below a third, yellow below two thirds, otherwise blue: 30 of 90 is not
				// below 30, so it is yellow.
				if (ints[0] < hp / 3) {
					barColor = 0xFF0000;
				} else if (ints[0] < 2 * hp / 3) {
					barColor = 0xFFFF00;
				} else {
					barColor = 0x4D46BE;
				}
				int hpp = 100 * ints[0] / hp;

				drawBar(g, coor[0] + x, coor[1] + offset + y, hpp, barColor, isSelectedObject);
			}

			if (type == 3) {
				if (isSide(gameWorld.humanSide)) {
					if (state == 2) {
						// Production progress as a percent of the build time.
						int progress = 100 * ints[3] / ints[4];
						int extra = 0;

						if (bytes[4] == 2) {
							extra += DeviceConstants.HOUSE_HEALTH_OFFSET_Y;
						} else if (bytes[4] == 8) {
							extra += DeviceConstants.FORT_HEALTH_OFFSET_Y;
						} else if (bytes[4] == 7) {
							extra += DeviceConstants.MARKET_HEALTH_OFFSET_Y;
						}

						drawBar(g, coor[0] + x, coor[1] + 2 + 3 + offset + y + extra, progress, 0xFFFF00, isSelectedObject);
					}
				}
			}

			if (type == 3 && state != 0) { // finished.
				int side = side();
				byte[] flagOffsets = gameWorld.age[side] == 0 ? GameWorld.BUILDING_FLAG_OFFSETS_DISCOVERY : GameWorld.BUILDING_FLAG_OFFSETS_COLONIAL;

				gameWorld.flagSprite.paintSprite(g, coor, side, flagOffsets[bytes[4] * 2] + x, flagOffsets[bytes[4] * 2 + 1] + y);
			}
		} else if (type == 6) {
			FontMgr.drawString(Engine.font, g, "+" + ints[3], coor[0] + x, coor[1] + y, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	public boolean isDebris() {
		return spriteId >= 15 && spriteId <= 18;
	}

	public int getHeight() {
		return type == 2 ? GameWorld.getSpriteHeight(spriteId) : (state == 0 ? GameWorld.tileImages[0].height / 2 : getBuildingHeight());
	}

	/**
	 * 12-pixel bar centered on x: a black background, then the coloured fraction, at least 1 pixel
	 * wide so a nearly dead object still shows; 50 percent fills 6 pixels.
	 */
	public void drawBar(Graphics g, int x, int y, int hpp, int barColor, boolean isSelected) {
		x -= 6;

		// Core bar.
		g.setColor(0x000000);
		g.fillRect(x, y, 12, 2);
		g.setColor(barColor);
		g.fillRect(x, y, Math.max(1, hpp * 12 / 100), 2);

		// Selection.
		if (isSelected) {
			g.setColor(0xFFFFFF);
			g.drawRect(x - 1, y - 1, 13, 3);
		}
	}

	/**
	 * Units and buildings get the removal flag. Buildings also turn their footprint into ruins,
	 * update sight, undo the housing added at completion, close their panel and refund each queued
	 * entry: resources times count, plus reserved housing for units. Every object is then passed
	 * to gameWorld.removeObject.
	 */
	public void removeObject() {
		if (isEntity()) {
			int side = side();

			booleans[0] = true; // setToRemove

			if (type == 3) { // building.
				gameWorld.nBuildings[side]--;
				if (side == gameWorld.humanSide && state != 0) {
					gameWorld.nBuildingsPerType[bytes[4]]--;
				}

				byte[] buildingTiles = gameWorld.getBuildingTiles(side, bytes[4]);

				for (int i = 0; i < buildingTiles.length; i += 3) {
					int row = this.row + buildingTiles[i];
					int col = this.col + buildingTiles[i + 1];

					// remove flags.
					gameWorld.setTileProperty(TILE_PROPERTY_BLOCKED_MASK, TILE_PROPERTY_BLOCKED_SHIFT, row, col, 0, false);
					gameWorld.setTileProperty(TILE_PROPERTY_BUILDING_MASK, TILE_PROPERTY_BUILDING_SHIFT, row, col, 0, false);

					gameWorld.setTile(row, col, GameWorld.RUINS_RANDOM[Engine.rndPositive(GameWorld.RUINS_RANDOM.length)]);

					// A site under construction holds only the +1 visibility from placeBuilding; a
					// completed building releases its explored sight radius.
					if (isSameTeamAs(gameWorld.humanSide)) {
						if (state == 0) {
							gameWorld.addTileProperty(TILE_PROPERTY_VISIBLE_MASK, TILE_PROPERTY_VISIBLE_SHIFT, row, col, -1);
						} else {
							gameWorld.explore(row, col, GameWorld.BUILDING_VIEW_DISTANCE[bytes[4]], false);
						}
					} else {
						// resume latest mapping review.
						gameWorld.copyPerceivedTile(row, col);
					}
				}

				// update housing max (added when the building was completed).
				if (bytes[4] == 1 && state != 0) {
					gameWorld.addHousingMax(side, -10);
				} else if (bytes[4] == 2 && state != 0) {
					gameWorld.addHousingMax(side, -5);
				}

				// cancel build queue.
				if (this == gameWorld.selectedBuildingObject) {
					gameWorld.closeBuildingPanel();
				}

				int[] buildQueue = ints2[0];

				if (buildQueue != null) {
					for (int i = 0; i < buildQueue.length; i += 2) {
						int iconIndex = buildQueue[i];
						byte iconType = GameWorld.BUILD_ICON_TYPES[iconIndex];
						int amount = buildQueue[i + 1];
						short[] resources = GameWorld.BUILD_ICON_RESOURCES[iconIndex];
						short[] resourcesToAdd = new short[resources.length];

						System.arraycopy(resources, 0, resourcesToAdd, 0, resources.length);

						// multiply with units in queue.
						for (int j = 0; j < 3; j++) {
							resourcesToAdd[j] *= amount;
						}

						// restore initial resources.
						gameWorld.addResources(side, resourcesToAdd);

						if (iconType == 0) {
							gameWorld.addHousing(side, -amount);
						}
					}
				}
			}
		}

		gameWorld.removeObject(this);
	}

	/**
	 * Draw order key: the tile diagonal (row + col) at a 10-pixel offset; ties fall back to the
	 * raw x + y.
	 */
	public int getScreenValue1() {
		return getRow(10) + getCol(10);
	}

	public int getScreenValue2() {
		return x + y;
	}

	/**
	 * Returns -1 when the other object has a larger diagonal, or the same diagonal and an x + y at
	 * least as large; 1 otherwise; 0 only when both keys match.
	 */
	public int compareTo(GameObject gameObject) {
		int screenValue1 = getScreenValue1();
		int screenValue2 = getScreenValue2();
		int gameObjectScreenValue1 = gameObject.getScreenValue1();
		int gameObjectScreenValue2 = gameObject.getScreenValue2();

		if (screenValue1 == gameObjectScreenValue1 && screenValue2 == gameObjectScreenValue2) {
			return 0;
		}

		if (gameObjectScreenValue1 >= screenValue1 && (gameObjectScreenValue1 != screenValue1 || gameObjectScreenValue2 >= screenValue2)) {
			return -1;
		}

		return 1;
	}

	public void setSprite(int spriteId) {
		setSprite(spriteId, 0);
	}

	/**
	 * Resets to sequence 0 from its first frame.
	 */
	public void setSprite(int spriteId, int palette) {
		this.spriteId = spriteId;
		spritePalette = palette;

		startAnimation(0);
	}

	/**
	 * Loads the first frame's duration and re-enables animation; the sequence must exist for this
	 * sprite.
	 */
	public void startAnimation(int animationIndex) {
		spriteAnimationSequence = animationIndex;
		spriteAnimationIndex = 0;
		spriteAnimationCountdown = GameWorld.spriteAnimationDurations[spriteId][spriteAnimationSequence][0];
		animate = true;
	}

	/**
	 * Advances one frame when the countdown expires. Past the end, a loop sequence restarts at
	 * frame 0, while a one-shot sequence stays on its last frame and clears animate, which tick
	 * uses to remove self-removing effects. The countdown reloads only after a frame change, from
	 * the adjusted index.
	 */
	public void tickSprite() {
		if (spriteId >= 0) {
			boolean changedAnimationIndex = false;

			spriteAnimationCountdown--;

			if (spriteAnimationCountdown <= 0) {
				spriteAnimationIndex++;
				changedAnimationIndex = true;
			}

			if (hasAnimationWrapped()) {
				if (GameWorld.spriteAnimationTypes[spriteId][spriteAnimationSequence] == SPRITE_ANIMATION_LOOP) {
					spriteAnimationIndex = 0;
				} else {
					spriteAnimationIndex--;
					animate = false;
				}
			}

			if (changedAnimationIndex) {
				spriteAnimationCountdown = GameWorld.spriteAnimationDurations[spriteId][spriteAnimationSequence][spriteAnimationIndex];
			}
		}
	}

	/**
	 * True once the index runs past the sequence's frame list.
	 */
	public boolean hasAnimationWrapped() {
		return spriteAnimationIndex >= GameWorld.spriteAnimationSequences[spriteId][spriteAnimationSequence].length;
	}

	public void paintSprite(Graphics g, int[] coor, int x, int y) {
		paintSprite(g, coor, spritePalette, x, y);
	}

	/**
	 * Picks the image for the palette and current frame, plus the frame's draw process. For
	 * process 2 the x offset is flipped: width 20 with offset -4 becomes -16.
	 */
	public void paintSprite(Graphics g, int[] coor, int palette, int x, int y) {
		if (spriteId >= 0) {
			DeviceImage img = GameWorld.spriteImages[spriteId][palette][GameWorld.spriteAnimationSequences[spriteId][spriteAnimationSequence][spriteAnimationIndex]];
			short spriteAnimationProcess = GameWorld.spriteAnimationProcesses[spriteId][spriteAnimationSequence][spriteAnimationIndex];
			int xOff = GameWorld.spriteOffsets[spriteId][0];

			// Mirrored frames are offset from the other side.
			if (spriteAnimationProcess == 2) {
				xOff = -(img.width + xOff);
			}

			x += xOff;
			y += GameWorld.spriteOffsets[spriteId][1];

			img.drawImageAs(g, coor[0] + x, coor[1] + y, spriteAnimationProcess);
		}
	}

	/**
	 * Draws any frame without an object, passing a shade index on to drawImageAs.
	 */
	public static void paintSprite(Graphics g, int spriteId, int palette, int spriteAnimationSequence, int spriteAnimationIndex, int tileX, int tileY, int shadeIndex) {
		GameWorld.spriteImages[spriteId][palette][GameWorld.spriteAnimationSequences[spriteId][spriteAnimationSequence][spriteAnimationIndex]].drawImageAs(g, tileX, tileY, GameWorld.spriteAnimationProcesses[spriteId][spriteAnimationSequence][spriteAnimationIndex], shadeIndex);
	}
}
