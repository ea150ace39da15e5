/*
 * Robolectric test of the video picker. It writes two small files, registers each in the media
 * store through TestMedia.scan and stubs the thumbnail bitmap, then opens VideoGalleryActivity. It
 * checks the grid's size, the refusal of done with nothing picked, the check mark on recycled
 * cells, and the paths, ids and orientations returned in the result.
 */
package com.teldarel.socialsphere.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.parse.ParseTestHelper;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.TestMedia;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoGalleryActivityTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    @Test
    public void listsThePhonesVideosAndReturnsThePicked() throws Exception
    {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File[] videos = {new File(dir, "VID_1.mp4"), new File(dir, "VID_2.mp4")};
        int[] ids = new int[2];
        for (int i = 0; i < 2; i++) {
            // Each file gets different bytes; the id from each scan is kept to compare with the
            // ids returned by the picker.
            Files.write(videos[i].toPath(), ("video " + i).getBytes("UTF-8"));
            ids[i] = TestMedia.scan(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos[i], null);
        }
        // The stub bitmap gives every thumbnail request a 96 by 96 image so the grid cells can be
        // built.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));

        VideoGalleryActivity gallery = Robolectric.buildActivity(VideoGalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoGalleryActivity.class)).setup().get();
        // Idling the main looper lets the grid load and lay out, after which it must hold one
        // child per video.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = gallery.findViewById(R.id.PhoneImageGrid);
        assertEquals(2, grid.getChildCount());

        // done with nothing picked is refused
        shadowOf(gallery).clickMenuItem(R.id.action_imagegallery_done);
        assertEquals("Please select at least one image", ShadowToast.getTextOfLatestToast());
        assertFalse(gallery.isFinishing());

        // Picks only the video at position 1.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // a cell reused for another video shows that video's check mark
        View reused = grid.getAdapter().getView(0, grid.getChildAt(1), grid);
        assertEquals(View.INVISIBLE, reused.findViewById(R.id.thumbImageCheck).getVisibility());
        reused = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.thumbImageCheck).getVisibility());
        shadowOf(gallery).clickMenuItem(R.id.action_imagegallery_done);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Intent picked = shadowOf(gallery).getResultIntent();
        // The result lists only the second video's path and scanned id, with orientation 0.
        assertEquals(Collections.singletonList(videos[1].getAbsolutePath()), picked.getStringArrayListExtra("SelectedImagesPaths"));
        assertEquals(Collections.singletonList(ids[1]), picked.getIntegerArrayListExtra("SelectedImagesIds"));
        assertEquals(Arrays.asList(0), picked.getIntegerArrayListExtra("SelectedOrientations"));
    }
}
