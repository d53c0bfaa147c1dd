/*
 * Ignores every click; used by the dialog shown after an OTA completes.
 */
package tw.com.eltador.remote.views.langpack

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
