/*
 * Turns the billing client's callback-style connection into a Flowable, so wallet code can chain
 * billing calls after setup. Each subscription builds and connects a separate client. Purchase
 * outcomes go to the PurchasesUpdatedListener, not through the stream, and the state listener
 * hears of setup and disconnect.
 */
package com.xd.intl.payment.wallet.flow

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.xd.intl.payment.exceptions.PayFlowException
import com.xd.intl.payment.wallet.GoogleBillingPayImpl
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

/**
 * context is used only to build each client.
 */
class BillingClientFactory(private val context: Context) {

    /**
     * Each subscription builds a client and connects it. The connected client is emitted once
     * setup finishes with OK; the flowable fails on any other setup code and completes when the
     * service disconnects. A subscriber that cancels leaves the client connected, so flows
     * launched on it still report through [listener].
     */
    fun createBillingFlowable(
        listener: PurchasesUpdatedListener,
        stateListener: GoogleBillingPayImpl.IBillingServiceConnectionStateListener,
    ): Flowable<BillingClient> {
        // LATEST keeps just the newest client if the subscriber lags.
        return Flowable.create({ emitter ->
            val billingClient = BillingClient.newBuilder(context)
                .setListener(listener)
                .enablePendingPurchases()
                .build()
            billingClient.startConnection(object : BillingClientStateListener {

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // The state listener hears of setup before the client is emitted, so it is
                        // told before any downstream call runs.
                        stateListener.onBillingSetupFinished()
                        emitter.onNext(billingClient)
                    } else {
                        // The response code rides in resultCode, so callers can branch on it.
                        emitter.onError(PayFlowException(billingResult.responseCode, billingResult.debugMessage))
                    }
                }

                override fun onBillingServiceDisconnected() {
                    stateListener.onBillingServiceDisconnected()
                    emitter.onComplete()
                }
            })
        }, BackpressureStrategy.LATEST)
    }
}
