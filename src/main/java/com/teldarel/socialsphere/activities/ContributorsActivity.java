package com.teldarel.socialsphere.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.DecodeProfileImageThread;
import com.teldarel.socialsphere.ProfileImageViewHolder;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.UserHelper;
import com.teldarel.socialsphere.WhirliiUser;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Shows a list of contributors who have been added to a Sphere. It shows when
 * each user last viewed the Sphere.
 */
public class ContributorsActivity extends BaseActivity
{
    /**
     * Passed to DecodeProfileImageThread as the size limit for decoded profile pictures.
     */
    private static final int IMAGE_MAX_SIZE = 128;

    private List<ParseUser> contributors;
    private ContributorsAdapter listAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contributors);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        loadContributors();
    }

    // Fills the list with the owner of the current Sphere followed by its shared users
    protected void loadContributors() {
        Log.d("msg","loadContributors");
        Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
        ParseObject sphereRemote = sphere != null ? sphere.getRemoteObject() : null;
        // Each check guards the next: the remote object must exist and be loaded before has() and
        // getParseUser() can be read from it; otherwise the list is never given an adapter and
        // stays empty.
        if (sphere != null && sphereRemote != null && sphereRemote.isDataAvailable() &&
                sphereRemote.has("ownerUser"))
        {
            contributors = new ArrayList<ParseUser>();

            // The owner is always added first, so row 0 of the list is the owner and the shared
            // users follow in stored order.
            contributors.add(sphereRemote.getParseUser("ownerUser"));

            // sharedUsers is optional; a Sphere with only an owner yields a one-row list.
            if (sphereRemote.has("sharedUsers")) {
                List<Object> sharedUsers = sphereRemote.getList("sharedUsers");
                for (Object object : sharedUsers) {
                    contributors.add((ParseUser) object);
                }
            }
            Log.d("msg","Contributors size: " + contributors.size());
            listAdapter = new ContributorsAdapter(this, R.layout.adapter_view_contributors, contributors);
            ListView listView = (ListView) findViewById(R.id.contributors_listview);
            listView.setAdapter(listAdapter);
        }
        else
        {
            Log.d("msg","Does not have sphere data");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_album, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true only for items this activity does not handle, which are passed on to
        // BaseActivity.
        boolean bCallSuper = true;

        int id = item.getItemId();
        if (id==R.id.action_newalbum) {
            bCallSuper = false;
            Log.d("msg", "New Album Tapped");
            Intent intent = new Intent(this, UnifiedCameraActivity.class);
            // Tells UnifiedCameraActivity it is starting a new Sphere instead of adding to an
            // existing one.
            intent.putExtra("isNewSphere", true);
            startActivity(intent);
        }
        else if (item.getItemId()==android.R.id.home) {
            Log.d("msg","Yes");
            // Treat the up button as a back key press
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            bCallSuper = false;
        }

        if (bCallSuper) {
            return super.onOptionsItemSelected(item);
        }
        else {
            return true;
        }
    }

    class ContributorsAdapter extends ArrayAdapter<ParseUser>
    {

        protected int rowLayoutResourceId;

        public ContributorsAdapter(Context context, int rowLayoutResourceId, List<ParseUser> data) {
            super(context, rowLayoutResourceId, data);
            this.rowLayoutResourceId = rowLayoutResourceId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Hold onto each component that needs to be updated on the screen
            ViewHolder viewHolder;
            // A null convertView means no row can be recycled, so a new one is inflated and its
            // holder is stored as the tag; recycled rows reuse that tag.
            if(row == null) {
                // Inflate a new row for a contributor
                LayoutInflater inflater = ((Activity)this.getContext()).getLayoutInflater();
                row = inflater.inflate(rowLayoutResourceId, parent, false);

                viewHolder = new ViewHolder();
                // Look up the row's views once and keep them in the holder
                viewHolder.imageView = (ImageView) row.findViewById(R.id.contributors_adaptor_imgview);
                viewHolder.usernameView = (TextView) row.findViewById(R.id.contributors_adaptor_username);
                viewHolder.lastViewedView = (TextView) row.findViewById(R.id.contributors_last_viewed);

                row.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) row.getTag();
            }
            // The holder, user, activity and sphere are captured as finals so the background
            // callbacks below can reach them after getView returns.
            final ViewHolder holder = viewHolder;

            final ParseUser user = this.getItem(position);
            holder.user = user;
            final ContributorsActivity activity = (ContributorsActivity) this.getContext();

            // Show a default blank profile picture if we have not retrieved one yet
            holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.info_blank_profile_icon));
            final Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();

            // Clear the texts until the user has been fetched
            holder.lastViewedView.setText("");
            holder.usernameView.setText("");
            // Date and time formats follow the device's locale and 12/24-hour settings, so the
            // result reads like "3/14/15 9:05 PM" or "14/03/2015 21:05".
            final DateFormat dfDate = android.text.format.DateFormat.getDateFormat(activity);
            final DateFormat dfTime = android.text.format.DateFormat.getTimeFormat(activity);

            user.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    // The fetch completes asynchronously, possibly after the activity has left the
                    // foreground or the row was recycled, so the row views are only touched while
                    // the activity reports itself active and the row still shows this user.
                    if (activity.isActive() && holder.user == user) {
                        holder.usernameView.setText(UserHelper.getPersonName(user));
                        setLastViewTime(user, sphere, holder.lastViewedView, dfDate, dfTime);

                        // Only users whose fields are loaded are added to the cache, since building
                        // the cached picture needs the user's data, so it is done once fetched.
                        if (!WhirliiUser.hasCachedProfilePicture(user.getObjectId())
                                && user.isDataAvailable()) {
                            sphere.addProfilePictureToCache(user);
                        }

                        WhirliiUser.getCachedProfilePictureInBackground(user.getObjectId(), new GetDataCallback() {
                            public void done(byte[] data, ParseException e) {
                                // Decode the cached profile picture into the row's image view
                                if (activity.isActive() && data!=null && holder.user == user) {
                                    Thread thread = new Thread(new DecodeProfileImageThread(activity, data, holder, IMAGE_MAX_SIZE));
                                    thread.run();
                                }
                            }
                        });
                    }
                }
            });



            return row;
        }

        private void setLastViewTime(ParseUser user, Sphere sphere,TextView lastViewedText,
                                     DateFormat dfDate, DateFormat dfTime){
            String lastViewedStr = "";
            // If the Sphere has no lastViewed map, or the map has no entry for this user's
            // objectId, the text is set to an empty string rather than left with a previous row's
            // value.
            if (sphere.getRemoteObject().has("lastViewed")) {
                Map<String, Object> lastViewedMap = sphere.getRemoteObject().getMap("lastViewed");
                if (lastViewedMap.containsKey(user.getObjectId())) {
                    // Values in lastViewed are keyed by user objectId and cast to Date here, so
                    // each entry must hold a Date.
                    Date date = (Date) lastViewedMap.get(user.getObjectId());
                    lastViewedStr = "Last Viewed On " + dfDate.format(date) + " " + dfTime.format(date);

                }
            }
            lastViewedText.setText(lastViewedStr);
        }

        class ViewHolder implements ProfileImageViewHolder {
            public ImageView imageView;
            public TextView usernameView;
            public TextView lastViewedView;
            // The user this row was last bound to; callbacks for an earlier user leave the row alone.
            public ParseUser user;

            @Override
            public void setProfileImage(Bitmap image) {
                imageView.setImageBitmap(image);
            }
        }
    }

}
