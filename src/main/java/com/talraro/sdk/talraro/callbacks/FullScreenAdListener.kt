/*
 * Full-screen ad event hooks; every method defaults to doing nothing.
 */
package com.talraro.sdk.talraro.callbacks

public interface FullScreenAdListener {
    fun onLoaded() {}
    fun onDismiss() {}
    fun onFailed(message: String?) {}
    fun onShow() {}
    fun onClick() {}
}
