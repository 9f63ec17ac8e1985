package com.talraro.sdk.talraro.utils.preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's flags in the app's private SharedPreferences, so they outlive the process. One
 * instance is shared, built on the application context.
 */
class MyPrefHelper private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // A key that was never stored reads as false.
    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    companion object {
        private const val PREF_NAME = "talraro_sdk_prefs"

        @Volatile
        private var instance: MyPrefHelper? = null

        /**
         * Null only when no context is given.
         */
        fun getInstance(context: Context?): MyPrefHelper? {
            val appContext = context?.applicationContext ?: context ?: return null
            return instance ?: synchronized(this) {
                instance ?: MyPrefHelper(appContext).also { instance = it }
            }
        }
    }
}
