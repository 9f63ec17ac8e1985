/*
 * Holds an SDK error as a code, a non-null message and optional adapter details, with fullMessage
 * built once at construction. The from factory converts an MCError, flattening its per-adapter
 * errors into the details string.
 */
package com.talraro.sdk.talraro.models

import com.mcsdk.core.api.MCAdapterError
import com.mcsdk.core.api.MCError

class TalraRoError @JvmOverloads constructor(
    @JvmField val code: Int,
    message: String? = "Unknown error",
    @JvmField val adapterDetails: String? = null,
) {
    /**
     * An explicit null message also falls back to Unknown error.
     */
    @JvmField val message: String = message ?: "Unknown error"

    @JvmField val fullMessage: String =
        buildString {
            append("code=").append(code).append(" message=").append(this@TalraRoError.message)
            // Blank or null details are left out, giving for example code=-1 message=Unknown
            // error.
            if (!adapterDetails.isNullOrBlank()) {
                append(" adapterDetails=").append(adapterDetails)
            }
        }

    companion object {
        @JvmStatic
        fun from(error: MCError?): TalraRoError {
            if (error == null) {
                return TalraRoError(-1, "Unknown error")
            }
            // Entries are joined with " | ", and a null map yields null details.
            val adapterDetails =
                error.adapterErrorMap
                    ?.entries
                    ?.joinToString(" | ") { (adapterId, adapterError: MCAdapterError?) ->
                        "$adapterId: code=${adapterError?.code} message=${adapterError?.message} " +
                            "networkCode=${adapterError?.mediatedNetworkErrorCode} " +
                            "networkMessage=${adapterError?.mediatedNetworkErrorMessage} raw=$adapterError"
                    }
            return TalraRoError(
                code = error.code,
                message = error.message,
                adapterDetails = adapterDetails,
            )
        }
    }
}
