/*
 * Shows a swipeable gallery of photos bundled as app assets, each with a title and caption, and
 * lets the user set the current photo as wallpaper or share it. The pager adapter builds one
 * viewer fragment per position from three parallel string arrays and keeps weak references, so
 * that caption toggles can reach pages that are still alive. Setting a wallpaper first passes a
 * storage-permission check. It then copies the asset into the public Pictures folder, finds or
 * adds its MediaStore row and hands it to an "attach data" chooser, falling back to
 * WallpaperManager. A receiver registered in onCreate and unregistered in onDestroy shows a
 * success toast while a direct set is pending, and the caption flag is saved and restored under
 * "CaptionState".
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
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Gallery175881 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Handles the system wallpaper-changed broadcast by reading and clearing the activity's
	 * wallpaperPending flag, so the toast shows once per direct set and broadcasts arriving while
	 * nothing is pending are ignored.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	/**
	 * FragmentStatePagerAdapter may destroy and recreate page fragments, so fragmentRefs maps each
	 * position to a weak reference to its latest fragment; onOptionsItemSelected uses it to update
	 * live pages without keeping them from being collected.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Keyed by page position; after destroyItem an entry stays in the map but holds a cleared
		 * reference whose get() returns null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs;

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if(ref != null) {
				ref.clear();
			}
		}

		@Override
		public final int getCount() {
			// The page count is the length of the file array, and titles and captions are read at
			// the same index in getItem, so those arrays need at least as many entries.
			Resources res = getResources();
			return res.getStringArray(R.array.Gallery175881_photo_files).length;
		}

		@Override
		public final Fragment getItem(int position) {
			String[] photoFiles;
			String[] photoTitles;
			String[] photoCaptions;

			Resources res = getResources();
			if(res == null) {
				return null;
			}

			photoFiles = res.getStringArray(R.array.Gallery175881_photo_files);
			photoTitles = res.getStringArray(R.array.Gallery175881_photo_titles);
			photoCaptions = res.getStringArray(R.array.Gallery175881_photo_captions);

			// If any of the three arrays is missing, no fragment is built for the position.
			if((photoFiles == null) || (photoTitles == null) || (photoCaptions == null)) {
				return null;
			}

			// The asset path is the gallery folder prefix plus the file name, the same form
			// getPhotoPath builds; the current caption flag and the shared caption store are
			// passed so a new page starts in the current caption state.
			return PhotoViewerFragment.newInstance("Gallery175881/gallery_736323_498785_175881/" + photoFiles[position],
					photoTitles[position], photoCaptions[position],
					captionsShown, captionStore);
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// The base class returns the fragment already attached for this position, or calls
			// getItem to make one; either way the map entry is replaced so it points at the
			// instance the pager actually shows.
			PhotoViewerFragment photoFragment = (PhotoViewerFragment) super.instantiateItem(container, position);
			if(photoFragment != null) {
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if(ref != null) {
					ref.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(photoFragment));
			}
			return photoFragment;
		}

	}

	int lastPosition = -1;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable delegates to
	 * it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;

	/**
	 * Set to 2 before each permission request; onRequestPermissionsResult matches case 2 to resume
	 * setting the wallpaper.
	 */
	private int permissionRequestCode;

	/**
	 * While false, onCreate ignores any index_position extra in the launching intent and the pager
	 * opens at its default page.
	 */
	private boolean hasIndexExtra = false;
	/**
	 * Computed once when the activity is constructed; when false, the wallpaper menu items are not
	 * offered and setWallpaper returns at once.
	 */
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	// Receiver to be notified of wallpaper changes
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
	/**
	 * Set true just before a direct WallpaperManager set, cleared on an IOException or by the
	 * receiver after it shows the success toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Overwritten in onCreate from saved state when there is one, and flipped by the captions menu
	 * item.
	 */
	private boolean captionsShown = captionsEnabled;

	private CaptionStore captionStore = null;

	// Copies the photo asset into the public pictures folder and returns its file uri
	private Uri saveImageCopy(int position, boolean asWallpaper) {
		// An empty path means the position is out of range or its file entry is blank, and the
		// method then returns null.
		String photoPath = getPhotoPath(position);
		if (photoPath != "") {
			Uri assetUri = Uri.parse(photoPath);
			if (assetUri != null) {
				File file;
				String baseName;
				String lastPathSegment = assetUri.getLastPathSegment();
				String extension = extensionOf(lastPathSegment);
				// Wallpaper copies always use base name "wallpaper" with the suffix from
				// extensionOf; other copies keep the asset's whole last segment as base name and
				// append that suffix; an empty segment gives "image" plus ".jpg".
				if (asWallpaper) {
					if (lastPathSegment != null
							&& !"".equals(lastPathSegment)) {
						baseName = "wallpaper";
						lastPathSegment = extensionOf(lastPathSegment);
					} else {
						baseName = "wallpaper";
						lastPathSegment = ".jpg";
					}
				} else if (lastPathSegment == null
						|| "".equals(lastPathSegment)) {
					baseName = "image";
					lastPathSegment = ".jpg";
				} else {
					baseName = lastPathSegment;
					lastPathSegment = extension;
				}
				// From API 8 the platform's public Pictures directory is used; older builds
				// assemble the same location under the external storage root, both ending in the
				// same fixed app subfolder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { 
					file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
				} else {
					file = new File(Environment
						.getExternalStorageDirectory()
						+ File.separator
						+ "Pictures"
						+ File.separator
						+ "Attitude Quotes Wallpapers");
				}
				// The mkdirs result is not checked; if the folder cannot be made, opening the
				// output file in copyAsset throws and the catch below runs.
				if (!file.exists()) {
					file.mkdirs();
				}
				String absolutePath = file.getAbsolutePath();
				if (absolutePath != null) {
					absolutePath = uniqueFileUri(absolutePath, baseName,
							lastPathSegment);
				}
				Uri uri = null;
				if (absolutePath != null) {
					uri = Uri.parse(absolutePath);
				}
				file = null;
				if (uri != null) {
					file = new File(uri.getPath());
				}
				if (file == null) {
					return uri;
				}
				// The media scanner broadcast after the copy lets the media store index the new
				// file, which setWallpaper then looks up by its path.
				try {
					copyAsset(getResources().getAssets().openFd(photoPath), file);
					sendBroadcast(new Intent(
							"android.intent.action.MEDIA_SCANNER_SCAN_FILE",
							uri));
					return uri;
				} catch (IOException e) {
					e.printStackTrace();
					file.delete();
					if (asWallpaper) {
						Toast.makeText(this, R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
					return uri;
				}
			}
		}
		return null;
	}

	private static String uniqueFileUri(final String directoryPath, final String filePrefix, final String fileSuffix) {
		final String initialName = filePrefix + fileSuffix;
		final StringBuilder sb = new StringBuilder(initialName);
		File f = new File(directoryPath, sb.toString());
		int i = 0;
		while (f.exists()) {
			i++;
			sb.setLength(0);
			sb.append(filePrefix);
			sb.append(i);
			sb.append(fileSuffix);
			f = new File(directoryPath, sb.toString());
		}

		return "file://" + directoryPath + File.separator + sb.toString();
	}

	/**
	 * Three outcomes: permission already held sets the current page's wallpaper now; if a
	 * rationale should be shown, a dialog asks first and only OK requests the permission;
	 * otherwise the request is made directly, and a grant is handled in
	 * onRequestPermissionsResult.
	 */
	private void checkPermissionAndSetWallpaper() {
		permissionRequestCode = 2;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							//Yes button clicked
							ActivityCompat.requestPermissions(Gallery175881.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							//No button clicked
							break;
						}
					}
				};

				// show alert
				new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			}
		} else {
			// Permission has already been granted
			setWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * The range check keeps out-of-range positions away from the adapter, such as position + 1 on
	 * the last page during a scroll; instantiateItem returns the attached fragment or creates one,
	 * refreshing fragmentRefs on the way.
	 */
	private void applyCaptionState(int position, boolean shown, boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) pagerAdapter
					.instantiateItem(pager, position);
			if (photoViewerFragment != null) {
				photoViewerFragment.setCaptionVisible(shown, animate);
			}
		}
	}

	/**
	 * Copies in 8192-byte chunks until read returns -1; both streams are closed in finally, and a
	 * close failure is rethrown, which in Java replaces any exception already propagating from the
	 * copy.
	 */
	private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			byte[] buffer = new byte[8192];
			inputStream = new BufferedInputStream(
					assetFileDescriptor.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(file));
			while (true) {
				int read = inputStream.read(buffer);
				if (read == -1) {
					break;
				}
				outputStream.write(buffer, 0, read);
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
			} catch (IOException e2) {
				e2.printStackTrace();
				throw e2;
			}
		}
	}

	/**
	 * Returns null when sharing is off or the photo path is empty; otherwise a chooser around an
	 * ACTION_SEND of type image/jpeg whose stream is a content uri under the app's
	 * FileAssetProvider authority followed by the asset path.
	 */
	private Intent createShareIntent(int currentItem) {
		Intent intent = null;
		if(!shareEnabled) {
			return intent;
		}
		if (shareEnabled) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			String photoPath = getPhotoPath(currentItem);
			if (photoPath != "") {
				intent.putExtra("android.intent.extra.STREAM",
						Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/"
										+ photoPath));
			} else {
				intent = null;
			}
		}
		if (intent != null) {
			return Intent.createChooser(intent,
					getString(R.string.share_using));
		}
		return null;
	}

	/**
	 * For example, position 0 with file entry "x.jpg" gives
	 * "Gallery175881/gallery_736323_498785_175881/x.jpg"; a negative index, one past the end or a
	 * blank entry gives "".
	 */
	private String getPhotoPath(int position) {
		String[] photoFiles = getResources().getStringArray(
				R.array.Gallery175881_photo_files);
		if (position < 0 || position >= photoFiles.length || "".equals(photoFiles[position])) {
			return "";
		}
		return "Gallery175881/gallery_736323_498785_175881/" + photoFiles[position];
	}

	/**
	 * Two routes: before Gingerbread, when WallpaperSupport says not to use a chooser, the asset
	 * stream goes straight to WallpaperManager; otherwise a saved copy is offered to other apps
	 * through an ATTACH_DATA chooser.
	 */
	private void setWallpaper(int position) {
		Uri contentUri;
		InputStream wallpaperStream = null;
		Intent chooser;

		if(!wallpaperEnabled) {
			return;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
			String photoPath = getPhotoPath(position);
			if (photoPath != "")
				try {
					// The flag is raised before setStream so the wallpaper-changed broadcast that
					// follows finds it set and shows the success toast.
					wallpaperPending = true;
					wallpaperStream = getResources().getAssets().open(photoPath);
					WallpaperManager.getInstance(this).setStream(wallpaperStream);
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper,
							Toast.LENGTH_LONG).show();
				} finally {
					closeQuietly(wallpaperStream);
				}
		} else if(wallpaperEnabled) {
			String photoPath = getPhotoPath(position);
			if (photoPath != "") {
				// wallpaperEnabled is true in this branch, so the copy is always named as a
				// wallpaper file.
				Uri savedUri = saveImageCopy(position, wallpaperEnabled);
				File file = new File(savedUri.getPath());
				String absolutePath = file.getAbsolutePath();
				// Looks for an existing MediaStore row whose _data column equals the copy's path;
				// a hit builds the content uri from its _ID, otherwise a new row holding just the
				// path is inserted if the file exists, else nothing is launched.
				Cursor cursor = getContentResolver()
						.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Images.Media._ID },
								"_data=? ",
								new String[] { absolutePath }, null);
				if (cursor != null && cursor.moveToFirst()) {
					contentUri = Uri.withAppendedPath(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							String.valueOf(cursor.getInt(cursor
									.getColumnIndex(MediaStore.MediaColumns._ID))));
				} else if (file.exists()) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("_data", absolutePath);
					contentUri = getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							contentValues);
				} else {
					contentUri = null;
				}
				// The cursor is closed after both lookup outcomes, before the chooser is started.
				if (cursor != null) {
					cursor.close();
				}

				if (contentUri != null) {
					Intent intent = new Intent("android.intent.action.ATTACH_DATA");
					intent.setDataAndType(contentUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					// The grant flags let whichever app the user picks read the MediaStore uri;
					// the chooser also gets NEW_TASK.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					try {
						startActivity(chooser);
					} catch (ActivityNotFoundException e) {
						if (WallpaperSupport.hasFallback()) {
							WallpaperSupport.showFallback(this);
						} else {
							try {
								if (photoPath != "") {
									try {
										wallpaperPending = true;
										wallpaperStream = getResources().getAssets().open(photoPath);
										WallpaperManager.getInstance(this).setStream(wallpaperStream);
										getActivityTitleForAnalytics();
									} catch (IOException e2) {
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper,
												Toast.LENGTH_LONG).show();
									} finally {
										closeQuietly(wallpaperStream);
									}
								}
							} catch (NullPointerException e3) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * During a swipe the page at position and the one to its right are both visible, so both get
	 * the current caption state without animation.
	 */
	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		this.applyCaptionState(position, this.captionsShown, false);
		this.applyCaptionState(position + 1, this.captionsShown, false);
	}

	@Override
	public void onPageSelected(int position) {
		this.pager.e = null;
		// The newly selected page is brought to the current caption state without animation.
		this.applyCaptionState(position, this.captionsShown, false);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery175881_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Maps the two unpinned detail styles to their pinned counterparts; any other style is
	 * returned unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int detailOverridesResId = super.getDetailOverridesResId();
		if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		if(detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage)
			return R.style.DetailOverrides_PinnedNoImage;
		return detailOverridesResId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return (navigationHelper.isParentReachable(this, "material"));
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
	 * Group ids match onCreateContextMenu: 1 sets the wallpaper and 3 shares; group 2 is consumed
	 * with no action, and other groups or a position of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = pager.getCurrentItem();
		Intent shareIntent;
		if (position != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					if (wallpaperEnabled)
						checkPermissionAndSetWallpaper();
					break;
				case 2:
					break;
				case 3:
					if (shareEnabled) {
						shareIntent = createShareIntent(position);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setToolbarTitle(R.string.Gallery175881_activity_title);

		// captionsShown is settled before the adapter is created, because getItem passes it to
		// every page it builds.
		if (bundle == null) {
			captionsShown = captionsEnabled;
		} else {
			// Saved state wins; a bundle without the key yields true.
			captionsShown = bundle.getBoolean("CaptionState", true);
		}

		captionStore = CaptionStore.getInstance(this);

		IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
		// Registered here and unregistered in onDestroy; the pair must stay balanced, since
		// Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		registerReceiver(wallpaperChangedReceiver, intentFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = ((PhotoViewPager) findViewById(R.id.pager));
		// The 16 dp page gap is converted to pixels for the current screen, for example 32 px at
		// density 2.0.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		if (hasIndexExtra) {
			int index_position = -1;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				index_position = extras.getInt("index_position", -1);
			}
			if (index_position != -1) {
				pager.setCurrentItem(index_position, false);
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
				com.velbevex.quotes.wallpapers.AdPlacements.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			// Group ids 1 and 3 are what onContextItemSelected switches on, and each item is added
			// only when its feature is enabled.
			contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		// The share item is added in code with id R.id.share, so onOptionsItemSelected routes it
		// by that id like the inflated items.
		if (shareEnabled) {
			MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
				com.velbevex.quotes.wallpapers.AdPlacements.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// Flips the shared flag, animates the current page, then updates every other page still
		// held through fragmentRefs without animation; pages not alive now get the flag later from
		// getItem.
		if (itemId == R.id.captions) {
            captionsShown = !captionsShown;
            int currentItem = pager.getCurrentItem();
            applyCaptionState(currentItem, captionsShown, true);
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
            	Fragment fragment = null;
            	WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
            	if (ref != null) {
            		fragment = ref.get();
            	}
            	PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                if (!(i == currentItem || photoViewerFragment == null)) {
                    photoViewerFragment.setCaptionVisible(captionsShown, false);
                }
            }
        } else {
			switch (itemId) {
				case R.id.set_as_wallpaper:
					checkPermissionAndSetWallpaper();
					break;
				case R.id.share:
					startActivity(createShareIntent(pager.getCurrentItem()));
					break;
				default:
					return super.onOptionsItemSelected(menuItem);
			}
			return true;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Case 2 matches permissionRequestCode; an empty grantResults means the request was cancelled,
	 * and a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, write the wallpaper
					setWallpaper(pager.getCurrentItem());
				}
				break;
			}
			default: {
				// Permission request ID not resolved here, pass it to the default implementation
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Reads the same key and default as onCreate, so the flag after restore matches what
			// onSaveInstanceState stored.
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Saved under "CaptionState", the key both onCreate and onRestoreInstanceState read.
			outState.putBoolean("CaptionState", captionsShown);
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
		// The layout must hold a PhotoViewPager with id pager and a LinearLayout with id
		// contentAdLayout, because onCreate casts both views.
		setContentView(R.layout.photo_main);
	}

}
