/*
 * Shows a help menu for the connected device as a preference screen and opens each chosen entry as
 * a web page. When the preferences are created, the language in RemoteViewModel is refreshed,
 * every option gets the shared click listener, and some categories are hidden for two models. A
 * click strips the option prefix from the preference key and builds the page address from that
 * key, the device name held by SettingsViewModel and the lowercased language. It then starts
 * WebViewActivity with that address, the entry title and a toolbar flag.
 */
package tw.com.eltador.remote.views

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import dagger.hilt.android.AndroidEntryPoint
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.R
import com.ixtetia.legee7.WebViewActivity
import tw.com.eltador.remote.core.EltadorDevice.DeviceName
import tw.com.eltador.remote.views.options.SettingsViewModel
import tw.com.eltador.remote.views.remote.RemoteViewModel

@AndroidEntryPoint
class EltadorOptionsFragment : Hilt_EltadorOptionsFragment() {
    /**
     * Scoped to the hosting activity, so the current device name is shared with other screens of
     * that activity rather than owned by this fragment.
     */
    private val settingsViewModel: SettingsViewModel by activityViewModels()
    /**
     * Scoped to this fragment, so the language it holds lives only as long as this fragment does.
     */
    private val remoteViewModel: RemoteViewModel by viewModels()

    companion object {

        // Maps an option key to its page address. For example, key "faq" with ELTADOR198 and
        // locale "en" gives a help path ending in ELTADOR198/FAQ.php?language=en. "official"
        // ignores both device and locale, and any key not listed returns an empty string.
        fun buildHelpUrl(key: String, deviceName: DeviceName, locale: String): String {

            // The help pages put the model name in the path, while "menu" and "guide_video" pass
            // it as a query parameter with "ELTADOR" removed, so ELTADOR288 becomes "288".
            return when (key) {
                "about_eltador" ->
                    String.format(
                        "http://www.vendor.example/app_document/help/%s/Introduction.php?language=%s",
                        deviceName.name,
                        locale
                    )
                "instructions" ->
                    String.format(
                        "http://www.vendor.example/app_document/help/%s/Instructions.php?language=%s",
                        deviceName.name,
                        locale
                    )

                "cleaning_and_maintainance" ->
                    String.format(
                        "http://www.vendor.example/app_document/help/%s/Maintainance.php?language=%s",
                        deviceName.name,
                        locale
                    )
                "faq" ->
                    String.format(
                        "http://www.vendor.example/app_document/help/%s/FAQ.php?language=%s",
                        deviceName.name,
                        locale
                    )
                "menu" ->
                    String.format(
                        "http://www.vendor.example/app_document/ManualPDF.php?language=%s&model=%s",
                        locale,
                        deviceName.name.replace("ELTADOR", "")
                    )
                "guide_video" ->
                    String.format(
                        "https://www.vendor.example/app_document/DemoVideo.php?language=%s&model=%s",
                        locale,
                        deviceName.name.replace("ELTADOR", "")
                    )
                "official" -> "http://www.vendor.example"
                else -> ""
            }
        }

        // Category and option keys share the same suffix, so "faq" becomes "category_faq" here and
        // "option_faq" in optionKey. Both must match the keys in the preference XML for
        // findPreference to locate them.
        fun categoryKey(key: String): String {
            return "category_$key"
        }

        fun optionKey(key: String): String {
            return "option_$key"
        }
    }

    private val clickListener = Preference.OnPreferenceClickListener {

        // Inverts optionKey, turning "option_faq" back into "faq" so buildHelpUrl can match it.
        val key = it.key.removePrefix("option_")
        // Built at click time, so it uses the language as last updated; a null language yields an
        // empty locale value in the address.
        val helpUrl = buildHelpUrl(
            key,
            settingsViewModel.currentDeviceName, remoteViewModel.language.value?.toLowerCase() ?: ""
        )
        val intentBuilder = Intent(context, WebViewActivity::class.java)
        intentBuilder.putExtra("URL", helpUrl)
        intentBuilder.putExtra("TITLE", it.title.toString())
        intentBuilder.putExtra("SHOW_TOOLBAR", true)
        startActivity(intentBuilder)
        Logger.info("load url: $helpUrl")

        // Returning true marks the click as handled.
        true
    }

    /**
     * For the two models that call this, the about entry and the instructions, maintenance and FAQ
     * categories are hidden; the video category is hidden only for ELTADOR288.
     */
    private fun hideCategories() {
        findPreference<Preference>(optionKey("about_eltador"))?.isVisible = false
        // Each lookup is null-safe, so a key absent from the inflated XML is skipped instead of
        // failing.
        findPreference<Preference>(categoryKey("instructions"))?.let {
            (it as PreferenceCategory).isVisible = false
        }
        findPreference<Preference>(categoryKey("cleaning_and_maintainance"))?.let {
            (it as PreferenceCategory).isVisible = false
        }
        findPreference<Preference>(categoryKey("faq"))?.let {
            (it as PreferenceCategory).isVisible = false
        }
        if (settingsViewModel.currentDeviceName == DeviceName.ELTADOR288)
            findPreference<Preference>(categoryKey("guide_video"))?.let {
                (it as PreferenceCategory).isVisible = false
            }
    }

    private fun setupPreferences() {
        findPreference<Preference>(optionKey("about_eltador"))?.setOnPreferenceClickListener(clickListener)
        findPreference<Preference>(optionKey("instructions"))?.setOnPreferenceClickListener(clickListener)
        findPreference<Preference>(optionKey("cleaning_and_maintainance"))?.setOnPreferenceClickListener(clickListener)
        findPreference<Preference>(optionKey("faq"))?.setOnPreferenceClickListener(clickListener)
        findPreference<Preference>(optionKey("menu"))?.setOnPreferenceClickListener(clickListener)
        findPreference<Preference>(optionKey("guide_video"))?.setOnPreferenceClickListener(clickListener)
        findPreference<Preference>(optionKey("official"))?.setOnPreferenceClickListener(clickListener)

        // Only ELTADOR198 and ELTADOR288 hide categories; every other model keeps the full menu.
        when (settingsViewModel.currentDeviceName) {
            DeviceName.ELTADOR198 -> hideCategories()
            DeviceName.ELTADOR288 -> hideCategories()
            else -> {}
        }
    }

    private fun initRemoteViewModel() {
        // requireContext throws when the fragment is detached; this runs from onCreatePreferences,
        // while a context is attached.
        remoteViewModel.updateLanguage(requireContext())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reloads the language after a configuration change such as a locale switch, so later
        // clicks build addresses in the new language.
        remoteViewModel.updateLanguage(context?.applicationContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lets the list mirror itself for right-to-left locales; listView only exists once the
        // view has been created, which is why this is set here.
        listView.layoutDirection = View.LAYOUT_DIRECTION_LOCALE
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        Logger.debug("onCreatePreferences rootKey=${rootKey}")
        // Inflation must come before setupPreferences, because findPreference only sees
        // preferences already in the tree.
        setPreferencesFromResource(R.xml.eltador_help_options, rootKey)
        Logger.debug("args d: ${settingsViewModel.currentDeviceName}")
        initRemoteViewModel()
        setupPreferences()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
