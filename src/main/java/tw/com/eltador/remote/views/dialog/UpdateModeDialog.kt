/*
 * Shows a non-cancelable dialog whose only wired control is a cancel button that dismisses it, and
 * onStart sizes its window to wrap its content in both directions.
 */
package tw.com.eltador.remote.views.dialog

import android.content.DialogInterface
import android.content.DialogInterface.OnDismissListener
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import dagger.hilt.android.AndroidEntryPoint
import tw.com.eltador.databinding.DialogUpdateModeBinding

@AndroidEntryPoint
class UpdateModeDialog : BaseDialogFragment<DialogUpdateModeBinding, ViewModel>() {

    private var dismissListener: OnDismissListener? = null

    override fun setupViews(view: View, savedInstanceState: Bundle?) {
        // Back presses and outside taps are ignored, which leaves the cancel button as the user's
        // way out.
        isCancelable = false
        binding.btnCancel.setOnClickListener {
            dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss(dialog)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        // Runs after super.onStart on each start, so the size is applied again whenever the dialog
        // starts, and a null dialog or window is skipped.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onReady() {
    }

}
