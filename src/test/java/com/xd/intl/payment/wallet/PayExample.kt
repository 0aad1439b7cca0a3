/*
 * Runs one caller's flow from start to end: it subscribes to purchase updates, queries the
 * products, buys the first sku, finishes each Success in the background and then lists the
 * restored purchases. Each step's answer is printed.
 */
package com.xd.intl.payment.wallet

import android.app.Activity
import com.xd.intl.payment.entities.PurchaseUpdateResult
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The README's example: a caller's use of the wallet, run under Robolectric as its Android host.
 * mvn -q test -Dtest=PayExample -Dskus=gems_100,no_ads -Duser=player-1
 */
@RunWith(RobolectricTestRunner::class)
class PayExample {

    @Test
    fun run() {
        // Android Log output, including the purchase-sheet line, is echoed to stdout.
        ShadowLog.stream = System.out
        // Without -Dskus this list is empty, and queryWithProducts rejects an empty list.
        val skus = System.getProperty("skus", "").split(",").filter { it.isNotBlank() }
        val user = System.getProperty("user")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val pay = GoogleBillingPayImpl()
        val updates = PublishSubject.create<PurchaseUpdateResult>()
        var updated = false
        // Subscribed before init, so no update is missed.
        updates.subscribe {
            println("purchase update: $it")
            updated = true
            if (it is PurchaseUpdateResult.Success) pay.acknowledgeOrConsumePurchase(null, it.purchase)
        }
        pay.init(updates)

        await("products", pay.queryWithProducts(skus).map { it.productDetailsList })
        // The loop waits for an update only when the launch succeeded; PlayAccount.paid stays
        // false here, so that update is a Canceled.
        if (await("pay result code", pay.startPayWithProduct(activity, skus.firstOrNull(), user).map { it.billingResult.responseCode })) {
            runMainLoopUntil { updated }
        }
        await("restored purchases", pay.queryRestoredPurchases())
    }

    /** Prints what [single] answers, running the main loop until it does; true on success. */
    private fun <T : Any> await(name: String, single: Single<T>): Boolean {
        var succeeded: Boolean? = null
        single.subscribe({
            println("$name: $it")
            succeeded = true
        }, {
            println("$name failed: ${it.message}")
            succeeded = false
        })
        // On timeout, succeeded stays null and await reports false.
        runMainLoopUntil { succeeded != null }
        return succeeded == true
    }
}
