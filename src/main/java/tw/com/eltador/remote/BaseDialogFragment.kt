/*
 * Each dialog subclass gets a view binding for the lifetime of its view, then two hooks that run
 * in a fixed order once the view exists. The binding is dropped when the view is destroyed.
 */
package tw.com.eltador.remote

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.eltador.remote.cloudlang.ui.CloudTextDialogFragment

/**
 * Base of the app's dialogs: inflates the view binding that the subclass names as its type
 * argument, then runs onViewReady and initObservers.
 */
abstract class BaseDialogFragment<VB : ViewBinding> : CloudTextDialogFragment() {

    private var _binding: VB? = null
    /**
     * Reading this before onCreateView or after onDestroyView throws a NullPointerException.
     */
    val binding: VB get() = _binding!!

    abstract fun onViewReady(view: View, savedInstanceState: Bundle?)

    abstract fun initObservers()

    /**
     * Left empty, so a language switch does not refresh a dialog's words.
     */
    override fun updateText(currentLanguage: String?) {}

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = inflateBinding(this, inflater, container) as VB
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewReady(view, savedInstanceState)
        // initObservers runs after onViewReady, so observers see a view that is already set up.
        initObservers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding releases the view once it is gone; the fragment itself may live on.
        _binding = null
    }
}
