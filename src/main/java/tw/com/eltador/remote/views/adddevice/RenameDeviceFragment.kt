/*
 * Lets the user name a device that was just paired, using the device type and MAC address from the
 * navigation arguments, and saves it through the activity-scoped DeviceViewModel. The Next button
 * picks a name and checks it against the names already in the view model's device list. It then
 * either shows a dialog or calls addDevice. After that, the fragment waits for getDeviceResult to
 * emit before it pops back to the device list.
 */
package tw.com.eltador.remote.views.adddevice

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.eltador.remote.cloudlang.LocalizeManager
import dagger.hilt.android.AndroidEntryPoint
import tw.com.eltador.databinding.FragmentPairedRenameBinding
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.R
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.data.Event
import tw.com.eltador.remote.data.dto.LocalDevice
import tw.com.eltador.remote.extensions.LiveDataObserver
import tw.com.eltador.remote.dialog.DialogHelper

@AndroidEntryPoint
class RenameDeviceFragment : BaseFragment<FragmentPairedRenameBinding, DeviceViewModel?>() {

    private val viewModel by activityViewModels<DeviceViewModel>()

    private val args: RenameDeviceArgs by lazy { RenameDeviceArgs.fromBundle(requireArguments()) }

    /**
     * Device types in this list get the square robot tip image, and every other type keeps the
     * background that the layout gives ivTip.
     */
    private val supportedDevices = arrayListOf(
        EltadorDevice.DeviceName.ELTADOR288,
        EltadorDevice.DeviceName.ELTADOR298,
        EltadorDevice.DeviceName.ELTADOR2S,
    )

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        binding.apply {
            if (supportedDevices.contains(args.deviceName)) ivTip.setBackgroundResource(R.drawable.image_rename_robot_square)
            etDeviceName.hint = args.deviceName.defaultName
            etDeviceName.setSingleLine()
            etDeviceName.setMaxLines(1)
            etDeviceName.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    Logger.d("doBeforeTextChanged $s, start=$start, count=$count, after=$after")
                    // Show a toast when the edit touches the 17th character
                    if (count + start == 17 || start + after == 17) {
                        Toast.makeText(requireContext(), LocalizeManager.getString("A300T11"), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
            btnNext.setOnClickListener {
                binding.apply {
                    // An empty or whitespace-only field falls back to the hint, which is the
                    // device type's default name, so tapping Next without typing keeps that
                    // default.
                    val s = if (etDeviceName.text.toString().isNotBlank()) etDeviceName.text.toString()
                    else etDeviceName.hint.toString()
                    if (s.isNotBlank()) {
                        // The match is exact and case-sensitive on displayName. If the device list
                        // has no value yet, no duplicate is found and the device is added.
                        if (viewModel.getDevices().value?.firstOrNull { it.displayName == s } == null){
                            viewModel.addDevice(s, args.deviceName, args.macAddress)
                        } else {
                            DialogHelper.showDialog(requireContext(), "A000T10", listener = { _, _ -> })
                        }
                    } else {
                        DialogHelper.showDialog(requireContext(), "A000T09", listener = { _, _ -> })
                    }
                }
            }
        }
    }

    /**
     * Runs on each emission of getDeviceResult but acts only when getContentIfNotHandled returns
     * content. Popping to deviceListFragment with inclusive set to false keeps that list on screen
     * and removes this fragment and anything above it.
     */
    private fun doNavigation(event: Event<LocalDevice>) {
        event.getContentIfNotHandled()?.let {
            findNavController().popBackStack(R.id.deviceListFragment, false)
        }
    }

    override fun observeViewModel() {
        LiveDataObserver.observe(this, viewModel.getDeviceResult(), ::doNavigation)
    }
}
