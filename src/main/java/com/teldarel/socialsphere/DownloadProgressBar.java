/*
 * Wraps a ProgressBar so callers can show, hide and query it. In anchored mode, show and hide act
 * on the bar's parent view, so the container around the bar appears and disappears with it.
 */
package com.teldarel.socialsphere;

import android.view.View;
import android.widget.ProgressBar;

public class DownloadProgressBar {

    //properties
    private ProgressBar progressBar;
    /**
     * Set only by instantiateFromView; the public constructor leaves it false.
     */
    private boolean anchored;

    //methods
    
    public DownloadProgressBar(ProgressBar pBar){
    	progressBar = pBar;
    }
    
    public static DownloadProgressBar instantiateFromView(View view){
    	return instantiateFromView(view, false);
    }
    
    public static DownloadProgressBar instantiateFromView(View view, boolean anchored){
    	ProgressBar pBar = (ProgressBar) view.findViewById(R.id.download_progress_bar);
    	if(pBar == null){
    		// A view without the bar fails here, at creation, rather than later when show is
    		// called.
    		throw new WhirliiException("No progress bar found with id=download_progress_bar");
    	}
    	DownloadProgressBar bar = new DownloadProgressBar(pBar);
    	bar.anchored = anchored;
    	return bar;
    }
    
    public void show(){
    	if(anchored){
    		View parent = (View)progressBar.getParent();
    		parent.setVisibility(View.VISIBLE);
    	}
    	else{
    		progressBar.setVisibility(View.VISIBLE);
    	}
    }
    
    public void hide(){
    	if(anchored){
    		View parent = (View)progressBar.getParent();
    		parent.setVisibility(View.GONE);
    	}
    	else{
    		progressBar.setVisibility(View.GONE);
    	}
    }
    
    public boolean isShowing(){
    	// Reads the bar's own visibility, so INVISIBLE counts as showing; in anchored mode show
    	// and hide change only the parent, not this value.
    	return (progressBar.getVisibility() != View.GONE);
    }
}
