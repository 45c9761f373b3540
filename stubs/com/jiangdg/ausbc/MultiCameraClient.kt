// Stand-in of the USB camera library's multi-camera client (com.jiangdg.ausbc), reduced to the camera base
// class that CameraUVC extends: its camera thread, frame queue, listeners and the calls that the app makes.
package com.jiangdg.ausbc

import android.content.Context
import android.hardware.usb.UsbDevice
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.jiangdg.ausbc.callback.ICameraStateCallBack
import com.jiangdg.ausbc.callback.ICaptureCallBack
import com.jiangdg.ausbc.callback.IPreviewDataCallBack
import com.jiangdg.ausbc.camera.bean.CameraRequest
import com.jiangdg.ausbc.camera.bean.PreviewSize
import com.jiangdg.uvc.UsbControlBlock
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import kotlin.math.abs

object MultiCameraClient {

    abstract class ICamera(val ctx: Context, val device: UsbDevice) {
        protected val mMainHandler = Handler(Looper.getMainLooper())

        /** The camera's own thread, started by openCamera and ended by closeCamera. */
        @Volatile
        protected var mCameraHandler: Handler? = null
        protected val mSaveImageExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        protected val mNV21DataQueue = LinkedBlockingDeque<ByteArray>()
        protected val mDateFormat = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US)
        protected val mCameraDir: String =
            (ctx.getExternalFilesDir(Environment.DIRECTORY_DCIM) ?: ctx.filesDir).apply { mkdirs() }.path
        protected val mPreviewDataCbList = CopyOnWriteArrayList<IPreviewDataCallBack>()

        @Volatile
        protected var isPreviewed = false

        @Volatile
        protected var mCtrlBlock: UsbControlBlock? = null

        @Volatile
        protected var mCameraRequest: CameraRequest? = null

        @Volatile
        private var mCameraStateCallback: ICameraStateCallBack? = null

        abstract fun getAllPreviewSizes(aspectRatio: Double? = null): MutableList<PreviewSize>
        protected abstract fun <T> openCameraInternal(cameraView: T)
        protected abstract fun closeCameraInternal()
        protected abstract fun captureImageInternal(savePath: String?, callback: ICaptureCallBack)

        /** Opens the camera on its own thread, previewing into cameraView at the size that request asks for. */
        fun <T> openCamera(cameraView: T, request: CameraRequest) {
            mCameraRequest = request
            val handler = mCameraHandler ?: HandlerThread("camera-${device.deviceName}").run {
                start()
                Handler(looper)
            }
            mCameraHandler = handler
            handler.post { openCameraInternal(cameraView) }
        }

        fun closeCamera() {
            val handler = mCameraHandler ?: return
            mCameraHandler = null
            handler.post { closeCameraInternal() }
            handler.looper.quitSafely()
        }

        fun captureImage(callback: ICaptureCallBack, savePath: String? = null) {
            captureImageInternal(savePath, callback)
        }

        fun setUsbControlBlock(ctrlBlock: UsbControlBlock?) {
            mCtrlBlock = ctrlBlock
        }

        fun setCameraStateCallBack(callback: ICameraStateCallBack?) {
            mCameraStateCallback = callback
        }

        fun addPreviewDataCallBack(callback: IPreviewDataCallBack) {
            mPreviewDataCbList.addIfAbsent(callback)
        }

        fun removePreviewDataCallBack(callback: IPreviewDataCallBack) {
            mPreviewDataCbList.remove(callback)
        }

        /** Tells the state listener on the main thread. */
        protected fun postStateEvent(state: ICameraStateCallBack.State, msg: String? = null) {
            mMainHandler.post { mCameraStateCallback?.onCameraState(this, state, msg) }
        }

        /** The listed size closest to width x height (the same size when listed), else the request itself. */
        protected fun getSuitableSize(width: Int, height: Int): PreviewSize =
            getAllPreviewSizes(null).minByOrNull { abs(it.width - width) + abs(it.height - height) }
                ?: PreviewSize(width, height)

        protected fun isPreviewSizeSupported(size: PreviewSize): Boolean = getAllPreviewSizes(null).contains(size)

        // The video encoder's hand-off. No job here records video, so these only stand in for it.
        protected fun initEncodeProcessor(width: Int, height: Int) {}
        protected fun releaseEncodeProcessor() {}
        protected fun putVideoData(data: ByteArray) {}
    }
}
