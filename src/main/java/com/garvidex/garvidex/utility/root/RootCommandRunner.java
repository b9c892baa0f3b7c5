/*
 * Runs a subclass-supplied list of shell commands through su on a background thread, then calls
 * back the subclass. A subclass supplies getCommands and onSuccess and starts a run with
 * executeAsync. executeAsRoot writes each command to the standard input of the su process, ends
 * with exit, waits for the process and logs the outcome through the stored context.
 */
package com.garvidex.garvidex.utility.root;

import android.content.Context;

import com.garvidex.garvidex.utility.AppLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public abstract class RootCommandRunner {

    private final Context context;

    protected RootCommandRunner(final Context context) {
        this.context = context;
    }

    /**
     * Returns without starting su or calling onSuccess when the list is null or empty. onSuccess
     * runs after the wait whatever exit code su returns, and is skipped only when an exception
     * reaches the outer catch blocks.
     */
    private void executeAsRoot() {
        try {
            final ArrayList<String> commands = getCommands();
            if(commands == null || commands.size() <= 0)
                return;

            final Process process = Runtime.getRuntime().exec("su");
            final DataOutputStream o = new DataOutputStream(process.getOutputStream());

            for (final String cmd : commands) {
                o.writeBytes(cmd + '\n');
                o.flush();
            }

            o.writeBytes("exit\n");
            o.flush();

            try {
                // Exit code 255 means the su request was refused
                if(255 != process.waitFor())
                    AppLogger.logInfo(context, "ExecuteAsRootBase", "Root access granted");
                else
                    AppLogger.logInfo(context, "ExecuteAsRootBase", "Root access denied");
            } catch (Exception e) {
                AppLogger.logInfo(context, "ExecuteAsRootBase", "Error executing root action " + e.getMessage());
            }
            // Closes the process's three streams, and ends it if the wait failed.
            process.destroy();
            onSuccess();
        } catch (IOException | SecurityException ex) {
            AppLogger.logInfo(context, "ExecuteAsRootBase", "Can't get root access " + ex.getMessage());
        } catch (Exception e) {
            AppLogger.logInfo(context, "ExecuteAsRootBase", "Error executing internal operation " + e.getMessage());
        }
    }

    /**
     * onSuccess and all logging therefore happen on this new thread, never on the caller's.
     */
    protected final void executeAsync() {
        new Thread(this::executeAsRoot).start();
    }

    protected abstract ArrayList<String> getCommands();

    protected abstract void onSuccess();
}
