// Plain stand-in for Google Play Billing (not served on Maven Central): only what the app calls.
// It connects, finds the product asked for, owns nothing and ends every launched flow unpaid,
// unless a test sets BillingClient.testPurchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

private fun post(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

class BillingResult(val responseCode: Int)

class Purchase(val orderId: String?, val products: List<String>, val purchaseState: Int, val purchaseToken: String) {
    /**
     * This stub builds the JSON from these four fields. In Play Billing it is the purchase JSON
     * sent by Play, which has more fields.
     */
    val originalJson: String
        get() = """{"orderId":"$orderId","productId":"${products.firstOrNull()}","purchaseState":$purchaseState,"purchaseToken":"$purchaseToken"}"""

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails(val productId: String)

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, result: QueryProductDetailsResult)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class PendingPurchasesParams private constructor() {
    class Builder {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor() {
    class Builder {
        fun setProductType(productType: String) = this
        fun build() = QueryPurchasesParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String) {
        class Builder {
            private var id = ""
            fun setProductId(productId: String) = apply { id = productId }
            fun setProductType(productType: String) = this
            fun build() = Product(id)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { list = productList }
        fun build() = QueryProductDetailsParams(list)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor() {
    class ProductDetailsParams private constructor() {
        class Builder {
            fun setProductDetails(productDetails: ProductDetails) = this
            fun build() = ProductDetailsParams()
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = this
        fun build() = BillingFlowParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    @Volatile
    var isReady = false
        private set

    /**
     * Setup always reports OK on the next main-looper turn, and onBillingServiceDisconnected is
     * never called. The real client binds to the Play Store and can report an error or a
     * disconnect.
     */
    fun startConnection(stateListener: BillingClientStateListener) = post {
        isReady = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    /** Nothing is owned. */
    fun queryPurchasesAsync(params: QueryPurchasesParams, responseListener: PurchasesResponseListener) = post {
        responseListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), emptyList())
    }

    /**
     * Details come back for every product id asked for, even unknown ones. The real client returns
     * only products that Play knows.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, responseListener: ProductDetailsResponseListener) = post {
        val found = params.productList.map { ProductDetails(it.productId) }
        responseListener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), QueryProductDetailsResult(found))
    }

    /** The flow ends unpaid (USER_CANCELED), or with [testPurchase] when a test set one. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchase = testPurchase.also { testPurchase = null }
        post {
            if (purchase == null) listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            else listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        }
        return BillingResult(BillingResponseCode.OK)
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun build() = BillingClient(listener!!)
    }

    companion object {
        /** Test hook: the purchase the next launched flow reports. Nothing in the app sets it. */
        @Volatile
        var testPurchase: Purchase? = null

        fun newBuilder(context: Context) = Builder()
    }
}
