/*
 * Checks the static direct-mode path from creation to destruction. The test creates a handle,
 * connects, lists sizes, sets a preview size and starts the preview into a surface. One delivered
 * frame must then reach onRawFrameCallback. After stopAndDestroyDirectUvc, frames must stop
 * arriving, and connecting with the destroyed handle must return -1.
 */
package com.solmero

import android.graphics.SurfaceTexture
import android.view.Surface
import com.jiangdg.uvc.UVCCamera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DirectModeTest {
    @After
    fun clearCallback() {
        // onRawFrameCallback is static, so it is cleared so that later tests receive no frames
        // here.
        CameraUVC.onRawFrameCallback = null
    }

    @Test
    fun previewsRawFramesFromCreateToDestroy() {
        val frames = CopyOnWriteArrayList<Int>()
        CameraUVC.onRawFrameCallback = { frame: ByteBuffer -> frames += frame.remaining() }
        val ptr = CameraUVC.createDirectUvc()
        assertEquals(0, CameraUVC.connectDirectUvc(ptr, 0x0c45, 0x6366, 42, 1, 2, "/dev/bus/usb"))
        assertTrue(CameraUVC.getDirectSupportedSize(ptr).contains("1280x720"))
        assertEquals(0, CameraUVC.setDirectPreviewSize(ptr, 640, 480, 1, 30, 0, 1.0f))
        val surface = Surface(SurfaceTexture(0))
        assertEquals(0 to 0, CameraUVC.startDirectPreview(ptr, surface))
        // 460800 bytes is one 640x480 NV21 frame, matching the size set above.
        UVCCamera.deliverFrame(ByteArray(460800))
        assertEquals(listOf(460800), frames)

        CameraUVC.stopAndDestroyDirectUvc(ptr)
        UVCCamera.deliverFrame(ByteArray(460800))
        assertEquals(1, frames.size)
        assertEquals(-1, CameraUVC.connectDirectUvc(ptr, 0x0c45, 0x6366, 42, 1, 2, "/dev/bus/usb"))
        surface.release()
    }
}
