package app.location.internal;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Remote call that removes the orientation updates registered under the held listener's key. The
 * client settles the completion source.
 */
public final class RegisterCallbackOp implements RemoteCall {
    public final ListenerHolder listenerHolder;

    public RegisterCallbackOp(ListenerHolder listenerHolder) {
        this.listenerHolder = listenerHolder;
    }

    public final void accept(Object client, Object source) {
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) source;
        LocationServiceClient locationApiClient = (LocationServiceClient) client;
        ListenerHolder.ListenerKey listenerKey = this.listenerHolder.getListenerKey();
        // With a null key nothing is registered, and the completion source is left untouched.
        if (listenerKey != null) {
            locationApiClient.removeOrientationUpdates(listenerKey, taskCompletionSource);
        }
    }
}
