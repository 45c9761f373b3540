// Stand-in of the USB camera library's media helpers (com.jiangdg.ausbc.utils): NV21 frames to JPEG.
package com.jiangdg.ausbc.utils

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

object MediaUtils {
    private const val TAG = "MediaUtils"

    /** Writes the frame to path as a JPEG file; true when the file was written. */
    fun saveYuv2Jpeg(path: String, nv21: ByteArray, width: Int, height: Int): Boolean {
        val jpeg = transformYuv2Jpeg(nv21, width, height) ?: return false
        return try {
            File(path).writeBytes(jpeg)
            true
        } catch (e: IOException) {
            Logger.e(TAG, "write $path failed", e)
            false
        }
    }

    /** The frame encoded as JPEG bytes, or null when the data is shorter than a width x height frame. */
    fun transformYuv2Jpeg(nv21: ByteArray, width: Int, height: Int): ByteArray? {
        val frameSize = width * height
        if (width <= 0 || height <= 0 || nv21.size < frameSize * 3 / 2) return null
        val argb = IntArray(frameSize)
        for (row in 0 until height) {
            val uvRow = frameSize + (row shr 1) * width
            for (col in 0 until width) {
                val y = (nv21[row * width + col].toInt() and 0xff) - 16
                val v = (nv21[uvRow + (col and 1.inv())].toInt() and 0xff) - 128
                val u = (nv21[uvRow + (col or 1)].toInt() and 0xff) - 128
                val luma = 1.164f * maxOf(y, 0)
                val r = (luma + 1.596f * v).toInt().coerceIn(0, 255)
                val g = (luma - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255)
                val b = (luma + 2.018f * u).toInt().coerceIn(0, 255)
                argb[row * width + col] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
        val out = ByteArrayOutputStream()
        val done = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        bitmap.recycle()
        return if (done) out.toByteArray() else null
    }
}
