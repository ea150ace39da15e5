/*
 * Static helpers around the logged-in Parse user: a query over Friendship rows, a pointer stub to
 * the user, an anonymity test, a display name and a sphere count built from user fields.
 */
package com.teldarel.socialsphere;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;

public class UserHelper {
	/**
	 * Or-query for Friendship rows where the current user is user1 or user2, capped at 1000 rows,
	 * with both user pointers fetched in the results.
	 */
	public static ParseQuery<ParseObject> getFriendsQuery(ParseUser user){
		ParseObject meWithouData = ParseUser.createWithoutData("_User",
				ParseUser.getCurrentUser().getObjectId());
		ParseQuery<ParseObject> q1 = new ParseQuery<ParseObject>("Friendship");
		q1.whereEqualTo("user1", meWithouData);
		ParseQuery<ParseObject> q2 = new ParseQuery<ParseObject>("Friendship");
		q2.whereEqualTo("user2", meWithouData);

		ArrayList<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
		queries.add(q1);
		queries.add(q2);
		ParseQuery<ParseObject> query = ParseQuery.or(queries);
		query.setLimit(1000);
		query.include("user1");
		query.include("user2");

		return query;
	}
	
	public static ParseUser getMeWithoutData(){
		return ParseObject.createWithoutData(ParseUser.class, ParseUser.getCurrentUser().getObjectId());
	}
	
	public static boolean isAnonymous (ParseUser user) {
	    // A null user or one without an email counts as anonymous, and getPersonName then returns
	    // the fixed label instead of first and last name.
	    return user == null || user.getEmail() == null;
	}
	
	public static String getPersonName(){
		return getPersonName(ParseUser.getCurrentUser());
	}
	
	public static String getPersonName(ParseUser user){
		String personName;
		if (isAnonymous(user)){
			personName = "Anonymous User"; //TODO: Hardcoded strings. Fix this.
		}else{
			personName = user.getString ("firstName") + " " + user.getString ("lastName");
		}
		return personName;
	}
	
	public static int getNumOfAlbums(){
        ParseUser currUser = ParseUser.getCurrentUser();
        // getInt reads a missing counter as 0, so the result is own spheres plus shared spheres
        // with absent fields adding nothing.
        return currUser.getInt("countOwnSpheres") + currUser.getInt("countSharedSpheres");
	}
}
