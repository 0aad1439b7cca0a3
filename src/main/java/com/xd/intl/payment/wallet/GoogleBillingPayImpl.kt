/*
 * Wraps the Google Play Billing client in RxJava streams so that product queries, launching a
 * purchase, querying owned purchases, acknowledging and consuming each run on a billing client
 * taken from one shared connection flowable. Each async Play callback becomes a Single that
 * succeeds on an OK response and otherwise fails with a PayFlowException carrying the response
 * code. Purchase outcomes reported by Play arrive in onPurchasesUpdated and are forwarded to the
 * subject passed to init. Acknowledge or consume requests are queued on an internal subject and
 * handled one at a time on a single-thread scheduler, with retries after failures. init must run
 * before purchases are handled, or updates and queued actions are dropped.
 */
package com.xd.intl.payment.wallet

import android.app.Activity
import android.os.Looper

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.xd.intl.common.base.AbstractSubscriber
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.common.utils.TDSLogger
import com.xd.intl.payment.entities.PayResult
import com.xd.intl.payment.entities.ProductDetailsWrapper
import com.xd.intl.payment.entities.PurchaseDetails
import com.xd.intl.payment.entities.PurchaseUpdateResult
import com.xd.intl.payment.entities.PurchasesResultWrapper
import com.xd.intl.payment.exceptions.PayFlowException
import com.xd.intl.payment.models.ConsumePurchaseAction
import com.xd.intl.payment.utils.IncompleteTransactionManager
import com.xd.intl.payment.wallet.flow.BillingClientFactory

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Passes itself to the billing client factory as the PurchasesUpdatedListener, so Play reports
 * purchase results back through onPurchasesUpdated.
 */
class GoogleBillingPayImpl : IBillingPay, PurchasesUpdatedListener {

    /**
     * Stays null until init; onPurchasesUpdated uses safe calls, so results that arrive before
     * init are dropped silently.
     */
    private var updateSubject: PublishSubject<PurchaseUpdateResult>? = null

    /**
     * Queue of acknowledge/consume requests, fed by acknowledgeOrConsumePurchase and by retries. A
     * PublishSubject keeps nothing, so actions sent before listen2AcknowledgeAndConsumePurchase
     * subscribes are lost.
     */
    private val acknowledgeAndConsumeSubject: PublishSubject<ConsumePurchaseAction> by lazy {
        PublishSubject.create<ConsumePurchaseAction>()
    }

    /**
     * One worker thread, so queued actions and the result handlers of their chains run one after
     * another on the same thread.
     */
    private val singleThreadScheduler = Schedulers.from(Executors.newSingleThreadExecutor())
    /**
     * Built once per instance and shared by connect(). andThen subscribes to the factory's
     * flowable only after the empty Completable completes on the main thread, so that subscription
     * starts from the main thread.
     */
    private val connectionFlowable = Completable.complete()
        .observeOn(AndroidSchedulers.mainThread())
        .andThen(
            BillingClientFactory(LifeUtil.getApp().applicationContext)
                .createBillingFlowable(this, object : IBillingServiceConnectionStateListener {

                    override fun onBillingSetupFinished() {
                    }

                    override fun onBillingServiceDisconnected() {
                        // A lost connection disposes the latest acknowledge/consume chain; its
                        // callback then only logs a warning, and because neither success nor error
                        // fires, no retry is queued for it.
                        acknowledgeOrConsumeDisposable?.dispose()
                    }
                })
        )

    /**
     * Each call adds another subscriber to the internal queue, so after two calls every queued
     * action would be processed twice.
     */
    fun init(
        purchaseUpdateResultPublishSubject: PublishSubject<PurchaseUpdateResult>,
    ) {
        updateSubject = purchaseUpdateResultPublishSubject
        listen2AcknowledgeAndConsumePurchase()
    }

    /**
     * @param userId 透传字段，用于将购买瞬间的账号透传，作为 obfuscatedAccountId 传给 Google
     */
    fun startPayWithProduct(activity: Activity, skuId: String?, userId: String?): Single<PayResult> {
        // A null or empty skuId fails at once with code 9999 and never connects.
        return if (!skuId.isNullOrEmpty()) {
            // Looks up one product; queryWithProduct fails if Play returns no details, so no
            // billing flow is built for an unknown id.
            val paramsSingle = queryWithProduct(skuId).flatMap {
                val productDetailsParamsList = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(it).build()
                )

                val billingParamBuilder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)

                // The account id is attached only when non-empty, so an empty userId sends the
                // purchase without it.
                if (!userId.isNullOrEmpty()) {
                    TDSLogger.i("startPayWithProduct userId: $userId")
                    billingParamBuilder.setObfuscatedAccountId(userId)
                }
                Single.just(billingParamBuilder.build())
            }
            // The resulting PayResult carries only the immediate launch response; the actual
            // purchase outcome arrives later through onPurchasesUpdated.
            paramsSingle.flatMap {
                launchBillingFlow(activity, it)
            }
        } else {
            Single.error(XDGError(9999, "startPayWithProduct param: 'skuId' is null oe empty, please check"))
        }
    }

    /**
     * Every query shares this flowable; each call subscribes to it again and takes only the first
     * client it emits.
     */
    override fun connect(): Flowable<BillingClient> = connectionFlowable

    override fun queryWithProducts(skuIds: List<String>?): Single<ProductDetailsWrapper> {
        return if (!skuIds.isNullOrEmpty()) {
            // firstOrError turns the first query result into the Single; if the flowable completes
            // without emitting a client, the Single fails with NoSuchElementException.
            connect().flatMapSingle { billingClient ->
                Single.create { emitter ->
                    val products = mutableListOf<QueryProductDetailsParams.Product>()
                    // Every id is queried as an in-app product, so subscription ids return no
                    // details here.
                    for (skuId in skuIds) {
                        products.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(skuId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                        )
                    }

                    val params = QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build()
                    // If the caller disposed the Single before Play answered, the result is only
                    // logged. Otherwise OK emits the details list, and any other code emits a
                    // PayFlowException with that code and debug message.
                    billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
                        if (emitter.isDisposed) {
                            TDSLogger.w("queryProductDetailsAsync task has disposed")
                        } else {
                            if (billingResult.isSuccessResult()) {
                                TDSLogger.i("queryProductDetailsAsync onProductDetailsResponse success: size -> ${productDetailsList.size}")
                                emitter.onSuccess(ProductDetailsWrapper(productDetailsList = productDetailsList))
                            } else {
                                TDSLogger.e("queryProductDetailsAsync onProductDetailsResponse failed: code=${billingResult.responseCode}, debugMsg=${billingResult.debugMessage}")
                                emitter.onError(billingResult.exceptionFromResult())
                            }
                        }
                    }
                }
            }.firstOrError()
        } else {
            Single.error(XDGError(9999, "queryWithProducts param: 'skuIds' is null or empty, please check."))
        }
    }

    override fun queryWithProduct(skuId: String?): Single<ProductDetails> {
        return if (!skuId.isNullOrEmpty()) {
            // Only the first entry is used. For example, querying "sku_a" and getting an empty
            // list back fails with 9999 instead of emitting nothing.
            queryWithProducts(listOf(skuId)).flatMap { result ->
                return@flatMap if (result.productDetailsList.isNotEmpty()) {
                    Single.just(result.productDetailsList[0])
                } else {
                    val msg = "query by product id: $skuId find empty ProductDetails, please check!"
                    TDSLogger.e(msg)
                    Single.error(XDGError(9999, msg))
                }
            }
        } else {
            Single.error(XDGError(9999, "queryWithProduct param: 'skuId' is null or empty, please check."))
        }
    }

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Single<PayResult> {
        // launchBillingFlow returns synchronously, so its BillingResult is wrapped and emitted
        // right away inside the flatMap.
        return connect().flatMap {
            val billingResult = it.launchBillingFlow(activity, params)
            TDSLogger.i("billingResult: respCode = ${billingResult.responseCode}, debugMsg = ${billingResult.debugMessage}")
            Flowable.just(PayResult(billingResult = billingResult))
        }.firstOrError()
    }

    /**
     * skuType is passed to Play unchanged as the product type; an empty value is rejected before
     * connecting.
     */
    override fun queryPurchases(skuType: String?): Single<PurchasesResultWrapper> {
        return if (!skuType.isNullOrEmpty()) {
            connect().flatMapSingle { billingClient ->
                Single.create { emitter ->
                    val queryPurchaseParams = QueryPurchasesParams.newBuilder()
                        .setProductType(skuType)
                        .build()

                    // Same disposal guard as in the product query: a late callback after disposal
                    // is logged and ignored, and no emitter method is called.
                    billingClient.queryPurchasesAsync(queryPurchaseParams) { billingResult, purchaseList ->
                        if (emitter.isDisposed) {
                            TDSLogger.w("queryPurchases task has disposed")
                            return@queryPurchasesAsync
                        }

                        if (billingResult.isSuccessResult()) {
                            TDSLogger.i("queryPurchasesAsync onQueryPurchasesResponse success, purchase size: ${purchaseList.size}")
                            emitter.onSuccess(
                                PurchasesResultWrapper(
                                    billingResult = billingResult,
                                    purchasesList = purchaseList
                                )
                            )
                        } else {
                            TDSLogger.e("queryPurchasesAsync onQueryPurchasesResponse failed: code=${billingResult.responseCode}, debugMsg=${billingResult.debugMessage}")
                            emitter.onError(billingResult.exceptionFromResult())
                        }
                    }
                }
            }.firstOrError()
        } else {
            Single.error(XDGError(9999, "queryPurchases param: 'skuType' is null oe empty, please check"))
        }
    }

    /**
     * Restores only in-app purchases; when nothing is owned the result is an empty list, not an
     * error.
     */
    override fun queryRestoredPurchases(): Single<List<PurchaseDetails>> {
        return queryPurchases(BillingClient.ProductType.INAPP).map {
            it.purchasesList.map {
                PurchaseDetails.Builder(it).build()
            }
        }
    }

    /**
     * Succeeds with the token of the purchase passed in, because Play's acknowledge callback
     * returns no token.
     */
    override fun acknowledgePurchase(xdOrderId: String?, purchase: Purchase?): Single<String> {
        return if (purchase != null) {
            connect().flatMapSingle { billingClient ->
                Single.create { emitter ->
                    val params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                    billingClient.acknowledgePurchase(params) { billingResult ->
                        if (emitter.isDisposed) {
                            TDSLogger.w("acknowledgePurchase task has disposed")
                            return@acknowledgePurchase
                        }

                        if (billingResult.isSuccessResult()) {
                            TDSLogger.i("acknowledgePurchase onAcknowledgePurchaseResponse success")
                            emitter.onSuccess(purchase.purchaseToken) // purchase.token
                        } else {
                            TDSLogger.e("acknowledgePurchase onAcknowledgePurchaseResponse fail: code=${billingResult.responseCode}, debugMsg=${billingResult.debugMessage}")
                            emitter.onError(billingResult.exceptionFromResult())
                        }
                    }
                }
            }.firstOrError()
        } else {
            Single.error(XDGError(9999, "acknowledgePurchase param: 'purchase' is null, please check."))
        }
    }

    /**
     * Unlike acknowledgePurchase, the success value is the token Play hands back in the consume
     * callback.
     */
    override fun consumePurchase(xdOrderId: String?, purchase: Purchase?): Single<String> {
        return if (purchase != null) {
            connect().flatMapSingle { billingClient ->
                Single.create { emitter ->
                    val consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                    billingClient.consumeAsync(consumeParams) { billingResult, token ->
                        if (emitter.isDisposed) {
                            TDSLogger.w("consumePurchase task has disposed")
                            return@consumeAsync
                        }

                        if (billingResult.isSuccessResult()) {
                            TDSLogger.i("consumeAsync onConsumeResponse success")
                            // The token is written to the log only when debug logging is enabled;
                            // otherwise only the success line is logged.
                            token.takeIf { EnvHelper.isLogDebuggable() }
                                ?.let {
                                    TDSLogger.d("consumeAsync onConsumeResponse success token: $it")
                                }
                            emitter.onSuccess(token)
                        } else {
                            TDSLogger.e("consumeAsync onConsumeResponse fail: code=${billingResult.responseCode}, debugMsg=${billingResult.debugMessage}")
                            emitter.onError(billingResult.exceptionFromResult())
                        }
                    }
                }
            }.firstOrError()
        } else {
            Single.error(XDGError(9999, "consumePurchase param: 'purchase' is null, please check."))
        }
    }

    /**
     * Holds only the most recent chain; each new action overwrites it, so a disconnect disposes
     * only the latest one and earlier ones keep running.
     */
    private var acknowledgeOrConsumeDisposable: Disposable? = null

    /**
     * Queues only purchases in PURCHASED state, with zero delay. Pending or null purchases are
     * logged as consume failures and never queued (a null purchase reports sku "-1"). An
     * exception, such as an empty sku list, is logged with empty identifiers.
     */
    override fun acknowledgeOrConsumePurchase(xdOrderId: String?, purchase: Purchase?) {
        EnvHelper.isLogDebuggable().takeIf { it }?.let {
            TDSLogger.d("consumePurchaseInBackground: token = ${purchase?.purchaseToken}, purchase state:${purchase?.purchaseState}")
        }
        PaymentLogger.getInstance().startConsumePurchase(purchase?.skus?.get(0) ?: "-1", xdOrderId, purchase?.orderId ?: "")
        try {
            if (purchase?.purchaseState == Purchase.PurchaseState.PURCHASED) {
                TDSLogger.i("consumePurchaseInBackground 111")
                acknowledgeAndConsumeSubject.onNext(ConsumePurchaseAction(xdOrderId, purchase, 0))
            } else {
                PaymentLogger.getInstance().consumePurchaseFailed(
                    purchase?.skus?.get(0) ?: "-1", xdOrderId, purchase?.orderId,
                    "purchase state is not PURCHASED, value is ${purchase?.purchaseState}"
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            PaymentLogger.getInstance().consumePurchaseFailed("", "", "", "consume purchase error due to purchase is null")
        }
    }

    /**
     * Translates each Play callback into PurchaseUpdateResult events for the subject passed to
     * init.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        TDSLogger.i("----- onPurchaseUpdated call ------")

        when (billingResult.responseCode) {
            // Emits one Success per purchase; an OK response with a null purchase list emits
            // nothing.
            BillingClient.BillingResponseCode.OK -> {
                TDSLogger.i("------ purchase success ------")
                purchases?.forEach {
                    TDSLogger.i("purchase success:[$it]")
                    updateSubject?.onNext(
                        PurchaseUpdateResult.Success(
                            code = billingResult.responseCode,
                            purchase = it
                        )
                    )
                }
            }

            // A cancel emits exactly one Canceled event, whatever the purchase list holds.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                TDSLogger.i("------ purchase user canceled ------")
                purchases?.forEach {
                    TDSLogger.i("purchase user other:[$it]")
                }

                updateSubject?.onNext(
                    PurchaseUpdateResult.Canceled(
                        code = billingResult.responseCode
                    )
                )
            }

            // Handle any other error codes.
            else -> {
                TDSLogger.i("------ handle any other error codes ------" +
                        "${billingResult.debugMessage}, code:${billingResult.responseCode}")
                purchases?.forEach {
                    TDSLogger.i("purchase user other:[$it]")
                }

                // Any other code becomes one Failed event carrying the code and Play's debug
                // message.
                updateSubject?.onNext(
                    PurchaseUpdateResult.Failed(
                        code = billingResult.responseCode,
                        message = billingResult.debugMessage
                    )
                )
            }
        }
    }

    /**
     * Subscribes once to the action queue. The handler gets either an action or an error; a null
     * action is logged as a consume failure.
     */
    private fun listen2AcknowledgeAndConsumePurchase() {
        acknowledgeAndConsumeSubject
            .observeOn(singleThreadScheduler)
            .subscribe(AbstractSubscriber<ConsumePurchaseAction?>({ action, e ->

                EnvHelper.isLogDebuggable().takeIf { it }?.let {
                    TDSLogger.i("----ack & consume finished---- thread_id:${Thread.currentThread().id}")
                }


                if (action != null) {
                    val xdOrderId = action.xdOrderId
                    val purchase = action.purchase
                    val delay = action.delay
                    // An already acknowledged purchase is only consumed; otherwise consume runs
                    // only after acknowledge succeeds. A retry reuses the same Purchase object, so
                    // isAcknowledged is unchanged and the retry acknowledges again before
                    // consuming.
                    val obs = if (purchase?.isAcknowledged == true) {
                        consumePurchase(xdOrderId, purchase)
                    } else {
                        acknowledgePurchase(xdOrderId, purchase)
                            .flatMap {
                                consumePurchase(xdOrderId, purchase)
                            }
                    }

                    // The success result is delivered after the action's delay (0 on the first
                    // attempt, 5 on retries), and both outcomes are handled on the single-thread
                    // scheduler.
                    acknowledgeOrConsumeDisposable =
                        obs.delay(delay.toLong(), TimeUnit.SECONDS)
                            .observeOn(singleThreadScheduler)
                            .subscribe({
                                // On success the incomplete-transaction record keyed by the first
                                // sku is removed before success is logged.
                                IncompleteTransactionManager.getInstance().removeTransaction(purchase!!.skus[0])
                                EnvHelper.isLogDebuggable().takeIf { it }?.let {
                                    TDSLogger.i("----ack & consume success---- thread_id:${Thread.currentThread().id}")
                                    val isOnMainThread = Thread.currentThread() == Looper.getMainLooper().thread
                                    TDSLogger.i("is main thread:$isOnMainThread")
                                }
                                PaymentLogger.getInstance().consumePurchaseSuccess(purchase.skus[0], xdOrderId, purchase.orderId)
                            }, {
                                TDSLogger.e("----ack & consume fail---- : ${it.message}")
                                //如果不是属于特殊情况，需要继续重试
                                if (it is PayFlowException) {
                                    if (it.resultCode != BillingClient.BillingResponseCode.ITEM_NOT_OWNED &&
                                        it.resultCode != BillingClient.BillingResponseCode.DEVELOPER_ERROR
                                    ) {
                                        acknowledgeAndConsumeSubject.onNext(
                                            ConsumePurchaseAction(
                                                xdOrderId,
                                                purchase,
                                                5 // second
                                            )
                                        )
                                    }
                                }

                                // Runs on every failure, including ones that were requeued, so one
                                // purchase may log several failures.
                                PaymentLogger.getInstance().consumePurchaseFailed(purchase!!.skus[0], xdOrderId, purchase.orderId, it.message)
                            })
                } else {
                    TDSLogger.e("----ack & consume finished---- fail:${e?.message}")
                    PaymentLogger.getInstance().consumePurchaseFailed("", "", "", e?.message ?: "unknown error.")
                }

            }))
    }

    /**
     * Only OK counts as success; every other response code, including ITEM_ALREADY_OWNED, makes
     * the Single fail.
     */
    private fun BillingResult.isSuccessResult(): Boolean {
        return responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Carries the response code through so the retry logic can exclude ITEM_NOT_OWNED and
     * DEVELOPER_ERROR.
     */
    private fun BillingResult.exceptionFromResult(): PayFlowException {
        return PayFlowException(responseCode, debugMessage)
    }

    /**
     * Connection callbacks passed to the billing client factory; here only a disconnect has an
     * effect.
     */
    interface IBillingServiceConnectionStateListener {

        fun onBillingSetupFinished()

        fun onBillingServiceDisconnected()
    }
}
