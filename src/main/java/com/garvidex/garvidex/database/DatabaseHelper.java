/*
 * Builds the app's SQLite schema the first time the database file is opened, by running the
 * statements of SCHEMA one after another inside onCreate. SCHEMA holds the tables of profiles,
 * places, calendar events and their place, calendars to follow, whitelists, calls, missed calls
 * and package names per profile, plus a view that pairs each profile with its place.
 * SQLiteOpenHelper calls onCreate only when the file has no stored version yet, so an existing
 * file keeps whatever schema it was created with.
 */
package com.garvidex.garvidex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database, file dbGarvidex. Tables read by position (tbCalDaSeguire, tbChiamate,
 * tbPackageName, tbEccezioni, tbEccezioniCalendario) keep their columns in the order of the
 * classes and screens that read them.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper as the file name; public so that other code can refer to the same
     * database file.
     */
    public static final String DATABASE_NAME = "dbGarvidex";
    /**
     * SQLiteOpenHelper stores this number in the file. While it stays at 1, an edit to SCHEMA
     * reaches only devices where the file is created from scratch, because an existing file at
     * version 1 gets neither onCreate nor onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Columns declared NOT NULL with a DEFAULT can be left out of an insert. The view's LEFT JOIN
     * keeps a profile whose id_luogo is still the default 0 even though no AUTOINCREMENT id is 0,
     * so nomeLuogo, latitudine, longitudine and raggio come back null for it. UNIQUE columns make
     * a duplicate insert fail: a second tbChiamate row with the same numero, or a second
     * tbPackageName row with the same profile and package pair.
     */
    private static final String[] SCHEMA = {
            // Profiles: oraInizio / oraFine hold the time of day as "HH:mm"
            "CREATE TABLE tbEventi (_id INTEGER PRIMARY KEY AUTOINCREMENT, nomeEvento TEXT NOT NULL DEFAULT '', "
                    + "oraInizio TEXT NOT NULL DEFAULT '00:00', oraFine TEXT NOT NULL DEFAULT '00:00', rrule TEXT, "
                    + "dataInizio INTEGER NOT NULL DEFAULT 0, abilitato INTEGER NOT NULL DEFAULT 0, "
                    + "vibrazione INTEGER NOT NULL DEFAULT 0, wifiOff INTEGER NOT NULL DEFAULT 0, "
                    + "bluetoothOff INTEGER NOT NULL DEFAULT 0, datiOff INTEGER NOT NULL DEFAULT 0, "
                    + "bloccoChiamate INTEGER NOT NULL DEFAULT 0, testoSms TEXT, id_luogo INTEGER NOT NULL DEFAULT 0, "
                    + "eseguito INTEGER NOT NULL DEFAULT 0, attivo INTEGER NOT NULL DEFAULT 0, "
                    + "sospeso INTEGER NOT NULL DEFAULT 0, disattivato INTEGER NOT NULL DEFAULT 0, "
                    + "suoneria INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE tbLuoghi (_id INTEGER PRIMARY KEY AUTOINCREMENT, nome TEXT NOT NULL UNIQUE, "
                    + "latitudine REAL NOT NULL, longitudine REAL NOT NULL, raggio REAL NOT NULL)",
            "CREATE VIEW profiliJoinLuoghi AS SELECT tbEventi.*, tbLuoghi.nome AS nomeLuogo, "
                    + "tbLuoghi.latitudine AS latitudine, tbLuoghi.longitudine AS longitudine, tbLuoghi.raggio AS raggio "
                    + "FROM tbEventi LEFT JOIN tbLuoghi ON tbEventi.id_luogo = tbLuoghi._id",
            // The app's copy of a calendar event: the provider's (or Office 365's) raw fields, then
            // the computed next occurrence and the app's own state
            "CREATE TABLE tbCalendario (_id INTEGER PRIMARY KEY AUTOINCREMENT, _idEventoCalSistema TEXT NOT NULL UNIQUE, "
                    + "_idCalendario TEXT, nomeEvento TEXT, dataInizio INTEGER NOT NULL DEFAULT 0, "
                    + "dataFine INTEGER NOT NULL DEFAULT 0, utlimaData INTEGER NOT NULL DEFAULT 0, "
                    + "tuttoIlGiorno INTEGER NOT NULL DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, "
                    + "duration TEXT, fusoOrario TEXT, nomeLuogo TEXT, account_name TEXT, changeKey TEXT, "
                    + "eliminato INTEGER NOT NULL DEFAULT 0, occupato INTEGER NOT NULL DEFAULT 1, "
                    + "dataInizioEffettiva INTEGER NOT NULL DEFAULT 0, dataFineEffettiva INTEGER NOT NULL DEFAULT 0, "
                    + "ultimaDataEffettiva INTEGER NOT NULL DEFAULT 0, abilitato INTEGER NOT NULL DEFAULT 1, "
                    + "eseguito INTEGER NOT NULL DEFAULT 0, attivo INTEGER NOT NULL DEFAULT 0, "
                    + "sospeso INTEGER NOT NULL DEFAULT 0, inAttesa INTEGER NOT NULL DEFAULT 0, "
                    + "id_luogo INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE tbPlaceCalEvent (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "_idEventoCalendario INTEGER NOT NULL UNIQUE, indirizzo TEXT, latitudine REAL NOT NULL, "
                    + "longitudine REAL NOT NULL, raggio REAL NOT NULL)",
            "CREATE TABLE tbCalDaSeguire (_id INTEGER PRIMARY KEY AUTOINCREMENT, _id_cal_da_seguire TEXT NOT NULL UNIQUE, "
                    + "visibile INTEGER NOT NULL DEFAULT 0, name TEXT, type INTEGER NOT NULL DEFAULT 0, account_name TEXT)",
            "CREATE TABLE tbEccezioni (_id INTEGER PRIMARY KEY AUTOINCREMENT, _idEvento TEXT, "
                    + "_idContatto INTEGER NOT NULL DEFAULT 0, persona TEXT, numeroContatto TEXT, photo_uri TEXT, "
                    + "_idGruppo TEXT, attivato INTEGER NOT NULL DEFAULT 1)",
            "CREATE TABLE tbEccezioniCalendario (_id INTEGER PRIMARY KEY AUTOINCREMENT, _idEventoCalendario TEXT, "
                    + "NomeEventoCAlAndroid TEXT, _idContatto INTEGER NOT NULL DEFAULT 0, persona TEXT, "
                    + "numeroContatto TEXT, photo_uri TEXT, _idGruppo TEXT, attivato INTEGER NOT NULL DEFAULT 1)",
            "CREATE TABLE tbWhiteListWidget (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "_idContatto INTEGER NOT NULL DEFAULT 0, persona TEXT, numeroContatto TEXT, photo_uri TEXT, "
                    + "_idGruppo TEXT, attivato INTEGER NOT NULL DEFAULT 1)",
            "CREATE TABLE tbChiamate (_id INTEGER PRIMARY KEY AUTOINCREMENT, numero TEXT NOT NULL UNIQUE, "
                    + "time INTEGER NOT NULL DEFAULT 0, contatoreChiamate INTEGER NOT NULL DEFAULT 0, "
                    + "invioSmsMillis INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE tbChiamatePerse (_id INTEGER PRIMARY KEY AUTOINCREMENT, numero TEXT, "
                    + "millisChiamata INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE tbPackageName (_id INTEGER PRIMARY KEY AUTOINCREMENT, _id_profile INTEGER NOT NULL, "
                    + "package_name TEXT NOT NULL, UNIQUE (_id_profile, package_name))"
    };

    /**
     * Nothing is opened here; the file is created or opened on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction and records the version only after
        // it returns. If any statement throws, every table created before it is rolled back and
        // the next open calls onCreate again from the first statement.
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
