package com.garvidex.garvidex.utility;

import static com.garvidex.garvidex.JobSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.garvidex.garvidex.broadCast.BroadcastAlarmsHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void cancelQuickStartNotificationRemovesTheQuickStartNotification() {
        grantDndAccess();
        // a quick start extended while it runs posts its notification itself
        for (int minutes : new int[]{15, 5}) {
            app().sendBroadcast(new Intent(app(), BroadcastAlarmsHandler.class)
                    .addCategory("CATEGORY_START_AVVIO_RAPIDO").putExtra("durata", minutes));
            idle();
        }
        assertNotNull(notification(18189));

        NotificationHelper.cancelQuickStartNotification(app());

        assertNull(notification(18189));
    }
}
