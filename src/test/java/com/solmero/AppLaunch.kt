package com.solmero

import android.view.View
import android.view.ViewGroup
import com.jiangdg.ausbc.callback.ICameraStateCallBack.State
import com.solmero.UvcTestDevices.attachCamera
import com.solmero.UvcTestDevices.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this host (README): Robolectric launches MainActivity as Android does, with the
 * simulated UVC camera attached through the UsbManager shadow, and this prints what the screen holds and
 * the camera's state. Run only on request (mvn test -Dtest=AppLaunch), not with the tests.
 */
@RunWith(RobolectricTestRunner::class)
class AppLaunch {
    @Test
    fun launch() {
        attachCamera()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        waitFor { activity.cameraState != null }
        println("Screen:")
        printView(activity.findViewById<View>(android.R.id.content)!!, "  ")
        println("Camera state: ${activity.cameraState}, preview connection: ${CameraUVC.activeUsbConnection != null}")
        controller.destroy()
        waitFor { activity.cameraState == State.CLOSED }
        println("After closing the app, camera state: ${activity.cameraState}")
    }

    private fun printView(view: View, indent: String) {
        val id = if (view.id == View.NO_ID) "" else " @" + view.resources.getResourceEntryName(view.id)
        println("$indent${view.javaClass.name}$id ${view.width}x${view.height}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printView(view.getChildAt(it), "$indent  ") }
    }
}
