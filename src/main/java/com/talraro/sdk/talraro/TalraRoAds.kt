/*
 * Holds an in-memory purchase flag that Java and Kotlin callers can read and set, with each
 * assignment logged under the GATE category.
 */
package com.talraro.sdk.talraro

import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger

import kotlin.jvm.JvmStatic

object TalraRoAds {

    private var isPurchase: Boolean = false
        set(value) {
            // The log runs on every assignment, even when the value is unchanged.
            field = value
            Logger.log(Category.GATE, Level.INFO, "Premium/purchase state changed: $value")
        }

    @JvmStatic
    fun isPurchase(): Boolean = isPurchase

    @JvmStatic
    fun setPurchased(purchased: Boolean) {
        isPurchase = purchased
    }
}
