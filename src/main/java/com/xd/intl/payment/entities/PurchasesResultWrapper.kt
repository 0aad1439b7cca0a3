/*
 * Pairs a purchases query's billing result with the purchases it returned.
 */
package com.xd.intl.payment.entities

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

data class PurchasesResultWrapper(val billingResult: BillingResult, val purchasesList: List<Purchase>)
