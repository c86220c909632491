/*
 * Runs an NMWSLoader subclass against a JDK HttpServer on a free loopback port. Requests run on
 * the service executor, and the callback puts its error and response pair into a one-slot queue
 * that the test thread polls. The /echo context returns the method, the X-Test header and the
 * body, so a test can see what was sent. The /expired context answers 401 with the error headers
 * that the error class reads.
 */
package com.galdaro.nmcorekit;

import android.app.Application;

import org.robolectric.annotation.Config;

import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMURLRequest;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.galdaro.nmcorekit.libs.network.NMWSError;
import com.galdaro.nmcorekit.libs.network.NMWSLoader;
import com.lordetia.intouch.InTouchTestRunner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** NMWSLoader and NMURLConnection against a loopback HTTP server. */
@RunWith(InTouchTestRunner.class)
@Config(application = Application.class)
public class NMWSLoaderTest {

    /**
     * Uses the same tags as the app's WSError. /expired sends the names in mixed case, so the
     * match asserted below depends on header names being upper-cased on the way in.
     */
    public static class TestError extends NMWSError {
        public String getCodeTag() { return "X-ERROR-CODE"; }
        public String getMessageTag() { return "X-ERROR-MESSAGE"; }
        public String getDefaultErrorCode() { return "WS_COMMON_ERROR"; }
        public String getDefaultErrorMessage() { return "Something went wrong"; }
    }

    static class Loader extends NMWSLoader<TestError> {
        Loader() {
            super(TestError.class, NMExecutorManager.getServiceExecutor());
        }

        /**
         * Adds no token header, only the JSON content type; authMultipartRequest reuses this same
         * request.
         */
        public NMURLRequest authRequest(String url, NMURLRequest.HTTPMETHOD method, String body) {
            NMURLRequest request = new NMURLRequest(url);
            request.setHttpMethod(method);
            request.setValueForHeaderField("Content-Type", "application/json");
            return request;
        }

        public NMURLRequest authMultipartRequest(String url, NMURLRequest.HTTPMETHOD method, String body) {
            return authRequest(url, method, body);
        }
    }

    private HttpServer server;
    /**
     * Capacity 1: a second callback in the same test would make add throw on the executor thread.
     */
    private final BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);
    private final NMWSLoader.NMWSLoaderCallback<TestError> callback = (error, response) -> results.add(new Object[]{error, response});

    @Before
    public void startServer() throws IOException {
        // Initialised before each test, before any Loader asks for the service executor.
        NMExecutorManager.initializeInstance();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
                    + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            reply(exchange, 200, body);
        });
        server.createContext("/expired", exchange -> {
            exchange.getResponseHeaders().add("X-Error-Code", "AUTH_TOKEN_EXPIRED");
            exchange.getResponseHeaders().add("X-Error-Message", "Token expired");
            reply(exchange, 401, "{\"code\":\"AUTH_TOKEN_EXPIRED\"}");
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The exact byte length is sent as the response length, so the body is not chunked.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once and frees the port.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Object[] await() throws InterruptedException {
        // Waits up to 10 seconds, so a callback that never fires fails the test with "no answer"
        // instead of hanging it.
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        if (result == null) {
            throw new AssertionError("no answer");
        }
        return result;
    }

    @Test
    public void successStatusHasNoError() throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Test", "yes");
        new Loader().post(url("/echo"), "{\"a\":1}", headers, callback);
        Object[] result = await();
        TestError error = (TestError) result[0];
        NMURLResponse response = (NMURLResponse) result[1];
        assertFalse(error.hasError());
        assertEquals(200, response.getStatusCode());
        assertEquals("POST yes {\"a\":1}", response.getResponseString());
    }

    @Test
    public void errorStatusBecomesErrorWithHeaderCodeAndMessage() throws Exception {
        // A GET with no extra headers. The 401 status sets hasError, and the code and message are
        // taken from the headers, not from the JSON body, which also names the code.
        new Loader().get(url("/expired"), null, callback);
        Object[] result = await();
        TestError error = (TestError) result[0];
        assertTrue(error.hasError());
        assertEquals("AUTH_TOKEN_EXPIRED", error.getErrorCode());
        assertEquals("Token expired", error.getErrorMessage());
        assertEquals(401, ((NMURLResponse) result[1]).getStatusCode());
    }
}
