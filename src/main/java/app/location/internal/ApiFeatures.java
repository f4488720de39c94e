package app.location.internal;

import apisupport.ApiCall;

/**
 * The feature that the location calls belong to.
 */
public final class ApiFeatures {
    public static final ApiCall.Feature FEATURE = new ApiCall.Feature();

    private ApiFeatures() {
    }
}
