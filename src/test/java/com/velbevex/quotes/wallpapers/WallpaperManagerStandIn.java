package com.velbevex.quotes.wallpapers;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * STAND-IN for the device's wallpaper service. Robolectric 4.18.1's own shadow of WallpaperManager
 * names a class of Android 16 and can't load on SDK 35, so this one takes its place (see
 * robolectric.properties): a device that takes wallpapers, and announces each new one as the
 * system does.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerStandIn {
    @Implementation
    protected boolean isWallpaperSupported() {
        return true;
    }

    /**
     * As on a device, the user restriction DISALLOW_SET_WALLPAPER forbids it.
     */
    @Implementation
    protected boolean isSetWallpaperAllowed() {
        UserManager users = (UserManager) RuntimeEnvironment.getApplication().getSystemService(Context.USER_SERVICE);
        return !users.hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER);
    }

    @Implementation
    protected int setStream(final InputStream data) throws IOException {
        byte[] buffer = new byte[8192];
        while (data.read(buffer) != -1) {
            // The device reads the whole image.
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        return 1;
    }
}
