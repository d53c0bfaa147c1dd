/*
 * Shows the saved local devices in a list, with a floating add-device button that the scroll
 * listener and a sticky-footer decoration show or hide, and a banner WebView that loads only while
 * a connection check reports online. Tapping a device sets pendingNavigation and passes the device
 * to the settings view model. The localDevice observer then either navigates at once or, for
 * ELTADOR2S, loads app info, whose result handler compares version strings and may show a dialog
 * before navigating. navigateToRemote clears pendingNavigation, so each tap starts RemoteActivity
 * at most once. A long press asks for confirmation, then removes the device through the
 * activity-scoped DeviceViewModel, whose list feeds the injected controller.
 */
package tw.com.eltador.remote.views.adddevice

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.eltador.remote.cloudlang.LocalizeManager
import com.tbruyelle.rxpermissions2.RxPermissions
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import tw.com.eltador.databinding.FragmentDeviceListBinding
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.R
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.data.Resource
import tw.com.eltador.remote.data.dto.LocalDevice
import tw.com.eltador.remote.data.remote.dto.AppInfo
import tw.com.eltador.remote.dialog.DialogHelper
import tw.com.eltador.remote.epoxy.LocalDeviceController
import tw.com.eltador.remote.extensions.dpToPx
import tw.com.eltador.remote.extensions.hide
import tw.com.eltador.remote.extensions.observe
import tw.com.eltador.remote.extensions.show
import tw.com.eltador.remote.ui.decoration.StickyFooterItemDecoration
import tw.com.eltador.remote.views.options.SettingsViewModel
import tw.com.eltador.remote.views.remote.RemoteActivity
import tw.com.eltador.remote.widget.ColorDividerDecoration
import tw.com.eltador.remote.widget.Network
import tw.com.eltador.remote.widget.openUri
import tw.com.eltador.remote.widget.openUrl

@AndroidEntryPoint
class DeviceListFragment : Hilt_DeviceListFragment<FragmentDeviceListBinding>() {
    /**
     * Activity-scoped, so the device list and removals are shared with other fragments of the same
     * activity.
     */
    private val deviceViewModelLazy by activityViewModels<DeviceViewModel>()

    /**
     * Fragment-scoped; holds the selected localDevice and the appInfo resource that together
     * decide navigation.
     */
    private val settingsViewModelLazy by viewModels<SettingsViewModel>()

    @Inject
    lateinit var localDeviceController: LocalDeviceController

    private val rxPermissions by lazy {
        RxPermissions(this)
    }

    /**
     * Runs both the first banner check and every offline retry, so onDestroyView can cancel all of
     * them with one call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set only by an item tap and cleared by navigateToRemote, so localDevice or appInfo emissions
     * that no tap came before do not start RemoteActivity.
     */
    private var pendingNavigation = false

    /**
     * Re-entered from a delayed main-thread post while offline, so each offline result schedules
     * exactly one further attempt; pending posts are removed when the view is destroyed.
     */
    private fun checkAndDisplayWebView() {
        // Must match the url string built in initView, because the WebViewClient there keeps only
        // that exact string inside the WebView and sends every other URL out.
        val url = "https://www.company.example/banner.php?language=${LocalizeManager.getCurrentLangKey()}"
        // Tied to the view lifecycle, so the collection is cancelled when the view is destroyed;
        // collecting on Main keeps all WebView calls on the UI thread.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // flowOn moves only the connection check to Dispatchers.Default; the lambda below
            // still runs on Main.
            Network.internetConnectionAvailable(1000).flowOn(Dispatchers.Default).collect {
                if (it) {
                    binding.webview.loadUrl(url)
                    binding.webview.show()
                } else {
                    binding.webview.hide()
                    // Offline: check the connection again in 5 seconds
                    mainHandler.postDelayed({
                        checkAndDisplayWebView()
                    }, 5000)
                }
            }
        }
    }

    /**
     * Null and Loading do nothing. Every other path either shows a dialog or calls
     * navigateToRemote, which itself does nothing unless a tap is pending.
     */
    private fun handleAppInfo(respState: Resource<AppInfo>?) {
        when (respState) {
            is Resource.Loading, null -> {

            }

            is Resource.Success -> {
                Logger.debug("Fetch appInfo: ${respState.data}")
                respState.data?.let {
                    if (!it.androidVersionS.isNullOrBlank() && !it.androidVersion.isNullOrEmpty()){
                        // A blank androidVersionS or empty androidVersion goes straight to the
                        // remote screen. The versions are compared as floats, so "2.10" parses to
                        // 2.1 and ranks below 2.8; a value that is not a number throws
                        // NumberFormatException.
                        if (it.androidVersion!!.toFloat() > "2.8".toFloat()){
                            with(DialogHelper) {
                                requireContext().showLocalizedDialog("A001A02", positive = { _, _ ->
                                    initDebugTools()
                                })
                            }
                            return
                        }

                        // Reached only when androidVersion is at most 2.8. Example:
                        // androidVersionS "2.9" asks checkUpdateAvailable about the current
                        // device's MAC. If that returns true, dialog A001A01 lets the user choose
                        // initDebugTools or continue to the remote screen; if false, navigation
                        // goes ahead.
                        if (it.androidVersionS!!.toFloat() > "2.8".toFloat()){
                            val localDevice = settingsViewModelLazy.localDevice.value
                            // With no current device nothing happens here, and navigateToRemote
                            // would return early in that case anyway.
                            localDevice?.let { d ->
                                if (settingsViewModelLazy.checkUpdateAvailable(d.macAddress, "2.8", 3, true)){
                                    with(DialogHelper) {
                                        requireContext().showLocalizedDialog("A001A01", positive = { _, _ ->
                                            initDebugTools()
                                        }, negative = { _, _ ->
                                            navigateToRemote()
                                        })
                                    }
                                }else{
                                    navigateToRemote()
                                }
                            }
                            return
                        }

                        // Both versions are at or below 2.8, so navigation goes ahead.
                        navigateToRemote()
                    } else {
                        navigateToRemote()
                    }
                } ?: run {
                    navigateToRemote()
                }

            }

            is Resource.ApiResultError, is Resource.Error -> {
                Logger.debug("Fetch appInfo failed")
                navigateToRemote()
            }
        }
    }

    /**
     * Replaces the controller's whole list; requestModelBuild has the Epoxy controller rebuild its
     * models from it, so removals show up here too.
     */
    private fun handleDeviceList(devices: List<LocalDevice>) {
        localDeviceController.list = devices
        localDeviceController.requestModelBuild()
    }

    private fun handleLocalDevice(device: LocalDevice?) {
        Logger.debug("handleLocalDevice ${device}")
        // Only ELTADOR2S loads settings first; navigation for it then waits for appInfo to arrive
        // through handleAppInfo. All other models go straight to the remote screen.
        when (EltadorDevice.DeviceName.valueOfByName(device?.model)) {
            EltadorDevice.DeviceName.ELTADOR2S -> {
                // The result comes back through the appInfo observer to handleAppInfo, which then
                // decides whether to navigate.
                settingsViewModelLazy.loadAppInfo()
            }

            else -> {
                navigateToRemote()
            }
        }
    }

    private fun navigateToRemote() {
        // Both a selected device and a pending tap are required before anything launches.
        if (settingsViewModelLazy.localDevice.value == null) {
            return
        }

        if (pendingNavigation) {
            // Cleared before startActivity, so a later emission cannot launch a second
            // RemoteActivity for the same tap.
            pendingNavigation = false
            settingsViewModelLazy.lastFwVersion = ""
            Intent(requireContext(), RemoteActivity::class.java).also { intent ->
                val bundle = Bundle()
                bundle.putParcelable("device",
                    settingsViewModelLazy.localDevice.value!!)
                // The appInfo extra is added only when the current resource holds data; otherwise
                // RemoteActivity gets just the device.
                settingsViewModelLazy.appInfo.value?.data?.let {
                    bundle.putParcelable("appInfo", it)
                }
                intent.putExtras(bundle)
                startActivity(intent)
            }
        }

    }

    private fun initDebugTools() {
        if ("miRelease" != "miRelease") {
            val debugTool = g.a.f(requireContext().applicationContext)
            debugTool.e(requireContext().applicationContext)
        }
    }

    /**
     * These observers chain: a localDevice emission may call loadAppInfo, whose result reaches
     * handleAppInfo, and both paths end in navigateToRemote.
     */
    override fun observeViewModel() {
        deviceViewModelLazy.apply {
            observe(getDevices(), handler = ::handleDeviceList)
        }
        settingsViewModelLazy.apply {
            observe(appInfo, handler = ::handleAppInfo)
            observe(localDevice, handler = ::handleLocalDevice)
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding.btnSystem.setOnClickListener {
            findNavController().navigate(R.id.aboutFragment)
        }
        // This decoration and the scroll listener below both toggle btnAddDevice, so its
        // visibility reflects whichever of them ran last.
        binding.recyclerView.addItemDecoration(object : StickyFooterItemDecoration() {
            override fun onHideFooter() {
                binding.btnAddDevice.root.hide()
            }

            override fun onShowFooter() {
                binding.btnAddDevice.root.show()
                Logger.debug("StickyFooterItemDecoration show Footer")
            }
        })
        binding.btnAddDevice.root.setOnClickListener {
            findNavController().navigate(R.id.chooseFragment)
        }
        // Draws a 1dp light-grey divider between rows but not after the last one.
        binding.recyclerView.addItemDecoration(
            ColorDividerDecoration(
                dpToPx(1),
                Color.parseColor("#cccccc"),
            ).apply {
                setSkipLastItem(true)
            }
        )
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                Logger.debug("onScrollStateChanged state= $newState")

                // The button hides once the list cannot scroll further down and has settled.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    binding.btnAddDevice.root.hide()
                } else {
                    val adapterItemCount = recyclerView.adapter?.itemCount ?: 0
                    if (adapterItemCount == 0 || recyclerView.layoutManager !is LinearLayoutManager) {
                        return
                    }
                    val layoutManager = (recyclerView.layoutManager as LinearLayoutManager)
                    val lastCompletelyVisibleItemPosition =
                        layoutManager.findLastCompletelyVisibleItemPosition()
                    Logger.debug("StickyFooterItemDecoration lastCompletelyVisibleItemPosition=$lastCompletelyVisibleItemPosition, adapterItemCount = ${adapterItemCount - 1}")
                    // Example: with 5 items the last index is 4. A last fully visible position of
                    // 2, or -1 when no row is fully visible, shows the button; 4 leaves it
                    // unchanged.
                    if (lastCompletelyVisibleItemPosition != adapterItemCount - 1) {
                        binding.btnAddDevice.root.show()
                        Logger.debug("OnScrollListener show Footer")
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = (recyclerView.layoutManager as LinearLayoutManager)
                layoutManager.findLastCompletelyVisibleItemPosition()
            }
        })

        binding.recyclerView.adapter = localDeviceController.getAdapter()
        localDeviceController.callback = object : LocalDeviceController.DeviceListener {
            override fun onAddClick() {
                findNavController().navigate(R.id.chooseFragment)
            }

            // Only stores the device here; navigation follows through the localDevice observer.
            override fun onItemClick(position: Int, device: LocalDevice) {
                pendingNavigation = true
                settingsViewModelLazy.updateLocalDevice(device)
            }

            // The localized A000A04 text is used as a format string with the device's display
            // name. Removal goes through the activity view model, whose list observer then
            // refreshes the list.
            override fun onItemLongClick(position: Int, device: LocalDevice) {
                val message =
                    String.format(LocalizeManager.getString("A000A04"), device.displayName)
                with(DialogHelper) {
                    requireContext().showMessageDialog(message, positive = { _, _ ->
                        deviceViewModelLazy.removeDevice(device)
                    }, negative = { _, _ ->
                    })
                }
            }

        }

        val url = "https://www.company.example/banner.php?language=${LocalizeManager.getCurrentLangKey()}"
        binding.webview.clearCache(true)
        // Android calls the request overload on newer versions and the String overload on older
        // ones, so both apply the same rule. Returning true keeps the WebView on the banner.
        binding.webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Example: a tapped link inside the banner has a different URL, so it opens
                // through openUri and the WebView does not navigate.
                if (url != request?.url?.toString()) {
                    request?.url?.let {
                        openUri(it, requireContext())
                    }
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url0: String?): Boolean {

                if (url != url0) {
                    url0?.let {
                        openUrl(it, requireContext())
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, url0)
                }
                return true
            }
        }
        // Set before the first loadUrl, which happens only from checkAndDisplayWebView.
        binding.webview.settings.javaScriptEnabled = true
        binding.webview.settings.domStorageEnabled = true
        // Posted through mainHandler rather than called directly, so removeCallbacksAndMessages in
        // onDestroyView also cancels it if the view goes away first.
        mainHandler.post {
            checkAndDisplayWebView()
        }
    }

    override fun onDestroyView() {
        // Removes the initial post and any pending 5-second retry, so checkAndDisplayWebView never
        // runs after the view is gone, when reading viewLifecycleOwner would throw.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

}
