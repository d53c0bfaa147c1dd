/*
 * Posted by ThrottledSendConsumer so that resetWaitingDeviceNameOf runs on its activity 1000 ms
 * later.
 */
package tw.com.eltador.remote.views.remote

internal class ThrottledUpdateRunnable(private val consumer: ThrottledSendConsumer) : Runnable {
    override fun run() {
        RemoteActivity.resetWaitingDeviceNameOf(consumer.activity)
    }
}
