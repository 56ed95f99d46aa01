/*
 * Plays through the front end with key presses on the shared canvas: options, title music, the
 * single-sound player, vibration, per-language strings, help pages, key repeat, stage select, the
 * unlock message, continue, saved records, a fresh start and digit cheats. Helpers put a new
 * GameView into a known state, read its private vars and menu by reflection, and press each key
 * over two ticks. Setup and teardown reload the strings for the language in values[53], so a test
 * that switches language still leaves the next test in language 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.nokia.mid.sound.Sound;

/** The front end's screens as a player reaches them, and the rules under them. */
public class FrontEndTest {
    /**
     * 42 and 35 are the character codes of '*' and '#', equal to Canvas.KEY_STAR and KEY_POUND.
     */
    private static final int STAR = 42;
    private static final int POUND = 35;
    private static final int LEFT_SOFT = -6;
    private static final int BACK = -7;

    private static int[] v() {
        return Constants.values;
    }

    private static int key(int action) {
        return Host.canvas.getKeyCode(action);
    }

    private static void digits(String s) {
        // Each character's offset from '0' picks the KEY_NUM code, so "099" presses 0, 9 and 9 in
        // turn.
        for (int i = 0; i < s.length(); i++) {
            Host.press(Canvas.KEY_NUM0 + s.charAt(i) - '0');
        }
    }

    /** A new GameView in the given start state, then sound on, vibration on, English. */
    private static int[] view(int start) throws Exception {
        // values[47] is cleared before the state change; the other settings are written after it,
        // so they take effect over whatever the new view's start left there.
        v()[47] = -1;
        Host.canvas.changeState(0, start);
        v()[17] = 1;
        v()[18] = 0;
        v()[19] = 1;
        v()[20] = 17;
        v()[53] = 1;
        return Host.vars();
    }

    /** The title with the main menu up. */
    private static int[] mainMenu() throws Exception {
        // One tick lets the title settle; fire then opens the main menu, which is screen 30 in
        // vars[7].
        int[] vars = view(9);
        Host.ticks(1);
        Host.press(Host.fire());
        assertEquals(30, vars[7]);
        return vars;
    }

    /** Moves the main menu's cursor from Play to the item at this index of the offline menu. */
    private static void select(int offlineIndex) {
        // Online mode adds an item after Play, so every index past 0 needs one more press: Help,
        // at index 2, takes three presses online and two offline.
        int n = offlineIndex + (Host.canvas.onlineEnabled && offlineIndex > 0 ? 1 : 0);
        for (int i = 0; i < n; i++) {
            Host.press(Host.down());
        }
    }

    private static Camera menu() throws Exception {
        // Reads GameView's private menu field, so the tests can check the cursor and the choices
        // directly.
        java.lang.reflect.Field f = GameView.class.getDeclaredField("menu");
        f.setAccessible(true);
        return (Camera) f.get(Host.canvas.getCurrent());
    }

    private static int playingSlot() {
        // Gives the number of the sound the Sound class reports as playing, or -1 when
        // Sound.playing is null.
        return Sound.playing == null ? -1 : Sound.playing.number;
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Each test starts with values[28] at 1, language 1 and strings loaded for it.
        v()[28] = 1;
        v()[53] = 1;
        Resources.loadStrings(getClass());
    }

    @After
    public void tearDown() {
        // playSound(-1) stops whatever is playing, so no music carries into the next test.
        Host.canvas.playSound(-1);
        v()[53] = 1;
        Resources.loadStrings(getClass());
    }

    @Test
    public void optionsChangeSoundVibrationAndLanguageAndBackReloadsStrings() throws Exception {
        int[] vars = mainMenu();
        // Options is offline index 1, and its screen is 31.
        select(1);
        Host.press(Host.fire());
        assertEquals(31, vars[7]);
        Camera menu = menu();

        // Right on the first item turns sound off and sets its choice to 1; star turns sound back
        // on, and the menu choice follows.
        Host.press(key(Canvas.RIGHT));
        assertEquals(0, v()[17]);
        assertEquals(1, menu.getChoice(0));
        Host.press(STAR);
        assertEquals(1, v()[17]);
        assertEquals(0, menu.getChoice(0));

        Host.press(Host.down());
        // Fire on the vibration item turns it off; pound turns it on again.
        Host.press(Host.fire());
        assertEquals(0, v()[19]);
        assertEquals(0, menu.getChoice(1));
        Host.press(POUND);
        assertEquals(1, v()[19]);

        Host.press(Host.down());
        // Left steps the language from 1 around to 5 (choice 4); two fires then go 5, 1, 2, but
        // the strings stay as loaded until the screen is left.
        Host.press(key(Canvas.LEFT));
        assertEquals(5, v()[53]);
        assertEquals(4, menu.getChoice(2));
        Host.press(Host.fire());
        Host.press(Host.fire());
        assertEquals(2, v()[53]);
        assertEquals("Options", Resources.strings[4]);

        // Back reloads the strings for language 2 and returns to the main menu; loadRecord then
        // reads 2 back, so the choice was stored.
        Host.press(BACK);
        assertEquals(30, vars[7]);
        assertEquals("Optionen", Resources.strings[4]);
        v()[53] = 0;
        Host.canvas.loadRecord("redGMD");
        assertEquals(2, v()[53]);
    }

    @Test
    public void titleMusicStartsAndStopsWithTheSoundSetting() throws Exception {
        // One tick on the title starts slot 23 with loops 0 and puts 23 in values[29]; star stops
        // it, and while sound is off the title does not restart it.
        view(9);
        Host.ticks(1);
        assertEquals(23, playingSlot());
        assertEquals(0, Sound.playing.loops);
        assertEquals(23, v()[29]);
        Host.press(STAR);
        assertNull(Sound.playing);
        Host.ticks(5);
        assertNull(Sound.playing);
        Host.press(STAR);
        assertEquals(23, playingSlot());

        // Music off from the options and the title does not start it again.
        Host.press(Host.fire());
        select(1);
        Host.press(Host.fire());
        Host.press(Host.fire());
        assertNull(Sound.playing);
        Host.ticks(5);
        assertNull(Sound.playing);
    }

    @Test
    public void playSoundKeepsOneSoundAndRespectsTheSetting() throws Exception {
        Constants c = Host.canvas;
        v()[17] = 1;
        c.playSound(-1);
        c.playSound(23);
        int started = Sound.started;
        // Asking for the slot already playing leaves the start count in Sound unchanged.
        c.playSound(23);
        assertEquals("no restart of what plays", started, Sound.started);

        // Slot 8 replaces the music with loops 1; after 20 ticks values[29] reads -1, and -3
        // brings slot 23 back.
        c.playSound(8);
        assertEquals(8, playingSlot());
        assertEquals(1, Sound.playing.loops);
        Host.ticks(20);
        assertEquals(-1, v()[29]);
        c.playSound(-3);
        assertEquals("-3 resumes the music", 23, playingSlot());

        c.playSound(-1);
        assertNull(Sound.playing);
        assertTrue(v()[29] < 0);
        // With values[17] and values[18] both 0, a request for a sound starts nothing.
        v()[17] = 0;
        v()[18] = 0;
        c.playSound(8);
        assertNull(Sound.playing);
    }

    @Test
    public void vibrationReachesTheDisplayOnlyWhenOn() throws Exception {
        final Device real = DeviceFactory.getDevice();
        final int[] calls = new int[1];
        // The proxy counts vibrate calls and forwards every call to the real device, which finally
        // puts back.
        Device spy = (Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                if (m.getName().equals("vibrate")) {
                    calls[0]++;
                }
                return m.invoke(real, a);
            }
        });
        DeviceFactory.setDevice(spy);
        try {
            view(9);
            Host.ticks(1);
            // view turned vibration on, so the first pound turns it off and reset brings no
            // vibrate call; after the second pound it is on, and one call arrives.
            Host.press(POUND);
            Constants.reset();
            assertEquals(0, calls[0]);
            Host.press(POUND);
            Constants.reset();
            assertEquals(1, calls[0]);
        } finally {
            DeviceFactory.setDevice(real);
        }
    }

    @Test
    public void everyLanguageHasItsOwnStrings() {
        // Each language adds two keys, strings 2, 177 and 30 joined and string 134 alone; ten
        // distinct keys for five languages mean no key repeats, within a language or across them.
        java.util.Hashtable seen = new java.util.Hashtable();
        for (int lang = 1; lang <= 5; lang++) {
            v()[53] = lang;
            Resources.loadStrings(getClass());
            seen.put(Resources.strings[2] + "|" + Resources.strings[177] + "|" + Resources.strings[30], "");
            seen.put(Resources.strings[134], "");
            assertFalse(Resources.strings[176].length() == 0);
        }
        assertEquals(10, seen.size());
    }

    @Test
    public void helpTopicPageScrollsAndAboutShowsTheVersion() throws Exception {
        // Help is screen 33; three downs and fire open a topic page, screen 34, and a down press
        // there changes the painted pixels.
        int[] vars = mainMenu();
        select(2);
        Host.press(Host.fire());
        assertEquals(33, vars[7]);
        for (int i = 0; i < 3; i++) {
            Host.press(Host.down());
        }
        Host.press(Host.fire());
        assertEquals(34, vars[7]);
        int[] before = pixels();
        Host.press(Host.down());
        assertFalse("down scrolls the text", java.util.Arrays.equals(before, pixels()));
        Host.press(BACK);
        assertEquals(33, vars[7]);

        for (int i = 0; i < 4; i++) {
            Host.press(key(Canvas.UP));
        }
        Host.press(Host.fire());
        assertEquals(34, vars[7]);
        // The About page's first paragraph holds the version text, and wrapText splits "a<BR>b" at
        // the break into two lines at width 180.
        assertTrue(Resources.pages[7][0].indexOf("Version 1.0.0") >= 0);
        assertEquals(2, Resources.wrapText(0, "a<BR>b", 180).length);
        // Two backs leave the page and the help list; the main menu cursor comes back on the Help
        // item.
        Host.press(BACK);
        Host.press(BACK);
        assertEquals(30, vars[7]);
        assertEquals("back from Help lands on Help", Host.canvas.onlineEnabled ? 3 : 2, menu().getSelected());
    }

    @Test
    public void aTapInTheHelpListMovesOneEntryAndAHeldKeyRepeatsAfterTheDelay() throws Exception {
        int[] vars = mainMenu();
        select(2);
        Host.press(Host.fire());
        assertEquals(33, vars[7]);
        // Held for three ticks, DOWN moves one entry; held for nine ticks, it moves three more,
        // from 1 to 4, because repeating starts only after the delay.
        Host.canvas.keyPressed(Host.down());
        Host.ticks(3);
        Host.canvas.keyReleased(Host.down());
        Host.ticks(1);
        assertEquals("a tap", 1, menu().getSelected());
        Host.canvas.keyPressed(Host.down());
        Host.ticks(9);
        Host.canvas.keyReleased(Host.down());
        Host.ticks(1);
        assertEquals("held from the eighth tick on", 4, menu().getSelected());
    }

    private static int[] pixels() {
        // Copies the 208 by 208 image that Host.paint draws into an int array, for comparison.
        int[] rgb = new int[208 * 208];
        Host.paint().getRGB(rgb, 0, 208, 0, 0, 208, 208);
        return rgb;
    }

    @Test
    public void stageSelectBrowsesRefusesALockedStageAndStartsAnOpenOne() throws Exception {
        // Only the first of the eight stage flags in values[118] onward is open; down moves
        // values[43] to the second stage, and fire there plays refusal slot 8 and stays in
        // GameView.
        int[] vars = view(18);
        for (int i = 0; i < 8; i++) {
            v()[118 + i] = i == 0 ? 1 : 0;
        }
        v()[43] = 0;
        v()[51] = 0;
        Host.ticks(1);
        assertEquals(1, vars[1]);
        Host.press(Host.down());
        assertEquals(1, v()[43]);
        Host.press(Host.fire());
        assertEquals("locked: refusal sound", 8, playingSlot());
        assertEquals(1, vars[1]);
        assertTrue(Host.canvas.getCurrent() instanceof GameView);
        Host.ticks(25);
        assertEquals("the title music comes back", 23, playingSlot());

        // Back leads to state 10's main menu; with values[48] at 0, fire on the first item goes
        // straight to stage select.
        Host.press(key(Canvas.UP));
        Host.press(BACK);
        assertEquals(10, vars[0]);
        assertEquals(30, vars[7]);
        v()[48] = 0;
        Host.press(Host.fire());
        assertEquals(18, vars[0]);
        // With values[44] at 5 and the first stage chosen, fire starts an EventScript and clears
        // values[42] and values[44].
        v()[44] = 5;
        Host.ticks(1);
        Host.press(Host.fire());
        assertTrue(Host.canvas.getCurrent() instanceof EventScript);
        assertEquals(0, v()[42]);
        assertEquals(0, v()[44]);
    }

    @Test
    public void unlockMessageShowsOnce() throws Exception {
        // A non-zero values[51] makes stage select show screen 55 on its first tick; the left soft
        // key clears both the screen and values[51], so a later tick at sub-state 0 shows nothing.
        int[] vars = view(18);
        v()[51] = 3;
        Host.ticks(1);
        assertEquals(55, vars[7]);
        Host.press(LEFT_SOFT);
        assertEquals(-1, vars[7]);
        assertEquals(0, v()[51]);
        vars[1] = 0;
        Host.ticks(1);
        assertEquals(-1, vars[7]);
    }

    @Test
    public void continueResumesTheSavedMissionOrGoesToStageSelect() throws Exception {
        // With 7 in values[48], fire on the first item opens screen 53; down and fire go to stage
        // select at stage 1, while fire alone resumes at values[43] 2 and values[42] 7.
        int[] vars = mainMenu();
        v()[48] = 7;
        Host.press(Host.fire());
        assertEquals(53, vars[7]);
        Host.press(Host.down());
        Host.press(Host.fire());
        assertEquals(18, vars[0]);
        assertEquals(0, v()[43]);

        vars = mainMenu();
        v()[48] = 7;
        Host.press(Host.fire());
        Host.press(Host.fire());
        assertTrue(Host.canvas.getCurrent() instanceof EventScript);
        assertEquals("stage 3", 2, v()[43]);
        assertEquals("level 2 of stage 3", 7, v()[42]);
    }

    @Test
    public void recordsKeepSettingsAndProgressButNotTheStoryReturn() throws Exception {
        Constants c = Host.canvas;
        // Values are saved to both stores, then overwritten in memory; after a new front end and
        // loadRecord of redSTA, 19, 41, 53, 77, 120, 130 and flags[6] come back, while 47 and 29
        // keep their in-memory -1.
        v()[19] = 0;
        v()[41] = 4321;
        v()[53] = 4;
        v()[77] = 9;
        v()[120] = 3;
        v()[47] = 5;
        v()[29] = 12;
        v()[130] = 6;
        c.flags[6] = 1;
        c.saveRecord("redGMD");
        c.saveRecord("redSTA");
        v()[19] = 1;
        v()[41] = 0;
        v()[53] = 1;
        v()[77] = 0;
        v()[120] = 0;
        v()[47] = -1;
        v()[29] = -1;
        v()[130] = 0;
        c.flags[6] = 0;

        // A later start: every new front end reads the record again.
        Host.canvas.changeState(0, 9);
        c.loadRecord("redSTA");
        assertEquals(0, v()[19]);
        assertEquals(4321, v()[41]);
        assertEquals(4, v()[53]);
        assertEquals(9, v()[77]);
        assertEquals(3, v()[120]);
        assertEquals(6, v()[130]);
        assertEquals(1, c.flags[6]);
        assertEquals("values[47] is not restored", -1, v()[47]);
        assertEquals(-1, v()[29]);
    }

    @Test
    public void noRecordGivesANewGame() throws Exception {
        // With every record store deleted, starting state 0 takes the no-record path: values[28]
        // becomes non-zero, the language goes to 0, only stage 1 is open and the coins go to 0.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
        v()[28] = 0;
        v()[53] = 3;
        v()[118] = 0;
        v()[119] = 2;
        v()[41] = 50;
        Host.canvas.changeState(0, 0);
        assertNotEquals(0, v()[28]);
        assertEquals("language not chosen", 0, v()[53]);
        assertEquals("stage 1 open", 1, v()[118]);
        assertEquals(0, v()[119]);
        assertEquals(0, v()[41]);
    }

    @Test
    public void cheatsOpenEveryStageAndAddCoins() throws Exception {
        mainMenu();
        for (int i = 0; i < 8; i++) {
            v()[118 + i] = i == 0 ? 1 : 0;
        }
        v()[41] = 10;
        // 09901 opens all eight stages and 09902 adds 1000 coins, so 10 becomes 1010; a different
        // sequence, 09092, changes nothing.
        digits("09901");
        for (int i = 0; i < 8; i++) {
            assertEquals(1, v()[118 + i]);
        }
        digits("09902");
        assertEquals(1010, v()[41]);
        digits("09092");
        assertEquals(1010, v()[41]);
    }
}
