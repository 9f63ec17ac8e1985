package com.talraro.sdk.talraro.in_app_update.dialogs

import android.app.Activity
import com.talraro.sdk.R
import com.talraro.sdk.talraro.in_app_update.UpdateModel

/**
 * Design seven lets the user update now or be reminded later, in its own layout.
 */
class InAppUpdateDialogSeven(activity: Activity, model: UpdateModel) :
    InAppUpdateDialogOne(activity, model, R.layout.app_update_dialog_seven)
