/*
 * Exercises ServiceLocationHandler on two stored places with a 200 m radius each. fireAlarm sends
 * the scheduled PendingIntent whose action is category@id, then runs each ServiceLocationHandler
 * start it caused on one shared controller, creating that controller on first use. moveTo advances
 * the main looper five minutes and feeds a network fix. Tests then read the stored events, the
 * ringer mode, the events the service lists and the out-of-position notification kept for each
 * event. stopTracking stops and destroys the shared controller after any test that built one.
 */
package com.garvidex.garvidex.service;

import static com.garvidex.garvidex.JobSupport.idle;
import static com.garvidex.garvidex.JobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ListView;

import com.garvidex.garvidex.activity.ActivityGestLocation;
import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.CalendarEventLocation;
import com.garvidex.garvidex.calendar.LocationStore;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.TestPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Calendar;

/**
 * Location tracking of events with a place, on two places: Home and Office, 3 km apart.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceLocationHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Null until fireAlarm or a test builds it. stopTracking tears down only this one; tests that
     * build a local ServiceController destroy it themselves.
     */
    private ServiceController<ServiceLocationHandler> controller;
    /**
     * Row ids of the two places, used as the place id of profiles and in the long press that
     * deletes Home.
     */
    private long home;
    private long office;

    @Before
    public void twoPlaces() {
        // Privacy accepted, fine location granted and the network provider enabled, so the service
        // can request fixes.
        AppPreferences.setPrivacyAccepted(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home = place("Home", 45.4642, 9.1900);
        office = place("Office", 45.4780, 9.2270);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Notification listener access is granted for ServiceNotificationListener, as the user
        // would in the system settings.
        shadowOf(notifications()).setNotificationListenerAccessGranted(
                new android.content.ComponentName(app, ServiceNotificationListener.class), true);
    }

    @After
    public void stopTracking() {
        if (controller != null) {
            ServiceLocationHandler.stopLocationService(app);
            controller.destroy();
        }
    }

    @Test
    public void eventInsideStartsAndStopsOnLeavingWhileTheOneOutsideIsWarnedOnce() throws Exception {
        // Both profiles span from an hour before now to an hour after. Firing NEXT_ALARM for each
        // hands both to the one service.
        ProfileEvent atHome = profile("Home hours", home, -60, 60);
        ProfileEvent atOffice = profile("Office hours", office, -60, 60);
        fireAlarm(ProfileEvent.NEXT_ALARM, atHome.getId());
        fireAlarm(ProfileEvent.NEXT_ALARM, atOffice.getId());
        // Both events share the service's single foreground notification, id 2000.
        assertEquals(2000, shadowOf(controller.get()).getLastForegroundNotificationId());

        // About 50 m from Home, well inside its 200 m radius, and about 3 km from Office.
        moveTo(45.4645, 9.1905);
        assertTrue(stored(atHome).isRunning());
        assertFalse(stored(atOffice).isRunning());
        // Vibrate, because the profile helper switches vibration on.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
        // The running event gets no warning; the event outside its place does.
        assertNull(outOfPosition(atHome.getId()));
        assertNotNull(outOfPosition(atOffice.getId()));

        // About 3.5 km from Home: Home stops, the ringer goes back to normal, and Home is now
        // warned as well.
        moveTo(45.4500, 9.1500);
        assertFalse(stored(atHome).isRunning());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        assertNotNull(outOfPosition(atHome.getId()));

        // Once the warnings are cleared, a further fix outside both places posts neither again:
        // each event is warned once.
        notifications().cancelAll();
        moveTo(45.4400, 9.1400);
        assertNull(outOfPosition(atHome.getId()));
        assertNull(outOfPosition(atOffice.getId()));
    }

    @Test
    public void calendarEventWithAPlaceRunsOnlyInsideIt() throws Exception {
        CalendarEvent2 meeting = new CalendarEvent2();
        meeting.eventId = "AAMkAGI2-meeting";
        meeting.setTitle("Meeting");
        meeting.free = true;
        // Started 30 minutes ago and lasting 2 h (7,200,000 ms), so now falls inside it.
        meeting.rawDtStart = System.currentTimeMillis() - 30 * 60000;
        meeting.rawDtEnd = meeting.rawDtStart + 2 * 3600000;
        // The place is set on the event itself, at Office's coordinates with a 200 m radius, and
        // is not a stored place.
        meeting.place = new CalendarEventLocation();
        meeting.place.address = "Office";
        meeting.place.latitude = 45.4780;
        meeting.place.longitude = 9.2270;
        meeting.place.radius = 200;
        CalendarEvent2.insert(resolver, meeting);
        // Schedules the NEXT_ALARM that fireAlarm must find, or its assertTrue fails.
        meeting.computeNextRun(app);
        fireAlarm(CalendarEvent2.NEXT_ALARM, meeting.getId());

        // About 14 m from the event's place, so it runs. Home's coordinates, about 3.3 km away,
        // stop it and raise its warning.
        moveTo(45.4781, 9.2271);
        assertTrue(CalendarEvent2.findById(resolver, meeting.getId()).isRunning());
        moveTo(45.4642, 9.1900);
        assertFalse(CalendarEvent2.findById(resolver, meeting.getId()).isRunning());
        assertNotNull(outOfPosition(meeting.getId()));
    }

    @Test
    public void locationTurnedOffOpensTheSettingsResolutionOnTheMainScreen() throws Exception {
        // Location is off before the alarm fires, so the service asks ActivityMain to resolve it.
        // The action is connectionResult and idProfile is the event's id.
        shadowOf(locationManager).setLocationEnabled(false);
        ProfileEvent atHome = profile("Home hours", home, -60, 60);
        fireAlarm(ProfileEvent.NEXT_ALARM, atHome.getId());

        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        assertEquals("connectionResult", main.getAction());
        assertEquals(atHome.getId(), main.getLongExtra("idProfile", 0L));
        // The main screen built from that intent starts the IntentSender of the resolution held in
        // pendingResolution, and that resolution points at ACTION_LOCATION_SOURCE_SETTINGS.
        ActivityMain screen = Robolectric.buildActivity(ActivityMain.class, main).setup().get();
        ShadowActivity.IntentSenderRequest resolution = shadowOf(screen).getLastIntentSenderRequest();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(ServiceLocationHandler.pendingResolution.getResolution()).getSavedIntent().getAction());
        assertEquals(ServiceLocationHandler.pendingResolution.getResolution().getIntentSender(), resolution.intentSender);
    }

    @Test
    public void withNoEventListedTheResolutionCarriesIdMinusOneAsALong() {
        shadowOf(locationManager).setLocationEnabled(false);
        // Created with no event handed to it, so no event id is known.
        controller = Robolectric.buildService(ServiceLocationHandler.class).create();
        idle();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals("connectionResult", main.getAction());
        // The default passed is 0L and getLongExtra returns the default for an extra that isn't a
        // long, so this fails unless -1 is stored as a long.
        assertEquals(-1L, main.getLongExtra("idProfile", 0L));
    }

    @Test
    public void aServiceStoppedBeforeItsLastLocationArrivesRequestsNoUpdates() {
        ServiceController<ServiceLocationHandler> service = Robolectric.buildService(ServiceLocationHandler.class);
        // onCreate is called directly and the service is stopped and destroyed before the looper
        // runs anything further.
        service.get().onCreate();
        ServiceLocationHandler.stopLocationService(app);
        // the pending last-location answer comes once the service is gone
        service.destroy();
        // No location listener may stay registered after the destroy.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aStoppedServiceNoLongerRechecksTheLocationSettings() {
        shadowOf(locationManager).setLocationEnabled(false);
        ServiceController<ServiceLocationHandler> service = Robolectric.buildService(ServiceLocationHandler.class).create();
        idle();
        assertEquals("connectionResult", shadowOf(app).getNextStartedActivity().getAction());
        ServiceLocationHandler.stopLocationService(app);
        service.destroy();

        // Ten minutes of main-looper time pass after the destroy, and no further connectionResult
        // start may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deletingThePlaceOfAProfileWaitingToEnterItStopsTrackingIt() throws Exception {
        ProfileEvent atHome = profile("Home hours", home, -60, 60);
        fireAlarm(ProfileEvent.NEXT_ALARM, atHome.getId());
        // A fix outside Home: the profile waits to enter and stays listed.
        moveTo(45.4500, 9.1500);
        assertTrue(ServiceLocationHandler.isEventLocationListed(atHome));

        // the places list (Home, Office): a long press on Home, then OK
        ActivityGestLocation screen = Robolectric.buildActivity(ActivityGestLocation.class).setup().get();
        ListView list = screen.findViewById(R.id.list_Eccezioni);
        // waitFor polls the condition: first until the adapter shows both places, then until
        // Home's row is gone.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        // Long press on the first row, passing Home's id as the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, home);
        TestPhone.tapSnackbarAction(screen);
        assertTrue(waitFor(() -> LocationStore.findById(resolver, home) == null));

        // Once its place is deleted the profile leaves the list, and a fix back inside Home
        // neither starts it nor changes the ringer.
        assertFalse(ServiceLocationHandler.isEventLocationListed(atHome));
        moveTo(45.4645, 9.1905);
        assertFalse(stored(atHome).isRunning());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
    }

    @Test
    public void anEventGoneFromTheDatabaseDoesNotStopTheCheckOfTheOthers() throws Exception {
        ProfileEvent atHome = profile("Home hours", home, -60, 60);
        ProfileEvent atOffice = profile("Office hours", office, -60, 60);
        fireAlarm(ProfileEvent.NEXT_ALARM, atHome.getId());
        fireAlarm(ProfileEvent.NEXT_ALARM, atOffice.getId());
        // deleted while its place is tracked
        ProfileEvent.deleteProfile(resolver, atHome);

        // A fix near Office: Office must still start although Home's row is missing.
        moveTo(45.4781, 9.2271);
        assertTrue(stored(atOffice).isRunning());
    }

    @Test
    public void afterARestartStoppingAnUnlistedEventListsTheRunningOnesWithAPlaceAgain() throws Exception {
        // Runs now like the others, but has no place, so it must never be listed.
        ProfileEvent noPlace = profile("Reading", 0, -60, 60);
        ProfileEvent atHome = profile("Home hours", home, -60, 60);
        atHome.apply(app, false);
        // Office ended one minute before now, two hours after its start.
        ProfileEvent atOffice = profile("Office hours", office, -120, -1);
        atOffice.apply(app, false);
        // over a minute ago while still started: its stop alarm is due now
        atOffice.computeNextRun(app);
        // the process was restarted: the service runs with an empty list
        controller = Robolectric.buildService(ServiceLocationHandler.class).create();
        // The fresh service lists nothing, not even the running Home profile.
        idle();
        assertFalse(ServiceLocationHandler.isEventLocationListed(atHome));

        // Firing Office's stop alarm stops it and lists Home again, the running event with a
        // place, but not noPlace. A later fix outside Home then warns it.
        fireAlarm(ProfileEvent.STOP_ALARM, atOffice.getId());
        assertFalse(stored(atOffice).isRunning());
        assertTrue(ServiceLocationHandler.isEventLocationListed(atHome));
        assertFalse(ServiceLocationHandler.isEventLocationListed(noPlace));
        moveTo(45.4500, 9.1500);
        assertNotNull(outOfPosition(atHome.getId()));
    }

    private long place(String name, double latitude, double longitude) {
        LocationStore place = new LocationStore();
        place.name = name;
        place.latitude = latitude;
        place.longitude = longitude;
        // Every place gets a 200 m radius; the returned value is the new row id.
        place.radius = 200;
        return LocationStore.insert(resolver, place).id;
    }

    /**
     * An enabled, vibrating profile at a place (0: none) from and to the given minutes from now,
     * with its alarms set as enabling it sets them.
     */
    private ProfileEvent profile(String title, long placeId, int fromMinutes, int toMinutes) {
        ProfileEvent profile = new ProfileEvent(app);
        // Only hour and minute reach the profile, so the day is dropped: at 00:30 an offset of -60
        // gives a start clock of 23:30.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.MINUTE, fromMinutes);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.MINUTE, toMinutes);
        profile.setTitle(title);
        profile.getStartClock().set(from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE));
        profile.getEndClock().set(to.get(Calendar.HOUR_OF_DAY), to.get(Calendar.MINUTE));
        profile.setVibrateOn(true);
        profile.setEnabled(true);
        // Links the profile to the place row; the helper comment names 0 as no place.
        profile.setDbId(placeId);
        ProfileEvent.addProfile(resolver, profile);
        // Schedules the profile's alarms, which fireAlarm later finds by their action.
        profile.computeNextRun(app);
        return profile;
    }

    /** The event's alarm of this category goes off; the location service it starts is run. */
    private void fireAlarm(String category, long eventId) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // For event 7 the action is the category followed by "@7". Every alarm that matches is
            // sent, and the assertTrue below fails the test if none was scheduled.
            if (intent.getAction().equals(category + "@" + eventId)) {
                alarm.operation.send();
                fired = true;
            }
        }
        assertTrue(fired);
        // Lets the sent broadcasts run, so the services they start are queued.
        idle();
        Intent start;
        // Drains every queued start; starts of other services are read and dropped.
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            if (start.getComponent().getClassName().equals(ServiceLocationHandler.class.getName())) {
                // as the system does: onCreate, then onStartCommand before anything else runs
                if (controller == null) {
                    // Built from the first start only; later starts reuse the same instance, each
                    // with start id 1.
                    controller = Robolectric.buildService(ServiceLocationHandler.class, start);
                    controller.get().onCreate();
                }
                controller.get().onStartCommand(start, 0, 1);
            }
        }
        // Lets whatever the delivered starts posted to the main looper run before the caller
        // asserts.
        idle();
    }

    /** A fix from the network provider, later than the request's fastest interval. */
    private void moveTo(double latitude, double longitude) {
        // Five minutes pass first, so the fix isn't dropped as too soon after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Wall-clock and elapsed times are both set to now, so the fix reads as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    private ProfileEvent stored(ProfileEvent profile) {
        return ProfileEvent.findById(resolver, profile.getId());
    }

    private android.app.Notification outOfPosition(long eventId) {
        // The warning is posted under the event id, cast to int, plus 42189: event 3 is looked up
        // under 42192.
        return shadowOf(notifications()).getNotification((int) eventId + 42189);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

}
