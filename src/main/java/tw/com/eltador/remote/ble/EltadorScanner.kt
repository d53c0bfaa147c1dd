/*
 * Wraps Bluetooth LE scanning for a single listener and removes bonds with ELTADOR devices.
 * doStartScan and doStopScan choose the API 21 ScanCallback path or the older startLeScan path by
 * SDK level. Each path gives start and stop the same stored callback object, since Android matches
 * a stop request to its scan by that object. Both inner callbacks forward results to the optional
 * callback field, which can be swapped at any time. removeAllBond works only on the adapter's
 * bonded set.
 */
package tw.com.eltador.remote.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.util.BondUtils

class EltadorScanner(val context: Context, val mBluetoothAdapter: BluetoothAdapter) {
    /**
     * Set by doStartScan and cleared by doStopScan; it records the last request, not a state
     * confirmed by the Bluetooth stack.
     */
    var mScanning: Boolean = false


    /**
     * onScanResult and onScanFailed come only from the API 21 path, and onLeScanCallback only from
     * the legacy path.
     */
    interface Callback {
        fun onScanResult(callbackType: Int, result: ScanResult)
        fun onLeScanCallback(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray)

        fun onScanFailed(errorCode: Int)
    }

    /**
     * Read on every hit, so while this is null results are dropped and scanning continues.
     */
    var callback: Callback? = null

    fun doStartScan() {
        mScanning = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // bluetoothLeScanner is null while Bluetooth is off, and then the safe call starts
            // nothing.
            val bluetoothLeScanner = mBluetoothAdapter.bluetoothLeScanner
            bluetoothLeScanner?.startScan(mLeScanCallbackV21)
        } else {
            mBluetoothAdapter.startLeScan(mLeScanCallback)
        }
    }

    fun doStopScan() {
        Logger.info("stop scan.")
        mScanning = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val bluetoothLeScanner = mBluetoothAdapter.bluetoothLeScanner
            bluetoothLeScanner?.stopScan(mLeScanCallbackV21)
        } else {
            mBluetoothAdapter!!.stopLeScan(mLeScanCallback)
        }
    }

    /**
     * Kept in a field so doStopScan passes the very instance that startLeScan received.
     */
    private val mLeScanCallback: BluetoothAdapter.LeScanCallback =
        object : BluetoothAdapter.LeScanCallback {
            override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
                callback?.onLeScanCallback(device, rssi, scanRecord)
            }
        }


    private val mLeScanCallbackV21 = @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            Logger.info("ScanCallback onScanFailed:" + errorCode)
            callback?.onScanFailed(errorCode)
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            callback?.onScanResult(callbackType, result)
        }

        override fun onBatchScanResults(results: List<ScanResult>) {
        }
    }


    /**
     * Asks to unbond every bonded device named exactly "ELTADOR". Returns the addresses that still
     * show as bonded right after the request.
     */
    fun removeAllBond(): List<String> {
        val removedMac = arrayListOf<String>()
        // A null bonded set is treated as empty, and the method then returns an empty list.
        for (bondedDevice in mBluetoothAdapter.bondedDevices ?: arrayListOf<BluetoothDevice>()) {
            Logger.debug("bondedDevice ${bondedDevice.name}, mac=${bondedDevice.address}")
            // The match is exact and case-sensitive, so devices with another name or a null name
            // stay bonded.
            if (bondedDevice.name == "ELTADOR") {
                Logger.debug("remove bond ${bondedDevice.name}, mac=${bondedDevice.address}")
                BondUtils.removeBond(bondedDevice)
                removedMac.add(bondedDevice.address)
            }
        }

        // Drop addresses that are no longer among the bonded devices
        val toRemove = arrayListOf<String>()
        for (mac in removedMac) {
            val removedDevice =
                mBluetoothAdapter.bondedDevices?.firstOrNull { bondedDevice -> bondedDevice.address == mac }
            if (removedDevice == null) {
                toRemove.add(mac)
            }
        }
        removedMac.removeAll(toRemove)
        return removedMac
    }
}
