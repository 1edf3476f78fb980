/*
 * Shows a fixed set of bundled asset images in a swipeable pager, one PhotoViewerFragment per
 * page, with captions that can be toggled, sharing, and a set-as-wallpaper action. File names come
 * from a resource string array, and getPhotoPath and the adapter both prefix them with the same
 * asset folder. Setting a wallpaper goes through setWallpaperWithPermission, then applyWallpaper,
 * which copies the asset into public storage, finds or creates its MediaStore entry and hands it
 * to a chooser. It falls back to WallpaperManager.setStream when no app can take it. Caption
 * visibility is kept in captionsVisible and saved under "CaptionState". The wallpaper receiver is
 * registered in onCreate and unregistered in onDestroy.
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

public class Gallery175883 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    PhotoViewPager pager;

    PhotoPagerAdapter pagerAdapter;
    int selectedPosition = -1;
    /**
     * While false, onCreate skips the index_position intent extra and the pager opens at its
     * default page.
     */
    private boolean useIntentIndex = false;
    /**
     * Evaluated once when the activity is constructed; it gates the wallpaper menu entries and the
     * start of applyWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;

    /**
     * The same instance must be passed to both registerReceiver and unregisterReceiver, so it is
     * kept in a final field.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Set just before a direct WallpaperManager.setStream call and cleared on failure or when the
     * change broadcast arrives. The success toast then only follows a change this activity made
     * directly.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Only an initial value; onCreate overwrites it from saved state or captionsEnabled.
     */
    private boolean captionsVisible = captionsEnabled;

    /**
     * Stays null until onCreate fills it; getItem passes it to every fragment it builds.
     */
    private CaptionStore captionStore = null;

    private Uri copyWallpaperToStorage(int photoPosition, boolean forWallpaper) {
        // Copy wallpaper image to storage
        String path = getPhotoPath(photoPosition);
        if (path != "") {
            Uri photoUri = Uri.parse(path);
            if (photoUri != null) {
                File mediaFile = null;
                String name = photoUri.getLastPathSegment();
                // For a named non-wallpaper copy this is the extension used; the wallpaper branch
                // recomputes it.
                String ext = extensionOf(name);
                if (forWallpaper) {
                    // An asset path ending in a separator has an empty last segment, so a default
                    // name and ".jpg" are used.
                    if (name == null || "".equals(name)) {
                        name = "wallpaper";
                        ext = ".jpg";
                    } else {
                        ext = extensionOf(name);
                        name = "wallpaper";
                    }
                } else {
                    if (name == null || "".equals(name)) {
                        name = "image";
                        ext = ".jpg";
                    }
                }

                File sdDir;
                // From API 8 the platform gives the public Pictures directory; older devices build
                // the same location by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
                    sdDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
                } else {
                    sdDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
                }
                if (!sdDir.exists()) {
                    // Creates the folder and any missing parents on first use.
                    sdDir.mkdirs();
                }

                // Determine where to save the saved file
                String photoFilePath = null;
                String sdPath = sdDir.getAbsolutePath();
                if (sdPath != null) {
                    // The unique path keeps an earlier copy from being overwritten.
                    photoFilePath = uniqueFilePath(sdPath, name, ext);
                }
                if (photoFilePath != null) {
                    photoUri = Uri.parse(photoFilePath);
                    if (photoUri != null) {
                        mediaFile = new File(photoUri.getPath());
                    }
                } else {
                    photoUri = null;
                }

                // Save the file
                if (mediaFile != null) {
                    // openFd needs the asset to be stored uncompressed in the package; otherwise
                    // it throws an IOException, which lands in the catch below.
                    try {
                        // Just use a binary copy of the input photo resource asset to the output photo gallery location
                        copyAssetToFile(getResources().getAssets().openFd(path), mediaFile);
                        // This causes the newly added file to become immediately visible to other apps through the media provider
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri);
                        sendBroadcast(scanIntent);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        // Removes the partly written file so no broken image is left in the
                        // gallery folder.
                        mediaFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return photoUri;
            }
        }

        return null;
    }

    private static String uniqueFilePath(String path, String baseName, String ext) {
        String name = baseName + ext;
        File file = new File(path, name);
        int n = 0;
        while (file.exists()) {
            n++;
            name = baseName + n + ext;
            file = new File(path, name);
        }

        return "file://" + path + File.separator + name;
    }

    /**
     * Holds the request code shared by both requestPermissions calls; onRequestPermissionsResult
     * matches it as case 2.
     */
    private int permissionRequestCode;

    /**
     * Saving into public Pictures needs WRITE_EXTERNAL_STORAGE. If it is granted, the current page
     * is applied at once. Otherwise the permission is requested, behind an explanation dialog when
     * the system asks for one, and onRequestPermissionsResult finishes the job on a grant.
     */
    private void setWallpaperWithPermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // One listener serves both dialog buttons and tells them apart by which.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery175883.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Nothing to do
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener).create().show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Uses the page showing at the moment of the call.
            applyWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Ignores positions outside the adapter range. instantiateItem returns the fragment already
     * attached for the position, or builds one through getItem, so refreshing a page not yet built
     * may create it. resetTransform is passed through unchanged.
     */
    private void refreshFragment(int position, boolean captionsVisible, boolean resetTransform) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            final PhotoViewerFragment page = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (page != null) {
                page.setCaptionVisible(captionsVisible, resetTransform);
            }
        }
    }

    /**
     * The system sends this broadcast for any wallpaper change, including ones from other apps, so
     * the pending flag decides whether the toast is shown.
     */
    private class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }


    @Override
    public final void onPageScrollStateChanged(int position) {
    }

    /**
     * Called repeatedly during a drag. i is the leftmost visible page and i+1 the page coming in.
     * On the last of 5 pages, i is 4 and refreshFragment ignores 5.
     */
    @Override
    public final void onPageScrolled(int i, float v, int offsetPixels) {
        // Refresh the current and next pages
        refreshFragment(i, captionsVisible, false);
        refreshFragment(i + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int state) {
        pager.e = null;
        // The parameter holds the newly selected page position, despite its name.
        refreshFragment(state, captionsVisible, false);
    }

    /**
     * Streams the asset into the file through an 8 KB buffer. A read or write IOException is
     * logged and rethrown, so copyWallpaperToStorage's catch still runs, and both streams are
     * closed in finally.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFile, File file)
            throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFile.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            int length;
            // read returns -1 at end of stream. Only length bytes are written, so a 20000-byte
            // asset goes out as 8192, 8192 and 3616.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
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
                    // Closing the buffered stream flushes its last bytes to the file; without it
                    // the tail of the image could be lost.
                    outputStream.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                throw ioe;
            }
        }
    }

    /**
     * Builds pages on demand from the photo resource arrays. fragmentRefs maps a position to a
     * weak reference to its live fragment, so the caption toggle can reach pages without keeping
     * them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // Read from resources on every call. The titles and captions arrays must be at least
            // this long, or getItem indexes past their end.
            return getResources().getStringArray(R.array.Gallery175883_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;

            Resources res = getResources();
            if (res != null) {
                String[] items = res.getStringArray(R.array.Gallery175883_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery175883_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery175883_photo_captions);
                if (items != null && titles != null && captions != null) {
                    // We have a position to display, instantiate a page for it
                    fragment = PhotoViewerFragment.newInstance("Gallery175883/gallery_736323_498785_175883/" + items[position],
                            titles[position],
                            captions[position],
                            captionsVisible,
                            captionStore);
                }
            }

            return fragment;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // The reference is cleared but the map entry stays, so later lookups for this position
            // see null from get().
            if (fragmentRefs != null) {
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the existing fragment or one from getItem; the map is then
            // repointed at whichever fragment is live for the position.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                if (fragmentRefs != null) {
                    WeakReference<Fragment> ref = fragmentRefs.get(position);
                    if (ref != null) {
                        ref.clear();
                    }
                    fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
                }
            }
            return object;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175883_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts; any other style passes
     * through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else
        if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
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

    /**
     * Dispatches on the group ids set in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
     * 2 has no item added but is still consumed. The local selectedPosition shadows the field of
     * the same name.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedPosition = pager.getCurrentItem();
        if (selectedPosition != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Wallpaper
                    if (wallpaperEnabled) {
                        setWallpaperWithPermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    // Share
                    if (shareEnabled) {
                        Intent intent = createShareIntent(selectedPosition);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery175883_activity_title);

        // Saved state wins and defaults to true when the key is absent; a fresh start uses
        // captionsEnabled.
        captionsVisible = (savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled);
        captionStore = CaptionStore.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy, so the receiver lives as long as the
        // activity.
        this.registerReceiver(wallpaperChangedReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp into pixels for the screen density; at density 2.0 the gap between pages
        // is 32px.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // Routes page callbacks to this activity so caption state follows scrolling and selection.
        pager.setOnPageChangeListener(this);

        if (useIntentIndex) {
            // Get the position passed with the intent
            int position = -1;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                position = bundle.getInt("index_position", -1);
            }

            // If the intent gives a valid position then show that page
            if (position != -1) {
                pager.setCurrentItem(position, false);
            }
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // Group ids here must match the cases in onContextItemSelected.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The inflated menu declares every item, and disabled features are removed afterward.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // Added in code with id R.id.share so onOptionsItemSelected handles it the same way as
            // the other items.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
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

        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Disconnect the wall paper changed receiver
        super.onDestroy();

        // After this no more wallpaper broadcasts reach the receiver.
        this.unregisterReceiver(wallpaperChangedReceiver);
    }

    /**
     * Builds an ACTION_SEND intent carrying a content URI for the page's asset, wrapped in a
     * chooser. It returns null when sharing is off or the index has no photo. The MIME type is
     * fixed at image/jpeg whatever the file's extension.
     */
    private Intent createShareIntent(int index) {
        // Check capabilities
        if (!shareEnabled) {
            return null;
        }

        Intent shareIntent = null;
        if (shareEnabled) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");

            Uri photoUri = null;
            String path = getPhotoPath(index);
            if (path != "") {
                // The asset path follows the provider authority, so the provider receives it as
                // the URI path.
                photoUri = Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + path);
                if (photoUri != null) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                }
            } else {
                shareIntent = null;
            }
        }

        if (shareIntent != null) {
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return null;
    }

    /**
     * Returns "" for an index out of range or an empty array entry; callers treat "" as no photo.
     */
    private String getPhotoPath(int index) {
        String out = "";
        String[] items = getResources().getStringArray(R.array.Gallery175883_photo_files);
        if (index >= 0 && index < items.length && !"".equals(items[index])) {
            out = "Gallery175883/gallery_736323_498785_175883/" + items[index];
        }
        return out;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        switch (menuItem.getItemId()) {
            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                break;
            case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));
                break;
            case R.id.captions:
                // Toggles the shared flag. The current page is refreshed with a transform reset,
                // and every other live page reachable through the weak references is updated
                // without one. Pages built later receive the flag through getItem.
                captionsVisible = !captionsVisible;
                int selectedPosition = pager.getCurrentItem();
                refreshFragment(selectedPosition, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment page = null;
                    // A missing entry or a cleared reference yields null, and that page is
                    // skipped.
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        page = ref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) page;
                    if (i != selectedPosition && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Applies to whichever page is current when the result arrives, which may
                    // differ from the page the user started on.
                    applyWallpaper(pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Same key and default as onCreate, so the two stay consistent.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Read back under "CaptionState" by onCreate and onRestoreInstanceState.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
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

    /**
     * On API 9 and later, or when WallpaperSupport.useChooser says so, copies the image to
     * storage, finds or creates its MediaStore row and opens an ACTION_ATTACH_DATA chooser so the
     * user picks the app that sets it. If no activity can handle that, it uses WallpaperSupport's
     * fallback or sets the asset stream directly. Older devices take the direct route.
     */
    private void applyWallpaper(int position) {
        // Check capabilities
        if (!wallpaperEnabled) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useChooser()) {
            if (!wallpaperEnabled) {
                return;
            }

            // Copy wallpaper image to storage
            String path = getPhotoPath(position);
            if (path != "") {
                // Copy wallpaper image to storage
                Uri photoUri = copyWallpaperToStorage(position, wallpaperEnabled);
                File mediaFile = new File(photoUri.getPath());
                String photoPath = mediaFile.getAbsolutePath();

                Uri uri = null;
                Cursor cursor = null;
                // Query file in external content provider for existing entry
                cursor = this.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[]{photoPath}, null);

                if (cursor != null && cursor.moveToFirst()) {
                    // File found and is associated with external content provider, use saved Uri
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (mediaFile.exists()) {
                    // File exists but not associated with the media content provider yet: insert entry for it so we get a Uri
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, photoPath);
                    uri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                if (cursor != null) {
                    cursor.close();
                }

                if (uri != null) {
                    // This will invoke a compatible app to handle the image
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Lets the app that handles the chooser read and write the media URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();

                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException anfe) {
                        // Reached only when the device has no activity for the chooser.
                        if (WallpaperSupport.hasFallback()) {
                            WallpaperSupport.showFallback(this);
                        } else {
                            try {
                                // Load and set wallpaper bitmap directly
                                if (path != "") {
                                    InputStream inputStream = null;
                                    try {
                                        // Set before setStream so that the broadcast caused by it
                                        // finds the flag already true.
                                        wallpaperSetPending = true;
                                        inputStream = getResources().getAssets().open(path);
                                        WallpaperManager.getInstance(this).setStream(inputStream);
                                        this.getActivityTitleForAnalytics();
                                    } catch (IOException ioe) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } finally {
                                        if (inputStream != null) {
                                            try {
                                                inputStream.close();
                                            } catch (IOException ioe) {
                                                ioe.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            } catch (NullPointerException npe) {
                                // Ignored
                            }
                        }
                    }
                }
            }
        } else {
            // Load and set wallpaper bitmap directly
            String path = getPhotoPath(position);
            if (path != "") {
                InputStream inputStream = null;
                try {
                    wallpaperSetPending = true;
                    inputStream = getResources().getAssets().open(path);
                    WallpaperManager.getInstance(this).setStream(inputStream);
                    this.getActivityTitleForAnalytics();
                } catch (IOException ioe) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
