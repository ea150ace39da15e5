/*
 * Lets the user pick share recipients from two lists and then send an album code to them. Device
 * phone numbers come through a CursorLoader into a SimpleCursorAdapter. Favorites are merged from
 * three Parse queries: friendships, invites not in state 2, and all invites. The search box
 * filters whichever list is visible: contacts by running a new ContentResolver query, favorites by
 * refilling a list in place. Taps are recorded in two selection maps that outlive filtering.
 * share() reads these maps with the inherited token, sphere and shareLog, then calls
 * showInviteModePanel or sendInvites.
 */
package com.teldarel.socialsphere.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.UserHelper;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the LoaderManager callback for loader 0, the only loader started, which supplies the
 * unfiltered contacts cursor.
 */
public class ShareActivity extends ShareBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Defines an array that contains column names to move from
     * the Cursor to the ListView.
     */
    @SuppressLint("InlinedApi")
    private final static String[] FROM_COLUMNS = {
            Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.HONEYCOMB ?
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY :
                    ContactsContract.Contacts.DISPLAY_NAME,
            Phone.NUMBER
    };
    /**
     * Defines an array that contains resource ids for the layout views
     * that get the Cursor column contents.
     */
    private final static int[] TO_IDS = {
            R.id.share_contacts_list_item_person_name,
            R.id.share_contacts_list_item_phone_number
    };

    /**
     * Raw SQL ordering on the display_name column, in locale-aware order. The loader and every
     * filter query use it, so a filtered list keeps the same order as the full one.
     */
    private final static String ORDER_BY = "display_name COLLATE LOCALIZED ASC";

    // This is the Adapter being used to display the list's data.
    private SimpleCursorAdapter mCursorAdapter;

    /* These constants determine what appears in the projections */

    // The desired columns to be bound
    private static final String[] PROJECTION =
            {
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                    Build.VERSION.SDK_INT
                            >= Build.VERSION_CODES.HONEYCOMB ?
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY :
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };

    // Indexes for the projection array
    private static final int CONTACT_ID_INDEX = 0;
    private static final int LOOKUP_KEY_INDEX = 1;
    /**
     * These indexes read columns by position, so they must match the order of PROJECTION. Index 0
     * is Phone._ID, the phone row's id, which SimpleCursorAdapter also reports as the item id.
     * That lets the click listener and bindView use the same key in selectionContactsMap.
     */
    private static final int DISPLAY_NAME_KEY_INDEX = 2;
    private static final int PHONE_NUMBER_KEY_INDEX = 3;

    /**
     * Keyed by the phone row's id, holding the row copied when it was tapped, so a later filter
     * does not change what share() reads.
     */
    protected HashMap<Long, HashMap<String, Object>> selectionContactsMap;
    /**
     * Keyed by the row's index in mergedFriendsInvites, which filtering leaves as it is. share()
     * resolves these indexes against mergedFriendsInvites.
     */
    protected HashMap<Integer, Boolean> selectionFavoritesMap;
    /**
     * Stays null until buildFavoritesUI runs; filterFavorites returns early while it is null.
     */
    protected FavoritesArrayAdapter favoritesAdapter;
    /**
     * The full, sorted favorites list; a row's index here is its key in selectionFavoritesMap.
     * buildFavoritesUI builds it anew on each call.
     */
    protected ArrayList<ContactRowUnion> mergedFriendsInvites;
    /**
     * friendships, invites and invitesAll stay null until their query callback runs. A failed
     * query leaves an empty list rather than null, so the favorites UI is still built.
     */
    protected ArrayList<ParseObject> friendships;
    protected ArrayList<ParseObject> invites;
    protected ArrayList<ParseObject> invitesAll;
    /**
     * The list favoritesAdapter displays. filterFavorites clears and refills it in place, so the
     * adapter sees the change after notifyDataSetChanged.
     */
    protected ArrayList<ContactRowUnion> filteredMergedFriendsInvites;
    /**
     * Chooses which list filterResults acts on; only switchToContacts and switchToFavorites change
     * it.
     */
    protected boolean showingContacts = true;
    // The cursor the loader delivered last; the loader owns it and closes it itself.
    protected Cursor loaderCursor;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // The listeners only read the selection maps when a row is tapped, so registering them
        // before the maps exist is fine.
        setupListViewListeners();
        // Starts the contacts loader; the cursor arrives later in onLoadFinished.
        setupContactsData();
        setupFavoritesData();

        // Resets the inherited shared flag each time the activity is created.
        shared = false;

        EditText searchEditText = (EditText) findViewById(R.id.contacts_search);
        final ShareActivity activity = this;
        // Every change to the search text refilters the list that is currently visible.
        searchEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                activity.filterResults(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
            }
        });

        // The token can be null here; share() then refuses to proceed and records a failure
        // reason.
        if (token != null) {
            TextView joinLbl = (TextView) findViewById(R.id.share_joincode_lbl);
            joinLbl.setText("Album Code is " + token.getString("shareCode"));
        }

        // The up button is handled in onOptionsItemSelected by simulating a Back press.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter does not close its last cursor, so a filter's cursor is closed here.
        if (mCursorAdapter != null && mCursorAdapter.getCursor() != null && mCursorAdapter.getCursor() != loaderCursor) {
            mCursorAdapter.getCursor().close();
        }
        // Saves the share log only when it has unsaved changes, such as a failedReason put by
        // share().
        if (shareLog != null && shareLog.isDirty()) {
            shareLog.saveInBackground();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("msg", "ShareActivity::onCreateOptionsMenu");

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for unhandled items lets the system process them.
        boolean success = true;
        if (item.getItemId() == R.id.action_share_done) {
            Log.d("msg", "Done Tapped");
            share();
        } else if (item.getItemId() == android.R.id.home) {
            Log.d("msg", "Yes");
            // A full down/up pair of Back key events is sent so that Up behaves exactly like
            // pressing Back.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            success = false;
        }
        return success;
    }

    @Override
    protected void onActivityResult(int requestCode, int
            resultCode, Intent data) {
        // Call the superclass implementation
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 finishes this activity whatever resultCode came back.
        if (requestCode == 1) {
            finish();
        }

    }

    /**
     * Checks the preconditions, gathers the selections from both maps and hands them on. A missing
     * token and a lack of network each write a different failedReason code into shareLog before
     * returning; an empty selection returns with only a toast.
     */
    protected void share() {

        Log.d("msg", "ShareActivity::share");

        if (token == null) {
            Toast.makeText(this, "Share code was not generated. Try again later", Toast.LENGTH_LONG).show();
            Log.d("msg", "token is null");
            shareLog.put("failedReason", 2);
            return;
        }

        if (!AppSingleton.getSingleton().isNetworkReachable(this)) {
            Toast.makeText(this, "You must have internet connectivity in order to share spheres. Try again later", Toast.LENGTH_LONG).show();
            Log.d("msg", "without connectivity");
            shareLog.put("failedReason", 1);
            return;
        }

        ArrayList<ContactRowUnion> selectedContacts = new ArrayList<ContactRowUnion>();

        // Only entries holding a row count. Rows tapped twice stay in the map with null.
        Iterator it = selectionContactsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, HashMap<String, Object>> pairs = (Map.Entry<Long, HashMap<String, Object>>) it.next();
            if (pairs.getValue() != null) {
                Log.d("msg", "adding contact with id: " + pairs.getKey());
                // Each selected contact row was copied out of the cursor when it was tapped.
                selectedContacts.add(new ContactRowUnion(pairs.getValue()));
            }
        }
        // Favorites keys are indexes into mergedFriendsInvites, and only entries with the value
        // true count. Rows deselected again stay in the map with false. Contacts are added before
        // favorites; order within each group follows HashMap iteration.
        it = selectionFavoritesMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Boolean> pairs = (Map.Entry<Integer, Boolean>) it.next();
            if (pairs.getValue().booleanValue()) {
                Log.d("msg", "Adding favorite from position: " + pairs.getKey());
                selectedContacts.add(mergedFriendsInvites.get(pairs.getKey()));
            }
        }
        Log.d("msg", "selectedContacts size: " + selectedContacts.size());

        if (selectedContacts.size() == 0) {
            Toast.makeText(this, "Please select some contacts first", Toast.LENGTH_LONG).show();
            Log.d("msg", "Please select some contacts");
            return;
        }

        // Stores a pointer to the Token by objectId only, without copying its fields.
        shareLog.put("token", ParseObject.createWithoutData("Token", token.getObjectId()));

        shareLog.put("hasShownAddViewDialog", 1);

        // Private spheres first show a panel to choose the invite mode; all other spheres send the
        // invites at once.
        if (sphere.isPrivate()) {
            showInviteModePanel(selectedContacts);
        } else {
            sendInvites(selectedContacts, true);
        }
    }


    protected void setupListViewListeners() {

        ListView contactsListView = (ListView) findViewById(R.id.share_contacts_view);
        ListView favoritesListView = (ListView) findViewById(R.id.share_favorites_view);
        // Enables the ListView's built-in type-to-filter; the search box drives filtering
        // separately through filterResults.
        contactsListView.setTextFilterEnabled(true);
        favoritesListView.setTextFilterEnabled(true);

        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                ImageView iv = (ImageView) view.findViewById(R.id.share_contacts_list_item_check);
                if (iv == null) {
                    Log.d("msg", "Ooops, check is null");
                }
                // Tapping toggles the selection. An id missing from the map counts as
                // unselected. The row is copied now, while the cursor holds it at this position.
                if (selectionContactsMap.get(id) != null) {
                    selectionContactsMap.put(id, null);
                    iv.setVisibility(View.INVISIBLE);
                } else {
                    selectionContactsMap.put(id, buildHashMapFromPhoneContact(position));
                    iv.setVisibility(View.VISIBLE);
                }
            }
        });

        favoritesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                ImageView iv = (ImageView) view.findViewById(R.id.share_contacts_list_item_check);
                if (iv == null) {
                    Log.d("msg", "Ooops, check is null");
                }
                // The position refers to the filtered list, so it is mapped back to the full list.
                // Both lists hold the same row objects. For example, with merged [A, B, C] and
                // filter "c" showing only [C], tapping position 0 gives index 2.
                int index = mergedFriendsInvites.indexOf(parent.getItemAtPosition(position));
                // A missing key counts as unselected, so the first tap always selects.
                if (selectionFavoritesMap.containsKey(index) && selectionFavoritesMap.get(index).booleanValue()) {
                    selectionFavoritesMap.put(index, false);
                    iv.setVisibility(View.INVISIBLE);
                } else {
                    selectionFavoritesMap.put(index, true);
                    iv.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    protected void setupContactsData() {

        ListView contactsListView = (ListView) findViewById(R.id.share_contacts_view);
        // Created with no cursor; onLoadFinished or a filter supplies one later.
        mCursorAdapter = new SimpleCursorAdapter(this, R.layout.share_contacts_list_item, null, FROM_COLUMNS, TO_IDS) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                // A recycled row shows the check of the contact it now holds.
                view.findViewById(R.id.share_contacts_list_item_check).setVisibility(
                        selectionContactsMap.get(cursor.getLong(CONTACT_ID_INDEX)) != null ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void changeCursor(Cursor cursor) {
                // A filter's cursor replaces the old one; the loader's own cursor is left open.
                Cursor old = swapCursor(cursor);
                if (old != null && old != loaderCursor) {
                    old.close();
                }
            }
        };
        contactsListView.setAdapter(mCursorAdapter);

        // Prepare the loader.  Either re-connect with an existing one, or start a new one
        getLoaderManager().initLoader(0, null, this);

        // Starts empty, so every contact row is first bound unchecked.
        selectionContactsMap = new HashMap<Long, HashMap<String, Object>>();
    }


    /**
     * Builds the SQL selection: a non-null, non-empty display name and at least one phone number.
     * With the flag set it adds a "like ?" clause whose argument the caller binds. For false the
     * result is "((display_name NOTNULL) AND (has_phone_number=1) AND (display_name != '') )".
     */
    private String buildContactsQuery(boolean shouldFilterByName) {

        String rv = "((" + ContactsContract.Data.DISPLAY_NAME + " NOTNULL)" + " AND "
                + "(" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1)" + " AND "
                + "(" + ContactsContract.Data.DISPLAY_NAME + " != " + "''" + ")" + " ";
        if (shouldFilterByName) {
            rv += "AND " + "(" + ContactsContract.CommonDataKinds.Phone
                    .DISPLAY_NAME + " like ?" + " " + ")";
        }
        rv += ")";
        return rv;
    }

    private String buildContactsQuery() {
        return buildContactsQuery(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Log.d("msg", "onCreateLoader");

        String query = buildContactsQuery();

        // Queries the Phone table, so there is one row per phone number; a contact with two
        // numbers appears twice with different ids.
        return new CursorLoader(
                this,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION,
                query,
                null,
                ORDER_BY);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d("msg", "onLoadFinished");

        // The loader's cursor is recorded before it is swapped in, so changeCursor and onDestroy
        // can tell it apart from filter cursors and leave it to the loader to close.
        loaderCursor = cursor;
        mCursorAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor so the adapter no longer reads it once the loader releases it.
        mCursorAdapter.swapCursor(null);
    }

    /**
     * Copies the tapped row's name, number and id into a map, so share() does not depend on the
     * cursor later. A position at or past the cursor's count yields single-space name and number
     * with no contactId. Moving the adapter's cursor does no harm, because the adapter repositions
     * it before binding each row.
     */
    protected HashMap<String, Object> buildHashMapFromPhoneContact(int position) {
        HashMap<String, Object> hash;
        if (position >= mCursorAdapter.getCursor().getCount()) {
            hash = new HashMap<String, Object>();
            hash.put("name", " ");
            hash.put("phoneNumber", " ");
        } else {
            mCursorAdapter.getCursor().moveToPosition(position);
            String name = mCursorAdapter.getCursor().getString(DISPLAY_NAME_KEY_INDEX);
            String phoneNumber = mCursorAdapter.getCursor().getString(PHONE_NUMBER_KEY_INDEX);
            long contactId = mCursorAdapter.getCursor().getLong(CONTACT_ID_INDEX);
            hash = new HashMap<String, Object>();
            hash.put("name", name);
            hash.put("phoneNumber", phoneNumber);
            hash.put("contactId", contactId);
        }
        return hash;
    }

    protected void setupFavoritesData() {

        // Created before the queries start, so taps and getView never see it null.
        selectionFavoritesMap = new HashMap<Integer, Boolean>();

        // Pointer to the current user for the invite queries; a logged-in user is required here.
        ParseObject me = ParseUser.createWithoutData("_User", ParseUser.getCurrentUser().getObjectId());

        // create the friends query.
        ParseQuery<ParseObject> q = UserHelper.getFriendsQuery(ParseUser.getCurrentUser());
        // With CACHE_THEN_NETWORK, Parse can call each callback twice, once with cached results
        // and once with network results. buildFavoritesUI can therefore run more than once, each
        // time rebuilding the lists and the adapter.
        q.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        // create the invites query.
        ParseQuery<ParseObject> invitesQuery = new ParseQuery<ParseObject>("Invite");
        invitesQuery.whereEqualTo("user", me);   // where I invited
        // The displayed invites exclude state 2. invitesAllQuery keeps every state, because it is
        // only used to find names from accepted invites.
        invitesQuery.whereNotEqualTo("state", 2);
        invitesQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        ParseQuery<ParseObject> invitesAllQuery = new ParseQuery<ParseObject>("Invite");
        invitesAllQuery.whereEqualTo("user", me);
        invitesAllQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

        final ShareActivity activity = this;

        q.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> result, ParseException e) {
                Log.d("msg", "done with query for friendships/friends");
                if (e == null) {
                    Log.d("msg", "With success");
                    friendships = new ArrayList<ParseObject>(result);
                } else {
                    Log.d("msg", "With error: " + e);
                    friendships = new ArrayList<ParseObject>();
                }

                // The same check sits in all three callbacks, so whichever finishes last builds
                // the UI, and only while isActive() reports true.
                if (activity.isActive() && friendships != null && invites != null && invitesAll != null) {
                    buildFavoritesUI();
                }
            }
        });

        invitesQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> result, ParseException e) {
                Log.d("msg", "done with query for invites");
                if (e == null) {
                    Log.d("msg", "With success");
                    invites = new ArrayList<ParseObject>(result);
                } else {
                    Log.d("msg", "With error: " + e);
                    invites = new ArrayList<ParseObject>();
                }

                if (activity.isActive() && friendships != null && invites != null && invitesAll != null) {
                    buildFavoritesUI();
                }
            }
        });
        invitesAllQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> result, ParseException e) {
                Log.d("msg", "done with query for invites");
                if (e == null) {
                    Log.d("msg", "With success");
                    invitesAll = new ArrayList<ParseObject>(result);
                } else {
                    Log.d("msg", "With error: " + e);
                    invitesAll = new ArrayList<ParseObject>();
                }

                if (activity.isActive() && friendships != null && invites != null && invitesAll != null) {
                    buildFavoritesUI();
                }
            }
        });
    }

    protected void buildFavoritesUI() {
        Log.d("msg", "buildFavoritesUI " + friendships.size() + "," + invites.size() + "," + invitesAll.size());
        // A fresh list each build, so indexes from an earlier build now refer to this list's
        // order.
        mergedFriendsInvites  = new ArrayList<ContactRowUnion>();
        for (ParseObject f : friendships) {
            ParseUser user1 = f.getParseUser("user1");
            ParseUser user2 = f.getParseUser("user2");
            ParseUser friend = null;
            // Each friendship row holds two users; the one that is not the current user is the
            // friend.
            if (user1.hasSameId(ParseUser.getCurrentUser())) {
                friend = user2;
            } else {
                friend = user1;
            }

            ContactRowUnion contactRow = new ContactRowUnion(friend);
            mergedFriendsInvites.add(contactRow);

            // search the invites table for an invite that was accepted by this friend
            if (friend.getEmail() == null) {
                for (ParseObject i : invitesAll) {
                    if (i.has("userAcceptedInvite")) {
                        ParseUser userAcceptedInvite = i.getParseUser("userAcceptedInvite");
                        if (userAcceptedInvite.hasSameId(friend)) {
                            contactRow.setPersonName(i.getString("personName"));
                        }
                    }
                }
            }

        }
        // Pending invites become their own rows after the friends and before sorting.
        for (ParseObject i : invites) {
            ContactRowUnion contactRow = new ContactRowUnion(i);
            mergedFriendsInvites.add(contactRow);
        }

        // sort
        CustomComparator comp = new CustomComparator();
        // Sorted before the filtered copy is made, so both lists start in the same order.
        Collections.sort(mergedFriendsInvites, comp);
        // A separate copy, so filterFavorites can clear and refill it without losing the full
        // list.
        filteredMergedFriendsInvites = new ArrayList<ContactRowUnion>(mergedFriendsInvites);

        // A new adapter on each build replaces any earlier one on the favorites ListView.
        favoritesAdapter = new FavoritesArrayAdapter(this, R.layout.share_contacts_list_item, filteredMergedFriendsInvites);

        ListView favoritesListView = (ListView) findViewById(R.id.share_favorites_view);
        favoritesListView.setAdapter(favoritesAdapter);
    }

    public void contactsTapped(View v) {
        // Does nothing when the contacts list is already showing.
        if (!showingContacts) {
            switchToContacts();
        }
    }

    public void favoritesTapped(View v) {
        // Does nothing when the favorites list is already showing.
        if (showingContacts) {
            switchToFavorites();
        }
    }

    protected void switchToContacts() {
        ListView contactsList = (ListView) findViewById(R.id.share_contacts_view);
        contactsList.setVisibility(View.VISIBLE);
        ListView favoritesList = (ListView) findViewById(R.id.share_favorites_view);
        favoritesList.setVisibility(View.INVISIBLE);

        Button contactsButton = (Button) findViewById(R.id.share_contacts_button);
        Button favoritesButton = (Button) findViewById(R.id.share_favorites_button);

        contactsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_my_albums_on));
        contactsButton.setTextColor(Color.WHITE);
        favoritesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_invited_albums_off));
        favoritesButton.setTextColor(getResources().getColor(R.color.darkGreen));


        showingContacts = true;

        // Reapplies the current search text to the list just shown, so it matches what the search
        // box says.
        filterResults(((EditText) findViewById(R.id.contacts_search)).getText().toString());
    }

    protected void switchToFavorites() {
        ListView contactsList = (ListView) findViewById(R.id.share_contacts_view);
        contactsList.setVisibility(View.INVISIBLE);
        ListView favoritesList = (ListView) findViewById(R.id.share_favorites_view);
        favoritesList.setVisibility(View.VISIBLE);

        Button contactsButton = (Button) findViewById(R.id.share_contacts_button);
        Button favoritesButton = (Button) findViewById(R.id.share_favorites_button);

        contactsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_my_albums_off));
        contactsButton.setTextColor(getResources().getColor(R.color.darkGreen));
        favoritesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_invited_albums_on));
        favoritesButton.setTextColor(Color.WHITE);

        showingContacts = false;

        // Reapplies the current search text to the favorites list just shown.
        filterResults(((EditText) findViewById(R.id.contacts_search)).getText().toString());
    }

    private void filterResults(String filter) {
        Log.d("msg", "Filtering results " + filter);
        // Null becomes "" and surrounding spaces are trimmed, so " bob " filters as "bob".
        filter = StringUtils.stripToEmpty(filter);

        if (showingContacts) {
            filterContacts(filter);
        } else {
            filterFavorites(filter);
        }


    }

    private void filterContacts(String filter) {
        final ShareActivity activity = this;
        // The provider is replaced on each call. CursorAdapter's filter runs it on a worker thread
        // and passes the returned cursor to the changeCursor override above.
        mCursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor cur;
                if (!StringUtils.isEmpty(constraint)) {
                    // The wildcards make LIKE match a substring, so "bob" becomes "%bob%" and
                    // matches "Bobby" as well. The value is bound as an argument, not pasted into
                    // the SQL.
                    String filter = "%" + constraint + "%";

                    String selection = buildContactsQuery(true);
                    String[] selectionArgs = {filter.toString()};

                    cur = getContentResolver().
                            query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    PROJECTION, selection, selectionArgs, ORDER_BY);
                } else {
                    // An empty constraint returns the full, unfiltered list, the same selection
                    // the loader uses.
                    String selection = buildContactsQuery();
                    cur = getContentResolver().
                            query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    PROJECTION, selection, null, ORDER_BY);
                }
                return cur;
            }
        });

        mCursorAdapter.getFilter().filter(filter, new Filter.FilterListener() {

            @Override
            public void onFilterComplete(int count) {
                // The no-results label is driven by the adapter's content once the new cursor is
                // in place.
                if (mCursorAdapter.isEmpty()) {
                    activity.showNoResults();
                } else {
                    activity.hideNoResults();
                }
                mCursorAdapter.notifyDataSetChanged();
            }
        });
    }

    private void filterFavorites(String filter) {
        // Nothing to filter until buildFavoritesUI has the three lists.
        if (favoritesAdapter == null) {
            return;
        }
        // Clearing the adapter's own backing list lets a single notifyDataSetChanged show the
        // result.
        filteredMergedFriendsInvites.clear();
        for (ContactRowUnion row : mergedFriendsInvites) {
            // An empty filter keeps every row. Otherwise the match is a case-insensitive substring
            // test, so "an" keeps "Dana". A row with a null name is kept only when the filter is
            // empty.
            if (StringUtils.containsIgnoreCase(row.getPersonName(), filter) || StringUtils.isEmpty(filter)) {
                filteredMergedFriendsInvites.add(row);
            }
        }

        if (filteredMergedFriendsInvites.isEmpty()) {
            showNoResults();
        } else {
            hideNoResults();
        }
        favoritesAdapter.notifyDataSetChanged();
    }

    public void cancelSearch(View view) {
        EditText searchEditText = (EditText) findViewById(R.id.contacts_search);
        // Clearing the text fires the TextWatcher, which filters with "" and restores the full
        // list.
        searchEditText.setText(null);
    }

    private void showNoResults() {
        TextView tv = (TextView) findViewById(R.id.no_results_found);
        tv.setVisibility(View.VISIBLE);
    }

    private void hideNoResults() {
        TextView tv = (TextView) findViewById(R.id.no_results_found);
        tv.setVisibility(View.GONE);
    }

    /**
     * Shows favorites rows with the same row layout as the contacts list, including its check
     * mark.
     */
    class FavoritesArrayAdapter extends ArrayAdapter<ContactRowUnion> {

        protected int rowLayoutResourceId;

        public FavoritesArrayAdapter(Context context,
                                     int layoutResourceId,
                                     List<ContactRowUnion> data) {
            super(context, layoutResourceId, data);
            this.rowLayoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;

            // A new row caches its child views in a ViewHolder tag; recycled rows reuse it and
            // skip the lookups.
            if (row == null) {
                LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                row = inflater.inflate(rowLayoutResourceId, parent, false);

                holder = new ViewHolder();
                holder.personNameView = (TextView) row.findViewById(R.id.share_contacts_list_item_person_name);
                holder.phoneNumberView = (TextView) row.findViewById(R.id.share_contacts_list_item_phone_number);
                holder.checkView = row.findViewById(R.id.share_contacts_list_item_check);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            ContactRowUnion contactRow = getItem(position);
            holder.personNameView.setText(contactRow.getPersonName());
            holder.phoneNumberView.setText(contactRow.getPhoneNumber());
            // Selection is looked up by the row's index in the full list, so a check mark survives
            // filtering and row recycling.
            Boolean selected = selectionFavoritesMap.get(mergedFriendsInvites.indexOf(contactRow));
            holder.checkView.setVisibility(selected != null && selected.booleanValue() ? View.VISIBLE : View.INVISIBLE);

            return row;
        }

        /**
         * Holds the child views of one row so getView does not look them up again.
         */
        class ViewHolder {
            public TextView personNameView;
            public TextView phoneNumberView;
            public View checkView;
        }
    }
}
