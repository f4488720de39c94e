/*
 * Fused location callback that settles its completion source with a preset value. onResult passes
 * the result's Status and the stored value to TaskUtil, which yields that value or an
 * ApiException. A release is ignored.
 */
package app.location.internal;

import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class StatusForwarder extends FusedLocationCallbackStub {
    public final TaskCompletionSource completionSource;
    public final Object value;

    public StatusForwarder(Object value, TaskCompletionSource taskCompletionSource) {
        this.value = value;
        this.completionSource = taskCompletionSource;
    }

    @Override
    public final void onResult(StatusResult statusResult) {
        TaskUtil.setResultOrApiException(statusResult.getStatus(), this.value, this.completionSource);
    }

    @Override
    public final void onRelease() {}
}
