// Stand-in of the USB control block that the UVC driver opens a camera with: the device and its open
// connection, as the app gets them from UsbManager.
package com.jiangdg.uvc;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public final class UsbControlBlock {
    public final UsbDevice device;
    public final UsbDeviceConnection connection;

    public UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }
}
