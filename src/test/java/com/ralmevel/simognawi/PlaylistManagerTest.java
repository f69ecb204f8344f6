/*
 * Tests the playlist manager services under Robolectric. Each test sets or clears the current
 * playlist, starts EXPAND, LOAD, SAVE or CANCEL Intents, and lets Host deliver them and collect
 * the managers' broadcasts. The Gate context halts the manager's worker thread each time it reads
 * shared preferences to store a status, so a test can see each stored status and slip Intents in
 * between. Expansion reads the app's string arrays, and the expected playlist is the bare metadata
 * followed by APP_TRACKS.
 */
package com.ralmevel.simognawi;

import static com.ralmevel.simognawi.Audioplayer_1602695762_47ed97d888_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Each job runs on the 47ed97d888 manager, whose static members are imported; the last test runs
 * the other two managers under their own names.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * These are the action prefixes of the three managers; F is spelled out and goes with its own
     * extra prefix, as its expand call shows.
     */
    private static final String M = actionPrefix();
    private static final String F = "com.example.musicapp.Audioplayer_1602695762_f6048d3448.PlaylistManager.";
    private static final String Z = Audioplayer_1602695763_0fcac33a35_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.ralmevel.simognawi.PlaylistManager.extra.";
    /**
     * What the app's four arrays give, per track: location, title, description and MIME type, in
     * array order.
     */
    private static final List<String> APP_TRACKS = Arrays.asList(
            "https://audio.example.com/simognawi/morning.mp3", "Morning", "Birds at dawn", "audio/mpeg",
            "https://audio.example.com/simognawi/river.ogg", "River", "Water over stones", "audio/ogg",
            "https://audio.example.com/simognawi/night.mp3", "Night", "Crickets after dark", "audio/mpeg");

    /**
     * Listens for the five result broadcasts of each manager, fifteen actions in all.
     */
    private final Host host = new Host(broadcasts(M, F, Z));

    private static String[] broadcasts(String... prefixes) {
        List<String> actions = new ArrayList<>();
        for (String prefix : prefixes)
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                actions.add(prefix + "broadcast." + name);
        return actions.toArray(new String[0]);
    }

    /** The playlist the app sets before expanding: metadata and no tracks. */
    private static Playlist bare() {
        Playlist playlist = new Playlist("walk", "Morning walk");
        playlist.author = "Ana";
        playlist.description = "Sounds outside";
        playlist.category = "Nature";
        playlist.artwork = "https://audio.example.com/simognawi/walk.png";
        return playlist;
    }

    /**
     * Flattens a playlist for comparison: six metadata fields, then four per track.
     */
    private static List<String> contents(Playlist playlist) {
        List<String> all = new ArrayList<>(Arrays.asList(playlist.id, playlist.name, playlist.author,
                playlist.description, playlist.category, playlist.artwork));
        for (AudioItem track : playlist.tracks)
            all.addAll(Arrays.asList(track.location, track.title, track.description, track.type));
        return all;
    }

    private static List<String> expanded() {
        List<String> all = contents(bare());
        all.addAll(APP_TRACKS);
        return all;
    }

    /** EXPAND with the app's arrays, saving to filename unless it is null. */
    private void expand(Class<?> manager, String prefix, String extra, String filename) {
        // The arrays go as resource ids, and saving after expansion is asked for only when a
        // filename is given.
        host.app.startService(new Intent(prefix + "action.EXPAND", null, host.app, manager)
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "FILENAME", filename)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", filename != null));
    }

    private void load(String filename, long maxAge) {
        // A saved file older than maxAge milliseconds is reported STALE instead of loaded.
        host.app.startService(loadIntent(host.app, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge));
    }

    private void start(String action, String filename) {
        host.app.startService(new Intent(action, null, host.app, Audioplayer_1602695762_47ed97d888_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename));
    }

    private String status(String broadcast) {
        // Waits for the first broadcast of that action and returns its status, a PlaylistStatus
        // name.
        return host.await(broadcast).getStringExtra(EXTRA_STATUS);
    }

    /**
     * Becomes the service's base context, so that its worker stops before it stores each status
     * until the test lets it go on.
     */
    private static final class Gate extends ContextWrapper {
        private final Semaphore stopped = new Semaphore(0), go = new Semaphore(0);
        private volatile boolean open;

        Gate(Service service) {
            super(service.getBaseContext());
            // Replacing the service's base context makes its getSharedPreferences calls pass
            // through this Gate.
            ReflectionHelpers.setField(service, "mBase", this);
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            // Only calls off the main looper wait, so the test thread and main-thread code pass;
            // each wait gives up after 10 seconds.
            if (!open && Looper.myLooper() != Looper.getMainLooper()) {
                stopped.release();
                try {
                    go.tryAcquire(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            return super.getSharedPreferences(name, mode);
        }

        /** Waits until the worker is about to store a status. */
        void reached() throws InterruptedException {
            assertTrue(stopped.tryAcquire(10, TimeUnit.SECONDS));
        }

        /** Lets the worker store that status, and waits until it is about to store the next. */
        void step() throws InterruptedException {
            // Each go permit lets exactly one waiting call through.
            go.release();
            reached();
        }

        void open() {
            // Later calls no longer wait, and the release frees the one already waiting.
            open = true;
            go.release();
        }
    }

    /** The stored status and what isExpanding, isLoadingOrExpanding, isSavingOrExpanding say. */
    private String helpers() {
        return getStatus(host.app) + " " + isExpanding(host.app) + " " + isLoadingOrExpanding(host.app) + " "
                + isSavingOrExpanding(host.app);
    }

    @Test
    public void expandFillsTheCurrentPlaylistFromTheAppArraysThenSavesIt() {
        setCurrentPlaylist(bare());
        expand(Audioplayer_1602695762_47ed97d888_PlaylistManager.class, M, EXTRA, "walk.json");

        // Expansion also hands the result to AudioService.playlist, and the file exists once
        // PLAYLIST_SAVED arrives.
        host.await(M + "broadcast.PLAYLIST_EXPANDED");
        assertEquals(expanded(), contents(getCurrentPlaylist()));
        assertEquals(expanded(), contents(AudioService.playlist));
        host.await(M + "broadcast.PLAYLIST_SAVED");
        assertTrue(host.app.getFileStreamPath("walk.json").isFile());
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrentUnlessTheFileIsMissingOrStale() throws IOException {
        Playlist saved = bare();
        // The saved playlist differs from the app arrays: it has no artwork and only one track.
        saved.artwork = null;
        saved.tracks.add(new AudioItem("https://a.example/r.ogg", "River", "Water", "audio/ogg"));
        new Playlist.PlaylistFile(saved).write(host.app, "walk.json");
        // Cleared so that only the load can make the saved playlist current.
        setCurrentPlaylist(null);

        load("walk.json", 30000);
        host.await(M + "broadcast.PLAYLIST_LOADED");
        assertEquals(contents(saved), contents(getCurrentPlaylist()));

        load("gone.json", 0);
        assertEquals("NOT_FOUND", status(M + "broadcast.PLAYLIST_NOT_LOADED"));
        // find returns the first match, so the earlier NOT_LOADED broadcast must go before the
        // next status is read.
        host.broadcasts.clear();
        // 60 seconds old against a 30-second maximum, hence STALE.
        host.app.getFileStreamPath("walk.json").setLastModified(System.currentTimeMillis() - 60000);
        load("walk.json", 30000);
        assertEquals("STALE", status(M + "broadcast.PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistButNotWithoutAFilename() {
        setCurrentPlaylist(bare());
        start(ACTION_SAVE, "walk.json");
        host.await(M + "broadcast.PLAYLIST_SAVED");
        assertTrue(host.app.getFileStreamPath("walk.json").isFile());

        // Without a filename the save fails with an ERROR broadcast carrying ERROR_SAVING.
        start(ACTION_SAVE, null);
        assertEquals("ERROR_SAVING", status(M + "broadcast.ERROR"));
    }

    @Test
    public void cancelDropsTheRunningLoadAndTheQueuedExpansion() throws Exception {
        Playlist current = bare();
        setCurrentPlaylist(current);
        new Playlist.PlaylistFile(bare()).write(host.app, "walk.json");
        // The gate goes in before any Intent, so the worker halts at its first status write while
        // the expansion is still queued.
        Gate gate = new Gate(host.service(Audioplayer_1602695762_47ed97d888_PlaylistManager.class));
        load("walk.json", 0);
        expand(Audioplayer_1602695762_47ed97d888_PlaylistManager.class, M, EXTRA, null);
        host.deliver();
        gate.reached();

        // The cancel arrives while the load is held; open then lets the worker run freely.
        start(ACTION_CANCEL, null);
        host.deliver();
        gate.open();
        // Queued behind the expansion, so once it is saved the expansion has ended
        start(ACTION_SAVE, "walk.json");
        host.await(M + "broadcast.PLAYLIST_SAVED");
        // Exactly two errors are expected, the load's and then the expansion's, and the current
        // playlist object was never replaced.
        List<String> errors = new ArrayList<>();
        for (Intent intent : host.broadcasts)
            if (intent.getAction().endsWith("ERROR"))
                errors.add(intent.getStringExtra(EXTRA_STATUS));
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), errors);
        assertSame(current, getCurrentPlaylist());
    }

    @Test
    public void statusHelpersReportWhatTheServiceIsDoing() throws Exception {
        Gate gate = new Gate(host.service(Audioplayer_1602695762_47ed97d888_PlaylistManager.class));
        setCurrentPlaylist(bare());
        expand(Audioplayer_1602695762_47ed97d888_PlaylistManager.class, M, EXTRA, "walk.json");
        host.deliver();
        // Each step stores one status and halts before the next; helpers then shows the stored
        // status along with isExpanding, isLoadingOrExpanding and isSavingOrExpanding.
        gate.reached();
        gate.step(); // stores EXPANDING
        assertEquals("EXPANDING true true true", helpers());
        gate.step(); // stores EXPANDED
        gate.step(); // stores SAVING
        assertEquals("SAVING false false true", helpers());
        // The load is queued while the save is held, so its LOADING comes after SAVED.
        load("walk.json", 0);
        host.deliver();
        gate.step();
        // Between the save and the load, all three helpers are false.
        assertEquals("SAVED false false false", helpers());
        gate.step();
        assertEquals("LOADING false true false", helpers());
        gate.open();
        host.await(M + "broadcast.PLAYLIST_LOADED");
    }

    @Test
    public void theOtherManagersExpandSaveAndLoadUnderTheirOwnNames() {
        // The two other managers keep their own current playlists, so both are set here.
        Audioplayer_1602695762_f6048d3448_PlaylistManager.setCurrentPlaylist(bare());
        Audioplayer_1602695763_0fcac33a35_PlaylistManager.setCurrentPlaylist(bare());
        expand(Audioplayer_1602695762_f6048d3448_PlaylistManager.class, F, "com.example.musicapp.PlaylistManager.extra.", "f.json");
        host.await(F + "broadcast.PLAYLIST_SAVED");
        // Each expansion also replaces AudioService.playlist.
        assertEquals(expanded(), contents(AudioService.playlist));
        expand(Audioplayer_1602695763_0fcac33a35_PlaylistManager.class, Z, EXTRA, "z.json");
        host.await(Z + "broadcast.PLAYLIST_SAVED");
        assertEquals(expanded(), contents(AudioService.playlist));
        // Cleared so the loads below must restore them from f.json and z.json.
        Audioplayer_1602695762_f6048d3448_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1602695763_0fcac33a35_PlaylistManager.setCurrentPlaylist(null);

        host.app.startService(Audioplayer_1602695762_f6048d3448_PlaylistManager.createLoadIntent(host.app, "f.json"));
        host.app.startService(Audioplayer_1602695763_0fcac33a35_PlaylistManager.createLoadIntent(host.app, "z.json"));
        host.await(F + "broadcast.PLAYLIST_LOADED");
        host.await(Z + "broadcast.PLAYLIST_LOADED");
        assertEquals(expanded(), contents(Audioplayer_1602695762_f6048d3448_PlaylistManager.getCurrentPlaylist()));
        assertEquals(expanded(), contents(Audioplayer_1602695763_0fcac33a35_PlaylistManager.getCurrentPlaylist()));
        // Each manager keeps its own stored status: the two that loaded read FRESH, while the
        // imported one, not run in this test, stays UNKNOWN.
        assertEquals(Arrays.asList(PlaylistStatus.FRESH, PlaylistStatus.FRESH, PlaylistStatus.UNKNOWN), Arrays.asList(
                Audioplayer_1602695762_f6048d3448_PlaylistManager.readStatus(host.app),
                Audioplayer_1602695763_0fcac33a35_PlaylistManager.readStatus(host.app),
                getStatus(host.app)));
    }
}
