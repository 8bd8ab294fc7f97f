import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public class GameWorld implements Constants {

public static byte[] N_TYPE_BYTES;

public static byte[] N_TYPE_INTS;

public static byte[] N_TYPE_INTS2;

public static byte[] N_TYPE_BOOLEANS;

public static byte[] N_TYPE_OBJECTS;

public static byte[] DIRECTION_OFFSETS;

public static short[][] UNIT_NAMES;

public static byte[][] UNIT_LEVELS;

public static short[] UNIT_BUILD_TIMES;

public static byte[] UNIT_FORMATION_PRIORITY;

public static short[] UNIT_MOVE_SPEED;

public static short[] UNIT_HIT_POINTS;

public static short[] UNIT_ATTACK_POINTS;

public static byte[] UNIT_ATTACK_POINTS_SPREAD;

public static short[] UNIT_INTERACTION_INTERVAL;

public static byte[] UNIT_INTERACTION_DELAY;

public static byte[] UNIT_ATTACK_SPLASH_DAMAGE;

public static byte[] UNIT_INTERACTION_RANGE;

public static byte[] UNIT_VIEW_DISTANCE;

public static byte[][] UNIT_STRONG_AGAINST;

public static byte[] UNIT_ATTACK_CATEGORY;

public static byte[] UNIT_PRODUCTION_STACKS;

public static byte[] UNIT_SPRITES;

public static byte[] UNIT_SPRITE_DEATHS;

public static short[] BUILDING_HIT_POINTS;

public static byte[][] BUILDING_TILES_DISCOVERY;

public static byte[][] BUILDING_TILES_COLONIAL;

public static byte[] BUILDING_EXITS;

public static byte[] BUILDING_VIEW_DISTANCE;

public static byte[] BUILDING_ATTACK_POINTS;

public static byte[][] BUILDING_PANEL_ICONS;

public static byte[] BUILD_ICON_TYPES;

public static byte[] BUILD_ICON_AGES;

public static short[][] BUILD_ICON_RESOURCES;

public static byte[] BUILDING_TYPE_TO_ATTACK_CATEGORY_MAPPING;

public static byte[] BUILD_ICON_TO_UPGRADE_LEVEL_MAPPING;

public static short[] AGE_BUILD_TIMES;

public static short[] UPGRADE_BUILD_TIMES;

public static byte[] BUILD_ICON_TO_RESOURCE_MAPPING;

public static byte[] TILE_TO_RESOURCE_MAPPING;

public static short[] TILE_RESOURCE_AMOUNT;

public static byte[] TILE_RESOURCE_TO_TILE_REGULAR_MAPPING;

public static byte[] TILE_WALKABLE;

public static byte[] TILE_UNWALKABLE;

public static short[][][] MISSIONS;

public static byte[] MISSION_MAPS;

public static byte[][] MISSION_START_AGES;

public static int[] MISSION_BUILD_ICONS;

public static int[] CURSOR_MOVEMENT_DIRECTIONS_NORMAL;

public static int[] CURSOR_MOVEMENT_DIRECTIONS_DIAGONAL;

public static byte[] CROWDED_TILE_OFFSETS;

public static byte[] MAPS_N_PLAYERS;

public static int[] LEVEL_RESOURCES;

public static byte[] CURSOR_EDGE_PAINT_OFFSETS;

public static byte[] TILE_SHEET_MAPPING;

public static byte[] BUILDING_FLAG_OFFSETS_DISCOVERY;

public static byte[] BUILDING_HEIGHT;

public static byte[] BUILDING_CHIMNEY_OFFSETS_DISCOVERY;

public static byte[] BUILDING_CHIMNEY_OFFSETS_COLONIAL;

public static byte[][] BUILDING_WINDOW_OFFSETS;

public static byte[] ARTILLERY_FIRE_OFFSETS;

public static byte[] INFANTRY_FIRE_OFFSETS;

public static byte[] CAVALRY_FIRE_OFFSETS;

public static int[][] SPRITE_RESOURCES;

public static byte[] GRASS_RANDOM;

public static byte[] GRASS_SAND_RANDOM;

public static byte[] RUINS_RANDOM;

public static byte[] RESOURCE_TILES;

public static short[] MANIPULATION_MAPPING;

public static byte[] BUILDING_FLAG_OFFSETS_COLONIAL;

public static byte[] BUILD_ICONS_MAPPING;

public static byte[] SELECTION_CIRCLE_DIMENSIONS;

public static byte[] TILE_SIZE_OFFSET;

public GameObject marker;
public GameObject[] objects;
public GameObject[][] objectsPerSide;
public GameObject[][] units;
public GameObject[][] buildings;
public GameObject flagSprite;
public byte[][] formationOffsets1;
public byte[][] formationOffsets2;
public GameObject cursor;
public AI[] ais;
public byte[] nBuildingsPerType;
public byte[] nUnitsPerType;

public static void initArrays() {
	Engine.startMemCheck("GameWorld.initArrays");
	try {
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceMaster.getResource(44)));
		int n;
		Engine.echo("[GameWorld.initArrays] Common arrays");
		N_TYPE_BYTES = Engine.initByteArray(dataInputStream);
		N_TYPE_INTS = Engine.initByteArray(dataInputStream);
		N_TYPE_INTS2 = Engine.initByteArray(dataInputStream);
		N_TYPE_BOOLEANS = Engine.initByteArray(dataInputStream);
		N_TYPE_OBJECTS = Engine.initByteArray(dataInputStream);
		DIRECTION_OFFSETS = Engine.initByteArray(dataInputStream);
		CURSOR_MOVEMENT_DIRECTIONS_NORMAL = Engine.initIntArray(dataInputStream);
		CURSOR_MOVEMENT_DIRECTIONS_DIAGONAL = Engine.initIntArray(dataInputStream);
		CROWDED_TILE_OFFSETS = Engine.initByteArray(dataInputStream);
		BUILD_ICON_TO_RESOURCE_MAPPING = Engine.initByteArray(dataInputStream);
		BUILD_ICON_TYPES = Engine.initByteArray(dataInputStream);
		BUILD_ICON_AGES = Engine.initByteArray(dataInputStream);
		BUILD_ICON_RESOURCES = Engine.initShort2Array(dataInputStream);
		AGE_BUILD_TIMES = Engine.initShortArray(dataInputStream);
		TILE_TO_RESOURCE_MAPPING = Engine.initByteArray(dataInputStream);
		TILE_RESOURCE_AMOUNT = Engine.initShortArray(dataInputStream);
		TILE_RESOURCE_TO_TILE_REGULAR_MAPPING = Engine.initByteArray(dataInputStream);
		TILE_WALKABLE = Engine.initByteArray(dataInputStream);
		TILE_UNWALKABLE = Engine.initByteArray(dataInputStream);
		LEVEL_RESOURCES = Engine.initIntArray(dataInputStream);
		ARTILLERY_FIRE_OFFSETS = Engine.initByteArray(dataInputStream);
		INFANTRY_FIRE_OFFSETS = Engine.initByteArray(dataInputStream);
		CAVALRY_FIRE_OFFSETS = Engine.initByteArray(dataInputStream);
		GRASS_RANDOM = Engine.initByteArray(dataInputStream);
		GRASS_SAND_RANDOM = Engine.initByteArray(dataInputStream);
		RUINS_RANDOM = Engine.initByteArray(dataInputStream);
		RESOURCE_TILES = Engine.initByteArray(dataInputStream);
		MANIPULATION_MAPPING = Engine.initShortArray(dataInputStream);
		Engine.echo("[GameWorld.initArrays] Level arrays");
		MAPS_N_PLAYERS = Engine.initByteArray(dataInputStream);
		Engine.echo("[GameWorld.initArrays] Home city arrays");
		Engine.echo("[GameWorld.initArrays] Tile animations arrays");
		Engine.echo("[GameWorld.initArrays] Tile sheet arrays");
		TILE_SHEET_MAPPING = Engine.initByteArray(dataInputStream, true);
		Engine.echo("[GameWorld.initArrays] Sprite arrays");
		SPRITE_RESOURCES = Engine.initInt2Array(dataInputStream);
		UNIT_SPRITES = Engine.initByteArray(dataInputStream);
		Engine.echo("[GameWorld.initArrays] Sprite death arrays");
		UNIT_SPRITE_DEATHS = Engine.initByteArray(dataInputStream);
		Engine.echo("[GameWorld.initArrays] Unit arrays");
		UNIT_BUILD_TIMES = Engine.initShortArray(dataInputStream);
		UNIT_FORMATION_PRIORITY = Engine.initByteArray(dataInputStream);
		UNIT_MOVE_SPEED = Engine.initShortArray(dataInputStream);
		UNIT_HIT_POINTS = Engine.initShortArray(dataInputStream);
		UNIT_ATTACK_POINTS = Engine.initShortArray(dataInputStream);
		UNIT_ATTACK_POINTS_SPREAD = Engine.initByteArray(dataInputStream);
		UNIT_INTERACTION_INTERVAL = Engine.initShortArray(dataInputStream);
		UNIT_INTERACTION_DELAY = Engine.initByteArray(dataInputStream);
		UNIT_ATTACK_SPLASH_DAMAGE = Engine.initByteArray(dataInputStream);
		UNIT_INTERACTION_RANGE = Engine.initByteArray(dataInputStream);
		UNIT_VIEW_DISTANCE = Engine.initByteArray(dataInputStream);
		UNIT_STRONG_AGAINST = Engine.initByte2Array(dataInputStream);
		UNIT_ATTACK_CATEGORY = Engine.initByteArray(dataInputStream);
		UNIT_PRODUCTION_STACKS = Engine.initByteArray(dataInputStream);
		BUILDING_TYPE_TO_ATTACK_CATEGORY_MAPPING = Engine.initByteArray(dataInputStream);
		BUILD_ICON_TO_UPGRADE_LEVEL_MAPPING = Engine.initByteArray(dataInputStream);
		UPGRADE_BUILD_TIMES = Engine.initShortArray(dataInputStream);
		UNIT_NAMES = Engine.initShort2Array(dataInputStream);
		UNIT_LEVELS = Engine.initByte2Array(dataInputStream);
		Engine.echo("[GameWorld.initArrays] Building arrays");
		BUILDING_TILES_DISCOVERY = Engine.initByte2Array(dataInputStream);
		BUILDING_EXITS = Engine.initByteArray(dataInputStream);
		BUILDING_HIT_POINTS = Engine.initShortArray(dataInputStream);
		BUILDING_VIEW_DISTANCE = Engine.initByteArray(dataInputStream);
		BUILDING_ATTACK_POINTS = Engine.initByteArray(dataInputStream);
		BUILDING_PANEL_ICONS = Engine.initByte2Array(dataInputStream);
		BUILDING_TILES_COLONIAL = Engine.initByte2Array(dataInputStream);
		BUILDING_WINDOW_OFFSETS = Engine.initByte2Array(dataInputStream);
		BUILDING_CHIMNEY_OFFSETS_DISCOVERY = Engine.initByteArray(dataInputStream);
		BUILDING_CHIMNEY_OFFSETS_COLONIAL = Engine.initByteArray(dataInputStream);
		BUILD_ICONS_MAPPING = Engine.initByteArray(dataInputStream);
		Engine.echo("[GameWorld.initArrays] Gfx size arrays");
		CURSOR_EDGE_PAINT_OFFSETS = Engine.initByteArray(dataInputStream);
		BUILDING_FLAG_OFFSETS_DISCOVERY = Engine.initByteArray(dataInputStream);
		BUILDING_HEIGHT = Engine.initByteArray(dataInputStream);
		TILE_SIZE_OFFSET = Engine.initByteArray(dataInputStream);
		BUILDING_FLAG_OFFSETS_COLONIAL = Engine.initByteArray(dataInputStream);
		SELECTION_CIRCLE_DIMENSIONS = Engine.initByteArray(dataInputStream);
		Engine.echo("[GameWorld.initArrays] Mission arrays");
		MISSION_MAPS = Engine.initByteArray(dataInputStream);
		MISSION_START_AGES = Engine.initByte2Array(dataInputStream);
		MISSION_BUILD_ICONS = Engine.initIntArray(dataInputStream);
		n = dataInputStream.readByte();
		MISSIONS = new short[n][][];
		for (int i = 0; i < n; i++)
			MISSIONS[i] = Engine.initShort2Array(dataInputStream);
		dataInputStream.close();
	} catch (Exception e) {
		e.printStackTrace();
	}
	Engine.endMemCheck();
}

public void generateFormationOffsets() {
	formationOffsets1 = generateFormationOffsets(15, 3);
	formationOffsets2 = generateFormationOffsets(30, 5);
}

// One offset table per facing direction.
public byte[][] generateFormationOffsets(int i, int j) {
	byte[][] formationOffsets = new byte[8][];
	for (int n = 0; n < 8; n++)
		formationOffsets[n] = generateFormationOffsets(i, j, n);

	return formationOffsets;
}

// Lays out n units in rows of j, alternating left and right of the centre line,
// rows stepping back from the facing direction w.
public byte[] generateFormationOffsets(int n, int j, int w) {
	int dir0 = (w + 2) % 8;
	byte dxX = DIRECTION_OFFSETS[2 * dir0];
	byte dxY = DIRECTION_OFFSETS[2 * dir0 + 1];
	int dir1 = (w + 4) % 8;
	byte dyX = DIRECTION_OFFSETS[2 * dir1];
	byte dyY = DIRECTION_OFFSETS[2 * dir1 + 1];
	byte[] formationOffsets = new byte[2 * n];
	for (int i = 0; i < n; i++) {
		int x;
		int y = i / j;
		int r = i % j;
		if (r == 0)
			x = 0;
		else
			x = (r + 1) / 2;

		if (r % 2 == 1)
			x = -x;

		int dx = x * dxX + y * dyX;
		int dy = x * dxY + y * dyY;
		formationOffsets[2 * i] = (byte) dx;
		formationOffsets[2 * i + 1] = (byte) dy;
	}

	return formationOffsets;
}

public void setDefaultValues() {
	Engine.startMemCheck("GameWorld.setDefaultValues");
	if (Engine.gameCurrentMode == 0) {
		if (Engine.gameCurrentMission == 14)
			Engine.gameCurrentTeams = new byte[] { 0, 1, 0 };
		else
			Engine.gameCurrentTeams = new byte[] { 0, 1 };
	}

	setSideVariables();
	generateFormationOffsets();
	nBuildingsPerType = new byte[9];
	nUnitsPerType = new byte[8];
	cursor = new GameObject(1);
	marker = GameObject.createMarker();
	flagSprite = GameObject.createSprite(21);
	Engine.endMemCheck();
}

public void setSideVariables() {
	Engine.echo("[GameWorld.setSideVariables] " + Engine.gameCurrentNSides);
	nUnits = new int[Engine.gameCurrentNSides];
	nBuildings = new int[Engine.gameCurrentNSides];
	resources = new short[Engine.gameCurrentNSides][3];
	housing = new int[Engine.gameCurrentNSides];
	housingMax = new int[Engine.gameCurrentNSides];
	selectedUnits = new Vector[Engine.gameCurrentNSides];
	hasTownCenter = new boolean[Engine.gameCurrentNSides];
	objects = new GameObject[5];
	objectsPerSide = new GameObject[Engine.gameCurrentNSides][5];
	units = new GameObject[Engine.gameCurrentNSides][5];
	buildings = new GameObject[Engine.gameCurrentNSides][5];
	age = new int[Engine.gameCurrentNSides];
	upgrades = new byte[Engine.gameCurrentNSides][3];
	ais = new AI[Engine.gameCurrentNSides];
	for (int side = 0; side < Engine.gameCurrentNSides; side++) {
		if (Engine.gameCurrentMode == 0)
			age[side] = side < 2 ? MISSION_START_AGES[Engine.gameCurrentMission][side] : 0;

		for (int i = 0; i < 3; i++)
			upgrades[side][i] = (byte) i;

		selectedUnits[side] = new Vector();
		if (side != 0)
			ais[side] = new AI(this, side);

	}

	if (positions == null || !keepPositions) {
		positions = new byte[Engine.gameCurrentNSides];
		if (Engine.gameCurrentMode == 1) {
			for (int i = 0; i < Engine.gameCurrentNSides; i++)
				positions[i] = -1;

			// Pick distinct random start positions, retrying on collisions.
			for (int j = 0; j < Engine.gameCurrentNSides; j++) {
				int position = Engine.rndPositive(Engine.gameCurrentMapMaxPlayers);
				if (Engine.getIndexInArray(positions, position) == -1)
					positions[j] = (byte) position;
				else
					j--;
			}

		} else {
			for (int i = 0; i < Engine.gameCurrentNSides; i++)
				positions[i] = (byte) i;
		}
	}

	keepPositions = false;
}

public void loadGfx() {
	Engine.startMemCheck("GameWorld.loadGfx");
	loadGameResources(false);
	tileFogImage = new DeviceImage(70);
	byte maxIcon = 0;
	for (int i = 0; i < BUILD_ICONS_MAPPING.length; i++) {
		if (BUILD_ICONS_MAPPING[i] > maxIcon)
			maxIcon = BUILD_ICONS_MAPPING[i];
	}

	buildIconImages = new DeviceImage(51).divide(maxIcon + 1);
	iconImages = new DeviceImage(66).divide(5);
	iconImages[0] = null;
	messageIconImage = new DeviceImage(60);
	pauseImages = new DeviceImage(61).divide(2);
	rallyPointFlagImage = new DeviceImage(63);
	Engine.endMemCheck();
}

public void loadData() {
	Engine.startMemCheck("GameWorld.loadData");
	int[] paletteResources = { 47, -1 };
	int[] infantryPaletteResources = { 47, -1 };
	int[] flagPaletteResources = { 47, -1, 45, 46, -1 };
	for (int i = 0; i < 24; i++) {
		int resourceId = -1;
		for (int j = 0; j < SPRITE_RESOURCES[i].length; j++) {
			if (SPRITE_RESOURCES[i][j] != -1) {
				resourceId = SPRITE_RESOURCES[i][j];
				break;
			}
		}

		if (i == 4 || i == 5)
			loadSprite(resourceId, i, infantryPaletteResources);
		else if (i == 12)
			loadSprite(resourceId, i, flagPaletteResources);
		else
			loadSprite(resourceId, i, i < 14 ? paletteResources : null);
	}

	Engine.endMemCheck();
}

public void loadSprite(int resourceId, int slot, int[] fixedPalettes) {
	if (resourceId == -1)
		return;

	try {
		Engine.echo("[GameWorld.loadSprite] Loading sprite into slot " + slot);
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceMaster.getResource(resourceId)));
		int frameNr = dataInputStream.readByte();
		spriteOffsets[slot][0] = dataInputStream.readByte();
		spriteOffsets[slot][1] = dataInputStream.readByte();
		int n = dataInputStream.readByte();
		spriteAnimationSequences[slot] = new byte[n][];
		spriteAnimationProcesses[slot] = new short[n][];
		spriteAnimationDurations[slot] = new byte[n][];
		spriteAnimationTypes[slot] = new byte[n];
		for (int i = 0; i < n; i++) {
			spriteAnimationTypes[slot][i] = dataInputStream.readByte();
			int nProcesses = dataInputStream.readByte();
			spriteAnimationSequences[slot][i] = new byte[nProcesses];
			spriteAnimationProcesses[slot][i] = new short[nProcesses];
			spriteAnimationDurations[slot][i] = new byte[nProcesses];
			for (int j = 0; j < nProcesses; j++) {
				spriteAnimationSequences[slot][i][j] = dataInputStream.readByte();
				byte n3 = dataInputStream.readByte();
				spriteAnimationProcesses[slot][i][j] = Engine.getMapping(MANIPULATION_MAPPING, n3);
				spriteAnimationDurations[slot][i][j] = dataInputStream.readByte();
			}

		}

		int m = dataInputStream.readByte();
		byte[][] spriteGfxData = new byte[m][];
		for (int k = 0; k < m; k++) {
			byte[] gfxData = new byte[dataInputStream.readInt()];
			dataInputStream.readFully(gfxData);
			spriteGfxData[k] = gfxData;
		}

		// Palette count comes from the stream unless fixed palettes are given.
		int n2 = dataInputStream.readByte();
		if (fixedPalettes != null)
			n2 = fixedPalettes.length;

		spriteImages[slot] = new DeviceImage[n2 + 1][];
		if (m == 1)
			spriteImages[slot][0] = new DeviceImage(spriteGfxData[0]).divide(frameNr);
		else {
			spriteImages[slot][0] = new DeviceImage[m];
			for (int i = 0; i < m; i++)
				spriteImages[slot][0][i] = new DeviceImage(spriteGfxData[i]);

		}

		for (int j = 0; j < n2; j++) {
			byte[] paletteData = null;
			if (fixedPalettes != null) {
				if (fixedPalettes[j] != -1)
					paletteData = ResourceMaster.getResource(fixedPalettes[j]);

			} else {
				paletteData = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(paletteData);
			}

			if (paletteData != null) {
				if (m == 1)
					spriteImages[slot][j + 1] = new DeviceImage(Engine.insertPLTE(spriteGfxData[0], paletteData)).divide(frameNr);
				else {
					spriteImages[slot][j + 1] = new DeviceImage[m];
					for (int k = 0; k < m; k++)
						spriteImages[slot][j + 1][k] = new DeviceImage(Engine.insertPLTE(spriteGfxData[k], paletteData));

				}
			}
		}

		dataInputStream.close();
	} catch (Exception e) {
		Engine.echo("Sprite in slot " + slot + " failed to load");
		e.printStackTrace();
	}
}

public static int getSpriteHeight(int slot) {
	return spriteImages[slot][0][0].height;
}

}
