/*
 * Carries, for each native ad element, an optional remote color string and a color resource used
 * when that string is blank or fails to parse; every field defaults to an empty string or a
 * library color resource.
 */
package com.talraro.sdk.talraro.native_ad

import androidx.annotation.ColorRes

import com.talraro.sdk.R

data class NativeColors(
    val remoteBorderColor: String = "",
    @param:ColorRes val defaultBorderColor: Int = R.color.native_border,
    val remoteBackgroundColor: String = "",
    @param:ColorRes val defaultBackgroundColor: Int = R.color.native_background,
    val remoteCTAColor: String = "",
    @param:ColorRes val defaultCTAColor: Int = R.color.native_cta,
    val remoteHeadlineColor: String = "",
    @param:ColorRes val defaultHeadlineColor: Int = R.color.black,
    val remoteBodyColor: String = "",
    @param:ColorRes val defaultBodyColor: Int = R.color.black
)
