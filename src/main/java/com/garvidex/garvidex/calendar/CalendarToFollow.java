package com.garvidex.garvidex.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.loader.content.CursorLoader;

import com.garvidex.garvidex.database.EventsContract;

import java.util.LinkedList;
import java.util.List;

/**
 * One row of the followed-calendars table. An id of -1 marks an object not yet stored:
 * toContentValues then omits _id, and update and delete refuse it.
 */
public final class CalendarToFollow implements Parcelable {

    /*Lista con tutte le colonne dei calendari*/
    private static final String[] CALENDAR_PROJECTION = {
            "_id",
            "_id_cal_da_seguire",
            "visibile",
            "name",
            "type",
            "account_name"
    };

    public static final Parcelable.Creator<CalendarToFollow> CREATOR = new Parcelable.Creator<CalendarToFollow>() {
        @Override
        public CalendarToFollow createFromParcel(Parcel source) {
            return new CalendarToFollow(source);
        }

        @Override
        public CalendarToFollow[] newArray(int size) {
            return new CalendarToFollow[size];
        }
    };

    public enum CalendarType {
        ANDROID_CALENDAR, OFFICE365_CALENDAR
    }

    public long id;
    public String calendarId;
    public boolean visible;
    public String name;
    public CalendarType type;
    public String accountName;

    /**
     * The default is an unsaved placeholder. type stays null, and toContentValues and
     * writeToParcel call type.ordinal(), so a type must be set before either is used.
     */
    public CalendarToFollow() {
        this.id = -1;
        this.calendarId = String.valueOf(-1);
        this.visible = false;
        this.name = "";
        this.type = null;
        this.accountName = "";
    }

    /**
     * Reads by position in CALENDAR_PROJECTION order. A stored type of 0 maps to ANDROID_CALENDAR
     * and any other value maps to OFFICE365_CALENDAR.
     */
    public CalendarToFollow(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.calendarId = cursor.getString(1);
        this.visible = cursor.getInt(2)==1;
        this.name = cursor.getString(3);
        this.type = cursor.getInt(4) == 0 ? CalendarType.ANDROID_CALENDAR : CalendarType.OFFICE365_CALENDAR;
        this.accountName = cursor.getString(5);
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them.
     */
    private CalendarToFollow(Parcel in) {
        this.id = in.readLong();
        this.calendarId = in.readString();
        this.visible = in.readInt() != 0;
        this.name = in.readString();
        this.type = in.readInt() == 0 ? CalendarType.ANDROID_CALENDAR : CalendarType.OFFICE365_CALENDAR;
        this.accountName = in.readString();
    }
    /**
     *
     * @param contentResolver Il ContentResolver
     * @param type Il tipo di calendario
     * @return La lista dei calendari del tipo specificato
     */
    public static List<CalendarToFollow> queryByType(ContentResolver contentResolver, CalendarType type){
        List<CalendarToFollow> calendarList = new LinkedList<>();
        // The filter compares against the enum ordinal, which is what toContentValues stores. For
        // example, ANDROID_CALENDAR gives "type=0". Reordering CalendarType would change the
        // meaning of rows already stored.
        if(type == CalendarType.ANDROID_CALENDAR){
            calendarList = queryList(contentResolver,
                    "type="+CalendarType.ANDROID_CALENDAR.ordinal()
            );
        }else{
            calendarList = queryList(contentResolver,
                    "type="+CalendarType.OFFICE365_CALENDAR.ordinal()
            );
        }
        return calendarList;
    }

    /**
     * Ricerca tutti i calendari sul database.
     *
     * @param contentResolver  Il ContentResolver
     * @param whereClause      La clausola where
     * @param whereClauseValue I paramteri aggiunti alla clausola
     * @return Una lista contenente tutti i calendari trovati
     */
    public static List<CalendarToFollow> queryList(ContentResolver contentResolver, String whereClause, String... whereClauseValue) {
        //query
        Cursor cursor = contentResolver.query(EventsContract.CALENDARS_TO_FOLLOW_URI, CALENDAR_PROJECTION, whereClause, whereClauseValue, null);

        List<CalendarToFollow> calendarsToFollow = new LinkedList<>();

        // A failed query gives an empty list, never null.
        if (cursor == null) {
            //Leggere il database non è andato a buon fine (permessi insufficienti, ecc)
            return calendarsToFollow;
        }

        // The cursor is closed in finally even if building an object from a row throws.
        try {
            if (cursor.moveToFirst()) {

                do {
                    calendarsToFollow.add(new CalendarToFollow(cursor));

                } while (cursor.moveToNext());

            }
        } finally {
            cursor.close();
        }
        return calendarsToFollow;
    }

    /**
     * Ritorna il loader per caricare un elenco di calendari.
     *
     * @param context     Il context da utilizzare per creare il loader
     * @return Il CursorLoader con i risultati della query.
     * @see Cursor
     */
    public static CursorLoader createLoader(Context context) {
        // Highest ids, the most recently inserted rows, come first.
        String sortOrder = "_id DESC";

        return new CursorLoader(context,
                EventsContract.CALENDARS_TO_FOLLOW_URI,
                CALENDAR_PROJECTION,
                null,
                null,
                sortOrder);

    }
    /**
     * Elimina tutti i calendari di Office365 dal database.
     */
    public static void deleteOffice365Calendars(ContentResolver contentResolver){
        String where = "type=" + CalendarType.OFFICE365_CALENDAR.ordinal();
        contentResolver.delete(EventsContract.CALENDARS_TO_FOLLOW_URI, where, null);
    }

    private static long getIdFromUri(Uri uri){
        return ContentUris.parseId(uri);
    }

    /**
     * Crea un oggetto ContentValues con le informazioni sull'oggetto CalendarToFollow
     *
     * @param calendarToFollow Il calendario da utilizzare per creare l'oggetto
     * @return Un ContentValues con i dati del calendario convertiti
     */
    private static ContentValues toContentValues(CalendarToFollow calendarToFollow) {
        ContentValues contentValues = new ContentValues(6);
        // With -1 no _id is sent, so the provider assigns one.
        if (calendarToFollow.id != -1) {
            contentValues.put("_id", calendarToFollow.id);
        }
        contentValues.put("_id_cal_da_seguire", calendarToFollow.calendarId);
        contentValues.put("visibile", calendarToFollow.visible);
        contentValues.put("name", calendarToFollow.name);
        contentValues.put("type", calendarToFollow.type.ordinal());
        contentValues.put("account_name", calendarToFollow.accountName);

        return contentValues;
    }

    public static CalendarToFollow insert(ContentResolver contentResolver, CalendarToFollow calendar) {
        ContentValues values = toContentValues(calendar);

        Uri resultUri = contentResolver.insert(getContentUri(), values);
        // The provider reports a duplicate key by returning a Uri whose text is
        // "SQLiteConstraintException". That text is turned into an exception here. Any other Uri
        // carries the new row id as its last path segment.
        if (!resultUri.toString().equals("SQLiteConstraintException")) {
            calendar.id = getIdFromUri(resultUri);
        } else {
            throw new SQLiteConstraintException("Existing key");
        }
        return calendar;
    }

    /**
     * Aggiorna un oggettoCalendario nel database.
     *
     * @param contentResolver Il ContentResolver
     * @param calendar        Il calendar da aggiornare
     * @return <code>true</code> se la query va a buon fine, <code>false</code> altrimenti
     */
    public static boolean update(ContentResolver contentResolver, CalendarToFollow calendar) {
        if(calendar.id == -1){
            return false;
        }
        ContentValues contentValues = toContentValues(calendar);
        // True only when exactly one row changed.
        return contentResolver.update(getUriForId(calendar.id), contentValues, null, null) == 1;
    }

    private static Uri getContentUri() {
        return EventsContract.CALENDARS_TO_FOLLOW_URI;
    }

    private static Uri getUriForId(long id) {
        return ContentUris.withAppendedId(EventsContract.CALENDARS_TO_FOLLOW_URI, id);
    }

    /**
     * Cerca nel database un calendario con l'id specificato.
     *
     * @param contentResolver ContentResolver
     * @param id              id del record
     * @return Il CalendarToFollow con l'id specificato
     */
    public static CalendarToFollow findById(ContentResolver contentResolver, long id) {
        Cursor cursor = contentResolver.query(getUriForId(id), CALENDAR_PROJECTION, null, null, null);
        if(cursor == null){
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return new CalendarToFollow(cursor);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Cerca nel database un calendario con l'id del calendario specificato.
     *
     * @param contentResolver ContentResolver
     * @param calendarId              idCalendarioSeguire
     * @return Il CalendarToFollow con il calendarId specificato
     */
    public static CalendarToFollow findByCalendarId(ContentResolver contentResolver, String calendarId) {
        if(calendarId == null){
            return null;
        }
        // Single quotes are doubled so the id stays inside the SQL string literal. For example,
        // a'b becomes 'a''b'.
        String where = "_id_cal_da_seguire='"+calendarId.replace("'", "''")+"'";
        Cursor cursor = contentResolver.query(getContentUri(), CALENDAR_PROJECTION, where, null, null);
        if(cursor == null){
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return new CalendarToFollow(cursor);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    public static boolean delete(ContentResolver contentResolver, long calendar) {
        if (calendar == -1) {
            return false;
        }
        // The selection is empty because the row is addressed by the id appended to the URI.
        return contentResolver.delete(getUriForId(calendar), "", null) == 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality is by id only, so all unsaved objects, which share id -1, compare equal.
        if (!(o instanceof CalendarToFollow)) return false;
        CalendarToFollow that = (CalendarToFollow) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits, giving the same value as Long.hashCode(id).
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "CalendarToFollow{" +
                "id=" + id +
                ", calendarId='" + calendarId + '\'' +
                ", visible=" + visible +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", accountName='" + accountName + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor. type is written as its ordinal and is
        // read back as ANDROID_CALENDAR for 0 and OFFICE365_CALENDAR otherwise.
        dest.writeLong(this.id);
        dest.writeString(this.calendarId);
        dest.writeInt(this.visible ? 1 : 0);
        dest.writeString(this.name);
        dest.writeInt(this.type.ordinal());
        dest.writeString(this.accountName);
    }
}
