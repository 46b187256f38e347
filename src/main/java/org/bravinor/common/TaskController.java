package org.bravinor.common;

import org.bravinor.common.task.AbsTask;

public interface TaskController {
    public <T> AbsTask<T> start(AbsTask<T> task);

    /**
     * Returns the task's result directly and propagates whatever the task throws.
     */
    public <T> T startSync(AbsTask<T> task) throws Throwable;

    public <T extends AbsTask<?>> Callback.Cancelable startTasks(Callback.GroupCallback<T> callback, T... tasks);

    public void post(Runnable runnable);

    public void postDelayed(Runnable runnable, long delayMillis);

    public void autoPost(Runnable runnable);

    public void run(Runnable runnable);

    public void removeCallbacks(Runnable runnable);
}
