package tw.com.eltador.remote.sender

/** A second link that the remote screen sends each command through, besides EltadorDevice. */
interface CommandSender {
    /**
     * This takes one command string per call, the same string the buttons send.
     */
    fun send(command: String)
}
