package apihelpers;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Settles a completion source from the service's status: the result on success, otherwise an
 * ApiException carrying the status.
 */
public final class ResultHelper {
    private ResultHelper() {
    }

    public static void completeWithResult(Status status, Object result, TaskCompletionSource source) {
        TaskUtil.setResultOrApiException(status, result, source);
    }

    public static void completeWithStatus(Status status, TaskCompletionSource source) {
        TaskUtil.setResultOrApiException(status, source);
    }
}
