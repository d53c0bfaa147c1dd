/*
 * Singleton dialog click listener whose onClick ignores both the dialog and the button index.
 */
package tw.com.eltador.remote.views.remote

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // no-op
    }
}
