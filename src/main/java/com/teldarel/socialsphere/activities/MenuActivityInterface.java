/*
 * Click handlers, each taking the tapped View, that an activity implements for its menu's buttons.
 */
package com.teldarel.socialsphere.activities;

import android.view.View;

public interface MenuActivityInterface {
    public void menuTapped(View view);
    public void menuCloseTapped(View view);
    public void menuJoinAlbumTapped(View view);
    public void menuSigninTapped(View view);
    public void menuSignoutTapped(View view);
    public void menuNotificationsTapped(View view);
}
