package tw.com.eltador.remote.views.adddevice

import android.os.Bundle
import android.view.View
import androidx.viewbinding.ViewBinding

/** A fragment of the add-device flow with its view model type; it sets up its views in initViews. */
abstract class BaseFragment<VB : ViewBinding, VM> : tw.com.eltador.remote.BaseFragment<VB>() {

    abstract fun initViews(view: View, savedInstanceState: Bundle?)

    /**
     * Subclasses override only initViews; the base class's initView forwards to it.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) = initViews(view, savedInstanceState)
}
