package tw.com.eltador.remote.data

/**
 * The state of a request: Loading, Success with its data, ApiResultError with the HTTP status (or
 * -1 offline, -2 on an I/O error), or Error.
 */
sealed class Resource<T>(val data: T? = null, val errorCode: Int? = null) {
    class Success<T>(data: T) : Resource<T>(data)
    class Loading<T>(data: T? = null) : Resource<T>(data)
    /**
     * Carries no data; only errorCode tells this failure apart from Error.
     */
    class ApiResultError<T>(errorCode: Int) : Resource<T>(null, errorCode)
    class Error<T> : Resource<T>()
}
