/*
 * Drives a device settings screen that shows model, firmware version, name and language rows,
 * sends volume, reset, rename and motor commands to the current EltadorDevice, and runs firmware
 * over-the-air updates. User actions and device event callbacks both feed one set of mutable flags
 * (otaStarted, waitingForOta, fwRequested, motorEnabled, motorStopping), and those flags decide
 * which device reply triggers the next step. An update runs in this order: download a per-model
 * info JSON, read its "Filename", reuse or download that package, then call sendFWFile while
 * progress callbacks update a dialog. A main-looper handler watches that progress and calls
 * abortOta when it stalls. All listeners registered in initView or on a device change are removed
 * in onDestroy.
 */
package tw.com.eltador.remote.views.options

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.eltador.remote.cloudlang.LocalizeManager
import com.eltador.remote.cloudlang.readContent
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener3
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.json.JSONObject
import tw.com.eltador.databinding.FragmentSettingsBinding
import tw.com.eltador.remote.Config
import tw.com.eltador.remote.R
import tw.com.eltador.remote.core.EltadorCommand
import tw.com.eltador.remote.core.EltadorDataProcessor
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.core.OtaHandler
import tw.com.eltador.remote.core.ResultParser
import tw.com.eltador.remote.data.Resource
import tw.com.eltador.remote.data.dto.LanguagePackage
import tw.com.eltador.remote.extensions.dpToPx
import tw.com.eltador.remote.extensions.hide
import tw.com.eltador.remote.extensions.observe
import tw.com.eltador.remote.extensions.show
import tw.com.eltador.remote.tools.HBAlertDialog
import tw.com.eltador.remote.views.adddevice.AddDeviceActivity
import tw.com.eltador.remote.views.adddevice.DeviceViewModel
import tw.com.eltador.remote.views.dialog.HBProgressDialog
import tw.com.eltador.remote.widget.Network
import java.io.File
import java.net.UnknownHostException

/**
 * 設定頁面
 */
@AndroidEntryPoint
class SettingsFragment : Hilt_SettingsFragment<FragmentSettingsBinding>(), OtaHandler.OnProgressChangeListener, EltadorDevice.OnEltadorDeviceChangedListener {

    // ---- ViewModels ----
    private val settingsViewModel: SettingsViewModel by activityViewModels()
    /**
     * Scoped to this fragment, unlike settingsViewModel, which is shared at activity scope; it is
     * used only to persist a renamed device.
     */
    private val deviceViewModel: DeviceViewModel by viewModels()

    // ---- 各列標題的語系鍵 ----
    private val rowTitleKeys = listOf(
        "A300T02", "A300T03", "A300T04", "A300T05",
        "A300T06", "A300T08", "A300T09"
    )

    // ---- OTA 狀態 ----
    private var fwRequested = false
    /**
     * True from the moment an update is requested until it finishes, fails or is aborted. The
     * progress callbacks, the dialog's dismiss listener and the disconnect handler all check it.
     */
    private var otaStarted = false
    /**
     * The timeout handler compares this with otaProgress on each tick. Equal values mean no bytes
     * moved since the last check.
     */
    private var lastOtaProgress: Long = 0  // 上一次逾時檢查時的 OTA 進度
    /**
     * Set to the latest `now` value from onProgressChanged and reset to 0 whenever doStartOTAFW
     * begins a transfer.
     */
    private var otaProgress: Long = 0        // 當前 OTA 進度
    /**
     * While true, the timeout handler does not abort and checks every 20 s instead of every 10 s,
     * so a slow info download is not treated as a stalled update.
     */
    private var fwInfoLoading = false         // FW 資訊下載中

    // ---- Dialog/Progress/Listener ----
    var progressDialog: HBProgressDialog? = null
    /**
     * Kept so that opening the rename dialog again first dismisses any earlier instance.
     */
    private var renameDialog: AlertDialog? = null
    /**
     * Only the most recently registered listener is kept, and it is the one onDestroy removes from
     * the current device.
     */
    private var connectionListener: EltadorDevice.ConnectionListener? = null

    // ---- 馬達狀態 ----
    private var motorEnabled = false
    /**
     * Set after a successful motor-disable reply. While true, another tap on row9 does not send a
     * second disable command.
     */
    private var motorStopping = false

    // ---- FW 資訊等待旗標 ----
    private var fwInfoPending = false

    // ---- OTA 等待旗標 ----
    var waitingForOta = false

    /**
     * Wires the views, asks the device for volume and language data, and registers this fragment
     * for device events. It starts an update straight away when the stored version begins with "B"
     * or when a forced update is flagged.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        // 載入中遮罩攔截點擊
        binding.loading.setOnClickListener { }

        // 設定標題列
        binding.toolbar.setNavigationOnClickListener {
            // Closing the activity rather than popping the back stack leaves the whole settings
            // flow at once.
            requireActivity().finish()
        }

        Config.logDebug("CurrentDeivceName = ${settingsViewModel.currentDeviceName.name}, localDevice: ${settingsViewModel.currentLocalDevice}")

        // 設定各功能分類列的標籤
        setupRowLabels()

        // 設定初始資料
        refreshRows()

        // 向機器人請求音量等資訊
        sendVolumeRequest()

        // 設定點擊事件
        setupOnClickListeners()

        // 音量滑桿
        binding.seekBar.progress = settingsViewModel.volume
        // A volume command is sent only when the drag ends, so one drag sends one command instead
        // of one per step.
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            private var touching = false

            // Left empty on purpose, because sending on every progress step would flood the
            // device.
            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {

            }

            // `touching` is only written here and in onStopTrackingTouch and is read only in the
            // debug log.
            override fun onStartTrackingTouch(p0: SeekBar?) {
                touching = true
            }

            // Builds one combined command from the final slider value and the language currently
            // on the device. For example, releasing at 7 with deviceLanguage 2 sends
            // setupVolumeAndCurrentLanguage(7, 2).
            override fun onStopTrackingTouch(p0: SeekBar?) {
                touching = false
                p0?.let {
                    val progress = it.progress
                    // The command builder is picked from lastFwVersion. When the builder returns
                    // null for this model, nothing is sent.
                    val command = EltadorCommand.currentModel(settingsViewModel.lastFwVersion)
                        .setupVolumeAndCurrentLanguage(progress, settingsViewModel.deviceLanguage)

                    Config.logDebug("onProgressChanged progress= ${progress}, touching=$touching," +
                            "device=${settingsViewModel.lastFwVersion}, command=${command}")
                    command?.let {
                        Config.logDebug("send:${it}")
                        EltadorDevice.get()?.send(it)
                    }
                }
            }
        })

        // 註冊事件回調和監聽器
        EltadorDevice.get()?.addOnEventCallback(eventCallback)
        // These registrations must happen before downloadFwInfo below, so that progress and done
        // callbacks from the update reach this fragment.
        EltadorDevice.get()?.addOnProgressChangedListener(this)
        // The static device-changed listener lets onEltadorDeviceChanged re-attach the callbacks
        // when the singleton device is replaced.
        EltadorDevice.addOnEltadorDeviceChangedListener(this)

        // 檢查是否需要立即啟動 OTA
        if (settingsViewModel.fwVersion.startsWith("B")) {
            // The device already reports a "B" version. fwRequested is set to true so that
            // onHeartbeatReceived does not request the model number again in the waitingForOta
            // path.
            otaStarted = true
            fwRequested = true
            // 直接進入 OTA 流程
            downloadFwInfo()
        } else if (settingsViewModel.isForceUpdate) {
            // A forced update starts the same download flow, but fwRequested is left false so a
            // heartbeat can still trigger one model-number request.
            otaStarted = true
            // Together with otaStarted = true, this state lets showProgress create the dialog once
            // the info download starts.
            fwRequested = false
            downloadFwInfo()
        }

        // The remote language list is loaded after the device requests have gone out. refreshRows
        // only resolves a language name once languagePackages holds the entry at deviceLanguage -
        // 1.
        settingsViewModel.loadRemoteLanguagePacks()

        // Registered for the device present now. A later device replacement registers again
        // through onEltadorDeviceChanged.
        registerConnectionListener(EltadorDevice.get())
    }

    /**
     * Only firmware info is observed here. Language and volume data arrive through eventCallback
     * instead.
     */
    override fun observeViewModel() {
        // Each emission goes to handleFwInfo, which acts only on a Success that follows a Loading.
        observe(settingsViewModel.fwInfo, ::handleFwInfo)
    }

    /**
     * 設定各項的標籤名稱
     */
    private fun setupRowLabels() {
        // 非 ELTADOR2S 隱藏的項目
        if (settingsViewModel.currentDeviceName != EltadorDevice.DeviceName.ELTADOR2S) {
            // Firmware update, factory reset and the audio section apply only to ELTADOR2S, so
            // they are hidden for every other model.
            binding.row3.layoutRow.hide()
            binding.row5.layoutRow.hide()
            binding.layoutSettingAudio.hide()
            binding.tvCategoryAudio.hide()
        }
        // 僅 ELTADOR2S、ELTADOR388、ELTADOR368 顯示韌體版本
        if (settingsViewModel.currentDeviceName != EltadorDevice.DeviceName.ELTADOR2S &&
            settingsViewModel.currentDeviceName != EltadorDevice.DeviceName.ELTADOR388 &&
            settingsViewModel.currentDeviceName != EltadorDevice.DeviceName.ELTADOR368
        ) {
            // The firmware version row appears only for the three listed models. show() is called
            // explicitly for them in case the row was hidden earlier.
            binding.row2.layoutRow.hide()
        } else binding.row2.layoutRow.show()

        // Fallback labels are set first, so that each row still has text if displayString cannot
        // resolve its key.
        binding.row1.tvTitle.defaultText = "波妞型號"
        binding.row2.tvTitle.defaultText = "韌體版本"
        binding.row3.tvTitle.defaultText = "更新韌體"
        binding.row4.tvTitle.defaultText = "重新命名"
        binding.row5.tvTitle.defaultText = "恢復出廠值"
        binding.row8.tvTitle.defaultText = "波妞語言"
        binding.row9.tvTitle.defaultText = "創意語音"

        // Indexes 0 to 6 of rowTitleKeys map to rows 1, 2, 3, 4, 5, 8 and 9 in that order.
        // Reordering the list relabels the rows.
        binding.row1.tvTitle.displayString(rowTitleKeys[0])
        binding.row2.tvTitle.displayString(rowTitleKeys[1])
        binding.row3.tvTitle.displayString(rowTitleKeys[2])
        binding.row4.tvTitle.displayString(rowTitleKeys[3])
        binding.row5.tvTitle.displayString(rowTitleKeys[4])
        binding.row8.tvTitle.displayString(rowTitleKeys[5])
        binding.row9.tvTitle.displayString(rowTitleKeys[6])
    }

    /**
     * 設定點擊事件
     */
    private fun setupOnClickListeners() {
        // 韌體更新
        binding.row3.layoutRow.setOnClickListener {
            // Update actions need update mode. Without it, the click opens updateModeDialog
            // instead.
            if (settingsViewModel.isUpdateMode) {
                // If firmware info is already cached, the version is compared at once without
                // another network request.
                val fwInfo = settingsViewModel.fwInfo.value?.data
                if (fwInfo != null) {
                    val remoteFwVersion = fwInfo.optString("Version")
                    checkFwUpdateNeeded(remoteFwVersion)
                } else {
                    // With no cached info, the code checks connectivity first and only then asks
                    // the view model to load the info.
                    lifecycleScope.launch(Dispatchers.Main) {
                        // Each emitted value is handled: true starts loadFwInfo, and false shows
                        // the no-connection alert, which stays open until the user acts.
                        Network.internetConnectionAvailable(1000L).flowOn(Dispatchers.Default).collect {
                            if (it) {
                                settingsViewModel.loadFwInfo()
                            } else {
                                HBAlertDialog.showAlert(
                                    context = requireContext(),
                                    messageKey = "A301A08",
                                    autoDismissOnAction = false,
                                    positiveAction = { _, _ -> }
                                )
                            }
                        }
                    }
                }
            } else {
                // Both row3 and row9 send the user through updateModeDialog when update mode is
                // off.
                findNavController().navigate(R.id.updateModeDialog)
            }
        }

        // 重新命名
        binding.row4.layoutRow.setOnClickListener {
            // A rename does not go to the device. It changes only the stored displayName of the
            // local device record.
            showDeviceNameDialog()
        }

        // 恢復出廠值
        binding.row5.layoutRow.setOnClickListener {
            // The reset command is sent only after this confirmation. onResetDeviceResult then
            // asks for volume data again to refresh the screen.
            val builder = AlertDialog.Builder(requireContext())
            builder.setMessage(LocalizeManager.getString("A300T12"))
            builder.setPositiveButton(LocalizeManager.getString("A100T08")) { _, _ ->
                EltadorDevice.get()?.send(
                    EltadorCommand.currentModel(settingsViewModel.lastFwVersion).reset
                )
            }
            builder.setNegativeButton(LocalizeManager.getString("A100T09"), null)
            builder.show()
        }

        // 波妞語言
        binding.row8.layoutRow.setOnClickListener {
            // Language selection happens on a separate screen. The row value is refreshed later
            // from onLanguageInfoReceived.
            findNavController().navigate(R.id.languagePackListFragment)
        }

        // 創意語音
        binding.row9.layoutRow.setOnClickListener {
            // Creative voice first disables the motor. The navigation to voiceListFragment happens
            // only in onMotorStatusResult after a successful disable reply.
            if (settingsViewModel.isUpdateMode) {
                // Once a disable has succeeded, motorStopping stays true until a successful enable
                // reply, so repeated taps send nothing.
                if (!motorStopping) {
                    sendMotorCommand(false)
                }
            } else {
                // This is the same redirect to updateModeDialog that row3 uses.
                findNavController().navigate(R.id.updateModeDialog)
            }
        }
    }

    /**
     * 顯示重新命名的輸入框
     */
    private fun showDeviceNameDialog() {
        // Dismissing and clearing any earlier dialog keeps only one rename dialog on screen at a
        // time.
        renameDialog?.let {
            it.dismiss()
            renameDialog = null
        }
        // Null is passed as the parent because the builder's setView attaches this layout to the
        // dialog.
        val view = layoutInflater.inflate(R.layout.layout_edit, null, false)
        val editText = view.findViewById<AppCompatEditText>(R.id.edit)
        editText.maxLines = 1
        editText.setSingleLine(true)
        editText.hint = LocalizeManager.getString("A300T11")
        editText.setText(settingsViewModel.currentLocalDevice?.displayName ?: "")
        // The watcher only shows a hint and never trims the text, so this code does not cap the
        // name length.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // The hint toast fires when an edit reaches position 17. Typing the 17th character
                // gives start=16 and after=1, and deleting it gives start=16 and count=1; both sum
                // to 17.
                Config.logDebug("doBeforeTextChanged $s, start=$start, count=$count, after=$after")
                // 長度達到 17 時提示
                if (count + start == 17 || start + after == 17) {
                    // The toast reuses the same localized key as the input hint.
                    Toast.makeText(requireContext(), LocalizeManager.getString("A300T11"), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })
        // The dialog is built with the inflated view, so the positive button can read editText
        // directly.
        val builder = AlertDialog.Builder(requireContext()).setView(view)
        // With no local device record, or with empty text, the positive button closes the dialog
        // and changes nothing.
        builder.setPositiveButton(LocalizeManager.getString("A100T08")) { _, _ ->
            val device = settingsViewModel.currentLocalDevice
            // currentLocalDevice is read again when the button is pressed rather than when the
            // dialog opened.
            if (device != null) {
                val text = editText.text
                // An empty name is rejected, but a name of only spaces is accepted.
                if (text != null && text.isNotEmpty()) {
                    // The displayName of the shared device object is changed in place and then
                    // handed to updateDevice for saving.
                    deviceViewModel.updateDevice(device.apply {
                        displayName = editText.text.toString()
                    })
                    // refreshRows reads currentLocalDevice again, so row4 shows the new name at
                    // once.
                    refreshRows()
                }
            }
        }
        // A null listener makes the negative button just dismiss the dialog.
        builder.setNegativeButton(LocalizeManager.getString("A100T09"), null)
        // show() returns the dialog instance, which is stored so a later call can dismiss it.
        renameDialog = builder.show()
    }

    /**
     * Rebuilds the row values from settingsViewModel. It is called at start, after a rename and
     * after every language-info reply.
     */
    private fun refreshRows() {
        binding.row1.tvValue.text = settingsViewModel.currentDeviceName.introName
        binding.row2.tvValue.text = settingsViewModel.fwVersion
        binding.row4.tvValue.text = settingsViewModel.currentLocalDevice?.displayName ?: ""
        // deviceLanguage is 1-based. For example, a value of 2 with three packages reads index 1.
        // A value of 0, or one above the list size, leaves row8 unchanged.
        if (settingsViewModel.deviceLanguage in 1..settingsViewModel.languagePackages.size) {
            val currentLanguage: LanguagePackage = settingsViewModel.languagePackages.get(settingsViewModel.deviceLanguage - 1)
            Config.logDebug("當前語言:$currentLanguage\n語言列表:${settingsViewModel.languagePackages}")
            // The display key is "A3-202" with the package's code and subCode appended.
            binding.row8.tvValue.text = LocalizeManager.getString("A3-202" + currentLanguage.code + currentLanguage.subCode)
        }
        // Row9 shows an icon instead of text, so its value view gets a drawable background and a
        // fixed 36 dp square size.
        binding.row9.tvValue.setBackgroundResource(R.drawable.icon_creative_voice_normal)
        // The changed layout params are assigned back to the view so that the new size takes
        // effect.
        binding.row9.tvValue.layoutParams.apply {
            this.width = dpToPx(36)
            this.height = dpToPx(36)
            binding.row9.tvValue.layoutParams = this
        }
    }

    /**
     * A two-step gate: Loading arms fwInfoPending, and only a Success that follows it runs the
     * version comparison. A Success with no Loading before it, or an Error, does nothing.
     */
    private fun handleFwInfo(info: Resource<JSONObject>?) {
        // A null value matches neither branch and is ignored.
        if (info is Resource.Loading) {
            fwInfoPending = true
        } else if (info is Resource.Success) {
            // Clearing the flag after the check means one load leads to at most one alert.
            if (fwInfoPending) {
                val data = info.data
                val remoteFwVersion = data?.optString("Version")
                checkFwUpdateNeeded(remoteFwVersion)
                fwInfoPending = false
            }
        }
    }

    /**
     * Used at start and after a reset. The reply arrives in onLanguageInfoReceived, which carries
     * volume, language and package list together.
     */
    private fun sendVolumeRequest() {
        // If the model has no volume request command, nothing is sent.
        EltadorCommand.currentModel(settingsViewModel.lastFwVersion).requestVolume?.let {
            EltadorDevice.get()?.send(it)
        }
    }

    /**
     * Shows the blocking overlay until onMotorStatusResult hides it. The overlay's empty click
     * listener in initView stops taps from reaching the rows meanwhile.
     */
    private fun sendMotorCommand(enable: Boolean) {
        binding.loading.show()
        val command = if (enable) {
            EltadorCommand.currentModel(settingsViewModel.lastFwVersion).requestMotorEnable
        } else {
            EltadorCommand.currentModel(settingsViewModel.lastFwVersion).requestMotorDisable
        }
        EltadorDevice.get()?.send(command)
    }

    /**
     * A stall watchdog on the main looper that uses message what=1. Each tick either aborts or
     * reschedules itself, so only one chain should run at a time.
     */
    private val timeoutHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Only what=1 is used. showProgress, the package download and onOtaDone all add or
            // remove that same message.
            if (msg.what == 1) {
                Config.logDebug("[SettingsFragment] checktimeou waittingForOta ${waitingForOta}")
                // 進度未變動且非準備中，視為逾時
                if (lastOtaProgress == otaProgress && !fwInfoLoading && !OtaHandler.preparing) {
                    abortOta()
                    return
                }
                // The current progress becomes the baseline for the next tick.
                lastOtaProgress = otaProgress
                // The next check comes in 20 s while the info file is still downloading, otherwise
                // in 10 s.
                sendEmptyMessageDelayed(1, if (fwInfoLoading) 20000L else 10000L)
            }
        }
    }

    /**
     * Ends an update after a failure. It stops OTA on the device, then tells the user, and only
     * after they confirm tears down the connection and returns to device setup.
     */
    private fun abortOta() {
        // otaStarted is cleared first, so that progress callbacks and the dismiss listener no
        // longer act on this update.
        otaStarted = false
        EltadorDevice.get()?.stopOTA()
        // requireContext throws when the fragment is no longer attached, so the alert is wrapped
        // and skipped in that case.
        try {
            HBAlertDialog.showAlert(requireContext(), "A301A06", autoDismissOnAction = false, positiveAction = { _, _ ->
                try {
                    // The dismiss listener is removed before dismissing, so stopOtaQuietly does
                    // not run again for an update that has already been stopped.
                    if (progressDialog != null && progressDialog?.isVisible == true) {
                        // Without this line, dismissing the dialog would call stopOTA a second
                        // time through the listener.
                        progressDialog?.setOnDismissListener(null)
                        progressDialog?.dismiss()
                        progressDialog = null
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                EltadorDevice.get()?.disconnect()
                EltadorDevice.get()?.destroy()
                EltadorDevice.clear()
                val intent = Intent(requireContext(), AddDeviceActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                findNavController().navigateUp()
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Receives parsed device replies. Each override updates the UI or the shared flags that step
     * the update and motor flows forward.
     */
    private val eventCallback = object : EltadorDataProcessor.SimpleOnEventCallback() {
        // After a reset, device volume and language may have changed, so they are requested again.
        override fun onResetDeviceResult(result: ResultParser.Result) {
            super.onResetDeviceResult(result)
            sendVolumeRequest()
        }

        // Updates the version row from every reply. An update step runs only when the version
        // starts with "B" while waitingForOta is set.
        override fun onFwVersionReceived(version: String, result: ResultParser.Result) {
            super.onFwVersionReceived(version, result)
            Config.logDebug("[SettingsFragment] onFwVersionReceived version=${version}, waittingForOta=${waitingForOta}")
            Config.logDebug("FWLOOP: 收到韌體資訊 ${version}")
            // Only the row text changes here. settingsViewModel.fwVersion is left as it was.
            binding.row2.tvValue.text = version
            // B 開頭表示裝置處於 Bootloader 模式
            if (version.startsWith("B")) {
                // waitingForOta becomes true only after the device reports it can be updated (see
                // onSendRequestResult).
                if (waitingForOta) {
                    // Sends OTA command 0 and then shows progress, which arms the 10-minute
                    // watchdog if it is not already pending.
                    EltadorDevice.get()?.sendOtaCommand(0)
                    Config.logDebug("FWLOOP: 再次發送請求指令")
                    Config.logDebug("確認為Bootloader, 開始OTA")
                    showProgress()
                }
            }
        }

        // A heartbeat is used as the moment to ask for the model number, which leads to
        // onFwVersionReceived.
        override fun onHeartbeatReceived(type: String, result: ResultParser.Result) {
            super.onHeartbeatReceived(type, result)
            // fwRequested limits this to one request per update attempt. It is reset when the
            // update ends, fails or is started again from showFwAlert.
            if (waitingForOta && !fwRequested) {
                fwRequested = true
                Config.logDebug("FWLOOP: 收到心跳, 並且正在等待ota, 發送請求韌體版本 ${settingsViewModel.lastFwVersion}")
                EltadorDevice.get()?.send(EltadorCommand.currentModel(settingsViewModel.lastFwVersion).requestModelNumber)
            }
            // When the stored version starts with "B" and no update is running, the model number
            // is requested on every heartbeat without any limit.
            if (!otaStarted && settingsViewModel.fwVersion.startsWith("B")) {
                EltadorDevice.get()?.send(EltadorCommand.currentModel(settingsViewModel.lastFwVersion).requestModelNumber)
            }
        }

        // Handles only the reply with command "D0000000". A payload of "01" means the device can
        // be updated.
        override fun onSendRequestResult(data: ResultParser.Result) {
            // Any other command is ignored here, and the parent's version of this method is not
            // called.
            if (data.fetchCmd() == "D0000000") {
                // The comparison is exact, so any payload other than "01", including an empty one,
                // counts as not updatable.
                val isUpdatable = data.fetchDataPayload() == "01"
                Config.logDebug("FWLOOP: 收到更新確認 $isUpdatable , 是否正在等待ota: $waitingForOta")
                // While already waiting, a negative reply cancels the attempt by clearing all
                // three flags. A positive reply changes nothing.
                if (waitingForOta) {
                    // An early return ensures neither alert below is shown while waitingForOta is
                    // set.
                    if (!isUpdatable) {
                        otaStarted = false
                        waitingForOta = false
                        fwRequested = false
                    }
                    return
                }
                // When not waiting, a negative reply asks the user to confirm. Confirming sends
                // OTA command 0 off the main thread.
                if (!isUpdatable) {
                    HBAlertDialog.showAlert(
                        context = requireContext(),
                        messageKey = "A301A03",
                        autoDismissOnAction = false,
                        positiveAction = { _, _ ->
                            lifecycleScope.launch(Dispatchers.IO) {
                                EltadorDevice.get()?.sendOtaCommand(0)
                            }
                        },
                        negativeAction = { _, _ -> }
                    )
                } else {
                    Config.logDebug("FWLOOP: 可以更新韌體, 等待")
                    // A positive reply arms waitingForOta, which the heartbeat and
                    // firmware-version handlers then act on.
                    waitingForOta = true
                }
                Config.logDebug("[SettingsFragment] onSendRequestResult waittingForOta=${waitingForOta}")
            }
        }

        // Handles the finish command "D0020100". Other results passed to this callback are ignored
        // after the parent's version runs.
        override fun onOtaDone(result: ResultParser.Result) {
            super.onOtaDone(result)
            // Only this exact command string finishes the update.
            if (result.fetchCmd() == "D0020100") {
                Config.logDebug("FWLOOP: OTA完成")
                // The dialog is set to 100 before the flags are cleared and the dialog is
                // dismissed.
                progressDialog?.setStep(100)
                // otaStarted is cleared before dismissProgressDialog, so the dialog's dismiss
                // listener skips stopOtaQuietly for an update that completed.
                otaStarted = false
                waitingForOta = false
                fwRequested = false
                timeoutHandler.removeMessages(1)
                // Later progress callbacks are no longer delivered to this fragment after
                // completion. onEltadorDeviceChanged adds the listener again for a new device.
                EltadorDevice.get()?.removeOnProgressChangedListener(this@SettingsFragment)
                // The watchdog was already cancelled above, so closing the dialog cannot be
                // followed by a timeout abort.
                dismissProgressDialog()
                HBAlertDialog.showMessageAlert(
                    context = requireContext(),
                    message = LocalizeManager.getString("A301A05") + "\n" + LocalizeManager.getString("A301A12"),
                    autoDismissOnAction = false,
                    positiveAction = { _, _ ->
                        lifecycleScope.launch(Dispatchers.IO) {
                            EltadorDevice.get()?.sendOtaCommand(0)
                        }
                    }
                )
            }
        }

        // One reply carries volume, the current language index and the package list. The list and
        // index are stored before refreshRows reads them.
        override fun onLanguageInfoReceived(volume: Int, currentLanguage: Int, languageCount: Int, list: List<LanguagePackage>, data: ResultParser.Result) {
            super.onLanguageInfoReceived(volume, currentLanguage, languageCount, list, data)
            // Updating the packages before setting deviceLanguage keeps the 1-based index check in
            // refreshRows valid against the new list.
            settingsViewModel.updateLanguagePackages(list)
            settingsViewModel.deviceLanguage = currentLanguage
            refreshRows()
            settingsViewModel.volume = volume
            binding.seekBar.progress = volume
            // motorEnabled is true after a disable made for creative voice. The next language
            // reply while the screen is visible sends the enable command.
            if (isVisible && motorEnabled) {
                sendMotorCommand(true)
            }
        }

        // Completes the motor steps started in sendMotorCommand. Every reply hides the loading
        // overlay first.
        override fun onMotorStatusResult(enable: Boolean, success: Boolean, result: ResultParser.Result) {
            super.onMotorStatusResult(enable, success, result)
            Config.logDebug("onMotorStatusResult enable:$enable , success:$success")
            binding.loading.hide()
            // A failed disable shows an alert and leaves both motor flags unchanged, so the user
            // can tap row9 again.
            if (!enable && !success) {
                HBAlertDialog.showAlert(requireContext(), "A301A03", positiveAction = null)
            } else if (!enable && success) {
                // After a successful disable, motorEnabled is set to true to mark that an enable
                // is owed once this screen is shown again.
                motorStopping = true
                motorEnabled = true
                findNavController().navigate(R.id.voiceListFragment)
            } else if (enable && success) {
                motorEnabled = false
                motorStopping = false
            }
        }
    }

    /**
     * Creates the progress dialog only when none exists and an update is running. The 10-minute
     * watchdog is armed either way, unless a check is already scheduled.
     */
    private fun showProgress() {
        Config.logDebug("showProgress")
        try {
            // When otaStarted is false, no dialog is created, but the watchdog below is still
            // armed.
            if (progressDialog == null && otaStarted) {
                progressDialog = HBProgressDialog().apply {
                    arguments = Bundle().apply {
                        putString("message", LocalizeManager.getString("A301A04"))
                        putBoolean("showButtons", false)
                    }
                    // If the dialog closes while an update is running, the update is stopped.
                    // Callers that end an update on purpose clear otaStarted or remove this
                    // listener first.
                    setOnDismissListener {
                        // The check runs when the dialog is dismissed, not when it is created, so
                        // it sees the latest otaStarted value.
                        if (otaStarted) {
                            stopOtaQuietly()
                            progressDialog = null
                        }
                    }
                }
                progressDialog?.show(childFragmentManager, "HBProgressDialog")
                // The baseline is reset so that the first watchdog tick compares against 0.
                lastOtaProgress = 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // hasMessages keeps repeated calls from onProgressChanged from starting a second watchdog
        // chain.
        if (!timeoutHandler.hasMessages(1)) {
            timeoutHandler.sendEmptyMessageDelayed(1, 600000)
        }
    }

    /**
     * Stops the update without any alert or disconnect, unlike abortOta.
     */
    private fun stopOtaQuietly() {
        otaStarted = false
        EltadorDevice.get()?.stopOTA()
    }

    /**
     * Compares versions by major, minor and patch after dropping the first character. An update is
     * offered only when the remote version is strictly higher.
     */
    private fun checkFwUpdateNeeded(remoteFwVersion: String?) {
        val currentFw = settingsViewModel.fwVersion
        // A null, blank or missing version on either side goes straight to the "no update" alert.
        if (remoteFwVersion != null && remoteFwVersion.isNotBlank() && currentFw.isNotEmpty()) {
            // 去掉第一個字元後依 "." 分段比較
            val currentFwSplited = currentFw.substring(1).split(".")
            // Both strings are expected to have at least three numeric parts after the first
            // character, for example a letter followed by 1.2.3.
            val remoteFwSplited = remoteFwVersion.substring(1).split(".")
            Config.logInfo("current FW: $currentFw, remote FW: $remoteFwVersion")
            // Example: current "?1.2.3" and remote "?1.3.0" give [1,2,3] and [1,3,0]. The majors
            // are equal and minor 2 is less than 3, so the update alert is shown.
            when {
                currentFwSplited[0].toInt() < remoteFwSplited[0].toInt() -> showFwAlert(true)
                currentFwSplited[0].toInt() == remoteFwSplited[0].toInt() &&
                        currentFwSplited[1].toInt() < remoteFwSplited[1].toInt() -> showFwAlert(true)
                currentFwSplited[0].toInt() == remoteFwSplited[0].toInt() &&
                        currentFwSplited[1].toInt() == remoteFwSplited[1].toInt() &&
                        currentFwSplited[2].toInt() < remoteFwSplited[2].toInt() -> showFwAlert(true)
                else -> showFwAlert(false)
            }
        } else {
            showFwAlert(false)
        }
    }

    /**
     * Shows one of two alerts. Only the update alert's positive action starts a download.
     */
    private fun showFwAlert(updatable: Boolean) {
        if (updatable) {
            HBAlertDialog.showAlert(
                context = requireContext(),
                messageKey = "A301A02",
                positiveAction = { _, _ ->
                    lifecycleScope.launch(Dispatchers.IO) {
                        Config.logDebug("start to ota fw")
                        fwRequested = false
                        waitingForOta = false
                        otaStarted = true
                        Config.logDebug("FWLOOP: 點擊更新, startOTA:$otaStarted, fwRequested:$fwRequested, waittingForOta: ${waitingForOta}")
                        downloadFwInfo()
                    }
                },
                negativeAction = { _, _ -> }
            )
        } else {
            HBAlertDialog.showAlert(requireContext(), "A301A01", positiveAction = { _, _ -> })
        }
    }

    /**
     * The dialog reference is cleared so showProgress can create a new one for the next update.
     */
    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Downloads the package named in the info file into filesDir, then starts the transfer.
     * Failures end the update in one of two ways.
     */
    private fun downloadFwPackage(filename: String) {
        val baseUrl = Config.BASE_URL
        val pattern = Config.PATH_FW
        val modelName = settingsViewModel.currentDeviceName.name
        // The URL is the base URL, then PATH_FW formatted with the model name, then "/" and the
        // filename.
        val url = baseUrl + String.format(pattern, modelName) + "/" + filename
        // The file is saved under filesDir, which is where downloadFwInfo looks for an existing
        // package.
        val builder = DownloadTask.Builder(url, requireContext().filesDir)
        builder.setFilename(filename)
        builder.setMinIntervalMillisCallbackProcess(30)
        // Pre-allocation is off here, while the info download turns it on.
        builder.setPreAllocateLength(false)
        builder.build().enqueue(object : DownloadListener3() {
            override fun started(task: DownloadTask) {
                Config.logDebug("開始下載FW包: " + task.url)
            }
            // A missing file after completion is treated as a failure.
            override fun completed(task: DownloadTask) {
                val targetFile = task.file
                if (targetFile != null && targetFile.exists()) {
                    // The watchdog restarts with a 60 s delay so the transfer gets a fresh window
                    // before the first stall check.
                    timeoutHandler.removeMessages(1)
                    timeoutHandler.sendEmptyMessageDelayed(1, 60000)
                    doStartOTAFW(targetFile)
                } else {
                    Config.logDebug("下載FW失敗 file not exist.")
                    abortOta()
                }
            }
            override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {}
            override fun canceled(task: DownloadTask) {}
            override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {}
            override fun retry(task: DownloadTask, cause: ResumeFailedCause) {}
            // An unknown-host error stops the update and shows the offline alert but keeps the
            // connection. Every other error runs the full abortOta teardown.
            override fun error(task: DownloadTask, e: Exception) {
                val baseUrl = Config.BASE_URL
                val pattern = Config.PATH_FW
                val formatted = String.format(pattern, settingsViewModel.currentDeviceName.name)
                Config.logDebug("下載FW失敗: ${baseUrl}${formatted}/${filename}")
                // Unlike abortOta, this path does not disconnect, destroy or clear the device.
                if (e is UnknownHostException) {
                    otaStarted = false
                    EltadorDevice.get()?.stopOTA()
                    HBAlertDialog.showAlert(requireContext(), "A301A08", autoDismissOnAction = false, positiveAction = { _, _ -> })
                } else {
                    abortOta()
                }
            }
            override fun warn(task: DownloadTask) {}
        })
    }

    /**
     * Starts an update by downloading the model's info file. The "Filename" field from that file
     * decides whether to reuse a saved package or download one.
     */
    private fun downloadFwInfo() {
        Config.logDebug("call downloadFWInfo")
        // Marks the info download as running, so the watchdog neither aborts nor uses its shorter
        // interval meanwhile.
        fwInfoLoading = true
        // The earlier info file is deleted first, so a failed or partial download cannot leave old
        // data to be read.
        File(requireContext().filesDir, "fw_ota_info.json").delete()
        val modelName = settingsViewModel.currentDeviceName.name
        val formatted = String.format(Config.PATH_FW, modelName)
        // The remote file name uses the lower-cased model name followed by "_ota_info.txt", but it
        // is saved locally as fw_ota_info.json.
        val modelFileName = settingsViewModel.currentDeviceName.name.toLowerCase()
        val url = Config.BASE_URL + formatted + "/" + modelFileName + "_ota_info.txt"
        val fileBuilder = DownloadTask.Builder(url, requireContext().filesDir)
        fileBuilder.setFilename("fw_ota_info.json")
        fileBuilder.setMinIntervalMillisCallbackProcess(30)
        // Pre-allocation is on for the info file, unlike the package download.
        fileBuilder.setPreAllocateLength(true)
        fileBuilder.build().enqueue(object : DownloadListener3() {
            // showProgress opens the dialog only if otaStarted is set, and it arms the 10-minute
            // watchdog.
            override fun started(task: DownloadTask) { showProgress() }
            // fwInfoLoading is cleared before any further step, so the watchdog checks normally
            // from here on.
            override fun completed(task: DownloadTask) {
                fwInfoLoading = false
                val targetFile = task.file
                // A missing or unreadable file becomes "{}", which gives an empty Filename and
                // leads to abortOta.
                val content = if (targetFile != null) targetFile.readContent() ?: "{}" else "{}"
                val json = JSONObject(content)
                Config.logDebug("獲取FW包資訊: $json")
                val filename = json.optString("Filename")
                // A blank Filename means there is nothing to install, so the update is aborted.
                if (filename.isNotBlank()) {
                    val targetFile = File(requireContext().filesDir, filename)
                    // The resolved path must sit inside filesDir. A name that resolves elsewhere,
                    // for example through "..", is refused.
                    if (!isInFilesDir(targetFile)) {
                        Config.logDebug("下載FW資訊失敗, invalid filename.")
                        abortOta()
                    } else if (targetFile.exists()) doStartOTAFW(targetFile) else downloadFwPackage(filename)
                } else {
                    Config.logDebug("下載FW資訊失敗, filename not found.")
                    abortOta()
                }
            }
            override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {}
            // canceled and warn only clear fwInfoLoading. They do not abort, so the watchdog
            // handles any stall that follows.
            override fun canceled(task: DownloadTask) { fwInfoLoading = false }
            override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {}
            override fun retry(task: DownloadTask, cause: ResumeFailedCause) {}
            // This handles errors the same way as downloadFwPackage: an unknown host gives the
            // offline alert, and anything else runs abortOta.
            override fun error(task: DownloadTask, e: Exception) {
                fwInfoLoading = false
                val fwFolder = String.format(Config.PATH_FW, settingsViewModel.currentDeviceName.name)
                val modelFileName = settingsViewModel.currentDeviceName.name.toLowerCase()
                Config.logDebug("下載FW資訊失敗: ${Config.BASE_URL}${fwFolder}/${modelFileName}_ota_info.txt")
                // The offline path clears otaStarted, so a progress dialog that is still open can
                // be dismissed without another stopOTA.
                if (e is UnknownHostException) {
                    otaStarted = false
                    EltadorDevice.get()?.stopOTA()
                    HBAlertDialog.showAlert(requireContext(), "A301A08", autoDismissOnAction = false, positiveAction = { _, _ -> })
                } else {
                    abortOta()
                }
            }
            // warn clears fwInfoLoading but leaves otaStarted set.
            override fun warn(task: DownloadTask) { fwInfoLoading = false }
        })
    }

    /**
     * Both paths are made canonical, so "." and ".." parts and symbolic links are resolved before
     * the prefix test.
     */
    private fun isInFilesDir(file: File): Boolean {
        val base = requireContext().filesDir.canonicalFile
        val target = file.canonicalFile
        // The separator is added so that filesDir itself, or a sibling folder whose name starts
        // with the same text, does not pass. Only entries strictly inside filesDir pass.
        return target.path.startsWith(base.path + File.separator)
    }

    /**
     * Resets the progress counter, then sends the package from the IO dispatcher. Progress comes
     * back through onProgressChanged.
     */
    private fun doStartOTAFW(file: File) {
        // The reset happens on the calling thread before the launch, so the next watchdog tick
        // compares against 0.
        otaProgress = 0
        lifecycleScope.launch(Dispatchers.IO) {
            Config.logDebug("start to ota fw")
            Config.logDebug("FWLOOP: 偵測到需要更新, startOTA:$otaStarted, fwRequested:$fwRequested, waittingForOta: ${waitingForOta}")
            EltadorDevice.get()?.sendFWFile(file)
        }
    }

    /**
     * Stores the new listener in connectionListener, so only the latest one can be removed in
     * onDestroy. An earlier device keeps its listener.
     */
    private fun registerConnectionListener(device: EltadorDevice?) {
        val listener = object : EltadorDevice.ConnectionListener {
            override fun onConnectFailed() {
                Config.logDebug("[連線狀態]:連線失敗")
            }

            override fun onDeviceReady() {
                Config.logInfo("[連線狀態]:裝置準備完成")
            }

            override fun onConnectSuccess() {
                Config.logInfo("[連線狀態]:成功連線")
            }

            // A disconnect while no update is running stops OTA, clears the device and closes the
            // activity. A disconnect during an update is left to the watchdog and the
            // progress-stop callback.
            override fun onConnectionDisconnected() {
                Config.logDebug("[連線狀態]: In settings 連線失敗")
                // The activity check avoids finishing when the fragment is detached. The try block
                // covers requireActivity failing anyway.
                if (!otaStarted && activity != null) {
                    OtaHandler.stopOTA()
                    EltadorDevice.clear()
                    try {
                        requireActivity().finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        // The reference is saved even when device is null, in which case it is never added to any
        // device.
        connectionListener = listener
        device?.addConnectionListener(listener)
    }

    /**
     * Removes every callback registered in initView and onEltadorDeviceChanged, using the device
     * present now. The dismiss listener is removed so that dialog teardown does not stop a running
     * update.
     */
    override fun onDestroy() {
        EltadorDevice.get()?.removeConnectionListener(connectionListener)
        EltadorDevice.get()?.unregisterOnEventCallback(eventCallback)
        EltadorDevice.get()?.removeOnProgressChangedListener(this)
        EltadorDevice.removeOnEltadorDeviceChangedListener(this)
        // Without this, dismissing the dialog during teardown would call stopOtaQuietly if
        // otaStarted were still true.
        progressDialog?.setOnDismissListener(null)
        progressDialog = null
        super.onDestroy()
        Config.logDebug("FWLOOP: SettingFragment Destroy")
    }

    /**
     * Attaches the progress listener, the event callback and a connection listener to the
     * replacement device. Nothing is removed from the previous device.
     */
    override fun onEltadorDeviceChanged(newDevice: EltadorDevice?) {
        Config.logDebug("[SettingsFragment] onEltadorDeviceChanged $newDevice")
        newDevice?.addOnProgressChangedListener(this)
        newDevice?.addOnEventCallback(eventCallback)
        registerConnectionListener(newDevice)
    }

    /**
     * Called with byte counts. It records progress for the watchdog and, while an update runs,
     * reopens the dialog if it is missing or hidden.
     */
    override fun onProgressChanged(now: Long, total: Long) {
        // Progress is recorded even when otaStarted is false, so the watchdog can still see
        // movement.
        otaProgress = now
        if (otaStarted) {
            if (progressDialog == null || progressDialog?.isVisible == false) {
                showProgress()
            }
            // Example: now=512 and total=2048 give (512/2048 × 100) = 25. A total of 0 makes the
            // float division non-finite, and the result is then truncated to Int.
            progressDialog?.updateProgress((now.toFloat() / total * 100).toInt(), 100)
        }
    }

    /**
     * Any stop reason ends an update that is running through abortOta. When none is running, it is
     * ignored.
     */
    override fun onProgressStop(reason: Int) {
        if (otaStarted) {
            abortOta()
        }
    }
}
