package com.talraro.sdk.talraro.in_app_update.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.bumptech.glide.Glide
import com.talraro.sdk.R
import com.talraro.sdk.databinding.AppUpdateDialogSixBinding
import com.talraro.sdk.talraro.in_app_update.AppUpdateUtils
import com.talraro.sdk.talraro.in_app_update.UpdateModel

/**
 * Design six offers only the update button; it closes otherwise only when cancelable.
 */
class InAppUpdateDialogSix(
    val activity: Activity,
    private val model: UpdateModel
) : Dialog(activity, R.style.full_screen_dialog) {
    private var binding: AppUpdateDialogSixBinding? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AppUpdateDialogSixBinding.inflate(layoutInflater)
        binding?.root?.let { setContentView(it) }

        AppUpdateUtils.dialogDefaultSettings(this, model.cancelable)

        //title
        binding?.apply {
            // An empty title or body keeps the layout's default text.
            if (model.title.isNotEmpty()) tvTitle.text = model.title

            if (model.body.isNotEmpty()) tvBody.text = model.body

            // Clips the icon to its background outline so the loaded image takes that shape.
            appIcon.clipToOutline = true
            Glide.with(appIcon).load(model.appIcon).centerCrop().into(appIcon)
        }

        binding?.apply {
            // The only callback call in this dialog reports true, then closes it.
            btnUpdate.setOnClickListener {
                model.callback.invoke(true)
                dismiss()
            }
        }

    }

}
