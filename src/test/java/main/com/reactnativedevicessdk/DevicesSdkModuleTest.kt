package main.com.reactnativedevicessdk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.os.Looper
import com.calrovia.plugin.ble.LSBluetoothManager
import com.calrovia.sim.SimBloodPressureMeter
import com.calrovia.sim.SimTracker
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

const val T = "C0:11:22:33:44:55"
const val B = "D0:66:77:88:99:AA"

/** The module's jobs as React Native calls them: created by its package, events to the installed emitter. */
@RunWith(RobolectricTestRunner::class)
open class DevicesSdkModuleTest {
    val events = mutableListOf<Pair<String, Map<*, *>>>()
    val settled = mutableListOf<Any?>()
    val promise = object : Promise {
        override fun resolve(value: Any?) { settled += value }
        override fun reject(code: String, message: String) { settled += "reject $code" }
    }
    lateinit var module: DevicesSdkModule

    @Before fun setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val ctx = ReactApplicationContext(RuntimeEnvironment.getApplication())
        ctx.setEventEmitter { name, body -> events += name to body as Map<*, *> }
        module = DevicesSdkPackage().createNativeModules(ctx)[0] as DevicesSdkModule
    }

    @After fun tearDown() {
        LSBluetoothManager.getInstance().run { stopSearch(); stopDeviceSync(); listOf(T, B, X).forEach(::deleteDevice) }
        idle()
    }

    fun idle(seconds: Double = 0.0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))
    fun device(mac: String, type: String = "pedometer") = Arguments.createMap().apply {
        putString("macAddress", mac); putString("broadcastId", mac.replace(":", "")); putString("deviceType", type)
    }
    fun seen(name: String, key: String) = events.filter { it.first == name }.map { it.second[key] }
    fun connect(mac: String, type: String = "pedometer") { module.connect(device(mac, type), promise); idle() }
    /** The radio reports that the link to mac failed. */
    fun fail(mac: String) = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac))
        .simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)

    @Test fun isBluetoothOnFollowsTheAdapter() {
        module.isBluetoothOn(promise)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        module.isBluetoothOn(promise)
        assertEquals(listOf(true, false), settled)
    }

    @Test fun startScanEmitsEachAdvertisingDevice() {
        SimTracker(T, "Band", "A5T1", 80)
        SimBloodPressureMeter(B, "Cuff")
        module.startScan()
        idle()
        assertEquals(listOf("SearchResults", "SearchResults"), events.map { it.first })
        assertEquals(listOf("Band pedometer 125872983359829 C01122334455", "Cuff bloodPressure 229138510682538 D066778899AA"),
            events.map { it.second.run { "${get("deviceName")} ${get("deviceType")} ${get("serialNumber")} ${get("broadcastId")}" } })
    }

    @Test fun pairResolvesOrRejectsAsTheTrackerAnswers() {
        val tracker = SimTracker(T, "Band", "A5T1", 80)
        module.pair(device(T), promise)
        idle()
        assertEquals("C01122334455", tracker.pairedId)
        tracker.pairedId = "0A0B0C0D0E0F" // now paired with another phone: it refuses
        module.pair(device(T), promise)
        idle()
        assertEquals(listOf("paired", "reject paired"), settled)
        assertEquals(listOf("paired"), seen("DeviceConnectState", "state"))
    }

    @Test fun connectResolvesAndRepeatedFailuresBreakThePairing() {
        val tracker = SimTracker(T, "Band", "A5T1", 80)
        connect(T)
        assertEquals(listOf("connected"), settled)
        tracker.answers = false
        val px = DevicesSdkModule::class.java.getDeclaredField("proxy").apply { isAccessible = true }.get(module)
        val q = ProxyEventManager::class.java.getDeclaredField("connectionQueue").apply { isAccessible = true }
        println("DBG " + q.get(px))
        repeat(3) { fail(T); idle(3.0); println("DBG " + q.get(px)) }
        idle(10.0)
        assertEquals(listOf("connecting", "connected") + List(3) { listOf("disconnected", "connecting") }.flatten() + "pairingBroken",
            seen("DeviceConnectState", "state"))
    }
}

const val X = "C0:11:22:33:44:66"
