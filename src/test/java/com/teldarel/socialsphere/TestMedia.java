package com.teldarel.socialsphere;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.teldarel.socialsphere.cloud.AmazonClient;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The phone's media for the tests: files indexed in the media store as the phone's media scanner
 * indexes them (Robolectric's media store starts empty), and media the app sent to the S3 server.
 */
public class TestMedia
{
    /**
     * Indexes a file that is on the phone in a media store collection (images, video or audio),
     * with the given columns besides its path; returns the row's id.
     */
    public static int scan(Uri collection, File file, ContentValues columns)
    {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues row = columns == null ? new ContentValues() : new ContentValues(columns);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        Uri uri = resolver.insert(collection, row);
        // the store names a new row's file itself; the scanner records where the file is
        ContentValues path = new ContentValues();
        path.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        resolver.update(uri, path, null, null);
        return (int) ContentUris.parseId(uri);
    }

    /** The object's bytes on the S3 server, read through a presigned GET as the app's players read it; null when absent. */
    public static byte[] s3Object(String key) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) AmazonClient.getSingleton().generateURLForFile(key).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            return bytes.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
