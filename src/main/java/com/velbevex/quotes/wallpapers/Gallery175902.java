/*
 * Shows a swipeable gallery of photos bundled as app assets, with the current photo available to
 * set as wallpaper or to share from the options menu or a context menu. Each page is a
 * PhotoViewerFragment built by the pager adapter from three parallel string-array resources. The
 * adapter keeps a weak reference per position, so the captions toggle can reach every live page,
 * and the page-change callbacks keep caption visibility in step while swiping. Setting a wallpaper
 * checks the external-storage write permission first, then either streams the asset straight into
 * WallpaperManager or copies it into a Pictures subfolder, registers it with MediaStore and offers
 * an attach-data chooser. A receiver registered in onCreate and unregistered in onDestroy shows a
 * success toast only after the direct path has raised wallpaperSetPending.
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
 * Photo Gallery with ViewPager
 */
public class Gallery175902 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Both are created in onCreate, and the menu, permission and page callbacks all read them, so
     * none of those may run before onCreate has finished.
     */
    PhotoPagerAdapter adapter;
    PhotoViewPager pager;

	/**
	 * Pager adapter for photos
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

	    /**
	     * Maps each pager position to the fragment most recently instantiated there. The
	     * references are weak, so this map never keeps a destroyed page alive.
	     * onOptionsItemSelected walks it to update pages other than the visible one.
	     */
	    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Files, titles and captions are indexed by the same position, so each array needs at
			// least as many entries as the files array that getCount uses; otherwise the lookup
			// throws ArrayIndexOutOfBoundsException. For example, position 3 yields the asset path
			// prefix plus photoFiles[3], with titles[3] and captions[3].
			Resources res = getResources();
			if (res != null) {
				String[] photoFiles = res.getStringArray(R.array.Gallery175902_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery175902_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Gallery175902_photo_captions);
				if ((null != photoFiles) && (null != photoTitles) && (null != photoCaptions)) {
					return PhotoViewerFragment.newInstance(
							"Gallery175902/gallery_736323_498785_175902/" + photoFiles[position]
									, photoTitles[position]
									, photoCaptions[position]
									, Gallery175902.this.captionsVisible
									, Gallery175902.this.captionStore);
				}
			}
			// Reached only when resources are unavailable or an array lookup returned null.
			return null;
		}

		@Override
		public int getCount() {
			// The page count follows only the files array.
			return getResources().getStringArray(R.array.Gallery175902_photo_files).length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object result;
			// The superclass returns the fragment the FragmentManager still holds for this
			// position, or calls getItem to build a new one. updateFragment relies on this to
			// fetch pages, and the cast below holds because getItem only produces
			// PhotoViewerFragment.
			result = super.instantiateItem(container, position);
			
			if (result != null) {
			    PhotoViewerFragment fragment = (PhotoViewerFragment) result;

			    // clear the old reference first so it can be garbage collected
			    WeakReference<Fragment> previousFragmentRef = fragmentRefs.get(position);
			    // Clearing here means an older entry can no longer reach a replaced fragment, even
			    // before the collector runs.
			    if (previousFragmentRef != null) previousFragmentRef.clear();

			    // store the new fragment reference
			    fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}

			return result;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The map entry stays after destruction but now yields null, so the captions loop
			// treats the page as gone.
			super.destroyItem(container, position, object);

			// clear the fragment reference
			WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}
		
	}

	int pendingIndex = -1;

    /**
     * onCreate reads the index_position extra only when this is true, and nothing here changes it
     * from false.
     */
    private boolean useIntentIndex = false;

	/**
	 * Set by the constructor from DeviceCapabilities. It gates the wallpaper menu items, the
	 * context-menu entry and applyWallpaper itself.
	 */
	private boolean wallpaperEnabled = true;

	private boolean shareEnabled = true;

	private boolean captionsEnabled = true;

	/**
	 * Create a file in the gallery folder for the given ViewPager index.
	 * 
	 * @param position
	 * @param allowTurnIntoWallpaper If true the file is named "wallpaper", otherwise it keeps the asset's file name.
	 * 
	 * @return Uri The "file://" Uri chosen for the new file, or null if no photo exists for the index.
	 */
	private Uri saveImageToGallery(int position, boolean allowTurnIntoWallpaper) {
		// getPhotoPath returns an empty string for an out-of-range position or an empty file
		// entry, and this method then returns null.
		String assetPath = getPhotoPath(position);
		if (assetPath != "") {
	        Uri assetUri = Uri.parse(assetPath);
	        if (null != assetUri) {
	            // This is the asset's file name, for example the last segment of the full asset
	            // path.
	            String lastPathSegment = assetUri.getLastPathSegment();
	            String extension = extensionOf(lastPathSegment);
	            String filename;
	            
	            // In wallpaper mode, the base name is always "wallpaper". Otherwise the asset's
	            // own last segment becomes the base name, and uniqueFileUri still appends the
	            // extension to it.
	            if (allowTurnIntoWallpaper) {
	            	if (null != lastPathSegment && !"".equals(lastPathSegment)) {
		            	extension = extensionOf(lastPathSegment);
	            	}
	            	else {
	            		extension = ".jpg";
	            	}
	            	
            		filename = "wallpaper";
            	}
	            else {
	            	if (null != lastPathSegment && !"".equals(lastPathSegment)) {
	            		filename = lastPathSegment;
	            	}
	            	else {
	            		filename = "image";
	            		extension = ".jpg";
	            	}
	            }
	            
	            File directory;
	            // Both branches point at the same fixed subfolder of the shared Pictures
	            // directory. Older platforms lack getExternalStoragePublicDirectory, so the path
	            // is built by hand there.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	                directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Attitude Quotes Wallpapers");
	            }
	            else {
	                directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Attitude Quotes Wallpapers");
	            }
	
	            // If the folder cannot be created, FileOutputStream throws during the copy, and
	            // the catch below deletes the file and shows a toast.
	            if (!directory.exists()) {
	                directory.mkdirs();
	            }

	            String outputPath = directory.getAbsolutePath();
	            
	            if (null != outputPath) {
	                outputPath = uniqueFileUri(outputPath, filename, extension);
	            }
	            
	            // NB If successful, make sure the MediaScanner knows the file exists.
	            
	            Uri newImageUri = null;
	            File outputFile = null;
	            if (null != outputPath) {
	                newImageUri = Uri.parse(outputPath);
		            
		            if (null != newImageUri) {
		                outputFile = new File(newImageUri.getPath());
		            }
	            }
	            
	            if (null != outputFile) {
	                try {
	                    final AssetFileDescriptor assetFd = getResources().getAssets().openFd(assetPath);
	    
	                    copyAssetToFile(assetFd, outputFile);
	                    
	                    // Asks the media scanner to index the new file. applyWallpaper then looks
	                    // the file up in MediaStore by its path.
	                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newImageUri));
	                } catch (IOException e1) {
	                    e1.printStackTrace();
	                    // Removes a partly written file so a later uniqueFileUri call does not
	                    // count it as taken.
	                    outputFile.delete();
	                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
	                }
	            }
	
		        // The Uri is returned even when the copy failed. In that case applyWallpaper finds
		        // no MediaStore row and no file, so it stops without showing a chooser.
		        return newImageUri;
	        }
		}
		
        return null;
	}

	/**
	 * Runs before onCreate, so these defaults apply until onCreate or onRestoreInstanceState
	 * overrides captionsVisible from saved state.
	 */
	public Gallery175902() {
		if (DeviceCapabilities.isWallpaperDisabled()) {
			wallpaperEnabled = false;
		}
		else {
			wallpaperEnabled = true;
		}
		shareEnabled = true;
	    captionsEnabled = true;
	    captionsVisible = captionsEnabled;
	}

    /**
     * Return a "file://" Uri for the file with the given filename in the given directory. If a file already exists with
     * that name, append incrementing numeric digits until a unique Uri is found.
     * <p>
     * Be careful. You could end up with thousands of files by the time you're done if you're calling this method in a
     * function that might get called repeatedly thanks to user interaction.
     * 
     * @param directory
     *            The directory the file goes into
     * @param baseFilename
     *            E.g. "myimage"
     * @param extension
     *            E.g. ".jpg"
     * 
     * @return Uri E.g. "file:///mnt/sdcard/Pictures/myimage123.jpg"
     */
    private static String uniqueFileUri(String directory, String baseFilename, String extension) {
        // The unsuffixed name is tried first, then numbered ones. For example, if wallpaper.jpg
        // and wallpaper1.jpg exist, the loop settles on wallpaper2.jpg. There is no upper bound on
        // the loop.
        String filename = baseFilename + extension;
        File file = new File(directory, filename);
        for (int i = 1; file.exists(); ++i) {
            filename = baseFilename + i + extension;
            file = new File(directory, filename);
        }
        return "file://" + directory + File.separator + filename;
    }

    /**
     * Copy the content of an asset into the given file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File outputFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            // Copies in 8 KB chunks. read returns -1 only at the end of the asset, and a short
            // read writes only the bytes actually read.
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outputFile));
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output stream flushes its remaining bytes to the file. An
            // IOException thrown here replaces any exception already propagating from the try
            // block.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

	/**
	 * Passed to both permission requests and matched against case 2 in onRequestPermissionsResult.
	 */
	private int permissionRequestCode;
	/**
	 * Sets the current photo as wallpaper if the app may write to external storage, otherwise asks for that permission.
	 */
	private void checkPermissionThenSet() {
		// The wallpaper is applied immediately only when the permission is already granted.
		// Otherwise the work resumes in onRequestPermissionsResult once the user answers, or never
		// if the user cancels the rationale dialog.
		boolean permitted = true;

		// The code must match case 2 in onRequestPermissionsResult; both requests below pass this
		// field.
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permitted = false;
			// should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // Shared by both dialog buttons. Only the positive button issues the request, so
                // Cancel just closes the dialog.
                DialogInterface.OnClickListener onClickListener = 
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
    				                ActivityCompat.requestPermissions(Gallery175902.this,
            		                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            		                        permissionRequestCode);
                                    break;
                            }
                        }
                    };

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, onClickListener);
				builder.setNegativeButton(android.R.string.cancel, onClickListener);
				AlertDialog dlg = builder.create();
				dlg.show();

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);

                // The callback method gets the result of the request.
            }
		} else {
            permitted = true;
        }
		
		if (permitted) {
			// The page is read at click time, so the wallpaper is taken from whatever photo is
			// showing.
			int index = pager.getCurrentItem();
			applyWallpaper(index);
		}
	}
	
	private void applyWallpaper(int position) {
		if (wallpaperEnabled) {
			// The direct path runs only on platforms before Gingerbread, and only when
			// WallpaperSupport does not ask for a chooser. Every other case goes through the
			// gallery copy and ACTION_ATTACH_DATA.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
				// Set the wallpaper directly from the asset.
				String assetPath = getPhotoPath(position);
				if (assetPath != "") {
					try {
						// Raised before setStream, so the wallpaper-changed broadcast that follows
						// triggers the success toast in WallpaperSetReceiver.
						wallpaperSetPending = true;

						InputStream assetStream = getResources().getAssets().open(assetPath);
						try {
							WallpaperManager wpm = WallpaperManager.getInstance(this);
							wpm.setStream(assetStream);
						} finally {
							assetStream.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						// Lowered on failure so that a later, unrelated wallpaper change does not
						// show a success toast.
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

			String assetPath = getPhotoPath(position);
			Uri contentUri = null;
			if (assetPath != "") {
				// We always start with a unique Uri.
				contentUri = saveImageToGallery(position, wallpaperEnabled);
				
			    File file = new File(contentUri.getPath());

			    String path = file.getAbsolutePath();

			    ContentResolver resolver = getContentResolver();
			    // Looks for the MediaStore row whose DATA column equals the copied file's path, so
			    // the chooser gets a content Uri instead of a file Uri.
			    Cursor cursor = 
		            resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		                    new String[] { MediaStore.Images.Media._ID },
		                    MediaStore.Images.Media.DATA + "=? ",
		                    new String[] { path }, null);

			    Uri existingUri = null;

			    if (cursor != null && cursor.moveToFirst()) {
			        // For example, a row with _ID 42 becomes EXTERNAL_CONTENT_URI with "/42"
			        // appended.
			        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			        existingUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			    } else {
			        // The scan request sent by saveImageToGallery is handled asynchronously, so
			        // the row may not exist yet. In that case a row is inserted here, but only if
			        // the copy is actually on disk.
			        if (file.exists()) {
			            ContentValues values = new ContentValues();
			            values.put(MediaStore.Images.Media.DATA, path);

			            existingUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			        }
			    }
			    if (cursor != null) {
			        cursor.close();
			    }
			    // Null here means neither a lookup nor an insert produced a row, and then nothing
			    // is launched.
			    contentUri = existingUri;
			    
				if (contentUri != null) {
					// ACTION_ATTACH_DATA with an image type lists the apps that can use the image,
					// such as wallpaper setters. The grant flags let the chosen app open the
					// content Uri.
					Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					wallpaperIntent.setDataAndType(contentUri, "image/*");
					wallpaperIntent.putExtra("mimeType", "image/*");
					wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					
				    Intent intent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
				    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				    getActivityTitleForAnalytics();
					
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						// Runs only when no app handles the chooser intent. In that case the
						// WallpaperSupport fallback is preferred; otherwise the asset is streamed
						// straight into WallpaperManager, as in the direct path above.
						if (WallpaperSupport.hasFallback()) {
							WallpaperSupport.showFallback(this);
						} else {
							try {
								if (assetPath != "") {
									wallpaperSetPending = true;

									InputStream assetStream = getResources().getAssets().open(assetPath);
									try {
										WallpaperManager wpm = WallpaperManager.getInstance(this);
										wpm.setStream(assetStream);
									} finally {
										assetStream.close();
									}
									getActivityTitleForAnalytics();
								}
							} catch (IOException e) {
								wallpaperSetPending = false;
								Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							} catch (NullPointerException e1) {
								// ignored
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy.
	 */
	private final WallpaperSetReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
	private boolean wallpaperSetPending = false;
	private final class WallpaperSetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
        	// The broadcast fires for any wallpaper change, including ones made through the
        	// chooser or by other apps. The toast shows only when the direct path raised the flag,
        	// and it is lowered so it shows only once.
        	if (wallpaperSetPending) {
        		Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        		wallpaperSetPending = false;
        	}
        }

	}

	/**
	 * Returns null when sharing is disabled or the position has no asset. Otherwise it returns a
	 * chooser wrapping ACTION_SEND.
	 */
	private Intent createShareIntent(int position) {
		Intent shareIntent = null;
		if (shareEnabled) {
			if (shareEnabled) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				
			}
			
			String assetPath = getPhotoPath(position);
			if (assetPath != "") {
				if (shareEnabled) {
					// The stream is a content Uri naming FileAssetProvider followed by the asset
					// path, so the receiving app reads the asset through that provider rather than
					// from a file copy. The type is always image/jpeg.
					shareIntent.putExtra(Intent.EXTRA_STREAM,
							Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + assetPath));
				}
			} else {
				shareIntent = null;
			}
			if (null != shareIntent) {
				shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return shareIntent;
	}

	/**
	 * Returns "" for a negative or too-large position or an empty array entry, and every caller
	 * checks for "" to skip its work. For example, position 0 with "a.jpg" gives
	 * "Gallery175902/gallery_736323_498785_175902/a.jpg", the same prefix getItem uses.
	 */
	private String getPhotoPath(int position) {
	    String[] photoFiles = getResources().getStringArray(R.array.Gallery175902_photo_files);
	
	    String assetPath = "";
	    if (position >= 0 && position < photoFiles.length) {
	    	if (!"".equals(photoFiles[position])) {
	            assetPath = "Gallery175902/gallery_736323_498785_175902/" + photoFiles[position];
	    	}
	    }
	    return assetPath;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int currentPosition = pager.getCurrentItem();

		if (currentPosition == -1) {
			return super.onContextItemSelected(item);
		}

		// These group ids match onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is
		// consumed without doing anything.
		switch (item.getGroupId()) {
		case 3:
			if (shareEnabled) {
				Intent shareIntent = createShareIntent(currentPosition);
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 1:
			if (wallpaperEnabled) {
				checkPermissionThenSet();
			}
			break;
		case 2:
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery175902_activity_title);
		if (null != savedInstanceState) {
            // Restores the captions toggle, defaulting to shown when the key is absent.
            captionsVisible = savedInstanceState.getBoolean(CaptionState, true);
		}
		else {
			captionsVisible = captionsEnabled;
		}
		// Must be set before the adapter is attached below, because getItem passes captionStore to
		// every new page.
		captionStore = CaptionStore.getInstance(this);


		// Paired with unregisterReceiver in onDestroy. Without that pairing the activity would
		// leak the receiver.
		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangeReceiver, wallpaperFilter);
		
		adapter = new PhotoPagerAdapter(getSupportFragmentManager());

		pager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts a 16 dp gap between pages to pixels. For example, at density 2.0 this gives 32
		// px.
		pager.setPageMargin((int) TypedValue.applyDimension(
		        TypedValue.COMPLEX_UNIT_DIP,
		        16,
		        getResources().getDisplayMetrics()));
		pager.setAdapter(adapter);
		// The activity itself receives page events, which keep caption visibility in sync on each
		// page.
		pager.setOnPageChangeListener(this);
		
		if (useIntentIndex) {
			// Get the intent used to start this activity.
			Intent incomingIntent = getIntent();
			Bundle extras = incomingIntent.getExtras();
			int index = -1;
			if (null != extras) {
				index = extras.getInt("index_position", -1);
			}
			if (index != -1) {
				// Set the current item
				pager.setCurrentItem(index, false);
			}
		}

        // Load the ad into the content ad layout
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    	
    	menu.setHeaderTitle(R.string.photo_context_menu_title);
    	if (wallpaperEnabled) {
        	menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    	}
    	if (shareEnabled) {
    		menu.add(3, 0, 0, R.string.photo_context_menu_share);
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// The inflated menu is trimmed to the enabled features. The share item is then added in
		// code with an icon and is always shown as an action.
		menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (null != menu) {
		    if (!captionsEnabled) {
		        menu.removeItem(R.id.captions);
		    }
		    if (!wallpaperEnabled) {
		        menu.removeItem(R.id.set_as_wallpaper);
		    }
		}

		if (shareEnabled) {
			MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (null != shareMenuItem) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (null != shareMenuItem) {
		            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
	        }
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		// Repeats the content ad load from onCreate for the delayed-load callback.
		super.onDelayedAdLoad();

        // Load the ad into the content ad layout
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacements.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(wallpaperChangeReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.share:
            startActivity(createShareIntent(this.pager.getCurrentItem()));
			break;
		case R.id.captions:
		{
			// The flag is flipped before any page is touched, so pages that getItem recreates
			// later also pick up the new state.
			captionsVisible = !captionsVisible;
			int currentPagerIndex = this.pager.getCurrentItem();
			// The visible page is updated with animate true and every other live page with false.
			// Pages whose fragments were destroyed or collected are skipped; they pick up
			// captionsVisible when getItem creates them again.
			updateFragment(currentPagerIndex, captionsVisible, true);
			// Only positions with a still-reachable fragment are updated. The visible page is
			// skipped because it was already animated above.
			for (int fragIndex = 0; fragIndex < adapter.getCount(); ++fragIndex) {
				Fragment storedFragment = null;
				WeakReference<Fragment> fragmentRef = adapter.fragmentRefs.get(fragIndex);
				if (fragmentRef != null) {
					storedFragment = fragmentRef.get();
				}
				PhotoViewerFragment fragment = (PhotoViewerFragment) storedFragment;
				if (fragIndex != currentPagerIndex && fragment != null) {
				    fragment.setCaptionVisible(captionsVisible, false);
				}
			}
			break;
		}
		case R.id.set_as_wallpaper:
			checkPermissionThenSet();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Fetches the page through instantiateItem, which returns the existing fragment or builds one
	 * and records it in fragmentRefs. Out-of-range indexes return null without touching the
	 * adapter.
	 */
	private PhotoViewerFragment updateFragment(int index, boolean showCaptions, boolean animate) {
		PhotoViewerFragment fragment = null;
		if (index >= 0 && index < adapter.getCount()) {
			fragment = (PhotoViewerFragment)adapter.instantiateItem(pager, index);
			if (fragment != null) {
			    fragment.setCaptionVisible(showCaptions, animate);
			}
		}
		return fragment;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
	    // Case 2 is the code checkPermissionThenSet stores in permissionRequestCode. On a grant,
	    // the wallpaper is taken from the page showing at that moment.
	    switch (requestCode) {
	        case 2: 
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	                // permission was granted
	            	int index = pager.getCurrentItem();
	    			applyWallpaper(index);
	            }
	            break;

	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }

	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Read before calling super, so captionsVisible is already restored when the superclass
        // restores the rest of the state.
        if (null != savedInstanceState) {
            captionsVisible = savedInstanceState.getBoolean(CaptionState, true);
        }
    	
    	super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	private static final String CaptionState = "CaptionState";

	private boolean captionsVisible;

	private CaptionStore captionStore = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (null != outState) {
	        // Saved under the same key that onCreate and onRestoreInstanceState read.
	        outState.putBoolean(CaptionState, captionsVisible);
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

	/*
	 * (non-Javadoc)
	 * @see com.velbevex.quotes.wallpapers.AndromoActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		// onCreate looks up R.id.pager and R.id.contentAdLayout in this layout.
		setContentView(R.layout.photo_main);
	}

	/**
	 * Static, so one helper serves every instance. isParentReachable passes "material" to it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery175902_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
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
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {
		// During a drag, both the page at pageIndex and the one entering from the right get the
		// current caption state. On the last page, pageIndex + 1 is out of range and
		// updateFragment skips it.
		updateFragment(pageIndex, captionsVisible, false);
		updateFragment(pageIndex + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int pageIndex) {
        pager.e = null;
        // Updated without animation, because the page has already slid into view.
        updateFragment(pageIndex, captionsVisible, false);
	}
	
    @Override
	protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart, and any other style passes
        // through unchanged.
        int detailOverridesId = super.getDetailOverridesResId();
        
        // Compensate for lack of imagery with no/unpinned color:
        if ( detailOverridesId == R.style.DetailOverrides_UnpinnedWithBackgroundImage ) {
            detailOverridesId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if ( detailOverridesId == R.style.DetailOverrides_UnpinnedNoImage ) {
            detailOverridesId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesId;
    }
}
