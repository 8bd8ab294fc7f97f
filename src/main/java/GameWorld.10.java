import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameWorld
	implements Constants
{	
	/* Tile properties */
	/**
	 * All instances of this class maintain this list of map tiles which the player
	 * character is not allowed to step.
	 * [1B 0 = current tile, 1 = target tile][1B tile ID][1B direction] (repeat)
	 */
	public static byte[] TILE_UNWALKABLE;
	
	/* Support Card List */
	/**
	 * All instances of this class maintain this list of support card icon ids.
	 */
	public static byte[] SUPPORT_CARD_ICONS;
	/**
	 * All instances of this class maintain this list of support card effects.
	 * Uses are stored in supportCardUses array along with the same index used in this array.
	 * [effect type][0 or 1 or 2 (V/A/D)][amount]
	 */
	public static short[][] SUPPORT_CARD_EFFECTS;
	/**
	 * All instances of this class maintain this list of support card ages.
	 */
	public static byte[][] SUPPORT_CARD_AGES;
	
	/* Tile sheets */
	public static byte[] TILE_SHEET_MAPPING;   
	
	/* Game state */
	public int state;
	public int STATE_GAME = 0;
	public int STATE_CAPITAL_SCREEN = 1;
	public int STATE_CUTSCENE = 2;
	public int STATE_CREDITS = 3;
	public int hudHeight;
	public boolean drawHud = true;
	
	/* Game Map */	
	public int mapRows, mapCols;
	
	/* Entities */
	public GameObject cursor;
	
	/* Graphics */
	public static DeviceImage[] tileImages;
	public static DeviceImage[] tileTallImages;
	public static DeviceImage[] cursorImages;
	
	public static DeviceImage portraitImage;
	
	public static DeviceImage[] ageIconImages;
	public static DeviceImage[] numberImages;

	/* Support cards */
	public int xpLevel;
	public int[] age; // [0]: player

	/* Events and cutscenes */
	public Vector eventQueue;
	public short[] currentEvent;
	public String[] cutsceneStrings;	
	
	/* Cursor controls */
	public boolean updateCursorPosition;

	/* A* variables */
	public AStarNode currentNode;
	public Vector cheapestOpenNodes;
	public Hashtable currentNodes;
	
	/* Capital (support card) screen */
	public int capitalScreenSelectionAge, capitalScreenSelectionIndex;
	public int[] capitalScreenStartIndex;
	public int capitalScreenNIconsVisible;
	public String capitalCurrentName;
	public int capitalScreenLeftArrowX, capitalScreenRightArrowX, capitalScreenIconsX;
	public int[][] supportCardIcons;
	public byte[] supportCardUses;
	public int capitalScreenDrawingAge;
	
	/* Cutscene */
	public boolean cutSceneViewed; 
	public int cutSceneForwardMethod;
	public int cutSceneFadeEvent;
	public int cutSceneAutoCountdown;
	
	/* Credits screen */
	public DeviceImage creditsImage;
	public String[] creditsStrings;
	public int creditsX, creditsY;

	/*
	 * GENERAL
	 */ 
	/* getPathToTile */
	public int[] getPathToTile(int rowS, int colS, int rowE, int colE, int maxIterations)
	{
		int i;			
			
		AStarNode openNode, closedNode;
		int g, h, f;		
		
		/* Already at destination */
		if(rowS == rowE && colS == colE)
			return new int[] { rowS, colS };
		
		/* Return null if the destination can't be reached (map boundary, surrounded by unwalkable tiles) */
		if(this.currentNodes == null)
		{
			if(isTileSurroundedWithUnwalkableTiles(rowE, colE, 0) || !isOnMap(rowE, colE))
				return null;
		}
		
		try
		{
			int row, col;
			boolean skip;
			
			if(currentNodes == null)
			{			
				currentNode = new AStarNode(null, rowS, colS, 0, 0, 0, 1);
				currentNodes = new Hashtable();
				currentNodes.put(new Short((short)(rowS * this.mapCols + colS)), currentNode);
				cheapestOpenNodes = new Vector();
			}
			for(i = 0; maxIterations == -1|| i < maxIterations; i++)
			{
				if(currentNode == null)
				{
					Engine.echo("Path not found (currentNode == null)! (" + rowS + "," + colS + " -> " + rowE + "," + colE + ")");

					printPath(rowS, colS, rowE, colE);
					
					return null;
				}
				
				/* Move current node to the closed list */
				currentNode.list = 2;
						
				/* Consider all neighbour tiles */
				for(int tRow = -1; tRow <= 1; tRow++)
				{
					for(int tCol = -1; tCol <= 1; tCol++)
					{
						/* Skip tiles that are unwalkable */
						skip = false;						
						
						row = currentNode.row + tRow;
						col = currentNode.col + tCol;
						
						/* Check that we don't move through any walls diagonally */
						if(Math.abs(tRow) + Math.abs(tCol) == 2)
						{
							if(!isTileWalkable(row, col - tCol) ||
								!isTileWalkable(row - tRow, col))
									skip = true;
						}
						
						/* Check static tile properties */
						if(!skip)
						{
							int currentTile = getTile(currentNode.row, currentNode.col);
							int moveTile;
							if(!isOnMap(row, col))
								moveTile = -1;
							else
								moveTile = getTile(row, col);
							int moveDirection = getDirection(currentNode.row, currentNode.col, row, col);
														
							for(int ti = 0; ti < TILE_UNWALKABLE.length; ti += 3)
							{
								if((TILE_UNWALKABLE[ti + 0] == 0 && TILE_UNWALKABLE[ti + 1] == currentTile) ||
									(TILE_UNWALKABLE[ti + 0] == 1 && TILE_UNWALKABLE[ti + 1] == moveTile))
								{
									if(TILE_UNWALKABLE[ti + 2] == moveDirection)
									{
										skip = true;
										break;								
									}																						
								}
							}
						}
						
						/* Are we at destination now? */
						if(!skip && row == rowE && col == colE)
							return constructPath(rowS, colS, rowE, colE);
							
						/* Is this node off map? */
						if(row < 0 || row >= this.mapRows || col < 0 || col >= this.mapCols)
							skip = true;

						/* Is this node already in closed list? */
						closedNode = (AStarNode)currentNodes.get(new Short((short)(row * this.mapCols + col)));
						if(closedNode != null)
						{
							if(closedNode.list == 2)
								skip = true;
						}
						
						if(!skip)
						{
							/* Process new node */
							if(isTileWalkable(row, col))
							{
								/* Calculate G cost (+k for diagonal moves) */
								if(Math.abs(tCol) + Math.abs(tRow) == 2)
									g = currentNode.g + 361;
								/* Horizontal or vertical movement? */
								else
									g = currentNode.g + 256;

								/* Calculate h using Manhattan distance (* k) */												
								h = (Math.abs(row - rowE) + Math.abs(col - colE)) << 8;
								
								/* Calculate f total cost (formula f = g + h) */
								f = g + h;
								
								/* Is this child node already in open list? */
								openNode = (AStarNode)currentNodes.get(new Short((short)(row * this.mapCols + col)));
								if(openNode == null || openNode.list != 1)
								{
									/* Add the node to current node list and open list (at its correct slot) */
									openNode = new AStarNode(currentNode, row, col, g, h, f, 1);
									
									currentNodes.put(new Short((short)(row * this.mapCols + col)), openNode);
									
									boolean inserted = false;
									for(int oi = 0; oi < cheapestOpenNodes.size(); oi++)
									{
										if(openNode.f < ((AStarNode)cheapestOpenNodes.elementAt(oi)).f)
										{
											cheapestOpenNodes.insertElementAt(openNode, oi);
											inserted = true;
											break;
										}
									}
									if(!inserted)
										cheapestOpenNodes.addElement(openNode);
								}
								// Is the node cheaper than one in open list already?
								else
								{
									/* If cheaper, re-point and re-calculate parents, f etc. for that node */
									if(g < openNode.g)
									{
										openNode.parent = currentNode;
										openNode.g = g;
										openNode.f = f;
									}
								}
							}
							else
							{
								if(row == rowE && col == colE)
									return constructPath(rowS, colS, rowE, colE);
							}
						}												
					}
				}

				if(cheapestOpenNodes.size() == 0)
					currentNode = null;
				else
				{
					/* Pick the next node from the open list (it is the cheapest) and deal with that next */
					currentNode = (AStarNode)cheapestOpenNodes.elementAt(0);
					cheapestOpenNodes.removeElementAt(0);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();

			printPath(rowS, colS, rowE, colE);
		}
		
		/* Out of iterations or failed; return an array of zero length */
		return new int[0];		
	}
	
	/* constructPath */
	public int[] constructPath(int rowS, int colS, int rowE, int colE)
	{
		Vector path;		
				
		path = new Vector();
		path.addElement(new int[] { rowE, colE });
				
		while(currentNode != null && (currentNode.row != rowS || currentNode.col != colS))
		{
			path.addElement(new int[] { currentNode.row, currentNode.col });
			currentNode = currentNode.parent;
		}
		
		int[] coords = new int[path.size() << 1];
		for(int i = path.size() - 1, j = 0; i >= 0; i--, j += 2)
		{
			int[] path2elements = (int[])path.elementAt(i);
			coords[j] = (short)path2elements[0];
			coords[j + 1] = (short)path2elements[1];
		}
		
		return (int[])backtrackPath(coords, rowS, colS);
	}
	
	/* backtrackPath */
	public int[] backtrackPath(int[] path, int rowS, int colS)
	{
		/* Loop path from end backwards...cut everything past the last walkable tile */
		for(int pi = path.length - 1 - 1; pi >= 0; pi -= 2)
		{
			if(isTileWalkable(path[pi], path[pi + 1]))
			{
				int[] newPath = new int[pi + 2];
				System.arraycopy(path, 0, newPath, 0, newPath.length);
				return newPath;				
			}
		}
					
		return new int[] { rowS, colS };		
	}	
	
	/* printPath */
	public void printPath(int rowS, int colS, int rowE, int colE)
	{		
		for(int ty = 0; ty < this.mapRows; ty++)
		{
			for(int tx = 0; tx < this.mapCols; tx++)
			{
				if(ty == rowE && tx == colE)
					System.out.print("E");
				else if(ty == rowS && tx == colS)
					System.out.print("S");				
				else if(isTileProperty(1, 0, ty, tx))
					System.out.print("B");
				else if(!isTileWalkable(ty, tx))
					System.out.print("X");				
				else
					System.out.print("O");
			}
			System.out.println();
		}
	}

	/*
	 * CAPITAL SCREEN
	 */
	/* setCapitalScreen */
	public void setCapitalScreen()
	{
		/* No capital */
		if(getEntity(3, 1, 0) == null)
		{
			helpPopup(null, Engine.getText(149), false);
		}
		/* May choose support cards */
		else
		{
			capitalScreenSelectionAge = 0;
			capitalScreenSelectionIndex = 0;
			capitalScreenStartIndex = new int[3];			

			/* Setup icons */
			supportCardIcons = new int[SUPPORT_CARD_AGES.length][];
			for(int ai = 0; ai < supportCardIcons.length; ai++)
			{
				supportCardIcons[ai] = new int[SUPPORT_CARD_AGES[ai].length];
				for(int ci = 0; ci < supportCardIcons[ai].length; ci++)
					supportCardIcons[ai][ci] = SUPPORT_CARD_ICONS[SUPPORT_CARD_AGES[ai][ci]];
			}		

			updateCapitalScreenName();
			this.state = this.STATE_CAPITAL_SCREEN;
			Engine.state = 100;

			/* If tips on, show tip */
			if(Engine.tipsOn && !Engine.tipsSeen[1])
			{
				Engine.tipsSeen[1] = true;
				helpPopup(Engine.getText(47), Engine.getText(95), true);
			}
		}
	}	
	
	/* tickCapitalScreen */
	public void tickCapitalScreen()
	{
		boolean selectionChanged = false;
		
		if(Engine.key(128))
		{
			this.state = this.STATE_GAME;
			this.supportCardIcons = null;			
			Engine.state = 10;
		}
		else if(Engine.isPressedRepeat(4))
		{
			capitalScreenSelectionIndex--;
			
			selectionChanged = true;
		}
		else if(Engine.isPressedRepeat(8))
		{
			capitalScreenSelectionIndex++;

			selectionChanged = true;
		}
		else if(Engine.isPressedRepeat(1))
		{					
			if(capitalScreenSelectionAge > 0)
			{
				capitalScreenSelectionIndex += capitalScreenStartIndex[capitalScreenSelectionAge - 1] - capitalScreenStartIndex[capitalScreenSelectionAge];
				capitalScreenSelectionAge--;
				
				selectionChanged = true;
			}
		}
		else if(Engine.isPressedRepeat(2))
		{
			if(capitalScreenSelectionAge < 2)
			{
				capitalScreenSelectionIndex += capitalScreenStartIndex[capitalScreenSelectionAge + 1] - capitalScreenStartIndex[capitalScreenSelectionAge];
				capitalScreenSelectionAge++;
				
				selectionChanged = true;
			}
		}		
		else if(Engine.key(16) || Engine.key(64))
		{
			capitalScreenAction();
		}
		
		if(selectionChanged)
		{
			checkCapitalScreenEdges(true);
			updateCapitalScreenName();			
		}
	}
	
	/* checkCapitalScreenEdges */
	public void checkCapitalScreenEdges(boolean checkValue)
	{		
		int[] newCheckedValues = checkIconRowEdges(SUPPORT_CARD_AGES[capitalScreenSelectionAge].length, capitalScreenSelectionIndex, capitalScreenStartIndex[capitalScreenSelectionAge], capitalScreenNIconsVisible, checkValue);
		
		capitalScreenSelectionIndex = newCheckedValues[0];
		capitalScreenStartIndex[capitalScreenSelectionAge] = newCheckedValues[1];
	}
	
	/* updateCapitalScreenName */
	public void updateCapitalScreenName()
	{
		capitalCurrentName = getSupportCardName(SUPPORT_CARD_AGES[capitalScreenSelectionAge][capitalScreenSelectionIndex]);
	}	
	
	/* drawCapitalScreen */
	public void drawCapitalScreen(Graphics g)
	{
		/* Paint HUD */		
		drawHud(g);
				
		byte a;
		
		/* Get current selection */
		a = SUPPORT_CARD_AGES[capitalScreenSelectionAge][capitalScreenSelectionIndex];
		
		/* Draw background */
		int y = this.hudHeight;		
		int heightLeft = FontMgr.charHeight[Engine.font];
		int panelY;
		
		g.setColor(0);
		g.fillRect(0, y, 176, heightLeft);
		
		FontMgr.drawString(Engine.font, g, getAgeName(this.age[0]), 88, y, 17);
		
		/* Draw background (no game rendering here, just black) */
		y += heightLeft;
		heightLeft = 208 - y;		
			
		/* Draw inner border */
		g.fillRect(0, y, 176, heightLeft);
						
		/* Draw selection */
		panelY = 208 - Engine.woodPanelImage.height * 3 - FontMgr.charHeight[Engine.font] - 1;
	    g.setColor(0x312718);
	    g.fillRect(0, panelY, 176, FontMgr.charHeight[Engine.font]);
	    FontMgr.drawString(Engine.font, g, capitalCurrentName, 2, panelY, 20);
	    FontMgr.drawString(Engine.font, g, Engine.getText(116, new String[] { supportCardUses[a] == -1 ? Engine.getText(117) : "" + supportCardUses[a] }), 174, panelY, 24);
	    
		/* Draw wooden panels */
	    y = panelY + FontMgr.charHeight[Engine.font];
		for(int t = 0; t < 3; t++)
		{								
			int arrowY = y + (Engine.woodPanelImage.height - Engine.arrowVImages[0].height) / 2; 
			
			/* Draw support card icons of this age with scroll arrows */
			capitalScreenDrawingAge = t;
			drawIconRow(g, capitalScreenIconsX, y, capitalScreenLeftArrowX, capitalScreenRightArrowX, arrowY, this.supportCardIcons[t], capitalScreenStartIndex[t], capitalScreenNIconsVisible, t == capitalScreenSelectionAge ? capitalScreenSelectionIndex : -1, 2);
			
			/* Draw age icons */
			ageIconImages[t].drawImage(g, 2, y + 2);
					
			y += Engine.woodPanelImage.height;				
		}
		
		/* Paint help bar */				
		Engine.paintTooltips(g, (xpLevel > 0 && age[0] >= capitalScreenSelectionAge && supportCardUses[a] != 0) ? 3 : 1);
	}
	
	/* capitalScreenAction */
	public void capitalScreenAction()
	{
		/* Card can't be used: no XP, age not reached or no uses left */		
		byte a = SUPPORT_CARD_AGES[capitalScreenSelectionAge][capitalScreenSelectionIndex];
			
		if(xpLevel <= 0 || age[0] < capitalScreenSelectionAge || supportCardUses[a] == 0)
			return;
		
		a = SUPPORT_CARD_AGES[capitalScreenSelectionAge][capitalScreenSelectionIndex];
		short[] supportCard = (short[])SUPPORT_CARD_EFFECTS[a];

		/* Apply the event at the capital's location and move cursor there */
		if(supportCard[0] == 8)
		{
			int tile_x = -1;
			int tile_y = -1;
			
			GameObject tile_ref = getEntity(3, 1, 0);
			if(tile_ref != null)
			{
				tile_y = tile_ref.row;
				tile_x = tile_ref.col;
			}
			
			if(tile_y != -1)
			{
				handleEvent(new short[] { supportCard[0], (short)supportCard[1], (short)0, (short)tile_y, (short)tile_x, supportCard[2] });

				cursor.setTile(tile_y, tile_x);
				updateCursorPosition = true;
			}
		}
		/* Change V/A/D and call that event */
		else
			handleEvent(new short[] { supportCard[0], (short)(supportCard[1] == 0 ? supportCard[2] : 0), (short)(supportCard[1] == 1 ? supportCard[2] : 0), (short)(supportCard[1] == 2 ? supportCard[2] : 0) });			
		
		/* Decrease XP level */
		this.xpLevel--;
		
		if(this.supportCardUses[a] > 0)
			this.supportCardUses[a]--;

		/* Start music */
		this.playMusic();
		
		this.state = this.STATE_GAME;
	}

	/*
	 * CUTSCENE
	 */
	/* setCutscene */
	public void setCutscene(String text)
	{
		this.cutsceneStrings = Engine.getStrings(text, 166, Engine.font);
		this.state = this.STATE_CUTSCENE;		
	}
	
	/* drawCutscene */
	public void drawCutscene(Graphics g)
	{
		Engine.cls(g, 0);
		
		int y = (208 - this.cutsceneStrings.length * FontMgr.charHeight[Engine.font]) / 2;
		
		for(int i = 0; i < this.cutsceneStrings.length; i++)
		{
			FontMgr.drawString(Engine.font, g, this.cutsceneStrings[i], 88, y, 17);			
			y += FontMgr.charHeight[Engine.font];
		}
		
		if(cutSceneForwardMethod == 0)
			Engine.paintTooltips(g, 2);
	}
	
	/* tickCutscene */
	public void tickCutscene()
	{
		boolean next = false;

		if(Engine.fading())
			return;
		
		if(cutSceneForwardMethod == 1)
		{
			if(Engine.key(16) || Engine.key(64))
			{
				cutSceneFadeEvent = 7;
				next = true;
			}
			else if(--cutSceneAutoCountdown <= 0)
				next = true;
		}
		else
		{
			if(Engine.key(16) || Engine.key(64))				
				next = true;				
		}

		if(next)
		{
			this.cutSceneViewed = true;		
			Engine.releaseAllKeys();
			Engine.fadeOut(false, cutSceneFadeEvent);
		}
	}
	
	/* handleFadeEvent */	
	public void handleFadeEvent(int fadeEvent)
	{	
		Engine.echo("[GameWorld.handleFadeEvent] " + fadeEvent);
		
		switch(fadeEvent)
		{
			case 5:
				/* Cut-scene viewed; continue with the game */
				Engine.fadeIn(false);
				playMusic();
				this.state = this.STATE_GAME;
				break;
				
			case 6:
				/* Cut-scene about to start */
				stopMusic();
				setCutscene(Engine.getText(Engine.fadeEventParams[0]));					
				break;
				
			case 7:
				/* Game over */
				gameOver();
				break;
				
			case 8:
				/* Stop rendering cutscene, and continue event handling/game */
				currentEvent = null;
				tickEvents();
				break;
			
			case 9:
				/* Show text window */
				eventQueue.addElement(new short[] { 10, (short)296, 0, (short)8 });

				/* Display credits */
				eventQueue.addElement(new short[] { 13 });
				
				/* Go to text window and show credits names */
				int n = Integer.parseInt(Engine.getText(100));
				for(int t = 0; t < n; t++)
					eventQueue.addElement(new short[] { 10, (short)(101 + t), (short)1, (short)(t == n - 1 ? 7 : 8) });
				
				break;
		}		
	}	
	
	/*
	 * HELP POPUP
	 */
	/* helpPopup */
	public void helpPopup(String title, String text, boolean temp)
	{
		Menu tempMenu = Engine.createForm(title, text, null, temp ? null : Engine.menuInGame);
		if(temp)
			tempMenu.action = 1;
		Engine.setMenu(tempMenu, true, false);
		Engine.state = 10;
	}
	
	/*
	 * PAUSE / EXIT
	 */
	/* hideNotify */
	public void hideNotify()
	{
		drawHud = true;
	}
	
	/*
	 * CREDITS SCREEN
	 */
	/* setCredits */
	public void setCredits()
	{
		this.creditsImage = new DeviceImage(-1);		
		this.creditsX = 0;
		this.creditsY = 53248; // 8.8 fixed point
		StringBuffer temp = new StringBuffer();
		
		temp.append(Engine.getText(296) + "\n\n\n\n\n\n\n\n\n\n");
		
		int n = Integer.parseInt(Engine.getText(100));
		for(int t = 0; t < n; t++)		
			temp.append(Engine.getText(101 + t) + "\n\n\n");
		
		this.creditsStrings = Engine.getStrings(temp.toString(), 166, Engine.font);		
		
		Device.soundFunction(3, new int[] { 0 });
		
		this.state = this.STATE_CREDITS;
	}
	
	/* tickCredits */
	public void tickCredits()
	{
		int H = FontMgr.charHeight[Engine.font];
		
		/* Move image to left */
		if((this.creditsX >> 8) > -(this.creditsImage.width - 176))
			this.creditsX -= (256 * 1) / 3;
		
		/* Move text up (stop at top) */
		if((this.creditsY >> 8) + this.creditsStrings.length * H < -H)
		{
			// Move to next screen!
			if(!Engine.fading())
				Engine.fadeOut(false, 7);
		}
		else
			this.creditsY -= (256 * 2) / 3;

		/* Skip key */
		if(Engine.key(16) || Engine.key(64))
		{
			if(!Engine.fading())
				Engine.fadeOut(false, 7);
		}
	}
	
	/* closeCredits */
	public void closeCredits()
	{
		this.creditsImage = null;
		this.creditsStrings = null;
	}
	
	/* drawCredits */
	public void drawCredits(Graphics g) 
	{
		int H = FontMgr.charHeight[Engine.font];
		
		Engine.cls(g, 0);
		
		/* Paint image (horizontally scrolling) */
		this.creditsImage.drawImage(g, this.creditsX >> 8, 104, 6);
		
		/* Paint text (vertically scrolling) */
		int y = this.creditsY >> 8;
		
		for(int i = 0; i < this.creditsStrings.length; i++)
		{
			if(y > -H && y + H < 208 + H)
				FontMgr.drawString(Engine.font, g, this.creditsStrings[i], 88, y, 17);
			
			y += H;
		}
	}
	
	/*
	 * RESOURCES
	 */
	/* loadGameResources */
	public void loadGameResources(boolean showLoadingBar)
	{
		/* Get tile sheet ids used (ids from 100 up are tall tiles) */
		int[] nTileSheets = new int[2];
		for(int a = 0; a < this.TILE_SHEET_MAPPING.length; a += 2)
		{
			int currentIndex = (int)this.TILE_SHEET_MAPPING[a + 0] < 100 ? 0 : 1;
			
			if(this.TILE_SHEET_MAPPING[a + 0] + 1 - currentIndex * 100 > nTileSheets[currentIndex])
				nTileSheets[currentIndex] = this.TILE_SHEET_MAPPING[a + 0] + 1 - currentIndex * 100;
		}
		
		/* Load */
		this.tileImages = new DeviceImage(68).divide(nTileSheets[0]);
		if(showLoadingBar)
			Engine.updateLoading(20);
			
		this.tileTallImages = new DeviceImage(69).divide(nTileSheets[1]);
		if(showLoadingBar)
			Engine.updateLoading(40);
		
		this.cursorImages = new DeviceImage(52).divide(16);			
		this.portraitImage = new DeviceImage(62);
		if(showLoadingBar)
			Engine.updateLoading(60);

		if(!Device.USE_BITMAP_FONTS)
			this.numberImages = Engine.divideSplittedImage(-1, 11);
		
		if(showLoadingBar)
			Engine.updateLoading(80);
		
		if(showLoadingBar)
			Engine.updateLoading(100);
	}
	
	/* unloadGameResources */
	public void unloadGameResources()
	{		
		this.tileImages = null;
		this.tileTallImages = null;
		this.portraitImage = null;
		this.cursorImages = null;
		
		if(!Device.USE_BITMAP_FONTS)
			this.numberImages = null;
		
		System.gc();
	}
}
