/*
 * One shared instance deletes records; the tests open the same preferences name to seed them.
 */
package com.xd.intl.payment.utils

import android.content.Context
import com.xd.intl.common.utils.LifeUtil

/** Purchases that are not finished yet, kept in the app's SharedPreferences under their sku. */
class IncompleteTransactionManager private constructor() {

    fun removeTransaction(sku: String) {
        // apply updates the in-memory preferences at once and the disk later; removing an absent
        // sku does nothing.
        LifeUtil.getApp().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(sku).apply()
    }

    companion object {
        private const val PREFS_NAME = "xd_incomplete_transactions"
        private val instance = IncompleteTransactionManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
