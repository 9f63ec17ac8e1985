/*
 * Sends Firebase Analytics events off the calling thread. Each call launches a coroutine on a
 * lazily built IO scope, which puts the item name under ITEM_NAME and logs the event named by the
 * item id, all wrapped in tryCatch.
 */
package com.talraro.sdk.talraro.advert

import android.os.Bundle

import androidx.annotation.Size

import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import com.talraro.sdk.talraro.utils.tryCatch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

val firebaseAnalytics: FirebaseAnalytics by lazy { Firebase.analytics }

fun firebaseAnalytics(
    @Size(min = 1, max = 40) Item_id: String,
    Item_name: String
) {
    analyticsScope.launch {
        tryCatch {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Item_name)
            firebaseAnalytics.logEvent(Item_id, bundle)
        }
    }
}

@JvmName("firebaseAnalyticsEvent")
fun String.firebaseAnalytics(Item_name: String) = firebaseAnalytics(this, Item_name)

/**
 * SupervisorJob keeps one failed event coroutine from cancelling the scope and the events launched
 * after it.
 */
private val analyticsScope: CoroutineScope by lazy {
    CoroutineScope(Dispatchers.IO + SupervisorJob())
}
