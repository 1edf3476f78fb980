/*
 * Serves files packaged in the app's assets through a content provider. The URI path, minus its
 * leading slash, names the asset, which is opened through the AssetManager taken in onCreate.
 * Queries return a one-row cursor with the display name, size, MIME type and data path. Insert,
 * update and delete change nothing, and every file is reported as image/jpeg.
 */
package com.velbevex.quotes.wallpapers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    @Override
    public int delete(Uri uri, String s, String[] as) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String s) throws FileNotFoundException {
        // Drops the leading slash, so a path of "/img/a.jpg" names the asset "img/a.jpg".
        String path = uri.getPath().substring(1);
        if (path == null) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        } else {
            try {
                // openFd only works for assets stored uncompressed; an IOException is rethrown as
                // FileNotFoundException with a readable message.
                return assetManager.openFd(path);
            } catch (IOException ioexception) {
                throw new FileNotFoundException(getOpenErrorMessage(uri));
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String s) {
        // Plain file descriptors are not offered here; asset access goes through openAssetFile and
        // openTypedAssetFile.
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String s, Bundle bundle) throws FileNotFoundException {
        String path = uri.getPath().substring(1);
        if (path == null) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        } else {
            try {
                return assetManager.openFd(path);
            } catch (IOException ioexception) {
                throw new FileNotFoundException(getOpenErrorMessage(uri));
            }
        }
    }

    @Override
    public boolean onCreate() {
        // Every open and query call relies on this field being set here.
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] as, String s, String[] as1, String s1) {
        String path = uri.getPath().substring(1);
        long length;
        if (path == null) {
            length = 0L;
        } else {
            try {
                // The descriptor is opened only to read its length and is closed right after.
                AssetFileDescriptor asset = assetManager.openFd(path);
                if (asset != null) {
                    length = asset.getLength();

                    try {
                        asset.close();
                    }
                    catch (IOException ioexception) {}
                }
                else {
                    length = 0L;
                }
            }
            catch (IOException ioexception1) {
                length = 0L;
            }
        }

        String[] columns;
        // A length of 0, from a missing or unreadable asset, leaves out the _size column, so the
        // row has three values instead of four.
        if (length == 0) {
            columns = DISK_IMAGE_ONLY_COLS;
        } else {
            columns = DISK_IMAGE_COLS;
        }

        MatrixCursor matrixCursor = new MatrixCursor(columns);

        Object objs[];
        if (length == 0) {
            // The display name and _data both hold the last path segment, so "img/a.jpg" gives
            // "a.jpg" for each.
            objs = (new Object[] {
                    uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()
            });
        } else {
            objs = (new Object[] {
                    uri.getLastPathSegment(), Long.valueOf(length), "image/jpeg", uri.getLastPathSegment()
            });
        }

        matrixCursor.addRow(objs);
        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
        return 0;
    }

    private static String getOpenErrorMessage(Uri uri) {
        // Builds the message from a string resource formatted with the URI.
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, new Object[] {
                uri
        });
    }

    private static final String DISK_IMAGE_COLS[];
    private static final String DISK_IMAGE_ONLY_COLS[];
    private AssetManager assetManager;

    static {
        // The column order must match the row arrays built in query.
        DISK_IMAGE_ONLY_COLS = (new String[] {
                "_display_name", "mime_type", "_data"
        });
        DISK_IMAGE_COLS = (new String[] {
                "_display_name", "_size", "mime_type", "_data"
        });
    }
}
