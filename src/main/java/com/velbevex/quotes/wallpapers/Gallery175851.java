/*
 * Shows the photos bundled as app assets in a swipeable pager, one page per entry of the
 * photo_files string array, and offers caption toggling, sharing and set-as-wallpaper for the
 * current page. The pager adapter builds each page fragment from three parallel string arrays and
 * keeps weak references by position, so that the shared captionsVisible flag can be pushed into
 * fragments that are still alive when pages scroll or the captions menu item is used. Both
 * wallpaper menu actions go through checkStoragePermission, which calls setWallpaper either at
 * once or later from onRequestPermissionsResult under request code 2. setWallpaper either streams
 * the asset straight into WallpaperManager or copies it into the public Pictures folder, registers
 * it with MediaStore and offers an ATTACH_DATA chooser. A receiver registered in onCreate and
 * unregistered in onDestroy shows a success toast only after a direct write has set
 * wallpaperPending.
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

public class Gallery175851 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	/* The object that supplies the fragment for each page. */
	PhotoPagerAdapter adapter;
	/* The view pager, that shows only one page at a time, but allows swiping to neighbouring pages. */
	PhotoViewPager pager;

	/**
	 * Static, so all instances of this activity share it; only isParentReachable uses it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	int selectedIndex = -1;

	/**
	 * While this is false, onCreate never reads the index_position extra, so the starting page is
	 * not taken from the launching intent.
	 */
	private boolean useIntentIndex = false;
	
	/**
	 * Evaluated once when the activity is constructed; it gates the wallpaper context menu entry,
	 * the options menu item and setWallpaper itself.
	 */
	private boolean wallpaperEnabled = ! DeviceCapabilities.isWallpaperDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
	/**
	 * Set just before a direct WallpaperManager write and cleared on failure or after the success
	 * toast. The chooser path does not set it, so a wallpaper applied through another app shows no
	 * toast here.
	 */
	private boolean wallpaperPending = false;
	
	/**
	 * Starts from captionsEnabled; onCreate and onRestoreInstanceState overwrite it from the saved
	 * CaptionState key.
	 */
	private boolean captionsVisible = captionsEnabled;
	/**
	 * onCreate assigns this before it sets the adapter, so every fragment made by getItem receives
	 * the instance.
	 */
	private CaptionStore captionStore = null;
	/**
	 * Must equal the case label 2 in onRequestPermissionsResult, or a granted permission never
	 * leads to setWallpaper.
	 */
	private int permissionRequestCode;

	/**
	 * Copies the asset for position into an app-named subfolder of the public Pictures directory
	 * and returns the copy's file Uri. It returns null when the position has no photo or the copy
	 * fails. For a wallpaper the base name becomes "wallpaper" and the extension is kept, so with
	 * ".jpg" repeated calls produce wallpaper.jpg, wallpaper1.jpg and so on.
	 */
	private Uri copyToPictures(int position, boolean isWallpaper) {

		String filePath = getPhotoPath(position);

		if(filePath != "") {
			Uri assetUri = Uri.parse(filePath);
			if(assetUri != null) {
				String fileName = assetUri.getLastPathSegment();
				String extension = extensionOf(fileName);
				String genericName = "image";
				if(isWallpaper) genericName = "wallpaper";

				// A path with no usable last segment falls back to the generic name with a ".jpg"
				// extension.
				if(fileName==null || "".equals(fileName)) {
					fileName = genericName;
					extension = ".jpg";
				} else if(isWallpaper) {
					extension = extensionOf(fileName);
					fileName = genericName;
				}

				File picturesDir;

				// From Froyo on, the platform supplies the public Pictures directory; older
				// devices build the same path by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
				} else {
					picturesDir = new File(
							Environment.getExternalStorageDirectory() + File.separator + "Pictures" + 
									File.separator + "Attitude Quotes Wallpapers");
				}

				// Creates the whole folder chain before uniqueFileUri checks which names already
				// exist in it.
				if(!picturesDir.exists()) picturesDir.mkdirs();
				String localUri = picturesDir.getAbsolutePath();
				if(localUri != null) {
					localUri = uniqueFileUri(localUri, fileName, extension);
				}
				Uri localCacheUri = null;
				File localCacheFile = null;
				if(localUri != null) {
					localCacheUri = Uri.parse(localUri);
					if(localCacheUri != null) {
						localCacheFile = new File(localCacheUri.getPath());
					}
				}
				if(localCacheFile!=null) {
					try {
						// AssetManager.openFd throws IOException for assets stored compressed in
						// the package, which ends up in the catch below.
						copyAssetToFile(getResources().getAssets().openFd(filePath), localCacheFile);
						// The scan runs asynchronously, and setWallpaper does not depend on it
						// having finished: when its MediaStore query finds no row, it inserts one
						// itself.
						sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localCacheUri));
					} catch (IOException e1) {
						e1.printStackTrace();
						// Removes the partly written copy so that no broken image stays in
						// Pictures and its name becomes free again.
						localCacheFile.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						return null;
					}
				}
				return localCacheUri;
			}
		}

    	return null;
	}
	
	private static String uniqueFileUri(String directory, String genericName, String extension) {
		String fileName = genericName + extension;
		File f = new File(directory, fileName);
		int i = 0;
		while(f.exists()) {
			i++;
			fileName = genericName + i + extension;
			f = new File(directory, fileName);
		}
		
		return "file://" + directory + File.separator + fileName;
	}

	/**
	 * Acts on the pager's current item when the permission is already granted. Otherwise it asks
	 * for the permission, first through a rationale dialog when the platform says one should be
	 * shown.
	 */
	private void checkStoragePermission() {
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			setWallpaper(pager.getCurrentItem());
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Only the positive button sends the request; Cancel shares this listener,
						// falls to default and just closes the dialog.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Gallery175851.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;

						default:
							break;
						}
					}
				};

				new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.create().show();
			} else {
				// The request code must match the case in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			}
		}
	}
	
	/**
	 * During a swipe the page at position and the one after it can both be on screen, so both get
	 * the current caption state without animation.
	 */
	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		updateFragment(position, captionsVisible, false);
		updateFragment(position + 1, captionsVisible, false);
	}
	@Override
	public void onPageSelected(int position) {		
		pager.e = null;
		updateFragment(position, captionsVisible, false);
	}
	@Override
	public void onPageScrollStateChanged(int state) { }
	
	/**
	 * Out-of-range positions are ignored. FragmentStatePagerAdapter.instantiateItem returns the
	 * fragment it already holds for the position, or creates one through getItem, and the override
	 * below records it in fragmentRefs.
	 */
	private void updateFragment(int position, boolean captionsVisible, boolean animated) {
		if(position >= 0 && position < adapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) adapter.instantiateItem(pager, position);
			if(fragment != null) {
				fragment.setCaptionVisible(captionsVisible, animated);
			}
		}
	}

	/**
	 * ACTION_WALLPAPER_CHANGED also arrives for changes made elsewhere; checking the pending flag
	 * limits the toast to this activity's own direct write, and clearing it means the toast shows
	 * once per write.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent i) {
			if(wallpaperPending) {
				Toast.makeText(ctx, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;	
			}
		}
	}

	/**
	 * Logs and rethrows every IOException so that copyToPictures can delete the partial file and
	 * show a failure toast; the streams are closed in finally on both success and failure.
	 */
	private static void copyAssetToFile(AssetFileDescriptor source, File destination) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			byte[] buffer = new byte[8192];
			int bytesRead;

			inputStream = new BufferedInputStream(source.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(destination));

			// read returns -1 at end of stream, and only bytesRead bytes are written, so a short
			// last chunk is not padded with stale buffer bytes.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Wraps an image/jpeg ACTION_SEND in a chooser. The stream Uri is the asset path appended to
	 * the app's own provider authority, so the receiving app reads the image through that
	 * provider. Returns null when sharing is off or the page has no photo.
	 */
	private Intent createShareIntent(int page) {
		if(! shareEnabled)
			return null;
		
		Intent shareIntent = null;

		if(shareEnabled) {

			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");

			String photoPath;
			photoPath = getPhotoPath(page);
			if(photoPath != "")
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/"+photoPath));
			else
				shareIntent = null;

		}

		if(shareIntent != null) {
			return Intent.createChooser(shareIntent, getString(R.string.share_using));
		} else {
			return null;
		}
	}
	
	/**
	 * Maps a page index to its asset path. For example, an entry p.jpg gives
	 * Gallery175851/gallery_736323_498785_175851/p.jpg. An index outside the array or a blank
	 * entry gives "", which callers test for.
	 */
	private String getPhotoPath(int position) {

		String filePath;

		String[] photos = getResources().getStringArray(R.array.Gallery175851_photo_files); 
		if(position >= 0 && position < photos.length && !"".equals(photos[position]))
			filePath = "Gallery175851/gallery_736323_498785_175851/"+photos[position];
		else
			filePath = "";

		return filePath;
	}

	/**
	 * On devices older than Gingerbread, unless WallpaperSupport asks for the chooser, it writes
	 * the asset bytes straight into WallpaperManager. Otherwise it copies the image into Pictures,
	 * gets a MediaStore Uri for it and lets the user pick an app to apply it.
	 */
	private void setWallpaper(int position) {

		if (!wallpaperEnabled)
			return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && ! WallpaperSupport.useChooser()) {
            String filePath = getPhotoPath(position);
            if(filePath != "") {
                try {
                    // Set before setStream because the change broadcast can arrive once the write
                    // completes; reset on failure so a later unrelated change shows no success
                    // toast.
                    wallpaperPending = true;
                    InputStream stream = getResources().getAssets().open(filePath);
                    try {
                        WallpaperManager.getInstance(this).setStream(stream);
                    } finally {
                        stream.close();
                    }

                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }

        } else {

			if(wallpaperEnabled) {
				String filePath = getPhotoPath(position);
				if(filePath != "") {
					
					// wallpaperEnabled is always true at this point because of the return above,
					// so the copy is named as a wallpaper.
					Uri localCacheUri = copyToPictures(position, wallpaperEnabled);
					if(localCacheUri == null) return;
					File localCacheFile = new File(localCacheUri.getPath());

					String absFilePath = localCacheFile.getAbsolutePath();

		    		// Looks up an existing MediaStore row whose DATA column equals the copy's
		    		// absolute path, passed as a selection argument.
		    		Cursor cursor = getContentResolver().query(
		    		               Media.EXTERNAL_CONTENT_URI, new String[] {
		    		               Media._ID }, Media.DATA + "=? ",
		    		               new String[] { absFilePath }, null);

		    		Uri uri = null;
		    		// Reuses the row if the scanner has already indexed the file; otherwise it
		    		// inserts a row holding only the path. If neither works, uri stays null and
		    		// nothing is launched.
		    		if (cursor != null && cursor.moveToFirst()) {
		    			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
		    			uri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		    		
		    		} else if (localCacheFile.exists()) {
		    			ContentValues values = new ContentValues();
		    			values.put(Media.DATA, absFilePath);
		    			uri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
		    		}
		    		if (cursor != null) cursor.close();
		    		if(uri != null) {
		    			// ATTACH_DATA with read and write grants lets the chosen app read the
		    			// content Uri; the chooser gets NEW_TASK itself.
		    			Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		    			intent.setDataAndType(uri, "image/*");
		    			intent.putExtra("mimeType", "image/*");
			            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		    			intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
		    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    			
				        getActivityTitleForAnalytics();
				        try {
		    				startActivity(intent);
		    			} catch (android.content.ActivityNotFoundException e1) {
		    				if(WallpaperSupport.hasFallback()) {
								WallpaperSupport.showFallback(this);
							} else                	
							if(filePath != "") {
								try {
				                    wallpaperPending = true;
				                    InputStream stream = getResources().getAssets().open(filePath);
				                    try {
				                        WallpaperManager.getInstance(this).setStream(stream);
				                    } finally {
				                        stream.close();
				                    }

							        getActivityTitleForAnalytics();
						        } catch (IOException e) {
				                    wallpaperPending = false;
				                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
		    	                } catch (NullPointerException ne) {
		    	                	// ignored
		    	                }
							}   	                
		    			}
		    		}
		    	}
			}
		}
	}
	
	/**
	 * Builds one PhotoViewerFragment per photo_files entry. fragmentRefs maps each position to a
	 * weak reference, so the captions toggle can reach live fragments without keeping destroyed
	 * ones in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment = null;

			Resources res = getResources();
			if(res != null) {
				// The three arrays are read in parallel by position, so titles and captions need
				// at least as many entries as photos.
				String photos[] = res.getStringArray(R.array.Gallery175851_photo_files);
				String titles[] = res.getStringArray(R.array.Gallery175851_photo_titles);
				String captions[] = res.getStringArray(R.array.Gallery175851_photo_captions);

				if(photos != null && titles != null && captions != null) {

					final String photoBasePath = "Gallery175851/gallery_736323_498785_175851";
					final String fullPath = photoBasePath + "/" + photos[position];

					final String photoTitle = titles[position];
					final String photoCaption = captions[position];

					fragment = PhotoViewerFragment.newInstance(fullPath, photoTitle, photoCaption, captionsVisible, captionStore);
				}
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// The count is read from resources on every call and equals the length of photo_files.
			String photos[] = getResources().getStringArray(R.array.Gallery175851_photo_files);
			return (photos.length);
		}
		
		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object objectAtPosition) {
		    super.destroyItem(container, position, objectAtPosition);
		    
		    // The map entry stays in place, but its cleared reference makes get() return null, so
		    // the captions loop skips that position.
		    WeakReference<Fragment> ref = fragmentRefs.get(position);
		    if(ref != null)
		    	ref.clear();
		}
		
		 @Override
		public Object instantiateItem(final ViewGroup container, final int position) {
		      
			// Any earlier reference for this position is cleared and replaced, so each position
			// tracks only its newest fragment.
			Object result = super.instantiateItem(container, position);

			if(result != null) {
				
				PhotoViewerFragment fragment = (PhotoViewerFragment)result;
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				
				if(ref != null)
					ref.clear();
			
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}

			return result;
		 } 
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		if(inState != null) {
			// The default of true applies when the key is missing; the platform calls this after
			// onCreate, which has already read the same key.
			captionsVisible = inState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(outState != null) {
			// Persists the toggle so that a recreated activity shows captions the same way.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery175851_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}
	
	@Override
	protected int getDetailOverridesResId() {
		// The unpinned detail styles are swapped for their pinned counterparts; any other style id
		// passes through unchanged.
		int retval = super.getDetailOverridesResId();
		if(retval == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			retval = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else
		if(retval == R.style.DetailOverrides_UnpinnedNoImage) {
			retval = R.style.DetailOverrides_PinnedNoImage;
		}
		
		return retval;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
		
	/**
	 * Return the parent set.
	 */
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		final int position = pager.getCurrentItem();
		// Group ids match those used in onCreateContextMenu: 1 is wallpaper, 3 is share, and 2 is
		// consumed with no action.
		if(position != -1) {
			
			int groupId = item.getGroupId();		

			switch(groupId) {
			case 1:	// Wallpaper
				if(wallpaperEnabled)
					checkStoragePermission();
				break;
			case 2:
				
				break;
			case 3:	// Share
				if(shareEnabled) {
					final Intent shareIntent = createShareIntent(position);
					if(shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			return true;

		} else {
			return super.onContextItemSelected(item);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		/* Let Android do its thing during the activity creation */
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Gallery175851_activity_title);
		
		// Falls back to captionsEnabled on a fresh start, and to true if a saved bundle lacks the
		// key.
		captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
		captionStore = CaptionStore.getInstance(this);

		final IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered once per creation, which matches the single unregisterReceiver call in
		// onDestroy.
		registerReceiver(wallpaperChangedReceiver, wallpaperChangedFilter);

		adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);

		// Converts 16dp to pixels for the gap between pages; on a screen with density 2.0 this
		// gives 32 pixels.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);

		// The adapter is built before it is attached, and captionStore and captionsVisible are set
		// by then, so the first fragments see the right state.
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		if(useIntentIndex) {
			final Bundle extras = getIntent().getExtras();
			final int index = extras != null ? extras.getInt("index_position", -1) : -1;
			if(index != -1) {
				pager.setCurrentItem(index, false);
			}
		}

		// Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call into
		// the same container.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		// These group ids are the values onContextItemSelected switches on.
		if(wallpaperEnabled)
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		
		if(shareEnabled)
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if(menu != null) {
			
			// Items from the inflated menu are removed when their feature is off; the share item
			// is instead added in code, with an icon, shown as an action.
			if(! captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			
			if(! wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		
		if(shareEnabled) {
			MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {

		case R.id.captions:
			// The current page animates the change, and every other fragment still held through
			// fragmentRefs is updated without animation. Fragments created later take the new flag
			// through getItem.
			captionsVisible = ! captionsVisible;
			int currentPos = pager.getCurrentItem();
			updateFragment(currentPos, captionsVisible, true);
			for(int position=0; position < adapter.getCount(); ++position) {
				Fragment cached = null;
				WeakReference<Fragment> ref = adapter.fragmentRefs.get(position);
				if(ref != null) {
					cached = ref.get();
				}
				PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
				if(position != currentPos && fragment != null) {
					fragment.setCaptionVisible(captionsVisible, false);
				}
			}
			return true;
			
		case R.id.share:
			startActivity(createShareIntent(pager.getCurrentItem()));
			return true;

		case R.id.set_as_wallpaper:
			checkStoragePermission();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
        case 2:
                // An empty grantResults means the request was interrupted, and it is ignored just
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setWallpaper(pager.getCurrentItem());
                }
                break;
        default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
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

	/**
	 * Sets the content view for this activity.
	 */
	@Override
	protected void setContentView() {
		// The layout must contain a PhotoViewPager with id pager and a LinearLayout with id
		// contentAdLayout, because onCreate casts both.
		setContentView(R.layout.photo_main);
	}
}
