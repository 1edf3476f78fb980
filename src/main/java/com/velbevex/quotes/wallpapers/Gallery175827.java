/*
 * Shows the gallery's bundled photos as swipeable full-screen pages and lets the user toggle
 * captions, share the current photo, or set it as wallpaper. PhotoPagerAdapter builds one
 * PhotoViewerFragment per page from three parallel string-array resources and keeps weak
 * references to the fragments it has instantiated, so the caption toggle can reach pages that
 * already exist. A wallpaper request passes through checkStoragePermission, which either asks for
 * WRITE_EXTERNAL_STORAGE and resumes in onRequestPermissionsResult, or calls setAsWallpaper at
 * once. setAsWallpaper either streams the asset straight into WallpaperManager or exports it to
 * the Pictures folder and offers it through an ACTION_ATTACH_DATA chooser. Caption visibility is
 * shared activity state, saved under "CaptionState" when the activity is recreated.
 */
package com.velbevex.quotes.wallpapers;

import android.Manifest;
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
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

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
 * An activity representing a list of photos.
 */
public class Gallery175827 extends AndromoActivity
        implements ViewPager.OnPageChangeListener {

    /**
     * Activity helper used to determine hierarchical navigation structure.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Pager used to provide swipe views on detail view.
     */
    PhotoPagerAdapter pagerAdapter;
    /**
     * The pager's current item is the index that the share, wallpaper and caption actions act on.
     */
    PhotoViewPager pager;

    int selectedIndex = -1;

    /**
     * Whether we should respect openAtIndex setting.
     */
    private boolean openAtIndex = false;

    /**
     * Whether can set wallpaper.
     */
    private boolean canSetWallpaper = !(DeviceCapabilities.isWallpaperDisabled());

    /**
     * Whether can share.
     */
    private boolean canShare = true;

    /**
     * Whether captions are enabled by default.
     */
    private boolean captionsEnabledByDefault = true;

    /**
     * Receiver to get notified when a wallpaper is changed.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();

    /**
     * Flag set while a wallpaper is being set directly from an asset stream.
     */
    private boolean wallpaperSetPending = false;

    /**
     * Activity state whether photo caption is shown or not.
     */
    private boolean captionsVisible = captionsEnabledByDefault;

    /**
     * Caption store passed to the photo fragments.
     */
    private CaptionStore captionStore = null;

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * @return the pinned variant of the unpinned detail overrides style
     */
    @Override
    protected int getDetailOverridesResId() {
        // Starts from the base class's style and swaps each of the two unpinned variants for its
        // pinned counterpart; any other style, including the pinned ones, is returned unchanged.
        int result = super.getDetailOverridesResId();
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }
        return result;
    }

    /**
     * Indicates whether an activity can show toolbar.
     * @return true if toolbar can be shown
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Indicates whether the parent activity is reachable.
     * @return true if parent is reachable
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper and passes the fixed "material" key.
        return Gallery175827.navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175827_activity_title);
    }

    /**
     * Implementation of page adapter that lazily loads data on request.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps each page position to a weak reference to the fragment last instantiated there, so
         * the map never keeps a destroyed fragment alive. onOptionsItemSelected reads it to update
         * pages that are not on screen. Entries are cleared but never removed, so a lookup can
         * return a reference whose get() is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // The three arrays are read again on each call and indexed by the same position, so
            // the titles and captions arrays must be at least as long as the files array that
            // getCount uses. The method returns null only when resources or one of the arrays is
            // null.
            Fragment result = null;

            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery175827_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery175827_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery175827_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // The asset path uses the same fixed folder prefix as getPhotoPath, so both
                    // must change together. captionsVisible is only the starting state; later
                    // toggles reach the fragment through setCaptionVisible.
                    result = PhotoViewerFragment.newInstance(
                            "Gallery175827/" + "gallery_736323_498785_175827/" + photoFiles[position],
                            photoTitles[position],
                            photoCaptions[position],
                            captionsVisible,
                            captionStore);
                }
            }

            return result;
        }

        @Override
        public final int getCount() {
            // The page count is the length of the files array, read again on each call.
            return getResources().getStringArray(R.array.Gallery175827_photo_files).length;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base class can return an existing or restored fragment without calling getItem.
            // Caching here rather than in getItem therefore records every fragment the pager
            // shows, including those reached through applyCaptionState.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;

                // Remove cached fragment (if any)
                WeakReference<Fragment> cachedFragmentWeakRef = fragmentCache.get(position);
                if (cachedFragmentWeakRef != null) {
                    cachedFragmentWeakRef.clear();
                }
                // Put new fragment under cache
                fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            }
            return obj;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference lets the caption loop skip this position until
            // instantiateItem caches a new fragment there.
            WeakReference<Fragment> cachedFragmentWeakRef = fragmentCache.get(position);
            if (cachedFragmentWeakRef != null) {
                cachedFragmentWeakRef.clear();
            }
        }
    }

    /**
     * Copies the asset in 8 KB chunks until read returns -1. Any IOException is printed and
     * rethrown, and exportPhoto handles it. Both streams are closed in the finally block, the
     * input first.
     */
    private static void copyStream(AssetFileDescriptor from, File to) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(from.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(to));
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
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

    private static String uniqueFilePath(String path, String rawName, String extension) {
        String dstFileName;
        // The assignment inside the constructor call records which name was tried, so the returned
        // string matches the free file.
        File theFile = new File(path, dstFileName = rawName + extension);
        int cnt = 0;

        while (theFile.exists()) {
            theFile = new File(path, dstFileName = rawName + ++cnt + extension);
        }

        return "file://" + path + File.separator + dstFileName;
    }

    /**
     * Copies the asset for the given index into the public Pictures folder and returns its file
     * URI. An IOException during the copy removes the partial copy and is reported, and the target
     * URI is still returned.
     */
    private Uri exportPhoto(int index, boolean exportForWallpaper) {
        // An empty result means the index is out of range or the array entry is empty.
        String relativeFilePath = getPhotoPath(index);
        if (relativeFilePath == "") {
            return null;
        }

        Uri uri = Uri.parse(relativeFilePath);
        if (uri == null) {
            return null;
        }

        // lastSegment is the asset's file name, the part after the last slash of the relative
        // path.
        String lastSegment = uri.getLastPathSegment();
        String rawName = lastSegment;
        String extension = extensionOf(lastSegment);

        // A wallpaper export always uses the base name "wallpaper", so repeated exports become
        // wallpaper, wallpaper1, and so on. Other exports keep the asset's own name. A missing
        // name falls back to a ".jpg" extension in both cases.
        if (exportForWallpaper) {
            if (rawName == null || "".equals(rawName)) {
                rawName = "wallpaper";
                extension = ".jpg";
            } else {
                rawName = "wallpaper";
                extension = extensionOf(lastSegment);
            }
        } else {
            if (rawName == null || "".equals(rawName)) {
                rawName = "image";
                extension = ".jpg";
            }
        }

        // Create the target path
        File targetFolder = null;
        // getExternalStoragePublicDirectory only exists from Froyo on, so older versions build the
        // same Pictures subfolder path by hand from the storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            targetFolder = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
        } else {
            targetFolder = new File(
                    Environment.getExternalStorageDirectory() +
                            File.separator + Environment.DIRECTORY_PICTURES +
                            File.separator + "Attitude Quotes Wallpapers");
        }
        // Creates the folder and any missing parents on the first export.
        if (!targetFolder.exists()) {
            targetFolder.mkdirs();
        }
        String targetPath = targetFolder.getAbsolutePath();
        if (targetPath != null) {
            targetPath = Gallery175827.uniqueFilePath(targetPath, rawName, extension);
        }

        // The file URI string is parsed back, and its path gives the File to write.
        Uri extractedUri = (targetPath != null ? Uri.parse(targetPath) : null);
        File file = (extractedUri != null ? new File(extractedUri.getPath()) : null);
        if (file != null) {
            try {
                copyStream(getResources().getAssets().openFd(relativeFilePath), file);

                // The media scanner broadcast lets gallery apps and MediaStore pick up the new
                // image. Scanning can still be running when setAsWallpaper queries MediaStore, so
                // that method inserts a row itself when it finds none.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, extractedUri));
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }

        return extractedUri;
    }

    /**
     * Returns null when sharing is disabled or the index has no photo. Otherwise it wraps an
     * ACTION_SEND with a fixed image/jpeg type in a chooser. The stream is a content URI under the
     * app's FileAssetProvider authority followed by the relative asset path, so the asset is
     * served without exporting it.
     */
    private Intent createShareIntent(int index) {
        if (!canShare) {
            return null;
        }

        Intent shareIntent = null;

        if (canShare) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String relativeFilename = getPhotoPath(index);
            if (relativeFilename != "") {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + relativeFilename));
            } else {
                shareIntent = null;
            }
        }

        if (shareIntent != null) {
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        } else {
            return null;
        }
    }

    /**
     * Returns the empty string as the marker for no photo, and callers test for it. For example,
     * with three files, index -1 or 3 both give "".
     */
    private String getPhotoPath(int index) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery175827_photo_files);
        return (index >= 0 && index < photoFiles.length
                && !"".equals(photoFiles[index]) ? "Gallery175827/" + "gallery_736323_498785_175827/" + photoFiles[index] : "");
    }

    /**
     * Set to 2 before any request is made. The rationale dialog callback reads it, and
     * onRequestPermissionsResult matches the literal 2, so the values must stay equal.
     */
    private int storagePermissionRequestCode;
    private void checkStoragePermission() {
        final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
        this.storagePermissionRequestCode = MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears when the user has declined before. Only its OK button
            // issues the request; Cancel does nothing. Once the permission is granted, the request
            // resumes in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogActionCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Gallery175827.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        Gallery175827.this.storagePermissionRequestCode);
                                break;
                        }
                    }
                };

                android.support.v7.app.AlertDialog.Builder rationaleDialogBuilder =
                        new android.support.v7.app.AlertDialog.Builder(
                                this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogActionCallback)
                                .setNegativeButton(android.R.string.cancel, dialogActionCallback);

                android.support.v7.app.AlertDialog rationaleDialog = rationaleDialogBuilder.create();
                rationaleDialog.show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            // With the permission already held, the wallpaper is set for the page showing now.
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    private void setAsWallpaper(int index) {
        if (!canSetWallpaper) {
            return;
        }

        // Takes the direct stream path only below Gingerbread and when
        // WallpaperSupport.useChooser() is false; every other case exports the image and uses the
        // chooser.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
            // Set the wallpaper directly from the asset stream
            String path = getPhotoPath(index);
            if (path != "") {
                try {
                    // The flag is raised before setStream so that WallpaperChangedReceiver shows
                    // the success message for this change. It is lowered again if opening or
                    // writing the asset fails.
                    wallpaperSetPending = true;
                    // Open asset file as stream
                    InputStream bis = getResources().getAssets().open(path);
                    try {
                        // Set wallpaper
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        wm.setStream(bis);
                    } finally {
                        bis.close();
                    }

                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Offer the exported image to a "set as" chooser
            if (canSetWallpaper) {
                String relativeFilename = getPhotoPath(index);
                if (relativeFilename != "") {
                    // canSetWallpaper is true on this branch, so the export is named "wallpaper"
                    // with a counter.
                    final Uri uri = exportPhoto(index, canSetWallpaper);
                    Uri dataUri = null;

                    // Find image ID
                    File file = new File(uri.getPath());
                    String filePath = file.getAbsolutePath();
                    Cursor imageCursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[]{filePath},
                            null);

                    // If a row is found, its id is appended to the images URI. If not, and the
                    // file exists, a row is inserted with only the DATA path. If neither holds,
                    // dataUri stays null and no chooser is shown.
                    if (imageCursor != null && imageCursor.moveToFirst()) {
                        int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                        dataUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

                    } else if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        dataUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    // The cursor is closed after the id has been read, whether or not a row
                    // matched.
                    if (imageCursor != null) {
                        imageCursor.close();
                    }

                    if (dataUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(dataUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // Read and write grants let whichever app the user picks open the image's
                        // content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |  Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent chooserIntent = Intent.createChooser(
                                intent,
                                getString(R.string.set_as_chooser_title));
                        // NEW_TASK starts the chooser in its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();

                        try {
                            startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e) {
                            if (WallpaperSupport.hasFallback()) {
                                WallpaperSupport.showFallback(this);
                            } else {
                                String path = getPhotoPath(index);
                                try {
                                    if (path != "") {

                                        try {
                                            // As on the direct path, the flag lets the receiver
                                            // confirm success and is lowered on failure.
                                            wallpaperSetPending = true;
                                            // Open asset file as stream
                                            InputStream bis = getResources().getAssets().open(path);
                                            try {
                                                // Set wallpaper
                                                WallpaperManager wm = WallpaperManager.getInstance(this);
                                                wm.setStream(bis);
                                            } finally {
                                                bis.close();
                                            }

                                            getActivityTitleForAnalytics();
                                        } catch (IOException e1) {
                                            wallpaperSetPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException ex) {
                                    // Ignored
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the success message only while a direct stream set is pending, and then lowers
            // the flag. Wallpaper changes made through the chooser or by other apps leave the flag
            // down, so they produce no message.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

                wallpaperSetPending = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery175827_activity_title);

        // A recreated activity restores the saved caption state, defaulting to true. A fresh one
        // starts from captionsEnabledByDefault.
        captionsVisible = (savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledByDefault);
        captionStore = CaptionStore.getInstance(this);

        // Listen to wallpaper changed events
        registerReceiver(wallpaperChangedReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16 dp page margin to pixels for the screen density; for example, at density
        // 2.0 it is 32 px.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // This activity listens for page changes so that each page shown gets the current caption
        // state.
        pager.setOnPageChangeListener(this);

        // The intent's "index_position" extra picks the starting page only when openAtIndex is
        // true. A missing extra or -1 leaves the pager on its first page.
        if (openAtIndex) {
            int index = -1;
            Bundle args = getIntent().getExtras();
            if (args != null) {
                index = args.getInt("index_position", -1);
            }
            if (index != -1) {
                // Passing false jumps to the page without a scroll animation.
                pager.setCurrentItem(index, false);
            }
        }

        // Create and show the adView if enabled
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                com.velbevex.quotes.wallpapers.AdPlacements.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Create and show the adView
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                com.velbevex.quotes.wallpapers.AdPlacements.CONTENT);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same key and default as onCreate, and reads them before the base class
            // restores its state.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Persist caption state
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onCreate registered.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The current page switches with animation. Cached pages switch without animation, and
            // the current page is skipped because it was already handled. Pages created later
            // receive the new state through getItem.
            case R.id.captions:
                // Toggle shared caption state
                captionsVisible = !captionsVisible;

                // Apply caption state
                int currentItem = pager.getCurrentItem();
                applyCaptionState(currentItem, captionsVisible, true);

                // Mark caption state so each fragment can remember it
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cachedFragment = null;
                    // A cleared or garbage-collected reference yields null, and that page is
                    // skipped.
                    WeakReference<Fragment> cachedFragmentWeakRef = pagerAdapter.fragmentCache.get(i);
                    if (cachedFragmentWeakRef != null) {
                        cachedFragment = cachedFragmentWeakRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                    if (i != currentItem && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }

                break;

            case R.id.set_as_wallpaper:
                // The wallpaper is set only after the storage permission check, which may first
                // prompt the user.
                checkStoragePermission();

                break;

            case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));

                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Menu items are told apart by group: 1 for wallpaper and 3 for share. Each item id is 0,
        // so onContextItemSelected switches on the group id.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentItem = pager.getCurrentItem();
        // If no page is current, the menu selection is passed to the base class.
        if (currentItem == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (canSetWallpaper) {
                    checkStoragePermission();
                }
                break;
            // No item in group 2 is added by onCreateContextMenu.
            case 2:
                // Intentionally empty
                break;
            case 3:
                if (canShare) {
                    Intent intent = createShareIntent(currentItem);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu, this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        // Remove captions menu if captions are disabled
        // Remove set as wallpaper menu if cannot set wall paper
        if (menu != null) {
            // The captions item is removed when captions are off by default, and the wallpaper
            // item when the device disallows setting wallpaper.
            if (!captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (canShare) {
            // The share item is added at runtime with the id R.id.share, so onOptionsItemSelected
            // handles it. It is always shown as an action with an icon.
            MenuItem shareMenu = menu.add(0,
                    R.id.share, 0, R.string.options_menu_share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request code 2 is the one checkStoragePermission uses. When the user cancels,
        // grantResults is empty. Only the first result is checked because one permission was
        // requested.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Acts on the page that is current when the result arrives, which may differ
                    // from the page at request time.
                    setAsWallpaper(pager.getCurrentItem());
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Indexes outside the page count are ignored. instantiateItem returns the page's existing
     * fragment, or creates one through getItem and caches it.
     */
    private void applyCaptionState(int index, boolean visible, boolean animated) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animated);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // Intentionally empty
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // During a swipe, arg0 is the leftmost visible page and arg0 + 1 the page sliding in, so
        // both get the current state. For the last page, arg0 + 1 equals the page count and fails
        // the bounds check.
        applyCaptionState(arg0, captionsVisible, false);
        applyCaptionState(arg0+1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int arg0) {
        pager.e = null;

        // The newly selected page gets the shared caption state without animation.
        applyCaptionState(arg0, captionsVisible, false);
    }

}
