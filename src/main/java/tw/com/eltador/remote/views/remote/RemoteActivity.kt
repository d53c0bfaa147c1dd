/*
 * Drives one remote-control session. onCreate reads the saved device, wires each pad button to its
 * model's command, observes the connection status and connects. It then starts a once-a-second
 * heartbeat watchdog on the main handler. EltadorDevice reports progress through the listener
 * methods, which set the status to CONNECTING, CONNECTED or DISCONNECTED on the UI thread, and
 * readiness triggers the model request. Each send waits for a location-permission request, and the
 * companion's accessors expose private state to code that holds only the activity.
 */
package tw.com.eltador.remote.views.remote

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.lifecycle.ViewModelLazy
import com.eltador.remote.cloudlang.LocalizeManager
import com.tbruyelle.rxpermissions2.RxPermissions
import dagger.hilt.android.AndroidEntryPoint
import tw.com.eltador.remote.EltadorManualActivity
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.R
import tw.com.eltador.remote.SettingsActivity
import tw.com.eltador.remote.core.EltadorCommand
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.core.ResultParser
import tw.com.eltador.remote.data.dto.LocalDevice
import tw.com.eltador.remote.data.remote.dto.AppInfo
import tw.com.eltador.remote.sender.CommandSender
import tw.com.eltador.remote.views.options.SettingsViewModel
import ui.dialog.AlertPopup

/**
 * The remote control of one saved robot (extra "device", and "appInfo" for an ELTADOR-2S): connects
 * to it, watches its heartbeats, asks its model and firmware version, enables the controls while it
 * is connected and sends each button's command; the robot's answers come back through [EventCallback].
 */
@AndroidEntryPoint
class RemoteActivity : Hilt_RemoteActivity(), EltadorDevice.ConnectionListener {

    /**
     * Both view models are created on first access through ViewModelLazy, with store and factory
     * producers bound to this activity.
     */
    private val viewModel: RemoteViewModel by ViewModelLazy(
        RemoteViewModel::class, ViewModelStoreProvider(this), ViewModelFactoryProvider(this)
    )
    private val settingsViewModel: SettingsViewModel by ViewModelLazy(
        SettingsViewModel::class, ViewModelStoreProvider(this), ViewModelFactoryProvider(this)
    )
    /**
     * Lazy, so RxPermissions is built on first request rather than while the activity is being
     * constructed.
     */
    private val rxPermissions by lazy { RxPermissions(this) }
    /**
     * The heartbeat watchdog runs on this main-looper handler, and onDestroy clears everything
     * posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single instance, so onDestroy unregisters the same callback that connect registered.
     */
    private val eventCallback = EventCallback(this)

    private lateinit var localDevice: LocalDevice
    private var appInfo: AppInfo? = null
    /**
     * Stays UNKNOW until onCreate maps the saved model name. The model picks the button commands
     * and which optional buttons stay visible.
     */
    private var deviceModel = EltadorDevice.DeviceName.UNKNOW
    /**
     * requestDeviceInfo does nothing while this is true, so only one model request is outstanding
     * at a time.
     */
    private var waitingDeviceName = false
    private var sessionStartTime = 0L
    /**
     * Wall-clock time of the last message from the robot. Zero means there is nothing to watch,
     * and the watchdog skips its check.
     */
    private var lastMessageTime = 0L
    private var scanDisposable: AlertPopup? = null
    private var connectDisposable: AlertPopup? = null
    private var bluetoothOffDialog: AlertDialog? = null
    private var deviceHelper: CommandSender? = null

    /** The robot's update mode as the view model holds it. */
    val isUpdateMode: Boolean get() = viewModel.isUpdateMode

    /** Once a second: no heartbeat for [HEARTBEAT_TIMEOUT] ms means the link is lost. */
    private val heartbeatWatchdog = object : Runnable {
        override fun run() {
            // Example: with the last message at 10 000 and now at 15 000, the gap of 5 000 reaches
            // the timeout and the link is declared lost. Resetting to 0 afterwards makes each loss
            // report only once.
            if (lastMessageTime != 0L && isHeartbeatLost(lastMessageTime, System.currentTimeMillis())) {
                Logger.info("heartbeat lost")
                viewModel.setStatus(RemoteViewModel.Status.DISCONNECTED)
                lastMessageTime = 0L
            }
            // The runnable reposts itself on every run, so the check repeats until onDestroy
            // removes all callbacks.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The device extra is required: without it, !! throws and the activity fails to start.
        localDevice = intent.getParcelableExtra("device")!!
        appInfo = intent.getParcelableExtra("appInfo")
        deviceModel = EltadorDevice.DeviceName.valueOfByName(localDevice.model)
        settingsViewModel.updateLocalDevice(localDevice)
        // Clears the model name, because requestDeviceInfo skips once a name is held, so the robot
        // is asked again in this session.
        viewModel.setCurrentDeviceName("")
        setupControls()
        // On each status change, update mode is reported as off with no data, and the Bluetooth
        // prompt shows if Bluetooth is off.
        viewModel.status.observe(this) {
            eventCallback.onUpdateModeReceived(isUpdateMode = false, supportCommand = false, data = null)
            showBluetoothOffDialogOf(this)
        }
        connect()
        // The watchdog idles until a first message sets lastMessageTime.
        handler.postDelayed(heartbeatWatchdog, 1000)
    }

    override fun onDestroy() {
        // Passing null removes the watchdog and every other pending post on this handler.
        handler.removeCallbacksAndMessages(null)
        // Detaches this activity's listener and callback, so the device stops calling into a
        // destroyed activity. Nothing happens when get returns null.
        EltadorDevice.get()?.let { device ->
            device.unregisterOnEventCallback(eventCallback)
            device.removeConnectionListener(this)
        }
        super.onDestroy()
    }

    private fun connect() {
        val bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(localDevice.macAddress)
        // The status is set before the device is created, so the UI shows progress while the
        // service binds and connects.
        viewModel.setStatus(RemoteViewModel.Status.CONNECTING)
        EltadorDevice.create(applicationContext, bluetoothDevice).apply {
            addConnectionListener(this@RemoteActivity)
            addOnEventCallback(eventCallback)
            // Registered as an observer of this activity's lifecycle, so the device receives its
            // lifecycle events.
            lifecycle.addObserver(this)
            bindService()
            connect()
        }
    }

    private fun setupControls() {
        // The command set for this model. A button whose command is null does nothing when tapped.
        val model = EltadorCommand.currentModel(deviceModel)
        val buttons = mapOf(
            R.id.btnOk to model.ok, R.id.btnLeft to model.left, R.id.btnTop to model.top,
            R.id.btnRight to model.right, R.id.btnBottom to model.bottom, R.id.btnStop to model.stop,
            R.id.btnWater to model.water, R.id.btn2x to model.twice, R.id.btnAutoRight to model.autoRight,
            R.id.btnAutoLeft to model.autoLeft, R.id.btnAutoTop to model.autoUp, R.id.btnSpray to model.spray,
        )
        for ((id, command) in buttons) {
            findViewById<View>(id)!!.setOnClickListener { command?.let(::sendThrottled) }
        }
        // INVISIBLE rather than GONE keeps the hidden buttons' space, so the pad layout stays in
        // place.
        if (!deviceModel.isSupportWater) findViewById<View>(R.id.btnWater)!!.visibility = View.INVISIBLE
        if (!deviceModel.isSupportSpray) findViewById<View>(R.id.btnSpray)!!.visibility = View.INVISIBLE
        findViewById<View>(R.id.btnSetup)!!.setOnClickListener { openSettingsOf(false) }
        findViewById<View>(R.id.btnTopLeft)!!.setOnClickListener { finish() }
        findViewById<View>(R.id.btnTopRight)!!.setOnClickListener {
            startActivity(Intent(this, EltadorManualActivity::class.java).putExtra("currentDeviceName", deviceModel))
        }
    }

    /** Sends a protocol frame once the location permissions that BLE needs are granted. */
    fun sendProtocol(protocol: String, retry: Boolean = false) {
        // Location is requested before every send. The frame and retry flag go to
        // SendOrderConsumer, which receives the permission result, and errors go to
        // LogErrorConsumer.
        rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            .subscribe(SendOrderConsumer(this, protocol, retry), LogErrorConsumer)
    }

    /** A button's command: dropped when it follows the previous one within 800 ms. */
    private fun sendThrottled(command: String) {
        rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            .subscribe(ThrottledSendConsumer(this, command, false), LogErrorConsumer)
    }

    /** Asks the robot's model (and so its firmware version) until it has answered in this session. */
    fun requestDeviceInfo() {
        // Returns when a request is pending or a model name has already come back. Models without
        // a requestModelNumber command are never asked.
        if (waitingDeviceName || !viewModel.currentDeviceName.value.isNullOrEmpty()) return
        EltadorCommand.currentModel(deviceModel).requestModelNumber?.let { sendProtocol(it, true) }
    }

    fun handleResult(result: ResultParser.Result) {
        Logger.info("robot warning ${result.fetchRawData()}")
        // Every result, not only warnings, refreshes this time and so keeps the watchdog from
        // declaring the link lost.
        lastMessageTime = System.currentTimeMillis()
    }

    /** Offers the firmware that the server's app info names when the robot runs another one. */
    fun checkFirmwareUpdateOf() {
        // Without app info, or without a firmware version in it, nothing is offered.
        val latest = appInfo?.fWVersion ?: return
        val current = viewModel.firmwareVersion.value.orEmpty()
        // Skips when the robot's version is unknown, the server's is not newer, or the alert was
        // already shown. For example, 1.10 against 1.9 compares 10 with 9 and is offered.
        if (current.isEmpty() || compareVersions(latest, current) <= 0 || viewModel.isFwUpdateAlerted) return
        // The settings view model has the final say on whether this robot needs the update.
        if (!settingsViewModel.checkUpdateRequired(localDevice.macAddress, current, 3, true)) return
        // Marked before showing, so later status or version changes cannot stack a second alert.
        viewModel.setFwUpdateAlerted(true)
        AlertDialog.Builder(this)
            .setMessage(LocalizeManager.getString("A301A02"))
            .setPositiveButton(LocalizeManager.getString("A100T08")) { _, _ -> openSettingsOf(false) }
            .setNegativeButton(LocalizeManager.getString("A100T09"), NoOpClickListener)
            .show()
    }

    /** Compares dotted versions part by part, numerically where both parts are numbers. */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.')
        val y = b.split('.')
        for (i in 0 until maxOf(x.size, y.size)) {
            val p = x.getOrElse(i) { "" }
            val q = y.getOrElse(i) { "" }
            val pi = p.toIntOrNull()
            val qi = q.toIntOrNull()
            // When both parts are numbers they compare numerically; otherwise they compare as
            // text. For example, 1.2 against 1.2.0 compares "" with "0" as text, which is
            // negative, so 1.2 is older.
            val d = if (pi != null && qi != null) pi.compareTo(qi) else p.compareTo(q)
            if (d != 0) return d
        }
        return 0
    }

    /**
     * Passes the saved device, the force flag and the current update mode to the settings screen.
     */
    fun openSettingsOf(forceUpdate: Boolean) {
        startActivity(Intent(this, SettingsActivity::class.java).apply {
            putExtra("localDevice", localDevice)
            putExtra("forceUpdate", forceUpdate)
            putExtra("isUpdateMode", isUpdateMode)
        })
    }

    fun showNotificationOf(title: String, text: String, raw: String) {
        val manager = getSystemService(NotificationManager::class.java)
        // Channels exist only from Android O. Creating one again with the same id does not add a
        // duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "ELTADOR", NotificationManager.IMPORTANCE_HIGH))
        }
        // A tap reopens this activity, and SINGLE_TOP reuses it when it is already on top.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, RemoteActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_robot_square)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The id is the raw text's hash, so the same raw message replaces its earlier notification
        // instead of adding another.
        manager.notify(raw.hashCode(), notification)
    }

    fun getViewModelOf(): RemoteViewModel = viewModel

    fun getDeviceModelOf(): EltadorDevice.DeviceName = deviceModel

    fun getLastMessageTime(): Long = lastMessageTime

    fun setLastMessageTime(timestamp: Long) {
        lastMessageTime = timestamp
    }

    fun setWaitingDeviceName(waitingDeviceName: Boolean) {
        this.waitingDeviceName = waitingDeviceName
    }

    fun getScanDisposable(): AlertPopup? = scanDisposable

    fun setScanDisposable(scanDisposable: AlertPopup?) {
        this.scanDisposable = scanDisposable
    }

    fun getConnectDisposable(): AlertPopup? = connectDisposable

    fun setConnectDisposable(connectDisposable: AlertPopup?) {
        this.connectDisposable = connectDisposable
    }

    override fun onConnectSuccess() {
        // The link is up but not ready, so the status stays CONNECTING until onDeviceReady. Each
        // callback hops to the UI thread before touching the view model.
        runOnUiThread { viewModel.setStatus(RemoteViewModel.Status.CONNECTING) }
    }

    override fun onDeviceReady() {
        runOnUiThread {
            // Only once the device is ready is the status CONNECTED and the robot asked for its
            // model.
            viewModel.setStatus(RemoteViewModel.Status.CONNECTED)
            requestDeviceInfo()
        }
    }

    override fun onConnectFailed() {
        runOnUiThread { viewModel.setStatus(RemoteViewModel.Status.DISCONNECTED) }
    }

    override fun onConnectionDisconnected() {
        runOnUiThread { viewModel.setStatus(RemoteViewModel.Status.DISCONNECTED) }
    }

    companion object {
        private const val CHANNEL = "eltador_remote"
        const val HEARTBEAT_TIMEOUT = 5000L

        /** True once [now] is [HEARTBEAT_TIMEOUT] ms or more past the last message. */
        fun isHeartbeatLost(lastMessageTime: Long, now: Long) = now - lastMessageTime >= HEARTBEAT_TIMEOUT

        /**
         * These accessors give code that holds only the activity access to its private fields.
         */
        fun getViewModelOf(activity: RemoteActivity) = activity.viewModel

        fun getSettingsViewModelOf(activity: RemoteActivity) = activity.settingsViewModel

        fun getDeviceModelOf(activity: RemoteActivity) = activity.deviceModel

        fun setLastMessageTime(activity: RemoteActivity, timestamp: Long) = activity.setLastMessageTime(timestamp)

        fun resetWaitingDeviceNameOf(activity: RemoteActivity) {
            activity.waitingDeviceName = false
        }

        fun setWaitingDeviceName(activity: RemoteActivity, waiting: Boolean) {
            activity.waitingDeviceName = waiting
        }

        fun getDeviceHelper(activity: RemoteActivity) = activity.deviceHelper

        fun getHandlerOf(activity: RemoteActivity) = activity.handler

        fun getSessionStartTime(activity: RemoteActivity) = activity.sessionStartTime

        fun setSessionStartTime(activity: RemoteActivity, time: Long) {
            activity.sessionStartTime = time
        }

        /** With Bluetooth off, asks to turn it and the robot on. */
        fun showBluetoothOffDialogOf(activity: RemoteActivity) {
            // Returns when Bluetooth is on or there is no adapter, since null is not false. Also
            // returns when the prompt is already showing, so repeated status changes do not stack
            // dialogs.
            if (BluetoothAdapter.getDefaultAdapter()?.isEnabled != false || activity.bluetoothOffDialog?.isShowing == true) return
            activity.bluetoothOffDialog = AlertDialog.Builder(activity)
                .setTitle(LocalizeManager.getString("A100T04"))
                .setMessage(LocalizeManager.getString("A100T06"))
                .setPositiveButton(LocalizeManager.getString("A100T08"), DismissListener)
                .show()
        }
    }
}
