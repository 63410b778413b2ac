/*
 * Drives DevicesSdkModule the way React Native would: the module comes from DevicesSdkPackage,
 * every emitted event goes into a recording list, and every promise settles into one shared list.
 * SimTracker and SimBloodPressureMeter objects created at the MAC constants act as the devices.
 * Each test builds its devices, calls the module, then advances the main looper with idle before
 * asserting. Timed rules such as reconnect attempts and the blood-pressure batching window are
 * checked by advancing the clock in measured steps. tearDown clears the shared LSBluetoothManager
 * between tests.
 */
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
class DevicesSdkModuleTest {
    val events = mutableListOf<Pair<String, Map<*, *>>>()
    /**
     * Holds every settled promise value in call order. A rejection is stored as "reject " plus its
     * code, so one list shows both outcomes and their order.
     */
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
        // The manager from getInstance outlives each test, so searching, syncing and all three
        // devices are cleared here. The looper is then run so these stops take effect before the
        // next test builds its devices.
        LSBluetoothManager.getInstance().run { stopSearch(); stopDeviceSync(); listOf(T, B, X).forEach(::deleteDevice) }
        idle()
    }

    /**
     * Runs the main-looper tasks that fall due within the given seconds while moving the clock
     * forward. For example, idle(1.9) moves 1900 ms, and the default 0.0 runs only tasks that are
     * already due.
     */
    fun idle(seconds: Double = 0.0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))
    /**
     * Builds the JS-side device map. broadcastId is the MAC without colons, so T gives
     * C01122334455, and deviceType defaults to pedometer.
     */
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

    /**
     * Both devices advertise before the scan starts. The bodies are sorted because the test fixes
     * no order between the two results.
     */
    @Test fun startScanEmitsEachAdvertisingDevice() {
        SimTracker(T, "Band", "A5T1", 80)
        SimBloodPressureMeter(B, "Cuff")
        module.startScan()
        idle()
        assertEquals(listOf("SearchResults", "SearchResults"), events.map { it.first })
        assertEquals(listOf("Band pedometer 125872983359829 C01122334455", "Cuff bloodPressure 229138510682538 D066778899AA"),
            events.map { it.second.run { "${get("deviceName")} ${get("deviceType")} ${get("serialNumber")} ${get("broadcastId")}" } }.sorted())
    }

    /**
     * The first pair sets the tracker's pairedId to C01122334455. Once pairedId names another ID,
     * the promise rejects with code paired, and no second paired state is emitted.
     */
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

    /**
     * After connect resolves, the tracker stops answering. Each fail is followed by 3 s of idle,
     * which leaves room for a reconnect attempt, and then 10 s more pass before the states are
     * checked.
     */
    @Test fun connectResolvesAndRepeatedFailuresBreakThePairing() {
        val tracker = SimTracker(T, "Band", "A5T1", 80)
        connect(T)
        assertEquals(listOf("connected"), settled)
        tracker.answers = false
        repeat(3) { fail(T); idle(3.0) }
        idle(10.0)
        // The stopped link's disconnect comes first; the state that broke it is emitted after pairingBroken.
        assertEquals(listOf("connecting", "connected", "disconnected", "connecting", "disconnected", "connecting", "disconnected",
            "disconnected", "pairingBroken", "connecting"),
            seen("DeviceConnectState", "state"))
    }

    /**
     * Before any connection, getFirmwareInfo resolves firmwareVersion N/A; after the tracker
     * connects, it resolves 2.1.0 and also emits ReadFirmwareVersion. A battery of 15 yields a
     * lowBattery message, and a reading with a null heart rate arrives with hr 0.
     */
    @Test fun syncedDataComesOutAsEvents() {
        SimBloodPressureMeter(B, "Cuff").reading(128.0, 82.0, 71.0, 1700000000L).reading(117.0, 76.0, null, null)
        SimTracker(T, "Band", "A5T1", 15).steps(1700000000L, 4200).mood(1700000100L, 3).firmware = "2.1.0"
        module.getFirmwareInfo(promise)
        connect(B, "bloodPressure")
        connect(T)
        module.getFirmwareInfo(promise)
        idle(1.9)
        val data = events.filter { it.first != "DeviceConnectState" }
        assertEquals(listOf("ReadFirmwareVersion", "StepEvents", "MoodEvents", "GetBatteryInfoEvent", "ReadFirmwareVersion"), data.map { it.first })
        fun item(value: Int, utc: Double) = listOf(mapOf("value" to value, "utc" to utc, "deviceId" to "C01122334455"))
        assertEquals(listOf(item(4200, 1.7e9), item(3, 1700000100.0), "lowBattery"),
            data.subList(1, 4).map { it.second["stepItems"] ?: it.second["moodItems"] ?: it.second["message"] })
        assertEquals(listOf("N/A", "2.1.0"), settled.filterIsInstance<Map<*, *>>().map { it["firmwareVersion"] })
        // The extra 0.1 s brings the wait to 2.0 s after connect. Both meter readings then come
        // out together in one BloodPressureEvents event.
        idle(0.1)
        assertEquals(listOf(listOf(128, 82, 71), listOf(117, 76, 0)),
            (seen("BloodPressureEvents", "bpItems").single() as List<*>).map { (it as Map<*, *>).run { listOf(get("sbp"), get("dbp"), get("hr")) } })
    }

    /**
     * The tracker starts out already paired. A short name resolves true and is stored on the
     * tracker, a longer one rejects with code deviceName, and unpair clears pairedId and emits
     * unpaired as the last state.
     */
    @Test fun unpairAndRenameAreAnsweredByTheTracker() {
        val tracker = SimTracker(T, "Band", "A5T1", 80)
        tracker.pairedId = "C01122334455"
        connect(T)
        module.changeDeviceName("Run", promise)
        idle()
        module.changeDeviceName("A name far too long", promise)
        idle()
        module.unpair(device(T), promise)
        idle()
        assertEquals(listOf("connected", true, "reject deviceName", "unpaired"), settled)
        assertEquals(listOf("Run", null), listOf(tracker.name, tracker.pairedId))
        assertEquals("unpaired", seen("DeviceConnectState", "state").last())
    }

    @Test fun batteryIsReadOnlyWhenConnected() {
        val tracker = SimTracker(T, "Band", "A5T1", 80)
        // With no connection, the call rejects at once, before any idle.
        module.getBatteryInfo(promise)
        assertEquals(listOf("reject battery"), settled)
        connect(T)
        tracker.battery = 42
        module.getBatteryInfo(promise)
        idle()
        assertEquals(mapOf("percentage" to 42), settled.last())
        assertEquals(listOf(42), seen("GetBatteryInfoEvent", "percentage"))
    }

    @Test fun otaUpdateInstallsTheAssetFirmware() {
        SimTracker(T, "Band", "A5T1", 80)
        connect(T)
        module.startOTAUpdate("tracker_fw")
        idle(3.0)
        module.startOTAUpdate("no_such_fw")
        idle()
        module.cancelOTAUpdate("tracker_fw")
        assertEquals(List(7) { "inProgress" } + listOf("success", "failure", "cancel"), seen("OTAEventListener", "status"))
        // progress is a string: 14 on the first inProgress event and 100 on the seventh. error
        // appears only on the failure event, as an Int.
        assertEquals(listOf("14", "100", 2), seen("OTAEventListener", "progress").run { listOf(first(), get(6)) } + seen("OTAEventListener", "error").filterNotNull())
    }

    // The rules under the jobs.

    @Test fun eachReadingRestartsTheBloodPressureWindow() {
        // B already holds a reading when it connects. The second meter's reading is added 1.5 s
        // later, and that restarts the 2 s window.
        SimBloodPressureMeter(B, "Cuff").reading(128.0, 82.0, null, null)
        val second = SimBloodPressureMeter(X, "Cuff 2")
        connect(B, "bloodPressure")
        idle(1.5)
        second.reading(117.0, 76.0, null, null)
        connect(X, "bloodPressure")
        idle(1.9)
        // At this point 3.4 s have passed since B connected but only 1.9 s since X's reading, so
        // nothing has been emitted yet.
        assertEquals(listOf<Any>(), seen("BloodPressureEvents", "bpItems"))
        idle(0.1)
        // Once 2.0 s have passed after the last reading, both meters' readings go out in one
        // event, in connection order, told apart by broadcastId.
        assertEquals(listOf("D066778899AA 128", "C01122334466 117"), (seen("BloodPressureEvents", "bpItems").single() as List<*>)
            .map { (it as Map<*, *>).run { "${get("broadcastId")} ${get("sbp")}" } })
    }

    @Test fun aDeviceThatNeverConnectsBreaksThePairingOnce() {
        SimTracker(X, "Band", "A5T1", 80).answers = false
        connect(X)
        repeat(3) { fail(X); idle(3.0) }
        idle(10.0)
        // Broken on the third loss, and then not retried.
        assertEquals(listOf("connecting", "disconnected", "connecting", "disconnected", "connecting", "pairingBroken", "disconnected"),
            seen("DeviceConnectState", "state"))
        // No connection ever forms, so the connect promise is neither resolved nor rejected.
        assertEquals(listOf<Any>(), settled)
    }
}

/**
 * Differs from T only in its last byte, giving broadcast ID C01122334466. It is top-level, so
 * tearDown can use it even though it is declared after the class.
 */
const val X = "C0:11:22:33:44:66"
