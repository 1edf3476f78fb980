/*
 * Shows a swipeable gallery of bundled asset photos, one fragment per page, with menus to set the
 * current photo as wallpaper, share it, or toggle captions. Photo paths come from a string-array
 * resource and resolve under a fixed asset folder. The pager adapter builds one fragment per entry
 * and keeps weak references to them, so caption visibility can be pushed to live pages. Setting a
 * wallpaper first passes the storage-permission check. It then either streams the asset into
 * WallpaperManager, or copies it to public Pictures, registers it with the media store and opens a
 * "set as" chooser.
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

public class Gallery175886 extends AndromoActivity implements ViewPager.OnPageChangeListener{
PhotoViewPager pager;
PhotoPagerAdapter pagerAdapter;
int pendingIndex = -1;
/**
 * While false, onCreate skips the "index_position" extra, so the pager opens on its first page.
 */
private boolean useIntentIndex = false;
/**
 * Gates the wallpaper menu entries, the context-menu handler and setAsWallpaper together, so a
 * device that reports wallpapers disabled never reaches any of them.
 */
private boolean wallpaperEnabled = true & !DeviceCapabilities.isWallpaperDisabled();
private boolean shareEnabled = true;
private boolean captionsEnabled = true;
/**
 * Assigned 2 in ensureStoragePermission and matched by case 2 in onRequestPermissionsResult; the
 * two must stay equal or a granted permission never triggers the wallpaper step.
 */
private int permissionRequestCode;
private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
/**
 * Raised only just before a direct WallpaperManager.setStream, and cleared on failure or by the
 * receiver. The chooser route never raises it, so its wallpaper changes produce no success toast
 * here.
 */
private boolean wallpaperSetPending = false;
/**
 * The initializer only copies captionsEnabled; onCreate and onRestoreInstanceState then overwrite
 * it from the saved "CaptionState" key.
 */
private boolean captionsShown = captionsEnabled;
private CaptionStore captionStore = null;
private Uri copyPhotoToStorage(int position, boolean forWallpaper)
{
	String photoSrc = getPhotoPath(position);
	if (photoSrc != "") {
		Uri srcUri = Uri.parse(photoSrc);
		if (srcUri != null) {
			String photoFileName = srcUri.getLastPathSegment();
			String photoName = photoFileName;
			String photoExt = extensionOf(photoFileName);
			if(forWallpaper)
			{
				if((photoFileName == null) || "".equals(photoFileName))
				{
					photoName = "wallpaper";
					photoExt = ".jpg";
				}
				else
				{
					photoName = "wallpaper";
				}
			}
			else if((photoFileName == null) || "".equals(photoFileName))
			{
				photoName = "image";
				photoExt = ".jpg";
			}
			File directory = null;
			// API 8 and later ask the platform for the public Pictures directory; older builds
			// assemble the same Pictures path from the external storage root.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
			} else {
				directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
			}
			// If mkdirs fails, the FileOutputStream in copyAssetStream throws an IOException,
			// which the catch below turns into a toast.
			if (!directory.exists())
			{
				directory.mkdirs();
			}
			String filePathStr = null;
			filePathStr = directory.getAbsolutePath();
			File file = null;
			Uri fileUri = null;
			if (filePathStr != null) {
				filePathStr = uniqueFileUri(filePathStr, photoName, photoExt);
			}
			if (filePathStr != null) {
				fileUri = Uri.parse(filePathStr);
				if (fileUri != null) {
					file = new File(fileUri.getPath());
				}
			}
			if (file != null) {
				try {
					// On failure the partly written file is deleted and a toast shown, but fileUri
					// is still returned. setAsWallpaper then finds neither a media row nor an
					// existing file.
					copyAssetStream(getResources().getAssets().openFd(photoSrc), file);
					// Asks the media scanner to index the new file so gallery apps and the
					// media-store lookup in setAsWallpaper can find it.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
				} catch (IOException e)
				{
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
/**
 * Appends a counter before the extension until the name is free. For example, if "wallpaper.jpg"
 * and "wallpaper1.jpg" exist, it returns ".../wallpaper2.jpg".
 */
private static String uniqueFileUri(final String basePath, final String baseName, final String ext)
{
	String fullFileName = baseName + ext;
	File currentFile = new File(basePath, fullFileName);
	int i = 0;
	while (currentFile.exists()) {
		++i;
		fullFileName = baseName + i + ext;
		currentFile = new File(basePath, fullFileName);
	}
	return ("file://" + basePath + File.separator + fullFileName);
}
/**
 * When the permission is already held, goes straight to setAsWallpaper for the current page.
 * Otherwise it requests the permission, first through a rationale dialog when the platform asks
 * for one. The answer arrives in onRequestPermissionsResult.
 */
private void ensureStoragePermission()
{
	permissionRequestCode = 2;
	if ((android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		String rationale = getString(R.string.file_save_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
			// Both buttons share this listener, but only the positive one sends the request;
			// Cancel just dismisses the dialog.
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					ActivityCompat.requestPermissions(Gallery175886.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
				break;
			}
			}
		};
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
		}
		else
		{
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
		}
	} else
	{
		setAsWallpaper(pager.getCurrentItem());
	}
}
/**
 * Out-of-range positions return silently, which covers page + 1 past the last page sent from
 * onPageScrolled. instantiateItem hands back the fragment already held for that position, or
 * creates one.
 */
private void updateFragmentAt(int position, boolean captions, boolean syncCaption)
{
	PhotoViewerFragment fragment;
	if ((position < 0) || (position >= pagerAdapter.getCount())) return;
	 fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
	if (fragment != null) {
		fragment.setCaptionVisible(captions, syncCaption);
	}
}
/**
 * Copies in 8 KB chunks. The streams are closed in the try and again in finally. A close failure
 * in finally is rethrown as the method's IOException.
 */
private static void copyAssetStream(AssetFileDescriptor srcFileDescriptor, File outFile) throws IOException
{
	// Copy the asset's contents into the output file.
	InputStream inputStream = null;
	OutputStream outputStream = null;
	try {
	byte[] buffer = new byte[8*1024];
	inputStream = new BufferedInputStream(srcFileDescriptor.createInputStream());
	outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
	int length;
	while ((length = inputStream.read(buffer)) != -1) {
		outputStream.write(buffer, 0, length);
	}
	inputStream.close();
	outputStream.close();
	}catch(IOException e){
	e.printStackTrace();
	throw e;
	}finally{
	try{
	if(inputStream != null) inputStream.close();
	if(outputStream != null) outputStream.close();
	}catch(IOException e){
	e.printStackTrace();
	throw e;
	}
	}
}
/**
 * Returns a chooser for an image/jpeg ACTION_SEND whose stream is a content Uri built from the
 * provider authority plus the asset path. It returns null when sharing is off or the index has no
 * photo path.
 */
private Intent createShareIntent(int index)
{
	if (shareEnabled) {
	Intent sendIntent = null;
	if (shareEnabled) {
	sendIntent = new Intent(Intent.ACTION_SEND);
	sendIntent.setType("image/jpeg");
	String filePath = getPhotoPath(index);
	if (filePath != "") {
	final String uriStr = "content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + filePath;
	Uri uri;
	uri = Uri.parse(uriStr);
	sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
	} else {
		sendIntent = null;
	}
	}
	if (sendIntent != null) {
	return Intent.createChooser(sendIntent, getString(R.string.share_using));
	}
	}
return null;
}
/**
 * Returns "" for an index outside the resource array or an empty entry. Every caller treats "" as
 * "no photo here".
 */
private String getPhotoPath(int index)
{
	Resources resources = this.getResources();
	final String[] files = resources.getStringArray(R.array.Gallery175886_photo_files);
	if ((index >= 0) && (index < files.length)) {
		if (!"".equals(files[index])) {
			return ("Gallery175886" + File.separator + "gallery_736323_498785_175886" + File.separator + files[index]);
		}
	}
return "";
}
/**
 * Takes one of two routes. Before Gingerbread, without a chooser, it streams the asset into
 * WallpaperManager and flags wallpaperSetPending so the receiver can confirm. Otherwise it copies
 * the photo to storage, resolves a media-store Uri for it and lets the user pick a "set as"
 * handler.
 */
private void setAsWallpaper(int index)
{
	if(wallpaperEnabled)
	{
	if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ) && !WallpaperSupport.useChooser()) {
			String filePath = getPhotoPath(index);
			if (filePath != "") {
				try {
					// Set before setStream because the wallpaper-changed broadcast can arrive once
					// the stream is applied; it is reset if opening or setting fails.
					wallpaperSetPending = true;
					InputStream is = this.getResources().getAssets().open(filePath);
					try {
						WallpaperManager wm = WallpaperManager.getInstance(this);
						wm.setStream(is);
					} finally {
						is.close();
					}
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperSetPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
		else
	{
		if (wallpaperEnabled) {
		Uri uri = null;
		String filePath = getPhotoPath(index);
		if (filePath != "") {
			uri = copyPhotoToStorage(index, wallpaperEnabled);
			File outFile= new File(uri.getPath());
				String absolutePath=outFile.getAbsolutePath();
				// Looks up the media row by its absolute DATA path. The scan requested during the
				// copy may not have run yet, so the next branch inserts a row itself when the file
				// exists.
				Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID},MediaStore.Images.Media.DATA+"=? ",new String[] {absolutePath}, null);
				Uri uriSavedImage = null;
				if (cursor != null && cursor.moveToFirst()) {
					int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
					uriSavedImage = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							String.valueOf(id));
				} else if (outFile.exists()) {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.DATA, absolutePath);
					uriSavedImage = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
				if (cursor != null) {
					cursor.close();
				}
// With no media Uri nothing is launched and no message is shown.
if (uriSavedImage != null) {
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(uriSavedImage, "image/*");
					intent.putExtra("mimeType", "image/*");
// The read and write grants let the handler chosen from the chooser open the media Uri.
intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					try {
						startActivity(chooser);
					} catch (ActivityNotFoundException e) {
						// If no app accepts ACTION_ATTACH_DATA, a fallback screen is used when
						// available; otherwise the asset is set directly, as in the
						// pre-Gingerbread route.
						if (WallpaperSupport.hasFallback()) {
							WallpaperSupport.showFallback(this);
						}
						else {
							try {
								String filePath2 = getPhotoPath(index);
								if (filePath2 != "") {
									try {
										wallpaperSetPending = true;
										InputStream is = this.getResources().getAssets().open(filePath2);
										try {
											WallpaperManager wm = WallpaperManager.getInstance(this);
											wm.setStream(is);
										} finally {
											is.close();
										}
										getActivityTitleForAnalytics();
									} catch (IOException e2) {
										wallpaperSetPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException e2) {}
						}
					}
				}
			}
		}
	}
}
}
@Override public final void onPageScrollStateChanged(int page) {}
/**
 * During a swipe both the page at the given index and the one to its right are visible, so both
 * receive the current caption state without syncing.
 */
@Override public final void onPageScrolled(int page, float offset, int offsetPixels) {updateFragmentAt(page, captionsShown, false);updateFragmentAt(page + 1, captionsShown, false);}
@Override public final void onPageSelected(int position)
{
	pager.e = null;
	updateFragmentAt(position, captionsShown, false);	
}
	@Override
	protected String getActivityTitleForAnalytics() {
				return getString(R.string.Gallery175886_activity_title);
			}
		
@Override
		protected String getActivityTypeForAnalytics() {
			return "Photo";
			}
/**
 * Swaps the two unpinned detail styles for their pinned counterparts; any other style id passes
 * through unchanged.
 */
@Override
	protected int getDetailOverridesResId() {
		int id = super.getDetailOverridesResId();
		if (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (id == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		}
		return id;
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
 * Static, so one helper serves every instance of this screen.
 */
private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
@Override
		protected boolean isParentReachable() {
			return navigationHelper.isParentReachable(this, "material");
			}
@Override
protected boolean isToolbarEnabled() {return true;}
	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}
	/**
	 * Dispatches on the group ids used in onCreateContextMenu: 1 sets the wallpaper and 3 shares.
	 * Group 2 is consumed without action, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int currentItem = pager.getCurrentItem();
		if(currentItem == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
				case 1:
				if (wallpaperEnabled) {
					ensureStoragePermission();
				}
				return true;
				case 2:
		// no action
				return true;
				case 3:
				if (shareEnabled) {
				Intent sendIntent = createShareIntent(currentItem);
				if (sendIntent != null) {
				startActivity(sendIntent);
				}
				}
				return true;
				default:
		break;
		}
		return super.onContextItemSelected(item);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery175886_activity_title);
		// Read before the adapter is created, so fragments built by getItem start with the
		// restored visibility. Without saved state it starts from captionsEnabled.
		captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
		captionStore = CaptionStore.getInstance(this);
		//register for BR when wallpaper change completes
		final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
			// Paired with the unregisterReceiver in onDestroy; the receiver lives for the whole
			// activity lifetime.
			registerReceiver(wallpaperChangeReceiver, intentFilter);
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager)findViewById(R.id.pager);
		//set page gap in pixels
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		// Jump to initial page if so requested
		if (useIntentIndex) {
			int pos = -1;
			final Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
			pos = bundle.getInt("index_position", -1);
			}
			if (pos != -1) {
				pager.setCurrentItem(pos, false);
			}
		}
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}
@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
				// Group ids here must match the cases in onContextItemSelected; item and order ids
				// are all 0, so only the group tells entries apart.
				menu.add(1/*groupId*/, 0/*itemId*/, 0/*orderId*/, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
		menu.add(3/*groupId*/, 0/*itemId*/, 0/*orderId*/, R.string.photo_context_menu_share);
		}
	}
@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
			if (menu != null) {
				// Items inflated from the menu resource are removed when their feature is switched
				// off, rather than hidden.
				if (!captionsEnabled) {
					menu.removeItem(R.id.captions);
				}
				if (!wallpaperEnabled) {
					menu.removeItem(R.id.set_as_wallpaper);
				}
			}
			// The share entry is added in code, not inflated, and always shown as a toolbar action
			// with its icon.
			if (shareEnabled) {
				MenuItem item  = null;
				if ((item = menu.add(0, R.id.share, 0, R.string.options_menu_share)) != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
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
		unregisterReceiver(wallpaperChangeReceiver);
	}
/**
 * Captions toggles visibility on every live page. The centre page is updated with syncing on, and
 * the others through the adapter's weak references with syncing off. Entries already cleared or
 * collected are skipped.
 */
@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		switch (itemId)
		{ 
		case R.id.set_as_wallpaper:
			ensureStoragePermission();
		return true;
		case R.id.captions:
			captionsShown = !captionsShown;
			int pageCenter = pager.getCurrentItem();
			updateFragmentAt(pageCenter, captionsShown, true);
			for(int i = 0; i < pagerAdapter.getCount(); ++i)
			{
			    final PhotoViewerFragment fragment = pagerAdapter.fragmentRefs.get(i) != null ? (PhotoViewerFragment)pagerAdapter.fragmentRefs.get(i).get() : null;
				if((i != pageCenter) && fragment != null)
				{
			    	fragment.setCaptionVisible(captionsShown, false);
				}
			}
	return true;
	case R.id.share:
	startActivity(createShareIntent(pager.getCurrentItem()));
	return true;
	}
	return super.onOptionsItemSelected(item);
	}
@Override
	protected void onPause()
	{
		super.onPause();
	}
@Override
		public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode) {
			// Proceeds only when the first result is a grant; a cancelled request delivers empty
			// arrays and ends silently.
			case 2: {
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							setAsWallpaper(pager.getCurrentItem());
					}
									}
				return;
				default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
			}

				}
/**
 * Uses the same "CaptionState" key and default of true as onCreate, so a recreated activity keeps
 * the caption choice.
 */
@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
	if (savedInstanceState != null) {
		captionsShown = savedInstanceState.getBoolean("CaptionState", true);
	}
	super.onRestoreInstanceState(savedInstanceState);
}
@Override
		protected void onResume()
		{
			super.onResume();
		}
@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (outState != null) {
		// Written under the key that onCreate and onRestoreInstanceState read back.
		outState.putBoolean("CaptionState", captionsShown);
		}
	}
@Override
		protected void onStart()
		{
			super.onStart();
		}
@Override
	protected void onStop()
	{
		super.onStop();
	}
@Override
    protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}
/**
 * Fires on any wallpaper change, including ones made by other apps or the chooser route. It toasts
 * only while a direct set from this screen is pending, then clears the flag.
 */
private final class WallpaperChangeReceiver extends BroadcastReceiver{
@Override 
public final void onReceive(Context context, Intent intent)
{
	 if (wallpaperSetPending) {
		Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
		wallpaperSetPending = false;
	}
}
}
/**
 * getCount reads the files array on every call, so the page count always equals that resource's
 * length. fragmentRefs maps positions to weak references, so the map never keeps a destroyed
 * fragment alive. destroyItem clears the reference but leaves its key.
 */
public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
{
Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
public PhotoPagerAdapter(FragmentManager fm)
{
super(fm);
}
@Override
public final void destroyItem(ViewGroup container, int position, Object object)
{
	super.destroyItem(container, position, object);
	final WeakReference<Fragment> fragmentWR = fragmentRefs.get(position);
	if (fragmentWR != null) {
		fragmentWR.clear();
	}
}
@Override
public final int getCount() { return getResources().getStringArray(R.array.Gallery175886_photo_files).length; };
@Override
public final Fragment getItem(int position)
{
	Resources resources = getResources();
	if (resources != null) {
final String[] files = resources.getStringArray(R.array.Gallery175886_photo_files);
final String[] titles = resources.getStringArray(R.array.Gallery175886_photo_titles);
final String[] captions = resources.getStringArray(R.array.Gallery175886_photo_captions);
// titles and captions are indexed by the same position as files, so both arrays need at least as
// many entries as files.
if ((files != null) && (titles != null) && (captions != null)) {
	String filePath = "Gallery175886" + File.separator + "gallery_736323_498785_175886" + File.separator + files[position];
	return PhotoViewerFragment.newInstance(filePath, titles[position], captions[position], captionsShown, captionStore);
}
}
return null; }
@Override
public final Object instantiateItem(ViewGroup container, int position)
{
// Every item is cast to PhotoViewerFragment. Any earlier reference for the position is cleared and
// replaced, so the map always points at the fragment most recently handed to the pager.
Object fragment = super.instantiateItem(container, position);
if (fragment != null) {
PhotoViewerFragment viewerFragment = (PhotoViewerFragment)fragment;
WeakReference<Fragment> fragmentWR = fragmentRefs.get(position);
if (fragmentWR != null) {
fragmentWR.clear();
}
fragmentRefs.put(position, new WeakReference<Fragment>(viewerFragment));
}
return fragment;
}
}
}
