/*
 * Rx error consumer that passes every Throwable to Logger.error.
 */
package tw.com.eltador.remote.views.adddevice

import io.reactivex.functions.Consumer
import tw.com.eltador.remote.Logger

internal object LogErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Logger.error(e)
    }
}
