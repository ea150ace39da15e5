/*
 * Checks the single-picture share screen reached from the fullscreen viewer's Share button. setUp
 * builds a two-photo uploaded album, opens index 1 fullscreen and builds SharePictureActivity from
 * the intent that Share started. One test checks that each target button starts an intent carrying
 * a file copy of that picture, compared byte for byte by assertPicture; the other checks that
 * saving writes it into the media store. install registers an app with an image send filter on the
 * shadow package manager, so the Facebook and Twitter buttons can find a handler.
 */
package com.teldarel.socialsphere.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.parse.ParseTestHelper;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TestAlbums;
import com.teldarel.socialsphere.TestSupport;
import com.teldarel.socialsphere.Tile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharePictureActivityTest
{
    private Sphere sphere;
    private SharePictureActivity activity;

    @Before
    public void setUp() throws Exception
    {
        sphere = TestAlbums.createUploaded(TestSupport.unique("Share"), 2);
        // Index 1 is opened here, which is why assertPicture and the save test both read the tile
        // at index 1.
        NewSphereFullscreenPhotoViewActivity fullscreen = TestAlbums.openFullscreen(1).get();
        TestSupport.button(fullscreen, "Share").performClick();
        activity = Robolectric.buildActivity(SharePictureActivity.class,
                shadowOf(fullscreen).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    @Test
    public void handsThePictureToEachApp() throws Exception
    {
        activity.findViewById(R.id.share_picture_email).performClick();
        // Email goes through a chooser; the intent it offers sits in the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals("Sharing a picture from " + sphere.getName() + " Album", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(sphere.getName() + " Album"));
        assertPicture(email);

        ((EditText) activity.findViewById(R.id.share_picture_phone_number)).setText("5551234");
        ((EditText) activity.findViewById(R.id.share_picture_phone_number)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Sending from the number field starts an image send addressed to the typed number.
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("image/*", text.getType());
        assertEquals("5551234", text.getStringExtra("address"));
        assertTrue(text.getStringExtra("sms_body").contains(sphere.getName()));
        assertPicture(text);

        activity.findViewById(R.id.share_picture_message).performClick();
        // The message button starts the same kind of send but with no address.
        assertNull(shadowOf(activity).getNextStartedActivity().getStringExtra("address"));

        activity.findViewById(R.id.share_picture_instagram).performClick();
        Intent instagram = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/*", instagram.getType());
        assertPicture(instagram);

        activity.findViewById(R.id.share_picture_facebook).performClick();
        // With no Facebook app registered, nothing is started and a toast is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("facebook is not installed on this device", ShadowToast.getTextOfLatestToast());

        // Both apps are registered before either button is tapped, so the Twitter tap further down
        // also finds its handler.
        install(new ComponentName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler"));
        install(new ComponentName("com.twitter.android", "com.twitter.composer.ComposerShareActivity"));
        activity.findViewById(R.id.share_picture_facebook).performClick();
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.katana", facebook.getComponent().getPackageName());
        assertEquals("See this picture from " + sphere.getName() + " Sphere!", facebook.getStringExtra(Intent.EXTRA_TEXT));
        assertPicture(facebook);

        activity.findViewById(R.id.share_picture_twitter).performClick();
        Intent twitter = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.twitter.android", twitter.getComponent().getPackageName());
        assertPicture(twitter);
    }

    @Test
    public void savesThePictureIntoThePhonesPictures()
    {
        // the phone's media store takes the picture's bytes
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Lines up the insert's row with the /1 uri whose output stream is registered next, so the
        // activity's writes land in saved, as the size check below requires.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);

        activity.findViewById(R.id.share_picture_save_album).performClick();

        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        Tile tile = sphere.getTileAtIndex(1);
        // The display name joins the album's sphere id and the tile's id with an underscore.
        assertEquals(sphere.getSphereID() + "_" + tile.getTileID(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(saved.size() > 0);
        assertEquals(activity.getString(R.string.save_image_sucess), ShadowToast.getTextOfLatestToast());
    }

    /** The intent carries a copy of the tile's picture. */
    private void assertPicture(Intent intent) throws Exception
    {
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is attached as a file uri, and its bytes must equal those of the image
        // stored for index 1.
        assertEquals("file", stream.getScheme());
        assertArrayEquals(Files.readAllBytes(Paths.get(sphere.getAbsoluteImagePathForIndex(1))),
                Files.readAllBytes(new File(stream.getPath()).toPath()));
    }

    /** An app on the phone that takes pictures sent to it. */
    private void install(ComponentName component) throws Exception
    {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // The activity is added first, then given an ACTION_SEND filter in the default category
        // for image types, which is what an image share intent needs in order to resolve to it.
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packageManager.addIntentFilterForActivity(component, filter);
    }
}
