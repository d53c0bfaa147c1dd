/*
 * Scan results go into remoteViewModel's device list, and its observer passes a candidate to
 * connectDevice. connectDevice creates the EltadorDevice singleton and attaches this fragment's
 * connection listener, data listener and event callback. Once the device reports ready, a
 * one-second timer treats five seconds without a heartbeat as a disconnect, which tears the device
 * down and scans again. A delayed handler message shows a timeout dialog 7 seconds after a scan
 * starts, unless a connection attempt, stopScan or onDestroy removes it first. Commands go through
 * sendProtocol, which requests location permission again and passes the result to
 * CommandSendConsumer.
 */
package tw.com.eltador.remote.views.adddevice

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.tbruyelle.rxpermissions2.RxPermissions
import com.eltador.remote.cloudlang.LocalizeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.eltador.databinding.FragmentPairedDeviceBinding
import tw.com.eltador.remote.EltadorApplication
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.R
import tw.com.eltador.remote.ble.EltadorScanner
import tw.com.eltador.remote.core.EltadorCommand
import tw.com.eltador.remote.core.EltadorDataProcessor
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.core.ResultParser
import tw.com.eltador.remote.data.dto.LanguagePackage
import tw.com.eltador.remote.data.dto.LocalDevice
import tw.com.eltador.remote.extensions.LiveDataObserver
import tw.com.eltador.remote.util.TextViewHelper
import tw.com.eltador.remote.sender.CommandSender
import tw.com.eltador.remote.dialog.DialogHelper
import tw.com.eltador.remote.utils.PairedDeviceManager
import tw.com.eltador.remote.views.remote.RemoteViewModel
import java.util.Timer
import java.util.TimerTask

/**
 * Drives BLE pairing: scans for a device named ELTADOR, connects to the first scanned device whose
 * address is not in the local device list, then waits for a heartbeat or name reply before moving
 * on to rename.
 */
class PairedDeviceFragment: Hilt_PairedDeviceFragment<FragmentPairedDeviceBinding>(), EltadorScanner.Callback, EltadorDevice.DeviceDataListener {

    /**
     * Internal so CommandSendConsumer can set the device name; it also holds the connection
     * status, scanned device list, raw name data, firmware version and permission-denial flag that
     * this fragment reads and updates.
     */
    internal val remoteViewModel: RemoteViewModel by viewModels()
    /**
     * Supplies the locally saved devices; handleDeviceChanged skips any scanned device whose
     * address matches one of them.
     */
    private val deviceViewModel: DeviceViewModel by viewModels()

    /**
     * Main-looper handler that moves callback and timer work onto the UI thread and runs the
     * delayed resend, model request and name reset; internal so CommandSendConsumer can post to
     * it.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    init {
        ResultParser()
    }

    private lateinit var scanner: EltadorScanner
    /**
     * Set when the queued model-number request sends; nothing here clears it, so at most one model
     * request goes out per fragment instance.
     */
    private var modelRequestPending = false
    /**
     * True from a successful name-query send until onDeviceNameReceived clears it, or until
     * resetPendingDeviceName, 1000 ms later, consumes it and sets UNKNOW.
     */
    internal var pendingUnknownReset = false

    /**
     * Zero means no baseline yet. Heartbeats write it on the main thread, while the checker's
     * Timer thread reads it and seeds it.
     */
    private var lastHeartbeatTime: Long = 0
    private var connectionTimer: Timer? = null
    private var bluetoothStateReceiver: BroadcastReceiver? = null

    /**
     * Called from onDeviceReady. The task runs at once and then every 1000 ms on the Timer's own
     * thread; resetting lastHeartbeatTime to zero makes the first tick set a baseline rather than
     * compare against zero.
     */
    fun startConnectionChecker() {
        //設定監控
        lastHeartbeatTime = 0
        connectionTimer = Timer("ConnectionChecker").apply {
            schedule(object: TimerTask() {
                override fun run() {
                    val passTime = System.currentTimeMillis() - lastHeartbeatTime
                    Logger.debug("check session passTime:$passTime")
                    // 判斷5秒沒收到心跳 視為斷線
                    if (passTime >= 5000 && lastHeartbeatTime != 0.toLong()) {
                        Logger.debug("超時 判定為斷線")
                        // Runs on the Timer thread. onDeviceDisconnect ends by cancelling this
                        // Timer, which lets the current run finish but schedules no more runs.
                        onDeviceDisconnect()
                    } else if (lastHeartbeatTime == 0.toLong()) {
                        lastHeartbeatTime = System.currentTimeMillis()
                    }
                }

            }, 0,1000)
        }
    }

    fun stopConnectionChecker() {
        // A cancelled Timer cannot be reused, so startConnectionChecker builds a new one each
        // time.
        connectionTimer?.cancel()
    }

    /**
     * Reached from the heartbeat timer and from onConnectionDisconnected. UI state and the rescan
     * are posted to the main thread, and the lifecycle observer is removed in a Main coroutine.
     * The device reference is captured before destroyInstance, so the removal still targets the
     * instance that was observed.
     */
    private fun onDeviceDisconnect() {
        Logger.info("[連線狀態]:斷線")
        mainHandler.post {
            remoteViewModel.setStatus(RemoteViewModel.Status.DISCONNECTED)
        }
        val device = EltadorDevice.get()
        device?.disconnect()

        // 需在mainthread執行
        val currentDevice = EltadorDevice.get()
        currentDevice?.let {
            lifecycleScope.launch (Dispatchers.Main) {
                this@PairedDeviceFragment.lifecycle.removeObserver(it)
            }

        }
        EltadorDevice.destroyInstance()
        mainHandler.post {
            setScanning(true)
        }
        stopConnectionChecker()
    }

    /**
     * Registered from setupBluetooth and unregistered in onDestroy. Only a change to STATE_ON
     * acts, rerunning the permission check followed by a scan or reconnect; other states, and the
     * ERROR default used when the extra is missing, are only logged.
     */
    private fun registerBluetoothReceiver() {
        val receiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    Logger.debug("BLE status changed:$state")
                    if (state == BluetoothAdapter.STATE_ON) {
                        // 重連
                        resumeDeviceOrStartScan()
                    }
                }
            }
        }
        bluetoothStateReceiver = receiver
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        requireContext().registerReceiver(receiver, filter)
    }

    private lateinit var rxPermissions: RxPermissions
    private var bluetoothAdapter: BluetoothAdapter? = null

    /**
     * Message 1 is the scan timeout. startScan posts it 7000 ms ahead, and stopScan, connectDevice
     * and onDestroy remove it, so the dialog shows only if no connection attempt starts within
     * that window.
     */
    private val timeoutHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            if (msg.what == 1) {
                showTimeoutDialog()
            }
        }
    }
    /**
     * Set when the user accepts the enable-Bluetooth prompt. The next permission result then skips
     * the prompt even if Bluetooth is still off, and clears the flag.
     */
    private var bluetoothEnablePending = false
    /**
     * Holds the enable-Bluetooth dialog while it is shown; its dismiss listener sets the field
     * back to null.
     */
    private var alertDialog: AlertDialog? = null

    private var timeoutDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * Holds the permanently-denied notice from the Next button; an open one is dismissed before a
     * new one is shown.
     */
    private var pairDialog: androidx.appcompat.app.AlertDialog? = null

    /**
     * Entry point from the Next button dialog and from Bluetooth turning on. It returns at once if
     * permission was marked permanently denied. Otherwise it requests both location permissions
     * and, when they are granted and the status is not CONNECTED, scans if no EltadorDevice exists
     * or reconnects the existing one.
     */
    private fun resumeDeviceOrStartScan() {
        Logger.debug("resumeDeviceOrStartScan")
        if(remoteViewModel.permissionDenyEver.value == true) {
            return
        }
        // Read before the request, so it describes the state prior to this prompt. It is true only
        // when both permissions would show a rationale, and false below API 23; a denial while it
        // is true is recorded as permanent.
        val never = if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
                    && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            false
        }
        rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION , Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe({
                    if (it) {
                        Logger.debug("Permission is granted!")
                        bluetoothAdapter?.let {
                            // With Bluetooth off, the prompt is shown and the status set to
                            // UNDISCONNECT; execution then continues to the scan-or-connect step
                            // below.
                            if (!it.isEnabled && !bluetoothEnablePending) {
                                alertDialog?.dismiss()

                                val builder = AlertDialog.Builder(requireContext())
                                        .setTitle(LocalizeManager.localize("A100T04"))
                                        .setMessage(LocalizeManager.localize("A100T06"))
                                        .setPositiveButton(LocalizeManager.localize("A100T08")) { _, _ ->
                                            alertDialog?.dismiss()
                                            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                                            startActivityForResult(enableBtIntent, 666)
                                            bluetoothEnablePending = true
                                        }

                                alertDialog = builder.setOnDismissListener {
                                    alertDialog = null
                                }.show()

                                remoteViewModel.setStatus(RemoteViewModel.Status.UNDISCONNECT)
                            }
                        }
                        if (bluetoothEnablePending) {
                            bluetoothEnablePending = false
                        }
                        if (remoteViewModel.status.value != RemoteViewModel.Status.CONNECTED) {
                            if (EltadorDevice.get() == null) {
                                Logger.debug("start scan.")
                                this.setScanning(true)
                            } else {
                                Logger.debug("connect eltador device." + " name=" + EltadorDevice.get()?.getDevice()?.name + " address=" + EltadorDevice.get()?.getDevice()?.address)
                                // The existing instance is added as a lifecycle observer before
                                // connect, and onDeviceDisconnect removes it again. The !! relies
                                // on get() still returning the instance checked just above.
                                this.lifecycle.addObserver(EltadorDevice.get()!!)
                                EltadorDevice.get()?.connect()
                            }
                        }
                    } else {
                        if (never) {
                            // 權限永久拒絕
                            remoteViewModel.denyPermissionEver()
                        }
                    }
                }, {
                    it.printStackTrace()
                })
    }

    /**
     * Lazy, so the bundle is read on first use; requireArguments throws if the fragment was
     * created without arguments. Its deviceName picks the model prefix and the rename target.
     */
    private val args: PairedDeviceFragmentArgs by lazy {
        val bundle = this.requireArguments()
        PairedDeviceFragmentArgs.fromBundle(bundle)
    }

    /**
     * Attached to the device in connectDevice and unregistered in onDestroy. Only command errors,
     * heartbeats, device names and firmware versions act; the other events are empty. Handlers
     * that change state post to mainHandler, so the view model and fields change on the main
     * thread.
     */
    private val eventCallback = object : EltadorDataProcessor.SimpleOnEventCallback() {
        override fun onLanguageInfoReceived(volume: Int, currentLanguage: Int, languageCount: Int, list: List<LanguagePackage>, data: ResultParser.Result) {}

        override fun onSetupLanguageInfoResult(data: ResultParser.Result) {}
        override fun onJobDoneReceived(data: ResultParser.Result) {}

        override fun onCommandError(data: String, result: ResultParser.Result?, reason: EltadorDataProcessor.CommandError) {
            if (reason == EltadorDataProcessor.CommandError.CheckSumInvalid) {
                Logger.debug("Checksum failed $data")
            } else if (reason == EltadorDataProcessor.CommandError.PrefixInvalid) {
                Logger.debug("PrefixInvalid $data")
            }
        }

        override fun onHeartbeatReceived(type: String, data: ResultParser.Result) {
            // 回應 heartbeat 記錄時間
            mainHandler.post {
                lastHeartbeatTime = System.currentTimeMillis()
                Logger.verbose("Heartbeat 紀錄:${lastHeartbeatTime}, ${data.toString()}")

                // For type 0F with no name yet, setting UNKNOW first sends later 0F heartbeats to
                // the else branch, and for the three listed models the screen moves on with the
                // model from the arguments. Type 3F asks for the model number instead; other types
                // only refresh the time.
                if (type == "0F") {
                    // Empty is the value that initView and onConnectFailed set, meaning no name
                    // has arrived.
                    if (remoteViewModel.currentDeviceName.value == "") {
                        //heartbeat無獲取裝置資訊 註冊
                        remoteViewModel.setCurrentDeviceName(EltadorDevice.DeviceName.UNKNOW.name)

                        val deviceList = listOf(EltadorDevice.DeviceName.ELTADOR198, EltadorDevice.DeviceName.ELTADOR288, EltadorDevice.DeviceName.ELTADOR298)
                        if (deviceList.contains(args.deviceName)) {
                            Logger.debug("Device Found ${args.deviceName}")
                            TextViewHelper.hide(this@PairedDeviceFragment.binding.progressBar)
                            this@PairedDeviceFragment.navigateToRenameDevice(args.deviceName)
                        }
                    } else {
                        Logger.debug("currentDevice is ${remoteViewModel.currentDeviceName.value}")
                    }
                } else if (type == "3F") {
                    // scheduleModelRequest drops repeats, so a stream of 3F heartbeats leads to
                    // one model request.
                    scheduleModelRequest()
                }
            }

        }

        override fun onWarningReceived(type: String, data: ResultParser.Result) {}
        override fun onUnknownCommandReceived(data: ResultParser.Result) {}
        override fun onDeviceNameReceived(deviceName: String, data: ResultParser.Result) {
            mainHandler.post {
                // Cleared first so the pending 1-second reset cannot overwrite the real name with
                // UNKNOW.
                pendingUnknownReset = false
                Logger.info("Device Name found: $deviceName")
                remoteViewModel.setCurrentDeviceName(deviceName)
                if (data is ResultParser.EltadorResult) {
                    // For EltadorResult, the raw data is a2, a3 and a4 joined in that order.
                    // Otherwise the name itself is stored.
                    remoteViewModel.setCurrentRawData(data.a2 + data.a3 + data.a4)
                } else {
                    remoteViewModel.setCurrentRawData(deviceName)
                }
                val device = EltadorDevice.DeviceName.valueOfByName(deviceName)
                // Names that valueOfByName cannot map, or maps to UNKNOW, are stored but do not
                // advance the screen.
                if (device != null && device != EltadorDevice.DeviceName.UNKNOW) {
                    TextViewHelper.hide(this@PairedDeviceFragment.binding.progressBar)
                    this@PairedDeviceFragment.navigateToRenameDevice(device)
                }
            }
        }

        override fun onFwVersionReceived(version: String, data: ResultParser.Result) {
            mainHandler.post {
                Logger.info("FirmworkVersion found: $version")
                remoteViewModel.setFirmwareVersion(version)
            }
        }
    }

    /**
     * CommandSendConsumer sends through it when it is non-null, and a non-null value lets a send
     * proceed even when the device is not Connecting.
     */
    internal var commandSender: CommandSender? = null

    private var connectionListener: EltadorDevice.ConnectionListener? = null
    /**
     * Returns false with a toast when the phone lacks BLE or has no adapter. rxPermissions is
     * created before any early return so onResume and sendProtocol can use it; scanner is created
     * only after the BLE check passes, which is why onDestroy checks isInitialized.
     */
    private fun setupBluetooth(): Boolean {
        // Initializes Bluetooth adapter.
        rxPermissions = RxPermissions(this)

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(requireContext(), LocalizeManager.localize("A100T03"),
                    Toast.LENGTH_SHORT).show()
            return false
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter   through BluetoothManager.
        val bluetoothManager = requireContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
        scanner = EltadorScanner(requireContext(), bluetoothAdapter!!)
        scanner.callback = this

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(requireContext(), LocalizeManager.localize("A100T02"),
                    Toast.LENGTH_SHORT).show()
            return false
        }

        registerBluetoothReceiver()

        return true
    }

    private fun setScanning(enabled: Boolean) {
        if (enabled) {
            startScan()
        } else {
            stopScan()
        }
    }

    /**
     * Clears the scanned list so handleDeviceChanged sees only fresh results. It then removes
     * existing bonds through the scanner, notifies the user if any were removed, starts scanning
     * and arms the 7000 ms timeout message.
     */
    private fun startScan() {
        Logger.debug("start scan.")
        remoteViewModel.clearDeviceList()
        val bondDevices = scanner.removeAllBond()
        if (bondDevices.isNotEmpty()) {
            try {
                // A dialog failure is only logged, so the scan still starts.
                DialogHelper.showDialog(requireContext(), "A100T16", false, EmptyDialogClickListener, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        scanner.doStartScan()
        TextViewHelper.show(this.binding.progressBar)
        timeoutHandler.sendEmptyMessageDelayed(1, 7000L)
    }

    private fun stopScan() {
        Logger.debug("stop scan.")
        // Removing message 1 keeps the timeout dialog from appearing after a deliberate stop.
        timeoutHandler.removeMessages(1)
        scanner.doStopScan()
    }

    // 名稱查詢送出後仍未收到裝置名稱則設為 UNKNOW
    internal fun resetPendingDeviceName() {
        // Runs 1000 ms after a successful name query; if a name reply arrived earlier, the flag is
        // already cleared and this does nothing.
        if (pendingUnknownReset) {
            pendingUnknownReset = false
            remoteViewModel.setCurrentDeviceName(EltadorDevice.DeviceName.UNKNOW.name)
        }
    }

    /**
     * A null device or a disabled adapter only sets DISCONNECTED; a null adapter does not block
     * the attempt. Otherwise the device becomes PairedDeviceManager.current, the scan timeout is
     * cancelled, the EltadorDevice singleton is created with this fragment's listeners, and the
     * service is bound and connected before scanning stops.
     */
    protected fun connectDevice(device: BluetoothDevice?) {
        if (device == null || (bluetoothAdapter != null && !bluetoothAdapter!!.isEnabled)) {
            remoteViewModel.setStatus(RemoteViewModel.Status.DISCONNECTED)
            return
        }

        device.let {
           PairedDeviceManager.current = it
        }

        timeoutHandler.removeMessages(1)
        EltadorDevice.create(EltadorApplication.instance, device)

        // onConnectFailed blanks the name, raw data and firmware so the next device starts empty,
        // then rescans. onConnectSuccess only marks CONNECTING; CONNECTED and heartbeat watching
        // wait for onDeviceReady.
        connectionListener = object : EltadorDevice.ConnectionListener {

            override fun onConnectFailed() {
                Logger.debug("[連線狀態]:連線失敗")
                remoteViewModel.setStatus(RemoteViewModel.Status.DISCONNECTED)
                remoteViewModel.setCurrentDeviceName("")
                remoteViewModel.setCurrentRawData("")
                remoteViewModel.setFirmwareVersion("")
                EltadorDevice.get()?.disconnect()
                this@PairedDeviceFragment.setScanning(true)
                stopConnectionChecker()
            }

            override fun onConnectSuccess() {
                Logger.info("[連線狀態]:成功連線")
                remoteViewModel.setStatus(RemoteViewModel.Status.CONNECTING)
            }

            override fun onConnectionDisconnected() {
                onDeviceDisconnect()
            }

            override fun onDeviceReady() {
                Logger.info("[連線狀態]:裝置準備完成")
                remoteViewModel.setStatus(RemoteViewModel.Status.CONNECTED)
                startConnectionChecker()
            }
        }
        EltadorDevice.get()?.addConnectionListener(connectionListener)
        EltadorDevice.get()?.deviceDataListener = this
        EltadorDevice.get()?.addOnEventCallback(eventCallback)

        EltadorDevice.get()?.bindService()
        EltadorDevice.get()?.connect()
        if (scanner.mScanning) {
            this.stopScan()
        }

    }

    /**
     * Both the outer check and the delayed check are needed. Several 3F heartbeats within 300 ms
     * each pass the outer check and queue a block, but only the first block to run sets the flag
     * and sends. Example: heartbeats at 0 and 100 ms queue blocks for 300 and 400 ms; the 300 ms
     * block sends and the 400 ms block returns.
     */
    @Synchronized
    fun scheduleModelRequest() {
        if (modelRequestPending) {
            return
        }

        //允許連續heartbeat 不允許重複model number
        mainHandler.postDelayed({
            if (modelRequestPending) {
                return@postDelayed
            }
            modelRequestPending = true
            // introName of the model from the arguments selects the command set, and the !!
            // assumes that set defines requestModelNumber. Retry true allows one resend if this
            // send fails.
            val remotePrefix = args.deviceName.introName
            sendProtocol(EltadorCommand.currentModel(remotePrefix).requestModelNumber!!, true)
        }, 300L)
    }

    /**
     * Raw data is ignored; this fragment acts only on the parsed events in eventCallback.
     */
    override fun onDataReceive(data: String?) {

    }

    /**
     * Both heartbeats and name replies can call this, so navigating lets only the first call
     * navigate. Without a device address nothing happens and the flag stays false, so a later call
     * can still try. The rename screen receives the model and the MAC address.
     */
    @Synchronized
    private fun navigateToRenameDevice(device: EltadorDevice.DeviceName) {
        if (navigating) {
            return
        }

        val macAddress = EltadorDevice.get()?.getDevice()?.address
        if (macAddress != null && macAddress.isNotEmpty()) {
            navigating = true
            Logger.debug("actionPairedDeviceFragmentToRenameDeviceFragment")
            val directions = PairedDeviceFragmentDirections.actionPairedDeviceFragmentToRenameDeviceFragment(device, macAddress)
            findNavController().navigate(directions)
        }
    }

    /**
     * Set once per fragment instance and never reset here.
     */
    private var navigating = false

    /**
     * Its button stops any scan and, while the fragment is still added, pops back to
     * deviceListFragment, which stays on the stack because inclusive is false.
     */
    private fun showTimeoutDialog() {
        timeoutDialog = DialogHelper.showDialog(requireContext(), "A000A06", false,
            { _, _ ->
                Logger.debug("Click timeout positive button $timeoutDialog")
                if (scanner.mScanning) {
                    stopScan()
                }
                if (this.isAdded) {
                    this.findNavController().popBackStack(R.id.deviceListFragment, false)
                }
            }, null, null)
    }

    /**
     * Changes to deviceList drive connection. The local device list gets an empty handler;
     * observing it keeps that LiveData active, so its value can be filled for handleDeviceChanged
     * to read.
     */
    override fun observeViewModel() {
        LiveDataObserver.observe(this, remoteViewModel.deviceList) {
            handleDeviceChanged(it)
        }
        LiveDataObserver.observe(this, deviceViewModel.getDevices(), ::handleLocalDeviceList)
    }

    private fun handleLocalDeviceList(list: List<LocalDevice>) {}

    /**
     * A local list that is still null counts as no match, so any scanned device qualifies.
     * Example: scanned [A, B] with A saved connects B; if both are saved, nothing connects and the
     * timeout dialog can still fire.
     */
    private fun handleDeviceChanged(list: List<BluetoothDevice>) {
        if (list.isNotEmpty()) {
            // The first device in the list that is not a saved device is connected.
            // find new device
            val newDevice = list.find { found -> deviceViewModel.getDevices().value?.none { it.macAddress == found.address } ?: true }
            if (newDevice != null) {
                this.connectDevice(newDevice)
            }
        }
    }

    /**
     * Clearing the name lets the 0F heartbeat branch treat the device as unnamed. Next acts only
     * when the fragment is neither scanning nor holding a device instance. If permission is marked
     * permanently denied, it shows a notice; otherwise it shows a prompt whose positive button
     * runs resumeDeviceOrStartScan.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        remoteViewModel.setCurrentDeviceName("")
        this.setupBluetooth()
        binding.btnNext.setOnClickListener {
            if(!scanner.mScanning && EltadorDevice.get() == null) {
                Logger.debug("Show Alert")
                if (remoteViewModel.permissionDenyEver.value == true) {
                    try {
                        pairDialog?.let {
                            if(it.isShowing) {
                                it.dismiss()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
                    builder.setMessage(LocalizeManager.localize("A001A03"))
                    builder.setPositiveButton(LocalizeManager.localize("A100T08")
                    ) { _, _ ->
                        //ignore
                    }

                    pairDialog = builder.setOnDismissListener {
                        pairDialog = null
                    }.show()
                } else {
                    val builder = AlertDialog.Builder(requireContext())
                            .setTitle(LocalizeManager.localize("A100T04"))
                            .setMessage(LocalizeManager.localize("A100T06"))
                            .setPositiveButton(LocalizeManager.localize("A100T08")
                            ) { _, _ ->
                                this.resumeDeviceOrStartScan()
                            }

                    alertDialog = builder.setOnDismissListener {
                        alertDialog = null
                    }.show()
                }
            }
        }
    }

    /**
     * Each send requests both location permissions again. The grant result goes to
     * CommandSendConsumer, and request errors only reach the log. Retry true allows one delayed
     * resend after a failed send.
     */
    fun sendProtocol(protocol: String, retry: Boolean) {
        rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION
            , Manifest.permission.ACCESS_FINE_LOCATION)
            .subscribe(CommandSendConsumer(this, protocol, retry), LogErrorConsumer)
    }

    /**
     * Stops the heartbeat checker, the timeout message, scanning and the Bluetooth receiver, and
     * detaches every listener connectDevice attached. It then disconnects and destroys the device
     * singleton. The receiver is unregistered only if setupBluetooth got far enough to register
     * it.
     */
    override fun onDestroy() {
        if (EltadorDevice.get() != null) {
            this.stopConnectionChecker()
        }
        super.onDestroy()
        Logger.debug("onDestroy")
        timeoutHandler.removeMessages(1)
        if (::scanner.isInitialized && scanner.mScanning) {
            stopScan()
        }
        if (bluetoothStateReceiver != null) {
            requireContext().unregisterReceiver(bluetoothStateReceiver)
        }
        EltadorDevice.get()?.removeConnectionListener(connectionListener)
        EltadorDevice.get()?.deviceDataListener = null
        EltadorDevice.get()?.unregisterOnEventCallback(eventCallback)
        EltadorDevice.clear()
        EltadorDevice.get()?.disconnect()
        EltadorDevice.destroyInstance()
    }

    /**
     * Unlike onScanResult, this adds every device without a name filter.
     */
    override fun onLeScanCallback(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
        remoteViewModel.addDevice(device)
    }

    /**
     * Clears the permanent-denial mark once both location permissions are granted, such as after
     * the user grants them in system settings.
     */
    override fun onResume() {
        super.onResume()
        if(rxPermissions.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if(rxPermissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                remoteViewModel.resetPermissionDenyEver()
            }
        }
    }

    /**
     * A failed scan is left to the 7000 ms timeout, which then shows its dialog.
     */
    override fun onScanFailed(errorCode: Int) {
        // ignore
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        result?.let {
            // Only devices advertising the exact name ELTADOR are listed, and only while no device
            // instance exists.
            if (it.device.name == "ELTADOR" && EltadorDevice.get() == null) {
                Logger.debug("HOBOT裝置掃描 name：" + it.device.name + ", address: " + it.device.address + ", bondState: " + it.device.bondState + ", type: " + it.device.type)
                // The list change reaches handleDeviceChanged through the observer, which may
                // connect this device.
                remoteViewModel.addDevice(it.device)
            }
        }
    }
}
