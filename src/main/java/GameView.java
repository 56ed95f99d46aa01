/*
 * Runs the front end of a game drawn in a fixed 208 by 208 pixel area: the splash and language
 * screens, the title screen, the menus, stage selection and an online image download. update moves
 * a state machine held in vars[0], with a sub-step in vars[1], forward by one 50 ms tick per call.
 * paint draws what that state and the current overlay need, and handleKeys turns key bitmasks into
 * state or screen changes. setScreen builds the overlay menu (Camera) or message box (TextLabel)
 * for the screen id kept in vars[7], where -1 means none. Settings and progress live in the shared
 * Constants.values array and are saved to the "redGMD" record after most changes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView implements Drawable {

    private SnoopyRedBaron midlet = null;
    private Constants display;
    private Camera menu;
    private TextLabel messageBox;

    /**
     * Scratch state in fixed slots: 0 is the game state, 1 its sub-step, 3 a countdown, 4 the busy
     * flag, 5 key repeat, 6 the saved menu selection, 7 the screen id, and 60 to 63 a panel's
     * left, top, width and height.
     */
    private int vars[] = new int[386];
    /**
     * Thirty sky colours built in the constructor, one for each 6-pixel band that drawBackground
     * paints.
     */
    private int gradient[];
    /**
     * Cleared when a download is requested and set again on each way out of it; update only starts
     * the music while this is true.
     */
    private boolean ready = true;
    /**
     * The value of values[53] when the options screen opened. On leaving that screen it is
     * compared with values[53] to decide whether strings and fonts must be reloaded.
     */
    private int lastLanguage = 0;
    /**
     * Each row is a five-press sequence of single-key bitmasks, matched against new presses in
     * handleKeys. All rows share their first four presses and differ only in the last.
     */
    private final int[][] cheatCodes = {
	{16 << 4, 1 << 17, 1 << 17, 16 << 4, 1 << 9},
	{16 << 4, 1 << 17, 1 << 17, 16 << 4, 1 << 10},
	{16 << 4, 1 << 17, 1 << 17, 16 << 4, 1 << 11},
    };
    /**
     * How many presses of each row have matched so far, one counter per row of cheatCodes.
     */
    private int[] cheatProgress = new int[cheatCodes.length];

    /**
     * Setup runs in a fixed order: load the saved record, pick the start state, read the /game.bin
     * header into values and the palette, build the gradient, load image group 1, then fill
     * defaults. The progress bar moves through 30, 45, 65 and 99. Any exception returns at once
     * and leaves the later steps undone.
     */
    public GameView(Constants constants, SnoopyRedBaron midlet, int mode) {
	try {
	    display = constants;
	    this.midlet = midlet;
	    display.setProgress(30);

	    // -1 means no menu screen is up. handleKeys and paint use it to choose between screen and
	    // game-state handling.
	    vars[7] = -1;

	    display.loadRecord("redGMD");

	    display.setProgress(45);

	    // Mode 0 starts the splash sequence in state 4. Any other mode starts directly in that
	    // state.
	    if (mode == 0) {
		vars[0] = 4;
	    } else {
		vars[0] = mode;
	    }

	    try {
		// A non-negative values[47] marks a pending entry for screen 51. The 1000 here holds the
		// music back for 20 updates, since update takes 50 off each tick.
		if (Constants.values[47] >= 0) {
		    vars[119] = 1000;
		}

		System.gc();

		// The header up to and including the palette count takes 4 + 3*4 + 24*4 + 8*4 + 10*4 + 2 =
		// 186 bytes. That leaves room for at most 50 palette ints. A larger count runs past the
		// buffer and the catch below ends setup early.
		byte[] data = new byte[386];
		InputStream in = this.getClass().getResourceAsStream("/game.bin");
		Constants.readFully(in, data, 0, data.length);
		in.close();

		// the first four bytes are skipped
		int i = 4;

		// Each field is a big-endian 32-bit int built from four bytes. The & 0xFF masks stop sign
		// extension, so the bytes 00 00 01 2C give 300.
		Constants.values[35] = ((data[i++] & 0xFF) << 24) | ((data[i++] & 0xFF) << 16) | ((data[i++] & 0xFF) << 8) | (data[i++] & 0xFF);
		Constants.values[36] = ((data[i++] & 0xFF) << 24) | ((data[i++] & 0xFF) << 16) | ((data[i++] & 0xFF) << 8) | (data[i++] & 0xFF);
		Constants.values[37] = ((data[i++] & 0xFF) << 24) | ((data[i++] & 0xFF) << 16) | ((data[i++] & 0xFF) << 8) | (data[i++] & 0xFF);

		// These 24 values are the per-slot totals that paint (state 18) reads as three slots for
		// each of eight stages.
		for (int j = 0; j < 24; j++) {
		    Constants.values[86 + j] = ((data[i++] & 0xFF) << 24) | ((data[i++] & 0xFF) << 16) | ((data[i++] & 0xFF) << 8) | (data[i++] & 0xFF);
		}

		for (int j = 0; j < 8; j++) {
		    Constants.values[110 + j] = ((data[i++] & 0xFF) << 24) | ((data[i++] & 0xFF) << 16) | ((data[i++] & 0xFF) << 8) | (data[i++] & 0xFF);
		}

		for (int j = 0; j < 10; j++) {
		    Constants.values[141 + j] = ((data[i++] & 0xFF) << 24) | ((data[i++] & 0xFF) << 16) | ((data[i++] & 0xFF) << 8) | (data[i++] & 0xFF);
		}

		// The palette size is a two-byte big-endian count, followed by that many four-byte
		// colours.
		Resources.palette = new int[((data[i++] & 0xFF) << 8) | (data[i++] & 0xFF)];
		for (int j = 0; j < Resources.palette.length; j++) {
		    Resources.palette[j] = ((data[i++] & 0xFF) << 24) | ((data[i++] & 0xFF) << 16) | ((data[i++] & 0xFF) << 8) | (data[i++] & 0xFF);
		}

		// The palette must hold at least 14 entries. With fewer, the index throws and the catch
		// ends setup before the gradient exists.
		int color1 = Resources.palette[12];
		int color2 = Resources.palette[13];

		gradient = new int[30];
		for (int j = 0; j < gradient.length; j++) {
		    // The third argument is a percentage stepping about 3.3 per band. For j = 15 it is
		    // (15*256*100/30) >> 8 = 12800 >> 8 = 50. It runs from 0 at j = 0 to 96 at j = 29, so
		    // it never reaches 100.
		    gradient[j] = Constants.blendColor(color1, color2, ((j << 8) * 100 / 30) >> 8);
		}

		System.gc();
		Resources.loadGroup(1);

		display.setProgress(65);

		// A zero values[28] is treated as having no saved data, so defaults are filled in and
		// values[49] is set to -1.
		if (Constants.values[28] == 0) {
		    Constants.initDefaults();
		    Constants.values[49] = -1;
		}

		display.setProgress(99);

	    } catch (Exception ex) {
		return;
	    }
	} catch (Exception e) {
	    return;
	} catch (Error e) {
	    return;
	}
    }

    /**
     * Acts on the command id in values[22]. Id 34 opens the help page for the current menu
     * selection and id 39 saves the record. Every other id is ignored.
     */
    public final void handleCommand() {
	try {
	    switch (Constants.values[22]) {
		case 34:
		    setScreen(34, false);

		    vars[25] = 0;
		    break;
		case 39:
		    display.saveRecord("redGMD");
		    break;

	    }
	} catch (Exception e) {
	}
    } // handleCommand

    /**
     * Advances one tick. Every countdown takes 50 off per call, so 2500 is 50 calls. The music
     * check runs first, then the state switch. Any exception ends the tick without effect on later
     * ones.
     */
    public final void update() {

	try {

	    // The music may start only when all of these hold: values[21] is zero (the same flag
	    // pauses the splash timers), sound 17 or 18 is enabled, values[29] is negative, the state
	    // is past 9, no screen 51 entry is pending, and values[28] is nonzero.
	    if (Constants.values[21] == 0 && (Constants.values[17] != 0 || Constants.values[18] != 0) && Constants.values[29] < 0 && vars[0] > 9 && Constants.values[47] < 0
		    && Constants.values[28] != 0) {
		if (vars[119] > 0) {
		    vars[119] -= 50;
		} else {
		    if (display.isShown() && Constants.values[15] == 0 && Constants.values[52] == 0) {
			if (ready) {
			    display.playSound(23);
			}
		    }
		}

	    }

	    switch (vars[0]) {
		// Case 4 has no break, so the first tick also runs case 5.
		case 4:
		    vars[0] = 5;
		case 5:
		    // After the refresh comes a 2500 ms splash, which is 50 ticks.
		    display.refresh();
		    vars[3] = 2500;
		    vars[0] = 6;
		    break;
		case 6:
		    if (Constants.values[21] != 0) {
			break;
		    }

		    vars[3] -= 50;
		    if (vars[3] <= 0) {
			// A zero values[53] means no language has been chosen, so the language menu (screen
			// 59) comes up. Otherwise a second 5000 ms splash runs in state 7.
			if (Constants.values[53] == 0) {

			    setScreen(59, false);

			    vars[0] = 8;
			} else {
			    vars[0] = 7;
			    vars[3] = 5000;
			}
		    }
		    break;
		case 7:
		    if (Constants.values[21] != 0) {
			break;
		    }

		    vars[3] -= 50;

		    if (vars[3] <= 0) {

			setScreen(37, false);

			vars[0] = 8;
		    }

		    // Keys are read during the countdown so that select can cut it short; handleKeys sets
		    // vars[3] to 0 for that.
		    handleKeys(Constants.values[7], Constants.values[6]);
		    break;
		case 8:
		    handleKeys(Constants.values[7], Constants.values[6]);
		    break;
		// State 9 runs for one tick and then falls into state 10. A pending values[47] reopens
		// list 51; otherwise only the left soft key is set. values[43] is reset to the first
		// stage.
		case 9: {
		    if (Constants.values[47] >= 0) {
			vars[0] = 10;

			setScreen(51, false);
		    } else {
			vars[0] = 10;
			display.setSoftKeys(Resources.strings[175], null);
		    }
		    Constants.values[43] = 0;

		    // The music waits until the vars[119] delay has run out. The stop call is skipped when
		    // sound 23 is already current in values[29].
		    if (vars[119] <= 0) {
			if (Constants.values[29] != 23) {
			    display.playSound(-1);
			}

			display.playSound(23);
		    }
		}
		case 10:
		    if (menu == null && messageBox == null) {
			vars[101] -= 50;
			if (vars[101] <= 0) {
			    // Toggles the prompt text every 500 ms. It is only drawn while no menu or message
			    // box is shown (see paint, state 10).
			    vars[102] ^= 1;
			    vars[101] = 500;
			}
		    }

		    handleKeys(Constants.values[7], Constants.values[6]);
		    break;
		// The download runs through these sub-steps in vars[1]: 0 opens connection screen 49, 1
		// waits for and parses the reply, 2 shows the image strip, and 3 marks failure, where
		// screen 50 waits for retry or back.
		case 17:
		    switch (vars[1]) {
			case 0:
			    setScreen(49, false);

			    vars[1] = 1;
			    break;
			case 1:
			    // netState[8] holds the start time cut to 31 bits, and 0 means no timer is armed.
			    // The limit is 50*1000 ms, so a start at 1,000,000 times out from 1,050,000 on.
			    if (midlet.netState[8] > 0 && midlet.netState[8] + 50 * 1000 <= (System.currentTimeMillis() & 0x7FFFFFFF)) {

				setScreen(50, false);

				vars[1] = 3;

				midlet.closeRequest();
			    } else if (midlet.netState[2] == 10) {
				if (midlet.netState[1] == 3 || midlet.netState[1] == 4 || (midlet.netState[8] > 0 && midlet.netState[8] + 50 * 1000 <= (System.currentTimeMillis() & 0x7FFFFFFF))) {
				    if (midlet.netState[1] == 3) {
					midlet.getResponse();
				    } else {
					midlet.closeRequest();
				    }

				    String params[] = new String[4];
				    params[0] = Integer.toString(Constants.values[38]);
				    params[1] = Integer.toString(Constants.values[39]);
				    params[2] = "png";
				    params[3] = "medium";

				    if (vars[59] != 0) {
					midlet.sendRequest(8, params);
				    } else {
					midlet.sendRequest(9, params);
				    }
				}

			    } else if (midlet.netState[1] == 3) {
				// A reply whose responseId differs from the current requestId is dropped and then
				// handled like an empty reply.
				byte response[] = (byte[]) midlet.getResponse();
				if (midlet.requestId != midlet.responseId) {
				    response = null;
				}

				int pos = 0;

				try {
				    if (response == null || response.length < 1) {
					setScreen(50, false);

					vars[1] = 3;

					midlet.resetConnection(true);
					break;
				    }

				    // The header is 5 bytes: a two-byte values[38], a one-byte image count and a
				    // two-byte values[40]. values[39] keeps the highest values[38] seen; each new
				    // high bumps values[131], capped at Integer.MAX_VALUE, and sets flags[5].
				    Constants.values[38] = ((response[pos++] & 0xFF) << 8) | (response[pos++] & 0xFF);
				    if (Constants.values[39] < Constants.values[38]) {
					Constants.values[39] = Constants.values[38];

					if (Constants.values[131] < Integer.MAX_VALUE) {
					    Constants.values[131]++;
					}

					display.flags[5] = 1;
				    }

				    // The count byte is signed, so a byte of 0x80 or more gives a negative size.
				    // new Image[] then throws and the catch below treats it as a failed reply.
				    vars[58] = response[pos++];
				    Constants.values[40] = ((response[pos++] & 0xFF) << 8) | (response[pos++] & 0xFF);

				    display.images = new Image[vars[58]];
				    vars[62] = 0;

				} catch (Exception ex) {
				    // A short or malformed header fails like an empty response.
				    setScreen(50, false);
				    vars[1] = 3;
				    midlet.resetConnection(true);
				    break;
				}

				try {
				    // parse images

				    for (int i = 0; i < vars[58]; i++) {
					// Each image is a four-byte big-endian length followed by that many bytes of
					// encoded image data.
					int length = ((response[pos++] & 0xFF) << 24) | ((response[pos++] & 0xFF) << 16) | ((response[pos++] & 0xFF) << 8) | (response[pos++] & 0xFF);

					display.images[i] = Image.createImage(
						response, pos, length);

					// vars[62] ends as the total strip width. The scroll limit in handleKeys and
					// the right arrow in paint use it.
					vars[62] += display.images[i].getWidth();
					pos += length;
				    }
				} catch (Exception e) {
				    // A truncated or broken image fails too, before any coins are taken.
				    setScreen(50, false);
				    vars[1] = 3;
				    midlet.resetConnection(true);
				    break;
				}

				try {
				    System.gc();

				    // The 1000 is only deducted once images arrive, and only for option 0, which
				    // handleKeys (state 22) gates on having at least 1000.
				    if (vars[59] == 0) {
					Constants.values[41] -= 1000;

					if (Constants.values[132] < Integer.MAX_VALUE) {
					    Constants.values[132]++;
					}

					display.flags[6] = 1;
				    }
				} catch (Exception e) {
				}

				// Both records are written so that the coin change and the counters survive a
				// restart.
				try {
				    display.saveRecord("redGMD");
				    display.saveRecord("redSTA");
				} catch (Exception e) {
				}

				// With a count of zero, images[0] throws here and vars[63] keeps its earlier
				// value.
				try {
				    vars[60] = 0;// left
				    vars[63] = display.images[0].getHeight();// height
				} catch (Exception e) {
				}

				try {
				    // center on screen if possible
				    if (195 - Resources.imageHeight(19) >= vars[63]) {
					vars[61] = (195 - vars[63] - Resources.imageHeight(19)) / 3;// top
				    } else {
					vars[61] = (195 - vars[63]) / 2;// top
				    }
				} catch (Exception e) {
				}

				try {
				    setScreen(-1, false);

				    // The overlay is removed and only the right soft key stays, which is the one
				    // handleKeys reads as back in sub-step 2.
				    display.setSoftKeys(null, Resources.strings[177]);

				    vars[1] = 2;
				} catch (Exception e) {
				}

				try {
				    // playSound(-3) together with ready = true is the pair that runs on each exit
				    // from the download.
				    display.playSound(-3);
				    ready = true;
				} catch (Exception e) {
				}

			    } else if (midlet.netState[1] == 4 || (midlet.netState[8] > 0 && midlet.netState[8] + 50 * 1000 <= (System.currentTimeMillis() & 0x7FFFFFFF))) {
				try {
				    if (midlet.netState[1] == 4 || (midlet.netState[8] > 0 && midlet.netState[8] + 50 * 1000 <= (System.currentTimeMillis() & 0x7FFFFFFF))) {
					display.playSound(-3);
					ready = true;

					setScreen(50, false);

					vars[1] = 3;
				    }
				} catch (Exception e) {
				}
			    }
			    break;
			// vars[66] steps 0, 1, 2, 3 and round again, one step per 100 ms (two ticks). paint
			// moves the arrows outward by 2*vars[66], which is 0 to 6 pixels.
			case 2:
			    vars[67] += 50;
			    if (vars[67] >= 100) {
				vars[67] = 0;

				if (++vars[66] >= 4) {
				    vars[66] = 0;
				}
			    }
			    break;
		    }

		    handleKeys(Constants.values[7], Constants.values[6]);
		    break;
		// Stage selection: sub-step 0 computes the layout, 1 animates while handleKeys moves the
		// choice, and 2 starts the chosen stage.
		case 18:
		    switch (vars[1]) {
			case 0: {
			    setScreen(-1, false);

			    display.setSoftKeys(Resources.strings[176], Resources.strings[177]);

			    int top = 20 + 16;
			    int right = 36;

			    // The panel width is an icon, a slot label, the widest count text "000 / 000" and
			    // a 36-pixel margin. Centring in 208 means a width of 160 gives left = 24.
			    vars[62] = Resources.imageWidth(74) + Resources.imageWidth(16) + Resources.textWidth(1, Resources.strings[19] + 3) + Resources.textWidth(0, "000 / 000") + right;
			    vars[63] = Resources.headerHeight() + Resources.fontHeight(0) + (3 * Resources.imageHeight(74)) + top;

			    vars[60] = (208 - vars[62]) / 2;
			    vars[61] = (208 - vars[63]) / 2;

			    // A nonzero values[51] shows message 55 once; that screen clears the count.
			    if (Constants.values[51] != 0) {
				setScreen(55, false);
			    }

			    // There is no break, so the animation starts on the same tick.
			    vars[1] = 1;
			}
			case 1:
			    vars[67] += 50;
			    if (vars[67] >= 100) {
				vars[67] = 0;

				if (++vars[66] >= 4) {
				    vars[66] = 0;
				}
			    }
			    break;
			case 2:
			    // Each stage has three levels, so the first level of stage k is 3k; stage 2 starts
			    // at level 6. The saved continue point values[48] is cleared before control passes
			    // away through changeState(1, 4).
			    Constants.values[42] = Constants.values[43] * 3;
			    Constants.values[44] = 0;
			    Constants.values[48] = 0;

			    display.saveRecord("redGMD");
			    display.playSound(-1);
			    display.setSoftKeys(null, null);
			    display.changeState(1, 4);
			    break;
		    }

		    handleKeys(Constants.values[7], Constants.values[6]);
		    break;
		// Online choice: sub-step 0 lays out the panel and resets the chosen option vars[75] to 0,
		// the one that costs 1000 coins.
		case 22:
		    switch (vars[1]) {
			case 0: {
			    setScreen(-1, false);

			    int top = 4 + 4 + 4 + 4;

			    vars[62] = Resources.textWidth(2, Resources.strings[20]) + Resources.imageWidth(17) + 8 + 8 + 8;
			    vars[63] = Resources.imageHeight(17) + top + 3 * Resources.fontHeight(0) + 2 * 5;

			    vars[60] = (208 - vars[62]) / 2;
			    vars[61] = (208 - vars[63]) / 2;

			    vars[75] = 0;

			    display.setSoftKeys(Resources.strings[176], Resources.strings[177]);

			    vars[1] = 1;
			}
			// vars[73] flips between 0 and 1 every 250 ms (5 ticks), which selects image 24 or 25
			// as the blinking selector in paint.
			case 1:
			    vars[74] += 50;
			    if (vars[74] >= 250) {
				vars[74] = 0;

				if (++vars[73] >= 2) {
				    vars[73] = 0;
				}
			    }
			    break;
		    }

		    handleKeys(Constants.values[7], Constants.values[6]);
		    break;
	    }
	} catch (Exception e) {
	}
    } // update

    /**
     * Clears the screen, draws what the state needs, then the overlay. Any exception ends the
     * frame quietly, so a missing resource only cuts the drawing short.
     */
    public final void paint(Graphics g) {
	try {
	    int i, w, left, right, top, bottom;
	    left = 0;
	    top = 0;

	    // bottom and right hold the width and the height passed to setClip and fillRect, not edge
	    // positions.
	    bottom = left + 208;
	    g.setColor(0);

	    right = top + 208;
	    g.setClip(left, top, bottom, right);

	    g.fillRect(left, top, bottom, right);

	    switch (vars[0]) {

		case 6:
		    g.setColor(0xFFFFFF);
		    g.fillRect(0, 0, 208, 208);

		    Resources.drawImage(g, 84, (208 - Resources.imageWidth(84)) / 2, (208 - Resources.imageHeight(84)) / 2);
		    break;
		case 7:
		    Resources.drawImage(g, 65, (208 - Resources.imageWidth(65)) / 2, 208 - Resources.imageHeight(65));
		    Resources.drawImage(g, 83, (208 - Resources.imageWidth(83)) / 2, 4);
		    break;
		case 8:
		case 10:
		    drawBackground(g);
		    // The prompt shows only when no screen is open and the blink phase is on. Its two
		    // strings sit above and below y = 89.
		    if (menu == null && messageBox == null && vars[7] == -1 && vars[102] != 0) {
			Resources.drawText(g, 1, Resources.strings[146], 104, 89, Graphics.BOTTOM | Graphics.HCENTER);
			Resources.drawText(g, 1, Resources.strings[147], 104, 89, Graphics.TOP | Graphics.HCENTER);
		    }
		    break;
		case 17:
		    drawBackground(g);
		    if (vars[1] == 2) {
			left = vars[60];
			top = vars[61];
			// Images are laid left to right from vars[60]. For example, with vars[60] = -300 and
			// three 200-pixel images, the first (-300..-100) is skipped, the second and third are
			// drawn, and left = 300 stops the loop.
			for (i = 0; i < display.images.length; i++) {
			    w = display.images[i].getWidth();

			    if (left + w >= 0) {
				g.drawImage(display.images[i], left, top, Graphics.TOP | Graphics.LEFT);
			    }

			    left += w;

			    if (left >= 208) {
				break;
			    }
			}

			// The gap is picked so that two arrows and three equal gaps fill the 208-pixel width.
			int padding = (208 - (2 * Resources.imageWidth(19))) / 3;
			// This must repeat the gap from the centring in update (state 17) so the arrows sit one gap below the image.
			top = (195 - vars[63] - Resources.imageHeight(19)) / 3;

			if (195 - Resources.imageHeight(19) >= vars[63]) {
			    top = vars[61] + vars[63] + top;
			} else {
			    top = 195 - Resources.imageHeight(19);
			}

			// The left arrow shows only after scrolling, and the right one while the strip still
			// runs past 208. Both bounce outward with vars[66].
			if (vars[60] < 0) {
			    Resources.drawImage(g, 19, padding - 2 * vars[66], top);
			}

			right = 208 - padding - Resources.imageWidth(20);

			if (vars[60] + vars[62] > 208) {
			    Resources.drawImage(g, 20, right + 2 * vars[66], top);
			}
		    }
		    break;
		case 18:
		    drawBackground(g);
		    // Sub-step 0 has not yet computed the layout in vars[60..63], so nothing is drawn
		    // until it has.
		    if (vars[1] != 0) {
			// values[118 + k] holds stage k's status. 0 means locked: the panel style differs and
			// handleKeys refuses to start it.
			if (Constants.values[118 + Constants.values[43]] == 0) {
			    Resources.drawPanel(g, 8, vars[60], vars[61], vars[62], vars[63]);
			} else {
			    Resources.drawPanel(g, 9, vars[60], vars[61], vars[62], vars[63]);
			}

			// The stage icon is image 75 plus the stage index, and the title is strings[18] with
			// the stage number counted from 1.
			left = vars[60] + 4 + 4;
			top = vars[61] + 4 + 4 + Resources.headerHeight() / 2 - Resources.imageHeight(75) / 2;
			Resources.drawImage(g, 75 + Constants.values[43], left, top);

			left += Resources.imageWidth(75) + 4;
			top = top + Resources.imageHeight(75) / 2;
			Resources.drawText(g, 2, Resources.strings[18] + (Constants.values[43] + 1), left, top, Graphics.VCENTER | Graphics.LEFT);

			left = vars[60] + vars[62] - 4 - Resources.imageWidth(71) / 2;
			// The status value picks the icon: 4 gives 71, 3 gives 72, 2 gives 73 and 0 gives 70.
			int icon = -1;

			if (Constants.values[118 + Constants.values[43]] == 4) {
			    icon = 71;
			} else if (Constants.values[118 + Constants.values[43]] == 3) {
			    icon = 72;
			} else if (Constants.values[118 + Constants.values[43]] == 2) {
			    icon = 73;
			} else if (Constants.values[118 + Constants.values[43]] == 0) {
			    icon = 70;
			}

			if (icon >= 0) {
			    Resources.drawImage(g, icon, left - Resources.imageWidth(icon) / 2, top - Resources.imageHeight(icon) / 2);
			}

			top = top + Resources.fontHeight(2) / 2 + 4;

			// The stage text texts[29 + stage] is centred on x = 104 under the title.
			Resources.drawText(g, 0, Resources.texts[29 + Constants.values[43]], 104, top, Graphics.TOP | Graphics.HCENTER);

			left = vars[60] + 4 + 4;
			top = top + Resources.fontHeight(0) + 4;

			Resources.drawPanel(g, 6, left, top, vars[62] - 4 - 4 - 4 - 4, 3 * Resources.imageHeight(74) + 4 + 4 + 4 + 4);

			// Slots of stage k start at index 3k. For stage 2, slot 1 is index 7, so values[61]
			// (progress) is compared with values[93] (the total from game.bin), and the tick image
			// 74 is drawn when they are equal.
			int cur = 3 * Constants.values[43];
			top = top + 4 + Resources.imageHeight(74) / 2;
			for (int slot = 0; slot < 3; slot++) {
			    left = vars[60] + 4 + 4 + 4;
			    Resources.drawText(g, 1, Resources.strings[19] + (slot + 1), left, top, Graphics.VCENTER | Graphics.LEFT);

			    left = vars[60] + vars[62] - Resources.imageWidth(74) - 4 - 4 - 4;
			    if (Constants.values[54 + cur + slot] == Constants.values[86 + cur + slot]) {
				Resources.drawImage(g, 74, left, top - Resources.imageHeight(74) / 2);
			    }

			    left -= Resources.imageWidth(16) + 2;
			    Resources.drawImage(g, 16, left, top - Resources.imageHeight(16) / 2);

			    left -= 2;
			    Resources.drawText(g, 0, Constants.values[54 + cur + slot] + "/" + Constants.values[86 + cur + slot], left, top, Graphics.VCENTER | Graphics.RIGHT);

			    top = top + Resources.imageHeight(74) / 2 + 2;

			    // A grey separator is drawn between rows, but not after the third.
			    if (slot < 2) {
				g.setColor(0xCACACA);

				g.drawLine(vars[60] + 4 + 4 + 2, top, vars[60] + vars[62] - 4 - 4 - 2, top);
			    }

			    top = top + Resources.imageHeight(74) / 2 + 2;
			}

			// The row for the previous stage sits 8 pixels above the main panel, only from stage 1
			// on, with the bobbing up arrow 68 above it.
			cur = Constants.values[43] - 1;
			int rowHeight = Resources.imageHeight(71) + 8;
			if (cur >= 0) {
			    left = vars[60];
			    top = vars[61] - 8 - rowHeight;

			    if (Constants.values[cur + 118] == 0) {
				Resources.drawPanel(g, 8, left, top, vars[62], rowHeight);
			    } else {
				Resources.drawPanel(g, 9, left, top, vars[62], rowHeight);
			    }

			    left += 8;
			    top += rowHeight / 2;
			    Resources.drawImage(g, 75 + cur, left, top - Resources.imageHeight(75) / 2);

			    left += Resources.imageWidth(75) + 4;
			    Resources.drawText(g, 1, Resources.strings[18] + (cur + 1), left, top, Graphics.VCENTER | Graphics.LEFT);

			    icon = -1;
			    left = vars[60] + vars[62] - 4 - Resources.imageWidth(71) / 2;
			    if (Constants.values[118 + cur] == 4) {
				icon = 71;
			    } else if (Constants.values[118 + cur] == 3) {
				icon = 72;
			    } else if (Constants.values[118 + cur] == 2) {
				icon = 73;
			    } else if (Constants.values[118 + cur] == 0) {
				icon = 70;
			    }

			    if (icon >= 0) {
				Resources.drawImage(g, icon, left - Resources.imageWidth(icon) / 2, top - Resources.imageHeight(icon) / 2);
			    }

			    left = (208 - Resources.imageWidth(68)) / 2;
			    top = vars[61] - 16 - rowHeight - Resources.imageHeight(68) + 2 * vars[66];

			    // The arrow moves down in half-image steps until it is fully on screen. The down
			    // arrow below does the same upward at the bottom.
			    while (top < 0) {
				top += Resources.imageHeight(68) / 2;
			    }

			    Resources.drawImage(g, 68, left, top);
			}

			// The row for the next stage sits 8 pixels below the panel, up to stage 7, with the
			// down arrow 69 under it.
			cur = Constants.values[43] + 1;

			if (cur < 8) {
			    left = vars[60];
			    top = vars[61] + vars[63] + 8;

			    if (Constants.values[cur + 118] != 0) {
				Resources.drawPanel(g, 9, left, top, vars[62], rowHeight);
			    } else {
				Resources.drawPanel(g, 8, left, top, vars[62], rowHeight);
			    }

			    left += 8;
			    top += rowHeight / 2;
			    Resources.drawImage(g, 75 + cur, left, top - Resources.imageHeight(75) / 2);

			    left += Resources.imageWidth(75) + 4;
			    Resources.drawText(g, 1, Resources.strings[18] + (cur + 1), left, top, Graphics.VCENTER | Graphics.LEFT);

			    icon = -1;
			    left = vars[60] + vars[62] - 4 - Resources.imageWidth(71) / 2;
			    if (Constants.values[cur + 118] == 4) {
				icon = 71;
			    } else if (Constants.values[cur + 118] == 3) {
				icon = 72;
			    } else if (Constants.values[cur + 118] == 2) {
				icon = 73;
			    } else if (Constants.values[cur + 118] == 0) {
				icon = 70;
			    }

			    if (icon >= 0) {
				Resources.drawImage(g, icon, left - Resources.imageWidth(icon) / 2, top - Resources.imageHeight(icon) / 2);
			    }

			    left = (208 - Resources.imageWidth(69)) / 2;
			    top = vars[61] + vars[63] + 16 + rowHeight - 2 * vars[66];

			    while (top + Resources.imageHeight(69) > 208) {
				top -= Resources.imageHeight(69) / 2;
			    }

			    Resources.drawImage(g, 69, left, top);
			}

		    }
		    break;

		case 22:
		    drawBackground(g);

		    // Drawing waits until sub-step 0 has set the layout.
		    if (vars[1] != 0) {
			Resources.drawPanel(g, 9, vars[60], vars[61], vars[62], vars[63]);

			left = vars[60] + 8;
			top = vars[61] + 4 + Resources.imageHeight(17) / 2;

			Resources.drawText(g, 2, Resources.strings[20], left, top, Graphics.VCENTER | Graphics.LEFT);

			left = vars[60] + vars[62] - Resources.imageWidth(17) - 8;

			Resources.drawImage(g, 17, left, top - Resources.imageHeight(17) / 2);

			left = vars[60] + 8;
			top = top + 4 + Resources.imageHeight(17) / 2;

			int length = vars[62] - 8 - 8;

			Resources.drawPanel(g, 6, left, top, length, 14 + 3 * Resources.fontHeight(0));

			// A negative values[38] leaves only the paid option, centred. Otherwise two options
			// are shown, priced x1000 and x0, and the selector sits at the left or at x = 108
			// according to vars[75].
			if (Constants.values[38] < 0) {
			    left = (208 - Resources.textWidth(0, Resources.strings[60]) - 2 - Resources.imageWidth(24)) / 2;
			    top = top + 5;
			    Resources.drawImage(g, 24 + vars[73], left, top);

			    left += Resources.imageWidth(24) + 2;
			    Resources.drawText(g, 0, Resources.strings[58], left, top, Graphics.TOP | Graphics.LEFT);
			    Resources.drawText(g, 0, Resources.strings[60], left, top + Resources.fontHeight(0), Graphics.TOP | Graphics.LEFT);

			    top = top + Resources.fontHeight(0) + Resources.fontHeight(0) + 4;
			    Resources.drawText(g, 0, "x1000", 105, top, Graphics.TOP | Graphics.LEFT);

			    Resources.drawImage(g, 18, 104 - (1 + Resources.imageWidth(18)), top - Resources.fontHeight(0) / 2);
			} else {
			    if (vars[75] == 0) {
				left += 4 + 1;
			    } else {
				left = 108;
			    }

			    top = top + 5;
			    Resources.drawImage(g, 24 + vars[73], left, top);

			    left = vars[60] + 12 + 3 + Resources.imageWidth(24);
			    Resources.drawText(g, 0, Resources.strings[58], left, top, Graphics.TOP | Graphics.LEFT);
			    Resources.drawText(g, 0, Resources.strings[60], left, top + Resources.fontHeight(0), Graphics.TOP | Graphics.LEFT);

			    left = 110 + Resources.imageWidth(24);
			    Resources.drawText(g, 0, Resources.strings[59], left, top, Graphics.TOP | Graphics.LEFT);
			    Resources.drawText(g, 0, Resources.strings[60], left, top + Resources.fontHeight(0), Graphics.TOP | Graphics.LEFT);

			    // The two price labels are centred a quarter of the inner width either side of x =
			    // 104.
			    left = 104 - length / 4;
			    top = top + Resources.fontHeight(0) + Resources.fontHeight(0) + 4;
			    Resources.drawText(g, 0, "x1000", left + 1, top, Graphics.TOP | Graphics.LEFT);

			    Resources.drawImage(g, 18, left - (1 + Resources.imageWidth(18)), top - Resources.fontHeight(0) / 2);

			    left = 104 + length / 4;
			    Resources.drawText(g, 0, "x0", left + 1, top, Graphics.TOP | Graphics.LEFT);

			    Resources.drawImage(g, 18, left - (1 + Resources.imageWidth(18)), top - Resources.fontHeight(0) / 2);
			}

			// The coin balance values[41] is centred across the screen, halfway between the top
			// and the panel.
			left = (208 - Resources.imageWidth(18) - 4 - Resources.textWidth(3, "x" + Constants.values[41])) / 2;
			top = vars[61] / 2;

			Resources.drawImage(g, 18, left, top - Resources.imageHeight(18) / 2);

			left += Resources.imageWidth(18) + 4;
			Resources.drawText(g, 3, "x" + Constants.values[41], left, top, Graphics.VCENTER | Graphics.LEFT);
		    }
		    break;
	    }

	    // Nothing in the overlay is drawn while setScreen is rebuilding it.
	    if (vars[4] == 0) {
		if (menu != null) {
		    menu.paint(g);
		}

		if (messageBox != null) {
		    messageBox.paint(g);
		}
	    }
	} catch (Exception e) {
	}

    } // paint

    /**
     * keysNew is compared with single-key masks for new presses, and keysOld is used for held keys
     * in the repeat logic. By use: bits 0 and 1 scroll, 2 and 3 go left and right, 4 and 5 select,
     * 6 is back, 18 toggles sound and 19 flips values[19]. It is synchronized with setScreen, so a
     * screen is never read mid-build.
     */
    private synchronized void handleKeys(int keysNew, int keysOld) {
	// cheat check
	{

	    if (keysNew != 0) {
		for (int n = 0; n < cheatCodes.length; n++) {
		    // Each code tracks its own progress. A mismatch sets progress back to 0 without
		    // testing the same key against the first entry of that code. Any matching key, even a
		    // partial match, sets EventScript.cheatKeyPressed.
		    if (cheatCodes[n][cheatProgress[n]] == keysNew) {
			EventScript.cheatKeyPressed = true;
			
			// For row 0 the presses k1, k2, k2, k1, then 1 << 9 bring the counter to 5, which
			// equals the row length. The counter then resets and the effect runs.
			cheatProgress[n]++;

			if (cheatProgress[n] == cheatCodes[n].length) {
			    cheatProgress[n] = 0;

			    switch (n) {
				case 0:// inject magic

				    for (int i = 0; i < 8; i++) {
					// Setting all eight values[118..125] to 1 leaves them nonzero. handleKeys then
					// lets every stage start, and no status icon is drawn for them.
					Constants.values[118 + i] = 1;
				    }
				    break;
				case 1:// inject coins

				    // This adds 1000 coins, exactly the price of option 0 in state 22.
				    Constants.values[41] += 1000;
				    break;
			    }
			}
		    } else {
			cheatProgress[n] = 0;
		    }
		}
	    }
	}
	// end cheat check

	try {
	    if (vars[4] != 0) {
		return;
	    }

	    // If sound is off, the sound remembered in values[20] is turned on, or 17 when none is
	    // remembered; otherwise the one that is on is remembered and both are cleared. Options
	    // screen 31 is kept in step. The key is consumed by the early return.
	    if ((keysNew & (1 << 18)) != 0) {
		if (Constants.values[17] == 0 && Constants.values[18] == 0) {
		    if (Constants.values[20] == 0) {
			Constants.values[17] = 1;
		    } else {
			// values[20] is used as an index into values, and this code only ever writes 17 or 18
			// to it.
			Constants.values[Constants.values[20]] = 1;
		    }

		    if (vars[0] > 9) {
			display.playSound(23);
		    }

		    if (vars[7] == 31) {
			if (Constants.values[17] != 0) {
			    menu.setChoice(0, 0);
			}
			if (Constants.values[18] == 0 && Constants.values[17] == 0) {
			    menu.setChoice(0, 1);
			}
		    }
		} else {
		    if (Constants.values[18] != 0) {
			Constants.values[20] = 18;
		    } else if (Constants.values[17] != 0) {
			Constants.values[20] = 17;
		    }

		    display.playSound(-1);

		    Constants.values[17] = 0;
		    Constants.values[18] = 0;

		    if (vars[7] == 31) {

			menu.setChoice(0, 1);
		    }
		}

		display.saveRecord("redGMD");
		return;
	    } else if ((keysNew & (1 << 19)) != 0) {
		if (Constants.values[19] == 0) {
		    Constants.values[19] = 1;
		} else {
		    Constants.values[19] = 0;
		}

		Constants.applySettings();

		if (vars[7] == 31) {
		    menu.setChoice(menu.getItemCount() - 2, Constants.values[19]);
		}

		display.saveRecord("redGMD");
		return;
	    }

	    if (menu != null) {
		// A new press sets vars[5] to -6, so a held key repeats from the seventh tick after it,
		// then once per update while the menu is scrollable.
		if (keysNew == (1 << 1)
			|| (keysOld == (1 << 1) && menu.isScrollable()
			&& vars[5]++ >= 0)) {

		    vars[5] = keysNew == 0 ? 0 : -6;

		    menu.scroll(1);
		} else if (keysNew == (1 << 0)
			|| (keysOld == (1 << 0) && menu.isScrollable()
			&& vars[5]++ >= 0)) {

		    vars[5] = keysNew == 0 ? 0 : -6;

		    menu.scroll(-1);
		} else if (keysNew == (1 << 2)) {
		    // On the options screen the new choice takes effect at once: item 0 is sound, item 1
		    // is values[19] and item 2 is language, stepped back here.
		    menu.cycleChoice(-1);

		    if (vars[7] == 31) {
			int result;
			if ((result = menu.getSelected()) == 0) {
			    // Choice 0 of item 0 means sound on, which enables sound 17 and restarts music 23
			    // unless it is already current.
			    if (menu.getChoice(0) == 0) {
				Constants.values[17] = 1;
				Constants.values[18] = 0;

				if (Constants.values[29] != 23) {
				    display.playSound(-1);
				    display.playSound(23);
				}
			    } else {
				Constants.values[17] = 0;
				Constants.values[18] = 0;

				display.playSound(-1);
			    }

			    if (Constants.values[18] != 0) {
				Constants.values[20] = 18;
			    } else if (Constants.values[17] != 0) {
				Constants.values[20] = 17;
			    }
			} else if (result == 1) {
			    Constants.values[19] ^= 1;

			    Constants.applySettings();
			} else if (result == 2) {
			    Constants.values[53]--;

			    // values[53] wraps within 1..5, matching the five options strings[116..120]. The
			    // menu shows it as choice values[53] - 1 (setScreen, screen 31).
			    if (Constants.values[53] < 1) {
				Constants.values[53] = 5;
			    }
			}

			display.saveRecord("redGMD");
		    }
		} else if (keysNew == (1 << 3)) {
		    menu.cycleChoice(1);

		    if (vars[7] == 31) {
			int result;

			if ((result = menu.getSelected()) == 0) {
			    if (menu.getChoice(0) == 0) {
				Constants.values[17] = 1;
				Constants.values[18] = 0;

				if (Constants.values[29] != 23) {
				    display.playSound(-1);
				    display.playSound(23);
				}
			    } else {
				Constants.values[17] = 0;
				Constants.values[18] = 0;

				display.playSound(-1);
			    }

			    if (Constants.values[18] != 0) {
				Constants.values[20] = 18;
			    } else if (Constants.values[17] != 0) {
				Constants.values[20] = 17;
			    }
			} else if (result == 1) {
			    Constants.values[19] ^= 1;

			    Constants.applySettings();
			} else if (result == 2) {
			    Constants.values[53]++;

			    if (Constants.values[53] > 5) {
				Constants.values[53] = 1;
			    }
			}

			display.saveRecord("redGMD");
		    }
		}
	    }

	    // With no screen open the game state decides; otherwise the screen id does. Each handled
	    // key returns, so it acts only once.
	    switch (vars[7]) {
		case -1:
		    switch (vars[0]) {

			case 7:
			    if ((keysNew & (1 << 4)) != 0) {
				vars[3] = 0;
				return;
			    }
			    break;
			case 10:
			    if ((keysNew & (1 << 5)) != 0
				    || (keysNew & (1 << 4)) != 0) {
				setScreen(30, false);

				return;
			    }
			    break;

			case 17:
			    switch (vars[1]) {
				case 2: {
				    // The strip moves 4 pixels per tick while held, and resetting vars[5] to 0
				    // repeats every tick. With vars[62] = 500 it stops at vars[60] = -292, where
				    // 500 - 292 = 208.
				    if ((keysNew & (1 << 2)) != 0
					    || ((keysOld & (1 << 2)) != 0
					    && vars[5]++ >= 0)) {
					vars[5] = 0;

					if (vars[60] < 0) {
					    vars[60] += 4;
					}
				    } else if ((keysNew & (1 << 3)) != 0
					    || ((keysOld & (1 << 3)) != 0
					    && vars[5]++ >= 0)) {
					vars[5] = 0;

					if (vars[60] + vars[62] > 208) {
					    vars[60] -= 4;
					}
				    } else if ((keysNew & (1 << 6)) != 0) {
					// Back goes to state 22 at sub-step 0, so its layout is rebuilt. The images
					// stay until back is pressed in 22.
					vars[0] = 22;
					vars[1] = 0;
				    }
				    break;
				}
			    }
			    return;
			case 18:
			    if (vars[1] == 1) {
				if ((keysNew & (1 << 0)) != 0) {
				    if (Constants.values[43] > 0) {
					Constants.values[43]--;
					return;
				    }
				} else if ((keysNew & (1 << 1)) != 0) {
				    // values[43] stays within 0..7, matching the eight entries values[118..125]
				    // and the cur < 8 test in paint.
				    if (Constants.values[43] < 7) {
					Constants.values[43]++;
					return;
				    }
				} else if ((keysNew & (1 << 5)) != 0
					|| (keysNew & (1 << 4)) != 0) {
				    // A locked stage (status 0) plays sound 8 and stays put; otherwise sub-step 2
				    // in update starts the stage.
				    if (Constants.values[118 + Constants.values[43]] == 0) {
					display.playSound(8);
				    } else {
					vars[1] = 2;
				    }

				    return;
				} else if ((keysNew & (1 << 6)) != 0) {
				    vars[0] = 10;

				    setScreen(30, false);
				    return;
				}
			    }
			    break;
			case 22:
			    if (vars[1] != 0) {
				if ((keysNew & (1 << 3)) != 0
					|| (keysNew & (1 << 2)) != 0) {
				    // Switching options only does something when two options exist, that is when
				    // values[38] is non-negative.
				    if (Constants.values[38] >= 0) {
					vars[75] ^= 1;
					return;
				    }
				} else if ((keysNew & (1 << 5)) != 0
					|| (keysNew & (1 << 4)) != 0) {
				    // Option 0 needs at least 1000 coins in values[41], otherwise message 52
				    // shows. vars[59] records the chosen option for the request and for the coin
				    // charge in update.
				    if (vars[75] == 0 && Constants.values[41] < 1000) {
					setScreen(52, false);
					return;
				    }

				    display.playSound(-1);

				    ready = false;

				    vars[59] = vars[75];

				    vars[0] = 17;
				    vars[1] = 0;

				    display.setSoftKeys(null, null);
				    return;
				} else if ((keysNew & (1 << 6)) != 0) {
				    // The strip images are dropped before returning to the main menu.
				    display.images = null;
				    System.gc();

				    vars[0] = 10;

				    setScreen(30, true);
				    return;
				}
			    }
			    break;
		    }
		    return;
		case 30: {
		    // idx walks the items in the same order that setScreen(30) built them. The && skips
		    // idx++ when online or the link is off, so later items move down. With both off: 0 is
		    // play, 1 options, 2 help, 3 exit.
		    int idx = 0;
		    int item = -1;
		    if ((keysNew & (1 << 5)) != 0
			    || (keysNew & (1 << 4)) != 0) {
			item = menu.getSelected();

			if (item == idx++) {
			    // A nonzero values[48] is a saved continue point, so screen 53 asks whether to
			    // continue or start over.
			    if (Constants.values[48] != 0) {
				setScreen(53, false);
				return;
			    } else {
				vars[0] = 18;
				vars[1] = 0;
				return;
			    }
			} else if (display.onlineEnabled
				&& item == idx++) {
			    vars[0] = 22;
			    vars[1] = 0;
			    return;
			} else if (item == idx++) {
			    setScreen(31, false);

			    return;
			} else if (item == idx++) {
			    setScreen(33, false);

			    return;
			} else if (display.linkEnabled
				&& item == idx++) {
			    midlet.openLink();
			    return;
			} else if (item == idx) {
			    setScreen(38, false);

			    return;
			}
		    } else if ((keysNew & (1 << 6)) != 0) {
			// Back closes the main menu and returns to the title prompt.
			setScreen(-1, false);
		    }
		}
		break;
		case 31:
		    // Select cycles the highlighted item's choice forward, with the same effects as the
		    // right key. A language change here is saved only on back.
		    if ((keysNew & (1 << 5)) != 0
			    || (keysNew & (1 << 4)) != 0) {
			menu.cycleChoice(1);

			int i;

			if ((i = menu.getSelected()) == 0) {
			    if (menu.getChoice(0) == 0) {
				Constants.values[17] = 1;
				Constants.values[18] = 0;

				if (Constants.values[29] != 23) {
				    display.playSound(-1);

				    display.playSound(23);
				}
			    } else {
				Constants.values[17] = 0;
				Constants.values[18] = 0;

				display.playSound(-1);
			    }

			    if (Constants.values[18] != 0) {
				Constants.values[20] = 18;
			    } else if (Constants.values[17] != 0) {
				Constants.values[20] = 17;
			    }

			    display.saveRecord("redGMD");
			} else if (i == 1) {
			    Constants.values[19] ^= 1;

			    Constants.applySettings();

			    display.saveRecord("redGMD");
			} else if (i == 2) {
			    Constants.values[53]++;

			    if (Constants.values[53] > 5) {
				Constants.values[53] = 1;
			    }
			}
		    }

		    if ((keysNew & (1 << 6)) != 0) {
			// reset the strings for the new locale
			if (lastLanguage != Constants.values[53]) {
			    Resources.unload();
			    Resources.loadStrings(this.getClass());
			    Resources.loadFonts(1);
			    Resources.loadGroup(1);
			}

			display.saveRecord("redGMD");

			setScreen(30, true);
			return;
		    }
		    return;
		case 33: {
		    if ((keysNew & (1 << 5)) != 0
			    || (keysNew & (1 << 4)) != 0) {
			// Help entry 2 opens list 51. Every other entry opens page screen 34, which reads this
			// selection.
			if (menu.getSelected() == 2) {
			    setScreen(51, false);

			    return;
			}

			setScreen(34, false);
			return;
		    } else if ((keysNew & (1 << 6)) != 0) {
			setScreen(30, true);
			// This overrides the selection restored by keep, placing it on the help entry, which
			// comes after the online entry only when that is shown.
			menu.setSelected(display.onlineEnabled ? 3 : 2);

			return;
		    }
		}
		break;
		case 34:
		    if ((keysNew & (1 << 6)) != 0) {
			setScreen(33, true);

			return;
		    }
		    break;

		case 37:
		    if ((keysNew & (1 << 5)) != 0
			    || (keysNew & (1 << 4)) != 0) {

			if (menu.getSelected() == 0) {
			    // "Yes" enables sound 17 unless a sound is already on. "No" turns both off and
			    // remembers 17 for the toggle key. Either way the title state 9 begins.
			    if (Constants.values[17] == 0 && Constants.values[18] == 0) {
				Constants.values[17] = 1;
			    }
			} else {
			    Constants.values[17] = 0;
			    Constants.values[18] = 0;

			    Constants.values[20] = 17;
			}

			display.saveRecord("redGMD");

			setScreen(-1, false);

			vars[0] = 9;

			display.setSoftKeys(null, null);
			return;
		    }
		    break;
		case 38:
		    if (((keysNew & (1 << 5)) != 0
			    || (keysNew & (1 << 4)) != 0) && menu.getSelected() == 0) {
			display.playSound(-1);

			midlet.destroyApp(true);
			return;
		    } else if ((keysNew & (1 << 6)) != 0
			    || (((keysNew & (1 << 5)) != 0
			    || (keysNew & (1 << 4)) != 0) && menu.getSelected() == 1)) {

			setScreen(30, true);
			return;
		    }
		    break;

		case 49:
		    // After a cancel, keys are ignored until netState[1] reaches 5. Then the request is
		    // closed and control goes back to the online choice.
		    if (midlet.netState[10] != 0) {

			if (midlet.netState[1] == 5) {
			    midlet.netState[10] = 0;

			    midlet.closeRequest();

			    setScreen(-1, false);

			    vars[0] = 22;
			    vars[1] = 0;
			    return;
			}
		    } else if ((keysNew & (1 << 6)) != 0) {
			display.playSound(-3);
			ready = true;

			// Back swaps in message 131 and raises the cancel flag that the branch above waits on.
			messageBox = new TextLabel(Resources.strings[131]);

			display.setSoftKeys(null, null);

			midlet.netState[10] = 1;

			return;
		    }
		    break;
		case 50:
		    if ((keysNew & (1 << 5)) != 0
			    || (keysNew & (1 << 4)) != 0) {
			// Retry sends update back to sub-step 0, which reopens screen 49 and re-arms the
			// timer.
			vars[1] = 0;

			midlet.netState[8] = (int) (System.currentTimeMillis()
				& 0x7FFFFFFF);

			display.playSound(-1);
			ready = false;
			return;
		    } else if ((keysNew & (1 << 6)) != 0) {
			display.playSound(-3);
			ready = true;

			vars[0] = 22;
			vars[1] = 0;

			// Zero disarms the timeout timer.
			midlet.netState[8] = 0;
			return;
		    }
		    break;
		case 51:
		    if ((keysNew & (1 << 5)) != 0
			    || (keysNew & (1 << 4)) != 0) {
			display.playSound(-1);

			// The chosen entry goes into values[45] and values[47]. A non-negative values[47]
			// later makes state 9 reopen this list with the entry selected.
			int i = menu.getSelected();
			vars[0] = 10;

			Constants.values[45] = Constants.values[47] = i;

			Constants.values[42] = Constants.values[43] = 0;
			display.setSoftKeys(null, null);

			display.changeState(1, 14);
			return;
		    } else if ((keysNew & (1 << 6)) != 0) {
			setScreen(33, false);
			// Back returns to the help list with entry 2 highlighted and clears the pending entry.
			menu.setSelected(2);

			Constants.values[47] = -1;
			return;
		    }
		    break;
		case 52:
		    if ((keysNew & (1 << 5)) != 0
			    || (keysNew & (1 << 4)) != 0) {
			setScreen(-1, false);
			display.setSoftKeys(Resources.strings[176], Resources.strings[177]);
			return;
		    }
		    break;
		case 53:
		    if ((keysNew & (1 << 5)) != 0
			    || (keysNew & (1 << 4)) != 0) {
			if (menu.getSelected() == 0) {
			    display.playSound(-1);

			    // Stage and level come from the continue point. For values[48] = 7: stage 7/3 = 2,
			    // level 7%3 + 6 = 7, shown as "3-2" on screen 53.
			    Constants.values[43] = Constants.values[48] / 3;
			    Constants.values[42] = (Constants.values[48] % 3)
				    + (Constants.values[43] * 3);
			    display.setSoftKeys(null, null);
			    display.changeState(1, 4);
			    return;
			} else {
			    Constants.values[43] = 0;
			    Constants.values[42] = 0;

			    vars[0] = 18;
			    vars[1] = 0;
			    return;
			}
		    } else if ((keysNew & (1 << 6)) != 0) {
			setScreen(30, true);
			return;
		    }
		    break;
		case 55:
		    if ((keysNew & (1 << 5)) != 0
			    || (keysNew & (1 << 4)) != 0) {
			setScreen(-1, false);
			display.setSoftKeys(Resources.strings[176], Resources.strings[177]);

			Constants.values[51] = 0;
			return;
		    }
		    break;
		case 58: {
		    if ((keysNew & (1 << 5)) != 0
			    || (keysNew & (1 << 4)) != 0) {
			if (menu.getSelected() == 0) {
			    try {
				// The link is handed to the platform and the app closes. If the request throws,
				// the dialog stays open.
				midlet.platformRequest(midlet.linkUrl);
				midlet.destroyApp(false);
				return;
			    } catch (Exception e) {
				return;
			    }
			}

			setScreen(30, true);
			return;
		    } else if ((keysNew & (1 << 6)) != 0) {
			setScreen(30, true);
			return;
		    }
		}
		break;
		case 59:
		    if ((keysNew & (1 << 5)) != 0
			    || (keysNew & (1 << 4)) != 0) {
			// The language becomes the selection plus 1, so 1..5. Resources are reloaded in that
			// language before the 5000 ms splash of state 7.
			Constants.values[53] = menu.getSelected() + 1;

			setScreen(-1, false);
			vars[0] = 7;
			vars[3] = 5000;

			display.setSoftKeys(null, null);

			Resources.unload();
			Resources.loadStrings(this.getClass());
			Resources.loadFonts(1);
			Resources.loadGroup(1);

			display.saveRecord("redGMD");
			display.refresh();
			return;
		    }
	    }
	} catch (Exception e) {
	}

    } // handleKeys

    /**
     * Both pause and resume make the same playSound(-1) call that comes before a sound change or
     * after sound is turned off.
     */
    public final void pause() {
	try {
	    display.playSound(-1);
	} catch (Exception e) {
	}

    } // pause

    public final void resume() {
	try {
	    display.playSound(-1);
	} catch (Exception e) {
	}

    } // resume

    /**
     * Replaces the overlay for screenType. The old menu's selection is kept in vars[6], and keep
     * restores the one saved before that. Any exception leaves the overlay partly built, but
     * vars[4] is still cleared at the end.
     */
    public final synchronized void setScreen(int screenType, boolean keep) {
	// While this is 1, handleKeys returns early and paint skips the menu and message box. Both
	// see no half-built screen.
	vars[4] = 1;
	try {
	    int oldIndex, i, topIndex;
	    // Example: in the main menu, choosing options (index 2) saves 2. Back calls setScreen(30,
	    // true), which reads that 2 as oldIndex, so the main menu returns to the options entry.
	    oldIndex = vars[6];
	    if (menu != null) {
		vars[6] = menu.getSelected();
	    }

	    vars[7] = screenType;

	    switch (screenType) {
		case -1:
		    menu = null;
		    messageBox = null;

		    if (vars[0] == 10) {
			display.setSoftKeys(Resources.strings[175], null);
		    }
		    break;
		case 30: {
		    // Four fixed items plus one for online and one for the link, in the order play,
		    // online, options, help, link, exit, which handleKeys walks with idx.
		    i = 4;
		    int index = 0;
		    if (display.onlineEnabled) {
			i++;
		    }

		    if (display.linkEnabled) {
			i++;
		    }

		    String[] options = new String[i];
		    options[index++] = Resources.strings[2];
		    if (display.onlineEnabled) {
			options[index++] = Resources.strings[3];
		    }

		    options[index++] = Resources.strings[4];
		    options[index++] = Resources.strings[5];
		    if (display.linkEnabled) {
			options[index++] = Resources.strings[7];
		    }

		    options[index] = Resources.strings[10];
		    messageBox = null;

		    menu = new Camera(
			    Resources.strings[0],
			    options,
			    null, 1, Graphics.TOP | Graphics.HCENTER);

		    display.setSoftKeys(Resources.strings[176],
			    Resources.strings[177]);
		}
		break;
		case 31: {
		    messageBox = null;

		    String[] items = {
			    Resources.strings[32],
			    Resources.strings[34],
			    "  Language  ",
			};

		    String[][] choices = {
			{
			    Resources.strings[30],
			    Resources.strings[32],},
			{
			    Resources.strings[34],
			    Resources.strings[33],},
			{
			    Resources.strings[116],
			    Resources.strings[117],
			    Resources.strings[118],
			    Resources.strings[119],
			    Resources.strings[120],},};

		    menu = new Camera(Resources.strings[4],
			    items,
			    null, 1, Graphics.TOP | Graphics.HCENTER);
		    for (i = 0; i < choices.length; i++) {
			menu.setChoices(i, choices[i], 0);
		    }

		    // Choice 0 means sound 17 is on and choice 1 means all sound is off. When only 18 is
		    // on, neither call runs and the choice from setChoices stays.
		    if (Constants.values[17] != 0) {
			menu.setChoice(0, 0);
		    }

		    if (Constants.values[18] == 0 && Constants.values[17] == 0) {
			menu.setChoice(0, 1);
		    }

		    menu.setChoice(1, Constants.values[19]);

		    // values[53] runs from 1 to 5 and maps to choices 0 to 4.
		    lastLanguage = Constants.values[53];
		    menu.setChoice(2, Constants.values[53] - 1);

		    display.setSoftKeys(Resources.strings[176],
			    Resources.strings[177]);
		}
		break;
		case 33: {
		    String[] c;
		    // The online list adds the strings[27] entry. In both lists strings[21] sits at index
		    // 2, the entry that opens list 51.
		    if (display.onlineEnabled) {
			c = new String[]{
			    Resources.strings[22],
			    Resources.strings[23],
			    Resources.strings[21],
			    Resources.strings[24],
			    Resources.strings[25],
			    Resources.strings[26],
			    Resources.strings[27],
			    Resources.strings[28],
			    Resources.strings[29],};
		    } else {
			c = new String[]{
			    Resources.strings[22],
			    Resources.strings[23],
			    Resources.strings[21],
			    Resources.strings[24],
			    Resources.strings[25],
			    Resources.strings[26],
			    Resources.strings[28],
			    Resources.strings[29],};
		    }

		    menu = new Camera(Resources.strings[5],
			    c,
			    null, 1, Graphics.TOP | Graphics.HCENTER);

		    messageBox = null;

		    display.setSoftKeys(Resources.strings[176],
			    Resources.strings[177]);
		}
		break;
		case 34: {
		    // This reads the selection from the help list that is still in menu. Index 2 never
		    // gets here, so later indices move down by one to fit the page list c.
		    topIndex = menu.getSelected();

		    if (topIndex > 2) {
			topIndex -= 1;
		    }

		    String[] c;
		    String[] paragraphs;

		    if (display.onlineEnabled) {
			c = new String[]{
			    Resources.strings[22],
			    Resources.strings[23],
			    Resources.strings[24],
			    Resources.strings[25],
			    Resources.strings[26],
			    Resources.strings[27],
			    Resources.strings[28],
			    Resources.strings[29],};

			paragraphs = Resources.pages[topIndex];
		    } else {
			c = new String[]{
			    Resources.strings[22],
			    Resources.strings[23],
			    Resources.strings[24],
			    Resources.strings[25],
			    Resources.strings[26],
			    Resources.strings[28],
			    Resources.strings[29],};

			// The offline list lacks page 5 (strings[27]), so later entries skip one page. For
			// example, topIndex 5 (strings[28]) uses pages[6].
			if (topIndex > 4) {
			    paragraphs = Resources.pages[1 + topIndex];
			} else {
			    paragraphs = Resources.pages[topIndex];
			}
		    }

		    try {
			// Only the strings[29] page gets the version values filled in.
			if (c[topIndex].equals(Resources.strings[29])) {
			    String value;
			    if ((value = midlet.getAppProperty("MIDlet-Version")) != null) {
				for (i = 0; i < paragraphs.length; i++) {
				    // This rewrites the entries of Resources.pages in place, since paragraphs is that
				    // same array. Later visits find the placeholder already replaced, and the
				    // Internal-Version line below overwrites the last entry again each time.
				    paragraphs[i] = Resources.replace(paragraphs[i], "SET_VERSION_STRING", value);
				}
			    }

			    if ((value = midlet.getAppProperty("Internal-Version")) != null) {
				paragraphs[paragraphs.length - 1] = "<BR><BR>" + value;
			    }
			}
		    } catch (Exception ex) {
		    }

		    menu = new Camera(Resources.strings[9],
			    null,
			    null, 1, Graphics.TOP | Graphics.HCENTER);

		    menu.setText(c[topIndex], paragraphs);

		    messageBox = null;

		    display.setSoftKeys(null,
			    Resources.strings[177]);
		}
		break;
		case 37: {
		    String[] c = {
			Resources.strings[52],
			Resources.strings[53],};

		    menu = new Camera(null,
			    c,
			    null, 0, Graphics.TOP | Graphics.HCENTER);

		    messageBox = new TextLabel(Resources.strings[126]);

		    // Yes/no dialogs start on the second item. The menu is placed at 104, and the message
		    // box sits 4 pixels above its top.
		    menu.setSelected(1);
		    menu.setPosition(208 / 2);
		    messageBox.y = menu.top - messageBox.height - 4;

		    display.setSoftKeys(Resources.strings[176], null);
		}
		break;
		case 38: {
		    menu = null;

		    String[] c = {
			Resources.strings[52],
			Resources.strings[53],};

		    menu = new Camera(null,
			    c,
			    null, 0, Graphics.TOP | Graphics.HCENTER);

		    messageBox = new TextLabel(Resources.strings[128]);

		    menu.setSelected(1);
		    menu.setPosition(208 / 2);
		    messageBox.y = menu.top - messageBox.height - 4;

		    display.setSoftKeys(Resources.strings[176], null);
		}
		break;
		case 49:
		    menu = null;

		    // Starts the connection: the old link is reset, the 50-second timer is armed, and
		    // request 10 is sent; update waits on it in sub-step 1.
		    midlet.resetConnection(true);
		    midlet.netState[8] = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
		    midlet.sendRequest(10, null);

		    messageBox = new TextLabel(
			    Resources.strings[142]);

		    display.setSoftKeys(null,
			    Resources.strings[185]);
		    break;
		case 50: {
		    menu = null;

		    messageBox = new TextLabel(
			    Resources.strings[143]);

		    display.setSoftKeys(
			    Resources.strings[184],
			    Resources.strings[185]);
		}
		break;
		case 51: {
		    String[] c = {
			Resources.texts[12],
			Resources.texts[13],
			Resources.texts[14],
			Resources.texts[15],
			Resources.texts[16],
			Resources.texts[17],
			Resources.texts[18],
			Resources.texts[19],
			Resources.texts[20],
			Resources.texts[21],
			Resources.texts[22],
			Resources.texts[23],};

		    menu = new Camera(Resources.strings[21],
			    c, null, 1, Graphics.TOP | Graphics.HCENTER);

		    messageBox = null;

		    // A pending entry from values[47] is preselected if it lies in 0..11, then cleared.
		    if (Constants.values[47] >= 0
			    && Constants.values[47] < c.length) {
			menu.setSelected(Constants.values[47]);

			Constants.values[47] = -1;
		    }

		    display.setSoftKeys(Resources.strings[176],
			    Resources.strings[177]);
		}
		break;
		case 52: {
		    menu = null;

		    messageBox = new TextLabel(
			    Resources.strings[145]);

		    display.setSoftKeys(Resources.strings[182], null);
		}
		break;
		case 53: {
		    messageBox = null;

		    // The label counts from 1: values[48] = 7 gives "3-2".
		    String[] c = {
			Resources.strings[81] + Integer.toString(1 + (Constants.values[48] / 3))
			+ "-" + Integer.toString(1 + (Constants.values[48] % 3)),
			Resources.strings[82],};

		    menu = new Camera(Resources.strings[2],
			    c, null, 1, Graphics.TOP | Graphics.HCENTER);

		    display.setSoftKeys(Resources.strings[176],
			    Resources.strings[177]);
		}
		break;
		case 55: {
		    menu = null;

		    messageBox = new TextLabel(
			    Resources.strings[149] + Constants.values[51] + Resources.strings[150]);

		    // The count is cleared as soon as the message text holds it.
		    Constants.values[51] = 0;

		    display.setSoftKeys(Resources.strings[182], null);
		}
		break;
		case 58: {
		    String[] c = {
			Resources.strings[52],
			Resources.strings[53],};

		    menu = new Camera(null,
			    c,
			    null, 0, Graphics.TOP | Graphics.HCENTER);

		    messageBox = new TextLabel(Resources.strings[129]);

		    menu.setSelected(1);
		    menu.setPosition(208 / 2);
		    messageBox.y = menu.top - messageBox.height - 4;

		    display.setSoftKeys(Resources.strings[176], Resources.strings[177]);
		}
		break;
		case 59: {
		    menu = null;

		    String[] c = {
			Resources.strings[116],
			Resources.strings[117],
			Resources.strings[118],
			Resources.strings[119],
			Resources.strings[120],};

		    menu = new Camera(null,
			    c, null, 0, Graphics.TOP | Graphics.HCENTER);

		    menu.setSelected(0);

		    messageBox = null;

		    display.setSoftKeys(Resources.strings[182], null);
		}
		break;
	    }

	    if (keep && menu != null) {
		menu.setSelected(oldIndex);
	    }
	} catch (Exception e) {
	}
	vars[4] = 0;
    }

    /**
     * Thirty bands of 6 pixels give 180 pixels of sky. The ground from y = 173 covers part of the
     * last bands. Any exception stops the drawing quietly.
     */
    private void drawBackground(Graphics g) {
	int y, x;

	try {
	    y = 0;

	    for (int i = 0; i < gradient.length; i++) {
		g.setColor(gradient[i]);

		g.fillRect(0, y, 208, 6);
		y += 6;
	    }

	    g.setColor(0x197D0D);

	    // The fill covers 173 + 35 = 208, down to the bottom edge; the ground-edge tiles go on it.
	    g.fillRect(0, 173, 208, 35);

	    for (x = 0; x < 208; x += Resources.imageWidth(26)) {
		Resources.drawImage(g, 26, x, 173);
	    }

	    // Image 83 shows in every state-10 frame. Images 66 and 67 show only while no screen is
	    // open.
	    if (vars[0] == 10) {
		if (vars[7] == -1) {
		    Resources.drawImage(g, 66, 34 - Resources.imageWidth(66) / 2, 190 - Resources.imageHeight(66));

		    // Subtracting both half widths puts the right edge of image 67 at 174, or at 175 for
		    // an odd width, while image 66 is centred on x = 34.
		    Resources.drawImage(g, 67, 174 - (Resources.imageWidth(67) >> 1) - Resources.imageWidth(67) / 2, 190 - Resources.imageHeight(67));
		}

		Resources.drawImage(g, 83, (208 - Resources.imageWidth(83)) / 2, 4);
	    }
	} catch (Exception e) {
	}
    } // drawBackground

} // end class GameView
