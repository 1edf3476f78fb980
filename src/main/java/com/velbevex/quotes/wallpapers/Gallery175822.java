/*
 * Shows a swipeable gallery of photos that ship as app assets, with one fragment per page and
 * optional captions, and lets the user share the current photo or set it as wallpaper. The adapter
 * builds each page from three parallel string arrays (files, titles, captions) and keeps weak
 * references to live pages, so the caption toggle and the page-change callbacks can reach them. A
 * wallpaper request first goes through a storage permission check. It then either copies the asset
 * into public Pictures storage, registers it with the media store and offers it to a chooser, or
 * streams the asset straight to WallpaperManager. A receiver registered in onCreate and
 * unregistered in onDestroy uses the shared wallpaperSetPending flag to show a success toast after
 * a stream set from here, and caption visibility survives recreation under the key "CaptionState".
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

public class Gallery175822 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * A current item equal to this value is handed straight to the superclass in
	 * onContextItemSelected; other positions go on to the group switch.
	 */
	final int selectedPosition = -1;
    /**
     * Static, so it is shared by every instance of this activity; here it only answers
     * isParentReachable.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    /*
    Template boolean for using an intent extra
     with key 'index_position'
     to select a particular index
    */
    private boolean hasIndexExtra = false;

    /**
     * When DeviceCapabilities reports wallpapers disabled, this stays false and hides the context
     * menu entry and the options item and turns setAsWallpaper into a no-op.
     */
    private boolean wallpaperEnabled = DeviceCapabilities.isWallpaperDisabled() ? false : true;

    /**
     * Gates the share entries in both menus; createShareIntent returns null when it is false.
     */
    private boolean shareEnabled = true;

    /*
    Template boolean for setting default caption display
    */
    private boolean captionsDefault = true;

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
	
	/**
	 * The same instance must be passed to registerReceiver in onCreate and unregisterReceiver in
	 * onDestroy.
	 */
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
	
	/**
	 * Set to true just before a wallpaper stream is written and cleared on IOException or once the
	 * receiver has shown its toast, so wallpaper changes made elsewhere produce no toast.
	 */
	private boolean wallpaperSetPending = false;
    /**
     * Starts from captionsDefault; onCreate and onRestoreInstanceState overwrite it from saved
     * state after recreation.
     */
    private boolean captionsVisible = captionsDefault;

    /**
     * Null until onCreate fetches it; getItem passes it to every page fragment it builds.
     */
    private CaptionStore captionStore = null;

    private Uri copyPhotoToPictures(int pos, boolean pWallpaper) {
        Uri uri = null;
        String imagePath = getPhotoAssetPath(pos);

        if (imagePath != "") {
            uri = Uri.parse(imagePath);

            if (uri != null) {
                File file = null;
                Uri uriFile = null;
                String fileName = uri.getLastPathSegment();
                // The extension goes on to uniqueFileUri, which expects it to include the dot.
                String ext = extensionOf(fileName);

                if (pWallpaper) {
                    // A missing or empty last path segment falls back to a fixed base name with
                    // ".jpg".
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

                File folder = null;

                // From API 8 the platform supplies the public Pictures directory; older versions
                // build the same layout by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
                } else {
                    folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
                }

                // If the folder cannot be created, the FileOutputStream in copyAssetToFile throws,
                // and the catch below deletes the target and shows the failure toast.
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                String finalFolderUri = folder.getAbsolutePath();

                if (finalFolderUri != null) {
                    finalFolderUri = uniqueFileUri(finalFolderUri, fileName, ext);
                }

                if (finalFolderUri != null) {
                    uriFile = Uri.parse(finalFolderUri);

                    if (uriFile != null) {
                        file = new File(uriFile.getPath());
                    }
                }

                if (file != null) {
                    try {
                        // openFd needs the asset to be stored uncompressed in the package. An
                        // IOException here removes the partial copy and is reported, and the method
                        // still returns uriFile.
                        copyAssetToFile(getResources().getAssets().openFd(String.valueOf(Uri.parse(imagePath))), file);
                        // Runs only after a complete copy; the scan adds the file to the media
                        // store, which setAsWallpaper then queries by absolute path.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriFile));
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                        // The same wallpaper-failure text is shown whether or not the copy was
                        // meant for a wallpaper.
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

                uri = uriFile;
            }
        } else {
            return null;
        }
        return uri;
    }

    private static String uniqueFileUri(String pDirectoryPath, String pFileName, String pFileExt) {
        String ext = pFileExt; // including dot.
        String name = pFileName + ext;
        File file = new File(pDirectoryPath, name);

        int i = 0;

        while (file.exists()) {
            name = pFileName + (++i) + ext;
            file = new File(pDirectoryPath, name);
        }

        return "file://" + pDirectoryPath + File.separator + name;
    }

    /**
     * Written before each request; the dialog listener reads it later, when the user taps OK.
     */
    private int storagePermissionRequestCode;

    /**
     * If write access to external storage is already granted, sets the current page as wallpaper
     * at once. Otherwise it requests the permission, first showing an explanation dialog when the
     * platform says a rationale is due. When the request is made, the outcome arrives in
     * onRequestPermissionsResult, not here.
     */
    private void checkStoragePermissionAndSet() {
        // Request code 2 must match the check in onRequestPermissionsResult. The result then leads
        // to setAsWallpaper.
        storagePermissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String message = getString(R.string.file_save_permission_request);

                AlertDialog.OnClickListener onClickListener = new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener; only the positive button
                        // requests the permission, and cancel just closes the dialog with nothing
                        // pending.
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery175822.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        storagePermissionRequestCode);
                                break;
                        }
                    }
                };

                AlertDialog alertDialog =
                        new AlertDialog.Builder(this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .create();

                alertDialog.show();

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        storagePermissionRequestCode);
            }

        } else {
            // Permission has already been granted

            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Indices outside 0..count-1 are ignored, which covers position+1 on the last page in
     * onPageScrolled. instantiateItem returns the fragment for that position, creating it if
     * needed, and records it in pageFragments.
     */
    private void updateFragmentAt(int index, boolean pCaptionsVisible, boolean pAnimate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);

            if (frag != null) {
                frag.setCaptionVisible(pCaptionsVisible, pAnimate);
            }
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1. An IOException from the copy is logged and
     * rethrown to the caller; the finally block then closes the input first and the output second,
     * and a close failure is also logged and rethrown.
     */
    private static void copyAssetToFile(AssetFileDescriptor pAsset, File pDst) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(pAsset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(pDst));

            // Transfer bytes from in to out

            byte[] buf = new byte[8192];

            int len;

            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();

            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();

                    throw e;
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();

                    throw e;
                }
            }
        }
    }

    /**
     * Wraps an ACTION_SEND intent for a JPEG in a chooser, with the stream pointing at the asset
     * through the app's content provider. Returns null when sharing is off or the position has no
     * asset.
     */
    private Intent createShareIntent(int pos) {
        Intent shareIntent = null;

        if (shareEnabled) {
            if (shareEnabled) {
                // create share intent

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                // create uri to image
                // allow sharing of selected image

                String assetPath = getPhotoAssetPath(pos);

                if (assetPath != "") {
                    // Everything after the provider authority is the asset-relative path returned
                    // by getPhotoAssetPath.
                    Uri uri = Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    return null;
                }

            }

            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return shareIntent;
    }

    /**
     * Returns the asset-relative path of the photo at pPosition in the photo file array, or ""
     * when the position is out of range or the entry is empty; callers treat "" as "no photo".
     */
    private String getPhotoAssetPath(int pPosition) {
        String assetPath = "";

        String[] assets = getResources().getStringArray(R.array.Gallery175822_photo_files);

        if (pPosition >= 0 && pPosition < assets.length && !"".equals(assets[pPosition])) {
            // This prefix must match the one built in PhotoPagerAdapter.getItem, so the displayed
            // page and the share and wallpaper actions use the same file.
            assetPath = "Gallery175822" + "/" + "gallery_" + 736323 + "_" + 498785 + "_" + 175822 + "/" + assets[pPosition];
        }
        return assetPath;
    }

    /**
     * Does nothing when wallpapers are disabled. On API 9 and up, or when
     * WallpaperSupport.useChooser() is true, it copies the photo to public storage, finds or
     * creates its media store row and opens an ACTION_ATTACH_DATA chooser. If no activity can take
     * that chooser, it shows WallpaperSupport's fallback or streams the asset to WallpaperManager.
     * On older versions it streams directly.
     */
    private void setAsWallpaper(int pPosition) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useChooser()) {
                // GINGERBREAD, API 9 and newer
                // copy file to public folder and offer it to a chooser
                if (wallpaperEnabled) {
                    String imagePath = getPhotoAssetPath(pPosition);
					
                    if (imagePath != "") {
                        Uri copiedUri = copyPhotoToPictures(pPosition, wallpaperEnabled);
                        File copiedFile = new File(copiedUri.getPath());
                        Uri publicImgUri = null;
						
                        String imgPath = copiedFile.getAbsolutePath();
						
                        // Looks for the media store row whose DATA column equals the copy's
                        // absolute path; media scanning runs asynchronously, so when no row exists
                        // yet the else branch inserts one with just that path.
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[] {imgPath}, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            publicImgUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (copiedFile.exists()) {
                            ContentValues values = new ContentValues();

                            values.put(MediaStore.Images.Media.DATA, imgPath);

                            publicImgUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }

                        // The cursor is closed after either branch has read what it needs.
                        if (cursor != null) {
                            cursor.close();
                        }

                        // If content uri was found we have a method to start the chooser for setting wallpaper

                        if (publicImgUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(publicImgUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The grants let the activity chosen by the user open the content Uri.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException ex){
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.showFallback(this);
                                } else {
                                    try {
                                        if (imagePath != "") {
                                            try {
                                                // Set before setStream so that the wallpaper-changed
                                                // broadcast, handled on the main thread once this
                                                // call returns, finds it true and shows the success
                                                // toast.
                                                wallpaperSetPending = true;
                                                // open streams the asset directly, so this path does
                                                // not need the uncompressed storage that openFd in
                                                // copyPhotoToPictures relies on.
                                                InputStream is = Gallery175822.this.getResources().getAssets().open(imagePath);
                                                try {
                                                    WallpaperManager.getInstance(this).setStream(is);
                                                } finally {
                                                    is.close();
                                                }

                                                getActivityTitleForAnalytics();
                                            } catch (IOException e) {
                                                wallpaperSetPending = false;

                                                Toast.makeText(Gallery175822.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (java.lang.NullPointerException e) {
                                        // do not set wallpaper
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // can set as stream
                String imagePath = getPhotoAssetPath(pPosition);

                // Pre-chooser path: the asset is streamed straight into the system wallpaper, with
                // no copy to storage.
                if (imagePath != "") {
                    try {
                        // Same flag handling as the fallback above: true before the stream, false
                        // again on IOException.
                        wallpaperSetPending = true;
                        InputStream is = Gallery175822.this.getResources().getAssets().open(imagePath);
                        try {
                            WallpaperManager.getInstance(Gallery175822.this).setStream(is);
                        } finally {
                            is.close();
                        }

                        getActivityTitleForAnalytics();
                    } catch(IOException e) {
                        wallpaperSetPending = false;

                        Toast.makeText(Gallery175822.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Reads and clears the outer activity's wallpaperSetPending, so it only toasts for changes
     * this activity started by streaming.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context pContext, Intent pIntent) {
			// display a toast if the receiver was called after a wallpaper change initiated by the user through this activity
			if (wallpaperSetPending) {
				Toast.makeText(pContext, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false; // reset flag for further system wallpaper changes
			}
        }
    }

    @Override
    public final void onPageScrollStateChanged(int pState) {
    }

    /**
     * While dragging, pPosition is the page on the left and pPosition + 1 the one coming in, so
     * both get the current caption state without animation before they are fully shown.
     */
    @Override
    public final void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels) {
        updateFragmentAt(pPosition, captionsVisible, false);
        updateFragmentAt(pPosition + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int pIndex) {
        pager.e = null;
        updateFragmentAt(pIndex, captionsVisible, false);
    }

    /**
     * One page for each entry in the photo file array. FragmentStatePagerAdapter keeps only nearby
     * fragments alive, so pageFragments maps each position to a weak reference to its latest
     * fragment, letting the caption toggle reach live pages without keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> pageFragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds the fragment from the same index in the files, titles and captions arrays, so the
         * titles and captions arrays need at least as many entries as the files array or indexing
         * throws. Returns null if resources are unavailable.
         */
        @Override
        public final Fragment getItem(int position) {
            PhotoViewerFragment fragment = null;

            Resources res = getResources();

            if (res != null) {
                /*
                Templated list of photo assets to handle
                */
                String[] filesArray;
                String[] titlesArray;
                String[] captionsArray;

                filesArray = res.getStringArray(R.array.Gallery175822_photo_files);
                titlesArray = res.getStringArray(R.array.Gallery175822_photo_titles);
                captionsArray = res.getStringArray(R.array.Gallery175822_photo_captions);

                if (filesArray != null && titlesArray != null && captionsArray != null) {
                    fragment = PhotoViewerFragment.newInstance(
                            /*
                             Template fields to pass to fragment for each photo position
                             */
                            "Gallery175822" + "/" + "gallery_" + 736323 + "_" + 498785 + "_" + 175822 + "/" + filesArray[position],
                            titlesArray[position],
                            captionsArray[position],
                            /*
                            Template public field to pass for caption state
                            */
                            captionsVisible,
                            /*
                             Provide the helper to fragment
                            */
                            captionStore
                    );
                }
            }

            return fragment;
        }

        /**
         * The map entry is kept but its reference is cleared, so later lookups in
         * onOptionsItemSelected get null and skip this page.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> weakRef = pageFragments.get(position);
            if (weakRef != null) {
                weakRef.clear();
            }
        }

        /**
         * Reads the array again on each call; empty entries still count as pages even though
         * getPhotoAssetPath treats them as no photo.
         */
        @Override
        public final int getCount() {
            return getResources().getStringArray(R.array.Gallery175822_photo_files).length;
        }

        /**
         * Any older reference stored for this position is cleared before the new fragment is
         * recorded, so each position holds at most one reference.
         */
        @Override
        public final Object instantiateItem(final ViewGroup container, final int position) {
            final Object fragment = super.instantiateItem(container, position);

            if (fragment != null) {
                PhotoViewerFragment pageFrag = (PhotoViewerFragment) fragment;

                WeakReference<Fragment> weakRef = pageFragments.get(position);

                if (weakRef != null) {
                    weakRef.clear();
                }

                pageFragments.put(position, new WeakReference<Fragment>(pageFrag));
            }

            return fragment;
        }
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175822_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
	protected boolean isDetailActivity() {
		return true;
	}

    /**
     * Maps the two unpinned detail styles to their pinned counterparts; any other style from the
     * superclass passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();

        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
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
     * Dispatches on the group ids set in onCreateContextMenu: 1 sets the wallpaper through the
     * permission check, 3 shares the current page, and 2 is accepted without action. Any other
     * group goes to the superclass, and the three handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem pItem) {
        int pos = pager.getCurrentItem();
		
		if (pos == selectedPosition) {
            return super.onContextItemSelected(pItem);
		}

        switch (pItem.getGroupId()) {
            case 1:
			    if (wallpaperEnabled) {
                    checkStoragePermissionAndSet();
				}
                break;
			case 2:
				break;
			case 3:
				if (shareEnabled) {
					Intent shareIntent = createShareIntent(pos);
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
            default:
                return super.onContextItemSelected(pItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         Template resource value for title of activity
         */
        setToolbarTitle(R.string.Gallery175822_activity_title);

        // After recreation the saved flag is read, defaulting to true; a fresh start uses
        // captionsDefault.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;

        captionStore = CaptionStore.getInstance(this);

        IntentFilter wallpaperChangedIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two calls must stay matched.
        registerReceiver(wallpaperChangedReceiver, wallpaperChangedIntentFilter);

        // The adapter must exist before setAdapter below, and it reads captionsVisible, so the
        // line above has to run first.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) findViewById(R.id.pager);

        // Converts 16 dp to pixels at the current density; at density 2.0 this gives a 32 px gap
        // between pages.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        pager.setPageMargin(margin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        /*
        Template boolean for using an intent extra
         with key 'index_position'
         to select a particular index
        */
        if (hasIndexExtra) {
            // When the flag is on, an "index_position" extra selects the starting page; missing
            // extras or a missing key give -1, which leaves the pager on page 0.
            Intent intent = getIntent();

            Bundle extras = intent.getExtras();

            int pos = -1;

            if (extras != null) {
                pos = extras.getInt("index_position", -1);
            }

            // Passing false jumps to the page without a scroll animation.
            if (pos != -1) {
                // Do not animate now!
                pager.setCurrentItem(pos, false);
            }
        }

        // onDelayedAdLoad repeats this same call; the layout must contain contentAdLayout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu pMenu, View pView, ContextMenu.ContextMenuInfo pMenuInfo) {
        super.onCreateContextMenu(pMenu, pView, pMenuInfo);

        pMenu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // Group ids 1 and 3 must stay in step with the switch in onContextItemSelected.
            pMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            pMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Inflates the photo viewer menu, drops the captions item when captionsDefault is false and
     * the wallpaper item when wallpapers are disabled, then adds share as an always-visible action
     * with an icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.photo_viewer_options_menu, pMenu);

        if (pMenu != null) {
            if (!captionsDefault) {
                pMenu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                pMenu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem item = pMenu.add(0, R.id.share, 0, R.string.options_menu_share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(pMenu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister receiver before activity is destroyed
        unregisterReceiver(wallpaperChangedReceiver);
    }

    /**
     * Flips caption visibility, sets the wallpaper through the permission check, or shares the
     * current page; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        switch (pItem.getItemId()) {
            case R.id.captions:
                // Only the current page animates the change. Other live pages are updated
                // without animation. Pages not yet created pick up captionsVisible in getItem.
                captionsVisible = captionsVisible ? false : true;

                int currentItem = pager.getCurrentItem();

                updateFragmentAt(currentItem, captionsVisible, true);

                // Only positions with a live weak reference are updated; cleared references and
                // pages never instantiated give null and are skipped.
                for (int i=0; i<pagerAdapter.getCount(); i++) {
                    WeakReference<Fragment> ref = pagerAdapter.pageFragments.get(i);
                    PhotoViewerFragment fragment = (PhotoViewerFragment) (ref != null ? ref.get() : null);

                    // The current page was already updated with animation above, so it is skipped
                    // here.
                    if (i == currentItem) {
                        continue;
                    }

                    if (fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
				checkStoragePermissionAndSet();
                return true;
            case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;
        }
        return super.onOptionsItemSelected(pItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String permissions[],
                                            int[] grantResults) {
        // 2 matches storagePermissionRequestCode; an empty grantResults, as when the request is
        // interrupted, or a denial does nothing but still returns.
        if (requestCode == 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setAsWallpaper(pager.getCurrentItem());

            }

            return;
        }
        super.onRequestPermissionsResult (requestCode, permissions, grantResults);
    }

    /**
     * Reads the same key as onCreate and sets captionsVisible before the superclass restores the
     * rest.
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
     * Stored under the key that onCreate and onRestoreInstanceState read back.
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
     * The photo_main layout must provide the pager and contentAdLayout views that onCreate looks
     * up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }
}
