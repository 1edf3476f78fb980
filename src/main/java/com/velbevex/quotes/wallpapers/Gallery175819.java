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
 * Image gallery.
 */
public class Gallery175819 extends AndromoActivity 
		implements ViewPager.OnPageChangeListener {
	
	// Instance state.
	private static final String CAPTION_STATE_KEY = "CaptionState";
	
	private static AndromoActivity.NavigationHelper 
		navigationHelper = new AndromoActivity.NavigationHelper();

	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	
	// The item to be selected at starting time.
	int selectedIndex = -1;
	
	// If true, the starting page is read from the "index_position"
	// extra of the launch intent.
	private boolean useIndexExtra = false;
	
	// Wallpaper support.
	private boolean canSetWallpaper = !DeviceCapabilities.isWallpaperDisabled();
	
	// Sharing support.
	private boolean canShare = true;
	
	// Captions visible by default?
	private boolean captionsDefault = true;
	
	// Respond to wallpaper change broadcast.
	private final BroadcastReceiver wallpaperReceiver = 
			new WallpaperChangeReceiver();
	
	// True while a wallpaper change started here has not been reported.
	private boolean wallpaperPending = false;
	
	// Captions visible?
	private boolean captionsVisible = captionsDefault;
	
	// Caption store handed to the photo fragments.
	private CaptionStore captionStore = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setToolbarTitle(R.string.Gallery175819_activity_title);
    	
        // A saved caption state takes priority over captionsDefault. The fallback true agrees with
        // captionsDefault only while that field is true.
        captionsVisible = savedInstanceState != null?
        		savedInstanceState.getBoolean(CAPTION_STATE_KEY, 
        				true):
        			captionsDefault;
        
        captionStore = CaptionStore.getInstance(this);
        
        // Register a broadcast receiver to notify the user when
        // the wallpaper has been changed.
        IntentFilter wallpaperFilter = 
        		new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The receiver stays registered from onCreate until onDestroy, so broadcasts arriving
        // while the activity is in the background still produce the toast.
        registerReceiver(wallpaperReceiver, wallpaperFilter);
        
    	// Set up a pager adapater.
    	pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    	
        // Look up the ViewPager, add an adapter and an item change
        // listener.
    	pager = (PhotoViewPager) findViewById(R.id.pager);
    	// 16dp page margin.
    	pager.setPageMargin((int) TypedValue
    			.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
    					16, getResources().getDisplayMetrics()));
		
    	pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        
        // Check to see where to start.
        if (useIndexExtra) {
        	int positionExtra = -1;
	        Intent launchIntent = getIntent();
	        Bundle extras = launchIntent.getExtras();
	        if (extras != null) {
	        	positionExtra = extras.getInt("index_position", -1);
	        	// -1 marks a missing extra. The page is only changed when the launch intent names
	        	// a position.
	        	if (positionExtra != -1) {
	        		pager.setCurrentItem(positionExtra, false);
	        	}
	        }
        }
        
        AdLoader.loadAd(this, (LinearLayout)
                findViewById(R.id.contentAdLayout), 
                AdPlacements.CONTENT);
    }
    
    private final class WallpaperChangeReceiver 
    		extends android.content.BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
        	// Only changes started from this screen produce the toast. The flag is cleared so a
        	// later change made by another app stays silent.
        	if (wallpaperPending) {
	        	Toast.makeText(context, 
	        			R.string.wallpaper_set_successfully,
	    					Toast.LENGTH_LONG).show();
	        	wallpaperPending = false;
	        }
        }
    }
    
	/**
	 * Copies the photo at the given position from the assets to a uniquely
	 * named file in the public pictures directory and asks the media
	 * scanner to index it.
	 * 
	 * @param position the position of the image.
	 * @param setWallpaper whether the copy is made for setting a wallpaper.
	 * @return the file URI of the copy, or null if there is no photo or
	 * 	the copy failed.
	 */
	private Uri saveWallpaperFile(int position, boolean setWallpaper) {
		String photoPathInAssets = getPhotoPath(position);
		if (photoPathInAssets != "") {
			Uri wallpaperUri = Uri.parse(photoPathInAssets);
			if (wallpaperUri != null) {
				String wallpaperFilePath = 
						wallpaperUri.getLastPathSegment();
				
				// Extension is the base default.
				String extension = 
						extensionOf(wallpaperFilePath),
							baseName = wallpaperFilePath;
				
				// If not saving for setting as a wallpaper, then the
				// name that is stored in the assets folder is kept.
				if (setWallpaper) {
					// Copies made for a wallpaper always use the base name "wallpaper".
					// uniqueFilePath then numbers them so earlier copies are not overwritten.
					baseName = "wallpaper";
					if (wallpaperFilePath != null && 
							!"".equals(wallpaperFilePath)) {
						extension = extensionOf(wallpaperFilePath);
					}
					else {
						extension = ".jpg";
					}
				}
				else if (wallpaperFilePath == null || 
						"".equals(wallpaperFilePath)) {
					// Not a wallpaper set. A different default if
					// necessary.
					baseName = "image";
					extension = ".jpg";
				}

				File wallpaperDirectory;
				// getExternalStoragePublicDirectory exists only from API 8. Older systems get the
				// same Pictures subfolder built by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					wallpaperDirectory = new File(
							Environment.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_PICTURES), 
									File.separator + "Attitude Quotes " +
										"Wallpapers");
				}
				else {
					wallpaperDirectory =
							new File(
								Environment.getExternalStorageDirectory() + 
								File.separator + "Pictures" + 
								File.separator + "Attitude Quotes " +
									"Wallpapers");
				}
				
				File saveDirectory = null;
				File targetFile = null;
				Uri targetUri = null;
				
				if (!wallpaperDirectory.exists()) {
					wallpaperDirectory.mkdirs();
				}
				saveDirectory = wallpaperDirectory;
				
				String saveDirectoryPath = saveDirectory.getAbsolutePath();
				if (saveDirectoryPath != null) {
					saveDirectoryPath = uniqueFilePath(saveDirectoryPath, 
							baseName, extension);
				}
				
				if (saveDirectoryPath != null) {
					targetUri = Uri.parse(saveDirectoryPath);
					if (targetUri != null) {
						targetFile = new File(targetUri.getPath());
					}
				}
				
				// Copy the assets to the file.
				if (targetFile != null) {
					try {
						AssetFileDescriptor descriptor = 
								getResources().getAssets()
									.openFd(photoPathInAssets);
						// The scan broadcast is sent only after copyAsset returns normally. A
						// failed copy is never handed to the media scanner.
						copyAsset(descriptor, targetFile);
						
						// Add a scan request.
						sendBroadcast(
								new Intent(
										Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
										targetUri));
					} 
					catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				}
				
				// A copy that threw above returns null instead of the URI.
				return targetUri;
			}
		}
		return null;
	}
	
	/**
	 * Checks for uniqueness of a file name by appending a successively
	 * increasing number.
	 * 
	 * @param baseDirectory input base directory to be checked.
	 * @param fileName the file name to be checked.
	 * @param suffix the file suffix.
	 * @return a file URI string that contains the base directory followed
	 * 	with the unique file name and suffix.
	 */
	private static String uniqueFilePath(String baseDirectory, 
			String fileName, String suffix) {
		int seed = 0;
		String seededFileName = fileName + suffix;
		File newFile = new File(baseDirectory, seededFileName);
		
		// The first free name wins. If "wallpaper.jpg" and "wallpaper1.jpg" both exist, the result
		// ends in "wallpaper2.jpg". The number goes between the base name and the suffix.
		while (newFile.exists()) {
			++seed;
			seededFileName = fileName + seed + suffix;
			newFile = new File(baseDirectory, seededFileName);
		}
		
		return "file://" + baseDirectory + File.separator + seededFileName;
	}
    
    // Request code for the storage permission.
    private int permissionRequestCode;
    
    private void checkPermissionAndSet() {
    	// The request code 2 must match case 2 in onRequestPermissionsResult, which continues with
    	// setAsWallpaper once access is granted.
    	permissionRequestCode = 2;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) 
					!= PackageManager.PERMISSION_GRANTED) {
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationalePrompt = 
						getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = 
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, 
								int which) {
							// Only the positive button requests the permission. Cancel shares this
							// listener and does nothing, so the wallpaper is not set.
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Gallery175819.this, 
											new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
											}, 
											permissionRequestCode);
									break;
							}
						}
					};
				android.support.v7.app.AlertDialog.Builder builder = 
					new android.support.v7.app.AlertDialog.Builder(this);
				builder.setMessage(rationalePrompt)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.create().show();
			}
			else {
				ActivityCompat.requestPermissions(this, 
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						}, 
						permissionRequestCode);
			}
		}
		else {
			// With the permission already held, the page currently shown is set straight away.
			setAsWallpaper(pager.getCurrentItem());
		}
	}
    
	/**
	 * Copy from the input asset to the specified file.
	 * 
	 * @param descriptor the asset to be copied.
	 * @param file the target file.
	 * @throws IOException if the asset cannot be read or the file cannot
	 * 	be written.
	 */
	private static void copyAsset(AssetFileDescriptor descriptor, File file)
			throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		
		try {
			byte[] buffer = new byte[8192];
	    	int read;
			inputStream = 
					new BufferedInputStream(descriptor.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(file));

			// The loop copies in 8192-byte chunks until read() returns -1 at end of stream. Each
			// write uses only the bytes actually read.
			while ((read = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Closing the BufferedOutputStream flushes its last partial buffer to the file. An
			// IOException while closing is rethrown after being printed.
			try {
				if (inputStream != null) {
				    inputStream.close();
				}
				if (outputStream != null) {
				    outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        switch (item.getItemId()) {
        	case R.id.share:
	    		startActivity(
	    				createShareIntent(pager.getCurrentItem()));
	    		return true;
            case R.id.set_as_wallpaper:
            	checkPermissionAndSet();
            	return true;
            case R.id.captions:
            	captionsVisible = !captionsVisible;
            	int currentIndex = pager.getCurrentItem();
                // The current page is updated with true as the last argument and the other cached
                // pages with false.
                updatePhotoFragment(currentIndex, captionsVisible, true);
                
                // Update the other cached fragments also, as they
                // are visible while swiping.
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                	Fragment cachedFragment = null;
                	WeakReference<Fragment> fragmentRef = 
                			pagerAdapter.fragmentCache.get(i);
                	if (fragmentRef != null) {
                		cachedFragment = fragmentRef.get();
                	}
	                PhotoViewerFragment fragment = 
	                		(PhotoViewerFragment) cachedFragment;
                	if (i != currentIndex && fragment != null) {
	                	fragment.setCaptionVisible(captionsVisible, false);
                	}
                }
                	
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Creates a chooser intent that shares the photo at the given position
     * through the asset content provider.
     * 
     * @param position the view pager's position.
     * @return the chooser intent, or null if there is nothing to share.
     */
    private Intent createShareIntent(int position) {
    	android.content.Intent shareIntent = null;
    	
    	// Do we have the ability to share?
    	if (canShare) {
    		if (canShare) {
			    // The MIME type is always image/jpeg, whatever the asset's extension.
			    shareIntent = new android.content.Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				String photoPath = getPhotoPath(position);
				if (photoPath != "")  {
					shareIntent.putExtra(Intent.EXTRA_STREAM, 
							Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/"
								+ photoPath));
				}
				else {
					shareIntent = null;
				}
			}
    		
    		if (shareIntent != null) {
    			shareIntent = Intent.createChooser(shareIntent, 
    					getString(R.string.share_using));
    		}
        }
    	
    	return shareIntent;
    }
    
    /**
     * Gets the asset path of a photo.
     * 
     * @param position the photo position.
     * @return the asset path of the image, or an empty string if there is
     * 	no photo at that position.
     */
    private String getPhotoPath(int position) {
        String photoFile;
        
        Resources res = getResources();
        String[] photoFiles = res.getStringArray(
        		R.array.Gallery175819_photo_files);
        
        // A position outside the array gives "". Otherwise the result is
        // "Gallery175819/gallery_736323_498785_175819/" followed by the listed file name.
        if (position >= 0 && position < photoFiles.length) {
            // Retrieve the file name of the pager index.
            photoFile = photoFiles[position];
            if (!"".equals(photoFile)) {
            	// Prefix the gallery's asset folder.
        		photoFile = "Gallery175819" + "/" + 
        				"gallery_736323_498785_" + "175819" + "/" + photoFile;
            }
        }
        else {
        	photoFile = "";
        }
    
    	return photoFile;
    }
    
    private void setAsWallpaper(int position) {
    	if (canSetWallpaper) {
    		// A direct WallpaperManager call is used only below API 9, and only when
    		// WallpaperSupport does not prefer the chooser. Everything else saves a copy and
    		// offers it through an ACTION_ATTACH_DATA chooser.
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
    				!WallpaperSupport.useChooser()) {
		    	// Work out the current photo.
		    	String photoFile = getPhotoPath(position);
		        if (photoFile != "") {
			        
			        try {
			            // The flag is set before setStream because the wallpaper-changed broadcast
			            // may arrive at any time afterwards. On failure it is reset so an
			            // unrelated later change does not show the success toast.
			            wallpaperPending = true;
			        	InputStream photoInputStream = 
			        			getResources().getAssets().open(photoFile);
			        	try {
			        		WallpaperManager.getInstance(this)
			        			.setStream(photoInputStream);
			        	}
			        	finally {
			        		photoInputStream.close();
			        	}
			        	getActivityTitleForAnalytics();
			        }
			        catch (IOException ioe1) {
			        	wallpaperPending = false;
			        	Toast.makeText(this, 
			        			R.string.failed_to_set_wallpaper,
			    					Toast.LENGTH_LONG).show();
			        }
		        }
    		}
	    	else if (canSetWallpaper) {
		    	// Work out the current photo.
		    	String photoFile = getPhotoPath(position);
		        if (photoFile != "") {
			    	// Save the file first. 
			    	Uri uri = saveWallpaperFile(position, canSetWallpaper);
			    	if (uri == null) {
			    		Toast.makeText(this, 
			    				R.string.failed_to_set_wallpaper,
			    				Toast.LENGTH_LONG).show();
			    		return;
			    	}

	                Cursor cursor = null;
	                Uri outputUri = null;
			    	
			    	File file = new File(uri.getPath());
	                
			    	// Determine the current absolute path.
			    	String currentAbsolutePath =
			    			file.getAbsolutePath();
			    	
			        // The saved copy is looked up in MediaStore by its absolute path in the DATA
			        // column. A match yields a content URI built from the row id, for example id
			        // 42 gives EXTERNAL_CONTENT_URI + "/42".
			        cursor = getContentResolver().query(
			                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String [] { MediaStore.Images.Media._ID },
			                MediaStore.Images.Media.DATA + "=? ",
			                new String[] { currentAbsolutePath }, 
			                null);
			        
			        // Check to see if the file can be found in the
			        // store. If not add it.
			        int id = -1;
			        
			        if (cursor != null &&
			    		cursor.moveToFirst()) {
			            id = cursor.getInt(
			                    cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			            outputUri = Uri.withAppendedPath(
	                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	                            "" + id );
			        } else if (file.exists()) {
			            ContentValues values = new ContentValues();
			            values.put(MediaStore.Images.Media.DATA, 
			            		currentAbsolutePath);
			            outputUri = getContentResolver().insert(
			            		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
			            		values);
			        } else {
			        	outputUri = null;
			        }
			        
			        if (cursor != null) {
			        	cursor.close();
			        }
		
			        // Now set the wallpaper with the current
			    	// content provider.
			        if (outputUri != null) {
				        final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
			
				        intent.setDataAndType(outputUri, "image/*");
				        intent.putExtra("mimeType", "image/*");
			
				        // Read and write URI permissions.
				        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION 
			    				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	
				        String wallpaperChooserTitle = getString(
				        		R.string.set_as_chooser_title);
				        Intent chooser = Intent.createChooser(intent, 
				        		wallpaperChooserTitle);
	
				        getActivityTitleForAnalytics();
				        
				        try {
				    		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            		startActivity(chooser);
				        }
				        catch (ActivityNotFoundException anfe) {
				        	// If no app can handle the chooser, the WallpaperSupport alternative
				        	// is preferred. Only without one is the asset set directly as the
				        	// wallpaper.
				        	if (WallpaperSupport.hasFallback()) {
				        		WallpaperSupport.showFallback(this);
				        	}
				        	else {
		    		    		try {
					    			// No activity handles the intent, so set
					    			// the wallpaper directly.
					        		if (photoFile != "") {
					        		    try {
					        		        wallpaperPending = true;
					        		    	InputStream photoInputStream = 
					        		    			getResources().getAssets().open(photoFile);
					        		    	try {
					        		    		WallpaperManager.getInstance(this)
					        		    			.setStream(photoInputStream);
					        		    	}
					        		    	finally {
					        		    		photoInputStream.close();
					        		    	}
					        		    	getActivityTitleForAnalytics();
					        		    }
					        		    catch (IOException ioe2) {
					        		    	wallpaperPending = false;
					        		    	Toast.makeText(this, 
					        		    			R.string.failed_to_set_wallpaper,
				    					    			Toast.LENGTH_LONG).show();
					        		    }
					        		}
		    		    		}
					        	catch (NullPointerException npe1) {
					        		// Ignored.
					        	}
				        	}
				        }
			        }
		        }
	    	}
    	}
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery175819_activity_title);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    }

	@Override
	protected boolean isDetailActivity() {
		return true;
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
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Update the fragment at this position (index).
		updatePhotoFragment(position, captionsVisible, false);
		
		// Try the neighbouring fragment, this is ignored if it is out
		// of range.
		updatePhotoFragment(position + 1, captionsVisible, false);
	}
	
	@Override
	public final void onPageSelected(int position) {
		pager.e = null;
    	
		// Update the fragment now, as it is about to be the current
		// fragment.
		updatePhotoFragment(position, captionsVisible, false);
	}

	private void updatePhotoFragment(int index, boolean captionsVisible, 
			boolean animate) {
		// The range check keeps getItem from indexing past the photo arrays. This lets callers
		// pass position + 1 on the last page without a check of their own.
		if (index >= 0 && index < pagerAdapter.getCount()) {
			PhotoViewerFragment photoViewerFragment = 
					(PhotoViewerFragment)pagerAdapter.instantiateItem(
							pager, index);
	    	if (photoViewerFragment != null) {
				photoViewerFragment.setCaptionVisible(captionsVisible, animate);
	    	}
		}
	}
	
	/**
	 * Fragments are cached by position behind weak references, so the map never keeps a destroyed
	 * fragment alive. There is at most one entry per position.
	 */
	public final class PhotoPagerAdapter 
			extends FragmentStatePagerAdapter {
		// Use a mapping between the index and the fragment.
		Map<Integer, WeakReference<Fragment>> 
			fragmentCache = new HashMap<>();
		
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * A fragment is about to be destroyed; its weak reference in the
		 * fragment cache is cleared.
		 */
		@Override
		public final void destroyItem(ViewGroup container, int position, 
				Object object) {
			super.destroyItem(container, position, object);
			
			// Clear weak reference to fragment.
            WeakReference<Fragment> fragmentRef = fragmentCache.get(position);
            if (fragmentRef != null) {
            	fragmentRef.clear();
            }
		}

		@Override
		public final int getCount() {
			// The page count is the length of the photo_files array, read afresh on every call.
			return getResources().getStringArray(R.array.Gallery175819_photo_files)
					.length;
		}

		@Override
		public final Fragment getItem(int position) {
			Resources res = getResources();
			if (res != null) {
				// The titles and captions arrays are indexed with the same position as the files
				// array. Each must have at least as many entries as photo_files.
				String[] photoList = res.getStringArray(
						R.array.Gallery175819_photo_files),
					photoTitleList = res.getStringArray(
							R.array.Gallery175819_photo_titles),
					photoCaptionList = res.getStringArray(
							R.array.Gallery175819_photo_captions);
				if (photoList != null && photoTitleList != null &&
						photoCaptionList != null) {
					return PhotoViewerFragment.newInstance(
							"Gallery175819" + "/" + 
									"gallery_736323_498785_" + "175819" + "/" + 
									photoList[position], 
							photoTitleList[position], photoCaptionList[position], 
							captionsVisible, captionStore);
				}
			}
			
			return null;
		}
		
		/**
		 * Instantiates the fragment at a position and stores it in the
		 * fragment cache, replacing any previously cached reference.
		 */
	    @Override
	    public final Object instantiateItem(ViewGroup container, int position) {
	        Object obj = super.instantiateItem(container, position);
	        
	        if (obj != null) {
	            PhotoViewerFragment f = (PhotoViewerFragment)obj;
	            WeakReference<Fragment> fragmentRef = fragmentCache.get(position);
	            // The previous reference for this position is cleared before it is replaced. Code
	            // still holding the old WeakReference then sees null.
	            if (fragmentRef != null)
	            	fragmentRef.clear();
	            fragmentCache.put(position, new WeakReference<Fragment>(f));
	        }
	        
	        return obj;
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
	    	// Without captions on by default, the captions toggle is removed from the menu.
	    	if (!captionsDefault) {
	    		menu.removeItem(R.id.captions);
	    	}
	    	
	    	if (!canSetWallpaper) {
	    		menu.removeItem(R.id.set_as_wallpaper);
	    	}
		}
		
		if (canShare) {
			// Share is added here rather than in the menu resource, and is pinned to the action
			// bar with its icon.
			MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);
		
    	if (canSetWallpaper) {
    		// Both context items have item id 0, so the group id tells them apart. Group 1 sets
    		// the wallpaper and group 3 shares, as handled in onContextItemSelected.
    		menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    	}
    	if (canShare) {
    		menu.add(3, 0, 0, R.string.photo_context_menu_share);
    	}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int currentIndex = pager.getCurrentItem();
    	
    	// When the pager reports -1, the item goes to the superclass and no action runs.
    	if (currentIndex == -1) {
    		return super.onContextItemSelected(item);
    	}

		switch (item.getGroupId()) {
			case 1:
		    	if (canSetWallpaper) {
		    		checkPermissionAndSet();
		    	}
				return true;
			// Group 2 is never added by onCreateContextMenu, so this case only consumes the event.
			case 2:
				// No action.
				return true;
			case 3:
		    	if (canShare) {
		    		Intent shareIntent = createShareIntent(currentIndex);
					if (shareIntent != null) {
			    		startActivity(shareIntent);
					}
		    	}
				return true;
			default :
				return super.onContextItemSelected(item);
		}
	}
	
	@Override
	public void onRequestPermissionsResult (int requestCode, 
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(pager.getCurrentItem());
				}
				break;
			}
		    default:
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected int getDetailOverridesResId() {
		int resId = super.getDetailOverridesResId();
		// The unpinned detail styles are mapped to their pinned counterparts. Any other style
		// passes through unchanged.
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		}
		return resId;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unregister broadcast receiver.
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	      // Always call the superclass so it can save the view hierarchy state
	      super.onSaveInstanceState(savedInstanceState);
	      
	      if (savedInstanceState != null) {
	    	  savedInstanceState.putBoolean(CAPTION_STATE_KEY, 
	    			  captionsVisible);
	      }
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	      if (savedInstanceState != null) {
	    	  // This runs after onCreate and sets the same saved value again. The superclass call
	    	  // follows so the view hierarchy is restored after the field.
	    	  captionsVisible = savedInstanceState.getBoolean(CAPTION_STATE_KEY, 
	    			  true);
	      }
	      
	      // Always call the superclass so it can restore the view hierarchy
		  super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// The ad is requested again into the same layout after the superclass handles the delayed
		// load.
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(
						R.id.contentAdLayout), 
                AdPlacements.CONTENT);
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
	protected void onStop() {
		super.onStop();
	}
}
