/*
 * Robolectric tests of the camera screen that the intro screen's create button opens. Three
 * shadows make Robolectric act like a phone: the camera delivers a JPEG and can be marked busy,
 * the recorder can fail on start, and BitmapFactory returns null for missing resources.
 * setUpDevice clears the shadows' flags and registers a back camera, a camcorder profile and a red
 * JPEG before each test. In the tests, a shot or recording goes to the confirm screen, and gallery
 * picks go to the gallery, both through activity results. A confirmed result goes on to the naming
 * screen, and TestAlbums.submit makes it an uploaded album. Failure cases check that the screen
 * keeps working afterwards.
 */
package com.teldarel.socialsphere.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TestAlbums;
import com.teldarel.socialsphere.TestMedia;
import com.teldarel.socialsphere.TestSupport;
import com.teldarel.socialsphere.Tile;
import com.teldarel.socialsphere.db.TileType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * These shadows replace Camera, BitmapFactory and MediaRecorder behaviour for every test in the
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UnifiedCameraActivityTest.DeviceCamera.class, UnifiedCameraActivityTest.DeviceBitmapFactory.class,
        UnifiedCameraActivityTest.DeviceRecorder.class})
public class UnifiedCameraActivityTest
{
    /** Robolectric's camera hands an empty picture to the callback; the device's camera hands a JPEG. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera
    {
        /**
         * Static, so every Camera instance hands out the same bytes; setUpDevice sets it before
         * each test.
         */
        static byte[] jpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback)
        {
            // Only the JPEG callback is invoked; the shutter and raw callbacks are never called.
            jpegCallback.onPictureTaken(jpeg, null);
        }

        /** Another app may hold a camera. */
        static boolean busy;

        @Implementation
        protected static Camera open(int cameraId)
        {
            // Throwing from open gives the activity the same failure a held camera does, and the
            // test expects a toast as a result.
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(cameraId);
        }
    }

    /** The device's recorder may fail to start, with a RuntimeException. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder
    {
        /**
         * Static and read on each start(); a test sets it to make the next recording attempt fail.
         */
        static boolean fails;

        @Implementation
        protected void start()
        {
            // Fails before the shadow records a state change, so the recorder never reaches the
            // recording state.
            if (fails) throw new RuntimeException("start failed");
            super.start();
        }
    }

    /**
     * The gallery decodes its placeholder from an id that is no drawable: the phone's BitmapFactory
     * answers null for a resource it can't open, Robolectric's throws.
     */
    @Implements(BitmapFactory.class)
    public static class DeviceBitmapFactory extends ShadowBitmapFactory
    {
        @Implementation
        protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options)
        {
            try {
                // Only NotFoundException is turned into null; any other failure still propagates.
                return ShadowBitmapFactory.decodeResource(res, id, options);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
    }

    @Before
    public void setUpDevice()
    {
        // Cleared before each test so that a flag one test sets does not apply to the next.
        DeviceCamera.busy = false;
        DeviceRecorder.fails = false;
        // the phone's back camera, its sensor mounted a quarter turn, and its camcorder profile
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registered as camera 0, the id that open() receives for the back camera.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                8000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 1));
        // A 320x240 red picture, compressed at quality 90, becomes the bytes every takePicture
        // delivers.
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        DeviceCamera.jpeg = out.toByteArray();
    }

    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    /** The camera as "create album" on the intro screen opens it. */
    private UnifiedCameraActivity openNewAlbumCamera()
    {
        // setup() runs the full lifecycle up to visible, so the buttons can be tapped right away.
        return newAlbumCamera().setup().get();
    }

    private static ActivityController<UnifiedCameraActivity> newAlbumCamera()
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Launched with the launcher intent, as a first start from the home screen would be.
        InitialActivity intro = Robolectric.buildActivity(InitialActivity.class, launch).setup().get();
        intro.findViewById(R.id.create_button).performClick();
        // Returns an unstarted controller, so a test can drive pause and resume itself.
        return Robolectric.buildActivity(UnifiedCameraActivity.class, shadowOf(intro).getNextStartedActivity());
    }

    private static ShadowMediaRecorder recorderOf(UnifiedCameraActivity camera)
    {
        // Reads the private recorder field, which is null whenever no recorder is held.
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(camera, "mMediaRecorder"));
    }

    /** The screen the camera started for a result (the confirm screen or the gallery). */
    private static ShadowActivity.IntentForResult startedForResult(UnifiedCameraActivity camera)
    {
        // A start for a result is also recorded among the plain starts; popping it there keeps a
        // later getNextStartedActivity from returning it in place of the naming screen.
        shadowOf(camera).getNextStartedActivity();
        return shadowOf(camera).getNextStartedActivityForResult();
    }

    /** Opens the confirm screen the camera started, taps one of its buttons and hands its answer back. */
    private static void answerConfirm(UnifiedCameraActivity camera, ShadowActivity.IntentForResult request, boolean use)
    {
        UnifiedCameraConfirmActivity confirm = Robolectric.buildActivity(UnifiedCameraConfirmActivity.class, request.intent).setup().get();
        if (use) {
            // Confirm keeps the capture; the first child of the bottom bar, on the else branch,
            // discards it.
            confirm.findViewById(R.id.unif_cam_confirm_button).performClick();
        } else {
            ((ViewGroup) confirm.findViewById(R.id.unif_cam_confirm_bottom)).getChildAt(0).performClick();
        }
        assertTrue(confirm.isFinishing());
        // Passes the confirm screen's own result code and intent back to the camera, so the camera
        // acts on what that screen actually returned.
        shadowOf(camera).receiveResult(request.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
    }

    @Test
    public void photoTakenAndConfirmedBecomesNewAlbum() throws Exception
    {
        ParseUser.getCurrentUser().save();
        UnifiedCameraActivity camera = openNewAlbumCamera();

        // the preview shows what the camera sees once its surface exists
        UnifiedCameraPreview preview = (UnifiedCameraPreview) ((FrameLayout) camera.findViewById(R.id.unif_cam_camera_preview)).getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric creates no real surface, so each registered callback is told that one now
        // exists, which is the point where the preview starts.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ShadowCamera device = shadowOf((Camera) ReflectionHelpers.getField(camera, "mCamera"));
        assertTrue(device.isPreviewing());
        assertEquals(holder, device.getPreviewDisplay());

        // a shot sent back from the confirm screen is deleted
        camera.findViewById(R.id.unif_cam_shot_button).performClick();
        ShadowActivity.IntentForResult request = startedForResult(camera);
        assertEquals(UnifiedCameraConfirmActivity.class.getName(), request.intent.getComponent().getClassName());
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(request.intent.getBooleanExtra("isVideo", true));
        File shot = new File(request.intent.getStringExtra("filename"));
        // written upright: the sensor's quarter turn is taken out of the 320x240 picture
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shot.getAbsolutePath(), size);
        // The sensor's 90 degree turn swaps the 320x240 picture to 240 wide and 320 high when
        // written.
        assertEquals(240, size.outWidth);
        assertEquals(320, size.outHeight);
        answerConfirm(camera, request, false);
        // Rejecting the shot deletes its file, and no naming screen is started.
        assertFalse(shot.exists());
        assertNull(shadowOf(camera).getNextStartedActivity());

        // a confirmed shot goes to the naming screen, then becomes the album in the 3D view
        camera.findViewById(R.id.unif_cam_shot_button).performClick();
        request = startedForResult(camera);
        answerConfirm(camera, request, true);
        Intent naming = shadowOf(camera).getNextStartedActivity();
        assertEquals(ActivityNewAlbum.class.getName(), naming.getComponent().getClassName());
        // Pictures go to the naming screen by their path; the video test instead reads the
        // MediaStore id.
        assertEquals(request.intent.getStringExtra("filename"), naming.getStringArrayListExtra("SelectedImagesPaths").get(0));
        assertEquals(TileType.TILE_TYPE_PICTURE.getValue(), (int) naming.getIntegerArrayListExtra("SelectedTypes").get(0));

        String name = TestSupport.unique("Shot");
        TestAlbums.submit(naming, name);
        final Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
        assertEquals(name, sphere.getName());
        assertEquals(1, sphere.getNumOfTiles());
        // Passes only once the album's first sync to the server completes.
        TestSupport.idleUntil("the album's upload", sphere::isInitialSyncDone);
    }

    @Test
    public void videoRecordedAndConfirmedBecomesAlbumWithItsVideoOnS3() throws Exception
    {
        ParseUser.getCurrentUser().save();
        UnifiedCameraActivity camera = openNewAlbumCamera();
        // Switches the screen from photo to video before the first tap.
        camera.findViewById(R.id.unif_cam_switch_mode).performClick();

        // the first tap records, the second stops; meanwhile the device writes the recording
        camera.findViewById(R.id.unif_cam_shot_button).performClick();
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(camera, "mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        File video = new File(recorder.getOutputPath());
        // The test itself writes the bytes to the recorder's output path, and registers metadata
        // saying the file has video and lasts 5000 ms.
        byte[] recorded = "a five-second clip, as the device's recorder leaves it".getBytes("UTF-8");
        Files.write(video.toPath(), recorded);
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        camera.findViewById(R.id.unif_cam_shot_button).performClick();
        ShadowActivity.IntentForResult request = startedForResult(camera);
        assertTrue(request.intent.getBooleanExtra("isVideo", false));
        assertEquals(video.getAbsolutePath(), request.intent.getStringExtra("filename"));

        // the app asked the media scanner to index the video; the scanner does, and the phone has its thumbnail
        Intent scanRequest = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scanRequest.getAction());
        int videoId = TestMedia.scan(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(scanRequest.getData().getPath()), null);
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // Every thumbnail request now returns this 320x180 blue frame.
        ShadowMediaStore.setStubBitmapForThumbnails(frame);

        answerConfirm(camera, request, true);
        Intent naming = shadowOf(camera).getNextStartedActivity();
        // A video reaches the naming screen by its MediaStore id, the one returned at 656.
        assertEquals(videoId, (int) naming.getIntegerArrayListExtra("SelectedImagesIds").get(0));
        assertEquals(TileType.TILE_TYPE_VIDEO.getValue(), (int) naming.getIntegerArrayListExtra("SelectedTypes").get(0));

        TestAlbums.submit(naming, TestSupport.unique("Clip"));
        final Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
        TestSupport.idleUntil("the album's upload", sphere::isInitialSyncDone);
        Tile tile = sphere.getTiles().get(0);
        assertEquals(TileType.TILE_TYPE_VIDEO, tile.getType());
        // The expected S3 key combines the tile's objectId with tile index 0 and the .mp4
        // extension.
        String key = "sphere_" + tile.getObjectId() + "_tile_0.mp4";
        ParseObject remoteTile = ParseQuery.getQuery("TileEntity_test").get(tile.getObjectId());
        assertEquals(key, remoteTile.getString("attachedFilename"));
        assertEquals(TileType.TILE_TYPE_VIDEO.getValue(), remoteTile.getInt("type"));

        // a video within the length limit is sent as it was recorded
        TestSupport.idleUntil("the video on S3", () -> Arrays.equals(recorded, TestMedia.s3Object(key)));
    }

    @Test
    public void shotsWorkAgainAfterAFailedOne() throws Exception
    {
        ParseUser.getCurrentUser().save();
        UnifiedCameraActivity camera = openNewAlbumCamera();
        View shot = camera.findViewById(R.id.unif_cam_shot_button);
        View mode = camera.findViewById(R.id.unif_cam_switch_mode);
        // Drops the starts recorded so far, so the null checks below see only starts caused by
        // these taps.
        shadowOf(camera).clearNextStartedActivities();

        // the album's folder can't be made (a link to itself is in the way): no picture, no video
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Whirlii");
        // A symbolic link named Whirlii that points to itself occupies the folder's path, so the
        // folder cannot be created.
        Files.createSymbolicLink(folder.toPath(), folder.toPath().getFileName());
        shot.performClick();
        // Without the folder, the shot starts no confirm screen.
        assertNull(shadowOf(camera).getNextStartedActivityForResult());
        mode.performClick();
        shot.performClick();
        assertEquals("Unable to setup video recording", ShadowToast.getTextOfLatestToast());
        // After the failed setup, no recorder is kept.
        assertNull(ReflectionHelpers.getField(camera, "mMediaRecorder"));

        // a recorder that won't start is let go
        Files.delete(folder.toPath());
        // The folder can now be created, so only the recorder's start fails this time.
        DeviceRecorder.fails = true;
        shot.performClick();
        // A recorder whose start throws is dropped, not kept half set up.
        assertNull(ReflectionHelpers.getField(camera, "mMediaRecorder"));

        DeviceRecorder.fails = false;
        shot.performClick();
        // The next tap records normally, which shows that neither failure left the screen stuck.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorderOf(camera).getState());
        shot.performClick();
        assertTrue(startedForResult(camera).intent.getBooleanExtra("isVideo", false));
        mode.performClick();
        shot.performClick();
        // Switching back to photo mode, a shot reaches the confirm screen as a picture.
        assertFalse(startedForResult(camera).intent.getBooleanExtra("isVideo", true));

        // the front camera is held elsewhere: the screen stays, and a shot does nothing
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera is registered as id 1, so toggling has a camera to switch to; the busy
        // flag makes opening it throw.
        ShadowCamera.addCameraInfo(1, front);
        DeviceCamera.busy = true;
        // Called directly with a null view, as the toggle's click handler would be.
        camera.toggleCameraTapped(null);
        assertEquals("Can't open camera", ShadowToast.getTextOfLatestToast());
        shot.performClick();
        // With no camera held, a shot starts nothing and the screen stays open.
        assertNull(shadowOf(camera).getNextStartedActivityForResult());
    }

    @Test
    public void leavingWhileRecordingStopsTheRecording() throws Exception
    {
        ParseUser.getCurrentUser().save();
        ActivityController<UnifiedCameraActivity> controller = newAlbumCamera().setup();
        UnifiedCameraActivity camera = controller.get();
        camera.findViewById(R.id.unif_cam_switch_mode).performClick();
        camera.findViewById(R.id.unif_cam_shot_button).performClick();
        ShadowMediaRecorder recorder = recorderOf(camera);
        // Pausing while recording releases the recorder, and the confirm screen is still started
        // for the clip that was recorded.
        controller.pause();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(startedForResult(camera).intent.getBooleanExtra("isVideo", false));

        // back on the screen, a new recording starts
        controller.resume();
        // After resume, a tap gets a fresh recorder, since the old one was released.
        camera.findViewById(R.id.unif_cam_shot_button).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorderOf(camera).getState());
    }

    @Test
    public void picturesPickedFromGalleryBecomeNewAlbum() throws Exception
    {
        ParseUser.getCurrentUser().save();
        ArrayList<String> pictures = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Three pictures with hues 0, 100 and 200. DATE_MODIFIED of 1000 plus i makes picture
            // 2 the newest.
            pictures.add(TestAlbums.writePicture("gallery_" + i, Color.HSVToColor(new float[] {i * 100, 1, 1})));
            ContentValues columns = new ContentValues();
            columns.put(MediaStore.Images.Media.ORIENTATION, 0);
            columns.put(MediaStore.Images.Media.DATE_MODIFIED, 1000 + i);
            ids.add(TestMedia.scan(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(pictures.get(i)), columns));
        }
        // Every grid thumbnail decodes to this blank 96x96 bitmap.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        UnifiedCameraActivity camera = openNewAlbumCamera();
        camera.findViewById(R.id.unif_cam_gallery_button).performClick();
        ShadowActivity.IntentForResult request = startedForResult(camera);
        assertEquals(ImageGalleryActivity.class.getName(), request.intent.getComponent().getClassName());

        final ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, request.intent).setup().get();
        final GridView grid = gallery.findViewById(R.id.PhoneImageGrid);
        // Waits for the gallery's asynchronous load of the three indexed pictures.
        TestSupport.idleUntil("the gallery's pictures", () -> grid.getAdapter().getCount() == 3);

        // done with nothing picked is refused
        shadowOf(gallery).clickMenuItem(R.id.action_imagegallery_done);
        assertEquals("Please select at least one image", ShadowToast.getTextOfLatestToast());
        assertFalse(gallery.isFinishing());

        // the newest picture comes first; a second tap on a picture unpicks it
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // Newest first, so positions 0, 1 and 2 hold pictures 2, 1 and 0. Tapping 0, 1 and 2, then
        // 1 again, unpicks picture 1 and leaves pictures 2 and 0 in tap order.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        shadowOf(gallery).clickMenuItem(R.id.action_imagegallery_done);
        assertTrue(gallery.isFinishing());
        Intent picked = shadowOf(gallery).getResultIntent();
        assertEquals(Arrays.asList(pictures.get(2), pictures.get(0)), picked.getStringArrayListExtra("SelectedImagesPaths"));
        assertEquals(Arrays.asList(ids.get(2), ids.get(0)), picked.getIntegerArrayListExtra("SelectedImagesIds"));

        // Replays the gallery's answer to the camera as an OK result.
        shadowOf(camera).receiveResult(request.intent, Activity.RESULT_OK, picked);
        Intent naming = shadowOf(camera).getNextStartedActivity();
        assertEquals(ActivityNewAlbum.class.getName(), naming.getComponent().getClassName());
        assertEquals(Arrays.asList(TileType.TILE_TYPE_PICTURE.getValue(), TileType.TILE_TYPE_PICTURE.getValue()),
                naming.getIntegerArrayListExtra("SelectedTypes"));

        TestAlbums.submit(naming, TestSupport.unique("Picked"));
        final Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
        // Two tiles: the two pictures left picked.
        assertEquals(2, sphere.getNumOfTiles());
        TestSupport.idleUntil("the album's upload", sphere::isInitialSyncDone);
    }
}
