/*
 * Opens a help page in WebViewActivity when one of the options fragment's entries reports a
 * change. The URL is built from the entry's key, the device model and the app language.
 */
package tw.com.eltador.remote

import android.content.Intent
import androidx.lifecycle.ViewModelProviders
import androidx.preference.Preference
import com.ixtetia.legee7.WebViewActivity
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.views.remote.RemoteViewModel

/**
 * The one listener of every help entry of [EltadorOptionsActivity.OptionsFragment]: opens the page
 * that HelpUrls.getUrl gives for the entry's key, the fragment's "Device" and the language.
 */
class PreferenceChangeListener(private val fragment: EltadorOptionsActivity.OptionsFragment) :
    Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val context = fragment.requireContext()
        // A missing "Device" argument gives DeviceName.UNKNOW; a value of another type throws
        // ClassCastException.
        val deviceName = fragment.arguments?.getSerializable("Device") as EltadorDevice.DeviceName?
            ?: EltadorDevice.DeviceName.UNKNOW
        // Uses the fragment-scoped RemoteViewModel from the shared factory; a null language
        // becomes an empty string.
        val language = ViewModelProviders
            .of(fragment, RemoteViewModelFactory.getInstance(context.applicationContext))
            .get(RemoteViewModel::class.java).language.value?.lowercase() ?: ""
        // The key loses its "option_" prefix, so "option_faq" is looked up as "faq"; keys without
        // the prefix pass through unchanged.
        val url = EltadorOptionsActivity.OptionsFragment.getUrl(preference.key.removePrefix("option_"), deviceName, language)
        fragment.startActivity(Intent(context, WebViewActivity::class.java).putExtra("URL", url))
        Logger.info("load url: $url")
        // Returning true lets the preference keep the new value.
        return true
    }
}
