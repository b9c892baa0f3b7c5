/*
 * Links an app package name to a profile id, one row per pair, in the table at
 * EventsContract.PACKAGE_NAMES_URI. Static helpers insert rows and keep the generated id, delete
 * by row id, list and count the package names of a profile, and find the row for a package and
 * profile. removeUninstalled checks every stored package against the PackageManager on a
 * background thread and deletes the rows whose package is no longer installed. A rowId of -1 marks
 * an object with no row. Equality and hashing cover all three fields.
 */
package com.garvidex.garvidex.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.garvidex.garvidex.database.EventsContract;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public final class PackageName implements Parcelable {

    /*Lista con tutte le colonne dei package*/
    private static final String[] PACKAGE_PROJECTION = {
            "_id",
            "_id_profile",
            "package_name"
    };

    public static final Parcelable.Creator<PackageName> CREATOR = new Parcelable.Creator<PackageName>() {
        @Override
        public PackageName createFromParcel(Parcel source) {
            return new PackageName(source);
        }

        @Override
        public PackageName[] newArray(int size) {
            return new PackageName[size];
        }
    };

    private long rowId;
    private long profileId;
    private String packageName;

    public PackageName() {
        this.rowId = -1;
        this.profileId = -1;
        this.packageName = "";
    }

    /**
     * Reads by position, so it relies on PACKAGE_PROJECTION's order: row id, profile id, package
     * name.
     */
    public PackageName(Cursor cursor) {
        this.rowId = cursor.getLong(0);
        this.profileId = cursor.getLong(1);
        this.packageName = cursor.getString(2);
    }

    /**
     * Must read fields in the same order writeToParcel writes them.
     */
    private PackageName(Parcel in) {
        this.rowId = in.readLong();
        this.profileId = in.readLong();
        this.packageName = in.readString();
    }

    /**
     * Returns at once; the deletions happen later on the new thread, and callers get no signal
     * when they are done.
     */
    public static void removeUninstalled(Context context) {
        //Thread separato in modo da non bloccare nulla
        new Thread( () -> {
            // A null where clause loads every row of every profile.
            List<PackageName> packageNameList = queryList(context.getContentResolver(), null);

            boolean isInstalled;
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo;

            for(PackageName pn : packageNameList){
                ContentResolver cr = context.getContentResolver();
                try{
                    // The lookup throws NameNotFoundException for a package that is not installed,
                    // and that case counts as uninstalled.
                    applicationInfo = pm.getApplicationInfo(pn.getPackageName(), PackageManager.GET_META_DATA);
                    isInstalled = applicationInfo != null;
                }catch (PackageManager.NameNotFoundException e){
                    isInstalled = false;
                }

                if(!isInstalled) {
                    // Deletes by row id, so only this profile's row goes. The same package stored
                    // under another profile has its own row in the list and is checked in its own
                    // iteration.
                    delete(cr, pn.getRowId());
                }
            }
        }).start();
    }

    /**
     * Crea un oggetto ContentValues con le informazioni sull'oggetto PackageName
     *
     * @param packageName     Package da utilizzare per creare l'oggetto
     * @return Un ContentValues con i dati del package convertiti
     */
    private static ContentValues toContentValues(PackageName packageName) {
        //Creo il packageName
        ContentValues contentValues = new ContentValues(3);
        // With rowId -1, _id is left out so the provider assigns a new id.
        if (packageName.rowId != -1) {
            contentValues.put("_id", packageName.rowId);
        }
        contentValues.put("_id_profile", packageName.profileId);
        contentValues.put("package_name", packageName.packageName);

        return contentValues;
    }

    public static PackageName insert(ContentResolver contentResolver, PackageName packageName) {
        ContentValues values = toContentValues(packageName);

        Uri resultUri = contentResolver.insert(getContentUri(), values);
        // Only a non-null Uri whose text is SQLiteConstraintException signals the provider's key
        // conflict.
        if ((resultUri != null) && resultUri.toString().equals("SQLiteConstraintException")) {
            throw new SQLiteConstraintException("Existing key");
        }
        // The new row id is the last path segment of the returned Uri.
        packageName.rowId = getIdFromUri(resultUri);
        return packageName;
    }

    public static boolean delete(ContentResolver contentResolver, long rowId) {
        // -1 marks an object with no row, so nothing is sent to the provider.
        if(rowId == -1){
            return false;
        }
        // Reports success only when exactly one row was removed.
        return contentResolver.delete(getUriForId(rowId), "", null) == 1;
    }

    private static Uri getContentUri() {
        return EventsContract.PACKAGE_NAMES_URI;
    }

    private static Uri getUriForId(long id) {
        return ContentUris.withAppendedId(EventsContract.PACKAGE_NAMES_URI, id);
    }

    /**
     * Ritorna lista package relativa al profilo
     *
     * @param contentResolver ContentResoler
     * @param profileId        identificativo del profilo da cercare
     * @return Una lista con tutti i package associati al profilo
     */
    public static List<String> getPackageNames(ContentResolver contentResolver, long profileId) {
        List<String> packageNames = new ArrayList<>();
        // The profile id is a number, so it is appended to the clause without quotes.
        List<PackageName> packageNameList = queryList(contentResolver, "_id_profile" + "=" + profileId);
        for (PackageName packageName : packageNameList) {
            packageNames.add(packageName.packageName);
        }
        return packageNames;
    }
    /**
     * Ritorna il numero di package associati ad un profilo.
     *
     * @return Il numero di package associati al profilo
     */
    public static int countForProfile(ContentResolver contentResolver, long idProfile) {
        // Counts by building the full list of names, not with a database count.
        return getPackageNames(contentResolver, idProfile).size();
    }

    /**
     * Ricerca nel database il package associato al profilo tramite il package name.
     *
     * @return Il packageName associato al profile
     */
    public static PackageName findByPackageAndProfile(ContentResolver contentResolver, long idProfile, String packageName) {
        // Single quotes are doubled so the name stays one SQL literal; for example, a'b becomes
        // a''b.
        if (packageName.contains("'")) {
            packageName = packageName.replace("'", "''");
        }
        // The clause requires both the package name and the profile id to match.
        String whereClause = "package_name" + "=" + "'"+ packageName +"'" + "AND " + "_id_profile" + "=" + idProfile;
        Cursor cursor = contentResolver.query(getContentUri(), PACKAGE_PROJECTION, whereClause, null, null);
        if(cursor == null){
            return null;
        }
        try {
            // Only the first matching row is returned.
            if (cursor.moveToFirst()) {
                return new PackageName(cursor);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Ricerca tutti i packageName sul database.
     *
     * @param contentResolver  Il ContentResolver
     * @param whereClause      La clausola where
     * @param whereClauseValue I parametri aggiunti alla clausola
     * @return Una lista contenente tutti i package trovati
     */
    private static List<PackageName> queryList(ContentResolver contentResolver, String whereClause, String... whereClauseValue) {
        //query
        Cursor cursor = contentResolver.query(EventsContract.PACKAGE_NAMES_URI, PACKAGE_PROJECTION, whereClause, whereClauseValue, null);

        List<PackageName> packageNames = new LinkedList<>();

        // An empty list, not null, is returned when the provider gives no cursor.
        if (cursor == null) {
            //Leggere il database non è andato a buon fine (permessi insufficienti, ecc)
            return packageNames;
        }

        try {
            // moveToFirst is false for an empty cursor, which leaves the list empty.
            if (cursor.moveToFirst()) {
                do {
                    packageNames.add(new PackageName(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return packageNames;
    }

    private static long getIdFromUri(Uri uri){
        return ContentUris.parseId(uri);
    }

    public long getRowId() {
        return rowId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || PackageName.class != obj.getClass()) {
            return false;
        }
        PackageName that = (PackageName) obj;
        // Compares all three fields, so an unsaved object with rowId -1 never equals the stored
        // row it was inserted as.
        return this.rowId == that.rowId && this.profileId == that.profileId && Objects.equals(this.packageName, that.packageName);
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(rowId, profileId, packageName);
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "PackageName{" +
                "Id=" + rowId +
                ", IdProfile=" + profileId +
                ", PackageName='" + packageName + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.rowId);
        dest.writeLong(this.profileId);
        dest.writeString(this.packageName);
    }
}
