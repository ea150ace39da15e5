/*
 * Contract a host activity fulfils to supply the click handlers for the confirmation dialog
 * buttons.
 */
package com.teldarel.socialsphere;

import android.view.View;

public interface WhirliiDialogActivity {

	public View.OnClickListener getPositiveAction();

	public View.OnClickListener getNegativeAction();

}
