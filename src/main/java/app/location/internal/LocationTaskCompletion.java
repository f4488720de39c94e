/*
 * Continuation that copies a finished task's outcome into another TaskCompletionSource. A
 * successful result is cast to Location and set; otherwise the task's exception is set. Both
 * branches return null.
 */
package app.location.internal;

import android.location.Location;

import com.google.android.gms.tasks.Task;

import java.util.Objects;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Continuation;

public final class LocationTaskCompletion implements Continuation {
    public final TaskCompletionSource completionSource;

    public LocationTaskCompletion(TaskCompletionSource taskCompletionSource) {
        this.completionSource = taskCompletionSource;
    }

    public final Object then(Task task) {
        Exception exception;
        if (task.isSuccessful()) {
            this.completionSource.setResult((Location)task.getResult());
            return null;
        } else {
            exception = task.getException();
            // A failed task is expected to carry an exception; if it does not, requireNonNull
            // throws NullPointerException before setException is reached.
            Objects.requireNonNull(exception);
            this.completionSource.setException(exception);
            return null;
        }
    }
}
