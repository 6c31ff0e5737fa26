/*
 * Caches decoded images by URL in one shared instance and fetches each missing image on a single
 * background thread. getBigImage answers from the cache at once and queues a download at most once
 * per URL while one is pending. The download stores the bitmap so that later calls find it.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the large album art by URL. A miss starts loading the image on a background thread and
 * returns null, so the caller shows its fallback until a later call finds the image.
 */
public class AlbumArtCache {

    /**
     * The limit counts bitmap bytes, as sizeOf reports them, not entries; the least recently used
     * images are dropped once it is passed.
     */
    private static final int MAX_CACHE_BYTES = 12 * 1024 * 1024;

    private static AlbumArtCache sInstance;

    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(MAX_CACHE_BYTES) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    /**
     * Holds URLs with a download queued or running; add returning false stops a second call from
     * queueing the same URL.
     */
    private final Set<String> mLoading = Collections.synchronizedSet(new HashSet<String>());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static synchronized AlbumArtCache getInstance() {
        if (sInstance == null) {
            sInstance = new AlbumArtCache();
        }
        return sInstance;
    }

    public Bitmap getBigImage(final String url) {
        Bitmap bitmap = mCache.get(url);
        if (bitmap == null && mLoading.add(url)) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try (InputStream in = new URL(url).openStream()) {
                        Bitmap loaded = BitmapFactory.decodeStream(in);
                        if (loaded != null) {
                            mCache.put(url, loaded);
                        }
                    } catch (IOException e) {
                        //Fail silently: the fallback stays
                    } finally {
                        // Removing the URL even after a failure or an undecodable image lets the
                        // next call try again.
                        mLoading.remove(url);
                    }
                }
            });
        }
        return bitmap;
    }
}
