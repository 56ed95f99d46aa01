/*
 * Drives the canvas by hand, without its thread, to check the bit each key code sets and how a
 * tick publishes keys. Constants.values[7] holds bits first pressed since the last tick, and
 * values[6] holds bits still held. The third test checks that hiding the canvas sets values[21]
 * and drops held keys, and that showing it clears values[21].
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Constants' key mapping and the new/held key bits a tick hands to the views. */
public class CanvasTest {
    @Test
    public void keysMapToTheirBits() throws Exception {
        Constants c = Host.start();
        // Game actions go through getKeyCode, so the test holds for whatever codes the emulator
        // maps them to; -6 and -7 are raw codes, used elsewhere as the left soft key and back.
        assertEquals(1, c.keyBit(c.getKeyCode(Canvas.UP)));
        assertEquals(1 << 1, c.keyBit(c.getKeyCode(Canvas.DOWN)));
        assertEquals(1 << 2, c.keyBit(c.getKeyCode(Canvas.LEFT)));
        assertEquals(1 << 3, c.keyBit(c.getKeyCode(Canvas.RIGHT)));
        assertEquals(1 << 4, c.keyBit(c.getKeyCode(Canvas.FIRE)));
        assertEquals(1 << 5, c.keyBit(-6));
        assertEquals(1 << 6, c.keyBit(-7));
        // Digits keep their own bits, even those that are also game actions (2, 4, 5, 6, 8).
        for (int k = 0; k <= 9; k++) {
            assertEquals(1 << (8 + k), c.keyBit(Canvas.KEY_NUM0 + k));
        }
        // Star and pound come after digit 9's bit 17.
        assertEquals(1 << 18, c.keyBit(Canvas.KEY_STAR));
        assertEquals(1 << 19, c.keyBit(Canvas.KEY_POUND));
    }

    @Test
    public void aPressIsNewForOneTickAndHeldUntilReleased() throws Exception {
        Constants c = Host.start();
        int up = c.getKeyCode(Canvas.UP);
        c.keyPressed(up);
        // After the first tick bit 0 is both new and held; the second tick drops it from the new
        // bits, and it stays held until keyReleased and one more tick.
        c.tick();
        assertEquals(1, Constants.values[7]);
        assertEquals(1, Constants.values[6]);
        c.tick();
        assertEquals(0, Constants.values[7]);
        assertEquals(1, Constants.values[6]);
        c.keyReleased(up);
        c.tick();
        assertEquals(0, Constants.values[6]);
        // A tap that ends before the tick still counts as pressed.
        c.keyPressed(Canvas.KEY_NUM5);
        c.keyReleased(Canvas.KEY_NUM5);
        // Digit 5 maps to 1 << (8 + 5), which is 1 << 13.
        c.tick();
        assertEquals(1 << 13, Constants.values[7]);
        assertEquals(0, Constants.values[6]);
    }

    @Test
    public void hidingMarksThePauseAndDropsHeldKeys() throws Exception {
        Constants c = Host.start();
        c.keyPressed(c.getKeyCode(Canvas.DOWN));
        // DOWN is still held when the canvas is hidden; the next tick shows the pause flag and no
        // held keys.
        c.hideNotify();
        c.tick();
        assertEquals(1, Constants.values[21]);
        assertEquals(0, Constants.values[6]);
        c.showNotify();
        assertEquals(0, Constants.values[21]);
    }
}
