package tw.com.eltador.remote.views.voice

// The injector interface that Hilt_VoiceListFragment casts its component to (see DaggerEltadorApplication_HiltComponents_SingletonC).

interface VoiceListFragmentComponent {
    /**
     * The name and signature must match what Hilt_VoiceListFragment calls after the cast.
     */
    fun injectVoiceListFragment(fragment: VoiceListFragment)
}
