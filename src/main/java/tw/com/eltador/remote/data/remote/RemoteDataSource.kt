package tw.com.eltador.remote.data.remote

import org.json.JSONObject
import tw.com.eltador.remote.data.Resource
import tw.com.eltador.remote.data.dto.RemoteLanguagePack
import tw.com.eltador.remote.data.remote.dto.AppInfo

/** The server's documents: firmware info, a model's app info and the voice-pack list. */
interface RemoteDataSource {
    /**
     * Firmware info is passed on as raw JSON, not as a typed object.
     */
    suspend fun fetchFwInfo(): Resource<JSONObject>
    suspend fun fetchAppInfo(appId: String): Resource<AppInfo>
    suspend fun fetchVoiceList(): Resource<List<RemoteLanguagePack>>
}
