package com.velbevex.quotes.wallpapers;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Sets an image that arrives from the {@link CaptionStore} on its view, unless the view has been
 * reused for another path meanwhile: the view's tag holds the path it waits for.
 */
public class ImageLoadCallback {
    private final ImageView imageView;
    private final String path;

    public ImageLoadCallback(final ImageView imageView, final String path) {
        this.imageView = imageView;
        this.path = path;
    }

    public void onImageLoaded(final BitmapDrawable image) {
        if (path.equals(imageView.getTag())) {
            imageView.setImageDrawable(image);
            imageView.setTag(null);
        }
    }
}
