/*
 * Follows the permission flow at unlock when no runtime permission has been granted. The test
 * denies the first group at the platform prompt, declines the two remaining explanation dialogs,
 * then starts the mesh service from the recorded intent. BLE must be absent from the transport
 * manager and WebSocket present, and the screen must mention Bluetooth.
 */
package com.galvitor.chat

import androidx.appcompat.app.AlertDialog
import android.content.pm.PackageManager
import com.galvitor.chat.service.MeshForegroundService
import com.galvitor.chat.transport.TransportType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {

    @Test
    fun deniedPermissionsShowTheirCardsAndKeepBleFromStarting() {
        TestApp.launch()
        // Unlike MeshHarness.online, nothing is granted, so every permission group is still
        // missing at unlock.
        val passcode = TestApp.runSetup()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestApp.type(main, "$passcode=")

        // the first group is explained, then asked from the platform, and denied
        TestApp.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the positive button posted, so the permission request is recorded.
        ShadowLooper.idleMainLooper()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(MainActivity.REQUEST_PERMISSIONS, request.requestCode)
        // Robolectric does not answer permission requests, so the result is delivered by hand with
        // every entry denied.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // a first refusal (or a dismissed prompt) may be asked again at the next unlock
        assertFalse(request.requestedPermissions.any { main.permissionManager.isPermanentlyDenied(it) })
        // the others are declined at their explanation
        repeat(2) {
            // Idling before and after each decline lets the next explanation dialog appear and
            // then be dismissed.
            ShadowLooper.idleMainLooper()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            ShadowLooper.idleMainLooper()
        }

        val started = shadowOf(main.application).nextStartedService
        assertEquals(MeshForegroundService::class.java.name, started.component!!.className)
        // The service is built from the intent the activity recorded, as the system would start
        // it.
        val service = Robolectric.buildService(MeshForegroundService::class.java, started).create().startCommand(0, 1)
        val binder = service.get().onBind(started) as MeshForegroundService.MeshBinder
        TestApp.waitFor { service.get().getSafetyManager() != null }
        // Without Bluetooth permissions no BLE transport reports health, while WebSocket still
        // does.
        assertNull(binder.getTransportManager()!!.getTransportHealth(TransportType.BLE))
        assertTrue(binder.getTransportManager()!!.getTransportHealth(TransportType.WEBSOCKET) != null)

        // Text mentioning Bluetooth tells the user what the refusal turned off.
        TestApp.waitFor { TestApp.screen(main).any { it.contains("Bluetooth") } }
        // No harness owns this service, so the test destroys it itself.
        service.destroy()
    }
}
