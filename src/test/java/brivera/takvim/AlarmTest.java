package brivera.takvim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import brivera.takvim.workers.DataWorker;
import brivera.takvim.workers.LocationWorker;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private Context context;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        context = TestData.init();
        TestData.configure(context, "const", TestData.CITY_ID);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void alarm(String key, String minute) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(key + "_alarm", true).putString(key + "_alarm_minute", minute).commit();
    }

    /** Today's öğle stored at now plus the given minutes, to the minute. */
    private Calendar ogleIn(int minutes) {
        Calendar ogle = Calendar.getInstance();
        ogle.add(Calendar.MINUTE, minutes);
        ogle.set(Calendar.SECOND, 0);
        ogle.set(Calendar.MILLISECOND, 0);
        DBOpenHelper.getHelper(context).getWritableDatabase().execSQL(
                "UPDATE prayer_times SET dt = ? WHERE _key = 'ogle' AND date_id = (SELECT rowid FROM dates WHERE date = ?)",
                new Object[]{Utils.getDateTimeFormatter().format(ogle.getTime()), Utils.getDateFormatter().format(new java.util.Date())});
        return ogle;
    }

    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    private static Intent intentOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void anAlarmIsSetBeforeTheNextTimeAndOnlyForEnabledTimes() {
        TestData.insertTimes(context, 0);
        TestData.insertTimes(context, 1);
        alarm("ogle", "15");
        Calendar ogle = ogleIn(60);
        Utils.setAlarm(context);
        ShadowAlarmManager.ScheduledAlarm scheduled = onlyAlarm();
        ogle.add(Calendar.MINUTE, -15);
        assertEquals(ogle.getTimeInMillis(), scheduled.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.getType());
        assertEquals("ogle", intentOf(scheduled).getStringExtra("prayer_time"));
        assertEquals("15", intentOf(scheduled).getStringExtra("alarm_minute"));

        // today's time has passed: tomorrow's, 15 minutes before
        ogleIn(-1);
        Utils.setAlarm(context);
        assertEquals(TestData.at(1, 12, 15).getTimeInMillis(), onlyAlarm().getTriggerAtMs());

        // a minute that is no number rings at the time itself
        alarm("ogle", "yarım saat");
        Utils.setAlarm(context);
        assertEquals(TestData.at(1, 12, 30).getTimeInMillis(), onlyAlarm().getTriggerAtMs());

        // disabled again: cancelled
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ogle_alarm", false).commit();
        Utils.setAlarm(context);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void anEnabledTimeWithoutDataNotifies() {
        alarm("ikindi", "10");
        Utils.setAlarm(context);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        Notification notification = shadowOf(notifications).getNotification(Utils.ALARM_NOTIFICATION_ID);
        assertEquals(context.getString(R.string.no_prayer_time_data), notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void alarmScreenShowsTheTimeBeepsAndStops() throws Exception {
        TestData.insertTimes(context, 0);
        TestData.insertTimes(context, 1);
        alarm("ogle", "15");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ogle_beep", true).commit();
        Utils.setAlarm(context);
        ShadowAlarmManager.ScheduledAlarm scheduled = onlyAlarm();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(scheduled.operation);
        Utils.notify(context, R.string.alarm, R.string.ogle, Utils.ALARM_NOTIFICATION_ID);
        final DataSource[] played = new DataSource[1];
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played[0] = source;
            return new ShadowMediaPlayer.MediaInfo(250, 0);
        });

        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, intentOf(scheduled)).setup().get();
        assertEquals("Öğle vaktine 15 dk kaldı", ((TextView) activity.findViewById(R.id.tvPrayerTimeLabel)).getText().toString());
        assertNotNull(played[0]);
        Field player = AlarmActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertTrue(((MediaPlayer) player.get(activity)).isPlaying());
        // the next alarm is set as the screen opens
        assertEquals(1, alarms.getScheduledAlarms().size());

        activity.findViewById(R.id.btnStop).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(notifications).getNotification(Utils.ALARM_NOTIFICATION_ID));
    }

    @Test
    public void bootSetsTheAlarmsAndRunsTheDownload() throws Exception {
        TestData.insertTimes(context, 0);
        TestData.insertTimes(context, 1);
        alarm("aksam", "5");
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("aksam", intentOf(onlyAlarm()).getStringExtra("prayer_time"));
        WorkManager workManager = WorkManager.getInstance(context);
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfosByTag(LocationWorker.class.getName()).get().get(0).getState());
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfosByTag(DataWorker.class.getName()).get().get(0).getState());
    }
}
