/*
 * Robolectric tests that run the app's worker chain and WorkerUtils.fetchAndSaveData against a
 * local DataServer, then check what landed in the SQLite tables dates, prayer_times and takvim, in
 * the default shared preferences and in posted notifications. Each test gets a context from
 * TestData.init and a freshly started server, which tearDown stops again. Most checks go through
 * stored, which reduces a table to "min max count" so that one assertion covers both the stored
 * date range and the number of days. Expected dates come from day, so they shift with TestData's
 * reference day.
 */
package brivera.takvim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.work.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import brivera.takvim.workers.WorkerUtils;
import dataserver.DataServer;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private Context context;
    private DataServer server;

    @Before
    public void setUp() throws Exception {
        context = TestData.init();
        server = TestData.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Formats the date that lies the given number of days from TestData's reference day, at 00:00,
     * with the app's own date formatter, so expectations compare as the same strings that are
     * stored.
     */
    private String day(int days) {
        return Utils.getDateFormatter().format(TestData.at(days, 0, 0).getTime());
    }

    /** min(date), max(date) and count of the stored days of the city, as one string. */
    private String stored(String table, String column, String where) {
        // The where argument is appended right after the table name, so it must start with a
        // space, or be "" for no filter. On an empty table min and max are SQL NULL, which
        // getString returns as null, so the result reads "null null 0".
        Cursor cursor = DBOpenHelper.getHelper(context).getReadableDatabase()
                .rawQuery("SELECT min(" + column + "), max(" + column + "), count(*) FROM " + table + where, null);
        cursor.moveToFirst();
        return cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getInt(2);
    }

    private String notificationTitle(int id) {
        // The shadow manager gives null when no notification with this id was posted, and the
        // title is then null as well.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private boolean fetch(String type, String date) throws Exception {
        SQLiteDatabase db = DBOpenHelper.getHelper(context).getWritableDatabase();
        // A null date sends Data.EMPTY, with no "date" key at all, rather than a key holding null.
        Data input = date == null ? Data.EMPTY : new Data.Builder().putString("date", date).build();
        // The boolean result is what the date-window tests assert: true when a new window was
        // fetched and stored, false when the stored days already suffice.
        return WorkerUtils.fetchAndSaveData(type, context, db, 539, 0, 0, 30, 577, input);
    }

    @Test
    public void chainStoresTheFixedCitysTimesAndTexts() {
        TestData.configure(context, "const", 539);
        WorkerUtils.runChainedTasks(context, null, null);
        // 31 days, because the window runs from today through day 30 inclusive.
        assertEquals(day(0) + " " + day(30) + " 31", stored("dates", "date", " WHERE city_id = 539"));
        // all 18 times of each day
        assertTrue(stored("prayer_times", "date_id", "").endsWith(" " + 31 * 18));
        // LIKE '__:__' matches exactly two characters, a colon and two more, so this counts the
        // kible rows holding an HH:MM time, and expects one for each of the 31 days.
        assertTrue(stored("prayer_times", "date_id", " WHERE _key = 'kible' AND time LIKE '__:__'").endsWith(" 31"));
        assertEquals(day(0) + " " + day(30) + " 31", stored("takvim", "tarih", ""));
    }

    @Test
    public void nightTimesAfterMidnightAreStoredOnTheNextDay() throws Exception {
        fetch("prayer_times", null);
        Cursor cursor = DBOpenHelper.getHelper(context).getReadableDatabase().rawQuery(
                "SELECT pt._key, pt.time, pt.dt FROM prayer_times pt, dates d WHERE pt.date_id = d.rowid AND d.date = ?", new String[]{day(0)});
        int checked = 0;
        while (cursor.moveToNext()) {
            String key = cursor.getString(0);
            if (key.equals("aksam") || key.equals("yatsi") || key.equals("teheccud")) {
                // Only teheccud is expected to carry the next day's date, while aksam and yatsi of
                // the same day keep today's date.
                String expected = (key.equals("teheccud") ? day(1) : day(0)) + " " + cursor.getString(1);
                assertEquals(key, expected, cursor.getString(2));
                checked++;
            }
        }
        // Guards against a day that lacks any of the three keys, since the loop alone would then
        // pass without checking it.
        assertEquals(3, checked);
    }

    @Test
    public void mainScreenAsksForADayWithoutData() {
        TestData.configure(context, "const", 539);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting up the activity alone has already stored today's 31 days.
        assertEquals(day(0) + " " + day(30) + " 31", stored("takvim", "tarih", ""));
        // yesterday's back leaf: the chain runs with yesterday's date and fetches the 30 days up to it
        activity.onPrevPage();
        // Yesterday is day(-1), and its 30 days back reach day(-31), which adds 31 new days with
        // no overlap: 31 + 31 = 62.
        assertEquals(day(-31) + " " + day(30) + " 62", stored("takvim", "tarih", ""));
        assertEquals(day(-31) + " " + day(30) + " 62", stored("dates", "date", ""));
        // Lets posted main-thread work run before the text view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((TextView) activity.findViewById(R.id.tvIsimYemek)).getText().toString().contains("Yemek"));
    }

    @Test
    public void noChosenCityAsksForOne() {
        TestData.configure(context, "const", 0);
        WorkerUtils.runChainedTasks(context, null, null);
        assertEquals("DataWorker", notificationTitle(Utils.DATA_WORKER_NOTIFICATION_ID));
        // The count 0 at the end shows that no dates row was written.
        assertEquals(" null 0", stored("dates", "date", "").replaceFirst("^null", ""));
    }

    @Test
    public void deviceLocationFindsTheNearestCityAndItsTimes() {
        TestData.configure(context, "location", 0);
        // Without this grant the chain takes the path checked in
        // deviceLocationWithoutPermissionNotifies.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(41.01);
        location.setLongitude(28.97);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
        WorkerUtils.runChainedTasks(context, null, null);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals(539, preferences.getInt("city_id", 0));
        assertEquals("İstanbul", preferences.getString("city_name", null));
        assertEquals("İstanbul", preferences.getString("city_province", null));
        // Filtering on latitude 41.01 checks that the stored rows carry the device's coordinates,
        // not only the city id.
        assertEquals(day(0) + " " + day(30) + " 31", stored("dates", "date", " WHERE city_id = 539 AND latitude = 41.01"));
        assertEquals(day(0) + " " + day(30) + " 31", stored("takvim", "tarih", ""));
    }

    @Test
    public void deviceLocationWithoutPermissionNotifies() {
        TestData.configure(context, "location", 0);
        WorkerUtils.runChainedTasks(context, null, null);
        assertEquals(context.getString(R.string.location_permission_required), notificationTitle(Utils.LOCATION_WORKER_NOTIFICATION_ID));
        // The default -1 would make this fail if city_id were missing, so it proves the key is
        // present and still 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("city_id", -1));
    }

    @Test
    public void stoppedServerWritesNothing() {
        TestData.configure(context, "const", 539);
        // Stopped before the chain runs, so every request fails and both tables must stay empty.
        server.stop();
        WorkerUtils.runChainedTasks(context, null, null);
        assertEquals("null null 0", stored("dates", "date", ""));
        assertEquals("null null 0", stored("takvim", "tarih", ""));
    }

    @Test
    public void dateWindowFollowsWhatIsStored() throws Exception {
        // empty table: today and the next 30 days
        assertTrue(fetch("prayer_times", null));
        assertEquals(day(0) + " " + day(30) + " 31", stored("dates", "date", ""));
        // the stored range starts today: nothing more
        assertFalse(fetch("prayer_times", null));
        // a date before today: the 30 days up to it
        assertTrue(fetch("prayer_times", day(-40)));
        // Only the "min max" part is compared. Fetching for day(-40) adds day(-70) through
        // day(-40), so the minimum moves to day(-70) while the maximum stays day(30).
        assertEquals(day(-70) + " " + day(30), stored("dates", "date", "").substring(0, 21));
        // ten or more stored days ahead: nothing more
        assertFalse(fetch("prayer_times", null));
        // a date after today: from the day before it to 30 days after it
        assertTrue(fetch("prayer_times", day(50)));
        // Fetching for day(50) stores day(49) through day(80), which lifts the maximum to day(80).
        assertEquals(day(-70) + " " + day(80), stored("dates", "date", "").substring(0, 21));
    }

    @Test
    public void dateWindowContinuesAfterTheLastStoredDay() throws Exception {
        assertTrue(fetch("calendar", day(-6)));
        // 30 days back from day(-6) gives day(-36) through day(-6), 31 rows.
        assertEquals(day(-36) + " " + day(-6) + " 31", stored("takvim", "tarih", ""));
        // every stored day is past: a fresh window from today
        assertTrue(fetch("calendar", null));
        // A fresh window of today through day(30) adds 31 rows with no overlap, so 62 in all.
        assertEquals(day(-36) + " " + day(30) + " 62", stored("takvim", "tarih", ""));

        SQLiteDatabase db = DBOpenHelper.getHelper(context).getWritableDatabase();
        // Leaves day(5) as the last stored day, only five days ahead, which is fewer than ten.
        db.delete("takvim", "tarih > ?", new String[]{day(5)});
        // fewer than ten days ahead: from the day after the last one, 30 days on
        assertTrue(fetch("calendar", null));
        // The next window runs from day(6) for 30 days, to day(35).
        assertEquals(day(-36) + " " + day(35), stored("takvim", "tarih", "").substring(0, 21));
    }
}
