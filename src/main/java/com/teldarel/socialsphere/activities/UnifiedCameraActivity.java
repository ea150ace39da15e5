/*
 * Camera screen that shows a live preview and either saves a rotated JPEG photo or records an MP4
 * video, then opens a confirm screen for the new file; a gallery screen can be used instead of the
 * camera. The fields isTakingPicture and isVideoRecording are checked before shots, camera toggles
 * and mode switches, so only one capture runs at a time. When a capture is confirmed or gallery
 * items come back, the activity builds matching lists of paths, ids and orientations and either
 * opens the new-album screen or returns them as its result and finishes. A loader queries
 * MediaStore images newest first, and a background task decodes the newest one into the gallery
 * button's thumbnail.
 */
package com.teldarel.socialsphere.activities;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.teldarel.socialsphere.BitmapUtils;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.db.TileType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.Seconds;

/**
 * The LoaderCallbacks methods are the ones that answer the loader started in onCreate; loader id 0
 * is the only one this class starts.
 */
public class UnifiedCameraActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Opened in onResume and toggleCameraTapped. Released in onPause, in toggleCameraTapped, or in
     * the picture callback when a pause came in during a capture.
     */
    private Camera mCamera;
    private UnifiedCameraPreview mPreview;

    /**
     * 0 selects the back camera and 1 the front one. Only getBackCamera and getFrontCamera change
     * it, and only after an open succeeds, so a failed toggle leaves the old id in place.
     */
    private int mCameraId;

    /**
     * True while the mode switch is on; decides whether a shot tap takes a photo or starts or
     * stops a recording.
     */
    private boolean videoMode;
    /**
     * Set as soon as a recording starts and cleared only when it stops or its setup fails; blocks
     * photos, mode switches and camera toggles in between.
     */
    private boolean isVideoRecording;
    /**
     * True from the takePicture call until its JPEG callback finishes, whether or not the write
     * succeeds.
     */
    private boolean isTakingPicture = false;
    protected Switch modeSwitch;
    protected TextView recTimeTxtView;
    /**
     * Start time used by the timer ticks to work out the elapsed time shown on screen.
     */
    private Date recordStartDate;

    /**
     * Set by onPause when a photo is still being captured, so the picture callback releases the
     * camera once it is done.
     */
    private boolean shouldReleaseCameraWhenFinshed = false;

    /**
     * Path of the last photo or video written. Confirm results and deletes use it, so it must name
     * the file that was sent to the confirm screen.
     */
    private String latestFilename;

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    private MediaRecorder mMediaRecorder;

    /**
     * paths, ids and orientations run in parallel: entry i of each list describes the same
     * selected item.
     */
    private ArrayList<String> paths;
    private ArrayList<Integer> ids;
    private ArrayList<Integer> orientations;

    /**
     * Set from the launching intent; true sends results to the new-album screen instead of back to
     * the caller.
     */
    private boolean isNewSphere;

    /**
     * Request codes that let onActivityResult tell the confirm screen's reply from the gallery
     * screen's reply.
     */
    public static final int REQUEST_CODE_CONFIRM_ACTIVITY = 101;
    public static final int REQUEST_CODE_GALLERY_ACTIVITY = 102;
    public static final int REQUEST_CODE_NEW_ALBUM_ACTIVITY = 103;

    /**
     * Created for each recording and shut down in stopVideoRecording; it is null when no recording
     * is running.
     */
    private ScheduledThreadPoolExecutor recordTimer;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unified_camera);

        videoMode = false;
        mCameraId = 0;

        // Evaluates to false when the extra is missing, so a plain launch returns its result to
        // the caller.
        isNewSphere = this.getIntent().hasExtra("isNewSphere") && this.getIntent().getBooleanExtra("isNewSphere", false);

        modeSwitch = (Switch) findViewById(R.id.unif_cam_switch_mode);
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch's own state is read here rather than the isChecked argument; checked
                // means video mode.
                Log.d("msg", "isChecked[2]: " + modeSwitch.isChecked());
                // The switch methods ignore the change while a capture is running, so the flag and
                // the switch can disagree until the next change.
                if(!modeSwitch.isChecked()) {
                    switchToPhotoMode();
                } else {
                    switchToVideoMode();
                }
            }
        });

        // Starts the MediaStore query whose result becomes the gallery button thumbnail.
        beginLoadLibraryImageProcedure();

        recTimeTxtView = (TextView) findViewById(R.id.unif_cam_rec_video_time);

        if(isNewSphere)
            configTitlesToNewSphereMode();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // mCameraId survives onPause, so resuming reopens the same camera that was in use before.
        if (mCameraId == 0) {
            mCamera = getBackCamera();
        } else {
            mCamera = getFrontCamera();
        }

        if (mCamera == null) {
            Toast.makeText(this, "Can't open camera", Toast.LENGTH_LONG).show();
        } else {
            setupPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording is stopped (and handed to the confirm screen) before its camera goes. A
        // capture in progress keeps the camera open; onPictureTaken releases it when done.
        if (isVideoRecording) stopVideoRecording();
        // A photo capture still needs the camera, so its release is deferred to the picture
        // callback.
        shouldReleaseCameraWhenFinshed = isTakingPicture;
        if (!isTakingPicture && mCamera != null) mCamera.release();
    }

    protected void configTitlesToNewSphereMode() {
        TextView titleLbl = ((TextView) findViewById(R.id.unif_cam_title));
        TextView subtitleLbl = ((TextView) findViewById(R.id.unif_cam_subtitle));
        // Shown only when the screen is used to start a new album.
        titleLbl.setText("New Album");
        subtitleLbl.setText("Add your first picture or video");
    }

    public void shotTapped(View sender) {
        // Without a camera (it could not be opened) a tap does nothing; the toast told why.
        if (mCamera == null) return;
        // Photo mode takes a picture; in video mode each tap alternates between start and stop.
        if (!videoMode) {
            takePicture();
        } else {
            if (!isVideoRecording) {
                startVideoRecording();
            } else {
                stopVideoRecording();
            }
        }
    }

    protected void takePicture() {
        Log.d("msg","UnifiedCameraActivity::takePicture");
        // Ignores taps while a photo or a recording is running, so only one capture callback is
        // pending at a time.
        if (!isTakingPicture && !isVideoRecording) {
            isTakingPicture = true;
            // The switch stays disabled until the JPEG arrives, so the mode can't change under a
            // capture.
            modeSwitch.setEnabled(false);
            // The shutter and raw callbacks are null; only the JPEG callback is given, and it
            // receives the encoded bytes.
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // The file name carries a timestamp to the second, such as IMG_ followed by
                    // date and time with a .jpg extension.
                    File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);

                    // Enabled again before the write, so even a failed write leaves the switch
                    // usable.
                    modeSwitch.setEnabled(true);

                    if (pictureFile == null) {
                        Log.d("msg", "Error creating media file, check storage permissions: ");
                    } else {
                        // rotate image before saving if necessary
                        Bitmap rotatedImage = rotateImage(data);
                        Log.d("msg", "Writing picture to " + pictureFile.getAbsolutePath());
                        try {
                            FileOutputStream fos = new FileOutputStream(pictureFile);
                            // On an IOException, isTakingPicture is still reset below, but the
                            // confirm screen is not opened.
                            rotatedImage.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                            fos.close();
                            // latestFilename is only updated after compress and close succeed, so
                            // a failed write never reaches the confirm screen.
                            latestFilename = pictureFile.getAbsolutePath();
                            goToConfirmActivity(latestFilename, false);
                        } catch (IOException e) {
                            Log.d("msg", "Error writing picture: " + e.getMessage());
                        }
                    }
                    // Runs whether or not the file was written, so later shots, toggles and mode
                    // switches work again.
                    isTakingPicture = false;
                    // Only true when onPause ran during this capture; releasing here finishes the
                    // release that onPause put off.
                    if (shouldReleaseCameraWhenFinshed) {
                        mCamera.release();
                        shouldReleaseCameraWhenFinshed = false;
                    }
                }
            });
        }
    }

    protected void startVideoRecording() {
        if (!isVideoRecording) {
            // The flag and the stop icon are set before setup, so a second tap during setup goes
            // to stopVideoRecording rather than a second start.
            isVideoRecording = true;
            modeSwitch.setEnabled(false);
            ((Button) findViewById(R.id.unif_cam_shot_button)).setBackgroundDrawable(getResources().getDrawable(R.drawable.camera_video_stop));
            boolean success = setupMediaRecording();
            // On failure the screen goes back to ready to record, so the next tap starts again.
            if (!success) {
                isVideoRecording = false;
                modeSwitch.setEnabled(true);
                ((Button) findViewById(R.id.unif_cam_shot_button)).setBackgroundDrawable(getResources().getDrawable(R.drawable.camera_video_shot));
                Log.d("msg", "Unable to setup video recording");
                Toast.makeText(this, "Unable to setup video recording", Toast.LENGTH_LONG).show();
            } else {
                // A new pool for each recording; the timer task below is the only work scheduled
                // on it.
                this.recordTimer = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(3);

                this.recordStartDate = new Date();
                // Starts at once and then runs one second after each tick ends. Views may only be
                // touched on the UI thread, so each tick posts its update there.
                this.recordTimer.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        UnifiedCameraActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DateTime dateTimeCompareDate = new DateTime(recordStartDate);
                                DateTime dateTimeNow = new DateTime(Calendar.getInstance());
                                Minutes minutes = Minutes.minutesBetween(dateTimeCompareDate, dateTimeNow);
                                Seconds seconds = Seconds.secondsBetween(dateTimeCompareDate, dateTimeNow);
                                // Whole minutes and the seconds left over. For example, 125
                                // seconds elapsed gives 2 minutes and 125 % 60 = 5, shown as
                                // 02:05.
                                String str = String.format("%02d:%02d", minutes.getMinutes(), seconds.getSeconds() % 60);
                                UnifiedCameraActivity.this.recTimeTxtView.setText(str);
                            }
                        });
                    }
                }, 0, 1, TimeUnit.SECONDS);
            }
        }
    }

    protected boolean setupMediaRecording() {
        boolean success = true;

        // A new recorder is made for each recording; releaseMediaRecorder sets the field back to
        // null.
        mMediaRecorder = new MediaRecorder();

        // The camera has to be unlocked before MediaRecorder can use it; releaseMediaRecorder
        // locks it again.
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        // The audio and video sources are set before setProfile, since the profile sets the output
        // format and encoders for those sources.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // The high-quality profile for the camera now open, so its size and bitrate match that
        // camera.
        mMediaRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH));

        File outputFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
        // getOutputMediaFile returns null when the directory can't be created.
        if (outputFile == null) {
            releaseMediaRecorder();
            return false;
        }
        mMediaRecorder.setOutputFile(outputFile.getAbsolutePath());
        Log.d("msg", "Output file is " + outputFile.getAbsolutePath());
        // Recorded before prepare, so the confirm step and deletes point at this video.
        latestFilename = outputFile.getAbsolutePath();

        // Records through the same surface the preview is drawing on.
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

        int angle = findDesiredAngle();
        Log.d("msg", "setupMediaRecording angle is " + angle);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        // Front camera: the angle is turned a half turn further. For example, 90 becomes 270 and
        // 270 becomes 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Log.d("msg", "is camera front[2]");
            Log.d("msg", "angle[1] is " + angle);
            angle = (angle + 180) % 360;
            Log.d("msg", "angle[2] is " + angle);
        }
        // Only a hint stored with the file; the frames themselves are not rotated.
        mMediaRecorder.setOrientationHint(angle);

        // prepare configured MediaRecorder
        try {
            // prepare and start are both inside the try, so a failure in either one releases the
            // recorder and reports false.
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IllegalStateException e) {
            Log.d("msg", "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            success = false;
        } catch (IOException e) {
            Log.d("msg", "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            success = false;
        } catch (Exception e) {
            Log.d("msg", "Another exception when preparing or starting: " + e.getMessage());
            releaseMediaRecorder();
            success = false;
        }

        return success;
    }

    /**
     * Does nothing when no recorder is set; otherwise resets and releases it, clears the field and
     * locks the camera back for preview use.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
        }
    }

    protected void stopVideoRecording() {
        Log.d("msg", "stopVideoRecording");
        // stop recording and release the recorder

        mMediaRecorder.stop();
        // Releasing also locks the camera back, so photos and preview work again afterwards.
        releaseMediaRecorder();
        modeSwitch.setEnabled(true);
        isVideoRecording = false;
        ((Button) findViewById(R.id.unif_cam_shot_button)).setBackgroundDrawable(getResources().getDrawable(R.drawable.camera_video_shot));

        // shutdownNow drops the pending tick; the label is then reset so the next recording starts
        // from 00:00.
        recordTimer.shutdownNow();
        recordTimer = null;
        recTimeTxtView.setText("00:00");

        Log.d("msg", "filename is " + this.latestFilename);
        // Each stopped recording goes to the confirm screen, including one stopped by onPause.
        goToConfirmActivity(latestFilename, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("msg", "UnifiedCameraActivity::onActivityResult: " + requestCode + " " + resultCode);

        // Confirm screen: OK keeps the capture and passes it on; any other result deletes the file
        // at latestFilename.
        if (requestCode == REQUEST_CODE_CONFIRM_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                returnResultFromConfirmActivity(data);
            } else {
                // taken content is going to be discarded => delete from gallery
                File file = new File(latestFilename);
                // delete returns false when the file is already gone; that case is only logged.
                boolean deleted = file.delete();
                if (deleted) {
                    Log.d("msg", "Deleted successfully");
                } else {
                    Log.d("msg", "Error when deleting");
                }
            }
        } else if(requestCode == REQUEST_CODE_GALLERY_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                Log.d("msg", "back from gallery");
                returnResultFromGalleryActivity(data);
            }
        }
    }

    protected void returnResultFromConfirmActivity(Intent data) {
        Log.d("msg", "returnResultFromConfirmActivity");

        Log.d("msg", "filename is " + latestFilename);
        Log.d("msg", "isNewSphere: " + this.isNewSphere);
        // The confirm screen must echo isVideo back, or the capture is handled as a photo.
        boolean isVideo = data.getBooleanExtra("isVideo", false);

	    // Stays -1 for photos and for videos that MediaStore has not indexed yet.
	    int id = -1;
        if(isVideo) {
            // With no wildcard in the argument, LIKE on the full path matches only that exact
            // file.
            String selection = MediaStore.Video.Media.DATA + " LIKE ?";

            String[] proj = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA
            };

            Cursor cursor = this.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    proj,
                    selection,
                    new String[]{latestFilename},
                    null);
            if(cursor == null) {
                Log.d("msg", "Cursor is null");
            }
            Log.d("msg", "Cursor count: " + cursor.getCount());
            // Only the first row is read; with no row the id stays -1.
            if(cursor.moveToFirst()) {
                Log.d("msg", "Found record");
                final int ID = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                final int DATA = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                id = cursor.getInt(ID);
                Log.d("msg", "The id is " + id);
                Log.d("msg", "Data is " + cursor.getString(DATA));
            }
            cursor.close();
        } else {
            // Photos are handed to the media scanner only once they are confirmed; videos were
            // scanned before the confirm screen opened.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(latestFilename));
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
        }

        // Always one entry per list. The orientation is 0 because a photo's pixels were already
        // rotated when it was saved.
        paths = new ArrayList<String>();
        paths.add(latestFilename);
        ids = new ArrayList<Integer>();
        ids.add(id);
        orientations = new ArrayList<Integer>();
        orientations.add(0);

        // New album: opens that screen with the capture and its type. This activity stays open
        // underneath and sets no result.
        if(isNewSphere) {
            Intent intent = new Intent(this, ActivityNewAlbum.class);
            intent.putStringArrayListExtra("SelectedImagesPaths", paths);
            intent.putIntegerArrayListExtra("SelectedImagesIds", ids);
            intent.putIntegerArrayListExtra("SelectedOrientations", orientations);
            ArrayList<Integer> types = new ArrayList<Integer>();
            // TileType values are stored as their ints so the list can travel in the intent.
            if(isVideo) types.add(TileType.TILE_TYPE_VIDEO.getValue());
            else types.add(TileType.TILE_TYPE_PICTURE.getValue());
            intent.putExtra("SelectedTypes", types);
            startActivity(intent);
        } else {
            // Otherwise the lists go back to the caller, together with the isVideo flag.
            Intent intent = new Intent();
            intent.putStringArrayListExtra("SelectedImagesPaths", paths);
            intent.putIntegerArrayListExtra("SelectedImagesIds", ids);
            intent.putIntegerArrayListExtra("SelectedOrientations", orientations);
            intent.putExtra("isVideo", isVideo);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    protected void returnResultFromGalleryActivity(Intent data) {
        Log.d("msg", "returnResultFromGalleryActivity");
        Log.d("msg", "isNewSphere: " + this.isNewSphere);

        // Taken as the gallery screen sent them; the three lists are expected to have the same
        // length.
        paths = data.getStringArrayListExtra("SelectedImagesPaths");
        ids = data.getIntegerArrayListExtra("SelectedImagesIds");
        orientations = data.getIntegerArrayListExtra("SelectedOrientations");

        if(isNewSphere) {
            Intent intent = new Intent(this, ActivityNewAlbum.class);
            intent.putStringArrayListExtra("SelectedImagesPaths", paths);
            intent.putIntegerArrayListExtra("SelectedImagesIds", ids);
            intent.putIntegerArrayListExtra("SelectedOrientations", orientations);
            ArrayList<Integer> types = new ArrayList<Integer>();
            // One type per path, each one marked as a picture.
            for(int i = 0; i < paths.size(); i++)
                types.add(TileType.TILE_TYPE_PICTURE.getValue());
            intent.putExtra("SelectedTypes", types);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("SelectedImagesPaths", paths);
            intent.putIntegerArrayListExtra("SelectedImagesIds", ids);
            intent.putIntegerArrayListExtra("SelectedOrientations", orientations);
            // Items chosen from the gallery are always reported as photos.
            intent.putExtra("isVideo", false);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    protected void goToConfirmActivity(String filename, boolean isVideo) {

        // A video is scanned before confirming, so MediaStore can list it by the time
        // returnResultFromConfirmActivity searches for its id.
        if(isVideo) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(latestFilename));
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
        }

        Intent intent = new Intent(this, UnifiedCameraConfirmActivity.class);
        intent.putExtra("filename", filename);
        intent.putExtra("isVideo", isVideo);
        intent.putExtra("isNewSphere", isNewSphere);
        // The reply comes back to onActivityResult under REQUEST_CODE_CONFIRM_ACTIVITY.
        startActivityForResult(intent, REQUEST_CODE_CONFIRM_ACTIVITY);
    }

    public void toggleCameraTapped(View sender) {
            // Toggles only when idle and when the device reports two or more cameras.
            if (!isTakingPicture && !isVideoRecording && Camera.getNumberOfCameras() > 1) {
                // release the current camera before switching
                if (mCamera != null) {
                    mCamera.release();
                }
                // toggle camera (pick opposite camera)
                if (mCameraId == 0) {
                    Log.d("msg", "getFrontCamera");
                    mCamera = getFrontCamera();
                } else {
                    Log.d("msg", "getBackCamera");
                    mCamera = getBackCamera();
                }

                if (mCamera == null) {
                    Toast.makeText(this, "Can't open camera", Toast.LENGTH_LONG).show();
                } else {
                    // The preview is rebuilt because it is bound to the camera object that was
                    // just replaced.
                    setupPreview();
                }
            }
    }

    public void galleryTapped(View sender) {
        //  go to a gallery screen for choosing a picture
        Intent intent = new Intent(this, ImageGalleryActivity.class);
        // Handled in onActivityResult under REQUEST_CODE_GALLERY_ACTIVITY.
        startActivityForResult(intent, REQUEST_CODE_GALLERY_ACTIVITY);
    }

    public void closeTapped(View sender) {
        finish();
    }

    protected void switchToPhotoMode() {
        // Ignored during a capture; the switch is also disabled then.
        if(!isTakingPicture && !isVideoRecording) {
            videoMode = false;
            ((Button) findViewById(R.id.unif_cam_shot_button)).setBackgroundDrawable(getResources().getDrawable(R.drawable.camera_shot));
            recTimeTxtView.setVisibility(View.GONE);

        }
    }

    protected void switchToVideoMode() {
        if(!isTakingPicture && !isVideoRecording) {
            videoMode = true;
            ((Button) findViewById(R.id.unif_cam_shot_button)).setBackgroundDrawable(getResources().getDrawable(R.drawable.camera_video_shot));
            // Reset so the label shows zero before the first tick of the next recording.
            recTimeTxtView.setText("00:00");
            recTimeTxtView.setVisibility(View.VISIBLE);
        }
    }

    protected void setupPreview() {
        // set preview
        FrameLayout preview = (FrameLayout) findViewById(R.id.unif_cam_camera_preview);

        // Removes the old preview view so only one stays in the frame.
        if(mPreview != null) {
            preview.removeAllViews();
        }

        // Sets the display orientation before the preview view is built around the camera.
        setCameraDisplayOrientation(mCameraId, mCamera);
        mPreview = new UnifiedCameraPreview(this, mCamera);
        preview.addView(mPreview);
    }

    // CAMERA SETUP / DISPOSE TOOLS

    public void setCameraDisplayOrientation(int cameraId, android.hardware.Camera camera) {
        // cameraId is unused; findDesiredAngle reads mCameraId instead.
        camera.setDisplayOrientation(findDesiredAngle());
    }

    /**
     * Combines the sensor's mounting angle with the screen rotation to get the clockwise angle
     * that shows the preview upright. Photos and videos reuse it.
     */
    public int findDesiredAngle() {
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        // getRotation returns one of the four Surface constants, turned into degrees below.
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Log.d("msg", "is camera front");
            // Front camera: sum then mirror. For example, sensor 270 with rotation 0 gives 270,
            // then (360 - 270) % 360 = 90.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            // Back camera: difference. For example, sensor 90 with rotation 90 gives (90 - 90 +
            // 360) % 360 = 0. Adding 360 keeps the result from going negative.
            result = (info.orientation - degrees + 360) % 360;

        } else {
            // Any other facing value uses the back-camera formula.
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    public Bitmap rotateImage(byte[] data) {
        Log.d("msg", "rotateImage");
        // determine angle of rotation
        int angle = findDesiredAngle();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Log.d("msg", "is camera front[2]");
            Log.d("msg", "angle[1] is " + angle);
            angle = (angle + 180) % 360;
            Log.d("msg", "angle[2] is " + angle);
        }

        Log.d("msg", "Angle is " + angle);

        // rotate the image that way
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        // recreate the new Bitmap and set it back
        Bitmap sourceBitmap = BitmapFactory.decodeByteArray(data , 0 , data .length);
        // Copies the whole decoded image through the rotation matrix; true asks for filtering
        // while it is transformed.
        return Bitmap.createBitmap(sourceBitmap, 0,0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
    }

    /**
     * Asks the package manager whether the device reports a camera feature.
     */
    private boolean checkCameraHardware(Context context) {
        if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    public Camera getBackCamera() {
        Camera c = null;
        try {
            // Camera.open() with no id opens the first back-facing camera; mCameraId 0 is then
            // used as its id for CameraInfo and the profile lookup.
            c = Camera.open(); // attempt to get a Camera instance
            mCameraId = 0;
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
            Log.d("msg", "Camera is not available: " + e);
        }
        // Null when the open throws, so callers must check before using it.
        return c; // returns null if camera is unavailable
    }

    public Camera getFrontCamera() {
        Camera c = null;
        // With fewer than two cameras, no open is tried and null is returned.
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras > 1) {
            try {
                // Camera id 1 is used as the front camera.
                c = Camera.open(1);
                mCameraId = 1;
            } catch (Exception e) {
                // Camera is not available (in use or does not exist)
                Log.d("msg", "Camera is not available: " + e);
            }
        }

        return c;
    }

    /** Create a File for saving an image or video */
    private static Uri getOutputMediaFileUri(int type){
        // Uri.fromFile receives whatever getOutputMediaFile returns, including null.
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Whirlii");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            // Returns null only when the directory is missing and can't be created. Both callers
            // check for null.
            if (! mediaStorageDir.mkdirs()){
                Log.d("Whirlii", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        // Images get IMG_ with .jpg and videos VID_ with .mp4; any other type returns null.
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        }

        return mediaFile;
    }

    // Load recent gallery image for gallery button
    /*
     * creates the loader
     */
    public void beginLoadLibraryImageProcedure(){

        // loader id 0
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
        Log.d("msg", "onCreateLoader");

        // define columns
        String[] columns = new String[] {MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.ORIENTATION };
        // No selection, so every external image is returned, newest first by modification time;
        // onLoadFinished reads only the first row.
        return new CursorLoader(this,  MediaStore.Images.Media.EXTERNAL_CONTENT_URI,columns, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d("msg","onLoadFinished " + cursor.getCount());
        // With an empty store the button keeps its default background.
        if(cursor.getCount() > 0) {
            // path is in our cursor, lets get it
            int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int orientationIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
            // data heavy operation on background thread
            cursor.moveToFirst();

            // Read but not used; the thumbnail is decoded from the file alone.
            int orientation = cursor.getInt(orientationIndex);

            final String filename = cursor.getString(dataColumnIndex);

            Button galleryButton = (Button) findViewById(R.id.unif_cam_gallery_button);

            // The task holds the button weakly and aims for a 100 by 100 preview.
            CustomBitmapWorkerTask bitmapLoader = new CustomBitmapWorkerTask(galleryButton, 100, 100);

            // Runs on the shared thread pool, so the decode can run beside other async tasks
            // rather than waiting its turn in the serial queue.
            bitmapLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename);

        }
    }
    /*
     * recommended to get rid of any references on bitmaps in the cursor
     *
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    // Rebuilds the uri from its authority and query, keeping all but the last n path segments
    public static Uri getUriWithoutLastNPathParts(Uri uri, int n) {
        // n is how many trailing segments are dropped; n larger than the segment count gives a
        // negative array size and throws.
        List<String> pathSegments = uri.getPathSegments();
        String[] newSegments = new String[pathSegments.size() - n];

        Uri.Builder builder = new Uri.Builder();
        // Only the authority, path and query are copied from the source uri.
        builder.encodedAuthority(uri.getAuthority());

        builder.encodedPath(uri.getPath());
        builder.encodedQuery(uri.getQuery());

        // Copies the first size - n segments in order. For example, /a/b/c with n = 1 keeps a and
        // b.
        for (int i = 0; i < newSegments.length; i++) {
            newSegments[i] = pathSegments.get(i);
        }

        // Replaces the path set above, so the joined kept segments are the final path.
        builder.encodedPath(TextUtils.join("/", newSegments));
        return builder.build();
    }

    /**
     * Decodes an image file off the UI thread and puts it on a button as its background.
     */
    public class CustomBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * A weak reference, so a task still running doesn't keep the button, and the activity with
         * it, from being collected.
         */
        private final WeakReference<Button> buttonReference;
        private int imageWidth;
        private int imageHeight;

        public CustomBitmapWorkerTask(Button button, int _imageWidth, int _imageHeight) {
            // Use a WeakReference to ensure the button can be garbage collected
            buttonReference = new WeakReference<Button>(button);
            imageWidth = _imageWidth;
            imageHeight = _imageHeight;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            System.out.println("Load bitmap in background ==> doInBackground::start ["+params[0]+"]");
            String imagefilename = params[0];
            int maxRes;
            maxRes = imageWidth;
            // The larger of the two sizes; 100 by 100 gives 100.
            if(imageHeight > imageWidth) maxRes = imageHeight;

            // Receives the path and the larger size; its result, null included, goes on to
            // onPostExecute.
            Bitmap previewImage = BitmapUtils.decodeFileWithoutForcingSquare(imagefilename, maxRes);

            System.out.println("doInBackground::end");
            return previewImage;
        }

        // Once complete, see if button is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            System.out.println("BitmapWorkerTask::onPostExecute");
            // Skips null bitmaps, and below skips a button that has already been collected.
            if (buttonReference != null && bitmap != null) {
                final Button button = buttonReference.get();
                if (button != null) {
                    button.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            }
        }

    }
}
