/*
 * Shows a swipeable gallery of photos bundled as app assets, whose file names, titles and captions
 * come from parallel string-array resources. PhotoPagerAdapter builds one PhotoViewerFragment per
 * entry and keeps weak references to live pages, so the activity can push the shared
 * captionsVisible flag to them when the user swipes or toggles captions. The options and context
 * menus lead to sharing and to setting the wallpaper. Sharing hands a content URI for the asset to
 * a chooser. Setting the wallpaper first passes a storage-permission check, then either copies the
 * asset to public storage and offers it through ACTION_ATTACH_DATA, or writes it straight to
 * WallpaperManager, with wallpaperPending letting a broadcast receiver confirm those direct
 * writes.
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
import android.provider.BaseColumns;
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

public class Gallery175852 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance shares it; it is used only to decide whether the parent screen can
     * be reached.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    int selectedPosition = -1;

	/**
	 * While false, onCreate skips the intent's start index and the pager opens on its first page.
	 */
	private boolean useIntentIndex = false;

	/**
	 * Both are created in onCreate, and every menu, scroll and permission callback below reads
	 * them, so those callbacks rely on onCreate having run.
	 */
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;

    /**
     * Feature switches read by both menus and by applyWallpaper and createShareIntent; wallpaper
     * support is off when the device reports it disabled.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;

	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	private boolean wallpaperPending = false;

	/**
	 * Caption visibility shared by every page: it starts from captionsEnabled, is restored from
	 * the "CaptionState" key and is passed to each new fragment.
	 */
	private boolean captionsVisible = captionsEnabled;
	private CaptionStore captionStore = null;

    /**
     * Set to 2 in ensureStoragePermission, the same value onRequestPermissionsResult checks, so
     * the two must change together.
     */
    private int permissionRequestCode;

    @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery175852_activity_title);

        // A saved bundle takes priority over the default; a bundle without the key gives true.
        captionsVisible = (savedInstanceState != null) ? (savedInstanceState.getBoolean("CaptionState", true)) : (captionsEnabled);

        captionStore = CaptionStore.getInstance(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; that call throws if this registration is
        // removed.
        registerReceiver(wallpaperReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());	
		pager = (PhotoViewPager)findViewById(R.id.pager);

		// 16 dp converted to pixels for this screen, e.g. 32 px at density 2.0, so pages keep the
		// same physical gap on any device.
		int itemMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		pager.setPageMargin(itemMargin);

		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (useIntentIndex) {
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();

			// Missing extras or a missing key give -1, which leaves the pager where it is;
			// otherwise it jumps without animation.
			int pos = (bundle != null) ? (bundle.getInt("index_position", -1)) : (-1);
			if (pos != -1)
				pager.setCurrentItem(pos, false);
		}

		// Load the content ad
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdPlacements.CONTENT);
	}

	@Override
    public void onDestroy()
	{
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

	protected void onStart() {
		super.onStart();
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
	protected void onStop() {
		super.onStop();
	}

	@Override
    public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load the content ad
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdPlacements.CONTENT);
	}

    @Override
	protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected int getDetailOverridesResId() {

		int resId = super.getDetailOverridesResId();

		// Forces the pinned form of the detail style: each unpinned id maps to its pinned
		// counterpart, and any other id is returned unchanged.
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if (resId == R.style.DetailOverrides_UnpinnedNoImage)
			resId = R.style.DetailOverrides_PinnedNoImage;

		return resId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery175852_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same key that onCreate and onRestoreInstanceState read.
		if (outState != null)
			outState.putBoolean("CaptionState", captionsVisible);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null)
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	protected boolean isToolbarEnabled() {
        return true;
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final int MENU_ITEM_SHARE_ID = R.id.share;

		MenuInflater inflater = getMenuInflater();
		// The inflated menu carries the captions and wallpaper items; each is removed here when
		// its switch is off, so the handlers only see enabled actions.
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (null != menu) {

			if (!captionsEnabled)
				menu.removeItem(R.id.captions);

			if (!wallpaperEnabled)
				menu.removeItem(R.id.set_as_wallpaper);
		}
				
		if (shareEnabled) {
			
			MenuItem item;
			// Share is added in code rather than inflated, reusing the R.id.share id that
			// onOptionsItemSelected switches on, and goes in the toolbar when there is room.
			if ((item = menu.add(Menu.NONE, MENU_ITEM_SHARE_ID, Menu.NONE, R.string.options_menu_share)) != null) {

				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		switch (id) {

			case R.id.captions:
			{
				// Toggle state
				captionsVisible = !captionsVisible;

				int currentPosition = pager.getCurrentItem();

				// Update currently visible fragment immediately
				updateFragmentAt(currentPosition, captionsVisible, true);

				// Update the remaining fragments
				for (int i = 0; i < pagerAdapter.getCount(); i++) {

					Fragment found = null;
					// Pages never created have no entry, and destroyed pages have an emptied
					// reference; both are skipped and pick up captionsVisible when getItem builds
					// them again.
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
					if (fragmentRef != null)
						found = fragmentRef.get();

					PhotoViewerFragment fragment = (PhotoViewerFragment)found;
					if (i != currentPosition && null != fragment)
						fragment.setCaptionVisible(captionsVisible, false);
				}

				// Handled
				return true;
			}
			case R.id.set_as_wallpaper:
				// Setting the wallpaper writes to external storage, so it goes through the
				// permission check, which calls applyWallpaper for the current page once
				// permission is held.
				ensureStoragePermission();
				return true;
			case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the photo at position as wallpaper. On Gingerbread and later, or when WallpaperSupport
	 * asks for a chooser, the asset is copied to public storage, matched to or registered in
	 * MediaStore, and offered to other apps; otherwise the asset bytes go straight to
	 * WallpaperManager. Returns quietly when wallpaper is off or the position has no photo.
	 */
	private void applyWallpaper(int position) {

		if (!wallpaperEnabled)
			return;

		// Use the platform?
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (WallpaperSupport.useChooser())) {

			if (!wallpaperEnabled)
				return;

			String fullPath = getPhotoPath(position);
			if (fullPath == "")
				return;

			// wallpaperEnabled is true here, so the copy takes the wallpaper naming branch.
			Uri newFileUri = copyPhotoToGallery(position, wallpaperEnabled);
			if (newFileUri == null) {
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				return;
			}

			// The returned URI uses the file scheme, so its path is the absolute file path, which
			// is what the MediaStore DATA column stores.
			File photoFile = new File(newFileUri.getPath());
			String photoFilePath = photoFile.getAbsolutePath();

			Uri uri = null;
			// Looks for a row whose DATA equals this path, so a file the scanner already indexed
			// reuses its id instead of getting a second row.
			Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ",  new String[] { photoFilePath }, null);
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
				// Row id 42, for example, gives the images URI with /42 appended.
				uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			}
			else if (photoFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.ImageColumns.DATA, photoFilePath);
				// No row yet but the file exists: insert one so the chooser receives a content URI
				// rather than a file path.
				uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			if (cursor != null)
				cursor.close();

			if (uri != null) {

				Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("mimeType", "image/*");
				// Read and write grants let whichever app is picked open the content URI.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				// Create intent chooser and pass it a title string
				Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
				chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				getActivityTitleForAnalytics();

				try {
					startActivity(chooserIntent);
				} catch (ActivityNotFoundException activityNotFoundException) {

					// Failed? Handle platform differently
					if (WallpaperSupport.hasFallback())
						WallpaperSupport.showFallback(this);
					else {

						// Set the wallpaper directly from the asset
						try {

							if (fullPath == "")
								return;

							try {

								// Remember that a wallpaper change is expected
								wallpaperPending = true;

								// Set the stream
								InputStream stream = getResources().getAssets().open(fullPath);
								try {
									WallpaperManager.getInstance(this).setStream(stream);
								} finally {
									stream.close();
								}

								getActivityTitleForAnalytics();
							} catch (IOException ioe) {

								wallpaperPending = false;
								Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							}
						} catch (NullPointerException npe) {

						}
					}
				}
			}
		} else {

			// Older-platform route: no copy and no MediaStore entry, just the asset stream handed
			// to WallpaperManager.
			String fullPath = getPhotoPath(position);
			if (fullPath == "")
				return;

			try {						

				// Remember that a wallpaper change is expected
				wallpaperPending = true;

				// Set the stream
				InputStream stream = getResources().getAssets().open(fullPath);
				try {
					WallpaperManager.getInstance(this).setStream(stream);
				} finally {
					stream.close();
				}

				getActivityTitleForAnalytics();
			} catch (IOException ioe) {

				wallpaperPending = false;
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}
		}
	}

    /**
     * Copies the asset for position into a fixed subfolder of the public Pictures directory under
     * a name that clashes with no existing file, asks the media scanner to index it and returns
     * its file URI. Returns null when there is no photo or no path can be built, and when the copy
     * fails, after deleting the partial file.
     */
    private Uri copyPhotoToGallery(int position, final boolean isWallpaper) {

        String fullPath = getPhotoPath(position);
        if (fullPath == "")
            return null;

        // Determine the file path
        Uri assetUri = Uri.parse(fullPath);
        if (null != assetUri) {

            String lastSegment = assetUri.getLastPathSegment();

            String segmentExtension = extensionOf(lastSegment);

            String baseName;
            String extension;

            // With isWallpaper the base name is always "wallpaper"; otherwise it is the last path
            // segment. A missing segment falls back to ".jpg" in both cases.
            if (!isWallpaper) {
                if (lastSegment == null || "".equals(lastSegment)) {

                    baseName = "image";
                    extension = ".jpg";
                } else {
                    baseName = lastSegment;
                    extension = segmentExtension;
                }
            } else {

                if (lastSegment == null || "".equals(lastSegment)) {

                    baseName = "wallpaper";
                    extension = ".jpg";
                } else {
                    String wallpaperExtension = extensionOf(lastSegment);

                    baseName = "wallpaper";
                    extension = wallpaperExtension;
                }
            }

            // Create the directory
            File photoDirectory;
            // Froyo and later ask the platform for the public Pictures directory; older versions
            // build the same path under the external storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

                File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                photoDirectory = new File(picturesDirectory, File.separator + "Attitude Quotes Wallpapers");

            } else
                photoDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");


            // If the folder can't be created, the copy below fails with an IOException and the
            // method returns null.
            if (!photoDirectory.exists())
                photoDirectory.mkdirs();

            // Save the file
            String localPath = photoDirectory.getAbsolutePath();
            if (null != localPath)
                localPath = uniqueFilePath(localPath, baseName, extension);

            if (null != localPath) {

                Uri localUri = Uri.parse(localPath);
                if (null != localUri) {

                    File localFile = new File(localUri.getPath());
                    if (null != localFile) {

                        try {

                            AssetManager manager = getResources().getAssets();
                            // openFd only works for assets stored uncompressed in the package; a
                            // compressed asset throws here and takes the failure path.
                            AssetFileDescriptor descriptor = manager.openFd(fullPath);
                            copyAssetToFile(descriptor, localFile);

                            // Lets the media scanner index the file; applyWallpaper still inserts
                            // a MediaStore row itself if the scan has not finished.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri));

                            return localUri;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Deletes any partly written file so a broken copy isn't left in
                            // Pictures.
                            localFile.delete();
                            localUri = null;
                        }
                    }
                    return localUri;
                }
            }
        }
        return null;
    }

    private static String uniqueFilePath(String parent, String filename, String ext) {

		StringBuilder builder = new StringBuilder(filename);

		int counter = 0;
		int pos = builder.length();
		File file = new File(parent, filename + ext);
		while (file.exists()) {

			// pos marks the end of the base name, so each pass removes the previous number before
			// appending the next one instead of building "wallpaper12".
			builder.delete(pos, builder.length());
			builder.append(++counter);

			file = new File(parent, builder.toString() + ext);
		}
		return "file://" + parent + File.separator + builder.toString() + ext;
	}

	/**
	 * Streams the asset behind descriptor into file in 8 KB chunks; any read, write or close
	 * failure is printed and rethrown so the caller can delete the file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {

		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buffer = new byte[8192];
			in = new BufferedInputStream(descriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(file));

			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Closing the buffered output also flushes its final chunk to disk.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Maps a page index to an asset path by prefixing the photo-files entry with the gallery's
	 * asset folder; index 2 with entry "b.jpg" gives
	 * "Gallery175852/gallery_736323_498785_175852/b.jpg". Out-of-range indexes and empty entries
	 * give "", which callers treat as no photo.
	 */
	private String getPhotoPath(int position) {

		Resources resources = getResources();

		String[] fileNames = resources.getStringArray(R.array.Gallery175852_photo_files);

		if (position >= 0 && position < fileNames.length && !"".equals(fileNames[position])) {
			return "Gallery175852" + "/" + "gallery_736323_498785_175852" + "/" + fileNames[position];
		} else
			return "";
	}

    /**
     * Wraps an ACTION_SEND intent for the photo at position in a chooser, pointing at a content
     * URI under the FileAssetProvider authority. Returns null when sharing is off or the position
     * has no photo. The MIME type is image/jpeg whatever the file's extension.
     */
    private Intent createShareIntent(int position) {

		Intent sendIntent = null;

        if (!shareEnabled)
            return null;

        if (shareEnabled) {

            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/jpeg");

            String photoPath = getPhotoPath(position);
            if (photoPath != "") {

                final String authority = "com.velbevex.quotes.wallpapers.provider.FileAssetProvider";
                Uri photoUri = Uri.parse("content://" + authority + "/" + photoPath);

                sendIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
            } else
				sendIntent = null;
        } else
            sendIntent = null;

		if (null != sendIntent)
			sendIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));

		return sendIntent;
	}

	/**
	 * Creates a PhotoViewerFragment for each photo-files entry and keeps a weak reference to each
	 * live fragment by position, so the activity can reach pages without keeping destroyed ones in
	 * memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			Resources resources = getResources();
			if (null == resources)
				return null;

			// The arrays are parallel: titles and captions are read at the same index as files, so
			// they need at least as many entries as the files array, which sets the page count.
			String[] photoFileArray = resources.getStringArray(R.array.Gallery175852_photo_files);
			String[] photoTitleArray = resources.getStringArray(R.array.Gallery175852_photo_titles);
			String[] photoCaptionArray = resources.getStringArray(R.array.Gallery175852_photo_captions);
			if (photoFileArray == null || photoTitleArray == null || photoCaptionArray == null)
				return null;

			// Create the fragment
			return PhotoViewerFragment.newInstance(
					"Gallery175852" + "/" + "gallery_736323_498785_175852" + "/" + photoFileArray[position],
					photoTitleArray[position], photoCaptionArray[position],
                    captionsVisible,
                    captionStore);
        }

		@Override
		public int getCount() {
			Resources resources = getResources();
			// Read from resources on every call; the count is the length of the files array.
			return resources.getStringArray(R.array.Gallery175852_photo_files).length;
		}
			
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// For a page that already has a fragment, the base class returns that fragment, so
			// updateFragmentAt uses this call as a lookup; the stored reference is replaced each
			// time.
			Object newItem = super.instantiateItem(container, position);
			if (newItem != null) {

				PhotoViewerFragment fragment = (PhotoViewerFragment)newItem;

                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (null != fragmentRef)
                    fragmentRef.clear();
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
			return newItem;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// The map entry stays but its reference is emptied, so the caption loop skips this
			// page until instantiateItem stores a new one.
			super.destroyItem(container, position, object);

			WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
			if (null != fragmentRef)
				fragmentRef.clear();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {

		// Activate the current and adjacent fragments
		updateFragmentAt(position, captionsVisible, false);
		updateFragmentAt(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {

		pager.e = null;

		// Activate the current fragment for sure
		updateFragmentAt(position, captionsVisible, false);
	}

	/**
	 * Looks up the fragment at position through the adapter and applies caption visibility;
	 * indexes outside 0 to count - 1 are ignored. The parameter shadows the field, so each caller
	 * passes the value explicitly.
	 */
	private void updateFragmentAt(int position, boolean captionsVisible, boolean animate) {

		if (position >= 0 && position < pagerAdapter.getCount()) {

			PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
			if (fragment != null)
				fragment.setCaptionVisible(captionsVisible, animate);
		}
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// Both items use item id Menu.NONE, so onContextItemSelected tells them apart only by
		// group id: 1 for wallpaper, 3 for share.
		final int MENU_ITEM_USE_AS_WALLPAPER = Menu.NONE, MENU_ITEM_SHARE = Menu.NONE;
		final int MENU_GROUP_USE_AS_WALLPAPER = 1, MENU_GROUP_SHARE = 3;

        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
			menu.add(MENU_GROUP_USE_AS_WALLPAPER, MENU_ITEM_USE_AS_WALLPAPER, MENU_ITEM_USE_AS_WALLPAPER, R.string.photo_context_menu_wallpaper);
		}

        if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, MENU_ITEM_SHARE, MENU_ITEM_SHARE, R.string.photo_context_menu_share);
		}
    }

	@Override
    public boolean onContextItemSelected(MenuItem item) {

		// No item is added to group 2 in onCreateContextMenu; the group is still consumed here.
		final int MENU_GROUP_USE_AS_WALLPAPER = 1, MENU_GROUP_DONT_SHOW = 2, MENU_GROUP_SHARE = 3;

		// Get the position of the currently selected photo
		int currentItemIndex = pager.getCurrentItem();
		if (-1 == currentItemIndex)
			return super.onContextItemSelected(item);

		// Handle based on the group
		switch (item.getGroupId()) {

			// Used as wallpaper?
			case MENU_GROUP_USE_AS_WALLPAPER:
		    {
                // Apply the wallpaper
                if (wallpaperEnabled) {
                    ensureStoragePermission();
                }

                return true;
			}
			// Don't show?
			case MENU_GROUP_DONT_SHOW:
		    {
				// Handled
				return true;
			}
			// Share?
			case MENU_GROUP_SHARE:
		    {
                if (shareEnabled) {

                    // Setup the share intent
                    Intent sendIntent = createShareIntent(currentItemIndex);
                    // createShareIntent returns null when the page has no photo, and then nothing
                    // is started.
                    if (sendIntent != null) {

                        // Send it away
                        startActivity(sendIntent);
                    }
                }

				// Handled
				return true;
			}
		}

		// Use the base class
		return super.onContextItemSelected(item);
    }

	/**
	 * Processes result of permission request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Only code 2, the one ensureStoragePermission uses, is handled here; other codes go to
		// the base class.
		if (requestCode != 2) {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			return;
		}
		// An empty result array, which a cancelled request gives, or a denial leaves the wallpaper
		// unchanged without any message.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			applyWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Ensure permission to store file.
	 */
	private void ensureStoragePermission() {

		permissionRequestCode = 2;

		// When permission is already held, no request is made and the wallpaper is applied at once
		// in the else branch below.
		if (android.support.v4.content.ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Provide an additional rationale to the user. This would
				// happen if the user denied the
				// request previously, but didn't check the "Don't ask again"
				// checkbox.
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
						this);
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Only OK starts the system request; Cancel just closes the dialog.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat
										.requestPermissions(
												Gallery175852.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE } ,
												permissionRequestCode);
								break;
						}
					}
				};
				builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener).create().show();

			} else {

				// Request the permission directly
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionRequestCode);
			}
		} else {

			applyWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Reacts to ACTION_WALLPAPER_CHANGED while the activity lives, showing a success toast only
	 * when a direct WallpaperManager write set wallpaperPending, and clearing the flag so the
	 * toast appears once per write. The chooser route and changes by other apps never set the
	 * flag, so they show no toast.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (wallpaperPending) {

				Toast.makeText(context,
						R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();

				wallpaperPending = false;
			}
		}
	}
}
