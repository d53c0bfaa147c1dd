/*
 * Turns taps on list rows into sample playback or language changes for the fragment. A play tap
 * streams the pack's TEST.mp3 sample through the fragment's one player, stopping any sample that
 * is playing first. A plain tap either opens the download confirmation for a remote pack or sends
 * a command that makes the device use a pack it already holds. Each network-dependent action first
 * collects Network.internetConnectionAvailable, and a false value shows a dialog instead. The work
 * runs in the fragment's lifecycleScope on Main, so the player, controller and dialogs are touched
 * from the main thread.
 */
package tw.com.eltador.remote.views.langpack

import android.net.Uri
import androidx.lifecycle.lifecycleScope
import com.google.android.exoplayer2.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import tw.com.eltador.remote.Config
import tw.com.eltador.remote.data.dto.LanguagePackage
import tw.com.eltador.remote.data.dto.RemoteLanguagePack
import tw.com.eltador.remote.epoxy.LanguagePackController
import tw.com.eltador.remote.dialog.DialogHelper
import tw.com.eltador.remote.widget.Network

class ControllerCallback(private val fragment: LanguagePackListFragment) : LanguagePackController.Callback {
    /**
     * A remote row whose languageCode equals existLanguagePackCode is the pack already in the
     * device's last slot, so a plain tap on it switches language instead of downloading.
     */
    override fun onRemotePackChanged(position: Int, device: RemoteLanguagePack, play: Boolean) {
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            // existLanguagePackCode is code plus subCode of the device's last package. For code
            // "EN" and subCode "US" it is "ENUS", and a remote pack with languageCode "ENUS" takes
            // the else branch.
            if (device.languageCode != fragment.existLanguagePackCode) {
                // flowOn moves only the upstream connectivity check to Default. The collect block
                // runs on Main, once for each value the flow emits.
                Network.internetConnectionAvailable(1000L).flowOn(Dispatchers.Default)
                    .collect {
                        if (it) {
                            if (play) {
                                // An active sample is stopped and cleared so the new one replaces
                                // it; setMediaItem then starts from position 0.
                                if (fragment.player?.isPlaying == true) {
                                    fragment.player?.stop()
                                    fragment.player?.clearMediaItems()
                                }
                                // The sample URL is BASE_URL plus PATH_AUDIO filled with the
                                // device name and the pack's folder, then "/TEST.mp3". The OTA
                                // files are fetched from the same base.
                                fragment.player?.setMediaItem(
                                    MediaItem.fromUri(
                                        Uri.parse(
                                            Config.BASE_URL + String.format(
                                                Config.PATH_AUDIO,
                                                fragment.viewModel.currentDeviceName.name,
                                                device.folderName
                                            ) + "/TEST.mp3"
                                        )
                                    ),
                                    0L
                                )
                                fragment.player?.prepare()
                                fragment.player?.playWhenReady = true
                            } else {
                                // A tap on the pack the device already uses does nothing;
                                // return@collect ends only this emission's block.
                                if (device.languageCode == fragment.controller.currentLanguage) {
                                    return@collect
                                }
                                fragment.confirmDownload(device)
                            }
                        } else {
                            // The dialog's button listener does nothing, so the dialog only
                            // informs the user.
                            DialogHelper.showDialog(
                                fragment.requireContext(),
                                "A301A08",
                                false,
                                RemoteItemNoOpClickListener,
                                null, null
                            )
                        }
                    }
            } else {
                if (!play) {
                    // existList holds every device package except the last, so its size plus one
                    // is the 1-based slot of the last package. With three packages, existList has
                    // two and slot 3 is sent.
                    fragment.setupLanguage(fragment.controller.existList.size + 1)
                } else {
                    // Sample playback works as above; only the listener on the no-connection
                    // dialog differs.
                    Network.internetConnectionAvailable(1000L).flowOn(Dispatchers.Default).collect {
                        if (it) {
                            if (fragment.player?.isPlaying == true) {
                                fragment.player?.stop()
                                fragment.player?.clearMediaItems()
                            }
                            fragment.player?.setMediaItem(
                                MediaItem.fromUri(
                                    Uri.parse(
                                        Config.BASE_URL + String.format(
                                            Config.PATH_AUDIO,
                                            fragment.viewModel.currentDeviceName.name,
                                            device.folderName
                                        ) + "/TEST.mp3"
                                    )
                                ),
                                0L
                            )
                            fragment.player?.prepare()
                            fragment.player?.playWhenReady = true
                        } else {
                            DialogHelper.showDialog(
                                fragment.requireContext(),
                                "A301A08",
                                false,
                                RemoteItemErrorClickListener,
                                null, null
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Rows for packages on the device carry no folder, so a play tap looks up the remote pack with
     * the same code to build the sample URL.
     */
    override fun onExistPackChanged(position: Int, device: LanguagePackage, play: Boolean) {
        if (play) {
            // The old sample stops before the network check, so it halts even when no new sample
            // can load.
            if (fragment.player?.isPlaying == true) {
                fragment.player?.stop()
                fragment.player?.clearMediaItems()
            }
            fragment.lifecycleScope.launch(Dispatchers.Main) {
                Network.internetConnectionAvailable(1000L).flowOn(Dispatchers.Default)
                    .collect {
                        if (it) {
                            // This is null until the remote list has loaded; in that case, or with
                            // no match, nothing plays and nothing is shown.
                            val packages =
                                fragment.viewModel.remoteLanguagePacks.value?.data
                            // Device packages keep code and subCode apart, while remote packs hold
                            // them joined in languageCode.
                            packages?.firstOrNull { pack ->
                                pack.languageCode == (device.code + device.subCode)
                            }?.let { pack ->
                                fragment.player?.setMediaItem(
                                    MediaItem.fromUri(
                                        Uri.parse(
                                            Config.BASE_URL + String.format(
                                                Config.PATH_AUDIO,
                                                fragment.viewModel.currentDeviceName.name,
                                                pack.folderName
                                            ) + "/TEST.mp3"
                                        )
                                    ),
                                    0L
                                )
                                fragment.player?.prepare()
                                fragment.player?.playWhenReady = true
                            }
                        } else {
                            DialogHelper.showDialog(
                                fragment.requireContext(),
                                "A301A08",
                                false,
                                ExistItemNoOpClickListener,
                                null, null
                            )
                        }
                    }
            }
        } else {
            // Rows are 0-based and device slots are 1-based, so row 0 selects slot 1.
            fragment.setupLanguage(position + 1)
        }
    }
}
