package com.teldarel.socialsphere;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseUser;
import com.teldarel.socialsphere.activities.ActivityNewAlbum;
import com.teldarel.socialsphere.activities.NewSphereFullscreenPhotoViewActivity;
import com.teldarel.socialsphere.activities.InitialActivity;
import com.teldarel.socialsphere.activities.SphereListActivity;
import com.teldarel.socialsphere.db.TileType;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import org.json.JSONObject;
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
        // Pictures go in the app's external files directory, which is created when missing.
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        dir.mkdirs();
        File file = new File(dir, name + ".jpg");
        // 320 by 240 pixels, filled with one colour and written as JPEG at quality 90.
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
        // One entry per path in each list, in path order. Two paths give ids [0, 1], orientations
        // [0, 0] and both types picture.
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
        // Waits until the naming screen starts the 3D view, then builds that view from the started
        // intent.
        Intent next = TestSupport.nextStarted(naming, "the 3D view");
        return Robolectric.buildActivity(SphereViewOpenglES20Activity.class, next).setup();
    }

    /**
     * An album of the given number of pictures, created by the signed-in (or anonymous) user and
     * uploaded with its tiles, pictures and share token.
     */
    public static Sphere createUploaded(String name, int pictures) throws Exception
    {
        // Only a user with no server id is saved. One already saved is left as it is.
        if (ParseUser.getCurrentUser().getObjectId() == null) {
            ParseUser.getCurrentUser().save();
        }
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < pictures; i++) {
            // Hues step by 40 degrees and wrap at 360. Pictures 0, 1 and 2 get hues 0, 40 and 80,
            // and picture 9 is back at 0.
            paths.add(writePicture(name + "_" + i, Color.HSVToColor(new float[] {i * 40 % 360, 1, 1})));
        }
        submit(newAlbumIntent(paths), name);
        final Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
        // Both must hold: the first sync is done and the share token is on the server object.
        // shareCode relies on the token being there.
        TestSupport.idleUntil("the album's upload", () -> sphere.isInitialSyncDone()
                && sphere.getRemoteObject().getParseObject("token") != null);
        return sphere;
    }

    /**
     * As createUploaded, but the app starts from its launcher, whose first run sets up the
     * anonymous user ("Anonymous User"), and the 3D view the new album opened in is handed back.
     */
    public static ActivityController<SphereViewOpenglES20Activity> createUploadedView(String name, int pictures) throws Exception
    {
        // The launcher's first run sets up the anonymous user. The intro is paused and stopped
        // afterwards so it is no longer the resumed activity.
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
        final Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
        TestSupport.idleUntil("the album's upload", () -> sphere.isInitialSyncDone()
                && sphere.getRemoteObject().getParseObject("token") != null);
        return view;
    }

    /** The album's share code, as the share screen shows it. */
    public static String shareCode(Sphere sphere)
    {
        return sphere.getRemoteObject().getParseObject("token").getString("shareCode");
    }

    /**
     * A second person on this phone: signs the current user out and clears the local albums as
     * the side menu's sign-out does, then saves the next automatic anonymous user.
     */
    public static ParseUser switchUser() throws Exception
    {
        // After logOut the current user is a new anonymous one. The database is cleared so the
        // next person sees none of the old albums.
        ParseUser.logOut();
        AppSingleton.getSingleton().getSphereDAO().getDBHelper().clearDatabase();
        ParseUser user = ParseUser.getCurrentUser();
        // Gives the new anonymous user a server id.
        user.save();
        return user;
    }

    /** Waits for the push about this album that the server's push stand-in records; returns it. */
    public static JSONObject pushAbout(final Sphere sphere)
    {
        final JSONObject[] push = new JSONObject[1];
        TestSupport.idleUntil("the push about the album", () -> {
            for (JSONObject record : TestSupport.records("push")) {
                // A record without "data" throws, which ends the wait with that error. When
                // several records match, the last one read wins.
                if (sphere.getObjectId().equals(record.getJSONObject("data").optString("s"))) {
                    push[0] = record;
                }
            }
            return push[0] != null;
        });
        return push[0];
    }

    /**
     * Opens the fullscreen view on a tile of the album on screen, as a tap on that tile of the 3D
     * view does.
     */
    public static ActivityController<NewSphereFullscreenPhotoViewActivity> openFullscreen(int index)
    {
        SphereViewOpenglES20Activity view = null;
        // The last resumed 3D view is used. If none is resumed, null is passed on.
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
        // Before it throws, the tap starts the fullscreen activity, whose intent is read straight
        // after.
        view.openFullscreenPhoto(index);
        Intent next = shadowOf(view).getNextStartedActivity();
        return Robolectric.buildActivity(NewSphereFullscreenPhotoViewActivity.class, next).setup();
    }

    /**
     * Leaves the 3D view and starts the app again from the launcher, which opens the most recent
     * album on the phone and loads it from the server; returns that 3D view once it is loaded.
     */
    public static ActivityController<SphereViewOpenglES20Activity> reopen(ActivityController<SphereViewOpenglES20Activity> view)
    {
        // The old view is fully destroyed, so only the reopened one is live.
        view.pause().stop().destroy();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        InitialActivity launcher = Robolectric.buildActivity(InitialActivity.class, launch).setup().get();
        ActivityController<SphereViewOpenglES20Activity> reopened = Robolectric.buildActivity(
                SphereViewOpenglES20Activity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        final Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
        TestSupport.idleUntil("the album loaded from the server", sphere::isRemoteDataLoaded);
        return reopened;
    }

    /** Opens an album in the 3D view as a person does: a tap on its row of the album list. */
    public static ActivityController<SphereViewOpenglES20Activity> open(Sphere sphere)
    {
        final SphereListActivity list = Robolectric.buildActivity(SphereListActivity.class).setup().get();
        final ListView rows = list.findViewById(R.id.spherelist_list);
        TestSupport.idleUntil("the album list", () -> rows.getAdapter() != null && rows.getChildCount() > 0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Only rows that have a child view are searched, so the album must be among the rows
            // laid out. Every matching row is clicked, and the first start is taken.
            if (((SphereParseObjectUnion) rows.getAdapter().getItem(i)).getName().equals(sphere.getName())) {
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(SphereViewOpenglES20Activity.class, intent).setup();
    }
}
