/*
 * Follows the download of a pack's OTA info file and decides the next install step. On completion
 * it parses the file as JSON and takes its "Filename". If that file is already in filesDir, the
 * OTA starts with it; if not, it is fetched through fragment.downloadAudioFile. A blank name, a
 * name that resolves outside filesDir, or a download error ends in showOtaFailed. The downloading
 * flag is true from started until a terminal callback, and TimeoutHandler never fails the OTA
 * while it is set.
 */
package tw.com.eltador.remote.views.langpack

import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import org.json.JSONObject
import java.io.File
import java.util.Locale
import tw.com.eltador.remote.Config
import tw.com.eltador.remote.data.dto.RemoteLanguagePack

class DownloadCallback(
    private val fragment: LanguagePackListFragment,
    private val pack: RemoteLanguagePack
) : com.liulishuo.okdownload.core.listener.DownloadListener3() {
    override fun canceled(task: com.liulishuo.okdownload.DownloadTask) {
        fragment.downloading = false
    }

    override fun completed(task: com.liulishuo.okdownload.DownloadTask) {
        fragment.downloading = false
        val file = task.file
        // A null file yields "{}", which parses to an empty object; optString then gives "" and
        // the failure branch runs.
        val otaInfoJson =
            file?.let { com.eltador.remote.cloudlang.TextFiles.readText(it) }
                ?: "{}"
        val json = JSONObject(otaInfoJson)
        Config.log("獲取語音包資訊: $json")
        val filename = json.optString("Filename")

        val filesDir = fragment.requireContext().filesDir
        if (filename.isNotBlank() && isWithin(filesDir, File(filesDir, filename))) {
            val file = File(filesDir, filename)
            // An existing file is reused without downloading it again.
            if (file.exists()) {
                fragment.doOtaLangPack(file)
            } else {
                fragment.downloadAudioFile(pack.folderName, filename)
            }
        } else {
            Config.log("下載語言包資訊失敗, filename not found.")
            fragment.showOtaFailed()
        }
    }

    override fun error(task: com.liulishuo.okdownload.DownloadTask, e: Exception) {
        fragment.downloading = false
        Config.log(
            "下載語言包資訊失敗: ${Config.BASE_URL}${String.format(
                Config.PATH_AUDIO,
                fragment.viewModel.currentDeviceName.name,
                pack.folderName
            )}/${fragment.viewModel.currentDeviceName.name.lowercase(Locale.getDefault())}_ota_info.txt"
        )
        fragment.showOtaFailed()
    }

    override fun started(task: com.liulishuo.okdownload.DownloadTask) {
        fragment.downloading = true
        // showProgressDialog also arms the first timeout check.
        fragment.showProgressDialog()
    }

    override fun warn(task: com.liulishuo.okdownload.DownloadTask) {
        fragment.downloading = false
    }

    override fun connected(
        task: com.liulishuo.okdownload.DownloadTask,
        blockIndex: Int,
        currentOffset: Long,
        totalLength: Long,
    ) {
    }

    override fun progress(
        task: com.liulishuo.okdownload.DownloadTask,
        currentOffset: Long,
        totalLength: Long,
    ) {
    }

    override fun retry(task: com.liulishuo.okdownload.DownloadTask, cause: ResumeFailedCause) {
    }

    /**
     * canonicalPath resolves ".." and links. Requiring a separator after the base rejects the base
     * itself and a sibling such as "/data/files2" for base "/data/files". A name like "../x"
     * resolves outside the base and fails.
     */
    private fun isWithin(base: File, file: File): Boolean {
        val basePath = base.canonicalPath
        val path = file.canonicalPath
        return path.startsWith(basePath + File.separator)
    }
}
