/*
 * Draws a centred box that is either a selectable list of items, some of which cycle through
 * option labels, or a page of word-wrapped text; a non-null lines array picks the text-page mode.
 * layout derives width, visible rows and height from font metrics, and setPosition turns height
 * into top, so layout must run before setPosition. selected and first (the top visible row) are
 * kept in step by show, so the highlighted item stays within the painted window.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The menu and text-page widget. Callers read the keys and call scroll, cycleChoice and
 * getSelected; paint draws the box, the title, the items or the text, and the scroll hints.
 */
public final class Camera {
    /** y of the widget's top edge. */
    public int top;

    private String title;
    private String[] items;
    /**
     * Per item, its option labels, or null for a plain item; allocated only when items is
     * non-null.
     */
    private String[][] choices;
    private int[] choice;
    private int selected;
    /**
     * Index of the first painted row, in both modes.
     */
    private int first;
    private boolean wrapping = true;
    private String heading;
    private String[] lines;
    private int style;
    private int anchor;
    private int width;
    private int height;
    /**
     * Visible rows, at least 1 even with no items.
     */
    private int rows;

    public Camera(String title, String[] items, int[] unused, int style, int anchor) {
        this.title = title;
        this.items = items;
        this.style = style;
        this.anchor = anchor;
        if (items != null) {
            choices = new String[items.length][];
            choice = new int[items.length];
        }
        layout();
        // Runs after layout because the centred position uses height.
        setPosition((anchor & Graphics.VCENTER) != 0 ? 104 : -1);
    }

    private int rowHeight() {
        return (lines != null ? Resources.fontHeight(0) : Resources.fontHeight(1) + 2);
    }

    private int titleHeight() {
        int h = title != null ? Resources.fontHeight(2) + 6 : 0;
        return heading != null ? h + Resources.fontHeight(1) + 4 : h;
    }

    private int count() {
        return lines != null ? lines.length : items == null ? 0 : items.length;
    }

    private void layout() {
        if (lines != null) {
            width = 196;
        } else {
            width = title != null ? Resources.textWidth(2, title) : 0;
            for (int i = 0; i < count(); i++) {
                // The extra 24 leaves room for the "<" and ">" arrows painted at left+6 and
                // right-6; e.g. a widest label of 100 gives min(196, 124 + 16) = 140.
                width = Math.max(width, Resources.textWidth(1, label(i)) + 24);
                if (choices[i] != null) {
                    for (int j = 0; j < choices[i].length; j++) {
                        width = Math.max(width, Resources.textWidth(1, choices[i][j]) + 24);
                    }
                }
            }
            width = Math.min(196, width + 16);
        }
        // Room between the logo and the soft-key labels: the six items of the main menu fit.
        int room = 194 - 52 - titleHeight() - 8;
        // With no title or heading, room is 134, so a row height of 15 shows min(count, 8) rows.
        rows = Math.max(1, Math.min(count(), room / rowHeight()));
        height = titleHeight() + rows * rowHeight() + 8;
    }

    private String label(int i) {
        // An item with choices shows its current option label in place of its own text.
        return choices[i] != null ? choices[i][choice[i]] : items[i];
    }

    /** Places the widget centred on y; a negative y puts it below the logo. */
    public void setPosition(int y) {
        // E.g. y 104 and height 100 give top 54.
        top = y < 0 ? 52 : y - height / 2;
    }

    public void setChoices(int item, String[] values, int initial) {
        choices[item] = values;
        choice[item] = initial;
        // Relayout because a new option label may widen the box; setChoice does not relayout.
        layout();
    }

    public void setChoice(int item, int index) {
        choice[item] = index;
    }

    public int getChoice(int item) {
        return choice[item];
    }

    /** Steps the selected item's choice by dir, wrapping; does nothing on a plain item. */
    public void cycleChoice(int dir) {
        if (choices == null || choices[selected] == null) {
            return;
        }
        int n = choices[selected].length;
        // Adding n keeps the sum non-negative for a step back: n 3, choice 0, dir -1 gives (0 - 1
        // + 3) % 3 = 2.
        choice[selected] = (choice[selected] + dir + n) % n;
    }

    public int getSelected() {
        return lines != null ? 0 : selected;
    }

    public void setSelected(int index) {
        if (items == null) {
            return;
        }
        // With an empty items array this clamps to 0.
        selected = Math.max(0, Math.min(items.length - 1, index));
        show();
    }

    public int getItemCount() {
        return items == null ? 0 : items.length;
    }

    public boolean isScrollable() {
        return count() > rows;
    }

    public void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
    }

    /** Moves the selection on a list, or the text by a line on a text page. */
    public void scroll(int dir) {
        if (lines != null) {
            // Keeps first within 0..lines.length - rows; when the page has fewer lines than rows,
            // the max makes it 0.
            first = Math.max(0, Math.min(lines.length - rows, first + dir));
            return;
        }
        int n = items.length;
        int next = selected + dir;
        if (next < 0 || next >= n) {
            if (!wrapping) {
                return;
            }
            // E.g. n 5, selected 4, dir 1: next 5 wraps to 0.
            next = (next + n) % n;
        }
        selected = next;
        show();
    }

    private void show() {
        if (selected < first) {
            first = selected;
        } else if (selected >= first + rows) {
            // E.g. rows 4, first 0, selected 5: first becomes 2, so rows 2..5 are painted.
            first = selected - rows + 1;
        }
    }

    /** Makes the widget a text page: the heading, then the paragraphs wrapped to its width. */
    public void setText(String heading, String[] paragraphs) {
        this.heading = heading;
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < paragraphs.length; i++) {
            all.append(paragraphs[i]);
            if (i + 1 < paragraphs.length) {
                // The separator lets wrapText start each paragraph on a new line.
                all.append("<BR>");
            }
        }
        // 180 is the text-page width of 196 set by layout, less 16 for the margins.
        lines = Resources.wrapText(0, all.toString(), 196 - 16);
        first = 0;
        layout();
        // The height changed with the new lines, so the widget is centred again.
        setPosition((anchor & Graphics.VCENTER) != 0 ? 104 : -1);
    }

    public void paint(Graphics g) {
        // Centres the box on the 208-pixel-wide screen.
        int left = (208 - width) / 2;
        int y = top + 4;
        Resources.drawPanel(g, style == 0 ? 0 : 9, left, top, width, height);
        if (title != null) {
            Resources.drawText(g, 2, title, 104, y, Graphics.TOP | Graphics.HCENTER);
            y += Resources.fontHeight(2) + 6;
        }
        if (heading != null) {
            Resources.drawText(g, 1, heading, 104, y, Graphics.TOP | Graphics.HCENTER);
            y += Resources.fontHeight(1) + 4;
        }
        int rh = rowHeight();
        // Item labels are centred unless the anchor holds LEFT.
        boolean centred = (anchor & Graphics.LEFT) == 0;
        for (int i = first; i < first + rows && i < count(); i++) {
            if (lines != null) {
                Resources.drawText(g, 0, lines[i], left + 8, y, Graphics.TOP | Graphics.LEFT);
            } else {
                if (i == selected) {
                    g.setColor(0xFFD040);
                    g.fillRect(left + 4, y, width - 8, rh);
                }
                int ty = y + rh / 2;
                if (centred) {
                    Resources.drawText(g, 1, label(i), 104, ty, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    Resources.drawText(g, 1, label(i), left + 12, ty, Graphics.VCENTER | Graphics.LEFT);
                }
                // The arrows appear only on the selected item, and only when it has options.
                if (choices[i] != null && i == selected) {
                    Resources.drawText(g, 1, "<", left + 6, ty, Graphics.VCENTER | Graphics.LEFT);
                    Resources.drawText(g, 1, ">", left + width - 6, ty, Graphics.VCENTER | Graphics.RIGHT);
                }
            }
            y += rh;
        }
        g.setColor(0);
        if (first > 0) {
            // At the right edge, clear of the title.
            int x = left + width - 10;
            g.fillTriangle(x, top + 2, x - 4, top + 6, x + 4, top + 6);
        }
        // A down arrow at the bottom centre means rows remain below the window.
        if (first + rows < count()) {
            int b = top + height - 1;
            g.fillTriangle(104, b, 100, b - 4, 108, b - 4);
        }
    }
}
