/*
 * Carries the product details that queryWithProducts answers.
 */
package com.xd.intl.payment.entities

import com.android.billingclient.api.ProductDetails

data class ProductDetailsWrapper(val productDetailsList: List<ProductDetails>)
