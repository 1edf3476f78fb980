/*
 * Shows a swipeable gallery of photos bundled as app assets. Each page's file name, title and
 * caption come from three parallel string-array resources, indexed by pager position. The inner
 * pager adapter creates one viewer fragment per position and keeps weak references to them, so a
 * caption toggle can reach pages still in memory. The toggle state survives recreation through the
 * saved instance state. Setting a wallpaper first passes a storage permission check. It then
 * copies the asset into the public pictures folder, registers the copy with the media store and
 * offers an attach-data chooser, using WallpaperManager directly on some paths. A receiver
 * registered in onCreate and removed in onDestroy turns the wallpaperSetPending flag into a
 * success toast.
 */
package com.velbevex.quotes.wallpapers;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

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
 * The activity is its own page-change listener, so swiping and settling on a page drive
 * refreshPageAt and keep on-screen captions in step with captionsVisible.
 */
public class Gallery175892 extends com.velbevex.quotes.wallpapers.AndromoActivity implements android.support.v4.view.ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable uses
     * it.
     */
    private static com.velbevex.quotes.wallpapers.AndromoActivity.NavigationHelper navigationHelper = new com.velbevex.quotes.wallpapers.AndromoActivity.NavigationHelper();

    /**
     * Created in onCreate; refreshPageAt and onOptionsItemSelected dereference it, so neither may
     * run before onCreate.
     */
    PhotoPagerAdapter pagerAdapter;
    int pendingIndex = -1;

    /**
     * Bound from the layout in onCreate. Its current item is the index that share, wallpaper and
     * permission-result handling all act on.
     */
    PhotoViewPager pager;

    // If true, the initial pager position is read from the "index_position" intent extra.
    private boolean useIndexExtra = false;

    // If true, a context menu will allow the user to set a particular photo as a wallpaper.
    private boolean wallpaperEnabled = !com.velbevex.quotes.wallpapers.DeviceCapabilities.isWallpaperDisabled();

    // If true, a context menu will allow the user to share a particular photo.
    private boolean shareEnabled = true;

    // If true, options menu will show a caption toggling menu item
    private boolean captionsEnabled = true;

    /**
     * Broadcast receiver to detect "android.intent.action.WALLPAPER_CHANGED" intent.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();

    /**
     * This value is set to true when user sets a new wallpaper with WallpaperManager.
     * It is reset when receiver catches "android.intent.action.WALLPAPER_CHANGED" intent.
     * Used to display a success toast message once the wallpaper has been changed.
     */
    private boolean wallpaperSetPending = false;

    /**
     * Photo captions are visible by default if "captionsEnabled" is set to true.
     */
    private boolean captionsVisible = captionsEnabled;

    /**
     * Obtained in onCreate and handed to every fragment built by getItem; it is null before that.
     */
    private com.velbevex.quotes.wallpapers.CaptionStore captionStore = null;

    /**
     * A non-static inner class, so it can read and reset the activity's wallpaperSetPending flag.
     * A wallpaper change this activity did not start leaves the flag false and shows no toast.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                android.widget.Toast.makeText(context, com.velbevex.quotes.wallpapers.R.string.wallpaper_set_successfully, android.widget.Toast.LENGTH_LONG).show();
                // Cleared after the toast so a later WALLPAPER_CHANGED broadcast does not repeat
                // the message.
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Show or hide the caption for particular media item.
     * @param index Index of the media item.
     * @param showCaption Whether to show or hide the caption.
     * @param animation Whether to perform animation when hiding or showing the caption.
     */
    void refreshPageAt(int index, boolean showCaption, boolean animation) {
        // The bound check matters because onPageScrolled also passes position + 1, which equals
        // getCount() on the last page; out-of-range indexes are silently ignored.
        if ((index >= 0) && (index < pagerAdapter.getCount())) {
            // instantiateItem returns the fragment already held for this position or builds one
            // via getItem; the override below also refreshes the adapter's weak-reference map.
            PhotoViewerFragment f = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, index);
            if (f != null) {
                f.setCaptionVisible(showCaption, animation);
            }
        }
    }

    /**
     * Copies data from a resource input stream into a file output stream.
     * @param fd An instance of {@link android.content.res.AssetFileDescriptor} with data stream.
     * @param outFile An output file.
     */
    private static void copyAssetToFile(android.content.res.AssetFileDescriptor fd, File outFile) throws IOException {
        // Both streams start null so the finally block can tell which were actually opened; if
        // creating the output fails, only the input is closed.
        java.io.InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8 * 1024];
            in = new BufferedInputStream(fd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outFile));
            while (true) {
                // read returns -1 only at end of stream; each chunk of up to 8 KB is written with
                // its real length, so a short final read is not padded.
                int bytesRead = in.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                out.write(buffer, 0, bytesRead);
            }
        }
        catch (IOException e){
            e.printStackTrace();
            // The exception is logged and rethrown so savePhotoToStorage can delete the partial
            // file and show the failure toast.
            throw e;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                // Closing the buffered output flushes its remaining bytes to the file.
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e){
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Set to 2 before each request; onRequestPermissionsResult handles case 2 as the wallpaper
     * request.
     */
    private int permissionRequestCode;

    /**
     * Implements runtime permission checking before setting a wallpaper.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;
        // If the permission is already held, the current page is set at once. Otherwise the
        // wallpaper is set later, and only when onRequestPermissionsResult reports a grant.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a dialog explains the request first; OK
            // re-requests and Cancel drops the wallpaper action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                /**
                 * Prompts the user to grant or deny permission.
                 */
                DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery175892.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                String message = getString(R.string.file_save_permission_request);
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create()
                        .show();
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
        else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Copies a photo asset to the public pictures folder.
     * Returns a data URI if successful, null otherwise.
     */
    private Uri savePhotoToStorage(int index, boolean wallpaperSet) {
        // getPhotoPath returns an empty string for an out-of-range index or a blank array entry;
        // in that case this method returns null.
        String assetPath = getPhotoPath(index);
        Uri dataUri;
        File outputFile = null;
        if (assetPath != "") {
            dataUri = Uri.parse(assetPath);
            if (dataUri != null) {
                // The last segment of the asset path is the bundled file's own name, e.g.
                // "photo.jpg" for ".../gallery_736323_498785_175892/photo.jpg".
                String fileBaseName = dataUri.getLastPathSegment();
                String fileExtension = extensionOf(fileBaseName);
                // For a wallpaper, the base name is replaced by "wallpaper" and only the extension
                // is kept, so repeated saves become wallpaper.ext, wallpaper1.ext and so on; a
                // missing name falls back to ".jpg".
                if (wallpaperSet) {
                  if ((fileBaseName == null) || ("".equals(fileBaseName))) {
                      fileBaseName = "wallpaper";
                      fileExtension = ".jpg";
                  }
                  else {
                      fileExtension = extensionOf(fileBaseName);
                      fileBaseName = "wallpaper";
                  }
                }
                else {
                    if ((fileBaseName == null) || ("".equals(fileBaseName))) {
                        fileBaseName = "image";
                        fileExtension = ".jpg";
                    }
                }
                File wallpaperDirectory;
                // getExternalStoragePublicDirectory exists from API 8 onward; older devices build
                // the same Pictures path by hand under the storage root.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    wallpaperDirectory =  new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
                }
                else {
                    wallpaperDirectory =  new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
                }
                if (!wallpaperDirectory.exists()) {
                    // Creates the folder and any missing parents on first use.
                    wallpaperDirectory.mkdirs();
                }

                String uniqueFilePath = null;
                String directoryPath = wallpaperDirectory.getAbsolutePath();
                if (directoryPath != null) {
                    uniqueFilePath = buildUniqueFilePath(directoryPath, fileBaseName, fileExtension);
                }
                if (uniqueFilePath != null) {
                    dataUri = Uri.parse(uniqueFilePath);
                    if (dataUri != null) {
                        outputFile = new File(dataUri.getPath());
                    }
                }
                else {
                    dataUri = null;
                }
                if (outputFile != null) {
                    try {
                        // AssetManager.openFd only works for assets stored uncompressed in the
                        // package; otherwise it throws IOException and the catch block below runs.
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), outputFile);
                        // Asks the media scanner to index the new file so gallery apps can see it.
                        sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dataUri));
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // The partial file is removed, but dataUri is still returned, so callers
                        // must check that the file exists, as setAsWallpaper does.
                        outputFile.delete();
                        android.widget.Toast.makeText(this, com.velbevex.quotes.wallpapers.R.string.failed_to_set_wallpaper, android.widget.Toast.LENGTH_LONG).show();
                    }
                }
                // Null is returned only when no unique path could be built.
                return dataUri;
            }
        }
        return null;
    }

    /**
     * Returns a path to a unique, non-existing file, based on the suggested fileBaseName and fileExtension
     * @param directoryPath Path to the output directory.
     * @param fileBaseName Filename without extension.
     * @param fileExtension Filename extension.
     * @return A "file://" URI string pointing to the unique file.
     */
    private static String buildUniqueFilePath(String directoryPath, String fileBaseName, String fileExtension) {
        // The first free name wins. For example, if wallpaper.jpg and wallpaper1.jpg exist, i goes
        // 1 then 2 and the result ends in wallpaper2.jpg. The file is not created here.
        String fileName = fileBaseName + fileExtension;
        File f = new File(directoryPath, fileName);
        int i = 0;
        while (f.exists()) {
            i++;
            fileName = fileBaseName + Integer.toString(i) + fileExtension;
            f = new File(directoryPath, fileName);
        }
        return "file://" + directoryPath + File.separator + fileName;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // Empty implementation
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, both the page being left and the next one may be on screen, so both get
        // the current caption state. Animation is off because this fires many times per swipe.
        refreshPageAt(position, captionsVisible, false);
        refreshPageAt(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.e = null;
        // The settled page gets the caption state again, without animation.
        refreshPageAt(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.velbevex.quotes.wallpapers.R.string.Gallery175892_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // The base class's two unpinned detail styles are swapped for their pinned counterparts;
        // any other style id passes through unchanged.
        int resId = super.getDetailOverridesResId();
        switch (resId) {
            case com.velbevex.quotes.wallpapers.R.style.DetailOverrides_UnpinnedWithBackgroundImage:
                return com.velbevex.quotes.wallpapers.R.style.DetailOverrides_PinnedWithBackgroundImage;
            case com.velbevex.quotes.wallpapers.R.style.DetailOverrides_UnpinnedNoImage:
                return com.velbevex.quotes.wallpapers.R.style.DetailOverrides_PinnedNoImage;
            default:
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
        // The possible parent activities are listed in an array resource rather than in code.
        return getResources().getStringArray(com.velbevex.quotes.wallpapers.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    /**
     * True if this is a detail Activity, false otherwise.
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * True if the toolbar is enabled on this activity, false otherwise.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu always acts on the pager's current page, whichever view opened it.
        int selectedIndex = pager.getCurrentItem();
        if (selectedIndex != -1) {
            // Group ids match onCreateContextMenu: 1 is the wallpaper item and 3 is share. Group 2
            // is consumed with no action.
            switch (item.getGroupId()) {
                case 3: {
                    if (shareEnabled) {
                        Intent intent = createShareIntent(selectedIndex);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    // Returns true even when sharing is disabled or no intent was built, so the
                    // item never reaches the base class.
                    return true;
                }
                case 1: {
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    return true;
                }
                case 2:
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.velbevex.quotes.wallpapers.R.string.Gallery175892_activity_title);

        // A saved toggle wins over the default. A bundle without the key yields true, and a fresh
        // start uses captionsEnabled.
        captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        captionStore = com.velbevex.quotes.wallpapers.CaptionStore.getInstance(this);

        // Register receiver to know when the wallpaper has been successfully set
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy, so the receiver covers the whole activity
        // lifetime, including time in the background.
        registerReceiver(wallpaperChangedReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager)findViewById(com.velbevex.quotes.wallpapers.R.id.pager);
        // Converts 16 dp into pixels for the current density, e.g. 32.0 at density 2.0; the int
        // cast truncates any fraction.
        float pageMargin = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics());
        pager.setPageMargin((int)pageMargin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        if (useIndexExtra) {
            // Position ViewPager on the position specified in the "index_position" extra
            Bundle extras = getIntent().getExtras();
            int newIndex = -1;
            if (extras != null) {
                newIndex = extras.getInt("index_position", -1);
            }
            // -1 marks a missing extra and leaves the pager on page 0.
            if (newIndex != -1) {
                pager.setCurrentItem(newIndex, false);
            }
        }

        android.widget.LinearLayout adContainer = (android.widget.LinearLayout)findViewById(com.velbevex.quotes.wallpapers.R.id.contentAdLayout);
        // The ad goes into the layout's content ad container; onDelayedAdLoad repeats this lookup
        // and load.
        com.velbevex.quotes.wallpapers.AdLoader.loadAd(this, adContainer, com.velbevex.quotes.wallpapers.AdPlacements.CONTENT);
    }

    /**
     * Builds the photo context menu.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(com.velbevex.quotes.wallpapers.R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // The group ids 1 and 3 are what onContextItemSelected switches on; item id and order
            // are both 0, so the two must stay in step.
            menu.add(1, 0, 0, com.velbevex.quotes.wallpapers.R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, com.velbevex.quotes.wallpapers.R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.velbevex.quotes.wallpapers.R.menu.photo_viewer_options_menu, menu);
        // Show or hide menu items that toggle captions and set wallpaper, as appropriate.
        if (menu != null) {
            // The inflated menu contains both the captions and set-as-wallpaper items; each is
            // removed when its feature is off.
            if (!captionsEnabled) {
                menu.removeItem(com.velbevex.quotes.wallpapers.R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(com.velbevex.quotes.wallpapers.R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share item is added in code with the shared share id, so onOptionsItemSelected
            // handles it.
            MenuItem item = menu.add(0, com.velbevex.quotes.wallpapers.R.id.share, 0, com.velbevex.quotes.wallpapers.R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.velbevex.quotes.wallpapers.R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Load an ad if a delay timer has been triggered.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Re-detect ad layout and load the ad again.
        android.widget.LinearLayout adContainer = (android.widget.LinearLayout)findViewById(com.velbevex.quotes.wallpapers.R.id.contentAdLayout);
        com.velbevex.quotes.wallpapers.AdLoader.loadAd(this, adContainer, com.velbevex.quotes.wallpapers.AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration in onCreate.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case com.velbevex.quotes.wallpapers.R.id.captions:
                // Flips the shared flag that getItem uses for new pages and that the scroll
                // callbacks apply. The current page animates, while the other cached pages switch
                // instantly.
                captionsVisible = !captionsVisible;
                int selectedIndex = pager.getCurrentItem();
                refreshPageAt(selectedIndex, captionsVisible, true);
                for (int i = 0; i<pagerAdapter.getCount(); i++) {
                    // Only update fragments that are still cached by the adapter
                    Fragment cached = null;
                    // An entry can hold a cleared reference after destroyItem, and get() then
                    // gives null. Pages missing from the map take the new state when getItem
                    // recreates them.
                    WeakReference<Fragment> ref = pagerAdapter.fragments.get(i);
                    if (ref != null) {
                        cached = ref.get();
                    }
                    PhotoViewerFragment f = (PhotoViewerFragment) cached;
                    if ((i != selectedIndex) && (f != null)) {
                        f.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
            case com.velbevex.quotes.wallpapers.R.id.set_as_wallpaper:
                // This path does not check wallpaperEnabled itself; onCreateOptionsMenu removes
                // the item when wallpapers are disabled.
                checkStoragePermission();
                return true;
            case com.velbevex.quotes.wallpapers.R.id.share:
                // createShareIntent returns a chooser wrapping an ACTION_SEND intent for the
                // current page.
                Intent intent = createShareIntent(pager.getCurrentItem());
                startActivity(intent);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /*
     * Result of the runtime permission check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // Code 2 matches permissionRequestCode. An empty grantResults array, as from an
                // interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        if (inState != null) {
            // A missing key defaults to true, matching onCreate.
            captionsVisible = inState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Read back under the same "CaptionState" key in onCreate and onRestoreInstanceState.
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

    private Intent createShareIntent(int selectedIndex) {
        Intent shareIntent = null;
        // The intent streams the asset through the FileAssetProvider content authority, with the
        // asset-relative path appended. Null is returned when sharing is off or the index has no
        // photo.
        if (shareEnabled) {
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String assetPath = getPhotoPath(selectedIndex);
            if (assetPath != "") {
                Uri contentUri = Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath);
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
            }
            else {
                shareIntent = null;
            }
        }
        // Always use share chooser, avoid "Always use this application" option on the standard share dialog
        if (shareIntent != null) {
            // Wrapping in a chooser makes the user pick the target app each time.
            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return shareIntent;
    }

    private String getPhotoPath(int selectedIndex) {
        String path = "";
        Resources res = getResources();
        // The array is read from resources on every call; the same folder prefix is used by the
        // adapter's getItem.
        String[] files = res.getStringArray(com.velbevex.quotes.wallpapers.R.array.Gallery175892_photo_files);
        if ((selectedIndex >= 0) && (selectedIndex < files.length) && (!"".equals(files[selectedIndex]))) {
            path = "Gallery175892/gallery_736323_498785_175892/" + files[selectedIndex];
        }
        return path;
    }

    @Override
    protected void setContentView() {
        setContentView(com.velbevex.quotes.wallpapers.R.layout.photo_main);
    }

    /**
     * Launches wallpaper set action for the image with particular gallery index.
     *
     * @param index The index of a photo in "Gallery175892_photo_files" array.
     */
    private void setAsWallpaper(int index) {
        // There are two routes. Pre-Gingerbread devices where WallpaperSupport.useChooser() is
        // false stream the asset straight into WallpaperManager. Everything else saves a copy and
        // launches an attach-data chooser.
        if (wallpaperEnabled) {
            // Before Gingerbread without wallpaper support, set the wallpaper directly.
            if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD)
                    && !WallpaperSupport.useChooser()) {
                String assetPath = getPhotoPath(index);
                if (assetPath != "") {
                    try {
                        // Set before setStream so the WALLPAPER_CHANGED receiver shows the success
                        // toast; reset on failure so no toast appears later.
                        wallpaperSetPending = true;
                        final InputStream inputStream = getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                            wallpaperManager.setStream(inputStream);
                        } finally {
                            // The stream is closed even when setStream throws.
                            inputStream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e1) {
                        // Something went wrong
                        wallpaperSetPending = false;
                        android.widget.Toast.makeText(this, com.velbevex.quotes.wallpapers.R.string.failed_to_set_wallpaper, android.widget.Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String assetPath = getPhotoPath(index);
            if (assetPath != "") {
                // wallpaperEnabled is true on this path, so the copy is saved under a "wallpaper"
                // name.
                Uri imageUri = savePhotoToStorage(index, wallpaperEnabled);
                File imageFile = new File(imageUri.getPath());
                String imageFilePath = imageFile.getAbsolutePath();
                // Looks up a MediaStore row whose DATA column equals the saved file's path,
                // because the chooser target needs a content URI, not a file path.
                Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[]{imageFilePath}, null);

                if (cursor != null && cursor.moveToFirst()) {
                    // A found row gives a content URI ending in its id, e.g. id 42 becomes
                    // EXTERNAL_CONTENT_URI + "/42".
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (imageFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, imageFilePath);
                    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    imageUri = null;
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (imageUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(imageUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Lets the chosen app read the image through the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                    } catch (android.content.ActivityNotFoundException e) {
                        // No app handles ATTACH_DATA. WallpaperSupport's fallback UI is used if
                        // available; otherwise the asset is streamed into WallpaperManager as on
                        // the pre-Gingerbread path.
                        if (WallpaperSupport.hasFallback()) {
                            WallpaperSupport.showFallback(this);
                        }
                        else {
                            try {
                                if (assetPath != "") {
                                    try {
                                        wallpaperSetPending = true;
                                        final InputStream inputStream = getResources().getAssets().open(assetPath);
                                        try {
                                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                            wallpaperManager.setStream(inputStream);
                                        } finally {
                                            inputStream.close();
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e1) {
                                        // Something went wrong
                                        wallpaperSetPending = false;
                                        android.widget.Toast.makeText(this, com.velbevex.quotes.wallpapers.R.string.failed_to_set_wallpaper, android.widget.Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e2) {
                                // Ignored
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state, so
     * this adapter tracks live fragments through weak references keyed by position.
     */
    public final class PhotoPagerAdapter extends
            FragmentStatePagerAdapter {

        /**
         * References to cached fragments.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The reference is cleared but the map entry stays, so later lookups for this position
            // get null until it is instantiated again.
            WeakReference<Fragment> f = fragments.get(position);
            if (f != null) {
                f.clear();
            }
        }

        @Override
        public int getCount() {
            // The count comes from the file array, and getItem indexes the titles and captions
            // arrays with the same position, so all three arrays must be the same length.
            Resources res = getResources();
            String[] photoFiles = res.getStringArray(com.velbevex.quotes.wallpapers.R.array.Gallery175892_photo_files);
            return photoFiles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(com.velbevex.quotes.wallpapers.R.array.Gallery175892_photo_files);
                String[] photoTitles = res.getStringArray(com.velbevex.quotes.wallpapers.R.array.Gallery175892_photo_titles);
                String[] photoCaptions = res.getStringArray(com.velbevex.quotes.wallpapers.R.array.Gallery175892_photo_captions);
                if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
                    // Called only when no fragment exists for the position; the new fragment takes
                    // the caption state current at that moment.
                    result = PhotoViewerFragment.newInstance("Gallery175892/gallery_736323_498785_175892/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, captionStore);
                }
            }
            return result;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Any previous reference for this position is cleared and replaced, so the map points
            // at the fragment the pager is actually showing.
            Object o = super.instantiateItem(container, position);
            if (o != null) {
                PhotoViewerFragment f = (PhotoViewerFragment)o;
                WeakReference<Fragment> oldRef = fragments.get(position);
                if (oldRef != null) {
                    oldRef.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(f));
            }
            return o;
        }
    }
}
