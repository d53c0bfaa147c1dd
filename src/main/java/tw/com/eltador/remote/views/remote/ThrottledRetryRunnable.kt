/*
 * Posted by ThrottledSendConsumer 200 ms after a failed send; resends its order via
 * sendProtocol(order, false).
 */
package tw.com.eltador.remote.views.remote

internal class ThrottledRetryRunnable(private val consumer: ThrottledSendConsumer) : Runnable {
    override fun run() {
        consumer.activity.sendProtocol(consumer.order, false)
    }
}
