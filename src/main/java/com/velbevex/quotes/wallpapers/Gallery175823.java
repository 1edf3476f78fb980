/*
 * Shows a set of bundled photo assets in a swipeable pager, one fragment per photo, with file
 * names, titles and captions read by index from parallel string-array resources. From the options
 * or context menu the user can share the current photo through a content URI, or set it as
 * wallpaper. Setting a wallpaper first checks storage-write permission, then copies the asset into
 * a public Pictures subfolder, finds or inserts its MediaStore row and opens an attach-data
 * chooser; older devices, or a missing chooser target, stream the asset into WallpaperManager
 * instead. Caption visibility is one activity-wide flag that is saved in the instance state and
 * pushed to live fragments through weak references kept by the adapter. A broadcast receiver
 * registered in onCreate and unregistered in onDestroy shows a success toast only while a direct
 * wallpaper set is pending.
 */
package com.velbevex.quotes.wallpapers;

import android.Manifest;
import android.app.Activity;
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

public class Gallery175823 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Builds one PhotoViewerFragment per page and records a weak reference to each one it hands
	 * out, so the activity can reach live fragments without keeping them alive after the pager
	 * drops them.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Keyed by page position. Destroyed pages have their reference cleared but the entry is
		 * kept, so a lookup can return a reference whose get() is null and callers must check
		 * both.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Clearing here lets the caption loop in onOptionsItemSelected skip pages the pager
			// has already torn down.
			WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}

		@Override
		public int getCount() {
			// The page count comes from the files array alone, so the titles and captions arrays
			// must be at least as long, because getItem indexes all three with the same position.
			return getResources().getStringArray(R.array.Gallery175823_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {
			Resources res = getResources();
			if (res != null) {
				String[] photoFiles = res.getStringArray(R.array.Gallery175823_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery175823_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Gallery175823_photo_captions);
				if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
					// Uses the same asset folder prefix as getPhotoPath, so the displayed, shared
					// and saved photo all resolve to one asset. The current captionsVisible is
					// passed in so a newly created page starts in the current caption state.
					return PhotoViewerFragment.newInstance("Gallery175823/gallery_736323_498785_175823/" + photoFiles[position],
							photoTitles[position],
							photoCaptions[position],
							captionsVisible,
							captionStore);
				}
			}
			// Reached only when resources or one of the arrays is unavailable.
			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The support library returns the fragment it already holds for this position and
			// calls getItem only when there is none, which is why setFragmentCaptions can call
			// this repeatedly without creating duplicates.
			Object fragment = super.instantiateItem(container, position);
			if (fragment != null) {
				PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
				WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
				if (fragmentRef != null) {
					fragmentRef.clear();
				}
				// Replaces any earlier reference for this position, so each position maps to the
				// most recently instantiated fragment.
				fragmentRefs.put(position, new WeakReference<Fragment>(photoFragment));
			}

			return fragment;
		}
	}

	/**
	 * Static, so all instances of this activity share one helper.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	int lastPosition = -1;

	PhotoPagerAdapter pagerAdapter;

	PhotoViewPager viewPager;

	/**
	 * Set to 2 in ensureStoragePermission and matched by case 2 in onRequestPermissionsResult;
	 * both places must change together.
	 */
	private int permissionRequestCode;

	// Set to true to jump to a particular page within the pager.
	//
	private boolean showAtIndex = false;

	/**
	 * Evaluated once, when the activity is constructed. It gates both menus and setAsWallpaper.
	 */
	private boolean canSetWallpaper = !DeviceCapabilities.isWallpaperDisabled();

	private boolean canShare = true;

	/**
	 * Also decides whether onCreateOptionsMenu keeps the captions toggle item.
	 */
	private boolean captionsEnabledDefault = true;

	// Receives notifications of wallpaper changes
	//
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
	/**
	 * Set to true only on the direct WallpaperManager paths in setAsWallpaper, so the chooser path
	 * never produces the success toast.
	 */
	private boolean wallpaperSetPending = false;

	/**
	 * This initial value is overwritten in onCreate from saved state when there is one.
	 */
	private boolean captionsVisible = captionsEnabledDefault;

	private CaptionStore captionStore = null;

	private Uri saveToPictures(int index, boolean isWallpaper) {
		String assetPath = getPhotoPath(index);

		Uri result = null;

		if (assetPath != "") {
			Uri assetUri = Uri.parse(assetPath);
			if (assetUri != null) {

				String filename = assetUri.getLastPathSegment();
				// The fallback ".jpg" values below carry their dot, because uniqueFilePath appends
				// the extension directly to the base name.
				String extension = extensionOf(filename);
				File copyFile = null;

				// Use a different base filename for wallpapers
				//
				if (isWallpaper) {
					if ((filename != null) && (!"".equals(filename))) {
						extension = extensionOf(filename);
						filename = "wallpaper";
					} else {
						filename = "wallpaper";
						extension = ".jpg";
					}
				} else {
					if ((filename == null) || ("".equals(filename))) {
						filename = "image";
						extension = ".jpg";
					}
				}

				File dir;

				// FROYO and later use the platform's public Pictures directory. Older releases
				// build the equivalent path under the external storage root, and both end in the
				// same subfolder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Attitude Quotes Wallpapers");
				} else {
					dir = new File(Environment.getExternalStorageDirectory() +
							File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
				}

				// Create the sub-folder
				//
				if (!dir.exists()) {
					// The mkdirs result is ignored. If the folder cannot be created, opening the
					// output file throws an IOException that the catch below handles.
					dir.mkdirs();
				}

				// The "file://" scheme is added in uniqueFilePath
				//
				String folderPath = dir.getAbsolutePath();

				if (folderPath != null) {
					folderPath = uniqueFilePath(folderPath, filename, extension);
				}

				if (folderPath != null) {
					result = Uri.parse(folderPath);

					if (result != null) {
						copyFile = new File(result.getPath());
					}
				}

				if (copyFile != null) {
					try {
						// AssetManager.openFd throws an IOException for assets stored compressed,
						// which also lands in the catch below.
						copyAssetToFile(getResources().getAssets().openFd(assetPath), copyFile);

						// Update the MediaScanner so that the photo will be immediately available
						//
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
					} catch (IOException ex) {
						ex.printStackTrace();
						// The partial copy is removed. The wallpaper-failure message is shown
						// whichever caller asked for the save.
						copyFile.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}

		return result;
	}

	private static String uniqueFilePath(String sourceFolderPath, String baseName, String extension) {

		final String scheme = "file://";
		String fileName = baseName + extension;

		// Find the first gap e.g., image1.png, image2.png, etc.
		//
		int iteration = 0;
		File f = new File(sourceFolderPath, fileName);
		while (f.exists()) {
			iteration++;
			fileName = baseName + iteration + extension;
			f = new File(sourceFolderPath, fileName);
		}

		return scheme + sourceFolderPath + File.separator + fileName;
	}

	/**
	 * Has three outcomes. With permission already granted it sets the current page as wallpaper at
	 * once. When a rationale is due, a dialog asks first and only its OK button requests the
	 * permission. Otherwise it requests the permission directly, and the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void ensureStoragePermission() {
		final Activity activity = this;
		final AndromoActivity target = this;
		permissionRequestCode = 2;

		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				//
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The cancel button shares this handler but matches no case, so it only
						// dismisses the dialog.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(target,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
						}
					}
				};

				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setMessage(message)
						.setPositiveButton(android.R.string.ok, handler)
						.setNegativeButton(android.R.string.cancel, handler)
						.create().show();

			} else {

				// No explanation needed, we can request the permission.
				//
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);

				// Result can be received from overridden onRequestPermissionsResult.
			}
		} else {

			// Already have permission to save to external storage, take straight
			// to wallpaper selection
			//
			setAsWallpaper(viewPager.getCurrentItem());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = viewPager.getCurrentItem();
		if (index != -1) {
			// Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share.
			// Group 2 is consumed with no action, and any other group goes to the superclass.
			switch (item.getGroupId()) {
				case 1:
					if (canSetWallpaper) {
						ensureStoragePermission();
					}
					break;
				case 3:
					if (canShare) {
						Intent intent = createShareIntent(index);
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 2:
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Gallery175823_activity_title);

		// A saved bundle that lacks the key restores captions as visible.
		captionsVisible =
				((savedInstanceState != null)) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledDefault;
		captionStore = CaptionStore.getInstance(this);

		// Register for changes to the wallpaper
		//
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy; removing either side breaks the pairing.
		registerReceiver(wallpaperChangeReceiver, intentFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		viewPager = (PhotoViewPager)(findViewById(R.id.pager));

		// Converts 16dp to pixels for the current display. For example, at density 2.0 the gap
		// between pages is 32 px.
		int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				16,
				getResources().getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		// showAtIndex is false from its initializer, so this block runs only if that field is
		// changed. An "index_position" extra of -1, or no extras at all, leaves the pager on its
		// first page.
		if (showAtIndex) {
			int index = -1;

			Bundle args = getIntent().getExtras();
			if (args != null) {
				index = args.getInt("index_position", -1);
			}

			if (index != -1) {
				viewPager.setCurrentItem(index, false);
			}
		}

		/** CONTENT AD
		 */

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAd(this, contentAdLayout, AdPlacements.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (canSetWallpaper) {
			// The group id, not the item id, is what onContextItemSelected switches on.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (canShare) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// Items are dropped rather than disabled, so onOptionsItemSelected never sees them
			// when the feature is off.
			if (!captionsEnabledDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (canShare) {
			// Added in code under R.id.share, so onOptionsItemSelected handles it alongside the
			// inflated items.
			MenuItem item = menu.add(0, R.id.share, Menu.NONE, R.string.options_menu_share);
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

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdPlacements.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperChangeReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.share:
				startActivity(createShareIntent(viewPager.getCurrentItem()));
				return true;
			case R.id.set_as_wallpaper:
				ensureStoragePermission();
				return true;
			case R.id.captions:
				// The flag is flipped first. The current page then animates its change, and the
				// loop updates other pages without animation. The loop reads the weak references
				// instead of calling setFragmentCaptions, because that method would instantiate a
				// fragment for every page.
				captionsVisible = !captionsVisible;
				int currentItem = viewPager.getCurrentItem();
				setFragmentCaptions(currentItem, captionsVisible, true);
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					// Only update fragments that are already instantiated
					//
					Fragment cached = null;
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
					if (fragmentRef != null) {
						cached = fragmentRef.get();
					}
					PhotoViewerFragment fragment = (PhotoViewerFragment)cached;
					if ((i != currentItem) && (fragment != null)) {
						fragment.setCaptionVisible(captionsVisible, false);
					}
				}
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
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a swipe, the page at position and the next one can both be on screen, so both get
		// the current caption state. At the last page, position + 1 is rejected by the bounds
		// check in setFragmentCaptions.
		setFragmentCaptions(position, captionsVisible, false);
		setFragmentCaptions(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		viewPager.e = null;
		setFragmentCaptions(position, captionsVisible, false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// A denial or cancelled request simply returns, leaving the wallpaper unset without any
		// message.
		switch (requestCode) {
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsWallpaper(viewPager.getCurrentItem());
					return;
				}

				return;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Always call the superclass so it can restore the view hierarchy
		//
		if (savedInstanceState != null) {

			// Restore state members from saved instance
			//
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

		// Always call the superclass so it can save the view hierarchy state
		//
		super.onSaveInstanceState(savedInstanceState);

		if (savedInstanceState != null) {

			// Save the user's current state
			//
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

	private class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any wallpaper change broadcast while the flag is set triggers the toast, and
			// resetting the flag limits it to one toast per direct set.
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

	private void setFragmentCaptions(int position, boolean captionsVisible, boolean animate) {
		// The bounds check lets callers pass neighbouring positions freely. For an in-range page
		// without a fragment, instantiateItem creates one.
		if ((position >= 0) && (position < pagerAdapter.getCount())) {
			PhotoViewerFragment fragment =
					(PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
			if (fragment != null) {
				fragment.setCaptionVisible(captionsVisible, animate);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	/**
	 * Copies in 8 KB chunks until read returns -1, then closes both streams in finally. Errors are
	 * printed and rethrown so saveToPictures can delete the file and show its toast.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFile, File outputFile) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			byte[] buffer = new byte[8192];

			inputStream = new BufferedInputStream(assetFile.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
			int bytes = 0;

			while (true) {
				bytes = inputStream.read(buffer);
				if (bytes == -1) {
					break;
				}
				outputStream.write(buffer, 0, bytes);
			}
		} catch (IOException inIOException) {
			inIOException.printStackTrace();
			throw inIOException;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException inIOException) {
				inIOException.printStackTrace();
				throw inIOException;
			}
		}
	}

	/**
	 * Builds an ACTION_SEND chooser for an image/jpeg stream whose content URI is the app's
	 * FileAssetProvider authority followed by the asset path, for example
	 * .../FileAssetProvider/Gallery175823/<folder>/a.jpg. Returns null when sharing is off or the
	 * index has no photo path.
	 */
	private Intent createShareIntent(int index) {

		if (canShare) {
			Intent result = null;

			if (canShare) {

				result = new Intent(android.content.Intent.ACTION_SEND);
				result.setType("image/jpeg");

				String path = getPhotoPath(index);
				if (path != "") {
					Uri photoUri = Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + path);
					result.putExtra(Intent.EXTRA_STREAM, photoUri);
				} else {
					result = null;
				}
			}
			if (result != null) {
				result = Intent.createChooser(result, getString(R.string.share_using));
			}

			return result;
		}

		return null;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Gallery175823_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Returns "" for an out-of-range index or an empty array entry. Callers test for "" before
	 * using the path.
	 */
	private String getPhotoPath(int index) {
		Resources res = getResources();
		String[] photoFiles = res.getStringArray(R.array.Gallery175823_photo_files);
		String result = "";
		if ((index >= 0) && (index < photoFiles.length) && (!"".equals(photoFiles[index]))) {
			result = "Gallery175823/gallery_736323_498785_175823/" + photoFiles[index];
		}
		return result;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected int getDetailOverridesResId() {
		// Maps the two unpinned detail styles to their pinned counterparts and returns any other
		// style unchanged.
		int result = super.getDetailOverridesResId();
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

	/**
	 * Follows one of two paths. Before GINGERBREAD, unless WallpaperSupport requests the chooser,
	 * it streams the asset straight into WallpaperManager. Otherwise it copies the photo to
	 * Pictures, resolves a MediaStore content URI for the copy and offers it to an attach-data
	 * chooser.
	 */
	private void setAsWallpaper(int index) {
		if (canSetWallpaper) {

			// Older devices set the wallpaper directly from the asset
			//
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) &&
					(!WallpaperSupport.useChooser()))
			{
				String assetPath = getPhotoPath(index);
				if (assetPath != "") {
					try {
						// Set before setStream so the wallpaper-changed broadcast that follows
						// finds it true. It is reset if setStream fails.
						wallpaperSetPending = true;
						InputStream inputStream = getResources().getAssets().open(assetPath);
						try {
							WallpaperManager.getInstance(this).setStream(inputStream);
						} finally {
							inputStream.close();
						}
						this.getActivityTitleForAnalytics();
					} catch (IOException ex) {
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

			if (canSetWallpaper) {
				String assetPath = getPhotoPath(index);
				if (assetPath != "") {
					// Copy the photo to the Pictures folder so other apps can read it
					//
					Uri localUri = saveToPictures(index, canSetWallpaper);

					File file = new File(localUri.getPath());
					String filePathStr = file.getAbsolutePath();
					ContentResolver contentResolver = getContentResolver();
					// Looks up an existing MediaStore row whose DATA column equals the copy's
					// absolute path. A match with _ID 42, for example, yields
					// EXTERNAL_CONTENT_URI/42.
					Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media._ID },
							MediaStore.Images.Media.DATA + "=? ",
							new String[] { filePathStr }, null);

					Uri imageUri = null;
					if ((cursor != null) && (cursor.moveToFirst())) {
						int imageID = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								String.valueOf(imageID));
					} else if (file.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.MediaColumns.DATA, filePathStr);
						imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null) {
						cursor.close();
					}

					if (imageUri != null) {
						// ACTION_ATTACH_DATA with an image type lets apps that accept images offer
						// a "set as" action. The grant flags give the chosen app access to the
						// MediaStore URI.
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(imageUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

						String title = getString(R.string.set_as_chooser_title);
						Intent openInChooser = Intent.createChooser(intent, title);
						openInChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						this.getActivityTitleForAnalytics();
						try {
							startActivity(openInChooser);
						} catch (ActivityNotFoundException i) {

							// No activity can take the image; fall back
							//
							if (WallpaperSupport.hasFallback()) {
								WallpaperSupport.showFallback(this);
								return;
							}
							try {
								if (assetPath != "") {
									try {
										wallpaperSetPending = true;
										InputStream inputStream = getResources().getAssets().open(assetPath);
										try {
											WallpaperManager.getInstance(this).setStream(inputStream);
										} finally {
											inputStream.close();
										}
										this.getActivityTitleForAnalytics();
									} catch (IOException ex) {
										wallpaperSetPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException ex) {
							}
						}
					}
				}
			}
		}
	}
}
