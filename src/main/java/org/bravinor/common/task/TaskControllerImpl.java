package org.bravinor.common.task;

import android.os.Handler;
import android.os.Looper;

import org.bravinor.common.Callback;
import org.bravinor.common.TaskController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs background work on a thread pool and callbacks on the main looper.
 */
public final class TaskControllerImpl implements TaskController {

    private static final TaskControllerImpl INSTANCE = new TaskControllerImpl();

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private Handler handler;

    private TaskControllerImpl() {
    }

    public static TaskController getInstance() {
        return INSTANCE;
    }

    @Override
    public <T> AbsTask<T> start(AbsTask<T> task) {
        execute(task, null, null);
        return task;
    }

    @Override
    public <T> T startSync(AbsTask<T> task) throws Throwable {
        try {
            T result = task.doBackground();
            task.onSuccess(result);
            return result;
        } catch (Throwable ex) {
            task.onError(ex);
            throw ex;
        } finally {
            task.onFinished();
        }
    }

    @Override
    public <T extends AbsTask<?>> Callback.Cancelable startTasks(Callback.GroupCallback<T> callback, final T... tasks) {
        AtomicInteger remaining = new AtomicInteger(tasks.length);
        for (T task : tasks) {
            execute(task, callback, remaining);
        }
        return new Callback.Cancelable() {
            @Override
            public void cancel() {
                for (T task : tasks) {
                    task.cancel();
                }
            }

            @Override
            public boolean isCancelled() {
                for (T task : tasks) {
                    if (!task.isCancelled()) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    @Override
    public void post(Runnable runnable) {
        handler().post(runnable);
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMillis) {
        handler().postDelayed(runnable, delayMillis);
    }

    @Override
    public void autoPost(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    @Override
    public void run(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    @Override
    public void removeCallbacks(Runnable runnable) {
        handler().removeCallbacks(runnable);
    }

    private synchronized Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Runs the task's background work, then reports it to the task and to the group, if any, on
     * the main thread; the group hears onAllFinished after its last task.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void execute(final AbsTask task, final Callback.GroupCallback group, final AtomicInteger remaining) {
        run(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                Throwable error = null;
                try {
                    if (!task.isCancelled()) {
                        result = task.doBackground();
                    }
                } catch (Throwable ex) {
                    error = ex;
                }
                final Object taskResult = result;
                final Throwable taskError = error;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (task.isCancelled()) {
                            task.onCancelled();
                            if (group != null) {
                                group.onCancelled(task);
                            }
                        } else if (taskError != null) {
                            task.onError(taskError);
                            if (group != null) {
                                group.onError(task, taskError);
                            }
                        } else {
                            task.onSuccess(taskResult);
                            if (group != null) {
                                group.onSuccess(task);
                            }
                        }
                        task.onFinished();
                        if (group != null) {
                            group.onFinished(task);
                            if (remaining.decrementAndGet() == 0) {
                                group.onAllFinished();
                            }
                        }
                    }
                });
            }
        });
    }
}
