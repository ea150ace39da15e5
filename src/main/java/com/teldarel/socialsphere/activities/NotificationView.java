/*
 * Holds one notification row: its text, age label, type, icon resource id and the Parse object it
 * came from. All fields are set once in the constructor and read through getters, with no setters.
 * buildFromActivity copies the formatted text, type and remote object from a WhirliiActivity and
 * passes -1 as the icon id.
 */
package com.teldarel.socialsphere.activities;

import com.teldarel.socialsphere.WhirliiActivity;
import com.teldarel.socialsphere.WhirliiNotifications;
import com.parse.ParseObject;

public class NotificationView {
	protected String description;
	protected String age;
	protected WhirliiNotifications.Type type;
	protected int iconResId;
	protected ParseObject remoteObject;
	
	public NotificationView(String description, String age, WhirliiNotifications.Type type, int iconResId, ParseObject remoteObject) {
		this.description = description;
		this.age = age;
		this.type = type;
		this.iconResId = iconResId;
		this.remoteObject = remoteObject;
	}
	
	static public NotificationView buildFromActivity(WhirliiActivity activity, String age) {
		return new NotificationView(activity.getFormatedText(), age, activity.getType(), -1, activity.getRemoteObject());
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getAge() {
		return age;
	}
	
	public WhirliiNotifications.Type getType() {
		return type;
	}
	
	public int getIconResId() {
		return iconResId;
	}
	
	public ParseObject getRemoteObject() {
		return remoteObject;
	}
}
