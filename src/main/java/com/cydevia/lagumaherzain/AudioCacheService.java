/*
 * Keeps an in-memory map of audio items keyed by URL and drives downloading, saving and loading of
 * that map by starting worker services with intents and reacting to their local broadcasts.
 * startDownload marks an item QUEUED, gives it a path, starts FileDownloader and raises a
 * foreground notification. Downloader, updater, saver and loader results arrive through four inner
 * receivers, which update item status, rebroadcast AudioCache events and lower the active-download
 * count. A static name-to-map registry passes maps to the saver and loader by file name. Status
 * changes stamp lastChangeTime, and saveIfChanged compares it with lastSaveTime to decide whether
 * a save is due, which happens when the last active download ends and on destroy.
 */
package com.cydevia.lagumaherzain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager over one active AudioCacheMap held in cache. The fields below are
 * shared between the public methods and the inner receivers, and LocalBroadcastManager delivers to
 * those receivers on the main thread.
 */
public class AudioCacheService
extends Service
implements AudioCacheManager {

    /**
     * Assigned in onCreate; every outgoing broadcast and every receiver registration in this class
     * goes through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the map whose save is in progress, or "" when none is. startSaver refuses a second
     * save for the same name until a saver outcome resets this field.
     */
    private String savingFileName;
    /**
     * Stamped by statusForwarder and by the loader receiver whenever the active map changes;
     * compared with lastSaveTime in hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Set only on a matching SAVED broadcast, and then to saveStartTime rather than the time the
     * SAVED broadcast arrived.
     */
    private long lastSaveTime;
    /**
     * Taken when startSaver launches the saver. For example, with a change at 1000, a save started
     * at 1200 and another change at 1300, SAVED sets lastSaveTime to 1200, so 1300 > 1200 still
     * counts as unsaved.
     */
    private long saveStartTime;

    /**
     * Name being loaded, or "" when idle; startLoader uses it to avoid starting a second load for
     * the same name, and loader outcomes reset it.
     */
    private String loadingFileName;

    /**
     * Name the active map is registered and saved under. It stays "" until switchCurrentFile sets
     * it, and while it is empty saveIfChanged and the SAVE_CACHE fallback have no name to use.
     */
    String currentFileName = "";
    /**
     * When non-empty, each saver outcome starts a loader for this name and then clears it;
     * startLoader and a matching LOADED broadcast clear it as well.
     */
    private String queuedFileName = "";

    /**
     * URLs whose download was started here or reported as DOWNLOADING. The set is created lazily
     * and reset to null whenever it becomes empty, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Each of the four receivers is null while unregistered; onCreate and onDestroy use that as
     * the guard against registering or unregistering twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Attached to every map this service creates or adopts. It turns the map's delete results into
     * a DELETED broadcast on success, or an ERROR broadcast with a formatted message on failure.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(url, message);
            }
        }
    };

    /**
     * Field initialiser with a capacity of 1024 and the delete listener. onCreate replaces it only
     * if it is null or AudioCacheMap.EMPTY, and onCreate is where statusForwarder gets attached.
     */
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
    /**
     * Optional listener called after the STATUS_CHANGE broadcast, but only when it is non-null.
     */
    private StatusListener externalStatusListener;

    /**
     * Installed as statusListener on the active map. Each item status change stamps
     * lastChangeTime, which makes hasUnsavedChanges true, then broadcasts STATUS_CHANGE with the
     * status enum name and the item key.
     */
    private StatusListener statusForwarder = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cydevia.lagumaherzain.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cydevia.lagumaherzain.extra.STATUS", status.name());
            intent.putExtra("com.cydevia.lagumaherzain.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null){
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Obtained in onCreate; used for the channel on O and above and for progress updates to the
     * download notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised by one for each download that startDownload actually starts. A finished, cancelled or
     * failed pending download lowers it by one, and when it reaches zero or less it is clamped to
     * 0, the map is saved if it changed, and the service leaves the foreground.
     */
    private int activeDownloadCount;

    public AudioCacheService() { }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call reuses the same notification id, so repeated downloads update one notification
     * instead of stacking several; the PROGRESS handler later refreshes it with notify under that
     * same id.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static, so it is shared by every instance in the process and outlives a single service
     * instance. startSaver registers a map here just before handing the saver nothing but the
     * map's name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Null or empty names are ignored, and a null map removes the entry. The branch matters
     * because ConcurrentHashMap rejects null keys and values.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(fileName, cache);
            } else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, when no registry exists yet, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getRegisteredCache(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                result = caches.get(fileName);
            }
        }
        return result;
    }

    /**
     * Persists the flag under the key "notfound_" plus the name in the private "AudioCacheService"
     * preferences. apply() writes asynchronously, so a read right afterwards through the same
     * preferences object already sees the value.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences data = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (data != null) {
                SharedPreferences.Editor editor = data.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Unlike markNotFound, this method has no null check on filename, so callers must pass a
     * non-null name; an empty name returns false without touching preferences.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences data = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (data != null) {
                result = data.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Saves the active map under currentFileName only when it changed after the last successful
     * save started. This runs from onDestroy and whenever the active-download count drops to zero.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. Otherwise
     * it registers the map under the name, records the name and start time for the SAVED handler,
     * and starts AudioCacheSaver through ContextCompat, which uses startForegroundService on O and
     * above.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFileName)) {
                    Intent intent =
                    new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    AudioCacheService.registerCache(filename, map);
                    intent.putExtra("com.cydevia.lagumaherzain.extra.FILENAME", filename);
                    savingFileName = filename;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Strict comparison: equal timestamps count as saved, and with both fields at their initial 0
     * nothing is due.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so every setContentText or setProgress call changes this shared
     * builder. It posts to the "audio_cache" channel that onCreate creates on O and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so a URL added by startDownload and again by a DOWNLOADING
     * broadcast appears only once.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    // Other components interface

    final void saveCache(String filename) {
        // Saves the active map under the given name whether or not it changed; startSaver's own
        // guards still apply.
        startSaver(filename, cache);
    }

    /**
     * The setters below forward to the active map and do nothing while cache is null, which is the
     * state after onDestroy.
     */
    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null){
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemProgressAndStatus(String key, int value, CacheItem.Status status) {
        if (cache != null){
            cache.setProgressAndStatus(key, value, status);
        }
    }

    @Override
    public final void setItemProgress(String key, int value) {
        if (cache != null){
            cache.setProgress(key, value);
        }
    }

    /**
     * The flag given here is stored as the map's downloaded flag.
     */
    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null){
            cache.setDownloaded(key, flag);
        }
    }

    /**
     * The getters below return "" or false when there is no active map instead of failing.
     */
    @Override
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null){
            result = cache.getDirectory();
        }
        return result;
    }

    @Override
    public final String getItemPath(String url) {
        String result = "";
        if (cache != null){
            result = cache.getPath(url);
        }
        return result;
    }

    @Override
    public final String getItemDirectory(String url) {
        String result = "";
        if (cache != null){
            result = cache.getItemDirectory(url);
        }
        return result;
    }

    @Override
    public final boolean isItemCached(String url) {
        boolean result = false;
        if (cache != null){
            result = cache.isCached(url);
        }
        return result;
    }

    /**
     * Answers through the map's contains, while isItemCached uses isCached.
     */
    @Override
    public final boolean isItemDownloaded(String url) {
        boolean result = false;
        if (cache != null){
            result = cache.contains(url);
        }
        return result;
    }

    /**
     * Falls back to CacheItem.empty() when there is no active map, so this branch never returns
     * null.
     */
    @Override
    public final CacheItem getCacheItem(String url) {
        CacheItem result;
        if (cache != null){
            result = cache.getItem(url);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Returns true once the URL is found cached, even if the path is empty and nothing is done, or
     * if the file is deleted later on another thread. Returns false with no active map, a null or
     * empty URL, no connection according to ConnectionChecker, or an uncached URL.
     */
    @Override
    public final boolean deleteCachedItem(final String url) {
        boolean result = false;
        if (cache != null) {
            if (url != null && url.length() > 0) {
                if (ConnectionChecker.isAvailable()) {
                    if (cache.isCached(url)) {
                        final String path = cache.getPath(url);
                        if (path != null && path.length() > 0) {
                            File f = new File (path);
                            if (f.exists()) {
                                // Deletes the file asynchronously. On success the callback marks
                                // the item not downloaded and READY and broadcasts DELETED; on
                                // failure it broadcasts ERROR with the path in the message.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onFileDeleted(boolean success) {
                                        if (success) {
                                            cache.setDownloaded(url, false);
                                            cache.setStatus(url, CacheItem.Status.READY);
                                            broadcastDeleted(url, path);
                                        } else {
                                            String message = getString(R.string.unable_to_delete_file, path);
                                            broadcastErrorMessage(url, message);
                                        }
                                    }
                                });
                                task.execute(path);

                            } else {
                                // The file is already gone, so the item is reset right away
                                // without a DELETED broadcast.
                                cache.setDownloaded(url, false);
                                cache.setStatus(url, CacheItem.Status.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true when the URL is already pending, is served from the cache, or has a download
     * started here. It returns false with no active map, an empty URL, or no connection.
     */
    @Override
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before anything else, so a second request for a pending URL returns early
        // without touching its status, path or count.
        if (isPendingDownload(url)) {
            // Already being downloaded
            return true;
        }
        if (cache != null) {
            if (url != null && url.length() > 0) {
                // A cache hit needs overwrite to be false and the file to still exist on disk. If
                // the map lists the URL but the file is missing, the code falls through and
                // downloads it again.
                if (!overwrite && cache.isCached(url)) {
                    String path = cache.getPath(url);
                    File f = new File(path);
                    if (f.exists()) {
                        cache.setStatus(url, CacheItem.Status.READY);
                        broadcastAlreadyInCache(url, path);
                        return true;
                    }
                }
                if (ConnectionChecker.isAvailable()) {
                    // Only a download that is started adds one to activeDownloadCount; a cache hit
                    // or a refused request leaves it as it was.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    // QUEUED passes through statusForwarder, so listeners hear about the item
                    // before the downloader starts.
                    cache.setStatus(url, CacheItem.Status.QUEUED);
                    File dir = new File(cache.getDirectory());
                    // The result of mkdirs is ignored; an existing directory is fine.
                    dir.mkdirs();
                    // A new path is created and stored for every started download, and the intent
                    // below reads it back through getPath.
                    String newPath = cache.createPath(url);
                    cache.setPath(url, newPath);

                    Intent intent =
                    new Intent(AudioCacheService.this, FileDownloader.class);

                    intent.putExtra("com.cydevia.lagumaherzain.extra.FROM_URI", url);
                    intent.putExtra("com.cydevia.lagumaherzain.extra.TO_PATH", cache.getPath(url));

                    intent.putExtra("com.cydevia.lagumaherzain.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.cydevia.lagumaherzain.extra.AUTOPLAY", autoplay);
                    // Tags the download with the name of the map that started it.
                    // FileDownloaderReceiver compares this with currentFileName to decide whether
                    // the result belongs to the active map or goes to AudioCacheUpdater.
                    intent.putExtra("com.cydevia.lagumaherzain.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.cydevia.lagumaherzain.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        intent.putExtra("com.cydevia.lagumaherzain.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader intent always carries OVERWRITE false; the overwrite argument
                    // only decides whether the cache-hit check above runs.
                    intent.putExtra("com.cydevia.lagumaherzain.extra.OVERWRITE", false);
                    // Mime types the downloader must treat as unacceptable
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.cydevia.lagumaherzain.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(intent);

                    // Marking the URL pending is what makes a repeat request return early at the
                    // top of this method.
                    addPendingDownload(url);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean queueDownload(String url){
        return startDownload(url, false, false, null);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when a saver, loader or
     * downloader reports no detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagumaherzain.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagumaherzain.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagumaherzain.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagumaherzain.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cydevia.lagumaherzain.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagumaherzain.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagumaherzain.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagumaherzain.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagumaherzain.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagumaherzain.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagumaherzain.extra.FROM_URI", key);
        intent.putExtra("com.cydevia.lagumaherzain.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagumaherzain.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagumaherzain.extra.FROM_URI", key);
        intent.putExtra("com.cydevia.lagumaherzain.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagumaherzain.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagumaherzain.extra.FROM_URI", key);
        intent.putExtra("com.cydevia.lagumaherzain.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered under the name, a fresh empty map becomes active, is registered, and
     * a loader is started to fill it. Otherwise the registered map is adopted, the listeners are
     * attached to it, and with merge set the previously active map is merged into it. The map !=
     * cache check keeps a map from being merged into itself.
     */
    final void switchCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        if (map == null){
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            cache.statusListener = statusForwarder;
            AudioCacheService.registerCache(filename, cache);
            startLoader(filename);
        } else {
            map.deleteResultListener = deleteListener;
            map.statusListener = statusForwarder;
            if (merge){
                if (cache != null && map != cache){
                    map.mergeFrom(cache);
                }
            }
            cache = map;
        }
        currentFileName = filename;
    }

    /**
     * Allows one load per name at a time. Clearing a matching queuedFileName stops a later saver
     * outcome from starting the same load again.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent =
                new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cydevia.lagumaherzain.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);

                if (filename.equals(queuedFileName)){
                    queuedFileName = "";
                }
            }
        }
    }


    // Pending downloads
    final boolean isPendingDownload(String url) {
        // Null-safe for both the set and the URL.
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channel for Android Oreo and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel is needed on O and above before notifications can post to "audio_cache".
            // Creating one that already exists does no harm, and low importance with no lights,
            // vibration or badge keeps the download notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initialiser normally already supplies a map; this only replaces a missing or
        // EMPTY one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusForwarder;

        // Each filter also lists CATEGORY_DEFAULT, matching the category the senders in this class
        // add to their intents.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagumaherzain.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cydevia.lagumaherzain.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cydevia.lagumaherzain.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cydevia.lagumaherzain.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagumaherzain.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagumaherzain.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cydevia.lagumaherzain.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagumaherzain.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // The in-flight save guard starts out clear whenever the receiver is registered.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagumaherzain.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cydevia.lagumaherzain.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cydevia.lagumaherzain.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagumaherzain.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Likewise, the in-flight load guard starts out clear.
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagumaherzain.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cydevia.lagumaherzain.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagumaherzain.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(cache != null){
            cache.statusListener = null;
            cache.deleteResultListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.cydevia.lagumaherzain.AudioCache.action.START")){

        } else if (action.equals("com.cydevia.lagumaherzain.AudioCache.action.SAVE_CACHE")){
            String filename = intent.getStringExtra("com.cydevia.lagumaherzain.extra.FILENAME");
            // Falls back to currentFileName when no name is given. If both are empty, startSaver
            // receives a null or empty name and ignores it.
            if (filename == null || filename.length() == 0){
                if (currentFileName != null && currentFileName.length() > 0){
                    filename = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.cydevia.lagumaherzain.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save starts only when hasUnsavedChanges is true;
            // without it, the save is unconditional.
            if (!onlyIfChanged || hasUnsavedChanges()){
                saveCache(filename);
            }
        } else if (action.equals("com.cydevia.lagumaherzain.AudioCache.action.LOAD_CACHE")){
            String filename = intent.getStringExtra("com.cydevia.lagumaherzain.extra.FILENAME");
            // Same fallback as SAVE_CACHE, and startLoader likewise ignores a name that is still
            // empty.
            if (filename == null || filename.length() == 0){
                if (currentFileName != null && currentFileName.length() > 0){
                    filename = currentFileName;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.cydevia.lagumaherzain.AudioCache.action.SET_ITEM")){

        } else if (action.equals("com.cydevia.lagumaherzain.AudioCache.action.DOWNLOAD")){
            String url = intent.getStringExtra("com.cydevia.lagumaherzain.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cydevia.lagumaherzain.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cydevia.lagumaherzain.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.lagumaherzain.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cydevia.lagumaherzain.AudioCache.action.DELETE")){
            String url = intent.getStringExtra("com.cydevia.lagumaherzain.extra.FROM_URI");
            deleteCachedItem(url);
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Each outcome applies only when its file name equals savingFileName, so results for a save
     * that is no longer tracked are ignored. Every matching outcome clears savingFileName and then
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagumaherzain.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagumaherzain.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)){
                    // Only a successful save advances lastSaveTime, to the time it was started:
                    // changes made while it ran still count as unsaved. After a cancel or error
                    // the changes still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.cydevia.lagumaherzain.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.cydevia.lagumaherzain.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0){
                        AudioCacheService.this.startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.cydevia.lagumaherzain.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagumaherzain.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)){
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0){
                        AudioCacheService.this.startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.cydevia.lagumaherzain.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagumaherzain.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)){
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0){
                        AudioCacheService.this.startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A plain LOADED broadcast for the current name makes the loaded map active. A LOADED
     * broadcast flagged MERGE_AND_DELETE instead folds a map loaded under another name into the
     * active name and removes that other file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagumaherzain.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagumaherzain.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.cydevia.lagumaherzain.extra.MERGE_AND_DELETE", false);
                if(filename != null && filename.length() > 0){
                    if (merge){
                        boolean result = false;
                        // Trace for a merge of "b" while "a" is current: the map loaded as "b"
                        // absorbs the active map, becomes active, is registered as "a", "b"'s
                        // stored file is deleted, "b" is flagged not found and dropped from the
                        // registry.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
                            if (map != null) {
                                map.deleteResultListener = deleteListener;
                                map.statusListener = statusForwarder;
                                if (map != cache) {
                                    if (cache != null) {
                                        map.mergeFrom(cache);
                                    }
                                }
                                cache = map;
                                // Registering under currentFileName means later saves write the
                                // merged contents to the current name.
                                AudioCacheService.registerCache(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is ignored.
                                File f = AudioCacheService.this.getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFileDeleted(boolean success) {}
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                result = true;
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                            }
                        }
                        if (result){
                            // Stamping lastChangeTime makes hasUnsavedChanges true, so the next
                            // saveIfChanged persists the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else {
                        // Only a load for the current name becomes active; switchCurrentFile with
                        // merge folds into it whatever the placeholder map collected while the
                        // load ran.
                        if(filename.equals(AudioCacheService.this.currentFileName)){
                            AudioCacheService.this.switchCurrentFile(filename, true);
                            if (filename.equals(AudioCacheService.this.queuedFileName)) {
                                AudioCacheService.this.queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            loadingFileName = "";
                        } else if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.cydevia.lagumaherzain.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagumaherzain.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)){
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.cydevia.lagumaherzain.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagumaherzain.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.cydevia.lagumaherzain.extra.MERGE_AND_DELETE", false);
                // For a merge source, a missing file is just flagged through markNotFound, with no
                // error broadcast; loadingFileName is not touched on this path.
                if(merge){
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if(filename != null && filename.equals(loadingFileName)){
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.cydevia.lagumaherzain.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagumaherzain.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.cydevia.lagumaherzain.extra.MERGE_AND_DELETE", false);
                // A loader error on a merge source is ignored entirely.
                if(!merge){
                    if (filename != null && filename.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished for a map other than the active one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagumaherzain.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagumaherzain.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cydevia.lagumaherzain.extra.PATH");

                    // Launch the autoplay intent
                    boolean autoplay = intent.getBooleanExtra("com.cydevia.lagumaherzain.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.lagumaherzain.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the DOWNLOADED
                                // handling below still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // For a pending key the URL leaves the set, DOWNLOADED is broadcast, and the
                    // active count drops; for a key that is not pending only the broadcast is
                    // sent.
                    if (isPendingDownload(key)){
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // For example, with two downloads started the count is 2. The first result
                        // leaves it at 1 and the notification stays; the second brings it to 0,
                        // saves if changed, and stopForeground(true) removes the notification.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // Time to save the cache
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.cydevia.lagumaherzain.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagumaherzain.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled and failed updates change only the pending set and the count;
                    // nothing is broadcast for them here.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // Time to save the cache
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cydevia.lagumaherzain.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagumaherzain.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // Time to save the cache
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles every FileDownloader broadcast. The AUDIO_CACHE_FILENAME tag set in startDownload
     * decides whether the result belongs to the active map. Item status is only changed when the
     * download is current or the active map already contains the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.cydevia.lagumaherzain.extra.AUDIO_CACHE_FILENAME");
            boolean current = filename != null && filename.equals(currentFileName);

            // Set the item as DOWNLOADING if necessary
            if ("com.cydevia.lagumaherzain.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagumaherzain.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // DOWNLOADING also adds the key to the pending set. A download reported here
                    // that startDownload did not start therefore becomes pending without raising
                    // activeDownloadCount.
                    if (current || cache.contains(key)) {
                        String path = intent.getStringExtra("com.cydevia.lagumaherzain.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);

                        // Track it as a pending download
                        addPendingDownload(key);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.cydevia.lagumaherzain.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.cydevia.lagumaherzain.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.cydevia.lagumaherzain.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // This is a separate if rather than an else-if, but the actions differ, so at most one
            // of the two branches runs.
            if ("com.cydevia.lagumaherzain.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagumaherzain.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cache.contains(key)) {

                        String path = intent.getStringExtra("com.cydevia.lagumaherzain.extra.TO_PATH");

                        // The downloaded flag and the DOWNLOADED status are both set on the active
                        // map, and statusForwarder reports the status change.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // Launch the autoplay intent
                        boolean autoplay = intent.getBooleanExtra("com.cydevia.lagumaherzain.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.lagumaherzain.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the key is removed below, so the count is still lowered even
                        // though the key is no longer in the set by then.
                        boolean pendingDownload = (current || isPendingDownload(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (pendingDownload) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // Time to save the cache
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged for another map is handed to AudioCacheUpdater even if the
                    // active map also knew the key. With a null or empty map name, key or path,
                    // the handler simply returns and nothing is handed over.
                    if (!current) {
                        // Mark as downloaded in the cache
                        String path = intent.getStringExtra("com.cydevia.lagumaherzain.extra.TO_PATH");

                        // Hand the update to AudioCacheUpdater
                        if (filename == null || filename.isEmpty()){
                            return;
                        }
                        if (key == null || key.isEmpty()){
                            return;
                        }
                        if (path == null || path.isEmpty()){
                            return;
                        }
                        Intent updaterIntent = new Intent("com.cydevia.lagumaherzain.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        // Copies every extra from the downloader broadcast, then sets the map
                        // name, KEY and PATH that the updater receiver reads back.
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.cydevia.lagumaherzain.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.cydevia.lagumaherzain.extra.KEY", key);
                        updaterIntent.putExtra("com.cydevia.lagumaherzain.extra.PATH", path);

                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.cydevia.lagumaherzain.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagumaherzain.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cache.contains(key)) {
                        // The byte counts default to 0 and are cast to int for setProgress, so
                        // values above Integer.MAX_VALUE do not fit.
                        long bytes = intent.getLongExtra("com.cydevia.lagumaherzain.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.cydevia.lagumaherzain.extra.TOTAL_BYTES", 0);

                        // Progress bar and message
                        String msg = "";
                        String path = intent.getStringExtra("com.cydevia.lagumaherzain.extra.TO_PATH");
                        if (path != null) {
                            msg = path;
                            // Shows only the last path segment, for example "/dir/cache/song.mp3"
                            // becomes "song.mp3"; backslash is tried when no slash exists, and the
                            // whole path is kept when neither is found.
                            int slashIndex = msg.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = msg.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                msg = msg.substring(slashIndex + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder().setContentText(msg).setProgress((int) max, (int) bytes, false).build();
                        // Updates the foreground notification in place under the id used by
                        // startForeground.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }
            } else if ("com.cydevia.lagumaherzain.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagumaherzain.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The CANCELLED status is set only on an item the active map can see, while
                    // the pending cleanup and count below also cover current downloads the map
                    // does not contain.
                    if (current || cache.contains(key)) {
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                    }
                    if (current || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // Time to save the cache
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cydevia.lagumaherzain.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagumaherzain.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cache.contains(key)) {
                        cache.setStatus(key, CacheItem.Status.ERROR);

                        // The downloader's message is forwarded when present; otherwise the
                        // generic error with an empty FILE extra is sent.
                        String message = intent.getStringExtra("com.cydevia.lagumaherzain.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.cydevia.lagumaherzain.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.cydevia.lagumaherzain.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.cydevia.lagumaherzain.extra.FILE", key);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                    // Same cleanup as CANCELLED: remove the key, lower the count, and save and
                    // leave the foreground once it reaches zero.
                    if (current || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // Time to save the cache
                            saveIfChanged();
                            stopForeground(true);

                        }
                    }
                }
            }
        }
    }
}
