// Stand-in of the USB camera library's camera state listener (com.jiangdg.ausbc.callback).
package com.jiangdg.ausbc.callback

import com.jiangdg.ausbc.MultiCameraClient

fun interface ICameraStateCallBack {
    enum class State { OPENED, CLOSED, ERROR }

    fun onCameraState(self: MultiCameraClient.ICamera, code: State, msg: String?)
}
