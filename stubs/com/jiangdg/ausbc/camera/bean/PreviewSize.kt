// Stand-in of the USB camera library's preview size (com.jiangdg.ausbc.camera.bean), compared by value.
package com.jiangdg.ausbc.camera.bean

data class PreviewSize(val width: Int, val height: Int)
