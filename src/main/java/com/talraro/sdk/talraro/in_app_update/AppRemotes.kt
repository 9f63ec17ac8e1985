package com.talraro.sdk.talraro.in_app_update

import com.talraro.sdk.talraro.apptransfer.FLEXIBLE

/**
 * Remote settings shared across the SDK. AppUpdateUtils.fetchAppRemotes writes them; until it
 * succeeds they keep these starting values, the same as its fallbacks.
 */
var allConfigModel: AllConfigModel? = null
var appUpdateModel: AppUpdateModel? = null
var appTransferModel: AppTransferModel? = null

var val_in_app_update_flexible: Boolean = true
// 0 shows Play's own update dialog; 1 to 8 pick a custom design.
var val_in_app_update_dialog_design: Long = 0L
var val_show_notification_app_already_installed: Boolean = false

var is_show_app_transfer_alert: Boolean = false
var updated_version_app_url: String = ""
// FLEXIBLE lets the user close the transfer dialog.
var app_transfer_flexible: Long = FLEXIBLE
var app_transfer_dialog_design: Long = 1L
