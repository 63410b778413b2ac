/*
 * Listens to every activity lifecycle event once installed on the Application and forwards it to
 * each registered ApmLifecycleCallback. Each forwarded event carries a flag telling whether that
 * event is the first of its kind for that activity. A weak set of started activities, plus a
 * background flag, also turns activity start and stop into app-level onAppForeground and
 * onAppBackground calls. The callback list is copied under the object's lock before each dispatch,
 * so callbacks run outside the lock and may add or remove callbacks meanwhile.
 */
package us.zoom.apm

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import java.util.WeakHashMap
import us.zoom.core.helper.ZMLog
import us.zoom.proguard.ApmLifecycleCallback
import us.zoom.proguard.ApmMonitor

object ZMActivityLifecycleMonitor : ApmMonitor, Application.ActivityLifecycleCallbacks {
    private val logTag = "ZMApmLifecycleMonitor"

    override val name: String
        get() = "LifecycleMonitor"

    override val version: Int
        get() = 1

    private val placeholder = Object()

    /**
     * Used as a set of started activities, with the placeholder as every value. Weak keys keep it
     * from holding activities alive.
     */
    private val startedActivities = WeakHashMap<Activity, Any>()

    /**
     * Starts true, so the first activity ever started counts as the app coming to the foreground.
     */
    private var inBackground = true

    /**
     * Per activity hash code, the events already seen. It is cleared when the activity is
     * destroyed.
     */
    private val activityEventStates = mutableMapOf<Int, MutableMap<Lifecycle.Event, Boolean>>()

    private val callbacks = mutableListOf<ApmLifecycleCallback>()

    private val mainHandler = Handler(Looper.getMainLooper())

    private fun dispatchToCallbacks(action: (ApmLifecycleCallback) -> Unit) {
        val callbackArray = mutableListOf<ApmLifecycleCallback>()
        synchronized(this) {
            callbackArray.addAll(callbacks)
        }

        for (callback in callbackArray) {
            action(callback)
        }
    }

    private fun dispatchLifecycleEvent(
        activity: Activity,
        event: Lifecycle.Event,
        action: (ApmLifecycleCallback, Boolean) -> Unit
    ) {
        val eventStates = activityEventStates.getOrPut(activity.hashCode()) { mutableMapOf() }
        // For example, resume, pause, resume on one activity passes true, true, then false for the
        // second resume.
        val isFirstTrigger = eventStates[event] != true
        if (isFirstTrigger) {
            eventStates[event] = true
        }
        dispatchToCallbacks { callback ->
            action(callback, isFirstTrigger) // 执行回调并传入是否是首次触发的标志位
        }
    }

    // Returns whether no activity was started before this one was added.
    private fun addActivity(activities: WeakHashMap<Activity, Any>, activity: Activity): Boolean {
        val isEmpty = activities.isEmpty()
        activities[activity] = placeholder
        return isEmpty
    }

    // Returns whether no started activity is left after removing this one.
    private fun removeActivity(activities: WeakHashMap<Activity, Any>, activity: Activity): Boolean {
        activities.remove(activity)
        return activities.isEmpty()
    }

    override fun install(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        dispatchLifecycleEvent(activity, Lifecycle.Event.ON_CREATE) { callback, isFirstTrigger ->
            callback.onActivityCreated(activity, savedInstanceState, isFirstTrigger)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // A later activity with the same hash code starts with fresh flags. The activity also
        // leaves the started set, but no onAppBackground is raised here.
        activityEventStates.remove(activity.hashCode())
        startedActivities.remove(activity)
        dispatchToCallbacks { callback ->
            callback.onActivityDestroyed(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        dispatchLifecycleEvent(activity, Lifecycle.Event.ON_PAUSE) { callback, isFirstTrigger ->
            callback.onActivityPaused(activity, isFirstTrigger)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        dispatchLifecycleEvent(activity, Lifecycle.Event.ON_RESUME) { callback, isFirstTrigger ->
            callback.onActivityResumed(activity, isFirstTrigger) // 执行回调并传入是否是首次触发的标志位
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
        // True when no activity was started before this one, or the app was marked background. A
        // second activity starting while another is still started gives false.
        val isAppStart = addActivity(startedActivities, activity) || inBackground
        if (isAppStart) {
            inBackground = false
        }
        // 在此处处理 onStart 回调事件
        dispatchLifecycleEvent(activity, Lifecycle.Event.ON_START) { callback, isFirstTrigger ->
            callback.onActivityStarted(activity, isFirstTrigger)
            logInfo("onActivityStarted: $activity to $callback isEmpty:$isAppStart")
            // onAppForeground goes to each callback right after its onActivityStarted.
            if (isAppStart) {
                callback.onAppForeground(activity)
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // True only when the last started activity stops, which flips the app to background.
        val isEmpty = removeActivity(startedActivities, activity)
        if (isEmpty) {
            inBackground = true
        }
        // 在此处处理 onStop 回调事件
        dispatchLifecycleEvent(activity, Lifecycle.Event.ON_STOP) { callback, isFirstTrigger ->
            callback.onActivityStopped(activity, isFirstTrigger)
            if (isEmpty) {
                callback.onAppBackground()
            }
        }
    }

    override fun uninstall(application: Application) {
        application.unregisterActivityLifecycleCallbacks(this)
    }

    @Synchronized
    fun addCallback(callback: ApmLifecycleCallback) {
        // Duplicates are ignored so that each callback gets each event once.
        if (callbacks.contains(callback)) {
            return
        }
        callbacks.add(callback)
    }

    @Synchronized
    fun removeCallback(callback: ApmLifecycleCallback) {
        callbacks.remove(callback)
    }

    private fun logInfo(message: String) {
        ZMLog.i(logTag, message)
    }

    fun onForeground() {
    }

    fun onBackground() {
    }

    fun onIdle() {
    }
}
