/*
 * Exercises the fullscreen photo screen: paging with the thumb strip, thumbnail recycling, video
 * tiles, the full-picture overlay, likes, vendor hearts, comments, delete and voice notes. Each
 * test starts with album(), which sets up the anonymous user, uploads an album to the test server
 * and, for an index of 0 or more, opens the screen on that tile; the uploaded album stays in the
 * sphere field for the helpers. Server effects are read back from TileEntity_test and
 * SphereEntity_test and polled with TestSupport.idleUntil, because saves run in the background.
 * Media is simulated: the test writes recording bytes itself and captures each ShadowMediaPlayer
 * through a create listener.
 */
package com.teldarel.socialsphere.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.CommentObject;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TestAlbums;
import com.teldarel.socialsphere.TestMedia;
import com.teldarel.socialsphere.TestSupport;
import com.teldarel.socialsphere.Tile;
import com.teldarel.socialsphere.TileAttachment;
import com.teldarel.socialsphere.TutorialActivity;
import com.teldarel.socialsphere.db.TileType;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewSphereFullscreenPhotoViewActivityTest
{
    /**
     * The album from the latest album() call; waitForPicture, likesCount and record read it, so
     * album() must run first in each test.
     */
    private Sphere sphere;


    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    @Test
    public void opensOnTheTappedTileAndPagesWithTheThumbStrip() throws Exception
    {
        // Three pictures, opened on tile 1.
        NewSphereFullscreenPhotoViewActivity activity = album(3, 1);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        TwoWayView thumbs = (TwoWayView) activity.findViewById(R.id.fulscreen_thumbs_list);

        // The pager starts on the tapped tile, while the strip lists every tile.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, thumbs.getCount());
        // The page picture loads asynchronously, so the test waits until tile 1's stored file is
        // shown.
        waitForPicture(page(activity, 1).findViewById(R.id.photoView), 1);

        // Paging moves both the activity's current index and the strip's selection.
        pager.setCurrentItem(2);
        assertEquals(2, activity.getCurrImageIndex());
        assertEquals(2, thumbs.getSelectedItemPosition());

        // Tapping the first thumb moves the pager back to page 0.
        thumbs.performItemClick(thumbs.getChildAt(0), 0, 0);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, thumbs.getSelectedItemPosition());

        // the side menu of this screen opens, and its items work
        activity.menuTapped(null);
        assertTrue(activity.findViewById(R.id.menu_parent).isShown());
        activity.findViewById(R.id.menu_alerts_button).performClick();
        // The alerts item closes the menu as it starts the notifications screen.
        assertFalse(activity.findViewById(R.id.menu_parent).isShown());
        assertEquals(NotificationsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recycledThumbShowsItsNewTileNotALateOldOne() throws Exception
    {
        // Two pictures, opened on tile 0.
        NewSphereFullscreenPhotoViewActivity activity = album(2, 0);
        List<Runnable> loads = new ArrayList<>();
        // Each AsyncTask's work is queued in loads instead of run, so the test chooses the order
        // the loads finish in: loads.get(0) is the row's load for tile 0, loads.get(1) its load
        // for tile 1.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ThumbsListAdapter adapter = new ThumbsListAdapter(activity);
        adapter.setSphere(sphere);
        adapter.setTilesFilenames(sphere.getPathsForAllPictures(activity.getFilesDir().toString(), 0));
        ViewGroup parent = (ViewGroup) activity.findViewById(R.id.fulscreen_thumbs_list);
        // The row is built for tile 0 and then recycled for tile 1 in the next call.
        View row = adapter.getView(0, null, parent);
        adapter.getView(1, row, parent);

        // the row's load for tile 1 ends before its earlier load for tile 0
        loads.get(1).run();
        idle();
        // The earlier load for tile 0 finishes last; the assertion below passes only if that late
        // result is not put on the row.
        loads.get(0).run();
        idle();
        Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumb_img_view)).getDrawable()).getBitmap();
        // The shadow bitmap's description names the file it was decoded from, so the presence of
        // tile 1's path shows which load reached the row.
        assertTrue(shadowOf(shown).getDescription(), shadowOf(shown).getDescription().contains(sphere.getImagePathForIndex(1)));
    }

    @Test
    public void videoTilePlaysItsLocalFileElseTheUploadedCopy() throws Exception
    {
        // With -1 nothing is opened yet, so the tile can be changed before the screen reads it.
        album(2, -1);
        // Robolectric has no MediaStore to give a video's thumbnail, so the first picture is made a
        // video tile the way ActivityNewAlbum.createWhirlii marks a picked video.
        File video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        // A few bytes are enough, because the shadow video view only records the path it is given.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24});
        Tile tile = sphere.getTileAtIndex(0);
        tile.setType(TileType.TILE_TYPE_VIDEO);
        tile.setLocalMediaURL(video.getPath());
        tile.setAttachedFilename("tile_0.mp4");
        // The change is saved locally so that the screen opened next reads the tile as a video.
        tile.saveLocal();
        NewSphereFullscreenPhotoViewActivity activity = TestAlbums.openFullscreen(0).get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        View page = page(activity, 0);
        assertTrue(page.findViewById(R.id.playButton).isShown());
        page.findViewById(R.id.playButton).performClick();
        VideoView videoView = (VideoView) page.findViewById(R.id.videoView);
        assertTrue(videoView.isShown());
        // While the local file exists, play uses that path.
        assertEquals(video.getPath(), shadowOf(videoView).getVideoPath());

        // paging away stops it
        pager.setCurrentItem(1);
        // Paging away hides the video and shows the photo view again.
        assertFalse(videoView.isShown());
        assertTrue(page.findViewById(R.id.photoView).isShown());

        // With the local file gone, the next play falls back to the uploaded copy.
        video.delete();
        pager.setCurrentItem(0);
        page.findViewById(R.id.playButton).performClick();
        String remote = shadowOf(videoView).getVideoPath();
        // The fallback is a signed URL for the attached filename, marked by its Signature query
        // parameter.
        assertTrue(remote, remote.contains("/YOUR_AWS_BUCKET_NAME/tile_0.mp4?") && remote.contains("Signature="));
    }

    @Test
    public void tapOnThePhotoOpensTheWholePictureWithCloseAndShare() throws Exception
    {
        NewSphereFullscreenPhotoViewActivity activity = album(2, 1);
        View photo = page(activity, 1).findViewById(R.id.photoView);

        // A tap on the pager's photo opens the full-picture overlay.
        photo.performClick();
        idle();
        ImageView full = (ImageView) activity.findViewById(R.id.frag_picture_full_imgview);
        assertTrue(full.isShown());
        // the whole 320x240 picture, not the square cut of the pager
        Bitmap bitmap = waitForPicture(full, 1);
        assertEquals(320, bitmap.getWidth());
        assertEquals(240, bitmap.getHeight());

        activity.findViewById(R.id.frag_picture_full_share_button).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(SharePictureActivity.class.getName(), share.getComponent().getClassName());
        // Share hands SharePictureActivity the index of the current tile in the
        // "selectedImageIndex" extra.
        assertEquals(1, share.getIntExtra("selectedImageIndex", -1));

        activity.findViewById(R.id.frag_picture_full_close_button).performClick();
        idle();
        // Close removes the overlay's view altogether, so findViewById returns null rather than a
        // hidden view.
        assertNull(activity.findViewById(R.id.frag_picture_full_imgview));

        // it opens again, and Back closes it before it leaves the screen
        photo.performClick();
        idle();
        assertNotNull(activity.findViewById(R.id.frag_picture_full_imgview));
        // With the overlay open, Back closes only the overlay and the activity is not finishing.
        activity.onBackPressed();
        idle();
        assertNull(activity.findViewById(R.id.frag_picture_full_imgview));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void likeIsStoredOnceForAPictureTile() throws Exception
    {
        NewSphereFullscreenPhotoViewActivity activity = album(2, 1);
        Tile tile = sphere.getTileAtIndex(1);

        // the first like shows its tutorial, which hands the like back on return
        TestSupport.button(activity, "Like").performClick();
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        shadowOf(activity).receiveResult(tutorial, Activity.RESULT_OK, null);

        // Polled, because the like is saved to the server in the background.
        TestSupport.idleUntil("the like on the server", () -> likers(tile).size() == 1);
        assertEquals(Arrays.asList(ParseUser.getCurrentUser().getObjectId()), likers(tile));
        TestSupport.idleUntil("the like count", () -> likesCount() == 1);
        // The likes line names the likers; the anonymous user is shown as "Anonymous User".
        assertEquals("Anonymous User", ((TextView) activity.findViewById(R.id.fulscreen_social_view_likes_txtview)).getText().toString());

        // a picture tile already liked ignores the tap: no unlike
        TestSupport.button(activity, "Like").performClick();
        idle();
        assertEquals(1, likers(tile).size());
        assertEquals(1, likesCount());
    }

    @Test
    public void vendorHeartLikesAndUnlikes() throws Exception
    {
        album(2, -1);
        // a vendor album as its download leaves it (album isVendor, tile with a vendor name)
        sphere.setVendorSphere(true);
        Tile tile = sphere.getTileAtIndex(0);
        tile.setVendorName(TestSupport.unique("Florist"));
        NewSphereFullscreenPhotoViewActivity activity = TestAlbums.openFullscreen(0).get();
        View heart = page(activity, 0).findViewById(R.id.vendorLikeButton);
        assertTrue(heart.isShown());
        // getCreatedFromResId gives the resource the background came from: the white heart means
        // not liked.
        assertEquals(R.drawable.hearth_white, shadowOf(heart.getBackground()).getCreatedFromResId());

        heart.performClick();
        // The heart changes on the tap itself, before the server has the like, which is polled for
        // next.
        assertEquals(R.drawable.hearth, shadowOf(heart.getBackground()).getCreatedFromResId());
        TestSupport.idleUntil("the like on the server", () -> likers(tile).size() == 1 && likesCount() == 1);

        // On a vendor tile a second tap unlikes, removing the liker and taking the album's count
        // back to 0.
        heart.performClick();
        assertEquals(R.drawable.hearth_white, shadowOf(heart.getBackground()).getCreatedFromResId());
        TestSupport.idleUntil("the unlike on the server", () -> likers(tile).isEmpty() && likesCount() == 0);
    }

    @Test
    public void commentIsStoredAndListedAndAnEmptyOneIsNot() throws Exception
    {
        NewSphereFullscreenPhotoViewActivity activity = album(2, 1);
        Tile tile = sphere.getTileAtIndex(1);

        // Opens the comment screen over the photo.
        TestSupport.button(activity, "Comment").performClick();
        idle();

        // a row recycled for a commenter with no picture drops the earlier commenter's picture
        HashMap<String, ParseFile> pictures = new HashMap<>();
        pictures.put("withPicture", new ParseFile("p.jpg", TestSupport.jpeg(Color.BLUE)));
        pictures.get("withPicture").save();
        AppSingleton.getSingleton().getSphereDataObject().setCachedProfilePictures(pictures);
        ListView list = (ListView) activity.findViewById(R.id.add_comment_listview);
        ArrayAdapter<CommentObject> rows = (ArrayAdapter<CommentObject>) list.getAdapter();
        rows.add(new CommentObject("withPicture", "Bea", "Blue", "Nice", new Date(), null));
        rows.add(new CommentObject("noPicture", "Cy", "Plain", "Too", new Date(), null));
        // A row is made for the commenter with a picture, then recycled for the one without.
        View row = rows.getView(0, null, list);
        rows.getView(1, row, list);
        // A fresh row for the first commenter shows that the blue picture does load, so the check
        // on the recycled row is not passing only because loading is slow.
        View again = rows.getView(0, null, list);
        TestSupport.idleUntil("the picture", () -> blue(again));
        assertFalse(blue(row));
        // The two seeded rows are cleared so they do not appear in the later checks.
        rows.clear();

        // Sending with no text does nothing, and the comment screen stays open.
        activity.findViewById(R.id.add_comment_send_button).performClick();
        idle();
        assertNotNull("empty: the comment screen stays", activity.findViewById(R.id.add_comment_text));

        String text = TestSupport.unique("Lovely light ");
        ((EditText) activity.findViewById(R.id.add_comment_text)).setText(text);
        activity.findViewById(R.id.add_comment_send_button).performClick();
        idle();
        // A sent comment closes the comment screen and appears under the photo at once.
        assertNull(activity.findViewById(R.id.add_comment_text));
        assertNotNull(TestSupport.shownViewWithText(activity.findViewById(R.id.fullscreen_social_view_comments_parent), text));

        TestSupport.idleUntil("the comment on the tile", () ->
                ParseQuery.getQuery("TileEntity_test").get(tile.getObjectId()).getList("tileComments") != null);
        // include pulls in the comment objects' fields, not only their pointers.
        ParseObject remote = ParseQuery.getQuery("TileEntity_test").include("tileComments").get(tile.getObjectId());
        List<ParseObject> comments = remote.getList("tileComments");
        assertEquals(1, comments.size());
        assertEquals(text, comments.get(0).getString("text"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), comments.get(0).getParseObject("user").getObjectId());
        // read by all, changed only by its writer
        assertTrue(comments.get(0).getACL().getPublicReadAccess());
        assertFalse(comments.get(0).getACL().getPublicWriteAccess());
        assertTrue(comments.get(0).getACL().getWriteAccess(ParseUser.getCurrentUser()));
    }

    @Test
    public void deleteAfterConfirmationTakesTheTileOutOfTheAlbum() throws Exception
    {
        NewSphereFullscreenPhotoViewActivity activity = album(3, 1);
        Tile tile = sphere.getTileAtIndex(1);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        // Cancelling the confirmation leaves all 3 tiles.
        TestSupport.button(activity, activity.getString(R.string.delete)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, sphere.getNumOfTiles());

        TestSupport.button(activity, activity.getString(R.string.delete)).performClick();
        // Confirming removes the tile from the album, the local store, the pager and the strip,
        // and the current index goes from 1 to 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, sphere.getNumOfTiles());
        assertFalse(sphere.getTiles().contains(tile));
        assertEquals(2, AppSingleton.getSingleton().getTileDAO().getTilesOfSphere(sphere).size());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((TwoWayView) activity.findViewById(R.id.fulscreen_thumbs_list)).getCount());
        assertEquals(0, activity.getCurrImageIndex());

        // Polled until the server's album has 2 tiles and a tilesDeleted list.
        TestSupport.idleUntil("the album without the tile", () -> {
            ParseObject remote = ParseQuery.getQuery("SphereEntity_test").get(sphere.getObjectId());
            return remote.getList("tiles").size() == 2 && remote.getList("tilesDeleted") != null;
        });
        ParseObject remote = ParseQuery.getQuery("SphereEntity_test").get(sphere.getObjectId());
        for (Object t : remote.getList("tiles")) {
            assertFalse(tile.getObjectId().equals(((ParseObject) t).getObjectId()));
        }
        // tilesDeleted holds exactly the removed tile's id.
        assertEquals(Arrays.asList(tile.getObjectId()), remote.getList("tilesDeleted"));
    }

    @Test
    public void voiceNoteIsStoredOnServerAndS3AndPlaysItsLocalFile() throws Exception
    {
        album(2, -1);
        // The controller is kept so the test can later pause, stop and destroy the screen.
        ActivityController<NewSphereFullscreenPhotoViewActivity> controller = TestAlbums.openFullscreen(1);
        NewSphereFullscreenPhotoViewActivity activity = controller.get();
        Tile tile = sphere.getTileAtIndex(1);
        // The players list is installed before any playback, so every player created after this is
        // captured.
        List<ShadowMediaPlayer> players = players();

        // The first Voice tap starts the tutorial; the OK result opens the recording bar.
        TestSupport.button(activity, "Voice").performClick();
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        shadowOf(activity).receiveResult(tutorial, Activity.RESULT_OK, null);
        assertTrue(activity.findViewById(R.id.voice_record_layout).isShown());

        // These bytes are what the test writes as the recording, and what the S3 copy must match.
        byte[] sound = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 1, 2, 3};
        // record writes the bytes at the path the app uses for this tile's next note.
        File recording = record(activity, tile, sound);
        // Done closes the bar and starts the upload.
        activity.findViewById(R.id.done_record_voice).performClick();
        assertFalse(activity.findViewById(R.id.voice_record_layout).isShown());

        TestSupport.idleUntil("the attachment on the tile", () ->
                ParseQuery.getQuery("TileEntity_test").get(tile.getObjectId()).getList("attachments") != null);
        ParseObject remote = ParseQuery.getQuery("TileEntity_test").include("attachments").get(tile.getObjectId());
        // The tile on the server becomes a voice-note tile.
        assertEquals(TileType.TILE_TYPE_VOICE_NOTE.getValue(), remote.getInt("type"));
        ParseObject attachment = (ParseObject) remote.getList("attachments").get(0);
        // The attachment's remoteFilename is the local file's name.
        assertEquals(recording.getName(), attachment.getString("remoteFilename"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), attachment.getString("userId"));
        // The local attachment row receives the server's object id once the save ends, so this is
        // polled.
        TestSupport.idleUntil("the local row's object id", () ->
                attachment.getObjectId().equals(localNotes(tile).get(0).getObjectId()));
        assertEquals(recording.getPath(), localNotes(tile).get(0).getLocalFilename());
        // Looking the row up through the DAO returns the same local path.
        assertEquals(recording.getPath(), AppSingleton.getSingleton().getTileAttachmentDAO().findTileAttachment(localNotes(tile).get(0)).getLocalFilename());
        // TestMedia.s3Object reads the uploaded object, which must equal the recorded bytes.
        TestSupport.idleUntil("the note on S3", () -> Arrays.equals(sound, TestMedia.s3Object(recording.getName())));

        playButton(activity).performClick();
        idle();
        assertEquals(1, players.size());
        // While the local file exists, the note plays from that path.
        assertEquals(recording.getPath(), source(players.get(0)));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // leaving the screen stops the note playing and a new recording under way
        TestSupport.button(activity, "Voice").performClick();
        activity.findViewById(R.id.start_record_voice).performClick();
        // The recorder is taken from the activity's private mediaRecorder field while the new
        // recording is under way.
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mediaRecorder");
        // Taking the screen to destroy ends the player and releases the recorder.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    @Test
    public void cancelledNoteIsDroppedAndANoteOnlyOnTheServerPlaysFromS3() throws Exception
    {
        NewSphereFullscreenPhotoViewActivity activity = album(2, 1);
        Tile tile = sphere.getTileAtIndex(1);
        List<ShadowMediaPlayer> players = players();
        TestSupport.button(activity, "Voice").performClick();
        // The tutorial intent is consumed and answered with OK in one step.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);

        record(activity, tile, new byte[] {1, 2, 3});
        // Cancel drops the note: the DAO answers null rather than an empty list, and no row is
        // added under the photo.
        activity.findViewById(R.id.cancel_record_voice).performClick();
        assertFalse(activity.findViewById(R.id.voice_record_layout).isShown());
        assertNull(localNotes(tile));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.fullscreen_social_view_comments_parent)).getChildCount());

        TestSupport.button(activity, "Voice").performClick();
        byte[] sound = {(byte) 0xFF, (byte) 0xF1, 9, 8, 7};
        File recording = record(activity, tile, sound);
        activity.findViewById(R.id.done_record_voice).performClick();
        TestSupport.idleUntil("the note on S3", () -> Arrays.equals(sound, TestMedia.s3Object(recording.getName())));

        // a phone that holds only the remote copy: no local row; opening the album loads the note
        TestSupport.idleUntil("the note saved with its tile", () ->
                ParseQuery.getQuery("TileEntity_test").get(tile.getObjectId()).getList("attachments") != null);
        // Deleting the local rows leaves the phone with only the server's copy of the note.
        AppSingleton.getSingleton().getTileAttachmentDAO().deleteByTile(tile);
        // goTo3DView starts the 3D view, which is built from that intent so it loads the album's
        // notes.
        AppSingleton.getSingleton().goTo3DView(sphere, activity);
        SphereViewOpenglES20Activity view = Robolectric.buildActivity(SphereViewOpenglES20Activity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Polled until the album's cached comments for tile 1 hold the one note.
        TestSupport.idleUntil("the album's notes", () -> sphere.getCachedCommentsForTileAtIndex(1) != null
                && sphere.getCachedCommentsForTileAtIndex(1).size() == 1);
        NewSphereFullscreenPhotoViewActivity reopened = TestAlbums.openFullscreen(view, 1).get();
        // The row rebuilt from the server has no local file.
        assertNull(localNotes(tile).get(0).getLocalFilename());

        playButton(reopened).performClick();
        // The most recently created player belongs to the reopened screen.
        String url = source(players.get(players.size() - 1));
        // The URL names the note's file; reading it returns the same bytes, so both the upload and
        // the signed link are checked.
        assertTrue(url, url.contains("/YOUR_AWS_BUCKET_NAME/" + recording.getName() + "?"));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(sound, in.readAllBytes());
        }
    }

    /**
     * The app's first run sets up its anonymous user (InitialActivity); then an uploaded album of
     * this many pictures is opened fullscreen on a tile (-1: none opened).
     */
    private NewSphereFullscreenPhotoViewActivity album(int pictures, int index) throws Exception
    {
        // Uploads need the anonymous user's server id, so the test waits for it.
        AppSingleton.getSingleton().setupAnonymousUser();
        TestSupport.idleUntil("the anonymous user", () -> ParseUser.getCurrentUser().getObjectId() != null);
        sphere = TestAlbums.createUploaded(TestSupport.unique("Fullscreen"), pictures);
        // Returns null when index is negative.
        return index < 0 ? null : TestAlbums.openFullscreen(index).get();
    }

    private static boolean blue(View row)
    {
        Drawable picture = ((ImageView) row.findViewById(R.id.add_comment_adaptor_imgview)).getDrawable();
        // The JPEG is lossy, so the blue picture is recognised by a strong blue channel at one
        // inner pixel, not an exact colour; any other drawable, or none, counts as not blue.
        return picture instanceof BitmapDrawable && Color.blue(((BitmapDrawable) picture).getBitmap().getPixel(32, 32)) > 200;
    }

    private static void idle()
    {
        // The condition is always true, so the wait ends at its first check; how much idling
        // happens before that check is up to TestSupport.idleUntil.
        TestSupport.idleUntil("the main looper", () -> true);
    }

    /** The view of the pager's page for this tile. */
    private static View page(NewSphereFullscreenPhotoViewActivity activity, int index)
    {
        // Pages are matched by the INDEX argument of each PhotoFragment, not by pager position; if
        // no fragment for the tile exists, an AssertionError is thrown.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NewSphereFullscreenPhotoViewActivity.PhotoFragment
                    && fragment.getArguments().getInt(NewSphereFullscreenPhotoViewActivity.PhotoFragment.INDEX) == index) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page for tile " + index);
    }

    /** Waits until the image view shows the picture stored for this tile. */
    private Bitmap waitForPicture(View imageView, int index)
    {
        final String path = sphere.getAbsoluteImagePathForIndex(index);
        // A one-slot array lets the polling lambda hand back the bitmap it found.
        final Bitmap[] shown = new Bitmap[1];
        TestSupport.idleUntil("the picture of tile " + index, () -> {
            Drawable drawable = ((ImageView) imageView).getDrawable();
            shown[0] = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
            // The bitmap's description must contain the tile's absolute image path.
            return shown[0] != null && shadowOf(shown[0]).getDescription().contains(path);
        });
        return shown[0];
    }

    private static List<String> likers(Tile tile) throws Exception
    {
        List<String> ids = new ArrayList<>();
        List<ParseObject> likes = ParseQuery.getQuery("TileEntity_test").get(tile.getObjectId()).getList("tileLikes");
        // A tile that was never liked has no tileLikes list, which gives an empty result.
        if (likes != null) {
            for (ParseObject user : likes) {
                ids.add(user.getObjectId());
            }
        }
        return ids;
    }

    private int likesCount() throws Exception
    {
        // The like count is kept on the album, not on the tile.
        return ParseQuery.getQuery("SphereEntity_test").get(sphere.getObjectId()).getInt("tileLikesCount");
    }

    /**
     * Starts a recording on the voice bar; the recorder is Robolectric's, so the test writes the
     * sound at the path the app chose, as the phone's recorder would.
     */
    private File record(NewSphereFullscreenPhotoViewActivity activity, Tile tile, byte[] sound) throws Exception
    {
        // n is the number of notes the tile already has, 0 when the DAO answers null; it becomes
        // the last part of the file name.
        int n = localNotes(tile) == null ? 0 : localNotes(tile).size();
        activity.findViewById(R.id.start_record_voice).performClick();
        // Done is enabled once a recording has started.
        assertTrue(activity.findViewById(R.id.done_record_voice).isEnabled());
        // For a first note the name is tile_<album id>_<tile index>_<user id>_0.aac, and the next
        // one ends in _1.aac.
        File file = new File(Environment.getExternalStorageDirectory(), "tile_" + sphere.getObjectId() + "_"
                + tile.getIndex() + "_" + ParseUser.getCurrentUser().getObjectId() + "_" + n + ".aac");
        Files.write(file.toPath(), sound);
        return file;
    }

    private static List<TileAttachment> localNotes(Tile tile)
    {
        return AppSingleton.getSingleton().getTileAttachmentDAO().getTileAttachmentsByTile(tile);
    }

    /** The play button of the (only) voice note row under the photo. */
    private static View playButton(Activity activity)
    {
        // The first row under the photo is taken, and its first ImageButton is the play button.
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.fullscreen_social_view_comments_parent)).getChildAt(0);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof ImageButton) {
                return row.getChildAt(i);
            }
        }
        throw new AssertionError("no play button");
    }

    /** The media players the app creates; the phone's player accepts any source. */
    private static List<ShadowMediaPlayer> players()
    {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source reports 1000 ms with no preparation delay, so a local path or a URL can
        // both be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each player the app creates adds its shadow to the returned list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    private static String source(ShadowMediaPlayer player)
    {
        // The player's data source object keeps the path or URL in a private dataSource field.
        return ReflectionHelpers.getField(player.getDataSource(), "dataSource");
    }
}
