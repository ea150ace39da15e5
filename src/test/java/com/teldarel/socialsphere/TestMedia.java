package com.teldarel.socialsphere;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.teldarel.socialsphere.cloud.AmazonClient;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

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
        // The caller's values are copied, not changed. Null means there are no columns besides the
        // name and path.
        ContentValues row = columns == null ? new ContentValues() : new ContentValues(columns);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        Uri uri = resolver.insert(collection, row);
        // the store names a new row's file itself; the scanner records where the file is
        ContentValues path = new ContentValues();
        path.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        resolver.update(uri, path, null, null);
        // The row id is the URI's last segment, narrowed to int.
        return (int) ContentUris.parseId(uri);
    }

    /**
     * The object's bytes on the S3 server, read through a presigned GET as the app's players read
     * it; null when absent. It uses a client of its own: HttpURLConnection's connection pool,
     * shared with the app's S3 SDK, at times answers a GET here with an earlier, empty answer.
     */
    public static byte[] s3Object(String key) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder(AmazonClient.getSingleton().generateURLForFile(key).toURI()).build();
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200 gives null, not only a missing object.
        return response.statusCode() == 200 ? response.body() : null;
    }
}
