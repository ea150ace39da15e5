package com.parse;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.ArrayList;

/**
 * Every test's teardown. The activities a test left open are paused, stopped and destroyed first,
 * as leaving them would, so that no timer of theirs polls the server during a later test. Parse
 * may be initialised once per process: each test's application initialises it again, so tests
 * reset it afterwards through this package-private hook. The eventually-queue is dropped first:
 * without the network-state permission (not granted under Robolectric) it has no connectivity
 * listener to remove.
 */
public class ParseTestHelper
{
    public static void destroy()
    {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        // The stage lists are copied because each lifecycle call moves activities between stages
        // while the loop runs.
        for (Activity activity : new ArrayList<>(monitor.getActivitiesInStage(Stage.RESUMED))) {
            instrumentation.callActivityOnPause(activity);
        }
        // The order is pause, stop, destroy, as on a real exit. Activities stopped here are then
        // in STOPPED and get destroyed by the next loop.
        for (Stage stage : new Stage[] {Stage.STARTED, Stage.RESTARTED, Stage.PAUSED}) {
            for (Activity activity : new ArrayList<>(monitor.getActivitiesInStage(stage))) {
                instrumentation.callActivityOnStop(activity);
            }
        }
        for (Stage stage : new Stage[] {Stage.CREATED, Stage.STOPPED}) {
            for (Activity activity : new ArrayList<>(monitor.getActivitiesInStage(stage))) {
                instrumentation.callActivityOnDestroy(activity);
            }
        }
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
