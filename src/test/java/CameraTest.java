/*
 * Exercises the menu and text-page object as the views use it: cycling one item's list of choices,
 * moving and clamping the selection, and deciding whether a text page needs scrolling. Every
 * Camera here is built only after Host.start has brought up the shared MIDlet, because Camera is
 * created in its running environment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Camera's selection, choices and text pages as GameView and EventScript call them. */
public class CameraTest {
    /**
     * Item labels run "item 0", "item 1" and so on.
     */
    private static Camera menu(int items) throws Exception {
        Host.start();
        String[] labels = new String[items];
        for (int i = 0; i < items; i++) {
            labels[i] = "item " + i;
        }
        return new Camera("title", labels, null, 1, Graphics.TOP | Graphics.HCENTER);
    }

    @Test
    public void choicesCycleWithWrapOnlyOnChoiceItems() throws Exception {
        Camera m = menu(3);
        m.setChoices(1, new String[] { "a", "b", "c" }, 0);
        // The selection is still on item 0, which has no choices, so item 1's choice stays at 0.
        m.cycleChoice(1);
        assertEquals(0, m.getChoice(1));
        m.setSelected(1);
        // From choice 0 of three, stepping back wraps to 2, and stepping forward from 2 wraps to
        // 0.
        m.cycleChoice(-1);
        assertEquals(2, m.getChoice(1));
        m.cycleChoice(1);
        assertEquals(0, m.getChoice(1));
        m.setChoice(1, 1);
        assertEquals(1, m.getChoice(1));
        assertEquals(1, m.getSelected());
    }

    @Test
    public void selectionWrapsUnlessWrappingIsOffAndIsClamped() throws Exception {
        Camera m = menu(4);
        // With four items, up from item 0 wraps to 3 and down from 3 wraps to 0.
        m.scroll(-1);
        assertEquals(3, m.getSelected());
        m.scroll(1);
        assertEquals(0, m.getSelected());
        m.setWrapping(false);
        m.scroll(-1);
        assertEquals(0, m.getSelected());
        // Indices out of range are clamped to the ends: 9 becomes 3 and -2 becomes 0.
        m.setSelected(9);
        assertEquals(3, m.getSelected());
        m.setSelected(-2);
        assertEquals(0, m.getSelected());
    }

    @Test
    public void textPageTakesItsLinesFromTheParagraphs() throws Exception {
        Host.start();
        Camera page = new Camera("Help", null, null, 1, Graphics.TOP | Graphics.HCENTER);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append("line ").append(i).append("<BR>");
        }
        // An empty page and a one-line paragraph both fit; forty lines split by <BR>, plus a
        // second paragraph, do not, and the selection still starts at 0.
        assertFalse(page.isScrollable());
        page.setText("Topic", new String[] { "short" });
        assertFalse(page.isScrollable());
        page.setText("Topic", new String[] { text.toString(), "last" });
        assertTrue(page.isScrollable());
        assertEquals(0, page.getSelected());
        assertFalse(menu(2).isScrollable());
    }
}
