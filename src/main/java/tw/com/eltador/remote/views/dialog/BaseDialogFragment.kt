package tw.com.eltador.remote.views.dialog

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.viewbinding.ViewBinding

/** A dialog with its view model type; it sets up its views in setupViews, then onReady runs. */
abstract class BaseDialogFragment<VB : ViewBinding, VM : ViewModel> : tw.com.eltador.remote.BaseDialogFragment<VB>() {

    abstract fun setupViews(view: View, savedInstanceState: Bundle?)

    abstract fun onReady()

    override fun onViewReady(view: View, savedInstanceState: Bundle?) = setupViews(view, savedInstanceState)

    /**
     * onReady takes the base class's observer step, while setupViews takes its view step.
     */
    override fun initObservers() = onReady()
}
