/*
 * Shows one vendor tile in four tabs: learn, connect, share and notes. onResume binds the views
 * once, then calls loadData every time, which fills the vendor text and the treasure-code panel,
 * rebuilds the message, comment and voice-note lists, and fetches the saved note from Parse.
 * Buttons hand off to dialer, email and share intents, to the phone dialog (whose callback
 * finishes a pending call request), or to the host activity, which every cast here expects to be a
 * NewSphereFullscreenPhotoViewActivity. setTile must run before the first onResume, because
 * loadData reads the tile at once.
 */
package com.teldarel.socialsphere.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.teldarel.socialsphere.AppUtils;
import com.teldarel.socialsphere.CommentObject;
import com.teldarel.socialsphere.CommentObjectType;
import com.teldarel.socialsphere.DateUtils;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.Tile;
import com.teldarel.socialsphere.UserHelper;
import com.teldarel.socialsphere.VendorManager;
import com.teldarel.socialsphere.utilities.VideoUtils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VendorViewFragment extends Fragment implements VendorEnterPhoneDialog.VendorEnterPhoneDialogDelegate
{
    /**
     * View ids given to the children of each row built in showTextMsgs, showComments and
     * showVoiceNotes. Every row is its own RelativeLayout, so rows reusing 1 and 2 do not clash:
     * LEFT_OF and BELOW resolve only among one row's children.
     */
    private static final int COMMENT_EL_ID = 1;
    private static final int DATE_EL_ID = 2;

    protected SegmentedGroup tabs;
    protected TextView vendorInfoNameCategory;
    protected LinearLayout vendorInfoTreasureContainer;
    protected EditText vendorInfoTreasureEditTxt;
    protected Button vendorInfoTreasureSubmitBut;
    protected LinearLayout vendorInfoTreasureCodeSentContainer;
    protected LinearLayout vendorInfoTreasureCodeEditContainer;
    protected LinearLayout learnTab;
    protected LinearLayout connectTab;
    protected LinearLayout shareTab;
    protected LinearLayout notesTab;
    protected TextView vendorName;
    protected TextView vendorDescription;
    protected TextView vendorSpecialOffer;
    protected TextView vendorBusinessInfo;
    protected Button tapToCallBut;
    protected Button requestCallBut;

    protected Button openVendorSphereBut;

    protected Button connectTapToCallBut;
    protected Button connectRequestCallBut;

    protected Switch connectReceiveTextSwitch;
    protected Button connectSendTextBut;
    protected EditText connectTextEditText;
    protected LinearLayout connectTxtMsgsContainer;
    protected Button connectSendEmailBut;

    protected Button shareFBBut;
    protected Button shareInstagramBut;
    protected Button shareTwitterBut;
    protected Button shareSendCommentBut;
    protected EditText shareCommentEditText;
    protected LinearLayout shareCommentsContainer;

    protected EditText notesEditText;
    protected Button notesSaveBut;
    protected Button notesRecVoiceBut;
    protected LinearLayout notesVoiceContainer;

    /**
     * Set by requestCall when the user has no stored cell number. vendorEnterPhoneDialogOnOkTapped
     * reads it to decide whether to send the call request after the dialog. The dialog is also
     * opened from the treasure-code flow, where this stays false, so no call is requested there.
     */
    protected boolean hasRequestedACall;

    /**
     * Tile currently shown. loadData and setTile replace it. The async callbacks in
     * submitTreasureCode read it again later, so by then it may be a different tile.
     */
    protected Tile tile;
    /**
     * Messages rendered in the connect tab. loadTextMsgs resets it to empty, and sendTextMsg
     * appends to it.
     */
    protected ArrayList<ParseObject> textMsgs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vendor_view, container, false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d("msg", "VendorViewFragment::onPause");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("msg", "VendorViewFragment::onCreate");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("msg", "VendorViewFragment::onResume");

        // tabs is null only before the first pass, so the views are looked up and the listeners
        // attached once. Every resume still falls through to loadData, so returning to the
        // fragment refreshes all content.
        if (this.tabs == null) {
            View view = this.getView();

            this.tabs = view.findViewById(R.id.vendor_view_tabs);
            // The segmented group works as a RadioGroup. The checked button id picks the tab, and
            // any other id leaves the tabs as they are.
            this.tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int id)
                {
                    if (id == R.id.vendor_view_button_learn) {
                        showLearnTab();
                    }
                    else if (id == R.id.vendor_view_button_connect) {
                        showConnectTab();
                    }
                    else if (id == R.id.vendor_view_button_share) {
                        showShareTab();
                    }
                    else if (id == R.id.vendor_view_button_notes) {
                        showNotesTab();
                    }
                }
            });

            this.vendorInfoNameCategory = view.findViewById(R.id.vendor_view_info);
            this.vendorInfoTreasureContainer = view.findViewById(R.id.vendor_view_treasure_container);
            this.vendorInfoTreasureEditTxt = view.findViewById(R.id.vendor_view_info_treasure_code);
            this.vendorInfoTreasureSubmitBut  = view.findViewById(R.id.vendor_view_info_treasure_submit_but);
            this.vendorInfoTreasureCodeEditContainer = view.findViewById(R.id.vendor_view_info_treasure_code_editable_container);
            this.vendorInfoTreasureCodeSentContainer = view.findViewById(R.id.vendor_view_info_treasure_code_already_sent_container);

            this.learnTab = view.findViewById(R.id.vendor_view_tab_learn);
            this.connectTab = view.findViewById(R.id.vendor_view_tab_connect);
            this.shareTab = view.findViewById(R.id.vendor_view_tab_share);
            this.notesTab = view.findViewById(R.id.vendor_view_tab_my_notes);

            this.vendorName = view.findViewById(R.id.vendor_view_learn_name);
            this.vendorDescription = view.findViewById(R.id.vendor_view_learn_desc);
            this.vendorSpecialOffer = view.findViewById(R.id.vendor_view_learn_special_offer);
            this.vendorBusinessInfo = view.findViewById(R.id.vendor_view_learn_business_info);
            this.tapToCallBut = view.findViewById(R.id.vendor_view_learn_tap_to_call);
            this.requestCallBut = view.findViewById(R.id.vendor_view_learn_request_call);
            this.openVendorSphereBut = view.findViewById(R.id.vendor_view_learn_open_vendor_but);

            this.connectTapToCallBut = view.findViewById(R.id.vendor_view_connect_tap_to_call_but);
            this.connectRequestCallBut = view.findViewById(R.id.vendor_view_connect_request_call_but);
            this.connectReceiveTextSwitch = view.findViewById(R.id.vendor_view_connect_receive_text_switch);
            this.connectSendTextBut = view.findViewById(R.id.vendor_view_connect_send_text_button);
            this.connectTextEditText = view.findViewById(R.id.vendor_view_connect_text_edit);
            this.connectSendEmailBut = view.findViewById(R.id.vendor_view_connect_send_email_but);
            this.connectTxtMsgsContainer  = view.findViewById(R.id.vendor_view_connect_texts_container);


            this.shareFBBut = view.findViewById(R.id.vendor_view_share_fb_but);
            this.shareInstagramBut = view.findViewById(R.id.vendor_view_share_instagram_but);
            this.shareTwitterBut = view.findViewById(R.id.vendor_view_share_twitter_but);
            this.shareSendCommentBut = view.findViewById(R.id.vendor_view_share_send_comment_but);
            this.shareCommentEditText = view.findViewById(R.id.vendor_view_share_comment_edit_text);
            this.shareCommentsContainer = view.findViewById(R.id.vendor_view_share_comments_container);

            this.notesEditText = view.findViewById(R.id.vendor_view_notes_edit_text);
            this.notesSaveBut = view.findViewById(R.id.vendor_view_notes_save_but);
            this.notesRecVoiceBut = view.findViewById(R.id.vendor_view_notes_rec_voice_but);
            this.notesVoiceContainer = view.findViewById(R.id.vendor_view_notes_container);
            this.registerOnClickListeners();
        }

        this.loadData(this.tile);
    }


    /**
     * Wires each button to its handler. Tap-to-call and request-call appear on both the learn and
     * connect tabs and share one handler each. The Facebook and Instagram buttons both open the
     * generic share, while Twitter targets a matching app by name.
     */
    protected void registerOnClickListeners()
    {
        this.tapToCallBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                VendorViewFragment.this.callVendor();
            }
        });
        this.requestCallBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                VendorViewFragment.this.requestCall();
            }
        });
        this.vendorInfoTreasureSubmitBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                VendorViewFragment.this.submitTreasureCode();
            }
        });
        this.openVendorSphereBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                VendorViewFragment.this.openVendorSphere();
            }
        });
        this.connectTapToCallBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                VendorViewFragment.this.callVendor();
            }
        });
        this.connectSendTextBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                VendorViewFragment.this.sendTextMsg();
            }
        });
        this.connectRequestCallBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                VendorViewFragment.this.requestCall();
            }
        });
        this.connectSendEmailBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                VendorViewFragment.this.sendEmail();
            }
        });
        this.shareFBBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                VendorViewFragment.this.shareByDialog();
            }
        });
        this.shareInstagramBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                VendorViewFragment.this.shareByDialog();
            }
        });
        this.shareTwitterBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                VendorViewFragment.this.shareBySocialApp("twitter");
            }
        });
        this.shareSendCommentBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                VendorViewFragment.this.sendComment();
            }
        });

        this.notesSaveBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                VendorViewFragment.this.saveNotes();
            }
        });
        this.notesRecVoiceBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                VendorViewFragment.this.showRecordVoiceNoteUI();
            }
        });
    }

    /**
     * Each show method hides all four tabs first, so exactly one tab is visible after any
     * selection.
     */
    protected void showLearnTab()
    {
        this.hideAllTabs();
        this.learnTab.setVisibility(View.VISIBLE);
    }

    protected void showConnectTab()
    {
        this.hideAllTabs();
        this.connectTab.setVisibility(View.VISIBLE);
    }

    protected void showShareTab()
    {
        this.hideAllTabs();
        this.shareTab.setVisibility(View.VISIBLE);
    }

    protected void showNotesTab()
    {
        this.hideAllTabs();
        this.notesTab.setVisibility(View.VISIBLE);
    }

    protected void hideAllTabs()
    {
        this.learnTab.setVisibility(View.GONE);
        this.connectTab.setVisibility(View.GONE);
        this.shareTab.setVisibility(View.GONE);
        this.notesTab.setVisibility(View.GONE);
    }

    public void loadData(final Tile _tile)
    {
        // Replaces the tile before anything else, because updateTreasureUI and the list loaders
        // read this.tile rather than the parameter.
        this.tile = _tile;

        // Name and category share one label on two lines. For example, name "Cafe" with category
        // "Food" gives "Cafe\nFood", and with a null category just "Cafe".
        String content = this.tile.getVendorName();

        if (this.tile.getVendorCategory() != null) {
            content += "\n" + this.tile.getVendorCategory();
        }

        this.vendorInfoNameCategory.setText(content);

        this.updateTreasureUI();

        this.vendorName.setText(this.tile.getVendorName());
        this.vendorDescription.setText(this.tile.getVendorDescription());
        this.vendorSpecialOffer.setText(this.tile.getVendorSpecialOffer());
        this.vendorBusinessInfo.setText(this.tile.getVendorBusinessInfo());

        // The open-sphere button only appears when the tile links to another sphere. This matches
        // the null check openVendorSphere makes before joining.
        if (this.tile.getVendorSphereId() != null) {
            this.openVendorSphereBut.setVisibility(View.VISIBLE);
        }
        else {
            this.openVendorSphereBut.setVisibility(View.GONE);
        }

        this.loadTextMsgs();
        this.showComments();

        this.showVoiceNotes();

        // Cleared first so a note from the previously shown tile is not left visible while the
        // query for this tile runs or if it finds nothing.
        this.notesEditText.setText("");

        // Looks up the current user's note for this tile by pointer to the "TileEntity_test" class
        // and the tile's object id. Only the first result is used.
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("VendorUserNotes");
        query.whereEqualTo("user", UserHelper.getMeWithoutData());
        query.whereEqualTo("vendorTile", ParseObject.createWithoutData("TileEntity_test", this.tile.getObjectId()));

        query.findInBackground(new FindCallback<ParseObject>()
        {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e)
            {
                if (e == null) {
                    if (parseObjects != null && parseObjects.size() > 0) {
                        ParseObject note = parseObjects.get(0);
                        // The callback arrives later. Text is set only while the field is still
                        // attached to a parent view, so a detached view is not written to.
                        if (VendorViewFragment.this.notesEditText.getParent() != null) {
                            VendorViewFragment.this.notesEditText.setText(note.getString("notesContent"));
                        }
                    }
                }
                else {
                    Log.d("msg", "Exception while query for notes: " + e);
                }
            }
        });
    }

    /**
     * Drives three states from the remote object. With no "vendorCode" field the whole panel is
     * hidden. Otherwise it shows the sent notice if the user already submitted a code for this
     * tile, and the input otherwise.
     */
    protected void updateTreasureUI()
    {
        if (this.tile.getRemoteObject().has("vendorCode")) {
            this.vendorInfoTreasureContainer.setVisibility(View.VISIBLE);

            if (VendorManager.userHasAlreadySubmittedCode(this.tile)) {
                this.vendorInfoTreasureCodeEditContainer.setVisibility(View.GONE);
                this.vendorInfoTreasureCodeSentContainer.setVisibility(View.VISIBLE);
            }
            else {
                this.vendorInfoTreasureCodeEditContainer.setVisibility(View.VISIBLE);
                this.vendorInfoTreasureCodeSentContainer.setVisibility(View.GONE);
            }
        }
        else {
            this.vendorInfoTreasureContainer.setVisibility(View.GONE);
        }
    }

    public void setTile(final Tile _tile)
    {
        this.tile = _tile;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call itself. A
     * failure to start it is caught and shown as a toast about the SIM card.
     */
    protected void callVendor()
    {
        if (this.tile != null && this.tile.getVendorContact() != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + this.tile.getVendorContact()));
                this.getActivity().startActivity(intent);
            }
            catch (Exception ex) {
                Log.d("msg", "Unable to call: " + ex);
                Toast.makeText(this.getActivity(),
                        "Unable to make call. Check that you have a properly installed SIM card.",
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Log.d("msg", "No tile or vendor contact");
        }
    }

    /**
     * Sends the request at once when the current user already has a "cellNumber". Otherwise it
     * flags the request and asks for a phone number, and vendorEnterPhoneDialogOnOkTapped
     * completes the request with the number entered.
     */
    protected void requestCall()
    {
        if (this.tile != null && this.tile.getVendorContact() != null) {
            if (ParseUser.getCurrentUser().containsKey("cellNumber")) {
                VendorManager.requestCallToVendor(ParseUser.getCurrentUser().getString("cellNumber"), this.tile);
                Toast.makeText(this.getActivity(),
                        "Request sent with success!",
                        Toast.LENGTH_LONG).show();
            }
            else {
                this.hasRequestedACall = true;
                this.showContactForm();
            }
        }
        else {
            Log.d("msg", "Tile or vendor contact is null");
        }
    }

    /**
     * Any dialog already tagged "user_phone" is removed in the same transaction, so at most one
     * phone dialog is shown. Adding to the back stack lets Back dismiss it.
     */
    public void showContactForm()
    {
        Log.d("msg", "showContactForm");
        VendorEnterPhoneDialog newFragment = new VendorEnterPhoneDialog();
        newFragment.setDelegate(this);

        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        Fragment prev = this.getFragmentManager().findFragmentByTag("user_phone");

        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        newFragment.show(ft, "user_phone");
    }

    @Override
    public void vendorEnterPhoneDialogOnOkTapped(String name, String phoneNumber)
    {
        Log.d("msg", "vendorEnterPhoneDialogOnOkTapped: " + phoneNumber);

        // StringUtils.split drops empty tokens, so repeated spaces do not create empty parts. The
        // first name is the first token. The last name is everything after the first space in the
        // raw string: "Ana Maria Lopez" gives "Ana" and "Maria Lopez", while "Ana" alone leaves
        // the last name as a single space.
        String[] nameParts = StringUtils.split(name, ' ');
        final String firstName = nameParts[0];
        String lastName = " ";

        if (nameParts.length > 1) {
            lastName = name.substring(name.indexOf(' ') + 1);
        }

        Log.d("msg", "FirstName: [" + firstName + "]");
        Log.d("msg", "LastName: [" + lastName + "]");

        // The profile fields are saved in the background and not awaited. The call request below
        // therefore uses phoneNumber directly instead of reading it back from the user.
        ParseUser.getCurrentUser().put("firstName", firstName);
        ParseUser.getCurrentUser().put("lastName", lastName);
        ParseUser.getCurrentUser().put("cellNumber", phoneNumber);
        ParseUser.getCurrentUser().saveInBackground();

        // Only a pending request from requestCall is sent here. The flag is reset afterwards so a
        // later dialog opened from the treasure flow does not trigger a second request.
        if (this.hasRequestedACall) {
            VendorManager.requestCallToVendor(phoneNumber, this.tile);
            Toast.makeText(this.getActivity(),
                    "Request sent with success!",
                    Toast.LENGTH_LONG).show();
            this.hasRequestedACall = false;
        }
    }

    public void submitTreasureCode()
    {
        boolean shouldShowContactForm = true;

        Log.d("msg", "submitTreasureCode");

        // An empty input returns with no feedback, so the field and keyboard stay as they are.
        if (this.vendorInfoTreasureEditTxt.getText() == null || this.vendorInfoTreasureEditTxt.getText().length() == 0) {
            return;
        }

        // The input is upper-cased and then compared exactly. "abc12" becomes "ABC12" and matches
        // only if the stored vendorCode is exactly "ABC12", so a stored code containing lowercase
        // letters can never match.
        String code = this.vendorInfoTreasureEditTxt.getText().toString().toUpperCase();
        // The id of the tile the code was entered for. The save callback compares it with the tile
        // shown by then, to avoid refreshing the panel of a different tile.
        final String tileId = new String(this.tile.getObjectId());
        final Activity activity = this.getActivity();

        if (this.tile.getRemoteObject().has("vendorCode") && this.tile.getRemoteObject().getString("vendorCode").equals(code)) {
            // Users who already have a cell number skip the contact form after a successful save.
            if (ParseUser.getCurrentUser().has("cellNumber")) {
                shouldShowContactForm = false;
            }

            final boolean showFormAfterSave = shouldShowContactForm;
            ArrayList<Object> usersSubmitted = null;

            if (this.tile.getRemoteObject().has("vendorCodeUsersSubmitted")) {
                // Works on a new list holding the stored entries. The remote object's list is
                // changed only by the put below.
                usersSubmitted = new ArrayList<Object>(this.tile.getRemoteObject().<Object>getList("vendorCodeUsersSubmitted"));
            }
            else {
                usersSubmitted = new ArrayList<Object>();
            }

            // The user's id is added once. If it is already present, nothing is saved and no toast
            // appears, but the field is still cleared and the keyboard hidden below.
            if (usersSubmitted.indexOf(ParseUser.getCurrentUser().getObjectId()) < 0) {
                usersSubmitted.add(ParseUser.getCurrentUser().getObjectId());
                this.tile.getRemoteObject().put("vendorCodeUsersSubmitted", usersSubmitted);
                this.tile.getRemoteObject().saveInBackground(new SaveCallback()
                {
                    @Override
                    public void done(ParseException e)
                    {
                        if (e == null) {
                            Log.d("msg", "Success saving.");

                            // The panel is refreshed only if the fragment still shows the same
                            // tile. It then switches to the sent state, since the user id is now
                            // in the list.
                            if (VendorViewFragment.this.tile.getObjectId().equals(tileId)) {
                                VendorViewFragment.this.updateTreasureUI();
                            }

                            Sphere sphere = VendorViewFragment.this.tile.getSphere();

                            // Both branches show the contact form under the same condition. They
                            // differ only in whether the toast reports that every treasure code in
                            // the tile's sphere has been filled.
                            if (VendorManager.userHasFilledAllTreasureCodes(sphere)) {
                                Toast.makeText(activity, "You have successfully sent all codes!", Toast.LENGTH_LONG).show();
                                if (showFormAfterSave) {
                                    VendorViewFragment.this.showContactForm();
                                }
                            }
                            else {
                                Toast.makeText(activity, "Provided code match!", Toast.LENGTH_LONG).show();
                                if (showFormAfterSave) {
                                    VendorViewFragment.this.showContactForm();
                                }
                            }
                        }
                        else {
                            Log.d("msg", "Exception saving: " + e);
                        }
                    }
                });
            }

            // Runs for any matching code, whether or not a save was started.
            this.vendorInfoTreasureEditTxt.setText("");
            InputMethodManager mgr = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(this.vendorInfoTreasureEditTxt.getWindowToken(), 0);
        }
        else {
            // Also reached when the tile has no "vendorCode" at all.
            Toast.makeText(activity, "Sorry, code does not match", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands the linked sphere id to the host activity to join. The null check mirrors the
     * visibility rule in loadData.
     */
    public void openVendorSphere()
    {
        Log.d("msg", "openVendorSphere");

        if (this.tile == null || this.tile.getVendorSphereId() == null) {
            return;
        }

        NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) this.getActivity();
        activity.joinSphere(this.tile.getVendorSphereId());

    }

    /**
     * Does nothing when there is no tile or no vendor email. The address goes in EXTRA_EMAIL as a
     * one-element array, as that extra expects.
     */
    public void sendEmail()
    {
        if (this.tile != null && this.tile.getVendorEmail() != null) {
            Log.d("msg", "sendEmail");
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.setType("text/plain");

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact from Whirlii App");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{this.tile.getVendorEmail()});

            startActivity(emailIntent);
        }
    }

    /**
     * Picks a specific app by matching which, case-insensitively, against the class names of
     * activities that accept an image ACTION_SEND. The first match is set as the explicit
     * component. With no match the user gets the not-installed toast and nothing is copied.
     */
    public void shareBySocialApp(String which)
    {
        NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) this.getActivity();
        Sphere sphere = activity.getSphere();
        String msg;

        // A custom share message on the tile wins. Otherwise the text names the sphere the host
        // activity is showing.
        if (this.tile.hasCustomShareMsg()) {
            msg = this.tile.getCustomShareMsg();
        }
        else {
            msg = String.format("See this picture from %s Album!", sphere.getName());
        }

        String subject = String.format("Sharing a picture from %s Album", sphere.getName());
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(android.content.Intent.EXTRA_TEXT, msg);

        boolean founded = false;
        PackageManager pm = this.getActivity().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);

        for (ResolveInfo app : activityList) {
            if (StringUtils.containsIgnoreCase(app.activityInfo.name, which)) {
                ActivityInfo activityInfo = app.activityInfo;
                ComponentName name=new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                share.addCategory(Intent.CATEGORY_LAUNCHER);
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                share.setComponent(name);
                founded = true;
                break;
            }
        }

        // The current image is copied out of internal storage to external storage as
        // "whirlii_temp" plus its extension, and shared by file URI. Each share writes over the
        // earlier copy with that extension.
        if (founded) {
            String imagePath = this.getImagePath();
            String ext = VideoUtils.getExtension(imagePath);
            final String outPath = String.format("%s/%s.%s",
                    Environment.getExternalStorageDirectory().getAbsolutePath(), "whirlii_temp", ext);

            AppUtils.copyFile(imagePath, outPath);
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + outPath));
            Log.d("msg", "output path is " + outPath);
            startActivity(share);
        }
        else {
            Toast.makeText(this.getActivity(),
                    String.format(this.getString(R.string.application_not_installed), which),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same message, subject and image copy as shareBySocialApp, but no component is set, so the
     * system decides which app handles the share. The subject is added under both the standard
     * extra key and the plain "subject" key.
     */
    public void shareByDialog()
    {
        NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) this.getActivity();
        Sphere sphere = activity.getSphere();
        String msg;

        if (this.tile.hasCustomShareMsg()) {
            msg = this.tile.getCustomShareMsg();
        }
        else {
            msg = String.format("See this picture from %s Album!", sphere.getName());
        }

        String subject = String.format("Sharing a picture from %s Album", sphere.getName());
        String imagePath = this.getImagePath();
        String ext = VideoUtils.getExtension(imagePath);
        String outPath = String.format("%s/%s.%s",
                Environment.getExternalStorageDirectory().getAbsolutePath(), "whirlii_temp", ext);

        Log.d("msg", "imagePath is " + imagePath);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT,subject);
        share.putExtra("subject", subject);
        share.putExtra(Intent.EXTRA_TEXT, msg);
        AppUtils.copyFile(imagePath, outPath);
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + outPath));
        share.setType("image/*");
        this.startActivity(share);
    }

    /**
     * Builds an absolute path under the app's internal files directory from the relative path the
     * sphere gives for the image the activity is currently showing.
     */
    private String getImagePath()
    {
        NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) this.getActivity();
        Sphere sphere = activity.getSphere();

        return this.getActivity().getFilesDir() + "/" + sphere.getImagePathForIndex(activity.getCurrImageIndex());
    }

    /**
     * The list is reset and rendered empty at once, so messages of the previous tile disappear
     * right away. The fetch runs on a plain thread because getCurrentUserMessages returns its
     * result directly. The UI update is posted only while the fragment still has an activity.
     */
    protected void loadTextMsgs()
    {
        Log.d("msg", "loadTextMsgs");

        this.textMsgs = new ArrayList<ParseObject>();
        this.showTextMsgs();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final List<ParseObject> objs = VendorManager.getCurrentUserMessages(VendorViewFragment.this.tile.getRemoteObject(), null);

                if (VendorViewFragment.this.getActivity() != null) {
                    VendorViewFragment.this.getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // Replaced on the UI thread, which alone adds to and reads the list.
                            if (objs != null) {
                                // A null result keeps the empty list set above, so the tab just
                                // shows no messages.
                                VendorViewFragment.this.textMsgs = new ArrayList<ParseObject>(objs);
                            }
                            VendorViewFragment.this.showTextMsgs();
                        }
                    });
                }
            }
        }).start();
    }

    public ArrayList<ParseObject> getTextMsgs()
    {
        return textMsgs;
    }


    /**
     * Rebuilds the container from textMsgs on every call. Each row puts the text on the left, up
     * to the date, with the date at the right and the sender's name below the text.
     */
    protected void showTextMsgs()
    {
        final NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) this.getActivity();
        Sphere sphere = activity.getSphere();

        this.connectTxtMsgsContainer.removeAllViews();

        if (this.textMsgs == null) {
            return;
        }

        for (ParseObject txtMsg : this.textMsgs) {
            // Create Relative Layout
            RelativeLayout rl = new RelativeLayout(activity);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            // Converts dp to pixels for the current screen and truncates. At density 2.0, 6dp
            // gives 12px for the date's right margin and 8dp gives 16px for the row's top margin.
            int ml = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, this.getResources().getDisplayMetrics());
            int mt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources().getDisplayMetrics());
            layoutParams.setMargins(0, mt, 0, 0);
            rl.setLayoutParams(layoutParams);

            // Create Text
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            layoutParams2.addRule(RelativeLayout.LEFT_OF, DATE_EL_ID);
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, COMMENT_EL_ID);
            TextView commentTxtView = new TextView(activity);
            commentTxtView.setLayoutParams(layoutParams2);

            // trimToEmpty turns a missing "text" field into an empty string instead of null.
            String msg = StringUtils.trimToEmpty(txtMsg.getString("text"));
            commentTxtView.setText(msg);
            commentTxtView.setId(COMMENT_EL_ID);
            commentTxtView.setTextSize(14.0f);

            // Show the text in a specific color.
            commentTxtView.setTextColor(Color.BLACK);

            // Create date to show the create at date
            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, COMMENT_EL_ID);
            layoutParams3.setMargins(0, 0, ml, 0);

            TextView dateTxtView = new TextView(this.getActivity());
            dateTxtView.setLayoutParams(layoutParams3);
            dateTxtView.setText(this.formatDate(txtMsg.getCreatedAt()));
            dateTxtView.setId(DATE_EL_ID);
            dateTxtView.setTextSize(12.0f);

            // The sender's first name, plus a space and the last name when the sender has a
            // "lastName" field.
            ParseUser sender = txtMsg.getParseUser("sender");
            String senderName = sender.getString("firstName");

            if (sender.has("lastName")) {
                senderName += " " + sender.getString("lastName");
            }

            // Create name to show the who add the comment
            RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            layoutParams4.addRule(RelativeLayout.BELOW, commentTxtView.getId());
            TextView personNameTxtView = new TextView(this.getActivity());
            personNameTxtView.setLayoutParams(layoutParams4);
            personNameTxtView.setText(senderName);
            personNameTxtView.setTextSize(12.0f);

            // Add children to layout.
            rl.addView(commentTxtView);
            rl.addView(dateTxtView);
            rl.addView(personNameTxtView);

            this.connectTxtMsgsContainer.addView(rl);
        }
    }

    /**
     * sendMessage returns the saved message, or null on failure. The new message is appended to
     * textMsgs and shown without another fetch. The input is cleared and the keyboard hidden
     * whether or not it succeeded.
     */
    protected void sendTextMsg()
    {
        if (this.connectTextEditText.getText() == null || this.connectTextEditText.getText().length() == 0) {
            return;
        }

        final NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) this.getActivity();

        String text = this.connectTextEditText.getText().toString();
        ParseObject newMsg = VendorManager.sendMessage(text, this.tile);

        if (newMsg != null) {
            this.textMsgs.add(newMsg);
            this.showTextMsgs();
        }
        else {
            Log.d("msg", "Error posting text");
            Toast.makeText(this.getActivity(),
                    "Error posting text",
                    Toast.LENGTH_LONG).show();
        }

        this.connectTextEditText.setText("");
        InputMethodManager mgr = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(this.connectTextEditText.getWindowToken(), 0);
    }


    /**
     * Renders the sphere's cached comments for the image currently shown in the host activity.
     * Voice attachments are skipped here because showVoiceNotes renders them. A null cache leaves
     * the container empty.
     */
    protected void showComments()
    {
        NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) this.getActivity();
        Sphere sphere = activity.getSphere();

        ArrayList<CommentObject> comments = sphere.getCachedCommentsForTileAtIndex(activity.getCurrImageIndex());

        this.shareCommentsContainer.removeAllViews();

        if (comments == null) {
            return;
        }

        for (CommentObject comment : comments) {
            if (comment.type == CommentObjectType.VOICE_ATTACHMENT) {
                continue;
            }

            // Create Relative Layout
            RelativeLayout rl = new RelativeLayout(activity);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            int ml = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, this.getResources().getDisplayMetrics());
            int mt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources().getDisplayMetrics());
            layoutParams.setMargins(0, mt, 0, 0);
            rl.setLayoutParams(layoutParams);

            // Create Text
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            layoutParams2.addRule(RelativeLayout.LEFT_OF, DATE_EL_ID);
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, COMMENT_EL_ID);
            TextView commentTxtView = new TextView(activity);
            commentTxtView.setLayoutParams(layoutParams2);

            String msg = StringUtils.trimToEmpty(comment.getComment());
            commentTxtView.setText(msg);
            commentTxtView.setId(COMMENT_EL_ID);
            commentTxtView.setTextSize(14.0f);

            // Show the text in a specific color.
            commentTxtView.setTextColor(Color.BLACK);

            // Create date to show the create at date
            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, COMMENT_EL_ID);
            layoutParams3.setMargins(0, 0, ml, 0);

            TextView dateTxtView = new TextView(this.getActivity());
            dateTxtView.setLayoutParams(layoutParams3);
            dateTxtView.setText(this.formatDate(comment.createdAt));
            dateTxtView.setId(DATE_EL_ID);
            dateTxtView.setTextSize(12.0f);

            // Create name to show the who add the comment
            RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            layoutParams4.addRule(RelativeLayout.BELOW, commentTxtView.getId());
            TextView personNameTxtView = new TextView(this.getActivity());
            personNameTxtView.setLayoutParams(layoutParams4);
            personNameTxtView.setText(comment.getName());
            personNameTxtView.setTextSize(12.0f);

            // Add children to layout.
            rl.addView(commentTxtView);
            rl.addView(dateTxtView);
            rl.addView(personNameTxtView);

            this.shareCommentsContainer.addView(rl);
        }
    }

    /**
     * Builds the comment from the current user's profile with the current time, posts it through
     * the tile, and on success adds it to the sphere's cache for the current image. showComments
     * reads that cache, so the new comment appears without refetching.
     */
    protected void sendComment()
    {
        if (this.shareCommentEditText.getText() == null || this.shareCommentEditText.getText().length() == 0) {
            return;
        }

        NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) this.getActivity();
        Sphere sphere = activity.getSphere();
        ParseUser user = ParseUser.getCurrentUser();
        String text = this.shareCommentEditText.getText().toString();

        CommentObject commentObj = new CommentObject(user.getObjectId(),
                                                     user.getString("firstName"),
                                                     user.getString("lastName"),
                                                     text,
                                                     Calendar.getInstance().getTime(),
                                                     user.getEmail());

        ParseObject comment = this.tile.postComment(commentObj, sphere);

        if (comment != null) {
            Log.d("msg", "Success commenting");
            sphere.addCommentToCache(activity.getCurrImageIndex(), commentObj);
            this.showComments();
        }
        else {
            Log.d("msg", "Error posting comment");
            Toast.makeText(this.getActivity(),
                    "Error posting comment",
                    Toast.LENGTH_LONG).show();
        }

        this.shareCommentEditText.setText("");
        InputMethodManager mgr = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(this.shareCommentEditText.getWindowToken(), 0);
    }

    /**
     * Saves the text of the notes field for this tile on a background thread, without waiting for
     * the result or reporting it.
     */
    public void saveNotes()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                VendorManager.saveNotes(VendorViewFragment.this.notesEditText.getText().toString(), VendorViewFragment.this.tile);
            }
        }).start();
    }

    /**
     * Recording is handled by the host activity, and this fragment only asks it to show its voice
     * layout.
     */
    protected void showRecordVoiceNoteUI()
    {
        NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) this.getActivity();
        activity.showVoiceLayout();
    }

    /**
     * The reverse filter of showComments: entries typed COMMENT are skipped, so every other type
     * in the same cache shows up as a voice note. Rows use a 14dp top margin, which is 28px at
     * density 2.0.
     */
    protected void showVoiceNotes()
    {
        NewSphereFullscreenPhotoViewActivity activity = (NewSphereFullscreenPhotoViewActivity) this.getActivity();
        Sphere sphere = activity.getSphere();

        ArrayList<CommentObject> comments = sphere.getCachedCommentsForTileAtIndex(activity.getCurrImageIndex());
        this.notesVoiceContainer.removeAllViews();

        if (comments == null) {
            return;
        }

        for (final CommentObject comment : comments) {
            if (comment.type == CommentObjectType.COMMENT) {
                continue;
            }

            // Create Relative Layout
            RelativeLayout rl = new RelativeLayout(activity);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            int ml = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, activity.getResources().getDisplayMetrics());
            int mt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, activity.getResources().getDisplayMetrics());
            layoutParams.setMargins(0, mt, 0, 0);
            rl.setLayoutParams(layoutParams);

            // Create play button
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, COMMENT_EL_ID);
            ImageButton button = new ImageButton(activity);
            button.setLayoutParams(layoutParams2);
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.play_button_small));
            // The comment is stored as the button's tag, and the listener reads it back from the
            // tapped view to pass the user id and both attachment file names to the activity's
            // player.
            button.setTag(comment);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    CommentObject comment = (CommentObject) view.getTag();
                    activity.playPauseVoiceRecord((ImageButton) view, comment.userId,
                                                  comment.localAttachmentFilename, comment.remoteAttachmentFileName);
                }
            });

            // Create date to show the create at date
            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, COMMENT_EL_ID);
            layoutParams3.setMargins(0, 0, ml, 0);

            TextView dateTxtView = new TextView(this.getActivity());
            dateTxtView.setLayoutParams(layoutParams3);
            dateTxtView.setText(this.formatDate(comment.createdAt));
            dateTxtView.setTextSize(12.0f);

            // Add children to layout.
            rl.addView(button);
            rl.addView(dateTxtView);

            this.notesVoiceContainer.addView(rl);
        }
    }

    /**
     * Every row in the three lists formats its date through this one method, as a short difference
     * between the date and now.
     */
    protected String formatDate(final Date date)
    {
        return DateUtils.getFormattedShortDiffBetweenDateAndNow(date);
    }

}
