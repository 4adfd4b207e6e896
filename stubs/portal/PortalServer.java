/*
 * Stand-in for the online portal's server, which cannot be had: the start and award pages, score
 * upload, ranking and portal-currency billing that the SDK's app.core.GameScreen asks for, in the
 * page format of README ("Portal page format"). It listens on 127.0.0.1 only and keeps its scores
 * in memory. Billing always answers unpaid.
 *
 * Start: java -cp target/classes portal.PortalServer [port]   (default port 8765)
 */
package portal;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HttpServer with one context on "/" hands each request to handle, which merges the
 * query-string and body form parameters (the body is parsed second, so it wins on equal keys) and
 * routes on the last path segment through answer. answer is synchronized, so the shared score list
 * and nickname change under one lock. A name it does not know gives null, sent as a 404 "not
 * found"; every other reply goes out as UTF-8 plain text with status 200. An upload appends to
 * scores and reports its rank from sorted(), which puts the best first; "rank" sends at most
 * RANK_SIZE entries. The badge PNG is drawn once in the constructor and sent hex-encoded on the
 * start and award pages.
 */
public final class PortalServer {
    /** Ranking lines sent at most. */
    private static final int RANK_SIZE = 10;

    private final HttpServer server;
    private final List<String[]> scores = new ArrayList<String[]>();
    private String nickname = "guest";
    private final String imageHex;

    private PortalServer(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        imageHex = hex(badge());
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port, see port()). */
    public static PortalServer start(final int port) throws IOException {
        final PortalServer portal = new PortalServer(port);
        portal.server.start();
        return portal;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        final PortalServer portal = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("portal stand-in on http://127.0.0.1:" + portal.port() + "/portal");
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(readAll(exchange.getRequestBody()), "UTF-8"), params);
        final String page = answer(path.substring(path.lastIndexOf('/') + 1), params);
        System.out.println(exchange.getRequestMethod() + " " + path + " " + params + (page == null ? " -> 404" : ""));
        final byte[] body = (page == null ? "not found" : page).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized String answer(final String name, final Map<String, String> params) {
        if (name.equals("start")) {
            return "H|在线挑战\n"
                    + "T|1|2||" + escape("欢迎, " + nickname + "!") + "\n"
                    + "P|" + imageHex + "\n"
                    + "I|1|2||\n"
                    + "T||||已上传成绩 " + scores.size() + " 个\n"
                    + "L||||/award|更多挑战\n"
                    + form();
        }
        if (name.equals("award")) {
            final int best = scores.isEmpty() ? 0 : Integer.parseInt(sorted().get(0)[0]);
            return "H|更多挑战\n"
                    + "T||||最高分: " + best + "\n"
                    + "P|" + imageHex + "\n"
                    + "I|1|2||/start\n"
                    + "L||||/start|返回挑战首页\n"
                    + form();
        }
        if (name.equals("nick")) {
            final String nick = clean(value(params, "nick"));
            if (nick.length() > 0) {
                nickname = nick;
            }
            return "H|在线挑战\n"
                    + "T||||" + escape("昵称: " + nickname) + "\n"
                    + "L||||/start|返回挑战首页\n";
        }
        if (name.equals("rank")) {
            if (scores.isEmpty()) {
                return "R|0|null\n";
            }
            final StringBuilder list = new StringBuilder();
            final List<String[]> ranked = sorted();
            for (int i = 0; i < ranked.size() && i < RANK_SIZE; ++i) {
                list.append(ranked.get(i)[0]).append('|').append(ranked.get(i)[1]).append("|#|");
            }
            return "R|0|" + list + "\n";
        }
        if (name.equals("score")) {
            final int score;
            try {
                score = Integer.parseInt(value(params, "id1").trim());
            } catch (final NumberFormatException ex) {
                return "R|1|成绩无效\n";
            }
            final String given = clean(value(params, "id2"));
            final String[] entry = new String[] { String.valueOf(score), given.length() > 0 ? given : nickname };
            scores.add(entry);
            return "R|0|上传成功!*成绩: " + score + "*排名: 第" + (sorted().indexOf(entry) + 1) + "名\n";
        }
        if (name.equals("goods")) {
            final String goods = value(params, "goods");
            final String price = value(params, "price");
            return "H|点券支付\n"
                    + "T||||" + escape("商品: " + goods) + "\n"
                    + "T||||" + escape("价格: " + price + " 点") + "\n"
                    + "B|0|/pay?goods=" + encode(goods) + "&price=" + encode(price) + "|确认支付\n";
        }
        if (name.equals("pay")) {
            return "R|1|余额不足, 支付失败\n";
        }
        return null;
    }

    // the nickname form that both pages carry
    private String form() {
        return "T||||昵称:\n"
                + "F|1|0|12|nick|" + escape(nickname) + "\n"
                + "B|1|/nick|保存\n";
    }

    // best first; equal scores keep upload order
    private List<String[]> sorted() {
        final List<String[]> list = new ArrayList<String[]>(scores);
        list.sort((a, b) -> Integer.parseInt(b[0]) - Integer.parseInt(a[0]));
        return list;
    }

    private static String value(final Map<String, String> params, final String key) {
        final String value = params.get(key);
        return value == null ? "" : value;
    }

    // the rank list splits on '|' and "|#", so names carry neither
    private static String clean(final String name) {
        return name.replace('|', ' ').replace('#', ' ').trim();
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String encode(final String text) {
        try {
            return java.net.URLEncoder.encode(text, "UTF-8");
        } catch (final UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void parse(final String form, final Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (final String pair : form.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    // a small drawn badge for the pages' image
    private static byte[] badge() throws IOException {
        final BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1D4C8F));
        g.fillRect(0, 0, 48, 32);
        g.setColor(new Color(0xF0C419));
        g.fillOval(12, 4, 24, 24);
        g.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String hex(final byte[] data) {
        final StringBuilder sb = new StringBuilder();
        for (final byte b : data) {
            sb.append(String.format("%02x", b & 255));
        }
        return sb.toString();
    }
}
