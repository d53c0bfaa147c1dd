package tw.com.eltador.remote

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.eltador.remote.cloudlang.ui.CloudTextFragment
import com.eltador.remote.cloudlang.ui.CloudTextView
import java.lang.reflect.ParameterizedType

/**
 * Base of the app's fragments: inflates the view binding that the subclass names as its type
 * argument, then runs initView and observeViewModel. The binding is kept while the fragment lives,
 * since device callbacks still reach a fragment whose view is on the back stack.
 */
abstract class BaseFragment<VB : ViewBinding> : CloudTextFragment() {

    private var _binding: VB? = null
    val binding: VB get() = _binding!!

    @Suppress("UNCHECKED_CAST")
    fun <T> binding(): T = binding as T

    open fun initView(view: View, savedInstanceState: Bundle?) {}

    open fun observeViewModel() {}

    override fun updateText(currentLanguage: String?) {
        CloudTextView.refreshAll(view)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val inflate = bindingClass().getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
        _binding = inflate.invoke(null, inflater, container, false) as VB
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view, savedInstanceState)
        observeViewModel()
    }

    /** The first ViewBinding class among the type arguments up the class hierarchy. */
    private fun bindingClass(): Class<*> {
        var type = javaClass.genericSuperclass
        while (type != null) {
            if (type is ParameterizedType) {
                type.actualTypeArguments.firstOrNull { it is Class<*> && ViewBinding::class.java.isAssignableFrom(it) }
                    ?.let { return it as Class<*> }
                type = (type.rawType as Class<*>).genericSuperclass
            } else {
                type = (type as Class<*>).genericSuperclass
            }
        }
        throw IllegalStateException("${javaClass.name} names no ViewBinding")
    }
}
