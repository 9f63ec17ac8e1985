/*
 * Shows an update prompt from an UpdateModel in whichever layout it was given. Title and body are
 * set only when non-empty, the icon is loaded through Glide, and each button reports the user's
 * choice through model.callback before closing the dialog.
 */
package com.talraro.sdk.talraro.in_app_update.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.talraro.sdk.R
import com.talraro.sdk.talraro.in_app_update.AppUpdateUtils
import com.talraro.sdk.talraro.in_app_update.UpdateModel

/**
 * Design one lets the user update now or be reminded later. The other designs that share its
 * views pass their own layout; a layout without tvRemindLater offers only the update button.
 */
open class InAppUpdateDialogOne(
    val activity: Activity,
    private val model: UpdateModel,
    private val layout: Int = R.layout.app_update_dialog_one
) : Dialog(activity, R.style.full_screen_dialog) {

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every view looked up below with !! must exist in this layout, or onCreate throws. Only
        // tvRemindLater may be absent.
        setContentView(layout)

        AppUpdateUtils.dialogDefaultSettings(this, model.cancelable)

        // An empty title or body leaves the text the layout already holds.
        if (model.title.isNotEmpty()) findViewById<TextView>(R.id.tvTitle)!!.text = model.title
        if (model.body.isNotEmpty()) findViewById<TextView>(R.id.tvBody)!!.text = model.body

        val appIcon = findViewById<ImageView>(R.id.appIcon)!!
        // Clips the icon to its view's outline shape, so the centerCrop image takes the
        // background's shape.
        appIcon.clipToOutline = true
        Glide.with(appIcon).load(model.appIcon).centerCrop().into(appIcon)

        findViewById<View>(R.id.tvRemindLater)?.setOnClickListener {
            model.callback.invoke(false)
            dismiss()
        }

        findViewById<View>(R.id.btnUpdate)!!.setOnClickListener {
            // The callback runs before dismiss(), while the dialog is still showing.
            model.callback.invoke(true)
            dismiss()
        }
    }
}
