package com.teldarel.socialsphere;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import com.parse.ParseUser;
import com.teldarel.socialsphere.activities.ActivityNewAlbum;
import com.teldarel.socialsphere.activities.NewSphereFullscreenPhotoViewActivity;
import com.teldarel.socialsphere.db.TileType;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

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

    /**
     * Opens the fullscreen view on a tile of the album on screen, as a tap on that tile of the 3D
     * view does.
     */
    public static ActivityController<NewSphereFullscreenPhotoViewActivity> openFullscreen(int index)
    {
        SphereViewOpenglES20Activity view = null;
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity instanceof SphereViewOpenglES20Activity) {
                view = (SphereViewOpenglES20Activity) activity;
            }
        }
        return openFullscreen(view, index);
    }

    /** Opens the fullscreen view on a tile, as a tap on that tile of this 3D view does. */
    public static ActivityController<NewSphereFullscreenPhotoViewActivity> openFullscreen(SphereViewOpenglES20Activity view, int index)
    {
        view.openFullscreenPhoto(index);
        Intent next = shadowOf(view).getNextStartedActivity();
        return Robolectric.buildActivity(NewSphereFullscreenPhotoViewActivity.class, next).setup();
    }
}
