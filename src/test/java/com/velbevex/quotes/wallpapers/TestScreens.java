package com.velbevex.quotes.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the tests do on a screen as a user would.
 */
final class TestScreens {
    private TestScreens() {
    }

    /**
     * Lets the images that are decoded in the background arrive.
     */
    static void awaitImages() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Puts a file where the app's Pictures folder belongs, so that a copy fails as it does when
     * storage is full or missing.
     */
    static void blockPicturesFolder() throws IOException {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        new File(pictures, "Attitude Quotes Wallpapers").createNewFile();
    }

    /**
     * Checks that the view shows the photo of the asset: each placeholder photo has its own colour.
     */
    static void assertShows(final String assetPath, final ImageView view) throws Exception {
        assertNotNull(assetPath + " not shown", view.getDrawable());
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        try (InputStream in = view.getContext().getAssets().open(assetPath)) {
            Bitmap asset = BitmapFactory.decodeStream(in);
            assertEquals(assetPath, asset.getPixel(asset.getWidth() / 2, asset.getHeight() / 2),
                    shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }
    }

    /**
     * The page that the pager shows.
     */
    static View currentPage(final ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        throw new AssertionError("no page shown");
    }

    /**
     * The screen's options menu, as the action bar gets it.
     */
    static Menu optionsMenu(final Activity activity) {
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Long-presses the view and picks the context menu's item of the given group.
     */
    static void pickContextItem(final Activity activity, final View view, final int groupId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == groupId) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context item of group " + groupId);
    }
}
