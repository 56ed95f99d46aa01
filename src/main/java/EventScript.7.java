import javax.microedition.midlet.MIDlet;

/**
 * Screen state machine and game action handlers.
 */

public final class EventScript implements Drawable {

	// Game engine reference
	private SnoopyRedBaron game;

	// UI state
	private Constants display;
	private Camera menu;    // Current menu
	private TextLabel dialog;

	// Game state variables 
	private int[] state = new int[386];

	public static boolean initialized = false;
	
	private int[][][] cellMap;
    private GameObject[] objects; // Active game objects in current level
	private short[][] cellFlags;
	
	// Object templates - prototypes for spawning new objects
	private GameObject[] templates = new GameObject[85]; // Templates for object spawning
	private int[][] commandArgs;

	// UI control
	public static boolean paused = false;

	// Set active screen/menu and initialize contents
	private synchronized void setScreen(int screenType, boolean restoreCursor)
	{
		// Stays 1 while the screen is rebuilt. The catch below swallows every exception, so it
		// always drops back to 0.
		state[4] = 1;
		try {
			// Read before state[6] is overwritten, so restoring brings back the cursor saved on
			// the previous screen change, not the one just left.
			int previousCursor = state[6];
			if (menu != null)
				state[6] = menu.getCursor();
			state[7] = screenType;
			switch (screenType) {
				case -1: // Game screen (no menu)
					menu = null;
					dialog = null;
					System.gc();
					if (state[0] == 15) {
						display.showDialog(Resources.strings[175], Resources.strings[179]);
					}
					break;
				case 31: // Options menu
					dialog = null;
					String[] levelChoices = { Resources.strings[32], Resources.strings[34]};
					String[][] levelOptions = {
						{ Resources.strings[30], Resources.strings[32]}, 
						{ Resources.strings[34], Resources.strings[33]} 
					};
					menu = new Camera(Resources.strings[4], levelChoices, null, 1, 17);
					for (int j = 0; j < levelOptions.length; j++)
						menu.setItem(j, levelOptions[j], 0);
					// Item 0 becomes 0 when values[17] is set, and 1 when both values[17] and
					// values[18] are clear. Otherwise it keeps its initial value.
					if (Constants.values[17] != 0)
						menu.setItemValue(0, 0);
					if (Constants.values[18] == 0 && Constants.values[17] == 0)
						menu.setItemValue(0, 1);
					menu.setItemValue(1, Constants.values[19]);
					display.showDialog(Resources.strings[176], Resources.strings[177]);
					break;
				case 33: // Help menu
					String[] helpTopics = { Resources.strings[22], Resources.strings[23], Resources.strings[24], Resources.strings[25], Resources.strings[26], Resources.strings[28], Resources.strings[29] };
					menu = new Camera(Resources.strings[5], helpTopics, null, 1, 17);
					dialog = null;
					display.showDialog(Resources.strings[176], Resources.strings[177]);
					break;
				case 34: // Help topic text
					// The help menu's cursor must be read before menu is replaced below. The topic
					// list must keep the same order as in case 33.
					int helpTopicIndex = menu.getCursor();
					String[] helpTopicNames = { Resources.strings[22], Resources.strings[23], Resources.strings[24], Resources.strings[25], Resources.strings[26], Resources.strings[28], Resources.strings[29] };
					String[] helpTopicContent;
					// Content sets skip index 5, so topic 5 reads stringSets[6] and topic 6 reads
					// stringSets[7].
					if (helpTopicIndex >= 5)
						helpTopicContent = Resources.stringSets[helpTopicIndex + 1];
					else
						helpTopicContent = Resources.stringSets[helpTopicIndex];
					try {
						if (helpTopicNames[helpTopicIndex].equals(Resources.strings[29])) {
							String appVersion = ((MIDlet)game).getAppProperty("MIDlet-Version");
							if(appVersion != null)
								for (int j = 0; j < helpTopicContent.length; j++)
									helpTopicContent[j] = Resources.replaceTag(helpTopicContent[j], "SET_VERSION_STRING", appVersion);
							appVersion = ((MIDlet)game).getAppProperty("Internal-Version");
							if (appVersion != null)
								helpTopicContent[helpTopicContent.length-1] = "<BR><BR>" + appVersion;
						}
					}
					catch (Exception e) {}
					menu = new Camera(Resources.strings[9], null, null, 0, 17);
					menu.setContent(helpTopicNames[helpTopicIndex], helpTopicContent);
					dialog = null;
					display.showDialog(null, Resources.strings[177]);
					break;
				case 35: // Menu with options and help entries
					display.showScreen(-1);
					String[] levelSelectOptions = {
						Resources.strings[11],
						Resources.strings[12],
						Resources.strings[4],
						Resources.strings[5],
						Resources.strings[15]
					};
					dialog = null;
					menu = new Camera(Resources.strings[14], levelSelectOptions, null, 1, 17);
					display.showDialog(Resources.strings[176], null);
					break;
				case 36: // Text dialog
					menu = null;
					dialog = new TextLabel(Resources.strings[127]);
					display.showDialog(Resources.strings[180], Resources.strings[181]);
					break;
				case 40: // Game stats menu
					display.showScreen(-1);
					int targetItems = 0;
					for (int j = 0; j < 3; j++)
						targetItems += Constants.values[86 + Constants.values[43] * 3 + j];
					String[] statsInfo = {
						new StringBuffer().append(Resources.strings[18]).append(Integer.toString(Constants.values[43] + 1)).append("  ").append(Resources.strings[19]).append(Integer.toString(1 + Constants.values[42]%3)).toString(),
						new StringBuffer().append(Resources.strings[55]).append(Integer.toString(state[18] + Constants.values[41])).toString(),
						Resources.strings[56],
						Integer.toString(Constants.values[110 + Constants.values[43]]),
						Resources.strings[57],
						new StringBuffer().append(Integer.toString(state[49] + Constants.values[44])).append("/").append(Integer.toString(targetItems)).toString()
					};
					dialog = null;
					menu = new Camera(Resources.strings[54], statsInfo, null, 1, 17);
					menu.setWrapping(false);
					display.showDialog(null, Resources.strings[178]);
					break;
				case 44: // Level summary screen
					String unitName = Resources.labels[29 + Constants.values[43]];
					String[] unitStats = {unitName,
						"",
						new StringBuffer().append(Resources.strings[134]).append(Integer.toString(Constants.values[110 + Constants.values[43]])).toString(),
						Resources.strings[135],
						Resources.strings[136],
						Resources.strings[137],
						Resources.strings[138],
						Resources.strings[139],
						"",
						Resources.strings[140],
						Resources.strings[141]
					};
					menu = new Camera(new StringBuffer().append(Resources.strings[18]).append(Constants.values[43]+1).toString(), unitStats, null, 1, 20);
					menu.setWrapping(false);
					dialog = null;
					display.showDialog(Resources.strings[182], null);
					break;
				case 45: // Pause/game over menu
					String[] pauseOptions = { Resources.strings[38], Resources.strings[13], Resources.strings[37] };
					dialog = null;
					menu = new Camera(Resources.strings[36], pauseOptions, null, 1, 3);
					display.showDialog(Resources.strings[176], null);
					break;
				case 54:
					String[] difficultyOptions = { Resources.strings[52], Resources.strings[53] };
					menu = new Camera(Resources.strings[148], difficultyOptions, null, 1, 17);
					menu.setCursor(1);
					display.showDialog(Resources.strings[176], Resources.strings[177]);
					break;
			}
			// Applied after every case, so a restored cursor overrides the default set in case 54.
			if (restoreCursor && menu != null)
				menu.setCursor(previousCursor);
		}
		catch (Exception e)
		{
		}
		state[4] = 0;
	}

	// Execute game action with object context and parameters
	private void executeAction(int actorIndex, int targetIndex, int actionParam)
	{		
		if (actionParam == 0) return;	
		// Any exception ends the action silently, keeping the writes made before it.
		try {
			
			// The screen bit is tested first, so a value with both 0x1000 and 0x2000 set only
			// switches screen. The low 12 bits are the screen id.
			if ((actionParam & 0x1000) != 0) {
				display.showScreen(actionParam & 0xFFF);
				return;
			}
			
			// A script starts only when the actor has none running (props[29] == -1). Otherwise
			// the value falls to the switch, where no case matches a value this large, and nothing
			// happens.
			if ((actionParam & 0x2000) != 0 && objects[actorIndex].props[29] == -1) {
				objects[actorIndex].props[29] = (short)(actionParam & 0x1FFF); // extract script ID
				objects[actorIndex].props[32] = 0;
				if (targetIndex >= 0) {
					// Positions are 8.8 fixed point and the shift keeps whole units only, e.g. x
					// 0x1280 stores 18.
					objects[actorIndex].props[30] = (short)(objects[targetIndex].x >> 8);  // default to target position
					objects[actorIndex].props[31] = (short)(objects[targetIndex].y >> 8);
				} else {
					objects[actorIndex].props[30] = (short)(objects[actorIndex].x >> 8);  // default to own position
					objects[actorIndex].props[31] = (short)(objects[actorIndex].y >> 8);
				}
				// The script's first entry runs with no target before the speed is set, so
				// anything it writes to state[22] is overwritten on the next line.
				executeAction(actorIndex, -1, Resources.lookup(actionParam & 0x1FFF, 0));
				state[22] = Resources.lookup(objects[actorIndex].props[29]) << 8; // speed
				state[34] = 0;
				state[20] = 1;
				return;
			}
		
			switch (actionParam) {
				case 1: // hit target
					// Points are the target's value times the combo counter state[19].
					int hitScore = objects[targetIndex].props[17] * state[19];
					state[18] += hitScore;
					switch (objects[targetIndex].props[1]) {
						case 0: 
						case 1: 
						case 2:
							setObjectState(targetIndex, 3, 0, objects[targetIndex].props[18]);
							state[76]++;
							state[82] += hitScore;
							break;
						case 3: 
						case 4:
							setObjectState(targetIndex, 3, 0, objects[targetIndex].props[18]);
							state[77]++;
							state[83] += hitScore;
							break;
						case 5:
							setObjectState(targetIndex, 3, 0, objects[targetIndex].props[18]);
							state[80]++;
							break;
						case 6:
						case 7:
						case 8:
						case 9:
							setObjectState(targetIndex, 2, 5, objects[targetIndex].props[18]);
							state[79]++;
							state[85] += hitScore;
							break;
						case 10: // no hit counter
							setObjectState(targetIndex, 3, 0, objects[targetIndex].props[18]);
							break;
						case 25:
							state[81]++;
							setObjectState(targetIndex, 3, 0, objects[targetIndex].props[18]);
							break;
						case 43:
							setObjectState(targetIndex, 3, 0, objects[targetIndex].props[18]);
							// This type skips clearing its cell flag below. Types not listed get
							// no state change but still clear it.
							return;
					}				
					cellFlags[objects[targetIndex].props[16]][3] = -1;
					break;
				case 2: // get equipment
					state[49]++;
					break;
				case 3: // move forward and exit
					// With a target, the exit happens only for an actor in state 1. Without a
					// target, it happens regardless of state.
					if (objects[actorIndex].props[7] != 1 && targetIndex >= 0) break;

					// The speed drop is floored at props[19] whole units, e.g. props[19] = 4 gives
					// a floor of 1024.
					state[22] -= objects[actorIndex].props[19]*state[39];
					state[23] = 15360;
					state[29] = 0;
					state[20] = 1;
					state[24] = 0;
					state[26] = 0;
					if (state[22] < (objects[actorIndex].props[19]<<8))
						state[22] = (objects[actorIndex].props[19]<<8);
					if (state[49] > 0 && objects[actorIndex].props[7] == 1) {						
						int obj;	
						if ((obj = spawnObject(33, -1, objects[actorIndex].x, objects[actorIndex].y)) >= 0) {							
							setObjectState(obj, 1, 0, objects[obj].props[17]);
							objects[obj].props[18] = -1;
							objects[obj].props[19] = templates[33].props[19];
							objects[obj].props[20] = templates[33].props[20];
						}
						state[49]--;
					}							
					if (targetIndex >= 0)
						setObjectState(targetIndex, 2, 1, objects[targetIndex].props[17]);
					
					// Actors already in state 9 or 10 keep their state.
					if (objects[actorIndex].props[7] != 9 && objects[actorIndex].props[7] != 10)
						setObjectState(actorIndex, 10, 9, 1000);

					state[95]++; // # times exited the game					
					// Reset runs before screen 8 is shown, in every exit case.
					Constants.reset();
					display.showScreen(8);
					break;
				case 4: // ground targets, fast movement and exit
					if (objects[actorIndex].props[7] != 1) break;
					state[22] -= objects[actorIndex].props[19]*state[39];
					state[23] = 76800;
					state[29] = 0;
					state[20] = 1;
					state[24] = 0;
					state[26] = 0;
					if (state[22] < (objects[actorIndex].props[19]<<8))
						state[22] = (objects[actorIndex].props[19]<<8);
					if (state[49] > 0 && objects[actorIndex].props[7] == 1) {						
						int obj;							
						if ((obj = spawnObject(33, -1, objects[actorIndex].x, objects[actorIndex].y)) >= 0) {
							setObjectState(obj, 1, 0, objects[obj].props[17]);
							objects[obj].props[18] = -1;
							objects[obj].props[19] = templates[33].props[19];
							objects[obj].props[20] = templates[33].props[20];
						}
						state[49]--;
					}					
					if (targetIndex >= 0) {
						setObjectState(targetIndex, 2, 1, objects[targetIndex].props[17]);
					}
					setObjectState(actorIndex, 11, 9, 1000);
					state[95]++; // # times exited the game
					Constants.reset();
					display.showScreen(8);
					break;
				case 5: // air to ground targets, fast movement and exit
					if (objects[actorIndex].props[7] != 1) break;
					state[22] -= objects[actorIndex].props[19]*state[39];
					state[23] = 76800;
					state[29] = 0;
					state[20] = 1;
					state[24] = 0;
					state[26] = 0;
					if (state[22] < (objects[actorIndex].props[19]<<8))
						state[22] = (objects[actorIndex].props[19]<<8);
					if (state[49] > 0 && objects[actorIndex].props[7] == 1) {						
						int obj;							
						if ((obj = spawnObject(33, -1, objects[actorIndex].x, objects[actorIndex].y)) >= 0) {
							setObjectState(obj, 1, 0, objects[obj].props[17]);
							objects[obj].props[18] = -1;
							objects[obj].props[19] = templates[33].props[19];
							objects[obj].props[20] = templates[33].props[20];
						}
						state[49]--;
					}
					int spawned = spawnObject(34, -1, objects[actorIndex].x, objects[actorIndex].y);
					if (spawned >= 0) {
						setObjectState(spawned, 1, 0, objects[spawned].props[17]);
						objects[spawned].props[18] = -1;
					}
					setObjectState(actorIndex, 12, 9, 1000);
					state[95]++; // # times exited the game
					Constants.reset();
					display.showScreen(8);
					break;
				case 6: // bombing exercise, fast movement and exit
					if (objects[actorIndex].props[7] != 1) break;
					state[22] -= objects[actorIndex].props[19]*state[39];
					state[23] = (76800);
					state[29] = 0;
					state[20] = 1;
					state[24] = 0;
					state[26] = 0;
					if (state[22] < (objects[actorIndex].props[19]<<8))
						state[22] = (objects[actorIndex].props[19]<<8);
					// Each bomb spends one of state[49]. The first lands at the target, the second
					// has props[19] zeroed and the third has props[20] zeroed.
					if (state[49] > 0) {
						int obj;	
						if ((obj = spawnObject(33, -1, objects[targetIndex].x, objects[targetIndex].y)) >= 0) {
							setObjectState(obj, 1, 0, objects[obj].props[17]);
							objects[obj].props[18] = -1;
							objects[obj].props[19] = templates[33].props[19];
							objects[obj].props[20] = templates[33].props[20];
						}
						state[49]--;
					}
					if (state[49] > 0) {
						int obj;	
						if ((obj = spawnObject(33, -1, objects[actorIndex].x, objects[actorIndex].y)) >= 0) {
							setObjectState(obj, 1, 0, objects[obj].props[17]);
							objects[obj].props[18] = -1;
							objects[obj].props[19] = 0;
							objects[obj].props[20] = templates[33].props[20];
						}
						state[49]--;
					}
					if (state[49] > 0) {
						int obj;	
						if ((obj = spawnObject(33, -1, objects[actorIndex].x, objects[actorIndex].y)) >= 0) {
							setObjectState(obj, 1, 0, objects[obj].props[17]);
							objects[obj].props[18] = -1;
							objects[obj].props[19] = templates[33].props[19];
							objects[obj].props[20] = 0;
						}
						state[49]--;
					}					
					if (targetIndex >= 0) {
						setObjectState(targetIndex, 2, 1, objects[targetIndex].props[17]);
					}					
					setObjectState(actorIndex, 11, 9, 1000);
					state[95]++; // # times exited the game
					state[98]++;
					Constants.reset();
					display.showScreen(8);
					break;
				case 7: // exit level
					state[33] = 1;
					break;
				case 8: // left
					if (state[29] != 0) break;
					int change = 0;
					// state[23] is a heading in 1/256 steps that wraps at 92160 (360<<8). The up
					// and right cases keep it within 0..60 or 300..360, so this branch eases it
					// back toward 0 from whichever side it is on. It clamps at 0, or wraps 360
					// round to 0.
					if (state[23]>>8 < 180) {
						state[23] -= 12*objects[targetIndex].props[17];
						if (state[23] < 0)
							state[23] = 0;
					} else {
						state[23] += 12*objects[targetIndex].props[17];
						if (state[23] >= 92160) {
							state[23] = 0;
						}
					}
					state[22] += 12*objects[targetIndex].props[18];
					// Dividing the whole heading by 5 picks one of 72 table entries, e.g. heading
					// 15360 (60) reads cosTable[12]. The product is then shifted back down by 8.
					change = (12*objects[targetIndex].props[18]*cosTable[(state[23]>>8)/5])>>8;
			
					state[22] += change;
					// state[97] keeps the highest whole-unit value state[22] has reached.
					if (state[22]>>8 >= state[97])
						state[97] = state[22]>>8;

					objects[actorIndex].x += (12*objects[targetIndex].props[19])>>8;
					break;
				
				case 9: // right
					if (state[29] != 0) break;
					change = 0;					
					state[23] += 12*objects[targetIndex].props[17];
					// Headings that land strictly between 60 and 180 snap to 60, so turning this
					// way never passes 60.
					if (state[23] < 46080 && state[23] > 15360) {
						state[23] = 15360;
					} else if (state[23] >= 92160) {
						state[23] -= 92160;
					}

					change = (12*objects[targetIndex].props[18]*sinTable[(state[23]>>8)/5])>>8;
					state[22] += change;
					if (state[22]>>8 >= state[97])
						state[97] = state[22]>>8;

					objects[actorIndex].y -= (12*objects[targetIndex].props[19])>>8;
					break;
				
				case 10: // up
					if (state[29] != 0) break;
					change = 0;
					state[23] -= 12*objects[targetIndex].props[17];
					// Headings strictly between 180 and 300 snap to 300, the mirror of the limit
					// in the right case.
					if (state[23] > 46080 && state[23] < 76800) {
						state[23] = 76800;
					} else if(state[23] < 0) {
						state[23] += 92160;
					}
					change =  (12*objects[targetIndex].props[18]*sinTable[(state[23]>>8)/5])>>8;
					state[22] -= change;
					if (state[22]>>8 >= state[97])
						state[97] = state[22]>>8;
					objects[actorIndex].y += (12*objects[targetIndex].props[19])>>8;
					break;
				
				case 11: // create island and drop resources
					// The whole-unit value is doubled and divided by values[37], e.g. state[22]
					// 0x1400 (20) with values[37] 4 gives 10. Reaching props[17] adds 3.
					int duration = ((state[22]>>8)<<1)/Constants.values[37];
					if (state[22]>>8 >= objects[actorIndex].props[17])
						duration += 3;
					int obj;	
					if ((obj = spawnObject(35, -1, objects[targetIndex].x, objects[targetIndex].y)) >= 0) { 
						// The sprite choice and the digit in props[24] use the value before the
						// combo multiplier. Only its ones digit is shown, e.g. 23 shows 3.
						if (duration >= 20) {
							if (state[106] == 1) {
								objects[obj].props[23] = 4148;
							}else
								objects[obj].props[23] = 4135;
						} else {
							if (state[106] == 1) {
								objects[obj].props[23] = 4147;
							}else
								objects[obj].props[23] = 4134;
						}
						if (state[106] == 1) {
							objects[obj].props[24] = (short)(53+duration%10 | 0x1000);
						}else
							objects[obj].props[24] = (short)(40+duration%10 | 0x1000);
						setObjectState(obj, 1, 0, objects[obj].props[17]);
						objects[obj].props[18] = -1;
					}
					// state[19] multiplies points here, in case 1 and in case 14.
					duration = duration*state[19]; //combo							
					state[18] += duration;
					state[87] += duration;
					break;

				case 12: // machine gun fire
					// The combo counter rises before the sprite is chosen. Counts of 3 and 4 pick
					// sprites 110 and 111; any other count uses 109.
					state[19]++;
					spawnObject(36, -1, objects[actorIndex].x, objects[actorIndex].y);
					// The new object's index is read from state[252], not from spawnObject's
					// return value.
					obj = state[252];
					setObjectState(obj, 1, 0, objects[obj].props[17]);
					objects[obj].props[18] = (short)actorIndex;
					state[37] = objects[obj].props[17];	

					obj = spawnObject(49, -1, objects[actorIndex].x, objects[actorIndex].y);
					if (state[19] == 4) 
						objects[obj].props[23] = 111;
					else if (state[19] == 3)
						objects[obj].props[23] = 110;
					else
						objects[obj].props[23] = 109;
					setObjectState(obj, 1, 0, objects[obj].props[17]);
					objects[obj].props[18] = -1;
					break;
				
				case 13: // missile sight fire					
					spawnObject(37, -1, objects[actorIndex].x, objects[actorIndex].y);

					obj = state[253];
					setObjectState(obj, 1, 0, objects[obj].props[17]);
					objects[obj].props[18] = (short)actorIndex;
					state[38] = objects[obj].props[17];	
					break;
				
				case 14: // explode
					duration = 20*state[19]; //combo
					state[18] += duration;
					state[84] += duration;
					state[78]++;
					targetIndex = state[237];
					// Centres the explosion on the object at state[237]: width and height in whole
					// units are turned into fixed point and halved, e.g. width 16 adds 2048.
					spawnObject(42, -1, objects[targetIndex].x+(objects[targetIndex].props[2]<<8)/2, objects[targetIndex].y+(objects[targetIndex].props[3]<<8)/2);
					break;

				case 15:
					setObjectState(state[237], 8, -1, -1);	
					break;
				case 16:
					setObjectState(state[237], 1, -1, -1);	
					break;

				case 17: // deactivate target
					setObjectState(targetIndex, 0, -1, -1);
					break;
				case 18: // explode 2
					obj = spawnObject(45, -1, objects[actorIndex].x, objects[actorIndex].y);
					setObjectState(obj, 1, 0, objects[obj].props[17]);
					break;
				case 19: // explode 3
					if ((obj =  spawnObject(47, -1, objects[actorIndex].x, objects[actorIndex].y+((objects[actorIndex].props[3]/2)<<8))) >= 0) {
						setObjectState(obj, 1, 0, objects[obj].props[17]);
						objects[obj].props[18] = -1;
					}
					break;
				case 20: // double explode
					obj = spawnObject(46, -1, objects[actorIndex].x, objects[actorIndex].y);
					setObjectState(obj, 1, 0, objects[obj].props[17]);
					// Only positive indexes get the second explosion; index 0 does not.
					if (targetIndex >0) {
						obj = spawnObject(46, -1, objects[targetIndex].x, objects[targetIndex].y);
						setObjectState(obj, 1, 0, objects[obj].props[17]);				
					}
					break;


				case 21: // explosion
					if (targetIndex >= 0) {							
						obj = spawnObject(50, -1, objects[targetIndex].x, objects[targetIndex].y);
					}else 
						obj = spawnObject(50, -1, objects[actorIndex].x, objects[actorIndex].y);
					if (obj >= 0) {
						setObjectState(obj, 1, 0, objects[obj].props[17]);
						objects[obj].props[18] = -1;
					}		
					break;
				case 22: // wave surface				

					setObjectState(state[278], 1, -1, -1);
					objects[state[278]].props[23] = 4501;
					buildSpriteCells(state[278]);
					break;
				case 23: // wave air

					setObjectState(state[278], 1, -1, -1);
					objects[state[278]].props[23] = 4501;
					buildSpriteCells(state[278]);
					break;
				case 24: // sub surface				

					setObjectState(state[278], 1, -1, -1);
					objects[state[278]].props[23] = 4502;
					objects[state[278]].props[24] = -1;
					buildSpriteCells(state[278]);
					break;

				case 25: // sub up				

					setObjectState(state[278], 1, -1, -1);
					objects[state[278]].props[23] = 107;
					objects[state[278]].props[24] = -1;
					buildSpriteCells(state[278]);
					break;
				case 26: // add random ships			
					// The heading is reset to 300 before the sprite fields change.
					state[23] = 76800;
					objects[actorIndex].props[23] = 7;
					objects[actorIndex].props[24] = 9;
					objects[actorIndex].props[25] = 4428;
					break;					
				case 27: // clear dynamic sprites ships				
					state[23] = 76800;
					objects[actorIndex].props[23] = 7;
					objects[actorIndex].props[24] = 9;
					objects[actorIndex].props[25] = -1;
					break;					
				case 28: // add planes					
					obj = state[290];
					state[23] = 76800;
					objects[actorIndex].props[23] = 6;
					objects[actorIndex].props[24] = 9;
					objects[actorIndex].props[25] = -1;
					objects[obj].props[23] = 2;
					objects[obj].props[24] = -1;
					buildSpriteCells(obj);
					break;
				case 29: // clear dynamic sprites planes				
					state[23] = 76800;
					objects[actorIndex].props[23] = 6;
					objects[actorIndex].props[24] = 9;
					objects[actorIndex].props[25] = -1;
					break;	
				case 31: // clear
					obj = state[297];
					setObjectState(obj, 1, -1, -1);
					objects[obj].props[23] = 50;
					buildSpriteCells(obj);
					break;		
				case 32: // heavy cloud middle
					obj = state[297];
					setObjectState(obj, 1, -1, -1);
					objects[obj].props[23] = 51;
					buildSpriteCells(obj);
					break;

				case 33: // heavy rain start
					obj = state[297];
					setObjectState(obj, 1, -1, -1);
					objects[obj].props[23] = 52;
					buildSpriteCells(obj);					
					break;

				case 34: // heavy rain middle
					obj = state[297];
					setObjectState(obj, 1, -1, -1);
					objects[obj].props[23] = 53;
					buildSpriteCells(obj);
					break;
				case 35: // tilting ship start
					obj = state[289];
					setObjectState(obj, 1, -1, -1);
					objects[obj].props[23] = 78;
					buildSpriteCells(obj);
					break;

				case 36: // tilting ship middle
					obj = state[289];
					setObjectState(obj, 0, -1, -1);
					break;

				case 37: // ice middle
					obj = state[289];
					setObjectState(obj, 1, -1, -1);
					objects[obj].props[23] = 4532;
					buildSpriteCells(obj);
					break;

				case 38: // lava middle
					obj = state[289];
					setObjectState(obj, 1, -1, -1);
					objects[obj].props[23] = 4533;
					buildSpriteCells(obj);
					break;
			}			
		} catch (Exception e){
		}
	}

}
