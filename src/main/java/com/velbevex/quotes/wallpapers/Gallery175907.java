/*
 * Shows a swipeable gallery of bundled asset images, one PhotoViewerFragment per entry in three
 * parallel string arrays of file names, titles and captions. The options menu and the context menu
 * act on the current page: they share it, set it as wallpaper, or toggle captions. Setting a
 * wallpaper runs ensureStoragePermission, then either a rationale dialog or the system request,
 * then onRequestPermissionsResult with code 2, and finally setWallpaperImage. setWallpaperImage
 * copies the asset through saveWallpaperFile, resolves a MediaStore URI and offers an attach-data
 * chooser, or writes the image directly with WallpaperManager. The wallpaperPending flag is shared
 * between the direct setter and a receiver registered in onCreate and unregistered in onDestroy.
 * Caption visibility lives in captionsVisible, is kept across recreation under "CaptionState", and
 * is pushed to the fragments that the adapter tracks by weak reference.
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

public class Gallery175907 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Assigned 2 in ensureStoragePermission and passed to requestPermissions;
	 * onRequestPermissionsResult matches the literal 2, so both must change together.
	 */
	private int permissionRequestCode;

	/**
	 * Sets the photo at position as wallpaper. On GINGERBREAD or newer, or when
	 * WallpaperSupport.useChooser() is true, it copies the asset to external storage, resolves a
	 * content URI for the copy and launches an ACTION_ATTACH_DATA chooser. Otherwise it streams
	 * the asset straight into WallpaperManager. Nothing happens when canSetWallpaper is false.
	 */
	private void setWallpaperImage (int position) {
		if (canSetWallpaper) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useChooser()) {
				// use Native Wallpaper Setter

				if (canSetWallpaper) {
					// getPhotoPath returns an empty string for an out-of-range position or a blank
					// array entry; the check below skips that case.
					String assetPath = getPhotoPath(position);
					if (assetPath != "") {
						Uri imageLocation = saveWallpaperFile(position, canSetWallpaper);

						Intent intent = null;
						File imageFile = new File(imageLocation.getPath());
						String absolutePath = imageFile.getAbsolutePath();
						Uri imageUri = null;

						// get MediaStore content URI for the image file path
						Cursor cursor = getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[]{MediaStore.Images.Media._ID},
								MediaStore.Images.Media.DATA + "=? ",
								new String[]{absolutePath}, null
						);

						// An existing MediaStore row for the same absolute path is reused: its _ID
						// is appended to the external images URI, so id 42 gives a content URI
						// ending in /42.
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							imageUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
						} else {
							// No row exists yet, so one holding only the file path is inserted;
							// the chooser then receives a content URI rather than a file path.
							if (imageFile.exists()) {
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.DATA, absolutePath);

								imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
						}
						// Closed on both branches, whether or not a row was found.
						if (cursor != null) {
							cursor.close();
						}

						if (imageUri != null) {
							intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(imageUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							// The grant flags let whichever app the user picks open the content
							// URI.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							getActivityTitleForAnalytics();

							// startActivity throws when no activity can handle the chooser; the
							// catch then tries WallpaperSupport's fallback and, without one, the
							// direct WallpaperManager write.
							try {
								startActivity(chooserIntent);
							} catch (ActivityNotFoundException ex) {
								// ActivityNotFoundException has to be handled because the user
								// may not actually have a wallpaper activity included on the device.
								if (WallpaperSupport.hasFallback()) {
									WallpaperSupport.showFallback(this);
								} else {
									// do deprecated way
									try {
										if (assetPath != "") {
											try {
												// Set before setStream because the receiver may fire
												// as soon as the wallpaper changes and must see the
												// flag; the catch clears it again.
												wallpaperPending = true;

												// The stream is closed in the finally block even
												// when setStream throws.
												InputStream inputStream = getResources().getAssets().open(assetPath);
												WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
												try {
													wallpaperManager.setStream(inputStream);
												} finally {
													inputStream.close();
												}

												getActivityTitleForAnalytics();

												// We have no way of telling whether the above worked, as
												// the displaying of the "wallpaper set successfully" message
												// is handled in WallpaperChangedReceiver.
											} catch (IOException ioe) {
												// the wallpaper could not be set, so clear the pending state
												wallpaperPending = false;

												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException npe) {
										// ignore it
									}
								}
							}
						}
					}
				}

			} else {
				// use deprecated way
				String assetPath = getPhotoPath(position);
				// Below GINGERBREAD, without a chooser, the asset is written directly. Success is
				// reported later by WallpaperChangedReceiver, failure by the toast below.
				if (assetPath != "") {
					try {
						wallpaperPending = true;

						InputStream inputStream = getResources().getAssets().open(assetPath);
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
						try {
							wallpaperManager.setStream(inputStream);
						} finally {
							inputStream.close();
						}

						getActivityTitleForAnalytics();

						// We have no way of telling whether the above worked, as
						// the displaying of the "wallpaper set successfully" message
						// is handled in WallpaperChangedReceiver.
					} catch (IOException ioe) {
						// the wallpaper could not be set, so clear the pending state
						wallpaperPending = false;

						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Listens for ACTION_WALLPAPER_CHANGED. It toasts only while wallpaperPending is set, so
	 * wallpaper changes this activity did not start stay silent. Clearing the flag gives one toast
	 * per pending set.
	 */
	private final class WallpaperChangedReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive (Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

				// reset the flag
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Both menu paths enter here. WRITE_EXTERNAL_STORAGE is needed before saveWallpaperFile writes
	 * to public storage. When the permission is already granted, the current page is set at once;
	 * otherwise the wallpaper is set only after a grant, in onRequestPermissionsResult.
	 */
	private void ensureStoragePermission () {
		// The request code must stay 2 to match the case in onRequestPermissionsResult.
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// This means: Permission has been denied once. We now need to show a Dialog with explanation as to why it is needed

				String message = getString(R.string.file_save_permission_request);
				// Only the positive button requests the permission. Cancel reaches the switch with
				// BUTTON_NEGATIVE, matches no case, and just dismisses, so no wallpaper is set.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick (DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery175907.this,new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
						}
					}
				};

				new AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.create()
					.show();
			} else {
				// This is the real request. The system dialog should be shown at this point.
				ActivityCompat.requestPermissions(this,new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
			}
		} else {
			// Uses the page showing now.
			setWallpaperImage(pager.getCurrentItem());
		}
	}

	@SuppressWarnings("deprecation")
	private Uri saveWallpaperFile (int currentIndex, boolean forWallpaper) {
		Uri ret = null;

		String assetPath = getPhotoPath(currentIndex);
		if (assetPath != "") {
			Uri currentPhoto = Uri.parse(assetPath);
			if (currentPhoto == null) return null;

			String photoName = currentPhoto.getLastPathSegment();
			String photoExt = extensionOf(photoName);

			String imgPrefix = photoName;
			String imgExtension = photoExt;

			// A wallpaper copy is named "wallpaper" plus the asset's extension, e.g.
			// "wallpaper.png". Names are numbered by buildUniqueFilePath, so an existing copy is
			// not overwritten.
			if (forWallpaper) {
				if (photoName != null && !"".equals(photoName)) {
					imgExtension = extensionOf(photoName);
					imgPrefix = "wallpaper";
				} else {
					// Without a usable file name the copy falls back to wallpaper.jpg.
					imgPrefix = "wallpaper";
					imgExtension = ".jpg";
				}
			} else {
				// Non-wallpaper copies keep the asset's own name, or become image.jpg when it has
				// none.
				if (photoName == null || "".equals(photoName)) {
					imgPrefix = "image";
					imgExtension = ".jpg";
				}
			}

			File wallpaperDirectory;
			// FROYO and newer ask for the public Pictures directory; older builds assemble the
			// equivalent path under the external storage root by hand.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				wallpaperDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
			} else {
				wallpaperDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
			}

			// Created on first use so that buildUniqueFilePath and the copy have a parent folder.
			if (!wallpaperDirectory.exists()) {
				wallpaperDirectory.mkdirs();
			}

			String wallpaperPath = wallpaperDirectory.getAbsolutePath();
			String fullFilePath = null;
			if (wallpaperPath != null) {
				fullFilePath = buildUniqueFilePath(wallpaperPath, imgPrefix, imgExtension);
			}

			Uri wallpaperFile = null;
			File f = null;

			if (fullFilePath != null) {
				wallpaperFile = Uri.parse(fullFilePath);
				if (wallpaperFile != null) {
					f = new File(wallpaperFile.getPath());
				}
			}

			if (f != null) {
				ret = wallpaperFile;

				try {
					AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(assetPath);

					copyStream(assetFileDescriptor, f);

					// Asks the media scanner to index the new file so it shows in MediaStore and
					// gallery apps.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, wallpaperFile));
				} catch (IOException ioe) {
					ioe.printStackTrace();
					// Removes the partly written copy.
					f.delete();
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}

		return ret;
	}

	private static String buildUniqueFilePath (String baseDirectory, String fileNameBase, String fileNameExt) {
		int i = 0;
		String currentName = fileNameBase + fileNameExt;
		File currentFile = new File(baseDirectory, currentName);

		while (currentFile.exists()) {
			i++;
			currentName = fileNameBase + Integer.toString(i) + fileNameExt;
			currentFile = new File(baseDirectory, currentName);
		}

		return "file://" + baseDirectory + File.separator + currentName;
	}

	/**
	 * Copies the asset through buffered streams in 8 KB chunks. Both streams are closed in
	 * finally, and IOExceptions are printed and rethrown to the caller.
	 */
	private static void copyStream (AssetFileDescriptor srcFd, File dstFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;

		try {
			byte[] buffer = new byte[8192]; // 8K buffer
			int bytesRead;
			in = new BufferedInputStream(srcFd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dstFile));

			// read returns -1 at end of stream; writing only bytesRead bytes keeps the last short
			// chunk from carrying stale buffer data.
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw(ioe);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw(ioe);
			}
		}
	}

	/**
	 * Builds an ACTION_SEND intent whose stream is a content URI under the app's asset provider
	 * authority followed by the asset path, wrapped in a chooser. Returns null when sharing is
	 * disabled or the position has no asset.
	 */
	private Intent createShareIntent (int currentIndex) {
		Intent intent = null;
		if (canShare) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			String assetPath = getPhotoPath(currentIndex);
			if (assetPath != "") {
				Uri assetUri = Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath);

				intent.putExtra(Intent.EXTRA_STREAM, assetUri);
			} else {
				intent = null;
			}
		}

		if (intent != null) {
			intent = Intent.createChooser(intent, getString(R.string.share_using));
		}

		return intent;
	}

	/**
	 * The bounds check lets callers pass neighbours such as i + 1 past the last page. The fragment
	 * is fetched through the adapter's instantiateItem, which also records it in the
	 * weak-reference map.
	 */
	private void refreshPageFragment (int position, boolean showCaption, boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment photoFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (photoFragment != null) {
				photoFragment.setCaptionVisible(showCaption, animate);
			}
		}
	}

	/**
	 * Builds an asset-relative path by prefixing the gallery folder to the array entry, so an
	 * entry "a.jpg" yields the folder plus "/a.jpg". An out-of-range position or a blank entry
	 * yields "".
	 */
	private String getPhotoPath (int position) {
		String ret = "";

		String[] photos = getResources().getStringArray(R.array.Gallery175907_photo_files);
		if (position >= 0 && position < photos.length) {
			if (!"".equals(photos[position])) {
				ret = "Gallery175907/gallery_736323_498785_175907/" + photos[position];
			}
		}

		return ret;
	}

	/**
	 * Code 2 is the storage request from ensureStoragePermission. A grant sets the current page as
	 * wallpaper; a denial, or a cancel with empty arrays, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaperImage(pager.getCurrentItem());
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Creates one page per photo-file entry. Titles and captions are read at the same index, so
	 * those arrays must be at least as long. The fragments map lets the activity reach live pages
	 * without keeping them alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

		public PhotoPagerAdapter (FragmentManager fm) {
			super(fm);
		}

		@Override
		public final Fragment getItem (int position) {
			Fragment ret = null;
			Resources res = getResources();
			if (res != null) {
				String[] arFiles = res.getStringArray(R.array.Gallery175907_photo_files);
				String[] arTitles = res.getStringArray(R.array.Gallery175907_photo_titles);
				String[] arCaptions = res.getStringArray(R.array.Gallery175907_photo_captions);

				if (arFiles != null && arTitles != null && arCaptions != null) {
					// Each page receives the captionsVisible value current at creation, so pages
					// built later follow the latest toggle.
					ret = PhotoViewerFragment.newInstance("Gallery175907/gallery_736323_498785_175907/" + arFiles[position], arTitles[position], arCaptions[position], captionsVisible, captionStore);
				}
			}

			return ret;
		}

		@Override
		public final int getCount () {
			// Re-read from resources on each call; the photo-file array alone decides the page
			// count.
			return getResources().getStringArray(R.array.Gallery175907_photo_files).length;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// After super returns the page's fragment, the map entry for this position is replaced
			// and the old reference is cleared first.
			Object obj = super.instantiateItem(container, position);
			if (obj != null) {
				PhotoViewerFragment f = (PhotoViewerFragment) obj;

				// do a little bit of cleanup here
				WeakReference<Fragment> weakRef = fragments.get(position);
				if (weakRef != null) weakRef.clear(); // cleared in destroyItem(), but calling it again won't hurt

				fragments.put(position, new WeakReference<>(f));
			}

			return obj;
		}

		@Override
		public final void destroyItem (ViewGroup container, int position, Object obj) {
			super.destroyItem(container, position, obj);

			WeakReference<Fragment> weakRef = fragments.get(position);
			// The reference is cleared but its key stays, so the map holds at most one entry per
			// page index.
			if (weakRef != null) weakRef.clear(); // replacement in instantiateItem() should be for the same position
		}
	}
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
	/**
	 * True from the start of a direct WallpaperManager write until the receiver reports the change
	 * or an IOException occurs; the chooser path does not set it.
	 */
	private boolean wallpaperPending;
	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private boolean captionsVisible;
	private CaptionStore captionStore;
	/**
	 * Initial caption visibility; when false, onCreateOptionsMenu removes the captions item.
	 */
	private boolean defaultCaptionState = true;
	private boolean canSetWallpaper;
	private boolean canShare;
	/**
	 * With this false, onCreate never reads the index_position extra.
	 */
	private boolean useIntentIndex = false;

	// For Box pager views
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	int selectedIndex = -1;
	// end for Box pager views

	public Gallery175907 () {
		// Decided once per instance from DeviceCapabilities; it gates the menu items and
		// setWallpaperImage.
		canSetWallpaper = !DeviceCapabilities.isWallpaperDisabled();
		canShare = true;
		wallpaperPending = false;
		captionsVisible = defaultCaptionState;
		captionStore = null;
	}

	@Override
	protected void onStart () {
		super.onStart();
	}

	@Override
	protected void onStop () {
		super.onStop();
	}

	@Override
	protected void onPause () {
		super.onPause();
	}

	@Override
	protected void onResume () {
		super.onResume();
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery175907_activity_title);

		// A missing key defaults to true; a fresh start uses defaultCaptionState.
		captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : defaultCaptionState;

		// get our singleton instance reference
		captionStore = CaptionStore.getInstance(this);

		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangedReceiver, filter);

		// For use with Pager views
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);
		// 16 dp converted to pixels for the current density; at density 2.0 that is 32 px between
		// pages.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		// Page changes drive caption refreshes in onPageScrolled and onPageSelected.
		pager.setOnPageChangeListener(this);

		if (useIntentIndex) {
			Bundle extras = getIntent().getExtras();
			int selectedIndex = -1;

			if (extras != null) {
				selectedIndex = extras.getInt("index_position", -1);
			}

			if (selectedIndex != -1) {
				pager.setCurrentItem(selectedIndex, false);
			}
		}
		// end for pager views

		// Find banner ad placeholder
		LinearLayout contentAdPlaceholder = (LinearLayout) findViewById(R.id.contentAdLayout);

		// Load ad for this box
		AdLoader.loadAd(this, contentAdPlaceholder, AdPlacements.CONTENT);
	}

	@Override
	protected void setContentView () {
		setContentView(R.layout.photo_main);
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy () {
		super.onDestroy();

		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	protected int getDetailOverridesResId () {
		int ret = super.getDetailOverridesResId();

		// Pins the detail style: each unpinned variant maps to its pinned counterpart, and any
		// other style passes through unchanged.
		if (ret == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			ret = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (ret == R.style.DetailOverrides_UnpinnedNoImage) {
			ret  = R.style.DetailOverrides_PinnedNoImage;
		}

		return ret;
	}

	@Override
	protected String getActivityTitleForAnalytics () {
		return getString(R.string.Gallery175907_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics () {
		return "Photo";
	}

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	@Override
	protected boolean isDetailActivity () {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray () {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable () {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			if (!defaultCaptionState) {
				menu.removeItem(R.id.captions);
			}

			if (!canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		// Share is added in code rather than inflated, and always shows as an action with its
		// icon.
		if (canShare) {
			MenuItem itemShare = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (itemShare != null) {
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemShare != null) {
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case R.id.share:

				// share this photo
				startActivity(createShareIntent(pager.getCurrentItem()));

				return true;
			case R.id.set_as_wallpaper:

				// set this photo as wallpaper
				ensureStoragePermission();

				return true;
			case R.id.captions:

				// toggle caption visibility
				captionsVisible = !captionsVisible;
				// The current page is refreshed with animation; the other tracked pages change
				// without it. Pages not yet created pick up the new state in getItem.
				int currentIndex = pager.getCurrentItem();

				// refreshing current page
				refreshPageFragment(currentIndex, captionsVisible, true);

				// refreshing all other pages
				int count = pagerAdapter.getCount();
				for (int i = 0; i < count; ++i) {
					// Guards both a missing map entry and a fragment already collected.
					Fragment f = pagerAdapter.fragments.get(i) != null ? pagerAdapter.fragments.get(i).get() : null;
					PhotoViewerFragment photoFragment = (PhotoViewerFragment) f;
					if (i != currentIndex && photoFragment != null) {
						photoFragment.setCaptionVisible(captionsVisible, false);
					}
				}

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	// page scrolled
	@Override
	public final void onPageScrolled(int i, float v, int px) {
		// During a swipe pages i and i + 1 are both visible, so both are refreshed;
		// refreshPageFragment ignores an index past the last page.
		refreshPageFragment(i, captionsVisible, false);
		refreshPageFragment(i + 1, captionsVisible, false);
	}

	// page selected
	@Override
	public final void onPageSelected(int i) {
		pager.e = null;
		refreshPageFragment(i, captionsVisible, false);
	}

	// scroll state changed
	@Override
	public final void onPageScrollStateChanged(int i) {
	}

	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad();

		// Find banner ad placeholder
		LinearLayout contentAdPlaceholder = (LinearLayout) findViewById(R.id.contentAdLayout);

		// Load ad for this box
		AdLoader.loadAd(this, contentAdPlaceholder, AdPlacements.CONTENT);
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo extra) {
		super.onCreateContextMenu(menu, v, extra);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (canSetWallpaper) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (canShare) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int currentIndex = pager.getCurrentItem();

		// Guards an index of -1 by handing the item to the superclass.
		if (currentIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:

				// Set As Wallpaper
				if (canSetWallpaper) {
					ensureStoragePermission();
				}

				return true;
			// Consumed without action; this class adds no item to group 2.
			case 2:

				return true;
			case 3:

				// Share...
				if (canShare) {
					Intent intent = createShareIntent(currentIndex);

					// Null when sharing is off or the page has no asset path.
					if (intent != null) {
						startActivity(intent);
					}
				}

				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
}
