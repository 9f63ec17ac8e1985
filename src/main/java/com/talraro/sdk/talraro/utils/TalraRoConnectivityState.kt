package com.talraro.sdk.talraro.utils

//Estados de conectividad que permite distinguir conectividad real de conectividad limitada.
enum class TalraRoConnectivityState(val isUsable: Boolean) {
    /**
     * Only VALIDATED is usable. LIMITED has the internet capability but is not validated, so it
     * reports as not connected.
     */
    UNAVAILABLE(false),
    LIMITED(false),
    VALIDATED(true)
}
