/**
 * Per-tick game driver: vars[0] selects the state, and vars[1] is the substate of the result
 * screens. Positions are fixed point with 8 fractional bits. Timers advance by 50 per call.
 */
public final class EventScript implements Drawable {

    private SnoopyRedBaron app;
    private Constants core;
    private Camera cam;
    private TextLabel txt;

    private int[] vars = new int[386]; // numeric variables
    public static boolean globalFlag = false;

    private int[][][] cell_map;
    private int[] cell_params;
    private int[] cell_array_param;
    private int[] command_params;

    private GameObject[] objects; // list of objects
    /**
     * Templates supply values that running objects reload, such as turn timers and durations.
     */
    private GameObject[] templates = new GameObject[85]; // template objects
    private short[][] draw_table;
    private int[][] int_table; // general use integer table
    /**
     * Up to 22 table rows, each with label, count and score columns.
     */
    private String[][] texts = new String[22][3]; // for texts in dialogs

    private int level = 0;
    public static boolean sharedFlag = false;

    /**
     * Runs one tick. Only states 4 and 12..14 reach the script-advancing code after the switch;
     * every other state returns from inside it.
     */
    public final void update() {
        try {
            switch (vars[0]) {
                case 4:
                    // Only data[43] values 0 and 1 go to state 14 with group 3. Others load group
                    // 2 into state 12 on every third mission, or defer to state 16.
                    if (Constants.data[43] != 0 && Constants.data[43] != 1) {
                        if (Constants.data[42] % 3 == 0) {
                            vars[0] = 12;
                            // One group is released before the other is loaded, so both are never
                            // held together. The collector call and short sleep come before the
                            // load.
                            Resources.releaseGroup(3);
                            System.gc();
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                            Resources.loadGroup(2);
                            setScreen(-1, false);
                            // break, not return: the tail after the switch runs this same tick
                            // with the new state 12.
                            break;
                        }
                        // return skips the tail, so state 16 sets up the level on the next call.
                        vars[0] = 16;
                        return;
                    }
                    Constants.data[45] = Constants.data[42] << 1;
                    vars[0] = 14;
                    Resources.releaseGroup(2);
                    System.gc();
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    Resources.loadGroup(3);
                    setScreen(-1, false);
                    break;

                // These states do nothing here and break to the script-advancing tail after the
                // switch.
                case 12:
                case 13:
                case 14:
                    break;

                case 15: {
                    int length = objects.length;

                    // The world only updates while vars[7] is -1. The vars[70] animation and input
                    // below still run every tick.
                    if (vars[7] == -1) {
                        if (vars[37] > 0) {
                            // count down
                            vars[37] -= 50;
                            vars[65] += 50;
                            if (vars[65] >= 100) {
                                vars[65] = 0;
                                vars[64]++;
                                if (vars[64] >= 3) {
                                    vars[64] = 0;
                                }
                            }

                            if (Constants.data[17] != 0) {
                                core.playSound(4);
                            }
                            if (vars[37] <= 0) {
                                vars[19] = 1;
                                // Sound is stopped only when data[29] equals 4, the id this
                                // countdown plays, so another sound is not cut off.
                                if (Constants.data[29] == 4) {
                                    core.playSound(-1);
                                }
                                // Template 51 is spawned at the player's position. A negative
                                // result means nothing was spawned and is left alone.
                                int spawned = spawnObject(51, -1, objects[vars[248]].x,
                                        objects[vars[248]].y);
                                if (spawned >= 0) {
                                    setObjectState(spawned, 1, 0, objects[spawned].params[17]);
                                    objects[spawned].params[18] = -1;
                                }
                            }
                        }
                        if (vars[38] > 0) {
                            vars[38] -= 50;
                            vars[69] += 50;
                            // Every 400 units the frame index advances, cycling 0..3. The first
                            // countdown cycles 0..2 every 100.
                            if (vars[69] >= 400) {
                                vars[69] = 0;
                                vars[68]++;
                                if (vars[68] >= 4) {
                                    vars[68] = 0;
                                }
                            }
                            if (Constants.data[17] != 0) {
                                core.playSound(20);
                            }
                            // stop the sound when the count down is completed
                            if (vars[38] <= 0 && Constants.data[29] == 20) {
                                core.playSound(-1);
                            }
                        }

                        if (vars[109] >= 0) {
                            if (vars[109] < 26 + (91 - Resources.cellHeight(448)) / 2) {
                                // Parsed as (24 * target) >> 8, about 9% of the target per tick.
                                // Example: cellHeight 51 gives target 46 and step 4.
                                vars[109] += 24 * (26 + (91 - Resources.cellHeight(448)) / 2) >> 8;
                            } else {
                                vars[111] += 50;
                                if (vars[111] >= 100) {
                                    vars[111] = 0;
                                    vars[110]++;
                                }
                            }
                        }

                        // check for collision
                        try {
                            // An exception anywhere in this block, including an empty slot, ends
                            // the collision pass for this tick. Triggers and movement below still
                            // run.
                            int player = vars[248];
                            // Same as (vars[23] >> 8) / 10, picking a hit-box cell every 10 units.
                            // Example: vars[23] = 23040 (90 << 8) gives cell 189.
                            int cell = 180 + ((vars[23] << 8) / 2560 >> 8);
                            int hitWidth = Resources.cellWidth(cell);
                            int hitHeight = Resources.cellHeight(cell);
                            int hitLeft = (objects[player].x >> 8) - (hitWidth >> 1);
                            int hitTop = (objects[player].y >> 8) - (hitHeight >> 1);

                            // The whole collision and cull pass is skipped while the player's
                            // params[7] is 15.
                            if (objects[player].params[7] != 15) {
                                // Walks backward, so objects spawned by spawnAt during the pass
                                // are not visited in it.
                                for (int index = objects.length - 1; index >= 0; index--) {
                                    if (objects[index].params[7] != 0 && objects[index].params[0] != 3) {
                                        int x = objects[index].x;
                                        int y = objects[index].y;
                                        short[] params = objects[index].params;
                                        // Objects left behind the window vars[13] / vars[12]
                                        // around the player are deactivated. Type 6 objects are
                                        // respawned at the opposite edge, so they wrap.
                                        if (x < objects[player].x - vars[13]) {
                                            setObjectState(index, 0, -1, -1);
                                            if (params[0] == 6) {
                                                spawnAt(params[1], objects[player].x + vars[12]);
                                            }
                                        } else if (x > objects[player].x + vars[12]) {
                                            setObjectState(index, 0, -1, -1);
                                            if (params[0] == 6) {
                                                spawnAt(params[1], objects[player].x - vars[13]);
                                            }
                                        } else if (params[7] == 1) {
                                            short w = params[4];
                                            short h = params[5];
                                            int left = (x >> 8) - w / 2;
                                            int top = (y >> 8) - h / 2;

                                            // The bounds are inclusive, so boxes that only touch
                                            // still collide.
                                            if (left <= hitLeft + hitWidth && left + w >= hitLeft
                                                    && top <= hitTop + hitHeight && top + h >= hitTop) {
                                                // execute actions for all collision events in array
                                                switch (params[0]) {
                                                    case 0:
                                                        // Types 0 and 2 only react while the player's
                                                        // params[7] is 1. Types 1, 4, 7 and 8 react in any
                                                        // player state.
                                                        if (objects[player].params[7] == 1) {
                                                            executeAction(player, index, params[26]);
                                                            executeAction(player, index, params[25]);
                                                            executeAction(player, index, params[24]);
                                                            executeAction(player, index, params[23]);
                                                            executeAction(player, index, params[22]);
                                                        }
                                                        break;

                                                    case 1:
                                                        executeAction(player, index, params[23]);
                                                        executeAction(player, index, params[24]);
                                                        executeAction(player, index, params[25]);
                                                        executeAction(player, index, params[26]);
                                                        executeAction(player, index, params[27]);
                                                        break;

                                                    case 2:
                                                        if (objects[player].params[7] == 1) {
                                                            executeAction(player, index, params[23]);
                                                            executeAction(player, index, params[22]);
                                                            executeAction(player, index, params[21]);
                                                            executeAction(player, index, params[20]);
                                                        }
                                                        break;

                                                    case 4:
                                                        executeAction(player, index, params[34]);
                                                        executeAction(player, index, params[33]);
                                                        executeAction(player, index, params[32]);
                                                        executeAction(player, index, params[35]);
                                                        break;

                                                    case 7:
                                                        executeAction(player, index, params[20]);
                                                        executeAction(player, index, params[21]);
                                                        executeAction(player, index, params[22]);
                                                        executeAction(player, index, params[23]);
                                                        executeAction(player, index, params[24]);
                                                        break;

                                                    case 8:
                                                        executeAction(player, index, params[17]);
                                                        executeAction(player, index, params[19]);
                                                        executeAction(player, index, params[20]);
                                                        break;

                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }

                        // Triggers run after collisions and before movement, so they see this
                        // tick's hits and last tick's positions.
                        updateTriggers();

                        // Shift all objects
                        for (int index = 0; index < length; index++) {
                            try {
                                if (objects[index] == null || objects[index].params[7] == 0) {
                                    continue;
                                }
                                short[] params = objects[index].params;
                                switch (params[0]) {
                                    case 0:
                                        // Velocities are scaled by 12 and added to 8-bit
                                        // fixed-point positions each tick. A timer reaching zero
                                        // reloads from the template and reverses direction. A
                                        // negative timer means the object never turns.
                                        if (params[18] != 0) {
                                            objects[index].x += params[18] * 12;
                                            if (params[20] >= 0) {
                                                params[20] -= 50;
                                                if (params[20] <= 0) {
                                                    params[20] = templates[params[1]].params[20];
                                                    params[18] = (short) -params[18];
                                                }
                                            }
                                        }
                                        if (params[19] != 0) {
                                            objects[index].y += params[19] * 12;
                                            if (params[21] >= 0) {
                                                params[21] -= 50;
                                                if (params[21] < 0) {
                                                    params[21] = templates[params[1]].params[21];
                                                    params[19] = (short) -params[19];
                                                }
                                            }
                                        }
                                        break;

                                    case 1: {
                                        // The shift applies after the subtraction, so dx and dy
                                        // are pixels. Comparing squared distance against vars[47]
                                        // squared avoids a root.
                                        int dx = objects[index].x - objects[vars[248]].x >> 8;
                                        int dy = objects[index].y - objects[vars[248]].y >> 8;
                                        // Only objects whose params[1] is 0, 1 or 2 chase the
                                        // player, and only within vars[47] pixels.
                                        if ((params[1] == 0 || params[1] == 1 || params[1] == 2)
                                                && dx * dx + dy * dy <= vars[47] * vars[47]) {
                                            // follow player's object
                                            int angle = computeAngle(dx << 8, dy << 8) / 5;
                                            int stepX = vars[48] * cosinus[angle] * 12 >> 8;
                                            int stepY = vars[48] * sinus[angle] * 12 >> 8;
                                            objects[index].x -= stepX;
                                            objects[index].y += stepY;
                                        } else {
                                            // This type keeps velocities in params[19] and [20]
                                            // and timers in [21] and [22], one slot later than
                                            // type 0.
                                            if (params[19] != 0) {
                                                objects[index].x += params[19] * 12;
                                                if (params[21] >= 0) {
                                                    params[21] -= 50;
                                                    if (params[21] <= 0) {
                                                        params[21] = templates[params[1]].params[21];
                                                        params[19] = (short) -params[19];
                                                    }
                                                }
                                            }
                                            if (params[20] != 0) {
                                                objects[index].y += params[20] * 12;
                                                if (params[22] >= 0) {
                                                    params[22] -= 50;
                                                    if (params[22] < 0) {
                                                        params[22] = templates[params[1]].params[22];
                                                        params[20] = (short) -params[20];
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }

                                    case 3:
                                        updateMotion(index, params, 12);
                                        break;

                                    case 4: {
                                        if (params[7] == 7) {
                                            // follow the player's altitude
                                            if (objects[index].y >> 8 < objects[vars[248]].y >> 8) {
                                                objects[index].y += params[30] * 12;
                                            } else if (objects[index].y >> 8 > objects[vars[248]].y >> 8) {
                                                objects[index].y -= params[30] * 12;
                                            }
                                            // test if it's at the ground
                                            if (objects[index].y >> 8 > params[18]) {
                                                objects[index].y = params[18] << 8;
                                            }
                                            // When params[29] runs out, params[17] is loaded from
                                            // vars[50] and the object enters state 6.
                                            params[29] -= 50;
                                            if (params[29] <= 0) {
                                                params[17] = (short) vars[50];
                                                setObjectState(index, 6, -1, -1);
                                            }
                                            // position across the screen from the remaining time
                                            short duration = templates[params[1]].params[29];
                                            // Parsed as (208 + 2 * params[2]) << 8: the screen
                                            // width plus one object width on each side. Example:
                                            // params[2] = 20 gives 248 << 8 = 63488.
                                            int distance = 208 + (params[2] << 1) << 8;
                                            objects[index].x = vars[10] - (params[2] << 8); // vars[10] = camera X pos
                                            if (params[19] > 0) {
                                                // With params[19] > 0 the object starts at the right
                                                // edge (camera + 208 + width) when params[29] equals
                                                // the duration and moves left as params[29] drains.
                                                // Otherwise it moves left to right. Example: width
                                                // 20, duration 2000, 500 left gives camera + 10752,
                                                // i.e. pixel 42. The template's params[29] must be
                                                // non-zero.
                                                objects[index].x += distance * params[29] / duration;
                                            } else {
                                                objects[index].x += distance * (duration - params[29]) / duration;
                                            }
                                            break;
                                        }
                                        if (params[7] == 6) {
                                            // activate after a period of time
                                            params[17] -= 50;
                                            if (params[17] <= 0) {
                                                params[15] = params[21];
                                                setObjectState(index, 1, -1, -1);
                                                if (Constants.data[17] == 1) {
                                                    if (Constants.data[29] == 1) {
                                                        core.playSound(-1);
                                                    }
                                                    core.playSound(2);
                                                }
                                                // set initial position
                                                if (params[19] < 0) {
                                                    objects[index].x = vars[10] + 208 * 256
                                                            + (params[2] << 8) / 2;
                                                } else {
                                                    objects[index].x = vars[10] - (params[2] << 8) / 2;
                                                }
                                                // Picks the flight sequence depending on whether the
                                                // object starts below or above the player.
                                                if (objects[index].y > objects[vars[248]].y) {
                                                    params[22] = params[27];
                                                } else {
                                                    params[22] = params[28];
                                                }
                                                if (params[30] == 0) {
                                                    objects[index].y = objects[vars[248]].y;
                                                }
                                                // test if it's at the ground
                                                if (objects[index].y >> 8 > params[18]) {
                                                    objects[index].y = params[18] << 8;
                                                }
                                                // Restarts the sequence and stores the anchor in
                                                // pixels; sequence offsets below are added to it.
                                                params[23] = 0;
                                                params[24] = (short) (objects[index].x >> 8);
                                                params[25] = (short) (objects[index].y >> 8);
                                            } else {
                                                // While waiting, a right-moving object is held at
                                                // the camera's left edge.
                                                if (params[19] > 0) {
                                                    objects[index].x = vars[10]; // vars[10] = camera X pos
                                                }
                                            }
                                            break;
                                        }
                                        // While a sequence is active its offsets set the position.
                                        // Past its last step params[22] becomes -1 and linear
                                        // velocity takes over.
                                        if (params[22] >= 0) {
                                            params[23]++;
                                            if (params[23] >= Resources.sequenceLength(params[22])) {
                                                params[22] = -1;
                                            } else {
                                                // get position from sequence
                                                objects[index].x = (params[24] << 8)
                                                        + Resources.sequenceX(params[22], params[23]);
                                                objects[index].y = (params[25] << 8)
                                                        + Resources.sequenceY(params[22], params[23]);
                                            }
                                        } else {
                                            if (params[19] != 0) {
                                                objects[index].x += params[19] * 12;
                                            }
                                            if (params[20] != 0) {
                                                objects[index].y += params[20] * 12;
                                            }
                                        }

                                        // delete objects that left the screen
                                        boolean expired = false;
                                        if (params[19] < 0 && objects[index].x < vars[10] - (params[2] << 8) / 2) {
                                            expired = true;
                                        } else if (params[19] > 0
                                                && objects[index].x > vars[10] + 208 * 256 + (params[2] << 8) / 2) {
                                            expired = true;
                                        }
                                        if (expired) {
                                            setObjectState(index, 0, -1, -1);
                                            if (Constants.data[29] == 2) {
                                                core.playSound(-1);
                                            }
                                            vars[35] = 0;
                                            continue;
                                        }
                                        break;
                                    }

                                    case 5:
                                        // A non-negative params[18] is an object index to copy the
                                        // position from each tick.
                                        if (params[18] >= 0) {
                                            // linked to another object
                                            objects[index].x = objects[params[18]].x;
                                            objects[index].y = objects[params[18]].y;
                                        } else {
                                            if (params[19] != 0) {
                                                objects[index].x += params[19] * 12;
                                                if (params[21] >= 0) {
                                                    params[21] -= 50;
                                                    if (params[21] <= 0) {
                                                        params[21] = templates[params[1]].params[21];
                                                        params[19] = (short) -params[19];
                                                    }
                                                }
                                            }
                                            if (params[20] != 0) {
                                                objects[index].y += params[20] * 12;
                                                if (params[22] >= 0) {
                                                    params[22] -= 50;
                                                    if (params[22] < 0) {
                                                        params[22] = templates[params[1]].params[22];
                                                        params[20] = (short) -params[20];
                                                    }
                                                }
                                            }
                                        }
                                        break;

                                    case 6:
                                        if (objects[vars[248]].x > 17749
                                                && objects[vars[248]].x < vars[8] - 138 << 8) {
                                            if (params[1] == vars[40]) {
                                                objects[index].x = vars[10]
                                                        + (208 - 5 * params[2] / 4 << 8);
                                                break;
                                            }
                                            int angle = (vars[23] >> 8) / 5;
                                            int speed = vars[22] * cosinus[angle] >> 8;
                                            // params[17] is a percentage of the player's
                                            // horizontal speed component. Example: 50 moves the
                                            // object at half that speed, giving a layered scroll.
                                            int step = speed * params[17] / 100;
                                            objects[index].x += step * 12 >> 8;
                                        }
                                        break;

                                    case 7:
                                        if (params[7] == 2) {
                                            objects[index].x += params[19] * 12;
                                        }
                                        break;

                                    default:
                                        break;
                                }

                                // animation step
                                if (params[11] >= 0) {
                                    params[11] -= 50;
                                    if (params[11] < 0) {
                                        if (params[12] == 9) {
                                            setObjectState(index, 9, 1, 2500);
                                        } else if (params[12] == 5) {
                                            setObjectState(index, 5, 0, 2000);
                                        } else {
                                            setObjectState(index, params[12], -1, -1);
                                        }
                                    }
                                }

                                short first = params[14]; // start pos
                                short count = params[13]; // no. of sprites

                                // get object's relative position to the screen
                                int screenX = objects[index].x - vars[10] >> 8;
                                int screenY = objects[index].y - vars[11] >> 8;

                                // check if anything is visible
                                int halfWidth = params[2] / 2;
                                int halfHeight = params[3] / 2;
                                boolean visible = screenX + halfWidth >= 0 && screenX - halfWidth <= 208
                                        && screenY + halfHeight >= 26 && screenY - halfHeight <= 208;

                                for (int sprite = 0; sprite < count; sprite++) {
                                    int row = first + sprite;

                                    // get sprite index
                                    short cell = draw_table[row][0];
                                    // An object counts as visible if any part of its box overlaps
                                    // x 0..208 and y 26..208 relative to the camera. The top 26
                                    // pixel rows are excluded.
                                    draw_table[row][6] = visible ? (short) 1 : (short) 0;
                                    // adjust sprite position relative to object
                                    draw_table[row][1] = (short) (objects[index].x >> 8);
                                    draw_table[row][2] = (short) (objects[index].y >> 8);

                                    // for animation
                                    if ((cell & 0x1000) == 0
                                            && ((draw_table[row][4] + 1) != Resources.frames[cell].length
                                            || Resources.frames[cell][0][4] != 0)) {
                                        draw_table[row][5] += 50;
                                        if (draw_table[row][5] >= Resources.frameDuration(draw_table[row][0],
                                                draw_table[row][4])) {
                                            draw_table[row][4]++; // next frame
                                            draw_table[row][5] = 0;
                                            if (draw_table[row][4] >= Resources.frames[cell].length) {
                                                draw_table[row][4] = 0; // start from beginning
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        } // objects update

                        // Sorted once after every position is final for this tick.
                        sortDrawOrder();
                    }

                    if (vars[70] >= 0) {
                        vars[72] += 50;
                        if (vars[72] >= 100) {
                            vars[72] = 0;
                            vars[71]++;
                            if (vars[71] >= 4) {
                                vars[71] = 0;
                            }
                        }
                    }

                    // Input is handled every tick of state 15, also while the world is frozen.
                    handleInput(Constants.data[7], Constants.data[6]);
                    return;
                }

                case 16: {
                    // Swaps group 2 for group 3 as in state 4 before building the level.
                    Resources.releaseGroup(2);
                    System.gc();
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    Resources.loadGroup(3);

                    // Replaces two images after group 3 is loaded, chosen by vars[103] and
                    // vars[104].
                    int cell = Resources.cellRefs[364][0];
                    Resources.images[cell] = core.loadImage(cell, vars[103]);
                    cell = Resources.cellRefs[371][0];
                    Resources.images[cell] = core.loadImage(cell, vars[104]);

                    // Parsed as (vars[9] << 8) / 2: half the level height in fixed point.
                    spawnObject(32, -1, 0, (vars[9] << 8) / 2);
                    int player = vars[248];
                    if (Constants.data[42] % 3 == 0) {
                        int startX;
                        // Example: data[37] = 10 gives 150 <= 208, so startX = 50. data[37] = 14
                        // gives 210 > 208, so startX = 69.
                        if (Constants.data[37] * 15 > 208) {
                            startX = 69;
                        } else {
                            startX = Constants.data[37] * 15 / 3;
                        }
                        objects[player].x = startX << 8;
                        // Places the player's centre half its height above the ground, so it rests
                        // on the surface at startX.
                        objects[player].y = (getHeightAt(startX) << 8)
                                - (objects[player].params[3] << 8) / 2;
                        executeAction(player, -1, vars[57]);
                        vars[34] = 1;
                        vars[20] = 0;
                    } else {
                        objects[player].x = 0;
                        objects[player].y = (vars[9] << 8) / 2;
                        // The player starts at the left edge, mid-height, with params[29] set to
                        // -1.
                        objects[player].params[29] = -1;
                    }

                    vars[23] = 0;
                    // Starting speed from the player's params[19], converted to fixed point.
                    vars[22] = objects[vars[248]].params[19] << 8;
                    // set scrolling
                    vars[10] = 0;
                    // 6656 is 26 << 8, so the camera top sits 117 px (26 + 91) above the player.
                    // Near the bottom of the level it is clamped so the last 208 pixel rows are
                    // shown.
                    vars[11] = objects[vars[248]].y - 6656 - (91 << 8);
                    if (objects[player].y > (vars[9] - 91) << 8) {
                        vars[11] = (vars[9] - 208) << 8;
                    }
                    // Triggers run before the initial spawns so the spawn window uses the placed
                    // player.
                    updateTriggers();

                    int left = objects[player].x - vars[13] >> 8;
                    int right = objects[player].x + vars[12] >> 8;

                    int group;
                    // A negative group means none. vars[group + 131] copies are scattered at
                    // random x within the window around the player.
                    if ((group = vars[41]) >= 0) {
                        for (int count = 0; count < vars[group + 131]; count++) {
                            spawnAt(group, core.randomBetween(left, right) << 8);
                        }
                    }
                    if ((group = vars[44]) >= 0) {
                        for (int count = 0; count < vars[group + 131]; count++) {
                            spawnAt(group, core.randomBetween(left, right) << 8);
                        }
                    }
                    if ((group = vars[40]) >= 0) {
                        spawnAt(group, 208 - 5 * templates[group].params[2] / 4 << 8);
                    }

                    // Every third mission opens screen 44 first. Others start directly with sound
                    // 15 and soft keys.
                    if (Constants.data[42] % 3 == 0) {
                        setScreen(44, false);
                        vars[0] = 15;
                    } else {
                        vars[0] = 15;
                        if (Constants.data[18] != 0) {
                            core.playSound(15);
                        }
                        core.setSoftKeys(Resources.strings[175], Resources.strings[179]);
                    }

                    // Sprite cells are built before sorting so the first frame draws the new
                    // player.
                    buildSpriteCells(player);

                    sortDrawOrder();
                    return;
                }

                case 19:
                    switch (vars[1]) {
                        case 0: {
                            int mission = Constants.data[42];
                            int plane = Constants.data[43];
                            // Read before any rank below is raised, so data[51] is only set when
                            // this plane had a rank under 2 on entering the results.
                            boolean belowRank = Constants.data[plane + 118] < 2;
                            if (Constants.data[42] % 3 == 2) {
                                Constants.data[48] = 0;
                            } else {
                                Constants.data[48] = mission + 1;
                            }

                            // Removes the player from the scene before the results are drawn.
                            setObjectState(vars[248], 0, -1, -1);

                            sortDrawOrder();
                            core.playSound(-1);
                            // Adds the mission count to the round total and the mission score to
                            // the overall score.
                            Constants.data[44] += vars[49];
                            Constants.data[41] += vars[18];
                            // Stores a new best for this mission only when it beats the old one.
                            if (Constants.data[mission + 54] < vars[49]) {
                                Constants.data[mission + 54] = vars[49];
                                // All three stored values for this plane must equal their
                                // counterparts before rank 3 is granted. The rank is never lowered
                                // here.
                                if (Constants.data[86 + plane * 3] == Constants.data[54 + plane * 3]
                                        && Constants.data[86 + plane * 3 + 1] == Constants.data[54 + plane * 3 + 1]
                                        && Constants.data[86 + plane * 3 + 2] == Constants.data[54 + plane * 3 + 2]) {
                                    if (Constants.data[plane + 118] < 3) {
                                        Constants.data[plane + 118] = 3;
                                    }
                                }
                            }
                            if (mission % 3 == 2) {
                                if (Constants.data[plane + 78] < Constants.data[44]) {
                                    Constants.data[plane + 78] = Constants.data[44];
                                }
                                // Matching the sum of the three mission maxima gives rank 4.
                                // Otherwise reaching the threshold raises the rank to at least 2.
                                if (Constants.data[plane + 78] == Constants.data[mission + 86]
                                        + Constants.data[mission + 86 - 1] + Constants.data[mission + 86 - 2]) {
                                    Constants.data[plane + 118] = 4;
                                } else if (Constants.data[44] >= Constants.data[plane + 110]) {
                                    if (Constants.data[plane + 118] < 2) {
                                        Constants.data[plane + 118] = 2;
                                    }
                                }

                                // passed?
                                if (Constants.data[44] >= Constants.data[plane + 110]) {
                                    // Unlocks the next plane (rank 0 becomes 1) only while plane +
                                    // 1 is below 8. A rank the next plane already has is kept.
                                    if ((plane + 1) < 8) {
                                        if (Constants.data[plane + 118 + 1] == 0) {
                                            Constants.data[plane + 118 + 1] = 1;
                                        }
                                    }
                                    if (belowRank) {
                                        Constants.data[51] = (plane + 1);
                                    }
                                    // Increments the counter only below Integer.MAX_VALUE, so it
                                    // saturates instead of wrapping negative.
                                    if (Constants.data[130] < Integer.MAX_VALUE) {
                                        Constants.data[130]++;
                                    }
                                    core.flags[4] = 1;
                                }
                            }
                            // Integer percent of the mission maximum, which must be non-zero.
                            // Example: 17 of 20 gives 85%, bonus 160. This table must match the
                            // one in state 23, which displays it.
                            int percent = (vars[49] * 100) / Constants.data[mission + 86];
                            int bonus;
                            if (percent == 100) {
                                bonus = 250;
                            } else if (percent >= 90) {
                                bonus = 180;
                            } else if (percent >= 80) {
                                bonus = 160;
                            } else if (percent >= 70) {
                                bonus = 140;
                            } else if (percent >= 50) {
                                bonus = 100;
                            } else {
                                bonus = 0;
                            }
                            // update score
                            Constants.data[41] += bonus;

                            // Sum of the three mission maxima ending at this mission, which must
                            // be non-zero. Keeps the plane's best round percentage.
                            int roundTotal = Constants.data[mission + 86] + Constants.data[mission + 86 - 1]
                                    + Constants.data[mission + 86 - 2];
                            int roundPercent = (Constants.data[44] * 100) / roundTotal;
                            if (Constants.data[plane + 133] < roundPercent) {
                                Constants.data[plane + 133] = roundPercent;
                            }
                            core.flags[7] = 1;

                            // These conditions and amounts must stay identical to the list shown
                            // in state 24, or the displayed total differs from the one saved.
                            if (vars[94] == 0) {
                                Constants.data[41] += Constants.data[141];
                            }
                            if (vars[95] == 0) {
                                Constants.data[41] += Constants.data[142];
                            }
                            if (vars[76] == 0) {
                                Constants.data[41] += Constants.data[143];
                            }
                            if (vars[91] > 0 && vars[79] == vars[91]) {
                                Constants.data[41] += Constants.data[144];
                            }
                            if (vars[92] > 0 && vars[80] == vars[92]) {
                                Constants.data[41] += Constants.data[145];
                            }
                            if (vars[96] >= 5) {
                                Constants.data[41] += Constants.data[146];
                            }
                            if (vars[89] > 0 && vars[77] == vars[89]) {
                                Constants.data[41] += Constants.data[147];
                            }
                            if (vars[89] > 0 && vars[77] == 0) {
                                Constants.data[41] += Constants.data[148];
                            }
                            if (vars[93] > 0 && vars[81] == vars[93]) {
                                Constants.data[41] += Constants.data[149];
                            }
                            if (vars[97] >= templates[32].params[17]) {
                                Constants.data[41] += Constants.data[150];
                            }

                            // save data
                            core.saveRecord("redGMD");
                            core.saveRecord("redSTA");

                            // The whole sum is shifted: (ground height - 208 + data[37]) << 8
                            // becomes the camera's fixed-point Y.
                            vars[11] = getHeightAt(vars[10] >> 8) - 208 + Constants.data[37] << 8; // set Y
                            // vars[1] is set to 1 before the screen change, so later ticks run
                            // only the animation in case 1.
                            vars[1] = 1;
                            setScreen(45, false);
                        }
                        // fall through
                        case 1:
                            if (vars[70] >= 0) {
                                vars[72] += 50;
                                if (vars[72] >= 100) {
                                    vars[72] = 0;
                                    vars[71]++;
                                    if (vars[71] >= 4) {
                                        vars[71] = 0;
                                    }
                                }
                            }
                            break;

                        case 2:
                            // The round ends after every third mission (mission % 3 == 2) or on
                            // the last mission, data[35]. Otherwise the next mission is loaded
                            // through state 4.
                            if (Constants.data[42] % 3 == 2 || (Constants.data[42] + 1) == Constants.data[35]) {
                                if (Constants.data[44] >= Constants.data[110 + Constants.data[43]]) {
                                    Constants.data[46] = 1;
                                } else {
                                    Constants.data[46] = 2;
                                }
                                core.changeState(1, 13);
                                core.setSoftKeys(null, null);
                            } else {
                                // get next mission
                                Constants.data[42]++;
                                core.changeState(1, 4);
                                core.setSoftKeys(null, null);
                            }
                            break;

                        default:
                            break;
                    }

                    handleInput(Constants.data[7], Constants.data[6]);
                    return;

                case 23:
                    switch (vars[1]) {
                        case 0: {
                            vars[99] = 0;
                            vars[75] = 0;

                            // Each row holds a label, the count as "x<n>", and its score.
                            texts[vars[99]][0] = Resources.strings[61];
                            texts[vars[99]][1] = "x" + vars[49];
                            texts[vars[99]][2] = "" + vars[82]; // score
                            int max_score = vars[82];
                            vars[99]++;

                            texts[vars[99]][0] = Resources.strings[62];
                            texts[vars[99]][1] = "x" + vars[77];
                            texts[vars[99]][2] = "" + vars[83]; // score
                            max_score += vars[83];
                            vars[99]++;

                            texts[vars[99]][0] = Resources.strings[63];
                            texts[vars[99]][1] = "x" + vars[78];
                            texts[vars[99]][2] = "" + vars[84]; // score
                            max_score += vars[84];
                            vars[99]++;

                            texts[vars[99]][0] = Resources.strings[64];
                            texts[vars[99]][1] = "x" + vars[79];
                            texts[vars[99]][2] = "" + vars[85]; // score
                            max_score += vars[85];
                            vars[99]++;

                            texts[vars[99]][0] = Resources.strings[65];
                            texts[vars[99]][1] = "x" + vars[81];
                            texts[vars[99]][2] = "" + vars[87]; // score
                            max_score += vars[87];
                            vars[99]++;

                            texts[vars[99]][0] = Resources.strings[66];
                            // Uses the same maximum and bonus table as the results step in state
                            // 19.
                            int percent = 100 * vars[49] / Constants.data[86 + Constants.data[42]];
                            texts[vars[99]][1] = percent + "%";

                            int bonus;
                            if (percent == 100) {
                                bonus = 250;
                            } else if (percent >= 90) {
                                bonus = 180;
                            } else if (percent >= 80) {
                                bonus = 160;
                            } else if (percent >= 70) {
                                bonus = 140;
                            } else if (percent >= 50) {
                                bonus = 100;
                            } else {
                                bonus = 0;
                            }
                            texts[vars[99]][2] = "" + bonus; // score
                            max_score += bonus;
                            vars[99]++;
                            texts[vars[99]][0] = Resources.strings[67]; // total
                            texts[vars[99]][1] = "";
                            texts[vars[99]][2] = "" + max_score; // score
                            vars[99]++;

                            // vars[99] is the number of rows. vars[100] is how many are visible
                            // and may shrink below.
                            vars[100] = vars[99]; // used for visible lines, reduced if needed

                            // compute max. width of table
                            int maxWidth = 0;
                            for (int row = 0; row < vars[99]; row++) {
                                int width;
                                if ((width = Resources.textWidth(0, texts[row][0])) > maxWidth) {
                                    maxWidth = width;
                                }
                            }
                            vars[124] = maxWidth;
                            // "100%" and "3333" measure the widest expected contents of the count
                            // and score columns. 36 adds fixed padding.
                            vars[62] = maxWidth + 36
                                    + Resources.textWidth(0, "100%")
                                    + Resources.textWidth(1, "3333");

                            // set window height and position
                            vars[63] = 20
                                    + Resources.fontHeight(2)
                                    + vars[99]
                                    * (4 + Resources.fontHeight(1));
                            // Rows are hidden until the window fits 138 px, keeping at least one.
                            // Example: fontHeight(2) = 12 and fontHeight(1) = 10 with 8 rows gives
                            // 144, so one row is dropped to reach 130.
                            while (vars[63] > 138 && vars[100] != 1) {
                                vars[100]--;
                                vars[63] -= (4 + Resources.fontHeight(1));
                            }
                            // Centres the window in the 208 x 208 area.
                            vars[60] = (208 - vars[62]) / 2; // center it x
                            vars[61] = (208 - vars[63]) / 2; // and y
                            core.setSoftKeys(null, Resources.strings[177]);

                            vars[1] = 1;
                        }
                        // fall through
                        case 1:
                            if (vars[70] >= 0) {
                                vars[72] += 50;
                                if (vars[72] >= 100) {
                                    vars[72] = 0;
                                    vars[71]++;
                                    if (vars[71] >= 4) {
                                        vars[71] = 0;
                                    }
                                }
                            }
                            break;
                        case 2:
                            vars[0] = 19;
                            // Substate 1 resumes the results screen after step 0, so the score
                            // totals, ranks and saved records from step 0 are not applied a second
                            // time when the table closes.
                            vars[1] = 1;
                            setScreen(45, true);
                            break;
                        default:
                            break;
                    }

                    handleInput(Constants.data[7], Constants.data[6]);
                    return;

                case 24: // same as 23 but has different size & positions
                    switch (vars[1]) {
                        case 0: {
                            // Rows start empty. Only achievements that were met are listed, and
                            // their values are summed.
                            int total = 0;
                            vars[99] = 0;
                            vars[75] = 0;
                            level = 0;

                            // Values are right-aligned to x 201 with 28 px of spacing, leaving
                            // room for a four-digit value.
                            int column = 201 - (28 + Resources.textWidth(1, "3333"));

                            if (vars[94] == 0) {
                                total += Constants.data[141];
                                queueText(Resources.strings[68], 0, column, Constants.data[141]);
                            }
                            if (vars[95] == 0) {
                                total += Constants.data[142];
                                queueText(Resources.strings[69], 0, column, Constants.data[142]);
                            }
                            if (vars[76] == 0) {
                                total += Constants.data[143];
                                queueText(Resources.strings[70], 0, column, Constants.data[143]);
                            }
                            if (vars[91] > 0 && vars[79] == vars[91]) {
                                total += Constants.data[144];
                                queueText(Resources.strings[71], 0, column, Constants.data[144]);
                            }
                            if (vars[92] > 0 && vars[80] == vars[92]) {
                                total += Constants.data[145];
                                queueText(Resources.strings[72], 0, column, Constants.data[145]);
                            }
                            if (vars[96] >= 5) {
                                total += Constants.data[146];
                                queueText(Resources.strings[73], 0, column, Constants.data[146]);
                            }
                            if (vars[89] > 0 && vars[77] == vars[89]) {
                                total += Constants.data[147];
                                queueText(Resources.strings[74], 0, column, Constants.data[147]);
                            }
                            if (vars[89] > 0 && vars[77] == 0) {
                                total += Constants.data[148];
                                queueText(Resources.strings[75], 0, column, Constants.data[148]);
                            }
                            if (vars[93] > 0 && vars[81] == vars[93]) {
                                total += Constants.data[149];
                                queueText(Resources.strings[76], 0, column, Constants.data[149]);
                            }
                            if (vars[97] >= templates[32].params[17]) {
                                total += Constants.data[150];
                                queueText(Resources.strings[77], 0, column, Constants.data[150]);
                            }

                            // fill space when there are no rows
                            if (vars[99] == 0) {
                                texts[0][0] = Resources.strings[78];
                                texts[0][1] = "0";
                                vars[99]++;
                            }

                            // final score
                            texts[vars[99]][0] = Resources.strings[67]; // total
                            texts[vars[99]][1] = "" + total; // total score

                            vars[99]++;

                            vars[100] = vars[99]; // used for visible lines

                            // count title width too
                            int maxWidth = Resources.textWidth(2, Resources.strings[37])
                                    + Resources.textWidth(2, "33");

                            for (int row = 0; row < vars[99]; row++) {
                                int width;
                                if ((width = Resources.textWidth(0, texts[row][0])) > maxWidth) {
                                    maxWidth = width;
                                }
                            }
                            // The window is at least 104 px wide and clamped below to 201.
                            if (maxWidth < 104) {
                                maxWidth = 104;
                            }

                            vars[62] = maxWidth + 28 + Resources.textWidth(1, "3333");

                            // set window height and position
                            vars[63] = 24
                                    + Resources.fontHeight(2)
                                    + vars[99]
                                    * (4 + Resources.fontHeight(1));
                            if (vars[62] > 201) {
                                vars[62] = 201;
                            }
                            while (vars[63] > 138 && vars[100] != 1) {
                                vars[100]--;
                                vars[63] -= (4 + Resources.fontHeight(1));
                            }
                            vars[60] = (208 - vars[62]) / 2; // center it x
                            vars[61] = (208 - vars[63]) / 2; // and y

                            vars[1] = 1;
                            core.setSoftKeys(null, Resources.strings[177]);
                        }
                        // fall through
                        case 1:
                            if (vars[70] >= 0) {
                                vars[72] += 50;
                                if (vars[72] >= 100) {
                                    vars[72] = 0;
                                    vars[71]++;
                                    if (vars[71] >= 4) {
                                        vars[71] = 0;
                                    }
                                }
                            }
                            break;
                        case 2:
                            vars[0] = 19;
                            // As in state 23, substate 1 skips step 0 of state 19, which has
                            // already added the score and saved.
                            vars[1] = 1;
                            setScreen(45, true);
                            break;

                        default:
                            break;
                    }

                    handleInput(Constants.data[7], Constants.data[6]);
                    return;

                default:
                    return;
            }
            int length = objects.length;

            // A paused game skips script, objects and input, and update returns at once.
            if (Constants.data[21] == 0) { // if is not paused

                if (vars[0] == 12) {
                    // Without a cell map the level is loaded, except when data[22] is 56.
                    if (cell_map == null) {
                        if (Constants.data[22] != 56) {
                            Constants.loadLevel();
                        }
                    } else {
                        // A result of 1 from advanceScript ends the script and moves on to level
                        // setup.
                        if (advanceScript() == 1) {
                            vars[0] = 16;
                            reset();
                            core.playSound(-1);
                        }
                    }
                } else if (vars[0] == 13) {
                    if (cell_map == null) {
                        if (Constants.data[22] != 56) {
                            Constants.loadLevel();
                        }
                    } else {
                        if (advanceScript() == 1) {
                            // Passing the threshold moves to the next plane, up to 7. The round
                            // totals are cleared and saved before state 18.
                            if (Constants.data[44] >= Constants.data[110 + Constants.data[43]]) {
                                if (Constants.data[43] < 7) {
                                    Constants.data[43]++;
                                }
                            }
                            Constants.data[48] = 0;
                            Constants.data[44] = 0;

                            core.saveRecord("redGMD");
                            core.setSoftKeys(null, null);
                            core.changeState(0, 18);
                            reset();
                            core.playSound(-1);
                        }
                    }

                    // The gauge logic runs only while the object at vars[274] is active.
                    if (objects[vars[274]].params[7] == 1) {
                        int boss = vars[274];
                        short[] params = objects[boss].params;
                        int gauge = vars[49] + Constants.data[44]; // reference gauge
                        int height = objects[boss].y >> 8;
                        int interval;
                        // A gauge of zero would divide by zero, so it uses the full 2800 interval.
                        // Example: gauge 10 gives 280, so vars[127] gains 256 about every 5.6
                        // ticks.
                        if (gauge == 0) {
                            interval = 2800;
                        } else {
                            interval = 2800 / gauge;
                        }
                        // An interval of 50 or less is no longer than one tick, which happens from
                        // gauge 56 up (2800 / 56 = 50), so growth switches from one unit per
                        // interval to a per-tick step.
                        if (interval <= 50) {
                            // expand linear
                            int step = (gauge << 8) * 12800 / 716800;
                            // Steps below -256 are flipped to positive, and steps from -256 up to
                            // 255 become 256, so vars[127] grows by at least one unit per tick
                            // here.
                            if (step < -256) {
                                step = -step;
                            } else if (step >= -256 && step < 256) {
                                step = 256;
                            }

                            vars[127] += step;
                        } else {
                            vars[126] += 50;
                            if (vars[126] >= interval) {
                                // expand step
                                vars[127] += 256;
                                // The overshoot is kept rather than cleared, so intervals that are
                                // not multiples of 50 still average out correctly.
                                vars[126] -= interval;
                            }
                        }

                        // Caps the growing value at the gauge in fixed point.
                        if (vars[127] > (gauge << 8)) {
                            vars[127] = gauge << 8;
                        }

                        // vars[125] is only updated while params[18] is 0 and the boss is above
                        // the height limit.
                        if (params[18] == 0) {
                            // 4096 * data[37] >> 8 equals 16 * data[37]; e.g. data[37] = 10 means
                            // vars[125] is only updated while the boss is above pixel row 160.
                            if (height < (4096 * Constants.data[37] >> 8)) {
                                if (vars[127] >= gauge) {
                                    vars[125] = 1;
                                } else {
                                    vars[125] = 0;
                                }
                            }
                        }
                    }
                } else {
                    if (cell_map == null) {
                        if (Constants.data[22] != 56) {
                            Constants.loadLevel();
                        }
                    } else {
                        advanceScript();
                    }
                }

                // now set screen update list
                for (int index = 0; index < length; index++) {
                    // Only active objects with type 9 and params[1] of 52 or more are updated in
                    // this loop.
                    if (objects[index].params[1] < 52
                            || objects[index].params[0] != 9) {
                        continue;
                    }
                    if (objects[index].params[7] == 0) {
                        continue;
                    } else {
                        short[] params = objects[index].params;
                        if (params[1] == 61) {

                            // Plays sequence params[19] from anchor params[20] / [21]. At its end
                            // the sequence is set to -1 and the step to 0.
                            if (params[19] >= 0) {
                                params[22]++;
                                if (params[22] >= Resources.sequenceLength(params[19])) {
                                    // stop
                                    params[19] = -1;
                                    params[22] = 0;

                                } else {
                                    // get position from sequence
                                    objects[index].x = (params[20] << 8)
                                            + Resources.sequenceX(params[19], params[22]);
                                    objects[index].y = (params[21] << 8)
                                            + Resources.sequenceY(params[19], params[22]);

                                    // Each sequence step can also trigger an action for this
                                    // object.
                                    executeAction(index, -1, Resources.sequenceAction(params[19], params[22]));
                                }
                                // updateMotion only runs while a sequence is active.
                                updateMotion(index, params, 0);
                            }

                            short first = params[14]; // start pos
                            short count = params[13]; // no. of sprites

                            for (int sprite = 0; sprite < count; sprite++) {
                                int row = first + sprite;

                                // Cells are copied from params[23..] every tick, so changes there
                                // show up in the next draw.
                                draw_table[row][0] = params[sprite + 23];
                                short cell = draw_table[row][0];
                                draw_table[row][6] = 1;

                                // adjust sprite position relative to object
                                draw_table[row][1] = (short) (objects[index].x >> 8);
                                draw_table[row][2] = (short) (objects[index].y >> 8);
                                draw_table[row][3] = params[15];

                                // for animation
                                if ((cell & 0x1000) == 0
                                        && ((draw_table[row][4] + 1) < Resources.frames[cell].length
                                        || Resources.frames[cell][0][4] != 0)) {
                                    draw_table[row][5] += 50;
                                    if (draw_table[row][5] >= Resources.frameDuration(draw_table[row][0],
                                            draw_table[row][4])) {
                                        draw_table[row][4]++; // next frame
                                        draw_table[row][5] = 0;
                                        if (draw_table[row][4] >= Resources.frames[cell].length) {
                                            draw_table[row][4] = 0; // start from beginning
                                        }
                                    }
                                }
                            }
                            // Cells in this range need their sprite instances rebuilt after the
                            // copy.
                            if (params[23] >= 4276 && params[23] <= 4311) {
                                // rebuild sprite instances
                                buildSpriteCells(index);
                            }
                        } else {

                            short first = params[14]; // start pos
                            short count = params[13]; // no. of sprites
                            // This object tracks the one at vars[277].
                            if (params[1] == 81) {
                                objects[index].x = objects[vars[277]].x;
                                objects[index].y = objects[vars[277]].y;
                            }

                            for (int sprite = 0; sprite < count; sprite++) {
                                int row = first + sprite;

                                draw_table[row][0] = params[sprite + 23];
                                short cell = draw_table[row][0];
                                draw_table[row][6] = 1;

                                // adjust sprite position relative to object
                                draw_table[row][1] = (short) (objects[index].x >> 8);
                                draw_table[row][2] = (short) (objects[index].y >> 8);
                                draw_table[row][3] = params[15];

                                // for animation
                                if ((cell & 0x1000) == 0
                                        && ((draw_table[row][4] + 1) < Resources.frames[cell].length
                                        || Resources.frames[cell][0][4] != 0)) {
                                    draw_table[row][5] += 50;
                                    if (draw_table[row][5] >= Resources.frameDuration(draw_table[row][0],
                                            draw_table[row][4])) {
                                        draw_table[row][4]++; // next frame
                                        draw_table[row][5] = 0;
                                        if (draw_table[row][4] >= Resources.frames[cell].length) {
                                            draw_table[row][4] = 0; // start from beginning
                                        }
                                    }
                                }
                            }

                        }
                    }
                }

                sortDrawOrder();

                handleInput(Constants.data[7], Constants.data[6]);
                return;
            }
            return;

        } catch (Exception e) {
            // Any exception ends this tick's update silently, and the next call starts fresh.
            return;
        }
    } // update()

} // class
