// Stand-in of the USB camera library's photo capture listener (com.jiangdg.ausbc.callback).
package com.jiangdg.ausbc.callback

interface ICaptureCallBack {
    fun onBegin()
    fun onError(error: String?)
    fun onComplete(path: String?)
}
