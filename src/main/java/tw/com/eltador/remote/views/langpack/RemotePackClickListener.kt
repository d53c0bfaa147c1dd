/*
 * Handles the positive button of the download confirmation. In update mode it downloads the
 * device-specific OTA info file into filesDir and lets DownloadCallback continue. The remote name
 * is the lowercased device name plus "_ota_info.txt", and the local name is ota_info.json. Outside
 * update mode it opens the update mode dialog and downloads nothing.
 */
package tw.com.eltador.remote.views.langpack

import android.content.DialogInterface
import androidx.navigation.fragment.findNavController
import tw.com.eltador.remote.Config
import tw.com.eltador.remote.R
import tw.com.eltador.remote.data.dto.RemoteLanguagePack
import java.util.Locale

class RemotePackClickListener(
    private val fragment: LanguagePackListFragment,
    private val pack: RemoteLanguagePack
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (fragment.viewModel.isUpdateMode) {
            val url = Config.BASE_URL + String.format(
                Config.PATH_AUDIO,
                fragment.viewModel.currentDeviceName.name,
                pack.folderName
            ) + "/" + fragment.viewModel.currentDeviceName.name.lowercase(Locale.getDefault()) + "_ota_info.txt"
            val builder = com.liulishuo.okdownload.DownloadTask.Builder(url, fragment.requireContext().filesDir)
            // confirmDownload deletes this file before the dialog opens.
            builder.setFilename("ota_info.json")
            builder.setMinIntervalMillisCallbackProcess(30)
            builder.setPreAllocateLength(false)

            val task = builder.build()
            task.enqueue(
                DownloadCallback(fragment, pack)
            )
        } else {
            fragment.findNavController().navigate(R.id.updateModeDialog)
        }
    }
}
