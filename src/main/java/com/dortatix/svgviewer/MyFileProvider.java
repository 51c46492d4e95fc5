/*
 * Lets another app read and write a file of this device, identified by the URI's path, through a
 * file descriptor opened in the requested mode. Every URI is reported as text/plain. Query,
 * insert, delete and update do nothing and return null or 0, so only openFile and getType carry
 * behaviour.
 */
package com.dortatix.svgviewer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves content://&lt;package&gt;.MyFileProvider/&lt;absolute path&gt;, as built by MainActivity.ownUri,
 * so that a text editor granted the URI can read the file and save it back.
 */
public class MyFileProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI's path is used as the file's absolute path, so the authority part never matters
        // here. parseMode turns mode strings such as "r" or "wt" into ParcelFileDescriptor flags
        // and throws IllegalArgumentException for a string it does not know. A missing file opened
        // for reading ends in FileNotFoundException.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // The type is the same for every URI, whatever the file's extension.
        return "text/plain";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
