package com.teldarel.socialsphere;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ParseQueryBuilder {
	
	/**
	 * Matches spheres whose owner equals the current user's object id, so a current user must
	 * exist when this runs. With bSubQuery true, limit and ordering are left to the caller.
	 */
	public static ParseQuery<ParseObject> buildOwnedSpheresQuery(OrderByType orderBy, boolean bSubQuery){

		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("SphereEntity_test");
		query.whereEqualTo("owner", ParseUser.getCurrentUser().getObjectId());

		// set limit and order-by for only top level query, not the sub queries that 
		// would be combined in one as in 'all spheres query'
		if (!bSubQuery) {
			query.setLimit(100);
			query = configOrderByOfSphereQuery(query, orderBy);
		}
		return query;
	}
	    
	public static ParseQuery<ParseObject> buildSharedSpheresQuery(OrderByType orderBy, boolean bSubQuery){

		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("SphereEntity_test");
		query.whereNotEqualTo("owner", ParseUser.getCurrentUser().getObjectId());

		// filter to shared spheres only by checking that current user belongs to the
		// spheres SharedUsers array
		ArrayList<ParseUser> listUsers = new ArrayList<ParseUser>();
		listUsers.add(ParseUser.getCurrentUser());
		// A one-element list makes this match any sphere whose sharedUsers array includes the
		// current user.
		query.whereContainsAll("sharedUsers", listUsers);

		// set limit and order-by for only top level query, not the sub queries that 
		// would be combined in one as in 'all spheres query'
		if (!bSubQuery) {
			query.setLimit(100);
			query = configOrderByOfSphereQuery(query, orderBy);
		}
		
		return query;
	}

	public static ParseQuery<ParseObject> buildAllSpheresQuery(OrderByType orderBy){
		
		List<ParseQuery<ParseObject>> listSubQueries = new ArrayList<>();
		
		// create sub queries
		ParseQuery<ParseObject> query1 = buildOwnedSpheresQuery(orderBy, true);
		listSubQueries.add(query1);
		ParseQuery<ParseObject> query2 = buildSharedSpheresQuery(orderBy, true);
		listSubQueries.add(query2);
		
		// combine all sub-queries using an "or" query
		ParseQuery<ParseObject> query = ParseQuery.or(listSubQueries);
		query = configOrderByOfSphereQuery(query, orderBy);
		
		return query;
	}
	
	protected static ParseQuery<ParseObject> configOrderByOfSphereQuery(ParseQuery<ParseObject> query, OrderByType orderBy){

		// Any value other than NAME, including null, sorts by updatedAt with the newest first.
		if (orderBy == OrderByType.NAME) { // alphabetical
			query.addAscendingOrder("sphere_name");
		}
		else { // sort by date updated
			query.addDescendingOrder("updatedAt"); 
		}
		return query;
	}
}
