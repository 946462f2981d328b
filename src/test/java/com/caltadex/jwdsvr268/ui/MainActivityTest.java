/*
 * Starts MainActivity with permissions granted. Checks that it opens the scan screen and that each
 * of its three tab buttons shows its own fragment.
 */
package com.caltadex.jwdsvr268.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.caltadex.jwdsvr268.AppStart;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.ui.fragment.File2Fragment;
import com.caltadex.jwdsvr268.ui.fragment.RealTranFragment;
import com.caltadex.jwdsvr268.ui.fragment.RecordingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the class of the one visible fragment, or null if none. Asserting shown is still
     * null before each assignment fails the test when two fragments are visible at once.
     */
    private static Class<?> shown(MainActivity activity) {
        Class<?> shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertEquals("one tab at a time", null, shown);
                shown = f.getClass();
            }
        }
        return shown;
    }

    @Test
    public void startOpensScanScreenAndTabsSwitch() throws Exception {
        AppStart.grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first activity MainActivity starts during setup must be ScanBtActivity2.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ScanBtActivity2.class.getName(), next.getComponent().getClassName());
        // 200 ms of looper time lets fragment transactions commit before visibility is read.
        AppStart.run(200);
        // The recording tab is the one shown at start.
        assertEquals(RecordingFragment.class, shown(activity));

        activity.findViewById(R.id.main_tranFile).performClick();
        AppStart.run(200);
        assertEquals(RealTranFragment.class, shown(activity));

        activity.findViewById(R.id.main_recordFile).performClick();
        AppStart.run(200);
        assertEquals(File2Fragment.class, shown(activity));

        activity.findViewById(R.id.main_recording).performClick();
        AppStart.run(200);
        assertEquals(RecordingFragment.class, shown(activity));
    }
}
