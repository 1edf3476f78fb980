/*
 * Shows a swipeable gallery of photos bundled as app assets, with each page's file, title and
 * caption taken from parallel string-array resources. The pager adapter builds one viewer fragment
 * per index and keeps weak references to the fragments it has created, so a caption toggle can
 * reach every live page. The caption flag survives recreation through the saved-instance bundle.
 * Setting a wallpaper first passes a storage-permission check, then copies the asset to a public
 * pictures folder, registers it with the media store and offers it through a chooser, falling back
 * to streaming the asset straight into WallpaperManager. A receiver registered in onCreate and
 * unregistered in onDestroy shows a success toast only after one of those direct wallpaper writes.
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
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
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

public class Gallery175854 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance of this activity shares one helper; it is used here only to decide
     * whether the parent screen is reachable.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager photoPager;

    /**
     * Held in a final field so that onDestroy unregisters the same object that onCreate
     * registered; unregistering a different instance would throw.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

    int lastSelectedPage = -1;

    /**
     * Set to 2 in ensureStoragePermission; it must match the case 2 handled in
     * onRequestPermissionsResult, or a granted permission would never lead to setAsWallpaper.
     */
    private int permissionRequestCode;

    /**
     * Stays false unless changed here, and onCreate reads the "index_position" extra only when it
     * is true.
     */
    private boolean hasStartIndex = false;
    /**
     * Evaluated once when the activity object is built, and never changed afterwards.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    /**
     * Raised just before each direct WallpaperManager write and cleared by the receiver or by the
     * write's failure handler. Wallpaper changes made through a chooser app therefore produce no
     * toast from this activity.
     */
    private boolean wallpaperSetPending = false;
    private boolean shareEnabled = true;
    private boolean captionsDefault = true;
    /**
     * Starts from captionsDefault and is overwritten from saved state in onCreate and
     * onRestoreInstanceState.
     */
    private boolean captionsShown = captionsDefault;

    /**
     * Filled in onCreate and handed to every fragment that getItem creates; pages built before
     * that would receive null.
     */
    private CaptionStore captionStore = null;

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Refreshes both the page being left and the page sliding in, so the incoming page already
        // matches the current caption setting. At the last page, position + 1 is out of range and
        // refreshPage ignores it.
        refreshPage(position, captionsShown, false);
        refreshPage(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageSelected(int position) {
        this.photoPager.e = null;

        // Applies the current caption setting without animation, creating the fragment through the
        // adapter first if it does not exist yet.
        refreshPage(position, captionsShown, false);
    }

    /**
     * Page count and content come from resource arrays. fragmentRefs maps each position to the
     * most recently instantiated fragment so that onOptionsItemSelected can reach pages already
     * built.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references keep the map from holding destroyed fragments alive. Entries are cleared
         * but never removed, so a lookup can return a reference whose get() is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // Clears the reference after the base class has destroyed the fragment; the key stays
            // in the map.
            WeakReference<Fragment> fragmentWeakRef = fragmentRefs.get(position);

            if (fragmentWeakRef != null) {
                fragmentWeakRef.clear();
            }
        }

        @Override
        public int getCount() {
            // The files array alone fixes the page count. getItem indexes titles and captions with
            // the same position, so those arrays must be at least as long.
            return getResources().getStringArray(R.array.Gallery175854_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery175854_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery175854_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery175854_photo_captions);

                if (files != null && titles != null && captions != null) {
                    // This asset prefix must match the one in getPhotoPath, because wallpaper and
                    // share look up the same file by index.
                    return PhotoViewerFragment.newInstance(
                            "Gallery175854/gallery_736323_498785_175854/" + files[position],
                            titles[position],
                            captions[position],
                            captionsShown,
                            captionStore);
                }
            }
            // Reached only when resources or an array is unavailable; the pager then receives no
            // fragment for this position.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment already held by the FragmentManager for this
            // position if one exists, and only otherwise calls getItem.
            Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                // The cast assumes that getItem always produces a PhotoViewerFragment, which is
                // the only type it creates.
                PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
                WeakReference<Fragment> fragmentWeakRef = fragmentRefs.get(position);

                if (fragmentWeakRef != null) {
                    fragmentWeakRef.clear();
                }

                // Replaces any earlier reference for this position, so the map always points at
                // the fragment the pager is currently showing there.
                fragmentRefs.put(position, new WeakReference<Fragment>(photoFragment));
            }
            return fragment;
        }
    }

    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wallpaper-changed broadcasts can come from any app. The pending flag limits the
            // toast to changes this activity just requested directly.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175854_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps the two unpinned detail styles for their pinned counterparts and passes any other
        // style through unchanged.
        int resId = super.getDetailOverridesResId();

        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            return R.style.DetailOverrides_PinnedWithBackgroundImage;

        if (resId == R.style.DetailOverrides_UnpinnedNoImage)
            return R.style.DetailOverrides_PinnedNoImage;

        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids 1 and 3 match the items added in onCreateContextMenu; any other group is
        // passed to the superclass.
        int currentIndex = photoPager.getCurrentItem();

        if (currentIndex != GridView.INVALID_POSITION) {
            int idGroup = item.getGroupId();

            switch (idGroup) {

                // Wallpaper group
                case 1:
                    if (wallpaperEnabled) {
                        // The wallpaper is not set here. ensureStoragePermission calls
                        // setAsWallpaper at once if the permission is held, or later from
                        // onRequestPermissionsResult.
                        ensureStoragePermission();
                    }
                    break;

                case 2:
                    break;

                // Share group
                case 3:
                    if (shareEnabled) {
                        // createShareIntent returns null when the current index has no file, so
                        // nothing is started in that case.
                        Intent shareIntent = createShareIntent(currentIndex);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery175854_activity_title);

        // A saved bundle that lacks the key yields true, whatever captionsDefault is.
        captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;

        captionStore = CaptionStore.getInstance(this);

        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; the receiver stays active while the
        // activity is in the background.
        registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        photoPager = (PhotoViewPager)findViewById(R.id.pager);
        // Converts a 16 dp gap between pages to pixels; at a density of 2.0 this gives a 32 px
        // margin.
        photoPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

        photoPager.setAdapter(pagerAdapter);

        // Set after the adapter so that scroll and selection callbacks always find pagerAdapter
        // non-null in refreshPage.
        photoPager.setOnPageChangeListener(this);

        if (hasStartIndex) {
            Bundle extras = getIntent().getExtras();
            // -1 marks a missing extra, and the pager then stays on page 0.
            int startIndex = extras != null ? extras.getInt("index_position", -1) : -1;
            if (startIndex != -1) {
                photoPager.setCurrentItem(startIndex, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // The first argument is the group id that onContextItemSelected switches on; the item
            // ids are all 0 and are not used.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        // The menu is inflated first and then trimmed, so removeItem only touches items that the
        // inflated resource defines.
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // The captions item stays whenever captions are on by default, which is the case for
            // captionsDefault as it is initialised here.
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // Share is added in code after inflation and always shown in the action bar with its
            // icon.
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

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs for every destroy, matching the unconditional register in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.captions:
                // The current page is refreshed with animation; the loop below updates the other
                // created pages without it.
                captionsShown = !captionsShown;

                int index = photoPager.getCurrentItem();
                refreshPage(index, captionsShown, true);

                // Refresh all already created pages except for the current one
                for (int k = 0; k < pagerAdapter.getCount(); ++k) {
                    Fragment cached = null;
                    WeakReference<Fragment> fragmentWeakRef = pagerAdapter.fragmentRefs.get(k);
                    if (fragmentWeakRef != null) {
                        cached = fragmentWeakRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment)cached;
                    if (k == index || fragment == null) {
                        continue;
                    }
                    fragment.setCaptionVisible(captionsShown, false);
                }
                return true;

            case R.id.set_as_wallpaper:
                // Same path as the context-menu wallpaper item: permission first, then
                // setAsWallpaper.
                ensureStoragePermission();
                return true;

            case R.id.share:
                // The share target is the page showing at the moment the item is tapped.
                Intent shareIntent = createShareIntent(photoPager.getCurrentItem());
                startActivity(shareIntent);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches permissionRequestCode. The wallpaper comes from the page current when the
            // result arrives, which may differ from the page current at request time.
            case 2:
                // An empty result array, as when the request is interrupted, leaves the wallpaper
                // unset.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(photoPager.getCurrentItem());
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same key and the same default of true as onCreate.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {


        super.onResume();

    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // The key "CaptionState" must match the reads in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsShown);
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

    private Uri saveToGallery(int index, boolean toWallpapers) {
        Uri result = null;

        String photoPath = getPhotoPath(index);

        if (photoPath != "") {
            // Strategy:
            // 1. Get all parameters from URI of the photo
            // 2. Get external gallery path
            // 2.1 Create gallery if necessary
            // 3. Get file contents from AssetManager
            // 4. Write data to the file

            Uri photoUri = Uri.parse(photoPath);
            if (photoUri != null) {
                String fileName = photoUri.getLastPathSegment();
                String fileExt = extensionOf(fileName);

                if (toWallpapers) {
                    // An empty or missing name falls back to the ".jpg" extension in both modes.
                    if (fileName != null && !"".equals(fileName)) {
                        fileExt = extensionOf(fileName);
                        fileName = "wallpaper";

                    } else {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    }

                } else {
                    // save as standard image (with original filename)

                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExt = ".jpg";
                    }
                }

                File galleryDirectory;

                // Below API level 8 the public pictures directory call is unavailable, so the path
                // is built by hand under the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    galleryDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");

                } else {
                    galleryDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
                }

                if (!galleryDirectory.exists()) {
                    // If the folder cannot be created, the FileOutputStream in
                    // copyDescriptorToFile throws, and this method returns null through the catch
                    // below.
                    galleryDirectory.mkdirs();
                }

                String galleryPath = galleryDirectory.getAbsolutePath();
                if (galleryPath != null) {
                    galleryPath = uniqueFilePath(galleryPath, fileName, fileExt);
                }

                File file = null;
                if (galleryPath != null) {
                    result = Uri.parse(galleryPath);
                    if (result != null) {
                        file = new File(result.getPath());
                    }
                }

                if (file != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the APK; a
                        // compressed asset makes it throw an IOException, which is caught below
                        // and makes this method return null.
                        AssetFileDescriptor assetFd = getResources().getAssets().openFd(photoPath);
                        copyDescriptorToFile(assetFd, file);

                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = null;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Picks the first name that does not yet exist by trying baseName + extension, then baseName1,
     * baseName2 and so on. For example, if wallpaper.jpg and wallpaper1.jpg exist, it returns the
     * path ending in wallpaper2.jpg.
     */
    private static String uniqueFilePath(String directoryPath, String baseName, String extension) {

        String fileName = baseName + extension;
        int fileNameGen = 0;

        File file = new File(directoryPath, fileName);

        while (file.exists()) {
            fileName = baseName + (++fileNameGen) + extension;
            file = new File(directoryPath, fileName);
        }

        return "file://" + directoryPath + File.separator + fileName;
    }

    /**
     * Has two routes. From API level 9, or when WallpaperSupport.useChooser() allows it, the photo
     * is copied out, resolved to a media store URI and offered to other apps. Otherwise the asset
     * stream is written straight to WallpaperManager.
     */
    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {
            Intent wallpaperIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useChooser()) {
                if (wallpaperEnabled) {

                    String photoPath = getPhotoPath(index);

                    if (photoPath != "") {

                        // wallpaperEnabled is true inside this branch, so the copy is always saved
                        // under the "wallpaper" name.
                        Uri galleryImageUri = saveToGallery(index, wallpaperEnabled);
                        if (galleryImageUri == null) {
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            return;
                        }

                        File imageFile = new File(galleryImageUri.getPath());
                        String imagePath = imageFile.getAbsolutePath();

                        String[] projection = new String[] { MediaStore.Images.Media._ID };

                        // Looks up an existing media store row by absolute file path, so a file
                        // the scanner has already indexed reuses its id.
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                MediaStore.Images.ImageColumns.DATA + "=? ",
                                new String[] {imagePath}, null);

                        Uri imageUri = null;
                        if (cursor != null && cursor.moveToFirst()) {
                            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);

                            int id = cursor.getInt(idIndex);

                            /* Gallery image URI */
                            imageUri = Uri.withAppendedPath(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

                        } else if (imageFile.exists()) {
                            /* Fresh data to be inserted */
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, imagePath);

                            // Insert it into the database
                            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        // Closed on every branch once the id has been read or the insert done.
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (imageUri != null) {
                            wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            wallpaperIntent.setDataAndType(imageUri, "image/*");
                            wallpaperIntent.putExtra("mimeType", "image/*");
                            // The grant flags let the receiving app open the media store URI.
                            wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            // Show Wallpaper dialog:
                            wallpaperIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                            // The chooser is started in a new task, which separates the wallpaper
                            // app's screens from this activity's task.
                            wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {
                                startActivity(wallpaperIntent);
                            } catch (ActivityNotFoundException e) {
                                boolean wallpaperSet = false;

                                // An ActivityNotFoundException means no app took
                                // ACTION_ATTACH_DATA; WallpaperSupport may offer its own fallback
                                // before the direct write is tried.
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.showFallback(this);
                                    wallpaperSet = true;
                                }

                                // If no wallpaper application accepted the request,
                                // set the wallpaper directly from the asset
                                if (!wallpaperSet) {

                                    try {
                                        if (photoPath != "") {
                                            try {
                                                // Raised before setStream so that the
                                                // wallpaper-changed broadcast it triggers shows the
                                                // success toast; the catch lowers it again when the
                                                // write fails.
                                                wallpaperSetPending = true;

                                                InputStream stream = getResources().getAssets().open(photoPath);
                                                try {
                                                    WallpaperManager.getInstance(this).setStream(stream);
                                                } finally {
                                                    // The asset stream is closed even if setStream
                                                    // throws.
                                                    stream.close();
                                                }
                                                getActivityTitleForAnalytics();
                                            } catch (IOException ex) {
                                                wallpaperSetPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException eIgnore) {
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                String photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    try {
                        // Same direct write as the fallback above, used on older platform
                        // versions.
                        wallpaperSetPending = true;

                        InputStream stream = getResources().getAssets().open(photoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(stream);
                        } finally {
                            stream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException ex) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Copies the asset through an 8192-byte buffer. A 20,000-byte asset is read as 8192, 8192 and
     * 3616 bytes, and then read returns -1. Read errors are logged and rethrown, so saveToGallery
     * sees them and returns null.
     */
    private static void copyDescriptorToFile(AssetFileDescriptor assetFd, File outputFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            // Initialize input and output file streams
            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outputFile));

            // Read the image contents from the Asset Manager
            // and save it to the external storage area:

            // Allocate I/O buffer:
            byte[] buffer = new byte[8192];
            int readBytes;

            // read may return fewer bytes than the buffer holds, so only readBytes are written
            // each pass.
            while ((readBytes = in.read(buffer)) != -1) {
                out.write(buffer, 0, readBytes);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;

        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    // Closing the buffered stream flushes its last partial buffer to the file;
                    // errors from closing are rethrown like read errors.
                    out.close();
                }

            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Returns a chooser that wraps an ACTION_SEND whose stream is a content URI built from the
     * asset path, or null when the index has no file.
     */
    private Intent createShareIntent(int currentIndex) {

        Intent shareIntent = null;

        if (shareEnabled) {
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                String photoPath = getPhotoPath(currentIndex);
                if (photoPath != "") {
                    // The asset path is appended to a provider URI, so the receiving app reads the
                    // bytes through that provider rather than from a copied file.
                    Uri imageUri = Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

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
     * Returns the asset path for index, or "" when the index is out of range or its entry is
     * empty; for example, index -1 or index equal to the array length gives "". Callers treat ""
     * as meaning no photo.
     */
    private String getPhotoPath(int index) {
        String path = "";
        String[] files = getResources().getStringArray(R.array.Gallery175854_photo_files);

        if (index >= 0 && index < files.length) {
            if (!"".equals(files[index])) {
                path = "Gallery175854/gallery_736323_498785_175854/" + files[index];
            }
        }

        return path;
    }

    /**
     * Has three outcomes. If the permission is already granted, the wallpaper is set at once. If a
     * rationale should be shown, a dialog appears first and only OK sends the request. Otherwise
     * the request goes out directly. Requests return through onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String messageString = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Gallery175854.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(messageString)
                        .setPositiveButton(android.R.string.ok, buttonClickListener)
                        .setNegativeButton(android.R.string.cancel, buttonClickListener)
                        .create();

                dialog.show();

            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }

        } else {
            // Permission has already been granted
            setAsWallpaper(photoPager.getCurrentItem());
        }
    }

    private void refreshPage(int index, boolean captionsShown, boolean withAnimation) {
        // The bounds check lets callers pass position + 1 at the last page without creating a page
        // that does not exist.
        if (index >= 0 && index < pagerAdapter.getCount()) {
            // NOTE: Use (PhotoViewerFragment)pagerAdapter.instantiateItem()
            // this ensures that if the fragment wasn't already created,
            // it'll be obtained through pagerAdapter.getItem()
            PhotoViewerFragment photoFragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(photoPager, index);
            if (photoFragment != null) {
                // withAnimation is true only for the explicit caption toggle; scroll and selection
                // updates apply the state silently.
                photoFragment.setCaptionVisible(captionsShown, withAnimation);
            }
        }
    }
}
