/*
 * Each request builds an operation bound to this implementation, runs it once against the
 * LocationServiceClient, and returns that same operation object as the PendingResult. A
 * DeadObjectException from the client is caught, so the caller receives the result object instead
 * of the exception.
 */
package app.location.internal;

import android.app.PendingIntent;
import android.os.DeadObjectException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognitionApi;

/**
 * The GoogleApiClient-style activity recognition calls, each run against the LocationServiceClient.
 */
public final class ActivityRecognitionApiImpl implements ActivityRecognitionApi {
    private final LocationServiceClient client;

    public ActivityRecognitionApiImpl(LocationServiceClient client) {
        this.client = client;
    }

    @Override
    public PendingResult<Status> requestActivityUpdates(GoogleApiClient apiClient, long detectionIntervalMillis, PendingIntent intent) {
        return run(new ActivityUpdatesOperation(this, apiClient, detectionIntervalMillis, intent));
    }

    @Override
    public PendingResult<Status> removeActivityUpdates(GoogleApiClient apiClient, PendingIntent intent) {
        return run(new RemoveActivityUpdatesOperation(this, apiClient, intent));
    }

    private PendingResult<Status> run(ActivityRecognitionOperation operation) {
        try {
            operation.run(this.client);
        } catch (DeadObjectException e) {
            // run has already set the failed result
        }
        // Returned whether or not run threw, so each call yields a result object.
        return (PendingResult) operation;
    }
}
