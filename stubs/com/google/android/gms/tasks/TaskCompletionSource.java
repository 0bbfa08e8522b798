/* Stand-in for Google Play services tasks (com.google.android.gms.tasks.TaskCompletionSource): completes a Task. */
package com.google.android.gms.tasks;

/**
 * Lacks the real source's trySetResult and trySetException.
 */
public class TaskCompletionSource<TResult> {
    private final Task<TResult> mTask = new Task<>();

    public Task<TResult> getTask() {
        return mTask;
    }

    public void setResult(TResult result) {
        mTask.complete(result, null);
    }

    public void setException(Exception exception) {
        mTask.complete(null, exception);
    }
}
