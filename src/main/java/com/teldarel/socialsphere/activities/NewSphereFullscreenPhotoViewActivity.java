/*
 * Shows a sphere's tiles as a swipeable full-screen pager with a thumbnail strip. Below the
 * current page it shows either a likes and comments panel or, for a vendor tile in a vendor
 * sphere, a vendor fragment. The sphere comes from AppSingleton, and currImageIndex tracks the
 * shown page; the like, comment, share, delete and voice-note actions all work on the tile at that
 * index. Page swipes, thumbnail taps, social-data updates and new-tile broadcasts end in
 * updateSocialView or in a refresh of the pager adapter's tile count. Voice notes are recorded
 * with one MediaRecorder into a TileAttachment that is saved on finish, and played back through
 * one MediaPlayer whose state is held in isPlayingVoice and playButton. Lifecycle callbacks start
 * and stop the update timer, the vendor message poll, the new-tiles receiver and the thumbnail
 * adapter in matching pairs.
 */
package com.teldarel.socialsphere.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.share.widget.LikeView;
import com.teldarel.socialsphere.ActionWithTutorial;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.AppUtils;
import com.teldarel.socialsphere.CommentObject;
import com.teldarel.socialsphere.CommentObjectType;
import com.teldarel.socialsphere.ImageLoader;
import com.teldarel.socialsphere.ImageLoaderParams;
import com.teldarel.socialsphere.JoinCodeVerifier;
import com.teldarel.socialsphere.LikeObject;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.Tile;
import com.teldarel.socialsphere.TileAttachment;
import com.teldarel.socialsphere.TutorialManager;
import com.teldarel.socialsphere.VendorManager;
import com.teldarel.socialsphere.WhirliiNotifications;
import com.teldarel.socialsphere.cloud.AmazonClient;
import com.teldarel.socialsphere.cloud.MediaSyncManager;
import com.teldarel.socialsphere.db.TileType;
import com.teldarel.socialsphere.opengl3d.TextureMapBuilder;
import com.teldarel.socialsphere.utilities.VideoUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.Seconds;
import org.lucasr.twowayview.TwoWayView;

public class NewSphereFullscreenPhotoViewActivity extends BaseSocialActivity
{
    /**
     * Creates one PhotoFragment per tile. After a delete it is replaced by a new instance, so the
     * pager rebuilds all of its pages from the sphere's updated tiles.
     */
    private PhotoPagerAdapter photoPagerAdapter;
    private ViewPager viewPager;
    private TwoWayView thumbsView;
    private ThumbsListAdapter thumbsAdapter;
    /**
     * Index of the tile shown in the pager. It starts from the "selectedImageIndex" intent extra,
     * which gives -1 when the extra is absent, and is then changed by page swipes, thumbnail taps
     * and deletes.
     */
    private int currImageIndex;
    /**
     * True while a PictureFullFragment added by showFullscreenUI is on screen. onBackPressed reads
     * it to close that fragment instead of leaving, and clearPictureFullFragment resets it
     * together with the fragment reference.
     */
    protected boolean isShowingFullscreenUI;
    protected PictureFullFragment pictureFullFragment;
    private LinearLayout socialViewParent, socialViewCommentsView;
    private TextView socialViewLikesView;
    /**
     * Created lazily by myGetMediaController and shared by all PhotoFragments. A fragment anchors
     * it to the social panel while its video plays and detaches it again in hideVideoUI.
     */
    protected MediaController mediaController;
    private LinearLayout vendorContainerView;
    /**
     * Stays null until the first vendor tile is shown. updateVendorView adds it to the screen once
     * and afterwards only reloads it with another tile.
     */
    private VendorViewFragment vendorFragment;
    /**
     * Set once a recording has been started and cleared by stopMediaRecorder. recordVoiceTapped
     * reads it to choose between starting a new note and finishing the current one.
     */
    private boolean isRecordingVoice = false;
    /**
     * Set when playback is requested and cleared only by stopMediaPlayer. It stays true while
     * paused, so a second tap on the same button goes to pauseMediaPlayer, which resumes playback.
     */
    private boolean isPlayingVoice = false;
    private MediaRecorder mediaRecorder = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * Container format for voice notes. It is also passed to VideoUtils.getExtension to build the
     * file extension, so the file name and its content use the same format.
     */
    private int outputFormat = MediaRecorder.OutputFormat.AAC_ADTS;
    /**
     * Built when recording starts, from the two file names, the current user and the current tile.
     * It is stored locally and sent to the cloud only by saveVoiceRecording.
     */
    private TileAttachment voiceAttachment;
    /**
     * Button of the voice comment that was last tapped. Its background switches between the play
     * and pause icons as the single MediaPlayer changes state.
     */
    private ImageButton playButton;
    /**
     * Time the recording started; the record timer subtracts it from the current time to show
     * elapsed minutes and seconds.
     */
    private Date recordStartDate;
    private ScheduledThreadPoolExecutor recordTimer;
    /**
     * View id given to each commenter-name TextView so that the comment text in the same row can
     * be placed RIGHT_OF it. RelativeLayout rules resolve among the children of one layout, and
     * each row has its own layout, so every row can reuse the same id.
     */
    private static final int PERSON_NAME_ID = 0x1;
    /**
     * Non-null while the vendor message poll is scheduled. onResume and onPause test it, so the
     * poll is created only once and is torn down while the screen is paused.
     */
    protected ScheduledThreadPoolExecutor checkVendorTxtMsgsTimer;
    /**
     * Set by the poll task before it queries and cleared on each branch that finishes a check, so
     * a tick that finds a check still running does nothing.
     */
    protected boolean isCheckingNewVendorMsgs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_sphere_fullscreen_photo_view);
        // Keeps the menu fragment declared in the layout so that menuTapped can show and hide it.
        menu = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_fragment);

        sphere = AppSingleton.getSingleton().getSphereDataObject();
        // The intent extra defaults to -1 when it is missing; this value also becomes the pager's
        // first item and the index used for the first social panel.
        currImageIndex = getIntent().getIntExtra("selectedImageIndex", -1);

        // The negative page margin, together with the horizontal padding and
        // setClipToPadding(false) below, lets neighbouring pages reach into the padding so their
        // edges show beside the current page.
        final int pageMargin = -getResources().getDimensionPixelOffset(R.dimen.photo_viewpager_margin);
        final int offset = getResources().getDimensionPixelOffset(R.dimen.photo_viewpager_padding);

        photoPagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), sphere);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps two pages on each side alive. Up to five fragments can therefore be registered in
        // the adapter at once, and the fragment for the page just left is usually still reachable.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setClipToPadding(false);
        viewPager.setPadding(offset, 0, offset, 0);
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(photoPagerAdapter);
        // The initial jump happens before the page listener is attached, so it does not reach
        // onPageSelected. For that reason updateSocialView is called directly once the panel views
        // are found.
        viewPager.setCurrentItem(currImageIndex);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // Get the prev tile
                Tile prevTile = sphere.getTileAtIndex(currImageIndex);

                // If we are showing the video UI, hide it
                if ((prevTile != null) && prevTile.isVideoTile())
                {
                    // The fragment of the page being left may already be destroyed or its weak
                    // reference cleared; in that case null comes back and nothing is hidden.
                    PhotoFragment fragment = photoPagerAdapter.getRegisteredFragment(currImageIndex);
                    if (fragment != null)
                        fragment.hideVideoUI();
                }

                currImageIndex = position;
                updateSocialView(currImageIndex);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        socialViewParent = (LinearLayout) findViewById(R.id.fulscreen_social_view_parent);
        socialViewLikesView = (TextView) findViewById(R.id.fulscreen_social_view_likes_txtview);
        socialViewCommentsView = (LinearLayout) findViewById(R.id.fullscreen_social_view_comments_parent);
        vendorContainerView = (LinearLayout) findViewById(R.id.fullscreen_vendor_view_container);
        // Fills the social or vendor panel for the starting tile. thumbsView is still null here
        // because buildThumbs only runs in onStart, and updateSocialView skips the thumbnail
        // selection for that reason.
        updateSocialView(currImageIndex);

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_album, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true. Any other id returns false so that the framework or the
        // fragments can handle it.
        boolean retVal = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            Log.d("msg", "Yes");

            hideKeyboard();

            // Treat the home button as a back tap by sending a DOWN and UP event for the Back key
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        else if (itemId == R.id.action_newalbum)
        {
            // Check for tutorial
            ActionWithTutorial action = ActionWithTutorial.NEW_ALBUM;
            // When a tutorial has to be shown first, the action is queued in actionInQueue.
            // onActivityResult replays it once the tutorial returns with REQ_SHOW_TUTORIAL.
            if (TutorialManager.mustShowTutorial(action, this))
            {
                TutorialManager.showTutorial(action, this);
                actionInQueue = action;
            }
            else
            {
                Intent intent = new Intent(this, UnifiedCameraActivity.class);
                // Same intent and extra as the NEW_ALBUM replay in onActivityResult, so a
                // tutorial-delayed tap ends in the same place.
                intent.putExtra("isNewSphere", true);
                startActivity(intent);
            }
        }
        else
        {
            retVal = false;
        }

        return retVal;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Recomputed when focus changes because the pager's position on screen is only final after
        // layout; onResume calls it as well.
        setViewPagerHeight();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The thumbnail strip is rebuilt on each start because onStop detaches and invalidates the
        // adapter built here.
        buildThumbs();

        // Registered here and unregistered in onStop, so new-tile broadcasts only update the pager
        // while the activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(mGotNewTilesMessageReceiver,
                new IntentFilter(GOT_NEW_TILES));
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The update timer comes from setupCheckForUpdatesTimer in onResume. Cancelling, purging
        // and nulling it here makes the next onResume create a fresh one.
        if (timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        // The vendor message poll exists only for vendor spheres and is stopped while paused;
        // onResume registers it again.
        if (sphere.isVendorSphere() && (checkVendorTxtMsgsTimer != null))
            unregisterVendorTextMsgsTimer();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        setViewPagerHeight();

        if (timer == null)
            setupCheckForUpdatesTimer();

        if (sphere.isVendorSphere() && (checkVendorTxtMsgsTimer == null))
            registerVendorTextMsgsTimer();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Invalidates and detaches the thumbnail adapter and drops its views while the activity is
        // stopped; onStart builds a new adapter.
        thumbsAdapter.notifyDataSetInvalidated();
        thumbsView.removeAllViewsInLayout();
        thumbsView.setAdapter(null);

        Log.d("msg", "Removing broadcast receiver");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGotNewTilesMessageReceiver);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A voice note still playing or being recorded stops with the screen, with its timer.
        stopMediaPlayer();
        stopMediaRecorder();
    }

    @Override
    public void onBackPressed()
    {
        // While the full-picture fragment is open, Back closes it first, and only a further Back
        // reaches the default handling. The Up button takes the same path because it is sent as a
        // Back key.
        if (isShowingFullscreenUI && (pictureFullFragment != null))
            pictureFullFragment.close();
        else
            super.onBackPressed();
    }

    @Override
    protected boolean is3DScreen()
    {
        return false;
    }

    protected void setViewPagerHeight()
    {
        Log.d("msg", "setViewPagerHeight");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams p = viewPager.getLayoutParams();
        int marginDP = 100;
        // Converts the 100 dp bottom margin to pixels for the current density.
        int marginPX = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, marginDP, getResources().getDisplayMetrics());
        int adjustedTopStart = AppUtils.getRelativeTop(viewPager);
        // Height is the screen height minus the pager's top offset from AppUtils.getRelativeTop
        // minus the margin. For example, a 1920 px display, a top of 300 px and density 3 (100 dp
        // = 300 px) give 1920 - 300 - 300 = 1320 px.
        int netHeight = metrics.heightPixels - adjustedTopStart - marginPX;
        p.height = netHeight;
        viewPager.setLayoutParams(p);
    }

    protected void buildThumbs()
    {
        // The picture paths are collected under the app's private files directory and handed to
        // the thumbnail adapter together with the sphere.
        ArrayList<String> images = sphere.getPathsForAllPictures(this.getFilesDir().toString(), 2000);

        // Build thumbs
        thumbsView = (TwoWayView) findViewById(R.id.fulscreen_thumbs_list);
        thumbsView.setItemMargin(4);

        thumbsAdapter = new ThumbsListAdapter(this);
        thumbsAdapter.setTilesFilenames(images);
        thumbsAdapter.setSphere(sphere);
        thumbsView.setAdapter(thumbsAdapter);

        thumbsView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int pos, long id)
            {
                // Taps at positions at or past getNumImages are ignored. Otherwise the index is
                // stored and the pager scrolls, and the pager's page listener then refreshes the
                // social panel.
                if (pos < sphere.getNumImages())
                {
                    setCurrImageIndex(pos);
                    updateImage();
                }
            }
        });
    }

    protected void setCurrImageIndex(int newIndex)
    {
        this.currImageIndex = newIndex;
    }

    protected void updateImage()
    {
        // Smooth-scrolls to the stored index; the scroll goes through the page-change listener set
        // up in onCreate.
        viewPager.setCurrentItem(currImageIndex, true);
    }

    protected void updateSocialView(int index)
    {
        Tile tile = sphere.getTileAtIndex(index);
        // Nothing is updated when the sphere has no tile at the index.
        if (tile != null)
        {
            // Vendor tiles get the vendor panel only inside vendor spheres; any other tile,
            // including a vendor tile in a normal sphere, gets likes and comments.
            if (sphere.isVendorSphere() && tile.isVendorTile())
                updateVendorView(tile);
            else
            {
                // Hide vendor view
                if (vendorContainerView.getVisibility() == LinearLayout.VISIBLE)
                {
                    vendorContainerView.setVisibility(LinearLayout.GONE);
                    socialViewParent.setVisibility(LinearLayout.VISIBLE);
                }

                updateLikes(tile, index);
                updateComments(tile, index);
            }

            // Keeps the thumbnail strip's selection on the shown tile. This is skipped while the
            // strip does not exist yet, as on the first call from onCreate.
            if (thumbsView != null)
                thumbsView.setSelection(index);
        }
    }

    protected void updateLikes(Tile tile, int index)
    {
        // Set the list of people who liked this pic
        ArrayList<LikeObject> likes = sphere.getCachedLikesForTileAtIndex(currImageIndex);
        if (likes != null)
        {
            int i = 0;

            StringBuffer strBuf = new StringBuffer();
            // Joins the names with a comma and a space, so three likes show as name1, name2,
            // name3, with no separator before the first name.
            for (LikeObject like : likes)
            {
                if (i > 0)
                    strBuf.append(", ");
                strBuf.append(like.getName());

                i++;
            }

            socialViewLikesView.setText(strBuf.toString());

            // Mark any like activities as seen
            ArrayList<ParseObject> notifications = sphere.getTileUnseenNotificationsOfTile(tile.getObjectId(),
                    WhirliiNotifications.Type.LIKE_TILE);
            if ((notifications != null) && (notifications.size() > 0))
            {
                for (ParseObject notif : notifications)
                {
                    // Mark it in the local sphere data
                    sphere.markTileNotificationAsSeen(notif);
                }
            }
        }
        else
            socialViewLikesView.setText("");
    }

    protected void updateComments(Tile tile, int index)
    {
        ArrayList<CommentObject> comments = sphere.getCachedCommentsForTileAtIndex(index);

        // Clear any existing comments
        socialViewCommentsView.removeAllViews();

        // Add the current comments to the UI
        if (comments != null)
        {
            int i = 0;
            for (CommentObject comment : comments)
            {
                // One dp in pixels. At density 2 it is 2, so the 6 dp row gap becomes 12 px and
                // the 8 dp text offset becomes 16 px.
                int oneDP = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());

                // Create layout for whole row
                RelativeLayout rl = new RelativeLayout(this);
                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                rl.setLayoutParams(rlParams);

                // Create txt views
                RelativeLayout.LayoutParams commenterTxParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                TextView commenterNameTxtView = new TextView(this);
                commenterNameTxtView.setId(PERSON_NAME_ID);
                // The first row gets no top margin and later rows get a 6 dp gap. The comment text
                // below gets the same top margin, so the name and the text of a row stay level.
                if (i > 0)
                    commenterTxParams.setMargins(0, oneDP * 6, 0, 0);
                commenterNameTxtView.setLayoutParams(commenterTxParams);
                commenterNameTxtView.setText(comment.getName());

                RelativeLayout.LayoutParams commentTxtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                commentTxtParams.addRule(RelativeLayout.RIGHT_OF, commenterNameTxtView.getId());
                int topMargin = 0;
                if (i > 0)
                    topMargin = oneDP * 6;
                // The 8 dp left margin separates the comment text from the name it sits to the
                // right of.
                commentTxtParams.setMargins(oneDP * 8, topMargin, 0, 0);
                TextView commentTxtView = new TextView(this);
                commentTxtView.setLayoutParams(commentTxtParams);
                // trimToEmpty shows a null comment as an empty string and strips surrounding
                // whitespace.
                commentTxtView.setText(StringUtils.trimToEmpty(comment.getComment()));

                rl.addView(commenterNameTxtView);
                rl.addView(commentTxtView);

                // Add play voice note button if this is a voice attachment
                if (comment.type == CommentObjectType.VOICE_ATTACHMENT)
                {
                    // Align to the right of the row
                    RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    btnParams.setMargins(0, 0, 6 * oneDP, 0);
                    btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                    ImageButton playButton = new ImageButton(this);
                    playButton.setLayoutParams(btnParams);
                    playButton.setBackgroundResource(R.drawable.play_button_small);
                    // The tag carries the comment, so the click listener reads the user id and
                    // file names from the clicked view rather than from a loop variable.
                    playButton.setTag(comment);
                    final NewSphereFullscreenPhotoViewActivity activity = this;
                    playButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Log.d("msg", "Play commented out");

                            CommentObject comment = (CommentObject) v.getTag();

                            // Hands the button over as well, so playback can tell a tap on another
                            // note from a tap on the one already playing.
                            activity.playPauseVoiceRecord((ImageButton) v, comment.userId, comment.localAttachmentFilename,
                                    comment.remoteAttachmentFileName);
                        }
                    });

                    rl.addView(playButton);
                }

                // Add the row to the comments list
                socialViewCommentsView.addView(rl);

                i++;
            }

            // Mark any comment activities as seen
            ArrayList<ParseObject> notifications = sphere.getTileUnseenNotificationsOfTile(tile.getObjectId(),
                    WhirliiNotifications.Type.COMMENT);
            if ((notifications != null) && (notifications.size() > 0))
            {
                for (ParseObject notif : notifications)
                {
                    // Mark it in the local sphere data
                    Log.d("msg", "Marking comment activity as seen " + notif.getObjectId());
                    sphere.markTileNotificationAsSeen(notif);
                }
            }
        }
    }

    public void updateVendorView(Tile tile)
    {
        Log.d("msg", "updateVendorView");

        // Show vendor view, hide likes/comments
        vendorContainerView.setVisibility(LinearLayout.VISIBLE);
        socialViewParent.setVisibility(LinearLayout.GONE);

        // The fragment is created and committed only on the first vendor tile. Later vendor tiles
        // reuse the attached fragment through loadData.
        if (vendorFragment == null)
        {
            // Add it to the screen
            Log.d("msg", "Creating vendor fragment for the first time");
            vendorFragment = new VendorViewFragment();
            vendorFragment.setTile(tile);
            FragmentManager fragMgr = getSupportFragmentManager();
            FragmentTransaction transaction = fragMgr.beginTransaction();
            transaction.add(R.id.fullscreen_vendor_view_container, vendorFragment);
            transaction.commit();
        }
        else
            vendorFragment.loadData(tile);
    }

    @Override
    public void menuTapped(View view)
    {
        // Toggles the menu fragment's visibility according to its own myIsMenuVisible state.
        if (menu.myIsMenuVisible())
            menu.hide();
        else
            menu.show();
    }

    public void menuTutorialTapped(View view)
    {
        showTutorial(R.id.fullscreen_root);
    }

    public void likeTapped(View view)
    {
        // Check for tutorial
        ActionWithTutorial action = ActionWithTutorial.LIKE;
        // The like tutorial is never shown in vendor spheres; there the like is processed at once.
        if (!sphere.isVendorSphere() && TutorialManager.mustShowTutorial(action, this))
        {
            actionInQueue = action;
            TutorialManager.showTutorial(action, this);
        }
        else
        {
            // Check if we can send
            if (!AppSingleton.getSingleton().isNetworkReachable(this))
                showMustHaveNetworkDialog();
            else
            {
                Tile tile = sphere.getTileAtIndex(currImageIndex);

                if (tile != null)
                {
                    // A like needs the tile's remote object; without it the tap is only logged.
                    if (tile.getRemoteObject() != null)
                    {
                        // Check if we already like this pic (had to check local cache)
                        ArrayList<LikeObject> likes = sphere.getCachedLikesForTileAtIndex(currImageIndex);
                        boolean isLiked = true;
                        // If already liked, normal tiles return without any change. Vendor tiles
                        // unlike, and the current user's LikeObject is removed from the cached
                        // list.
                        if (sphere.hasLikedTile(currImageIndex))
                        {
                            Log.d("msg", "We already liked");

                            // Unlike only if vendor
                            if (!tile.isVendorTile())
                                return;

                            tile.unlike(sphere);
                            isLiked = false;

                            // Remove current like from the list
                            LikeObject likeObj = sphere.getLikeObjForCurrentUser(currImageIndex);
                            if (likeObj != null)
                                likes.remove(likeObj);
                        }
                        else
                        {
                            // If not yet liked, the like is posted and a LikeObject built from the
                            // current user's id, firstName and lastName is appended. A new list is
                            // created when nothing was cached.
                            tile.postLike(sphere);

                            // Add to cached list
                            LikeObject like = new LikeObject(ParseUser.getCurrentUser().getObjectId(),
                                    ParseUser.getCurrentUser().getString("firstName"), ParseUser.getCurrentUser()
                                    .getString("lastName"));
                            if (likes == null)
                                likes = new ArrayList<LikeObject>();
                            likes.add(like);
                        }

                        // The edited list is written back, so later reads of the cached likes see
                        // the toggle.
                        sphere.setCachedLikesForTileAtIndex(currImageIndex, likes);

                        // Update likes on screen
                        if (tile.isVendorTile())
                        {
                            // For vendor tiles the view is cast to Button, so this branch expects
                            // the tapped like button. Its heart background is swapped: filled when
                            // liked, white when not.
                            Button likeButton = (Button) view;
                            if (isLiked)
                                likeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.hearth));
                            else
                                likeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.hearth_white));
                        }
                        else
                            updateLikes(tile, currImageIndex);
                    }
                    else
                        Log.d("msg", "Ooops, we do not have remote object");
                }
                else
                    Log.d("msg", "oops, we dont have tile");
            }
        }
    }

    public void commentTapped(View view)
    {
        AddCommentFragment fragment = new AddCommentFragment();
        // Pass the current list of comments
        ArrayList<CommentObject> comments = sphere.getCachedCommentsForTileAtIndex(currImageIndex);
        // When no comments are cached, an empty list is stored first and read back, so the
        // fragment receives whatever list the cache now returns for this index.
        if (comments == null)
        {
            sphere.setCachedCommentsForTileAtIndex(currImageIndex, new ArrayList<CommentObject>());
            comments = sphere.getCachedCommentsForTileAtIndex(currImageIndex);
        }

        fragment.setupData(currImageIndex, comments, sphere);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
        // The comment fragment replaces the content of fullscreen_root with slide animations.
        // Adding the transaction to the back stack lets Back bring the photo view back.
        transaction.replace(R.id.fullscreen_root, fragment);
        transaction.addToBackStack(null);

        transaction.commit();
    }

    public void addTapped(View view)
    {
        showAddDialog();
    }

    public void chatTapped(View view)
    {
        toggleChat();
    }

    public void shareTapped(View view)
    {
        Intent intent = new Intent(this, SharePictureActivity.class);
        // Passes the current index under the same extra key that this activity reads in onCreate.
        intent.putExtra("selectedImageIndex", currImageIndex);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After a tutorial, the queued action is replayed with a null view. Only the five actions
        // listed here are handled; any other queued action is ignored.
        if ((requestCode == TutorialManager.REQ_SHOW_TUTORIAL) && (actionInQueue != null))
        {
            switch (actionInQueue)
            {
                case NEW_ALBUM:
                    Intent intent = new Intent(this, UnifiedCameraActivity.class);
                    intent.putExtra("isNewSphere", true);
                    startActivity(intent);
                    break;
                case VOICE_NOTE:
                    recordTapped(null);
                    break;
                case LIKE:
                    likeTapped(null);
                    break;
                case COMMENT:
                    commentTapped(null);
                    break;
                case ADD:
                    addTapped(null);
                    break;
            }
        }
        else if (requestCode == REQUEST_UNIFIED_CAMERA_ADD)
        {
            // Result of the camera screen opened for adding tiles. On success the new tiles are
            // added; otherwise addingNewTiles is reset.
            showingSubActivity = false;
            if (resultCode == RESULT_OK)
                addNewTiles(data);
            else
                addingNewTiles = false;
        }
    }

    @Override
    protected void afterSavingNewPictures()
    {
        Log.d("msg", "afterSavingNewPictures");
        // Make sure it runs in UI thread
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The tile count is re-read from the sphere and the pager is notified, so the
                // newly saved pictures become reachable pages.
                photoPagerAdapter.updateNumOfTiles();
            }
        });
    }

    public void showMustHaveNetworkDialog()
    {
        Toast toast = Toast.makeText(this, "You must have Internet connectivity to be able to post likes",
                Toast.LENGTH_SHORT);
        toast.show();
    }

    public void playVideoTapped(View view)
    {
        Log.d("msg", "Play video tapped");
        Tile tile = sphere.getTileAtIndex(currImageIndex);
        // Only video tiles react, and only when their page fragment is still registered in the
        // adapter.
        if (tile.isVideoTile())
        {
            PhotoFragment currFragment = photoPagerAdapter.getRegisteredFragment(currImageIndex);
            if (currFragment != null)
            {
                currFragment.showVideoUI();
            }
        }
    }

    public MediaController myGetMediaController()
    {
        // The controller is created on the first request and the same instance is returned
        // afterwards.
        if (mediaController == null)
            mediaController = new MediaController(this);

        return mediaController;
    }

    protected void showFullscreenUI()
    {
        // The flag stops repeated image taps from stacking several full-picture fragments on top
        // of each other.
        if (isShowingFullscreenUI == false)
        {
            Log.d("msg", "showFullscreenUI");

            pictureFullFragment = new PictureFullFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fullscreen_root, pictureFullFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();

            isShowingFullscreenUI = true;
        }
    }

    public void clearPictureFullFragment()
    {
        // Resets both the reference and the flag, so Back falls through to the default and the
        // next image tap can open a new fragment.
        pictureFullFragment = null;
        isShowingFullscreenUI = false;
    }

    public void joinSphere(String joinCode)
    {
        Log.d("msg", "joinSphere " + joinCode);

        // Show loading indicator
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.menu_join_progressbar);

        // Verify join code
        JoinCodeVerifier jv = new JoinCodeVerifier(this, progressBar, this);
        // The verifier receives the menu's progress bar to show while the code is being checked.
        jv.verifyCode(joinCode);
    }

    public int getCurrImageIndex()
    {
        return currImageIndex;
    }

    public Sphere getSphere()
    {
        return sphere;
    }

    /**
     * One pager page for one tile. It reads its tile index from the arguments set in getItem and
     * the sphere from AppSingleton instead of from the hosting activity.
     */
    public static class PhotoFragment extends Fragment
    {
        public static final String INDEX = "index";
        protected ViewGroup mContainer;

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState)
        {
            final View rootView = inflater.inflate(R.layout.fullscreen_photo_fragment,
                    container, false);

            Bundle args = getArguments();

            int index = args.getInt(INDEX);

            ImageView imageView = (ImageView) rootView.findViewById(R.id.photoView);
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Tapping the photo opens the full-picture overlay; the cast expects this
                    // activity as host.
                    NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) getActivity();
                    activity.showFullscreenUI();
                }
            });
            mContainer = container;

            Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
            Tile tile = sphere.getTileAtIndex(index);
            if (tile != null)
            {
                String path = sphere.getAbsoluteImagePathForIndex(index);

                // Build an image loader
                ImageLoader imageLoader = new ImageLoader(imageView);
                ImageLoaderParams params = new ImageLoaderParams(path, 600);
                // Runs on THREAD_POOL_EXECUTOR so that the up to five live pages can load their
                // images in parallel instead of waiting on AsyncTask's serial default.
                imageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

                // Check if we need to show play button for video
                if (tile.isVideoTile())
                {
                    View playButton = rootView.findViewById(R.id.playButton);
                    playButton.setVisibility(View.VISIBLE);

                    VideoView videoView = (VideoView) rootView.findViewById(R.id.videoView);
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer)
                        {
                            Log.d("msg", "Completed playing");
                            hideVideoUI();

                            ImageButton button = (ImageButton) rootView.findViewById(R.id.playButton);
                            rootView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                // If this is vendor sphere, show like and fb like buttons
                if (tile.isVendorTile())
                {
                    Button likeButton = (Button) rootView.findViewById(R.id.vendorLikeButton);
                    likeButton.setVisibility(View.VISIBLE);

                    if (sphere.hasLikedTile(index))
                        likeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.hearth));
                    else
                        likeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.hearth_white));

                    // The Facebook like view is shown only when the tile has a non-empty vendor
                    // Facebook id, which it uses as a page object.
                    if ((tile.getVendorFacebook() != null) && (tile.getVendorFacebook().length() > 0))
                    {
                        LikeView fbLikeView = (LikeView) rootView.findViewById(R.id.vendorFBLikeButton);
                        fbLikeView.setVisibility(View.VISIBLE);
                        fbLikeView.setObjectIdAndType(tile.getVendorFacebook(), LikeView.ObjectType.PAGE);
                    }
                }
            }

            return rootView;
        }

        public ViewGroup getContainer()
        {
            return mContainer;
        }

        public void showVideoUI()
        {
            View rootView = getView();

            VideoView videoView = (VideoView) rootView.findViewById(R.id.videoView);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.photoView);
            ImageButton playButton = (ImageButton) rootView.findViewById(R.id.playButton);
            NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) getActivity();
            final MediaController mediaController = activity.myGetMediaController();
            // The shared controller is anchored to the activity's social panel and attached to
            // this page's video view.
            mediaController.setAnchorView(activity.socialViewParent);
            videoView.setMediaController(mediaController);

            videoView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);

            int index = getArguments().getInt(INDEX);
            Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
            Tile tile = sphere.getTileAtIndex(index);

            // The local file is used only when its path is set and the file exists on disk.
            // Otherwise a URL for the attached filename is generated through AmazonClient and
            // streamed.
            boolean hasLocal = false;
            if (tile.getLocalMediaURL() != null)
            {
                File file = new File(tile.getLocalMediaURL());
                if (file.exists())
                    hasLocal = true;
            }

            if (hasLocal)
            {
                Log.d("msg", "Great, can play locally");

                videoView.setVideoPath(tile.getLocalMediaURL());
            }
            else
            {
                Log.d("msg", "Must play remote");

                Log.d("msg", "Remote video attached filename is " + tile.getAttachedFilename());
                URL remoteURL = AmazonClient.getSingleton().generateURLForFile(tile.getAttachedFilename());
                String remoteURLString = remoteURL.toString();
                Log.d("msg", "Remote url is " + remoteURLString);

                videoView.setVideoPath(remoteURLString);
            }

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
                {
                    Log.d("msg", "Error with video video "  + what + " " + extra);
                    // Returning false marks the error as not handled here, so the VideoView's own
                    // error handling still runs.
                    return false;
                }
            });

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer)
                {
                    // The controls appear once the video is prepared.
                    mediaController.show();
                }
            });

            videoView.start();
        }

        public void hideVideoUI()
        {
            View rootView = getView();

            VideoView videoView = (VideoView) rootView.findViewById(R.id.videoView);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.photoView);
            ImageButton playButton = (ImageButton) rootView.findViewById(R.id.playButton);

            // Stops playback and detaches the shared controller from both the video view and its
            // anchor before the photo is swapped back in.
            videoView.stopPlayback();
            videoView.setMediaController(null);
            NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) getActivity();
            final MediaController mediaController = activity.myGetMediaController();
            mediaController.setAnchorView(null);

            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // The play button is shown again so the video can be restarted.
            playButton.setVisibility(View.VISIBLE);
        }
    }

    protected class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * -1 means the count has not been read yet. getCount fills it in lazily, and
         * updateNumOfTiles refreshes it.
         */
        protected int numOfTiles;
        /**
         * Live page fragments keyed by position. Weak references let a page fragment be collected
         * even while it is still listed here.
         */
        SparseArray<WeakReference<PhotoFragment>> registeredFragments = new SparseArray<WeakReference<PhotoFragment>>();
        private Sphere sphere;

        public PhotoPagerAdapter(FragmentManager fm, Sphere theSphere)
        {
            super(fm);

            this.sphere = theSphere;

            registeredFragments = new SparseArray<WeakReference<PhotoFragment>>();

            numOfTiles = -1;
        }

        public void updateNumOfTiles()
        {
            // Re-reads the count and notifies the pager. The existing pages stay as they are, and
            // positions beyond the old count become reachable.
            numOfTiles = sphere.getNumOfTiles();

            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int i)
        {
            Fragment fragment = new PhotoFragment();
            Bundle args = new Bundle();
            args.putInt(PhotoFragment.INDEX, i);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount()
        {
            // On the first call the count is read from the sphere and kept until updateNumOfTiles
            // runs.
            if (numOfTiles == -1)
                numOfTiles = sphere.getNumOfTiles();

            return numOfTiles;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Titles are 1-based, so position 0 gives "OBJECT 1".
            return "OBJECT " + (position + 1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // super returns either an existing or restored fragment or a new one from getItem;
            // either way it is recorded under its position.
            PhotoFragment fragment = (PhotoFragment) super.instantiateItem(container, position);
            registeredFragments.put(position, new WeakReference<PhotoFragment>(fragment));
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // The entry is dropped before the page is destroyed, so getRegisteredFragment returns
            // null for pages that are no longer live.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public PhotoFragment getRegisteredFragment(int position)
        {
            WeakReference<PhotoFragment> ref = registeredFragments.get(position);
            // Returns null both when no entry exists and when the referenced fragment has already
            // been collected.
            if ((ref != null) && (ref.get() != null))
                return ref.get();
            else
                return null;
        }

        public void clearAll()
        {
            // Clean previous fragments and views
            FragmentManager fragMgr = getSupportFragmentManager();
            for (int i = 0; i < registeredFragments.size(); i++)
            {
                // Each fragment that is still alive is removed in its own transaction; the map is
                // cleared afterwards.
                PhotoFragment fragment = registeredFragments.valueAt(i).get();
                if (fragment != null)
                    fragMgr.beginTransaction().remove(fragment).commit();
            }

            registeredFragments.clear();
        }
    }

    // BEGIN STuff for voice note
    public void showVoiceLayout()
    {
        LinearLayout voiceLayout = (LinearLayout) findViewById(R.id.voice_record_layout);
        voiceLayout.setVisibility(View.VISIBLE);

        TextView timeView = (TextView) findViewById(R.id.record_voice_time);
        // Each time the layout opens, the timer reads "00:00" and the record button shows the idle
        // icon.
        timeView.setText("00:00");

        ImageButton recordButton = (ImageButton) voiceLayout.findViewById(R.id.start_record_voice);
        recordButton.setImageDrawable(getResources().getDrawable(R.drawable.radio_recording_icon));
    }

    public void hideVoiceLayout()
    {
        // Disable done button too
        View doneButton = findViewById(R.id.done_record_voice);
        // The done button is disabled whenever the layout hides; startVoiceRecord enables it once
        // recording is running.
        doneButton.setEnabled(false);

        LinearLayout voiceLayout = (LinearLayout) findViewById(R.id.voice_record_layout);
        voiceLayout.setVisibility(View.GONE);
    }

    public void recordTapped(View view)
    {
        // Check for tutorial
        ActionWithTutorial action = ActionWithTutorial.VOICE_NOTE;
        // If the voice-note tutorial is due, it is shown and the action queued; onActivityResult
        // calls this method again afterwards.
        if (TutorialManager.mustShowTutorial(action, this))
        {
            actionInQueue = action;
            TutorialManager.showTutorial(action, this);
        }
        else
        {
            showVoiceLayout();
        }
    }

    public void recordVoiceTapped(View view)
    {
        // The same button starts a recording and, while one is running, finishes and saves it.
        if (isRecordingVoice == false)
        {
            // Start new recording
            startVoiceRecord();
        }
        else
        {
            // Finish and send
            finishVoiceRecord(view);
        }
    }

    public void startVoiceRecord()
    {
        Log.d("msg", "startVoiceRecord");

        // Both names come from the attachment count of the current tile; they are read one after
        // the other so they share the same count.
        String localFilename = getLocalVoiceRecordFilename();
        String remoteFilename = getRemoteVoiceRecordFilename();

        try
        {
            // MediaRecorder requires this order: audio source, output format, output file,
            // encoder, then prepare and start. A failure during setup or prepare returns before
            // any UI change, so isRecordingVoice stays false.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(this.outputFormat);
            mediaRecorder.setOutputFile(localFilename);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        catch (Exception e)
        {
            Log.d("msg", "Exception while setting up media recorder: " + e);
            return;
        }

        try
        {
            mediaRecorder.prepare();
        }
        catch (IllegalStateException e)
        {
            Log.d("error", "StartVoiceRecord --> failed to prepare mediaRecorder " + e.getMessage());
            return;
        }
        catch (IOException e)
        {
            Log.d("error", "StartVoiceRecord --> failed to prepare mediaRecorder " + e.getMessage());
            return;
        }

        try
        {
            mediaRecorder.start();
        }
        catch (IllegalStateException e)
        {
            // A failure in start is only logged; the UI still switches to the recording state
            // below.
            Log.d("error", "StartVoiceRecord --> failed to start mediaRecorder " + e.getMessage());
        }

        ImageButton recordButton = (ImageButton) findViewById(R.id.start_record_voice);

        // Repeating animation that alternates the two recording icons every 500 ms.
        AnimationDrawable animation = new AnimationDrawable();
        animation.setOneShot(false);
        animation.addFrame(getResources().getDrawable(R.drawable.radio_recording_icon), 500);
        animation.addFrame(getResources().getDrawable(R.drawable.radio_recording_icon_2), 500);

        recordButton.setImageDrawable(animation);
        animation.start();

        // Enable done button
        View doneButton = findViewById(R.id.done_record_voice);
        doneButton.setEnabled(true);

        isRecordingVoice = true;

        // Create attachment but not save it to cloud
        voiceAttachment = new TileAttachment(localFilename, remoteFilename,
                ParseUser.getCurrentUser().getObjectId(), sphere.getTileAtIndex(currImageIndex));

        recordStartDate = new Date();
        final LinearLayout voiceLayout = (LinearLayout) findViewById(R.id.voice_record_layout);
        final TextView timeView = (TextView) voiceLayout.findViewById(R.id.record_voice_time);
        timeView.setText("00:00");

        // A timer left from an earlier recording is stopped before a new one is created.
        if ((recordTimer != null) && (!recordTimer.isShutdown()))
            recordTimer.shutdownNow();

        final NewSphereFullscreenPhotoViewActivity activity = this;

        // Start timer to show record progress
        recordTimer = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(3);
        // Runs at once and then one second after each run finishes. The work happens on a pool
        // thread, and the text update is posted to the UI thread.
        recordTimer.scheduleWithFixedDelay(new Runnable()
        {
            @Override
            public void run()
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Update UI for count down
                        // Only if this is visible of course
                        if (voiceLayout.getVisibility() == View.VISIBLE)
                        {
                            DateTime dateTimeCompareDate = new DateTime(recordStartDate);
                            DateTime dateTimeNow = new DateTime(Calendar.getInstance());

                            Minutes minutes = Minutes.minutesBetween(dateTimeCompareDate, dateTimeNow);
                            Seconds seconds = Seconds.secondsBetween(dateTimeCompareDate, dateTimeNow);

                            // Whole minutes and the seconds within the minute. After 75 s this
                            // gives 1 and 75 % 60 = 15, so "01:15"; after 3725 s it gives "62:05",
                            // since the minutes are not wrapped.
                            String str = String.format("%02d:%02d", minutes.getMinutes(), seconds.getSeconds() % 60);

                            timeView.setText(str);
                        }
                    }
                });
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    private String getLocalVoiceRecordFilename()
    {
        // The local copy sits in the root of external storage under the same name as the remote
        // file.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getRemoteVoiceRecordFilename();
    }

    private String getRemoteVoiceRecordFilename()
    {
        String extension = VideoUtils.getExtension(outputFormat);

        Tile tile = sphere.getTileAtIndex(currImageIndex);
        // The tile's current attachment count becomes the last part of the name, so a tile that
        // already has two attachments gets suffix 2.
        int voiceIndex = AppSingleton.getSingleton().getTileAttachmentDAO().getTileAttachmentsCountByTile(tile);

        // The name has the form tile_<sphere id>_<tile index>_<user id>_<count><extension>, where
        // the extension comes from outputFormat.
        return "tile_" + sphere.getObjectId() + "_" + tile.getIndex() + "_" + ParseUser.getCurrentUser().getObjectId()
                + "_" + voiceIndex + extension;
    }

    private void stopMediaRecorder()
    {
        Log.d("msg", "stopMediaRecorder");

        // Stop timer
        if (recordTimer != null)
        {
            // The progress timer is shut down and dropped first, so the elapsed time stops
            // updating.
            recordTimer.shutdown();
            recordTimer = null;
        }

        if (mediaRecorder != null)
        {
            try
            {
                // stop throws a RuntimeException when the recorder never started or no audio was
                // captured yet (done or cancel tapped right after start); it is released either
                // way.
                mediaRecorder.stop();
            }
            catch (RuntimeException e)
            {
                Log.d("msg", "Error at stopMediaRecorder " + e.toString());
            }

            // The recorder is released and dropped whether or not stop succeeded. isRecordingVoice
            // is reset only when a recorder existed.
            mediaRecorder.release();
            mediaRecorder = null;

            isRecordingVoice = false;
        }
    }

    public void finishVoiceRecord(View view)
    {
        Log.d("msg", "finishVoiceRecord");

        // Stopping the recorder before saving means the audio file is finished when the attachment
        // is stored and sent.
        stopMediaRecorder();
        hideVoiceLayout();

        // Save to DB as a tile attachment URL and save to local DB
        saveVoiceRecording();
    }

    private void saveVoiceRecording()
    {
        Log.d("msg", "saveVoiceRecording");

        try
        {
            Log.d("msg", "saving tile locally");
            // Set this tile as a voice note
            Tile tile = sphere.getTileAtIndex(currImageIndex);
            tile.setType(TileType.TILE_TYPE_VOICE_NOTE);
            tile.saveLocal();

            Log.d("msg", "saving attachment locally");
            // Save attachment locally
            voiceAttachment.insertLocal();

            // Add this attachment to the tile
            tile.addAttachment(voiceAttachment);

            // Also add to the cached attached comments
            CommentObject voiceComment = new CommentObject(voiceAttachment);
            sphere.addCommentToCache(currImageIndex, voiceComment);

            // Also update notes
            if (tile.isVendorTile())
                vendorFragment.showVoiceNotes();
            else
                updateComments(tile, currImageIndex);

            Log.d("msg", "Enabling play voice button");

            // Send attachment to cloud
            voiceAttachment.sendAttachmentToParseAndUpdateLocal();

            Log.d("msg", "saving attachment on cloud");
            // Save attachment on cloud
            MediaSyncManager.getSingleton().sendVoiceAttachmentToCloudServer(voiceAttachment);
        }
        catch (Exception e)
        {
            Log.d("msg", "Error while savingVoiceRecording " + e.getMessage());
        }
    }

    public void cancelVoiceRecord(View view)
    {
        // Cancelling stops and hides like finishing, but skips saveVoiceRecording, so nothing is
        // stored.
        stopMediaRecorder();
        hideVoiceLayout();
    }

    public void playPauseVoiceRecord(ImageButton button, String userId, String localFileName, String remoteFileName)
    {
        // Stop any other play in progress
        if ((playButton != null) && (button != playButton))
        {
            Log.d("msg", "VOICE: Other button touched");
            stopMediaPlayer();
        }
        else
            Log.d("msg", "VOICE: Same button touched");

        playButton = button;

        // isPlayingVoice is still true while paused, so pauseMediaPlayer both pauses and resumes.
        if (isPlayingVoice)
        {
            Log.d("msg", "VOICE: Will pause");
            pauseMediaPlayer();
        }
        else
        {
            Log.d("msg", "VOICE: Will play");
            playAttachment(userId, localFileName, remoteFileName);
        }
    }

    private void playAttachment(String userId, String localFileName, String remoteFileName)
    {
        isPlayingVoice = true;
        Log.d("msg", "playAttachment " + userId + " " + localFileName + " " + remoteFileName);

        // Only the current user's own notes with a local name are played from the local file; all
        // other notes are streamed from a URL generated by AmazonClient.
        if ((localFileName != null) && userId.equals(ParseUser.getCurrentUser().getObjectId()))
        {
            // We'll play the local file
            Log.d("msg", "Will play local file " + localFileName);

            startMediaPlayer(localFileName);
        }
        else
        {
            // We'll get a remote URL
            URL remoteURL = AmazonClient.getSingleton().generateURLForFile(remoteFileName);
            String remoteURLString = remoteURL.toString();
            Log.d("msg", "Will play remote file " + remoteURLString);

            startMediaPlayer(remoteURLString);
        }
    }

    private void startMediaPlayer(String filename)
    {
        Log.d("msg", "will play file " + filename);

        // A new player is created for each start. Preparing is asynchronous; onPrepared starts
        // playback and shows the pause icon on the current button.
        mediaPlayer = new MediaPlayer();
        try
        {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(filename);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                public void onPrepared(MediaPlayer mp)
                {
                    Log.d("msg", "MediaPlayer OnPrepared");
                    mp.start();
                    playButton.setBackgroundResource(R.drawable.pause_button_small);
                }
            });
            final NewSphereFullscreenPhotoViewActivity activity = this;
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                public void onCompletion(MediaPlayer mp)
                {
                    // At the end of the note the player is released and the button goes back to
                    // the play icon.
                    activity.stopMediaPlayer();
                }
            });
        }
        catch (IllegalStateException e)
        {
            Log.e("error", "StartMediaPlayer::prepare failed " + e.getMessage());
        }
        catch (IOException e)
        {
            Log.e("error", "StartMediaPlayer::prepare failed " + e.getMessage());
        }
    }

    private void stopMediaPlayer()
    {
        // Clears the flag, releases the player and resets the current button's icon; it also runs
        // in onDestroy.
        isPlayingVoice = false;
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (playButton != null)
            playButton.setBackgroundResource(R.drawable.play_button_small);
    }

    private void pauseMediaPlayer()
    {
        if (mediaPlayer != null)
        {
            // Toggles by the player's own state: a playing note pauses and shows the play icon, a
            // paused one resumes and shows the pause icon.
            if (mediaPlayer.isPlaying())
            {
                Log.d("msg", "pausing media player");
                mediaPlayer.pause();
                playButton.setBackgroundResource(R.drawable.play_button_small);
            }
            else
            {
                Log.d("msg", "resuming media player");
                mediaPlayer.start();
                playButton.setBackgroundResource(R.drawable.pause_button_small);
            }
        }
    }

    // END STUFF for voice note
    @Override
    protected void afterGotUpdatedSocialData()
    {
        Log.d("msg", "NewSphereFullscreen::afterGotUpdatedSocialData");
        // Fresh social data redraws the panel of the tile currently shown.
        updateSocialView(currImageIndex);
    }

    public void deleteTapped(View view)
    {
        Log.d("msg", "Delete tapped");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final NewSphereFullscreenPhotoViewActivity activity = this;
        builder.setMessage("This action can not be undone")
                .setTitle("Are you sure you want to delete this picture?")
                .setPositiveButton("Yes, Delete", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        Tile tile = sphere.getTileAtIndex(currImageIndex);
                        if (tile != null)
                        {
                            Log.d("msg", "Will delete tile");

                            // The tile is deleted through the sphere, which is given this
                            // activity.
                            sphere.deleteTile(tile, true, activity);

                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppSingleton.getSingleton().getAppContext());
                            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

                            // Regenerate textureatlas if we have 64 images or fewer
                            if (sphere.getNumOfTiles() <= 64)
                            {
                                Log.d("msg", "Will rebuild atlas");
                                TextureMapBuilder tmBuilder = new TextureMapBuilder();
                                ArrayList<Bitmap> atlasPages = tmBuilder.buildTextureMap(sphere,
                                        (ArrayList<Tile>)sphere.getTiles().clone(), activity, null, null);
                                Log.d("msg", "After rebuilding texturemap");
                                sphere.saveAtlasTextureOnLocalStorage(atlasPages, activity,
                                        new Sphere.FinishWritingTextureAtlasCallback()
                                {
                                    @Override
                                    public void finishedWritingTextureAtlas()
                                    {
                                    }
                                });
                            }
                            else
                            {
                                // Reset indices
                                sharedPrefsEditor.putBoolean("mustResetTileCycling", true);
                            }

                            // Move to the prev one
                            if (currImageIndex > 0)
                                currImageIndex--;

                            // Adjust the scroll for the pages - remove first to make sure it will
                            // force re-create the views afterwards
                            viewPager.removeAllViews();
                            viewPager.setAdapter(null);
                            photoPagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), sphere);
                            viewPager.setAdapter(photoPagerAdapter);
                            buildThumbs();
                            viewPager.setCurrentItem(currImageIndex);

                            // Preferences are committed last, so the reset flag is saved only when
                            // a tile was actually deleted.
                            sharedPrefsEditor.commit();
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void registerVendorTextMsgsTimer()
    {
        if (checkVendorTxtMsgsTimer == null)
        {
            Log.d("msg", "registerVendorTextMsgsTimer");
            // The first check runs 3 s after registration and each later one 3 s after the
            // previous run finishes.
            checkVendorTxtMsgsTimer = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(3);

            final NewSphereFullscreenPhotoViewActivity activity = this;

            checkVendorTxtMsgsTimer.scheduleWithFixedDelay(new Runnable()
            {
                @Override
                public void run()
                {
                    // Guards against overlapping checks.
                    if (!isCheckingNewVendorMsgs)
                    {
                        isCheckingNewVendorMsgs = true;

                        Tile tile = sphere.getTileAtIndex(currImageIndex);
                        // Only a vendor tile whose remote object has its data fetched is checked;
                        // any other tile just clears the flag.
                        if (tile.isVendorTile() && tile.getRemoteObject().isDataAvailable())
                        {
                            // Get all text messages since the last one we have
                            Date since = null;
                            // since is the creation time of the last message held by the fragment,
                            // the current time when that is null, and null when the fragment holds
                            // no messages.
                            ArrayList<ParseObject> currMsgs = vendorFragment.getTextMsgs();
                            if (currMsgs.size() > 0)
                            {
                                since = currMsgs.get(currMsgs.size() - 1).getCreatedAt();
                                if (since == null)
                                    since = new Date();
                            }

                            // Get latest messages; null when the query failed, and the next tick
                            // tries again
                            List<ParseObject> newChatMsgs = VendorManager.getCurrentUserMessages(
                                    tile.getRemoteObject(), since);
                            // An empty or null result clears the flag and waits for the next tick.
                            if ((newChatMsgs == null) || (newChatMsgs.size() == 0))
                                isCheckingNewVendorMsgs = false;
                            else
                            {
                                // See which messages are really new
                                ArrayList<ParseObject> reallyNewMsgs = new ArrayList<ParseObject>();
                                for (ParseObject newMsg : newChatMsgs)
                                {
                                    boolean exists = false;
                                    // Only compare against the last 5 messages
                                    int stop = currMsgs.size() - 5;
                                    if (stop < 0)
                                        stop = 0;
                                    for (int i = currMsgs.size() - 1; i >= stop; i--)
                                    {
                                        ParseObject msgComp = currMsgs.get(i);
                                        if (msgComp.getObjectId().equals(newMsg.getObjectId()))
                                        {
                                            exists = true;
                                            break;
                                        }
                                    }

                                    if (!exists)
                                        reallyNewMsgs.add(newMsg);
                                }

                                if (reallyNewMsgs.size() > 0)
                                {
                                    // Add to current messages
                                    currMsgs.addAll(reallyNewMsgs);

                                    // Add to UI
                                    activity.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            vendorFragment.showTextMsgs();
                                        }
                                    });
                                }

                                isCheckingNewVendorMsgs = false;
                            }
                        }
                        else
                            isCheckingNewVendorMsgs = false;
                    }
                }
            }, 3, 3, TimeUnit.SECONDS);
        }
    }

    protected void unregisterVendorTextMsgsTimer()
    {
        Log.d("msg", "unregisterVendorTextMsgsTimer");

        if (checkVendorTxtMsgsTimer != null)
        {
            // shutdown lets a running check finish, and nulling the field lets onResume register a
            // new poll.
            checkVendorTxtMsgsTimer.shutdown();
            checkVendorTxtMsgsTimer = null;
        }
    }

    private BroadcastReceiver mGotNewTilesMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("msg", "Received message from local broadcast message");

            // Only GOT_NEW_TILES broadcasts whose "objectId" extra matches this sphere's id react,
            // and they only refresh the pager's tile count.
            if (GOT_NEW_TILES.equals(intent.getAction()))
            {
                Log.d("msg", "is got new tiles one");
                String sphereId = intent.getStringExtra("objectId");
                // See if it is our sphere
                if (sphere.getObjectId().equals(sphereId))
                {
                    Log.d("msg", "is our sphere");

                    photoPagerAdapter.updateNumOfTiles();
                }
            }
        }
    };
}
