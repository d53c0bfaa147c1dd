package tw.com.eltador.remote

// The injector interfaces that Hilt_* classes of this package cast their components to (see DaggerEltadorApplication_HiltComponents_SingletonC).

interface EltadorApplication_GeneratedInjector {
    /**
     * Each method is implemented by a component class and called under this exact name by a Hilt_*
     * class, so a rename must change both.
     */
    fun injectEltadorApplication(application: EltadorApplication)
}

interface SplashActivity_GeneratedInjector {
    fun injectSplashActivity(activity: SplashActivity)
}

interface SettingsActivity_GeneratedInjector {
    fun injectSettingsActivity(activity: SettingsActivity)
}

interface EltadorManualActivity_GeneratedInjector {
    fun injectEltadorManualActivity(activity: EltadorManualActivity)
}
