public final class EventScript implements Drawable {

    private SnoopyRedBaron game;
    private Constants display;
    private Camera menu;
    private TextLabel dialog;
    // state[22] holds the speed and state[23] the heading in degrees, both as 8.8 fixed point
    private int[] state = new int[386];
    public static boolean initialized = false;
    private GameObject[] objects;
    public static boolean paused = false;

    private void updateMotion(int objectIndex, short[] props, int elapsed) {
        try {
            // In state 14 only the heading is re-aimed, and the early returns also skip the camera
            // update below.
            if (state[0] == 14) {
                if (props[19] < 0) {
                    return;
                }
                if (props[22] == 0) {
                    return;
                }
                if (props[22] == GameData.pathLength(props[19]) - 1) {
                    return;
                }
                int prevX = GameData.pathX(props[19], props[22] - 1);
                int prevY = GameData.pathY(props[19], props[22] - 1);
                // The points on both sides of the current one set the heading; the first and last
                // points are skipped above because each lacks one neighbour.
                int heading = computeAngle(GameData.pathX(props[19], props[22] + 1) - prevX, GameData.pathY(props[19], props[22] + 1) - prevY) << 8;
                state[23] = heading;
                return;
            }
            switch (props[7]) {
                case 1:
                case 9:
                case 10:
                case 11:
                case 12:
                    {
                        if (state[36] > 0) {
                            state[36] -= 50;
                        }
                        // follow a scripted path while one is active
                        if (props[29] >= 0) {
                            // While state[20] is zero the path does not advance, but the camera is
                            // still updated.
                            if (state[20] == 0) {
                                break;
                            }
                            props[32]++;
                            if (props[32] < GameData.pathLength(props[29])) {
                                // Path offsets are added without a shift, so they are in the same
                                // 8.8 units as x and y, measured from the origin in props[30] and
                                // props[31].
                                objects[objectIndex].x = (props[30] << 8) + GameData.pathX(props[29], props[32]);
                                objects[objectIndex].y = (props[31] << 8) + GameData.pathY(props[29], props[32]);
                                executeAction(objectIndex, -1, GameData.pathAction(props[29], props[32]));
                                if (props[7] == 1 || props[7] == 9) {
                                    int prevX;
                                    int prevY;
                                    int nextX;
                                    int nextY;
                                    // The ends of the path have only one neighbour, so a one-sided
                                    // difference is used; this needs a path of at least two
                                    // points.
                                    if (props[32] == 0) {
                                        prevX = GameData.pathX(props[29], 0);
                                        prevY = GameData.pathY(props[29], 0);
                                        nextX = GameData.pathX(props[29], 1);
                                        nextY = GameData.pathY(props[29], 1);
                                    } else if (props[32] == GameData.pathLength(props[29]) - 1) {
                                        prevX = GameData.pathX(props[29], props[32] - 1);
                                        prevY = GameData.pathY(props[29], props[32] - 1);
                                        nextX = GameData.pathX(props[29], props[32]);
                                        nextY = GameData.pathY(props[29], props[32]);
                                    } else {
                                        prevX = GameData.pathX(props[29], props[32] - 1);
                                        prevY = GameData.pathY(props[29], props[32] - 1);
                                        nextX = GameData.pathX(props[29], props[32] + 1);
                                        nextY = GameData.pathY(props[29], props[32] + 1);
                                    }
                                    int targetAngle = computeAngle(nextX - prevX, nextY - prevY) << 8;
                                    if (state[34] != 0) {
                                        state[23] = targetAngle;
                                    } else {
                                        // turn towards the target heading along the shorter way
                                        int difference;
                                        if ((difference = targetAngle - state[23]) > 0) {
                                            // A difference over 180 degrees means turning the
                                            // other way is shorter; for example, from a heading of
                                            // 10 toward 350 the heading drops by 10 and wraps to
                                            // 350.
                                            if (difference > 180 << 8) {
                                                state[23] -= 10 << 8;
                                                if (state[23] < 0) {
                                                    state[23] += 360 << 8;
                                                }
                                            } else {
                                                state[23] += 10 << 8;
                                                // Overshooting the target sets state[34], and after
                                                // that the heading snaps straight to the path
                                                // direction instead of turning 10 degrees per
                                                // update.
                                                if (state[23] > targetAngle) {
                                                    state[34] = 1;
                                                }
                                                if (state[23] >= 360 << 8) {
                                                    state[23] -= 360 << 8;
                                                }
                                            }
                                        } else if (difference < -180 << 8) {
                                            state[23] += 10 << 8;
                                            if (state[23] >= 360 << 8) {
                                                state[23] -= 360 << 8;
                                            }
                                        } else {
                                            state[23] -= 10 << 8;
                                            if (state[23] < targetAngle) {
                                                state[34] = 1;
                                            }
                                            if (state[23] < 0) {
                                                state[23] += 360 << 8;
                                            }
                                        }
                                    }
                                }
                                if (props[7] != 1 && props[7] != 9) {
                                    break;
                                }
                                buildSpriteCells(objectIndex);
                                break;
                            }
                            // Once the path runs out, free flight takes over in this same update.
                            props[29] = -1;
                        }
                        if (state[29] != 0) {
                            // Past 180 degrees the heading is held level at 180 while state[28] is
                            // drained by the distance flown, and event 18 fires once state[28]
                            // goes negative.
                            if (state[23] >> 8 >= 180 && state[28] >= 0) {
                                state[23] = 180 << 8;
                                state[28] -= state[22] * elapsed >> 8;
                                if (state[28] < 0) {
                                    display.handleEvent(18);
                                }
                            } else {
                                // The turn gets faster with speed and slower as props[27] grows;
                                // props[27] must be nonzero.
                                int turnRate = 360 * state[22] / (3 * props[27]);
                                state[23] += turnRate * elapsed >> 8;
                                if (state[23] >> 8 >= 300) {
                                    // The loop ends once the heading reaches 300 degrees.
                                    state[29] = 0;
                                }
                            }
                        } else if (state[20] != 0) {
                            if (state[21] != 0 && (state[21] == 0 || state[33] == 0 || state[23] >> 8 > 60 || state[23] >> 8 <= 0)) {
                                if (state[21] != 0 && (state[33] == 0 || state[33] != 0 && state[23] >> 8 != 0)) {
                                    // Starting a climb resets the climb ramp to 1.0 (256) and
                                    // clears the descent ramp, so the two ramps never add up.
                                    if (state[24] == 0) {
                                        state[24] = 256;
                                        state[26] = 0;
                                    }
                                    // The multiply binds before the shift, so the ramp stops at
                                    // (state[25] * props[22]) << 8.
                                    if (state[24] < state[25] * props[22] << 8) {
                                        state[24] += props[22] * elapsed / 100;
                                    }
                                    // A climb is allowed from a nose-down heading of 270 up to 60
                                    // degrees; outside that range the heading is held at 60.
                                    if (state[23] >> 8 < 60 || state[23] >> 8 >= 270) {
                                        if (state[38] > 0) {
                                            // When state[38] is positive, state[53] scales the
                                            // climb rate as an 8.8 factor, so 128 halves it.
                                            state[23] += (state[24] * props[21] * state[53] >> 8) * elapsed >> 8;
                                        } else {
                                            state[23] += state[24] * props[21] * elapsed >> 8;
                                        }
                                        if (state[23] >> 8 >= 360) {
                                            // With state[33] set, the heading stops at 0 instead
                                            // of wrapping past 360.
                                            if (state[33] != 0) {
                                                state[23] = 0;
                                            } else {
                                                state[23] -= 360 << 8;
                                            }
                                        }
                                    } else {
                                        state[23] = 60 << 8;
                                    }
                                }
                            } else {
                                if (state[26] == 0) {
                                    state[26] = 256;
                                    state[24] = 0;
                                }
                                if (state[26] < state[27] * props[24] << 8) {
                                    state[26] += props[24] * elapsed / 100;
                                }
                                // A descent is allowed from 90 degrees down through 0 to 300;
                                // outside that range the heading is held at 300.
                                if (state[23] >> 8 <= 90 || state[23] >> 8 > 300) {
                                    if (state[38] > 0) {
                                        state[23] -= (state[26] * props[23] * state[54] >> 8) * elapsed >> 8;
                                    } else {
                                        state[23] -= state[26] * props[23] * elapsed >> 8;
                                    }
                                    if (state[23] < 0) {
                                        if (state[33] != 0 && state[21] != 0) {
                                            state[23] = 0;
                                        } else {
                                            state[23] += 360 << 8;
                                        }
                                    }
                                } else {
                                    state[23] = 300 << 8;
                                }
                            }
                        }
                        // This is cleared every update, so state[33] must be set again before the
                        // next update to affect steering; it is already clear when the vertical
                        // move is tested below.
                        state[33] = 0;
                        // The sine and cosine tables step every 5 whole degrees, so 0 to 359
                        // degrees maps to indexes 0 to 71; 95 degrees gives index 19.
                        int tableIndex = (state[23] >> 8) / 5;
                        int speedLoss;
                        if (state[23] >> 8 >= 180) {
                            if (state[38] > 0) {
                                speedLoss = (state[56] * (props[26] * sinTable[tableIndex]) >> 8) * elapsed >> 8;
                            } else {
                                speedLoss = props[26] * sinTable[tableIndex] * elapsed >> 8;
                            }
                        } else if (state[38] > 0) {
                            speedLoss = (state[55] * (props[25] * sinTable[tableIndex]) >> 8) * elapsed >> 8;
                        } else {
                            speedLoss = props[25] * sinTable[tableIndex] * elapsed >> 8;
                        }
                        // Speed changes by the sine of the heading, and since the result is
                        // subtracted, a negative table entry adds speed.
                        state[22] -= speedLoss;
                        // state[97] keeps the highest whole speed reached.
                        if (state[22] >> 8 >= state[97]) {
                            state[97] = state[22] >> 8;
                        }
                        // Above props[18] a drag of props[20] per elapsed unit applies, and then
                        // the speed is clamped between props[19] and props[17].
                        if (state[22] > props[18] << 8) {
                            state[22] -= props[20] * elapsed;
                        }
                        if (state[22] > props[17] << 8) {
                            state[22] = props[17] << 8;
                        } else if (state[22] < props[19] << 8) {
                            state[22] = props[19] << 8;
                        }
                        // With a speed of 512 and a table entry of 256 this gives 512, and then an
                        // elapsed value of 16 moves the object by 32 raw units, an eighth of a
                        // pixel.
                        int horizontalVelocity = state[22] * cosTable[tableIndex] >> 8;
                        int verticalVelocity = state[22] * sinTable[tableIndex] >> 8;
                        int deltaX = horizontalVelocity * elapsed >> 8;
                        int deltaY = verticalVelocity * elapsed >> 8;
                        objects[objectIndex].x += deltaX;
                        if (state[33] == 0 || deltaY < 0) {
                            // Larger y is lower on screen, so a positive vertical velocity moves
                            // the object up.
                            objects[objectIndex].y -= deltaY;
                        }
                        int screenX = objects[objectIndex].x >> 8;
                        int screenY = objects[objectIndex].y >> 8;
                        int spriteAngle;
                        // The shift and divide turn an 8.8 heading into whole degrees over ten, so
                        // 95 degrees (24320) gives sprite frame 180 + 9 = 189.
                        int spriteWidth = GameData.spriteWidth(spriteAngle = 180 + ((state[23] << 8) / 2560 >> 8));
                        int spriteHeight = GameData.spriteHeight(spriteAngle);
                        int left = screenX - spriteWidth / 2;
                        int bottom;
                        // crash when the sprite's bottom corners reach the ground
                        if ((bottom = screenY + spriteHeight / 2) > getHeightAt(left) || bottom > getHeightAt(left + spriteWidth)) {
                            state[94]++;
                            display.handleEvent(8);
                            executeAction(objectIndex, -1, 3);
                            executeAction(objectIndex, -1, 19);
                        }
                        if (state[51] > 0 && Constants.values[42] % 3 == 2 && screenX >= state[51]) {
                            state[109] = 0;
                            state[111] = 0;
                            state[110] = 0;
                            setObjectState(objectIndex, 14, -1, -1);
                            break;
                        }
                        // This uses the same right-hand limit where the camera stops scrolling,
                        // state[8] - 138.
                        if (screenX >= state[8] - 138) {
                            state[109] = 0;
                            state[111] = 0;
                            state[110] = 0;
                            setObjectState(objectIndex, 15, -1, -1);
                            break;
                        }
                        if (props[7] != 1 && props[7] != 9) {
                            break;
                        }
                        buildSpriteCells(objectIndex);
                        break;
                    }
                case 13:
                    // The slowdown is 30 raw units of speed per elapsed unit, and once the speed
                    // reaches zero the state switches to 19 before any further move.
                    if (state[22] > 0) {
                        state[22] -= elapsed * 30;
                        if (state[22] <= 0) {
                            state[0] = 19;
                            state[1] = 0;
                            break;
                        }
                    }
                    objects[objectIndex].x += state[22] * elapsed >> 8;
                    break;
                case 14:
                    {
                        if (props[29] >= 0) {
                            props[32]++;
                            if (props[32] >= GameData.pathLength(props[29])) {
                                props[29] = -1;
                                setObjectState(objectIndex, 13, -1, -1);
                                break;
                            }
                            objects[objectIndex].x = (props[30] << 8) + GameData.pathX(props[29], props[32]);
                            objects[objectIndex].y = (props[31] << 8) + GameData.pathY(props[29], props[32]);
                            executeAction(objectIndex, -1, GameData.pathAction(props[29], props[32]));
                            break;
                        }
                        if (state[22] > props[19] << 8) {
                            state[22] -= elapsed * 5;
                        }
                        // Index 62 is the 310 degree entry under the same 5 degree step, so this
                        // state always moves along one fixed heading.
                        int horizontalVelocity = state[22] * cosTable[62] >> 8;
                        int verticalVelocity = state[22] * sinTable[62] >> 8;
                        objects[objectIndex].x += horizontalVelocity * elapsed >> 8;
                        objects[objectIndex].y -= verticalVelocity * elapsed >> 8;
                        int screenX = objects[objectIndex].x >> 8;
                        // When the bottom edge (half of props[3] below y) reaches the ground, y is
                        // snapped so the bottom rests on the ground and the action in state[57]
                        // runs.
                        if ((objects[objectIndex].y >> 8) + props[3] / 2 >= getHeightAt(screenX)) {
                            objects[objectIndex].y = getHeightAt(screenX) - props[3] / 2 << 8;
                            executeAction(objectIndex, -1, state[57]);
                        }
                        break;
                    }
                case 15:
                    objects[objectIndex].x += state[22] * elapsed >> 8;
                    // The state ends only after the right edge state[8] is passed and state[110]
                    // has reached 21.
                    if (objects[objectIndex].x >= state[8] << 8 && state[110] >= 21) {
                        state[0] = 19;
                        state[1] = 0;
                    }
                    break;
                default:
                    break;
            }
            // keep the camera on the object, clamped to the level bounds
            state[10] = objects[objectIndex].x - (69) * 256;
            // The camera keeps the object 69 pixels from its left side and 117 pixels from its
            // top.
            state[11] = objects[objectIndex].y - (26) * 256 - (91) * 256;
            // Near the left edge the camera is pinned to 0, so it never takes a negative position.
            if (objects[objectIndex].x < (69) * 256 + 85) {
                state[10] = 0;
            } else if (objects[objectIndex].x > (state[8] - 138) << 8) {
                state[10] = (state[8] - 208) << 8;
            }
            if (objects[objectIndex].y > (state[9] - 91) << 8) {
                state[11] = (state[9] - 208) << 8;
            }
        } catch (Exception e) {
        }
    }

}
