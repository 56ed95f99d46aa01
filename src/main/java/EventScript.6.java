public final class EventScript implements Drawable {
	private SnoopyRedBaron game;
	private Constants display;
	private Camera menu;
	private TextLabel dialog;
	private int[] state = new int[386];
	private int[] offsetTable;
	private GameObject[] objects;
	// key sequences that trigger the cheats
	private final int[][] layerParams = {{256, 131072, 131072, 256, 2048}, {256, 131072, 131072, 256, 4096},
			{256, 131072, 131072, 256, 8192}, {256, 131072, 131072, 256, 16384}, {256, 131072, 131072, 256, 32768},
			{256, 131072, 131072, 256, 65536}, {256, 131072, 131072, 256, 131072}};
	private short[][] cellFlags;
	// how far each cheat sequence has been typed
	private int[] counters = new int[7];
	public static boolean initialized = false;
	public static boolean paused = false;
	
	/**
	 * Handles one input event: 'keys' holds newly pressed key bits and 'repeated' the bits still
	 * held. Cheat sequences are matched on every call, even while state[4] blocks the rest.
	 */
	private synchronized void handleInput(int keys, int repeated) {
		if(keys != 0) {
			for(int i = 0; i < 7; i++) {
				// All seven sequences share their first four keys, so 256, 131072, 131072, 256
				// advances every counter together and only the fifth key picks the cheat. A
				// mismatching key resets a counter to 0 without being tried as a new first key.
				if(layerParams[i][counters[i]] == keys) {
					EventScript.paused = true;
					counters[i]++;
					// Resetting on completion keeps counters[i] below the sequence length, so the
					// lookup above stays in range.
					if(counters[i] == layerParams[i].length) {
						counters[i] = 0;
						switch(i) {
							case 0:
								for(int j = 0; j < cellFlags.length; j++) {
									switch(cellFlags[j][0]) {
										case 0:
										case 1:
										case 2:
										// Marking the cell -1 makes repeated use of this cheat
										// count each cell only once in state[76] and state[49].
										if(cellFlags[j][3] != -1) {
											state[76]++;
											state[49]++;
											cellFlags[j][3] = -1;
										}
										break;
									}
								}
								for(int j = objects.length - 1; j >= 0; j--) {
									switch (objects[j].props[1]) {
									case 0:
									case 1:
									case 2:
										setObjectState(j, 3,
											      0, objects[j].props[18]);
										break;
									}
								}
							break;
							case 1:
								// Positions are stored scaled by 256; for example state[8] = 200
								// gives (200 - 138) << 8 = 15872.
								objects[state[248]].posX = (state[8] - 138) << 8;
							break;
							case 2:
								for(int j = 0; j < cellFlags.length; j++) {
									switch(cellFlags[j][0]) {
										case 3:
										case 4:
											state[77]++;
											cellFlags[j][3] = -1;
										break;
									}
								}
								for(int j = objects.length - 1; j >= 0; j--) {
									switch (objects[j].props[1]) {
									case 3:
									case 4:
										setObjectState(j, 3, 
										      0, objects[j].props[18]);
										break;
									}
								}
							break;
							case 3:
								for(int j = 0; j < cellFlags.length; j++) {
									switch(cellFlags[j][0]) {
										case 5:
											state[80]++;
											cellFlags[j][3] = -1;
										break;
									}
								}
								for(int j = objects.length - 1; j >= 0; j--) {
									switch (objects[j].props[1]) {
									case 5:
										setObjectState(j, 3,
										      0, objects[j].props[18]);
										break;
									}
								}
							break;
							case 4:
								for(int j = 0; j < cellFlags.length; j++) {
									switch(cellFlags[j][0]) {
										case 6:
										case 7:
										case 8:
										case 9:
											state[79]++;
											cellFlags[j][3] = -1;
										break;
									}
								}
								for(int j = objects.length - 1; j >= 0; j--) {
									switch (objects[j].props[1]) {
									case 6:
									case 7:
									case 8:
									case 9:
										setObjectState(j, 2,
										      5, objects[j].props[18]);
										break;
									}
								}
							break;
							case 5:
								for(int j = 0; j < cellFlags.length; j++) {
									switch(cellFlags[j][0]) {
										case 25:
											state[81]++;
											cellFlags[j][3] = -1;
										break;
									}
								}
								for(int j = objects.length - 1; j >= 0; j--) {
									switch (objects[j].props[1]) {
									case 25:
										setObjectState(j, 3,
										      0, objects[j].props[18]);
										break;
									}
								}
							break;
							case 6:
								for(int j = 0; j < cellFlags.length; j++) {
									switch(cellFlags[j][0]) {
										case 5:
											state[80]++;
											cellFlags[j][3] = -1;
										break;
										case 6:
										case 7:
										case 8:
										case 9:
											state[79]++;
											cellFlags[j][3] = -1;
										break;
										case 25:
											state[81]++;
											cellFlags[j][3] = -1;
										break;
									}
								}
								for(int j = objects.length - 1; j >= 0; j--) {
									switch (objects[j].props[1]) {
									case 5:
									case 25:
										setObjectState(j, 3,
										      0, objects[j].props[18]);
										break;
									case 6:
									case 7:
									case 8:
									case 9:
										setObjectState(j, 2,
										      5, objects[j].props[18]);
										break;
									}
								}
							break;
						}
					}
				} else {
					counters[i] = 0;
				}
			}
		}
		// Any exception below is swallowed, so a step that throws leaves the steps after it undone
		// without notice.
		try {
			if (state[4] != 0) {
				return;
			}
			// flags[20] remembers which of flags 17 and 18 was last on (it holds the index 17 or
			// 18). Switching on restores that one, or flag 17 if none was recorded yet.
			if ((keys & 0x40000) != 0) {
				if ((Constants.flags[17] == 0)
					&& (Constants.flags[18] == 0)) {
					if(Constants.flags[20] == 0) {
						Constants.flags[17] = 1;
					} else {
						Constants.flags[Constants.flags[20]] = 1;
					}
					
					if ((state[0] == 15)
							&& (state[7] == -1)
							&& (Constants.flags[18] != 0)) {
						 display.show(15);
					} else if (state[0] == 12) {
						display.show(21);
					} else if (state[0] == 13) {
						display.show(22);
					}
					if (state[7] == 31) {
						if (Constants.flags[17] != 0) {
							menu.setOption(0, 0);
						}
						if (Constants.flags[18] == 0 && Constants.flags[17] == 0) {
							menu.setOption(0, 1);
						}
					}
					
				} else {
					if(Constants.flags[18] != 0) {
						Constants.flags[20] = 18;
					} else if(Constants.flags[17] != 0) {
						Constants.flags[20] = 17;
					}
					display.show(-1);
					Constants.flags[17] = 0;
					Constants.flags[18] = 0;
					if (state[7] == 31) {
						menu.setOption(0, 1);
					}
				}
				display.load("redGMD");
				return;
			}
			if ((keys & 0x80000) != 0) {
				// Toggles flag 19 and persists it at once. On screen 31 the last menu option
				// mirrors it.
				Constants.flags[19] = Constants.flags[19] == 0 ? 1 : 0;
				Constants.save();
				if (state[7] == 31) {
					menu.setOption(menu.count() - 1,
							Constants.flags[19]);
				}
				display.load("redGMD");
				return;
			}
			if (menu != null) {
				// A negative state[5] delays auto-repeat. Each held call counts it up by one, and
				// repeat scrolling starts only once it reaches zero, after which it is reset to 0.
				if (keys == 2 || (repeated == 2 && menu.isBusy() && state[5]++ >= 0)) {
					state[5] = 0;
					menu.scroll(1);
				} else if (keys == 1 || (repeated == 1 && menu.isBusy() && state[5]++ >= 0)) {
					state[5] = 0;
					menu.scroll(-1);
				} else if (keys == 4) {
					menu.changeOption(-1);
					if (state[7] == 31) {
						int ind = menu.current();
						// Option value 0 turns flag 17 on and any other value turns both flags
						// off. flags[20] changes only while a flag is on, so switching off keeps
						// the last remembered index.
						if(ind == 0) {
							if(menu.valueAt(0) == 0) {
								Constants.flags[17] = 1;
								Constants.flags[18] = 0;
							} else {
								Constants.flags[17] = 0;
								Constants.flags[18] = 0;
							}
							if(Constants.flags[18] != 0) {
								Constants.flags[20] = 18;
							} else if(Constants.flags[17] != 0) {
								Constants.flags[20] = 17;
							}
						} else if(ind == 1) {
							Constants.flags[19] ^= 1;
							Constants.save();
						}
						display.load("redGMD");
					}
				} else if (keys == 8) {
					menu.changeOption(1);
					if (state[7] == 31) {
						int ind = menu.current();
						if(ind == 0) {
							if(menu.valueAt(0) == 0) {
								Constants.flags[17] = 1;
								Constants.flags[18] = 0;
							} else {
								Constants.flags[17] = 0;
								Constants.flags[18] = 0;
							}
							if(Constants.flags[18] != 0) {
								Constants.flags[20] = 18;
							} else if(Constants.flags[17] != 0) {
								Constants.flags[20] = 17;
							}
						} else if(ind == 1) {
							Constants.flags[19] ^= 1;
							Constants.save();
						}
						display.load("redGMD");
					}
				}
			}
			switch (state[7]) {
			case -1:
				switch(state[0]) {
					case 12:
					if(state[7] == -1 && (keys & 0x30) != 0) {
						state[0] = 16;
						display.show(-1);
						display.show(null, null);
						reset();
						return;
					}
					break;
					case 13:
					if((keys & 0x30) != 0) {
						display.show(null, null);
						reset();
						// flags[43] stops at 7, so the threshold read here is always one of
						// flags[110] to flags[117].
						if(Constants.flags[44] >= Constants.flags[110 + Constants.flags[43]]) {
							if(Constants.flags[43] < 7)
								Constants.flags[43]++;
						}
						Constants.flags[48] = 0;
						Constants.flags[44] = 0;
						display.load("redGMD");
						display.show(-1);
						display.show(null, null);
						display.show(0, 18);
						return;
					}
					break;
					case 14:
					if((keys & 0x30) != 0) {
						if(Constants.flags[47] >= 0) {
							display.show(0, 9);
						} else {
							// Compares with twice flags[42]; for example flags[42] = 3 matches
							// flags[45] = 6.
							if(Constants.flags[45] == Constants.flags[42] << 1) {
								Constants.flags[45]++;
							} else {
								// Every third value of flags[42] (0, 3, 6, ...) goes to state 12.
								// Resource set 3 is released and the heap collected before set 2
								// is loaded.
								if(Constants.flags[42] % 3 == 0) {
									state[0] = 12;
									Resources.release(3);
									System.gc();
									try { Thread.sleep(100); } catch(Exception e) { }
									Resources.load(2);
									setScreen(-1, false);
								} else {
									state[0] = 16;
								}
							}
						}
						display.show(null, null);
						reset();
						return;
					}
					break;
					case 15:
					if((keys & 0x20) != 0) {
						setScreen(35, false);
						return;
					}
					if((keys & 0x40) != 0) {
						setScreen(40, false);
						return;
					}
					// no jump key pressed or held
					if((keys & 0x10) == 0 && (repeated & 0x10) == 0 && (keys & 0x2000) == 0 && (repeated & 0x2000) == 0) {
						state[21] = 0;
						if(state[26] == 0) {
							state[26] = 256;
						}
						if(state[29] == 0) {
							state[24] = 0;
							return;
						}
						break;
					}
					if(state[20] == 0 && ((keys & 0x10) != 0 || (keys & 0x2000) != 0)) {
						state[20] = 1;
					}
					if((keys & 0x10) != 0 || (keys & 0x2000) != 0) {
						// With state[36] at zero, the press only sets it to 250 and starts nothing
						// else.
						if(state[36] > 0) {
							if(state[29] != 0 && state[28] > 0) {
								state[28] = 0;
							} else if(state[29] == 0 && state[23] >> 8 >= 0 && state[23] >> 8 <= 60
									&& objects[state[248]].props[7] == 1) {
								state[29] = 1;
								state[96]++;
								state[28] = objects[state[248]].props[28] << 8;
								display.show(17);
							}
						} else {
							state[36] = 250;
						}
					}
					if(objects[state[248]].health <= 0) {
						state[33] = 1;
					}
					state[21] = 1;
					if(state[24] == 0) {
						state[24] = 256;
					}
					state[26] = 0;
					return;
					case 23:
					if(state[1] != 0) {
						if((keys & 1) != 0) {
							if(state[75] > 0) {
								state[75]--;
							}
						} else if((keys & 2) != 0) {
							// Keeps state[75] between 0 and state[99] - state[100]; for example 10
							// and 4 allow at most 6.
							if(state[75] + state[100] < state[99]) {
								state[75]++;
							}
						} else if((keys & 0x40) != 0) {
							state[1] = 2;
						}
					}
					break;
					case 24:
					if(state[1] != 0) {
						if((keys & 1) != 0) {
							if(state[75] > 0) {
								state[75]--;
							}
						} else if((keys & 2) != 0) {
							if(state[75] + state[100] < state[99]) {
								state[75]++;
							}
						} else if((keys & 0x40) != 0) {
							state[1] = 2;
						}
					}
					break;
				}
			break;
			case 31:
			// The confirm keys cycle the option forward exactly as the right key does above.
			if((keys & 0x20) != 0 || (keys & 0x10) != 0) {
				menu.changeOption(1);
				int ind = menu.current();
				if(ind == 0) {
					if(menu.valueAt(0) == 0) {
						Constants.flags[17] = 1;
						Constants.flags[18] = 0;
					} else {
						Constants.flags[17] = 0;
						Constants.flags[18] = 0;
					}
					if(Constants.flags[18] != 0) {
						Constants.flags[20] = 18;
					} else if(Constants.flags[17] != 0) {
						Constants.flags[20] = 17;
					}
					display.load("redGMD");
				} else if(ind == 1) {
					Constants.flags[19] ^= 1;
					Constants.save();
					display.load("redGMD");
				}
			}
			if((keys & 0x40) != 0) {
				setScreen(35, true);
			}
			break;
			case 33:
			if((keys & 0x20) != 0 || (keys & 0x10) != 0) {
				setScreen(34, false);
			} else if((keys & 0x40) != 0) {
				setScreen(35, false);
				// Entry 3 of screen 35 leads back to screen 33, so backing out lands on the entry
				// just left.
				menu.select(3);
			}
			break;
			case 34:
			if((keys & 0x40) != 0) {
				setScreen(33, true);
			}
			break;
			case 35:
			if((keys & 0x20) != 0 || (keys & 0x10) != 0) {
				// These indices must follow the order of the entries on screen 35.
				int ind = menu.current();
				if(ind == 0) {
					setScreen(-1, false);
				} else if(ind == 1) {
					setScreen(54, false);
				} else if(ind == 2) {
					setScreen(31, false);
				} else if(ind == 3) {
					setScreen(33, false);
				} else if(ind == 4) {
					setScreen(36, false);
				}
			} else if((keys & 0x40) != 0) {
				setScreen(-1, false);
				display.show(-3);
			}
			break;
			case 36:
			if((keys & 0x20) != 0 || (keys & 0x10) != 0) {
				// Uses the same every-third-value rule for flags[42] as state 14.
				if(Constants.flags[42] % 3 == 0) {
					Constants.flags[48] = 0;
					Constants.flags[44] = 0;
					display.load("redGMD");
				}
				setScreen(-1, false);
				display.show(null, null);
				display.show(0, 9);
				display.show(-1);
				display.show(null, null);
			} else if((keys & 0x40) != 0) {
				setScreen(35, true);
			}
			break;
			case 40:
			if((keys & 0x40) != 0) {
				setScreen(-1, false);
			}
			break;
			case 44:
			if((keys & 0x20) != 0 || (keys & 0x10) != 0) {
				setScreen(-1, false);
				if(Constants.flags[18] != 0) {
					display.show(15);
				}
			}
			break;
			case 45:
			if((keys & 0x20) != 0 || (keys & 0x10) != 0) {
				int ind = menu.current();
				if(ind == 0) {
					state[1] = 2;
					setScreen(-1, false);
				} else if(ind == 1) {
					state[0] = 23;
					state[1] = 0;
					setScreen(-1, false);
				} else if(ind == 2) {
					state[0] = 24;
					state[1] = 0;
					setScreen(-1, false);
				}
			}
			break;
			case 54:
			// Entry 0 confirms and clears state[49]. Entry 1 or the back key returns to screen 35.
			if(((keys & 0x20) != 0 || (keys & 0x10) != 0) && menu.current() == 0) {
				display.show(-1);
				state[49] = 0;
				display.load("redGMD");
				setScreen(-1, false);
				display.show(null, null);
				display.show(1, 16);
			} else if((keys & 0x40) != 0 || ((keys & 0x20) != 0 || (keys & 0x10) != 0) && menu.current() == 1) {
				setScreen(35, true);
			}
			break;
		}
		} catch(Exception e) { } 
	}
	
	/**
	 * State 15 with no open screen opens screen 40. Otherwise the value passed to display.show
	 * depends on flags[29].
	 */
	public final void onCancel() {
		try {
			if ((state[0] == 15) && (state[7] == -1)) {
				display.show(-1);
				setScreen(40, false);
			} else if((Constants.flags[29] == 21) || (Constants.flags[29] == 22)) {
				display.show(-1);
			} else {
				display.show(-2);
			}
		} catch(Exception e) { }
	}
	
	/**
	 * Reopens screen 40 for state 15 and re-shows the state 12 or 13 view while flag 17 or 18 is
	 * on.
	 */
	public final void refreshState() {
		try {
			if ((state[0] == 15) && (state[7] == -1)) {
				setScreen(40, false);
			}
			if (((Constants.flags[18] != 0) || (Constants.flags[17] != 0)) && (state[0] == 12)) {
				display.show(21);
			}
			if (((Constants.flags[18] != 0) || (Constants.flags[17] != 0)) && (state[0] == 13)) {
				display.show(22);
			}
		} catch(Exception e) { }
	}
}
