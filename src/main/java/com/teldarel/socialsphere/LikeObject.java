/*
 * Holds one user's id and names; getName joins first and last name with one space, so "A" and "B"
 * give "A B".
 */
package com.teldarel.socialsphere;

public class LikeObject {

    public LikeObject(String _userId, String _userFirstName, String _userLastName) {
        userId = _userId;
        userFirstName = _userFirstName;
        userLastName = _userLastName;
    }

    public String userId;
    public String userFirstName;
    public String userLastName;

    public String getName() { return userFirstName + " " + userLastName; }
}
