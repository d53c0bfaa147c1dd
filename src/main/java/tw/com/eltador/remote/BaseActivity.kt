package tw.com.eltador.remote

import com.eltador.remote.cloudlang.ui.CloudTextActivity

/** Base of the app's activities: each follows the cloud-text language; a screen that shows words overrides updateText. */
abstract class BaseActivity : CloudTextActivity() {
    override fun updateText(currentLanguage: String) {}
}
