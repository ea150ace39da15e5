/*
 * The same custom action bar title handling and foreground tracking as BaseActivity, for
 * activities built on the support FragmentActivity so they can host support fragments. onCreate
 * swaps the default title for the custom layout, onTitleChanged keeps it current, and active is
 * true only between onResume and onPause. isActive exposes that flag for callbacks that run later.
 */
package com.teldarel.socialsphere.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.teldarel.socialsphere.R;

public class BaseFragmentActivity extends FragmentActivity {
	/**
	 * True only while the activity is resumed.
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
        	// Runs after setCustomView, so the lookup in setTitleOnActionBar finds the title view.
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
    	// Title changes are dropped when there is no action bar.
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
     * Needs the action bar and the custom view installed in onCreate.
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
