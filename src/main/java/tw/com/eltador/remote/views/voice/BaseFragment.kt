package tw.com.eltador.remote.views.voice

import android.os.Bundle
import android.view.View
import androidx.viewbinding.ViewBinding
import io.reactivex.disposables.CompositeDisposable

/**
 * A fragment that sets up its views in onViewCreatedInternal and releases them in onReleaseViews,
 * with the subscriptions of its views, disposed with them.
 */
abstract class BaseFragment<VB : ViewBinding> : tw.com.eltador.remote.BaseFragment<VB>() {

    val compositeDisposable = CompositeDisposable()

    abstract fun onViewCreatedInternal(view: View, savedInstanceState: Bundle?)

    abstract fun onReleaseViews()

    override fun initView(view: View, savedInstanceState: Bundle?) = onViewCreatedInternal(view, savedInstanceState)

    override fun onDestroyView() {
        // Views are released before the subscriptions are cleared; clear rather than dispose keeps
        // the container usable when the view is made again.
        onReleaseViews()
        compositeDisposable.clear()
        super.onDestroyView()
    }
}
