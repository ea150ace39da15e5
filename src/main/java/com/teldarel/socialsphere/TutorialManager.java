/*
 * Shows a tutorial hint for an action by launching TutorialActivity with a message chosen for that
 * action. A default SharedPreferences entry keyed by the action's toString records that the hint
 * was shown. mustShowTutorial is true only while no such entry exists. Callers check it before
 * calling showTutorial, which writes the entry and then starts the activity for a result.
 */
package com.teldarel.socialsphere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TutorialManager {
	
	/**
	 * Request code given to startActivityForResult, so the caller's onActivityResult can tell the
	 * tutorial's return apart from other results.
	 */
	public final static int REQ_SHOW_TUTORIAL = 10;

	public static boolean mustShowTutorial (ActionWithTutorial action, Context context){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Only the presence of the key matters, not its stored boolean, so once showTutorial has
		// run for an action this stays false.
		return !sharedPref.contains(action.toString());
	}
	
	public static void showTutorial (ActionWithTutorial action, Activity callerActivity){
		String msg = null;
		switch (action) {
		case INFO:
			msg = callerActivity.getString(R.string.tutorial_info);		
			break;
		case OPEN:
			msg = callerActivity.getString(R.string.tutorial_open);
			break;
		case ADD:
			msg = callerActivity.getString(R.string.tutorial_add);
			break;
		case CHAT:
			msg = callerActivity.getString(R.string.tutorial_chat);
			break;
		case SHARE:
			msg = callerActivity.getString(R.string.tutorial_share);
			break;
		case LOCK:
			msg = callerActivity.getString(R.string.tutorial_lock);
			break;
		case NEW_ALBUM:
			msg = callerActivity.getString(R.string.tutorial_new_album);
			break;
		case VOICE_NOTE:
			msg = callerActivity.getString(R.string.tutorial_voice_note);
			break;
		case LIKE:
			msg = callerActivity.getString(R.string.tutorial_like);
			break;
		case COMMENT:
			msg = callerActivity.getString(R.string.tutorial_comment);
			break;
		case SHARE_TILE:
			msg = callerActivity.getString(R.string.tutorial_share_tile);
			break;
		case SAVE:
			msg = callerActivity.getString(R.string.tutorial_save);
			break;
		// An action without a case here leaves msg null, and the intent still carries a null
		// "message" extra.
		default:
			break;
		}
		Intent tutorialIntent = new Intent(callerActivity, TutorialActivity.class);		
		tutorialIntent.putExtra("message", msg);
		
		//Remember this tutorial activity has already been shown
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(callerActivity);
		// commit writes synchronously before the activity starts, so the hint counts as shown even
		// if the user backs out at once.
		sharedPref.edit().putBoolean(action.toString(), true).commit(); 
		
		callerActivity.startActivityForResult (tutorialIntent, REQ_SHOW_TUTORIAL);
	}
}
