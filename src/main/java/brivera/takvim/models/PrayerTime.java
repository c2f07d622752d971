/*
 * Holds one prayer_times row as Day builds it: the owning date id, that date and the exact dt
 * (either may be null), the plain key, the day-prefixed key2 used as map key, the time text, and
 * the basic and entered flags. Values are set only by the constructor.
 */
package brivera.takvim.models;

import java.util.Calendar;

public class PrayerTime {
    private long date_id;
    private Calendar date;
    private String key;
    private String key2;
    private String time;
    private Calendar dt;
    private boolean basic;
    private boolean entered;

    public PrayerTime(long date_id, Calendar date, String key, String key2, String time, Calendar dt, boolean basic, boolean entered) {
        this.date_id = date_id;
        this.date = date;
        this.key = key;
        this.key2 = key2;
        this.time = time;
        this.dt = dt;
        this.basic = basic;
        this.entered = entered;
    }

    public long get_date_id() {
        return date_id;
    }

    public Calendar getDate() {
        return date;
    }

    public String getKey() {
        return key;
    }

    public String getKey2() {
        return key2;
    }

    public String getTime() {
        return time;
    }

    public Calendar getDT() {
        return dt;
    }

    public boolean isBasic() {
        return basic;
    }

    public boolean isEntered() {
        return entered;
    }
}
