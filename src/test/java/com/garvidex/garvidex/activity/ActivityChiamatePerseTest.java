/*
 * Saves two missed calls, posts the missed-calls notification and opens the screen through that
 * notification's tap intent. It then checks the row order, the contact-name lookup, that the
 * notification is cancelled, and that clearing empties the list.
 */
package com.garvidex.garvidex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvidex.garvidex.broadCast.CallStateListener;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The user taps the missed-calls notification after two blocked calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityChiamatePerseTest {

    private final Application app = TestPhone.app();

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationOpensTheCallsNewestFirstByContactNameAndTheyCanBeCleared() throws Exception {
        // The contact is stored with spaces, while the first call uses the compact form, so Anna's
        // row appears only if numbers are matched across formatting.
        TestPhone.install().addContact("Anna", "+39 333 1111111");
        TestPhone.grantCallPermissions();
        CallStateListener.saveMissedCall(app, "+393331111111");
        // The pause keeps the two saves out of the same millisecond; the newest-first order
        // asserted below depends on that.
        Thread.sleep(2);
        CallStateListener.saveMissedCall(app, "+39 333 9999999");
        NotificationHelper.showMissedCallsNotification(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification's pending intent is unwrapped into the Intent it would send, so the
        // activity starts as a tap would start it.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(2426).contentIntent).getSavedIntent();
        ActivityChiamatePerse activity = Robolectric.buildActivity(ActivityChiamatePerse.class, tap).setup().get();
        TestPhone.settle();
        assertNull(shadowOf(notifications).getNotification(2426));
        ListView list = activity.findViewById(R.id.actChPerse_list);
        // ListView creates no child rows until it is laid out, so a 480 by 800 layout is forced
        // before getChildAt reads them.
        list.layout(0, 0, 480, 800);
        // Newest first: the second call, with no contact, is row 0, and Anna's earlier call is row
        // 1.
        assertEquals("+39 333 9999999", text(list.getChildAt(0), android.R.id.text1));
        assertEquals("Anna", text(list.getChildAt(1), android.R.id.text1));

        activity.findViewById(R.id.actChPerse_button_clear).performClick();
        // Clearing asks for confirmation, which is accepted here before the empty state is
        // checked.
        TestPhone.confirmDialog();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actChPerse_lbl_empty).getVisibility());
    }
}
