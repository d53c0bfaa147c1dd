package tw.com.eltador.remote

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

/**
 * Inflates the view binding that [owner]'s class names as a type argument up its class hierarchy
 * (the first ViewBinding class found), through the binding's static inflate.
 */
fun inflateBinding(owner: Any, inflater: LayoutInflater, container: ViewGroup?): ViewBinding {
    var type = owner.javaClass.genericSuperclass
    while (type != null) {
        if (type is ParameterizedType) {
            type.actualTypeArguments.firstOrNull { it is Class<*> && ViewBinding::class.java.isAssignableFrom(it) }?.let {
                // The binding needs the static inflate(LayoutInflater, ViewGroup, boolean) that
                // view binding generates; passing false leaves attaching the root to the caller.
                val inflate = (it as Class<*>).getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
                return inflate.invoke(null, inflater, container, false) as ViewBinding
            }
            // When no type argument is a binding, the search continues from the raw class's
            // superclass.
            type = (type.rawType as Class<*>).genericSuperclass
        } else {
            type = (type as Class<*>).genericSuperclass
        }
    }
    // Reached when no class, all the way up to Object, names a ViewBinding.
    throw IllegalStateException("${owner.javaClass.name} names no ViewBinding")
}
