import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the canvas and the front end, and talks to the comics server whose URL the
 * JAD property Comics-URL gives.
 */
public class SnoopyRedBaron extends MIDlet implements Runnable {
    /** [1] status (1 busy, 3 ready, 4 failed, 5 aborted), [2] request id, [8] GameView's start time, [10] cancel. */
    public int[] netState = new int[11];
    public int requestId;
    public int responseId;
    public String linkUrl;

    private Constants canvas;
    private String serverUrl;
    /** The connection of the request in flight. */
    private HttpConnection connection;
    private byte[] response;

    protected void startApp() {
        if (canvas != null) {
            if (canvas.getCurrent() != null) {
                canvas.getCurrent().resume();
            }
            canvas.start();
            return;
        }
        serverUrl = getAppProperty("Comics-URL");
        linkUrl = getAppProperty("Link-URL");
        canvas = new Constants(this);
        canvas.onlineEnabled = serverUrl != null;
        canvas.linkEnabled = linkUrl != null;
        SoundPlayer.setMidlet(this);
        canvas.loadRecord("redGMD");
        canvas.loadRecord("redSTA");
        Resources.loadStrings(getClass());
        Resources.loadFonts(1);
        String[] names = new String[24];
        for (int i = 0; i < names.length; i++) {
            names[i] = "snd" + i;
        }
        SoundPlayer.loadSounds(names, 0);
        SoundPlayer.setSoundEnabled(true);
        Constants.applySettings();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.changeState(0, 0);
        canvas.start();
    }

    /** While paused the tick stops, so no game time passes. */
    protected void pauseApp() {
        if (canvas != null) {
            canvas.stop();
            if (canvas.getCurrent() != null) {
                canvas.getCurrent().pause();
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
        SoundPlayer.stopAll();
        notifyDestroyed();
    }

    /** The main menu's link item: the confirmation screen, whose Yes opens linkUrl. */
    public void openLink() {
        ((GameView) canvas.getCurrent()).setScreen(58, false);
    }

    /**
     * Sends request id to the server, with id and params in the query, in a thread of its own.
     * A second thread turns a cancel (netState[10]) into closing the request and status 5.
     */
    public synchronized void sendRequest(int id, String[] params) {
        StringBuffer b = new StringBuffer(serverUrl).append(serverUrl.indexOf('?') < 0 ? '?' : '&').append("id=").append(id);
        for (int i = 0; params != null && i < params.length; i++) {
            b.append("&p").append(i).append('=').append(params[i]);
        }
        closeRequest();
        response = null;
        netState[2] = id;
        netState[1] = 1;
        final int seq = ++requestId;
        final String address = b.toString();
        new Thread() {
            public void run() {
                fetch(seq, address);
            }
        }.start();
        new Thread(this).start();
    }

    /** Runs request seq: its body becomes the response (status 3), or it fails (status 4). */
    private void fetch(int seq, String address) {
        HttpConnection c = null;
        byte[] body = null;
        try {
            c = (HttpConnection) Connector.open(address);
            synchronized (this) {
                // A request closed or replaced meanwhile is not carried on.
                if (seq != requestId || netState[1] != 1) {
                    throw new Exception();
                }
                connection = c;
            }
            if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                body = Resources.readAll(c.openInputStream());
            }
        } catch (Exception e) {
            body = null;
        }
        synchronized (this) {
            close(c);
            if (connection == c) {
                connection = null;
            }
            // Only the last request sent, still running, gives the status and the response.
            if (seq == requestId && netState[1] == 1) {
                response = body;
                responseId = seq;
                netState[1] = body != null ? 3 : 4;
            }
        }
    }

    /** While a request runs: a cancel closes it and sets status 5. */
    public void run() {
        while (true) {
            synchronized (this) {
                if (netState[1] != 1) {
                    return;
                }
                if (netState[10] != 0) {
                    closeRequest();
                    netState[1] = 5;
                    return;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The body of the last response, once; null when there is none. */
    public synchronized Object getResponse() {
        byte[] body = response;
        response = null;
        return body;
    }

    /** Closes the connection of the request in flight, which then ends as failed. */
    public synchronized void closeRequest() {
        close(connection);
        connection = null;
    }

    private static void close(HttpConnection c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            // closed already
        }
    }

    /** Forgets any request in flight, its response and a cancel, before a new exchange. */
    public synchronized void resetConnection(boolean clear) {
        closeRequest();
        requestId++;
        response = null;
        netState[1] = 0;
        netState[2] = 0;
        netState[10] = 0;
    }
}
