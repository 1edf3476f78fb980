/*
 * Shows a swipeable pager of photos bundled as app assets, each page a fragment built from three
 * parallel string-array resources of files, titles and captions, and lets the user toggle
 * captions, share the current photo or set it as wallpaper. Setting a wallpaper first checks the
 * write-external-storage permission; once it is held, the asset is copied into the public pictures
 * directory, registered with the media store and offered through an attach-data chooser, with a
 * direct WallpaperManager stream as the fallback. A receiver registered in onCreate and
 * unregistered in onDestroy watches for wallpaper changes and uses the wallpaperSetPending flag to
 * toast success only after a direct set. Caption visibility lives in captionsVisible, is saved
 * under "CaptionState", and is pushed to the page fragments by updateFragment and the captions
 * menu item.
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

public class Gallery175914 extends AndromoActivity implements ViewPager.OnPageChangeListener
{
    int selectedIndex = -1;
    /**
     * When true, onCreate reads the "index_position" extra and jumps straight to that page;
     * nothing in this class sets it, so the pager otherwise opens on its first page.
     */
    private boolean applyIndexExtra = false;

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;

    /**
     * Evaluated once when the activity is constructed; it hides the wallpaper entries in both
     * menus and gates every path into setAsWallpaper.
     */
    private boolean canSetWallpaper = !DeviceCapabilities.isWallpaperDisabled();
    private boolean canShare = true;
    private boolean captionsAvailable = true;
    /**
     * Kept in a final field so the same instance registered in onCreate is the one unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Set true just before a direct WallpaperManager.setStream and cleared either on an
     * IOException or when the receiver sees the change broadcast, so only that direct path
     * produces the success toast.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Starts from captionsAvailable, which is true, and may then be replaced by the saved
     * "CaptionState" value in onCreate or onRestoreInstanceState.
     */
    private boolean captionsVisible = captionsAvailable;
    private CaptionStore captionStore = null;
    /**
     * Set to 2 in setWallpaperWithPermission; onRequestPermissionsResult compares against the
     * literal 2, so the two must stay equal.
     */
    private int storagePermissionRequestCode;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    /* Helper method to copy a file inside asset directory to a given File object. */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException
    {
        // Copies the asset in 8192-byte chunks until read returns -1; for example a 20000-byte
        // asset is written as 8192, 8192 and then 3616 bytes. Any IOException is logged and
        // rethrown so saveWallpaperFile can delete the partial file and show a failure toast.
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] data = new byte[8192];

            // The streams are opened inside the try so the finally block closes whichever of them
            // was created, even if opening the second one fails.
            inputStream = new BufferedInputStream(descriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));

            int readCount;
            while ((readCount = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, readCount);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                throw ioe;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Group ids match those added in onCreateContextMenu: 1 is the wallpaper entry and 3 is
        // share; group 2 is consumed with no action, and any other group goes to the superclass.
        int index = pager.getCurrentItem();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (canSetWallpaper) {
                        setWallpaperWithPermission();
                    }
                }
                return true;

                case 2:
                    return true;

                case 3:
                    if (canShare) {
                        Intent intent = createShareIntent(index);
                        // createShareIntent returns null when the index has no photo path, in
                        // which case nothing is started.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;

                default:
                    break;
            }
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        setToolbarTitle(R.string.Gallery175914_activity_title);

        // Defaults to true; a saved "CaptionState" replaces it on recreation, and a missing key
        // also yields true.
        this.captionsVisible = captionsAvailable;
        if (savedInstance != null) {
            captionsVisible = savedInstance.getBoolean("CaptionState", true);
        }

        this.captionStore = CaptionStore.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay paired with the unregisterReceiver call in onDestroy.
        registerReceiver(wallpaperChangedReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager)findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; for example, at a display density of
        // 2.0 this gives a 32-pixel margin.
        pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // Makes this activity receive the scroll and selection callbacks, which keep the visible
        // pages' captions in step with captionsVisible.
        pager.setOnPageChangeListener(this);

        if (applyIndexExtra) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            int nPos = -1;
            if (extras != null) {
                nPos = extras.getInt("index_position", -1);
            }
            if (nPos != -1) {
                // Passing false jumps to the page without the scroll animation.
                pager.setCurrentItem(nPos, false);
            }
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // Group ids 1 and 3 are what onContextItemSelected switches on; an entry is only added
        // when its feature is enabled.
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu)
    {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, optionsMenu);
        if (optionsMenu != null) {
            // The inflated menu holds captions and wallpaper items, and each is removed when its
            // feature is disabled, so onOptionsItemSelected never sees a disabled one.
            if (!captionsAvailable) {
                optionsMenu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                optionsMenu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Share is added in code with the id R.id.share so onOptionsItemSelected handles it, and
        // it is always shown as a toolbar action with the share icon.
        if (canShare) {
            MenuItem menuItem = optionsMenu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(optionsMenu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, linearLayout, AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean bRet = false;

        switch (menuItem.getItemId()) {
            case R.id.set_as_wallpaper: {
                setWallpaperWithPermission();
                bRet = true;
            }
            break;

            case R.id.share: {
                // The current pager position decides which photo is shared.
                startActivity(createShareIntent(this.pager.getCurrentItem()));
                bRet = true;
            }
            break;

            case R.id.captions: {
                // Flips the shared state first; the current page then animates the change, while
                // every other page is switched without animation.
                captionsVisible = !captionsVisible;
                int nPos = this.pager.getCurrentItem();
                updateFragment(nPos, captionsVisible, true);
                // Walks every position through the adapter's weak references. A position never
                // created, or whose fragment was destroyed or collected, gives null and is
                // skipped; such pages pick up captionsVisible from getItem when they are built
                // again.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment pageFragment = null;
                    WeakReference<Fragment> reference = pagerAdapter.pageFragments.get(i);
                    if (reference != null) {
                        pageFragment = reference.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment)pageFragment;
                    if ((i != nPos) && (fragment != null)) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                bRet = true;
            }
            break;

            default:
                bRet = super.onOptionsItemSelected(menuItem);
        }
        
        return bRet;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public final void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // During a drag both the page at position and the one sliding in at position + 1 are on
        // screen, so both get the caption state; past the last page, updateFragment's bounds check
        // ignores the call.
        updateFragment(position, captionsVisible, false);
        updateFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position)
    {
        this.pager.e = null;
        // Re-applies the caption state to the newly selected page without animation.
        updateFragment(position, captionsVisible, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Code 2 must match storagePermissionRequestCode. On a grant the current page is applied;
        // on a denial or an empty result nothing happens.
        if (requestCode == 2) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsWallpaper(this.pager.getCurrentItem());
            }
            return;
        }

        // Any other request code is passed on to the superclass unchanged.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance)
    {
        if (savedInstance != null) {
            // Restores the toggle when the saved bundle has it and falls back to true when the key
            // is absent.
            captionsVisible = savedInstance.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstance);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance)
    {
        super.onSaveInstanceState(savedInstance);

        if (savedInstance != null) {
            // Stored under the same "CaptionState" key that onCreate and onRestoreInstanceState
            // read.
            savedInstance.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /* Copies the photo asset into the public pictures folder and returns the uri of the new file */
    private Uri saveWallpaperFile(int index, boolean isWallpaper)
    {
        // getPhotoPath returns "" for an index outside the photo array or a blank entry, and the
        // method then returns null without touching storage.
        String path = getPhotoPath(index);
        if (path != "") {
            Uri uri = Uri.parse(path);
            if (uri == null) {
                return null;
            }

            // Takes the last segment of the asset path, for example "sunset.png" from
            // "Gallery175914/gallery_736323_498785_175914/sunset.png".
            String fileName = uri.getLastPathSegment();
            String ext = extensionOf(fileName);
            // For a wallpaper the base name becomes "wallpaper", keeping the extension from
            // extensionOf, or ".jpg" when the asset name is empty; otherwise the asset name is
            // kept and only an empty name becomes "image" with ".jpg".
            if (isWallpaper && (fileName == null || "".equals(fileName))) {
                fileName = "wallpaper";
                ext = ".jpg";
            }
            else if (isWallpaper) {
                ext = extensionOf(fileName);
                fileName = "wallpaper";
            }
            else if (fileName == null || "".equals(fileName)) {
                fileName = "image";
                ext = ".jpg";
            }

            File destDir = null;
            String destPath = null;

            // Froyo and later use the platform's public pictures directory; older builds assemble
            // the same "Pictures" sub-path under external storage by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
            }
            else {
                destDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
            }

            // Creates the destination folder, and any missing parents, the first time a file is
            // saved.
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            destPath = destDir.getAbsolutePath();
            if (destPath != null) {
                destPath = uniqueFilePath(destPath, fileName, ext);
            }

            if (destPath != null) {
                uri = Uri.parse(destPath);
            }
            else {
                uri = null;
            }

            File newFile = null;

            if (uri != null) {
                newFile = new File(uri.getPath());
            }

            if (newFile != null) {
                try {
                    AssetFileDescriptor afd = getResources().getAssets().openFd(path);
                    copyAssetToFile(afd, newFile);
                    // Asks the media scanner to index the new file so it shows in galleries and
                    // the media store lookup in setAsWallpaper can find it.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // Removes the partly written copy so a failed save leaves no truncated image
                    // behind.
                    newFile.delete();
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }

            return uri;
        }

        return null;
    }

    /* Given a base directory, file name and extension, it returns a full uri path for the file */
    private static String uniqueFilePath(String dir, String baseName, String ext)
    {
        String fullName = baseName + ext;
        File file = new File(dir, fullName);

        // Appends a rising counter until a free name is found; for example, if wallpaper.jpg and
        // wallpaper1.jpg exist, the result ends in wallpaper2.jpg.
        int n = 0;
        while (file.exists()) {
            fullName = baseName + (++n) + ext;
            file = new File(dir, fullName);
        }

        // The prefix makes the result a file uri string, which saveWallpaperFile parses back into
        // a Uri.
        return "file://" + dir + File.separator + fullName;
    }

    private void setWallpaperWithPermission()
    {
        storagePermissionRequestCode = 2;

        // With the permission already held, the current page goes straight to setAsWallpaper;
        // otherwise the result arrives later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a dialog explains the need first, and
            // only its OK button issues the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String alertMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            // Cancel and any other button fall to default and do nothing.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                    Gallery175914.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    storagePermissionRequestCode);
                            }
                            default:
                                break;
                        }
                    }
                };

                (new android.support.v7.app.AlertDialog.Builder(this))
                        .setMessage(alertMessage)
                        .setPositiveButton(android.R.string.ok, dialogButtonClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogButtonClickListener).create().show();
            }
            /* no explanatory message need be presented, just request the permission */
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    storagePermissionRequestCode);
            }
        }
        else {
            setAsWallpaper(this.pager.getCurrentItem());
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected int getDetailOverridesResId()
    {
        // Swaps the two unpinned detail styles for their pinned counterparts; any other style id
        // is returned unchanged.
        int resId = super.getDetailOverridesResId();
        switch (resId) {
            case R.style.DetailOverrides_UnpinnedNoImage: {
                return R.style.DetailOverrides_PinnedNoImage;
            }
            case R.style.DetailOverrides_UnpinnedWithBackgroundImage: {
                return R.style.DetailOverrides_PinnedWithBackgroundImage;
            }
        }
        return resId;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return (Gallery175914.navigationHelper.isParentReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery175914_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    private String getPhotoPath(int index)
    {
        String path = "";

        // Builds an asset-relative path under the gallery's fixed folder pair, for example
        // "Gallery175914/gallery_736323_498785_175914/a.jpg" for an entry "a.jpg"; an out-of-range
        // index or blank entry gives "", which every caller treats as no photo.
        String [] items = getResources().getStringArray(R.array.Gallery175914_photo_files);
        if ((index >= 0) && (index < items.length) && (!"".equals(items[index]))) {
            path = "Gallery175914" + "/" + "gallery_736323_498785_175914" + "/" + items[index];
        }

        return path;
    }

    private Intent createShareIntent(int index)
    {
        Intent intent = null;

        if (canShare) {
            // The stream extra points at the content provider prefix followed by the asset path,
            // and the MIME type is fixed to image/jpeg whatever the file's extension.
            intent = new Intent(Intent.ACTION_SEND);
            if (intent != null) {
                if (canShare) {
                    intent.setType("image/jpeg");
                    String path = getPhotoPath(index);
                    if (path != "") {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + path));
                    }
                    else {
                        intent = null;
                    }
                }
                else {
                    intent = null;
                }
            }
        }

        if (intent != null) {
            // Wrapped in a chooser so the user picks the target app each time.
            intent = Intent.createChooser(intent, getString(R.string.share_using));
        }

        return intent;
    }

    private void setAsWallpaper(int index)
    {
        if (canSetWallpaper) {
            // Offer a "set as" chooser for the saved image where it is supported
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useChooser()) {
                if (canSetWallpaper) {
                    String path = getPhotoPath(index);
                    if (path != "") {
                        // Saves a public copy of the photo so the receiving app can open it
                        // through the media store.
                        Uri uri = saveWallpaperFile(index, canSetWallpaper);

                        File file = new File(uri.getPath());
                        String filePath = file.getAbsolutePath();

                        // Looks up the media store row whose data column equals the saved file's
                        // absolute path.
                        String[] projection = new String[] { MediaStore.Images.ImageColumns._ID };
                        String selection = MediaStore.Images.ImageColumns.DATA + "=? ";

                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, selection, new String[] { filePath }, null);

                        Uri contentUri = null;

                        // An existing row gives a content uri built from its id; otherwise, if the
                        // file is on disk, a new row is inserted and its uri is used.
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (file.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (contentUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(contentUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Grants the chosen app access to the content uri for this request.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));

                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {
                                startActivity(chooser);
                            }
                            catch (ActivityNotFoundException e) {
                                // When no app can handle the chooser, the WallpaperSupport
                                // fallback is shown if there is one, and otherwise the asset is
                                // streamed directly into the wallpaper.
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.showFallback(this);
                                } else {
                                    // No chooser available, set the wallpaper stream directly
                                    try {
                                        if (path != "") {
                                            try {
                                                // Set before setStream so the change broadcast that
                                                // follows makes the receiver show the success toast.
                                                wallpaperSetPending = true;
                                                InputStream inputStream = getResources().getAssets().open(path);
                                                try {
                                                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                                    wallpaperManager.setStream(inputStream);
                                                } finally {
                                                    // Closes the asset stream whether or not setStream
                                                    // succeeds.
                                                    inputStream.close();
                                                }
                                                getActivityTitleForAnalytics();
                                            } catch (IOException ioex) {
                                                wallpaperSetPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e1) {
                                        // ignored
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Otherwise set the wallpaper stream directly
            else {
                // Direct route: the asset is streamed to WallpaperManager without saving a copy or
                // showing a chooser.
                String path = getPhotoPath(index);
                if (path != "") {
                    try {
                        wallpaperSetPending = true;
                        InputStream inputStream = getResources().getAssets().open(path);
                        try {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                            wallpaperManager.setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException ioe) {
                        // Cleared on failure so a later wallpaper change made elsewhere does not
                        // produce a success toast.
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void updateFragment(int nPos, boolean captionsVisible, boolean animate)
    {
        // The bounds check lets callers pass positions such as position + 1 past the last page
        // without harm.
        if ((nPos >= 0) && (nPos < pagerAdapter.getCount())) {
            // instantiateItem returns the fragment already created for that position, or builds
            // one through getItem, and records it in pageFragments either way.
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, nPos);
            if (fragment != null) {
                fragment.setCaptionVisible(captionsVisible, animate);
            }
        }
    }

    /**
     * Builds one PhotoViewerFragment per entry in the photo files array and keeps a weak reference
     * per position so the captions toggle can reach live pages without holding destroyed ones in
     * memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Weak references let fragments dropped by the state adapter be collected; a cleared or
         * collected entry reads as null.
         */
        Map<Integer, WeakReference<Fragment>> pageFragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);

            // Clears the reference for a destroyed page so the captions loop skips it.
            WeakReference<Fragment> reference = pageFragments.get(position);
            if (reference != null) {
                reference.clear();
            }
        }

        @Override
        public final int getCount()
        {
            // The page count comes from the photo files array; the titles and captions arrays are
            // read at the same positions, so they must be at least as long.
            return (getResources().getStringArray(R.array.Gallery175914_photo_files)).length;
        }

        @Override
        public final Fragment getItem(int nPosition)
        {
            Resources res = getResources();
            if (res != null) {
                String [] photos = res.getStringArray(R.array.Gallery175914_photo_files);
                String [] titles = res.getStringArray(R.array.Gallery175914_photo_titles);
                String [] captions = res.getStringArray(R.array.Gallery175914_photo_captions);
                if ((photos != null) && (titles != null) && (captions != null)) {
                    // The current captionsVisible is passed in so a page built after a toggle
                    // starts in the matching state.
                    return PhotoViewerFragment.newInstance("Gallery175914" + "/" + "gallery_736323_498785_175914" + "/" + photos[nPosition], titles[nPosition], captions[nPosition], captionsVisible, captionStore);
                }
            }
            // Returning null when resources are unavailable leaves the page without a fragment.
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            Object createdFragment = super.instantiateItem(container, position);
            if (createdFragment != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)createdFragment;
                WeakReference<Fragment> reference = pageFragments.get(position);
                // Clears any older reference for this position before it is replaced, so only the
                // newest fragment stays reachable.
                if (reference != null) {
                    reference.clear();
                }
                pageFragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return createdFragment;
        }
    }
    
    /**
     * Reacts to the system wallpaper-changed broadcast; a change is reported only while
     * wallpaperSetPending is true, so wallpapers set by other apps or through the chooser produce
     * no toast.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Cleared after the toast so a single successful set is reported once.
                wallpaperSetPending = false;
            }
        }
    }

}
