/*
 * Drives the Gallery126815 screen under Robolectric with native graphics, so that real images
 * decode. Each test starts from a fresh screen with a content provider registered under the
 * MediaStore authority, then works through the grid: thumbnails and taps, Up navigation, sharing
 * through the asset provider, the storage-permission flow that exports a photo and offers Set as,
 * a failed export, and the fallbacks when no Set as app is installed. Context menu picks and image
 * waits go through the TestScreens helpers.
 */
package com.velbevex.quotes.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Gallery126815Test {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * This is the gallery's asset folder; thumbnails and full photos are both read below as FOLDER
     * plus a file name from the res arrays.
     */
    private static final String FOLDER = "Gallery126815/gallery_736323_498785_126815/";
    /**
     * Share URIs are this prefix followed by the asset path.
     */
    private static final String PROVIDER = "content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/";

    private MediaStoreStandIn media;
    private Gallery126815 index;
    private RecyclerView grid;

    @Before
    public void startFromTheMainScreen() {
        // The provider is registered before the screen starts, so the export's media queries reach
        // it and the wallpaper test can check its cursors.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        index = Robolectric.buildActivity(Gallery126815.class).setup().get();
        grid = (RecyclerView) index.findViewById(R.id.recycler);
    }

    @Test
    public void gridShowsEachThumbnailAndATapOpensItsPhoto() throws Exception {
        String[] thumbnails = index.getResources().getStringArray(R.array.Gallery126815_photo_index_files);
        TestScreens.awaitImages();

        assertEquals(thumbnails.length, grid.getAdapter().getItemCount());
        for (int i = 0; i < thumbnails.length; i++) {
            View item = grid.findViewHolderForAdapterPosition(i).itemView;
            TestScreens.assertShows(FOLDER + thumbnails[i], (ImageView) item.findViewById(R.id.thumbnail));
        }

        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent opened = shadowOf(index).getNextStartedActivity();
        assertEquals(Gallery126815_Content.class.getName(), opened.getComponent().getClassName());
        // The tapped position travels as the index_position extra; -1 as the default makes a
        // missing extra fail.
        assertEquals(2, opened.getIntExtra("index_position", -1));
    }

    @Test
    public void upReturnsToTheMainScreen() {
        ActionBar actionBar = index.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(index).clickMenuItem(android.R.id.home);

        assertEquals(Dashboard.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        // Home goes through AndromoActivity.onOptionsItemSelected, which starts Dashboard and
        // finishes this screen.
        assertTrue(index.isFinishing());
    }

    @Test
    public void shareServesTheFullSizePhotoThroughTheAssetProvider() throws Exception {
        String[] photos = index.getResources().getStringArray(R.array.Gallery126815_photo_files);
        // This picks context item 3 on the second thumbnail; the chooser it starts wraps the real
        // SEND intent in EXTRA_INTENT.
        TestScreens.pickContextItem(index, grid.findViewHolderForAdapterPosition(1).itemView, 3);

        Intent chooser = shadowOf(index).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // For photos[1] the URI is PROVIDER, then FOLDER, then the file name, so the path after
        // the authority equals the asset path.
        assertEquals(PROVIDER + FOLDER + photos[1], uri.toString());

        ContentResolver resolver = index.getContentResolver();
        byte[] asset = read(index.getAssets().open(FOLDER + photos[1]));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(photos[1], cursor.getString(cursor.getColumnIndex("_display_name")));
            // The reported size must equal the asset's byte count read directly from the
            // AssetManager.
            assertEquals(asset.length, cursor.getLong(cursor.getColumnIndex("_size")));
            assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex("mime_type")));
        }
        assertArrayEquals(asset, read(resolver.openInputStream(uri)));

        Uri missing = Uri.parse(PROVIDER + FOLDER + "missing.jpg");
        try {
            resolver.openInputStream(missing);
            fail();
        } catch (FileNotFoundException e) {
            // An unknown asset fails with a FileNotFoundException whose message is
            // unable_to_open_file filled with the URI.
            assertEquals(index.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }

    @Test
    public void wallpaperAsksForStorageThenExportsThePhotoAndOffersSetAs() throws Exception {
        String[] photos = index.getResources().getStringArray(R.array.Gallery126815_photo_files);
        View item = grid.findViewHolderForAdapterPosition(0).itemView;
        ShadowActivity screen = shadowOf(index);

        TestScreens.pickContextItem(index, item, 1);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        // Without the permission, the first pick requests WRITE_EXTERNAL_STORAGE with request code
        // 2.
        assertArrayEquals(new String[]{WRITE}, request.requestedPermissions);

        // After a denial the rationale comes first, and OK asks again.
        shadowOf(index.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        TestScreens.pickContextItem(index, item, 1);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        ((android.support.v7.app.AlertDialog) rationale).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new request object shows that OK on the rationale asked for the permission again.
        assertNotSame(request, screen.getLastRequestedPermission());

        shadowOf(index.getApplication()).grantPermissions(WRITE);
        // The grant is delivered by hand, as the system would after its dialog, with the same
        // request code.
        index.onRequestPermissionsResult(2, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Attitude Quotes Wallpapers");
        // The first export is named wallpaper.jpg and holds exactly the bytes of photos[0].
        assertArrayEquals(read(index.getAssets().open(FOLDER + photos[0])),
                read(new FileInputStream(new File(folder, "wallpaper.jpg"))));
        Intent attach = shadowOf(index).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The Set as intent points at a MediaStore images row, so its URI starts with the external
        // content URI and a slash.
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        for (Cursor cursor : media.cursors) {
            // Every cursor the provider handed out must have been closed by the screen.
            assertTrue(cursor.isClosed());
        }

        // With the permission held, the next copy takes the next free name.
        TestScreens.pickContextItem(index, item, 1);
        // Because wallpaper.jpg exists now, the second copy becomes wallpaper1.jpg.
        assertTrue(new File(folder, "wallpaper1.jpg").exists());
    }

    @Test
    public void aCopyThatCannotBeWrittenIsReportedAndNotOffered() throws Exception {
        TestScreens.blockPicturesFolder();
        shadowOf(index.getApplication()).grantPermissions(WRITE);

        TestScreens.pickContextItem(index, grid.findViewHolderForAdapterPosition(0).itemView, 1);
        // With the folder unwritable even though the permission is held, the user sees
        // failed_to_set_wallpaper and no activity is started.
        assertEquals(index.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(index).getNextStartedActivity());
    }

    @Test
    public void withNoSetAsAppThePickerOpensOrTheWallpaperIsSetDirectly() {
        View item = grid.findViewHolderForAdapterPosition(1).itemView;
        shadowOf(index.getApplication()).grantPermissions(WRITE);
        // checkActivities makes startActivity fail for intents that nothing resolves; no app
        // answers ATTACH_DATA or SET_WALLPAPER yet.
        shadowOf(index.getApplication()).checkActivities(true);

        // Nothing pending: a wallpaper change from elsewhere shows nothing.
        index.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // A wallpaper change this screen did not start shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        TestScreens.pickContextItem(index, item, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // With neither a Set as app nor a picker, the pick sets the wallpaper directly and reports
        // success.
        assertEquals(index.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        index.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // There is still one toast: the success message was shown once, and the later broadcast
        // adds none.
        assertEquals(1, ShadowToast.shownToastCount());

        ComponentName picker = new ComponentName("system.wallpaper", "system.wallpaper.Picker");
        IntentFilter setWallpaper = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        setWallpaper.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(index.getPackageManager()).addActivityIfNotPresent(picker);
        // The DEFAULT category lets the implicit SET_WALLPAPER intent resolve to the picker, so
        // the next pick opens it instead of setting the wallpaper directly.
        shadowOf(index.getPackageManager()).addIntentFilterForActivity(picker, setWallpaper);
        TestScreens.pickContextItem(index, item, 1);
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(index).getNextStartedActivity().getAction());
    }

    private static byte[] read(final InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads 8 KB at a time until read returns -1, then closes the stream for the caller.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
