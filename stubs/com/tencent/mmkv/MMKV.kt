// Stand-in for Tencent's MMKV (com.tencent:mmkv), whose native library runs only on Android devices: values go to SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {
    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()
    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()
    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)
    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private lateinit var appContext: Context

        fun initialize(context: Context) {
            appContext = context.applicationContext
        }

        /** [mode] is kept for the real API's sake; SharedPreferences has no such choice. */
        fun mmkvWithID(mmapID: String, mode: Int): MMKV =
            MMKV(appContext.getSharedPreferences(mmapID, Context.MODE_PRIVATE))
    }
}
