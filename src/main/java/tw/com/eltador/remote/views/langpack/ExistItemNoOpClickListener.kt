/*
 * Ignores every click; used by the no-connection dialog for device packages.
 */
package tw.com.eltador.remote.views.langpack

import android.content.DialogInterface

object ExistItemNoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
