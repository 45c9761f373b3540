// Stand-in of the USB camera library's open request (com.jiangdg.ausbc.camera.bean): the wanted preview size,
// which the camera overwrites with the size that it chose.
package com.jiangdg.ausbc.camera.bean

class CameraRequest(var previewWidth: Int, var previewHeight: Int)
