/*
 * Builds and shows an app transfer dialog for one activity and ties the dialog's life to that
 * activity. showAppTransferDialog first swaps in a fresh lifecycle callback, then replaces any
 * dialog this manager is showing, and shows the new one only while the activity is alive. The
 * callback dismisses the dialog and unregisters itself when that same activity is destroyed.
 */
package com.talraro.sdk.talraro.apptransfer

import android.app.Activity
import android.app.Dialog
import com.talraro.sdk.talraro.in_app_update.app_transfer_dialog_design
import com.talraro.sdk.talraro.in_app_update.app_transfer_flexible
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.utils.helpers.ActivityLifeCycle
import com.talraro.sdk.talraro.utils.helpers.ActivityLifeCycleCallbacks

class AppTransferManager private constructor(val mActivity: Activity) {

    companion object {
        /**
         * Returns a new manager on every call, so dialog and callback state belong to each
         * returned instance and are not shared.
         */
        fun getInstance(activity: Activity): AppTransferManager {
          return AppTransferManager(activity)
        }

    }

    private var appTransferDialog: Dialog? = null
    private var activityLifeCycle: ActivityLifeCycle? = null

    fun showAppTransferDialog() {
        try {
            // Each call registers a fresh lifecycle callback in place of the one registered before.
            registerActivityLifecycle()
            // Dismissing the old dialog first keeps two dialogs from this manager from stacking.
            if (appTransferDialog?.isShowing == true)
                appTransferDialog?.dismiss()

            appTransferDialog =
                mActivity.getAppTransferDialog(FLEXIBLE == app_transfer_flexible, app_transfer_dialog_design)
            // A dialog cannot be shown for a finishing or destroyed activity, so it is built but
            // left unshown.
            if (!mActivity.isFinishing && !mActivity.isDestroyed) {
                appTransferDialog?.show()
                Logger.log(Level.DEBUG, Category.General, "app transfer dialog show")
            } else {
                Logger.log(
                    Level.DEBUG,
                    Category.General,
                    "can't show app transfer dialog activity finishing or destroyed"
                )
            }
        } catch (e: Exception) {
            Logger.log(Level.ERROR, Category.General, "exception showing app transfer dialog:" + e.message)
        }
    }

    private fun registerActivityLifecycle() {
        // Unregistering the previous callback first leaves at most one registered per manager.
        activityLifeCycle?.let(mActivity.application::unregisterActivityLifecycleCallbacks)
        activityLifeCycle = ActivityLifeCycle(object : ActivityLifeCycleCallbacks {
            override fun onActivityDestroyed(activity: Activity) {
                // Destroy events from other activities are ignored.
                if (activity == mActivity) {
                    if (appTransferDialog?.isShowing == true)
                        appTransferDialog?.dismiss()
                    mActivity.application.unregisterActivityLifecycleCallbacks(activityLifeCycle)
                }
            }
        })
        mActivity.application.registerActivityLifecycleCallbacks(activityLifeCycle)
    }

}
