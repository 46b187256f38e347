package org.bravinor.common.task;

import org.bravinor.common.Callback;

/**
 * Work that the TaskController runs: doBackground off the main thread, the callbacks on it.
 */
public abstract class AbsTask<ResultType> implements Callback.Cancelable {

    private volatile boolean cancelled = false;

    protected abstract ResultType doBackground() throws Throwable;

    protected void onSuccess(ResultType result) {
    }

    protected void onError(Throwable ex) {
    }

    protected void onCancelled() {
    }

    protected void onFinished() {
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }
}
