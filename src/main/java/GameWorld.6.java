import java.util.Vector;

public class GameWorld implements Constants {
    public static byte[] DIRECTION_OFFSETS;
    public static byte[] TILE_TO_RESOURCE_MAPPING;
    public static short[] TILE_RESOURCE_AMOUNT;
    public static byte[] TILE_WALKABLE;
    public static byte[] TILE_SHEET_MAPPING;
    public static byte[] RESOURCE_TILES;
    public boolean drawHud = true;
    public int currentBuildingType = -1;
    public byte[] mapData;
    public byte[] mapDataPerceived;
    public int[] mapPropertyData;
    public boolean[] mapPropertyBuildingPercieved;
    public int mapRows;
    public int mapCols;
    public Vector tallTiles;
    public GameObject[] objects;
    public GameObject[][] units;
    public GameObject cursor;
    public DeviceImage selectionInfoIcon;
    public String selectionInfoString;
    public GameObject selectionInfoObject;
    public static DeviceImage[] iconImages;
    public AI[] ais;
    public short[][] resources;
    public boolean updateCursorPosition;
    public int tileBeachAnimationIndex;
    public int tileBeachAnimationCountdown;
    public boolean canBuild;
    public byte[] DIRECTIONS_RND;

    public void checkSelectionInfo() {
        clearSelectionInfo();
        boolean perceived = isTileProperty(508, 2, cursor.row, cursor.col, false);

        GameObject obj = getEntityAt(cursor.row, cursor.col);
        if (obj != null) {
            if (obj.type == 3 && !obj.anyBuildingTileVisible()) {
                return;
            } else if (obj.type == 2 && !perceived) {
                return;
            }

            selectionInfoObject = obj;
            if (obj.type == 2 && obj.isAlive()) {
                selectionInfoString = getUnitName(obj.side(), obj.bytes[12]);
            } else if (obj.type == 3) {
                selectionInfoString = getBuildingName(obj.bytes[0], obj.bytes[4]);
            }
        } else if (isTileResource(cursor.row, cursor.col)) {
            if (!perceived) {
                return;
            }

            int amount = getTileProperty(536739840, 17,
                    cursor.row, cursor.col);
            selectionInfoString = "" + amount;

            int tile = getTile(cursor.row, cursor.col);
            switch (tile) {
                case 5:
                case 78:
                case 79:
                    selectionInfoIcon = iconImages[1];
                    break;

                case 0:
                case 76:
                case 1:
                case 77:
                    selectionInfoIcon = iconImages[2];
                    break;

                case 6:
                case 74:
                case 75:
                    selectionInfoIcon = iconImages[3];
                    break;
            }
        }
    }

    public void updateCursorEdges() {
        int row = cursor.row;
        int col = cursor.col;

        int state = 0;

        // state 1: the cursor is placing a building
        if (cursor.state == 1 || isTileProperty(2, 1, row, col, false) && isTileBuilding(row, col, true)) {
            boolean blocked = false;
            int buildingType;
            int buildingRow;
            int buildingCol;
            if (cursor.state == 1) {
                buildingType = currentBuildingType;
                buildingRow = row;
                buildingCol = col;
                blocked = !canBuild(0, buildingType, buildingRow, buildingCol);
            } else {
                GameObject obj = getEntityAt(row, col);
                buildingType = obj.bytes[4];
                buildingRow = obj.row;
                buildingCol = obj.col;
            }

            // blocked edges use the second set of edge sprites
            state = blocked ? 8 : 0;

            if (getBuildingTiles(0, buildingType).length > 3) {
                int r = buildingRow;
                int c = buildingCol;
                cursor.ints2[0] = new int[]{r - 1, c - 1, 7 + state,
                        r + 2, c + 2, 3 + state,
                        r, c - 1, 6 + state,
                        r + 1, c - 1, 6 + state,
                        r + 2, c - 1, 5 + state,
                        r + 2, c, 4 + state,
                        r + 2, c + 1, 4 + state,
                        r + 1, c + 2, 2 + state,
                        r, c + 2, 2 + state,
                        r - 1, c + 2, 1 + state,
                        r - 1, c, 0 + state,
                        r - 1, c + 1, 0 + state};
                return;
            }
        }

        cursor.ints2[0] = new int[]{row - 1, col - 1, 7 + state,
                row, col - 1, 6 + state,
                row + 1, col - 1, 5 + state,
                row + 1, col, 4 + state,
                row + 1, col + 1, 3 + state,
                row, col + 1, 2 + state,
                row - 1, col + 1, 1 + state,
                row - 1, col, 0 + state};
    }

    public boolean canBuild(int side, int buildingId, int row, int col) {
        int maxRows = -1;
        int maxCols = -1;

        byte[] bytes = getBuildingTiles(side, buildingId);
        for (int i = 0; i < bytes.length; i += 3) {
            int r = row + bytes[i + 0];
            int c = col + bytes[i + 1];

            if (!isOnMap(r, c)) {
                return false;
            }

            int tile = getTile(r, c);
            if (tile == 25 || tile == 26 || tile == 30 ||
                    tile == 31 || tile == 32) {
                return false;
            }

            if (isTileProperty(1, 0, r, c)) {
                return false;
            }

            if (side == 0) {
                if (!isTileProperty(2, 1, r, c)) {
                    return false;
                }

                for (int s = 0; s < Engine.gameCurrentNSides; s++) {
                    if (s != 0 && ais[s].productionEnabled
                            && isWithinTiles(row, col, ais[s].startRow, ais[s].startCol, 7)) {
                        return false;
                    }
                }
            }

            for (int s = 0; s < Engine.gameCurrentNSides; s++) {
                GameObject[] group = units[s];
                for (int u = 0; u < group.length; u++) {
                    GameObject unit = group[u];

                    if (unit == null) {
                        continue;
                    }

                    if ((unit.row == r && unit.col == c) ||
                            (unit.bytes[4] == r && unit.bytes[5] == c)) {
                        return false;
                    }
                }
            }

            if (r > maxRows) {
                maxRows = r;
            }
            if (c > maxCols) {
                maxCols = c;
            }
        }

        for (int r = row - 1; r <= maxRows + 1; r++) {
            for (int c = col - 1; c <= maxCols + 1; c++) {
                if (!isOnMap(r, c)) {
                    return false;
                }

                if (!isTileWalkable(r, c)) {
                    return false;
                }
            }
        }

        return true;
    }

    public void order(Vector objects, int targetRow, int targetCol, boolean shiftKey) {
        GameObject o = (GameObject) objects.elementAt(0);
        int count = objects.size();
        int standardDir = GameWorld.getDirection(o.row, o.col, targetRow, targetCol);

        int speed = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            GameObject obj = (GameObject) objects.elementAt(i);
            int s = obj.getMoveSpeed();
            if (s < speed) {
                speed = s;
            }
        }

        GameObject obj;
        for (int i = 0; i < count; i++) {
            obj = (GameObject) objects.elementAt(i);
            obj.bytes[13] = (byte) standardDir;
            obj.ints[2] = speed;
            obj.order(targetRow, targetCol, shiftKey);
        }
    }

    public void explore(int row, int col, int radius, boolean mode) {
        for (int dr = -radius; dr <= radius; dr++) {
            for (int dc = -radius; dc <= radius; dc++) {
                int r = row + dr;
                int c = col + dc;
                if (!isOnMap(r, c)) {
                    continue;
                }

                boolean explored = isTileProperty(2, 1, r, c, false);
                if (!isWithinTiles(0, 0, dr, dc, radius)) {
                    continue;
                }

                if (mode) {
                    addTileProperty(508, 2, r, c, 1, false);
                    if (isTileBuilding(r, c, false)) {
                        GameObject obj = getEntityAt(r, c, 2, 0, 3);
                        if (obj != null) {
                            int objRow = obj.row;
                            int objCol = obj.col;
                            byte[] bytes = getBuildingTiles(0, obj.bytes[4]);
                            for (int i = 0; i < bytes.length; i += 3) {
                                int br = objRow + bytes[i + 0];
                                int bc = objCol + bytes[i + 1];
                                setTileProperty(2, 1, br, bc, 1, false);
                                copyPerceivedTile(br, bc);
                                if (cursor.isOnTile(br, bc)) {
                                    updateCursorPosition = true;
                                }
                            }
                        }
                    } else {
                        if (!explored) {
                            setTileProperty(2, 1, r, c, 1, false);
                        }
                        copyPerceivedTile(r, c);
                    }
                } else {
                    addTileProperty(508, 2, r, c, -1, false);
                    if (cursor.isOnTile(r, c)) {
                        updateCursorPosition = true;
                    }
                }
            }
        }
    }

    public static int getDirection(int fr, int fc, int tr, int tc) {
        int dr = tr - fr;
        int dc = tc - fc;

        if (Math.abs(dc) == 0) {  // straight direction
            if (dr > 0) {
                return 4;
            } else {
                return 0;
            }
        } else if (Math.abs(dr) == 0) {  // sideways
            if (dc > 0) {
                return 2;
            } else {
                return 6;
            }
        } else {  // diagonal
            if (dr < 0) {
                if (dc < 0) {
                    return 7;
                } else {
                    return 1;
                }
            } else {
                if (dc < 0) {
                    return 5;
                } else {
                    return 3;
                }
            }
        }
    }

    public static int getStraightDirection(int fr, int fc, int tr, int tc) {
        if (Math.abs(tr - fr) < Math.abs(tc - fc)) {
            return getDirection(fr, fc, fr, tc);
        } else {
            return getDirection(fr, fc, tr, fc);
        }
    }

    public void setTile(int row, int col, int tile) {
        if (!isOnMap(row, col)) {
            return;
        }

        mapData[row * mapCols + col] = (byte) tile;
        if (isTileProperty(508, 2, row, col, false)) {
            mapDataPerceived[row * mapCols + col] = (byte) tile;
        }

        if (isTileTall(tile, false)) {
            addTallTile(row, col);
        } else {
            for (int i = 0; i < tallTiles.size(); i++) {
                byte[] coordinates = (byte[]) tallTiles.elementAt(i);
                if (coordinates[0] != row || coordinates[1] != col) {
                    continue;
                }

                tallTiles.removeElementAt(i);
                i--;
            }
        }
    }

    public void addTallTile(int row, int col) {
        if (tallTiles.size() == 0) {
            tallTiles.addElement(new byte[]{(byte) row, (byte) col});
            return;
        }

        for (int i = 0; i < tallTiles.size(); i++) {
            byte[] pair = (byte[]) tallTiles.elementAt(i);
            if (pair[0] == row && pair[1] == col) {
                return;
            }
        }

        // keep the list sorted by map position
        boolean added = false;
        for (int i = 0; i < tallTiles.size(); i++) {
            byte[] pair = (byte[]) tallTiles.elementAt(i);
            int pairRank = pair[0] * mapCols + pair[1];
            if (row * mapCols + col < pairRank) {
                byte[] newPair = new byte[]{(byte) row, (byte) col};
                tallTiles.insertElementAt(newPair, i);
                added = true;
                break;
            }
        }
        if (!added) {
            tallTiles.addElement(new byte[]{(byte) row, (byte) col});
        }
    }

    public void tickTileAnimations() {
        tileBeachAnimationCountdown--;
        if (tileBeachAnimationCountdown <= 0) {
            tileBeachAnimationIndex = (tileBeachAnimationIndex + 1) % 2;
            tileBeachAnimationCountdown = 26;
        }
    }

    public int[] getTileSpiral(final int ir, final int ic, final int mode, final int id, final int count, final int[] values) {
        int dir = id;
        if (dir == -1) {
            dir = DIRECTIONS_RND[Engine.rndPositive(4)];
        }

        boolean clockwise = (Engine.rndPositive(2) == 0);

        int counter = 0;
        int length = 1;
        int subcounter = length;
        int row = ir;
        int col = ic;
        int attempts = 0;

        boolean resultTile = false;

        do {
            row += DIRECTION_OFFSETS[dir << 1];
            col += DIRECTION_OFFSETS[(dir << 1) + 1];

            subcounter--;
            if (subcounter <= 0) {
                counter++;
                if (counter == 2) {
                    counter = 0;
                    length++;
                }

                subcounter = length;
                if (clockwise) {
                    dir = (dir + 2) % 8;
                } else {
                    dir -= 2;
                    if (dir < 0) {
                        dir += 8;
                    }
                }
            }

            if (mode == 0) {
                resultTile = (isOnMap(row, col) && isTileWalkable(row, col));
            } else if (mode == 1) {
                resultTile = (isOnMap(row, col) &&
                        !isTileProperty(1, 0, row, col, false) &&
                        isTileWalkable(row, col));
            } else if (mode == 2) {
                resultTile = (isOnMap(row, col) && !isTileSurroundedWithUnwalkableTiles(row, col, 1) &&
                        (values[0] == -1 ?
                                isTileResource(row, col) :
                                Engine.getMapping(TILE_TO_RESOURCE_MAPPING, getTile(row, col)) == values[0]));
            } else if (mode == 3) {
                resultTile = (canBuild(values[0], values[1], row, col));
            }

            attempts++;
            if (attempts >= count) {
                return null;
            }

        } while (!resultTile);

        return new int[]{row, col};
    }

    public int[] getClosestBuildingTile(GameObject obj, GameObject building, boolean outside) {
        int bestDist = Integer.MAX_VALUE;
        int bestRow = -1;
        int bestCol = -1;
        int dist;
        for (int br = building.row - (outside ? 1 : 0); br <= building.bytes[5] + (outside ? 1 : 0); br++) {
            for (int bc = building.col - (outside ? 1 : 0); bc <= building.bytes[6] + (outside ? 1 : 0); bc++) {
                if (outside && (isTileProperty(512, 9, br, bc, false))) {
                    continue;
                }

                if (outside && !(br == obj.bytes[14] && bc == obj.bytes[15])) {
                    if (!isTileWalkable(br, bc) || isTileProperty(1, 0, br, bc)) {
                        continue;
                    }
                }

                int tr = obj.row;
                int tc = obj.col;
                dist = Math.abs(tr - br) + Math.abs(tc - bc);
                if (dist < bestDist) {
                    bestDist = dist;
                    bestRow = br;
                    bestCol = bc;
                }
            }
        }

        return new int[]{bestRow, bestCol};
    }

    public int getTile(int row, int col) {
        return getTile(row, col, false);
    }

    public int getTile(int row, int col, boolean percieved) {
        if (Engine.showMap || !percieved) {
            return mapData[row * mapCols + col];
        } else {
            return mapDataPerceived[row * mapCols + col];
        }
    }

    public int getResourceTile(int row, int col) {
        int tile = getTile(row, col, true);
        int state = tile;

        int amount = getTileProperty(536739840, 17, row, col);
        int maxAmount = TILE_RESOURCE_AMOUNT[Engine.getMapping(TILE_TO_RESOURCE_MAPPING, tile)];

        if (tile == 0 || tile == 76) {
            if (amount < maxAmount / 2) {
                state = 76;
            }
        } else if (tile == 1 || tile == 77) {
            if (amount < maxAmount / 2) {
                state = 77;
            }
        } else if (isTileBush(tile)) {
            if (amount < maxAmount / 3) {
                state = 79;
            } else if (amount < 2 * maxAmount / 3) {
                state = 78;
            }
        } else if (isTileRock(tile)) {
            if (amount < maxAmount / 3) {
                state = 75;
            } else if (amount < 2 * maxAmount / 3) {
                state = 74;
            }
        }

        return state;
    }

    public boolean isTileTall(int tile, boolean perceived) {
        if (perceived) {
            return tile != -1 && TILE_SHEET_MAPPING[tile * 2] >= 100;
        } else {
            return tile != 0 && tile != 1 && tile != -1 && TILE_SHEET_MAPPING[tile * 2] >= 100;
        }
    }

    public void setTileProperty(int flag, int shift, int row, int col, int value) {
        setTileProperty(flag, shift, row, col, value, true);
    }

    public void setTileProperty(int flag, int shift, int row, int col, int value, boolean validate) {
        if (validate && !isOnMap(row, col)) {
            return;
        }

        if (flag == 7168 && (value < 0 || value > 4)) {
            return;
        }

        mapPropertyData[row * mapCols + col] &= ~flag;
        mapPropertyData[row * mapCols + col] |= value << shift;

        if (flag == 512 && isTileProperty(508, 2, row, col, false)) {
            mapPropertyBuildingPercieved[row * mapCols + col] = (value != 0);
        }

        if (flag == 508 && value < 0) {
            Engine.debugWrite("Visible set to negative value!", true);
        }
    }

    public void addTileProperty(int flag, int shift, int row, int col, int value) {
        addTileProperty(flag, shift, row, col, value, true);
    }

    public void addTileProperty(int flag, int shift, int row, int col, int value, boolean validate) {
        setTileProperty(flag, shift, row, col, getTileProperty(flag, shift, row, col) + value, validate);
    }

    public int getTileProperty(int flag, int shift, int row, int col) {
        return getTileProperty(flag, shift, row, col, true);
    }

    public int getTileProperty(int flag, int shift, int row, int col, boolean validate) {
        if (validate && !isOnMap(row, col)) {
            return 0;
        }

        return (mapPropertyData[row * mapCols + col] & flag) >> shift;
    }

    public void copyPerceivedTile(int row, int col) {
        mapDataPerceived[col + row * mapCols] = mapData[col + row * mapCols];
        mapPropertyBuildingPercieved[col + row * mapCols] = isTileBuilding(row, col, false);
    }

    public boolean isTileBuilding(int row, int col, boolean perceived) {
        if (!Engine.showMap && perceived) {
            return mapPropertyBuildingPercieved[row * mapCols + col];
        } else {
            return isTileProperty(512, 9, row, col);
        }
    }

    public boolean isTileProperty(int flag, int shift, int row, int col) {
        return isTileProperty(flag, shift, row, col, true);
    }

    public boolean isTileProperty(int flag, int shift, int row, int col, boolean validate) {
        if (Engine.showMap && (flag == 2 || flag == 508)) {
            return true;
        } else {
            return getTileProperty(flag, shift, row, col, validate) != 0;
        }
    }

    public boolean isTileWalkable(int row, int col) {
        return isTileWalkable(row, col, true);
    }

    public boolean isTileWalkable(int row, int col, boolean validate) {
        if (validate && !isOnMap(row, col)) {
            return false;
        }

        return Engine.getIndexInArray(TILE_WALKABLE, getTile(row, col)) != -1;
    }

    public boolean isTileBeach(int id) {
        return (id >= 7 && id <= 18 || id >= 62 && id <= 73);
    }

    public boolean isTileResource(int row, int col) {
        return isTileResource(getTile(row, col));
    }

    public boolean isTileResource(int tile) {
        return Engine.getIndexInArray(RESOURCE_TILES, tile) != -1;
    }

    public boolean isTileBush(int tile) {
        return tile == 5 || tile == 78 || tile == 79;
    }

    public boolean isTileRock(int tile) {
        return tile == 6 || tile == 74 || tile == 75;
    }

    public boolean isTileSettlerInteractable(int row, int col) {
        return isTileResource(row, col);
    }

    public boolean isOnMap(int row, int col) {
        return isOnMap(row, col, mapRows, mapCols);
    }

    public static boolean isOnMap(int row, int col, int mapRows, int mapCols) {
        return !(row < 0 || row > mapRows - 1 || col < 0 || col > mapCols - 1);
    }

    public static int getDistance(int row1, int col1, int row2, int col2) {
        return Math.max(Math.abs(row1 - row2), Math.abs(col1 - col2));
    }

    public boolean isWithinTiles(int row1, int col1, int row2, int col2, int value) {
        if (getDistance(row1, col1, row2, col2) > value) {
            return false;
        }

        // cut off the corners of larger areas
        if (value > 1 &&
                Math.abs(row1 - row2) == Math.abs(col1 - col2) &&
                Math.abs(row1 - row2) == value) {
            return false;
        }

        return true;
    }

    public boolean isWithinTiles(GameObject obj1, GameObject obj2, int value) {
        // find closest tiles for obj1
        int row2 = 0;
        int col2 = 0;
        if (obj1.type == 2) {
            row2 = obj1.row;
            col2 = obj1.col;
        } else {
            int bestDist = Integer.MAX_VALUE;
            int bestRow;
            int bestCol;
            byte[] bytes = getBuildingTiles(0, obj1.bytes[4]);
            for (int i = 0; i < bytes.length; i += 3) {
                bestRow = obj1.row + bytes[i + 0];
                bestCol = obj1.col + bytes[i + 1];
                int dist = getDistance(bestRow, bestCol, obj2.row, obj2.col);
                if (dist < bestDist) {
                    bestDist = dist;
                    row2 = bestRow;
                    col2 = bestCol;
                }
            }
        }

        int row1 = 0;
        int col1 = 0;
        if (obj2.type == 2) {
            row1 = obj2.row;
            col1 = obj2.col;
        } else {
            int bestDist = Integer.MAX_VALUE;
            int bestRow;
            int bestCol;
            byte[] bytes = getBuildingTiles(0, obj2.bytes[4]);
            for (int i = 0; i < bytes.length; i += 3) {
                bestRow = obj2.row + bytes[i + 0];
                bestCol = obj2.col + bytes[i + 1];
                int dist = getDistance(bestRow, bestCol, obj1.row, obj1.col);
                if (dist < bestDist) {
                    bestDist = dist;
                    row1 = bestRow;
                    col1 = bestCol;
                }
            }
        }

        return isWithinTiles(row2, col2, row1, col1, value);
    }

    public boolean hasResources(int side, short[] cost) {
        return resources[side][0] >= cost[0] &&
                resources[side][1] >= cost[1] &&
                resources[side][2] >= cost[2];
    }

    public short[] missingResources(int side, short[] cost) {
        short[] res = new short[3];
        res[0] = (short) Math.max(0, cost[0] - resources[side][0]);
        res[1] = (short) Math.max(0, cost[1] - resources[side][1]);
        res[2] = (short) Math.max(0, cost[2] - resources[side][2]);
        return res;
    }

    public int getLowestResource(int side) {
        int res = -1;
        int amount = Integer.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (resources[side][i] < amount) {
                amount = resources[side][i];
                res = i;
            }
        }

        return res;
    }

    public void addResources(int side, short[] cost) {
        for (int i = 0; i < 3; i++) {
            resources[side][i] = (short) Math.min(29999, resources[side][i] + cost[i]);
        }

        if (side == 0) {
            drawHud = true;
        }
    }

    public void addResource(int side, int resource, int amount) {
        short value = (short) amount;
        addResources(side, new short[]{resource == 0 ? value : (short) 0, resource == 1 ? value : (short) 0,
                resource == 2 ? value : (short) 0});
    }
}
