/* Part of the Play Billing stand-in: what its calls answer. */
package com.android.billingclient.api

data class BillingResult(val responseCode: Int, val debugMessage: String)

data class ProductDetails(val productId: String, val productType: String)

data class Purchase(
    val skus: List<String>,
    val orderId: String?,
    val purchaseToken: String,
    val purchaseState: Int,
    val isAcknowledged: Boolean,
) {

    /**
     * The real PurchaseState also has UNSPECIFIED_STATE, 0.
     */
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}
