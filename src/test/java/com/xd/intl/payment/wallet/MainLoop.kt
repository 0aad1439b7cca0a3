/*
 * Lets tests wait on work posted to the main looper.
 */
package com.xd.intl.payment.wallet

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, as Android's main loop would, until [done] holds or [timeoutMillis]
 * have passed, so that work the code hops to the main thread and other threads can finish.
 */
fun runMainLoopUntil(timeoutMillis: Long = 5000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    // done is checked first, so a condition that is already true returns at once; a timeout
    // returns quietly and leaves the failure to the caller's assertions.
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
