package tw.com.eltador.remote.views.langpack

import android.os.Bundle
import android.view.View
import androidx.viewbinding.ViewBinding

/** A fragment that sets up its bound views in afterViewCreated. */
abstract class BindingFragment<VB : ViewBinding> : tw.com.eltador.remote.BaseFragment<VB>() {

    abstract fun afterViewCreated(view: View, savedInstanceState: Bundle?)

    /**
     * Subclasses override only afterViewCreated; the base class's initView forwards to it.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) = afterViewCreated(view, savedInstanceState)
}
