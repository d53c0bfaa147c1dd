/*
 * Applies device events to the fragment. A language info event updates the view model and marks
 * the current language. It treats the last package as the pack compared with the remote list and
 * the rest as existList, then rebuilds the list once. A matching OTA-done result completes the
 * progress UI and cancels the timeout check. Both that result and a language setup result ask the
 * device for its volume.
 */
package tw.com.eltador.remote.views.langpack

import tw.com.eltador.remote.Config
import tw.com.eltador.remote.core.EltadorDataProcessor
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.core.ResultParser
import tw.com.eltador.remote.data.dto.LanguagePackage
import tw.com.eltador.remote.dialog.DialogHelper
import com.eltador.remote.cloudlang.LocalizeManager

class EventCallback(private val fragment: LanguagePackListFragment) : EltadorDataProcessor.SimpleOnEventCallback() {

    override fun onLanguageInfoReceived(
        volume: Int,
        currentLanguage: Int,
        languageCount: Int,
        languagePackages: List<LanguagePackage>,
        result: ResultParser.Result
    ) {
        super.onLanguageInfoReceived(
            volume,
            currentLanguage,
            languageCount,
            languagePackages,
            result
        )
        // The view model is updated first, so a recreated view starts from these packages in
        // afterViewCreated.
        fragment.viewModel.updateLanguagePackages(languagePackages)
        fragment.viewModel.deviceLanguage = currentLanguage
        try {
            // currentLanguage is a 1-based index into the packages; an out-of-range value only logs.
            fragment.controller.currentLanguage =
                languagePackages[currentLanguage - 1].let { it.code + it.subCode }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // With four packages, the fourth becomes existLanguagePackCode and existList keeps the
        // first three.
        fragment.existLanguagePackCode = languagePackages.last().let {
            it.code + it.subCode
        }
        fragment.controller.currentExistLanguagePackCode = fragment.existLanguagePackCode
        Config.log("existLanguagePackCode: ${fragment.existLanguagePackCode}")
        fragment.controller.existList = languagePackages.dropLast(1)
        // This runs after every controller field is set, so the list is rebuilt once with
        // consistent data.
        fragment.controller.requestModelBuild()
    }

    override fun onOtaDone(result: ResultParser.Result) {
        super.onOtaDone(result)
        if (result.fetchCmd() == "E0020100") {
            fragment.sendRequestVolume()
            Config.log("FWLOOP: OTA完成")
            fragment.progressDialog?.setStep(100)
            // Removing message 1 stops TimeoutHandler from reporting a failure after a success.
            fragment.timeoutHandler.removeMessages(1)
            EltadorDevice.get()?.removeOnProgressChangedListener(fragment)
            fragment.hideProgressDialog()
            // requireContext throws once the fragment is detached; the exception is only printed.
            try {
                DialogHelper.showDialog(
                    fragment.requireContext(),
                    "${LocalizeManager.getString("A3-100A05")}\n${LocalizeManager.getString("A301A12")}",
                    false,
                    NoOpClickListener,
                    null, null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onSetupLanguageInfoResult(result: ResultParser.Result) {
        super.onSetupLanguageInfoResult(result)
        fragment.sendRequestVolume()
    }
}
