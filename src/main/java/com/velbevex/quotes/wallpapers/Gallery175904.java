/*
 * Shows a swipeable gallery of images bundled in the app's assets, one fragment per page, with
 * optional captions, sharing and "set as wallpaper". Photo paths, titles and captions come from
 * three parallel string arrays indexed by page position, and the pager adapter keeps weak
 * references to its live fragments so caption visibility can be pushed to them. Setting a
 * wallpaper needs storage permission first; once granted, the image is either streamed straight to
 * the wallpaper manager or copied to the public Pictures folder, registered in the media store and
 * offered to a "set as" chooser. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy confirms a pending wallpaper change with a toast.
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
import android.content.res.AssetManager;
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

public class Gallery175904 extends AndromoActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Static, so one helper is shared by every instance of this activity and outlives each of
     * them.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    /**
     * Set to 2 just before a permission request, so onRequestPermissionsResult can recognise the
     * answer by that same code.
     */
    private int permissionRequestCode;
    int currentPosition = -1;
    private boolean useIndexExtra = false;
    /**
     * Computed once per instance from the device capabilities and never changed afterwards, so the
     * menus and the wallpaper path all see the same value.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * A final field, so the very object registered in onCreate is the one unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Raised just before a wallpaper write and cleared by the receiver or on failure, so a
     * wallpaper change made by someone else brings no success toast.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Caption visibility shared by every page; it is saved under "CaptionState" and passed to each
     * new fragment.
     */
    private boolean captionsShown = captionsEnabled;
    private CaptionStore captionStore;
    
    private Uri exportPhoto(final int positionToExport, final boolean isWallpaper) {
        
        final String sourceImagePathname = getPhotoPath(positionToExport);
        File outputFile = null;
        if (sourceImagePathname == "") {
            return null;
        }
        Uri inputUri = Uri.parse(sourceImagePathname);
        if (inputUri == null) {
            return null;
        }
        
        // The last segment of the asset path, e.g. "a.jpg" from "Gallery175904/.../a.jpg", seeds
        // both the name and the extension.
        String filePrefix = inputUri.getLastPathSegment();
        String fileSuffix = extensionOf(filePrefix);
        
        if (isWallpaper) {
            if (filePrefix != null && !"".equals(filePrefix)) {
                fileSuffix = extensionOf(filePrefix);
                filePrefix = "wallpaper";
            }
            else {
                filePrefix = "wallpaper";
                fileSuffix = ".jpg";
            }
        }
        else {
            if (filePrefix != null && !"".equals(filePrefix))
                ;
            else {
                filePrefix = "image";
                fileSuffix = ".jpg";
            }
        }
        
        // Get the directory for the user's public pictures directory.
        File publicDir;
        // The public-directory API exists only from Froyo on; older devices get the same Pictures
        // folder built by hand from the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            publicDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
        }
        else {
            // Max. compatibility --- use the old-style way of building the path.
            publicDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator
                    + "Attitude Quotes Wallpapers");
        }
        
        // The folder is created on first use so that the uniqueness check and the copy have a
        // parent directory.
        if (!publicDir.exists()) {
            publicDir.mkdirs();
        }
        String basePathname = publicDir.getAbsolutePath();
        String outputFname = null;
        if (basePathname != null) {
            outputFname = buildUniqueFileUri(basePathname, filePrefix, fileSuffix);
        }
        
        Uri outputUri = null;
        if (outputFname != null) {
            outputUri = Uri.parse(outputFname);
            if (outputUri != null) {
                outputFile = new File(outputUri.getPath());
            }
        }
        
        // outputFile stays null when no unique name or URI could be built; nothing is copied then,
        // but outputUri is still returned.
        if (outputFile != null) {
            final AssetManager am = getResources().getAssets();
            try {
                final AssetFileDescriptor inFd = am.openFd(sourceImagePathname);
                copyAsset(inFd, outputFile);
                // Asks the media scanner to index the new file so gallery apps and the media store
                // query in setWallpaper can find it.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
            }
            catch (IOException e) {
                e.printStackTrace();
                outputFile.delete();
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
        
        return outputUri;
    }
    
    private static String buildUniqueFileUri(String basePathname, String filePrefix, String fileSuffix) {
        int n = 0;
        String fname = filePrefix + fileSuffix;
        File testFile = new File(basePathname, fname);
        
        // The loop only ends on a name that does not exist yet, so existing exports are never
        // overwritten.
        while (testFile.exists()) {
            n++;
            fname = filePrefix + n + fileSuffix;
            testFile = new File(basePathname, fname);
        }
        
        fname = "file://" + basePathname + File.separator + fname;
        
        return fname;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175904_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }
    
    /**
     * Maps the two unpinned detail styles to their pinned counterparts and passes any other style
     * through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int defaultResId = super.getDetailOverridesResId();
        if (defaultResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            defaultResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (defaultResId == R.style.DetailOverrides_UnpinnedNoImage) {
            defaultResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return defaultResId;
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
     * Whether the parent screen is reachable is left to the shared navigation helper with the
     * "material" key.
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
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Group ids here match the groups added in onCreateContextMenu: 1 is wallpaper and 3 is share,
     * while 2 is consumed and does nothing. Any other group falls through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        final int position = pager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Only starts the permission check; the wallpaper is actually set by
                    // ensureStoragePermission or by onRequestPermissionsResult once access is
                    // granted.
                    if (wallpaperEnabled) {
                        // Set as Wallpaper
                        ensureStoragePermission();
                    }
                    result = true;
                }
                break;
                
                case 2: {
                    result = true;
                }
                break;
                
                case 3: {
                    if (shareEnabled) {
                        // Shared
                        final Intent intent = createShareIntent(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                }
                break;
            }
        }
        
        if (!result) {
            result = super.onContextItemSelected(item);
        }
        
        return result;
    }
    
    @Override
    public void onCreate(final android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Gallery175904_activity_title);
        
        // On recreation the saved caption state wins, defaulting to shown; a fresh start uses
        // captionsEnabled.
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        else {
            captionsShown = captionsEnabled;
        }
        
        captionStore = CaptionStore.getInstance(this);
        // Wallpaper-change broadcasts drive the success toast in WallpaperChangedReceiver; this
        // registration must stay paired with the unregister call in onDestroy.
        IntentFilter wpReceiverFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangedReceiver, wpReceiverFilter);
        
        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp into pixels for the current screen density so the gap between pages is
        // the same physical size on every device.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        
        int position;
        // The starting page is read from the "index_position" extra only when useIndexExtra is
        // set; -1 or a missing extra leaves the pager on page 0.
        if (useIndexExtra) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            position = extras != null ? extras.getInt("index_position", -1) : -1;
            if (position != -1) {
                pager.setCurrentItem(position, false);
            }
        }
        
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }
    
    /**
     * Each item gets its own group id (1 for wallpaper, 3 for share), because
     * onContextItemSelected dispatches on the group id rather than the item id.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }
    
    /**
     * Removes inflated items for features that are off and then adds a share action that is always
     * shown, using the share icon.
     */
    @Override
    public boolean onCreateOptionsMenu(final android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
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
    
    /**
     * Unregisters the receiver registered in onCreate; without this the activity would leak it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        unregisterReceiver(wallpaperChangedReceiver);
    }
    
    /**
     * The share, wallpaper and captions items are all reported as handled; only unknown ids go to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.share: {
                startActivity(createShareIntent(pager.getCurrentItem()));
            }
            break;
            
            case R.id.set_as_wallpaper: {
                ensureStoragePermission();
                result = true;
            }
            break;
            
            // Flipping the shared flag comes first, so pages created later by getItem start in the
            // new state.
            case R.id.captions: {
                captionsShown = !captionsShown;
                
                int pageIdx = pager.getCurrentItem();
                // The visible page animates its caption change; the other live pages are switched
                // without animation in the loop below.
                updateFragmentAt(pageIdx, captionsShown, true);
                
                // Update the rest
                for (int i = 0; i < adapter.getCount(); ++i) {
                    Fragment fragment = null;
                    // Cleared or missing weak references give a null fragment, which the check
                    // below skips; pages that are not alive pick up the state through getItem.
                    WeakReference<Fragment> ref = adapter.fragmentRefs.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if (( i != pageIdx) && (photoFragment != null)) {
                        photoFragment.setCaptionVisible(captionsShown, false);
                    }
                }
            }
            break;
            
            default: {
                result = super.onOptionsItemSelected(item);
            }
            break;
        }
        
        return result;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public final void onPageScrollStateChanged(int i) {
    
    }
    
    // Keep the captions of the visible pages in sync while scrolling.
    @Override
    public final void onPageScrolled(int i, float v, int px) {
        // Both the page being left and the one coming in can be on screen during a drag;
        // updateFragmentAt ignores i + 1 past the last page.
        updateFragmentAt(i, captionsShown, false);
        updateFragmentAt(i + 1, captionsShown, false);
    }
    
    @Override
    public final void onPageSelected(int i) {
        pager.e = null;
        // A selected page gets the current caption state without animation, in case it was created
        // before the last toggle.
        updateFragmentAt(i, captionsShown, false);
    }
    
    /**
     * Code 2 is the value ensureStoragePermission stores in permissionRequestCode; an empty grant
     * array, for example after the request is interrupted, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 2: { // WRITE_EXTERNAL_STORAGE
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setWallpaper(pager.getCurrentItem());
                }
            }
            return;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                
        } // switch (requestCode)
    }
    
    /**
     * Reads the same "CaptionState" key written in onSaveInstanceState before the base class
     * restores the rest.
     */
    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (outState != null) {
            outState.putBoolean("CaptionState", captionsShown);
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
     * Positions outside 0..count-1 are ignored. instantiateItem returns the fragment the pager
     * already holds, or builds one through getItem, and records it in fragmentRefs either way.
     */
    private void updateFragmentAt(int pos, boolean shown, boolean animate) {
        if ((pos >= 0) && (pos < adapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) adapter.instantiateItem(pager, pos);
            if (fragment != null) {
                fragment.setCaptionVisible(shown, animate);
            }
        }
    }
    
    /**
     * Copies an asset into the given file.
     */
    private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File outFile) throws IOException {
        // Both streams start as null so the finally block closes only those that were actually
        // opened.
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        
        try {
            // Copies in 8 KiB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8 * 1024];
            int len;
            
            input = new BufferedInputStream(assetFileDescriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(outFile));
            
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            // Input is closed before output; a failing close is rethrown, so exportPhoto deletes
            // the file and shows its failure toast.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
    
    /**
     * Builds a chooser for sending the photo at the given position as image/jpeg, or returns null
     * when sharing is off or the position has no photo.
     */
    private Intent createShareIntent(final int position) {
        Intent result = null;
        
        if (shareEnabled) {
            if (shareEnabled) {
                // Image
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String sourceImagePathname = getPhotoPath(position);
                if (sourceImagePathname != "") {
                    intent.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + sourceImagePathname));
                    result = intent;
                }
                else {
                    result = null;
                }
            }
            else {
                result = null;
            }
            
            if (result != null) {
                result = Intent.createChooser(result, getString(R.string.share_using));
            }
        }
        
        return result;
    }
    
    /**
     * Returns the asset path of the photo at a position, or "" when the position is out of range
     * or its array entry is empty. Example: entry "a.jpg" at position 0 gives
     * "Gallery175904/gallery_736323_498785_175904/a.jpg".
     */
    private String getPhotoPath(final int position) {
        String path = "";
        final String[] photo_files = getResources().getStringArray(R.array.Gallery175904_photo_files);
        if ((position >= 0) && (position < photo_files.length)) {
            if (!"".equals(photo_files[position])) {
                path = "Gallery175904/gallery_736323_498785_175904/" + photo_files[position];
            }
        }
        
        return path;
    }
    
    /**
     * The way into setting a wallpaper: with the write permission already granted it sets the
     * current page's wallpaper at once; otherwise it asks for the permission, showing a rationale
     * dialog first when the system says one is due, and lets onRequestPermissionsResult finish the
     * job.
     */
    private void ensureStoragePermission() {
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result arrives in onRequestPermissionsResult().
                                ActivityCompat.requestPermissions(Gallery175904.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode
                                );
                                break;
                            
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                
                // Only the OK button goes on to request the permission; Cancel just closes the
                // dialog and no wallpaper is set.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Gallery175904.this);
                alertBuilder = alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener);
                
                alertBuilder.create().show();
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }
        else {
            // Uses the page showing when the permission turns out to be granted, not one captured
            // at menu time.
            setWallpaper(pager.getCurrentItem());
        }
    }
    
    /**
     * Sets the photo at a position as wallpaper. Before Gingerbread, unless a chooser is wanted,
     * the asset is streamed straight to the wallpaper manager. Otherwise the photo is exported,
     * given a media store URI and offered through an ACTION_ATTACH_DATA chooser, with direct
     * streaming as the last resort.
     */
    private void setWallpaper(final int position) {
        if (wallpaperEnabled) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperSupport.useChooser()) {
                // Set as wallpaper directly
                final String path = getPhotoPath(position);
                if (path != "") {
                    try {
                        // Raised before the write so the WALLPAPER_CHANGED broadcast that follows
                        // shows the success toast; it is reset if the asset cannot be opened or
                        // written.
                        wallpaperSetPending = true;
                        final InputStream stream = getResources().getAssets().open(path);
                        try {
                            final WallpaperManager wpm = WallpaperManager.getInstance(this);
                            wpm.setStream(stream);
                        }
                        finally {
                            stream.close();
                        }
                        
                        getActivityTitleForAnalytics();
                    }
                    catch (IOException ioEx) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                // The direct branch ends here, so the chooser flow below runs only for Gingerbread
                // and later, or when a chooser is wanted.
                return;
            }
            if (wallpaperEnabled) {
                final String path = getPhotoPath(position);
                if (path != "") {
                    // Copy the photo to shared storage and look it up in the media store,
                    // so that the "set as" chooser can be offered a content:// URI.
                    final Uri outputImageUri = exportPhoto(position, wallpaperEnabled);
                    
                    final File outputFile = new File(outputImageUri.getPath());
                    final String mediaFilePathname = outputFile.getAbsolutePath();
                    
                    final ContentResolver resolver = getContentResolver();
                    // Looks up an existing media store row whose DATA column equals the exported
                    // file's absolute path.
                    Cursor cursor = resolver.query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                                MediaStore.Images.Media._ID
                            },
                            MediaStore.Images.Media.DATA + "=? ", new String[] {
                                mediaFilePathname
                            }, null
                    );
                    Uri mediaUri = null;
                    // A matching row gives a URI from its _ID, e.g. id 42 gives
                    // EXTERNAL_CONTENT_URI/42; with no row but an existing file, a new row is
                    // inserted instead.
                    if (cursor != null && cursor.moveToFirst()) {
                        final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        mediaUri = Uri.withAppendedPath(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)
                        );
                    }
                    else if (outputFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, mediaFilePathname);
                        mediaUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // With no media URI at all nothing is started and no message is shown.
                    if (mediaUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(mediaUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // Read and write grants let the chosen app open the image through the
                        // content URI.
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // NEW_TASK lets the chosen app start in its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        
                        getActivityTitleForAnalytics();
                        
                        try {
                            startActivity(chooserIntent);
                        }
                        catch (final ActivityNotFoundException ex) {
                            // No app handled the chooser: a registered fallback screen is used if
                            // there is one, otherwise the asset is streamed to the wallpaper
                            // manager in the same way as the pre-Gingerbread branch.
                            if (WallpaperSupport.hasFallback()) {
                                WallpaperSupport.showFallback(this);
                            }
                            else {
                                // Set as wallpaper directly
                                try {
                                    if (path != "") {
                                        try {
                                            wallpaperSetPending = true;
                                            final InputStream stream = getResources().getAssets().open(path);
                                            try {
                                                final WallpaperManager wpm = WallpaperManager.getInstance(this);
                                                wpm.setStream(stream);
                                            }
                                            finally {
                                                stream.close();
                                            }
                                            
                                            getActivityTitleForAnalytics();
                                        }
                                        catch (IOException ioEx) {
                                            wallpaperSetPending = false;
                                            Toast
                                                    .makeText(
                                                            this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG
                                                    )
                                                    .show();
                                        }
                                    }
                                }
                                catch (NullPointerException npEx) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * An inner class, so it reads and clears the activity's wallpaperSetPending flag directly.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver
    {
        
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only a change this activity started is confirmed, and clearing the flag means a
            // later change gives no second toast.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
    
    /**
     * Creates a PhotoViewerFragment per page and tracks live fragments by position for caption
     * updates.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Weak references let fragments that the state adapter has released be garbage collected
         * even though this map still names their positions.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();
        
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            
            // The map entry is cleared, not removed, so a lookup for that position then yields
            // null.
            WeakReference<Fragment> frag = fragmentRefs.get(position);
            if (frag != null) {
                frag.clear();
            }
        }
        
        @Override
        public final int getCount() {
            // The page count is the length of the file array, read again from resources on each
            // call.
            return getResources().getStringArray(R.array.Gallery175904_photo_files).length;
        }
        
        @Override
        public final Fragment getItem(int position) {
            Fragment result = null;
            
            Resources res = getResources();
            if (res != null) {
                String[] photo_files = res.getStringArray(R.array.Gallery175904_photo_files);
                String[] photo_titles = res.getStringArray(R.array.Gallery175904_photo_titles);
                String[] photo_captions = res.getStringArray(R.array.Gallery175904_photo_captions);
                // The title and caption arrays are indexed with the same position as the file
                // array, so each must have at least as many entries.
                if ((photo_files != null) && (photo_titles != null) && (photo_captions != null)) {
                    result = PhotoViewerFragment.newInstance(
                            "Gallery175904/gallery_736323_498785_175904/" + photo_files[position], photo_titles[position],
                            photo_captions[position], captionsShown, captionStore
                    );
                }
            }
            
            return result;
        }
        
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base class either reuses the fragment it already holds or calls getItem; in both
            // cases the result replaces any older reference for that position.
            Object returnedObject = super.instantiateItem(container, position);
            if (returnedObject != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) returnedObject;
                WeakReference<Fragment> frag = fragmentRefs.get(position);
                if (frag != null) {
                    frag.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            
            return returnedObject;
        }
    }
}
