/*
 * Tests the app's path from picked media to S3 under Robolectric. The first test writes two
 * 45-second videos into the app's external files directory, gives both the same metadata and
 * media-store entries, and submits them through the new-album screen. It then polls until each
 * tile's S3 object holds the expected bytes and until the cache has no trimmed copy left. The
 * second test hands AmazonClient a path with no file behind it and waits for its callback to
 * report failure.
 */
package com.teldarel.socialsphere.cloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TestAlbums;
import com.teldarel.socialsphere.TestMedia;
import com.teldarel.socialsphere.TestSupport;
import com.teldarel.socialsphere.activities.ActivityNewAlbum;
import com.teldarel.socialsphere.db.TileType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaSyncManagerTest
{
    /**
     * Runs after every test, so the Parse state that one test builds is torn down before the next
     * starts.
     */
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    @Test
    public void longVideoIsSentTrimmedOrWholeWhenTrimmingFails() throws Exception
    {
        // Dereferences the current user without a null check, so a user must already be signed in
        // when the test starts.
        ParseUser.getCurrentUser().save();
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File[] videos = {new File(dir, "VID_long.mp4"), new File(dir, "VID_unreadable.mp4")};
        byte[][] recorded = new byte[2][];
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        // Both files get identical metadata: a video track and a duration of 45000 ms, so both
        // count as 45 s long; only the extractor track added below tells them apart.
        for (int i = 0; i < 2; i++) {
            // The text differs by index, so the bytes of a video sent whole can be told apart on
            // S3.
            recorded[i] = ("a 45-second video " + i).getBytes("UTF-8");
            Files.write(videos[i].toPath(), recorded[i]);
            ShadowMediaMetadataRetriever.addMetadata(videos[i].getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(videos[i].getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "45000");
            paths.add(videos[i].getAbsolutePath());
            // The id from scan is added in the same order as the path, so index i of every list
            // passed below describes the same video.
            ids.add(TestMedia.scan(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos[i], null));
        }
        // the first video's track as the phone's extractor reads it; the second has none it can read
        byte[] samples = "the video's samples".getBytes("UTF-8");
        // Registered under the first path only; its sample bytes are what a trimmed upload should
        // hold, which is why expected[0] below is samples and not the file's own bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(paths.get(0)), MediaFormat.createVideoFormat("video/avc", 1280, 720), samples);
        // Every thumbnail request is answered with this 320x180 bitmap, so both videos have a
        // picture for their tiles.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));

        // Four parallel lists, two entries each, one per video; both entries of SelectedTypes are
        // the video tile type.
        Intent naming = new Intent(RuntimeEnvironment.getApplication(), ActivityNewAlbum.class)
                .putStringArrayListExtra("SelectedImagesPaths", paths)
                .putIntegerArrayListExtra("SelectedImagesIds", ids)
                .putIntegerArrayListExtra("SelectedOrientations", new ArrayList<>(Arrays.asList(0, 0)))
                .putIntegerArrayListExtra("SelectedTypes", new ArrayList<>(Arrays.asList(
                        TileType.TILE_TYPE_VIDEO.getValue(), TileType.TILE_TYPE_VIDEO.getValue())));
        TestAlbums.submit(naming, TestSupport.unique("Long"));
        final Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
        // The upload runs asynchronously, so the test waits on the sphere the singleton holds
        // until its initial sync is done; only then do the tiles have object ids for the keys
        // below.
        TestSupport.idleUntil("the album's upload", sphere::isInitialSyncDone);

        // the long video goes trimmed to its first 30 seconds, the unreadable one as it is
        final byte[][] expected = {samples, recorded[1]};
        for (int i = 0; i < 2; i++) {
            // The key joins the tile's object id with its index: tile 0 with id abc gives
            // sphere_abc_tile_0.mp4.
            final String key = "sphere_" + sphere.getTiles().get(i).getObjectId() + "_tile_" + i + ".mp4";
            // Copied into a final local so the polling lambda can capture it; the loop variable i
            // is not effectively final.
            final byte[] content = expected[i];
            TestSupport.idleUntil("video " + i + " on S3", () -> Arrays.equals(content, TestMedia.s3Object(key)));
        }

        // the trimmed copy is removed once sent; the phone's videos stay
        final File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // Polled rather than checked once, because the copy is removed after sending; zero cache
        // names containing _trimmed_ means it is gone.
        TestSupport.idleUntil("the trimmed copy removed", () -> cache.list((d, name) -> name.contains("_trimmed_")).length == 0);
        assertTrue(videos[0].exists() && videos[1].exists());
    }

    @Test
    public void uploadOfAFileThatIsGoneReportsFailure()
    {
        // Stays null until the callback runs, which lets the wait below tell no answer yet from an
        // answer of false.
        AtomicReference<Boolean> success = new AtomicReference<>();
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.aac");
        // Of the callback's four arguments, only the ok flag is recorded.
        AmazonClient.getSingleton().transferFile(TestSupport.unique("gone"), gone, (remote, local, ok, remove) -> success.set(ok));
        TestSupport.idleUntil("the upload's result", () -> success.get() != null);
        assertFalse(success.get());
    }
}
