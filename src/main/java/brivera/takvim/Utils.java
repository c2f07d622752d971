/*
 * Shared static helpers for a prayer-time calendar app. They post notifications on one channel,
 * schedule an exact alarm per named prayer time from preferences and Day data, download XML from
 * the API URL templates, format and compare dates, and fill a RemoteViews layout with up to nine
 * prayer-time slots plus a countdown. All four notify overloads pass into _notify, and setAlarm
 * calls _setAlarm once per time key. Each of those calls reads settings whose names are built from
 * that key in the default SharedPreferences. updateWidget reads Day.getPrayerTimes, highlights the
 * time now in effect and returns the minutes left when the countdown has no whole hours. The two
 * date formatters are created on first use and then shared by every caller.
 */
package brivera.takvim;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import brivera.takvim.models.Day;
import brivera.takvim.models.PrayerTime;

public class Utils {
    /**
     * Colon-prefixed tokens such as :latitude, :cityID, :baslangic and :bitis are placeholders;
     * this class does not substitute them, so they must be replaced before the URL is passed to
     * downloadXmlContent.
     */
    public static final String API_KONUM = "https://api.prayer-calendar.example/XMLservis.v2.php?tip=konum&latitude=:latitude&longitude=:longitude&limit=1&radius=45";
    public static final String API_GENEL = "https://api.prayer-calendar.example/XMLservis.v2.php?tip=genel&baslangic=:baslangic&bitis=:bitis&cityID=:cityID";
    public static final String API_MAHALLI = "https://api.prayer-calendar.example/XMLservis.v2.php?tip=mahalli&cityID=:cityID";
    public static final String API_TAKVIM = "https://api.prayer-calendar.example/XMLservis.v2.php?tip=takvim&baslangic=:baslangic&bitis=:bitis";
    public static final String API_VAKIT = "https://api.prayer-calendar.example/XMLservis.v2.php?tip=vakit&baslangic=:baslangic&bitis=:bitis&cityID=:cityID";

    /**
     * Every notify overload posts on this channel ID and name.
     */
    public static final String CHANNEL_ID = "Brivera.takvim";
    public static final String CHANNEL_NAME = "Türkiye Takvimi";
    public static final String FOREGROUND_SERVICE_CHANNEL_ID = "Brivera.takvim.foreground_service";
    public static final String FOREGROUND_SERVICE_CHANNEL_NAME = "Türkiye Takvimi Bildirim Çubuğu Widgeti";
    /**
     * Each ID is its own notification slot: posting again with an ID already shown replaces that
     * notification instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 571;
    public static final int ALARM_NOTIFICATION_ID = 579;
    public static final int LOCATION_WORKER_NOTIFICATION_ID = 575;
    public static final int DATA_WORKER_NOTIFICATION_ID = 577;

    public static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 573;

    /**
     * Created lazily by getDateFormatter and getDateTimeFormatter and then reused by every caller.
     */
    private static SimpleDateFormat dateFormatter;
    private static SimpleDateFormat dateTimeformatter;

    /**
     * Posts under NOTIFICATION_ID, so each call replaces the previous general notification;
     * tapping opens MainActivity.
     */
    public static void notify(Context context, int contentTitleRes, int contentTextRes) {
        _notify(context, context.getString(contentTitleRes), context.getString(contentTextRes), NOTIFICATION_ID, CHANNEL_ID, CHANNEL_NAME, null);
    }

    public static void notify(Context context, int contentTitleRes, int contentTextRes, int notificationID) {
        _notify(context, context.getString(contentTitleRes), context.getString(contentTextRes), notificationID, CHANNEL_ID, CHANNEL_NAME, null);
    }

    /**
     * A non-null pendingIntent replaces the default action of opening MainActivity when the
     * notification is tapped.
     */
    public static void notify(Context context, int contentTitleRes, int contentTextRes, int notificationID, PendingIntent pendingIntent) {
        _notify(context, context.getString(contentTitleRes), context.getString(contentTextRes), notificationID, CHANNEL_ID, CHANNEL_NAME, pendingIntent);
    }

    public static void notify(Context context, String contentTitle, String contentText, int notificationID) {
        _notify(context, contentTitle, contentText, notificationID, CHANNEL_ID, CHANNEL_NAME, null);
    }

    /**
     * Builds the default tap action first, creates or reuses the channel on Android O and later,
     * then configures and posts the notification under notificationID.
     */
    private static void _notify(Context context, String contentTitle, String contentText, int notificationID, String channelID, String channelName, PendingIntent pendingIntent) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // The default PendingIntent always uses request code 0 with FLAG_UPDATE_CURRENT, so every
        // notification without a custom intent shares one PendingIntent that opens MainActivity
        // above its parent stack.
        if (pendingIntent == null)
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar now = Calendar.getInstance();

        NotificationManager mNotificationManager = null;
        NotificationChannel notificationChannel;
        Notification.Builder mBuilder = null;
        // The channel-aware Builder constructor exists only from Android O; recreating a channel
        // whose ID already exists keeps the settings the user chose for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mBuilder = new Notification.Builder(context, channelID);
        } else {
            mBuilder = new Notification.Builder(context);
        }
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        // With auto-cancel off, tapping the notification opens its intent but leaves the
        // notification shown.
        mBuilder.setAutoCancel(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //noinspection WrongConstant (-1 (SECRET), 0 (PRIVATE) or 1 (PUBLIC))
            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mBuilder.setShowWhen(true);
        }
        // The timestamp shown is the moment of posting, not the prayer time the message refers to.
        mBuilder.setWhen(now.getTimeInMillis());
        mBuilder.setPriority(Notification.PRIORITY_MAX);

        mBuilder.setContentTitle(contentTitle);
        mBuilder.setContentText(contentText);

        // BigTextStyle repeats the text so that text longer than one line can be expanded and read
        // in full.
        mBuilder.setStyle(new Notification.BigTextStyle(mBuilder).bigText(contentText));

        mBuilder.setContentIntent(pendingIntent);

        // Fetched again because on versions before O the variable is still null at this point.
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationID, mBuilder.build());
    }

    /**
     * Request codes 101 to 118 give each of the 18 keys its own PendingIntent, so scheduling one
     * key never overwrites another; calling this again reschedules or cancels every key from the
     * current settings.
     */
    public static void setAlarm(Context context) {
        _setAlarm(context, 101, "seher");
        _setAlarm(context, 102, "imsak");
        _setAlarm(context, 103, "sabah");
        _setAlarm(context, 104, "gunes");
        _setAlarm(context, 105, "israk");
        _setAlarm(context, 106, "dahve");
        _setAlarm(context, 107, "kerahet");
        _setAlarm(context, 108, "kible");
        _setAlarm(context, 109, "ogle");
        _setAlarm(context, 110, "ikindi");
        _setAlarm(context, 111, "asrisani");
        _setAlarm(context, 112, "isfirar");
        _setAlarm(context, 113, "aksam");
        _setAlarm(context, 114, "istibak");
        _setAlarm(context, 115, "yatsi");
        _setAlarm(context, 116, "isaisani");
        _setAlarm(context, 117, "geceyarisi");
        _setAlarm(context, 118, "teheccud");
    }

    /**
     * Reads today's and tomorrow's time for the key, moves both earlier by the <key>_alarm_minute
     * setting, picks whichever still lies ahead, and schedules it when <key>_alarm is on or
     * cancels it when it is off.
     */
    private static void _setAlarm(Context context, int requestCode, String prayerTime) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar now = Calendar.getInstance();
        Day day = new Day(context, now);

        Calendar cal_prayerTime = day.getPrayerTime(prayerTime).getDT();
        Calendar cal_prayerTime_tomorrow = day.getTomorrow().getPrayerTime(prayerTime).getDT();

        Intent intent = new Intent(context, AlarmActivity.class);
        int alarmMinute = 0;
        // A missing setting gives 0 and a non-numeric one leaves 0, so the alarm fires at the
        // prayer time itself. Example: ogle at 12:30 with ogle_alarm_minute "15" gives 12:15.
        try {
            alarmMinute = Integer.parseInt(preferences.getString(prayerTime + "_alarm_minute", "0"));
        } catch (NumberFormatException nfe) {
        }
        // A null time means no data is stored for that day; skipping the shift avoids a
        // NullPointerException here.
        if (cal_prayerTime != null) {
            cal_prayerTime.add(Calendar.MINUTE, -1 * alarmMinute);
        }
        if (cal_prayerTime_tomorrow != null) {
            cal_prayerTime_tomorrow.add(Calendar.MINUTE, -1 * alarmMinute);
        }
        intent.putExtra("alarm_minute", String.valueOf(alarmMinute));
        Calendar cal = null;
        // Example: at 13:00 with today's shifted ogle at 12:15, now is not before it, so
        // tomorrow's 12:15 is chosen. When today's time is null, compareTo throws, the catch
        // leaves cal null, and the no-data branch below handles it.
        try {
            if (now.compareTo(cal_prayerTime) >= 0)
                cal = cal_prayerTime_tomorrow;
            else
                cal = cal_prayerTime;
        } catch (NullPointerException e) {
        }

        AlarmManager alarmMgr;

        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        intent.putExtra("alarm", true);
        intent.putExtra("alarm_ringtone", preferences.getString(prayerTime + "_alarm_ringtone", ""));
        intent.putExtra("alarm_vibrate", preferences.getBoolean(prayerTime + "_alarm_vibrate", false));
        intent.putExtra("beep", preferences.getBoolean(prayerTime + "_beep", false));
        intent.putExtra("beep_vibrate", preferences.getBoolean(prayerTime + "_beep_vibrate", false));
        intent.putExtra("prayer_time", prayerTime);

        // PendingIntent matching ignores extras, so the same activity and requestCode always give
        // the same PendingIntent: cancel removes the alarm set earlier, and FLAG_UPDATE_CURRENT
        // replaces the old extras with the current settings.
        PendingIntent alarmIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // When the alarm is enabled but no time could be chosen, the user is told through
        // ALARM_NOTIFICATION_ID and nothing is scheduled.
        if (preferences.getBoolean(prayerTime + "_alarm", false)) {
            if (cal == null) {
                Utils.notify(context, R.string.alarm, R.string.no_prayer_time_data, Utils.ALARM_NOTIFICATION_ID);
                return;
            }
            // setExactAndAllowWhileIdle can fire during Doze from Android M on; from KitKat on,
            // plain set may be delayed by batching, so setExact is used; before KitKat, set is
            // already exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmIntent);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmIntent);
            else
                alarmMgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmIntent);
        } else
            alarmMgr.cancel(alarmIntent);
    }

    /**
     * Maps each alarm sound's URI string, with its ID appended after a slash, to its title; a
     * HashMap keeps no order, and an entry with an equal key replaces the earlier one.
     */
    public static Map<String, String> getRingtone(Context context) {
        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(RingtoneManager.TYPE_ALARM);
        Cursor cursor = manager.getCursor();
        Map<String, String> list = new HashMap<>();
        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            String path = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            list.put(path, title);
        }
        cursor.close();
        return list;
    }

    /**
     * From Android M on, opens the system dialog asking to exempt this package from battery
     * optimization, but only when it is not exempt already; on older versions it does nothing.
     */
    public static void batteryOptimization(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                context.startActivity(intent);
            }
        }
    }

    /**
     * True when either fine or coarse location is granted; before Android M permissions are
     * granted at install, so the result is always true there.
     */
    public static boolean locationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the whole response into memory using the platform default charset. A connect timeout
     * of 5 s is set but no read timeout, so a stalled read can block. The reader is closed even if
     * a read throws.
     */
    public static String downloadXmlContent(String url) throws Exception {
        // The setting takvim.server (e.g. http://127.0.0.1:8765) takes the place of the scheme and host.
        String server = System.getProperty("takvim.server");
        if (server != null) url = url.replaceFirst("^[a-zA-Z]+://[^/]+", server);
        URL u = new URL(url);
        URLConnection urlConnection = u.openConnection();
        urlConnection.setDoOutput(true);
        // Turning caches off makes each call fetch fresh data instead of a stored response.
        urlConnection.setUseCaches(false);
        urlConnection.setConnectTimeout(5000);

        InputStream inputStream = urlConnection.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        // Reads in 1024-char chunks and appends only the l chars actually read, so a short final
        // chunk adds no leftover chars from the previous read.
        char[] tmp = new char[1024];
        int l;
        StringBuilder sb = new StringBuilder();

        try {
            while ((l = bufferedReader.read(tmp)) != -1) {
                sb.append(tmp, 0, l);
            }
        } finally {
            bufferedReader.close();
        }

        return sb.toString();
    }

    /**
     * The pattern is yyyy-MM-dd and uses the default locale and time zone; strings in this form
     * sort in date order.
     */
    public static SimpleDateFormat getDateFormatter() {
        if (dateFormatter == null)
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormatter;
    }

    /**
     * The pattern is yyyy-MM-dd HH:mm on a 24-hour clock, without seconds.
     */
    public static SimpleDateFormat getDateTimeFormatter() {
        if (dateTimeformatter == null)
            dateTimeformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return dateTimeformatter;
    }

    /**
     * Returns start minus end in whole days, truncated toward zero. Example: start on the 3rd at
     * 00:00 and end on the 1st at 00:00 give 2; swapped they give -2; a 36-hour gap gives 1.
     */
    public static long daysBetween(Calendar startDate, Calendar endDate) {
        long end = endDate.getTimeInMillis();
        long start = startDate.getTimeInMillis();
        return TimeUnit.MILLISECONDS.toDays(start - end);
    }

    /**
     * HOUR_OF_DAY is set after HOUR, so the later field decides the hour and the result is
     * midnight at the start of the same date in the calendar's zone.
     */
    public static void resetTime(Calendar cal) {
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Returns the full epoch milliseconds of the calendar, date included, not only the time of
     * day.
     */
    public static long getHMS(Calendar cal) {
        return cal.getTimeInMillis();
    }

    /**
     * Resets all nine slots and the countdown, chooses colors and backgrounds by layout type, and
     * fills one slot per entry from day.getPrayerTimes(true). It then highlights the entry in
     * effect, writes the time left until the next one and returns the minutes only when no whole
     * hour remains.
     */
    public static String updateWidget(Context context, Day day, RemoteViews remoteViews) {
        Intent intent;
        PendingIntent pendingIntent;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String city_name = preferences.getString("city_name", "");
        String city_province = preferences.getString("city_province", "");
        int bg_app_widget_normal;
        int bg_app_widget_today;
        int bg_fg_service_normal;
        int bg_fg_service_today;
        int color;

        remoteViews.setImageViewResource(R.id.imgLocation, android.R.drawable.ic_menu_mylocation);
        // With no stored city the text reads just ", ".
        remoteViews.setTextViewText(R.id.tvLocation, city_name + ", " + city_province);

        // Every slot is hidden first so that slots beyond a shorter list stay hidden; the loop
        // makes visible only the slots it fills.
        remoteViews.setViewVisibility(R.id.layout1, View.GONE);
        remoteViews.setViewVisibility(R.id.layout2, View.GONE);
        remoteViews.setViewVisibility(R.id.layout3, View.GONE);
        remoteViews.setViewVisibility(R.id.layout4, View.GONE);
        remoteViews.setViewVisibility(R.id.layout5, View.GONE);
        remoteViews.setViewVisibility(R.id.layout6, View.GONE);
        remoteViews.setViewVisibility(R.id.layout7, View.GONE);
        remoteViews.setViewVisibility(R.id.layout8, View.GONE);
        remoteViews.setViewVisibility(R.id.layout9, View.GONE);

        // The app_widget layout gets grey stars, a tap action that opens MainActivity and its own
        // backgrounds; any other layout gets the logo and the fg_service backgrounds instead.
        if (remoteViews.getLayoutId() == R.layout.app_widget) {
            remoteViews.setImageViewResource(R.id.imgStar1, R.drawable.star_gray);
            remoteViews.setImageViewResource(R.id.imgStar2, R.drawable.star_gray);
            remoteViews.setImageViewResource(R.id.imgStar3, R.drawable.star_gray);
            remoteViews.setImageViewResource(R.id.imgStar4, R.drawable.star_gray);
            remoteViews.setImageViewResource(R.id.imgStar5, R.drawable.star_gray);
            remoteViews.setImageViewResource(R.id.imgStar6, R.drawable.star_gray);

            color = context.getResources().getColor(R.color.which_prayer_time_color);
            intent = new Intent(context, MainActivity.class);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.layout, pendingIntent);

            bg_app_widget_normal = R.drawable.app_widget_prayer_time_bg_next_day;
            bg_app_widget_today = R.drawable.app_widget_active_prayer_time_bg_prev_day;
        } else {
            color = context.getResources().getColor(android.R.color.secondary_text_light);
            remoteViews.setImageViewResource(R.id.imgLogo, R.mipmap.ic_launcher);
            bg_fg_service_normal = R.drawable.fg_service_prayer_time_bg_next_day;
            bg_fg_service_today = R.drawable.fg_service_active_prayer_time_bg_prev_day;
            bg_app_widget_normal = bg_fg_service_normal;
            bg_app_widget_today = bg_fg_service_today;
        }
        // Each slot's background is reset to color 0 (transparent) and its texts to the normal
        // color, so a highlight from an earlier update does not linger.
        remoteViews.setInt(R.id.layout1, "setBackgroundColor", 0);
        remoteViews.setTextColor(R.id.tvLabel1, color);
        remoteViews.setTextColor(R.id.tvClock1, color);
        remoteViews.setInt(R.id.layout2, "setBackgroundColor", 0);
        remoteViews.setTextColor(R.id.tvLabel2, color);
        remoteViews.setTextColor(R.id.tvClock2, color);
        remoteViews.setInt(R.id.layout3, "setBackgroundColor", 0);
        remoteViews.setTextColor(R.id.tvLabel3, color);
        remoteViews.setTextColor(R.id.tvClock3, color);
        remoteViews.setInt(R.id.layout4, "setBackgroundColor", 0);
        remoteViews.setTextColor(R.id.tvLabel4, color);
        remoteViews.setTextColor(R.id.tvClock4, color);
        remoteViews.setInt(R.id.layout5, "setBackgroundColor", 0);
        remoteViews.setTextColor(R.id.tvLabel5, color);
        remoteViews.setTextColor(R.id.tvClock5, color);
        remoteViews.setInt(R.id.layout6, "setBackgroundColor", 0);
        remoteViews.setTextColor(R.id.tvLabel6, color);
        remoteViews.setTextColor(R.id.tvClock6, color);
        remoteViews.setInt(R.id.layout7, "setBackgroundColor", 0);
        remoteViews.setTextColor(R.id.tvLabel7, color);
        remoteViews.setTextColor(R.id.tvClock7, color);
        remoteViews.setInt(R.id.layout8, "setBackgroundColor", 0);
        remoteViews.setTextColor(R.id.tvLabel8, color);
        remoteViews.setTextColor(R.id.tvClock8, color);
        remoteViews.setInt(R.id.layout9, "setBackgroundColor", 0);
        remoteViews.setTextColor(R.id.tvLabel9, color);
        remoteViews.setTextColor(R.id.tvClock9, color);

        remoteViews.setTextViewText(R.id.tvRemainingTimeText, "");
        remoteViews.setTextViewText(R.id.tvRemainingTimeMinute, "");
        remoteViews.setTextViewText(R.id.tvRemainingTimeHour, "");

        // The which_prayer_time_* ids mark the slot to highlight and prayerTime the entry in
        // effect. methodName and which_prayer_time are set only when slot 1 shows a previous-day
        // entry; they then choose a drawable background over the default highlight color.
        String remaining_minutes = null;
        LinkedHashMap<String, PrayerTime> hashMap = day.getPrayerTimes(true);
        int which_prayer_time = 0;
        int which_prayer_time_id = 0;
        int which_prayer_time_label = 0;
        int which_prayer_time_clock = 0;
        int slot = 0;
        String methodName = null;
        PrayerTime prayerTime = null;
        if (hashMap != null) {
            Iterator<Map.Entry<String, PrayerTime>> it = hashMap.entrySet().iterator();
            while (it.hasNext()) {
                // There are only nine layout slots. The check runs before slot++, so it stops once
                // slot 9 is filled.
                if (slot >= 9) break;
                Map.Entry<String, PrayerTime> entry = it.next();
                PrayerTime model = entry.getValue();
                slot++;

                // The first slot can stand for the previous evening. Before imsak and after
                // yesterday's yatsi, slot 1 shows yesterday's yatsi as the current time. slot
                // becomes 2 so that this day's first entry takes slot 2.
                if (slot == 1 && !model.getKey().equals("yatsi")) {
                    PrayerTime yatsiPrayerTime = day.getYesterday().getPrayerTime("yatsi");
                    if (yatsiPrayerTime.getDT() != null && (day.getCalNow().compareTo(yatsiPrayerTime.getDT()) >= 0 && day.getCalNow().compareTo(day.getPrayerTime("imsak").getDT()) < 0)) {
                        which_prayer_time_id = context.getResources().getIdentifier("layout1", "id", context.getPackageName());
                        which_prayer_time_label = context.getResources().getIdentifier("tvLabel1", "id", context.getPackageName());
                        which_prayer_time_clock = context.getResources().getIdentifier("tvClock1", "id", context.getPackageName());

                        remoteViews.setViewVisibility(which_prayer_time_id, View.VISIBLE);
                        String label;
                        // With eight or more entries every label is cut to its first three
                        // characters so the row fits.
                        if (hashMap.size() >= 8) {
                            label = context.getString(R.string.yatsi).substring(0, 3);
                        } else {
                            label = context.getString(R.string.yatsi);
                        }
                        remoteViews.setTextViewText(which_prayer_time_label, label);
                        remoteViews.setTextViewText(which_prayer_time_clock, yatsiPrayerTime.getTime());
                        slot = 2;
                        prayerTime = yatsiPrayerTime;
                        methodName = "setBackgroundResource";
                        which_prayer_time = bg_app_widget_today;
                    }
                } else if (slot == 1 && model.getKey().equals("yatsi")) { // check yatsi
                    // When the list starts with yatsi and now is at or after yesterday's aksam but
                    // before this yatsi, slot 1 shows yesterday's aksam as the current time and
                    // the yatsi entry moves to slot 2.
                    PrayerTime aksamPrayerTimePrev = day.getYesterday().getPrayerTime("aksam");
                    if (model.getDT() != null && aksamPrayerTimePrev.getDT() != null && (day.getCalNow().compareTo(aksamPrayerTimePrev.getDT()) >= 0 && day.getCalNow().compareTo(model.getDT()) < 0)) {
                        which_prayer_time_id = context.getResources().getIdentifier("layout1", "id", context.getPackageName());
                        which_prayer_time_label = context.getResources().getIdentifier("tvLabel1", "id", context.getPackageName());
                        which_prayer_time_clock = context.getResources().getIdentifier("tvClock1",
                                "id", context.getPackageName());

                        remoteViews.setViewVisibility(which_prayer_time_id, View.VISIBLE);
                        String label;
                        if (hashMap.size() >= 8) {
                            label = context.getString(R.string.aksam).substring(0, 3);
                        } else {
                            label = context.getString(R.string.aksam);
                        }
                        remoteViews.setTextViewText(which_prayer_time_label, label);
                        remoteViews.setTextViewText(which_prayer_time_clock, aksamPrayerTimePrev.getTime());
                        prayerTime = aksamPrayerTimePrev;
                        which_prayer_time = bg_app_widget_today;
                        slot = 2;
                        methodName = "setBackgroundResource";
                    }
                }
                // Views are found by name, so the layout must define layout1 to layout9, tvLabel1
                // to tvLabel9 and tvClock1 to tvClock9; slot already counts the extra slot used
                // for a previous-day entry.
                int id = context.getResources().getIdentifier("layout" + slot, "id", context.getPackageName());
                int tvLabel = context.getResources().getIdentifier("tvLabel" + slot, "id", context.getPackageName());
                int tvClock = context.getResources().getIdentifier("tvClock" + slot, "id", context.getPackageName());

                // When several entries report isEntered, the last one in iteration order becomes
                // the highlighted slot.
                if (model.isEntered()) {
                    which_prayer_time_id = id;
                    prayerTime = model;
                    which_prayer_time_label = tvLabel;
                    which_prayer_time_clock = tvClock;
                }

                remoteViews.setViewVisibility(id, View.VISIBLE);
                String label;
                // The label is the string resource named after the entry's key, so each key needs
                // a string resource with exactly that name.
                label = context.getString(context.getResources().getIdentifier(model.getKey(), "string", context.getPackageName()));
                if (hashMap.size() >= 8) {
                    label = label.substring(0, 3);
                }
                remoteViews.setTextViewText(tvLabel, label);
                remoteViews.setTextViewText(tvClock, model.getTime());
                // A yatsi falling on a later date than now gets the next-day background. The
                // yyyy-MM-dd texts compare across month and year ends.
                if (model.getKey().equals("yatsi") && model.getDT() != null && getDateFormatter().format(model.getDT().getTime()).compareTo(getDateFormatter().format(day.getCalNow().getTime())) > 0) {
                    remoteViews.setInt(context.getResources().getIdentifier("layout" + slot, "id", context.getPackageName()), "setBackgroundResource", bg_app_widget_normal);
                }
            }
        }

        // Without a previous-day entry, the highlight uses setBackgroundColor with
        // which_prayer_time_bg; otherwise it uses setBackgroundResource with the drawable chosen
        // earlier. Either way the slot's texts take the highlight color.
        if (which_prayer_time_id != 0) {
            remoteViews.setInt(which_prayer_time_id, methodName == null ? "setBackgroundColor" : methodName, which_prayer_time == 0 ? context.getResources().getColor(R.color.which_prayer_time_bg) : which_prayer_time);
            remoteViews.setTextColor(which_prayer_time_label, context.getResources().getColor(R.color.which_prayer_time_color));
            remoteViews.setTextColor(which_prayer_time_clock, context.getResources().getColor(R.color.which_prayer_time_color));
        }

        long[] remaining_time = null;
        if (prayerTime != null) {
            // When the current yatsi's key2 differs from today's yatsi, it belongs to the previous
            // evening, so the countdown runs to today's imsak; otherwise it runs to tomorrow's
            // imsak.
            if (prayerTime.getKey().equals("yatsi")) {
                remoteViews.setTextViewText(R.id.tvRemainingTimeText, context.getString(R.string.imsaka));
                if (day.getPrayerTime("yatsi").getKey2() != prayerTime.getKey2()) {
                    remaining_time = day.getRemainingTime(day.getPrayerTime("imsak").getDT());
                } else {
                    remaining_time = day.getRemainingTime(day.getTomorrow().getPrayerTime("imsak").getDT());
                }
            } else if (prayerTime.getKey().equals("imsak")) {
                remoteViews.setTextViewText(R.id.tvRemainingTimeText, context.getString(R.string.sabaha));
                remaining_time = day.getRemainingTime(day.getPrayerTime("sabah").getDT());
            } else if (prayerTime.getKey().equals("sabah")) {
                remoteViews.setTextViewText(R.id.tvRemainingTimeText, context.getString(R.string.gunese));
                remaining_time = day.getRemainingTime(day.getPrayerTime("gunes").getDT());
            } else if (prayerTime.getKey().equals("gunes")) {
                remoteViews.setTextViewText(R.id.tvRemainingTimeText, context.getString(R.string.ogleye));
                remaining_time = day.getRemainingTime(day.getPrayerTime("ogle").getDT());
            } else if (prayerTime.getKey().equals("ogle")) {
                remoteViews.setTextViewText(R.id.tvRemainingTimeText, context.getString(R.string.ikindiye));
                remaining_time = day.getRemainingTime(day.getPrayerTime("ikindi").getDT());
            } else if (prayerTime.getKey().equals("ikindi")) {
                remoteViews.setTextViewText(R.id.tvRemainingTimeText, context.getString(R.string.aksama));
                remaining_time = day.getRemainingTime(day.getPrayerTime("aksam").getDT());
            } else if (prayerTime.getKey().equals("aksam")) {
                remoteViews.setTextViewText(R.id.tvRemainingTimeText, context.getString(R.string.yatsiya));
                if (!prayerTime.getKey2().equals(day.getPrayerTime("aksam").getKey2())) {
                    remaining_time = day.getRemainingTime(day.getYesterday().getPrayerTime("yatsi").getDT());
                } else {
                    remaining_time = day.getRemainingTime(day.getPrayerTime("yatsi").getDT());
                }
            }

            // remaining_time[0] holds hours and remaining_time[1] holds minutes. When the hours
            // are zero, the hour view is hidden and the minute count is returned as a string for
            // the caller. Otherwise null is returned.
            if (remaining_time != null) {
                // Example: 0 h 42 min hides the hour view, shows "42" plus the minute unit and
                // returns "42"; 2 h 5 min shows "2" plus the hour unit and "5" plus the minute
                // unit and returns null.
                if (remaining_time[0] != 0) {
                    remoteViews.setViewVisibility(R.id.tvRemainingTimeHour, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.tvRemainingTimeHour, String.valueOf(remaining_time[0]) + " " + context.getString(R.string.h));
                } else {
                    remoteViews.setViewVisibility(R.id.tvRemainingTimeHour, View.GONE);
                    remaining_minutes = String.valueOf(remaining_time[1]);
                }
                remoteViews.setTextViewText(R.id.tvRemainingTimeMinute, String.valueOf(remaining_time[1]) + " " + context.getString(R.string.min));
            }
        }

        return remaining_minutes;
    }

    /**
     * Multiplies by the screen density and adds 0.5 before truncating, which rounds positive
     * values to the nearest pixel. Example: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    public static int DPI2PX(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Passing -1 accepts any connected network; any other value must equal the active network's
     * type, such as ConnectivityManager.TYPE_WIFI. With no active network the result is false.
     */
    public static boolean isConnected(Context context, int type/*ConnectivityManager.TYPE_*/) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (type == -1 || type == activeNetwork.getType()) return true;
        }
        return false;
    }

    /**
     * Optionally vibrates for 30 ms, then opens a chooser for sharing plain text under the given
     * title.
     */
    public static void share(Context context, String subject, String text, String title, boolean vibrate) {
        if (vibrate) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(30);
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(sendIntent, title);
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an Activity,
        // such as a service or widget provider.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
