package tw.com.eltador.remote.views.adddevice

// The injector interfaces that Hilt_* classes of this package cast their components to (see DaggerEltadorApplication_HiltComponents_SingletonC).

interface AddDeviceActivityInjector {
    /**
     * Each interface here is cast to by its Hilt_ class, so names and signatures must stay as they
     * are.
     */
    fun injectAddDeviceActivity(activity: AddDeviceActivity)
}

interface DeviceListFragmentInjector {
    fun injectDeviceListFragment(fragment: DeviceListFragment)
}

interface ChooseFragmentInjector {
    fun injectChooseFragment(fragment: ChooseFragment)
}

interface PairedDeviceFragmentInjector {
    fun injectPairedDeviceFragment(fragment: PairedDeviceFragment)
}

interface RenameDeviceFragmentInjector {
    fun injectRenameDeviceFragment(fragment: RenameDeviceFragment)
}
