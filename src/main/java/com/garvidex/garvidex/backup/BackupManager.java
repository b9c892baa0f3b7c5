package com.garvidex.garvidex.backup;

import android.content.Context;
import android.os.Looper;

import com.garvidex.garvidex.database.DatabaseHelper;
import com.garvidex.garvidex.utility.DatabaseBackupManager;
import com.garvidex.garvidex.utility.ThreadUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Backups made without a screen, such as the daily one of CheckTrialWorker. They are written
 * where DatabaseBackupManager writes and lists them, so they can be restored from the settings.
 */
public final class BackupManager {

    private BackupManager() {
    }

    /**
     * Copies the database and the settings into a backup named backupName. A null name is the
     * automatic daily backup, named after the day, e.g. "auto-2024-05-31"; a second one on the
     * same day is refused as an existing name. Before the app has stored anything there is no
     * database and nothing is copied (the daily work first runs at the first start). The copy
     * shows toasts, so from a thread without a looper it runs on the main thread, and this method
     * waits for it.
     */
    public static void performBackup(Context context, String backupName)
            throws InterruptedException, ExecutionException {
        final Context appContext = context.getApplicationContext();
        final String name = backupName != null ? backupName
                : "auto-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (!appContext.getDatabasePath(DatabaseHelper.DATABASE_NAME).exists()) {
            return;
        }

        if (Looper.myLooper() != null) {
            DatabaseBackupManager.backupDatabase(appContext, name);
            return;
        }
        FutureTask<Boolean> task = new FutureTask<>(() -> DatabaseBackupManager.backupDatabase(appContext, name));
        ThreadUtils.run(task);
        task.get();
    }
}
