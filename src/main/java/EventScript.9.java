import java.io.InputStream;

// Event script loaded from /event.bin: commands grouped in blocks, decoded into cellMap
public final class EventScript implements Drawable {

  private SnoopyRedBaron game;
  private TextLabel dialog;

  private int[] state = new int[386];
  public static boolean initialized = false;
  private int[][][] cellMap;

  private int[] effectSlots;

  private int[] offsetTable;

  private int[] labels;

  private GameObject[] objects;

  private int[][] commandArgs;

  public static boolean paused = false;
  /**
   * Builds cellMap once from entry number blockIndex of /event.bin (zero-based), then resets the
   * parse cursors and allocates the run-time buffers. Every later call returns at once, even after
   * a failed decode.
   */
  private void loadEventBlocks(int blockIndex) {
    // A non-null cellMap means loading already ran; it is never rebuilt, so another blockIndex on
    // a later call has no effect.
    if (cellMap != null) return;

    InputStream inputStream = null;
    byte[] headerBuffer = new byte[8];
    byte[] eventData;
    int eventDataLength = 0;
    int byteOffset = 0;
    int blockCount = 0;
    int commandType = 0;
    int checkpointIndex;
    int commandCount;
    int baseCheckpoint = 0;
    int angle = 0;
    int angleSlot = 0;

    try {
      inputStream = getClass().getResourceAsStream("/event.bin");

      // Each entry starts with an 8-byte header of big-endian shorts:
      // total length, values per command, commands per block, block count
      for (int currentBlock = 0; currentBlock < blockIndex; currentBlock++) {
        inputStream.read(headerBuffer, 0, 8);
        // The length field counts its own 8-byte header, so only length minus 8 bytes are skipped;
        // an entry of length 200 skips 192 bytes.
        int blockSize = ((headerBuffer[0] & 0xFF) << 8) | (headerBuffer[1] & 0xFF);
        blockCount = ((headerBuffer[6] & 0xFF) << 8) | (headerBuffer[7] & 0xFF);
        // Each skipped entry overwrites this; only the value written for the chosen entry is used
        // to size cellMap.
        state[121] = blockCount;
        blockSize -= 8;
        inputStream.skip(blockSize);
      }

      inputStream.read(headerBuffer, 0, 8);
      eventDataLength = ((headerBuffer[0] & 0xFF) << 8) | (headerBuffer[1] & 0xFF);
      checkpointIndex = ((headerBuffer[2] & 0xFF) << 8) | (headerBuffer[3] & 0xFF);
      commandCount = ((headerBuffer[4] & 0xFF) << 8) | (headerBuffer[5] & 0xFF);
      blockCount = ((headerBuffer[6] & 0xFF) << 8) | (headerBuffer[7] & 0xFF);
      state[121] = blockCount;
      // For example, a header length of 200 leaves a 192-byte command stream.
      eventDataLength -= 8;
      eventData = new byte[eventDataLength];

      inputStream.read(eventData, 0, eventDataLength);
      inputStream.close();
      System.gc();
    } catch (Exception e) {
      // A read failure returns with cellMap still null, so the next call tries the whole load
      // again.
      return;
    }

    // Each row holds the type in slot 0, a zero in slot 1 and arguments from slot 2 on. The widest
    // layout (type 14) writes up to slot 9, so its entries need at least 7 values per command.
    cellMap = new int[state[121]][commandCount][checkpointIndex + 3];
    // state[120] is the block cursor and state[122] the command cursor within that block.
    state[120] = 0;
    state[122] = 0;

    try {
      // Command arguments have no length prefix; a command whose arguments run past the end of the
      // stream throws and ends decoding.
      while (byteOffset < eventDataLength) {
        // 16-bit fields are read as unsigned big-endian (0x01 0x2C gives 300). 32-bit fields are
        // signed, so FF FF FF FE gives -2 before any scaling.
        commandType = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
        // Debug description of the command; built but never printed
        String debugLine = new StringBuffer().append("Block=").append(state[120]).append(". Command type ").append(commandType)
            .append(": {").toString();

        // Type 0 is also written here, into the row after the block's last command. A block can
        // therefore hold at most commandCount - 1 commands; a full block makes this write throw.
        cellMap[state[120]][state[122]][0] = commandType;
        cellMap[state[120]][state[122]][1] = 0;

        switch(commandType) {
          case 0:
            // This advances to the next block without consuming a row. After the last block's
            // terminator, any further bytes index past the block count and throw.
            state[120]++;
            state[122] = 0;
            break;
          case 1:
            for (int j = 0; j < 2; j++) {
              if (j == 0) {
                // The product is not range-checked, so a large stored value times
                // Constants.factors[37] wraps around in int.
                angle = Constants.factors[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              } else if (j == 1){
                angle = Constants.factors[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              }
              cellMap[state[120]][state[122]][j + 2] =  angle;
              debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 2]).append(" ").toString();
            }
            angle = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            cellMap[state[120]][state[122]][4] =  angle;
            debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][4]).append(" ").toString();
            break;
          case 2:
            // Stored raw, without the factor applied to the 32-bit fields of types 1, 3, 4, 7, 9,
            // 13 and 14.
            angleSlot = ((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            cellMap[state[120]][state[122]][2] =  angleSlot;
            debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][2]).append(" ").toString();
            break;
          case 3:
            // Type 3 leaves slot 2 at its initial 0 and consumes 14 bytes: one short, two scaled
            // ints, then two shorts in slots 6 and 7.
            angleSlot = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            cellMap[state[120]][state[122]][3] =  angleSlot;
            debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][3]).append(" ").toString();
            for (int j = 1; j < 3; j++) {
              if (j == 1) {
                angle = Constants.factors[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              } else if (j == 2) {
                angle = Constants.factors[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              }
              cellMap[state[120]][state[122]][j + 3] =  angle;
              debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 3]).append(" ").toString();
            }
            for (int j = 3; j < 5; j++) {
              baseCheckpoint = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
              cellMap[state[120]][state[122]][j + 3] =  baseCheckpoint;
              debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 3]).append(" ").toString();
            }
            break;
          case 4:
            // Type 4 consumes 26 bytes: a short, a raw int, four scaled ints in slots 4 to 7, and
            // a raw int in slot 8.
            baseCheckpoint = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            cellMap[state[120]][state[122]][2] =  baseCheckpoint;
            debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][2]).append(" ").toString();
            angleSlot = ((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            cellMap[state[120]][state[122]][3] =  angleSlot;
            debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][3]).append(" ").toString();
            for (int j = 2; j < 6; j++) {
              if (j == 2 || j == 4) {
                angle = Constants.factors[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              } else {
                angle = Constants.factors[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              }
              cellMap[state[120]][state[122]][j + 2] =  angle;
              debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 2]).append(" ").toString();
            }
            angleSlot = ((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            cellMap[state[120]][state[122]][8] =  angleSlot;
            debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][8]).append(" ").toString();
            break;
          case 5:
          case 8:
          case 10:
          case 15:
            // These types share one layout: a single unsigned short in slot 2.
            baseCheckpoint = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            cellMap[state[120]][state[122]][2] =  baseCheckpoint;
            debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][2]).append(" ").toString();
            break;
          case 6:
            for (int j = 0; j < 2; j++) {
              // Type 6 consumes 12 bytes: shorts in slots 3 and 4, raw ints in slots 5 and 6. Slot
              // 2 stays 0.
              baseCheckpoint = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
              cellMap[state[120]][state[122]][j + 3] =  baseCheckpoint;
              debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 3]).append(" ").toString();
            }
            for (int j = 2; j < 4; j++) {
              angleSlot = ((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
              cellMap[state[120]][state[122]][j + 3] =  angleSlot;
              debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 3]).append(" ").toString();
            }
            break;
          case 7:
              for (int j = 0; j < 2; j++) {
                  // Type 7 consumes 16 bytes: shorts in slots 2 and 3, scaled ints in slots 4 and
                  // 5, shorts in slots 6 and 7.
                  baseCheckpoint = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
                  cellMap[state[120]][state[122]][j + 2] =  baseCheckpoint;
                  debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 2]).append(" ").toString();
              }
              for (int j = 2; j < 4; j++) {
                if (j == 2) {
                  angle = Constants.factors[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
                } else if (j == 3) {
                  angle = Constants.factors[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
                }
                cellMap[state[120]][state[122]][j + 2] =  angle;
                debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 2]).append(" ").toString();
              }
              for (int j = 4; j < 6; j++) {
                  baseCheckpoint = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
                  cellMap[state[120]][state[122]][j + 2] =  baseCheckpoint;
                  debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 2]).append(" ").toString();
              }
            break;
          case 9:
            baseCheckpoint = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            cellMap[state[120]][state[122]][2] =  baseCheckpoint;
            debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][2]).append(" ").toString();
            for (int j = 1; j < 3; j++) {
              angle = Constants.factors[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              cellMap[state[120]][state[122]][j + 2] =  angle;
              debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 2]).append(" ").toString();
            }
            break;
          case 11:
            for (int j = 0; j < 3; j++) {
              baseCheckpoint = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
              cellMap[state[120]][state[122]][j + 2] =  baseCheckpoint;
              debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 2]).append(" ").toString();
            }
            break;
          case 12:
            for (int j = 0; j < 3; j++) {
              baseCheckpoint = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
              cellMap[state[120]][state[122]][j + 2] =  baseCheckpoint;
              debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 2]).append(" ").toString();
            }
            // Low 13 bits are recomputed; bit 13 marks the value as converted
            baseCheckpoint = 8192 | Resources.scale(cellMap[state[120]][state[122]][3] & 8191, cellMap[state[120]][state[122]][4], Constants.factors[37]);
            // The cast keeps only the low 16 bits, sign-extended. A scaled value of 100 stores
            // 8292, while a result with bit 15 set is stored as a negative number.
            cellMap[state[120]][state[122]][3] = (short) baseCheckpoint;

            break;
          case 13:
            for (int j = 0; j < 2; j++) {
              // Type 13 uses slots 3 to 8 and consumes 16 bytes; slot 2 stays 0.
              baseCheckpoint = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
              cellMap[state[120]][state[122]][j + 3] =  baseCheckpoint;
              debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 3]).append(" ").toString();
            }
            for (int j = 2; j < 4; j++) {
              if (j == 2) {
                angle = Constants.factors[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              } else if (j == 3) {
                angle = Constants.factors[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              }
              cellMap[state[120]][state[122]][j + 3] =  angle;
              debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 3]).append(" ").toString();
            }
            for (int j = 4; j < 6; j++) {
              baseCheckpoint = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
              cellMap[state[120]][state[122]][j + 3] =  baseCheckpoint;
              debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 3]).append(" ").toString();
            }
            break;
          case 14:
            for (int j = 0; j < 3; j++) {
              baseCheckpoint = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
              cellMap[state[120]][state[122]][j + 2] =  baseCheckpoint;
              debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 2]).append(" ").toString();
            }
            for (int j = 3; j < 7; j++) {
              // Both branches read one scaled int, so slots 5 to 8 all receive one.
              if (j != 3 && j != 5) {
                if (j == 4 || j == 6) {
                  angle = Constants.factors[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
                }
              } else {
                angle = Constants.factors[37] * (((eventData[byteOffset++] & 0xFF) << 24) | ((eventData[byteOffset++] & 0xFF) << 16) | ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF));
              }
              cellMap[state[120]][state[122]][j + 2] =  angle;
              debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][j + 2]).append(" ").toString();
            }
            baseCheckpoint = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            cellMap[state[120]][state[122]][9] =  baseCheckpoint;
            debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][9]).append(" ").toString();
            break;
          case 16:
            baseCheckpoint = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            cellMap[state[120]][state[122]][2] =  baseCheckpoint;
            debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][2]).append(" ").toString();
            break;
          case 18:
            baseCheckpoint = ((eventData[byteOffset++] & 0xFF) << 8) | (eventData[byteOffset++] & 0xFF);
            // Type 18 writes only slot 3; slot 2 stays 0.
            cellMap[state[120]][state[122]][3] =  baseCheckpoint;
            debugLine = new StringBuffer().append(debugLine).append(cellMap[state[120]][state[122]][3]).append(" ").toString();
            break;
          // Unlisted types, 17 included, consume no argument bytes. A type that did carry
          // arguments would have them read as the next command type.
          default:
            break;
        }
        // Type 0 does not take a row; every other type, unknown ones included, occupies one.
        if (commandType != 0) state[122]++;
        debugLine = new StringBuffer().append(debugLine).append("}").toString();
      }
    } catch (Exception e) {
      // Here cellMap is already assigned, so a decode failure leaves a partly filled map. Later
      // calls return at the top, and the resets below never run.
      return;
    }

    // Runs only after the whole stream decoded; block and command cursors return to 0.
    state[123] = 1;
    state[124] = 0;
    state[122] = 0;
    state[120] = 0;
    state[125] = 1;

    // Each buffer starts empty with the state entry set right after it at 0.
    effectSlots = new int[8];
    state[128] = 0;

    offsetTable = new int[7];
    state[129] = 0;

    labels = new int[11];
    state[130] = 0;

    // This runs outside any try, so objects must be allocated and state[277] a valid index by this
    // point, or the exception reaches the caller.
    objects[state[277]].attributes[19] = -1;
    objects[state[277]].attributes[22] = 0;

    System.gc();
  }
}
