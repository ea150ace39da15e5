/*
 * Overlays a loading panel on the activity's window and animates it while a sphere opens. The
 * constructor inflates the panel into the decor view's root and preloads five frame drawables.
 * show resets the progress, sets the title and starts a Handler loop that swaps the frame every
 * 200 ms. updateProgress maps a 0–1 fraction onto the bar, and hide makes the panel gone and stops
 * the loop. The Handler binds to the thread that calls show, so show must run on a thread with a
 * Looper.
 */
package com.teldarel.socialsphere;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingPanel{

    //properties
    private View downloadingPanelView;
    private ProgressBar progressBar;
    private View frameView;
    /**
     * Position in frames of the frame on screen; show sets it to -1 before the first frame.
     */
    private int frameIndex;
    private Drawable frames[];
    private Activity activity;
    private Handler handler;
    private Runnable task;

    //getters and setters
    public ProgressBar getProgressBar(){
        return progressBar;
    }

    //methods
    public LoadingPanel(Activity activity){
        this.activity = activity;

        //finds decorView
        View rootView = activity.getWindow().getDecorView().getRootView();
        // Inflating with attachToRoot needs a ViewGroup parent, so any other root fails here.
        if (!(rootView instanceof ViewGroup)){
            throw new WhirliiException("Try to instantiate a downloading panel at invalid rootView");
        }

        //inflate panel
        LayoutInflater inflater = activity.getLayoutInflater();
        // Attached directly to the window's root, so the panel covers the whole window and its
        // views can be found through the activity.
        inflater.inflate(R.layout.new_opening_sphere_panel, (ViewGroup)rootView, true);

        //assigns variables
        downloadingPanelView = activity.findViewById(R.id.loading_panel);
        progressBar = (ProgressBar)activity.findViewById(R.id.loading_progress_bar);
        frameView = activity.findViewById(R.id.loading_frame);

        frames = new Drawable[5];
        frames[0] = activity.getResources().getDrawable(R.drawable.loading_frame1);
        frames[1] = activity.getResources().getDrawable(R.drawable.loading_frame2);
        frames[2] = activity.getResources().getDrawable(R.drawable.loading_frame3);
        frames[3] = activity.getResources().getDrawable(R.drawable.loading_frame4);
        frames[4] = activity.getResources().getDrawable(R.drawable.loading_frame5);
    }

    public void hide(){
        downloadingPanelView.setVisibility(View.GONE);
        // handler stays null until show first runs, so a hide before any show only changes
        // visibility.
        if (handler!=null)
            handler.removeCallbacks(task);
    }

    public void show(String sphereName){
        // Starting at -1 makes the first showNextFrame land on index 0.
        frameIndex = -1;
        downloadingPanelView.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        setSphereName(sphereName);
        startTask();
    }

    private void setSphereName(String sphereName){
        ((TextView)activity.findViewById(R.id.loading_sphere_name)).setText(sphereName);
    }

    private void startTask(){
        handler = new Handler();
        task = new Runnable(){
            public void run(){
                showNextFrame();
                // Reschedules itself every 200 ms until hide removes it from the handler.
                handler.postDelayed(this, 200);
            }
        };
        // Runs once right away, so the first frame appears without a 200 ms wait.
        task.run();
    }

    public void showNextFrame(){
        // Wraps after the last frame: with five frames the sequence goes 3, 4, 0, 1.
        if (frameIndex==frames.length-1)
            frameIndex = 0;
        else
            frameIndex++;

        frameView.setBackgroundDrawable(frames[frameIndex]);
    }

    public void updateProgress(float progress){
        ProgressBar bar = getProgressBar();
        // Scaled to 0–100 and truncated, so 0.257 gives 25.
        bar.setProgress((int)(100*progress));
    }
}
