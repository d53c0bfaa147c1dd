/*
 * Base dialog fragment that calls updateText whenever LocalizeManager's language live data
 * changes, and passes configuration changes on to LocalizeManager. One observer instance is kept
 * in a field and subscribed in onViewCreated against viewLifecycleOwner, so the subscription lives
 * with the dialog's view rather than with the fragment.
 */
package com.eltador.remote.cloudlang.ui

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.eltador.remote.cloudlang.LocalizeManager

abstract class CloudTextDialogFragment : DialogFragment() {

    /**
     * Language observer
     */
    private val languageObserver = object : Observer<String> {
        // A null language is passed straight through, which is why updateText takes String?.
        override fun onChanged(language: String?) {
            updateText(language)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocalizeManager.onConfigurationChanged(newConfig)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //监听语言的修改
        Log.d("CloudLang","setup ob")
        LocalizeManager.getLanguageLiveData().observe(viewLifecycleOwner, languageObserver)
    }

    /**
     * 当语言发生改变的回调
     * @param currentLanguage Current language
     */
    abstract fun updateText(currentLanguage: String?)
}
