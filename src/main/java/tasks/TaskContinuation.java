package tasks;

import com.google.android.gms.tasks.Continuation;

/**
 * A continuation of a served Task, as Task.continueWith takes it.
 */
public interface TaskContinuation extends Continuation {
}
