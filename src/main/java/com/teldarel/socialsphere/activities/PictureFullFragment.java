/*
 * onCreateView reads the sphere and the current tile index from the host activity, starts a
 * background decode of the tile's picture and shows the play button only for video tiles. The play
 * button leads to showVideo, which hides the picture and plays the local or remote video.
 * hideVideo undoes that swap and is called on completion, from onPause and from close. tileIndex
 * is the state shared between the creation and the later playback.
 */
package com.teldarel.socialsphere.activities;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.teldarel.socialsphere.BitmapUtils;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.Tile;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.cloud.AmazonClient;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Full-screen overlay of the current tile of NewSphereFullscreenPhotoViewActivity: the whole
 * picture (not cut to a square), or for a video its picture with a play button. Close removes it
 * and tells the activity, so the overlay can be opened again; share opens the share screen for
 * the tile.
 */
public class PictureFullFragment extends Fragment
{
    protected ImageView imageView;
    protected VideoView videoView;
    protected View playButton;
    /**
     * Index of the tile captured when the view was created; showVideo looks the tile up again by
     * this index rather than by the activity's current one.
     */
    protected int tileIndex;

    public PictureFullFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_picture_full, container, false);
        // Taps must not reach the pager underneath.
        rootView.setClickable(true);

        imageView = (ImageView) rootView.findViewById(R.id.frag_picture_full_imgview);
        videoView = (VideoView) rootView.findViewById(R.id.frag_picture_full_videoview);
        playButton = rootView.findViewById(R.id.frag_picture_full_playButton);
        View closeButton = rootView.findViewById(R.id.frag_picture_full_close_button);
        View shareButton = rootView.findViewById(R.id.frag_picture_full_share_button);

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                close();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) getActivity();
                if (activity != null)
                    activity.shareTapped(view);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showVideo();
            }
        });

        // Both start hidden; the play button is shown below only for a video tile, and the video
        // view is shown only by showVideo.
        videoView.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);

        // The host must be NewSphereFullscreenPhotoViewActivity, or this cast throws. If there is
        // no tile at the index, the overlay stays without a picture or a play button.
        NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) getActivity();
        Sphere sphere = activity.getSphere();
        tileIndex = activity.getCurrImageIndex();
        Tile tile = sphere.getTileAtIndex(tileIndex);

        if (tile != null)
        {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The longer screen side works for either orientation. For example, with a 1080x1920
            // screen, maxRes is 1920. A 4000x3000 photo is then decoded with sample size 2 to
            // 2000x1500 and scaled to 1920x1440.
            int maxRes = Math.max(metrics.widthPixels, metrics.heightPixels);

            FullPictureLoader loader = new FullPictureLoader(imageView, maxRes);
            // Runs on the thread pool so the decode does not wait behind other AsyncTasks on the
            // default serial executor.
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sphere.getAbsoluteImagePathForIndex(tileIndex));

            if (tile.isVideoTile())
                playButton.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stops playback whenever the overlay leaves the foreground; hideVideo does nothing if no
        // video is showing.
        hideVideo();
    }

    /**
     * Removes the overlay and lets the activity open a new one.
     */
    public void close()
    {
        Log.d("msg", "PictureFullFragment::close");

        // Playback is stopped before the fragment is removed, so the media player is not left
        // running.
        hideVideo();

        NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) getActivity();

        // When the fragment is no longer attached there is no manager, and only the activity, if
        // still present, is told.
        if (getFragmentManager() != null)
        {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            transaction.remove(this);
            transaction.commit();
        }

        if (activity != null)
            activity.clearPictureFullFragment();
    }

    /**
     * Plays the tile's video: the local file when it is still on the device, otherwise the
     * uploaded copy.
     */
    protected void showVideo()
    {
        NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) getActivity();
        if (activity == null)
            return;

        Tile tile = activity.getSphere().getTileAtIndex(tileIndex);
        if (tile == null || !tile.isVideoTile())
            return;

        String videoPath;
        // A recorded local path is used only if the file still exists on the device. Otherwise the
        // video is streamed from the URL AmazonClient builds from the tile's attached filename.
        if ((tile.getLocalMediaURL() != null) && new File(tile.getLocalMediaURL()).exists())
        {
            Log.d("msg", "PictureFullFragment: playing local video");
            videoPath = tile.getLocalMediaURL();
        }
        else
        {
            URL remoteURL = AmazonClient.getSingleton().generateURLForFile(tile.getAttachedFilename());
            videoPath = remoteURL.toString();
            Log.d("msg", "PictureFullFragment: playing remote video " + videoPath);
        }

        // The controls are anchored to the video view and shown as soon as the media is prepared,
        // so they are visible without a tap.
        final MediaController mediaController = new MediaController(activity);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                mediaController.show();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                Log.d("msg", "PictureFullFragment: video completed");
                // At the end of the video the overlay returns to the picture and play button.
                hideVideo();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
            {
                Log.d("msg", "PictureFullFragment: video error " + what + " " + extra);
                // Returning false leaves the error to VideoView's default handling after it has
                // been logged.
                return false;
            }
        });

        // The views are swapped before setVideoPath and start, so the video view is visible when
        // playback begins.
        playButton.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(videoPath);
        videoView.start();
    }

    /**
     * Stops any playback and shows the picture (and the play button) again.
     */
    protected void hideVideo()
    {
        // The guard lets close, onPause and the completion listener all call this, repeatedly or
        // before the view exists, without effect.
        if (videoView == null || videoView.getVisibility() != View.VISIBLE)
            return;

        videoView.stopPlayback();
        videoView.setMediaController(null);
        videoView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Decodes the whole picture (aspect ratio kept, longer side at most maxRes) off the UI thread
     * and applies its EXIF orientation, as ImageLoader does.
     */
    private static class FullPictureLoader extends AsyncTask<String, Void, Bitmap>
    {
        /**
         * A weak reference so a pending decode does not keep the view alive after the overlay is
         * gone; onPostExecute then drops the result.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final int maxRes;

        public FullPictureLoader(ImageView imageView, int maxRes)
        {
            this.imageViewReference = new WeakReference<ImageView>(imageView);
            this.maxRes = maxRes;
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            String path = params[0];
            Bitmap image = BitmapUtils.decodeFileWithoutForcingSquare(path, maxRes);
            if (image == null)
            {
                Log.d("msg", "PictureFullFragment: can't decode " + path);
                return null;
            }

            try
            {
                ExifInterface exif = new ExifInterface(path);
                // A missing tag reads as 1, normal orientation, which leaves degrees at 0.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                int degrees = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    degrees = 90;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                    degrees = 180;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                    degrees = 270;

                // The rotation is applied after scaling, so for 90 or 270 degrees width and height
                // swap. For example, 1920x1440 becomes 1440x1920, and the longer side still stays
                // within maxRes.
                if (degrees != 0)
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degrees);
                    image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                }
            }
            catch (IOException e)
            {
                // An unreadable EXIF block keeps the decoded picture unrotated rather than losing
                // it.
                Log.d("msg", "PictureFullFragment: can't read EXIF of " + path + ": " + e);
            }

            return image;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            ImageView imageView = imageViewReference.get();
            if (imageView != null && bitmap != null)
                imageView.setImageBitmap(bitmap);
        }
    }
}
