import java.util.Vector;

public class GameWorld implements Constants
{
	public static byte[] UNIT_FORMATION_PRIORITY;
	public static byte[] UNIT_ATTACK_POINTS_SPREAD;
	public static byte[] UNIT_INTERACTION_RANGE;
	public static byte[][] UNIT_STRONG_AGAINST;

	public static byte[][] BUILDING_TILES_DISCOVERY;
	public static byte[][] BUILDING_TILES_COLONIAL;

	public static byte[][] BUILDING_PANEL_ICONS;

	public static byte[] BUILD_ICON_TYPES;
	public static byte[] BUILD_ICON_AGES;
	public static short[][] BUILD_ICON_RESOURCES;
	public static byte[] BUILDING_TYPE_TO_ATTACK_CATEGORY_MAPPING;
	public static byte[] BUILD_ICON_TO_UPGRADE_LEVEL_MAPPING;
	public static byte[] BUILD_ICON_TO_RESOURCE_MAPPING;

	public static byte[] BUILD_ICONS_MAPPING;

	public int viewHeight;
	public int mapViewX, mapViewY;

	public boolean drawHud = true;
	public boolean showBuildingPanel;
	public int buildPanelSelectedIndex;
	public int selectedBuildingType = -1;
	public GameObject selectedBuildingObject;
	public boolean buildPanelQueue;
	public int currentBuildingType = -1;
	public int[] buildPanelIcons;
	public int buildPanelStartIndex;
	public int buildPanelQueueStartIndex;
	public int buildPanelNIconsVisible;
	public String buildPanelName;
	public boolean razeConfirmation;
	public boolean showBuildIconDescription;
	public int showBuildIconDescriptionCountdown;
	public String[] buildIconDescriptionStrings;
	public int buildIconDescriptionHeight;

	public static int tileWidthIsometric;
	public static int tileHeightIsometric;

	public GameObject focusedObject;
	public GameObject[] objects;
	public GameObject[][] objectsPerSide;
	public GameObject[][] units;
	public GameObject[][] buildings;
	public Vector[] selectedUnits;
	public GameObject cursor;
	public int cursorBlinkCountdown;

	public AI[] ais;

	public short[][] resources;
	public int xpPoints, xpLevel;
	public int[] housing, housingMax;
	public int[] age;
	public int xpPointsDisplay;
	public byte[][] upgrades;
	public boolean[] hasTownCenter;

	public String[] message;
	
	public int buildIconsEnabled;

	public int canBuildCountdown;
	public boolean updateCursorPosition;

	public void removeResources(int side, short[] res)
	{
		for(int i = 0; i < 3; i++)
			resources[side][i] -= res[i];

		if(side == 0) drawHud = true;
	}

	public void addHousing(int side, int add)
	{
		housing[side] += add;
		if(side == 0) drawHud = true;
	}

	public void addHousingMax(int side, int add)
	{
		housingMax[side] += add;
		if(side == 0) drawHud = true;
	}

	public void addXp(int xp, int row, int col, boolean xpPopup, GameObject addObject)
	{
		xpPoints += xp;
		if(xpPoints >= 3000 * (xpLevel + 1))
		{
			xpLevel++;
			xpPoints -= 3000 * xpLevel;
			xpPointsDisplay = 0;

			message(Engine.getText(134));

			if(Engine.tipsOn && !Engine.tipsSeen[0])
			{
				Engine.tipsSeen[0] = true;
				if(!Demo.isEnabled())
					handleEvent(new short[]{0, 94, 1, 88});
			}
		}

		if(xpPopup)
			addObject(GameObject.createText((col * 48) - 24, (row * 48) - 24, 2 * addObject.getHeight() << 8, xp));

		drawHud = true;
	}

	public GameObject getEntityAt(int row, int col)
	{
		return getEntityAt(row, col, 0, -1, -1);
	}

	public GameObject getEntityAt(int row, int col, int mode, int side, int type)
	{
		GameObject[] objects;
		if(mode == 1)
			objects = objectsPerSide[side];
		else
			objects = this.objects;

		GameObject getObject = null;
		for(int i = 0; i < objects.length; i++)
		{
			GameObject addObject = objects[i];
			if(addObject == null)
				continue;

			if(!addObject.isEntity())
				continue;

			boolean add = false;
			if((type == 2 || type == -1) && addObject.type == 2)
			{
				if(addObject.isAlive() && addObject.row == row && addObject.col == col)
					add = true;
			}
			else if((type == 3 || type == -1) && addObject.type == 3)
			{
				if(row >= addObject.row && row <= addObject.bytes[5] && col >= addObject.col && col <= addObject.bytes[6])
					add = true;
			}

			if(add)
			{
				getObject = addObject;
				if(mode == 1)
					add = getObject.isSide(side);
				else if(mode == 2)
					add = !getObject.isSide(side);

				if(add)
					return getObject;
			}
		}
		return getObject;
	}

	public GameObject getEntityWithId(int id)
	{
		for(int i = 0; i < objects.length; i++)
		{
			GameObject addObject = objects[i];
			if(addObject == null || !addObject.isEntity())
				continue;

			if(addObject.id == id)
				return addObject;
		}
		return null;
	}

	public GameObject getEntity(int type, int index, int side)
	{
		GameObject[] entities = type == 2 ? units[side] : buildings[side];
		for(int i = 0; i < entities.length; i++)
		{
			GameObject entity = entities[i];
			if(entity == null)
				continue;

			if(index == -1 || (type == 2 && index == entity.bytes[12]) || (type == 3 && index == entity.bytes[4]))
				return entity;
		}
		return null;
	}

	public int countEntities(int type, int index, int side)
	{
		int count = 0;
		for(int i = 0; i < objects.length; i++)
		{
			GameObject entity = objects[i];
			if(entity == null)
				continue;

			if(entity.type != type || !entity.isSide(side))
				continue;

			if(index == -1 || (type == 2 && index == entity.bytes[12]) || (type == 3 && index == entity.bytes[4]))
				count++;
		}
		return count;
	}

	public byte[] getBuildingTiles(int side, int buildingType)
	{
		if(age[side] == 0)
			return BUILDING_TILES_DISCOVERY[buildingType];
		else
			return BUILDING_TILES_COLONIAL[buildingType];
	}

	public GameObject getExplorer()
	{
		GameObject[] units = this.units[0];
		for(int i = 0; i < units.length; i++)
		{
			GameObject unit = units[i];
			if(unit == null)
				continue;

			if(unit.isExplorer())
				return unit;
		}
		return null;
	}

	public void deselectUnit(GameObject unit)
	{
		selectedUnits[unit.side()].removeElement(unit);
	}

	public void deselectAllUnits(int side)
	{
		selectedUnits[side].removeAllElements();
	}

	public void selectUnit(GameObject unit)
	{
		int side = unit.side();
		deselectAllUnits(side);
		
		addUnitToSelection(unit);
	}

	public void addUnitsToSelection(Vector units)
	{
		for(int i = 0; i < units.size(); i++)
			addUnitToSelection((GameObject)units.elementAt(i));
	}

	public boolean addUnitToSelection(GameObject unit)
	{
		if(isUnitSelected(unit))
			return true;

		int side = unit.side();

		// keeps the selection sorted by formation priority
		byte priority = (byte)-1;
		if(unit.ints[4] == -1)
			priority = UNIT_FORMATION_PRIORITY[unit.bytes[12]];

		int count = selectedUnits[side].size();
		for(int i = 0; i < count; i++)
		{
			GameObject selected = (GameObject)selectedUnits[side].elementAt(i);
			if(priority < UNIT_FORMATION_PRIORITY[selected.bytes[12]])
			{
				selectedUnits[side].insertElementAt(unit, i);
				return true;
			}
		}
		
		selectedUnits[side].addElement(unit);
		return true;
	}

	public boolean isUnitSelected(GameObject unit)
	{
		return selectedUnits[unit.side()].contains(unit);
	}

	public boolean isAnyUnitSelected(int side)
	{
		return selectedUnits[side].size() > 0;
	}

	public int getSelectionIndex(GameObject unit)
	{
		return selectedUnits[unit.side()].indexOf(unit);
	}

	public void expandSelection(GameObject unit)
	{
		if(!unit.isAlive())
			return;

		boolean isAttacker = unit.bytes[12] == 0;
		if(!unit.expandSelection(true))
		{
			if(isAttacker)
				selectUnit(unit);
			else
			{
				if(!unit.expandSelection(false))
					selectUnit(unit);
			}
		}
	}

	public int getRow(int y)
	{
		return (y >> 8) / 48;
	}

	public int getCol(int x)
	{
		return (x >> 8) / 48;
	}

	public void scrollView(boolean instantly)
	{
		if(focusedObject == null)
			return;

		int[] isometric = logicToIsometric(focusedObject.x >> 8, focusedObject.y >> 8, tileWidthIsometric, tileHeightIsometric);

		// centre the view on the focused object
		int targetViewX = isometric[0] - 88;
		int targetViewY = isometric[1] - (viewHeight / 2);

		if(instantly)
		{
			mapViewX = targetViewX;
			mapViewY = targetViewY;
		}
		else
		{
			int addViewX = (targetViewX - mapViewX) / 2;
			int addViewY = (targetViewY - mapViewY) / 2;

			if((addViewX == 0) && (mapViewX != targetViewX))
				mapViewX = targetViewX;
			else
				mapViewX += addViewX;

			if((addViewY == 0) && (mapViewY != targetViewY))
				mapViewY = targetViewY;
			else
				mapViewY += addViewY;
		}
	}

	public void nextAge(int side)
	{
		age[side]++;

		if(side == 0)
		{
			if(showBuildingPanel)
				refreshBuildingPanel();

			message(Engine.getText(141, new String[]{getAgeName(age[side])}));
		}

		GameObject[] buildings = this.buildings[side];
		for(int j = 0; j < buildings.length; j++)
		{
			GameObject building = buildings[j];
			if(building == null)
				continue;

			if(building.state != 0)
				building.updateBuildingTileMap(false);

			if((building.row == cursor.row) && (building.col == cursor.col))
				updateCursorPosition = true;
		}
	}

	public void nextUpgrade(GameObject object, int type, int value, int percent)
	{
		int side = object.side();
		upgrades[side][type] = (byte)value;

		if(side == 0)
		{
			if(showBuildingPanel)
				refreshBuildingPanel();

			message(Engine.getText(146, new String[]{getUpgradeName(object.bytes[4], value - 1)}));

			value--;

			GameObject[] units = this.units[0];
			for(int i = 0; i < units.length; i++)
			{
				GameObject unit = units[i];
				if(unit == null)
					continue;

				if(unit.getAttackCategory() != type)
					continue;

				int vOld = GameObject.getBonus(value, unit.bytes[12]);
				int vNew = unit.getBonus();

				if(vNew > vOld)
					unit.ints[0] = unit.ints[0] * (100 + vNew - vOld) / 100;
			}

			for(int i = 0; i < Engine.gameCurrentNSides; i++)
			{
				if(i != 0)
					ais[i].playerUpgraded(object.bytes[4], percent);
			}
		}
		else
		{
			Engine.echo("[GameWorld.nextUpgrade] " + object.side() + ", " + type + ", " + value);
		}

		updateCursorPosition = true;
	}

	public void showBuildingPanel(GameObject buildingObject, int buildingType, boolean reset)
	{
		if(BUILDING_PANEL_ICONS[buildingType] == null)
			return;

		Vector vec = new Vector();
		for(int i = 0; i < BUILDING_PANEL_ICONS[buildingType].length; i++)
		{
			int icon = BUILDING_PANEL_ICONS[buildingType][i];
			int iconType = BUILD_ICON_TYPES[icon];

			boolean add = true;
			if(BUILD_ICONS_MAPPING[icon] == -1)
			{
				add = false;
			}
			else if(iconType == 1)
			{
				if(icon == 0)
					add = true;
				else
					add = hasTownCenter[0];
			}
			
			if(add && (buildIconsEnabled & (1 << icon)) != 0)
			{
				add = age[0] >= BUILD_ICON_AGES[icon];
				if(add)
				{
					if(iconType == 2)
					{
						add = age[0] == BUILD_ICON_AGES[icon];
						if(add)
							add = !isBuildIconQueued(icon);
					}
					else if(iconType == 4)
					{
						int cat = Engine.getMapping(BUILDING_TYPE_TO_ATTACK_CATEGORY_MAPPING, buildingType);

						add = age[0] >= cat;
						if(add)
						{
							int nUpgradesNeeded = Engine.getMapping(BUILD_ICON_TO_UPGRADE_LEVEL_MAPPING, icon);

							add = upgrades[0][cat] == nUpgradesNeeded - 1;
							if(add)
								add = !isBuildIconQueuedInBuilding(buildingObject, icon);
						}
					}
				}
	
				if(add)
					vec.addElement(new Integer(icon));
			}
		}

		buildPanelIcons = Engine.vectorToIntArray(vec);

		if(reset)
		{
			selectedBuildingObject = buildingObject;
			selectedBuildingType = buildingType;

			buildPanelSelectedIndex = 0;
			buildPanelStartIndex = 0;
			buildPanelQueueStartIndex = 0;
			buildPanelQueue = false;

			showBuildingPanel = true;
		}
		else
		{
			checkBuildingPanelEdges(false);
		}

		updateBuildPanelName();
	}

	public void refreshBuildingPanel()
	{
		showBuildingPanel(selectedBuildingObject, selectedBuildingType, false);
	}

	public boolean isBuildIconQueued(int icon)
	{
		GameObject[] buildings = this.buildings[0];
		for(int i = 0; i < buildings.length; i++)
		{
			GameObject building = buildings[i];
			if(building == null)
				continue;

			if(isBuildIconQueuedInBuilding(building, icon))
				return true;
		}
		return false;
	}

	public boolean isBuildIconQueuedInBuilding(GameObject buildingObject, int icon)
	{
		// the queue holds pairs, the icon comes first
		int[] queue = buildingObject.ints2[0];
		if(queue != null)
		{
			for(int i = 0; i < queue.length; i += 2)
			{
				if(queue[i] == icon)
					return true;
			}
		}
		return false;
	}

	public void tickBuildingPanel()
	{
		boolean edge = false;

		if(Engine.isPressedRepeat(4))
		{
			buildPanelSelectedIndex--;
			edge = true;
		}
		else if(Engine.isPressedRepeat(8))
		{
			buildPanelSelectedIndex++;
			edge = true;
		}
		else if(Engine.key(1))
		{
			if((selectedBuildingObject != null) && (selectedBuildingObject.ints2[0].length > 0))
			{
				buildPanelQueue = true;
				buildPanelSelectedIndex += buildPanelQueueStartIndex - buildPanelStartIndex;
				edge = true;
			}
		}
		else if(Engine.key(2))
		{
			buildPanelQueue = false;
			buildPanelSelectedIndex += buildPanelStartIndex - buildPanelQueueStartIndex;
			edge = true;
		}
		else if(Engine.key(128))
		{
			closeBuildingPanel();
		}
		else if(Engine.key(16) || Engine.key(64))
		{
			buildingPanelAction();
		}

		if(edge)
		{
			checkBuildingPanelEdges(true);
			updateBuildPanelName();
		}
	}

	public void closeBuildingPanel()
	{
		if(selectedBuildingObject != null)
			selectedBuildingObject = null;

		buildPanelIcons = null;
		buildPanelName = null;

		showBuildingPanel = false;
		updateCursorPosition = true;
	}

	public void checkBuildingPanelEdges(boolean loop)
	{
		if(buildPanelQueue)
		{
			int size = selectedBuildingObject.ints2[0].length / 2;
			int[] temp = checkIconRowEdges(size, buildPanelSelectedIndex, buildPanelQueueStartIndex, buildPanelNIconsVisible, loop);
			buildPanelSelectedIndex = temp[0];
			buildPanelQueueStartIndex = temp[1];
		}
		else
		{
			int[] temp = checkIconRowEdges(buildPanelIcons.length, buildPanelSelectedIndex, buildPanelStartIndex, buildPanelNIconsVisible, loop);
			buildPanelSelectedIndex = temp[0];
			buildPanelStartIndex = temp[1];
		}
	}

	public int[] checkIconRowEdges(int size, int buildPanelSelectedIndex, int buildPanelStartIndex, int buildPanelNIconsVisible, boolean loop)
	{
		if(buildPanelSelectedIndex < 0)
		{
			if(loop)
			{
				buildPanelSelectedIndex = size-1;
				buildPanelStartIndex = Math.max(0, buildPanelSelectedIndex - buildPanelNIconsVisible + 1);
			}
			else
			{
				buildPanelSelectedIndex = 0;
				buildPanelStartIndex = 0;
			}
		}
		else if(buildPanelSelectedIndex < buildPanelStartIndex)
		{
			buildPanelStartIndex--;
		}

		if(buildPanelSelectedIndex > size-1)
		{
			if(loop)
			{
				buildPanelSelectedIndex = 0;
				buildPanelStartIndex = 0;
			}
			else
			{
				buildPanelSelectedIndex = size-1;
				buildPanelStartIndex = Math.max(0, buildPanelSelectedIndex - buildPanelNIconsVisible + 1);
			}
		}
		else if(buildPanelSelectedIndex > buildPanelStartIndex + buildPanelNIconsVisible - 1)
		{
			buildPanelStartIndex++;
		}

		if(buildPanelStartIndex + buildPanelNIconsVisible > size)
			buildPanelStartIndex = Math.max(0, size - buildPanelNIconsVisible);
		
		return new int[]{buildPanelSelectedIndex, buildPanelStartIndex};
	}

	public void updateBuildPanelName()
	{
		int icon;
		if(buildPanelQueue)
			icon = selectedBuildingObject.ints2[0][2 * buildPanelSelectedIndex];
		else
			icon = buildPanelIcons[buildPanelSelectedIndex];

		String name = null;
		int iconType = BUILD_ICON_TYPES[icon];

		if(iconType == 0)
		{
			name = getUnitName(0, icon - 8);
		}
		else if(iconType == 1)
		{
			name = getBuildingName(0, icon + 1);
		}
		else if(iconType == 2)
		{
			name = Engine.getText(114, new String[]{getAgeName(icon - 16 + 1)});
		}
		else if(iconType == 3)
		{
			name = getTradeName(icon - 18);
		}
		else if(iconType == 4)
		{
			name = getUpgradeName(selectedBuildingObject.bytes[4], icon - 24);
		}
		else if(icon == 22)
		{
			name = Engine.getText(192);
			razeConfirmation = false;
		}
		else if(icon == 23)
		{
			name = Engine.getText(194);
		}

		if(name != null)
			setBuildPanelName(name);

		buildIconDescriptionStrings = getBuildIconDescription(icon);
		if(buildIconDescriptionStrings != null)
		{
			buildIconDescriptionHeight = 4 + (Math.max(3, buildIconDescriptionStrings.length) * FontMgr.charHeight[Engine.font]);
			showBuildIconDescriptionCountdown = 15;
		}
		showBuildIconDescription = false;
	}

	public String[] getBuildIconDescription(int icon)
	{
		int iconType = BUILD_ICON_TYPES[icon];
		if(iconType == 2)
			icon = 16;
		else if(iconType == 4)
			icon = 24;
		else if(iconType == 3)
			return null;

		StringBuffer sb = new StringBuffer(Engine.getText(56 + icon + 1) + "\n\n");
		if(iconType == 0)
		{
			int unitType = icon - 8;
			sb.append(Engine.getText(84) + GameObject.getHitPoints(0, 2, unitType, false) + "\n");

			int damagePoints = GameObject.getAttackPoints(0, 2, unitType, false);
			if(damagePoints > 0)
			{
				byte attackSpread = UNIT_ATTACK_POINTS_SPREAD[unitType];
				sb.append(Engine.getText(85) + (damagePoints - attackSpread) + " - " + (damagePoints + attackSpread) + "\n");

				byte interactionRange = UNIT_INTERACTION_RANGE[unitType];
				sb.append(Engine.getText(86) + Engine.getText(interactionRange > 1 ? 26 : 27) + "\n");
			}

			byte[] strongAgainst = UNIT_STRONG_AGAINST[unitType];
			if(strongAgainst != null)
			{
				sb.append(Engine.getText(87));
				for(int i = 0; i < strongAgainst.length; i++)
				{
					sb.append(getCategoryName(strongAgainst[i]));
					if(i < strongAgainst.length - 1)
						sb.append(", ");
				}
			}
		}
		else if(iconType == 1)
		{
			int buildingType = icon + 1;
			sb.append(Engine.getText(84) + GameObject.getHitPoints(0, 3, buildingType, false));
			int damage = GameObject.getAttackPoints(0, 3, buildingType, false);
			if(damage > 0)
				sb.append("\n" + Engine.getText(85) + damage);
		}

		if(sb.length() == 0)
			return null;

		return Engine.getStrings(sb.toString(), 168, Engine.font);
	}

	public void buildingPanelAction()
	{
		if(buildPanelQueue)
		{
			int icon = selectedBuildingObject.ints2[0][2 * buildPanelSelectedIndex];

			addResources(0, BUILD_ICON_RESOURCES[icon]); // add back the paid resources
			if(BUILD_ICON_TYPES[icon] == 0)
				addHousing(selectedBuildingObject.side(), -1);
			
			selectedBuildingObject.removeFromBuildQueue(buildPanelSelectedIndex, 1);
		}
		else
		{
			int icon = buildPanelIcons[buildPanelSelectedIndex];
			int iconType = BUILD_ICON_TYPES[icon];

			if(!hasResources(0, BUILD_ICON_RESOURCES[icon]))
			{
				message(Engine.getText(133));
				return;
			}

			if(iconType == 1)
			{
				if(icon == 0 || icon == 1)
				{
					int addHousingMax = 0;
					GameObject[] buildings = this.buildings[0];
					for(int i = 0; i < buildings.length; i++)
					{
						if(buildings[i] == null)
							continue;

						int type = buildings[i].bytes[4];
						if(type == 2)
							addHousingMax += 5;
						else if(type == 1)
							addHousingMax += 10;
					}

					addHousingMax += icon == 0 ? 10 : 5;

					if(addHousingMax > 30)
					{
						message(Engine.getText(136));
						return;
					}
				}

				currentBuildingType = icon + 1;
				cursorBlinkCountdown = 2;
				canBuildCountdown = 15;

				cursor.state = 1;
				blinkCursor(2, -1);

				updateCursorPosition = true;

				closeBuildingPanel();
			}
			else if(iconType == 3)
			{
				removeResources(0, BUILD_ICON_RESOURCES[icon]);
				int sellPrice = (icon == 18 || icon == 19) ? 75 : 100;
				addResource(0, Engine.getMapping(BUILD_ICON_TO_RESOURCE_MAPPING, icon), sellPrice);
			}
			else if(iconType != 0 && iconType != 2 && iconType != 4)
			{
				if(icon == 22)
				{
					if(razeConfirmation)
					{
						selectedBuildingObject.loseHealth(null, selectedBuildingObject.ints[0]);
						closeBuildingPanel();
					}
					else
					{
						razeConfirmation = true;
						setBuildPanelName(Engine.getText(193));
					}
				}
				else if(icon == 23)
				{
					cursor.setTile(selectedBuildingObject.bytes[7], selectedBuildingObject.bytes[8]);
					cursor.state = 2;

					showBuildingPanel = false;
				}
			}
			else
			{
				selectedBuildingObject.tryQueueBuilding(icon);
				if(iconType == 2 || iconType == 4)
					refreshBuildingPanel();
			}
		}
	}

}
