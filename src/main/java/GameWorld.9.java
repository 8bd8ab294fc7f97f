import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameWorld implements Constants {

	/** Whether or not the HUD should be drawn. */
	public boolean drawHud = true;

	/** Height (in pixels) of the terrain view. */
	public int viewHeight;

	/** Height (in pixels) of the status bar below the terrain view. */
	public int hudHeight;

	/** Height used by the hud xp bar. */
	public int hudXpHeight;

	/** Current location of the viewport. */
	public int mapViewX, mapViewY;

	/** X location of the food icon in the hud. */
	public int hudFoodIconX;

	/** X location of the wood icon in the hud. */
	public int hudWoodIconX;

	/** X location of the gold icon in the hud. */
	public int hudGoldIconX;

	/** X location of the housing icon in the hud. */
	public int hudHousingIconX;

	/** Whether the building panel should be displayed. */
	public boolean showBuildingPanel;

	/** Cursor GameObject. */
	public GameObject cursor;

	/** Selection information icon. */
	public DeviceImage selectionInfoIcon;

	/** Selection information string. */
	public String selectionInfoString;

	/** Icon images, used in the HUD. */
	public static DeviceImage[] iconImages;

	/** Message icon image. */
	public static DeviceImage messageIconImage;

	/** Pause icon image. */
	public static DeviceImage[] pauseImages;

	/** Images used for numbers. */
	public static DeviceImage[] numberImages;

	/** Array of AI objects. */
	public AI[] ais;

	/** Resources: [side][foods/woods/golds]. */
	public short[][] resources;

	/** Current amount of housing for the different sides. */
	public int[] housing;

	/** Maximum amount of housing for the different sides. */
	public int[] housingMax;

	/** Ages for the different sides. */
	public int[] age;

	/** Current event. */
	public short[] currentEvent;

	/** Event dialog. */
	public String[] eventDialog;

	/** Vector with strings that should be shown as a message. */
	public Vector messageQueue;

	/** Vector with message data. Can either be [row, col] or [GameObject.id.] */
	public Vector messageDataQueue;

	/** Current message; a group of Strings. */
	public String[] message;

	/** Countdown for messages; countdown will cause messages to switch. */
	public int messageCountdown;

	/** Current row that the current message refers to. */
	public int messageRow;

	/** Current col that the current message refers to. */
	public int messageCol;

	/** Current object that the current message refers to. */
	public GameObject messageObject;

	/** Ticks during which the message location/object stays active. */
	public int messageActiveCountdown;

	/** Countdown for attack messages. */
	public int messageAttackCountdown;

	/** Whether the game is paused. */
	public boolean paused;

	/** Whether the pause icon should be shown. */
	public boolean showPauseIcon;

	/** Play countdown, to display play icon. */
	public int playCountdown;

	/** Pending path requests: sources, from/to tiles and saved search state. */
	Vector vSources, vFromTo, vCurrentNodes, vCheapestNodes, vNodes;

	/** Current node object. */
	public AStarNode currentNode;

	/** Current cheapestOpenNodes heap. */
	public Vector cheapestOpenNodes;

	/** Current nodes heap. */
	public Hashtable currentNodes;

	/** Number of revolutions left this tick. */
	public int nRevolutionsLeftThisTick;

	/** Current index for pathfinding. */
	public int currentPathIndex;

	/** Saved index for pathfinding. */
	public int savedPathIndex;

	/** Convert an isometric coordinate. */
	public int[] isometricToLogic(int col, int row, int tileWidth, int tileHeight) {
		int xScale = Engine.div(12288, tileWidth << 8);
		int yScale = Engine.div(12288, tileHeight << 8);
		int x = Engine.mul(col << 8, xScale) + Engine.mul(row << 8, yScale);
		int y = Engine.mul(row << 8, yScale) - Engine.mul(col << 8, xScale);
		return new int[] { x >> 8, y >> 8 };
	}

	/** Paint the HUD. */
	public void drawHud(Graphics g) {
		int x = 0, y;

		if (!drawHud) {
			return;
		}

		Engine.saveAndSetClip(g, 0, 0, 176, hudHeight);

		g.setColor(0x312718);
		g.fillRect(0, 0, 176, hudHeight);

		y = hudHeight - hudXpHeight;

		// Draw icons and text.
		int iconWidth = iconImages[1].width;
		int yFontOffset;
		int yFontAnchor;
		if (Device.USE_BITMAP_FONTS) {
			yFontOffset = 0;
			yFontAnchor = Graphics.TOP | Graphics.LEFT;
		} else {
			yFontOffset = 1;
			yFontAnchor = Graphics.TOP | Graphics.LEFT;
		}
		iconImages[1].drawImage(g, hudFoodIconX, y / 2, Graphics.VCENTER | Graphics.LEFT);
		if (Device.USE_BITMAP_FONTS) {
			FontMgr
				.drawString(Engine.font, g, resources[0][0] + "", hudFoodIconX + iconWidth + 1, yFontOffset, yFontAnchor);
		} else {
			drawNumbers(g, resources[0][0] + "", hudFoodIconX + iconWidth + 1, yFontOffset, yFontAnchor);
		}

		iconImages[2].drawImage(g, hudWoodIconX, y / 2, Graphics.VCENTER | Graphics.LEFT);
		if (Device.USE_BITMAP_FONTS) {
			FontMgr
				.drawString(Engine.font, g, resources[0][1] + "", hudWoodIconX + iconWidth + 1, yFontOffset, yFontAnchor);
		} else {
			drawNumbers(g, resources[0][1] + "", hudWoodIconX + iconWidth + 1, yFontOffset, yFontAnchor);
		}

		iconImages[3].drawImage(g, hudGoldIconX, y / 2, Graphics.VCENTER | Graphics.LEFT);
		if (Device.USE_BITMAP_FONTS) {
			FontMgr
				.drawString(Engine.font, g, resources[0][2] + "", hudGoldIconX + iconWidth + 1, yFontOffset, yFontAnchor);
		} else {
			drawNumbers(g, resources[0][2] + "", hudGoldIconX + iconWidth + 1, yFontOffset, yFontAnchor);
		}

		iconImages[4].drawImage(g, hudHousingIconX, y / 2, Graphics.VCENTER | Graphics.LEFT);
		if (Device.USE_BITMAP_FONTS) {
			FontMgr
				.drawString(Engine.font, g, housing[0] + "/" + housingMax[0], hudHousingIconX + iconWidth + 0, yFontOffset, yFontAnchor);
		} else {
			drawNumbers(g, housing[0] + "/" + housingMax[0], hudHousingIconX + iconWidth + 0, yFontOffset, yFontAnchor);
		}

		Engine.restoreClip(g);

		drawHud = false;
	}

	/** Draw a string of numbers. */
	public void drawNumbers(Graphics g, String s, int x, int y, int anchor) {
		for (int i = 0; i < s.length(); i++) {
			int index = s.charAt(i) == '/' ? 10 : s.charAt(i) - '0';
			numberImages[index].drawImage(g, x, y, anchor);
			x += numberImages[index].width;
		}
	}

	/** Paint status, like paint pause icon, tooltips, etc. */
	public void drawStatus(Graphics g) {
		int flags = 0;

		// Draw pause icon if game is paused.
		if (paused) {
			if (showPauseIcon) {
				pauseImages[0].drawImage(g, 172, hudHeight + 4, Graphics.TOP | Graphics.RIGHT);
			}
		} else if (playCountdown > 0) {
			pauseImages[1].drawImage(g, 172, hudHeight + 4, Graphics.TOP | Graphics.RIGHT);
		}

		// Draw help tooltips.
		if (!showBuildingPanel && cursor.state != 1 && cursor.state != 2
			&& !isAnyUnitSelected(0)) {
			flags |= 4;
		} else {
			flags |= 1;
		}
		if (!showBuildingPanel && cursor.state == 0) {
			flags |= 0x10;
		}

		// Draw building panel or selection info string.
		if (showBuildingPanel) {
			if (eventDialog == null) {
				drawBuildingPanel(g);
			}
		} else {
			if (selectionInfoString != null && cursor.state != 1 && cursor.state != 2) {
				int x = Engine.tipsImages[0].width + 6;
				if (selectionInfoIcon != null) {
					selectionInfoIcon.drawImage(g, x, 206 - FontMgr.charHeight[Engine.font] / 2 - 1, Graphics.VCENTER
						| Graphics.LEFT);
					x += selectionInfoIcon.width + 1;
				}
				FontMgr.drawString(Engine.font, g, selectionInfoString, x, 206, Graphics.BASELINE | Graphics.LEFT);
			}
		}

		// Show the current message, if any.
		if (message != null) {
			messageIconImage.drawImage(g, 1, hudHeight + 1);
			int x = messageIconImage.width + 2;
			int y = hudHeight + 1;
			for (int i = 0; i < message.length; i++) {
				FontMgr.drawString(Engine.font, g, message[i], x, y, Graphics.TOP | Graphics.LEFT);
				y += FontMgr.charHeight[Engine.font] + 1;
			}
		}

		Engine.paintTooltips(g, flags);

		// Cursor position.
		if (Engine.debugMode == 11) {
			int y = hudHeight + 1;
			int ySpaceBetween = FontMgr.charHeight[Engine.font] - 2;

			FontMgr.drawString(Engine.font, g, "Cursor: " + cursor.row + ", " + cursor.col, 1, y, Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;

			if (currentEvent != null && currentEvent[0] == 4 && currentEvent[1] == 2) {
				FontMgr.drawString(Engine.font, g, "Event wait: " + currentEvent[2], 1, y, Graphics.TOP | Graphics.LEFT);
				y += ySpaceBetween;
			}
		}

		// AI debugging.
		else if (Engine.debugMode == 9) {
			int y = hudHeight + 1;
			int ySpaceBetween = FontMgr.charHeight[Engine.font] - 4;

			FontMgr
				.drawString(
					Engine.font,
					g,
					"AI info (" + Engine.debugAiIndex + ") / " + ais[Engine.debugAiIndex].productionEnabled + " / "
						+ ais[Engine.debugAiIndex].personality + " / " + ais[Engine.debugAiIndex].lost,
					1,
					y,
					Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Next update in: " + ais[Engine.debugAiIndex].checkCounter, 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g,
				"Stage: " + ais[Engine.debugAiIndex].stage + " / " + ais[Engine.debugAiIndex].stageCountdown, 1, y, Graphics.TOP
					| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Units: " + ais[Engine.debugAiIndex].units.size(), 1, y, Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Settlers: " + ais[Engine.debugAiIndex].settlers.size(), 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Attack units: " + ais[Engine.debugAiIndex].attackUnits.size(), 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Defense units: " + ais[Engine.debugAiIndex].defenseUnits.size(), 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Attack region: " + ais[Engine.debugAiIndex].attackRegionRow + ", "
				+ ais[Engine.debugAiIndex].attackRegionCol, 1, y, Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Buildings: " + ais[Engine.debugAiIndex].buildings.size(), 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Market ticker: " + ais[Engine.debugAiIndex].marketTickerCountdown, 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Build fort: " + ais[Engine.debugAiIndex].buildFort, 1, y, Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Resources: " + resources[Engine.debugAiIndex][0] + "/"
				+ resources[Engine.debugAiIndex][1] + "/" + resources[Engine.debugAiIndex][2], 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Resource gathering: " + ais[Engine.debugAiIndex].resourceGathering[0] + "/"
				+ ais[Engine.debugAiIndex].resourceGathering[1] + "/" + ais[Engine.debugAiIndex].resourceGathering[2],
				1, y, Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Resource needed: " + ais[Engine.debugAiIndex].resourceNeeded[0] + "/"
				+ ais[Engine.debugAiIndex].resourceNeeded[1] + "/" + ais[Engine.debugAiIndex].resourceNeeded[2], 1,
				y, Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Housing: " + housing[Engine.debugAiIndex] + "/" + housingMax[Engine.debugAiIndex], 1, y,
				Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Current age: " + getAgeName(age[ais[Engine.debugAiIndex].side]), 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Advancing to age: " + getAgeName(ais[Engine.debugAiIndex].ageCurrentAdvancing), 1, y,
				Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Age queue: " + AI.queueToString(ais[Engine.debugAiIndex].ageQueue, 2), 1, y, Graphics.TOP
				| Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Upgrade queue: " + AI.queueToString(ais[Engine.debugAiIndex].upgradeQueue, 1), 1, y,
				Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Build queue: " + AI.queueToString(ais[Engine.debugAiIndex].buildQueue, 2), 1, y,
				Graphics.TOP | Graphics.LEFT);
			y += ySpaceBetween;
			FontMgr.drawString(Engine.font, g, "Unit queue: " + AI.queueToString(ais[Engine.debugAiIndex].unitQueue, 2), 1, y,
				Graphics.TOP | Graphics.LEFT);

		}

		else if (Engine.debugMode == 13) {
		}

		if (Engine.debugMode == 1 || Engine.debugMode == 15
			|| Engine.debugMode == 16 || Engine.debugMode == 17) {
			FontMgr.drawString(Engine.font, g, Engine.DEBUG_NAMES[Engine.debugMode] + " (0 exits)", 88,
				206, Graphics.BASELINE | Graphics.HCENTER);
		} else if (Engine.debugForceNoCache) {
			FontMgr.drawString(Engine.font, g, "Forcing no cache", 88, 206, Graphics.BASELINE
				| Graphics.HCENTER);
		}
	}

	/** Returns whether a given rectangle is on screen. */
	public boolean isRectOnScreen(int x, int y, int width, int height) {
		int top = mapViewY, bottom = mapViewY + viewHeight;
		int left = mapViewX, right = mapViewX + 176;
		if (y <= bottom && y + height >= top && x <= right && x + width >= left) {
			return true;
		}
		return false;
	}

	/**
	 * Report a message (a String) to the user.
	 * 
	 * @param s
	 *                String
	 */
	public void message(String s) {
		message(s, -1, -1);
	}

	/**
	 * Message, but with a GameObject to point at.
	 * 
	 * @param s
	 *                String
	 * @param gameObject
	 *                Object which the message refers to.
	 */
	public void message(String s, GameObject gameObject) {
		messageQueue.addElement(s);
		messageDataQueue.addElement(new int[] { gameObject.id });
	}

	/**
	 * Report a message (a String) to the user.
	 * 
	 * @param row
	 *                Row for which this message relates to.
	 * @param col
	 *                Col for which this message relates to.
	 */
	public void message(String s, int row, int col) {
		boolean alreadyInQueue = false;
		for (Enumeration e = messageQueue.elements(); e.hasMoreElements();) {
			if (s.equals(e.nextElement())) {
				alreadyInQueue = true;
				break;
			}
		}
		if (!alreadyInQueue) {
			messageQueue.addElement(s);
			messageDataQueue.addElement(new int[] { row, col });
		}
	}

	/** Tick the current message. */
	public void tickMessage() {
		if (message == null) {
			if (messageQueue.size() > 0) {

				String s = (String) messageQueue.elementAt(0);
				int[] data = (int[]) messageDataQueue.elementAt(0);

				message = Engine.getStrings(s, 176 - messageIconImage.width - pauseImages[0].width
					- 6, Engine.font);

				if (data.length == 2) {
					if (data[0] != -1) {
						messageRow = data[0];
						messageCol = data[1];
					}
				} else {
					// Convert id into object pointer.
					messageObject = getEntityWithId(data[0]);
				}

				messageQueue.removeElementAt(0);
				messageDataQueue.removeElementAt(0);

				// Message will show for this many ticks.
				messageCountdown = 40;

				// Message target stays active for this many ticks.
				messageActiveCountdown = 100;
			}
		} else {

			messageCountdown--;
			if (messageCountdown <= 0) {
				message = null;
				messageObject = null;
			}
		}

		if (messageAttackCountdown > 0) {
			messageAttackCountdown--;
		}

		if (messageActiveCountdown > 0) {
			messageActiveCountdown--;
			if (messageActiveCountdown <= 0) {
				messageRow = -1;
				messageCol = -1;
				messageObject = null;
			}
		}
	}

	/** Request a path for an object. */
	public void requestPath(GameObject gameObject, int startRow, int startCol, int endRow, int endCol) {
		// Remove current path request.
		if (isRequestingPath(gameObject)) {
			removePathRequest(gameObject);
		}

		vSources.addElement(gameObject);
		vFromTo.addElement(new byte[] { (byte) startRow, (byte) startCol, (byte) endRow, (byte) endCol });
		vCheapestNodes.addElement(null);
		vCurrentNodes.addElement(null);
		vNodes.addElement(null);
	}

	/** Returns whether a particular object is requesting a path. */
	public boolean isRequestingPath(GameObject gameObject) {
		return vSources.contains(gameObject);
	}

	/** Remove a particular path request. */
	public void removePathRequest(GameObject gameObject) {
		for (int i = 0; i < vSources.size(); i++) {
			if (vSources.elementAt(i) == gameObject) {
				removePathRequest(i);
				i--;
			}
		}
	}

	/** Remove a particular path request. */
	public void removePathRequest(int index) {
		vSources.removeElementAt(index);
		vFromTo.removeElementAt(index);

		vCheapestNodes.removeElementAt(index);
		vCurrentNodes.removeElementAt(index);
		vNodes.removeElementAt(index);
	}

	/** Pathfinding tick. */
	public void tickPathfinding() {
		if (vFromTo.size() > 0) {
			nRevolutionsLeftThisTick = 6;
			savedPathIndex = Math.min(vFromTo.size() - 1, savedPathIndex);
			currentPathIndex = savedPathIndex;
		}

		while (vFromTo.size() > 0) {

			// Pull out the unit to be processed.
			byte[] fromTo = (byte[]) vFromTo.elementAt(currentPathIndex);
			currentNode = null;
			if (vCurrentNodes.elementAt(currentPathIndex) != null) {
				currentNode = (AStarNode) vCurrentNodes.elementAt(currentPathIndex);
			}
			cheapestOpenNodes = null;
			if (vCheapestNodes.elementAt(currentPathIndex) != null) {
				cheapestOpenNodes = (Vector) vCheapestNodes.elementAt(currentPathIndex);
			}
			currentNodes = null;
			if (vNodes.elementAt(currentPathIndex) != null) {
				currentNodes = (Hashtable) vNodes.elementAt(currentPathIndex);
			}
			GameObject source = (GameObject) vSources.elementAt(currentPathIndex);

			// Get path for unit.
			int[] path = getPathToTile(fromTo[0], fromTo[1], fromTo[2], fromTo[3], 1);

			// Remove the request once it is finished (path found or no path possible).
			if (path == null || path.length > 0) {
				removePathRequest(currentPathIndex);
				currentPathIndex--;
			}

			// Store current path.
			if (path != null) {
				if (path.length == 0) {
					// Store pathfinding state variables.
					vCurrentNodes.setElementAt(currentNode, currentPathIndex);
					vCheapestNodes.setElementAt(cheapestOpenNodes, currentPathIndex);
					vNodes.setElementAt(currentNodes, currentPathIndex);
				} else {
					source.setPath(path, true);
				}
			}

			// Reset pathfinding variables.
			currentNode = null;
			cheapestOpenNodes = null;
			currentNodes = null;

			currentPathIndex++;
			if (currentPathIndex >= vFromTo.size()) {
				currentPathIndex = 0;
			}

			// Did we finish all requests for this tick?
			nRevolutionsLeftThisTick--;
			if (nRevolutionsLeftThisTick > 0) {
				if (path == null) {
					Engine.echo("No path found");
				}
			} else {
				if (vFromTo.size() == 0) {
					savedPathIndex = 0;
				} else {
					savedPathIndex = currentPathIndex;
				}
				break;
			}

		}
	}

	/** Pathfinding tick. */
	public void tickPathFinding(Vector vSources, Vector vFromTo, int nRevolutionsLeftThisTick) {
		// Processes the first request of the given queues up to the given
		// number of times; long-distance searches may cause temporary lag.

		for (int revolution = 0; revolution < nRevolutionsLeftThisTick; revolution++) {

			// Do we have any new paths to find?
			if (vSources.size() > 0) {

				// Pull out the unit to be processed.
				GameObject source = (GameObject) vSources.elementAt(0);
				byte[] fromTo = (byte[]) vFromTo.elementAt(0);

				// Get path for unit.
				int[] path = getPathToTile(fromTo[0], fromTo[1], fromTo[2], fromTo[3], 20);

				// Path was found.
				if (path != null && path.length > 0) {
					removePathRequest(source);

					// Store current path.
					source.setPath(path, true);

					// Reset pathfinding time variables.
					currentNode = null;
					cheapestOpenNodes = null;
					currentNodes = null;

				}

				// If no path was found, at least remove from queue.
				else if (path == null) {
					removePathRequest(source);

					// Reset pathfinding time variables.
					currentNode = null;
					cheapestOpenNodes = null;
					currentNodes = null;
				}

				// No path found? Reset state.
				if (path == null || path.length == 0) {
					source.ints2[1] = null;
					source.stop();
				}

			}

		}

	}

	/** Whether all eight neighbours of a tile are unwalkable. */
	public boolean isTileSurroundedWithUnwalkableTiles(int row, int col, int ignorePlayerBuildingTiles) {
		for (int y = row - 1; y <= row + 1; y++) {
			for (int x = col - 1; x <= col + 1; x++) {
				if (x == col && y == row) {
					continue;
				}

				if (isOnMap(y, x) && isTileWalkable(y, x)) {
					// Walkable neighbour; optionally count tiles with property 1 as blocked.
					if (ignorePlayerBuildingTiles == 0 || !isTileProperty(1, 0, y, x)) {
						return false;
					}
				}
			}
		}

		return true;
	}

}
