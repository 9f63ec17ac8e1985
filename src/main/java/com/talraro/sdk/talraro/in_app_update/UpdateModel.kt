/*
 * Carries an update dialog's icon, texts, cancel flag and result callback.
 */
package com.talraro.sdk.talraro.in_app_update

data class UpdateModel(
    val appIcon:Int,
    val title:String,
    val body:String,
    val cancelable:Boolean,
    val callback: (Boolean) -> Unit
)
