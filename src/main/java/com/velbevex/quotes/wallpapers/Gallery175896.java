/*
 * Shows a gallery of bundled asset photos, one per page in a swipeable pager, with titles and
 * captions, and lets the user share the current photo or set it as the wallpaper. The photo list
 * comes from a string array resource, and getPhotoAssetPath and the adapter's getItem each prefix
 * its entries with the same asset folder. Setting a wallpaper starts with a storage permission
 * check. It then copies the asset into the public Pictures directory, registers the copy with the
 * media store and offers a "set as" chooser, or else writes the asset straight to
 * WallpaperManager. The pendingWallpaperSet flag links those direct writes to a broadcast receiver
 * that confirms success. Caption visibility is one activity-wide flag, saved across recreation and
 * pushed to every live page fragment.
 */
package com.velbevex.quotes.wallpapers;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velbevex.quotes.wallpapers.AdPlacements;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as its own pager's page-change listener so each page coming into view gets the
 * current caption state.
 */
public class Gallery175896 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    PhotoPagerAdapter pagerAdapter;

    PhotoViewPager viewPager;
    int selectedIndex = -1;
    /**
     * When true, onCreate opens on the page given by the "index_position" extra; as false, the
     * pager starts on its default page.
     */
    private boolean useIndexExtra = false;
    /**
     * Read once at construction. When false, both wallpaper menu entries are left out and
     * setAsWallpaper does nothing.
     */
    private boolean canSetWallpaper = !DeviceCapabilities.isWallpaperDisabled();
    private boolean canShare = true;
    private boolean captionsEnabledByDefault = true;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or once the receiver
     * shows its toast. The chooser path never sets it.
     */
    private boolean pendingWallpaperSet = false;
    /**
     * Only an initial value; onCreate overwrites it from saved state or the default.
     */
    private boolean captionsVisible = captionsEnabledByDefault;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Always set to 2 before a permission request and matched against case 2 in
     * onRequestPermissionsResult.
     */
    private int storageRequestCode;
    /**
     * Obtained in onCreate before the adapter exists and handed to every fragment getItem builds.
     */
    private CaptionStore captionStore = null;

    public Gallery175896() {
        super();
    }

    private Uri copyPhotoToPictures(int photoIndex, boolean isWallpaper) {
        String assetPath = getPhotoAssetPath(photoIndex);

        if (assetPath != "") {
            Uri uri = Uri.parse(assetPath);
            if (uri != null) {
                String name = uri.getLastPathSegment();
                String extension = extensionOf(name);

                // Only wallpaper copies are renamed. Other copies keep the segment name, and only
                // an empty or null name falls back to image with .jpg.
                if (isWallpaper) {
                    if (name != null && !"".equals(name)) {
                        extension = extensionOf(name);
                        name = "wallpaper";
                    } else {
                        name = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if (name == null || "".equals(name)) {
                        name = "image";
                        extension = ".jpg";
                    }
                }

                File dir;

                // API 8 and later ask the platform for the public Pictures directory. Older
                // versions build the same Pictures subpath under the external storage root by
                // hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
                } else {
                    dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
                }
                // Creates the folder and any missing parents on first use.
                if (!dir.exists()) dir.mkdirs();

                String createdPictureUrl = null;
                String dirPath = dir.getAbsolutePath();

                if (dirPath != null) {
                    createdPictureUrl = buildUniqueFileUrl(dirPath, name, extension);
                }

                Uri dstUri = null;
                File dstFile = null;

                if (createdPictureUrl != null) {
                    dstUri = Uri.parse(createdPictureUrl);
                    if (dstUri != null) {
                        dstFile = new File(dstUri.getPath());
                    }
                }

                // dstFile stays null only when no destination URL could be built, in which case
                // nothing is copied.
                if (dstFile != null) {
                    // Do the file copy
                    try {
                        AssetFileDescriptor source = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(source, dstFile);

                        // Lets the media store index the copy. setAsWallpaper still inserts a row
                        // itself if its query does not yet find one.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri);
                        sendBroadcast(scanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes the partly written file so a broken image is not left in
                        // Pictures.
                        dstFile.delete();
                        if (isWallpaper) {
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return dstUri;
            }
        }

        return null;

    }

    private static String buildUniqueFileUrl(String dirPath, String name, String extension) {
        String uniquePart = null;
        int numberToAppend = 0;
        uniquePart = name + extension;

        File dstFile = new File(dirPath, uniquePart);

        while (dstFile.exists()) {
            numberToAppend++;
            uniquePart = name + numberToAppend + extension;
            dstFile = new File(dirPath, uniquePart);
        }

        return "file://" + dirPath + File.separator + uniquePart;
    }

    /**
     * Loads the content ad into the same layout as onCreate after the base class has done its own
     * delayed work.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    /**
     * Request code 2 must match case 2 in onRequestPermissionsResult; both requests below pass it
     * through storageRequestCode. When permission is already held, the wallpaper is set at once.
     * Otherwise it is set only after the grant arrives, for whatever page is current at that
     * moment.
     */
    private void setWallpaperWithPermission() {
        storageRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again once the user confirms the dialog.
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery175896.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        storageRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create();

                dialog.show();
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        storageRequestCode);
            }
        } else {
            // Permission granted. Set the wallpaper

            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Indexes outside 0..count-1 are ignored, which lets onPageScrolled pass position + 1 on the
     * last page. FragmentStatePagerAdapter.instantiateItem returns the fragment already held for
     * that position or builds one through getItem. The override below also refreshes fragmentRefs.
     */
    private void updateFragmentCaptions(int photoIndex, boolean showing, boolean animated) {
        if ((photoIndex >= 0) && (photoIndex < pagerAdapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, photoIndex);

            if (fragment != null) {
                fragment.setCaptionVisible(showing, animated);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    /**
     * A newly selected page gets the current caption state without animation.
     */
    @Override
    public void onPageSelected(int position) {
        viewPager.e = null;
        updateFragmentCaptions(position, captionsVisible, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While a drag is in progress, both the page at position and the one to its right can be
        // on screen, so both are synced.
        updateFragmentCaptions(position, captionsVisible, false);
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    /**
     * Streams the asset into dst through an 8 KB buffer and rethrows any IOException so
     * copyPhotoToPictures can delete the file and report failure. Both streams are closed in
     * finally, input before output. An exception from close propagates in place of any exception
     * from the copy loop.
     */
    private static void copyAssetToFile(AssetFileDescriptor src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));

            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Returns null when sharing is off or the index has no asset path. Otherwise it returns a
     * chooser wrapping ACTION_SEND, whose stream is a content URI made from the app's
     * FileAssetProvider authority plus the asset path, so no file is written for sharing.
     */
    private Intent createShareIntent(int photoIndex) {
        if (canShare) {
            Intent shareIntent = null;
            if (canShare) {
                Intent createdIntent = new Intent(android.content.Intent.ACTION_SEND);
                String assetPath = getPhotoAssetPath(photoIndex);

                if (assetPath != "") {
                    String prefix = "content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/";
                    String url = prefix + assetPath;
                    Uri uri = Uri.parse(url);

                    // The MIME type is fixed to image/jpeg whatever the asset's extension.
                    createdIntent.setType("image/jpeg");
                    createdIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    shareIntent = createdIntent;
                }
            }

            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }

            return shareIntent;
        }

        return null;
    }

    /**
     * Returns "" for an index outside the array or an empty entry, and callers test for "" before
     * using the path. For example, with 5 entries maxIndex is 4, so index 5 or -1 gives "". Index
     * 2 gives the folder prefix plus photos[2].
     */
    private String getPhotoAssetPath(int photoIndex) {

        String assetPath = "";

        String[] photos = getResources().getStringArray(R.array.Gallery175896_photo_files);
        int maxIndex = photos.length - 1;
        if ((photoIndex >= 0) && (photoIndex <= maxIndex) && (!"".equals(photos[photoIndex]))) {
            assetPath = "Gallery175896/gallery_736323_498785_175896/";
            assetPath += photos[photoIndex];
        }

        return assetPath;
    }

    /**
     * On Gingerbread and later, or when WallpaperSupport.useChooser() is true, copies the photo
     * out and finds or creates its media store row. It then opens an ACTION_ATTACH_DATA chooser on
     * that content URI. If no activity can take the chooser, it shows WallpaperSupport's fallback
     * or, without one, writes the asset directly. On older versions it always writes directly.
     * Only direct writes set pendingWallpaperSet, so only they lead to the success toast.
     */
    private void setAsWallpaper(int photoIndex) {
        if (canSetWallpaper) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperSupport.useChooser()) {
                if (canSetWallpaper) {
                    String assetPath = getPhotoAssetPath(photoIndex);

                    if (assetPath != "") {
                        Uri uri = copyPhotoToPictures(photoIndex, canSetWallpaper);

                        File file = new File(uri.getPath());
                        String filePath = file.getAbsolutePath();

                        String[] imageProjection = {MediaStore.Images.ImageColumns._ID};

                        // Matches the copy by its DATA path, so an already indexed file reuses its
                        // existing row.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{filePath}, null);

                        Uri imageUri = null;
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            // The row id is appended to the images collection URI; an id of 57,
                            // for example, gives EXTERNAL_CONTENT_URI/57.
                            imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else {
                            // When no row exists yet, for instance before the scanner has run,
                            // inserts a minimal row holding only the file path.
                            if (file.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, filePath);
                                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (imageUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(imageUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Lets whichever app the user picks read and write the media URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException ex) {
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.showFallback(this);
                                } else {
                                    try {
                                        if (assetPath != "") {
                                            try {
                                                // Set before the write so the wallpaper-changed
                                                // broadcast that follows a successful setStream
                                                // finds it true.
                                                pendingWallpaperSet = true;
                                                InputStream istr = getResources().getAssets().open(assetPath);
                                                try {
                                                    WallpaperManager.getInstance(this).setStream(istr);
                                                } finally {
                                                    // Closes the asset stream whether or not setStream
                                                    // throws.
                                                    istr.close();
                                                }
                                                getActivityTitleForAnalytics();
                                            } catch (IOException e) {
                                                // Cleared on failure so a later, unrelated wallpaper
                                                // change does not show a success toast.
                                                pendingWallpaperSet = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e) {
                                    }
                                }
                            }
                        }
                    }
                }
            } else {

                String assetPath = getPhotoAssetPath(photoIndex);

                if (assetPath != "") {
                    try {
                        // Same direct-write sequence as the chooser fallback above, used when no
                        // chooser is offered.
                        pendingWallpaperSet = true;
                        InputStream istr = getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(istr);
                        } finally {
                            istr.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        pendingWallpaperSet = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Dispatches by group id as added in onCreateContextMenu: group 1 is the wallpaper entry and
     * group 3 is share. Group 2 is consumed with no action, and any other group goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = viewPager.getCurrentItem();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (canSetWallpaper) {
                        setWallpaperWithPermission();
                    }
                    break;
                }
                case 2: {
                    break;
                }
                case 3: {
                    if (canShare) {
                        Intent shareIntent = createShareIntent(index);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Caption state and captionStore are set before the adapter is created, because getItem passes
     * both to each new fragment. The listener is attached after setAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery175896_activity_title);

        if (savedInstanceState != null) {
            // A missing key reads as true.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabledByDefault;
        }

        captionStore = CaptionStore.getInstance(this);

        // Register wallpaper changed receiver

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangedReceiver, intentFilter);

        // Initialize pager

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap shown between pages while swiping.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(this);

        // Jump to the index passed in the extras, if enabled

        if (useIndexExtra) {
            // -1 is the "no index" sentinel: a missing extra leaves the pager where it starts.
            int defaultItemIndex = -1;
            int index = defaultItemIndex;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", defaultItemIndex);
            }

            if (index != defaultItemIndex) {
                viewPager.setCurrentItem(index, false);
            }
        }


        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    /**
     * Entries are added only for enabled features. Their group ids, 1 and 3, are what
     * onContextItemSelected switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Removes the caption toggle when captions are off by default and the wallpaper item when
     * wallpapers are unsupported. When sharing is allowed, it adds a share item shown as an
     * always-visible action with an icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (captionsEnabledByDefault == false) {
                menu.removeItem(R.id.captions);
            }

            if (canSetWallpaper == false) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (canShare) {
            MenuItem item = null;
            // Uses R.id.share so onOptionsItemSelected routes it to the share case.
            item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.share: {
                int currentPageIndex = viewPager.getCurrentItem();
                Intent shareIntent = createShareIntent(currentPageIndex);
                startActivity(shareIntent);
                break;
            }
            case R.id.captions:
                // Toggles the single activity-wide flag that every page reads.
                captionsVisible = !captionsVisible;

                int activeIndex = viewPager.getCurrentItem();
                // Only the current page animates its change.
                updateFragmentCaptions(activeIndex, captionsVisible, true);

                // Update non-current scroll cards
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment f = (PhotoViewerFragment) fragment;
                    if ((i != activeIndex) && (f != null)) {
                        f.setCaptionVisible(captionsVisible, false);
                    }
                }

                break;

            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Case 2 matches storageRequestCode. An empty grantResults, meaning the request was cancelled,
     * or a denial does nothing. A grant sets the wallpaper for whichever page is current when the
     * result arrives.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setAsWallpaper(viewPager.getCurrentItem());

                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reads the same "CaptionState" key and default as onCreate, before the base class restores
     * views.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the flag under "CaptionState", the key onCreate and onRestoreInstanceState read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Shows the toast only while a direct set is pending, then clears the flag so each set
     * produces at most one toast.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pendingWallpaperSet) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

                pendingWallpaperSet = false;
            }
        }
    }

    /**
     * Adds to FragmentStatePagerAdapter a position-keyed map of weak references, so the activity
     * can reach live page fragments without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Clears the reference for the destroyed position so the caption loop skips it. The map
         * entry itself stays until instantiateItem replaces it.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        /**
         * Reads the count from the same resource array as getPhotoAssetPath on every call.
         */
        @Override
        public int getCount() {
            return getResources().getStringArray(R.array.Gallery175896_photo_files).length;
        }

        /**
         * Builds the page from three parallel resource arrays indexed by pos. The titles and
         * captions arrays must have at least as many entries as the photos array, or indexing
         * throws. The path uses the same folder as getPhotoAssetPath.
         */
        @Override
        public Fragment getItem(int pos) {
            Resources res = getResources();
            String assetPath = "";
            String title = null;
            String caption = null;

            if (res != null) {
                String[] photos = res.getStringArray(R.array.Gallery175896_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery175896_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery175896_photo_captions);

                if ((photos != null) && (titles != null) && (captions != null)) {
                    assetPath = "Gallery175896" + "/gallery_736323_498785_175896" + "/" + photos[pos];
                    title = titles[pos];
                    caption = captions[pos];

                    // attach the content to the adapter

                    return PhotoViewerFragment.newInstance(assetPath, title, caption, captionsVisible, captionStore);
                }
            }

            return null;
        }

        /**
         * Replaces any old reference for this position with one to the fragment actually returned,
         * whether reused or newly built.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return object;
        }
    }

    /**
     * Title reported to analytics is the activity's toolbar title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175896_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Parent class names come from a resource array rather than code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Maps each unpinned detail style to its pinned counterpart and passes any other style through
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();

        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared static helper, passing the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
