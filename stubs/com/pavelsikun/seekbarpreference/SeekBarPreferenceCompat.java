/*
 * Stand-in for MaterialSeekBarPreference (com.pavelsikun.seekbarpreference), which is not
 * published where this build takes its libraries from. A small replacement written from
 * fragment/SettingsFragment and the settings xml: an androidx Preference with a SeekBar that
 * stores an int between its min and max (attributes seekBarMinValue and seekBarMaxValue of
 * res/values/attrs_seekbar.xml, the default from android:defaultValue) and tells a listener of
 * each change the user makes.
 */
package com.pavelsikun.seekbarpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.garvidex.garvidex.free.R;

public class SeekBarPreferenceCompat extends Preference {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private final int min;
    private final int max;
    private int value;
    private OnValueChangedListener valueListener;

    public SeekBarPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreferenceCompat);
        min = a.getInt(R.styleable.SeekBarPreferenceCompat_seekBarMinValue, 0);
        max = Math.max(min, a.getInt(R.styleable.SeekBarPreferenceCompat_seekBarMaxValue, 100));
        a.recycle();
        value = min;
        setLayoutResource(R.layout.stub_seekbar_preference);
    }

    /**
     * The listener hears every value the user moves the bar to, after it is stored.
     */
    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.valueListener = listener;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        value = clamp(getPersistedInt(defaultValue instanceof Integer ? (Integer) defaultValue : min));
    }

    private int clamp(int v) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SeekBar bar = (SeekBar) holder.findViewById(R.id.stub_seekbar_bar);
        TextView valueText = (TextView) holder.findViewById(R.id.stub_seekbar_value);
        bar.setOnSeekBarChangeListener(null);
        bar.setMax(max - min);
        bar.setProgress(value - min);
        valueText.setText(String.valueOf(value));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                int newValue = min + progress;
                if (newValue == value) {
                    return;
                }
                // A change listener that refuses the value puts the bar back.
                if (!callChangeListener(newValue)) {
                    seekBar.setProgress(value - min);
                    return;
                }
                value = newValue;
                persistInt(value);
                valueText.setText(String.valueOf(value));
                if (valueListener != null) {
                    valueListener.onValueChanged(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
