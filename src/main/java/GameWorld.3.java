import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Provides rendering and logic (game loop) of the game world.
 */
public class GameWorld implements Constants {

	// Unit names
	public static short[][] UNIT_NAMES;
	
	// Unit promotion levels
	public static byte[][] UNIT_LEVELS;
	
	// Unit attack categories
	public static byte[] UNIT_ATTACK_CATEGORY;

	// Build menu types
	public static byte[] BUILD_ICON_TYPES;

	// Building type to attack category mapping
	public static byte[] BUILDING_TYPE_TO_ATTACK_CATEGORY_MAPPING;

	// Tile type to resource type mapping
	public static byte[] TILE_TO_RESOURCE_MAPPING;
	public static short[] TILE_RESOURCE_AMOUNT;		// amount of resources on tile
	public static byte[] TILE_RESOURCE_TO_TILE_REGULAR_MAPPING;

	// Support card effects
	public static short[][] SUPPORT_CARD_EFFECTS;

	// Mission objectives and events
	public static short[][][] MISSIONS;

	// Game levels
	public static int[] LEVEL_RESOURCES;	// resource id per level
	
	// Random tiles
	public static byte[] GRASS_RANDOM;
	public static byte[] GRASS_SAND_RANDOM;
	public static byte[] RUINS_RANDOM;
	
	// Tile size offset
	public static byte[] TILE_SIZE_OFFSET;

	// Game state
	public int state;

	// View coordinates and size in pixels (relative to map top left)
	public int viewY;
	public int viewHeight;

	// HUD constants
	public int hudHeight;					// height of top info bar
	public int hudXpHeight;					// height of xp bar
	public int hudFoodIconX;				// x of food icon in top bar
	public int hudWoodIconX;				// x of wood icon in top bar
	public int hudGoldIconX;				// x of gold icon in top bar
	public int hudHousingIconX;				// x of house icon in top bar
	public short[] hudBuildIconX;			// x of build selection icons above build panel
	public short[] hudBuildTextX;			// x of text above icons
	
	// Status bar constants
	public int statusHeight;
	
	// Build panel constants
	public int buildPanelLeftArrowX;
	public int buildPanelRightArrowX;
	public int buildPanelArrowsY;
	public int buildPanelQueueY;
	public int buildPanelQueueArrowsY;
	public int buildPanelNIconsVisible; 
	public int buildPanelIconsX;
	public int buildPanelY;
	public int buildPanelHeight;
	public int buildPanelTopHeight;
	
	// Map data
	public int level;
	public byte[] mapData;					// map tile data
	public byte[] mapDataPerceived;			// map tile data as perceived by the player(s)
	public int[] mapPropertyData;			// map tile property data
	public boolean[] mapPropertyBuildingPercieved;	// building tiles as perceived by player(s)
	public int mapRows;
	public int mapCols;
	public int mapWidth;					// in pixels
	public int mapHeight;					// in pixels

	// Isometric view constants
	public static int tileWidthIsometric;
	public static int tileHeightIsometric;

	// Map objects
	public byte[][] objectLayers;			// object data blocks
	public Image[] mapCacheImages;			// cached map sections
	public boolean[] cacheSection;
	public int mapXOffset;					// x offset of the map in isometric view
	public GameObject[] objects;			// active (alive) map objects
	public GameObject cursor;
	
	// Ui images
	public static DeviceImage[] tileImages;
	public static DeviceImage[] iconImages;
	public static DeviceImage[] buildIconImages;
	public static DeviceImage portraitImage;
	public static DeviceImage[] numberImages;
	
	// AI instances
	public AI[] ais;
	
	// Resources
	public short[][] resources;				// per side
	public int[] housing;					// per side
	public int[] nUnits;					// per side

	// Progress data
	public int[] age;						// per side
	public byte[][] upgrades;				// [side][attack category]: current unit level
	public int gameTime;					// elapsed game time since start
	public short[] statistics;
	
	// Events
	public Vector objectives;				// remaining player objectives (tasks)
	public Vector eventQueue;				// queue with not-yet-started events
	public short[] currentEvent;			// current event
	
	// Event dialog properties
	public int eventDialogHeight;			// height of dialog when displaying info
	public int eventDialogNVisible;			// nr of visible lines in dialog
	
	// Game over properties
	public boolean playerWon;				// true if player won the game
	public int gameOverCountdown;			// countdown before closing game

	// Save data
	public static byte[] saveData;
	public static boolean loadingSavedGame;
	
	// Event handling
	public boolean updateCursorPosition;

	public static boolean keepPositions = false;
	public static byte[] positions = null;
	
	/**
	 * Initializes UI values.
	 * Should be called after initialization of images (e.g. after loadMenus()).
	 */
	public void initUIValues() {
		// Top of screen properties
		int iconHeight = iconImages[1].width;
		int digitWidth = Device.USE_BITMAP_FONTS ? FontMgr.charWidth(Engine.font, '0') : numberImages[0].width;
		if (Device.USE_BITMAP_FONTS) {
			hudHeight = FontMgr.charHeight[Engine.font] + hudXpHeight;
		} else {
			hudHeight = numberImages[0].height + 2 + hudXpHeight;
		}
		int topBarWidth = 4 * (iconHeight + 1 + 5 * digitWidth);
		topBarWidth += iconHeight + 2 + 2 * digitWidth / 3;
		int iconPadding = Math.max(0, (176 - topBarWidth) / 4);
		int distBetweenIcons = iconHeight + 1 + 5 * digitWidth + iconPadding;
		hudFoodIconX = 1;
		hudWoodIconX = hudFoodIconX + distBetweenIcons;
		hudGoldIconX = hudWoodIconX + distBetweenIcons;
		hudHousingIconX = 176 - 5 * digitWidth - iconHeight;;
	
		// Build panel properties
		buildPanelNIconsVisible = (176 - 2 * Engine.tipsImages[0].width - 2 * Engine.arrowHImages[0].width - 4 + 2) / (buildIconImages[0].width + 2);
		int buildIconsWidth = buildPanelNIconsVisible * (buildIconImages[0].width + 2) - 2;
		buildPanelIconsX = (176 - buildIconsWidth) / 2;
		int arrowPadding = ((buildPanelIconsX - (1 + Engine.tipsImages[0].width + 2)) / 2) - Engine.arrowHImages[0].width / 2;
		buildPanelLeftArrowX = (1 + Engine.tipsImages[0].width + 2) + arrowPadding - 1;
		buildPanelRightArrowX = buildPanelIconsX + buildIconsWidth + (175 - Engine.tipsImages[0].width - 2 - (buildPanelIconsX + buildIconsWidth)) / 2 - Engine.arrowHImages[0].width / 2 + 1;
		buildPanelArrowsY = 208 - Engine.woodPanelImage.height + ((Engine.woodPanelImage.height - Engine.arrowVImages[0].height) / 2);
		buildPanelY = 208 - Engine.woodPanelImage.height;
		buildPanelHeight = 2 + Engine.woodPanelImage.height;
		if (Device.USE_BITMAP_FONTS) {
			buildPanelTopHeight = 2 * FontMgr.charHeight[Engine.font];
		} else {
			buildPanelTopHeight = numberImages[0].height + FontMgr.charHeight[Engine.font];
		}
		buildPanelQueueY = buildPanelY - buildPanelTopHeight - buildIconImages[0].height - 3 - 2;
		buildPanelQueueArrowsY = 1 + buildPanelQueueY + buildIconImages[0].height / 2 - Engine.arrowVImages[0].height / 2;
		hudBuildIconX = new short[3];
		hudBuildTextX = new short[3];
		hudBuildIconX[0] = 1;
		hudBuildTextX[0] = (short)(hudBuildIconX[0] + iconHeight + 1);
		hudBuildIconX[1] = (short)(hudBuildTextX[0] + 4 * digitWidth);
		hudBuildTextX[1] = (short)(hudBuildIconX[1] + iconHeight + 1);
		hudBuildIconX[2] = (short)(hudBuildTextX[1] + 4 * digitWidth);
		hudBuildTextX[2] = (short)(hudBuildIconX[2] + iconHeight + 1);
		
		// Screen view (everything to the right of status bar)
		viewY = hudHeight;
		viewHeight = 208 - hudHeight - statusHeight;
		
		// Isometric view properties
		tileWidthIsometric = tileImages[0].width; 
		tileHeightIsometric = tileImages[0].height + TILE_SIZE_OFFSET[0];
		Engine.echo("[GameWorld.iniUIValues] tile size: " + tileWidthIsometric + ", " + tileHeightIsometric);
		
		// Event dialog properties
		eventDialogHeight = 3 * portraitImage.height / 4;
		eventDialogNVisible = (eventDialogHeight - Engine.menuBorderHeight / 3 - 4) / FontMgr.charHeight[Engine.font];
		if (eventDialogNVisible < 3) {
			eventDialogHeight = 3 * FontMgr.charHeight[Engine.font] +  Engine.menuBorderHeight / 3 + 4;
			eventDialogNVisible = 3;
		}
	}
	
	/**
	 * Gets a unit name based on current unit level.
	 * 
	 * @param side the side
	 * @param type unit type
	 * @return unit name
	 */
	public String getUnitName(int side, int type) {
		int attackBuildingType = UNIT_ATTACK_CATEGORY[type];
		int levelIdx = UNIT_LEVELS[type][upgrades[side][attackBuildingType]];
		return Engine.getText(UNIT_NAMES[type][levelIdx]);
	}

	/**
	 * Gets a building name based on current age.
	 * 
	 * @return building name
	 */
	public String getBuildingName(int side, int type) {
		String result = null;
		if (type == 3 && age[side] == 2) {
			result = Engine.getText(182);
		} else {
			int txtId = 173 + type;
			result = Engine.getText(txtId);
		}
		return result;
	}

	/**
	 * Gets the age name.
	 * 
	 * @param age the age
	 * @return age name
	 */
	public static String getAgeName(int age) {
		int txtId = 184 + age;
		return Engine.getText(txtId);
	}

	/**
	 * Gets a trade name.
	 * 
	 * @param trade trade index
	 * @return trade name
	 */
	public static String getTradeName(int trade) {
		int txtId = 188 + trade;
		return Engine.getText(txtId);
	}
	
	/**
	 * Gets an upgrade name (with unit category).
	 * 
	 * @param buildingType building type
	 * @param upgrade upgrade index
	 * @return upgrade name
	 */
	public static String getUpgradeName(int buildingType, int upgrade) {
		int idx = Engine.getMapping(BUILDING_TYPE_TO_ATTACK_CATEGORY_MAPPING, buildingType);
		String category = getCategoryName(idx);
		int txtId = 204 + upgrade + 1;
		String upgradeName = Engine.getText(txtId);
		return Engine.getText(115, new String[] { category, upgradeName }); 
	}

	/**
	 * Gets the category name given its index.
	 * 
	 * @param idx the category index
	 * @return the category
	 */
	public static String getCategoryName(int idx) {
		int txtId = 199 + idx + 1;
		return Engine.getText(txtId);
	}
	
	/**
	 * Gets a resource name.
	 * 
	 * @param resource resource index
	 * @return resource name
	 */
	public static String getResourceName(int resource) {
		int txtId = 195 + resource + 1;
		return Engine.getText(txtId);
	}

	/**
	 * Gets a support card name.
	 * 
	 * @param cardIdx index of support card (0..SUPPORT_CARD_EFFECTS.length exclusive)
	 * @return card name
	 */
	public String getSupportCardName(int cardIdx) {
		short[] effects = SUPPORT_CARD_EFFECTS[cardIdx];
		if (effects[0] == 8) {
			return effects[2] + " x " + getUnitName(0, effects[1]);
		} else {
			// Resource card
			return effects[2] + " " + getResourceName(effects[1]);
		}
	}
	
	/**
	 * Loads everything needed for a map and all data, including
	 * terrain and objects but excluding images (see loadObjectLayer for actual
	 * objects).
	 * 
	 * @param level the level to load
	 */
	public void loadMap(int level) {
		Engine.startMemCheck("GameWorld.loadMap " + level);
		this.level = level;
		try {
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(ResourceMaster.getResource(LEVEL_RESOURCES[level])));
			// Load map size
			mapRows = is.readByte();
			mapCols = is.readByte();
			mapWidth = mapCols * 48;
			mapHeight = mapRows * 48;

			// Load map data
			int nTiles = mapRows * mapCols;
			mapData = new byte[nTiles];
			mapDataPerceived = new byte[nTiles];
			mapPropertyBuildingPercieved = new boolean[nTiles];
			mapPropertyData = new int[nTiles];
			for (int i = 0; i < nTiles; i++) {
				byte tile = is.readByte();
				// Check for 'special' tiles (see *_RANDOM constants)
				if (tile == 2) {
					tile = GRASS_RANDOM[Engine.rndPositive(GRASS_RANDOM.length)];
				} else if (tile == 3) {
					tile = GRASS_SAND_RANDOM[Engine.rndPositive(GRASS_SAND_RANDOM.length)];
				}
				mapData[i] = tile;
				mapDataPerceived[i] = mapData[i];
				if (isTileResource(mapData[i])) {
					setTileProperty(
						536739840,
						17,
						i / mapCols,
						i % mapCols,
						TILE_RESOURCE_AMOUNT[Engine.getMapping(TILE_TO_RESOURCE_MAPPING, mapData[i])],
						false
					);
				}
			}

			// Load objects (data is stored as [1 byte type, 1 byte row, 1 byte col])
			int nLayers = is.readByte();
			objectLayers = new byte[nLayers][];
			for (int i = 0; i < nLayers; i++) {
				byte[] data = new byte[3 * is.readByte()];
				is.readFully(data);
				objectLayers[i] = data;
			}
			is.close();
			is = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Calculate offsets and coordinates
		mapXOffset = (mapRows * tileWidthIsometric) / 2;

		Engine.endMemCheck();
	}
	
	/**
	 * Loads object layer into physical objects.
	 * Also moves the cursor to the player's units or first house.
	 * 
	 * @param layer the layer
	 */
	public void loadObjectLayer(int layer) {
		Engine.startMemCheck("GameWorld.loadObjectLayer " + layer + " (" + (objectLayers[layer].length / 3) + " objects)");
		for (int i = 0; i < objectLayers[layer].length; i += 3) {
			byte data = objectLayers[layer][i];
			int row = objectLayers[layer][i + 1];
			int col = objectLayers[layer][i + 2];
			int side = data / 16;
			if (positions != null && Engine.getIndexInArray(positions, side) == -1) {
				continue;
			}
			side = positions != null ? Engine.getIndexInArray(positions, side) : layer;
			if (side == 2) {
				side = 0;
			}
			int objType = data % 16;
			// Check type
			if (BUILD_ICON_TYPES[objType] == 0) {
				// Only add unit if population limit not reached
				if (nUnits[side] < 30) {
					objType -= 8;
					// Find a free tile nearby
					if (isTileProperty(1, 0, row, col, false)) {
						int[] pos = getTileSpiral(row, col, 1, -1, 100, null);
						row = pos[0];
						col = pos[1];
					}
					GameObject unit = GameObject.createUnit(objType, side, row, col);
					addObject(unit, true);
					housing[side]++;
					// Move view to player unit
					if (cursor.ints2[0] == null && side == 0) {
						cursor.setTile(row, col);
						scrollView(true);
					}
				}
			} else {
				objType += 1;
				GameObject house = GameObject.createBuilding(objType, side);
				addObject(house, true);
				house.placeBuilding(row, col);
				house.completeBuilding(false);
				// Move view to house
				if (objType == 1 && side == 0) {
					cursor.setTile(row, col);
					scrollView(true);
				}
			}
		}
		objectLayers[layer] = null;
		sortObjects(false);
		updateCursorPosition();
		Engine.endMemCheck();
	}
	
	/**
	 * Parses the event data for the current mission and adds events to queue.
	 */
	public void parseMissionEvents() {
		for (int i = 0; i < MISSIONS[Engine.gameCurrentMission].length; i++) {
			short[] event = MISSIONS[Engine.gameCurrentMission][i];
			// Important: create a new array with the event elements
			short[] eventClone = new short[event.length];
			System.arraycopy(event, 0, eventClone, 0, event.length);
			eventQueue.addElement(eventClone);
		}
	}
	
	/**
	 * Saves the current state of the game.
	 */
	public void save() {
		try {
			// Set up the stream
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bos);
			// Game data
			ds.writeInt(gameTime);
			ds.writeByte(Engine.gameCurrentMode);
			if (Engine.gameCurrentMode == 0) {
				ds.writeByte(Engine.gameCurrentMissionMode);
				ds.writeByte(Engine.gameCurrentMission);
			}
			ds.writeByte(Engine.gameCurrentMap);
			ds.writeByte(Engine.gameCurrentNSides);
			Engine.writeByteArray(Engine.gameCurrentTeams, ds);
			Engine.writeByteArray(positions, ds);
			ds.writeByte(level);
			
			// Properties
			Engine.echo("[GameWorld.save] Saving properties");
			for (int i = 0; i < Engine.gameCurrentNSides; i++) {
				ds.writeByte(age[i]);
				Engine.writeShortArray(resources[i], ds);
				Engine.writeByteArray(upgrades[i], ds);
			}
			// Statistics
			Engine.writeShortArray(statistics, ds);
			// Game over data
			ds.writeByte(gameOverCountdown);
			ds.writeBoolean(playerWon);
			
			// Map data (only save tile properties - map is reconstructed afterwards)
			Engine.echo("[GameWorld.save] Saving tiles");
			Vector tileProperties = new Vector();
			for (int row = 0; row < mapRows; row++) {
				for (int col = 0; col < mapCols; col++) {
					int tile = getTile(row, col);
					if (Engine.getIndexInArray(RUINS_RANDOM, tile) != -1) {
						// Check for ruins
						tileProperties.addElement(new int[] { 3, row, col });
					} else if (isTileProperty(536870912, 29, row, col, false)) {
						// Tile flag, restored as regular tile on load
						tileProperties.addElement(new int[] { 1, row, col });
					}
					if (isTileProperty(2, 1, row, col, false)) {
						// Tile flag
						tileProperties.addElement(new int[] { 0, row, col });
					}
					if (isTileResource(tile)) {
						// Check for resources
						int tileAmount = getTileProperty(536739840, 17, row, col);
						int maxAmount = TILE_RESOURCE_AMOUNT[Engine.getMapping(TILE_TO_RESOURCE_MAPPING, tile)];

						if (tileAmount < maxAmount) {
							tileProperties.addElement(new int[] { 2, row, col, tileAmount });
						}
					}
				}
			}
			ds.writeShort(tileProperties.size());
			for (int i = 0; i < tileProperties.size(); i++) {
				int[] entry = (int[])tileProperties.elementAt(i);
				ds.writeByte(entry[0]);
				ds.writeByte(entry[1]);
				ds.writeByte(entry[2]);
				if (entry[0] == 2) {
					ds.writeShort(entry[3]);
				}
			}
			Engine.writeByteArray(mapDataPerceived, ds);
			Engine.writeBooleanArray(mapPropertyBuildingPercieved, ds);

			// Cursor
			Engine.echo("[GameWorld.save] Saving objects");
			ds.write(cursor.toBytes());
			Vector cacheObjects = new Vector();
			
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] == null || !objects[i].isEntity()) {
					continue;
				}
				cacheObjects.addElement(objects[i]);
			}
			ds.writeShort(cacheObjects.size());
			for (int i = 0; i < cacheObjects.size(); i++) {
				ds.write(((GameObject)cacheObjects.elementAt(i)).toBytes());
			}
	
			// Events
			Engine.echo("[GameWorld.save] Saving events");
			
			Engine.writeShortArray(currentEvent, ds);

			ds.writeByte(eventQueue.size());
			for (Enumeration e = eventQueue.elements(); e.hasMoreElements(); ) {
				short[] event = (short[])e.nextElement();
				Engine.writeShortArray(event, ds);
			}
			ds.writeByte(objectives.size());
			for (Enumeration e = objectives.elements(); e.hasMoreElements(); ) {
				short[] objective = (short[])e.nextElement();
				Engine.writeShortArray(objective, ds);
			}

			// AI
			for (int i = 0; i < Engine.gameCurrentNSides; i++) {
				if (i == 0) {
					continue;
				}
				ds.writeByte(ais[i].personality);
				ds.writeByte(ais[i].stage);
				ds.writeShort(ais[i].stageCountdown);
				ds.writeByte(ais[i].startRow);
				ds.writeByte(ais[i].startCol);
				ds.writeBoolean(ais[i].lost);
				ds.writeBoolean(ais[i].buildFort);
				ds.writeBoolean(ais[i].hasMarket);
				ds.writeByte(ais[i].marketTicker);
			}
	
			// Store all data in form of byte array
			saveData = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads a saved game.
	 */
	public void load() {
		loadingSavedGame = true;
		try {
			DataInputStream ds = new DataInputStream(new ByteArrayInputStream(saveData));
			// Game data
			gameTime = ds.readInt();
			Engine.gameCurrentMode = ds.readByte();
			if (Engine.gameCurrentMode == 0) {
				Engine.gameCurrentMissionMode = ds.readByte();
				Engine.gameCurrentMission = ds.readByte();
				Engine.gameCurrentMission = Engine.gameCurrentMission;
			}
			Engine.gameCurrentMap = ds.readByte();
			Engine.gameCurrentNSides = ds.readByte();
			Engine.gameCurrentTeams = Engine.readByteArray(ds);
			positions = Engine.readByteArray(ds);
			keepPositions = true;
			setDefaultValues();
			int levelToLoad = ds.readByte();
			loadMap(levelToLoad);
			
			// Properties
			for (int i = 0; i < Engine.gameCurrentNSides; i++) {
				age[i] = ds.readByte();
				resources[i] = Engine.readShortArray(ds);
				upgrades[i] = Engine.readByteArray(ds);
			}
			// Statistics
			statistics = Engine.readShortArray(ds);
			// Game over data
			gameOverCountdown = ds.readByte();
			playerWon = ds.readBoolean();

			// Map tiles
			short nMapTiles = ds.readShort();
			for (int i = 0; i < nMapTiles; i++) {
				byte tileData = ds.readByte();
				byte row = ds.readByte();
				byte col = ds.readByte();
	
				if (tileData == 3) {
					// Parse ruins
					setTile(row, col, RUINS_RANDOM[Engine.rndPositive(RUINS_RANDOM.length)]);
				} else if (tileData == 0) {
					// Parse tile flag
					setTileProperty(2, 1, row, col, 1, false);
				} else if (tileData == 1) {
					// Parse flagged tile, restored as regular tile
					setTile(row, col, Engine.getMapping(TILE_RESOURCE_TO_TILE_REGULAR_MAPPING, getTile(row, col)));
					setTileProperty(536870912, 29, row, col, 1, false);
				} else if (tileData == 2) {
					// Parse resource
					setTileProperty(536739840, 17, row, col, ds.readShort(), false);
					setTile(row, col, getResourceTile(row, col));
				}
			}
			mapDataPerceived = Engine.readByteArray(ds);
			mapPropertyBuildingPercieved = Engine.readBooleanArray(ds);

			// Cursor
			cursor = GameObject.fromStream(ds);
			updateCursorPosition = true;

			// Other cache objects
			Hashtable id2obj = new Hashtable();
			short nObjects = ds.readShort();
			for (int i = 0; i < nObjects; i++) {
				GameObject o = GameObject.fromStream(ds);
				addObject(o, true);
				id2obj.put(new Integer(o.id), o);
				if (o.type == 2) {
					addHousing(o.side(), 1);
				} else if (o.type == 3) {
					int origState = o.state;
					o.placeBuilding(o.row, o.col);
					if (origState != 0) {
						// Building was completed, shortcut finishing of building
						o.completeBuilding(false);
					}
				}
			}
			addObjects();
			convertObjectIdsToObjects(id2obj);
			id2obj = null;

			// Events
			currentEvent = Engine.readShortArray(ds);
			byte nEvents = ds.readByte();
			for (int i = 0; i < nEvents; i++) {
				eventQueue.addElement(Engine.readShortArray(ds));
			}
			byte nObjectives = ds.readByte();
			for (int i = 0; i < nObjectives; i++) {
				objectives.addElement(Engine.readShortArray(ds));
			}
	
			// AI
			for (int i = 0; i < Engine.gameCurrentNSides; i++) {
				if (i == 0) {
					continue;
				}
				ais[i].personality = ds.readByte();
				ais[i].stage = ds.readByte();
				ais[i].stageCountdown = ds.readShort();
				ais[i].startRow = ds.readByte();
				ais[i].startCol = ds.readByte();
				ais[i].lost = ds.readBoolean();
				ais[i].buildFort = ds.readBoolean();
				ais[i].hasMarket = ds.readBoolean();
				ais[i].marketTicker = ds.readByte();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadingSavedGame = false;
	}
	
	/**
	 * Converts IDs to game objects.
	 */
	public void convertObjectIdsToObjects(Hashtable id2obj) {
		for (int j = 0; j < objects.length; j++) {
			if (objects[j] == null || objects[j].objects == null) {
				continue;
			}
			GameObject[] ref = objects[j].objects;
			if (ref == null) {
				continue;
			}
			for (int k = 0; k < ref.length; k++) {
				if (ref[k] == null) {
					continue;
				}
				ref[k] = (GameObject)id2obj.get(new Integer(ref[k].id));
			}
		}
	}
	
	/**
	 * Gets the time since the start of the game. 
	 * 
	 * @return 3-item array, containing hours, minutes and seconds resp.
	 */
	public int[] getTime() {
		int seconds = gameTime / 1000;
		int minutes = seconds / 60;
		seconds -= minutes * 60;
		int hours = minutes / 60;
		minutes -= hours * 60;
		return new int[] { hours, minutes, seconds };
	}
	
	public void cacheAll() {
		for (int row = 0; row < mapRows; row++) {
			for (int col = 0; col < mapCols; col++) {
				reCacheMapAtTile(row, col);
				int tile = getTile(row, col);
				if (isTileTall(tile, false)) {
					addTallTile(row, col);
				}
			}
		}
	}
	public void setupMapCache() {}
	public void cacheVisible() {
		if (mapCacheImages == null) {
			mapCacheImages = new Image[8 * 8];
		}
		for (int i = 0; i < cacheSection.length; i++) {
			if (cacheSection[i] || !isMapCacheSectionOnScreen(i / 8, i % 8)) {
				continue;
			}
			if (mapCacheImages[i] == null) {
				cacheSection[i] = true;
			}
		}
	}
}
