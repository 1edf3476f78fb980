/*
 * Shows a swipeable gallery of photos bundled as assets, where each page is a PhotoViewerFragment
 * built from three parallel string arrays of file names, titles and captions, plus one shared
 * caption flag and caption store. The wallpaper action runs from a menu item through
 * checkPermissionAndSet, which may go through a permission request answered in
 * onRequestPermissionsResult, and then into setAsWallpaper. setAsWallpaper either streams the
 * asset straight into WallpaperManager or copies it to the public Pictures folder, finds or adds a
 * MediaStore row and opens an ATTACH_DATA chooser. wallpaperSetPending is raised before a direct
 * set and cleared by a WALLPAPER_CHANGED receiver that lives from onCreate to onDestroy and shows
 * a success toast. Sharing wraps a SEND intent whose stream is a content URI built from the asset
 * path, and caption visibility survives recreation under the "CaptionState" key.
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
 * Detail activity that hosts the photo pager and listens to its page changes so captions stay in
 * step while the user swipes.
 */
public class Gallery175825 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * One helper shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedIndex = -1;

    /**
     * Gates the jump in onCreate to the "index_position" intent extra; it starts false and nothing
     * shown sets it.
     */
    private boolean useIntentIndex = false;

    /**
     * Read once when the activity object is built; it controls the wallpaper menu item, the
     * context menu entry and whether setAsWallpaper does anything.
     */
    private boolean wallpaperAllowed = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareAllowed = true;
    private boolean captionsDefault = true;

    /**
     * Registered in onCreate for WALLPAPER_CHANGED and unregistered in onDestroy, so it receives
     * broadcasts only while the activity exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * True only between starting a direct WallpaperManager set and the next WALLPAPER_CHANGED
     * broadcast, so the success toast appears only for sets started from this screen.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Set to 2 in checkPermissionAndSet and passed to requestPermissions;
     * onRequestPermissionsResult matches it against the literal 2.
     */
    private int storagePermissionRequestCode;

    /**
     * Starts from captionsDefault, then onCreate and onRestoreInstanceState replace it with the
     * saved "CaptionState" value when there is one.
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Assigned in onCreate before the adapter is attached, so every fragment getItem builds
     * receives the store rather than null.
     */
    private CaptionStore captionStore = null;

    /**
     * State-saving pager adapter that also keeps a weak reference per position, so the caption
     * toggle can reach live fragments without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The reference is cleared but its key stays in the map, so later lookups for this
            // position get a reference whose get() returns null.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> reference = this.fragmentRefs.get(position);
            if(reference != null) {
                reference.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count comes from the file names array alone; the titles and captions arrays
            // must be at least as long, or getItem fails with an index out of bounds.
            return Gallery175825.this.getResources().getStringArray(R.array.Gallery175825_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = Gallery175825.this.getResources();
            if(resources != null) {
                // The three arrays are read by the same index, so entry n of each describes page
                // n.
                String[] files = resources.getStringArray(R.array.Gallery175825_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery175825_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery175825_photo_captions);
                // The asset path matches getPhotoPath, e.g. file "a.jpg" gives
                // "Gallery175825/gallery_736323_498785_175825/a.jpg"; the current caption flag and
                // store are passed in at creation time.
                return (files == null || titles == null || captions == null ?
                        null :
                        PhotoViewerFragment.newInstance(
                                "Gallery175825" + File.separator + "gallery_736323_498785_175825" + File.separator +
                                        files[position], titles[position], captions[position], Gallery175825.this.captionsVisible,
                                Gallery175825.this.captionStore));
            }

            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass hands back the fragment the FragmentManager already holds for this
            // position, or builds a new one through getItem.
            Object item = super.instantiateItem(container, position);
            if(item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                // An older reference for the same position is cleared before being replaced, so
                // the map holds at most one reference per page.
                WeakReference<Fragment> reference = this.fragmentRefs.get(position);
                if(reference != null) {
                    reference.clear();
                }

                this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return item;
        }
    }

    private Uri saveImageToGallery(int position, boolean asWallpaper) {
        String assetPath = this.getPhotoPath(position);
        File file = null;
        if(assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if(assetUri != null) {
                // The last segment is the asset's file name, e.g. "a.jpg".
                String baseName = assetUri.getLastPathSegment();
                String extension = extensionOf(baseName);
                // Wallpaper copies keep the asset's extension but take the base name "wallpaper",
                // e.g. "a.jpg" becomes "wallpaper.jpg", and later copies become "wallpaper1.jpg"
                // and so on.
                if(asWallpaper) {
                    if(baseName != null && (!"".equals(baseName))) {
                        extension = extensionOf(baseName);
                        baseName = "wallpaper";
                    }
                    else {
                        baseName = "wallpaper";
                        extension = ".jpg";
                    }
                }
                else if(baseName == null || "".equals(baseName)) {
                    baseName = "image";
                    extension = ".jpg";
                }

                // From FROYO on the platform's public Pictures directory is used; older devices
                // build the same path by hand under external storage.
                File directory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new File(Environment.getExternalStoragePublicDirectory(
                        "Pictures"), File.separator + "Attitude Quotes Wallpapers") : new File(
                        Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator +
                                "Attitude Quotes Wallpapers");
                if(!directory.exists()) {
                    directory.mkdirs();
                }

                String targetPath = directory.getAbsolutePath();
                if(targetPath != null) {
                    targetPath = Gallery175825.buildUniqueFileUrl(targetPath, baseName, extension);
                }

                Uri targetUri = null;
                if(targetPath != null) {
                    targetUri = Uri.parse(targetPath);
                    if(targetUri != null) {
                        file = new File(targetUri.getPath());
                    }
                }

                if(file != null) {
                    try {
                        Gallery175825.copyStream(this.getResources().getAssets().openFd(assetPath), file);
                        // The scan broadcast lets MediaStore index the new file; if the row is not
                        // there yet when setAsWallpaper queries for it, setAsWallpaper inserts one
                        // itself.
                        this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", targetUri));
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                        // Removes the partly written copy so no broken image is left in the
                        // gallery folder.
                        file.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }

                    return targetUri;
                }

                return targetUri;
            }
        }

        return null;
    }

    // Appends a counter to the name until no file with that name exists in the directory.
    private static String buildUniqueFileUrl(String directory, String baseName, String extension) {
        int counter = 0;
        String fileName = baseName + extension;
        File file = new File(directory, fileName);
        while(file.exists()) {
            ++counter;
            fileName = baseName + counter + extension;
            file = new File(directory, fileName);
        }

        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Shared entry for the options menu and context menu wallpaper actions; it either sets the
     * wallpaper now or defers to the permission flow.
     */
    private void checkPermissionAndSet() {
        // The request code must stay 2 on every path, because onRequestPermissionsResult only
        // handles code 2.
        this.storagePermissionRequestCode = 2;
        // When the permission is already held, the wallpaper is set straight away without asking.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale check is true after an earlier denial, so the explanation dialog
            // appears before the system prompt is shown again.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Cancel uses the same listener and only closes the dialog.
                        if(which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }

                        ActivityCompat.requestPermissions(Gallery175825.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery175825.this.storagePermissionRequestCode);
                    }
                };

                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                return;
            }

            // With no rationale needed, the system prompt is shown at once, and
            // onRequestPermissionsResult later uses whatever page is current when the answer
            // arrives.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.storagePermissionRequestCode);
            return;
        }

        this.setAsWallpaper(this.pager.getCurrentItem());
    }

    /**
     * instantiateItem returns the page's existing fragment or creates one, so the caption state
     * can be pushed to a page before it is shown; the range check drops position + 1 past the last
     * page, which onPageScrolled sends.
     */
    private void updateFragmentState(int position, boolean captionVisible, boolean animate) {
        if(position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, position);
            if(fragment != null) {
                fragment.setCaptionVisible(captionVisible, animate);
            }
        }
    }

    /**
     * Copies the descriptor's stream into the file in 8 KB chunks; errors are logged and then
     * rethrown, so the caller's catch still runs and can delete the file.
     */
    private static void copyStream(AssetFileDescriptor descriptor, File file) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));
            while(true) {
                int read = input.read(buffer);
                // A read of -1 marks the end of the stream; every other count, including 0, is
                // written as is.
                if(read == -1) {
                    break;
                }

                output.write(buffer, 0, read);
            }
        }
        catch(IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if(input != null) {
                    input.close();
                }

                if(output != null) {
                    output.close();
                }
            }
            catch(IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Returns a chooser around a SEND intent, or null when sharing is turned off or the position
     * has no asset. The stream URI is the provider authority followed by the asset path, e.g.
     * ".../FileAssetProvider/Gallery175825/gallery_736323_498785_175825/a.jpg". The type is always
     * image/jpeg, whatever the file's extension.
     */
    private Intent createShareIntent(int position) {
        Intent intent = null;
        if(this.shareAllowed) {
            if(this.shareAllowed) {
                intent = new Intent("android.intent.action.SEND");
                intent.setType("image/jpeg");
                String assetPath = this.getPhotoPath(position);
                if(assetPath != "") {
                    intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath));
                }
                else {
                    intent = null;
                }
            }

            if(intent != null) {
                intent = Intent.createChooser(intent, this.getString(R.string.share_using));
            }
        }

        return intent;
    }

    /**
     * Returns "" for a negative position, a position past the last file, or an empty file name;
     * callers test for "" before using the path.
     */
    private String getPhotoPath(int position) {
        String path = "";
        String[] files = this.getResources().getStringArray(R.array.Gallery175825_photo_files);
        if(position >= 0) {
            if(position < files.length) {
                String fileName = files[position];
                // path is still "" here, so this checks whether the array entry itself is empty.
                if(!path.equals(fileName)) {
                    path = "Gallery175825" + File.separator + "gallery_736323_498785_175825" + File.separator + fileName;
                }
                else {
                    path = "";
                }
            }
        }

        return path;
    }

    /**
     * Two routes: below GINGERBREAD, unless WallpaperSupport.useChooser() says otherwise, the
     * asset is streamed straight into WallpaperManager. Otherwise a copy is saved, resolved to a
     * MediaStore URI and offered to other apps through an ATTACH_DATA chooser. A direct set is
     * attempted again only when the chooser cannot start and WallpaperSupport has no fallback.
     */
    private void setAsWallpaper(int position) {
        if(this.wallpaperAllowed) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
                String assetPath = this.getPhotoPath(position);
                if(assetPath != "") {
                    try {
                        // The flag is raised before setStream so that a WALLPAPER_CHANGED
                        // broadcast sent by the set finds it true.
                        this.wallpaperSetPending = true;
                        InputStream stream = this.getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(stream);
                        }
                        finally {
                            stream.close();
                        }
                        // Called for its side effect only; the returned title is not used.
                        this.getActivityTitleForAnalytics();
                        return;
                    }
                    catch(IOException e) {
                        this.wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                return;
            }

            if(this.wallpaperAllowed) {
                String assetPath = this.getPhotoPath(position);
                if(assetPath != "") {
                    // wallpaperAllowed is true on this path, so the copy is saved with the
                    // "wallpaper" base name.
                    Uri savedUri = this.saveImageToGallery(position, this.wallpaperAllowed);
                    File savedFile = new File(savedUri.getPath());
                    String absolutePath = savedFile.getAbsolutePath();
                    // Looks up an existing MediaStore row by its _data path, so a file already
                    // indexed is reused; e.g. id 42 gives ".../images/media/42".
                    Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
                    Uri mediaUri;
                    if(cursor != null && (cursor.moveToFirst())) {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    }
                    else if(savedFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put("_data", absolutePath);
                        mediaUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    else {
                        mediaUri = null;
                    }

                    if(cursor != null) {
                        cursor.close();
                    }

                    if(mediaUri != null) {
                        Intent attachIntent = new Intent("android.intent.action.ATTACH_DATA");
                        attachIntent.setDataAndType(mediaUri, "image/*");
                        attachIntent.putExtra("mimeType", "image/*");
                        // The grants let the chosen app open the media URI.
                        attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(attachIntent, this.getString(R.string.set_as_chooser_title));
                        // NEW_TASK lets the chooser start in a task of its own.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.getActivityTitleForAnalytics();
                        try {
                            this.startActivity(chooser);
                            return;
                        }
                        catch(ActivityNotFoundException e) {
                            // If WallpaperSupport offers a fallback screen, that replaces the
                            // direct set.
                            if(WallpaperSupport.hasFallback()) {
                                WallpaperSupport.showFallback(this);
                                return;
                            }

                            // No app handles the chooser; set the wallpaper directly instead.
                            try {
                                if(assetPath != "") {
                                    try {
                                        this.wallpaperSetPending = true;
                                        InputStream stream = this.getResources().getAssets().open(assetPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(stream);
                                        }
                                        finally {
                                            stream.close();
                                        }
                                        this.getActivityTitleForAnalytics();
                                        return;
                                    }
                                    catch(IOException e2) {
                                        this.wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }

                                return;
                            }
                            catch(NullPointerException e2) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears wallpaperSetPending for the receiver; it always returns false, and the caller ignores
     * the result.
     */
    static boolean access$1900(Gallery175825 gallery) {
        gallery.wallpaperSetPending = false;
        return false;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
        // While scrolling, both the page leaving and the page coming in get the current caption
        // state, so the incoming page never shows a stale caption.
        this.updateFragmentState(position, this.captionsVisible, false);
        this.updateFragmentState(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        this.pager.e = null;
        this.updateFragmentState(position, this.captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery175825_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart, e.g. UnpinnedNoImage
        // becomes PinnedNoImage; any other style passes through unchanged.
        int resId = super.getDetailOverridesResId();
        if(resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }

        return resId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : resId;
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
        // Asks the shared helper whether the parent screen can be reached, passing "material".
        return Gallery175825.navigationHelper.isParentReachable(this, "material");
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
        int currentItem = this.pager.getCurrentItem();
        if(currentItem != -1) {
            // The group ids match those added in onCreateContextMenu: 1 for wallpaper and 3 for
            // share; group 2 is accepted as handled but does nothing.
            switch(item.getGroupId()) {
                case 1:
                    if(this.wallpaperAllowed) {
                        this.checkPermissionAndSet();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if(this.shareAllowed) {
                        Intent intent = this.createShareIntent(currentItem);
                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery175825_activity_title);
        // A saved state without the key falls back to true; a fresh start uses captionsDefault.
        this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsDefault;
        this.captionStore = CaptionStore.getInstance(this);
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Registered for the whole lifetime of the activity; onDestroy unregisters it.
        this.registerReceiver(this.wallpaperReceiver, filter);
        // The adapter is built after captionsVisible and captionStore are set, because getItem
        // reads both whenever it creates a page.
        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = (PhotoViewPager)this.findViewById(R.id.pager);
        // 16 dp becomes 32 px at density 2.0.
        this.pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if(this.useIntentIndex) {
            Bundle extras = this.getIntent().getExtras();
            int index = -1;
            if(extras != null) {
                index = extras.getInt("index_position", -1);
            }

            if(index != -1) {
                this.pager.setCurrentItem(index, false);
            }
        }

        // Loads the content ad into the layout slot; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(this.wallpaperAllowed) {
            // Group 1 marks the wallpaper entry, which onContextItemSelected turns into
            // checkPermissionAndSet.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(this.shareAllowed) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            // Turning off captionsDefault removes the caption toggle, so the user cannot show or
            // hide captions.
            if(!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }

            if(!this.wallpaperAllowed) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(this.shareAllowed) {
            int order = 0;
            // The share item is added in code with R.id.share, so onOptionsItemSelected handles it
            // like the inflated items.
            MenuItem shareItem = menu.add(0, R.id.share, order, R.string.options_menu_share);
            if(shareItem != null) {
                // Keeps share in the toolbar rather than the overflow.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.captions: {
                // The toggle flips the flag once. The visible page animates, and every other live
                // fragment found through the weak references switches without animation.
                this.captionsVisible ^= true;
                int currentItem = this.pager.getCurrentItem();
                this.updateFragmentState(currentItem, this.captionsVisible, true);
                int index = 0;
                while(index < this.pagerAdapter.getCount()) {
                    Fragment fragment = null;
                    // Positions with no reference, or with one cleared by destroyItem, are
                    // skipped; those pages get the new state from getItem or updateFragmentState
                    // when they come back.
                    WeakReference<Fragment> reference = this.pagerAdapter.fragmentRefs.get(index);
                    if(reference != null) {
                        fragment = reference.get();
                    }

                    PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
                    if(index != currentItem && photoFragment != null) {
                        photoFragment.setCaptionVisible(this.captionsVisible, false);
                    }

                    ++index;
                }

                return true;
            }
            case R.id.set_as_wallpaper: {
                this.checkPermissionAndSet();
                return true;
            }
            case R.id.share: {
                // This item is added only when shareAllowed is true, so createShareIntent builds a
                // chooser for the current page.
                this.startActivity(this.createShareIntent(this.pager.getCurrentItem()));
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2 from checkPermissionAndSet is handled here; every other request code goes to
        // the superclass.
        if(requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An interrupted request gives an empty array and a denial gives a non-granted result; in
        // both cases nothing happens.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsWallpaper(this.pager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Uses the same key and the same default of true as onCreate.
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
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
        if(outState != null) {
            // Saved under the key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", this.captionsVisible);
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

    /**
     * Shows the success toast for wallpaper changes started here and then clears the pending flag,
     * so a later change made elsewhere does not show it.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
            super();
        }

        WallpaperSetReceiver(byte unused) {
            this();
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while no set from this screen is pending are ignored.
            if(Gallery175825.this.wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery175825.access$1900(Gallery175825.this);
            }
        }
    }

}
