/*
 * Runs the online comic purchase against an HTTP server started on a free local port: a paid
 * comic, a free repeat of the last one, an unreachable server with retry, a cancel, a timeout
 * whose late answer is dropped, bad bodies and the link screen. useServer sets the MIDlet's
 * private serverUrl by reflection and sets onlineEnabled to match. The MIDlet fetches on its own
 * threads while the test drives ticks by hand, so the waits sleep briefly between ticks until the
 * view reaches the expected sub-state.
 */
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.sun.net.httpserver.HttpServer;

/**
 * The online comics (GameView states 22/17, screens 49/50) against the stand-in ComicServer,
 * started here on a free local port, and the link screen 58.
 */
public class OnlineTest {
    private static HttpServer comics;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, and the tests read it back from getAddress.
        comics = ComicServer.start(0);
        Host.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        comics.stop(0);
        // A null serverUrl turns online off for the later tests, which share the one MIDlet in
        // this JVM.
        useServer(null);
    }

    /** Points the MIDlet at a server, as the JAD property Comics-URL does. */
    private static void useServer(String url) throws Exception {
        java.lang.reflect.Field f = SnoopyRedBaron.class.getDeclaredField("serverUrl");
        f.setAccessible(true);
        f.set(Host.midlet, url);
        Host.canvas.onlineEnabled = url != null;
    }

    private static String url(int port) {
        return "http://localhost:" + port + "/";
    }

    /** Opens the online panel (state 22) with these coins and comic ids and fires on New, or Last. */
    private static int[] buy(int coins, int comic, int highest, boolean last) throws Exception {
        // Coins go in values[41], and the current and highest comic ids in values[38] and
        // values[39]; two ticks settle the panel, right moves to Last, and fire sends the request.
        Host.canvas.changeState(0, 22);
        Constants.values[41] = coins;
        Constants.values[38] = comic;
        Constants.values[39] = highest;
        Host.ticks(2);
        if (last) {
            Host.press(Host.canvas.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
        }
        Host.press(Host.fire());
        return Host.vars();
    }

    /** Ticks (each with a short wait for the network threads) until state 17's sub-state is sub. */
    private static void waitFor(int[] vars, int sub) throws Exception {
        // Up to 100 rounds of 20 ms and one tick, about two seconds, before the assertion fails.
        for (int i = 0; i < 100 && vars[1] != sub; i++) {
            Thread.sleep(20);
            Host.ticks(1);
        }
        assertEquals(sub, vars[1]);
    }

    @Test
    public void paidComicArrivesScrollsAndCostsCoins() throws Exception {
        useServer(url(comics.getAddress().getPort()));
        // With no comic yet (-1, -1), New sends request 9, sets both ids to 1 and takes 1000 of
        // the 1500 coins.
        int[] vars = buy(1500, -1, -1, false);
        waitFor(vars, 2);
        assertEquals(9, Host.midlet.netState[2]);
        assertEquals(1, Constants.values[38]);
        assertEquals(1, Constants.values[39]);
        assertEquals(500, Constants.values[41]);
        // Three panels of 96 px side by side; right scrolls 4 px, back returns to the panel.
        assertEquals(3, Host.canvas.images.length);
        // vars[62] is the strip's width, 3 × 96 = 288.
        assertEquals(288, vars[62]);
        Host.press(Host.canvas.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
        assertEquals(-4, vars[60]);
        Host.press(-7);
        assertEquals(22, vars[0]);
    }

    @Test
    public void lastComicComesAgainForFree() throws Exception {
        useServer(url(comics.getAddress().getPort()));
        // Last fetches comic 4 again as request 8 and leaves the ids and the zero coins unchanged.
        int[] vars = buy(0, 4, 6, true);
        waitFor(vars, 2);
        assertEquals(8, Host.midlet.netState[2]);
        assertEquals(4, Constants.values[38]);
        assertEquals(6, Constants.values[39]);
        assertEquals(0, Constants.values[41]);
        assertEquals(3, Host.canvas.images.length);
    }

    @Test
    public void noServerShowsFailureAndRetryFetches() throws Exception {
        // Binding port 0 and closing it yields a port that is most likely unused, so the request
        // fails: sub-state 3, screen 50, coins kept; once the real server is set, the left soft
        // key retries and takes the 1000 coins.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        useServer(url(port));
        int[] vars = buy(1000, -1, -1, false);
        waitFor(vars, 3);
        assertEquals(50, vars[7]);
        assertEquals(1000, Constants.values[41]);
        useServer(url(comics.getAddress().getPort()));
        Host.press(-6);
        waitFor(vars, 2);
        assertEquals(0, Constants.values[41]);
    }

    @Test
    public void cancelWhileConnectingReturnsToThePanel() throws Exception {
        // This socket listens but never answers, so the request stays on screen 49; back cancels
        // it, and the panel returns with netState[10] cleared and the coins kept.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        try {
            useServer(url(silent.getLocalPort()));
            int[] vars = buy(1000, -1, -1, false);
            Host.ticks(1);
            assertEquals(49, vars[7]);
            Host.press(-7);
            for (int i = 0; i < 50 && vars[0] != 22; i++) {
                Thread.sleep(20);
                Host.ticks(1);
            }
            assertEquals(22, vars[0]);
            assertEquals(0, Host.midlet.netState[10]);
            assertEquals(1000, Constants.values[41]);
        } finally {
            silent.close();
        }
    }

    @Test
    public void afterATimeoutTheLateAnswerIsDropped() throws Exception {
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // accept waits at most 3 s, so the test fails if no request arrives.
        silent.setSoTimeout(3000);
        try {
            useServer(url(silent.getLocalPort()));
            int[] vars = buy(1000, -1, -1, false);
            Host.ticks(1);
            Socket first = silent.accept();
            // 50 s have passed since request 10 went out: the failure screen. Retry sends it again.
            Host.midlet.netState[8] = (int) ((System.currentTimeMillis() - 50001) & 0x7FFFFFFF);
            Host.ticks(1);
            assertEquals(50, vars[7]);
            Host.press(-6);
            Socket second = silent.accept();
            // The first request is answered now; it must not pass for the second one.
            OutputStream out = first.getOutputStream();
            // The first connection gets a full reply only after the retry has sent the second;
            // fetch checks its sequence against requestId, so this body is dropped and request 10
            // stays busy on screen 49.
            out.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nOK".getBytes("US-ASCII"));
            out.flush();
            first.close();
            for (int i = 0; i < 10; i++) {
                Thread.sleep(20);
                Host.ticks(1);
            }
            assertEquals(49, vars[7]);
            assertEquals(10, Host.midlet.netState[2]);
            assertEquals(1, Host.midlet.netState[1]);
            second.close();
        } finally {
            silent.close();
        }
    }

    @Test
    public void emptyOrTruncatedBodyIsAFailure() throws Exception {
        // An empty body, then a comic whose one image of 100 bytes holds 3.
        final byte[][] bodies = { {}, { 0, 1, 1, 0, 0, 0, 0, 0, 100, 1, 2, 3 } };
        // which[0] chooses the body the handler sends and also counts the loop, so each round
        // serves the next body.
        final int[] which = new int[1];
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            byte[] body = bodies[which[0]];
            // A length of -1 tells HttpServer that no body follows, which covers the empty case.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            useServer(url(broken.getAddress().getPort()));
            for (which[0] = 0; which[0] < bodies.length; which[0]++) {
                int[] vars = buy(1000, -1, -1, false);
                waitFor(vars, 3);
                // Each bad body ends on the failure screen with the coins untouched.
                assertEquals(50, vars[7]);
                assertEquals(1000, Constants.values[41]);
            }
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void linkYesOpensTheUrlAndExits() throws Exception {
        // The host's side of platformRequest and notifyDestroyed is recorded instead of done, so
        // the MIDlet stays up for the other tests.
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        final StringBuffer done = new StringBuffer();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        done.append(args[0]).append(' ');
                        return Boolean.FALSE;
                    } else if (method.getName().equals("notifyDestroyed")) {
                        done.append("exit");
                        return null;
                    }
                    return method.invoke(host, args);
                }));
        try {
            // State 10 holds the main menu; openLink shows screen 58, and up then fire choose Yes,
            // which asks the platform to open Link-URL and then exits.
            Host.canvas.changeState(0, 10);
            Host.ticks(1);
            Host.midlet.openLink();
            int[] vars = Host.vars();
            assertEquals(58, vars[7]);
            Host.press(Host.canvas.getKeyCode(javax.microedition.lcdui.Canvas.UP));
            Host.press(Host.fire());
            assertEquals("http://localhost:8080/games exit", done.toString());
        } finally {
            MIDletBridge.setMicroEmulator(host);
        }
    }
}
