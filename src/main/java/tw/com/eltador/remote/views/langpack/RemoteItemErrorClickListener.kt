/*
 * Ignores every click; used when playing the installed remote pack finds no connection.
 */
package tw.com.eltador.remote.views.langpack

import android.content.DialogInterface

object RemoteItemErrorClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
    }

}
