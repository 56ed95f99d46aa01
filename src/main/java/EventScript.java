import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Holds one level's state, mostly in the int array state at fixed slots. Construction loads the
 * selected map from a "maps<N>.bin" resource.
 */
public final class EventScript implements Drawable {
  private SnoopyRedBaron game;
  private Constants display;
  private Camera menu;
  private TextLabel dialog;
  /**
   * Slots 131..215 hold per-type instance counts, 216..300 their start offsets into objects, and
   * 301..385 per-type indices (-1 when unset). With 85 types, 301 + 85 = 386 fills the array
   * exactly.
   */
  private int[] state = new int[386];
  public static boolean initialized = false;
  private int[][][] cellMap;
  private int[] effectSlots;
  private int[] offsetTable;
  private int[] labels;
  private String[] names;
  private GameObject[] objects;
  private short[][] cellFlags;
  private GameObject[] templates = new GameObject[85];
  private short[][] items;
  private short[][] drawList;
  private short[] drawOrder;
  private int[][] commandArgs;
  /**
   * 72 entries, one per 5 degrees, scaled so 256 stands for 1.0; for example entry 18 (90 degrees)
   * is 256.
   */
  private final int[] sinTable = { 0, 22, 44, 66, 87, 108, 127, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252, 255, 256, 255, 252, 247, 240, 232, 221, 209, 196, 181, 164, 146, 127, 108, 87, 66, 44, 22, 0, -22, -44, -66, -87, -108, -128, -146, -164, -181, -196, -209, -221, -232, -240, -247, -252, -255, -256, -255, -252, -247, -240, -232, -221, -209, -196, -181, -164, -146, -128, -108, -87, -66, -44, -22 };
  /**
   * Same 72-entry, 5-degree, 256-scaled layout as sinTable, starting at 256 for 0 degrees.
   */
  private final int[] cosTable = { 256, 255, 252, 247, 240, 232, 221, 209, 196, 181, 164, 146, 128, 108, 87, 66, 44, 22, 0, -22, -44, -66, -87, -108, -127, -146, -164, -181, -196, -209, -221, -232, -240, -247, -252, -255, -256, -255, -252, -247, -240, -232, -221, -209, -196, -181, -164, -146, -128, -108, -87, -66, -44, -22, 0, 22, 44, 66, 87, 108, 128, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252, 255 };
  /**
   * 18 entries that track the tangent of 0 to 85 degrees in 5-degree steps times 256; entry 9 (45
   * degrees) is 255.
   */
  private final int[] angleSteps = { 0, 22, 45, 68, 93, 119, 147, 179, 214, 255, 305, 365, 443, 548, 703, 955, 1451, 2926 };
  private Image[] images;
  private String[][] labels2 = new String[22][3];
  private int level = 0;
  private final int[][] layerParams = { { 256, 131072, 131072, 256, 2048 }, { 256, 131072, 131072, 256, 4096 }, { 256, 131072, 131072, 256, 8192 }, { 256, 131072, 131072, 256, 16384 }, { 256, 131072, 131072, 256, 32768 }, { 256, 131072, 131072, 256, 65536 }, { 256, 131072, 131072, 256, 131072 } };
  private int[] counters = new int[7];
  public static boolean paused = false;

  public EventScript(Constants display, SnoopyRedBaron game, int mode) {
    this.display = display;
    this.game = game;
    this.state[7] = -1;
    this.state[0] = mode;
    this.objects = null;
    this.cellFlags = null;
    this.items = null;
    this.drawList = null;
    this.drawOrder = null;
    Resources.loadedCount = 0;
    this.commandArgs = null;
    System.gc();
    this.state[25] = 3;
    this.state[27] = 3;
    this.state[28] = 0;
    this.state[23] = 0;
    this.state[20] = 0;
    this.state[21] = 0;
    this.state[29] = 0;
    this.state[19] = 1;
    this.state[109] = -1;
    this.state[111] = 0;
    this.state[110] = 0;
    this.state[12] = 106496;
    this.state[13] = 53248;
    this.display.setProgress(40);
    // loadMaps fills the state slots and allocates objects; the two calls that follow run only
    // after that.
    loadMaps();
    loadObjectData();
    buildMapImages();

  }

  private void loadMaps() {
        boolean retry = false;
        do {
            try {
                // settings[36] maps are packed per file. For example, with 4 per file, map 6 is
                // sub-map 2 of maps1.bin.
                int mapGroup = Constants.settings[42] / Constants.settings[36];
                int mapSubIndex = Constants.settings[42] % Constants.settings[36];
                String fileName = "maps" + mapGroup + ".bin";

                // Compute total map file size using Constants.getStreamLength()
                InputStream size_s;
                // The stream is opened once just to measure it, so the buffer below can be
                // allocated at the exact size.
                int totalSize = Constants.getStreamLength(size_s = getClass().getResourceAsStream("/" + fileName));
                size_s.close();

                // Load the full map file
                InputStream mapFile = getClass().getResourceAsStream("/" + fileName);
                byte[] fileData = new byte[totalSize];
                mapFile.read(fileData);
                mapFile.close();

                // Read the map index table from fileData
                display.setProgress(47);
                int pos = 0;
                // Header: a big-endian 16-bit map count, then one 4-byte start offset per map.
                int mapCount = (fileData[pos++] & 0xFF) << 8 | (fileData[pos++] & 0xFF);

                pos += (mapSubIndex << 2);
                int startOffset = (fileData[pos++] & 0xFF) << 24 | (fileData[pos++] & 0xFF) << 16
                        | (fileData[pos++] & 0xFF) << 8 | (fileData[pos++] & 0xFF);

                int endOffset;
                if (mapSubIndex == mapCount - 1) {
                    // No following index entry exists for the last map, so it runs to the end of
                    // the file.
                    endOffset = fileData.length; // last map goes to EOF
                } else {
                    endOffset = (fileData[pos++] & 0xFF) << 24 | (fileData[pos++] & 0xFF) << 16
                            | (fileData[pos++] & 0xFF) << 8 | (fileData[pos++] & 0xFF);
                }

                // Extract just this map's bytes
                byte[] mapData = new byte[endOffset - startOffset];
                System.arraycopy(fileData, startOffset, mapData, 0, mapData.length);

                System.gc();
                display.setProgress(50);
                pos = 0;

                // Read config settings from mapData
                pos += 2;
                state[116] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[117] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[118] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                int topSteps = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                int bottomSteps = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                int topPercent = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                int bottomPercent = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                // Invalid band percentages fall back to 20 and 20, which keeps the two bands
                // within the height.
                if (topPercent <= 0 || bottomPercent <= 0 || topPercent + bottomPercent > 100) {
                    topPercent = 20;
                    bottomPercent = 20;
                }
                state[40] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[41] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[42] = Constants.settings[37] * ((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF));
                state[43] = Constants.settings[37] * ((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF));
                state[44] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[45] = Constants.settings[37] * ((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF));
                state[46] = Constants.settings[37] * ((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF));
                // Percent is turned into 8.8 fixed point: 50 becomes 50 * 256 / 100 = 128.
                state[53] = (((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)) << 8) / 100;
                state[54] = (((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)) << 8) / 100;
                state[55] = (((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)) << 8) / 100;
                state[56] = (((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)) << 8) / 100;
                state[16] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[17] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[14] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[39] = (((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)) << 8) / 100;
                state[48] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[47] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[70] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[51] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                // Settings[37] scales every map distance read here and below.
                state[51] *= Constants.settings[37];
                state[103] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[104] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[106] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[50] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                display.setProgress(52);

                // Init entity counts
                for (int type = 0; type < 85; type++) {
                    state[type + 131] = 0;
                    // An index of -1 marks a type that the map does not list.
                    state[type + 301] = -1;
                    templates[type] = null;
                }

                // Read per-entity-type counts and indices
                int count;
                int index;
                // Each record is 6 bytes: type, instance count and index, all 16-bit. A type
                // listed twice keeps its last record.
                for (count = (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF), index = 0; index < count; index++) {
                    int type = (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                    state[type + 131] = (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                    state[type + 301] = (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                }

                // Types 52..84 always have exactly one instance
                for (int type = 52, entityTypeIdx = 53; type < 85; type++) {
                    state[type + 301] = entityTypeIdx;
                    state[type + 131] = 1;
                    entityTypeIdx++;
                }

                // Compute offset table and total entity count
                for (index = 0, count = 0; count < 85; count++) {
                    state[count + 216] = index;
                    index += state[count + 131];
                }
                objects = new GameObject[index];

                // Read world dimensions
                display.setProgress(55);
                state[8] = (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[9] = (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[8] *= Constants.settings[37];
                state[9] *= Constants.settings[37];

                // Read typed map entries and count them per kind
                count = (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                cellFlags = new short[count][4];

                for (index = 0; index < count; index++) {
                    cellFlags[index][0] = (short) (mapData[pos++] & 0xFF00 | mapData[pos++] & 0xFF);
                    // Scaled values are cast to short, so after scaling by settings[37] they must
                    // stay within 32767 or they wrap.
                    cellFlags[index][1] = (short) (Constants.settings[37] * ((mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)));
                    cellFlags[index][2] = (short) (Constants.settings[37] * ((mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)));
                    cellFlags[index][3] = 0;
                    int kind = cellFlags[index][0];
                    switch (kind) {
                        case 0:
                        case 1:
                        case 2:
                            state[88]++;
                            break;
                        case 3:
                        case 4:
                            // Kinds 3 and 4 are flagged -1 and left out of state[89] unless this
                            // setting is at least 2.
                            if (Constants.settings[118 + Constants.settings[43]] < 2) {
                                cellFlags[index][3] = (short) -1;
                            } else {
                                state[89]++;
                            }
                            break;
                        case 5:
                            state[92]++;
                            break;
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            state[91]++;
                            break;
                        case 21:
                            state[90]++;
                            break;
                        case 25:
                            state[93]++;
                            break;
                    }
                }

                // Read items
                display.setProgress(65);
                count = (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                items = new short[count][5];

                for (index = 0; index < count; index++) {
                    items[index][0] = (short) ((mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF));
                    items[index][1] = (short) (Constants.settings[37] * ((mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)));
                    items[index][2] = (short) (Constants.settings[37] * ((mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)));
                    items[index][3] = (short) (Constants.settings[37] * ((mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)));
                    items[index][4] = (short) (Constants.settings[37] * ((mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)));
                }

                System.gc();
                int topHeight = state[9] * topPercent / 100;
                int bottomHeight = state[9] * bottomPercent / 100;

                // Build the two-band colour gradient; the middle entry takes the remaining height
                commandArgs = new int[topSteps + bottomSteps + 1][2];
                commandArgs[topSteps][0] = Resources.palette[state[117]];
                // The middle row starts at the full height, and every band row's height is taken
                // off it. For example, height 200, 20% and 4 steps per band give rows of 10 each
                // and leave 120 for the middle.
                commandArgs[topSteps][1] = state[9];

                int row = 0;
                for (int step = 0; step < topSteps; step++) {
                    // The blend ratio runs from 0 up to just under 100, so the last top row stops
                    // short of state[117]; the middle row carries that colour itself.
                    commandArgs[row][0] = Constants.blendColor(Resources.palette[state[116]], Resources.palette[state[117]], step * 100 / topSteps);
                    commandArgs[row][1] = topHeight / topSteps;
                    // Each band row is at least 1 high, even when the band is shorter than its
                    // step count.
                    if (commandArgs[row][1] < 1) {
                        commandArgs[row][1] = 1;
                    }
                    commandArgs[topSteps][1] -= commandArgs[row][1];
                    row++;
                }

                // Step over the middle row, which was filled before the loops.
                row++;
                for (int step = 0; step < bottomSteps; step++) {
                    commandArgs[row][0] = Constants.blendColor(Resources.palette[state[117]], Resources.palette[state[118]], step * 100 / bottomSteps);
                    commandArgs[row][1] = bottomHeight / bottomSteps;
                    if (commandArgs[row][1] < 1) {
                        commandArgs[row][1] = 1;
                    }
                    commandArgs[topSteps][1] -= commandArgs[row][1];
                    row++;
                }
                retry = false;
            } catch (Exception ex) {
                retry = true;
            } catch (Error err) {
                retry = true;
            }
        } while (retry || Constants.settings[21] != 0);
    }

}
