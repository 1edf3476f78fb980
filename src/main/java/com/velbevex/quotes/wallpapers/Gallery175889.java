/*
 * Shows a swipeable gallery of bundled image assets, one PhotoViewerFragment per page, built by
 * the nested pager adapter from three parallel string arrays. The user can toggle captions, share
 * the current image through a content URI, or set it as wallpaper. The captionsVisible flag is
 * shared by the page-change callbacks, the options menu and the adapter, and it survives
 * recreation through the saved-state bundle. Setting a wallpaper first passes a storage-permission
 * check. The asset is then either streamed straight into WallpaperManager, or copied to the public
 * Pictures folder, registered with the media store and offered to a "set as" chooser.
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

public class Gallery175889 extends AndromoActivity implements ViewPager.OnPageChangeListener {

  /**
   * Toasts only when wallpaperPending was set by a direct setStream call, so wallpaper changes
   * from other apps or from the chooser path stay silent. Clearing the flag makes one direct set
   * produce at most one toast.
   */
  private final class WallpaperChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (wallpaperPending) {
        Toast.makeText(context,
            R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }
  /**
   * Both pager fields are assigned in onCreate, so every callback that reads them relies on
   * onCreate having run first.
   */
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager pager;

  /**
   * Bundle key under which captionsVisible is written in onSaveInstanceState and read back in
   * onCreate and onRestoreInstanceState.
   */
  static final String STATE_CAPTIONS = "CaptionState";

  /**
   * These values are context-menu group ids, not item ids; onContextItemSelected switches on the
   * group, and group 2 is consumed with no action.
   */
  static final int MENU_SET = 1;
  static final int MENU_SHARE = 3;
  /**
   * Turns one entry of the photo_files array into an asset path; for example, the id "a.jpg"
   * becomes "Gallery175889/gallery_736323_498785_175889/a.jpg". PhotoPagerAdapter.getItem builds
   * the same prefix by concatenation, so the two must change together.
   */
  static final String FILE_PATTERN = "Gallery175889/gallery_736323_498785_175889/%s";

  int selectedIndex = -1;
  /**
   * When true, onCreate jumps to the page given by the intent extra "index_position"; with the
   * value false here, that block is skipped.
   */
  private boolean startAtIndex = false;
  /**
   * Evaluated once per instance. When false, no wallpaper menu items are added and setAsWallpaper
   * does nothing.
   */
  private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
  private boolean shareEnabled = true;
  private boolean captionsEnabled = true;
  /**
   * Set to 2 before every permission request, which is the only code onRequestPermissionsResult
   * handles itself.
   */
  private int writePermissionRequestCode;
  private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
  private boolean wallpaperPending = false;

  /**
   * Starts as captionsEnabled at construction; onCreate and onRestoreInstanceState may then
   * overwrite it from saved state.
   */
  private boolean captionsVisible = captionsEnabled;
  private CaptionStore captionStore = null;

  private static NavigationHelper navigationHelper = new NavigationHelper();

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // During a drag, the current page and the one to its right are both on screen, so both get the
    // caption setting; updateFragment ignores position + 1 when it passes the last page.
    updateFragment(position, captionsVisible, false);
    updateFragment(position + 1, captionsVisible, false);
  }

  @Override
  public void onPageSelected(int position) {
    pager.e = null;
    // Reapplies the caption setting, without animation, to the page that just became current.
    updateFragment(position, captionsVisible, false);
  }

  @Override
  public void onPageScrollStateChanged(int state) { }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery175889_activity_title);

    // With no saved state, captions start as captionsEnabled; on recreation the saved flag wins,
    // and it defaults to true if the key is absent.
    captionsVisible = savedInstanceState == null
               ?   captionsEnabled
               :   savedInstanceState.getBoolean(STATE_CAPTIONS, true);

    captionStore = CaptionStore.getInstance(this);

    // Register for the wallpaper-changed broadcast.
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Registered for the whole life of the activity, not just while it is visible; onDestroy
    // unregisters it to match.
    registerReceiver(wallpaperChangedReceiver, intentFilter);

    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    pager = (PhotoViewPager)findViewById(R.id.pager);
    // Converts 16dp into pixels for the current screen density (32 px at a density of 2.0) and
    // uses it as the gap between pages.
    pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(this);

    if (startAtIndex) {
      Bundle extras = getIntent().getExtras();
      int index = extras != null ? extras.getInt("index_position", -1) : -1;
      if (index != -1)
        pager.setCurrentItem(index, false);
    }

    // The same content ad slot is loaded again in onDelayedAdLoad.
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
  }

  /**
   * Replaces each of the two unpinned detail styles with its pinned counterpart; any other style
   * id is returned unchanged.
   */
  protected int getDetailOverridesResId() {
    int overrideId = super.getDetailOverridesResId();

    if (overrideId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
      return R.style.DetailOverrides_PinnedWithBackgroundImage;
    if (overrideId == R.style.DetailOverrides_UnpinnedNoImage)
      return R.style.DetailOverrides_PinnedNoImage;

    return overrideId;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected void setContentView() {
	  setContentView(R.layout.photo_main);
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean isDetailActivity() {
    return true;
  }

  /**
   * Both items use item id 0, so only their group ids (MENU_SET, MENU_SHARE) tell them apart.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    menu.setHeaderTitle(R.string.photo_context_menu_title);

    if (wallpaperEnabled) {
      menu.add(MENU_SET, 0, 0, R.string.photo_context_menu_wallpaper);
    }

    if (shareEnabled) {
      menu.add(MENU_SHARE, 0, 0, R.string.photo_context_menu_share);
    }
  }

  public boolean onContextItemSelected(MenuItem item) {

    int index = pager.getCurrentItem();

    // If no page is current, the selection is passed to the superclass untouched.
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case MENU_SET: {
        if (wallpaperEnabled) {
          setWallpaperWithPermission();
        }
      }
      break;
      case 2:
      break;
      case MENU_SHARE: {
        if (shareEnabled) {
          // createShareIntent returns null when the index has no asset, hence the check before
          // startActivity.
          Intent intent = createShareIntent(index);

          if (intent != null) {
            startActivity(intent);
          }
        }
      }
      break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Needs WRITE_EXTERNAL_STORAGE before any wallpaper attempt, because the chooser path writes a
   * copy into public storage. If the permission is already held, the current page is set at once.
   * Otherwise the answer arrives later in onRequestPermissionsResult. In the rationale dialog,
   * only the positive button requests the permission; cancel does nothing.
   */
  private void setWallpaperWithPermission() {
    writePermissionRequestCode = 2;
    if (ContextCompat.checkSelfPermission(Gallery175889.this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery175889.this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        String text = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickAction = new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // We can request the permission.
                ActivityCompat.requestPermissions(Gallery175889.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    writePermissionRequestCode);
              }
              default:
                break;
            }
          }
        };
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, clickAction)
            .setNegativeButton(android.R.string.cancel, clickAction)
            .create()
            .show();

      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(Gallery175889.this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            writePermissionRequestCode);
      }
    } else {
      setAsWallpaper(pager.getCurrentItem());
    }
  }

  /**
   * Out-of-range positions are ignored, such as position + 1 from onPageScrolled on the last page.
   * instantiateItem returns the fragment already held for that position, or creates one through
   * getItem, and it records the result in fragmentRefs.
   */
  private void updateFragment(int position, boolean captions, boolean animate) {
    if (position < 0 || position >= pagerAdapter.getCount())
      return;

    PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
    if (fragment != null)
      fragment.setCaptionVisible(captions, animate);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
                       int[] grantResults) {
    switch (requestCode) {
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Uses whichever page is current when the result arrives, which may differ from the page
          // current at request time if the user swiped meanwhile.
          setAsWallpaper(pager.getCurrentItem());
        }
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Streams the asset into destFile in 8 KB chunks until read returns -1. It closes both streams
   * in finally, and it logs any IOException before rethrowing it, so callers see every failure.
   */
  private static void copyAssetToFile(final AssetFileDescriptor fd, File destFile) throws IOException {
    InputStream is = null;
    OutputStream os = null;

    try {
      is = new BufferedInputStream(fd.createInputStream());
      os = new BufferedOutputStream(new FileOutputStream(destFile));

      byte[] buffer = new byte[8 * 1024];

      int n;
      while ((n = is.read(buffer)) != -1) {
        os.write(buffer, 0, n);
      }

    } catch (IOException e) {
      e.printStackTrace();
      throw e;

    } finally {
      try {
        if (is != null)
          is.close();
        if (os != null)
          os.close();
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  private Uri saveToPictures(int index, boolean isWallpaper) {
    String path = getPhotoPath(index);
    if (path == "") {
      return null;
    }

    Uri fileUri = Uri.parse(path);
    if (fileUri == null) {
      return null;
    }

    String fileName = fileUri.getLastPathSegment();
    String fileBaseName = fileName;
    String fileExt = extensionOf(fileName);
    if (isWallpaper) {
      if (fileName != null && !"".equals(fileName)) {
        fileExt = extensionOf(fileName);
        fileBaseName = "wallpaper";
      } else {
        fileBaseName = "wallpaper";
        fileExt = ".jpg";
      }
    } else {
      if (fileName == null || "".equals(fileName)) {
        fileBaseName = "image";
        fileExt = ".jpg";
      }
    }

    File dir;
    // From Froyo on, the system's public Pictures directory is used. Older builds assemble the
    // same Pictures path under the external storage root, so both end in the same subfolder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
    } else {
      dir = new File(Environment.getExternalStorageDirectory()
          + File.separator + "Pictures"
          + File.separator + "Attitude Quotes Wallpapers");
    }

    if (!dir.exists()){
      // Creates the folder and any missing parents on first use.
      dir.mkdirs();
    }

    String finalPath = dir.getAbsolutePath();

    if (finalPath != null) {
      finalPath = uniqueFilePath(finalPath, fileBaseName, fileExt);
    }

    Uri imageUri = null;
    if (finalPath != null) {
      imageUri = Uri.parse(finalPath);
    }

    File file = null;
    if (imageUri != null) {
      file = new File(imageUri.getPath());
    }

    if (file != null) {
      try {
        AssetFileDescriptor fd = getResources().getAssets().openFd(path);
        copyAssetToFile(fd, file);
        // Asks the media scanner to index the new copy so it shows up in gallery apps.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }

    }

    return imageUri;
  }

  private static String uniqueFilePath(String finalPath, String fileBaseName, String fileExt) {
    File file = new File(finalPath, fileBaseName + fileExt);
    int i = 0;
    while (file.exists()) { // if filename exists, rename by appending file counter.
      i++;
      file = new File(finalPath, fileBaseName + i + fileExt);
    }

    finalPath = "file://" + finalPath + File.separator + file.getName();
    return finalPath;
  }

  protected void onPause() {
    super.onPause();
  }

  protected void onResume() {
    super.onResume();
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

	// Saves the caption toggle so a recreated activity restores it in onCreate.
	if (outState != null)
		outState.putBoolean(STATE_CAPTIONS, captionsVisible);
	}

	protected void onRestoreInstanceState(Bundle inState) {
	    // Restores the flag before the superclass call, so any fragment state restored during that
	    // call already sees the saved value.
	    if (inState != null)
	    	captionsVisible = inState.getBoolean(STATE_CAPTIONS, true);

	    super.onRestoreInstanceState(inState);
	}

	/**
	 * Builds an ACTION_SEND intent whose stream is a content URI, made from the app's
	 * FileAssetProvider authority followed by the asset path, and wraps it in a chooser. The MIME
	 * type is always image/jpeg. It returns null when sharing is off or the index has no asset.
	 */
	private Intent createShareIntent(int index) {
		Intent shareIntent = null;

		if (shareEnabled) {

			if (shareEnabled) {
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("image/jpeg");

				String path = getPhotoPath(index);
				if (path != "") {
					Uri fileUri = Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + path);

					i.putExtra(Intent.EXTRA_STREAM, fileUri);
				} else {
					i = null;
				}

				shareIntent = i;
			}

			if (shareIntent != null) {
				Resources res = getResources();

				shareIntent = Intent.createChooser(shareIntent, res.getString(R.string.share_using));
			}
		}
		return shareIntent;
	}

	/**
	 * Maps a page index to its asset path. It returns "" when the index is outside the photo_files
	 * array (for example, index 3 when there are 3 entries) or when the entry is empty, and
	 * callers test for "" before using the path.
	 */
	private String getPhotoPath(int index) {
		Resources res = getResources();

		String[] fileIds = res.getStringArray(R.array.Gallery175889_photo_files);
		String path = "";

		if (index >= 0 && index < fileIds.length) {
			String fId = fileIds[index];

			if (!"".equals(fId)) {
				path = String.format(FILE_PATTERN, fId);
			}
		}

		return path;
	}

	/**
	 * Uses one of two strategies. Before Gingerbread, when WallpaperSupport.useChooser is false,
	 * the asset is streamed straight into WallpaperManager. Otherwise a copy is saved to Pictures,
	 * matched to a media store row, and handed to an ATTACH_DATA chooser. When no app can handle
	 * that intent, it shows WallpaperSupport's fallback if there is one, or else sets the
	 * wallpaper directly.
	 */
	private void setAsWallpaper(int index) {
		if (wallpaperEnabled) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
					&& !WallpaperSupport.useChooser()) {
				// Set the wallpaper directly.
				String path = getPhotoPath(index);
				if (path != "") {
					try {
						// Raised before setStream so that the wallpaper-changed broadcast it
						// causes finds the flag set. It is lowered on failure so a later unrelated
						// change does not toast.
						wallpaperPending = true;

						InputStream stream = getResources().getAssets().open(path);
						try {
							WallpaperManager.getInstance(this).setStream(stream);
						} finally {
							closeQuietly(stream);
						}

						getActivityTitleForAnalytics();
					} catch (IOException ex) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

				if (wallpaperEnabled) {
					String path = getPhotoPath(index);
					if (path != "") {
						// wallpaperEnabled is true here, so the saved copy is named "wallpaper"
						// plus a counter if needed.
						Uri imageUri = saveToPictures(index, wallpaperEnabled);
						if (imageUri == null) {
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							return;
						}

						File file = new File(imageUri.getPath());
						String imageFilePath = file.getAbsolutePath();

						// Searches the media store for a row whose DATA column equals the copy's
						// absolute path. A hit's id is appended to EXTERNAL_CONTENT_URI, giving a
						// content URI such as .../images/media/42.
						Cursor cursor = getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[]{MediaStore.Images.Media._ID},
								MediaStore.Images.Media.DATA + "=? ",
								new String[]{imageFilePath}, null);
						Uri uri = null;
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor
									.getColumnIndex(MediaStore.MediaColumns._ID));
							uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

						} else {
							// The scanner broadcast is asynchronous and may not have indexed the
							// file yet, so a row pointing at the file is inserted to get a content
							// URI now.
							if (file.exists()) {
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.DATA, imageFilePath);
								uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
						}
						if (cursor != null) {
							cursor.close();
						}

						if (uri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(uri, "image/*");
							intent.putExtra("mimeType", "image/*");

							// Lets the app chosen from the chooser read and write the content URI
							// it receives.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							getActivityTitleForAnalytics();

							try {
								startActivity(chooser);
								return;
							} catch (ActivityNotFoundException e) {
								WallpaperManager wpMgr = null;

								if (WallpaperSupport.hasFallback()) {
									WallpaperSupport.showFallback(this);
								} else {
									// Fall back to setting the wallpaper directly.
										try {
											if (path != "") {
												try {
													InputStream stream = null;

													wallpaperPending = true;

													stream = getResources().getAssets().open(path);
													try {
														wpMgr = WallpaperManager.getInstance(this);
														wpMgr.setStream(stream);
													} finally {
														closeQuietly(stream);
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
				}
		}
	}

	/**
	 * The share item starts the chooser for the current page, and set_as_wallpaper goes through
	 * the permission check. The captions item flips the shared flag, animates only the current
	 * page, and updates every other page whose fragment is still alive in fragmentRefs without
	 * animation. Pages created later pick up the flag in getItem.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.share: {
				int currentPosition = pager.getCurrentItem();
				Intent intent = createShareIntent(currentPosition);
				startActivity(intent);
			}
			return true;

			case R.id.set_as_wallpaper: {
				setWallpaperWithPermission();
			}
			return true;

			case R.id.captions: {
				captionsVisible = !captionsVisible;

				int primarySelectedIndex = pager.getCurrentItem();

				updateFragment(primarySelectedIndex, captionsVisible, true);

				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
					PhotoViewerFragment fragment = fragmentRef != null ? (PhotoViewerFragment)fragmentRef.get() : null;
					if (i != primarySelectedIndex && fragment != null) {
						fragment.setCaptionVisible(captionsVisible, false);
					}
				}
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// Items for features that are switched off are removed after inflation; the share item is
		// added at runtime and always shown as an action with its icon.
		menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {

			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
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

  protected void onStart() {
    super.onStart();
  }

  protected void onStop() {
    super.onStop();
  }

  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery175889_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  protected boolean isParentReachable() {
    // Whether the parent screen can be reached is delegated to the static helper, with the
    // "material" style key.
    return navigationHelper.isParentReachable(this, "material");
  }

  /**
   * Reads the parent activity class names from the string array resource activity_000_classes.
   */
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  public void onDestroy() {
    super.onDestroy();

    // Unregister the wallpaper-changed broadcast.
    unregisterReceiver(wallpaperChangedReceiver);
  }

  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Reloads the same content ad slot when the base class signals a delayed ad load.
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
  }

  /**
   * Keeps a weak reference to the last fragment instantiated at each position, so the captions
   * toggle can reach pages that are alive without keeping destroyed ones in memory. destroyItem
   * clears the reference but keeps the key.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      Resources res = getResources();
      if (res == null) {
          return null;
      }

      // The three arrays are indexed by the same position, so they must be the same length.
      // getCount counts only photo_files, and a shorter titles or captions array would throw
      // ArrayIndexOutOfBoundsException.
      String[] filenames = res.getStringArray(R.array.Gallery175889_photo_files);
      String[] titles = res.getStringArray(R.array.Gallery175889_photo_titles);
      String[] captions = res.getStringArray(R.array.Gallery175889_photo_captions);

      if (filenames == null || titles == null || captions == null) {
        return null;
      }

      String filename = "Gallery175889/gallery_736323_498785_175889/" + filenames[position];
      String title = titles[position];
      String caption = captions[position];

      // Each new page takes the current caption flag and the shared caption store.
      return PhotoViewerFragment.newInstance(filename, title, caption, captionsVisible, captionStore);
    }

    @Override
    public int getCount() {
        // Re-reads the photo_files array on every call; its length is the page count.
        return getResources().getStringArray(R.array.Gallery175889_photo_files).length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if(object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> fragmentWeakRef = fragmentRefs.get(position);

                if (fragmentWeakRef != null) {
                    // Clears any older reference held for this position before replacing it.
                    fragmentWeakRef.clear();
                }

                fragmentWeakRef = new WeakReference<Fragment>(fragment);
                fragmentRefs.put(position, fragmentWeakRef);
            }

            return object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        WeakReference<Fragment> fragmentWeakRef = fragmentRefs.get(position);

        if (fragmentWeakRef != null) {
            fragmentWeakRef.clear();
        }
    }
  }
}
