/*
 * Drives the Google Play in-app review flow for one Activity. It launches the flow only when no
 * ad, update prompt, dialog or open-ad loading dialog is showing, the network is connected and
 * reviewRequestedOnce is false. askForReview checks this gate and requests ReviewInfo. On success
 * it rechecks the gate and the Activity's state before launching the flow and invoking
 * ratingDialogShow. Shared flags, reviewRequestedOnce and the companion's inAppRatingShowing,
 * carry state across instances, and each step logs and sends a Firebase event.
 */
package com.talraro.sdk.talraro.advert

import android.app.Activity

import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.talraro.sdk.talraro.constants.AppUtils
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.open_app_ad.isOpenAdDialogShowing
import com.talraro.sdk.talraro.utils.isNetworkConnected
import com.talraro.sdk.talraro.utils.reviewRequestedOnce

class InAppReviewManager(private val activity: Activity, val ratingDialogShow: () -> Unit) {

    /**
     * Null when ReviewManagerFactory.create threw or after a successful flow; requestReviewFlow
     * then yields null and no listener is attached.
     */
    private var appReviewManager: ReviewManager? = null

    init {
        try {
            appReviewManager = ReviewManagerFactory.create(activity)
        } catch (e: Exception) {}
    }

    private fun isAnyAdShowing(): Boolean {
        val anyAdShowing =
            AppUtils.isShowingInterAd ||
            AppUtils.isShowingRewardedAd ||
            AppUtils.isShowingOpenAppAd ||
            InAppUpdateManager.inAppUpdateShowing ||
            AppUtils.isShowingAnyDialog
        // Because reviewRequestedOnce is part of the gate, every askForReview is refused while it
        // is true.
        val anyAdShowingOrAlreadyRequested = isOpenAdDialogShowing
                    || anyAdShowing ||
                   reviewRequestedOnce
        return  anyAdShowingOrAlreadyRequested
    }

    fun askForReview() {
        val anyAdShowing = isAnyAdShowing()
        if (!anyAdShowing && isNetworkConnected()) {
            val reviewRequest = appReviewManager?.requestReviewFlow()
            // The Task completes asynchronously, so the log below is written before any result is
            // known.
            handleReviewRequest(reviewRequest)
            Logger.log(
                Level.DEBUG, category = Category.IAR,
                message = "Requesting in app review"
            )

        } else {
            Logger.log(
                Level.DEBUG, category = Category.IAR,
                message = "Can't show in App Review dialog -> Ad showing:$anyAdShowing" +
                        "open ad loading dialog showing:${isOpenAdDialogShowing} " +
                        "review requested already:$reviewRequestedOnce " +
                        "no internet:${isNetworkConnected()} "
            )
        }
    }

    private fun handleReviewRequest(reviewRequest: Task<ReviewInfo>?) {
        // IAR_requested is sent even when reviewRequest is null and nothing else will follow.
        firebaseAnalytics("IAR_requested", "IAR_requested")
        reviewRequest?.addOnCompleteListener { task ->
            try {
                if (task.isSuccessful) {
                    firebaseAnalytics("IAR_request_successful", "IAR_request_successful")
                    Logger.log(
                        Level.DEBUG, category = Category.IAR,
                        message = "Request Review Success"
                    )
                    // State may have changed while the request ran, so the Activity and gate are
                    // checked again; returning here leaves reviewRequestedOnce unset, so a later
                    // call can try again.
                    if (activity.isFinishing || activity.isDestroyed || isAnyAdShowing()) return@addOnCompleteListener
                    // Set before launching, so any other request still in flight fails the recheck
                    // above and does not launch a second flow.
                    reviewRequestedOnce = true
                    val reviewFlow = appReviewManager?.launchReviewFlow(activity, task.result)
                    // ratingDialogShow runs right after the launch call, before the user finishes
                    // the flow.
                    ratingDialogShow.invoke()
                    handleReviewFlow(reviewFlow)
                } else logRequestFailError(task)
            } catch (ex: Exception) {
                val reason = "Exception requesting review:${ex.message}"
                Logger.log(
                    Level.ERROR, category = Category.IAR,
                    message = reason,
                    throwable = ex
                )
                firebaseAnalytics("IAR_exception_0_", "IAR_exception_0_")
            }
        }
    }

    private fun handleReviewFlow(reviewFlow: Task<Void?>?) {
        reviewFlow?.let {
            // Stays true from launch until the flow task completes, whatever its outcome.
            inAppRatingShowing = true
            it.addOnCompleteListener { flowTask ->
                inAppRatingShowing = false
                if (flowTask.isSuccessful) {
                    val reason = "User submitted review"
                    Logger.log(
                        Level.DEBUG, category = Category.IAR,
                        message = reason
                    )
                    firebaseAnalytics("IAR_submit_successful_by_user", "IAR_submit_successful_by_user")
                    // Dropping the manager means later requests from this instance get a null task
                    // and do nothing beyond the IAR_requested event.
                    appReviewManager = null
                } else if (flowTask.isCanceled) {
                    val reason = "User cancelled review flow"
                    Logger.log(
                        Level.DEBUG, category = Category.IAR,
                        message = reason,
                    )
                    firebaseAnalytics("IAR_flow_cancelled_by_user", "IAR_flow_cancelled_by_user")
                }
            }
        }
    }

    /**
     * Both branches log the same message text; the ReviewException branch differs only in the cast
     * of the throwable.
     */
    private fun logRequestFailError(task: Task<ReviewInfo>) {
        if (task.exception is ReviewException) {
            val reason = "Error requesting review:" + (task.exception as ReviewException).message
            Logger.log(
                Level.ERROR, category = Category.IAR,
                message = reason,
                throwable = task.exception as ReviewException
            )
        } else {
            val reason = "Error requesting review:${task.exception?.message}"
            Logger.log(
                Level.ERROR, category = Category.IAR,
                message = reason,
                throwable = task.exception
            )
        }
        firebaseAnalytics("error_requesting_review", "error_requesting_review")
    }

    companion object {
        /**
         * Kept in the companion so it is shared by all instances, and internal so other classes in
         * the module can see that a review flow is open.
         */
        internal var inAppRatingShowing = false
    }

}
