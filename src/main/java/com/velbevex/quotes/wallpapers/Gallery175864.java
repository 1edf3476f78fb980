/*
 * Shows the photos listed in a string-array resource as swipeable pages, and lets the user toggle
 * captions, share the current photo, or set it as wallpaper. onCreate connects a PhotoPagerAdapter
 * to the PhotoViewPager and registers a receiver for wallpaper-change broadcasts. The page
 * callbacks and the captions menu item push the shared captionsVisible flag into pages, reaching
 * live pages through weak references that the adapter keeps per position. Setting a wallpaper goes
 * through ensureStoragePermission and then setAsWallpaper. That method either streams the asset
 * straight into WallpaperManager, or copies it into public pictures, registers it with MediaStore
 * and offers an ACTION_ATTACH_DATA chooser. wallpaperPending links the direct path to the
 * receiver's success toast.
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
import android.provider.BaseColumns;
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

public class Gallery175864 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	
    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable uses
     * it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    /**
     * Always set to 2 by ensureStoragePermission; onRequestPermissionsResult matches that same
     * literal 2, so the two must change together.
     */
    private int permissionRequestCode;
    int lastIndex = -1;
    /**
     * The starting page is read from the "index_position" intent extra only when this is true.
     */
    private boolean hasIntentIndex = false;
    /**
     * Evaluated once per instance at construction, then used to gate the menu items, the context
     * menu entries and setAsWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Registered in onCreate and unregistered in onDestroy; the pair must stay balanced, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a direct WallpaperManager.setStream call, and cleared on IOException or by
     * the receiver after its toast. The chooser path never sets it, so only direct sets produce
     * the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initializers run in declaration order, so captionsEnabled already holds true here;
     * onCreate overwrites this value from saved state or captionsEnabled anyway.
     */
    private boolean captionsVisible = captionsEnabled;

    /**
     * Set in onCreate before the adapter is built, so every fragment made by getItem receives the
     * same store.
     */
    private CaptionStore captionStore = null;
	
	/**
	 * Copies the asset at position into the public pictures folder and returns its file URI. An
	 * existing file is never replaced: with forWallpaper the base name becomes "wallpaper" and a
	 * taken name gets a counter. The URI is returned even when the copy threw, so callers check
	 * that the file exists.
	 */
	private Uri saveWallpaperImage(int position, boolean forWallpaper)
	{
		String imagePath = getPhotoPath(position);
		File imageFile = null;
		if( imagePath != "" )
		{
			Uri assetUri = Uri.parse(imagePath);
			if( assetUri != null )
			{
				String name = assetUri.getLastPathSegment();
				// With forWallpaper, the base name becomes "wallpaper" but the extension that
				// extensionOf gives for the asset name is kept; when the asset has no last
				// segment, ".jpg" is used.
				String ext = extensionOf(name);
				
				if( forWallpaper )
				{
					if( name != null && !"".equals(name) ) {ext=extensionOf(name); name="wallpaper";}
					else {name="wallpaper"; ext=".jpg";}
				}
				else if( name == null || "".equals(name) ) {name="image"; ext=".jpg";}
				File dir;
				// FROYO and newer use the public Pictures directory; older builds assemble the
				// same folder under the external storage root.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
				else dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
				// Creates any missing parent folders too; if creation fails, opening the output
				// stream in copyAssetToFile raises an IOException, which is handled below.
				if( !dir.exists() ) dir.mkdirs();
				
				String dirStr = dir.getAbsolutePath();
				String saveAsStr = null;
				if( dirStr != null )
					saveAsStr = uniqueFileUri(dirStr, name, ext);
				
				Uri saveAsUri = (saveAsStr != null) ? Uri.parse(saveAsStr) : null;
				if( saveAsUri != null )
					imageFile = new File(saveAsUri.getPath());
				if( imageFile != null )
				{
					try
					{
						// openFd raises an IOException for an asset that is stored compressed,
						// which lands in the catch below.
						copyAssetToFile( getResources().getAssets().openFd(imagePath), imageFile );
						// The scan runs asynchronously, which is why setAsWallpaper inserts a
						// MediaStore row itself when its query finds none yet.
						Intent scanMedia = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, saveAsUri);
						sendBroadcast(scanMedia);
					}
					catch( IOException e ) {
						e.printStackTrace();
						// Removes the partly written file, so a failed copy does not leave a
						// broken image under the reserved name.
						imageFile.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
				return saveAsUri;
			}
		}
		return null;
	}
	
	private static String uniqueFileUri(String dirPath, String baseFileName, String fileExt)
	{
		String fileStr = baseFileName + fileExt;
		File file = new File(dirPath, fileStr);
		int i = 0;
		// append a counter until the file name is not taken
		while( file.exists() )
		{
			i++;
			fileStr = baseFileName + i + fileExt;
			file = new File(dirPath, fileStr);
		}
		return "file://" + dirPath + File.separator + fileStr;
	}
	
	/**
	 * When the permission is already held, this goes straight to setAsWallpaper for the current
	 * page; otherwise the asynchronous answer comes back through onRequestPermissionsResult, which
	 * makes the same call.
	 */
	private void ensureStoragePermission()
	{
		permissionRequestCode = 2;
		if( ContextCompat.checkSelfPermission(Gallery175864.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
		{
			// Only the positive button requests the permission; the switch has no case for the
			// negative button, so cancelling just dismisses the dialog.
			if( ActivityCompat.shouldShowRequestPermissionRationale(Gallery175864.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				//XXX: Display UI and wait for user interaction
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
					
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which)
						{
							case android.app.AlertDialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Gallery175864.this, 
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
						}
						
					}
				};
				(new AlertDialog.Builder(Gallery175864.this)).setMessage(message).setPositiveButton(android.R.string.ok, dialogOnClickListener).setNegativeButton(android.R.string.cancel, dialogOnClickListener).create().show();
			}
			else
			{
				//XXX: request directly
				ActivityCompat.requestPermissions(
										Gallery175864.this, 
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
			}
		}
		else setAsWallpaper(viewPager.getCurrentItem());
	}
	
	/**
	 * Positions outside 0..count-1 are ignored. instantiateItem returns the adapter's existing
	 * fragment for the position or creates one, and it also refreshes that position's weak
	 * reference.
	 */
	private void applyPhotoState(int position, boolean captionsVisible, boolean animate)
	{
		if( position >= 0 && position < pagerAdapter.getCount() )
		{
			PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
			if( fragment != null ) fragment.setCaptionVisible(captionsVisible, animate);
		}
	}
	
	/**
	 * Copies in 8 KiB chunks until read returns -1. Errors are logged and rethrown, so the catch
	 * in saveWallpaperImage can delete the partial file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File destination) throws IOException
	{
		InputStream inStream = null;
		OutputStream outStream = null;
		try
		{
			byte[] buffer = new byte[8 * 1024];
			inStream = new BufferedInputStream ( afd.createInputStream() );
			outStream = new BufferedOutputStream( new FileOutputStream(destination) );
			int length;
			while( (length = inStream.read( buffer )) != -1 )
			{
				outStream.write(buffer, 0, length);
			}
		}
		catch( IOException e ) {e.printStackTrace(); throw e; }
		finally
		{
			try
			{
				if( inStream != null ) inStream.close();
				if( outStream != null ) outStream.close();
			} catch( IOException e ) {e.printStackTrace(); throw e;}
		}
	}
	
	// ViewPager page change callbacks
	@Override
	public final void onPageScrollStateChanged(int state)
	{}
	
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// While dragging, both position and position+1 are visible, so both get the current
		// caption state without animation; past the last page, position+1 is dropped by
		// applyPhotoState's bounds check.
		applyPhotoState(position, captionsVisible, false);
		applyPhotoState(position+1, captionsVisible, false);
	}
	
	@Override
	public final void onPageSelected(int position)
	{
		viewPager.e = null;
		// The settled page gets the current caption state without animation.
		applyPhotoState(position, captionsVisible, false);
	}
	
    @Override
	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Gallery175864_activity_title);
	}
    
    @Override
	protected String getActivityTypeForAnalytics() {
    	return "Photo";
	}
    
	@Override
	protected int getDetailOverridesResId()
	{
		// Maps each unpinned detail style to its pinned counterpart; any other style id is
		// returned unchanged.
		int ret = super.getDetailOverridesResId();
		if( ret == R.style.DetailOverrides_UnpinnedWithBackgroundImage )
			ret = R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if( ret == R.style.DetailOverrides_UnpinnedNoImage )
			ret = R.style.DetailOverrides_PinnedNoImage;
		return ret;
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

	@Override
	protected boolean isParentReachable() {
       	return (navigationHelper.isParentReachable(Gallery175864.this, "material"));
	}
	
    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
    
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
    	int position = viewPager.getCurrentItem();
    	if( position != -1 )
    	{
			// Group ids match those added in onCreateContextMenu: 1 for wallpaper and 3 for share.
			// Group 2 is consumed without any action.
			switch( item.getGroupId() )
			{
				case 1:	//XXX: Wallpaper
					if( wallpaperEnabled )
						ensureStoragePermission();
					return true;
				case 2:
					return true;
				case 3:	//XXX: Share
					if( shareEnabled )
					{
						Intent intent = createShareIntent(position);
						if( intent != null )
							startActivity(intent);
					}
					return true;
			}
    	}
        return super.onContextItemSelected(item);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery175864_activity_title);
        
        // A missing "CaptionState" key falls back to true.
        if( savedInstanceState != null )
        	captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    	else captionsVisible = captionsEnabled;
        
        captionStore = CaptionStore.getInstance(this);
        IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangedReceiver, wallpaperChangedFilter);
        
		pagerAdapter = new PhotoPagerAdapter( getSupportFragmentManager() );
        viewPager = (PhotoViewPager)findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; for example, at density 2.0 the gap
        // is 32 px.
        viewPager.setPageMargin( (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()) );
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        
		int index = -1;
		// An index of -1 means the extra is absent, so the pager stays on page 0.
		if( hasIntentIndex )
		{
			Bundle bundle = getIntent().getExtras();
			if( bundle != null )
				index = bundle.getInt("index_position", -1);
			if( index != -1 )
				viewPager.setCurrentItem(index, false);
		}
		
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle( R.string.photo_context_menu_title );
		if( wallpaperEnabled )
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		if( shareEnabled )
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if( menu != null )
		{
			// Removes the inflated items for features that are switched off.
			if( !captionsEnabled ) menu.removeItem(R.id.captions);
			if( !wallpaperEnabled ) menu.removeItem(R.id.set_as_wallpaper);
		}
		
		if( shareEnabled )
		{ 
			// The share item is added in code rather than inflated, and it is always shown as an
			// action with its icon.
			MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
	        if( shareMenuItem != null)
			{
			    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( shareMenuItem != null )
				{
			        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
   		return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
    	unregisterReceiver(wallpaperChangedReceiver);
	}
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Handle item selection
		switch( item.getItemId() )
		{
			case R.id.captions:
				// Flips the shared flag and animates only the current page. Other live pages
				// change without animation through the adapter's weak references, and pages
				// created later pick up the flag in getItem.
				captionsVisible = !captionsVisible;
				int position = viewPager.getCurrentItem();
				applyPhotoState(position, captionsVisible, true);
				for( int i = 0; i < pagerAdapter.getCount(); ++i )
				{
					// only fragments that are still alive get updated
					Fragment cached = null;
					// Positions that were never instantiated, were destroyed, or were collected
					// give null and are skipped.
					WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
					if( ref != null )
						cached = ref.get();
					PhotoViewerFragment fragment = (PhotoViewerFragment)cached;
					if( i != position && fragment != null )
						fragment.setCaptionVisible(captionsVisible, false);
				}
				return true;
			case R.id.set_as_wallpaper:
				ensureStoragePermission();
				return true;
			case R.id.share:
				Intent intent = createShareIntent( viewPager.getCurrentItem() );
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * XXX: Receive result of getStorage permission from system dialog
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch( requestCode )
		{
			case 2:
				// An empty grantResults array means the request was interrupted, so nothing
				// happens then.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsWallpaper(viewPager.getCurrentItem());
				break;
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        if (state != null)
            captionsVisible = state.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(state);
    }

	@Override
    protected void onResume()
	{
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
		super.onSaveInstanceState(state);
    	// Uses the same "CaptionState" key that onCreate and onRestoreInstanceState read.
    	if( state != null )
    		state.putBoolean("CaptionState", captionsVisible);
    }
    
	@Override
    protected void onStart()
	{
		super.onStart();
    }

	@Override
	protected void onStop() {
		super.onStop();
    }

	private Intent createShareIntent(final int position)
	{
		if( shareEnabled )
	    {
	        Intent intent = null;
	        if( shareEnabled )
	        {
		        intent = new Intent(Intent.ACTION_SEND);
		        // The MIME type is always image/jpeg, whatever the file's extension.
		        intent.setType("image/jpeg");
		        String photoPath = getPhotoPath(position);
		        if( photoPath != "" )
		        {
		        	// The asset path follows the authority; for an entry "a.jpg", the stream URI
		        	// ends in /Gallery175864/gallery_736323_498785_175864/a.jpg.
		        	intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/"+photoPath));
		        }
		        else intent = null;
	        }
	
	        // Returns null when the position has no photo; otherwise the send intent is wrapped in
	        // a chooser titled share_using.
	        return (intent != null) ? Intent.createChooser(intent, getString(R.string.share_using)) : null;
		}
		return null;
	}

    private String getPhotoPath(int position)
    {
		Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(R.array.Gallery175864_photo_files);
        // Out-of-range positions and blank array entries give "", which callers test for. For
        // example, position 0 with entry "x.jpg" gives
        // "Gallery175864/gallery_736323_498785_175864/x.jpg".
        return (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position]))
        		? "Gallery175864/gallery_736323_498785_175864/" + photoFiles[position]
        		: "";
    }

	private void setAsWallpaper(int position)
	{
		if( wallpaperEnabled )
		{
			// Releases before GINGERBREAD, when the chooser is not used, set the wallpaper
			// directly from the asset stream. Every other case goes through a saved copy and the
			// ACTION_ATTACH_DATA chooser.
			if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser() )
			{
				// set the wallpaper directly from the asset
				String photoPath = getPhotoPath(position);
				if( photoPath != "" )
				{
					InputStream istream = null;
					try {
						wallpaperPending = true;
						istream = getResources().getAssets().open(photoPath);
						WallpaperManager.getInstance(this).setStream(istream);
						getActivityTitleForAnalytics();
					}
					catch (IOException e) { wallpaperPending = false; Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show(); }
					finally { if( istream != null ) try { istream.close(); } catch (IOException e) {} }
				}
				return;
			}
			if( wallpaperEnabled )
			{
				String photoPath = getPhotoPath(position);
				if( photoPath != "" )
				{
			        // wallpaperEnabled is true at this point, so the copy is saved under the
			        // "wallpaper" base name with a counter if that name is taken.
			        Uri tmpWallpaperUri = saveWallpaperImage(position, wallpaperEnabled);
			        File file = new File(tmpWallpaperUri.getPath());
					String filePath = file.getAbsolutePath();
			        ContentResolver cr = getContentResolver();
			        // Looks up the MediaStore row whose DATA column equals the saved path. If the
			        // media scan has not indexed it yet, the branch below inserts a row for the
			        // existing file.
			        Cursor mediaCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { BaseColumns._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
			        Uri mediaUri = null;
			        if( mediaCursor != null && mediaCursor.moveToFirst() )
			        {
			            // Builds the content URI from the row id; for example, id 42 gives
			            // EXTERNAL_CONTENT_URI/42.
			            int imageId = mediaCursor.getInt(mediaCursor.getColumnIndex(BaseColumns._ID));
			            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
			        }
			        else if (file.exists())
			        {
			           ContentValues values = new ContentValues();
			           values.put(MediaStore.Images.Media.DATA, filePath);
			           mediaUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			        }
			        if( mediaCursor != null ) mediaCursor.close();
			        if( mediaUri != null )
			        {
						Intent wallpaper = new Intent(Intent.ACTION_ATTACH_DATA);
						wallpaper.setDataAndType(mediaUri, "image/*");
						wallpaper.putExtra("mimeType", "image/*");
						// The grant flags let the app that the user picks open the content URI.
						wallpaper.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent chooser = Intent.createChooser(wallpaper, getString(R.string.set_as_chooser_title));
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        	
			        	getActivityTitleForAnalytics();
						try { startActivity(chooser); }
						catch(ActivityNotFoundException exception) 
						{
							// When no activity can handle the chooser, this uses the
							// WallpaperSupport fallback if there is one; otherwise it streams the
							// asset directly as the first path does, which sets wallpaperPending
							// so the receiver can show its toast.
							if( WallpaperSupport.hasFallback() )
							{
								WallpaperSupport.showFallback(this);
							}
							//XXX: fall back to setting the wallpaper directly
							else
							try
							{
								if( photoPath != "" )
								{
									InputStream istream = null;
									try {
										wallpaperPending = true;
										istream = getResources().getAssets().open(photoPath);
										WallpaperManager.getInstance(this).setStream(istream);
					        			getActivityTitleForAnalytics();
									}
									catch (IOException e) { wallpaperPending = false; Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show(); }
									finally { if( istream != null ) try { istream.close(); } catch (IOException e) {} }
								}
							}
							catch (NullPointerException ex)
							{
							}
						}
			        }
				}
			}
		}
	}

	@Override
	protected void setContentView() { setContentView(R.layout.photo_main); }

	/**
	 * A FragmentStatePagerAdapter, which destroys off-screen fragments and keeps their saved
	 * state. fragmentRefs lets the activity reach pages that are still alive without keeping them
	 * in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {

		/**
		 * Keyed by position; weak values keep the map from holding destroyed fragments in memory.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		
    	public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
			
			//XXX: remove weak reference of "instantiatedItem" at the specific "position"
			WeakReference<Fragment> tmpRef = fragmentRefs.get(position);
			if( tmpRef != null )
				tmpRef.clear();
		}
    	
		@Override
		public final int getCount()
		{
    		// The page count is the number of photo file entries. getItem indexes the titles and
    		// captions arrays by the same position, so those arrays must be at least this long.
    		Resources resources = getResources();
            String[] photoFiles = resources.getStringArray(R.array.Gallery175864_photo_files);
		    return photoFiles.length;
		}

		@Override
		public final Fragment getItem(int position)
		{
			Fragment fragment = null;
			Resources resources = getResources();
			if( resources != null )
			{
                String[] photoFiles = resources.getStringArray(R.array.Gallery175864_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery175864_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery175864_photo_captions);
				if( photoFiles != null && photoTitles != null && photoCaptions != null )
				{
					// Uses the same folder prefix as getPhotoPath and passes the caption state as
					// it stands when the fragment is created.
					fragment = PhotoViewerFragment.newInstance("Gallery175864/gallery_736323_498785_175864/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, captionStore);
				}
			}
            return fragment;
		}
		
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns either the stored fragment for the position or a new one from
            // getItem; either way, the old reference is cleared and replaced.
            Object ret = super.instantiateItem(container, position);
            
            if (ret != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)ret;

                //remove if weak pointer invalid
                WeakReference<Fragment> tmpRef = fragmentRefs.get(position);
                if( tmpRef != null )
                	tmpRef.clear();
                
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return ret;
        }
    }
	
	/**
	 * An inner class, so it reads and resets the activity's wallpaperPending. Any wallpaper change
	 * is reported, but only a pending direct set shows the toast, and only once.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(final Context context, final Intent intent)
		{
			if( wallpaperPending )
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
		
	}
	
}
