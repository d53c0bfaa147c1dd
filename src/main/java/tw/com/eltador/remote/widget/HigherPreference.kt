package tw.com.eltador.remote.widget

import android.content.Context
import android.util.AttributeSet

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.eltador.remote.cloudlang.ui.CloudTextView

class HigherPreference : Preference {
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {}
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context?) : super(context) {}

    /**
     * Passes the bound title back through CloudTextView.displayString with its own text. A null
     * holder, or a title that is not a CloudTextView, skips this step.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        val titleView: CloudTextView? = holder?.itemView?.findViewById<android.view.View?>(android.R.id.title) as? CloudTextView;
        titleView.apply {
            titleView?.displayString(titleView.text.toString())
        }
    }

    /**
     * Only delegates to the superclass.
     */
    override fun setTitle(text: CharSequence?) {
        super.setTitle(text)
    }
}
