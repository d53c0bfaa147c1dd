/*
 * Checks internet reachability as a cold Flow that emits a single Boolean each time it is
 * collected. On collection, a host name lookup runs on a new single-thread executor, and the
 * collector waits at most delay milliseconds for the result. A resolved address means true, and
 * anything else means false.
 */
package tw.com.eltador.remote.widget

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

//
//  (1) Checks the connectivity to the internet
//
// - 如果網站根本就不存在，則會在打 InetAddress.getByName 這句時就會丟 java.net.UnknownHostException 錯誤
//
class Network {
    companion object Utils {
        fun internetConnectionAvailable(delay: Long): Flow<Boolean> {

            return flow {

                var isConnect = false
                var address: InetAddress? = null
                try {
                    val future = Executors.newSingleThreadExecutor().submit(Callable {
                        var hostAddress: InetAddress? = null
                        try {
                            // A host that does not resolve throws UnknownHostException, which is
                            // swallowed, so the Callable returns null and the flow emits false.
                            hostAddress = InetAddress.getByName("www.appmaker.example")
                        } catch (e: UnknownHostException) {

                        }
                        return@Callable hostAddress
                    })

                    try {
                        // Blocks the collecting thread for up to delay milliseconds; on timeout,
                        // interruption or failure, address stays null and false is emitted.
                        address = future!!.get(delay, TimeUnit.MILLISECONDS)
                        future!!.cancel(true)
                    }
                    catch (e: InterruptedException) {}
                    catch (e: ExecutionException) {}
                    catch (e: TimeoutException) {}

                    isConnect = address != null
                }
                catch (e: InterruptedException) {}
                catch (e: ExecutionException) {}
                catch(e: TimeoutException){}

                emit(isConnect)
            }
        }
    }
}
