/*
 * Shows the photos bundled as assets in a swipeable pager and lets the user toggle captions, share
 * the current photo or set it as wallpaper. Each page's file name, title and caption come from
 * three parallel string arrays. The adapter builds one PhotoViewerFragment per position and keeps
 * weak references to live pages so a caption toggle reaches pages that already exist. Wallpaper
 * requests pass through a storage-permission check, then applyWallpaper either streams the asset
 * into WallpaperManager or exports it to the public pictures folder and opens an attach-data
 * chooser. A wallpaper-changed receiver, registered in onCreate and unregistered in onDestroy,
 * reports success only while wallpaperPending is set.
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
import android.support.v4.view.ViewPager;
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

public class Gallery126815_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static and shared by every instance of this activity; only isParentReachable uses it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	// Configuration constants
	private final int RequestPermissionMenuSelect = 2;
	/**
	 * Set to RequestPermissionMenuSelect in ensureStoragePermission before the rationale dialog is
	 * built, because the dialog's OK listener reads this field when it issues the permission
	 * request.
	 */
	private int permissionRequestCode;

	// Helpers for configuration flags
	private boolean restorePosition = true;
	/**
	 * False when DeviceCapabilities reports wallpapers disabled; this removes the wallpaper
	 * options item, skips the context menu entry and makes applyWallpaper return at once.
	 */
	private boolean wallpaperEnabled = DeviceCapabilities.isWallpaperDisabled()? false : true;
	private boolean shareEnabled = true;
	/**
	 * With this false, onCreateOptionsMenu removes the captions item, and captions start hidden
	 * when there is no saved state.
	 */
	private boolean captionsAvailable = false;

	/**
	 * Broadcast receiver that reports wallpaper change result
	 */
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperResultReceiver();
	/**
	 * Raised just before an asset is streamed into WallpaperManager so the next wallpaper-changed
	 * broadcast shows the success toast; the receiver and the failure paths clear it.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Replaced in onCreate and onRestoreInstanceState from the "CaptionState" saved-state key,
	 * which defaults to true when the key is absent.
	 */
	private boolean captionsVisible = captionsAvailable;
	int selectedIndex = -1;

	/**
	 * Assigned in onCreate before the adapter exists, so every page built by getItem receives the
	 * same store.
	 */
	private CaptionStore captionStore = null;

	/**
	 * Pager and its adapter
	 */
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;

	/**
	 * Supplies one PhotoViewerFragment per entry of the photo files array and records each
	 * instantiated page in a position-keyed map of weak references.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Remember still existing fragments
		 */
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

		/**
		 * Constructor for the pager adapter
		 */
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Re-reads the resource array on every call; the titles and captions arrays are indexed by
		 * the same position in getItem, so they must be at least as long.
		 */
		@Override
		public int getCount() {
			Resources res = getResources();
			String[] photoFiles = res.getStringArray(R.array.Gallery126815_photo_files);

			// The total number of pages
			return photoFiles.length;
		}

		@Override
		public Fragment getItem(int position) {
			Resources res = getResources();
			if(res == null)
				return null;

			// All three arrays are read by the same index, so entry k of each describes page k.
			String[] photoFiles = res.getStringArray(R.array.Gallery126815_photo_files);
			String[] photoTitles = res.getStringArray(R.array.Gallery126815_photo_titles);
			String[] photoCaptions = res.getStringArray(R.array.Gallery126815_photo_captions);

			// Extract filename and title
			if(photoFiles == null || photoTitles == null || photoCaptions == null)
				return null;

			// This prefix must match the one in getPhotoPath, because sharing and wallpaper
			// resolve the same page through getPhotoPath. For a files entry "a.jpg" the asset path
			// is the prefix followed by "a.jpg".
			String filePath = "Gallery126815/gallery_736323_498785_126815/" + photoFiles[position];
			String title = photoTitles[position];
			String caption = photoCaptions[position];

			// The page captures captionsVisible as it is when created, so pages built after a
			// toggle start in the current state.
			return PhotoViewerFragment.newInstance(filePath, title, caption, captionsVisible, captionStore);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment the FragmentManager still holds for this
			// position, or calls getItem to build one; setCaptionsForPage relies on this to reach
			// a page.
			Object object = super.instantiateItem(container, position);
			if(object != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) object;

				// Remove if exists
				WeakReference<Fragment> weak = fragments.get(position);
				// The map keeps one entry per position, so the old reference is cleared before
				// being replaced.
				if(weak != null) fragments.get(position).clear();

				// Add new
				weak = new WeakReference<>(fragment);
				fragments.put(position, weak);
			}
			return object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// Remove from reference map
			WeakReference<Fragment> weak = fragments.get(position);
			// The entry stays in the map with a cleared reference; onOptionsItemSelected sees
			// get() return null and skips that position.
			if(weak != null) weak.clear();
		}
	}

	// Overrides

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Update captions visibility for left and right pages when scrolling
		setCaptionsForPage(position, captionsVisible, false);
		// During a swipe, position is the left page and position + 1 the page coming in. On the
		// last page, position + 1 equals getCount and setCaptionsForPage ignores it.
		setCaptionsForPage(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		pager.e = null;
		// Re-applies the current caption state to the newly selected page without forcing it.
		setCaptionsForPage(position, captionsVisible, false);
	}

	// Overridden methods

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery126815_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		int overridesResId = super.getDetailOverridesResId();

		// Unpinned detail styles are swapped for their pinned counterparts; any other style id is
		// returned unchanged.
		if(overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if(overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		}

		return overridesResId;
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

	// Overrides

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery126815_activity_title);

		// Get captions preference
		captionsVisible = (savedInstanceState != null)? savedInstanceState.getBoolean("CaptionState", true) : captionsAvailable;

		// Register for wallpaper changes
		captionStore = CaptionStore.getInstance(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Must stay paired with the unregisterReceiver call in onDestroy; unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		this.registerReceiver(wallpaperChangeReceiver, filter);

		// Initialize ViewPager
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		// The cast needs the pager view in the photo_main layout, set in setContentView, to be a
		// PhotoViewPager.
		pager = (PhotoViewPager)findViewById(R.id.pager);
		// Converts 16 dp to pixels for the gap between pages; at a display density of 2.0 this
		// gives 32 px.
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		pager.setPageMargin(margin);
		// The adapter is attached before the listener and before setCurrentItem, so the start
		// position is checked against a real page count.
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		// Position to restore from extra
		if(restorePosition) {
			int startPosition = -1;

			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				// The "index_position" extra selects the opening page; -1 marks it absent and
				// leaves the pager on page 0. The false argument jumps there without animation.
				startPosition = extras.getInt("index_position", - 1);
			}

			if(startPosition != -1) {
				pager.setCurrentItem(startPosition, false);
			}
		}

		// Loading ads.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this call into the same contentAdLayout container.
		AdLoader.loadAd(this, adLayout, AdPlacements.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		// Items are distinguished by group id (1 wallpaper, 3 share), since every item id is 0;
		// onContextItemSelected switches on the group.
		if(wallpaperEnabled)
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);

		if(shareEnabled)
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu this is adding items to action bar if present
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if(menu != null) {
			// Drops menu items for features this screen has turned off.
			if(!captionsAvailable) menu.removeItem(R.id.captions);
			if(!wallpaperEnabled) menu.removeItem(R.id.set_as_wallpaper);
		}

		if(shareEnabled) {
			// Added in code under R.id.share so the R.id.share case in onOptionsItemSelected
			// handles it.
			MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();

		// Loading delayed ad if not yet done.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdPlacements.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.wallpaperChangeReceiver);
	}

	/**
	 * Handle native options menu actions
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions:
				// Make captions (in)visible
				captionsVisible ^= true;

				// Refresh all existing and future pages
				int pagePosition = pager.getCurrentItem();
				// The current page is forced to the new state; the loop below updates other live
				// pages without forcing.
				setCaptionsForPage(pagePosition, captionsVisible, true);

				// Apply to the other loaded pages
				for (int k = 0; k < pagerAdapter.getCount(); k++) {
					Fragment fragment = null;
					// Positions never instantiated have no entry; those pages pick up
					// captionsVisible when getItem builds them.
					WeakReference<Fragment> weak = pagerAdapter.fragments.get(k);
					if (weak != null) fragment = weak.get();
					PhotoViewerFragment page = (PhotoViewerFragment) fragment;
					if (k == pagePosition || page == null) continue;
					page.setCaptionVisible(captionsVisible, false);
				}
				return true;

			case R.id.share:
				Intent shareIntent = createShareIntent(this.pager.getCurrentItem());
				startActivity(shareIntent);
				return true;

			// Wallpaper support
			case R.id.set_as_wallpaper:
				// Setting a wallpaper always goes through the storage-permission check first,
				// because the export writes to external storage.
				ensureStoragePermission();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pagePosition = pager.getCurrentItem(); if(pagePosition == -1) return super.onContextItemSelected(item);
		// Group ids come from onCreateContextMenu; groups 1 to 3 are consumed here and any other
		// group goes to the superclass.
		switch(item.getGroupId()) {
			case 1:
				// Wallpaper support
				if(wallpaperEnabled)
					ensureStoragePermission();
				break;

			case 2:
				break;

			case 3:
				if(shareEnabled) {
					Intent shareIntent = createShareIntent(pagePosition);
					if(shareIntent != null) startActivity(shareIntent);
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return (true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the wallpaper request code is handled here; every other code goes to the
		// superclass.
		if(requestCode != RequestPermissionMenuSelect) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty result array, as on an interrupted request, or a denial does nothing; a grant
		// resumes the wallpaper flow for the page now shown.
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			applyWallpaper(pager.getCurrentItem());
		}
	}

	// Restore page state
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			// Runs after onStart and re-reads the same key that onCreate read.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	// Save page state
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(outState != null) {
			// Written under "CaptionState", the key read back in onCreate and
			// onRestoreInstanceState.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
	}

	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// The layout must provide the pager and contentAdLayout views that onCreate looks up.
		setContentView(R.layout.photo_main);
	}

	// Wallpaper support
	private void applyWallpaper(int pagePosition) {
		// Do not continue if not enabled
		if(!wallpaperEnabled)
			return;

		// Older platforms set the wallpaper directly from the asset
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
			// Before Gingerbread, and when WallpaperSupport does not ask for a chooser, the asset
			// stream is handed straight to WallpaperManager. An empty path skips the attempt.
			String photoPath = getPhotoPath(pagePosition);
			if (photoPath != "") {
				InputStream is = null;
				try {
					// Set before setStream so the resulting wallpaper-changed broadcast shows the
					// success toast; cleared again if opening or applying the stream fails.
					wallpaperPending = true;

					// Apply asset stream as wallpaper
					is = getResources().getAssets().open(photoPath);
					WallpaperManager wpm = WallpaperManager.getInstance(this);
					wpm.setStream(is);

					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				} finally {
					// Closed in finally so the asset stream is released on both success and
					// failure.
					if (is != null) try { is.close(); } catch (IOException ignored) { }
				}
			}
			return;
		}

		// Ensure enabled
		if(!wallpaperEnabled)
			return;

		String photoPath = getPhotoPath(pagePosition);
		if (photoPath != "") {
			// Export the photo to external storage
			Uri photoUri = exportPhoto(pagePosition, wallpaperEnabled);
			if (photoUri == null) {
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				return;
			}
			File photoFile = new File(photoUri.getPath());
			String filePath = photoFile.getAbsolutePath();

			// Look up the exported file in the media store
			Cursor cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media._ID},
					MediaStore.Images.Media.DATA + "=? ",
					new String[]{filePath}, null);

			// Becomes either the URI of an existing media store row for this file or the URI of a
			// newly inserted row.
			Uri contentUri = null;
			if (cursor != null && cursor.moveToFirst()) {
				// The row id is appended to the images collection URI; an id of 42 gives the
				// collection URI followed by "/42".
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			} else if (photoFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			// Closed in both branches, including when no matching row was found.
			if (cursor != null) cursor.close();

			if (contentUri != null) {
				// ACTION_ATTACH_DATA lets the user pick an app that uses the image, such as a
				// wallpaper setter; the grant flags let that app open the content URI.
				Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

				intent.setDataAndType(contentUri, "image/*");
				intent.putExtra("mimeType", "image/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				getActivityTitleForAnalytics();
				try {
					// With no activity able to take the chooser, WallpaperSupport's fallback is
					// shown if one exists; otherwise the asset is streamed into WallpaperManager
					// as on older platforms.
					startActivity(chooser);
				} catch (ActivityNotFoundException noActivity) {
					if (WallpaperSupport.hasFallback()) {
						WallpaperSupport.showFallback(this);
					} else {
						try {
							if (photoPath != "") {
								InputStream is = null;
								try {
									wallpaperPending = true;

									is = getResources().getAssets().open(photoPath);

									// Apply asset stream as wallpaper
									WallpaperManager wpm = WallpaperManager.getInstance(this);
									wpm.setStream(is);

									getActivityTitleForAnalytics();
								} catch (IOException e) {
									wallpaperPending = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								} finally {
									if (is != null) try { is.close(); } catch (IOException ignored) { }
								}
							}
						} catch (NullPointerException np) {
							// Nothing more can be done
						}
					}
				}
			}
		}
	}

	private final class WallpaperResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any wallpaper change clears the flag, but the toast appears only when this activity
			// started the change.
			if (Gallery126815_Content.this.wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				Gallery126815_Content.this.wallpaperPending = false;
			}
		}
	}

	/**
	 * Requests storage permission if needed, otherwise applies the current page as wallpaper
	 */
	private void ensureStoragePermission() {
		permissionRequestCode = RequestPermissionMenuSelect;
		// Granted: apply at once. Not granted: show a rationale dialog when the platform asks for
		// one, otherwise request directly. The answer arrives in onRequestPermissionsResult, which
		// applies the wallpaper.
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again
				final String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field set above, so the result carries the code that
								// onRequestPermissionsResult handles.
								ActivityCompat.requestPermissions(Gallery126815_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// Cancelling ends the flow; no request is made.
								break;
						}
					}
				};
				android.support.v7.app.AlertDialog permissionRationale = new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener).create();
				permissionRationale.show();
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RequestPermissionMenuSelect);
		} else {
			applyWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Sets caption visibility on the page at the given position, if it is in range.
	 * @param pagePosition The index of page
	 * @param makeVisible New visibility for the captions
	 * @param forceVisibility Passed on to the page
	 */
	private void setCaptionsForPage(int pagePosition, boolean makeVisible, boolean forceVisibility) {
		// Out of range, do not process
		if(pagePosition < 0 || pagePosition >= pagerAdapter.getCount())
			return;

		// Get new or existing fragment
		PhotoViewerFragment page = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, pagePosition);
		// instantiateItem returns the live page or builds one through getItem, which also
		// refreshes the adapter's weak-reference map.
		if(page != null) {
			// Update page
			page.setCaptionVisible(makeVisible, forceVisibility);
		}
	}

	// Helpers
	private static void copyAsset(AssetFileDescriptor asset, File file) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			// Copies in 8192-byte chunks until read returns -1; only readCount bytes are written
			// because the last chunk may be partial, so a 20000-byte asset is written as 8192,
			// 8192 and 3616.
			byte[] buffer = new byte[8192];
			in = new BufferedInputStream(asset.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(file));
			while(true) {
				int readCount = in.read(buffer);
				if(readCount == -1)
					break;

				out.write(buffer, 0, readCount);
			}
		} catch(IOException e) {
			e.printStackTrace();
			// Rethrown so exportPhoto can delete the partial file and report failure.
			throw e;
		}
		finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch(IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Copies the photo asset to the public pictures folder under a unique file name
	 */
	private Uri exportPhoto(int pagePosition, boolean isWallpaper) {
		// Requires storage permission
		Uri contentUri = null;
		String photoPath = getPhotoPath(pagePosition);
		if(photoPath != "") {
			Uri uri = Uri.parse(photoPath);
			if(uri != null) {
				// Extract filename, maintain filename by default
				String displayName = uri.getLastPathSegment();
				String ext = extensionOf(displayName);
				// A wallpaper export is always named "wallpaper" and keeps the extension taken
				// from the source name; without a source name it becomes "wallpaper" with ".jpg".
				if(isWallpaper) {
					if(displayName != null && ! "".equals(displayName)) {
						ext = extensionOf(displayName);
						displayName = "wallpaper";
					} else {
						displayName = "wallpaper";
						ext = ".jpg";
					}
				} else {
					// A plain export keeps the source file name; without one it falls back to
					// "image" with ".jpg".
					if(displayName != null && ! "".equals(displayName)) {
						// Uses same filename as source
					} else {
						displayName = "image";
						ext = ".jpg";
					}
				}

				File folder;
				// From Froyo on, the platform's public Pictures directory is used; older builds
				// assemble the same location by hand, with the same subfolder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Attitude Quotes Wallpapers");

				} else {
					folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
							+ File.separator + "Attitude Quotes Wallpapers");
				}

				if (!folder.exists()) {
					folder.mkdirs();
				}
				String sdCardPath = folder.getAbsolutePath();

				if (sdCardPath != null)
					sdCardPath = uniqueFileUrl(sdCardPath, displayName, ext);

				if (sdCardPath != null) {
					contentUri = Uri.parse(sdCardPath);
					if (contentUri != null) {
						File file = new File(contentUri.getPath());
						if (file != null) {
							try {
								AssetManager mngr = getResources().getAssets();

								// Extract and write image data to external storage as is
								AssetFileDescriptor afd = mngr.openFd(photoPath);
								copyAsset(afd, file);
								// Asks the media scanner to index the new file so it shows up in
								// the gallery.
								sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
							} catch (IOException e) {
								e.printStackTrace();
								// On any failure the partial file is deleted and null is returned,
								// which callers treat as a failed export.
								file.delete();
								contentUri = null;
							}
						}
					}
				}
			}
		}
		return contentUri;
	}

	/**
	 * Generate unique file name to avoid collision or overrides
	 */
	private static String uniqueFileUrl(final String path, final String baseName, final String ext) {
		String fileName = baseName + ext;
		File file = new File(path, fileName);
		int number = 0;

		while (file.exists()) {
			number++;
			fileName = baseName + number + ext;
			file = new File(path, fileName);
		}

		return "file://" + path + File.separator + fileName;
	}

	/**
	 * Method to generate the share intent
	 */
	private Intent createShareIntent(int position) {
		Intent shareIntent, chooserIntent = null;

		// Make sure enabled as it should be
		if(shareEnabled) {
			// Build share intent
			if(shareEnabled) {
				// Shares the asset through a content URI of the app's file asset provider, with
				// the asset path appended after the authority.
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");

				String filePath = getPhotoPath(position);
				if(filePath != "") {
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + filePath));
				} else {
					// No chooser is built when the page has no photo path.
					shareIntent = null;
				}
			} else {
				shareIntent = null;
			}

			if(shareIntent != null)
				chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
		}

		// Null when sharing is disabled or the page has no photo path; otherwise a chooser
		// wrapping the send intent.
		return chooserIntent;
	}

	/**
	 * Retrieve path for current bitmap position
	 */
	private String getPhotoPath(int position) {
		Resources res = getResources();
		String[] photoFiles = res.getStringArray(R.array.Gallery126815_photo_files);

		// Returns the prefixed asset path, or the empty string for a position outside the array or
		// a blank entry; callers check for the empty string before using the path.
		return (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position]))? "Gallery126815/gallery_736323_498785_126815/" + photoFiles[position] : "";
	}

}
