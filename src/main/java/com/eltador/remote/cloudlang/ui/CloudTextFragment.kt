/*
 * Base fragment that calls updateText whenever LocalizeManager's language live data changes, and
 * forwards configuration changes to LocalizeManager. The subscription is made in onViewCreated
 * against viewLifecycleOwner, so each recreated view registers again and LiveData drops that
 * registration when the view is destroyed.
 */
package com.eltador.remote.cloudlang.ui

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.eltador.remote.cloudlang.LocalizeManager

abstract class CloudTextFragment : Fragment() {

    /**
     * Declared with a non-null String, while updateText itself accepts String?.
     */
    private fun handleOnLanguageChanged(currentLanguage: String) {
        updateText(currentLanguage)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocalizeManager.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalizeManager.getLanguageLiveData().removeObserver(Observer(::handleOnLanguageChanged))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //监听语言的修改
        Log.d("CloudLang","setup ob")
        LocalizeManager.getLanguageLiveData().observe(viewLifecycleOwner, Observer(::handleOnLanguageChanged))
    }

    /**
     * 当语言发生改变的回调
     * @param currentLanguage Current language
     */
    abstract fun updateText(currentLanguage: String?)
}
