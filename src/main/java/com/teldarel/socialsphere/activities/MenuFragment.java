/*
 * Slide-out menu fragment whose panel, menuView, is shown and hidden with slide animations.
 * isBlocked is true while an animation runs, so show and hide ignore calls until it ends;
 * hideImmediately drops the panel at once and clears the block. Showing the menu picks the sign-in
 * or sign-out button from the current Parse user's email. It also starts fetching that user's
 * profile image in the background, which is drawn only if the menu is still visible when it
 * arrives.
 */
package com.teldarel.socialsphere.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.teldarel.socialsphere.ImageLoader;
import com.teldarel.socialsphere.ImageLoaderParams;
import com.teldarel.socialsphere.R;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

    public class MenuFragment extends Fragment {

        public View rootView;
        public View menuView;
        /**
         * True from the start of a slide animation until its onAnimationEnd runs, and reset by
         * hideImmediately.
         */
        public boolean isBlocked;
        
        public MenuFragment() {
            isBlocked = false;
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // rootView is the fragment's whole view; only its menu_parent child, menuView, changes
            // visibility.
            rootView = inflater.inflate(R.layout.fragment_menu, container, false);
            menuView = rootView.findViewById(R.id.menu_parent);
            return rootView;
        }
        
        public void show() {
            if (!isBlocked) {
                // The soft input mode is set even when the menu is already visible; ADJUST_PAN
                // pans the window instead of resizing it when the keyboard opens.
                getActivity().getWindow().setSoftInputMode(
                                                           WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                                                           WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
                if (menuView.getVisibility() != View.VISIBLE) {
                    
                    isBlocked = true;
                    View signout = menuView.findViewById(R.id.menu_signout_but);
                    View signin = menuView.findViewById(R.id.menu_signin_but);
                    // Only a null email shows the sign-in button here; an empty email still shows
                    // sign-out.
                    if (ParseUser.getCurrentUser().getEmail() != null) {
                        signout.setVisibility(View.VISIBLE);
                        signin.setVisibility(View.GONE);
                    }
                    else {
                        signout.setVisibility(View.GONE);
                        signin.setVisibility(View.VISIBLE);
                    }
                    
                    // The panel becomes visible before the slide-in starts, so the animation has
                    // something to draw.
                    menuView.setVisibility(View.VISIBLE);
                    loadProfileImage();
                    Animation slideRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_anim);
                    slideRight.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            isBlocked = false;
                          }
                    });
                    menuView.startAnimation(slideRight);
                }
            }
        }
        
        public void hide() {
            // Any visibility other than GONE, including INVISIBLE, starts the slide-out.
            if (!isBlocked && menuView.getVisibility() != View.GONE ) {
                getActivity().getWindow().setSoftInputMode(
                                                 WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                                                 WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                isBlocked = true;
                Animation slideLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_anim);
                slideLeft.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        isBlocked = false;
                        // The panel goes GONE only after the slide-left finishes, so it stays
                        // visible, and myIsMenuVisible stays true, during the animation.
                        menuView.setVisibility(View.GONE);
                    }
                });
                menuView.startAnimation(slideLeft);
            }
        }
        
        /**
         * Skips the animation and ignores isBlocked, so it works even mid-slide, and leaves the
         * block cleared.
         */
        public void hideImmediately() {
            getActivity().getWindow().setSoftInputMode(
                                                       WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                                                       WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            menuView.setVisibility(View.GONE);
            isBlocked = false;
         }
        
        public boolean myIsMenuVisible() {
            return menuView.getVisibility() == View.VISIBLE;
        }
        
        protected void loadProfileImage() {
            // The image is read from the user record under "profileImage"; a user without one
            // keeps whatever the button already shows.
            ParseFile image = ParseUser.getCurrentUser().getParseFile("profileImage");
            if (image != null) {
                image.getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] result, ParseException exception) {
                        // The download may finish after the menu has closed, in which case the
                        // result is dropped; while the menu is open, errors are only logged.
                        if (myIsMenuVisible()) {
                            if (exception != null) {
                                Log.d("msg", exception.toString());
                            }
                            else {
                                if (result != null) {
                                    ImageLoaderParams param = new ImageLoaderParams(result);
                                    openPicture(param);
                                }
                            }
                        }
                    }
                });
            }
        }
        private void openPicture(ImageLoaderParams param) {
            // getView is null once the fragment's view is gone, and then the picture is skipped.
            if (getView() != null) {
                ImageView picView = (ImageView)getView().findViewById(R.id.menu_profile_button);
                ImageLoader imgLoader = new ImageLoader(picView);
                imgLoader.execute(param);        
            }
        }

        
    }
