/*
 * Shows a swipeable gallery of photos bundled as assets, with one page per entry in the
 * Gallery175828_photo_files string array, and lets the user toggle captions, share the current
 * photo or set it as wallpaper. PhotoPagerAdapter builds a PhotoViewerFragment per page and keeps
 * weak references to live fragments so caption visibility can be pushed to each of them. The
 * wallpaper path runs from a menu item through the storage-permission check to applyWallpaper,
 * which copies the asset to public storage, resolves a media-store URI and offers an "attach data"
 * chooser, falling back to WallpaperManager. Caption visibility is the one piece of state saved
 * across recreation, under the "CaptionState" key.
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

/**
 * Gallery screen that pages through photos bundled as assets. Offers a caption toggle, sharing and
 * "set as wallpaper". onPageScrollStateChanged, onPageScrolled and onPageSelected are this
 * class's page-change callbacks, registered in onCreate.
 */
public class Gallery175828 extends AndromoActivity
    implements ViewPager.OnPageChangeListener {

  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager viewPager;
  private int permissionRequestCode;
  /**
   * Never read or written anywhere else in this class.
   */
  int selectedPosition = -1;

  /**
   * Stays false here, so the "index_position" extra is ignored in onCreate and the pager opens on
   * page 0.
   */
  private boolean useIndexPosition = false;
  /**
   * Computed once per instance; when false the wallpaper menu entries are removed and
   * applyWallpaper returns at once.
   */
  private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
  private boolean shareEnabled = true;

  private boolean captionsEnabled = true;
  /**
   * Registered in onCreate and unregistered in onDestroy, so it only hears wallpaper changes while
   * the activity exists.
   */
  private final BroadcastReceiver wallpaperReceiver = new BroadcastReceiver() {

    @Override
    public final void onReceive(Context c, Intent intent) {

      // Only the direct WallpaperManager paths in applyWallpaper set this flag, so a change made
      // through the chooser, or by another app, gives no toast.
      if (wallpaperPending) {
        Toast.makeText(c, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  };
  private boolean wallpaperPending = false;
  /**
   * Seeded from captionsEnabled, then overwritten in onCreate and onRestoreInstanceState from
   * saved state.
   */
  private boolean showCaptions = captionsEnabled;
  private CaptionStore captionStore = null;

  @Override
  protected String getActivityTitleForAnalytics() {

    return getString(R.string.Gallery175828_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {

    return "Photo";
  }

  private Uri prepareImageFile(int pos, boolean asWallpaper) {

    Uri uri = null;
    File file = null;
    String assetPath = getPhotoAssetPath(pos);
    if (assetPath != "") {
      Uri assetUri = Uri.parse(assetPath);
      if (assetUri != null) {
        String lastSegment = assetUri.getLastPathSegment();
        String base = lastSegment;
        String extension = extensionOf(base);
        // With asWallpaper the name is always "wallpaper" plus the asset's extension. Otherwise the
        // asset's own file name is kept.
        if (asWallpaper) {
          // A URI with no last segment falls back to the name "wallpaper.jpg".
          if (lastSegment == null || "".equals(lastSegment)) {
            extension = ".jpg";
            base = "wallpaper";
          }
          else {
            extension = extensionOf(lastSegment);
            base = "wallpaper";
          }
        }
        else {
          if (lastSegment == null || "".equals(lastSegment)) {
            extension = ".jpg";
            base = "image";
          }
        }

        String targetPath;
        
        File dir;
        // getExternalStoragePublicDirectory exists only from API 8, so older builds assemble the
        // same Pictures path by hand from the storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
        } else {
          dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                  + File.separator + "Attitude Quotes Wallpapers");
        }

        if (!dir.exists()) {
          dir.mkdirs();
        }

        String dirPath = dir.getAbsolutePath();
        if (dirPath != null) {
          int counter = 0;

          // Append a counter to the name until no file with that name exists
          String uniqueName = base + extension;
          File f = new File(dirPath, uniqueName);
          // Example with base "wallpaper" and extension ".jpg": if wallpaper.jpg and
          // wallpaper1.jpg already exist, counter steps to 1 and then 2, and the copy is written
          // as wallpaper2.jpg, so earlier copies are never overwritten.
          for (; f.exists(); f = new File(dirPath, uniqueName)) {
            ++counter;
            uniqueName = base + counter + extension;
          }

          targetPath = "file://" + dirPath + File.separator + uniqueName;
        }
        else {
          targetPath = null;
        }

        if (targetPath != null) {
          uri = Uri.parse(targetPath);
          if (uri != null) {
            file = new File(uri.getPath());
          }
        }
        if (file != null) {
          try {
            copyAssetToFile(getResources().getAssets().openFd(assetPath), file);
            // Asks the media scanner to index the new file, so gallery apps and the media-store
            // query in applyWallpaper can find it.
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
            sendBroadcast(intent);
          } catch (IOException ex) {
            ex.printStackTrace();
            file.delete();
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
    return uri;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {

    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {

    return getResources().getStringArray(R.array.activity_000_classes);
  }

  private void setWallpaperWithPermission() {

    // Must match the case 2 branch in onRequestPermissionsResult, which resumes the wallpaper flow
    // once the permission is granted.
    permissionRequestCode = 2;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED) {
      applyWallpaper(viewPager.getCurrentItem());
    } else {
      // When the user denied the permission before, an explanation dialog comes first. Only OK
      // goes on to the system request, and Cancel just closes the dialog.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        android.content.DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(final DialogInterface d, final int which) {

            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Gallery175828.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                break;
            }
          }
        };
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .create()
            .show();
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            permissionRequestCode);
      }
    }
  }

  @Override
  public final void onPageScrollStateChanged(int state) {
    // Nothing to do
  }

  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    // During a drag both the current page and the one to its right can be on screen, so both get
    // the current caption state.
    setCaptionVisibility(position, showCaptions, false);
    setCaptionVisibility(position + 1, showCaptions, false);
  }

  @Override
  public final void onPageSelected(int position) {
    viewPager.e = null;
    setCaptionVisibility(position, showCaptions, false);
  }

  private void setCaptionVisibility(int idx, boolean shouldShow, boolean fade) {
    // Out-of-range indexes are skipped, for example position + 1 on the last page. instantiateItem
    // returns the existing fragment for the page or creates one.
    if ((idx >= 0) && (idx < pagerAdapter.getCount())) {
      final PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, idx);
      if (fragment != null) {
        fragment.setCaptionVisible(shouldShow, fade);
      }
    }
  }

  /**
   * Returns "" when pos is outside the files array or its entry is empty. Otherwise it returns the
   * entry prefixed with the fixed asset folder, the same prefix getItem uses.
   */
  private String getPhotoAssetPath(int pos) {

    String assetPath = "";
    Resources res = getResources();
    String[] fileNames = res.getStringArray(R.array.Gallery175828_photo_files);
    if (pos >= 0 && pos < fileNames.length && !"".equals(fileNames[pos])) {
      assetPath = "Gallery175828/gallery_736323_498785_175828/" + fileNames[pos];
    }
    return assetPath;
  }

  private void applyWallpaper(int idx) {

    if (!wallpaperEnabled) {
      return;
    }

    String assetPath;

    // Before API 9, and when WallpaperSupport does not ask for a chooser, the asset stream is
    // handed straight to WallpaperManager. wallpaperPending is raised first so the broadcast
    // receiver can confirm success.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
      assetPath = getPhotoAssetPath(idx);
      if (assetPath != "") {
        try {
          wallpaperPending = true;
          InputStream is = getResources().getAssets().open(assetPath);
          try {
            WallpaperManager wpm = WallpaperManager.getInstance(this);
            wpm.setStream(is);
          } finally {
            is.close();
          }
          getActivityTitleForAnalytics();
        } catch (IOException ex) {
          wallpaperPending = false;
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
      }
      return;
    } else if (!wallpaperEnabled) {
      return;
    }

    if ((assetPath = getPhotoAssetPath(idx)) == "") {
      return;
    }

    ContentResolver resolver;
    // The chooser needs a real file to point at, so the asset is first copied to public storage.
    Uri uri = prepareImageFile(idx, wallpaperEnabled);
    Uri contentUri;
    File f;
    String path = (f = new File(uri.getPath())).getAbsolutePath();
    resolver = getContentResolver();
    // Looks up an existing media-store row whose DATA column equals the copied file's absolute
    // path.
    Cursor c = resolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
        MediaStore.Images.Media.DATA + "=? ",
        new String[] {
            path
        }, null
    );
    // A matching row gives a content URI ending in its _ID. With no match, a new row is inserted
    // for the file when it exists, and with neither there is nothing to offer, so the method
    // returns.
    if (c != null && c.moveToFirst()) {
      int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
      contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }
    else if (f.exists()) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DATA, path);
      contentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    else {
      contentUri = null;
    }
    if (c != null) {
      c.close();
    }
    if (contentUri == null) {
      return;
    }

    Intent openchooser = new Intent(
        "android.intent.action.ATTACH_DATA"
    ).setDataAndType(contentUri, "image/*");
    openchooser.putExtra("mimeType", "image/*");
    // The read and write grants let whichever app is picked from the chooser open the media-store
    // URI.
    openchooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    openchooser = Intent.createChooser(
        openchooser, getString(R.string.set_as_chooser_title)
    );
    openchooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getActivityTitleForAnalytics();
    try {
      startActivity(openchooser);
    } catch (ActivityNotFoundException anfex) {
      // When no app handles ATTACH_DATA, WallpaperSupport's fallback screen is preferred. Only
      // without one is the asset set directly, as in the old-API branch.
      if (WallpaperSupport.hasFallback()) {
        WallpaperSupport.showFallback(this);
        return;
      }
      try {
        if (assetPath != "") {
          try {
            wallpaperPending = true;
            InputStream is = getResources().getAssets().open(assetPath);
            try {
              WallpaperManager wpm = WallpaperManager.getInstance(this);
              wpm.setStream(is);
            } finally {
              is.close();
            }
            getActivityTitleForAnalytics();
          } catch (IOException wallpaperex) {
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      } catch (NullPointerException npe) {
        // Ignored
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    int currentItem = viewPager.getCurrentItem();
    // Context actions run only when the pager reports a real page; -1 falls through to the
    // superclass.
    switch (currentItem) {
      case -1:
        break;
      default:
        // Group ids match those given in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
        // 2 is consumed without any action.
        switch (item.getGroupId()) {
          case 1:
            if (wallpaperEnabled) {
              setWallpaperWithPermission();
            }
            break;
          case 2:
            break;
          case 3: {
            final Intent intent;
            if (shareEnabled) {
              intent = createShareIntent(currentItem);
            }
            else {
              intent = null;
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
          default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Gallery175828_activity_title);

    // A saved bundle without the key defaults to showing captions. A fresh start uses
    // captionsEnabled.
    showCaptions = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true)
        : captionsEnabled;
    captionStore = CaptionStore.getInstance(this);

    IntentFilter f = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    registerReceiver(wallpaperReceiver, f);

    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    viewPager = (PhotoViewPager) findViewById(R.id.pager);
    // Converts a 16dp gap between pages to pixels, for example 32px at a display density of 2.0.
    viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOnPageChangeListener(this);

    if (useIndexPosition) {
      int idx = -1;
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        idx = extras.getInt("index_position", -1);
      }
      if (idx != -1) {
        viewPager.setCurrentItem(idx, false);
      }
    }

    AdLoader.loadAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout),
        AdPlacements.CONTENT
    );
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    // The group id of each entry is what onContextItemSelected switches on, so the two methods
    // must change together.
    if (wallpaperEnabled) {
      menu.add(
          1,
          0,
          0,
          R.string.photo_context_menu_wallpaper
      );
    }
    if (shareEnabled) {
      menu.add(
          3,
          0,
          0,
          R.string.photo_context_menu_share
      );
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    // The inflated menu is trimmed so disabled features have no entry.
    if (menu != null) {
      if (!captionsEnabled) {
        menu.removeItem(R.id.captions);
      }
      if (!wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }
    if (shareEnabled) {
      // Share is added in code rather than from the menu resource and is always shown as a toolbar
      // action with a share icon.
      MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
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
   * Returns null when sharing is off or the position has no asset. Otherwise it returns a chooser
   * around an ACTION_SEND whose stream URI appends the asset path to the FileAssetProvider
   * authority, so the file is served straight from assets without copying.
   */
  private Intent createShareIntent(int idx) {

    Intent share = null;
    String assetPath = "";
    if (shareEnabled) {
      assetPath = getPhotoAssetPath(idx);
      if (assetPath != "") {
        share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(
            Intent.EXTRA_STREAM,
            Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath)
        );
      }
    }
    if (share != null) {
      share = Intent.createChooser(share, getString(R.string.share_using));
    }

    return share;
  }

  @Override
  public void onDelayedAdLoad() {

    super.onDelayedAdLoad();
    AdLoader.loadAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout),
        AdPlacements.CONTENT
    );
  }

  @Override
  public void onDestroy() {

    super.onDestroy();
    unregisterReceiver(wallpaperReceiver);
  }

  /**
   * Streams the asset in 8192-byte chunks. A read or write error is remembered and rethrown only
   * after the streams are closed, but an error while closing is thrown from the finally block in
   * its place.
   */
  private static void copyAssetToFile(AssetFileDescriptor afd, File destinationFile)
  throws IOException {

    OutputStream outStream;
    InputStream inStream;
    outStream = null;
    inStream = null;

    IOException ioe = null;
    try {
      byte[] buffer = new byte[8192];
      inStream = new BufferedInputStream(afd.createInputStream());
      outStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
      int bytesRead;
      while ((bytesRead = inStream.read(buffer)) != -1) {
        outStream.write(buffer, 0, bytesRead);
      }
    } catch (IOException ex) {
      ex.printStackTrace();
      ioe = ex;
    } finally {
      try {
        if (inStream != null) {
          inStream.close();
        }
        if (outStream != null) {
          outStream.close();
        }
      } catch (IOException ex) {
        ex.printStackTrace();
        throw ex;
      }
    }

    if (ioe != null) {
      throw ioe;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    Intent share;
    int itemId = item.getItemId();
    if (itemId == R.id.captions) {
      // The current page fades its caption. Every other live fragment reached through the
      // adapter's weak references switches at once without animation.
      showCaptions = !showCaptions;
      int idx = viewPager.getCurrentItem();
      setCaptionVisibility(idx, showCaptions, true);

      for (int pos = 0; pos < pagerAdapter.getCount(); ++pos) {
        Fragment fragment = null;
        WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(pos);
        if (fragmentRef != null) {
          fragment = fragmentRef.get();
        }
        PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
        // Positions with no reference, or whose fragment has already been cleared, are skipped.
        if (idx == pos || photoFragment == null) {
          continue;
        }
        photoFragment.setCaptionVisible(showCaptions, false);
      }
    } else switch (itemId) {
      default:
        return super.onOptionsItemSelected(item);
      case R.id.set_as_wallpaper:
        setWallpaperWithPermission();
        return true;
      case R.id.share:
        // Sharing is always enabled in this class, and every pager position maps to an array
        // entry, so a share intent is expected here.
        share = createShareIntent(viewPager.getCurrentItem());
        startActivity(share);
        return true;
    }

    return true;
  }

  @Override
  protected void onPause() {

    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(
      final int requestCode, final String[] permissions, final int[] grantResults
  ) {

    switch (requestCode) {
      case 2:

        // An empty result array, as when the request is interrupted, leaves the wallpaper flow
        // unfinished without a message.
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            applyWallpaper(viewPager.getCurrentItem());
          }
          else {
            break;
          }
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {

    if (savedInstanceState != null) {
      // Reads the same key that onSaveInstanceState writes.
      showCaptions = savedInstanceState.getBoolean("CaptionState", true);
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

    if (outState != null) {
      outState.putBoolean("CaptionState", showCaptions);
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
  public void onBackPressed() {

    super.onBackPressed();
  }

  @Override
  protected void setContentView() {

    setContentView(R.layout.photo_main);
  }

  @Override
  protected boolean isToolbarEnabled() {

    return (true);
  }

  @Override
  protected boolean isParentReachable() {

    // Defers to the shared static NavigationHelper, passing the "material" key.
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {

    return (true);
  }

  @Override
  protected int getDetailOverridesResId() {

    // Unpinned detail styles are swapped for their pinned counterparts; any other style is
    // returned unchanged.
    int currentStyle = super.getDetailOverridesResId();
    // Map unpinned detail styles to their pinned variants
    switch (currentStyle) {
      case R.style.DetailOverrides_UnpinnedNoImage:
        currentStyle = R.style.DetailOverrides_PinnedNoImage;
        break;
      case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
        currentStyle = R.style.DetailOverrides_PinnedWithBackgroundImage;
        break;
    }
    return currentStyle;
  }

  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Maps a page position to its live fragment. Entries are replaced in instantiateItem and
     * cleared, but not removed, in destroyItem, so a lookup can return a reference whose get() is
     * null.
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

    public PhotoPagerAdapter(FragmentManager fm) {

      super(fm);
    }

    @Override
    public final int getCount() {

      // Reads the resource array on each call, so the page count always follows the photo files
      // array.
      return getResources().getStringArray(R.array.Gallery175828_photo_files).length;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
      if (fragmentRef != null) {
        fragmentRef.clear();
      }
    }

    @Override
    public final Fragment getItem(int index) {
      Resources res = getResources();
      if (res == null) {
        return null;
      }
      String[] photo_files = res.getStringArray(R.array.Gallery175828_photo_files);
      String[] photo_titles = res.getStringArray(R.array.Gallery175828_photo_titles);
      String[] photo_captions = res.getStringArray(R.array.Gallery175828_photo_captions);
      if (photo_files == null || photo_titles == null || photo_captions == null) {
        return null;
      }

      // Titles and captions are read by the same index as files, so both arrays must be at least
      // as long as the files array. New fragments take the current showCaptions value.
      String assetPath = "Gallery175828/gallery_736323_498785_175828/" + photo_files[index];
      return PhotoViewerFragment.newInstance(assetPath, photo_titles[index], photo_captions[index], showCaptions, captionStore);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
      Object fragment = super.instantiateItem(container, position);
      if (fragment != null) {
        PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;

        // The old reference for this position is cleared before it is replaced, so the map holds
        // one reference per page.
        WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
        if (fragmentRef != null) {
          fragmentRef.clear();
        }

        fragmentRefs.put(position, new WeakReference<Fragment>(photoFragment));
      }

      return fragment;
    }
  }

}
