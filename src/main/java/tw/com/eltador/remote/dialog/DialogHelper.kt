/*
 * Every public entry passes its arguments to show, which builds and displays an AlertDialog at
 * once. The message is looked up in LocalizeManager, as are the button labels, with "OK" and
 * "Cancel" as fallbacks. The Cancel button appears only when a negative listener is given.
 */
package tw.com.eltador.remote.dialog

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.eltador.remote.cloudlang.LocalizeManager

/** The app's message dialogs. A message is a cloud-text key, or shown as given when it is none. */
object DialogHelper {

    fun Context.showMessageDialog(
        key: String,
        positiveListener: DialogInterface.OnClickListener?,
        negativeListener: DialogInterface.OnClickListener?
    ): AlertDialog = show(this, key, true, positiveListener, negativeListener, null)

    /**
     * Both handlers are required here, so this form always shows OK and Cancel.
     */
    fun Context.showMessageDialog(
        message: String,
        positive: (DialogInterface, Int) -> Unit,
        negative: (DialogInterface, Int) -> Unit
    ): AlertDialog = show(this, message, true, positive, negative, null)

    /**
     * The negative handler defaults to null, so leaving it out gives a dialog with OK alone.
     */
    fun Context.showLocalizedDialog(
        key: String,
        positive: (DialogInterface, Int) -> Unit,
        negative: ((DialogInterface, Int) -> Unit)? = null
    ): AlertDialog = show(this, key, true, positive, negative?.let { DialogInterface.OnClickListener(it) }, null)

    /**
     * The only entry that lets the caller pass a dismiss listener or make the dialog
     * non-cancelable.
     */
    fun showDialog(
        context: Context,
        key: String,
        cancelable: Boolean = true,
        listener: DialogInterface.OnClickListener? = null,
        negativeListener: DialogInterface.OnClickListener? = null,
        dismissListener: DialogInterface.OnDismissListener? = null
    ): AlertDialog? = show(context, key, cancelable, listener, negativeListener, dismissListener)

    private fun show(
        context: Context,
        key: String,
        cancelable: Boolean,
        positive: DialogInterface.OnClickListener?,
        negative: DialogInterface.OnClickListener?,
        dismiss: DialogInterface.OnDismissListener?
    ): AlertDialog {
        val builder = AlertDialog.Builder(context)
            .setMessage(LocalizeManager.getString(key, key))
            .setCancelable(cancelable)
            .setPositiveButton(LocalizeManager.getString("A100T08", "OK"), positive)
            .setOnDismissListener(dismiss)
        // Without a negative listener no Cancel button is added at all.
        negative?.let { builder.setNegativeButton(LocalizeManager.getString("A100T09", "Cancel"), it) }
        // builder.show() creates and displays the dialog and returns it, so a caller can dismiss
        // it later.
        return builder.show()
    }
}
