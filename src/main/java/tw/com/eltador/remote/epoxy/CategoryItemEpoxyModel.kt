/*
 * Epoxy model for a heading row that shows one text. The generated subclass sets categoryName, and
 * bind writes it into the holder's text view.
 */
package tw.com.eltador.remote.epoxy

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.eltador.remote.cloudlang.ui.CloudTextView
import tw.com.eltador.remote.R

@EpoxyModelClass(layout = R.layout.layout_category)
abstract class CategoryItemEpoxyModel : EpoxyModelWithHolder<CategoryItemEpoxyModel.ViewHolder>() {

    @EpoxyAttribute
    var categoryName: String = ""

    override fun bind(holder: ViewHolder) {
        holder.tvName.text = categoryName
    }

    /**
     * bindView stores the row's root view. tvName is looked up lazily on first use and then
     * cached, so it depends on bindView having run before bind, which Epoxy ensures.
     */
    class ViewHolder : EpoxyHolder() {
        lateinit var itemView: View

        val tvName: AppCompatTextView by lazy {
            itemView.findViewById<CloudTextView>(R.id.textView)
        }

        override fun bindView(itemView: View) {
            this.itemView = itemView
        }
    }
}
