/*
 * Hands out the app's packaged asset files by content uri. openAssetFile turns the uri path into
 * an asset path and returns the asset's descriptor, while getType guesses a MIME type from the
 * file extension. The table methods do nothing and return null or 0.
 */
package com.mivorio.dev385961.app363321;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Lets other apps read the packaged photos that the app shares:
 * content://com.mivorio.dev385961.app363321.provider.FileAssetProvider/<asset path>.
 * Read only; it offers no table.
 */
public class FileAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Drops the leading slash, so path "/photos/a.jpg" opens asset "photos/a.jpg".
        String assetPath = uri.getPath().substring(1);
        try {
            // openFd works only for assets stored uncompressed in the package; any other asset
            // throws IOException, which is reported as not found.
            return getContext().getAssets().openFd(assetPath);
        } catch (IOException e) {
            throw new FileNotFoundException("No asset " + assetPath);
        }
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // A name without a dot yields null, meaning the type is unknown.
        if (name == null || name.lastIndexOf('.') < 0) {
            return null;
        }
        // For "Beach.JPG" this gives "jpg", lower-cased so the lookup matches.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
