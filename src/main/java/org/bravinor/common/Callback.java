package org.bravinor.common;

import java.lang.reflect.Type;

/**
 * Callbacks of asynchronous work; they are called on the main thread.
 */
public interface Callback {

    public interface Cancelable {
        void cancel();

        boolean isCancelled();
    }

    public interface CommonCallback<ResultType> extends Callback {
        void onSuccess(ResultType result);

        void onError(Throwable ex);

        void onCancelled();

        /**
         * Called last, after onSuccess, onError or onCancelled.
         */
        void onFinished();
    }

    /**
     * A callback that names its result type itself.
     */
    public interface TypedCallback<ResultType> extends CommonCallback<ResultType> {
        Type getLoadType();
    }

    public interface GroupCallback<ItemType> extends Callback {
        void onSuccess(ItemType item);

        void onError(ItemType item, Throwable ex);

        void onCancelled(ItemType item);

        void onFinished(ItemType item);

        void onAllFinished();
    }
}
