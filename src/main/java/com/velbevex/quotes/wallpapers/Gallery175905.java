/*
 * Shows a swipeable gallery of bundled asset images and lets the user toggle captions, share the
 * current image, or set it as wallpaper. The inner pager adapter builds one fragment per entry of
 * the photo-files array, using the matching title and caption entries. It keeps weak references to
 * live fragments so a caption toggle can reach pages that are already cached. Setting a wallpaper
 * first checks storage permission, then copies the asset into public Pictures, registers it with
 * the media store and offers a "set as" chooser; if nothing handles that chooser, the asset is
 * streamed straight into WallpaperManager. A receiver registered in onCreate and unregistered in
 * onDestroy shows a success toast only after that direct path has set wallpaperPending.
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

public class Gallery175905 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Shared by every instance of this screen; here it is used only by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	PhotoPagerAdapter pagerAdapter;

	PhotoViewPager viewPager;

    int currentPosition = -1;
	/**
	 * While false, onCreate ignores any "index_position" extra, so the gallery always opens on its
	 * first page.
	 */
	private boolean useStartIndex = false;
	/**
	 * Evaluated once, when the activity is constructed; it gates both menus and the whole body of
	 * setAsWallpaper.
	 */
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
	private boolean shareEnabled = true;
	private boolean captionsDefault = true;
	/**
	 * Assigned 2 in checkStoragePermission; onRequestPermissionsResult answers only to that same
	 * value.
	 */
	private int storagePermissionRequestCode;
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();

	/**
	 * Set just before a direct WallpaperManager write and cleared on failure, so the broadcast
	 * receiver can tell its own change from anyone else's.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Only the starting value; onCreate and onRestoreInstanceState replace it with the saved
	 * "CaptionState" flag.
	 */
	private boolean captionsVisible = captionsDefault;
	private CaptionStore captionStore = null;


	private Uri copyPhotoToPictures (int position, boolean wallpaper) {
		String assetPath = getPhotoAssetPath(position);
		File destFile = null;
		if (assetPath != "") {
			Uri fileUri = Uri.parse(assetPath);
			if (fileUri != null) {
				String fileName = fileUri.getLastPathSegment();
                String extension = extensionOf(fileName);

                // Wallpaper copies share one base name, so they sort together in the folder; other
                // copies keep their asset file name.
                if (wallpaper) {
                    if (fileName == null || ("").equals(fileName)) {
                        extension = ".jpg";
                    } else {
                        extension = extensionOf(fileName);
                    }
                    fileName = "wallpaper";
                } else if (fileName == null || ("").equals(fileName)) {
                    fileName = "image";
                    extension = ".jpg";
                }

				File destDirectory;
				// getExternalStoragePublicDirectory exists only from API 8, so older devices get
				// the same Pictures path built by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
					destDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Attitude Quotes Wallpapers");
				else
					destDirectory = new File(Environment.getExternalStorageDirectory() +
							File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
				// The folder is created on first use; later copies reuse it.
				if (!destDirectory.exists())
					destDirectory.mkdirs();

				String destFilePath = destDirectory.getAbsolutePath();
				if (destFilePath != null) {
					destFilePath = uniqueFileUrl(destFilePath, fileName, extension);
                }
				Uri destFileUri = null;
				if (destFilePath != null) {
					destFileUri = Uri.parse(destFilePath);
					if (destFileUri != null) {
						destFile = new File(destFileUri.getPath());
                    }
				}
				if (destFile != null) {
					try {
						AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
						copyAssetToFile(afd, destFile);
						// The scan request makes the new file visible to gallery apps and to the
						// MediaStore query in setAsWallpaper.
						sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", destFileUri));
						return destFileUri;
					} catch (IOException e) {
						e.printStackTrace();
						destFile.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
                }
				return destFileUri;
			}
        }
		return null;
	}

	// Appends a counter to the name until no file with that name exists in the directory.
	private static String uniqueFileUrl(String fileDir, String fileName, String fileExt) {
		String actualName = fileName + fileExt;
		File tempFile = new File(fileDir, actualName);
		// Example: with wallpaper.jpg and wallpaper1.jpg already present, the loop stops at idx 2
		// and the result ends in wallpaper2.jpg.
		int idx = 0;
		while (tempFile.exists()) {
			idx++;
			actualName = fileName + idx + fileExt;
			tempFile = new File(fileDir, actualName);
        }
		StringBuilder url = new StringBuilder();
		url.append("file://")
				.append(fileDir)
				.append(File.separator)
				.append(actualName);
		return url.toString();
    }

	/**
	 * Both menus enter the wallpaper flow here. With permission already held it goes straight to
	 * setAsWallpaper for the current page. Otherwise it asks the system, after a rationale dialog
	 * when Android says one should be shown, and the answer comes back in
	 * onRequestPermissionsResult.
	 */
	private void checkStoragePermission() {
		storagePermissionRequestCode = 2;
		if (ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both dialog buttons share this listener; only OK goes on to the request,
						// and Cancel ends the flow without asking.
						if (which != DialogInterface.BUTTON_POSITIVE)
							return;
						ActivityCompat.requestPermissions(Gallery175905.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								storagePermissionRequestCode);
					}
				};
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.create()
						.show();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						storagePermissionRequestCode);
			}
		} else {
			setAsWallpaper(viewPager.getCurrentItem());
		}
	}

	/**
	 * instantiateItem hands back the page's existing fragment, or creates one, and the override
	 * below records it in fragmentRefs. Out-of-range positions, such as position + 1 on the last
	 * page, are ignored.
	 */
	private void updateFragmentAt (int position, boolean captionsVisible, boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
			if (fragment != null)
				fragment.setCaptionVisible(captionsVisible, animate);
		}
	}

	/**
	 * Streams the asset into destFile through an 8 KB buffer. An IOException is logged and
	 * rethrown, so copyPhotoToPictures can delete the partial file.
	 */
	private static void copyAssetToFile (AssetFileDescriptor assetFileDescriptor, File destFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(assetFileDescriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destFile));

			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1)
				out.write(buf, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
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
	 * Wraps an ACTION_SEND of the image's content Uri in a chooser. The Uri is the provider
	 * authority followed by the asset path, e.g. ".../FileAssetProvider/Gallery175905/.../a.jpg".
	 * Returns null when sharing is off or the position has no asset. The MIME type is always
	 * image/jpeg.
	 */
	private Intent createShareIntent (int position) {
		Intent shareIntent = null;
		if (shareEnabled) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			String assetPath = getPhotoAssetPath(position);
			if (assetPath != "") {
				shareIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath));
			} else
				shareIntent = null;
		}

		if (shareIntent != null)
			return Intent.createChooser(shareIntent, getString(R.string.share_using));
		return null;
	}

	/**
	 * Maps a page index to its asset path, e.g. entry "a.jpg" gives
	 * "Gallery175905/gallery_736323_498785_175905/a.jpg". An out-of-range index or a blank entry
	 * gives "", which callers test for.
	 */
	private String getPhotoAssetPath (int position) {
		String[] photoFiles = getResources().getStringArray(R.array.Gallery175905_photo_files);
		if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
			StringBuilder assetPath = new StringBuilder();
			assetPath.append("Gallery175905/gallery_736323_498785_175905/").append(photoFiles[position]);
			return assetPath.toString();
		}
		return "";
	}

	/**
	 * Two routes exist. The chooser route copies the image to public storage, gets a MediaStore
	 * content Uri for the copy and launches an ACTION_ATTACH_DATA chooser. The direct route
	 * streams the asset into WallpaperManager and relies on WallpaperChangeReceiver for the
	 * success toast.
	 */
	private void setAsWallpaper(int position) {
		if (wallpaperEnabled) {
			// The chooser route runs from API 9 up, or earlier when WallpaperSupport.useChooser()
			// says so; otherwise the direct route in the else branch runs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useChooser()) {
				if (wallpaperEnabled) {
					String assetPath = getPhotoAssetPath(position);
					if (assetPath != "") {
						Uri fileUri = copyPhotoToPictures(position, wallpaperEnabled);

						File file = new File(fileUri.getPath());
						String path = file.getAbsolutePath();
						// Looks for an existing MediaStore row whose DATA column equals the copy's
						// path. If none is found, one is inserted, so the chooser always gets a
						// content Uri rather than a file path.
						Cursor cursor = this.getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[]{MediaStore.Audio.Media._ID},
								MediaStore.Files.FileColumns.DATA + "=? ",
								new String[]{path}, null);

						Uri contentUri = null;
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else {
							if (file.exists()) {
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.DATA, path);
								contentUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
						}
						if (cursor != null)
							cursor.close();
						if (contentUri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(contentUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							// Grants the app chosen by the user access to the content Uri.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();

							try {
								startActivity(chooser);
							} catch (ActivityNotFoundException e) {
								if (WallpaperSupport.hasFallback()) {
									WallpaperSupport.showFallback(this);
								} else try {
									if (assetPath != "") {
										try {
											// Set before setStream, because the wallpaper-changed
											// broadcast that setStream triggers is what shows the
											// success toast.
											wallpaperPending = true;
											InputStream inputStream = getResources().getAssets().open(assetPath);
											try {
												WallpaperManager manager = WallpaperManager.getInstance(this);
												manager.setStream(inputStream);
											} finally {
												inputStream.close();
											}
											getActivityTitleForAnalytics();
										} catch (IOException ex) {
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException ex) {
								}
							}
						}
					}
				}
			} else {
				// Direct route for devices below API 9 without the chooser; no file is copied and
				// no permission is involved.
				String assetPath = getPhotoAssetPath(position);
				if (assetPath != "") {
					try {
						wallpaperPending = true;
						InputStream inputStream = getResources().getAssets().open(assetPath);
						try {
							WallpaperManager manager = WallpaperManager.getInstance(this);
							manager.setStream(inputStream);
						} finally {
							inputStream.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override public final void onPageScrollStateChanged (int state) {
	}

	/**
	 * While dragging, the current page and the one to its right are both on screen, so both get
	 * the caption state, without animation.
	 */
	@Override
	public final void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
		updateFragmentAt(position, captionsVisible, false);
		updateFragmentAt(position + 1, captionsVisible, false);
	}

	@Override public final void onPageSelected (int position) {
        this.viewPager.e = null;
        updateFragmentAt(position, captionsVisible, false);
	}

	@Override
	protected String getActivityTitleForAnalytics () {
		return getString(R.string.Gallery175905_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics () {
		return "Photo";
	}

	/**
	 * Swaps the unpinned detail styles for their pinned counterparts; any other style passes
	 * through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId () {
		int res = super.getDetailOverridesResId();
		if (res == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			res = R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if (res == R.style.DetailOverrides_UnpinnedNoImage)
			res = R.style.DetailOverrides_PinnedNoImage;
		return res;
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray () {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity () {
		return true;
	}

	@Override
	protected boolean isParentReachable () {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	@Override
	public void onBackPressed () {
        super.onBackPressed();
	}

	/**
	 * Group ids match onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is consumed with
	 * no action, and any other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem menuItem) {
		int position = viewPager.getCurrentItem();
		if (position != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				case 1:
					if (wallpaperEnabled)
						checkStoragePermission();
					break;
				case 2:
					break;
				case 3:
					if (shareEnabled) {
						Intent shareIntent = createShareIntent(position);
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
            return true;
		}

        return super.onContextItemSelected(menuItem);
	}

	/**
	 * Caption state is restored before the adapter exists, because getItem passes captionsVisible
	 * to every new fragment. The receiver registered here is unregistered in onDestroy.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery175905_activity_title);
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
		captionStore = CaptionStore.getInstance(this);

		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		this.registerReceiver(wallpaperChangedReceiver, wallpaperFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		viewPager = (PhotoViewPager) findViewById(R.id.pager);
		// Turns 16 dp into pixels for the gap between pages; at density 2.0 that is 32 px.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        if (useStartIndex) {
			Bundle extras = getIntent().getExtras();
			int startingPosition = -1;
			if (extras != null)
				startingPosition = extras.getInt("index_position", -1);
			if (startingPosition != -1)
				viewPager.setCurrentItem(startingPosition, false);
        }

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdPlacements.CONTENT);
	}

	/**
	 * Every item uses id 0, so onContextItemSelected tells them apart by group id alone.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled)
			menu.add(1, 0,0, R.string.photo_context_menu_wallpaper);
		if (shareEnabled)
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
	}

	/**
	 * The captions and wallpaper items come from the inflated XML and are removed when disabled.
	 * The share item is added in code and always shown as a toolbar action.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
            if (!captionsDefault)
				menu.removeItem(R.id.captions);
			if (!wallpaperEnabled)
				menu.removeItem(R.id.set_as_wallpaper);
		}
		if (shareEnabled) {
			MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Loads a content ad into the same layout used in onCreate, once the base class triggers the
	 * delayed load.
	 */
	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdPlacements.CONTENT);
	}

    @Override
    public void onDestroy () {
        super.onDestroy();
        unregisterReceiver(wallpaperChangedReceiver);
    }

	/**
	 * Toggling captions animates only the current page. Other cached pages change instantly, and
	 * pages built later get the new value through getItem.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		int id = item.getItemId();
		switch (id)
		{
		case R.id.captions:
            captionsVisible = !captionsVisible;
			int currentIndex = viewPager.getCurrentItem();
			updateFragmentAt(currentIndex, captionsVisible, true);
			for (int i = 0; i < pagerAdapter.getCount(); ++i) {
				Fragment cached = null;
				// References emptied by destroyItem or by garbage collection give null and are
				// skipped.
				WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);
				if (reference != null)
					cached = reference.get();
				PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
				if (i == currentIndex || fragment == null)
					continue;
				fragment.setCaptionVisible(captionsVisible, false);
			}
			return true;
		case R.id.share:
			startActivity(createShareIntent(viewPager.getCurrentItem()));
			return true;
		case R.id.set_as_wallpaper:
			checkStoragePermission();
			return true;
        default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause () {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
            // Matches storagePermissionRequestCode; when granted, the flow resumes on whatever
            // page is current at that moment.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
		}
	}

    /**
     * Uses the same key and default as onCreate, so a restore without the key shows captions.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume () {
		super.onResume();
	}

	/**
	 * Saves the caption flag under "CaptionState" for onCreate and onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null)
			outState.putBoolean("CaptionState", captionsVisible);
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
	protected void setContentView () {
		setContentView(R.layout.photo_main);
	}

	/**
	 * Runs for every wallpaper-changed broadcast while the activity is alive. Clearing the flag
	 * keeps a later change made by another app from showing this toast.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Builds pages from the photo-files array and remembers each live fragment by position,
	 * through weak references, so the activity can update cached pages without keeping destroyed
	 * ones alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Empties the stored reference so caption toggles skip a fragment the pager has released.
		 */
		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			WeakReference<Fragment> reference = fragmentRefs.get(position);
			if (reference != null) {
				reference.clear();
			}
		}

		/**
		 * Reads the resource array on every call; the page count is the number of photo-file
		 * entries.
		 */
		@Override
		public final int getCount() {
            return getResources().getStringArray(R.array.Gallery175905_photo_files).length;
		}

		/**
		 * The titles and captions arrays are indexed by the same position, so each must have at
		 * least as many entries as photo files.
		 */
		@Override
		public final Fragment getItem (int position) {
			Resources res = getResources();
			if (res != null) {
				String[] photoFiles = res.getStringArray(R.array.Gallery175905_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery175905_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Gallery175905_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					return PhotoViewerFragment.newInstance("Gallery175905/gallery_736323_498785_175905/" + photoFiles[position],
							photoTitles[position], photoCaptions[position], captionsVisible, captionStore);
				}
			}
			return null;
		}

		/**
		 * Replaces any earlier reference for this position with the fragment now in use.
		 */
		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			Object object = super.instantiateItem(container, position);
			if (object != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) object;
				WeakReference<Fragment> reference = fragmentRefs.get(position);
				if (reference != null) {
					reference.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return object;
		}
	}
}
