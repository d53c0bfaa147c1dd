package tw.com.eltador.remote.dialog

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.eltador.remote.cloudlang.LocalizeManager

/** The app's message dialogs; messages are cloud-text keys. */
object DialogHelper {

    fun Context.showMessageDialog(
        key: String,
        positiveListener: DialogInterface.OnClickListener?,
        negativeListener: DialogInterface.OnClickListener?
    ): AlertDialog = AlertDialog.Builder(this)
        .setMessage(LocalizeManager.getString(key))
        .setPositiveButton(android.R.string.ok, positiveListener)
        .setNegativeButton(android.R.string.cancel, negativeListener)
        .show()
}
