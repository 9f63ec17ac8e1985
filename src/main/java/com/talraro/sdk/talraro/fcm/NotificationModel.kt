/*
 * Holds optional text, link, image URLs and design name for one notification.
 */
package com.talraro.sdk.talraro.fcm

data class NotificationModel(
    val title: String?,
    val subTitle: String?,
    val body: String?,
    val appLink: String?,
    val iconUrl: String?,
    val featureUrl: String?,
    val notificationDesign: String?

)
