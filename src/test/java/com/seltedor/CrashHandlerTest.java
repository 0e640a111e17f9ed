package com.seltedor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An uncaught exception is saved to jave_log and posted to the error-log server. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * The file CrashHandler saves each report to, on external storage.
     */
    private final File log = new File(Environment.getExternalStorageDirectory(), "jave_log");
    /** Each post to the server: its method, its body, and what jave_log held meanwhile. */
    private final BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
    private final BlockingQueue<Throwable> passedOn = new LinkedBlockingQueue<>();

    /**
     * Throwing on a fresh thread makes the exception uncaught; the poll then waits up to 10 s for
     * that same exception to come out of the replaced handler.
     */
    private void crash(RuntimeException e) throws InterruptedException {
        Thread crashing = new Thread(() -> {
            throw e;
        });
        crashing.start();
        crashing.join();
        assertSame(e, passedOn.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void uncaughtExceptionIsSavedPostedAndPassedOn() throws Throwable {
        // An array so the server's lambda sees the status the test changes later.
        int[] status = {200};
        // Port 0 lets the system pick a free port, read back for the address property.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Read while the request is in flight, so it shows the saved copy exists before the
            // post ends.
            String saved = log.isFile() ? new String(Files.readAllBytes(log.toPath()), UTF_8) : null;
            posts.add(new String[] {exchange.getRequestMethod(), new String(exchange.getRequestBody().readAllBytes(), UTF_8), saved});
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("game.errlog.addr", "127.0.0.1:" + server.getAddress().getPort());
            System.setProperty("game.version", "2.3.4");
            // the handler that CrashHandler replaces, and passes each exception on to once it is posted
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(posts.isEmpty() ? new AssertionError("not posted yet") : e));
            // Launched with the launcher intent, not TestApp.launch, because that would set its
            // own printing default handler over the recording one.
            Robolectric.buildActivity(TestApp.cls("Glzp").asSubclass(Activity.class), TestApp.launcherIntent()).setup();

            // The quotes check that the message survives JSON escaping: the parsed text holds them
            // intact.
            RuntimeException boom = new IllegalStateException("boom \"quoted\"");
            crash(boom);
            String[] post = posts.poll(10, TimeUnit.SECONDS);
            assertEquals("POST", post[0]);
            JSONObject report = new JSONObject(post[1]);
            assertEquals("insert", report.getString("cmd"));
            JSONObject params = report.getJSONObject("params");
            assertEquals("java", params.getString("type"));
            assertEquals("2.3.4", params.getString("version"));
            String text = params.getString("text");
            // The text is the message, a newline, then the first stack frame and a newline.
            assertTrue(text, text.startsWith("boom \"quoted\"\n" + boom.getStackTrace()[0] + "\n"));
            assertEquals(text, post[2]);
            // posted, so the saved copy is gone
            assertFalse(log.exists());

            // A post that the server refuses leaves the saved copy in place.
            status[0] = 500;
            // With status 500 set, this crash's post is refused.
            crash(new IllegalArgumentException("again"));
            assertTrue(posts.poll(10, TimeUnit.SECONDS)[2].startsWith("again\n"));
            assertTrue(new String(Files.readAllBytes(log.toPath()), UTF_8).startsWith("again\n"));
        } finally {
            server.stop(0);
            // Cleared so later tests in the same JVM do not post to this server.
            System.clearProperty("game.errlog.addr");
            System.clearProperty("game.version");
        }
    }
}
