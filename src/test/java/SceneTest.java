/*
 * Runs EventScript's scripted scenes: states 12 to 14, their soft-key label, the music value in
 * Constants.values[29], and the key presses that move between scenes, the flight and the story
 * list. Decoding is checked by calling the private loadEventBlocks through reflection. Running is
 * checked by swapping in a hand-built script. A script is an array of steps, each a list of 10-int
 * rows ended by a row whose first value is 0. Slot 120 is the step being run and slot 121 the step
 * count.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The scripted scenes of /event.bin: their flows, and the decoding and running of scripts. */
public class SceneTest {
    private static final int SOFT = -6;

    @Before
    public void setUp() throws Exception {
        // Defaults are not reloaded here; only the sound slots that the menu test switches off,
        // and slot 47, are set.
        Host.start();
        Constants.values[17] = 1;
        Constants.values[18] = 0;
        Constants.values[47] = -1;
    }

    private static Object view() {
        return Host.canvas.getCurrent();
    }

    private static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(String name) throws Exception {
        return field(view(), name).get(view());
    }

    private static void put(String name, Object value) throws Exception {
        field(view(), name).set(view(), value);
    }

    private static GameObject object(int type) throws Exception {
        // Slot 216 + type holds the index in objects of the object of that type.
        return ((GameObject[]) get("objects"))[Host.vars()[216 + type]];
    }

    /** Ticks until the current view is a scene in this state with its script loaded. */
    private static void loaded(int state) throws Exception {
        // Waits at most 40 ticks; slot 128, which counts rects (see the offsets in the command
        // test), must be above 0 once a script is loaded.
        for (int i = 0; i < 40 && !(view() instanceof EventScript && Host.vars()[0] == state && get("script") != null); i++) {
            Host.ticks(1);
        }
        assertEquals(state, Host.vars()[0]);
        assertTrue(get("script") != null && Host.vars()[128] > 0);
    }

    private static void start(int stage, int mission, int mode) throws Exception {
        Constants.values[43] = stage;
        Constants.values[42] = mission;
        // Unlike the play tests' start there is no tick here; loaded does the ticking.
        Host.canvas.changeState(1, mode);
    }

    private static String leftKey() throws Exception {
        // The soft-key label is read from the canvas's private field, then compared with a
        // Resources string.
        return (String) field(Host.canvas, "leftKey").get(Host.canvas);
    }

    @Test
    public void tutorialPagesThenIntroBeforeFirstMissionOfStageOne() throws Exception {
        // Stage 0, mission 0, mode 4 shows page 0, then page 1, then the intro in state 12 with
        // music 21.
        start(0, 0, 4);
        loaded(14);
        assertEquals(0, Constants.values[45]);
        assertEquals(Resources.strings[186], leftKey());
        Host.press(SOFT);
        loaded(14);
        assertEquals(1, Constants.values[45]);
        Host.press(SOFT);
        loaded(12);
        assertEquals(21, Constants.values[29]);
        assertEquals(Resources.strings[183], leftKey());
        // The intro's music stops and starts again with the canvas hidden and shown, and '*'.
        Host.canvas.hideNotify();
        assertEquals(-1, Constants.values[29]);
        Host.canvas.showNotify();
        assertEquals(21, Constants.values[29]);
        Host.press(Canvas.KEY_STAR);
        assertEquals(-1, Constants.values[29]);
        Host.press(Canvas.KEY_STAR);
        assertEquals(21, Constants.values[29]);
        // The soft key ends the intro into flight with the briefing (44) open and the music
        // stopped.
        Host.press(SOFT);
        assertEquals(15, Host.vars()[0]);
        assertEquals(44, Host.vars()[7]);
        assertEquals(-1, Constants.values[29]);
    }

    @Test
    public void laterMissionOfStageTwoShowsItsPagesThenPlays() throws Exception {
        // Mission 4 is the middle one of stage 1: pages 8 and 9 play, then flight starts with no
        // briefing.
        start(1, 4, 4);
        loaded(14);
        assertEquals(8, Constants.values[45]);
        Host.press(SOFT);
        loaded(14);
        assertEquals(9, Constants.values[45]);
        Host.press(SOFT);
        assertEquals(15, Host.vars()[0]);
        assertEquals(-1, Host.vars()[7]);
    }

    @Test
    public void introPlaysToItsEndBeforeFirstMissionOfLaterStages() throws Exception {
        // Mission 9 opens stage 3, so its intro plays; left to run for at most 200 ticks, it ends
        // in state 16 with the music stopped, while mission 10 flies after two ticks.
        start(3, 9, 4);
        loaded(12);
        for (int i = 0; i < 200 && Host.vars()[0] == 12; i++) {
            Host.ticks(1);
        }
        assertEquals(16, Host.vars()[0]);
        assertEquals(-1, Constants.values[29]);
        start(3, 10, 4);
        Host.ticks(2);
        assertEquals(15, Host.vars()[0]);
    }

    @Test
    public void passedStageCountsUpThenOpensNextStageInStageSelect() throws Exception {
        // values[46] at 1 and 30 items give the pass scene, state 13, with music 22.
        Constants.values[44] = 30;
        Constants.values[46] = 1;
        start(0, 2, 13);
        loaded(13);
        assertEquals(22, Constants.values[29]);
        Host.canvas.hideNotify();
        assertEquals(-1, Constants.values[29]);
        Host.canvas.showNotify();
        assertEquals(22, Constants.values[29]);
        int[] state = Host.vars();
        // The bag rises in step 1, which ends only when the count has reached the items.
        for (int i = 0; i < 100 && state[120] < 2; i++) {
            Host.ticks(1);
        }
        assertEquals(2, state[120]);
        assertEquals(30, state[127] >> 8);
        // The scene then ends by itself into state 18 with stage 1 opened and the items reset to
        // 0.
        for (int i = 0; i < 100 && view() instanceof EventScript; i++) {
            Host.ticks(1);
        }
        assertEquals(18, Host.vars()[0]);
        assertEquals(1, Constants.values[43]);
        assertEquals(0, Constants.values[44]);
    }

    @Test
    public void failedStageSkipsToStageSelectOnSameStage() throws Exception {
        // values[46] at 2 gives the failed version of the scene; the soft key leaves it at once
        // for state 18 on stage 2 without music 22.
        Constants.values[44] = 1;
        Constants.values[46] = 2;
        start(2, 8, 13);
        loaded(13);
        Host.press(SOFT);
        assertTrue(view() instanceof GameView);
        assertEquals(18, Host.vars()[0]);
        assertEquals(2, Constants.values[43]);
        assertTrue(Constants.values[29] != 22);
    }

    @Test
    public void storyEntryPlaysItsSceneAndReturnsToTheListOnIt() throws Exception {
        // From the story list (menu 51), down and fire play an entry whose page is 6; the soft key
        // comes back with the list still on entry 6.
        Constants.values[47] = 5;
        Host.canvas.changeState(0, 9);
        Host.ticks(2);
        assertEquals(51, Host.vars()[7]);
        Host.press(Host.down());
        Host.press(Host.fire());
        loaded(14);
        assertEquals(6, Constants.values[45]);
        assertEquals(Resources.strings[182], leftKey());
        Host.press(SOFT);
        Host.ticks(2);
        assertEquals(51, Host.vars()[7]);
        assertEquals(6, ((Camera) get("menu")).getSelected());
    }

    @Test
    public void everyEntryDecodesToItsEndIntoItsSlots() throws Exception {
        start(0, 0, 14);
        loaded(14);
        Method load = EventScript.class.getDeclaredMethod("loadEventBlocks", int.class);
        load.setAccessible(true);
        int[] state = Host.vars();
        // Each of the 15 entries must decode into a fresh script: slot 123 goes from 0 to 1, slot
        // 121 matches the step count, and every step holds at least one row before its zero row.
        for (int entry = 0; entry < 15; entry++) {
            put("script", null);
            state[123] = 0;
            load.invoke(view(), entry);
            int[][][] map = (int[][][]) get("script");
            assertEquals("entry " + entry, 1, state[123]);
            assertEquals(state[121], map.length);
            for (int step = 0; step < map.length; step++) {
                int n = 0;
                // The scan relies on the zero row that ends each step; without one it would run
                // past the step's rows.
                while (map[step][n][0] != 0) {
                    assertTrue(map[step][n++][0] <= 18);
                }
                assertTrue(n > 0);
            }
        }
        // The intro's first step: camera, music, rects (8.8 pixels, raw colours, no border),
        // tiles, text, spawn; its second step's fade and move.
        put("script", null);
        load.invoke(view(), 0);
        int[][] step = ((int[][][]) get("script"))[0];
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, step[0]);
        assertArrayEquals(new int[] { 16, 0, 21, 0, 0, 0, 0, 0, 0, 0 }, step[1]);
        assertArrayEquals(new int[] { 4, 0, 1, 0x4CA64C, 0, 150 << 8, 112 << 8, 58 << 8, -1, 0 }, step[2]);
        assertArrayEquals(new int[] { 7, 0, 1, 3000, -30 << 8, 50 << 8, 0, 0, 0, 0 }, step[4]);
        assertArrayEquals(new int[] { 14, 0, 1, 0, 2, 58 << 8, 14 << 8, 200 << 8, 20 << 8, 0 }, step[6]);
        assertArrayEquals(new int[] { 9, 0, 63, -40 << 8, 140 << 8, 0, 0, 0, 0, 0 }, step[7]);
        step = ((int[][][]) get("script"))[1];
        assertArrayEquals(new int[] { 6, 0, 0, 2, 1000, 0xFFD27F, 0x8ED0FF, 0, 0, 0 }, step[0]);
        assertArrayEquals(new int[] { 13, 0, 0, 63, 3000, 150 << 8, 60 << 8, 0, 0, 0 }, step[1]);
        // A tutorial's path start: the path id is resolved and marked with 0x2000.
        put("script", null);
        load.invoke(view(), 3);
        assertArrayEquals(new int[] { 12, 0, 61, 0x2000 | 100, 0, 0, 0, 0, 0, 0 }, ((int[][][]) get("script"))[1][0]);
    }

    private static int[] row(int... v) {
        // Rows are padded with zeros to 10 ints, so row() with no values is the terminating row.
        int[] r = new int[10];
        System.arraycopy(v, 0, r, 0, v.length);
        return r;
    }

    @Test
    public void eachCommandKindRunsAndStepsEndWhenAllAreDone() throws Exception {
        start(0, 0, 14);
        loaded(14);
        int[] state = Host.vars();
        // Four steps: step 0 places things, step 1 hides and stops them, step 2 runs timed changes
        // plus a wait, and step 3 starts a path plus a long wait.
        int[][][] script = {
            { row(1, 0, 10 << 8, 20 << 8), row(2, 0, 5), row(4, 0, 7, 0xFF0000, 0, 0, 50 << 8, 10 << 8, -1),
              row(7, 0, 7, 3004, 5 << 8, 6 << 8, 1, 0), row(14, 0, 7, 11, 0, 1 << 8, 2 << 8, 100 << 8, 20 << 8, 0),
              row(16, 0, 21), row(9, 0, 63, 30 << 8, 40 << 8), row() },
            { row(5, 0, 7), row(8, 0, 7), row(15, 0, 7), row(17), row(11, 0, 63, 1, 0x1000 | 3006), row(10, 0, 63), row() },
            { row(3, 0, 0, 100, 40 << 8, 20 << 8), row(6, 0, 0, 7, 100, 0, 0xFFFFFF), row(13, 0, 0, 63, 100, 50 << 8, 60 << 8),
              row(18, 0, 0, 150), row() },
            { row(12, 0, 61, 0x2000 | 102, 0), row(18, 0, 0, 30000), row() } };
        // The actor's path is set to -1 first, so the 102 set by step 3 is visible.
        object(61).props[19] = -1;
        put("script", script);
        // Four steps starting at 0, with slot 123 at 1 so the hand-built script counts as loaded.
        state[121] = 4;
        state[120] = 0;
        state[123] = 1;
        Host.ticks(1);
        assertEquals(10 << 8, state[10]);
        assertEquals(20 << 8, state[11]);
        int[] rects = (int[]) get("rects");
        // The newest rect is the last 8-int record: the row's values, then a flag of 1 while it is
        // shown.
        assertArrayEquals(new int[] { 7, 0xFF0000, 0, 0, 50 << 8, 10 << 8, -1, 1 }, java.util.Arrays.copyOfRange(rects, (state[128] - 1) * 8, state[128] * 8));
        int[] tiles = (int[]) get("tiles");
        // Tiles use 7-int records, again ending in a shown flag.
        assertArrayEquals(new int[] { 7, 3004, 5 << 8, 6 << 8, 1, 0, 1 }, java.util.Arrays.copyOfRange(tiles, (state[129] - 1) * 7, state[129] * 7));
        int[] texts = (int[]) get("labels");
        // Labels use 11-int records: entry 9 indexes textLines and entry 10 is the shown flag.
        int t = (state[130] - 1) * 11;
        assertEquals(Resources.texts[11], ((String[]) get("textLines"))[texts[t + 9]]);
        assertEquals(1, texts[t + 10]);
        assertEquals(21, Constants.values[29]);
        assertEquals(1, object(63).props[7]);
        assertEquals(30 << 8, object(63).x);
        // Step 0 finished in one tick, so the next tick runs step 1, which clears the three flags,
        // stops the music and sets object 63's cell.
        Host.ticks(1);
        assertEquals(1, state[120]);
        assertEquals(0, ((int[]) get("rects"))[state[128] * 8 - 1]);
        assertEquals(0, ((int[]) get("tiles"))[state[129] * 7 - 1]);
        assertEquals(0, ((int[]) get("labels"))[t + 10]);
        assertEquals(-1, Constants.values[29]);
        assertEquals(0x1000 | 3006, object(63).props[23]);
        assertEquals(0, object(63).props[7]);
        Host.ticks(2);
        // The pan, fade and move are over, the wait is not: the step holds.
        assertEquals(40 << 8, state[10]);
        assertEquals(0xFFFFFF, ((int[]) get("rects"))[state[128] * 8 - 7]);
        assertEquals(50 << 8, object(63).x);
        assertEquals(60 << 8, object(63).y);
        assertEquals(2, state[120]);
        Host.ticks(2);
        assertEquals(3, state[120]);
        assertEquals(102, object(61).props[19]);
        // The actor's path ends the step although the wait runs on; the last step's end starts
        // the script again.
        for (int i = 0; i < Resources.pathLength(102) && state[120] == 3; i++) {
            Host.ticks(1);
        }
        assertEquals(0, state[120]);
        assertEquals(-1, object(61).props[19]);
    }
}
