/*
 * Design four's dialog: full width, transparent window background, with a download button and a
 * close button.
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
import com.talraro.sdk.databinding.AppTransferDialogFourBinding
import com.talraro.sdk.talraro.apptransfer.openAppLink
import com.talraro.sdk.talraro.in_app_update.updated_version_app_url

class AppTransferDialogFour(val activity: Activity, val cancelable:Boolean) :
    Dialog(activity, R.style.AppTransferDialog) {
    private var binding: AppTransferDialogFourBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AppTransferDialogFourBinding.inflate(layoutInflater)
        binding?.root?.let {
            setContentView(it)
        }
        // Set after setContentView: full screen width, content height; the transparent background
        // lets the layout's own shape show.
        window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // When false, the back key cannot dismiss it.
        setCancelable(cancelable)

        binding?.btnDownload?.setOnClickListener {
            activity.openAppLink(updated_version_app_url)
            dismiss()
            // Opens the new version's link, dismisses while the activity is alive, then
            // finishAffinity finishes this activity and those below it in its task.
            activity.finishAffinity()
        }
        binding?.btnClose?.setOnClickListener {
            dismiss()
        }
    }
}
