package com.velsavio.baconandroidsdk.internal.log

import android.util.Log

/**
 * Debug log of the SDK, silent until BaconSDK.setLoggingDebug(true); the tag is the caller's class.
 */
internal object Logger {
    @Volatile
    var enabled = false

    fun log(caller: Any, message: String) {
        if (enabled) Log.d(caller.javaClass.simpleName, message)
    }
}
