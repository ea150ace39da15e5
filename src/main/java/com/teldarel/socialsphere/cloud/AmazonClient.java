/*
 * Wraps one S3 client and its transfer manager behind a lazily created singleton. It uploads files
 * to a fixed bucket and makes download links with a time limit. The constructor reads the endpoint
 * from app resources through AppSingleton, so that singleton must be ready before the first
 * getSingleton call. transferFile starts an asynchronous upload and reports the outcome only
 * through the callback. It passes back the remote name, local path and delete flag it was given.
 * generateURLForFile signs a GET link that lasts three hours.
 */
package com.teldarel.socialsphere.cloud;

import android.util.Log;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.R;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.io.File;
import java.net.URL;
import java.util.Date;

public class AmazonClient
{
    private static final String AWS_ACCESS_KEY_ID = "YOUR_AWS_ACCESS_KEY_ID";
    private static final String AWS_SECRET_KEY = "YOUR_AWS_SECRET_KEY";
    private static final String AWS_BUCKET_NAME = "YOUR_AWS_BUCKET_NAME";
    
    /**
     * Created on first use in getSingleton and then reused for the life of the process.
     */
    protected static AmazonClient singleton;
    
    //Members
    private AmazonS3Client s3Client;
    private TransferManager transfMgr;
    
    private AmazonClient()
    {
        this.s3Client = new AmazonS3Client( new BasicAWSCredentials(AmazonClient.AWS_ACCESS_KEY_ID, AmazonClient.AWS_SECRET_KEY) );
        this.s3Client.setEndpoint( AppSingleton.getSingleton().getAppContext().getString(R.string.s3_endpoint) );
        // Path-style access puts the bucket name in the URL path instead of the host name, so
        // requests go to the configured endpoint host unchanged.
        this.s3Client.setS3ClientOptions( new S3ClientOptions().withPathStyleAccess(true) );
        // Built on the configured client, so uploads share its endpoint, options and credentials.
        this.transfMgr = new TransferManager( this.s3Client );
    }

    /**
     * The callback gets success false for both failure and cancellation. localFilePath and
     * removeFile are echoed back unchanged for the caller to act on.
     */
    public interface AmazonClientFinishCallback
    {
        public void finished( String remoteFilename, final String localFilePath, boolean success, boolean removeFile );
    }
    
    public static AmazonClient getSingleton()
    {
        if( AmazonClient.singleton == null )
        {
            AmazonClient.singleton = new AmazonClient();
        }
        
        return AmazonClient.singleton;
    }

    public void transferFile(final String remoteFilename, java.io.File file, final AmazonClientFinishCallback callback )
    {
        // Passes no local path and no delete flag, so the callback receives null and false.
        transferFile(remoteFilename, file, callback, null, false);
    }

    /**
     * Returns as soon as the upload is queued; the outcome arrives only through the callback.
     */
    public void transferFile(final String remoteFilename, java.io.File file, final AmazonClientFinishCallback callback, final String localFilePath, final boolean removeAfterTransfer )
    {
        // The listener goes on the request, so that it is there before the upload can end.
        PutObjectRequest request = new PutObjectRequest(AmazonClient.AWS_BUCKET_NAME, remoteFilename, file);

        request.setGeneralProgressListener(new ProgressListener() {

            // Other event codes, such as byte progress, are ignored, so the callback runs only at
            // the end states.
            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                // 4: completed, 8: failed, 16: cancelled
                if( progressEvent.getEventCode() == 4 )
                {
                    Log.d("msg", "Transfer completed");

                    callback.finished(remoteFilename, localFilePath, true, removeAfterTransfer);
                }
                else if( progressEvent.getEventCode() == 8 || progressEvent.getEventCode() == 16 )
                {
                    Log.d("msg", "Transfer failed or cancelled");

                    callback.finished(remoteFilename, localFilePath, false, removeAfterTransfer);
                }
            }
        });
        // The returned Upload handle isn't kept, so the listener set above is the only link to
        // this transfer.
        this.transfMgr.upload(request);
    }
    
    public URL generateURLForFile(String filename)
    {
        //We convert to a Date object and add 3 hours
        Date expiration = new Date();
        long msec = expiration.getTime();
        // 1000 * 60 * 60 * 3 = 10,800,000 ms. It is computed as an int, which fits well under the
        // int limit, before it is added to the long.
        msec += 1000 * 60 * 60 * 3; // 3 hours
        expiration.setTime(msec);
        
        //Create the request object
        GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(AmazonClient.AWS_BUCKET_NAME, filename);
        generatePresignedUrlRequest.setMethod(HttpMethod.GET);
        generatePresignedUrlRequest.setExpiration(expiration);

        //Generate the URL
        URL url;
        try
        {
            // A service error is caught and turned into a null return, so callers must check for
            // null.
            url = this.s3Client.generatePresignedUrl(generatePresignedUrlRequest);
        }
        catch (AmazonServiceException exception)
        {
            Log.d("msg", "Exception while trying to get a signed url for amazon: " + exception);
            
            url = null;
        }
        
        return url;
    }
}
