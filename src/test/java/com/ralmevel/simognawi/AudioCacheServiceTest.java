/*
 * Drives the audio cache service under Robolectric against a local HTTP server. Each test starts
 * downloads, cancels, deletes or saves, either through the bound AudioCache or through start
 * Intents, then lets Host deliver the Intents and run the looper. It then checks the recorded
 * local broadcasts, the cached files, item states and the download notification. setUp swaps
 * java.io.tmpdir for the app's cache directory, starts the server and binds the service, and
 * tearDown undoes both. The server's body for a path is that path twice, so each expected file
 * content follows from its URL.
 */
package com.ralmevel.simognawi;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action and extra names the service sends and reads are full strings under the package
     * prefix, so renaming one in the service breaks these matches.
     */
    static final String P = "com.ralmevel.simognawi.";
    static final String DOWNLOADED = P + "AudioCache.broadcast.DOWNLOADED";
    static final String ERROR = P + "AudioCache.broadcast.ERROR";
    static final String SAVED = P + "AudioCache.broadcast.SAVED";
    static final String LOADED = P + "AudioCache.broadcast.LOADED";
    static final String PROGRESS = P + "FileDownloader.broadcast.PROGRESS";
    static final String FROM_URI = P + "extra.FROM_URI";

    Host host;
    AudioCacheService service;
    AudioCache cache;
    /** Holds the second half of every /slow/ body until released. */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts every request the server receives, so a test can prove that a URL was fetched once or
     * that a cancelled queued download never reached the server.
     */
    final AtomicInteger requests = new AtomicInteger();
    HttpServer server;
    String tmpdir;

    @Before
    public void setUp() throws Exception {
        // Records the download, error, save, load and progress broadcasts, plus the
        // already-in-cache and deleted ones that single tests wait for.
        host = new Host(DOWNLOADED, ERROR, SAVED, LOADED, PROGRESS,
                P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DELETED");
        // As Android does, so the cache directory is the app's
        tmpdir = System.getProperty("java.io.tmpdir");
        // The old value is kept in tmpdir because the property is JVM-wide; tearDown puts it back.
        System.setProperty("java.io.tmpdir", host.app.getCacheDir().getPath());
        // Port 0 takes any free loopback port; url reads the real one back from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool of threads lets a /slow/ handler block on the latch without stalling other
        // requests, such as the queued /river.mp3 in the first test.
        server.setExecutor(Executors.newCachedThreadPool());
        // Serves the path twice over as audio; /missing 404s, *.html is a page
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // For /river.mp3, half is 10 bytes, so the declared length is 20 and the body reads
            // /river.mp3/river.mp3.
            byte[] half = path.getBytes(StandardCharsets.UTF_8);
            if (path.startsWith("/missing")) {
                // Length -1 sends no body, so the download fails on the status alone.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The text/html type is what failedDownloadsEndInError expects to find in the error
            // message.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * half.length);
            OutputStream body = exchange.getResponseBody();
            body.write(half);
            // Flushing the first half lets the client report progress before the /slow/ wait.
            body.flush();
            try {
                if (path.startsWith("/slow"))
                    release.await(10, SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            body.write(half);
            exchange.close();
        });
        server.start();
        service = host.service(AudioCacheService.class);
        cache = bind(service);
    }

    @After
    public void tearDown() {
        // Frees any handler still waiting, so stopping the server does not leave it blocked for up
        // to 10 seconds.
        release.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    @SuppressWarnings("unchecked")
    static AudioCache bind(AudioCacheService service) {
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    String url(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    Intent action(String name, String uri) {
        return new Intent(P + "AudioCache.action." + name).setClass(host.app, AudioCacheService.class).putExtra(FROM_URI, uri);
    }

    long count(String action) {
        return host.broadcasts.stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    /**
     * Downloads path and waits for a DOWNLOADED broadcast, so callers start from a cached file.
     */
    String downloaded(String path) {
        String uri = url(path);
        assertTrue(cache.download(uri));
        host.await(DOWNLOADED);
        return uri;
    }

    Notification downloadNotification() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /**
     * Once a download ends or fails, the service must have left the foreground and removed its
     * notification.
     */
    void assertNotInForeground() {
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(downloadNotification());
    }

    @Test
    public void downloadLandsInCacheWithProgressAndAutoplay() throws IOException {
        // The broadcast the service must send when the first download is done, since AUTOPLAY is
        // set.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String first = url("/slow/morning.mp3");
        String second = url("/river.mp3");
        host.app.startService(action("DOWNLOAD", first)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        host.app.startService(action("DOWNLOAD", second));

        host.await(PROGRESS);
        Notification shown = downloadNotification();
        // half is 17 bytes, so the maximum is 34; with the server holding back the second half,
        // progress is at most 17.
        int half = "/slow/morning.mp3".length();
        assertEquals(2 * half, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) <= half);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("_morning.mp3"));
        assertFalse(shadowOf(service).isForegroundStopped());
        // Only now can the slow body finish, after which both downloads complete.
        release.countDown();
        host.runUntil(() -> count(DOWNLOADED) == 2);

        for (String path : new String[] {"/slow/morning.mp3", "/river.mp3"}) {
            String uri = url(path);
            assertArrayEquals((path + path).getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
            assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(uri).state);
            assertTrue(cache.isCached(uri));
        }
        // find returns the earliest DOWNLOADED broadcast; it is the first URL's, and it carries
        // the path the file was saved to.
        Intent done = host.find(DOWNLOADED);
        assertEquals(first, done.getStringExtra(FROM_URI));
        assertEquals(cache.getFilePath(first), done.getStringExtra(P + "extra.TO_PATH"));
        assertNotInForeground();
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent -> "play".equals(intent.getAction())));
    }

    @Test
    public void failedDownloadsEndInError() throws IOException {
        // A socket bound and closed again leaves a port nothing listens on, so the first download
        // cannot connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        String[] uris = {"http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort() + "/gone.mp3",
                url("/missing.mp3"), url("/page.html")};
        for (String uri : uris)
            assertTrue(cache.download(uri));
        // The three fail in different ways: a refused connection, HTTP 404, and an HTML page
        // served with 200.
        host.runUntil(() -> count(ERROR) == 3);

        for (String uri : uris)
            assertEquals(CacheItem.State.ERROR, cache.getItem(uri).state);
        // The service passes the downloader's message on
        String messages = host.broadcasts.stream().map(intent -> intent.getStringExtra(P + "extra.ERROR_MESSAGE")).collect(Collectors.joining("\n"));
        assertTrue(messages, messages.contains("HTTP 404") && messages.contains("text/html"));

        // With no active network, download returns false and the service stays out of the
        // foreground.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(url("/river.mp3")));
        assertNotInForeground();
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        String uri = url("/slow/night.mp3");
        assertTrue(cache.download(uri));
        host.await(PROGRESS);
        // The cancel is delivered before the body is released, so it meets a running download.
        cache.cancelDownload(uri);
        host.deliver();
        release.countDown();
        host.runUntil(() -> cache.getItem(uri).state == CacheItem.State.CANCELLED);

        // Neither the final file nor the partial temp file may remain.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertNotInForeground();
    }

    @Test
    public void cancelOfAQueuedDownloadHoldsOnlyForRequestsBeforeIt() {
        String running = url("/slow/morning.mp3");
        String queued = url("/river.mp3");
        cache.download(running);
        cache.download(queued);
        host.await(PROGRESS);
        cache.cancelDownload(queued);
        host.deliver();
        release.countDown();
        host.runUntil(() -> cache.getItem(queued).state == CacheItem.State.CANCELLED && count(DOWNLOADED) == 1);
        // A single request means the cancelled queued download never reached the server.
        assertEquals(1, requests.get());

        // A new request for the same URL after the cancel is not held by it and completes.
        assertTrue(cache.download(queued));
        host.runUntil(() -> count(DOWNLOADED) == 2);
        assertTrue(cache.isCached(queued));
    }

    @Test
    public void cachedUrlIsNotDownloadedAgain() {
        String uri = downloaded("/river.mp3");
        // The second request is answered from the cache: the reply carries the file path, and the
        // server sees no new request.
        host.app.startService(action("DOWNLOAD", uri));

        assertEquals(cache.getFilePath(uri), host.await(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, requests.get());
        assertNotInForeground();
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = downloaded("/river.mp3");
        // Deleting removes the file and puts the item back to READY, so it no longer counts as
        // cached.
        host.app.startService(action("DELETE", uri));

        assertEquals(uri, host.await(P + "AudioCache.broadcast.DELETED").getStringExtra(FROM_URI));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertEquals(CacheItem.State.READY, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void savedFileComesBackAfterRestart() throws Exception {
        String uri = url("/river.mp3");
        // Marks the URL cached and downloaded without a real download, then saves the map as
        // saved.cache.
        cache.setItemFlag(uri, true);
        cache.setItemState(uri, CacheItem.State.DOWNLOADED);
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved.cache"));
        host.await(SAVED);
        // The app restarts: its service, receivers and maps in memory are gone
        AudioCacheService.registerCacheMap("saved.cache", null);
        // A fresh Host clears the local receivers and keeps its own service instances, so this
        // service starts with an empty map.
        Host restarted = new Host(LOADED);
        AudioCache cache = bind(restarted.service(AudioCacheService.class));
        assertFalse(cache.containsItem(uri));
        // Only switching to the saved file brings the item back, once LOADED arrives.
        cache.switchFile("saved.cache");
        restarted.await(LOADED);

        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(uri).state);
    }

    @Test
    public void preloadMergesAnOlderFileOnce() throws IOException {
        // An older map with room for 8 items, written to disk, holds /old.mp3, while the current
        // map holds /new.mp3 as QUEUED.
        AudioCacheMap older = new AudioCacheMap(8, null);
        older.setFlag(url("/old.mp3"), true);
        older.write(host.app, "older.cache");
        cache.setItemState(url("/new.mp3"), CacheItem.State.QUEUED);

        // The merge adds the old item without overwriting the current state of the new one.
        cache.preloadFile("older.cache");
        host.await(LOADED);
        assertTrue(cache.isCached(url("/old.mp3")));
        assertEquals(CacheItem.State.QUEUED, cache.getItem(url("/new.mp3")).state);
        host.runUntil(() -> !host.app.getFileStreamPath("older.cache").exists());

        // With the file deleted, a second preload starts no service.
        cache.preloadFile("older.cache");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadFinishingAfterASwitchIsRecordedInItsOwnFile() throws IOException {
        String uri = url("/slow/night.mp3");
        cache.switchFile("first.cache");
        assertTrue(cache.download(uri));
        host.await(PROGRESS);
        // The test waits for the SAVED broadcast the switch causes before it releases the body.
        cache.switchFile("second.cache");
        host.await(SAVED);
        release.countDown();

        assertEquals(uri, host.await(DOWNLOADED).getStringExtra(FROM_URI));
        // The finished download is recorded in first.cache on disk, not in the map that is now
        // current.
        assertTrue(AudioCacheMap.read(host.app, "first.cache").isCached(uri));
        assertFalse(cache.containsItem(uri));
        assertNotInForeground();
    }

    @Test
    public void fullMapDropsItsLeastRecentlyUsedItemAndTellsOnlyRealChanges() throws IOException {
        List<String> heard = new ArrayList<>();
        // Room for 2 items; both listeners write into heard, so its order is the order of the
        // reports.
        AudioCacheMap map = new AudioCacheMap(2, (from, path, deleted) -> heard.add(from + " deleted " + deleted));
        map.itemListener = (key, state) -> heard.add(key + " " + state);
        new File(map.getDirectory()).mkdirs();
        // a and b each get a flag and a real file, so dropping one must delete its file.
        for (String key : new String[] {"a", "b"}) {
            map.setFlag(key, true);
            assertTrue(new File(map.getFilePath(key)).createNewFile());
        }
        // Of the next three calls, only one c QUEUED report is heard, and a's READY state tells
        // nothing; c makes a third item, so b, not a, is dropped and its file deleted.
        map.setState("a", CacheItem.State.READY);
        map.setProgressState("c", 5, CacheItem.State.QUEUED);
        map.setState("c", CacheItem.State.QUEUED);
        // runUntil lets queued work run until both reports are in.
        host.runUntil(() -> heard.size() == 2);

        assertEquals(List.of("c QUEUED", "b deleted true"), heard);
        assertFalse(new File(map.getFilePath("b")).exists());
        assertTrue(map.contains("a") && !map.contains("b"));
    }

    @Test
    public void updaterKeepsTheOtherItemsOfAFileNotInMemory() throws IOException {
        AudioCacheMap stored = new AudioCacheMap(8, null);
        stored.setFlag("a", true);
        stored.write(host.app, "stored.cache");
        // The updater is asked to mark b downloaded in stored.cache, which no map in memory holds.
        host.app.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").setClass(host.app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "stored.cache").putExtra(P + "extra.KEY", "b"));
        host.await(DOWNLOADED);

        AudioCacheMap read = AudioCacheMap.read(host.app, "stored.cache");
        // The rewritten file keeps a beside b.
        assertTrue(read.isCached("a") && read.isCached("b"));
        assertEquals(CacheItem.State.DOWNLOADED, read.getState("b"));
    }
}
