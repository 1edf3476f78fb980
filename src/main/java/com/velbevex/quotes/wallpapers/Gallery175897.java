/*
 * Shows a swipeable full-screen gallery of images bundled as app assets, with caption toggling,
 * sharing and set-as-wallpaper actions. The pager's adapter builds one viewer fragment per entry
 * in the photo file array, and the activity re-applies the shared captionsVisible flag to pages as
 * they scroll in or when the user toggles it. Sharing hands other apps a content URI for the asset
 * path. Setting a wallpaper first passes a WRITE_EXTERNAL_STORAGE check, whose answer returns
 * through onRequestPermissionsResult. It then copies the asset into the public Pictures folder,
 * registers the copy with MediaStore and offers an ATTACH_DATA chooser, or else writes the asset
 * straight to WallpaperManager. The wallpaperPending flag links that direct write to the broadcast
 * receiver that confirms success.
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
 * Acts as the pager's page-change listener so that caption visibility follows the user from page
 * to page.
 */
public class Gallery175897 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one helper is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();
    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    int currentPosition = -1;
    /**
     * Registered in onCreate and unregistered in onDestroy, so its life matches the activity's; it
     * reads wallpaperPending from the enclosing activity.
     */
    private final Gallery175897.WallpaperSetReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * When true, onCreate opens the pager at the position given by the index_position intent extra
     * instead of the first page.
     */
    private boolean useIndexExtra = false;
    /**
     * Worked out once when the activity is constructed; it hides the wallpaper menu entries and
     * stops setAsWallpaper from doing anything when false.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Set true just before a direct WallpaperManager write and cleared on an IOException or after
     * the receiver shows its success toast, so only wallpaper changes made by that direct path
     * produce the toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption state for every page: new fragments get it in getItem, refreshFragment
     * re-applies it, and it is saved under "CaptionState".
     */
    private boolean captionsVisible = true;
    /**
     * Fetched in onCreate and handed to every fragment the adapter creates.
     */
    private CaptionStore captionStore = null;
    /**
     * Set to 2 before any permission request; onRequestPermissionsResult matches that same literal
     * 2.
     */
    private int permissionRequestCode;

    private Uri copyAssetToGallery(int currentPosition, boolean isWallpaper) {
        String photoPath = getPhotoPath(currentPosition);
        File newPhotoFile = null;
        Uri newPhotoUri = null;

        if (photoPath != "") {
            Uri oldPhotoUri = Uri.parse(photoPath);
            String oldPhotoFileName = null;
            String oldPhotoFileExtension = null;
            String newPhotoFileName = "image";
            String newPhotoFileExtension = null;

            if (oldPhotoUri != null) {
                oldPhotoFileName = oldPhotoUri.getLastPathSegment();
                oldPhotoFileExtension = extensionOf(oldPhotoFileName);

                // A wallpaper copy is named "wallpaper" plus the source extension, for example
                // photo.png gives wallpaper plus extensionOf("photo.png"). A plain copy keeps the
                // asset's own file name. With no usable source name the fallback is wallpaper.jpg
                // or image.jpg.
                if (isWallpaper) {
                    if (oldPhotoFileName != null && !"".equals(oldPhotoFileName)) {
                        newPhotoFileName = "wallpaper";
                        newPhotoFileExtension = extensionOf(oldPhotoFileName);
                    } else {
                        newPhotoFileName = "wallpaper";
                        newPhotoFileExtension = ".jpg";
                    }
                } else {
                    if (oldPhotoFileName != null && !"".equals(oldPhotoFileName)) {
                        newPhotoFileName = oldPhotoFileName;
                        newPhotoFileExtension = oldPhotoFileExtension;
                    } else {
                        newPhotoFileName = "image";
                        newPhotoFileExtension = ".jpg";
                    }
                }

                File picturesFolder;

                // Both branches end in the same subfolder of Pictures; builds older than Froyo
                // lack getExternalStoragePublicDirectory, so the path is assembled from the
                // storage root.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    picturesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
                } else {
                    picturesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
                }

                // Creates the folder and any missing parents the first time a photo is saved.
                if (!picturesFolder.exists()) {
                    picturesFolder.mkdirs();
                }

                String newPhotoFilePath = picturesFolder.getAbsolutePath();

                if (newPhotoFilePath != null) {
                    newPhotoFilePath = uniqueFilePath(newPhotoFilePath, newPhotoFileName, newPhotoFileExtension);
                }

                if (newPhotoFilePath != null) {
                    newPhotoUri = Uri.parse(newPhotoFilePath);
                    newPhotoFile = (newPhotoUri != null) ? new File(newPhotoUri.getPath()) : null;
                }

                if (newPhotoFile != null) {
                    try {
                        copyStream(getResources().getAssets().openFd(photoPath), newPhotoFile);
                        // Sent only after a full copy, so the media scanner indexes the new image
                        // and gallery apps and MediaStore can see it.
                        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", newPhotoUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // Removes the half-written copy so a broken image is not left in the
                        // public folder.
                        newPhotoFile.delete();
                    }
                }
            }
        }

        return newPhotoUri;
    }

    private static String uniqueFilePath(String basePath, String baseFileName, String baseExtension) {
        int appendCounter = 0;
        File tempFile = new File(basePath, baseFileName + baseExtension);

        while (tempFile.exists()) {
            appendCounter++;
            tempFile = new File(basePath, baseFileName + appendCounter + baseExtension);
        }

        return "file://" + basePath + File.separator + tempFile.getName();
    }

    /**
     * Sets the current page as wallpaper at once if write permission is held. Otherwise it asks
     * for the permission, showing a rationale dialog first when the system says one is needed. The
     * answer arrives in onRequestPermissionsResult under request code 2.
     */
    private void setWallpaperWithPermission() {
        this.permissionRequestCode = 2;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the OK button triggers the request; Cancel just dismisses the
                        // dialog, and no wallpaper is set.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery175897.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                };

                AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogClick)
                        .setNegativeButton(android.R.string.cancel, dialogClick);

                permissionDialogBuilder.create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Pushes the given caption state into the fragment at a position. Positions outside the
     * adapter's range, such as pos + 1 on the last page, are ignored. instantiateItem returns the
     * fragment the state adapter already holds or creates one, and the adapter's override records
     * it in fragmentRefs.
     */
    private void refreshFragment(int position, boolean captionsVisible, boolean animate) {
        if (position >= 0 && position < adapter.getCount()) {
            PhotoViewerFragment adjacentFragment = null;

            adjacentFragment = (PhotoViewerFragment) adapter.instantiateItem(pager, position);

            if (adjacentFragment != null) {
                adjacentFragment.setCaptionVisible(captionsVisible, animate);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onPageScrolled(final int pos, float f1, int offsetPixels) {
        // While a swipe is in progress, both the page at the scroll offset and the next page get
        // the current state without animation, so the page sliding in already matches.
        refreshFragment(pos, captionsVisible, false);
        refreshFragment(pos + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(final int pos) {
        pager.e = null;

        refreshFragment(pos, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175897_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps the unpinned detail styles for their pinned versions; any other style is returned
        // unchanged.
        int detailOverridesResId = super.getDetailOverridesResId();

        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        } else {
            return detailOverridesResId;
        }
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
        // Delegates to the shared helper, passing the "material" key along with this activity.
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
     * The group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
     * 2 is consumed without doing anything. Unknown groups, and a position of -1, fall through to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = pager.getCurrentItem();
        Intent shareIntent;

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        setWallpaperWithPermission();
                    }

                    return true;

                case 2:
                    return true;

                case 3:
                    if (shareEnabled) {
                        shareIntent = createShareIntent(position);

                        // createShareIntent returns null when the page has no photo path, so
                        // nothing is started in that case.
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    return true;

                default:
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery175897_activity_title);

        // After recreation the saved caption state wins, defaulting to visible; a fresh launch
        // starts from captionsEnabled.
        captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        captionStore = CaptionStore.getInstance(this);

        // Listens for the system wallpaper-changed broadcast, which confirms a direct
        // WallpaperManager write.
        IntentFilter wallpaperSetFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(wallpaperReceiver, wallpaperSetFilter);

        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Turns 16dp into pixels for this screen; at a density of 2.0 that gives 32 px, with any
        // fraction cut off by the int cast.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        // The adapter is attached before any setCurrentItem call, so a restored index is checked
        // against a real page count.
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);

        if (useIndexExtra) {
            Bundle extras = getIntent().getExtras();

            // -1 marks an absent extras bundle or key and leaves the pager on its first page.
            int indexPosition = extras != null ? extras.getInt("index_position", -1) : -1;

            if (indexPosition != -1) {
                pager.setCurrentItem(indexPosition, false);
            }
        }

        // Loads the content ad into the layout's ad slot; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // Group ids 1 and 3 are what onContextItemSelected switches on, so these must stay in
            // step with it.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes the inflated items for features that are turned off, then adds a share item in
        // code. Its id is R.id.share, so onOptionsItemSelected handles it, and it is always shown
        // as an action with a share icon.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        MenuItem item;

        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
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

        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int pos;
        int i = 0;

        switch (item.getItemId()) {
            // Toggles captions for every page. The visible page animates, and other live pages are
            // updated without animation through the adapter's weak references. Pages not built yet
            // pick up the new state in getItem when they are created.
            case R.id.captions:
                captionsVisible = !captionsVisible;
                pos = pager.getCurrentItem();

                refreshFragment(pos, captionsVisible, true);

                for (; i < adapter.getCount(); i++) {
                    Fragment adjacentFragment = null;
                    // Entries cleared by destroyItem or by garbage collection yield null here and
                    // are skipped.
                    WeakReference<Fragment> adjacentFragmentRef = adapter.fragmentRefs.get(i);

                    if (adjacentFragmentRef != null) {
                        adjacentFragment = adjacentFragmentRef.get();
                    }

                    if (i != pos) {
                        if (adjacentFragment != null) {
                            ((PhotoViewerFragment) adjacentFragment).setCaptionVisible(captionsVisible, false);
                        }
                    }
                }

                return true;

            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();

                return true;

            case R.id.share:
                // Shares whichever page is on screen when the item is tapped.
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Request code 2 sets the current page as wallpaper only when the first result is a grant. An
     * empty result array, as for an interrupted request, does nothing. Other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }

                return;

            default:
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same key that onSaveInstanceState writes, defaulting to visible when it is
            // missing.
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
            // Stored after the superclass has saved its own state; onCreate and
            // onRestoreInstanceState read it back under "CaptionState".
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
     * Copies an asset into a file in 8 KB chunks, writing only the bytes each read returned. A
     * 20000-byte asset, for example, goes out as 8192, 8192 and 3616 bytes, and read returns -1 at
     * the end. Any IOException is printed and rethrown, so copyAssetToGallery can delete the
     * partial file. Both streams are closed in the finally block.
     */
    private static void copyStream(AssetFileDescriptor fileSource, File fileTarget) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(fileSource.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(fileTarget));

            byte[] buffer = new byte[8192];
            int length;

            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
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
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();

                throw ex;
            }
        }
    }

    /**
     * Builds a chooser around an ACTION_SEND image/jpeg intent whose stream is the app's
     * file-asset provider URI followed by the asset path. It returns null when sharing is off or
     * the position has no photo path.
     */
    private Intent createShareIntent(final int currentPosition) {
        Intent shareIntent = null;

        if (shareEnabled) {
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                String photoPath = getPhotoPath(currentPosition);

                if (photoPath != "") {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath));
                } else {
                    shareIntent = null;
                }
            } else {
                shareIntent = null;
            }

            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return shareIntent;
    }

    /**
     * Maps a position to its asset path, for example an entry "a.jpg" becomes
     * "Gallery175897/gallery_736323_498785_175897/a.jpg". It returns "" for positions outside the
     * file array and for blank entries, and callers treat "" as "nothing to show".
     */
    private String getPhotoPath(final int position) {
        String[] fileNames = getResources().getStringArray(R.array.Gallery175897_photo_files);
        String filePath = "";
        String fileBasePath = "Gallery175897/gallery_736323_498785_175897/";

        if (position >= 0 && position < fileNames.length && !"".equals(fileNames[position])) {
            filePath = fileBasePath + fileNames[position];
        }

        return filePath;
    }

    /**
     * On Gingerbread and later, or when WallpaperSupport asks for a chooser, this copies the asset
     * to the gallery, gets a MediaStore content URI for the copy and lets the user pick an app
     * through ACTION_ATTACH_DATA. Otherwise it streams the asset straight into WallpaperManager.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useChooser()) {
                if (wallpaperEnabled) {
                    String photoPath = getPhotoPath(position);

                    if (photoPath != "") {
                        Uri photoUri = copyAssetToGallery(position, wallpaperEnabled);
                        File photoFile = new File(photoUri.getPath());
                        String photoFilePath = photoFile.getAbsolutePath();
                        ContentResolver contentResolver = getContentResolver();
                        ContentValues contentValues = null;
                        // Looks up an existing MediaStore row for the copied file's absolute path,
                        // so an image the scanner has already indexed is reused rather than
                        // inserted again.
                        Cursor cursor = contentResolver.query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{photoFilePath},
                                null
                        );

                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

                            // Builds the row's content URI from its id, for example id 42 gives
                            // EXTERNAL_CONTENT_URI followed by /42.
                            photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (photoFile.exists()) {
                            contentValues = new ContentValues();
                            contentValues.put(MediaStore.Images.Media.DATA, photoFilePath);

                            // The scanner may not have indexed the copy yet, so a row is inserted
                            // by path to get a content URI right away.
                            photoUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        } else {
                            photoUri = null;

                            // Neither a MediaStore row nor the file on disk exists, so the copy
                            // failed and the user is told.
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }

                        // Closed in every branch once the id has been read.
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (photoUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(photoUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Lets whichever app the user picks read the MediaStore URI it
                            // receives.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // The chooser is started as a new task, set on the chooser intent
                            // after it wraps the inner one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();

                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                // No app takes the image: use the fallback handler, else set the wallpaper directly
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.showFallback(this);
                                    return;
                                }

                                try {
                                    try {
                                        // Marked pending before the write, so the
                                        // WALLPAPER_CHANGED broadcast that follows shows the
                                        // success toast.
                                        wallpaperPending = true;
                                        InputStream is = getResources().getAssets().open(photoPath);
                                        try {
                                            // The stream is closed in the finally block whether or
                                            // not setStream throws.
                                            WallpaperManager.getInstance(this).setStream(is);
                                        } finally {
                                            is.close();
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (IOException ioEx) {
                                        wallpaperPending = false;

                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                } catch (NullPointerException npe) {
                                    return;
                                }
                            }
                        }
                    }
                }

                return;
            }

            // This direct path is reached only before Gingerbread when no chooser is wanted; it
            // writes the raw asset bytes without copying them to storage.
            String photoPath = getPhotoPath(position);

            if (photoPath != "") {
                try {
                    wallpaperPending = true;
                    InputStream is = getResources().getAssets().open(photoPath);
                    try {
                        WallpaperManager.getInstance(this).setStream(is);
                    } finally {
                        is.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException ex) {
                    // Cleared on failure so a later unrelated wallpaper change does not show a
                    // false success toast.
                    wallpaperPending = false;

                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Supplies one viewer fragment per photo file entry, and the state adapter saves and tears
     * down pages that go far off screen. fragmentRefs maps each position to the fragment last
     * instantiated there, so the activity can reach live pages without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry stays but its reference is cleared, so the caption toggle loop sees
            // null for this position.
            super.destroyItem(container, position, object);

            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);

            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count is the length of the photo file array, and the array is read again on
            // every call.
            String[] fileNames = getResources().getStringArray(R.array.Gallery175897_photo_files);

            return fileNames.length;
        }

        @Override
        public final Fragment getItem(final int pos) {
            // The file, title and caption arrays are read by the same index, so they must have the
            // same length; a position past the end of the titles or captions array throws.
            Resources resources = getResources();

            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery175897_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery175897_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery175897_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    return PhotoViewerFragment.newInstance(
                            "Gallery175897/gallery_736323_498785_175897/" + photoFiles[pos],
                            photoTitles[pos],
                            photoCaptions[pos],
                            captionsVisible,
                            captionStore
                    );
                }
            }

            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment it already holds for the position or creates one
            // through getItem; the old weak reference is cleared and replaced with one to that
            // fragment.
            Object obj = super.instantiateItem(container, position);

            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(Integer.valueOf(position));

                if (fragmentRef != null) {
                    fragmentRef.clear();
                }

                fragmentRefs.put(Integer.valueOf(position), new WeakReference(fragment));
            }

            return obj;
        }
    }

    /**
     * Shows the success toast only when this activity's direct write is pending, so wallpaper
     * changes made through the chooser or by other apps pass silently.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
