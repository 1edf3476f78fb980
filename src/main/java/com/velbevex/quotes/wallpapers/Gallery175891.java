/*
 * Shows a fixed set of bundled asset photos in a swipeable pager, with one PhotoViewerFragment per
 * page built from three parallel string arrays (files, titles, captions) indexed by position. The
 * current photo can be shared through a content-provider URI. It can also be set as wallpaper:
 * once storage-write permission is granted, the asset is copied into a Pictures subfolder,
 * registered with MediaStore and handed to the system "set as" chooser, with a direct
 * WallpaperManager stream as the fallback. A caption-visibility flag survives instance state and
 * is pushed to live fragments, which the adapter tracks through weak references. A
 * wallpaper-changed receiver is registered in onCreate and unregistered in onDestroy, and it
 * toasts success only while wallpaperUpdatePending is set.
 */
package com.velbevex.quotes.wallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
 * Listens to its own pager's page changes so that caption visibility stays in step on every page
 * that is on screen while swiping.
 */
public class Gallery175891 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Static, so one helper serves every instance; here it is used only to decide whether the
     * parent screen can be reached.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();
    int selectedPosition = -1;
    /**
     * While this stays false, onCreate ignores any index_position extra and the pager opens on its
     * first page.
     */
    private boolean openAtIndex = false;
    /**
     * Evaluated once when the activity is constructed; it gates the context-menu item, the
     * options-menu item and setAsWallpaper itself.
     */
    private boolean canSetWallpaper = !com.velbevex.quotes.wallpapers.DeviceCapabilities.isWallpaperDisabled();
    /**
     * Gates both share menu entries and createShareIntent, which returns null when this is false.
     */
    private boolean canShare = true;
    /**
     * When false, onCreateOptionsMenu removes the captions toggle; it also seeds the initial value
     * of captionsVisible below.
     */
    private boolean captionsEnabled = true;
    /**
     * Final so that the same instance registered in onCreate is the one unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream call and cleared on failure or
     * once the receiver has shown its success toast.
     */
    private boolean wallpaperUpdatePending = false;
    /**
     * Seeded from captionsEnabled at construction, then overwritten from the "CaptionState" key in
     * saved state.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Stays null until onCreate fetches it; every fragment built by getItem receives this
     * instance, so it must be set before the adapter is attached.
     */
    private CaptionStore captionStore = null;
    @Override
    protected String getActivityTypeForAnalytics() { return "Photo"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Gallery175891_activity_title); }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean isDetailActivity() { return true; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery175891_activity_title);
        if (savedInstanceState != null) {
            // Defaults to true when the bundle lacks the key, so captions show unless they were
            // explicitly hidden.
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        this.captionStore = CaptionStore.getInstance(this);
        IntentFilter setWallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // This registration is paired with the unregisterReceiver call in onDestroy; without that
        // pairing the receiver would outlive the activity.
        registerReceiver(wallpaperChangedReceiver, setWallpaperFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = ((PhotoViewPager) findViewById(R.id.pager));
        // Converts 16dp to pixels for the current screen; for example, a density of 2.0 gives
        // 32px, and the int cast truncates any fraction.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        if (this.openAtIndex) {
            int startPosition = -1;
            Bundle intentParams = getIntent().getExtras();
            // -1 stands for "no extra supplied"; in that case the pager is left on its default
            // first page.
            if (intentParams != null) { startPosition = intentParams.getInt("index_position", -1); }
            // Passing false jumps straight to the page without a smooth-scroll animation.
            if (startPosition != -1) { pager.setCurrentItem(startPosition, false); }
        }
        // Requests the content-placement ad into the layout slot; onDelayedAdLoad repeats the same
        // call later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }
    @Override
    protected void onResume() { super.onResume(); }
    @Override
    protected void onPause() { super.onPause(); }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Written under the same key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", this.captionsVisible);
        }
    }
    @Override
    protected void onStart() { super.onStart(); }
    @Override
    protected void onStop() { super.onStop(); }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperChangedReceiver);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The flag is read before super runs, with the same true default that onCreate uses.
        if (savedInstanceState != null) { this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true); }
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected int getDetailOverridesResId() {
        // Swaps the two unpinned detail styles for their pinned counterparts, so UnpinnedNoImage
        // becomes PinnedNoImage; any other style id is returned unchanged.
        int styleId = super.getDetailOverridesResId();
        if (styleId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) return R.style.DetailOverrides_PinnedWithBackgroundImage;
        if (styleId == R.style.DetailOverrides_UnpinnedNoImage) return R.style.DetailOverrides_PinnedNoImage;
        return styleId;
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Every item has item id 0, so the selection handler tells them apart by group id: 1 for
        // wallpaper and 3 for share.
        if (canSetWallpaper) { menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper); }
        if (canShare) { menu.add(3, 0, 0, R.string.photo_context_menu_share); }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int selected = pager.getCurrentItem();
        if (selected != -1)
        {
            // Group ids match those added in onCreateContextMenu; group 2 adds no item here and is
            // consumed as a no-op.
            switch (item.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        this.requestStoragePermissionAndSet();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (canShare) {
                        Intent intent = createShareIntent(selected);
                        if (intent != null) { startActivity(intent); }
                    }
                    break;
                default:
                    // Groups this screen does not own are left to the superclass.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu contains the captions and wallpaper items, which are removed below
        // when their features are off.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null)
        {
            if (!captionsEnabled) { menu.removeItem(R.id.captions); }
            if (!canSetWallpaper) { menu.removeItem(R.id.set_as_wallpaper); }
        }
        if (canShare) {
            // The share item is added in code with id R.id.share, which is the id that
            // onOptionsItemSelected matches.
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
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;
            case R.id.set_as_wallpaper:
                requestStoragePermissionAndSet();
                return true;
            case R.id.captions:
                // The toggle flips the flag first; the current page then animates its change,
                // while the other live pages switch instantly.
                this.captionsVisible = !this.captionsVisible;
                int position = pager.getCurrentItem();
                this.applyCaptionState(position, this.captionsVisible, true);
                // Only update fragments that are already alive; do not create new ones
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment fragment = null;
                    // fragmentRefs holds only positions the adapter has instantiated; a destroyed
                    // or collected fragment yields null here and is skipped.
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
                    if (fragmentRef != null) { fragment = fragmentRef.get(); }
                    PhotoViewerFragment pvf = (PhotoViewerFragment) fragment;
                    // The current position is skipped because applyCaptionState has already
                    // updated it with animation.
                    if ((i != position) && (pvf != null)) { pvf.setCaptionVisible(this.captionsVisible, false); }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * instantiateItem returns the fragment already attached at that position, or builds one
     * through getItem. The range check drops positions such as i+1 on the last page: with 10
     * photos, scrolling on page 9 asks for 10, which is ignored.
     */
    private void applyCaptionState(int position, boolean visible, boolean animate) {
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            PhotoViewerFragment pvf = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (pvf != null) { pvf.setCaptionVisible(visible, animate); }
        }
    }
    /**
     * Holds the request code for both permission-request paths; onRequestPermissionsResult acts
     * only on the value 2.
     */
    private int permissionRequestCode;
    private void requestStoragePermissionAndSet() {
        // Request code 2 must match case 2 in onRequestPermissionsResult. Both request paths pass
        // this field.
        permissionRequestCode = 2;
        // If permission is already granted, the wallpaper is set immediately with no prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) { setAsWallpaper(pager.getCurrentItem()); }
        else {
            // When the platform says to explain the request, a dialog asks first; OK launches the
            // request and Cancel does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String question = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {switch (which) {case DialogInterface.BUTTON_POSITIVE: ActivityCompat.requestPermissions(Gallery175891.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode); break; case DialogInterface.BUTTON_NEGATIVE: break;}}
                };
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
            } else { ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode); }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2 triggers the wallpaper; other codes go to the superclass.
        switch (requestCode) {
            case 2:
                // An empty grantResults array means the request was interrupted, so nothing
                // happens. The page used is whichever one is current when the result arrives.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) { this.setAsWallpaper(pager.getCurrentItem()); }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Copies in 8192-byte chunks until read returns -1. Both streams are closed in the finally
     * block, and closing the buffered output also flushes it. Any IOException is logged and
     * rethrown, so exportWallpaperFile can show its failure toast.
     */
    private static void copyAssetToFile(AssetFileDescriptor file, File destinationFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(file.createInputStream());
            outStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
            int read = 0;
            while ((read = inputStream.read(buffer)) != -1) { outStream.write(buffer, 0, read); }
        } catch (IOException e) { e.printStackTrace(); throw e; }
        finally {
            try {
                if (inputStream != null) { inputStream.close(); }
                if (outStream != null) { outStream.close(); }
            } catch (IOException e) { e.printStackTrace(); throw e; }
        }
    }
    private Uri exportWallpaperFile(int position, boolean wallpaperUse) {
        String assetPath = getPhotoPath(position);
        File destinationFile = null;
        if (assetPath != "") {
            Uri imageUri = Uri.parse(assetPath);
            if (imageUri != null) {
                String imageName = imageUri.getLastPathSegment();
                String extension = extensionOf(imageName);
                if (wallpaperUse) {
                    if ((imageName != null) && (!"".equals(imageName))) {
                        extension = extensionOf(imageName);
                        imageName = "wallpaper";
                    } else { imageName = "wallpaper"; extension = ".jpg"; }
                } else {
                    // Outside wallpaper use the original asset name is kept, falling back to image
                    // plus .jpg only when the URI has no last segment.
                    if ((imageName == null) || ("".equals(imageName))) { imageName = "image"; extension = ".jpg"; }
                }
                String path = null;
                File directory = null;
                // API 8 and later use the public Pictures directory; older devices build the same
                // Pictures subpath by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers"); }
                else { directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers"); }
                if (!directory.exists()) { directory.mkdirs(); }
                path = directory.getAbsolutePath();
                // Picks a name that does not yet exist, so earlier exports are never overwritten.
                if (path != null) { path = buildUniqueFilePath(path, imageName, extension); }
                Uri toUri = null;
                if (path != null) { toUri = Uri.parse(path); if (toUri != null) { destinationFile = new File(toUri.getPath()); } }
                if (destinationFile != null) {
                    try {
                        AssetFileDescriptor assetFile = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(assetFile, destinationFile);
                        // Asks the media scanner to index the new copy so that it appears in
                        // gallery apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, toUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return null;
                    }
                }
                return toUri;
            }
        }
        return null;
    }
    /**
     * Shares the asset in place with no copy: the stream extra points at the app's file asset
     * provider followed by the asset path, so the receiving app reads it through that provider.
     * The result is wrapped in a chooser, or is null when sharing is off or the position has no
     * photo.
     */
    private Intent createShareIntent(int position) {
        if (canShare) {
            Intent shareIntent = null;
            if (canShare) {
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("image/jpeg");
                String assetPath = getPhotoPath(position);
                if (assetPath != "") { shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath)); }
                else { shareIntent = null; }
            }
            if (shareIntent != null) { return Intent.createChooser(shareIntent, getString(R.string.share_using)); }
        }
        return null;
    }
    private static String buildUniqueFilePath(String directory, String filename, String extension)
    {
        int seq = 0;
        String currentName = filename + extension;
        File file = new File(directory, currentName);
        while(file.exists()) {
            ++seq;
            currentName = (filename + seq) + extension;
            file = new File(directory, currentName);
        }
        return "file://" + directory + File.separator + currentName;
    }
    /**
     * Returns an empty string for an out-of-range position or an empty array entry. The folder
     * prefix must match the one used in getItem so that sharing, export and display all read the
     * same asset.
     */
    private String getPhotoPath(int position) {
        String path = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery175891_photo_files);
        if ((position >= 0) && (position < photoFiles.length)) {
            String photoFile = photoFiles[position];
            if (!"".equals(photoFile)) { path = "Gallery175891/gallery_736323_498785_175891/" + photoFile; }
        }
        return path;
    }
    /**
     * On GINGERBREAD and later, or whenever WallpaperSupport.useChooser is true, the photo is
     * exported and sent to the system "set as" chooser, and the method returns. Otherwise the
     * asset stream is set directly through WallpaperManager.
     */
    private void setAsWallpaper(int position) {
        if (canSetWallpaper) {

            // Use the system "set as" chooser where possible, otherwise set the wallpaper stream directly
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (WallpaperSupport.useChooser())) {
                if (canSetWallpaper) {
                    String source = getPhotoPath(position);
                    if (source != "") {
                        // canSetWallpaper is true on this path, so the export uses the "wallpaper"
                        // base name.
                        Uri imageUri = exportWallpaperFile(position, canSetWallpaper);
                        if (imageUri == null) { return; }
                        File imageFile = new File(imageUri.getPath());
                        final String imagePath = imageFile.getAbsolutePath();
                        final ContentResolver resolver = getContentResolver();
                        final Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{imagePath}, null);
                        Uri uri = null;
                        if (cursor != null && cursor.moveToFirst()) {
                            final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (imageFile.exists()) {
                            final ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, imagePath);
                            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        // The cursor is closed whichever branch produced the URI.
                        if (cursor != null) { cursor.close(); }

                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Grants the chosen app read and write access to the MediaStore URI
                            // for this request.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            String title = getString(R.string.set_as_chooser_title);
                            Intent chooser = Intent.createChooser(intent, title);
                            // NEW_TASK lets the chooser start as its own task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException anfe) {
                                // When no activity can handle the chooser, the fallback screen
                                // from WallpaperSupport is preferred if one exists; otherwise the
                                // code falls through to setting the stream directly.
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.showFallback(this);
                                    return;
                                }
                                try {
                                    if (source != "") {
                                        try {
                                            // Set before setStream so that the wallpaper-changed
                                            // broadcast that follows finds it true and shows the
                                            // success toast.
                                            wallpaperUpdatePending = true;
                                            InputStream inputStream = getResources().getAssets().open(source);
                                            try {
                                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                                wallpaperManager.setStream(inputStream);
                                            } finally {
                                                inputStream.close();
                                            }
                                            getActivityTitleForAnalytics();
                                        } catch (IOException e) {
                                            // Cleared on failure so that a later change made
                                            // elsewhere does not trigger a false success toast.
                                            wallpaperUpdatePending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException innerNPE) {
                                }
                            }
                        }
                    }
                }
                return;
            }
            // On devices that do not use the chooser, the asset is streamed straight to
            // WallpaperManager.
            String source = getPhotoPath(position);
            if (source != "") {
                try {
                    // Flag handling matches the chooser fallback above: it is set before the
                    // stream call and cleared if the call fails.
                    wallpaperUpdatePending = true;
                    InputStream inputStream = getResources().getAssets().open(source);
                    try {
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperUpdatePending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Builds and destroys fragments as pages move in and out of range, and fragmentRefs keeps weak
     * handles to the live ones. The activity can therefore update captions without keeping
     * destroyed pages in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = (new HashMap());
        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
        @Override
        public int getCount() { return getResources().getStringArray(R.array.Gallery175891_photo_files).length; }
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery175891_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery175891_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery175891_photo_captions);
                if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
                    String photoFile = photoFiles[position];
                    String photoTitle = photoTitles[position];
                    String photoCaption = photoCaptions[position];
                    String assetPath = "Gallery175891/gallery_736323_498785_175891/" + photoFile;
                    fragment = PhotoViewerFragment.newInstance(assetPath, photoTitle, photoCaption, captionsVisible, captionStore);
                }
            }
            return fragment;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clears the weak reference but leaves the map entry in place, so a later lookup for
            // this position yields null from get().
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
            if (fragmentRef != null) { fragmentRef.clear(); }
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either the existing fragment for the position or a new one from
            // getItem; any older handle is cleared and replaced, so the map always points at the
            // current instance.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment pvf = (PhotoViewerFragment) obj;
                WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
                if (fragmentRef != null) { fragmentRef.clear(); }
                WeakReference<Fragment> newRef = new WeakReference<Fragment>(pvf);
                this.fragmentRefs.put(position, newRef);
            }
            return obj;
        }
    }
    @Override
    public void onPageScrollStateChanged(int i) { }
    @Override
    public void onPageScrolled(int i, float v, int offsetPixels) {
        // While dragging, pages i and i+1 can both be on screen, so both receive the current
        // caption state without animation.
        this.applyCaptionState(i, this.captionsVisible, false);
        this.applyCaptionState(i+1, this.captionsVisible, false);
    }
    @Override
    public void onPageSelected(int i) {
        this.pager.e = null;
        // The settled page is synced once more without animation, which covers jumps made without
        // a scroll.
        this.applyCaptionState(i, this.captionsVisible, false);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onDelayedAdLoad() { super.onDelayedAdLoad(); AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT); }
    /**
     * Reacts to every system wallpaper change, but only toasts while wallpaperUpdatePending is
     * set, then clears it so that one success is reported once.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() { }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only report success for wallpaper changes started from this screen
            if (wallpaperUpdatePending) { Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show(); wallpaperUpdatePending = false; }
        }
    }

}
