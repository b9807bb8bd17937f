/*
 * Drives MasterSettingsActivity instances through Robolectric lifecycles to check
 * MyApplication.wasInBackground. A second screen opening and closing over the first leaves the
 * flag false, while stopping the only visible screen sets it. Coming back after that is expected
 * to finish the activity and clear the flag.
 */
package com.selvarel.android.tcl_alarm.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvarel.android.tcl_alarm.MasterSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SelvarelActivityTest {

    @Test
    public void flagStaysClearForAChildScreenAndIsSetWhenTheAppLeaves() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        ActivityController<MasterSettingsActivity> parent =
                Robolectric.buildActivity(MasterSettingsActivity.class).setup();

        // a child screen opens over the parent, then closes
        parent.pause();
        ActivityController<MasterSettingsActivity> child =
                Robolectric.buildActivity(MasterSettingsActivity.class).setup();
        // The parent stops only after the child has started, so one screen stays visible and the
        // flag stays clear.
        parent.stop();
        assertFalse(app.wasInBackground);
        child.pause();
        parent.restart().resume();
        child.stop().destroy();
        assertFalse(app.wasInBackground);
        assertFalse(parent.get().isFinishing());

        // the whole app leaves the foreground and comes back
        parent.pause().stop();
        assertTrue(app.wasInBackground);
        parent.restart().resume();
        assertTrue(parent.get().isFinishing());
        assertFalse(app.wasInBackground);
    }
}
