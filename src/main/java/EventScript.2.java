import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the object templates, per-copy object instances and minimap strip images, all driven by
 * the flat int array state.
 */
public final class EventScript implements Drawable {
    private SnoopyRedBaron game;
    private Constants display;
    private TextLabel dialog;
    private int[] state = new int[386];
    public static boolean initialized = false;
    private int[] effectSlots;
    private int[] offsetTable;
    private GameObject[] objects;
    private short[][] cellFlags;
    private GameObject[] templates = new GameObject[85];
    private short[][] drawList;
    private short[] drawOrder;
    private int[][] commandArgs;
    private Image[] images;
    public static boolean paused = false;

    /**
     * Retries the whole load until it finishes without an exception or error, and keeps repeating
     * while Constants.vars[21] is nonzero.
     */
    private void loadObjectData() {
        Object data = null;
        int failed;
        do {
            failed = 0;
            try {
                byte[] buffer = new byte[6080];
                InputStream stream;
                (stream = this.getClass().getResourceAsStream("/object.bin")).read(buffer);
                stream.close();
                int offset = 0;
                this.display.setProgress(70);
                // header: entry count, followed by a table of 4-byte start offsets
                int count = (buffer[0] & 0xff) << 8 | buffer[1] & 0xff;
                short total = 0;
                for (int type = 0; type < 85; type++) {
                    // state[type + 301] is the entry index for this type; a negative value leaves
                    // the type without a template or copies.
                    if (this.state[type + 301] >= 0) {
                        int pos = 2 + (this.state[type + 301] << 2);
                        int start = (buffer[pos++] & 0xff) << 24 | (buffer[pos++] & 0xff) << 16 | (buffer[pos++] & 0xff) << 8
                                | buffer[pos++] & 0xff;
                        int end;
                        // The last entry has no successor in the table, so it runs to the end of
                        // the buffer.
                        if (this.state[type + 301] == count - 1) {
                            end = buffer.length;
                        } else {
                            end = (buffer[pos++] & 0xff) << 24 | (buffer[pos++] & 0xff) << 16 | (buffer[pos++] & 0xff) << 8
                                    | buffer[pos] & 0xff;
                        }
                        byte[] chunk = new byte[end - start];
                        System.arraycopy(buffer, start, chunk, 0, chunk.length);
                        this.templates[type] = new GameObject(type, chunk);
                        switch (this.templates[type].props[0]) {
                            case 3:
                                {
                                    short variant = this.templates[type].props[19];
                                    // When vars[42] % 3 is 1, state[57] is left unchanged.
                                    if (Constants.vars[42] % 3 == 0) {
                                        // The low 13 bits carry the id and 0x2000 is a flag bit,
                                        // so a resolved id must stay below 0x2000.
                                        this.state[57] = Resources.resolveId(7, variant, Constants.vars[37]) | 0x2000;
                                        break;
                                    }
                                    if (Constants.vars[42] % 3 == 2) {
                                        this.state[57] = Resources.resolveId(8, variant, Constants.vars[37]) | 0x2000;
                                    }
                                    break;
                                }
                            case 4:
                                {
                                    int variant;
                                    // Negative variants are resolved by their magnitude.
                                    if ((variant = this.templates[type].props[19]) < 0) {
                                        variant = -variant;
                                    }
                                    this.templates[type].props[27] = (short) Resources.resolveId(this.templates[type].props[27] & 0x1fff, variant, Constants.vars[37]);
                                    this.templates[type].props[28] = (short) Resources.resolveId(this.templates[type].props[28] & 0x1fff, variant, Constants.vars[37]);
                                    short secondary = this.templates[type].props[26];
                                    // Only ids flagged with 0x2000 are resolved, and the flag is
                                    // kept on the result.
                                    if ((this.templates[type].props[35] & 0x2000) != 0) {
                                        this.templates[type].props[35] = (short) (Resources.resolveId(this.templates[type].props[35] & 0x1fff, secondary, Constants.vars[37]) | 0x2000);
                                    }
                                    break;
                                }
                            case 8:
                                {
                                    short variant = this.templates[type].props[18];
                                    if ((this.templates[type].props[17] & 0x2000) != 0) {
                                        this.templates[type].props[17] = (short) (Resources.resolveId(this.templates[type].props[17] & 0x1fff, variant, Constants.vars[37]) | 0x2000);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        // state[type + 131] copies are placed from objects index state[type +
                        // 216]. Each copy's props[14] is the running total of props[13], so every
                        // copy owns its own run of drawList rows; sizes 3 and 5 give offsets 0 and
                        // 3 and a total of 8.
                        for (int copy = 0; copy < this.state[type + 131]; copy++) {
                            this.objects[this.state[type + 216] + copy] = new GameObject(this.templates[type]);
                            this.objects[this.state[type + 216] + copy].props[14] = total;
                            total += this.objects[this.state[type + 216] + copy].props[13];
                        }
                    }
                }
                this.display.setProgress(90);
                // Sized only after every copy has added its props[13], giving one 7-short row per
                // draw entry.
                this.drawList = new short[total][7];
                this.drawOrder = new short[total];
            } catch (Exception | Error e) {
                failed = 1;
            }
        } while (failed != 0 || Constants.vars[21] != 0);
    }

    private void buildMapImages() {
        int failed;
        do {
            failed = 0;
            try {
                if (this.state[0] != 12 && this.state[0] != 13) {
                    Resources.loadImageGroup(3);
                    int slot = Resources.imageSlots[364][0];
                    Resources.images[slot] = this.display.loadImage(slot, this.state[103]);
                    int otherSlot = Resources.imageSlots[371][0];
                    Resources.images[otherSlot] = this.display.loadImage(otherSlot, this.state[104]);
                } else {
                    Resources.loadImageGroup(2);
                }
                EventScript self = this;
                // Shifting by 8 before dividing and after gives a floor division. With state[8] =
                // 1000 and state[9] = 100: 208000*256/800 = 66560, and >>8 gives mapWidth 260.
                int mapWidth = (self.state[8] * 208 << 8) / (self.state[9] << 3) >> 8;
                // This is the same example scaled back up: 208000*256/260 = 204800, and >>8 gives
                // 800.
                self.state[15] = (208 * self.state[8] << 8) / mapWidth >> 8;
                self.state[115] = 0;
                // The strip count is the ceiling of mapWidth/208, so 260 gives 2 strips.
                for (int remaining = mapWidth; remaining > 0; remaining -= 208) {
                    self.state[115]++;
                }
                self.images = new Image[self.state[115]];
                for (int strip = 0; strip < self.state[115]; strip++) {
                    int width;
                    // Every strip is 208 wide except the last, which takes the remainder: 52 in
                    // the example.
                    if ((width = mapWidth - strip * 208) > 208) {
                        width = 208;
                    }
                    self.images[strip] = Image.createImage(width, 26);
                    Graphics graphics;
                    (graphics = self.images[strip].getGraphics()).setColor(Resources.colors[self.state[16]]);
                    graphics.fillRect(0, 0, width, 26);
                }
                for (int cell = 0; cell < self.cellFlags.length; cell++) {
                    switch (self.cellFlags[cell][0]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        // Types 0..10 and 25 are never painted onto the map.
                        case 25:
                            break;
                        default:
                            if (self.cellFlags[cell][3] != -1) {
                                short color = self.templates[self.cellFlags[cell][0]].props[10];
                                short width = self.templates[self.cellFlags[cell][0]].props[8];
                                short height = self.templates[self.cellFlags[cell][0]].props[9];
                                if (color >= 0 && width > 0 && height > 0) {
                                    // The world position is scaled into map pixels with the same
                                    // factors used for the terrain below.
                                    int x = self.cellFlags[cell][1] * mapWidth / self.state[8];
                                    int y = self.cellFlags[cell][2] * 208 / (self.state[9] << 3);
                                    // adjust the position by the object's anchor
                                    switch (self.templates[self.cellFlags[cell][0]].props[6]) {
                                        case 0:
                                            x -= width / 2;
                                            y -= height / 2;
                                            break;
                                        case 2:
                                            x -= width / 2;
                                            break;
                                        case 3:
                                            x -= width;
                                            break;
                                        case 4:
                                            y -= height / 2;
                                            break;
                                        case 5:
                                            x -= width;
                                            y -= height / 2;
                                            break;
                                        case 6:
                                            y -= height;
                                            break;
                                        case 7:
                                            x -= width / 2;
                                            y -= height;
                                            break;
                                        case 8:
                                            x -= width;
                                            y -= height;
                                            break;
                                        default:
                                            break;
                                    }
                                    int strip = 0;
                                    while (x >= 208) {
                                        x -= 208;
                                        strip++;
                                    }
                                    // An object that crosses the strip's right edge is also drawn
                                    // onto the next strip, shifted left by 208.
                                    if (x + width >= 208) {
                                        Graphics graphics;
                                        (graphics = self.images[strip + 1].getGraphics()).setColor(Resources.colors[color]);
                                        graphics.fillRect(x - 208, y, width, height);
                                    }
                                    Graphics graphics;
                                    (graphics = self.images[strip].getGraphics()).setColor(Resources.colors[color]);
                                    graphics.fillRect(x, y, width, height);
                                }
                            }
                            break;
                    }
                }
                int strip = 0;
                int stripStart = 0;
                Graphics graphics;
                (graphics = self.images[0].getGraphics()).setColor(Resources.colors[self.state[17]]);
                // Terrain is drawn one pixel column at a time, as a vertical line from the scaled
                // ground height down to the strip bottom at 26.
                for (int column = 0; column < mapWidth; column++) {
                    // This relies on every strip before the last being exactly 208 wide, so
                    // stripStart advances in steps of 208.
                    if (column - stripStart >= 208) {
                        stripStart += self.images[strip++].getWidth();
                        (graphics = self.images[strip].getGraphics()).setColor(Resources.colors[self.state[17]]);
                    }
                    // Map column to world x: in the example, column 130 samples getHeightAt(500).
                    int height = self.getHeightAt(column * self.state[8] / mapWidth);
                    int row = 0;
                    graphics.drawLine(column - stripStart, height * 208 / (self.state[9] << 3), column - stripStart, 26);
                }
            } catch (Exception e) {
                failed = 1;
            }
        } while (failed != 0 || Constants.vars[21] != 0);
    }

    public final void handleCommand() {
        try {
            // Every handled command is bracketed by beginCommand and endCommand. An exception
            // skips endCommand and is swallowed.
            this.display.beginCommand();
            switch (Constants.vars[22]) {
                case 34:
                    this.setScreen(34, false);
                    this.state[25] = 0;
                    break;
                case 39:
                    this.display.handleAction("redGMD");
                    break;
                case 56:
                    if (this.state[0] == 12) {
                        // The block index depends on the mode in state[0]: 0 for mode 12, vars[46]
                        // for mode 13, and 3 + vars[45] for mode 14.
                        this.loadEventBlocks(0);
                        this.display.showMessage(Resources.texts[183], null);
                    } else if (this.state[0] == 13) {
                        this.loadEventBlocks(Constants.vars[46]);
                        this.display.showMessage(Resources.texts[183], null);
                    } else if (this.state[0] == 14) {
                        this.loadEventBlocks(3 + Constants.vars[45]);
                        // A negative vars[47] selects a different message in mode 14.
                        if (Constants.vars[47] >= 0) {
                            this.display.showMessage(Resources.texts[182], null);
                        } else {
                            this.display.showMessage(Resources.texts[186], null);
                        }
                    }
                    // Clearing vars[22] to -1 keeps commands 56 and 57 from being handled again.
                    // Commands 34 and 39 leave it set.
                    Constants.vars[22] = -1;
                    break;
                case 57:
                    this.state[0] = 16;
                    this.reset();
                    this.display.showScreen(-1);
                    Constants.vars[22] = -1;
                    break;
                default:
                    break;
            }
            this.display.endCommand();
            return;
        } catch (Exception e) {
            return;
        }
    }
}
