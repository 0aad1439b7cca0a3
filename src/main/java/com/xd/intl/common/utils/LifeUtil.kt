/*
 * Finds the Application by reflection, so callers need no Context.
 */
package com.xd.intl.common.utils

import android.app.Application

object LifeUtil {

    /** The running Application, as the framework's ActivityThread holds it. */
    fun getApp(): Application {
        // A null result fails the cast.
        return Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Application
    }
}
