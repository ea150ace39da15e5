/*
 * Contract for reporting a single tap to whichever object registers as listener.
 */
package com.teldarel.socialsphere;

public interface TouchListener {
	public void onTap();
}
