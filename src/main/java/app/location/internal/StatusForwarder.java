package app.location.internal;

import apihelpers.ResultHelper;
import tasks.CompletionSource;

/**
 * Settles the task with the fixed value given at construction, using only the incoming status.
 * Release events are ignored.
 */
public final class StatusForwarder extends FusedLocationCallbackStub {
    public final CompletionSource completionSource;
    public final Object value;

    public StatusForwarder(Object value, CompletionSource taskCompletionSource) {
        this.value = value;
        this.completionSource = taskCompletionSource;
    }

    @Override
    public final void onResult(StatusResult statusResult) {
        ResultHelper.completeWithResult(statusResult.getStatus(), this.value, this.completionSource);
    }

    @Override
    public final void onRelease() {}
}
