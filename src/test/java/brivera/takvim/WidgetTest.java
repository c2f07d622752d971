/*
 * Tests the home-screen widget and the ongoing notification against stored prayer times for
 * yesterday, today and tomorrow, plus today's calendar row, for one city. Views are read by
 * applying the RemoteViews, or by asking the shadow widget manager, and then walking the nine
 * numbered slot layouts. The tests cover a full update with its minute alarm, disabling the
 * widget, which removes the alarm and the SCREEN_ON receiver, the slot layout at two fixed times
 * through Utils.updateWidget, and the foreground notification being posted again on a time tick.
 */
package brivera.takvim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import brivera.takvim.models.Day;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestData.init();
        // CITY_ID matches the rows that insertTimes writes, so the widget finds its times.
        TestData.configure(context, "const", TestData.CITY_ID);
        // Days -1 to 1 are stored because before imsak the first slot comes from yesterday, and
        // teheccud is dated the next day.
        for (int days = -1; days <= 1; days++) {
            TestData.insertTimes(context, days);
        }
        TestData.insertCalendar(context, 0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The shown slots as "label clock"; the one whose background marks the current time is last. */
    private List<String> slots(View view) {
        // Slots are read from 1 to 9, hidden ones are skipped, and the highlighted text is
        // appended as an extra last element, or null when none is marked.
        List<String> slots = new ArrayList<>();
        String highlighted = null;
        for (int slot = 1; slot <= 9; slot++) {
            View layout = view.findViewById(id("layout" + slot));
            if (layout.getVisibility() != View.VISIBLE) continue;
            String text = text(layout, id("tvLabel" + slot)) + " " + text(layout, id("tvClock" + slot));
            slots.add(text);
            // A background counts as the highlight unless it is missing or is a ColorDrawable of
            // colour 0, so slots reset to transparent are not counted.
            if (layout.getBackground() != null
                    && !(layout.getBackground() instanceof ColorDrawable && ((ColorDrawable) layout.getBackground()).getColor() == 0)) {
                highlighted = text;
            }
        }
        slots.add(highlighted);
        return slots;
    }

    /** The widget providers registered for SCREEN_ON. */
    private int screenOnReceivers() {
        int count = 0;
        // Only AppWidget receivers whose filter has SCREEN_ON are counted, so other registered
        // receivers leave the count unchanged.
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof AppWidget && wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_ON)) count++;
        }
        return count;
    }

    private int id(String name) {
        // Ids are looked up by name so that slot numbers can be built in a loop.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    @Test
    public void widgetUpdateDrawsTheDayAndArmsItsTick() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int widgetId = shadowOf(manager).createWidget(AppWidget.class, R.layout.app_widget);
        // The update is sent to this package with the single created widget id.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        shadowOf(Looper.getMainLooper()).idle();

        View view = shadowOf(manager).getViewFor(widgetId);
        assertEquals("Fatih, İstanbul", text(view, R.id.tvLocation));
        assertEquals("Hicri Şemsi: 21 9 1405", text(view, R.id.tvHicri));
        assertEquals("Rumi: 29 Teşrinisani 1442", text(view, R.id.tvRumi));
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), text(view, R.id.tvDayNumber));
        assertEquals("Sabır acıdır, meyvesi tatlıdır.", text(view, R.id.tvGununSozu).trim());
        List<String> slots = slots(view);
        assertTrue(slots.contains("Akşam 17:00"));
        // The exact slot depends on the clock when the test runs, so the test only requires that
        // some slot is highlighted.
        assertNotNull(slots.get(slots.size() - 1));
        assertTrue(text(view, R.id.tvRemainingTimeMinute).endsWith(" dk"));

        // The alarm must carry WIDGET_UPDATE, fire on a whole minute, and be at most a minute
        // away; for example, at 12:00:30 it fires at 12:01:00, 30000 ms later.
        ShadowAlarmManager.ScheduledAlarm tick = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals("brivera.takvim.action.WIDGET_UPDATE", shadowOf(tick.operation).getSavedIntent().getAction());
        assertEquals(0, tick.getTriggerAtMs() % 60000);
        assertTrue(tick.getTriggerAtMs() - System.currentTimeMillis() <= 60000);

        // the tick reaches a new provider; one provider stays registered for SCREEN_ON
        context.sendBroadcast(shadowOf(tick.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screenOnReceivers());
    }

    @Test
    public void disablingTheLastWidgetStopsItsTick() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // what the last widget left: its tick armed and its provider registered for SCREEN_ON
        new AppWidget().onUpdate(context, AppWidgetManager.getInstance(context), new int[0]);
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());
        // The broadcast is aimed at the provider component.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(context, AppWidget.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        assertEquals(0, screenOnReceivers());
    }

    @Test
    public void beforeImsakTheFirstSlotIsYesterdaysYatsi() {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        // At 05:15 the next time is imsak at 06:00, which is 45 minutes away; with zero hours the
        // hour field is hidden, and the returned string is the minutes, "45".
        String minutes = Utils.updateWidget(context, new Day(context, TestData.at(0, 5, 15)), views);
        View view = views.apply(context, new FrameLayout(context));
        // The first slot is yesterday's yatsı, then today's seven times, and the last element is
        // the highlighted text.
        assertEquals(List.of("Yatsı 18:30", "İmsak 06:00", "Sabah 06:40", "Güneş 07:30", "Öğle 12:30", "İkindi 15:00",
                "Akşam 17:00", "Yatsı 18:30", "Yatsı 18:30"), slots(view));
        assertEquals("İmsaka", text(view, R.id.tvRemainingTimeText));
        assertEquals(View.GONE, view.findViewById(R.id.tvRemainingTimeHour).getVisibility());
        assertEquals("45 dk", text(view, R.id.tvRemainingTimeMinute));
        assertEquals("45", minutes);

        // in the afternoon the entered öğle is current, counting down to ikindi
        views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        // At 13:00, ikindi at 15:00 is exactly 2 hours away, so the hour field shows "2 sa".
        Utils.updateWidget(context, new Day(context, TestData.at(0, 13, 0)), views);
        view = views.apply(context, new FrameLayout(context));
        // With no slot from yesterday there are seven slots, and öğle, already entered, is the
        // highlighted one.
        assertEquals(List.of("İmsak 06:00", "Sabah 06:40", "Güneş 07:30", "Öğle 12:30", "İkindi 15:00",
                "Akşam 17:00", "Yatsı 18:30", "Öğle 12:30"), slots(view));
        assertEquals("İkindiye", text(view, R.id.tvRemainingTimeText));
        assertEquals("2 sa", text(view, R.id.tvRemainingTimeHour));
    }

    @Test
    public void ongoingNotificationShowsTheTimesAndRedrawsEachMinute() {
        // The service is not run by start; the test takes the queued intent and drives the service
        // through create and startCommand itself.
        ForegroundService.start(context);
        Intent started = shadowOf((android.app.Application) context).getNextStartedService();
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(Utils.FOREGROUND_SERVICE_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        // The big view uses the same slot ids as the widget, so slots() reads it too.
        View view = notification.bigContentView.apply(context, new FrameLayout(context));
        List<String> slots;
        assertEquals("Fatih, İstanbul", text(view, R.id.tvLocation));
        slots = slots(view);
        assertTrue(slots.contains("İmsak 06:00"));
        assertNotNull(slots.get(slots.size() - 1));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification before = shadowOf(manager).getNotification(Utils.FOREGROUND_SERVICE_NOTIFICATION_ID);
        // After the tick a different Notification object is held under the same id, which shows it
        // was posted again.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        Notification after = shadowOf(manager).getNotification(Utils.FOREGROUND_SERVICE_NOTIFICATION_ID);
        assertNotNull(after);
        assertNotSame(before, after);
    }
}
