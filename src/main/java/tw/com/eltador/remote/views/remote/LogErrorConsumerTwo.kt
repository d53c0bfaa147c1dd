package tw.com.eltador.remote.views.remote

import io.reactivex.functions.Consumer
import tw.com.eltador.remote.Logger

/**
 * Same as LogErrorConsumer: logs the throwable.
 */
internal object LogErrorConsumerTwo : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Logger.error(throwable)
    }
}
