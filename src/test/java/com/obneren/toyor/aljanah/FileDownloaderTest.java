/*
 * Starts the download service with intents carrying URI, path and option extras, and checks the
 * local broadcasts it sends back against a loopback HTTP server. That server serves a small audio
 * body, an HTML page and a slow body that stalls halfway until the test releases it. Broadcasts
 * land on the main looper and are stored in `received`. `await` idles the main looper and polls
 * that list, because the service works on another thread. The tests cover a normal download and a
 * skipped refetch, invalid input, HTTP and MIME type errors, and cancelling by timestamp.
 */
package com.obneren.toyor.aljanah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Action and extra names are these prefixes plus a suffix, and they must equal the strings the
     * service uses or nothing is matched.
     */
    private static final String BROADCAST = "com.sample.toyor.aljanah.FileDownloader.broadcast.";
    private static final String EXTRA = "com.sample.toyor.aljanah.extra.";
    /**
     * 21 bytes, which is also the length expected in the progress extras.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The receiver adds on the main thread while the test thread reads, so the list is
     * synchronized and `find` holds its lock while iterating.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger audioRequests = new AtomicInteger();
    /**
     * `slowStarted` opens once the first half of the slow body is sent; `slowRelease` holds back
     * the second half, which keeps the download running while a cancel is sent.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            audioRequests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            // Two 3 MiB chunks, 6 MiB declared, so the client cannot finish after the first chunk
            // alone.
            byte[] chunk = new byte[3 * 1024 * 1024];
            exchange.sendResponseHeaders(200, 2L * chunk.length);
            OutputStream body = exchange.getResponseBody();
            try {
                body.write(chunk);
                body.flush();
                slowStarted.countDown();
                // The wait is capped at 10 seconds, so a test that never releases still ends the
                // handler.
                slowRelease.await(10, TimeUnit.SECONDS);
                body.write(chunk);
            } catch (Exception ignored) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The five outcome actions the tests look for.
        for (String name : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases a handler still waiting on the slow body before the server stops.
        slowRelease.countDown();
        server.stop(0);
    }

    private Intent download(String path, File to) {
        return new Intent(context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + path)
                .putExtra(EXTRA + "TO_PATH", to.getAbsolutePath());
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // Flags 0 and start id 1; later commands to the same service use ids 2 and 3.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until a broadcast with the given last action part arrives. */
    private Intent await(String name) throws InterruptedException {
        // Gives up after 10 seconds and lists what did arrive. Each pass idles the main looper so
        // that queued broadcasts are delivered before the list is searched.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = find(name);
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " broadcast; got " + received);
    }

    /**
     * Returns the first broadcast with that action, or null, without running any looper.
     */
    private Intent find(String name) {
        synchronized (received) {
            for (Intent intent : received) {
                if (intent.getAction().equals(BROADCAST + name)) {
                    return intent;
                }
            }
        }
        return null;
    }

    @Test
    public void downloadsServedFileWithProgress() throws Exception {
        File dir = context.getDir("downloads", Context.MODE_PRIVATE);
        // The target is a directory, and the file is expected inside it under the URL's last path
        // part.
        start(download("/track.mp3", dir));
        Intent done = await("DOWNLOADED");
        File file = new File(dir, "track.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertNotNull(find("DOWNLOADING"));
        // For this small body the first PROGRESS broadcast already carries the full 21 bytes as
        // both progress and total.
        Intent progress = find("PROGRESS");
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));

        // an existing file with OVERWRITE false is reported without being fetched again
        received.clear();
        start(download("/track.mp3", file).putExtra(EXTRA + "OVERWRITE", false));
        await("DOWNLOADED");
        assertEquals(1, audioRequests.get());
        // No DOWNLOADING broadcast and no second request show that the existing file was reported
        // as it stood.
        assertTrue(find("DOWNLOADING") == null);
    }

    @Test
    public void reportsErrors() throws Exception {
        File target = new File(context.getFilesDir(), "x.mp3");
        // No FROM_URI extra, which must give the invalid-parameters message.
        start(new Intent(context, FileDownloader.class).putExtra(EXTRA + "TO_PATH", target.getAbsolutePath()));
        assertEquals(context.getString(R.string.error_invalid_parameters), await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        received.clear();
        // No handler is registered for this path, so the server answers 404.
        start(download("/missing.mp3", target));
        assertTrue(await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        received.clear();
        start(download("/page.html", target).putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Collections.singletonList("text/html"))));
        assertTrue(await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(find("DOWNLOADED") == null);
        // The page is refused on its type, and no partial file may stay at the target.
        assertFalse(target.exists());
    }

    @Test
    public void cancelsRunningDownloadButNotWithOlderTimestamp() throws Exception {
        File target = new File(context.getFilesDir(), "slow.mp3");
        // The download is stamped 2000; a cancel counts only when its own stamp is later.
        ServiceController<FileDownloader> controller = start(download("/slow.mp3", target).putExtra(EXTRA + "TIMESTAMP", 2000L));
        // Waits until half the body is sent, so the cancel meets a running download.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent("com.sample.toyor.aljanah.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", base + "/slow.mp3");

        // 1500 is older than the download's 2000, so this cancel must be ignored.
        controller.withIntent(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 1500L)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find("CANCELLED") == null);

        controller.withIntent(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 2500L)).startCommand(0, 3);
        assertEquals(base + "/slow.mp3", await("CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        slowRelease.countDown();
        long end = System.currentTimeMillis() + 10000;
        // The worker removes the partial file on its own thread, so the test polls for up to 10
        // seconds before asserting.
        while (target.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(target.exists());
        assertTrue(find("DOWNLOADED") == null);

        // The worker sends no second CANCELLED, and takes the cancel requests for no download.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find("ERROR") == null);
        // Exactly one CANCELLED, from the stamp 2500 cancel.
        assertEquals(1, received.stream().filter(intent -> intent.getAction().equals(BROADCAST + "CANCELLED")).count());
    }
}
