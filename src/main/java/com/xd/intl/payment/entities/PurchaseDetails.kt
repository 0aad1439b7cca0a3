/*
 * Copies the fields a restore needs out of a billing Purchase.
 */
package com.xd.intl.payment.entities

import com.android.billingclient.api.Purchase

/** What a restore hands the caller for one purchase. */
data class PurchaseDetails(
    val productId: String,
    val orderId: String?,
    val purchaseToken: String,
    val purchaseState: Int,
) {

    class Builder(private val purchase: Purchase) {

        /**
         * Only the first sku is kept; an empty skus list throws.
         */
        fun build() = PurchaseDetails(purchase.skus[0], purchase.orderId, purchase.purchaseToken, purchase.purchaseState)
    }
}
