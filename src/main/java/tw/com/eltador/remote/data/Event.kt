package tw.com.eltador.remote.data

/** A value that is handled once, such as a navigation after a save. */
open class Event<out T>(private val content: T) {
    private var hasBeenHandled = false

    /** The content the first time, null after. */
    fun getContentIfNotHandled(): T? {
        // Only the first caller gets the content, so a re-observed event is not acted on twice.
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }
}
