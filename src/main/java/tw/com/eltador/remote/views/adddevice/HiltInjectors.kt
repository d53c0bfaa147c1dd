package tw.com.eltador.remote.views.adddevice

// The injector interfaces that Hilt_* classes of this package cast their components to (see DaggerEltadorApplication_HiltComponents_SingletonC).

interface AddDeviceActivityInjector {
    fun injectAddDeviceActivity(activity: AddDeviceActivity)
}
