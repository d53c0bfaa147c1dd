package tw.com.eltador.remote.json

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object JsonParser {
    private val gson = Gson()

    /** The JSON array as a list of clazz, or null when the text is not such an array. */
    @JvmStatic
    fun <T> parseList(json: String, clazz: Class<T>): List<T>? {
        return try {
            // Gson needs the element type, so this builds the type List<clazz> instead of a bare
            // List.
            gson.fromJson(json, TypeToken.getParameterized(List::class.java, clazz).type)
        } catch (e: Exception) {
            // Any parse error, including text that is not an array of clazz, ends up here as null.
            null
        }
    }
}
