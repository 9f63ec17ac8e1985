/*
 * Plain holder of purchase details in which every field is nullable; its only behaviour is a
 * toString that prints each field on its own labelled line.
 */
package com.talraro.sdk.talraro.billing

class
PurchaseModel(
    val purchaseState: Int?,
    val purchaseToken: String?,
    val products: String?,
    val orderId: String?,
    val purchaseTime: Long?,
    val developerPayload: String?,
    val isAcknowledged: Boolean?,
    val isAutoRenewing: Boolean?,
    val originalJson: String?,
    val packageName: String?,
    val quantity: Int?,
    val signature: String?
) {
    // String templates print null fields as the text null, and every line, including the last,
    // ends with a comma and a newline.
    override fun toString(): String {
        return "purchaseState: $purchaseState,\n" +
                ",purchaseToken: $purchaseToken,\n" +
                "products: $products,\n" +
                "orderId: $orderId,\n" +
                "purchaseTime: $purchaseTime,\n" +
                "developerPayload: $developerPayload,\n" +
                "isAcknowledged: $isAcknowledged,\n" +
                "isAutoRenewing: $isAutoRenewing,\n" +
                "originalJson: $originalJson,\n" +
                "packageName: $packageName,\n" +
                "quantity: $quantity,\n" +
                "signature: $signature,\n"
    }
}
