/*
 * Checks that ZappInfoService is declared in the manifest, since getServiceInfo throws
 * NameNotFoundException otherwise. It also checks that onBind hands out the shared
 * ZappInfoBinder.INSTANCE.
 */
package us.zoom.zapp.ipc.aidl

import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import us.zoom.proguard.ZappInfoBinder

@RunWith(RobolectricTestRunner::class)
class ZappInfoServiceTest {
    @Test fun declaredAndBindsSharedBinder() {
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getServiceInfo(ComponentName(app, ZappInfoService::class.java), 0)
        val service = Robolectric.buildService(ZappInfoService::class.java).create().get()
        assertSame(ZappInfoBinder.INSTANCE, service.onBind(Intent()))
        // An intent with a different action still gets the same binder.
        assertSame(ZappInfoBinder.INSTANCE, service.onBind(Intent("other")))
    }
}
