/*
 * Stand-in for the game's comics server; see the class comment.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's comics server, which is not part of this project: a small HTTP server
 * on localhost (plain Java SE) for SnoopyRedBaron.sendRequest, whose query is id=N&p0=..&p1=..
 * Request 10 gets "OK". Request 9 (new comic) gets the comic after p1, the highest id the game
 * has (1 first); request 8 (last comic) gets comic p0 again. A comic is the body GameView parses:
 * u16 comic id, u8 image count, u16 value (0), then per image a u32 length and a PNG that this
 * class draws (a panel with the comic and panel numbers). Anything else gets 404.
 * Start: java -cp target/classes ComicServer PORT
 */
public final class ComicServer implements HttpHandler {
    private static final int PANELS = 3;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Comics stand-in on http://localhost:" + args[0] + "/");
    }

    /** Starts the server on localhost:port (0 takes a free port). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new ComicServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = null;
        try {
            body = answer(exchange.getRequestURI().getRawQuery());
        } catch (RuntimeException e) {
            // a bad query: 404
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static byte[] answer(String query) throws IOException {
        int id = param(query, "id");
        int comic;
        if (id == 10) {
            return "OK".getBytes("US-ASCII");
        } else if (id == 9) {
            comic = Math.max(param(query, "p1"), 0) + 1;
        } else if (id == 8 && param(query, "p0") >= 0) {
            comic = param(query, "p0");
        } else {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(comic);
        out.writeByte(PANELS);
        out.writeShort(0);
        for (int i = 0; i < PANELS; i++) {
            byte[] png = panel(comic, i);
            out.writeInt(png.length);
            out.write(png);
        }
        return bytes.toByteArray();
    }

    private static int param(String query, String name) {
        String tag = name + "=";
        int at = ("&" + query).indexOf("&" + tag);
        if (at < 0) {
            throw new IllegalArgumentException(name);
        }
        int end = query.indexOf('&', at);
        return Integer.parseInt(query.substring(at + tag.length(), end < 0 ? query.length() : end));
    }

    /** Panel i of a comic: 96 x 120, a frame, the comic number, a sky and a hill, "i+1/3". */
    private static byte[] panel(int comic, int i) throws IOException {
        BufferedImage image = new BufferedImage(96, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x9CD3F0));
        g.fillRect(0, 0, 96, 120);
        g.setColor(new Color(0x4C9A2A));
        g.fillOval(-20 + 30 * i, 80, 100, 80);
        g.setColor(Color.WHITE);
        g.fillRect(4, 4, 88, 22);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, 95, 119);
        g.drawRect(4, 4, 87, 21);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        g.drawString("Comic " + comic, 10, 20);
        g.drawString((i + 1) + "/" + PANELS, 60, 112);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
