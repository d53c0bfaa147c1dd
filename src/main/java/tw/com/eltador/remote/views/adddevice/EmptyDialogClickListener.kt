/*
 * Dialog click handler that ignores the click, for dialogs that only inform.
 */
package tw.com.eltador.remote.views.adddevice

import android.content.DialogInterface

internal object EmptyDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // nothing to do
    }
}
