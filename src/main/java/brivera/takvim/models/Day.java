/*
 * Loads one calendar day for the city saved under "city_id" in the default shared preferences. The
 * constructor reads the day's takvim row, the matching dates row and, if one exists, the
 * prayer_times rows that fall on that day, then closes the database. The takvim row stays in an
 * open cursor that getData reads later. Prayer times are copied into an insertion-ordered map
 * keyed by day of month plus key. A date_id of 0 means no dates row was found, and the prayer-time
 * methods branch on it.
 */
package brivera.takvim.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import brivera.takvim.DBOpenHelper;
import brivera.takvim.Utils;

public class Day {
    /**
     * Column names of the takvim table, passed to getData. EZANI_DURUM, GUNUN_SOZU, GUNUN_OLAYI
     * and ISIM_YEMEK get extra tag handling there.
     */
    public static class TIMES {
        // gun
        public static final String GUNES = "gunes";
        public static final String IMSAK = "imsak";
        public static final String KIBLE = "kible";
        public static final String RUMI = "rumi";
        // gün durumu
        public static final String GUN_DURUMU = "gun_durumu";
        public static final String ISRAK = "israk";
        public static final String ISTIBAK = "istibak";
        public static final String KERAHET = "kerahet";

        public static final String TEHECCUD = "teheccud";
        public static final String SABAH = "sabah";

        //namaz
        public static final String SEHER = "seher";
        public static final String OGLE = "ogle";
        public static final String IKINDI = "ikindi";
        public static final String AKSAM = "aksam";
        public static final String YATSI = "yatsi";
        public static final String GECEYARISI = "geceyarisi";

        public static final String ASRISANI = "asrisani";
        public static final String ISAISANI = "isaisani";
        public static final String DAHVE = "dahve";
        public static final String HIZIR_KASIM = "hizir_kasim";
        public static final String ISFIRAR = "isfirar";

        // yazi
        public static final String YAZI1_BASLIK = "yazi1_baslik";
        public static final String YAZI1_METIN = "yazi1_metin";
        public static final String YAZI2_BASLIK = "yazi2_baslik";
        public static final String YAZI2_METIN = "yazi2_metin";
        public static final String YAZI3_BASLIK = "yazi3_baslik";
        public static final String YAZI3_METIN = "yazi3_metin";
        public static final String YAZI4_BASLIK = "yazi4_baslik";
        public static final String YAZI4_METIN = "yazi4_metin";
        public static final String YAZI5_BASLIK = "yazi5_baslik";
        public static final String YAZI5_METIN = "yazi5_metin";

        // diger
        public static final String GUNUN_SOZU = "gunun_sozu";
        public static final String GUNUN_OLAYI = "gunun_olayi";
        public static final String ISIM_YEMEK = "isim_yemek";
        public static final String EZANI_DURUM = "ezani_durum";
        public static final String HICRI_SEMSI = "hicri_semsi";
        public static final String HICRI_TARIH = "hicri_tarih";
    }

    /**
     * Row id of the dates row for this city and day, or 0 when there is none. While it is 0,
     * prayerTimes stays null.
     */
    private long date_id = 0; // id if exist
    // days before or after
    private Day yesterday;
    private Day tomorrow;
    private Calendar calNow;
    // day values
    private SQLiteDatabase db;
    private Context context;
    private Cursor cursorCalendar;
    private Cursor cursorDate;
    private Cursor cursorPrayerTime;
    // time-ordered prayer times
    LinkedHashMap<String, PrayerTime> prayerTimes = null;

    /**
     * Runs every query on the calling thread. Both lookups use the date-only "today" string; "now"
     * (date and time) only feeds each row's entered flag. With no city saved, city_id is 0 and is
     * queried as 0.
     */
    public Day(Context context, Calendar calNow) {
        this.context = context;
        this.calNow = calNow;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int city_id = preferences.getInt("city_id", 0);

        // initialize open helper
        DBOpenHelper dbOpenHelper = DBOpenHelper.getHelper(context);

        // get a db
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

        String now = Utils.getDateTimeFormatter().format(calNow.getTime());
        String today = Utils.getDateFormatter().format(calNow.getTime());

        // get calendar data from db
        this.cursorCalendar = db.rawQuery("SELECT * FROM takvim WHERE tarih =  ?", new String[]{today});
        // The cursor stays open after db.close() and is left on its first row so getData can read
        // from it later. An empty result is closed and set to null, which isThereCalendarData
        // reports.
        this.cursorCalendar.moveToFirst();
        if (this.cursorCalendar.getCount() == 0) {
            this.cursorCalendar.close();
            this.cursorCalendar = null;
        }

        // get the possible date (with date_id)
        this.cursorDate = db.rawQuery("SELECT dates.rowid, *  FROM dates WHERE city_id = ? AND date =  ?", new String[]{String.valueOf(city_id), today});
        this.cursorDate.moveToFirst();

        if (this.cursorDate.getCount() == 0) {
            this.date_id = 0;
        } else {
            // get date id
            this.date_id = Long.parseLong(cursorDate.getString(cursorDate.getColumnIndex("rowid")));
            SimpleDateFormat dateFormatter = Utils.getDateFormatter();
            // get the possible prayer times
            prayerTimes = new LinkedHashMap<>();

            // Takes this city's rows whose dates row is dated today or whose own dt falls on
            // today, so entries stored under a neighbouring date but timed today are included.
            // entered is 1 when "now" compares at or after dt as text. _key2 puts the owning
            // date's day of month, without a leading zero, in front of _key: "ogle" under the 5th
            // becomes "5-ogle". The same key stored under the 4th stays apart as "4-ogle".
            this.cursorPrayerTime = db.rawQuery(
                    "SELECT *, (? >= pt.dt) as entered, (CAST(strftime('%d', d.date) as INTEGER) || \"-\" || pt._key) as _key2" +
                            " FROM dates d, prayer_times pt" +
                            " WHERE pt.date_id = d.rowid AND d.city_id=?" +
                            " AND (d.date = ? or strftime('%Y-%m-%d', pt.dt) =?)" +
                            " ORDER BY pt.dt ASC;", new String[]{now, String.valueOf(city_id), today, today});
            // Rows arrive ordered by dt and the LinkedHashMap keeps that order. A repeated _key2
            // replaces the earlier value but keeps its first position.
            while (this.cursorPrayerTime.moveToNext()) {
                // a value that can't be parsed stays null, the prayer time is still added
                Calendar calendarDate = null;
                Calendar calendarDt = null;
                try {
                    Date date = dateFormatter.parse(cursorPrayerTime.getString(cursorPrayerTime.getColumnIndex("date")));
                    calendarDate = Calendar.getInstance();
                    Utils.resetTime(calendarDate);
                    calendarDate.setTime(date);
                    // if "dt" is not null, parse it
                    if (cursorPrayerTime.getString(cursorPrayerTime.getColumnIndex("dt")) != null) {
                        // If dt fails to parse, calendarDate has already been set and only
                        // calendarDt stays null.
                        Date dt = Utils.getDateTimeFormatter().parse(cursorPrayerTime.getString(cursorPrayerTime.getColumnIndex("dt")));
                        calendarDt = Calendar.getInstance();
                        Utils.resetTime(calendarDt);
                        calendarDt.setTime(dt);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // calendar date: calendarDate
                // calendar date time: calendarDt
                PrayerTime prayerTime = new PrayerTime(
                        cursorPrayerTime.getLong(cursorPrayerTime.getColumnIndex("date_id")),
                        calendarDate,
                        cursorPrayerTime.getString(cursorPrayerTime.getColumnIndex("_key")),
                        cursorPrayerTime.getString(cursorPrayerTime.getColumnIndex("_key2")),
                        cursorPrayerTime.getString(cursorPrayerTime.getColumnIndex("time")),
                        calendarDt,
                        (cursorPrayerTime.getInt(cursorPrayerTime.getColumnIndex("basic")) == 1),
                        (cursorPrayerTime.getInt(cursorPrayerTime.getColumnIndex("entered")) == 1)
                );
                prayerTimes.put(cursorPrayerTime.getString(cursorPrayerTime.getColumnIndex("_key2")), prayerTime);
            }
            this.cursorPrayerTime.close();
        }
        // clean db resources
        db.close();
    }

    public long get_date_id() {
        return date_id;
    }

    /**
     * Returns null when there is no dates row. With basic true, the filtered map replaces the
     * field, so later calls, even with false, return only basic entries.
     */
    public LinkedHashMap<String, PrayerTime> getPrayerTimes(boolean basic) {
        if (date_id == 0) {
            return null;
        }

        if (basic) {
            LinkedHashMap<String, PrayerTime> prayerTimesBasic = new LinkedHashMap<String, PrayerTime>();
            for (Map.Entry<String, PrayerTime> prayerTimeBasic : prayerTimes.entrySet()) {
                if (prayerTimeBasic.getValue().isBasic()) {
                    prayerTimesBasic.put(prayerTimeBasic.getKey(), prayerTimeBasic.getValue());
                }
            }
            prayerTimes = prayerTimesBasic;
        }

        return prayerTimes;
    }

    /**
     * Builds the key the way the query builds _key2: on the 5th, "imsak" becomes "5-imsak". With
     * no dates row or no such entry, a placeholder with time "-:-", null calendars and false flags
     * is returned, so the result is never null.
     */
    public PrayerTime getPrayerTime(String key) {
        String key2 = calNow.get(Calendar.DAY_OF_MONTH) + "-" + key;

        PrayerTime prayerTime = new PrayerTime(0, null, key, key2, "-:-", null, false, false);

        if (date_id == 0) {
            return prayerTime;
        }

        PrayerTime found = prayerTimes.get(key2);
        return found != null ? found : prayerTime;
    }

    public final Calendar getCalNow() {
        return calNow;
    }

    public boolean isThereCalendarData() {
        return this.cursorCalendar != null;
    }

    public boolean isTherePrayerTime() {
        return date_id != 0;
    }

    /**
     * Returns "" when the day has no takvim row. For the four text keys, <p> and </p> are
     * stripped. ISIM_YEMEK then gets a bold "İsim: " prefix and a bold "Yemek", ready for
     * Html.fromHtml.
     */
    public String getData(String key) {
        if (cursorCalendar == null) return "";
        String value = cursorCalendar.getString(cursorCalendar.getColumnIndex(key));
        if (key.equals(TIMES.EZANI_DURUM) || key.equals(TIMES.GUNUN_SOZU) || key.equals(TIMES.GUNUN_OLAYI) || key.equals(TIMES.ISIM_YEMEK))
            value = value.replace("<p>", "").replace("</p>", "");
        if (key.equals(TIMES.ISIM_YEMEK)) value = "<b>İsim: </b>" + value.replace("Yemek", "<b>Yemek</b>");
        return value;
    }


    private final Calendar prepareTime(String key) {
        String date = cursorDate.getString(0);
        if (date == null) return null;

        Calendar calendar = (Calendar) calNow.clone();
        try {
            calendar.setTime(Utils.getDateTimeFormatter().parse(date));
        } catch (ParseException e) {
            return null;
        }

        return calendar;
    }

    /**
     * Works on a clone so this day's calendar does not move. Calendar.add rolls month and year, so
     * the day before the 1st is the last day of the previous month.
     */
    public Day getYesterday() {
        Calendar cal = (Calendar) calNow.clone();
        cal.add(Calendar.DATE, -1);
        return new Day(context, cal);
    }

    public Day getTomorrow() {
        Calendar cal = (Calendar) calNow.clone();
        cal.add(Calendar.DATE, +1);
        return new Day(context, cal);
    }

    /**
     * Returns {hour, minute, second} from calNow to time; a null time gives zeros. Example:
     * 12:00:00 to 14:30:15 is 9,015,000 ms, so 9015 % 60 = 15 s, 150 % 60 = 30 min and 2 h. Hours
     * wrap at 24, so 26 h reads as 2, and a time already past gives negative parts because Java's
     * % keeps the sign.
     */
    public long[] getRemainingTime(Calendar time) {
        Calendar now = (Calendar) calNow.clone();
        Calendar timeCal = time == null ? (Calendar) calNow.clone() : time;

        long milisec = timeCal.getTimeInMillis() - now.getTimeInMillis();

        long second = (milisec / 1000) % 60;
        long minute = (milisec / (60 * 1000)) % 60;
        long hour = (milisec / (60 * 60 * 1000)) % 24;

        return new long[]{hour, minute, second};
    }

    public String getDayOfWeek() {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(calNow.getTime());
    }

    /**
     * Pattern "M" gives 1 for January through 12 for December, one more than Calendar.MONTH.
     */
    public int getMonth() {
        String month = new SimpleDateFormat("M").format(calNow.getTime());
        return Integer.parseInt(month);
    }

    public int getDayOfMonth() {
        return calNow.get(Calendar.DAY_OF_MONTH);
    }

    public int getDayOfYear() {
        return calNow.get(Calendar.DAY_OF_YEAR);
    }

    public String getMonthName() {
        return new SimpleDateFormat("MMMM", Locale.getDefault()).format(calNow.getTime());
    }

    /**
     * Zero-padded day-first date, the form BackLeafFragment appends to shared text.
     */
    public String getDDMMYYYY() {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(calNow.getTime());
    }
}
