/*
 * Receives parsed device events from EltadorDataProcessor and applies them to RemoteActivity and
 * its view models. The device-name, firmware-version, heartbeat, job-done and warning events each
 * build a helper runnable, give it this callback, and run it through runOnUiThread. Language
 * events either write into the settings view model or send the current model's volume request.
 * Command errors and unknown commands are only logged. Update-mode events change control
 * enablement, the update-mode flag and the label directly on the calling thread, and may then open
 * the Bluetooth-off dialog.
 */
package tw.com.eltador.remote.views.remote

import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import com.eltador.remote.cloudlang.ui.CloudTextView
import java.util.Locale
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.R
import tw.com.eltador.remote.core.EltadorCommand
import tw.com.eltador.remote.core.EltadorDataProcessor
import tw.com.eltador.remote.core.ResultParser
import tw.com.eltador.remote.data.dto.LanguagePackage
import tw.com.eltador.remote.util.TextViewHelper

class EventCallback(val activity: RemoteActivity) : EltadorDataProcessor.SimpleOnEventCallback() {

    var dialog: androidx.appcompat.app.AlertDialog? = null

    override fun onCommandError(
        data: String,
        result: ResultParser.Result?,
        reason: EltadorDataProcessor.CommandError
    ) {
        // Only CheckSumInvalid and PrefixInvalid are logged; any other CommandError, and the
        // parsed result, are ignored.
        if (reason == EltadorDataProcessor.CommandError.CheckSumInvalid) {
            Logger.info("Checksum failed $data")
        } else if (reason == EltadorDataProcessor.CommandError.PrefixInvalid) {
            Logger.info("PrefixInvalid $data")
        }
    }

    override fun onDeviceNameReceived(deviceName: String, data: ResultParser.Result) {
        // runOnUiThread runs the updater at once when already on the main thread and otherwise
        // queues it there; the later runnable hand-offs work the same way.
        activity.runOnUiThread( DeviceNameUpdater(this, deviceName, data))
    }

    override fun onFakeHeartbeatReceived(data: ResultParser.Result) {
        // A fake heartbeat only refreshes the last-message timestamp, with no view work and no
        // thread switch.
        RemoteActivity.setLastMessageTime(activity, System.currentTimeMillis())
    }

    override fun onFwVersionReceived(version: String, data: ResultParser.Result) {
        activity.runOnUiThread( FirmwareVersionUpdater(this, version, data))
    }

    override fun onHeartbeatReceived(type: String, data: ResultParser.Result) {
        activity.runOnUiThread( HeartbeatUpdater(this, data, type))
    }

    override fun onJobDoneReceived(data: ResultParser.Result) {
        activity.runOnUiThread(ConnectionDialogRunnable(this, data))
    }

    override fun onLanguageInfoReceived(
        volume: Int,
        currentLanguage: Int,
        languageCount: Int,
        list: List<LanguagePackage>,
        data: ResultParser.Result
    ) {
        Logger.info("volume=$volume, currLanguage=$currentLanguage, totalLanguageCount=$languageCount")
        Logger.info("language list = $list")
        // The settings view model is looked up again for each write; volume, current language and
        // the package list are stored in that order.
        RemoteActivity.getSettingsViewModelOf(activity).volume = volume
        RemoteActivity.getSettingsViewModelOf(activity).deviceLanguage = currentLanguage
        RemoteActivity.getSettingsViewModelOf(activity).updateLanguagePackages(list)
    }

    override fun onSetupLanguageInfoResult(data: ResultParser.Result) {
        Logger.info("onSetupLanguageInfoResult = $data")
        // When the current model's command set has no requestVolume, the result is only logged and
        // nothing is sent.
        val requestPack = EltadorCommand.currentModel(RemoteActivity.getDeviceModelOf(activity)).requestVolume
        if (requestPack != null) activity.sendProtocol(requestPack)
    }

    override fun onUnknownCommandReceived(data: ResultParser.Result) {
        // The third part decodes the hex payload: it is split into two-character pairs, each pair
        // is parsed in base 16 into a byte, and the bytes are read as UTF-8, so "4869" becomes
        // 0x48 0x69 and logs as "Hi". A non-hex character makes toInt throw NumberFormatException.
        Logger.info(
            "unknown commnad: " + data.fetchRawData() + ", "
                    + data.fetchDataPayload() + ", "
                    + data.fetchDataPayload().chunked(2)
                .map { it.uppercase(Locale.ROOT).toInt(16).toByte() }.toByteArray().decodeToString()
        )
    }

    override fun onUpdateModeReceived(isUpdateMode: Boolean, supportCommand: Boolean, data: ResultParser.Result?) {
        Logger.debug("onUpdateModeReceived isUpdateMode:$isUpdateMode, supportCommand:$supportCommand")
        // Controls are locked only when the device is in update mode and also supports the
        // command; every listed control is disabled except btnSetup, which is enabled.
        if (isUpdateMode && supportCommand) {
            with(activity) {
                // Views fetched with !! throw NullPointerException if absent from the layout,
                // while the ?. calls on the direction and OK buttons are simply skipped.
                findViewById<ImageButton>(R.id.btnWater)!!.isEnabled = false
                findViewById<ImageButton>(R.id.btnSpray)!!.isEnabled = false
                findViewById<ImageView>(R.id.btnBottom)?.isEnabled = false
                findViewById<ImageView>(R.id.btnLeft)?.isEnabled = false
                findViewById<ImageView>(R.id.btnRight)?.isEnabled = false
                findViewById<ImageView>(R.id.btnTop)?.isEnabled = false
                findViewById<ImageView>(R.id.btnOk)?.isEnabled = false
                findViewById<RelativeLayout>(R.id.layoutRemote)!!.isEnabled = false
                findViewById<ImageButton>(R.id.btn2x)!!.isEnabled = false
                findViewById<ImageButton>(R.id.btnAutoLeft)!!.isEnabled = false
                findViewById<ImageButton>(R.id.btnAutoRight)!!.isEnabled = false
                findViewById<ImageButton>(R.id.btnAutoTop)!!.isEnabled = false
                findViewById<ImageButton>(R.id.btnStop)!!.isEnabled = false
                findViewById<ImageView>(R.id.btnSetup)!!.isEnabled = true
            }
        } else {
            // In every other case each listed control, btnSetup included, is enabled exactly when
            // the status is CONNECTED; a null or any other status disables them.
            val status = RemoteActivity.getViewModelOf(activity).status.value
            with(activity) {
                findViewById<ImageView>(R.id.btnBottom)?.isEnabled =
                    status === RemoteViewModel.Status.CONNECTED
                findViewById<ImageView>(R.id.btnLeft)?.isEnabled =
                    status === RemoteViewModel.Status.CONNECTED
                findViewById<ImageView>(R.id.btnRight)?.isEnabled =
                    status === RemoteViewModel.Status.CONNECTED
                findViewById<ImageView>(R.id.btnTop)?.isEnabled =
                    status === RemoteViewModel.Status.CONNECTED
                findViewById<ImageView>(R.id.btnOk)?.isEnabled =
                    status === RemoteViewModel.Status.CONNECTED
                findViewById<RelativeLayout>(R.id.layoutRemote)!!.isEnabled =
                    status === RemoteViewModel.Status.CONNECTED
                findViewById<ImageButton>(R.id.btn2x)!!.isEnabled =
                    status === RemoteViewModel.Status.CONNECTED
                findViewById<ImageButton>(R.id.btnAutoLeft)!!.isEnabled =
                    status === RemoteViewModel.Status.CONNECTED
                findViewById<ImageButton>(R.id.btnAutoRight)!!.isEnabled =
                    status === RemoteViewModel.Status.CONNECTED
                findViewById<ImageButton>(R.id.btnAutoTop)!!.isEnabled =
                    status === RemoteViewModel.Status.CONNECTED
                findViewById<ImageButton>(R.id.btnStop)!!.isEnabled =
                    status === RemoteViewModel.Status.CONNECTED
                findViewById<ImageView>(R.id.btnSetup)!!.isEnabled =
                    status === RemoteViewModel.Status.CONNECTED
            }
        }
        // The value passed equals isUpdateMode || !supportCommand, so only (false, true), a
        // supporting device not in update mode, gives false; the other three combinations give
        // true.
        RemoteActivity.getViewModelOf(activity).setUpdateMode(!(!isUpdateMode && supportCommand))
        // The label is chosen by UpdateModeTextUpdater from both raw flags, not from the combined
        // value above.
        TextViewHelper.update(
            activity.findViewById<CloudTextView>(R.id.tvUpdateMode),
            UpdateModeTextUpdater(isUpdateMode, supportCommand)
        )
        // The dialog opens when the activity's isUpdateMode, read after setUpdateMode, is false
        // and the event did not report update mode together with command support.
        if (!activity.isUpdateMode && !(isUpdateMode && supportCommand)) {
            RemoteActivity.showBluetoothOffDialogOf(activity)
        }
    }

    override fun onWarningReceived(type: String, data: ResultParser.Result) {
        activity.runOnUiThread( WarningRunnable(this, type, data))
    }


}

typealias RemoteEventCallback = EventCallback
