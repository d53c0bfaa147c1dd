/*
 * Declares Retrofit GET calls, relative to the client's base URL. One fetches a device's app-info
 * file parsed into AppInfo, and two fetch the firmware OTA info and the voice list as raw bodies
 * for the caller to parse.
 */
package tw.com.eltador.remote.data.remote.service

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import tw.com.eltador.remote.data.remote.dto.AppInfo

interface EltadorApiService {

    /**
     * The device argument fills the {device} path segment, which Retrofit URL-encodes.
     */
    @GET("app_document/{device}/eltador_app_info.txt")
    suspend fun getAppInfo(@Path("device") device: String): Response<AppInfo>

    @GET("app_document/ELTADOR2S/FW_OTA/eltador2s_ota_info.txt")
    suspend fun getFwInfo(): Response<ResponseBody>

    @GET("app_document/ELTADOR2S/AUDIO_OTA/ELTADOR2S_Voice_List.txt")
    suspend fun getVoiceList(): Response<ResponseBody>
}
