import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// World = map + objects
public class GameWorld implements Constants {
    // oooooooooooooooooo HUD oooooooooooooooooo
    public static short[][] BUILD_ICON_RESOURCES;
    public static byte[][] SUPPORT_CARD_AGES;
    public static byte[] CURSOR_EDGE_PAINT_OFFSETS, TILE_SHEET_MAPPING, BUILD_ICONS_MAPPING;
    public static short[] MANIPULATION_MAPPING;
        
    public int state, STATE_CUTSCENE = 2;
    public int viewY, viewHeight;
    public int mapViewX, mapViewY;
    public int hudHeight;
    public short[] hudBuildIconX, hudBuildTextX;
    public boolean drawHud = true;
    
    public int buildPanelSelectedIndex;
    public GameObject selectedBuildingObject;
    public boolean buildPanelQueue;
    public int currentBuildingType = -1;
    public int[] buildPanelIcons;
    public int buildPanelStartIndex, buildPanelQueueStartIndex, 
            buildPanelLeftArrowX, buildPanelRightArrowX, 
            buildPanelArrowsY, buildPanelQueueArrowsY, buildPanelNIconsVisible, 
            buildPanelIconsX, buildPanelY, buildPanelQueueY, buildPanelTopHeight;
    public String buildPanelName;
    public int buildPanelNameX, buildPanelNameEndX, buildPanelNameXCountdown;
    public boolean showBuildIconDescription;

    public String[] buildIconDescriptionStrings;
    public int buildIconDescriptionHeight;
    
    // oooooooooooooooooo GAME AREA oooooooooooooooooo
    public int mapCols;   
    
    public static int tileWidthIsometric, tileHeightIsometric;
    public static boolean cacheAllTiles;
    public Vector tallTiles;
    public GameObject[] objectsOnScreen;
    public GameObject[] objects;
    public GameObject cursor;
    public boolean cursorVisible = true;
    public int cursorBlinkCountdown, cursorBlinkCountdownPasses, cursorBlinkInterval;
    // oooooooooooooooooo IMAGES oooooooooooooooooo
    public static DeviceImage[] tileImages, tileTallImages;
    public static DeviceImage tileFogImage;
    
    public static DeviceImage[] iconImages, cursorImages, buildIconImages;
    public static DeviceImage portraitImage;
    public static DeviceImage rallyPointFlagImage;
    public static DeviceImage[] numberImages;

    public int[] age;
    public int eventDialogStartIndex, eventDialogHeight, eventDialogNVisible, eventDialogBlockCountdown;
    public String[] eventDialog;
    
    public byte[] supportCardUses;
    public int capitalScreenDrawingAge;

    public void setBuildPanelName(String s) {
        buildPanelName = s;
        int stringWidth = FontMgr.stringWidth(Engine.font, buildPanelName);
        buildPanelNameX = 2;
        if (stringWidth > (176 - 2 * 2)) {
            buildPanelNameEndX = 2 - (stringWidth - (176 - 2 * 2)) - 2; buildPanelNameXCountdown = 10;
        } else {
            buildPanelNameXCountdown = -1;
        }
    }
    
    public void showBuildIconDescription() {
        if (Engine.tipsOn) showBuildIconDescription = true;
    }

    public void drawBuildingPanel(Graphics g) {
        drawIconRow(g, buildPanelIconsX, buildPanelY, buildPanelLeftArrowX, buildPanelRightArrowX, buildPanelArrowsY, buildPanelIcons, buildPanelStartIndex, buildPanelNIconsVisible, buildPanelQueue ? -1 : buildPanelSelectedIndex, 0);
        if (selectedBuildingObject != null) {
            drawIconRow(g, buildPanelIconsX, buildPanelQueueY, buildPanelLeftArrowX, buildPanelRightArrowX, buildPanelQueueArrowsY, selectedBuildingObject.ints2[0], buildPanelQueueStartIndex, buildPanelNIconsVisible, buildPanelQueue ? buildPanelSelectedIndex : -1, 1);
        }
        int y = 208 - Engine.woodPanelImage.height - buildPanelTopHeight;
        g.setColor(0x302818);
        g.fillRect(0, y, 176, buildPanelTopHeight);
        FontMgr.drawString(Engine.font, g, buildPanelName, buildPanelNameX, y, g.TOP | g.LEFT);
        
        if (!buildPanelQueue) {
            int numbersHeight = Device.USE_BITMAP_FONTS ? FontMgr.charHeight[Engine.font] : (int) numberImages[0].height;
            int iconType = buildPanelIcons[buildPanelSelectedIndex];
            short[] resources = BUILD_ICON_RESOURCES[iconType];
            if (resources[0] != 0 || resources[1] != 0 || resources[2] != 0) {
                short[] needsToBuy = missingResources(0, resources);
                int stringY = 208 - Engine.woodPanelImage.height - numbersHeight, centerY = stringY + numbersHeight / 2;
                for (int j = 0; j < 3; j++) {
                    iconImages[1 + j].drawImage(g, hudBuildIconX[j], centerY, g.VCENTER | g.LEFT);
                    String s = "" + resources[j];
                    if (needsToBuy[j] > 0) {	// display only >0 resources with red
                        int stringWidth;
                        if (Device.USE_BITMAP_FONTS) stringWidth = FontMgr.stringWidth(Engine.font, s);
                        else stringWidth = s.length() * (int) numberImages[0].width;
                        g.setColor(0x9F0D13);
                        g.fillRect(hudBuildTextX[j], stringY, stringWidth, Device.USE_BITMAP_FONTS ? buildPanelTopHeight / 2 : (int) numberImages[0].height);
                    }
                    if (Device.USE_BITMAP_FONTS) FontMgr.drawString(Engine.font, g, s, hudBuildTextX[j], stringY, g.TOP | g.LEFT);
                    else drawNumbers(g, s, hudBuildTextX[j], stringY, g.TOP | g.LEFT);
                }
            }
        }

        if (showBuildIconDescription && buildIconDescriptionStrings != null) {
            y = buildPanelY - buildPanelTopHeight - 2 - buildIconDescriptionHeight;
            if (selectedBuildingObject != null && selectedBuildingObject.ints2[0].length > 0) y -= (4 + buildIconImages[0].height);
            // Draw background
            Engine.drawBox(g, 2, y, 176 - 2 * 2, buildIconDescriptionHeight, 0x99000000);
            int stringY = y + 2;
            for (int i = 0; i < buildIconDescriptionStrings.length; i++) {
                FontMgr.drawString(Engine.font, g, buildIconDescriptionStrings[i], 4, stringY, g.TOP | g.LEFT);
                stringY += FontMgr.charHeight[Engine.font];
            }
        }
        Engine.paintTooltips(g, g.TOP);
    }   
 
    public void drawIconRow(Graphics g, int x, int y, int leftArrowX, int rightArrowX, int arrowsY, int[] icons, int startIndex, int nIconsVisible, int selectedIcon, int leaderListMode) {
        int extraAmountToAdd = (leaderListMode == 1) ? 1 : 0;
        int iconHeight = buildIconImages[0].height + 2, y_start = y + 2;

        if (extraAmountToAdd == 0) Engine.drawImageWidth(g, Engine.woodPanelImage, 0, y, 176);
        // In queue mode, icons holds (type, count) pairs
        int length = (extraAmountToAdd != 0) ? icons.length / 2 : icons.length;
        for (int icon = startIndex, nVisibleIcons = 0; icon < length && nVisibleIcons < nIconsVisible; icon++, nVisibleIcons++, x += (buildIconImages[0].width + 2)) {
            if (icon == selectedIcon || extraAmountToAdd != 0) {
                g.setColor((icon == selectedIcon) ? (leaderListMode == 2 ? 0xBA00 : 0xFFFFFF) : 0);
                g.fillRect(x - 1, y_start - 1, iconHeight, iconHeight);
            }
            buildIconImages[BUILD_ICONS_MAPPING[(extraAmountToAdd != 0) ? icons[2 * icon] : icons[icon]]].drawImage(g, x, y_start);
            if (extraAmountToAdd != 0) {
                if (icon == 0) {
                    // (first icon is in progress) fill icon according to progress
                    int amountToAdd = 100;
                    int totalTime = selectedBuildingObject.ints[4];
                    if (totalTime != 0) amountToAdd -= (100 * selectedBuildingObject.ints[3] / totalTime);
                    int percentageHeight = amountToAdd * buildIconImages[0].height / 100;
                    Engine.drawBox(g, x, y_start, (int) buildIconImages[0].width, percentageHeight, 0x9619E03A);
                }
                int nInQueue = icons[2 * icon + 1];
                if (nInQueue > 1) FontMgr.drawString(Engine.font, g, "" + nInQueue, x + 2, y_start + buildIconImages[0].height - 2, g.BASELINE | g.LEFT);
            } else if (leaderListMode == 2) {
                // shade cards that are not available
                int mappedIndex = SUPPORT_CARD_AGES[capitalScreenDrawingAge][icon];
                if (age[0] < capitalScreenDrawingAge || supportCardUses[mappedIndex] == 0) Engine.drawBox(g, x, y_start, buildIconImages[0].width, buildIconImages[0].height, 0xAA535353);
            }
        }
        if (startIndex > 0) Engine.arrowHImages[0].drawImage(g, leftArrowX, arrowsY);
        if ((startIndex + nIconsVisible) < length) Engine.arrowHImages[1].drawImage(g, rightArrowX, arrowsY);
    }

    public void paint(Graphics g) {
        Engine.trace = "GameWorld.paint Start";
        if (state == STATE_CUTSCENE) {
            drawCutscene(g);
            return;
        }
        
        int x = (int) -mapViewX, y = (int) viewY - mapViewY;
        // Clip to the map area.
        g.setClip(0, hudHeight, 176, 208 - hudHeight);
        
        Engine.cls(g, 0);
        drawWorld(g, x, y, 176, viewHeight, 0);
        
        // Draw paths (if any) of all objects. For debugging purposes.
        if (Engine.debugMode == 11) {
            for (int i = 0; i < objects.length; i++) {
                GameObject o = objects[i];
                if (o == null) continue;
                int[] pos = logicToIsometric((int) o.x >> 8, (int) o.y >> 8, tileWidthIsometric, tileHeightIsometric);
                if (o.type == 2) {
                    // Draw all line segments.
                    int[] path = o.ints2[0];
                    byte pathIndex = o.bytes[10];
                    if (path != null) {
                        g.setColor(0xFF);
                        for (int i2 = 2 * pathIndex, l = pos[0], t = pos[1] + tileHeightIsometric / 2; i2 < path.length; i2 += 2) {
                            int[] next = logicToIsometric(path[i2 + 1] * 48, path[i2] * 48, tileWidthIsometric, tileHeightIsometric);
                            int left2 = next[0], top2 = next[1] + tileHeightIsometric / 2;
                            g.drawLine(l + x, t + y, left2 + x, top2 + y);
                            l = left2; t = top2;
                        }
                        // Display final destination.
                        int[] _tx = logicToIsometric(path[path.length - 1] * 48, path[path.length - 2] * 48, tileWidthIsometric, tileHeightIsometric);
                        int targetX = _tx[0], targetY = _tx[1] + tileHeightIsometric / 2;
                        g.setColor(0x0);
                        g.fillRect(targetX - 2 + x, targetY - 2 + y, 4, 4);
                    }

                    int[] spots = o.ints2[1];
                    if (spots != null) {
                        for (int s = 0; s < spots.length; s += 2) {
                            int[] spot = logicToIsometric(spots[s + 1] * 48, spots[s] * 48, tileWidthIsometric, tileHeightIsometric);
                            int spotX = spot[0];
                            int spotY = spot[1] + tileHeightIsometric / 2;
                            g.setColor(0x0);
                            g.fillArc(spotX - 3 + x, spotY - 3 + y, 6, 6, 0, 360);
                        }
                    }
                } else if (o.type == 3) {
                    // Display the object's value at bytes[4].
                    FontMgr.drawString(Engine.font, g, "" + o.bytes[4], pos[0] - 4 + x, pos[1] + y, g.BASELINE | g.RIGHT);
                }
            }
        }
        drawHud(g);
        drawStatus(g);
        
        // Draw event dialog
        if (eventDialog != null) {
            for (int i = 208 - eventDialogHeight; i < 208; i += Engine.woodPanelImage.height) Engine.drawImageWidth(g, Engine.woodPanelImage, 0, i, 176);
            y = 208 - eventDialogHeight;
            DeviceImage border = Engine.menuBorderImages[0 + 4];
            for (int i = 0; i < 176; i += Engine.menuBorderWidth) border.drawImage(g, i, y);
            portraitImage.drawImage(g, 0, 208, g.BOTTOM | g.LEFT);
            int stringY = 208 - eventDialogHeight + Engine.menuBorderHeight / 3 + 2;
            for (int s = eventDialogStartIndex, nVisible = 0; s < eventDialog.length && nVisible < eventDialogNVisible; s++, nVisible++) {
                FontMgr.drawString(Engine.font, g, eventDialog[s], portraitImage.width + 2, stringY, g.TOP | g.LEFT);
                stringY += FontMgr.charHeight[Engine.font];
            }
            // Hide tooltip if event dialog is not totally shown yet
            if (eventDialogBlockCountdown == 0) Engine.paintTooltips(g, g.VCENTER);
        }
        
        if (cursorBlinkCountdown > 0 && --cursorBlinkCountdown <= 0) {
            cursorVisible = !cursorVisible;
            if (cursorBlinkCountdownPasses == -1) cursorBlinkCountdown = cursorBlinkInterval;
            else if (--cursorBlinkCountdownPasses != 0) cursorBlinkCountdown = cursorBlinkInterval;
            else cursorVisible = true;
        }
        
        Engine.trace = "GameWorld.paint End";
    }
    
    public void drawWorld(Graphics g, int x, int y, int renderWidth, int renderHeight, int selectPhase) {
        drawWorld(g, x, y, renderWidth, renderHeight, selectPhase, 0, 0);
    }
    
    public void drawWorld(Graphics g, int x, int y, int renderWidth, int renderHeight, int selectPhase, int cursorOffsetX, int cursorOffsetY) {
        if (selectPhase == 2) {
            // Draw tall tiles and map objects on screen.
            int objectsBlitCursor = 0;
            for (int i = 0; i < tallTiles.size(); i++) {
                byte[] tallTileRefrence = (byte[]) tallTiles.elementAt(i);
                boolean revealed = isTileProperty(508, 2, tallTileRefrence[0], tallTileRefrence[1], false);
                if (revealed) {
                    int mapValue = getTile(tallTileRefrence[0], tallTileRefrence[1]);
                    DeviceImage tallImage = getTileImage(mapValue, false, revealed);
                    // Tall tiles typically are taller than the dimensions 
                    // of a cell. This means that using the top pixel is probably
                    // off-screen, but the bottom little part is still visible
                    // if the base of the tile is visible.
                    int[] tallAnchorPosition = logicToIsometric(((byte) tallTileRefrence[1]) * 48 /* blocksize */, ((byte) tallTileRefrence[0]) * 48, tileWidthIsometric, tileHeightIsometric);
                    if (isRectOnScreen(tallAnchorPosition[0] - tileWidthIsometric / 2, tallAnchorPosition[1] - (tallImage.height - tileHeightIsometric), tileWidthIsometric, tallImage.height)) {
                        while (objectsBlitCursor < objectsOnScreen.length && objectsOnScreen[objectsBlitCursor].getScreenValue1() < mapCols * tallTileRefrence[0] + tallTileRefrence[1]) {
                            objectsOnScreen[objectsBlitCursor++].paint(g, x, y, false);
                        }
                        tallImage.drawImage(g, tallAnchorPosition[0] + x, tallAnchorPosition[1] + tileHeightIsometric + y, g.BOTTOM | g.HCENTER);
                    }
                }
            }
            while (objectsBlitCursor < objectsOnScreen.length) {
                objectsOnScreen[objectsBlitCursor++].paint(g, x, y, false);
            }
            return;
        }
        // This code is based on isometric to logic code.
        // (aka, used for to select which logic coordinates to paint images from)
        int realCellWidth = tileWidthIsometric;
        int realCellHeight = tileHeightIsometric;

        // isometric horizontal/vertical axes -> x and y logic
        int[] logicTopLeft = isometricToLogic(-x - realCellWidth / 2, -y - realCellHeight / 2, realCellWidth, realCellHeight);
        // Hack: correct for division rounding and cells skipped onscreen.
        // If map coordinates are negative, add cell size just to be sure this is off screen.
        // (this also prevents, eg, top tile not being drawn if perfectly on screen).
        if (logicTopLeft[0] < 0) logicTopLeft[0] -= 48;
        if (logicTopLeft[1] < 0) logicTopLeft[1] -= 48;
        // Logic x and y -> cell row and column
        int rowBase = logicTopLeft[1] / 48;
        int colBase = logicTopLeft[0] / 48;

        // rowBase and colBase are now the beginning row/col coordinates
        // Next, calc the x,y offset of top/left on screen.
        int[] tileTopLeft = logicToIsometric(colBase * 48, rowBase * 48, realCellWidth, realCellHeight);
        int startingCellX = tileTopLeft[0], startingCellY = tileTopLeft[1];
        int cellsX_ = startingCellX;

        // cursor position on screen
        int cursorScreenX = startingCellX + (cursor.col - colBase) * realCellWidth / 2 - (cursor.row - rowBase) * realCellWidth / 2;
        int cursorScreenY = startingCellY + (cursor.col - colBase) * realCellHeight / 2 + (cursor.row - rowBase) * realCellHeight / 2;

        // blit loop over on-screen tiles 
        // (row, col and their screen x/y coordinate converse dependent)
        // Start in the top tile of the idealized top-left to bottom-right diagonal
        int row = rowBase, col = colBase, i = 0, objectsBlitCountdown = 0;

        while (true) {
            if (isOnMap(row, col) && (selectPhase == 1 || isRectOnScreen(startingCellX - realCellWidth / 2, startingCellY - 2 * realCellHeight, realCellWidth, realCellHeight + 2 * realCellHeight))) {

                if (selectPhase != 1 || 0 != 0 || cacheAllTiles) {
                    int tileValue = getTile(row, col, true);
                    if (tileValue != -1) {
                        boolean fogUp = isTileProperty(2, 1, row, col, false);
                        boolean revealed = isTileProperty(508, 2, row, col, false);
                        int stateFilter = 0;

                        int overTerrain = -1;
                        // tile source clip
                        if (fogUp) overTerrain = tileValue;

                        // Base tile
                        if (overTerrain != -1) {
                            DeviceImage sittingTileImage = getTileImage(overTerrain, false, revealed);
                            sittingTileImage.drawImageAs(g, startingCellX + x + cursorOffsetX, startingCellY + realCellHeight + y + cursorOffsetY, overTerrain != -2 && stateFilter == 0 ? (int) Engine.getMapping(MANIPULATION_MAPPING, TILE_SHEET_MAPPING[2 * (int) overTerrain + 1]) : 0, g.BOTTOM | g.HCENTER);
                        }

                        // Tile FOW image
                        if (selectPhase != 1 && fogUp && !revealed) {
                            tileFogImage.drawImage(g, startingCellX + x + cursorOffsetX, startingCellY + realCellHeight + y + cursorOffsetY, g.BOTTOM | g.HCENTER);
                        }
                    }
                }

            }
            // Next top right, etc.
            row--; col++; startingCellX += realCellWidth;

            // If went off right screen edge, break
            if (startingCellX - realCellWidth / 2 + x > renderWidth) {
                if (selectPhase == 0 || selectPhase == 2) {
                    // Draw cursor.
                    if (cursorVisible && !isCurrentEventLocking()) {
                        // Rally point - replace cursor with flag.
                        if (cursor.state == 2) {
                            // Show it only on the diagonal holding the cursor tile,
                            // so the flag is painted once.
                            if ((cursor.row + cursor.col) == row + col) {
                                int[] flagLogicPos = logicToIsometric(cursor.col * 48, cursor.row * 48, tileWidthIsometric, tileHeightIsometric);
                                rallyPointFlagImage.drawImage(g, flagLogicPos[0] + x + cursorOffsetX, flagLogicPos[1] + tileHeightIsometric / 2 + y + cursorOffsetY, g.BOTTOM | g.HCENTER);
                            }
                        } else {
                            // Paint all cursor tiles.
                            int[] cursorTilesList = cursor.ints2[0];
                            for (int i1 = 0; i1 < cursorTilesList.length; i1 += 3) {
                                int r = cursorTilesList[i1], c = cursorTilesList[i1 + 1];
                                int cursorEdge = cursorTilesList[i1 + 2] % 8;
                                // Skip edges 2, 3 and 4 on tall explored tiles that are on the map.
                                if ((r + c) != (row + col) || ((cursorEdge == 4 || cursorEdge == 2 || cursorEdge == 3) && isOnMap(r, c) && (isTileTall(getTile(r, c, true), false) && isTileProperty(2, 1, r, c, false)))) {
                                    continue;
                                }

                                int cellDx = c - cursor.col;
                                int cellDy = r - cursor.row;
                                int cellX = cellDx * realCellWidth / 2 - cellDy * realCellWidth / 2;
                                int cellY = cellDx * realCellHeight / 2 + cellDy * realCellHeight / 2;

                                // Individual cursor cell.
                                cursorImages[cursorTilesList[i1 + 2]].drawImage(g, cursorScreenX + cellX + CURSOR_EDGE_PAINT_OFFSETS[2 * cursorEdge] + x + cursorOffsetX, cursorScreenY + cellY + CURSOR_EDGE_PAINT_OFFSETS[2 * cursorEdge + 1] + y + cursorOffsetY);
                            }
                            if (cursor.state == 1) {
                                int cursorRow = cursor.row, cursorCol = cursor.col;
                                byte[] placement = getBuildingTiles(0, currentBuildingType);
                                for (int p = 0; p < placement.length; p += 3) {
                                    int r = cursorRow + placement[p], c = cursorCol + placement[p + 1];
                                    if ((r + c) != (row + col)) continue;
                                    int si = c - cursor.col, sj = r - cursor.row;
                                    int cellX = si * realCellWidth / 2 - sj * realCellWidth / 2;
                                    int cellY = si * realCellHeight / 2 + sj * realCellHeight / 2;
                                    if (placement[p + 2] >= 0) getTileImage(placement[p + 2], false, true).drawImage(g, cursorScreenX + cellX + x + cursorOffsetX, cursorScreenY + cellY + tileHeightIsometric + y + cursorOffsetY, g.BOTTOM | g.HCENTER);
                                }
                            }
                        }
                    }
                    // Draw objects.
                    for (int j = objectsBlitCountdown; j < objectsOnScreen.length; j++) {
                        GameObject o = objectsOnScreen[j];
                        objectsBlitCountdown++;

                        int value1 = (o.type == 3 ? (int) o.row + o.col : (int) o.getRow(10) + o.getCol(10));
                        if (value1 > row + col) {
                            objectsBlitCountdown--;
                            break;
                        }
                        o.paint(g, x + cursorOffsetX, y + cursorOffsetY, false);
                    }
                }

                // END OF ROW
                startingCellY += realCellHeight / 2;
                // If now past end/bottom absolute map screen position, break
                if (startingCellY - 3 * realCellHeight + y > renderHeight) break;

                // Next row starts alternately one row down or one column right
                if (i % 2 == 0) {
                    row = rowBase + 1;
                    col = colBase;
                    startingCellX = cellsX_ - realCellWidth / 2;
                } else {
                    row = rowBase;
                    col = colBase + 1;
                    startingCellX = cellsX_;
                }
                rowBase = row;
                colBase = col;
                i++;
            }
        } // repeat for diagonal (until full screen is done)
    }
    
    public DeviceImage getTileImage(int address, boolean flag, boolean revealed) {
        byte tsImageIndex = TILE_SHEET_MAPPING[2 * address];
        // Indexes from 100 on refer to tall tile images
        if (tsImageIndex >= 100) {
            return tileTallImages[tsImageIndex - 100];
        } else {
            return tileImages[tsImageIndex];
        }
    }
    
    public int[] logicToIsometric(int x, int y, int rw, int rh) {
        int sx, sy;
        // if 48 is divisible by half the cell size, use plain division
        if (48 % (rw / 2) == 0 && 48 % (rh / 2) == 0) {
            sx = (x - y) / (48 / (rw / 2));
            sy = (x + y) / (48 / (rh / 2));
        } else {
            // otherwise use fixed-point division
            sx = Engine.div((x - y) << 8, Engine.div(48 * 256, (rw << 8) / 2)) >> 8;
            sy = Engine.div((x + y) << 8, Engine.div(48 * 256, ((rh << 8)) / 2)) >> 8;
        }
        return new int[]{sx, sy};
    }
    
}
