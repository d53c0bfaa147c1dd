/*
 * Runs as a Boolean subscriber that sends the order string to EltadorDevice and to the activity's
 * device helper, then schedules follow-ups on the activity's handler. A failed send with retry set
 * posts RetrySendRunnable after 200 ms. Order 53F100000045E7 also drives the device-name state.
 */
package tw.com.eltador.remote.views.remote

import io.reactivex.functions.Consumer
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.core.EltadorDevice

/**
 * Sends an order once the location permissions are granted; a refusal is ignored.
 */
internal class SendOrderConsumer(val activity: RemoteActivity,
                                 val order: String,
                                 private val retry: Boolean) : Consumer<Boolean> {
    override fun accept(granted: Boolean) {
        if (granted) {
            // Sending needs EltadorDevice to be Connecting or the activity to have a device
            // helper; otherwise only "can't send" is logged.
            if (EltadorDevice.get()?.state == EltadorDevice.ConnectionState.Connecting
                || RemoteActivity.getDeviceHelper(activity) != null) {
                // Only the EltadorDevice result decides retry and name handling; the helper's send
                // result is ignored.
                val result = EltadorDevice.get()?.send(order) ?: false
                // With no EltadorDevice, result is false even when the helper sends, so the retry
                // and UNKNOW branches below still run.
                RemoteActivity.getDeviceHelper(activity)?.send(order)
                    Logger.debug("Send Result : $result, order:$order")
                    try {
                        // Blocks the calling thread for 100 ms after every send; an interrupt is
                        // printed and the method carries on.
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    if (retry && !result) {
                        RemoteActivity.getHandlerOf(activity).postDelayed(RetrySendRunnable(this), 200)
                    }
                    // For 53F100000045E7, failure sets the device name to UNKNOW, while success
                    // sets the waiting flag and posts DelayedUpdateRunnable 1000 ms later.
                    if (!result && (order == "53F100000045E7")) {
                        RemoteActivity.getViewModelOf(activity).setCurrentDeviceName(EltadorDevice.DeviceName.UNKNOW.name)
                    } else if (result && (order == "53F100000045E7")) {
                        RemoteActivity.setWaitingDeviceName(activity, true)
                        RemoteActivity.getHandlerOf(activity).postDelayed(DelayedUpdateRunnable(this), 1000)
                    }
            } else {
                Logger.info("can't send")
            }
        }
    }
}
