/*
 * Tests the path by which HTTP requests named by opcode are carried out in Java, both through the
 * two MSJavaCppBridge entry points and directly through TTNetHttpClient. setUp loads the native
 * library, initializes the invoker helper and context holder, and starts a loopback HttpServer
 * whose handler echoes each request's method, Cookie header and body as the response body and
 * records it in requests. Each result is an Object[] of status code and body that assertResponse
 * checks, and the METASEC log lines are checked as well. A fresh server and base URL are made
 * before each test and stopped after it.
 */
package com.bytedance.mobsec.matrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.util.Log;

import com.bytedance.mobsec.matrix.net.TTNetHttpClient;
import com.bytedance.mobsec.matrix.relinker.ReLinker;
import com.bytedance.mobsec.matrix.utils.CompChecker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HttpBridgeTest {
    /**
     * Opcodes for the three transfers; 196612, the next value after DOWNLOAD, is the unknown
     * opcode in bridgeBranches.
     */
    private static final int POST = 196609, GET = 196610, DOWNLOAD = 196611;
    /**
     * Filled by the server handler, one echo string per request handled; bridgeBranches counts it
     * to prove which calls reached the network.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        ReLinker.loadLibrary(app, "cpsdk");
        MSMatrixJavaInvokerHelper.init();
        MSContextHolder.get().setContext(app);
        // Port 0 lets the OS pick a free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // echoes the method, cookie and body; /missing answers 404 with a body, /cut stops partway
        server.createContext("/", exchange -> {
            // getFirst gives null when no Cookie is sent, so the echo reads "GET null " for the
            // bridge download and "GET sessionid=null " for the client download.
            String request = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Cookie")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(request);
            byte[] body = request.getBytes(StandardCharsets.UTF_8);
            // Every response carries this log id, which shows up in the clients' log lines as
            // "logId:log-1 rc:200".
            exchange.getResponseHeaders().add("X-TT-LogId", "log-1");
            if (exchange.getRequestURI().getPath().equals("/cut")) {
                // Length 0 selects chunked encoding; after the echo is written the handler throws,
                // so the exchange ends before the final chunk and callers see a broken transfer
                // that the tests expect as code -1.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body);
                exchange.getResponseBody().flush();
                throw new IOException("cut short");
            }
            // All other paths get an exact Content-Length; only /missing changes the status, to
            // 404.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void nativeCallsReachSystemHttpClient() throws Exception {
        // POST takes an Object[] of body bytes and session id; the id arrives as the cookie
        // sessionid=s1 and the body comes back in the echo.
        assertResponse("200", "POST sessionid=s1 hi",
                MSJavaCppBridge.invokeCppFun(POST, 0, 0, base, new Object[] {"hi".getBytes(), "s1"}));
        // GET takes only the session id and sends no body, hence the trailing space in the echo.
        assertResponse("200", "GET sessionid=s2 ", MSJavaCppBridge.invokeCppFun(GET, 0, 0, base, "s2"));
        File file = new File(app.getCacheDir(), "download");
        // Download takes a file path and returns the code with a null body; the echo goes into the
        // file, and no cookie is sent.
        assertResponse("200", null, MSJavaCppBridge.invokeCppFun(DOWNLOAD, 0, 0, base, file.getPath()));
        assertEquals("GET null ", Files.readString(file.toPath()));
        // The lines are joined so that a failing assertTrue prints the whole log as its message.
        String log = ShadowLog.getLogsForTag("METASEC").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        assertTrue(log, log.contains("net begin url:" + base) && log.contains("net success url:" + base + " logId:log-1 rc:200"));
    }

    @Test
    public void bridgeBranches() throws Throwable {
        // Through invokeJavaFun a 404 comes back with a null body, whereas TTNetHttpClient returns
        // the echoed body for the same status.
        assertResponse("404", null, MSJavaCppBridge.invokeJavaFun(GET, 0, 0, base + "missing", "s"));
        // Nothing is expected to listen on port 1, so the connection fails and the code is -1 with
        // no body.
        assertResponse("-1", null, MSJavaCppBridge.invokeJavaFun(GET, 0, 0, "http://127.0.0.1:1/", "s"));
        String file = new File(app.getCacheDir(), "cut").getPath();
        assertResponse("-1", null, MSJavaCppBridge.invokeJavaFun(DOWNLOAD, 0, 0, base + "cut", file));
        assertTrue(ShadowLog.getLogsForTag("METASEC").stream().anyMatch(l -> l.msg.startsWith("net fail url:http://127.0.0.1:1/")));
        // unknown opcodes go to the base invoker, unknown groups to none
        assertNull(MSJavaCppBridge.invokeJavaFun(196612, 0, 0, base, "s"));
        assertNull(MSJavaCppBridge.invokeJavaFun(0x40001, 0, 0, base, "s"));
        // Once INTERNET is denied the call returns null, and the request count below shows that
        // nothing was sent.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        assertNull(MSJavaCppBridge.invokeJavaFun(GET, 0, 0, base, "s"));
        // A null context also makes the call return null before any request.
        MSContextHolder.get().setContext(null);
        assertNull(MSJavaCppBridge.invokeJavaFun(GET, 0, 0, base, "s"));
        // The two requests are the 404 call and the /cut call; none of the other calls in this
        // test reached the server.
        assertEquals(2, requests.size());
    }

    @Test
    public void ttnetClientDoesTheTransfers() throws Throwable {
        // The client is called directly here, with the same opcodes and arguments that the bridge
        // takes.
        TTNetHttpClient client = new TTNetHttpClient();
        assertResponse("200", "POST sessionid=s1 hi", client.invoke(POST, 0, 0, base, new Object[] {"hi".getBytes(), "s1"}));
        assertResponse("404", "GET sessionid=s2 ", client.invoke(GET, 0, 0, base + "missing", "s2"));
        File file = new File(app.getCacheDir(), "ttnet");
        assertResponse("200", null, client.invoke(DOWNLOAD, 0, 0, base, file.getPath()));
        // The download path argument carries no session id, yet the client still sends a cookie,
        // with the value sessionid=null.
        assertEquals("GET sessionid=null ", Files.readString(file.toPath()));
        assertTrue(ShadowLog.getLogsForTag("METASEC").stream().anyMatch(l -> l.msg.contains("logId:log-1 rc:404")));
        assertResponse("-1", null, client.invoke(GET, 0, 0, "http://127.0.0.1:1/", "s"));
        // The truncated /cut transfer gives -1 even though the same file already holds a completed
        // download.
        assertResponse("-1", null, client.invoke(DOWNLOAD, 0, 0, base + "cut", file.getPath()));
    }

    @Test
    public void compCheckerFindsNoMarkerClasses() {
        assertFalse(CompChecker.hasTTNet());
        assertFalse(CompChecker.hasSlardar());
    }

    /**
     * A result is an Object[] holding the status code as a String and the body as byte[] or null;
     * assertArrayEquals treats two nulls as equal, so a null expected body asserts that no body
     * was returned.
     */
    private static void assertResponse(String code, String body, Object result) {
        Object[] response = (Object[]) result;
        assertEquals(code, response[0]);
        assertArrayEquals(body == null ? null : body.getBytes(StandardCharsets.UTF_8), (byte[]) response[1]);
    }
}
