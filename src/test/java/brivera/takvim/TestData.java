package brivera.takvim;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;

import dataserver.DataServer;

/**
 * Test set-up: a WorkManager that runs work at once, a fresh database helper for each test's own
 * files, saved settings, and days of data written into the app's own tables.
 */
final class TestData {
    static final int CITY_ID = 539;
    // one day's times in the order the server sends them; teheccud falls after midnight
    static final String[][] TIMES = {
            {"seher", "05:40"}, {"imsak", "06:00"}, {"sabah", "06:40"}, {"gunes", "07:30"},
            {"israk", "08:15"}, {"dahve", "10:30"}, {"kerahet", "11:45"}, {"ogle", "12:30"},
            {"ikindi", "15:00"}, {"asrisani", "15:30"}, {"isfirar", "16:15"}, {"aksam", "17:00"},
            {"istibak", "17:30"}, {"yatsi", "18:30"}, {"isaisani", "19:15"}, {"geceyarisi", "23:50"},
            {"teheccud", "02:30"}, {"kible", "11:00"}};

    private TestData() {
    }

    static Context init() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // no test reaches the hosts named in the code; tests with the data server point here at it
        System.setProperty("takvim.server", "http://127.0.0.1:1");
        // DBOpenHelper keeps a static instance. Clearing it makes the next getHelper open this
        // test's files instead of reusing the helper of an earlier test.
        Field instance = DBOpenHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // SynchronousExecutor runs enqueued work on the calling thread, so its effects can be
        // checked right after it is enqueued.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return context;
    }

    /** The data-server stand-in on a free port, with the app pointed at it. */
    static DataServer startServer() throws IOException {
        // Port 0 lets the system pick a free port, and getUrl carries the port actually bound.
        DataServer server = DataServer.start(0);
        System.setProperty("takvim.server", server.getUrl());
        return server;
    }

    static void configure(Context context, String locationSource, int cityId) {
        // commit() writes synchronously, so the settings are in place before the code under test
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("location_source", locationSource)
                .putInt("city_id", cityId)
                .putString("city_name", "Fatih")
                .putString("city_province", "İstanbul")
                .commit();
    }

    /** Today plus the given days, at the given time. */
    static Calendar at(int days, int hour, int minute) {
        // Negative days go back, and Calendar.add carries over month and year ends. at(-1, 18, 30)
        // is yesterday at 18:30:00.000.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** The times of TIMES for the day, for CITY_ID, the way the workers store them. */
    static void insertTimes(Context context, int days) {
        SQLiteDatabase db = DBOpenHelper.getHelper(context).getWritableDatabase();
        // The date key links the day to its times, giving a uniq_key of date plus "_" plus
        // CITY_ID.
        String date = Utils.getDateFormatter().format(at(days, 0, 0).getTime());
        ContentValues values = new ContentValues();
        values.put("uniq_key", date + "_" + CITY_ID);
        values.put("date", date);
        values.put("city_id", CITY_ID);
        // The returned row id becomes date_id for every time of the day.
        long dateId = db.insert("dates", null, values);
        for (String[] time : TIMES) {
            String[] hm = time[1].split(":");
            // For days 0, teheccud at 02:30 is stored with tomorrow's date.
            boolean nextDay = time[0].equals("teheccud");
            values = new ContentValues();
            values.put("date_id", dateId);
            values.put("_key", time[0]);
            values.put("time", time[1]);
            values.put("dt", Utils.getDateTimeFormatter().format(at(days + (nextDay ? 1 : 0), Integer.parseInt(hm[0]), Integer.parseInt(hm[1])).getTime()));
            // A key counts as basic if it occurs in this list. For TIMES that selects exactly the
            // seven keys listed.
            values.put("basic", "imsak sabah gunes ogle ikindi aksam yatsi".contains(time[0]));
            db.insert("prayer_times", null, values);
        }
    }

    static void insertCalendar(Context context, int days) {
        SQLiteDatabase db = DBOpenHelper.getHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        // Writes one takvim row per call. The days number in yazi1_baslik tells rows for different
        // days apart.
        values.put("tarih", Utils.getDateFormatter().format(at(days, 0, 0).getTime()));
        values.put("hicri_tarih", "21 Cemaziyelahir 1448");
        values.put("hicri_semsi", "21 9 1405");
        values.put("rumi", "29 Teşrinisani 1442");
        values.put("hizir_kasim", "Kasım 35");
        values.put("gun_durumu", "Erbain");
        values.put("ezani_durum", "<p>Güneş 2.34'te doğar</p>");
        values.put("gunun_sozu", "<p>Sabır acıdır, meyvesi tatlıdır.</p>");
        values.put("gunun_olayi", "<p>Bugün bir olay oldu.</p>");
        values.put("isim_yemek", "Ahmet, Ayşe - Yemek: Mercimek çorbası");
        values.put("yazi1_baslik", "Birinci yazı " + days);
        values.put("yazi1_metin", "<p>Birinci metin</p>");
        values.put("yazi2_baslik", "İkinci yazı");
        values.put("yazi2_metin", "<p>İkinci metin</p>");
        db.insert("takvim", null, values);
    }
}
