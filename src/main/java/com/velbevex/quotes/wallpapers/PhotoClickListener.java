package com.velbevex.quotes.wallpapers;

/**
 * Told when a photo of a list is tapped.
 */
public interface PhotoClickListener {
    void onPhotoSelected(int photoIndex);
}
