/*
 * Keeps bitmaps in a size-limited cache whose superclass holds them through weak references, while
 * an access-ordered map records which key was used least recently. Reads, writes and removals
 * update both stores together, and when the superclass must free room it calls removeNext, which
 * takes the oldest entry from that map.
 */
package com.lantemex.core.cache.memory.impl;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.LimitedMemoryCache;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Bitmap cache held through weak references, evicting in access order. */
public final class BitmapLruCache extends LimitedMemoryCache {

    /**
     * The third constructor argument true makes iteration follow access order, so put A, put B,
     * get A leaves B first, and B is what pollOldest returns.
     */
    private final Map<String, Bitmap> bitmaps = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.1f, true));

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    final public Bitmap get(String o) {
        final String s = (String) o;
        // The result is discarded; the lookup only moves the key to the most recent end.
        bitmaps.get(s);
        return super.get(s);
    }

    @Override
    final public boolean put(String key, Bitmap value) {
        final String s = (String) key;
        final Bitmap bitmap = (Bitmap) value;
        boolean result = super.put(s, bitmap);
        // Only entries the superclass accepted join the order map.
        if (result) {
            bitmaps.put(s, bitmap);
        }
        return result;
    }

    @Override
    final protected Bitmap removeNext() {
        return pollOldest();
    }

    @Override
    final public Bitmap remove(String o) {
        final String s = (String) o;
        bitmaps.remove(s);
        return super.remove(s);
    }

    @Override
    final public void clear() {
        bitmaps.clear();
        super.clear();
    }

    @Override
    final protected Reference<Bitmap> createReference(Bitmap value) {
        return new WeakReference<Bitmap>((Bitmap) value);
    }

    @Override
    final protected int getSize(Bitmap value) {
        final Bitmap bitmap = (Bitmap) value;
        // Bytes per row times rows, e.g. 100 row bytes by 50 rows counts as 5000.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    private Bitmap pollOldest() {
        // Iterating a synchronized map's view needs the map's own lock; with no entries the method
        // returns null.
        synchronized (bitmaps) {
            Bitmap bitmap = null;
            final Iterator<Map.Entry<String, Bitmap>> iterator = bitmaps.entrySet().iterator();
            if (iterator.hasNext()) {
                bitmap = iterator.next().getValue();
                iterator.remove();
            }
            return bitmap;
        }
    }
}
