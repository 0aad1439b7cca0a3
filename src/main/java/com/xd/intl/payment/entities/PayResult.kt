package com.xd.intl.payment.entities

import com.android.billingclient.api.BillingResult

/** The result of launching a purchase flow, not the outcome of the purchase. */
data class PayResult(val billingResult: BillingResult)
