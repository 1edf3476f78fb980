/*
 * Robolectric tests of the Gallery126815_Content screen opened at index position 1: paging with
 * titles and captions, the share and set-as-wallpaper menu items, a wallpaper copy that cannot be
 * written, the menu on a device that forbids wallpapers, and a page's caption toggle and photo
 * fitting. The @Before method registers MediaStoreStandIn under the MediaStore authority before it
 * builds the activity, so the screen's media inserts and queries reach it. It then waits for
 * background image decoding, and every test reads the pager and the file-name array it stores.
 */
package com.velbevex.quotes.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.UserManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Gallery126815_ContentTest {
    /**
     * A photo's asset path is this folder plus its entry in files; the share URI appends the same
     * path to the FileAssetProvider authority.
     */
    private static final String FOLDER = "Gallery126815/gallery_736323_498785_126815/";

    private MediaStoreStandIn media;
    private Gallery126815_Content viewer;
    private PhotoViewPager pager;
    private String[] files;

    @Before
    public void openPhotoOneFromTheIndex() throws Exception {
        // Registered before the activity is built so that every cursor the screen obtains is kept
        // in media.cursors for the closing check.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // index_position 1 makes the pager open on the second photo, which is why the share and
        // wallpaper checks expect files[1].
        Intent intent = new Intent().setClassName("com.velbevex.quotes.wallpapers", Gallery126815_Content.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("index_position", 1);
        viewer = Robolectric.buildActivity(Gallery126815_Content.class, intent).setup().get();
        pager = (PhotoViewPager) viewer.findViewById(R.id.pager);
        files = viewer.getResources().getStringArray(R.array.Gallery126815_photo_files);
        // Idles the main looper twenty times with short sleeps so that decoded bitmaps reach the
        // page views before any assertion.
        TestScreens.awaitImages();
    }

    @Test
    public void showsThePhotoOfTheIndexPositionAndPagesOn() throws Exception {
        String[] titles = viewer.getResources().getStringArray(R.array.Gallery126815_photo_titles);
        String[] captions = viewer.getResources().getStringArray(R.array.Gallery126815_photo_captions);
        // One page per entry of the files array.
        assertEquals(files.length, pager.getAdapter().getCount());

        // Positions 1 and 2, so the array needs at least three photos.
        for (int position = 1; position <= 2; position++) {
            // Jumping without smooth scrolling leaves scrollX equal to the new page's left edge,
            // which is how currentPage picks the page.
            pager.setCurrentItem(position, false);
            TestScreens.awaitImages();
            View page = TestScreens.currentPage(pager);
            assertEquals(position, pager.getCurrentItem());
            // assertShows compares the centre pixel of the view's bitmap with that of the decoded
            // asset.
            TestScreens.assertShows(FOLDER + files[position], (ImageView) page.findViewById(R.id.photo));
            assertEquals(titles[position], ((TextView) page.findViewById(R.id.title)).getText().toString());
            assertEquals(captions[position], ((TextView) page.findViewById(R.id.caption)).getText().toString());
            // This screen has no captions.
            assertEquals(View.GONE, page.findViewById(R.id.captions).getVisibility());
        }
    }

    @Test
    public void menuSharesAndSetsTheCurrentPhotoAsWallpaper() throws Exception {
        Menu menu = TestScreens.optionsMenu(viewer);
        // Unlike the screens in GalleryScreensTest, this one offers no captions menu item.
        assertNull(menu.findItem(R.id.captions));
        assertNotNull(menu.findItem(R.id.set_as_wallpaper));

        // Share starts a chooser, and the send intent travels as its EXTRA_INTENT.
        viewer.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + FOLDER + files[1]),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The permission is granted before the wallpaper item, so the copy into the Pictures
        // folder runs.
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.onOptionsItemSelected(menu.findItem(R.id.set_as_wallpaper));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Attitude Quotes Wallpapers/wallpaper.jpg");
        // A copy of the same byte length as the asset file counts as a full copy.
        assertEquals(viewer.getAssets().openFd(FOLDER + files[1]).getLength(), copy.length());
        // This is the second started activity, the chooser wrapping ACTION_ATTACH_DATA, because
        // the share chooser was already taken above.
        Intent attach = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // Every cursor the provider handed out while looking up the copy must be closed again.
        for (Cursor cursor : media.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void aCopyThatCannotBeWrittenIsReportedAndNotOffered() throws Exception {
        // A plain file takes the place of the app's Pictures subfolder, so writing the copy fails.
        TestScreens.blockPicturesFolder();
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        viewer.onOptionsItemSelected(TestScreens.optionsMenu(viewer).findItem(R.id.set_as_wallpaper));
        assertEquals(viewer.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
        // After a failed copy no chooser is started.
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void aDeviceThatForbidsWallpapersOffersOnlySharing() {
        // The restriction is set before a new activity is built, because WallpaperManagerStandIn
        // reads it when the menu asks whether setting a wallpaper is allowed.
        shadowOf((UserManager) viewer.getSystemService(Context.USER_SERVICE))
                .setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_SET_WALLPAPER, true);
        // Built without an intent, so the menu is created after the restriction is in place.
        Gallery126815_Content restricted = Robolectric.buildActivity(Gallery126815_Content.class).setup().get();

        Menu menu = TestScreens.optionsMenu(restricted);
        assertNull(menu.findItem(R.id.set_as_wallpaper));
        assertNotNull(menu.findItem(R.id.share));
    }

    @Test
    public void aPageShowsAndHidesItsCaptionAndFitsThePhotoInside() {
        View page = TestScreens.currentPage(pager);
        PhotoViewerFragment fragment = null;
        // Finds the fragment whose view is the page currently shown.
        for (Fragment f : viewer.getSupportFragmentManager().getFragments()) {
            if (f.getView() == page) {
                fragment = (PhotoViewerFragment) f;
            }
        }
        View captions = page.findViewById(R.id.captions);

        // Turning captions on shows the captions view, and turning them off makes it GONE, not
        // INVISIBLE.
        fragment.setCaptionVisible(true, true);
        assertEquals(View.VISIBLE, captions.getVisibility());
        fragment.setCaptionVisible(false, false);
        assertEquals(View.GONE, captions.getVisibility());

        // The 48x64 photo keeps its shape and touches two sides of the page.
        View photo = page.findViewById(R.id.photo);
        assertTrue(photo.getWidth() > 0);
        // With the aspect ratio kept, at least one dimension fills the page; for example a 480x800
        // page scales the 48x64 photo by 10 to 480x640, which fills the width.
        assertTrue(photo.getWidth() == page.getWidth() || photo.getHeight() == page.getHeight());
        assertTrue(photo.getWidth() <= page.getWidth() && photo.getHeight() <= page.getHeight());
        // width*64 must equal height*48 within 64, so one pixel of rounding in either dimension
        // passes; 480*64 and 640*48 are both 30720.
        assertEquals(photo.getWidth() * 64, photo.getHeight() * 48, 64);
    }
}
