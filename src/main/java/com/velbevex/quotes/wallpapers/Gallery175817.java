/*
 * Shows photos bundled as app assets in a swipeable pager, one fragment per page, with captions
 * that can be toggled and options to share the current photo or set it as wallpaper. Three
 * parallel string arrays (files, titles, captions) feed the adapter, and getPhotoPath turns a page
 * index into an asset path. Setting a wallpaper goes from a menu entry through
 * setWallpaperWithPermission (storage permission, request code 2) and onRequestPermissionsResult
 * to setWallpaperForPosition. That method either streams the asset straight into WallpaperManager
 * or exports a copy, registers it in the media store and opens a "set as" chooser. The
 * captionsShown flag is shared state: it is kept in the instance state under "CaptionState",
 * passed to each new fragment, and pushed to live fragments through weak references when it is
 * toggled or a page moves.
 */
package com.velbevex.quotes.wallpapers;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Activity hosting the photo pager; it listens to its own pager's page events so that pages coming
 * into view match the current caption setting.
 */
public class Gallery175817 extends AndromoActivity implements ViewPager.OnPageChangeListener
{
   //------------------------------------------------------------------------------------------------------------------
   //
   //  The sample instantiates a FragmentStatePagerAdapter within an activity, which manages the contents of the viewer
   // inside a view pager.
   //
   //------------------------------------------------------------------------------------------------------------------

   private static NavigationHelper navigationHelper = new NavigationHelper();
   int selectedIndex = -1;

   /**
    * Both are assigned in onCreate; every method that touches them assumes onCreate has already
    * run.
    */
   PhotoPagerAdapter pagerAdapter;
   PhotoViewPager    pager;
   /**
    * Set to 2 before each storage permission request; onRequestPermissionsResult matches that
    * literal 2.
    */
   private int permissionRequestCode;


   /**
    * While false, onCreate ignores the "index_position" extra and the pager opens at its default
    * first page.
    */
   private boolean useIndexExtra = false;
   /**
    * Evaluated once when the activity is constructed; it gates the menu entries, the context menu
    * item and setWallpaperForPosition.
    */
   private boolean canSetWallpaper = !DeviceCapabilities.isWallpaperDisabled();
   private boolean canShare        = true;
   private boolean defaultCaptions = true;              // ALL photos support captions - we don't have to check for this
   /**
    * Registered in onCreate and unregistered in onDestroy, so its lifetime matches the activity's.
    */
   private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
   /**
    * Set true only just before a direct WallpaperManager write and cleared by the receiver or on
    * an IOException, so the success toast appears only for changes this activity started; the
    * chooser path never sets it.
    */
   private boolean wallpaperPending = false;
   /**
    * Starts from defaultCaptions, then is overwritten in onCreate and again in
    * onRestoreInstanceState.
    */
   private boolean captionsShown = defaultCaptions;
   /**
    * Stays null until onCreate, which must fill it before the adapter creates any fragment.
    */
   private CaptionStore captionStore = null;


   //  Gallery175817 ( public interface )
   //------------------------------------------------------------------------------------------------------------------

   // IMPORTANT:  This code assumes the captions option is TRUE for ALL photos in the list!

   public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
   {
      //  PhotoPagerAdapter ( public interface )
      //---------------------------------------------------------------------------------------------------------------

      Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();
      /**
       * Clears the weak reference of a page the adapter releases, so the caption toggle loop no
       * longer reaches that fragment; the map entry stays, but its get() returns null.
       */
      @Override
      public void destroyItem(ViewGroup collection, int position, Object view)
      {
         super.destroyItem(collection, position, view);
         WeakReference<Fragment> w = fragmentRefs.get(position);
         if (w != null)
         {
            w.clear();
         }
      }

      public PhotoPagerAdapter(FragmentManager fragmentManager) { super(fragmentManager); }

      /**
       * The page count comes from the files array alone; the titles and captions arrays are
       * assumed to be at least as long.
       */
      @Override
      public int getCount() { return getResources().getStringArray( R.array.Gallery175817_photo_files ).length; }

      @Override
      public Fragment getItem(int position)
      {
         //  IMPORTANT NOTE:  The code in this method depends on three resource string arrays (files, titles and
         // captions) having exactly the same order and number of elements.  If they don't match, captions will not
         // correspond to the right image at runtime, or the viewer may crash.
         Resources r = getResources();
         // If resources are unavailable, or any of the three arrays is null, no fragment is built
         // and null is returned.
         if (r != null)
         {
            String   [] photoFiles      = r.getStringArray( R.array.Gallery175817_photo_files );
            String   [] photoTitles     = r.getStringArray( R.array.Gallery175817_photo_titles );
            String   [] photoCaptions   = r.getStringArray( R.array.Gallery175817_photo_captions );
            if (photoFiles != null && photoTitles != null && photoCaptions != null)
            {
               // For files[3] = "x.jpg" the asset path becomes
               // "Gallery175817/gallery_736323_498785_175817/x.jpg"; the current captionsShown is
               // passed so pages created after a toggle start in the new state.
               return PhotoViewerFragment.newInstance("Gallery175817/gallery_736323_498785_175817/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsShown, captionStore);
            }
         }

         return null;
      }

      /**
       * The base adapter returns the fragment it already holds for the position or creates one
       * through getItem; the result is recorded as a weak reference so that this map never keeps a
       * fragment alive. The cast requires getItem to produce PhotoViewerFragment.
       */
      @Override
      public Object instantiateItem(ViewGroup container, int position)
      {
         Object obj = super.instantiateItem(container, position);
         if (obj != null)
         {
            PhotoViewerFragment f = (PhotoViewerFragment)obj;
            WeakReference<Fragment> w = fragmentRefs.get(position);
            // Clears any older reference for the same position before replacing it, so at most one
            // entry per position points at a fragment.
            if (w != null)
            {
               w.clear();
            }
            fragmentRefs.put(position, new WeakReference<Fragment>(f));
         }
         return obj;
      }
   }

   /**
    * Runs on each wallpaper change broadcast but reacts only while the outer wallpaperPending flag
    * is set, then resets it so the toast shows once.
    */
   private final class WallpaperSetReceiver extends BroadcastReceiver
   {
      @Override public void onReceive(Context context, Intent intent)
      {
         if (wallpaperPending)
         {
            Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            wallpaperPending = false;
         }
      }
   }

   private Uri exportWallpaperFile(int position, boolean useWallpaperName)
   {
      Uri dstUri = null;
      File dstFile = null;
      String path = getPhotoPath(position);
      if (path != "")
      {
         Uri uri = Uri.parse(path);
         if (uri != null)
         {
            // we have parsed the uri/path correctly
            String file = uri.getLastPathSegment();
            String extension = extensionOf(file);

            String baseName;
            if (useWallpaperName)
            {
               // An asset path with no last segment falls back to the ".jpg" extension, since
               // there is nothing to take one from.
               if ((file == null) || ("".equals(file)))
               {
                  baseName = "wallpaper";
                  extension = ".jpg";
               }
               else
               {
                  baseName = "wallpaper";
                  extension = extensionOf(file);
               }
            }
            else
            {
               if ((file == null) || ("".equals(file)))
               {
                  baseName = "image";
                  extension = ".jpg";
               }
               else
               {
                  baseName = file;
                  extension = extensionOf(file);
               }
            }

            // get target path
            File pictureRoot;
            // getExternalStoragePublicDirectory exists from FROYO (API 8) on; older builds
            // assemble the same Pictures path by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            {
               pictureRoot = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),  File.separator + "Attitude Quotes Wallpapers");
            }
            else
            {
               pictureRoot = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
            }

            // Creates the folder and any missing parents before uniqueFileUrl probes it for free
            // names.
            if (!pictureRoot.exists())
            {
               pictureRoot.mkdirs();
            }

            String dstPathString = pictureRoot.getAbsolutePath();
            if (dstPathString != null)
            {
               String workFileName = uniqueFileUrl(dstPathString, baseName, extension);
               if (workFileName != null)
               {
                  dstUri = Uri.parse(workFileName);
                  if (dstUri != null)  dstFile = new File(dstUri.getPath());
               }
            }

            // copy file
            if (dstFile != null)
            {
               try
               {
                  // AssetManager.openFd only works for assets stored uncompressed in the package;
                  // for a compressed asset it throws, which lands in the catch below and makes the
                  // method return null.
                  AssetFileDescriptor afd = getResources().getAssets().openFd(path);

                  copyStream(afd, dstFile);

                  // The scan request is there so the copy gets indexed, which lets the media store
                  // lookup in setWallpaperForPosition find it by path.
                  sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri));
               }
               catch (IOException ex)
               {
                  ex.printStackTrace();
                  dstUri = null;
               }
            }
         }
      }

      return dstUri;
   }

   // Appends a number to the file name until no file with that name exists in the folder
   private static String uniqueFileUrl(String fileFolder, String fileName, String extension)
   {
      // Create a file object with the file folder/path
      String fullName = fileName + extension;
      File checkFile = new File(fileFolder, fullName);

      int i = 0;
      while (checkFile.exists())
      {
         i++;
         fullName = fileName + i + extension;
         checkFile = new File(fileFolder, fullName);
      }

      // Callers get a URL string, not a bare path, and must parse it before using it as a file.
      return "file://" + fileFolder + File.separator + fullName;
   }

   /**
    * WRITE_EXTERNAL_STORAGE is requested because the export path writes into shared storage. When
    * it is already granted (as ContextCompat reports on platforms with install-time permissions)
    * the current page is set at once; otherwise the answer arrives later in
    * onRequestPermissionsResult.
    */
   @TargetApi(Build.VERSION_CODES.GINGERBREAD)
   private void setWallpaperWithPermission()
   {
      // This code must match case 2 in onRequestPermissionsResult.
      permissionRequestCode = 2;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED)
      {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String prompt = getString(R.string.file_save_permission_request);

            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
            {
               @TargetApi(Build.VERSION_CODES.GINGERBREAD)
               @Override public void onClick(DialogInterface dialog, int whichButton)
               {
                  switch (whichButton)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // OK starts the system request with the same code; Cancel leaves
                        // everything unchanged and the user can pick the menu entry again.
                        ActivityCompat.requestPermissions(Gallery175817.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        break;
                  }
               }
            };

            new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).create().show();
         }
         else
         {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
         }
      }
      else
      {
         // permission already granted - proceed to setting the wallpaper
         setWallpaperForPosition(pager.getCurrentItem());
      }
   }

   // Called when the user responds to a runtime permission request.
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      // A denial, or an empty result array from an interrupted request, does nothing; the return
      // keeps case 2 from reaching the superclass.
      switch (requestCode)
      {
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               // permission was granted
               setWallpaperForPosition(pager.getCurrentItem());
            }
            return;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   /**
    * Fetching through instantiateItem returns the held fragment and may create one for a position
    * not yet loaded. The bounds check also rejects position + 1 from onPageScrolled on the last
    * page, where it equals getCount.
    */
   private void updateFragmentCaptions(int position, boolean captionsShown, boolean animate)
   {
      if (position >= 0 && position < pagerAdapter.getCount())  // we must check this, the viewer may be empty!
      {
         PhotoViewerFragment pvf = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
         if (pvf != null)
         {
            pvf.setCaptionVisible(captionsShown, animate);
         }
      }
   }

   /**
    * Copies the asset in 8 KB chunks into the target file; both streams are closed in finally, and
    * any IOException is logged and thrown on to the caller.
    */
   static private void copyStream(AssetFileDescriptor assetFileDesc, File target) throws IOException
   {
      InputStream in = null;
      OutputStream out = null;
      try
      {
         byte[] buffer = new byte[8 * 1024];
         int len;

         in = new BufferedInputStream(assetFileDesc.createInputStream());
         out = new BufferedOutputStream(new FileOutputStream(target));

         // read returns -1 at the end of the stream, and a chunk may be shorter than the buffer,
         // so only len bytes are written each time.
         while ((len = in.read(buffer)) != -1)
         {
            out.write(buffer, 0, len);
         }
      }

      catch (IOException ex)
      {
         ex.printStackTrace();
         throw ex;
      }
      finally
      {
         try
         {
            if (in != null)
            {
               in.close();
            }
            if (out != null)
            {
               out.close();
            }
         }
         catch (IOException ex)
         {
            ex.printStackTrace();
            throw ex;
         }
      }
   }

   private Intent createShareIntent(int position)
   {
      Intent shareIntent = null;

      if (canShare)
      {
         if (canShare)
         {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");  // We assume jpg here
            String path = getPhotoPath(position);
            if (path != "")
            {
               shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + path));
            }
            else
            {
               shareIntent = null; // path is blank
            }
         }
      }

      if (shareIntent != null)
      {
         shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
      }

      return shareIntent;
   }

   /**
    * Returns "" for a position outside the files array, such as -1 or files.length, and for an
    * empty entry; callers treat "" as "no photo".
    */
   private String getPhotoPath(int position)
   {
      String result = "";
      String container = "Gallery175817/gallery_736323_498785_175817/";

      String[] files = getResources().getStringArray(R.array.Gallery175817_photo_files);

      if (position >= 0 && position < files.length)
      {
         if (!"".equals(files[position]))
         {
            result = container + files[position];
         }
      }

      return result;
   }

   /**
    * Chooses one of two ways. Before GINGERBREAD (API 9), unless WallpaperSupport.useChooser()
    * says otherwise, it writes the asset bytes straight into WallpaperManager. Otherwise it
    * exports a copy, finds or inserts its media store row and opens an ACTION_ATTACH_DATA chooser.
    * If no activity can be started it either shows WallpaperSupport's fallback or does the direct
    * write.
    */
   @TargetApi(Build.VERSION_CODES.CUPCAKE)
   private void setWallpaperForPosition(int position)
   {
      if (!canSetWallpaper)
      {
         return;
      }

      if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperSupport.useChooser())
      {
         String path = getPhotoPath(position);
         if (path != "")
         {
            try
            {
               // Set before setStream so that the WALLPAPER_CHANGED broadcast this write triggers
               // produces the success toast.
               wallpaperPending = true; // set it to true in order to catch up changes

               InputStream in = getResources().getAssets().open(path);

               try
               {
                  WallpaperManager wpm = WallpaperManager.getInstance(this);
                  wpm.setStream(in);
               }
               finally
               {
                  // The finally closes the asset stream even when setStream throws.
                  in.close();
               }

               getActivityTitleForAnalytics();
            }
            catch (IOException ex)
            {
               wallpaperPending = false; // we had a problem... set it to false to enable user to try again

               Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
         }
      }
      else
      {
         if (!canSetWallpaper)
         {
            return;  // NO wallpaper available.
         }

         String path = getPhotoPath(position);
         if (path != "")
         {
            // canSetWallpaper is true here because of the early return, so the exported file
            // always gets the "wallpaper" base name.
            Uri uri = exportWallpaperFile(position, canSetWallpaper);
            if (uri == null)
            {
               Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
               return;
            }
            File file = new File(uri.getPath());

            String absPath = file.getAbsolutePath();

            // a. check if the path is on the media store:
            Uri imageUri = null;

            ContentResolver contentResolver = getContentResolver();
            // Looks up the exported file by its absolute path in the DATA column, fetching only
            // _ID. A hit reuses the scanner's row; for id 42 the Uri becomes EXTERNAL_CONTENT_URI
            // with "/42" appended. Without a hit, a row holding only DATA is inserted, provided
            // the file exists.
            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[]{absPath}, null);
            if (cursor != null && cursor.moveToFirst())
            {
               int      id         = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
               imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            }
            else if (file.exists())
            {
               // add image to media store
               ContentValues values = new ContentValues();
               values.put(MediaStore.Images.Media.DATA, absPath);
               imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }

            // Closed after both branches, so the insert runs while the query cursor is still open.
            if (cursor != null)
            {
               cursor.close();
            }

            // b. we have valid uri:
            if (imageUri != null)
            {
               Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
               intent.setDataAndType(imageUri, "image/*");
               intent.putExtra("mimeType", "image/*");
               // The grant flags let the app chosen in the chooser open the media store Uri.
               intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

               Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
               // NEW_TASK puts the chooser's target in its own task.
               chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

               getActivityTitleForAnalytics();

               try
               {
                  startActivity(chooser);
               }
               catch (ActivityNotFoundException ex)
               {
                  // When no activity handles the chooser, the fallback is WallpaperSupport's own
                  // if it has one; otherwise it is the same direct stream write as the
                  // older-platform branch.
                  if (WallpaperSupport.hasFallback())
                  {
                     WallpaperSupport.showFallback(this);
                  }
                  else
                  {
                     try
                     {
                        if (path != "")
                        {
                           try
                           {
                              wallpaperPending = true; // set it to true in order to catch up changes

                              InputStream in = getResources().getAssets().open(path);

                              try
                              {
                                 WallpaperManager wpm = WallpaperManager.getInstance(this);
                                 wpm.setStream(in);
                              }
                              finally
                              {
                                 in.close();
                              }

                              getActivityTitleForAnalytics();
                           }
                           catch (IOException ex2)
                           {
                              wallpaperPending = false; // we had a problem... set it to false to enable user to try again

                              Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                           }
                        }
                     }
                     catch (NullPointerException exception) { } // don't crash if path is null.
                  }
               }
            }
         }
      }
   }

   //  Gallery175817 ( internal implementation )
   //------------------------------------------------------------------------------------------------------------------
   @Override
   protected int getDetailOverridesResId()
   {
      // Maps each of the two unpinned detail styles to its pinned counterpart; any other style id
      // is returned unchanged.
      int id = super.getDetailOverridesResId();
      if (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
      {
         id =  R.style.DetailOverrides_PinnedWithBackgroundImage;
      }
      else if (id == R.style.DetailOverrides_UnpinnedNoImage)
      {
         id = R.style.DetailOverrides_PinnedNoImage;
      }
      return id;
   }

   @Override public void onPageScrollStateChanged(int state) { return; }
   /**
    * While dragging, the current page and the one to its right can both be visible, so both are
    * updated; updateFragmentCaptions rejects the second index past the last page.
    */
   @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { updateFragmentCaptions(position, captionsShown, false); updateFragmentCaptions(position + 1, captionsShown, false); }
   @Override public void onPageSelected(int position) { pager.e = null; updateFragmentCaptions(position, captionsShown, false); }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Gallery175817_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Photo";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }
   @Override
   public String[] getParentClassNamesArray()
   {
      // The parent class names come from the activity_000_classes array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   @Override
   protected boolean isDetailActivity() { return true; }

   @Override
   protected boolean isParentReachable() { return navigationHelper.isParentReachable(this, "material"); }
   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }
   @Override
   public void onBackPressed() { super.onBackPressed(); }

   @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2
      // is consumed without doing anything, and returning true marks the item as handled.
      int index = pager.getCurrentItem();
      if (index != -1)
      {
         switch (item.getGroupId())
         {
            case 1: // wallpaper

               if (canSetWallpaper) { setWallpaperWithPermission(); }
               break;

            case 2:

               break;

            case 3:  // share

               if (canShare)
               {
                  Intent shareIntent = createShareIntent(index);
                  if (shareIntent != null) { startActivity(shareIntent); }
               }
               break;

            default:

               return super.onContextItemSelected(item);
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }

   @Override public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Gallery175817_activity_title);

      // A saved bundle without the key falls back to true; a fresh start uses defaultCaptions.
      this.captionsShown = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : defaultCaptions;

      // Must come before the adapter is created, because getItem passes captionStore to each fragment.
      captionStore = CaptionStore.getInstance(this);

      // Registered before any wallpaper can be set from this screen, so a direct write's broadcast
      // is always caught.
      IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
      registerReceiver(wallpaperReceiver, filter);

      this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
      this.pager        = (PhotoViewPager)findViewById(R.id.pager);

      // 16 dp is converted to pixels for the screen density; at a density of 2.0 that is 32 px
      // between pages.
      final int PAGE_MARGIN = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
      pager.setPageMargin(PAGE_MARGIN);

      pager.setAdapter(this.pagerAdapter);
      pager.setOnPageChangeListener(this);

      if (useIndexExtra)
      {
         Bundle extras = getIntent().getExtras();
         // A missing extra or bundle gives -1, which leaves the pager on its default page.
         int startIndex = (extras != null) ? extras.getInt("index_position", -1) : -1;
         if (startIndex != -1)
         {
            pager.setCurrentItem(startIndex, false);
         }
      }

      LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
      // The ad goes into contentAdLayout here, and again whenever onDelayedAdLoad runs.
      AdLoader.loadAd(this, contentAd, AdPlacements.CONTENT);
   }

   @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      // Item ids are all 0, so the group id alone tells onContextItemSelected which entry was
      // chosen.
      super.onCreateContextMenu(menu, v, menuInfo);

      menu.setHeaderTitle(R.string.photo_context_menu_title);

      // add context menu items here...
      if (canSetWallpaper) { menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper); }
      if (canShare)        { menu.add(3, 0, 0, R.string.photo_context_menu_share);     }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // The inflated menu loses its captions or wallpaper entry when the matching flag is off.
      // Share is added at runtime with R.id.share, so onOptionsItemSelected handles it, and it is
      // always shown as an action with the share icon.
      getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

      if (menu != null)
      {
         // Remove the Caption entry if not needed.
         if (defaultCaptions == false)
         {
            menu.removeItem(R.id.captions);
         }

         // Remove the wallpaper entry if not needed.
         if (canSetWallpaper == false)
         {
            menu.removeItem(R.id.set_as_wallpaper);
         }
      }

      if (canShare)
      {
         MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);

         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadAd(this, contentAd, AdPlacements.CONTENT);
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();

      // Matches the registration in onCreate; unregistering a receiver that was never registered
      // would throw IllegalArgumentException.
      unregisterReceiver(wallpaperReceiver);
   }

   @Override public boolean onOptionsItemSelected(MenuItem item)
   {
      int id = item.getItemId();

      switch (id)
      {
         case R.id.captions:

            // The visible page fades its caption with animation; every other fragment still
            // reachable through a weak reference switches at once, skipping the current index to
            // avoid a second update. Released pages pick up the new flag from getItem when they
            // are recreated.
            this.captionsShown = !captionsShown;
            int currentIndex   = pager.getCurrentItem();

            updateFragmentCaptions(currentIndex, captionsShown, true);
            for (int i = 0; i < pagerAdapter.getCount(); ++i)
            {
               WeakReference<Fragment> w = pagerAdapter.fragmentRefs.get(i);
               PhotoViewerFragment     f = (w != null) ? (PhotoViewerFragment)w.get() : null;

               if (i != currentIndex && f != null)
               {
                  f.setCaptionVisible(captionsShown, false);
               }
            }
            return true;

         case R.id.share:

            Intent shareIntent = createShareIntent(pager.getCurrentItem());
            startActivity(shareIntent);
            return true;

         case R.id.set_as_wallpaper:

            // Goes through the permission check first rather than straight to
            // setWallpaperForPosition.
            setWallpaperWithPermission();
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
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      // Runs after onStart and rereads the same key as onCreate, so both paths agree on the
      // caption state.
      if (savedInstanceState != null)
      {
         this.captionsShown = savedInstanceState.getBoolean("CaptionState", true);
      }
      super.onRestoreInstanceState(savedInstanceState);
   }
   @Override
   protected void onResume() { super.onResume(); }
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (outState != null)
      {
         // Saved under "CaptionState", the key that onCreate and onRestoreInstanceState read back.
         outState.putBoolean("CaptionState", captionsShown);
      }
   }

   @Override
   protected void onStart()
   {
      super.onStart();
   }

   @Override
   protected void onStop() { super.onStop(); }
   @Override
   protected void setContentView() { setContentView(R.layout.photo_main); }
}
