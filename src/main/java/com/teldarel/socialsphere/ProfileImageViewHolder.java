/*
 * Declares one method through which an implementer receives a profile image Bitmap.
 */
package com.teldarel.socialsphere;

import android.graphics.Bitmap;

public interface ProfileImageViewHolder {

	public void setProfileImage(Bitmap bmp);
}
