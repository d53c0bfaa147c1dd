/*
 * Watches OTA progress on the main looper through message 1. A check fails the OTA when progress
 * hasn't moved, nothing is downloading and OtaHandler isn't preparing. Otherwise it stores the
 * current progress and checks again 10 s later. showProgressDialog sends the first check after 20
 * s, and onOtaDone removes any pending check.
 */
package tw.com.eltador.remote.views.langpack

import android.os.Handler
import android.os.Looper
import android.os.Message
import tw.com.eltador.remote.Config
import tw.com.eltador.remote.core.OtaHandler

class TimeoutHandler(
    private val fragment: LanguagePackListFragment
) : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg.what) {
            1 -> {
                // Fails the OTA when the progress has not moved since the previous check.
                val canTimeOut = fragment.lastCheckedProgress == fragment.progress && !fragment.downloading && !OtaHandler.preparing
                Config.log("checktimeout ${fragment.lastCheckedProgress}, downloading:${fragment.downloading} && OtaHandler.preparing=${OtaHandler.preparing}, canTimeOut=$canTimeOut")
                if (canTimeOut) {
                    fragment.showOtaFailed()
                } else {
                    fragment.lastCheckedProgress = fragment.progress
                    sendEmptyMessageDelayed(1, 10000L)
                }
            }
        }
    }
}
