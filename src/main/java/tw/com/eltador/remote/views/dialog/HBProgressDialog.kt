/*
 * Shows a modal progress dialog whose message and optional cancel button come from its navigation
 * arguments, and lets the caller push progress into it while it is open. Because isCancelable is
 * false, only the cancel button or a dismiss call closes it. onDismiss then passes the event to
 * the listener given through setOnDismissListener.
 */
package tw.com.eltador.remote.views.dialog

import android.content.DialogInterface
import android.content.DialogInterface.OnDismissListener
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModel
import dagger.hilt.android.AndroidEntryPoint
import tw.com.eltador.databinding.DialogOtaProgressBinding
import tw.com.eltador.remote.util.TextViewHelper

@AndroidEntryPoint
class HBProgressDialog : BaseDialogFragment<DialogOtaProgressBinding, ViewModel>() {

    /**
     * Held only in this field, so it is not restored if the system recreates the dialog and must
     * be set again.
     */
    private var dismissListener: OnDismissListener? = null

    private val args: ProgressDialogArgs by lazy {
        ProgressDialogArgs.fromBundle(requireArguments())
    }

    override fun setupViews(view: View, savedInstanceState: Bundle?) {
        isCancelable = false
        binding.cancelButton.setOnClickListener {
            dismiss()
        }
        binding.textview.text = args.message
        if (args.showButtons.not()) {
            TextViewHelper.hide(binding.cancelButton)
            TextViewHelper.hide(binding.divider)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss(dialog)
    }

    fun setOnDismissListener(listener: OnDismissListener?) {
        dismissListener = listener
    }

    override fun onReady() {
    }

    fun setStep(step: Int) {
        try {
            binding.progress.setProgressStep(step)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The bounds are set before the value on each call. Any exception is printed and swallowed, so
     * the caller driving the progress is not interrupted.
     */
    fun updateProgress(progress: Int, max: Int) {
        try {
            binding.progress.setMinimumValue(0)
            binding.progress.setMaximumValue(max)
            binding.progress.setProgressValue(progress)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
