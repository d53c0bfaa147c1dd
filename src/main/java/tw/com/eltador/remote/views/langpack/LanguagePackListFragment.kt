/*
 * Lists the language packs on the connected device next to those on the server. It drives preview,
 * language switching and OTA install for them. afterViewCreated fills LanguagePackController from
 * cached view model data, passes row taps to ControllerCallback, and registers EventCallback and
 * the fragment itself with EltadorDevice. An install runs through confirmDownload,
 * RemotePackClickListener, DownloadCallback, downloadAudioFile when needed, and then
 * doOtaLangPack. Progress events feed the progress dialog, while TimeoutHandler and showOtaFailed
 * cover stalls and errors through the shared fields progress, lastCheckedProgress and downloading.
 */
package tw.com.eltador.remote.views.langpack

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.eltador.remote.cloudlang.LocalizeManager
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.eltador.databinding.FragmentLangpackListBinding
import tw.com.eltador.remote.Config
import tw.com.eltador.remote.EltadorApplication
import tw.com.eltador.remote.core.EltadorCommand
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.core.OtaHandler
import tw.com.eltador.remote.data.Resource
import tw.com.eltador.remote.data.dto.RemoteLanguagePack
import tw.com.eltador.remote.epoxy.LanguagePackController
import tw.com.eltador.remote.extensions.LiveDataObserver
import tw.com.eltador.remote.dialog.DialogHelper
import tw.com.eltador.remote.views.dialog.HBProgressDialog
import tw.com.eltador.remote.views.options.SettingsViewModel
import java.io.File
import javax.inject.Inject

@AndroidEntryPoint
class LanguagePackListFragment : Hilt_LanguagePackListFragment<FragmentLangpackListBinding>(), OtaHandler.OnProgressChangeListener {

    @Inject
    lateinit var controller: LanguagePackController
    /**
     * activityViewModels shares this SettingsViewModel with the activity, so device data outlives
     * this screen.
     */
    internal val viewModel by activityViewModels<SettingsViewModel>()
    /**
     * One player serves every sample preview; it is created in afterViewCreated and released in
     * onDestroy.
     */
    internal var player: ExoPlayer? = null

    /**
     * Holds the open download confirmation so a new one dismisses it; its negative button and its
     * dismiss clear it.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Null whenever no progress dialog is shown; its dismiss listener resets it and stops the OTA.
     */
    internal var progressDialog: HBProgressDialog? = null

    /**
     * Holds the progress seen at the previous timeout check; if it still equals progress at the
     * next check, the transfer has stalled.
     */
    internal var lastCheckedProgress: Long = 0L
    internal var progress: Long = 0L
    /**
     * Set by DownloadCallback while the info file downloads; TimeoutHandler never fails the OTA
     * while it is true.
     */
    internal var downloading = false

    /**
     * Replaced in afterViewCreated and on every language info event by code plus subCode of the
     * device's last package.
     */
    internal var existLanguagePackCode: String = "FFFF"

    /**
     * Both are created once per fragment, so the same objects can be removed and added again when
     * the view is recreated.
     */
    internal val timeoutHandler = TimeoutHandler(this)
    internal val eventCallback = EventCallback(this)

    /**
     * Fetches the pack file named by the OTA info from the same folder and saves it in filesDir
     * under that name. DownloadCallback looks for it there next time. A completed download with
     * the file present starts the OTA; anything else reports failure.
     */
    internal fun downloadAudioFile(folderName: String, filename: String) {
        val baseStr = Config.BASE_URL + String.format(
            Config.PATH_AUDIO,
            viewModel.currentDeviceName.name,
            folderName
        )
        val url = "$baseStr/$filename"
        val builder = com.liulishuo.okdownload.DownloadTask.Builder(url, requireContext().filesDir)
        builder.setFilename(filename)
        builder.setMinIntervalMillisCallbackProcess(30)
        builder.setPreAllocateLength(false)
        val task = builder.build()
        task.enqueue(object : com.liulishuo.okdownload.core.listener.DownloadListener3() {
            override fun connected(
                task: com.liulishuo.okdownload.DownloadTask,
                blockIndex: Int,
                currentOffset: Long,
                totalLength: Long
            ) {
            }

            override fun progress(
                task: com.liulishuo.okdownload.DownloadTask,
                currentOffset: Long,
                totalLength: Long
            ) {
            }

            override fun retry(
                task: com.liulishuo.okdownload.DownloadTask,
                cause: ResumeFailedCause
            ) {
            }

            override fun canceled(task: com.liulishuo.okdownload.DownloadTask) {
            }

            override fun completed(task: com.liulishuo.okdownload.DownloadTask) {
                val file = task.file
                if (file?.exists() == true) {
                    doOtaLangPack(file)
                } else {
                    Config.log("下載語言包失敗 file not exist.")
                    showOtaFailed()
                }
            }

            override fun error(task: com.liulishuo.okdownload.DownloadTask, e: Exception) {
                val url = Config.BASE_URL + String.format(
                    Config.PATH_AUDIO,
                    viewModel.currentDeviceName.name,
                    folderName
                ) + "/$filename"
                Config.log("下載語言包失敗: $url")
                showOtaFailed()
            }

            override fun started(task: com.liulishuo.okdownload.DownloadTask) {
                Config.log("開始下載語音包: ${task.url}")
            }

            override fun warn(task: com.liulishuo.okdownload.DownloadTask) {
            }
        })
    }

    internal fun confirmDownload(pack: RemoteLanguagePack) {
        alertDialog?.dismiss()
        // The info download writes to this name, so the old copy is deleted before a new install.
        File(requireContext().filesDir, "ota_info.json").delete()
        // Only the positive button goes on to download; the negative button and a dismiss just
        // clear alertDialog.
        alertDialog = DialogHelper.showDialog(
            requireContext(),
            "A3-100A03",
            false,
            RemotePackClickListener(this, pack),
            DialogInterface.OnClickListener { dialog, which -> alertDialog = null },
            DialogInterface.OnDismissListener {
                alertDialog = null
            }
        )
    }

    internal fun hideProgressDialog() {
        try {
            progressDialog?.dismissAllowingStateLoss()
            progressDialog = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun showOtaFailed() {
        // The dialog is posted to Main, so callers on any thread can use this. Its button also
        // closes the progress dialog.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                DialogHelper.showDialog(
                    requireContext(),
                    "A3-100A06",
                    false,
                    DialogInterface.OnClickListener { dialog, i ->
                        hideProgressDialog()
                    },
                    null, null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    internal fun doOtaLangPack(file: File) {
        // Resetting progress makes TimeoutHandler measure the new transfer from zero.
        progress = 0L
        lifecycleScope.launch(Dispatchers.IO) {
            Config.log("開始OTA語音包: ${file.path}")
            EltadorDevice.get()?.sendLanguagePackFile(file)
        }
    }

    internal fun handleRemoteList(resource: Resource<List<RemoteLanguagePack>>?) {
        // Only Success changes the list. Loading, null and both error kinds leave the last list
        // shown, and orEmpty turns missing data into an empty list.
        when (resource) {
            is Resource.Loading, null -> {
            }
            is Resource.Error, is Resource.ApiResultError -> {
            }
            is Resource.Success -> {
                val list = resource.data.orEmpty()
                controller.remoteList = list
                controller.requestModelBuild()
            }
        }
    }

    private fun initPlayer() {
        val userAgent = Util.getUserAgent(EltadorApplication.instance, EltadorApplication.instance.packageName)
        // The HTTP source has 8000 ms connect and read timeouts and allows cross-protocol
        // redirects. The listener only logs state changes.
        player = SimpleExoPlayer.Builder(EltadorApplication.instance).setMediaSourceFactory(
            DefaultMediaSourceFactory(
                DefaultDataSourceFactory(
                    EltadorApplication.instance,
                    null,
                    DefaultHttpDataSourceFactory(
                        userAgent,
                        null,
                        8000,
                        8000,
                        true
                    )
                )
            )
        ).build()
        player?.addListener(object : Player.EventListener {

            override fun onPlaybackStateChanged(playbackState: Int) {
                Config.log("[Controller] onPlayerStateChanged playbackState=$playbackState, player currentState=${player?.playbackState} " +
                        ", currentPosition=${player?.currentPosition}")

                when (playbackState) {
                    Player.STATE_IDLE -> Config.log("[Controller] Player idle")
                    Player.STATE_BUFFERING -> Config.log("[Controller] Player buffering")
                    Player.STATE_READY -> Config.log("[Controller] Player ready playbackState=$playbackState")
                    Player.STATE_ENDED -> Config.log("[Controller] Player ended")
                }
            }
        })
    }

    override fun observeViewModel() {
        LiveDataObserver.observe(
            this,
            viewModel.remoteLanguagePacks
        ) {
            handleRemoteList(it)
        }
    }

    internal fun sendRequestVolume() {
        // The command comes from the model chosen by lastFwVersion; a model without one sends
        // nothing.
        EltadorCommand.currentModel(viewModel.lastFwVersion).requestVolume?.let {
            EltadorDevice.get()?.send(it)
        }
    }

    /**
     * Called when a download starts and on progress. It adds the fragment as a progress listener
     * again and creates the dialog only when none exists.
     */
    internal fun showProgressDialog() {
        Config.log("showProgress")
        try {
            EltadorDevice.get()?.addOnProgressChangedListener(this)
            if (progressDialog == null) {
                progressDialog = HBProgressDialog().apply {
                    arguments = Bundle().apply {
                        putString("message", LocalizeManager.getString("A3-100A04"))
                        putBoolean("showButtons", false)
                    }
                    // Closing the dialog by any means stops the OTA on the device.
                    setOnDismissListener {
                        progressDialog = null
                        stopOta()
                    }
                }
                progressDialog?.show(childFragmentManager, "HBProgressDialog")
                lastCheckedProgress = 0
            }
        } catch (eee: Exception) {
            eee.printStackTrace()
        }
        // Only one check is armed at a time, so repeated calls don't stack timers. The first check
        // runs after 20 s and later ones every 10 s.
        if (!timeoutHandler.hasMessages(1)) {
            timeoutHandler.sendEmptyMessageDelayed(1, 20000L)
        }
    }

    override fun afterViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener {
            findNavController().navigateUp()
        }

        binding.recyclerView.layoutManager =
            LinearLayoutManager(requireContext())

        binding.recyclerView.adapter = controller.adapter

        // This uses the same split as EventCallback: the last package is the exist pack and the
        // rest are listed. No packages gives "".
        existLanguagePackCode = if (viewModel.languagePackages.isNotEmpty()) {
            viewModel.languagePackages.last().let {
                it.code + it.subCode
            }
        } else {
            ""
        }

        controller.currentExistLanguagePackCode = existLanguagePackCode
        controller.existList = viewModel.languagePackages.dropLast(1)
        try {
            // the current language is a 1-based slot index; when it is out of range, the current
            // language is left unset.
            with(viewModel.languagePackages[viewModel.deviceLanguage - 1]) {
                controller.currentLanguage = code + subCode
            }
        } catch (e: Exception) {

        }
        controller.requestModelBuild()
        controller.callback = ControllerCallback(this)

        // Releases a player left from an earlier view before creating the new one.
        player?.release()
        initPlayer()

        // Removing before adding keeps a single registration when the view is created again for
        // the same fragment.
        EltadorDevice.get()?.unregisterOnEventCallback(eventCallback)
        EltadorDevice.get()?.addOnEventCallback(eventCallback)
        EltadorDevice.get()?.removeOnProgressChangedListener(this)
        EltadorDevice.get()?.addOnProgressChangedListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EltadorDevice.get()?.unregisterOnEventCallback(eventCallback)
        EltadorDevice.get()?.removeOnProgressChangedListener(this)
        player?.release()
        player = null
    }

    private fun stopOta() {
        EltadorDevice.get()?.stopOTA()
    }

    override fun onProgressChanged(process: Long, total: Long) {
        progress = process
        Config.log("[LanguagePackListFragment] onProgressChanged $progressDialog, process: $process, total: $total")
        // A progress event with no visible dialog reopens it, which also arms the timeout again.
        if (progressDialog?.isVisible != true) {
            showProgressDialog()
        }
        // Converts progress to a percentage: process 250 of total 1000 gives 25.
        progressDialog?.updateProgress((process / total.toFloat() * 100).toInt(), 100)
    }

    override fun onProgressStop(reason: Int) {
        // Any stop reason is reported as a failed OTA.
        showOtaFailed()
    }

    /**
     * index is a 1-based device slot and is sent together with the current volume.
     */
    internal fun setupLanguage(index: Int) {
        EltadorCommand.currentModel(viewModel.lastFwVersion).setupVolumeAndCurrentLanguage(
                viewModel.volume, index
            )?.let {
                EltadorDevice.get()?.send(it)
            }
    }
}
