/*
 * Lets the user pick the app language from the list that LocalizeManager provides. The adapter
 * holds the rows and the selected key, and populateList rebuilds both from LocalizeManager.
 * Tapping a row switches the language at once and rebuilds the list. The confirm button applies
 * the adapter's selectedCode, then opens AddDeviceActivity when no language was saved before, or
 * simply closes.
 */
package tw.com.eltador.remote

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.eltador.remote.cloudlang.LocalizeManager
import com.eltador.remote.cloudlang.ui.CloudTextActivity
import tw.com.eltador.remote.adapter.LanguageAdapter
import tw.com.eltador.remote.util.TextViewHelper
import tw.com.eltador.remote.views.adddevice.AddDeviceActivity
import tw.com.eltador.remote.widget.ColorDividerDecoration

class LanguageChooseActivity : CloudTextActivity() {

    companion object

    private var adapter: LanguageAdapter? = null

    /**
     * 取得支援的語言清單（由 [LocalizeManager.locales] 生成），
     * 並以對應翻譯顯示。
     */
    private fun populateList() {
        val languages: List<LocalizeManager.Language> = LocalizeManager.allLangs
        // The translated name is looked up by list position, so the third language uses the word
        // key "Language__2"; the order of allLangs must match those keys.
        val list = languages.mapIndexed { index, item ->
            LanguageAdapter.LanguageItem(
                item,
                LocalizeManager.getWord("Language__$index")
            )
        }
        // selectedCode is read back from LocalizeManager rather than taken from the clicked row,
        // and it is set before the notify so rebound rows show the check on the current key.
        adapter?.selectedCode = LocalizeManager.getCurrentLangKey()
        adapter?.items = list
        adapter?.notifyDataSetChanged()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The switching flag stays true across the super call and the list rebuild, and is cleared
        // only after both.
        LocalizeManager.setLanguageSwitching(true)
        super.onConfigurationChanged(newConfig)
        populateList()  // Update UI with new language
        LocalizeManager.setLanguageSwitching(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_languages_chiose)
        adapter = LanguageAdapter()
        // Row clicks switch the language right away and repopulate, so the translated names and
        // the check mark follow the new language before the user confirms.
        adapter?.setOnItemClickListener { _, _, item ->
            // 點選即切換語言並重新整理清單
            LocalizeManager.switchLanguage(item.language.key, true)
            populateList()
        }
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@LanguageChooseActivity)
            addItemDecoration(ColorDividerDecoration(TextViewHelper.dpToPx(1), Color.parseColor("#cccccc")))
            adapter = this@LanguageChooseActivity.adapter
        }

        // 首次設定：套用選定語言後進入 add device。
        // 非首次：套用語言後關閉畫面，不跳轉 add device。
        findViewById<FrameLayout>(R.id.btnConfirm).setOnClickListener {
            // This is computed before switchLanguage runs, so it reflects the saved state from
            // before this confirmation.
            val firstTime = !LocalizeManager.hasSavedLanguage()
            LocalizeManager.switchLanguage(adapter?.selectedCode.orEmpty())
            // 防止連點：按下後立即 disable
            findViewById<FrameLayout>(R.id.btnConfirm).isEnabled = false
            if (firstTime) {
                // 首次語言選完 → 進入 add device
                val intent = Intent(this@LanguageChooseActivity, AddDeviceActivity::class.java)
                // With CLEAR_TOP, an AddDeviceActivity already in the task has the activities
                // above it closed instead of getting a second copy stacked on top.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            } else {
                finish()
            }
        }
        // The first fill runs after the adapter is attached to the RecyclerView, so its notify
        // reaches the view.
        populateList()
    }

    /**
     * Nothing is refreshed here; the list text is rebuilt by populateList from the click handler
     * and onConfigurationChanged.
     */
    override fun updateText(currentLanguage: String) {
    }
}
