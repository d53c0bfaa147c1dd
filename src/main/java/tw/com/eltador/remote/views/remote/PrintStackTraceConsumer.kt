/*
 * RxJava error consumer that prints each Throwable's stack trace to standard error.
 */
package tw.com.eltador.remote.views.remote

import io.reactivex.functions.Consumer

internal object PrintStackTraceConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
