/*
 * Helpers for the transfer dialogs: pick a dialog class from a design code, check a Play Store
 * link, open a link, and report dark mode.
 */
package com.talraro.sdk.talraro.apptransfer

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import com.talraro.sdk.talraro.apptransfer.dialogs.AppTransferDialogFour
import com.talraro.sdk.talraro.apptransfer.dialogs.AppTransferDialogOne
import com.talraro.sdk.talraro.apptransfer.dialogs.AppTransferDialogThree
import com.talraro.sdk.talraro.apptransfer.dialogs.AppTransferDialogTwo
import com.talraro.sdk.talraro.utils.tryCatch

private const val LOG_TAG = "AppTransfer"
const val FLEXIBLE = 0L // app can update optional
fun Activity.getAppTransferDialog(cancelable: Boolean, designCode: Long): Dialog {
    // Codes 1 to 4 select their own dialog; any other code, such as 0 or 7, falls back to design
    // one.
    return when (designCode) {
        1L -> {
            AppTransferDialogOne(this, cancelable)
        }

        2L -> {
            AppTransferDialogTwo(this, cancelable)
        }

        3L -> {
            AppTransferDialogThree(this, cancelable)
        }

        4L -> {
            AppTransferDialogFour(this, cancelable)
        }

        else -> {
            AppTransferDialogOne(this, cancelable)
        }
    }
}



/**
 * Accepts http or https details links whose id uses only the listed characters; a link with &hl=en
 * after the id fails because & is outside that set.
 */
fun isValidPlayStoreUrl(url: String) = when {
    url == "" -> false
    else -> {
        val regex =
            "^https?://play\\.google\\.com/store/apps/details\\?id=[a-zA-Z0-9._%+-]+$".toRegex()
        regex.matches(url)
    }
}

fun Context.openAppLink(link: String) {
    tryCatch {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }
}
/**
 * On API 30 and up reads isNightModeActive; below it masks uiMode with UI_MODE_NIGHT_MASK and
 * compares with UI_MODE_NIGHT_YES. Missing resources give false, and the callback runs at once.
 */
fun Activity.isDarkMode(callback: (Boolean) -> Unit) {
    val isDark = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        this.resources?.configuration?.isNightModeActive ?: false
    else this.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    return callback(isDark)
}
