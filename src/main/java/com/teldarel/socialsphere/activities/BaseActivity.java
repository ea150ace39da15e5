/*
 * Base activity that shows the title through a custom action bar layout and tracks whether the
 * activity is in the foreground. onCreate installs the custom view and hides the default title,
 * and onTitleChanged copies later title changes into the custom view. The active flag is true
 * between onResume and onPause, and isActive exposes it so code that runs later can check it
 * before touching views.
 */
package com.teldarel.socialsphere.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.teldarel.socialsphere.R;

public class BaseActivity extends Activity {
	/**
	 * Set in onResume and cleared in onPause.
	 */
	protected boolean active;
	
    @Override
	protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        if( hasActionBar() )
        {
        	getActionBar().setDisplayShowCustomEnabled( true );
   		 	getActionBar().setCustomView( R.layout.custom_action_bar );
        	// The custom view is set just above, so the title view lookup in setTitleOnActionBar
        	// finds it.
        	setTitleOnActionBar( getTitle() );
        	getActionBar().setDisplayShowTitleEnabled( false );
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        active = false;
    }

    @Override
	protected void onTitleChanged( CharSequence title, int color )
    {
    	// Without an action bar there is no custom view to update, so the title change is ignored.
    	if( hasActionBar() )
    	{
    		setTitleOnActionBar( title );
    	}
    }
    
    public boolean isActive()
    {
        return active;
    }

    /**
     * Precondition: the action bar exists and holds the custom view set in onCreate.
     */
    protected void setTitleOnActionBar( CharSequence title )
    {
    	TextView titleView = (TextView)getActionBar().getCustomView().findViewById( R.id.action_bar_title );
    	titleView.setText( title );
    }
	
	protected boolean hasActionBar()
	{
		return ( getActionBar() != null );
	}
}
