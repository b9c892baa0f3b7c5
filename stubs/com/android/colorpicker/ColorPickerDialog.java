/*
 * Stand-in for AOSP's colorpicker (com.android.colorpicker), which is not published as a
 * library. A small replacement written from customView/CustomColorPickerPreference: a dialog with
 * a grid of colour swatches, the selected one ringed, that reports the picked colour to its
 * listener and closes.
 */
package com.android.colorpicker;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ColorPickerDialog extends DialogFragment {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private static final String KEY_TITLE = "title";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";
    private static final String KEY_THEME = "theme";

    private OnColorSelectedListener listener;

    public ColorPickerDialog() {
    }

    /**
     * @param titleResId    string resource of the dialog's title
     * @param colors        the swatches, in order
     * @param selectedColor the colour shown as selected
     * @param columns       swatches per row
     * @param size          swatch diameter in dp
     * @param themeResId    theme of the dialog
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor,
                                                int columns, int size, int themeResId) {
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        args.putInt(KEY_THEME, themeResId);
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        float density = getResources().getDisplayMetrics().density;
        int diameter = Math.round(args.getInt(KEY_SIZE) * density);
        int margin = diameter / 2;
        int selected = args.getInt(KEY_SELECTED);

        GridLayout grid = new GridLayout(requireContext());
        grid.setColumnCount(args.getInt(KEY_COLUMNS));
        for (int color : args.getIntArray(KEY_COLORS)) {
            View swatch = new View(requireContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(color);
            // The selected swatch is ringed; the others get a thin edge so light colours show.
            shape.setStroke(Math.round((color == selected ? 3 : 1) * density),
                    color == selected ? Color.DKGRAY : Color.LTGRAY);
            swatch.setBackground(shape);
            swatch.setSelected(color == selected);
            swatch.setContentDescription(String.format("#%06X", 0xFFFFFF & color));
            swatch.setOnClickListener(v -> pick(color));

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = diameter;
            params.height = diameter;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }

        FrameLayout content = new FrameLayout(requireContext());
        content.addView(grid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        return new AlertDialog.Builder(requireContext(), args.getInt(KEY_THEME))
                .setTitle(args.getInt(KEY_TITLE))
                .setView(content)
                .create();
    }

    /**
     * The picked colour becomes the selected one for the next showing, goes to the listener, and
     * the dialog closes.
     */
    private void pick(int color) {
        requireArguments().putInt(KEY_SELECTED, color);
        if (listener != null) {
            listener.onColorSelected(color);
        }
        dismiss();
    }
}
