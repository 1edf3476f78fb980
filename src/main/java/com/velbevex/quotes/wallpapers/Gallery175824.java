/*
 * Shows a swipeable gallery of bundled asset images, one PhotoViewerFragment per entry of the
 * Gallery175824_photo_files array, with menus to toggle captions, share the current image, or set
 * it as wallpaper. Asset paths come from getPhotoPath. Sharing sends a content URI naming the
 * asset, while setting a wallpaper either streams the asset straight to WallpaperManager or copies
 * it into a public Pictures folder and hands its MediaStore URI to an ACTION_ATTACH_DATA chooser.
 * The shared captionState flag is saved across recreation and pushed into live fragments, which
 * the adapter tracks through weak references keyed by position. A wallpaper-changed receiver shows
 * a success toast only while wallpaperPending is set by a direct setStream call.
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

public class Gallery175824 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	int lastPosition = -1;

	private static NavigationHelper navigationHelper = new NavigationHelper();
	/**
	 * When true, onCreate opens the pager at the index_position intent extra; while false the
	 * pager starts at its first page.
	 */
	private boolean openAtIndex = false;
	/**
	 * Wallpaper menu entries and setWallpaper both check this flag, so a device reported as having
	 * wallpapers disabled sees neither.
	 */
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
	private boolean shareEnabled = true;
	/**
	 * Initial caption visibility when there is no saved state; when false, onCreateOptionsMenu
	 * also removes the captions toggle.
	 */
	private boolean captionsDefault = true;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens only while the activity
	 * exists.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
	/**
	 * Set just before a direct WallpaperManager.setStream call and cleared on IOException or after
	 * the receiver's toast. The chooser route never sets it.
	 */
	private boolean wallpaperPending = false;
	private boolean captionState = captionsDefault;
	/**
	 * Obtained in onCreate and handed to every fragment the adapter creates.
	 */
	private CaptionStore captionStore = null;
	private Uri copyImageToPictures(int position, boolean isWallpaper) {
		String path  = getPhotoPath(position);

		if (path == "") {
			return null;
		}

		Uri uri = Uri.parse(path);
		if (uri == null) {
			return null;
		}

		String name = uri.getLastPathSegment();
		String extension = extensionOf(name);

		// Wallpaper copies always take the base name "wallpaper" with the source's extension.
		// Other copies keep the asset's file name. An empty or null last segment falls back to a
		// .jpg name.
		if (isWallpaper) {
			if (name == null || "".equals(name)) {
				name = "wallpaper";
				extension = ".jpg";
			} else {
				extension = extensionOf(name);
				name = "wallpaper";
			}
		} else {
			if (name == null || "".equals(name)) {
				name = "image";
				extension = ".jpg";
			}
		}

		final File folder;
		// From API 8 the public Pictures directory comes from the platform; older versions build
		// the same location by hand under the external storage root.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			folder = new File(
				Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES),
				File.separator + "Attitude Quotes Wallpapers");
		} else {
			folder = new File(
				Environment.getExternalStorageDirectory() +
				File.separator + "Pictures" + File.separator +
				"Attitude Quotes Wallpapers"
			);
		}

		// If mkdirs fails, the copy below throws an IOException from FileOutputStream and is
		// handled in the catch.
		if (!folder.exists()) {
			folder.mkdirs();
		}

		String root = folder.getAbsolutePath();
		String uniquePath = root != null ? uniqueFilePath(root, name, extension) : null;
		Uri targetUri = uniquePath != null ? Uri.parse(uniquePath) : null;
		File targetFile = targetUri != null ? new File(targetUri.getPath()) : null;

		if (targetFile != null) {
			try {
				 // AssetManager.openFd throws for assets stored compressed in the package, which
				 // also lands in the catch below.
				 copyAssetToFile(getResources().getAssets().openFd(path), targetFile);

				 // The scan lets the MediaStore index the copy. setWallpaper queries for it by
				 // path and inserts a row itself if the scan has not finished.
				 Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri);
				 sendBroadcast(mediaScanIntent);
			} catch (IOException e) {
				e.printStackTrace();
				// Removes a partially written copy so it does not keep the name and leave a broken
				// image in Pictures.
				targetFile.delete();
				Toast.makeText(Gallery175824.this,
						R.string.failed_to_set_wallpaper,
						Toast.LENGTH_LONG).show();
			}
		}

		return targetUri;
	}

	// Appends a counter to the name until no file with that name exists.
	private static String uniqueFilePath(String root, String name, String extension) {
		String proposedPath = name + extension;
		int tries = 0;

		File file = new File(root, proposedPath);
		while (file.exists()) {
			tries++;
			proposedPath = name + tries + extension;
			file = new File(root, proposedPath);
		}

		return "file://" + root + File.separator + proposedPath;
	}

	private int permissionRequestCode;
	/**
	 * Sets the current page's wallpaper at once if write-storage permission is held. Otherwise it
	 * requests the permission, first showing a rationale dialog when the platform says one is due.
	 * A grant returns through onRequestPermissionsResult, which sets the wallpaper for whichever
	 * page is current then.
	 */
	private void checkPermissionAndSet() {
		// Must match the case 2 label in onRequestPermissionsResult, which is where a grant
		// resumes the wallpaper action.
		permissionRequestCode = 2;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				new AlertDialog.Builder(this)
				.setMessage(getString(R.string.file_save_permission_request))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Gallery175824.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode
								);
								break;
							default: break;
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					// Cancel delivers which == BUTTON_NEGATIVE, so this listener only lets the
					// dialog close without requesting anything.
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Gallery175824.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode
								);
								break;
							default: break;
						}
					}
				}).create().show();
			} else {
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					permissionRequestCode
				);
			}
		} else {
			setWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2:
				// An empty result array or a denial leaves the wallpaper unset with no message.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaper(pager.getCurrentItem());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void updateFragment(int position, boolean captionsState, boolean animate) {
		// The bounds check lets callers pass position + 1 past the last page. instantiateItem
		// returns the adapter's fragment for that page, creating one if needed, and the override
		// records it in the weak map.
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment fragmentAtPosition = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);

			if (fragmentAtPosition != null) {
				fragmentAtPosition.setCaptionVisible(captionsState, animate);
			}
		}
	}

	/**
	 * Streams the asset into target in 8 KB chunks. Read, write and close failures are logged and
	 * rethrown, so the caller can delete the file and show a toast.
	 */
	private static void copyAssetToFile(AssetFileDescriptor source, File target) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buffer = new byte[8192];
			int read;

			in = new BufferedInputStream(source.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(target));

			while((read = in.read(buffer)) != -1){
				out.write(buffer, 0, read);
			}
		}catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (in != null) in.close();
				// Closing the buffered output flushes its last buffered bytes, so a failure here
				// is also treated as a failed copy.
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Returns a chooser wrapping an image/jpeg ACTION_SEND whose stream is a content URI under
	 * this app's FileAssetProvider authority followed by the asset path. The receiving app reads
	 * the image through that provider rather than from a file on storage. It returns null when
	 * sharing is off or the position has no path.
	 */
	private Intent createShareIntent(int position) {
		Intent shareIntent = null;

		if (shareEnabled) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");

			if (shareEnabled) {
				String path = getPhotoPath(position);
				Uri targetUri;
				if(path != "") {
					targetUri = Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + path);
					shareIntent.putExtra(Intent.EXTRA_STREAM, targetUri);
				} else {
					shareIntent = null;
				}
			} else {
				shareIntent = null;
			}

			if (shareIntent != null) {
				shareIntent = Intent.createChooser(shareIntent,
							getString(R.string.share_using));
			}

		}

		return shareIntent;
	}

	/**
	 * Maps a pager position to its asset path by prefixing the fixed gallery folder. For example,
	 * entry "a.jpg" gives "Gallery175824/gallery_736323_498785_175824/a.jpg". Out-of-range
	 * positions and empty entries give "", which callers test before using the path. The array is
	 * reread from resources on every call.
	 */
	private String getPhotoPath(int position) {
		String path;

		String[] photoFiles = getResources().getStringArray(R.array.Gallery175824_photo_files);
		if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
			path = "Gallery175824/gallery_736323_498785_175824/" + photoFiles[position];
		} else {
			path = "";
		}

		return path;
	}

	/**
	 * Uses one of two routes. Before API 9, unless WallpaperSupport.useChooser() says otherwise,
	 * it streams the asset to WallpaperManager itself and flags wallpaperPending for the success
	 * toast. Otherwise it copies the image into Pictures, finds or creates its MediaStore row, and
	 * lets the user pick an app through an ACTION_ATTACH_DATA chooser. If no app can handle that,
	 * it falls back to WallpaperSupport's fallback or the direct stream.
	 */
	private void setWallpaper(int position) {
		String path;
		if (!wallpaperEnabled) {
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
			path = getPhotoPath(position);
			if(path != "") {
				try {
					wallpaperPending = true;
					final InputStream in = this.getResources().getAssets().open(path);
					// Closing in finally releases the asset stream even when setStream throws.
					try {
						WallpaperManager.getInstance(Gallery175824.this).setStream(in);
					} finally {
						in.close();
					}
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperPending = false;

					Toast.makeText(Gallery175824.this,
							R.string.failed_to_set_wallpaper,
							Toast.LENGTH_LONG).show();
				}
			}
		} else {
			if (!wallpaperEnabled) {
				return;
			}
			path = getPhotoPath(position);
			if(path != "") {
				// wallpaperEnabled is true here, since the method returned early otherwise, so the
				// copy is named wallpaper with a counter.
				Uri targetUri = copyImageToPictures(position, wallpaperEnabled);

				File targetFile = new File(targetUri.getPath());
				String targetPath = targetFile.getAbsolutePath();

				Uri contentUri = null;
				// Looks the copy up by its absolute path in the DATA column, so a row the media
				// scan already made is reused instead of duplicated.
				Cursor c = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.MediaColumns._ID },
					MediaStore.MediaColumns.DATA + "=? ",
					new String[] { targetPath },
					null
				);

				if (c != null && c.moveToFirst()) {
					int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
					contentUri = Uri.withAppendedPath(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						String.valueOf(id)
					);
				} else if(targetFile.exists()) {
					ContentValues values = new ContentValues();

					values.put(MediaStore.MediaColumns.DATA, targetPath);

					contentUri = getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						values
					);
				}

				if (c != null) {
					c.close();
				}

				if (contentUri != null) {
					Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);

					setAsIntent.setDataAndType(contentUri, "image/*");
					setAsIntent.putExtra("mimeType", "image/*");
					// The grant flags let whichever app is picked open the content URI it
					// receives.
					setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					Intent chooserIntent = Intent.createChooser(setAsIntent,
															getString(R.string.set_as_chooser_title));
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();
					try {
						startActivity(chooserIntent);
					} catch(ActivityNotFoundException e) {
						if (WallpaperSupport.hasFallback()) {
							WallpaperSupport.showFallback(this);
						} else {
							try {
								if(path != "") {
									try {
										wallpaperPending = true;
										final InputStream in = this.getResources().getAssets().open(path);
										try {
											WallpaperManager.getInstance(Gallery175824.this).setStream(in);
										} finally {
											in.close();
										}
										getActivityTitleForAnalytics();
									} catch (IOException e1) {
										wallpaperPending = false;

										Toast.makeText(Gallery175824.this,
												R.string.failed_to_set_wallpaper,
												Toast.LENGTH_LONG).show();
									}
								}
							}catch (NullPointerException e1) {
								;
							}
						}
					}
				}
			}
		}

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
	 * Maps the two unpinned detail styles to their pinned counterparts; any other style passes
	 * through unchanged.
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onRestoreInstanceState(Bundle in) {
		// Missing key defaults to captions shown; onCreate reads the same key from the same
		// bundle.
		if (in != null) {
			captionState = in.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(in);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery175824_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = pager.getCurrentItem();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share; other
		// groups go to the superclass.
		switch (item.getGroupId()) {
			case 1: {
				if (wallpaperEnabled) {
					checkPermissionAndSet();
				}
				break;
			}
			case 2: {
				break;
			}
			case 3: {
				if (shareEnabled) {
					Intent shareIntent = createShareIntent(position);
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this,
								  "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// captionState must be set before the adapter exists, because getItem passes it to each
		// fragment it creates.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery175824_activity_title);

		captionState =
			savedInstanceState != null ?
				savedInstanceState.getBoolean("CaptionState", true)
			:	captionsDefault;
		captionStore = CaptionStore.getInstance(this);

		final IntentFilter wallpaperChangedIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, wallpaperChangedIntentFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);
		// The 16 dp page gap is converted to pixels for the screen, e.g. 32 px at density 2.0.
		pager.setPageMargin(
			(int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				16, getResources().getDisplayMetrics()
			)
		);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (openAtIndex) {
			Bundle extras = getIntent().getExtras();
			// A missing extra gives -1, which leaves the pager on its first page.
			int indexPosition = extras != null ? extras.getInt("index_position", -1) : -1;

			if (indexPosition != -1) {
				pager.setCurrentItem(indexPosition, false);
			}
		}

		AdLoader.loadAd(this,
				   (LinearLayout) findViewById(R.id.contentAdLayout),
				   AdPlacements.CONTENT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this,
				   (LinearLayout) findViewById(R.id.contentAdLayout),
				   AdPlacements.CONTENT);

	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);

		if (out != null) {
			out.putBoolean("CaptionState", captionState);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		// A false captionsDefault or wallpaperEnabled removes the matching inflated item, so the
		// menu offers only enabled actions.
		if (menu != null) {
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		MenuItem shareIcon;
		if (shareEnabled) {
			// The share item is added in code with id R.id.share, so onOptionsItemSelected's share
			// case handles it.
			shareIcon = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareIcon != null) {
				shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (shareIcon != null) {
					shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

					shareIcon.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent shareIntent;
		switch (item.getItemId()) {
			case R.id.captions: {
				// The flipped state reaches live fragments here and fragments made later through
				// getItem.
				captionState = !captionState;
				int position = this.pager.getCurrentItem();
				// The current page gets animate=true. The loop below skips it and updates every
				// other cached fragment.
				updateFragment(position, captionState, true);
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					// Only fragments that already exist are updated; none are created here
					Fragment fragment = null;
					// Reads the weak map directly, so only fragments that still exist are touched
					// and none are created. Entries cleared in destroyItem yield null and are
					// skipped.
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragments.get(i);
					if (fragmentRef != null) {
						fragment = fragmentRef.get();
					}
					PhotoViewerFragment fragmentAtPosition = (PhotoViewerFragment) fragment;

					if (i == position) {
						continue;
					}

					if (fragmentAtPosition != null) {
						fragmentAtPosition.setCaptionVisible(captionState, false);
					}
				}
				return true;
			}
			case R.id.set_as_wallpaper: {
				checkPermissionAndSet();
				return true;
			}
			case R.id.share: {
				shareIntent = createShareIntent(this.pager.getCurrentItem());
				startActivity(shareIntent);

				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The weak map lets the activity reach live fragments without keeping them alive after the
	 * adapter destroys them.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The map entry stays, but its referent becomes null, so later lookups see no fragment
			// for this position.
			WeakReference<Fragment> fragmentRef = fragments.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			Object fragmentObject = super.instantiateItem(container, position);
			if (fragmentObject != null) {
				PhotoViewerFragment fragmentInstance = (PhotoViewerFragment) fragmentObject;
				// Replaces any older reference for this position, so the map holds the fragment
				// returned most recently.
				WeakReference<Fragment> fragmentRef = fragments.get(position);
				if (fragmentRef != null) {
					fragmentRef.clear();
				}
				fragments.put(position, new WeakReference<Fragment>(fragmentInstance));
			}
			return fragmentObject;
		}

		@Override
		public final Fragment getItem(int position) {
			PhotoViewerFragment fragmentInstance = null;
			Resources resources = getResources();
			if (resources != null) {
				String[] photoFiles = resources.getStringArray(R.array.Gallery175824_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery175824_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery175824_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					fragmentInstance = PhotoViewerFragment.newInstance(
						"Gallery175824/gallery_736323_498785_175824/" + photoFiles[position],
						photoTitles[position],
						photoCaptions[position],
						captionState,
						captionStore
					);
				}
			}

			return fragmentInstance;
		}

		@Override
		public final int getCount() {
			// The count follows photo_files, the same array getPhotoPath indexes, so pager
			// positions and asset paths stay aligned.
			return getResources()
				.getStringArray(R.array.Gallery175824_photo_files)
				.length
			;
		}
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float offset, int offsetPixels) {
		// During a swipe the two pages on screen, position and position + 1, get the current
		// caption state without animation.
		updateFragment(position, captionState, false);
		updateFragment(position + 1, captionState, false);
	}

	@Override
	public final void onPageSelected(int position) {
		pager.e = null;
		// The newly selected page gets the current caption state without animation, in case it was
		// made or changed before the toggle.
		updateFragment(position, captionState, false);
	}

	/**
	 * Runs on the main thread. The pending flag is cleared after one toast, so later wallpaper
	 * changes from other apps show nothing.
	 */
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
}
