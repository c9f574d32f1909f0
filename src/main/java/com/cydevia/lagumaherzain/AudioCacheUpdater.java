package com.cydevia.lagumaherzain;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: KEY gets PATH, is
 * marked downloaded and DOWNLOADED, and the file AUDIO_CACHE_FILENAME is written. Broadcasts SAVED
 * with the request's extras, or ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.cydevia.lagumaherzain.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.cydevia.lagumaherzain.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.cydevia.lagumaherzain.extra.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // No file yet: the new map starts it.
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
            }
            broadcast = new Intent(BROADCAST + "SAVED");
            broadcast.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent(BROADCAST + "ERROR");
            broadcast.putExtra(EXTRA + "KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
