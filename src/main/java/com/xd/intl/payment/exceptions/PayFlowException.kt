package com.xd.intl.payment.exceptions

/** A billing call that failed, with the billing response code it answered. */
class PayFlowException(val resultCode: Int, message: String?) : Exception(message)
