/*
 * Gathers the extension helpers the SDK uses for views, intents, clipboard, permissions, billing,
 * debug messages, navigation analytics and device checks. Process-wide state lives in the
 * top-level vars: the WebView flags, the weak loading dialog and the last toast outlive any single
 * screen. Connectivity calls go to TalraRoConnectivityStatus, and screen-change calls hand their
 * event name to firebaseAnalytics on a background scope. The purchase check runs in a fixed order:
 * billing setup, then a subscription query, then an in-app query only if no subscription was
 * found, and finally the caller's callback. checkWebViewEnabled must run before isWebViewEnabled()
 * can report a checked value.
 */
package com.talraro.sdk.talraro.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.Size
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.QueryPurchasesParams
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.talraro.sdk.talraro.TalraRoAds
import com.talraro.sdk.talraro.advert.firebaseAnalytics
import com.talraro.sdk.talraro.constants.AppUtils
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.utils.preferences.MyPrefHelper
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Starts true, so Context.isWebViewEnabled() reports true until checkWebViewEnabled has run and
 * overwritten it.
 */
var isWebViewEnabled: Boolean = true
/**
 * Set at the start of the first checkWebViewEnabled call, so later calls in the same process skip
 * the check and return isWebViewEnabled as it stands.
 */
var checkedWebView: Boolean = false
var reviewRequestedOnce = false
var askedForUpdateInThisSession = false
var showSnackBar = false
/**
 * Held weakly so this global does not keep the dialog, or the activity it was built with, alive;
 * get() can return null once it has been collected.
 */
var loadingAdDialog: WeakReference<LoadingAdDialog>? = null
private var billingClient: BillingClient? = null
private val logTagPurchase: String = "checkOldPurchases"
/**
 * Keeps the last toast so the next toast() call can cancel it before showing a new one.
 */
private var toast: Toast? = null
const val APP_UPDATE_DIALOG = "AppUpdateDialog"
var sdkRemotesJob: Job? = null

/**
 * Uses the IO dispatcher with a SupervisorJob, so one failed analytics launch does not cancel the
 * others; it is built lazily on the first navigation call.
 */
private val analyticsScope: CoroutineScope by lazy {
    CoroutineScope(Dispatchers.IO + SupervisorJob())
}

/**
 * Glide.with(View) ties the request to the view's lifecycle, and into(this) replaces whatever the
 * view was showing.
 */
fun ImageView.loadFromUrl(imageUrl: String) {
    Glide.with(this).load(imageUrl).into(this)
}

/** *******************************************************************************************
 * Show soft keyboard on view.
 */

fun View.showKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The view takes focus first because showSoftInput only acts on the focused view.
    requestFocus()
    imm.showSoftInput(this, 0)
}

/** *******************************************************************************************
 * Visibility of view.
 */


fun View.show(): View {
    // Writes visibility only when it changes, and returns the view so calls can be chained.
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }

    return this
}

fun View.hideKeyboard(): Boolean {
    // Returns what hideSoftInputFromWindow reports, or false when tryCatch yields null;
    // windowToken is null while the view is detached.
    return tryCatch {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    } ?: false
}

fun View.invisible(): View {
    if (visibility != View.INVISIBLE) {
        visibility = View.INVISIBLE
    }

    return this
}

/** *******************************************************************************************
 * Visibility of view.
 */

fun View.gone(): View {
    if (visibility != View.GONE) {
        visibility = View.GONE
    }

    return this
}

fun Context.email(email: String, subject: String = "", text: String = ""): Boolean {
    return tryCatch {
        // ACTION_SENDTO with a mailto: URI lets only mail apps handle the intent; a blank subject
        // or text is left out of the extras.
        val intent = Intent(Intent.ACTION_SENDTO)
        with(intent)
        {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email))

            if (subject.isNotBlank()) putExtra(Intent.EXTRA_SUBJECT, subject)
            if (text.isNotBlank()) putExtra(Intent.EXTRA_TEXT, text)
        }

        startActivity(intent)
        // True once startActivity has returned; false when tryCatch yields null.
        true
    } ?: false
}

fun Context.share(text: String, subject: String = ""): Boolean {
    return tryCatch {
        val intent = Intent()
        with(intent)
        {
            action = Intent.ACTION_SEND
            type = "text/plain"
            // The subject is always added, even when it is empty. The chooser gets a null title,
            // so the system picks its default one.
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
        }

        startActivity(Intent.createChooser(intent, null))
        true
    } ?: false
}

/*****************************************************************************************************/
// ################################### Web Browser ##################################################
/*****************************************************************************************************/

fun Context.browse(url: String, newTask: Boolean = false): Boolean {
    return tryCatch {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        // FLAG_ACTIVITY_NEW_TASK is needed when this Context is not an Activity, such as an
        // application context.
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        true
    } ?: false
}

/*****************************************************************************************************/
// ################################### Rate us on Play Store ##################################################
/*****************************************************************************************************/
fun Context.rateUs() {
    try {
        // Tries the store's market: scheme first and falls back to the https page on
        // ActivityNotFoundException; an exception thrown by the fallback is not caught here.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    } catch (exception: android.content.ActivityNotFoundException) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            )
        )
    }
}

/** *******************************************************************************************
 * Call this function to convert a Dp value to pixels.
 */

fun Context.convertDpToPixel(dp: Float): Float {
    val metrics = resources.displayMetrics
    // Scales by densityDpi over the 160 dpi baseline, for example 480 dpi gives a factor of 3, so
    // 10dp becomes 30px.
    return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

/** *******************************************************************************************
 * Call this function to get pixel value in Dp.
 */

fun Context.convertPixelsToDp(px: Float): Float {
    val metrics = resources.displayMetrics
    // The inverse of convertDpToPixel: at 480 dpi, 30px becomes 10dp.
    return px / (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}


/**
 * Checks if the App is in Foreground
 */

fun Context.isAppInForeground(): Boolean {
    val activityManager =
        getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return false
    val appProcesses = activityManager.runningAppProcesses ?: return false
    // Only the first process marked IMPORTANCE_FOREGROUND decides the result. If that process is
    // another package, the answer is false even when this app also appears later in the list.
    for (appProcess in appProcesses) {
        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return appProcess.processName == packageName
        }
    }
    return false
}

/*****************************************************************************************************/
// ################################### Copy to Clipboard ##################################################
/*****************************************************************************************************/

fun Context.copyToClipboard(text: String) {
    val clipboard = ContextCompat.getSystemService(this, ClipboardManager::class.java)
    // The clip label is the fixed text "label"; when no clipboard service is returned, nothing is
    // copied.
    val clip = ClipData.newPlainText("label", text)
    clipboard?.setPrimaryClip(clip)
}

/*****************************************************************************************************/
// ################################### Paste from Clipboard ##################################################
/*****************************************************************************************************/
fun Context.getTextFromClipboard(): CharSequence {
    val clipboard = ContextCompat.getSystemService(this, ClipboardManager::class.java)
    val clipData = clipboard?.primaryClip
    // Reads only the first clip item, coerced to text, and returns an empty string when the
    // clipboard is missing or empty.
    return if (clipData != null && clipData.itemCount > 0) {
        clipData.getItemAt(0).coerceToText(this)
    } else {
        ""
    }
}

/*****************************************************************************************************/
// ################################### Permission to use in Activity ##################################################
/*****************************************************************************************************/

fun Context.isPermissionGranted(permission: String): Boolean = ContextCompat.checkSelfPermission(
    this,
    permission
) == PackageManager.PERMISSION_GRANTED

/*****************************************************************************************************/
// ################################### Check Permissions ##################################################
/*****************************************************************************************************/

fun Context.arePermissionsGranted(vararg permissions: String): Boolean {
    // all() is true for an empty argument list, so calling this with no permissions returns true.
    return permissions.all {
        ContextCompat.checkSelfPermission(
            this,
            it
        ) == PackageManager.PERMISSION_GRANTED
    }
}

/*****************************************************************************************************/
// ################################### Connectivity ##################################################
/*****************************************************************************************************/

fun isNetworkConnected(): Boolean {
    return TalraRoConnectivityStatus.isConnected()
}

fun currentConnectivityState(): TalraRoConnectivityState {
    return TalraRoConnectivityStatus.currentState
}

/*****************************************************************************************************/
// ################################### Loading Ad Dialog ##################################################
/*****************************************************************************************************/


/**
 * Dismisses the current ad loading dialog, if any.
 *
 * Creates and shows a new dialog while the activity is still alive.
 */
fun Activity.loadingAdDialog(
    binding: ConstraintLayout?,
    dialogFullscreenEnable: Boolean,
    title: String? = null
) {
    // Dismisses and drops any earlier dialog first, so at most one is tracked. The global is
    // cleared even if no new dialog can be shown.
    loadingAdDialog?.get()?.dismiss()
    loadingAdDialog = null

    // Cannot show a dialog for a finishing or destroyed activity.
    if (!isFinishing && !isDestroyed) {
        // A dialog is created and shown only while the activity is neither finishing nor
        // destroyed.
        loadingAdDialog =
            WeakReference(LoadingAdDialog(this, binding, dialogFullscreenEnable, title))
        loadingAdDialog?.get()?.show()
    }
}

private fun Context.isInstalledFromPlayStore(): Boolean {
    val packageManager = this.packageManager
    val installerPackageName = packageManager.getInstallerPackageName(this.packageName)
    // True only when the recorded installer package equals the Play Store package name; a null
    // installer, such as a sideloaded install, gives false.
    return installerPackageName != null && installerPackageName == "com.android.vending"
}


/*****************************************************************************************************/
// #################################### In App Purchase ##################################################
/*****************************************************************************************************/

fun FragmentActivity.checkOldPurchases(callback: (Boolean) -> Unit) {

    val pendingPurchasesParams =
        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()

    val billingClient = BillingClient.newBuilder(this@checkOldPurchases)
        .enablePendingPurchases(pendingPurchasesParams)
        .setListener { billingResult, mutableList ->  }
        .build()

    billingClient.startConnection(object : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {
            Log.d(
                logTagPurchase,
                "onBillingServiceDisconnected"
            )
        }

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(
                    logTagPurchase,
                    "onBillingSetupFinished Response Code -> OK"
                )

                // Subscriptions are checked first. A found subscription calls back true without
                // touching TalraRoAds.setPurchased; only the in-app query updates that flag.
                checkSubscriptions(this@checkOldPurchases,billingClient){subsFound->
                    if(subsFound){
                        callback(true)
                    }else{
                        checkPurchases(this@checkOldPurchases,billingClient){purchases->
                            callback(purchases)
                        }
                    }
                }

            } else {
                Log.d(
                    logTagPurchase,
                    "onBillingSetupFinished Response Not Okay:" + billingResult.debugMessage
                )
            }
        }
    })
}

/**
 * Any in-app purchase returned by the query counts. A result code other than OK calls back false
 * and leaves the TalraRoAds purchased flag as it was.
 */
private fun checkPurchases(activity: FragmentActivity,billingClient: BillingClient?,result:(Boolean)->Unit){
    val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
    billingClient?.queryPurchasesAsync(params) { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d("CheckOldPurchases", "checkPurchases:${purchases.size}")
            if (purchases.isNotEmpty()) {
                TalraRoAds.setPurchased(true)

                result(true)
            } else {
                TalraRoAds.setPurchased(false)
                result(false)
            }
        } else {
            Log.e(logTagPurchase, "Error querying purchases: ${billingResult.debugMessage}")
            result(false)
        }
    }
}

private fun checkSubscriptions(activity: FragmentActivity,billingClient: BillingClient?,result:(Boolean)->Unit) {
    // Same query pattern as checkPurchases but for SUBS; it reports only whether the list is
    // non-empty and changes no state.
    val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
    billingClient?.queryPurchasesAsync(params) { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(logTagPurchase, "checkSubscriptions:${purchases.size}")
            if (purchases.isNotEmpty()) {
                // Subscription found
                result(true)
            } else {
                result(false)
            }
        } else {
            Log.e(logTagPurchase, "Error querying subscription: ${billingResult.debugMessage}")
            result(false)
        }
    }
}

private fun consumePurchase(purchase: String, billingClient: BillingClient?) {
    // Builds consume parameters from the purchase token; when billingClient is null, no consume
    // call is made.
    val consumeParams = ConsumeParams.newBuilder()
        .setPurchaseToken(purchase)
        .build()
    billingClient?.consumeAsync(consumeParams) { billingResult, result ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        }
    }
}


/*****************************************************************************************************/
// ################################### Snackbar ##################################################
/*****************************************************************************************************/

fun Activity?.showSnackBar(msg: String) {
    // Shown only in debug builds with the showSnackBar flag set; it anchors on the window's root
    // view, and a null activity does nothing.
    if (AppUtils.isDebug() && showSnackBar) {
        this?.window?.decorView?.rootView?.let {
            try {
                Snackbar.make(
                    it,
                    msg,
                    Snackbar.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

/*****************************************************************************************************/
// ################################### Toast ##################################################
/*****************************************************************************************************/

fun Context?.toast(msg: String) {
    this ?: return
    // Gated by the same showSnackBar flag as the snackbar. The previous toast is cancelled first,
    // so messages replace each other instead of queuing.
    if (AppUtils.isDebug() && showSnackBar) {
        toast?.cancel()
        toast = Toast.makeText(
            this,
            msg,
            Toast.LENGTH_LONG
        )
        toast?.show()
    }
}

/*****************************************************************************************************/
// ############################# Activity Navigation with Analytics ##################################
/*****************************************************************************************************/

fun Context?.startActivityITZ(
    intent: Intent,
    @Size(min = 1, max = 13) from: String, @Size(min = 1, max = 13) to: String
) {

    tryCatch {
        // When this Context is null, no activity is started, but the launch below still logs the
        // navigation event.
        this?.startActivity(intent)
        analyticsScope.launch {
            runCatching {
                // Each name is lowercased and cut to 13 characters, for example "HomeActivityMain"
                // becomes "homeactivitym". The event name "navigate_homeactivitym_to_settings" is
                // then at most 9 + 13 + 4 + 13 = 39 characters long.
                var modFrom = from
                if (from.length > 13) {
                    modFrom = from.substring(0, 13).lowercase()
                } else {
                    modFrom = from.lowercase()
                }

                var modTo = to
                if (to.length > 13) {
                    modTo = to.substring(0, 13).lowercase()
                } else {
                    modTo = to.lowercase()
                }

                firebaseAnalytics(
                    "navigate_${modFrom}_to_$modTo",
                    "navigate_${modFrom}_to_$modTo"
                )
            }
        }
    }
}

/*****************************************************************************************************/
// ############################# Nav Controller Navigation with Analytics ##################################
/*****************************************************************************************************/

fun NavController.navigateITZ(
    src: Int,
    dest: Int,
    @Size(min = 1, max = 13) from: String,
    @Size(min = 1, max = 13) to: String,
    bundle: Bundle? = null,
    options: NavOptions? = null,
    extras: Navigator.Extras? = null
) {
    tryCatch {
        // Navigates only when the current destination is src, so a repeated call after the first
        // navigation has moved away is ignored and logs no event.
        if (this.currentDestination?.id == src) {
            this.navigate(dest, bundle, options, extras)
            analyticsScope.launch {
                runCatching {
                    // The names are trimmed the same way as in startActivityITZ: lowercased and
                    // cut to 13 characters each.
                    var modFrom = from
                    if (from.length > 13) {
                        modFrom = from.substring(0, 13).lowercase()
                    } else {
                        modFrom = from.lowercase()
                    }
                    var modTo = to
                    if (to.length > 13) {
                        modTo = to.substring(0, 13).lowercase()
                    } else {
                        modTo = to.lowercase()
                    }

                    firebaseAnalytics(
                        "navigate_${modFrom}_to_$modTo",
                        "navigate_${modFrom}_to_$modTo"
                    )
                }
            }
        }
    }
}

/*****************************************************************************************************/
// ############################# Calculate Time Difference ##################################
/*****************************************************************************************************/

fun getTimeDifference(consentRequestedTime: Long): String {

    val responseReceivedMillis = System.currentTimeMillis()
    // Integer division drops partial seconds, for example a request made 12,500 ms ago gives 12
    // seconds, which becomes "in_12_secs".
    val timeDifferenceMillis = responseReceivedMillis - consentRequestedTime
    val calculatedSeconds = timeDifferenceMillis / 1000
    return diffInSeconds(calculatedSeconds)
}

private fun diffInSeconds(calculatedSeconds: Long): String {

    // Values from 0 to 45 keep their exact count. Anything above 45, or a negative value when the
    // clock has moved backwards, becomes "after_45_secs".
    return when (calculatedSeconds) {
        in 0..45 -> {
            "in_" + calculatedSeconds + "_secs"
        }

        else -> {
            "after_45_secs"
        }
    }
}

fun Context.isWebViewEnabled(): Boolean {
    return isWebViewEnabled
}

/**
 * Runs on IO because it reads and writes preferences and may probe the WebView provider.
 */
suspend fun Context.checkWebViewEnabled(): Boolean = withContext(Dispatchers.IO){
    try {
        if(!checkedWebView){
            checkedWebView = true

            val prefHelper = MyPrefHelper.getInstance(applicationContext)

            // The probe runs only when the stored CHECKED_WEB_VIEW value is false, and its result
            // is saved. After that, every process start reads WEB_VIEW_ENABLED from preferences
            // instead of probing again.
            val checked = prefHelper?.getBoolean("CHECKED_WEB_VIEW")
            if(checked == false){
                prefHelper?.putBoolean("CHECKED_WEB_VIEW",true)
                val webViewEnabled = packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW) && canCreateWebView()
                prefHelper?.putBoolean("WEB_VIEW_ENABLED", webViewEnabled)
            }

            // A null preference helper makes the result false. An exception returns false but
            // leaves the global flag unchanged.
            isWebViewEnabled = prefHelper?.getBoolean("WEB_VIEW_ENABLED") ?: false
            return@withContext isWebViewEnabled
        }else{
            return@withContext  isWebViewEnabled
        }
    } catch (e: Exception) {
        return@withContext false
    }
}

fun getScreenSizeCategory(activity: Activity): ScreenSizeCategory {
   try {
        // Buckets by height in dp: below 640 is SMALL, 640 to 719 is NORMAL and 720 or more is
        // LARGE, so a 700dp-tall screen is NORMAL.
        val height = activity.resources.configuration.screenHeightDp
        val width = activity.resources.configuration.screenWidthDp
        Logger.log(Level.DEBUG, Category.General, "getScreenSizeCategory width:$width height:$height")
        when {
            height< 640 -> {
                // small device
                return ScreenSizeCategory.SMALL
            }
            height>= 640 && height< 720 -> {
                // normal device
                return ScreenSizeCategory.NORMAL
            }
            height>= 720 -> {
                // large device
                return ScreenSizeCategory.LARGE
            }
            else -> {
                // default device
                return ScreenSizeCategory.DEFAULT
            }
        }
    } catch (e: Exception) {
        Logger.log(Level.ERROR, Category.General, "error getting screen size category:${e.message}")
    }
    // Reached after an exception while reading the configuration.
    return ScreenSizeCategory.DEFAULT
}
fun isMainThread(): Boolean {
    // True only on the thread that owns the main Looper; threads without a Looper get null from
    // myLooper and therefore false.
    return Looper.myLooper() == Looper.getMainLooper()
}

private fun canCreateWebView(): Boolean {
    return try {
        // Getting the CookieManager instance is enough to check that a WebView provider can be
        // loaded.
        CookieManager.getInstance()
        true
    } catch (e: Exception) {
        // An exception will be thrown when no WebView provider is installed
        false
    }
}

fun Context.registerNetworkObserver(){
    // Passes the application context, so the observer does not hold on to an activity.
    TalraRoConnectivityStatus.registerNetworkObserver(applicationContext)
}

fun Context.parseRemoteColor(remoteColorCode: String, @ColorRes defaultColor: Int): Int {
    return try {
        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB". Any input it rejects
        // is logged, and the default color resource is returned instead.
        Color.parseColor(remoteColorCode)
    } catch (e: Exception) {
        Logger.log(
            Level.ERROR,
            Category.General,
            "parseRemoteColor exception: ${e.message}"
        )
        ContextCompat.getColor(this, defaultColor)
    }
}

fun unregisterNetworkObserver(){
    // Delegates to TalraRoConnectivityStatus, the same object that registerNetworkObserver set up.
    TalraRoConnectivityStatus.unregisterNetworkObserver()
}
