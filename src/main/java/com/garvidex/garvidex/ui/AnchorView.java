package com.garvidex.garvidex.ui;

import android.view.View;

/**
 * A view that a snackbar must not cover: the snackbar is shown above it.
 */
public class AnchorView {

    private final View view;

    public AnchorView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
