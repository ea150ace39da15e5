/*
 * Seeds the test media store with three audio rows, two flagged as music and one not. It then
 * checks that the song picker lists only the music, refuses Done when nothing is picked, and
 * returns the picked file's path. song writes a file and registers its columns through
 * TestMedia.scan, and title reads a row's first text view by position.
 */
package com.teldarel.socialsphere.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.parse.ParseTestHelper;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.TestMedia;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioGalleryActivityTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    /**
     * The title is written as the file's bytes so the file exists with its own content; music sets
     * IS_MUSIC to 1 or 0, which is the column the picker's listing depends on.
     */
    private static File song(String name, String title, boolean music) throws Exception
    {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(file.toPath(), title.getBytes("UTF-8"));
        ContentValues columns = new ContentValues();
        columns.put(MediaStore.Audio.Media.TITLE, title);
        columns.put(MediaStore.Audio.Media.ARTIST, "The Band");
        columns.put(MediaStore.Audio.Media.IS_MUSIC, music ? 1 : 0);
        TestMedia.scan(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file, columns);
        return file;
    }

    /** A row's title (the adapter renumbers its text views, so they are found by place). */
    private static String title(View row)
    {
        return ((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void listsThePhonesSongsAndReturnsThePickedPath() throws Exception
    {
        song("first.mp3", "First Song", true);
        song("ring.mp3", "A Ringtone", false);
        // Kept so the returned path can be compared with it.
        File second = song("second.mp3", "Second Song", true);

        AudioGalleryActivity songs = Robolectric.buildActivity(AudioGalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AudioGalleryActivity.class)).setup().get();
        // The song list fills in on the main looper, so the looper is idled before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = songs.findViewById(R.id.activity_songselect_listview);
        // only music is listed
        assertEquals(2, list.getChildCount());
        assertEquals("First Song", title(list.getChildAt(0)));
        assertEquals("Second Song", title(list.getChildAt(1)));

        // done with nothing picked is refused
        shadowOf(songs).clickMenuItem(R.id.action_songgallery_done);
        // The refusal appears as a toast and leaves the activity open.
        assertEquals("Please select a song", ShadowToast.getTextOfLatestToast());
        assertFalse(songs.isFinishing());

        // Position 1 with id 1 picks the second row, "Second Song".
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Idled so the adapter's change to the radio button is applied before its checked state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) list.getChildAt(1).findViewById(R.id.radio1)).isChecked());
        shadowOf(songs).clickMenuItem(R.id.action_songgallery_done);
        assertTrue(songs.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(songs).getResultCode());
        // The "songPath" extra carries the absolute path of the chosen file, here the one kept as
        // second.
        assertEquals(second.getAbsolutePath(), shadowOf(songs).getResultIntent().getStringExtra("songPath"));
    }
}
