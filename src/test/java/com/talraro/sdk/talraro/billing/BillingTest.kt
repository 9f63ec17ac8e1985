// In the stand-in's package, to reach its test hooks for what the store holds as bought.
package com.android.billingclient.api

import androidx.fragment.app.FragmentActivity
import com.talraro.sdk.talraro.TalraRoAds
import com.talraro.sdk.talraro.billing.Billing8Play
import com.talraro.sdk.talraro.billing.BillingListener
import com.talraro.sdk.talraro.billing.PurchaseModel
import com.talraro.sdk.talraro.deviceReady
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.utils.checkOldPurchases
import com.talraro.sdk.talraro.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Drives the billing wrapper against a billing client whose owned in-app list the test fills;
 * results are read from listener lines in heard and from ITZ_Billing log lines.
 */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val activity = deviceReady().let { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }
    private val heard = mutableListOf<String>()
    /**
     * Lazy, so the client is created only when a test first touches it, after the init block has
     * cleared ownedInApp.
     */
    private val billing by lazy {
        Billing8Play(activity, arrayListOf("remove_ads"), arrayListOf("monthly"), object : BillingListener {
            override fun purchasesList(productDetailsList: List<ProductDetails>?) { heard += "products ${productDetailsList?.map { it.productId }}" }
            override fun subList(subscriptionDetailsList: List<ProductDetails>?) { heard += "subs ${subscriptionDetailsList?.map { it.productId }}" }
            override fun purchaseOrSubDone() { heard += "paid" }
        })
    }

    init {
        // Logging must be on for waitForLog to find anything.
        Logger.enableLogging()
        // Owned purchases are held in a shared list, so each test starts with none owned.
        BillingClient.ownedInApp.clear()
    }

    private fun waitForLog(text: String) = waitFor { ShadowLog.getLogsForTag("ITZ_Billing").any { text in it.msg } }
    private fun waitForHeard(vararg lines: String) = waitFor { heard.containsAll(lines.toList()) }

    @Test
    fun listsProductsAndEveryFlowAnswersUnpaid() {
        // Touching billing creates it, and creation reports the product and subscription lists to
        // the listener.
        billing
        waitForHeard("products [remove_ads]", "subs [monthly]")
        billing.oneTimeProduct({ heard += "error $it" })
        // The one-time flow logs the price and finds no earlier purchase; neither "paid" nor an
        // error may reach the caller.
        waitForLog("price=\$0.99")
        waitForLog("no old purchase found")
        billing.getPurchaseDetails("remove_ads", BillingClient.ProductType.INAPP) { heard += "details $it" }
        billing.consumeThisToken("token") { heard += "consumed $it" }
        activity.checkOldPurchases { heard += "premium $it" }
        // With nothing owned, details are null, consuming an unknown token fails and the user is
        // not premium.
        waitForHeard("details null", "consumed false", "premium false")
        assertFalse(heard.any { it == "paid" || it.startsWith("error") })
        assertFalse(TalraRoAds.isPurchase())
    }

    @Test
    fun oldPurchaseMakesPremiumUntilConsumedAndSubscriptionFlowAnswersUnpaid() {
        // The purchase JSON carries token, product and order id, which getPurchaseDetails is
        // expected to return as its three fields.
        BillingClient.ownedInApp += Purchase("{\"productId\":\"remove_ads\",\"purchaseToken\":\"tok\",\"orderId\":\"GPA.1\"}", "sig")
        activity.checkOldPurchases { heard += "premium $it" }
        waitForHeard("premium true")
        assertTrue(TalraRoAds.isPurchase())
        var details: PurchaseModel? = null
        billing.getPurchaseDetails("remove_ads", BillingClient.ProductType.INAPP) { details = it }
        waitFor { details != null }
        assertEquals(listOf("tok", "remove_ads", "GPA.1"), listOf(details?.purchaseToken, details?.products, details?.orderId))
        // Consuming the token removes the purchase, so the next check reports not premium and
        // isPurchase turns false.
        billing.consumeThisToken("tok") { heard += "consumed $it" }
        activity.checkOldPurchases { heard += "premium again $it" }
        waitForHeard("consumed true", "premium again false")
        assertFalse(TalraRoAds.isPurchase())

        waitForHeard("subs [monthly]")
        // An id outside the subscription list is rejected with a log; a listed one launches the
        // flow, which finds no old purchase and never reports paid.
        billing.subscription("yearly")
        waitForLog("product ID not found")
        billing.subscription("monthly")
        waitForLog("launching subscription billing flow")
        waitForLog("no old purchase found")
        assertFalse("paid" in heard)
    }
}
