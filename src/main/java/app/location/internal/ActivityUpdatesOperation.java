/*
 * Requests activity updates sent to a PendingIntent. It stores the interval and intent, checks
 * both when executed, passes them to the location service and then reports success.
 */
package app.location.internal;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;

public final class ActivityUpdatesOperation extends ActivityRecognitionOperation {
   public final long detectionIntervalMillis;
   public final PendingIntent pendingIntent;

   public ActivityUpdatesOperation(ActivityRecognitionApiImpl api, GoogleApiClient client, long detectionIntervalMillis, PendingIntent pendingIntent) {
      super(client);
      this.detectionIntervalMillis = detectionIntervalMillis;
      this.pendingIntent = pendingIntent;
   }

   @Override
   public final void doExecute(Api.AnyClient base) {
      // The client connected for ActivityRecognition.API is cast to LocationServiceClient; any
      // other type throws ClassCastException.
      LocationServiceClient client = (LocationServiceClient)base;

        Preconditions.checkNotNull(this.pendingIntent);
        // Zero passes; a negative interval such as -1 throws IllegalArgumentException before any
        // remote call is made.
        Preconditions.checkArgument(this.detectionIntervalMillis >= 0L, "detectionIntervalMillis must be >= 0");
        client.getService().requestActivityUpdates(this.detectionIntervalMillis, true, this.pendingIntent);
        // Success is set only after the service call returns without throwing.
        this.setResult(Status.RESULT_SUCCESS);
   }
}
