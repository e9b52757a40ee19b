/*
 * Runs BrisatoHttpTask against a loopback HttpServer and against a port with nothing listening,
 * and records which NVRHttpListener callback fired through the get helper. The server echoes the
 * request URI back, so a success body shows that the path and query reached it unchanged.
 */
package com.brisato.lib.vr.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brisato.lib.vr.listener.NVRHttpListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrisatoHttpTaskTest {
    /** a GET to a local server gives the body to onSuccess; another status or no server calls onFailed. */
    @Test
    public void getGivesTheBodyOrFails() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("got " + exchange.getRequestURI()).getBytes("UTF-8");
            // Only /gone answers 404, which gives the failure path a real HTTP status with its
            // reason phrase; every other path answers 200.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Binding port 0 and closing the socket leaves a port that was just free, so a request to
        // it finds no server, and the failure is reported with code -1.
        ServerSocket socket = new ServerSocket(0, 1, loopback);
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("ok got /v?a=1", get(base + "/v?a=1"));
            assertEquals("failed 404 Not Found", get(base + "/gone"));
            assertTrue(get(closed).startsWith("failed -1 "));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Waits up to 10 seconds for the task to finish, then reads what the callback stored; if no
     * callback ran before get returned, the result is null.
     */
    private static String get(String url) throws Exception {
        // A one-element array lets the anonymous listener write its result out of the callback.
        String[] out = new String[1];
        new BrisatoHttpTask(new NVRHttpListener() {
            @Override public void onSuccess(String result) { out[0] = "ok " + result; }
            @Override public void onFailed(int code, String message) { out[0] = "failed " + code + " " + message; }
        }).execute(url).get(10, TimeUnit.SECONDS);
        return out[0];
    }
}
