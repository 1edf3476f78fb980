package com.velbevex.quotes.wallpapers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's image cache: photo assets decoded off the main thread and kept in memory by path.
 */
public final class CaptionStore {
    private static CaptionStore instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();

    /**
     * Holds up to an eighth of the heap, counted in bytes.
     */
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(final String key, final BitmapDrawable value) {
                    return value.getBitmap().getByteCount();
                }
            };

    private CaptionStore(final Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CaptionStore getInstance(final Context context) {
        if (instance == null) {
            instance = new CaptionStore(context);
        }
        return instance;
    }

    /**
     * Returns the image of the asset at once when it is cached. Otherwise returns null, decodes the
     * asset in the background, caches it and hands it to the callback on the main thread.
     */
    public BitmapDrawable getCachedImage(final String assetPath, final ImageLoadCallback callback) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }

        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final BitmapDrawable image = decode(assetPath);
                if (image == null) {
                    return;
                }

                cache.put(assetPath, image);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onImageLoaded(image);
                    }
                });
            }
        });

        return null;
    }

    private BitmapDrawable decode(final String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException e) {
            Log.w("CaptionStore", "Cannot read " + assetPath, e);
            return null;
        }
    }
}
