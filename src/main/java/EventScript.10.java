/**
 * Script-advance logic and queueing of text lines.
 */
public final class EventScript implements Drawable
{

	private SnoopyRedBaron midlet;
	private Screen display;
	private Scene scene;
	private int[] state = new int[386];
	public static boolean initialized;
	
	private int[][][] cellMap;
	private int[] effectSlots;
	private int[] offsetTable;
	private int[] labels;
	private String[] names;
	private GameObject[] objects;
	private int[][] commandArgs;
	private String[][] labels2 = new String[22][3];
	private int level=0;
	public static boolean paused;
	
	private int advanceScript()
	{
	try
	{
	if(state[123] == 0)
	{
		boolean flag = true;
		// A step may advance only when every command in it has its done flag (column 1) set.
		for(int n = 0; n < state[122]; n++)
			if(cellMap[state[120]][n][1] == 0)
				flag = false;

		short[] playerData;
		if((playerData = objects[state[277]].attrs)[19] >= 0)
		{
			// While the player animation is still playing, the step is held. When its last frame
			// is reached, the animation is cleared and the advance is forced.
			if(playerData[22] < Assets.animationLength(playerData[19]) - 1)
				flag = false;
			if(playerData[22] >= Assets.animationLength(playerData[19]) - 1)
			{
				playerData[19] = -1;
				playerData[22] = 0;
				flag = true;
				state[123] = 1;
			}
		} else
		if(state[125] == 0)
			flag = false;
		if(flag)
		{
			state[123] = 1;
			state[120]++;
		}
	}
		if(state[123] != 0)
		{
			// Returns 1 once the last step has finished, after resetting position, command count
			// and fade progress. Otherwise the method returns 0, including when any exception is
			// swallowed below.
			if(state[120] > state[121] - 1)
			{
				// all steps done: reset the script position
				state[124] = 0;
				state[122] = 0;
				state[120] = 0;
				return 1;
			}
			state[123] = 0;
			state[122] = 0;
			// prepare every command of the new step until the terminating 0
			for(int opcode = cellMap[state[120]][state[122]][0]; opcode != 0; opcode = cellMap[state[120]][++state[122]][0])
			{
				cellMap[state[120]][state[122]][1] = 0;
				switch(opcode)
				{
				case 3:
					cellMap[state[120]][state[122]][2] = cellMap[state[120]][state[122]][3];
					// An axis gets a velocity only when its target differs from the current value
					// in the bits above the low 8. Otherwise its velocity stays at its stored
					// value.
					if(cellMap[state[120]][state[122]][4] >> 8 != state[10] >> 8)
						cellMap[state[120]][state[122]][6] = 50 * ((cellMap[state[120]][state[122]][4] - state[10]) / cellMap[state[120]][state[122]][3]);
					if(cellMap[state[120]][state[122]][5] >> 8 != state[11] >> 8)
						cellMap[state[120]][state[122]][7] = 50 * ((cellMap[state[120]][state[122]][5] - state[11]) / cellMap[state[120]][state[122]][3]);
					break;

				case 6:
					cellMap[state[120]][state[122]][2] = cellMap[state[120]][state[122]][4];
					break;

				case 18:
					cellMap[state[120]][state[122]][2] = cellMap[state[120]][state[122]][3];
					break;

				case 13:
					cellMap[state[120]][state[122]][2] = cellMap[state[120]][state[122]][4];
					if(cellMap[state[120]][state[122]][5] != objects[state[216 + cellMap[state[120]][state[122]][3]]].x)
					{
						cellMap[state[120]][state[122]][7] = 50 * ((cellMap[state[120]][state[122]][5] - objects[state[216 + cellMap[state[120]][state[122]][3]]].x) / cellMap[state[120]][state[122]][4]);
						objects[state[216 + cellMap[state[120]][state[122]][3]]].attrs[17] = (short)cellMap[state[120]][state[122]][7];
					}
					if(cellMap[state[120]][state[122]][6] != objects[state[216 + cellMap[state[120]][state[122]][3]]].y)
					{
						cellMap[state[120]][state[122]][8] = 50 * ((cellMap[state[120]][state[122]][6] - objects[state[216 + cellMap[state[120]][state[122]][3]]].y) / cellMap[state[120]][state[122]][4]);
						objects[state[216 + cellMap[state[120]][state[122]][3]]].attrs[18] = (short)cellMap[state[120]][state[122]][8];
					}
					break;
				}
			}

			System.gc();
		}
		// Commands of a new step run in the same call that prepared them, because state[123] was
		// just cleared.
		for(int cmd = 0; cmd < state[122] && state[123] == 0; cmd++)
		{
			int index;
			if(cellMap[state[120]][cmd][1] != 1)
			{
				switch(cellMap[state[120]][cmd][0])
				{
				default:
					break;

				case 3:
					// Every call counts as 50 time units.
					cellMap[state[120]][cmd][2] -= 50;
					if(cellMap[state[120]][cmd][2] <= 0)
					{
						// The target is snapped only on an axis that was actually moving.
						if(cellMap[state[120]][cmd][6] != 0)
							state[10] = cellMap[state[120]][cmd][4];
						if(cellMap[state[120]][cmd][7] != 0)
							state[11] = cellMap[state[120]][cmd][5];
						cellMap[state[120]][cmd][1] = 1;
						break;
					}
					state[10] += cellMap[state[120]][cmd][6];
					state[11] += cellMap[state[120]][cmd][7];
					if(cellMap[state[120]][cmd][6] > 0)
					{
						if(state[10] > cellMap[state[120]][cmd][4])
							state[10] = cellMap[state[120]][cmd][4];
					} else
					if(cellMap[state[120]][cmd][6] < 0 && state[10] < cellMap[state[120]][cmd][4])
						state[10] = cellMap[state[120]][cmd][4];
					if(cellMap[state[120]][cmd][7] > 0)
					{
						if(state[11] > cellMap[state[120]][cmd][5])
							state[11] = cellMap[state[120]][cmd][5];
					} else
					if(cellMap[state[120]][cmd][7] < 0 && state[11] < cellMap[state[120]][cmd][5])
						state[11] = cellMap[state[120]][cmd][5];
					if(state[10] == cellMap[state[120]][cmd][4] && state[11] == cellMap[state[120]][cmd][5])
						cellMap[state[120]][cmd][1] = 1;
					break;

				case 1:
					state[10] = cellMap[state[120]][cmd][2];
					state[11] = cellMap[state[120]][cmd][3];

				// Case 1 falls through here, so a position set is also marked done in the same
				// tick.
				case 2:
					cellMap[state[120]][cmd][1] = 1;
					break;

				case 5:
					for(int slot = 0; slot < state[128]; slot++)
						if(effectSlots[slot << 3] == cellMap[state[120]][cmd][2])
							effectSlots[(slot << 3) + 7] = 0;

					cellMap[state[120]][cmd][1] = 1;
					break;

				case 6:
					cellMap[state[120]][cmd][2] -= 50;
					index = -1;
					for(int slot = 0; slot < state[128] && index == -1; slot++)
						if(effectSlots[slot << 3] == cellMap[state[120]][cmd][3])
						{
							index = slot;
							effectSlots[(slot << 3) + 7] = 1;
						}

					if(cellMap[state[120]][cmd][2] <= 0)
					{
						effectSlots[(index << 3) + 1] = cellMap[state[120]][cmd][6];
						state[124] = 0;
						cellMap[state[120]][cmd][1] = 1;
						break;
					}
					// Fade progress in state[124] runs from 0 to 100, and duration / 50 is the
					// tick count. For example, duration 500 gives 10 ticks, so +10 per tick. At
					// 100 or more ticks it gains 1 per tick.
					if(cellMap[state[120]][cmd][4] / 50 >= 100)
						state[124]++;
					else
						state[124] += 100 / (cellMap[state[120]][cmd][4] / 50);
					if(state[124] > 100)
						state[124] = 100;
					effectSlots[(index << 3) + 1] = Screen.blendColor(cellMap[state[120]][cmd][5], cellMap[state[120]][cmd][6], state[124]);
					break;

				case 4:
					index = -1;
					if(state[128] != 0)
					{
						for(int slot = 0; slot < state[128] && index == -1; slot++)
							if(effectSlots[slot << 3] == cellMap[state[120]][cmd][2])
							{
								index = slot;
								effectSlots[(slot << 3) + 7] = 1;
								for(int p = 0; p < 7; p++)
									effectSlots[(slot << 3) + p] = cellMap[state[120]][cmd][p + 2];

							}

					}
					if(index == -1)
					{
						// The shift binds after the addition, so this is (count + 1) * 8 ints.
						// Each slot holds 7 copied arguments plus an active flag at offset 7.
						int grown[] = new int[state[128] + 1 << 3];
						int pos = 0;
						for(int n = 0; n < state[128] << 3; n++)
							grown[pos++] = effectSlots[n];

						for(int p = 0; p < 7; p++)
							grown[pos++] = cellMap[state[120]][cmd][p + 2];

						grown[pos] = 1;
						effectSlots = new int[state[128] + 1 << 3];
						System.arraycopy(grown, 0, effectSlots, 0, state[128] + 1 << 3);
						state[128]++;
					}
					cellMap[state[120]][cmd][1] = 1;
					break;

				case 7:
					index = -1;
					if(state[129] != 0)
					{
						for(int slot = 0; slot < state[129] && index == -1; slot++)
							if(offsetTable[slot * 7] == cellMap[state[120]][cmd][2])
							{
								index = slot;
								offsetTable[slot * 7 + 6] = 1;
								for(int p = 0; p < 6; p++)
									offsetTable[slot * 7 + p] = cellMap[state[120]][cmd][p + 2];

							}

					}
					if(index == -1)
					{
						// Each record holds 6 copied arguments plus an active flag at offset 6. An
						// existing id is reactivated and overwritten rather than duplicated.
						int grown[] = new int[(state[129] + 1) * 7];
						int pos = 0;
						for(int n = 0; n < state[129] * 7; n++)
							grown[pos++] = offsetTable[n];

						for(int p = 0; p < 6; p++)
							grown[pos++] = cellMap[state[120]][cmd][p + 2];

						grown[pos] = 1;
						offsetTable = new int[(state[129] + 1) * 7];
						System.arraycopy(grown, 0, offsetTable, 0, (state[129] + 1) * 7);
						state[129]++;
					}
					cellMap[state[120]][cmd][1] = 1;
					break;

				case 8:
					for(int slot = 0; slot < state[129]; slot++)
						if(offsetTable[slot * 7] == cellMap[state[120]][cmd][2])
							offsetTable[slot * 7 + 6] = 0;

					cellMap[state[120]][cmd][1] = 1;
					break;

				case 9:
					// state[216 + id] maps a script actor id to its index in objects.
					index = state[216 + cellMap[state[120]][cmd][2]];
					spawnObject(cellMap[state[120]][cmd][2], -1, cellMap[state[120]][cmd][3], cellMap[state[120]][cmd][4]);
					setObjectState(index, 1, -1, -1);
					buildSpriteCells(index);
					cellMap[state[120]][cmd][1] = 1;
					break;

				case 11:
					objects[state[216 + cellMap[state[120]][cmd][2]]].attrs[7] = 1;
					// The slot argument is 1-based: slot 1 writes attrs[23].
					objects[state[216 + cellMap[state[120]][cmd][2]]].attrs[23 + (cellMap[state[120]][cmd][3] - 1)] = (short)cellMap[state[120]][cmd][4];
					buildSpriteCells(state[216 + cellMap[state[120]][cmd][2]]);
					cellMap[state[120]][cmd][1] = 1;
					break;

				case 12:
					index = state[216 + cellMap[state[120]][cmd][2]];
					short data[] = objects[index].attrs;
					// Only the low 13 bits select the animation.
					short animId = (short)(cellMap[state[120]][cmd][3] & 0x1fff);
					data[7] = 1;
					data[19] = animId;
					data[22] = 0;
					// The base position in attrs[20..21] is shifted by 8 before the frame offset
					// is added.
					objects[index].x = (data[20] << 8) + Assets.frameOffsetX(data[19], data[22]);
					objects[index].y = (data[21] << 8) + Assets.frameOffsetY(data[19], data[22]);
					cellMap[state[120]][cmd][1] = 1;
					break;

				case 10:
					setObjectState(state[216 + cellMap[state[120]][cmd][2]], 0, -1, -1);
					cellMap[state[120]][cmd][1] = 1;
					break;

				case 13:
					cellMap[state[120]][cmd][2] -= 50;
					if(cellMap[state[120]][cmd][2] <= 0)
					{
						if(cellMap[state[120]][cmd][7] != 0)
							objects[state[216 + cellMap[state[120]][cmd][3]]].x = cellMap[state[120]][cmd][5];
						if(cellMap[state[120]][cmd][8] != 0)
							objects[state[216 + cellMap[state[120]][cmd][3]]].y = cellMap[state[120]][cmd][6];
						objects[state[216 + cellMap[state[120]][cmd][3]]].attrs[17] = 0;
						objects[state[216 + cellMap[state[120]][cmd][3]]].attrs[18] = 0;
						cellMap[state[120]][cmd][1] = 1;
						break;
					}
					objects[state[216 + cellMap[state[120]][cmd][3]]].attrs[7] = 1;
					objects[state[216 + cellMap[state[120]][cmd][3]]].x += cellMap[state[120]][cmd][7];
					objects[state[216 + cellMap[state[120]][cmd][3]]].y += cellMap[state[120]][cmd][8];
					if(cellMap[state[120]][cmd][7] > 0)
					{
						if(objects[state[216 + cellMap[state[120]][cmd][3]]].x > cellMap[state[120]][cmd][5])
							objects[state[216 + cellMap[state[120]][cmd][3]]].x = cellMap[state[120]][cmd][5];
					} else
					if(cellMap[state[120]][cmd][7] < 0 && objects[state[216 + cellMap[state[120]][cmd][3]]].x < cellMap[state[120]][cmd][5])
						objects[state[216 + cellMap[state[120]][cmd][3]]].x = cellMap[state[120]][cmd][5];
					if(cellMap[state[120]][cmd][8] > 0)
					{
						if(objects[state[216 + cellMap[state[120]][cmd][3]]].y > cellMap[state[120]][cmd][6])
							objects[state[216 + cellMap[state[120]][cmd][3]]].y = cellMap[state[120]][cmd][6];
					} else
					if(cellMap[state[120]][cmd][8] < 0 && objects[state[216 + cellMap[state[120]][cmd][3]]].y < cellMap[state[120]][cmd][6])
						objects[state[216 + cellMap[state[120]][cmd][3]]].y = cellMap[state[120]][cmd][6];
					if(objects[state[216 + cellMap[state[120]][cmd][3]]].x == cellMap[state[120]][cmd][5] && objects[state[216 + cellMap[state[120]][cmd][3]]].y == cellMap[state[120]][cmd][6])
						cellMap[state[120]][cmd][1] = 1;
					break;

				case 14:
					index = -1;
					if(state[130] != 0)
					{
						for(int slot = 0; slot < state[130] && index == -1; slot++)
							if(labels[slot * 11] == cellMap[state[120]][cmd][2])
							{
								index = slot;
								labels[slot * 11 + 10] = 1;
							}

					}
					if(index == -1)
					{
						// Each record holds 8 arguments, then the line count, then the start index
						// of its lines in names, then an active flag at offset 10.
						int grown[] = new int[(state[130] + 1) * 11];
						int pos = 0;
						for(int n = 0; n < state[130] * 11; n++)
							grown[pos++] = labels[n];

						for(int p = 0; p < 8; p++)
							grown[pos++] = cellMap[state[120]][cmd][p + 2];

						Object layout[] = Assets.layoutText(cellMap[state[120]][cmd][4], Assets.textBank[cellMap[state[120]][cmd][3]], cellMap[state[120]][cmd][7] >> 8);
						Object spare = null;
						String lines[] = (String[])layout[0];
						grown[pos++] = lines.length;
						if(names != null)
						{
							grown[pos++] = names.length;
							String merged[] = new String[names.length + lines.length];
							int src = 0;
							System.arraycopy(names, 0, merged, 0, names.length);
							for(int dst = names.length; dst < names.length + lines.length; dst++)
								merged[dst] = lines[src++];

							names = new String[names.length + lines.length];
							System.arraycopy(merged, 0, names, 0, names.length);
						} else
						{
							grown[pos++] = 0;
							names = new String[lines.length];
							for(int n = 0; n < lines.length; n++)
								names[n] = lines[n];

						}
						grown[pos] = 1;
						labels = new int[(state[130] + 1) * 11];
						System.arraycopy(grown, 0, labels, 0, (state[130] + 1) * 11);
						state[130]++;
					}
					cellMap[state[120]][cmd][1] = 1;
					break;

				case 15:
					for(int slot = 0; slot < state[130]; slot++)
						if(labels[slot * 11] == cellMap[state[120]][cmd][2])
							labels[slot * 11 + 10] = 0;

					cellMap[state[120]][cmd][1] = 1;
					break;

				case 16:
					display.setOverlay(cellMap[state[120]][cmd][2]);
					cellMap[state[120]][cmd][1] = 1;
					break;

				case 17:
					display.setOverlay(-1);
					cellMap[state[120]][cmd][1] = 1;
					break;

				case 18:
					cellMap[state[120]][cmd][2] -= 50;
					if(cellMap[state[120]][cmd][2] <= 0)
						cellMap[state[120]][cmd][1] = 1;
					break;
				}
			}
		}

	}catch(Exception e)
		{
		}
	return 0;
	}
	
		private void queueText(String text, int type, int width, int code)
		{
			String lines[] = Assets.wrapText(0, text, width);
			int n = 0;
			String blank;
			for(blank = ""; n < lines.length; blank = "")
			{
				// Each wrapped line takes the next labels2 row, and state[99] must stay below its
				// 22 rows. Only the last row of this text receives the code, written as a decimal
				// string.
				labels2[state[99]][0] = lines[n];
				labels2[state[99]][1] = blank;
				n++;
				state[99]++;
			}

			labels2[state[99] - 1][1] = (new StringBuffer()).append("").append(code).toString();
			level++;
		}

}
