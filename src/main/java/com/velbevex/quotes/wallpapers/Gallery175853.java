/*
 * Shows the app's bundled asset photos as a swipeable pager, and offers caption toggling, sharing
 * and setting a photo as wallpaper. The activity builds a PhotoPagerAdapter whose pages are
 * PhotoViewerFragment instances fed from three parallel string arrays, and it keeps weak
 * references to live pages so a caption toggle can reach each one. Wallpaper requests go through
 * setWallpaperWithPermission, which obtains external storage write permission before
 * setAsWallpaper either streams the asset into WallpaperManager or saves a copy and offers it
 * through a chooser. The wallpaperPending flag links setAsWallpaper to the broadcast receiver
 * registered in onCreate, so the success toast only follows a change this screen asked for.
 * captionState survives recreation through the saved instance state bundle.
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
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.StyleRes;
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

public class Gallery175853
        extends AndromoActivity
        implements ViewPager.OnPageChangeListener {

    // Shows a confirmation once the system reports a changed wallpaper
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Static, so all instances of this activity share one helper; here it only answers whether the
     * parent screen can be navigated to.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    int currentIndex = -1;
    /**
     * Gates reading the index_position extra in onCreate; while false, the pager opens at its
     * default page.
     */
    private boolean openAtIndex = false;
    /**
     * Evaluated once when the activity is constructed. It gates the context menu entry, the
     * options menu item and setAsWallpaper itself.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    /**
     * Fixed at true here. If it is set false, the share menu entries are not added and
     * createShareIntent returns null.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the captions toggle from the inflated menu.
     */
    private boolean captionsEnabled = true;
    /**
     * Set true just before the wallpaper stream is handed to WallpaperManager. It is cleared on an
     * IOException, or by WallpaperChangedReceiver after that receiver shows its toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption visibility, handed to each page as it is created. onCreate and
     * onRestoreInstanceState overwrite it, and the captions menu item flips it.
     */
    private boolean captionState = captionsEnabled;
    /**
     * Stays null until onCreate, which assigns it before the adapter exists, so every page built
     * by getItem receives the real instance.
     */
    private CaptionStore captionStore = null;
    /**
     * setWallpaperWithPermission sets this to 2, and onRequestPermissionsResult matches the
     * literal 2, so the two values must stay equal.
     */
    private int permissionRequestCode;

    /**
     * During a drag both the leaving page (position) and the next page (position + 1) are partly
     * visible, so both get the current caption state without animation. refreshPage ignores
     * position + 1 when it runs past the last page.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Update captions
        refreshPage(position, captionState, false);
        refreshPage(position + 1, captionState, false);
    }

    /**
     * Once the pager settles, the selected page gets the caption state again without animation, so
     * a page that was only partly refreshed during scrolling ends up in sync.
     */
    @Override
    public final void onPageSelected(int position) {
        pager.e = null;
        // Update captions
        refreshPage(position, captionState, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from a shared string array resource, not from this
        // class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175853_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Swaps each of the two unpinned detail styles for its pinned counterpart and returns any
     * other style unchanged. For example, DetailOverrides_UnpinnedNoImage becomes
     * DetailOverrides_PinnedNoImage, while a pinned style passes through as is.
     */
    @Override
    protected int getDetailOverridesResId() {
        @StyleRes int id = super.getDetailOverridesResId();
        if (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (id == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }

        return id;
    }

    /**
     * Creates one page per entry in the photo files array. fragmentCache maps a position to a weak
     * reference of the fragment last instantiated there, so the activity can reach live pages
     * without keeping discarded ones in memory.
     */
    public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Indexes the files, titles and captions arrays with the same position, so titles and
         * captions must be at least as long as files, or this throws
         * ArrayIndexOutOfBoundsException. The file name is prefixed with the same asset folder
         * that getPhotoPath uses. The method returns null only when the resources or one of the
         * arrays are null.
         */
        @Override
        public Fragment getItem(int position) {
            Resources res = getResources();
            if (res != null) {
                String[] files = res.getStringArray(R.array.Gallery175853_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery175853_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery175853_photo_captions);
                if (files != null && titles != null && captions != null) {
                    return PhotoViewerFragment.newInstance(
                            "Gallery175853/gallery_736323_498785_175853/" + files[position],
                            titles[position],
                            captions[position],
                            captionState,
                            captionStore
                    );
                }
            }

            return null;
        }

        @Override
        public int getCount() {
            // Re-reads the files array on every call, and only its length counts; the titles and
            // captions arrays are never checked here.
            return getResources().getStringArray(R.array.Gallery175853_photo_files).length;
        }

        /**
         * refreshPage also calls this to fetch a page, and the superclass hands back the fragment
         * already held for that position when there is one. Any earlier weak reference for the
         * position is cleared before it is replaced, so the map holds at most one entry per
         * position. The cast assumes every page came from getItem as a PhotoViewerFragment.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                PhotoViewerFragment cachedFragment = (PhotoViewerFragment) fragment;
                // Whenever fragment is created store its reference
                WeakReference<Fragment> fragRef = fragmentCache.get(position);
                if (fragRef != null) {
                    fragRef.clear();
                }
                fragmentCache.put(position, new WeakReference<Fragment>(cachedFragment));
            }

            return fragment;
        }

        /**
         * Clears the weak reference but keeps the map entry, so later lookups find a reference
         * whose get() returns null, and the caption loop skips it as not live.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragRef = fragmentCache.get(position);
            if (fragRef != null) {
                fragRef.clear();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called for every wallpaper-change broadcast while the activity is registered, including
     * changes made by other apps. Only a change that follows this screen's own request, marked by
     * wallpaperPending, shows a toast, and resetting the flag limits it to one toast per request.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only code 2, which setWallpaperWithPermission uses, is handled here; any other code goes
        // to the superclass. On a grant the wallpaper is taken from the page showing now, which
        // may differ from the page shown when permission was requested. A denial or an empty
        // result array does nothing.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    /**
     * Order matters: captionState and captionStore are set before the adapter is created and
     * attached, because every page the adapter builds reads both values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set built-in toolbar title
        setToolbarTitle(R.string.Gallery175853_activity_title);

        // Restore caption state
        if (savedInstanceState != null) {
            // A bundle without the key yields true, so captions show by default after recreation.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionState = captionsEnabled;
        }

        // Create the caption storage instance
        captionStore = CaptionStore.getInstance(this);

        // Register receiver (for setting wallpaper)
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Stays registered until onDestroy, so a broadcast that arrives while the user is in the
        // chooser or another app can still be seen and answered with the toast.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Adds a 16 dp gap between pages, converted to pixels for the current display; at a
        // density of 2.0 this is 32 px.
        pager.setPageMargin(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, getResources().getDisplayMetrics())
        );
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // A missing index_position extra, or the value -1, leaves the pager on its first page; any
        // other index jumps there without animation.
        if (openAtIndex) {
            Bundle extras = getIntent().getExtras();
            int index = -1;
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }

            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }


        // The same container and placement are loaded again in onDelayedAdLoad.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer, AdPlacements.CONTENT);
    }

    /**
     * The group id carries the action, 1 for wallpaper and 3 for share. Both items use item id 0,
     * so onContextItemSelected must switch on the group id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Inflates the full menu first, then removes the entries for features that are turned off.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share action is added in code rather than inflated, and it is always shown in
            // the toolbar with its own icon.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.velbevex.quotes.wallpapers.R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer, AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    private Uri saveImage(int index, boolean isWallpaper) {
        String path = getPhotoPath(index);
        if (path != "") {
            Uri assetUri = Uri.parse(path);
            if (assetUri != null) {
                String filename = assetUri.getLastPathSegment();
                String ext = extensionOf(filename);
                String newName = filename;
                if (isWallpaper) {
                    // A missing or empty last path segment falls back to the ".jpg" extension, so
                    // the copy still gets a usable name.
                    if (filename != null && !"".equals(filename)) {
                        ext = extensionOf(filename);
                        newName = "wallpaper";
                    } else {
                        ext = ".jpg";
                        newName = "wallpaper";
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        ext = ".jpg";
                        newName = "image";
                    }
                }

                File appDirectory;
                // getExternalStoragePublicDirectory only exists from API 8, so older versions
                // build the same Pictures path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    appDirectory = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES
                            ),
                            File.separator + "Attitude Quotes Wallpapers"
                    );
                } else {
                    appDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
                }
                // The folder is created on the first save; later saves reuse it.
                if (!appDirectory.exists()) {
                    appDirectory.mkdirs();
                }

                String dir = appDirectory.getAbsolutePath();
                String newFileUrl = null;
                if (dir != null) {
                    newFileUrl = uniqueFileUri(dir, newName, ext);
                }
                Uri result = null;
                File out = null;
                if (newFileUrl != null) {
                    result = Uri.parse(newFileUrl);
                    if (result != null) {
                        out = new File(result.getPath());
                    }
                }
                if (out != null) {
                    try {
                        // openFd throws an IOException for assets compressed in the APK, and that
                        // takes the catch path, which deletes the target file and returns null.
                        copyAssetToFile(getResources().getAssets().openFd(path), out);
                        // The broadcast lets the media scanner add the new file to MediaStore, so
                        // that setAsWallpaper's query can find it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    } catch (IOException e) {
                        e.printStackTrace();
                        out.delete();
                        result = null;
                    }
                }
                return result;
            }
        }
        return null;
    }

    private static String uniqueFileUri(String dirname, String filename, String extension) {
        String name = filename + extension;
        File file = new File(dirname, name);
        int counter = 0;

        while (file.exists()) {
            counter++;
            name = filename + counter + extension;
            file = new File(dirname, name);
        }

        return "file://" + dirname + File.separator + name;
    }

    /**
     * Goes straight to setAsWallpaper when the permission is already granted. Otherwise it
     * requests the permission directly, or first shows an OK/Cancel explanation when the system
     * says a rationale is due; only OK goes on to request it. The result arrives in
     * onRequestPermissionsResult.
     */
    private void setWallpaperWithPermission() {
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask for permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            } else {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // Ask for permission
                                ActivityCompat.requestPermissions(Gallery175853.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener);
                builder.create().show();
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The action always targets the page showing now, not the view the menu was opened on.
        int position = pager.getCurrentItem();
        if (position != -1) {
            int itemGroupId = item.getGroupId();
            switch (itemGroupId) {
                // The item is marked handled even when wallpaper is disabled, so the superclass
                // never sees it.
                case 1:
                    if (wallpaperEnabled) {
                        setWallpaperWithPermission();
                    }
                    handled = true;
                    break;

                // Group 2 is consumed without any action.
                case 2:
                    handled = true;
                    break;

                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(position);

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                default:
                    // Unknown groups go to the superclass right away instead of falling through to
                    // the handled check below.
                    return super.onContextItemSelected(item);
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Copies the asset in 8192-byte chunks until read returns -1. An IOException from the copy or
     * from closing is logged and rethrown, so saveImage can delete the partial file and report
     * failure.
     */
    private static void copyAssetToFile(AssetFileDescriptor asset, File destination) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            int size = 8192;

            byte[] buffer = new byte[size];
            in = new BufferedInputStream(asset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destination));

            while (true) {
                int read = in.read(buffer);
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The input stream is closed before the output stream; if closing the input throws,
            // the output stream is not closed.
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
     * Builds an ACTION_SEND intent with the type image/jpeg, whatever the file's extension, and
     * points it at the asset through the app's file asset provider authority. The result is
     * wrapped in a chooser. It returns null when sharing is off or the position has no photo.
     */
    private Intent createShareIntent(int position) {
        if (shareEnabled) {
            Intent shareIntent = null;
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                String path = getPhotoPath(position);
                if (path != "") {
                    // The stream Uri is the provider authority followed by the same asset path
                    // that getPhotoPath builds.
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                            Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + path)
                    );
                } else {
                    shareIntent = null;
                }
            }

            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString((R.string.share_using)));
            }

            return shareIntent;
        }

        return null;
    }

    /**
     * Returns the asset path for a valid position with a non-empty file entry, and "" otherwise.
     * For example, position 3 in a three-entry array returns "".
     */
    private String getPhotoPath(int position) {
        String[] files = getResources().getStringArray(R.array.Gallery175853_photo_files);
        if (position >= 0 && position < files.length && !"".equals(files[position])) {
            return "Gallery175853/gallery_736323_498785_175853/" + files[position];
        }

        return "";

    }

    /**
     * Has two routes. Below API 9, when WallpaperSupport.useChooser() is false, the asset is
     * streamed straight into WallpaperManager. Otherwise a copy is saved to public storage and
     * offered to other apps through an ACTION_ATTACH_DATA chooser. Stream-setting is the last
     * resort when no activity handles that chooser.
     */
    private void setAsWallpaper(int position) {
        if (!wallpaperEnabled) {
            return;
        }

        // Before Android 2.3, set the wallpaper directly through WallpaperManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
            String path = getPhotoPath(position);
            if (path != "") {
                try {
                    // Set before setStream, so a change broadcast that arrives during or right
                    // after the call still finds the flag and shows the toast.
                    wallpaperPending = true;
                    InputStream stream = getResources().getAssets().open(path);
                    try {
                        WallpaperManager.getInstance(Gallery175853.this).setStream(stream);
                    } finally {
                        stream.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, com.velbevex.quotes.wallpapers.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (!wallpaperEnabled) {
                return;
            }
            String path = getPhotoPath(position);
            if (path != "") {
                // wallpaperEnabled is always true at this point, so the saved copy is named
                // "wallpaper".
                Uri result = saveImage(position, wallpaperEnabled);
                if (result == null) {
                    Toast.makeText(this, com.velbevex.quotes.wallpapers.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }

                File file = new File(result.getPath());
                if (file != null) {
                    String filePath = file.getAbsolutePath();
                    Uri uri = null;
                    String[] projection = new String[]{MediaStore.Images.ImageColumns._ID};

                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            MediaStore.Images.ImageColumns.DATA + "=? ",
                            new String[]{filePath},
                            null
                    );

                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.ImageColumns.DATA, filePath);
                        uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // These flags let the receiving app read the image through the MediaStore
                        // Uri.
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        if (intent != null) {
                            // NEW_TASK is added to the chooser intent itself, after it wraps the
                            // attach intent.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                // The stream route below is used only when no activity handles the
                                // chooser and WallpaperSupport has no fallback.
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.showFallback(this);
                                } else {
                                    try {
                                        if (path != "") {
                                            wallpaperPending = true;
                                            InputStream stream = getResources().getAssets().open(path);
                                            try {
                                                WallpaperManager.getInstance(Gallery175853.this).setStream(stream);
                                            } finally {
                                                stream.close();
                                            }
                                            getActivityTitleForAnalytics();
                                        }
                                    } catch (IOException e) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, com.velbevex.quotes.wallpapers.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } catch (NullPointerException e) {
                                        // Ignored
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Re-reads the same key that onCreate reads, with the same default of true, before the
            // superclass restores its view state.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Stored so that a caption toggle survives rotation and process recreation.
            outState.putBoolean("CaptionState", captionState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.set_as_wallpaper: {
                // Uses the same permission-checked path as the context menu's wallpaper entry.
                setWallpaperWithPermission();
                break;
            }

            case R.id.captions: {
                // The current page gets true as the second setCaptionVisible argument, and every other
                // live page gets false. Pages that are not live pick up captionState when they are
                // next created.
                captionState = !captionState;

                // Update current item
                int index = pager.getCurrentItem();
                refreshPage(index, captionState, true);

                // Update all the other items
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // Checks every position, but only entries whose weak reference still resolves
                    // are updated; positions never created, or whose pages were destroyed, are
                    // skipped.
                    WeakReference<Fragment> fragRef = pagerAdapter.fragmentCache.get(i);
                    Object fragment = fragRef != null ? fragRef.get() : null;
                    if (i != index && fragment != null) {
                        ((PhotoViewerFragment) fragment).setCaptionVisible(captionState, false);
                    }
                }

                break;
            }

            case R.id.share: {
                // Shares the page showing now, using the same intent the context menu builds.
                startActivity(createShareIntent(pager.getCurrentItem()));
                break;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    /**
     * The bounds check lets callers pass position + 1 past the last page safely. A page is fetched
     * through instantiateItem, which returns the existing fragment or builds one through getItem,
     * and the fragment cache is updated along the way.
     */
    private void refreshPage(int index, boolean visible, boolean animate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }
    }
}
