package tw.com.eltador.remote

import com.eltador.remote.cloudlang.ui.CloudTextActivity
import com.eltador.remote.cloudlang.ui.CloudTextView

/** Base of the app's activities: each shows its words again in the language the user switches to. */
abstract class BaseActivity : CloudTextActivity() {
    override fun updateText(currentLanguage: String) {
        // Fragments' views sit under the decor view too, so they are refreshed along with the
        // activity's own.
        CloudTextView.refreshAll(window.decorView)
    }
}
