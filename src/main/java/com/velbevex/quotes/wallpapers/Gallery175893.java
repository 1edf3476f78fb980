/*
 * Shows a swipeable pager of photos bundled in the app's assets, whose file names, titles and
 * captions come from three parallel string arrays, with options to toggle captions, share a photo
 * or set it as the wallpaper. Photo paths built by getPhotoPath feed three routes: a content URI
 * for sharing, a stream into WallpaperManager, or a copy in the public Pictures folder that is
 * registered in MediaStore and handed to a "set as" chooser. Setting a wallpaper always goes
 * through checkStoragePermission first, and a denied request comes back through
 * onRequestPermissionsResult under request code 2. The caption state lives in captionsVisible,
 * which is pushed to fragments through updateFragment and the adapter's weak fragment map. The
 * wallpaperPending flag is shared with a broadcast receiver that shows a success toast.
 */
package com.velbevex.quotes.wallpapers;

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

public class Gallery175893 extends AndromoActivity implements ViewPager.OnPageChangeListener {
   /**
    * Static, so one helper serves every instance of this screen; isParentReachable asks it with
    * the "material" key.
    */
   private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
   PhotoPagerAdapter pagerAdapter;
   PhotoViewPager pager;
   int lastPosition = -1;
   /**
    * Gates the reading of the "index_position" extra in onCreate; while false the pager opens on
    * its first page.
    */
   private boolean hasIndexExtra = false;

   private boolean wallpaperEnabled;
   private boolean shareEnabled;
   private boolean captionsDefault;
   /**
    * Set to 2 by checkStoragePermission and matched by the literal case 2 in
    * onRequestPermissionsResult, so the two values must change together.
    */
   private int permissionRequestCode;

   private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
   /**
    * Raised just before a wallpaper is written directly and cleared by the receiver or on failure,
    * so only changes this screen started produce the success toast.
    */
   private boolean wallpaperPending = false;

   /**
    * Current caption state, saved and restored under the "CaptionState" key and handed to every
    * new fragment by the adapter.
    */
   private boolean captionsVisible;
   /**
    * Null until onCreate runs; the adapter passes it to each fragment it creates.
    */
   private CaptionStore captionStore = null;

   public Gallery175893() {
      this.wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
      this.shareEnabled = true;
      this.captionsDefault = true;
      this.captionsVisible = this.captionsDefault;
   }

   private Uri copyPhotoToPictures(int position, boolean isWallpaper) {
      Uri uri = null;
      String fileName = "";
      String path = this.getPhotoPath(position);

      if(path != "") {
         Uri sourceUri = Uri.parse(path);
         if(sourceUri != null) {
            fileName = sourceUri.getLastPathSegment();
            String sourceExt = extensionOf(fileName);
            String fileExt;
            String baseName;
            // Wallpaper copies are named "wallpaper" plus the source extension, so repeated
            // wallpapers become wallpaper, wallpaper1, wallpaper2 and so on through uniqueFilePath
            // instead of replacing each other.
            if(isWallpaper) {
               if(fileName != null && !"".equals(fileName)) {
                  fileExt = extensionOf(fileName);
                  baseName = "wallpaper";
               } else {
                  baseName = "wallpaper";
                  fileExt = ".jpg";
               }
            } else if(fileName != null && !"".equals(fileName)) {
               baseName = fileName;
               fileExt = sourceExt;
            } else {
               baseName = "image";
               fileExt = ".jpg";
            }

            File sdDir;
            // FROYO is API level 8, where the public Pictures directory call first appears; older
            // builds assemble the same Pictures subfolder by hand.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
               sdDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
            } else {
               sdDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
            }

            if(!sdDir.exists()) {
               sdDir.mkdirs();
            }

            String sdPath = sdDir.getAbsolutePath();
            if(sdPath != null) {
               sdPath = uniqueFilePath(sdPath, baseName, fileExt);
            }

            if(sdPath != null) {
               uri = Uri.parse(sdPath);
               if(uri != null) {
                  File outFile = new File(uri.getPath());
                  if(outFile != null) {
                     AssetFileDescriptor afd = null;

                     try {
                        afd = this.getResources().getAssets().openFd(path);
                        copyAssetToFile(afd, outFile);
                        // Asks the media scanner to index the new file, which lets the MediaStore
                        // query in setAsWallpaper find it.
                        this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
                     } catch (IOException e) {
                        e.printStackTrace();
                        outFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                     }
                  }
               }
            }
         }
      }

      return uri;
   }

   private static String uniqueFilePath(String path, String baseName, String fileExt) {
      String fileName = baseName + fileExt;
      File f = new File(path, fileName);

      for(int counter = 0; f.exists(); f = new File(path, fileName)) {
         ++counter;
         fileName = baseName + counter + fileExt;
      }

      return "file://" + path + File.separator + fileName;
   }

   /**
    * If the write permission is already granted, sets the current page as wallpaper at once.
    * Otherwise it requests the permission, first showing an explanation dialog when the system
    * says one is due. The outcome arrives in onRequestPermissionsResult.
    */
   private void checkStoragePermission() {
      this.permissionRequestCode = 2;
      final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
      int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
      if(result != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            String message = this.getString(R.string.file_save_permission_request);
            // Only the OK button starts the request; Cancel just dismisses the dialog, and nothing
            // else follows.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Gallery175893.this, new String[]{permission}, Gallery175893.this.permissionRequestCode);
                  default:
                  }
               }
            };
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create()
               .show();
         } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, this.permissionRequestCode);
         }
      } else {
         this.setAsWallpaper(this.pager.getCurrentItem());
      }

   }

   /**
    * Out-of-range positions are ignored, so callers may pass position + 1 on the last page.
    * instantiateItem returns the adapter's existing fragment or builds one, and records it in the
    * weak map.
    */
   private void updateFragment(int position, boolean visible, boolean anim) {
      if(position >= 0 && position < this.pagerAdapter.getCount()) {
         PhotoViewerFragment fragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, position);
         if(fragment != null) {
            fragment.setCaptionVisible(visible, anim);
         }
      }

   }

   /**
    * Streams the asset into the file through an 8 KB buffer. Read and close errors are rethrown so
    * copyPhotoToPictures can delete the partial file and report the failure.
    */
   private static void copyAssetToFile(AssetFileDescriptor fd, File destFile) throws IOException {
      InputStream in = null;
      OutputStream out = null;

      try {
         in = new BufferedInputStream(fd.createInputStream());
         out = new BufferedOutputStream(new FileOutputStream(destFile));
         byte[] buf = new byte[8192];

         int length;
         // read returns -1 only at end of stream; each pass writes exactly the bytes it read, so a
         // short final read adds no stale buffer bytes.
         while((length = in.read(buf)) != -1) {
            out.write(buf, 0, length);
         }
      } catch (IOException e) {
         e.printStackTrace();
         throw e;
      } finally {
         try {
            if(in != null) {
               in.close();
            }

            if(out != null) {
               out.close();
            }
         } catch (IOException closeError) {
            closeError.printStackTrace();
            throw closeError;
         }

      }

   }

   private Intent createShareIntent(int position) {
      Intent intent = null;
      if(this.shareEnabled) {
         if(this.shareEnabled) {
            intent = new Intent("android.intent.action.SEND");
            intent.setType("image/jpeg");
            String photoPath = this.getPhotoPath(position);
            if(photoPath != "") {
               Uri streamUri = Uri.parse("content://" + "com.velbevex.quotes.wallpapers.provider.FileAssetProvider" + "/" + photoPath);
               intent.putExtra("android.intent.extra.STREAM", streamUri);
            } else {
               intent = null;
            }
         }

         if(intent != null) {
            return Intent.createChooser(intent, this.getString(R.string.share_using));
         }
      }

      return null;
   }

   /**
    * Maps a page index to its asset path, for example "q1.jpg" at index 0 gives
    * "Gallery175893/gallery_736323_498785_175893/q1.jpg". An out-of-range index or an empty array
    * entry gives "".
    */
   private String getPhotoPath(int position) {
      String[] photoFiles = this.getResources().getStringArray(R.array.Gallery175893_photo_files);
      String photoPath = "";
      if(position >= 0 && position < photoFiles.length) {
         String photoFile = photoFiles[position];
         if(!photoPath.equals(photoFile)) {
            photoPath = "Gallery175893" + "/" + "gallery_736323_498785_175893" + "/" + photoFile;
         }
      }

      return photoPath;
   }

   /**
    * Two routes. Below API 9 (GINGERBREAD), and when WallpaperSupport.useChooser() is false, the
    * asset is streamed straight into WallpaperManager. Otherwise the photo is copied to Pictures,
    * given a MediaStore content URI, and offered to other apps through an ATTACH_DATA chooser.
    */
   private void setAsWallpaper(int position) {
      String path;
      if(this.wallpaperEnabled) {
         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
            path = this.getPhotoPath(position);
            if(path != "") {
               try {
                  // Raised before setStream so the WALLPAPER_CHANGED broadcast that follows finds
                  // it set and shows the toast.
                  this.wallpaperPending = true;
                  InputStream stream = this.getResources().getAssets().open(path);
                  try {
                     WallpaperManager wm = WallpaperManager.getInstance(this);
                     wm.setStream(stream);
                  } finally {
                     // Closed in finally so the asset stream is released even when setStream
                     // throws.
                     stream.close();
                  }
                  this.getActivityTitleForAnalytics();
               } catch (IOException e) {
                  this.wallpaperPending = false;
                  Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                     .show();
               }
            }

            return;
         }

         if(this.wallpaperEnabled) {
            path = this.getPhotoPath(position);
            if(path != "") {
               Uri wallpaperUri = this.copyPhotoToPictures(position, this.wallpaperEnabled);
               File wallpaperFile = new File(wallpaperUri.getPath());
               Uri contentUri = null;
               String absolutePath = wallpaperFile.getAbsolutePath();
               // Looks up an indexed row whose stored path equals the copy's absolute path; only
               // the first match is used.
               Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
               if(cursor != null && cursor.moveToFirst()) {
                  int id = cursor.getInt(cursor.getColumnIndex("_id"));
                  contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
               } else if(wallpaperFile.exists()) {
                  ContentValues values = new ContentValues();
                  values.put("_data", absolutePath);
                  contentUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
               }

               // Closed after both branches because the insert branch also runs when a cursor came
               // back empty.
               if(cursor != null) {
                  cursor.close();
               }

               if(contentUri != null) {
                  Intent attachIntent = new Intent("android.intent.action.ATTACH_DATA");
                  attachIntent.setDataAndType(contentUri, "image/*");
                  attachIntent.putExtra("mimeType", "image/*");
                  // The grant flags let whichever app is chosen open the content URI.
                  attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                  Intent chooserIntent = Intent.createChooser(attachIntent, this.getString(R.string.set_as_chooser_title));
                  chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  this.getActivityTitleForAnalytics();

                  try {
                     this.startActivity(chooserIntent);
                  } catch (ActivityNotFoundException notFound) {
                     // Reached when no app handles ATTACH_DATA; a configured fallback wins,
                     // otherwise the asset is streamed into WallpaperManager as on old API levels.
                     if(WallpaperSupport.hasFallback()) {
                        WallpaperSupport.showFallback(this);
                     } else {
                        try {
                           if(path != "") {
                              try {
                                 this.wallpaperPending = true;
                                 InputStream stream = this.getResources().getAssets().open(path);
                                 try {
                                    WallpaperManager wm = WallpaperManager.getInstance(this);
                                    wm.setStream(stream);
                                 } finally {
                                    stream.close();
                                 }
                                 this.getActivityTitleForAnalytics();
                              } catch (IOException e) {
                                 this.wallpaperPending = false;
                                 Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                    .show();
                              }
                           }
                        } catch (NullPointerException ignored) {
                        }
                     }
                  }
               }
            }
         }
      }

   }

   public final void onPageScrollStateChanged(int state) {
   }

   /**
    * While a swipe is under way the current and next pages are both on screen, so both get the
    * caption state without animation, and a page sliding in matches a toggle made just before.
    */
   public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      this.updateFragment(position, this.captionsVisible, false);
      this.updateFragment(position + 1, this.captionsVisible, false);
   }

   public final void onPageSelected(int position) {
      this.pager.e = null;
      this.updateFragment(position, this.captionsVisible, false);
   }

   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Gallery175893_activity_title);
   }

   protected String getActivityTypeForAnalytics() {
      return "Photo";
   }

   /**
    * Swaps each unpinned detail style for its pinned counterpart; any other style from the parent
    * passes through unchanged.
    */
   protected int getDetailOverridesResId() {
      int parentResId = super.getDetailOverridesResId();
      if(parentResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
         parentResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
      } else if(parentResId == R.style.DetailOverrides_UnpinnedNoImage) {
         parentResId = R.style.DetailOverrides_PinnedNoImage;
      }

      return parentResId;
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected boolean isDetailActivity() {
      return true;
   }

   protected boolean isParentReachable() {
      return navigationHelper.isParentReachable(this, "material");
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Group ids match onCreateContextMenu: 1 is wallpaper, going through the permission check, and
    * 3 is share. Group 2 is consumed with no action, and other groups go to the parent.
    */
   public boolean onContextItemSelected(MenuItem item) {
      int position = this.pager.getCurrentItem();
      if(position != -1) {
         switch(item.getGroupId()) {
         case 1:
            if(this.wallpaperEnabled) {
               this.checkStoragePermission();
            }

            return true;
         case 2:
            return true;
         default:
            return super.onContextItemSelected(item);
         case 3:
            if(this.shareEnabled) {
               Intent shareIntent = this.createShareIntent(position);
               if(shareIntent != null) {
                  this.startActivity(shareIntent);
               }
            }

            return true;
         }
      } else {
         return super.onContextItemSelected(item);
      }
   }

   /**
    * The caption state and captionStore are set before the adapter is attached, because the
    * adapter reads both when it creates each fragment. The wallpaper receiver registered here is
    * unregistered in onDestroy.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Gallery175893_activity_title);
      // A saved bundle without the key falls back to true, not to captionsDefault.
      this.captionsVisible = savedInstanceState != null?savedInstanceState.getBoolean("CaptionState", true):this.captionsDefault;
      this.captionStore = CaptionStore.getInstance(this);
      IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
      this.registerReceiver(this.wallpaperChangedReceiver, filter);
      this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
      this.pager = (PhotoViewPager)this.findViewById(R.id.pager);
      // Converts 16 dp to pixels for the current screen, for example 32 px at density 2.0.
      int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics());
      this.pager.setPageMargin(pageMargin);
      this.pager.setAdapter(this.pagerAdapter);
      this.pager.setOnPageChangeListener(this);
      if(this.hasIndexExtra) {
         Bundle extras = this.getIntent().getExtras();
         int index = -1;
         if(extras != null) {
            index = extras.getInt("index_position", -1);
         }

         // -1 marks both a missing extras bundle and a missing key, so the pager then stays on its
         // first page.
         if(index != -1) {
            this.pager.setCurrentItem(index, false);
         }
      }

      LinearLayout container = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdLoader.loadAd(this, container, AdPlacements.CONTENT);
   }

   /**
    * The group ids set here are the ones onContextItemSelected switches on; disabled features add
    * no entry.
    */
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      menu.setHeaderTitle(R.string.photo_context_menu_title);
      if(this.wallpaperEnabled) {
         menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
      }

      if(this.shareEnabled) {
         menu.add(3, 0, 0, R.string.photo_context_menu_share);
      }

   }

   /**
    * Removes the captions and wallpaper items when those features are off. The share item is added
    * in code with id R.id.share, the id onOptionsItemSelected handles, and shown as an
    * always-visible action with an icon.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.photo_viewer_options_menu, menu);
      if(menu != null) {
         if(!this.captionsDefault) {
            menu.removeItem(R.id.captions);
         }

         if(!this.wallpaperEnabled) {
            menu.removeItem(R.id.set_as_wallpaper);
         }
      }

      if(this.shareEnabled) {
         MenuItem share = menu.add(0, R.id.share, 0, R.string.options_menu_share);
         if(share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if(share != null) {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

               share.setIcon(R.drawable.ic_share_black_24dp);

            }
         }
      }

      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Loads the same content ad placement into the same container as onCreate does.
    */
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout container = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdLoader.loadAd(this, container, AdPlacements.CONTENT);
   }

   /**
    * Pairs with the registerReceiver call in onCreate.
    */
   public void onDestroy() {
      super.onDestroy();
      this.unregisterReceiver(this.wallpaperChangedReceiver);
   }

   /**
    * A captions toggle animates only the visible page; every other fragment still held in the weak
    * map switches without animation. Entries whose fragment has been cleared or collected give
    * null and are skipped.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      switch(item.getItemId()) {
      case R.id.captions:
         this.captionsVisible = !this.captionsVisible;
         int index = this.pager.getCurrentItem();
         this.updateFragment(index, this.captionsVisible, true);

         // Update the other fragments still held by the adapter without animation
         for(int i = 0; i < this.pagerAdapter.getCount(); ++i) {
            Fragment cached = null;
            // Fragments built later pick up the new state from captionsVisible in getItem, so only
            // live ones need updating here.
            WeakReference<Fragment> reference = this.pagerAdapter.fragments.get(i);
            if(reference != null) {
               cached = reference.get();
            }
            PhotoViewerFragment fragment = (PhotoViewerFragment)cached;
            if(i != index && fragment != null) {
               fragment.setCaptionVisible(this.captionsVisible, false);
            }
         }

         return true;
      case R.id.set_as_wallpaper:
         this.checkStoragePermission();
         return true;
      case R.id.share:
         Intent shareIntent = this.createShareIntent(this.pager.getCurrentItem());
         this.startActivity(shareIntent);
         return true;
      default:
         return super.onOptionsItemSelected(item);
      }
   }

   protected void onPause() {
      super.onPause();
   }

   /**
    * Case 2 matches permissionRequestCode. A denial or an empty result does nothing. The wallpaper
    * uses whichever page is current when the result arrives.
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsWallpaper(this.pager.getCurrentItem());
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

   }

   /**
    * Restores the caption state before the parent call; a missing key gives true.
    */
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      if(savedInstanceState != null) {
         this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
      }

      super.onRestoreInstanceState(savedInstanceState);
   }

   protected void onResume() {
      super.onResume();
   }

   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(outState != null) {
         outState.putBoolean("CaptionState", this.captionsVisible);
      }

   }

   protected void onStart() {
      super.onStart();
   }

   protected void onStop() {
      super.onStop();
   }

   protected void setContentView() {
      this.setContentView(R.layout.photo_main);
   }

   /**
    * Tells this screen's own wallpaper changes apart from any others by the wallpaperPending flag,
    * then lowers the flag so one change yields one toast.
    */
   private final class WallpaperChangedReceiver extends BroadcastReceiver {
      private WallpaperChangedReceiver() {
      }

      public final void onReceive(Context context, Intent intent) {
         if(Gallery175893.this.wallpaperPending) {
            Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            Gallery175893.this.wallpaperPending = false;
         }

      }
   }

   /**
    * Keeps a position-to-fragment map of weak references so the activity can reach live fragments
    * without keeping them in memory.
    */
   public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
      Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

      public PhotoPagerAdapter(FragmentManager fm) {
         super(fm);
      }

      /**
       * Clears the reference but leaves the map entry, so later lookups for this position get null
       * from get().
       */
      public final void destroyItem(ViewGroup container, int position, Object object) {
         super.destroyItem(container, position, object);
         WeakReference<Fragment> oldRef = this.fragments.get(position);
         if(oldRef != null) {
            oldRef.clear();
         }

      }

      /**
       * Reads the photo file array on each call, so the page count always equals its length.
       */
      public final int getCount() {
         return Gallery175893.this.getResources().getStringArray(R.array.Gallery175893_photo_files).length;
      }

      /**
       * Indexes the file, title and caption arrays with the same position, so the title and
       * caption arrays need at least as many entries as the file array.
       */
      public final Fragment getItem(int position) {
         Resources res = Gallery175893.this.getResources();
         if(res != null) {
            String[] photoFiles = res.getStringArray(R.array.Gallery175893_photo_files);
            String[] photoTitles = res.getStringArray(R.array.Gallery175893_photo_titles);
            String[] photoCaptions = res.getStringArray(R.array.Gallery175893_photo_captions);
            if(photoFiles != null && photoTitles != null && photoCaptions != null) {
               return PhotoViewerFragment.newInstance("Gallery175893" + "/" + "gallery_736323_498785_175893" + "/" + photoFiles[position], photoTitles[position], photoCaptions[position], Gallery175893.this.captionsVisible, Gallery175893.this.captionStore);
            }
         }

         return null;
      }

      /**
       * The parent returns a restored or new fragment for the position; any older weak reference
       * there is cleared and replaced so the map tracks the current instance.
       */
      public final Object instantiateItem(ViewGroup container, int position) {
         Object fragment = super.instantiateItem(container, position);
         if(fragment != null) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)fragment;
            WeakReference<Fragment> oldRef = this.fragments.get(position);
            if(oldRef != null) {
               oldRef.clear();
            }

            this.fragments.put(position, new WeakReference<Fragment>(photoViewerFragment));
         }

         return fragment;
      }
   }
}
