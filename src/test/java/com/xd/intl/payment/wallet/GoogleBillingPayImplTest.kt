/*
 * Drives GoogleBillingPayImpl under Robolectric, checking each call's answer and the updates it
 * pushes into the subject given to init. A purchase is made by setting PlayAccount.paid and then
 * running the main loop until a new update arrives, because the outcome is posted to the main
 * looper. PlayAccount is shared by the whole process, so purchases pile up across tests and
 * assertions match by token.
 */
package com.xd.intl.payment.wallet

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayAccount
import com.android.billingclient.api.Purchase
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.payment.entities.PurchaseDetails
import com.xd.intl.payment.entities.PurchaseUpdateResult
import com.xd.intl.payment.exceptions.PayFlowException
import io.reactivex.Single
import io.reactivex.observers.TestObserver
import io.reactivex.subjects.PublishSubject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GoogleBillingPayImplTest {

    /**
     * JUnit makes a new instance per test, so pay and updates start fresh each time.
     */
    private val pay = GoogleBillingPayImpl()
    /**
     * Subscribes before any test body runs, since a PublishSubject replays nothing.
     */
    private val updates = PublishSubject.create<PurchaseUpdateResult>().also { pay.init(it) }.test()
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    private val incomplete = LifeUtil.getApp().getSharedPreferences("xd_incomplete_transactions", Context.MODE_PRIVATE)

    @After
    fun unpaid() {
        // paid is process-wide; if it were left true, purchase sheets in later tests would be
        // paid.
        PlayAccount.paid = false
    }

    /**
     * On runMainLoopUntil's 5 s timeout this returns unterminated, and the assertion fails.
     */
    private fun <T : Any> Single<T>.await(): TestObserver<T> = test().also { runMainLoopUntil { it.isTerminated } }

    /** Buys [sku] with the account switched to paid, and returns the purchase the update carries. */
    private fun buy(sku: String): Purchase {
        PlayAccount.paid = true
        // The new update will sit at index seen.
        val seen = updates.valueCount()
        pay.startPayWithProduct(activity, sku, "player-1").await()
        runMainLoopUntil { updates.valueCount() > seen }
        // Any other update type throws ClassCastException here.
        return (updates.values()[seen] as PurchaseUpdateResult.Success).purchase
    }

    private fun owns(purchase: Purchase) = pay.queryPurchases(BillingClient.ProductType.INAPP).await()
        .values()[0].purchasesList.any { it.purchaseToken == purchase.purchaseToken }

    @Test
    fun connectGivesAConnectedClient() {
        // connect never completes here, so firstOrError makes a Single that terminates on the
        // first client.
        pay.connect().firstOrError().await().assertValueCount(1)
    }

    @Test
    fun queriesTheCatalogsInappProducts() {
        // Only gems_100 and no_ads are expected back, so vip_month must not be an inapp product of
        // the catalog.
        pay.queryWithProducts(listOf("gems_100", "vip_month", "no_ads")).await()
            .assertValue { it.productDetailsList.map { p -> p.productId } == listOf("gems_100", "no_ads") }
        pay.queryWithProduct("unknown").await().assertError { it is XDGError && it.code == 9999 }
    }

    @Test
    fun purchaseIsCanceledUnpaidAndSucceedsPaid() {
        // Unpaid, the launch still answers OK; the cancel arrives later as an update.
        pay.startPayWithProduct(activity, "gems_100", null).await()
            .assertValue { it.billingResult.responseCode == BillingResponseCode.OK }
        runMainLoopUntil { updates.valueCount() == 1 }
        updates.assertValue(PurchaseUpdateResult.Canceled(BillingResponseCode.USER_CANCELED))

        val purchase = buy("gems_100")
        assertEquals(listOf("gems_100"), purchase.skus)
        assertEquals(Purchase.PurchaseState.PURCHASED, purchase.purchaseState)
    }

    @Test
    fun ownedPurchaseIsListedAndRestored() {
        val purchase = buy("gems_500")
        assertTrue(owns(purchase))
        assertTrue(PurchaseDetails.Builder(purchase).build() in pay.queryRestoredPurchases().await().values()[0])
    }

    @Test
    fun acknowledgeAndConsumeAnswerTheTokenOfOwnedPurchasesOnly() {
        val purchase = buy("gems_100")
        pay.acknowledgePurchase("xd-1", purchase).await().assertValue(purchase.purchaseToken)
        // Consume removes the purchase from PlayAccount, so both calls now answer ITEM_NOT_OWNED.
        pay.consumePurchase("xd-1", purchase).await().assertValue(purchase.purchaseToken)

        val notOwned: (Throwable) -> Boolean = { it is PayFlowException && it.resultCode == BillingResponseCode.ITEM_NOT_OWNED }
        pay.acknowledgePurchase("xd-1", purchase).await().assertError(notOwned)
        pay.consumePurchase("xd-1", purchase).await().assertError(notOwned)
    }

    @Test
    fun backgroundAcknowledgesConsumesAndForgetsTheIncompleteTransaction() {
        // commit writes synchronously, so the entry exists before the background call starts.
        incomplete.edit().putString("no_ads", "xd-2").commit()
        val purchase = buy("no_ads")
        pay.acknowledgeOrConsumePurchase("xd-2", purchase)
        // The call returns nothing, so the test waits for the entry to be removed.
        runMainLoopUntil { !incomplete.contains("no_ads") }
        assertFalse(incomplete.contains("no_ads"))
        // A purchase that is no longer owned was consumed, not only acknowledged.
        assertFalse(owns(purchase))
    }

    @Test
    fun backgroundSkipsUnfinishedPurchasesAndDoesNotRetryNotOwnedOnes() {
        // An owned token marked PENDING, which must stay owned.
        val pending = buy("gems_500").copy(purchaseState = Purchase.PurchaseState.PENDING)
        pay.acknowledgeOrConsumePurchase("xd-3", pending)
        // A token PlayAccount does not own, so finishing it fails.
        pay.acknowledgeOrConsumePurchase("xd-4", Purchase(listOf("gems_100"), "GPA.0", "unknown", Purchase.PurchaseState.PURCHASED, false))
        val failures = { ShadowLog.getLogs().count { it.msg.startsWith("----ack & consume fail----") } }
        // The condition is never true, so the loop runs the full second, which leaves room for a
        // retry to log a second failure.
        runMainLoopUntil(1000) { false }
        assertEquals(1, failures())
        assertTrue(owns(pending))
    }

    @Test
    fun invalidParametersFailAtOnceWithoutConnecting() {
        val invalid: (Throwable) -> Boolean = { it is XDGError && it.code == 9999 }
        // These are asserted without running the loop, so each error must come during
        // subscription.
        pay.startPayWithProduct(activity, "", null).test().assertError(invalid)
        pay.queryWithProducts(emptyList()).test().assertError(invalid)
        pay.queryWithProduct(null).test().assertError(invalid)
        pay.queryPurchases("").test().assertError(invalid)
        pay.acknowledgePurchase(null, null).test().assertError(invalid)
        pay.consumePurchase(null, null).test().assertError { invalid(it) && it.message!!.startsWith("consumePurchase") }
    }

    @Test
    fun purchaseUpdatesBecomeSuccessPerPurchaseCanceledOrFailed() {
        val purchases = listOf("t1", "t2").map { Purchase(listOf("gems_100"), null, it, Purchase.PurchaseState.PURCHASED, false) }
        // Called directly, so the updates arrive synchronously: one Success per purchase, in
        // order.
        pay.onPurchasesUpdated(BillingResult(BillingResponseCode.OK, ""), purchases.toMutableList())
        // A cancel that carries purchases still gives one Canceled and no Success.
        pay.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, ""), purchases.toMutableList())
        pay.onPurchasesUpdated(BillingResult(BillingResponseCode.DEVELOPER_ERROR, "bad sku"), null)
        updates.assertValues(
            PurchaseUpdateResult.Success(BillingResponseCode.OK, purchases[0]),
            PurchaseUpdateResult.Success(BillingResponseCode.OK, purchases[1]),
            PurchaseUpdateResult.Canceled(BillingResponseCode.USER_CANCELED),
            PurchaseUpdateResult.Failed(BillingResponseCode.DEVELOPER_ERROR, "bad sku"),
        )
    }
}
