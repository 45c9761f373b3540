// Stand-in of the USB camera library's preview frame listener (com.jiangdg.ausbc.callback).
package com.jiangdg.ausbc.callback

fun interface IPreviewDataCallBack {
    enum class DataFormat { NV21 }

    fun onPreviewData(data: ByteArray?, width: Int, height: Int, format: DataFormat)
}
