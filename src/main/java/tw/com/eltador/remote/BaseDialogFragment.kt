package tw.com.eltador.remote

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.eltador.remote.cloudlang.ui.CloudTextDialogFragment
import java.lang.reflect.ParameterizedType

/**
 * Base of the app's dialogs: inflates the view binding that the subclass names as its type
 * argument, then runs onViewReady and initObservers.
 */
abstract class BaseDialogFragment<VB : ViewBinding> : CloudTextDialogFragment() {

    private var _binding: VB? = null
    val binding: VB get() = _binding!!

    abstract fun onViewReady(view: View, savedInstanceState: Bundle?)

    abstract fun initObservers()

    override fun updateText(currentLanguage: String?) {}

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val inflate = bindingClass().getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
        _binding = inflate.invoke(null, inflater, container, false) as VB
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewReady(view, savedInstanceState)
        initObservers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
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
