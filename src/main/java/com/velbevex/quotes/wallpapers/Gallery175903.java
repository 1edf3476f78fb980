/*
 * Shows a swipeable gallery of images bundled as assets, with captions, and lets the user set the
 * current image as wallpaper or share it. A ViewPager pages through the entries of a string-array
 * resource. A FragmentStatePagerAdapter builds one viewer fragment per entry and keeps weak
 * references to them, so a caption toggle can reach the live pages. A wallpaper request goes
 * through a storage permission check. On the chooser path the asset is exported to the public
 * Pictures folder, registered with MediaStore and offered through an ACTION_ATTACH_DATA chooser,
 * and WallpaperManager.setStream is a fallback. A receiver, registered in onCreate and
 * unregistered in onDestroy, shows a success toast, and caption visibility survives recreation
 * under the "CaptionState" bundle key.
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

public class Gallery175903 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so every instance shares it; here it is only consulted by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
        
	PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    
    int pendingIndex = -1;
    
    /**
     * While false, onCreate ignores the "index_position" extra and the pager opens at its first
     * page.
     */
    private boolean useIntentIndex = false;
	/**
	 * Evaluated once when the activity object is constructed; it gates the wallpaper options item,
	 * the wallpaper context item and setAsWallpaper itself.
	 */
	private boolean canSetWallpaper = !DeviceCapabilities.isWallpaperDisabled();	// false if wallpaper setting is impossible
    /**
     * Gates the share options item, the share context item and createShareIntent.
     */
    private boolean canShare = true;
    /**
     * Supplies the caption state when there is no saved state, and decides whether
     * onCreateOptionsMenu keeps the captions toggle.
     */
    private boolean captionsAllowedByDefault = true;
    
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
     * exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
	/**
	 * Set to true just before a direct setStream call and cleared on IOException or by the
	 * receiver, so the success toast appears only for wallpaper changes this activity made through
	 * setStream.
	 */
	private boolean awaitingWallpaperResult = false;
    /**
     * Java runs field initializers in textual order, so this must stay below
     * captionsAllowedByDefault; moved above it, it would read the default false.
     */
    private boolean captionsVisible = captionsAllowedByDefault;

    /**
     * Obtained in onCreate before the adapter is set, and handed to every fragment that getItem
     * builds.
     */
    private CaptionStore captionStore = null;
    
    private Uri exportPhotoToPictures(int position, boolean stripExtension) {
        Uri uri, result;
        File file;
        String sourcePath = this.getPhotoAssetPath(position);

        if(sourcePath != "") {
            uri = Uri.parse(sourcePath);
            
            if(uri != null) {
                String filename = uri.getLastPathSegment();
                String extension = extensionOf(filename), prefix;
                
                // With stripExtension set, the name becomes "wallpaper" plus the source's
                // extension; otherwise the full source filename is used as the prefix.
                if(stripExtension) {
                    if(filename != null && !"".equals(filename)) {
                        prefix = "wallpaper";
                        extension = extensionOf(filename);
                    }
                    else {
                        // A source with no last path segment falls back to ".jpg", giving
                        // wallpaper.jpg here and image.jpg in the other branch.
                        prefix = "wallpaper";
                        extension = ".jpg";
                    }
                }
                else {
                    if(filename == null || "".equals(filename)) {
                        prefix = "image";
                        extension = ".jpg";
                    }
                    else {
                        prefix = filename;
                    }
                }
            
                File pictureDir;
                
                // getExternalStoragePublicDirectory only exists from API 8, so older builds
                // assemble the same Pictures path by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
                    pictureDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            , File.separator + "Attitude Quotes Wallpapers");
                }
                else{
                    pictureDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                            + File.separator + "Attitude Quotes Wallpapers");
                }
                
                // The result of mkdirs is not checked; if the folder cannot be created, opening
                // the target below throws FileNotFoundException, which the IOException handler
                // catches.
                if(!pictureDir.exists()) {
                    pictureDir.mkdirs();
                }
                
                String exportPath = pictureDir.getAbsolutePath();
            
                if(exportPath != null) {
                    exportPath = uniqueFileUrl(exportPath, prefix, extension);
                }

                result = exportPath != null ? Uri.parse(exportPath) : null;
                
                if(result != null) {
                    file = new File(result.getPath());
                }
                else {
                    file = null;
                }

                if (file != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the package; a
                        // compressed asset makes it throw an IOException, which lands in the
                        // handler below.
                        AssetFileDescriptor fd = getResources().getAssets().openFd(sourcePath);

                        copyAssetToFile(fd, file);
                        // Tells the media scanner about the new file so gallery apps and
                        // MediaStore can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // Removes the incomplete copy so it is not registered or offered as wallpaper.
                        file.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                
                return result;
            }
        }
        
        return null;
    }
    
    private static String uniqueFileUrl(String path, String prefix, String extension) {
        File file;
        String filename = prefix + extension;
        int index = 0;
        
        do {
            file = new File(path, filename);
            
            if(file.exists()) {
                ++index;
                filename = prefix + index + extension;
            }
            else {
                break;
            }
        }
        while (true);
        
        return "file://" + path + File.separator + filename;
    }
    
    /**
     * Request code 2 is the one set by ensureStoragePermission. On a grant, the wallpaper is set
     * for the page that is current when the result arrives. A denial or an empty result array does
     * nothing, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                                 String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                }

                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * Set to 2 on every ensureStoragePermission call; it must match the case in
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode;

    /**
     * Shared entry point for both wallpaper actions. If WRITE_EXTERNAL_STORAGE is already granted,
     * it sets the current page as wallpaper at once. Otherwise it shows a rationale dialog when
     * the system asks for one, or requests the permission directly. In both of those cases the
     * work continues in onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button requests the permission; cancel or dismissing
                        // the dialog leaves the wallpaper action abandoned.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery175903.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                };
                android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(Gallery175903.this).
                        setMessage(msg).setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener).create();
                dialog.show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Goes through the adapter's instantiateItem, which returns the fragment already held for that
     * position or builds one via getItem, then applies the caption state. Positions outside
     * 0..getCount()-1 are ignored, which covers position + 1 on the last page during
     * onPageScrolled.
     */
    private void updateFragmentAt(int position, boolean visible, boolean smooth) {
        if(position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
            
            if(fragment != null) {
                fragment.setCaptionVisible(visible, smooth);
            }
        }
    }

    /**
     * Copies the descriptor's bytes into targetFile through buffered streams. Any IOException is
     * logged and rethrown, so exportPhotoToPictures can delete the partial file. Both streams are
     * closed in the finally block, whether or not the copy succeeded.
     */
    private static void copyAssetToFile(AssetFileDescriptor sourceFd, File targetFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(sourceFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetFile));

            byte[] buf = new byte[8192];
            int len;

            // read returns -1 at end of stream and may return fewer bytes than the buffer holds,
            // so only len bytes are written each pass.
            while((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        
        finally {
            try {
                if(in != null) {
                    in.close();
                }

                if(out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Builds an ACTION_SEND intent for the page's asset, exposed through the app's
     * FileAssetProvider content authority and always typed image/jpeg, then wraps it in a chooser.
     * Returns null when sharing is disabled or the index has no asset path.
     */
    private Intent createShareIntent(int index) {
        Intent intent;
        
        if(canShare) {
            intent = null;
            
            if(canShare) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String path = this.getPhotoAssetPath(index);

                if(path != "") {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + path));
                }
                else {
                    intent = null;
                }
            }
        }
        else {
            intent = null;
        }

        if(intent != null) {
            intent = Intent.createChooser(intent, getString(com.velbevex.quotes.wallpapers.R.string.share_using));
        }

        return intent;
    }

    /**
     * Maps a page index to the relative asset path under the gallery folder, reading the resource
     * array on each call. Example: index 0 with entry "sunset.jpg" gives "<gallery
     * folder>/sunset.jpg"; index -1, an index equal to the array length, or a blank entry gives
     * "".
     */
    private String getPhotoAssetPath(int index) {
        String[] photos = this.getResources().getStringArray(R.array.Gallery175903_photo_files);
        String path = "";
        
        if(index >= 0 && index < photos.length) {
            if(!"".equals(photos[index])) {
                path = "Gallery175903/gallery_736323_498785_175903/" + photos[index];
            }
        }
        
        return path;
    }
    
    /**
     * Sets the photo at index as wallpaper. On Gingerbread and later, or when
     * WallpaperSupport.useChooser() allows it, the asset is exported to Pictures and offered to
     * other apps through an ACTION_ATTACH_DATA chooser. If no app takes it, the WallpaperSupport
     * fallback picker is used when present, otherwise the asset is written directly with
     * WallpaperManager.setStream. Older devices without the chooser go straight to setStream. An
     * empty asset path does nothing.
     */
    private void setAsWallpaper(int index) {
        WallpaperManager mgr;
        InputStream stream;
        String path;

        if(canSetWallpaper) {
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperSupport.useChooser()) {
                if(canSetWallpaper) {
                    path = this.getPhotoAssetPath(index);

                    if (path != "") {
                        // canSetWallpaper is true inside this branch, so it is passed as
                        // stripExtension and the exported file is named wallpaper, wallpaper1 and
                        // so on.
                        Uri uri = exportPhotoToPictures(index, canSetWallpaper);
                        File image = new File(uri.getPath());
                        String filePath = image.getAbsolutePath();
                        // Looks up the exported file by its absolute path in the DATA column. The
                        // media scanner broadcast sent during export is handled asynchronously, so
                        // the row may or may not exist yet.
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.ImageColumns._ID},
                                MediaStore.Images.ImageColumns.DATA + "=? ",
                                new String[]{filePath}, null);
                        Uri imageUri = null;

                        if (cursor != null && cursor.moveToFirst()) {
                            // Reuse the existing media store entry for this file
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
                        } else if (image.exists()) {
                            // Register the exported file with the media store
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }

                        if (cursor != null) {
                            cursor.close();
                        }

                        // If neither the lookup nor the insert produced a Uri, the method ends
                        // without any message.
                        if (imageUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(imageUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The grant flags let whichever app the user picks open the MediaStore
                            // Uri.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            this.getActivityTitleForAnalytics();
                            try {
                                startActivity(intent);
                                return;
                            } catch (ActivityNotFoundException e) {
                                // Reached when no installed activity can handle the chooser
                                // intent.
                                if (WallpaperSupport.hasFallback()){
                                    WallpaperSupport.showFallback(this);
                                } else {
                                    try {
                                        if(path != "") {
                                            try {
                                                // The flag is raised before setStream, so the
                                                // ACTION_WALLPAPER_CHANGED broadcast caused by the
                                                // call finds it set and shows the success toast.
                                                this.awaitingWallpaperResult = true;
                                                stream = this.getResources().getAssets().open(path);
                                                try {
                                                    mgr = WallpaperManager.getInstance(this);
                                                    mgr.setStream(stream);
                                                } finally {
                                                    // The stream is closed whether or not setStream
                                                    // throws; an IOException from either one reaches the
                                                    // catch below, which clears the flag again.
                                                    stream.close();
                                                }

                                                this.getActivityTitleForAnalytics();
                                            } catch (IOException e2) {
                                                this.awaitingWallpaperResult = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch(NullPointerException eex) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                // Reached on devices older than Gingerbread when the chooser is not enabled: the
                // asset is streamed straight into WallpaperManager with no export or MediaStore
                // entry.
                path = this.getPhotoAssetPath(index);

                if(path != "") {
                    try {
                        this.awaitingWallpaperResult = true;
                        stream = this.getResources().getAssets().open(path);
                        try {
                            mgr = WallpaperManager.getInstance(this);
                            mgr.setStream(stream);
                        } finally {
                            stream.close();
                        }
                        
                        this.getActivityTitleForAnalytics();
                    }
                    catch (IOException e) {
                        this.awaitingWallpaperResult = false;
                        Toast.makeText(this, com.velbevex.quotes.wallpapers.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery175903_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		int id = super.getDetailOverridesResId();
        
		// Swaps each unpinned detail style for its pinned counterpart with the same background
		// choice; any other id is returned unchanged.
		if(id == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			id = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
        else if(id == R.style.DetailOverrides_UnpinnedNoImage) {
			id = R.style.DetailOverrides_PinnedNoImage;
		}
		
        return id;
	}
	
	@Override
	public final void onPageScrollStateChanged(int position) {
	}

	@Override
	public final void onPageScrolled(int position, float offset, int offsetPixels) {
        // During a drag, the page at position and the one to its right are both on screen, so both
        // get the current caption state without animation.
        updateFragmentAt(position, captionsVisible, false);
        updateFragmentAt(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
        viewPager.e = null;
        // Reapplies the caption state, without animation, to the page that has just become
        // current.
        updateFragmentAt(position, captionsVisible, false);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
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
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item groups match those added in onCreateContextMenu: 1 starts the wallpaper
        // flow, 3 shares, and 2 is consumed with no action. Unknown groups are passed to the
        // superclass.
        int position = viewPager.getCurrentItem();
        
        if(position != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        this.ensureStoragePermission();
                    }
                break;

                case 2:
                break;
                
                case 3:
                    if(canShare) {
                        Intent intent = this.createShareIntent(position);

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                break;
                
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
    /**
     * The caption state is restored and captionStore is obtained before the adapter is set,
     * because getItem reads both when it builds each fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Gallery175903_activity_title);
        
        if(savedInstanceState != null) {
            // Falls back to showing captions when the saved bundle lacks the key.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        else {
            captionsVisible = captionsAllowedByDefault;
        }

        captionStore = CaptionStore.getInstance(this);
        
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        viewPager = (PhotoViewPager)this.findViewById(com.velbevex.quotes.wallpapers.R.id.pager);
    
        // Converts 16dp to pixels for the current screen; at a density of 2.0 this gives 32, and
        // the int cast drops any fraction.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics());
        viewPager.setPageMargin(margin);
        
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
 
        // setCurrentItem has to come after setAdapter, otherwise the pager has no pages to move
        // to; an index of -1 leaves the first page showing.
        if(useIntentIndex) {
            Bundle extras = getIntent().getExtras();
            int index = extras != null ? extras.getInt("index_position", -1) : -1;
            
            if(index != -1) {
                viewPager.setCurrentItem(index, false);
            }
        }

        // onDelayedAdLoad repeats this same call for the same layout and placement.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), com.velbevex.quotes.wallpapers.AdPlacements.CONTENT);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // The group ids 1 and 3 used here are the keys that onContextItemSelected switches on.
        if(canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        
        // Drops the captions toggle when captions are not allowed by default, and drops the
        // wallpaper item when wallpapers cannot be set.
        if(menu != null) {
            if(!captionsAllowedByDefault) {
                menu.removeItem(R.id.captions);
            }
            
            if(!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        
        if(canShare) {
            // Added in code with the id R.id.share, so the share case in onOptionsItemSelected
            // handles it and the inflated menu does not need to declare it.
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
                if(item != null) {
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
    
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), com.velbevex.quotes.wallpapers.AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(wallpaperReceiver);
    }

    /**
     * The captions item flips the shared flag and animates only the current page; other live pages
     * change instantly, and pages built later pick up the new value in getItem. The wallpaper item
     * enters the permission flow, and share launches the chooser for the current page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean consumed = true;
    
        switch (itemId) {
            case R.id.captions:
                captionsVisible = !captionsVisible;

                int position = viewPager.getCurrentItem();
                updateFragmentAt(position, captionsVisible, true);
                
                // Walks every index, but only touches fragments still reachable through
                // fragmentCache; cleared or collected references give null and are skipped.
                for (int index = 0; index < pagerAdapter.getCount(); ++index) {
                    Fragment cached = null;
                    WeakReference<Fragment> reference = pagerAdapter.fragmentCache.get(index);

                    if (reference != null) {
                        cached = reference.get();
                    }

                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    
                    if(fragment != null && index != position) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                
                break;
                    
            case R.id.set_as_wallpaper:
                this.ensureStoragePermission();
                break;
                
            case R.id.share:
                startActivity(this.createShareIntent(this.viewPager.getCurrentItem()));
                break;
                
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        
        return consumed;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same key as onCreate, and does so before calling super so the flag is already
        // set when the superclass restores its state.
        if(savedInstanceState != null) {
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
        
        if(savedInstanceState != null) {
            // Stores the flag that onCreate and onRestoreInstanceState read back under the same
            // key.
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
    	this.setContentView(R.layout.photo_main);
    }
            
    /**
     * The page count is the length of the photo_files array. fragmentCache maps each position to a
     * weak reference to the fragment last instantiated there, so the activity can reach live pages
     * without keeping them in memory after the pager releases them.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();
        
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }
    
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            
            // Only clears the reference; the map entry stays until instantiateItem replaces it for
            // that position.
            WeakReference<Fragment> reference = fragmentCache.get(position);
            
            if (reference != null) {
                reference.clear();
            }
        }
        
        @Override
        public final int getCount() {
            return Gallery175903.this.getResources().getStringArray(R.array.Gallery175903_photo_files).length;
        }
        
        @Override
        public final Fragment getItem(int i) {
            // Builds the page from three parallel resource arrays at the same index, so the titles
            // and captions arrays must be at least as long as the files array. The fragment starts
            // with the current caption state and shares the activity's captionStore. Returns null
            // if resources are unavailable.
            PhotoViewerFragment fragment = null;
            Resources res = Gallery175903.this.getResources();
            
            if(res != null) {
                String[] files = res.getStringArray(R.array.Gallery175903_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery175903_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery175903_photo_captions);
                
                if(files != null && photoTitles != null && photoCaptions != null) {
                    fragment = PhotoViewerFragment.newInstance("Gallery175903/gallery_736323_498785_175903/" + files[i], photoTitles[i], photoCaptions[i], captionsVisible, captionStore);
                }
            }
            
            return fragment;
        }
        
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment it already holds for this position or one newly
            // made by getItem; either way, the old reference is cleared and the new one is
            // recorded.
            Object object = super.instantiateItem(container, position);
            
            if(object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)object;
                WeakReference<Fragment> reference = fragmentCache.get(position);

                if (reference != null) {
                    reference.clear();
                }
                
                fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            }
            
            return object;
        }
    }
    
    /**
     * Receives every ACTION_WALLPAPER_CHANGED broadcast while registered, whatever its source, but
     * only toasts when this activity raised the flag; resetting the flag keeps later changes made
     * by other apps silent.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery175903.this.awaitingWallpaperResult) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery175903.this.awaitingWallpaperResult = false;
            }
        }
    }
    
}
