/*
 * Checks the "Track info" menu action of both player screens under Robolectric, for tracks fetched
 * over HTTP and read from files. A local HTTP server and fake metadata stand in for real media,
 * and each test launches a screen, asks for the info and then checks either the info dialog or the
 * error toast. The fields the screens set (infoText, trackInfoError, failedStreamUrl and the ready
 * flags) are read back after the request ends.
 */
package com.ralmevel.simognawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;

    /** Serves /song.mp3; any other path is 404. */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs don't clash; base reads the
        // chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            // Four bytes are enough to answer the request; the tags come from
            // ShadowMediaMetadataRetriever, not from this body.
            exchange.getResponseBody().write(new byte[] {'I', 'D', '3', 4});
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // Delay 0 closes the server at once so the next test's server starts fresh.
        server.stop(0);
    }

    private static <T extends Audioplayer_1602695763_0fcac33a35> T askInfo(Class<T> screen, Uri track, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(track, "audio/mpeg");
        // Without a title neither extra is sent, which is how the untagged test gets the name-only
        // fallback.
        if (title != null)
            intent.putExtra(Audioplayer_1602695763_0fcac33a35.EXTRA_TITLE, title)
                    .putExtra(Audioplayer_1602695763_0fcac33a35.EXTRA_DESCRIPTION, "Live take");
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(activity).clickMenuItem(R.id.track_info);
        // The wait ends on either outcome; any toast counts, since no toast is shown before the
        // menu click in these tests.
        new Host().runUntil(() -> activity.infoText != null || ShadowToast.shownToastCount() > 0);
        return activity;
    }

    /** What dialog 2 shows, once dialog 3 went. */
    private static String shownInfo(Audioplayer_1602695763_0fcac33a35 screen) {
        AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        // Dialog 3 must be gone once the info is shown, so the two never stay up together.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Track info", shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    private static void assertToastOnly(Audioplayer_1602695763_0fcac33a35 screen) {
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /**
     * Metadata is keyed by the data source, so the source built here must match the one the screen
     * passes to its retriever (URL with empty headers, or bare file path).
     */
    private static void tag(DataSource track, int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(track, key, value);
    }

    @Test
    public void trackWithTagsShowsArtistAlbumAndYear() {
        String url = base + "song.mp3";
        DataSource track = DataSource.toDataSource(url, Collections.emptyMap());
        tag(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nina");
        tag(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pastel");
        tag(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1965");
        Audioplayer_1602695763_0fcac33a35 screen = askInfo(Audioplayer_1602695763_0fcac33a35.class, Uri.parse(url), "Sinnerman");

        assertEquals("Sinnerman", screen.getTitle().toString());
        // Lines keep the order Title, Artist, Album, Year, Description; keys with no tag are left
        // out.
        assertEquals("Title: Sinnerman\nArtist: Nina\nAlbum: Pastel\nYear: 1965\nDescription: Live take", shownInfo(screen));
        assertTrue(screen.infoAvailable);
    }

    @Test
    public void trackFileWithTagsShowsGenre() throws Exception {
        File file = folder.newFile("song.mp3");
        tag(DataSource.toDataSource(file.getPath()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nina");
        tag(DataSource.toDataSource(file.getPath()), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        Audioplayer_1602695762_f6048d3448 screen = askInfo(Audioplayer_1602695762_f6048d3448.class, Uri.fromFile(file), "Sinnerman");

        // Album and year were never tagged, so only Artist and Genre appear between Title and
        // Description.
        assertEquals("Title: Sinnerman\nArtist: Nina\nGenre: Jazz\nDescription: Live take", shownInfo(screen));
        assertNull(screen.trackInfoError);
    }

    @Test
    public void trackWithoutTagsShowsItsNameOnly() {
        Audioplayer_1602695762_f6048d3448 screen = askInfo(Audioplayer_1602695762_f6048d3448.class, Uri.parse(base + "song.mp3"), null);

        // With no tags and no title extra, the title falls back to the last path segment and no
        // Description line appears.
        assertEquals("Title: song.mp3", shownInfo(screen));
        assertTrue(screen.trackInfoReady);
    }

    @Test
    public void httpErrorShowsToastAndRecordsUrl() {
        // gone.mp3 has no context on the server, so the request gets a 404.
        Audioplayer_1602695763_0fcac33a35 screen = askInfo(Audioplayer_1602695763_0fcac33a35.class, Uri.parse(base + "gone.mp3"), "Gone");

        assertToastOnly(screen);
        assertEquals(base + "gone.mp3", screen.failedStreamUrl);
    }

    @Test
    public void missingFileShowsToastAndRecordsMessage() {
        File file = new File(folder.getRoot(), "missing.mp3");
        Audioplayer_1602695762_f6048d3448 screen = askInfo(Audioplayer_1602695762_f6048d3448.class, Uri.parse(file.getPath()), "Gone");

        assertToastOnly(screen);
        // The expected text is the file-not-found message for the path, as the file is never
        // created.
        assertEquals(file.getPath() + " (No such file or directory)", screen.trackInfoError);
    }
}
