/*
 * An Android activity that shows a swipeable gallery of photos bundled as app assets and lets the
 * user toggle captions, share the current photo, or set it as wallpaper. The pager adapter builds
 * one viewer fragment per entry of the photo_files resource array and keeps weak references to
 * live fragments keyed by position, so a caption toggle can reach every page that exists. Setting
 * a wallpaper first goes through a storage permission check, then either streams the asset into
 * WallpaperManager or copies it to the public Pictures folder, finds or creates its media store
 * entry and opens an ATTACH_DATA chooser. The captionState flag is shared by the page callbacks,
 * the menu toggle, new fragments and saved instance state. The wallpaperPending flag links the
 * direct wallpaper writes to a receiver that onCreate registers and onDestroy unregisters.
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
import android.provider.MediaStore.Images.Media;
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
 * Listens to its own pager so that swiping and page selection re-apply the current caption state
 * to pages as they come into view.
 */
public class Gallery175877 extends AndromoActivity implements
		ViewPager.OnPageChangeListener {

	int pendingIndex = -1;
	PhotoViewPager viewPager;
	Gallery175877.PhotoPagerAdapter pagerAdapter;
    /**
     * While this is false, onCreate never reads the index_position extra and the gallery opens at
     * page 0.
     */
    private boolean openAtIndex = false;
    /**
     * Computed once per instance; it decides whether the wallpaper menu item is kept, whether the
     * context menu offers it, and whether setAsWallpaper does anything.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareEnabled = true;
    /**
     * Serves as the caption state for a fresh start and decides whether the captions menu item is
     * kept.
     */
    private boolean captionsEnabled = true;
    /**
     * Final and created in the constructor, so the instance registered in onCreate is the same one
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangedReceiver;
    /**
     * Set to 2 before every request; onRequestPermissionsResult matches on that same value.
     */
    private int storagePermissionRequestCode;
    /**
     * True only between starting a direct WallpaperManager write and either its failure or the
     * WALLPAPER_CHANGED broadcast that follows it.
     */
    private boolean wallpaperPending;
    /**
     * Visibility applied to every page's caption; saved and restored under the "CaptionState" key.
     */
    private boolean captionState;
    /**
     * Stays null until onCreate fetches it, which happens before any fragment is created, since
     * getItem hands it to each new fragment.
     */
    private CaptionStore captionStore;
    
    /**
     * Static, so all instances of this activity share one helper; isParentReachable is its only
     * use here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    
    /**
     * Field initializers run before this body, so captionsEnabled already holds true when
     * captionState copies it.
     */
    public Gallery175877() {
    	captionStore = null;
    	wallpaperChangedReceiver = new WallpaperChangedReceiver();
    	wallpaperPending = false; 
    	captionState = captionsEnabled;
    }

    /**
     * Has three outcomes: with permission already granted it sets the wallpaper for the current
     * page at once; if a rationale is due it shows a dialog whose OK button asks for the
     * permission; otherwise it asks directly. Either request reports back through
     * onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        // Must stay equal to the case label in onRequestPermissionsResult, or a grant would never
        // lead to setAsWallpaper.
        storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String permissionRequiredDescription = getString(R.string.file_save_permission_request);
                // One listener serves both dialog buttons; it tells them apart by the button
                // constant passed to onClick.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // Cancel only dismisses the dialog and no permission request is made.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery175877.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery175877.this.storagePermissionRequestCode);
                                return;
                            default:
                                return;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(permissionRequiredDescription).setPositiveButton(android.R.string.ok, listener);
                builder.setNegativeButton(android.R.string.cancel, listener);
                builder.create().show();
                // Returning here keeps the direct request below from being made alongside the
                // dialog.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, storagePermissionRequestCode);
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }
    
    // Copies the photo asset into the public pictures folder and returns the file URI of the copy.
    private Uri copyPhotoToStorage(int position, boolean wallpaperContext) {
        String externalUri;
        // An index out of range or a blank array entry yields the empty path, and the method then
        // returns null.
        String photoPath = getPhotoPath(position);
        Uri fileUri = null;
        String fileName = "image";
        String fileExtension = ".jpg";
        if (photoPath != "") {
            Uri parsed = Uri.parse(photoPath);
            if (parsed != null) {
                // The last segment is the asset's own file name, e.g. "photo1.jpg" for
                // ".../gallery_736323_498785_175877/photo1.jpg".
                String path = parsed.getLastPathSegment();
                fileExtension = extensionOf(path);
                // Copies made for a wallpaper are always named "wallpaper", so repeated sets
                // produce wallpaper, wallpaper1, wallpaper2 and so on through buildUniqueFileUri.
                if (wallpaperContext) {
                    if (path != null && !"".equals(path)) {
                        fileExtension = extensionOf(path);
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                } else if (path != null && !"".equals(path)) {
                    fileName = path;
                }
                File externalDir;
                // getExternalStoragePublicDirectory exists only from API 8; older devices get the
                // same Pictures subfolder built by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    externalDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
                } else {
                    externalDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
                }
                // If the folder can't be created, opening the output file throws an IOException,
                // which the catch below handles.
                if (!externalDir.exists()) {
                    externalDir.mkdirs();
                }
                String externalDirPath = externalDir.getAbsolutePath();
                if (externalDirPath != null) {
                    externalUri = buildUniqueFileUri(externalDirPath, fileName, fileExtension);
                } else {
                    externalUri = null;
                }
                if (externalUri != null) {
                    fileUri = Uri.parse(externalUri);
                }
                File file = null;
                if (fileUri != null) {
                    file = new File(fileUri.getPath());
                }
                if (file != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package;
                        // otherwise it throws an IOException that lands in the catch below.
                        copyAssetToFile(getResources().getAssets().openFd(photoPath), file);
                        // Asks the media scanner to index the new file, so galleries see it and
                        // setAsWallpaper can find it by its _data path.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed copy leaves no partial file behind, but fileUri is still
                        // returned, so callers must check that the file exists.
                        file.delete();
                    }
                }
                return fileUri;
            }
        }
        return null;
    }

    // Appends a number to the name until no file with that name exists in the directory.
    private static String buildUniqueFileUri(String directory, String name, String extension) {
        String nextName = name + extension;
        File file = new File(directory, nextName);
        boolean exists = file.exists();
        int copyNumber = 0;
        File nextFile = file;
        while (exists) {
            copyNumber++;
            nextName = name + copyNumber + extension;
            nextFile = new File(directory, nextName);
            exists = nextFile.exists();
        }
        return "file://" + directory + File.separator + nextName;
    }

    /**
     * Streams the asset into the file in 8 KB chunks; any read, write or close failure is printed
     * and rethrown so copyPhotoToStorage can delete the file.
     */
    private static void copyAssetToFile(AssetFileDescriptor from, File to) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(from.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(to));
            while (true) {
                // read returns -1 at the end of the asset and otherwise a count from 1 to 8192;
                // writing only that count keeps the last short chunk from carrying stale buffer
                // bytes.
                int read = inputStream.read(buffer);
                if (read != -1) {
                    outputStream.write(buffer, 0, read);
                } else {
                    break;
                }
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            throw e2;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                    throw e3;
                }
            }
            // Closing the buffered stream flushes its last bytes to disk, so a failure here can
            // leave the file short and is rethrown.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                    throw e4;
                }
            }
        }
    }
    
    /**
     * Supplies one viewer fragment per photo; fragmentRefs maps each position to its live fragment
     * through a weak reference, so the caption toggle can reach existing pages without holding
     * them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    	Map<Integer, WeakReference<Fragment>> fragmentRefs;
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentRefs = new HashMap();
		}
		@Override
		public final Fragment getItem(int position) {
			Resources resources = getResources();
			if (resources != null) {
				String[] fileArray = resources.getStringArray(R.array.Gallery175877_photo_files);
				String[] titleArray = resources.getStringArray(R.array.Gallery175877_photo_titles);
				String[] captionArray = resources.getStringArray(R.array.Gallery175877_photo_captions);
				if (fileArray != null && titleArray != null && captionArray != null) {
					String file = fileArray[position];
					String title = titleArray[position];
					String caption = captionArray[position];
					// A new page is built with the current captionState, so a page re-created
					// after scrolling away matches the latest toggle.
					return PhotoViewerFragment.newInstance("Gallery175877/gallery_736323_498785_175877/" + file, 
										title, caption, captionState, captionStore);
				}
			}
			// Null is returned only when no Resources object is available.
			return null;
		}
		@Override
		public final int getCount() {
			return getResources().getStringArray(R.array.Gallery175877_photo_files).length;
		}
		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already attached at this position or makes one
            // through getItem; updateFragmentCaptions also calls this to fetch a page, which
            // refreshes the map entry each time.
            PhotoViewerFragment fragment = (PhotoViewerFragment) super.instantiateItem(container, position);
            if (fragment != null) {
                WeakReference<Fragment> weak = fragmentRefs.get(position);
                if (weak != null) {
                    // The old reference for this position is cleared before the new one replaces
                    // it.
                    weak.clear();
                }
                fragmentRefs.put(position, new WeakReference(fragment));
            }
            return fragment;
		}
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weak = fragmentRefs.get(position);
            if (weak != null) {
                weak.clear();
            }
        }
	}

    /**
     * Returns a chooser around an image/jpeg SEND intent, or null when sharing is off or the
     * position has no photo.
     */
    private Intent createShareIntent(int position) {
        Intent share;
        if (shareEnabled) {
            if (shareEnabled) {
                share = new Intent("android.intent.action.SEND");
                share.setType("image/jpeg");
                String path = getPhotoPath(position);
                if (path != "") {
                    // The stream points at the app's asset provider with the asset path appended,
                    // e.g.
                    // ".../FileAssetProvider/Gallery175877/gallery_736323_498785_175877/a.jpg", so
                    // no file copy is needed to share.
                    share.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + path));
                } else {
                    share = null;
                }
            } else {
                share = null;
            }
        } else {
            return null;
        }
        if (share != null) {
            return Intent.createChooser(share, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Example: with five entries, positions 0 to 4 give the folder prefix plus the entry, while -1
     * or 5 give the empty string, as does a blank entry.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery175877_photo_files);
        if (position >= 0 && position < photoFiles.length) {
            String baseFilename = photoFiles[position];
            if (!"".equals(baseFilename)) {
                return "Gallery175877/gallery_736323_498785_175877/" + baseFilename;
            }
        }
        return "";
    }

    /**
     * Takes one of two routes: below API 9 with no chooser it writes the asset straight into
     * WallpaperManager; otherwise it copies the photo to public storage, gets a media store URI
     * for the copy and lets the user pick an app through an ATTACH_DATA chooser.
     */
    private void setAsWallpaper(int position) {
        String path;
        Uri fileUri;
        if (wallpaperEnabled) {
            WallpaperManager manager;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
                path = getPhotoPath(position);
                if (path != "") {
                    try {
                        // Set before writing so the WALLPAPER_CHANGED broadcast that the write
                        // triggers finds it true and shows the success toast.
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(path);
                        try {
                            manager = WallpaperManager.getInstance(this);
                            manager.setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e2) {
                        // Cleared on failure so a later wallpaper change made elsewhere doesn't
                        // show a success message.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            } else if (wallpaperEnabled) {
                String assetName = getPhotoPath(position);
                if (assetName != "") {
                    // wallpaperEnabled is true on this route, so the copy always gets the
                    // "wallpaper" name.
                    fileUri = copyPhotoToStorage(position, wallpaperEnabled);
                } else {
                    return;
                }
                File file = new File(fileUri.getPath());
                String filePath = file.getAbsolutePath();
                // Looks up the media store row whose _data column equals the copy's absolute path.
                String query = "_data=? ";
                String[] selectionArgs = new String[]{filePath};
                Cursor cursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, query, selectionArgs, null);
                // Reuse the media store entry of the copied file, or register it if it has none yet
                Uri contentUri;
                if (cursor == null || !cursor.moveToFirst()) {
                    contentUri = null;
                } else {
                    int image_id = cursor.getInt(cursor.getColumnIndex("_id"));
                    contentUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, String.valueOf(image_id));
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (contentUri == null) {
                    // A row is inserted only when the copy exists, so a failed copy ends in the
                    // failure toast below.
                    if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put("_data", filePath);
                        contentUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        contentUri = null;
                    }
                }
                if (contentUri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                // ATTACH_DATA with an image type reaches apps that offer "set as", such as
                // wallpaper or contact photo pickers.
                Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                intent.setDataAndType(contentUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                // The grants let the chosen app open the media store entry.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent wallpaperIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivityTitleForAnalytics();
                try {
                    startActivity(wallpaperIntent);
                } catch (ActivityNotFoundException ex) {
                    // When WallpaperSupport reports a fallback, only that fallback is shown and no
                    // direct write is tried.
                    if (WallpaperSupport.hasFallback()) {
                        WallpaperSupport.showFallback(this);
                        return;
                    }
                    // No activity handles "set as", so set the wallpaper directly
                    try {
                        String photoPath = getPhotoPath(position);
                        if (photoPath != "") {
                            // Only this direct write sets the pending flag; the chooser route
                            // never does, so wallpapers set through another app show no toast from
                            // this activity.
                            wallpaperPending = true;
                            try {
                                InputStream inputStream = getResources().getAssets().open(photoPath);
                                try {
                                    manager = WallpaperManager.getInstance(this);
                                    manager.setStream(inputStream);
                                } finally {
                                    inputStream.close();
                                }
                                getActivityTitleForAnalytics();
                            } catch (IOException ex2) {
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException e) {
                    }
                }
            }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery175877_activity_title);
		Resources resources  = getResources();
		if (savedInstanceState != null) {
			// True is the default when the key is missing from the saved bundle.
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionState = captionsEnabled;
		}
		captionStore = CaptionStore.getInstance(this);
		viewPager = (PhotoViewPager) findViewById(R.id.pager);
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        IntentFilter wallpaperChangedFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
		registerReceiver(wallpaperChangedReceiver, wallpaperChangedFilter);
        // 16dp is 32px at density 2.0 and 48px at 3.0.
        int marginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, resources.getDisplayMetrics());
		viewPager.setPageMargin(marginPixels);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		// The extra defaults to -1, which leaves the pager on its first page; jumping happens
		// without a smooth scroll.
		if (openAtIndex) {
			Bundle extras = getIntent().getExtras();
			int position = -1;
			if (extras != null) {
				position = extras.getInt("index_position", -1);
			}
			if (position != -1) {
				viewPager.setCurrentItem(position, false);
			}
		}
		
		// The ad goes into the contentAdLayout container of the photo_main layout.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdPlacements.CONTENT);
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragmentCaptions(position, captionState, false);
        updateFragmentCaptions(position + 1, captionState, false);
	}

	@Override
	public final void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public final void onPageSelected(int arg0) {
		this.viewPager.e = null;
		updateFragmentCaptions(arg0, captionState, false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putBoolean("CaptionState", captionState);
		} 
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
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

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery175877_activity_title);
	}

	@Override
	protected int getDetailOverridesResId() {
		int baseStyle = super.getDetailOverridesResId();
		if (baseStyle == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			baseStyle = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (baseStyle == R.style.DetailOverrides_UnpinnedNoImage) {
			baseStyle = R.style.DetailOverrides_PinnedNoImage;
		}
		return baseStyle;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Ignores positions outside 0 to count - 1 such as -1 or count; for valid ones it gets the
	 * fragment through instantiateItem, which reuses an attached fragment or creates it.
	 */
	private void updateFragmentCaptions(int position, boolean visible, boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
			if (fragment != null) {
				fragment.setCaptionVisible(visible, animate);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		
		if (menu != null) {
			if (captionsEnabled == false) {
				menu.removeItem(R.id.captions);
			}
			if (wallpaperEnabled == false) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		
		MenuItem shareItem = null;
		if (shareEnabled) {
			shareItem = menu.add(
					Menu.NONE,
					R.id.share,
					Menu.NONE,
					R.string.options_menu_share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.captions: {
			int currentIndex;
			// Flips the state; the current page changes with animation and the loop below updates
			// every other live page at once.
			captionState = captionState == false;
			currentIndex = viewPager.getCurrentItem();
			updateFragmentCaptions(currentIndex, captionState, true);
			for (int index = 0; index < pagerAdapter.getCount(); ++index) {
				Gallery175877.PhotoPagerAdapter pagerAdapter = this.pagerAdapter;
				Fragment fragment = null;
				// A missing or cleared reference means the page has no live fragment; getItem
				// gives it the new state when it is created again.
				WeakReference weakRef = pagerAdapter.fragmentRefs.get(index);
				if (weakRef != null) {
					fragment = (Fragment) weakRef.get();
				}
				PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
				if (index != currentIndex) {
					if (photoFragment != null) {
						photoFragment.setCaptionVisible(captionState, false);
					}
				}
			}
			return true;
		}
		case R.id.set_as_wallpaper: {
            // Wallpaper setting always starts with the permission check, which calls
            // setAsWallpaper itself once permission is held.
            checkStoragePermission();
            return true;
        }	
		case R.id.share: {
			int itemIndex;
			itemIndex = viewPager.getCurrentItem();
			Intent shareIntent = createShareIntent(itemIndex);
			startActivity(shareIntent);
			return true;
		}}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		
		if (wallpaperEnabled) {
			menu.add(
						1,
						0, 
						Menu.NONE, 
						R.string.photo_context_menu_wallpaper
					);	
		}
		if (shareEnabled) {
			menu.add(
					3,
					0,
					Menu.NONE,
					R.string.photo_context_menu_share
				);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int currentItem;
		currentItem = viewPager.getCurrentItem();
		// The page index is checked against -1 before the group id is read.
		if (currentItem != -1) {
			switch (menuItem.getGroupId()) {
			case 1: {
                if (wallpaperEnabled) {
                    checkStoragePermission();
                }
                break;
            }
			// Group 2 has no entry added in onCreateContextMenu; if selected it is consumed with
			// no action.
			case 2: {
				
				break;
			}
			case 3: {
				if (shareEnabled) {
					Intent shareIntent = createShareIntent(currentItem);
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			default: {
                return super.onContextItemSelected(menuItem);
            }
			}
			return true;
		} else {
			return super.onContextItemSelected(menuItem);
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdPlacements.CONTENT);
	}
	
	// Confirms a wallpaper that this activity set directly.
	private final class WallpaperChangedReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context,
						R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty result array means the request was cancelled.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                    return;
                }
                return;
            }
			default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
        }
    }
}
