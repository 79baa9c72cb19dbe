package com.example.fireworkjumptv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 把下载好的安装包以 content:// 只读交给系统安装器；只提供 files/update 目录下的文件。
 */
public class ApkProvider extends ContentProvider {

    /** 与 AndroidManifest.xml 中 provider 的 authorities 一致 */
    public static final String AUTHORITY = "com.example.fireworkjumptv.apk";

    /**
     * The path is only the file name, so openFile can serve the file only when it lies directly in
     * files/update.
     */
    public static Uri uriFor(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(file.getName()).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File dir = new File(getContext().getFilesDir(), "update").getCanonicalFile();
            String name = uri.getLastPathSegment();
            // A null last segment becomes an empty name, which the check below rejects. Both paths
            // are made canonical, so a name such as ".." or one that goes through a symbolic link
            // resolves to where it really points before its parent is compared.
            File file = new File(dir, name == null ? "" : name).getCanonicalFile();
            if (!dir.equals(file.getParentFile()) || !file.isFile()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            // Errors while making paths canonical come out as FileNotFoundException, the only
            // checked exception openFile may throw.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
