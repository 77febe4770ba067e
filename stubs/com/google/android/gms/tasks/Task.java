package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Stand-in for Play services' Task: the result or failure of a piece of work, run when the task is
 * made. Listeners are called on the main thread, as in Play services.
 */
public class Task<TResult> {

    private TResult mResult;
    private Exception mException;

    public Task(Callable<TResult> work) {
        try {
            mResult = work.call();
        } catch (Exception e) {
            mException = e;
        }
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public TResult getResult() {
        return mResult;
    }

    public Exception getException() {
        return mException;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
