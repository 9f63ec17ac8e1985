/*
 * Design one's dialog: full width, transparent window background, a download button and a
 * remind-later text that only closes it.
 */
package com.talraro.sdk.talraro.apptransfer.dialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import com.talraro.sdk.R
import com.talraro.sdk.databinding.AppTransferDialogOneBinding
import com.talraro.sdk.talraro.apptransfer.openAppLink
import com.talraro.sdk.talraro.in_app_update.updated_version_app_url

class AppTransferDialogOne(val activity: Activity, val cancelable:Boolean) :
    Dialog(activity, R.style.AppTransferDialog) {
    private var binding: AppTransferDialogOneBinding? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AppTransferDialogOneBinding.inflate(layoutInflater)
        binding?.root?.let {
            setContentView(it)
        }
        window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // When cancelable is false the back key does nothing, so the two listeners below are the
        // only ways to close it.
        setCancelable(cancelable)

        binding?.btnDownload?.setOnClickListener {
            activity.openAppLink(updated_version_app_url)
            dismiss()
            // finishAffinity ends this activity and those beneath it in the same task, so the app
            // closes once the new version's link has been launched.
            activity.finishAffinity()
        }
        binding?.tvRemindLater?.setOnClickListener {
            dismiss()
        }
    }
}
