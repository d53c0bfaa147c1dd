/*
 * Renders one language pack row for an Epoxy list. bind copies the title, the two selection flags
 * and two click listeners onto views that the nested holder looks up lazily from the row layout.
 * The holder must receive its root view through bindView before bind reads any of its views.
 */
package tw.com.eltador.remote.epoxy

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.eltador.remote.cloudlang.ui.CloudTextView
import tw.com.eltador.remote.EltadorApplication
import tw.com.eltador.remote.R
import tw.com.eltador.remote.util.bindVisibility

/**
 * Epoxy model: language pack item
 */
@EpoxyModelClass(layout = R.layout.layout_lang_pack_item)
abstract class LanguagePackItemEpoxyModel : EpoxyModelWithHolder<LanguagePackItemEpoxyModel.ViewHolder>() {

    @EpoxyAttribute
    var title = ""

    @EpoxyAttribute
    var playClickListener: View.OnClickListener? = null

    @EpoxyAttribute
    var selectable = false

    @EpoxyAttribute
    var selected = false

    @EpoxyAttribute
    var itemClickListener : View.OnClickListener? = null

    /**
     * A selected row draws its title in colorPrimary and any other row in black. Only selectable
     * drives the check icon, so the two flags are set independently.
     */
    override fun bind(holder: ViewHolder) {
        holder.tvTitle.text = title
        holder.tvTitle.setTextColor(ContextCompat.getColor(EltadorApplication.appContext(),
            if (selected)
                R.color.colorPrimary
            else
                R.color.black
        ))
        holder.ivSelect.bindVisibility { selectable }
        holder.itemView.setOnClickListener(itemClickListener)
        holder.btnPlay.setOnClickListener(playClickListener)
    }

    class ViewHolder: EpoxyHolder() {

        /**
         * Each lookup runs once per holder, on first access, and needs itemView. Reading any of
         * these views before bindView throws on the unset lateinit.
         */
        val tvTitle: AppCompatTextView by lazy {
            itemView.findViewById<CloudTextView>(R.id.tvTitle)
        }

        val btnPlay: AppCompatImageView by lazy {
            itemView.findViewById<AppCompatImageView>(R.id.btnPlay)
        }

        val ivSelect: AppCompatImageView by lazy {
            itemView.findViewById<AppCompatImageView>(R.id.ivSelected)
        }

        lateinit var itemView: View
        override fun bindView(itemView: View) {
            this.itemView = itemView
        }
    }
}
