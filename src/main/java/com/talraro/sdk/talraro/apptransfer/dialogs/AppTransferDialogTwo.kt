/*
 * Design two's dialog: an icon matched to light or dark theme and an underlined download control.
 * Creation inflates the layout, sizes the window, sets cancelability, loads the icon, then wires
 * the download click.
 */
package com.talraro.sdk.talraro.apptransfer.dialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import com.bumptech.glide.Glide
import com.talraro.sdk.R
import com.talraro.sdk.databinding.AppTransferDialogTwoBinding
import com.talraro.sdk.talraro.apptransfer.isDarkMode
import com.talraro.sdk.talraro.apptransfer.openAppLink
import com.talraro.sdk.talraro.in_app_update.updated_version_app_url

class AppTransferDialogTwo(val activity: Activity, val cancelable:Boolean) :
            Dialog(activity, R.style.AppTransferDialog) {
            private var binding: AppTransferDialogTwoBinding? = null

            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                binding = AppTransferDialogTwoBinding.inflate(layoutInflater)
                binding?.root?.let {
                    setContentView(it)
                }
                // Width fills the screen, height wraps the content, and the transparent background
                // leaves the layout's own shape visible.
                window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setCancelable(cancelable)

                // The icon is chosen once, at creation; a theme change while the dialog is open
                // does not reload it here.
                activity.isDarkMode {
                    val id =
                        if (it) R.drawable.ic_app_transfer_dark else R.drawable.ic_app_transfer_light
                    binding?.let { bind ->
                        Glide.with(bind.appIcon)
                            .load(id)
                            .centerCrop()
                            .into(bind.appIcon)
                    }
                }

                binding?.apply {
                    btnDownload.let {
                        // OR-ing keeps the existing paint flags and adds underline, so btnDownload
                        // reads like a link.
                        it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                        it.setOnClickListener {
                            activity.openAppLink(updated_version_app_url)
                            dismiss()
                            // Order matters: open the new version's link, dismiss while the
                            // activity lives, then finishAffinity closes this activity and those
                            // below it in the task.
                            activity.finishAffinity()
                        }
                    }

                }

            }
        }
