/*
 * Part of the Play Billing stand-in: the one Play account of this process, shared by every
 * BillingClient. It holds the catalog it can buy from (play-catalog.txt in stubs/) and the
 * purchases it owns.
 */
package com.android.billingclient.api

import java.util.UUID

object PlayAccount {

    /** False: every purchase sheet is closed unpaid. Only tests set it. */
    @Volatile
    var paid = false

    private val catalog: List<ProductDetails> =
        PlayAccount::class.java.getResourceAsStream("/play-catalog.txt")!!.bufferedReader().readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { line -> line.trim().split(Regex("\\s+")).let { ProductDetails(it[0], it[1]) } }

    private val purchases = mutableListOf<Purchase>()

    fun product(productId: String, productType: String) =
        catalog.find { it.productId == productId && it.productType == productType }

    @Synchronized
    fun buy(product: ProductDetails): Purchase {
        val purchase = Purchase(
            listOf(product.productId), "GPA.${UUID.randomUUID()}", UUID.randomUUID().toString(),
            Purchase.PurchaseState.PURCHASED, false
        )
        purchases.add(purchase)
        return purchase
    }

    @Synchronized
    fun owned(productType: String) = purchases.filter { product(it.skus[0], productType) != null }

    @Synchronized
    fun acknowledge(purchaseToken: String): Boolean {
        val index = purchases.indexOfFirst { it.purchaseToken == purchaseToken }
        if (index >= 0) purchases[index] = purchases[index].copy(isAcknowledged = true)
        return index >= 0
    }

    @Synchronized
    fun consume(purchaseToken: String) = purchases.removeIf { it.purchaseToken == purchaseToken }
}
