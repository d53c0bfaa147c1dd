/*
 * Shows language rows with the native name, the translated name and a check mark on the row whose
 * key equals selectedCode. The owner assigns items and selectedCode and then calls
 * notifyDataSetChanged itself. Clicks pass through a debounced listener to the one callback stored
 * by setOnItemClickListener.
 */
package tw.com.eltador.remote.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.eltador.remote.cloudlang.LocalizeManager
import com.eltador.remote.cloudlang.ui.CloudTextView
import tw.com.eltador.remote.R
import tw.com.eltador.remote.util.TextViewHelper

class LanguageAdapter : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {
    var items: List<LanguageItem> = ArrayList<LanguageItem>()
    var selectedCode: String? = null
    private var itemClickListener: ((holder: ViewHolder, position: Int, item: LanguageItem) -> Unit)? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    data class LanguageItem(val language: LocalizeManager.Language, val translateName:String)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_language, parent, false)
        return ViewHolder(view).also { holder ->
            TextViewHelper.setDebouncedClickListener(holder.itemView) {
                // A holder that is unbound or being removed reports NO_POSITION, and indexing
                // items with it would throw.
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setDebouncedClickListener
                dispatchItemClick(holder, holder.adapterPosition, items[holder.adapterPosition])
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<CloudTextView>(R.id.tvLanguageName).text = item.language.name
        holder.itemView.findViewById<CloudTextView>(R.id.tvTranslated).text = item.translateName
        // Visibility is set in both branches because a recycled view keeps the previous row's
        // state.
        holder.itemView.findViewById<AppCompatImageView>(R.id.cbSelected).visibility =
            if (selectedCode == item.language.key) View.VISIBLE else View.GONE
    }

    fun dispatchItemClick(holder: ViewHolder, position: Int, item: LanguageItem) {
        // With no listener set, clicks are silently ignored.
        itemClickListener?.invoke(holder, position, item)
    }

    /**
     * Each call replaces the previous listener.
     */
    fun setOnItemClickListener(listener: (holder: ViewHolder, position: Int, item: LanguageItem) -> Unit) {
        this.itemClickListener = listener
    }
}
