/*
 * Stops activity updates tied to a PendingIntent by passing it to
 * LocationServiceClient.removeIntentUpdates and then marking the call successful.
 */
package app.location.internal;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class RemoveActivityUpdatesOperation extends ActivityRecognitionOperation {
   public final PendingIntent pendingIntent;

   public RemoveActivityUpdatesOperation(ActivityRecognitionApiImpl api, GoogleApiClient client, PendingIntent pendingIntent) {
      super(client);
      this.pendingIntent = pendingIntent;
   }

   @Override
   public final void doExecute(Api.AnyClient base) {
      ((LocationServiceClient)base).removeIntentUpdates(this.pendingIntent);
      // Success is set once removeIntentUpdates returns; that service call takes no status
      // callback, so no remote outcome is waited for.
      this.setResult(Status.RESULT_SUCCESS);
   }
}
