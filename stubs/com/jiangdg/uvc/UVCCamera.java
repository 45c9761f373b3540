// Stand-in of the UVC camera driver (com.jiangdg.uvc.UVCCamera). The real driver is native code that talks
// to a USB camera, which these machines lack; this one simulates a single attached camera in plain Java.
// Its private native* methods keep the names and shapes that CameraUVC's direct mode reflects on, and take
// the handle in mNativePtr as a native wrapper does; the public methods go through the same handle, so both
// paths drive one simulated device. Tests set the device's sizes, give it frames and press its button
// through the static methods at the end.
package com.jiangdg.uvc;

import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class UVCCamera {
    private static final Map<Long, UVCCamera> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong LAST_HANDLE = new AtomicLong();
    /** Preview sizes of the simulated camera per frame format; format 1 is the default. */
    private static final Map<Integer, List<Size>> DEVICE_SIZES = new ConcurrentHashMap<>();
    private static final Map<String, Integer> CONTROL_DEFAULTS = Map.of(
            "zoom", 0, "gain", 0, "gamma", 50, "brightness", 50,
            "contrast", 50, "sharpness", 50, "saturation", 50, "hue", 50);
    private static volatile int lastCommand;
    private static volatile Thread lastCommandThread;

    static {
        resetDevice();
    }

    private long mNativePtr;
    private volatile UsbControlBlock ctrlBlock;
    private volatile boolean connected;
    private volatile boolean previewing;
    private volatile Size previewSize;
    /** The surface made for a preview texture, released with the camera. */
    private volatile Surface textureSurface;
    private volatile IFrameCallback frameCallback;
    private volatile IButtonCallback buttonCallback;
    private final Map<String, Integer> controls = new HashMap<>(CONTROL_DEFAULTS);
    private boolean autoFocus = true;
    private boolean autoWhiteBalance = true;

    public UVCCamera() {
        mNativePtr = LAST_HANDLE.incrementAndGet();
        HANDLES.put(mNativePtr, this);
    }

    public synchronized void open(UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || ctrlBlock.connection == null) {
            throw new IllegalStateException("no open USB connection");
        }
        this.ctrlBlock = ctrlBlock;
        nativeConnect(mNativePtr, ctrlBlock.device.getVendorId(), ctrlBlock.device.getProductId(),
                0, 0, 0, ctrlBlock.device.getDeviceName());
    }

    public UsbControlBlock getUsbControlBlock() {
        return ctrlBlock;
    }

    public List<Size> getSupportedSizeList() {
        return getSupportedSizeList(1);
    }

    public List<Size> getSupportedSizeList(int frameFormat) {
        return DEVICE_SIZES.getOrDefault(frameFormat, List.of());
    }

    public void setPreviewSize(int width, int height, int minFps, int maxFps, int frameFormat, float bandwidthFactor) {
        if (nativeSetPreviewSize(mNativePtr, width, height, minFps, maxFps, frameFormat, bandwidthFactor) != 0) {
            throw new IllegalArgumentException("Failed to set preview size " + width + "x" + height
                    + " in format " + frameFormat);
        }
    }

    public void setPreviewDisplay(Surface surface) {
        nativeSetPreviewDisplay(mNativePtr, surface);
    }

    public void setPreviewDisplay(SurfaceHolder holder) {
        nativeSetPreviewDisplay(mNativePtr, holder.getSurface());
    }

    public void setPreviewTexture(SurfaceTexture texture) {
        textureSurface = new Surface(texture);
        nativeSetPreviewDisplay(mNativePtr, textureSurface);
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        nativeSetFrameCallback(mNativePtr, callback, pixelFormat);
    }

    public void startPreview() {
        if (nativeStartPreview(mNativePtr) != 0) {
            throw new IllegalStateException("camera not connected or no preview size set");
        }
    }

    /** The simulated camera keeps its control values here, so there is nothing to read back. */
    public void updateCameraParams() {
    }

    public synchronized void destroy() {
        nativeStopPreview(mNativePtr);
        nativeRelease(mNativePtr);
        nativeDestroy(mNativePtr);
    }

    public void sendCommand(int command) {
        lastCommand = command;
        lastCommandThread = Thread.currentThread();
    }

    public void setButtonCallback(IButtonCallback callback) {
        buttonCallback = callback;
    }

    public synchronized void setAutoFocus(boolean enable) { autoFocus = enable; }
    public synchronized boolean getAutoFocus() { return autoFocus; }
    public synchronized void resetFocus() { autoFocus = true; }
    public synchronized void setAutoWhiteBlance(boolean enable) { autoWhiteBalance = enable; }
    public synchronized boolean getAutoWhiteBlance() { return autoWhiteBalance; }

    public void setZoom(int value) { setControl("zoom", value); }
    public int getZoom() { return getControl("zoom"); }
    public void resetZoom() { resetControl("zoom"); }
    public void setGain(int value) { setControl("gain", value); }
    public int getGain() { return getControl("gain"); }
    public void resetGain() { resetControl("gain"); }
    public void setGamma(int value) { setControl("gamma", value); }
    public int getGamma() { return getControl("gamma"); }
    public void resetGamma() { resetControl("gamma"); }
    public void setBrightness(int value) { setControl("brightness", value); }
    public int getBrightness() { return getControl("brightness"); }
    public void resetBrightness() { resetControl("brightness"); }
    public void setContrast(int value) { setControl("contrast", value); }
    public int getContrast() { return getControl("contrast"); }
    public void resetContrast() { resetControl("contrast"); }
    public void setSharpness(int value) { setControl("sharpness", value); }
    public int getSharpness() { return getControl("sharpness"); }
    public void resetSharpness() { resetControl("sharpness"); }
    public void setSaturation(int value) { setControl("saturation", value); }
    public int getSaturation() { return getControl("saturation"); }
    public void resetSaturation() { resetControl("saturation"); }
    public void setHue(int value) { setControl("hue", value); }
    public int getHue() { return getControl("hue"); }
    public void resetHue() { resetControl("hue"); }

    private synchronized void setControl(String name, int value) { controls.put(name, value); }
    private synchronized int getControl(String name) { return controls.get(name); }
    private synchronized void resetControl(String name) { controls.put(name, CONTROL_DEFAULTS.get(name)); }

    // The driver's native layer, simulated; every call takes the handle that the constructor made.

    private int nativeConnect(long ptr, int vendorId, int productId, int fd, int busNum, int devAddr, String usbfs) {
        if (ptr != mNativePtr || ptr == 0) {
            return -1;
        }
        connected = true;
        return 0;
    }

    /** The sizes per frame format as text, such as {0=[640x480], 1=[640x480, 1280x720]}. */
    private static String nativeGetSupportedSize(long ptr) {
        return HANDLES.containsKey(ptr) ? DEVICE_SIZES.toString() : null;
    }

    private static int nativeSetPreviewSize(long ptr, int width, int height, int minFps, int maxFps,
                                            int frameFormat, float bandwidthFactor) {
        UVCCamera camera = HANDLES.get(ptr);
        Size size = new Size(width, height);
        if (camera == null || !camera.connected || !DEVICE_SIZES.getOrDefault(frameFormat, List.of()).contains(size)) {
            return -1;
        }
        camera.previewSize = size;
        return 0;
    }

    /** The simulated camera draws nothing, so the display is only checked against the handle. */
    private static int nativeSetPreviewDisplay(long ptr, Surface surface) {
        return HANDLES.containsKey(ptr) ? 0 : -1;
    }

    private static int nativeSetFrameCallback(long ptr, IFrameCallback callback, int pixelFormat) {
        UVCCamera camera = HANDLES.get(ptr);
        if (camera == null) {
            return -1;
        }
        camera.frameCallback = callback;
        return 0;
    }

    private static int nativeStartPreview(long ptr) {
        UVCCamera camera = HANDLES.get(ptr);
        if (camera == null || !camera.connected || camera.previewSize == null) {
            return -1;
        }
        camera.previewing = true;
        return 0;
    }

    private static int nativeStopPreview(long ptr) {
        UVCCamera camera = HANDLES.get(ptr);
        if (camera == null) {
            return -1;
        }
        camera.previewing = false;
        return 0;
    }

    private static void nativeRelease(long ptr) {
        UVCCamera camera = HANDLES.get(ptr);
        if (camera != null) {
            camera.connected = false;
            camera.frameCallback = null;
            if (camera.textureSurface != null) {
                camera.textureSurface.release();
                camera.textureSurface = null;
            }
        }
    }

    private void nativeDestroy(long ptr) {
        if (ptr == mNativePtr) {
            HANDLES.remove(ptr);
            mNativePtr = 0;
        }
    }

    // The simulated camera, as a test drives it.

    /** Gives the camera back its default sizes: 640x480 and 1280x720 in format 1, 640x480 in format 0. */
    public static void resetDevice() {
        DEVICE_SIZES.clear();
        DEVICE_SIZES.put(1, List.of(new Size(640, 480), new Size(1280, 720)));
        DEVICE_SIZES.put(0, List.of(new Size(640, 480)));
    }

    public static void setDeviceSizes(int frameFormat, List<Size> sizes) {
        DEVICE_SIZES.put(frameFormat, List.copyOf(sizes));
    }

    /** Hands one NV21 frame to the frame callback of every camera that is previewing. */
    public static void deliverFrame(byte[] nv21) {
        for (UVCCamera camera : HANDLES.values()) {
            IFrameCallback callback = camera.frameCallback;
            if (camera.previewing && callback != null) {
                ByteBuffer frame = ByteBuffer.allocateDirect(nv21.length);
                frame.put(nv21).flip();
                callback.onFrame(frame);
            }
        }
    }

    public static void pressButton(int button, int state) {
        for (UVCCamera camera : HANDLES.values()) {
            IButtonCallback callback = camera.buttonCallback;
            if (callback != null) {
                callback.onButton(button, state);
            }
        }
    }

    public static int getLastCommand() {
        return lastCommand;
    }

    public static Thread getLastCommandThread() {
        return lastCommandThread;
    }

    /** How many cameras are created and not yet destroyed. */
    public static int getHandleCount() {
        return HANDLES.size();
    }
}
