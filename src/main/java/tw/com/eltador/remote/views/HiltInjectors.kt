package tw.com.eltador.remote.views

// The injector interface that Hilt_EltadorOptionsFragment casts its component to (see DaggerEltadorApplication_HiltComponents_SingletonC).

interface EltadorOptionsFragmentInjector {
    /**
     * The name and signature must match what Hilt_EltadorOptionsFragment calls after the cast.
     */
    fun injectEltadorOptionsFragment(fragment: EltadorOptionsFragment)
}
