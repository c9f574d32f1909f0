/*
 * Robolectric tests that run AudioCacheService end to end against a local HttpServer, with
 * AndroidHost delivering started intents and recording the service's local broadcasts. The server
 * returns fixed random bytes as audio for paths ending in .mp3, a small HTML page for any other
 * path, and a 404 status for paths starting with /missing. setUp starts the service with the START
 * action; tests then drive it through intents or direct calls and check item state, files on disk,
 * saved cache files, notifications and broadcasts. The helpers build intents with prefixed extras,
 * pick recorded broadcasts out, and write or read cache files in the app's private storage.
 */
package com.cydevia.lagumaherzain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = "com.cydevia.lagumaherzain.AudioCache.action.";
    private static final String BROADCAST = "com.cydevia.lagumaherzain.AudioCache.broadcast.";
    private static final String EXTRA = "com.cydevia.lagumaherzain.extra.";

    /**
     * 150,000 bytes, filled from seed 1 in setUp so every request serves the same content and file
     * contents can be compared byte for byte.
     */
    private final byte[] song = new byte[150_000];
    /**
     * Counts every HTTP request, so a test can show that a cached URL is not fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final List<Notification> progressNotifications = new ArrayList<>();
    private HttpServer server;
    private AndroidHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(song);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".mp3") ? song : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // A /missing path still sends a body, but with status 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        List<String> actions = new ArrayList<>();
        // Only these service broadcasts are recorded; others go unseen by the tests.
        for (String name : Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED")) {
            actions.add(BROADCAST + name);
        }
        host = new AndroidHost(actions.toArray(new String[0]));
        start(ACTION + "START");
        service = host.cacheService();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * extras come as name and value pairs, each name given the EXTRA prefix; for example
     * "FROM_URI", url puts url under EXTRA + "FROM_URI". The host runs until idle, so the intent
     * has been handled when this returns.
     */
    private Intent start(String action, String... extras) {
        Intent intent = new Intent(action, null, host.app, AudioCacheService.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        host.app.startService(intent);
        host.run();
        return intent;
    }

    /**
     * The STATUS extra of every STATUS_CHANGE broadcast, in arrival order.
     */
    private List<String> statusChanges() {
        List<String> result = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                result.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return result;
    }

    /**
     * The latest recorded broadcast with that action, or null if none arrived.
     */
    private Intent last(String name) {
        Intent result = null;
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                result = intent;
            }
        }
        return result;
    }

    /**
     * Null when no download notification is showing.
     */
    private Notification downloadNotification() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /**
     * Writes a one-item cache file whose item is downloaded and has a path, so it reads back as
     * cached although no file exists at that path.
     */
    private void writeCacheFile(String filename, String url) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(url, "/music/file.mp3");
        map.setDownloaded(url, true);
        try (OutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    private AudioCacheMap readCacheFile(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = new FileInputStream(host.app.getFileStreamPath(filename))) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void startCreatesTheChannelAndListensToTheDownloader() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // START has created the "audio_cache" notification channel.
        assertNotNull(manager.getNotificationChannel("audio_cache"));

        service.setItemStatus("http://x/a.mp3", CacheItem.Status.QUEUED);
        // A downloader DOWNLOADING broadcast for a queued URL moves the item to DOWNLOADING;
        // host.run is needed because local broadcasts are delivered on the main looper.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.cydevia.lagumaherzain.FileDownloader.broadcast.DOWNLOADING")
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", "http://x/a.mp3"));
        host.run();
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem("http://x/a.mp3").status);
    }

    @Test
    public void downloadFetchesIntoTheCacheAndSavesIt() throws Exception {
        // Making downloads.cache current lets the finished download be saved there; clearing the
        // broadcasts leaves only the download's own.
        service.switchCurrentFile("downloads.cache", false);
        host.run();
        host.broadcasts.clear();
        String url = url("/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        // Registered after the service's receiver, so it sees the progress the service has shown.
        BroadcastReceiver progress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the notification as it stands at each downloader PROGRESS broadcast.
                progressNotifications.add(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification));
            }
        };
        IntentFilter filter = new IntentFilter("com.cydevia.lagumaherzain.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(progress, filter);
        host.app.startService(download);
        host.run();
        // Unregistered so that the receiver does not outlive this test in LocalBroadcastManager.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(progress);

        String path = service.getItemPath(url);
        assertEquals(new File(service.getCacheDirectory()).getAbsolutePath(), new File(path).getParent());
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(url));
        // Exactly three status changes: queued, then downloading, then downloaded.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
        assertEquals(path, last("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The last shown progress equals the body's length, 150,000, so progress counts bytes.
        assertEquals(song.length, progressNotifications.get(progressNotifications.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
        // The autoplay PendingIntent was fired as an ordinary broadcast once the download
        // finished.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals("downloads.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(readCacheFile("downloads.cache").isCached(url));
    }

    @Test
    public void aCachedUrlWithItsFileIsNotFetchedAgain() {
        String url = url("/again.mp3");
        // The first queueDownload fetches the file; the broadcasts are then cleared so only the
        // second call's answers remain.
        assertTrue(service.queueDownload(url));
        host.run();
        host.broadcasts.clear();

        // A second queueDownload still returns true but answers ALREADY_IN_CACHE with the stored
        // path, makes no request and shows no notification.
        assertTrue(service.queueDownload(url));
        host.run();

        assertEquals(1, requests.get());
        assertEquals(service.getItemPath(url), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(null, last("DOWNLOADING"));
        assertNull(downloadNotification());
        // An empty URL is refused with false and nothing is shown.
        assertFalse(service.queueDownload(""));
        assertNull(downloadNotification());
    }

    @Test
    public void anHtmlAnswerOrAFailingServerIsAnError() {
        // An HTML answer with status 200 and a 404 for an .mp3 path both end in ERROR status, an
        // ERROR broadcast and no DOWNLOADED.
        for (String path : Arrays.asList("/page.html", "/missing.mp3")) {
            host.broadcasts.clear();
            String url = url(path);
            start(ACTION + "DOWNLOAD", "FROM_URI", url);
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
            assertFalse(service.isItemCached(url));
            assertNotNull(last("ERROR"));
            assertEquals(null, last("DOWNLOADED"));
        }
    }

    @Test
    public void deleteRemovesTheFileOrReportsTheFailure() throws Exception {
        String url = url("/delete.mp3");
        start(ACTION + "DOWNLOAD", "FROM_URI", url);
        String path = service.getItemPath(url);
        start(ACTION + "DELETE", "FROM_URI", url);
        // Deleting finishes later than host.run, so this polls up to five seconds for DELETED.
        host.runUntil(() -> last("DELETED") != null);

        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
        // After deletion the item is back to READY rather than removed.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
        assertEquals(url, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));

        // A non-empty directory as the item's path cannot be deleted by File.delete.
        File folder = new File(service.getCacheDirectory(), "folder");
        new File(folder, "inside").mkdirs();
        service.cache.setPath("http://x/folder", folder.getPath());
        service.setItemFlag("http://x/folder", true);
        // deleteCachedItem accepts the downloaded item and returns true; the failure arrives later
        // as an ERROR broadcast naming the path.
        assertTrue(service.deleteCachedItem("http://x/folder"));
        host.runUntil(() -> last("ERROR") != null);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void saveCacheWritesTheItemsAndSkipsAnUnchangedCache() throws Exception {
        service.setItemStatus("http://x/saved.mp3", CacheItem.Status.QUEUED);
        start(ACTION + "SAVE_CACHE", "FILENAME", "saved.cache");
        assertEquals("saved.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(readCacheFile("saved.cache").contains("http://x/saved.mp3"));

        host.broadcasts.clear();
        // ONLY_IF_CHANGED with nothing changed since the last save writes nothing and sends no
        // SAVED.
        Intent intent = new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.app.startService(intent);
        host.run();
        assertEquals(null, last("SAVED"));

        // A change made after the saver wrote the file, before its SAVED reply arrives, is saved next time.
        service.saveCache("saved.cache");
        // The queued saver intent is handled by hand, outside host.run, so its SAVED reply stays
        // pending while the next change is made.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(host.app).getNextStartedService());
        Thread.sleep(2);
        service.setItemStatus("http://x/late.mp3", CacheItem.Status.QUEUED);
        // Delivers the pending SAVED reply; the later ONLY_IF_CHANGED save still writes because
        // late.mp3 changed after the file was written.
        host.run();
        host.broadcasts.clear();
        host.app.startService(intent);
        host.run();
        assertEquals("saved.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(readCacheFile("saved.cache").contains("http://x/late.mp3"));
    }

    @Test
    public void switchingToASavedFileLoadsItsItems() throws Exception {
        writeCacheFile("switch.cache", "http://x/stored.mp3");
        service.switchCurrentFile("switch.cache", false);
        // Set before host.run lets the load finish, so the check below shows that the loaded items
        // join items added in the meantime.
        service.setItemStatus("http://x/new.mp3", CacheItem.Status.QUEUED);
        host.run();

        assertEquals("switch.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached("http://x/stored.mp3"));
        assertTrue(service.isItemDownloaded("http://x/new.mp3"));

        host.broadcasts.clear();
        // Loading a file that does not exist gives one ERROR broadcast and nothing else.
        start(ACTION + "LOAD_CACHE", "FILENAME", "absent.cache");
        assertEquals(Arrays.asList("ERROR"), host.actions());
    }

    @Test
    public void mergeAndDeleteTakesAnotherFileIntoTheCurrentOne() throws Exception {
        service.switchCurrentFile("current.cache", false);
        service.setItemStatus("http://x/current.mp3", CacheItem.Status.QUEUED);
        host.run();
        writeCacheFile("other.cache", "http://x/other.mp3");
        host.broadcasts.clear();

        // Starts the loader directly, and the host builds it as an IntentService; runUntil polls
        // until the merged file has been deleted.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runUntil(() -> !host.app.getFileStreamPath("other.cache").exists());

        assertEquals("other.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached("http://x/other.mp3"));
        assertTrue(service.isItemDownloaded("http://x/current.mp3"));
        assertFalse(host.app.getFileStreamPath("other.cache").exists());
        // The deleted file is then marked as not found, and current.cache stays registered to the
        // service's own map.
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "other.cache"));
        assertEquals(service.cache, AudioCacheService.getRegisteredCache("current.cache"));
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThere() throws Exception {
        service.switchCurrentFile("first.cache", false);
        host.run();
        String url = url("/other.mp3");
        // Both downloads are queued while first.cache is current, and the switch to second.cache
        // comes before the host runs them.
        service.queueDownload(url);
        service.queueDownload(url("/missing.mp3"));
        service.switchCurrentFile("second.cache", false);
        host.broadcasts.clear();
        host.run();

        // The finished download is written into first.cache, not the now-current cache, though
        // DOWNLOADED is still broadcast.
        assertTrue(readCacheFile("first.cache").isCached(url));
        assertFalse(service.isItemDownloaded(url));
        assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The failed download is no longer pending and its notification is gone.
        assertFalse(service.isPendingDownload(url("/missing.mp3")));
        assertNull(downloadNotification());
    }

    @Test
    public void boundClientsReadAndSetItems() {
        @SuppressWarnings("unchecked")
        AudioCacheManager manager = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String key = "http://x/bound.mp3";
        manager.setItemStatus(key, CacheItem.Status.QUEUED);
        manager.setItemProgressAndStatus(key, 40, CacheItem.Status.DOWNLOADING);
        manager.setItemProgress(key, 60);
        // Neither the progress change nor the flag is broadcast, which is why only two status
        // changes follow.
        manager.setItemFlag(key, true);
        host.run();

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), statusChanges());
        assertEquals(key, last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        CacheItem item = manager.getCacheItem(key);
        assertEquals(Arrays.asList(60, CacheItem.Status.DOWNLOADING, true), Arrays.asList(item.progress, item.status, item.downloaded));
        assertTrue(manager.isItemDownloaded(key));
        assertFalse(manager.isItemCached(key));
        // An item that has no path gives an empty string.
        assertEquals("", manager.getItemPath(key));

        // A path directly under the cache directory makes the item cached, and its directory
        // equals the cache directory.
        service.cache.setPath(key, manager.getCacheDirectory() + "/bound.mp3");
        assertTrue(manager.isItemCached(key));
        assertEquals(manager.getCacheDirectory(), manager.getItemDirectory(key));
    }

    @Test
    public void theItemDroppedPastCapacityHasItsFileDeleted() throws Exception {
        // This file's item is added first, so it is the oldest when defaultCacheSize more items
        // follow it.
        File file = new File(service.getCacheDirectory(), "oldest.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.cache.setPath("http://x/oldest.mp3", file.getPath());
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemProgress("http://x/" + i, 0);
        }
        // Lets the DELETED broadcast for the dropped item arrive.
        host.run();

        assertFalse(file.exists());
        assertFalse(service.isItemDownloaded("http://x/oldest.mp3"));
        assertEquals("http://x/oldest.mp3", last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }
}
