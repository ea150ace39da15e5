/*
 * Launches the intro screen the way the launcher would and checks that Back opens an "EXIT" dialog
 * fragment instead of closing. "No" removes the fragment and keeps the activity, and "Yes"
 * finishes it. pressBack sends a full Back press and returns the dialog that is showing.
 */
package com.teldarel.socialsphere.activities;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.parse.ParseTestHelper;
import com.teldarel.socialsphere.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InitialActivityExitTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    @Test
    public void backAsksBeforeClosingTheApp()
    {
        // A MAIN intent with the LAUNCHER category, the same one a start from the home screen
        // uses.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        InitialActivity intro = Robolectric.buildActivity(InitialActivity.class, launch).setup().get();

        // Back asks; "No" stays on the intro screen
        DialogFragment dialog = pressBack(intro);
        assertEquals("Exit", ((TextView) dialog.getView().findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Do you want to exit?", ((TextView) dialog.getView().findViewById(R.id.dialog_message)).getText().toString());
        assertEquals("No", ((TextView) dialog.getView().findViewById(R.id.negative_button)).getText().toString());
        dialog.getView().findViewById(R.id.negative_button).performClick();
        // The dismissal runs through the main looper, so the looper is idled before checking that
        // the fragment is gone.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is looked up by its tag, and null means it was removed.
        assertNull(intro.getFragmentManager().findFragmentByTag("EXIT"));
        assertFalse(intro.isFinishing());

        // Back again, "Yes" closes the app
        dialog = pressBack(intro);
        assertEquals("Yes", ((TextView) dialog.getView().findViewById(R.id.positive_button)).getText().toString());
        dialog.getView().findViewById(R.id.positive_button).performClick();
        assertTrue(intro.isFinishing());
    }

    private static DialogFragment pressBack(InitialActivity activity)
    {
        // A full press, down then up, is sent so the screen gets the same pair of events a real
        // Back key produces.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idled so the fragment transaction commits and the dialog shows before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("EXIT");
        // Throws a NullPointerException if no fragment was added under the tag, and fails the
        // assertion if the dialog is not showing.
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }
}
