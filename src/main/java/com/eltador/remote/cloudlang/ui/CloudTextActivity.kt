/*
 * Base activity whose subclasses redraw their text in updateText whenever the language published
 * by LocalizeManager's live data changes. onCreate subscribes with the activity as lifecycle
 * owner, so the callback fires only while the activity is started and gets the latest value when
 * it becomes active. Configuration changes are passed on to LocalizeManager.
 */
package com.eltador.remote.cloudlang.ui

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.eltador.remote.cloudlang.LocalizeManager

abstract class CloudTextActivity : AppCompatActivity() {

    private fun handleOnLanguageChanged(currentLanguage: String) {
        updateText(currentLanguage)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocalizeManager.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //监听语言的修改
        Log.d("CloudLang","setup ob")
        LocalizeManager.getLanguageLiveData().observe(this, Observer(::handleOnLanguageChanged))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalizeManager.getLanguageLiveData().removeObserver(Observer(::handleOnLanguageChanged))
    }

    /**
     * 当语言发生改变的回调
     * @param currentLanguage Current language
     */
    abstract fun updateText(currentLanguage: String)
}
