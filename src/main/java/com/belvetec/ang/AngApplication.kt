/*
 * Initialises MMKV when the application process is created.
 */
package com.belvetec.ang

import android.app.Application
import com.tencent.mmkv.MMKV

class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
    }
}
