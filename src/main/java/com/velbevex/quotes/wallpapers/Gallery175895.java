/*
 * Shows the bundled photo assets in a swipeable pager with captions, and lets the user share the
 * current photo or set it as wallpaper. The wallpaper action goes from the options or context menu
 * to checkStoragePermission, which either acts at once or waits for onRequestPermissionsResult. It
 * then calls setAsWallpaper, which copies the asset into the public Pictures folder through
 * saveToGallery, resolves a MediaStore URI and offers a "set as" chooser, or writes the wallpaper
 * directly through WallpaperManager. The captionsVisible flag is shared state: it is saved and
 * restored under "CaptionState", passed to each new page fragment, and pushed to live fragments
 * through the adapter's weak-reference map. wallpaperSetPending links the direct wallpaper route
 * to the broadcast receiver, which shows the success toast.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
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

public class Gallery175895 extends AndromoActivity
        implements ViewPager.OnPageChangeListener {
    int selectedPosition = -1;
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    /**
     * Gates reading the "index_position" extra in onCreate; while it is false the pager opens on
     * its first page.
     */
    private boolean hasIndexExtra = false;
    /**
     * Computed once at construction; it gates the context menu entry, the options menu item and
     * the start of setAsWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabledByDefault = true;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens only while this activity
     * exists.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Set to 2 before every request, matching the literal case 2 in onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    /**
     * Set true just before a direct WallpaperManager write so the receiver knows the next
     * wallpaper-changed broadcast came from us; reset on failure and after the toast.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Caption visibility for every page; new fragments get it in getItem, and it is overwritten
     * from saved state in onCreate and onRestoreInstanceState.
     */
    private boolean captionsVisible = captionsEnabledByDefault;
    private CaptionStore captionStore = null;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private Uri saveToGallery(int position, boolean isWallpaper) {

        String assetPath = getPhotoAssetPath(position);
        if (assetPath == "") {
            return null;
        }

        Uri assetUri = Uri.parse(assetPath);
        if (assetUri == null) {
            return null;
        }

        String assetFileName = assetUri.getLastPathSegment();
        String assetExtension = extensionOf(assetFileName);
        String outputFileName;
        String outputExtension;

        if (isWallpaper) {
            outputFileName = "wallpaper";
            // With no usable asset file name, ".jpg" is the fallback extension; the image case
            // below also falls back to the base name "image".
            if (assetFileName == null || "".equals(assetFileName)) {
                outputExtension = ".jpg";
            } else {
                outputExtension = assetExtension;
            }
        } else {
            if (assetFileName == null || "".equals(assetFileName)) {
                outputFileName = "image";
                outputExtension = ".jpg";
            } else {
                outputFileName = assetFileName;
                outputExtension = assetExtension;
            }
        }


        // Directory for saved images
        File directory;
        // FROYO and later ask the system for the public pictures directory; older builds assemble
        // the same "Pictures" path under the external storage root by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            directory = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES)
                    , File.separator + "Attitude Quotes Wallpapers");
        } else {
            directory = new File(Environment.getExternalStorageDirectory()
                    + File.separator
                    + "Pictures"
                    + File.separator
                    + "Attitude Quotes Wallpapers");
        }

        // If the folder can't be created, opening the FileOutputStream in copyAssetToFile throws,
        // and the IOException branch below returns null.
        if (!directory.exists()) {
            directory.mkdirs();
        }

        String filePath = directory.getAbsolutePath();
        if (filePath != null) {
            filePath = uniqueFilePath(filePath, outputFileName, outputExtension);
        }

        Uri outputUri;
        File outputFile;

        if (filePath != null) {
            outputUri = Uri.parse(filePath);
            if (outputUri != null) {
                outputFile = new File(outputUri.getPath());
            } else {
                outputFile = null;
            }
        } else {
            outputUri = null;
            outputFile = null;
        }

        if (outputFile != null) {

            AssetFileDescriptor assetFd;

            try {
                // openFd only works for assets stored uncompressed in the package; a compressed
                // asset makes it throw an IOException, and the method then returns null.
                assetFd = this.getResources().getAssets().openFd(assetPath);
                copyAssetToFile(assetFd, outputFile);

                // The scan broadcast lets MediaStore index the new file; setAsWallpaper then looks
                // the file up by path, and inserts it itself if the row does not exist yet.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(outputUri);
                sendBroadcast(mediaScanIntent);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                return null;
            }
        }

        return outputUri;
    }

    private static String uniqueFilePath(String path, String filename, String extension) {
        String candidate = filename + extension;
        File f = new File(path, candidate);
        int i = 0;
        while (f.exists()) {
            candidate = filename + (++i) + extension;
            f = new File(path, candidate);
        }

        return "file://" + path + File.separator + candidate;
    }

    /**
     * Entry point for the wallpaper action. With storage permission already granted it sets the
     * current page as wallpaper at once. Otherwise it requests the permission, showing a rationale
     * dialog first when the system asks for one, and the flow resumes in
     * onRequestPermissionsResult. Choosing Cancel in the dialog ends the flow with nothing set.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog's listener runs later, so it re-reads
                                // permissionRequestCode at click time rather than capturing a
                                // value.
                                ActivityCompat.requestPermissions(Gallery175895.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogOnClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogOnClickListener)
                        .create();
                dialog.show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Streams the asset into outputFile in 8 KB chunks, and closes both streams in the finally
     * block. Errors are logged and rethrown so saveToGallery can return null.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File outputFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;

        try {
            final byte[] buffer = new byte[8192];
            int read;

            is = new BufferedInputStream(assetFileDescriptor.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(outputFile));

            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }

                if (os != null) {
                    os.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                throw ioe;
            }
        }
    }

    private Intent createShareIntent(int position) {
        Intent shareIntent = null;

        if (shareEnabled) {
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                        Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath));
            } else {
                shareIntent = null;
            }
        } else {
            shareIntent = null;
        }

        if (shareIntent != null) {
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        } else {
            return null;
        }
    }

    private String getPhotoAssetPath(int position) {
        String assetPath = "";

        String[] photoFiles = this.getResources().getStringArray(R.array.Gallery175895_photo_files);
        if (position >= 0 && position < photoFiles.length) {
            if (!"".equals(photoFiles[position])) {
                assetPath = "Gallery175895" + "/" + "gallery_736323_498785_175895" + "/" + photoFiles[position];
            }
        }

        return assetPath;
    }

    /**
     * Sets the photo at position as wallpaper by one of two routes. On GINGERBREAD and later, or
     * when WallpaperSupport.useChooser() says so, it copies the photo to the gallery, resolves a
     * MediaStore content URI and opens a "set as" chooser. Before GINGERBREAD it writes the asset
     * stream straight into WallpaperManager. The direct route marks wallpaperSetPending so the
     * receiver can confirm success.
     */
    private void setAsWallpaper(int position) {

        if (!wallpaperEnabled) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useChooser()) {
            if (wallpaperEnabled) {
                String assetFilePath = getPhotoAssetPath(position);
                if (assetFilePath != "") {
                    // wallpaperEnabled is known to be true here, so the copy is always named as a
                    // wallpaper file.
                    Uri imageUri = saveToGallery(position, wallpaperEnabled);
                    if (imageUri == null) {
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                    File imageFile = new File(imageUri.getPath());
                    String absolutePath = imageFile.getAbsolutePath();

                    // Check for an existing image
                    String[] projection = new String[]{MediaStore.Images.Media._ID};
                    // Looks up a MediaStore row whose DATA column equals the copied file's path.
                    // The media scan requested in saveToGallery runs asynchronously, so the row
                    // may not exist yet.
                    Cursor cursor = getContentResolver()
                            .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + "=? ", new String[]{absolutePath}, null);
                    // If found, use it
                    if (cursor != null && cursor.moveToFirst()) {
                        // Builds the content URI from the row id; for id 42 it is
                        // EXTERNAL_CONTENT_URI with "/42" appended.
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    }
                    // If not found, attempt to insert it
                    else if (imageFile.exists()) {
                        // Inserts a row pointing at the file so the chooser gets a content URI
                        // even before the scanner has indexed it.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, absolutePath);
                        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        // With no row and no file, imageUri stays null, and the method ends
                        // without opening a chooser or showing a message.
                        imageUri = null;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (imageUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(imageUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The receiving app needs these grants to open the MediaStore URI on our
                        // behalf.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooserIntent);
                        } catch (ActivityNotFoundException anfe) {
                            // Reached when no app handles ACTION_ATTACH_DATA; WallpaperSupport
                            // decides whether it has its own fallback screen before the direct
                            // WallpaperManager write is tried.
                            if (WallpaperSupport.hasFallback()) {
                                WallpaperSupport.showFallback(this);
                            } else {
                                try {
                                    /* has no need for asset file path check */
                                    if (assetFilePath != "") {
                                        try {
                                            // Set before setStream because the wallpaper-changed
                                            // broadcast may arrive as a result of the call; reset
                                            // on IOException so a later unrelated change shows no
                                            // success toast.
                                            wallpaperSetPending = true;
                                            InputStream is = this.getResources().getAssets().open(assetFilePath);
                                            try {
                                                WallpaperManager.getInstance(this).setStream(is);
                                            } finally {
                                                is.close();
                                            }
                                            getActivityTitleForAnalytics();
                                        } catch (IOException ioe) {
                                            wallpaperSetPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    return;
                                } catch (NullPointerException npe) {
                                }
                            }
                        }
                        return;
                    }
                }
            }
        } else {
            // Route taken before GINGERBREAD without the chooser: no gallery copy and no storage
            // access, just the asset stream written into WallpaperManager.
            String assetFilePath = getPhotoAssetPath(position);
            if (assetFilePath != "") {
                try {
                    wallpaperSetPending = true;
                    InputStream is = this.getResources().getAssets().open(assetFilePath);
                    try {
                        WallpaperManager.getInstance(this).setStream(is);
                    } finally {
                        is.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException ioe) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175895_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts; any other style id is
     * returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        switch (resId) {
            case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
                resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
                break;
            case R.style.DetailOverrides_UnpinnedNoImage:
                resId = R.style.DetailOverrides_PinnedNoImage;
                break;
        }
        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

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

    /**
     * Dispatches on the group ids added in onCreateContextMenu: group 1 starts the wallpaper flow
     * and group 3 shares the current page. Group 2 is consumed with no action, and any other group
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = pager.getCurrentItem();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // checkStoragePermission acts on pager.getCurrentItem() itself, so the
                    // position read above is only used for sharing.
                    checkStoragePermission();
                }
                break;
            case 2:
                break;
            case 3:
                if (shareEnabled) {
                    Intent shareIntent = createShareIntent(position);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Restores caption state before creating the adapter, because getItem hands captionsVisible to
     * every new fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery175895_activity_title);

        if (savedInstanceState != null) {
            // Defaults to visible when the bundle lacks the key.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabledByDefault;
        }

        // A single CaptionStore instance is handed to every fragment that getItem creates.
        captionStore = CaptionStore.getInstance(this);

        IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangedReceiver, wallpaperChangedFilter);

        // First, create an adapter for our ViewPager
        pagerAdapter = new PhotoPagerAdapter(super.getSupportFragmentManager());

        // Second, add the page change listener to notify the displaying photo
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16dp gap between pages to pixels; at a display density of 2.0 that is 32 px.
        final int photoGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(photoGap);
        pager.setAdapter(pagerAdapter);

        pager.setOnPageChangeListener(this);

        // Last, read the caller's extra to display the start photo
        if (hasIndexExtra) {
            Intent caller = getIntent();
            int startIndex = -1;
            Bundle extras = caller.getExtras();
            if (extras != null) {
                startIndex = extras.getInt("index_position", -1);
            }
            if (startIndex != -1) {
                // Jumps straight to the requested page without the scroll animation; an absent
                // extra leaves the pager on page 0.
                pager.setCurrentItem(startIndex, false);
            }
        }

        LinearLayout adRectContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, adRectContentLayout, AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Every entry uses item id 0, so onContextItemSelected tells them apart only by group id
        // (1 wallpaper, 3 share).
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes the inflated captions and wallpaper items when those features are off. The share
        // item is added in code with R.id.share so onOptionsItemSelected can match it, and it is
        // always shown as a toolbar action with the share icon.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adRectContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adRectContentLayout, AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    /**
     * Handles the toolbar actions. Toggling captions animates only the current page; other live
     * pages found through the adapter's weak references change without animation. Pages whose
     * fragments are gone pick up the new state when getItem recreates them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;
            case R.id.captions:
                captionsVisible = !captionsVisible;

                int currentItem = pager.getCurrentItem();

                updateFragmentState(currentItem, captionsVisible, true);

                // The fragments map only holds entries for pages that were instantiated, so most
                // positions yield a null or cleared reference and are skipped.
                for (int p = 0; p < pagerAdapter.getCount(); p++) {
                    Fragment cached = null;
                    WeakReference<Fragment> weakRef = pagerAdapter.fragments.get(p);
                    if (weakRef != null) {
                        cached = weakRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (p != currentItem) {
                        if (fragment != null) {
                            fragment.setCaptionVisible(captionsVisible, false);
                        }
                    }
                }

                return true;
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    /**
     * Syncs both the page leaving and the page sliding in, so the incoming page already shows the
     * right caption state; updateFragmentState ignores position + 1 past the last page.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Sync caption state of the current and the next page
        updateFragmentState(position, captionsVisible, false);
        updateFragmentState(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {

        pager.e = null;

        // Sync caption state of the selected page
        updateFragmentState(position, captionsVisible, false);
    }

    /**
     * Case 2 matches permissionRequestCode. The wallpaper is set only when the first result is a
     * grant; an empty results array, as when the request is interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so it repeats the same "CaptionState" read; both default to true.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saved under the key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Applies caption visibility to the fragment at position, ignoring positions outside the
     * adapter range. instantiateItem returns the existing fragment, or builds one through getItem,
     * and also refreshes the weak-reference map.
     */
    private void updateFragmentState(int position, boolean captionsVisible, boolean animated) {
        if (position < 0 || position >= pagerAdapter.getCount()) {
            return;
        }

        PhotoViewerFragment photoFrag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
        if (photoFrag != null) {
            photoFrag.setCaptionVisible(captionsVisible, animated);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * WALLPAPER CHANGE BROADCAST RECEIVER
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        /**
         * Fires on every wallpaper change on the device, but shows the success toast only when
         * this activity's direct route marked a set as pending, then clears the flag so the toast
         * appears once.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Creates a PhotoViewerFragment per photo and records each live fragment by position with a
     * weak reference. The activity can then reach visible pages for caption changes without
     * keeping destroyed fragments in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry stays but its reference is cleared, so later lookups get null from
            // get().
            super.destroyItem(container, position, object);

            final WeakReference<Fragment> weakRef = fragments.get(position);
            if (weakRef != null) {
                weakRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // Reads the array on each call; the titles and captions arrays are indexed by the same
            // positions in getItem, so they must be at least this long.
            return getResources().getStringArray(R.array.Gallery175895_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {


            final Fragment newFragment;

            Resources resources = Gallery175895.this.getResources();
            if (resources != null)

            {
                final String assetFolderPath = "Gallery175895" + "/" + "gallery_736323_498785_175895";

                final String[] photoFiles = resources.getStringArray(R.array.Gallery175895_photo_files);
                final String[] photoTitles = resources.getStringArray(R.array.Gallery175895_photo_titles);
                final String[] photoCaptions = resources.getStringArray(R.array.Gallery175895_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Each fragment receives its asset path, title, caption, the current caption
                    // visibility and the shared CaptionStore.
                    newFragment = PhotoViewerFragment.newInstance(
                            assetFolderPath + "/" + photoFiles[position]
                            , photoTitles[position]
                            , photoCaptions[position]
                            , captionsVisible
                            , captionStore
                    );
                } else {
                    newFragment = null;
                }
            } else

            {
                newFragment = null;
            }

            return newFragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {


            // The cast below requires every page to be a PhotoViewerFragment, which getItem
            // guarantees whenever resources and arrays are present.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment newFragment = (PhotoViewerFragment) object;

                WeakReference<Fragment> weakRef = fragments.get(position);
                if (weakRef != null) {
                    weakRef.clear();
                }

                // Clears and replaces any earlier reference for this position, so the map always
                // points at the latest fragment instance.
                fragments.put(position, new WeakReference<>((Fragment) newFragment));
            }

            return object;
        }
    } // PhotoPagerAdapter
} // Gallery175895
