package tw.com.eltador.remote.views.remote

import android.content.DialogInterface

// Does nothing on click; the dialog closes by itself.
internal object DismissListener: DialogInterface.OnClickListener {
    /**
     * Leaves closing to the dialog; nothing else happens on the button press.
     */
    override fun onClick(
        dialog: DialogInterface?,
        which: Int
    ) {
        return
    }
}
