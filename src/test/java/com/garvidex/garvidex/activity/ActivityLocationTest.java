/*
 * Tests the place editor with fine location granted, geocoding tasks run inline, and Geocoder
 * shadowed to answer from two fixed Milano addresses. The tests cover a Places search, and the
 * checks before saving: a point with an address and an unused name. They also cover editing a
 * place that a running profile tracks, recreation, and leaving while a point is being looked up.
 * newPlace and edit open the editor through ActivityLocation's static opened-from-list flag. The
 * private marker and circle are read by reflection, and place inserts stored places with radius
 * 200.
 */
package com.garvidex.garvidex.activity;

import static com.garvidex.garvidex.JobSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garvidex.garvidex.JobSupport;
import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.calendar.LocationStore;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.service.ServiceLocationHandler;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The map editor, with the Maps and Places stand-ins and a geocoder that knows two addresses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivityLocationTest.ShadowKnownAddresses.class)
public class ActivityLocationTest {

    private static final LatLng VIA_DANTE = new LatLng(45.4668, 9.1859);
    private static final LatLng CORSO_COMO = new LatLng(45.4818, 9.1880);
    /**
     * Far more than 100 m from both known addresses, so the shadow geocoder finds no address for
     * this point.
     */
    private static final LatLng OPEN_SEA = new LatLng(43.0, 7.0);

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Set only by trackedProfile; stopTracking uses it to stop and destroy the service after tests
     * that started one.
     */
    private ServiceController<ServiceLocationHandler> tracking;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the geocoding task runs at once; its result is posted to the main thread as usual
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The address list is static and read by the shadow, so it is cleared and refilled before
        // every test.
        ShadowKnownAddresses.known.clear();
        ShadowKnownAddresses.known.add(address(VIA_DANTE, "Via Dante", "2"));
        ShadowKnownAddresses.known.add(address(CORSO_COMO, "Corso Como", "10"));
    }

    @After
    public void stopTracking() {
        if (tracking != null) {
            ServiceLocationHandler.stopLocationService(app);
            tracking.destroy();
        }
    }

    @Test
    public void searchedPointIsNamedCircledAndSavedAsNewUnderItsAddress() {
        ActivityLocation screen = newPlace().get();

        shadowOf(screen).clickMenuItem(R.id.find);
        // The find item starts the autocomplete screen for a result; the test builds that screen
        // itself and hands its result code and intent back through receiveResult.
        Intent search = shadowOf(screen).getNextStartedActivityForResult().intent;
        AutocompleteActivity places = Robolectric.buildActivity(AutocompleteActivity.class, search).setup().get();
        ((EditText) places.findViewById(R.id.stub_places_query)).setText("Via Dante");
        places.findViewById(R.id.stub_places_search).performClick();
        idle();
        ListView results = places.findViewById(R.id.stub_places_results);
        results.performItemClick(null, 0, 0);
        shadowOf(screen).receiveResult(search, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        idle();

        assertEquals(VIA_DANTE, marker(screen).getPosition());
        // The toast joins street and number, then postal code, locality, admin area and country
        // from the separate fields, not from the stored address line.
        assertEquals("Via Dante 2, 20121 Milano Lombardia Italia", ShadowToast.getTextOfLatestToast());
        // A new circle starts at radius 100; spinner position 3 changes it to 500.
        assertEquals(100, circle(screen).getRadius(), 0);
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(3);
        idle();
        assertEquals(500, circle(screen).getRadius(), 0);

        shadowOf(screen).clickMenuItem(R.id.save);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText title = ((EditText) JobSupport.find(name.getWindow().getDecorView(), v -> v instanceof EditText));
        assertEquals("Via Dante 2", title.getText().toString());
        // The name prompt is prefilled with street and number; clearing it and confirming still
        // saves under Via Dante 2, as the lookup below shows.
        title.setText("");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        LocationStore saved = LocationStore.findByName(resolver, "Via Dante 2");
        assertEquals(VIA_DANTE, new LatLng(saved.latitude, saved.longitude));
        assertEquals(500, saved.radius, 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void savingNeedsAPointWithAnAddressAndAFreeName() {
        place("Home", CORSO_COMO);
        ActivityLocation screen = newPlace().get();
        // OPEN_SEA has no address, so the long click shows error 505 and places no marker; saving
        // without a point then shows the no-place error.
        screen.onMapLongClick(OPEN_SEA);
        idle();
        assertEquals(app.getString(R.string.string_msg_err_505), ShadowToast.getTextOfLatestToast());
        assertNull(marker(screen));
        shadowOf(screen).clickMenuItem(R.id.save);
        assertEquals(app.getString(R.string.string_errore_nessun_luogo), ShadowToast.getTextOfLatestToast());

        screen.onMapLongClick(VIA_DANTE);
        idle();
        shadowOf(screen).clickMenuItem(R.id.save);
        // Home is already used by the CORSO_COMO place, so an exists dialog appears, the editor
        // stays open and the stored Home keeps its old latitude.
        nameAndConfirm("Home");
        AlertDialog exists = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.string_err_posiz_esist),
                ((TextView) exists.findViewById(android.R.id.message)).getText().toString());
        assertFalse(screen.isFinishing());
        assertEquals(CORSO_COMO.latitude, LocationStore.findByName(resolver, "Home").latitude, 0);

        // After the exists dialog's positive button, the latest dialog is a name prompt again; Gym
        // is free, so the place saves and the count reaches two.
        exists.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        nameAndConfirm("Gym");
        assertEquals(VIA_DANTE.latitude, LocationStore.findByName(resolver, "Gym").latitude, 0);
        assertEquals(2, LocationStore.count(resolver));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void editingMovesThePlaceToItsMarkerAndRestartsTheTrackingThere() {
        long home = place("Home", CORSO_COMO);
        ProfileEvent profile = trackedProfile(home);
        assertTrue(ServiceLocationHandler.isEventLocationListed(profile));

        ActivityLocation screen = edit(home).get();
        assertEquals(CORSO_COMO, marker(screen).getPosition());
        screen.onMapLongClick(VIA_DANTE);
        idle();
        // The second long click is on a point with no address, so the marker stays at VIA_DANTE.
        screen.onMapLongClick(OPEN_SEA);
        idle();
        assertEquals(VIA_DANTE, marker(screen).getPosition());
        // Saving an edited place opens no name dialog; the stored row is updated by id, and the
        // tracking for the profile using it is restarted.
        shadowOf(screen).clickMenuItem(R.id.save);

        LocationStore saved = LocationStore.findById(resolver, home);
        assertEquals(VIA_DANTE, new LatLng(saved.latitude, saved.longitude));
        assertTrue(screen.isFinishing());
        Intent restart = lastStartedTracking();
        // The action joins the start category, the trigger type and the profile id with @, and
        // LtdLngKey carries the moved point.
        assertEquals("CATEGORY_START_SERVICE@INTERNAL_PROFILE_SCHEDULER@" + profile.getId(), restart.getAction());
        assertEquals(VIA_DANTE, restart.getParcelableExtra("LtdLngKey"));
    }

    @Test
    public void aRotationAddsNoMarkerAndKeepsThePlaceBeingEdited() {
        ActivityController<ActivityLocation> fresh = newPlace();
        // Recreating a new place's editor must not add a marker, so saving is still refused.
        fresh.recreate();
        idle();
        assertNull(marker(fresh.get()));
        shadowOf(fresh.get()).clickMenuItem(R.id.save);
        assertEquals(app.getString(R.string.string_errore_nessun_luogo), ShadowToast.getTextOfLatestToast());

        long home = place("Home", CORSO_COMO);
        ActivityController<ActivityLocation> editor = edit(home);
        editor.get().onMapLongClick(VIA_DANTE);
        idle();
        // A moved marker survives recreation, and saving then writes that point to the stored
        // place.
        editor.recreate();
        idle();
        assertEquals(VIA_DANTE, marker(editor.get()).getPosition());
        shadowOf(editor.get()).clickMenuItem(R.id.save);
        assertEquals(VIA_DANTE.latitude, LocationStore.findById(resolver, home).latitude, 0);
    }

    @Test
    public void aScreenLeftWhileItsPointIsLookedUpShowsNoAddress() {
        ActivityLocation screen = newPlace().get();
        int toasts = ShadowToast.shownToastCount();
        // The back press comes before the lookup's result is drained, so after idle no marker is
        // placed and the toast count is unchanged.
        screen.onMapLongClick(VIA_DANTE);
        screen.onBackPressed();
        idle();
        assertTrue(screen.isFinishing());
        assertNull(marker(screen));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** The editor opened on a new place, not from the places list. */
    private ActivityController<ActivityLocation> newPlace() {
        // The flag is static on ActivityLocation, so it is set before each build and not carried
        // in the intent.
        ActivityLocation.setOpenedFromList(false);
        ActivityController<ActivityLocation> editor = Robolectric.buildActivity(ActivityLocation.class,
                new Intent(app, ActivityLocation.class)).setup();
        idle();
        return editor;
    }

    /** The editor opened from the places list on a stored place. */
    private ActivityController<ActivityLocation> edit(long placeId) {
        ActivityLocation.setOpenedFromList(true);
        ActivityController<ActivityLocation> editor = Robolectric.buildActivity(ActivityLocation.class,
                new Intent(app, ActivityLocation.class).putExtra("id_luogo", placeId)).setup();
        idle();
        return editor;
    }

    /** A profile running now at the place, whose tracking the location service has started. */
    private ProfileEvent trackedProfile(long placeId) {
        ProfileEvent profile = new ProfileEvent(app);
        Calendar now = Calendar.getInstance();
        // The profile starts an hour before the current hour and ends two hours after, wrapped by
        // % 24; at 23:xx this gives 22:00 to 01:00, so the profile is always running now.
        profile.getStartClock().set((now.get(Calendar.HOUR_OF_DAY) + 23) % 24, 0);
        profile.getEndClock().set((now.get(Calendar.HOUR_OF_DAY) + 2) % 24, 0);
        profile.setEnabled(true);
        profile.setDbId(placeId);
        ProfileEvent.addProfile(resolver, profile);
        // The start intent the call sends is captured, then built and driven by hand through
        // onCreate and onStartCommand, so tracking is active before the editor opens.
        ServiceLocationHandler.startLocationTracking(app, EventTrigger.TriggerType.INTERNAL_PROFILE_SCHEDULER,
                profile.getId(), profile.loadPlace(resolver));
        Intent start = lastStartedTracking();
        tracking = Robolectric.buildService(ServiceLocationHandler.class, start);
        tracking.get().onCreate();
        tracking.get().onStartCommand(start, 0, 1);
        idle();
        return profile;
    }

    private Intent lastStartedTracking() {
        Intent last = null;
        // Consumes every queued service start and keeps the last, so a later call sees only starts
        // sent after this one.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            last = started;
        }
        assertEquals(ServiceLocationHandler.class.getName(), last.getComponent().getClassName());
        return last;
    }

    private static void nameAndConfirm(String text) {
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) JobSupport.find(name.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private long place(String name, LatLng point) {
        LocationStore place = new LocationStore();
        place.name = name;
        place.latitude = point.latitude;
        place.longitude = point.longitude;
        place.radius = 200;
        return LocationStore.insert(resolver, place).id;
    }

    private static Marker marker(ActivityLocation screen) {
        // Reads the editor's private marker field; the tests treat null as no point chosen yet.
        return ReflectionHelpers.getField(screen, "marker");
    }

    private static Circle circle(ActivityLocation screen) {
        return ReflectionHelpers.getField(screen, "cerchio");
    }

    private static Address address(LatLng point, String street, String number) {
        Address address = new Address(Locale.ITALY);
        address.setLatitude(point.latitude);
        address.setLongitude(point.longitude);
        address.setThoroughfare(street);
        address.setFeatureName(number);
        address.setPostalCode("20121");
        address.setLocality("Milano");
        address.setAdminArea("Lombardia");
        address.setCountryName("Italia");
        // Only this line is searched by getFromLocationName; the editor's toast is built from the
        // separate fields set above.
        address.setAddressLine(0, street + " " + number + ", 20121 Milano");
        return address;
    }

    /**
     * The device's geocoder, knowing a few addresses: a point finds those within 100 m, a text
     * those whose first line holds it.
     */
    @Implements(Geocoder.class)
    public static class ShadowKnownAddresses {
        /**
         * Static because Robolectric creates a shadow per Geocoder instance, while every instance
         * must see the addresses set in setUp.
         */
        static final List<Address> known = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as available, so code that checks isPresent goes on to look
            // addresses up.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            float[] distance = new float[1];
            for (Address address : known) {
                // distanceBetween writes the distance in metres into distance[0]; the two known
                // addresses are about 1.7 km apart, so each point finds only its own address.
                Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), distance);
                if (distance[0] <= 100 && found.size() < maxResults) {
                    found.add(address);
                }
            }
            return found;
        }

        @Implementation
        protected void getFromLocationName(String text, int maxResults, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            for (Address address : known) {
                // Matches a substring of the first address line, up to maxResults, and calls the
                // listener before returning, so the lookup completes within this call.
                if (address.getAddressLine(0).contains(text) && found.size() < maxResults) {
                    found.add(address);
                }
            }
            listener.onGeocode(found);
        }
    }
}
