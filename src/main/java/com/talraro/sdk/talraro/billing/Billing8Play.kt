/*
 * Wraps the Play Billing client for one activity. Construction builds the client and starts a
 * connection, and each successful setup queries the configured in-app and subscription ids. The
 * results go into two cached lists that are handed to BillingListener about 100 ms later on the
 * main thread. oneTimeProduct and subscription read those caches, check connectivity and the
 * web-view gate off the main thread, then post the purchase screen 300 ms later. Finished
 * purchases come back through the client's purchases listener and are acknowledged before
 * purchaseOrSubDone fires, while getPurchaseDetails and consumeThisToken work on purchases the
 * store already holds.
 */
package com.talraro.sdk.talraro.billing

import android.os.Handler
import android.os.Looper

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.utils.TalraRoAdGate
import com.talraro.sdk.talraro.utils.TalraRoConnectivityStatus

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The activity serves as the client's context and as the host of the purchase screen, and only a
 * weak reference to it is kept. Callers should wait for BillingListener to deliver the lists
 * before starting a purchase, because both launch methods only log when their cache is empty.
 */
class Billing8Play(activity: FragmentActivity?,
                   private val productIds: ArrayList<String>,
                   private val subscriptionIds: ArrayList<String>,
                   private val billingListener: BillingListener) {

    /**
     * Main-looper handler that delivers the fetched details lists, so BillingListener callbacks
     * run on the main thread.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Weak, so this object does not keep a finished activity alive. Once the activity is cleared,
     * launches and lifecycle-scoped work silently do nothing.
     */
    val activityRef = WeakReference(activity)
    /**
     * In-app product details from the latest successful query, in the order the store returned
     * them. oneTimeProduct always launches entry 0 of this list.
     */
    private var productDetailsList: MutableList<ProductDetails>? = ArrayList()
    /**
     * Subscription details from the latest successful query. subscription() searches this list by
     * product id.
     */
    private var subscriptionDetailsList: MutableList<ProductDetails>? = ArrayList()

    /**
     * Stays null if billingSetup found no activity or threw. Every use goes through ?., so the
     * calls then quietly do nothing and their callbacks never run.
     */
    var billingClient: BillingClient? = null

    /**
     * billingSetup must run before establishConnection, because establishConnection calls
     * startConnection on billingClient, which is still null before setup. The application context
     * registers the network observer that TalraRoAdGate uses.
     */
    init {
        activity?.applicationContext?.let {
            TalraRoAdGate.registerNetworkObserver(it)
        }
        billingSetup()
        establishConnection()
    }

    /**
     * Reports the first stored purchase whose first product id equals productKey. If purchases
     * exist but none matches, the listener still gets a PurchaseModel with every field null. It
     * gets null only when the query failed or returned nothing. If an exception is thrown here, it
     * is logged and the listener is not called.
     */
    fun getPurchaseDetails(
        productKey: String,
        productType: String,
        purchaseModelListener: (PurchaseModel?) -> Unit
    ) {
        getAllPurchases(billingClient, productType, object : AllPurchasesListener {
            override fun onResponse(productHistoryList: MutableList<out Purchase>?) {
                try {
                    // Restarts the connection on every response; a successful setup reruns
                    // showProducts and refreshes both caches.
                    establishConnection()
                    if (!productHistoryList.isNullOrEmpty()) {
                        // Only products[0] is compared, so a purchase holding ["a", "b"] matches
                        // key "a" but not key "b".
                        val searchedModel = productHistoryList.firstOrNull {
                            it.products[0] == productKey
                        }
                        val purchaseModel = PurchaseModel(
                            purchaseState = searchedModel?.purchaseState,
                            purchaseToken = searchedModel?.purchaseToken,
                            products = searchedModel?.products?.get(0),
                            orderId = searchedModel?.orderId,
                            purchaseTime = searchedModel?.purchaseTime,
                            developerPayload = searchedModel?.developerPayload,
                            isAcknowledged = searchedModel?.isAcknowledged,
                            isAutoRenewing = searchedModel?.isAutoRenewing,
                            originalJson = searchedModel?.originalJson,
                            packageName = searchedModel?.packageName,
                            quantity = searchedModel?.quantity,
                            signature = searchedModel?.signature
                        )
                        purchaseModelListener.invoke(purchaseModel)
                    } else {
                        Logger.log(Level.DEBUG, Category.Billing, "No purchase found")
                        purchaseModelListener.invoke(null)

                    }
                } catch (e: Throwable) {
                    Logger.log(
                        Level.ERROR,
                        Category.Billing,
                        "getPurchaseDetails() -> getAllPurchases response error:${e.message}"
                    )
                }
            }
        })

    }

    /**
     * Runs the query from a new IO-dispatcher scope that is not tied to any lifecycle. The
     * listener runs on whatever thread the billing library uses for callbacks. With a null client
     * the listener is never called.
     */
    private fun getAllPurchases(
        billingClient: BillingClient?,
        productType: String,
        allPurchasesListener: AllPurchasesListener
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val queryPurchasesParams =
                    QueryPurchasesParams.newBuilder().setProductType(productType).build()
                billingClient?.queryPurchasesAsync(queryPurchasesParams)
                { billingResult, purchasesList ->
                    return@queryPurchasesAsync if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        allPurchasesListener.onResponse(purchasesList)
                    } else {
                        allPurchasesListener.onResponse(null)
                    }
                }
            } catch (e: Throwable) {
                Logger.log(Level.ERROR, Category.Billing, "error getAllPurchases:${e.message}")
            }
        }
    }

    /**
     * Consumes the purchase behind the token so it can be bought again. On OK it reconnects, which
     * refreshes the catalog, and reports true; on any other code it reports false. With a null
     * client, result never fires.
     */
    fun consumeThisToken(purchaseToken: String, result: (Boolean) -> Unit) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        billingClient?.consumeAsync(consumeParams) { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                establishConnection()
                result.invoke(true)
                Logger.log(Level.DEBUG, Category.Billing, "Purchase Consume Success")
            } else {
                result.invoke(false)
                Logger.log(Level.DEBUG, Category.Billing, "Purchase Consume Failed")
            }
        }
    }

    // Call this to launch the in-app purchase
    fun oneTimeProduct(
        error: (Throwable) -> Unit,
        webViewDisabled: (() -> Unit)? = null) {
        // Checks run in order: connectivity, then a non-empty product cache, then the web-view
        // gate. Failing either of the first two only logs, without calling error or
        // webViewDisabled. error receives only exceptions that are thrown.
        try {
            if (TalraRoConnectivityStatus.isConnected()) {
                if (!productDetailsList.isNullOrEmpty()) {
                    // If the activity has already been collected, no coroutine starts and no
                    // callback fires.
                    activityRef.get()?.lifecycleScope?.launch {
                        try {
                            // Both gate calls run on the IO dispatcher, and the enabled flag is
                            // read after checkWebViewEnabled returns in the same block. await then
                            // brings the decision back to the lifecycle scope.
                            val webView = async(Dispatchers.IO) {
                                TalraRoAdGate.checkWebViewEnabled(activityRef.get())
                                TalraRoAdGate.isWebViewEnabled()
                            }
                            val webViewEnabled = webView.await()
                            if (webViewEnabled) {
                                productDetailsList?.let {
                                    // Always the first cached product, whatever ids were
                                    // configured; with productIds ["x","y"] the result depends on
                                    // the order the store returned them.
                                    launchProdFlow(it[0], error)
                                }
                            } else {
                                Logger.log(Level.DEBUG, Category.Billing, "web view disabled")
                                webViewDisabled?.invoke()
                            }
                        } catch (e: Throwable) {
                            Logger.log(
                                Level.ERROR,
                                Category.Billing,
                                "error launching product flow:${e.message}"
                            )
                            error(e)
                        }
                    }
                } else {
                    Logger.log(Level.ERROR, Category.Billing, "No Product available")
                }
            } else {
                Logger.log(Level.ERROR, Category.Billing, "No Internet Connection")
            }
        } catch (ex: Throwable) {
            error(ex)
            Logger.log(
                Level.ERROR,
                Category.Billing,
                "oneTimeProduct() -> exception launching product flow:${ex.message}"
            )
        }
    }

    /**
     * Same gate sequence as oneTimeProduct, but the product is picked by id from the subscription
     * cache. A missing id only logs. Both callbacks are optional here.
     */
    fun subscription(
        productID: String,
        webViewDisabled: (() -> Unit)? = null,
        error: ((Throwable) -> Unit)? = null
    ) {
        try {
            if (TalraRoConnectivityStatus.isConnected()) {
                if (!subscriptionDetailsList.isNullOrEmpty()) {
                    activityRef.get()?.lifecycleScope?.launch {
                        try {
                            val webView = async(Dispatchers.IO) {
                                TalraRoAdGate.checkWebViewEnabled(activityRef.get())
                                TalraRoAdGate.isWebViewEnabled()
                            }
                            val webViewEnabled = webView.await()
                            if (webViewEnabled) {
                                val product =
                                    subscriptionDetailsList?.filter { it.productId == productID }
                                if (!product.isNullOrEmpty()) {
                                    launchSubFlow(product[0], error)
                                } else {
                                    Logger.log(Level.ERROR, Category.Billing, "product ID not found")
                                }

                            } else {
                                Logger.log(Level.DEBUG, Category.Billing, "web view disabled")
                                webViewDisabled?.invoke()

                            }
                        } catch (e: Throwable) {
                            Logger.log(
                                Level.ERROR,
                                Category.Billing,
                                "error creating subscription request:${e.message}"
                            )
                            error?.invoke(e)
                        }
                    }

                } else {
                    Logger.log(
                        Level.ERROR,
                        Category.Billing,
                        "No Subscription is available or getting invalid item"
                    )
                }
            } else {
                Logger.log(Level.ERROR, Category.Billing, "No Internet Connection")
            }
        } catch (ex: Exception) {
            Logger.log(
                Level.ERROR,
                Category.Billing,
                "exception launching subscription flow:${ex.message}"
            )
            error?.invoke(ex)
        }
    }

    /**
     * Each OK setup triggers showProducts, so every call here repeats both catalog queries and the
     * BillingListener deliveries. A disconnect is only logged; a new connection starts only when
     * another method calls this again.
     */
    private fun establishConnection() {
        try {
            // Start setup for BillingClient
            billingClient?.startConnection(object : BillingClientStateListener {

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Logger.log(
                            Level.DEBUG,
                            Category.Billing,
                            "billing setup finished with OK response"
                        )
                        showProducts()
                    } else {
                        Logger.log(
                            Level.DEBUG,
                            Category.Billing,
                            "billing setup response not okay:${billingResult.responseCode}"
                        )
                    }
                }

                override fun onBillingServiceDisconnected() {
                    Logger.log(Level.DEBUG, Category.Billing, "billing service disconnected")
                }
            })
        } catch (e: Throwable) {
            Logger.log(
                Level.ERROR,
                Category.Billing,
                "establishConnection() -> error start billing connection:${e.message}"
            )
        }
    }

    /**
     * Builds one query for subscription ids (type SUBS) and one for product ids (type INAPP), and
     * skips either query when its id list is empty. The two queries run independently, so their
     * results may reach BillingListener in either order.
     */
    private fun showProducts() {
        try {
            val subList = ArrayList<QueryProductDetailsParams.Product>()
            try {
                if (subscriptionIds.isNotEmpty()) {
                    subscriptionIds.forEach {
                        subList.add(
                            QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                                .setProductType(BillingClient.ProductType.SUBS).build()
                        )
                    }
                }
            } catch (e: Throwable) {
                Logger.log(
                    Level.ERROR,
                    Category.Billing,
                    "error building subscription ids:${e.message}"
                )
            }

            val prodList = ArrayList<QueryProductDetailsParams.Product>()
            try {
                if (productIds.isNotEmpty()) {
                    productIds.forEach {
                        prodList.add(
                            QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                                .setProductType(BillingClient.ProductType.INAPP).build()
                        )
                    }
                }
            } catch (e: Throwable) {
                Logger.log(Level.ERROR, Category.Billing, "error building product ids:${e.message}")
            }

            if (subList.isNotEmpty()) {
                val paramsSubscriptions =
                    QueryProductDetailsParams.newBuilder().setProductList(subList).build()
                billingClient?.queryProductDetailsAsync(paramsSubscriptions,
                    object : ProductDetailsResponseListener {
                        override fun onProductDetailsResponse(
                            billingResult: BillingResult,
                            subDetails: QueryProductDetailsResult
                        ) {
                            // Read before the try, so an exception from this access is not caught
                            // by the inner handler; the outer handler of showProducts does not
                            // cover async callbacks.
                            val subDetailsList = subDetails.productDetailsList
                            try {
                                // The subscription path acts only on an OK response; the product
                                // path below checks only whether the list is empty.
                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                    if (subDetailsList.isNotEmpty()) {
                                        Logger.log(
                                            Level.DEBUG,
                                            Category.Billing,
                                            "subs list size:${subDetailsList.size}"
                                        )
                                        Logger.log(
                                            Level.DEBUG,
                                            Category.Billing,
                                            "subs list details:$subDetailsList"
                                        )
                                        // The cache is cleared at once and refilled 100 ms later
                                        // on the main thread. Until then, subscription() sees an
                                        // empty cache and only logs.
                                        subscriptionDetailsList?.clear()

                                        handler.postDelayed({
                                            subscriptionDetailsList?.addAll(subDetailsList)
                                            // The listener is handed the cached list object
                                            // itself, so a later refresh clears and refills the
                                            // list it holds.
                                            billingListener.subList(subscriptionDetailsList)
                                        }, 100)
                                    } else {
                                        Logger.log(
                                            Level.DEBUG,
                                            Category.Billing,
                                            "no subscriptions available at store"
                                        )
                                    }
                                }
                            } catch (e: Throwable) {
                                Logger.log(
                                    Level.ERROR,
                                    Category.Billing,
                                    "error querying subscription ids meta data:${e.message}"
                                )
                            }
                        }
                    })
            }

            // Same test as isNotEmpty, applied to the in-app list.
            if (prodList.size > 0) {
                val paramsProducts =
                    QueryProductDetailsParams.newBuilder().setProductList(prodList).build()
                billingClient?.queryProductDetailsAsync(paramsProducts,
                    object : ProductDetailsResponseListener {
                        override fun onProductDetailsResponse(
                            billingResult: BillingResult,
                            prodDetails: QueryProductDetailsResult
                        ) {
                            // No response-code check here; a non-empty details list alone decides
                            // whether the cache is replaced.
                            try {
                                val prodDetailsList = prodDetails.productDetailsList
                                if (prodDetailsList.isNotEmpty()) {
                                    Logger.log(
                                        Level.DEBUG,
                                        Category.Billing,
                                        "products list size:${prodDetailsList.size}"
                                    )
                                    // Cleared immediately and refilled after 100 ms. Until then,
                                    // oneTimeProduct finds an empty cache and only logs "No
                                    // Product available".
                                    productDetailsList?.clear()
                                    handler.postDelayed({
                                        Logger.log(
                                            Level.DEBUG,
                                            Category.Billing,
                                            "products list :$prodDetailsList"
                                        )
                                        productDetailsList?.addAll(prodDetailsList)
                                        // As with subscriptions, BillingListener receives the live
                                        // cache list rather than a separate copy.
                                        billingListener.purchasesList(
                                            productDetailsList = this@Billing8Play.productDetailsList
                                        )
                                    }, 100)
                                } else {
                                    Logger.log(
                                        Level.DEBUG,
                                        Category.Billing,
                                        "no products available at store"
                                    )
                                }
                            } catch (e: Throwable) {
                                Logger.log(
                                    Level.ERROR,
                                    Category.Billing,
                                    "error querying product ids meta data:${e.message}"
                                )
                            }
                        }
                    })
            }
        } catch (e: Throwable) {
            Logger.log(Level.ERROR, Category.Billing, "showProducts() -> error:${e.message}")
        }
    }

    /**
     * Pending purchases are enabled for one-time products. If the activity is already gone, the
     * method returns and leaves billingClient null, which turns every later billing call into a
     * no-op.
     */
    private fun billingSetup() {
        try {
            val pendingPurchasesParams =
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            val context = activityRef.get() ?: return

            // This listener receives purchase updates from launched flows. Only an OK result with
            // a non-null list goes on to verification; any other case, including a cancelled flow,
            // just logs.
            billingClient = BillingClient
                .newBuilder(context)
                .enablePendingPurchases(pendingPurchasesParams)
                .setListener { billingResult, list ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                        for (purchases in list) {
                            // A null element returns from the whole listener, so purchases after
                            // it in the same list are not verified.
                            purchases ?: return@setListener
                            verifySubPurchase(purchases)
                        }
                    } else {
                        Logger.log(Level.DEBUG, Category.Billing, "no old purchase found")
                    }
                }
                .build()

        } catch (e: Throwable) {
            Logger.log(Level.ERROR, Category.Billing, "error billingSetup:${e.message}")
        }
    }

    /**
     * Only PURCHASED purchases are acknowledged. PENDING ones are logged and left alone, and
     * nothing here retries them later. purchaseOrSubDone fires only when acknowledgement returns
     * OK; a failed acknowledgement is not reported.
     */
    private fun verifySubPurchase(purchases: Purchase) {
        try {
            if (purchases.purchaseState != Purchase.PurchaseState.PURCHASED) {
                Logger.log(Level.DEBUG, Category.Billing, "purchase not completed yet")
                return
            }
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchases.purchaseToken)
                    .build()
            billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Logger.log(Level.INFO, Category.Billing, "purchase or subscription done")
                    billingListener.purchaseOrSubDone()
                }
            }
        } catch (ex: Throwable) {
            Logger.log(Level.ERROR, Category.Billing, "error verifySubPurchase:${ex.message}")
        }
    }

    /**
     * Launches the first offer of the subscription. A null or empty offer list, or a missing
     * token, returns without launching and without calling error. Exceptions inside the delayed
     * runnable are only logged and are not passed to error, unlike in launchProdFlow.
     */
    internal fun launchSubFlow(
        productDetails: ProductDetails,
        error: ((Throwable) -> Unit)? = null
    ) {
        try {
            productDetails.subscriptionOfferDetails?.let {
                if (it.isNotEmpty()) {
                    // No offer token on the first offer: nothing to launch
                    val offerToken =
                        productDetails.subscriptionOfferDetails?.get(0)?.offerToken ?: return
                    val productDetailsParamsList: ImmutableList<BillingFlowParams.ProductDetailsParams> =
                        ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(offerToken)
                                .build()
                        )

                    // The list was built with exactly one element, so this branch always runs.
                    if (productDetailsParamsList.size > 0) {
                        val billingFlowParams: BillingFlowParams =
                            BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList).build()
                        // Posted 300 ms later on the main looper; launchBillingFlow's
                        // BillingResult is not inspected.
                        Handler(Looper.getMainLooper()).postDelayed({
                            try {
                                activityRef.get()?.let {
                                    billingClient?.launchBillingFlow(it, billingFlowParams)
                                }
                                Logger.log(
                                    Level.INFO,
                                    Category.Billing,
                                    "launching subscription billing flow "
                                )
                            } catch (ex: Exception) {
                                Logger.log(
                                    Level.ERROR,
                                    Category.Billing,
                                    "exception launching subscription flow:${ex.message}"
                                )
                            }
                        }, 300)
                    }
                }
            }
        } catch (e: Throwable) {
            Logger.log(
                Level.ERROR,
                Category.Billing,
                "launchSubFlow() -> error launching subscription flow:${e.message}"
            )
            error?.invoke(e)
        }
    }

    /**
     * Offer choice: the first offer with discount display info, otherwise the first offer,
     * otherwise none. For offers [A without discount, B with discount], B is used. Errors from
     * building the params or from the delayed launch both reach error.
     */
    internal fun launchProdFlow(
        productDetails: ProductDetails,
        error: (Throwable) -> Unit
    ) {
        try {
            val offer = productDetails.oneTimePurchaseOfferDetailsList
                ?.firstOrNull { it.discountDisplayInfo != null }
                ?: productDetails.oneTimePurchaseOfferDetailsList?.firstOrNull()
            val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails).apply {
                    // The offer token is set only when an offer was found; otherwise the params
                    // carry the product details alone.
                    offer?.offerToken?.let { setOfferToken(it) }
                }.build()

            val billingFlowParams: BillingFlowParams =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(productDetailsParams))
                    .build()

            // The launch runs on the main thread after 300 ms. If the activity is gone by then,
            // nothing launches and error is not called.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    Logger.log(
                        Level.INFO,
                        Category.Billing,
                        "Launching one-time purchase billing flow | price=${offer?.formattedPrice}"
                    )

                    activityRef.get()?.let { activity ->
                        billingClient?.launchBillingFlow(activity, billingFlowParams)
                    }
                } catch (ex: Throwable) {
                    Logger.log(
                        Level.ERROR,
                        Category.Billing,
                        "Billing flow exception: ${ex.message}"
                    )
                    error.invoke(ex)
                }
            }, 300)
        } catch (e: Throwable) {
            Logger.log(Level.ERROR, Category.Billing, "launchProdFlow() error: ${e.message}")
            error.invoke(e)
        }
    }
}
