/*
 * Shows a fixed set of bundled asset images in a swipeable pager and lets the user toggle
 * captions, share the current image or set it as wallpaper. Image names, titles and captions come
 * from three parallel string arrays, and getPhotoPath and the adapter build the same asset path
 * from them. A wallpaper request first passes the write-storage permission check. Once that
 * passes, setPhotoAsWallpaper either streams the asset straight to WallpaperManager or exports it
 * to public storage and offers it through a "set as" chooser. The wallpaperPending flag is shared
 * by those paths and by the receiver registered in onCreate, which toasts once the wallpaper
 * changes.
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

public class Gallery175906 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance of this screen shares one helper; it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    int currentPosition = -1;
    /**
     * Assigned 2 by checkStoragePermission before any request is made, so it must equal the case
     * label handled in onRequestPermissionsResult.
     */
    private int storagePermissionRequestCode;
    /**
     * While false, any index_position extra is ignored in onCreate and the pager opens on its
     * first page.
     */
    private boolean useIndexExtra = false;
    /**
     * Read once when the instance is built. It gates the wallpaper menu entry, the context menu
     * entry and setPhotoAsWallpaper itself.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareEnabled = true;
    /**
     * Caption visibility for a fresh start without saved state; when false, onCreateOptionsMenu
     * also removes the captions toggle.
     */
    private boolean captionsDefault = true;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
     * exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Set true just before a direct WallpaperManager call and cleared on IOException or after the
     * receiver has shown its success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * One activity-wide flag. It is saved under "CaptionState", handed to each new fragment in
     * getItem and pushed to live fragments on page changes.
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Obtained in onCreate and passed into every PhotoViewerFragment the adapter creates.
     */
    private CaptionStore captionStore = null;

    /**
     * Copies the asset for position into a pictures subfolder under a free name, asks the media
     * scanner to index it and returns the file URI. It returns null only when the position has no
     * asset path. The URI is returned whether or not the copy succeeded; on failure the partial
     * file is deleted and a toast is shown.
     */
    private Uri exportPhoto(int position, boolean forWallpaper) {
        String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            Uri photoUri = Uri.parse(photoPath);
            if (photoUri != null) {
                String filename = photoUri.getLastPathSegment();
                String suffix = extensionOf(filename);
                // For wallpapers the base name is always "wallpaper" with the asset's own suffix,
                // so repeated exports give wallpaper.jpg, wallpaper1.jpg and so on.
                if (forWallpaper) {
                    if (filename == null || "".equals(filename)) {
                        filename = "wallpaper";
                        // The suffix keeps its leading dot because uniqueFilePath joins name and
                        // suffix directly.
                        suffix = ".jpg";
                    } else {
                        suffix = extensionOf(filename);
                        filename = "wallpaper";
                    }
                } else if (filename == null || "".equals(filename)) {
                    filename = "image";
                    suffix = ".jpg";
                }

                File output_dir;
                // From API 8 the public pictures directory is asked for; older builds assemble the
                // same Pictures path under the external storage root by hand.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    output_dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
                } else {
                    output_dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
                }

                if (!output_dir.exists()) {
                    // The result of mkdirs is not checked; if the folder cannot be made, opening
                    // the output file throws and the catch below handles it.
                    output_dir.mkdirs();
                }

                String newPath = output_dir.getAbsolutePath();
                if (newPath != null) {
                    newPath = uniqueFilePath(newPath, filename, suffix);
                }

                Uri newUri = (newPath != null) ? Uri.parse(newPath) : null;
                File newFile = (newUri != null) ? new File(newUri.getPath()) : null;
                if (newFile != null) {
                    AssetFileDescriptor input = null;
                    try {
                        // openFd only works for assets stored uncompressed in the package; a
                        // compressed asset makes it throw, which lands in the catch below.
                        input = getResources().getAssets().openFd(photoPath);
                        copyAssetToFile(input, newFile);
                        // Lets the media store pick up the new file so gallery apps and the media
                        // query in setPhotoAsWallpaper can find it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes the partly written file so a broken copy is not left behind
                        // under the chosen name.
                        newFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return newUri;
            }
        }
        return null;
    }

    // Appends an increasing number to the name until no file with that name exists.
    private static String uniqueFilePath(String dirPath, String filename, String extension) {
        int index = 0;
        String name = filename + extension;
        File f = new File(dirPath, name);
        while (f.exists()) {
            index++;
            name = filename + index + extension;
            f = new File(dirPath, name);
        }
        return "file://" + dirPath + File.separator + name;
    }

    /**
     * Gate for every wallpaper action. With permission already granted it sets the current page as
     * wallpaper at once. Otherwise it requests the permission, first showing a rationale dialog
     * when the system says one is due, and the answer arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        // This code must match case 2 in onRequestPermissionsResult.
        storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // Both dialog buttons share this listener, but only the positive button requests
                // the permission; cancel just closes the dialog, and no wallpaper is set.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery175906.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
                                break;
                        }
                    }
                };

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
            }
        } else {
            // The current page is read now, at the moment the permission is known to be granted.
            setPhotoAsWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175906_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart; any other style is returned
        // unchanged.
        int retVal = super.getDetailOverridesResId();
        if (retVal == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            retVal = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (retVal == R.style.DetailOverrides_UnpinnedNoImage)
            retVal = R.style.DetailOverrides_PinnedNoImage;

        return retVal;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names that count as parents of this screen come from a resource array.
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
        // Dispatches on group id, matching the groups added in onCreateContextMenu: 1 is wallpaper
        // and 3 is share. Group 2 is consumed with no action. Items in these groups count as
        // handled even when their feature flag is off, and only other groups reach super.
        boolean handled = false;
        int selectedIndex = pager.getCurrentItem();
        if (selectedIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    handled = true;
                    break;
                }
                case 3: {
                    if (shareEnabled) {
                        Intent intent = createShareIntent(selectedIndex);
                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;
                }
                default:
                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds an ACTION_SEND intent for one asset and wraps it in a chooser. The stream URI is the
     * app's asset provider authority with the asset path appended, so the receiving app reads the
     * bytes through that provider. The type is always image/jpeg, whatever the file's extension.
     * The result is null when sharing is off or the index has no path.
     */
    private Intent createShareIntent(int index) {
        Intent intent = null;
        if (shareEnabled) {
            if (shareEnabled) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String path = getPhotoPath(index);
                if (path != "") {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + path));
                } else
                    intent = null;
            }
        }
        return (intent != null) ? Intent.createChooser(intent, getString(R.string.share_using)) : null;
    }

    /**
     * Maps a pager index to an asset path by prefixing the gallery's asset folder. Example: an
     * entry "a.jpg" at index 0 gives "Gallery175906/gallery_736323_498785_175906/a.jpg". It
     * returns an empty string for an index out of range or a blank entry, and callers test for
     * that to skip the action. The array is re-read on every call.
     */
    private String getPhotoPath(int index) {
        Resources res;
        String filepath = "";
        res = getResources();
        String[] photoFiles = res.getStringArray(R.array.Gallery175906_photo_files);
        if (index >= 0 && index < photoFiles.length) {
            if (!"".equals(photoFiles[index])) {
                filepath = "Gallery175906/gallery_736323_498785_175906/" + photoFiles[index];
            }
        }
        return filepath;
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
    protected void onRestoreInstanceState(Bundle state) {
        if (state != null) {
            // Uses the same key as onSaveInstanceState and onCreate, with true when the key is
            // absent.
            captionsVisible = state.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        if (outstate != null) {
            // Stores the current toggle so a recreated activity shows captions the same way.
            outstate.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is trimmed afterwards, so the menu resource must define the captions
        // and set_as_wallpaper ids removed below.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsDefault)
                menu.removeItem(R.id.captions);
            if (!wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);
        }

        // Share is added in code rather than inflated, and forced to show in the toolbar with its
        // own icon.
        if (shareEnabled) {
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
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // The group ids 1 and 3 are what onContextItemSelected switches on; every item id is 0, so
        // the group id alone identifies the action.
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.captions:
                // Flips the shared flag. The visible page is then updated with animation and every
                // other live fragment without it.
                captionsVisible = !captionsVisible;
                int selectedIndex = this.pager.getCurrentItem();
                applyCaptionState(selectedIndex, captionsVisible, true);
                // Fragments are reached through the adapter's weak references. Pages whose
                // fragment is gone are skipped; they pick up the new flag from getItem when
                // rebuilt, or from onPageScrolled.
                for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                    WeakReference<Fragment> reference = this.pagerAdapter.fragmentRefs.get(i);
                    PhotoViewerFragment fragment = (PhotoViewerFragment) (reference != null ? reference.get() : null);
                    if (i != selectedIndex && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                handled = true;
                break;
            case R.id.set_as_wallpaper:
                // Goes through the permission gate rather than straight to setPhotoAsWallpaper, so
                // the export to external storage can be written.
                checkStoragePermission();
                handled = true;
                break;
            case R.id.share: {
                int index = this.pager.getCurrentItem();
                Intent intent = createShareIntent(index);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        // Items not matched above fall through to super, so the toolbar's own entries keep
        // working.
        return (handled) ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While swiping, both the left page and the page coming in from the right can be on
        // screen, so both get the current caption state. An index past the last page is dropped by
        // applyCaptionState.
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.e = null;
        // Applied without animation, since the page is already settling into view.
        applyCaptionState(position, captionsVisible, false);
    }

    /**
     * instantiateItem returns the fragment already held for that position, or creates one through
     * getItem, and refreshes the adapter's weak reference. The bounds check keeps position + 1
     * from onPageScrolled safe on the last page.
     */
    private void applyCaptionState(int index, boolean visible, boolean animate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
            if (fragment != null)
                fragment.setCaptionVisible(visible, animate);
        }
    }

    /**
     * Streams the asset into the file in 8 KiB chunks until read returns -1. Errors are logged and
     * rethrown to exportPhoto. Closing the buffered output flushes its last chunk, so a failing
     * final write also surfaces as an IOException.
     */
    private static void copyAssetToFile(AssetFileDescriptor asset, File file) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] buf = new byte[8 * 1024];
            is = new BufferedInputStream(asset.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(file));
            for (; ; ) {
                int count = is.read(buf);
                if (count == -1) {
                    break;
                }
                os.write(buf, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery175906_activity_title);
        // Restored state defaults to true when the key is missing, while a fresh start uses
        // captionsDefault.
        captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
        captionStore = CaptionStore.getInstance(this);

        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; the wallpaper-changed broadcast is what
        // completes a pending direct set.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // 16 dp converted to pixels for the gap between pages; on a 2.0 density screen that is 32
        // px, with the cast truncating any fraction.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(margin);
        pager.setAdapter(pagerAdapter);
        // This activity receives the pager's scroll and selection callbacks, which keep captions
        // in step across pages.
        pager.setOnPageChangeListener(this);

        if (useIndexExtra) {
            int index;
            Bundle extras = getIntent().getExtras();
            // -1 marks a missing extra, and then the pager stays on its first page.
            index = (extras != null) ? extras.getInt("index_position", -1) : -1;
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        // Loads the content ad into the layout's ad container; onDelayedAdLoad repeats the same
        // call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered after super so the receiver added in onCreate never outlives the activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches storagePermissionRequestCode. A denial, or an empty result from a cancelled
            // request, does nothing. The page used is the one current when the answer arrives, not
            // when the request was made.
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPhotoAsWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Uses one of two strategies. Below API 9, when WallpaperSupport does not ask for the chooser,
     * the asset stream goes straight to WallpaperManager. Otherwise the image is exported to
     * storage, given a media-store URI and offered through a "set as" chooser, with a direct set
     * as the last resort.
     */
    private void setPhotoAsWallpaper(int position) {

        if (!wallpaperEnabled)
            return;

        // Older devices set the wallpaper directly instead of going through the "set as" chooser.
        boolean setDirectly = false;
        // GINGERBREAD is API 9, so on API 9 and later this check always picks the chooser path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
                !WallpaperSupport.useChooser()) {
            setDirectly = true;
        }

        if (setDirectly) {
            InputStream photo = null;
            String path = getPhotoPath(position);
            if (path != "") {
                try {
                    // Raised before setStream so the wallpaper-changed broadcast caused by the
                    // call finds the flag set and shows the success toast.
                    wallpaperPending = true;
                    photo = getResources().getAssets().open(path);
                    WallpaperManager wm = WallpaperManager.getInstance(this);

                    wm.setStream(photo);
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;

                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                } finally {
                    if (photo != null) {
                        try {
                            photo.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

            }

        } else if (wallpaperEnabled) {
            String path = getPhotoPath(position);
            if (path != "") {
                // wallpaperEnabled is true on this branch, so the export is always named
                // "wallpaper" plus a number if needed.
                Uri exportedUri = exportPhoto(position, wallpaperEnabled);
                File file = new File(exportedUri.getPath());
                String absolutePath = file.getAbsolutePath();
                ContentResolver resolver = getContentResolver();
                // Looks for an existing media-store row whose data path equals the exported file,
                // so a file already indexed reuses its id.
                Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=? ", new String[]{absolutePath}, null);
                Uri uri = null;
                if (cursor != null && cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                    int id = cursor.getInt(idIndex);
                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (file.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, absolutePath);
                    uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                if (cursor != null) {
                    cursor.close();
                }

                if (uri != null) {
                    // ACTION_ATTACH_DATA with an image URI is the platform's "set as" action; the
                    // grant flags let the chosen app open the media-store item.
                    final Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    wallpaperIntent.setDataAndType(uri, "image/*");
                    wallpaperIntent.putExtra("mimeType", "image/*");
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                    // Chooser launches in a new task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // With no app to handle "set as", a WallpaperSupport fallback is shown if
                        // one is offered; otherwise the asset is set directly, as on older builds.
                        if (WallpaperSupport.hasFallback()) {
                            WallpaperSupport.showFallback(this);
                        } else {
                            try {
                                if (path != "") {
                                    InputStream wallpaper = null;
                                    try {
                                        // Same ordering as the direct path above: the flag must be
                                        // up before setStream triggers the broadcast.
                                        wallpaperPending = true;
                                        wallpaper = getResources().getAssets().open(path);
                                        WallpaperManager wm = WallpaperManager.getInstance(this);
                                        wm.setStream(wallpaper);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException ioe) {
                                        wallpaperPending = false;

                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } finally {
                                        if (wallpaper != null) {
                                            try {
                                                wallpaper.close();
                                            } catch (IOException ignored) {
                                            }
                                        }
                                    }
                                }
                            } catch (NullPointerException npe) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fires on every system wallpaper change, including changes made by other apps, but only
     * toasts while a direct set from this screen is pending. Clearing the flag limits it to one
     * toast per request. The chooser path never sets the flag, so the chosen app's result is not
     * reported here.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Supplies one PhotoViewerFragment per entry in the photo files array. It keeps weak
     * references by position so the activity can reach live fragments without holding them in
     * memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by pager position. Entries are replaced in instantiateItem and cleared in
         * destroyItem, but never removed from the map.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the reference but keeps the map entry, so later lookups for this position see
            // a reference whose get returns null.
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public Fragment getItem(int i) {
            // Builds the page from the files, titles and captions arrays at the same index, so the
            // titles and captions arrays must be at least as long as the files array. The current
            // captionsVisible is passed in so rebuilt pages match the toggle.
            Fragment fragment = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery175906_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery175906_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery175906_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    fragment = PhotoViewerFragment.newInstance("Gallery175906/gallery_736323_498785_175906/" + photoFiles[i], photoTitles[i], photoCaptions[i], captionsVisible, captionStore);
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Page count is the length of the files array, re-read from resources on every call.
            return getResources().getStringArray(R.array.Gallery175906_photo_files).length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment it already holds for the position or creates one via
            // getItem; either way the stored reference is replaced with one to that fragment.
            Object o = super.instantiateItem(container, position);
            if (o != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) o;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return o;
        }
    }
}
