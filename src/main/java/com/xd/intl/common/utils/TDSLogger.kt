/*
 * Forwards messages unchanged at debug, info, warn or error level; under Robolectric the tests
 * read these lines back from ShadowLog.
 */
package com.xd.intl.common.utils

import android.util.Log

/** The SDK's log, written to android.util.Log under one tag. */
object TDSLogger {

    private const val TAG = "TDSLogger"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
