/*
 * Lazily creates one Volley request queue and one image loader on the application context and
 * gives the same pair to every caller. The loader keeps decoded bitmaps in an in-memory LRU cache,
 * keyed by the string the loader supplies, so repeated loads of an image skip the network.
 */
package com.brilano.kupon.Settings;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleyManager {
    private static VolleyManager instance = null;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private VolleyManager() {
        requestQueue = Volley.newRequestQueue(MyApplication.getContext());
        imageLoader = new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    // Without a sizeOf override, the limit counts bitmaps, not bytes: a 64 MiB
                    // heap gives 67108864/1024/8 = 8192 entries.
                    private LruCache<String, Bitmap> cache = new LruCache<>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String s, Bitmap bitmap) {
                        cache.put(s, bitmap);
                    }
                });
    }

    /**
     * The first call builds the queue from MyApplication.getContext, so the application's onCreate
     * must have run before it.
     */
    public static VolleyManager getInstance() {
        if (instance == null) {
            instance = new VolleyManager();
        }

        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }


}
