package tw.com.eltador.remote.views.about

// The injector interface that Hilt_AboutFragment casts its component to (see DaggerEltadorApplication_HiltComponents_SingletonC).

interface AboutFragmentInjector {
    /**
     * The name and signature must match what Hilt_AboutFragment calls after the cast.
     */
    fun injectAboutFragment(fragment: AboutFragment)
}
