/*
 * Shows the gallery's photos, taken from a string-array resource of asset file names, as a
 * swipeable pager of fragments whose captions can be shown or hidden together. The options and
 * context menus offer setting the current photo as wallpaper and sharing it. Setting a wallpaper
 * goes through requestWallpaperPermission, which asks for storage write access if needed and then
 * calls setAsWallpaper. setAsWallpaper either streams the asset straight into WallpaperManager or
 * saves a copy under Pictures and opens an ATTACH_DATA chooser. wallpaperChangePending links a
 * direct set to the WALLPAPER_CHANGED receiver, which is registered in onCreate and unregistered
 * in onDestroy, so only this screen's own changes produce a success toast. Caption visibility
 * survives recreation under the "CaptionState" key and reaches live fragments through the
 * adapter's weak-reference cache.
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
import android.support.v4.view.ViewPager;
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

public class Gallery175916 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Set to 2 by requestWallpaperPermission; onRequestPermissionsResult matches the literal 2, so
     * the two must stay equal.
     */
    private int permissionRequestCode;
    /**
     * onCreate jumps to the "index_position" intent extra only when this is true; it starts false.
     */
    private boolean restoreIndexOnCreate = false;
    private final BroadcastReceiver wallpaperChangedReceiver;
    /**
     * Static, so every instance of this activity shares one helper for the parent-reachability
     * check.
     */
    private static AndromoActivity.NavigationHelper navigationHelper;
    /**
     * True from just before a direct WallpaperManager call until the change broadcast arrives or
     * the call fails.
     */
    private boolean wallpaperChangePending;
    int currentPosition;
    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    /**
     * Global caption state: new fragments are built with it, and the captions menu item flips it.
     */
    private boolean captionsVisible;
    private boolean wallpaperAllowed;
    private boolean shareAllowed;
    private boolean captionsAllowed;
    /**
     * Obtained in onCreate and handed to every fragment that getItem builds.
     */
    private CaptionStore captionStore;

    static {
        Gallery175916.navigationHelper = new AndromoActivity.NavigationHelper();
    }

    public Gallery175916() {
        super();
        currentPosition = -1;
        wallpaperChangedReceiver = new WallpaperChangedReceiver();
        wallpaperChangePending = false;
        // XOR with true is plain negation, so wallpaper features are on unless DeviceCapabilities
        // reports them disabled.
        wallpaperAllowed = (DeviceCapabilities.isWallpaperDisabled() ^ true);
        shareAllowed = true;
        captionsAllowed = true;
        // Captions start visible because captionsAllowed is true; onCreate may override this from
        // saved state.
        captionsVisible = captionsAllowed;
        captionStore = null;
    }

    // Copies the photo asset into the public pictures folder and returns its file uri.
    private Uri copyPhotoToPictures(final int position, final boolean forWallpaper) {
        // An empty path means the position is out of range or its array entry is blank, and the
        // method returns null at the end.
        final String photoAssetPath = this.getPhotoAssetPath(position);
        File outputFile = null;
        if (photoAssetPath != "") {
            final Uri sourceUri = Uri.parse(photoAssetPath);
            if (sourceUri == null) {
                return null;
            }
            final String lastPathSegment = sourceUri.getLastPathSegment();
            String extension = extensionOf(lastPathSegment);
            String baseName = lastPathSegment;
            // For a wallpaper copy the base name becomes "wallpaper", and the extension comes from
            // the asset name, or ".jpg" when there is no last segment.
            if (forWallpaper) {
                if (lastPathSegment == null || "".equals(lastPathSegment)) {
                    baseName = "wallpaper";
                    extension = ".jpg";
                }
                else {
                    extension = extensionOf(lastPathSegment);
                    baseName = "wallpaper";
                }
            }
            else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                baseName = "image";
                extension = ".jpg";
            }
            File directory;
            // From API 8 the public Pictures directory is used; older builds assemble the same
            // Pictures path by hand, and both end in the same subfolder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
            }
            else {
                directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
            }
            // The mkdirs result is not checked; if it fails, opening the output file throws an
            // IOException and the method returns null.
            if (!directory.exists()) {
                directory.mkdirs();
            }
            final String absolutePath = directory.getAbsolutePath();
            String filePath;
            if (absolutePath != null) {
                filePath = getUniqueFileUri(absolutePath, baseName, extension);
            }
            else {
                filePath = null;
            }
            Uri fileUri;
            if (filePath != null) {
                fileUri = Uri.parse(filePath);
                if (fileUri != null) {
                    outputFile = new File(fileUri.getPath());
                }
            }
            else {
                fileUri = null;
            }
            if (outputFile != null) {
                try {
                    // An IOException while opening the asset or copying it deletes the output file
                    // and makes the method return null.
                    copyStream(this.getResources().getAssets().openFd(photoAssetPath), outputFile);
                    // Asks the media scanner to index the new file; setAsWallpaper then looks it
                    // up in MediaStore, which is why that method can also insert the row itself.
                    this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                    return fileUri;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    outputFile.delete();
                    return null;
                }
            }
            // Reached only when no output file could be built, which happens only when fileUri is
            // null, so this returns null.
            return fileUri;
        }
        return null;
    }

    // Appends a counter to the base name until no file with that name exists.
    private static String getUniqueFileUri(final String directoryPath, final String baseName, final String extension) {
        // Example: if "wallpaper.jpg" exists the loop tries "wallpaper1.jpg", then
        // "wallpaper2.jpg", putting the counter before the extension until a free name is found.
        String fileName = baseName + extension;
        int counter = 0;
        for (File file = new File(directoryPath, fileName); file.exists(); file = new File(directoryPath, fileName)) {
            ++counter;
            fileName = baseName + counter + extension;
        }
        // The result is a file-scheme string, not a Uri; the caller parses it.
        return "file://" + directoryPath + File.separator + fileName;
    }

    // Streams the asset into WallpaperManager and closes the asset stream afterwards.
    private void setWallpaperFromAsset(final String assetPath) throws IOException {
        // A failure in closing the stream is only logged, so the caller sees an IOException only
        // from opening or from setStream.
        final InputStream input = this.getResources().getAssets().open(assetPath);
        try {
            WallpaperManager.getInstance(this).setStream(input);
        }
        finally {
            try {
                input.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Positions outside the adapter are ignored; onPageScrolled relies on this when it asks for
     * position + 1 on the last page. instantiateItem returns the fragment the adapter already
     * holds for that position, or creates one, and it also refreshes the weak cache entry.
     */
    private void updateCaption(final int position, final boolean visible, final boolean animate) {
        if (position < 0 || position >= this.pagerAdapter.getCount()) {
            return;
        }
        final PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.viewPager, position);
        if (photoViewerFragment != null) {
            photoViewerFragment.setCaptionVisible(visible, animate);
        }
    }

    private static void copyStream(final AssetFileDescriptor descriptor, final File file) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            // 8 KB chunks are read until read returns -1 at end of stream; each write uses the
            // count actually read, so a short last chunk is copied exactly.
            final byte[] buffer = new byte[8192];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
        finally {
            try {
                if (input != null) {
                    input.close();
                }
                // Closing the buffered output flushes its last bytes, so the file is complete only
                // after this point.
                if (output != null) {
                    output.close();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Returns a chooser around an image/jpeg SEND intent, or null when sharing is off or the
     * position has no photo.
     */
    private Intent createShareIntent(final int position) {
        Intent intent = null;
        if (this.shareAllowed) {
            if (!this.shareAllowed) {
                intent = null;
            }
            else {
                intent = new Intent("android.intent.action.SEND");
                intent.setType("image/jpeg");
                final String photoAssetPath = this.getPhotoAssetPath(position);
                if (photoAssetPath != "") {
                    intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://" + "com.velbevex.quotes.wallpapers.provider.FileAssetProvider" + "/" + photoAssetPath));
                }
                else {
                    intent = null;
                }
            }
            if (intent != null) {
                return Intent.createChooser(intent, this.getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * There are two routes. From API 9, or when WallpaperSupport.useChooser() is true, the
     * photo is copied to Pictures and an ATTACH_DATA chooser lets the user pick the app. Otherwise
     * the asset is streamed straight into WallpaperManager.
     */
    private void setAsWallpaper(final int position) {
        if (!this.wallpaperAllowed) {
            return;
        }
        int useChooser;
        // The chooser route is taken on API 9 and above, or when WallpaperSupport asks for it on
        // older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useChooser()) {
            useChooser = 1;
        }
        else {
            useChooser = 0;
        }
        if (useChooser == 0) {
            final String photoAssetPath = this.getPhotoAssetPath(position);
            if (photoAssetPath == "") {
                return;
            }
            try {
                // Set before the call so that the WALLPAPER_CHANGED receiver, which may fire while
                // setStream runs, shows the success toast; a failure resets the flag and shows an
                // error instead.
                this.wallpaperChangePending = true;
                this.setWallpaperFromAsset(photoAssetPath);
                this.getActivityTitleForAnalytics();
            }
            catch (IOException ex) {
                this.wallpaperChangePending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (!this.wallpaperAllowed) {
            return;
        }
        final String photoAssetPath = this.getPhotoAssetPath(position);
        if (photoAssetPath == "") {
            return;
        }
        // wallpaperAllowed is known to be true here, so the copy is saved under the "wallpaper"
        // base name.
        final Uri savedUri = this.copyPhotoToPictures(position, this.wallpaperAllowed);
        if (savedUri == null) {
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            return;
        }
        final File file = new File(savedUri.getPath());
        final String absolutePath = file.getAbsolutePath();
        // Finds the MediaStore row whose _data column equals the saved file's absolute path.
        final Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=? ", new String[] { absolutePath }, null);
        Uri uri = null;
        if (cursor != null && cursor.moveToFirst()) {
            final int id = cursor.getInt(cursor.getColumnIndex("_id"));
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        else if (file.exists()) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("_data", absolutePath);
            uri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
        if (cursor != null) {
            cursor.close();
        }
        // If neither lookup nor insert gives a uri, nothing further happens and no message is
        // shown.
        if (uri != null) {
            final Intent intent = new Intent("android.intent.action.ATTACH_DATA");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("mimeType", "image/*");
            // The grants let the receiving app open the MediaStore uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            final Intent chooser = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
            // The chooser is started as a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getActivityTitleForAnalytics();
            try {
                this.startActivity(chooser);
            }
            catch (ActivityNotFoundException notFound) {
                // When no app can handle ATTACH_DATA, WallpaperSupport's fallback is preferred;
                // otherwise the asset is streamed directly as in the pre-chooser route.
                if (WallpaperSupport.hasFallback()) {
                    WallpaperSupport.showFallback(this);
                    return;
                }
                try {
                    if (photoAssetPath != "") {
                        try {
                            this.wallpaperChangePending = true;
                            this.setWallpaperFromAsset(photoAssetPath);
                            this.getActivityTitleForAnalytics();
                            return;
                        }
                        catch (IOException ex) {
                            this.wallpaperChangePending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    return;
                }
                catch (NullPointerException npe) {
                    return;
                }
            }
        }
    }

    /**
     * Once access is granted, the wallpaper is set for the page showing at that moment. When
     * permission is missing, the result arrives later in onRequestPermissionsResult, which then
     * sets the page current at that time.
     */
    private void requestWallpaperPermission() {
        this.permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a dialog is shown first and the request
            // is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final String message = this.getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Only the positive button asks for the permission.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }
                        ActivityCompat.requestPermissions(Gallery175916.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Gallery175916.this.permissionRequestCode);
                    }
                };
                // Both buttons share the listener above.
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
                return;
            }
            // First request, or the user chose not to be asked again; the system decides whether a
            // prompt appears.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, this.permissionRequestCode);
        }
        else {
            this.setAsWallpaper(this.viewPager.getCurrentItem());
        }
    }

    /**
     * Example: with "a.jpg" at position 0 this returns
     * "Gallery175916/gallery_736323_498785_175916/a.jpg"; an out-of-range position or a blank
     * entry gives "". The array is read from resources on each call.
     */
    private String getPhotoAssetPath(final int position) {
        final String[] photoFiles = this.getResources().getStringArray(R.array.Gallery175916_photo_files);
        if (position < 0 || position >= photoFiles.length || "".equals(photoFiles[position])) {
            return "";
        }
        return "Gallery175916/gallery_736323_498785_175916/" + photoFiles[position];
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery175916_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts and passes any other style
     * through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        final int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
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
        // Delegates to the shared helper, passing the "material" name.
        return Gallery175916.navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The menu actions use the page showing now, not the page the menu was opened on.
        final int currentItem = this.viewPager.getCurrentItem();
        if (currentItem != -1) {
            // Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3
            // shares; group 2 is taken as handled but does nothing.
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                case 1: {
                    if (!this.wallpaperAllowed) {
                        break;
                    }
                    this.requestWallpaperPermission();
                    break;
                }
                case 2: {
                    break;
                }
                case 3: {
                    if (!this.shareAllowed) {
                        break;
                    }
                    final Intent shareIntent = this.createShareIntent(currentItem);
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        break;
                    }
                    break;
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        this.setToolbarTitle(R.string.Gallery175916_activity_title);
        // A saved state wins and defaults to visible when the key is missing; a fresh start uses
        // captionsAllowed.
        this.captionsVisible = ((state != null) ? state.getBoolean("CaptionState", true) : this.captionsAllowed);
        this.captionStore = CaptionStore.getInstance(this);
        // Registration here pairs with the unregister in onDestroy; the receiver reads
        // wallpaperChangePending.
        this.registerReceiver(this.wallpaperChangedReceiver, new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));
        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        (this.viewPager = (PhotoViewPager)this.findViewById(R.id.pager)).setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, this.getResources().getDisplayMetrics()));
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(this);
        if (this.restoreIndexOnCreate) {
            final Bundle extras = this.getIntent().getExtras();
            int index;
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            else {
                index = -1;
            }
            // -1 means no index was passed, and the pager stays on its first page.
            if (index != -1) {
                this.viewPager.setCurrentItem(index, false);
            }
        }
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperAllowed) {
            // The group ids 1 and 3 are the keys onContextItemSelected switches on.
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareAllowed) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        // Items from the menu resource whose feature is disabled are removed, so they never
        // appear.
        if (menu != null) {
            if (!this.captionsAllowed) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperAllowed) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareAllowed) {
            // Share is added in code rather than from the menu resource.
            final MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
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
        // Loads into the same layout and placement as onCreate.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate.
        this.unregisterReceiver(this.wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.set_as_wallpaper: {
                this.requestWallpaperPermission();
                return true;
            }
            case R.id.captions: {
                // The current page changes with animation; the other cached pages change without
                // it. Pages that are not cached pick up the new value when getItem builds them.
                this.captionsVisible ^= true;
                final int currentItem = this.viewPager.getCurrentItem();
                this.updateCaption(currentItem, this.captionsVisible, true);
                for (int i = 0; i < this.pagerAdapter.getCount(); ++i) {
                    Fragment fragment = null;
                    // The cache can hold cleared references for destroyed pages, and then the
                    // fragment is null and skipped.
                    final WeakReference<Fragment> reference = this.pagerAdapter.fragmentCache.get(i);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    final PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)fragment;
                    if (i != currentItem && photoViewerFragment != null) {
                        photoViewerFragment.setCaptionVisible(this.captionsVisible, false);
                    }
                }
                return true;
            }
            case R.id.share: {
                this.startActivity(this.createShareIntent(this.viewPager.getCurrentItem()));
                return true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only request code 2, the wallpaper request, is handled here; other codes go to the
        // superclass.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Only the first result is checked because the wallpaper request asks for a single
        // permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsWallpaper(this.viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        if (bundle != null) {
            // Reads the same key that onSaveInstanceState writes.
            this.captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            bundle.putBoolean("CaptionState", this.captionsVisible);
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

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.photo_main);
    }

    @Override
    public final void onPageScrollStateChanged(final int state) {
    }

    @Override
    public final void onPageScrolled(final int position, final float offset, final int offsetPixels) {
        // While a drag is in progress the current page and the next one can both be on screen, so
        // both get the caption state.
        this.updateCaption(position, this.captionsVisible, false);
        this.updateCaption(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(final int position) {
        this.viewPager.e = null;
        this.updateCaption(position, this.captionsVisible, false);
    }

    private final class WallpaperChangedReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // Wallpaper changes this screen did not start leave the flag false and show no toast.
            if (Gallery175916.this.wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery175916.this.wallpaperChangePending = false;
            }
        }
    }

    /**
     * Stores a weak reference to each fragment by position, so the captions toggle can reach live
     * pages without keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        Map<Integer, WeakReference<Fragment>> fragmentCache;

        public PhotoPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
            this.fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public final void destroyItem(final ViewGroup viewGroup, final int position, final Object object) {
            super.destroyItem(viewGroup, position, object);
            // The entry stays in the map but is cleared, so lookups for a destroyed page return a
            // reference to nothing.
            final WeakReference<Fragment> weakReference = this.fragmentCache.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count is the length of the photo file array, read from resources on each
            // call.
            return Gallery175916.this.getResources().getStringArray(R.array.Gallery175916_photo_files).length;
        }

        @Override
        public final Fragment getItem(final int position) {
            final Resources resources = Gallery175916.this.getResources();
            if (resources == null) {
                return null;
            }
            final String[] photoFiles = resources.getStringArray(R.array.Gallery175916_photo_files);
            final String[] photoTitles = resources.getStringArray(R.array.Gallery175916_photo_titles);
            final String[] photoCaptions = resources.getStringArray(R.array.Gallery175916_photo_captions);
            if (photoFiles == null || photoTitles == null || photoCaptions == null) {
                return null;
            }
            // The three arrays are indexed by the same position, so titles and captions need at
            // least as many entries as photo files.
            return PhotoViewerFragment.newInstance("Gallery175916/gallery_736323_498785_175916/" + photoFiles[position], photoTitles[position], photoCaptions[position], Gallery175916.this.captionsVisible, Gallery175916.this.captionStore);
        }

        @Override
        public final Object instantiateItem(final ViewGroup viewGroup, final int position) {
            final Object item = super.instantiateItem(viewGroup, position);
            if (item != null) {
                final PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)item;
                // Any old reference for this position is cleared before it is replaced.
                final WeakReference<Fragment> weakReference = this.fragmentCache.get(position);
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.fragmentCache.put(position, new WeakReference<Fragment>(photoViewerFragment));
            }
            return item;
        }
    }
}
