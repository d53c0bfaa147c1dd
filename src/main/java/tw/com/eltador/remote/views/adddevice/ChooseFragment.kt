/*
 * Offers six device models as tappable tiles and navigates to the flow for the model the user
 * picks. One shared click listener maps each tile's view id to a model, and DeviceNavActionMapper
 * turns that model into a navigation action.
 */
package tw.com.eltador.remote.views.adddevice

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import dagger.hilt.android.AndroidEntryPoint
import tw.com.eltador.databinding.FragmentChooseBinding
import tw.com.eltador.remote.R
import tw.com.eltador.remote.core.BaseFragment
import tw.com.eltador.remote.core.EltadorDevice

@AndroidEntryPoint
class ChooseFragment:BaseFragment<FragmentChooseBinding>(){

    override fun setupViews(view: View, savedInstanceState: Bundle?) {
        // The listener is a property initialized when the fragment is constructed, so it already
        // exists here even though it is declared further down.
        binding.device1.setOnClickListener(deviceClickListener)
        binding.device2.setOnClickListener(deviceClickListener)
        binding.device3.setOnClickListener(deviceClickListener)
        binding.device4.setOnClickListener(deviceClickListener)
        binding.device5.setOnClickListener(deviceClickListener)
        binding.device6.setOnClickListener(deviceClickListener)
    }

    override fun onInitData() {

    }

    private val deviceClickListener: View.OnClickListener = View.OnClickListener {
        // An id outside these six cases matches no branch and the click does nothing.
        when(it.id) {
            R.id.device1 -> navigateWithDevice(
                EltadorDevice.DeviceName.ELTADOR2S
            )
            R.id.device2 -> navigateWithDevice(
                EltadorDevice.DeviceName.ELTADOR298
            )
            R.id.device3 -> navigateWithDevice(
                EltadorDevice.DeviceName.ELTADOR288
            )
            R.id.device4 -> navigateWithDevice(
                EltadorDevice.DeviceName.ELTADOR388
            )
            R.id.device5 -> navigateWithDevice(
                EltadorDevice.DeviceName.ELTADOR368
            )
            R.id.device6 -> navigateWithDevice(
                EltadorDevice.DeviceName.ELTADOR198
            )
        }
    }

    private fun navigateWithDevice(device: EltadorDevice.DeviceName) {
        // DeviceNavActionMapper picks the destination, so adding a model here also needs a mapping
        // there.
        val action = DeviceNavActionMapper.actionForDevice(device)
        findNavController().navigate(action)
    }
}
