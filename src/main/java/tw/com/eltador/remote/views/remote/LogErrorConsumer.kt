/*
 * RxJava error consumer that passes every Throwable to Logger.error and nothing else.
 */
package tw.com.eltador.remote.views.remote

import io.reactivex.functions.Consumer
import tw.com.eltador.remote.Logger

internal object LogErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Logger.error(throwable)
    }
}
