/*
 * Drives the 3D album screen under Robolectric, reading atlas page JPEGs back from the files
 * directory and comparing slot colours with a tolerance. Helpers build synthetic MotionEvents for
 * drags, two-finger twists and taps, turn the renderer's quaternion into a 16-float matrix, and
 * query the Parse backend for an album's tiles. Most tests create an uploaded album through
 * TestAlbums, open it, and then exercise touch and lock handling, the server poll, adding pictures
 * and videos, and song playback, waiting with TestSupport.idleUntil for state that arrives
 * asynchronously. Two shorter tests cover opening with no album and the atlas limits of
 * TextureMap.
 */
package com.teldarel.socialsphere.opengl3d;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
import com.teldarel.socialsphere.TestSupport.OtherUser;
import com.teldarel.socialsphere.Tile;
import com.teldarel.socialsphere.TutorialActivity;
import com.teldarel.socialsphere.activities.NewSphereFullscreenPhotoViewActivity;
import com.teldarel.socialsphere.activities.UnifiedCameraActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 3D view. Native graphics, so that the atlas pages hold real pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SphereViewOpenglES20ActivityTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    private static File filesDir()
    {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** The colour of the atlas page's slot for this tile index. */
    private static int atlasColor(Sphere sphere, int index)
    {
        // Page 1 of the album's atlas, named with the sphere's storage prefix.
        Bitmap page = BitmapFactory.decodeFile(new File(filesDir(), sphere.getStoragePrefix() + "atlaspage_1.jpg").getPath());
        // Slots are 256 px squares, four to a row, sampled at their centre: index 5 gives x =
        // 1*256+128 = 384 and y = 1*256+128 = 384. A missing or undecodable page gives 0, which
        // fails the near checks, so callers polling with idleUntil keep waiting.
        return page == null ? 0 : page.getPixel(index % 4 * 256 + 128, index / 4 * 256 + 128);
    }

    private static boolean near(int expected, int actual)
    {
        // Each of red, green and blue must differ by less than 24 to count as the same colour,
        // which leaves room for JPEG loss; alpha is ignored.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24 && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    /** The colour TestAlbums gives to the album's picture of this index. */
    private static int pictureColor(int index)
    {
        // Hues step 40 degrees per index and wrap at 360, at full saturation and value: index 0 is
        // red, index 3 is 120 degrees, green, and index 9 wraps back to red.
        return Color.HSVToColor(new float[] {index * 40 % 360, 1, 1});
    }

    private static float[] rotation(SphereGL20Renderer renderer)
    {
        // A new array on every call, so a matrix saved earlier is not overwritten by a later read.
        float[] m = new float[16];
        renderer.quat.toRotationMatrix(m);
        return m;
    }

    /** The turn was about one of the sphere's own axes (0 x, 1 y, 2 z): that axis stays put. */
    private static void assertTurnedAbout(int axis, float[] before, float[] after)
    {
        // Some change is required, so a gesture that did nothing fails instead of passing
        // trivially.
        assertFalse(Arrays.equals(before, after));
        // Compares the entries at row*4+axis for rows 0 to 2, each to within 1e-4: for axis 1
        // these are entries 1, 5 and 9.
        for (int row = 0; row < 3; row++) {
            assertEquals(before[row * 4 + axis], after[row * 4 + axis], 1e-4f);
        }
    }

    private static MotionEvent event(int action, float[]... fingers)
    {
        // Each finger is one {x, y} pair; its pointer id is its position in the list, so twist can
        // name the second finger as pointer 1.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[i][0];
            coords[i].y = fingers[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta and button state are 0, x and y precision 1,
        // and device id, edge flags, source and flags 0.
        return MotionEvent.obtain(now, now, action, fingers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void gesture(View view, MotionEvent... events)
    {
        for (MotionEvent e : events) {
            // Dispatched synchronously and in order; whether the view consumed each event is not
            // checked here.
            view.dispatchTouchEvent(e);
        }
        // a pause between gestures, so that two taps are not a double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void drag(View view, float x1, float y1, float x2, float y2)
    {
        // The halfway MOVE gives the view two steps of motion instead of one jump.
        gesture(view, event(MotionEvent.ACTION_DOWN, new float[] {x1, y1}),
                event(MotionEvent.ACTION_MOVE, new float[] {(x1 + x2) / 2, (y1 + y2) / 2}),
                event(MotionEvent.ACTION_MOVE, new float[] {x2, y2}), event(MotionEvent.ACTION_UP, new float[] {x2, y2}));
    }

    /** Two fingers side by side, the right one moving up. */
    private static void twist(View view, float x, float y)
    {
        float[] left = {x - 50, y};
        // Puts pointer index 1 into the action's index bits, so the POINTER_DOWN and POINTER_UP
        // below are for the right-hand finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Only the right finger moves, 50 px up, while the left one stays at x - 50 throughout.
        gesture(view, event(MotionEvent.ACTION_DOWN, left),
                event(MotionEvent.ACTION_POINTER_DOWN | second, left, new float[] {x + 50, y}),
                event(MotionEvent.ACTION_MOVE, left, new float[] {x + 50, y - 50}),
                event(MotionEvent.ACTION_POINTER_UP | second, left, new float[] {x + 50, y - 50}),
                event(MotionEvent.ACTION_UP, left));
    }

    private static void tap(View view, float x, float y)
    {
        // Down and up at the same point with no move between them.
        gesture(view, event(MotionEvent.ACTION_DOWN, new float[] {x, y}), event(MotionEvent.ACTION_UP, new float[] {x, y}));
    }

    /** The album's tile of this index on the server, if it is in the album's tiles. */
    private static ParseObject tileOnServer(Sphere sphere, int index) throws Exception
    {
        // Fetches the album row with its tiles included and scans them for the index field.
        for (Object tile : ParseQuery.getQuery("SphereEntity_test").include("tiles").get(sphere.getObjectId()).getList("tiles")) {
            if (((ParseObject) tile).getInt("index") == index) {
                return (ParseObject) tile;
            }
        }
        // Null when no tile has the index, which callers polling with idleUntil read as not there
        // yet.
        return null;
    }

    private static JSONObject addUnique(JSONObject object) throws Exception
    {
        // Wraps one object in a Parse AddUnique operation, which appends it to an array field only
        // when the array does not already hold it.
        return new JSONObject().put("__op", "AddUnique").put("objects", new JSONArray().put(object));
    }

    @Test
    public void atlasComesFromTheTilesAndTouchTurnsLocksAndOpensATile() throws Exception
    {
        // the new album's atlas page: each tile's picture in its slot
        Sphere album = TestAlbums.createUploaded(TestSupport.unique("Dunes"), 3);
        TestSupport.idleUntil("the atlas", () -> near(pictureColor(0), atlasColor(album, 0))
                && near(pictureColor(1), atlasColor(album, 1)) && near(pictureColor(2), atlasColor(album, 2)));

        SphereViewOpenglES20Activity view = TestAlbums.open(album).get();
        SphereGLSurfaceView gl = view.findViewById(R.id.sphere_view_glsurfaceview);
        SphereGL20Renderer renderer = gl.getRenderer();
        // no GL here: the size the GL thread reports once the surface exists; and the logic
        // thread's idle spin stopped, so that only touch turns the sphere
        renderer.onSurfaceChanged(null, gl.getWidth(), gl.getHeight());
        gl.clear();
        float x = gl.getWidth() / 2f;
        float y = gl.getHeight() / 2f;
        // The pose before any touch, kept to check later that switching to 2D returns to it.
        float[] start = rotation(renderer);

        // a drag sideways turns the sphere about its own vertical axis, a drag down about the
        // horizontal one, a twist and a drag along the ring around it about the axis facing me
        float[] before = rotation(renderer);
        drag(gl, x, y, x + 40, y);
        // Java reads the first argument before the assignment in the third runs, so each check
        // compares the pose left by the previous gesture with the new one.
        assertTurnedAbout(1, before, before = rotation(renderer));
        drag(gl, x, y, x, y + 40);
        assertTurnedAbout(0, before, before = rotation(renderer));
        twist(gl, x, y);
        assertTurnedAbout(2, before, before = rotation(renderer));
        // A point below the centre by 0.45 of the view's width: for a width of 400 that is 180 px
        // below it.
        float ring = y + 0.45f * gl.getWidth();
        drag(gl, x, ring, x + 40, ring);
        assertTurnedAbout(2, before, before = rotation(renderer));

        // 2D: back to the first pose; only sideways drags turn it
        Button lock = view.findViewById(R.id.lock_button);
        // Switching to 2D must reset the rotation to start, checked to within 1e-6.
        lock.performClick();
        assertEquals("2D", lock.getText().toString());
        assertArrayEquals(start, before = rotation(renderer), 1e-6f);
        // A vertical drag, a twist and a drag along the ring, each of which turned the sphere in
        // 3D, must all leave the 2D pose unchanged.
        drag(gl, x, y, x, y + 40);
        twist(gl, x, y);
        drag(gl, x, ring, x, ring + 20);
        assertArrayEquals(before, rotation(renderer), 1e-6f);
        drag(gl, x, y, x + 40, y);
        assertTurnedAbout(1, before, rotation(renderer));
        // A second click switches back to 3D, so the steps below start unlocked.
        lock.performClick();
        assertEquals("3D", lock.getText().toString());

        // with the side menu open the sphere keeps still
        TestSupport.viewWithText(view, "Menu").performClick();
        before = rotation(renderer);
        // While the menu is open the view declines the down event itself, not just the motion that
        // follows.
        assertFalse(gl.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new float[] {x, y})));
        drag(gl, x, y, x + 40, y);
        // Zero tolerance: not even rounding drift is allowed while the menu is open.
        assertArrayEquals(before, rotation(renderer), 0f);
        // Closes the menu at once, so the taps below reach the sphere instead of being declined.
        view.getMenu().hideImmediately();

        // a tap where the picking render found no tile opens nothing; on tile 1 it opens it
        tap(gl, x, y);
        assertNull(shadowOf(view).getNextStartedActivity());
        // Sets the picked index by hand; the next tap at the same point must then open tile 1.
        renderer.previewPhotoIndex = 1;
        tap(gl, x, y);
        Intent next = shadowOf(view).getNextStartedActivity();
        assertEquals(NewSphereFullscreenPhotoViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("selectedImageIndex", -1));
        // Building the fullscreen activity from the started intent checks that the index reaches
        // its pager, not only that it is in the extra.
        NewSphereFullscreenPhotoViewActivity fullscreen = Robolectric.buildActivity(NewSphereFullscreenPhotoViewActivity.class, next).setup().get();
        assertEquals(1, ((ViewPager) fullscreen.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void pollBringsTilesLikesAndChatAddedElsewhere() throws Exception
    {
        Sphere album = TestAlbums.createUploaded(TestSupport.unique("Forest"), 2);
        SphereViewOpenglES20Activity view = TestAlbums.open(album).get();
        final Sphere shown = AppSingleton.getSingleton().getSphereDataObject();
        // Waits for both the remote and the social data, so that what Bo adds afterwards reaches
        // the screen through the poll and not through the first load.
        TestSupport.idleUntil("the album's server data", () -> shown.isRemoteDataLoaded() && shown.isSocialDataLoaded());
        // another member, on another phone: a new tile, a like of the first tile (and its
        // notification to me) and a chat message
        OtherUser bo = OtherUser.signUp("Bo", "Ray");
        bo.join(TestAlbums.shareCode(shown));
        JSONObject sphere = OtherUser.pointer("SphereEntity_test", shown.getObjectId());
        // Index 2 comes after the album's two tiles; the picture is a blue JPEG, so slot 2 of the
        // atlas can be checked for it below.
        String tile = bo.create("TileEntity_test", new JSONObject().put("index", 2).put("type", 1).put("ownerId", bo.objectId)
                .put("picture", bo.upload("picture.jpg", TestSupport.jpeg(Color.BLUE)))).getString("objectId");
        // The new tile joins the album's tiles array through AddUnique.
        bo.update("SphereEntity_test", shown.getObjectId(), new JSONObject().put("tiles", addUnique(OtherUser.pointer("TileEntity_test", tile))));
        String firstId = shown.getTileAtIndex(0).getObjectId();
        // Bo's pointer joins tile 0's tileLikes.
        bo.update("TileEntity_test", firstId, new JSONObject().put("tileLikes", addUnique(bo.me())));
        bo.create("Notification", new JSONObject().put("userFrom", bo.me()).put("userTo", OtherUser.pointer("_User", ParseUser.getCurrentUser().getObjectId()))
                .put("sphere_id", shown.getObjectId()).put("tileId", firstId).put("type", 5));
        bo.create("ChatMsg", new JSONObject().put("text", "Lovely").put("sender", bo.me()).put("sphere", sphere));

        TextView badge = view.findViewById(R.id.sphere_view_chat_notification_text);
        // One poll must bring all three: the local DAO holds a third tile, likes for tile 0 are
        // cached, and the chat badge is visible.
        TestSupport.idleUntil("the 5 s poll", () -> AppSingleton.getSingleton().getTileDAO().getTilesOfSphere(shown).size() == 3
                && shown.getCachedLikesForTileAtIndex(0) != null && badge.isShown());
        // The new tile's picture is saved under the album's image path for index 2.
        assertTrue(new File(filesDir(), shown.getImagePathForIndex(2)).exists());
        assertTrue(near(Color.BLUE, atlasColor(shown, 2)));
        // Slot 0 still holds the first picture after the atlas is redrawn with tile 2.
        assertTrue(near(pictureColor(0), atlasColor(shown, 0)));
        // The liker's name is shown as first and last name joined by a space.
        assertEquals("Bo Ray", shown.getCachedLikesForTileAtIndex(0).get(0).getName());
        // One new chat message gives a badge of 1.
        assertEquals("1", badge.getText().toString());
        assertEquals("Lovely", shown.getCachedChatMessages().get(0).getString("text"));
    }

    @Test
    public void picturesAndVideosAddedFromTheViewsJoinTheAlbum() throws Exception
    {
        Sphere album = TestAlbums.createUploaded(TestSupport.unique("Coast"), 2);
        ActivityController<SphereViewOpenglES20Activity> controller = TestAlbums.open(album);
        SphereViewOpenglES20Activity view = controller.get();
        final Sphere shown = AppSingleton.getSingleton().getSphereDataObject();

        // The tab bar's add button must open the camera screen for a result, with isNewSphere
        // false because the album already exists.
        view.findViewById(R.id.sphere_view_tabbar_add).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(UnifiedCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertFalse(camera.intent.getBooleanExtra("isNewSphere", false));
        // the camera screen answers with a picture from the gallery, as UnifiedCameraActivity does
        Intent picture = new Intent()
                .putStringArrayListExtra("SelectedImagesPaths", new ArrayList<>(Collections.singletonList(TestAlbums.writePicture("added", Color.BLUE))))
                .putIntegerArrayListExtra("SelectedImagesIds", new ArrayList<>(Collections.singletonList(5)))
                .putIntegerArrayListExtra("SelectedOrientations", new ArrayList<>(Collections.singletonList(0)))
                .putExtra("isVideo", false);
        // Paused and stopped before the result and restarted and resumed after it, the order in
        // which a returning activity gives its result on a device.
        controller.pause().stop();
        shadowOf(view).receiveResult(camera.intent, Activity.RESULT_OK, picture);
        controller.restart().resume();

        // The added picture takes index 2, after the album's two tiles.
        TestSupport.idleUntil("the new tile on the server", () -> tileOnServer(shown, 2) != null);
        ParseObject added = tileOnServer(shown, 2);
        assertEquals(1, added.getInt("type"));
        assertTrue(added.getParseFile("picture") != null);
        // The local tile at index 2 must carry the server tile's object id.
        assertEquals(added.getObjectId(), shown.getTileAtIndex(2).getObjectId());
        TestSupport.idleUntil("the atlas with the new tile", () -> near(Color.BLUE, atlasColor(shown, 2)));
        // Exactly one Activity row of type 1 points at this album after the picture is added.
        assertEquals(1, ParseQuery.getQuery("Activity").whereEqualTo("sphere", ParseObject.createWithoutData("SphereEntity_test", shown.getObjectId()))
                .whereEqualTo("type", 1).count());

        // a video, from the fullscreen view of a tile; its first Add shows the tip first
        ActivityController<NewSphereFullscreenPhotoViewActivity> fullController = TestAlbums.openFullscreen(view, 0);
        NewSphereFullscreenPhotoViewActivity fullscreen = fullController.get();
        // The first Add opens TutorialActivity; answering it with RESULT_OK makes the fullscreen
        // screen go on to the camera.
        TestSupport.viewWithText(fullscreen, "Add").performClick();
        ShadowActivity.IntentForResult tip = shadowOf(fullscreen).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), tip.intent.getComponent().getClassName());
        shadowOf(fullscreen).receiveResult(tip.intent, Activity.RESULT_OK, null);
        camera = shadowOf(fullscreen).getNextStartedActivityForResult();
        assertEquals(UnifiedCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // the phone: the recorded video and the media store's thumbnail of it
        File video = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), TestSupport.unique("VID_") + ".mp4");
        // The file's bytes are its unique name, so the S3 check below matches this upload only.
        byte[] videoBytes = video.getName().getBytes();
        Files.write(video.toPath(), videoBytes);
        Bitmap thumbnail = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.GREEN);
        // Every thumbnail request is answered with this 96x96 green bitmap.
        ShadowMediaStore.setStubBitmapForThumbnails(thumbnail);
        Intent recorded = new Intent()
                .putStringArrayListExtra("SelectedImagesPaths", new ArrayList<>(Collections.singletonList(video.getPath())))
                .putIntegerArrayListExtra("SelectedImagesIds", new ArrayList<>(Collections.singletonList(12)))
                .putIntegerArrayListExtra("SelectedOrientations", new ArrayList<>(Collections.singletonList(0)))
                .putExtra("isVideo", true);
        fullController.pause().stop();
        shadowOf(fullscreen).receiveResult(camera.intent, Activity.RESULT_OK, recorded);
        fullController.restart().resume();

        // The video takes index 3, after the three tiles before it.
        TestSupport.idleUntil("the video tile on the server", () -> tileOnServer(shown, 3) != null);
        ParseObject videoTile = tileOnServer(shown, 3);
        // The video tile is type 3, where the picture tile above was type 1.
        assertEquals(3, videoTile.getInt("type"));
        assertTrue(videoTile.getParseFile("picture") != null);
        // its S3 name is its own, not that of every album's fourth tile
        assertEquals("sphere_" + videoTile.getObjectId() + "_tile_3.mp4", videoTile.getString("attachedFilename"));
        // Four tiles in the local DAO: the two created, the picture and the video.
        assertEquals(4, AppSingleton.getSingleton().getTileDAO().getTilesOfSphere(shown).size());
        // The video is sent as written, so S3 must hold exactly its bytes.
        TestSupport.idleUntil("the video on S3", () -> Arrays.equals(videoBytes, TestMedia.s3Object(videoTile.getString("attachedFilename"))));
    }

    @Test
    public void songIsPickedUploadedThenPlayedAndPaused() throws Exception
    {
        Sphere album = TestAlbums.createUploaded(TestSupport.unique("Tune"), 2);
        ActivityController<SphereViewOpenglES20Activity> controller = TestAlbums.open(album);
        SphereViewOpenglES20Activity view = controller.get();
        final Sphere shown = AppSingleton.getSingleton().getSphereDataObject();
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is recorded in order, so the list's last element is
        // the newest.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every data source reports a duration of 60000 ms and no prepare delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        View songButton = view.findViewById(R.id.sphere_view_song_button);
        assertTrue(songButton.isShown());
        songButton.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The picker must be ACTION_PICK on the external audio collection.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
        // the phone's media store has the song the person picks
        File song = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), TestSupport.unique("song") + ".mp3");
        byte[] songBytes = song.getName().getBytes();
        Files.write(song.toPath(), songBytes);
        // The media store id that scan returns is appended to the audio content URI to give the
        // Uri the picker returns.
        Uri picked = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                TestMedia.scan(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, null));
        String path = song.getAbsolutePath();
        controller.pause().stop();
        shadowOf(view).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        controller.restart().resume();

        // The song's remote name is built from the album's object id:
        // sphere_<objectId>_main_song.mp3.
        String remoteName = "sphere_" + shown.getObjectId() + "_main_song.mp3";
        TestSupport.idleUntil("the song on S3", () -> Arrays.equals(songBytes, TestMedia.s3Object(remoteName)));
        ParseObject remote = ParseQuery.getQuery("SphereEntity_test").get(shown.getObjectId());
        assertEquals(remoteName, remote.getString("remoteSongPath"));
        // The album row stores both the S3 name and the song's local path.
        assertEquals(path, remote.getString("localSongURL"));

        MediaPlayer local = players.get(players.size() - 1);
        TestSupport.idleUntil("the song playing", local::isPlaying);
        // The newest player must be reading the local file.
        assertEquals(path, ReflectionHelpers.getField(((ShadowMediaPlayer) Shadow.extract(local)).getDataSource(), "dataSource"));
        // Each click toggles playback: the first pauses, the second plays again.
        songButton.performClick();
        assertFalse(local.isPlaying());
        songButton.performClick();
        assertTrue(local.isPlaying());

        // with only the copy on S3 left, the song streams from there
        new File(path).delete();
        // A full pause, stop, restart and resume, after which the newest player must be the one
        // that streams.
        controller.pause().stop().restart().resume();
        MediaPlayer remotePlayer = players.get(players.size() - 1);
        TestSupport.idleUntil("the streamed song playing", remotePlayer::isPlaying);
        String source = ReflectionHelpers.getField(((ShadowMediaPlayer) Shadow.extract(remotePlayer)).getDataSource(), "dataSource");
        // The source must be a signed URL for remoteName on the S3 endpoint the tests use, with a
        // Signature query parameter.
        assertTrue(source, source.startsWith("http://127.0.0.1:4569/YOUR_AWS_BUCKET_NAME/" + remoteName + "?"));
        assertTrue(source, source.contains("Signature="));

        // under a dialog (a pause without a stop) the song plays on, once
        controller.pause().resume();
        // The always-true condition only lets idleUntil run the main looper's queued work.
        TestSupport.idleUntil("the main looper", () -> true);
        // Exactly one player may be STARTED, so resuming after the pause did not start a second
        // one beside the first.
        assertEquals(1, players.stream().filter(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED).count());
        // back from a photo opened on the info screen, the song button plays the song again
        controller.pause().stop();
        // Delivered straight to onActivityResult with request code 4 and tile index 0, between
        // stop and restart as a real result would be.
        view.onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("selectedImageIndex", 0));
        controller.restart().resume();
        // After that result, a click on the song button must make the newest player play.
        songButton.performClick();
        TestSupport.idleUntil("the song playing again", () -> players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void withoutAlbumDataTheViewStaysEmptyAndCloses()
    {
        // The test passes if the screen gets through its whole lifecycle, setup to destroy, with
        // no album set and without throwing.
        AppSingleton.getSingleton().setSphereDataObject(null);
        Robolectric.buildActivity(SphereViewOpenglES20Activity.class).setup().pause().stop().destroy();
    }

    @Test
    public void atlasOfNoTilesHasOnePageAndOfMoreThan64TilesHoldsTheFirst64()
    {
        Sphere sphere = new Sphere();
        sphere.setTiles(new ArrayList<>());
        List<Bitmap> atlasTiles = new ArrayList<>();
        // 65 tiles, each with one 8x8 bitmap, one more than the atlas holds.
        for (int i = 0; i < 65; i++) {
            sphere.getTiles().add(new Tile());
            atlasTiles.add(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }
        TextureMap tm = new TextureMap();
        tm.init(1024, 4);
        // An empty list of atlas tiles still gives one page.
        assertEquals(1, tm.buildFromAtlasTiles(new ArrayList<>(), sphere, RuntimeEnvironment.getApplication().getResources()).size());
        // 65 bitmaps give 4 pages, and totalImages stops at 64, so the 65th is left out; 64 over 4
        // pages is 16 per page.
        assertEquals(4, tm.buildFromAtlasTiles(atlasTiles, sphere, RuntimeEnvironment.getApplication().getResources()).size());
        assertEquals(64, tm.totalImages());
    }
}
