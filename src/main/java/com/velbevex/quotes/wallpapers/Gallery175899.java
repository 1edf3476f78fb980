/*
 * Shows a swipeable gallery of bundled asset photos and lets the user toggle captions, share the
 * current photo or set it as the wallpaper. File names, titles and captions come from three
 * parallel string arrays, and the pager adapter builds one viewer fragment per index, tracking
 * live fragments through weak references so caption toggles can reach them. Setting a wallpaper
 * first passes a storage-permission check, then either streams the asset straight to the wallpaper
 * manager or exports it to a public pictures folder, registers it with the media store and opens a
 * "Set as" chooser. A wallpaper-changed receiver, registered in onCreate and unregistered in
 * onDestroy, shows a success toast only while a direct set is pending, and caption visibility
 * survives recreation through the saved-state bundle.
 */
package com.velbevex.quotes.wallpapers;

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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Detail activity that listens to its own pager for page changes; the overrides below feed the
 * base class its toolbar, style, analytics title and parent navigation.
 */
public class Gallery175899
extends AndromoActivity
implements ViewPager.OnPageChangeListener {
    
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results with any
     * other request code go to the superclass.
     */
    private static final int PERMISSION_REQUEST_STORAGE_FOR_WALLPAPER = 2;
    
    /**
     * Static, so one helper is shared by every instance; here it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    
    /**
     * Read by the rationale dialog's OK handler; ensureStoragePermission sets it to the wallpaper
     * request code before that dialog can appear.
     */
    private int permissionRequestCode;
    
    int selectedIndex = -1;
    /**
     * onCreate reads the start-index extra from the launching intent only when this is true.
     */
    private boolean restoreIndex = false;
    /**
     * Computed once per instance; when false, the wallpaper menu entries are removed or never
     * added and setAsWallpaper does nothing.
     */
    private boolean wallpaperSupported = !DeviceCapabilities.isWallpaperDisabled();
    /**
     * Gates both share menu entries and createShareIntent, which returns null while this is false.
     */
    private boolean shareEnabled = true;
    /**
     * Used as the caption visibility when there is no saved state, and removes the captions option
     * item when false.
     */
    private boolean captionsEnabled = true;
    
    // ------------------------------------------------------------------------
    //  Broadcast receiver
    // ------------------------------------------------------------------------
    
    /**
     * This broadcast intent receiver is notified when the wallpaper is changed.
     * A toast is displayed to notify the user of success.
     */
    private final BroadcastReceiver wallpaperChangedReceiver =
            new WallpaperChangedReceiver();
    
    /**
     * Set true just before a direct WallpaperManager stream call and reset on IOException, so the
     * receiver toasts only for changes this activity made directly; the chooser path never sets
     * it.
     */
    private boolean wallpaperPending = false;
    
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // Wallpaper-changed broadcasts from any source arrive here; the flag filters them, and
            // clearing it limits the toast to one per direct set.
            if (Gallery175899.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery175899.this.wallpaperPending = false;
            }
        }
    }
    
    // -----------------------------------------------------------------------------
    //  Pager
    // -----------------------------------------------------------------------------
    
    PhotoViewPager viewPager;
    /**
     * Builds one PhotoViewerFragment per entry of the photo-files array. The state pager destroys
     * off-screen fragments, so the map holds weak references keyed by position, letting the
     * activity reach whichever fragments are still alive without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        
        /**
         * An entry may exist while its reference is already cleared, so every reader must
         * null-check get().
         */
        Map<Integer, WeakReference<Fragment>> fragments;
        
        public PhotoPagerAdapter(final FragmentManager fm) {
            super(fm);
            
            fragments = new HashMap<Integer, WeakReference<Fragment>>();
        }
        
        @Override
        public final int getCount() {
            // The page count is the length of the files array; getItem indexes the titles and
            // captions arrays with the same position, so they need at least as many entries.
            return Gallery175899.this.getResources().getStringArray(R.array.Gallery175899_photo_files).length;
        }
        
        @Override
        public final Fragment getItem(final int position) {
            // Stays null when the resources or any of the three arrays are unavailable.
            Fragment f = null;
            final Resources r = Gallery175899.this.getResources();
            if (r != null) {
                final String[] files = r.getStringArray(R.array.Gallery175899_photo_files);
                final String[] titles = r.getStringArray(R.array.Gallery175899_photo_titles);
                final String[] captions = r.getStringArray(R.array.Gallery175899_photo_captions);
                if ((files != null) && (titles != null) && (captions != null)) {
                    // The asset path is the gallery folder prefix plus the file name, the same
                    // form getPhotoPath builds; the current caption flag is captured at creation,
                    // so fragments made after a toggle start in the new state.
                    f = PhotoViewerFragment.newInstance(
                            "Gallery175899/gallery_736323_498785_175899/" + files[position],
                            titles[position],
                            captions[position],
                            Gallery175899.this.captionsVisible,
                            Gallery175899.this.captionStore);
                }
            }
            return f;
        }
        
        @Override
        public final Object instantiateItem(final ViewGroup container, final int position) {
            // The superclass returns the already-attached fragment when there is one, so
            // setFragmentCaptionState also uses this method as a lookup, and each call refreshes
            // the map entry.
            final Object object = super.instantiateItem(container, position);
            
            if (object != null) {
                final PhotoViewerFragment pvf = (PhotoViewerFragment) object;
                final WeakReference<Fragment> oldFragment = fragments.get(position);
                if (oldFragment != null) {
                    // Clearing the previous reference before replacing it leaves no path to a
                    // stale fragment for this position.
                    oldFragment.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(pvf));
            }
            
            return object;
        }
        
        @Override
        public final void destroyItem(final ViewGroup container, final int position,
                final Object object) {
            super.destroyItem(container, position, object);
            
            // The entry is cleared but kept in the map, so caption toggling skips this position
            // until the pager instantiates it again.
            final WeakReference<Fragment> oldFragment = fragments.get(position);
            if (oldFragment != null) {
                oldFragment.clear();
            }
        }
        
    }
    PhotoPagerAdapter pagerAdapter;
    
    // -----------------------------------------------------------------------------
    //  Captions
    // -----------------------------------------------------------------------------
    
    private boolean captionsVisible = captionsEnabled;
    /**
     * Obtained in onCreate and handed to every fragment getItem creates; null before onCreate.
     */
    private CaptionStore captionStore = null;
    
    // -----------------------------------------------------------------------------
    //  Export to gallery, with auto-renaming
    // -----------------------------------------------------------------------------
    
    private Uri exportPhoto(final int index, final boolean wallpaper) {
        Uri result = null;
        
        final String assetPath = getPhotoPath(index);
        
        if (assetPath != "") {
            final Uri assetUri = Uri.parse(assetPath);
            
            if (assetUri != null) {
                final File destinationDir;
                File exportFile = null;
                String filename;
                String extension;
                
                // The last segment of the asset path is the bare file name, for example
                // "sunset.png" from a path ending in "/sunset.png"; extensionOf is then applied to
                // it.
                filename = assetUri.getLastPathSegment();
                extension = extensionOf(filename);
                
                // In wallpaper mode the base name becomes "wallpaper" with the asset's extension
                // kept, so repeated exports land as wallpaper, wallpaper1, wallpaper2 and so on
                // through uniqueFileUrl; with no usable name the file becomes wallpaper.jpg.
                if (wallpaper) {
                    if ((filename != null) && !"".equals(filename)) {
                        extension = extensionOf(filename);
                        filename = "wallpaper";
                    } else {
                        filename = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    // Outside wallpaper mode the asset's own name is kept, falling back to
                    // image.jpg only when it is empty.
                    if ((filename == null) || "".equals(filename)) {
                        filename = "image";
                        extension = ".jpg";
                    }
                }
                
                // API 8 and later resolve the public pictures directory; older builds join the
                // external storage root with "Pictures" by hand, and both end in the same named
                // subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destinationDir = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES),
                                    File.separator + "Attitude Quotes Wallpapers");
                } else {
                    destinationDir = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures"
                            + File.separator + "Attitude Quotes Wallpapers");
                }
                
                // The result of mkdirs is not checked; if the folder is missing, opening the
                // output stream later throws an IOException that lands in the catch below.
                if (!destinationDir.exists()) {
                    destinationDir.mkdirs();
                }
                
                String path = destinationDir.getAbsolutePath();
                if (path != null) {
                    path = uniqueFileUrl(path, filename, extension);
                }
                
                if (path != null) {
                    result = Uri.parse(path);
                    if (result != null) {
                        exportFile = new File(result.getPath());
                    }
                }
                if (exportFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package; a
                        // compressed asset makes it throw an IOException, handled below.
                        copyAssetToFile(
                                getResources().getAssets().openFd(
                                        assetPath), exportFile);
                        
                        // Announcing the new file lets the media store index it, which the lookup
                        // in setAsWallpaper relies on.
                        sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    } catch (final IOException e) {
                        e.printStackTrace();
                        exportFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        
        return result;
    }
    
    private static String uniqueFileUrl(final String path, final String filename, final String extension) {
        String result = "";
        
        int counter = 0;
        File f = null;
        String newFilename = filename + extension;
        
        // The null check forces the first pass; after that the loop runs only while the candidate
        // exists and no result has been built.
        while (((f == null) ||
                ((f != null) && f.exists())) &&
                (result.contentEquals(""))) {
            f = new File(path, newFilename);
            
            if (f.exists()) {
                // Pre-increment makes the first numbered candidate end in 1, never 0.
                newFilename = filename + (++counter) + extension;
            } else {
                result = "file://" + path + File.separator + newFilename;
            }
        }
        
        return result;
    }
    
    /**
     * When write access to external storage is already granted, the current page is set as
     * wallpaper at once. Otherwise the permission is requested, either directly or after a
     * rationale dialog, and onRequestPermissionsResult performs the set on grant.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = PERMISSION_REQUEST_STORAGE_FOR_WALLPAPER;
        
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String permissionRationale = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Both buttons share this listener; only the positive button starts the
                        // request, and cancel just dismisses the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery175899.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    permissionRequestCode);
                        }
                    }
                };
                
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(permissionRationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                
                .create()
                .show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        PERMISSION_REQUEST_STORAGE_FOR_WALLPAPER);
            }
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }
    
    // -----------------------------------------------------------------------------
    //  View pager callbacks
    // -----------------------------------------------------------------------------
    
    @Override
    public final void onPageScrollStateChanged(final int state) { /* Do nothing. */ }
    
    /**
     * While dragging, the page at position and the one to its right can both be visible, so both
     * are synced without animation; position + 1 past the last page is rejected by the range check
     * in setFragmentCaptionState.
     */
    @Override
    public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        setFragmentCaptionState(position, captionsVisible, false);
        setFragmentCaptionState(position + 1, captionsVisible, false);
    }
    
    @Override
    public final void onPageSelected(final int position) {
        viewPager.e = null;
        // Syncs the page the pager settled on, in case it was created before the last toggle.
        setFragmentCaptionState(position, captionsVisible, false);
    }
    
    // -----------------------------------------------------------------------------
    //  Overrides
    // -----------------------------------------------------------------------------
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175899_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }
    
    @Override
    protected int getDetailOverridesResId() {
        int result = super.getDetailOverridesResId();
        
        // Swaps the two unpinned detail styles for their pinned counterparts; any other style id
        // passes through unchanged.
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }
        
        return result;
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
        // Delegates to the shared static helper with the "material" key.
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
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        // Dispatches on the group ids added in onCreateContextMenu: 1 sets the wallpaper, 3
        // shares, group 2 is consumed with no action, and any other group goes to the superclass.
        // Groups 1 and 3 report the event as handled even when their feature flag blocks the
        // action.
        boolean result = false;
        
        final int index = viewPager.getCurrentItem();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:  // Set as wallpaper
                    if (wallpaperSupported) {
                        ensureStoragePermission();
                    }
                    break;
                case 3:  // Share photo
                    if (shareEnabled) {
                        final Intent chooserIntent = createShareIntent(index);
                        if (chooserIntent != null) {
                            startActivity(chooserIntent);
                        }
                    }
                    break;
                case 2:
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        
        return result;
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Gallery175899_activity_title);
        
        // A saved bundle takes precedence over the default, and a bundle without the key yields
        // true; onRestoreInstanceState later reads the same key again.
        captionsVisible = (savedInstanceState != null)
                ? savedInstanceState.getBoolean("CaptionState", true)
                : captionsEnabled;
        
        captionStore = CaptionStore.getInstance(this);
        
        final IntentFilter changeWallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver stays active across the
        // whole activity lifetime, including while stopped.
        registerReceiver(wallpaperChangedReceiver, changeWallpaperFilter);
        
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // The 16 dp gap is converted to pixels for this screen's density, for example 32 px at
        // density 2.0, with the int cast dropping any fraction.
        viewPager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        // Registering the activity keeps captions synced on pages as they scroll into view.
        viewPager.setOnPageChangeListener(this);
        
        if (restoreIndex) {
            int startIndex = -1;
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // -1 serves as both the default and the "no index" marker, so the pager stays on
                // its default page unless a valid position was passed.
                startIndex = extras.getInt("index_position", -1);
            }
            if (startIndex != -1) {
                // false jumps to the page without the scroll animation.
                viewPager.setCurrentItem(startIndex, false);
            }
        }
        
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                com.velbevex.quotes.wallpapers.AdPlacements.CONTENT);
    }
    
    @Override
    public void onCreateContextMenu(final android.view.ContextMenu menu, final View view,
            final android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        // The group ids used here must match the switch in onContextItemSelected; item id and
        // order are both 0.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperSupported) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final android.view.Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // The inflated menu is trimmed afterwards: the captions and wallpaper items are removed
        // when their feature is off.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperSupported) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // Added with the R.id.share id so the itemId check in onOptionsItemSelected catches
            // it; it always shows as a toolbar action with the share icon.
            MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                com.velbevex.quotes.wallpapers.AdPlacements.CONTENT);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperChangedReceiver);
    }
    
    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item) {
        boolean result = false;
        
        final int itemId = item.getItemId();
        
        // The share item acts on whichever page is current when it is tapped.
        if (itemId == R.id.share) {
            final int index = viewPager.getCurrentItem();
            final Intent chooserIntent = createShareIntent(index);
            startActivity(chooserIntent);
            
            result = true;
        } else if (itemId == R.id.set_as_wallpaper) {
            ensureStoragePermission();
            
            result = true;
        } else if (itemId == R.id.captions) {
            // The current page animates its caption change, while the other live pages switch
            // instantly in the loop below.
            captionsVisible = !captionsVisible;
            
            final int selected = viewPager.getCurrentItem();
            setFragmentCaptionState(selected, captionsVisible, true);
            // Positions whose fragment is gone are skipped; when recreated, getItem gives them the
            // new flag.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                // Only touch fragments that are already instantiated.
                final WeakReference<Fragment> reference = pagerAdapter.fragments.get(i);
                final PhotoViewerFragment pf = (PhotoViewerFragment) (reference != null ? reference.get() : null);
                if (i != selected) {
                    if (pf != null) {
                        pf.setCaptionVisible(captionsVisible, false);
                    }
                }
            }
            
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE_FOR_WALLPAPER:
                // An empty results array means the request was interrupted, so nothing is done.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Uses the page that is current when the result arrives, which may differ from
                    // the page shown when the request began.
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    
    // ------------------------------------------------------------------------
    //  Load state
    // ------------------------------------------------------------------------
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Missing key defaults to true, matching onCreate.
            captionsVisible =
                    savedInstanceState.getBoolean("CaptionState", true);
        }
        
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    // ------------------------------------------------------------------------
    //  Save state
    // ------------------------------------------------------------------------
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (outState != null) {
            // "CaptionState" is the key read back in onCreate and onRestoreInstanceState.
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
    
    @Override
    protected void setContentView() {
        // The layout must supply the pager and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.photo_main);
    }
    
    // -----------------------------------------------------------------------------
    //  Helpers
    // -----------------------------------------------------------------------------
    
    private static void copyAssetToFile(final AssetFileDescriptor src, final File dest) throws IOException {
        // Streams the asset in 8 KB chunks until read returns -1. Errors are printed and rethrown
        // so exportPhoto's catch can delete the partial file; the finally block closes both
        // streams, and an exception thrown while closing replaces any earlier one.
        InputStream in = null;
        OutputStream out = null;
        
        try {
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));
            
            byte[] buffer = new byte[8192];
            int len = 0;
            
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (final IOException e) {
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
            } catch (final IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
    
    /**
     * Create an intent to share the photo at the given index.
     * 
     * @param index The index of the file to share.
     */
    private Intent createShareIntent(final int index) {
        // Builds an ACTION_SEND intent typed image/jpeg whose stream is a content URI made of the
        // asset provider authority plus the asset path, wrapped in a chooser; returns null when
        // sharing is off or the index has no photo.
        Intent shareIntent = null;
        
        if (shareEnabled) {
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                
                final String assetPath = getPhotoPath(index);
                if (assetPath != "") {
                    // Receiving apps get a content URI served by the app's asset provider rather
                    // than a file path.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(
                            "content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath
                    ));
                } else {
                    shareIntent = null;
                }
            }
            
            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        
        return shareIntent;
    }
    
    private String getPhotoPath(final int index) {
        // This prefix must match the one getItem uses, so both methods refer to the same asset
        // file.
        final String folder = "Gallery175899/gallery_736323_498785_175899/";
        
        final String[] files = getResources().getStringArray(R.array.Gallery175899_photo_files);
        
        // Returns "" for an index outside the array or for a blank entry; for example, index 5
        // with five files gives "". Callers treat "" as "no photo".
        return ((index >= 0) && (index < files.length) && (!"".equals(files[index]))) ?
                folder + files[index] : "";
    }
    
    /**
     * Sets the photo at index as wallpaper, either by streaming the asset directly to
     * WallpaperManager or by exporting it, finding or creating its media store record and offering
     * a "Set as" chooser. Direct streaming is used before API 9 when WallpaperSupport.useChooser()
     * is false, and as a last resort when no app handles the chooser and
     * WallpaperSupport.hasFallback() is false.
     */
    private void setAsWallpaper(final int index) {
        if (wallpaperSupported) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperSupport.useChooser()) {
                // Set the wallpaper directly from the asset.
                final String assetPath = getPhotoPath(index);
                
                if (assetPath != "") {
                    try {
                        // The flag is raised before setStream so the wallpaper-changed broadcast
                        // that follows is recognised by the receiver.
                        wallpaperPending = true;
                        
                        final InputStream in =
                                getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(in);
                        } finally {
                            in.close();
                        }
                        
                        // The returned title is discarded.
                        this.getActivityTitleForAnalytics();
                    } catch (final IOException e) {
                        wallpaperPending = false;
                        
                        Toast.makeText(
                                this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                // Ends here so the direct path never falls through to the export and chooser path.
                return;
            }
            if (wallpaperSupported) {
                final String assetPath = getPhotoPath(index);
                
                if (assetPath != "") {
                    // With the flag true, the export is saved under a "wallpaper" base name.
                    final Uri wallpaperUrl = exportPhoto(index, wallpaperSupported);
                    
                    // Export the wallpaper image to external storage, then look for an existing media store record for it.
                    final File wallpaperFile = new File(wallpaperUrl.getPath());
                    final String wallpaperPath = wallpaperFile.getAbsolutePath();
                    // Looks for a media store row whose data column equals the exported file's
                    // absolute path.
                    final Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                                    MediaStore.Images.ImageColumns._ID
                            }
                            , MediaStore.Images.ImageColumns.DATA + "=? ",
                            new String[] { wallpaperPath }
                            , null
                            );
                    
                    // In case there was no existing record, create a new file record for the wallpaper.
                    Uri wallpaperFileUrl = null;
                    
                    if (cursor != null && cursor.moveToFirst()) {
                        // If the wallpaper file already existed in storage, return a URI referencing the wallpaper image.
                        final int wallpaperFileId = cursor.getInt(cursor
                                .getColumnIndex(MediaStore.MediaColumns._ID));
                        // An existing row is addressed by appending its id to the images content
                        // URI, for example id 42 gives that URI followed by "/42".
                        wallpaperFileUrl = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(wallpaperFileId));
                    } else if (wallpaperFile.exists()) {
                        // Add the exported wallpaper file to the media store, using the path to it.
                        final ContentValues values = new ContentValues();
                        // Only the file path column is supplied for the new row.
                        values.put(MediaStore.Images.ImageColumns.DATA, wallpaperPath);
                        
                        wallpaperFileUrl = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    
                    // With neither an existing row nor a file on disk, no chooser is shown.
                    if (wallpaperFileUrl != null) {
                        // Launch the "Set as" chooser.
                        final Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        setAsIntent.setDataAndType(wallpaperFileUrl, "image/*");
                        setAsIntent.putExtra("mimeType", "image/*");
                        // The grant flags let the chosen app open the media content URI.
                        setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        setAsIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        
                        final Intent chooser = Intent.createChooser(
                                setAsIntent, getString(R.string.set_as_chooser_title));
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        
                        this.getActivityTitleForAnalytics();
                        try {
                            // Throws ActivityNotFoundException when no installed app handles
                            // ATTACH_DATA, which leads to the fallback below.
                            startActivity(chooser);
                        } catch (final ActivityNotFoundException e) {
                            if (WallpaperSupport.hasFallback()) {
                                WallpaperSupport.showFallback(this);
                            } else {
                                try {
                                    if (assetPath != "") {
                                        try {
                                            // The same direct-stream sequence as the
                                            // pre-Gingerbread branch, used when no fallback
                                            // handler exists.
                                            wallpaperPending = true;
                                            
                                            final InputStream in =
                                                    getResources().getAssets().open(assetPath);
                                            try {
                                                WallpaperManager.getInstance(this).setStream(in);
                                            } finally {
                                                in.close();
                                            }
                                            
                                            this.getActivityTitleForAnalytics();
                                        } catch (final IOException e2) {
                                            wallpaperPending = false;
                                            
                                            Toast.makeText(
                                                    this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                } catch (final NullPointerException f) {
                                    // Ignored.
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Ignores indices outside the page range; otherwise instantiateItem returns the existing
     * fragment or creates one, which also records it in the adapter's map, and its caption is then
     * set.
     */
    private void setFragmentCaptionState(final int index, final boolean visible, final boolean animate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            final PhotoViewerFragment pvf = (PhotoViewerFragment) pagerAdapter.instantiateItem(
                    viewPager, index);
            if (pvf != null) {
                pvf.setCaptionVisible(visible, animate);
            }
        }
    }
    
}
