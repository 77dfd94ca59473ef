/*
 * Exercises NetworkManager end to end against a real HTTP server on the loopback address, started
 * fresh before each test and stopped after it, with Robolectric supplying the Android side. One
 * echo handler drives every request test: the query string picks a fixed byte answer, a text
 * answer or a chunked reply, and otherwise the request body is sent back. The tests cover blocking
 * text and byte requests, connections handed back after error replies, listener callbacks from the
 * async variants, and how connectivity type follows the networks the shadowed ConnectivityManager
 * reports.
 */
package com.draderen.library.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    /**
     * Contains values that are negative as Java bytes, so the array comparisons show whether raw
     * bytes come back from a read unchanged.
     */
    private static final byte[] BYTES = {0, 1, (byte) 200, (byte) 255, 10};

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so parallel or repeated runs do not collide;
        // the real port is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /echo answers with the request body (POST) or the query (GET); "chunked" sends no length
        server.createContext("/echo", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                // read returns -1 at end of stream, which ends the loop; a GET carries no body, so
                // body stays empty.
                for (int n; (n = in.read(buffer)) > 0;) {
                    body.write(buffer, 0, n);
                }
                String query = exchange.getRequestURI().getQuery();
                // For example "?bytes" gives BYTES, "GET /echo?hola" gives "hola\nfin", and a POST
                // without either query echoes its body.
                byte[] answer = "bytes".equals(query) ? BYTES
                        : "GET".equals(exchange.getRequestMethod()) ? (query + "\nfin").getBytes("UTF-8")
                        : body.toByteArray();
                // With the JDK server a length of 0 means chunked transfer encoding, so the
                // "chunked" reply has no Content-Length and the client must read until the stream
                // ends.
                exchange.sendResponseHeaders(200, "chunked".equals(query) ? 0 : answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write("chunked".equals(query) ? BYTES : answer);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void blockingGetAndPostReturnTextAndBytes() {
        NetworkManager manager = new NetworkManager();

        // The query "hola" comes back with the handler's "\nfin" suffix, so the check also shows
        // the line break survives the text read.
        ServiceResponse text = manager.generic_getStringByGET(base + "/echo?hola");
        assertEquals(NetworkManager.OK, text.code);
        assertEquals("hola\nfin", text.text);

        assertArrayEquals(BYTES, manager.generic_getByteArrayByGET(base + "/echo?bytes").bytes);
        // Same bytes as the line above but without a length header, so both ways of finding the
        // end of a body are read correctly.
        assertArrayEquals(BYTES, manager.generic_getByteArrayByGET(base + "/echo?chunked").bytes);

        assertEquals("uno\r\ndos", manager.generic_getStringByPOST(base + "/echo", "uno\r\ndos").text);
        // The name-value pairs are sent as a URL-encoded form: the space in "a b" becomes "+" and
        // the pairs are joined with "&", which the echo hands back as "q=a+b&n=1".
        ServiceResponse form = manager.generic_getStringByPOST(base + "/echo",
                Arrays.<NameValuePair>asList(new BasicNameValuePair("q", "a b"), new BasicNameValuePair("n", "1")));
        assertEquals("q=a+b&n=1", form.text);
        assertArrayEquals("datos".getBytes(), manager.generic_getByteArrayByPOST(base + "/echo", "datos").bytes);
    }

    @Test
    public void errorRepliesGiveBackTheirConnection() {
        // More error replies from each request kind than the pool holds (30), then one more call
        NetworkManager manager = new NetworkManager();
        // The loop runs 31 times (0 through 30), so each of the four request kinds gets one more
        // error reply than the pool size.
        for (int i = 0; i <= 30; i++) {
            assertEquals(NetworkManager.ERROR_GENERIC_HTTP_REQUEST, manager.generic_getStringByGET(base + "/missing").code);
            assertEquals(NetworkManager.ERROR_GENERIC_HTTP_REQUEST, manager.generic_getStringByPOST(base + "/missing", "x").code);
            assertEquals(NetworkManager.ERROR_GENERIC_HTTP_REQUEST, manager.generic_getByteArrayByGET(base + "/missing").code);
            assertEquals(NetworkManager.ERROR_GENERIC_HTTP_REQUEST, manager.generic_getByteArrayByPOST(base + "/missing", "x").code);
        }
        // This call only succeeds if the connections used by all 124 error replies above went back
        // to the pool.
        assertEquals(NetworkManager.OK, manager.generic_getStringByGET(base + "/echo?x").code);
    }

    @Test
    public void asyncCallsReportToTheListener() throws Exception {
        // The listener may be called from another thread; the blocking queue hands events over
        // safely and keeps them in arrival order.
        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        NetworkManagerListener listener = new NetworkManagerListener() {
            public void networkManagerStarted(int requestId) {
                events.add("started " + requestId);
            }

            public void networkManagerFinishedSuccessfully(int requestId, ServiceResponse response) {
                events.add(response);
            }

            public void networkManagerFinishedWithError(int requestId, ServiceResponse response) {
                events.add(response);
            }
        };
        NetworkManager manager = new NetworkManager();

        manager.generic_getStringByGET_Async(base + "/echo?async", 7, listener);
        // poll returns null after 10 seconds, so a missing callback fails the assertion instead of
        // hanging the test.
        assertEquals("started 7", events.poll(10, TimeUnit.SECONDS));
        assertEquals("async\nfin", ((ServiceResponse) events.poll(10, TimeUnit.SECONDS)).text);

        manager.generic_getByteArrayByPOST_Async(base + "/echo", "async", 8, listener);
        assertEquals("started 8", events.poll(10, TimeUnit.SECONDS));
        assertArrayEquals("async".getBytes(), ((ServiceResponse) events.poll(10, TimeUnit.SECONDS)).bytes);

        // Not found: an HTTP error; nothing listening: a connectivity error
        manager.generic_getByteArrayByGET_Async(base + "/missing", 9, listener);
        assertEquals("started 9", events.poll(10, TimeUnit.SECONDS));
        assertEquals(NetworkManager.ERROR_GENERIC_HTTP_REQUEST, ((ServiceResponse) events.poll(10, TimeUnit.SECONDS)).code);

        // Binding to port 0 and closing the socket at once gives a port with nothing listening, so
        // the request is refused and not answered with an HTTP status.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int closedPort = socket.getLocalPort();
        socket.close();
        manager.generic_getStringByPOST_Async("http://127.0.0.1:" + closedPort + "/echo", "x", 10, listener);
        assertEquals("started 10", events.poll(10, TimeUnit.SECONDS));
        assertEquals(NetworkManager.ERROR_GENERIC_CONNECTIVITY, ((ServiceResponse) events.poll(10, TimeUnit.SECONDS)).code);

        // After stopDownload even a blocking call on the same manager returns the cancelled code,
        // so the stop carries over to later requests.
        manager.stopDownload();
        assertEquals(NetworkManager.ERROR_GENERIC_REQUEST_CANCELLED, manager.generic_getStringByGET(base + "/echo?x").code);
    }

    @Test
    public void connectivityFollowsTheAvailableNetworks() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, false));
        // With both Wi-Fi and mobile reported as disconnected, the manager reports no connection.
        assertFalse(NetworkManager.isOnline(context));
        assertEquals(NetworkManager.CONNECTIVITY_TYPE_DISCONNECTED, NetworkManager.getConnectivityType(context));

        // Only mobile is connected here, which maps to the 3G type.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, true));
        assertTrue(NetworkManager.isOnline(context));
        assertEquals(NetworkManager.CONNECTIVITY_TYPE_3G, NetworkManager.getConnectivityType(context));

        // Mobile stays connected, so with both up the Wi-Fi type takes precedence.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, true));
        assertEquals(NetworkManager.CONNECTIVITY_TYPE_WIFI, NetworkManager.getConnectivityType(context));
    }

    /**
     * Builds a NetworkInfo of the given type whose detailed state, availability flag and state all
     * follow the available flag, connected when true and disconnected when false.
     */
    private static NetworkInfo info(int type, boolean available) {
        return ShadowNetworkInfo.newInstance(available ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, available, available ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
