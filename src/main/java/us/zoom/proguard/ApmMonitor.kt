package us.zoom.proguard

import android.app.Application

/** A monitor that hooks into the application while installed. */
interface ApmMonitor {
    val name: String
    val version: Int

    fun install(application: Application)

    fun uninstall(application: Application)
}
