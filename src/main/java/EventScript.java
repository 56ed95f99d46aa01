/*
 * Drives one level of a scrolling game, plus the scripted scenes shown before and after it; in the
 * level a player object moves by a heading and a speed over a ground profile. The constructor
 * loads the map, the object templates and a minimap, in that order. After that, each call of
 * update() advances whatever mode state[0] holds and paint() draws that same mode. handleInput()
 * turns key bits into steering, menu moves and key-sequence effects, and handleCommand() serves
 * requests posted in values[22]. Nearly all run-time values sit in the int array state under fixed
 * indexes, shared by every method alongside Constants.values. Objects are grouped by type in
 * objects: state[216 + type] is a type's first slot and state[131 + type] its slot count, and each
 * object owns a run of drawList rows that buildSpriteCells fills, sortDrawOrder orders and
 * drawSprites draws.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EventScript implements Drawable {
  /**
   * Used only to read application properties for the help text in setScreen.
   */
  private SnoopyRedBaron game;
  /**
   * The Constants instance this class calls for progress, sound, soft keys, record saving, image
   * loading, random numbers and state changes; the static table Constants.values is separate from
   * it.
   */
  private Constants display;
  /**
   * Null while no menu screen is open. setScreen replaces it, handleInput sends arrow and select
   * keys to it, and paint draws it over the scene.
   */
  private Camera menu;
  /**
   * Only screen 36 creates one; most other screens in setScreen set it back to null.
   */
  private TextLabel dialog;
  /**
   * Indexed by fixed numbers instead of named fields. The 386 slots end with three 85-entry
   * per-type tables: 131 + type is the slot count, 216 + type the first slot in objects, and 301 +
   * type the entry in object.bin, so 301 + 84 = 385 is the last index. Several fixed indexes are
   * first slots of one type; for example state[248] is state[216 + 32], the player, and state[277]
   * is state[216 + 61]. The camera (state[10], state[11]), the speed state[22] and the heading
   * state[23] carry 8 fractional bits.
   */
  private int[] state = new int[386];
  /**
   * paint sets this when a script mode has no rectangle, tile or label to show; nothing in this
   * class sets it back to false.
   */
  public static boolean emptyLayout = false;
  /**
   * Built by loadEventBlocks as script[block][command]: the opcode is at 0, a done flag at 1 and
   * the arguments from 2 on. Every block ends with an opcode-0 entry. state[120] is the running
   * block, state[121] the number of blocks and state[122] the number of commands prepared.
   */
  private int[][][] script;
  /**
   * Scripted rectangles, 8 ints each, with state[128] records in use: id, fill colour, then x, y,
   * width and height with 8 fractional bits, then an outline colour (negative for none) and an
   * active flag at offset 7.
   */
  private int[] rects;
  /**
   * Scripted tile runs, 7 ints each, with state[129] in use: id, sprite (paint keeps its low 12
   * bits), x and y with 8 fractional bits, column and row repeat counts (paint draws count + 1 of
   * each), and an active flag at offset 6.
   */
  private int[] tiles;
  /**
   * Scripted text blocks, 11 ints each, with state[130] in use. Offsets 0 to 7 copy the script
   * arguments and advanceScript fills offsets 8 to 10.
   */
  private int[] labels;
  /**
   * The lines of every text block, in the order the blocks were added; each block reads its own
   * lines from the start index stored at its labels offset 9.
   */
  private String[] textLines;
  /**
   * loadMaps allocates one slot per counted instance and loadObjectData fills them. The slots of
   * one type are contiguous, so spawnObject only has to scan state[216 + type] up to that value
   * plus state[131 + type] to find a free one.
   */
  private GameObject[] objects;
  /**
   * One row per map entry: kind (the code uses it as a type index), x, y, and a status at 3.
   * Status 0 means ready to spawn, 1 spawned and -1 used up. updateTriggers and the minimap scan
   * assume the rows are sorted by x.
   */
  private short[][] spawnPoints;
  /**
   * One template per type, left null for types the map does not list. Every object of a type
   * starts as a copy of its template, and the movement code reloads bounce timers from
   * templates[params[1]].
   */
  private GameObject[] templates = new GameObject[85];
  /**
   * Ground profile rows: kind (picks the edge sprite in drawHorizon), the drop per segment width,
   * the segment width, the start x and the start y. Every value except the kind is scaled by
   * values[37]. getHeightAt and drawHorizon read the same rows.
   */
  private short[][] groundSegments;
  /**
   * Draw cells, 7 shorts each: cell id (negative for none; bit 0x1000 marks a plain tile), x, y,
   * layer, frame index, time spent in the frame and a visible flag. Each object owns props[13]
   * consecutive rows starting at row props[14].
   */
  private short[][] drawList;
  /**
   * The drawList rows to draw, put in order by sortDrawOrder and ended by -1.
   */
  private short[] drawOrder;
  /**
   * The sky gradient as pairs of colour and height in pixels, from top to bottom. By construction
   * the heights add up to exactly state[9].
   */
  private int[][] skyBands;
  /**
   * Sine in steps of 5 degrees, scaled so that 256 stands for 1.0. A heading of h degrees reads
   * index h / 5; for example 90 degrees is index 18 and gives 256.
   */
  private final int[] sinTable = { 0, 22, 44, 66, 87, 108, 127, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252, 255, 256, 255, 252, 247, 240, 232, 221, 209, 196, 181, 164, 146, 127, 108, 87, 66, 44, 22, 0, -22, -44, -66, -87, -108, -128, -146, -164, -181, -196, -209, -221, -232, -240, -247, -252, -255, -256, -255, -252, -247, -240, -232, -221, -209, -196, -181, -164, -146, -128, -108, -87, -66, -44, -22 };
  /**
   * Cosine with the same layout as sinTable; index 36 (180 degrees) gives -256.
   */
  private final int[] cosTable = { 256, 255, 252, 247, 240, 232, 221, 209, 196, 181, 164, 146, 128, 108, 87, 66, 44, 22, 0, -22, -44, -66, -87, -108, -127, -146, -164, -181, -196, -209, -221, -232, -240, -247, -252, -255, -256, -255, -252, -247, -240, -232, -221, -209, -196, -181, -164, -146, -128, -108, -87, -66, -44, -22, 0, 22, 44, 66, 87, 108, 128, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252, 255 };
  /**
   * computeAngle takes the first entry that is not below the ratio dy * 256 / dx and uses that
   * entry's index times 5 as the angle.
   */
  private final int[] angleSteps = { 0, 22, 45, 68, 93, 119, 147, 179, 214, 255, 305, 365, 443, 548, 703, 955, 1451, 2926 };
  /**
   * Minimap strips drawn by buildMapImages, each at most 208 pixels wide and 26 high; state[115]
   * holds their number.
   */
  private Image[] images;
  /**
   * Result rows for modes 23 and 24: label, count or value, and score. There are only 22 rows, so
   * state[99] must stay below 22.
   */
  private String[][] tableRows = new String[22][3];
  /**
   * The number of queueText calls since mode 24 last ran its step 0; shown as the count in that
   * screen's title.
   */
  private int bonusCount = 0;
  /**
   * Seven key sequences of five values each. All seven share the first four values and differ only
   * in the last one, and the sequence's index selects its effect in handleInput.
   */
  private final int[][] cheatCodes = { { 256, 131072, 131072, 256, 2048 }, { 256, 131072, 131072, 256, 4096 }, { 256, 131072, 131072, 256, 8192 }, { 256, 131072, 131072, 256, 16384 }, { 256, 131072, 131072, 256, 32768 }, { 256, 131072, 131072, 256, 65536 }, { 256, 131072, 131072, 256, 131072 } };
  /**
   * How many values of each sequence have matched so far. It stays below 5 because a complete
   * match resets it.
   */
  private int[] cheatProgress = new int[cheatCodes.length];
  /**
   * Set whenever a key matches the next expected value of any sequence; nothing in this class
   * clears it.
   */
  public static boolean cheatKeyPressed = false;

  /**
   * Sets the starting values, then loads in a fixed order. loadMaps fills the per-type counts and
   * allocates objects; loadObjectData needs those counts to build templates and objects;
   * buildMapImages needs the templates, the spawn points and the world size to draw the minimap.
   */
  public EventScript(Constants display, SnoopyRedBaron game, int mode) {
    this.display = display;
    this.game = game;
    // -1 in state[7] means no menu screen is open, which is what gameplay input expects.
    this.state[7] = -1;
    this.state[0] = mode;
    this.objects = null;
    this.spawnPoints = null;
    this.groundSegments = null;
    this.drawList = null;
    this.drawOrder = null;
    Resources.loadedCount = 0;
    this.skyBands = null;
    System.gc();
    // state[25] and state[27] multiply the upper limits of the climb ramp state[24] and the dive
    // ramp state[26] in updateMotion.
    this.state[25] = 3;
    this.state[27] = 3;
    this.state[28] = 0;
    this.state[23] = 0;
    this.state[20] = 0;
    this.state[21] = 0;
    this.state[29] = 0;
    // state[19] is the score multiplier applied to hits. Machine-gun pickups raise it, and the
    // countdown in update sets it back to 1.
    this.state[19] = 1;
    // -1 keeps the banner inactive in update and paint until updateMotion sets it to 0.
    this.state[109] = -1;
    this.state[111] = 0;
    this.state[110] = 0;
    // The spawn window reaches 106496 >> 8 = 416 pixels ahead of the player and 53248 >> 8 = 208
    // pixels behind it. updateTriggers and the cleanup in update both use these two values.
    this.state[12] = 106496;
    this.state[13] = 53248;
    this.display.setProgress(40);
    loadMaps();
    loadObjectData();
    buildMapImages();

  }

  private void loadMaps() {
        boolean retry = false;
        // Repeats the whole load after any exception or error. It also repeats while values[21] is
        // non-zero, even after a pass succeeds; each pass rebuilds objects, spawnPoints,
        // groundSegments and skyBands.
        do {
            try {
                // values[36] maps are packed per file. For example, with 4 per file, map 6 is
                // sub-map 2 of maps1.bin.
                int mapGroup = Constants.values[42] / Constants.values[36];
                int mapSubIndex = Constants.values[42] % Constants.values[36];
                String fileName = "maps" + mapGroup + ".bin";

                // Compute total map file size using Constants.getStreamLength()
                InputStream size_s;
                // The resource is opened twice: once to measure its length, then again to read it
                // from the start into a buffer of exactly that size.
                int totalSize = Constants.getStreamLength(size_s = getClass().getResourceAsStream("/" + fileName));
                size_s.close();

                // Load the full map file
                InputStream mapFile = getClass().getResourceAsStream("/" + fileName);
                byte[] fileData = new byte[totalSize];
                Constants.readFully(mapFile, fileData, 0, fileData.length);
                mapFile.close();

                // Read the map index table from fileData
                display.setProgress(47);
                int pos = 0;
                // File header: a 16-bit map count, then one 32-bit start offset per map. Sub-map
                // k's offset sits at byte 2 + 4k and its end is the next entry's offset; for
                // example sub-map 2 reads bytes 10 to 13, then 14 to 17.
                int mapCount = (fileData[pos++] & 0xFF) << 8 | (fileData[pos++] & 0xFF);

                pos += (mapSubIndex << 2);
                int startOffset = (fileData[pos++] & 0xFF) << 24 | (fileData[pos++] & 0xFF) << 16
                        | (fileData[pos++] & 0xFF) << 8 | (fileData[pos++] & 0xFF);

                int endOffset;
                // The last map has no offset after it, so it runs to the end of the file.
                if (mapSubIndex == mapCount - 1) {
                    endOffset = fileData.length; // last map goes to EOF
                } else {
                    endOffset = (fileData[pos++] & 0xFF) << 24 | (fileData[pos++] & 0xFF) << 16
                            | (fileData[pos++] & 0xFF) << 8 | (fileData[pos++] & 0xFF);
                }

                // Extract just this map's bytes
                byte[] mapData = new byte[endOffset - startOffset];
                // Only this map's bytes are kept; the whole-file buffer is no longer referenced by
                // the time of the collection request below.
                System.arraycopy(fileData, startOffset, mapData, 0, mapData.length);

                System.gc();
                display.setProgress(50);
                pos = 0;

                // Read config settings from mapData
                pos += 2;
                // Two leading bytes of the map record are skipped, then 32-bit big-endian values
                // follow in a fixed order. The first three are palette indexes for the top, middle
                // and bottom sky colours. state[116] also fills the screen in the play and result
                // modes, and state[117] fills it behind the layouts of modes 12 and 13.
                state[116] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[117] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[118] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                // Band counts and height percentages for the top and bottom gradients. topSteps
                // and bottomSteps are used as divisors below, so both must be positive.
                int topSteps = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                int bottomSteps = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                int topPercent = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                int bottomPercent = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                // Invalid percentages fall back to 20 and 20. For example 60 and 50 add up to 110,
                // so both become 20.
                if (topPercent <= 0 || bottomPercent <= 0 || topPercent + bottomPercent > 100) {
                    topPercent = 20;
                    bottomPercent = 20;
                }
                // Three spawn groups. state[40] is a type that spawnAt places just above row 0.
                // state[41] and state[44] are types scattered at random heights between state[42]
                // and state[43], or between state[45] and state[46]. A negative type turns its
                // group off.
                state[40] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[41] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[42] = Constants.values[37] * ((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF));
                state[43] = Constants.values[37] * ((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF));
                state[44] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[45] = Constants.values[37] * ((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF));
                state[46] = Constants.values[37] * ((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF));
                // Four percentages stored as fractions with 8 bits, value * 256 / 100, so 50
                // becomes 128. While the state[38] countdown runs, updateMotion multiplies the
                // climb term by state[53], the dive term by state[54], and the two speed-loss
                // terms by state[55] and state[56].
                state[53] = (((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)) << 8) / 100;
                state[54] = (((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)) << 8) / 100;
                state[55] = (((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)) << 8) / 100;
                state[56] = (((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)) << 8) / 100;
                // Palette indexes: state[16] fills the minimap strips, state[17] draws the minimap
                // ground profile, and state[14] fills the area below the ground edge in
                // drawHorizon.
                state[16] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[17] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[14] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                // Another percentage stored as an 8-bit fraction; the exit actions in
                // executeAction take props[19] * state[39] off the speed.
                state[39] = (((mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)) << 8) / 100;
                // state[48] is the chase speed and state[47] the chase radius in pixels for
                // class-1 objects. state[70] is the first sprite of the tiled layer, or negative
                // for none.
                state[48] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[47] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[70] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                // state[51] is the x in pixels, after scaling, at which updateMotion ends a
                // round-end mission; a value of zero or less turns that end off.
                state[51] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                // values[37] scales every map distance read here and below.
                state[51] *= Constants.values[37];
                // state[103] and state[104] choose the variants loaded into image slots 364 and
                // 371. state[106] is the font for counters. state[50] is the delay loaded into a
                // class-4 object before it enters status 6.
                state[103] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[104] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[106] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[50] = (mapData[pos++] & 0xFF) << 24 | (mapData[pos++] & 0xFF) << 16 | (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                display.setProgress(52);

                // Init entity counts
                for (int type = 0; type < 85; type++) {
                    // Every type starts with no slots and object.bin entry -1, so loadObjectData
                    // skips any type the map omits and it gets no objects.
                    state[type + 131] = 0;
                    state[type + 301] = -1;
                    templates[type] = null;
                }

                // Read per-entity-type counts and indices
                int count;
                int index;
                // Each record gives a type, its instance count and its object.bin entry, all
                // 16-bit. A type listed twice keeps the later values.
                for (count = (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF), index = 0; index < count; index++) {
                    int type = (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                    state[type + 131] = (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                    state[type + 301] = (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                }

                // Types 52..84 always have exactly one instance
                for (int type = 52, entityTypeIdx = 53; type < 85; type++) {
                    // These fixed types override whatever was read: type 52 uses object.bin entry
                    // 53, and so on up to type 84 with entry 85, each with exactly one slot.
                    // reset() relies on these single slots.
                    state[type + 301] = entityTypeIdx;
                    state[type + 131] = 1;
                    entityTypeIdx++;
                }

                // Compute offset table and total entity count
                for (index = 0, count = 0; count < 85; count++) {
                    // Prefix sums give each type its first slot. With counts of 3 for type 0 and 2
                    // for type 1, type 0 starts at slot 0, type 1 at 3 and type 2 at 5. The final
                    // sum sizes objects.
                    state[count + 216] = index;
                    index += state[count + 131];
                }
                objects = new GameObject[index];

                // Read world dimensions
                display.setProgress(55);
                // World width and height, 16-bit each, scaled by values[37] just below; later code
                // treats them as pixels.
                state[8] = (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[9] = (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                state[8] *= Constants.values[37];
                state[9] *= Constants.values[37];

                // Read typed map entries and count them per kind
                count = (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                // Four shorts per entry; the status column starts at 0 so every entry may spawn.
                spawnPoints = new short[count][4];

                for (index = 0; index < count; index++) {
                    spawnPoints[index][0] = (short) (mapData[pos++] & 0xFF00 | mapData[pos++] & 0xFF);
                    // Scaled values are cast to short, so after scaling by values[37] they must
                    // stay within 32767 or they wrap.
                    spawnPoints[index][1] = (short) (Constants.values[37] * ((mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)));
                    spawnPoints[index][2] = (short) (Constants.values[37] * ((mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)));
                    spawnPoints[index][3] = 0;
                    int kind = spawnPoints[index][0];
                    // Per-kind totals for the results screens: state[88] for kinds 0 to 2,
                    // state[89] for kinds 3 and 4, state[92] for kind 5, state[91] for kinds 6 to
                    // 9, state[90] for kind 21 and state[93] for kind 25. Modes 19 and 24 compare
                    // the hit counters against these totals. A new instance starts them at 0.
                    switch (kind) {
                        case 0:
                        case 1:
                        case 2:
                            state[88]++;
                            break;
                        case 3:
                        case 4:
                            // Kinds 3 and 4 appear only once values[118 + values[43]] is at least
                            // 2. Below that the entry is marked used up, so it never spawns and is
                            // not counted.
                            if (Constants.values[118 + Constants.values[43]] < 2) {
                                spawnPoints[index][3] = (short) -1;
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

                // Read ground segments
                display.setProgress(65);
                count = (mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF);
                // Five shorts per segment: the kind, then the drop, width, start x and start y,
                // each of those four scaled by values[37]. The same 32767 limit as for spawn
                // points applies.
                groundSegments = new short[count][5];

                for (index = 0; index < count; index++) {
                    groundSegments[index][0] = (short) ((mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF));
                    groundSegments[index][1] = (short) (Constants.values[37] * ((mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)));
                    groundSegments[index][2] = (short) (Constants.values[37] * ((mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)));
                    groundSegments[index][3] = (short) (Constants.values[37] * ((mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)));
                    groundSegments[index][4] = (short) (Constants.values[37] * ((mapData[pos++] & 0xFF) << 8 | (mapData[pos++] & 0xFF)));
                }

                System.gc();
                // Pixel heights of the two gradients; for example a 400-pixel world at 20% gives
                // 80.
                int topHeight = state[9] * topPercent / 100;
                int bottomHeight = state[9] * bottomPercent / 100;

                // Build the two-band colour gradient; the middle entry takes the remaining height
                skyBands = new int[topSteps + bottomSteps + 1][2];
                // Layout: topSteps bands, the middle band at index topSteps, then bottomSteps
                // bands. The middle band starts at the full world height and loses the height of
                // every other band, so the total is always state[9]. For a 400-pixel world with 4
                // top and 2 bottom bands at 20% each, the top bands are 20 high, the bottom bands
                // 40, and the middle keeps 240.
                skyBands[topSteps][0] = Resources.palette[state[117]];
                skyBands[topSteps][1] = state[9];

                int row = 0;
                for (int step = 0; step < topSteps; step++) {
                    // Band colours move from the top colour towards the middle one by step * 100 /
                    // topSteps percent. The first band is pure top colour and the last stops short
                    // of 100%.
                    skyBands[row][0] = Constants.blendColor(Resources.palette[state[116]], Resources.palette[state[117]], step * 100 / topSteps);
                    skyBands[row][1] = topHeight / topSteps;
                    // A band is at least 1 pixel high even when its share rounds to 0; the middle
                    // band absorbs the extra height.
                    if (skyBands[row][1] < 1) {
                        skyBands[row][1] = 1;
                    }
                    skyBands[topSteps][1] -= skyBands[row][1];
                    row++;
                }

                // Skips the middle band, which already has its colour and height.
                row++;
                for (int step = 0; step < bottomSteps; step++) {
                    // The lower bands blend from the middle colour towards the bottom colour in
                    // the same way.
                    skyBands[row][0] = Constants.blendColor(Resources.palette[state[117]], Resources.palette[state[118]], step * 100 / bottomSteps);
                    skyBands[row][1] = bottomHeight / bottomSteps;
                    if (skyBands[row][1] < 1) {
                        skyBands[row][1] = 1;
                    }
                    skyBands[topSteps][1] -= skyBands[row][1];
                    row++;
                }
                retry = false;
            } catch (Exception ex) {
                retry = true;
            } catch (Error err) {
                retry = true;
            }
        } while (retry || Constants.values[21] != 0);
    }

    /**
     * Retries the whole load until it finishes without an exception or error, and keeps repeating
     * while Constants.values[21] is nonzero.
     */
    private void loadObjectData() {
        int failed;
        do {
            failed = 0;
            try {
                // Reads a fixed 6080 bytes; the last entry of the offset table is taken to end at
                // byte 6080.
                byte[] buffer = new byte[6080];
                InputStream stream;
                Constants.readFully(stream = this.getClass().getResourceAsStream("/object.bin"), buffer, 0, buffer.length);
                stream.close();
                this.display.setProgress(70);
                // header: entry count, followed by a table of 4-byte start offsets
                int count = (buffer[0] & 0xff) << 8 | buffer[1] & 0xff;
                short total = 0;
                for (int type = 0; type < 85; type++) {
                    // Only types with an object.bin entry get a template and objects; the others
                    // keep a null template and no slots.
                    if (this.state[type + 301] >= 0) {
                        // Entry k's start offset sits at byte 2 + 4k, and the next entry's start
                        // offset ends it.
                        int pos = 2 + (this.state[type + 301] << 2);
                        int start = (buffer[pos++] & 0xff) << 24 | (buffer[pos++] & 0xff) << 16 | (buffer[pos++] & 0xff) << 8
                                | buffer[pos++] & 0xff;
                        int end;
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
                                    // When values[42] % 3 is 1, state[57] is left unchanged.
                                    if (Constants.values[42] % 3 == 0) {
                                        this.state[57] = Resources.resolveId(7, variant, Constants.values[37]) | 0x2000;
                                        break;
                                    }
                                    if (Constants.values[42] % 3 == 2) {
                                        this.state[57] = Resources.resolveId(8, variant, Constants.values[37]) | 0x2000;
                                    }
                                    break;
                                }
                            case 4:
                                {
                                    int variant;
                                    if ((variant = this.templates[type].props[19]) < 0) {
                                        variant = -variant;
                                    }
                                    this.templates[type].props[27] = (short) Resources.resolveId(this.templates[type].props[27] & 0x1fff, variant, Constants.values[37]);
                                    this.templates[type].props[28] = (short) Resources.resolveId(this.templates[type].props[28] & 0x1fff, variant, Constants.values[37]);
                                    short secondary = this.templates[type].props[26];
                                    if ((this.templates[type].props[35] & 0x2000) != 0) {
                                        this.templates[type].props[35] = (short) (Resources.resolveId(this.templates[type].props[35] & 0x1fff, secondary, Constants.values[37]) | 0x2000);
                                    }
                                    break;
                                }
                            case 8:
                                {
                                    short variant = this.templates[type].props[18];
                                    if ((this.templates[type].props[17] & 0x2000) != 0) {
                                        this.templates[type].props[17] = (short) (Resources.resolveId(this.templates[type].props[17] & 0x1fff, variant, Constants.values[37]) | 0x2000);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        for (int copy = 0; copy < this.state[type + 131]; copy++) {
                            this.objects[this.state[type + 216] + copy] = new GameObject(this.templates[type]);
                            this.objects[this.state[type + 216] + copy].props[14] = total;
                            total += this.objects[this.state[type + 216] + copy].props[13];
                        }
                    }
                }
                this.display.setProgress(90);
                this.drawList = new short[total][7];
                this.drawOrder = new short[total];
            } catch (Exception | Error e) {
                failed = 1;
            }
        } while (failed != 0 || Constants.values[21] != 0);
    }

    private void buildMapImages() {
        int failed;
        do {
            failed = 0;
            try {
                if (this.state[0] != 12 && this.state[0] != 13) {
                    Resources.loadGroup(3);
                    int slot = Resources.imageSlots[364][0];
                    Resources.images[slot] = this.display.loadImage(slot, this.state[103]);
                    int otherSlot = Resources.imageSlots[371][0];
                    Resources.images[otherSlot] = this.display.loadImage(otherSlot, this.state[104]);
                } else {
                    Resources.loadGroup(2);
                }
                int mapWidth = (this.state[8] * 208 << 8) / (this.state[9] << 3) >> 8;
                this.state[15] = (208 * this.state[8] << 8) / mapWidth >> 8;
                this.state[115] = 0;
                for (int remaining = mapWidth; remaining > 0; remaining -= 208) {
                    this.state[115]++;
                }
                this.images = new Image[this.state[115]];
                for (int strip = 0; strip < this.state[115]; strip++) {
                    int width;
                    if ((width = mapWidth - strip * 208) > 208) {
                        width = 208;
                    }
                    this.images[strip] = Image.createImage(width, 26);
                    Graphics graphics;
                    (graphics = this.images[strip].getGraphics()).setColor(Resources.palette[this.state[16]]);
                    graphics.fillRect(0, 0, width, 26);
                }
                for (int point = 0; point < this.spawnPoints.length; point++) {
                    switch (this.spawnPoints[point][0]) {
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
                        case 25:
                            break;
                        default:
                            if (this.spawnPoints[point][3] != -1) {
                                short color = this.templates[this.spawnPoints[point][0]].props[10];
                                short width = this.templates[this.spawnPoints[point][0]].props[8];
                                short height = this.templates[this.spawnPoints[point][0]].props[9];
                                if (color >= 0 && width > 0 && height > 0) {
                                    int x = this.spawnPoints[point][1] * mapWidth / this.state[8];
                                    int y = this.spawnPoints[point][2] * 208 / (this.state[9] << 3);
                                    // adjust the position by the object's anchor
                                    switch (this.templates[this.spawnPoints[point][0]].props[6]) {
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
                                    if (x + width > 208) {
                                        Graphics graphics;
                                        (graphics = this.images[strip + 1].getGraphics()).setColor(Resources.palette[color]);
                                        graphics.fillRect(x - 208, y, width, height);
                                    }
                                    Graphics graphics;
                                    (graphics = this.images[strip].getGraphics()).setColor(Resources.palette[color]);
                                    graphics.fillRect(x, y, width, height);
                                }
                            }
                            break;
                    }
                }
                int strip = 0;
                int stripStart = 0;
                Graphics graphics;
                (graphics = this.images[0].getGraphics()).setColor(Resources.palette[this.state[17]]);
                for (int column = 0; column < mapWidth; column++) {
                    if (column - stripStart >= 208) {
                        stripStart += this.images[strip++].getWidth();
                        (graphics = this.images[strip].getGraphics()).setColor(Resources.palette[this.state[17]]);
                    }
                    int height = this.getHeightAt(column * this.state[8] / mapWidth);
                    graphics.drawLine(column - stripStart, height * 208 / (this.state[9] << 3), column - stripStart, 26);
                }
            } catch (Exception e) {
                failed = 1;
            }
        } while (failed != 0 || Constants.values[21] != 0);
    }

    public final void handleCommand() {
        try {
            this.display.beginCommand();
            switch (Constants.values[22]) {
                case 34:
                    this.setScreen(34, false);
                    this.state[25] = 0;
                    break;
                case 39:
                    this.display.saveRecord("redGMD");
                    break;
                case 56:
                    if (this.state[0] == 12) {
                        // The block index depends on the mode in state[0]: 0 for mode 12, values[46]
                        // for mode 13, and 3 + values[45] for mode 14.
                        this.loadEventBlocks(0);
                        this.display.setSoftKeys(Resources.strings[183], null);
                    } else if (this.state[0] == 13) {
                        this.loadEventBlocks(Constants.values[46]);
                        this.display.setSoftKeys(Resources.strings[183], null);
                    } else if (this.state[0] == 14) {
                        this.loadEventBlocks(3 + Constants.values[45]);
                        // A negative values[47] selects a different message in mode 14.
                        if (Constants.values[47] >= 0) {
                            this.display.setSoftKeys(Resources.strings[182], null);
                        } else {
                            this.display.setSoftKeys(Resources.strings[186], null);
                        }
                    }
                    // Clearing values[22] to -1 keeps commands 56 and 57 from being handled again.
                    // Commands 34 and 39 leave it set.
                    Constants.values[22] = -1;
                    break;
                case 57:
                    this.state[0] = 16;
                    this.reset();
                    this.display.playSound(-1);
                    Constants.values[22] = -1;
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

    public final void update() {
        try {
            switch (state[0]) {
                case 4:
                    // Only values[43] values 0 and 1 go to state 14 with group 3. Others load group
                    // 2 into state 12 on every third mission, or defer to state 16.
                    if (Constants.values[43] != 0 && Constants.values[43] != 1) {
                        if (Constants.values[42] % 3 == 0) {
                            state[0] = 12;
                            Resources.releaseGroup(3);
                            System.gc();
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                            Resources.loadGroup(2);
                            setScreen(-1, false);
                            break;
                        }
                        state[0] = 16;
                        return;
                    }
                    Constants.values[45] = Constants.values[42] << 1;
                    state[0] = 14;
                    Resources.releaseGroup(2);
                    System.gc();
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    Resources.loadGroup(3);
                    setScreen(-1, false);
                    break;

                case 12:
                case 13:
                case 14:
                    break;

                case 15: {
                    int length = objects.length;

                    // The world only updates while state[7] is -1. The state[70] animation and input
                    // below still run every tick.
                    if (state[7] == -1) {
                        if (state[37] > 0) {
                            // count down
                            state[37] -= 50;
                            state[65] += 50;
                            if (state[65] >= 100) {
                                state[65] = 0;
                                state[64]++;
                                if (state[64] >= 3) {
                                    state[64] = 0;
                                }
                            }

                            if (Constants.values[17] != 0) {
                                display.playSound(4);
                            }
                            if (state[37] <= 0) {
                                state[19] = 1;
                                // Sound is stopped only when values[29] equals 4, the id this
                                // countdown plays, so another sound is not cut off.
                                if (Constants.values[29] == 4) {
                                    display.playSound(-1);
                                }
                                int spawned = spawnObject(51, -1, objects[state[248]].x,
                                        objects[state[248]].y);
                                if (spawned >= 0) {
                                    setObjectState(spawned, 1, 0, objects[spawned].props[17]);
                                    objects[spawned].props[18] = -1;
                                }
                            }
                        }
                        if (state[38] > 0) {
                            state[38] -= 50;
                            state[69] += 50;
                            if (state[69] >= 400) {
                                state[69] = 0;
                                state[68]++;
                                if (state[68] >= 4) {
                                    state[68] = 0;
                                }
                            }
                            if (Constants.values[17] != 0) {
                                display.playSound(20);
                            }
                            // stop the sound when the count down is completed
                            if (state[38] <= 0 && Constants.values[29] == 20) {
                                display.playSound(-1);
                            }
                        }

                        if (state[109] >= 0) {
                            if (state[109] < 26 + (91 - Resources.imageHeight(448)) / 2) {
                                // Parsed as (24 * target) >> 8, about 9% of the target per tick.
                                // Example: imageHeight 51 gives target 46 and step 4.
                                state[109] += 24 * (26 + (91 - Resources.imageHeight(448)) / 2) >> 8;
                            } else {
                                state[111] += 50;
                                if (state[111] >= 100) {
                                    state[111] = 0;
                                    state[110]++;
                                }
                            }
                        }

                        // check for collision
                        try {
                            int player = state[248];
                            // Same as (state[23] >> 8) / 10, picking a hit-box cell every 10 units.
                            // Example: state[23] = 23040 (90 << 8) gives cell 189.
                            int cell = 180 + ((state[23] << 8) / 2560 >> 8);
                            int hitWidth = Resources.imageWidth(cell);
                            int hitHeight = Resources.imageHeight(cell);
                            int hitLeft = (objects[player].x >> 8) - (hitWidth >> 1);
                            int hitTop = (objects[player].y >> 8) - (hitHeight >> 1);

                            if (objects[player].props[7] != 15) {
                                for (int index = objects.length - 1; index >= 0; index--) {
                                    if (objects[index].props[7] != 0 && objects[index].props[0] != 3) {
                                        int x = objects[index].x;
                                        int y = objects[index].y;
                                        short[] params = objects[index].props;
                                        // Objects left behind the window state[13] / state[12]
                                        // around the player are deactivated. Type 6 objects are
                                        // respawned at the opposite edge, so they wrap.
                                        if (x < objects[player].x - state[13]) {
                                            setObjectState(index, 0, -1, -1);
                                            if (params[0] == 6) {
                                                spawnAt(params[1], objects[player].x + state[12]);
                                            }
                                        } else if (x > objects[player].x + state[12]) {
                                            setObjectState(index, 0, -1, -1);
                                            if (params[0] == 6) {
                                                spawnAt(params[1], objects[player].x - state[13]);
                                            }
                                        } else if (params[7] == 1) {
                                            short w = params[4];
                                            short h = params[5];
                                            int left = (x >> 8) - w / 2;
                                            int top = (y >> 8) - h / 2;

                                            if (left <= hitLeft + hitWidth && left + w >= hitLeft
                                                    && top <= hitTop + hitHeight && top + h >= hitTop) {
                                                // execute actions for all collision events in array
                                                switch (params[0]) {
                                                    case 0:
                                                        if (objects[player].props[7] == 1) {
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
                                                        if (objects[player].props[7] == 1) {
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

                        updateTriggers();

                        // Shift all objects
                        for (int index = 0; index < length; index++) {
                            try {
                                if (objects[index] == null || objects[index].props[7] == 0) {
                                    continue;
                                }
                                short[] params = objects[index].props;
                                switch (params[0]) {
                                    case 0:
                                        if (params[18] != 0) {
                                            objects[index].x += params[18] * 12;
                                            if (params[20] >= 0) {
                                                params[20] -= 50;
                                                if (params[20] <= 0) {
                                                    params[20] = templates[params[1]].props[20];
                                                    params[18] = (short) -params[18];
                                                }
                                            }
                                        }
                                        if (params[19] != 0) {
                                            objects[index].y += params[19] * 12;
                                            if (params[21] >= 0) {
                                                params[21] -= 50;
                                                if (params[21] < 0) {
                                                    params[21] = templates[params[1]].props[21];
                                                    params[19] = (short) -params[19];
                                                }
                                            }
                                        }
                                        break;

                                    case 1: {
                                        // The shift applies after the subtraction, so dx and dy
                                        // are pixels. Comparing squared distance against state[47]
                                        // squared avoids a root.
                                        int dx = objects[index].x - objects[state[248]].x >> 8;
                                        int dy = objects[index].y - objects[state[248]].y >> 8;
                                        // Only objects whose params[1] is 0, 1 or 2 chase the
                                        // player, and only within state[47] pixels.
                                        if ((params[1] == 0 || params[1] == 1 || params[1] == 2)
                                                && dx * dx + dy * dy <= state[47] * state[47]) {
                                            // follow player's object
                                            int angle = computeAngle(dx << 8, dy << 8) / 5;
                                            int stepX = state[48] * cosTable[angle] * 12 >> 8;
                                            int stepY = state[48] * sinTable[angle] * 12 >> 8;
                                            objects[index].x -= stepX;
                                            objects[index].y += stepY;
                                        } else {
                                            if (params[19] != 0) {
                                                objects[index].x += params[19] * 12;
                                                if (params[21] >= 0) {
                                                    params[21] -= 50;
                                                    if (params[21] <= 0) {
                                                        params[21] = templates[params[1]].props[21];
                                                        params[19] = (short) -params[19];
                                                    }
                                                }
                                            }
                                            if (params[20] != 0) {
                                                objects[index].y += params[20] * 12;
                                                if (params[22] >= 0) {
                                                    params[22] -= 50;
                                                    if (params[22] < 0) {
                                                        params[22] = templates[params[1]].props[22];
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
                                            if (objects[index].y >> 8 < objects[state[248]].y >> 8) {
                                                objects[index].y += params[30] * 12;
                                            } else if (objects[index].y >> 8 > objects[state[248]].y >> 8) {
                                                objects[index].y -= params[30] * 12;
                                            }
                                            // test if it's at the ground
                                            if (objects[index].y >> 8 > params[18]) {
                                                objects[index].y = params[18] << 8;
                                            }
                                            // When params[29] runs out, params[17] is loaded from
                                            // state[50] and the object enters state 6.
                                            params[29] -= 50;
                                            if (params[29] <= 0) {
                                                params[17] = (short) state[50];
                                                setObjectState(index, 6, -1, -1);
                                            }
                                            // position across the screen from the remaining time
                                            short duration = templates[params[1]].props[29];
                                            int distance = 208 + (params[2] << 1) << 8;
                                            objects[index].x = state[10] - (params[2] << 8); // state[10] = camera X pos
                                            if (params[19] > 0) {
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
                                                if (Constants.values[17] == 1) {
                                                    if (Constants.values[29] == 1) {
                                                        display.playSound(-1);
                                                    }
                                                    display.playSound(2);
                                                }
                                                // set initial position
                                                if (params[19] < 0) {
                                                    objects[index].x = state[10] + 208 * 256
                                                            + (params[2] << 8) / 2;
                                                } else {
                                                    objects[index].x = state[10] - (params[2] << 8) / 2;
                                                }
                                                if (objects[index].y > objects[state[248]].y) {
                                                    params[22] = params[27];
                                                } else {
                                                    params[22] = params[28];
                                                }
                                                if (params[30] == 0) {
                                                    objects[index].y = objects[state[248]].y;
                                                }
                                                // test if it's at the ground
                                                if (objects[index].y >> 8 > params[18]) {
                                                    objects[index].y = params[18] << 8;
                                                }
                                                params[23] = 0;
                                                params[24] = (short) (objects[index].x >> 8);
                                                params[25] = (short) (objects[index].y >> 8);
                                            } else {
                                                if (params[19] > 0) {
                                                    objects[index].x = state[10]; // state[10] = camera X pos
                                                }
                                            }
                                            break;
                                        }
                                        if (params[22] >= 0) {
                                            params[23]++;
                                            if (params[23] >= Resources.pathLength(params[22])) {
                                                params[22] = -1;
                                            } else {
                                                // get position from sequence
                                                objects[index].x = (params[24] << 8)
                                                        + Resources.pathX(params[22], params[23]);
                                                objects[index].y = (params[25] << 8)
                                                        + Resources.pathY(params[22], params[23]);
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
                                        if (params[19] < 0 && objects[index].x < state[10] - (params[2] << 8) / 2) {
                                            expired = true;
                                        } else if (params[19] > 0
                                                && objects[index].x > state[10] + 208 * 256 + (params[2] << 8) / 2) {
                                            expired = true;
                                        }
                                        if (expired) {
                                            setObjectState(index, 0, -1, -1);
                                            if (Constants.values[29] == 2) {
                                                display.playSound(-1);
                                            }
                                            state[35] = 0;
                                            continue;
                                        }
                                        break;
                                    }

                                    case 5:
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
                                                        params[21] = templates[params[1]].props[21];
                                                        params[19] = (short) -params[19];
                                                    }
                                                }
                                            }
                                            if (params[20] != 0) {
                                                objects[index].y += params[20] * 12;
                                                if (params[22] >= 0) {
                                                    params[22] -= 50;
                                                    if (params[22] < 0) {
                                                        params[22] = templates[params[1]].props[22];
                                                        params[20] = (short) -params[20];
                                                    }
                                                }
                                            }
                                        }
                                        break;

                                    case 6:
                                        if (objects[state[248]].x > 17749
                                                && objects[state[248]].x < state[8] - 138 << 8) {
                                            if (params[1] == state[40]) {
                                                objects[index].x = state[10]
                                                        + (208 - 5 * params[2] / 4 << 8);
                                                break;
                                            }
                                            int angle = (state[23] >> 8) / 5;
                                            int speed = state[22] * cosTable[angle] >> 8;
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
                                int screenX = objects[index].x - state[10] >> 8;
                                int screenY = objects[index].y - state[11] >> 8;

                                // check if anything is visible
                                int halfWidth = params[2] / 2;
                                int halfHeight = params[3] / 2;
                                boolean visible = screenX + halfWidth >= 0 && screenX - halfWidth <= 208
                                        && screenY + halfHeight >= 26 && screenY - halfHeight <= 208;

                                for (int sprite = 0; sprite < count; sprite++) {
                                    int row = first + sprite;

                                    // get sprite index
                                    short cell = drawList[row][0];
                                    drawList[row][6] = visible ? (short) 1 : (short) 0;
                                    // adjust sprite position relative to object
                                    drawList[row][1] = (short) (objects[index].x >> 8);
                                    drawList[row][2] = (short) (objects[index].y >> 8);

                                    // for animation
                                    if ((cell & 0x1000) == 0
                                            && ((drawList[row][4] + 1) != Resources.frames[cell].length
                                            || Resources.frames[cell][0][4] != 0)) {
                                        drawList[row][5] += 50;
                                        if (drawList[row][5] >= Resources.frameDuration(drawList[row][0],
                                                drawList[row][4])) {
                                            drawList[row][4]++; // next frame
                                            drawList[row][5] = 0;
                                            if (drawList[row][4] >= Resources.frames[cell].length) {
                                                drawList[row][4] = 0; // start from beginning
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        } // objects update

                        sortDrawOrder();
                    }

                    if (state[70] >= 0) {
                        state[72] += 50;
                        if (state[72] >= 100) {
                            state[72] = 0;
                            state[71]++;
                            if (state[71] >= 4) {
                                state[71] = 0;
                            }
                        }
                    }

                    handleInput(Constants.values[7], Constants.values[6]);
                    return;
                }

                case 16: {
                    Resources.releaseGroup(2);
                    System.gc();
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    Resources.loadGroup(3);

                    // Replaces two images after group 3 is loaded, chosen by state[103] and
                    // state[104].
                    int slot = Resources.imageSlots[364][0];
                    Resources.images[slot] = display.loadImage(slot, state[103]);
                    slot = Resources.imageSlots[371][0];
                    Resources.images[slot] = display.loadImage(slot, state[104]);

                    // Parsed as (state[9] << 8) / 2: half the level height in fixed point.
                    spawnObject(32, -1, 0, (state[9] << 8) / 2);
                    int player = state[248];
                    if (Constants.values[42] % 3 == 0) {
                        int startX;
                        // Example: values[37] = 10 gives 150 <= 208, so startX = 50. values[37] = 14
                        // gives 210 > 208, so startX = 69.
                        if (Constants.values[37] * 15 > 208) {
                            startX = 69;
                        } else {
                            startX = Constants.values[37] * 15 / 3;
                        }
                        objects[player].x = startX << 8;
                        objects[player].y = (getHeightAt(startX) << 8)
                                - (objects[player].props[3] << 8) / 2;
                        executeAction(player, -1, state[57]);
                        state[34] = 1;
                        state[20] = 0;
                    } else {
                        objects[player].x = 0;
                        objects[player].y = (state[9] << 8) / 2;
                        objects[player].props[29] = -1;
                    }

                    state[23] = 0;
                    state[22] = objects[state[248]].props[19] << 8;
                    // set scrolling
                    state[10] = 0;
                    state[11] = objects[state[248]].y - 6656 - (91 << 8);
                    if (objects[player].y > (state[9] - 91) << 8) {
                        state[11] = (state[9] - 208) << 8;
                    }
                    updateTriggers();

                    int left = objects[player].x - state[13] >> 8;
                    int right = objects[player].x + state[12] >> 8;

                    int group;
                    // A negative group means none. state[group + 131] copies are scattered at
                    // random x within the window around the player.
                    if ((group = state[41]) >= 0) {
                        for (int count = 0; count < state[group + 131]; count++) {
                            spawnAt(group, display.randomBetween(left, right) << 8);
                        }
                    }
                    if ((group = state[44]) >= 0) {
                        for (int count = 0; count < state[group + 131]; count++) {
                            spawnAt(group, display.randomBetween(left, right) << 8);
                        }
                    }
                    if ((group = state[40]) >= 0) {
                        spawnAt(group, 208 - 5 * templates[group].props[2] / 4 << 8);
                    }

                    if (Constants.values[42] % 3 == 0) {
                        setScreen(44, false);
                        state[0] = 15;
                    } else {
                        state[0] = 15;
                        if (Constants.values[18] != 0) {
                            display.playSound(15);
                        }
                        display.setSoftKeys(Resources.strings[175], Resources.strings[179]);
                    }

                    buildSpriteCells(player);

                    sortDrawOrder();
                    return;
                }

                case 19:
                    switch (state[1]) {
                        case 0: {
                            int mission = Constants.values[42];
                            int plane = Constants.values[43];
                            // Read before any rank below is raised, so values[51] is only set when
                            // this plane had a rank under 2 on entering the results.
                            boolean belowRank = Constants.values[plane + 118] < 2;
                            if (Constants.values[42] % 3 == 2) {
                                Constants.values[48] = 0;
                            } else {
                                Constants.values[48] = mission + 1;
                            }

                            setObjectState(state[248], 0, -1, -1);

                            sortDrawOrder();
                            display.playSound(-1);
                            Constants.values[44] += state[49];
                            Constants.values[41] += state[18];
                            if (Constants.values[mission + 54] < state[49]) {
                                Constants.values[mission + 54] = state[49];
                                if (Constants.values[86 + plane * 3] == Constants.values[54 + plane * 3]
                                        && Constants.values[86 + plane * 3 + 1] == Constants.values[54 + plane * 3 + 1]
                                        && Constants.values[86 + plane * 3 + 2] == Constants.values[54 + plane * 3 + 2]) {
                                    if (Constants.values[plane + 118] < 3) {
                                        Constants.values[plane + 118] = 3;
                                    }
                                }
                            }
                            if (mission % 3 == 2) {
                                if (Constants.values[plane + 78] < Constants.values[44]) {
                                    Constants.values[plane + 78] = Constants.values[44];
                                }
                                if (Constants.values[plane + 78] == Constants.values[mission + 86]
                                        + Constants.values[mission + 86 - 1] + Constants.values[mission + 86 - 2]) {
                                    Constants.values[plane + 118] = 4;
                                } else if (Constants.values[44] >= Constants.values[plane + 110]) {
                                    if (Constants.values[plane + 118] < 2) {
                                        Constants.values[plane + 118] = 2;
                                    }
                                }

                                // passed?
                                if (Constants.values[44] >= Constants.values[plane + 110]) {
                                    if ((plane + 1) < 8) {
                                        if (Constants.values[plane + 118 + 1] == 0) {
                                            Constants.values[plane + 118 + 1] = 1;
                                        }
                                    }
                                    if (belowRank) {
                                        Constants.values[51] = (plane + 1);
                                    }
                                    if (Constants.values[130] < Integer.MAX_VALUE) {
                                        Constants.values[130]++;
                                    }
                                    display.flags[4] = 1;
                                }
                            }
                            int percent = (state[49] * 100) / Constants.values[mission + 86];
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
                            Constants.values[41] += bonus;

                            int roundTotal = Constants.values[mission + 86] + Constants.values[mission + 86 - 1]
                                    + Constants.values[mission + 86 - 2];
                            int roundPercent = (Constants.values[44] * 100) / roundTotal;
                            if (Constants.values[plane + 133] < roundPercent) {
                                Constants.values[plane + 133] = roundPercent;
                            }
                            display.flags[7] = 1;

                            if (state[94] == 0) {
                                Constants.values[41] += Constants.values[141];
                            }
                            if (state[95] == 0) {
                                Constants.values[41] += Constants.values[142];
                            }
                            if (state[76] == 0) {
                                Constants.values[41] += Constants.values[143];
                            }
                            if (state[91] > 0 && state[79] == state[91]) {
                                Constants.values[41] += Constants.values[144];
                            }
                            if (state[92] > 0 && state[80] == state[92]) {
                                Constants.values[41] += Constants.values[145];
                            }
                            if (state[96] >= 5) {
                                Constants.values[41] += Constants.values[146];
                            }
                            if (state[89] > 0 && state[77] == state[89]) {
                                Constants.values[41] += Constants.values[147];
                            }
                            if (state[89] > 0 && state[77] == 0) {
                                Constants.values[41] += Constants.values[148];
                            }
                            if (state[93] > 0 && state[81] == state[93]) {
                                Constants.values[41] += Constants.values[149];
                            }
                            if (state[97] >= templates[32].props[17]) {
                                Constants.values[41] += Constants.values[150];
                            }

                            // save data
                            display.saveRecord("redGMD");
                            display.saveRecord("redSTA");

                            // The whole sum is shifted: (ground height - 208 + values[37]) << 8
                            // becomes the camera's fixed-point Y.
                            state[11] = getHeightAt(state[10] >> 8) - 208 + Constants.values[37] << 8; // set Y
                            // state[1] is set to 1 before the screen change, so later ticks run
                            // only the animation in case 1.
                            state[1] = 1;
                            setScreen(45, false);
                        }
                        // fall through
                        case 1:
                            if (state[70] >= 0) {
                                state[72] += 50;
                                if (state[72] >= 100) {
                                    state[72] = 0;
                                    state[71]++;
                                    if (state[71] >= 4) {
                                        state[71] = 0;
                                    }
                                }
                            }
                            break;

                        case 2:
                            // The round ends after every third mission (mission % 3 == 2) or on
                            // the last mission, values[35]. Otherwise the next mission is loaded
                            // through state 4.
                            if (Constants.values[42] % 3 == 2 || (Constants.values[42] + 1) == Constants.values[35]) {
                                if (Constants.values[44] >= Constants.values[110 + Constants.values[43]]) {
                                    Constants.values[46] = 1;
                                } else {
                                    Constants.values[46] = 2;
                                }
                                display.changeState(1, 13);
                                display.setSoftKeys(null, null);
                            } else {
                                // get next mission
                                Constants.values[42]++;
                                display.changeState(1, 4);
                                display.setSoftKeys(null, null);
                            }
                            break;

                        default:
                            break;
                    }

                    handleInput(Constants.values[7], Constants.values[6]);
                    return;

                case 23:
                    switch (state[1]) {
                        case 0: {
                            state[99] = 0;
                            state[75] = 0;

                            tableRows[state[99]][0] = Resources.strings[61];
                            tableRows[state[99]][1] = "x" + state[49];
                            tableRows[state[99]][2] = "" + state[82]; // score
                            int total = state[82];
                            state[99]++;

                            tableRows[state[99]][0] = Resources.strings[62];
                            tableRows[state[99]][1] = "x" + state[77];
                            tableRows[state[99]][2] = "" + state[83]; // score
                            total += state[83];
                            state[99]++;

                            tableRows[state[99]][0] = Resources.strings[63];
                            tableRows[state[99]][1] = "x" + state[78];
                            tableRows[state[99]][2] = "" + state[84]; // score
                            total += state[84];
                            state[99]++;

                            tableRows[state[99]][0] = Resources.strings[64];
                            tableRows[state[99]][1] = "x" + state[79];
                            tableRows[state[99]][2] = "" + state[85]; // score
                            total += state[85];
                            state[99]++;

                            tableRows[state[99]][0] = Resources.strings[65];
                            tableRows[state[99]][1] = "x" + state[81];
                            tableRows[state[99]][2] = "" + state[87]; // score
                            total += state[87];
                            state[99]++;

                            tableRows[state[99]][0] = Resources.strings[66];
                            int percent = 100 * state[49] / Constants.values[86 + Constants.values[42]];
                            tableRows[state[99]][1] = percent + "%";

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
                            tableRows[state[99]][2] = "" + bonus; // score
                            total += bonus;
                            state[99]++;
                            tableRows[state[99]][0] = Resources.strings[67]; // total
                            tableRows[state[99]][1] = "";
                            tableRows[state[99]][2] = "" + total; // score
                            state[99]++;

                            // state[99] is the number of rows. state[100] is how many are visible
                            // and may shrink below.
                            state[100] = state[99]; // used for visible lines, reduced if needed

                            // compute max. width of table
                            int maxWidth = 0;
                            for (int row = 0; row < state[99]; row++) {
                                int width;
                                if ((width = Resources.textWidth(0, tableRows[row][0])) > maxWidth) {
                                    maxWidth = width;
                                }
                            }
                            state[124] = maxWidth;
                            state[62] = maxWidth + 36
                                    + Resources.textWidth(0, "100%")
                                    + Resources.textWidth(1, "3333");

                            // set window height and position
                            state[63] = 20
                                    + Resources.fontHeight(2)
                                    + state[99]
                                    * (4 + Resources.fontHeight(1));
                            while (state[63] > 138 && state[100] != 1) {
                                state[100]--;
                                state[63] -= (4 + Resources.fontHeight(1));
                            }
                            state[60] = (208 - state[62]) / 2; // center it x
                            state[61] = (208 - state[63]) / 2; // and y
                            display.setSoftKeys(null, Resources.strings[177]);

                            state[1] = 1;
                        }
                        // fall through
                        case 1:
                            if (state[70] >= 0) {
                                state[72] += 50;
                                if (state[72] >= 100) {
                                    state[72] = 0;
                                    state[71]++;
                                    if (state[71] >= 4) {
                                        state[71] = 0;
                                    }
                                }
                            }
                            break;
                        case 2:
                            state[0] = 19;
                            state[1] = 1;
                            setScreen(45, true);
                            break;
                        default:
                            break;
                    }

                    handleInput(Constants.values[7], Constants.values[6]);
                    return;

                case 24: // same as 23 but has different size & positions
                    switch (state[1]) {
                        case 0: {
                            int total = 0;
                            state[99] = 0;
                            state[75] = 0;
                            bonusCount = 0;

                            int column = 201 - (28 + Resources.textWidth(1, "3333"));

                            if (state[94] == 0) {
                                total += Constants.values[141];
                                queueText(Resources.strings[68], 0, column, Constants.values[141]);
                            }
                            if (state[95] == 0) {
                                total += Constants.values[142];
                                queueText(Resources.strings[69], 0, column, Constants.values[142]);
                            }
                            if (state[76] == 0) {
                                total += Constants.values[143];
                                queueText(Resources.strings[70], 0, column, Constants.values[143]);
                            }
                            if (state[91] > 0 && state[79] == state[91]) {
                                total += Constants.values[144];
                                queueText(Resources.strings[71], 0, column, Constants.values[144]);
                            }
                            if (state[92] > 0 && state[80] == state[92]) {
                                total += Constants.values[145];
                                queueText(Resources.strings[72], 0, column, Constants.values[145]);
                            }
                            if (state[96] >= 5) {
                                total += Constants.values[146];
                                queueText(Resources.strings[73], 0, column, Constants.values[146]);
                            }
                            if (state[89] > 0 && state[77] == state[89]) {
                                total += Constants.values[147];
                                queueText(Resources.strings[74], 0, column, Constants.values[147]);
                            }
                            if (state[89] > 0 && state[77] == 0) {
                                total += Constants.values[148];
                                queueText(Resources.strings[75], 0, column, Constants.values[148]);
                            }
                            if (state[93] > 0 && state[81] == state[93]) {
                                total += Constants.values[149];
                                queueText(Resources.strings[76], 0, column, Constants.values[149]);
                            }
                            if (state[97] >= templates[32].props[17]) {
                                total += Constants.values[150];
                                queueText(Resources.strings[77], 0, column, Constants.values[150]);
                            }

                            // fill space when there are no rows
                            if (state[99] == 0) {
                                tableRows[0][0] = Resources.strings[78];
                                tableRows[0][1] = "0";
                                state[99]++;
                            }

                            // final score
                            tableRows[state[99]][0] = Resources.strings[67]; // total
                            tableRows[state[99]][1] = "" + total; // total score

                            state[99]++;

                            state[100] = state[99]; // used for visible lines

                            // count title width too
                            int maxWidth = Resources.textWidth(2, Resources.strings[37])
                                    + Resources.textWidth(2, "33");

                            for (int row = 0; row < state[99]; row++) {
                                int width;
                                if ((width = Resources.textWidth(0, tableRows[row][0])) > maxWidth) {
                                    maxWidth = width;
                                }
                            }
                            if (maxWidth < 104) {
                                maxWidth = 104;
                            }

                            state[62] = maxWidth + 28 + Resources.textWidth(1, "3333");

                            // set window height and position
                            state[63] = 24
                                    + Resources.fontHeight(2)
                                    + state[99]
                                    * (4 + Resources.fontHeight(1));
                            if (state[62] > 201) {
                                state[62] = 201;
                            }
                            while (state[63] > 138 && state[100] != 1) {
                                state[100]--;
                                state[63] -= (4 + Resources.fontHeight(1));
                            }
                            state[60] = (208 - state[62]) / 2; // center it x
                            state[61] = (208 - state[63]) / 2; // and y

                            state[1] = 1;
                            display.setSoftKeys(null, Resources.strings[177]);
                        }
                        // fall through
                        case 1:
                            if (state[70] >= 0) {
                                state[72] += 50;
                                if (state[72] >= 100) {
                                    state[72] = 0;
                                    state[71]++;
                                    if (state[71] >= 4) {
                                        state[71] = 0;
                                    }
                                }
                            }
                            break;
                        case 2:
                            state[0] = 19;
                            state[1] = 1;
                            setScreen(45, true);
                            break;

                        default:
                            break;
                    }

                    handleInput(Constants.values[7], Constants.values[6]);
                    return;

                default:
                    return;
            }
            int length = objects.length;

            if (Constants.values[21] == 0) { // if is not paused

                if (state[0] == 12) {
                    // Without a script the level is loaded, except when values[22] is 56.
                    if (script == null) {
                        if (Constants.values[22] != 56) {
                            Constants.loadLevel();
                        }
                    } else {
                        if (advanceScript() == 1) {
                            state[0] = 16;
                            reset();
                            display.playSound(-1);
                        }
                    }
                } else if (state[0] == 13) {
                    if (script == null) {
                        if (Constants.values[22] != 56) {
                            Constants.loadLevel();
                        }
                    } else {
                        if (advanceScript() == 1) {
                            if (Constants.values[44] >= Constants.values[110 + Constants.values[43]]) {
                                if (Constants.values[43] < 7) {
                                    Constants.values[43]++;
                                }
                            }
                            Constants.values[48] = 0;
                            Constants.values[44] = 0;

                            display.saveRecord("redGMD");
                            display.setSoftKeys(null, null);
                            display.changeState(0, 18);
                            reset();
                            display.playSound(-1);
                        }
                    }

                    // The gauge logic runs only while the object at state[274] is active.
                    if (objects[state[274]].props[7] == 1) {
                        int boss = state[274];
                        short[] params = objects[boss].props;
                        int gauge = state[49] + Constants.values[44]; // reference gauge
                        int height = objects[boss].y >> 8;
                        int interval;
                        // A gauge of zero would divide by zero, so it uses the full 2800 interval.
                        // Example: gauge 10 gives 280, so state[127] gains 256 about every 5.6
                        // ticks.
                        if (gauge == 0) {
                            interval = 2800;
                        } else {
                            interval = 2800 / gauge;
                        }
                        if (interval <= 50) {
                            // expand linear
                            int step = (gauge << 8) * 12800 / 716800;
                            // Steps below -256 are flipped to positive, and steps from -256 up to
                            // 255 become 256, so state[127] grows by at least one unit per tick
                            // here.
                            if (step < -256) {
                                step = -step;
                            } else if (step >= -256 && step < 256) {
                                step = 256;
                            }

                            state[127] += step;
                        } else {
                            state[126] += 50;
                            if (state[126] >= interval) {
                                // expand step
                                state[127] += 256;
                                state[126] -= interval;
                            }
                        }

                        if (state[127] > (gauge << 8)) {
                            state[127] = gauge << 8;
                        }

                        // state[125] is only updated while params[18] is 0 and the boss is above
                        // the height limit.
                        if (params[18] == 0) {
                            // 4096 * values[37] >> 8 equals 16 * values[37]; e.g. values[37] = 10 means
                            // state[125] is only updated while the boss is above pixel row 160.
                            if (height < (4096 * Constants.values[37] >> 8)) {
                                // state[127] is fixed point, so the gauge is compared as gauge << 8.
                                if (state[127] >= gauge << 8) {
                                    state[125] = 1;
                                } else {
                                    state[125] = 0;
                                }
                            }
                        }
                    }
                } else {
                    if (script == null) {
                        if (Constants.values[22] != 56) {
                            Constants.loadLevel();
                        }
                    } else {
                        advanceScript();
                    }
                }

                // now set screen update list
                for (int index = 0; index < length; index++) {
                    if (objects[index].props[1] < 52
                            || objects[index].props[0] != 9) {
                        continue;
                    }
                    if (objects[index].props[7] == 0) {
                        continue;
                    } else {
                        short[] params = objects[index].props;
                        if (params[1] == 61) {

                            if (params[19] >= 0) {
                                params[22]++;
                                if (params[22] >= Resources.pathLength(params[19])) {
                                    // stop
                                    params[19] = -1;
                                    params[22] = 0;

                                } else {
                                    // get position from sequence
                                    objects[index].x = (params[20] << 8)
                                            + Resources.pathX(params[19], params[22]);
                                    objects[index].y = (params[21] << 8)
                                            + Resources.pathY(params[19], params[22]);

                                    executeAction(index, -1, Resources.pathAction(params[19], params[22]));
                                }
                                updateMotion(index, params, 0);
                            }

                            short first = params[14]; // start pos
                            short count = params[13]; // no. of sprites

                            for (int sprite = 0; sprite < count; sprite++) {
                                int row = first + sprite;

                                drawList[row][0] = params[sprite + 23];
                                short cell = drawList[row][0];
                                drawList[row][6] = 1;

                                // adjust sprite position relative to object
                                drawList[row][1] = (short) (objects[index].x >> 8);
                                drawList[row][2] = (short) (objects[index].y >> 8);
                                drawList[row][3] = params[15];

                                // for animation
                                if ((cell & 0x1000) == 0
                                        && ((drawList[row][4] + 1) < Resources.frames[cell].length
                                        || Resources.frames[cell][0][4] != 0)) {
                                    drawList[row][5] += 50;
                                    if (drawList[row][5] >= Resources.frameDuration(drawList[row][0],
                                            drawList[row][4])) {
                                        drawList[row][4]++; // next frame
                                        drawList[row][5] = 0;
                                        if (drawList[row][4] >= Resources.frames[cell].length) {
                                            drawList[row][4] = 0; // start from beginning
                                        }
                                    }
                                }
                            }
                            if (params[23] >= 4276 && params[23] <= 4311) {
                                // rebuild sprite instances
                                buildSpriteCells(index);
                            }
                        } else {

                            short first = params[14]; // start pos
                            short count = params[13]; // no. of sprites
                            // This object tracks the one at state[277].
                            if (params[1] == 81) {
                                objects[index].x = objects[state[277]].x;
                                objects[index].y = objects[state[277]].y;
                            }

                            for (int sprite = 0; sprite < count; sprite++) {
                                int row = first + sprite;

                                drawList[row][0] = params[sprite + 23];
                                short cell = drawList[row][0];
                                drawList[row][6] = 1;

                                // adjust sprite position relative to object
                                drawList[row][1] = (short) (objects[index].x >> 8);
                                drawList[row][2] = (short) (objects[index].y >> 8);
                                drawList[row][3] = params[15];

                                // for animation
                                if ((cell & 0x1000) == 0
                                        && ((drawList[row][4] + 1) < Resources.frames[cell].length
                                        || Resources.frames[cell][0][4] != 0)) {
                                    drawList[row][5] += 50;
                                    if (drawList[row][5] >= Resources.frameDuration(drawList[row][0],
                                            drawList[row][4])) {
                                        drawList[row][4]++; // next frame
                                        drawList[row][5] = 0;
                                        if (drawList[row][4] >= Resources.frames[cell].length) {
                                            drawList[row][4] = 0; // start from beginning
                                        }
                                    }
                                }
                            }

                        }
                    }
                }

                sortDrawOrder();

                handleInput(Constants.values[7], Constants.values[6]);
                return;
            }
            return;

        } catch (Exception e) {
            return;
        }
    } // update()

    private void updateMotion(int objectIndex, short[] props, int elapsed) {
        try {
            if (state[0] == 14) {
                if (props[19] < 0) {
                    return;
                }
                if (props[22] == 0) {
                    return;
                }
                if (props[22] == Resources.pathLength(props[19]) - 1) {
                    return;
                }
                int prevX = Resources.pathX(props[19], props[22] - 1);
                int prevY = Resources.pathY(props[19], props[22] - 1);
                int heading = computeAngle(Resources.pathX(props[19], props[22] + 1) - prevX, Resources.pathY(props[19], props[22] + 1) - prevY) << 8;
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
                            if (state[20] == 0) {
                                break;
                            }
                            props[32]++;
                            if (props[32] < Resources.pathLength(props[29])) {
                                objects[objectIndex].x = (props[30] << 8) + Resources.pathX(props[29], props[32]);
                                objects[objectIndex].y = (props[31] << 8) + Resources.pathY(props[29], props[32]);
                                executeAction(objectIndex, -1, Resources.pathAction(props[29], props[32]));
                                if (props[7] == 1 || props[7] == 9) {
                                    int prevX;
                                    int prevY;
                                    int nextX;
                                    int nextY;
                                    if (props[32] == 0) {
                                        prevX = Resources.pathX(props[29], 0);
                                        prevY = Resources.pathY(props[29], 0);
                                        nextX = Resources.pathX(props[29], 1);
                                        nextY = Resources.pathY(props[29], 1);
                                    } else if (props[32] == Resources.pathLength(props[29]) - 1) {
                                        prevX = Resources.pathX(props[29], props[32] - 1);
                                        prevY = Resources.pathY(props[29], props[32] - 1);
                                        nextX = Resources.pathX(props[29], props[32]);
                                        nextY = Resources.pathY(props[29], props[32]);
                                    } else {
                                        prevX = Resources.pathX(props[29], props[32] - 1);
                                        prevY = Resources.pathY(props[29], props[32] - 1);
                                        nextX = Resources.pathX(props[29], props[32] + 1);
                                        nextY = Resources.pathY(props[29], props[32] + 1);
                                    }
                                    int targetAngle = computeAngle(nextX - prevX, nextY - prevY) << 8;
                                    if (state[34] != 0) {
                                        state[23] = targetAngle;
                                    } else {
                                        // turn towards the target heading along the shorter way
                                        int difference;
                                        if ((difference = targetAngle - state[23]) > 0) {
                                            if (difference > 180 << 8) {
                                                state[23] -= 10 << 8;
                                                if (state[23] < 0) {
                                                    state[23] += 360 << 8;
                                                }
                                            } else {
                                                state[23] += 10 << 8;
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
                            props[29] = -1;
                        }
                        if (state[29] != 0) {
                            if (state[23] >> 8 >= 180 && state[28] >= 0) {
                                state[23] = 180 << 8;
                                state[28] -= state[22] * elapsed >> 8;
                                if (state[28] < 0) {
                                    display.playSound(18);
                                }
                            } else {
                                int turnRate = 360 * state[22] / (3 * props[27]);
                                state[23] += turnRate * elapsed >> 8;
                                if (state[23] >> 8 >= 300) {
                                    state[29] = 0;
                                }
                            }
                        } else if (state[20] != 0) {
                            if (state[21] != 0 && (state[21] == 0 || state[33] == 0 || state[23] >> 8 > 60 || state[23] >> 8 <= 0)) {
                                if (state[21] != 0 && (state[33] == 0 || state[33] != 0 && state[23] >> 8 != 0)) {
                                    if (state[24] == 0) {
                                        state[24] = 256;
                                        state[26] = 0;
                                    }
                                    if (state[24] < state[25] * props[22] << 8) {
                                        state[24] += props[22] * elapsed / 100;
                                    }
                                    if (state[23] >> 8 < 60 || state[23] >> 8 >= 270) {
                                        if (state[38] > 0) {
                                            state[23] += (state[24] * props[21] * state[53] >> 8) * elapsed >> 8;
                                        } else {
                                            state[23] += state[24] * props[21] * elapsed >> 8;
                                        }
                                        if (state[23] >> 8 >= 360) {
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
                        state[22] -= speedLoss;
                        if (state[22] >> 8 >= state[97]) {
                            state[97] = state[22] >> 8;
                        }
                        if (state[22] > props[18] << 8) {
                            state[22] -= props[20] * elapsed;
                        }
                        if (state[22] > props[17] << 8) {
                            state[22] = props[17] << 8;
                        } else if (state[22] < props[19] << 8) {
                            state[22] = props[19] << 8;
                        }
                        int horizontalVelocity = state[22] * cosTable[tableIndex] >> 8;
                        int verticalVelocity = state[22] * sinTable[tableIndex] >> 8;
                        int deltaX = horizontalVelocity * elapsed >> 8;
                        int deltaY = verticalVelocity * elapsed >> 8;
                        objects[objectIndex].x += deltaX;
                        if (state[33] == 0 || deltaY < 0) {
                            objects[objectIndex].y -= deltaY;
                        }
                        // This is cleared every update, so state[33] must be set again before the
                        // next update to affect steering and the vertical move above.
                        state[33] = 0;
                        int worldX = objects[objectIndex].x >> 8;
                        int worldY = objects[objectIndex].y >> 8;
                        int sprite;
                        int spriteWidth = Resources.imageWidth(sprite = 180 + ((state[23] << 8) / 2560 >> 8));
                        int spriteHeight = Resources.imageHeight(sprite);
                        int left = worldX - spriteWidth / 2;
                        int bottom;
                        // crash when the sprite's bottom corners reach the ground
                        if ((bottom = worldY + spriteHeight / 2) > getHeightAt(left) || bottom > getHeightAt(left + spriteWidth)) {
                            state[94]++;
                            display.playSound(8);
                            executeAction(objectIndex, -1, 3);
                            executeAction(objectIndex, -1, 19);
                        }
                        if (state[51] > 0 && Constants.values[42] % 3 == 2 && worldX >= state[51]) {
                            state[109] = 0;
                            state[111] = 0;
                            state[110] = 0;
                            setObjectState(objectIndex, 14, -1, -1);
                            break;
                        }
                        if (worldX >= state[8] - 138) {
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
                            if (props[32] >= Resources.pathLength(props[29])) {
                                props[29] = -1;
                                setObjectState(objectIndex, 13, -1, -1);
                                break;
                            }
                            objects[objectIndex].x = (props[30] << 8) + Resources.pathX(props[29], props[32]);
                            objects[objectIndex].y = (props[31] << 8) + Resources.pathY(props[29], props[32]);
                            executeAction(objectIndex, -1, Resources.pathAction(props[29], props[32]));
                            break;
                        }
                        if (state[22] > props[19] << 8) {
                            state[22] -= elapsed * 5;
                        }
                        int horizontalVelocity = state[22] * cosTable[62] >> 8;
                        int verticalVelocity = state[22] * sinTable[62] >> 8;
                        objects[objectIndex].x += horizontalVelocity * elapsed >> 8;
                        objects[objectIndex].y -= verticalVelocity * elapsed >> 8;
                        int worldX = objects[objectIndex].x >> 8;
                        if ((objects[objectIndex].y >> 8) + props[3] / 2 >= getHeightAt(worldX)) {
                            objects[objectIndex].y = getHeightAt(worldX) - props[3] / 2 << 8;
                            executeAction(objectIndex, -1, state[57]);
                        }
                        break;
                    }
                case 15:
                    objects[objectIndex].x += state[22] * elapsed >> 8;
                    if (objects[objectIndex].x >= state[8] << 8 && state[110] >= 21) {
                        state[0] = 19;
                        state[1] = 0;
                    }
                    break;
                default:
                    break;
            }
            // keep the camera on the object, clamped to the level bounds
            state[10] = objects[objectIndex].x - 69 * 256;
            state[11] = objects[objectIndex].y - 26 * 256 - 91 * 256;
            if (objects[objectIndex].x < 69 * 256 + 85) {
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

    @Override
    public final void paint(Graphics graphics) {
        try {
        switch (this.state[0]) {
        case 12:
        case 13:
        case 14:
            if (this.state[128] != 0 || this.state[129] != 0 || this.state[130] != 0) {
                int originX = this.state[10] >> 8;
                int originY = this.state[11] >> 8;
                if (this.state[0] == 14) {
                    graphics.translate(-2, 0);
                    graphics.setColor(16777215);
                    graphics.setClip(originX, originY, 218, 208);
                    graphics.fillRect(originX, originY, 218, 208);
                } else {
                    graphics.setColor(Resources.palette[this.state[117]]);
                    graphics.setClip(0, 0, 208, 208);
                    graphics.fillRect(0, 0, 208, 208);
                }
                int offsetX;
                int offsetY;
                if (this.state[0] == 14) {
                    offsetX = (208 - ((3712 * Constants.values[37] >> 8) + (128 * Constants.values[37] >> 8))) / 2;
                    graphics.translate(offsetX, 0);
                    int lineHeight = Resources.fontHeight(1) + 1;
                    int lineCount = 0;
                    for (int block = 0; block < this.state[130]; block++) {
                        if (this.labels[(block * 11) + 10] != 0) {
                            lineCount = this.labels[(block * 11) + 8];
                            break;
                        }
                    }
                    offsetY = 208 - ((128 * Constants.values[37] >> 8) + (2560 * Constants.values[37] >> 8) + 13) - lineCount * lineHeight;
                    if (offsetY < 0) {
                        graphics.translate(0, offsetY);
                    } else {
                        offsetY = 0;
                    }
                } else {
                    offsetX = (208 - Constants.values[37] * 29 / 2) / 2;
                    graphics.translate(offsetX, 0);
                    offsetY = 208 - Constants.values[37] * 15;
                    if (offsetY < 0) {
                        graphics.translate(0, offsetY);
                    } else {
                        offsetY = 0;
                    }
                }
                graphics.setClip(-offsetX, -offsetY, 208, 208 + 50);
                for (int rect = 0; rect < this.state[128]; rect++) {
                    if (this.rects[(rect << 3) + 7] != 0) {
                        graphics.setClip((this.rects[(rect << 3) + 2] >> 8) - (originX + 5), (this.rects[(rect << 3) + 3] >> 8) - originY, (this.rects[(rect << 3) + 4] >> 8) + 5, this.rects[(rect << 3) + 5] >> 8);
                        int translateX = graphics.getTranslateX();
                        int translateY = graphics.getTranslateY();
                        graphics.translate(-translateX, -translateY);
                        graphics.setClip((this.rects[(rect << 3) + 2] >> 8) - (originX + 5), (this.rects[(rect << 3) + 3] >> 8) - originY, (((this.rects[(rect << 3) + 4] >> 8) + 5) + translateX) << 1, this.rects[(rect << 3) + 5] >> 8);
                        graphics.setColor(this.rects[(rect << 3) + 1]);
                        graphics.fillRect((this.rects[(rect << 3) + 2] >> 8) - (originX + 5), (this.rects[(rect << 3) + 3] >> 8) - originY, (((this.rects[(rect << 3) + 4] >> 8) + 5) + translateX) << 1, (this.rects[(rect << 3) + 5] + (translateY << 1)) >> 8);
                        if (this.rects[(rect << 3) + 6] >= 0) {
                            graphics.setColor(this.rects[(rect << 3) + 6]);
                            graphics.drawRect((this.rects[(rect << 3) + 2] >> 8) - (originX + 5), (this.rects[(rect << 3) + 3] >> 8) - originY, ((this.rects[(rect << 3) + 4] >> 8) - 1) + 5 + translateX, (this.rects[(rect << 3) + 5] >> 8) - 1);
                        }
                        graphics.setClip(0, 0, 208, 208 + 50);
                        graphics.translate(translateX, translateY);
                    }
                }
                for (int tile = 0; tile < this.state[129]; tile++) {
                    if (this.tiles[(tile * 7) + 6] != 0) {
                        int sprite = this.tiles[(tile * 7) + 1] & 4095;
                        int tileX = this.tiles[(tile * 7) + 2] >> 8;
                        int tileY = this.tiles[(tile * 7) + 3] >> 8;
                        for (int column = 0; column < this.tiles[(tile * 7) + 4] + 1; column++) {
                            for (int row = 0; row < this.tiles[(tile * 7) + 5] + 1; row++) {
                                if (sprite == 26 || sprite == 120 || sprite == 119 || sprite == -1) {
                                    Resources.drawImage(graphics, sprite, (-offsetX) + tileX + (column * Resources.imageWidth(sprite)) - originX, tileY + (row * Resources.imageHeight(sprite)) - originY);
                                } else if (sprite == 175) {
                                    Resources.drawImage(graphics, sprite, tileX + ((column - 1) * Resources.imageWidth(sprite)) - originX, tileY + (row * Resources.imageHeight(sprite)) - originY);
                                    Resources.drawImage(graphics, sprite, tileX + (column * Resources.imageWidth(sprite)) - originX, tileY + (row * Resources.imageHeight(sprite)) - originY);
                                    Resources.drawImage(graphics, sprite, tileX + ((column + 1) * Resources.imageWidth(sprite)) - originX, tileY + (row * Resources.imageHeight(sprite)) - originY);
                                } else {
                                    Resources.drawImage(graphics, sprite, tileX + (column * Resources.imageWidth(sprite)) - originX, tileY + (row * Resources.imageHeight(sprite)) - originY);
                                }
                            }
                        }
                    }
                }
                drawSprites(graphics);
                if (this.state[0] == 14) {
                    // grey frame around the play area
                    graphics.setClip(-offsetX, 0, 218, 208 + 50);
                    graphics.setColor(10066329);
                    int topX = ((0 * Constants.values[37]) >> 8) - originX;
                    int leftX = ((0 * Constants.values[37]) >> 8) - originX;
                    int rightX = ((3712 * Constants.values[37]) >> 8) - originX - 1;
                    int bottomX = ((0 * Constants.values[37]) >> 8) - originX;
                    int frameX = ((128 * Constants.values[37]) >> 8) - originX;
                    int topY = ((0 * Constants.values[37]) >> 8) - originY;
                    int leftY = ((0 * Constants.values[37]) >> 8) - originY;
                    int rightY = ((0 * Constants.values[37]) >> 8) - originY;
                    int bottomY = ((2688 * Constants.values[37]) >> 8) - originY;
                    int frameY = ((128 * Constants.values[37]) >> 8) - originY;
                    int topWidth = ((4096 * Constants.values[37]) >> 8) + 2;
                    int leftWidth = (128 * Constants.values[37]) >> 8;
                    int rightWidth = ((128 * Constants.values[37]) >> 8) + 2 + 1;
                    int bottomWidth = ((4096 * Constants.values[37]) >> 8) + 2;
                    int frameWidth = ((3584 * Constants.values[37]) >> 8) - 1;
                    int topHeight = (128 * Constants.values[37]) >> 8;
                    int leftHeight = (2816 * Constants.values[37]) >> 8;
                    int rightHeight = (2816 * Constants.values[37]) >> 8;
                    int bottomHeight = 208 - bottomY - offsetY;
                    int frameHeight = ((2560 * Constants.values[37]) >> 8) - 1;
                    if (offsetX < -((128 * Constants.values[37]) >> 8) + 3) {
                        int shift = -((128 * Constants.values[37]) >> 8) + 3 - offsetX;
                        topX += shift;
                        leftX += shift;
                        rightX -= shift;
                        bottomX += shift;
                        frameX += shift;
                        frameWidth -= shift << 1;
                    }
                    if (topY + offsetY + topHeight < 3) {
                        int shift = 3 - (topY + offsetY + topHeight);
                        topY += shift;
                        frameY += shift;
                        frameHeight -= shift;
                    }
                    int translateX = graphics.getTranslateX();
                    int translateY = graphics.getTranslateY();
                    // Widths grow by translateX on each side because the bars are drawn with the
                    // translation removed and must reach the screen edges.
                    int topFillWidth = topWidth + (translateX << 1);
                    int leftFillWidth = leftWidth + translateX;
                    int rightFillX = rightX + translateX;
                    int rightFillWidth = rightWidth + (translateX << 1);
                    int frameDrawX = frameX + translateX;
                    int bottomFillWidth = bottomWidth + (translateX << 1);
                    graphics.translate(-translateX, -translateY);
                    graphics.fillRect(topX, topY, topFillWidth, topHeight);
                    graphics.fillRect(leftX, leftY, leftFillWidth, leftHeight);
                    graphics.fillRect(rightFillX, rightY, rightFillWidth, rightHeight);
                    graphics.fillRect(bottomX, bottomY, bottomFillWidth, bottomHeight);
                    graphics.setColor(0);
                    graphics.drawRect(frameDrawX, frameY, frameWidth, frameHeight);
                    graphics.translate(translateX, translateY);
                }
                if (this.state[0] == 13 && this.objects[this.state[274]].props[7] == 1) {
                    int valueY = (3328 * Constants.values[37]) >> 8;
                    String num = Integer.toString(Constants.values[110 + Constants.values[43]]);
                    if (Constants.values[46] == 2) {
                        valueY = (512 * Constants.values[37]) >> 8;
                    }
                    Resources.drawText(graphics, 2, Integer.toString(this.state[127] >> 8), (128 * Constants.values[37]) >> 8, (128 * Constants.values[37]) >> 8, Graphics.TOP | Graphics.LEFT);
                    Resources.drawText(graphics, 2, num, ((3840 * Constants.values[37]) >> 8) - 5, valueY - originY, Graphics.TOP | Graphics.RIGHT);
                }
                if (this.state[0] == 14) {
                    graphics.translate(-offsetX, 0);
                }
                for (int block = 0; block < this.state[130]; block++) {
                    if (this.labels[(block * 11) + 10] != 0) {
                        // Each text block takes 11 ints: 2 font; 3 and 4 position and 6 height in
                        // 8-bit fixed point; 7 alignment; 8 line count; 9 first index into textLines;
                        // 10 non-zero when active.
                        int textX = (this.labels[(block * 11) + 3] >> 8) - originX;
                        int textY = (this.labels[(block * 11) + 4] >> 8) - originY;
                        int blockHeight = this.labels[(block * 11) + 6] >> 8;
                        int font = this.labels[(block * 11) + 2];
                        String[] lines = new String[this.labels[(block * 11) + 8]];
                        int index = 0;
                        for (int line = this.labels[(block * 11) + 9]; line < this.labels[(block * 11) + 9] + lines.length; line++) {
                            lines[index] = this.textLines[line];
                            index++;
                        }
                        int current = 0;
                        int lineHeight = Resources.fontHeight(font) + 1;
                        int anchor;
                        if (this.labels[(block * 11) + 7] == 0) {
                            anchor = Graphics.TOP | Graphics.HCENTER;
                        } else if (this.labels[(block * 11) + 7] == 5) {
                            anchor = Graphics.TOP | Graphics.RIGHT;
                        } else {
                            anchor = Graphics.TOP | Graphics.LEFT;
                        }
                        int baseY = textY - 4;
                        for (int dy = 0; dy <= blockHeight; dy += lineHeight) {
                            Resources.drawText(graphics, font, lines[current], textX, baseY + dy, anchor);
                            current++;
                            if (current >= lines.length) {
                                break;
                            }
                        }
                    }
                }
                if (this.state[0] == 14) {
                    graphics.translate(2, 0);
                } else {
                    graphics.translate(-offsetX, 0);
                }
                if (offsetY < 0) {
                    graphics.translate(0, -offsetY);
                }
            } else {
                emptyLayout = true;
            }
            break;
        case 15:
            graphics.setColor(Resources.palette[this.state[116]]);
            graphics.setClip(0, 0, 208, 208);
            graphics.fillRect(0, 0, 208, 208);
            drawBackground(graphics);
            drawSprites(graphics);
            drawTiledGround(graphics);
            drawHorizon(graphics);
            // minimap along the top of the screen
            try {
                int length = this.spawnPoints.length;
                int viewStart = (this.state[10] >> 8) - (this.state[15] / 4);
                if (viewStart < 0) {
                    viewStart = 0;
                }
                int viewEnd = viewStart + this.state[15];
                if (viewEnd > this.state[8]) {
                    viewEnd = this.state[8];
                    viewStart = viewEnd - this.state[15];
                }
                int totalWidth = 0;
                for (int image = 0; image < this.state[115]; image++) {
                    totalWidth += this.images[image].getWidth();
                }
                int imageX = -viewStart * totalWidth / this.state[8];
                int imageIndex = 0;
                while (imageX + this.images[imageIndex].getWidth() < 0) {
                    imageX += this.images[imageIndex].getWidth();
                    imageIndex++;
                }
                while (imageX < 208) {
                    graphics.drawImage(this.images[imageIndex], imageX, 3, Graphics.TOP | Graphics.LEFT);
                    imageX += this.images[imageIndex].getWidth();
                    imageIndex++;
                }
                if (this.state[112] < length && this.spawnPoints[this.state[112]][1] < viewStart) {
                    while (this.state[112] < length && this.spawnPoints[this.state[112]][1] < viewStart) {
                        this.state[112] = this.state[112] + 1;
                    }
                } else if (this.state[112] == length || this.spawnPoints[this.state[112]][1] > viewStart) {
                    while (this.state[112] > 0 && this.spawnPoints[this.state[112] - 1][1] > viewStart) {
                        this.state[112] = this.state[112] - 1;
                    }
                }
                // state[112] is a cursor kept across frames. The walks above move it to the first
                // entry whose x (index 1) is not before viewStart, so this scan touches only
                // entries inside the view. This relies on spawnPoints being sorted by index 1
                // ascending.
                for (int entry = this.state[112]; entry < length && this.spawnPoints[entry][1] < viewEnd; entry++) {
                    if (this.spawnPoints[entry][3] != -1 && (this.templates[this.spawnPoints[entry][0]].props[0] == 1 || this.templates[this.spawnPoints[entry][0]].props[0] == 7)) {
                        int objectIndex = this.state[216 + this.spawnPoints[entry][0]];
                        int markWidth = this.objects[objectIndex].props[8];
                        int markHeight = this.objects[objectIndex].props[9];
                        int markColor = this.objects[objectIndex].props[10];
                        if (markWidth > 0 && markHeight > 0 && markColor >= 0) {
                            int relativeX = this.spawnPoints[entry][1] - viewStart;
                            int entryY = this.spawnPoints[entry][2];
                            int markX = (relativeX * 208) / (viewEnd - viewStart);
                            int markY = (entryY * 26) / this.state[9];
                            switch (this.objects[objectIndex].props[6]) {
                            case 0:
                                markX -= markWidth / 2;
                                markY -= markHeight / 2;
                                break;
                            case 2:
                                markX -= markWidth / 2;
                                break;
                            case 3:
                                markX -= markWidth;
                                break;
                            case 4:
                                markY -= markHeight / 2;
                                break;
                            case 5:
                                markX -= markWidth;
                                markY -= markHeight / 2;
                                break;
                            case 6:
                                markY -= markHeight;
                                break;
                            case 7:
                                markX -= markWidth / 2;
                                markY -= markHeight;
                                break;
                            case 8:
                                markX -= markWidth;
                                markY -= markHeight;
                                break;
                            }
                            graphics.setColor(Resources.palette[markColor]);
                            graphics.fillRect(markX, markY + 3, markWidth, markHeight);
                        }
                    }
                }
                Resources.drawPanel(graphics, 5, -2, 0, 210, 31);
                int playerX = (this.objects[this.state[248]].x >> 8) - viewStart;
                int playerY = this.objects[this.state[248]].y >> 8;
                int playerMapX = (playerX * 208) / (viewEnd - viewStart);
                int playerMapY = (playerY * 26) / this.state[9];
                int iconX = playerMapX - (Resources.imageWidth(244) / 2);
                int iconY = playerMapY - (Resources.imageHeight(244) / 2);
                iconY += 3;
                if (iconY < 4) {
                    iconY = 5;
                }
                if (iconX < 0) {
                    iconX = 5;
                }
                if (iconX > 210) {
                    iconX = 207;
                }
                if (iconY > 26) {
                    iconY = 26;
                }
                Resources.drawImage(graphics, 244, iconX, iconY);
                Resources.drawImage(graphics, 16, 4, 33);
                int counterX = 4 + (Resources.imageWidth(16) + 4);
                Resources.drawText(graphics, this.state[106], this.state[49] + " / " + Constants.values[86 + Constants.values[42]], counterX, 33, Graphics.TOP | Graphics.LEFT);
                int timerIconX = counterX + (Resources.textWidth(this.state[106], "000 / 000") + 4);
                int nextX;
                if (this.state[37] > 0 && (this.state[37] > 2000 || this.state[37] % 500 < 250)) {
                    Resources.drawImage(graphics, 18, timerIconX, 33);
                    int weaponX = timerIconX + (Resources.imageWidth(18) + 1);
                    switch (this.state[19]) {
                    case 3:
                        Resources.drawImage(graphics, 411 + this.state[64], weaponX, 33);
                        break;
                    case 4:
                        Resources.drawImage(graphics, 414 + this.state[64], weaponX, 33);
                        break;
                    default:
                        Resources.drawImage(graphics, 408 + this.state[64], weaponX, 33);
                        break;
                    }
                    nextX = weaponX + (Resources.imageWidth(414) + 4);
                } else {
                    nextX = timerIconX + (Resources.imageWidth(18) + 1 + Resources.imageWidth(414) + 4);
                }
                if (this.state[38] > 0 && (this.state[38] > 2000 || this.state[38] % 500 < 250)) {
                    Resources.drawImage(graphics, 245 + this.state[68], nextX, 33);
                }
                int vibraIconX = 204 - Resources.imageWidth(250);
                if (Constants.values[19] != 0) {
                    Resources.drawImage(graphics, 250, vibraIconX, 33);
                }
                int soundIconX = vibraIconX - (1 + Resources.imageWidth(249));
                if (Constants.values[17] != 0 || Constants.values[18] != 0) {
                    Resources.drawImage(graphics, 249, soundIconX, 33);
                }
            } catch (Exception e) {
            }
            if (this.state[109] >= 0) {
                int bannerX = (208 - Resources.imageWidth(448)) / 2;
                int bannerY = this.state[109] - (Resources.imageHeight(448) / 2);
                if (this.state[110] >= 7) {
                    Resources.drawImage(graphics, 448, bannerX, bannerY);
                    break;
                } else {
                    Resources.drawImage(graphics, 448 + this.state[110], bannerX, bannerY);
                    break;
                }
            }
            break;
        case 19:
            graphics.setColor(Resources.palette[this.state[116]]);
            graphics.setClip(0, 0, 208, 208);
            graphics.fillRect(0, 0, 208, 208);
            drawBackground(graphics);
            drawSprites(graphics);
            drawTiledGround(graphics);
            drawHorizon(graphics);
            break;
        case 23:
            graphics.setColor(Resources.palette[this.state[116]]);
            graphics.setClip(0, 0, 208, 208);
            graphics.fillRect(0, 0, 208, 208);
            drawBackground(graphics);
            drawSprites(graphics);
            drawTiledGround(graphics);
            drawHorizon(graphics);
            if (this.state[1] != 0) {
                Resources.drawPanel(graphics, 9, this.state[60], this.state[61], this.state[62], this.state[63]);
                int titleX = this.state[60] + 8;
                int titleY = (this.state[61] + 8) + (Resources.fontHeight(2) / 2);
                Resources.drawText(graphics, 2, Resources.strings[13], titleX, titleY, Graphics.VCENTER | Graphics.LEFT);
                int starX = (this.state[60] + this.state[62]) - 8 - Resources.imageWidth(18);
                int starY = titleY - (Resources.imageHeight(18) / 2);
                Resources.drawImage(graphics, 18, starX, starY);
                starX -= 2;
                Resources.drawImage(graphics, 18, starX, starY);
                starX -= 2;
                Resources.drawImage(graphics, 18, starX, starY);
                starX -= 2;
                Resources.drawImage(graphics, 18, starX, starY);
                starX -= 2;
                Resources.drawImage(graphics, 18, starX, starY);
                int listX = this.state[60] + 8;
                int listY = (this.state[61] + 12) + Resources.fontHeight(2);
                Resources.drawPanel(graphics, 6, listX, listY, this.state[62] - 16, (this.state[100] * (4 + Resources.fontHeight(1))) + 4);
                listY += 2;
                for (int row = 0; row < this.state[100]; row++) {
                    int rowY = listY + (2 + (Resources.fontHeight(1) / 2));
                    int nameX = this.state[60] + 8 + 4;
                    // Rows are read from tableRows starting at the scroll offset state[75]. row +
                    // state[75] must stay below 22, the length of tableRows.
                    Resources.drawText(graphics, 0, this.tableRows[row + this.state[75]][0], nameX, rowY, Graphics.VCENTER | Graphics.LEFT);
                    Resources.drawText(graphics, 0, this.tableRows[row + this.state[75]][1], this.state[60] + 12 + 4 + this.state[124], rowY, Graphics.VCENTER | Graphics.LEFT);
                    Resources.drawText(graphics, 1, this.tableRows[row + this.state[75]][2], ((this.state[60] + this.state[62]) - 8) - 4, rowY, Graphics.VCENTER | Graphics.RIGHT);
                    listY = rowY + (2 + (Resources.fontHeight(1) / 2));
                    if (row < this.state[100] - 1) {
                        graphics.setColor(13290186);
                        graphics.drawLine(this.state[60] + 8 + 2, listY, ((this.state[60] + this.state[62]) - 8) - 2, listY);
                    }
                }
                if (this.state[100] != this.state[99]) {
                    Resources.drawBar(graphics, 208 - (this.state[60] / 2), this.state[61], this.state[63], 100 * this.state[75] / (this.state[99] - this.state[100]));
                }
                int countX = (208 - Resources.imageWidth(18) - 4 - Resources.textWidth(this.state[106], "x" + Constants.values[41])) / 2;
                int countY = this.state[61] / 2;
                Resources.drawImage(graphics, 18, countX, countY - (Resources.imageHeight(18) / 2));
                Resources.drawText(graphics, this.state[106], "x" + Constants.values[41], countX + (Resources.imageWidth(18) + 4), countY, Graphics.VCENTER | Graphics.LEFT);
                break;
            }
            break;
        case 24:
            graphics.setColor(Resources.palette[this.state[116]]);
            graphics.setClip(0, 0, 208, 208);
            graphics.fillRect(0, 0, 208, 208);
            drawBackground(graphics);
            drawSprites(graphics);
            drawTiledGround(graphics);
            drawHorizon(graphics);
            if (this.state[1] != 0) {
                Resources.drawPanel(graphics, 9, this.state[60], this.state[61], this.state[62], this.state[63]);
                int titleX = this.state[60] + 8;
                int titleY = (this.state[61] + 8) + (Resources.fontHeight(2) / 2);
                Resources.drawText(graphics, 2, Resources.strings[37], titleX, titleY - 1, Graphics.VCENTER | Graphics.LEFT);
                int countTextX = titleX + (4 + Resources.textWidth(2, Resources.strings[37]));
                // When the first row holds Resources.strings[78], the count reads x0 instead of
                // bonusCount.
                if (Resources.strings[78].equals(this.tableRows[0][0])) {
                    Resources.drawText(graphics, 1, "x0", countTextX, titleY, Graphics.VCENTER | Graphics.LEFT);
                } else {
                    Resources.drawText(graphics, 1, "x" + this.bonusCount, countTextX, titleY, Graphics.VCENTER | Graphics.LEFT);
                }
                Resources.drawImage(graphics, 407, ((this.state[60] + this.state[62]) - 8) - Resources.imageWidth(407), (titleY - (Resources.imageHeight(407) / 2)) - 2);
                int listX = this.state[60] + 8;
                int listY = titleY + (Resources.fontHeight(2) / 2 + 4);
                Resources.drawPanel(graphics, 6, listX, listY, this.state[62] - 16, (this.state[100] * (4 + Resources.fontHeight(1))) + 4);
                listY += 2;
                for (int row = 0; row < this.state[100]; row++) {
                    int rowY = listY + (2 + (Resources.fontHeight(1) / 2));
                    int nameX = this.state[60] + 8 + 6;
                    Resources.drawText(graphics, 0, this.tableRows[row + this.state[75]][0], nameX, rowY, Graphics.VCENTER | Graphics.LEFT);
                    int valueX = (this.state[60] + this.state[62]) - 8 - 6;
                    Resources.drawText(graphics, 1, this.tableRows[row + this.state[75]][1], valueX, rowY, Graphics.VCENTER | Graphics.RIGHT);
                    listY = rowY + (2 + (Resources.fontHeight(1) / 2));
                    if (row < this.state[100] - 1) {
                        graphics.setColor(13290186);
                        graphics.drawLine(this.state[60] + 8 + 2, listY, ((this.state[60] + this.state[62]) - 8) - 2, listY);
                    }
                }
                if (this.state[100] != this.state[99]) {
                    Resources.drawBar(graphics, 208 - (this.state[60] / 2), this.state[61], this.state[63], 100 * this.state[75] / (this.state[99] - this.state[100]));
                }
                int countX = (208 - Resources.imageWidth(18) - 4 - Resources.textWidth(this.state[106], "x" + Constants.values[41])) / 2;
                int countY = this.state[61] / 2;
                Resources.drawImage(graphics, 18, countX, countY - (Resources.imageHeight(18) / 2));
                Resources.drawText(graphics, this.state[106], "x" + Constants.values[41], countX + (Resources.imageWidth(18) + 4), countY, Graphics.VCENTER | Graphics.LEFT);
                break;
            }
            break;
        default:
            break;
        }
        if (this.state[4] == 0) {
            if (this.dialog != null) {
                this.dialog.paint(graphics);
            }
            if (this.menu != null) {
                this.menu.paint(graphics);
            }
        }
        } catch (Exception e) {
        }
    }

	private synchronized void handleInput(int keys, int repeated) {
		if(keys != 0) {
			for(int i = 0; i < cheatCodes.length; i++) {
				if(cheatCodes[i][cheatProgress[i]] == keys) {
					EventScript.cheatKeyPressed = true;
					cheatProgress[i]++;
					// Resetting on completion keeps cheatProgress[i] below the sequence length, so the
					// lookup above stays in range.
					if(cheatProgress[i] == cheatCodes[i].length) {
						cheatProgress[i] = 0;
						switch(i) {
							case 0:
								for(int j = 0; j < spawnPoints.length; j++) {
									switch(spawnPoints[j][0]) {
										case 0:
										case 1:
										case 2:
										if(spawnPoints[j][3] != -1) {
											state[76]++;
											state[49]++;
											spawnPoints[j][3] = -1;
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
								objects[state[248]].x = (state[8] - 138) << 8;
							break;
							case 2:
								for(int j = 0; j < spawnPoints.length; j++) {
									switch(spawnPoints[j][0]) {
										case 3:
										case 4:
											if(spawnPoints[j][3] != -1)
												state[77]++;
											spawnPoints[j][3] = -1;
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
								for(int j = 0; j < spawnPoints.length; j++) {
									switch(spawnPoints[j][0]) {
										case 5:
											if(spawnPoints[j][3] != -1)
												state[80]++;
											spawnPoints[j][3] = -1;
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
								for(int j = 0; j < spawnPoints.length; j++) {
									switch(spawnPoints[j][0]) {
										case 6:
										case 7:
										case 8:
										case 9:
											if(spawnPoints[j][3] != -1)
												state[79]++;
											spawnPoints[j][3] = -1;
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
								for(int j = 0; j < spawnPoints.length; j++) {
									switch(spawnPoints[j][0]) {
										case 25:
											if(spawnPoints[j][3] != -1)
												state[81]++;
											spawnPoints[j][3] = -1;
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
								for(int j = 0; j < spawnPoints.length; j++) {
									switch(spawnPoints[j][0]) {
										case 5:
											if(spawnPoints[j][3] != -1)
												state[80]++;
											spawnPoints[j][3] = -1;
										break;
										case 6:
										case 7:
										case 8:
										case 9:
											if(spawnPoints[j][3] != -1)
												state[79]++;
											spawnPoints[j][3] = -1;
										break;
										case 25:
											if(spawnPoints[j][3] != -1)
												state[81]++;
											spawnPoints[j][3] = -1;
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
					cheatProgress[i] = 0;
				}
			}
		}
		try {
			if (state[4] != 0) {
				return;
			}
			// values[20] remembers which of flags 17 and 18 was last on (it holds the index 17 or
			// 18). Switching on restores that one, or flag 17 if none was recorded yet.
			if ((keys & 0x40000) != 0) {
				if ((Constants.values[17] == 0)
					&& (Constants.values[18] == 0)) {
					if(Constants.values[20] == 0) {
						Constants.values[17] = 1;
					} else {
						Constants.values[Constants.values[20]] = 1;
					}
					
					if ((state[0] == 15)
							&& (state[7] == -1)
							&& (Constants.values[18] != 0)) {
						 display.playSound(15);
					} else if (state[0] == 12) {
						display.playSound(21);
					} else if (state[0] == 13) {
						display.playSound(22);
					}
					if (state[7] == 31) {
						if (Constants.values[17] != 0) {
							menu.setChoice(0, 0);
						}
						if (Constants.values[18] == 0 && Constants.values[17] == 0) {
							menu.setChoice(0, 1);
						}
					}
					
				} else {
					if(Constants.values[18] != 0) {
						Constants.values[20] = 18;
					} else if(Constants.values[17] != 0) {
						Constants.values[20] = 17;
					}
					display.playSound(-1);
					Constants.values[17] = 0;
					Constants.values[18] = 0;
					if (state[7] == 31) {
						menu.setChoice(0, 1);
					}
				}
				display.saveRecord("redGMD");
				return;
			}
			if ((keys & 0x80000) != 0) {
				Constants.values[19] = Constants.values[19] == 0 ? 1 : 0;
				Constants.applySettings();
				if (state[7] == 31) {
					menu.setChoice(menu.getItemCount() - 1,
							Constants.values[19]);
				}
				display.saveRecord("redGMD");
				return;
			}
			if (menu != null) {
				if (keys == 2 || (repeated == 2 && menu.isScrollable() && state[5]++ >= 0)) {
					state[5] = keys == 0 ? 0 : -6;
					menu.scroll(1);
				} else if (keys == 1 || (repeated == 1 && menu.isScrollable() && state[5]++ >= 0)) {
					state[5] = keys == 0 ? 0 : -6;
					menu.scroll(-1);
				} else if (keys == 4) {
					menu.cycleChoice(-1);
					if (state[7] == 31) {
						int ind = menu.getSelected();
						// Option value 0 turns flag 17 on and any other value turns both flags
						// off. values[20] changes only while a flag is on, so switching off keeps
						// the last remembered index.
						if(ind == 0) {
							if(menu.getChoice(0) == 0) {
								Constants.values[17] = 1;
								Constants.values[18] = 0;
							} else {
								Constants.values[17] = 0;
								Constants.values[18] = 0;
							}
							if(Constants.values[18] != 0) {
								Constants.values[20] = 18;
							} else if(Constants.values[17] != 0) {
								Constants.values[20] = 17;
							}
						} else if(ind == 1) {
							Constants.values[19] ^= 1;
							Constants.applySettings();
						}
						display.saveRecord("redGMD");
					}
				} else if (keys == 8) {
					menu.cycleChoice(1);
					if (state[7] == 31) {
						int ind = menu.getSelected();
						if(ind == 0) {
							if(menu.getChoice(0) == 0) {
								Constants.values[17] = 1;
								Constants.values[18] = 0;
							} else {
								Constants.values[17] = 0;
								Constants.values[18] = 0;
							}
							if(Constants.values[18] != 0) {
								Constants.values[20] = 18;
							} else if(Constants.values[17] != 0) {
								Constants.values[20] = 17;
							}
						} else if(ind == 1) {
							Constants.values[19] ^= 1;
							Constants.applySettings();
						}
						display.saveRecord("redGMD");
					}
				}
			}
			switch (state[7]) {
			case -1:
				switch(state[0]) {
					case 12:
					if(state[7] == -1 && (keys & 0x30) != 0) {
						state[0] = 16;
						display.playSound(-1);
						display.setSoftKeys(null, null);
						reset();
						return;
					}
					break;
					case 13:
					if((keys & 0x30) != 0) {
						display.setSoftKeys(null, null);
						reset();
						// values[43] stops at 7, so the threshold read here is always one of
						// values[110] to values[117].
						if(Constants.values[44] >= Constants.values[110 + Constants.values[43]]) {
							if(Constants.values[43] < 7)
								Constants.values[43]++;
						}
						Constants.values[48] = 0;
						Constants.values[44] = 0;
						display.saveRecord("redGMD");
						display.playSound(-1);
						display.setSoftKeys(null, null);
						display.changeState(0, 18);
						return;
					}
					break;
					case 14:
					if((keys & 0x30) != 0) {
						if(Constants.values[47] >= 0) {
							display.changeState(0, 9);
						} else {
							// Compares with twice values[42]; for example values[42] = 3 matches
							// values[45] = 6.
							if(Constants.values[45] == Constants.values[42] << 1) {
								Constants.values[45]++;
							} else {
								// Every third value of values[42] (0, 3, 6, ...) goes to state 12.
								// Resource set 3 is released and the heap collected before set 2
								// is loaded.
								if(Constants.values[42] % 3 == 0) {
									state[0] = 12;
									Resources.releaseGroup(3);
									System.gc();
									try { Thread.sleep(100); } catch(Exception e) { }
									Resources.loadGroup(2);
									setScreen(-1, false);
								} else {
									state[0] = 16;
								}
							}
						}
						display.setSoftKeys(null, null);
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
						if(state[36] > 0) {
							if(state[29] != 0 && state[28] > 0) {
								state[28] = 0;
							} else if(state[29] == 0 && state[23] >> 8 >= 0 && state[23] >> 8 <= 60
									&& objects[state[248]].props[7] == 1) {
								state[29] = 1;
								state[96]++;
								state[28] = objects[state[248]].props[28] << 8;
								display.playSound(17);
							}
						} else {
							state[36] = 250;
						}
					}
					if(objects[state[248]].y <= 0) {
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
			if((keys & 0x20) != 0 || (keys & 0x10) != 0) {
				menu.cycleChoice(1);
				int ind = menu.getSelected();
				if(ind == 0) {
					if(menu.getChoice(0) == 0) {
						Constants.values[17] = 1;
						Constants.values[18] = 0;
					} else {
						Constants.values[17] = 0;
						Constants.values[18] = 0;
					}
					if(Constants.values[18] != 0) {
						Constants.values[20] = 18;
					} else if(Constants.values[17] != 0) {
						Constants.values[20] = 17;
					}
					display.saveRecord("redGMD");
				} else if(ind == 1) {
					Constants.values[19] ^= 1;
					Constants.applySettings();
					display.saveRecord("redGMD");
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
				menu.setSelected(3);
			}
			break;
			case 34:
			if((keys & 0x40) != 0) {
				setScreen(33, true);
			}
			break;
			case 35:
			if((keys & 0x20) != 0 || (keys & 0x10) != 0) {
				int ind = menu.getSelected();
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
				display.playSound(-3);
			}
			break;
			case 36:
			if((keys & 0x20) != 0 || (keys & 0x10) != 0) {
				// Uses the same every-third-value rule for values[42] as state 14.
				if(Constants.values[42] % 3 == 0) {
					Constants.values[48] = 0;
					Constants.values[44] = 0;
					display.saveRecord("redGMD");
				}
				setScreen(-1, false);
				display.setSoftKeys(null, null);
				display.changeState(0, 9);
				display.playSound(-1);
				display.setSoftKeys(null, null);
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
				if(Constants.values[18] != 0) {
					display.playSound(15);
				}
			}
			break;
			case 45:
			if((keys & 0x20) != 0 || (keys & 0x10) != 0) {
				int ind = menu.getSelected();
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
			if(((keys & 0x20) != 0 || (keys & 0x10) != 0) && menu.getSelected() == 0) {
				display.playSound(-1);
				state[49] = 0;
				display.saveRecord("redGMD");
				setScreen(-1, false);
				display.setSoftKeys(null, null);
				display.changeState(1, 16);
			} else if((keys & 0x40) != 0 || ((keys & 0x20) != 0 || (keys & 0x10) != 0) && menu.getSelected() == 1) {
				setScreen(35, true);
			}
			break;
		}
		} catch(Exception e) { } 
	}
	
	/**
	 * State 15 with no open screen opens screen 40. Otherwise the value passed to display.playSound
	 * depends on values[29].
	 */
	public final void pause() {
		try {
			if ((state[0] == 15) && (state[7] == -1)) {
				display.playSound(-1);
				setScreen(40, false);
			} else if((Constants.values[29] == 21) || (Constants.values[29] == 22)) {
				display.playSound(-1);
			} else {
				display.playSound(-2);
			}
		} catch(Exception e) { }
	}
	
	/**
	 * Reopens screen 40 for state 15 and, while flag 17 or 18 is on, restarts the music of state
	 * 12 or 13.
	 */
	public final void resume() {
		try {
			if ((state[0] == 15) && (state[7] == -1)) {
				setScreen(40, false);
			}
			if (((Constants.values[18] != 0) || (Constants.values[17] != 0)) && (state[0] == 12)) {
				display.playSound(21);
			}
			if (((Constants.values[18] != 0) || (Constants.values[17] != 0)) && (state[0] == 13)) {
				display.playSound(22);
			}
		} catch(Exception e) { }
	}

	// Set active screen/menu and initialize contents
	private synchronized void setScreen(int screenType, boolean restoreCursor)
	{
		state[4] = 1;
		try {
			int previousCursor = state[6];
			if (menu != null)
				state[6] = menu.getSelected();
			state[7] = screenType;
			switch (screenType) {
				case -1: // Game screen (no menu)
					menu = null;
					dialog = null;
					System.gc();
					if (state[0] == 15) {
						display.setSoftKeys(Resources.strings[175], Resources.strings[179]);
					}
					break;
				case 31: // Options menu
					dialog = null;
					String[] optionItems = { Resources.strings[32], Resources.strings[34]};
					String[][] optionChoices = {
						{ Resources.strings[30], Resources.strings[32]}, 
						{ Resources.strings[34], Resources.strings[33]} 
					};
					menu = new Camera(Resources.strings[4], optionItems, null, 1, Graphics.TOP | Graphics.HCENTER);
					for (int j = 0; j < optionChoices.length; j++)
						menu.setChoices(j, optionChoices[j], 0);
					if (Constants.values[17] != 0)
						menu.setChoice(0, 0);
					if (Constants.values[18] == 0 && Constants.values[17] == 0)
						menu.setChoice(0, 1);
					menu.setChoice(1, Constants.values[19]);
					display.setSoftKeys(Resources.strings[176], Resources.strings[177]);
					break;
				case 33: // Help menu
					String[] helpTopics = { Resources.strings[22], Resources.strings[23], Resources.strings[24], Resources.strings[25], Resources.strings[26], Resources.strings[28], Resources.strings[29] };
					menu = new Camera(Resources.strings[5], helpTopics, null, 1, Graphics.TOP | Graphics.HCENTER);
					dialog = null;
					display.setSoftKeys(Resources.strings[176], Resources.strings[177]);
					break;
				case 34: // Help topic text
					int helpTopicIndex = menu.getSelected();
					String[] helpTopicNames = { Resources.strings[22], Resources.strings[23], Resources.strings[24], Resources.strings[25], Resources.strings[26], Resources.strings[28], Resources.strings[29] };
					String[] helpTopicContent;
					// Content sets skip index 5, so topic 5 reads pages[6] and topic 6 reads
					// pages[7].
					if (helpTopicIndex >= 5)
						helpTopicContent = Resources.pages[helpTopicIndex + 1];
					else
						helpTopicContent = Resources.pages[helpTopicIndex];
					try {
						if (helpTopicNames[helpTopicIndex].equals(Resources.strings[29])) {
							String appVersion = game.getAppProperty("MIDlet-Version");
							if(appVersion != null)
								for (int j = 0; j < helpTopicContent.length; j++)
									helpTopicContent[j] = Resources.replace(helpTopicContent[j], "SET_VERSION_STRING", appVersion);
							appVersion = game.getAppProperty("Internal-Version");
							if (appVersion != null)
								helpTopicContent[helpTopicContent.length-1] = "<BR><BR>" + appVersion;
						}
					}
					catch (Exception e) {}
					menu = new Camera(Resources.strings[9], null, null, 0, Graphics.TOP | Graphics.HCENTER);
					menu.setText(helpTopicNames[helpTopicIndex], helpTopicContent);
					dialog = null;
					display.setSoftKeys(null, Resources.strings[177]);
					break;
				case 35: // Menu with options and help entries
					display.playSound(-1);
					String[] pauseItems = {
						Resources.strings[11],
						Resources.strings[12],
						Resources.strings[4],
						Resources.strings[5],
						Resources.strings[15]
					};
					dialog = null;
					menu = new Camera(Resources.strings[14], pauseItems, null, 1, Graphics.TOP | Graphics.HCENTER);
					display.setSoftKeys(Resources.strings[176], null);
					break;
				case 36: // Text dialog
					menu = null;
					dialog = new TextLabel(Resources.strings[127]);
					display.setSoftKeys(Resources.strings[180], Resources.strings[181]);
					break;
				case 40: // Game stats menu
					display.playSound(-1);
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
					menu = new Camera(Resources.strings[54], statsInfo, null, 1, Graphics.TOP | Graphics.HCENTER);
					menu.setWrapping(false);
					display.setSoftKeys(null, Resources.strings[178]);
					break;
				case 44: // Stage briefing
					String stageName = Resources.texts[29 + Constants.values[43]];
					String[] stageInfo = {stageName,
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
					menu = new Camera(new StringBuffer().append(Resources.strings[18]).append(Constants.values[43]+1).toString(), stageInfo, null, 1, Graphics.TOP | Graphics.LEFT);
					menu.setWrapping(false);
					dialog = null;
					display.setSoftKeys(Resources.strings[182], null);
					break;
				case 45: // End-of-mission menu
					String[] resultItems = { Resources.strings[38], Resources.strings[13], Resources.strings[37] };
					dialog = null;
					menu = new Camera(Resources.strings[36], resultItems, null, 1, Graphics.HCENTER | Graphics.VCENTER);
					display.setSoftKeys(Resources.strings[176], null);
					break;
				case 54:
					String[] confirmChoices = { Resources.strings[52], Resources.strings[53] };
					menu = new Camera(Resources.strings[148], confirmChoices, null, 1, Graphics.TOP | Graphics.HCENTER);
					menu.setSelected(1);
					display.setSoftKeys(Resources.strings[176], Resources.strings[177]);
					break;
			}
			if (restoreCursor && menu != null)
				menu.setSelected(previousCursor);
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
		try {
			
			// The sound bit is tested first, so a value with both 0x1000 and 0x2000 set only
			// plays a sound. The low 12 bits are the sound id.
			if ((actionParam & 0x1000) != 0) {
				display.playSound(actionParam & 0xFFF);
				return;
			}
			
			if ((actionParam & 0x2000) != 0 && objects[actorIndex].props[29] == -1) {
				objects[actorIndex].props[29] = (short)(actionParam & 0x1FFF); // extract script ID
				objects[actorIndex].props[32] = 0;
				if (targetIndex >= 0) {
					objects[actorIndex].props[30] = (short)(objects[targetIndex].x >> 8);  // default to target position
					objects[actorIndex].props[31] = (short)(objects[targetIndex].y >> 8);
				} else {
					objects[actorIndex].props[30] = (short)(objects[actorIndex].x >> 8);  // default to own position
					objects[actorIndex].props[31] = (short)(objects[actorIndex].y >> 8);
				}
				executeAction(actorIndex, -1, Resources.pathAction(actionParam & 0x1FFF, 0));
				state[22] = Resources.lookup(objects[actorIndex].props[29]) << 8; // speed
				state[34] = 0;
				state[20] = 1;
				return;
			}
		
			switch (actionParam) {
				case 1: // hit target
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
							return;
					}				
					spawnPoints[objects[targetIndex].props[16]][3] = -1;
					break;
				case 2: // get equipment
					state[49]++;
					break;
				case 3: // move forward and exit
					if (objects[actorIndex].props[7] != 1 && targetIndex >= 0) break;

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
					
					if (objects[actorIndex].props[7] != 9 && objects[actorIndex].props[7] != 10)
						setObjectState(actorIndex, 10, 9, 1000);

					state[95]++; // # times exited the game					
					Constants.reset();
					display.playSound(8);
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
					display.playSound(8);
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
					display.playSound(8);
					break;
				case 6: // bombing exercise, fast movement and exit
					if (objects[actorIndex].props[7] != 1) break;
					state[22] -= objects[actorIndex].props[19]*state[39];
					state[23] = 76800;
					state[29] = 0;
					state[20] = 1;
					state[24] = 0;
					state[26] = 0;
					if (state[22] < (objects[actorIndex].props[19]<<8))
						state[22] = (objects[actorIndex].props[19]<<8);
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
					display.playSound(8);
					break;
				case 7: // exit level
					state[33] = 1;
					break;
				case 8: // left
					if (state[29] != 0) break;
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
					state[22] += (12*objects[targetIndex].props[18]*cosTable[(state[23]>>8)/5])>>8;
					if (state[22]>>8 >= state[97])
						state[97] = state[22]>>8;

					objects[actorIndex].x += (12*objects[targetIndex].props[19])>>8;
					break;
				
				case 9: // right
					if (state[29] != 0) break;
					state[23] += 12*objects[targetIndex].props[17];
					if (state[23] < 46080 && state[23] > 15360) {
						state[23] = 15360;
					} else if (state[23] >= 92160) {
						state[23] -= 92160;
					}

					state[22] += (12*objects[targetIndex].props[18]*sinTable[(state[23]>>8)/5])>>8;
					if (state[22]>>8 >= state[97])
						state[97] = state[22]>>8;

					objects[actorIndex].y -= (12*objects[targetIndex].props[19])>>8;
					break;
				
				case 10: // up
					if (state[29] != 0) break;
					state[23] -= 12*objects[targetIndex].props[17];
					if (state[23] > 46080 && state[23] < 76800) {
						state[23] = 76800;
					} else if(state[23] < 0) {
						state[23] += 92160;
					}
					state[22] -= (12*objects[targetIndex].props[18]*sinTable[(state[23]>>8)/5])>>8;
					if (state[22]>>8 >= state[97])
						state[97] = state[22]>>8;
					objects[actorIndex].y += (12*objects[targetIndex].props[19])>>8;
					break;
				
				case 11: // create island and drop resources
					int points = ((state[22]>>8)<<1)/Constants.values[37];
					if (state[22]>>8 >= objects[actorIndex].props[17])
						points += 3;
					int obj;	
					if ((obj = spawnObject(35, -1, objects[targetIndex].x, objects[targetIndex].y)) >= 0) { 
						if (points >= 20) {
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
							objects[obj].props[24] = (short)(53+points%10 | 0x1000);
						}else
							objects[obj].props[24] = (short)(40+points%10 | 0x1000);
						setObjectState(obj, 1, 0, objects[obj].props[17]);
						objects[obj].props[18] = -1;
					}
					points = points*state[19]; //combo							
					state[18] += points;
					state[87] += points;
					break;

				case 12: // machine gun fire
					state[19]++;
					spawnObject(36, -1, objects[actorIndex].x, objects[actorIndex].y);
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
					points = 20*state[19]; //combo
					state[18] += points;
					state[84] += points;
					state[78]++;
					targetIndex = state[237];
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

    private void updateTriggers() {
        try {
            int point = 0;
            int c = spawnPoints.length;

            // Spawn points within range of the object at state[248]
            short windowStart = (short)((objects[state[248]].x - state[13]) >> 8);
            short windowEnd = (short)((objects[state[248]].x + state[12]) >> 8);

            while (point < c - 1 && spawnPoints[point][1] < windowStart) point++;
            do {
                if (spawnPoints[point][1] > windowEnd) {
                    return;
                }
                short entityType = spawnPoints[point][0];
                if (spawnPoints[point][3] == 0) {
                    int newIdx = spawnObject(entityType, point,
                        spawnPoints[point][1] << 8, spawnPoints[point][2] << 8);
                    if (newIdx != -1) {
                        spawnPoints[point][3] = 1;
                        if (objects[newIdx].props[0] == 4) {
                            spawnPoints[point][3] = -1;
                        }
                    }
                }
            } while (++point < c);
        } catch (Exception ex) {}
    }

    private void buildSpriteCells(int objIdx) {
        try {
            int cellCount = objects[objIdx].props[13];
            int cellBase = objects[objIdx].props[14];
            int status = objects[objIdx].props[7];
            int layer = objects[objIdx].props[15];

            // Each id starts at -1, which the write loop turns into a hidden cell. cellCount
            // (props[13]) must cover the highest index written for the type, up to 10 for type 9.
            // Otherwise the exception skips the whole write and the cells keep their old values.
            int[] cellIds = new int[cellCount];
            for (int i = 0; i < cellCount; i++) {
                cellIds[i] = -1;
            }

            switch (objects[objIdx].props[0]) {
                case 0:
                    if (status == 2) {
                        cellIds[0] = objects[objIdx].props[32];
                        cellIds[1] = objects[objIdx].props[33];
                        cellIds[2] = objects[objIdx].props[34];
                        cellIds[3] = objects[objIdx].props[35];
                        cellIds[4] = objects[objIdx].props[36];
                    } else if (status != 0) {
                        cellIds[0] = objects[objIdx].props[27];
                        cellIds[1] = objects[objIdx].props[28];
                        cellIds[2] = objects[objIdx].props[29];
                        cellIds[3] = objects[objIdx].props[30];
                        cellIds[4] = objects[objIdx].props[31];
                    }
                    break;
                case 1:
                    if (status == 3) {
                        cellIds[0] = objects[objIdx].props[33];
                        cellIds[1] = objects[objIdx].props[34];
                        cellIds[2] = objects[objIdx].props[35];
                        cellIds[3] = objects[objIdx].props[36];
                        cellIds[4] = objects[objIdx].props[37];
                    } else if (status != 0) {
                        cellIds[0] = objects[objIdx].props[28];
                        cellIds[1] = objects[objIdx].props[29];
                        cellIds[2] = objects[objIdx].props[30];
                        cellIds[3] = objects[objIdx].props[31];
                        cellIds[4] = objects[objIdx].props[32];
                    }
                    break;
                case 2:
                    if (status != 0) {
                        cellIds[0] = objects[objIdx].props[24];
                        cellIds[1] = objects[objIdx].props[25];
                        cellIds[2] = objects[objIdx].props[26];
                        cellIds[3] = objects[objIdx].props[27];
                    }
                    break;
                case 3:
                    if (status == 10) {
                        cellIds[0] = objects[objIdx].props[34];
                        cellIds[1] = objects[objIdx].props[35];
                    } else if (status == 11) {
                        cellIds[0] = objects[objIdx].props[36];
                        cellIds[1] = objects[objIdx].props[37];
                    } else if (status == 12) {
                        cellIds[0] = objects[objIdx].props[38];
                        cellIds[1] = objects[objIdx].props[39];
                    } else if (status == 14) {
                        cellIds[0] = objects[objIdx].props[40];
                        cellIds[1] = objects[objIdx].props[41];
                    } else if (status == 13) {
                        cellIds[0] = objects[objIdx].props[42];
                        cellIds[1] = objects[objIdx].props[43];
                    } else if (status == 15) {
                        cellIds[0] = objects[objIdx].props[44];
                        cellIds[1] = objects[objIdx].props[45];
                    } else if (status != 0 && (objects[objIdx].props[7] != 9 || objects[objIdx].props[11] % 300 >= 150)) {
                        cellIds[0] = (short)((objects[objIdx].props[33] + (((state[23] << 8) / 2560) >> 8)));
                    }
                    break;
                case 4:
                    if (status == 7) {
                        layer = objects[objIdx].props[31];
                        cellIds[0] = objects[objIdx].props[39];
                        cellIds[1] = objects[objIdx].props[40];
                        cellIds[2] = objects[objIdx].props[41];
                    } else if (status == 1 || status == 2) {
                        layer = objects[objIdx].props[21];
                        cellIds[0] = objects[objIdx].props[36];
                        cellIds[1] = objects[objIdx].props[37];
                        cellIds[2] = objects[objIdx].props[38];
                    }
                    break;
                case 5:
                    if (status != 0) {
                        cellIds[0] = objects[objIdx].props[23];
                        cellIds[1] = objects[objIdx].props[24];
                        cellIds[2] = objects[objIdx].props[25];
                        cellIds[3] = objects[objIdx].props[26];
                    }
                    break;
                case 6:
                    if (status != 0) {
                        cellIds[0] = objects[objIdx].props[21];
                    }
                    break;
                case 7:
                    if (status == 2) {
                        cellIds[0] = objects[objIdx].props[29];
                        cellIds[1] = objects[objIdx].props[30];
                        cellIds[2] = objects[objIdx].props[31];
                        cellIds[3] = objects[objIdx].props[32];
                    } else if (status == 5) {
                        cellIds[0] = objects[objIdx].props[33];
                        cellIds[1] = objects[objIdx].props[34];
                        cellIds[2] = objects[objIdx].props[35];
                        cellIds[3] = objects[objIdx].props[36];
                    } else if (status != 0) {
                        cellIds[0] = objects[objIdx].props[25];
                        cellIds[1] = objects[objIdx].props[26];
                        cellIds[2] = objects[objIdx].props[27];
                        cellIds[3] = objects[objIdx].props[28];
                    }
                    break;
                case 8:
                    if (status != 0) {
                        cellIds[0] = objects[objIdx].props[21];
                        cellIds[1] = objects[objIdx].props[22];
                        cellIds[2] = objects[objIdx].props[23];
                    }
                    break;
                case 9:
                    if (status != 0) {
                        if (objects[objIdx].props[1] == 61) {
                            // tiles 4276-4311 are offset by the counter in state[23]
                            if (objects[objIdx].props[23] >= 4276 && objects[objIdx].props[23] <= 4311) {
                                cellIds[0] = (short)(objects[objIdx].props[23] + (((state[23] << 8) / 2560) >> 8));
                            } else {
                                cellIds[0] = objects[objIdx].props[23];
                            }
                        } else {
                            cellIds[0] = objects[objIdx].props[23];
                        }
                        cellIds[1] = objects[objIdx].props[24];
                        cellIds[2] = objects[objIdx].props[25];
                        cellIds[3] = objects[objIdx].props[26];
                        cellIds[4] = objects[objIdx].props[27];
                        cellIds[5] = objects[objIdx].props[28];
                        cellIds[6] = objects[objIdx].props[29];
                        cellIds[7] = objects[objIdx].props[30];
                        cellIds[8] = objects[objIdx].props[31];
                        cellIds[9] = objects[objIdx].props[32];
                    }
                    break;
            }

            // Write computed cell IDs into the draw cells
            for (int i = 0; i < cellCount; i++) {
                if (cellIds[i] < 0) {
                    drawList[cellBase + i][0] = -1;
                    drawList[cellBase + i][6] = 0;
                } else {
                    drawList[cellBase + i][0] = (short)cellIds[i];
                    drawList[cellBase + i][1] = (short)(objects[objIdx].x >> 8);
                    drawList[cellBase + i][2] = (short)(objects[objIdx].y >> 8);
                    drawList[cellBase + i][3] = (short)layer;
                    drawList[cellBase + i][4] = 0;
                    drawList[cellBase + i][5] = 0;
                    drawList[cellBase + i][6] = 1;
                }
            }
        } catch (Exception ex) {}
    }

    private void sortDrawOrder() {
        try {
            int size = drawList.length;
            int count = 0;

            // Collect visible sprite indices
            for (int i = 0; i < size; i++) {
                if (drawList[i][0] >= 0 && drawList[i][6] != 0) {
                    drawOrder[count++] = (short)i;
                }
            }
            // drawOrder needs room for every visible cell plus this -1 terminator.
            drawOrder[count] = -1;

            // Shell sort by: layer (3), then x (1), y (2), then tileCode (0)
            int h = count / 2;
            while (h > 0) {
                for (int i = 0; i < count; i++) {
                    int j = i;
                    short tmp = drawOrder[j];
                    while (j >= h && drawList[drawOrder[j - h]][3] >= drawList[tmp][3]) {
                        if (drawList[drawOrder[j - h]][3] != drawList[tmp][3]) {
                            drawOrder[j] = drawOrder[j - h];
                            j -= h;
                        } else if (drawList[drawOrder[j - h]][1] < drawList[tmp][1]) {
                            break;
                        } else if (drawList[drawOrder[j - h]][1] != drawList[tmp][1]) {
                            drawOrder[j] = drawOrder[j - h];
                            j -= h;
                        } else if (drawList[drawOrder[j - h]][2] < drawList[tmp][2]) {
                            break;
                        } else if (drawList[drawOrder[j - h]][2] != drawList[tmp][2]) {
                            drawOrder[j] = drawOrder[j - h];
                            j -= h;
                        } else if (drawList[drawOrder[j - h]][0] < drawList[tmp][0]) {
                            break;
                        } else {
                            drawOrder[j] = drawOrder[j - h];
                            j -= h;
                        }
                    }
                    drawOrder[j] = tmp;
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
            int size = drawOrder.length;
            int scrollX = (short)(state[10] >> 8);
            int scrollY = (short)(state[11] >> 8);

            for (int k = 0; k < size && drawOrder[k] != -1; k++) {
                short tileCode;
                short x;
                short y;

                if ((drawList[drawOrder[k]][0] & 0x1000) != 0) {
                    // Bit 12 set: the low bits are the tile code itself, no frame lookup
                    tileCode = (short)(drawList[drawOrder[k]][0] & 0xFFF);
                    x = drawList[drawOrder[k]][1];
                    y = drawList[drawOrder[k]][2];
                } else {
                    tileCode = Resources.frameTile(drawList[drawOrder[k]][0], drawList[drawOrder[k]][4]);
                    short baseX = drawList[drawOrder[k]][1];
                    short baseY = drawList[drawOrder[k]][2];
                    x = (short)(baseX + Resources.frameOffsetX(drawList[drawOrder[k]][0], drawList[drawOrder[k]][4]));
                    y = (short)(baseY + Resources.frameOffsetY(drawList[drawOrder[k]][0], drawList[drawOrder[k]][4]));
                }

                // Center tile on its x/y position
                short left = (short)(x - Resources.imageWidth(tileCode) / 2);
                short top = (short)(y - Resources.imageHeight(tileCode) / 2);
                short screenX = (short)(left - scrollX);
                short screenY = (short)(top - scrollY);

                // Shift these sprites left so they stay clear of the right screen edge
                if ((drawList[drawOrder[k]][0] == 4502 || drawList[drawOrder[k]][0] == 4501 || drawList[drawOrder[k]][0] == 107) &&
                    205 - (screenX + (208 - ((3712 * Constants.values[37] >> 8) + (128 * Constants.values[37] >> 8))) / 2) - 4 < Resources.imageWidth(tileCode)) {
                    // This moves the tile's right edge to a fixed column. With values[37] = 8 the
                    // margin is (208 - (116 + 4)) / 2 = 44. The test then fires once screenX + width
                    // passes 157, and screenX becomes 157 - width, so a 20-wide tile starts at 137.
                    screenX = (short)(screenX - (screenX + Resources.imageWidth(tileCode) + (208 - ((3712 * Constants.values[37] >> 8) + (128 * Constants.values[37] >> 8))) / 2 - 205 + 4));
                }

                Resources.drawImage(g, tileCode, screenX, screenY);
            }
        } catch (Exception ex) {}
    }

    private void drawBackground(Graphics g) {
        int lineY = 0;
        int lineIdx = 0;
        try {
            int camY = state[11] >> 8;
            while (lineY < camY) {
                lineY += skyBands[lineIdx++][1];
            }
            if (lineIdx > 0) {
                --lineIdx;
                lineY -= skyBands[lineIdx][1];
            }
            while (lineY < state[9] - Constants.values[37]) {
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
            int tileW = Resources.imageWidth(state[70]);
            int tileH = Resources.imageHeight(state[70]);
            int camX = state[10] >> 8;
            int camY = state[11] >> 8;

            int startX = -(camX % tileW);
            int startY = -(camY % tileH) - tileH;

            int y = startY;
            while (y < 208) {
                int x = startX;
                while (x < 208) {
                    Resources.drawImage(g, state[70] + state[71], x, y);
                    x += tileW;
                }
                y += tileH;
            }
        } catch (Exception ex) {}
    }

    private void drawHorizon(Graphics g) {
        int camX = state[10] >> 8;
        int camY = state[11] >> 8;
        try {
            // Find current horizon segment
            int idx = 0;
            int scrollX = state[10] >> 8;
            while (idx < groundSegments.length - 1 && groundSegments[idx + 1][3] < scrollX) {
                idx++;
            }

            int segX = groundSegments[idx][3];
            int segY = groundSegments[idx][4];
            short segWidth = groundSegments[idx][2];
            short segSlope = groundSegments[idx][1];

            int sprIdx;
            int sprYOff;

            switch (groundSegments[idx][0]) {
                case 1: sprIdx = 365; sprYOff = 0; break;
                case 2: sprIdx = 366; sprYOff = 0; break;
                case 3: sprIdx = 367; sprYOff = 0; break;
                case 4: sprIdx = 368; sprYOff = Constants.values[37]; break;
                case 5: sprIdx = 369; sprYOff = Constants.values[37]; break;
                case 6: sprIdx = 370; sprYOff = Constants.values[37]; break;
                case 7: sprIdx = 331; sprYOff = 0; break;
                default: sprIdx = 364; sprYOff = Resources.imageHeight(364); break;
            }

            // Scroll forward until segX is off-screen left
            while (segX + segWidth < scrollX) {
                segX += segWidth;
                segY -= segSlope;
            }

            int endX = segX + 208 + (segWidth << 1);
            g.setColor(Resources.palette[state[14]]);

            while (segX < endX) {
                if (segY - Constants.values[37] - camY <= 208) {
                    int yFill = segY + sprYOff - camY;
                    g.fillRect(segX - camX, yFill, segWidth, 208 - (segY - sprYOff - camY));
                    Resources.drawImage(g, sprIdx, segX - camX, segY - camY);
                }
                segX += segWidth;
                segY -= segSlope;

                // Advance to next horizon segment
                if (idx < groundSegments.length - 1 && segX >= groundSegments[idx + 1][3]) {
                    idx++;
                    segX = groundSegments[idx][3];
                    segY = groundSegments[idx][4];
                    segWidth = groundSegments[idx][2];
                    segSlope = groundSegments[idx][1];
                    switch (groundSegments[idx][0]) {
                        case 1: sprIdx = 365; sprYOff = 0; break;
                        case 2: sprIdx = 366; sprYOff = 0; break;
                        case 3: sprIdx = 367; sprYOff = 0; break;
                        case 4: sprIdx = 368; sprYOff = Constants.values[37]; break;
                        case 5: sprIdx = 369; sprYOff = Constants.values[37]; break;
                        case 6: sprIdx = 370; sprYOff = Constants.values[37]; break;
                        case 7: sprIdx = 331; sprYOff = 0; break;
                        default: sprIdx = 364; sprYOff = Resources.imageHeight(364); break;
                    }
                }
            }
        } catch (Exception ex) {}
    }

    private void setObjectState(int objIndex, int newStatus, int nextStatus, int timer) {
        try {
            // If the object came from a spawn point (slot >= 0) and is reset to 0,
            // release the spawn point or mark it finished
            if (objects[objIndex].props[16] >= 0 && newStatus == 0) {
                if (objects[objIndex].props[7] == 3) {
                    // state 3: mark slot as done (-1)
                    spawnPoints[objects[objIndex].props[16]][3] = -1;
                } else if (spawnPoints[objects[objIndex].props[16]][3] != -1) {
                    // mark slot as available again
                    spawnPoints[objects[objIndex].props[16]][3] = 0;
                }
                objects[objIndex].props[16] = -1;
            }
            objects[objIndex].props[7] = (short)newStatus;
            // timer goes to props[11] and nextStatus to props[12], the reverse of the parameter order.
            objects[objIndex].props[11] = (short)timer;
            objects[objIndex].props[12] = (short)nextStatus;
            buildSpriteCells(objIndex);
        } catch (Exception ex) {}
    }

    private int spawnObject(int type, int spawnPoint, int spawnX, int spawnY) {
        try {
            int startSlot = state[type + 216];
            int endSlot = startSlot + state[type + 131];

            for (int i = startSlot; i < endSlot; i++) {
                if (objects[i].props[7] != 0) continue;

                // Offset spawn position by half the object size, per its anchor
                switch (objects[i].props[6]) {
                    case 1:
                        spawnX += (objects[i].props[2] << 8) / 2;
                        spawnY += (objects[i].props[3] << 8) / 2;
                        break;
                    case 2:
                        spawnY += (objects[i].props[3] << 8) / 2;
                        break;
                    case 3:
                        spawnX -= (objects[i].props[2] << 8) / 2;
                        spawnY += (objects[i].props[3] << 8) / 2;
                        break;
                    case 4:
                        spawnX += (objects[i].props[2] << 8) / 2;
                        break;
                    case 5:
                        spawnX -= (objects[i].props[2] << 8) / 2;
                        break;
                    case 6:
                        spawnX += (objects[i].props[2] << 8) / 2;
                        spawnY -= (objects[i].props[3] << 8) / 2;
                        break;
                    case 7:
                        spawnY -= (objects[i].props[3] << 8) / 2;
                        break;
                    case 8:
                        spawnX -= (objects[i].props[2] << 8) / 2;
                        spawnY -= (objects[i].props[3] << 8) / 2;
                        break;
                }

                int newState = 1;

                if (objects[i].props[0] == 4) {
                    // type 4: placed at a screen edge, only one at a time (state[35])
                    if (state[35] != 0) return -1;
                    if (objects[i].props[19] < 0) {
                        objects[i].x = state[10] - (objects[i].props[2] << 8) / 2;
                    } else {
                        objects[i].x = state[10] + 53248 + (objects[i].props[3] << 8) / 2;
                    }
                    objects[i].y = objects[state[248]].y;
                    objects[i].props[18] = (short)(spawnY >> 8);
                    newState = 7;
                    objects[i].props[29] = templates[type].props[29];
                    display.playSound(-1);
                    display.playSound(1);
                    state[35] = 1;
                } else if (objects[i].props[0] == 6) {
                    // type 6: picks one of its variants at random
                    int r = display.randomBetween(0, 2);
                    // props[r + 18] picks among the variants stored from props[18] on.
                    objects[i].props[21] = objects[i].props[r + 18];
                    objects[i].x = spawnX;
                    objects[i].y = spawnY;
                } else if (objects[i].props[0] == 9) {
                    // type 9: reset its draw cells from its own tile list
                    objects[i].x = spawnX;
                    objects[i].y = spawnY;
                    short cBase = objects[i].props[14];
                    short cCount = objects[i].props[13];
                    for (int ci = 0; ci < cCount; ci++) {
                        drawList[cBase + ci][0] = objects[i].props[23 + ci];
                    }
                    objects[i].props[17] = 0;
                    objects[i].props[18] = 0;
                    // sub-type 61 also resets the counter in state[23]
                    if (objects[i].props[1] == 61) {
                        state[23] = 0;
                    }
                } else {
                    if (objects[i].props[1] == 21) {
                        // sub-type 21 also spawns objects of types 44 and 43 beside it
                        spawnObject(44, -1,
                            spawnX - (objects[i].props[2] << 8) / 2 - (Constants.values[37] << 8 << 1),
                            spawnY + (Constants.values[37] << 8 << 1));
                        spawnObject(43, -1,
                            spawnX - (objects[i].props[2] << 8) / 2 + (Constants.values[37] << 8) / 2,
                            spawnY + (objects[i].props[3] << 8) / 2);
                    }
                    objects[i].x = spawnX;
                    objects[i].y = spawnY;
                }

                objects[i].props[7] = (short)newState;
                objects[i].props[11] = -1;
                objects[i].props[12] = -1;
                objects[i].props[16] = (short)spawnPoint;
                buildSpriteCells(i);
                return i;
            }
        } catch (Exception ex) {}
        return -1;
    }

    private void spawnAt(int enemyId, int x) {
        // Spawns the types named in state[40], state[41] and state[44] at x; other types are ignored
        try {
            int spawnY;
            if (enemyId == state[40]) {
                // -m << 8 equals -(m << 8), so this type starts values[37] pixels above row 0.
                spawnY = -Constants.values[37] << 8;
            } else if (enemyId == state[41]) {
                spawnY = display.randomBetween(state[42], state[43]) << 8;
            } else if (enemyId == state[44]) {
                spawnY = display.randomBetween(state[45], state[46]) << 8;
            } else {
                return;
            }
            // x is the fixed-point x, and -1 keeps the object off any spawn point. The
            // returned index is ignored.
            spawnObject(enemyId, -1, x, spawnY);
        } catch (Exception ex) {}
    }

    private int getHeightAt(int worldX) {
        try {
            int i = 0;
            while (i < groundSegments.length - 1 && groundSegments[i + 1][3] < worldX) {
                i++;
            }
            short segStartX = groundSegments[i][3];
            return groundSegments[i][4] - groundSegments[i][1] * (worldX - segStartX) / groundSegments[i][2];
        } catch (Exception ex) {
            return -1;
        }
    }

    private int computeAngle(int dx, int dy) {
        // Returns angle in 0-359 in steps of 5, with 0 = east, 90 = north
        try {
            int fullAngle;
            int signedDx = dx;
            int signedDy = dy;
            if (dx < 0) {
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
                while (angleIdx < angleSteps.length && angleSteps[angleIdx] < ratio) angleIdx++;
                angle = angleIdx * 5;
            }

            if (signedDy < 0) {
                if (signedDx < 0) {
                    fullAngle = angle + 180;
                } else {
                    fullAngle = 360 - angle;
                }
            } else if (signedDx < 0) {
                fullAngle = 180 - angle;
            } else {
                fullAngle = angle;
            }

            fullAngle = 360 - fullAngle;
            if (fullAngle >= 360) {
                fullAngle -= 360;
            }
            return fullAngle;
        } catch (Exception ex) {}
        return 0;
    }

    private void reset() {
        // Release the first object of each of the types 52-84
        for (int i = 52; i < 85; i++) {
            setObjectState(state[i + 216], 0, -1, -1);
        }

        state[23] = 0;
        objects[state[277]].props[19] = -1;
        objects[state[277]].props[22] = 0;

        // The script and layout arrays are dropped together with their counts in state[128] to state[130].
        // System.gc() then asks the VM to reclaim them.
        script = null;
        rects = null;
        state[128] = 0;
        tiles = null;
        state[129] = 0;
        labels = null;
        textLines = null;
        state[130] = 0;

        System.gc();
        sortDrawOrder();
    }

  /**
   * Builds script once from entry number entryIndex of /event.bin (zero-based), then resets the
   * parse cursors and allocates the run-time buffers. Every later call returns at once, even after
   * a failed decode.
   */
  private void loadEventBlocks(int entryIndex) {
    // A non-null script means loading already ran; it is never rebuilt, so another entryIndex on
    // a later call has no effect.
    if (script != null) return;

    InputStream inputStream = null;
    byte[] headerBuffer = new byte[8];
    byte[] eventData;
    int eventDataLength = 0;
    int byteOffset = 0;
    int blockCount = 0;
    int commandType = 0;
    int valuesPerCommand;
    int commandCount;
    int shortValue = 0;
    int value = 0;
    int rawValue = 0;

    try {
      inputStream = getClass().getResourceAsStream("/event.bin");

      // Each entry starts with an 8-byte header of big-endian shorts:
      // total length, values per command, commands per block, block count
      for (int currentEntry = 0; currentEntry < entryIndex; currentEntry++) {
        Constants.readFully(inputStream, headerBuffer, 0, headerBuffer.length);
        int entrySize = ((headerBuffer[0] & 0xFF) << 8) | (headerBuffer[1] & 0xFF);
        blockCount = ((headerBuffer[6] & 0xFF) << 8) | (headerBuffer[7] & 0xFF);
        // Each skipped entry overwrites this; only the value written for the chosen entry is used
        // to size script.
        state[121] = blockCount;
        entrySize -= 8;
        inputStream.skip(entrySize);
      }

      Constants.readFully(inputStream, headerBuffer, 0, headerBuffer.length);
      eventDataLength = ((headerBuffer[0] & 0xFF) << 8) | (headerBuffer[1] & 0xFF);
      valuesPerCommand = ((headerBuffer[2] & 0xFF) << 8) | (headerBuffer[3] & 0xFF);
      commandCount = ((headerBuffer[4] & 0xFF) << 8) | (headerBuffer[5] & 0xFF);
      blockCount = ((headerBuffer[6] & 0xFF) << 8) | (headerBuffer[7] & 0xFF);
      state[121] = blockCount;
      eventDataLength -= 8;
      eventData = new byte[eventDataLength];

      Constants.readFully(inputStream, eventData, 0, eventDataLength);
      inputStream.close();
      System.gc();
    } catch (Exception e) {
      // A read failure returns with script still null, so the next call tries the whole load
      // again.
      return;
    }

    script = new int[state[121]][commandCount][valuesPerCommand + 3];
    state[120] = 0;
    state[122] = 0;

    try {
      while (byteOffset < eventDataLength) {
        commandType = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);

        script[state[120]][state[122]][0] = commandType;
        script[state[120]][state[122]][1] = 0;

        switch(commandType) {
          case 0:
            state[120]++;
            state[122] = 0;
            break;
          case 1:
            for (int j = 0; j < 2; j++) {
              if (j == 0) {
                // The product is not range-checked, so a large stored value times
                // Constants.values[37] wraps around in int.
                value = Constants.values[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              } else if (j == 1){
                value = Constants.values[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              }
              script[state[120]][state[122]][j + 2] =  value;
            }
            value = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            script[state[120]][state[122]][4] =  value;
            break;
          case 2:
            rawValue = ((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            script[state[120]][state[122]][2] =  rawValue;
            break;
          case 3:
            rawValue = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            script[state[120]][state[122]][3] =  rawValue;
            for (int j = 1; j < 3; j++) {
              if (j == 1) {
                value = Constants.values[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              } else if (j == 2) {
                value = Constants.values[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              }
              script[state[120]][state[122]][j + 3] =  value;
            }
            for (int j = 3; j < 5; j++) {
              shortValue = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
              script[state[120]][state[122]][j + 3] =  shortValue;
            }
            break;
          case 4:
            shortValue = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            script[state[120]][state[122]][2] =  shortValue;
            rawValue = ((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            script[state[120]][state[122]][3] =  rawValue;
            for (int j = 2; j < 6; j++) {
              if (j == 2 || j == 4) {
                value = Constants.values[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              } else {
                value = Constants.values[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              }
              script[state[120]][state[122]][j + 2] =  value;
            }
            rawValue = ((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            script[state[120]][state[122]][8] =  rawValue;
            break;
          case 5:
          case 8:
          case 10:
          case 15:
            shortValue = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            script[state[120]][state[122]][2] =  shortValue;
            break;
          case 6:
            for (int j = 0; j < 2; j++) {
              shortValue = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
              script[state[120]][state[122]][j + 3] =  shortValue;
            }
            for (int j = 2; j < 4; j++) {
              rawValue = ((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
              script[state[120]][state[122]][j + 3] =  rawValue;
            }
            break;
          case 7:
              for (int j = 0; j < 2; j++) {
                  shortValue = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
                  script[state[120]][state[122]][j + 2] =  shortValue;
              }
              for (int j = 2; j < 4; j++) {
                if (j == 2) {
                  value = Constants.values[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
                } else if (j == 3) {
                  value = Constants.values[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
                }
                script[state[120]][state[122]][j + 2] =  value;
              }
              for (int j = 4; j < 6; j++) {
                  shortValue = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
                  script[state[120]][state[122]][j + 2] =  shortValue;
              }
            break;
          case 9:
            shortValue = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            script[state[120]][state[122]][2] =  shortValue;
            for (int j = 1; j < 3; j++) {
              value = Constants.values[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              script[state[120]][state[122]][j + 2] =  value;
            }
            break;
          case 11:
            for (int j = 0; j < 3; j++) {
              shortValue = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
              script[state[120]][state[122]][j + 2] =  shortValue;
            }
            break;
          case 12:
            for (int j = 0; j < 3; j++) {
              shortValue = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
              script[state[120]][state[122]][j + 2] =  shortValue;
            }
            // Low 13 bits are recomputed; bit 13 marks the value as converted
            shortValue = 8192 | Resources.resolveId(script[state[120]][state[122]][3] & 8191, script[state[120]][state[122]][4], Constants.values[37]);
            script[state[120]][state[122]][3] = (short) shortValue;

            break;
          case 13:
            for (int j = 0; j < 2; j++) {
              shortValue = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
              script[state[120]][state[122]][j + 3] =  shortValue;
            }
            for (int j = 2; j < 4; j++) {
              if (j == 2) {
                value = Constants.values[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              } else if (j == 3) {
                value = Constants.values[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              }
              script[state[120]][state[122]][j + 3] =  value;
            }
            for (int j = 4; j < 6; j++) {
              shortValue = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
              script[state[120]][state[122]][j + 3] =  shortValue;
            }
            break;
          case 14:
            for (int j = 0; j < 3; j++) {
              shortValue = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
              script[state[120]][state[122]][j + 2] =  shortValue;
            }
            for (int j = 3; j < 7; j++) {
              if (j != 3 && j != 5) {
                if (j == 4 || j == 6) {
                  value = Constants.values[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
                }
              } else {
                value = Constants.values[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              }
              script[state[120]][state[122]][j + 2] =  value;
            }
            shortValue = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            script[state[120]][state[122]][9] =  shortValue;
            break;
          case 16:
            shortValue = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            script[state[120]][state[122]][2] =  shortValue;
            break;
          case 18:
            shortValue = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            script[state[120]][state[122]][3] =  shortValue;
            break;
          default:
            break;
        }
        if (commandType != 0) state[122]++;
      }
    } catch (Exception e) {
      // Here script is already assigned, so a decode failure leaves a partly filled script. Later
      // calls return at the top, and the resets below never run.
      return;
    }

    state[123] = 1;
    state[124] = 0;
    state[122] = 0;
    state[120] = 0;
    state[125] = 1;

    rects = new int[8];
    state[128] = 0;

    tiles = new int[7];
    state[129] = 0;

    labels = new int[11];
    state[130] = 0;

    objects[state[277]].props[19] = -1;
    objects[state[277]].props[22] = 0;

    System.gc();
  }

	private int advanceScript()
	{
	try
	{
	if(state[123] == 0)
	{
		boolean canAdvance = true;
		for(int n = 0; n < state[122]; n++)
			if(script[state[120]][n][1] == 0)
				canAdvance = false;

		short[] playerData;
		if((playerData = objects[state[277]].props)[19] >= 0)
		{
			if(playerData[22] < Resources.pathLength(playerData[19]) - 1)
				canAdvance = false;
			if(playerData[22] >= Resources.pathLength(playerData[19]) - 1)
			{
				playerData[19] = -1;
				playerData[22] = 0;
				canAdvance = true;
				state[123] = 1;
			}
		} else
		if(state[125] == 0)
			canAdvance = false;
		if(canAdvance)
		{
			state[123] = 1;
			state[120]++;
		}
	}
		if(state[123] != 0)
		{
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
			for(int opcode = script[state[120]][state[122]][0]; opcode != 0; opcode = script[state[120]][++state[122]][0])
			{
				script[state[120]][state[122]][1] = 0;
				switch(opcode)
				{
				case 3:
					script[state[120]][state[122]][2] = script[state[120]][state[122]][3];
					if(script[state[120]][state[122]][4] >> 8 != state[10] >> 8)
						script[state[120]][state[122]][6] = 50 * (script[state[120]][state[122]][4] - state[10]) / script[state[120]][state[122]][3];
					if(script[state[120]][state[122]][5] >> 8 != state[11] >> 8)
						script[state[120]][state[122]][7] = 50 * (script[state[120]][state[122]][5] - state[11]) / script[state[120]][state[122]][3];
					break;

				case 6:
					script[state[120]][state[122]][2] = script[state[120]][state[122]][4];
					break;

				case 18:
					script[state[120]][state[122]][2] = script[state[120]][state[122]][3];
					break;

				case 13:
					script[state[120]][state[122]][2] = script[state[120]][state[122]][4];
					if(script[state[120]][state[122]][5] != objects[state[216 + script[state[120]][state[122]][3]]].x)
					{
						script[state[120]][state[122]][7] = 50 * (script[state[120]][state[122]][5] - objects[state[216 + script[state[120]][state[122]][3]]].x) / script[state[120]][state[122]][4];
						objects[state[216 + script[state[120]][state[122]][3]]].props[17] = (short)script[state[120]][state[122]][7];
					}
					if(script[state[120]][state[122]][6] != objects[state[216 + script[state[120]][state[122]][3]]].y)
					{
						script[state[120]][state[122]][8] = 50 * (script[state[120]][state[122]][6] - objects[state[216 + script[state[120]][state[122]][3]]].y) / script[state[120]][state[122]][4];
						objects[state[216 + script[state[120]][state[122]][3]]].props[18] = (short)script[state[120]][state[122]][8];
					}
					break;
				}
			}

			System.gc();
		}
		for(int cmd = 0; cmd < state[122] && state[123] == 0; cmd++)
		{
			int index;
			if(script[state[120]][cmd][1] != 1)
			{
				switch(script[state[120]][cmd][0])
				{
				default:
					break;

				case 3:
					script[state[120]][cmd][2] -= 50;
					if(script[state[120]][cmd][2] <= 0)
					{
						if(script[state[120]][cmd][6] != 0)
							state[10] = script[state[120]][cmd][4];
						if(script[state[120]][cmd][7] != 0)
							state[11] = script[state[120]][cmd][5];
						script[state[120]][cmd][1] = 1;
						break;
					}
					state[10] += script[state[120]][cmd][6];
					state[11] += script[state[120]][cmd][7];
					if(script[state[120]][cmd][6] > 0)
					{
						if(state[10] > script[state[120]][cmd][4])
							state[10] = script[state[120]][cmd][4];
					} else
					if(script[state[120]][cmd][6] < 0 && state[10] < script[state[120]][cmd][4])
						state[10] = script[state[120]][cmd][4];
					if(script[state[120]][cmd][7] > 0)
					{
						if(state[11] > script[state[120]][cmd][5])
							state[11] = script[state[120]][cmd][5];
					} else
					if(script[state[120]][cmd][7] < 0 && state[11] < script[state[120]][cmd][5])
						state[11] = script[state[120]][cmd][5];
					if(state[10] == script[state[120]][cmd][4] && state[11] == script[state[120]][cmd][5])
						script[state[120]][cmd][1] = 1;
					break;

				case 1:
					state[10] = script[state[120]][cmd][2];
					state[11] = script[state[120]][cmd][3];

				case 2:
					script[state[120]][cmd][1] = 1;
					break;

				case 5:
					for(int slot = 0; slot < state[128]; slot++)
						if(rects[slot << 3] == script[state[120]][cmd][2])
							rects[(slot << 3) + 7] = 0;

					script[state[120]][cmd][1] = 1;
					break;

				case 6:
					script[state[120]][cmd][2] -= 50;
					index = -1;
					for(int slot = 0; slot < state[128] && index == -1; slot++)
						if(rects[slot << 3] == script[state[120]][cmd][3])
						{
							index = slot;
							rects[(slot << 3) + 7] = 1;
						}

					if(script[state[120]][cmd][2] <= 0)
					{
						rects[(index << 3) + 1] = script[state[120]][cmd][6];
						state[124] = 0;
						script[state[120]][cmd][1] = 1;
						break;
					}
					if(script[state[120]][cmd][4] / 50 >= 100)
						state[124]++;
					else
						state[124] += 100 / (script[state[120]][cmd][4] / 50);
					if(state[124] > 100)
						state[124] = 100;
					rects[(index << 3) + 1] = Constants.blendColor(script[state[120]][cmd][5], script[state[120]][cmd][6], state[124]);
					break;

				case 4:
					index = -1;
					if(state[128] != 0)
					{
						for(int slot = 0; slot < state[128] && index == -1; slot++)
							if(rects[slot << 3] == script[state[120]][cmd][2])
							{
								index = slot;
								rects[(slot << 3) + 7] = 1;
								for(int p = 0; p < 7; p++)
									rects[(slot << 3) + p] = script[state[120]][cmd][p + 2];

							}

					}
					if(index == -1)
					{
						int grown[] = new int[state[128] + 1 << 3];
						int pos = 0;
						for(int n = 0; n < state[128] << 3; n++)
							grown[pos++] = rects[n];

						for(int p = 0; p < 7; p++)
							grown[pos++] = script[state[120]][cmd][p + 2];

						grown[pos] = 1;
						rects = new int[state[128] + 1 << 3];
						System.arraycopy(grown, 0, rects, 0, state[128] + 1 << 3);
						state[128]++;
					}
					script[state[120]][cmd][1] = 1;
					break;

				case 7:
					index = -1;
					if(state[129] != 0)
					{
						for(int slot = 0; slot < state[129] && index == -1; slot++)
							if(tiles[slot * 7] == script[state[120]][cmd][2])
							{
								index = slot;
								tiles[slot * 7 + 6] = 1;
								for(int p = 0; p < 6; p++)
									tiles[slot * 7 + p] = script[state[120]][cmd][p + 2];

							}

					}
					if(index == -1)
					{
						int grown[] = new int[(state[129] + 1) * 7];
						int pos = 0;
						for(int n = 0; n < state[129] * 7; n++)
							grown[pos++] = tiles[n];

						for(int p = 0; p < 6; p++)
							grown[pos++] = script[state[120]][cmd][p + 2];

						grown[pos] = 1;
						tiles = new int[(state[129] + 1) * 7];
						System.arraycopy(grown, 0, tiles, 0, (state[129] + 1) * 7);
						state[129]++;
					}
					script[state[120]][cmd][1] = 1;
					break;

				case 8:
					for(int slot = 0; slot < state[129]; slot++)
						if(tiles[slot * 7] == script[state[120]][cmd][2])
							tiles[slot * 7 + 6] = 0;

					script[state[120]][cmd][1] = 1;
					break;

				case 9:
					index = state[216 + script[state[120]][cmd][2]];
					spawnObject(script[state[120]][cmd][2], -1, script[state[120]][cmd][3], script[state[120]][cmd][4]);
					setObjectState(index, 1, -1, -1);
					buildSpriteCells(index);
					script[state[120]][cmd][1] = 1;
					break;

				case 11:
					objects[state[216 + script[state[120]][cmd][2]]].props[7] = 1;
					// The slot argument is 1-based: slot 1 writes props[23].
					objects[state[216 + script[state[120]][cmd][2]]].props[23 + (script[state[120]][cmd][3] - 1)] = (short)script[state[120]][cmd][4];
					buildSpriteCells(state[216 + script[state[120]][cmd][2]]);
					script[state[120]][cmd][1] = 1;
					break;

				case 12:
					index = state[216 + script[state[120]][cmd][2]];
					short data[] = objects[index].props;
					data[7] = 1;
					// Only the low 13 bits select the path.
					data[19] = (short)(script[state[120]][cmd][3] & 0x1fff);
					data[22] = 0;
					// The base position in props[20..21] is shifted by 8 before the frame offset
					// is added.
					objects[index].x = (data[20] << 8) + Resources.pathX(data[19], data[22]);
					objects[index].y = (data[21] << 8) + Resources.pathY(data[19], data[22]);
					script[state[120]][cmd][1] = 1;
					break;

				case 10:
					setObjectState(state[216 + script[state[120]][cmd][2]], 0, -1, -1);
					script[state[120]][cmd][1] = 1;
					break;

				case 13:
					script[state[120]][cmd][2] -= 50;
					if(script[state[120]][cmd][2] <= 0)
					{
						if(script[state[120]][cmd][7] != 0)
							objects[state[216 + script[state[120]][cmd][3]]].x = script[state[120]][cmd][5];
						if(script[state[120]][cmd][8] != 0)
							objects[state[216 + script[state[120]][cmd][3]]].y = script[state[120]][cmd][6];
						objects[state[216 + script[state[120]][cmd][3]]].props[17] = 0;
						objects[state[216 + script[state[120]][cmd][3]]].props[18] = 0;
						script[state[120]][cmd][1] = 1;
						break;
					}
					objects[state[216 + script[state[120]][cmd][3]]].props[7] = 1;
					objects[state[216 + script[state[120]][cmd][3]]].x += script[state[120]][cmd][7];
					objects[state[216 + script[state[120]][cmd][3]]].y += script[state[120]][cmd][8];
					if(script[state[120]][cmd][7] > 0)
					{
						if(objects[state[216 + script[state[120]][cmd][3]]].x > script[state[120]][cmd][5])
							objects[state[216 + script[state[120]][cmd][3]]].x = script[state[120]][cmd][5];
					} else
					if(script[state[120]][cmd][7] < 0 && objects[state[216 + script[state[120]][cmd][3]]].x < script[state[120]][cmd][5])
						objects[state[216 + script[state[120]][cmd][3]]].x = script[state[120]][cmd][5];
					if(script[state[120]][cmd][8] > 0)
					{
						if(objects[state[216 + script[state[120]][cmd][3]]].y > script[state[120]][cmd][6])
							objects[state[216 + script[state[120]][cmd][3]]].y = script[state[120]][cmd][6];
					} else
					if(script[state[120]][cmd][8] < 0 && objects[state[216 + script[state[120]][cmd][3]]].y < script[state[120]][cmd][6])
						objects[state[216 + script[state[120]][cmd][3]]].y = script[state[120]][cmd][6];
					if(objects[state[216 + script[state[120]][cmd][3]]].x == script[state[120]][cmd][5] && objects[state[216 + script[state[120]][cmd][3]]].y == script[state[120]][cmd][6])
						script[state[120]][cmd][1] = 1;
					break;

				case 14:
					index = -1;
					if(state[130] != 0)
					{
						for(int slot = 0; slot < state[130] && index == -1; slot++)
							if(labels[slot * 11] == script[state[120]][cmd][2])
							{
								index = slot;
								labels[slot * 11 + 10] = 1;
							}

					}
					if(index == -1)
					{
						// Each record holds 8 arguments, then the line count, then the start index
						// of its lines in textLines, then an active flag at offset 10.
						int grown[] = new int[(state[130] + 1) * 11];
						int pos = 0;
						for(int n = 0; n < state[130] * 11; n++)
							grown[pos++] = labels[n];

						for(int p = 0; p < 8; p++)
							grown[pos++] = script[state[120]][cmd][p + 2];

						Object layout[] = Resources.splitText(script[state[120]][cmd][4], Resources.texts[script[state[120]][cmd][3]], script[state[120]][cmd][7] >> 8);
						String lines[] = (String[])layout[0];
						grown[pos++] = lines.length;
						if(textLines != null)
						{
							grown[pos++] = textLines.length;
							String merged[] = new String[textLines.length + lines.length];
							int src = 0;
							System.arraycopy(textLines, 0, merged, 0, textLines.length);
							for(int dst = textLines.length; dst < textLines.length + lines.length; dst++)
								merged[dst] = lines[src++];

							textLines = new String[textLines.length + lines.length];
							System.arraycopy(merged, 0, textLines, 0, textLines.length);
						} else
						{
							grown[pos++] = 0;
							textLines = new String[lines.length];
							for(int n = 0; n < lines.length; n++)
								textLines[n] = lines[n];

						}
						grown[pos] = 1;
						labels = new int[(state[130] + 1) * 11];
						System.arraycopy(grown, 0, labels, 0, (state[130] + 1) * 11);
						state[130]++;
					}
					script[state[120]][cmd][1] = 1;
					break;

				case 15:
					for(int slot = 0; slot < state[130]; slot++)
						if(labels[slot * 11] == script[state[120]][cmd][2])
							labels[slot * 11 + 10] = 0;

					script[state[120]][cmd][1] = 1;
					break;

				case 16:
					display.playSound(script[state[120]][cmd][2]);
					script[state[120]][cmd][1] = 1;
					break;

				case 17:
					display.playSound(-1);
					script[state[120]][cmd][1] = 1;
					break;

				case 18:
					script[state[120]][cmd][2] -= 50;
					if(script[state[120]][cmd][2] <= 0)
						script[state[120]][cmd][1] = 1;
					break;
				}
			}
		}

	}catch(Exception e)
		{
		}
	return 0;
	}
	
		private void queueText(String text, int type, int width, int value)
		{
			String lines[] = Resources.wrapText(0, text, width);
			int n = 0;
			while(n < lines.length)
			{
				// Each wrapped line takes the next tableRows row, and state[99] must stay below its
				// 22 rows. Only the last row of this text receives the value, written as a decimal
				// string.
				tableRows[state[99]][0] = lines[n];
				tableRows[state[99]][1] = "";
				n++;
				state[99]++;
			}

			tableRows[state[99] - 1][1] = "" + value;
			bonusCount++;
		}

}
