/*
 * Shows a swipeable pager of photos bundled as assets, each with a title and caption, and lets the
 * user toggle captions, share the current photo or set it as wallpaper. In onCreate the activity
 * registers a wallpaper-changed receiver and builds the adapter, which reads three parallel string
 * arrays of files, titles and captions. Menu, context menu and page events all act on the pager's
 * current item. Setting a wallpaper first passes through ensureStoragePermission, then
 * setAsWallpaper either streams the asset straight into WallpaperManager or copies it to public
 * Pictures storage and offers an ACTION_ATTACH_DATA chooser. The wallpaperPending flag is shared
 * with the receiver so a success toast appears only after a direct set, and caption visibility
 * survives recreation through the "CaptionState" bundle key.
 */
package com.velbevex.quotes.wallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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

public class Gallery175884 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;
	int selectedIndex = -1;
	/**
	 * When true, onCreate opens the page named by the "index_position" extra instead of the first
	 * page.
	 */
	private boolean restoreFromIntent = false;
	/**
	 * Computed once when the activity is constructed; it gates the context menu entry, the options
	 * item and setAsWallpaper itself.
	 */
	private boolean wallpaperSupported = !DeviceCapabilities.isWallpaperDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
	 * activity.
	 */
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
	/**
	 * Set just before a direct WallpaperManager.setStream so the next ACTION_WALLPAPER_CHANGED
	 * broadcast shows a success toast; cleared by the receiver after that toast, or when setting
	 * fails with an IOException.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Starts from captionsEnabled; onCreate and onRestoreInstanceState overwrite it from the saved
	 * bundle.
	 */
	private boolean captionsVisible = captionsEnabled;
	private CaptionStore captionStore = null;
	/**
	 * Set to 2 by ensureStoragePermission and matched against the request code in
	 * onRequestPermissionsResult.
	 */
	private int permissionRequestCode;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Maps each unpinned detail style to its pinned counterpart so the toolbar stays pinned on
	 * this screen; any other style is returned unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int defaultOverridesResId = super.getDetailOverridesResId();
		if (defaultOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (defaultOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		}
		return defaultOverridesResId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery175884_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery175884_activity_title);
		// A fresh start uses captionsEnabled; a recreated activity reads the saved flag and falls
		// back to visible if the key is absent.
		captionsVisible = (savedInstanceState == null) ? captionsEnabled : savedInstanceState.getBoolean("CaptionState", true);
		captionStore = CaptionStore.getInstance(this);
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangedReceiver, intentFilter);
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts 16dp to pixels for the gap between pages; at a display density of 2.0 this
		// gives a 32 px margin.
		final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		viewPager.setPageMargin(margin);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		// A missing extras bundle or a missing key leaves page at -1, so the pager stays on its
		// first page; false means the jump is not animated.
		if (restoreFromIntent) {
			final Intent intent = getIntent();
			final Bundle extras = intent.getExtras();
			int page = -1;
			if (extras != null) {
				page = extras.getInt("index_position", -1);
			}
			if (page != -1) {
				viewPager.setCurrentItem(page, false);
			}
		}
		// onDelayedAdLoad repeats this same call, so an ad can be loaded again into the same
		// layout later.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate; without it the receiver would outlive
		// the activity.
		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
			// Saved under the same key that onCreate and onRestoreInstanceState read back.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Reads the same key with the same default of visible as onCreate, before the base
			// class restores the rest of the state.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// All items use item id 0, so the group id alone encodes the action: 1 sets the wallpaper
		// and 3 shares; onContextItemSelected switches on it.
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperSupported) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = viewPager.getCurrentItem();
		// No current page means there is nothing to act on, so the base class handles the item.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
			if (wallpaperSupported) {
				// The wallpaper path writes a copy to external storage, so it runs only after the
				// write permission check.
				ensureStoragePermission();
			}
			return true;
		// Group 2 is consumed without any action; no item in that group is added in
		// onCreateContextMenu.
		case 2:
			return true;
		case 3:
			if (shareEnabled) {
				final Intent intent = createShareIntent(position);
				// createShareIntent returns null when the page has no photo file, so nothing is
				// started in that case.
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			// Inflated items for disabled features are removed rather than hidden, so they never
			// appear.
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperSupported) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
			// The share item is added in code instead of the menu resource and always shown in the
			// toolbar with the share icon.
			MenuItem menuItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.captions:
			// Flips the shared flag first so both the current page and any later created page use
			// the new state.
			captionsVisible = !captionsVisible;
			final int position = viewPager.getCurrentItem();
			// The current page animates its change; setPageCaptionState instantiates it if needed.
			setPageCaptionState(position, captionsVisible, true);
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				Fragment cachedFragment = null;
				// Pages whose weak reference is missing or already collected are skipped; they
				// pick up captionsVisible when getItem creates them again.
				final WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
				if (fragmentRef != null) {
					cachedFragment = fragmentRef.get();
				}
				final PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
				// Update all other captions without animation.
				if (i != position && fragment != null) {
					fragment.setCaptionVisible(captionsVisible, false);
				}
			}
			return true;
		case R.id.set_as_wallpaper:
			ensureStoragePermission();
			return true;
		case R.id.share:
			// Shares whichever page is showing when the toolbar item is pressed.
			final int currentPosition = viewPager.getCurrentItem();
			final Intent intent = createShareIntent(currentPosition);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Only code 2, the one ensureStoragePermission uses, is handled here; every other code
		// goes to the base class.
		if (requestCode != 2) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// An empty result array, as on a cancelled request, or a denial ends without setting
		// anything.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			final int currentPosition = viewPager.getCurrentItem();
			setAsWallpaper(currentPosition);
		}
	}

	/**
	 * Has three outcomes: with the permission already held the wallpaper is set at once; otherwise
	 * a rationale dialog is shown first when the platform asks for one; else the permission is
	 * requested directly, and the result returns through onRequestPermissionsResult.
	 */
	private void ensureStoragePermission() {
		permissionRequestCode = 2;
		final int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				// Only the positive button triggers the request; cancel just closes the dialog.
				final OnClickListener alertDialogListener = new OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Gallery175884.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							break;
						}
					}
				};
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton(android.R.string.ok, alertDialogListener).setNegativeButton(android.R.string.cancel, alertDialogListener);
				final AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
			}
		} else {
			final int currentPosition = viewPager.getCurrentItem();
			setAsWallpaper(currentPosition);
		}
	}

	/**
	 * Builds an ACTION_SEND for image/jpeg whose stream is a content URI made of the provider
	 * authority plus the asset path, so for file "a.jpg" the URI ends in
	 * "Gallery175884/gallery_736323_498785_175884/a.jpg"; it is wrapped in a chooser, or null when
	 * the page has no photo.
	 */
	private Intent createShareIntent(int position) {
		Intent intent = null;
		if (shareEnabled) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			final String photoPath = getPhotoPath(position);
			if (photoPath != "") {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + photoPath));
			} else {
				intent = null;
			}
		}
		if (intent != null) {
			return Intent.createChooser(intent, getString(R.string.share_using));
		}
		return null;
	}

	/**
	 * Returns the asset-relative path for a page, or an empty string when the position is outside
	 * the files array or its entry is empty; callers use that empty string as the no-photo case.
	 */
	private String getPhotoPath(int position) {
		final Resources resources = getResources();
		final String[] photoFiles = resources.getStringArray(R.array.Gallery175884_photo_files);
		if (position >= 0 && position < photoFiles.length) {
			final String photoFile = photoFiles[position];
			if (!"".equals(photoFile)) {
				return "Gallery175884/gallery_736323_498785_175884/" + photoFile;
			}
		}
		return "";
	}

	/**
	 * The range check lets onPageScrolled pass position + 1 on the last page harmlessly;
	 * instantiateItem returns the existing fragment or creates one and records its weak reference.
	 */
	private void setPageCaptionState(int position, boolean captionsVisible, boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			final PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
			if (fragment != null) {
				fragment.setCaptionVisible(captionsVisible, animate);
			}
		}
	}

	/**
	 * Chooses between a direct set from the asset and a copy-then-chooser flow, and does nothing
	 * when wallpaper is unsupported or the page has no photo.
	 */
	private void setAsWallpaper(int position) {
		if (!wallpaperSupported) {
			return;
		}

		// On old platforms the wallpaper may be set directly from the asset.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
			final String relativePhotoPath = getPhotoPath(position);
			if (relativePhotoPath != "") {
				try {
					wallpaperPending = true;
					final InputStream photoStream = getResources().getAssets().open(relativePhotoPath);
					try {
						WallpaperManager.getInstance(this).setStream(photoStream);
					} finally {
						photoStream.close();
					}
					getActivityTitleForAnalytics();
				} catch (final IOException ex) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}

		if (wallpaperSupported) {
			final String relativePhotoPath = getPhotoPath(position);
			if (relativePhotoPath != "") {
				// The copy is named with the "wallpaper" prefix and a unique suffix, and its
				// MediaStore row is then looked up by absolute path.
				final Uri copiedPhotoUri = copyPhotoToGallery(position, wallpaperSupported);
				final File file = new File(copiedPhotoUri.getPath());
				final Uri photoUri;
				final String absolutePath = file.getAbsolutePath();
				// Selects the _ID of the image whose DATA column equals the copied file's absolute
				// path.
				final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ", new String[] { absolutePath }, null);
				if (cursor != null && cursor.moveToFirst()) {
					final int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
					final Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					// Builds the content URI from the row id, so id 42 gives the external images
					// URI followed by "/42".
					photoUri = Uri.withAppendedPath(baseUri, "" + imageId);
				} else {
					// When the file is not indexed yet, a row is inserted directly; if the copy
					// failed and the file was deleted, photoUri stays null and nothing is
					// launched.
					if (file.exists()) {
						final ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, absolutePath);
						photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					} else {
						photoUri = null;
					}
				}
				if (cursor != null) {
					cursor.close();
				}
				if (photoUri != null) {
					// ACTION_ATTACH_DATA lets the user pick any app that accepts an image, and the
					// grant flags let that app open the URI.
					final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(photoUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					final Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					// NEW_TASK is added to the chooser intent itself, so the picked app starts in
					// its own task.
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					try {
						startActivity(chooser);
					} catch (final ActivityNotFoundException e) {
						// With no activity for the chooser, a WallpaperSupport fallback is
						// preferred; otherwise the asset is streamed directly as in the older
						// path, and a NullPointerException there is swallowed.
						if (WallpaperSupport.hasFallback()) {
							WallpaperSupport.showFallback(Gallery175884.this);
						} else {
							try {
								if (relativePhotoPath != "") {
									wallpaperPending = true;
									final AssetManager assets = getResources().getAssets();
									final InputStream photoStream = assets.open(relativePhotoPath);
									final WallpaperManager wallpaperManager = WallpaperManager.getInstance(Gallery175884.this);
									try {
										wallpaperManager.setStream(photoStream);
									} finally {
										photoStream.close();
									}
									getActivityTitleForAnalytics();
								}
							} catch (final IOException ex) {
								wallpaperPending = false;
								Toast.makeText(Gallery175884.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							} catch (final NullPointerException ex) {
								// ignored
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Copies through an 8192-byte buffer (0x2000) until read returns -1; IOExceptions are logged
	 * and rethrown so copyPhotoToGallery can delete the partial file, and the input stream is
	 * closed before the output stream.
	 */
	private static void copyAssetToFile(final AssetFileDescriptor fileDescriptor, final File imageFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			final byte[] buffer = new byte[0x2000];
			is = new BufferedInputStream(fileDescriptor.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(imageFile));
			int read;
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
		} catch (final IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (final IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	private static String buildUniqueFileUri(final String baseFolderPath, final String photoFileName, final String photoFileExt) {
		File file;
		int counter = 0;
		String fileName = photoFileName + photoFileExt;
		file = new File(baseFolderPath, fileName);
		while (file.exists()) {
			counter++;
			fileName = photoFileName + counter + photoFileExt;
			file = new File(baseFolderPath, fileName);
		}
		return "file://" + baseFolderPath + File.separator + fileName;
	}

	/**
	 * Copies the page's asset into a fixed subfolder of the public Pictures directory and returns
	 * the new file URI, or null when the page has no photo.
	 */
	private Uri copyPhotoToGallery(final int position, final boolean useWallpaperPrefix) {
		final String relativePhotoPath = getPhotoPath(position);
		if (relativePhotoPath != "") {
			final Uri photoFileUri = Uri.parse(relativePhotoPath);
			if (photoFileUri != null) {
				final Uri photoUri;
				final String assetFileName = photoFileUri.getLastPathSegment();
				final String fileExt = extensionOf(assetFileName);
				final String photoFileExt;
				final String photoFileName;
				// The wallpaper prefix names the copy "wallpaper" plus the asset's extension;
				// otherwise the asset name and extension are used, and a missing name falls back
				// to ".jpg".
				if (useWallpaperPrefix) {
					if (assetFileName != null && !"".equals(assetFileName)) {
						photoFileName = "wallpaper";
						photoFileExt = extensionOf(assetFileName);
					} else {
						photoFileName = "wallpaper";
						photoFileExt = ".jpg";
					}
				} else {
					if (assetFileName != null && !"".equals(assetFileName)) {
						photoFileName = assetFileName;
						photoFileExt = fileExt;
					} else {
						photoFileName = "image";
						photoFileExt = ".jpg";
					}
				}
				File directory = null;
				// From Froyo on, the platform's public Pictures directory is used; older versions
				// build the same Pictures path under external storage by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
				} else {
					directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
				}
				if (!directory.exists()) {
					// Creates the whole folder chain so the copy below has a parent directory.
					directory.mkdirs();
				}
				final String baseFolderPath = directory.getAbsolutePath();
				String photoFileUriPath = null;
				if (baseFolderPath != null) {
					photoFileUriPath = buildUniqueFileUri(baseFolderPath, photoFileName, photoFileExt);
				}
				if (photoFileUriPath != null) {
					photoUri = Uri.parse(photoFileUriPath);
				} else {
					photoUri = null;
				}
				File file = null;
				if (photoUri != null) {
					file = new File(photoUri.getPath());
				}
				if (file != null) {
					try {
						final AssetFileDescriptor fileDescriptor = getResources().getAssets().openFd(relativePhotoPath);
						copyAssetToFile(fileDescriptor, file);
						// Asks the media scanner to index the new file; this is asynchronous,
						// which is why setAsWallpaper may still need to insert the row itself.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
					} catch (final IOException e) {
						e.printStackTrace();
						// The partial file is removed and the user told; photoUri is still
						// returned, but setAsWallpaper then finds no file and launches nothing
						// unless MediaStore already has a row for that path.
						file.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
				return photoUri;
			}
		}
		return null;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// no-op
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a swipe both visible pages, the current one and the one to its right, get the
		// current caption state without animation.
		setPageCaptionState(position, captionsVisible, false);
		setPageCaptionState(position + 1, captionsVisible, false);
	}

	/**
	 * Makes the newly selected page show the current caption state without animation.
	 */
	@Override
	public void onPageSelected(int position) {
		viewPager.e = null;
		setPageCaptionState(position, captionsVisible, false);
	}

	/**
	 * Reacts to every wallpaper change, but toasts only when this activity started a direct set,
	 * so changes made elsewhere pass silently.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * A state-saving pager adapter that also keeps a weak reference to each live fragment by
	 * position, so the caption toggle can reach them without keeping them alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Entries are cleared in destroyItem rather than removed, so a lookup can return a
		 * reference whose get() is null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final Fragment getItem(int position) {
			final Resources resources = getResources();
			if (resources != null) {
				final String[] photoFiles = resources.getStringArray(R.array.Gallery175884_photo_files);
				final String[] photoTitles = resources.getStringArray(R.array.Gallery175884_photo_titles);
				final String[] photoCaptions = resources.getStringArray(R.array.Gallery175884_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					return PhotoViewerFragment.newInstance("Gallery175884/gallery_736323_498785_175884/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, captionStore);
				}
			}
			return null;
		}

		@Override
		public final int getCount() {
			// Re-reads the resource array on each call; the page count equals the number of photo
			// file entries.
			return getResources().getStringArray(R.array.Gallery175884_photo_files).length;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			Object o = super.instantiateItem(container, position);
			if (o != null) {
				PhotoViewerFragment f = (PhotoViewerFragment) o;
				WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
				if (fragmentRef != null) {
					fragmentRef.clear();
				}
				fragmentRefs.put(position, new WeakReference<>(f));
			}
			return o;
		}
	}
}
