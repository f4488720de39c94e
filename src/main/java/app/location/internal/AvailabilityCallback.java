package app.location.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;

import apihelpers.ResultHelper;
import tasks.CompletionSource;

/**
 * Binder callback that passes the status and availability to ResultHelper, which settles the held
 * completion source.
 */
public final class AvailabilityCallback extends LocationAvailabilityCallbackStub {
    public final CompletionSource completionSource;

    public AvailabilityCallback(CompletionSource taskCompletionSource) {
        this.completionSource = taskCompletionSource;
    }

    public final void onLocationAvailability(Status status, LocationAvailability locationAvailability) {
        ResultHelper.completeWithResult(status, locationAvailability, this.completionSource);
    }
}
