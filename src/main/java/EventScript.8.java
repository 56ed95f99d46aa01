import javax.microedition.lcdui.Graphics;

/**
 * Game world: spawns objects from their spawn points and draws the scrolling scene.
 */
public final class EventScript implements Drawable {

    private SnoopyRedBaron game;
    private Constants display;
    private Controller controller;
    private Renderer renderer;
    private int[] state = new int[386];
    public static boolean initialized = false;
    private int[][][] mapData;
    private int[] animIndices;
    private int[] terrainPoints;
    private int[] commandQueue;
    private String[] buttonLabels;
    private GameObject[] objects;
    // spawn points: {type, x, y, status}
    private short[][] spawnPoints;
    /**
     * One template per object type, indexed 0-84.
     */
    private GameObject[] objectTemplates = new GameObject[85];
    // ground segments: {type, slope, width, x, y}
    private short[][] soundData;
    // draw cells: {tile, x, y, layer, frame, -, visible}
    private short[][] sprites;
    // indices into sprites in draw order, ended by -1
    private short[] effects;
    // background bands: {color, height}
    private int[][] skyBands;
    /**
     * Thresholds for the ratio (|dy| << 8) / |dx|. Entry k marks the step to k * 5 degrees, so the
     * entries must stay ascending for the linear search in computeAngle.
     */
    private final int[] angleTable = {0, 22, 45, 68, 93, 119, 147, 179, 214, 255, 305, 365, 443, 548, 703, 955, 1451, 2926};
    public static boolean enabled = false;

    private void updateTriggers() {
        // An empty or missing array throws, and any exception ends the pass quietly; points
        // already marked stay marked.
        try {
            int count = 0;
            int c = spawnPoints.length;

            // Spawn points within range of the object at state[248]
            short found = (short)((objects[state[248]].x - state[13]) >> 8);
            short found2 = (short)((objects[state[248]].x + state[12]) >> 8);

            while (count < c - 1 && spawnPoints[count][1] < found) count++;
            do {
                if (spawnPoints[count][1] > found2) {
                    return;
                }
                short entityType = spawnPoints[count][0];
                // Status 0 is free, 1 live, -1 finished. A point is marked only when spawnObject
                // returns a slot, so a refused spawn stays at 0 and is retried on the next pass.
                if (spawnPoints[count][3] == 0) {
                    int newIdx = spawnObject(entityType, count,
                        spawnPoints[count][1] << 8, spawnPoints[count][2] << 8);
                    if (newIdx != -1) {
                        spawnPoints[count][3] = 1;
                        if (objects[newIdx].attrs[0] == 4) {
                            // Type 4 marks its point finished at once, so setObjectState never
                            // frees it and it fires only once.
                            spawnPoints[count][3] = -1;
                        }
                    }
                }
            } while (++count < c);
        } catch (Exception ex) {}
    }

    private void buildSpriteCells(int objIdx) {
        try {
            int cellCount = objects[objIdx].attrs[13];
            int cellBase = objects[objIdx].attrs[14];
            int adType = objects[objIdx].attrs[7];
            int animType = objects[objIdx].attrs[15];

            // Each id starts at -1, which the write loop turns into a hidden cell. cellCount
            // (attrs[13]) must cover the highest index written for the type, up to 10 for type 9.
            // Otherwise the exception skips the whole write and the cells keep their old values.
            int[] cellIds = new int[cellCount];
            for (int i = 0; i < cellCount; i++) {
                cellIds[i] = -1;
            }

            switch (objects[objIdx].attrs[0]) {
                case 0:
                    if (adType == 2) {
                        cellIds[0] = objects[objIdx].attrs[32];
                        cellIds[1] = objects[objIdx].attrs[33];
                        cellIds[2] = objects[objIdx].attrs[34];
                        cellIds[3] = objects[objIdx].attrs[35];
                        cellIds[4] = objects[objIdx].attrs[36];
                    } else if (adType != 0) {
                        cellIds[0] = objects[objIdx].attrs[27];
                        cellIds[1] = objects[objIdx].attrs[28];
                        cellIds[2] = objects[objIdx].attrs[29];
                        cellIds[3] = objects[objIdx].attrs[30];
                        cellIds[4] = objects[objIdx].attrs[31];
                    }
                    break;
                case 1:
                    if (adType == 3) {
                        cellIds[0] = objects[objIdx].attrs[33];
                        cellIds[1] = objects[objIdx].attrs[34];
                        cellIds[2] = objects[objIdx].attrs[35];
                        cellIds[3] = objects[objIdx].attrs[36];
                        cellIds[4] = objects[objIdx].attrs[37];
                    } else if (adType != 0) {
                        cellIds[0] = objects[objIdx].attrs[28];
                        cellIds[1] = objects[objIdx].attrs[29];
                        cellIds[2] = objects[objIdx].attrs[30];
                        cellIds[3] = objects[objIdx].attrs[31];
                        cellIds[4] = objects[objIdx].attrs[32];
                    }
                    break;
                case 2:
                    if (adType != 0) {
                        cellIds[0] = objects[objIdx].attrs[24];
                        cellIds[1] = objects[objIdx].attrs[25];
                        cellIds[2] = objects[objIdx].attrs[26];
                        cellIds[3] = objects[objIdx].attrs[27];
                    }
                    break;
                case 3:
                    if (adType == 10) {
                        cellIds[0] = objects[objIdx].attrs[34];
                        cellIds[1] = objects[objIdx].attrs[35];
                    } else if (adType == 11) {
                        cellIds[0] = objects[objIdx].attrs[36];
                        cellIds[1] = objects[objIdx].attrs[37];
                    } else if (adType == 12) {
                        cellIds[0] = objects[objIdx].attrs[38];
                        cellIds[1] = objects[objIdx].attrs[39];
                    } else if (adType == 14) {
                        cellIds[0] = objects[objIdx].attrs[40];
                        cellIds[1] = objects[objIdx].attrs[41];
                    } else if (adType == 13) {
                        cellIds[0] = objects[objIdx].attrs[42];
                        cellIds[1] = objects[objIdx].attrs[43];
                    } else if (adType == 15) {
                        cellIds[0] = objects[objIdx].attrs[44];
                        cellIds[1] = objects[objIdx].attrs[45];
                    } else if (adType != 0 && (objects[objIdx].attrs[7] != 9 || objects[objIdx].attrs[11] % 300 >= 150)) {
                        // (state[23] << 8) / 2560 >> 8 equals state[23] / 2560 rounded down, so
                        // the tile steps by one every 2560 counts: 5120 gives 1310720 / 2560 =
                        // 512, and 512 >> 8 = 2. This holds while state[23] << 8 fits in an int.
                        cellIds[0] = (short)((objects[objIdx].attrs[33] + (((state[23] << 8) / 2560) >> 8)));
                    }
                    break;
                case 4:
                    if (adType == 7) {
                        // This type overrides the layer written to column 3, which sortDrawOrder
                        // compares first.
                        animType = objects[objIdx].attrs[31];
                        cellIds[0] = objects[objIdx].attrs[39];
                        cellIds[1] = objects[objIdx].attrs[40];
                        cellIds[2] = objects[objIdx].attrs[41];
                    } else if (adType == 1 || adType == 2) {
                        animType = objects[objIdx].attrs[21];
                        cellIds[0] = objects[objIdx].attrs[36];
                        cellIds[1] = objects[objIdx].attrs[37];
                        cellIds[2] = objects[objIdx].attrs[38];
                    }
                    break;
                case 5:
                    if (adType != 0) {
                        cellIds[0] = objects[objIdx].attrs[23];
                        cellIds[1] = objects[objIdx].attrs[24];
                        cellIds[2] = objects[objIdx].attrs[25];
                        cellIds[3] = objects[objIdx].attrs[26];
                    }
                    break;
                case 6:
                    if (adType != 0) {
                        cellIds[0] = objects[objIdx].attrs[21];
                    }
                    break;
                case 7:
                    if (adType == 2) {
                        cellIds[0] = objects[objIdx].attrs[29];
                        cellIds[1] = objects[objIdx].attrs[30];
                        cellIds[2] = objects[objIdx].attrs[31];
                        cellIds[3] = objects[objIdx].attrs[32];
                    } else if (adType == 5) {
                        cellIds[0] = objects[objIdx].attrs[33];
                        cellIds[1] = objects[objIdx].attrs[34];
                        cellIds[2] = objects[objIdx].attrs[35];
                        cellIds[3] = objects[objIdx].attrs[36];
                    } else if (adType != 0) {
                        cellIds[0] = objects[objIdx].attrs[25];
                        cellIds[1] = objects[objIdx].attrs[26];
                        cellIds[2] = objects[objIdx].attrs[27];
                        cellIds[3] = objects[objIdx].attrs[28];
                    }
                    break;
                case 8:
                    if (adType != 0) {
                        cellIds[0] = objects[objIdx].attrs[21];
                        cellIds[1] = objects[objIdx].attrs[22];
                        cellIds[2] = objects[objIdx].attrs[23];
                    }
                    break;
                case 9:
                    if (adType != 0) {
                        if (objects[objIdx].attrs[1] == 61) {
                            // tiles 4276-4311 are offset by the counter in state[23]
                            if (objects[objIdx].attrs[23] >= 4276 && objects[objIdx].attrs[23] <= 4311) {
                                cellIds[0] = (short)(objects[objIdx].attrs[23] + (((state[23] << 8) / 2560) >> 8));
                            } else {
                                cellIds[0] = objects[objIdx].attrs[23];
                            }
                        } else {
                            cellIds[0] = objects[objIdx].attrs[23];
                        }
                        cellIds[1] = objects[objIdx].attrs[24];
                        cellIds[2] = objects[objIdx].attrs[25];
                        cellIds[3] = objects[objIdx].attrs[26];
                        cellIds[4] = objects[objIdx].attrs[27];
                        cellIds[5] = objects[objIdx].attrs[28];
                        cellIds[6] = objects[objIdx].attrs[29];
                        cellIds[7] = objects[objIdx].attrs[30];
                        cellIds[8] = objects[objIdx].attrs[31];
                        cellIds[9] = objects[objIdx].attrs[32];
                    }
                    break;
            }

            // Write computed cell IDs into the draw cells
            for (int i = 0; i < cellCount; i++) {
                if (cellIds[i] < 0) {
                    sprites[cellBase + i][0] = -1;
                    sprites[cellBase + i][6] = 0;
                } else {
                    sprites[cellBase + i][0] = (short)cellIds[i];
                    sprites[cellBase + i][1] = (short)(objects[objIdx].x >> 8);
                    sprites[cellBase + i][2] = (short)(objects[objIdx].y >> 8);
                    sprites[cellBase + i][3] = (short)animType;
                    // The frame column restarts at 0 whenever the cells are rebuilt.
                    sprites[cellBase + i][4] = 0;
                    sprites[cellBase + i][5] = 0;
                    sprites[cellBase + i][6] = 1;
                }
            }
        } catch (Exception ex) {}
    }

    private void sortDrawOrder() {
        try {
            int size = sprites.length;
            int count = 0;

            // Collect visible sprite indices
            for (int i = 0; i < size; i++) {
                if (sprites[i][0] >= 0 && sprites[i][6] != 0) {
                    effects[count++] = (short)i;
                }
            }
            // effects needs room for every visible cell plus this -1 terminator.
            effects[count] = -1;

            // Shell sort by: animType (3), then x (1), y (2), then tileCode (0)
            int h = count / 2;
            while (h > 0) {
                for (int i = 0; i < count; i++) {
                    int j = i;
                    short tmp = effects[j];
                    while (j >= h && sprites[effects[j - h]][3] >= sprites[tmp][3]) {
                        if (sprites[effects[j - h]][3] != sprites[tmp][3]) {
                            effects[j] = effects[j - h];
                            j -= h;
                        } else if (sprites[effects[j - h]][1] < sprites[tmp][1]) {
                            break;
                        } else if (sprites[effects[j - h]][1] != sprites[tmp][1]) {
                            effects[j] = effects[j - h];
                            j -= h;
                        } else if (sprites[effects[j - h]][2] < sprites[tmp][2]) {
                            break;
                        } else if (sprites[effects[j - h]][2] != sprites[tmp][2]) {
                            effects[j] = effects[j - h];
                            j -= h;
                        } else if (sprites[effects[j - h]][0] < sprites[tmp][0]) {
                            break;
                        } else {
                            effects[j] = effects[j - h];
                            j -= h;
                        }
                    }
                    effects[j] = tmp;
                }
                if (h / 2 != 0) {
                    h /= 2;
                } else if (h == 1) {
                    h = 0;
                } else {
                    h = 1;
                }
            }
        } catch (Exception ex) {}
    }

    private void drawSprites(Graphics g) {
        try {
            int size = effects.length;
            // Camera x and y are fixed point: state[10] = 25600 gives column 100.
            int scrollX = (short)(state[10] >> 8);
            int scrollY = (short)(state[11] >> 8);

            for (int k = 0; k < size && effects[k] != -1; k++) {
                short tileCode;
                short x;
                short y;

                if ((sprites[effects[k]][0] & 0x1000) != 0) {
                    // Bit 12 set: the low bits are the tile code itself, no frame lookup
                    tileCode = (short)(sprites[effects[k]][0] & 0xFFF);
                    x = sprites[effects[k]][1];
                    y = sprites[effects[k]][2];
                } else {
                    // Column 4 picks the frame, which supplies its own tile and an offset from the
                    // cell's base point.
                    tileCode = Resources.frameTile(sprites[effects[k]][0], sprites[effects[k]][4]);
                    short baseX = sprites[effects[k]][1];
                    short baseY = sprites[effects[k]][2];
                    x = (short)(baseX + Resources.frameOffsetX(sprites[effects[k]][0], sprites[effects[k]][4]));
                    y = (short)(baseY + Resources.frameOffsetY(sprites[effects[k]][0], sprites[effects[k]][4]));
                }

                // Center tile on its x/y position
                short x1 = (short)(x - Resources.tileWidth(tileCode) / 2);
                short y1 = (short)(y - Resources.tileHeight(tileCode) / 2);
                short x2 = (short)(x1 - scrollX);
                short y2 = (short)(y1 - scrollY);

                // Shift these sprites left so they stay clear of the right screen edge
                if ((sprites[effects[k]][0] == 4502 || sprites[effects[k]][0] == 4501 || sprites[effects[k]][0] == 107) &&
                    205 - (x2 + (208 - ((3712 * Constants.metrics[37] >> 8) + (128 * Constants.metrics[37] >> 8))) / 2) - 4 < Resources.tileWidth(tileCode)) {
                    // This moves the tile's right edge to a fixed column. With metrics[37] = 8 the
                    // margin is (208 - (116 + 4)) / 2 = 44. The test then fires once x2 + width
                    // passes 157, and x2 becomes 157 - width, so a 20-wide tile starts at 137.
                    x2 = (short)(x2 - (x2 + Resources.tileWidth(tileCode) + (208 - ((3712 * Constants.metrics[37] >> 8) + (128 * Constants.metrics[37] >> 8))) / 2 - 205 + 4));
                }

                Resources.drawTile(g, tileCode, x2, y2);
            }
        } catch (Exception ex) {}
    }

    private void drawBackground(Graphics g) {
        int lineY = 0;
        int lineIdx = 0;
        try {
            int camY = state[11] >> 8;
            // Band heights add up from the top of the world. Stepping back one band keeps the band
            // that straddles the top edge. With heights 40, 40, 40 and camY 50 the walk stops at
            // 80, steps back to the second band at 40, and draws it from y = -10. Running out of
            // bands throws and ends the fill.
            while (lineY < camY) {
                lineY += skyBands[lineIdx++][1];
            }
            if (lineIdx > 0) {
                --lineIdx;
                lineY -= skyBands[lineIdx][1];
            }
            while (lineY < state[9] - Constants.metrics[37]) {
                g.setColor(skyBands[lineIdx][0]);
                g.fillRect(0, lineY - camY, 208, skyBands[lineIdx][1]);
                lineY += skyBands[lineIdx][1];
                lineIdx++;
            }
        } catch (Exception ex) {}
    }

    private void drawTiledGround(Graphics g) {
        // Tiles the screen with the sprite at state[70]
        if (state[70] < 0) return;
        try {
            int tileW = Resources.tileWidth(state[70]);
            int tileH = Resources.tileHeight(state[70]);
            int camX = state[10] >> 8;
            int camY = state[11] >> 8;

            // Starting at minus the remainder keeps tiles aligned to the world grid as the camera
            // moves. One extra row starts above the screen.
            int startX = -(camX % tileW);
            int startY = -(camY % tileH) - tileH;

            int y = startY;
            while (y < 208) {
                int x = startX;
                while (x < 208) {
                    // Spacing comes from the tile at state[70], so the tile at state[70] +
                    // state[71] must have the same size.
                    Resources.drawTile(g, state[70] + state[71], x, y);
                    x += tileW;
                }
                y += tileH;
            }
        } catch (Exception ex) {}
    }

    private void drawHorizon(Graphics g) {
        int x2 = state[10] >> 8;
        int camY = state[11] >> 8;
        try {
            // Find current horizon segment
            int idx = 0;
            int scrollX = state[10] >> 8;
            // Segments must be sorted by x (column 3). This picks the last one starting before the
            // scroll position, or the first.
            while (idx < soundData.length - 1 && soundData[idx + 1][3] < scrollX) {
                idx++;
            }

            int segX = soundData[idx][3];
            int segY = soundData[idx][4];
            short segWidth = soundData[idx][2];
            short segSlope = soundData[idx][1];

            int sprIdx;
            int sprYOff;

            switch (soundData[idx][0]) {
                case 1: sprIdx = 365; sprYOff = 0; break;
                case 2: sprIdx = 366; sprYOff = 0; break;
                case 3: sprIdx = 367; sprYOff = 0; break;
                case 4: sprIdx = 368; sprYOff = Constants.metrics[37]; break;
                case 5: sprIdx = 369; sprYOff = Constants.metrics[37]; break;
                case 6: sprIdx = 370; sprYOff = Constants.metrics[37]; break;
                case 7: sprIdx = 331; sprYOff = 0; break;
                default: sprIdx = 364; sprYOff = Resources.tileHeight(364); break;
            }

            // Scroll forward until segX is off-screen left
            while (segX + segWidth < scrollX) {
                segX += segWidth;
                segY -= segSlope;
            }

            // Drawing stops two segment widths past the right screen edge.
            int endX = segX + 208 + (segWidth << 1);
            g.setColor(Resources.palette[state[14]]);

            while (segX < endX) {
                if (segY - Constants.metrics[37] - camY <= 208) {
                    int yFill = segY + sprYOff - camY;
                    // Fills from the surface to the screen bottom in palette[state[14]], then
                    // draws the edge tile over it.
                    g.fillRect(segX - x2, yFill, segWidth, 208 - (segY - sprYOff - camY));
                    Resources.drawTile(g, sprIdx, segX - x2, segY - camY);
                }
                segX += segWidth;
                segY -= segSlope;

                // Advance to next horizon segment
                if (idx < soundData.length - 1 && segX >= soundData[idx + 1][3]) {
                    idx++;
                    segX = soundData[idx][3];
                    segY = soundData[idx][4];
                    segWidth = soundData[idx][2];
                    segSlope = soundData[idx][1];
                    switch (soundData[idx][0]) {
                        case 1: sprIdx = 365; sprYOff = 0; break;
                        case 2: sprIdx = 366; sprYOff = 0; break;
                        case 3: sprIdx = 367; sprYOff = 0; break;
                        case 4: sprIdx = 368; sprYOff = Constants.metrics[37]; break;
                        case 5: sprIdx = 369; sprYOff = Constants.metrics[37]; break;
                        case 6: sprIdx = 370; sprYOff = Constants.metrics[37]; break;
                        case 7: sprIdx = 331; sprYOff = 0; break;
                        default: sprIdx = 364; sprYOff = Resources.tileHeight(364); break;
                    }
                }
            }
        } catch (Exception ex) {}
    }

    private void setObjectState(int objIndex, int newStatus, int velX, int velY) {
        try {
            // If the object came from a spawn point (slot >= 0) and is reset to 0,
            // release the spawn point or mark it finished
            if (objects[objIndex].attrs[16] >= 0 && newStatus == 0) {
                if (objects[objIndex].attrs[7] == 3) {
                    // state 3: mark slot as done (-1)
                    spawnPoints[objects[objIndex].attrs[16]][3] = -1;
                } else if (spawnPoints[objects[objIndex].attrs[16]][3] != -1) {
                    // mark slot as available again
                    spawnPoints[objects[objIndex].attrs[16]][3] = 0;
                }
                // With the slot cleared, a second reset to 0 leaves the spawn point alone.
                objects[objIndex].attrs[16] = -1;
            }
            objects[objIndex].attrs[7] = (short)newStatus;
            // velY goes to attrs[11] and velX to attrs[12], the reverse of the parameter order.
            objects[objIndex].attrs[11] = (short)velY;
            objects[objIndex].attrs[12] = (short)velX;
            // With status 0 every type leaves all its cell ids at -1, so this hides all of the
            // object's cells.
            buildSpriteCells(objIndex);
        } catch (Exception ex) {}
    }

    private int spawnObject(int type, int slotIdx, int spawnX, int spawnY) {
        try {
            // Each type owns a contiguous pool: state[type + 216] is its first slot and state[type
            // + 131] its length. Only slots with status 0 are taken.
            int startSlot = state[type + 216];
            int endSlot = startSlot + state[type + 131];

            for (int i = startSlot; i < endSlot; i++) {
                if (objects[i].attrs[7] != 0) continue;

                // Offset spawn position by half the object size, per its anchor
                switch (objects[i].attrs[6]) {
                    case 1:
                        spawnX += (objects[i].attrs[2] << 8) / 2;
                        spawnY += (objects[i].attrs[3] << 8) / 2;
                        break;
                    case 2:
                        spawnY += (objects[i].attrs[3] << 8) / 2;
                        break;
                    case 3:
                        spawnX -= (objects[i].attrs[2] << 8) / 2;
                        spawnY += (objects[i].attrs[3] << 8) / 2;
                        break;
                    case 4:
                        spawnX += (objects[i].attrs[2] << 8) / 2;
                        break;
                    case 5:
                        spawnX -= (objects[i].attrs[2] << 8) / 2;
                        break;
                    case 6:
                        spawnX += (objects[i].attrs[2] << 8) / 2;
                        spawnY -= (objects[i].attrs[3] << 8) / 2;
                        break;
                    case 7:
                        spawnY -= (objects[i].attrs[3] << 8) / 2;
                        break;
                    case 8:
                        spawnX -= (objects[i].attrs[2] << 8) / 2;
                        spawnY -= (objects[i].attrs[3] << 8) / 2;
                        break;
                }

                int newState = 1;

                if (objects[i].attrs[0] == 4) {
                    // type 4: placed at a screen edge, only one at a time (state[35])
                    if (state[35] != 0) return -1;
                    if (objects[i].attrs[19] < 0) {
                        objects[i].x = state[10] - (objects[i].attrs[2] << 8) / 2;
                    } else {
                        // 53248 is 208 << 8, the 208-pixel screen width in fixed point, so the
                        // object starts just past the right edge of the view at state[10].
                        objects[i].x = state[10] + 53248 + (objects[i].attrs[3] << 8) / 2;
                    }
                    objects[i].y = objects[state[248]].y;
                    objects[i].attrs[18] = (short)(spawnY >> 8);
                    newState = 7;
                    objects[i].attrs[29] = objectTemplates[type].attrs[29];
                    display.signal(-1);
                    display.signal(1);
                    state[35] = 1;
                } else if (objects[i].attrs[0] == 6) {
                    // type 6: picks one of its variants at random
                    int r = display.randomRange(0, 2);
                    // attrs[r + 18] picks among the variants stored from attrs[18] on.
                    objects[i].attrs[21] = objects[i].attrs[r + 18];
                    objects[i].x = spawnX;
                    objects[i].y = spawnY;
                } else if (objects[i].attrs[0] == 9) {
                    // type 9: reset its draw cells from its own tile list
                    objects[i].x = spawnX;
                    objects[i].y = spawnY;
                    short cBase = objects[i].attrs[14];
                    short cCount = objects[i].attrs[13];
                    for (int ci = 0; ci < cCount; ci++) {
                        sprites[cBase + ci][0] = objects[i].attrs[23 + ci];
                    }
                    objects[i].attrs[17] = 0;
                    objects[i].attrs[18] = 0;
                    // sub-type 61 also resets the counter in state[23]
                    if (objects[i].attrs[1] == 61) {
                        // This restarts the tile offset that buildSpriteCells derives from
                        // state[23].
                        state[23] = 0;
                    }
                } else {
                    if (objects[i].attrs[1] == 21) {
                        // sub-type 21 also spawns objects of types 44 and 43 beside it
                        spawnObject(44, -1,
                            spawnX - (objects[i].attrs[2] << 8) / 2 - (Constants.metrics[37] << 8 << 1),
                            spawnY + (Constants.metrics[37] << 8 << 1));
                        spawnObject(43, -1,
                            spawnX - (objects[i].attrs[2] << 8) / 2 + (Constants.metrics[37] << 8) / 2,
                            spawnY + (objects[i].attrs[3] << 8) / 2);
                    }
                    objects[i].x = spawnX;
                    objects[i].y = spawnY;
                }

                objects[i].attrs[7] = (short)newState;
                objects[i].attrs[11] = -1;
                objects[i].attrs[12] = -1;
                // Kept so setObjectState can free or finish the spawn point later; -1 means none.
                objects[i].attrs[16] = (short)slotIdx;
                buildSpriteCells(i);
                return i;
            }
        } catch (Exception ex) {}
        return -1;
    }

    private void spawnAt(int enemyId, int slot) {
        // Spawns the types named in state[40], state[41] and state[44] at x = slot; other types are ignored
        try {
            int spawnY;
            if (enemyId == state[40]) {
                // -m << 8 equals -(m << 8), so this type starts metrics[37] pixels above row 0.
                spawnY = -Constants.metrics[37] << 8;
            } else if (enemyId == state[41]) {
                spawnY = display.randomRange(state[42], state[43]) << 8;
            } else if (enemyId == state[44]) {
                spawnY = display.randomRange(state[45], state[46]) << 8;
            } else {
                return;
            }
            // slot is used as the fixed-point x, and -1 keeps the object off any spawn point. The
            // returned index is ignored.
            spawnObject(enemyId, -1, slot, spawnY);
        } catch (Exception ex) {}
    }

    private int getHeightAt(int worldX) {
        try {
            int i = 0;
            while (i < soundData.length - 1 && soundData[i + 1][3] < worldX) {
                i++;
            }
            short segStartX = soundData[i][3];
            // Linear along the segment: start y 100, slope 8, width 32, 16 pixels in gives 100 - 8
            // * 16 / 32 = 96. A zero width or an empty array returns -1.
            return soundData[i][4] - soundData[i][1] * (worldX - segStartX) / soundData[i][2];
        } catch (Exception ex) {
            return -1;
        }
    }

    private int computeAngle(int dx, int dy) {
        // Returns angle in 0-359 in steps of 5, with 0 = east, 90 = north
        try {
            int quadFlag;
            int signedDx = dx;
            int signedDy = dy;
            if (dx < 0) {
                // Multiplying by -256 and shifting back by 8 negates, e.g. -3 gives 768 >> 8 = 3.
                // The ratio is formed from magnitudes; the signs are reapplied below from signedDx
                // and signedDy.
                dx = dx * -256 >> 8;
            }
            if (dy < 0) {
                dy = dy * -256 >> 8;
            }

            int angle;
            if (signedDx == 0) {
                angle = 90;
            } else if (signedDy == 0) {
                angle = 0;
            } else {
                int ratio = (dy << 8) / dx;
                if (ratio < 0) {
                    ratio = ratio * -256 >> 8;
                }
                int angleIdx = 0;
                while (angleIdx < 18 && angleTable[angleIdx] < ratio) angleIdx++;
                angle = angleIdx * 5;
            }

            if (signedDy < 0) {
                if (signedDx < 0) {
                    quadFlag = angle + 180;
                } else {
                    quadFlag = 360 - angle;
                }
            } else if (signedDx < 0) {
                quadFlag = 180 - angle;
            } else {
                quadFlag = angle;
            }

            // The flip makes negative dy point north: dx = 0, dy = -1 gives 270 before it and 90
            // after. A zero vector takes the dx == 0 branch and returns 270.
            quadFlag = 360 - quadFlag;
            if (quadFlag >= 360) {
                quadFlag -= 360;
            }
            return quadFlag;
        } catch (Exception ex) {}
        return 0;
    }

    private void reset() {
        // Release the first object of each of the types 52-84
        for (int i = 52; i < 85; i++) {
            // Status 0 frees or finishes each object's spawn point and hides its cells. Only the
            // first slot of each pool is reset.
            setObjectState(state[i + 216], 0, -1, -1);
        }

        state[23] = 0;
        objects[state[277]].attrs[19] = -1;
        objects[state[277]].attrs[22] = 0;

        // The map arrays are dropped together with their counts in state[128] to state[130].
        // System.gc() then asks the VM to reclaim them.
        mapData = null;
        animIndices = null;
        state[128] = 0;
        terrainPoints = null;
        state[129] = 0;
        commandQueue = null;
        buttonLabels = null;
        state[130] = 0;

        System.gc();
        // Rebuilds the draw list so the cells hidden above leave it.
        sortDrawOrder();
    }
}
