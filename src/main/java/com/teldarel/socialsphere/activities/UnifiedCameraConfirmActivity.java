/*
 * Shows a just-captured photo or video so it can be accepted or rejected, and reports that choice
 * back to the activity that started it. onCreate reads the "filename", "isVideo" and "isNewSphere"
 * extras. It shows either the video view, which starts playing at once, or the image view, which
 * is loaded off the main thread, and it records both flags in fields. confirmTapped then ends the
 * activity with RESULT_OK and the video flag, while backTapped ends it with RESULT_CANCELED and no
 * data.
 */
package com.teldarel.socialsphere.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.teldarel.socialsphere.ImageLoader;
import com.teldarel.socialsphere.ImageLoaderParams;
import com.teldarel.socialsphere.R;

public class UnifiedCameraConfirmActivity extends BaseActivity {

    /**
     * Kept so that confirmTapped can echo the media type back to the caller.
     */
    protected boolean isVideo;
    protected boolean isNewSphere;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("msg", "UnifiedCameraConfirmActivity::onCreate");

        setContentView(R.layout.activity_unified_camera_confirm);
        
        Intent intent = this.getIntent();

        //Get the filename
        String filename = intent.getStringExtra("filename");

        // This local shadows the field of the same name, so each branch sets the field on its own.
        // A missing extra counts as a picture.
        boolean isVideo = intent.getBooleanExtra("isVideo", false);
        if( isVideo )
        {
            Log.d("msg", "isVideo");
            // The image view is removed from layout so the video view alone takes the space.
            this.findViewById(R.id.unif_cam_confirm_imgview).setVisibility(View.GONE);
            VideoView videoView = (VideoView) this.findViewById(R.id.unif_cam_confirm_videoview);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(filename);
            videoView.start();
            this.isVideo = true;
        }
        else
        {
            Log.d("msg", "isPicture");
            
            ImageLoader imageLoader = new ImageLoader( (ImageView) this.findViewById(R.id.unif_cam_confirm_imgview) );
            ImageLoaderParams params = new ImageLoaderParams(filename, 600);
            // Runs on the shared thread pool, so several loaders can decode in parallel instead of
            // queueing behind each other.
            imageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            
            this.isVideo = false;
        }
        
        boolean isNewSphere = intent.getBooleanExtra("isNewSphere", false);
        if( isNewSphere )
        {
            this.isNewSphere = true;
            
            //Modify the title
            TextView title = (TextView) this.findViewById(R.id.unif_cam_confirm_title);
            title.setText("New Album");
        }
        else
        {
            this.isNewSphere = false;
        }
    }

    /**
     * Only the media type is returned, so the caller must still hold the filename it passed in.
     */
    public void confirmTapped(View button)
    {
        //Return the result (ok)
        Intent resultIntent = new Intent();
        resultIntent.putExtra("isVideo", this.isVideo);
        setResult(Activity.RESULT_OK, resultIntent);
        
        //Close this activity
        finish();
    }
    
    /**
     * No result intent is set, so the caller receives null data along with the cancel code.
     */
    public void backTapped(View button)
    {
        //Return result
        setResult(Activity.RESULT_CANCELED);

        //Close this activity
        finish();
    }
    
}
