/*
 * Drives the portal SDK against a local HttpServer. startUp boots the game in the emulator with
 * PortalUrl and PortalProxy both pointing at that server. Each test sets answers, calls a
 * GameController entry, then reads what reached the server from requests and checks the page, the
 * result or the listener count. The harness and server are static and live for the whole class.
 * reset restores the static settings that tests change, and told starts at 0 in each test
 * instance.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.EmulatorHarness;
import unnamed.JJSeedKuba;
import unnamed.ResultListener;

/**
 * Rules of the portal SDK that the portal jobs rest on: T9 entry, entity decoding, what a form
 * posts, and how HttpCommunicator's failures, proxy fallback and redirects reach the SDK's screen.
 * The game runs in the emulator only to give the SDK its display and MIDlet.
 */
public class PortalSdkTest {
    private static EmulatorHarness h;
    private static HttpServer server;
    /**
     * Filled by handle on the server's threads and drained by nextRequest on the test thread,
     * hence a blocking queue.
     */
    private static final BlockingQueue<Map<String, String>> requests = new LinkedBlockingQueue<Map<String, String>>();
    /**
     * Path to {status, body or Location}; a test fills it before making the request it expects,
     * and handle only reads it.
     */
    private static final Map<String, String[]> answers = new HashMap<String, String[]>();

    /**
     * JUnit makes a new instance for each test, so each test starts counting onResult calls from
     * 0.
     */
    private final AtomicInteger told = new AtomicInteger();
    private final ResultListener listener = new ResultListener() {
        public void onResult() {
            told.incrementAndGet();
        }
    };

    @BeforeClass
    public static void startUp() throws IOException {
        // Port 0 lets the system pick a free port; base() and the proxy address read it back with
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", PortalSdkTest::handle);
        server.start();
        // The proxy is the same server, so a request that fails direct and retries through the
        // proxy still lands in requests, carrying the first host in X-Online-Host.
        h = new EmulatorHarness(JJSeedKuba.class).property("PortalUrl", base())
                .property("PortalProxy", "127.0.0.1:" + server.getAddress().getPort()).start();
        // NetUtil.font is set by loadResources, which also reads both properties, so after this
        // wait the URLs above are in effect.
        h.waitUntil("SDK set up by the game", 10000, () -> GameController.display != null && NetUtil.font != null);
    }

    @AfterClass
    public static void tearDown() {
        h.stop();
        server.stop(0);
    }

    @Before
    public void reset() {
        requests.clear();
        answers.clear();
        // A test that falls back to the proxy leaves useProxy true; without clearing it the next
        // test would start in proxy mode.
        HttpCommunicator.useProxy = false;
        // Failure tests point the proxy and portal at a dead port; these two lines put back the
        // live server.
        HttpCommunicator.proxyAddress = "127.0.0.1:" + server.getAddress().getPort();
        GameScreen.portalUrl = base();
    }

    /**
     * Answer keys are this root's path plus a page, such as /portal/start.
     */
    private static String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/portal";
    }

    // answers[path] = {status, body or Location}; records method, path, parameters and headers
    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> r = new HashMap<String, String>();
        r.put("METHOD", ex.getRequestMethod());
        r.put("PATH", ex.getRequestURI().getPath());
        // Only these headers are kept: X-Online-Host shows the proxy fallback, and screen the
        // display size (240x320 in the form test).
        for (String name : new String[] { "X-Online-Host", "Q-UA", "screen" }) {
            r.put(name, ex.getRequestHeaders().getFirst(name));
        }
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(readAll(ex), "UTF-8");
        // Query and body go into one map, so a GET parameter and a POST field look alike to the
        // tests; a name in both keeps the body's value.
        for (String form : new String[] { query, body }) {
            if (form == null || form.isEmpty()) continue;
            for (String pair : form.split("&")) {
                // Split at the first '=', so a value may itself hold '='.
                int eq = pair.indexOf('=');
                r.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        requests.add(r);
        String[] a = answers.get(r.get("PATH"));
        // Paths with no answer get 404 "no"; the error test relies on this for /portal/goods.
        if (a == null) a = new String[] { "404", "no" };
        int status = Integer.parseInt(a[0]);
        if (status == 302) ex.getResponseHeaders().set("Location", a[1]);
        // A 302 carries its target in Location and has no body.
        byte[] out = status == 302 ? new byte[0] : a[1].getBytes("UTF-8");
        // Length -1 tells HttpServer there is no body; 0 would mean a chunked body.
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /**
     * Reads the body until read stops returning bytes.
     */
    private static byte[] readAll(HttpExchange ex) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = ex.getRequestBody().read(b)) > 0) out.write(b, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> nextRequest() throws InterruptedException {
        // A ten-second wait per request, so a request that never comes fails the test instead of
        // hanging it.
        Map<String, String> r = requests.poll(10, TimeUnit.SECONDS);
        if (r == null) throw new AssertionError("no request reached the server");
        return r;
    }

    /**
     * Binds a port and frees it at once; nothing listens there afterwards, which gives the failure
     * tests a dead address.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void unescapeHtmlDecodesEntitiesNumbersAndCollapsesWhitespace() {
        // &LT; decodes like &lt;, and &nbsp; becomes a plain space.
        assertEquals("a & b <c> 'd' \"e\" f", T9TextInput.unescapeHtml("a &amp; b &LT;c&gt; &apos;d&apos; &quot;e&quot;&nbsp;f"));
        // Decimal 65, hex &#x41 and octal &#o101 are one value, so each gives 'A'.
        assertEquals("AAA", T9TextInput.unescapeHtml("&#65;&#x41;&#o101;"));
        // Literal runs of CR, LF, tab and space collapse to one space, while &#10; in the next
        // line still yields a real newline.
        assertEquals("a b c", T9TextInput.unescapeHtml("a \r\n\t b\n c"));
        assertEquals("line\nnext", T9TextInput.unescapeHtml("line&#10;next"));
        assertEquals("unknown &foo; stays", "&foo;", T9TextInput.unescapeHtml("&foo;"));
        assertEquals("cut short at the end", "x &am", T9TextInput.unescapeHtml("x &am"));
        // 70000 is above 65535, so it cannot fit one Java char.
        assertEquals("out of range is dropped", "ab", T9TextInput.unescapeHtml("a&#70000;b"));
        assertEquals("a bare &# stays and the text goes on", "a&#;b", T9TextInput.unescapeHtml("a&#;b"));
        assertNull(T9TextInput.unescapeHtml(null));
    }

    @Test
    public void t9MultiTapCyclesLettersAndCommitsOnAnotherKeyOrTimeout() {
        GameScreen gs = new GameScreen(240, 320, GameController.display);
        InputField field = new InputField(0, 0, (byte) 1, 0, 0, gs);
        field.width = 200;
        field.setText("");
        // The 8 is the length limit that the "full at 8" step checks.
        T9TextInput t9 = new T9TextInput(0, 8);
        t9.handleKey('2', 0, field);
        // Two presses of '2' select 'b', which stays pending.
        t9.handleKey('2', 0, field);
        assertEquals("a letter waits while the key may be pressed again", "", field.rawText);
        t9.handleKey('3', 0, field);
        assertEquals("another key commits it", "b", field.rawText);
        // Sixteen ticks run out the countdown, so 'd' (from '3' pressed once) is committed without
        // another key.
        for (int i = 0; i < 16; ++i) t9.tick(field);
        assertEquals("the countdown commits it", "bd", field.rawText);
        // GameScreen.inputText follows the field's text after each commit.
        assertEquals(field.rawText, GameScreen.inputText);
        for (int i = 0; i < 5; ++i) t9.handleKey('2', 0, field);  // a b c 2 a
        // FIRE commits the pending 'a' at once.
        t9.handleKey(-5, Canvas.FIRE, field);
        assertEquals("bda", field.rawText);
        t9.handleKey('#', 0, field);  // upper case
        t9.handleKey('4', Canvas.LEFT, field);  // '4' types, though it is also LEFT
        for (int i = 0; i < 16; ++i) t9.tick(field);
        t9.handleKey('#', 0, field);  // digits
        t9.handleKey('7', 0, field);
        assertEquals("bdaG7", field.rawText);
        // A non-digit key code mapped to LEFT deletes one character.
        t9.handleKey(-3, Canvas.LEFT, field);
        assertEquals("LEFT deletes", "bdaG", field.rawText);
        t9.handleKey('*', 0, field);  // symbol panel
        // RIGHT moves to the next symbol and FIRE picks it, giving '#'.
        t9.handleKey(-4, Canvas.RIGHT, field);
        t9.handleKey(-5, Canvas.FIRE, field);
        assertEquals("bdaG#", field.rawText);
        // In digit mode each '1' types at once, reaching 8 characters; the '2' after them is
        // ignored.
        t9.handleKey('1', 0, field);
        t9.handleKey('1', 0, field);
        t9.handleKey('1', 0, field);
        assertEquals("full at 8", "bdaG#111", field.rawText);
        t9.handleKey('2', 0, field);
        assertEquals("bdaG#111", field.rawText);
    }

    @Test
    public void formButtonPostsItsOwnGroupsFieldsWithTheIdsAndAPasswordAsHex() throws Exception {
        // The number after F is the group: 1 for user, pin and the button, 2 for other. Only pin's
        // second number differs, and pin is the field sent as hex.
        answers.put("/portal/start", new String[] { "200", "H|Form\nF|1|0|10|user|ann\nF|1|2|10|pin|ab\nF|2|0|10|other|x\nB|1|/submit|Go\n" });
        answers.put("/portal/submit", new String[] { "200", "R|0|done\n" });
        GameController.startGame();
        Map<String, String> start = nextRequest();
        assertEquals("GET", start.get("METHOD"));
        assertEquals("240x320", start.get("screen"));
        h.waitUntil("form page", 10000, () -> PortalView.pageShown() && "Form".equals(PortalView.title()));
        // Focus 3 is the button, because the three fields come before it.
        for (int i = 0; i < 3; ++i) h.key(EmulatorHarness.DOWN);
        h.waitUntil("button focused", 3000, () -> PortalView.focus() == 3);
        h.key(EmulatorHarness.FIRE);
        Map<String, String> post = nextRequest();
        assertEquals("POST", post.get("METHOD"));
        assertEquals("/portal/submit", post.get("PATH"));
        assertEquals("ann", post.get("user"));
        // ByteEncoder sends 'a' (0x61) and 'b' (0x62) as "6162".
        assertEquals("6162", post.get("pin"));
        assertFalse("a field of another group stays", post.containsKey("other"));
        // cid and appid come from the table that NetUtil.loadResources returns, which
        // GameController.init fills.
        assertTrue("the ids kept by init go along", post.containsKey("cid") && post.containsKey("appid"));
        h.waitUntil("display back to the game", 10000, () -> h.current() instanceof unnamed.GameScreen);
        // "R|0|done" gives the code 0 and the text "done".
        assertArrayEquals(new String[] { "0", "done" }, GameController.pollResult());
    }

    @Test
    public void aNewSdkScreenEndsTheLoopOfTheOneBeforeAndLeavingEndsItsOwn() {
        // The same page opens five times, each new SDK screen over the last, so each must end the
        // loop of the one before.
        answers.put("/portal/start", new String[] { "200", "H|One\nT||||text\n" });
        for (int i = 0; i < 5; ++i) {  // the same page opened again over itself
            GameController.startGame();
            h.waitUntil("page", 10000, () -> PortalView.pageShown() && "One".equals(PortalView.title()));
        }
        h.waitUntil("one loop runs", 10000, () -> loops() == 1);
        // SOFT_RIGHT leaves the page and returns the display to the game.
        h.key(EmulatorHarness.SOFT_RIGHT);
        h.waitUntil("display back to the game", 10000, () -> h.current() instanceof unnamed.GameScreen);
        h.waitUntil("no loop left", 10000, () -> loops() == 0);
    }

    /**
     * Counts stack frames of GameCanvas.run over all threads, which is one per running page loop.
     */
    private static int loops() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals(GameCanvas.class.getName()) && e.getMethodName().equals("run")) ++n;
            }
        }
        return n;
    }

    @Test
    public void failedDirectRequestGoesThroughTheProxyAndRedirectsAreFollowed() throws Exception {
        // The direct request fails on the dead port, so the first request the server sees is the
        // proxied one, naming the dead host in X-Online-Host.
        int dead = freePort();
        GameScreen.portalUrl = "http://127.0.0.1:" + dead + "/portal";
        // The rank page redirects to an absolute URL on the live server. Its "R|0|5|x|#|" gives
        // the code "0", and the rest stays whole as the text "5|x|#|".
        answers.put("/portal/rank", new String[] { "302", base() + "/moved" });
        answers.put("/portal/moved", new String[] { "200", "R|0|5|x|#|\n" });
        GameController.showRanking(0, 0, listener);
        Map<String, String> first = nextRequest();
        assertEquals("the host goes in X-Online-Host", "127.0.0.1:" + dead, first.get("X-Online-Host"));
        assertEquals("/portal/moved", nextRequest().get("PATH"));
        h.waitUntil("listener told", 10000, () -> told.get() == 1);
        assertArrayEquals(new String[] { "0", "5|x|#|" }, GameController.pollResult());
        assertTrue("the proxy mode that worked is kept", HttpCommunicator.useProxy);
    }

    @Test
    public void httpErrorGoesToTheGameAsAResultButAFailedRankingOrUploadGivesNone() throws Exception {
        // Nothing answers /portal/goods, so handle returns 404, which reaches the game as {"404",
        // "Response code: 404..."} and tells the listener.
        GameController.showDialog("7", "10", 0, 0, listener);
        assertEquals("/portal/goods", nextRequest().get("PATH"));
        h.waitUntil("listener told", 10000, () -> told.get() == 1);
        assertEquals("404", GameController.pollResult()[0]);
        assertTrue(GameController.pollResult()[1], GameController.pollResult()[1].startsWith("Response code: 404"));
        h.waitUntil("display back to the game", 10000, () -> h.current() instanceof unnamed.GameScreen);

        answers.put("/portal/score", new String[] { "200", "R|1|refused\n" });
        // The reply's R|1 is an error result, and an upload ends without telling the listener.
        GameController.submitScore("10", "", "", "", 0, 0, listener);
        HttpCommunicator upload = communicator();
        assertEquals("/portal/score", nextRequest().get("PATH"));
        h.waitUntil("upload ended", 10000, () -> upload.closed);
        assertEquals("an error result of an upload: not told", 1, told.get());

        // Both the portal and the proxy are now dead, so the request fails both ways, the count
        // stays 1 and the code is "-1".
        int dead = freePort();
        GameScreen.portalUrl = "http://127.0.0.1:" + dead + "/portal";
        HttpCommunicator.proxyAddress = "127.0.0.1:" + dead;
        GameController.showRanking(0, 0, listener);
        HttpCommunicator queue = communicator();
        h.waitUntil("request ended", 10000, () -> queue.closed);
        assertEquals("not told: the game's own time-out shows", 1, told.get());
        assertEquals("-1", GameController.pollResult()[0]);
    }

    /**
     * communicator is a private static of GameScreen, so it is read with get(null) once made
     * accessible.
     */
    private static HttpCommunicator communicator() throws ReflectiveOperationException {
        Field f = GameScreen.class.getDeclaredField("communicator");
        f.setAccessible(true);
        return (HttpCommunicator) f.get(null);
    }
}
