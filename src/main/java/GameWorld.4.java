import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld implements Constants{

	public int state;
	
	public int STATE_CUTSCENE = 2;
	
	public int mapViewX;										// Map camera
	public int mapViewY;
	public boolean scroll = true;
	
	public boolean showBuildingPanel;
	public int buildPanelNameX;
	public int buildPanelNameEndX;
	public int buildPanelNameXCountdown;
	
	public boolean showBuildIconDescription;
	public int showBuildIconDescriptionCountdown;
	
	// Map

	public int[] mapPropertyData;
	
	public int mapRows;									// World tile rows
	public int mapCols;									// World tile cols
	
	public static int tileWidthIsometric;					// Isometric world tile width in pixels
	public static int tileHeightIsometric;				// Isometric world tile height in pixels
	public static int tileWidthSmallIsometric;			// Small tile width in pixels (minimap)
	public static int tileHeightSmallIsometric;			// Small tile height in pixels (minimap)

	// Map caching
	
	public Image[] mapCacheImages;						// Map image buffer, 8x8 sections
	public int mapCacheSectionWidth;
	public int mapCacheSectionHeight;
	public boolean[] cacheSection;						// Sections that need to be recached
	
	// Map buffering

	public int mapCacheBufferX;
	public int mapCacheBufferY;
	public int mapCacheBufferWidth;
	public int mapCacheBufferHeight;

	public int mapXOffset;
	
	// Minimap
	public Image miniMapCacheImage;

	public GameObject[] objectsOnScreen;
	
	public GameObject[] objects;				// All game objects on the map
	
	public GameObject[][] objectsPerSide;		// Game objects per side
	public GameObject[][] units;				// All units per side
	public GameObject[][] buildings;			// All buildings per side
	public GameObject flagSprite;
	
	public Vector objectsToAdd = new Vector();
	public Vector objectsToRemove = new Vector();

	public GameObject cursor;					// Map cursor object
	
	public AI[] ais;
	
	public int[] nUnits;						// Amount of units per side
	public int[] nBuildings;					// Amount of buildings per side
	public byte[] nUnitsPerType;
	public static byte[] UNIT_VIEW_DISTANCE;
	
	public int gameTime;
	public short[] statistics;
	
	public Vector objectives;
	
	public int eventDialogBlockCountdown;
	
	public String[] message;
	public int messageRow;
	public int messageCol;
	public GameObject messageObject;
	

	// Some browsing vars
	
	public int nextSettlerStartIndex;
	public boolean nextBrowsingTowncenters;
	public int nextMilitarySideIndex;
	public int nextMilitaryStartIndex;
	
	public boolean paused;
	public boolean showPauseIcon;
	public int pauseIconCountdown;
	
	public boolean playerWon;
	public int gameOverCountdown;
	
	public int playCountdown;
	
	public static boolean loadingSavedGame;
	public static short[][][] MISSIONS;
	
	public int canBuildCountdown;
	
	public boolean updateCursorPosition;

	public boolean isMapCacheSectionOnScreen(int mapCacheSectionRow, int mapCacheSectionCol) {
		
		return isRectOnScreen(
				mapCacheSectionCol * mapCacheSectionWidth - mapRows * tileWidthIsometric / 2, 
				mapCacheSectionRow * mapCacheSectionHeight, 
				mapCacheSectionWidth, 
				mapCacheSectionHeight);		
	}
	
	public void checkMapCache() {
		
		// Recache all marked sections
		
		for (int i = 0; i < cacheSection.length; i++) {
			
			if (cacheSection[i] == true) {
				
				cacheSection[i] = false;
				cacheMapSection(i / 8, i % 8);				
			}
		}
		
		for (int i = 0; i < mapPropertyData.length; i++) {
			
			setTileProperty(
					8192, 
					13, 
					i / mapCols, i % mapCols, 
					0, false);
			
		}
	}
	
	public void checkMapCacheBufferPosition() {
		mapCacheBufferX = mapViewX;
		mapCacheBufferY = mapViewY;
	}
	
	public boolean isTileOnBuffer(int tileRow, int tileCol) {

		int[] points = getTileEdgePoints(tileRow, tileCol);
		            
        for (int i = 0; i < points.length; i += 2) {

            if (points[i] + tileWidthIsometric > mapCacheBufferX || 
            		points[i] - tileWidthIsometric < mapCacheBufferX + mapCacheBufferWidth || 
            		points[i + 1] + tileHeightIsometric > mapCacheBufferY || 
            		points[i + 1] - tileHeightIsometric < mapCacheBufferY + mapCacheBufferHeight )
                return true;
        }
        
		return false;
	}
	
	public int[] getTileEdgePoints(int row, int col) {
		
		int[] tilePoint = logicToIsometric(col * 48, row * 48, tileWidthIsometric, tileHeightIsometric);
		int left = tilePoint[0] - tileWidthIsometric / 2;
		int right = left + tileWidthIsometric;
		int top = tilePoint[1];
		int bottom = top + tileHeightIsometric;
		
		return new int[] { left, top, left, bottom, right, top, right, bottom };
	}

	public void cacheMapSection(int mapCacheSectionRow, int mapCacheSectionCol) {
		
    	if (Engine.debugForceNoCache) {
    		return;
    	}
		
		int index = mapCacheSectionRow * 8 + mapCacheSectionCol;

		Image mapCacheImage = null;
		Graphics g = null;
		
		boolean firstCache = false;
		
		if (mapCacheImages[index] == null) {
			
			firstCache = true;
			
			mapCacheImages[index] = Image.createImage(mapCacheSectionWidth, mapCacheSectionHeight);		
			mapCacheImage = mapCacheImages[index];
			g = mapCacheImage.getGraphics();
			
		} else {
			
			mapCacheImage = mapCacheImages[index];
			g = mapCacheImage.getGraphics();	
		}
		
		if (firstCache) Engine.cls(g, 0);
		
		drawWorld(g, 
				-(mapCacheSectionCol * mapCacheSectionWidth - mapXOffset), 
				-(mapCacheSectionRow * mapCacheSectionHeight), 
				mapCacheSectionWidth, 
				mapCacheSectionHeight, 
				1);
	}

	public void reCacheMapAtTile(int tileRow, int tileCol) {
		
		boolean willAutoTile = false;
		
		int[] points = getTileEdgePoints(tileRow, tileCol);
		
        for (int i = 0; i < points.length; i += 2) {
    		
            int cacheSectionRow = points[i + 1] / mapCacheSectionHeight;
            int cacheSectionCol = (points[i] + mapRows * tileWidthIsometric / 2) / mapCacheSectionWidth;
                        
            if (isOnMap(cacheSectionRow, cacheSectionCol, 8, 8)) {
            	
            	cacheSection[cacheSectionRow * 8 + cacheSectionCol] = true;
            	
            	if (! willAutoTile && cacheSection[cacheSectionRow * 8 + cacheSectionCol]) {
            		willAutoTile = true;
            	}
            }
        }
        
        if (willAutoTile) {
        	
			setTileProperty(
					8192, 
					13, 
					tileRow, tileCol, 
					1, false);        	
        } 
	}
	
	public void drawMapCache(Graphics g, int mapViewX, int mapViewY) {

		int offsetX = mapViewX - mapXOffset;
		
		int rowStart = (-mapViewY) / mapCacheSectionHeight;
		int rowEnd = (-mapViewY + 208) / mapCacheSectionHeight;
		int colStart = (-offsetX) / mapCacheSectionWidth;
		int colEnd = (-offsetX + 176) / mapCacheSectionWidth;
	
		rowStart = Math.max(Math.min(8 - 1, rowStart), 0);
		rowEnd = Math.max(Math.min(8 - 1, rowEnd), 0);
		colStart = Math.max(Math.min(8 - 1, colStart), 0);
		colEnd = Math.max(Math.min(8 - 1, colEnd), 0);
		
		// Draw map caches
		
		for (int row = rowStart; row <= rowEnd; row++) {

			for (int col  = colStart; col <= colEnd; col++) {
				
				Image mapSectionImage = mapCacheImages[row * 8 + col];
			
				if (mapSectionImage != null) {
					g.drawImage(mapSectionImage, 
							offsetX + col * mapCacheSectionWidth, 
							mapViewY + row * mapCacheSectionHeight, 
							20);
				} else {
					
					// Debugging: mark sections without a cache image with an X
					
					if  (Engine.debugMode == 13) {
						
						int x = offsetX + col * mapCacheSectionWidth;
						int y = mapViewY + row * mapCacheSectionHeight;
						
						g.setColor(0xFFFFFF);
						g.drawLine(x, y, x + mapCacheSectionWidth, y + mapCacheSectionHeight);
						g.drawLine(x, y + mapCacheSectionHeight, x + mapCacheSectionWidth, y);
					}
				}
			}
		}
		
		// Draw grid around map caches, used for debugging

		if  (Engine.debugMode == 13) {
		
			for (int row = rowStart; row <= rowEnd; row++) {
	
				for (int col  = colStart; col <= colEnd; col++) {
					
						int x = offsetX + col * mapCacheSectionWidth;
						int y = mapViewY + row * mapCacheSectionHeight;
						
						g.setColor(0xFFFFFF);
						g.drawRect(x - 1, y - 1, mapCacheSectionWidth + 1, mapCacheSectionHeight + 1);
						
						FontMgr.drawString(Engine.font, g, row + "," + col, x + 3, y + 1, 20);
						FontMgr.drawString(Engine.font, g, row + "," + col, x + 3, y + mapCacheSectionHeight - 1, 68);
						FontMgr.drawString(Engine.font, g, row + "," + col, x + mapCacheSectionWidth - 3, y + 1, 24);
						FontMgr.drawString(Engine.font, g, row + "," + col, x + mapCacheSectionWidth - 3, y + mapCacheSectionHeight - 1, 72);
				}
			}
		}
	}
	
	public void cacheMiniMap() {
		
		int width = (mapRows + mapCols) * (tileWidthSmallIsometric / 2);
		int height = (mapRows + mapCols) * (tileHeightSmallIsometric / 2) + tileHeightSmallIsometric / 2;
		
		miniMapCacheImage = Image.createImage(width, height);		
		Graphics g = miniMapCacheImage.getGraphics();
		
		Engine.cls(g, 0);
		drawWorld(g, mapRows * (tileWidthSmallIsometric / 2), 0, width, height, 3);
	}
	
	public GameObject[] addObjectToArray(GameObject[] objectArray, GameObject object) {

		int freeIndex = -1;
		
		for (int i = 0; i < objectArray.length; i++) {
			
			if (objectArray[i] == null) {

				freeIndex = i;				
			}
		}
		
		if (freeIndex == -1) {
			
			// Resize array
			
			GameObject[] objectArrayResized = new GameObject[objectArray.length + 5];			
			System.arraycopy(objectArray, 0, objectArrayResized, 0, objectArray.length);
			
			freeIndex = objectArray.length;
			
			// Set new array
			
			objectArray = objectArrayResized;
			objectArrayResized = null;			
		}
		
		// Set object to array
		
		objectArray[freeIndex] = object;
		
		return objectArray;
	}
	
	public void addObject(GameObject object) {
		addObject(object, false);
	}
	
	public void addObject(GameObject object, boolean directly) {
		if (objectsToAdd.contains(object) == false)
			objectsToAdd.addElement(object);
		if (directly) addObjects();
	}
	
	public void removeObjectFromArray(GameObject[] objectArray, GameObject object) {
		
		for (int i = 0; i < objectArray.length; i++) {

			if (objectArray[i] == object) { 
				objectArray[i] = null;
				break;
			}
		}
	}
	
	public void removeObject(GameObject object) {
		if (objectsToRemove.contains(object) == false)
			objectsToRemove.addElement(object);
	}

	public void addObjects() {
		
		// Add objects (automatically adds references to certain objects)
		
		Enumeration e = objectsToAdd.elements();
		
		while (e.hasMoreElements()) {

			GameObject tempObject = (GameObject) e.nextElement();
			
			// Add object to object array
			
			objects = addObjectToArray(objects, tempObject);
			
			if (tempObject.isEntity()) {
			
				// Add units/buildings to object array per side
				objectsPerSide[tempObject.side()] = 
					addObjectToArray(objectsPerSide[tempObject.side()], tempObject);
			}
			
			if (tempObject.type == 2) {
					
					if (tempObject.isAlive() == false) continue;
						
					// Add units to array
					
					int side = tempObject.side();
									
					units[side] = addObjectToArray(units[side], tempObject);
					
					// Increment amount of units per side
					
					nUnits[side]++;
					
					// Increment amount of units per unit type
					if (side == 0) nUnitsPerType[tempObject.bytes[12]]++;
					else {
						ais[side].unitTrained(tempObject);
					}
					
					if (GameWorld.loadingSavedGame) {
						
						if (tempObject.bytes[14] != -1)
							setTileProperty(
									1, 
									0, 
									tempObject.bytes[14], tempObject.bytes[15], 
									1, false);
						
					} else tempObject.stop();
					
					// Explore around units of the player's team
					if (tempObject.isSameTeamAs(0))
						explore(tempObject.row, tempObject.col, UNIT_VIEW_DISTANCE[tempObject.bytes[12]], true);
					
					addTileProperty(7168, 10, tempObject.row, tempObject.col, 1);
					
					tempObject.bytes[23] = (byte) tempObject.row;
					tempObject.bytes[24] = (byte) tempObject.col;
										
			} else if (tempObject.type == 3) {

					// Add buildings to array					
					int side = tempObject.side();

					buildings[side] = addObjectToArray(buildings[side], tempObject);
					
					// Increment amount of buildings per side
					
					nBuildings[side]++;			
			}
			
			// If an object is added on the cursor tile, the cursor must be updated
			
			if (cursor != null && tempObject.row == cursor.row && tempObject.col == cursor.col) updateCursorPosition = true;
		}

		objectsToAdd.removeAllElements();		
	}
	
	public void removeObjects() {

		// Remove objects (automatically removes references to certain objects)
		
		Enumeration e = objectsToRemove.elements();
		
		while (e.hasMoreElements()) {

			GameObject tempObject = (GameObject) e.nextElement();
			
			// Remove object from object array
			
			removeObjectFromArray(objects, tempObject);
			
			if (tempObject.isEntity()) {
			
				int side = tempObject.side();
				
				// Remove object from object(unit/building) per side

				if (tempObject.isEntity()) removeObjectFromArray(objectsPerSide[side], tempObject);
				
				if (tempObject.type == 2) {
					
					// Remove unit from unit array
					
	    			removeObjectFromArray(units[side], tempObject);
	    			
				} else {					
									
					// Remove building from building array
					
	    			removeObjectFromArray(buildings[side], tempObject);
				}

				checkGameOver();    			
			}
		}

		objectsToRemove.removeAllElements();
	}
	
	public void checkGameOver() {

		for (int i = 0; i < Engine.gameCurrentNSides; i++) {

			if (nUnits[i] == 0 && nBuildings[i] == 0) {

				if (i == 0) {
					
					if (gameOverCountdown == 0) {
						failLatestObjective();
						playerWon = false;
						gameOverCountdown = 40;
					}
					
				} else if (Engine.gameCurrentMode == 1) {
					
					if (! ais[i].lost) {

						ais[i].lost = true;
						message(Engine.getText(148, new String[] { Engine.getText(223 + i + 1) }));
					}
				}				
			}
		}
	}
	
	public void failLatestObjective() {

		short[] objective = (short[]) objectives.elementAt(objectives.size() - 1);		
		objective[1] = 2;
		message(Engine.getText(139, new String[] { getObjectiveName(objective) }));		
	}

	public void gameOver() {
	
		Engine.instance.gameWorld = null;
		
		int[] timeElements = getTime();
		String statsMessage = Engine.getText(123,
				new String[] { new StringBuffer().append("").
					append(Engine.fillZeros(new StringBuffer().append("").
					append(timeElements[0]).toString(), 2)).
					append(":").
					append(Engine.fillZeros(new StringBuffer().append("").
					append(timeElements[1]).toString(), 2)).
					append(":").
					append(Engine.fillZeros(new StringBuffer().append("").
					append(timeElements[2]).toString(), 2)).
					toString() }) + "\n" + // Time
				 Engine.getText(124, new String[] { "" + statistics[0] }) + "\n" + 
				 Engine.getText(125, new String[] { "" + statistics[1] }) + "\n" + 
				 Engine.getText(126, new String[] { "" + statistics[2] }) + "\n" + 
				 Engine.getText(127, new String[] { "" + statistics[3] }) + "\n" + 
				 Engine.getText(128, new String[] { "" + statistics[4] }) + "\n" +
				 Engine.getText(129, new String[] { "" + statistics[5] }) + "\n" +
				 Engine.getText(130, new String[] { "" + statistics[6] }) + "\n" +
				 Engine.getText(131, new String[] { "" + statistics[7] }) + "\n" +
				 Engine.getText(132, new String[] { "" + statistics[8] });
		
		Menu statsMenu = Engine.createForm(Engine.getText(playerWon ? 118 : 119), statsMessage, null, null);		
		
		if (playerWon) {
			
			if (Engine.gameCurrentMode == 1)
				statsMenu.action = 5;			
			else {

				Engine.gameUnlockedMission = Math.min(Math.max(Engine.gameUnlockedMission, Engine.gameCurrentMission + 1), GameWorld.MISSIONS.length - 1);
				Engine.saveRMS(0);
				
				if (Engine.gameCurrentMissionMode == 0) {				
					
					// Start new mission if there is a new one
					
	    			if (Engine.gameCurrentMission < GameWorld.MISSIONS.length - 1) {
	    				
	    				statsMenu.action = 0;
	    				
	    			} else statsMenu.action = 5;
				
				} else {
					
					// Exit to mission screen
					
					statsMenu.action = 5;
					Engine.initMissionsMenu();
					Engine.calculateMenuSpace(true);
					
					Engine.menuMissions.setCursor(Math.min(Engine.gameCurrentMission + 1, GameWorld.MISSIONS.length - 1));
					Engine.menuMissions.previous = Engine.menuMain;
					Engine.menuMain.setCursor(0);
					Engine.closeGameWorldMenu = Engine.menuMissions;
				}
			}
			
		} else statsMenu.action = 2;
		
    	Engine.setMenu(statsMenu, true, false);
		stopMusic();
	}
	
	public void tick() {
				
		// Pathfinding tick
		tickPathfinding();
		
		// Cutscene
		
		if (state == STATE_CUTSCENE) {

			tickCutscene();
			return;
		}
		
		if (eventDialogBlockCountdown > 0) {
			
			if (--eventDialogBlockCountdown <= 0) Engine.releaseAllKeys();
		}
		
		if (tickEvents()) return;
		
		// Blink the pause icon
		
		if (pauseIconCountdown > 0) {
			
			if (--pauseIconCountdown <= 0) {
				
				showPauseIcon = ! showPauseIcon;
				pauseIconCountdown = 3;
			}			
		}
		
		// Handle in-game menu and pause/resume
		
		if (! showBuildingPanel && cursor.state != 1 && cursor.state != 2 && ! isAnyUnitSelected(0) && Engine.key(128)) {
    				
			Engine.setMenu(Engine.menuInGame, true, true);
			stopMusic();
			
			Engine.lastSound = -1;
			return;
			
		} else if (Engine.key(4096)) {
			
			paused = ! paused;
			
			if (paused) {
				showPauseIcon = true;
				pauseIconCountdown = 3;
			} else {
				
				playCountdown = 15;
			}
			
		} else if (! paused && Engine.key(16384)) {
			
        	int objectRow = -1;
        	int objectCol = -1;

        	if (messageObject != null) {
        		
    			if (messageObject.booleans[0]) {
    				
    				messageObject = null;
    				
    			} else {
    				
    				objectRow = messageObject.row;
    				objectCol = messageObject.col;
    			}    			
    			
    		} else if (messageRow != -1) {
    			
    			objectRow = messageRow;
    			objectCol = messageCol;
    		}
        	
        	if (objectRow != -1) {
        		
        		cursor.setRow(objectRow);
        		cursor.setCol(objectCol);
        		
        		updateCursorPosition = true;
        		
        	} else {
        		
				GameObject object = getNextSettler();
				
				if (object == null) {
					nextSettlerStartIndex = 0;					
					object = getNextSettler();
				}
				
				if (object != null) {
					
	        		cursor.setTile(object.row, object.col);
	        		
	        		updateCursorPosition = true;
				}						
        	}
        }
		
		if (showBuildingPanel) {
			tickBuildingPanel();
		} else {
			tickCursor();
		}
		
		if (showBuildIconDescriptionCountdown > 0) {
			
			if (--showBuildIconDescriptionCountdown <= 0) {				
				showBuildIconDescription();
			}
		}
		
		// Scroll the building name in the building panel
		
		if (showBuildingPanel) {
			
			if (buildPanelNameXCountdown != -1) {
			
				if (buildPanelNameXCountdown > 0) {
					
					buildPanelNameXCountdown--;					
					if (buildPanelNameXCountdown == 0 && buildPanelNameX == buildPanelNameEndX) {						
						buildPanelNameX = 2;
						buildPanelNameXCountdown = 10;
					}
					
				} else if (buildPanelNameXCountdown == 0) {
					
					if (buildPanelNameX > buildPanelNameEndX) {					
						buildPanelNameX--;
					} else buildPanelNameXCountdown = 10;
				}				
			}
		}
		
		for (int i = 0; i < objects.length; i++) {

			// Skip empty slots and objects of type 1
			if (objects[i] == null || objects[i].type == 1) continue;

			objects[i].tick();
		}
		
		removeObjects();
		addObjects();
				
		// Scroll the viewport
		
		if (scroll) scrollView(false);
		
		// Sort objects
		
		sortObjects(false);

		tickMessage();
		
		if (updateCursorPosition) {

			updateCursorPosition();
			updateCursorPosition = false;
		}
		
		if (paused) return;
		
		gameTime += 50;
		
		if (playCountdown > 0) playCountdown--;
		
		if (gameOverCountdown > 0) {
			gameOverCountdown--;
			if (gameOverCountdown <= 0) {
				gameOverCountdown = -1;
				Engine.fadeOut(false, 7);
			}
		}
		
		if (cursor.state == 1 && canBuildCountdown > 0) {
		
			if (--canBuildCountdown <= 0) {
				
				if (cursor.state == 1) {
					
					updateCursorEdges();
					canBuildCountdown = 15;
				}
			}
		}
		
		flagSprite.tickSprite();

		// AI ticks after all objects
		
		for (int side = 0; side < Engine.gameCurrentNSides; side++) {
			if (ais[side] != null)
				ais[side].tick();
		}
		
		checkObjectives();
	}
	
	public GameObject getNextSettler() {
		
		GameObject[] tempUnits = (Engine.debugMode == 9) ? units[Engine.debugAiIndex] : units[0]; 
		
		for (int i = nextSettlerStartIndex; i < tempUnits.length; i++) {
			
			GameObject object = tempUnits[i];
			
			if (object != null) {
				
				if (Engine.debugMode == 9 || (object.isUnitType(0) && object.isFree())) {
					
					nextSettlerStartIndex = i + 1;
					return object;					
				}
			}
		}
		
		return null;
	}
	
	public GameObject getNextMilitary() {
		
		if (nextBrowsingTowncenters) {
			
			while (nextMilitarySideIndex < Engine.gameCurrentNSides) {
				
				GameObject[] tempBuildings = buildings[nextMilitarySideIndex];
				
				for (int i = nextMilitaryStartIndex; i < tempBuildings.length; i++) {
					
					GameObject object = tempBuildings[i];
					
					if (object != null) {
						
						if (object.bytes[4] == 1 && object.anyBuildingTileVisible()) {

							nextMilitaryStartIndex = 0;
							nextMilitarySideIndex++;
							
							return object;
						}					
					}
				}
				
				nextMilitaryStartIndex = 0;
				nextMilitarySideIndex++;
			}
			
			nextBrowsingTowncenters = false;
			
		} else {
			
			GameObject[] tempUnits = units[0];
			
			for (int i = nextMilitaryStartIndex; i < tempUnits.length; i++) {
				
				GameObject object = tempUnits[i];
				
				if (object != null) {
					
					if (! object.isUnitType(0)) {
						
						nextMilitaryStartIndex = i + 1;
						return object;					
					}
				}
			}
			
			nextBrowsingTowncenters = true;
			nextMilitarySideIndex = 0;
		}
		
		nextMilitaryStartIndex = 0;
		return null;
	}
	
	public void sortObjects(boolean isEditor) {
		
		GameObject[] tempObjects = new GameObject[objects.length];
		int index = 0;
		
		for (int i = 0; i < objects.length; i++) {

			GameObject object = objects[i];
			
			if (object == null) continue;
			
			if (isEditor) object.isOnScreen = object.type == 2 && isTileProperty(508, 2, object.row, object.col, false);
			else {
			
				object.isOnScreen =
						object.spriteId == 19 || 
						(object.isOnScreen(false) && 
							(
									(object.type == 3) ?
									object.anyBuildingTileVisible() : 
									(isTileProperty(508, 2, object.row, object.col, false))
							)
						);
			}
			
			if (object.isOnScreen) tempObjects[index++] = objects[i];
		}
		
		objectsOnScreen = new GameObject[index];
		
		if (index > 0) {
			
			System.arraycopy(tempObjects, 0, objectsOnScreen, 0, objectsOnScreen.length);
			quickSort(objectsOnScreen, 0, objectsOnScreen.length - 1);
		}
	}
	
}
