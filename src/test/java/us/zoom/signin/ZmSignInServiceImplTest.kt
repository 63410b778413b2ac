/*
 * createModule builds one SignInModule on the first call and returns that same module afterwards.
 * A later type is ignored, so the module keeps APP.
 */
package us.zoom.signin

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import us.zoom.core.model.ZmMainboardType

@RunWith(RobolectricTestRunner::class)
class ZmSignInServiceImplTest {
    @Test fun createsModuleOnce() {
        val service = ZmSignInServiceImpl()
        val module = service.createModule(ZmMainboardType.APP) as SignInModule
        assertEquals("ZmSignInServiceImpl", module.moduleName)
        assertEquals(ZmMainboardType.APP, module.mainboardType)
        assertSame(module, service.createModule(ZmMainboardType.SDK))
    }
}
