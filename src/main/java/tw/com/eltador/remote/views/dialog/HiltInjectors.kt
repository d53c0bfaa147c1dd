package tw.com.eltador.remote.views.dialog

// The injector interfaces that Hilt_* classes of this package cast their components to (see DaggerEltadorApplication_HiltComponents_SingletonC).

interface HBProgressDialogComponent {
    /**
     * Each interface is cast to by its Hilt_ dialog, so names and signatures must stay as they
     * are.
     */
    fun injectHBProgressDialog(dialog: HBProgressDialog)
}

interface UpdateModeDialogComponent {
    fun injectUpdateModeDialog(dialog: UpdateModeDialog)
}

interface PlayerProgressDialogComponent {
    fun injectPlayerProgressDialog(dialog: PlayerProgressDialog)
}
