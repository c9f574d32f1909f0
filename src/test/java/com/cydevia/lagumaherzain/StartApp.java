/*
 * Gathers every broadcast action the audio cache and playlist services send into one array and
 * registers a host that prints each one. It then queues three start intents and lets the host run
 * them in the order they were sent.
 */
package com.cydevia.lagumaherzain;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, which plays Android here: AudioCacheService with START and
 * DOWNLOAD for -Durl, and PlaylistManager with a load of -Dplaylist. Each intent the
 * app starts is handed to its service and each broadcast that comes back is printed. Not part of
 * the plain test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Suffixes appended to the audio cache broadcast prefix below.
     */
    private static final String[] BROADCASTS = {
            "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED",
            "STATUS_CHANGE"};

    @Test
    public void start() {
        String prefix = PlaylistManager.getPackagePrefix() + "broadcast.";
        // The five extra slots hold the playlist broadcasts added after the cache ones.
        String[] actions = new String[BROADCASTS.length + 5];
        for (int i = 0; i < BROADCASTS.length; i++) {
            actions[i] = "com.cydevia.lagumaherzain.AudioCache.broadcast." + BROADCASTS[i];
        }
        String[] playlistBroadcasts = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR", "PLAYLIST_EXPANDED"};
        for (int i = 0; i < playlistBroadcasts.length; i++) {
            actions[BROADCASTS.length + i] = prefix + playlistBroadcasts[i];
        }
        AndroidHost host = new AndroidHost(actions) {
            @Override
            void onBroadcast(Intent intent) {
                System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
            }
        };
        host.app.startService(new Intent("com.cydevia.lagumaherzain.AudioCache.action.START", null, host.app,
                AudioCacheService.class));
        host.app.startService(new Intent("com.cydevia.lagumaherzain.AudioCache.action.DOWNLOAD", null, host.app,
                AudioCacheService.class).putExtra("com.cydevia.lagumaherzain.extra.FROM_URI", System.getProperty("url")));
        host.app.startService(PlaylistManager.createLoadIntent(host.app, System.getProperty("playlist")));
        // Nothing runs until this call, so all three intents are queued before any service handles
        // them.
        host.run();
        host.close();
    }
}
