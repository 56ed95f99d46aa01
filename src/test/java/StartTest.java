/*
 * Steps the game through Host ticks and key presses, checking view slots after each step: slot 0
 * is the state that until() waits on, and slot 7 is compared after presses. Tests run in name
 * order, so a's first start with its language choice runs before b's exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /** Ticks until the view reaches the state, at most n ticks. */
    private static void until(int state, int n) throws Exception {
        // Stops early once slot 0 equals the state; the assert then fails if n ticks did not reach
        // it.
        for (int i = 0; i < n && Host.vars()[0] != state; i++) {
            Host.ticks(1);
        }
        assertEquals(state, Host.vars()[0]);
    }

    private static void openMenu() throws Exception {
        until(10, 20);
        Host.press(Host.fire());
        assertEquals(30, Host.vars()[7]);
    }

    @Test
    public void a_firstStartChoosesLanguageThenReachesTitleAndMenu() throws Exception {
        Host.start();
        until(8, 60);
        assertEquals(59, Host.vars()[7]);
        // Down then fire picks the second language, which sets Constants.values[53] to 2 and swaps
        // the strings.
        Host.press(Host.down());
        Host.press(Host.fire());
        assertEquals(2, Constants.values[53]);
        assertEquals("Hauptmenü", Resources.strings[0]);
        until(8, 120);
        assertEquals(37, Host.vars()[7]);
        Host.press(Host.fire());
        openMenu();
    }

    @Test
    public void b_exitAsksAndNoReturnsYesCloses() throws Exception {
        Host.start();
        Host.canvas.changeState(0, 9);
        openMenu();
        for (int i = 0; i < 4; i++) {
            Host.press(Host.down());
        }
        Host.press(Host.fire());
        assertEquals(38, Host.vars()[7]);
        // Firing on 38 as it opens goes back to 30.
        Host.press(Host.fire());
        assertEquals(30, Host.vars()[7]);
        Host.press(Host.fire());
        assertEquals(38, Host.vars()[7]);
        // After UP, the context still exists until fire confirms, then it is gone.
        Host.press(Host.canvas.getKeyCode(javax.microedition.lcdui.Canvas.UP));
        assertNotNull(MIDletBridge.getMIDletContext(Host.midlet));
        Host.press(Host.fire());
        assertNull(MIDletBridge.getMIDletContext(Host.midlet));
    }
}
