package app.location.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;

import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Binder callback that passes the status and availability to TaskUtil, which settles the held
 * completion source.
 */
public final class AvailabilityCallback extends LocationAvailabilityCallbackStub {
    public final TaskCompletionSource completionSource;

    public AvailabilityCallback(TaskCompletionSource taskCompletionSource) {
        this.completionSource = taskCompletionSource;
    }

    public final void onLocationAvailability(Status status, LocationAvailability locationAvailability) {
        TaskUtil.setResultOrApiException(status, locationAvailability, this.completionSource);
    }
}
