/*
 * Shared stateless Continuation whose then ignores the task and returns null, dropping the earlier
 * result.
 */
package app.location.internal;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.tasks.Continuation;

public final class NoOpTaskCompletion implements Continuation {
    public static final NoOpTaskCompletion INSTANCE = new NoOpTaskCompletion();

    public final Object then(Task task) {
        return null;
    }
}
