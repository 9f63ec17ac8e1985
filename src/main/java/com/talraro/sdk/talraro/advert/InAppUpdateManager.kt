/*
 * Runs the Google Play in-app update prompt for one activity, which it holds only weakly.
 * Construction registers a network observer, creates the Play update manager, and registers an
 * install-state listener and an activity lifecycle callback. checkUpdate applies its session,
 * network and on-screen gates, then either shows the app-transfer dialog or fetches update info
 * asynchronously. A successful fetch goes to askForUpdateIfAvailable, which starts Play's own flow
 * at once or shows a custom dialog whose "update now" choice starts it. Destroying the held
 * activity dismisses the dialog and unregisters both listeners.
 */
package com.talraro.sdk.talraro.advert

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.talraro.sdk.talraro.apptransfer.AppTransferManager
import com.talraro.sdk.talraro.apptransfer.isValidPlayStoreUrl
import com.talraro.sdk.talraro.constants.AppUtils
import com.talraro.sdk.talraro.in_app_update.AppUpdateUtils
import com.talraro.sdk.talraro.in_app_update.UpdateModel
import com.talraro.sdk.talraro.in_app_update.is_show_app_transfer_alert
import com.talraro.sdk.talraro.in_app_update.updated_version_app_url
import com.talraro.sdk.talraro.in_app_update.val_in_app_update_dialog_design
import com.talraro.sdk.talraro.in_app_update.val_in_app_update_flexible
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.open_app_ad.OpenAppAdState
import com.talraro.sdk.talraro.utils.askedForUpdateInThisSession
import com.talraro.sdk.talraro.utils.isNetworkConnected
import com.talraro.sdk.talraro.utils.registerNetworkObserver
import com.talraro.sdk.talraro.utils.tryCatch
import com.talraro.sdk.talraro.utils.helpers.ActivityLifeCycle
import com.talraro.sdk.talraro.utils.helpers.ActivityLifeCycleCallbacks
import java.lang.ref.WeakReference

class InAppUpdateManager(
    mActivity: Activity?,
    private val appIcon: Int,
    private val title: String,
    private val desc: String,
) {
    /**
     * Every use calls get() again and copes with null, because the referenced activity can be
     * collected or replaced between calls.
     */
    val activity: WeakReference<Activity?> = WeakReference(mActivity)
    private var updateListener: InstallStateUpdatedListener? = null
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Stored when an update is found, so the custom dialog's callback can start the flow later
     * without fetching the info again.
     */
    private var updateInfo: AppUpdateInfo? = null
    private var mAppUpdateDialog: Dialog? = null
    /**
     * Kept in a field so the exact instance that was registered can later be unregistered.
     */
    var callbacks: ActivityLifeCycle? = null

    /**
     * If create() throws, the listener and lifecycle registrations in the same try are skipped; if
     * the activity is already null, appUpdateManager stays null and every later manager call is a
     * no-op.
     */
    init {
        activity.get()?.applicationContext?.let {
            it.registerNetworkObserver()
        }
        try {
            appUpdateManager = activity.get()?.let { AppUpdateManagerFactory.create(it) }
            registerAppUpdateListener()
            registerActivityLifeCycle()
        } catch (e: Exception) {
            Logger.log(Level.ERROR, Category.IAU, "error initialize:${e.message}")
        }
    }

    @SuppressLint("SwitchIntDef")
    fun registerAppUpdateListener() {
        // Create a listener to track request state updates.
        updateListener = InstallStateUpdatedListener { state ->
            Logger.log(Level.DEBUG, Category.IAU, "update state:$state")
            // Any install state update clears the shared flag that startForInAppUpdate sets,
            // whatever the status turns out to be.
            inAppUpdateShowing = false
            // Log the state, or install the update once it is downloaded.
            when (state.installStatus()) {
                InstallStatus.DOWNLOADING -> {

                }
                InstallStatus.CANCELED -> {
                    "IAU_download_cancelled".firebaseAnalytics("IAU_download_cancelled")
                }
                // A finished download is not installed on its own; completeUpdate asks Play to
                // install it, which restarts the app.
                InstallStatus.DOWNLOADED -> {
                    "IAU_download_completed".firebaseAnalytics("IAU_download_completed")
                    appUpdateManager?.completeUpdate()
                }
                InstallStatus.FAILED -> {
                    "IAU_download_failed".firebaseAnalytics("IAU_download_failed")
                }
                InstallStatus.INSTALLED -> {
                    "IAU_download_installed".firebaseAnalytics("IAU_download_installed")
                }
                InstallStatus.PENDING -> {

                }
                InstallStatus.UNKNOWN -> {
                    "IAU_download_status_unknown".firebaseAnalytics("IAU_download_status_unknown")
                }
                else -> {

                }
            }
        }
        // Before starting an update, register a listener for updates.
        updateListener?.let { appUpdateManager?.registerListener(it) }
    }

    /**
     * Checks run in order: network, then once per session, then nothing else on screen; a failing
     * check only logs and returns.
     */
    fun checkUpdate() {
        if (!isNetworkConnected()) {
            val msg = "Network not available can't show in App Update dialog"
            Logger.log(Level.DEBUG, Category.IAU, msg)
            return
        }
        if (askedForUpdateInThisSession) {
            val msg = "already asked for update no need to ask twice in this session"
            Logger.log(Level.DEBUG, Category.IAU, msg)
            return
        }
        // Any one of these flags, from an ad, the review prompt or another dialog, blocks the
        // prompt.
        if (AppUtils.isShowingInterAd || AppUtils.isShowingRewardedAd || AppUtils.isShowingOpenAppAd || InAppReviewManager.inAppRatingShowing || AppUtils.isShowingAnyDialog) {
            val msg = "Ad is showing can't show in App Update dialog"
            Logger.log(Level.DEBUG, Category.IAU, msg)
            return
        }
        // Set before the outcome is known, so a failed fetch or a "no update" result still counts
        // as this session's single attempt.
        askedForUpdateInThisSession = true
        //check app transfer alert here
        if (is_show_app_transfer_alert && isValidPlayStoreUrl(updated_version_app_url)) {
            "app_transfer_dialog_show".firebaseAnalytics("app_transfer_dialog_show")
            activity.get()?.let {
                AppTransferManager.getInstance(it).showAppTransferDialog()
            }
        } else {
            // Null when the manager could not be created, and then attachAppUpdateListeners
            // attaches nothing; the logged value is whether the task is null.
            val appUpdateInfoTask = appUpdateManager?.appUpdateInfo
            val msg = "Update info available:${appUpdateInfoTask == null}"
            Logger.log(Level.DEBUG, Category.IAU, msg)
            attachAppUpdateListeners(appUpdateInfoTask)
        }
    }

    /**
     * Only the success path leads on to a prompt; cancel and failure just log and report an
     * analytics event.
     */
    private fun attachAppUpdateListeners(appUpdateInfoTask: Task<AppUpdateInfo>?) {
        appUpdateInfoTask?.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
            val msg = "Update info fetched successfully"
            Logger.log(Level.DEBUG, Category.IAU, msg)
            "IAU_info_fetch_success".firebaseAnalytics("IAU_info_fetch_success")
            askForUpdateIfAvailable(appUpdateInfo)
        }
        appUpdateInfoTask?.addOnCanceledListener {
            val msg = "Update info fetch cancelled"
            Logger.log(Level.DEBUG, Category.IAU, msg)
            "IAU_info_fetch_cancelled".firebaseAnalytics("IAU_info_fetch_cancelled")
        }
        appUpdateInfoTask?.addOnFailureListener {
            val msg = "Exception getting Update info:${it.message}"
            Logger.log(Level.ERROR, Category.IAU, msg)
            "IAU_info_fetch_fail".firebaseAnalytics("IAU_info_fetch_fail")
        }
    }

    private fun askForUpdateIfAvailable(appUpdateInfo: AppUpdateInfo) {
        // A remote flag picks the type; for example, when it is true, FLEXIBLE is requested and
        // the custom dialog becomes cancelable.
        val updateType = if (val_in_app_update_flexible) {
            AppUpdateType.FLEXIBLE
        } else {
            AppUpdateType.IMMEDIATE
        }

        // Proceeds only when an update exists and the chosen type is allowed; for example, an
        // available update that allows only IMMEDIATE still returns here when FLEXIBLE was chosen.
        if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE || !appUpdateInfo.isUpdateTypeAllowed(
                updateType
            )
        ) {
            "IAU_no_update_available".firebaseAnalytics("IAU_no_update_available")
            Logger.log(Level.ERROR, Category.IAU, "No Update available")
            return
        }
        if (activity.get() == null) {
            val msg = "Provided Activity is null"
            Logger.log(Level.ERROR, Category.IAU, msg)
            return
        }
        // Showing a dialog or starting the flow on a finishing or destroyed activity would fail,
        // so both paths stop here.
        if (activity.get()?.isFinishing == true || activity.get()?.isDestroyed == true) {
            val msg = "Provided Activity is finishing or destroyed"
            Logger.log(Level.ERROR, Category.IAU, msg)
            return
        }
        updateInfo = appUpdateInfo
        Logger.log(Level.DEBUG, Category.IAU, "Update available")

        // Design value 0 uses Play's own UI directly; any other value selects a custom layout by
        // number.
        if (val_in_app_update_dialog_design == 0L) {
            "IAU_show_google_dialog".firebaseAnalytics("IAU_show_google_dialog")
            val msg = "remote default show google app update dialog"
            Logger.log(Level.DEBUG, Category.IAU, msg)
            startForInAppUpdate(updateInfo, updateType)
            return
        }
        val msg = "remote: show custom app update dialog design->$val_in_app_update_dialog_design"
        Logger.log(Level.DEBUG, Category.IAU, msg)
        // A dialog from an earlier call is dismissed before the field is overwritten, so no older
        // dialog stays on screen without a reference.
        mAppUpdateDialog?.apply {
            if (mAppUpdateDialog?.isShowing == true) {
                mAppUpdateDialog?.dismiss()
            }
        }
        "IAU_show_custom_dialog_$val_in_app_update_dialog_design".firebaseAnalytics("IAU_show_custom_dialog_$val_in_app_update_dialog_design")
        initCustomUpdateDialog(updateType)
        activity.get()?.let { showDialog(it) }
    }

    /**
     * The activity state is checked again here because it can change between building the dialog
     * and showing it.
     */
    private fun showDialog(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) {
            Logger.log(
                Level.DEBUG,
                Category.IAU,
                "can't show app update dialog activity finishing or destroyed"
            )
        } else {
            mAppUpdateDialog?.show()
            Logger.log(Level.DEBUG, Category.IAU, "app update dialog should show")
        }
    }


    /**
     * Only the destruction of the held activity triggers cleanup; other activities in the
     * application are ignored.
     */
    private fun registerActivityLifeCycle() {
        callbacks = ActivityLifeCycle(object : ActivityLifeCycleCallbacks {
            override fun onActivityDestroyed(destroyedActivity: Activity) {
                if (destroyedActivity == activity.get()) {
                    // Dismissing here also runs the dismiss listener, which re-enables open-app
                    // ads.
                    if (mAppUpdateDialog?.isShowing == true) {
                        mAppUpdateDialog?.dismiss()
                    }
                    // Unregistering lets the Play manager and the application drop their
                    // references to this instance.
                    unregisterListeners()
                }
            }
        })
        callbacks?.let {
            activity.get()?.application?.registerActivityLifecycleCallbacks(it)
        }
    }

    /**
     * Both removals use the stored instances; a null field is skipped.
     */
    private fun unregisterListeners() {
        updateListener?.let { appUpdateManager?.unregisterListener(it) }
        callbacks?.let {
            activity.get()?.application?.unregisterActivityLifecycleCallbacks(it)
        }
    }

    private fun initCustomUpdateDialog(updateType: Int) {
        tryCatch {
            // Cancelable only for FLEXIBLE, so an IMMEDIATE prompt is built with cancelable set to
            // false.
            val cancelable = updateType == AppUpdateType.FLEXIBLE
            // The callback gets the user's choice; only true starts the flow, using the updateInfo
            // stored before the dialog was built.
            val model = UpdateModel(appIcon, title, desc, cancelable) { updateNow ->
                Logger.log(Level.DEBUG, Category.IAU, "Update Now:$updateNow")
                "update_dialog_dismiss_update_app_${updateNow}".firebaseAnalytics("update_dialog_dismiss_update_app_${updateNow}")
                if (updateNow) {
                    startForInAppUpdate(updateInfo, updateType)
                }
            }
            activity.get()?.apply {
                // The remote Long design value is narrowed to Int to select the layout.
                mAppUpdateDialog = AppUpdateUtils.getAppUpdateDialog(
                    val_in_app_update_dialog_design.toInt(),
                    model,
                    this
                )
                // Show and dismiss disable and then re-enable open-app ads under the same
                // "AppUpdateDialog" key, so they stay paired.
                mAppUpdateDialog?.setOnShowListener {
                    OpenAppAdState.disabled("AppUpdateDialog")
                    "app_update_dialog_show".firebaseAnalytics("app_update_dialog_show")
                }
                mAppUpdateDialog?.setOnDismissListener {
                    OpenAppAdState.enabled("AppUpdateDialog")
                    "app_update_dialog_dismiss".firebaseAnalytics("app_update_dialog_dismiss")
                }
            }
        }
    }

    /**
     * Called both directly and from the custom dialog; null info does nothing, and the shared flag
     * is raised just before Play's flow starts.
     */
    private fun startForInAppUpdate(appUpdateInfo: AppUpdateInfo?, @AppUpdateType updateType: Int) {
        appUpdateInfo?.let {
            inAppUpdateShowing = true
            // 493 is the request code for the update flow result
            appUpdateManager?.startUpdateFlowForResult(
                it,
                updateType,
                activity.get() ?: return,
                493
            )
        }
    }

    companion object {
        /**
         * Shared by all instances within the module; true from the start of an update flow until
         * the next install state update.
         */
        internal var inAppUpdateShowing = false
    }
}
