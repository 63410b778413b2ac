/*
 * React Native asks this package for its modules. It returns a fresh DevicesSdkModule for each
 * React context it is given, and it has no view managers.
 */
package main.com.reactnativedevicessdk

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers DevicesSdkModule with React Native; it has no views. */
class DevicesSdkPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(DevicesSdkModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
