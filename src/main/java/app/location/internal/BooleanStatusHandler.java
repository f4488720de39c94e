/*
 * Settles a held TaskCompletionSource from a boolean status callback. onBooleanStatus boxes the
 * boolean and passes it with the Status to TaskUtil.setResultOrApiException, which picks between
 * result and exception from the status.
 */
package app.location.internal;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class BooleanStatusHandler extends BooleanStatusCallbackStub {
    public final TaskCompletionSource completionSource;

    public BooleanStatusHandler(TaskCompletionSource taskCompletionSource) {
        this.completionSource = taskCompletionSource;
    }

    public final void onBooleanStatus(Status status, boolean value) {
        TaskUtil.setResultOrApiException(status, Boolean.valueOf(value), this.completionSource);
    }
}
