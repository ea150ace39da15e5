/*
 * Three-page tutorial shown in a ViewPager, with three bullet indicators and one button. The
 * button advances a page, and on the last page it removes this fragment with a slide animation.
 * The pager and its listeners are built in onResume, because they need the inflated view from
 * getView. Page changes drive the bullet images and the button background. The page count of 3 in
 * the adapter and the literal 2, the last index used by the button and the listener, must stay in
 * step.
 */
package com.teldarel.socialsphere.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.teldarel.socialsphere.R;

public class TutorialFragment extends Fragment
{
    protected Button nextCloseButton;
    protected ViewPager viewPager;
    protected TutorialViewPagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout must contain the pager, the three bullets and the button that are looked up
        // by id later.
        return inflater.inflate(R.layout.fragment_tutorial, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The pager and the listener are rebuilt on every resume, back on the page it showed;
        // the button's listener is replaced each time as well.
        int page = (viewPager != null) ? viewPager.getCurrentItem() : 0;
        setupViewPager();
        // Restores the page without a scroll animation. The bullets and the button image are
        // changed only by onPageSelected, so until the page changes they show what the layout
        // defines.
        viewPager.setCurrentItem(page, false);

        nextCloseButton = (Button)getView().findViewById(R.id.frag_tut_close_button);

        nextCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Index 2 is the last of the three pages; before it the button advances, and on it
                // the button closes the tutorial.
                if (viewPager.getCurrentItem() < 2)
                    nextPage();
                else
                    hideTutorial();
            }
        });
    }

    protected void setupViewPager()
    {
        viewPager = (ViewPager)getView().findViewById(R.id.frag_tut_pager);
        // The page fragments live inside this fragment, so they are managed by the child fragment
        // manager.
        adapter = new TutorialViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // setOnPageChangeListener replaces any earlier listener, so rebuilding on each resume does
        // not stack listeners.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int index)
            {
                // Change the bullet navigation experience
                ImageView bullet1 = (ImageView)getView().findViewById(R.id.frag_tut_bullet_1);
                ImageView bullet2 = (ImageView)getView().findViewById(R.id.frag_tut_bullet_2);
                ImageView bullet3 = (ImageView)getView().findViewById(R.id.frag_tut_bullet_3);

                // Exactly one bullet is filled, the one matching the selected index; getCount is
                // 3, so no other index reaches here.
                if (index == 0)
                {
                    bullet1.setImageDrawable(getResources().getDrawable(R.drawable.splash_filled_circle));
                    bullet2.setImageDrawable(getResources().getDrawable(R.drawable.splash_empty_circle));
                    bullet3.setImageDrawable(getResources().getDrawable(R.drawable.splash_empty_circle));
                }
                else if (index == 1)
                {
                    bullet1.setImageDrawable(getResources().getDrawable(R.drawable.splash_empty_circle));
                    bullet2.setImageDrawable(getResources().getDrawable(R.drawable.splash_filled_circle));
                    bullet3.setImageDrawable(getResources().getDrawable(R.drawable.splash_empty_circle));
                }
                else if (index == 2)
                {
                    bullet1.setImageDrawable(getResources().getDrawable(R.drawable.splash_empty_circle));
                    bullet2.setImageDrawable(getResources().getDrawable(R.drawable.splash_empty_circle));
                    bullet3.setImageDrawable(getResources().getDrawable(R.drawable.splash_filled_circle));
                }

                // On the last page the button switches to the close image, matching the close
                // behaviour in the click handler.
                if (index < 2)
                    nextCloseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_next_button));
                else
                    nextCloseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_close_button));
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
            }
        });
    }

    protected void nextPage()
    {
        // Only called below the last page, so the target is always a valid index.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    protected void hideTutorial()
    {
        // Removal goes through the manager that added this fragment; slide_up is the enter
        // animation and slide_down the exit animation played on removal.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
        transaction.remove(this);
        transaction.commit();
    }

    /**
     * Supplies the three pages; FragmentStatePagerAdapter calls getItem whenever a page must be
     * created or recreated.
     */
    public static class TutorialViewPagerAdapter extends FragmentStatePagerAdapter
    {
        public TutorialViewPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int i)
        {
            Fragment fragment = null;

            // Any index of 2 or more gives the third page; a new fragment instance is returned on
            // each call.
            if (i == 0)
                fragment = new TutorialPage1Fragment();
            else if (i == 1)
                fragment = new TutorialPage2Fragment();
            else
                fragment = new TutorialPage3Fragment();

            return fragment;
        }

        @Override
        public int getCount()
        {
            return 3;
        }
    }

    /**
     * First tutorial page; it only inflates its layout.
     */
    public static class TutorialPage1Fragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.fragment_tutorial_page_1, container, false);
        }
    }

    /**
     * Second tutorial page; it only inflates its layout.
     */
    public static class TutorialPage2Fragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.fragment_tutorial_page_2, container, false);
        }
    }

    /**
     * Third and last tutorial page; it only inflates its layout.
     */
    public static class TutorialPage3Fragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.fragment_tutorial_page_3, container, false);
        }
    }
}
