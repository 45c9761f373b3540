/*
 * Drives CameraUVC against the simulated UVC device and checks what it reports. Each test opens a
 * camera through open(), which attaches the device, records every state callback and waits for the
 * first one. The test then feeds frames, button presses or capture requests through UVCCamera's
 * test hooks. Since state events and some results arrive on other threads or through the main
 * looper, checks go through waitFor. @After closes the camera and resets the static hooks so that
 * no test sees another's device or callbacks.
 */
package com.solmero

import android.graphics.BitmapFactory
import android.util.Size
import android.view.TextureView
import com.jiangdg.ausbc.callback.ICameraStateCallBack.State
import com.jiangdg.ausbc.callback.ICaptureCallBack
import com.jiangdg.ausbc.camera.bean.CameraRequest
import com.jiangdg.ausbc.camera.bean.PreviewSize
import com.jiangdg.uvc.UVCCamera
import com.jiangdg.uvc.UsbControlBlock
import com.solmero.UvcTestDevices.attachCamera
import com.solmero.UvcTestDevices.usbManager
import com.solmero.UvcTestDevices.waitFor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CameraUVCTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every state callback with its message, in arrival order; states[0] is the result of the
     * open.
     */
    private val states = CopyOnWriteArrayList<Pair<State, String?>>()
    private val captured = CopyOnWriteArrayList<String>()
    private val request = CameraRequest(640, 480)
    private var camera: CameraUVC? = null

    @After
    fun closeCameraAndResetDevice() {
        camera?.closeCamera()
        CameraUVC.onJpegFrameCallback = null
        // Resets the simulated device sizes, handles and hooks, which are static and would
        // otherwise carry into the next test.
        UVCCamera.resetDevice()
    }

    private fun open(params: Any? = null, withControlBlock: Boolean = true, withMic: Boolean = false, withConnection: Boolean = true): CameraUVC {
        val device = attachCamera(withMic = withMic)
        return CameraUVC(context, device, params).apply {
            camera = this
            // withConnection = false gives a control block with a null connection, which the open
            // is expected to reject.
            if (withControlBlock) setUsbControlBlock(UsbControlBlock(device, if (withConnection) usbManager.openDevice(device) else null))
            setCameraStateCallBack { _, state, msg -> states += state to msg }
            openCamera(TextureView(context), request)
            // State events are posted to the main thread, so this idles the main looper until the
            // first one lands.
            waitFor { states.isNotEmpty() }
        }
    }

    /**
     * One NV21 frame at 640x480: 640 * 480 * 3 / 2 = 460800 bytes, filled with values cycling from
     * 0 to 250.
     */
    private fun frame() = ByteArray(640 * 480 * 3 / 2) { (it % 251).toByte() }

    private val captureCallback = object : ICaptureCallBack {
        override fun onBegin() { captured += "begin" }
        override fun onError(error: String?) { captured += "error $error" }
        override fun onComplete(path: String?) { captured += "done $path" }
    }

    @Test
    fun opensWithClosestListedSizeWrittenBackToRequest() {
        // 600x400 is not listed, so the nearest listed size, 640x480, is expected to be written
        // back into the shared request.
        request.previewWidth = 600
        request.previewHeight = 400
        open()
        assertEquals(State.OPENED to null, states[0])
        assertEquals(640 to 480, request.previewWidth to request.previewHeight)
        assertNotNull(CameraUVC.activeUsbConnection)
    }

    @Test
    fun reportsOpenErrors() {
        open(withControlBlock = false)
        assertEquals(State.ERROR to "Usb control block can not be null ", states[0])

        states.clear()
        // With both formats listing nothing, no size can match and the open must fail.
        UVCCamera.setDeviceSizes(1, emptyList())
        UVCCamera.setDeviceSizes(0, emptyList())
        open()
        assertEquals(State.ERROR to "unsupported preview size", states[0])

        states.clear()
        // Waits until the failed open has released its device handle before the next case opens
        // again.
        waitFor { UVCCamera.getHandleCount() == 0 }
        open(withConnection = false)
        assertEquals(State.ERROR to "open camera failed no open USB connection", states[0])
        waitFor { UVCCamera.getHandleCount() == 0 }
    }

    @Test
    fun listsFormatZeroSizesByAspectRatioAndOpensThroughYuvRetry() {
        // The params ask for format 1, which lists nothing, yet the camera is expected to open
        // using format 0's sizes.
        UVCCamera.setDeviceSizes(1, emptyList())
        UVCCamera.setDeviceSizes(0, listOf(Size(640, 480), Size(1280, 720)))
        val camera = open(params = mapOf("frameFormat" to 1, "maxFps" to 30))
        assertEquals(State.OPENED, states[0].first)
        assertEquals(listOf(PreviewSize(640, 480), PreviewSize(1280, 720)), camera.getAllPreviewSizes(null))
        // 1280 / 720 ≈ 1.78 keeps only 1280x720; 640x480 is 1.33 and is filtered out.
        assertEquals(listOf(PreviewSize(1280, 720)), camera.getAllPreviewSizes(1280 / 720.0))
    }

    @Test
    fun handsFramesOfPreviewSizeToListenersAndDropsOthers() {
        val camera = open()
        val received = CopyOnWriteArrayList<String>()
        camera.addPreviewDataCallBack { data, w, h, format -> received += "${data?.size} ${w}x$h $format" }
        UVCCamera.deliverFrame(frame())
        // 1000 bytes is shorter than a 460800-byte frame, so this frame must reach no listener.
        UVCCamera.deliverFrame(ByteArray(1000))
        assertEquals(listOf("460800 640x480 NV21"), received)
    }

    @Test
    fun encodesJpegSideChannelOncePerInterval() {
        open()
        val jpegs = CopyOnWriteArrayList<ByteArray>()
        CameraUVC.onJpegFrameCallback = { jpegs += it }
        UVCCamera.deliverFrame(frame())
        UVCCamera.deliverFrame(frame())
        waitFor { jpegs.isNotEmpty() }
        // Gives a second JPEG time to appear; the two frames arrived back to back, so only one is
        // allowed within the interval.
        Thread.sleep(100)
        assertEquals(1, jpegs.size)
        // Every JPEG starts with the bytes FF D8.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpegs[0].copyOf(2))
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpegs[0], 0, jpegs[0].size, options)
        assertEquals(640 to 480, options.outWidth to options.outHeight)
    }

    @Test
    fun capturesNewestFrameAsJpegFileWithMediaStoreRow() {
        val camera = open()
        UVCCamera.deliverFrame(frame())
        camera.captureImage(captureCallback)
        waitFor { captured.size == 2 }
        assertEquals("begin", captured[0])
        val file = File(captured[1].removePrefix("done "))
        assertTrue(file.name.matches(Regex("IMG_UVC_\\d+\\.jpg")))
        assertEquals(0xFF, file.readBytes()[0].toInt() and 0xff)
        // Without a save path, the capture must also insert exactly one MediaStore row whose _data
        // column holds the file path.
        val row = shadowOf(context.contentResolver).insertStatements.single().contentValues
        assertEquals(file.path, row.getAsString("_data"))
    }

    @Test
    fun captureTimesOutWithoutFrames() {
        val camera = open()
        camera.captureImage(captureCallback, File(context.cacheDir, "none.jpg").path)
        waitFor { captured.isNotEmpty() }
        // No frame was ever delivered, so the capture has nothing to encode and must report a
        // timeout instead of beginning.
        assertEquals(listOf("error Times out"), captured)
    }

    @Test
    fun closeReleasesCameraAndStopsPreview() {
        val camera = open()
        val received = CopyOnWriteArrayList<ByteArray?>()
        camera.addPreviewDataCallBack { data, _, _, _ -> received += data }
        camera.closeCamera()
        waitFor { states.size == 2 }
        assertEquals(State.CLOSED, states[1].first)
        assertNull(CameraUVC.activeUsbConnection)
        // After close, frames from the device must no longer reach preview listeners.
        UVCCamera.deliverFrame(frame())
        assertTrue(received.isEmpty())

        camera.captureImage(captureCallback)
        waitFor { captured.isNotEmpty() }
        assertEquals(listOf("error camera not previewing"), captured)
    }

    @Test
    fun drivesControlsCommandsButtonAndMic() {
        val camera = open(withMic = true)
        camera.setAutoFocus(false)
        camera.setAutoWhiteBalance(false)
        assertEquals(false to false, camera.getAutoFocus() to camera.getAutoWhiteBalance())
        camera.resetAutoFocus()
        assertEquals(true, camera.getAutoFocus())
        val controls = listOf(
            Triple(camera::setZoom, camera::getZoom, camera::resetZoom),
            Triple(camera::setGain, camera::getGain, camera::resetGain),
            Triple(camera::setGamma, camera::getGamma, camera::resetGamma),
            Triple(camera::setBrightness, camera::getBrightness, camera::resetBrightness),
            Triple(camera::setContrast, camera::getContrast, camera::resetContrast),
            Triple(camera::setSharpness, camera::getSharpness, camera::resetSharpness),
            Triple(camera::setSaturation, camera::getSaturation, camera::resetSaturation),
            Triple(camera::setHue, camera::getHue, camera::resetHue),
        )
        // Each control must read back 77 after set, then return to the value it had before once
        // reset.
        for ((set, get, reset) in controls) {
            val default = get()
            set(77)
            assertEquals(77, get())
            reset()
            assertEquals(default, get())
        }

        camera.sendCameraCommand(12)
        waitFor { UVCCamera.getLastCommand() == 12 }
        // Commands are expected to run on the camera's own thread, which openCamera names with a
        // camera- prefix.
        assertTrue(UVCCamera.getLastCommandThread().name.startsWith("camera-"))

        val pressed = CopyOnWriteArrayList<Pair<Int, Int>>()
        camera.setButtonCallback { button, state -> pressed += button to state }
        UVCCamera.pressButton(1, 1)
        // Checked without waitFor, so the press must reach the callback before pressButton
        // returns.
        assertEquals(listOf(1 to 1), pressed)

        assertTrue(camera.isMicSupported())
        // A device attached without an audio interface must not report a microphone.
        assertFalse(CameraUVC(context, attachCamera(), null).isMicSupported())
    }
}
