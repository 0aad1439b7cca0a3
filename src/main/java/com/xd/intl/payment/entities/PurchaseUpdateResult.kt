/*
 * Sorts one purchase update into Success, Canceled or Failed, each keeping the billing response
 * code.
 */
package com.xd.intl.payment.entities

import com.android.billingclient.api.Purchase

/** The outcome of a purchase flow, as onPurchasesUpdated reports it. */
sealed class PurchaseUpdateResult {

    data class Success(val code: Int, val purchase: Purchase) : PurchaseUpdateResult()

    data class Canceled(val code: Int) : PurchaseUpdateResult()

    /**
     * message is the billing debug message.
     */
    data class Failed(val code: Int, val message: String) : PurchaseUpdateResult()
}
