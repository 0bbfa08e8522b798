/*
 * Stand-in for Google Play services tasks (com.google.android.gms.tasks.Task): the result of an
 * asynchronous call of a Play services or Firebase stand-in. A TaskCompletionSource completes it;
 * listeners added before completion run when it completes, those added after run at once.
 */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real abstract Task, this one has no cancellation, continuations or listener overloads
 * that take an executor or activity.
 */
public class Task<TResult> {
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;
    private final List<Runnable> mPending = new ArrayList<>();

    Task() {
    }

    synchronized void complete(TResult result, Exception exception) {
        if (mComplete)
            throw new IllegalStateException("Task is already complete");
        mComplete = true;
        mResult = result;
        mException = exception;
        // Pending listeners run on the thread that completes the task, and later ones run at once
        // on the caller's thread, not on the main thread as in the real Task.
        for (Runnable listener : mPending)
            listener.run();
        mPending.clear();
    }

    public synchronized boolean isComplete() {
        return mComplete;
    }

    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    public synchronized Exception getException() {
        return mException;
    }

    /** The result; throws when the task failed or has not completed. */
    public synchronized TResult getResult() {
        if (!mComplete)
            throw new IllegalStateException("Task is not yet complete");
        if (mException != null)
            throw new RuntimeExecutionException(mException);
        return mResult;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        return whenComplete(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return whenComplete(new Runnable() {
            @Override
            public void run() {
                if (mException == null)
                    listener.onSuccess(mResult);
            }
        });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return whenComplete(new Runnable() {
            @Override
            public void run() {
                if (mException != null)
                    listener.onFailure(mException);
            }
        });
    }

    private Task<TResult> whenComplete(Runnable listener) {
        synchronized (this) {
            if (!mComplete) {
                mPending.add(listener);
                return this;
            }
        }
        listener.run();
        return this;
    }
}
