/*
 * Shared stateless Continuation that ignores the finished task and always returns null, so
 * chaining it discards the earlier result.
 */
package app.location.internal;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.tasks.Continuation;

public final class EmptyTaskCompletion implements Continuation {
    public static final EmptyTaskCompletion INSTANCE = new EmptyTaskCompletion();

    public final Object then(Task task) {
        return null;
    }
}
