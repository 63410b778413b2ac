/*
 * Bridges a Bluetooth LE device SDK to React Native JavaScript. Public methods start scanning,
 * pairing, connecting, unpairing, reads and firmware upgrades on one shared LSBluetoothManager,
 * and listener objects turn the SDK callbacks into events emitted to JS. A request that is
 * answered later stores its Promise in a map keyed by PromiseName, and the matching callback
 * resolves or rejects it and removes it. A java.util.Timer bounds pairing and retries sync once
 * for connecting, while a per-device list of connection states ends an attempt after repeated
 * connect/disconnect cycles. Blood pressure readings are buffered and sent as one batch after a
 * short quiet period.
 */
package main.com.reactnativedevicessdk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.CountDownTimer
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.calrovia.plugin.ble.LSBluetoothManager
import com.calrovia.plugin.ble.OnPairingListener
import com.calrovia.plugin.ble.OnReadingListener
import com.calrovia.plugin.ble.OnSearchingListener
import com.calrovia.plugin.ble.OnSettingListener
import com.calrovia.plugin.ble.OnSyncingListener
import com.calrovia.plugin.ble.data.LSConnectState
import com.calrovia.plugin.ble.data.LSDeviceInfo
import com.calrovia.plugin.ble.data.LSDevicePairSetting
import com.calrovia.plugin.ble.data.LSDeviceSyncSetting
import com.calrovia.plugin.ble.data.LSDeviceType
import com.calrovia.plugin.ble.data.LSManagerStatus
import com.calrovia.plugin.ble.data.LSPairCommand
import com.calrovia.plugin.ble.data.LSUpgradeState
import com.calrovia.plugin.ble.data.bpm.LSBloodPressure
import com.calrovia.plugin.ble.data.tracker.ATBatteryInfo
import com.calrovia.plugin.ble.data.tracker.ATDeviceData
import com.calrovia.plugin.ble.data.tracker.ATDeviceInfo
import com.calrovia.plugin.ble.data.tracker.ATMoodBattery
import com.calrovia.plugin.ble.data.tracker.ATMoodSummary
import com.calrovia.plugin.ble.data.tracker.ATStepSummary
import com.calrovia.plugin.ble.data.tracker.setting.ATControlState
import com.calrovia.plugin.ble.data.tracker.setting.ATFileSetting
import com.calrovia.plugin.ble.data.tracker.setting.ATMoodNameSetting
import com.calrovia.plugin.ble.data.tracker.setting.ATStatusControlSetting
import java.util.Timer
import kotlin.concurrent.schedule

class ProxyEventManager(private val reactContext: ReactContext) {
    private val bleManager = LSBluetoothManager.getInstance()
    /**
     * The pending setting pushed through mSettingListener. Its runtime type (ATFileSetting or not)
     * is how that listener tells a firmware upgrade callback from an unpair callback, so it must
     * be assigned before pushSyncSetting is called.
     */
    private var setting: LSDeviceSyncSetting? = null
    /**
     * One pending promise per PromiseName. A later request with the same key replaces the earlier
     * promise in the map, so only the latest one is settled.
     */
    private val resolveEventListeners: MutableMap<PromiseName, Promise> = mutableMapOf()
    /**
     * Devices passed to connect, keyed by broadcast ID. The sync and setting callbacks look
     * devices up here to find their type. Devices that were never connected resolve to null here.
     */
    private val devices: MutableMap<String, LSDeviceInfo> = mutableMapOf()
    /**
     * Filled only when an ATDeviceInfo arrives during sync. Until then, isConnected, battery,
     * firmware, rename and upgrade calls pass a null broadcast ID or MAC address.
     */
    private var connectedDevice: ATDeviceInfo? = null
    /**
     * Length in milliseconds of the quiet period after the last blood pressure reading before the
     * batch is emitted.
     */
    private val cTimerEndTimeout = 2000L
    private val countDownTickInterval = 1000L
    /**
     * Countdown that batches blood pressure readings. It is replaced on every reading by
     * restartTimer and is separate from `timer`.
     */
    private var cTimer: CountDownTimer? = null
    private var promise: Promise? = null
    /**
     * Timeout for the current pair or connect attempt. Only one is live at a time, because
     * startTimeout cancels the previous one.
     */
    private var timer: Timer? = null
    /**
     * Number of Connecting and of Disconnect states a device may reach before
     * recordConnectionState gives up on it.
     */
    private val maxConnectAttempt = 3
    /**
     * States seen per broadcast ID since the last connect or successful connection. The list is
     * created in connect, so states are recorded only for connected devices.
     */
    private val connectionQueue: MutableMap<String, MutableList<LSConnectState>> = mutableMapOf()
    /**
     * Blood pressure readings waiting for the countdown in restartTimer to finish.
     */
    private val bpDataArray =  mutableListOf<WritableMap>()

    /**
     * Receives scan results from startScan and emits one SearchResults event per device found. The
     * other overrides only defer to the superclass.
     */
    private val mSearchingListener: OnSearchingListener = object : OnSearchingListener() {
        override fun onBluetoothDeviceFound(bluetoothDevice: BluetoothDevice?) {
            super.onBluetoothDeviceFound(bluetoothDevice)
        }

        override fun onSearchResults(device: LSDeviceInfo?) {
            // A null device gives an empty device ID, and the map fields below then become null.
            val deviceId = device?.deviceId ?: ""
            val bleDeviceType = BLEDeviceHelper.getBLEDeviceType(device)
            val serialNumber = BLEDeviceHelper.toDeviceSN(deviceId, bleDeviceType, 12)
            Log.d("onSearchResults: ", deviceId)
            val params = Arguments.createMap().apply {
                putString("deviceName", device?.deviceName)
                putString("macAddress", device?.macAddress)
                putString("deviceId", device?.deviceId)
                putString("serialNumber", serialNumber)
                putString("broadcastId", device?.broadcastID)
                putString("protocolType", device?.protocolType)
                putString("deviceType", bleDeviceType.name)
            }
            reactContext.sendEvent(SEARCH_DEVICES, params)
        }

        override fun onSystemBondDevice(bluetoothDevice: BluetoothDevice?) {
            super.onSystemBondDevice(bluetoothDevice)
        }

        override fun onSystemConnectedDevice(address: String?, name: String?) {
            super.onSystemConnectedDevice(address, name)
        }
    }

    private val mDataCallback: OnSyncingListener = object : OnSyncingListener() {

        // The state is recorded before the event is emitted, so a device that hits the retry limit
        // gets a pairingBroken event before this Connecting or Disconnect event.
        override fun onStateChanged(broadcastId: String, state: LSConnectState) {
            Log.d("LSBluetooth", "stage changed to " + state)
            val info = devices[broadcastId]
            val bleDeviceType = BLEDeviceHelper.getBLEDeviceType(info)

            if (info != null) {
                recordConnectionState(state, info)
            }

            when (state) {
                LSConnectState.Connecting -> {
                    val params = Arguments.createMap().apply {
                        putString("state", BLEConnectivity.connecting.state)
                        putString("deviceType", bleDeviceType.name)
                    }
                    reactContext.sendEvent(CONNECTIVITY, params)
                }

                LSConnectState.ConnectSuccess -> {
                    // Clearing on success means that failures before a good connection do not
                    // count toward the retry limit.
                    if (info != null) {
                        connectionQueue[info.broadcastID]?.clear()
                    }
                    // Cancels the connect timeout so that its sync retry does not run after a
                    // connection has succeeded.
                    stopTimer()
                    val params = Arguments.createMap().apply {
                        putString("state", BLEConnectivity.connected.state)
                        putString("deviceType", bleDeviceType.name)
                    }
                    reactContext.sendEvent(CONNECTIVITY, params)
                    // The connect promise is resolved with the PromiseName's own state string, not
                    // with device data.
                    doPromise(PromiseName.connect, PromiseName.connect.state)
                }

                LSConnectState.Disconnect -> {
                    val params = Arguments.createMap().apply {
                        putString("state", BLEConnectivity.disconnected.state)
                        putString("deviceType", bleDeviceType.name)
                    }
                    reactContext.sendEvent(CONNECTIVITY, params)
                }

                else -> {}
            }
        }

        // Dispatch is by the runtime class of `data`; the `type` argument is not consulted. Other
        // classes are ignored.
        override fun onActivityTrackerDataUpdate(
            broadcastId: String,
            type: Int,
            data: ATDeviceData
        ) {
            // Each mood item becomes {value, utc, deviceId}, with deviceId taken from the
            // summary's broadcast ID. The whole summary is sent as one MoodEvents event.
            if (data is ATMoodSummary) {
                val items = data.items
                val array = Arguments.createArray()
                for (item in items) {
                    val obj = Arguments.createMap().apply {
                        putInt("value", item.value)
                        putDouble("utc", item.utc)
                        putString("deviceId", data.broadcastId)
                    }
                    array.pushMap(obj)
                }
                val params = Arguments.createMap().apply {
                    putArray("moodItems", array)
                }
                reactContext.sendEvent(MOOD_EVENT, params)
            } else if (data is ATStepSummary) {
                val items = data.steps
                val array = Arguments.createArray()
                for (item in items) {
                    val obj = Arguments.createMap().apply {
                        putInt("value", item.step)
                        putDouble("utc", item.utc)
                        putString("deviceId", data.broadcastId)
                    }
                    array.pushMap(obj)
                }
                val params = Arguments.createMap().apply {
                    putArray("stepItems", array)
                }
                reactContext.sendEvent(STEP_EVENT, params)
            } else if (data is ATDeviceInfo) {
                // Cached for later reads. This is the only place the connected device is set.
                connectedDevice = data
            } else if (data is ATMoodBattery) {
                val params = Arguments.createMap().apply {
                    putString("message", "lowBattery")
                }
                reactContext.sendEvent(BATTERY_INFO, params)
            }
        }

        override fun onBloodPressureDataUpdate(broadcastId: String?, bloodPressure: LSBloodPressure?) {
            // The batching countdown restarts on every callback, even a null reading. Readings
            // that arrive less than 2000 ms apart therefore end up in one batch.
            this@ProxyEventManager.restartTimer()
            if (bloodPressure != null) {
                val obj = Arguments.createMap().apply {
                    putInt("sbp", bloodPressure.systolic)
                    putInt("dbp", bloodPressure.diastolic)
                    putInt("hr", bloodPressure.pulseRate)
                    putDouble("utc", bloodPressure.utc)
                    putString("broadcastId", broadcastId)
                }
                bpDataArray.add(obj)
            }
        }

    }

    /**
     * Used only for renames, so that rename results do not go through the unpair/OTA branching in
     * mSettingListener.
     */
    private val mSettingDeviceNameListener: OnSettingListener =  object : OnSettingListener() {
        override fun onFailure(errorCode: Int) {
            rejectPromise(PromiseName.deviceName,"Device name change error")
        }

        override fun onSuccess(mac: String) {
            doPromise(PromiseName.deviceName,true)
        }
    }

    /**
     * Shared by unpair (status control reset) and firmware upgrade (ATFileSetting). Each callback
     * branches on the current `setting` to decide which flow it serves.
     */
    private val mSettingListener: OnSettingListener =  object : OnSettingListener() {
        override fun onFailure(errorCode: Int) {
            // Not a file setting means the failure belongs to an unpair request. It rejects that
            // promise and emits no OTA event.
            if (setting !is ATFileSetting) {
                rejectPromise(PromiseName.unpair, "Unpair error")
                return
            }
            val params = Arguments.createMap().apply {
                putString("status","failure")
                putInt("error", errorCode)
            }
            reactContext.sendEvent(LISTENER_OTA, params)
        }

        override fun onSuccess(mac: String) {
            if(setting !is ATFileSetting){
                // The MAC address is converted to a broadcast ID because `devices` is keyed by
                // broadcast ID.
                val broadcastId = BLEDeviceHelper.macToBroadcastId(mac)
                val device = devices[broadcastId]
                val bleDeviceType = BLEDeviceHelper.getBLEDeviceType(device)
                // Removes the device from the manager and stops sync before reporting unpaired, so
                // no further sync callbacks are expected for it.
                bleManager.deleteDevice(mac)
                bleManager.stopDeviceSync()
                val params = Arguments.createMap().apply {
                    putString("state", BLEConnectivity.unpaired.state)
                    putString("deviceType", bleDeviceType.name)
                }
                reactContext.sendEvent(CONNECTIVITY, params)
                doPromise(PromiseName.unpair, PromiseName.unpair.state)
            }
        }

        override fun onStateChanged(deviceMac: String?, state: Int, errorCode: Int) {
            val fileSetting =  setting as? ATFileSetting
            // Only UpgradeSuccess, UpgradeFailure and VerifyFailure are acted on. Both outcomes
            // delete the copied firmware file, and any other state is ignored.
            val upgradeState = LSUpgradeState.getUpgradeState(state)
            if (upgradeState == LSUpgradeState.UpgradeSuccess){
                val params = Arguments.createMap().apply {
                    putString("status","success")
                }
                reactContext.sendEvent(LISTENER_OTA, params)
                fileSetting?.file?.delete()
            } else if(upgradeState == LSUpgradeState.UpgradeFailure || upgradeState == LSUpgradeState.VerifyFailure) {
                val params = Arguments.createMap().apply {
                    putString("status","failure")
                    putInt("error", errorCode)
                }
                reactContext.sendEvent(LISTENER_OTA, params)
                fileSetting?.file?.delete()
            }
        }

        override fun onProgressUpdate(deviceMac: String?, value: Int) {
            print("progress update")
            // Progress is sent as a string, not a number.
            val params = Arguments.createMap().apply {
                putString("status","inProgress")
                putString("progress",value.toString())
            }
            reactContext.sendEvent(LISTENER_OTA, params)
        }

        override fun onDataUpdate(obj: Any?) {
            print("on data update")
        }
    }

    private val mReadingListener: OnReadingListener = object : OnReadingListener() {
        override fun onDeviceBatteryInfoUpdate(deviceMac: String?, batteryInfo: ATBatteryInfo?) {
            val percentage = batteryInfo?.battery ?: 0
            val params = Arguments.createMap().apply {
                putInt("percentage", percentage)
            }
            // A React Native WritableMap is consumed when it crosses the bridge, so the event gets
            // a copy and the promise gets the original.
            reactContext.sendEvent(BATTERY_INFO, params.copy())
            doPromise(PromiseName.battery, params)
        }
    }

    private val mPairingListener: OnPairingListener =  object : OnPairingListener() {
        // Any callback stops the pair timeout first. Status 0 is treated as success and any other
        // status rejects the pair promise.
        override fun onStateChanged(lsDevice: LSDeviceInfo?,  status: Int) {
            stopTimer()
            if (status == 0) {
                val bleDeviceType = BLEDeviceHelper.getBLEDeviceType(lsDevice)
                val params = Arguments.createMap().apply {
                    putString("state", BLEConnectivity.paired.state)
                    putString("deviceType", bleDeviceType.name)
                }
                reactContext.sendEvent(CONNECTIVITY, params)
                doPromise(PromiseName.pair, PromiseName.pair.state)
            } else {
                rejectPromise(PromiseName.pair, "Error occurred")
            }
        }

        override fun onMessageUpdate(macAddress: String, msg: LSDevicePairSetting) {
            // The SDK asks for a device ID and for pairing confirmation. The ID answer is the MAC
            // address with its colons removed, so six colon-separated pairs become twelve hex
            // characters. Pairing is always confirmed.
            if (msg.pairCmd == LSPairCommand.DeviceIdRequest) {
                msg.obj = macAddress.replace(":", "")
                bleManager.pushPairSetting(macAddress, msg)
            } else if (msg.pairCmd == LSPairCommand.PairRequest) {
                msg.obj = true
                bleManager.pushPairSetting(macAddress, msg)
            }
        }
    }

     /**
      * Runs at construction, so the manager is initialised and the receiver registered before any
      * public method is used.
      */
     init {
         bleManager.initManager(this.reactContext)
         bleManager.registerBluetoothReceiver(reactContext)
     }

    // region: Public functions

    fun isBluetoothOn(promise: Promise) {
        // The promise is stored and then resolved on the spot. The adapter is null on hardware
        // without Bluetooth, which resolves false just like a disabled adapter.
        this.addResolverEventListener(PromiseName.bluetoothStatus, promise)
        val bluetoothManager = reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
            Log.d("LSBluetooth", "Bluetooth is available")
            this.doPromise(PromiseName.bluetoothStatus, true)
        } else {
            Log.d("LSBluetooth", "Device does not support Bluetooth or Bluetooth is not enabled")
            this.doPromise(PromiseName.bluetoothStatus, false)
        }
    }

    fun isConnected(): Boolean {
        // Before any ATDeviceInfo has arrived, this passes a null broadcast ID to
        // checkConnectState.
        val broadcastId = connectedDevice?.broadcastId
        return bleManager.checkConnectState(broadcastId) == LSConnectState.ConnectSuccess
    }

    fun startScan() {
        // Only activity trackers and blood pressure meters are searched. Sync is stopped first,
        // and each result is emitted by mSearchingListener.
        val searchTypeList: List<LSDeviceType> = listOf(LSDeviceType.ActivityTracker, LSDeviceType.BloodPressureMeter)
        bleManager.stopDeviceSync()
        bleManager.searchDevice(searchTypeList, mSearchingListener)
        Log.d("LSBluetooth", "searchDevices: finished")
    }

    fun pair(lsDevice: LSDeviceInfo?, promise: Promise) {
        this.addResolverEventListener(PromiseName.pair, promise)
        // The manager is taken out of sync or scan before pairing. The timeout starts before
        // pairDevice, so a pairing that never calls back is rejected when it expires.
        val managerStatus = bleManager.managerStatus
        if (managerStatus === LSManagerStatus.Syncing) {
            bleManager.stopDeviceSync()
        } else if (managerStatus === LSManagerStatus.Scanning) {
            bleManager.stopSearch()
        }
        this.startTimeout(TimeoutType.pair, lsDevice)
        bleManager.pairDevice(lsDevice, mPairingListener)
    }

    fun unpair(lsDevice: LSDeviceInfo?, promise: Promise) {
        this.addResolverEventListener(PromiseName.unpair, promise)
        // Assigning a non-file setting routes the result callbacks of mSettingListener to the
        // unpair branch.
        setting = ATStatusControlSetting(ATControlState.Reset.state)
        bleManager.pushSyncSetting(lsDevice?.macAddress, setting, mSettingListener)
    }

    fun connect(lsDevice: LSDeviceInfo, promise: Promise) {
         // The device is registered and its state list reset before sync starts, so the first sync
         // callbacks already find it in `devices` and `connectionQueue`.
         devices[lsDevice.broadcastID] = lsDevice
         connectionQueue[lsDevice.broadcastID] = mutableListOf()
         this.addResolverEventListener(PromiseName.connect, promise)
         this.startSyncDevice(lsDevice)
         // The connect timeout does not reject. When it fires it restarts sync once, and a
         // ConnectSuccess before then cancels it.
         this.startTimeout(TimeoutType.connect, lsDevice)
     }

    fun startOTAUpdate(fileUrl: String) {
        this.setting = ATFileSetting()
        // The firmware file is copied from the app assets first. It is deleted once the upgrade
        // ends in success or failure, or is cancelled.
        val file = FileUtil.copyAssetsFile(reactContext, reactContext.assets, fileUrl)
        (this.setting as ATFileSetting).file = file
        // Progress and the final result arrive through mSettingListener as OTAEventListener
        // events; this method returns no promise.
        bleManager.pushSyncSetting(connectedDevice?.deviceMac, this.setting, mSettingListener)
    }

    fun cancelOTAUpdate(fileUrl: String) {
        // The copied file is deleted and `setting` is cleared after cancelling. A cancel event is
        // emitted whatever the SDK reports.
        bleManager.cancelFileUpdating(connectedDevice?.deviceMac, this.setting, mSettingListener)
        (this.setting as? ATFileSetting)?.file?.delete()
        this.setting = null
        val params = Arguments.createMap().apply {
            putString("status","cancel")
        }
        reactContext.sendEvent(LISTENER_OTA, params)
    }

    fun getBatteryInfo(promise: Promise) {
        // The promise is stored only while connected; otherwise it is rejected at once and nothing
        // is read.
        if(this.isConnected()){
            this.addResolverEventListener(PromiseName.battery, promise)
            bleManager.readDeviceBattery(connectedDevice?.deviceMac, mReadingListener)
        }
        else
            promise.reject(PromiseName.battery.state, "Device is not connected!")
    }

    fun getFirmwareInfo(promise: Promise) {
        this.addResolverEventListener(PromiseName.firmware, promise)
        // Reads the value cached from the last ATDeviceInfo, not the device itself. It resolves
        // immediately, with "N/A" when nothing is cached.
        val firmwareVersion = connectedDevice?.firmwareVersion
        val params = Arguments.createMap().apply {
            putString("firmwareVersion", firmwareVersion ?: "N/A")
        }
        reactContext.sendEvent(FIRMWARE_VERSION, params.copy())
        this.doPromise(PromiseName.firmware, params)
    }

    fun changeDeviceName(name: String, promise: Promise) {
        this.addResolverEventListener(PromiseName.deviceName, promise)
        // A local value that shadows the `setting` field, so a rename leaves the unpair/OTA
        // dispatch state untouched.
        val setting = ATMoodNameSetting(name)
        bleManager.pushSyncSetting(connectedDevice?.deviceMac, setting, mSettingDeviceNameListener)
    }

    // endregion

    // region: Helper functions

    private fun ReactContext.sendEvent(eventName: String, body: WritableMap) {
        // Emits through the RCTDeviceEventEmitter JS module. JS listeners subscribe by the event
        // names in the companion object.
        this.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, body)
    }

    /**
     * Resolve the promise with the value provided.
     * @param name The name of the promise as PromiseName enum.
     * @param value The value to be resolved with as Any type.
     */
    @Synchronized
    private fun doPromise(name:PromiseName, value: Any?) {
        // Resolving an absent key does nothing, and the key is removed either way, so each promise
        // is settled at most once.
        resolveEventListeners[name]?.resolve(value)
        resolveEventListeners.remove(name)
    }

    /**
     * Reject the promise with the value provided.
     * @param name The name of the promise as PromiseName enum.
     * @param message The error message to be rejected with as String type.
     */
    @Synchronized
    internal fun rejectPromise(name:PromiseName, message:String) {
        // Rejects with the PromiseName's state string as the error code.
        resolveEventListeners[name]?.reject(name.state, message)
        resolveEventListeners.remove(name)
    }

    /**
     * These three helpers lock on this instance so that SDK callbacks and public calls don't
     * interleave their reads and writes of the promise map.
     */
    @Synchronized
    private fun addResolverEventListener(key: PromiseName, promise:Promise){
        resolveEventListeners[key] = promise
    }

    internal fun startSyncDevice(lsDevice: LSDeviceInfo?){
        // Sync is stopped before the device is added and then restarted with mDataCallback. This
        // is also how the connect timeout retries.
        bleManager.stopDeviceSync()
        bleManager.addDevice(lsDevice)
        bleManager.startDeviceSync(mDataCallback)
    }

    /**
     * Used when the retry limit is reached: it stops sync and removes the device from the manager.
     */
    private fun stop(device: LSDeviceInfo?){
        bleManager.stopDeviceSync()
        bleManager.deleteDevice(device?.macAddress)
    }

    /**
     * Each call cancels the previous timeout before replacing the timer reference. The task runs on
     * the Timer's own thread, which ends once the task has run.
     */
    private fun startTimeout(type: TimeoutType, device: LSDeviceInfo?){
        // Each call cancels the previous timeout before replacing the timer reference. The task
        // runs on the Timer's own thread, which ends once the task has run.
        stopTimer()
        val timer = Timer()
        this.timer = timer
        timer.schedule(type.timeout){
            timer.cancel()
            when(type){
                TimeoutType.connect -> this@ProxyEventManager.startSyncDevice(device)
                TimeoutType.pair -> {
                    //reject promise with error message.
                    bleManager.stopDeviceSync()
                    rejectPromise(PromiseName.pair, BLEConnectivity.pairingTimeout.state)
                }
                else -> {}
            }
        }
    }

    /**
     * Each call cancels and replaces the countdown, so the batch is sent only 2000 ms after the
     * last reading. The 1000 ms ticks do nothing.
     */
    fun restartTimer() {
        cTimer?.cancel()
        cTimer = object : CountDownTimer(cTimerEndTimeout, countDownTickInterval) {
            override fun onFinish() {
                if (bpDataArray.isEmpty()) return
                val array = Arguments.createArray()
                // All readings in a batch are treated as coming from the device of the first
                // reading, whose broadcastId is passed to deleteDevice after the event.
                val broadcastId = bpDataArray.first().getString("broadcastId")
                bpDataArray.forEach{
                    array.pushMap(it)
                }
                val params = Arguments.createMap().apply {
                    putArray("bpItems", array)
                }
                reactContext.sendEvent(BLOOD_PRESSURE_EVENT, params)
                bleManager.deleteDevice(broadcastId)
                bpDataArray.clear()

            }
            override fun onTick(millisUntilFinished: Long) {}
        }
        cTimer?.start()
    }

    /**
     * Cancels only the pair/connect timeout; the blood pressure countdown is left running.
     */
    private fun stopTimer(){
        timer?.cancel()
        timer = null
    }

    /**
     * States are counted, and only those reached at least maxConnectAttempt times are kept. For
     * example, three Connecting and three Disconnect entries keep both, so the list is cleared,
     * sync is stopped, the device is deleted and pairingBroken is emitted. Three Connecting with
     * two Disconnect keeps only Connecting, so nothing happens.
     */
    private fun recordConnectionState(state: LSConnectState, device: LSDeviceInfo){
        connectionQueue[device.broadcastID]?.add(state)
        connectionQueue[device.broadcastID]?.let {
            val result = it.groupingBy { connectionState -> connectionState }
                .eachCount()
                .filterValues { it >= maxConnectAttempt }
            val connectingCount = result[LSConnectState.Connecting]
            val disconnectCount = result[LSConnectState.Disconnect]
            if(connectingCount != null && disconnectCount != null){
                it.clear()
                this@ProxyEventManager.stop(device)
                stopTimer()
                val bleDeviceType = BLEDeviceHelper.getBLEDeviceType(device)
                val params = Arguments.createMap().apply {
                    putString("state", BLEConnectivity.pairingBroken.state)
                    putString("deviceType", bleDeviceType.name)
                }
                reactContext.sendEvent(CONNECTIVITY, params)
            }
        }
    }

    // endregion

    companion object {
        /**
         * Event names that JS subscribes to through the device event emitter. Each must match the
         * name used on the JS side.
         */
        const val CONNECTIVITY = "DeviceConnectState"
        const val STEP_EVENT = "StepEvents"
        const val MOOD_EVENT = "MoodEvents"
        const val FIRMWARE_VERSION = "ReadFirmwareVersion"
        const val DEVICE_NAME_CHANGE = "DeviceNameChange"
        const val SEARCH_DEVICES = "SearchResults"
        const val LISTENER_OTA = "OTAEventListener"
        const val BATTERY_INFO = "GetBatteryInfoEvent"
        const val BLOOD_PRESSURE_EVENT = "BloodPressureEvents"
    }

}
