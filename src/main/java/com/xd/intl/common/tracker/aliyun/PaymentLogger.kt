/*
 * Stand-in for the SDK's payment tracker: the Aliyun log service its package is named for can't
 * be had here, so each payment event is recorded through TDSLogger instead.
 */
package com.xd.intl.common.tracker.aliyun

import com.xd.intl.common.utils.TDSLogger

/**
 * One eagerly created instance, reached through getInstance, turns each consume step into one info
 * log line; it keeps no state, so calls may come in any order.
 */
class PaymentLogger private constructor() {

    fun startConsumePurchase(sku: String, xdOrderId: String?, orderId: String?) {
        record("start_consume_purchase", sku, xdOrderId, orderId, null)
    }

    fun consumePurchaseSuccess(sku: String, xdOrderId: String?, orderId: String?) {
        record("consume_purchase_success", sku, xdOrderId, orderId, null)
    }

    fun consumePurchaseFailed(sku: String, xdOrderId: String?, orderId: String?, reason: String?) {
        record("consume_purchase_failed", sku, xdOrderId, orderId, reason)
    }

    /**
     * E.g. consumePurchaseFailed("gems_100", null, "GPA.1", "timeout") logs "payment event
     * consume_purchase_failed: sku=gems_100, xdOrderId=null, orderId=GPA.1, reason=timeout"; a
     * null reason leaves off the reason part.
     */
    private fun record(event: String, sku: String, xdOrderId: String?, orderId: String?, reason: String?) {
        TDSLogger.i("payment event $event: sku=$sku, xdOrderId=$xdOrderId, orderId=$orderId" +
                (reason?.let { ", reason=$it" } ?: ""))
    }

    companion object {
        private val instance = PaymentLogger()

        @JvmStatic
        fun getInstance() = instance
    }
}
