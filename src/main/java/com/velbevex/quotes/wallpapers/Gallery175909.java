/*
 * Shows a swipeable gallery of photos bundled as app assets, with file names, titles and captions
 * read from parallel string arrays by pager position. The pager adapter builds a viewer fragment
 * for each page and keeps a weak reference per position, so the activity can push caption
 * visibility to live pages when the user toggles captions or scrolls. The context and options
 * menus lead to sharing or to setting a wallpaper. Sharing builds a send intent that points at the
 * asset through a content provider URI. Setting a wallpaper first asks for external-storage write
 * permission, then either streams the asset into WallpaperManager or copies it to a public
 * Pictures folder, registers it in MediaStore and offers an attach-data chooser. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, shows a success toast only for
 * wallpaper changes started from the direct streaming path.
 */
package com.velbevex.quotes.wallpapers;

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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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

public class Gallery175909 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so one helper is shared by every instance of this activity; here it is used only by
	 * isParentReachable.
	 */
	private static NavigationHelper navigationHelper = new NavigationHelper();

	/**
	 * Final so that the same receiver instance is passed to registerReceiver in onCreate and to
	 * unregisterReceiver in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver ();

	/**
	 * Set to 2 before each permission request, while onRequestPermissionsResult compares against
	 * the literal 2, so the two values must be kept equal.
	 */
	private int storagePermissionRequestCode;

	/**
	 * Set to true just before a direct setStream call and cleared on IOException or once the
	 * receiver reports it, so the toast appears only for changes made here and not for wallpaper
	 * changes from elsewhere.
	 */
	private boolean wallpaperChangePending;

	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	int lastPosition = -1;
	/**
	 * While this is false, onCreate skips the index_position extra and the pager opens at its
	 * default page.
	 */
	private boolean openAtIntentIndex = false;
	/**
	 * Evaluated once, when the activity is constructed; it gates the menu entries and
	 * setAsWallpaper.
	 */
	private boolean canSetWallpaper = !DeviceCapabilities.isWallpaperDisabled ();
	private boolean canShare = true;
	private boolean captionsAvailable = true;
	/**
	 * Only an initial value; onCreate replaces it with the saved flag when state is restored.
	 */
	private boolean captionsVisible = captionsAvailable;
	private CaptionStore captionStore = null;

	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive (final Context context, final Intent intent) {
			// Wallpaper-changed broadcasts can come from any app, so the toast is shown only while
			// a change started here is pending, and the flag is consumed so the toast appears at
			// most once per change.
			if (wallpaperChangePending) {
				Toast.makeText (context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show ();
				wallpaperChangePending = false;
			}
		}
	}

	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Weak references keyed by position let the activity reach live fragments without keeping
		 * pages alive after FragmentStatePagerAdapter has destroyed them; entries are cleared but
		 * never removed from the map.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentReferences = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter (final FragmentManager fm) {
			super (fm);
		}

		@Override
		public final Fragment getItem (final int position)
		{
			// The three arrays are indexed by the same position, while getCount uses only the file
			// array, so the titles and captions arrays must be at least as long as the file array.
			final Resources resources = getResources ();
			if (resources != null) {
				final String[] fileNames = resources.getStringArray (R.array.Gallery175909_photo_files);
				final String[] titles = resources.getStringArray (R.array.Gallery175909_photo_titles);
				final String[] captions = resources.getStringArray (R.array.Gallery175909_photo_captions);
				if (fileNames != null && titles != null && captions != null) {
					// The asset prefix must match assetRoot in getPhotoPath, because sharing and
					// wallpaper setting locate the same file through that method.
					final String asset = "Gallery175909/gallery_736323_498785_175909/" + fileNames[position];
					return PhotoViewerFragment.newInstance (
						asset, titles[position], captions[position],
						captionsVisible, captionStore
					);
				}
			}

			// Null is returned only when the resources or one of the arrays is unavailable.
			return null;
		}

		@Override
		public final int getCount ()
		{
			final Resources resources = getResources ();
			// The page count is the number of file entries, re-read from resources on every call.
			return resources.getStringArray (R.array.Gallery175909_photo_files).length;
		}

		@Override
		public final Object instantiateItem (final ViewGroup container, final int position)
		{
			// super returns the existing fragment when the page is already attached and otherwise
			// creates one through getItem; refreshFragment relies on this to look up pages. The
			// cast assumes every page is a PhotoViewerFragment.
			final Object obj = super.instantiateItem (container, position);
			if (obj != null) {
				PhotoViewerFragment photoFrag = (PhotoViewerFragment) obj;
				// The old reference for this position is cleared before the new one replaces it.
				final WeakReference<Fragment> fragRef = fragmentReferences.get (position);
				if (fragRef != null)
					fragRef.clear ();

				fragmentReferences.put (position, new WeakReference<Fragment>(photoFrag));
			}

			return obj;
		}

		@Override
		public final void destroyItem (final ViewGroup container, final int position, final Object object)
		{
			// After super removes the page, its reference is cleared so that the caption toggle
			// loop skips it; the map key remains.
			super.destroyItem (container, position, object);
			final WeakReference<Fragment> fragRef = fragmentReferences.get (position);
			if (fragRef != null)
				fragRef.clear ();
		}
	}

	@Override
	public void onCreate (final Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setToolbarTitle (R.string.Gallery175909_activity_title);

		// The saved flag keeps the user's caption toggle across recreation and defaults to true
		// when the key is missing; on a first launch captionsAvailable decides.
		captionsVisible = savedInstanceState != null ?
			savedInstanceState.getBoolean ("CaptionState", true) : captionsAvailable;

		// Must be set before setAdapter, because getItem passes captionStore to every fragment it
		// creates.
		captionStore = CaptionStore.getInstance (this);

		{
			final IntentFilter filter = new IntentFilter (Intent.ACTION_WALLPAPER_CHANGED);
			registerReceiver (wallpaperReceiver, filter);
		}

		pagerAdapter = new PhotoPagerAdapter (getSupportFragmentManager ());

		pager = (PhotoViewPager) findViewById (R.id.pager);
		{
			// 16dp is converted to pixels with the display density; at a density of 2.0 this gives
			// a 32 px gap between pages.
			int pageMarginPx = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP,
				16, getResources ().getDisplayMetrics ());
			pager.setPageMargin (pageMarginPx);
		}
		pager.setAdapter (pagerAdapter);
		pager.setOnPageChangeListener (this);

		if (openAtIntentIndex) {
			final Bundle extras = getIntent ().getExtras ();
			// -1 marks a missing extra or missing extras, and in that case the pager stays where
			// it is.
			final int position = extras != null ? extras.getInt ("index_position", -1) : -1;
			if (position != -1)
				pager.setCurrentItem (position, false);
		}

		// The content ad is loaded here and again in onDelayedAdLoad, into the same layout.
		AdLoader.loadAd (this, (LinearLayout) findViewById (R.id.contentAdLayout), AdPlacements.CONTENT);
	}

	@Override
	public void onSaveInstanceState (final Bundle outState)
	{
		super.onSaveInstanceState (outState);
		// The "CaptionState" key must match the one read in onCreate and in
		// onRestoreInstanceState.
		if (null != outState)
			outState.putBoolean ("CaptionState", captionsVisible);
	}

	@Override
	protected void onRestoreInstanceState (final Bundle savedInstanceState)
	{
		// The field is updated before super runs, with the same default of true that onCreate
		// uses.
		if (null != savedInstanceState)
			captionsVisible = savedInstanceState.getBoolean ("CaptionState", true);

		super.onRestoreInstanceState (savedInstanceState);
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
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate; without it the receiver would stay
		// registered after the activity is gone.
		unregisterReceiver (wallpaperReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView ()
	{
		// The layout must provide the pager and contentAdLayout ids that onCreate looks up.
		setContentView (R.layout.photo_main);
	}

	@Override
	public final void onPageSelected (final int position) {
		pager.e = null;
		// The newly selected page gets the current caption state without animation.
		refreshFragment (position, captionsVisible, false);
	}

	@Override
	protected String getActivityTitleForAnalytics ()
	{
		return getString (R.string.Gallery175909_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return "Photo";
	}


	@Override
	public final void onPageScrolled (final int position, final float positionOffset, final int positionOffsetPixels)
	{
		// During a swipe both the current page and the next one can be on screen, so both get the
		// caption state; on the last page position + 1 equals the count and fails the range check
		// in refreshFragment.
		refreshFragment (position, captionsVisible, false);
		refreshFragment (position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageScrollStateChanged (final int state)
	{
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray (R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable (this, "material");
	}

	@Override
	protected int getDetailOverridesResId()
	{
		// Unpinned styles are mapped to their pinned counterparts, and any other style id passes
		// through unchanged.
		int result = super.getDetailOverridesResId();
		if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			result = R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if (result == R.style.DetailOverrides_UnpinnedNoImage)
			result = R.style.DetailOverrides_PinnedNoImage;

		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public void onCreateContextMenu (final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu (menu, v, menuInfo);
		menu.setHeaderTitle (R.string.photo_context_menu_title);

		// Both items use item id 0, so onContextItemSelected dispatches on group ids 1 and 3.
		if (canSetWallpaper)
			menu.add (1, 0, 0, R.string.photo_context_menu_wallpaper);

		if (canShare)
			menu.add (3, 0, 0, R.string.photo_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected (final MenuItem item)
	{
		final int position = pager.getCurrentItem ();
		// -1 means no current page, so the base class handles the item.
		if (position == -1)
			return super.onContextItemSelected (item);

		// Group ID values:
		// Set as wallpaper - 1
		// Share - 3
		switch (item.getGroupId ()) {
			case 1:
				if (canSetWallpaper)
					setWallpaperWithPermission();
				break;
			// Group 2 is not added in onCreateContextMenu; it is consumed without any action.
			case 2:
				break;
			case 3:
				if (canShare) {
					final Intent shareIntent = createShareIntent (position);
					// createShareIntent returns null when the position has no asset path.
					if (shareIntent != null)
						startActivity (shareIntent);
				}
				break;
			default:
				return super.onContextItemSelected (item);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu (final Menu menu)
	{
		getMenuInflater ().inflate (R.menu.photo_viewer_options_menu, menu);

		if (null != menu) {

			// Inflated items for disabled features are removed so that only usable actions appear.
			if (!captionsAvailable)
				menu.removeItem (R.id.captions);

			if (!canSetWallpaper)
				menu.removeItem (R.id.set_as_wallpaper);
		}

		if (canShare) {
			// Share is added in code with R.id.share so that onOptionsItemSelected routes it, and
			// it is always shown in the toolbar with an icon.
			final MenuItem shareItem = menu.add (0, R.id.share, 0, R.string.options_menu_share);
			if (null != shareItem) {
				shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (null != shareItem) {
					shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu (menu);
	}

	@Override
	public boolean onOptionsItemSelected (final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.set_as_wallpaper:
				setWallpaperWithPermission();
				break;
			case R.id.captions:
				captionsVisible = !captionsVisible;
				final int position = pager.getCurrentItem ();
				// Only the current page animates its caption change; other live pages are switched
				// instantly so they already match when swiped into view.
				refreshFragment (position, captionsVisible, true);
				// Positions whose fragments were destroyed have cleared or missing references and
				// are skipped.
				for (int i = 0; i < pagerAdapter.getCount (); i += 1) {
					final WeakReference<Fragment> fragRef = pagerAdapter.fragmentReferences.get (i);
					final PhotoViewerFragment viewer =
						(PhotoViewerFragment) (fragRef != null ? fragRef.get () : null);
					if (i != position && null != viewer)
						viewer.setCaptionVisible (captionsVisible, false);
				}
				break;
			case R.id.share:
				// Share from the options menu uses the current page.
				startActivity (createShareIntent (pager.getCurrentItem ()));
				break;
			default:
				return super.onOptionsItemSelected (item);
		}

		return true;
	}

	private final void refreshFragment (final int position, final boolean captionsVisible, final boolean animate)
	{
		// Out-of-range positions are ignored; otherwise instantiateItem returns the existing
		// fragment or creates one.
		if (position >= 0 && position < pagerAdapter.getCount ()) {
			final PhotoViewerFragment viewer =
				(PhotoViewerFragment) pagerAdapter.instantiateItem (pager, position);
			if (null != viewer)
				viewer.setCaptionVisible (captionsVisible, animate);
		}
	}
	/**
	 * Copies the asset in 8192-byte chunks, so a 20000-byte asset is written as 8192, 8192 and
	 * 3616 bytes. Errors are logged and rethrown to exportPhoto.
	 */
	private static void copyAssetToFile (final AssetFileDescriptor asset, final File to)
		throws IOException
	{
		byte[] buffer;
		InputStream fromStream = null;
		OutputStream toStream = null;

		try {
			buffer = new byte[8192];
			fromStream = new BufferedInputStream (asset.createInputStream ());
			toStream = new BufferedOutputStream (new FileOutputStream (to));

			int bytesRead;
			while ((bytesRead = fromStream.read (buffer)) != -1)
				toStream.write (buffer, 0, bytesRead);

		} catch (IOException e) {
			e.printStackTrace ();
			throw e;
		} finally {
			try {
				if (null != fromStream)
					fromStream.close ();
				if (null != toStream)
					toStream.close ();
			} catch (IOException e) {
				e.printStackTrace ();
				throw e;
			}
		}
	}

	private static String uniqueFilePath (final String directory, final String fileName, final String extension)
	{
		String filePath = directory;
		int fileId = 0;
		String fileSuffix = "";
		File candidateFile = new File (directory, fileName + fileSuffix + extension);
		while (candidateFile.exists ()) {
			++fileId;
			fileSuffix = Integer.toString (fileId);
			candidateFile = new File (directory, fileName + fileSuffix + extension);
		}

		filePath = "file://" + filePath + File.separator + fileName + fileSuffix + extension;
		return filePath;
	}

	private void setWallpaperWithPermission() {
		storagePermissionRequestCode = 2;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a dialog explains the request first; only its positive
			// button asks for the permission, and cancel ends the flow.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (which != DialogInterface.BUTTON_POSITIVE) {
							return;
						}
						ActivityCompat.requestPermissions(Gallery175909.this,
								new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
								storagePermissionRequestCode);
					}
				};
				new AlertDialog.Builder(this).setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener).create().show();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, storagePermissionRequestCode);
			}
		} else {
			// With the permission already granted, the current page is used at once.
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 2) {
			// Only one permission is requested, so only the first result is checked; a denial does
			// nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsWallpaper(pager.getCurrentItem());
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private Uri exportPhoto (final int position, boolean forWallpaper)
	{
		String assetPath = getPhotoPath (position);
		// An empty path from getPhotoPath means the position has no usable asset.
		if (assetPath != "") {
			final Uri assetUri = Uri.parse (assetPath);
			if (assetUri != null) {
				// The last path segment is the asset's file name, including its extension.
				final String assetName = assetUri.getLastPathSegment ();
				final String assetExt = extensionOf (assetName);
				String defaultName, fileName, fileExt;
				// Wallpaper exports are named "wallpaper" with the asset's extension, so repeated
				// sets give wallpaper, wallpaper1 and so on; other exports keep the asset's own
				// name. Names that are null or empty fall back to .jpg.
				if (forWallpaper) {
					defaultName = "wallpaper";
					if (null != assetName && !"".equals (assetName)) {
						fileName = defaultName;
						fileExt = extensionOf (assetName);
					} else {
						fileName = defaultName;
						fileExt = ".jpg";
					}
				} else {
					defaultName = "image";
					if (null != assetName && !"".equals (assetName)) {
						fileName = assetName;
						fileExt = assetExt;
					} else {
						fileName = defaultName;
						fileExt = ".jpg";
					}
				}

				File storageDir;
				// The public Pictures directory API is used from FROYO on; older versions build
				// the same location from the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
					storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Attitude Quotes Wallpapers");
				else
					storageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");

				if (!storageDir.exists ())
					storageDir.mkdirs();
				String directory = storageDir.getAbsolutePath ();
				if (directory != null)
					directory = uniqueFilePath (directory, fileName, fileExt);

				Uri contentUri = null;
				File contentFile = null;
				if (null != directory) {
					contentUri = Uri.parse (directory);
					if (null != contentUri)
						contentFile = new File (contentUri.getPath());
				}

				if (null != contentFile) {
					AssetManager assetManager = null;
					assetManager = getResources().getAssets();

					AssetFileDescriptor assetFile = null;
					try {
						// AssetManager.openFd works only for assets stored uncompressed in the
						// APK; otherwise it throws an IOException, which is handled below.
						assetFile = assetManager.openFd (assetPath);
						copyAssetToFile (assetFile, contentFile);

						// Ask media scanner to scan file at 'contentUri' and add it
						// to the media database.
						final Intent scanRequest = new Intent (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
						sendBroadcast (scanRequest);
					} catch (IOException e) {
						e.printStackTrace ();
						// Only wallpaper exports show the failure toast.
						if (forWallpaper)
							Toast.makeText (this,
								R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show ();
						return null;
					}
				}

				return contentUri;
			}
		}

		return null;
	}

	/**
	 * Returns the asset path for a page, or an empty string when the position is out of range or
	 * its file entry is blank; callers test for the empty string.
	 */
	private String getPhotoPath (final int position)
	{
		String assetRoot = "Gallery175909/gallery_736323_498785_175909/";
		String assetPath = "";

		final String [] photoFiles = getResources().getStringArray (R.array.Gallery175909_photo_files);
		if (position < 0 || position >= photoFiles.length || "".equals(photoFiles[position]))
			return assetPath;

		assetPath = assetRoot + photoFiles[position];

		return assetPath;
	}

	private Intent createShareIntent (final int position)
	{
		Intent shareIntent = null;
		Uri contentUri;
		String assetPath;

		// do/while(false) lets the break jump to the chooser step with a null intent.
		do {
			if (!canShare)
				break;

			if (canShare) {
				shareIntent = new Intent (Intent.ACTION_SEND);
				shareIntent.setType ("image/jpeg");

				assetPath = getPhotoPath (position);
				if (assetPath != "") {
					// The content URI joins the provider authority with the asset path, so the
					// receiving app reads the asset through the provider and no file copy is made.
					contentUri = Uri.parse ("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath);
					shareIntent.putExtra (Intent.EXTRA_STREAM, contentUri);
				} else
					shareIntent = null;
			}

		} while (false);

		if (null != shareIntent)
			shareIntent = Intent.createChooser (shareIntent, getString (R.string.share_using));

		return shareIntent;
	}

	private void setAsWallpaper (final int position)
	{
		String wallpaperPath;
		InputStream wallpaperStream = null;

		if (!canSetWallpaper)
			return;

		// Before GINGERBREAD, unless a chooser is wanted, the asset is streamed straight into
		// WallpaperManager, and the receiver then shows the success toast.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser ()) {
			wallpaperPath = getPhotoPath (position);
			if (wallpaperPath != "") {
				try {
					// Set before setStream so that the flag is already true when the change
					// broadcast reaches the receiver; reset when opening or setting fails.
					wallpaperChangePending = true;
					wallpaperStream = getResources().getAssets().open (wallpaperPath);
					WallpaperManager.getInstance (this).setStream (wallpaperStream);

					getActivityTitleForAnalytics ();
				} catch (IOException e) {
					wallpaperChangePending = false;
					Toast.makeText (this,
						R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show ();
				} finally {
					if (null != wallpaperStream) {
						try {
							wallpaperStream.close ();
						} catch (IOException e) {
							e.printStackTrace ();
						}
					}
				}
			}
			return;
		}

		if (canSetWallpaper) {
			final String assetPath = getPhotoPath (position);
			if (assetPath != "") {
				// canSetWallpaper is true here, so the export uses the wallpaper naming.
				final Uri contentUri = exportPhoto (position, canSetWallpaper);
				if (null == contentUri)
					return;
				final File contentFile = new File (contentUri.getPath ());
				final String contentFilePath = contentFile.getAbsolutePath ();

				// adding file in database, if it isn't there.  When inserting, make sure file exists
				final ContentResolver resolver = getContentResolver();
				// MediaStore is queried by file path to reuse an existing row; otherwise a row is
				// inserted if the file exists. Either way dbUri looks like EXTERNAL_CONTENT_URI/42
				// for row id 42.
				final String [] projection = new String [] { android.provider.MediaStore.Images.Media._ID };
				final String selection = android.provider.MediaStore.Images.Media.DATA + "=? ";
				final String [] selectionArgs = new String [] { contentFilePath };
				final Cursor cursor = resolver.query (
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, selection, selectionArgs, null);

				Uri dbUri = null;
				if (null != cursor && cursor.moveToFirst ()) {
					final int idColumn = cursor.getColumnIndex (android.provider.MediaStore.Images.Media._ID);
					final int id = cursor.getInt (idColumn);
					dbUri = Uri.withAppendedPath (android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf (id));
				} else if (contentFile.exists ()) {
					final ContentValues values = new ContentValues();
					values.put (android.provider.MediaStore.Images.Media.DATA, contentFilePath);
					dbUri = resolver.insert (android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
				if (null != cursor)
					cursor.close ();

				if (dbUri != null) {
					// ACTION_ATTACH_DATA with the MediaStore URI lets the user pick a wallpaper
					// handler, and the grant flags let the chosen app access the image.
					final Intent setAsIntent = new Intent (Intent.ACTION_ATTACH_DATA);
					setAsIntent.setDataAndType (dbUri, "image/*");
					setAsIntent.putExtra ("mimeType", "image/*");
					setAsIntent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					final Intent setAsChooser = Intent.createChooser (setAsIntent, getString (R.string.set_as_chooser_title));
					setAsChooser.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
					
					getActivityTitleForAnalytics ();
					
					try {
						startActivity (setAsChooser);
					} catch (ActivityNotFoundException ex) {
						// When no activity handles the chooser, a fallback is shown if one exists;
						// otherwise the asset is streamed into WallpaperManager directly, as on
						// the pre-GINGERBREAD path.
						if (WallpaperSupport.hasFallback ()) {
							WallpaperSupport.showFallback (this);
							return;
						}

						// No activity handles the request: set the wallpaper directly
						try {
							wallpaperPath = assetPath;
							if (wallpaperPath != "") {
								try {
									wallpaperChangePending = true;
									wallpaperStream = getResources().getAssets().open (wallpaperPath);
									WallpaperManager.getInstance (this).setStream (wallpaperStream);
									
									getActivityTitleForAnalytics ();
								} catch (IOException e) {
									wallpaperChangePending = false;
									Toast.makeText (this,
										R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show ();
								} finally {
									if (null != wallpaperStream) {
										try {
											wallpaperStream.close ();
										} catch (IOException e) {
											e.printStackTrace ();
										}
									}
								}
							}
						} catch (NullPointerException e) {
							// ignored
						}
					}
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad ();
		// Repeats the ad load from onCreate into the same content layout.
		AdLoader.loadAd (this, (LinearLayout) findViewById (R.id.contentAdLayout), AdPlacements.CONTENT);
	}
}
