package com.talraro.sdk.talraro.in_app_update

/**
 * The JSON under the remote key "ad_sdk_json_1", read with Gson. Field names are the JSON keys.
 * Every field is nullable, so a missing key reads as null and AppUpdateUtils applies its default.
 */
data class AllConfigModel(
    val updateModel: AppUpdateModel? = null,
    val transferModel: AppTransferModel? = null
)

/**
 * In-app update settings. A dialog design of 0 means Play's own update flow.
 */
data class AppUpdateModel(
    val val_in_app_update_flexible: Boolean? = null,
    val val_in_app_update_dialog_design: Long? = null,
    val val_show_notification_app_already_installed: Boolean? = null
)

/**
 * App transfer settings: whether to point users to the app at updated_version_app_url, and how.
 * An app_transfer_flexible of 0 makes the transfer dialog cancelable.
 */
data class AppTransferModel(
    val is_show_app_transfer_alert: Boolean? = null,
    val updated_version_app_url: String? = null,
    val app_transfer_flexible: Long? = null,
    val app_transfer_dialog_design: Long? = null
)
