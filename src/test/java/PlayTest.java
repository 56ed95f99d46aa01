/*
 * Drives whole missions through Host and checks what they leave in the shared Host.vars() array
 * and in Constants.values. Each test starts a mission by setting stage and mission slots and
 * calling changeState(1, mode), then presses keys or ticks frames. The helpers read private fields
 * of the current view by reflection, so they need that view to declare objects, spawnPoints,
 * templates or tableRows itself. Fire is tracked in the static held flag, so hold sends only press
 * and release transitions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Missions: EventScript's play states as Constants drives them, and the level data they rest on. */
public class PlayTest {
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;
    /**
     * Static, so it outlives a test; setUp clears it, or a test ending with fire held would make
     * the next hold(true) send nothing.
     */
    private static boolean held;

    @Before
    public void setUp() throws Exception {
        // Every test gets a fresh host and default values, then slot 47 is forced to -1 on top of
        // the defaults.
        Host.start();
        Constants.initDefaults();
        Constants.values[47] = -1;
        held = false;
    }

    private static Object view() {
        // Every helper below goes through this, so they all act on whatever view the canvas shows
        // at the moment of the call.
        return Host.canvas.getCurrent();
    }

    private static Object get(String name) throws Exception {
        // getDeclaredField does not search superclasses, so the field must be declared on the
        // view's own class; view() is read twice, so the view must not change between the two
        // calls.
        Field f = view().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view());
    }

    private static GameObject[] objects() throws Exception {
        return (GameObject[]) get("objects");
    }

    private static GameObject player() throws Exception {
        // Slot 248 holds the player's index in the objects array, not the object itself.
        return objects()[Host.vars()[248]];
    }

    private static void start(int stage, int mission, int mode) {
        // Stage and mission are written before changeState so they are in place when the state
        // changes; the single tick lets the new view run one frame before the test looks at it.
        Constants.values[43] = stage;
        Constants.values[42] = mission;
        Host.canvas.changeState(1, mode);
        Host.ticks(1);
    }

    private static void key(int code) {
        Host.press(code);
    }

    /** A cheat: 0 9 9 0, then digit 3 + n. */
    private static void cheat(int n) {
        int[] digits = { 0, 9, 9, 0, 3 + n };
        for (int i = 0; i < digits.length; i++) {
            // KEY_NUM0 to KEY_NUM9 are consecutive MIDP key codes, so adding a digit gives its
            // key; cheat(1) presses 0, 9, 9, 0, 4.
            key(Canvas.KEY_NUM0 + digits[i]);
        }
    }

    private static void hold(boolean on) {
        // Only a change is sent: hold(true) while held, or hold(false) while released, sends
        // nothing, so repeated calls keep one continuous press.
        if (on && !held) {
            Host.canvas.keyPressed(Host.fire());
        } else if (!on && held) {
            Host.canvas.keyReleased(Host.fire());
        }
        held = on;
    }

    /** Flies like a player: climbs toward the next item ahead, until the mission ends. */
    private static void fly(int ticks) throws Exception {
        int[] s = Host.vars();
        // The loop also stops once slot 0 leaves 15, so ticks is only an upper bound and the
        // flight may end sooner.
        for (int i = 0; i < ticks && s[0] == 15; i++) {
            GameObject p = player();
            GameObject[] o = objects();
            // Target height in pixels used when no object ahead qualifies.
            int ty = 140;
            int best = Integer.MAX_VALUE;
            for (int j = 0; j < o.length; j++) {
                // Takes the nearest object to the right of the player whose props[1] is at most 2
                // and whose props[7] is 1; both x values are 8.8 fixed point, so the distance
                // stays in those units.
                if (o[j].props[1] <= 2 && o[j].props[7] == 1 && o[j].x > p.x && o[j].x - p.x < best) {
                    best = o[j].x - p.x;
                    // Shifting an 8.8 value right by 8 gives whole pixels, e.g. 0x6400 becomes
                    // 100.
                    ty = o[j].y >> 8;
                }
            }
            // Fire is held while the player is lower on screen (larger y) than the target; holding
            // lowers y, as the climbing test shows.
            hold((p.y >> 8) > ty);
            Host.ticks(1);
        }
        // Releases fire so the caller never continues with the button still down.
        hold(false);
    }

    /** Ticks until the mission's results menu is open. */
    private static void toResults() throws Exception {
        // At most 400 ticks; if the menu never opens, the asserts below fail showing the values
        // reached.
        for (int i = 0; i < 400 && Host.vars()[7] != 45; i++) {
            Host.ticks(1);
        }
        assertEquals(19, Host.vars()[0]);
        assertEquals(45, Host.vars()[7]);
    }

    /** Goes through tutorial pages, stage intro and briefing with fire; true if briefed. */
    private static boolean toFlight() throws Exception {
        boolean briefed = false;
        for (int i = 0; i < 200; i++) {
            int[] s = Host.vars();
            // Flight is reached only when all three hold: an EventScript view, state 15 and slot 7
            // at -1.
            if (view() instanceof EventScript && s[0] == 15 && s[7] == -1) {
                return briefed;
            }
            // Slot 7 at 44 is recorded before the fire press below closes it, so the result still
            // reports the briefing.
            briefed |= s[7] == 44;
            // && binds tighter than ||: states 12 to 14, or slot 7 at 44, get a fire press;
            // anything else only ticks.
            if (s[0] >= 12 && s[0] <= 14 || s[7] == 44) {
                key(Host.fire());
            } else {
                Host.ticks(1);
            }
        }
        throw new AssertionError("no flight");
    }

    /**
     * Puts the player, flying level, dy px above the first free spawn point of a type and ticks
     * until the object is spawned and met; returns the player's y there.
     */
    private static int meet(int type, int dy) throws Exception {
        short[][] points = (short[][]) get("spawnPoints");
        for (int j = 0; j < points.length; j++) {
            // A row is type, x, y, then a column set to -1 once the point is no longer free; only
            // free points of the wanted type are taken.
            if (points[j][0] == type && points[j][3] != -1) {
                // Spawn rows hold whole pixels and objects hold 8.8, hence the shifts; subtracting
                // dy puts the player higher on screen.
                player().x = points[j][1] << 8;
                player().y = (points[j][2] - dy) << 8;
                // Clearing slot 23 lets the player move level; the two ticks give the object time
                // to spawn and touch the player.
                Host.vars()[23] = 0;
                Host.ticks(2);
                return points[j][2] - dy;
            }
        }
        throw new AssertionError("no point of type " + type);
    }

    /** Ends the mission now with these items and runs the results step. */
    private static void endWith(int items) throws Exception {
        int[] s = Host.vars();
        // The flight is skipped entirely: items go in slot 49, state 19 is forced with slot 1 at
        // 0, and the tick runs the results step that reads them.
        s[49] = items;
        s[0] = 19;
        s[1] = 0;
        Host.ticks(1);
    }

    /**
     * Mode 4 runs the scenes before flight, which is why toFlight is needed; the other tests use
     * mode 16, which is in flight after one tick.
     */
    @Test(timeout = 60000)
    public void missionFromStartToResults() throws Exception {
        start(0, 0, 4);
        assertTrue("briefing on a stage's first mission", toFlight());
        int[] s = Host.vars();
        GameObject p = player();
        int ground = p.y;
        // props[29] is 7 on the runway and becomes -1 after take-off.
        assertEquals(7, p.props[29]);
        key(Host.fire());
        Host.ticks(10);
        assertTrue("rolls along the runway", p.x > 60 << 8 && p.y == ground);
        Host.ticks(50);
        assertTrue("took off", p.y < ground - (40 << 8) && p.props[29] == -1);
        hold(true);
        Host.ticks(15);
        // Slot 23 in whole units must be in 31..60 after 15 held ticks, and at least 300 after 30
        // released ticks.
        assertTrue("climbs", s[23] >> 8 > 30 && s[23] >> 8 <= 60);
        hold(false);
        Host.ticks(30);
        assertTrue("dives", s[23] >> 8 >= 300);
        hold(true);
        // Holds until slot 23 is back inside 5..40, for at most 60 ticks, so the double tap starts
        // from that range.
        for (int i = 0; i < 60 && (s[23] >> 8 < 5 || s[23] >> 8 > 40); i++) {
            Host.ticks(1);
        }
        hold(false);
        key(Host.fire());
        // Two fire presses with no tick between them are what set slot 29 to 1.
        key(Host.fire());
        assertEquals("double tap loops", 1, s[29]);
        Host.ticks(15);
        assertTrue(s[23] >> 8 > 90);
        fly(3000);
        assertTrue("end banner", s[109] >= 0);
        toResults();
        // The results must copy the mission's items into values[44], keep values[41] at least slot
        // 18 and set values[48] to 1.
        assertEquals(s[49], Constants.values[44]);
        assertTrue(Constants.values[41] >= s[18]);
        assertEquals(1, Constants.values[48]);
    }

    @Test(timeout = 60000)
    public void continueStartsTheNextMissionInTheAir() throws Exception {
        // Two fire presses and 55 ticks get the plane airborne; cheat(1) then brings the flight to
        // its end, so toResults can reach the menu.
        start(0, 0, 16);
        key(Host.fire());
        key(Host.fire());
        Host.ticks(55);
        cheat(1);
        toResults();
        Object old = view();
        // Fire on the results menu builds a new EventScript and advances mission slot 42 from 0 to
        // 1.
        key(Host.fire());
        assertTrue(view() != old && view() instanceof EventScript);
        assertEquals(1, Constants.values[42]);
        // The next mission skips the briefing and starts airborne, with props[29] already -1 and
        // the player within 10 px of the level start.
        assertTrue("no briefing", !toFlight());
        assertEquals(-1, player().props[29]);
        assertTrue(player().x >> 8 < 10);
    }

    @Test(timeout = 60000)
    public void passingAStageOpensTheNextAndSaves() throws Exception {
        // 20 items carried in, plus the 14 that cheat(0) collects in mission 2, gives the 34
        // checked after the results.
        Constants.values[44] = 20;
        start(0, 2, 16);
        cheat(0);
        assertEquals(14, Host.vars()[49]);
        cheat(1);
        // Waits at most 200 ticks for props[7] to reach 14, the landed value.
        for (int i = 0; i < 200 && player().props[7] != 14; i++) {
            Host.ticks(1);
        }
        assertEquals("lands", 14, player().props[7]);
        toResults();
        int[] v = Constants.values;
        assertEquals(34, v[44]);
        assertEquals(1, v[119]);
        assertEquals(1, v[51]);
        assertTrue(v[118] >= 2);
        key(Host.fire());
        // Fire after a pass sets values[46] to 1 and enters state 13; the scene test for state 13
        // starts from that same value.
        assertEquals(1, v[46]);
        assertEquals(13, Host.vars()[0]);
        // Presses fire at most 20 times until the scene hands over to GameView.
        for (int i = 0; i < 20 && view() instanceof EventScript; i++) {
            key(Host.fire());
        }
        assertTrue(view() instanceof GameView);
        assertEquals(1, v[43]);
        Host.ticks(2);
        assertEquals("unlock message", 55, Host.vars()[7]);
        // Clears values[119] and reloads the "redGMD" record; getting 1 back shows the pass was
        // saved.
        v[119] = 0;
        Host.canvas.loadRecord("redGMD");
        assertEquals(1, v[119]);
    }

    @Test(timeout = 60000)
    public void restartAsksThenRebuildsTheMission() throws Exception {
        start(0, 1, 16);
        // cheat(0) makes slot 49 nonzero, so its reset to 0 after the restart is visible.
        cheat(0);
        Host.ticks(20);
        key(LEFT_SOFT);
        assertEquals(35, Host.vars()[7]);
        // Down and fire on menu 35 open the confirmation 54; fire with its first choice selected
        // goes back to 35.
        key(Host.down());
        key(Host.fire());
        assertEquals(54, Host.vars()[7]);
        key(Host.fire());
        assertEquals("no goes back", 35, Host.vars()[7]);
        key(Host.fire());
        // UP moves the confirmation to its other choice; fire then builds a new view in state 15
        // with no items and the player back near x = 0.
        key(Host.canvas.getKeyCode(Canvas.UP));
        Object old = view();
        key(Host.fire());
        assertTrue(view() != old);
        Host.ticks(1);
        assertEquals(15, Host.vars()[0]);
        assertEquals(0, Host.vars()[49]);
        assertTrue(player().x >> 8 < 10);
    }

    @Test(timeout = 60000)
    public void quitConfirmsAndGoesToTheMainMenu() throws Exception {
        // Nonzero values are set first so their reset to 0 on quitting can be seen.
        Constants.values[44] = 9;
        Constants.values[48] = 3;
        start(0, 0, 16);
        key(Host.fire());
        key(LEFT_SOFT);
        // Four downs move to the entry that opens confirmation 36; the right soft key backs out to
        // 35, and fire then reopens it before the left soft key confirms.
        for (int i = 0; i < 4; i++) {
            key(Host.down());
        }
        key(Host.fire());
        assertEquals(36, Host.vars()[7]);
        key(RIGHT_SOFT);
        assertEquals(35, Host.vars()[7]);
        key(Host.fire());
        key(LEFT_SOFT);
        assertTrue(view() instanceof GameView);
        assertEquals(0, Constants.values[44]);
        assertEquals(0, Constants.values[48]);
    }

    @Test(timeout = 60000)
    public void menuOptionsHelpStatusAndPauseWorkMidFlight() throws Exception {
        start(0, 1, 16);
        int[] s = Host.vars();
        // The left soft key opens menu 35; two downs and fire open 31, where right on a row
        // switches that setting off.
        key(LEFT_SOFT);
        key(Host.down());
        key(Host.down());
        key(Host.fire());
        assertEquals(31, s[7]);
        key(Host.down());
        key(Host.canvas.getKeyCode(Canvas.RIGHT));
        assertEquals("vibration off", 0, Constants.values[19]);
        key(Host.canvas.getKeyCode(Canvas.UP));
        key(Host.canvas.getKeyCode(Canvas.RIGHT));
        assertEquals("sound off", 0, Constants.values[17] + Constants.values[18]);
        key(RIGHT_SOFT);
        assertEquals(35, s[7]);
        // From 35, down and fire open 33 and a second fire moves on to 34; two right soft presses
        // return to 35.
        key(Host.down());
        key(Host.fire());
        assertEquals(33, s[7]);
        key(Host.fire());
        assertEquals(34, s[7]);
        key(RIGHT_SOFT);
        key(RIGHT_SOFT);
        assertEquals(35, s[7]);
        int x = player().x;
        // From 35 the right soft key resumes flight (slot 7 at -1); in flight it opens 40, during
        // which the player's x does not move.
        key(RIGHT_SOFT);
        assertEquals("resumed", -1, s[7]);
        Host.ticks(2);
        assertTrue(player().x > x);
        key(RIGHT_SOFT);
        assertEquals("status", 40, s[7]);
        x = player().x;
        Host.ticks(5);
        assertEquals("frozen", x, player().x);
        key(RIGHT_SOFT);
        assertEquals(-1, s[7]);
        // Hiding the canvas opens 40 by itself, and showing it again leaves 40 open instead of
        // resuming.
        Host.canvas.hideNotify();
        assertEquals("paused when hidden", 40, s[7]);
        Host.canvas.showNotify();
        assertEquals(40, s[7]);
        assertEquals(0, Constants.values[21]);
    }

    @Test(timeout = 60000)
    public void climbingStopsAtTheTopOfTheLevel() throws Exception {
        start(0, 1, 16);
        // Holds fire for 300 ticks while recording the smallest pixel y reached; it must never go
        // above -2.
        hold(true);
        int top = Integer.MAX_VALUE;
        for (int i = 0; i < 300; i++) {
            Host.ticks(1);
            top = Math.min(top, player().y >> 8);
        }
        hold(false);
        assertTrue("top " + top, top >= -2);
    }

    @Test(timeout = 60000)
    public void mapAndMinimapTakeObjectsAtTheirEdges() throws Exception {
        start(0, 1, 16);
        int[] s = Host.vars();
        short[][] points = (short[][]) get("spawnPoints");
        GameObject[] templates = (GameObject[]) get("templates");
        // A painted object whose right edge is the last strip's right edge.
        int j = 0;
        // Skips to the first spawn point whose type is above 10 and not 25.
        while (points[j][0] <= 10 || points[j][0] == 25) {
            j++;
        }
        // Other points of the same type are marked used, so only point j is drawn.
        for (int k = 0; k < points.length; k++) {
            if (k != j && points[k][0] == points[j][0]) {
                points[k][3] = -1;
            }
        }
        // Map width in pixels, s[8] * 208 / (s[9] * 8), kept in 8.8 until the end; e.g. s[8] =
        // 2000 and s[9] = 25 give 532480 >> 8 = 2080.
        int mapWidth = (s[8] * 208 << 8) / (s[9] << 3) >> 8;
        // Left edge of the last 208-px strip: with a width of 2080, 2079 / 208 = 9 and 9 * 208 =
        // 1872.
        int lastStrip = (mapWidth - 1) / 208 * 208;
        points[j][1] = (short) (s[8] - 1);
        // The point's x inside that strip: 1999 * 2080 / 2000 = 2078, minus 1872, gives 206.
        int x = points[j][1] * mapWidth / s[8] - lastStrip;
        short[] p = templates[points[j][0]].props;
        p[6] = 1;
        // The width is set to 208 - x, so x + p[8] lands exactly on 208, the strip's right edge.
        p[8] = (short) (208 - x);
        p[9] = 2;
        p[10] = 0;
        // The private builder is invoked by reflection so the map is rebuilt with the changed
        // template.
        Method build = EventScript.class.getDeclaredMethod("buildMapImages");
        build.setAccessible(true);
        build.invoke(view());
        // All objects lie before the last view: the minimap keeps drawing its panel there.
        for (int k = 0; k < points.length; k++) {
            // Every point is moved to x 10 or less, so none lie near the player placed below.
            points[k][1] = (short) Math.min(points[k][1], 10);
        }
        player().x = (s[8] - 10) << 8;
        int[] rgb = new int[1];
        for (int i = 0; i < 3; i++) {
            Host.ticks(1);
            // Reads one pixel of the painted frame at (100, 30); masking drops alpha before the
            // colour is compared on each of the three ticks.
            Host.paint().getRGB(rgb, 0, 1, 100, 30, 1, 1);
            assertEquals(0x5A3A1A, rgb[0] & 0xFFFFFF);
        }
    }

    @Test
    public void cheatCollectsEveryItem() throws Exception {
        start(0, 0, 16);
        key(Host.fire());
        cheat(0);
        int[] s = Host.vars();
        // values[86] is mission 0's item count (the all-missions test checks values[86 + m]); one
        // cheat sets slot 49 and slot 76 to it, and a second one adds nothing.
        assertEquals(Constants.values[86], s[49]);
        assertEquals(s[49], s[76]);
        cheat(0);
        assertEquals("counts each item once", Constants.values[86], s[49]);
    }

    @Test(timeout = 120000)
    public void everyMissionLoadsWithWorkingData() throws Exception {
        // Per type p[0]: the first and last props index holding a cell, which checkCell then
        // verifies.
        int[][] cells = { { 27, 36 }, { 28, 37 }, { 24, 27 }, { 34, 45 }, { 36, 41 }, { 23, 26 }, { 18, 21 }, { 25, 36 }, { 21, 23 } };
        for (int m = 0; m < 24; m++) {
            // 24 missions at three per stage, so m / 3 is the stage.
            start(m / 3, m, 16);
            int[] s = Host.vars();
            assertEquals(15, s[0]);
            short[][] points = (short[][]) get("spawnPoints");
            GameObject[] templates = (GameObject[]) get("templates");
            int items = 0;
            for (int j = 0; j < points.length; j++) {
                assertNotNull(templates[points[j][0]]);
                items += points[j][0] <= 2 ? 1 : 0;
                // Spawn points must be sorted by x, ties allowed.
                assertTrue(j == 0 || points[j - 1][1] <= points[j][1]);
            }
            assertEquals(Constants.values[86 + m], items);
            // Slot 57 depends on the mission's place in its stage: 0x2007 for the first, 0x2008
            // for the third, 0 for the middle one.
            assertEquals(m % 3 == 0 ? 0x2007 : m % 3 == 2 ? 0x2008 : 0, s[57]);
            assertEquals(m % 3 == 2, s[51] > 0);
            // Level width must be at least 8 times slot 9.
            assertTrue(s[8] >= 8 * s[9]);
            for (int t = 0; t < 85; t++) {
                GameObject o = templates[t];
                if (o == null || o.props[0] == 9) {
                    continue;
                }
                short[] p = o.props;
                int last = p[0] == 9 ? 22 + p[13] : cells[p[0]][1];
                for (int i = cells[p[0]][0]; i <= last; i++) {
                    checkCell(p[i]);
                }
                if (p[0] == 3) {
                    // Type 3 also needs cells at p[33] and at p[33] + 35.
                    checkCell(p[33]);
                    checkCell(p[33] + 35);
                }
                if (p[0] == 4) {
                    // Type 4 needs both p[27] and p[28] to name paths of more than one point.
                    assertTrue(Resources.pathLength(p[27]) > 1 && Resources.pathLength(p[28]) > 1);
                }
                // For type 8, bit 0x2000 marks p[17] as a path, whose id is in the low 13 bits.
                if (p[0] == 8 && (p[17] & 0x2000) != 0) {
                    assertTrue(Resources.pathLength(p[17] & 0x1FFF) > 1);
                }
            }
        }
        assertTrue(Resources.pathLength(7) > 1 && Resources.lookup(7) > 0);
        assertTrue(Resources.pathLength(8) > 1 && Resources.lookup(8) > 0);
    }

    private static void checkCell(int c) {
        // A negative value means no cell, so there is nothing to check.
        if (c < 0) {
            return;
        }
        // Bit 0x1000 marks a sprite: its low 12 bits pick an imageSlots row whose first entry must
        // name a loaded image.
        if ((c & 0x1000) != 0) {
            assertNotNull("sprite " + (c & 0xFFF), Resources.images[Resources.imageSlots[c & 0xFFF][0]]);
        } else {
            assertNotNull("animation " + c, Resources.frames[c]);
            // An animation is valid when each of its frames' tiles passes as a sprite, so the
            // recursion goes only one level deep.
            for (int f = 0; f < Resources.frames[c].length; f++) {
                checkCell(0x1000 | Resources.frameTile(c, f));
            }
        }
    }

    @Test(timeout = 60000)
    public void touchingObjectsRunsTheirActions() throws Exception {
        start(0, 1, 16);
        int[] s = Host.vars();
        // Type 0 is the item; touching one adds 1 to slot 49 and slot 76.
        meet(0, 0);
        assertEquals("item", 1, s[49]);
        assertEquals(1, s[76]);
        meet(19, 0);
        assertEquals("gun power-up", 2, s[19]);
        assertTrue(s[37] > 0);
        // The updraft must lift the player more than 4 px above the meeting height within three
        // ticks.
        int y = meet(16, 0);
        Host.ticks(3);
        assertTrue("updraft lifts", player().y >> 8 < y - 4);
        // The player is placed 10 px above the ground target's point.
        meet(6, 10);
        assertEquals("ground target", 1, s[79]);
        assertEquals(0, s[94]);
        // Slot 37 (set by the power-up) and values[29] are cleared first, so the hit's effects
        // show: values[29] becomes 8 and props[7] becomes 10.
        s[37] = 0;
        Constants.values[29] = -1;
        meet(11, 0);
        assertEquals("bird hits", 1, s[95]);
        assertEquals(8, Constants.values[29]);
        assertEquals(10, player().props[7]);
        assertEquals("drops the item", 0, s[49]);
        // Slot 216 + 33 holds the index of the type 33 object; it is active again (props[7] at 1)
        // once the item is dropped.
        assertEquals(1, objects()[s[216 + 33]].props[7]);
    }

    @Test(timeout = 60000)
    public void resultsAddScorePercentBonusAndAchievements() throws Exception {
        start(0, 1, 16);
        int[] s = Host.vars();
        int[] v = Constants.values;
        // Score worked through: 1000 carried in, plus 100 from slot 18, plus 180, plus the three
        // bonus values gives values[41]; items 5 + 11 = 16.
        v[41] = 1000;
        v[44] = 5;
        s[18] = 100;
        s[95] = 2;
        s[76] = 3;
        s[79] = s[91];
        s[96] = 5;
        endWith(11);
        int bonus = v[141] + v[144] + v[146];
        assertEquals(1000 + 100 + 180 + bonus, v[41]);
        assertEquals(16, v[44]);
        assertEquals(11, v[55]);
        // Down and fire open the table: row 5 shows 91% worth 180, and row 6 sums slots 82 to 85,
        // slot 87 and that 180.
        key(Host.down());
        key(Host.fire());
        Host.ticks(1);
        String[][] rows = (String[][]) get("tableRows");
        assertEquals("91%", rows[5][1]);
        assertEquals("180", rows[5][2]);
        assertEquals("" + (s[82] + s[83] + s[84] + s[85] + s[87] + 180), rows[6][2]);
        // Back with the right soft key, then down and fire reach state 24, where three bonuses are
        // counted and row 3 shows their sum.
        key(RIGHT_SOFT);
        key(Host.down());
        key(Host.fire());
        Host.ticks(1);
        assertEquals(24, s[0]);
        assertEquals(3, get("bonusCount"));
        assertEquals("" + bonus, rows[3][1]);
    }

    @Test(timeout = 60000)
    public void stageStatusRanks() throws Exception {
        int[] v = Constants.values;
        // values[54] and [55] with 14 new items make the first end rank 4.
        v[54] = 10;
        v[55] = 12;
        v[44] = 22;
        start(0, 2, 16);
        endWith(14);
        assertEquals("every item of the round", 4, v[118]);
        // After the ranks and items are reset, the same end ranks 3, leaves the stage unpassed,
        // and fire sets values[46] to 2, the value the failed-stage scene test starts from.
        v[118] = 1;
        v[119] = 0;
        v[44] = 0;
        v[56] = 0;
        v[78] = 0;
        start(0, 2, 16);
        endWith(14);
        assertEquals("every mission at its best", 3, v[118]);
        assertEquals("not passed", 0, v[119]);
        key(Host.fire());
        assertEquals(2, v[46]);
    }
}
