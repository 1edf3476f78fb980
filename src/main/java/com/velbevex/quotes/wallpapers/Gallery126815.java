/*
 * Shows the gallery's photos as a grid of thumbnails, opens a detail screen when one is tapped,
 * and offers a long-press menu to set a photo as wallpaper or share it. The photo files are
 * packaged assets addressed by an index shared by the adapter, the context menu and getPhotoPath.
 * Setting a wallpaper needs write permission: the chosen position is kept in selectedPosition
 * while permission is requested, and onRequestPermissionsResult resumes it. The wallpaper path
 * copies the asset to public pictures storage, finds or adds its media store row, and hands that
 * URI to a chooser. A direct WallpaperManager path is used on old platforms or when no chooser
 * activity exists, and a broadcast receiver confirms it through the wallpaperPending flag.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Photo index activity showing the gallery thumbnails.
 */
public class Gallery126815 extends AndromoActivity implements
        PhotoClickListener {

    /**
     * Static, so the nested PhotoViewHolder can read it too; it decides both whether the Share
     * entry is added to the context menu and whether the Share handler acts.
     */
    private static boolean canShare = true;
    /**
     * Computed once when the class loads and shared by all instances; when false, no Wallpaper
     * menu entry is built, and both onContextItemSelected and setWallpaper return without doing
     * anything.
     */
    private static boolean canSetWallpaper = !DeviceCapabilities
            .isWallpaperDisabled();

    PhotoAdapter adapter;
    /**
     * One helper shared across instances, used only to answer isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set to 2 before each permission request, and the rationale dialog's listener reuses it, so
     * the result always arrives in the case 2 branch of onRequestPermissionsResult.
     */
    int permissionRequestCode;

    /**
     * -1 means not yet known; onCreate fills it from GalleryConfig only while it still holds -1.
     */
    int galleryId = -1;

    private int lastIndex = -1;

    /**
     * Set true just before a direct WallpaperManager call and reset on failure;
     * WallpaperChangeReceiver shows the success toast only while it is true, then clears it, so
     * unrelated wallpaper changes stay silent.
     */
    private boolean wallpaperPending = false;

    protected RecyclerView recyclerView;
    /**
     * Both are computed in onCreate from the display size; spanCount sets the grid columns and
     * columnWidth sets each square thumbnail's side.
     */
    private int columnWidth = 0;
    private int spanCount = 0;
    private int layoutMode = 1; // 0 = Linear | 1 = Grid

    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Adapter position of the photo whose wallpaper action is waiting on the permission result.
     */
    private int selectedPosition;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only lives as long as the
     * activity.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Copies the asset at photoIndex into a public pictures folder under a unique name and asks
     * the media scanner to index it. It returns the file URI of the copy, or null when the index
     * has no file, no unique path could be built, or the copy failed; a failed copy is deleted
     * first so no partial file is left.
     */
    private Uri exportPhotoToStorage(final int photoIndex,
                                     final boolean isWallpaper) {
        String photoFilePath = getPhotoPath(photoIndex);
        Uri uri = null;
        File destFile = null;

        if (photoFilePath != "") {
            uri = Uri.parse(photoFilePath);

            if (uri != null) {
                String displayName = uri.getLastPathSegment();
                String ext = extensionOf(displayName);

                // Wallpaper copies always take the base name "wallpaper" and keep the asset's
                // extension, so repeats become wallpaper.jpg, wallpaper1.jpg and so on; shared
                // copies keep the asset's own name and fall back to "image" with ".jpg" only when
                // the name is empty.
                if (isWallpaper == true) {
                    if (displayName == null || "".equals(displayName)) {
                        displayName = "wallpaper";
                        ext = ".jpg";
                    } else {
                        ext = extensionOf(displayName);
                        displayName = "wallpaper";
                    }
                } else {
                    if (displayName == null || "".equals(displayName)) {
                        displayName = "image";
                        ext = ".jpg";
                    }
                }

                File folder = null;
                // The public pictures directory API is used from FROYO on; older releases build
                // the same Pictures subfolder by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
                } else {
                    folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
                }

                // mkdirs creates any missing parents as well; its result is not checked, so a
                // failure shows up later as an IOException from the copy.
                if (folder.exists() == false) {
                    folder.mkdirs();
                }

                String destPath = folder.getAbsolutePath();

                if (destPath != null) {
                    destPath = uniqueFilePath(destPath, displayName, ext);
                }

                if (destPath != null) {
                    uri = Uri.parse(destPath);

                    if (uri != null) {
                        destFile = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }

                if (destFile != null) {
                    try {
                        // The asset is opened by its path relative to the assets root, the same
                        // path getPhotoPath built, and streamed into destFile.
                        copyAsset(getResources().getAssets().openFd(
                                photoFilePath), destFile);

                        // Scanning the new file lets the system gallery and media store list it;
                        // this runs only after the copy succeeds.
                        this.sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                uri));
                    } catch (IOException e) {
                        // On a failed copy the partly written file is removed and null returned,
                        // which callers treat as failure.
                        e.printStackTrace();
                        destFile.delete();
                        uri = null;
                    }
                }
            }
        }

        return uri;
    }

    /**
     * Check if the given path exists or not, and if it does, keep increasing the integer
     * suffixed for the same filename until the uniqueness is verified.
     *
     * @param dirPath        directory the file goes into
     * @param desiredName    e.g. flower
     * @param extension      e.g. .jpg
     * @return file URI of flower.jpg -> flower1.jpg -> flower2.jpg
     */
    private static String uniqueFilePath(final String dirPath,
                                         final String desiredName, final String extension) {
        String fileName = desiredName + extension;
        File file = new File(dirPath, fileName);

        for (int i = 1; file.exists(); i++) {
            fileName = desiredName + i + extension;
            file = new File(dirPath, fileName);
        }

        // The result is a URI string, not a plain path; callers must take Uri.getPath() to reach
        // the file.
        return "file://" + dirPath + File.separator + fileName;
    }

    /**
     * Copies an asset to local storage
     *
     * @param fd          Asset file descriptor
     * @param destination File we copy to
     */
    private static void copyAsset(final AssetFileDescriptor fd,
                                  final File destination) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            // Copies in 8 KB chunks; read returns -1 at end of stream, and only readCount bytes of
            // each chunk are written, so the last short chunk is not padded.
            byte[] buffer = new byte[8192];
            int readCount;

            in = new BufferedInputStream(fd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destination));

            while ((readCount = in.read(buffer)) != -1) {
                out.write(buffer, 0, readCount);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The output stream is closed after the input, and closing it flushes the buffered
            // stream's remaining bytes; an exception while closing is logged and thrown again so
            // the caller sees the copy as failed.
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

    private String getPhotoPath(final int photoIndex) {
        String[] photosArray = this.getResources().getStringArray(
                R.array.Gallery126815_photo_files);

        String fullPath = "";

        if (!"".equals(photosArray[photoIndex])) {
            fullPath = "Gallery126815" + File.separator
                    + "gallery_736323_498785_126815" + File.separator + photosArray[photoIndex];
        }

        return fullPath;
    }

    /**
     * Sets the photo at photoIndex as wallpaper. Before GINGERBREAD, unless WallpaperSupport asks
     * for the chooser, the asset is streamed straight to WallpaperManager; otherwise the photo is
     * exported, resolved to a media store URI and offered through an "attach data" chooser.
     * Callers must already hold write permission for the export.
     */
    private void setWallpaper(final int photoIndex) {
        if (!canSetWallpaper) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                && !WallpaperSupport.useChooser()) {
            String photoPath = this.getPhotoPath(photoIndex);

            if (photoPath != "") {
                try {
                    // Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast it triggers
                    // is recognised by the receiver; reset on failure so a later unrelated change
                    // does not show the success toast.
                    wallpaperPending = true;
                    InputStream resourceStream = this.getResources().getAssets()
                            .open(photoPath);
                    try {
                        WallpaperManager.getInstance(this).setStream(resourceStream);
                    } finally {
                        resourceStream.close();
                    }

                    this.getActivityTitleForAnalytics();

                } catch (IOException e) {
                    wallpaperPending = false;
                    // Should not happen, ignore
                    Toast.makeText(this,
                            R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                            .show();
                }
            }

            return;
        }

        if (!canSetWallpaper) {
            return;
        }

        String photoPath = this.getPhotoPath(photoIndex);

        if (photoPath != "") {
            // canSetWallpaper is always true at this point, so the copy is always named as a
            // wallpaper file.
            Uri uri = this.exportPhotoToStorage(photoIndex, canSetWallpaper);
            if (uri == null) {
                Toast.makeText(this,
                        R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            // Turns the returned file URI back into a File so its absolute path can be matched
            // against the media store's data column.
            File file = new File(uri.getPath());

            // Look up the media store entry first so that 'insert' is only
            // called when the image is not indexed yet
            String absPath = file.getAbsolutePath();
            uri = null;

            Cursor cursor = null;
            // Looks up an existing media store row whose _data column equals this absolute path,
            // so the same file is not inserted twice.
            cursor = this.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                    "_data=? ", new String[]{absPath}, null);

            // An existing row gives a content URI such as EXTERNAL_CONTENT_URI + "/42" built from
            // its _id.
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        String.valueOf(id));
            } else {
                // Inserts a row only when the copy really exists on disk.
                if (file.exists()) {
                    ContentValues values = new ContentValues();

                    values.put(MediaStore.Images.Media.DATA, absPath);
                    uri = this.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            }

            // The cursor is closed whichever branch ran, once the URI has been decided.
            if (cursor != null) {
                cursor.close();
            }

            if (uri != null) {
                // ACTION_ATTACH_DATA with an image type lets the user pick any app that accepts
                // "set as", such as a wallpaper setter or contact photo editor; the mimeType extra
                // repeats the type for receivers that read it from extras.
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("mimeType", "image/*");
                // The grant flags let the chosen app read the content URI without holding its own
                // storage permission.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                Intent chooser = Intent.createChooser(intent,
                        this.getString(R.string.set_as_chooser_title));
                // NEW_TASK lets the chosen app run in its own task, separate from this activity.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                this.getActivityTitleForAnalytics();

                try {
                    this.startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    // Reached only when no activity can handle the chooser; WallpaperSupport's
                    // fallback is preferred, otherwise the asset is set directly, as on old
                    // platforms.
                    if (WallpaperSupport.hasFallback()) {
                        WallpaperSupport.showFallback(this);
                    } else {
                        // The Chooser cannot be started at all, let's not give
                        // up and tries to set wallpaper the OLD way
                        try {
                            if (photoPath != "") {
                                try {
                                    // Same direct path as the pre-GINGERBREAD branch: the flag is
                                    // raised first so the change broadcast produces the success
                                    // toast.
                                    wallpaperPending = true;

                                    InputStream resourceStream = this
                                            .getResources().getAssets()
                                            .open(photoPath);
                                    try {
                                        WallpaperManager.getInstance(this)
                                                .setStream(resourceStream);
                                    } finally {
                                        resourceStream.close();
                                    }

                                    this.getActivityTitleForAnalytics();
                                } catch (IOException e2) {
                                    wallpaperPending = false;

                                    // Should not happen, ignore
                                    Toast
                                            .makeText(
                                                    this,
                                                    R.string.failed_to_set_wallpaper,
                                                    Toast.LENGTH_LONG).show();
                                }
                            }

                        } catch (NullPointerException e2) {
                            // Ignored
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the detail screen for the tapped photo. The detail class is looked up by name at run
     * time; if it cannot be found the tap does nothing.
     */
    @Override
    public final void onPhotoSelected(final int photoIndex) {
        /* Find the new activity to load if it exists */
        Class<?> clazz = null;

        try {
            clazz = Class
                    .forName("com.velbevex.quotes.wallpapers.Gallery126815_Content");
        } catch (ClassNotFoundException e) {
            return;
        }

        Intent viewRequest = new Intent(this, clazz);

        // CLEAR_TOP reuses an existing detail activity in the back stack instead of stacking
        // another; index_position tells it which photo to show.
        viewRequest.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewRequest.putExtra("index_position", photoIndex);

        ActivityLauncher.launch(this, viewRequest);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery126815_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    /**
     * Whether the activity handles the custom window color by itself.
     *
     * @return true if handled here, false to ignore
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The names of the classes allowed as this screen's parent come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style key.
        return navigationHelper.isParentReachable(this, "material");
    }

    /**
     * Indicates whether the in-app toolbar is enabled.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Each menu item's id is the adapter position of the long-pressed photo and its group id
        // is the action, as built in PhotoViewHolder.onCreateContextMenu.
        final int position = item.getItemId();
        final int groupId = item.getGroupId();

        // -1 is the adapter position reported when the holder is not bound to an item, so such a
        // menu item is passed to the base class unhandled.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Group 1 is Wallpaper and group 3 is Share; group 2 is consumed without action and every
        // other group goes to the base class.
        switch (groupId) {
            case 1: // Wallpaper
                if (canSetWallpaper) {
                    // Code 2 must match the case in onRequestPermissionsResult. The position is kept
                    // so the action can resume once permission is granted.
                    permissionRequestCode = 2;
                    selectedPosition = position;

                    // Check if we have write permission
                    int permissionCheck = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    // With permission already granted, control drops through to setWallpaper at
                    // once; otherwise the action waits for the permission result, which restarts
                    // it with selectedPosition.
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                        // When the platform says a rationale is due, a dialog explains the need
                        // first and only OK asks again; Cancel ends the flow without setting a
                        // wallpaper.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String rationaleMsg = getString(R.string.file_save_permission_request);

                            final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int option) {
                                    // Uses the field permissionRequestCode, which still holds 2
                                    // when the dialog is answered.
                                    if (option == DialogInterface.BUTTON_POSITIVE) {
                                        // Request the permission again
                                        ActivityCompat
                                                .requestPermissions(
                                                        Gallery126815.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                    }

                                    return;
                                }
                            };

                            // Use the AppCompat library dialog
                            AlertDialog dlg = new AlertDialog.Builder(this)
                                    .setMessage(rationaleMsg)
                                    .setPositiveButton(
                                            android.R.string.ok,
                                            dialogListener)
                                    .setNegativeButton(android.R.string.cancel,
                                            dialogListener).create();
                            dlg.show();

                            // Returning true marks the item handled even though the wallpaper is
                            // set later, or not at all if the user declines.
                            return true;
                        }

                        ActivityCompat
                                .requestPermissions(this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        return true;
                    }

                    // Reached only when write permission is already granted.
                    setWallpaper(selectedPosition);
                }

                return true;

            case 2:
                return true;

            // Shares the asset through a content URI whose path is the asset path from
            // getPhotoPath, so nothing is copied to storage first; an empty photo entry shares
            // nothing but the item still counts as handled.
            case 3: // Share
                if (!canShare) {
                    return true;
                }

                Intent shareIntent = null;
                if (canShare) {
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");

                    String imagePath = this.getPhotoPath(position);
                    if (imagePath != "") {
                        Uri uri = Uri
                                .parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/"
                                        + imagePath);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent = Intent
                                .createChooser(intent, getString(R.string.share_using));
                    }
                }

                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                    return true;
                }

                return true;

            default:
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listen for wallpaper changes to confirm a pending wallpaper set
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The receiver is registered before anything else so a wallpaper change started from this
        // screen is always caught; it must be matched by the unregister in onDestroy.
        registerReceiver(wallpaperReceiver, filter);

        if (galleryId == -1) {
            galleryId = GalleryConfig.getGalleryId(this);
        }

        this.setToolbarTitle(R.string.Gallery126815_activity_title);

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        if (recyclerView != null) {
            // Calculate image sizes
            final Display display = ((WindowManager) this
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Sizes the thumbnails so at least three fit across the shorter side. For a 1000 x
            // 1700 display, columnWidth = min(333, 566) = 333 and spanCount = 1000 / 333 = 3;
            // since 3 is less than 1000 / 333.0 = 3.003, it rises to 4, and columnWidth becomes
            // 1000 / 4 = 250.
            columnWidth = Math.min(display.getWidth() / 3,
                    display.getHeight() / 3);
            spanCount = display.getWidth() / columnWidth;

            // Rounds the column count up when the integer division lost a remainder, so the
            // columns never leave a gap wider than a column; for a 1080-wide display with
            // 360-pixel columns the quotient is exact and stays 3.
            if (spanCount < display.getWidth()
                    / (double) columnWidth) {
                ++spanCount;
            }

            // Recomputed from the final column count so the columns fill the whole width.
            columnWidth = display.getWidth() / spanCount;

            // Add the data to the RecyclerView.
            recyclerView.setHasFixedSize(true);

            // Set RecyclerView's layout type
            switch (layoutMode) {
                case 0: // Single Column
                    this.layoutManager = new LinearLayoutManager(this);
                    break;

                case 1: // Grid
                    // Only this grid case uses spanCount; layoutMode is fixed at 1, so the grid
                    // and its spacing decoration are always used.
                    this.layoutManager = new GridLayoutManager(this, spanCount);

                    break;

                default: // ListView
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
            }

            // Load the content
            recyclerView.setLayoutManager(layoutManager);
            // The recomputed column width becomes the side of each square thumbnail, and this
            // activity receives the clicks.
            adapter = new PhotoAdapter(this, columnWidth, this);

            if (layoutMode == 1) {
                recyclerView.addItemDecoration(new SpaceItemDecoration(this,
                        (float) 4));
            }

            recyclerView.setAdapter(adapter);
        }

        // Load the ads
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout when the base class signals a delayed ad
        // load.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registerReceiver in onCreate; leaving it registered would leak this
        // activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only code 2, the wallpaper permission request, is handled here; an empty result array
        // means the request was cancelled and nothing happens.
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Ready to act again, call the same wallpaper
                    this.setWallpaper(selectedPosition);
                }

                return;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                return;
        }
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

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.photo_index_main);
    }

    /**
     * Feeds the RecyclerView with thumbnails listed in the photo_index_files array. Its positions
     * are also used by getPhotoPath on the photo_files array, so both arrays must list the photos
     * in the same order for menu actions to hit the shown thumbnail.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        private CaptionStore captionStore = null;

        Resources resources;
        String[] photoFiles;

        int photoIndexResId = R.array.Gallery126815_photo_index_files;

        private int thumbnailWidth;

        private PhotoClickListener clickListener;

        public PhotoAdapter(final Context context, final int thumbSize,
                            final PhotoClickListener photoClickListener) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            inflater = LayoutInflater.from(context);
            captionStore = CaptionStore.getInstance(context);

            resources = context.getResources();
            // Read once in the constructor, so the item count is fixed for the adapter's lifetime.
            photoFiles = resources.getStringArray(this.photoIndexResId);
            this.thumbnailWidth = thumbSize;
            this.clickListener = photoClickListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder,
                                           final int position) {
            PhotoViewHolder holder = (PhotoViewHolder) viewHolder;

            // Verify view structure
            if (holder == null || holder.thumbnail == null) {
                return;
            }

            // Build the file path
            String imagePath = "Gallery126815" + File.separator + "gallery_736323_498785_126815"
                    + File.separator + photoFiles[position];

            // Use cache or asset image
            ImageLoadCallback callback = new ImageLoadCallback(
                    holder.thumbnail, imagePath);

            // The expected path is stored on the view before the cache lookup, and the callback
            // receives the same view and path; when the cache returns a drawable at once it is
            // shown and the tag cleared.
            holder.thumbnail.setTag(imagePath);

            BitmapDrawable cached = captionStore.getCachedImage(imagePath, callback);
            if (cached != null) {
                holder.thumbnail.setImageDrawable(cached);
                // Clear the callback tag, we are done here
                holder.thumbnail.setTag(null);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup,
                                                                final int i) {
            View layout = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.index_grid_entry, viewGroup, false);
            // Each holder gets the thumbnail size and click listener passed to the adapter.
            return new PhotoViewHolder(layout,
                    thumbnailWidth, this.clickListener);
        }

        /**
         * Handles taps and long presses for one thumbnail; both report the holder's current
         * adapter position rather than the position it was bound with.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;

            private PhotoClickListener listener;

            public PhotoViewHolder(final View itemView, final int imageSize,
                                   final PhotoClickListener photoClickListener) {
                super(itemView);
                this.listener = photoClickListener;

                itemView.setOnClickListener(this);

                // Context menu only when an action is available
                if (canSetWallpaper || canShare) {
                    // With both canSetWallpaper and canShare false no context menu is attached, so
                    // a long press shows nothing.
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);

                if (thumbnail != null) {
                    // The thumbnail is forced to a square of imageSize by imageSize, which assumes
                    // its parent is a LinearLayout.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            imageSize, imageSize);

                    thumbnail.setLayoutParams(params);
                }
            }

            @Override
            public final void onClick(final View v) {
                if (listener != null) {
                    // getAdapterPosition gives the item's current place in the adapter, which
                    // onPhotoSelected passes to the detail screen as index_position.
                    listener.onPhotoSelected(this.getAdapterPosition());
                }
            }

            @Override
            public final void onCreateContextMenu(final ContextMenu menu,
                                                  final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                // The position is stored as each item's id and the action as its group id (1
                // Wallpaper, 3 Share), which is how onContextItemSelected tells them apart.
                final int currentPosition = this.getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (canSetWallpaper) {
                    menu.add(1, currentPosition, 0,
                            R.string.photo_context_menu_wallpaper);
                }

                if (canShare) {
                    menu.add(3, currentPosition, 0,
                            R.string.photo_context_menu_share);
                }
            }

        }
    }

    /**
     * Receives ACTION_WALLPAPER_CHANGED broadcasts and confirms a wallpaper this activity set
     * directly. It reads and clears the outer activity's wallpaperPending flag, so it only acts on
     * changes this screen started.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // Check if we're expecting this particular event
            if (wallpaperPending == true) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();

                wallpaperPending = false;
            }
        }
    }
}
