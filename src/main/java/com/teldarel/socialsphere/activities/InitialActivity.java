/*
 * Entry screen that picks one of three starts: a push payload naming a sphere opens that sphere, a
 * device with local spheres jumps straight to the 3D view of the first one, and otherwise an intro
 * screen shows a rendered start sphere, a join-code field and a one-time tutorial. Between onStart
 * and onStop a Branch session is open, and a "shareCode" in the opening link goes through the same
 * verifyCode path as a typed code. Back asks for confirmation through a WhirliiConfirmationDialog,
 * and this activity supplies that dialog's positive (finish) and negative (dismiss) actions.
 */
package com.teldarel.socialsphere.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.AppUtils;
import com.teldarel.socialsphere.DownloadProgressBar;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.WhirliiConfirmationDialog;
import com.teldarel.socialsphere.WhirliiDialogActivity;
import com.teldarel.socialsphere.opengl3d.IntroGLSurfaceView;
import com.teldarel.socialsphere.opengl3d.TextureMap;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialActivity extends BaseJoinCodeActivity implements WhirliiDialogActivity {
    /**
     * Assigned only on the intro path, so it stays null whenever dontRenderSphere is true.
     */
    private IntroGLSurfaceView mGLView;
    private WhirliiConfirmationDialog exitDialog;
    /**
     * False until the first renderSphere call starts the renderer; later calls only swap in a new
     * texture map.
     */
    protected boolean rendererInitialized;
    protected TextureMap textureMap;
    /**
     * Set on the notification and stored-spheres paths, where no layout is inflated; onResume
     * skips rendering when it is true.
     */
    protected boolean dontRenderSphere;
    protected Branch branch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Cleared before any path can reach verifyCode, so joinSphere accepts the first code
        // entered.
        isJoiningSphere = false;
        // The push payload is a JSON string under "com.parse.Data"; its "s" value is used as a
        // sphere object id. Malformed JSON is only logged, and startup continues on the normal
        // path below.
        if (intent.getExtras() != null && intent.getExtras().containsKey("com.parse.Data")) {
            try {
                JSONObject jsonObject = new JSONObject(intent.getExtras().getString("com.parse.Data"));
                if (jsonObject.has("s")) {
                    // No content view is set on this path, so there is nothing to render
                    dontRenderSphere = true;
                    openSphereFromNotification(jsonObject.getString("s"));
                    return;
                }
            } catch (JSONException e) {
                Log.d("msg", "Error parsing com.parse.Data: "+e);
                e.printStackTrace();
            }
        }

        ArrayList<Sphere> allSpheres = AppSingleton.getSingleton().getSphereDAO().getAllSpheres();

        // A null or empty list falls through to the intro screen.
        if (allSpheres != null && allSpheres.size() > 0) {
            Log.d("msg", "We've have " + allSpheres.size() + " spheres");
            AppUtils.startAppsee();
            AppSingleton.getSingleton().goTo3DViewAndReplaceActivityStack(allSpheres.get(0), this);
            dontRenderSphere = true;
            // No layout on this path: a bar off screen, so that a link's code can still be verified
            setProgressBar(new DownloadProgressBar(new ProgressBar(this)));
        } else {
            setContentView(R.layout.activity_initial);

            Log.d("msg", "InitialActivity::onCreate");
            Log.d("msg", "External storage folder: " + Environment.getExternalStorageDirectory());

            AppUtils.startAppsee();

            mGLView = (IntroGLSurfaceView) findViewById(R.id.intro_glsurfaceview);
            rendererInitialized = false;

            // Log in as anonymous user
            if (ParseUser.getCurrentUser().getObjectId()==null) {
                Log.d("msg", "First time opening the app. Setup anonymous user");
                // Runs when the current Parse user has no object id yet, that is, on the first
                // launch.
                AppSingleton.getSingleton().setupAnonymousUser();
            }

            // Setup editor handlers on join image code edit text
            EditText et = (EditText) findViewById(R.id.initial_activity_join_txt);
            // Any editor action (Done, Enter) tries a join; returning false leaves the event
            // unconsumed, so the default action still runs.
            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    Log.d("msg", "onEditorAction " + actionId);
                    joinSphere();
                    return false;
                }
            });

            // The bar is taken from the content root of the layout inflated above.
            setProgressBar(DownloadProgressBar.instantiateFromView(findViewById(android.R.id.content)));

            SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(AppSingleton.getSingleton().getAppContext());

            // The flag is committed right away, before the delayed post runs, so the tutorial is
            // offered once even if the screen is left within the 2.5 seconds.
            if (!sp.contains("tutorialShown")) {
                Handler handler=new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showTutorial();
                    }
                }, 2500);

                SharedPreferences.Editor editor=sp.edit();
                editor.putBoolean("tutorialShown", true);
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fake_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        Log.d("msg", "InitialActivity::onStart");

        super.onStart();

        // Paired with closeSession in onStop, so a session is open only while the screen is
        // started.
        configBranchIO();
    }

    @Override
    protected void onStop() {
        super.onStop();

        branch.closeSession();
    }

    protected void configBranchIO() {
        // Configure Branch
        branch = Branch.getInstance(getApplicationContext());
        Branch.BranchReferralInitListener branchReferralInitListener = new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                Log.d("msg", "Branch:onInitFinished");

                if (error == null) {
                    Log.d("msg", "Params are "+referringParams);
                    // A link carrying "shareCode" is handled like a typed join code; a failure to
                    // read it leaves the screen as it is.
                    if (referringParams.has("shareCode")) {
                        try {
                            verifyCode(referringParams.getString("shareCode"));
                        } catch (Exception e) {
                        }
                    }
                } else {
                    Log.d("msg", "Error is "+error);
                }
            }
        };
        // The intent's data URI is passed so Branch can read the link that opened the activity.
        branch.initSession(branchReferralInitListener, this.getIntent().getData(), this);

    }

    //Ocurre despues del onStart y cuando clickeamos en una notificacion cuando el app estaba en background
    @Override
    public void onResume() {
        super.onResume();
        getActionBar().setDisplayHomeAsUpEnabled(false);

        // Only the intro path has a GL view to draw into.
        if (!dontRenderSphere)
            renderSphere();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("msg", "InitialActivity::onPause ");

    }

    // Use the BACK button to show a confirmation message if the user is sure to exit the app
    @Override
    public void onBackPressed ()
    {

        // A new dialog is built on each press and kept in exitDialog so that getNegativeAction can
        // dismiss it; super is not called, so Back never closes the screen directly.
        exitDialog=new WhirliiConfirmationDialog();
        exitDialog.setupDialog(R.string.exit_dialog_title,R.string.exit_dialog_msg,
                R.string.yes,R.string.no);
        exitDialog.show(this.getFragmentManager(), "EXIT");

    }

    public void createAlbumTapped(View view) {
        Intent intent = new Intent(this, UnifiedCameraActivity.class);

        intent.putExtra("isNewSphere", true);
        startActivity(intent);

    }

    public void loginTapped(View view) {
        // Only anonymous users are sent to LoginActivity; for a signed-in user the tap does
        // nothing.
        if (AppUtils.currentUserIsAnonymous()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    public void joinTapped(View view) {
        joinSphere();
    }

    private void renderSphere()
    {
        Log.d("msg", "InitialActivity::renderSphere");
        // A fresh texture map is built on every resume, then either handed to the running renderer
        // or used to start it.
        this.buildTextureMap();

        if (this.rendererInitialized)
            mGLView.setTextureMap(this.textureMap);
        else {
            mGLView.startRender(this, this.textureMap);
            this.rendererInitialized = true;
        }

    }

    private void buildTextureMap()
    {
        this.textureMap = new TextureMap();
        this.textureMap.init(1024, 4);
        textureMap.buildStartSphereAtlas(this);
        Log.d("msg", "buildTextureMap::we dont have selected sphere");
    }

    @Override
    public View.OnClickListener getPositiveAction() {
        View.OnClickListener positiveAction=new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The positive answer of the exit dialog closes this screen.
                finish();
            }
        };
        return positiveAction;
    }

    @Override
    public View.OnClickListener getNegativeAction() {
        final InitialActivity activity = this;

        View.OnClickListener negativeAction=new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ((activity!=null)&&(activity.exitDialog!=null))
                    activity.exitDialog.dismiss();
            }
        };
        return negativeAction;
    }

    public void joinSphere() {
        Log.d("msg", "joinSphere");

        EditText et = (EditText) findViewById(R.id.initial_activity_join_txt);

        // An empty field or a join already in progress is ignored, so repeated Enter presses do
        // not start duplicate verifications.
        if (et.getText().length()==0)
            return;

        if (this.isJoiningSphere)
            return;

        //Hide keyboard
        InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);

        verifyCode(et.getText().toString());
    }

    protected void openSphereFromNotification(String sphereObjectId) {
        Log.d("msg", "openSphereFromNotification: "+sphereObjectId);

        // The local copy is opened first; otherwise the object is fetched by id from the
        // "SphereEntity_test" class in the background and handed to downloadAndOpenWhirlii.
        final Sphere alreadyLocalSphere = AppSingleton.getSingleton().getSphereDAO().getSphere(sphereObjectId);

        if (alreadyLocalSphere != null) {
            Log.d("msg","We already have this sphere");
            AppSingleton.getSingleton().goTo3DView(alreadyLocalSphere, this);
        }
        else {
            ParseQuery<ParseObject> remoteQuery = ParseQuery.getQuery("SphereEntity_test");

            remoteQuery.getInBackground(sphereObjectId, new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    if (e==null) {
                        downloadAndOpenWhirlii(parseObject, true);
                    }
                    else {
                        // This screen has no content on this path: start the app as usual instead
                        Toast.makeText(InitialActivity.this, R.string.error_open_sphere, Toast.LENGTH_LONG).show();
                        // The new intent carries no "com.parse.Data", so onCreate goes down the
                        // normal startup path.
                        startActivity(new Intent(InitialActivity.this, InitialActivity.class));
                        finish();
                    }
                }
            });


        }

    }


    ///////////////////////////////////////////
    // Tutorial
    ///////////////////////////////////////////
    protected void showTutorial() {
            Log.d("msg", "showTutorial");

            // The call arrives 2.5 seconds after onCreate, possibly after the screen was left, so
            // it stops unless the activity is still active.
            if (!isActive())
                return;

            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            TutorialFragment tutorialFragment = new TutorialFragment();

            fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);

            fragmentTransaction.add(R.id.frame_initial_activity, tutorialFragment);
            fragmentTransaction.addToBackStack(null);
            // commitAllowingStateLoss avoids the exception a plain commit throws when the state
            // was already saved before the delayed call ran.
            fragmentTransaction.commitAllowingStateLoss();
    }

}
