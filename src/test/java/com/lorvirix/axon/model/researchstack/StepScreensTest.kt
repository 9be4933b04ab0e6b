/*
 * Runs each kind of step screen in the task host under Robolectric: instruction, numeric, scale,
 * time of day, date and datetime, and barcode. Each test builds its steps from JSON with rs,
 * drives the views or the dialogs and fragments they open, and reads the saved answers or the
 * latest toast. Device features, Bluetooth state, scan results, GATT callbacks and permissions are
 * set through Robolectric shadows before the screen needs them. The order of setup in each test is
 * therefore part of what it checks.
 */
package com.lorvirix.axon.model.researchstack

import android.Manifest
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.TimePicker
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.capture.barcode.RSBarcodeScannerLayout
import com.lorvirix.axon.model.researchstack.steps.numeric.RSNumericBody
import com.lorvirix.axon.utils.AxonUtils
import com.lorvirix.cortex.blegattsample.MarsdenScaleBleService
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.researchstack.backbone.ui.ViewTaskActivity
import org.researchstack.backbone.ui.views.SubmitBar
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J19: each step screen in the task host, from its study-SDK step. */
@RunWith(RobolectricTestRunner::class)
class StepScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadowed Bluetooth adapter, which the tests switch on or off and feed scan results
     * through.
     */
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @Test
    fun instructionNextSavesTrueAndWithBluetoothWaitsForBluetoothAndLocation() {
        // BLE is reported as present but the adapter is off, so the Bluetooth instruction step
        // hides Next.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(false)
        val a = host(rs("i1", """"c_type": "instruction""""), rs("i2", """"c_type": "instruction", "c_bluetooth_required": true"""))
        // The plain instruction moves on from the layout's own bar.
        a.next(R.id.submit_bar)
        val next = a.findViewById<SubmitBar>(R.id.submit_bar).positiveActionView
        assertEquals(View.GONE, next.visibility)
        shadowOf(adapter).setEnabled(true)
        // Turning the adapter on and broadcasting the state change brings Next back once the
        // looper runs.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        idle()
        next.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the dialog leads to the fine-location request that the step waits on.
        idle()
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(location.toList(), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(a).grantPermissions(*location)
        // Granting the permission and reporting the result completes the step, and both
        // instructions save true.
        a.onRequestPermissionsResult(1, location, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(true, true), listOf(a.answer("i1"), a.answer("i2")))
    }

    @Test
    fun numericSavesTheTypedValueOrKeepsTheStepWithTheRuleItBreaks() {
        fun next(bounds: String, text: String): ViewTaskActivity {
            val a = host(rs("n", """"c_type": "numeric"$bounds"""))
            a.findViewById<EditText>(R.id.step_edittext).setText(text)
            a.next()
            return a
        }
        // Each case must leave the step open and return the toast text.
        fun message(bounds: String, text: String) = next(bounds, text).run { assertFalse(isFinishing); ShadowToast.getTextOfLatestToast() }
        // The message follows the bounds given: a minimum alone, a maximum alone, or both.
        assertEquals("Enter a value of at least 10.", message(""", "c_minimum": 10""", "9"))
        assertEquals("Enter a value of at most 2.5.", message(""", "c_maximum": 2.5, "c_decimal": true""", "2.6"))
        assertEquals("Enter a value between 10 and 20.", message(""", "c_minimum": 10, "c_maximum": 20""", "21"))
        // Empty text and "1.2.3" are not numbers, so they get the generic message.
        assertEquals("Please give a valid answer.", message("", ""))
        assertEquals("Please give a valid answer.", message("", "1.2.3"))
        // A bound itself is allowed, and the answer is saved as the typed string.
        assertEquals("42", next(""", "c_minimum": 10, "c_maximum": 42""", "42").answer("n"))
    }

    @Test
    fun scaleStepReadsTheWeightOverBluetooth() {
        // Scan and connect permissions are granted and the adapter enabled before the screen
        // starts scanning.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // The service UUID as 16 little-endian bytes, low half first.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(MarsdenScaleBleService.WEIGHT_SERVICE.leastSignificantBits)
            .putLong(MarsdenScaleBleService.WEIGHT_SERVICE.mostSignificantBits).array()
        // The near scale, at -50 dBm, is already in the scan when the screen starts.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(17, 7) + uuid), -50, 0L))
        val a = host(rs("w", """"c_type": "numeric", "c_device_type": "marsden""""))
        idle()
        // a farther scale found after the near one is not read
        val far = adapter.getRemoteDevice("00:11:22:33:44:66")
        // The far scale, at -90 dBm, reports to the single registered scan callback after the
        // screen has started.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, ScanResult(far, ScanRecord.parseFromBytes(byteArrayOf(17, 7) + uuid), -90, 0L))
        // 7.1 seconds of looper time pass before the checks, so any connection the scan leads to
        // has been made.
        idle(7100)
        assertTrue(shadowOf(far).bluetoothGatts.isEmpty())
        // The latest GATT opened on the near device gets the weight service with a writable,
        // notifying characteristic.
        val gatt = shadowOf(device).bluetoothGatts.last()
        val characteristic = BluetoothGattCharacteristic(MarsdenScaleBleService.WEIGHT_CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(MarsdenScaleBleService.WEIGHT_SERVICE, 0).apply { addCharacteristic(characteristic) })
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 0, 2)
        // The scale's text lists gross, tare and net weights; the saved answer is the gross
        // figure, 80.5.
        characteristic.setValue("GROSS WEIGHT 80.5 kg\r\n\nTARE WEIGHT 0.5 kg\r\n\nNET WEIGHT 80.0 kg\r\n\n\n\n")
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        idle(10)
        a.next()
        assertEquals("80.5", a.answer("w"))
    }

    @Test
    fun scaleStepInAParentWithoutASubmitBarStartsScanning() {
        // The body is built without a submit bar in its parent and without a second argument, and
        // must still start scanning and show its indicator.
        val body = RSNumericBody(rs("w", """"c_type": "numeric", "c_device_type": "marsden""""), null)
        body.getBodyView(0, LayoutInflater.from(app), FrameLayout(app))
        assertEquals(View.VISIBLE, body.loadingIndicator.visibility)
    }

    @Test
    fun timeOfDayIsSavedAsHoursAndMinutesAndRestored() {
        val a = host(rs("t1", """"c_type": "time_of_day""""), rs("t2", """"c_type": "time_of_day", "c_default_hour": 21, "c_default_minute": 0"""))
        // 7:05 is set on the first picker; after Next and Back it must be restored.
        a.findViewById<TimePicker>(R.id.time_picker).apply { hour = 7; minute = 5 }
        a.next()
        a.onBackPressed()
        assertEquals(listOf(7, 5), a.findViewById<TimePicker>(R.id.time_picker).let { listOf(it.hour, it.minute) })
        a.next()
        a.next()
        // Saved as zero-padded "HH:mm". The second step keeps its default of 21:00.
        assertEquals(listOf("07:05", "21:00"), listOf(a.answer("t1"), a.answer("t2")))
    }

    private fun pickDate(json: String): ViewTaskActivity {
        val a = host(rs("d", json))
        // Clicking the field opens the date picker fragment, which is confirmed with its
        // preselected date.
        a.findViewById<View>(R.id.step_edittext).performClick()
        idle()
        (a.supportFragmentManager.fragments.single() as MaterialDatePicker<*>).requireDialog().findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        idle()
        return a
    }

    @Test
    fun datePickedInRangeIsSavedAndOutOfRangeIsClearedWithItsMessage() {
        val march = """"c_min_date": "2024-03-10", "c_max_date": "2024-03-20""""
        // A default inside the range: confirming saves 2024-03-15.
        val day = pickDate(""""c_type": "date", $march, "c_default_date": "2024-03-15"""")
        day.next()
        assertEquals("2024-03-15", day.answer("d"))
        // A default past the maximum: the pick is cleared, the range message is shown, and Next
        // then refuses with a toast.
        val outside = pickDate(""""c_type": "date", $march, "c_default_date": "2024-03-25"""")
        assertTrue(outside.findViewById<TextView>(R.id.invalid_time).text.startsWith("Choose a date between"))
        outside.next()
        assertEquals("Please give a valid answer.", ShadowToast.getTextOfLatestToast())
        assertFalse(outside.isFinishing)
        val at = "2024-03-15T10:30:00.000+0000"
        val time = pickDate(""""c_type": "datetime", "c_min_date": "2024-03-01T00:00:00.000+0000", "c_default_date": "$at"""")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        time.next()
        // Compared as parsed dates, so the offset's formatting does not matter.
        assertEquals(AxonUtils.dateFromString(at, false), AxonUtils.dateFromString(time.answer("d") as String, false))
        // a bound's day stays allowed across a daylight-saving change from today
        val zone = TimeZone.getDefault()
        // New York is set, and the edge day falls in the other half of the year from today, so the
        // bound lies across a daylight-saving change.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            val edge = if (TimeZone.getDefault().inDaylightTime(Date())) "2024-01-10" else "2024-07-20"
            val bound = pickDate(""""c_type": "date", "c_min_date": "$edge", "c_max_date": "$edge", "c_default_date": "$edge"""")
            bound.next()
            assertEquals(edge, bound.answer("d"))
        } finally {
            // The default zone is restored even if an assertion fails.
            TimeZone.setDefault(zone)
        }
        // A maximum in the past with no default still shows the range message.
        val past = pickDate(""""c_type": "date", "c_max_date": "2020-01-10"""")
        assertTrue(past.findViewById<TextView>(R.id.invalid_time).text.startsWith("Choose a date between"))
    }

    @Test
    fun barcodeShowsTheCameraErrorThenSavesTheDecodedTextOrNullWhenSkipped() {
        // A camera is present but its permission not yet granted, so the preview is hidden and the
        // error shown.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val a = host(rs("b1", """"c_type": "barcode_scanner", "c_optional": true"""), rs("b2", """"c_type": "barcode_scanner""""))
        assertEquals(View.GONE, a.findViewById<View>(R.id.barcode_view_container).visibility)
        assertEquals("The camera permission is needed to scan a barcode.", a.findViewById<TextView>(R.id.camera_error_text).text)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Skipping the optional first step saves null; the second step, with permission now
        // granted, shows the preview.
        a.findViewById<SubmitBar>(R.id.submit_bar).negativeActionView.performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.barcode_view_container).visibility)
        val layout = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RSBarcodeScannerLayout
        // Calling the layout's callback as a scan would saves the decoded text, "LOT-42".
        layout.barcodeCallback.barcodeResult(BarcodeResult(Result("LOT-42", null, null, BarcodeFormat.QR_CODE), null))
        assertEquals(listOf(null, "LOT-42"), listOf(a.answer("b1"), a.answer("b2")))
    }
}
