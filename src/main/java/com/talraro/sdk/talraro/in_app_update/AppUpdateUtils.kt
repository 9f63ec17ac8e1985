/*
 * Loads remote settings and supplies shared helpers for the in-app update dialogs. fetchAppRemotes
 * asks RemoteConfiguration for the "ad_sdk_json_1" payload and parses it with Gson. From the
 * result it sets the update and transfer fields, with a default for each missing value. Those
 * fields only hold remote values once the success callback has run. The other helpers size a
 * dialog's window, report light or dark mode through a callback, and map a design number to one of
 * eight dialog classes.
 */
package com.talraro.sdk.talraro.in_app_update

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.os.Build
import android.view.Gravity
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.talraro.sdk.talraro.apptransfer.FLEXIBLE
import com.talraro.sdk.talraro.in_app_update.dialogs.InAppUpdateDialogEight
import com.talraro.sdk.talraro.in_app_update.dialogs.InAppUpdateDialogFive
import com.talraro.sdk.talraro.in_app_update.dialogs.InAppUpdateDialogFour
import com.talraro.sdk.talraro.in_app_update.dialogs.InAppUpdateDialogOne
import com.talraro.sdk.talraro.in_app_update.dialogs.InAppUpdateDialogSeven
import com.talraro.sdk.talraro.in_app_update.dialogs.InAppUpdateDialogSix
import com.talraro.sdk.talraro.in_app_update.dialogs.InAppUpdateDialogThree
import com.talraro.sdk.talraro.in_app_update.dialogs.InAppUpdateDialogTwo
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.remote_config.RemoteConfiguration
import java.lang.ref.WeakReference

object AppUpdateUtils{

    fun fetchAppRemotes(
        activity: WeakReference<FragmentActivity>
    ){
        try {
            // Only a weak reference is held, so if the activity has already been collected the
            // fetch is skipped without error.
            val fragmentActivity = activity.get()?:return
            val remoteConfiguration = RemoteConfiguration(fragmentActivity)
            // Only the success lambda acts. The error lambda is empty, and any exception thrown
            // while setting up is caught by the outer empty catch, so failures leave all fields
            // unchanged.
            remoteConfiguration.initializeSDKConfig(
                "ad_sdk_json_1",
                { remote ->
                    try {
                        // If parsing throws, the catch below runs before any field is reassigned,
                        // so earlier values survive.
                        allConfigModel = Gson().fromJson(remote, AllConfigModel::class.java)

                        appUpdateModel = allConfigModel?.updateModel
                        appTransferModel = allConfigModel?.transferModel

                        // When the update model or a field is null the defaults apply: flexible
                        // true, design 0, notification false. Design 0 matches no branch of
                        // getAppUpdateDialog and would yield InAppUpdateDialogOne.
                        val_in_app_update_flexible = appUpdateModel?.val_in_app_update_flexible ?: true
                        val_in_app_update_dialog_design = appUpdateModel?.val_in_app_update_dialog_design ?: 0
                        val_show_notification_app_already_installed = appUpdateModel?.val_show_notification_app_already_installed ?: false

                        // Transfer defaults: alert off, empty URL, FLEXIBLE mode and design 1.
                        is_show_app_transfer_alert = appTransferModel?.is_show_app_transfer_alert ?: false
                        updated_version_app_url = appTransferModel?.updated_version_app_url ?: ""
                        app_transfer_flexible = appTransferModel?.app_transfer_flexible ?: FLEXIBLE
                        app_transfer_dialog_design = appTransferModel?.app_transfer_dialog_design ?: 1


                        // The raw payload is logged only after every assignment above has
                        // succeeded.
                        Logger.log(Level.DEBUG, Category.General, remote)
                    } catch (e: Exception) {
                        Logger.log(Level.ERROR, Category.General, "error fetching app remotes:${e.message}")
                    }
                },
                { error ->
                }
            )
        }catch (ex:Exception){
        }
    }

    //for making dialogs full width and proper gravity
    fun dialogDefaultSettings(dialog: Dialog, cancelable: Boolean){
        // The transparent background lets the dialog layout's own shape show, while the width
        // fills the screen and the height wraps the content.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        dialog.window?.setGravity(Gravity.CENTER)
        dialog.setCancelable(cancelable)
    }

    //check for mode light/dark
    fun isDarkMode(activity: Activity?, callback: (Boolean)->Unit) {
        // API 30+ reads isNightModeActive; older versions mask uiMode. For example, NIGHT_YES
        // combined with TYPE_NORMAL masks to NIGHT_YES, giving true. A null activity gives false
        // on both paths, and the callback runs once, synchronously.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            callback(activity?.resources?.configuration?.isNightModeActive ?: false)
        } else {
            val mode = activity?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
            callback( mode  != null && mode == Configuration.UI_MODE_NIGHT_YES)
        }
    }

    /**
     * Designs 1 to 8 each pick their own dialog; any other value, such as 0 or 9, falls back to
     * InAppUpdateDialogOne.
     */
    fun getAppUpdateDialog(design:Int,model: UpdateModel, activity: Activity): Dialog {
        return when(design){
            1-> InAppUpdateDialogOne(activity, model)
            2-> InAppUpdateDialogTwo(activity, model)
            3-> InAppUpdateDialogThree(activity, model)
            4-> InAppUpdateDialogFour(activity, model)
            5-> InAppUpdateDialogFive(activity, model)
            6-> InAppUpdateDialogSix(activity, model)
            7-> InAppUpdateDialogSeven(activity, model)
            8-> InAppUpdateDialogEight(activity, model)
            else->{
                InAppUpdateDialogOne(activity, model)
            }
        }
    }

}
