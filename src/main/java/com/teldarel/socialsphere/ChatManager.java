/*
 * Handles sphere chat over Parse. sendMessage saves a ChatMsg and, after a successful save, pushes
 * a notice to the sphere's other members unless the sender has already registered a ChatPushNotif
 * for that sphere in the last ten minutes. ChatPushNotif rows serve both as that rate-limit record
 * and as per-recipient unread markers: registerChatPushNotification writes one row per recipient,
 * getNotificationsForUser and getCountOfAllPendingNotificationsSent read the unviewed rows, and
 * markNotificationAsViewed sets viewed on them. The query methods block and return null or 0 when
 * Parse fails.
 */
package com.teldarel.socialsphere;

import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatManager {

	/**
	 * Returns the message object at once; the save and any push follow in the background. The
	 * message starts marked as viewed by the sender and is publicly readable and writable.
	 */
	public static ParseObject sendMessage(String msgText, final Sphere sphere) {
		final ParseUser currUser = ParseUser.getCurrentUser();
		final ParseObject newMsg = new ParseObject("ChatMsg");
		newMsg.put("text", msgText);
		newMsg.put("sender", UserHelper.getMeWithoutData());
		newMsg.put("sphere", sphere.getRemoteObjectWithoutData());
		newMsg.addUnique("viewed", UserHelper.getMeWithoutData());
		newMsg.getACL().setPublicReadAccess(true);
		newMsg.getACL().setPublicWriteAccess(true);
		newMsg.setACL(newMsg.getACL());
		newMsg.saveInBackground(new SaveCallback() {
			@Override
			public void done(com.parse.ParseException e) {
				Log.d("msg", "Saving chat message");
				if (e == null) {

					Log.d("msg", "Successfully");

					if (sphere.getRemoteObject().has("sharedUsers")) {
						final ArrayList<ParseUser> users = new ArrayList<ParseUser>();
						// The owner is notified unless the sender is the owner. This check only
						// runs when the sphere has a sharedUsers field, so a sphere without that
						// field triggers no push at all.
						if ( !sphere.getRemoteObject().getParseUser("ownerUser").getObjectId().equals(currUser.getObjectId()) ) {
							users.add(sphere.getRemoteObject().getParseUser("ownerUser"));
						}
						List<Object> sharedUsersAsObj = sphere.getRemoteObject().getList("sharedUsers");
						// Each shared user is cast to ParseUser and the sender is skipped. For
						// example, owner A with shared users B and C, messaged by B, gives users =
						// A and C.
						for (Object sharedUserObj : sharedUsersAsObj) {
							final ParseUser sharedUser = (ParseUser)sharedUserObj;
							if (!sharedUser.getObjectId().equals(currUser.getObjectId())) {
								users.add(sharedUser);
							}
						}

						Log.d("msg", "users.size is " + users.size());
						if (users.size() != 0) {
							// The count and the push use blocking calls, so they run on a new
							// thread instead of the save callback's thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									// This is the rate limit. Any ChatPushNotif the current user
									// registered for this sphere in the last ten minutes
									// suppresses both the push and a new record, so a burst of
									// messages yields one push per window.
									if (countOfPushNotificationsLastPeriod(ParseUser.getCurrentUser(), sphere.getRemoteObject()) == 0) {
										WhirliiNotifications.sendPushNotification(sphere, users, WhirliiNotifications.Type.CHAT_MSG, null);
										registerChatPushNotification(ParseUser.getCurrentUser(), sphere.getRemoteObject());
									}
								}
							}).start();
						}
					}

				} else {
					Log.d("msg", "With error: " + e);
					// A failed save is retried once without a callback, so a retry that succeeds
					// sends no push.
					newMsg.saveInBackground();
				}
			}
		});
		return newMsg;
	}

	/**
	 * Blocks until the query finishes. It returns the sphere's messages oldest first with the
	 * sender included, only those created strictly after since when since is non-null, and null if
	 * Parse throws. The sphere is matched through a pointer rebuilt from its class name and object
	 * id.
	 */
	public static List<ParseObject> getMessagesOfSphere(ParseObject sphereRemote, Date since) {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ChatMsg");
		query.whereEqualTo("sphere", 
				ParseObject.createWithoutData(sphereRemote.getClassName(), sphereRemote.getObjectId()));
		if (since != null) {
			query.whereGreaterThan("createdAt", since);
		}
		query.include("sender");
		query.orderByAscending("createdAt");
		List<ParseObject> list = null;
		try {
			list = query.find();
		} catch (ParseException e) {
			Log.d("msg", "Parse exception while loading messages of sphere: " + e);
		}
		return list;
	}
	
	/**
	 * Passing null for since returns the whole history.
	 */
	public static List<ParseObject> getMessagesOfSphere(ParseObject sphereRemote) {
		return getMessagesOfSphere(sphereRemote, null);
	}
	
	/**
	 * Returns unviewed notifications addressed to the user, matched on the userToId string rather
	 * than a pointer; returns null on error.
	 */
	public static List<ParseObject> getNotificationsForUser(ParseUser user) {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ChatPushNotif");
		query.whereEqualTo("userToId", user.getObjectId());
		query.whereDoesNotExist("viewed");
		List<ParseObject> list = null;
		try {
			list = query.find();
		} catch (ParseException e) {
			Log.d("msg", "Exception while getNotificationsForUser: " + e);
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Counts rows this user sent for the sphere since now minus 10 * 60 * 1000 = 600000 ms. A
	 * failed count returns 0, which lets sendMessage go ahead with the push.
	 */
	public static int countOfPushNotificationsLastPeriod(ParseUser user, ParseObject sphereRemote) {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ChatPushNotif");
		query.whereEqualTo("userId", user.getObjectId());
		query.whereEqualTo("sphere", sphereRemote);
		Date now = new Date();
		Date _10MinutesAgo = new Date(now.getTime() - 10 * 60 * 1000);
		query.whereGreaterThanOrEqualTo("createdAt", _10MinutesAgo);
		int count = 0;
		try {
			count = query.count();
		} catch (ParseException e) {
			Log.d("msg", "Parse exception when counting push notifications: " + e);
		}
		return count;
	}
	
	/**
	 * Writes one ChatPushNotif for each sphere member other than user, taken from the owner plus
	 * any sharedUsers. Each row is publicly readable, writable by its recipient so that recipient
	 * can later set viewed, and stores the sphere name and the sender's names.
	 */
	public static void registerChatPushNotification(ParseUser user, ParseObject sphereRemote) {
		Log.d("msg", "Register chat notification from " + user.getObjectId());
		ArrayList<Object> users = new ArrayList<Object>();
		users.add(sphereRemote.getParseUser("ownerUser"));
		if (sphereRemote.has("sharedUsers")) {
			users.addAll(sphereRemote.getList("sharedUsers"));
		}
		ParseObject sphereWithoutData = ParseObject.createWithoutData(sphereRemote.getClassName(), sphereRemote.getObjectId());
		for (Object userAsObj : users) {
			ParseUser sphereUser = (ParseUser)userAsObj;
			if (!sphereUser.getObjectId().equals(user.getObjectId())) {
				ParseObject chatPushNotif = new ParseObject("ChatPushNotif");
				chatPushNotif.getACL().setPublicReadAccess(true);
				chatPushNotif.getACL().setWriteAccess(sphereUser, true);
				chatPushNotif.setACL(chatPushNotif.getACL());
				chatPushNotif.put("sphere", sphereWithoutData);
				chatPushNotif.put("sphere_name", sphereRemote.getString("name"));
				chatPushNotif.put("userId", user.getObjectId());
				chatPushNotif.put("userToId", sphereUser.getObjectId());
				chatPushNotif.put("uf_fn", user.getString("firstName"));
				chatPushNotif.put("uf_ln", user.getString("lastName"));
				chatPushNotif.saveInBackground();
			}
		}
	}
	
	/**
	 * Finds the current user's unviewed notifications for this sphere and sets viewed to 1 on all
	 * of them in one batch save; an empty result saves nothing. Once viewed is set, those rows
	 * drop out of every pending query here.
	 */
	public static void markNotificationAsViewed(ParseObject sphereRemote) {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ChatPushNotif");
		query.whereEqualTo("userToId",ParseUser.getCurrentUser().getObjectId());
		query.whereEqualTo("sphere", sphereRemote);
		query.whereDoesNotExist("viewed");
		query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> notifications, ParseException e) {
                if (e == null) {
                    Log.d("msg", "Loading chat notification successfullly " + notifications.size());
                    if (notifications.size() > 0) {
                        for (ParseObject notifObjet : notifications) {
                            notifObjet.put("viewed", 1);
                        }
                        ParseObject.saveAllInBackground(notifications, new SaveCallback() {
                            @Override
                            public void done(com.parse.ParseException e) {
                                if (e == null) {
                                    Log.d("msg", "Saving chat notification for marking as viewed success");
                                } else {
                                    Log.d("msg", "Failure saving chat notifications for marking as viewed " + e);
                                }
                            }
                        });
                    }
                } else {
                    Log.d("msg", "Error loading chat notifications: " + e);
                }
            }
        });
	}
	
	/**
	 * Counts unviewed notifications addressed to the current user across all spheres; returns 0 if
	 * the count fails.
	 */
	public static int getCountOfAllPendingNotificationsSent(ParseUser userSent) {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ChatPushNotif");
		query.whereEqualTo("userToId", ParseUser.getCurrentUser().getObjectId());
		query.whereDoesNotExist("viewed");
		int count = 0;
		try {
			count = query.count();
		} catch (ParseException e) {
			Log.d("msg", "Exception while executing getCountOfAllPendingNotificationsSent: " + e);
		}
		return count;
	}
}
