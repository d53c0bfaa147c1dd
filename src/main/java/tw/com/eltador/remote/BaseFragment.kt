package tw.com.eltador.remote

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.eltador.remote.cloudlang.ui.CloudTextFragment
import com.eltador.remote.cloudlang.ui.CloudTextView

/**
 * Base of the app's fragments: inflates the view binding that the subclass names as its type
 * argument, then runs initView and observeViewModel. The binding is kept while the fragment lives,
 * since device callbacks still reach a fragment whose view is on the back stack.
 */
abstract class BaseFragment<VB : ViewBinding> : CloudTextFragment() {

    /**
     * Never cleared. After onDestroyView it still points at the old views until the next
     * onCreateView.
     */
    private var _binding: VB? = null
    /**
     * Throws only before the first onCreateView.
     */
    val binding: VB get() = _binding!!

    open fun initView(view: View, savedInstanceState: Bundle?) {}

    open fun observeViewModel() {}

    override fun updateText(currentLanguage: String?) {
        CloudTextView.refreshAll(view)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Each new view replaces the binding, and older views are released then.
        _binding = inflateBinding(this, inflater, container) as VB
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view, savedInstanceState)
        // Views are set up before observers start, so the first value delivered finds them ready.
        observeViewModel()
    }
}
