/* Part of the Play Billing stand-in: the parameters its calls take, built as its callers build them. */
package com.android.billingclient.api

class QueryProductDetailsParams private constructor(val productList: List<Product>) {

    class Product private constructor(val productId: String, val productType: String) {

        class Builder {
            /**
             * An unset id or type builds as an empty string here, while the real
             * Product.Builder.build throws IllegalArgumentException.
             */
            private var productId = ""
            private var productType = ""

            fun setProductId(productId: String) = apply { this.productId = productId }

            fun setProductType(productType: String) = apply { this.productType = productType }

            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        /**
         * An empty product list builds here, while the real QueryProductDetailsParams builder
         * throws on it.
         */
        private var productList = listOf<Product>()

        fun setProductList(productList: List<Product>) = apply { this.productList = productList }

        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {

    class Builder {
        private var productType = ""

        fun setProductType(productType: String) = apply { this.productType = productType }

        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** Builds the params of a call that takes one purchase token. */
class PurchaseTokenParamsBuilder<T>(private val create: (String) -> T) {
    /**
     * An unset token builds as an empty string here, while the real acknowledge and consume
     * builders throw IllegalArgumentException.
     */
    private var purchaseToken = ""

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

    fun build() = create(purchaseToken)
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {

    companion object {
        @JvmStatic
        fun newBuilder() = PurchaseTokenParamsBuilder(::AcknowledgePurchaseParams)
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {

    companion object {
        @JvmStatic
        fun newBuilder() = PurchaseTokenParamsBuilder(::ConsumeParams)
    }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val obfuscatedAccountId: String?,
) {

    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {

        class Builder {
            private lateinit var productDetails: ProductDetails

            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

            fun build() = ProductDetailsParams(productDetails)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productDetailsParamsList = listOf<ProductDetailsParams>()
        private var obfuscatedAccountId: String? = null

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }

        fun setObfuscatedAccountId(accountId: String) = apply { obfuscatedAccountId = accountId }

        fun build() = BillingFlowParams(productDetailsParamsList, obfuscatedAccountId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
