/*
 * Hosts the add-device navigation graph and keeps a shared toolbar in step with whichever
 * destination is showing. onDestinationChanged sets the title, back icon, exit button and the
 * canGoBack flag from the destination's label, and onBackPressed reads that flag. The exit button
 * asks for confirmation in a dialog, and confirming returns the graph to the device list.
 */
package tw.com.eltador.remote.views.adddevice

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import dagger.hilt.android.AndroidEntryPoint
import tw.com.eltador.remote.R
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import com.eltador.remote.cloudlang.ui.CloudTextView
import tw.com.eltador.remote.dialog.DialogHelper
import tw.com.eltador.remote.extensions.hide
import tw.com.eltador.remote.extensions.show

@AndroidEntryPoint
class AddDeviceActivity : Hilt_AddDeviceActivity(), NavController.OnDestinationChangedListener {

    /**
     * The lazy views stay unresolved until first use, so nothing may touch them before
     * setContentView in onCreate.
     */
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar)!! }
    private val toolbarTitle by lazy { findViewById<CloudTextView>(R.id.toolbarTitle)!! }
    private val btnExit by lazy { findViewById<AppCompatImageView>(R.id.btnExit)!! }

    /**
     * Holds the last exit dialog so a second tap can dismiss it before another is shown.
     */
    private var dialog: AlertDialog?= null
    /**
     * Only RenameDeviceFragment sets this to false, which blocks the system back button on that
     * screen.
     */
    private var canGoBack = true
    override fun onStart() {
        super.onStart()
        // detach first so the listener is never registered twice
        findNavController(R.id.container)
            .removeOnDestinationChangedListener(this)
        findNavController(R.id.container)
            .addOnDestinationChangedListener(this)
    }

    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        // The flag is reset on every change so the block applies only while the rename screen is
        // current.
        canGoBack = true
        // Matching is on the label text, so a label not listed here leaves the toolbar as the
        // previous destination set it.
        when(destination.label.toString()){
            "ChooseFragment" -> {
                toolbarTitle.text = "ELTADOR"
                btnExit.show()
                toolbar.setNavigationIcon(R.drawable.selector_btn_toolbar_back)
            }
            "DeviceListFragment" -> {
                toolbarTitle.text = "ELTADOR"
                btnExit.hide()
                toolbar.navigationIcon = null
            }
            "RenameDeviceFragment" -> {
                // The navigation icon is also removed here, so the toolbar offers no way back
                // either.
                canGoBack = false
                toolbarTitle.displayString("A000A01")
                btnExit.hide()
                toolbar.navigationIcon = null
            }
            "AboutFragment" -> {
                // The exit button's visibility is not set here and carries over from the previous
                // destination.
                toolbarTitle.displayString("A0-100A01")
                toolbar.setNavigationIcon(R.drawable.selector_btn_toolbar_back)
            }
            "PairedDeviceFragment" -> {
                toolbarTitle.text = "ELTADOR"
                toolbar.setNavigationIcon(R.drawable.selector_btn_toolbar_back)
            }
        }
    }

    override fun onBackPressed() {
        if(canGoBack) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device)

        toolbar.setNavigationOnClickListener{
            // navigateUp does not check canGoBack, so screens that block back also clear the
            // navigation icon.
            findNavController(R.id.container).navigateUp()
        }

        btnExit.setOnClickListener{
            // A dialog that is still showing is dismissed before the new one replaces it.
            if(dialog != null) {
                if (dialog!!.isShowing) {
                    dialog?.dismiss()
                    dialog=null
                }
            }

            // The dialog's message is the key "A000A03", and the returned dialog is kept in the
            // field.
            dialog = with(DialogHelper) {
                this@AddDeviceActivity.showMessageDialog("A000A03",
                                                positiveListener = DialogInterface.OnClickListener { dialogInterface, i ->
                                                    findNavController(R.id.container).popBackStack(R.id.deviceListFragment, false)
                                                },
                                                negativeListener = DialogInterface.OnClickListener { dialogInterface, i ->

                                                })
            }
        }
    }

}
