/*
 * Creates and hands out the app's SQLite database "takvim" at schema version 1 with the tables
 * ayarlar, takvim, dates and prayer_times. Rows in prayer_times point to a date through the
 * date_id text column. getHelper returns one shared instance for the process.
 */
package brivera.takvim;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "takvim";
    private static final int DB_VERSION = 1;
    private static DBOpenHelper instance = null;

    /**
     * The method is synchronized so concurrent first calls still create a single helper; the
     * context of the first call is the one kept.
     */
    public static synchronized DBOpenHelper getHelper(Context context) {
        if (instance == null) {
            instance = new DBOpenHelper(context);
        }
        return instance;
    }

    public DBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * SQLiteOpenHelper runs this only when the database file is first created.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE ayarlar (" +
                "city_type TEXT NOT NULL, " +
                "city_id INTEGER NOT NULL, " +
                "city_name TEXT NOT NULL " +
                ");");

        // UNIQUE (tarih) allows one row per date string; a second insert for the same date fails
        // unless the caller chooses a conflict strategy.
        db.execSQL(
                "CREATE TABLE takvim (" +
                "tarih TEXT NOT NULL, " +
                "hicri_tarih TEXT, " +
                "hicri_semsi TEXT, " +
                "rumi TEXT, " +
                "hizir_kasim TEXT, " +
                "gun_durumu TEXT, " +
                "ezani_durum TEXT, " +
                "gunun_sozu TEXT, " +
                "gunun_olayi TEXT, " +
                "isim_yemek TEXT, " +
                "yazi1_baslik TEXT, " +
                "yazi1_metin TEXT, " +
                "yazi2_baslik TEXT, " +
                "yazi2_metin TEXT, " +
                "yazi3_baslik TEXT, " +
                "yazi3_metin TEXT, " +
                "yazi4_baslik TEXT, " +
                "yazi4_metin TEXT, " +
                "yazi5_baslik TEXT, " +
                "yazi5_metin TEXT, " +
                "UNIQUE (tarih)" +
                ");");

        // UNIQUE (uniq_key) allows one date record per key, while city_id and date may repeat
        // across keys.
        db.execSQL(
                "CREATE TABLE dates (" +
                "uniq_key TEXT NOT NULL, " +
                "date TEXT NOT NULL, " +
                "city_id INTEGER NOT NULL, " +
                "latitude REAL, " +
                "longitude REAL, " +
                "UNIQUE (uniq_key)" +
                ");");

        // There is no key or unique constraint here, so the same date_id and _key pair can be
        // stored more than once.
        db.execSQL(
                "CREATE TABLE prayer_times (" +
                "date_id TEXT NOT NULL, " +
                "_key TEXT NOT NULL, " +
                "time TEXT, " +
                "dt TEXT, " +
                "basic INTEGER " +
                ");");
    }

    /**
     * With DB_VERSION at 1 this is not called. After raising the version, existing databases keep
     * their old tables unless code is added here.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
