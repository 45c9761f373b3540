/*
 * Shared helpers for the Robolectric tests. attachCamera builds a UsbDevice with a video-class
 * interface, plus an audio one on request, and registers it with the shadow UsbManager. The
 * activity and camera code then find it through the usual USB calls. waitFor polls a condition
 * while draining the main looper, because camera state events are posted there.
 */
package com.solmero

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Attaches the simulated UVC camera as a USB device, and waits on the app's threads. */
object UvcTestDevices {
    val usbManager: UsbManager
        get() = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Each call registers a device under the same name; withPermission decides whether
     * hasPermission reports it granted.
     */
    fun attachCamera(withPermission: Boolean = true, withMic: Boolean = false): UsbDevice {
        val interfaces = mutableListOf(UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 1, 0))
        // The audio-class interface is what makes the microphone check succeed.
        if (withMic) interfaces += UsbInterface(2, 0, "audio", UsbConstants.USB_CLASS_AUDIO, 1, 0)
        val configuration = UsbConfiguration(1, "uvc", 0x80, 250).apply { setInterfaces(interfaces.toTypedArray()) }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x0c45, 0x6366, 239, 2, 1, "Simulated", "UVC camera", "1.0",
            arrayOf(configuration), "0001", false, withMic, false, false, true
        ).build(IUsbSerialReader.Default())
        // The device list and permission are held by the shadow, so the activity's deviceList and
        // hasPermission calls see this device.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, withPermission)
        return device
    }

    /** Runs what the main thread has been posted until the condition holds; fails after 5 s. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs posted main-thread work, such as state events, before checking again.
            shadowOf(Looper.getMainLooper()).idle()
            // Sleeps briefly so that work on other threads can progress between checks.
            Thread.sleep(5)
        }
    }
}
