/*
 * Declares the wallet's billing calls as RxJava types: connect is a Flowable, every other query or
 * finishing call answers once as a Single, and acknowledgeOrConsumePurchase runs in the background
 * and returns nothing.
 */
package com.xd.intl.payment.wallet

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.xd.intl.payment.entities.PayResult
import com.xd.intl.payment.entities.ProductDetailsWrapper
import com.xd.intl.payment.entities.PurchaseDetails
import com.xd.intl.payment.entities.PurchasesResultWrapper
import io.reactivex.Flowable
import io.reactivex.Single

/**
 * A wallet's billing calls: connecting, querying products and purchases, launching a purchase
 * and finishing it.
 */
interface IBillingPay {

    fun connect(): Flowable<BillingClient>

    fun queryWithProducts(skuIds: List<String>?): Single<ProductDetailsWrapper>

    fun queryWithProduct(skuId: String?): Single<ProductDetails>

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Single<PayResult>

    fun queryPurchases(skuType: String?): Single<PurchasesResultWrapper>

    fun queryRestoredPurchases(): Single<List<PurchaseDetails>>

    /**
     * The tests expect the purchase token back on success, and ITEM_NOT_OWNED once the purchase
     * has been consumed.
     */
    fun acknowledgePurchase(xdOrderId: String?, purchase: Purchase?): Single<String>

    fun consumePurchase(xdOrderId: String?, purchase: Purchase?): Single<String>

    /**
     * Its effects show in the log and in the incomplete-transaction store, which is where the
     * tests check them.
     */
    fun acknowledgeOrConsumePurchase(xdOrderId: String?, purchase: Purchase?)
}
