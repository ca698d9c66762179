/*
 * Tests the engine's HttpClient against a minimal HTTP server on a raw ServerSocket, served by a
 * daemon thread that handles one connection at a time. Each answer echoes the request's method,
 * its X-Game header value and its body, and carries X-Level and Content-Length headers, so a test
 * can see both what was sent and what the client stored. Fields let a test delay or empty the
 * answer and read the last request head. Requests run in the background, and await() polls
 * IsFinished for about ten seconds (400 checks 25 ms apart).
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private ServerSocket server;
    private volatile String lastRequest;
    private volatile int delayMs;
    private volatile boolean emptyAnswer;

    /** One answer per connection: the request's method line, X-Game header and body, echoed. */
    @Before
    public void startServer() throws Exception {
        Robolectric.buildActivity(MortarGameActivity.class).setup();
        // Port 0 picks a free port, with a backlog of 10, bound to loopback only.
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread() {
            public void run() {
                // Runs until stopServer closes the socket; accept then throws, the catch ends that
                // round and the loop condition stops the thread.
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        answer(socket);
                    } catch (Exception e) {
                        // closed
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private void answer(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time up to the blank line that ends the headers, so no body bytes
        // are taken early.
        while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
            head.write(in.read());
        }
        String request = head.toString("UTF-8");
        int length = 0;
        String game = "";
        for (String line : request.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:")) {
                // 15 is the length of "content-length:", which is matched case-insensitively,
                // while X-Game is matched with its exact case.
                length = Integer.parseInt(line.substring(15).trim());
            } else if (line.startsWith("X-Game:")) {
                game = line.substring(7).trim();
            }
        }
        byte[] body = new byte[length];
        // Loops because one read may return fewer bytes than asked for.
        for (int read = 0; read < length; ) {
            read += in.read(body, read, length - read);
        }
        // Stored before the delay, so a request that times out on the client side is still
        // recorded.
        lastRequest = request;
        Thread.sleep(delayMs);
        // For example, a GET with X-Game: mortar and no body answers "GET mortar ", and without
        // the header both spaces remain, as in "POST  score=12".
        byte[] answer = emptyAnswer ? new byte[0] : (request.split(" ")[0] + " " + game + " " + new String(body, "UTF-8")).getBytes("UTF-8");
        OutputStream out = socket.getOutputStream();
        // An exact Content-Length and Connection: close tell the client where the answer ends.
        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + answer.length + "\r\nX-Level: 3\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(answer);
        out.flush();
    }

    private String url() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/data";
    }

    private static HttpClient await(HttpClient client) throws InterruptedException {
        for (int i = 0; i < 400 && !client.IsFinished; i++) {
            Thread.sleep(25);
        }
        assertTrue(client.IsFinished);
        return client;
    }

    @Test
    public void getWithHeadersFillsTheResult() throws Exception {
        HttpClient client = new HttpClient();
        // The header string contains an empty line, and both X-Game and X-Token are still expected
        // to be sent; 77 is expected back unchanged in RequestPointer.
        client.HttpRequest("GET", url(), "X-Game: mortar\r\n\r\nX-Token: abc", null, 77, 5);
        await(client);
        assertEquals("GET mortar ", new String(client.Result, "UTF-8"));
        assertEquals(200, client.ResponseCode);
        assertEquals(client.Result.length, client.ResultTotalLen);
        assertEquals(client.Result.length, client.ResultRecievdLen);
        assertEquals(77, client.RequestPointer);
        // ReturnedHeaders is expected to hold the server's headers as text, including the same
        // length the client recorded as its total.
        assertTrue(client.ReturnedHeaders.contains("X-Level: 3"));
        assertTrue(client.ReturnedHeaders.contains("Content-Length: " + client.ResultTotalLen));
        assertFalse(client.OutOfDisk);
        assertTrue(lastRequest.matches("(?s).*\r\nX-Token: +abc\r\n.*"));
    }

    @Test
    public void postSendsTheData() throws Exception {
        HttpClient client = new HttpClient();
        client.HttpRequest("POST", url(), null, "score=12".getBytes("UTF-8"), 1, 5);
        await(client);
        assertEquals("POST  score=12", new String(client.Result, "UTF-8"));
        assertTrue(lastRequest.startsWith("POST /data"));
    }

    @Test
    public void badHeaderOrRequestTypeEndsEmpty() throws Exception {
        // A header with no colon, with an empty name or with an empty value, and a PUT are each
        // expected to finish with an empty result; lastRequest staying null shows that none of
        // them reached the server.
        String[] badHeaders = {"no separator", ":value", "key:"};
        for (String header : badHeaders) {
            HttpClient client = await(newRequest("GET", header, 5));
            assertEquals(0, client.Result.length);
        }
        HttpClient put = await(newRequest("PUT", null, 5));
        assertEquals(0, put.Result.length);
        assertEquals(null, lastRequest);
    }

    @Test
    public void anEmptyAnswerFinishes() throws Exception {
        emptyAnswer = true;
        HttpClient client = await(newRequest("GET", null, 5));
        assertEquals(0, client.Result.length);
        assertEquals(200, client.ResponseCode);
    }

    @Test
    public void timeoutEndsEmpty() throws Exception {
        // The 3 s server delay outlasts the 1 s timeout, so the client finishes without a result.
        delayMs = 3000;
        HttpClient client = await(newRequest("GET", null, 1));
        assertEquals(0, client.Result.length);
    }

    private HttpClient newRequest(String type, String headers, int timeoutSeconds) {
        HttpClient client = new HttpClient();
        client.HttpRequest(type, url(), headers, null, 0, timeoutSeconds);
        return client;
    }
}
