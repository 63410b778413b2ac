/*
 * Android bound service that logs each bind request and hands clients the binder held in its
 * field.
 */
package us.zoom.zapp.ipc.aidl

import android.app.Service
import android.content.Intent
import android.os.IBinder
import us.zoom.core.helper.ZMLog
import us.zoom.proguard.ZappInfoBinder

class ZappInfoService : Service() {

    companion object {
        private const val TAG = "ZappInfoService"
    }

    /**
     * Read once at construction, so onBind returns this same object on every call.
     */
    private val binder = ZappInfoBinder.INSTANCE

    override fun onBind(intent: Intent?): IBinder {
        ZMLog.i(TAG, "onBind")
        return binder
    }
}
