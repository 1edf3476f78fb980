/*
 * Shows a swipeable pager of bundled asset images, each with a title and caption, and lets the
 * user toggle captions, share the current image, or set it as wallpaper. A PhotoPagerAdapter
 * builds PhotoViewerFragment pages from three parallel string arrays and keeps weak references to
 * the pages it has built, so a caption toggle can reach pages that already exist. The wallpaper
 * flow runs from a menu item to ensureStoragePermission, then to onRequestPermissionsResult when a
 * request is needed, and then to applyWallpaper. applyWallpaper either streams the asset straight
 * to WallpaperManager or exports it to public storage and offers an attach-data chooser. The
 * wallpaperPending flag is shared with WallpaperChangeReceiver so that a success toast follows a
 * direct set, and caption visibility survives recreation through the saved-state key
 * "CaptionState".
 */
package com.velbevex.quotes.wallpapers;

import android.Manifest;
import android.app.Dialog;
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
import android.content.res.AssetManager;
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

@SuppressWarnings("FieldCanBeLocal")
public class Gallery175862 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;

    int currentPage = -1;
    /**
     * Static, so every instance of this activity shares one helper; it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra. With the
     * initializer false, that branch is skipped.
     */
    private boolean useIndexExtra = false;

    /**
     * Evaluated once when the activity is constructed. It controls the context-menu item, the
     * options-menu item and the whole body of applyWallpaper.
     */
    private boolean wallpaperEnabled = !(DeviceCapabilities.isWallpaperDisabled());
    private boolean shareEnabled = true;
    private boolean captionsEnabledByDefault = true;

    /**
     * Final, so the same instance is passed to registerReceiver in onCreate and to
     * unregisterReceiver in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Set to true just before a direct WallpaperManager.setStream call and reset on IOException.
     * While it is true, the next wallpaper-changed broadcast shows the success toast and clears
     * it.
     */
    private boolean wallpaperPending = false;
    /**
     * The current caption state. The captions menu item flips it, getItem passes it to each newly
     * built page, and onSaveInstanceState stores it under "CaptionState".
     */
    private boolean captionsVisible = captionsEnabledByDefault;

    /**
     * getItem hands this to every page it builds.
     */
    private CaptionStore captionStore = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery175862_activity_title);

        // Restore settings
        if (savedInstanceState != null) {
            // Falls back to true when the bundle lacks the key, matching onRestoreInstanceState.
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            this.captionsVisible = captionsEnabledByDefault;
        }

        this.captionStore = CaptionStore.getInstance(this);

        // Listen for wallpaper changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the activity's whole life; onDestroy unregisters it.
        this.registerReceiver(this.wallpaperReceiver, filter);

        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        this.pager = (PhotoViewPager)findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; for example, at a display density of
        // 2.0 this gives 32 pixels.
        int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics());
        this.pager.setPageMargin(marginPx);
        this.pager.setAdapter(this.pagerAdapter);
        // The activity itself listens, so scrolling and page selection can push the caption state
        // onto the pages involved.
        this.pager.setOnPageChangeListener(this);

        if (useIndexExtra) {
            Bundle extras = getIntent().getExtras();
            int position = -1;

            if (extras != null)
                position = extras.getInt("index_position", -1);

            // -1 marks a missing extra. Passing false jumps straight to the page instead of
            // scrolling through the pages before it.
            if (position != -1)
                this.pager.setCurrentItem(position, false);
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad placement is loaded again in onDelayedAdLoad.
        com.velbevex.quotes.wallpapers.AdLoader.loadAd(this, adLayout, com.velbevex.quotes.wallpapers.AdPlacements.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();

        // Balances the registerReceiver in onCreate; without it, the registration would outlive
        // the activity.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Reads the same key as onCreate, with the same default of true when the key is absent.
     */
    protected void onRestoreInstanceState(Bundle state) {
        // Restore settings
        if (state != null)
            this.captionsVisible = state.getBoolean("CaptionState", true);

        super.onRestoreInstanceState(state);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under the key that onCreate and onRestoreInstanceState read back.
        if (outState != null)
            outState.putBoolean("CaptionState", this.captionsVisible);
    }

    protected void setContentView() {
        // The photo_main layout must contain the R.id.pager and R.id.contentAdLayout views that
        // onCreate and onDelayedAdLoad look up.
        setContentView(R.layout.photo_main);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing the fixed "material" argument.
        return navigationHelper.isParentReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175862_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        // A constant type label for analytics; the title comes from the same string resource as
        // the toolbar.
        return "Photo";
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Actions are told apart by group id: group 1 is wallpaper and group 3 is share. Every
        // item id is 0, so onContextItemSelected switches on the group id alone.
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        int position = this.pager.getCurrentItem();

        // Guards against a current item of -1 before any action reads the position.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:     // Wallpaper
                    if (wallpaperEnabled)
                        ensureStoragePermission();

                    return true;

                // Group 2 is consumed with no action, so it never reaches the superclass handler.
                case 2:
                    return true;

                case 3:     // Share
                    if (shareEnabled) {
                        Intent intent = createShareIntent(position);

                        // createShareIntent returns null when sharing is off or the photo path is
                        // empty, and in that case nothing is started.
                        if (intent != null)
                            startActivity(intent);
                    }

                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @SuppressWarnings("ConstantConditions")
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart and leaves any other style
        // unchanged; for example, UnpinnedNoImage becomes PinnedNoImage.
        int overridesResourceId = super.getDetailOverridesResId();

        if (overridesResourceId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            overridesResourceId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (overridesResourceId == R.style.DetailOverrides_UnpinnedNoImage)
            overridesResourceId = R.style.DetailOverrides_PinnedNoImage;

        return overridesResourceId;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Options menu
    // -----------------------------------------------------------------------------------------------------------------

    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated first and then pruned. The captions item is removed only when
        // captionsEnabledByDefault is false, and the wallpaper item is removed when wallpaper is
        // disabled.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Share
        if (shareEnabled) {
            // The share item is added in code with id R.id.share, so the R.id.share case in
            // onOptionsItemSelected handles it.
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);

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
            case R.id.captions:
                // Toggle captions
                captionsVisible = !captionsVisible;

                final int currentPage = this.pager.getCurrentItem();
                // Only the page on screen animates its caption change; the loop below updates the
                // other pages without animation.
                refreshFragment(currentPage, captionsVisible, true);

                // Walks every position but touches only pages whose weak reference still holds a
                // fragment. Pages not built yet get the new state later, because getItem passes
                // captionsVisible to each new page.
                for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                    WeakReference<Fragment> pageRef = this.pagerAdapter.fragments.get(i);
                    PhotoViewerFragment fragment = pageRef != null ? (PhotoViewerFragment) pageRef.get() : null;

                    if (i != currentPage && fragment != null)
                        fragment.setCaptionVisible(captionsVisible, false);
                }

                break;

            case R.id.set_as_wallpaper:
                ensureStoragePermission();
                return true;

            case R.id.share:
                // Shares the page currently shown in the pager.
                Intent shareIntent = createShareIntent(this.pager.getCurrentItem());
                startActivity(shareIntent);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Refreshes both the page at position and the one after it, without animation, so both pages
     * partly on screen show the current caption state.
     */
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        // On the last page, position + 1 equals getCount(), so refreshFragment's range check
        // ignores it.
        refreshFragment(position, captionsVisible, false);
        refreshFragment(position + 1, captionsVisible, false);
    }

    public void onPageScrollStateChanged(int state) {

    }
    
    public void onPageSelected(int position) {
        // Clears the pager's field e before refreshing the page at position.
        this.pager.e = null;

        // No animation, so a newly selected page shows the current caption state at once.
        refreshFragment(position, captionsVisible, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load Google AdMob
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads into the same content ad layout, with the same placement, as onCreate.
        com.velbevex.quotes.wallpapers.AdLoader.loadAd(this, adLayout, com.velbevex.quotes.wallpapers.AdPlacements.CONTENT);
    }

    /**
     * Builds a page for each position from the files, titles and captions string arrays, and
     * records which pages are currently built so the activity can reach them directly.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps position to a weak reference, so this map never keeps a destroyed page alive.
         * onOptionsItemSelected reads it to update pages other than the current one.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();
        
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            final Resources resources = getResources();
            Fragment result = null;

            if (resources != null) {
                // getCount uses the length of the files array, so the titles and captions arrays
                // must be at least that long; otherwise indexing them at position throws
                // ArrayIndexOutOfBoundsException.
                String[] filesList = resources.getStringArray(R.array.Gallery175862_photo_files);
                String[] titlesList = resources.getStringArray(R.array.Gallery175862_photo_titles);
                String[] captionsList = resources.getStringArray(R.array.Gallery175862_photo_captions);

                if (filesList != null && titlesList != null && captionsList != null) {
                    // Prefixes the file name with the gallery's asset folder, the same prefix
                    // getPhotoPath uses. The resulting path is what PhotoViewerFragment receives.
                    final String filePath = "Gallery175862/gallery_736323_498785_175862/" +
                            filesList[position];

                    result = PhotoViewerFragment.newInstance(filePath, titlesList[position], captionsList[position],
                            captionsVisible, captionStore);
                }
            }

            // Returns null when resources or any of the three arrays are unavailable.
            return result;
        }

        @Override
        public int getCount() {
            // Reads the resource array again on every call instead of caching its length.
            return getResources().getStringArray(R.array.Gallery175862_photo_files).length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The library returns the page it already holds for this position, or builds one
            // through getItem. This is why refreshFragment can call it to reach the live page.
            Object outcome = super.instantiateItem(container, position);

            if (outcome != null) {
                // The cast relies on getItem always building PhotoViewerFragment pages.
                PhotoViewerFragment fragment = (PhotoViewerFragment) outcome;
                WeakReference<Fragment> pageRef = this.fragments.get(position);

                // Clears the previous reference before replacing it, so a stale page is never
                // reachable through the map.
                if (pageRef != null)
                    pageRef.clear();

                this.fragments.put(position, new WeakReference<Fragment>(fragment));
            }

            return outcome;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // The map entry stays after the page is destroyed, but once cleared it yields null,
            // and the caption loop skips it.
            WeakReference<Fragment> pageRef = this.fragments.get(position);

            if (pageRef != null)
                pageRef.clear();
        }
    }

    /**
     * Returns the asset path for index, or "" when index is out of range or the file name is
     * empty; for example, index 5 with three files returns "". Callers test for "" before using
     * the path.
     */
    private String getPhotoPath(int index) {
        String[] filesList = getResources().getStringArray(R.array.Gallery175862_photo_files);

        String result = "";

        if ((index >= 0) && (index < filesList.length) &&
                (!"".equals(filesList[index])))
            result = "Gallery175862/gallery_736323_498785_175862/" +
                    filesList[index];

        return result;
    }

    /**
     * Wraps an ACTION_SEND intent in a chooser. The intent carries a content URI made of the
     * FileAssetProvider authority followed by the asset path. It returns null when sharing is off
     * or there is no path.
     */
    private Intent createShareIntent(int index) {
        if (shareEnabled) {
            Intent outcome = null;

            if (shareEnabled) {
                outcome = new Intent(Intent.ACTION_SEND);

                outcome.setType("image/jpeg");

                String path = getPhotoPath(index);

                // With no path, the intent is dropped and no chooser is built below.
                if (path != "")
                    outcome.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + path));
                else
                    outcome = null;
            }

            if (outcome != null)
                outcome = Intent.createChooser(outcome,
                        getString(R.string.share_using));

            return outcome;
        }

        return null;
    }

    /**
     * Set to 2 before each request; onRequestPermissionsResult recognizes that value as its case
     * 2.
     */
    private int storagePermissionRequestCode;

    /**
     * When storage-write permission is already held, the wallpaper is applied immediately.
     * Otherwise the code shows a rationale dialog or requests the permission directly, and the
     * grant is handled in onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        storagePermissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                Dialog dialog = new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.file_save_permission_request))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Only the OK button triggers the request, and it reuses
                                        // the request code set on entry.
                                        ActivityCompat.requestPermissions(Gallery175862.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                storagePermissionRequestCode);

                                        break;

                                    case Dialog.BUTTON_NEGATIVE:

                                        break;
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    // The cancel button calls this with BUTTON_NEGATIVE, so the
                                    // dialog closes without requesting the permission.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case Dialog.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery175862.this,
                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            storagePermissionRequestCode);

                                                break;

                                            case Dialog.BUTTON_NEGATIVE:

                                                break;
                                        }
                                    }
                                })
                        .create();

                // Shown without blocking. Any permission request happens later, from the OK
                // listener.
                dialog.show();
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        storagePermissionRequestCode);
            }
        } else {
            /* set as */

            applyWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Only the code set by ensureStoragePermission is handled here; other codes go to the
        // superclass.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    /* set as */

                    applyWallpaper(pager.getCurrentItem());
                }
                // A denial or an empty result array, which happens when the request is cancelled,
                // ends here without setting a wallpaper.
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private Uri exportPhoto(int index, boolean forWallpaper) {
        String photoPath = getPhotoPath(index);

        Uri outcome = null;
        File targetFile = null;

        if (photoPath != "") {
            Uri assetUri = Uri.parse(photoPath);

            if (assetUri != null) {

                // Takes the last segment of the asset path; for example, the folder prefix
                // followed by "a.png" yields "a.png".
                String sourceFilename = assetUri.getLastPathSegment();
                String extension = extensionOf(sourceFilename);
                String baseName = sourceFilename;

                if (forWallpaper) {
                    // Wallpaper exports always use the base name "wallpaper", so later exports
                    // become wallpaper1, wallpaper2 and so on through uniqueFileUri.
                    baseName = "wallpaper";

                    if ((sourceFilename != null) && !"".equals(sourceFilename)) {
                        extension = extensionOf(sourceFilename);
                    } else {
                        extension = ".jpg";
                    }
                } else {
                    // An empty or missing source name falls back to "image" with ".jpg".
                    if ((sourceFilename == null) || "".equals(sourceFilename)) {
                        baseName = "image";
                        extension = ".jpg";
                    }
                }

                File saveDirectory;

                // From API 8 onward, the public Pictures directory comes from the platform. Older
                // builds assemble the path under external storage by hand, and both end in the
                // same folder name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    saveDirectory = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
                } else {
                    saveDirectory = new File(Environment.getExternalStorageDirectory() + File.separator +
                            "Pictures" + File.separator + "Attitude Quotes Wallpapers");
                }

                if (!saveDirectory.exists())
                    saveDirectory.mkdirs();

                String targetUri = saveDirectory.getAbsolutePath();

                if (targetUri != null)
                    targetUri = uniqueFileUri(targetUri, baseName, extension);

                if (targetUri != null) {
                    outcome = Uri.parse(targetUri);

                    if (outcome != null) {
                        targetFile = new File(outcome.getPath());
                    }
                }
            }
        }

        if (targetFile != null) {
            try {
                // Opens the asset through a file descriptor and streams it into the target file.
                copyAsset(getResources().getAssets().openFd(photoPath), targetFile);

                // The scan broadcast does its work asynchronously, so the MediaStore lookup in
                // applyWallpaper may not find the file yet; that is why it has an insert branch.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outcome));
            } catch (IOException e) {
                e.printStackTrace();
                targetFile.delete();
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }

        return outcome;
    }

    /**
     * Below Gingerbread, unless WallpaperSupport asks for the chooser, the asset is streamed
     * straight to WallpaperManager. Otherwise the photo is exported, matched or inserted in
     * MediaStore, and offered through an ACTION_ATTACH_DATA chooser, falling back to
     * WallpaperSupport or a direct set when no activity can handle it.
     */
    private void applyWallpaper(int index) {
        if (wallpaperEnabled) {
            String assetPath = getPhotoPath(index);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
                    !WallpaperSupport.useChooser()) {
                if (assetPath != "") {
                    try {
                        // Set before setStream so the wallpaper-changed broadcast that follows
                        // shows the success toast.
                        this.wallpaperPending = true;

                        AssetManager assetManager = this.getResources().getAssets();
                        InputStream is = assetManager.open(assetPath);

                        try {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                            wallpaperManager.setStream(is);
                        } finally {
                            // Closes the asset stream whether or not setStream throws.
                            is.close();
                        }

                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        this.wallpaperPending = false;

                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (wallpaperEnabled) {
                    if (assetPath != "") {
                        Uri uri = exportPhoto(index, wallpaperEnabled);

                        File exportedFile = new File(uri.getPath());

                        String filePath = exportedFile.getAbsolutePath();
                        // Looks up an existing MediaStore row whose DATA column equals the
                        // exported file's absolute path.
                        final Cursor cursor =
                                this.getContentResolver().
                                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                new String[]{MediaStore.Images.ImageColumns._ID},
                                                MediaStore.Images.ImageColumns.DATA + "=? ",
                                                new String[]{filePath}, null);

                        Uri imageUri;

                        if (cursor != null && cursor.moveToFirst()) {
                            final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

                            // Builds a content URI from the row id; for example, id 42 is appended
                            // to the external images URI as "42".
                            imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(id));
                        } else if (exportedFile.exists()) {
                            // Inserts a row for the file when the scanner has not indexed it yet.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.ImageColumns.DATA, filePath);

                            imageUri = this.getContentResolver().
                                    insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else {
                            imageUri = null;
                        }

                        // Closed once, after every branch has read it.
                        if (cursor != null)
                            cursor.close();

                        if (imageUri != null) {
                            // ACTION_ATTACH_DATA lets the user pick a "set as" target for the
                            // image content URI, with read and write grants so the target can open
                            // it.
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(imageUri, "image/*");
                            intent.putExtra("mimeType", "image/*");

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooserIntent = Intent.createChooser(intent,
                                    getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException ex) {
                                // Reached when no activity can handle the chooser;
                                // WallpaperSupport's fallback is preferred over a direct set.
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.showFallback(this);
                                } else {
                                    try {
                                        // Action set as not found -- fallback to regular wallpaper set

                                        if (assetPath != "") {
                                            try {
                                                // Repeats the direct path: mark the set as pending,
                                                // then stream the asset to WallpaperManager.
                                                this.wallpaperPending = true;

                                                AssetManager assetManager = this.getResources().getAssets();
                                                InputStream is = assetManager.open(assetPath);

                                                try {
                                                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                                    wallpaperManager.setStream(is);
                                                } finally {
                                                    is.close();
                                                }

                                                getActivityTitleForAnalytics();
                                            } catch (IOException e) {
                                                this.wallpaperPending = false;

                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException npe) {
                                        /* ETC */
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates one page's caption only when position is in range; for example, with three pages, -1
     * and 3 are ignored. instantiateItem may build the page if it does not exist yet.
     */
    private void refreshFragment(int position, boolean captionsVisible, boolean animate) {
        if ((position >= 0) && (position < this.pagerAdapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, position);

            if (fragment != null)
                fragment.setCaptionVisible(captionsVisible, animate);
        }
    }

    /**
     * Copies the asset in 8 KB chunks. Failures are logged and rethrown so exportPhoto can delete
     * the partial file and show a toast.
     */
    private static void copyAsset(AssetFileDescriptor assetFd, File targetFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;

        try {
            byte[] buffer = new byte[8192];
            int count = -1;

            is = new BufferedInputStream(assetFd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(targetFile));
            // read returns -1 at end of stream; count limits each write to the bytes actually
            // read.
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (is != null)
                    is.close();

                if (os != null)
                    os.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    private static String uniqueFileUri(String base, String name, String extension) {
        String fileName = name.concat(extension);
        File attempt = new File(base, fileName);

        int sequence = 0;
        String currentName = fileName;

        while (attempt.exists()) {
            currentName = name.concat(String.valueOf(++sequence)).concat(extension);
            attempt = new File(base, currentName);
        }

        return "file://" + base + File.separator + currentName;
    }

    /**
     * Turns the next wallpaper-changed broadcast into a success toast, but only while
     * wallpaperPending is set, and then clears the flag so later changes stay silent.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

                wallpaperPending = false;
            }
        }
    }
}
