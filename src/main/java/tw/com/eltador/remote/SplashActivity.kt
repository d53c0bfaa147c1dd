package tw.com.eltador.remote

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.eltador.remote.cloudlang.LocalizeManager
import dagger.hilt.android.AndroidEntryPoint
import tw.com.eltador.databinding.ActivitySplashBinding
import tw.com.eltador.remote.views.adddevice.AddDeviceActivity

@AndroidEntryPoint
class SplashActivity : Hilt_SplashActivity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivitySplashBinding.inflate(layoutInflater).root)
        // a newer cloud text on the server replaces the local words
        LocalizeManager.checkForUpdate { updated -> Logger.debug("cloud text checked: $updated") }
        // The next screen opens after SPLASH_DELAY (2 s), whether or not the cloud text check has
        // finished.
        handler.postDelayed(::openNext, SPLASH_DELAY)
    }

    override fun onDestroy() {
        // Drops the pending openNext, so leaving during the splash opens no further screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** The language choice comes first until one has been saved, then the device list. */
    private fun openNext() {
        val next = if (LocalizeManager.hasSavedLanguage()) AddDeviceActivity::class.java else LanguageChooseActivity::class.java
        startActivity(Intent(this, next))
        // Finishing keeps the splash out of the back stack.
        finish()
    }

    companion object {
        const val SPLASH_DELAY = 2000L
    }
}
