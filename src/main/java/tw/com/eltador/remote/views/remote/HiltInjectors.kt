package tw.com.eltador.remote.views.remote

// The injector interface that Hilt_RemoteActivity casts its component to (see DaggerEltadorApplication_HiltComponents_SingletonC).

interface RemoteActivityComponent {
    /**
     * The name and signature must match what Hilt_RemoteActivity calls after the cast.
     */
    fun injectRemoteActivity(activity: RemoteActivity)
}
