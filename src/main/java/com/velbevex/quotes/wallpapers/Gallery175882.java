/*
 * Displays a fixed set of bundled asset photos in a swipeable pager, with actions to toggle
 * captions, share the current photo and set it as wallpaper. Three parallel resource arrays (file
 * names, titles, captions) feed both getPhotoPath and the adapter's getItem, which prefix each
 * file name with the same asset folder. The adapter records each created PhotoViewerFragment in a
 * map of weak references so that a caption toggle can reach pages that are already built. Setting
 * a wallpaper runs ensureStoragePermission, then setAsWallpaper, then exportPhoto, which copies
 * the asset to public storage before a MediaStore URI goes to an ATTACH_DATA chooser, with
 * WallpaperManager as the direct route. The WALLPAPER_CHANGED receiver registered in onCreate and
 * unregistered in onDestroy shows a toast only while wallpaperPending is set.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the page listener so that scrolling and selection keep every visible fragment's
 * caption state in step with captionsVisible.
 */
public class Gallery175882 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    int currentPosition = -1;
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    private int permissionRequestCode;
    /**
     * onCreate reads the "index_position" extra only when this is true, so with false the pager
     * opens on its default page whatever the intent carries.
     */
    private boolean useIntentIndex = false;
    /**
     * Evaluated once per instance; it gates the options menu item, the context menu entry, the
     * context handler and setAsWallpaper itself.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Final so that the instance unregistered in onDestroy is the same one registered in onCreate.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before WallpaperManager.setStream and cleared on IOException or by the receiver, so
     * only wallpaper changes started here produce the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initializers run in textual order, so this reads captionsEnabled as already true;
     * declared above that field it would read the default false.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Stays null until onCreate, and getItem hands it to every fragment, so the adapter must be
     * attached only after onCreate assigns it.
     */
    private CaptionStore captionStore = null;
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery175882.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
                        .show();
                // Cleared after one toast so that later wallpaper changes made elsewhere are not
                // reported as this app's success.
                Gallery175882.this.wallpaperPending = false;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175882_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The helper decides from this activity and the "material" argument whether the up/parent
        // navigation is offered.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Converts unpinned detail styles to their pinned counterparts, e.g. UnpinnedNoImage
        // becomes PinnedNoImage; any other style id passes through unchanged.
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position; weak values keep the map from holding fragments the
         * FragmentManager has already released, and onOptionsItemSelected walks it to update
         * captions.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getCount() {
            // Reads the file-name array on every call, so the page count always equals the number
            // of photo files.
            return Gallery175882.this.getResources()
                    .getStringArray(R.array.Gallery175882_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = Gallery175882.this.getResources();
            if (resources == null) {
                return null;
            }
            // Titles and captions are indexed by the same position, so those arrays need at least
            // as many entries as the file array or this throws ArrayIndexOutOfBoundsException.
            String[] photoFiles = resources.getStringArray(R.array.Gallery175882_photo_files);
            String[] photoTitles = resources.getStringArray(R.array.Gallery175882_photo_titles);
            String[] photoCaptions = resources.getStringArray(R.array.Gallery175882_photo_captions);
            // The fragment receives the caption visibility current at creation time; later toggles
            // reach it through setCaptionVisible instead.
            return (photoFiles == null || photoTitles == null || photoCaptions == null) ? null
                    : PhotoViewerFragment.newInstance(
                    "Gallery175882/gallery_736323_498785_175882/" + photoFiles[position],
                    photoTitles[position], photoCaptions[position], Gallery175882.this.captionsVisible,
                    Gallery175882.this.captionStore);
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int position) {
            // The superclass returns the fragment still held for this position or builds a new one
            // through getItem, so the cast relies on getItem producing PhotoViewerFragment.
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) super
                    .instantiateItem(viewGroup, position);
            if (photoViewerFragment != null) {
                WeakReference<Fragment> weakReference = this.fragmentRefs.get(position);
                if (weakReference != null) {
                    // The previous reference is cleared before being replaced, so a stale fragment
                    // for this position can no longer be reached through the map.
                    weakReference.clear();
                }
                this.fragmentRefs.put(position, new WeakReference<Fragment>(photoViewerFragment));
            }
            return photoViewerFragment;
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int position, Object occupantObject) {
            super.destroyItem(viewGroup, position, occupantObject);
            // The map entry stays, but clearing it makes get() return null, so the caption loop
            // skips this destroyed page.
            WeakReference<Fragment> weakReference = this.fragmentRefs.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery175882_activity_title);
        // A saved bundle wins, defaulting to true if the "CaptionState" key is absent; a fresh
        // start uses captionsEnabled.
        this.captionsVisible = savedInstanceState != null ? savedInstanceState
                .getBoolean("CaptionState", true) : this.captionsEnabled;
        // Must come before setAdapter, because the first getItem calls read captionStore.
        this.captionStore = CaptionStore.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Paired with unregisterReceiver in onDestroy; a missing unregister would leak the
        // receiver.
        registerReceiver(this.wallpaperChangeReceiver, intentFilter);
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // The gap is 16dp. At a density of 2.0 that is 32 px.
        this.pager.setPageMargin((int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        // The adapter is attached before the listener, so page callbacks only arrive once pages
        // can be instantiated.
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if (this.useIntentIndex) {
            int i = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // -1 marks a missing extra, so the pager keeps its default page unless a real
                // index was sent.
                i = extras.getInt("index_position", -1);
            }
            if (i != -1) {
                this.pager.setCurrentItem(i, false);
            }
        }
        // Places the content ad into the contentAdLayout container of photo_main; onDelayedAdLoad
        // repeats the same call.
        AdLoader
                .loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    /** Copies the asset's contents into the given file, closing both streams afterwards. */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor,
            File file) throws IOException {
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // Copies in 8192-byte chunks rather than loading the whole image into memory.
            byte[] buffer = new byte[8192];
            bufferedInputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = bufferedInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                // Only the bytes actually read are written, e.g. a final chunk of 1000 bytes
                // writes buffer[0..999] rather than the full buffer.
                bufferedOutputStream.write(buffer, 0, read);
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            // Rethrown so that exportPhoto's catch can delete the partly written file and report
            // the failure.
            throw e2;
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (IOException e22) {
                e22.printStackTrace();
                throw e22;
            }
        }
    }

    private Uri exportPhoto(int position, boolean forSetWallpaper) {
        File currentFile = null;
        String photoPath = getPhotoPath(position);
        if ((photoPath != "")) {
            Uri imageUri = Uri.parse(photoPath);
            if (imageUri != null) {
                String fileName = imageUri.getLastPathSegment();
                String fileExtension = extensionOf(fileName);
                // For a wallpaper the base name becomes "wallpaper" while keeping the extension
                // extensionOf derives, e.g. "sunset.jpg" is saved as "wallpaper" plus that
                // extension.
                if (forSetWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExtension = extensionOf(fileName);
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileExtension = ".jpg";
                }
                File fileLocation;
                // Devices at FROYO or later use the platform's public Pictures directory; older
                // ones build the same path by hand under external storage.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)) {
                    fileLocation = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Attitude Quotes Wallpapers");
                } else {
                    fileLocation = new File(
                            Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                                    + File.separator + "Attitude Quotes Wallpapers");
                }
                if (!fileLocation.exists()) {
                    // Creates the whole directory chain when the folder does not exist yet.
                    fileLocation.mkdirs();
                }
                String uri = fileLocation.getAbsolutePath();
                if ((uri != null)) {
                    uri = buildUniqueFileUri(uri, fileName, fileExtension);
                }
                if (uri != null) {
                    imageUri = Uri.parse(uri);
                    if (imageUri != null) {
                        currentFile = new File(imageUri.getPath());
                    }
                } else {
                    imageUri = null;
                }
                if (currentFile != null) {
                    try {
                        // AssetManager.openFd throws an IOException for assets stored compressed
                        // in the package, so such a photo ends in the catch below.
                        copyAssetToFile(getResources().getAssets().openFd(photoPath),
                                currentFile);
                        // Asks the media scanner to index the new file so that gallery apps and
                        // MediaStore queries can see it.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                                imageUri));
                        return imageUri;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The partial file is deleted but its URI is still returned, so
                        // setAsWallpaper finds no file and builds no chooser unless MediaStore
                        // already holds a row for that path.
                        currentFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return imageUri;
                    }
                } else {
                    return imageUri;
                }
            }
        }
        return null;
    }

    /** Returns a file URI in the directory whose name does not clash with an existing file. */
    private static String buildUniqueFileUri(String directoryPath, String filename, String extension) {
        String filenameComplete = filename + extension;
        File file = new File(directoryPath, filenameComplete);
        // Counts upward until a free name appears, e.g. "wallpaper.jpg", then "wallpaper1.jpg",
        // then "wallpaper2.jpg".
        int version = 0;
        while (file.exists()) {
            version += 1;
            filenameComplete = filename + version + extension;
            file = new File(directoryPath, filenameComplete);
        }
        return "file://" + directoryPath + File.separator + filenameComplete;
    }

    /**
     * Sets the wallpaper right away if WRITE_EXTERNAL_STORAGE is granted. Otherwise it requests
     * the permission, first showing a rationale dialog when the system asks for one. Request code
     * 2 is matched in onRequestPermissionsResult, which resumes setAsWallpaper.
     */
    private void ensureStoragePermission() {
        // Stored in a field so that the dialog listener below requests with the same code that
        // onRequestPermissionsResult checks.
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Cancel dismisses the dialog without requesting.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery175882.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery175882.this.permissionRequestCode);
                        }
                    }
                };
                // One listener serves both buttons; its which check makes only OK request the
                // permission.
                builder.setMessage(getString(R.string.file_save_permission_request)).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.permissionRequestCode);
            return;
        }
        // Reached only when the permission is already granted, so the current page is handled at
        // once.
        setAsWallpaper(this.pager.getCurrentItem());
    }

    /**
     * Returns a chooser that wraps a SEND intent for the photo at position, or null when sharing
     * is off or the position has no asset path.
     */
    private Intent createShareIntent(int position) {
        if (this.shareEnabled) {
            Intent intent = null;
            if (this.shareEnabled) {
                intent = new Intent("android.intent.action.SEND");
                // The MIME type is always image/jpeg, whatever extension the asset file has.
                intent.setType("image/jpeg");
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    // The stream is a content URI whose path is the asset path, so the receiving
                    // app reads the image through the provider of that authority rather than
                    // through a file.
                    intent.putExtra("android.intent.extra.STREAM", Uri
                            .parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath));
                } else {
                    intent = null;
                }
            }
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * On GINGERBREAD or later, or where a chooser is supported, it exports the photo, resolves a
     * MediaStore URI and offers an ATTACH_DATA chooser; on other devices it streams the asset
     * straight into WallpaperManager.
     */
    private void setAsWallpaper(int position) {
        if (this.wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useChooser()) {
                if (this.wallpaperEnabled) {
                    String photoPath = getPhotoPath(position);
                    if (photoPath != "") {
                        Intent setWallpaperIntent = new Intent("android.intent.action.ATTACH_DATA");
                        Uri uri = null;
                        // wallpaperEnabled is true on this branch, so exportPhoto always uses the
                        // "wallpaper" file name here.
                        Uri photoFileUri = exportPhoto(position, this.wallpaperEnabled);
                        File photoFile = new File(photoFileUri.getPath());
                        String photoFilePath = photoFile.getAbsolutePath();
                        // Looks up an existing MediaStore row whose _data column equals the
                        // exported file's path.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{"_id"}, "_data=? ", new String[]{photoFilePath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // Appends the row id to the images content URI, e.g. id 42 yields the
                            // images URI followed by "/42".
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String
                                    .valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                        } else if (photoFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put("_data", photoFilePath);
                            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            // Closed on both the found and not-found paths; a null cursor simply
                            // means no row was found.
                            cursor.close();
                        }
                        if (uri != null) {
                            setWallpaperIntent.setDataAndType(uri, "image/*");
                            // The mimeType extra repeats the intent's type for handlers that read
                            // it from the extras.
                            setWallpaperIntent.putExtra("mimeType", "image/*");
                            // The grants let the app that handles the chooser result open the
                            // MediaStore URI.
                            setWallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(setWallpaperIntent,
                                    getString(R.string.set_as_chooser_title));
                            // NEW_TASK lets the chooser start as a separate task.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                                return;
                            } catch (ActivityNotFoundException e) {
                                // With no handler for ATTACH_DATA, a fallback screen is preferred
                                // when one exists; otherwise the asset is set directly.
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.showFallback(this);
                                    return;
                                }
                                try {
                                    if (photoPath != "") {
                                        try {
                                            // Set before setStream so that the WALLPAPER_CHANGED
                                            // broadcast caused by this call shows the success
                                            // toast.
                                            this.wallpaperPending = true;
                                            InputStream inputStream = getResources().getAssets()
                                                    .open(photoPath);
                                            WallpaperManager wallpaperManager = WallpaperManager
                                                    .getInstance(this);
                                            try {
                                                wallpaperManager.setStream(inputStream);
                                            } finally {
                                                // Closed in finally so the asset stream is released
                                                // even if setStream throws.
                                                inputStream.close();
                                            }
                                            getActivityTitleForAnalytics();
                                            return;
                                        } catch (IOException e2) {
                                            // Cleared on failure so that a later unrelated
                                            // wallpaper change does not show a success toast.
                                            this.wallpaperPending = false;
                                            Toast.makeText(this,
                                                    R.string.failed_to_set_wallpaper,
                                                    Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                    return;
                                } catch (NullPointerException e3) {
                                    return;
                                }
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            // Older devices without chooser support set the wallpaper directly from the asset
            String photoPath = getPhotoPath(position);
            // Streams the asset directly into WallpaperManager with no copy on external storage,
            // so this route needs no file write.
            if (photoPath != "") {
                try {
                    this.wallpaperPending = true;
                    InputStream inputStream = getResources().getAssets()
                            .open(photoPath);
                    WallpaperManager wallpaperManager = WallpaperManager
                            .getInstance(this);
                    try {
                        wallpaperManager.setStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e2) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Builds the asset path for a page, e.g. position 2 with entry "c.jpg" gives the folder prefix
     * plus "c.jpg"; a negative, out-of-range or empty entry returns "".
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources()
                .getStringArray(R.array.Gallery175882_photo_files);
        return (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position]))
                ? "Gallery175882/gallery_736323_498785_175882/" + photoFiles[position] : "";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fetches the page's fragment through instantiateItem, which also refreshes its weak
     * reference, and applies the caption state; out-of-range positions such as count during the
     * last scroll are ignored.
     */
    private void updatePhotoFragment(int position, boolean captionsVisible, boolean forceUpdate) {
        if (position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) this.pagerAdapter
                    .instantiateItem(this.pager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionVisible(captionsVisible, forceUpdate);
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int position) {
    }

    @Override
    public final void onPageScrolled(int position, float f, int offsetPixels) {
        // While dragging, both the left page and the one to its right can be on screen, so both
        // receive the current caption state.
        updatePhotoFragment(position, this.captionsVisible, false);
        updatePhotoFragment(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        this.pager.e = null;
        // Updates the newly selected page without forcing, because its state only needs to match
        // captionsVisible.
        updatePhotoFragment(position, this.captionsVisible, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Captions and wallpaper entries come from the menu resource and are removed when
            // disabled; share is added in code only when enabled.
            if (!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                // Share always sits in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        // The superclass then adds its own items and decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.captions) {
            // The current page is updated with forceUpdate true, and every other page still held
            // in fragmentRefs without forcing.
            this.captionsVisible = !this.captionsVisible;
            int currentIndex = this.pager.getCurrentItem();
            updatePhotoFragment(currentIndex, this.captionsVisible, true);
            for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                PhotoViewerFragment photoViewerFragment = null;
                WeakReference<Fragment> weakReference = this.pagerAdapter.fragmentRefs.get(i);
                if (weakReference != null) {
                    photoViewerFragment = (PhotoViewerFragment) weakReference.get();
                }
                // The current page is skipped because it was already updated with the forced call
                // above.
                if (i != currentIndex && photoViewerFragment != null) {
                    photoViewerFragment.setCaptionVisible(this.captionsVisible, false);
                }
            }
        } else if (itemId == R.id.share) {
            // Starts the chooser from createShareIntent for the page currently shown.
            startActivity(createShareIntent(this.pager.getCurrentItem()));
        } else if (itemId != R.id.set_as_wallpaper) {
            return super.onOptionsItemSelected(item);
        } else {
            // Wallpaper requests always go through the permission check first, which then calls
            // setAsWallpaper.
            ensureStoragePermission();
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentIndex = this.pager.getCurrentItem();
        // -1 means no current page, so the item is left to the superclass.
        if (currentIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids match onCreateContextMenu: 1 is wallpaper, 3 is share; group 2 is consumed
        // without any action.
        switch (item.getGroupId()) {
            case 1:
                if (!this.wallpaperEnabled) {
                    break;
                }
                ensureStoragePermission();
                break;
            case 2:
                break;
            case 3:
                if (this.shareEnabled) {
                    Intent shareIntent = createShareIntent(currentIndex);
                    // A null intent, from an empty asset path, is skipped rather than started.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        break;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the same "CaptionState" key that onSaveInstanceState writes and onCreate
            // also reads, with true as the default.
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saved after the superclass state so that a recreated activity restores the caption
            // toggle.
            outState.putBoolean("CaptionState", this.captionsVisible);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(this.wallpaperChangeReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] strArr, int[] iArr) {
        // Only request code 2 is handled here, matching permissionRequestCode; any other code goes
        // to the superclass.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, strArr, iArr);
        } else if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(this.pager.getCurrentItem());
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container onCreate used when the ad load is
        // delayed.
        AdLoader
                .loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                        AdPlacements.CONTENT);
    }
}
