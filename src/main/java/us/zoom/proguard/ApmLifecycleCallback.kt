package us.zoom.proguard

import android.app.Activity
import android.os.Bundle

/**
 * Activity and app lifecycle reports; isFirstTrigger is true the first time the event fires for
 * that activity. Every method does nothing unless overridden.
 */
interface ApmLifecycleCallback {
    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?, isFirstTrigger: Boolean) {}

    fun onActivityStarted(activity: Activity, isFirstTrigger: Boolean) {}

    fun onActivityResumed(activity: Activity, isFirstTrigger: Boolean) {}

    fun onActivityPaused(activity: Activity, isFirstTrigger: Boolean) {}

    fun onActivityStopped(activity: Activity, isFirstTrigger: Boolean) {}

    fun onActivityDestroyed(activity: Activity) {}

    fun onAppForeground(activity: Activity) {}

    fun onAppBackground() {}
}
