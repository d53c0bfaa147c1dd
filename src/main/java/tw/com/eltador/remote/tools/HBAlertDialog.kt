package tw.com.eltador.remote.tools

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.eltador.remote.cloudlang.LocalizeManager

/**
 * The settings screens' alerts: a message with OK and, when a negative action is given, Cancel.
 * One that does not dismiss on its own is closed only by its buttons.
 */
object HBAlertDialog {

    /**
     * The key is also passed as the fallback text for the message.
     */
    fun showAlert(
        context: Context,
        messageKey: String,
        autoDismissOnAction: Boolean = true,
        positiveAction: ((DialogInterface, Int) -> Unit)?,
        negativeAction: ((DialogInterface, Int) -> Unit)? = null
    ): AlertDialog = showMessageAlert(context, LocalizeManager.getString(messageKey, messageKey), autoDismissOnAction, positiveAction, negativeAction)

    fun showMessageAlert(
        context: Context,
        message: String,
        autoDismissOnAction: Boolean = true,
        positiveAction: ((DialogInterface, Int) -> Unit)?,
        negativeAction: ((DialogInterface, Int) -> Unit)? = null
    ): AlertDialog {
        val builder = AlertDialog.Builder(context)
            .setMessage(message)
            .setCancelable(autoDismissOnAction)
            .setPositiveButton(LocalizeManager.getString("A100T08", "OK"), positiveAction?.let { DialogInterface.OnClickListener(it) })
        // Cancel appears only when a negative action is given.
        negativeAction?.let { builder.setNegativeButton(LocalizeManager.getString("A100T09", "Cancel"), it) }
        return builder.show()
    }
}
