package app.location.internal;

import com.google.android.gms.common.api.Status;

import apihelpers.ResultHelper;
import tasks.CompletionSource;

/**
 * Settles the held completion source with the boolean, boxed, as the result, alongside the status.
 */
public final class BooleanStatusHandler extends BooleanStatusCallbackStub {
    public final CompletionSource completionSource;

    public BooleanStatusHandler(CompletionSource taskCompletionSource) {
        this.completionSource = taskCompletionSource;
    }

    public final void onBooleanStatus(Status status, boolean value) {
        ResultHelper.completeWithResult(status, Boolean.valueOf(value), this.completionSource);
    }
}
