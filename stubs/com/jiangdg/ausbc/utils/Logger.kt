// Stand-in of the USB camera library's logger (com.jiangdg.ausbc.utils): writes to android.util.Log.
package com.jiangdg.ausbc.utils

import android.util.Log

object Logger {
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }
}
