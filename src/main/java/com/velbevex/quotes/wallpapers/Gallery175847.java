/*
 * Shows a swipeable full-screen gallery of bundled asset photos, one fragment per page, with
 * optional captions, sharing and a set-as-wallpaper action. The photo list comes from three
 * parallel string arrays (files, titles, captions), read by the pager adapter and by getPhotoPath,
 * which both prefix the same asset folder. Menu and context-menu actions act on the pager's
 * current page, and the wallpaper action first passes through a WRITE_EXTERNAL_STORAGE check that
 * resumes in onRequestPermissionsResult under request code 2. Caption visibility is one flag
 * shared by all pages, saved across recreation and pushed to live fragments through the adapter's
 * weak-reference map.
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
import android.support.annotation.NonNull;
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
 * Detail-style activity that is also its own page-change listener, so caption visibility follows
 * the pages that come into view.
 */
public class Gallery175847 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Shared by every instance of the activity and used here only to decide whether the parent
     * screen is reachable.
     */
    private final static AndromoActivity.NavigationHelper navigationHelper;

    static {
        navigationHelper = new AndromoActivity.NavigationHelper();
    }

    PhotoPagerAdapter pagerAdapter;
    int pendingPosition = -1;

    /**
     * Read only in onCreate; when true, the pager opens at the page named by the index_position
     * extra instead of page 0.
     */
    private boolean openAtIndex = false;
    /**
     * Wallpaper actions are on only when DeviceCapabilities.isWallpaperDisabled() returns false.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    /**
     * Gates the share context item and the share toolbar action, and makes createShareIntent
     * return null when false.
     */
    private boolean shareEnabled = true;
    /**
     * Decides whether the captions toggle stays in the options menu, and seeds captionState on a
     * fresh start.
     */
    private boolean captionsEnabled = true;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, or the
     * receiver leaks or unregisterReceiver throws.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set just before a direct WallpaperManager.setStream and cleared on failure or by the
     * receiver, so the success toast appears only for wallpapers set directly here, not for the
     * chooser route or outside changes.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption visibility for every page; toggled from the options menu, saved under
     * "CaptionState", and passed to each new fragment in getItem.
     */
    private boolean captionState = captionsEnabled;
    /**
     * Obtained in onCreate before the adapter is attached, because getItem hands it to every
     * fragment it builds.
     */
    private CaptionStore captionStore = null;

    /**
     * Set to 2 when a request is made; onRequestPermissionsResult matches that value to resume the
     * wallpaper action.
     */
    private int permissionRequestCode;
    PhotoViewPager pager;

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart and keeps the with-image or
     * no-image choice; any other style id is returned unchanged.
     */
    protected int getDetailOverridesResId() {
        int ovrds = super.getDetailOverridesResId();
        if (ovrds == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            ovrds = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (ovrds == R.style.DetailOverrides_UnpinnedNoImage) {
            ovrds = R.style.DetailOverrides_PinnedNoImage;
        }

        return ovrds;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175847_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery175847_activity_title);
        // A recreated activity takes the saved flag, defaulting to true if the key is missing; a
        // fresh start takes captionsEnabled.
        captionState = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        captionStore = CaptionStore.getInstance(this);

        IntentFilter intentFilter;
        intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, intentFilter);

        // 16dp between pages
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics());
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // applyDimension returns pixels, so the 16dp margin becomes 32px on a density-2.0 screen
        // and 48px at 3.0.
        pager.setPageMargin(pageMargin);
        pager.setAdapter(pagerAdapter);
        // Scroll and selection events come back to this activity, which reapplies captionState to
        // the pages entering view.
        pager.setOnPageChangeListener(this);

        // A missing extras bundle or key gives -1 and leaves the pager on page 0; any other value
        // jumps there without animation.
        if (openAtIndex) {
            Bundle extras = getIntent().getExtras();
            int requestedPhotoPosition = -1;

            if (extras != null)
                requestedPhotoPosition = extras.getInt("index_position", -1);

            if (requestedPhotoPosition != -1)
                pager.setCurrentItem(requestedPhotoPosition, false);
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdPlacements.CONTENT);
    }

    /**
     * Repeats the content ad load from onCreate into the same layout when the base activity asks
     * for a deferred load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdPlacements.CONTENT);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate; see wallpaperReceiver.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Saved so that onCreate and onRestoreInstanceState can bring the caption flag back
            // after recreation.
            outState.putBoolean("CaptionState", captionState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same key as onCreate before the base restore runs; a missing key yields
            // true in both places.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Private methods
     */

    private String getPhotoPath(int position) {
        // Maps a pager position to an asset path under the gallery folder. Out-of-range positions
        // and blank entries give an empty string, which each caller checks before opening the
        // asset; with three entries, position 3 or -1 returns "" and position 0 returns the folder
        // prefix plus the first file name.
        Resources resources = getResources();
        String[] photoPaths = resources.getStringArray(R.array.Gallery175847_photo_files);
        String path = "";

        if (position < 0 || position >= photoPaths.length || "".equals(photoPaths[position])) {
            position = -1;
        }

        if (position != -1) {
            path = "Gallery175847/gallery_736323_498785_175847/" + photoPaths[position];
        }

        return path;
    }

    /**
     * There are two routes. The direct route (SDK below 9 and useChooser false) streams the asset
     * straight into WallpaperManager. The other route copies the asset to Pictures, resolves a
     * MediaStore uri for it and offers it to ATTACH_DATA handlers. If no handler exists, it uses
     * the WallpaperSupport fallback or else the direct stream.
     */
    private void setAsWallpaper(int position) {
        // Nothing happens while wallpaper actions are off, even if a caller reaches this method.
        if (wallpaperEnabled) {
            // Direct route: taken only on SDK levels before Gingerbread, and only when
            // WallpaperSupport does not ask for a chooser.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
                String path = getPhotoPath(position);

                if (path != "") {
                    try {
                        // Set before the stream is applied so the ACTION_WALLPAPER_CHANGED
                        // broadcast that follows shows the success toast.
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(path);
                        try {
                            WallpaperManager wm = WallpaperManager.getInstance(this);
                            // setStream decodes and applies the image, and the finally closes the
                            // asset stream whether or not that succeeds.
                            wm.setStream(is);
                        }
                        finally {
                            is.close();
                        }
                        getActivityTitleForAnalytics();
                    }
                    catch (IOException e) {
                        // Cleared so that a later, unrelated wallpaper change does not show the
                        // success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                // Uri to file object
                if (wallpaperEnabled) {
                    String path = getPhotoPath(position);

                    if (path != "") {
                        // Copies the asset into the public pictures folder under a wallpaper name;
                        // null means the copy failed, and the user sees only a failure toast.
                        Uri uri = copyAssetToPictures(position, wallpaperEnabled);
                        if (uri == null) {
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            return;
                        }
                        File file = new File(uri.getPath());
                        Uri fileOnDevice = null;

                        // But is it on the device?
                        String filePath = file.getAbsolutePath();
                        // Looks for an existing MediaStore row whose DATA column equals the copy's
                        // path, asking only for its _ID.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                                new String[] { filePath }, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            int id;
                            id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                            // An id of 42, for example, yields the external images content uri
                            // with "/42" appended.
                            fileOnDevice = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        }
                        else if (file.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            fileOnDevice = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }

                        // Closed only after both branches, because the insert branch still runs
                        // with the cursor open.
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (fileOnDevice != null) {
                            // ATTACH_DATA with an image type offers the MediaStore uri to any
                            // installed "set as" handler, and the grant flags let the chosen
                            // handler read it.
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(fileOnDevice, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooseIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // FLAG_ACTIVITY_NEW_TASK starts the chooser in its own task.
                            chooseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();

                            try {
                                startActivity(chooseIntent);
                            }
                            catch (ActivityNotFoundException e) {
                                // If no activity can take the chooser, WallpaperSupport's fallback
                                // screen is used when it has one; otherwise the asset is streamed
                                // straight into WallpaperManager, as on the direct route.
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.showFallback(this);
                                }
                                else {
                                    try {
                                        if (path != "") {
                                            try {
                                                wallpaperPending = true;
                                                InputStream is = getResources().getAssets().open(path);
                                                try {
                                                    WallpaperManager wm = WallpaperManager.getInstance(this);
                                                    wm.setStream(is);
                                                } finally {
                                                    is.close();
                                                }
                                                getActivityTitleForAnalytics();
                                            }
                                            catch (IOException _e) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    catch (NullPointerException _e) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static String uniqueFileUrl(String path, String wallpaperFilenameBase, String extension) {
        String uniqueFilename = wallpaperFilenameBase + extension;
        File normalFile = new File(path, uniqueFilename);
        int duplicateIndex = 0;
        while (normalFile.exists()) {
            duplicateIndex++;
            uniqueFilename = wallpaperFilenameBase + duplicateIndex + extension;
            normalFile = new File(path, uniqueFilename);
        }
        return "file://" + path + File.separator + uniqueFilename;
    }

    /**
     * Copies the asset's bytes into file in 8 KB chunks until read returns -1, and
     * FileOutputStream creates or truncates the target. Errors are printed and rethrown so
     * copyAssetToPictures can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File file) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new BufferedInputStream(afd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(file));

            byte[] buffer = new byte[8192];
            int c;
            while ((c = is.read(buffer)) != -1) {
                os.write(buffer, 0, c);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private Uri copyAssetToPictures(int position, boolean forWallpaper) {
        String assetPath = getPhotoPath(position);
        Uri uri = null;
        File file = null;

        if (assetPath != "") {
            // The asset path is parsed only so its last segment can serve as the source file name.
            uri = Uri.parse(assetPath);
            String lastPathSegment;
            String extension;

            if (uri != null) {
                lastPathSegment = uri.getLastPathSegment();
                // The extension keeps its dot, so "x.jpg" gives ".jpg".
                extension = extensionOf(lastPathSegment);

                // For a wallpaper, the copy is named "wallpaper" plus the source extension,
                // falling back to ".jpg" when the asset path has no last segment.
                if (forWallpaper) {
                    if (lastPathSegment != null && !"".equals(lastPathSegment)) {
                        extension = extensionOf(lastPathSegment);
                        lastPathSegment = "wallpaper";
                    }
                    else {
                        lastPathSegment = "wallpaper";
                        extension = ".jpg";
                    }
                }
                else {
                    if (lastPathSegment == null || "".equals(lastPathSegment)) {
                        extension = ".jpg";
                        lastPathSegment = "image";
                    }                }

                    File picturesFolder;
                // API 8 and later use the platform's public Pictures directory; older releases
                // build the same Pictures path under external storage by hand, with the same
                // subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
                }
                else {
                    picturesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
                }

                if (!picturesFolder.exists()) {
                    // The result of mkdirs is not checked; if the folder cannot be made, opening
                    // the output file throws, the catch below runs and null is returned.
                    picturesFolder.mkdirs();
                }

                String photoPath = picturesFolder.getAbsolutePath();
                if (photoPath != null) {
                    photoPath = uniqueFileUrl(photoPath, lastPathSegment, extension);
                }

                if (photoPath != null) {
                    uri = Uri.parse(photoPath);
                    if (uri != null) {
                        file = new File(uri.getPath());
                    }
                }
                else {
                    uri = null;
                }

                if (file != null) {
                    try {
                        // openFd gives a descriptor for the asset inside the package; for a
                        // compressed asset it throws IOException, which ends in the same catch as
                        // a failed copy.
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), file);

                        // Scan the new photo
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        // The scan broadcast lets the media database pick up the file later;
                        // setAsWallpaper does its own lookup and insert instead of waiting for the
                        // scan.
                        sendBroadcast(scanIntent);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // Removes any partly written copy so it does not linger in the pictures
                        // folder or push uniqueFileUrl to a higher number next time.
                        file.delete();
                        uri = null;
                    }
                }
            }
        }
        return uri;
    }

    /**
     * Wraps an ACTION_SEND for the photo in a chooser titled share_using. The stream is a content
     * uri made of the app's file asset provider authority followed by the asset path, so the
     * receiving app reads the image through that provider, not from a copied file. Returns null
     * when sharing is off or the position has no asset.
     */
    private Intent createShareIntent(int position) {
        if (shareEnabled) {
            Intent intent = null;

            if (shareEnabled) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String path = getPhotoPath(position);

                if (path != "") {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + path));
                }
                else {
                    intent = null;
                }
            }

            if (intent != null)
                return Intent.createChooser(intent, getString(R.string.share_using));
        }

        return null;
    }

    /**
     * Shows or hides the caption of the page at position and ignores positions outside 0 to
     * count-1, such as position+1 on the last page. instantiateItem returns the page's existing
     * fragment if the adapter holds one, otherwise it builds one, and either way records it in the
     * weak map.
     */
    private void updateFragmentAt(int position, boolean enabled, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment itemFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (itemFragment != null) {
                itemFragment.setCaptionVisible(enabled, animate);
            }
        }
    }

    /**
     * Events
     */

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
        // Mid-swipe, the page at position and the one after it are both partly visible, so both
        // get the current caption state without animation.
        updateFragmentAt(position, captionState, false);
        updateFragmentAt(position + 1, captionState, false);
    }

    @Override
    public final void onPageSelected(int position) {
        pager.e = null;
        // A newly selected page takes the shared caption state without animation.
        updateFragmentAt(position, captionState, false);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // Group ids tell the actions apart, 1 for wallpaper and 3 for share, while every item
            // has id 0.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        int position = pager.getCurrentItem();

        if (position != -1) {
            // Dispatch is by group id because every item has id 0. Group 2 is consumed with no
            // action, and any other group goes to the base class.
            switch (item.getGroupId()) {
                case 1: {
                    if (wallpaperEnabled) {
                        // The permission path reads the pager's current page again when it finally
                        // sets the wallpaper.
                        setWallpaperWithPermission();
                    }
                    return true;
                }

                case 2: {
                    return true;
                }

                case 3: {
                    if (shareEnabled) {
                        Intent intent = createShareIntent(position);

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Calls setAsWallpaper on the current page at once if storage write permission is held.
     * Otherwise it asks for the permission, first showing an explanation dialog when the platform
     * says one is due, and the answer comes back in onRequestPermissionsResult.
     */
    private void setWallpaperWithPermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequestMessage = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button requests the permission; Cancel shares this listener,
                        // so it just closes the dialog and no wallpaper is set.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery175847.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(this)
                        .setMessage(permissionRequestMessage)
                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                        .create()
                        .show();
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
        else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Code 2 comes from setWallpaperWithPermission; an empty result array or a denial leaves
        // the wallpaper unchanged and shows no message.
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Uses whichever page is current when the answer arrives.
                    setAsWallpaper(pager.getCurrentItem());
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu holds the captions and wallpaper entries, and each is removed when its
        // feature flag is off.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {

            if (!captionsEnabled)
                menu.removeItem(R.id.captions);

            if (!wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);
        }

        if (shareEnabled) {
            MenuItem item;
            // The share action is added in code rather than inflated, and it is always shown in
            // the toolbar with the share icon.
            item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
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

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper: {
                setWallpaperWithPermission();
                return true;
            }

            case R.id.share: {
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;
            }

            case R.id.captions: {
                // Flips the shared flag and animates the change on the visible page, then applies
                // it without animation to every other page whose fragment is still reachable.
                // Pages whose fragments were cleared get the new state from getItem when they are
                // rebuilt.
                captionState = !captionState;
                int scrolledTo = pager.getCurrentItem();
                updateFragmentAt(scrolledTo, captionState, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    // An entry cleared by destroyItem, or a fragment already collected, gives null
                    // and is skipped.
                    WeakReference<Fragment> reference = pagerAdapter.fragments.get(i);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
                    if (i != scrolledTo && frag != null) {
                        frag.setCaptionVisible(captionState, false);
                    }
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner Classes
     */

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each position to a weak reference to its fragment, so the fragment manager can drop
         * pages freely while the caption toggle can still reach the live ones; destroyItem clears
         * a reference but keeps its key.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment already held for this position or one made by getItem;
            // either way, the old reference is cleared and replaced with a fresh one.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> reference = fragments.get(position);
                if (reference != null) {
                    reference.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> reference;
            reference = fragments.get(position);
            if (reference != null) {
                reference.clear();
            }
        }

        /**
         * Builds a page's fragment from the three parallel arrays at the same index, so titles and
         * captions need at least as many entries as photo files, or the indexing throws
         * ArrayIndexOutOfBoundsException. Each fragment starts with the current captionState and
         * shares captionStore; the folder prefix matches getPhotoPath.
         */
        @Override
        public Fragment getItem(int position) {
            PhotoViewerFragment fragment;
            Resources r = getResources();
            if (r != null) {
                String[] photoArray = r.getStringArray(R.array.Gallery175847_photo_files);
                String[] titleArray = r.getStringArray(R.array.Gallery175847_photo_titles);
                String[] captionArray = r.getStringArray(R.array.Gallery175847_photo_captions);

                if (photoArray != null && titleArray != null && captionArray != null) {
                    fragment = PhotoViewerFragment.newInstance("Gallery175847/gallery_736323_498785_175847/" + photoArray[position], titleArray[position], captionArray[position], captionState, captionStore);
                }
                else {
                    fragment = null;
                }
            }
            else {
                fragment = null;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Re-reads the photo files array on each call; its length is the page count and the
            // bound that updateFragmentAt checks.
            return getResources().getStringArray(R.array.Gallery175847_photo_files).length;
        }
    }

    /**
     * Reacts to ACTION_WALLPAPER_CHANGED while the activity exists, but shows the success toast
     * only when a direct set is pending, then clears the flag so one set gives one toast.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
