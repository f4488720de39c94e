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
      LocationServiceClient client = (LocationServiceClient)base;

      PendingIntent intent;
      long detectionInterval;
        intent = this.pendingIntent;
        // A null intent fails here, before anything is sent.
        Preconditions.checkNotNull(intent);
        detectionInterval = this.detectionIntervalMillis;
        boolean valid;
        // Zero is accepted and only negative intervals are rejected; for example, -1 fails the
        // check below.
        if (detectionInterval >= 0L) {
            valid = true;
        } else {
            valid = false;
        }
        Preconditions.checkArgument(valid, "detectionIntervalMillis must be >= 0");
        ((LocationService)client.getService()).requestActivityUpdates(detectionInterval, true, intent);
        // RESULT_SUCCESS is passed as soon as the request call returns, not when updates arrive.
        this.setResult(Status.RESULT_SUCCESS);
   }
}
