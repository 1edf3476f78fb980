/*
 * Shows the bundled asset photos named in a string-array resource in a swipeable pager, and lets
 * the user toggle captions, share the current photo, or set it as wallpaper. PhotoPagerAdapter
 * builds one PhotoViewerFragment per page and keeps weak references so caption changes can be
 * pushed to pages that are alive. A wallpaper request goes from setAsWallpaper through the storage
 * permission check to applyWallpaper, which either streams the asset into WallpaperManager or
 * exports it to public Pictures and offers a "set as" chooser. The wallpaperSetPending flag is
 * shared with WallpaperSetReceiver, which is registered in onCreate and unregistered in onDestroy,
 * so a success toast appears once per direct wallpaper request.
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

/**
 * Listens to its own pager so that scroll and selection events re-apply the current caption
 * visibility to the pages moving into view.
 */
public class Gallery175879 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    // Static members

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    // Instance members

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;

    int selectedPosition = -1;

    /**
     * Set to 2 in setAsWallpaper before any request, and onRequestPermissionsResult matches the
     * literal 2, so the two values must stay equal.
     */
    private int storagePermissionRequestCode;

    /**
     * Should the starting position be read from the launching intent?
     */
    private boolean hasIndexExtra = false;

    /**
     * Should the "set as wallpaper" feature be enabled for this gallery?
     */
    private boolean wallpaperAllowed = !DeviceCapabilities.isWallpaperDisabled();

    /**
     * Should the "share" feature be enabled for this gallery?
     */
    private boolean shareAllowed = true;

    /**
     * Should the captions be initially visible for this gallery?
     */
    private boolean captionsDefault = true;

    /**
     * The same instance must be passed to registerReceiver in onCreate and unregisterReceiver in
     * onDestroy, which is why it is a final field.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
    /**
     * True only between a direct WallpaperManager.setStream call and either its IOException or the
     * receiver's success toast; the chooser route never sets it, so no toast is shown there.
     */
    private boolean wallpaperSetPending = false;

    /**
     * Field initializers run in textual order, so captionsDefault is already set when this copy is
     * taken; onCreate overwrites it from saved state.
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Null until onCreate; getItem hands it to every fragment, so the adapter must not build pages
     * before onCreate fetches it.
     */
    private CaptionStore captionStore = null;

    private Uri exportPhotoToGallery(int position, boolean forWallpaper) {

        String assetPath = getPhotoPath(position);

        if (assetPath != "") {

            Uri photoUri = Uri.parse(assetPath);

            if (photoUri != null) {

                File targetFile = null;

                // The file name is the last segment of the asset path, e.g. the entry from the
                // photo_files array.
                String filename = photoUri.getLastPathSegment();
                String extension = extensionOf(filename);

                // For wallpapers the base name is always "wallpaper", keeping the asset's
                // extension, so buildUniqueFileUrl numbers successive exports as wallpaper,
                // wallpaper1, wallpaper2 and so on.
                if (forWallpaper) {

                    if (filename == null || "".equals(filename)) {
                        filename = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = extensionOf(filename);
                        filename = "wallpaper";
                    }
                } else {

                    // Non-wallpaper exports keep the asset's own name; only an empty name falls
                    // back to "image.jpg".
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        extension = ".jpg";
                    }
                }

                File targetDirectory;

                // getExternalStoragePublicDirectory only exists from API level 8 (FROYO), so older
                // devices build the Pictures path by hand.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    targetDirectory = new File(
                        Environment.getExternalStorageDirectory() +
                            File.separator + Environment.DIRECTORY_PICTURES + File.separator +
                            "Attitude Quotes Wallpapers");
                } else {
                    targetDirectory = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        File.separator + "Attitude Quotes Wallpapers");
                }

                // mkdirs also creates any missing parents; its result is not checked, so a failure
                // surfaces as an IOException when the copy opens the target file.
                if (!targetDirectory.exists()) {
                    targetDirectory.mkdirs();
                }

                // Build a unique file path inside the public pictures directory

                String directoryPath = targetDirectory.getAbsolutePath();
                // Cleared so that if no target path can be built the method returns null instead
                // of the asset Uri parsed above.
                photoUri = null;
                if (directoryPath != null) {

                    String targetPath = buildUniqueFileUrl(directoryPath, filename, extension);
                    if (targetPath != null) {

                        photoUri = Uri.parse(targetPath);
                        if (photoUri != null) {
                            targetFile = new File(photoUri.getPath());
                        }
                    }
                }

                if (targetFile != null) {

                    try {
                        // AssetManager.openFd needs the asset stored uncompressed in the package;
                        // otherwise it throws and the catch below deletes the target and shows the
                        // toast.
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), targetFile);
                        // The scan runs asynchronously, which is why applyWallpaper inserts a
                        // MediaStore row itself when its query does not find the new file yet.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        targetFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }

            return photoUri;
        }

        return null;
    }

    /**
     * Probes names until one is free: with "wallpaper" and ".jpg" it tries wallpaper.jpg, then
     * wallpaper1.jpg, wallpaper2.jpg, putting the counter between name and extension.
     */
    private static String buildUniqueFileUrl(String directoryPath, String filename,
        String extension) {

        String candidateName = filename + extension;

        File candidateFile = new File(directoryPath, candidateName);

        int increment = 0;

        // Existence is checked only here; the file is created later by copyAssetToFile, so the
        // name is unique only at the moment of the check.
        while (candidateFile.exists()) {

            ++increment;

            candidateName = filename + Integer.toString(increment) + extension;
            candidateFile = new File(directoryPath, candidateName);
        }

        return "file://" + directoryPath + File.separator + candidateName;
    }

    /**
     * The bounds check lets onPageScrolled pass position + 1 on the last page without error;
     * instantiateItem returns the page's existing fragment when there is one and refreshes
     * fragmentCache.
     */
    private void updatePhotoFragment(int position, boolean showCaptions, boolean fade) {

        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment photoFragment =
                (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (photoFragment != null) {
                photoFragment.setCaptionVisible(showCaptions, fade);
            }
        }
    }

    /**
     * Copies the whole asset into targetFile through buffered streams; every IOException is logged
     * and rethrown so exportPhotoToGallery can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File targetFile)
        throws IOException {

        InputStream assetInputStream = null;
        OutputStream fileOutputStream = null;

        try {
            int bufferSize = 1024 * 8;
            byte[] buffer = new byte[bufferSize];

            assetInputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            fileOutputStream = new BufferedOutputStream(new FileOutputStream(targetFile));

            // Reads 8 KiB chunks until read returns -1, writing only the bytes actually read, so a
            // short last chunk of e.g. 300 bytes writes 300, not 8192.
            for (int length = 0; (length = assetInputStream.read(buffer)) != -1; ) {
                fileOutputStream.write(buffer, 0, length);
            }

        } catch (IOException ioException) {

            ioException.printStackTrace();
            throw ioException;
        } finally {

            // Closing the buffered output stream flushes its remaining bytes, so an error here can
            // still mean an incomplete file and is rethrown too.
            try {
                if (assetInputStream != null) {
                    assetInputStream.close();
                }

                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException ioExceptionOnFinally) {
                ioExceptionOnFinally.printStackTrace();
                throw ioExceptionOnFinally;
            }
        }
    }

    /**
     * Builds a share chooser for the photo at position, or returns null when sharing is off or the
     * position has no photo.
     */
    private Intent createShareIntent(int position) {

        Intent intent = null;

        if (shareAllowed && shareAllowed) {

            intent = new Intent(Intent.ACTION_SEND);
            // The MIME type is fixed to image/jpeg whatever the asset's extension.
            intent.setType("image/jpeg");

            String path = getPhotoPath(position);

            // The stream Uri is the FileAssetProvider authority followed by the asset-relative
            // path from getPhotoPath, so the receiving app reads the asset through that provider.
            if (path != "") {
                intent.putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("content://com.velbevex.quotes.wallpapers.provider" +
                        ".FileAssetProvider/" + path));
            } else {
                intent = null;
            }
        }

        if (intent != null) {
            return Intent.createChooser(intent, getString(R.string.share_using));
        }

        return null;
    }

    /**
     * Re-reads the photo_files array on each call and maps an index to an asset path, e.g. entry
     * "a.jpg" gives "Gallery175879/gallery_736323_498785_175879/a.jpg"; this prefix must match
     * basePath in PhotoPagerAdapter.getItem.
     */
    private String getPhotoPath(int position) {

        String[] files = getResources().getStringArray(R.array.Gallery175879_photo_files);

        // Out-of-range positions and blank entries both yield "", which every caller treats as "no
        // photo here".
        if (position >= 0 && position < files.length && !"".equals(files[position])) {
            return "Gallery175879/gallery_736323_498785_175879/" + files[position];
        } else {
            return "";
        }
    }

    /**
     * Two routes. Below GINGERBREAD, unless useChooser, the asset is streamed straight
     * into WallpaperManager. Otherwise the photo is exported to public storage, a MediaStore
     * content Uri is found or inserted, and an ACTION_ATTACH_DATA chooser is offered. When no app
     * handles it, the fallback or a direct setStream is used.
     */
    private void applyWallpaper(int position) {

        if (wallpaperAllowed) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
                !WallpaperSupport.useChooser()) {

                String assetPath = getPhotoPath(position);

                if (assetPath != "") {

                    InputStream bitmapStream = null;

                    try {

                        // Set before setStream because the ACTION_WALLPAPER_CHANGED broadcast that
                        // follows must find it true for the receiver to show the success toast.
                        wallpaperSetPending = true;

                        bitmapStream = getResources().getAssets().open(assetPath);

                        WallpaperManager.getInstance(this).setStream(bitmapStream);
                        getActivityTitleForAnalytics();

                    } catch (IOException ioException) {
                        wallpaperSetPending = false;

                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                    } finally {
                        closeQuietly(bitmapStream);
                    }
                }

            } else {

                if (wallpaperAllowed) {

                    String assetPath = getPhotoPath(position);

                    if (assetPath != "") {

                        // wallpaperAllowed is true on this branch, so the export uses the
                        // "wallpaper" base name.
                        Uri exported = exportPhotoToGallery(position, wallpaperAllowed);

                        File file = new File(exported.getPath());

                        String absolutePath = file.getAbsolutePath();
                        Uri uri = null;

                        // Looks up the MediaStore image row whose DATA column equals the exported
                        // file's absolute path; DATA is deprecated, hence the suppression.
                        final String[] cursorProjection = { MediaStore.Images.Media._ID };
                        final String cursorWhere = MediaStore.Images.Media.DATA + "=? ";
                        final String[] cursorArgs = { absolutePath };

                        @SuppressWarnings("deprecation") final Cursor cursor =
                            getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                cursorProjection, cursorWhere, cursorArgs, null);

                        // A match gives a content Uri of the form EXTERNAL_CONTENT_URI/<id>, which
                        // other apps can open with the granted permission.
                        if (cursor != null && cursor.moveToFirst()) {
                            final int idColumnIndex = cursor
                                .getColumnIndex(MediaStore.MediaColumns._ID);
                            final int id = cursor.getInt(idColumnIndex);

                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(id));

                        } else if (file.exists()) {

                            final ContentValues values = new ContentValues();

                            values.put(MediaStore.MediaColumns.DATA, absolutePath);

                            uri = getContentResolver()
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }

                        // Closed after both branches, since the insert branch also runs with an
                        // open cursor that had no rows.
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (uri != null) {

                            Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);

                            attachIntent.setDataAndType(uri, "image/*");
                            attachIntent.putExtra("mimeType", "image/*");
                            attachIntent
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooser = Intent
                                .createChooser(attachIntent, getString(R.string.set_as_chooser_title));

                            // FLAG_ACTIVITY_NEW_TASK starts the chosen app in its own task rather
                            // than on top of this gallery.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {

                                startActivity(chooser);

                            } catch (ActivityNotFoundException unableToFindHandlerException) {

                                // With no handler for the chooser, a WallpaperSupport fallback is
                                // shown when one exists; otherwise the asset is streamed into
                                // WallpaperManager the same way as the pre-GINGERBREAD route.
                                if (WallpaperSupport.hasFallback()) {

                                    WallpaperSupport.showFallback(this);

                                } else {

                                    try {

                                        if (assetPath != "") {

                                            InputStream bitmapStream = null;

                                            try {

                                                wallpaperSetPending = true;

                                                bitmapStream =
                                                    getResources().getAssets().open(assetPath);

                                                WallpaperManager.getInstance(this)
                                                    .setStream(bitmapStream);
                                                getActivityTitleForAnalytics();

                                            } catch (IOException ioException) {
                                                wallpaperSetPending = false;

                                                Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                    Toast.LENGTH_LONG).show();
                                            } finally {
                                                closeQuietly(bitmapStream);
                                            }
                                        }
                                    } catch (NullPointerException ignored) {

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the storage permission answer requested by setAsWallpaper; returning inside case 2
     * keeps that code from reaching super, while other codes fall through to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions,
        int[] grantResults) {

        switch (requestCode) {
        case 2: {

            // An empty result array means the request was interrupted, and denial leaves the
            // wallpaper unset with no message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                applyWallpaper(viewPager.getCurrentItem());
            }

            return;
        }

        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Write access to external storage is required because applyWallpaper may export the photo to
     * public Pictures; when already granted it applies at once, otherwise the answer resumes in
     * onRequestPermissionsResult.
     */
    private void setAsWallpaper() {

        storagePermissionRequestCode = 2;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

            applyWallpaper(viewPager.getCurrentItem());

        } else {

            // After an earlier denial an explanation dialog is shown first, and the permission is
            // requested only if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener buttonClickListener =
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Only the positive button requests; the negative button shares this
                            // listener and simply lets the dialog close.
                            switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {

                                ActivityCompat.requestPermissions(Gallery175879.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    storagePermissionRequestCode);
                            }

                            break;
                            }
                        }
                    };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, buttonClickListener)
                    .setNegativeButton(android.R.string.cancel, buttonClickListener);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    storagePermissionRequestCode);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Every context item has item id 0, so actions are told apart by the group id set in
     * onCreateContextMenu: 1 is wallpaper and 3 is share; group 2 is consumed without action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = viewPager.getCurrentItem();

        if (position != -1) {

            // Each handled group returns true even when its feature is disabled, so super never
            // sees these items.
            switch (item.getGroupId()) {
            case 1: {

                if (wallpaperAllowed) {
                    setAsWallpaper();
                }

                return true;
            }

            case 2: {
                return true;
            }

            case 3: {
                if (shareAllowed) {
                    final Intent intent = createShareIntent(position);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                return true;
            }

            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: caption state and captionStore are set before the adapter exists, so the
     * first fragments built by getItem get the right values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery175879_activity_title);

        // Read state

        captionsVisible = savedInstanceState != null ?
            savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
        // Fetched here rather than in the field initializer because a Context is needed.
        captionStore = CaptionStore.getInstance(this);

        // Register a broadcast receiver for when the wallpaper changed
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; the receiver stays active while the
        // activity is in the background.
        registerReceiver(wallpaperChangedReceiver, filter);

        // UI
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // R.id.pager and R.id.contentAdLayout come from photo_main, the layout this class's
        // setContentView() override installs.
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16 dp gap between pages into pixels for the screen density, e.g. 32 px at
        // density 2.0.
        viewPager.setPageMargin((int) TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Load from intent

        if (hasIndexExtra) {

            // When index reading is enabled, a missing bundle or missing "index_position" both
            // stay -1 and leave the pager on its first page; a valid index jumps there without
            // animation.
            Bundle extras = getIntent().getExtras();

            int currentIndex = -1;

            if (extras != null) {
                currentIndex = extras.getInt("index_position", -1);
            }

            if (currentIndex != -1) {

                viewPager.setCurrentItem(currentIndex, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    /**
     * Items are added only for enabled features; onContextItemSelected relies on these group ids.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
        ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperAllowed)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);

        if (shareAllowed)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    /**
     * Starts from the inflated menu and removes items for disabled features; share is added in
     * code with id R.id.share and forced onto the toolbar so onOptionsItemSelected can match it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperAllowed) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareAllowed) {

            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);

            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the content ad into the same container and placement as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(wallpaperChangedReceiver);
    }

    /**
     * Toggling captions fades the current page and switches every other live page instantly; pages
     * without a live fragment pick up captionsVisible when getItem creates them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        switch (itemId) {

        case R.id.captions: {

            captionsVisible = !captionsVisible;

            final int currentItem = viewPager.getCurrentItem();
            updatePhotoFragment(currentItem, captionsVisible, true);

            // getFragmentAt returns null for pages destroyed or never created, which the loop
            // skips.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {

                Fragment fragment = pagerAdapter.getFragmentAt(i);
                PhotoViewerFragment photoFragment = (fragment != null) ?
                    (PhotoViewerFragment) fragment : null;

                if (i != currentItem && photoFragment != null) {
                    photoFragment.setCaptionVisible(captionsVisible, false);
                }
            }

            return true;
        }

        case R.id.set_as_wallpaper: {

            setAsWallpaper();

            return true;
        }

        case R.id.share: {

            startActivity(createShareIntent(viewPager.getCurrentItem()));

            return true;
        }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Restores before super so fragments restored during super see the saved caption state; true
     * is the default when the key is missing.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stored under "CaptionState", the same key read in onCreate and onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putBoolean("CaptionState", captionsVisible);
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

    /**
     * Supplies photo_main, the layout whose pager and ad container onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175879_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts and passes any other
     * style through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {

        final int overrides = super.getDetailOverridesResId();

        if (overrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overrides == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }

        return overrides;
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

    /**
     * Delegates to the shared static helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    /**
     * During a drag both the left page and the one to its right are on screen, so both get the
     * current caption state without fading.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        updatePhotoFragment(position, captionsVisible, false);
        updatePhotoFragment(position + 1, captionsVisible, false);
    }

    /**
     * Re-applies the caption state to the newly selected page without fading.
     */
    @Override
    public void onPageSelected(int position) {
        viewPager.e = null;
        updatePhotoFragment(position, captionsVisible, false);
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state, so
     * this cache of weak references lets the activity reach live pages without keeping destroyed
     * ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by page position; an entry may remain with a cleared reference after destroyItem.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache =
            new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Clears the reference but keeps the map entry, so getFragmentAt returns null for this
         * position until it is instantiated again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            super.destroyItem(container, position, object);

            final WeakReference<Fragment> currentReference = fragmentCache.get(position);
            if (currentReference != null) {
                currentReference.clear();
            }
        }

        /**
         * The page count is the length of the photo_files array, read again on each call.
         */
        @Override
        public int getCount() {
            return getResources().getStringArray(R.array.Gallery175879_photo_files).length;
        }

        /**
         * Builds the page from the same index in the files, titles and captions arrays, which must
         * therefore be at least as long as files; returns null if resources are unavailable.
         */
        @Override
        public Fragment getItem(int position) {

            Fragment instance = null;

            Resources resources = getResources();
            if (resources != null) {

                String[] files = resources.getStringArray(R.array.Gallery175879_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery175879_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery175879_photo_captions);

                if (files != null && titles != null && captions != null) {

                    // Must match the prefix used by getPhotoPath so that the fragment shows the
                    // same asset that share and wallpaper act on.
                    String basePath = "Gallery175879" + "/" + "gallery" + '_' + "736323" + '_' +
                        "498785" + '_' + "175879" + '/';

                    instance = PhotoViewerFragment
                        .newInstance(basePath + files[position], titles[position], captions[position],
                            captionsVisible, captionStore);
                }
            }

            return instance;
        }

        /**
         * Records whatever fragment super returns, newly created or restored from state, replacing
         * any earlier reference for the position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Object object = super.instantiateItem(container, position);

            if (object != null) {
                PhotoViewerFragment photoViewFragment = (PhotoViewerFragment) object;

                // Clearing the old reference first means a stale fragment can no longer be reached
                // through the cache.
                WeakReference<Fragment> currentReference = fragmentCache.get(position);
                if (currentReference != null) {
                    currentReference.clear();
                }

                fragmentCache.put(position, new WeakReference<Fragment>(photoViewFragment));
            }

            return object;
        }

        /**
         * Returns the fragment at the specified position in the pager
         * Returns null if no fragment is currently instantiated at that position
         *
         * @param position The position to return the fragment for
         * @return The fragment at the given position
         */
        public Fragment getFragmentAt(int position) {

            // Also null once the weak reference has been cleared by destroyItem or by garbage
            // collection.
            WeakReference<Fragment> fragmentReference = fragmentCache.get(position);
            return fragmentReference == null ? null : fragmentReference.get();
        }
    }

    /**
     * Inner class so it can read and reset the activity's wallpaperSetPending flag.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {

            // Wallpaper changes that arrive while no direct request is pending, including ones
            // made through the chooser or by other apps, show no toast.
            if (wallpaperSetPending) {

                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
                    .show();

                wallpaperSetPending = false;
            }
        }
    }
}
