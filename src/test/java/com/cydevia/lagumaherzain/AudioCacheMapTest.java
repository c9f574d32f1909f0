/*
 * Tests of AudioCacheMap on its own, with no service running: which setters create items and which
 * changes reach the status listener, when an item counts as cached, merging two maps, choosing new
 * file names in the cache folder, the read and write file format, and dropping the least recently
 * used item once capacity is passed. Most maps hold 10 items and are given no deletion callback.
 */
package com.cydevia.lagumaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void settersCreateItemsAndReportOnlyStatusChanges() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        List<String> changes = new ArrayList<>();
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        map.setStatus("a", CacheItem.Status.QUEUED);
        // Setting the same status again is not reported, so only two changes are recorded.
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setProgressAndStatus("a", 5, CacheItem.Status.DOWNLOADING);
        // A progress change creates item b but reports no status change.
        map.setProgress("b", 7);

        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADING"), changes);
        assertEquals(5, map.getItem("a").progress);
        assertTrue(map.contains("b"));
        assertEquals(CacheItem.Status.READY, map.getItem("absent").status);
        assertFalse(map.contains("absent"));
    }

    @Test
    public void cachedNeedsTheFlagAndAPath() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The downloaded flag alone creates the item, but isCached stays false until it also has a
        // path.
        map.setDownloaded("a", true);
        assertTrue(map.contains("a"));
        assertFalse(map.isCached("a"));
        map.setPath("a", "/music/a.mp3");
        assertTrue(map.isCached("a"));
        // The directory is the path's parent; an unknown key gives an empty string.
        assertEquals("/music", map.getItemDirectory("a"));
        map.setDownloaded("a", false);
        assertFalse(map.isCached("a"));
        assertEquals("", map.getItemDirectory("absent"));
    }

    @Test
    public void mergeFromReplacesTheSameUrlsAndKeepsTheRest() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("a", "/old/a");
        map.setPath("b", "/old/b");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("a", "/new/a");
        other.setStatus("c", CacheItem.Status.ERROR);

        // Trace: a takes the other map's /new/a, b keeps /old/b because the other map lacks it,
        // and c is added with its ERROR status.
        map.mergeFrom(other);

        assertEquals(Arrays.asList("/new/a", "/old/b", CacheItem.Status.ERROR),
                Arrays.asList(map.getPath("a"), map.getPath("b"), map.getItem("c").status));
    }

    @Test
    public void createPathNamesANewFileInTheCacheFolder() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // Trace: the query "?x=1" is dropped and '%' becomes '_', so "track%201.mp3" is named
        // "track_201.mp3" in the cache directory.
        String first = map.createPath("http://host/music/track%201.mp3?x=1");
        assertEquals(new File(map.getDirectory(), "track_201.mp3").getPath(), first);

        map.setPath("used", first);
        // The same file name is already an item's path, so a different name is chosen even though
        // the host differs.
        String second = map.createPath("http://other/track%201.mp3");
        assertNotEquals(first, second);

        new File(map.getDirectory()).mkdirs();
        // A file already on disk under the second name also forces a third, still inside the cache
        // folder.
        assertTrue(new File(second).createNewFile());
        String third = map.createPath("http://other/track%201.mp3");
        assertNotEquals(second, third);
        assertEquals(map.getDirectory(), new File(third).getParent());
    }

    @Test
    public void theFileFormatReadsBackAndRejectsOtherData() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("a", "/music/a.mp3");
        map.setDownloaded("a", true);
        map.setProgressAndStatus("b", 30, CacheItem.Status.CANCELLED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes both items so that they can be read back into a new map below.
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(read.isCached("a"));
        assertEquals(Arrays.asList(30, CacheItem.Status.CANCELLED), Arrays.asList(read.getItem("b").progress, read.getItem("b").status));

        try {
            // Bytes not in the cache format make read throw IOException.
            read.read(new ByteArrayInputStream("plain text".getBytes()));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void capacityDropsTheLeastRecentlyUsedItem() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the callback records each dropped item's URL and whether deleting its file
        // succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
        File file = new File(map.getDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath("a", file.getPath());
        map.setPath("b", "");
        // Reading a marks it as recently used, so adding c drops b instead; b's path is empty and
        // no deletion is reported for it.
        map.getItem("a");
        map.setPath("c", "");

        assertEquals(Arrays.asList(true, false, true), Arrays.asList(map.contains("a"), map.contains("b"), map.contains("c")));
        assertTrue(deleted.isEmpty());
        // Now a is the oldest of a and c, so d drops it, its file is deleted and the callback gets
        // "a true".
        map.setPath("d", "");
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("a true"), deleted);
    }
}
