/*
 * Wraps a USB Video Class camera for the multi-camera client and adds companion helpers that drive
 * a separate UVCCamera through its private native methods. In instance mode, openCameraInternal
 * opens the device under usbLock, picks a supported preview size, attaches the view, and starts
 * preview. frameCallBack then sends each NV21 frame to preview listeners, a capture queue, the
 * video encoder, and a throttled JPEG side channel. closeCameraInternal undoes this setup and
 * clears the shared connection fields. The direct-mode helpers must run in order: create, connect,
 * set size, start preview, then stop and destroy. They share state through the companion's
 * volatile fields.
 */
package com.solmero

import android.content.ContentValues
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.os.Build
import android.provider.MediaStore
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import com.jiangdg.ausbc.MultiCameraClient
import com.jiangdg.ausbc.callback.ICameraStateCallBack
import com.jiangdg.ausbc.callback.ICaptureCallBack
import com.jiangdg.ausbc.callback.IPreviewDataCallBack
import com.jiangdg.ausbc.camera.bean.PreviewSize
import com.jiangdg.ausbc.utils.CameraUtils
import com.jiangdg.ausbc.utils.Logger
import com.jiangdg.ausbc.utils.MediaUtils
import com.jiangdg.ausbc.utils.Utils
import com.jiangdg.uvc.IButtonCallback
import com.jiangdg.uvc.IFrameCallback
import com.jiangdg.uvc.UVCCamera
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * UVCCamera wrapper (MultiCameraClient.ICamera)
 * - Preview: uses 'cameraView' given by AUSBC view hierarchy
 * - Optional: pass a params map with minFps, maxFps, frameFormat and bandwidthFactor
 * - Companion helpers drive a UVCCamera directly through its native methods
 */
class CameraUVC(ctx: Context, device: UsbDevice, private val params: Any?) :
    MultiCameraClient.ICamera(ctx, device) {

    companion object {
        private const val TAG = "CameraUVC"

        /**
         * UVCCamera created by createDirectUvc() for the direct-mode helpers.
         */
        @JvmStatic
        @Volatile
        var directCameraInstance: UVCCamera? = null

        @JvmStatic
        @Volatile
        var isUvcViewActive: Boolean = false

        /**
         * Receives JPEG frames encoded from the preview on a background executor.
         */
        @JvmStatic
        @Volatile
        var onJpegFrameCallback: ((ByteArray) -> Unit)? = null

        /**
         * Receives raw frames from the direct-mode frame callback. Invoked on the
         * native camera thread -- keep work short or hand off to another thread.
         */
        @JvmStatic
        @Volatile
        var onRawFrameCallback: ((ByteBuffer) -> Unit)? = null

        /**
         * Single thread: together with isEncodingJpeg, at most one JPEG encode runs or waits at a
         * time.
         */
        private val jpegExecutor = Executors.newSingleThreadExecutor()

        /**
         * Reads onRawFrameCallback on every frame, so swapping or clearing the callback takes
         * effect without registering again. Null frames are dropped.
         */
        private val staticFrameCallback = IFrameCallback { frame ->
            frame?.let { onRawFrameCallback?.invoke(it) }
        }

        /**
         * Returns the native handle that every other direct helper takes, read by reflection from
         * the private pointer field. The instance is kept in directCameraInstance so connect and
         * destroy can find it later.
         */
        @JvmStatic
        fun createDirectUvc(): Long {
            val cam = UVCCamera()
            directCameraInstance = cam
            val f = UVCCamera::class.java.getDeclaredField("mNativePtr")
                .apply { isAccessible = true }
            return f.getLong(cam)
        }

        /**
         * Returns -1 when createDirectUvc has not run or the instance was already destroyed.
         * Otherwise it returns nativeConnect's result. This is the only helper here that calls an
         * instance method, with cam as receiver; the others pass a null receiver.
         */
        @JvmStatic
        fun connectDirectUvc(
            nativePtr: Long,
            vendorId: Int,
            productId: Int,
            fd: Int,
            busNum: Int,
            devAddr: Int,
            usbfs: String
        ): Int {
            val cam = directCameraInstance
            if (cam != null) {
                val m = UVCCamera::class.java.getDeclaredMethod(
                    "nativeConnect",
                    Long::class.java, Int::class.java, Int::class.java,
                    Int::class.java, Int::class.java, Int::class.java, String::class.java
                ).apply { isAccessible = true }
                return m.invoke(cam, nativePtr, vendorId, productId, fd, busNum, devAddr, usbfs) as Int
            }
            return -1 // No direct camera instance created yet
        }

        /**
         * Returns an empty string when the native call gives null or a non-String value, so
         * callers never get null.
         */
        @JvmStatic
        fun getDirectSupportedSize(nativePtr: Long): String {
            val m = UVCCamera::class.java.getDeclaredMethod(
                "nativeGetSupportedSize", Long::class.java
            ).apply { isAccessible = true }
            return m.invoke(null, nativePtr) as? String ?: ""
        }

        /**
         * Only the last call's result is returned. For a 640x480 mode 0 request, the first call's
         * outcome, including a thrown error, is invisible to the caller.
         */
        @JvmStatic
        fun setDirectPreviewSize(
            nativePtr: Long,
            width: Int,
            height: Int,
            minFps: Int,
            maxFps: Int,
            mode: Int,
            bandwidth: Float
        ): Int {
            val m = UVCCamera::class.java.getDeclaredMethod(
                "nativeSetPreviewSize",
                Long::class.java, Int::class.java, Int::class.java, Int::class.java, 
                Int::class.java, Int::class.java, Float::class.java
            ).apply { isAccessible = true }
            
            // For 640x480 with mode 0, first apply the size with mode 1; failures are ignored.
            if (mode == 0 && width == 640 && height == 480) {
                try {
                    m.invoke(null, nativePtr, 640, 480, minFps, maxFps, 1, bandwidth)
                } catch (e: Throwable) {
                }
            }
            
            return m.invoke(null, nativePtr, width, height, minFps, maxFps, mode, bandwidth) as Int
        }

        /**
         * The order is fixed: display surface, then the raw frame callback, then preview start.
         * The callback's own result is not checked and is not part of the returned pair of
         * (display result, preview result).
         */
        @JvmStatic
        fun startDirectPreview(nativePtr: Long, surface: Surface): Pair<Int, Int> {
            val displayResult = UVCCamera::class.java.getDeclaredMethod(
                "nativeSetPreviewDisplay", Long::class.java, Surface::class.java
            ).apply { isAccessible = true }.invoke(null, nativePtr, surface) as Int

            val setFrameCallback = UVCCamera::class.java.getDeclaredMethod(
                "nativeSetFrameCallback", Long::class.java, IFrameCallback::class.java, Int::class.java
            ).apply { isAccessible = true }
            setFrameCallback.invoke(null, nativePtr, staticFrameCallback, 4 /*PIXEL_FORMAT_YUV420SP*/)

            val previewResult = UVCCamera::class.java.getDeclaredMethod(
                "nativeStartPreview", Long::class.java
            ).apply { isAccessible = true }.invoke(null, nativePtr) as Int

            return Pair(displayResult, previewResult)
        }

        /**
         * The instance is cleared before any teardown, so a later connectDirectUvc returns -1 even
         * if a native step throws. A zero handle or missing instance skips all native calls. Each
         * step has its own try, so a failed stop still lets release and destroy run.
         */
        @JvmStatic
        fun stopAndDestroyDirectUvc(nativePtr: Long) {
            val cam = directCameraInstance
            directCameraInstance = null
            if (nativePtr != 0L && cam != null) {
                try {
                    UVCCamera::class.java.getDeclaredMethod(
                        "nativeStopPreview", Long::class.java
                    ).apply { isAccessible = true }.invoke(null, nativePtr)
                } catch (e: Throwable) {}
                try {
                    UVCCamera::class.java.getDeclaredMethod(
                        "nativeRelease", Long::class.java
                    ).apply { isAccessible = true }.invoke(null, nativePtr)
                } catch (e: Throwable) {}
                try {
                    UVCCamera::class.java.getDeclaredMethod(
                        "nativeDestroy", Long::class.java
                    ).apply { isAccessible = true }.invoke(cam, nativePtr)
                } catch (e: Throwable) {}
            }
        }

        /**
         * USB connection of the camera that is currently previewing; cleared on close.
         */
        @JvmStatic
        @Volatile
        var activeUsbConnection: UsbDeviceConnection? = null

        /** Time after which the active connection counts as ready (800 ms after preview start). */
        @JvmStatic
        @Volatile
        var activeUsbConnectionReadyAtMs: Long = 0L

        /** Serializes opening the camera. */
        @JvmStatic
        val usbLock = Any()
    }

    /**
     * Size cache filled from the first non-empty camera list and then reused on later calls, even
     * after the camera is reopened.
     */
    private val mCameraPreviewSize by lazy {
        ArrayList<PreviewSize>()
    }
    private var mUvcCamera: UVCCamera? = null
    private var fallbackSurfaceTexture: SurfaceTexture? = null
    private val isEncodingJpeg = AtomicBoolean(false)

    @Volatile
    private var lastJpegEmitMs: Long = 0L

    /**
     * Prefers the camera's default size list and falls back to getSupportedSizeList(0) when that
     * is empty. With no open camera, both are null and the result is empty. The aspect filter
     * compares exact doubles: 1280x720 passes for 16.0/9 because both give 1.7777777777777777.
     */
    override fun getAllPreviewSizes(aspectRatio: Double?): MutableList<PreviewSize> {
        val result = mutableListOf<PreviewSize>()
        val uvcCamera = mUvcCamera

        val uvcSizes =
            uvcCamera?.getSupportedSizeList()?.takeIf { it.isNotEmpty() }
                ?: uvcCamera?.getSupportedSizeList(0)

        uvcSizes?.let { supportedList ->
            if (mCameraPreviewSize.isEmpty()) {
                mCameraPreviewSize.clear()
                for (itemSize in supportedList) {
                    mCameraPreviewSize.add(PreviewSize(itemSize.width, itemSize.height))
                }
            }
            for (item in mCameraPreviewSize) {
                val w = item.width
                val h = item.height
                if (aspectRatio == null || aspectRatio == w.toDouble() / h) {
                    result.add(PreviewSize(w, h))
                }
            }
        }

        if (Utils.debugCamera) {
            Logger.i(TAG, "aspect ratio = $aspectRatio, getAllPreviewSizes = $result, ")
        }
        return result
    }

    /**
     * On failure, each branch closes the camera, posts ERROR, and returns, so OPENED is posted
     * only after preview has started. mReq is the same object as mCameraRequest, so writing the
     * chosen size through mCameraRequest also changes mReq.
     */
    override fun <T> openCameraInternal(cameraView: T) {

        // A missing CAMERA permission is only logged; opening goes on and relies on USB
        // permission.
        if (Utils.isTargetSdkOverP(ctx)) {
            if (!CameraUtils.hasCameraPermission(ctx)) {
                Logger.e(TAG, "CAMERA permission not yet granted; proceeding with UsbManager OTG permission")
            }
        }

        if (mCtrlBlock == null) {
            closeCamera()
            postStateEvent(
                ICameraStateCallBack.State.ERROR,
                "Usb control block can not be null "
            )
            return
        }

        val mReq = mCameraRequest ?: run {
            closeCamera()
            return
        }


        try {
            // The lock keeps two cameras from opening USB devices at once. Any previous UVCCamera
            // of this wrapper is destroyed before a new one replaces it.
            synchronized(usbLock) {
                mUvcCamera?.destroy()
                // Held before open, so a failed open leaves it for closeCamera to destroy.
                mUvcCamera = UVCCamera()
                mUvcCamera?.open(mCtrlBlock)
            }
        } catch (e: Throwable) {
            closeCamera()
            postStateEvent(
                ICameraStateCallBack.State.ERROR,
                "open camera failed ${e.localizedMessage}"
            )
            Logger.e(TAG, "open camera failed.", e)
            return
        }

        // Missing or non-numeric entries fall back to defaults: minFps 1, maxFps 60, frameFormat
        // 1, bandwidthFactor 1.0.
        val p = params as? Map<String, Any>
        val minFps = (p?.get("minFps") as? Number)?.toInt() ?: 1
        val maxFps = (p?.get("maxFps") as? Number)?.toInt() ?: 60
        val frameFormat = (p?.get("frameFormat") as? Number)?.toInt() ?: 1
        val factor = (p?.get("bandwidthFactor") as? Number)?.toFloat() ?: 1.0f

        var suitableSize = getSuitableSize(
            mReq.previewWidth,
            mReq.previewHeight
        )
        mCameraRequest!!.apply {
            previewWidth = suitableSize.width
            previewHeight = suitableSize.height
        }
        try {
            Logger.i(TAG, "getSuitableSize: $suitableSize")
            // The encode processor is set up before the native size call, and its errors are only
            // logged. An unsupported size ends the open here, without the fallback below.
            if (isPreviewSizeSupported(suitableSize)) {
                try {
                    initEncodeProcessor(suitableSize.width, suitableSize.height)
                } catch (t: Throwable) {
                    Logger.e(TAG, "initEncodeProcessor ignored: ${t.message}")
                }
                mUvcCamera?.setPreviewSize(
                    suitableSize.width,
                    suitableSize.height,
                    minFps,
                    maxFps,
                    frameFormat,
                    factor
                )
            } else {
                closeCamera()
                postStateEvent(
                    ICameraStateCallBack.State.ERROR,
                    "unsupported preview size"
                )
                Logger.e(TAG, "open camera failed, preview size($suitableSize) unsupported-> ${mUvcCamera?.getSupportedSizeList()}")
                return
            }
        } catch (e: Throwable) {
            try {
                suitableSize = getSuitableSize(
                    mReq.previewWidth,
                    mReq.previewHeight
                )
                mCameraRequest!!.apply {
                    previewWidth = suitableSize.width
                    previewHeight = suitableSize.height
                }
                if (!isPreviewSizeSupported(suitableSize)) {
                    postStateEvent(
                        ICameraStateCallBack.State.ERROR,
                        "unsupported preview size"
                    )
                    closeCamera()
                    Logger.e(TAG, "open camera failed, preview size($suitableSize) unsupported-> ${mUvcCamera?.getSupportedSizeList()}")
                    return
                }

                Logger.e(TAG, " setPreviewSize failed, try to use yuv format...")
                mUvcCamera?.setPreviewSize(suitableSize.width, suitableSize.height, minFps, maxFps, 0, 1.0f)
            } catch (e: Throwable) {
                closeCamera()
                postStateEvent(ICameraStateCallBack.State.ERROR, "err: ${e.localizedMessage}")
                Logger.e(TAG, " setPreviewSize failed, even using yuv format", e)
                return
            }
        }

        // If this fails, preview still starts, but preview callbacks, capture, the video feed and
        // JPEG frames get no data.
        try { mUvcCamera?.setFrameCallback(frameCallBack, 4 /*PIXEL_FORMAT_YUV420SP*/) } catch (e: Throwable) { }

        try {
            when (cameraView) {
                is Surface -> mUvcCamera?.setPreviewDisplay(cameraView)
                is SurfaceTexture -> mUvcCamera?.setPreviewTexture(cameraView)
                is SurfaceView -> mUvcCamera?.setPreviewDisplay(cameraView.holder)
                is TextureView -> {
                    // A TextureView whose texture is not ready yet, or any other kind of view,
                    // gets a private SurfaceTexture sized to the preview. It is kept in
                    // fallbackSurfaceTexture so closeCameraInternal can release it.
                    val st = cameraView.surfaceTexture ?: run { SurfaceTexture(10).apply {
                        setDefaultBufferSize(suitableSize.width, suitableSize.height)
                        fallbackSurfaceTexture = this
                    } }
                    mUvcCamera?.setPreviewTexture(st)
                }
                else -> {
                    val st = SurfaceTexture(10).apply {
                        setDefaultBufferSize(suitableSize.width, suitableSize.height)
                        fallbackSurfaceTexture = this
                    }
                    mUvcCamera?.setPreviewTexture(st)
                }
            }
            try { mUvcCamera?.setAutoFocus(true) } catch (e: Throwable) { }
            try { mUvcCamera?.setAutoWhiteBlance(true) } catch (e: Throwable) { }
            mUvcCamera?.startPreview()
            
            // Auto focus, white balance and the parameter refresh are best effort; their failures
            // never stop the open.
            try { mUvcCamera?.updateCameraParams() } catch (e: Throwable) { }
            
            activeUsbConnectionReadyAtMs = System.currentTimeMillis() + 800L
            // Prefers the open camera's own control block connection and falls back to the one
            // handed in.
            activeUsbConnection =
                mUvcCamera?.getUsbControlBlock()?.connection ?: mCtrlBlock?.connection
            isPreviewed = true
            postStateEvent(ICameraStateCallBack.State.OPENED)
        } catch (e: Throwable) {
            closeCamera()
            postStateEvent(
                ICameraStateCallBack.State.ERROR,
                "startPreview failed: ${e.localizedMessage}"
            )
            Logger.e(TAG, "startPreview failed", e)
            return
        }
        if (Utils.debugCamera) {
            Logger.i(TAG, " start preview, name = ${device.deviceName}, preview=$suitableSize")
        }
    }

    /**
     * Clears the shared connection fields first, so code reading them stops using this device
     * before it is destroyed. CLOSED is posted before the native release. Each release step is
     * guarded, so one failure doesn't skip the rest.
     */
    override fun closeCameraInternal() {
        activeUsbConnection = null
        activeUsbConnectionReadyAtMs = 0L
        postStateEvent(ICameraStateCallBack.State.CLOSED)
        isPreviewed = false
        try { releaseEncodeProcessor() } catch (_: Throwable) {}
        try { mUvcCamera?.destroy() } catch (_: Throwable) {}
        mUvcCamera = null
        try { fallbackSurfaceTexture?.release() } catch (_: Throwable) {}
        fallbackSurfaceTexture = null
        if (Utils.debugCamera) {
            Logger.i(TAG, " stop preview, name = ${device.deviceName}")
        }
    }

    /**
     * Runs on mSaveImageExecutor, and every callback result is posted to the main handler. The
     * storage permission is checked only below Android Q.
     */
    override fun captureImageInternal(savePath: String?, callback: ICaptureCallBack) {
        mSaveImageExecutor.submit {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && !CameraUtils.hasStoragePermission(ctx)
            ) {
                mMainHandler.post { callback.onError("have no storage permission") }
                Logger.e(TAG, "open camera failed, have no storage permission")
                return@submit
            }

            if (!isPreviewed) {
                mMainHandler.post { callback.onError("camera not previewing") }
                Logger.i(TAG, "captureImageInternal failed, camera not previewing")
                return@submit
            }

            // Waits up to 3 seconds for a frame. pollFirst takes the newest frame, because
            // frameCallBack inserts at the front, and removes it from the queue.
            val nv21 = mNV21DataQueue.pollFirst(3, TimeUnit.SECONDS)
            if (nv21 == null) {
                mMainHandler.post { callback.onError("Times out") }
                Logger.i(TAG, "captureImageInternal failed, times out.")
                return@submit
            }

            mMainHandler.post { callback.onBegin() }
            val date = mDateFormat.format(System.currentTimeMillis())
            // A given savePath is used as title, display name and file path all at once. Without
            // one, the name is IMG_UVC_ plus the formatted date, placed under mCameraDir.
            val title = savePath ?: "IMG_UVC_$date"
            val displayName = savePath ?: "$title.jpg"
            val path = savePath ?: "${mCameraDir}/$displayName"
            Utils.getGpsLocation(ctx)
            // Width and height come from the current request, which matches the frame size that
            // frameCallBack checked before queuing.
            val saveDone = MediaUtils.saveYuv2Jpeg(
                path,
                nv21,
                mCameraRequest!!.previewWidth,
                mCameraRequest!!.previewHeight
            )
            if (!saveDone) {
                // A failed save removes any partial file before reporting the error.
                val f = File(path)
                if (f.exists()) {
                    f.delete()
                }
                mMainHandler.post { callback.onError("save yuv to jpeg failed.") }
                Logger.w(TAG, "save yuv to jpeg failed.")
                return@submit
            } else {
                val values = ContentValues()
                values.put(MediaStore.Images.Media.TITLE, title)
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                values.put(MediaStore.Images.Media.DATA, path)
                values.put(MediaStore.Images.Media.DATE_TAKEN, date)
                ctx.contentResolver?.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
                )
                mMainHandler.post { callback.onComplete(path) }
            }

            if (Utils.debugCamera) {
                Logger.i(TAG, "captureImageInternal save path = $path")
            }
        }
    }

    fun isMicSupported(): Boolean = CameraUtils.isCameraContainsMic(device)

    /**
     * Posted to the camera handler thread. Nothing happens when mCameraHandler is null.
     */
    fun sendCameraCommand(command: Int) {
        mCameraHandler?.apply {
            post { mUvcCamera?.sendCommand(command) }
        }
    }

    /**
     * These controls run on the caller's thread. When no camera is open, setters do nothing and
     * getters return null.
     */
    fun setAutoFocus(enable: Boolean) { mUvcCamera?.setAutoFocus(enable) }
    fun getAutoFocus(): Boolean? = mUvcCamera?.getAutoFocus()
    fun resetAutoFocus() { mUvcCamera?.resetFocus() }

    fun setAutoWhiteBalance(autoWhiteBalance: Boolean) {
        mUvcCamera?.setAutoWhiteBlance(autoWhiteBalance)
    }

    fun getAutoWhiteBalance(): Boolean? = mUvcCamera?.getAutoWhiteBlance()

    fun setZoom(zoom: Int) { mUvcCamera?.setZoom(zoom) }
    fun getZoom(): Int? = mUvcCamera?.getZoom()
    fun resetZoom() { mUvcCamera?.resetZoom() }

    fun setGain(gain: Int) { mUvcCamera?.setGain(gain) }
    fun getGain(): Int? = mUvcCamera?.getGain()
    fun resetGain() { mUvcCamera?.resetGain() }

    fun setGamma(gamma: Int) { mUvcCamera?.setGamma(gamma) }
    fun getGamma(): Int? = mUvcCamera?.getGamma()
    fun resetGamma() { mUvcCamera?.resetGamma() }

    fun setBrightness(brightness: Int) { mUvcCamera?.setBrightness(brightness) }
    fun getBrightness(): Int? = mUvcCamera?.getBrightness()
    fun resetBrightness() { mUvcCamera?.resetBrightness() }

    fun setContrast(contrast: Int) { mUvcCamera?.setContrast(contrast)}
    fun getContrast(): Int? = mUvcCamera?.getContrast()
    fun resetContrast() { mUvcCamera?.resetContrast() }

    fun setSharpness(sharpness: Int) { mUvcCamera?.setSharpness(sharpness)}
    fun getSharpness(): Int? = mUvcCamera?.getSharpness()
    fun resetSharpness() { mUvcCamera?.resetSharpness() }

    fun setButtonCallback(callback: IButtonCallback?) { mUvcCamera?.setButtonCallback(callback)}

    fun setSaturation(saturation: Int) { mUvcCamera?.setSaturation(saturation)}
    fun getSaturation(): Int? = mUvcCamera?.getSaturation()
    fun resetSaturation() { mUvcCamera?.resetSaturation() }

    fun setHue(hue: Int) { mUvcCamera?.setHue(hue)}
    fun getHue(): Int? = mUvcCamera?.getHue()
    fun resetHue() { mUvcCamera?.resetHue() }

    /**
     * Copies the whole buffer, from position 0 to its capacity, into a new array. Frames whose
     * length isn't width*height*3/2 are dropped for every consumer; for 640x480 that is 460800
     * bytes.
     */
    private val frameCallBack = IFrameCallback { frame ->
        if (frame != null) {
            frame.position(0)
            val yuv = ByteArray(frame.capacity())
            frame.get(yuv)
            mCameraRequest?.apply {
                if (yuv.size == ((previewWidth * previewHeight * 3) / 2)) {
                    for (cb in mPreviewDataCbList) {
                        cb?.onPreviewData(
                            yuv,
                            previewWidth,
                            previewHeight,
                            IPreviewDataCallBack.DataFormat.NV21
                        )
                    }
                    // Keeps at most 5 frames: the oldest, at the back, is dropped before the
                    // newest is added at the front.
                    if (mNV21DataQueue.size >= 5) {
                        mNV21DataQueue.removeLast()
                    }
                    mNV21DataQueue.offerFirst(yuv)
                    putVideoData(yuv)

                    // Transcode YUV to a side-channel JPEG, throttled to ~18 fps so
                    // CPU use stays bounded, and so only one encode runs at a time
                    // even when frame rate spikes.
                    val nowMs = System.currentTimeMillis()
                    // The callback is read once, so a callback cleared later still gets the frame
                    // already being encoded.
                    val shareCb = onJpegFrameCallback
                    if (shareCb != null &&
                        nowMs - lastJpegEmitMs >= 55 &&
                        isEncodingJpeg.compareAndSet(false, true)
                    ) {
                        lastJpegEmitMs = nowMs
                        val w = previewWidth; val h = previewHeight
                        // The encoder gets its own copy, apart from the array held in the capture
                        // queue and given to preview listeners.
                        val yuvCopy = yuv.copyOf()
                        jpegExecutor.execute {
                            try {
                                val jpeg = MediaUtils.transformYuv2Jpeg(yuvCopy, w, h)
                                if (jpeg != null && jpeg.isNotEmpty()) shareCb(jpeg)
                            } catch (_: Throwable) {
                            } finally {
                                // Cleared in finally, so a failed or empty encode still lets the
                                // next frame be encoded.
                                isEncodingJpeg.set(false)
                            }
                        }
                    }
                }
            }
        }
    }

}
