package org.bravinor;

import android.app.Application;

import org.bravinor.common.TaskController;
import org.bravinor.common.task.TaskControllerImpl;
import org.bravinor.db.DbManagerImpl;
import org.bravinor.http.HttpManagerImpl;

/**
 * Entry of the library: the application context, the HttpManager, the TaskController and the
 * databases.
 */
public final class x {

    private x() {
    }

    public static Application app() {
        return Ext.app;
    }

    public static HttpManager http() {
        return HttpManagerImpl.getInstance();
    }

    public static TaskController task() {
        return TaskControllerImpl.getInstance();
    }

    public static DbManager getDb(DbManager.DaoConfig daoConfig) {
        return DbManagerImpl.getInstance(daoConfig);
    }

    public static class Ext {
        private static Application app;

        private Ext() {
        }

        /**
         * Called once by the integrating app at its start.
         */
        public static void init(Application application) {
            app = application;
        }
    }
}
