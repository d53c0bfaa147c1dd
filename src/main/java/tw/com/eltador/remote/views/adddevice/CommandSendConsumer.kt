/*
 * Sends one order string through EltadorDevice and the fragment's commandSender once the location
 * permission request it subscribes to is granted. It then follows up through the fragment: a
 * failed send with retry set is resent once, and for one specific order the send result decides
 * how the current device name is settled.
 */
package tw.com.eltador.remote.views.adddevice

import io.reactivex.functions.Consumer
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.core.EltadorDevice

internal class CommandSendConsumer(private val fragment: PairedDeviceFragment, private val order: String, private val retry: Boolean) : Consumer<Boolean> {
    override fun accept(granted: Boolean) {
        if (!granted) {
            return
        }

        // A null device counts as not Connecting, so sending then needs a commandSender.
        if (EltadorDevice.get()?.getState() != EltadorDevice.ConnectionState.Connecting && fragment.commandSender == null) {
            Logger.debug("can't send")
        } else {
            val sent = EltadorDevice.get()?.send(order) ?: false
            fragment.commandSender?.send(order)
            Logger.info("Send Result : $sent, order:$order")

            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            if (retry && !sent) {
                fragment.mainHandler.postDelayed({
                    // Passing false means the resend cannot schedule another.
                    fragment.sendProtocol(order, false)
                }, 200)
            }

            // 送出失敗時裝置名稱設為 UNKNOW，成功則等待回應
            if (!sent && order == "53F100000045E7") {
                fragment.remoteViewModel.setCurrentDeviceName(EltadorDevice.DeviceName.UNKNOW.name)
            } else if (sent && order == "53F100000045E7") {
                fragment.pendingUnknownReset = true
                fragment.mainHandler.postDelayed({
                    fragment.resetPendingDeviceName()
                }, 1000)
            }
        }
    }

}
