/*
 * Shows a full-width, non-cancelable dialog with a title from its arguments, a progress bar and an
 * elapsed-time label, and it closes through its cancel button or a dismiss call. Callers feed the
 * playback position through updateProgress, and a dismiss is forwarded to the listener from
 * setOnDismissListener.
 */
package tw.com.eltador.remote.views.dialog

import android.content.DialogInterface
import android.content.DialogInterface.OnDismissListener
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import dagger.hilt.android.AndroidEntryPoint
import java.text.DecimalFormat
import tw.com.eltador.databinding.DialogPlayerBinding

@AndroidEntryPoint
class PlayerProgressDialog : BaseDialogFragment<DialogPlayerBinding, ViewModel>() {

    private var dismissListener: OnDismissListener? = null

    private val args: PlayerDialogArgs by lazy {
        PlayerDialogArgs.fromBundle(requireArguments())
    }

    /**
     * Pads each time field to at least two digits, so 5 prints as 05 while 125 stays 125.
     */
    private val timeFormat = DecimalFormat("00")

    override fun setupViews(view: View, savedInstanceState: Bundle?) {
        isCancelable = false
        binding.btnCancel.setOnClickListener {
            dismiss()
        }
        binding.tvTitle.text = args.title
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss(dialog)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun setOnDismissListener(listener: OnDismissListener?) {
        dismissListener = listener
    }

    override fun onReady() {
    }

    /**
     * progress is treated as milliseconds. For 125000, minutes is 2 and seconds is (125000 -
     * 120000) / 1000 = 5, shown as 02:05. Minutes are not folded into hours, so 3725000 shows
     * 62:05.
     */
    fun updateProgress(progress: Int, max: Int) {
        try {
            // ProgressBar.setMin exists only from API 26, so older devices keep the bar's default
            // minimum.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) binding.progress.min = 0
            binding.progress.max = max
            binding.progress.setProgress(progress)
            var minutes = progress / (1000 * 60)
            val seconds = (progress - minutes * 60 * 1000) / 1000
            binding.tvProgress.text = "${timeFormat.format(minutes)}:${timeFormat.format(seconds)}"
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
