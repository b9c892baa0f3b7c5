package com.garvidex.garvidex.utility;

import android.text.SpannableString;
import android.text.Spanned;

import androidx.core.text.HtmlCompat;

/**
 * Turns text, which may hold HTML markup, into styled text for dialogs and notifications.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Text that already carries styling (a resource read with getText) keeps it; any other text
     * is read as HTML, its line breaks kept.
     */
    public static SpannableString toSpannable(CharSequence text) {
        if (text instanceof Spanned) {
            return new SpannableString(text);
        }
        return new SpannableString(HtmlCompat.fromHtml(text.toString().replace("\n", "<br>"),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
    }
}
