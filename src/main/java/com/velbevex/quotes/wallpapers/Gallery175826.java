/*
 * Pages through a fixed set of bundled asset photos listed in three parallel string arrays (files,
 * titles, captions), one PhotoViewerFragment per page, and lets the user toggle captions, share
 * the current photo or set it as wallpaper. The pager adapter keeps weak references to live
 * fragments by position so that a caption toggle can reach every page still in memory. Setting a
 * wallpaper first passes a storage permission check. It then either streams the asset straight
 * into WallpaperManager, or copies it to the public Pictures folder, finds or makes a MediaStore
 * entry for it and offers an ACTION_ATTACH_DATA chooser. wallpaperPending links a direct set to
 * the wallpaper-changed receiver, which is registered in onCreate and unregistered in onDestroy.
 * captionState is saved under "CaptionState" so it survives recreation.
 */
package com.velbevex.quotes.wallpapers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
 * Activity showing the detail view of a photo.
 */
public class Gallery175826 extends AndromoActivity implements
		ViewPager.OnPageChangeListener {
	/**
	 * Static, so every instance of this activity shares it; only isParentReachable reads it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	
	/**
	 * While this is false, onCreate ignores any "index_position" extra and the pager opens on its
	 * first page.
	 */
	private boolean useIntentIndex = false;
	
	/**
	 * Backs the pager with the entries of the photo_files array; FragmentStatePagerAdapter drops
	 * off-screen fragments, so fragmentRefs tracks only the ones it has handed out.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		public PhotoPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			Resources res = getResources();
			if (res != null) {
				// The three arrays are indexed by the same position, so a title and caption must
				// exist at every index that photo_files has, or this throws
				// ArrayIndexOutOfBoundsException.
				String[] photoFiles = res.getStringArray(R.array.Gallery175826_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery175826_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Gallery175826_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					// The folder prefix must match the one in getPhotoPath, because wallpaper and
					// share code rebuild the same asset path from the index alone.
					return PhotoViewerFragment.newInstance("Gallery175826/gallery_736323_498785_175826/" + photoFiles[position],
						photoTitles[position], photoCaptions[position], 
						captionState, captionStore);
				}				
			}
			// A null fragment is returned only when resources are unavailable.
			return null;
		}

		@Override
		public int getCount() {
			// The page count comes only from photo_files, so the titles and captions arrays are
			// never checked for length here.
			return getResources().getStringArray(
					R.array.Gallery175826_photo_files).length;
		}

		/**
		 * Weak references let destroyed fragments be collected while still letting
		 * onOptionsItemSelected reach live pages by position; an entry whose referent is gone
		 * yields null from get().
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment already held for this position if there is one,
			// and otherwise builds it through getItem.
			Object obj = super.instantiateItem(container, position); 
			if (obj != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
				WeakReference<Fragment> prev = fragmentRefs.get(position);
				if (prev != null) {
					// The old reference is cleared before it is replaced, so a stale fragment at
					// the same position can no longer be reached through the map.
					prev.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The map entry stays but is emptied, so the caption loop later reads null for this
			// position and skips it.
			WeakReference<Fragment> prev = fragmentRefs.get(position);
			if (prev != null) {
				prev.clear();
			}			
		}
	}

	PhotoViewPager viewPager;
	PhotoPagerAdapter pagerAdapter;
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	
	// constants
	private static final int PHOTO_WALLPAPER_GROUP_ID = 1;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items in groups 1 to 3 act on the current page; a -1 page index sends every item to the
		// superclass instead.
		int pageID = viewPager.getCurrentItem();
		boolean handled = true;
		if (pageID != -1) {
			switch (item.getGroupId()) {
				case PHOTO_WALLPAPER_GROUP_ID:
					if (wallpaperEnabled) {
						// The wallpaper path reads the pager's current item again later rather
						// than using pageID.
						ensureStoragePermissionAndSetWallpaper();
					}
				break;
				case 2:
					// no action for this group
				break;
				case PHOTO_SHARE_GROUP_ID:
					if (shareEnabled) {
						Intent shareIntent = createShareIntent(pageID);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
				break;
				default:
					handled = super.onContextItemSelected(item);
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Evaluated once when the activity object is built, so a device capability change needs a new
	 * activity to take effect.
	 */
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;

	private static final int PHOTO_SHARE_GROUP_ID = 3;
	private int permissionRequestCode;

	/**
	 * Field initializers run in textual order, and captionsEnabled is declared above, so this
	 * starts as true.
	 */
	private boolean captionState = captionsEnabled;
	
	private CaptionStore captionStore = null;
	
	@TargetApi(Build.VERSION_CODES.M)
	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Gallery175826_activity_title);

        if (savedInstanceState != null) {
        	captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        else {
        	captionState = captionsEnabled;
        }
        
		// This is set before setAdapter below, because getItem passes captionStore to every
		// fragment it creates.
		captionStore = CaptionStore.getInstance(this);
        
        // register broadcast receiver for wallpaper change event
		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Pairs with unregisterReceiver in onDestroy; the receiver shows a toast only while
		// wallpaperPending is true.
		registerReceiver(wallpaperChangedReceiver, wallpaperFilter);

		// get view pager and sets photo fragment adapter
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		// The pager view in the photo_main layout must be a PhotoViewPager, or this cast throws.
		viewPager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts 16dp to pixels for the gap between pages; at a density of 2.0 this gives 32 px.
		viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		viewPager.setAdapter(pagerAdapter);
		// Page callbacks keep each visible fragment's caption in step with captionState.
		viewPager.setOnPageChangeListener(this);
		
		if (useIntentIndex) {
	        Bundle extras = getIntent().getExtras();
	        int newTarget = -1;
	        if (extras != null) 
	        	newTarget = extras.getInt("index_position", -1);

			if (newTarget != -1) {
				// Jumps without a scroll animation, so the opening page appears directly.
				viewPager.setCurrentItem(newTarget, false);
			}
		}
        // The same ad load is repeated in onDelayedAdLoad.
        AdLoader.loadAd(this, 
			(LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);        
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {		
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		
		if (wallpaperEnabled) {
			// Group ids here are the ones onContextItemSelected switches on; the item ids are all
			// 0 and are not used.
			menu.add(PHOTO_WALLPAPER_GROUP_ID, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(PHOTO_SHARE_GROUP_ID, 0, 0, R.string.photo_context_menu_share);
		}
	}	

	int selectedIndex = -1;
	/**
	 * True only between starting a direct WallpaperManager set and the wallpaper-changed broadcast
	 * (or an IOException), so the receiver can tell its own change from others.
	 */
	private boolean wallpaperPending = false;

	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();	
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setAsWallpaper(int photoPageIndex) {
		if (!wallpaperEnabled)
			return;
		
		// On SDK levels below 9, unless WallpaperSupport asks for the chooser, the asset stream is
		// written straight to the wallpaper with no copy to storage.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
			String assetPath = getPhotoPath(photoPageIndex);
			if (assetPath != "") {
				try {
					// Set before setStream so that the broadcast the change triggers already sees
					// the flag.
					wallpaperPending = true;
					
					InputStream stream = getResources().getAssets().open(assetPath);
					try {
						WallpaperManager.getInstance(this).setStream(stream);
					} finally {
						// The asset stream is closed in finally whether or not setStream succeeds.
						stream.close();
					}
					
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
			// The return keeps this path from also running the copy-and-chooser path below.
			return;
		}
		
		if (!wallpaperEnabled)
			return;

		String assetPath = getPhotoPath(photoPageIndex);
		if (assetPath != "") {
			Uri copiedUri = copyPhotoToStorage(photoPageIndex, wallpaperEnabled);

			File photoFile = new File(copiedUri.getPath());
			String filePath = photoFile.getAbsolutePath();
			Uri wallpaperUri = null;
		
			// Looks for an existing MediaStore row whose DATA column equals this path, so that a
			// repeated copy of the same file reuses its content Uri.
			Cursor cursor = getContentResolver().query(
					Media.EXTERNAL_CONTENT_URI, 
					new String[] {Media._ID}, 
					Media.DATA + "=? ", 
					new String[] { filePath }, null);		
			if (cursor != null && cursor.moveToFirst()) {
				final int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
			    // Builds the content Uri by appending the row id to the external images Uri.
			    wallpaperUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			}
			else if (photoFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(Media.DATA, filePath);
				wallpaperUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
			}
			if (cursor != null) {
				// The cursor is closed after both branches, including when it had no rows.
				cursor.close();
			}

			if (wallpaperUri != null) {
				Intent chooserIntent;
				Intent attachIntent;				
				
				// ATTACH_DATA with an image type lets the user pick an app to apply the image; the
				// grant flags let that app open the content Uri.
				attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
			    attachIntent.setDataAndType(wallpaperUri, "image/*");
			    attachIntent.putExtra("mimeType", "image/*");
			    attachIntent.addFlags(
			    		Intent.FLAG_GRANT_READ_URI_PERMISSION | 
			    		Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			    
		    	chooserIntent = Intent.createChooser(attachIntent, 
		    			getString(R.string.set_as_chooser_title));
				
				// NEW_TASK starts the chosen app in its own task.
				chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				

				getActivityTitleForAnalytics();
								
				// some device cannot create the activity from the intent
				// fall back to use WallpaperManager to set that
				try {
					// When no activity can take the chooser intent, WallpaperSupport's own
					// fallback runs if it has one; otherwise the asset is streamed into
					// WallpaperManager as on old platforms.
					startActivity(chooserIntent);
				}
				catch (ActivityNotFoundException e) {
					if (WallpaperSupport.hasFallback()) {
						WallpaperSupport.showFallback(this);
						return;
					}
					
					// fall back to existing wallpaper set logic
					try {
						if (assetPath != "") {
							try {
								wallpaperPending = true;
								
								InputStream stream = getResources().getAssets().open(assetPath);
								try {
									WallpaperManager.getInstance(this).setStream(stream);
								} finally {
									stream.close();
								}
								
							    getActivityTitleForAnalytics();
							} catch (IOException e2) {
								wallpaperPending = false;
								Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							}
						}
					}
					catch (NullPointerException e2) {
						// ignored
					}
				}

			}
		}
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Class names of parent activities, used by the base class for navigation.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected int getDetailOverridesResId() {
		// Maps each unpinned detail style to its pinned counterpart and passes any other style
		// through unchanged.
		int resId = super.getDetailOverridesResId();
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			return R.style.DetailOverrides_PinnedWithBackgroundImage; 
		else if (resId == R.style.DetailOverrides_UnpinnedNoImage)
			return R.style.DetailOverrides_PinnedNoImage;
		else
			return resId;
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
		// Delegates to the shared helper with the "material" style key.
		return navigationHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery175826_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}	
		
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	// viewpager listener
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int position, float arg1, int arg2) {
		// While scrolling, the page at position and the next one can both be on screen, so both
		// get the current caption state without animation.
		updatePhotoFragment(position, captionState, false);			
		updatePhotoFragment(position + 1, captionState, false);			
	}

	@Override
	public void onPageSelected(int position) {
		// clear the pending selection
		viewPager.e = null;
		// The newly selected page is set to the current caption state, unanimated.
		updatePhotoFragment(position, captionState, false);			
	}

	// utility

	private void updatePhotoFragment(int position, boolean captionState, boolean animate) {
		// Out-of-range positions are skipped; with 10 photos, scrolling on page 9 asks for page
		// 10, which fails this check.
		if (position >= 0 && position < pagerAdapter.getCount()) {
			// Going through instantiateItem returns the held fragment when one exists and also
			// refreshes its fragmentRefs entry.
			PhotoViewerFragment photoFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
			if (photoFragment != null) {
				photoFragment.setCaptionVisible(captionState, animate);
			}
		}
	}

	private String getPhotoPath(int photoIndex) {
		String[] photoFiles = getResources().getStringArray(R.array.Gallery175826_photo_files);
		// Returns an empty string for a negative index, an index past the end or an empty array
		// entry; with 3 files, index 3 gives "".
		if (photoIndex >= 0 && photoIndex < photoFiles.length && !"".equals(photoFiles[photoIndex])) {
			return "Gallery175826/gallery_736323_498785_175826/" + photoFiles[photoIndex];
		}
		return "";
	}

	private Uri copyPhotoToStorage(int photoPageIndex, boolean isWallpaper) {
		String photoPath = getPhotoPath(photoPageIndex);
		Uri copiedUri = null;	
		File copiedFile = null;
		
		// For the wallpaper case the name becomes "wallpaper" plus the suffix extensionOf gives
		// for the asset name. Other cases keep the asset name as the prefix, and either case falls
		// back to prefix "image" or "wallpaper" with ".jpg" when there is no name.
		if (photoPath != "") {
			Uri uri = Uri.parse(photoPath);	
			
			if (uri != null) {
				String fileName = uri.getLastPathSegment();
				
				String prefix = fileName;
				String suffix = extensionOf(fileName);
				if (isWallpaper) {
					if (fileName == null || "".equals(fileName)) {
						prefix = "wallpaper";
						suffix = ".jpg";
					} else {
						suffix = extensionOf(fileName);				
						prefix = "wallpaper";
					}
				} else if (fileName == null || "".equals(fileName)) {
					prefix = "image";
					suffix = ".jpg";
				}
				
				File saveDirectory;
				// FROYO and newer use the platform's public Pictures directory; older builds
				// assemble the same Pictures subfolder under the storage root by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					saveDirectory = new File(
						Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 
						File.separator + "Attitude Quotes Wallpapers");
				}
				else {
					saveDirectory = new File(
							Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
				}
				if (!saveDirectory.exists()) {
					// mkdirs also creates any missing parent directories.
					saveDirectory.mkdirs();
				}				
				
				String copiedUriString = saveDirectory.getAbsolutePath(); 
				if (copiedUriString != null) {
					// Picks a name that doesn't already exist in the folder, so earlier copies are
					// never overwritten.
					copiedUriString = uniqueFilePath(copiedUriString, prefix, suffix);
				}
				
				if (copiedUriString != null) {
					copiedUri = Uri.parse(copiedUriString);
					copiedFile = copiedUri != null ? new File(copiedUri.getPath()) : null;
				}
			    
				if (copiedFile != null) {
					try {
						// openFd works only for assets stored uncompressed in the package; a
						// compressed asset throws here and the catch below runs.
						copyAssetToFile(getResources().getAssets().openFd(photoPath), copiedFile);
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, copiedUri);
						// The scan broadcast asks the media scanner to index the new file so
						// galleries can see it.
						sendBroadcast(mediaScanIntent);
					} catch (IOException e) {
						e.printStackTrace();
						// The partial file is removed, but copiedUri is still returned, so callers
						// must check that the file exists.
						copiedFile.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		
		return copiedUri;
	}

	private static String uniqueFilePath(String basePath, String prefix, String suffix) {
		String fileName = prefix + suffix;
		File target = new File(basePath, fileName);
		int copyCount = 0;
		while (target.exists()) {
			copyCount++;
			fileName = prefix + copyCount + suffix;
			target = new File(basePath, fileName);
		}
		return "file://" + basePath + File.separator + fileName;
	}

	/**
	 * Convenience method to check if our app has permission to write to shared storage on API v23 or newer
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void ensureStoragePermissionAndSetWallpaper() {
		// Code 2 is the one onRequestPermissionsResult handles; any other code goes to the
		// superclass.
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// When the system says a rationale should be shown, a dialog explains the request
			// first; OK asks for the permission and Cancel does nothing.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery175826.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								//No button clicked
								break;
						}
					}
				};
				String message = getString(R.string.file_save_permission_request);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message)
						.setPositiveButton(android.R.string.ok, dialogClickListener)
						.setNegativeButton(android.R.string.cancel, dialogClickListener)
						.create().show();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			}
		} else {
			// With the permission already granted, the wallpaper is set at once for the page now
			// showing.
			setAsWallpaper(viewPager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Uses the page showing when the result arrives, which may differ from the
					// page when the request was made.
					setAsWallpaper(viewPager.getCurrentItem());
				}
				return;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * Returns a chooser around an ACTION_SEND intent, or null when the index has no photo path.
	 */
	private Intent createShareIntent(int photoIndex) {
		Intent shareIntent = null;
		if (shareEnabled) {
			if (shareEnabled) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
		
				String assetPath = getPhotoPath(photoIndex);
				if (assetPath != "") {
				    // The photo is shared as a content Uri served by the app's FileAssetProvider,
				    // whose path is the asset path, so no copy to storage is needed.
				    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath));
				}
				else
					shareIntent = null;
			}

			if (shareIntent != null) {
				return Intent.createChooser(shareIntent, getString(R.string.share_using)); 
			}
		}
		return null;
	}
	
	private static void copyAssetToFile(AssetFileDescriptor fdAsset, File destFile) throws IOException {
		InputStream input = null;
		OutputStream output = null;

		try {
			// Copies in 8 KB blocks until read returns -1 at the end of the asset.
			byte[] buf = new byte[8192];
			int len;
			input = new BufferedInputStream(fdAsset.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(destFile));
			while ((len = input.read(buf)) != -1) {
				output.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The exception is logged and rethrown, so copyPhotoToStorage's catch still deletes
			// the file and shows the toast.
			throw e;
		} finally {
			try {
				// Both streams are closed in finally whether or not the copy succeeded.
				if (null != input)
					input.close();
				if (null != output)
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The current page gets animate=true and every other live page gets false. Entries whose
			// fragment was collected or destroyed give null and are skipped.
			case R.id.captions: {
				// The state is flipped first, so both the animated current-page update and the
				// loop below use the new value.
				captionState = !captionState;
				int currentItem = viewPager.getCurrentItem();
				updatePhotoFragment(currentItem, captionState, true);
				// Walks every position but skips the current page, which has already been updated
				// with animation.
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					Fragment fragment = null;
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
					if (fragmentRef != null) {
						fragment = fragmentRef.get();
					}
					PhotoViewerFragment pagerFragment = (PhotoViewerFragment) fragment;
					if (i != currentItem && pagerFragment != null) {
						pagerFragment.setCaptionVisible(captionState, false);
					}
				}
				return true;
			}
			case R.id.set_as_wallpaper: {
				ensureStoragePermissionAndSetWallpaper();
				return true;
			}
			case R.id.share: {
				// Shares the page now showing through the same chooser that the context menu uses.
				startActivity(createShareIntent(viewPager.getCurrentItem()));
				return true;
			}
		}
		return super.onOptionsItemSelected(item);	// activity back by action bar 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// Items for disabled features are removed from the inflated menu.
			if (!captionsEnabled)
				menu.removeItem(R.id.captions);
			if (!wallpaperEnabled)
				menu.removeItem(R.id.set_as_wallpaper);
		}
		
		if (shareEnabled) {
			// The share item is added in code rather than inflated, with an icon, and shows in the
			// toolbar when there is room.
			MenuItem share = menu.add(0, R.id.share,  0, R.string.options_menu_share);
			if (share != null) {
				share.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (share != null) {
					share.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	// receives the wallpaper change broadcast which may be sent when
	// setting wallpaper is completed.
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		
		@Override
		public final void onReceive(Context context, Intent intent) {
	    	// Only a direct WallpaperManager set raises wallpaperPending; the chooser path never
	    	// does, so a wallpaper applied through another app shows no toast here.
	    	if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
	    		// The flag is reset so a later, unrelated wallpaper change shows no toast.
	    		wallpaperPending = false;
	    	}
		}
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content ad load from onCreate into the same layout.
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) { 
			// The key matches the reads in onCreate and onRestoreInstanceState, both of which
			// default to true.
			outState.putBoolean("CaptionState", captionState);	
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The state is restored before calling super, so anything the superclass triggers
			// during restore already sees the saved caption state.
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		}
		
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with registerReceiver in onCreate; once this runs, wallpaper broadcasts no longer
		// reach this activity.
		unregisterReceiver(wallpaperChangedReceiver);
	}
}
