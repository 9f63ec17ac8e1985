package com.talraro.sdk.talraro.banner_ads

/**
 * Names differ from TalraRoBannerAds.Size, for example MEDIUM_RECTANGLE versus MREC.
 */
enum class AdTypes { MEDIUM_RECTANGLE, Collapse, BANNER, LARGE_BANNER, INLINE_ADAPTIVE }
