// Stand-in of the USB camera library's camera helpers (com.jiangdg.ausbc.utils): permissions and USB interfaces.
package com.jiangdg.ausbc.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice

object CameraUtils {
    fun hasCameraPermission(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun hasStoragePermission(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /** A camera has a microphone when one of its interfaces is of the audio class. */
    fun isCameraContainsMic(device: UsbDevice?): Boolean {
        device ?: return false
        return (0 until device.interfaceCount).any {
            device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_AUDIO
        }
    }
}
