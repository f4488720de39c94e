package app.location.internal;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.RemoteCall;
import apisupport.ApiCall;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Remote call that registers the held listener's key with the client. The client settles the
 * completion source.
 */
public final class RegisterCallbackOp implements RemoteCall {
    public final ListenerHolder listenerHolder;

    public RegisterCallbackOp(ListenerHolder listenerHolder) {
        this.listenerHolder = listenerHolder;
    }

    public final void accept(Object obj, Object obj2) {
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) obj2;
        LocationServiceClient locationApiClient = (LocationServiceClient) obj;
        ApiCall.Feature feature = ApiFeatures.FEATURE;
        ListenerHolder.ListenerKey listenerKey = this.listenerHolder.getListenerKey();
        // With a null key nothing is registered, and the completion source is left untouched.
        if (listenerKey != null) {
            locationApiClient.registerListener(listenerKey, taskCompletionSource);
        }
    }
}
