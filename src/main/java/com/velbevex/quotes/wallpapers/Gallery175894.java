/*
 * Shows a fixed set of bundled asset images in a swipeable pager and lets the user toggle
 * captions, share the current image or set it as wallpaper. File names, titles and captions come
 * from three parallel string arrays; getPhotoPath and the adapter prefix file names with
 * BASE_FOLDER to form asset paths, and the adapter builds one PhotoViewerFragment per page. The
 * wallpaper path runs requestSave (storage permission), then setAsWallpaper, which copies the
 * asset to public Pictures with saveToPictures and hands a MediaStore Uri to a "set as" chooser,
 * falling back to WallpaperManager. The wallpaperSetPending flag is shared between setAsWallpaper
 * and WallpaperChangeReceiver, and caption visibility survives recreation under the "CaptionState"
 * key.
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

public class Gallery175894 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    
    /**
     * Holds the request code passed to requestPermissions; onRequestPermissionsResult matches the
     * literal 2, so the value set in requestSave must stay in step with that case.
     */
    private int permissionRequestCode;
    
    /**
     * Entry point for setting a wallpaper from either menu. If write permission is already granted
     * it calls setAsWallpaper on the current page at once; otherwise it requests the permission,
     * optionally after a rationale dialog, and the work continues in onRequestPermissionsResult
     * once the user grants it.
     */
    private final void requestSave() {
        
        // Set before any request is made so the code the system reports back is the one handled by
        // case 2.
        permissionRequestCode = 2;
        String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, storagePermission);
        
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {
                
                String permissionRationale = getString(R.string.file_save_permission_request);
                
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        
                        // Only OK starts the permission request; Cancel just dismisses the dialog,
                        // so nothing more happens until the user picks the action again.
                        switch (which) {
                            
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery175894.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                
                new AlertDialog.Builder(this)
                        .setMessage(permissionRationale)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create()
                        .show();
                
            } else {
                
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestCode);
            }
        } else {
            
            // Permission is already held, so no callback will come and the wallpaper flow must
            // start here.
            setAsWallpaper(pager.getCurrentItem());
        }
    }
    
    /**
     * Registered in onCreate for ACTION_WALLPAPER_CHANGED. It shows the success toast only while
     * wallpaperSetPending is true, which the direct WallpaperManager paths set; the chooser path
     * never sets it, so changes made through other apps produce no toast. Clearing the flag means
     * one success message per set.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        
        @Override
        public final void onReceive(Context context, Intent arg1) {
            
            if (wallpaperSetPending) {
                
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
    
    /**
     * Applies the caption state to the fragment at a position. The range check makes calls such as
     * onPageScrolled's position + 1 on the last page harmless. The fragment is obtained through
     * the adapter's instantiateItem, which returns the live fragment and also refreshes its entry
     * in fragmentRefs.
     */
    private void refreshPage(int position, boolean captionsVisible, boolean animate) {
        
        if (position >= 0 && position < adapter.getCount()) {
            
            PhotoViewerFragment visibleFragment =
                    (PhotoViewerFragment)adapter.instantiateItem(this.pager, position);
            
            if (visibleFragment != null) {
                
                visibleFragment.setCaptionVisible(captionsVisible, animate);
            }
        }
    }
    
    @Override
    protected void setContentView() {
        
        setContentView(R.layout.photo_main);
    }
    
    /**
     * Class for adapting a list of photos for display in a {@link ViewPager}.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        
        /**
         * Maps page position to a weak reference to the fragment last instantiated there, so the
         * captions toggle can reach fragments that are still alive without keeping discarded ones
         * in memory. Entries are cleared but never removed, so a key can hold an empty reference.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs;
        
        public PhotoPagerAdapter(FragmentManager fm) {
            
            super(fm);
            fragmentRefs = new HashMap<>();
        }
        
        /**
         * Builds the fragment for a page from the three string arrays, all indexed by the same
         * position; the title and caption arrays must be at least as long as photo_files, because
         * getCount uses that array's length. For example, if photo_files[0] is "a.jpg", the asset
         * path is BASE_FOLDER + "a.jpg". The current captionsVisible is passed in so new pages
         * start in the current caption state.
         */
        @Override
        public final Fragment getItem(int position) {
            
            Resources res = getResources();
            
            if (res != null) {
                
                String[] photoFiles = res.getStringArray(R.array.Gallery175894_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery175894_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery175894_photo_captions);
                
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    
                    String assetPath = BASE_FOLDER + photoFiles[position];
                    
                    return PhotoViewerFragment.newInstance(
                            assetPath, photoTitles[position], photoCaptions[position], captionsVisible, captionStore);
                }
            }
            
            return null;
        }
        
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            
            // The cast below relies on getItem producing only PhotoViewerFragment instances.
            Object fragment = super.instantiateItem(container, position);
            
            if (fragment != null) {
                
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                
                // Clears any older reference for this position before replacing it, so the map
                // points only at the newest fragment.
                WeakReference<Fragment> weakRef = fragmentRefs.get(position);
                if (weakRef != null) {
                    
                    weakRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<>(photoViewerFragment));
            }
            
            return fragment;
        }
        
        @Override
        public final void destroyItem(ViewGroup container, int position, Object fragmentObject) {
            
            super.destroyItem(container, position, fragmentObject);
            
            // Only the reference is cleared; the key stays, and the captions loop reads a null
            // fragment there and skips it.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            
            if (ref != null) {
                
                ref.clear();
            }
        }
        
        @Override
        public final int getCount() {
            
            // Read from resources on each call, so the page count always equals the photo_files
            // array length.
            return getResources().getStringArray(R.array.Gallery175894_photo_files).length;
        }
    }
    
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();
    
    @Override
    public String[] getParentClassNamesArray() {
        
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        
        return navigationHelper.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity() {
        
        return true;
    }
    
    /**
     * Converts the two unpinned detail styles into their pinned versions so the toolbar stays
     * fixed on this screen; any other style id is returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        
        int resId = super.getDetailOverridesResId();
        
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
            
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        
        return resId;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        
        return true;
    }
    
    private Uri saveToPictures(int position, boolean isWallpaper) {
        
        Uri sourceUri = null;
        String fileName = "";
        String extension = "";
        File dstFile = null;
        Uri dstUri = null;
        String assetPath = getPhotoPath(position);
    
        if (assetPath != "") {
        
            sourceUri = Uri.parse(assetPath);
            
            if (sourceUri != null) {
                
                fileName = sourceUri.getLastPathSegment();
                extension = extensionOf(fileName);
    
                if (isWallpaper) {
    
                    // Wallpaper copies are renamed "wallpaper" and keep the source extension:
                    // "x.png" becomes "wallpaper" plus extensionOf("x.png"), and an empty last
                    // segment becomes "wallpaper" with ".jpg".
                    if (fileName == null || "".equals(fileName)) {
    
                        fileName = "wallpaper";
                        extension = ".jpg";
    
                    } else {
            
                        extension = extensionOf(fileName);
                        fileName = "wallpaper";
                    }
        
                } else {
                    if (fileName == null || "".equals(fileName)) {
        
                        fileName = "image";
                        extension = ".jpg";
                    }
                }
    
                File picturesDir;
                
                // From FROYO on, the platform's public Pictures directory is used; older builds
                // assemble the same layout by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES),
                            File.separator + "Attitude Quotes Wallpapers");
                } else {
                    picturesDir = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
                }
    
                // The result of mkdirs is not checked; if the folder cannot be created, opening
                // the output stream throws and the IOException branch below handles it.
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }
                
                String dstPath = picturesDir.getAbsolutePath();
                
                if (dstPath != null) {
                    dstPath = uniqueFilePath(dstPath, fileName, extension);
                }
    
                if (dstPath != null) {
                    dstUri = Uri.parse(dstPath);
                    if (dstUri != null) {
                        dstFile = new File(dstUri.getPath());
                    }
                }
                
                if (dstFile != null) {
                    try {
                        // copy file
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), dstFile);
                        // The scan runs asynchronously, so the copy may not yet be in MediaStore
                        // when setAsWallpaper queries for it; that method therefore inserts a row
                        // itself when the lookup finds nothing.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri);
                        sendBroadcast(intent);
                        return dstUri;
                    } catch (IOException e) {
                        e.printStackTrace();
                        dstFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return dstUri;
                    }
                }
                
                return dstUri;
            }
        }
        
        return null;
    }
    
    /**
     * Builds a file URI string for a file in the given directory that does not exist yet,
     * appending a counter to the base name when needed.
     *
     * @param dirPath directory path
     * @param name base file name
     * @param ext file extension
     * @return the file URI string
     */
    private static String uniqueFilePath(String dirPath, String name, String ext) {
        int count = 0;
        String currentName = name + ext;
        File file = new File(dirPath, currentName);
        while (file.exists()) {
            count++;
            currentName = name + count + ext;
            file = new File(dirPath, currentName);
        }
        return "file://" + dirPath + File.separator + currentName;
    }
    
    /**
     * Copies AssetFileDescriptor src to destination file dst.
     * destination file is created if not yet existed.
     * @param src the asset to copy
     * @param dst the destination file
     * @throws IOException if any error occurs during copy
     */
    private static void copyAssetToFile(AssetFileDescriptor src, File dst) throws IOException {
        // Streams the asset through an 8 KiB buffer until read returns -1. Errors are printed and
        // rethrown so saveToPictures can delete the partial file, and both streams are closed in
        // finally whether or not the copy succeeds.
        InputStream in = null;
        OutputStream out = null;
        
        try {
            byte[] buf = new byte[8192];
            int len;
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));
            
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
     * Gates every share entry point: the options item, the context item and createShareIntent. It
     * is not reassigned in this class.
     */
    private boolean canShare = true;
    
    /**
     * Builds a "share using" chooser around an ACTION_SEND intent whose EXTRA_STREAM is a content
     * Uri formed from the app's provider authority plus the asset path, so receivers read the
     * image through that provider rather than from a file copy. It returns null when no asset path
     * exists for the position.
     */
    private Intent createShareIntent(int position) {
        
        Intent shareIntent = null;
        
        if (canShare) {
            
            if (canShare) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg"); // Image file
                
                String assetPath = getPhotoPath(position);
                if (assetPath != "") {
                    
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/"
                                    + assetPath));
        
                } else {
                    
                    shareIntent = null;
                }
            }
            
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        
        return null;
    }
    
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream call and reset on an
     * IOException; WallpaperChangeReceiver reads and clears it.
     */
    private boolean wallpaperSetPending = false;
    
    /**
     * Dispatches on group id, which onCreateContextMenu sets to 1 for wallpaper and 3 for share.
     * Group 2 is consumed with no action. The known groups return true even when their feature is
     * disabled, so the event does not reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
        int page = pager.getCurrentItem();
        
        if (page != -1) {
            
            switch (item.getGroupId()) {
                
                case 1: // Set as wallpaper (1)
                    
                    if (canSetWallpaper) {
                        requestSave();
                    }
                    
                    return true;
                
                case 2:
                    
                    return true;
                
                case 3: // Share image (3)
                    
                    if (canShare) {
                        Intent intent = createShareIntent(page);
                        
                        if (intent != null) {
                            
                            startActivity(intent);
                        }
                    }
                    
                    return true;
            }
        }
        
        return super.onContextItemSelected(item);
    }
    
    /**
     * On GINGERBREAD and later, or when WallpaperSupport.useChooser() is true, it saves a copy,
     * resolves it to a MediaStore content Uri and starts an ACTION_ATTACH_DATA chooser so the user
     * picks the app that sets it. If no activity can handle that, it uses WallpaperSupport's
     * fallback when there is one, otherwise it streams the asset straight into WallpaperManager.
     * Older builds without the chooser go straight to WallpaperManager.
     */
    private void setAsWallpaper(int position) {
        
        if (canSetWallpaper) {
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useChooser()) {
                
                if (canSetWallpaper) {
                    
                    String assetPath = getPhotoPath(position);
    
                    if (assetPath != "") {
        
                        // canSetWallpaper is true at this point, so the copy is saved under the
                        // "wallpaper" name.
                        Uri newImageUri = saveToPictures(position, canSetWallpaper);
                        File file = new File(newImageUri.getPath());
                        String mediaPath = file.getAbsolutePath();
        
                        Uri imageUri = null;
                        // Looks up an existing MediaStore row whose DATA column equals the copy's
                        // absolute path, for example
                        // /storage/emulated/0/Pictures/<folder>/wallpaper2.jpg.
                        Cursor cur = this.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{android.provider.MediaStore.Images.ImageColumns._ID},
                                android.provider.MediaStore.Images.ImageColumns.DATA + "=? ",
                                new String[] { mediaPath }, null);
        
                        if (cur != null && cur.moveToFirst()) {
            
                            // Builds the item's content Uri from its row id; id 42 gives
                            // EXTERNAL_CONTENT_URI with "/42" appended.
                            int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
                            imageUri = Uri.withAppendedPath(
                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        
                        } else if (file.exists()) {
            
                            // No row yet, because the scan has not finished, so one is inserted
                            // for the path; this happens only when the copy actually exists.
                            ContentValues values = new ContentValues();
                            values.put(android.provider.MediaStore.Images.Media.DATA, mediaPath);
                            imageUri = getContentResolver().insert(
                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
        
                        if (cur != null) {
                            cur.close();
                        }
        
                        if (imageUri != null) {
                        
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(imageUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The grant flags let the chosen app open the content Uri.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    
                            Intent intentChooser = Intent.createChooser(intent,
                                    getString(R.string.set_as_chooser_title));
                            // Starts the chooser in a new task.
                            intentChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
                            getActivityTitleForAnalytics();
        
                            try {
                                startActivity(intentChooser);
                                return;
            
                            } catch (ActivityNotFoundException e) {
            
                                if(WallpaperSupport.hasFallback()) {
                
                                    WallpaperSupport.showFallback(this);
                                    return;
                                }
            
                                try {
                
                                    if (assetPath != "") {
                    
                                        try {
                                            
                                            // Set before setStream so the WALLPAPER_CHANGED
                                            // broadcast that follows finds the flag and shows the
                                            // success toast.
                                            wallpaperSetPending = true;
                                            InputStream stream = getResources().getAssets().open(assetPath);
                                            try {
                                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                                wallpaperManager.setStream(stream);
                                            } finally {
                                                // Closed in finally so the asset stream is released
                                                // even when setStream throws.
                                                stream.close();
                                            }
                    
                                            getActivityTitleForAnalytics();
                    
                                            return;
                                            
                                        } catch (IOException exIo) {
                
                                            // Reset so a later wallpaper change made elsewhere
                                            // does not show a false success toast.
                                            wallpaperSetPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                
                                } catch (NullPointerException e2) {
                                    // ignored, nothing to set
                                }
            
                                return;
                            }
                            
                        }
                        
                    }
                }
                
            } else {
                // Pre-GINGERBREAD path without a chooser: the asset is decoded straight into the
                // wallpaper, with no copy in Pictures.
                try {
                    String assetPath = getPhotoPath(position);
    
                    if (assetPath != "") {
    
                        wallpaperSetPending = true;
                        InputStream stream = getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                            wallpaperManager.setStream(stream);
                        } finally {
                            stream.close();
                        }
    
                        getActivityTitleForAnalytics();
                    }
                } catch (IOException ex) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    int pendingIndex = -1;
    
    /**
     * Restores caption state and gets the CaptionStore before creating the adapter, because
     * getItem passes both to every new fragment. The wallpaper receiver is registered here and
     * unregistered in onDestroy, so the two must stay paired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Gallery175894_activity_title);
        
        if (savedInstanceState != null) {
            
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
            
        } else {
            
            captionsVisible = captionsByDefault;
        }
        
        captionStore = CaptionStore.getInstance(this);
        
        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);
        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16 dp page gap to pixels for the current density; at density 2.0 this gives
        // 32 px.
        pager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        pager.setAdapter(adapter);
        // Page callbacks let this activity keep captions in step while the user swipes.
        pager.setOnPageChangeListener(this);
        
        // Jumps to the page given by the "index_position" extra; when the extra is missing, or
        // extras are null, the -1 default leaves the pager on page 0.
        if (hasIndexExtra) {
            
            Bundle extras = getIntent().getExtras();
            int selectedIndex = extras != null ? extras.getInt("index_position", -1) : -1;
            
            if (selectedIndex != -1) {
                
                pager.setCurrentItem(selectedIndex, false);
            }
        }
        
        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdPlacements.CONTENT);
    }
    
    @Override
    public void onDelayedAdLoad() {
        
        super.onDelayedAdLoad();
        
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdPlacements.CONTENT);
    }
    
    @Override
    public void onDestroy() {
        
        super.onDestroy();
        
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }
    
    /**
     * Hides the captions item when captions are off by default and the wallpaper item when
     * wallpapers are disabled, then adds a share action that always shows in the toolbar with a
     * share icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        
        if (menu != null) {
            
            if (!captionsByDefault) {
                
                menu.removeItem(R.id.captions);
            }
            
            if (!canSetWallpaper) {
                
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        
        if (canShare) {
            
            MenuItem share = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            
            if (share != null) {
                
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (share != null) {
                    
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Group ids 1 and 3 set here are the keys onContextItemSelected switches on, so any change
     * must be made in both places.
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
    
    @Override
    protected String getActivityTitleForAnalytics() {
        
        return this.getString(R.string.Gallery175894_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        
        return "Photo";
    }
    
    /**
     * Initial caption visibility for a fresh launch; it also decides whether the captions menu
     * item is shown.
     */
    private boolean captionsByDefault = true;
    
    private boolean captionsVisible = captionsByDefault;
    private CaptionStore captionStore = null;
    
    /**
     * Evaluated once when the instance is created; false removes the wallpaper items from both
     * menus and makes setAsWallpaper do nothing.
     */
    private boolean canSetWallpaper = !DeviceCapabilities.isWallpaperDisabled();
    
    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    
    /**
     * Reads the same "CaptionState" key that onSaveInstanceState writes, with true as the default
     * when the key is absent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        
        if (savedInstanceState != null) {
            
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        
        super.onSaveInstanceState(outState);
        
        if (outState != null) {
            
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }
    
    private boolean hasIndexExtra = false;
    /**
     * Asset folder prefix for every page; getPhotoPath, getItem and the share Uri all depend on
     * it.
     */
    private String BASE_FOLDER = "Gallery175894/gallery_736323_498785_175894/";
    
    /**
     * The captions toggle flips the shared flag, animates the change on the current page through
     * refreshPage, then updates every other live fragment through fragmentRefs without animation.
     * The current page is skipped in the loop so it is not set twice.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
            
            case R.id.captions:
                captionsVisible = !captionsVisible;
                int currentItem = pager.getCurrentItem();
                refreshPage(currentItem, captionsVisible, true);
                
                for (int i = 0; i < adapter.getCount(); i++) {
                    
                    Fragment fragment = null;
                    WeakReference<Fragment> fragmentRef = adapter.fragmentRefs.get(i);
                    
                    if (fragmentRef != null) {
                        
                        fragment = fragmentRef.get();
                    }
                    
                    PhotoViewerFragment visibleFragment = (PhotoViewerFragment) fragment;
                    
                    if (i != currentItem && visibleFragment != null) {
                        
                        visibleFragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
            
            case R.id.set_as_wallpaper:
                
                requestSave();
                
                return true;
            
            case R.id.share:
                
                startActivity(createShareIntent(this.pager.getCurrentItem()));
                return true;
            
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Returns BASE_FOLDER plus the file name, or "" when the position is out of range or the entry
     * is blank; for a three-entry array, position 3 gives "". Callers treat "" as "no image".
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery175894_photo_files);
        if (position >= 0 && position < photoFiles.length) {
            if (!"".equals(photoFiles[position])) {
                return BASE_FOLDER + photoFiles[position];
            }
        }
    
        return "";
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public final void onPageScrollStateChanged(int position) {
        
        // No action
    }
    
    /**
     * Updates both the page being left and the one sliding in, so a page never appears mid-swipe
     * with stale caption state; refreshPage ignores position + 1 past the last page.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        
        refreshPage(position, captionsVisible, false);
        refreshPage(position + 1, captionsVisible, false);
    }
    
    @Override
    public final void onPageSelected(int position) {
        
        pager.e = null;
        
        // Applies caption state to the newly settled page.
        refreshPage(position, captionsVisible, false);
    }
    
    /**
     * Case 2 matches the code set in requestSave. The wallpaper flow continues only when the first
     * result is a grant; an empty result array, which comes from an interrupted request, does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // check whether granted request was granted or not
        
        switch (requestCode) {
            
            case 2:
                
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    
                    // Uses the page current at callback time, which can differ from the page shown
                    // when the permission dialog opened.
                    setAsWallpaper(this.pager.getCurrentItem());
                }
                
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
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
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
}
