package tasks;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * The completion source that the location operations settle: the served TaskCompletionSource.
 */
public class CompletionSource<T> extends TaskCompletionSource<T> {
}
