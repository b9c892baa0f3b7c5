/*
 * Represents a row of the incoming-calls table at EventsContract.INCOMING_CALLS_URI: a phone
 * number, a time, a call counter and a time in millis for an SMS send. Static helpers map between
 * objects and rows. findByNumber reads the first row matching a number, insert stores a new row
 * and writes the generated id back into the object, and update rewrites an existing row by id. A
 * callId of -1 means the object has no row yet. Instances also travel as Parcelables, written and
 * read in the same field order.
 */
package com.garvidex.garvidex.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.garvidex.garvidex.database.EventsContract;

public final class IncomingCall implements Parcelable {

    /*Lista con tutte le colonne delle chiamate entranti*/
    private static final String[] CALL_PROJECTION = {
            "_id",
            "numero",
            "time",
            "contatoreChiamate",
            "invioSmsMillis"
    };

    public static final Parcelable.Creator<IncomingCall> CREATOR = new Parcelable.Creator<IncomingCall>() {
        @Override
        public IncomingCall createFromParcel(Parcel source) {
            return new IncomingCall(source);
        }

        @Override
        public IncomingCall[] newArray(int size) {
            return new IncomingCall[size];
        }
    };

    private long callId;
    public String number;
    public long time;
    public int callCount;
    public long smsSentTime;

    public IncomingCall() {
        this.callId = -1;
        this.number = "";
        this.time = 0;
        this.callCount = 0;
        this.smsSentTime = 0;
    }

    /**
     * Reads by position, so it relies on CALL_PROJECTION's order: id, number, time, counter, SMS
     * millis.
     */
    private IncomingCall(Cursor cursor) {
        this.callId = cursor.getLong(0);
        this.number = cursor.getString(1);
        this.time = cursor.getLong(2);
        this.callCount = cursor.getInt(3);
        this.smsSentTime = cursor.getLong(4);
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them.
     */
    private IncomingCall(Parcel in) {
        this.callId = in.readLong();
        this.number = in.readString();
        this.time = in.readLong();
        this.callCount = in.readInt();
        this.smsSentTime = in.readLong();
    }

    /**
     * Cerca nel database una chiamata entrante con il numero specificato.
     *
     * @return L'incoming call con il numero specificato
     */
    public static IncomingCall findByNumber(ContentResolver contentResolver, String number) {
        // Builds a quoted SQL literal with single quotes doubled, so O'Neil becomes 'O''Neil'.
        // String.valueOf turns a null number into the text null.
        String where = "numero" + "=" + "'"+ String.valueOf(number).replace("'", "''") +"'";
        Cursor cursor = contentResolver.query(getContentUri(), CALL_PROJECTION, where, null, null);
        if(cursor == null){
            return null;
        }
        try {
            // Only the first matching row is returned; any further rows with the same number are
            // ignored.
            if (cursor.moveToFirst()) {
                return new IncomingCall(cursor);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    private static long getIdFromUri(Uri uri){
        return ContentUris.parseId(uri);
    }

    /**
     * Crea un oggetto ContentValues con le informazioni sull'oggetto IncomingCall
     *
     * @param incomingCall La chiamata entrante da utilizzare per creare l'oggetto
     * @return Un ContentValues con i dati della chiamata entrante convertiti
     */
    private static ContentValues toContentValues(IncomingCall incomingCall) {
        //Creo il record
        ContentValues contentValues = new ContentValues(5);
        // With callId -1, _id is left out so the provider assigns a new id on insert.
        if (incomingCall.callId != -1) {
            contentValues.put("_id", incomingCall.callId);
        }
        contentValues.put("numero", incomingCall.number);
        contentValues.put("time", incomingCall.time);
        contentValues.put("contatoreChiamate", incomingCall.callCount);
        contentValues.put("invioSmsMillis", incomingCall.smsSentTime);

        return contentValues;
    }

    public static IncomingCall insert(ContentResolver contentResolver, IncomingCall incomingCall) {
        ContentValues values = toContentValues(incomingCall);

        Uri resultUri = contentResolver.insert(getContentUri(), values);
        // The provider reports a key conflict by returning a Uri whose text is
        // SQLiteConstraintException, and that is rethrown here. Any other Uri has the new row id
        // as its last path segment.
        if (!resultUri.toString().equals("SQLiteConstraintException")) {
            incomingCall.callId = getIdFromUri(resultUri);
        } else {
            throw new SQLiteConstraintException("Existing key");
        }
        return incomingCall;
    }

    /**
     * Aggiorna una chiamata entrante nel database.
     *
     * @param contentResolver Il ContentResolver
     * @param incomingCall    La chiamata entrante da aggiornare
     * @return <code>true</code> se la query va a buon fine, <code>false</code> altrimenti
     */
    public static boolean update(ContentResolver contentResolver, IncomingCall incomingCall) {
        if(incomingCall.callId == -1){
            return false;
        }
        ContentValues contentValues = toContentValues(incomingCall);
        // Reports success only when exactly one row changed; zero rows, such as a missing id,
        // gives false.
        return contentResolver.update(getUriForId(incomingCall.callId), contentValues, null, null) == 1;
    }


    private static Uri getContentUri() {
        return EventsContract.INCOMING_CALLS_URI;
    }

    private static Uri getUriForId(long id) {
        return ContentUris.withAppendedId(EventsContract.INCOMING_CALLS_URI, id);
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof and gives false.
        if (!(o instanceof IncomingCall)) return false;
        IncomingCall that = (IncomingCall) o;
        return callId == that.callId;
    }

    @Override
    public int hashCode() {
        // Hashes only callId, so it stays consistent with equals.
        int result = 17;
        result = 31 * result + (int) (callId ^ (callId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "IncomingCall{" +
                "id=" + callId +
                ", time=" + time +
                ", contatoreChiamate=" + callCount +
                ", invioSmsMillis=" + smsSentTime +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.callId);
        dest.writeString(this.number);
        dest.writeLong(this.time);
        dest.writeInt(this.callCount);
        dest.writeLong(this.smsSentTime);
    }
}
