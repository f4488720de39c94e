/*
 * Base for activity-recognition calls run through a GoogleApiClient; each subclass supplies
 * doExecute, and a failed call reports its bare Status as the Result.
 */
package app.location.internal;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.location.ActivityRecognition;

public abstract class ActivityRecognitionOperation extends BaseImplementation.ApiMethodImpl<Result, Api.AnyClient> {
   public ActivityRecognitionOperation(GoogleApiClient client) {
      // Binds the call to ActivityRecognition.API, so the client routes it to that API's
      // connection.
      super(ActivityRecognition.API, client);
   }

   @Override
   public final Result createFailedResult(Status status) {
      // Status implements Result, so the failure status is returned with no wrapper.
      return status;
   }
}
