/*
 * Shows a full-screen, white dialog that cannot be cancelled at first, counts down in seconds and
 * later reveals a dismiss button. onCreate inflates the layout and wires the listeners. The show
 * listener installs countDownCallback and the dismiss listener clears it, so updateCounter does
 * nothing before show or after dismiss. While the dialog is visible, InterstitialState is marked
 * as showing a dialog.
 */
package com.talraro.sdk.talraro.open_app_ad

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.talraro.sdk.R
import com.talraro.sdk.talraro.utils.InterstitialState

class WelcomeBackDialog(
    activity: Activity,
    private val customLayout: Int,
    private val onDismissByUser: () -> Unit
) : Dialog(activity, R.style.full_screen_dialog) {

    /**
     * Main-looper handler, so the delayed reveal in showDialog runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var dismissButton: View? = null
    private var counterText: TextView? = null

    /**
     * Receives milliseconds remaining, not seconds; it is null except between show and dismiss.
     */
    var countDownCallback: ((millisUntilFinished: Long) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE) // Remove title bar

        // Inflate layout
        if (customLayout != -1) {
            // A customLayout of -1 selects the bundled layout. A custom layout without btnDismiss
            // or tvCountDown leaves that view null, and every call on it is skipped.
            setContentView(customLayout) // Use developer's custom layout
        } else {
            setContentView(R.layout.welcome_back_dialog_sdk) // Use default sdk layout
        }

        // Get views
        dismissButton = findViewById(R.id.btnDismiss)
        counterText = findViewById(R.id.tvCountDown)

        dismissButton?.setOnClickListener {
            onDismissByUser.invoke() // Notify the caller
            dismiss()
        }

        setOnShowListener {
            InterstitialState.setShowingAnyDialog(true)
            countDownCallback = { millisUntilFinished ->
                counterText?.apply {
                    // Example: updateCounter(5) passes 5000, which is shown as "5"; 1500 would
                    // show "1" because integer division truncates; exactly 0 hides the counter and
                    // blanks its text.
                    text = if (millisUntilFinished == 0L) {
                        // Hide the counter when the countdown is done
                        counterText?.visibility = View.GONE
                        ""
                    } else {
                        "${millisUntilFinished / 1000}"
                    }
                }
            }
        }

        setOnDismissListener {
            InterstitialState.setShowingAnyDialog(false)
            countDownCallback = null
        }

        // Set background to white and full-screen size
        window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        // Make non-cancelable initially
        setCancelable(false)
        // Back press and outside taps do nothing until allowDismiss turns cancelling on; the timed
        // reveal in showDialog only changes visibility and leaves these off.
        setCanceledOnTouchOutside(false)
    }

    /**
     * Updates the counter text.
     */
    fun updateCounter(secondsLeft: Long) {
        // Converts seconds to milliseconds for the callback, so 0 reaches the hide branch.
        countDownCallback?.invoke(secondsLeft * 1000)
    }

    /**
     * Allow dismissing the dialog by the user after countdown is finished.
     */
    fun allowDismiss() {
        counterText?.visibility = View.GONE
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        dismissButton?.visibility = View.VISIBLE
    }

    fun showDialog(delay: Long) {
        show()

        counterText?.visibility = View.VISIBLE
        dismissButton?.visibility = View.GONE

        // After delay milliseconds the counter is swapped for the dismiss button, whatever
        // updateCounter has shown in the meantime.
        handler.postDelayed({
            counterText?.visibility = View.GONE
            dismissButton?.visibility = View.VISIBLE
        }, delay)
    }

}
