package tw.com.eltador.remote.views.remote

import h.a.h.c
import tw.com.eltador.remote.Logger

/**
 * Logs a stream error through Logger.
 */
internal object LogErrorConsumer : c<Throwable> {
    override fun accept(throwable: Throwable) {
        Logger.error(throwable)
    }
}
