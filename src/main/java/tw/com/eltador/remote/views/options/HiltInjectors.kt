package tw.com.eltador.remote.views.options

// The injector interface that Hilt_SettingsFragment casts its component to (see DaggerEltadorApplication_HiltComponents_SingletonC).

interface SettingsFragmentComponent {
    /**
     * The name and signature must match what Hilt_SettingsFragment calls after the cast.
     */
    fun injectSettingsFragment(fragment: SettingsFragment)
}
