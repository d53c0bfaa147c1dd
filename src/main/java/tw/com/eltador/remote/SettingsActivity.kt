/*
 * Shows the settings screen and copies its launch extras into SettingsViewModel: the parcelable
 * "localDevice" and the "forceUpdate" and "isUpdateMode" flags.
 */
package tw.com.eltador.remote

import android.os.Bundle
import androidx.activity.viewModels
import tw.com.eltador.remote.views.options.SettingsViewModel

class SettingsActivity : Hilt_SettingsActivity() {
    private val viewModel: SettingsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        viewModel.currentLocalDevice = intent.extras?.getParcelable("localDevice")
        // A missing extras bundle gives false, as an absent key does.
        viewModel.isForceUpdate = intent.extras?.getBoolean("forceUpdate") ?: false
        viewModel.isUpdateMode = intent.extras?.getBoolean("isUpdateMode") ?: false
    }
}
