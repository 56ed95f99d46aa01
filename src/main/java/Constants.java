import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen 208 x 208 canvas and the global state. Every 50 ms it hands the keys to the
 * current view (values[7] new this tick, values[6] held), runs its update and paints it, then
 * draws the soft-key labels; while a view is being built it shows the loading bar instead.
 */
public final class Constants extends Canvas implements Runnable {
    /** The one global int array: settings, progress, keys and the current mission. */
    public static int[] values = new int[386];

    private static final int[] MUSIC = { 15, 21, 22, 23 };
    private static final int[] LOOPS = { 1, 2, 4, 15, 20, 21, 22, 23 };

    /** "Statistic changed" marks that go with values[130..140]. */
    public int[] flags = new int[8];
    /** The downloaded comic strip, null when none. */
    public Image[] images;
    public boolean onlineEnabled;
    public boolean linkEnabled;

    private final SnoopyRedBaron midlet;
    private Drawable current;
    private boolean loading = true;
    private int progress;
    private String leftKey;
    private String rightKey;
    private int pressed;
    private int held;
    /** Guards pressed and held: key events must not wait for a tick, which may be painting. */
    private final Object keyLock = new Object();
    private int music = -1;
    private int soundTime;
    private Thread ticker;
    private final Random random = new Random();

    static {
        values[22] = -1;
        values[29] = -1;
        values[47] = -1;
    }

    public Constants(SnoopyRedBaron midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /** Starts the 50 ms tick in a thread of its own. */
    public void start() {
        ticker = new Thread(this);
        ticker.start();
    }

    /** Stops the tick: no game time passes until start. */
    public void stop() {
        ticker = null;
    }

    public void run() {
        while (ticker == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One tick: keys, pending command, the view's update, and the end of one-shot sounds. */
    public synchronized void tick() {
        synchronized (keyLock) {
            values[7] = pressed;
            values[6] = held;
            pressed = 0;
        }
        if (soundTime > 0) {
            soundTime -= 50;
            if (soundTime <= 0) {
                values[29] = -1;
            }
        }
        if (current == null) {
            return;
        }
        if (values[22] > 0) {
            current.handleCommand();
        }
        current.update();
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, 208, 208);
        if (loading || current == null) {
            g.setColor(0);
            g.fillRect(0, 0, 208, 208);
            g.setColor(0xFFFFFF);
            g.drawRect(43, 99, 121, 9);
            g.fillRect(45, 101, 118 * progress / 100, 6);
            return;
        }
        current.paint(g);
        g.setClip(0, 0, 208, 208);
        drawSoftKey(g, leftKey, 1, Graphics.BOTTOM | Graphics.LEFT);
        drawSoftKey(g, rightKey, 207, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void drawSoftKey(Graphics g, String label, int x, int anchor) {
        if (label == null || label.length() == 0) {
            return;
        }
        int w = Resources.textWidth(0, label) + 4;
        int h = Resources.fontHeight(0);
        g.setColor(0xFFFFFF);
        g.fillRect((anchor & Graphics.LEFT) != 0 ? x - 1 : x - w + 1, 207 - h, w, h + 1);
        Resources.drawText(g, 0, label, (anchor & Graphics.LEFT) != 0 ? x + 1 : x - 1, 207, anchor);
    }

    /** The key's bit in values[6]/[7]: 0..6 arrows, fire, soft keys; 8+k digit k; 18 '*'; 19 '#'. */
    public int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (8 + keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return 1 << 18;
            case KEY_POUND:
                return 1 << 19;
            case -6:
                return 1 << 5;
            case -7:
                return 1 << 6;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 1 << 1;
            case LEFT:
                return 1 << 2;
            case RIGHT:
                return 1 << 3;
            case FIRE:
                return 1 << 4;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (keyLock) {
            pressed |= bit;
            held |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (keyLock) {
            held &= ~bit;
        }
    }

    protected void hideNotify() {
        values[21] = 1;
        held = 0;
        if (current != null) {
            current.pause();
        }
    }

    protected void showNotify() {
        values[21] = 0;
        if (current != null) {
            current.resume();
        }
    }

    public Drawable getCurrent() {
        return current;
    }

    /** Replaces the current view: kind 0 the front end (GameView), kind 1 a mission or scene. */
    public void changeState(int kind, int mode) {
        loading = true;
        progress = 0;
        music = -1;
        leftKey = null;
        rightKey = null;
        Drawable next;
        if (kind == 0) {
            next = new GameView(this, midlet, mode);
        } else {
            next = new EventScript(this, midlet, mode);
        }
        current = next;
        loading = false;
    }

    public void setProgress(int percent) {
        progress = percent;
        repaint();
        serviceRepaints();
    }

    public void refresh() {
        repaint();
    }

    public void beginCommand() {
        loading = true;
    }

    public void endCommand() {
        loading = false;
    }

    public void setSoftKeys(String left, String right) {
        leftKey = left;
        rightKey = right;
    }

    public int randomBetween(int low, int high) {
        return low + (random.nextInt() >>> 1) % (high - low + 1);
    }

    /** Sheet slot in the given per-map variant (/s<slot>_<variant>.png), or the plain sheet. */
    public Image loadImage(int slot, int variant) {
        try {
            return Image.createImage("/s" + slot + (variant > 0 ? "_" + variant : "") + ".png");
        } catch (Exception e) {
            try {
                return Image.createImage("/s" + slot + ".png");
            } catch (Exception f) {
                return null;
            }
        }
    }

    private static boolean contains(int[] list, int id) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * id >= 0 plays sound id (looping for music and the loop sounds) unless it is playing
     * already or sound is off; -3 plays the last music again; any other negative id stops.
     */
    public void playSound(int id) {
        if (id >= 0) {
            if (values[29] == id || (values[17] == 0 && values[18] == 0)) {
                return;
            }
            boolean loop = contains(LOOPS, id);
            SoundPlayer.stopAll();
            SoundPlayer.play(id, loop ? 2 : 0);
            values[29] = id;
            soundTime = loop ? 0 : 1000;
            if (contains(MUSIC, id)) {
                music = id;
            }
        } else if (id == -3) {
            if (music >= 0) {
                playSound(music);
            }
        } else {
            SoundPlayer.stopAll();
            values[29] = -1;
            soundTime = 0;
        }
    }

    /** The indices a record keeps: "redGMD" settings and progress, "redSTA" statistics. */
    private static boolean inRecord(String name, int i) {
        if (name.equals("redSTA")) {
            return i >= 130 && i <= 140;
        }
        return i < 130 && i != 6 && i != 7 && i != 21 && i != 22 && i != 29 && i != 47;
    }

    public void saveRecord(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 141; i++) {
                if (inRecord(name, i)) {
                    out.writeInt(values[i]);
                }
            }
            if (name.equals("redSTA")) {
                for (int i = 0; i < flags.length; i++) {
                    out.writeInt(flags[i]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // nothing is saved
        }
    }

    public void loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < 141; i++) {
                if (inRecord(name, i)) {
                    values[i] = in.readInt();
                }
            }
            if (name.equals("redSTA")) {
                for (int i = 0; i < flags.length; i++) {
                    flags[i] = in.readInt();
                }
            }
        } catch (Exception e) {
            // no record yet: the values stay as they are
        }
    }

    /** A new game: language not chosen, stage 1 open, sound and vibration on, no comic yet. */
    public static void initDefaults() {
        for (int i = 38; i < 141; i++) {
            if ((i < 86 || i >= 118) && i != 47) {
                values[i] = 0;
            }
        }
        values[17] = 1;
        values[18] = 0;
        values[19] = 1;
        values[20] = 17;
        values[28] = 1;
        values[38] = -1;
        values[39] = -1;
        values[118] = 1;
        applySettings();
    }

    public static void applySettings() {
        SoundPlayer.setVibrationEnabled(values[19] != 0);
    }

    /** Feedback for a hit of the player. */
    public static void reset() {
        SoundPlayer.vibrate(500);
    }

    /** Posts command 56: the current view loads its event script. */
    public static void loadLevel() {
        values[22] = 56;
    }

    public static int blendColor(int c1, int c2, int pct) {
        int r = ((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * pct / 100;
        int g = ((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * pct / 100;
        int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * pct / 100;
        return (r << 16) | (g << 8) | b;
    }

    /** Reads len bytes, or up to the end of the stream, as one read may return fewer. */
    public static void readFully(InputStream in, byte[] buf, int off, int len) throws java.io.IOException {
        int r;
        while (len > 0 && (r = in.read(buf, off, len)) > 0) {
            off += r;
            len -= r;
        }
    }

    public static int getStreamLength(InputStream in) {
        int n = 0;
        try {
            byte[] buf = new byte[1024];
            int r;
            while ((r = in.read(buf)) > 0) {
                n += r;
            }
        } catch (Exception e) {
            // counted so far
        }
        return n;
    }
}
