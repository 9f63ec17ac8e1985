// Stand-in for the ad-mediation SDK: a load or display failure.
package com.mcsdk.core.api;

import java.util.Map;

public class MCError {
    private final int code;
    private final String message;
    private final Map<String, MCAdapterError> adapterErrorMap;

    public MCError(int code, String message, Map<String, MCAdapterError> adapterErrorMap) {
        this.code = code;
        this.message = message;
        this.adapterErrorMap = adapterErrorMap;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, MCAdapterError> getAdapterErrorMap() {
        return adapterErrorMap;
    }
}
