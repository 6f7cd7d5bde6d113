/*
 * Each test starts an HTTP server, records every AudioCache broadcast and starts AudioCacheService
 * with START. It then sends intents or calls the service directly, and waitFor drives the services
 * and the main looper until an expected broadcast or status shows up. received and statuses read
 * the record back by action and key. Every test uses cache file names of its own, and restart acts
 * as a new process.
 */
package com.obneren.toyor.aljanah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The download cache's jobs, with the services driven as Android drives them: each started
 * service is created once and handed its intents, and destroyed once it stops itself. Audio comes
 * from an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name used here.
     */
    static final String P = "com.sample.toyor.aljanah.";

    Application app;
    HttpServer server;
    String base;
    /**
     * Counts every request the server answers, 404s included, so a test can tell a real fetch from
     * a cache hit.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds back the end of each /slow body until it is counted down. tearDown counts it down so
     * that no handler thread is left waiting.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Controllers of the services now running, keyed by class name. An entry is removed once its
     * service stops itself.
     */
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * startId is one counter across all services, and lastStartId keeps each service's latest id
     * so that waitFor can judge a stopSelf(id).
     */
    final Map<String, Integer> lastStartId = new HashMap<>();
    int startId;
    final List<Intent> broadcasts = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes("UTF-8");
            // /slow paths get 3 MiB of zero bytes, 3145728 in all, instead of the short text body.
            if (path.startsWith("/slow")) {
                body = new byte[3 * 1024 * 1024];
            }
            // The full length is announced even for /missing, so the 404 still carries the text
            // body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // All but the last 1000 bytes are sent now, so the client holds 3144728 bytes
                    // and waits for the rest until release is counted down or 20 seconds pass.
                    out.write(body, 0, body.length - 1000);
                    out.flush();
                    // await's InterruptedException and a write to a connection the client has
                    // closed both end in the catch below.
                    release.await(20, TimeUnit.SECONDS);
                    out.write(body, body.length - 1000, 1000);
                } else {
                    out.write(body);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // An IntentFilter matches only intents whose categories it all lists, so DEFAULT is added
        // here for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Every test begins with the service created and started once, before any cache file is
        // selected.
        service = start(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        release.countDown();
        // Destroying each remaining controller runs its service's onDestroy, so no service
        // outlives the test.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** Hands the intent to its service, created when none runs. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            // The first intent for a class builds and creates the service, and later intents reuse
            // it, as Android does with a running service.
            controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
            running.put(name, controller);
        }
        // Ids grow across all services: setUp's START gets 1, and the next start to any service
        // gets 2.
        lastStartId.put(name, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
        return (T) controller.get();
    }

    /** Delivers started services and broadcasts until done holds. */
    void waitFor(BooleanSupplier done) throws Exception {
        // Allows up to 1000 rounds with 10 ms sleeps between them before the test fails.
        for (int i = 0; i < 1000; i++) {
            Intent intent;
            // Intents that the services started since the last round are delivered first, each
            // through start.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
            }
            for (String name : new ArrayList<>(running.keySet())) {
                Service s = running.get(name).get();
                int stopId = shadowOf(s).getStopSelfId();
                // A stopSelf counts when its id is 0 or the service's latest start id. One with an
                // older id is ignored, as Android ignores a stopSelf(id) once a later start has
                // arrived.
                if (shadowOf(s).isStoppedBySelf() && (stopId == 0 || stopId == lastStartId.get(name))) {
                    running.remove(name).destroy();
                }
            }
            // Idling runs queued main-thread work, such as local broadcast delivery, so receivers
            // have run before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Returns the statuses of one key in the order they were sent, for example QUEUED,
     * DOWNLOADING, DOWNLOADED for a finished download.
     */
    List<String> statuses(String key) {
        List<String> found = new ArrayList<>();
        for (Intent intent : received("STATUS_CHANGE")) {
            if (key.equals(intent.getStringExtra(P + "extra.FILE"))) {
                found.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return found;
    }

    Intent downloadIntent(String uri) {
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /** Selects a new cache file and waits until its load ends in AudioCache ERROR (not found). */
    void select(String filename) throws Exception {
        // Counted before the switch, so an ERROR that was already seen does not end the wait.
        int errors = received("ERROR").size();
        service.setCurrentFile(filename);
        waitFor(() -> received("ERROR").size() > errors);
    }

    void downloaded(String uri) throws Exception {
        waitFor(() -> statuses(uri).contains("DOWNLOADED"));
    }

    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws Exception {
        select("job1");
        String uri = base + "a.mp3";
        start(downloadIntent(uri));
        waitFor(() -> received("SAVED").size() == 1);
        // Exactly these three, so no other status change for this address may come in between.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        String path = received("DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH");
        // The broadcast's path must be the one the service reports for the address.
        assertEquals(service.getFilePath(uri), path);
        assertEquals("audio of /a.mp3", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        assertTrue(service.hasItem(uri) && service.isFileCached(uri));
        assertEquals(new File(path).getName(), service.getFileName(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        // The map was saved under the selected name in the app's files.
        assertTrue(app.getFileStreamPath("job1").exists());

        // onBind's ServiceBinder hands back the service itself. A download through it must succeed
        // into a file of its own.
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String other = base + "b.mp3";
        assertTrue(bound.download(other));
        downloaded(other);
        assertTrue(bound.isFileCached(other));
        assertNotEquals(path, bound.getFilePath(other));
    }

    @Test
    public void alreadyCachedUnlessTheFileIsGone() throws Exception {
        String uri = base + "a.mp3";
        start(downloadIntent(uri));
        downloaded(uri);
        start(downloadIntent(uri));
        waitFor(() -> received("ALREADY_IN_CACHE").size() == 1);
        // The second DOWNLOAD is answered from the cache without another request to the server.
        assertEquals(1, hits.get());
        // Once the cached file is removed, the next DOWNLOAD must fetch again rather than trust
        // the map.
        assertTrue(new File(service.getFilePath(uri)).delete());
        start(downloadIntent(uri));
        waitFor(() -> received("DOWNLOADED").size() == 2);
        assertEquals(2, hits.get());
        assertTrue(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void errorsEndTheDownload() throws Exception {
        String uri = base + "missing.mp3";
        start(downloadIntent(uri));
        waitFor(() -> statuses(uri).contains("ERROR"));
        // The error text travels in the FILE extra and must not be empty.
        String message = received("ERROR").get(0).getStringExtra(P + "extra.FILE");
        assertTrue(message, message.length() > 0);
        assertFalse(service.isFileCached(uri));

        // An empty address is refused at once, and the service leaves the foreground.
        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());
        // With no active network, a valid address is refused as well, and no service is started
        // for it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "a.mp3"));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void endsADownloadThatFailsAfterASwitch() throws Exception {
        select("a13");
        String uri = base + "missing.mp3";
        // The cache switches to b13 before waitFor has delivered any started service for this
        // download.
        service.download(uri);
        service.setCurrentFile("b13");
        // Waits for the single request and for FileDownloader to stop itself and be destroyed.
        waitFor(() -> hits.get() == 1 && !running.containsKey(FileDownloader.class.getName()));
        assertTrue(shadowOf(service).isForegroundStopped());
        service.download(uri);
        // A second request to the server shows that the failed item does not block a new download
        // of the same address.
        waitFor(() -> hits.get() == 2);
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        // The held /slow body keeps the download going while it is being cancelled.
        service.download(uri);
        waitFor(() -> statuses(uri).contains("DOWNLOADING"));
        service.cancelDownload(uri);
        waitFor(() -> statuses(uri).contains("CANCELLED"));
        // Lets the server finish; the last recorded status must still be CANCELLED.
        release.countDown();
        List<String> statuses = statuses(uri);
        assertEquals("CANCELLED", statuses.get(statuses.size() - 1));
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String uri = base + "a.mp3";
        start(downloadIntent(uri));
        downloaded(uri);
        String path = service.getFilePath(uri);
        // DELETE must remove the file and reset the item to READY and not cached.
        start(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        waitFor(() -> received("DELETED").size() == 1);
        assertFalse(new File(path).exists());
        assertFalse(service.isFileCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);

        // A directory that holds a file can't be deleted as a file.
        String other = base + "b.mp3";
        service.download(other);
        downloaded(other);
        File file = new File(service.getFilePath(other));
        assertTrue(file.delete() && new File(file, "inside").mkdirs());
        // deleteCache accepts the request, and the failure arrives later as an ERROR whose
        // ERROR_MESSAGE is the formatted string. The item stays cached.
        assertTrue(service.deleteCache(other));
        waitFor(() -> received("ERROR").size() == 1);
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getAbsolutePath()),
                received("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isFileCached(other));
    }

    Intent cacheIntent(String action, String filename) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", filename);
    }

    /** A new process: a fresh service, and the static registry without the given files. */
    void restart(String... unregistered) throws Exception {
        for (String filename : unregistered) {
            // With null, the name is dropped from the registry, so selecting it later must read
            // the file again.
            AudioCacheService.registerCache(filename, null);
        }
        // Destroys the running service and starts a new one with START, as in setUp.
        running.remove(AudioCacheService.class.getName()).destroy();
        service = start(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
    }

    @Test
    public void savesAndLoadsTheMap() throws Exception {
        select("job6");
        service.setItemProgressStatus("k", 40, CacheItem.Status.CANCELLED);
        service.setItemComplete("k", true);
        // With ONLY_IF_CHANGED, the first save goes through, and a second one with nothing changed
        // starts no service at all.
        Intent save = cacheIntent("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true);
        start(save);
        waitFor(() -> received("SAVED").size() == 1);
        start(save);
        assertNull(shadowOf(app).peekNextStartedService());

        restart("job6");
        // After the restart, selecting job6 must give LOADED and bring back the saved progress 40,
        // the status and the cached flag.
        service.setCurrentFile("job6");
        waitFor(() -> received("LOADED").size() == 1);
        CacheItem item = service.getItem("k");
        assertTrue(item.cached);
        assertEquals(40, item.progress);
        assertEquals(CacheItem.Status.CANCELLED, item.status);

        int errors = received("ERROR").size();
        // Loading a name that has no file behind it ends in an ERROR broadcast.
        start(cacheIntent("LOAD_CACHE", "none6"));
        waitFor(() -> received("ERROR").size() == errors + 1);
    }

    @Test
    public void switchesCacheFiles() throws Exception {
        select("b7");
        service.setItemStatus("kb", CacheItem.Status.READY);
        select("a7");
        // Leaving b7 saved it, and a7's map does not have b7's item.
        waitFor(() -> received("SAVED").size() == 1);
        assertTrue(app.getFileStreamPath("b7").exists());
        assertFalse(service.hasItem("kb"));
        // There is no waitFor here: kb must be present as soon as b7 is selected again.
        service.setCurrentFile("b7");
        assertTrue(service.hasItem("kb"));

        restart();
        // k0 is set after the restart but before any file is selected, and it must appear in b7's
        // map together with kb.
        service.setItemStatus("k0", CacheItem.Status.READY);
        service.setCurrentFile("b7");
        assertTrue(service.hasItem("k0") && service.hasItem("kb"));
    }

    @Test
    public void mergesAnotherFileOnce() throws Exception {
        select("other8");
        service.setItemComplete("ko", true);
        service.setItemStatus("ko", CacheItem.Status.DOWNLOADED);
        select("cur8");
        waitFor(() -> received("SAVED").size() == 1);
        service.setItemStatus("kc", CacheItem.Status.READY);
        // Merging must bring other8's item into the current map, keep kc and delete other8's file.
        service.mergeAndDeleteCache("other8");
        waitFor(() -> received("LOADED").size() == 1 && !app.getFileStreamPath("other8").exists());
        assertTrue(service.isFileCached("ko") && service.hasItem("kc"));
        // With other8 gone, a second merge starts no service.
        service.mergeAndDeleteCache("other8");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void updatesTheCacheFileADownloadWasStartedFor() throws Exception {
        select("a9");
        String uri = base + "slow.mp3";
        service.download(uri);
        // Switched while the slow download is held, so that download ends after a9 is no longer
        // current.
        service.setCurrentFile("b9");
        waitFor(() -> received("SAVED").size() == 1);
        release.countDown();
        waitFor(() -> received("DOWNLOADED").size() == 1);
        assertFalse(service.hasItem(uri));
        // The result must be written into a9's saved file rather than b9's map, and the file must
        // hold all 3145728 bytes.
        AudioCacheMap saved = AudioCacheLoader.read(app.getFileStreamPath("a9"));
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertEquals(3 * 1024 * 1024, new File(saved.getFilePath(uri)).length());
    }

    @Test
    public void showsDownloadProgressInTheNotification() throws Exception {
        String uri = base + "slow.mp3";
        service.download(uri);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Polls until the notification shows some progress, which the held body allows before the
        // download can finish.
        waitFor(() -> {
            Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals(app.getString(R.string.status_downloading), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(service.getFileName(uri), shown.extras.getString(Notification.EXTRA_TEXT));
        // The maximum must equal the length the server announced for /slow, 3145728.
        assertEquals(3 * 1024 * 1024, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(app.getString(R.string.audio_manager_notification_channel),
                manager.getNotificationChannel(shown.getChannelId()).getName());
    }
}
