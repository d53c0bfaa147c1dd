/*
 * Applies a discovered device name: it clears the activity's waiting flag and stores the name in
 * the view model. It then records raw data and sends a follow-up request, both chosen by the
 * result type.
 */
package tw.com.eltador.remote.views.remote

import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.core.EltadorCommand
import tw.com.eltador.remote.core.ResultParser

internal class DeviceNameUpdater(
    private val callback: RemoteEventCallback,
    private val name: String,
    private val result: ResultParser.Result,
) : Runnable {
    override fun run() {
        val activity = callback.activity
        activity.setWaitingDeviceName(
            waitingDeviceName = false
        )
        Logger.info("Device Name found: ${this.name}")
        activity.getViewModelOf().setCurrentDeviceName(this.name)
        when (val result = this.result) {
            is ResultParser.EltadorResult -> {
                // EltadorResult keeps its raw data split across a2, a3 and a4, joined here in that
                // order.
                activity.getViewModelOf().setCurrentRawData(result.a2 + result.a3 + result.a4)
                // An EltadorResult gets a fixed follow-up protocol string.
                activity.sendProtocol("53F000000045E6", true)
            }
            else -> {
                // Other results carry no split raw data, so the name itself is stored as the raw
                // data.
                activity.getViewModelOf().setCurrentRawData(this.name)
                // The volume request comes from the current model's command set; when
                // requestVolume is null, nothing is sent.
                EltadorCommand.currentModel(activity.getDeviceModelOf())
                    .requestVolume?.let { command ->
                        activity.sendProtocol(
                            protocol = command
                        )
                    }
            }
        }
    }
}
