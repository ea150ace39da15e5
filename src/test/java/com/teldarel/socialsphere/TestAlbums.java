package com.teldarel.socialsphere;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import com.parse.ParseUser;
import com.teldarel.socialsphere.activities.ActivityNewAlbum;
import com.teldarel.socialsphere.activities.InitialActivity;
import com.teldarel.socialsphere.db.TileType;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Albums for the tests, made the way a person makes one: pictures on the phone, the naming screen,
 * then the 3D view, which uploads the album to the server.
 */
public class TestAlbums
{
    /** A JPEG picture of one colour, as the camera or the gallery would leave it on the phone. */
    public static String writePicture(String name, int color) throws Exception
    {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        dir.mkdirs();
        File file = new File(dir, name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    /** The naming screen's intent for these pictures, as UnifiedCameraActivity hands it on. */
    public static Intent newAlbumIntent(ArrayList<String> paths)
    {
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<Integer> zeros = new ArrayList<>();
        ArrayList<Integer> types = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            ids.add(i);
            zeros.add(0);
            types.add(TileType.TILE_TYPE_PICTURE.getValue());
        }
        return new Intent(RuntimeEnvironment.getApplication(), ActivityNewAlbum.class)
                .putStringArrayListExtra("SelectedImagesPaths", paths)
                .putIntegerArrayListExtra("SelectedImagesIds", ids)
                .putIntegerArrayListExtra("SelectedOrientations", zeros)
                .putIntegerArrayListExtra("SelectedTypes", types);
    }

    /** Names the album on the naming screen and opens the 3D view it starts. */
    public static ActivityController<SphereViewOpenglES20Activity> submit(Intent newAlbumIntent, String name)
    {
        final ActivityNewAlbum naming = Robolectric.buildActivity(ActivityNewAlbum.class, newAlbumIntent).setup().get();
        ((EditText) naming.findViewById(R.id.activity_new_album_name_edit)).setText(name);
        naming.submitTapped(null);
        final Intent[] next = new Intent[1];
        TestSupport.idleUntil("the 3D view", () -> (next[0] = shadowOf(naming).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(SphereViewOpenglES20Activity.class, next[0]).setup();
    }

    /**
     * An album of the given number of pictures, created by the signed-in (or anonymous) user and
     * uploaded with its tiles, pictures and share token.
     */
    public static Sphere createUploaded(String name, int pictures) throws Exception
    {
        if (ParseUser.getCurrentUser().getObjectId() == null) {
            ParseUser.getCurrentUser().save();
        }
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < pictures; i++) {
            paths.add(writePicture(name + "_" + i, Color.HSVToColor(new float[] {i * 40 % 360, 1, 1})));
        }
        submit(newAlbumIntent(paths), name);
        final Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
        TestSupport.idleUntil("the album's upload", () -> sphere.isInitialSyncDone()
                && sphere.getRemoteObject().getParseObject("token") != null);
        return sphere;
    }

    private static final List<ActivityController<SphereViewOpenglES20Activity>> openViews = new ArrayList<>();

    /**
     * Leaves the 3D views that createUploadedView and reopen opened, which ends their 5-second
     * poll of the server; for a test's teardown, before Parse is reset.
     */
    public static void closeViews()
    {
        for (ActivityController<SphereViewOpenglES20Activity> view : openViews) {
            view.pause().stop().destroy();
        }
        openViews.clear();
    }

    /**
     * As createUploaded, but the app starts from its launcher, whose first run sets up the
     * anonymous user ("Anonymous User"), and the 3D view the new album opened in is handed back.
     */
    public static ActivityController<SphereViewOpenglES20Activity> createUploadedView(String name, int pictures) throws Exception
    {
        if (ParseUser.getCurrentUser().getObjectId() == null) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<InitialActivity> intro = Robolectric.buildActivity(InitialActivity.class, launch).setup();
            TestSupport.idleUntil("the anonymous user", () -> ParseUser.getCurrentUser().getObjectId() != null);
            intro.pause().stop();
        }
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < pictures; i++) {
            paths.add(writePicture(name + "_" + i, Color.HSVToColor(new float[] {i * 40 % 360, 1, 1})));
        }
        ActivityController<SphereViewOpenglES20Activity> view = submit(newAlbumIntent(paths), name);
        openViews.add(view);
        final Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
        TestSupport.idleUntil("the album's upload", () -> sphere.isInitialSyncDone()
                && sphere.getRemoteObject().getParseObject("token") != null);
        return view;
    }

    /**
     * Leaves the 3D view and starts the app again from the launcher, which opens the most recent
     * album on the phone and loads it from the server; returns that 3D view once it is loaded.
     */
    public static ActivityController<SphereViewOpenglES20Activity> reopen(ActivityController<SphereViewOpenglES20Activity> view)
    {
        view.pause().stop().destroy();
        openViews.remove(view);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        InitialActivity launcher = Robolectric.buildActivity(InitialActivity.class, launch).setup().get();
        ActivityController<SphereViewOpenglES20Activity> reopened = Robolectric.buildActivity(
                SphereViewOpenglES20Activity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        openViews.add(reopened);
        final Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
        TestSupport.idleUntil("the album loaded from the server", sphere::isRemoteDataLoaded);
        return reopened;
    }
}
