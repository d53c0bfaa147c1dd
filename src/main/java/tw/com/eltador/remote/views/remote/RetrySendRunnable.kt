/*
 * Posted by SendOrderConsumer 200 ms after a failed send; resends its order via
 * sendProtocol(order, false).
 */
package tw.com.eltador.remote.views.remote

internal class RetrySendRunnable(private val consumer: SendOrderConsumer) : Runnable {
    override fun run() {
        consumer.activity.sendProtocol(consumer.order, false)
    }
}
