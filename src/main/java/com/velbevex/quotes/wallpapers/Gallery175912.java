/*
 * Shows the photos bundled as assets in a swipeable pager, with caption toggling, sharing and
 * setting a photo as the wallpaper. The file names, titles and captions come from parallel string
 * arrays. PhotoPagerAdapter builds a PhotoViewerFragment for each position and keeps weak
 * references to them, so the shared captionsVisible flag can be pushed into pages that already
 * exist; page-change callbacks and the captions menu item do that pushing. Setting a wallpaper
 * starts in checkStoragePermission, which may ask for write permission and then resume in
 * onRequestPermissionsResult. The asset is then copied to the public Pictures folder, found in or
 * added to MediaStore, and offered through an "attach data" chooser, with direct WallpaperManager
 * writes as the fallback. wallpaperPending is raised before a direct write and cleared by
 * WallpaperSetReceiver, which shows a success toast when the system reports the change.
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

/**
 * Also acts as the pager's page-change listener; its callbacks keep caption visibility on the
 * visible pages in line with captionsVisible.
 */
public class Gallery175912 extends AndromoActivity
implements ViewPager.OnPageChangeListener {

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable
	 * queries it with the "material" key.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;

	/**
	 * Set to 2 just before a permission request; onRequestPermissionsResult handles only case 2
	 * and passes every other code to the superclass.
	 */
	private int permissionRequestCode;

	int selectedPosition = -1;

    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page; with false that extra is never read.
     */
    private boolean useIndexExtra = false;

	// -----------------------
	// Allowed Functions
	// -----------------------
	// Wallpaper
	private boolean wallpaperSupported = !DeviceCapabilities.isWallpaperDisabled();
	
	
	private boolean shareEnabled = true;
		
	// Captions
	private boolean captionsEnabled = true;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
	 * because unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Raised just before a direct WallpaperManager write and lowered on IOException or when the
	 * change broadcast arrives. The chooser path never raises it, so a wallpaper set through
	 * another app shows no toast here.
	 */
	private boolean wallpaperPending = false;
	
	/**
	 * Overwritten in onCreate and onRestoreInstanceState from the "CaptionState" bundle key;
	 * getItem reads it, so pages created later start in the current state.
	 */
	private boolean captionsVisible = captionsEnabled;

	/**
	 * Obtained in onCreate before the adapter exists and handed to every fragment that getItem
	 * creates.
	 */
	private CaptionStore captionStore = null;
	
	private Uri savePhotoToStorage(int itemPosition, boolean renameForWallpaper) {
		
		String assetPath = getPhotoPath(itemPosition);
		File photoFile = null;
		Uri saveFileUri = null;
		
		if(assetPath != "") {
			
			final Uri assetFileUri = Uri.parse(assetPath);
			if(assetFileUri != null) {
				
				String fileExtension = ".jpg";
				String localFilePrefix = "image";
				
				// The asset path is relative, so its last segment is the bare file name, for
				// example the name at the end of Gallery175912/.../name.jpg.
				final String assetFileNameSegment = assetFileUri.getLastPathSegment();
				
				// Without the wallpaper rename, the prefix keeps the whole last segment, extension
				// included, and the extension returned by extensionOf is appended after it.
				fileExtension = extensionOf(assetFileNameSegment);
				localFilePrefix = assetFileNameSegment;
				
				// With the rename, only the extension of the original name survives and the base
				// name becomes "wallpaper"; uniqueFileUri then numbers it if that name is taken.
				if(renameForWallpaper) {
					if(localFilePrefix == null
						|| "".equals(localFilePrefix)) {

						// Override some nulls
						localFilePrefix = "wallpaper";
						fileExtension = ".jpg";
					}
					else {
						fileExtension = extensionOf(localFilePrefix);
						localFilePrefix = "wallpaper";
					}
				}
				else {
					if(localFilePrefix == null
							|| "".equals(localFilePrefix)) {

						// Override some nulls
						localFilePrefix = "image";
						fileExtension = ".jpg";
					}
				}
			
				File storageLocation = null;
				
				// getExternalStoragePublicDirectory exists from API 8; older builds assemble the
				// same Pictures path by hand from the storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					storageLocation = new File(
							Environment.getExternalStoragePublicDirectory("Pictures"),
							File.separator + "Attitude Quotes Wallpapers");
					
				}
				else {
					storageLocation = new File(
							Environment.getExternalStorageDirectory()
							+ File.separator + "Pictures"
							+ File.separator + "Attitude Quotes Wallpapers" );
				}
			
				// The result of mkdirs is not checked; if the folder cannot be made, opening the
				// output file later throws an IOException, which the catch below handles.
				if (!storageLocation.exists()) {
					storageLocation.mkdirs();
				}
				
				
				//
				// FULL URI
				//
				// Now we know we have an OK place to store the file,
				// create a URI for saving out the
				// resulting image (which needs to be File
				// oriented in the code that saves it).
				String localFileUri = null;
				String localPathFolder = storageLocation.getAbsolutePath();
				if(localPathFolder != null) {
					localFileUri = uniqueFileUri(
						localPathFolder,
						localFilePrefix,
						fileExtension);
				}
				
				if(localFileUri != null) {
					saveFileUri = Uri.parse(localFileUri);
					if(saveFileUri != null) {
						photoFile = new File(saveFileUri.getPath());
					}
				}
				//
				//
				//
				
				
				if(photoFile != null) {
					AssetFileDescriptor photoFileDescriptor;
					try {
						// openFd works only for assets stored uncompressed in the package; a
						// compressed asset makes it throw, which lands in the catch block like any
						// other copy failure.
						photoFileDescriptor = getResources().getAssets().openFd(assetPath);
						
						copyAssetToFile(photoFileDescriptor, photoFile);
					
						// Asks the media scanner to index the new file, so galleries can see it
						// and the MediaStore lookup in setAsWallpaper may find it.
						sendBroadcast(
							new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
								, saveFileUri));

					} catch (IOException e) {
						e.printStackTrace();
						photoFile.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		
		return saveFileUri;
	}

	private static String uniqueFileUri(String localPathFolder,
			String localFileName, String localFileExtension) {

		String localPathWithName = localFileName + localFileExtension;
		
		File existingFile = new File(localPathFolder, localPathWithName);
		int index = 0;
		while(existingFile.exists()) {
			
			localPathWithName = localFileName + (++index) + localFileExtension;
			existingFile = new File(localPathFolder, localPathWithName);
		}
		

		String localPath = localPathFolder + File.separator + localPathWithName;
		
		localPath = "file://" + localPath;

		return localPath;
	}
	
	/**
	 * When permission is already granted, the current page is set as wallpaper at once. Otherwise
	 * permission is requested, after a rationale dialog when the system asks for one, and the work
	 * continues asynchronously in onRequestPermissionsResult. Cancel in the dialog ends the flow
	 * with no request made.
	 */
	private void checkStoragePermission() {
		
		int permission = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {

			// This request code must match the case in onRequestPermissionsResult.
			this.permissionRequestCode = 2;
			
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

			    String message = getString(R.string.file_save_permission_request);
			    
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    
					@Override
				    public final void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        	ActivityCompat.requestPermissions(Gallery175912.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							Gallery175912.this.permissionRequestCode);
				            break;

				        case DialogInterface.BUTTON_NEGATIVE:
				            break;
				        }
				    }
				};
				
				AlertDialog alert = new AlertDialog.Builder(Gallery175912.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogClickListener)
				.setNegativeButton(android.R.string.cancel, dialogClickListener)
				.create();
				alert.show();
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		} else {
			
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Looks up the fragment for a position through instantiateItem, which returns the existing
	 * fragment or creates one and records its weak reference, then applies caption visibility.
	 * Positions outside 0 to count-1 are ignored, so onPageScrolled can pass position+1 on the
	 * last page.
	 */
	private void updateFragment(int position,
			boolean showDescription,
			boolean isMenuAction) {
	
		if(position >= 0 && position < pagerAdapter.getCount()) {

			PhotoViewerFragment fragment = null;

			// Get hold of the fragment represented in the Pager
			Object currentFragment
				= pagerAdapter.instantiateItem(pager, position);
		
			if(currentFragment != null) {
				fragment = (PhotoViewerFragment)currentFragment;
		
				if(fragment != null) {
					fragment.setCaptionVisible(showDescription, isMenuAction);
				} 
			}
		}
	}

	/**
	 * Streams the asset into the target file in 8192-byte chunks through buffered streams. Both
	 * streams are closed in finally, and any IOException is printed and rethrown so the caller can
	 * delete the target and report the failure.
	 */
	private static void copyAssetToFile(
			AssetFileDescriptor assetDescriptor,
			File targetFile) 
					throws IOException {
	
		InputStream inputStream = null;
		OutputStream outputStream = null;
		
		try {
			byte[] buffer = new byte[8192];
			
			inputStream =
				new BufferedInputStream(
					(assetDescriptor.createInputStream()));
			
			outputStream =
				new BufferedOutputStream(
					new FileOutputStream(targetFile));
			
			// read returns -1 only at end of stream; each pass writes exactly the number of bytes
			// just read, so a short final chunk is not padded.
			for (int length; (length = inputStream.read(buffer)) != -1;) {
				outputStream.write(buffer, 0, length);
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if(outputStream != null) {
					outputStream.close();
				}
			}
			catch(IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		updateFragment(position, captionsVisible, false);
		updateFragment(position + 1, captionsVisible, false);
	}
	
	@Override
	public void onPageSelected(int position) {
		pager.e = null;

		// Reapplies caption visibility to the newly settled page with isMenuAction false, because
		// the change does not come from the menu.
		updateFragment(position, captionsVisible, false);
	}
	
	@Override
	public void onPageScrollStateChanged(int position) {
	}
	
	// -----------------------------------------------------------
    // AndromoActivity implementation
    // -----------------------------------------------------------
	
	@Override
	protected String getActivityTitleForAnalytics() {
	
		return getString(R.string.Gallery175912_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {

		return "Photo";
	}
	
	@Override
	protected int getDetailOverridesResId() {

		int overridesResId = super.getDetailOverridesResId();
		
		// Translate the unpinned styles to pinned styles
		if(overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if(overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
			overridesResId = R.style.DetailOverrides_PinnedNoImage;
		}

		return overridesResId;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		
		return getResources()
			.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		
		setContentView(R.layout.photo_main); 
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
    protected boolean isDetailActivity() {
        return true;
    }
    
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		int position = pager.getCurrentItem();
		if (position != -1) {
			
			switch(item.getGroupId()) {
			case 1:
				{
					// Set as wallpaper
					if(wallpaperSupported) {

						checkStoragePermission();
					}
					return true;
				}
			
			case 2:
				{
					return true;
				}

			case 3:
				{
					// Share
					if(shareEnabled) {
						Intent shareIntent = createShareIntent(position);
						if(shareIntent != null) {
							startActivity(shareIntent);
						}
					}

					return true;
				}
			}
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Gallery175912_activity_title);

		// Restore user's requested captions state
		if(savedInstanceState != null) {
			// Defaults to true when the bundle lacks the key.
			captionsVisible =
				savedInstanceState.getBoolean(
					"CaptionState",
					true);
		}
		else {
			captionsVisible = captionsEnabled;
		}
		
		captionStore = CaptionStore
			.getInstance(this);
		
		// Register to listen for the system responding to changes to
		// the user's wallpaper
		IntentFilter wallpaperFilter =
			new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		
		registerReceiver(
			wallpaperReceiver,
			wallpaperFilter);
		
		//
		// Construct the adapter that provides the swipeable pages for
		// viewing photos
		//
		pagerAdapter =
			new PhotoPagerAdapter(getSupportFragmentManager());

		//
		// Set up swipe effect between photos
		//
		pager = (PhotoViewPager)findViewById(R.id.pager);
		
        // Converts 16dp to pixels for the gap between pages; for example a display density of 2.0
        // gives 32 pixels.
        int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                        .getDisplayMetrics());
        pager.setPageMargin(pageMargin);
		
		pager.setAdapter(pagerAdapter);
	    pager.setOnPageChangeListener(this);

        if(useIndexExtra) {
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }

            if(index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        // Advertising
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content-placement ad into the layout's ad container; onDelayedAdLoad repeats
        // the same call.
        AdLoader.loadAd(this, contentAdLayout, AdPlacements.CONTENT);
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
        ContextMenu.ContextMenuInfo menuInfo) {
      
        super.onCreateContextMenu(menu, view, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if(wallpaperSupported) {
			menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}
		
		if(shareEnabled) {
			menu.add(
				3, Menu.NONE, Menu.NONE,
				R.string.photo_context_menu_share);
		}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		// Hide from the user(s) the options whose features are disabled
		if(menu != null) {

			if(!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}

			if(!wallpaperSupported) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
			
		if(shareEnabled) {

			// 'Share' Menu Item
			MenuItem shareItem =
				menu.add(
					Menu.NONE,
					R.id.share,
					Menu.NONE, 
					R.string.options_menu_share);
		
			if(shareItem != null) {

				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
	
					shareItem
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdPlacements.CONTENT);
    }
    
	@Override
	public void onDestroy() {
		
		super.onDestroy();
				
		unregisterReceiver(wallpaperReceiver);
	}
	
	/**
	 * Builds an ACTION_SEND intent of type image/jpeg whose stream is a content URI: the
	 * FileAssetProvider authority followed by "/" and the asset path from getPhotoPath. The intent
	 * is wrapped in a chooser titled share_using. Returns null when sharing is off or the position
	 * has no asset path.
	 */
	private Intent createShareIntent(int position) {
		
		Intent shareIntent = null;
		
		if(shareEnabled) {
		
			if (shareEnabled) {
	
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
	
				String filePath = getPhotoPath(position);
								
				if(filePath != "") {
					
					StringBuilder uriBuilder = new StringBuilder();
		        	uriBuilder.append("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider")
		        	.append("/")
		        	.append(filePath);

					filePath = uriBuilder.toString();
					
					Uri uri = Uri.parse(filePath);

					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				}
				else {
					
					// No URI for share
					shareIntent = null;
				}
			}
	
			if (shareIntent != null) {
				
				String shareTitle = getString(R.string.share_using);

				shareIntent = Intent.createChooser(shareIntent, shareTitle);
			}
		}
		
		return shareIntent;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.share:
			// Share
			{
				Intent intent = createShareIntent(pager.getCurrentItem());

				startActivity(intent);
			}
			return true;

			// Set as wallpaper
			case R.id.set_as_wallpaper:
			{
				checkStoragePermission();
			}
			return true;

			// Captions
			case R.id.captions:
				
				// The visible page gets isMenuAction true and every other page false. Pages not
				// yet created pick up the new value later, because getItem reads captionsVisible.
				captionsVisible = !captionsVisible;

				// The current fragment looking after the displayed photo,
				// needs to respond to menu option change NOW
				int position = pager.getCurrentItem();
				updateFragment(position, captionsVisible, true);

				// Update any fragments for the other photos
				int itemCount = pagerAdapter.getCount();
				for (int i = 0; i < itemCount; i++) {

					// The weak reference may be null, or may have been cleared by destroyItem or
					// by garbage collection; those positions are skipped.
					PhotoViewerFragment fragment =
						(PhotoViewerFragment)pagerAdapter
							.getFragmentReferenceForItem(i);

					if ((i != position)
							&& (fragment != null)) {
						fragment.setCaptionVisible(captionsVisible, false);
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
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		
		switch (requestCode) {
		case 2: {

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// Permission was granted
				setAsWallpaper(pager.getCurrentItem());
			}
			return;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		// Reads the caption state before the superclass restores views and fragments.
		if(savedInstanceState != null)	{

			captionsVisible =
				savedInstanceState.getBoolean(
					"CaptionState",
					true);
		}
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	@Override  
	public void onSaveInstanceState(Bundle savedInstanceState)  {

	    super.onSaveInstanceState(savedInstanceState);
	    
	    if(savedInstanceState != null) {
		
	    	// The "CaptionState" key must match the one read in onCreate and
	    	// onRestoreInstanceState.
	    	savedInstanceState.putBoolean(
	    		"CaptionState",
	    		captionsVisible);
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
	
	/**
	 * Returns "" for a position outside the array or for a blank entry. Example: position 0 with
	 * entry "a.jpg" gives "Gallery175912/gallery_736323_498785_175912/a.jpg"; getItem builds the
	 * same prefix, so the two must stay in sync.
	 */
	private String getPhotoPath(int photoPosition) {
		
		String photoPath = "";
		
		final Resources resources = getResources();
		String[] photoFilenames =
			resources.getStringArray(
				R.array.Gallery175912_photo_files);
		
		if(photoPosition >= 0
			&& photoPosition < photoFilenames.length
			&& !"".equals(photoFilenames[photoPosition])) {

			StringBuilder pathBuilder = new StringBuilder();
			pathBuilder
				.append("Gallery175912/")
                .append("gallery_736323_498785_175912")
				.append("/")
				.append(photoFilenames[photoPosition]);

			photoPath = pathBuilder.toString();
		}

		return photoPath;
	}
	
	/**
	 * From Gingerbread on, or when WallpaperSupport.useChooser() allows it, the photo is exported,
	 * given a MediaStore URI and offered to other apps through an "attach data" chooser. On older
	 * builds the asset stream is written straight to WallpaperManager.
	 */
	private void setAsWallpaper(int photoPosition) {
	
		if(wallpaperSupported) {
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
					|| WallpaperSupport.useChooser()) {
	
				if(wallpaperSupported) {

					final String assetPath = getPhotoPath(photoPosition);
					
					if(assetPath != "") {
						
						// wallpaperSupported is true inside this branch, so the exported copy is
						// named with the "wallpaper" prefix.
						Uri fileUri = savePhotoToStorage(photoPosition, wallpaperSupported);

						// Get a handle to the file
						File exportedFile = new File(fileUri.getPath());
	
	        			// Retrieve the file path on storage
		    		    String exportedFilePath = exportedFile.getAbsolutePath();

	        			// Resolver used to query and update the MediaStore
		    		    ContentResolver resolver = getContentResolver();
		    
		    		    // First query the MediaStore to see if we just saved the exported
		    		    // photo there, in which case we can save ourselves quite a bit of work
		    		    // adding records (In some cases we still will end up having to add
		    		    // to the MediaStore)
		                String[] projection = new String[] {
		                    MediaStore.Images.ImageColumns._ID
		                };
		    
		            	// Looks up an existing row whose DATA column equals the exported file's
		            	// absolute path, for example one already added by the media scanner.
		            	Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		    
		                Cursor imagesQueryCursor = resolver
		                    .query(
	                    queryUri,
	                    projection,
	                    MediaStore.Images.ImageColumns.DATA
	                            + "=? ",
	                            new String[] {
	                                exportedFilePath
	                            },
	                            null);
		    
		    		    Uri savedImageUri = null;
		                if (imagesQueryCursor != null
		                    && imagesQueryCursor
		                        .moveToFirst()) {
		                
		                	// Use the MediaStore object that already exists
		                    int uriId =
		                    	imagesQueryCursor
		                    	.getInt(imagesQueryCursor
		            		    .getColumnIndex(
					            MediaStore.Images.ImageColumns._ID));

		                    // Builds the row's URI from its id; for example id 42 gives
		                    // EXTERNAL_CONTENT_URI followed by "/42".
		                    Uri mediaStoreUri =
		                    	MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		                    
		                    savedImageUri =
		                        Uri.withAppendedPath(
    	                        mediaStoreUri,
    	                        String
    	                            .valueOf(uriId));
		                }
		            	else if(exportedFile.exists()) {
		
   	    	    		    // Create a new entry in the MediaStore using ContentResolver
    	    				ContentValues content = new ContentValues();
    	    
    	    				// Update values for the photo URI
    	    				content.put(
	    		    	        MediaStore.Images.Media.DATA,
	    		    	        exportedFilePath);
    	    				
    	    				// Insert the new record and capture the URI to
    	    				// the real (persisted) photo file
    	    				savedImageUri =
    	    				    resolver.insert(
    	    				    	MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    	    				        content);
		            	}
		                
			            // Closed after both branches, because the cursor is open whichever branch
			            // ran.
			            if (imagesQueryCursor != null) {
			                imagesQueryCursor.close();
			            }

			            if (savedImageUri != null) {

							// The read and write grant flags let the app chosen from the chooser
							// open the MediaStore URI; the "mimeType" extra repeats the type given
							// with the data.
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(savedImageUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							Intent chooserIntent =
								Intent.createChooser(intent,
            							getString(R.string.set_as_chooser_title));

							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							getActivityTitleForAnalytics();

							// When no activity can handle the chooser, WallpaperSupport's fallback
							// is shown if it has one; otherwise the asset is written directly.
							try {

								startActivity(chooserIntent);
							} catch (android.content.ActivityNotFoundException ex) {

								if(WallpaperSupport.hasFallback()) {
									WallpaperSupport.showFallback(this);
								}
            					else {

								// Fall back to setting the wallpaper directly
								// from the asset stream
								
									try {
										if(assetPath != "") {
											try {
												// Raised before setStream, so that the change
												// broadcast caused by the write finds it true and
												// shows the success toast.
												wallpaperPending = true;

												InputStream is = getResources().getAssets().open(assetPath);

												try {
													WallpaperManager.getInstance(this)
														.setStream(is);
												} finally {
													is.close();
												}

												getActivityTitleForAnalytics();
											} catch (IOException e) {

												wallpaperPending = false;

												Toast.makeText(this,
													R.string.failed_to_set_wallpaper,
													Toast.LENGTH_LONG).show();
											}
										}
									}
									catch(NullPointerException e) {
										// Ignored
									}
			        			}
							}
			            }
					}
				}
			}
			else {

				// Code for older OS versions

				// Get hold of an asset input stream
				String path = getPhotoPath(photoPosition);
				
				if(path != "") {

					InputStream is;

					try {

						// Remember whether our request to set the wallpaper was
						// successful
						wallpaperPending = true;

						is = getResources().getAssets().open(path);

						// Set the wallpaper using the input stream
						try {
							WallpaperManager.getInstance(this)
								.setStream(is);
						} finally {
							is.close();
						}

						getActivityTitleForAnalytics();
						
					} catch (IOException e) {

						wallpaperPending = false;
						
						// Alert the user that we failed to set the wallpaper
						Toast.makeText(this,
							R.string.failed_to_set_wallpaper,
							Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * An inner class, so it reads and clears the activity's wallpaperPending. A wallpaper change
	 * from any other source arrives with the flag false and is ignored.
	 */
	private final class WallpaperSetReceiver
	extends BroadcastReceiver {
	 
		@Override
		public final void onReceive(Context context, Intent intent) {
			
			// Only show a message to the user if the intent from AndroidOS is
			// about the wallpaper changing AND the wallpaper change is due
			// to use using Gallery to set the wallpaper
			if(wallpaperPending) {
				
				Toast.makeText(
					context,
					R.string.wallpaper_set_successfully,
					Toast.LENGTH_LONG).show();
				
				wallpaperPending = false;
			}
		}
	}

	// FragmentStatePagerAdapter that keeps weak references to its fragments
	//
	public final class PhotoPagerAdapter
	extends FragmentStatePagerAdapter {
	    
	    /**
	     * Maps a position to a weak reference of its fragment, so the adapter can reach live pages
	     * without keeping them from being collected.
	     */
	    Map<Integer, WeakReference<Fragment>> fragmentReferences =
	    	new HashMap<Integer, WeakReference<Fragment>>();

	    public PhotoPagerAdapter(FragmentManager fragmentManager) {
	    	
	        super(fragmentManager);
	    }

		/**
		 * Clears the reference but keeps the map entry, so getFragmentReferenceForItem returns
		 * null for that position until instantiateItem records a new fragment there.
		 */
		@Override
	    public final void destroyItem(ViewGroup container, int position, Object object) {
	    	
	    	super.destroyItem(container, position, object);

	        WeakReference<Fragment> todestroy = fragmentReferences.get(position);

	        if (todestroy != null) {
	            todestroy.clear();        
	        }
	    }
		
	    public final Fragment getFragmentReferenceForItem(int position) {
	    	
	        WeakReference<Fragment> reference =
	        	fragmentReferences.get(position);
	        
	        return (reference != null)
	            ? reference.get()
	            : null;
	    }

		/**
		 * Reloads the file-name array on each call; the page count is its length, blank entries
		 * included.
		 */
		@Override
	    public final int getCount() {
	    	
	        return Gallery175912
            	.this
            	.getResources()
            	.getStringArray(
                    R.array.Gallery175912_photo_files)
            	.length;
	    }

		/**
		 * The three arrays are indexed by the same position, so titles and captions need at least
		 * as many entries as files. The fragment starts with the current captionsVisible and the
		 * shared captionStore.
		 */
		@Override
		public final Fragment getItem(int position) {
	
			Fragment fragment = null;
	
			// Retrieve the current resources object
			Resources resources = getResources();
			if (resources != null) {
	
				// Load arrays defining the file
				// names, titles and captions
				String[] files = resources
						.getStringArray(R.array.Gallery175912_photo_files);
				String[] titles = resources
						.getStringArray(R.array.Gallery175912_photo_titles);
				String[] captions = resources
						.getStringArray(R.array.Gallery175912_photo_captions);
	
				if (files != null
						&& titles != null
						&& captions != null) {
	
				    // PhotoViewerFragment requires information about the
				    // preferences that can influence the display of captions
		            fragment =
		            	PhotoViewerFragment.newInstance(
	            			"Gallery175912/gallery_736323_498785_175912/" + files[position],
	            			titles[position],
	            			captions[position],
	            			captionsVisible,
	            			captionStore);
				}
			}
	
			return fragment;
		}

		/**
		 * The superclass returns either the fragment it already holds or a new one from getItem;
		 * in both cases the old reference is cleared and replaced with one to the returned
		 * fragment.
		 */
		@Override
	    public final Object instantiateItem(ViewGroup container, int position) {
	    	
	    	Object item = super.instantiateItem(container, position);
	        if (item != null) {

	        	PhotoViewerFragment fragment = (PhotoViewerFragment) item;
	        	
	        	WeakReference<Fragment> existingReference =
	        		fragmentReferences.get(position);

	        	if(existingReference != null) {

	        		existingReference.clear();	        		
	        	}
	        	
	        	existingReference = new WeakReference<Fragment>(fragment);	            
	        	fragmentReferences.put(position, existingReference);

	        }
	        
	        return item;
	    }
	}
}
