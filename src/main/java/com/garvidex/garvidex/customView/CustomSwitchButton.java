/*
 * Compound settings row made of a title, summary, info text, optional "new" icon and a
 * SwitchCompat, inflated from one layout and driven by XML attributes. Attributes read in the
 * constructor set the texts, initial checked state and the flags for switch visibility, new icon,
 * beta label and locking in the free version. A locked row is forced unchecked, its title is
 * reformatted, and both the row click and a switch change show the premium info dialog instead of
 * acting. Otherwise a row click goes to a registered ClickListener or toggles the switch, and
 * every switch change updates the title and summary enabled state before reaching the
 * CheckedChangeListener. The checked state survives recreation through CheckedSavedState, not
 * through the child views.
 */
package com.garvidex.garvidex.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.NotificationHelper;

public class CustomSwitchButton extends RelativeLayout implements Checkable {

    /**
     * Callback for row clicks and switch clicks; each receives this compound view rather than the
     * inner view that was touched.
     */
    public interface ClickListener {
        void onClick(CustomSwitchButton view);
    }

    public interface CheckedChangeListener {
        void onCheckedChanged(CustomSwitchButton view, boolean isChecked);
    }

    private RelativeLayout mainLayout;
    private SwitchCompat switchView;
    private TextView titleView;
    private TextView summaryView;
    private TextView infoView;
    private ImageView newIconView;
    private boolean betaMode;
    /**
     * Read once from attributes; isLocked combines it with the current free-version check each
     * time it is called.
     */
    private final boolean lockedInFree;
    private boolean showSwitch;
    private boolean showNewIcon;
    private ClickListener mainLayoutClickListener;
    private ClickListener switchClickListener;
    private CheckedChangeListener checkedChangeListener;

    public CustomSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Views must be inflated before the attributes are applied to them, and applyInitialState must
     * run after the attribute flags are read because it depends on them.
     */
    public CustomSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSwitchButton, defStyle, 0);
        try {
            summaryView.setText(a.getText(R.styleable.CustomSwitchButton_csb_summary));
            titleView.setText(a.getText(R.styleable.CustomSwitchButton_csb_title));

            switchView.setChecked(a.getBoolean(R.styleable.CustomSwitchButton_csb_checked, false));

            showSwitch = a.getBoolean(R.styleable.CustomSwitchButton_csb_showSwitch, true);
            showNewIcon = a.getBoolean(R.styleable.CustomSwitchButton_csb_showNewIcon, false);
            lockedInFree = a.getBoolean(R.styleable.CustomSwitchButton_csb_lockedInFree, false);
            betaMode = a.getBoolean(R.styleable.CustomSwitchButton_csb_beta, false);
        } finally {
            // The TypedArray is recycled in finally so it is released even if reading an attribute
            // throws.
            a.recycle();
        }
        applyInitialState();
    }

    /**
     * Listeners are attached last, so the attribute-driven checked state and the forced uncheck
     * for a locked row fire no callbacks and no premium dialog.
     */
    private void applyInitialState() {
        setTitle(getTitle());
        if (!showSwitch)
            switchView.setVisibility(GONE);
        if(showNewIcon)
            newIconView.setVisibility(VISIBLE);
        // A locked row starts unchecked with title and summary disabled, whatever the csb_checked
        // attribute said.
        if (isLocked()) {
            setChecked(false);
            setViewEnabledStatus(false);
        }
        switchView.setOnClickListener(this::onSwitchClick);

        switchView.setOnCheckedChangeListener(this::onSwitchCheckedChanged);
    }

    /**
     * Child state saving is turned off so the checked state comes only from this view's own
     * CheckedSavedState; instances inflated from the same layout share child ids.
     */
    private void initViews() {
        inflate(getContext(), R.layout.custom_switch_button_layout, this);
        summaryView = findViewById(R.id.custom_summary);
        titleView = findViewById(R.id.custom_title);
        infoView = findViewById(R.id.custom_info);
        switchView = findViewById(R.id.switch_button);
        mainLayout = findViewById(R.id.main_layout);
        newIconView = findViewById(R.id.icon_new);
        switchView.setSaveEnabled(false);
        summaryView.setSaveEnabled(false);
        titleView.setSaveEnabled(false);
        mainLayout.setOnClickListener(this::onMainLayoutClick);
    }

    private boolean isLocked() {
        // Only rows marked csb_lockedInFree can be locked, and only while AppUtils.isFreeVersion
        // reports the free version.
        if (lockedInFree) return AppUtils.isFreeVersion(getContext());
        return false;
    }

    private void onSwitchClick(View v) {
        if (switchClickListener != null) {
            switchClickListener.onClick(this);
        }
    }

    /**
     * In the locked case the switch is set back to false and the external listener is not told; in
     * the normal case title and summary follow the new state before the listener runs.
     */
    private void onSwitchCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isLocked()) {
            NotificationHelper.showPremiumInfoDialog(getContext(),
                    buttonView.getContext().getString(R.string.string_attenzione),
                    buttonView.getContext().getString(R.string.string_dialog_freeVersion_summary),
                    AppUtils.getDrawable(R.drawable.ic_attenzione,getContext())
            );
            buttonView.setChecked(false);
        } else {
            setViewEnabledStatus(isChecked);
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(this, isChecked);
            }
        }
    }

    private CharSequence getTitle() {
        return titleView.getText();
    }

    /**
     * Priority is lock check, then a registered row listener, then a default toggle; the default
     * toggle goes through setChecked, so the checked-change path and its listener still run.
     */
    private void onMainLayoutClick(View v) {
        if (isLocked()) {
            NotificationHelper.showPremiumInfoDialog(getContext(),
                    v.getContext().getString(R.string.string_attenzione),
                    v.getContext().getString(R.string.string_dialog_freeVersion_summary),
                    AppUtils.getDrawable(R.drawable.ic_attenzione,getContext())
            );
        } else if (mainLayoutClickListener != null) {
            mainLayoutClickListener.onClick(this);
        } else {
            if (showSwitch)
                setChecked(!switchView.isChecked());
        }
    }

    /**
     * Appends " (Beta)" and colors just the bracketed part: for "Sync" the text is "Sync (Beta)",
     * and the span covers indices 5 to 11, the whole "(Beta)".
     */
    private Spannable makeBetaTitle(CharSequence title) {
        String text = title + " (Beta)";
        Spannable betaTitle = new SpannableString(text);
        betaTitle.setSpan(new ForegroundColorSpan(AppUtils.getColor(R.color.colore_floating_Button, getContext())), text.lastIndexOf("("), text.lastIndexOf(")") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return betaTitle;

    }

    /**
     * Each step replaces the previous text, so in beta mode the plain title gets the beta suffix
     * and the locked formatting is dropped.
     */
    private void setTitle(CharSequence title) {
        titleView.setText(title);
        if (isLocked()) {
            titleView.setText(AppUtils.formatLockedTitle(getContext(), title));
        }
        if (betaMode) {
            titleView.setText(makeBetaTitle(title));
        }
    }

    /**
     * With a visible switch, title and summary look enabled only while checked; without a switch
     * they stay enabled whatever the state.
     */
    private void setViewEnabledStatus(boolean isChecked) {
        if (showSwitch) {
            titleView.setEnabled(isChecked);
            summaryView.setEnabled(isChecked);
        } else {
            titleView.setEnabled(true);
            summaryView.setEnabled(true);
        }
    }

    /**
     * Returns the same text as getSummaryText.
     */
    public CharSequence getSummary() {
        return summaryView.getText();
    }

    public CharSequence getSummaryText() {
        return summaryView.getText();
    }

    @Override
    public boolean isChecked() {
        return switchView.isChecked();
    }

    /**
     * The state must be a CheckedSavedState, as written by onSaveInstanceState; restoring goes
     * through setChecked, so listeners attached by then are notified.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        CheckedSavedState ss = (CheckedSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setChecked(ss.checked);
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        CheckedSavedState ss = new CheckedSavedState(superState);
        ss.checked = switchView.isChecked();
        return ss;
    }

    /**
     * A programmatic click runs the same row logic as a touch, including the lock check and
     * default toggle, before the base click handling.
     */
    @Override
    public boolean performClick() {
        mainLayout.performClick();
        return super.performClick();
    }

    /**
     * Changing the switch here also fires onSwitchCheckedChanged once listeners are attached, so
     * the external listener hears about programmatic changes too.
     */
    @Override
    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
        setViewEnabledStatus(checked);
    }

    public void setInfoText(CharSequence text) {
        infoView.setText(text);
    }

    public void setInfoVisibility(int visibility) {
        infoView.setVisibility(visibility);
    }

    public void setOnCustomCheckedChangeListener(CheckedChangeListener l) {
        checkedChangeListener = l;
    }

    public void setOnCustomMainLayoutClickListener(ClickListener l) {
        mainLayoutClickListener = l;
    }

    public void setOnCustomSwitchViewClickListener(ClickListener l) {
        switchClickListener = l;
    }

    public void setSummary(String summary) {
        summaryView.setText(summary);
    }

    public void setSummaryText(CharSequence text) {
        summaryView.setText(text);
    }

    /**
     * Toggling the inner switch goes through the same checked-change listener as a user change.
     */
    @Override
    public void toggle() {
        switchView.toggle();
    }

    /**
     * Stores the switch state as a single byte, 1 for checked and 0 for unchecked, after the base
     * state in the parcel.
     */
    private static class CheckedSavedState extends BaseSavedState {
        public static final Parcelable.Creator<CheckedSavedState> CREATOR = new Parcelable.Creator<CheckedSavedState>() {
            @Override
            public CheckedSavedState createFromParcel(Parcel in) {
                return new CheckedSavedState(in);
            }

            @Override
            public CheckedSavedState[] newArray(int size) {
                return new CheckedSavedState[size];
            }
        };
        boolean checked;

        CheckedSavedState(Parcelable superState) {
            super(superState);
        }

        private CheckedSavedState(Parcel in) {
            super(in);
            checked = (in.readByte() != 0);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeByte((byte) (checked ? 1 : 0));
        }
    }
}
