/*
 * Holds the notification design identifiers, one through seven, stored as string values.
 */
package com.talraro.sdk.talraro.fcm

object FcmConstants {
    /**
     * notification designs
     */
    const val DESIGN_ONE = "1"
    const val DESIGN_TWO = "2"
    const val DESIGN_THREE = "3"
    const val DESIGN_FOUR = "4"
    const val DESIGN_FIVE = "5"
    const val DESIGN_SIX = "6"
    const val DESIGN_SEVEN = "7"
}
