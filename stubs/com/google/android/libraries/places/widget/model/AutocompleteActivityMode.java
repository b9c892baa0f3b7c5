/*
 * Stand-in for the Places SDK (com.google.android.libraries.places), whose server can't be had
 * here. How the autocomplete screen shows: OVERLAY is a dialog over the caller.
 */
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    OVERLAY
}
