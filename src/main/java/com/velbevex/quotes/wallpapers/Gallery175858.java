/*
 * Shows the gallery's bundled photos as swipeable pages, with a caption toggle, sharing and a
 * set-as-wallpaper action in both the options menu and the context menu. A
 * FragmentStatePagerAdapter builds one PhotoViewerFragment per entry of the photo files array and
 * keeps weak references to the live ones. Through them, the caption flag held by the activity
 * reaches every page that still exists when the flag changes or when a page scrolls in. Setting a
 * wallpaper first passes the storage permission check; then the asset is either copied to the
 * public pictures folder and handed to a chooser, or streamed straight into WallpaperManager. A
 * broadcast receiver registered in onCreate and unregistered in onDestroy shows a success toast
 * for wallpaper changes that follow a direct write by this activity.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Photo gallery built on a ViewPager, allowing swiping left to right
 * and vice versa to select different photos.
 */


public class Gallery175858 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    private PhotoViewPager pager;
    private PhotoPagerAdapter adapter;
    /**
     * Also decides whether the caption toggle exists at all: onCreateOptionsMenu removes the
     * captions item when this is false.
     */
    private boolean captionsDefaultState = true;
    /**
     * Live caption flag shared by every page. New fragments take it in getItem, toggles push it to
     * live fragments, and it is saved and restored under the "CaptionState" key.
     */
    private boolean captionsVisible = captionsDefaultState;
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    int currentPosition = -1;
    /**
     * Gates the jump to an "index_position" extra at the end of onCreate.
     */
    private boolean useIntentIndex = false;
    private boolean shareEnabled = true;
    /**
     * Read once when the activity is constructed; it hides both wallpaper menu entries and gates
     * setAsWallpaper.
     */
    private boolean wallpaperSupported = !DeviceCapabilities.isWallpaperDisabled();
    /**
     * A single receiver instance for the activity's lifetime, so the same object that onCreate
     * registers can be unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Handed to every fragment the adapter builds.
     */
    private CaptionStore captionStore = null;

    /**
     * Set in ensureStoragePermission before any request is made; onRequestPermissionsResult only
     * acts on the value 2, so both must stay in step.
     */
    private int permissionRequestCode;

    /**
     * Order matters here: captionsVisible and captionStore are set before the adapter is attached,
     * because attaching can lead getItem to build fragments that read both.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery175858_activity_title);

        // Captions are visible by default.
        captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefaultState;

        captionStore = CaptionStore.getInstance(this);

        // Register a broadcast receiver to be notified when the wallpaper changes successfully if we make a request
        // to set the wallpaper. See WallpaperChangedReceiver.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered on every create, which pairs with the unconditional unregisterReceiver in
        // onDestroy.
        registerReceiver(wallpaperChangedReceiver, filter);

        // Set up the viewpager.
        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);

        // 16dp page margin between images.
        pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

        // Assign the adapter.
        pager.setAdapter(adapter);
        // The activity itself receives page events, which keep caption state in step as pages come
        // into view.
        pager.setOnPageChangeListener(this);

        // Navigate to a particular image from the activity, if an "index_position" integer has been passed in the Intent.
        if (useIntentIndex) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // -1 stands for no usable index, whether the extra is missing or there are no extras
            // at all.
            int index = -1;
            if (extras != null)
                index = extras.getInt("index_position", -1);

            // The false argument jumps to the page without the scroll animation.
            if (index != -1)
                pager.setCurrentItem(index, false);
        }

        // Load the content ad into its layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }


// Toolbar support.

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Maps each unpinned detail style to its pinned counterpart; any other style id passes through
     * unchanged.
     */
    protected int getDetailOverridesResId() {
        // Use the pinned variant of the detail overrides style.
        int defaultResId = super.getDetailOverridesResId();

        if (defaultResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            defaultResId = R.style.DetailOverrides_PinnedWithBackgroundImage;

        else if (defaultResId == R.style.DetailOverrides_UnpinnedNoImage)
            defaultResId = R.style.DetailOverrides_PinnedNoImage;

        return defaultResId;
    }

    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175858_activity_title);
    }



    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Sets the photo viewer layout as the content view.
     */
    protected void setContentView() {
        // The layout must contain R.id.pager and R.id.contentAdLayout, since onCreate and
        // onDelayedAdLoad look both up by id and cast them.
        setContentView(R.layout.photo_main);
    }



    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Without captions shown by default, the toggle item is removed entirely.
            if (!captionsDefaultState) {
                menu.removeItem(R.id.captions);
            }

            // Hides the item when the device capability check turned wallpapers off.
            if (!wallpaperSupported)
                menu.removeItem(R.id.set_as_wallpaper);
        }

        if (shareEnabled) {
            // Share is added in code rather than from the menu resource, using the same R.id.share
            // id that onOptionsItemSelected matches.
            MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The base class may add its own items and decides the return value.
        return super.onCreateOptionsMenu(menu);
    }


// Options menu.

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.captions:
                // The shared flag flips first, so the updates below and any fragment built later
                // see the new value.
                captionsVisible = !captionsVisible;

                int currentPage = pager.getCurrentItem();

                // Only the visible page animates its change; the others switch silently in the
                // loop below.
                updateFragmentAt(currentPage, captionsVisible, true);

                // Update the other fragments that are still alive.
                for (int i = 0; i < adapter.getCount(); i++) {
                    // fragmentRefs holds weak references only, so a position whose page was
                    // destroyed or collected yields null and is skipped.
                    Fragment fragment = null;
                    WeakReference<Fragment> fragmentRef = adapter.fragmentRefs.get(i);
                    if (fragmentRef != null) {
                        fragment = fragmentRef.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    // The current page is skipped because it was already updated, with animation,
                    // above.
                    if ((i != currentPage) && (photoFragment != null)) {
                        photoFragment.setCaptionVisible(captionsVisible, false);
                    }
                }

                return true;

            case R.id.set_as_wallpaper: {
                // The wallpaper is applied only once storage permission is confirmed, either right
                // away or later in onRequestPermissionsResult.
                ensureStoragePermission();
                return true;
            }

            case R.id.share: {
                // Shares the page being shown at the moment the item is tapped.
                Intent shareIntent = createShareIntent(pager.getCurrentItem());
                startActivity(shareIntent);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in onCreate.
        unregisterReceiver(wallpaperChangedReceiver);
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
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


// ViewPager support.

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        // Applies the caption state to the page at position and the page after it. offset is unused,
        // and an out-of-range position + 1 is ignored by updateFragmentAt.
        updateFragmentAt(position, captionsVisible, false);
        updateFragmentAt(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.e = null;
        // Reapplies the caption flag, without animation, to the page that has just become current.
        updateFragmentAt(position, captionsVisible, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


// Context menu support.

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // Group id 1 marks the wallpaper entry and group id 3 the share entry;
        // onContextItemSelected dispatches on these group ids, so both places must stay in step.
        if (wallpaperSupported)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);

        if (shareEnabled)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }


    public boolean onContextItemSelected(MenuItem item) {
        // Acts on the page currently shown, not on the view that opened the menu.
        int position = pager.getCurrentItem();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Set as Wallpaper.
                case 1:
                    if (wallpaperSupported) {
                        // Same as selecting the options menu item.
                        ensureStoragePermission();
                    }
                    return true;

                // Group 2 is consumed without any action.
                case 2:
                    return true;


                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(position);
                        // createShareIntent returns null when the page has no photo path, so
                        // nothing is started then.
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
            }
        }

        // Items of any other group fall through to the base class.
        return super.onContextItemSelected(item);
    }



// Persist caption state.

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the current captions state.
        super.onSaveInstanceState(savedInstanceState);

        // Stored under the same "CaptionState" key that onCreate and onRestoreInstanceState read.
        if (savedInstanceState != null)
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
    }


// Restore caption state.

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A bundle without the key yields true, matching the default used in onCreate.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }


// Ads.

    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout that onCreate fills.
        super.onDelayedAdLoad();

        // Load the content ad into its layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }


// Support methods

    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        /**
         * Any wallpaper change clears the flag while it is set, including one not made here; the
         * flag is what limits the toast to changes after this activity's own direct writes.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            // If the wallpaper changed after our own request, clear the
            // wallpaperPending flag and display a toast.

            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Set true just before a direct WallpaperManager write and cleared on its IOException or by
     * the receiver. The chooser route never sets it, so no success toast follows a choice made
     * through the chooser.
     */
    private boolean wallpaperPending = false;

    /**
     * Two routes. From Gingerbread on, or when WallpaperSupport.useChooser(), the asset is
     * copied to shared storage and offered through an ACTION_ATTACH_DATA chooser. Otherwise the
     * asset is streamed straight into WallpaperManager. An index with no photo path does nothing.
     */
    private void setAsWallpaper(int index) {
        if (wallpaperSupported) {
            // GINGERBREAD is API level 9, so the direct branch below runs only on devices older
            // than that which also do not use the chooser.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useChooser()) {

                // Hand the image over to a "set as" activity chosen by the user.

                if (wallpaperSupported) {
                    // An empty path ends the action without any message.
                    String photoPath = getPhotoPath(index);
                    if (photoPath != "") {

                        // Copy the bundled wallpaper asset to the shared storage (pictures folder)
                        // under a file name that is not taken yet.
                        Uri imgUri = copyPhotoToPictures(index, wallpaperSupported);

                        File file = new File(imgUri.getPath());

                        String filePath = file.getAbsolutePath();
                        // Looks for an existing MediaStore row whose DATA column equals the copy's
                        // path, so a file the media scanner already indexed is reused instead of
                        // inserted a second time.
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{filePath}, null);

                        Uri contentUri = null;


                        // moveToFirst is false on an empty result, which sends control to the
                        // insert branch.
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(
                                    cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            Uri baseUri = Uri.parse("content://media/external/images/media");
                            contentUri = Uri.withAppendedPath(baseUri, "" + id);
                        } else if (file.exists()) {
                            // A missing file means the copy failed and was deleted, so no row is
                            // inserted and contentUri stays null.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            contentUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }

                        if (cursor != null) {
                            cursor.close();
                        }

                        // Without a content URI nothing further happens.
                        if (contentUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(contentUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Read and write grants let the app picked in the chooser open the
                            // MediaStore item.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK starts the chooser in its own task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                // No activity can handle the image.
                                if (WallpaperSupport.hasFallback()) {
                                    // The fallback UI from WallpaperSupport takes over when one is
                                    // offered.
                                    WallpaperSupport.showFallback(this);
                                } else {
                                    // Set the wallpaper directly.
                                    try {
                                        if (photoPath != "") {
                                            try {
                                                // Raised before writing, so the broadcast that the
                                                // wallpaper change sends finds it true and shows the
                                                // success toast.
                                                wallpaperPending = true;
                                                InputStream imageStream = getResources().getAssets().open(photoPath);
                                                try {
                                                    WallpaperManager.getInstance(this).setStream(imageStream);
                                                } finally {
                                                    // Closed in finally so the asset stream is released
                                                    // even when setStream throws.
                                                    imageStream.close();
                                                }
                                                getActivityTitleForAnalytics();
                                            } catch (IOException ioe) {
                                                // Cleared on failure so a later, unrelated wallpaper
                                                // change does not show the success toast.
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException npe) {
                                        // A NullPointerException anywhere in the direct write ends
                                        // the action without any message.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                // Set the wallpaper directly.
                String photoPath = getPhotoPath(index);
                // The direct route streams the asset into WallpaperManager without copying it to
                // storage first.
                if (photoPath != "") {
                    try {
                        // Raised before setStream for the same reason as on the fallback path: the
                        // resulting broadcast is credited to this request.
                        wallpaperPending = true;
                        InputStream imageStream = getResources().getAssets().open(photoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(imageStream);
                        } finally {
                            imageStream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // Support methods

    private void ensureStoragePermission() {
        // Set before checking, so the request made here and the one made from the rationale dialog
        // both carry the code onRequestPermissionsResult matches.
        permissionRequestCode = 2;

        // With WRITE_EXTERNAL_STORAGE already granted, control goes straight to setAsWallpaper for
        // the current page.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // On the rationale path a dialog is shown first and the permission is requested
                // only after OK; cancel ends the action.
                String textMessage = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission again only on the OK button click.
                                ActivityCompat.requestPermissions(Gallery175858.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                // Create and display the dialog.
                new android.support.v7.app.AlertDialog.Builder(Gallery175858.this).setMessage(textMessage).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }

        } else {
            // Uses whichever page is current at this moment.
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * A denial does nothing further, and the action is not retried until the user picks it again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, so the image can be written to storage.
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            }

            default:
                // Request codes other than 2 go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns the asset path of the photo at the given index, or an empty string if there is none.
     *
     * @param index The 0-based index position of the image in the photo files array.
     */
    private String getPhotoPath(int index) {
        // Look up the currently selected filename
        Resources res = getResources();
        // The array is read fresh on every call.
        String[] photoFiles = res.getStringArray(R.array.Gallery175858_photo_files);
        // Index -1, an index equal to the array length, or an empty entry all give ""; an entry
        // "a.jpg" gives "Gallery175858/gallery_736323_498785_175858/a.jpg".
        return (index < 0 || index >= photoFiles.length || "".equals(photoFiles[index])) ? "" : ("Gallery175858/gallery_736323_498785_175858" + "/" + photoFiles[index]);
    }

    /**
     * Builds a "file://" URI string for a file in the given directory whose name is not taken yet,
     * appending a counter to the base name where needed.
     *
     * @param path The directory.
     * @return The file URI string.
     */
    private static String uniqueFileUri(String path, String nameWithoutExt, String ext) {
        String fileName = nameWithoutExt + ext;
        File file = new File(path, fileName);
        int i = 0;
        // Probes the plain name, then the base name with 1, 2 and so on before the extension:
        // wallpaper.png, wallpaper1.png, wallpaper2.png, until a name is free.
        while (file.exists()) {
            i++;
            fileName = nameWithoutExt + (i) + ext;
            file = new File(path, fileName);
        }

        // Built by concatenation with the given directory, so the result is never null and points
        // inside that directory.
        return "file://" + path + File.separator + fileName;
    }

    /**
     * Copy a bundled asset out to a file.
     *
     * @param inputAfd The asset descriptor to stream.
     * @param outFile  The file to write.
     * @throws IOException If reading, writing or closing fails.
     */
    private static void copyAssetToFile(AssetFileDescriptor inputAfd, File outFile)
            throws IOException {
        // Both start null so the finally block closes only the streams that were actually opened.
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            // Copies in 8 KB chunks; read returns -1 at the end of the stream, and c can be
            // shorter than the buffer on the last chunk.
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(inputAfd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outFile));
            int c;
            while ((c = in.read(buf)) != -1) {
                out.write(buf, 0, c);
            }
        } catch (IOException e) {
            // Logged and then rethrown, so the caller still sees the failure and can delete the
            // partial file.
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    // Closing the buffered output stream flushes the remaining bytes, so a write
                    // error can surface here as an IOException.
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Returns the file URI of the copy, or null when the index has no asset path. A failed copy is
     * removed and reported, and the URI is still returned, which is why setAsWallpaper checks that
     * the file exists before inserting it. For wallpapers the base name becomes "wallpaper" and the
     * extension is kept: "sunset.png" becomes "wallpaper.png", or "wallpaper1.png" if that name is
     * taken.
     */
    private Uri copyPhotoToPictures(int index, boolean isWallpaper) {
        // An empty asset path leads to a null return.
        String assetPath = getPhotoPath(index);
        if (assetPath != "") {

            // The asset path is parsed only to take its last segment as the file name.
            Uri imgUri = Uri.parse(assetPath);
            if (imgUri != null) {
                File dstFile = null;

                String fileName = imgUri.getLastPathSegment();
                String ext = extensionOf(fileName);

                if (isWallpaper) {
                    // An empty or missing last segment falls back to "wallpaper" with a .jpg
                    // extension.
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        ext = ".jpg";
                    } else {
                        ext = extensionOf(fileName);
                        fileName = "wallpaper";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        ext = ".jpg";
                    }
                }

                File parent;
                // FROYO is API level 8; from then on the platform supplies the public Pictures
                // directory, and before that a Pictures folder under the external storage root is
                // used.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    parent = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
                } else {
                    parent = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" +
                            File.separator + "Attitude Quotes Wallpapers");
                }

                // If the folders cannot be made, the copy below fails with an IOException and is
                // reported there.
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                String absoluteParentPath = parent.getAbsolutePath();

                if (absoluteParentPath != null) {
                    // Picks the first free file name in the folder, so an earlier copy is never
                    // overwritten.
                    String uriString = uniqueFileUri(absoluteParentPath, fileName, ext);
                    if (uriString != null) {
                        imgUri = Uri.parse(uriString);
                        if (imgUri != null) {
                            dstFile = new File(imgUri.getPath());
                        }
                    } else {
                        imgUri = null;
                    }
                } else {
                    imgUri = null;
                }

                // dstFile stays null only when one of the URI steps failed, which skips the copy.
                if (dstFile != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // package; a compressed asset makes it throw, and that IOException is
                        // handled below.
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), dstFile);

                        // Ask the media scanner to scan the new file.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imgUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The partial file is removed so no broken copy is left behind; the URI is
                        // still returned below.
                        dstFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

                return imgUri;
            }
        }
        return null;
    }

    /**
     * Returns a chooser wrapping an ACTION_SEND for the page's asset, or null when sharing is off
     * or the index has no photo path.
     */
    private Intent createShareIntent(int index) {
        Intent shareIntent = null;

        if (shareEnabled) {
            String filePath = getPhotoPath(index);
            if (shareEnabled) {
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The type is always image/jpeg, whatever the asset's extension.
                shareIntent.setType("image/jpeg");

                if (filePath != "") {
                    // The stream is a content URI made of the provider authority plus the asset
                    // path, so for entry a.jpg it ends in
                    // "/Gallery175858/gallery_736323_498785_175858/a.jpg".
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + filePath));
                } else {
                    shareIntent = null;
                }
            }
        }

        if (shareIntent != null)
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        else return null;
    }


    private void updateFragmentAt(int position, boolean visible, boolean animate) {
        // Retrieve the fragment at this position.

        // Ignore positions outside the adapter.
        if (position < 0 || position >= adapter.getCount())
            return;

        // FragmentStatePagerAdapter.instantiateItem returns the live fragment for the position or
        // builds one through getItem, so this call can create a page the pager has not shown yet;
        // the override below also records it in fragmentRefs.
        PhotoViewerFragment fragment = (PhotoViewerFragment) adapter.instantiateItem(pager, position);

        if (fragment != null) {
            fragment.setCaptionVisible(visible, animate);
        }
    }


    /**
     * Builds one PhotoViewerFragment per photo files entry. The state adapter lets off-screen
     * pages be destroyed, so fragmentRefs tracks which ones still exist for the caption updates.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps a position to a weak reference. Entries are replaced or cleared but never removed,
         * so a lookup can return a reference whose get() is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery175858_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery175858_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery175858_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // All three arrays are indexed by the same position, so titles and captions
                    // must be at least as long as the photo files array, whose length sets
                    // getCount.
                    return PhotoViewerFragment.newInstance("Gallery175858" + "/" + "gallery_736323_498785_175858" + "/" +
                                    photoFiles[position], photoTitles[position], photoCaptions[position],
                            captionsVisible, captionStore);
                }
            }
            // Null comes back only when the resources or one of the arrays are unavailable.
            return null;
        }

        @Override
        public int getCount() {
            Resources resources = getResources();
            // The page count is the length of the photo files array, read on every call.
            String[] photoFiles = resources.getStringArray(R.array.Gallery175858_photo_files);

            return photoFiles.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // The reference is cleared but the entry stays, so later lookups find an empty
            // reference rather than none.
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment) obj;
                // Any older reference for this position is cleared before the new one replaces it.
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(frag));
            }
            return obj;
        }
    }
}
