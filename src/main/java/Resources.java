import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads and draws everything that is not a level: the strings of the chosen language, the
 * fonts, the sprite sheets and their table, animations and paths.
 *
 * Data files (text, one record a line, '#' starts a comment):
 * - /text.txt, then /lang<values[53]>.txt over it: "s<i> text" is strings[i], "t<i> text" is
 *   texts[i], "p<i> text" adds a paragraph to pages[i] (a language file's pages replace the
 *   base ones).
 * - /sprites.txt: "g<slot> <group>" puts sheet /s<slot>.png in an image group (0: every group);
 *   "<first> <count> <slot> <x> <y> <w> <h>" gives sprites first.. side by side in a sheet.
 * - /frames.txt: "<anim> <sprite> <dx> <dy> <ms> <loop> ..." one animation, five numbers a
 *   frame.
 * - /paths.txt: "<id> <speed> <x> <y> <action> ..." one path, its steps' offsets in 8.8.
 */
public final class Resources {
    public static String[] strings;
    public static String[] texts;
    public static String[][] pages;
    public static int[] palette;
    public static Image[] images;
    /** [sprite id] = {sheet slot, x, y, w, h}. */
    public static int[][] imageSlots;
    /** [anim][frame] = {sprite, dx, dy, ms, loop}. */
    public static short[][][] frames;
    public static int loadedCount;

    private static Font[] fonts;
    private static int[] groups;
    private static int[][] paths;
    private static int[] speeds;

    private Resources() {
    }

    /** Reads a stream to its end and closes it. */
    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            data.write(buf, 0, n);
        }
        in.close();
        return data.toByteArray();
    }

    /** Reads a resource as text lines, or null when it is missing. */
    private static Vector readLines(String name) {
        try {
            InputStream in = Resources.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            String all = new String(readAll(in), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                if (line.length() > 0 && line.charAt(0) != '#') {
                    lines.addElement(line);
                }
                start = end + 1;
            }
            return lines;
        } catch (Exception e) {
            return null;
        }
    }

    /** Splits a line at spaces into numbers. */
    private static int[] numbers(String line) {
        Vector v = new Vector();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) == ' ') {
                i++;
            }
            int j = i;
            while (j < line.length() && line.charAt(j) != ' ') {
                j++;
            }
            if (j > i) {
                v.addElement(line.substring(i, j));
            }
            i = j;
        }
        int[] n = new int[v.size()];
        for (i = 0; i < n.length; i++) {
            n[i] = Integer.parseInt((String) v.elementAt(i));
        }
        return n;
    }

    public static void loadStrings(Class c) {
        String[] s = new String[200];
        String[] t = new String[64];
        Vector[] p = new Vector[8];
        readTexts(readLines("/text.txt"), s, t, p);
        readTexts(readLines("/lang" + Constants.values[53] + ".txt"), s, t, p);
        for (int i = 0; i < s.length; i++) {
            if (s[i] == null) {
                s[i] = "";
            }
        }
        for (int i = 0; i < t.length; i++) {
            if (t[i] == null) {
                t[i] = "";
            }
        }
        String[][] pg = new String[p.length][];
        for (int i = 0; i < p.length; i++) {
            pg[i] = new String[p[i] == null ? 0 : p[i].size()];
            for (int j = 0; j < pg[i].length; j++) {
                pg[i][j] = (String) p[i].elementAt(j);
            }
        }
        strings = s;
        texts = t;
        pages = pg;
    }

    private static void readTexts(Vector lines, String[] s, String[] t, Vector[] p) {
        if (lines == null) {
            return;
        }
        boolean[] replaced = new boolean[p.length];
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int space = line.indexOf(' ');
            if (space < 2) {
                continue;
            }
            int index = Integer.parseInt(line.substring(1, space));
            String text = line.substring(space + 1);
            switch (line.charAt(0)) {
                case 's':
                    s[index] = text;
                    break;
                case 't':
                    t[index] = text;
                    break;
                case 'p':
                    if (!replaced[index]) {
                        replaced[index] = true;
                        p[index] = new Vector();
                    }
                    p[index].addElement(text);
                    break;
            }
        }
    }

    /** MIDP system fonts: 0 small, 1 medium, 2 medium bold (titles), 3 large bold (counters). */
    public static void loadFonts(int group) {
        fonts = new Font[] { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE) };
    }

    /** Reads the sprite table, animations and paths once. */
    private static void loadTables() {
        if (imageSlots != null) {
            return;
        }
        int[][] slots = new int[4096][];
        int[] g = new int[64];
        Vector lines = readLines("/sprites.txt");
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.charAt(0) == 'g') {
                int[] n = numbers(line.substring(1));
                g[n[0]] = n[1];
                continue;
            }
            int[] n = numbers(line);
            for (int k = 0; k < n[1]; k++) {
                slots[n[0] + k] = new int[] { n[2], n[3] + k * n[5], n[4], n[5], n[6] };
            }
        }
        Vector anims = readLines("/frames.txt");
        short[][][] f = new short[4096][][];
        for (int i = 0; anims != null && i < anims.size(); i++) {
            int[] n = numbers((String) anims.elementAt(i));
            f[n[0]] = new short[(n.length - 1) / 5][5];
            for (int k = 1; k < n.length; k++) {
                f[n[0]][(k - 1) / 5][(k - 1) % 5] = (short) n[k];
            }
        }
        Vector ways = readLines("/paths.txt");
        int[][] p = new int[4096][];
        int[] sp = new int[4096];
        for (int i = 0; ways != null && i < ways.size(); i++) {
            int[] n = numbers((String) ways.elementAt(i));
            sp[n[0]] = n[1];
            p[n[0]] = new int[n.length - 2];
            System.arraycopy(n, 2, p[n[0]], 0, n.length - 2);
        }
        groups = g;
        frames = f;
        paths = p;
        speeds = sp;
        images = new Image[g.length];
        imageSlots = slots;
    }

    /** Loads the sheets of image group g (1 front end, 2 scripted scenes, 3 play). */
    public static void loadGroup(int g) {
        loadTables();
        for (int slot = 0; slot < groups.length; slot++) {
            if ((groups[slot] == g || groups[slot] == 0) && images[slot] == null) {
                try {
                    images[slot] = Image.createImage("/s" + slot + ".png");
                    loadedCount++;
                } catch (Exception e) {
                    // no sheet in this slot
                }
            }
        }
    }

    public static void releaseGroup(int g) {
        for (int slot = 0; images != null && slot < groups.length; slot++) {
            if (groups[slot] == g) {
                images[slot] = null;
            }
        }
    }

    public static void unload() {
        strings = null;
        texts = null;
        pages = null;
        fonts = null;
        if (images != null) {
            for (int slot = 0; slot < images.length; slot++) {
                images[slot] = null;
            }
        }
    }

    public static void drawImage(Graphics g, int id, int x, int y) {
        int[] s = imageSlots[id];
        Image sheet = images[s[0]];
        if (sheet != null) {
            g.drawRegion(sheet, s[1], s[2], s[3], s[4], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static int imageWidth(int id) {
        return imageSlots[id][3];
    }

    public static int imageHeight(int id) {
        return imageSlots[id][4];
    }

    /** Draws sprite icon with its left edge at x, centred on y. */
    public static void drawIcon(Graphics g, int icon, int x, int y) {
        drawImage(g, icon, x, y - imageHeight(icon) / 2);
    }

    public static short frameTile(int anim, int frame) {
        return frames[anim][frame][0];
    }

    public static int frameOffsetX(int anim, int frame) {
        return frames[anim][frame][1];
    }

    public static int frameOffsetY(int anim, int frame) {
        return frames[anim][frame][2];
    }

    public static int frameDuration(int anim, int frame) {
        return frames[anim][frame][3];
    }

    public static int pathLength(int id) {
        return paths[id].length / 3;
    }

    public static int pathX(int id, int step) {
        return paths[id][step * 3];
    }

    public static int pathY(int id, int step) {
        return paths[id][step * 3 + 1];
    }

    public static int pathAction(int id, int step) {
        return paths[id][step * 3 + 2];
    }

    /** A path's start speed in whole units. */
    public static int lookup(int id) {
        return speeds[id];
    }

    /** The path for base id at this speed variant and scale: the paths are drawn for every one. */
    public static int resolveId(int base, int variant, int scale) {
        return base;
    }

    public static int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    public static int textWidth(int font, String s) {
        return fonts[font].stringWidth(s);
    }

    public static int headerHeight() {
        return fontHeight(2);
    }

    /** Draws a line of text in black; VCENTER centres the line on y. */
    public static void drawText(Graphics g, int font, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight(font) / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.setFont(fonts[font]);
        g.setColor(0);
        g.drawString(s, x, y, anchor);
    }

    /**
     * A box: -1 none, 5 frame only, 6 white inset, 8 dimmed, any other style a framed panel.
     */
    public static void drawPanel(Graphics g, int style, int x, int y, int w, int h) {
        int fill = 0xFFF4D0;
        int border = 0x5A3A1A;
        if (style == -1) {
            return;
        } else if (style == 6) {
            fill = 0xFFFFFF;
            border = 0x808080;
        } else if (style == 8) {
            fill = 0xA0A0A0;
            border = 0x404040;
        }
        if (style != 5) {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
        }
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A vertical scroll bar centred on x, its knob at percent of the way down. */
    public static void drawBar(Graphics g, int x, int y, int h, int percent) {
        g.setColor(0x808080);
        g.fillRect(x - 1, y, 3, h);
        g.setColor(0);
        g.fillRect(x - 2, y + (h - 8) * percent / 100, 5, 8);
    }

    public static String replace(String src, String tag, String val) {
        StringBuffer b = new StringBuffer();
        int start = 0;
        int at;
        while ((at = src.indexOf(tag, start)) >= 0) {
            b.append(src.substring(start, at)).append(val);
            start = at + tag.length();
        }
        return b.append(src.substring(start)).toString();
    }

    /** Word-wraps s to width w in font; "<BR>" breaks a line. */
    public static String[] wrapText(int font, String s, int w) {
        Vector out = new Vector();
        int start = 0;
        while (start <= s.length()) {
            int br = s.indexOf("<BR>", start);
            String para = s.substring(start, br < 0 ? s.length() : br);
            String line = "";
            int i = 0;
            while (i < para.length()) {
                int sp = para.indexOf(' ', i);
                String word = para.substring(i, sp < 0 ? para.length() : sp);
                String next = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && textWidth(font, next) > w) {
                    out.addElement(line);
                    line = word;
                } else {
                    line = next;
                }
                i = sp < 0 ? para.length() : sp + 1;
            }
            out.addElement(line);
            if (br < 0) {
                break;
            }
            start = br + 4;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    /** wrapText's lines as the first element. */
    public static Object[] splitText(int font, String s, int w) {
        return new Object[] { wrapText(font, s, w) };
    }
}
