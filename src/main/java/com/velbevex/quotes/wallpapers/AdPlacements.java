package com.velbevex.quotes.wallpapers;

/**
 * Where a screen shows an ad.
 */
public enum AdPlacements {
    CONTENT
}
