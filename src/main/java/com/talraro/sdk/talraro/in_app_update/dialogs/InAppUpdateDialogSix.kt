package com.talraro.sdk.talraro.in_app_update.dialogs

import android.app.Activity
import com.talraro.sdk.R
import com.talraro.sdk.talraro.in_app_update.UpdateModel

/**
 * Design six offers only the update button, in its own layout.
 */
class InAppUpdateDialogSix(activity: Activity, model: UpdateModel) :
    InAppUpdateDialogOne(activity, model, R.layout.app_update_dialog_six)
