package tw.com.eltador.remote.views.remote

import h.a.h.c

/**
 * Error handler that only prints the stack trace.
 */
internal object PrintStackTraceConsumer : c<Throwable> {
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
