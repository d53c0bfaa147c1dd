/*
 * Fetches firmware info, app info and a voice list from a remote API and turns each outcome into a
 * Resource. The API service is built on first use and then reused. Each fetch hands its call to
 * processCall, which checks the network and returns a body, an HTTP status code or a negative
 * sentinel. The fetch then builds a Success from a usable body, reports a parse failure as 500,
 * and wraps any Int in ApiResultError, using 204 when there is no Int.
 */
package tw.com.eltador.remote.data.remote

import java.io.IOException
import java.net.HttpURLConnection
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response
import tw.com.eltador.remote.Config
import tw.com.eltador.remote.EltadorApplication
import tw.com.eltador.remote.data.Resource
import tw.com.eltador.remote.data.dto.RemoteLanguagePack
import tw.com.eltador.remote.data.remote.dto.AppInfo
import tw.com.eltador.remote.data.remote.service.EltadorApiService
import tw.com.eltador.remote.json.JsonParser
import tw.com.eltador.remote.network.NetworkUtils

class RemoteRepository(private val serviceGenerator: ServiceGenerator) : RemoteDataSource {
    private var apiService: EltadorApiService? = null
        get() {
            if (field == null) {
                field = serviceGenerator.createService(EltadorApiService::class.java, Config.HOST)
            }
            return field
        }

    /**
     * Runs the call and returns the response body on success (null when it has none), the HTTP
     * status code on failure, -1 when there is no network and -2 on an I/O error. Callers report
     * a missing body as 204.
     */
    private suspend fun processCall(block: suspend () -> Response<*>): Any? {
        // The network is checked before any request is made, so offline calls return -1 and
        // callers report it as ApiResultError(-1).
        if (!NetworkUtils.isNetworkAvailable(EltadorApplication.getAppContext())) {
            return -1
        }
        try {
            val response: Response<*> = block()
            val responseCode: Int = response.code()
            // For example, a 404 response returns 404, while a 200 response with no body returns
            // null, which callers map to 204.
            return when (response.isSuccessful) {
                true -> {
                    response.body()
                }
                else -> {
                    responseCode
                }
            }
        } catch (e: IOException) {
            return -2
        }
    }

    override suspend fun fetchFwInfo(): Resource<JSONObject> {
        val service = apiService!!
        val result = processCall { service.getFwInfo() }
        return when (result) {
            is ResponseBody -> {
                try {
                    // If the body is not a valid JSON object, the exception lands in the catch
                    // below and becomes a 500.
                    Resource.Success(JSONObject(result.string()))
                } catch (e: Exception) {
                    e.printStackTrace()
                    Resource.ApiResultError(HttpURLConnection.HTTP_INTERNAL_ERROR)
                }
            }
            else -> Resource.ApiResultError(result as? Int ?: HttpURLConnection.HTTP_NO_CONTENT)
        }
    }

    override suspend fun fetchAppInfo(appId: String): Resource<AppInfo> {
        val service = apiService!!
        val result = processCall { service.getAppInfo(appId) }
        return when (result) {
            is AppInfo -> {
                try {
                    Resource.Success(result)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Resource.ApiResultError(HttpURLConnection.HTTP_INTERNAL_ERROR)
                }
            }
            else -> Resource.ApiResultError(result as? Int ?: HttpURLConnection.HTTP_NO_CONTENT)
        }
    }

    override suspend fun fetchVoiceList(): Resource<List<RemoteLanguagePack>> {
        val service = apiService!!
        val result = processCall { service.getVoiceList() }
        return when (result) {
            is ResponseBody -> {
                try {
                    val json = JSONObject(result.string())
                    val arrObj = json.optJSONArray("Hobot2SAudio")
                    val data: List<RemoteLanguagePack>? = JsonParser.parseList(arrObj.toString(), RemoteLanguagePack::class.java)
                    // A null from parseList becomes an empty list, so a Success here always holds
                    // a list.
                    Resource.Success(data ?: emptyList())
                } catch (e: Exception) {
                    e.printStackTrace()
                    Resource.ApiResultError(HttpURLConnection.HTTP_INTERNAL_ERROR)
                }
            }
            else -> Resource.ApiResultError(result as? Int ?: HttpURLConnection.HTTP_NO_CONTENT)
        }
    }
}
