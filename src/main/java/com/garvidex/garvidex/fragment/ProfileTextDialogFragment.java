/*
 * Edits one text field of a ProfileEvent in a dialog, chosen by EditMode: the profile name, its
 * SMS text, or a default value read from AppPreferences. newInstance puts the profile and mode in
 * the fragment arguments. onCreateDialog reads them back and prefills an edit field whose
 * background changes while it is empty. On OK, onSaveClicked casts the host activity to
 * ActivityMain and posts the new name or SMS text to it, so the dialog only works inside that
 * activity.
 */
package com.garvidex.garvidex.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.StringUtils;

public class ProfileTextDialogFragment extends DialogFragment {

    /**
     * In CALENDARIO mode the field is prefilled from AppPreferences.getDefaultValue, and OK posts
     * no update.
     */
    public enum EditMode {
        NOME_PROFILO, TESTO_SMS, CALENDARIO
    }

    /**
     * Kept in the arguments, so the dialog restored after the process is recreated has it too.
     */
    private EditMode editMode;
    private AppCompatEditText inputField;

    public static ProfileTextDialogFragment newInstance(ProfileEvent profilo, EditMode mode) {
        ProfileTextDialogFragment frag = new ProfileTextDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("profilo", profilo);
        args.putSerializable("editMode", mode);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Set input text background based on empty input.
     *
     * @param rejected Whether the input is empty.
     */
    private void setInputBackground(boolean rejected) {
        inputField.setBackgroundResource((rejected) ? 2131230811 : 2131230810);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The arguments always hold both keys when the fragment is built by newInstance.
        final ProfileEvent profilo = getArguments().getParcelable("profilo");
        editMode = (EditMode) getArguments().getSerializable("editMode");
        String content = "";

        if (editMode == EditMode.NOME_PROFILO) {
            content = profilo.getTitle();
        } else if (editMode == EditMode.TESTO_SMS) {
            content = profilo.getSmsText();
        } else {
            content = AppPreferences.getDefaultValue(getContext());
        }

        // Create input view
        inputField = new AppCompatEditText(getContext());
        inputField.setText(content);

        // Add text listener for input
        inputField.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checked again on every edit, so clearing the field switches to the empty
                // background immediately.
                setInputBackground(s == null || TextUtils.isEmpty(s));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        inputField.selectAll();
        // The text was set before the watcher was added, so the background for the prefilled value
        // has to be chosen here.
        setInputBackground(TextUtils.isEmpty(content));

        // Create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialog);
        builder.setView(inputField);
        builder.setPositiveButton(R.string.string_ok, (dialog, whichButton) -> onSaveClicked(profilo, dialog, whichButton));
        builder.setNegativeButton(R.string.string_btAnnulla, (dialog, whichButton) -> onCancelClicked(dialog, whichButton));

        if (editMode == EditMode.NOME_PROFILO) {
            builder.setMessage((StringUtils.toSpannable(getContext().getString(R.string.string_label))));
        } else {
            builder.setMessage((StringUtils.toSpannable(getContext().getString(R.string.string_inserisci_Sms))));
        }

        Dialog dialog = builder.create();
        // Opens the soft keyboard together with the dialog, ready for editing.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    private void onSaveClicked(ProfileEvent profilo, DialogInterface dialog, int whichButton) {
        String input = inputField.getText().toString();

        // A blank name, for example "   ", is posted as "". Any other input gets only its first
        // character uppercased and is not trimmed: "work" becomes "Work", while " work" stays "
        // work".
        if (editMode == EditMode.NOME_PROFILO) {
            if (input.trim().isEmpty()) {
                ((ActivityMain) getActivity()).postProfileUpdate(profilo, "");
            } else {
                try {
                    String firstLetter = input.substring(0, 1).toUpperCase();
                    String rest = input.substring(1);
                    String formattedInput = firstLetter + rest;
                    ((ActivityMain) getActivity()).postProfileUpdate(profilo, formattedInput);
                } catch (StringIndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }
            }
        } else if (editMode == EditMode.TESTO_SMS) {
            // Unlike the name, an empty SMS text is not posted; text with only spaces is posted as
            // typed.
            if (input.isEmpty()) return;
            ((ActivityMain) getActivity()).postProfileSmsText(profilo, input);
        }
    }

    private void onCancelClicked(DialogInterface dialog, int whichButton) {
        dismiss();
    }
}
