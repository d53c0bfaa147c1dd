package tw.com.eltador.remote.core

import android.os.Bundle
import android.view.View
import androidx.viewbinding.ViewBinding

/** A fragment that sets up its views, then loads its data, and refreshes its words on a language change. */
abstract class BaseFragment<VB : ViewBinding> : tw.com.eltador.remote.BaseFragment<VB>() {

    abstract fun setupViews(view: View, savedInstanceState: Bundle?)

    abstract fun onInitData()

    open fun showVersionAndLanguage(version: String?) {}

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // Views are set up before the data loads, so onInitData can fill them.
        setupViews(view, savedInstanceState)
        onInitData()
    }

    override fun updateText(currentLanguage: String?) {
        super.updateText(currentLanguage)
        // No version is passed here, so an override must accept null.
        showVersionAndLanguage(null)
    }
}
