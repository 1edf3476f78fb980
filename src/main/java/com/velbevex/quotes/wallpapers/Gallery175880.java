/*
 * Shows the bundled gallery images in a swipeable pager with captions, and lets the user share the
 * current image or set it as wallpaper. The pager adapter builds one viewer fragment per entry of
 * the photo file array and keeps weak references to them, so a caption toggle can reach every page
 * that is alive. Setting a wallpaper first checks storage permission, then exports the asset to
 * the public Pictures folder, finds or inserts a media store row for it and offers an attach-data
 * chooser; if that launch fails it may stream the asset straight into WallpaperManager. The
 * wallpaperPending flag links that direct write to the receiver that confirms a wallpaper change,
 * which is registered in onCreate and unregistered in onDestroy. Caption visibility survives
 * recreation through the "CaptionState" key in the saved instance state.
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

public class Gallery175880 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static helper shared by every instance of this activity; here it only answers whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Set in onCreate; the menu, page and permission callbacks below all assume onCreate has
	 * already run.
	 */
	PhotoPagerAdapter adapter;
	PhotoViewPager pager;
	int lastPosition = -1;
	/**
	 * Only when this is true does onCreate read the "index_position" extra; as initialized here it
	 * is false, so the pager opens at its first page.
	 */
	private boolean openAtIndex = false;
	/**
	 * Computed once per instance; when false the wallpaper menu entries are removed and
	 * setAsWallpaper does nothing.
	 */
	private boolean wallpaperAllowed = !DeviceCapabilities.isWallpaperDisabled();
	private boolean shareAllowed = true;
	private boolean captionsAllowed = true;
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
	/**
	 * Set just before a direct WallpaperManager write and cleared by the receiver or on
	 * IOException, so the success toast follows only writes made by this activity.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Starts from captionsAllowed; onCreate overwrites it from saved state when there is one.
	 */
	private boolean captionsShown = captionsAllowed;
	/**
	 * Obtained in onCreate and handed to each fragment created in getItem.
	 */
	private CaptionStore captionStore = null;

	/**
	 * Copies the asset at aIndex into the public Pictures/Attitude Quotes Wallpapers folder under
	 * a name that does not exist yet, then asks the media scanner to index it. A failed copy is
	 * removed and reported; the file URI is still returned.
	 */
	private Uri exportPhoto(final int aIndex, final boolean aWallpaper) {
		final String assetPath = getPhotoPath(aIndex);
		Uri photoUri = null;
		File savePath = null;
		// An empty path means the index is out of range or the array entry is blank; then nothing
		// is exported and null is returned.
		if (assetPath != "") {
			photoUri = Uri.parse(assetPath);
			if (photoUri != null) {
				final String filename = photoUri.getLastPathSegment();
				String basename = filename;
				String extension = extensionOf(filename);
				// For a wallpaper export the base name is always "wallpaper", so repeated exports
				// become wallpaper, wallpaper1, wallpaper2 and so on, with the extension taken
				// from the asset name when one exists.
				if (aWallpaper) {
					if (filename == null || "".equals(filename)) {
						basename = "wallpaper";
						extension = ".jpg";
					} else {
						basename = "wallpaper";
						extension = extensionOf(filename);
					}
				} else {
					if (filename == null || "".equals(filename)) {
						basename = "image";
						extension = ".jpg";
					}
				}
				File package_directory;
				// Devices before Froyo lack getExternalStoragePublicDirectory, so the same
				// Pictures subfolder is built by hand from the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					package_directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
				} else {
					package_directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
				}
				// If the folder cannot be created, opening the output file fails with an
				// IOException, which the catch below handles.
				if (!package_directory.exists()) {
					package_directory.mkdirs();
				}
				final String directory_path = package_directory.getAbsolutePath();
				String availableExportPath = null;
				if (directory_path != null) {
					availableExportPath = availableFilePath(directory_path, basename, extension);
				}
				if (availableExportPath != null) {
					photoUri = Uri.parse(availableExportPath);
					if (photoUri != null) {
						savePath = new File(photoUri.getPath());
					}
				} else {
					photoUri = null;
				}
				if (savePath != null) {
					try {
						copyAssetToFile(getResources().getAssets().openFd(assetPath), savePath);
						// The scan is requested only after a complete copy, so the media store
						// indexes a finished file; setAsWallpaper later looks the file up by this
						// path.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
					} catch (IOException e) {
						e.printStackTrace();
						// Removing the partial file frees its name, so the next export can pick it
						// again instead of skipping to a numbered one.
						savePath.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		return photoUri;
	}

	// Appends a counter to the base name until no file with that name exists
	private static String availableFilePath(final String directory, final String basename, final String extension) {
		File f;
		String filename;
		String filePath = null;
		int index = 0;
		filename = basename + extension;
		f = new File(directory, filename);
		for (; f.exists(); ) {
			index++;
			filename = basename + index + extension;
			f = new File(directory, filename);
		}
		filePath = "file://" + directory + File.separator + filename;
		return filePath;
	}

	private int permissionRequestCode;

	private void ensureStoragePermission() {
		// This code must match the case handled in onRequestPermissionsResult, which resumes the
		// wallpaper flow once access is granted.
		permissionRequestCode = 2;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			setAsWallpaper(pager.getCurrentItem());
		} else {
			// When a rationale is due, the request runs only from the dialog's OK button; Cancel
			// just closes the dialog and nothing else happens.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final String[] permissionString = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
								ActivityCompat.requestPermissions(Gallery175880.this, permissionString, permissionRequestCode);
								break;
						}
					}
				};
				final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener);
				final AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			}
		}
	}

	public final void onPageScrollStateChanged(final int aPosition) {

	}

	private void refreshFragment(final int aPosition, final boolean aCaptionsShown, final boolean aReset) {
		// Get the Fragment and adjust captions
		if ((aPosition >= 0) && (aPosition < adapter.getCount())) {
			// instantiateItem returns the existing fragment for this position or creates one
			// through getItem, and records a weak reference to it in pageRefs.
			PhotoViewerFragment fragment = (PhotoViewerFragment) adapter.instantiateItem(pager, aPosition);
			if (fragment != null) {
				fragment.setCaptionVisible(aCaptionsShown, aReset);
			}
		}
	}

	public final void onPageScrolled(final int aPosition, final float aOffset, final int aOffsetPixels) {
		// During a swipe both the leaving page and the page sliding in get the current caption
		// state, without a reset.
		refreshFragment(aPosition, captionsShown, false);
		refreshFragment(aPosition + 1, captionsShown, false);
	}

	public final void onPageSelected(final int aPosition) {
		pager.e = null;
		// Reapplies the caption state to the newly selected page.
		refreshFragment(aPosition, captionsShown, false);
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery175880_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	protected int getDetailOverridesResId() {
		int detailOverrides = super.getDetailOverridesResId();
		// Unpinned detail styles are swapped for their pinned counterparts; any other style passes
		// through unchanged.
		if (detailOverrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			detailOverrides = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (detailOverrides == R.style.DetailOverrides_UnpinnedNoImage) {
			detailOverrides = R.style.DetailOverrides_PinnedNoImage;
		}
		return detailOverrides;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return true;
	}

	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public boolean onContextItemSelected(final MenuItem aMenuItem) {
		int index = pager.getCurrentItem();
		if (index != -1) {
			// Group ids match onCreateContextMenu: 1 is wallpaper and 3 is share; group 2 is
			// consumed with no action, and any other group goes to the superclass.
			switch (aMenuItem.getGroupId()) {
				case 1:
					if (wallpaperAllowed) {
						ensureStoragePermission();
					}
					break;
				case 2:
					break;
				case 3:
					if (shareAllowed) {
						final Intent intent = createShareIntent(index);
						// createShareIntent returns null when the current page has no asset path,
						// so the launch is skipped.
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(aMenuItem);
			}
			return true;
		} else {
			return super.onContextItemSelected(aMenuItem);
		}
	}

	public void onCreate(final Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setToolbarTitle(R.string.Gallery175880_activity_title);
		// A saved value wins over the default; a saved bundle without the key yields true.
		captionsShown = (aSavedInstanceState != null ? aSavedInstanceState.getBoolean("CaptionState", true) : captionsAllowed);
		captionStore = CaptionStore.getInstance(this);
		final IntentFilter f = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy; the receiver must be live before any direct
		// wallpaper write can broadcast its change.
		registerReceiver(wallpaperChangedReceiver, f);
		adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);
		// 16 dp converted to pixels for this screen, e.g. 32 px at density 2.0.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		if (openAtIndex) {
			int positionIndex = -1;
			final Bundle intentExtras = getIntent().getExtras();
			if (intentExtras != null) {
				positionIndex = intentExtras.getInt("index_position", -1);
			}
			if (positionIndex != -1) {
				pager.setCurrentItem(positionIndex, false);
			}
		}
		// onDelayedAdLoad repeats this same load into the same layout.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}

	public void onCreateContextMenu(final ContextMenu aMenu, final View aView, final ContextMenu.ContextMenuInfo aMenuInfo) {
		super.onCreateContextMenu(aMenu, aView, aMenuInfo);
		aMenu.setHeaderTitle(R.string.photo_context_menu_title);
		// Items are added only for allowed actions, and their group ids are the values
		// onContextItemSelected switches on.
		if (wallpaperAllowed) {
			aMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareAllowed) {
			aMenu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	public boolean onCreateOptionsMenu(final Menu aMenu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, aMenu);
		if (aMenu != null) {
			// The inflated menu is trimmed of entries whose features are disabled for this
			// activity.
			if (!captionsAllowed) {
				aMenu.removeItem(R.id.captions);
			}
			if (!wallpaperAllowed) {
				aMenu.removeItem(R.id.set_as_wallpaper);
			}
		}
		// Setup share
		if (shareAllowed) {
			// Share is added in code under R.id.share so that onOptionsItemSelected can match it,
			// and it always shows as a toolbar action.
			MenuItem item = aMenu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(aMenu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}

	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperChangedReceiver);
	}

	public boolean onOptionsItemSelected(final MenuItem aItem) {
		switch (aItem.getItemId()) {
			case R.id.share: {
				startActivity(createShareIntent(pager.getCurrentItem()));
				return true;
			}
			case R.id.set_as_wallpaper: {
				ensureStoragePermission();
				return true;
			}
			case R.id.captions: {
				int currentIndex = pager.getCurrentItem();
				// Flips the shared state first so the current page and pages created later by
				// getItem all read the new value.
				captionsShown = !captionsShown;
				// Get the Fragment and adjust captions
				refreshFragment(currentIndex, captionsShown, true);
				// Set caption state for all Fragments
				for (int i = 0; i < adapter.getCount(); i++) {
					PhotoViewerFragment fragment = null;
					{
						Fragment f = null;
						WeakReference<Fragment> ref = adapter.pageRefs.get(i);
						if (ref != null) {
							f = ref.get();
						}
						fragment = (PhotoViewerFragment) f;
					}
					if (i != currentIndex) {
						if (fragment != null) {
							fragment.setCaptionVisible(captionsShown, false);
						}
					}
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(aItem);
	}

	protected void onPause() {
		super.onPause();
	}

	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 2:
				// An empty grantResults array, as when the request is interrupted, counts as a
				// denial and nothing happens.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(pager.getCurrentItem());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected void onRestoreInstanceState(final Bundle aSavedState) {
		if (aSavedState != null) {
			// Reads the same key and default as onCreate, before the superclass restores fragment
			// state.
			captionsShown = aSavedState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(aSavedState);
	}

	protected void onResume() {
		super.onResume();
	}

	public void onSaveInstanceState(final Bundle aInstanceState) {
		super.onSaveInstanceState(aInstanceState);
		if (aInstanceState != null) {
			// Stored under the key that onCreate and onRestoreInstanceState read back.
			aInstanceState.putBoolean("CaptionState", captionsShown);
		}
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	private Intent createShareIntent(final int index) {
		Intent intent = null;
		if (shareAllowed) {
			if (shareAllowed) {
				// Builds an ACTION_SEND whose stream is a content URI made of the
				// FileAssetProvider authority plus the asset path, so the receiving app reads the
				// image through that provider; the type is always image/jpeg.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				final String filePath = getPhotoPath(index);
				if (filePath != "") {
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + filePath));
				} else {
					intent = null;
				}
			} else {
				intent = null;
			}
		}
		if (intent != null) {
			// Wrapped in a chooser when built; null otherwise, which onContextItemSelected checks
			// for.
			return Intent.createChooser(intent, getString(R.string.share_using));
		}
		return null;
	}

	private String getPhotoPath(final int aIndex) {
		String assetFilePath = "";
		int index = aIndex;
		// Reads the file array on every call; e.g. index 2 with entry "q3.jpg" yields
		// "Gallery175880/gallery_736323_498785_175880/q3.jpg", and an out-of-range index or blank
		// entry yields "", which callers test for.
		String[] photoFiles = getResources().getStringArray(R.array.Gallery175880_photo_files);
		int count = photoFiles.length;
		if (index >= 0 && index < count) {
			String filename = photoFiles[index];
			if (!"".equals(filename)) {
				assetFilePath = "Gallery175880/gallery_736323_498785_175880/" + filename;
			}
		}
		return assetFilePath;
	}

	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	private void setAsWallpaper(final int index) {
		if (wallpaperAllowed) {
			// On Gingerbread or later, or when WallpaperSupport.useChooser() is true, the image is
			// exported and handed to another app; otherwise the else branch writes the asset
			// straight to the wallpaper.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useChooser()) {
				if (wallpaperAllowed) {
					final String filePath = getPhotoPath(index);
					if (filePath != "") {
						Uri imageUri = exportPhoto(index, wallpaperAllowed);
						File imageFile = new File(imageUri.getPath());
						String path = imageFile.getAbsolutePath();
						// Looks for a media store row whose DATA column equals the exported path;
						// the scan broadcast sent during export may not have been processed yet.
						Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{path}, null);
						Uri uri = null;
						if (cur != null && cur.moveToFirst()) {
							int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
							uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (imageFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, path);
							uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cur != null) {
							cur.close();
						}
						if (uri != null) {
							final Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							setAsIntent.setDataAndType(uri, "image/*");
							setAsIntent.putExtra("mimeType", "image/*");
							// The grant flags let the chosen app open the content URI.
							setAsIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
							setAsIntent.addFlags(android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							final String title = getString(R.string.set_as_chooser_title);
							Intent chooserIntent = Intent.createChooser(setAsIntent, title);
							chooserIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								startActivity(chooserIntent);
							} catch (ActivityNotFoundException error) {
								// Try forcing
								if (WallpaperSupport.hasFallback()) {
									WallpaperSupport.showFallback(this);
								} else {
									try {
										if (filePath != "") {
											try {
												// Set before setStream so the WALLPAPER_CHANGED
												// broadcast that the write triggers finds it true
												// and shows the success toast.
												wallpaperPending = true;
												InputStream imageStream = getResources().getAssets().open(filePath);
												try {
													WallpaperManager.getInstance(this).setStream(imageStream);
												} finally {
													// Closing in finally releases the asset stream even
													// when setStream throws.
													imageStream.close();
												}
												getActivityTitleForAnalytics();
											} catch (IOException error2) {
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException error2) {
									}
								}
							}
						}
					}

				}
			} else {
				final String filePath = getPhotoPath(index);
				if (filePath != "") {
					try {
						// Same direct route as above: mark pending, stream the asset into
						// WallpaperManager, and on IOException clear the flag and report failure.
						wallpaperPending = true;
						InputStream imageStream = getResources().getAssets().open(filePath);
						try {
							WallpaperManager.getInstance(this).setStream(imageStream);
						} finally {
							imageStream.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException error2) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Copies the asset in 8192-byte chunks until read returns -1; both streams are closed in
	 * finally, and IOExceptions are logged and rethrown so exportPhoto can delete the partial file
	 * and report the failure.
	 */
	private static void copyAssetToFile(final AssetFileDescriptor afd, File savePath) throws IOException {
		InputStream input = null;
		OutputStream output = null;
		try {
			byte[] buffer = new byte[8192];
			input = new BufferedInputStream(afd.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(savePath));
			int bytesRead = 0;
			for (; (bytesRead = input.read(buffer)) != -1; ) {
				output.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Receives every wallpaper change, including those made by other apps, but toasts only while a
	 * write from this activity is pending, and clears the flag so one write gives one toast.
	 */
	private final class WallpaperChangedReceiver extends BroadcastReceiver {
		public final void onReceive(final Context aContext, final Intent aIntent) {
			if (wallpaperPending) {
				Toast.makeText(aContext, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * A state-saving fragment adapter that maps each pager position to a viewer fragment and
	 * tracks live fragments by position in pageRefs.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Weak references let the caption toggle reach live fragments without keeping destroyed
		 * ones in memory; entries are cleared but never removed from the map.
		 */
		Map<Integer, WeakReference<Fragment>> pageRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(final FragmentManager aFragmentManager) {
			super(aFragmentManager);
		}

		public final void destroyItem(final ViewGroup aContainer, final int aPosition, final Object aObject) {
			super.destroyItem(aContainer, aPosition, aObject);
			// Clearing the reference makes the caption loop skip this page until instantiateItem
			// records it again.
			WeakReference<Fragment> ref = pageRefs.get(aPosition);
			if (ref != null) {
				ref.clear();
			}
		}

		public final int getCount() {
			// Reads the array length on each call, so the page count always equals the number of
			// file entries.
			return getResources().getStringArray(R.array.Gallery175880_photo_files).length;
		}

		public final Fragment getItem(final int aPosition) {
			final Resources resources = getResources();
			if (resources != null) {
				// The titles and captions arrays are indexed by the same position as the files, so
				// each must be at least as long as the files array.
				final String[] tFiles = resources.getStringArray(R.array.Gallery175880_photo_files);
				final String[] tTitles = resources.getStringArray(R.array.Gallery175880_photo_titles);
				final String[] tCaptions = resources.getStringArray(R.array.Gallery175880_photo_captions);
				if ((tFiles != null) && (tTitles != null) && (tCaptions != null)) {
					// Each fragment receives the full asset path, its title and caption, the
					// current caption state and the shared caption store.
					return PhotoViewerFragment.newInstance("Gallery175880/gallery_736323_498785_175880/" + tFiles[aPosition], tTitles[aPosition], tCaptions[aPosition], captionsShown, captionStore);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}

		public final Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment already held for this position or creates one
			// through getItem.
			Object page = super.instantiateItem(container, position);
			if (page != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) page;
				WeakReference<Fragment> ref = pageRefs.get(position);
				if (ref != null) {
					// Any older reference for this position is cleared and replaced, so the map
					// points at the fragment currently shown.
					ref.clear();
				}
				pageRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return page;
		}
	}
}
