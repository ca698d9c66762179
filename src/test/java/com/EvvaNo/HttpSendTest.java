/*
 * Drives the SDK's HTTP sending against a local HttpServer that echoes each request back as text,
 * so each test can check exactly which method, URI, content type and body left the client. Setup
 * gives EvvaNo an application context and points Domain.API_BASE_ENDPOINT at the server's port,
 * and teardown stops the server and clears the endpoint. Answers reach the shared handler, which
 * stores the body and status or the failure and counts down a one-shot latch. Asynchronous tests
 * then pump the main looper until that latch opens, and JUnit's new instance per test gives each
 * test a fresh latch.
 */
package com.EvvaNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.Dallavan.common.Domain;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpSendTest {
    private HttpServer echo;
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * These are written on whichever thread delivers the callback and read on the test thread,
     * hence volatile.
     */
    private volatile String body;
    private volatile int status;
    private volatile ScheSdkCallException failure;

    private final ScheSdkHandler handler = new ScheSdkHandler() {
        public void onSuccess(String rspContent, int statusCode) {
            body = rspContent;
            status = statusCode;
            done.countDown();
        }

        public void onFailure(ScheSdkCallException scee) {
            failure = scee;
            done.countDown();
        }
    };

    /** Answers "METHOD uri content-type|body"; /fail answers 500 with "msg&12". */
    @Before
    public void startEcho() throws Exception {
        EvvaNo.mContext = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS choose a free port, which is read back below to build the endpoint;
        // backlog 0 takes the system default.
        echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                // Reads the whole request body so it can be echoed after the '|' separator.
                for (int b; (b = in.read()) != -1; ) {
                    received.write(b);
                }
                boolean fail = exchange.getRequestURI().getPath().equals("/fail");
                // A normal answer looks like "GET /q?name=a+b%26c null|": getRequestURI keeps the
                // query, and an absent Content-Type header prints as null.
                byte[] answer = (fail ? "msg&12" : exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("Content-Type") + "|" + received.toString("UTF-8"))
                        .getBytes("UTF-8");
                // Passing the exact byte count (6 for "msg&12") sends a fixed-length body rather
                // than a chunked one.
                exchange.sendResponseHeaders(fail ? 500 : 200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        echo.start();
        // This must run after start() so the port is known, and before any send, since the sends
        // below are expected to reach this address.
        Domain.API_BASE_ENDPOINT = "http://127.0.0.1:" + echo.getAddress().getPort();
    }

    @After
    public void stopEcho() {
        echo.stop(0);
        // Reset so the static endpoint does not carry into other tests.
        Domain.API_BASE_ENDPOINT = null;
    }

    private static HashMap<String, String> params() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The space and the '&' make the encoding visible: form encoding turns them into '+' and
        // '%26', while JSON keeps them unchanged.
        params.put("name", "a b&c");
        return params;
    }

    private void await() throws InterruptedException {
        // Up to 500 rounds, each idling the main looper so posted callbacks run and then waiting
        // 10 ms on the latch, give about five seconds before the assertion fails.
        for (int i = 0; i < 500 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(10, TimeUnit.MILLISECONDS);
        }
        assertEquals("no answer", 0, done.getCount());
    }

    @Test
    public void asyncGetSendsTheQueryString() throws Exception {
        HashMap<String, String> params = params();
        // The call is expected to return true and to empty the caller's map, which the next
        // assertion checks.
        assertTrue(EvvaNo.getInstance().httpAsynSend("/q", "get", params, handler, false));
        assertTrue(params.isEmpty());
        await();
        assertEquals(200, status);
        // GET sends the params as a query string with no Content-Type and an empty body.
        assertEquals("GET /q?name=a+b%26c null|", body);
    }

    @Test
    public void asyncPostSendsAFormBody() throws Exception {
        EvvaNo.getInstance().httpAsynSend("/form", "POST", params(), handler, false);
        await();
        assertEquals("POST /form application/x-www-form-urlencoded|name=a+b%26c", body);
    }

    @Test
    public void asyncPostSendsAJsonBody() throws Exception {
        // The extra true selects a JSON body, yet the content type is still expected as
        // form-urlencoded.
        EvvaNo.getInstance().httpAsynSend("/json", "post", params(), true, handler, false);
        await();
        assertEquals("POST /json application/x-www-form-urlencoded|{\"name\":\"a b&c\"}", body);
    }

    @Test
    public void asyncPostWithFilesSendsMultipart() throws Exception {
        File file = File.createTempFile("avatar", ".png");
        Files.write(file.toPath(), new byte[] {'P', 'N', 'G'});
        HashMap<String, File> files = new HashMap<String, File>();
        files.put("avatar", file);
        EvvaNo.getInstance().httpAsynSend("/upload", "post", params(), false, handler, files, false);
        await();
        // The multipart boundary is expected to be this fixed value on every request.
        String boundary = "c9152e99a2d6487fb0bfd02adec3aa16";
        // The answer's lines arrive joined, without their line ends.
        assertEquals(("POST /upload multipart/form-data; boundary=" + boundary + "|"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\na b&c\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\nPNG\r\n"
                + "--" + boundary + "--\r\n").replace("\r\n", ""), body);
    }

    @Test
    public void syncPostSendsJsonAndAnswersBeforeReturning() throws Exception {
        // httpSynSend delivers to the handler before it returns, so the latch is already at zero
        // without any waiting; its body is JSON ending in a newline, typed
        // application/octet-stream.
        assertTrue(EvvaNo.getInstance().httpSynSend("/sync", params(), false, handler));
        assertEquals(0, done.getCount());
        assertEquals("POST /sync application/octet-stream|{\"name\":\"a b&c\"}\n", body);
    }

    @Test
    public void aNonOkAnswerIsParsedIntoTheFailure() throws Exception {
        EvvaNo.getInstance().httpAsynSend("/fail", "post", params(), handler, false);
        await();
        // The 500 answer "msg&12" is split at the '&': the text before it becomes the message and
        // the number after it the internal code.
        assertEquals(500, failure.getErrorCode());
        assertEquals(12, failure.getInternalErrorCode());
        assertEquals("msg", failure.getErrorMessage());

        // Without an '&', or when the part after it is not a number, the internal code falls back
        // to -1 and the whole text stays the message; a null text gives an empty message.
        assertEquals(-1, EvvaNo.getInstance().parseErrRsp(404, "only text").getInternalErrorCode());
        ScheSdkCallException notACode = EvvaNo.getInstance().parseErrRsp(500, "Tom&Jerry");
        assertEquals(-1, notACode.getInternalErrorCode());
        assertEquals("Tom&Jerry", notACode.getErrorMessage());
        assertEquals("", EvvaNo.getInstance().parseErrRsp(404, null).getErrorMessage());
    }

    @Test
    public void noServerIsAFailure() throws Exception {
        // Stopping the server before sending makes the connection fail, which is expected as error
        // code -1 with a fixed message.
        echo.stop(0);
        EvvaNo.getInstance().httpAsynSend("/q", "post", params(), handler, false);
        await();
        assertEquals(-1, failure.getErrorCode());
        assertEquals("请求异常", failure.getErrorMessage());
    }
}
