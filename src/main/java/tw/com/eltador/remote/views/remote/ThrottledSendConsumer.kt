/*
 * Uses the same send path as SendOrderConsumer, but is throttled by the activity's session start
 * time, so an order arriving 800 ms or less after the previous one is dropped. Every accepted or
 * blocked order moves that stored time to now. Retries go through ThrottledRetryRunnable, and the
 * waiting-flag reset goes through ThrottledUpdateRunnable.
 */
package tw.com.eltador.remote.views.remote

import io.reactivex.functions.Consumer
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.core.EltadorDevice

internal class ThrottledSendConsumer(val activity: RemoteActivity,
                                     val order: String,
                                     private val retry: Boolean) : Consumer<Boolean> {
    override fun accept(granted: Boolean) {
        if (granted) {
            if (EltadorDevice.get()?.state == EltadorDevice.ConnectionState.Connecting
                || RemoteActivity.getDeviceHelper(activity) != null) {

                val startTime = System.currentTimeMillis()
                // The gap must exceed 800 ms: with a stored time of 1000, an order at 1800 is
                // blocked and one at 1801 is sent.
                if (startTime - RemoteActivity.getSessionStartTime(activity) > 800) {
                    RemoteActivity.setSessionStartTime(activity, startTime)
                    // Only the EltadorDevice result decides retry and name handling.
                    val result = EltadorDevice.get()?.send(order) ?: false
                    // With no EltadorDevice, result is false even if the helper sends, so the
                    // retry and UNKNOW branches below still run.
                    RemoteActivity.getDeviceHelper(activity)?.send(order)
                    Logger.debug("Send Result : $result, order:$order")
                    try {
                        // Blocks the calling thread for 100 ms after each accepted send; blocked
                        // orders skip this wait.
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                    if (retry && !result) {
                        RemoteActivity.getHandlerOf(activity).postDelayed(ThrottledRetryRunnable(this), 200)
                    }
                    // For 53F100000045E7, failure sets the name to UNKNOW, while success sets the
                    // waiting flag and posts ThrottledUpdateRunnable 1000 ms later.
                    if (!result && (order == "53F100000045E7")) {
                        RemoteActivity.getViewModelOf(activity).setCurrentDeviceName(EltadorDevice.DeviceName.UNKNOW.name)
                    } else if (result && (order == "53F100000045E7")) {
                        RemoteActivity.setWaitingDeviceName(activity, true)
                        RemoteActivity.getHandlerOf(activity).postDelayed(ThrottledUpdateRunnable(this), 1000)
                    }
                } else {
                    // A blocked order still resets the stored time, so orders every 500 ms after a
                    // send at 1000 (1500, 2000, 2500) stay blocked until a pause longer than 800
                    // ms.
                    RemoteActivity.setSessionStartTime(activity, startTime)
                    Logger.debug("Block command $order")
                }
            } else {
                Logger.info("can't send")
            }
        }
    }
}
