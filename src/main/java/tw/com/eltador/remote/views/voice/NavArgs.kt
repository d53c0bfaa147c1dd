package tw.com.eltador.remote.views.voice

import android.os.Bundle
import androidx.navigation.NavDirections
import tw.com.eltador.remote.R
import tw.com.eltador.remote.views.dialog.RecordDialogArgs

// The directions of the voice list (res/xml/nav_settings.xml), written as Navigation's Safe Args plugin would make them.

private data class ArgsDirections(private val id: Int, private val args: Bundle) : NavDirections {
    override fun getActionId() = id
    override fun getArguments() = args
}

object VoiceListFragmentDirections {
    /**
     * The bundle is built with RecordDialogArgs so its keys match that class's fromBundle.
     */
    fun actionVoiceListFragmentToVoiceRecordFragment(macAddress: String, voiceId: Int, title: String): NavDirections =
        ArgsDirections(R.id.action_voiceListFragment_to_voiceRecordFragment, RecordDialogArgs(macAddress, voiceId, title).toBundle())
}
