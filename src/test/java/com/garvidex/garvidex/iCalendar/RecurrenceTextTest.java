/*
 * Checks the English text built for a monthly recurrence rule in two ways. The first test stores a
 * profile with a BYDAY rule, starts the main activity and reads the rule text from the list it
 * shows. The second calls RecurrenceText.describeRecurrence directly on rules parsed by
 * ICalParser, passing 0 as the start.
 */
package com.garvidex.garvidex.iCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.garvidex.garvidex.JobSupport;
import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.PhoneCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A recurrence rule in words.
 */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceTextTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theProfileListDescribesAMonthlyRule() throws Exception {
        AppPreferences.setPrivacyAccepted(app, true);
        ProfileEvent choir = new ProfileEvent(app);
        choir.setTitle("Choir");
        choir.setRrule("FREQ=MONTHLY;BYDAY=3WE");
        // the third Wednesday of January 2030
        choir.setStartMillis(new GregorianCalendar(2030, Calendar.JANUARY, 16).getTimeInMillis());
        // The profile is stored through the content resolver before the activity is built, so it
        // is already in the data the list reads when it starts.
        ProfileEvent.addProfile(app.getContentResolver(), choir);

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View page = main.findViewById(android.R.id.content);
        // The view is looked up by prefix because the full text also carries the BYDAY part and
        // the start date. waitFor polls until such a view exists.
        JobSupport.waitFor(() -> PhoneCalendar.findText(page, "Every 1 month") != null);

        TextView rule = PhoneCalendar.findText(page, "Every 1 month");
        assertNotNull(rule);
        // The text holds the interval, then the BYDAY=3WE part in words, then the start date in
        // month/day/year form: 16 January 2030 gives 1/16/2030.
        assertEquals("Every 1 month (on every third Wednesday), from 1/16/2030", rule.getText().toString());
    }

    @Test
    public void aMonthlyRuleWithoutStartDateIsDescribedWithoutIt() {
        ICalParser rule = new ICalParser();
        rule.parse("FREQ=MONTHLY;INTERVAL=2;BYMONTHDAY=15");
        // With 0 as the start there is no "from" part. INTERVAL=2 gives the plural "months", and
        // BYMONTHDAY=15 adds no words in parentheses here.
        assertEquals("Every 2 months", RecurrenceText.describeRecurrence(app, app.getResources(), rule, true, 0));
        // The same parser is reused, and the rule has no INTERVAL. The result reads "Every 1
        // month", so the 2 from the previous rule is not carried over. COUNT=3 adds ", 3 times".
        rule.parse("FREQ=MONTHLY;BYDAY=2TU;COUNT=3");
        assertEquals("Every 1 month, 3 times",
                RecurrenceText.describeRecurrence(app, app.getResources(), rule, true, 0));
    }
}
