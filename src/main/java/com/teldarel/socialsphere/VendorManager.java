/*
 * Handles a user's dealings with a vendor's tile through the Parse backend. It sends call-me
 * requests to the vendor by SMS and email through cloud functions and keeps one VendorUserNotes
 * record per user and tile. It reads and writes VendorChatMsg rows, and on the first message it
 * hands the user a free number from the TwilioNumber class. It also tracks which users have
 * submitted each tile's vendor code. saveNotes, getNotes, getCurrentUserMessages and
 * assignFreeTwilioNumberToCurrentUser use blocking save or find and hold the calling thread. The
 * other network methods use background calls and only log failures.
 */
package com.teldarel.socialsphere;

import android.util.Log;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class VendorManager {
	/**
	 * Fires two independent cloud calls with the same text: sendSMS to the vendor's phone and
	 * sendEmailReal to the vendor's email. Neither waits for the other, and each only logs its
	 * outcome, so the caller gets no result.
	 */
	public static void requestCallToVendor (String userPhone, Tile vendorTile){
		String userName = UserHelper.getPersonName();
		String vendorPhone = vendorTile.getVendorContact();
		String vendorEmail = vendorTile.getVendorEmail();
		Log.d("msg","Vendor phone is " + vendorTile.getVendorContact());
		Log.d("msg","Vendor email is " + vendorTile.getVendorEmail());
		
		//Call the cloud function to send this to the vendor
		String content = "Please call me at the following number: " + userPhone + ". [A bride using Whirlii App]";
		//Cloud function expects the phone number in international form with a leading '+'
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("content", content);
		
		// Adds the leading '+' when it is missing, e.g. 4412345 becomes +4412345. A null or empty
		// phone is passed on unchanged.
		if (vendorPhone != null && vendorPhone.length() > 0 && vendorPhone.charAt(0) != '+')
			vendorPhone = "+" + vendorPhone;
		
		params.put("to", vendorPhone);
		
		ParseCloud.callFunctionInBackground("sendSMS", params, new FunctionCallback<Object>() {
			@Override
			public void done(Object obj, ParseException e) {
				Log.d("msg","sendSMS function ended");
				if (e == null) {
					Log.d("msg","With success");
				} else {
					Log.d("msg","With error: " + e);
				}
			}
		});
		
		HashMap<String, Object> params2 = new HashMap<String, Object>();
		params2.put("subject", "Call me (sent through Whirlii app)");
		params2.put("from_name", userName);
		params2.put("from_email", "undisclosed-receipients@mail.example"); //Send the email from this address
		
		params2.put("to", vendorEmail);
		
		params2.put("text", content);
		
		ParseCloud.callFunctionInBackground("sendEmailReal", params2, new FunctionCallback<Object>() {
			@Override
			public void done(Object obj, ParseException e) {
				if (e == null) {
					Log.d("msg","Successfully sent email");
				} else {
					Log.d("msg","Error sending email: " + e);
				}
			}
		});
		
	}
	
	/**
	 * Updates the notes object getNotes finds for this user and tile, or creates one pointing at
	 * both. The save blocks, and a failure is only logged, so the caller cannot tell it from
	 * success.
	 */
	public static void saveNotes(String notesContent, Tile tile){
		ParseObject existentNotes = getNotes(tile);
		if (existentNotes != null){
			existentNotes.put("notesContent", notesContent);
			try {
				existentNotes.save();
			} catch (ParseException e) {
				Log.d("msg","Exception while trying to save notes: " + e);
			}
		}else{
			//No notes associated to this user/tile. Create one.
			ParseObject notes = new ParseObject("VendorUserNotes");
			notes.put("notesContent", notesContent);
			notes.put("user", UserHelper.getMeWithoutData());
			// Uses the same pointer form that getNotes filters on, so the next lookup finds this
			// record.
			notes.put("vendorTile", ParseObject.createWithoutData("TileEntity_test", tile.getObjectId()));
			
			try {
				notes.save();
			} catch (ParseException e) {
				Log.d("msg","Exception while trying to save notes[2]: " + e);
			}
		}
	}
	
	/**
	 * Blocking query that returns the first match, or null when nothing matches or the query
	 * throws. No order is set, so with several matches which one comes first is not fixed.
	 */
	public static ParseObject getNotes(Tile tile){
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("VendorUserNotes");
		query.whereEqualTo("user", UserHelper.getMeWithoutData());
		query.whereEqualTo("vendorTile", ParseObject.createWithoutData("TileEntity_test", tile.getObjectId()));
		ParseObject result = null;
		try {
			List<ParseObject> functionRes= query.find();
			if (functionRes != null && functionRes.size() >  0){
				result = functionRes.get(0);
			}
		} catch (ParseException e) {
			Log.d("msg","Exception while trying to query for notes: " + e);
			result = null;
		}
		return result;
	}
	
	/**
	 * Returns messages on this tile where the current user is sender or receiver, oldest first,
	 * with the sender fetched. It returns null when the query throws, so callers must handle null
	 * as well as an empty list.
	 */
	public static List <ParseObject> getCurrentUserMessages(ParseObject tileRemote, Date sinceDate){
		
		ParseQuery<ParseObject> query_a = new ParseQuery<ParseObject>("VendorChatMsg");
		query_a.whereEqualTo("sender", UserHelper.getMeWithoutData());
		ParseQuery<ParseObject> query_b = new ParseQuery<ParseObject>("VendorChatMsg");
		query_b.whereEqualTo("receiver", UserHelper.getMeWithoutData());

		ArrayList<ParseQuery<ParseObject>> orQueries = new ArrayList<ParseQuery<ParseObject>>();
		orQueries.add(query_a);
		orQueries.add(query_b);
		ParseQuery<ParseObject> query = ParseQuery.or(orQueries);
		
		query.whereEqualTo("tile", ParseObject.createWithoutData("TileEntity_test", tileRemote.getObjectId()));
		// A null sinceDate fetches the whole conversation. Otherwise the strict greater-than skips
		// a message created exactly at sinceDate.
		if (sinceDate != null)
			query.whereGreaterThan("createdAt", sinceDate);
		query.include("sender");
		query.orderByAscending("createdAt");
		
		List<ParseObject> results = null;
		try {
			results = query.find();
		} catch (ParseException e) {
			Log.d("msg","Exception finding msgs");
			results = null;
		}
		return results;
	}
	
	
	/**
	 * Sets the current user as sender and the tile owner as receiver, and starts the viewed list
	 * with the sender. The message is saved in the background and returned before the save ends.
	 * Only after a successful save is the text relayed by SMS to the vendor, through the user's
	 * stored twilioNumber or through one assigned on first use.
	 */
	public static ParseObject sendMessage(String msgText, final Tile tile){
		final ParseObject newMsg = new ParseObject("VendorChatMsg");
		newMsg.put("text", msgText);
		newMsg.put("sender", ParseUser.getCurrentUser());
		newMsg.put("receiver", ParseUser.createWithoutData(ParseUser.getCurrentUser().getClassName(), tile.getOwnerID()));
		newMsg.put("tile", ParseObject.createWithoutData("TileEntity_test", tile.getObjectId()));
		newMsg.put("tileId", tile.getObjectId());
		ArrayList <ParseObject> viewed = new ArrayList<ParseObject>();
		viewed.add(ParseUser.getCurrentUser());
		newMsg.put("viewed", viewed);
		// Anyone may read the message. Write access goes to the sender and, when the owner id is
		// known, to the tile owner.
		newMsg.getACL().setPublicReadAccess(true);
		newMsg.getACL().setWriteAccess(ParseUser.getCurrentUser(), true);
		if (tile.getOwnerID() != null)
			newMsg.getACL().setWriteAccess(tile.getOwnerID(), true);
		newMsg.setACL(newMsg.getACL());
		
		newMsg.saveInBackground(new SaveCallback (){
			@Override
			public void done(ParseException e) {
				if (e == null) {
					Log.d("msg","Success saving text msg");
					String vendorNumber = tile.getVendorContact();
					if (vendorNumber != null && vendorNumber.length() > 0 && vendorNumber.charAt(0) != '+')
						vendorNumber = "+" + vendorNumber;
					
					final String theVendorContact = vendorNumber;
					Log.d("msg","Vendor contact is " + theVendorContact);
					// Assignment runs a blocking find, so it goes on its own thread rather than
					// running inside this callback.
					if (!ParseUser.getCurrentUser().containsKey("twilioNumber")){
						Thread t = new Thread(new Runnable() {
							
							@Override
							public void run() {
								String twilioNumber = VendorManager.assignFreeTwilioNumberToCurrentUser();
								if (twilioNumber != null){
									Log.d("msg","Assigned twilio number is " + twilioNumber);
									VendorManager.sendTextMsg(msgText, twilioNumber, theVendorContact);
								}
								else
									Log.d("msg","Unable to assign twilio number");
							}
						});
						t.start();
					}else{
						VendorManager.sendTextMsg(msgText, ParseUser.getCurrentUser().getString("twilioNumber"), theVendorContact);
					}
				} else {
					Log.d("msg","Exception when saving text msg: " + e);
				}
			}
		});
		
		return newMsg;
	}
	
	/**
	 * Same sendSMS cloud function as requestCallToVendor, but this call also passes the sender
	 * number.
	 */
	protected static void sendTextMsg(String msgTxt, String twilioNumber, String vendorNumber){
		String content = "You received the following business inquiry from a bride: " + msgTxt;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("content", content);
		params.put("to", vendorNumber);
		params.put("twilioNumber", twilioNumber);
		ParseCloud.callFunctionInBackground("sendSMS", params, new FunctionCallback<Object>() {
			@Override
			public void done(Object obj, ParseException e) {
				if (e == null) {
					Log.d("msg","Great, success sending sms, return is " + obj);
				} else {
					Log.d("msg","Error sending sms. Exception is " + e + ". Return is " + obj);
				}
			}
		});
	}
	
	/**
	 * Picks a random TwilioNumber row with no assignedUser, points it at the current user and
	 * copies its phoneNumber onto the user. Both saves run in the background, so the number is
	 * returned before they finish. Returns null when no free row exists or the query throws.
	 */
	public static String assignFreeTwilioNumberToCurrentUser (){
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject> ("TwilioNumber");
		query.whereDoesNotExist("assignedUser");
		List <ParseObject> objects;
		String assignedTwilioNumber = null;
		try {
			objects = query.find();
			Log.d("msg","Twilio Objects return size: " + objects.size());
			if (objects.size() > 0){
				Random r = new Random();
				// nextInt(n) yields 0 to n-1, e.g. three free rows give index 0, 1 or 2.
				int index = r.nextInt(objects.size());
				ParseObject twilioNumber = objects.get(index);
				twilioNumber.put("assignedUser", UserHelper.getMeWithoutData());
				twilioNumber.saveInBackground();
				Log.d("msg","The number is " + twilioNumber.getString("phoneNumber"));
				ParseUser.getCurrentUser().put("twilioNumber", twilioNumber.getString("phoneNumber"));
				ParseUser.getCurrentUser().saveInBackground();
				assignedTwilioNumber = twilioNumber.getString("phoneNumber");
			}
		} catch (ParseException e) {
			Log.d("msg","Exception while trying to find free twilio numbers: " + e);
			assignedTwilioNumber = null;
		}
		if (assignedTwilioNumber != null)
			return assignedTwilioNumber;
		else
			return null;
	}
	
	/**
	 * Determines whether the current user has already entered the treasure code for a given tile or not.
	 */
	public static boolean userHasAlreadySubmittedCode (Tile tile) {
		boolean hasSubmitted = false;
		// Uses only already fetched data. An unfetched remote object or an absent list yields
		// false without a network call.
		if (tile.getRemoteObject().isDataAvailable() && tile.getRemoteObject().has("vendorCodeUsersSubmitted")){
			List <String> usersSubmitted = tile.getRemoteObject().getList("vendorCodeUsersSubmitted");
			if (usersSubmitted.indexOf(ParseUser.getCurrentUser().getObjectId()) >= 0) {
				hasSubmitted = true;
			}
		}
		return hasSubmitted;
	}
		
	public static void registerUserSubmittedCode (Tile tile) {
		ArrayList<Object> usersSubmitted;
		
		if(tile.getRemoteObject().has("vendorCodeUsersSubmitted")){
			// Copies the stored list, adds to the copy, and puts the whole list back.
			usersSubmitted = new ArrayList<Object> (tile.getRemoteObject().getList("vendorCodeUsersSubmitted"));
		} else {
			usersSubmitted = new ArrayList<Object>();
		}
		
		// The user's objectId is added only once. If it is already present, nothing is put and
		// nothing is saved.
		if (usersSubmitted.indexOf(ParseUser.getCurrentUser().getObjectId()) < 0){
			usersSubmitted.add(ParseUser.getCurrentUser().getObjectId());
			
			tile.getRemoteObject().put("vendorCodeUsersSubmitted", usersSubmitted);
			tile.getRemoteObject().saveInBackground();			
		} 
	}
	
	/**
	 * True only when the sphere data is fetched and every tile with a vendorCode lists the current
	 * user as a submitter. Tiles without a code are skipped, so a fetched sphere with no coded
	 * tiles returns true. An unfetched sphere returns false.
	 */
	public static boolean userHasFilledAllTreasureCodes(Sphere sphere){
		boolean listIsComplete = false;
		if (sphere.getRemoteObject().isDataAvailable()){
			ArrayList <Tile> tiles = new ArrayList <Tile>(sphere.getTiles());
			for (Tile tile : tiles){
				if (tile.getRemoteObject().has("vendorCode")){
					//Check if the user has already submitted this code
					if (!userHasAlreadySubmittedCode(tile))
						return listIsComplete; //false
				}
			}
			listIsComplete = true;
		}
		return listIsComplete;
	}
}
