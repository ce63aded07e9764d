/*
 * Thin wrappers over android.util.Log for warnings and errors; tr may be null.
 */
package com.belvetec.ang.util

import android.util.Log

object LogUtil {
    fun w(tag: String, msg: String, tr: Throwable? = null) {
        Log.w(tag, msg, tr)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}
