package app.location.internal;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.a_2;
import com.google.android.gms.location.ActivityRecognition;

/**
 * Shared base bound to ActivityRecognition.API.
 */
public abstract class ActivityRecognitionOperation extends a_2 {
   public ActivityRecognitionOperation(GoogleApiClient client) {
      super(ActivityRecognition.API, client);
   }

   /**
    * result must be a Result, or the cast throws.
    */
   @Override
   public final void b(Object result) {
      super.j((Result)result);
   }

   /**
    * Status is itself a Result, so the given status is returned unchanged.
    */
   @Override
   public final Result f(Status status) {
      return status;
   }
}
