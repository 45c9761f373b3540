/*
 * Previews the first attached USB video-class device in the layout's fragment container. onCreate
 * inflates the binding and picks that device. If permission is already held it opens the device at
 * once; otherwise it registers a receiver and asks UsbManager, then opens the device when the
 * grant arrives. Opening adds a TextureView to the container and gives a CameraUVC the device's
 * connection, with this activity as its state listener, so cameraState follows what the camera
 * reports. onDestroy unregisters any receiver, then closes the camera.
 */
package com.solmero

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.view.TextureView
import com.jiangdg.ausbc.MultiCameraClient
import com.jiangdg.ausbc.callback.ICameraStateCallBack
import com.jiangdg.ausbc.camera.bean.CameraRequest
import com.jiangdg.ausbc.utils.Logger
import com.jiangdg.uvc.UsbControlBlock
import com.solmero.databinding.ActivityMainBinding

/**
 * Shows activity_main and previews the attached UVC camera in its fragment_container.
 */
class MainActivity : Activity(), ICameraStateCallBack {

    private lateinit var binding: ActivityMainBinding
    private lateinit var usbManager: UsbManager
    /**
     * Set only when permission had to be requested, and onDestroy unregisters it; it stays null
     * when the device opened straight away.
     */
    private var permissionReceiver: BroadcastReceiver? = null

    /**
     * Null until openCamera gets a connection; the permission receiver checks it so that a
     * repeated grant does not open a second camera.
     */
    var camera: CameraUVC? = null
        private set

    var cameraState: ICameraStateCallBack.State? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        // With no video-class device attached, onCreate stops here and the container stays empty.
        val device = usbManager.deviceList.values.firstOrNull { isUvcCamera(it) } ?: return
        if (usbManager.hasPermission(device)) {
            openCamera(device)
        } else {
            requestPermission(device)
        }
    }

    override fun onDestroy() {
        permissionReceiver?.let { unregisterReceiver(it) }
        camera?.closeCamera()
        super.onDestroy()
    }

    override fun onCameraState(self: MultiCameraClient.ICamera, code: ICameraStateCallBack.State, msg: String?) {
        cameraState = code
        Logger.i(TAG, "camera state $code ${msg ?: ""}")
    }

    private fun openCamera(device: UsbDevice) {
        // When the connection cannot be opened, no view is added and camera stays null.
        val connection = usbManager.openDevice(device) ?: return
        val preview = TextureView(this)
        binding.fragmentContainer.addView(preview)
        // The control block and listener are set before openCamera so that they are in place when
        // the camera opens; the 640x480 in the request may be replaced by the closest size the
        // camera lists.
        camera = CameraUVC(this, device, null).apply {
            setUsbControlBlock(UsbControlBlock(device, connection))
            setCameraStateCallBack(this@MainActivity)
            openCamera(preview, CameraRequest(640, 480))
        }
    }

    private fun requestPermission(device: UsbDevice) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A refusal, or a grant after the camera is already open, does nothing.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && camera == null) {
                    openCamera(device)
                }
            }
        }
        permissionReceiver = receiver
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        // From API 31 a PendingIntent must state its mutability, and it must be mutable so that
        // UsbManager can add EXTRA_PERMISSION_GRANTED to the broadcast.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(packageName)
        usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent, flags))
    }

    private fun isUvcCamera(device: UsbDevice): Boolean =
        (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VIDEO }

    companion object {
        private const val TAG = "MainActivity"
        private const val ACTION_USB_PERMISSION = "com.solmero.USB_PERMISSION"
    }
}
