/*
 * Shows the photos named in a string-array resource as swipeable PhotoViewerFragment pages, and
 * lets the user share the current photo or set it as wallpaper from the options or context menu.
 * Each array entry is prefixed with a fixed asset folder. The adapter builds one fragment per
 * entry and keeps a weak reference per position, so the caption toggle can reach live pages.
 * Setting a wallpaper first checks write-storage permission, then either streams the asset into
 * WallpaperManager or copies it to public storage and hands a media-store Uri to an attach-data
 * chooser. The receiver registered in onCreate and unregistered in onDestroy toasts success only
 * while wallpaperPending is set.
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

/**
 * Activity that shows the photos of the gallery in a pager.
 */
public class Gallery175885 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Both are assigned in setupPager, which onCreate calls, so the menu, permission and scroll
     * callbacks rely on onCreate having run.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int lastPosition = -1;
    /**
     * setupPager honours the "index_position" extra only when this is true.
     */
    private boolean openAtIndex = false;

    /**
     * Static, so one helper is shared by every instance of this activity; used only by
     * isParentReachable.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    /**
     * Computed once per instance; it gates the wallpaper menu entries and both paths in
     * setAsWallpaper.
     */
    private boolean wallpaperAllowed = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareAllowed = true;
    private boolean captionsDefault = true;
    /**
     * Kept in a final field so that the instance registered in onCreate is the same one
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Set just before WallpaperManager.setStream and cleared on IOException or by the receiver, so
     * the success toast follows only wallpaper changes started here.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts at captionsDefault and is overwritten from the "CaptionState" bundle key in onCreate
     * and onRestoreInstanceState.
     */
    private boolean captionsShown = captionsDefault;

    private CaptionStore captionStore = null;

    private Uri saveImageFile(int index, boolean forWallpaper) {
        // Retrieve asset path of the photo that needs to be saved to the filesystem
        String assetPath = getPhotoAssetPath(index);
        Uri fileUri;
        File saveFile = null;
        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);

            if (assetUri != null) {
                String assetFilename = assetUri.getLastPathSegment();
                String extension = extensionOf(assetFilename);
                String filenameBase = assetFilename;

                // Wallpaper copies keep the extension from extensionOf but replace the base name;
                // an asset without a file name falls back to ".jpg".
                if (forWallpaper) {
                    if (assetFilename != null && !"".equals(assetFilename)) {
                        extension = extensionOf(assetFilename);
                        filenameBase = "wallpaper";
                    }
                    else {
                        filenameBase = "wallpaper";
                        extension = ".jpg";
                    }
                }
                else {
                    // Ordinary saves of an unnamed asset fall back to image.jpg.
                    if (assetFilename == null || "".equals(assetFilename)) {
                        filenameBase = "image";
                        extension = ".jpg";
                    }
                }

                File saveFileDir;
                // From Froyo on, the platform's public Pictures directory is used; older versions
                // build the same path by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    saveFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Attitude Quotes Wallpapers"
                    );
                }
                else {
                    // Build directory path from external storage property and app folder name.
                    saveFileDir = new File(Environment.getExternalStorageDirectory() + File.separator +
                            "Pictures" + File.separator + "Attitude Quotes Wallpapers"
                    );
                }
                // Create the file directory if it doesn't exist yet.
                if (!saveFileDir.exists()) {
                    saveFileDir.mkdirs();
                }

                // Generate a unique uri for the file being saved
                String fileUriString = saveFileDir.getAbsolutePath();
                if (fileUriString != null)
                    fileUriString = uniqueFileUri(fileUriString, filenameBase, extension);

                // Create the new output file
                if (fileUriString != null) {
                    fileUri = Uri.parse(fileUriString);

                    if (fileUri != null)
                        saveFile = new File(fileUri.getPath());
                }
                else {
                    fileUri = null;
                }

                // saveFile stays null only when no Uri could be built, and then null is returned.
                if (saveFile != null) {
                    // Save asset file to the output file
                    try {
                        // openFd throws an IOException for an asset stored compressed in the
                        // package, which the catch below turns into a null result.
                        AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(assetFileDescriptor, saveFile);

                        // Tell the media scanner about the new file, so it's immediately available
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        // The scan broadcast lets the new copy appear in the media store for other
                        // apps.
                        mediaScanIntent.setData(fileUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The partial output is removed so that a failed copy leaves no truncated
                        // image that would also push later saves to a higher numeric suffix.
                        saveFile.delete();
                        fileUri = null;
                    }
                }

                // Return the file Uri or null in case of failure
                return fileUri;
            }
        }
        return null;
    }

    private static String uniqueFileUri(String directoryPath, String filenameBase, String extension) {
        String filename = filenameBase + extension;
        File file = new File(directoryPath, filename);
        int i = 0;
        while (file.exists())
        {
            i++;
            filename = filenameBase + i + extension;
            file = new File(directoryPath, filename);
        }
        return "file://" + directoryPath + File.separator + filename;
    }

    /**
     * Set to 2 before each request; onRequestPermissionsResult acts only on case 2.
     */
    private int permissionRequestCode;

    /**
     * When storage permission is already granted, the current page is set as wallpaper at once.
     * Otherwise the permission is requested, preceded by an explanation dialog when the system
     * asks for a rationale, and onRequestPermissionsResult finishes the job on grant. Both paths
     * read pager.getCurrentItem() at that moment, not when the menu was opened.
     */
    private void checkStoragePermissionThenSet() {

        // Set default permission request code as expected by the method
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons; only OK goes on to the system
                        // request, and Cancel just dismisses.
                        if (which != DialogInterface.BUTTON_POSITIVE)
                            return;

                        ActivityCompat.requestPermissions(Gallery175885.this,
                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                permissionRequestCode
                        );
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, buttonListener)
                        .setNegativeButton(android.R.string.cancel, buttonListener)
                        .create()
                        .show();
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestCode
                );
            }

        }
        else {
            // Permissions have been granted. Finish permission request
            // continue by setting the wallpaper.
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * An out-of-range position is ignored, so callers may pass position + 1 on the last page.
     * instantiateItem returns the cached fragment when there is one, and it also refreshes
     * fragmentReferences.
     */
    private void updateFragmentState(int position, boolean captionsShown, boolean animateCaptions) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(captionsShown, animateCaptions);
            }
        }
    }

    /**
     * Copies the asset in 8 KB chunks until read returns -1. Only the n bytes actually read are
     * written, so a final short chunk is not padded. An IOException is logged and rethrown so
     * saveImageFile can delete the output and return null. Both streams are closed in the finally
     * block.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File outFile) throws IOException {
        byte[] buffer = new byte[8192];
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outFile));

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

    private Intent createShareIntent(int index) {
        Intent shareIntent = null;
        if (shareAllowed) {
            if (shareAllowed) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                String assetPath = getPhotoAssetPath(index);
                Uri shareUri;
                if (assetPath != "") {
                    String shareUriString = "content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider" + "/" + assetPath;
                    shareUri = Uri.parse(shareUriString);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                } else {
                    shareIntent = null;
                }

            }
            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return shareIntent;
    }

    /**
     * Returns the fixed asset folder plus the array entry, or "" when the index is outside the
     * array or the entry is empty. For example, index 3 in a two-entry array gives "". Callers
     * treat "" as having no photo.
     */
    private String getPhotoAssetPath(int index) {
        String photo = "";
        String[] imageArray = getResources().getStringArray(R.array.Gallery175885_photo_files);
        if (index >= 0 && index < imageArray.length && !"".equals(imageArray[index])) {
            photo = "Gallery175885/gallery_736323_498785_175885/" + imageArray[index];
        }
        return photo;
    }

    /**
     * Does nothing unless wallpaperAllowed is set. Below Gingerbread, when
     * WallpaperSupport.useChooser() is false, it streams the asset straight into WallpaperManager.
     * Otherwise it copies the photo to storage, resolves the copy to a media-store Uri and offers
     * an ACTION_ATTACH_DATA chooser. If no activity handles that, it uses WallpaperSupport's
     * fallback when present, or else the direct stream.
     */
    private void setAsWallpaper(int index) {
        if (wallpaperAllowed && Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
            String assetPath = getPhotoAssetPath(index);
            if (assetPath != "") {
                try {
                    // Raised before setStream so that the WALLPAPER_CHANGED broadcast that follows
                    // finds it set and shows the success toast.
                    wallpaperPending = true;
                    InputStream in = getResources().getAssets().open(assetPath);
                    try {
                        WallpaperManager.getInstance(this).setStream(in);
                    } finally {
                        in.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (wallpaperAllowed) {
            String assetPath = getPhotoAssetPath(index);
            if (assetPath != "") {
                // The flag passed here is true on this branch, so the copy is named wallpaper….
                Uri uri = saveImageFile(index, wallpaperAllowed);
                if (uri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                File file = new File(uri.getPath());

                String filePath = file.getAbsolutePath();

                // Look up the saved file in the media store, or register it there
                Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.Media._ID },
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[] { filePath }, null);
                // An existing media-store row for this path yields a content Uri built from its
                // _ID, for example id 42 gives …/images/media/42. Otherwise a new row is inserted
                // with the DATA path. If the file is gone, uri becomes null and the chooser is
                // skipped without a message.
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (file.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    uri = null;
                }
                if (cursor != null) {
                    cursor.close();
                }

                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The grant flags give the chosen app access to the media-store Uri it
                    // receives.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException exception) {
                        // Try to set wallpaper using other tool types if present.
                        if (WallpaperSupport.hasFallback()) {
                            WallpaperSupport.showFallback(this);
                        } else {
                            try {
                                String assetPath2 = getPhotoAssetPath(index);
                                if (assetPath2 != "") {
                                    try {
                                        // Same direct-stream path as the pre-Gingerbread branch,
                                        // including the pending flag that drives the success
                                        // toast.
                                        wallpaperPending = true;
                                        InputStream in = getResources().getAssets().open(assetPath2);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(in);
                                        } finally {
                                            in.close();
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e) {
                                        wallpaperPending = false;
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
    }

    @Override
    public final void onPageScrollStateChanged(int state) {}

    /**
     * During a swipe, both the outgoing page and the incoming one at position + 1 get the current
     * caption state without animation. When position is the last page, position + 1 is dropped by
     * the range check in updateFragmentState.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragmentState(position, captionsShown, false);
        updateFragmentState(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageSelected(int position) {
        pager.e = null;
        // Re-applies caption state to the newly selected page, which may have been created after
        // the last toggle.
        updateFragmentState(position, captionsShown, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175885_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart with the same background choice;
     * any other style is returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId()
    {
        int detailOverridesRid = super.getDetailOverridesResId();
        if (detailOverridesRid == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            detailOverridesRid = R.style.DetailOverrides_PinnedWithBackgroundImage;

        else if (detailOverridesRid == R.style.DetailOverrides_UnpinnedNoImage)
            detailOverridesRid = R.style.DetailOverrides_PinnedNoImage;

        return detailOverridesRid;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Switches on the group ids given in onCreateContextMenu: 1 sets the wallpaper and 3 shares.
     * Group 2 is consumed with no action, and any other group goes to super. Groups 1 to 3 report
     * handled even when the matching feature flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int selectedIndex = pager.getCurrentItem();
        if (selectedIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set As Wallpaper
                    if (wallpaperAllowed) {
                        checkStoragePermissionThenSet();
                    }
                    break;

                case 2:
                    break;

                case 3:
                    if (shareAllowed) {
                        Intent intent = createShareIntent(selectedIndex);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set toolbar title
        setToolbarTitle(R.string.Gallery175885_activity_title);

        // Restore the instance state
        if (savedInstanceState != null) {
            // Restored here as well as in onRestoreInstanceState because that callback runs only
            // after onStart, too late for fragments created during setupPager below.
            captionsShown = savedInstanceState.getBoolean("CaptionState", captionsDefault);
        }

        captionStore = CaptionStore.getInstance(this);

        IntentFilter wallpaperChangedFilter = new IntentFilter();
        wallpaperChangedFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before the pager exists, so any wallpaper set from this screen can reach the
        // receiver.
        registerReceiver(wallpaperChangedReceiver, wallpaperChangedFilter);

        // Setting up the pager
        setupPager();

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdPlacements.CONTENT
        );
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperAllowed) {
            // Group id is what onContextItemSelected dispatches on; every item id here is 0.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareAllowed) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The captions toggle is removed from the inflated menu when captions are off by
            // default, and the wallpaper item when wallpapers are disallowed.
            if (!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperAllowed) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareAllowed) {
            // The share item is added in code rather than inflated and is pinned to the action bar
            // with its icon.
            MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads an ad into the same layout and placement that onCreate uses.
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdPlacements.CONTENT
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.share: {
                int currentIndex = pager.getCurrentItem();
                Intent intent = createShareIntent(currentIndex);
                startActivity(intent);
                return true;
            }

            case R.id.set_as_wallpaper: {
                // Set As Wallpaper
                checkStoragePermissionThenSet();
                return true;
            }

            // Flips the flag and animates the change on the current page. Other live pages, found
            // through the adapter's weak references, switch instantly, while cleared or missing
            // references are skipped. Pages not alive pick the flag up when getItem creates them.
            case R.id.captions: {
                captionsShown = !captionsShown;
                int currentIndex = pager.getCurrentItem();
                updateFragmentState(currentIndex, captionsShown, true);
                int pageIndex = 0;
                while (pageIndex < pagerAdapter.getCount()) {
                    PhotoViewerFragment pageFragment = pagerAdapter.fragmentReferences.get(pageIndex) != null
                            ? (PhotoViewerFragment) pagerAdapter.fragmentReferences.get(pageIndex).get()
                            : null;
                    if (!(pageIndex == currentIndex || pageFragment == null)) {
                        pageFragment.setCaptionVisible(captionsShown, false);
                    }
                    pageIndex++;
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            // An empty grantResults means the request was cancelled; on denial nothing further
            // happens.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Retrieve current position and set as wallpaper
                    setAsWallpaper(pager.getCurrentItem());

                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Read before super restores views, keeping the flag in line with the saved value.
            captionsShown = savedInstanceState.getBoolean("CaptionState", captionsDefault);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save state
        if (savedInstanceState != null) {
            // Same key that onCreate and onRestoreInstanceState read back.
            savedInstanceState.putBoolean("CaptionState", captionsShown);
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
        setContentView(R.layout.photo_main);
    }

    private void setupPager() {
        // Instantiate a ViewPager and a PagerAdapter.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);

        // Converts 16 dp to pixels for the gap between pages; at density 2.0 that is 32 px.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        pager.setPageMargin(margin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (openAtIndex) {
            int startingPage = -1;
            Bundle arguments = getIntent().getExtras();
            if (arguments != null) {
                // -1 marks a missing extra, and in that case the pager stays on its first page.
                startingPage = arguments.getInt("index_position", -1);
            }

            if (startingPage != -1) {
                pager.setCurrentItem(startingPage, false);
            }
        }
    }

    /**
     * Registered for ACTION_WALLPAPER_CHANGED and runs on the main thread, so it reads and clears
     * the activity's wallpaperPending flag directly. Changes made outside this screen leave the
     * flag false and show nothing.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state.
     * Each live position is therefore tracked through a WeakReference, which lets the activity
     * reach existing fragments without keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        // Map to keep track of registered fragments in memory
        Map<Integer, WeakReference<Fragment>> fragmentReferences = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The map entry stays but its reference is cleared, so get() yields null, and the caption
         * loop treats that page as not alive.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Notify the super that it should clean up the passed fragment.
            super.destroyItem(container, position, object);

            // Clear the fragment reference kept in the map
            WeakReference<Fragment> weakFragment = fragmentReferences.get(Integer.valueOf(position));
            if (weakFragment != null) {
                weakFragment.clear();
            }
        }

        @Override
        public final int getCount() {
            // Re-reads the file array on each call, so the page count always matches the resource.
            return getResources().getStringArray(R.array.Gallery175885_photo_files).length;
        }

        @Override
        public final Fragment getItem(int i) {
            Resources resources = getResources();
            if (resources != null) {
                String[] imageArray = resources.getStringArray(R.array.Gallery175885_photo_files);
                String[] titleArray = resources.getStringArray(R.array.Gallery175885_photo_titles);
                String[] descriptionArray = resources.getStringArray(R.array.Gallery175885_photo_captions);
                if (imageArray != null && titleArray != null && descriptionArray != null) {
                    String photoPath = "Gallery175885/gallery_736323_498785_175885/" + imageArray[i];
                    // The title and caption arrays are indexed with the same i, so each must hold
                    // at least as many entries as the file array.
                    return PhotoViewerFragment.newInstance(photoPath, titleArray[i], descriptionArray[i], captionsShown, captionStore);
                }
            }
            return null;
        }

        /**
         * super.instantiateItem returns the fragment already held by the fragment manager for this
         * position, or calls getItem to create one. Either way, the position's weak reference is
         * replaced with the returned fragment.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object objectRef = super.instantiateItem(container, position);
            if (objectRef != null) {
                // Use casting to get reference to the newly instantiated
                // fragment.
                PhotoViewerFragment fragment = (PhotoViewerFragment) objectRef;

                // Clear the previous fragment reference kept in the map
                WeakReference<Fragment> weakFragment = fragmentReferences.get(Integer.valueOf(position));
                if (weakFragment != null) {
                    weakFragment.clear();
                }

                // Insert the new fragment reference into the map.
                this.fragmentReferences.put(Integer.valueOf(position), new WeakReference<Fragment>(fragment));
            }
            // Return the newly instantiated fragment.
            return objectRef;
        }
    }
}
