/*
 * Ignores every click; used by the no-connection dialog for other remote packs.
 */
package tw.com.eltador.remote.views.langpack

import android.content.DialogInterface

object RemoteItemNoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
