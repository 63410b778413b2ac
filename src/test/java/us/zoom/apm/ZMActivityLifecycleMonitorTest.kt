/*
 * Feeds real Robolectric activity lifecycles through ZMActivityLifecycleMonitor and records what a
 * test callback hears: each start with its first-trigger flag, app foreground and app background.
 * The monitor's started-activity map and callback list are shared object state. Each test
 * therefore clears the map and adds the callback first, then removes the callback afterwards.
 */
package us.zoom.apm

import android.app.Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import us.zoom.proguard.ApmLifecycleCallback

/** Earlier tests' activities that were never stopped stay in the object's weak map until a GC: start with none. */
fun clearStartedActivities() = ZMActivityLifecycleMonitor.javaClass.getDeclaredField("startedActivities")
    .apply { isAccessible = true }.let { (it.get(ZMActivityLifecycleMonitor) as MutableMap<*, *>).clear() }

/** Two instances share a hashCode, the key of the first-trigger flags. */
class SameHashActivity : Activity() {
    override fun hashCode() = 1
}

@RunWith(RobolectricTestRunner::class)
class ZMActivityLifecycleMonitorTest {
    private val events = mutableListOf<String>()
    private val callback = object : ApmLifecycleCallback {
        override fun onActivityStarted(activity: Activity, isFirstTrigger: Boolean) { events += "start $isFirstTrigger" }
        override fun onAppForeground(activity: Activity) { events += "fg" }
        override fun onAppBackground() { events += "bg" }
    }

    @Before fun add() {
        clearStartedActivities()
        ZMActivityLifecycleMonitor.addCallback(callback)
    }

    @After fun remove() = ZMActivityLifecycleMonitor.removeCallback(callback)

    private fun activity() = Robolectric.buildActivity(Activity::class.java).create().start()

    /**
     * After removeCallback, the stop is not reported. After uninstall, no further events arrive
     * even with the callback added again, so the count stays at the five from the first lifecycle.
     */
    @Test fun reportsUntilCallbackRemovedOrUninstalled() {
        val a = activity().stop().restart()
        assertEquals(listOf("start true", "fg", "bg", "start false", "fg"), events)
        ZMActivityLifecycleMonitor.removeCallback(callback)
        a.stop()
        ZMActivityLifecycleMonitor.addCallback(callback)
        ZMActivityLifecycleMonitor.uninstall(RuntimeEnvironment.getApplication())
        a.restart().stop().destroy()
        assertEquals(5, events.size)
    }

    /**
     * Each instance is destroyed before the next one starts. Both report a first trigger, so
     * destroy must have cleared the flag held under hash 1.
     */
    @Test fun destroyResetsFirstTriggerFlags() {
        repeat(2) { Robolectric.buildActivity(SameHashActivity::class.java).create().start().stop().destroy() }
        assertEquals(listOf("start true", "fg", "bg", "start true", "fg", "bg"), events)
    }

    /**
     * b starts while a is still started, so there is no second fg. Stopping a gives no bg while b
     * is started; only stopping b does.
     */
    @Test fun foregroundOnlyAfterBackground() {
        val a = activity()
        val b = activity()
        a.stop()
        b.stop().restart()
        assertEquals(listOf("start true", "fg", "start true", "bg", "start false", "fg"), events)
        b.stop().destroy()
        a.destroy()
    }
}
