/*
 * Robolectric test of when the tutorial fragment appears. It slides in after a delay on the first
 * launch of the intro screen. It does not appear on a second launch or on the first album's 3D
 * view, but the 3D view's side menu opens it again. walkThrough drives the tutorial's three-page
 * pager through its single button, and tutorial() reports whether a tutorial fragment fills a
 * given container.
 */
package com.teldarel.socialsphere.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseTestHelper;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.TestAlbums;
import com.teldarel.socialsphere.TestSupport;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialFragmentTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    @Test
    public void tutorialOnFirstRunAndFromTheSideMenu() throws Exception
    {
        // first run: the tutorial slides up after its delay; next goes through its three pages, then closes it
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<InitialActivity> first = Robolectric.buildActivity(InitialActivity.class, launch).setup();
        InitialActivity intro = first.get();
        // Nothing is shown after 2000 ms and the tutorial is shown after a further 500, so the
        // delay falls between 2000 and 2500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(tutorial(intro, R.id.frame_initial_activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        walkThrough(intro, R.id.frame_initial_activity, first);

        // not on the next start
        InitialActivity again = Robolectric.buildActivity(InitialActivity.class, launch).setup().get();
        // 5000 ms is well past that delay, so a missing tutorial here means it was not scheduled
        // at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull(tutorial(again, R.id.frame_initial_activity));

        // nor on the first album's 3D view; its side menu's tutorial button opens it again
        SphereViewOpenglES20Activity view = TestAlbums.createUploadedView(TestSupport.unique("Tour"), 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull(tutorial(view, R.id.graphics_frameLayout1));
        ((ViewGroup) view.findViewById(R.id.sphere_view_tabbar)).getChildAt(0).performClick();
        view.findViewById(R.id.menu_tutorial_button).performClick();
        // Idling lets the fragment transaction run before the container is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // No controller is passed here, so the pause-and-resume check runs only on the intro
        // screen.
        walkThrough(view, R.id.graphics_frameLayout1, null);
    }

    /** Walks through the pages; with a controller, the app is paused and resumed on the last one. */
    private static void walkThrough(FragmentActivity activity, int container, ActivityController<?> controller)
    {
        View shown = tutorial(activity, container);
        assertNotNull(shown);
        ViewPager pages = (ViewPager) shown.findViewById(R.id.frag_tut_pager);
        // Despite its id, this one button advances through the pages and, on the last page, closes
        // the tutorial.
        View next = shown.findViewById(R.id.frag_tut_close_button);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(0, pages.getCurrentItem());
        next.performClick();
        assertEquals(1, pages.getCurrentItem());
        // The background is checked by the resource it was created from: the "next" image on page
        // 1 and the "close" image on page 2, the last.
        assertEquals(R.drawable.splash_next_button, shadowOf(next.getBackground()).getCreatedFromResId());
        next.performClick();
        assertEquals(2, pages.getCurrentItem());
        assertEquals(R.drawable.splash_close_button, shadowOf(next.getBackground()).getCreatedFromResId());
        if (controller != null) {
            // Pausing and resuming on the last page must keep the pager on page 2, not reset it to
            // the first.
            controller.pause().resume();
            assertEquals(2, pages.getCurrentItem());
        }
        next.performClick();
        // Idling 1000 ms lets the closing finish before the check that the container holds no
        // tutorial.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(tutorial(activity, container));
    }

    /** The tutorial's view in the container, or null when none is shown. */
    private static View tutorial(FragmentActivity activity, int container)
    {
        android.support.v4.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
        // instanceof is false for null, so an empty container also yields null.
        return fragment instanceof TutorialFragment ? fragment.getView() : null;
    }
}
