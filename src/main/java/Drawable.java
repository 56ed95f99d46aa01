import javax.microedition.lcdui.Graphics;

/**
 * A view that Constants drives: GameView (the front end) or EventScript (a mission or scene).
 */
public interface Drawable {
    /** Acts on the pending command in Constants.values[22]. */
    void handleCommand();

    /** Runs one 50 ms tick. */
    void update();

    void paint(Graphics g);

    /** The canvas was hidden or the MIDlet paused. */
    void pause();

    /** The canvas is shown again. */
    void resume();
}
