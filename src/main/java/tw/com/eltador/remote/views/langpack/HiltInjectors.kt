package tw.com.eltador.remote.views.langpack

// The injector interface that Hilt_LanguagePackListFragment casts its component to (see DaggerEltadorApplication_HiltComponents_SingletonC).

interface LanguagePackListFragmentComponent {
    /**
     * The name and signature must match what Hilt_LanguagePackListFragment calls after the cast.
     */
    fun injectLanguagePackListFragment(fragment: LanguagePackListFragment)
}
