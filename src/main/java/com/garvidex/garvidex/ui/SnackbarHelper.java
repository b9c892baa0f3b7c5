package com.garvidex.garvidex.ui;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/**
 * Shows a message at the bottom of the screen, with an optional action.
 */
public class SnackbarHelper {

    private final Snackbar snackbar;

    private SnackbarHelper(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    /**
     * Shows text on the screen that holds view. A null durationMs keeps the snackbar until it is
     * dismissed or its action is tapped. With anchors, the snackbar shows above the first of them
     * that is visible.
     */
    public static SnackbarHelper show(View view, String text, SnackbarAction action, Integer durationMs,
                                      List<AnchorView> anchors) {
        Snackbar snackbar = Snackbar.make(view, text,
                durationMs == null ? Snackbar.LENGTH_INDEFINITE : durationMs);
        if (action != null) {
            snackbar.setAction(action.label, v -> action.action.run());
        }
        if (anchors != null) {
            for (AnchorView anchor : anchors) {
                if (anchor.getView() != null && anchor.getView().getVisibility() == View.VISIBLE) {
                    snackbar.setAnchorView(anchor.getView());
                    break;
                }
            }
        }
        snackbar.show();
        return new SnackbarHelper(snackbar);
    }

    /**
     * Whether the snackbar is on screen or waiting for its turn.
     */
    public boolean isShown() {
        return snackbar.isShownOrQueued();
    }

    /**
     * The snackbar's button: its label and what a tap runs.
     */
    public static class SnackbarAction {

        private final Runnable action;
        private final String label;

        private SnackbarAction(Runnable action, String label) {
            this.action = action;
            this.label = label;
        }

        public static SnackbarAction create(Runnable action, String label) {
            return new SnackbarAction(action, label);
        }
    }
}
