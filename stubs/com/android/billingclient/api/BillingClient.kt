/*
 * Stand-in for the Google Play Billing Library's BillingClient, which no registry here serves.
 * Every client talks to the one PlayAccount of this process instead of the Play billing service,
 * and answers unpaid.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object ProductType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val DEVELOPER_ERROR = 5
        const val ITEM_NOT_OWNED = 8
    }

    class Builder {
        private lateinit var listener: PurchasesUpdatedListener

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener)
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Reports OK at once, inside this call; the real client connects to Google Play
        // asynchronously and may later call onBillingServiceDisconnected, which never happens
        // here.
        listener.onBillingSetupFinished(OK_RESULT)
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        // Answers synchronously from the local catalog, always with OK; the real client asks
        // Google Play asynchronously.
        val found = params.productList.mapNotNull { PlayAccount.product(it.productId, it.productType) }
        listener.onProductDetailsResponse(OK_RESULT, found)
    }

    /**
     * Stands for the purchase sheet: it is shown (logged) at once, and its outcome is posted to the
     * main looper for the PurchasesUpdatedListener, as the Play service's callback is.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val product = params.productDetailsParamsList[0].productDetails
        Log.i(TAG, "purchase sheet: ${product.productId} for account ${params.obfuscatedAccountId}")
        Handler(Looper.getMainLooper()).post {
            if (PlayAccount.paid) {
                listener.onPurchasesUpdated(OK_RESULT, mutableListOf(PlayAccount.buy(product)))
            } else {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "the purchase sheet was closed unpaid"), null)
            }
        }
        return OK_RESULT
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(OK_RESULT, PlayAccount.owned(params.productType))
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        listener.onAcknowledgePurchaseResponse(answer(PlayAccount.acknowledge(params.purchaseToken)))
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        listener.onConsumeResponse(answer(PlayAccount.consume(params.purchaseToken)), params.purchaseToken)
    }

    private fun answer(owned: Boolean) = if (owned) {
        OK_RESULT
    } else {
        BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "the account does not own this purchase")
    }

    companion object {
        private const val TAG = "BillingClient"
        private val OK_RESULT = BillingResult(BillingResponseCode.OK, "")

        /**
         * Ignores the context.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
