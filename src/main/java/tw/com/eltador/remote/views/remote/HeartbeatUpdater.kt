/*
 * Handles a heartbeat: it stamps the activity's last-message time and logs that time with the
 * result. It then reacts to the status code and, for models other than ELTADOR2S, reports that
 * update mode is off.
 */
package tw.com.eltador.remote.views.remote

import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.core.ResultParser

internal class HeartbeatUpdater(
    private val callback: RemoteEventCallback,
    private val result: ResultParser.Result,
    private val status: String,
) : Runnable {
    override fun run() {
        val activity = callback.activity
        // The timestamp is set before logging, so the log line shows the new time.
        activity.setLastMessageTime(
            timestamp = System.currentTimeMillis()
        )
        Logger.debug(
            "Heartbeat 紀錄:" +
                    "${activity.getLastMessageTime()}, " +
                    this.result.toString()
        )
        // Status "0F" fills in UNKNOW only when no name is set yet, so a known name is kept. "3F"
        // asks for device info, and other statuses change nothing here.
        if (this.status == "0F") {
            if( activity.getViewModelOf().currentDeviceName.value == "") {
                activity.getViewModelOf().setCurrentDeviceName(
                    deviceName = EltadorDevice.DeviceName.UNKNOW.name
                )
            }
        } else if (this.status == "3F") {
            activity.requestDeviceInfo()
        }
        // Models other than ELTADOR2S get a "not in update mode" report on each heartbeat while not
        // in update mode.
        if (activity.getDeviceModelOf() != EltadorDevice.DeviceName.ELTADOR2S) {
            if (activity.isUpdateMode.not()) {
                callback.onUpdateModeReceived(
                    isUpdateMode = false,
                    supportCommand = false,
                    data = null
                )
            }
        }
    }
}
