/*
 * Button listener that opens the activity's settings with forceUpdate set, whatever dialog or
 * button triggered it.
 */
package tw.com.eltador.remote.views.remote

import android.content.DialogInterface

internal class ConfirmClickListener(
    private val activity: RemoteActivity,
): DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface?,
        which: Int
    ) {
        activity.openSettingsOf(
            forceUpdate = true
        )
    }
}
