/*
 * Shows the chat of one sphere as a column of message rows inside a scroll view, sends new
 * messages, and marks drawn messages as viewed by the current user. Each row in scrollviewLL
 * matches one index of the sphere's cached messages, in order. That lets showNewMessages draw only
 * the indexes past the current row count, while showAllMessages clears and redraws all of them.
 * Each pass lowers the host activity's chat notification count by the messages newly marked
 * viewed. setSphere must be called before the view is created, because onCreateView calls show,
 * which reads sphere. Between onStart and onStop a local broadcast receiver redraws when messages
 * for this sphere finish loading.
 */
package com.teldarel.socialsphere.activities;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teldarel.socialsphere.BitmapUtils;
import com.teldarel.socialsphere.ChatManager;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.UserHelper;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatFragment extends Fragment {

    protected BaseFragmentActivity fragmentActivity;

    protected View rootView;
    protected EditText editText;
    protected ScrollView scrollview;
    protected LinearLayout scrollviewLL;
    /**
     * Side of the most recently drawn row; kept between showMsg calls so the alternation continues
     * when rows are appended later.
     */
    protected boolean leftSide;

    /**
     * Source of the cached messages and of the id matched against incoming broadcasts.
     */
    protected Sphere sphere;

    /**
     * Calls show before returning the view. Drawing of messages is posted to rootView and
     * therefore happens after this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);

        editText = (EditText)rootView.findViewById(R.id.chat_text);
        scrollview = (ScrollView)rootView.findViewById(R.id.chat_scrollview);
        // Holds one RelativeLayout per drawn message, in cache order, so its child count is the
        // index of the next message to draw.
        scrollviewLL = (LinearLayout)scrollview.findViewById(R.id.chat_scrollview_ll);

        Button okButton = (Button)rootView.findViewById(R.id.chat_send_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendChatMessage();
            }
        });

        editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Press "Send" or "Done" -> send
                if( actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ) {
                    sendChatMessage();

                    handled = true;
                }

                // Returning false for other actions leaves them to the default handling.
                return handled;
            }
        });

        Button backButton = (Button)rootView.findViewById(R.id.chat_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hide();
            }
        });

        show();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        //listen local notifications that chat messages were loaded for any sphere.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("NOTIF_LOADED_CHAT_MESSAGES"));

        //FIXME: redudant code. needs to be refactored
        //show keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("msg", "ChatFragment::onResume");
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("msg", "onstop");

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Acts only when the fragment is visible and the broadcast's objectId equals this sphere's id.
     * Existing rows get only the new messages appended; an empty list is filled from index 0.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("msg", "Received message from local broadcast message");

            if (isVisible() && "NOTIF_LOADED_CHAT_MESSAGES".equals(intent.getAction())) {

                String sphereId = intent.getStringExtra("objectId");
                // A missing objectId extra compares as unequal and is ignored.
                if( sphere.getObjectId().equals(sphereId) ) {

                    if(scrollviewLL.getChildCount() > 0)
                        showNewMessages();
                    else
                        showAllMessages();

                    scrollToLast();
                }
            }
        }
    };

    public void setSphere(Sphere _sphere) {
        sphere = _sphere;
    }

    /**
     * The view is made GONE rather than removed, so drawn rows are kept and show can make them
     * visible again.
     */
    public void hide() {
        rootView.setVisibility(View.GONE);

        editText.clearFocus();

        //FIXME: redudant code. needs to be refactored
        //hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * If the activity is null the method returns early, which also skips marking the notification
     * and drawing messages.
     */
    public void show() {

        Log.d("msg", "ChatFragment::show");

        rootView.setVisibility(View.VISIBLE);

        boolean ret = editText.requestFocus();
        if(ret) {
            //show keyboard
            if(getActivity() == null) {
                Log.d("msg", "Activity is null at ChatFragment::show");
                return;
            }

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }

        // Marks this sphere's chat notification as viewed each time the panel is shown.
        ChatManager.markNotificationAsViewed(sphere.getRemoteObject());

        //show messages
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if(scrollviewLL.getChildCount() > 0)
                    showNewMessages();
                else
                    showAllMessages();
            }
        });
    }

    /**
     * Empty text is ignored. The sent message goes into the local cache at once so showNewMessages
     * draws it without waiting for a reload.
     */
    protected void sendChatMessage() {
        Log.d("msg", "sendChatMessage");
        if(editText.getText().length() > 0) {
            //send message
            ParseObject newMsg = ChatManager.sendMessage(editText.getText().toString(), sphere);

            //add message to cache
            sphere.addChatMessageToCache(newMsg);

            editText.setText(null);

            showNewMessages();

            //scroll down
            scrollToLast();
        }
    }

    /**
     * Draws cache entries from the current row count onward. For example, 5 rows and 8 cached
     * messages draws indexes 5, 6 and 7. A message whose "viewed" list lacks the current user gets
     * the user added and is saved and counted. With a previous count of 4 and 2 such messages, the
     * activity count becomes 2.
     */
    protected void showNewMessages() {
        Log.d("msg", "showNewMessages");
        int prevCount = scrollviewLL.getChildCount();
        int countNewMessages = 0;
        for (int i = prevCount; i < sphere.getCachedChatMessages().size(); i++) {
            showMsg(i);

            ParseObject chatMsg = sphere.getCachedChatMessages().get(i);

            boolean saveMsg = true;
            if(chatMsg.containsKey("viewed")) {
                List<Object> usersViewed = chatMsg.getList("viewed");
                ParseUser me = ParseUser.getCurrentUser();

                for(Object userObj : usersViewed) {
                    ParseObject user = (ParseObject) userObj;
                    // Users are compared by objectId; entries without an id never match.
                    if(user.getObjectId() != null && user.getObjectId().equals(me.getObjectId()))
                        saveMsg = false;
                }
            }

            if(saveMsg) {
                countNewMessages++;
                // addUnique keeps the user from appearing twice in the list.
                chatMsg.addUnique("viewed", UserHelper.getMeWithoutData());
                chatMsg.saveInBackground();
            }
        }

        if(countNewMessages > 0) {
            // The cast requires the host activity to be a BaseSocialActivity.
            BaseSocialActivity sphereActivity = (BaseSocialActivity)getActivity();
            sphereActivity.updateChatNotificationsCount(sphereActivity.getPreviousChatNotificationsCount() - countNewMessages);
        }

    }

    /**
     * Used when no rows exist yet. It redraws every cached message from index 0 and applies the
     * same viewed-marking and count update as showNewMessages.
     */
    protected void showAllMessages() {

        Log.d("msg", "showAllMessages begin");

        //here we need to erease all messages we may have and reload them
        clearScrollview();

        int countNewMessages = 0;
        ArrayList<ParseObject> chatMessages = sphere.getCachedChatMessages();
        for(int i = 0; i < chatMessages.size(); i++) {
            showMsg(i);

            ParseObject chatMsg = chatMessages.get(i);

            boolean saveMsg = true;
            if(chatMsg.containsKey("viewed")) {
                List<Object> usersViewed = chatMsg.getList("viewed");
                ParseUser me = ParseUser.getCurrentUser();

                for(Object userObj : usersViewed) {
                    ParseObject user = (ParseObject) userObj;
                    if(user.getObjectId() != null && user.getObjectId().equals(me.getObjectId()))
                        saveMsg = false;
                }
            }

            if(saveMsg) {
                countNewMessages++;
                chatMsg.addUnique("viewed", UserHelper.getMeWithoutData());
                chatMsg.saveInBackground();
            }
        }

        if(countNewMessages > 0) {
            BaseSocialActivity sphereActivity = (BaseSocialActivity)getActivity();
            sphereActivity.updateChatNotificationsCount(sphereActivity.getPreviousChatNotificationsCount() - countNewMessages);
        }

        Log.d("msg", "showAllMessages end");
    }

    /**
     * Builds one row: the avatar, the text bubble, a tail image beside the bubble, and the date or
     * time below it. The row is appended at the end, so calls must come in index order.
     */
    protected void showMsg(int index) {
        ParseObject msg = sphere.getCachedChatMessages().get(index);
        ParseUser sender = msg.getParseUser("sender");

        // When the sender is the current user and its pointer lacks profileImage, the current user
        // object is used instead.
        if(!sender.containsKey("profileImage") && ParseUser.getCurrentUser().getObjectId().equals(sender.getObjectId()))
            sender = ParseUser.getCurrentUser();

        // Pixels per dp, truncated to int. For example, at density 2 singleDP is 2 and marginTop
        // is 20 px.
        int singleDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        int marginTop = 10*singleDP;

        // The first message is on the left, and the side flips only when the sender differs from
        // the previous message. For example, senders A, A, B, A give left, left, right, left.
        if(index == 0)
            leftSide = true;
        else {
            ParseObject prevMsg = sphere.getCachedChatMessages().get(index-1);
            if (!prevMsg.getParseUser("sender").getObjectId().equals(sender.getObjectId()))
                leftSide = !leftSide;
        }

        //Base View
        RelativeLayout baseView = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        lpView.setMargins(0, 0, 0, 0);
        baseView.setLayoutParams(lpView);
        scrollviewLL.addView(baseView);

        //User Image
        final ImageView imgView = new ImageView(getActivity());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(38*singleDP,38*singleDP);
        if(leftSide)
            lp.setMargins(14*singleDP, marginTop, 0, 0);
        else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, marginTop, 14*singleDP, 0);
        }
        imgView.setLayoutParams(lp);
        // Ids index*10+1 and +2 give each row distinct ids for the RelativeLayout rules; index 3
        // gives 31 and 32.
        imgView.setId(index*10 + 1);
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        baseView.addView(imgView);

        final BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();
        if(sender.containsKey("profileImage")) {
            ParseFile file = sender.getParseFile("profileImage");
            // The image loads in the background and is applied only while the activity is active.
            // A load error shows blank_profile_img_2, while a sender with no image key gets
            // nopicture.
            file.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    if(activity.isActive()) {
                        if (e == null) {
                            imgView.setImageBitmap(BitmapUtils.decodeByteStream(data, 128));
                        } else {
                            imgView.setImageDrawable(getResources().getDrawable(R.drawable.blank_profile_img_2));
                        }
                    }
                }
            });
        } else {
            imgView.setImageDrawable(getResources().getDrawable(R.drawable.nopicture));
        }

        //Message
        TextView msgContent = new TextView(getActivity());
        msgContent.setId((index*10)+2);
        RelativeLayout.LayoutParams lpContent = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpContent.addRule(RelativeLayout.ALIGN_TOP, imgView.getId());

        ImageView msgBorder = new ImageView(getActivity());

        // On the left the bubble sits right of the avatar and the tail right of the bubble. The
        // right side mirrors this with grey drawables.
        if(leftSide) {
            lpContent.addRule(RelativeLayout.RIGHT_OF, imgView.getId());
            msgContent.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_chat_round_mdl));
            msgContent.setPadding(4*singleDP, 8*singleDP, 0, 0);

            msgBorder.setImageDrawable(getResources().getDrawable(R.drawable.blue_chat_round_left));
            RelativeLayout.LayoutParams lpBorder = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpBorder.addRule(RelativeLayout.RIGHT_OF, msgContent.getId());
            lpBorder.addRule(RelativeLayout.ALIGN_TOP, imgView.getId());
            lpBorder.addRule(RelativeLayout.ALIGN_BOTTOM, imgView.getId());
            msgBorder.setLayoutParams(lpBorder);
        } else {
            lpContent.addRule(RelativeLayout.LEFT_OF, imgView.getId());
            msgContent.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_chat_round_mdl));
            msgContent.setPadding(0, 8*singleDP, 4*singleDP, 0);

            msgBorder.setImageDrawable(getResources().getDrawable(R.drawable.grey_chat_round_right));
            RelativeLayout.LayoutParams lpBorder = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpBorder.addRule(RelativeLayout.LEFT_OF, msgContent.getId());
            lpBorder.addRule(RelativeLayout.ALIGN_TOP, imgView.getId());
            lpBorder.addRule(RelativeLayout.ALIGN_BOTTOM, imgView.getId());
            msgBorder.setLayoutParams(lpBorder);
        }
        msgContent.setLayoutParams(lpContent);

        msgContent.setText(msg.getString("text"));
        // Long texts are capped at 10 lines.
        msgContent.setMaxLines(10);
        msgContent.setTextColor(getResources().getColor(android.R.color.black));
        msgContent.setTextSize(16);

        baseView.addView(msgContent);

        baseView.addView(msgBorder);

        //Date and Time
        TextView dateTimeView = new TextView(getActivity());
        // A message that has not been saved yet has no creation date, so the current time is
        // shown.
        Date date = msg.getCreatedAt();
        if(date == null)
            date = new Date();

        String strDate;
        // Messages from today show only the time; older ones show only the date.
        if(isToday(date))
            strDate = DateFormat.getTimeFormat(getActivity()).format(date);
        else
            strDate = DateFormat.getDateFormat(getActivity()).format(date);

        dateTimeView.setText(strDate);
        dateTimeView.setTextSize(12);
        RelativeLayout.LayoutParams lpTime = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpTime.addRule(RelativeLayout.BELOW, msgContent.getId());

        if(leftSide)
            lpTime.addRule(RelativeLayout.RIGHT_OF, imgView.getId());
        else
            lpTime.addRule(RelativeLayout.LEFT_OF, imgView.getId());

        dateTimeView.setLayoutParams(lpTime);
        baseView.addView(dateTimeView);
    }

    protected void clearScrollview() {
        scrollviewLL.removeAllViews();
    }

    /**
     * Compares two neighbouring messages down to the minute in the default time zone, so index
     * must be at least 1. For example, 10:15:05 and 10:15:59 on the same day give true. A missing
     * previous date gives false.
     */
    protected boolean prevMessageIsSameTime(int index) {
        ParseObject msg = sphere.getCachedChatMessages().get(index);
        ParseObject prevMsg = sphere.getCachedChatMessages().get(index-1);

        Date currDate = msg.getCreatedAt();
        if(currDate == null)
            currDate = new Date();

        Date prevDate = prevMsg.getCreatedAt();
        if(prevDate == null)
            return false;

        return     currDate.getYear() == prevDate.getYear()
                && currDate.getMonth() == prevDate.getMonth()
                && currDate.getDate() == prevDate.getDate()
                && currDate.getHours() == prevDate.getHours()
                && currDate.getMinutes() == prevDate.getMinutes();
    }

    /**
     * Compares year, month and day of month in the default time zone. A null date is replaced by
     * now and so counts as today.
     */
    protected boolean isToday(Date date) {
        Date now = new Date();
        if(date == null)
            date = new Date();

        return now.getYear() == date.getYear()
                && now.getMonth() == date.getMonth()
                && now.getDate() == date.getDate();
    }

    /**
     * Called after rows are added, both when sending and on a broadcast; posting lets the new rows
     * be laid out before scrolling.
     */
    protected void scrollToLast() {
        //scroll to the end once the layout is updated
        scrollview.post(new Runnable() {
            @Override
            public void run() {
                scrollview.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }
}
