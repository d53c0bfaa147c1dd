/*
 * Builds a list with a heading, one row per installed pack, a second heading and one row per
 * remote pack not already installed. Row clicks and play clicks are turned into Callback calls,
 * and header rows are subtracted from the adapter position. The lists and the current codes are
 * public vars, so changes to them appear only after the next model build.
 */
package tw.com.eltador.remote.epoxy

import android.view.View
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.OnModelClickListener
import com.eltador.remote.cloudlang.LocalizeManager as L
import tw.com.eltador.remote.data.dto.LanguagePackage
import tw.com.eltador.remote.data.dto.RemoteLanguagePack

class LanguagePackController(
        var existList: List<LanguagePackage> = emptyList(),
        var remoteList: List<RemoteLanguagePack> = emptyList(),
        var callback: Callback? = null
) : EpoxyController() {

    /**
     * Compared with an installed pack's code followed by its subCode (code "ab" and subCode "C"
     * give "abC") or with a remote languageCode to mark the selected row.
     */
    var currentLanguage: String = ""
    /**
     * A remote row is selectable only when its languageCode equals this value, so null leaves
     * every remote row unselectable.
     */
    var currentExistLanguagePackCode: String? = null

    override fun buildModels() {
        CategoryItemEpoxyModel_().apply {
            id("category_exist")
            categoryName(L["A3-100T01"]) // 目前已存在的語言包
        }.also { add(it) }

        existList.forEach { lp ->
            LanguagePackItemEpoxyModel_().apply {
                // Model ids must be unique within the controller. Epoxy rejects duplicates unless
                // duplicate filtering is turned on.
                id("${lp.code}${lp.subCode}")
                title(L["A3-202${lp.code}${lp.subCode}"]) // 目前語言包名稱
                selected("$currentLanguage" == "${lp.code}${lp.subCode}")
                itemClickListener(ExistPackClickListener(lp, this@LanguagePackController))
                playClickListener(ExistPackLongClickListener(lp, this@LanguagePackController))

                // Installed rows are always selectable, unlike remote rows.
                selectable(true)
            }.also { add(it) }
        }

        CategoryItemEpoxyModel_().apply {
            id("category_remote")
            categoryName(L["A3-100T02"]) // 未存在的遠端語言包
        }.also { add(it) }

        // Drops remote packs whose languageCode matches an installed code plus subCode, so each
        // pack appears only once. This also keeps remote ids from colliding with installed ids.
        remoteList.filter { pack ->
            !existList.any { lp -> "${lp.code}${lp.subCode}" == pack.languageCode }
        }.forEach { pack ->
            LanguagePackItemEpoxyModel_().apply {
                id(pack.languageCode)
                title(L["A3-202${pack.languageCode}"]) // 遠端語言包名稱
                selected(currentLanguage == pack.languageCode)
                itemClickListener(RemotePackClickListener(pack, this@LanguagePackController))
                playClickListener(RemotePackLongClickListener(pack, this@LanguagePackController))

                selectable(currentExistLanguagePackCode == pack.languageCode)
            }.also { add(it) }
        }
    }

    private class ExistPackClickListener(
            private val lp: LanguagePackage,
            private val controller: LanguagePackController
    ) : OnModelClickListener<LanguagePackItemEpoxyModel_, LanguagePackItemEpoxyModel.ViewHolder> {
        override fun onClick(model: LanguagePackItemEpoxyModel_, parentView: LanguagePackItemEpoxyModel.ViewHolder, clickedView: View, position: Int) {
            // Subtracting 1 skips the first heading. The first installed row sits at adapter
            // position 1 and reports index 0 in existList.
            controller.callback?.onExistPackChanged(position - 1, lp, false)
        }
    }

    private class ExistPackLongClickListener(
            private val lp: LanguagePackage,
            private val controller: LanguagePackController
    ) : OnModelClickListener<LanguagePackItemEpoxyModel_, LanguagePackItemEpoxyModel.ViewHolder> {
        override fun onClick(model: LanguagePackItemEpoxyModel_, parentView: LanguagePackItemEpoxyModel.ViewHolder, clickedView: View, position: Int) {
            // Same as the row click, but reached through the play listener, so isLongClick is
            // true.
            controller.callback?.onExistPackChanged(position - 1, lp, true)
        }
    }

    private class RemotePackClickListener(
            private val pack: RemoteLanguagePack,
            private val controller: LanguagePackController
    ) : OnModelClickListener<LanguagePackItemEpoxyModel_, LanguagePackItemEpoxyModel.ViewHolder> {
        override fun onClick(model: LanguagePackItemEpoxyModel_, parentView: LanguagePackItemEpoxyModel.ViewHolder, clickedView: View, position: Int) {
            // Subtracting 2 removes both headings but not the installed rows. With three installed
            // packs, the first remote row at position 5 reports 3.
            controller.callback?.onRemotePackChanged(position - 2, pack, false)
        }
    }

    private class RemotePackLongClickListener(
            private val pack: RemoteLanguagePack,
            private val controller: LanguagePackController
    ) : OnModelClickListener<LanguagePackItemEpoxyModel_, LanguagePackItemEpoxyModel.ViewHolder> {
        override fun onClick(model: LanguagePackItemEpoxyModel_, parentView: LanguagePackItemEpoxyModel.ViewHolder, clickedView: View, position: Int) {
            controller.callback?.onRemotePackChanged(position - 2, pack, true)
        }
    }

    /**
     * isLongClick is false for a row click and true when the model's play click listener fires.
     */
    interface Callback {
        fun onRemotePackChanged(position: Int, pack: RemoteLanguagePack, isLongClick: Boolean)
        fun onExistPackChanged(position: Int, pack: LanguagePackage, isLongClick: Boolean)
    }
}
