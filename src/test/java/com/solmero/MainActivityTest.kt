/*
 * Runs MainActivity through Robolectric's lifecycle. With a simulated camera attached, the
 * activity must put a TextureView into fragment_container, reach OPENED, and on destroy reach
 * CLOSED and release the connection. With no device attached, the container must stay empty and
 * camera must stay null.
 */
package com.solmero

import android.view.TextureView
import android.widget.FrameLayout
import com.jiangdg.ausbc.callback.ICameraStateCallBack.State
import com.solmero.UvcTestDevices.attachCamera
import com.solmero.UvcTestDevices.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensAttachedCameraIntoContainerAndClosesItOnDestroy() {
        attachCamera()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The state arrives through the main looper, so waitFor idles it until OPENED lands.
        waitFor { activity.cameraState == State.OPENED }
        val container = activity.findViewById<FrameLayout>(R.id.fragment_container)!!
        assertTrue(container.getChildAt(0) is TextureView)

        controller.destroy()
        waitFor { activity.cameraState == State.CLOSED }
        assertNull(CameraUVC.activeUsbConnection)
    }

    @Test
    fun showsEmptyContainerWithoutCamera() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(0, activity.findViewById<FrameLayout>(R.id.fragment_container)!!.childCount)
        // No USB device was attached, so onCreate returns before any view or camera is made.
        assertNull(activity.camera)
    }
}
