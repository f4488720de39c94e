/*
 * A stateless remote call that asks a LocationServiceClient for the last location with a default
 * LastLocationRequest and completes the given TaskCompletionSource.
 */
package app.location.internal;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GetLastLocationOperation implements RemoteCall {
   /**
    * The class holds no state, so one instance serves every call.
    */
   public static final GetLastLocationOperation instance = new GetLastLocationOperation();

   @Override
   public final void accept(Object client, Object arg) {
      LocationServiceClient locationClient = (LocationServiceClient)client;
      TaskCompletionSource completionSource = (TaskCompletionSource)arg;
      // A new builder with nothing set gives the default request each time.
      locationClient.getLastLocation((new LastLocationRequest.Builder()).build(), completionSource);
   }
}
