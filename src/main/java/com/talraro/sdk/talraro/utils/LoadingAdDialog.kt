/*
 * Shows a dialog that cannot be cancelled, with a transparent background, using a caller-supplied
 * layout or the SDK's default one. Its show and dismiss listeners set
 * InterstitialState.isShowingAnyDialog and disable or re-enable open-app ads under the
 * "loadingDialog" tag. This keeps both flags paired with the dialog's visibility.
 */
package com.talraro.sdk.talraro.utils

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.talraro.sdk.R
import com.talraro.sdk.talraro.open_app_ad.OpenAppAdState

class LoadingAdDialog(
    activity: Activity,
    private val binding: ConstraintLayout?,
    private val fullScreenEnable: Boolean = false,
    private val title: String?,
) :
    Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The default layout is inflated even when binding is given, but it is used only when
        // binding is null.
        val defaultView = LayoutInflater.from(context).inflate(R.layout.loading_ads_dialog_sdk, null)
        val contentView = binding ?: defaultView
        setContentView(
            contentView
        )
        // The title is applied only if it is not blank and the layout has a topText view;
        // otherwise the layout's own text stays.
        if (!title.isNullOrBlank()) {
            contentView.findViewById<TextView>(R.id.topText)?.text = title
        }
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            if (fullScreenEnable) WindowManager.LayoutParams.MATCH_PARENT else WindowManager.LayoutParams.WRAP_CONTENT,
            if (fullScreenEnable) WindowManager.LayoutParams.MATCH_PARENT else WindowManager.LayoutParams.WRAP_CONTENT
        )
        // Back presses and outside taps cannot close it, so the flags are cleared only when code
        // calls dismiss.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        setOnDismissListener {
            InterstitialState.isShowingAnyDialog = false
            OpenAppAdState.enabled("loadingDialog")
        }
        setOnShowListener {
            InterstitialState.isShowingAnyDialog = true
            OpenAppAdState.disabled("loadingDialog")
        }
    }
}
