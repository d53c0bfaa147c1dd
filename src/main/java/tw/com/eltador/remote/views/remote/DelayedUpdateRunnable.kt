/*
 * Posted by SendOrderConsumer so that RemoteActivity.resetWaitingDeviceNameOf runs on its activity
 * 1000 ms later.
 */
package tw.com.eltador.remote.views.remote

internal class DelayedUpdateRunnable(private val consumer: SendOrderConsumer) : Runnable {
    override fun run() {
        RemoteActivity.resetWaitingDeviceNameOf(consumer.activity)
    }
}
