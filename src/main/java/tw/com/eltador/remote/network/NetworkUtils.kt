/*
 * Reports whether the phone currently has a connected active network.
 */
package tw.com.eltador.remote.network

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /** True when the active network is connected. */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network at all yields null here, which also gives false.
        return connectivity.activeNetworkInfo?.isConnected == true
    }
}
