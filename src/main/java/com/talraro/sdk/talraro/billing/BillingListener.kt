/*
 * Callbacks for product lists, subscription lists and completion; each has an empty default body.
 */
package com.talraro.sdk.talraro.billing

import com.android.billingclient.api.ProductDetails

interface
BillingListener {
    fun purchasesList(productDetailsList: List<ProductDetails>?) {}

    fun subList(subscriptionDetailsList: List<ProductDetails>?){}

    fun purchaseOrSubDone() {}
}
