/*
 * Shows a swipeable gallery of images bundled as app assets, with each page built from three
 * parallel string-array resources (files, titles, captions). From the options or context menu the
 * user can toggle captions on every page, share the current image through a content URI, or set it
 * as wallpaper. Setting the wallpaper first checks storage permission, either directly or through
 * onRequestPermissionsResult, then calls setWallpaper. setWallpaper either streams the asset into
 * WallpaperManager, or exports it to public Pictures storage, resolves a MediaStore URI and
 * launches an attach-data chooser. The shared state is captionsVisible, kept across recreation
 * under "CaptionState", and wallpaperPending, which the receiver registered in onCreate and
 * unregistered in onDestroy reads to show a success toast.
 */
package com.velbevex.quotes.wallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

/**
 * Also acts as the pager's page-change listener so that caption visibility follows the pages being
 * shown or dragged.
 */
public class Gallery175850 extends AndromoActivity implements
		ViewPager.OnPageChangeListener {
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static NavigationHelper navigationHelper = new NavigationHelper();
	PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;

	int selectedIndex = -1;
	
	@Override
	public void onPageSelected(int position) {
		viewPager.e = null;
		// Re-applies the current caption state to the newly selected page without animation, in
		// case that fragment was created or restored with a different state.
		refreshFragment(position, this.captionsVisible, false);
	};

    /**
     * Used both when requesting the permission and when matching the result in
     * onRequestPermissionsResult.
     */
    private final static int PERMISSIONS_REQUEST_DETAIL_STORAGE_WALLPAPER = 2;

    /**
     * While this is false, onCreate ignores any "index_position" extra and the pager opens at its
     * first page.
     */
    private boolean openAtIndex = false;
	/**
	 * Computed once per instance, and gates the options item, the context item and setWallpaper.
	 */
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled() && true;
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
	 */
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperReceiver();
	/**
	 * Set to true just before this activity writes a wallpaper, so the change broadcast shows a
	 * toast only for changes started here; it is reset after the toast or on failure.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Only a starting value; onCreate and onRestoreInstanceState overwrite it from saved state.
	 */
	private boolean captionsVisible = captionsEnabled;	
	private CaptionStore captionStore = null;

	/**
	 * Consumes wallpaperPending so each wallpaper set from here produces a single success toast.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully,
                    Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

    private Uri exportPhoto(int photoIndex, boolean isWallpaper) {
        String photoPath = getPhotoPath(photoIndex);
        Uri localUri = null;
        if (photoPath != "") {
            Uri assetUri = Uri.parse(photoPath);

            if (assetUri != null) {
                String photoFileName;
                String photoFileExt;

                {
                    // Attempt to get the original filename and extension
                    String lastSegment = assetUri.getLastPathSegment();
                    // The file name and extension start from the asset's last path segment, before
                    // the overrides below are applied.
                    photoFileName = lastSegment;
                    photoFileExt = extensionOf(lastSegment);
                }

                // For a wallpaper the base name is forced to "wallpaper" with the original
                // extension kept, so repeated exports become wallpaper, wallpaper1, and so on
                // through uniqueFileUri; a missing segment falls back to "wallpaper" plus ".jpg".
                if (isWallpaper) {
                    if (photoFileName != null && !"".equals(photoFileName)) {
                        photoFileExt = extensionOf(photoFileName);
                        photoFileName = "wallpaper";
                    } else {
                        photoFileName = "wallpaper";
                        photoFileExt = ".jpg";
                    }
                } else if (photoFileName == null || "".equals(photoFileName)) {
                    photoFileName = "image";
                    photoFileExt = ".jpg";
                }

                File sdCardDir;

                // API 8 and later use the public Pictures directory; older builds build the same
                // Pictures path under external storage by hand, and both end in the same fixed
                // subfolder.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    sdCardDir = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            java.io.File.separator + "Attitude Quotes Wallpapers");
                } else {
                    sdCardDir = new File(Environment.getExternalStorageDirectory() +
                            java.io.File.separator +
                            "Pictures" +
                            java.io.File.separator +
                            "Attitude Quotes Wallpapers");
                }

                // If the folders cannot be created, opening the output stream below throws an
                // IOException, which makes the method return null.
                if (!sdCardDir.exists()) {
                    sdCardDir.mkdirs();
                }

                String sdCardDirPath = sdCardDir.getAbsolutePath();

                // Obtain target Uri
                String localUriStr = null;
                if (sdCardDirPath != null) {
                    // Picks a name that does not clash with existing files, so an earlier export
                    // is never overwritten.
                    localUriStr = uniqueFileUri(sdCardDirPath, photoFileName, photoFileExt);
                }

                File localFile = null;
                if (localUriStr != null) {
                    localUri = Uri.parse(localUriStr);
                    if (localUri != null) {
                        localFile = new File(localUri.getPath());
                    }
                }

                if (localFile != null) {
                    try {
                        // openFd works only on assets stored uncompressed in the package;
                        // otherwise it throws an IOException and the export returns null.
                        AssetFileDescriptor assetFileDescriptor =
                                getResources().getAssets().openFd(photoPath);
                        copyAssetToFile(assetFileDescriptor, localFile);

                        // let media scanner pick it up
                        Intent scanIntent =
                                new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);
                        sendBroadcast(scanIntent);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // A null result tells setWallpaper to show the failure toast.
                        localUri = null;
                    }
                }
            }
        }
        return localUri;
    }
	
	private static String uniqueFileUri(String directory, String filename, String ext) {
        String newFilename = filename + ext;
	    File file = new File(directory, newFilename);

        int i = 0;
	    while(file.exists()) {
            newFilename = filename + (++i) + ext;
	        file = new File(directory, newFilename);
	    }

        return "file://" + directory + File.separator + newFilename;
	}

    private int storagePermissionRequestCode;

    /**
     * When the storage permission is already granted, sets the current page as wallpaper at once.
     * Otherwise it asks for the permission, showing a rationale dialog first when the platform
     * advises one, and the outcome arrives in onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        this.storagePermissionRequestCode = PERMISSIONS_REQUEST_DETAIL_STORAGE_WALLPAPER;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener handlePermissionChoice = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery175850.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        storagePermissionRequestCode);
                                break;

                            // Cancelling the rationale dialog does nothing, so no wallpaper is
                            // set.
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                String msg = getString(R.string.file_save_permission_request);

                AlertDialog.Builder alert =
                        new AlertDialog.Builder(this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, handlePermissionChoice)
                                .setNegativeButton(android.R.string.cancel, handlePermissionChoice);

                alert.create().show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_DETAIL_STORAGE_WALLPAPER);
            }
        } else {
            // we have permission, set the wallpaper and call it a day
            setWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Only the wallpaper request code is handled here: a grant sets the page that is current when
     * the result arrives, a denial or an empty result does nothing, and other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_DETAIL_STORAGE_WALLPAPER:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(viewPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Streams the asset into targetFile through an 8 KiB buffer and rethrows any IOException so
     * that exportPhoto can report failure; both streams are closed in the finally block.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File targetFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buffer = new byte[8 * 1024];
            int read;

            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetFile));
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Returns a chooser wrapping an image/jpeg ACTION_SEND intent, or null when sharing is
     * disabled or the index has no file. The stream URI is the provider base plus the asset path,
     * e.g. ".../FileAssetProvider/Gallery175850/gallery_736323_498785_175850/" followed by the
     * file entry.
     */
    private Intent createShareIntent(int photoIndex) {
        Intent shareIntent = null;

        if(shareEnabled) {
			shareIntent = null;
			if (shareEnabled) {
                String shareFile = getPhotoPath(photoIndex);
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
                if (shareFile != "") {
                    final String SHARE_URL = "content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/";
                    final Uri photoUri = Uri.parse(SHARE_URL + shareFile);

                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
					}
                else {
                    shareIntent = null;
                }
			}
			
		}
		if (shareIntent != null)
			return Intent.createChooser(shareIntent, getString(R.string.share_using));
		
		return null;
	}
	
	/**
	 * Removes the caption and wallpaper items when those features are disabled, then adds a share
	 * item shown as an action with an icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		
		if (menu != null){
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if(shareEnabled) {						
			MenuItem share = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			{
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery175850_activity_title);
    }

    /**
     * instantiateItem returns the adapter's existing fragment for the index or creates one. The
     * bounds check turns out-of-range indexes into no-ops; with 10 photos, for example, index 10
     * from onPageScrolled on the last page is skipped.
     */
    private void refreshFragment(int index, boolean enableCaptions, boolean animate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragmentToChange = (PhotoViewerFragment) pagerAdapter
                    .instantiateItem(viewPager, index);
            if (fragmentToChange != null) {
                fragmentToChange.setCaptionVisible(enableCaptions, animate);
            }
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.captions:
			// Flips the shared flag first so that fragments created later by getItem also start in
			// the new state.
			captionsVisible = !captionsVisible;
			int curViewPos = viewPager.getCurrentItem();
            refreshFragment(curViewPos, captionsVisible, true);

			// Updates the other live fragments through the adapter's weak references without
			// animation; entries that were cleared or collected give null and are skipped.
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				// toggle all other already created fragments in one shot
				Fragment fragment = null;
				WeakReference<Fragment> fragmentReference = pagerAdapter.fragmentReferences.get(i);
				if (fragmentReference != null) {
					fragment = fragmentReference.get();
				}
				PhotoViewerFragment fragmentToChange = (PhotoViewerFragment) fragment;
				if (i != curViewPos && fragmentToChange != null) {
					fragmentToChange.setCaptionVisible(captionsVisible, false);
				}
			}

			return true;
		case R.id.share: {
			Intent shareIntent = createShareIntent(viewPager.getCurrentItem());
			startActivity(shareIntent);
			
			return true;
		}
		// Goes through the permission check because the export path writes to external storage.
		case R.id.set_as_wallpaper: {
            ensureStoragePermission();
            return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Sets the photo at index as wallpaper by one of two routes, depending on the platform version
	 * and WallpaperSupport.useChooser().
	 */
	private void setWallpaper(int index) {
		String photoPath;

		if (wallpaperEnabled) {
			// Before Gingerbread, and with no chooser requested, the asset stream is handed
			// straight to WallpaperManager and nothing is copied to storage.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
				photoPath = getPhotoPath(index);
				if (photoPath != "") {
					try {
						wallpaperPending = true;
                        InputStream in = getResources().getAssets().open(photoPath);
						try {
							WallpaperManager wpm = WallpaperManager.getInstance(this);
							wpm.setStream(in);
						} finally {
							in.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else {
				if (wallpaperEnabled) {
                    photoPath = getPhotoPath(index);
					if (photoPath != "") {
                        // wallpaperEnabled is true on this path, so the copy is named "wallpaper"
                        // with a numeric suffix when needed.
                        Uri exportUri = exportPhoto(index, wallpaperEnabled);
                        if (exportUri == null) {
                            Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

						File photo = new File(exportUri.getPath());
						String photoAbsPath = photo.getAbsolutePath();
						ContentResolver cr = getContentResolver();
						// Looks for an existing MediaStore row whose DATA column equals the
						// exported path, so that its content URI can be reused.
						Cursor c = cr.query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Images.Media._ID },
								MediaStore.Images.Media.DATA + "=? ",
								new String[] { photoAbsPath }, null);
						Uri finalWallUri = null;

						// A found row with id 42, for example, gives EXTERNAL_CONTENT_URI + "/42";
						// if no row is found but the file exists, a new row is inserted with just
						// its path.
						if (c != null && c.moveToFirst()) {
							int id = c.getInt(c
									.getColumnIndex(MediaStore.Images.Media._ID));
							finalWallUri = Uri.withAppendedPath(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									String.valueOf(id));
						} else if (photo.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, photoAbsPath);
							finalWallUri = cr.insert(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									values);
						}
						if (c != null) {
							c.close();
						}
						// Offers the image to any "set as" handler through a chooser, granting URI
						// read and write access to the receiver.
						if (finalWallUri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(finalWallUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
									| Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent = Intent.createChooser(intent,
									getString(R.string.set_as_chooser_title));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException notSupported) {
								if (WallpaperSupport.hasFallback()) {
									WallpaperSupport.showFallback(this);
								} else {
									try {
	                                    photoPath = getPhotoPath(index);
	                                    if (photoPath != "") {
	                                        InputStream in = null;
	                                        try {
	                                            wallpaperPending = true;
	                                            in = getResources().getAssets()
	                                                    .open(photoPath);
	                                            WallpaperManager wpm = WallpaperManager
	                                                    .getInstance(this);
	                                            wpm.setStream(in);
	                                            getActivityTitleForAnalytics();
	                                        } catch (IOException e) {
	                                            wallpaperPending = false;
	                                            Toast.makeText(this,
	                                                    R.string.failed_to_set_wallpaper,
	                                                    Toast.LENGTH_LONG).show();
	                                        } finally {
	                                            if (in != null) {
	                                                try {
	                                                    in.close();
	                                                } catch (IOException ignored) {
	                                                }
	                                            }
	                                        }
	                                    }
									} catch (NullPointerException e) {
										// The system does not seem to like this call at this time
										return; // bail in an ungraceful way since nothing much to do here
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares.
	 * Group 2 is consumed with no action, and other groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int curViewPos = viewPager.getCurrentItem();
		if (curViewPos != -1)
			switch (item.getGroupId()) {
			case 3: {
				if (shareEnabled) {
					Intent shareIntent = createShareIntent(curViewPos);
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 2: {
				break;
			}
			case 1: {
				if (wallpaperEnabled) {
                    ensureStoragePermission();
				}
                break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
			}
		else
			return super.onContextItemSelected(item);
		return true;
	}

	/**
	 * Maps a page index to its asset path, returning "" for an out-of-range index or an empty
	 * entry. For example, index 5 with three file entries gives "".
	 */
	private String getPhotoPath(int item) {
		Resources res = getResources();
		String[] fileEntries = res.getStringArray(R.array.Gallery175850_photo_files);

		if (item >= 0 && item < fileEntries.length && !"".equals(fileEntries[item])) {			
			return "Gallery175850/gallery_736323_498785_175850/" + fileEntries[item];
		}
		else {
			return "";
		}
	}

	/**
	 * While dragging, both the page at position and the next one are partly visible, so both get
	 * the current caption state.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        refreshFragment(position  , this.captionsVisible, false);
        refreshFragment(position+1, this.captionsVisible, false);
	}

	@Override
	public void onPageScrollStateChanged(int index) {
	}

	/**
	 * The group id, not the item id (always 0 here), is what onContextItemSelected switches on.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);
		
		if(wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if(shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
		
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The parent activity class names come from a string-array resource rather than from code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Swaps each unpinned detail style for its pinned counterpart and leaves any other style
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId()
    {
        int detailOverrideResId = super.getDetailOverridesResId();

        if (detailOverrideResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverrideResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (detailOverrideResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverrideResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return detailOverrideResId;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery175850_activity_title);

		// captionsVisible and captionStore must be set before the adapter is created, because
		// getItem passes both to each new fragment.
		if(savedInstanceState != null)
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		else
			captionsVisible = captionsEnabled;

		captionStore = CaptionStore.getInstance(this);

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		this.registerReceiver(wallpaperChangedReceiver, intentFilter);
		
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		viewPager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts a 16 dp gap between pages into pixels; at a density of 2.0, for example, this
		// gives 32 px.
		viewPager.setPageMargin((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
						.getDisplayMetrics()));
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		if (openAtIndex) {
			Bundle extras = getIntent().getExtras();
			int itemIndex = -1;
			if (extras != null) {
				itemIndex = extras.getInt("index_position", -1);
			}
			// -1 is the "no index given" value from both the default and the missing-extras case.
			if (itemIndex != -1) {
				viewPager.setCurrentItem(itemIndex, false);
			}

		}

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdPlacements.CONTENT);
	}

    /**
     * Loads the same content ad into the same layout again when the base class triggers a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdPlacements.CONTENT);
    }


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Unregisters the receiver registered in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(wallpaperChangedReceiver);
	}

	/**
	 * A state-saving pager adapter that also keeps a weak reference to each page's fragment by
	 * position, so captions can be toggled on pages that already exist.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		Map<Integer, WeakReference<Fragment>> fragmentReferences;
		
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentReferences = new HashMap<Integer, WeakReference<Fragment>>();
		}

		/**
		 * Clears the weak reference but keeps the map entry, so later lookups for that position
		 * give null until instantiateItem stores a new one.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
			WeakReference<Fragment> frg = fragmentReferences.get(position);
			if(frg!= null){
				frg.clear();
			}
		}
		
		/**
		 * Replaces any earlier reference for the position, so the map points at the fragment
		 * currently in use for that page.
		 */
		@Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        Object ret = super.instantiateItem(container, position);
	        
	        if (ret != null) {
	            PhotoViewerFragment frg = (PhotoViewerFragment) ret;

				WeakReference<Fragment> fref = fragmentReferences.get(position);
				
				if (fref != null)
					fref.clear();
	            fragmentReferences.put(position, new WeakReference<Fragment>(frg));
	        }
	        
	        return ret;
	    }
		
		/**
		 * The page count is the length of the file array and is read from resources on every call.
		 */
		@Override
		public int getCount() {
			Resources res = getResources();

			return res.getStringArray(R.array.Gallery175850_photo_files).length;
		}

		/**
		 * Relies on the file, title and caption arrays being aligned index by index; each new
		 * fragment gets the caption state current at the time it is created.
		 */
		@Override
		public Fragment getItem(int position) {
			{
				Resources res = getResources();

				if (res != null) {

					String[] fileEntries = res.getStringArray(R.array.Gallery175850_photo_files);
					String[] titleEntries = res.getStringArray(R.array.Gallery175850_photo_titles);
					String[] captionEntries = res.getStringArray(R.array.Gallery175850_photo_captions);

					if (fileEntries != null && titleEntries != null
							&& captionEntries != null) {
						String assetPath = "Gallery175850/gallery_736323_498785_175850/" + fileEntries[position];
						return PhotoViewerFragment.newInstance(assetPath,
								titleEntries[position], captionEntries[position],
								captionsVisible, captionStore);
					}
				}
			}
			return null;
		}
	}

		/**
		 * Saves the caption state under the key that onCreate and onRestoreInstanceState read
		 * back.
		 */
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);

			if(outState != null)
				outState.putBoolean("CaptionState", captionsVisible);
		}

		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			// Runs after onCreate, so the restored value replaces the one set there, with true as
			// the default.
			if(savedInstanceState != null)
				captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
			super.onRestoreInstanceState(savedInstanceState);
		}
		
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Supplies the layout that must contain the pager and ad container views looked up in
	 * onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
}
