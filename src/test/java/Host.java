import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the host starts it, then stops the
 * canvas's own tick thread so a test drives the ticks and keys itself.
 */
final class Host {
    static SnoopyRedBaron midlet;
    static Constants canvas;

    private Host() {
    }

    /** Starts the program once per test JVM, with a memory record store. */
    static synchronized Constants start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "redbaron.jad", "SnoopyRedBaron" });
            for (int i = 0; i < 200 && !(current() instanceof Constants); i++) {
                Thread.sleep(50);
            }
            midlet = (SnoopyRedBaron) MIDletBridge.getCurrentMIDlet();
            canvas = (Constants) current();
            canvas.stop();
            Thread.sleep(200);
        }
        return canvas;
    }

    private static Object current() {
        javax.microedition.midlet.MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    /** Runs n ticks of 50 ms. */
    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            canvas.tick();
        }
    }

    /** Presses and releases a key over two ticks. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.tick();
        canvas.keyReleased(keyCode);
        canvas.tick();
    }

    static int fire() {
        return canvas.getKeyCode(Canvas.FIRE);
    }

    static int down() {
        return canvas.getKeyCode(Canvas.DOWN);
    }

    /** Paints the current view into an image, as the host would. */
    static Image paint() {
        Image image = Image.createImage(208, 208);
        Graphics g = image.getGraphics();
        canvas.paint(g);
        return image;
    }

    /** The current view's private int array (vars of GameView, state of EventScript). */
    static int[] vars() throws Exception {
        Object view = canvas.getCurrent();
        java.lang.reflect.Field f = view.getClass().getDeclaredField(view instanceof GameView ? "vars" : "state");
        f.setAccessible(true);
        return (int[]) f.get(view);
    }
}
