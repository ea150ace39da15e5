/*
 * Declares one method, loadData, with no arguments or result, for implementers to load their data.
 */
package com.teldarel.socialsphere.activities;

public interface NotificationsActivityInterface {
	void loadData();
}
