/*
 * Keeps reusable Frame objects keyed by int in a least-recently-used cache and hands them out
 * through acquire. On a miss, acquire creates a frame; on a size mismatch, it resizes the existing
 * frame's bitmap. entryRemoved recycles the bitmap of every frame that leaves the cache, whether
 * by eviction, removal, replacement or teardown, so callers must not keep drawing from a dropped
 * frame.
 */
package net.midanex.sdk;

import android.util.Log;
import android.util.LruCache;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import app.util.Logger2;

@Keep
public class FrameCache extends LruCache<Integer, Frame> {
    private static final Logger2 log = Logger2.forCategory(Logger2.LogCategory.CACHE);
    private Integer lastKey;

    /**
     * maxSize counts entries, not bytes, because sizeOf is not overridden.
     */
    public FrameCache(int maxSize) {
        super(maxSize);
    }

    private synchronized String dump() {
        return toString() + " size: " + size();
    }

    @Keep
    public synchronized Frame acquire(int key, int width, int height) {
        // Key 4096 (64 squared) is folded into -1, so both requests share one entry; the int
        // compared with Math.pow's double is exact at this size.
        key = key == Math.pow(64, 2) ? -1 : key;
        // Recorded before the lookup, so lastFrame follows the most recent request, folded key
        // included.
        lastKey = key;
        final Frame frame = get(key);
        if (frame == null) {
            final Frame created = Frame.create(key, width, height);
            log.debug(created + " created");
            put(key, created);
            return created;
        } else if (frame.bitmap.getWidth() == width && frame.bitmap.getHeight() == height) {
            return frame;
        }
        frame.resizeBitmap(width, height);
        log.debug(frame + " resized");
        return frame;
    }

    /**
     * @return The last {@link Frame} acquired through {@link FrameCache#acquire(int, int, int) acquire}
     */
    @Nullable
    public Frame lastFrame() {
        Integer lastKey = this.lastKey;
        // Gives null after teardown, or once the entry under that key has been evicted.
        return (lastKey == null) ? null : get(lastKey);
    }

    public synchronized void teardown() {
        if (log.debugEnabled) {
            Log.d(log.tag, "teardown()");
        }
        // evictAll sends each entry through entryRemoved with evicted true, so every cached bitmap
        // is recycled here.
        evictAll();
        lastKey = null;
        log.debug(dump());
    }

    @Override
    public void entryRemoved(boolean evicted, Integer key, Frame oldValue, Frame newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        if (newValue != null) {
            if (log.debugEnabled) {
                log.debug("%s replaced by %s", oldValue, newValue);
            }
        } else {
            if (log.debugEnabled) {
                log.debug("%s removed", oldValue);
            }
        }
        // Runs for replacement as well as removal, so the old frame's bitmap is recycled either
        // way.
        oldValue.bitmap.recycle();
    }
}
