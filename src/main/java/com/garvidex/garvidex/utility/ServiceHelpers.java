package com.garvidex.garvidex.utility;

import android.content.Context;

import com.garvidex.garvidex.utility.root.RootCommandRunner;

import java.util.ArrayList;

/**
 * Helpers that switch system services.
 */
public final class ServiceHelpers {

    private ServiceHelpers() {
    }

    /**
     * Switches mobile data on (start) or off (stop) with the "svc data" shell command, which needs
     * root; it runs on a background thread, and a refused root access is only logged.
     */
    public static class ServiceController extends RootCommandRunner {

        private final Context context;
        private String command;

        public ServiceController(Context context) {
            super(context);
            this.context = context;
        }

        public void start() {
            command = "svc data enable";
            executeAsync();
        }

        public void stop() {
            command = "svc data disable";
            executeAsync();
        }

        @Override
        protected ArrayList<String> getCommands() {
            ArrayList<String> commands = new ArrayList<>();
            commands.add(command);
            return commands;
        }

        @Override
        protected void onSuccess() {
            AppLogger.logInfo(context, "ServiceController", "Ran: " + command);
        }
    }
}
