package com.talraro.sdk.talraro.in_app_update.dialogs

import android.app.Activity
import com.talraro.sdk.R
import com.talraro.sdk.talraro.in_app_update.UpdateModel

/**
 * Design eight offers only the update button, in its own layout.
 */
class InAppUpdateDialogEight(activity: Activity, model: UpdateModel) :
    InAppUpdateDialogOne(activity, model, R.layout.app_update_dialog_eight)
