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
import android.provider.MediaStore.Images;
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that shows the gallery's photos in a pager, with captions,
 * sharing and set-as-wallpaper options.
 */
public class Gallery175878 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	
	/** Context menu group of the set-as-wallpaper item. */
	private static final int SET_WALLPAPER_MENU_ITEM_ID = 1;

	/** Context menu group of the share item. */
	private static final int SHARE_MENU_ITEM_ID = 3;

	/** Bundle key of the caption visibility state. */
	private static final String KEY_CAPTIONS_STATE = "CaptionState";

	/** Helper used to decide whether the parent activity is reachable. */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	int currentPosition = -1;

	/** The pager adapter for the ViewPager that is outputting photos. */
	PhotoPagerAdapter pagerAdapter;

	/** The pager fed by the above pager adapter. */
	PhotoViewPager pager;

	/** Flag that indicates whether the current intent arguments include some
	 * form of index to use when instantiating the fragment */
	private boolean restoreIndexFromIntent = false;
	
	/** Flag that, when true, enables the wallpaper option. */
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();

	/** Flag that, when true, enables the share option. */
	private boolean shareEnabled = true;
	
	/** Flag that can set whether the captions are displayed by default for
	 * photos that have them. */
	private boolean captionsDefault = true;

	/** The reference containing the active WallpaperChangedReceiver. Will be
	registered in onCreate() and unregistered in onDestroy(). */
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();

	/** Flag to indicate whether the receiver for the wallpaper changed event
	 * should display the success message. */
	private boolean wallpaperPending = false;
	
	/** Current caption visibility state, preserved through things like orientation changes. */
	private boolean captionsVisible = captionsDefault;

	/** The CaptionStore preferences provider instance that this activity will use. */
	private CaptionStore captionStore = null;
	
	/**
	 * Saves the indicated asset photo from the assets and returns a URI
	 * to the resulting file.
	 * @param position Index of the photo in the array resource that lists them.
	 * @param for_wallpaper True if saving wallpaper, false if share.
	 */
	private Uri saveAssetToPictures(int position, boolean for_wallpaper) {
		Uri saved_uri = null;
		String photo_path = getPhotoPath(position);
		if (photo_path != "") {
			AssetFileDescriptor afd;
			AssetManager assetManager = getResources().getAssets();
			Uri asset_uri = Uri.parse(photo_path);
			if (asset_uri != null) {
				String lastPath = asset_uri.getLastPathSegment();
				String fileName = lastPath;
				// The extension keeps its dot, so "sunset.png" gives ".png".
				String extension = extensionOf(lastPath);
				if (for_wallpaper) {
					if (lastPath != null && !"".equals(lastPath)) {
						// A wallpaper copy keeps the asset's extension but not its name, so
						// "sunset.png" is saved as "wallpaper.png", then "wallpaper1.png", and so
						// on.
						fileName = "wallpaper";
						extension = extensionOf(lastPath);
					} else {
						fileName = "wallpaper";
						extension = ".jpg";
					}
				} else {
					// Sharing
					if (lastPath == null || "".equals(lastPath)) {
						fileName = "image";
						extension = ".jpg";
					}
				}
	
				File directory;
				// getExternalStoragePublicDirectory exists only from API 8. Older devices get the
				// same Pictures subfolder built by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					directory = new File(
							Environment.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_PICTURES),
									File.separator + "Attitude Quotes Wallpapers");
				} else {
					directory = new File(
							Environment.getExternalStorageDirectory() + File.separator +
							"Pictures" + File.separator + "Attitude Quotes Wallpapers");
				}
				if (!directory.exists()) {
					directory.mkdirs();
				}
				
				String filePathName = directory.getAbsolutePath();
				if (filePathName != null) {
					filePathName = buildUniqueFileUrl(directory.getAbsolutePath(), fileName, extension);
				}
				// A URI is returned only when a name was built and the copy below succeeds.
				// setAsWallpaper looks the path up in the MediaStore and inserts a row only when
				// the file exists.
				saved_uri = (filePathName != null) ? Uri.parse(filePathName) : null;
				File file = (saved_uri != null) ? new File(saved_uri.getPath()) : null;
				if (file != null) {
					try {
						afd = assetManager.openFd(photo_path);
						copyAssetToFile(afd, file);
						
						// Trigger a media scan of the saved file so it will show up immediately
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, saved_uri);
						sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
						file.delete();
						saved_uri = null;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		
		return saved_uri;
	}
	
	/**
	 * Find an unused filename by incrementing a counter until an unused filename is found.
	 * @param destinationDir The destination directory on file system as a string.
	 * @param fileName The file's default base name.
	 * @param extension The file extension.
	 * @return A file URL for the first file name that does not exist yet.
	 */
	private static String buildUniqueFileUrl(String destinationDir, String fileName, String extension) {
		String uniqueFileName = fileName + extension;
		File candidate = new File(destinationDir, uniqueFileName);
		int counter = 0;
		// Tries the plain name first, then appends a counter starting at 1. If "wallpaper.jpg" and
		// "wallpaper1.jpg" already exist, the result ends in "wallpaper2.jpg". The loop has no
		// upper bound and stops only at a free name.
		while (candidate.exists()) {
			++counter;
			uniqueFileName = fileName + counter + extension;
			candidate = new File(destinationDir, uniqueFileName);
		}
		return "file://" + destinationDir + File.separator + uniqueFileName;
	}
	
	/** The permission request code we are using when asking for write permissions. */
	private int permissionRequestCode;

	/** Requests the permission to write to storage from the user. */
	private void requestWritePermissionAndSave() {
		// The code 2 must match the check in onRequestPermissionsResult. Otherwise the grant never
		// leads to setAsWallpaper.
		permissionRequestCode = 2;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String reason = getString(R.string.file_save_permission_request);
				// The same listener serves OK and Cancel. Only BUTTON_POSITIVE requests the
				// permission, and Cancel does nothing.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery175878.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							default:
								break;
						}
					}
				};
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setMessage(reason).setPositiveButton(android.R.string.ok, listener);
				builder.setNegativeButton(android.R.string.cancel, listener);
				builder.create().show();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		} else {
			// The permission is already granted, so the current page is saved straight away.
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Display the indicated fragment's captions based on the indicated state.
	 * @param fragmentIndex Index of the fragment in the pager.
	 * @param showCaptions True if the caption should show, false if hiding.
	 * @param switchingFragments True if we're either swiping away or back to this fragment.
	 */
	private void setFragmentCaptions(int fragmentIndex, boolean showCaptions, boolean switchingFragments) {
		// This guard is needed because callers pass position + 1, which equals getCount() on the
		// last page.
		if (fragmentIndex < 0 || fragmentIndex >= pagerAdapter.getCount())
			return;
		
		// instantiateItem returns the live fragment when one exists, otherwise it creates one.
		// Either way it refreshes fragmentRefs for that position.
		PhotoViewerFragment fragment =
				(PhotoViewerFragment)pagerAdapter.instantiateItem(pager, fragmentIndex);
		if (fragment != null) {
			fragment.setCaptionVisible(showCaptions, switchingFragments);
		}
	}

	/**
	 * Copies the indicated asset content to the indicated file.
	 * @param afd Asset file descriptor to read from.
	 * @param toFile File instance to write to.
	 * @throws IOException If reading, writing or closing fails.
	 */
	private static void copyAssetToFile(android.content.res.AssetFileDescriptor afd, File toFile) throws IOException {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			// Copies in 8 KB chunks until read() returns -1. Exceptions are logged and rethrown,
			// so saveAssetToPictures' catch still sees them.
			byte[] buf = new byte[8192];
			int bytes_read = -1;
			bis = new BufferedInputStream(afd.createInputStream());
			bos = new BufferedOutputStream(new FileOutputStream(toFile));
			while((bytes_read = bis.read(buf)) != -1) {
				bos.write(buf, 0, bytes_read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Builds an intent to share using a system-provided implementation of the Intent.ACTION_SEND.
	 * @return An intent that can be launched using startActivity() to share, or null if failure.
	 */
	private Intent buildShareIntent(int position) {
		Intent shareIntent = null;
		if (shareEnabled) {
			if (shareEnabled) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				String photo_path = getPhotoPath(position);
				// For sharing, no file is written. The asset path is appended to the provider
				// authority, e.g.
				// ".../FileAssetProvider/Gallery175878/gallery_736323_498785_175878/a.jpg".
				if (photo_path != "") {
					// Build the content URI based on the name of the asset file here:
					Uri fileURI = Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + photo_path);
					shareIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
				} else {
					// An out-of-range position yields a null result, and no chooser is built.
					shareIntent = null;
				}
			}
			// The chooser is built only around a non-null intent, so null passes through to the
			// caller.
			if (shareIntent != null) {
				shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		
		return shareIntent;
	}
	
	/**
	 * Returns the full path for the indexed photo.
	 * @param index The index of the photo to search for in the string array.
	 * @return The full path for the indexed photo, if found. Otherwise, an empty string.
	 */
	private String getPhotoPath(int index) {
		Resources res = getResources();
		String[] photo_files =
				res.getStringArray(R.array.Gallery175878_photo_files);
		// Negative or too-large indexes, including the pager's -1, give "".
		if (index >= 0 && index < photo_files.length) {
			String photo_file = photo_files[index];
			if (!"".equals(photo_file)) {
				return "Gallery175878/gallery_736323_498785_175878/" + photo_file;
			}
		}
		
		return "";
	}

	/** Saves the indicated photo to the pictures folder and lets the user set it as wallpaper.
	 * @param position Index of the photo in the array resource that lists them. */
	private void setAsWallpaper(int position) {
		if (!wallpaperEnabled)
			return;
		
		// Old devices without set-as support get the wallpaper set directly from the asset
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
			String photo_path = getPhotoPath(position);
			if (photo_path != "") {
				try {
					// The flag is raised before setStream so the wallpaper-changed broadcast can
					// show the success toast. It is cleared again on failure so no false success
					// is reported.
					wallpaperPending = true;
					InputStream inputStream =
							getResources().getAssets().open(photo_path); // asset file name
					try {
						WallpaperManager.getInstance(this).setStream(inputStream);
					} finally {
						try { inputStream.close(); } catch (IOException ignored) { }
					}
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
			
			return;
		}
		
		if (!wallpaperEnabled)
			return;

		String photo_path = getPhotoPath(position);
		if (photo_path != "") {
			File photoFile = null;
			// wallpaperEnabled is always true at this point because of the early returns, so the
			// copy is named "wallpaper…".
			Uri saved_uri = saveAssetToPictures(position, wallpaperEnabled);
			if (saved_uri != null) {
				// Must use the absolute path from the provider resource URI
				photoFile = new File(saved_uri.getPath());
			}
			Uri contentUri = null;
			if (photoFile != null) {
				// Find photo by its file path.
				String filePath = photoFile.getAbsolutePath();
				// Looks up the saved file by its _data path. A hit becomes
				// ".../images/media/<id>".
				Cursor cursor = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
						new String[] {Images.Media._ID}, "_data=? ",
						new String[] {filePath}, null);
				if (cursor != null && cursor.moveToFirst()) {
					int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
					int id = cursor.getInt(idIndex);
					contentUri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
				} else if (photoFile.exists()) {
					// Photo not indexed yet, so add it to the media store.
					ContentValues values = new ContentValues();
					values.put(Images.Media.DATA, filePath);
					// insert returns the new row's URI, or null, in which case no chooser is
					// shown.
					contentUri = 
					getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
				}
				if (cursor != null) {
					cursor.close();
				}
			}

			// Let the user pick an app to set the saved photo with.
			if (contentUri != null) {
				// ATTACH_DATA lets the user pick the app that applies the photo. The grant flags
				// give that app access to the content URI.
				Intent attachDataIntent = new Intent("android.intent.action.ATTACH_DATA");
				attachDataIntent.setDataAndType(contentUri, "image/*");
				attachDataIntent.putExtra("mimeType", "image/*");
				attachDataIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				Intent chooser = Intent.createChooser(
						attachDataIntent, getString(R.string.set_as_chooser_title));
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
				
				getActivityTitleForAnalytics();
				try {
					startActivity(chooser);
				} catch (ActivityNotFoundException e) {
					// Only runs when no installed activity accepts ATTACH_DATA.
					if (WallpaperSupport.hasFallback()) {
						WallpaperSupport.showFallback(this);
					} else {
						// No app handles the request, so set the wallpaper directly.
						try {
							if (photo_path != "") {
								try {
									// This mirrors the old-device path above: raise the flag, set
									// the stream, and clear the flag with a toast on failure.
									wallpaperPending = true;
									InputStream inputStream =
											getResources().getAssets().open(photo_path);
									try {
										WallpaperManager.getInstance(this).setStream(inputStream);
									} finally {
										try { inputStream.close(); } catch (IOException ignored) { }
									}
									getActivityTitleForAnalytics();
								} catch (IOException ioe) {
									wallpaperPending = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								}
							}
						} catch (NullPointerException npe) {
							// ignored
						}
					}
				}
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Keep the captions of the current and the next page in the current state while swiping
	    setFragmentCaptions(position, captionsVisible, false);
	    setFragmentCaptions(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		this.pager.e = null;
		setFragmentCaptions(position, captionsVisible, false);
	}

	/**
	 * @see AndromoActivity#getActivityTitleForAnalytics()
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery175878_activity_title);
	}

	/**
	 * @see AndromoActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}
	
	@Override
	protected int getDetailOverridesResId() {
        // Only the two unpinned styles are redirected. Any other style id passes through
        // unchanged.
        int resId = super.getDetailOverridesResId();

        // Redirect "unpinned" layouts to the "pinned" layouts.
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        
		return resId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Returns the array of the parent class names. */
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
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// With no current page there is nothing to act on, so the superclass handles the item.
		int position = pager.getCurrentItem();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		// Items are told apart by group, not item id, because onCreateContextMenu adds every item
		// with item id 0. Group 2 is never added here, but it is still consumed.
		switch (item.getGroupId()) {
			case SET_WALLPAPER_MENU_ITEM_ID:
				if (wallpaperEnabled) {
					requestWritePermissionAndSave();
				}
				return true;
			case 2:
				// No action for this group
				return true;
			case SHARE_MENU_ITEM_ID:
				if (shareEnabled) {
					Intent intent = buildShareIntent(position);
					if (intent != null) {
						startActivity(intent);
					}
				}
		        return true;
		    default:
				return super.onContextItemSelected(item);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery175878_activity_title);

		// A missing key restores captions as visible.
		if (savedInstanceState != null) {
			this.captionsVisible =
					savedInstanceState.getBoolean(KEY_CAPTIONS_STATE, true);
		} else {
			this.captionsVisible = captionsDefault;
		}
		
		// Create the backing store for the fragments to recall their caption prefs
		this.captionStore = CaptionStore.getInstance(this);
		
		// Register a broadcast receiver that listens for whenever the wallpaper changes.
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with the unregister in onDestroy(). Registering only here keeps that single
		// unregister balanced.
		registerReceiver(this.wallpaperChangedReceiver, filter);
		
		// Create an adapter that can return fragments and subsequently can be associated with a pager.
		this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		// The view with id pager in R.layout.photo_main must be a PhotoViewPager, or this cast
		// throws.
		this.pager = ((PhotoViewPager) findViewById(R.id.pager));

		// Converts 16 dp to pixels, e.g. 32 px at density 2.0.
		this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

		// Map the adapter to the pager for swiping action.
		this.pager.setAdapter(pagerAdapter);

		// Prepare to receive page change notifications.
		this.pager.setOnPageChangeListener(this);

		if (restoreIndexFromIntent) {
			// Restore 'index_position' bundle extra that specifies
		    // which photo should be initially displayed.
		    int currentPage = -1;
		    Bundle extras = getIntent().getExtras();
		    if (extras != null)
		        currentPage = extras.getInt("index_position", -1);
		    // The -1 default means no index_position extra, so the pager stays on its first page.
		    if (currentPage != -1)
		        this.pager.setCurrentItem(currentPage, false);
		}
		
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
            menu.add(SET_WALLPAPER_MENU_ITEM_ID, 0, 0, R.string.photo_context_menu_wallpaper);
        }
		if (shareEnabled) {
			menu.add(SHARE_MENU_ITEM_ID, 0, 0, R.string.photo_context_menu_share);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu photoViewerMenu) {
		// Create the base menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, photoViewerMenu);

		// Only offer the toggles whose features are enabled
		if (photoViewerMenu != null) {
			// The captions toggle is offered only when captions are shown by default.
			if (captionsDefault == false) {
				photoViewerMenu.removeItem(R.id.captions);
			}
			if (wallpaperEnabled == false) {
				photoViewerMenu.removeItem(R.id.set_as_wallpaper);
			}
		}
		
		// Should action bar share be available?
		if (shareEnabled) {
			// Add an icon to the action bar for sharing.
			MenuItem shareActionItem = photoViewerMenu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				// Show share as an icon
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		
		return super.onCreateOptionsMenu(photoViewerMenu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregister the wallpaper change receiver registered in onCreate().
		unregisterReceiver(this.wallpaperChangedReceiver);
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			case R.id.captions:
				// Toggle the state of the current captions preference
				this.captionsVisible = !this.captionsVisible;

				// The current page is updated with switchingFragments true. Other live pages are
				// updated without it.
				int currentItemPosition = pager.getCurrentItem();
				
				// Apply the new state to the current fragment first.
				setFragmentCaptions(currentItemPosition, this.captionsVisible, true);
				
				// Apply the new state to the other fragments that are still alive.
				for (int i = 0; i < pagerAdapter.getCount(); ++i) {
					Fragment fragment = null;
					// A reference is null for positions never created and empty after destroyItem
					// or collection. Those pages are skipped and pick up captionsVisible when
					// getItem recreates them.
					WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
					if (ref != null) {
						fragment = ref.get();
					}
					PhotoViewerFragment pvf = (PhotoViewerFragment) fragment;
					if (i != currentItemPosition && pvf != null) {
						pvf.setCaptionVisible(this.captionsVisible, false);
					}
				}
	
				return true;
			case R.id.share:
				startActivity(buildShareIntent(pager.getCurrentItem()));
				return true;
			case R.id.set_as_wallpaper:
				requestWritePermissionAndSave();
				return true;
	        default:
	            // If we got here, the user's action was not recognized.
	            // Invoke the superclass to handle it.
	            return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * @see AndromoActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes other than 2 belong to the superclass.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array or a denial leaves the photo unsaved, with no message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setAsWallpaper(pager.getCurrentItem());
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// As in onCreate, a missing key means captions are visible.
		if (savedInstanceState != null) {
			this.captionsVisible =
					savedInstanceState.getBoolean(KEY_CAPTIONS_STATE, true);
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
		
		// Save the caption visibility state.
		if (outState != null) {
			// onCreate and onRestoreInstanceState read this key back.
			outState.putBoolean(KEY_CAPTIONS_STATE, this.captionsVisible);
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
		setContentView(R.layout.photo_main);
	}

	/**
	 * Pager adapter that creates a PhotoViewerFragment for each photo, with its
	 * title, caption, caption state and the shared viewer preferences.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/** Weak references to the fragments created by this adapter, by position. */
		Map<Integer, WeakReference<Fragment>> fragmentRefs =
				new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// The entry stays in the map but is emptied, so the captions loop skips destroyed
			// pages.
			WeakReference<Fragment> r = fragmentRefs.get(Integer.valueOf(position));
			if (r != null) {
				r.clear();
			}
		}
		
		@Override
		public int getCount() {
			// Each entry in the photo files array produces a fragment we can display in our pager
			Resources res = getResources();
			String[] photo_files =
					res.getStringArray(R.array.Gallery175878_photo_files);
			// The files array alone sets the page count, and it is re-read on every call.
			return photo_files.length;
		}

		@Override
		public Fragment getItem(int idx) {
			// All photos come from the assets folder
			String photo_path = null;
			String photo_title = null;
			String photo_caption = null;
			Resources res = getResources();
			if (res != null) {
				String[] photo_files =
						res.getStringArray(R.array.Gallery175878_photo_files);
				String[] photo_titles =
						res.getStringArray(R.array.Gallery175878_photo_titles);
				String[] photo_captions =
						res.getStringArray(R.array.Gallery175878_photo_captions);
				// The title and caption arrays must be at least as long as the files array. A
				// shorter one throws ArrayIndexOutOfBoundsException at the same idx.
				if (photo_files != null && photo_titles != null
						&& photo_captions != null) {
					String photo_file = photo_files[idx];
					photo_path = "Gallery175878/gallery_736323_498785_175878/" + photo_file;
					photo_title = photo_titles[idx];
					photo_caption = photo_captions[idx];
				}
				
				if (photo_path != null) {
					// New fragments start from the activity's current captionsVisible and share
					// the one CaptionStore.
					return PhotoViewerFragment.newInstance(photo_path,
							photo_title, photo_caption, captionsVisible, captionStore);
				}
			}
			
			return null;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment)super.instantiateItem(container, position);
			if (fragment == null) {
				return null;
			}
			
			// Any older reference for this position is cleared first, so the map holds at most one
			// per position.
			WeakReference<Fragment> r = fragmentRefs.get(Integer.valueOf(position));
			if (r != null) {
				r.clear();
			}
			
			fragmentRefs.put(Integer.valueOf(position), new WeakReference<Fragment>(fragment));
			
			return fragment;
		}
	}

	/** The receiver to callback to if the wallpaper is changed. It shows a
	 * message once the wallpaper is set to let the user know that it
	 * was successful. */
	private final class WallpaperChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only changes this activity started produce the toast. The flag is cleared after the
			// first broadcast, so later wallpaper changes stay silent.
			if (wallpaperPending) {
				// Display a success message to the user
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
}
