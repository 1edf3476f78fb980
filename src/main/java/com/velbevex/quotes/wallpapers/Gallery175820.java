/*
 * Shows a swipeable gallery of photos bundled as app assets and lets the user set the current
 * photo as wallpaper or share it. The photos are listed in a string array resource. A
 * FragmentStatePagerAdapter builds one viewer fragment per array entry and keeps weak references
 * to the live ones, so caption visibility can be pushed to them when pages scroll or the captions
 * option is toggled. To set a wallpaper, the activity checks storage permission, copies the asset
 * into the public Pictures folder, finds or inserts its MediaStore row and opens a "set as"
 * chooser; otherwise it streams the asset straight into WallpaperManager. A receiver registered in
 * onCreate and removed in onDestroy confirms direct wallpaper sets with a toast.
 */
package com.velbevex.quotes.wallpapers;

import android.annotation.SuppressLint;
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
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery175820 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Shared by every instance of this activity because it is static; in this class it is used
     * only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    int selectedPosition = -1;
    private boolean restoreIndex = false;

    /**
     * Computed once, when the activity object is constructed. It gates the context menu item, the
     * options menu item and all of setWallpaperFromPhoto.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Set to 2 before each permission request so that the dialog listener and the direct request
     * use the same code; onRequestPermissionsResult matches that literal 2.
     */
    private int permissionRequestCode;
    /**
     * Starts from captionsEnabled, which is true, but onCreate and onRestoreInstanceState
     * overwrite it from saved state when there is any.
     */
    private boolean captionsVisible = captionsEnabled;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    private CaptionStore captionStore = null;

    /**
     * ACTION_WALLPAPER_CHANGED arrives for any wallpaper change while the receiver is registered.
     * The toast appears only when a direct set from this activity is pending, and clearing the
     * flag limits it to one toast per set.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive (Context context, Intent intent) {
            if (Gallery175820.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery175820.this.wallpaperPending = false;
            }
        }
    };

    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Set true only just before a direct WallpaperManager.setStream call, and reset on
     * IOException. The chooser route never sets it, so wallpapers set through another app bring no
     * toast from here.
     */
    private boolean wallpaperPending = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Gallery175820_activity_title);
    }

    @Override
    protected boolean isParentReachable () {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.photo_main);
    }

    /**
     * While dragging, the page at position and its right neighbour are both partly visible, so
     * both get the current caption state. Past the last page the bounds check in
     * applyCaptionStateAt skips the call; with 5 photos, a scroll at position 4 asks for 5 and
     * nothing happens.
     */
    @Override
    public final void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
        applyCaptionStateAt(position, captionsVisible, false);
        applyCaptionStateAt(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged (int state) {
    }

    @Override
    public final void onPageSelected (int i) {
        // Clears the pager's field e before the caption state is applied to page i.
        pager.e = null;
        applyCaptionStateAt(i, captionsVisible, false);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery175820_activity_title);

        // A saved bundle wins and defaults to true if the key is absent. A fresh start takes
        // captionsEnabled. onRestoreInstanceState later reads the same key again.
        captionsVisible = (savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled);
        // Must be set before the adapter is attached, because createFragmentForItem passes
        // captionStore to every new fragment.
        captionStore = CaptionStore.getInstance(this);

        final IntentFilter wallpaperChangedReceiverIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The receiver stays registered for the whole activity lifetime, not just while it is in
        // the foreground, until the matching unregister in onDestroy.
        registerReceiver(wallpaperChangedReceiver, wallpaperChangedReceiverIntentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; on a display with density 2.0 this
        // gives a 32px margin.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (restoreIndex) {
            final Bundle extras = getIntent().getExtras();
            final int index = (extras != null ? extras.getInt("index_position", -1) : -1);
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), com.velbevex.quotes.wallpapers.AdPlacements.CONTENT);
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts. Any other style id from
     * the superclass is returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId () {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected boolean isDetailActivity () {
        return true;
    }

    @SuppressLint("NewApi")
    private void checkPermissionAndSetWallpaper () {
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system reports it should be, typically
            // after an earlier denial. Otherwise the permission is requested directly. If it is
            // already granted, the wallpaper is set at once for the current page.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final String rationaleString = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick (final DialogInterface di, final int which) {
                        // Both dialog buttons share this listener. Only the positive button requests
                        // the permission; any other button just dismisses.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery175820.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery175820.this.permissionRequestCode);
                                return;
                            default:
                        }
                    }
                };
                // Cancel reaches the default branch of the shared listener, so the wallpaper is
                // not set and nothing further happens.
                new AlertDialog.Builder(this).setMessage(rationaleString).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, this.permissionRequestCode);
            }
        } else {
            setWallpaperFromPhoto(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty grantResults array, as from an interrupted request, is treated like a
                // denial. A denial silently does nothing; any other request code goes to the
                // superclass.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaperFromPhoto(pager.getCurrentItem());
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Items are told apart by group id (1 for wallpaper, 3 for share) while every item id is
        // 0, which is why onContextItemSelected switches on getGroupId.
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Takes one of two routes. On Gingerbread or later, or when WallpaperSupport.useChooser() is
     * true, it copies the asset to a file, resolves a MediaStore content URI and opens a "set as"
     * chooser. Otherwise it streams the asset into WallpaperManager. position is a pager index,
     * resolved through getPhotoAssetPath.
     */
    private void setWallpaperFromPhoto (int position) {
        if (wallpaperEnabled) {
            if ((VERSION.SDK_INT >= VERSION_CODES.GINGERBREAD) || WallpaperSupport.useChooser()) {
                if (wallpaperEnabled) {
                    String assetPath = getPhotoAssetPath(position);
                    if (assetPath != "") {
                        Uri uri = saveImageToGallery(position, wallpaperEnabled);
                        File file = new File(uri.getPath());
                        String photoFilePath = file.getAbsolutePath();
                        ContentResolver cr = getContentResolver();

                        Uri imageContentUri = null;
                        // Looks the copied file up in MediaStore by its _data path so that an
                        // existing row is reused. The scan broadcast sent by saveImageToGallery
                        // may not have finished yet, so the row can be missing.
                        Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI,
                                                 new String[] {Media._ID},
                                                 "_data=? ",
                                                 new String[] {photoFilePath}, null);
                        if ((cursor != null) && (cursor.moveToFirst())) {
                            int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
                            imageContentUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (file.exists()) {
                            ContentValues values = new ContentValues();
                            values.put("_data", photoFilePath);
                            imageContentUri = cr.insert(Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (imageContentUri != null) {
                            // ATTACH_DATA with an image MIME type reaches apps that offer "set
                            // as"; the read and write grants let the chosen app open the content
                            // URI.
                            Intent wallpaperIntent = new Intent("android.intent.action.ATTACH_DATA");
                            wallpaperIntent.setDataAndType(imageContentUri, "image/*");
                            wallpaperIntent.putExtra("mimeType", "image/*");
                            wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            wallpaperIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            wallpaperIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK goes on the chooser intent returned by createChooser, not
                            // on the wrapped ATTACH_DATA intent.
                            wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(wallpaperIntent);
                                return;
                            } catch (ActivityNotFoundException ext) {
                              // No activity handles "set as"; fall back to setting the wallpaper directly
                              if (WallpaperSupport.hasFallback()) {
                                WallpaperSupport.showFallback(this);
                              } else {
                                try {
                                  if (assetPath != "") {
                                    try {
                                        this.wallpaperPending = true;
                                        final InputStream is = getResources().getAssets().open(assetPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(is);
                                        } finally {
                                            is.close();
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (final java.io.IOException ioex) {
                                        this.wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                  }
                                } catch (final NullPointerException npex) {}
                              }
                            }
                        }
                    }
                }
                // Returning here means the direct stream path below is reached only when the SDK
                // check and useChooser() are both false.
                return;
            }
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                try {
                    // The flag is raised before setStream, so the ACTION_WALLPAPER_CHANGED
                    // broadcast it triggers shows the success toast. It is cleared on failure so
                    // that a later unrelated change shows no toast. No file copy is needed because
                    // the asset is read as a stream.
                    this.wallpaperPending = true;
                    final InputStream is = getResources().getAssets().open(assetPath);
                    try {
                        WallpaperManager.getInstance(this).setStream(is);
                    } finally {
                        is.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (final java.io.IOException ioex) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Appends a counter to the file name until it no longer collides with an existing file
    private static String buildUniqueFileUri (String folderPath, String fileName, String fileExt) {
        String uniqueName = fileName + fileExt;
        File fileTest = new File(folderPath, uniqueName);
        for (int index = 1; fileTest.exists(); index++) {
            uniqueName = fileName + index + fileExt;
            fileTest = new File(folderPath, uniqueName);
        }
        return "file://" + folderPath + File.separator + uniqueName;
    }

    /**
     * Returns null only when the index has no asset path; otherwise returns a file URI for a new
     * unique file in the public Pictures subfolder. With asWallpaper the base name becomes
     * "wallpaper" and keeps the asset's extension; otherwise the asset's own name is kept.
     */
    private Uri saveImageToGallery (int index, boolean asWallpaper) {
       Uri uri = null;
        String assetPath = getPhotoAssetPath(index);
        if (assetPath == "") {
            return null;
        }

        uri = Uri.parse(assetPath);

        if (uri != null) {
            File destination = null;
            String fileName = uri.getLastPathSegment();
            String ext = extensionOf(fileName);
            if (asWallpaper) {
                // A missing or empty last path segment falls back to "wallpaper.jpg" or
                // "image.jpg". For an asset ending in photo.png with asWallpaper, fileName becomes
                // "wallpaper" and ext is whatever extensionOf gives for photo.png.
                if ((fileName == null) || ("".equals(fileName))) {
                    fileName = "wallpaper";
                    ext = ".jpg";
                } else {
                    ext = extensionOf(fileName);
                    fileName = "wallpaper";
                }
            } else if ((fileName == null) || ("".equals(fileName))) {
                fileName = "image";
                ext = ".jpg";
            }

            File folder;
            // Froyo and later ask the platform for the public Pictures directory; older builds
            // build the path by hand under the external storage root. Both end in the same named
            // subfolder, and the result of mkdirs is not checked.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
              folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
            } else {
              folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
            }
            if (!folder.exists()) {
              folder.mkdirs();
            }

            String destFileUri = folder.getAbsolutePath();
            if (destFileUri != null) {
                destFileUri = buildUniqueFileUri(destFileUri, fileName, ext);
            }
            if (destFileUri != null) {
                uri = Uri.parse(destFileUri);
            } else {
                uri = null;
            }
            if (uri != null) {
                destination = new File(uri.getPath());
            }
            if (destination != null) {
                try {
                    // openFd only works for assets stored uncompressed. Otherwise it throws an
                    // IOException, which removes the partial copy and is reported here, and the
                    // destination URI is still returned.
                    copyAssetToFile(getResources().getAssets().openFd(assetPath), destination);
                    // Asks the media scanner to index the new file so that gallery apps, and the
                    // MediaStore lookup in setWallpaperFromPhoto, can find it.
                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    // The partly written file is removed. The failure toast appears only for the
                    // wallpaper case; a plain save fails silently apart from the stack trace.
                    destination.delete();
                    if (asWallpaper) {
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        return uri;
    }

    /**
     * Copies the asset in 8 KB chunks through buffered streams and closes both in finally. Errors
     * are printed and rethrown so the caller can delete the destination and report the failure.
     */
    private static void copyAssetToFile (AssetFileDescriptor afd, File destination) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destination));
            byte[] buf = new byte[8192];
            int sz = -1;
            // read returns -1 at end of stream, and only the sz bytes actually read are written. A
            // 20000-byte asset is copied as 8192, 8192, then 3616 bytes.
            while ((sz = in.read(buf)) != -1) {
                out.write(buf, 0, sz);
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
            } catch (IOException e2) {
                e2.printStackTrace();
                throw e2;
            }
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        final int position = pager.getCurrentItem();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group ids match those given in onCreateContextMenu. Group 2 is consumed with no
        // action, and any other group goes to the superclass.
        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    checkPermissionAndSetWallpaper();
                    return true;
                }
                return true;
            case 2:
                return true;
            case 3:
                if (shareEnabled) {
                    Intent shareIntent = buildShareIntent(position);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds a SEND intent of type image/jpeg whose stream extra is a content URI made of the
     * app's provider authority followed by the asset path, then wraps it in a chooser. It returns
     * null when sharing is off or the position has no asset.
     */
    private Intent buildShareIntent(int position) {
        Intent intent = null;
        if (shareEnabled) {
          if (shareEnabled) {
            intent = new Intent("android.intent.action.SEND");
            intent.setType("image/jpeg");
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
              intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath));
            } else {
              intent = null;
            }
          } else {
            intent = null;
          }
          if (intent != null) {
            intent = Intent.createChooser(intent, getString(R.string.share_using));
          } else {
            intent = null;
          }
        }
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        // Removes inflated items for features that are off. Share is added in code under
        // R.id.share so that onOptionsItemSelected handles it, and it is always shown as an action
        // with its icon.
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem shareAction = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                checkPermissionAndSetWallpaper();
                return true;
            case R.id.share:
                // Shares the photo on the page currently shown in the pager.
                startActivity(buildShareIntent(pager.getCurrentItem()));
                return true;
            case R.id.captions:
                // Toggles captions. The current page is updated with animate true, and the
                // other live fragments without it. Fragments created later read captionsVisible in
                // createFragmentForItem.
                captionsVisible ^= true;
                int position = pager.getCurrentItem();
                applyCaptionStateAt(position, captionsVisible, true);
                // Positions never instantiated, or whose fragment was destroyed, yield a null or
                // cleared reference and are skipped.
                int i = 0;
                while (i < pagerAdapter.getCount()) {
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    PhotoViewerFragment frag = (PhotoViewerFragment) ((ref != null) ? ref.get() : null);
                    if ((i != position) && (frag != null)) {
                        frag.setCaptionVisible(captionsVisible, false);
                    }
                    i++;
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    /**
     * The bounds check rejects -1 and getCount(). FragmentStatePagerAdapter.instantiateItem
     * returns the fragment already held for the position or creates one through getItem, so this
     * call can create a fragment, and the override records a weak reference to it.
     */
    private void applyCaptionStateAt (int position, boolean visible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (frag != null) {
                frag.setCaptionVisible(visible, animate);
            }
        }
    }

    /**
     * Maps a pager index to its asset path under the fixed gallery folder. It returns "" for an
     * out-of-range index or an empty array entry; index 0 with entry "a.jpg" gives
     * "Gallery175820/gallery_736323_498785_175820/a.jpg".
     */
    private String getPhotoAssetPath (int index) {
        Resources res = getResources();
        String path = "";
        String[] photoFiles = res.getStringArray(R.array.Gallery175820_photo_files);
        if (index >= 0 && index < photoFiles.length) {
            if (!"".equals(photoFiles[index])) {
                path = "Gallery175820/gallery_736323_498785_175820/" + photoFiles[index];
            }
        }
        return path;
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        // Read before super so the flag is set before the superclass restores views; the default
        // is true, as in onCreate.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onStart () {
        super.onStart();
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onPause () {
        super.onPause();
    }

    @Override
    protected void onStop () {
        super.onStop();
    }

    /**
     * The page count is the length of the photo files array, re-read from resources on each call.
     * fragmentRefs maps a position to a weak reference to the last fragment instantiated there.
     * destroyItem clears the reference but keeps the map entry, so later lookups see get() return
     * null.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            return getResources().getStringArray(R.array.Gallery175820_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            return createFragmentForItem(position);
        }

        @Override
        public final Object instantiateItem (ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment) obj;
                // Any earlier reference for this position is cleared before being replaced, so
                // only one live entry exists per position.
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(frag));
            }
            return obj;
        }

        @Override
        public final void destroyItem (ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        /**
         * Indexes three parallel arrays with the same position, so the titles and captions arrays
         * must be at least as long as the files array. It passes the current captionsVisible so
         * that fragments created after a toggle start in the toggled state, and returns null only
         * when resources are unavailable.
         */
        PhotoViewerFragment createFragmentForItem (int position) {
            PhotoViewerFragment instance = null;
            Resources res = getResources();
            if (res != null) {
                String[] photoFilesList          = res.getStringArray(R.array.Gallery175820_photo_files);
                String[] photoTitlesList         = res.getStringArray(R.array.Gallery175820_photo_titles);
                String[] photoCaptionsList       = res.getStringArray(R.array.Gallery175820_photo_captions);
                if (photoFilesList != null && photoTitlesList != null &&
                    photoCaptionsList != null) {
                    instance = PhotoViewerFragment.newInstance("Gallery175820/gallery_736323_498785_175820/" + photoFilesList [position],
                                                     photoTitlesList [position],
                                                     photoCaptionsList [position],
                                                     captionsVisible,
                                                     captionStore);
                }
            }
            return instance;
        }
    }
}
