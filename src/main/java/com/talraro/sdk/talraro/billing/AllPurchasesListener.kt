/*
 * Receives a possibly null list of purchases in a single call.
 */
package com.talraro.sdk.talraro.billing

import com.android.billingclient.api.Purchase

interface
AllPurchasesListener {
    fun onResponse(productHistoryList: MutableList<out Purchase>?)
}
