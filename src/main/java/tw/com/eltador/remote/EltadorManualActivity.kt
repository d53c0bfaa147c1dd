package tw.com.eltador.remote

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import dagger.hilt.android.AndroidEntryPoint
import tw.com.eltador.databinding.ActivityOptionsBinding
import tw.com.eltador.remote.views.EltadorOptionsFragment

/**
 * The manual: the help entries of [EltadorOptionsFragment] for one model, given as the extra
 * "currentDeviceName" (a DeviceName), which the activity-scoped SettingsViewModel reads from its
 * saved state.
 */
@AndroidEntryPoint
class EltadorManualActivity : Hilt_EltadorManualActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivityOptionsBinding.inflate(layoutInflater).root)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(NavigationClickListener(this))
        // Only on first creation: after a recreation the fragment manager restores the fragment
        // itself, and a second replace would swap it for a fresh, empty one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, EltadorOptionsFragment(), "EltadorOptionsFragment").commit()
        }
    }
}
