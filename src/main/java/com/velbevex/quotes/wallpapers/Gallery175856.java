/*
 * Shows a fixed set of bundled asset photos in a swipeable pager and lets the user toggle
 * captions, share the current photo, or set it as wallpaper. The adapter builds one viewer
 * fragment per entry of the photo-files string array and keeps weak references to live fragments,
 * so the caption toggle can reach pages that already exist. Setting a wallpaper first checks the
 * external-storage write permission. Once it is granted, old platforms stream the asset straight
 * into WallpaperManager; newer ones copy it to public Pictures storage, register it with the media
 * store and offer it through an ACTION_ATTACH_DATA chooser. A receiver registered in onCreate and
 * unregistered in onDestroy shows a success toast only while wallpaperPending is set, and caption
 * visibility survives recreation through the "CaptionState" bundle key.
 */
package com.velbevex.quotes.wallpapers;

import android.Manifest;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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
import android.view.ContextMenu.ContextMenuInfo;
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
 * The activity is its own page-change listener, so the current caption state is reapplied to pages
 * as they scroll into view or become selected.
 */
public class Gallery175856 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	
	/**
	 * Page count and content come from the photo-files resource array. FragmentStatePagerAdapter
	 * may destroy off-screen fragments, so the references kept here are weak and are cleared when
	 * a page is destroyed.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    	/**
    	 * Maps page position to its fragment. Entries are cleared but never removed, so get() on a
    	 * stored reference can return null for a discarded page. onOptionsItemSelected reads this
    	 * map when toggling captions.
    	 */
    	Map<Integer, WeakReference<Fragment>> fragmentRefs;
    	
    	public PhotoPagerAdapter(FragmentManager fm) {
    		super(fm);
    		fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
    	}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Clearing the reference after the superclass removes the fragment makes the caption
			// loop skip this position until the page is created again.
			super.destroyItem(container, position, object);
	    	WeakReference<Fragment> fragmentRef = fragmentRefs.get((Integer)position);
	    	if (fragmentRef != null) {
	    		fragmentRef.clear();
	    	}
		}

		@Override
		public int getCount() {
			// The titles and captions arrays are indexed by the same position in getItem, so each
			// must have at least as many entries as the files array counted here.
			Resources res = getResources();
			String[] photoFiles = res.getStringArray(R.array.Gallery175856_photo_files);
			return photoFiles.length;
		}

		@Override
		public Fragment getItem(int position) {
			Resources res = getResources();
			if (res != null) {
				final String[] photoFiles = res.getStringArray(R.array.Gallery175856_photo_files);
				final String[] photoTitles = res.getStringArray(R.array.Gallery175856_photo_titles);
				final String[] photoCaptions = res.getStringArray(R.array.Gallery175856_photo_captions);
				
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					// Uses the same gallery folder prefix as getPhotoPath; the two strings must
					// change together or sharing and wallpaper would point at different assets
					// than the pager shows.
					String path = "Gallery175856/gallery_736323_498785_175856/" + photoFiles[position];
					// Passes the current captionsShown, so a page created after a toggle starts in
					// the toggled state without needing the refresh loop.
					return PhotoViewerFragment.newInstance(path, 
							photoTitles[position], 
							photoCaptions[position], 
							Gallery175856.this.captionsShown, 
							Gallery175856.this.captionStore);
				} else {
					return null;
				}}
			else {
				return null;
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment already attached for this position, or calls
			// getItem to make one. The cast assumes every page is a PhotoViewerFragment.
			Object object = super.instantiateItem(container, position);
			if (object != null) {
			    PhotoViewerFragment fragment = (PhotoViewerFragment) object;
			    
		    	// Any older reference for this position is cleared before being replaced, so the
		    	// map holds at most one entry per position.
		    	WeakReference<Fragment> fragmentRef = fragmentRefs.get((Integer)position);
		    	if (fragmentRef != null) {
		    		fragmentRef.clear();
		    	}
			    
			    fragmentRefs.put(Integer.valueOf(position), new WeakReference<Fragment>(fragment));
			}
			return object;
		}
    }
	
	// Navigation Helper
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	
	int lastPosition = -1;
    
    private boolean useIndexExtra = false;
    /**
     * This flag and shareEnabled decide which options-menu and context-menu entries exist and
     * whether their handlers do anything.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabledByDefault = true;
    
    PhotoViewPager pager;
    PhotoPagerAdapter adapter;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
    private boolean wallpaperPending = false;
    /**
     * This is only a starting value; onCreate overwrites it from saved state or from
     * captionsEnabledByDefault.
     */
    private boolean captionsShown = captionsEnabledByDefault;
    private CaptionStore captionStore = null;
    
    /**
     * Stored so the rationale dialog's click listener, which runs later, can pass the same code to
     * requestPermissions.
     */
    private int storagePermissionRequestCode;

    /**
     * Listens for ACTION_WALLPAPER_CHANGED. A wallpaper change from elsewhere finds the flag false
     * and shows nothing, and the flag is reset so one set produces one toast.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (wallpaperPending) {
        		Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        		wallpaperPending = false;
        	}
        }
    }  
    
    private Uri saveWallpaperImage(int position, boolean forWallpaper) {
    	String filePath = getPhotoPath(position);
    	File file = null;
    	if (filePath != "") {
    		Uri fileUri = Uri.parse(filePath);
    		if (fileUri != null) {
	        	String lastSegment = fileUri.getLastPathSegment();
	    		
	            String fileNameBase = lastSegment;
	            String fileNameSuffix = extensionOf(lastSegment);
	            
	            if (forWallpaper) {
	            	if (lastSegment != null && !"".equals(lastSegment)) {
	            		fileNameSuffix = extensionOf(lastSegment);
	            		fileNameBase = "wallpaper";
	            	}
	            	else {
	            		fileNameBase = "wallpaper";
	            		fileNameSuffix = ".jpg";
	            	}
	            }
	            else {
		            if (lastSegment == null || "".equals(lastSegment)) {
		            	fileNameBase = "image";
		            	fileNameSuffix = ".jpg";
		            }
	            }
	            
	            File outDir;
	    		// Newer platforms ask the system for the public Pictures directory; older ones
	    		// build the same Pictures path by hand under external storage root.
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	    			outDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
	    		} else {
	    			outDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
	    		}
	    	    
	    	    if (!outDir.exists()) {
	    	    	outDir.mkdirs();
	    	    }
	    		
	    		String dirName = outDir.getAbsolutePath();
	            if (dirName != null) {
	            	dirName = buildUniqueFilePath(dirName, fileNameBase, fileNameSuffix);
	            }
	            
	            if (dirName != null) {
	            	fileUri = Uri.parse(dirName);
	            	if (fileUri == null) {
	            		file = null;
	            	} else {
	            		file = new File(fileUri.getPath());
	            	}
	            } else {
	            	fileUri = null;
	            }
	            
	        	if (file != null) {
	    			try {
	    				// AssetManager.openFd works only for assets stored uncompressed in the
	    				// package; otherwise it throws an IOException and the catch below runs.
	    				copyAssetToFile(getResources().getAssets().openFd(filePath), file);
	    				// The scan broadcast makes the new copy show up in gallery apps without
	    				// waiting for a full media rescan.
	    				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
	    	        	return fileUri;
					} catch (IOException e) {
						e.printStackTrace();
						file.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
	            }
	        	return fileUri;
    		}
    	}
		return null;
    }
    
    private static String buildUniqueFilePath(final String directory, final String nameBase, final String nameSuffix) {
    	int suffix = 0;
    	String fileName = nameBase + nameSuffix;
    	File file = new File(directory, fileName);
    	while (file.exists()) {
    		suffix++;
    		fileName = nameBase + suffix + nameSuffix;
    		file = new File(directory, fileName);
    	}
    	
    	return "file://" + directory + File.separator + fileName;
    }
    
    private void requestPermissionAndSetWallpaper() {
    	// The literal 2 must match the case handled in onRequestPermissionsResult, which resumes
    	// the wallpaper action on a grant.
    	final int permissionRequestCode = 2;
    	this.storagePermissionRequestCode = permissionRequestCode;

    	int permissionCheck = ContextCompat.checkSelfPermission(Gallery175856.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    	if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
    		// Reached when the user has denied the permission before. An explanation is shown
    		// first, the system request is made only on OK, and Cancel just dismisses.
    		if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery175856.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    			String permissionRationale = this.getString(R.string.file_save_permission_request);
    			OnClickListener onAccept = new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery175856.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Gallery175856.this.storagePermissionRequestCode);
								break;
								
							case Dialog.BUTTON_NEGATIVE:
								break;
								
						}
						
					}
				};
				AlertDialog permissionRequestDialog = new AlertDialog.Builder(this)
					.setMessage(permissionRationale)
					.setPositiveButton(android.R.string.ok, onAccept)
					.setNegativeButton(android.R.string.cancel, onAccept)
					.create();
				permissionRequestDialog.show();
    		} else {
    			// The result of this request arrives later in onRequestPermissionsResult, not
    			// here.
    			ActivityCompat.requestPermissions(Gallery175856.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
        	}
    	} else {
    		// With permission already granted, the current page is used at once with no callback
    		// round trip.
    		setAsWallpaper(pager.getCurrentItem());
    	}
    }
    
    /**
     * Set caption showing state for individual fragment.
     * 
     * @param index Index of the fragment position.
     * @param showCaption True - show captions, false - hide captions.
     */
    private void applyCaptionState(int index, boolean showCaption, boolean animate) {
    	// The bounds check lets onPageScrolled pass position + 1 while on the last page; that
    	// index is simply skipped.
    	if (index >= 0 && index < adapter.getCount()) {
	    	// instantiateItem returns the existing fragment or creates one through getItem, and it
	    	// also refreshes that position's weak reference.
	    	PhotoViewerFragment fragment = (PhotoViewerFragment)adapter.instantiateItem(pager, index);
			if (fragment != null) {
				fragment.setCaptionVisible(showCaption, animate);
			}
    	}
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    	// Nothing to do here.
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    	// During a swipe both the outgoing page and the next one are visible, so both get the
    	// current caption state, without animation to avoid flicker mid-drag.
    	applyCaptionState(position, captionsShown, false);
    	applyCaptionState(position + 1, captionsShown, false);
    }

	@Override
	public void onPageSelected(int position) {
		pager.e = null;
    	applyCaptionState(position, captionsShown, false);
	}
	
	/**
	 * Copies the asset in 8 KB chunks. Both streams are closed in finally, and an IOException from
	 * the copy or the close is printed and rethrown, so the caller can delete the partial file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File destinationFile) throws IOException {
		byte[] buffer = new byte[8192];

	    InputStream is = null;
	    OutputStream os = null;

	    try {
		    is = new BufferedInputStream(assetFileDescriptor.createInputStream());
		    os = new BufferedOutputStream(new FileOutputStream(destinationFile));
		    int len;
		    while ((len = is.read(buffer)) != -1) {
		        os.write(buffer, 0, len);
		    }
	    } catch(IOException e) {
	    	e.printStackTrace();
	    	throw e;
	    }
	    finally {
		    try {
		    	if (is != null) {
		    		is.close();
		    	}
		    	
		    	if (os != null) {
		    		os.close();
		    	}
		    }
		    catch (IOException e)
		    {
		    	e.printStackTrace();
		    	throw e;
		    }
	    }
	}
    
    /**
     * Returns a chooser wrapping ACTION_SEND with type image/jpeg, or null when sharing is off or
     * the position has no photo. The stream Uri is the app's file asset provider authority
     * followed by the asset-relative path.
     */
    private Intent createShareIntent(int position) {
		if (shareEnabled) {
			Intent shareIntent = null;
			if (shareEnabled) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				
		    	String filePath = getPhotoPath(position);
				if (filePath != "") {
					Uri sharedUri = Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + filePath);
					shareIntent.putExtra(Intent.EXTRA_STREAM, sharedUri);
				} else {
					shareIntent = null;
				}
			}
			
			if (shareIntent != null) {
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		
		return null;
    }

    /**
     * Returns the asset-relative path for a position, or an empty string when the position is
     * outside the array or its entry is empty. Callers test for the empty result before opening
     * anything.
     */
    private String getPhotoPath(int position) {
    	String[] photoFiles = getResources().getStringArray(R.array.Gallery175856_photo_files);
    	if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
    		return "Gallery175856/gallery_736323_498785_175856/" + photoFiles[position];
    	}
    	return "";
    }
	
    /**
     * Takes one of two routes. Below Gingerbread, unless WallpaperSupport asks for the chooser,
     * the asset is streamed straight into WallpaperManager. Otherwise it is copied to storage,
     * matched to or inserted into MediaStore, and offered through an ACTION_ATTACH_DATA chooser.
     * If no activity can take that chooser, the code uses the WallpaperSupport fallback when there
     * is one, else the direct stream.
     */
    private void setAsWallpaper(int position) {
	    final String filePath;
		if (wallpaperEnabled) {
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
				filePath = getPhotoPath(position);
				if (filePath != "") {
					try {
						// Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast that
						// follows produces the success toast; it is reset if opening or setting
						// fails.
						wallpaperPending = true;
				        InputStream ims = getResources().getAssets().open(filePath);
						try {
							WallpaperManager.getInstance(this).setStream(ims);
						} finally {
							ims.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
	    	}
	    	else {
				if (wallpaperEnabled) {
					filePath = getPhotoPath(position);
					if (filePath != "") {
			            Intent intent;
			            Uri imageUri = saveWallpaperImage(position, wallpaperEnabled);
			            
			            File file = new File(imageUri.getPath());
			            String newImagePath = file.getAbsolutePath();
			            
			            // Looks up the saved file by its absolute path in the DATA column, so an
			            // image already indexed, for example by the scan broadcast, is reused
			            // instead of inserted twice.
			            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			                new String[] { MediaStore.Images.Media._ID },
			                MediaStore.Images.ImageColumns.DATA + "=? ",
			                new String[] { newImagePath },
			                null);
			            
			            Uri uri = null;
			            if (cursor != null && cursor.moveToFirst()) {
			                // Already in gallery
				            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			            } else {
			            	// A new row is inserted only for a file that really exists; if neither
			            	// step yields a Uri, no chooser is shown.
			            	if (file.exists()) {
			            		// Not in gallery
					            ContentValues values = new ContentValues();
					            values.put(MediaStore.Images.Media.DATA, newImagePath);
					            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			            	}
			            }
	
			            if (cursor != null) {
			            	cursor.close();
			            }
			            if (uri != null) {
			            	intent = new Intent(Intent.ACTION_ATTACH_DATA);
			            	
			                intent.setDataAndType(uri, "image/*");
			                intent.putExtra("mimeType", "image/*");
							// The read and write grants let whichever app the user picks open the
							// content Uri without holding its own storage permission.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			                
			                Intent chooserIntent = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
			                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
			
							try
							{
							    startActivity(chooserIntent);
							}
							catch(android.content.ActivityNotFoundException ex)
							{
							    // Thrown when no installed activity handles the chooser; the
							    // nested path repeats the direct WallpaperManager route used on
							    // old platforms.
							    if (WallpaperSupport.hasFallback()) {
							    	WallpaperSupport.showFallback(this);
							    } else {
									try {
										if (filePath != "") {
											try {
												wallpaperPending = true;
										        InputStream ims = getResources().getAssets().open(filePath);
												try {
													WallpaperManager.getInstance(this).setStream(ims);
												} finally {
													ims.close();
												}
												getActivityTitleForAnalytics();
											} catch (IOException e) {
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException e2) {
										// Nothing to do here...
									}	                    	
							    }
							}
			            }
					}
				}
	    	}
	    }
    }

	@Override
	protected int getDetailOverridesResId() {
		int resId = super.getDetailOverridesResId();
		// Swaps the two unpinned detail styles for their pinned counterparts; any other style from
		// the base class is returned unchanged.
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}
		return resId;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery175856_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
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
	protected boolean isDetailActivity() {
		return true;
	}
	
	/**
	 * Check whether to show parent activity link in action bar or hide it.
	 *  
	 * @return True if parent is reachable, false otherwise.
	 */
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
		// Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares.
		// Group 2 is consumed with no action.
		int position = pager.getCurrentItem();
		if (position != -1) {
			switch (item.getGroupId()) {
				
				case 1:
					if (wallpaperEnabled) {
						requestPermissionAndSetWallpaper();
					}
					return true;
				
				case 2:
					return true;
				
				case 3:
					if (shareEnabled) {
						Intent shareIntent = createShareIntent(position);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					return true;
					
				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Gallery175856_activity_title);
		
		if (savedInstanceState != null) {
			// When the key is missing from the bundle, captions default to shown.
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsShown = captionsEnabledByDefault;
		}
		
		// Must be set before the adapter creates pages, because getItem passes captionStore to
		// every new fragment.
		captionStore = CaptionStore.getInstance(this);
		
		IntentFilter wallpaperChangedIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy; the two calls must stay paired or the
		// receiver leaks or unregistering throws.
		registerReceiver(wallpaperChangedReceiver, wallpaperChangedIntentFilter);

		adapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager)findViewById(R.id.pager);
		float pageMarginDp = 16;
		// Converts 16 dp to pixels for the current screen, e.g. 32 px at a density of 2.0.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pageMarginDp, getResources().getDisplayMetrics()));
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        
        // When enabled, opens at the "index_position" extra; a missing extra or -1 leaves the
        // pager on its first page.
        if (useIndexExtra) {
        	int startingIndex = -1;
        	Bundle extras = getIntent().getExtras();
        	if (extras != null) {
        		startingIndex = extras.getInt("index_position", -1);
        	}
        	
        	if (startingIndex != -1) {
        		pager.setCurrentItem(startingIndex, false);
        	}
        }
        
		// Load content ad
	    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, view, menuInfo);
	    menu.setHeaderTitle(R.string.photo_context_menu_title);
	    if (wallpaperEnabled) {
		    // The group id, not the item id, is what onContextItemSelected switches on.
		    menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
	    }
	    if (shareEnabled) {
		    menu.add(3, 0, 0, R.string.photo_context_menu_share);
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
        
        if (menu != null) {
        	// Entries are removed from the inflated menu when their feature is off, so the
        	// handlers below only see enabled items.
        	if (!captionsEnabledByDefault) {
        		menu.removeItem(R.id.captions);
        	}
	    	if (!wallpaperEnabled) {
	    		menu.removeItem(R.id.set_as_wallpaper);
	    	}
        }        
        
        if (shareEnabled) {
        	// Share is added in code rather than inflated, and is always shown as a toolbar action
        	// with its own icon.
        	MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        	if (menuItem != null) {
        		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (menuItem != null) {
            		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		menuItem.setIcon(R.drawable.ic_share_black_24dp);
        		}
        	}
        }
        
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.set_as_wallpaper:
				requestPermissionAndSetWallpaper();
		        return true;
		        
			case R.id.share:
				startActivity(createShareIntent(pager.getCurrentItem()));
				return true;
				
			case R.id.captions:
				// The current page animates its caption change. Other pages still alive in the
				// weak-reference map update without animation, and pages created later read
				// captionsShown in getItem.
				captionsShown = !captionsShown;
				
				int currentPosition = pager.getCurrentItem();
				
				applyCaptionState(currentPosition, captionsShown, true);				
				
        		for (int i = 0; i < adapter.getCount(); i++) {
        			Fragment cachedFragment = null;
        			// Autoboxing turns i into an Integer, matching the Integer keys written by
        			// instantiateItem.
        			WeakReference<Fragment> fragmentRef = adapter.fragmentRefs.get(i);
        			if (fragmentRef != null) {
        				cachedFragment = fragmentRef.get();
        			}
        			PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
		    		if (i != currentPosition && fragment != null) {
    				    fragment.setCaptionVisible(captionsShown, false);
    				}
    			}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		 switch (requestCode) {
		 
			// Matches the request code set in requestPermissionAndSetWallpaper; any other code
			// goes to the base class.
			case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The current page is read again here, so if the user swiped while the dialog
					// was up, the newly shown photo is the one used.
					setAsWallpaper(pager.getCurrentItem());
				}
				return;
			}
				
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		if (state != null) {
			// Runs after onCreate and reads the same key, so the restored value wins over anything
			// onCreate set.
			captionsShown = state.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Saved under the key that both onCreate and onRestoreInstanceState read back.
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
		setContentView(R.layout.photo_main);
	}

}
