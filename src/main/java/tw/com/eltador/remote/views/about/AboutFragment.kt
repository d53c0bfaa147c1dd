/*
 * Shows the app version with a fixed " 2.8" suffix and the name of the current language, and opens
 * the language picker when the language row is tapped.
 */
package tw.com.eltador.remote.views.about

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.eltador.remote.cloudlang.LocalizeManager
import dagger.hilt.android.AndroidEntryPoint
import tw.com.eltador.databinding.FragmentAboutBinding
import tw.com.eltador.remote.LanguageChooseActivity
import tw.com.eltador.remote.core.BaseFragment

@AndroidEntryPoint
class AboutFragment : BaseFragment<FragmentAboutBinding>() {
    override fun showVersionAndLanguage(version: String?) {
        super.showVersionAndLanguage(version)
        // The label is shown afresh in the current language before the version is appended.
        binding.tvVersion.updateDisplay()
        binding.tvVersion.append(" 2.8")
        // If no current language is set, the null name leaves the label empty.
        binding.tvLang.text = LocalizeManager.currentLanguage?.name
    }

    override fun setupViews(view: View, savedInstanceState: Bundle?) {
        binding.layoutLanguage.setOnClickListener {
            val intent = Intent(requireContext(), LanguageChooseActivity::class.java)
            startActivity(intent)
        }
        // This first append runs once at setup; later refreshes go through showVersionAndLanguage,
        // which rebuilds the label before appending again.
        binding.tvVersion.append(" 2.8")
        binding.tvLang.text = LocalizeManager.currentLanguage?.name
    }

    override fun onInitData() {

    }
}
