/*
 * Fused location callback tied to one completion source and one zzz object. A result settles the
 * task from the StatusResult's status alone, with no result value. A release calls remover.zze().
 */
package app.location.internal;

import android.os.RemoteException;

import com.google.android.gms.location.zzz;

import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class LocationCallbackForwarder extends FusedLocationCallbackStub {
    public final TaskCompletionSource completionSource;
    public final zzz remover;

    public LocationCallbackForwarder(TaskCompletionSource taskCompletionSource, zzz callbackRemover) {
        this.completionSource = taskCompletionSource;
        this.remover = callbackRemover;
    }

    @Override
    public final void onResult(StatusResult statusResult) {
        TaskUtil.setResultOrApiException(statusResult.getStatus(), this.completionSource);
    }

    @Override
    public final void onRelease() throws RemoteException {
        // Any RemoteException thrown by zze propagates out through dispatchTransaction.
        this.remover.zze();
    }
}
