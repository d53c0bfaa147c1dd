package tw.com.eltador.remote.data.remote

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Makes Retrofit services whose bodies are read with Gson. */
class ServiceGenerator {
    fun <S> createService(serviceClass: Class<S>, baseUrl: String): S {
        // A new Retrofit is built on every call. A base URL with a path must end in "/" or
        // Retrofit throws.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(serviceClass)
    }
}
