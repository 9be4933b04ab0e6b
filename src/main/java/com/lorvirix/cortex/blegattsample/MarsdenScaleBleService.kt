/*
 * Finds scales by scanning for devices that advertise the weight service, then reads one weighing
 * over GATT. readScale connects. BleListener discovers the service, writes the request value,
 * buffers notifications until an end marker, and parses the gross, net and tare lines into a
 * MarsdenScaleRead. scanFor and readScale each launch a main-dispatcher coroutine that waits a
 * fixed time, then tears down whatever is still registered in scanCallbacks or gattSet. cancel
 * tears down every registered entry at once. Caller callbacks are always posted to the main
 * dispatcher.
 */
package com.lorvirix.cortex.blegattsample

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.LazyThreadSafetyMode

@TargetApi(Build.VERSION_CODES.O)
class MarsdenScaleBleService(val context: Context) {
    /**
     * Connections opened by readScale and not yet torn down. Whoever removes an entry first owns
     * closing it, so the timeout path skips entries that cancel already removed.
     */
    val gattSet = HashSet<BluetoothGatt>()
    /**
     * Scans started by scanFor and not yet stopped. Membership decides whether the timeout path
     * still has to stop the scan.
     */
    val scanCallbacks = HashSet<BleScanCallback>()


    companion object {
        const val TAG = "BLE"
        val WEIGHT_SERVICE = UUID.fromString("3a1bc6e0-fb06-11e1-b9c2-0002a5d5c51b")
        val WEIGHT_CHARACTERISTIC = UUID.fromString("cc330a40-fb09-11e1-a84d-0002a5d5c51b")
        // Sent as the characteristic value to ask the scale for a reading. These values are vars
        // that BleListener reads when it parses, so changing them affects later reads.
        var REQUEST_WEIGHT = "p"
        var LINE_HEADER_NET_WEIGHT = "NET WEIGHT"
        var LINE_HEADER_GROSS_WEIGHT = "GROSS WEIGHT"
        var LINE_HEADER_TARE_WEIGHT = "TARE WEIGHT"
    }

    fun cancel(){
        bluetoothAdapter?.bluetoothLeScanner?.let { scanner ->
            val callbacks = this.scanCallbacks.toSet()
            callbacks.forEach {callback -> scanner.stopScan(callback)}
            this.scanCallbacks.removeAll(callbacks)
        }
        val openGatts = this.gattSet.toSet()
        for(gatt in openGatts) {
            try {
                gatt.close()
                gatt.disconnect()
            } catch (t : Exception) {
                Log.w(TAG, "Failed to close Gatt after timeout")
            }
        }
        this.gattSet.removeAll(openGatts)
    }

    /**
     * Delivers at most one null, only when no parsed read arrived within timeoutMillis. A
     * successful read can be reported before the timeout ends. cancel closes the connection but
     * does not stop the later null report.
     */
    fun readScale(device: BluetoothDevice, timeoutMillis: Long, callback: (MarsdenScaleRead?) -> Unit) {
        val mainThreadWrapperCallback : (MarsdenScaleRead?)->Unit = { read ->
            GlobalScope.launch(Dispatchers.Main) { callback(read) }
        }

        GlobalScope.launch(Dispatchers.Main) {
            var retrievedData = false
            // With autoConnect set to true, Android completes the connection when the device
            // becomes available rather than failing at once.
            val gatt = device.connectGatt(context, true, BleListener { read ->
                retrievedData = true
                mainThreadWrapperCallback(read)
            })
            gattSet.add(gatt)

            // Suspends without blocking the main thread. This wait is the only limit on how long a
            // connection stays open.
            delay(timeoutMillis)

            if(gattSet.contains(gatt)) {
                gattSet.remove(gatt)
                try {
                    gatt.close()
                    gatt.disconnect()
                } catch (t : Exception) {
                    Log.w(TAG, "Failed to close Gatt after timeout")
                }
            }
            // For example, with timeoutMillis 5000 and no complete payload by then, the caller
            // receives null.
            if(!retrievedData)
                mainThreadWrapperCallback(null)
        }
    }

    /**
     * Resolved once, on first use. When it is null, scanFor returns without ever calling back and
     * cancel skips stopping scans.
     */
    private val bluetoothAdapter : BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager= context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    class BleListener(private val callback: (MarsdenScaleRead?) -> Unit) : BluetoothGattCallback() {
        /**
         * One builder per listener, so weights from every parsed line accumulate into the same
         * read.
         */
        private val readBuilder = MarsdenScaleRead.Builder()
        private val stringBuilder = StringBuilder()
        private fun parseData(payload: String) {
            // Each segment is matched by header. Segments with no known header are ignored.
            payload.split("\r\n\n").forEach { line ->
                parseReadMarsdenFormat(line)
            }

            // The caller is only called back when the builder reports enough fields. Otherwise
            // readScale's timeout later reports null.
            if(!readBuilder.isBuildable()) {
                Log.w(TAG, "We saw final line but insufficient data received from Marsden scale: $readBuilder")
            } else {
                callback.invoke(readBuilder.build())
            }
        }

        private fun parseReadMarsdenFormat(line: String) {
            when {
                line.startsWith(LINE_HEADER_GROSS_WEIGHT) ->
                    readBuilder.setGrossWeight(readWeight(line, LINE_HEADER_GROSS_WEIGHT))
                line.startsWith(LINE_HEADER_NET_WEIGHT) ->
                    readBuilder.setNetWeight(readWeight(line, LINE_HEADER_NET_WEIGHT))
                line.startsWith(LINE_HEADER_TARE_WEIGHT) ->
                    readBuilder.setTareWeight(readWeight(line, LINE_HEADER_TARE_WEIGHT))
            }
        }

        /**
         * Example: "GROSS WEIGHT 12.5 kg" becomes " 12.5 kg" after the header, then "12.5" and
         * "kg", giving MarsdenWeight(12.5f, "kg"). A non-numeric first token throws
         * NumberFormatException, and a single token throws IndexOutOfBoundsException.
         */
        private fun readWeight(line: String, header: String): MarsdenWeight {
            Log.d(TAG,"Parsing $line")
            val lineData = line.substring(header.length)
            val values = lineData.trim().split(" ")
            return MarsdenWeight(values[0].toFloat(), values[1])
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            super.onCharacteristicChanged(gatt, characteristic)
            // Decodes the characteristic's whole current value, starting at offset 0.
            val stringValue = characteristic.getStringValue(0)
            stringBuilder.append(stringValue)
            // The accumulated buffer is checked, so the end marker may span two notifications.
            if(stringBuilder.endsWith("\r\n\n\n\n")) {
                Log.d(TAG, "Data payload:\n$stringBuilder")
                parseData(stringBuilder.toString())
                // Ends the connection after the first complete payload, so no further
                // notifications reach this buffer.
                gatt.close()
                gatt.disconnect()
            }
        }



        override fun onConnectionStateChange(
                gatt: BluetoothGatt?, status: Int,
                newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            Log.d(TAG, "connection: $status $newState")

            // connected
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery completes asynchronously in onServicesDiscovered, which sends the
                // request.
                gatt?.discoverServices()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            Log.d(TAG, "discovered: $status")

            // If the device lacks WEIGHT_SERVICE or its characteristic, the connection is closed
            // as after an incomplete payload, and readScale reports null once its timeout passes.
            val characteristic = gatt
                    .getService(WEIGHT_SERVICE)
                    ?.getCharacteristic(WEIGHT_CHARACTERISTIC)
                    ?.apply {
                        setValue(REQUEST_WEIGHT)
                    } ?: run {
                        gatt.close()
                        gatt.disconnect()
                        return
                    }
            // Enabling notification routes the scale's reply to onCharacteristicChanged. The write
            // then sends REQUEST_WEIGHT.
            gatt.setCharacteristicNotification(characteristic, true)
            gatt.writeCharacteristic(characteristic)

        }
    }

    /**
     * deviceFoundCallback gets a full snapshot after every scan result. It gets one empty list at
     * the end only if nothing was found.
     */
    fun scanFor(scanDurationMillis: Long, deviceFoundCallback: (List<ScanResult>) -> Unit) {
        val mainThreadWrapperCallback : (List<ScanResult>)->Unit = { devices ->
            GlobalScope.launch(Dispatchers.Main) { deviceFoundCallback(devices) }
        }

        GlobalScope.launch(Dispatchers.Main) {
            val devices = ArrayList<ScanResult>()

            val callback = BleScanCallback(devices, mainThreadWrapperCallback )
            // Without an adapter or LE scanner, the coroutine ends silently and the callback is
            // never called.
            val bluetoothAdapter = bluetoothAdapter ?: return@launch
            val bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner ?: return@launch

            // The filter limits results to advertisers of WEIGHT_SERVICE. Default settings are
            // used otherwise.
            bluetoothLeScanner.startScan(mutableListOf<ScanFilter>(ScanFilter.Builder().setServiceUuid(ParcelUuid(
                MarsdenScaleBleService.WEIGHT_SERVICE
            )).build()), ScanSettings.Builder().build(), callback)
            scanCallbacks.add(callback)

            delay(scanDurationMillis)

            if(scanCallbacks.contains(callback)) {
                // Delivers any batched results to the callback before the scan stops.
                bluetoothLeScanner.flushPendingScanResults(callback)
                bluetoothLeScanner.stopScan(callback)
                scanCallbacks.remove(callback)

                // Non-empty results were already reported from onScanResult, so only the empty
                // case needs reporting here.
                if (devices.isEmpty()) {
                    mainThreadWrapperCallback(devices)
                }
            }
        }
    }

    /**
     * Every result is appended, including repeat advertisements from the same device. Each
     * callback gets a copy of the list, so later additions do not change lists already delivered.
     */
    inner class BleScanCallback(private val trackedDevices: ArrayList<ScanResult>, private val devicesFoundCallback: (List<ScanResult>) -> Unit) : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            trackedDevices.add(result)
            devicesFoundCallback(trackedDevices.toList())
        }
    }
}
