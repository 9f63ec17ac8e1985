/*
 * Shows a full-screen update prompt built from an UpdateModel. onCreate inflates the view binding,
 * applies shared dialog settings with the model's cancelable flag, picks a light or dark
 * illustration, fills in the title, body and app icon, and wires the single update button. Tapping
 * it reports true through the model callback and then dismisses the dialog.
 */
package com.talraro.sdk.talraro.in_app_update.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.bumptech.glide.Glide
import com.talraro.sdk.R
import com.talraro.sdk.databinding.AppUpdateDialogThreeBinding
import com.talraro.sdk.talraro.in_app_update.AppUpdateUtils
import com.talraro.sdk.talraro.in_app_update.UpdateModel

class InAppUpdateDialogThree(
    val activity: Activity,
    private val model: UpdateModel
) : Dialog(activity, R.style.full_screen_dialog) {
    private var binding: AppUpdateDialogThreeBinding? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AppUpdateDialogThreeBinding.inflate(layoutInflater)
        binding?.root?.let { setContentView(it) }

        AppUpdateUtils.dialogDefaultSettings(this, model.cancelable)

        // image
        AppUpdateUtils.isDarkMode(activity) {
            // The lambda receives the dark-mode result from isDarkMode, and that result chooses
            // which drawable Glide loads.
            val res = if (it) R.drawable.dialog_three_image_dark
            else R.drawable.dialog_three_image

            binding?.image?.let {image ->
                Glide.with(image).load(res).into(image)
            }
        }


        //title
        binding?.apply {
            // Title and body replace the layout text only when non-empty, so an empty string keeps
            // the layout's default text.
            if (model.title.isNotEmpty()) tvTitle.text = model.title

            if (model.body.isNotEmpty()) tvBody.text = model.body

            // Clips the icon to its view's outline before the center-cropped image is loaded.
            appIcon.clipToOutline = true
           Glide.with(appIcon).load(model.appIcon).centerCrop().into(appIcon)
        }


        binding?.apply {
            btnUpdate.setOnClickListener {
                model.callback.invoke(true)
                dismiss()
            }
        }

    }

}
