/*
 * Checks one bit of the flags of the Application that LifeUtil finds.
 */
package com.xd.intl.common.utils

import android.content.pm.ApplicationInfo

object EnvHelper {

    /** True when the host app is debuggable. */
    fun isLogDebuggable(): Boolean {
        // The infix and binds tighter than !=, so the mask is applied before the comparison.
        return LifeUtil.getApp().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }
}
