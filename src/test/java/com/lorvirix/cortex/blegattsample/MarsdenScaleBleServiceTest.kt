/*
 * Tests MarsdenScaleBleService's scan and GATT read against Robolectric's Bluetooth shadows,
 * moving main looper time forward with idleFor so the scan window and read timeout expire.
 * readWith takes the BluetoothGatt opened by readScale, adds a weight service with a write and
 * notify characteristic, reports the link as connected, checks that "p" was written, and then
 * feeds the payload as characteristic notifications. The tests check that each scan or read calls
 * back exactly once, on the main thread, and with null on timeout, a missing service or an
 * incomplete payload, and that cancel stops the scan and closes the connection.
 */
package com.lorvirix.cortex.blegattsample

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID

/** J30: the Marsden scale over Bluetooth LE, with Robolectric's Bluetooth shadows as the device. */
@RunWith(RobolectricTestRunner::class)
class MarsdenScaleBleServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The adapter comes from the Bluetooth system service, and the device from a fixed MAC
     * address.
     */
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val device: BluetoothDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
    private val service = MarsdenScaleBleService(app)

    @Before
    fun enableBluetooth() {
        // Runs before each test: grants scan and connect permissions and turns the shadow adapter
        // on.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Advances the main looper's clock, running every task that falls due.
     */
    private fun runFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun scanReportsResultsAndAnEmptyScanOnce() {
        val reports = ArrayList<List<ScanResult>>()
        service.scanFor(1000) { reports.add(it) }
        runFor(2000)
        // With no results, one empty list is reported after the 1000 ms window, and only once.
        assertEquals(listOf(emptyList<ScanResult>()), reports)

        reports.clear()
        // an advertisement that lists the weight service (complete 128-bit UUIDs, little-endian)
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(MarsdenScaleBleService.WEIGHT_SERVICE.leastSignificantBits)
            .putLong(MarsdenScaleBleService.WEIGHT_SERVICE.mostSignificantBits).array()
        // The record is one AD structure: length 17 (a type byte plus 16 UUID bytes), type 7 for a
        // complete list of 128-bit UUIDs; RSSI -50 and timestamp 0.
        val result = ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(17, 7) + uuid), -50, 0L)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(result)
        service.scanFor(1000) { reports.add(it) }
        runFor(2000)
        assertEquals(listOf(listOf(result)), reports)
        // After the window ends, no scan callback is left registered.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    private fun readWith(payload: String?, chunk: Int = 100): List<MarsdenScaleRead?> {
        val reads = ArrayList<MarsdenScaleRead?>()
        var onMain = true
        // Records each read and whether every callback ran on the main looper.
        service.readScale(device, 5000) { reads.add(it); onMain = onMain && Looper.myLooper() == Looper.getMainLooper() }
        // Lets readScale run on the main looper, so a BluetoothGatt exists to take from the device
        // shadow.
        runFor(10)
        val gatt = shadowOf(device).bluetoothGatts.last()
        val characteristic = BluetoothGattCharacteristic(MarsdenScaleBleService.WEIGHT_CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        val weightService = BluetoothGattService(MarsdenScaleBleService.WEIGHT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        weightService.addCharacteristic(characteristic)
        shadowOf(gatt).addDiscoverableService(weightService)
        val listener = shadowOf(gatt).gattCallback
        // Status 0 is success and state 2 is connected; the service answers by discovering
        // services and writing to the characteristic.
        listener.onConnectionStateChange(gatt, 0, 2)
        assertEquals("p", String(shadowOf(gatt).latestWrittenBytes))
        // chunked splits the payload into notifications of at most chunk characters each.
        payload?.chunked(chunk)?.forEach {
            characteristic.setValue(it)
            listener.onCharacteristicChanged(gatt, characteristic)
        }
        // 6000 ms passes the 5000 ms timeout, so a read that never completes still calls back with
        // null.
        runFor(6000)
        assertTrue(onMain)
        return reads
    }

    @Test
    fun readTurnsACompletePayloadIntoARead() {
        // Three labelled weights, each line ending in CR LF LF, with extra newlines at the end.
        val payload = "GROSS WEIGHT 80.5 kg\r\n\nTARE WEIGHT 0.5 kg\r\n\nNET WEIGHT 80.0 kg\r\n\n\n\n"
        val read = listOf(MarsdenScaleRead(MarsdenWeight(80.5f, "kg"), MarsdenWeight(0.5f, "kg"), MarsdenWeight(80.0f, "kg")))
        assertEquals(read, readWith(payload))
        // small notifications, the end marker split over the last two
        assertEquals(read, readWith(payload, 16))
    }

    @Test
    fun incompletePayloadOrSilenceGivesNullAfterTheTimeout() {
        // Without the tare line, the read gives null once the timeout passes.
        assertEquals(listOf<MarsdenScaleRead?>(null), readWith("GROSS WEIGHT 80.5 kg\r\n\nNET WEIGHT 80.0 kg\r\n\n\n\n"))
        assertEquals(listOf<MarsdenScaleRead?>(null), readWith(null))
    }

    @Test
    fun aDeviceWithoutTheWeightServiceGivesNullAfterTheTimeout() {
        val reads = ArrayList<MarsdenScaleRead?>()
        service.readScale(device, 5000) { reads.add(it) }
        runFor(10)
        val gatt = shadowOf(device).bluetoothGatts.last()
        // a battery service only
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY))
        // The link is reported as connected, but the weight service is not among the discovered
        // services.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 0, 2)
        runFor(6000)
        assertEquals(listOf<MarsdenScaleRead?>(null), reads)
    }

    @Test
    fun cancelStopsTheScanAndClosesTheConnection() {
        val reports = ArrayList<List<ScanResult>>()
        service.scanFor(1000) { reports.add(it) }
        service.readScale(device, 5000) { }
        runFor(10)
        // Cancelled before the scan window and the read timeout run out.
        service.cancel()
        runFor(2000)
        // A cancelled scan reports nothing, not even an empty list.
        assertTrue(reports.isEmpty())
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertTrue(shadowOf(shadowOf(device).bluetoothGatts.last()).isClosed)
        // The service drops its open connections from gattSet on cancel.
        assertNull(service.gattSet.firstOrNull())
    }
}
