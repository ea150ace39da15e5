/*
 * Runs the shared flow that share screens extend to send the current sphere to a list of contacts.
 * onCreate starts a ShareLog record for the current user, takes the sphere from the app singleton
 * and, when the sphere already has a remote id, reads its token and saves the log. A share then
 * goes through showInviteModePanel, then sendInvites, which shares directly with contacts who are
 * app users and asks Branch for a short link carrying the token's share code. When the link
 * arrives, showSMSSendingUI writes the text, opens the SMS app and records invites for the other
 * contacts. The sphere, token and log fields are used by all of these steps, so a share only works
 * after onCreate has loaded the token.
 */
package com.teldarel.socialsphere.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.UserHelper;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is base class for share modes. It contains methods for that is shared
 * by the different share modes
 */
public class ShareBaseActivity extends BaseActivity {

	/**
	 * Sphere being shared, taken from the app singleton in onCreate and used by every share step
	 * below.
	 */
	protected Sphere sphere;
	
	/**
	 * Token object from the sphere's remote record; it supplies the shareCode for links and texts,
	 * and sharedPermission and cellNumber are written to it. It stays null when the sphere had no
	 * object id in onCreate.
	 */
	protected ParseObject token;
	/**
	 * ShareLog record for this visit, created in onCreate and later given the shareWithFriends and
	 * sharedByText counts.
	 */
	protected ParseObject shareLog;
	
	protected boolean shared;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		Log.d("msg", "ShareBaseActivity::onCreate");
		
		// Create the share log
		this.shareLog = ParseObject.create("ShareLog");
		this.shareLog.put("user", UserHelper.getMeWithoutData());
		this.shareLog.put("os", "android");
		
		// Load the sphere data object - we get it from singleton
		this.sphere = AppSingleton.getSingleton().getSphereDataObject();
		
		// NOTE: This shouldn't happen because before a user gets to this activity, 
		// Sphere has been saved to the cloud previously - otherwise, he wouldnt 
		// be able to share the Sphere.
		if(sphere.getObjectId() != null) {
			
			Log.d("msg", "great, we have object id");
			
			// Need to make sure access codes have been assigned to this sphere
			this.loadToken();
			
			// Links the log to the sphere by id only, using a data-less pointer, then saves the
			// log without blocking the UI thread.
			this.shareLog.put("sphere", ParseObject.createWithoutData("SphereEntity_test", this.sphere.getObjectId()));
			this.shareLog.saveInBackground();
		}
		
		else {
			Log.d("msg", "we do not have an object id");
		}
	}
	
	protected void loadToken() {
		Log.d("msg", "loadToken");
		// Takes the token as stored on the sphere's remote object; if the sphere holds no token
		// reference, this is null and the next line fails.
		this.token = this.sphere.getRemoteObject().getParseObject("token");
		Log.d("msg", this.token.getString("shareCode"));
	}
	
	/**
	 * Asks one Yes/No question and passes the same contact list to sendInvites, with allowedToAdd
	 * true for Yes and false for No; any other button value falls through the switch and starts no
	 * share.
	 */
	protected void showInviteModePanel(final ArrayList<ContactRowUnion> contactsToShare) {
		
        // Callback to handle user interaction (yes or no) to INVITE MODE
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                { Log.d("msg", "Yes tapped"); sendInvites(contactsToShare, true); }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                { Log.d("msg", "No tapped"); sendInvites(contactsToShare, false); }
                    break;
                }
            }
        };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Allow friends to add their photos and videos to this album?").setPositiveButton("Yes", dialogClickListener)
            .setNegativeButton("No", dialogClickListener).show();
	}
	
	/**
	 * Shares with app users first, then requests a short link asynchronously with the share code
	 * in its data. The SMS step runs only from the success callback and receives the generated
	 * URL. On a link error the flow only logs, so friends shared with above stay shared but no
	 * texts go out.
	 */
	protected void sendInvites(final ArrayList<ContactRowUnion> contactsToShare, final boolean allowedToAdd) {
		  
	    this.shared = true;
	    
        // Basically find out if we have known users in the list here to share with.
        this.shareWithAlreadyFriends(contactsToShare, allowedToAdd);
        
        JSONObject props = new JSONObject();
        try { 
            // A JSONException is swallowed here, so link creation still goes ahead with whatever
            // props holds.
            props.put("shareCode", this.token.getString("shareCode")); 
        } catch(JSONException e) {}
        
        Branch branch = Branch.getInstance(getApplicationContext());	    
	    branch.getShortUrl("SMS", "share", null, props, new Branch.BranchLinkCreateListener() {
	        @Override
	        public void onLinkCreate(String url, BranchError error) {
	            if (error == null) {
	                Log.d("msg", "Generated link is " + url);
	                ShareBaseActivity.this.showSMSSendingUI(contactsToShare, allowedToAdd, url);
	            } else {
	                Log.i("msg", "Error generating link: " + error.getMessage());
	            }
	        }
	    });
	}
	
	/**
	 * Collects the contacts that wrap a ParseUser and shares the sphere with all of them in one
	 * call. The access-code count is raised by the size of the whole list, not just friends: three
	 * contacts with one friend adds 3. When there are no friends, the remote object is saved here
	 * so the increment still persists.
	 */
	protected void shareWithAlreadyFriends(ArrayList<ContactRowUnion> contactsToShare, boolean allowedToAdd) {

		ArrayList<ParseUser> friends = new ArrayList<ParseUser>();
		
		for(ContactRowUnion contactRow : contactsToShare) {
            if(contactRow.isFriend()) {
            	friends.add(contactRow.getFriend());  
            }		    
		}
		
		// Increase the AV code
        sphere.incrementAvAccessCodes(contactsToShare.size());
        
		if(friends.size() > 0) {
			
			Log.d("msg", "Has friends: " + friends.size());
			
			sphere.shareWithUsers(friends, allowedToAdd);
			
	        this.shareLog.put("shareWithFriends", friends.size());
		}
		
		else {
			// Need to increase AV anyway
			sphere.getRemoteObject().saveInBackground();
		}
	}
	
	/**
	 * Runs from the link callback with the generated URL. For a private sphere, the token's
	 * sharedPermission is set to 1 or 0 from allowedToAdd. Contacts without a phone number are
	 * left out of the text. If no numbers remain, the activity finishes without opening SMS.
	 */
	protected void showSMSSendingUI(ArrayList<ContactRowUnion> contactsToShare, boolean allowedToAdd, final String shareURL) {
		
		Log.d("msg", "showSMSSendingUI " + contactsToShare.size());
		
		if(sphere.isPrivate()) {

			// Update the token
			if(allowedToAdd) 	token.put("sharedPermission", 1);
			else 				token.put("sharedPermission", 0);
		}
		
		// Ends up holding the last number that belongs to an invite or phone-contact row, so when
		// several contacts qualify only the final one is kept.
		String invitePhoneNumber = null;
		ArrayList<String> phoneNumbers = new ArrayList<String>();
		
		for(ContactRowUnion contactRow : contactsToShare) {
			
            String phoneNumber = contactRow.getPhoneNumber();
            
			Log.d("msg", "Phone number is " + phoneNumber);
			
            // Null and empty numbers are dropped. A friend's cellNumber still goes into the SMS
            // list but never into invitePhoneNumber.
            if(phoneNumber != null && phoneNumber.length() > 0) {
            	phoneNumbers.add(phoneNumber);
            	
                if(contactRow.isInvite() || contactRow.isPhoneContact()) { 
                    invitePhoneNumber = phoneNumber;
                }
            }
		}
		
		Log.d("msg", "Phone numbers size: " + phoneNumbers.size());
		Log.d("msg", "Invite phone number is " + invitePhoneNumber);
		
		if(phoneNumbers.size() > 0) {
			
			Log.d("msg", "great, we have phone numbers");
			
	        int numVideos = sphere.getNumOfVideoTiles();
	        int numPics = sphere.getNumOfPictureTiles();
	        String shareCode = this.token.getString("shareCode");
			
	        String msgBody = null;
	        
	        // Videos are mentioned only when there are some: 5 photos and 0 videos gives "It
	        // contains 5 photos!", while 2 videos gives "It contains 5 photos and 2 videos!".
	        if(numVideos > 0) {
	        	msgBody = "Check out my " + sphere.getName() + " album. It contains " + numPics + 
	        			  " photos and " + numVideos + " videos! " + shareURL + "\n\nHere's the code to view the album: " + shareCode;
	        }
	        
	        else {
	        	msgBody = "Check out my " + sphere.getName() + " album. It contains " + numPics + 
	        			  " photos! " + shareURL + "\n\nHere's the code to view the album: " + shareCode;
	        }

	        Log.d("msg", "The msg body is " + msgBody);
	        this.sendSMS(msgBody, phoneNumbers);
			
			/****************************************************************************************
			 * When a user shares with another user that doesn't have the app, we store he cell number
			 * in the token, but only if the share is PRIVATE and with ONE user.
			 */
	        if(sphere.isPrivate() && contactsToShare.size() == 1 && invitePhoneNumber != null) {
	        	// Written only for a private sphere shared with exactly one contact who is an
	        	// invite or phone contact with a number; with two contacts nothing is stored, even
	        	// if one of them qualifies.
	        	token.put("cellNumber", invitePhoneNumber);
	        }
	              
	        /********************************************************************************
	         * We create/update INVITE objects for current user.
		     * Note that an inviteObject is created for every contact that is NOT a user 
		     * in our parse database even if that contact is a user in our phone.
		     */   
		    ArrayList<ContactRowUnion> contactsToCreateUpdateInvite = new ArrayList<ContactRowUnion>();
	    
		    // Rows without a ParseUser, meaning invites and phone contacts, go on to get Invite
		    // records.
		    for(ContactRowUnion contactRow : contactsToShare) {
		        if(contactRow.getFriend() == null) {
		            contactsToCreateUpdateInvite.add(contactRow);
		        }
		    }
		    
	        Log.d("msg", "Contacts to create invite: " + contactsToCreateUpdateInvite.size());
		    
		    if(contactsToCreateUpdateInvite.size() > 0) {
	
		    	Log.d("msg", "We've contacts to create invite");
		    	createOrUpdateInvites(contactsToCreateUpdateInvite, allowedToAdd);
		    }

	        // Update share log
	        shareLog.put("sharedByText", phoneNumbers.size());		
	    }
		
	    else {
	    	
	    	Log.d("msg", "we don't have phone numbers (shared with friends withou phone numbers)");
	        // No numbers, so we can finish the activity right away
	        this.finish();	
	    }
	}
	
	/**
	 * Joins the numbers with ';' into one smsto URI, so ["555", "777"] gives smsto:555;777, and
	 * opens the SMS app with the body filled in, using request code 1.
	 */
	protected void sendSMS(String msgBody, ArrayList<String> phoneNumbers) {
		
	    StringBuffer phoneNumbersStr = new StringBuffer();
	    
	    for(String phone : phoneNumbers) {
            if(phoneNumbersStr.length() > 0) {
            	phoneNumbersStr.append(";");
            }
            
            phoneNumbersStr.append(phone);	    	
	    }
	    
	    Log.d("msg", "strPhoneNumbers is " + phoneNumbersStr);
	    
	    Uri smsToUri = Uri.parse("smsto:" + phoneNumbersStr.toString());
	    Log.d("msg", "smsToUri is " + smsToUri);
	    
	    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
	    intent.putExtra("sms_body", msgBody);  
	    intent.putExtra("exit_on_sent", true);
	    startActivityForResult(intent, 1);
	}	
	
	/** creates or updates invites or in case that user already found in our database then
	 for that particular user we simply share with asynchronously -:)
	 */
	protected void createOrUpdateInvites(final ArrayList<ContactRowUnion> contacts, final boolean allowedToAdd) {
	    // For existing invite rows, adds the token to the invite's tokens (addUnique skips
	    // duplicates) and collects any user who accepted, sharing with them in one call at the
	    // end. Phone contacts are looked up in the background by owner and contactRecordId. When
	    // none is found, a new invite is created holding the token. Otherwise the first match gets
	    // the token and, if it was accepted, its user is shared with on their own. These
	    // background shares can finish after this method returns.
	    Log.d("msg", "createOrUpdateInvites");
		ArrayList<ParseUser> parseUserFriends  =   new ArrayList<ParseUser>(); 
	    for(final ContactRowUnion contact : contacts) {
		    if(contact.isInvite()) {
			
		    	contact.getInvite().addUnique("tokens", this.token);
		    	contact.getInvite().saveInBackground();
			
			if(contact.getInvite().has("userAcceptedInvite"))
				parseUserFriends.add(contact.getInvite().getParseUser("userAcceptedInvite"));	
		    }
		
		    else {
			
		    	// Contacts without a contactId give -1, so all such contacts query the same record
		    	// id.
		    	final long contactId = contact.getPhoneContactId();
			
		    	// We need to find the contact really
		    	ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Invite");
		    	query.whereEqualTo("user", UserHelper.getMeWithoutData());
		    	query.whereEqualTo("contactRecordId", contactId);
		    	query.findInBackground(new FindCallback<ParseObject>() {
				
					public void done(List<ParseObject> objects, ParseException e) {
						
						Log.d("msg", "found " + (objects != null ? objects.size() : 0) + " invites");
						
						if(e == null) {
						    if(objects.size() == 0) {
									
								Log.d("msg", "Create invite");
								
						    	// Create a new invite
						        ParseObject invite = new ParseObject("Invite");
						        invite.put("user", UserHelper.getMeWithoutData());
						        invite.put("personName", contact.getPersonName());
						        invite.put("phoneNumber", contact.getPhoneNumber());
						        invite.put("state", 0);
						        invite.put("contactRecordId", contactId);

								invite.getACL().setPublicReadAccess(true);
								invite.getACL().setPublicWriteAccess(true);
								invite.setACL(invite.getACL());
								
								ArrayList<ParseObject> tokens = new ArrayList<ParseObject>();
								tokens.add(token);
								
								invite.put("tokens", tokens);
								invite.saveInBackground();
						    }
							
							else {
								
								Log.d("msg", "Update invite");
								
								// When several invites match the same owner and contact id, only
								// the first is updated.
								ParseObject invite = objects.get(0);
								
								invite.addUnique("tokens", ShareBaseActivity.this.token);
								invite.saveInBackground();
								
								if(invite.has("userAcceptedInvite")) {
									
									Log.d("msg", "Great, we have user accepted invite");

									// User accepted invite before
									ArrayList<ParseUser> userArray = new ArrayList<ParseUser>();
									userArray.add(invite.getParseUser("userAcceptedInvite"));
									sphere.shareWithUsers(userArray, allowedToAdd);
								}
							}
						}
						
						else {
							Log.d("msg", "Exception while trying to find invites: " + e);
						}
					}
				});
		   }
	  }
	    // Only invite rows fill this list; phone-contact matches are shared inside their own
	    // callbacks.
	    if(parseUserFriends != null && parseUserFriends.size() >0)
	    	sphere.shareWithUsers(parseUserFriends, allowedToAdd);
	}
	
	/**
	 * Wraps one recipient as exactly one of a phone-contact map, a ParseUser friend or an Invite
	 * object, chosen by which constructor is used. The other two stay null, and isPhoneContact,
	 * isFriend and isInvite tell which one was set.
	 */
	class ContactRowUnion {
        protected String personName;
        protected ParseUser friend;
        protected HashMap<String, Object> phoneContact;
        protected ParseObject invite;
        
        public ContactRowUnion(HashMap<String, Object> contact) {
	        phoneContact = contact;
	        personName = (String)phoneContact.get("name");
        }
        
        public ContactRowUnion(ParseUser user) {
	        friend = user;
	        // Joins first and last name with a space; a missing part shows up as the text "null".
	        personName = friend.getString("firstName") + " " + friend.getString("lastName");
        }
		
        public ContactRowUnion(ParseObject _object) {
	        invite = _object;
	        personName = invite.getString("personName");
        }

	    public String getPersonName() { return personName; }
        public void setPersonName(String name) { personName = name; }
        public String getPhoneNumber() { 

        	// Takes the number from whichever source is set, checked in this order: the map's
        	// phoneNumber, the friend's cellNumber, the invite's phoneNumber; returns null if none
        	// is set.
        	return phoneContact != null ? (String)phoneContact.get("phoneNumber") : 
        		   friend != null ? friend.getString("cellNumber") : 
        			   				invite != null ? invite.getString("phoneNumber"): null; 
        }
		
        public boolean isPhoneContact() { return phoneContact != null; }
        public boolean isFriend() { return friend != null;	}
        public boolean isInvite() { return invite != null;	}
	    public ParseUser getFriend() { return friend; 	}
		public ParseObject getInvite() { return invite;	}
		public HashMap<String, Object> getContact() { return phoneContact; }
		
		public long getPhoneContactId() { 
			// Returns -1 when the row is not a phone contact or the map has no contactId. The cast
			// needs the value stored as a Long; any other type throws ClassCastException.
			return (phoneContact != null && phoneContact.containsKey("contactId")) ? (Long) phoneContact.get("contactId") : -1; 
	    }
	};
	
	/**
	 * Sorts rows by name, ignoring case, so "bob" comes before "Carl"; a null name throws.
	 */
	class CustomComparator implements Comparator<ContactRowUnion> {
	    public int compare(ContactRowUnion o1, ContactRowUnion o2) { return o1.getPersonName().compareToIgnoreCase( o2.getPersonName());	    }
	}
}
