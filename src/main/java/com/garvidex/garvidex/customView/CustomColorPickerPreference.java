/*
 * Settings row that shows a color swatch and opens a color picker for the stored LED color. The
 * picker dialog is built once in the constructor and reports a choice back through
 * onColorSelected, which saves it via AppPreferences.setLedColor and repaints the swatch. The
 * swatch view is captured in onBindViewHolder and shared with setEnabled and the selection
 * callback; both skip repainting while it is still null. While the switch preference under key
 * "A1278" is unchecked or this row is disabled, the swatch is painted grey instead of the stored
 * color.
 */
package com.garvidex.garvidex.customView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import com.android.colorpicker.ColorPickerDialog;
import com.garvidex.garvidex.activity.ActivitySettings;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;

public class CustomColorPickerPreference extends Preference {

    /**
     * Palette offered in the picker dialog; the stored color is passed separately as the current
     * selection.
     */
    private static final int[] PRESET_COLORS = new int[]{
            Color.RED,
            Color.GREEN,
            Color.BLUE,
            Color.YELLOW,
            Color.WHITE,
            Color.MAGENTA
    };

    private ImageView previewView;
    private final Context ctx;
    private final ColorPickerDialog colorDialog;

    public CustomColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;

        // The stored color is read once here as the dialog's selected color, so the dialog object
        // and its initial selection are fixed for the life of this preference.
        colorDialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                PRESET_COLORS,
                AppPreferences.getLedColor(context),
                3,
                20, R.style.AlertDialog);
        colorDialog.setOnColorSelectedListener(
                color -> onColorSelected(context, color)
        );
    }

    /**
     * Always repaints from AppPreferences rather than from a parameter, so the swatch shows
     * whatever value is stored; the image drawable must be a GradientDrawable for the cast to
     * succeed.
     */
    private void updatePreview() {
        if (previewView != null)
            ((GradientDrawable) previewView.getDrawable()).setColor(AppPreferences.getLedColor(ctx));
    }

    /**
     * Saving before repainting matters because updatePreview reads the color back from
     * preferences; reversing the steps would show the old color.
     */
    private void onColorSelected(Context context, int color) {
        AppPreferences.setLedColor(color, context);
        updatePreview();
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        final TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
        final TextView summaryTextView = (TextView) holder.findViewById(R.id.summary);
        // Kept in a field for later refreshes from setEnabled and from color selection.
        previewView = (ImageView) holder.findViewById(R.id.color_picker_preference_image);

        // Title and summary are filled from string resources on every bind, replacing any text the
        // layout supplied.
        if (summaryTextView != null)
            summaryTextView.setText(ctx.getString(R.string.string_colore_led_summary));

        if (titleTextView != null)
            titleTextView.setText(ctx.getString(R.string.string_colore_led));

        //Se le LED non sono abilitate, imposta il colore del preview a grigio
        if (((SwitchPreferenceCompat) findPreferenceInHierarchy("A1278")).isChecked() && isEnabled()) {
            if (previewView != null) {
                updatePreview();
            }
        } else {
            ((GradientDrawable) previewView.getDrawable()).setColor(Color.GRAY);
        }
    }

    /**
     * The dialog is shown through the fragment manager of ActivitySettings.getInstance(), so that
     * activity instance must exist when the row is clicked.
     */
    @Override
    protected void onClick() {
        //Apre il color picker
        colorDialog.show(ActivitySettings.getInstance().getSupportFragmentManager(), "colorPickerDialog");
    }

    /**
     * Keeps the swatch in step with the enabled state; before the first bind previewView is null,
     * so only the base call happens.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (previewView != null) {
            if (enabled)
                updatePreview();
            else
                ((GradientDrawable) previewView.getDrawable()).setColor(Color.GRAY);
        }
    }
}
