/*
 * Reads and writes Parse Notification records for the signed-in user, and sends activity alerts as
 * Notification rows, as emails through the sendEmail cloud function and as push messages. Queries
 * filter on the userTo pointer from UserHelper. Read state is kept in the viewed and viewedOnTile
 * fields: the mark methods set them to 1 and the unseen queries exclude that value.
 * postNotificationToEverybody builds its recipients from the sphere's owner and shared users,
 * saves one row per recipient, and for comment, tile and media types hands the same list to
 * sendEmailNotification. Sender names fall back to A friend for anonymous users or users without a
 * firstName.
 */
package com.teldarel.socialsphere;

import android.util.Log;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WhirliiNotifications {

	/**
	 * Numeric codes stored in the type field and sent as t in push payloads; toString yields the
	 * number, so string concatenation writes 9 for CHAT_MSG, not the constant's name.
	 */
	public enum Type {

		ANY(0),
		ADD_TILES (1),
		ATTACHED_MEDIA (2),
		COMMENT (3),
		LIKE_WHIRLII (4),
		LIKE_TILE (5),
		SHARE_WHIRLII (6),
		LIKE_COMMENT (7),
		VIEWING (8),
		CHAT_MSG(9);

		 private int value;

		 private Type(int _value) {
			 this.value = _value;
		 }

		 /**
		  * Maps a stored code back to its constant; any code outside 0 to 9, such as 42 or -1,
		  * falls back to ANY rather than failing.
		  */
		 public static Type fromInt(int v) {

			 Type t;

			 switch (v) {
				 case 0:
					 t = ANY; break;
				 case 1:
					 t = ADD_TILES; break;
				 case 2:
					 t = ATTACHED_MEDIA; break;
				 case 3:
					 t = COMMENT; break;
				 case 4:
					 t = LIKE_WHIRLII; break;
				 case 5:
					 t = LIKE_TILE; break;
				 case 6:
					 t = SHARE_WHIRLII; break;
				 case 7:
					 t = LIKE_COMMENT; break;
				 case 8:
					 t = VIEWING; break;
				 case 9:
					 t = CHAT_MSG; break;
				 default:
					 t = ANY; break;
			 }

			 return t;
		 }

		 @Override
		 public String toString() {
			 return String.valueOf(this.value);
		 }

		 public int getValue() {
			 return this.value;
		 }

	}

	/**
	 * Finds the newest 50 notifications addressed to the current user, limited to five types so
	 * that likes and viewing events are left out, and loads the sender user object along with each
	 * row through include. Results arrive on cb asynchronously.
	 */
	public static void getAllNotifications(FindCallback<ParseObject> cb) {

		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Notification");

		query.whereEqualTo("userTo", UserHelper.getMeWithoutData());

		ArrayList<Integer> types = new ArrayList<Integer>();

		types.add(Type.ATTACHED_MEDIA.getValue());
		types.add(Type.ADD_TILES.getValue());
		types.add(Type.CHAT_MSG.getValue());
		types.add(Type.COMMENT.getValue());
		types.add(Type.SHARE_WHIRLII.getValue());

		query.whereContainedIn("type", types);
		query.addDescendingOrder("createdAt");
		query.setLimit(50);
		query.include("userFrom");
		query.findInBackground(cb);
	}

	public static void getUnseenNotifications(FindCallback<ParseObject> cb) {

		// The match is against the value 1 that the mark methods write, so a row whose field is
		// absent still counts as unseen; a row is returned only while neither viewed nor
		// viewedOnTile holds 1.
		ArrayList<Integer> viewedValue = new ArrayList<Integer>();
		viewedValue.add(1);

		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Notification");
		query.whereEqualTo("userTo", UserHelper.getMeWithoutData());
		query.whereNotContainedIn("viewed", viewedValue);
		query.whereNotContainedIn("viewedOnTile", viewedValue);
		query.addDescendingOrder("createdAt");
		query.findInBackground(cb);
	}

	public static void getChatNotificationsForUser(FindCallback<ParseObject> cb) {

		// Chat alerts live in a separate class and match the recipient by objectId string rather
		// than by pointer; only rows with no viewed field at all are returned.
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ChatPushNotif");
		query.whereEqualTo("userToId", UserHelper.getMeWithoutData().getObjectId());
		query.whereDoesNotExist("viewed");
		query.findInBackground(cb);
	}

	/**
	 * Blocks the calling thread until the query finishes, and returns null, not an empty list,
	 * when the query throws. Only rows for this sphere that carry a tileId match. A non-null date
	 * keeps rows created strictly after it, and onlyUnseen drops rows whose viewedOnTile field
	 * exists.
	 */
	public static List<ParseObject> getTileNotifications(Sphere sphere, Date date, boolean onlyUnseen) {

		List<ParseObject> list = null;

		try {

			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Notification");
			query.whereEqualTo("userTo", UserHelper.getMeWithoutData());
			query.whereEqualTo("sphere_id", sphere.getObjectId());
			query.whereExists("tileId");

			if (onlyUnseen) {
				query.whereDoesNotExist("viewedOnTile");
			}

			if (date != null) {
				query.whereGreaterThan("createdAt", date);
			}

			// NETWORK_ONLY skips any cached result, so each call sees rows created since the last
			// check.
			query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
			list = query.find();

		} catch (ParseException ex) {
			Log.d("msg", "Exception while doing tile notifications query: "+ex);
		}

		return list;
	}

	public static List<ParseObject> getTileNotifications(Sphere sphere) {
		return WhirliiNotifications.getTileNotifications(sphere, null, false);
	}

	public static List<ParseObject> getTileUnseenNotifications(Sphere sphere, Date lastCheckTime) {
        return WhirliiNotifications.getTileNotifications(sphere, lastCheckTime, true);
	}

	/**
	 * Writes one Notification row to toUser in the background and copies the sender's name onto
	 * it, so readers need not fetch the sender. A sender who is anonymous or has no firstName is
	 * stored as A friend with a single-space last name. Public read access plus write access for
	 * the recipient let the recipient set the viewed flags later.
	 */
	public static void postNotificationToUser(ParseUser toUser, Sphere sphere, Type type, String tileId) {

		ParseObject noty = new ParseObject("Notification");

		ParseUser from = ParseUser.getCurrentUser();

		if (!from.has("firstName") || ParseAnonymousUtils.isLinked(from)) {
			noty.put("userFrom_firstName", "A friend");
			noty.put("userFrom_lastName", " ");
		} else {
			noty.put("userFrom_firstName", from.get("firstName"));

			if (from.has("lastName")) {
				noty.put("userFrom_lastName", from.get("lastName"));
			} else {
				noty.put("userFrom_lastName", " ");
			}

		}

		noty.put("userFrom", UserHelper.getMeWithoutData());
		noty.put("userTo", toUser);
		noty.put("sphere_name", sphere.getName());
		noty.put("sphere_id", sphere.getObjectId());
		noty.put("type", type.getValue());

		if (tileId != null) {
			noty.put("tileId", tileId);
		}

		noty.getACL().setPublicReadAccess(true);
		noty.getACL().setWriteAccess(toUser, true);
		noty.setACL(noty.getACL());

		noty.saveInBackground();
	}

	public static void postNotificationToUser(ParseUser toUser, Sphere sphere, Type type) {
		postNotificationToUser(toUser, sphere, type, null);
	}

	/**
	 * Blocks on two fetches, the sphere and then its owner, and returns without posting anything
	 * if either fails. Recipients are the owner plus each entry in sharedUsers, skipping the
	 * current user, so a sphere shared with nobody else stops at the empty-list check. All rows
	 * are saved in one background batch, and info is passed on only to the email step.
	 */
	public static void postNotificationToEverybody(Sphere sphere, Type type, String tileId, HashMap<String, Object> info) {

		// post notifications to sphere owner and every other user invited to it

		ParseUser me = ParseUser.getCurrentUser();
		ArrayList<ParseUser> users = new ArrayList<ParseUser>(); //users to send notifications to

		try {
			sphere.getRemoteObject().fetchIfNeeded();
		} catch (ParseException ex) {
			Log.d("msg", ex.toString());
			return;
		}

		try {
			sphere.getRemoteObject().getParseUser("ownerUser").fetchIfNeeded();
		} catch (ParseException ex) {
			Log.d("msg", ex.toString());
			return;
		}

		//add sphere owner to the list
		if (!sphere.getRemoteObject().getParseUser("ownerUser").getObjectId().equals(me.getObjectId())) {
			users.add(sphere.getRemoteObject().getParseUser("ownerUser"));
		}

		//add any other user invited to this sphere to the list
		if (sphere.getRemoteObject().has("sharedUsers")) {

			List<Object> sharedUsersAsObj = sphere.getRemoteObject().getList("sharedUsers");

			for (Object obj : sharedUsersAsObj) {

				ParseUser user = (ParseUser)obj;

				if (!user.getObjectId().equals(me.getObjectId())){
					users.add(user);
				}
			}
		}

		if (users.size() == 0) {
			return;
		}

		// Same name fallback as postNotificationToUser, computed once and used for every row.
		String firstName = null, lastName = null;

		if (me.has("firstName") && !(ParseAnonymousUtils.isLinked(me))) {

			firstName = me.getString("firstName");

			if (me.has("lastName")) {
				lastName = me.getString("lastName");
			} else {
				lastName = " ";
			}

		} else {
			//anonymous user or no first name
			firstName = "A friend";
			lastName = " ";
		}

		ArrayList<ParseObject> notifications = new ArrayList<ParseObject>();

		for (ParseUser user : users) {

			ParseObject noty = new ParseObject("Notification");
			noty.put("userFrom", UserHelper.getMeWithoutData());
			// A pointer built from the id alone is enough for userTo, so the full user data is not
			// embedded in the row.
			noty.put("userTo", ParseObject.createWithoutData(ParseUser.class, user.getObjectId()));
			noty.put("userFrom_firstName", firstName);
			noty.put("userFrom_lastName", lastName);
			noty.put("sphere_name", sphere.getName());
			noty.put("sphere_id", sphere.getObjectId());
			noty.put("type", type.getValue());

			if (tileId != null) {
				noty.put("tileId", tileId);
			}

			noty.getACL().setPublicReadAccess(true);
			noty.getACL().setWriteAccess(user.getObjectId(), true);
			noty.setACL(noty.getACL());

			notifications.add(noty);
		}

		ParseObject.saveAllInBackground(notifications);

		//send mails
		if (type == Type.COMMENT || type == Type.ADD_TILES || type == Type.ATTACHED_MEDIA) {
			sendEmailNotification(users, type, sphere.getName(), sphere.getObjectId(), info);
		}
	}

	/**
	 * Drops the current user and any user without an objectId, then loads the remaining users in
	 * the background to read their emails. Addresses are deduplicated case-insensitively, so two
	 * accounts whose addresses differ only in case get one mail. Subject and body follow type:
	 * every type other than ADD_TILES and COMMENT gets the voice note wording, and a COMMENT body
	 * quotes the comment entry of info. Everything goes to the sendEmail cloud function as text,
	 * subject, from_email, from_name and a to list of maps, each holding an email key.
	 */
	public static void sendEmailNotification(final ArrayList<ParseUser> users, final WhirliiNotifications.Type type, final String sphereName, final String sphereId, final HashMap<String, Object> info) {

		Log.d("msg", "TODO::: sendEmailNotification "+users.size());

		final ParseUser me = ParseUser.getCurrentUser();

		if (users.size() == 0) {
			Log.d("msg","No users to send. Return now");
			return;
		} else {

			Log.d("msg","aqui");

			ArrayList<String> ids = new ArrayList<String>();

			//remove yourself from list
			for (ParseUser u : users) {
				if (u.getObjectId() != null && !u.getObjectId().equals(me.getObjectId())) {
					ids.add(u.getObjectId());
				}
			}

			if (ids.size() == 0) {
				Log.d("msg","Ids size is zero. return");
				return;
			}

			ParseQuery<ParseUser> mQuery = ParseUser.getQuery();
			mQuery.whereContainedIn("objectId", ids);

			mQuery.findInBackground(new FindCallback<ParseUser>() {
				public void done(List<ParseUser> objects, ParseException e) {

					Log.d("msg","Done load users");

					if (e == null) {

						// Found user's email
						List<HashMap<String, String>> toArray = new ArrayList<HashMap<String, String>>();
						for (ParseUser u : objects) {

							if (u.getEmail() != null) {

								boolean hasEmail = false;

								for (HashMap<String, String> ha : toArray) {
									if (StringUtils.equalsIgnoreCase(ha.get("email"), u.getEmail())) {
										hasEmail = true;
										break;
									}
								}

								if (!hasEmail) {
									HashMap<String, String> to = new HashMap<String, String>();
									to.put("email", u.getEmail());
									toArray.add(to);
								}
							}

						}

						String name = "";

						// As in the push text: anonymous users are "A friend", and a missing
						// lastName is left out.
						if (me.has("firstName") && !ParseAnonymousUtils.isLinked(me)) {
							name = (me.getString("firstName") + " " + StringUtils.defaultString(me.getString("lastName"))).trim();
						} else {
							name = "A friend";
						}

						String subject = "";
						if (type == Type.ADD_TILES) {
							subject = name + " added tiles to " + sphereName + " album";
						} else if (type == Type.COMMENT) {
							subject = name + " commented on " + sphereName + " album";
						} else {
							subject = name + " attached a voice note on " + sphereName + " album";
						}

						String text = "";
						Log.d("msg", "name is " + name);
						Log.d("msg", "sphere name is " + sphereName);
						// Deep link into the app for this sphere, placed in each body.
						String link = "whirlii://open/" + sphereId;

						if (type == Type.ADD_TILES) {
							text = "Hello\r\n\r\nPlease open this link " + link + " on your mobile device to view new activity from " + name + "\r\n\r\nWhirlii Team";
						} else if (type == Type.COMMENT) {
							text = "Hello\r\n\r\n" + name + " posted a new comment on " + sphereName + " album: \""
									+ info.get("comment")
									+ "\"\r\n\r\n"
									+ "Please open this link " + link + " on your mobile device to view new activity\r\n\r\nWhirlii Team";

						} else {
							text = "Hello\r\n\r\n" + name + " attached a voice note on " + sphereName + " album: "
									+ "\r\n\r\n"
									+ "Please open this link " + link + " on your mobile device to view new activity\r\n\r\nWhirlii Team";
						}

						HashMap<String, Object> args = new HashMap<String, Object>();
						args.put("text", text);
						args.put("subject", subject);

						// When the current user has no email, a fixed sender address is used
						// instead.
						if (me.getEmail() != null) {
							args.put("from_email", ParseUser.getCurrentUser().getEmail());
						} else {
							args.put("from_email", "anonymous@mailer.example");
						}

						args.put("from_name", name);
						args.put("to", toArray);

						try {
							ParseCloud.callFunctionInBackground("sendEmail",
																args,
																new FunctionCallback<Object>() {
																	public void done(Object returnObject, ParseException e) {
																		if (e != null) {
																			Log.d("msg", "Send email error " + e.toString());
																		} else {
																			Log.d("msg", "Email sended with sucess");
																		}
																	}
																}
							);
						} catch (Exception ex) {
							Log.d("msg", "EXCEPTION WHILE POSTING MAIL: " + ex);
						}

					} else {
						Log.d("msg", "With exception: " + e);
					}
				}
			});
		}
	}

	/**
	 * Builds an alert text for type and pushes it to every installation whose user field is in
	 * toIds. LIKE_WHIRLII, LIKE_COMMENT and ANY have no case, so they leave msg null and nothing
	 * is sent. For SHARE_WHIRLII, an inviteMode of 1, or a missing info or inviteMode, gives the
	 * view-only text, which names the owner only if the current user has an email; any other mode
	 * gives the invitation to add photos or videos.
	 */
	public static void sendPushNotification(Sphere fromSphere, ArrayList<ParseUser> toIds, WhirliiNotifications.Type type, HashMap<String, Object> info) {
		String msg = null;
		ParseUser me = ParseUser.getCurrentUser();
		String personName = null;

		if (me.has("firstName") && !ParseAnonymousUtils.isLinked(me)) {
			personName = (me.getString("firstName")+" "+StringUtils.defaultString(me.getString("lastName"))).trim();
		} else {
			personName = "A friend";
		}

		switch (type) {

			case ATTACHED_MEDIA:
				msg = personName + " attached a voice note on " + fromSphere.getName() + " album";
				break;

			case ADD_TILES:
				msg = personName + " added tiles to " + fromSphere.getName() + " album";
				break;

			case CHAT_MSG:
				msg = personName + " posted a chat message on " + fromSphere.getName() + " album";
				break;

			case COMMENT:
				msg = personName + " commented on " + fromSphere.getName() + " album";
				break;

			case LIKE_TILE:
				msg = personName + " liked a picture or video of " + fromSphere.getName() + " album";
				break;

			case VIEWING:
				msg = personName + " is viewing your " + fromSphere.getName() + " album";
				break;

			case SHARE_WHIRLII:

					// invite mode 1 (or none given) is view only
					if (info == null || info.get("inviteMode") == null || (Integer)info.get("inviteMode") == 1) {

						Log.d("msg", "view only");

						if (me.getEmail() != null) {
							msg = "The " + fromSphere.getName() + " Sphere has been shared with you. Its owner is " + personName;
						} else {
							msg = "The " + fromSphere.getName() + " Sphere has been shared with you.";
						}

					} else {
						Log.d("msg", "view and add");
						msg = personName + " has invited you to add photos or videos to a shared album named " + fromSphere.getName();
					}

				break;
		}

		Log.d("msg", "msg: " + msg);

		if (msg != null) {

			ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
			pushQuery.whereContainedIn("user", toIds);

			ParsePush push = new ParsePush();
			push.setQuery(pushQuery); // Set our Installation query

			JSONObject data = null;

			if (type == WhirliiNotifications.Type.CHAT_MSG) {

				try {
					// JSONObject.quote escapes the message, sphere id and name, so a quote
					// character in a sphere name does not break the payload. t goes in unquoted as
					// the numeric code, for example "t":9, and only chat pushes ask for a badge
					// increment.
					data = new JSONObject("{\"alert\": " + JSONObject.quote(msg) + ",\"t\":" + type + ",\"s\":" + JSONObject.quote(fromSphere.getObjectId()) + ",\"n\":" + JSONObject.quote(fromSphere.getName()) + ",\"badge\":\"Increment\"}");
				} catch (JSONException e) {
					Log.d("msg", "Exception while formatting json object on send push: "+e);
				}

			} else {
				Log.d("msg", "json str is {\"alert\": \"" + msg + "\",\"t\":" + type + ",\"s\":\"" + fromSphere.getObjectId() + "\",\"n\":\"" + fromSphere.getName() + "\"}");
				try {
					data = new JSONObject("{\"alert\": " + JSONObject.quote(msg) + ",\"t\":" + type + ",\"s\":" + JSONObject.quote(fromSphere.getObjectId()) + ",\"n\":" + JSONObject.quote(fromSphere.getName()) + "}");
				} catch (JSONException e) {
					Log.d("msg", "Exception while formatting json object on send push: "+e);
				}
			}

			// A JSON failure leaves data null, and then no push is sent.
			if (data != null) {
				push.setData(data);
				Log.d("msg", "data is " + data);
				push.sendInBackground();
			} else {
				Log.d("msg", "OOOops, data is null");
			}


		}

	}

	/**
	 * Writes 1, the value getUnseenNotifications excludes, and saves without waiting for the
	 * result.
	 */
	public static void markNotificationAsViewed(ParseObject notif) {
		notif.put("viewed", 1);
		notif.saveInBackground();
	}

	/**
	 * Sets the tile-level flag in the same way; getTileNotifications with onlyUnseen drops any row
	 * where viewedOnTile exists.
	 */
	public static void markNotificationAsViewedOnTile(ParseObject notif) {
		notif.put("viewedOnTile", 1);
		notif.saveInBackground();
	}

}
