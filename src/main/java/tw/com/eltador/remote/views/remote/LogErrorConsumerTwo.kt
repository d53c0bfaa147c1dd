package tw.com.eltador.remote.views.remote

import h.a.h.c
import tw.com.eltador.remote.Logger

/**
 * Same as LogErrorConsumer: logs the throwable.
 */
internal object LogErrorConsumerTwo : c<Throwable> {
    override fun accept(throwable: Throwable) {
        Logger.error(throwable)
    }
}
