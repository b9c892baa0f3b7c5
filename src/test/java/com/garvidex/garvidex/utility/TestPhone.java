/*
 * Serves contacts, phone numbers and groups from an in-memory SQLite database registered under the
 * contacts authority. It also holds the static helpers the tests call: resetting the app's static
 * fields, granting permissions, driving the main looper and loader threads, inserting rows into
 * the app's own tables, and tapping menus, dialogs and pickers. install must run before any
 * contact is added, because it clears the static state and creates the provider that addContact,
 * addGroup and rename write into. Queries map the URI path to a table or a view shaped like the
 * columns the app reads, while inserts, updates and deletes through the resolver change nothing.
 */
package com.garvidex.garvidex.utility;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.CursorAdapter;

import com.garvidex.garvidex.activity.ActivitySceltaEventi;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.service.ServiceEventsHandler;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Shared by the call and whitelist tests: a stand-in for the phone's contacts provider (contacts
 * with at most one number, groups and their members, under the URIs and columns the app reads),
 * rows of the app's tables, and the user's taps.
 */
public class TestPhone extends ContentProvider {

    /**
     * grantCallPermissions grants all of these at once, READ_CONTACTS included.
     */
    public static final String[] CALL_PERMISSIONS = {"android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PHONE", "android.permission.ANSWER_PHONE_CALLS",
            "android.permission.READ_CALL_LOG", "android.permission.READ_CONTACTS"};

    /**
     * Created in onCreate with a null path, so the contacts live in memory and are gone with each
     * new provider.
     */
    private SQLiteDatabase db;

    /**
     * Registers the contacts provider and clears the static state the app keeps between runs.
     */
    public static TestPhone install() {
        // Each entry names a class under com.garvidex.garvidex, one of its static fields and the
        // value it is reset to, since static fields outlive a single test.
        Object[][] fields = {{"utility.RingtonePlayer", "instance", null}, {"utility.AlarmScheduler", "scheduledEvent", null},
                {"service.ServiceEventsHandler", "instance", null}, {"service.ServiceNotificationListener", "instance", null},
                {"service.ServiceNotificationListener", "lastNotificationId", -1}, {"broadCast.CallStateListener", "callHandled", false}};
        for (Object[] field : fields) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(TestPhone.class.getClassLoader(),
                    "com.garvidex.garvidex." + field[0]), (String) field[1], field[2]);
        }
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // create runs onCreate under the contacts authority, after which ContactsContract URIs
        // resolve to this provider.
        return Robolectric.buildContentProvider(TestPhone.class).create(info).get();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantCallPermissions() {
        shadowOf(app()).grantPermissions(CALL_PERMISSIONS);
    }

    /**
     * The events service runs during an event; it listens to the call state and the ringer.
     */
    public static void startEventsService() {
        // The service is only created, not started; the running-services list is set by hand so
        // code asking ActivityManager sees it running.
        Robolectric.buildService(ServiceEventsHandler.class).create();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), ServiceEventsHandler.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the loaders' background queries finish and deliver their cursors.
     */
    public static void settle() {
        // Loaders query on AsyncTask's pool and deliver on the main looper. The loop idles the
        // looper, sleeps 5 ms and repeats until the pool has no active or queued task and the
        // looper is idle, since each side can post work for the other.
        ThreadPoolExecutor loaders = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT, custom_ringtone TEXT)");
        db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT)");
        db.execSQL("CREATE TABLE grp (_id INTEGER PRIMARY KEY, title TEXT)");
        db.execSQL("CREATE TABLE members (contact_id INTEGER, group_id INTEGER)");
        // The phone view joins each number to its contact, always reports has_phone_number 1 and
        // exposes photo_uri as photo_thumb_uri.
        db.execSQL("CREATE VIEW phone AS SELECT contact_id, display_name, photo_uri AS photo_thumb_uri, "
                + "1 AS has_phone_number, data1 FROM phones JOIN contacts ON contacts._id = contact_id");
        // The data view turns each membership into a group-membership data row whose data1 is the
        // group id.
        db.execSQL("CREATE VIEW data AS SELECT contact_id, display_name, '"
                + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AS mimetype, "
                + "group_id AS data1 FROM members JOIN contacts ON contacts._id = contact_id");
        return true;
    }

    /**
     * A contact with one number (none when number is null); returns its id.
     */
    public long addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        long id = db.insert("contacts", null, values);
        // A null number leaves the contact with no row in phones, so neither the phone view nor
        // phone lookup returns it.
        if (number != null) {
            db.execSQL("INSERT INTO phones VALUES (?, ?)", new Object[]{id, number});
        }
        return id;
    }

    /**
     * Links each member id to the new group; with no members the group is empty.
     */
    public long addGroup(String title, long... members) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        long id = db.insert("grp", null, values);
        for (long member : members) {
            db.execSQL("INSERT INTO members VALUES (?, ?)", new Object[]{member, id});
        }
        return id;
    }

    /**
     * Renames a contact ("contacts") or a group ("groups").
     */
    public void rename(String table, long id, String name) {
        // Any table name other than groups renames a contact.
        db.execSQL(table.equals("groups") ? "UPDATE grp SET title = ? WHERE _id = ?"
                : "UPDATE contacts SET display_name = ? WHERE _id = ?", new Object[]{name, id});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Phone lookup takes the number from the second path segment and compares it with every
        // stored number using PhoneNumberUtils.compare. Each match adds that contact's id; a URI
        // with no number gives an empty cursor.
        if (path.get(0).equals("phone_lookup")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup._ID});
            try (Cursor phones = db.rawQuery("SELECT contact_id, data1 FROM phones", null)) {
                while (path.size() > 1 && phones.moveToNext()) {
                    if (PhoneNumberUtils.compare(path.get(1), phones.getString(1))) {
                        cursor.addRow(new Object[]{phones.getLong(0)});
                    }
                }
            }
            return cursor;
        }
        // A URI with more than one segment reads the phone view, groups maps to grp, and any other
        // single segment, such as data or contacts, is used as the table name.
        String table = path.size() > 1 ? "phone" : path.get(0).equals("groups") ? "grp" : path.get(0);
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes through the resolver are ignored; tests change contacts only through addContact,
     * addGroup and rename.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    // The app's tables

    /**
     * A profile (tbEventi) with its call blocking on; a running one is started and has its
     * settings on the device.
     */
    public static long profile(String name, boolean running) {
        // abilitato and bloccoChiamate are always 1; attivo and eseguito follow running.
        ContentValues values = new ContentValues();
        values.put("nomeEvento", name);
        values.put("abilitato", 1);
        values.put("bloccoChiamate", 1);
        values.put("attivo", running ? 1 : 0);
        values.put("eseguito", running ? 1 : 0);
        // The new row's id is the last segment of the URI the insert returns.
        return Long.parseLong(app().getContentResolver().insert(EventsContract.EVENTS_URI, values).getLastPathSegment());
    }

    /**
     * A whitelist row: rowValues holds column, value pairs.
     */
    public static void whitelistRow(Uri table, Object... rowValues) {
        ContentValues values = new ContentValues();
        // rowValues must have an even length, read as pairs; each value is stored as its
        // String.valueOf text, e.g. the int 0 becomes "0".
        for (int i = 0; i < rowValues.length; i += 2) {
            values.put((String) rowValues[i], String.valueOf(rowValues[i + 1]));
        }
        app().getContentResolver().insert(table, values);
    }

    /**
     * One column of a table's rows, in _id order, as text.
     */
    public static String column(Uri table, String column) {
        StringBuilder values = new StringBuilder();
        try (Cursor cursor = app().getContentResolver().query(table, new String[]{column}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                // Values are joined with |, e.g. Anna|Bruno; a null value is appended as the text
                // null.
                values.append(values.length() > 0 ? "|" : "").append(cursor.getString(0));
            }
        }
        return values.toString();
    }

    // Screens

    /**
     * Taps the item of the popup menu on screen, as the user would.
     */
    public static void chooseMenuItem(int itemId) {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        // The popup's content is either the ListView itself or a view holding one under android's
        // list id.
        ListView list = popup.getContentView() instanceof ListView ? (ListView) popup.getContentView()
                : popup.getContentView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // Clicks the first item with that id; if none has it, the test fails.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    /**
     * Hands the result of the activity started last back to the screen that asked for it.
     */
    public static void returnResult(Activity from, int resultCode, Intent data) {
        // Takes the intent of the activity started for result off the queue and delivers the
        // result against it; settle then lets the reloads it triggers finish.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, resultCode, data);
        settle();
    }

    /**
     * Opens the event picker the screen asked for, picks the row at position (-1: all events)
     * and hands the choice back.
     */
    public static void pickEvent(Activity screen, int position) {
        // peek leaves the request queued, so returnResult below takes the same intent.
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        Assert.assertEquals(ActivitySceltaEventi.class.getName(), request.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(ActivitySceltaEventi.class, request).setup().get();
        settle();
        if (position < 0) {
            picker.findViewById(R.id.bt_Tutti_Eventi).performClick();
        } else {
            ListView list = picker.findViewById(R.id.ListView_Scelta_Evento);
            // Laying out the list creates its child views, so getChildAt returns the row being
            // clicked.
            list.layout(0, 0, 480, 800);
            list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
            // the list's cursor belongs to its loader
            Assert.assertFalse(((CursorAdapter) list.getAdapter()).getCursor().isClosed());
        }
        // The picker's result code and data go back to the screen as its activity result.
        returnResult(screen, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    public static void tapSnackbarAction(Activity screen) {
        idle();
        // idle first so the snackbar is in the window before its action is looked up.
        screen.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        settle();
    }

    public static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }
}
