import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the canvas and the front end, and talks to the comics server whose URL the
 * JAD property Comics-URL gives.
 */
public class SnoopyRedBaron extends MIDlet implements Runnable {
    /** [1] status (1 busy, 3 ready, 4 failed, 5 aborted), [2] request id, [8] start time, [10] cancel. */
    public int[] netState = new int[11];
    public int requestId;
    public int responseId;
    public String linkUrl;

    private Constants canvas;
    private String serverUrl;
    private String url;
    private HttpConnection connection;
    private byte[] response;

    protected void startApp() {
        if (canvas != null) {
            if (canvas.getCurrent() != null) {
                canvas.getCurrent().resume();
            }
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

    protected void pauseApp() {
        if (canvas != null && canvas.getCurrent() != null) {
            canvas.getCurrent().pause();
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

    /** Sends request id with its parameters in the query, in a thread of its own. */
    public synchronized void sendRequest(int id, String[] params) {
        StringBuffer b = new StringBuffer(serverUrl).append(serverUrl.indexOf('?') < 0 ? '?' : '&').append("id=").append(id);
        for (int i = 0; params != null && i < params.length; i++) {
            b.append("&p").append(i).append('=').append(params[i]);
        }
        url = b.toString();
        response = null;
        requestId++;
        netState[2] = id;
        netState[1] = 1;
        new Thread(this).start();
    }

    public void run() {
        int seq = requestId;
        try {
            connection = (HttpConnection) Connector.open(url);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception();
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0 && netState[10] == 0) {
                out.write(buf, 0, n);
            }
            in.close();
            closeRequest();
            synchronized (this) {
                if (seq == requestId) {
                    response = out.toByteArray();
                    responseId = seq;
                    netState[1] = netState[10] != 0 ? 5 : 3;
                }
            }
        } catch (Exception e) {
            closeRequest();
            if (seq == requestId) {
                netState[1] = netState[10] != 0 ? 5 : 4;
            }
        }
    }

    /** The body of the last response, once; null when there is none. */
    public synchronized Object getResponse() {
        byte[] body = response;
        response = null;
        return body;
    }

    public void closeRequest() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            // closed already
        }
        connection = null;
    }

    /** Forgets any request in flight and its response. */
    public synchronized void resetConnection(boolean clear) {
        closeRequest();
        requestId++;
        response = null;
        netState[1] = 0;
        netState[2] = 0;
    }
}
