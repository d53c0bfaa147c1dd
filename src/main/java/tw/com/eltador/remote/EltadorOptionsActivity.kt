/*
 * Shows a help-options screen. The activity sets up the toolbar and hosts one preference fragment,
 * passing its launch extras on as the fragment's arguments. The fragment inflates the help
 * preferences, reads the device model from the "Device" argument, gets a RemoteViewModel and
 * attaches a context to it, then binds one shared change listener to each help option. For two
 * models it hides some entries. The companion builds help page addresses from a key, a model and a
 * locale, and maps short keys to the preference keys.
 */
package tw.com.eltador.remote

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.views.remote.RemoteViewModel

class EltadorOptionsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_options)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(NavigationClickListener(this))
        // On recreation the fragment manager restores the tagged fragment, so a new one is added
        // only when none is found under that tag; otherwise two fragments would stack in the
        // container.
        if ((savedInstanceState == null) || (supportFragmentManager.findFragmentByTag("EltadorOptionsFragment") == null)) {
            // The extras carry the "Device" model that onCreatePreferences reads.
            val optionsFragment = OptionsFragment().apply { arguments = intent.extras }
            supportFragmentManager.beginTransaction().replace(R.id.container, optionsFragment, "EltadorOptionsFragment").commit()
        }
    }

    class OptionsFragment : PreferenceFragmentCompat() {
        private lateinit var viewModel: RemoteViewModel

        /**
         * Stays UNKNOW until onCreatePreferences reads the argument, and UNKNOW keeps every entry
         * visible.
         */
        private var deviceName: EltadorDevice.DeviceName = EltadorDevice.DeviceName.UNKNOW

        /**
         * One listener instance serves all six options, so it must tell them apart by the
         * preference it receives.
         */
        private val preferenceListener: Preference.OnPreferenceChangeListener = PreferenceChangeListener(this@OptionsFragment)

        /**
         * Runs only after the preference tree is inflated. For "attention" it hides the single
         * option ("option_attention"), while for the others it hides whole categories such as
         * "category_faq". A key absent from the XML yields null and is skipped.
         */
        private fun hideCategories() {
            findPreference<Preference>(OptionsFragment.HelpUrls.optionKey("attention"))?.isVisible = false
            findPreference<PreferenceCategory>(OptionsFragment.HelpUrls.categoryKey("instructions"))?.isVisible = false
            findPreference<PreferenceCategory>(OptionsFragment.HelpUrls.categoryKey("faq"))?.isVisible = false
            // ELTADOR288 also loses its guide video category, on top of the entries hidden for every
            // reduced model.
            if (deviceName == EltadorDevice.DeviceName.ELTADOR288)
                findPreference<PreferenceCategory>(
                    OptionsFragment.HelpUrls.categoryKey("guide_video")
                )?.isVisible = false
        }

        private fun bindPreferenceListeners() {
            findPreference<Preference>(HelpUrls.optionKey("attention"))?.onPreferenceChangeListener = preferenceListener
            findPreference<Preference>(HelpUrls.optionKey("instructions"))?.onPreferenceChangeListener =
                preferenceListener
            findPreference<Preference>(HelpUrls.optionKey("faq"))?.onPreferenceChangeListener = preferenceListener
            findPreference<Preference>(HelpUrls.optionKey("menu"))?.onPreferenceChangeListener = preferenceListener
            findPreference<Preference>(HelpUrls.optionKey("guide_video"))?.onPreferenceChangeListener =
                preferenceListener
            findPreference<Preference>(HelpUrls.optionKey("official"))?.onPreferenceChangeListener = preferenceListener

            // Only ELTADOR198 and ELTADOR288 get a reduced menu. Every other model, UNKNOW included,
            // keeps all entries.
            when (deviceName) {
                EltadorDevice.DeviceName.ELTADOR198 -> hideCategories()
                EltadorDevice.DeviceName.ELTADOR288 -> hideCategories()
                else -> {}
            }
        }

        private fun initViewModel() {
            // The !! requires the fragment to be attached when this runs, and the factory is given
            // the application context.
            viewModel = ViewModelProviders
                .of(this, RemoteViewModelFactory.getInstance(context!!.applicationContext))
                .get(RemoteViewModel::class.java)
            // Here the fragment's own context is attached, while a configuration change later
            // re-attaches the application context.
            viewModel.attach(context)
        }

        override fun onConfigurationChanged(newConfig: Configuration) {
            super.onConfigurationChanged(newConfig)
            // viewModel is lateinit, so this relies on onCreatePreferences having already run
            // initViewModel.
            viewModel.attach(context?.applicationContext)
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
            // Lets the list mirror its layout under right-to-left locales.
            listView.layoutDirection = View.LAYOUT_DIRECTION_LOCALE
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            Logger.log("onCreatePreferences rootKey=$rootKey")
            // Order matters: preferences must be inflated before findPreference can find them, and
            // deviceName must be set before bindPreferenceListeners decides what to hide.
            setPreferencesFromResource(R.xml.eltador_help_options, rootKey)
            // A missing argument or a null value falls back to UNKNOW, but a value of another type
            // makes the cast throw.
            deviceName = arguments?.getSerializable("Device") as EltadorDevice.DeviceName? ?: EltadorDevice.DeviceName.UNKNOW
            initViewModel()
            bindPreferenceListeners()
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        /**
         * For example, if a model's introName is "ELTADOR198", getUrl("menu", that model, "en")
         * ends with "ManualPDF.php?language=en&model=198", because the "ELTADOR" prefix is
         * stripped for the menu and video pages.
         */
        companion object HelpUrls {
            // Builds the help page address for a preference key; unknown keys give an empty string.
            fun getUrl(key: String, deviceName: EltadorDevice.DeviceName, locale: String): String =
                when (key) {
                    "official" -> "http://www.maker.example"
                    "attention" -> "http://www.maker.example/app_document/help/" +
                            "${deviceName.introName}/Attention.php?language=$locale"
                    "faq" -> "http://www.maker.example/app_document/help/" +
                            "${deviceName.introName}/FAQ.php?language=$locale"
                    "menu" -> "http://www.maker.example/app_document/ManualPDF.php" +
                            "?language=$locale&model=${deviceName.introName.replace("ELTADOR", "")}"
                    "instructions" -> "http://www.maker.example/app_document/help/" +
                            "${deviceName.introName}/Instructions.php?language=$locale"
                    "guide_video" -> "https://www.maker.example/app_document/DemoVideo.php" +
                            "?language=$locale&model=${deviceName.introName.replace("ELTADOR", "")}"
                    else -> ""
                }

            /**
             * These prefixes must match the keys in eltador_help_options. For example,
             * optionKey("faq") gives "option_faq" and categoryKey("faq") gives "category_faq".
             */
            fun optionKey(key: String): String = "option_$key"
            fun categoryKey(key: String): String = "category_$key"
        }   // companion object
    }   // class OptionsFragment
}
