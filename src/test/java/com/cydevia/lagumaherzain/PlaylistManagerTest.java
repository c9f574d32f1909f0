/*
 * Drives PlaylistManager's save, load, expand and cancel jobs under Robolectric and checks the
 * broadcast each job sends back, the static loaded playlist and the status kept in shared
 * preferences. Each test starts a job with startService and lets the host run it. It then reads
 * what the host recorded. Saves write the loaded playlist to an app file, which later loads read
 * back and compare field by field. setUp empties the loaded playlist, so no test sees another's
 * playlist. The last test calls Playlist.PlaylistExpander directly instead of going through the
 * service.
 */
package com.cydevia.lagumaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = PlaylistManager.getPackagePrefix();
    /**
     * Extra keys are spelled out in full here, so a renamed key in PlaylistManager makes these
     * tests fail rather than silently match.
     */
    private static final String EXTRA = "com.cydevia.lagumaherzain.PlaylistManager.extra.";

    private AndroidHost host;

    @Before
    public void setUp() {
        // The host is given the five playlist broadcast actions, and the tests only ever read
        // broadcasts of these actions.
        host = new AndroidHost(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_EXPANDED");
        // The loaded playlist is static and outlives a test, so it is cleared before each one.
        PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Header fields and two tracks with distinct values, so a field swapped or dropped by a save
     * and load round trip shows up in a comparison.
     */
    private static Playlist playlist() {
        return new Playlist("p1", "Favourites", "music", "audio", "songs", 3, Arrays.asList(
                new Playlist.Track("a.mp3", "A", "first", "audio"), new Playlist.Track("b.mp3", "B", "second", "audio")));
    }

    private Intent intent(String action) {
        // An explicit component intent whose action is the prefix plus "action." plus the given
        // name, for example "action.SAVE".
        return new Intent(PREFIX + "action." + action, null, host.app, PlaylistManager.class);
    }

    /**
     * Only the last broadcast is returned, and the list is cleared first so it can only come from
     * this job. A job that sends nothing makes get fail with an index of minus one.
     */
    private Intent run(Intent intent) {
        host.broadcasts.clear();
        host.app.startService(intent);
        host.run();
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    private Intent load(String filename, long maxAge) {
        // The tests pass 0 wherever age must not decide the result: a save followed by a load with
        // 0 still loads.
        return run(PlaylistManager.createLoadIntent(host.app, filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private Intent expand() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_types);
    }

    private void assertBroadcast(Intent broadcast, String name, String status) {
        assertEquals(PREFIX + "broadcast." + name, broadcast.getAction());
        assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Compares value by value, track order included, because the loaded playlist is a new object
     * read from the file and not the one that was saved.
     */
    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(Arrays.asList(expected.id, expected.name, expected.folder, expected.type, expected.category, expected.sortOrder),
                Arrays.asList(actual.id, actual.name, actual.folder, actual.type, actual.category, actual.sortOrder));
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            Playlist.Track a = expected.tracks.get(i);
            Playlist.Track b = actual.tracks.get(i);
            assertEquals(Arrays.asList(a.file, a.title, a.description, a.type), Arrays.asList(b.file, b.title, b.description, b.type));
        }
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() {
        Playlist saved = playlist();
        PlaylistManager.setLoadedPlaylist(saved);
        Intent broadcast = run(intent("SAVE").putExtra(EXTRA + "FILENAME", "fav.playlist"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcast.getAction());
        // Cleared so the following assertions can only pass if the load rebuilt the playlist from
        // the file.
        PlaylistManager.setLoadedPlaylist(null);

        broadcast = load("fav.playlist", 0);

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcast.getAction());
        assertEquals("p1", broadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSamePlaylist(saved, PlaylistManager.getLoadedPlaylist());
        // A load also hands the very same object to AudioService, not a copy.
        assertSame(PlaylistManager.getLoadedPlaylist(), AudioService.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadReportsMissingStaleMalformedAndNamelessFiles() throws Exception {
        assertBroadcast(load("missing.playlist", 0), "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        PlaylistManager.setLoadedPlaylist(playlist());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.playlist"));
        // Sleeping 20 ms makes the file older than the 10 ms limit below, so that load is STALE,
        // while a 60 000 ms limit still accepts it.
        Thread.sleep(20);
        assertBroadcast(load("old.playlist", 10), "PLAYLIST_NOT_LOADED", "STALE");
        assertBroadcast(load("old.playlist", 60_000), "PLAYLIST_LOADED", null);

        // Text that is not a saved playlist, so reading it fails and the load reports
        // ERROR_LOADING rather than NOT_FOUND.
        try (OutputStream out = host.app.openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        assertBroadcast(load("bad.playlist", 0), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");

        // An empty name gets the generic ERROR action instead of PLAYLIST_NOT_LOADED.
        assertBroadcast(load("", 0), "ERROR", "ERROR_LOADING");
    }

    @Test
    public void expandBuildsTracksFromTheArraysAndSaves() {
        PlaylistManager.setLoadedPlaylist(playlist());
        // run is not used here because it keeps only the last broadcast, and this job sends two,
        // EXPANDED then SAVED.
        host.broadcasts.clear();
        host.app.startService(expand().putExtra(EXTRA + "FILENAME", "expanded.playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.run();

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions());
        Playlist expanded = PlaylistManager.getLoadedPlaylist();
        List<String> titles = Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(titles.size(), expanded.tracks.size());
        assertEquals(titles.get(1), expanded.tracks.get(1).title);
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_files)[1], expanded.tracks.get(1).file);
        // Expanding replaces only the tracks: every header field stays as in the fixture.
        assertEquals(Arrays.asList("p1", "Favourites", "music", "audio", "songs", 3),
                Arrays.asList(expanded.id, expanded.name, expanded.folder, expanded.type, expanded.category, expanded.sortOrder));
        assertSame(expanded, AudioService.getCurrentPlaylist());

        // Loading the file written after expanding shows that the save stored the expanded tracks.
        load("expanded.playlist", 0);
        assertSamePlaylist(expanded, PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void expandAndSaveWithoutAPlaylistOrNameFail() {
        // setUp left no loaded playlist, so there is nothing to expand.
        assertBroadcast(run(expand()), "ERROR", "ERROR_EXPANDING");
        assertBroadcast(run(intent("SAVE").putExtra(EXTRA + "FILENAME", "x.playlist")), "ERROR", "ERROR_SAVING");

        PlaylistManager.setLoadedPlaylist(playlist());
        // A loaded playlist with an empty file name still fails to save.
        assertBroadcast(run(intent("SAVE").putExtra(EXTRA + "FILENAME", "")), "ERROR", "ERROR_SAVING");
    }

    @Test
    public void cancelStopsALoadOrExpandUnderWay() {
        PlaylistManager.setLoadedPlaylist(playlist());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "fav.playlist"));

        assertBroadcast(cancelled(PlaylistManager.createLoadIntent(host.app, "fav.playlist")), "ERROR", "CANCELLED_LOADING");
        assertBroadcast(cancelled(expand()), "ERROR", "CANCELLED_EXPANDING");
    }

    /** CANCEL reaches onStartCommand on the main thread while the job waits in the worker's queue. */
    private Intent cancelled(Intent job) {
        host.broadcasts.clear();
        IntentServiceController<PlaylistManager> controller =
                Robolectric.buildIntentService(PlaylistManager.class, job).create();
        // Start id 1 is used because no other start of this controller exists. The cancel is sent
        // before handleIntent, so the job runs only after it.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        controller.handleIntent();
        host.run();
        // Exactly one broadcast is expected: the cancelled job sends only its cancellation error
        // and no loaded or expanded result.
        assertEquals(1, host.broadcasts.size());
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(host.app));
        store(PlaylistStatus.EXPANDING);
        // EXPANDING counts as both loading and saving, SAVING only as saving, and LOADING only as
        // loading.
        assertTrue(PlaylistManager.isExpanding(host.app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(PlaylistManager.isSavingOrExpanding(host.app));
        store(PlaylistStatus.SAVING);
        assertFalse(PlaylistManager.isExpanding(host.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(PlaylistManager.isSavingOrExpanding(host.app));
        store(PlaylistStatus.LOADING);
        assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(PlaylistManager.isSavingOrExpanding(host.app));
    }

    private void store(PlaylistStatus status) {
        // Writes the enum name under "STATUS" in the same preferences file that readStatus reads.
        // commit rather than apply makes the value readable at once.
        host.app.getSharedPreferences("com.cydevia.lagumaherzain.Audio498330.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", status.name()).commit();
    }

    @Test
    public void cancelledExpanderStopsAddingTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p2", "Other");
        // Cancelling before expand means expand reports cancelled and build returns a playlist
        // with no tracks, even though one track was offered.
        expander.cancel();
        assertTrue(expander.expand(new String[]{"a"}, new String[]{"A"}, new String[]{""}, new String[]{"audio"}).isCancelled());
        assertEquals(0, expander.build().tracks.size());
    }
}
