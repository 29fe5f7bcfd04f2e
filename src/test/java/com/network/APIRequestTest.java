/*
 * Tests APIRequest against a throwaway HttpServer on loopback, for replies the test backend does
 * not give. serve starts that server with a handler that first hands each exchange to the test's
 * callback and then answers with the given status and an empty JSON object. outcome runs one GET
 * through the client, waits for its listener and stops the server in a finally block. A test must
 * call serve before outcome, because outcome stops the server that serve started.
 */
package com.network;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;

/** The API client against a server on loopback that answers what the backend replacement never does. */
@RunWith(RobolectricTestRunner.class)
public class APIRequestTest extends AppTestSupport {

    private HttpServer other;

    private String serve(int status, HttpHandler seen) throws IOException {
        // Port 0 lets the system choose a free port, which is read back from getAddress when the
        // URL is built.
        other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            // The callback runs before the reply is sent, so whatever it records is in place by
            // the time the client's listener fires.
            seen.handle(exchange);
            byte[] body = "{}".getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        other.start();
        return "http://127.0.0.1:" + other.getAddress().getPort() + "/api/v2/features";
    }

    /** Runs the request: 200 once it succeeded, else the status it failed with. */
    private int outcome(String url, Map<String, Object> params) {
        final int[] status = {0};
        try {
            new APIRequest(Request.Method.GET, url, params, true, true).run(RuntimeEnvironment.getApplication(), new APIRequestListener() {
                public void onSuccess(String response) { status[0] = 200; }
                public void onFailed(VolleyError e) { status[0] = e.networkResponse == null ? -1 : e.networkResponse.statusCode; }
            });
            waitFor(() -> status[0] != 0);
        } finally {
            // Stopped in finally, so the port is freed even when waitFor gives up.
            other.stop(0);
        }
        return status[0];
    }

    @Test
    public void queryValuesReachTheServerAsGiven() throws Exception {
        Map<String, String> received = new HashMap<>();
        String url = serve(200, exchange -> {
            // The raw query is split on & before decoding, so an encoded & inside a value stays in
            // that value; a pair with no = gets an empty string.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                received.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", "UTF-8"));
            }
        });
        Map<String, Object> params = new HashMap<>();
        params.put("interest", "R&B");
        // The list is expected to arrive as one parameter with its items joined by a comma, and
        // the & inside an item must not split it.
        params.put("genres", Arrays.asList("Rhythm & Blues", "Soul"));
        assertEquals(200, outcome(url, params));
        assertEquals("R&B", received.get("interest"));
        assertEquals("Rhythm & Blues,Soul", received.get("genres"));
    }

    @Test
    public void anUnavailableServerIsAskedOnceMoreThenTheFailureReported() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // The handler counts every request, and each one is answered with 503.
        String url = serve(503, exchange -> asked.incrementAndGet());
        assertEquals(503, outcome(url, new HashMap<>()));
        // Two requests, the first and one retry, before the listener receives the 503.
        assertEquals(2, asked.get());
    }
}
