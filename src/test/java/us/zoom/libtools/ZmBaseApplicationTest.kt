/*
 * Checks that the app context is the running application and that the lifecycle monitor is already
 * installed. A callback added here hears onAppForeground when one activity starts, without the
 * test installing the monitor.
 */
package us.zoom.libtools

import android.app.Activity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import us.zoom.apm.ZMActivityLifecycleMonitor
import us.zoom.apm.clearStartedActivities
import us.zoom.proguard.ApmLifecycleCallback

@RunWith(RobolectricTestRunner::class)
class ZmBaseApplicationTest {
    @Test fun keepsContextAndInstallsMonitor() {
        assertSame(RuntimeEnvironment.getApplication(), ZmBaseApplication.getAppContext())
        // Clears started activities left over from earlier tests, so this start counts as a
        // foreground.
        clearStartedActivities()
        var foreground = false
        val callback = object : ApmLifecycleCallback {
            override fun onAppForeground(activity: Activity) { foreground = true }
        }
        ZMActivityLifecycleMonitor.addCallback(callback)
        Robolectric.buildActivity(Activity::class.java).create().start().stop().destroy()
        ZMActivityLifecycleMonitor.removeCallback(callback)
        assertTrue(foreground)
    }
}
