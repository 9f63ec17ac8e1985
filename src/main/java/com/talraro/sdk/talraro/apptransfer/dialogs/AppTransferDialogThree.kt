/*
 * Design three's dialog shows a theme-matched icon and a single download action. The icon drawable
 * is chosen through isDarkMode when the dialog is created and loaded with Glide into appIcon.
 */
package com.talraro.sdk.talraro.apptransfer.dialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import com.bumptech.glide.Glide
import com.talraro.sdk.R
import com.talraro.sdk.databinding.AppTransferDialogThreeBinding
import com.talraro.sdk.talraro.apptransfer.isDarkMode
import com.talraro.sdk.talraro.apptransfer.openAppLink
import com.talraro.sdk.talraro.in_app_update.updated_version_app_url

class AppTransferDialogThree(val activity: Activity, val cancelable:Boolean) :
            Dialog(activity, R.style.AppTransferDialog) {
            private var binding: AppTransferDialogThreeBinding? = null


            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                binding = AppTransferDialogThreeBinding.inflate(layoutInflater)
                binding?.root?.let {
                    setContentView(it)
                }
                // Full width, content height; the transparent background lets the layout draw its
                // own edges.
                window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setCancelable(cancelable)

                // isDarkMode calls back at once, so binding is already set when the icon loads.
                activity.isDarkMode{
                    val id = if (it)
                        R.drawable.ic_app_transfer_dark else R.drawable.ic_app_transfer_light
                    // Glide.with(view) ties the load to that view's lifecycle; centerCrop fills
                    // the view and crops what overflows.
                    binding?.let { bind ->
                        Glide.with(bind.appIcon)
                            .load(id)
                            .centerCrop()
                            .into(bind.appIcon)
                    }
                }


                // Only this button gets a listener; with cancelable false, download is the one way
                // to close the dialog.
                binding?.btnDownload?.setOnClickListener {
                    activity.openAppLink(updated_version_app_url)
                    dismiss()
                    activity.finishAffinity()
                }
            }
        }
