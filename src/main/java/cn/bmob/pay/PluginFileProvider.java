package cn.bmob.pay;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the package installer read the pay plugin that UnityHelper copies into private storage:
 * on Android 7 and later, an app that targets 7 or later may hand no file URI to another app, so a
 * granted content URI stands for it.
 */
public class PluginFileProvider extends ContentProvider {

    /**
     * The authority is the package name plus .bmobpay, and the provider must be declared under it
     * for the resolver to find it. Only the encoded name goes in.
     */
    static Uri getUri(Context context, File file) {
        return Uri.parse("content://" + context.getPackageName() + ".bmobpay/" + Uri.encode(file.getName()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the name is taken, so the file is always one in the files folder.
        File file = new File(getContext().getFilesDir(), new File(uri.getPath()).getName());
        // Always read-only, whatever mode the caller asks for. The installer needs nothing more.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the package-archive type, the same type the install intent carries.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only openFile is served, so queries and changes do nothing.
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
