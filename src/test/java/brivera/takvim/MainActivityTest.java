package brivera.takvim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import brivera.takvim.models.Day;
import brivera.takvim.ui.main.FrontLeafFragment;
import brivera.takvim.widgets.NScrollView;
import brivera.takvim.workers.NotificationPolicyPermissionActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        context = TestData.init();
        TestData.configure(context, "const", TestData.CITY_ID);
        for (int days = -1; days <= 1; days++) {
            TestData.insertTimes(context, days);
            TestData.insertCalendar(context, days);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private FrontLeafFragment front(int hour, int minute) {
        FrontLeafFragment fragment = (FrontLeafFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frontLeaf);
        fragment.updateUI(new Day(activity, TestData.at(0, hour, minute)));
        return fragment;
    }

    /** The table's rows as "label clock" (group rows as their title) and the highlighted row. */
    private List<String> rows(String[] highlighted) {
        List<String> rows = new ArrayList<>();
        TableLayout table = activity.findViewById(R.id.tableLayout);
        int highlight = context.getResources().getColor(R.color.which_prayer_time_bg);
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            TextView group = row.findViewById(R.id.tvGroup);
            if (group != null) {
                rows.add(group.getText().toString());
                continue;
            }
            String text = ((TextView) row.findViewById(R.id.tvLabel)).getText() + " " + ((TextView) row.findViewById(R.id.tvClock)).getText();
            rows.add(text);
            if (row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == highlight) {
                highlighted[0] = text;
            }
        }
        return rows;
    }

    private List<Intent> startedActivities() {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            intents.add(intent);
        }
        return intents;
    }

    private static void pull(NScrollView view, int step) {
        long time = SystemClock.uptimeMillis();
        View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
        float y = 600;
        listener.onTouch(view, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 0; i < 8; i++) {
            y += step;
            listener.onTouch(view, MotionEvent.obtain(time, time + 20 * (i + 1), MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        listener.onTouch(view, MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 100, y, 0));
    }

    @Test
    public void frontLeafShowsTheDayItsTimesAndTheCountdown() throws Exception {
        front(13, 0);
        assertEquals("Fatih, İstanbul namaz vakitleri", text(R.id.tvLocation));
        assertEquals("Hicri Şemsi: 21 9 1405", text(R.id.tvHicriSemsi));
        assertEquals("Rumi: 29 Teşrinisani 1442", text(R.id.tvRumi));
        assertEquals("Kasım 35", text(R.id.tvHizirKasim));
        assertEquals("21 Cemaziyelahir 1448", text(R.id.tvHicriTarih));
        assertEquals(String.valueOf(TestData.at(0, 0, 0).get(java.util.Calendar.DAY_OF_MONTH)), text(R.id.tvDayNumber));
        assertEquals("Erbain - Güneş 2.34'te doğar", text(R.id.tvEzaniDurum));
        assertEquals("Sabır acıdır, meyvesi tatlıdır.", text(R.id.tvGununSozu).trim());
        assertEquals("Bugün bir olay oldu.", text(R.id.tvGununOlayi).trim());
        Field prayerTimes = Day.class.getDeclaredField("cursorPrayerTime");
        prayerTimes.setAccessible(true);
        assertTrue(((Cursor) prayerTimes.get(new Day(activity, TestData.at(0, 13, 0)))).isClosed());

        String[] active = new String[1];
        assertEquals(List.of("İmsak 06:00", "Sabah 06:40", "Güneş 07:30", "Öğle 12:30", "İkindi 15:00", "Akşam 17:00", "Yatsı 18:30"), rows(active));
        assertEquals("Öğle 12:30", active[0]);
        assertEquals("İkindiye", text(R.id.tvRemainingTimeText));
        assertEquals("2 sa", text(R.id.tvRemainingTimeHour));
        assertEquals("0 dk", text(R.id.tvRemainingTimeMinute));
    }

    @Test
    public void showAllAddsTheOtherTimesAndTomorrowsGroup() {
        front(13, 0);
        activity.findViewById(R.id.btnShowAll).performClick();
        assertEquals("Sadece seçilenleri göster", text(R.id.btnShowAll));
        String[] active = new String[1];
        List<String> rows = rows(active);
        assertEquals(20, rows.size());
        assertTrue(rows.contains("Dahve 10:30"));
        // today's teheccud falls after midnight: it stands under tomorrow's header
        assertEquals("Yarının vakitleri", rows.get(rows.lastIndexOf("Teheccüd 02:30") - 1));
        assertEquals("Öğle 12:30", active[0]);
    }

    @Test
    public void activeTimeAndCountdownTargetFollowTheClock() {
        // tomorrow's imsak comes two minutes earlier than today's
        String tomorrow = Utils.getDateFormatter().format(TestData.at(1, 0, 0).getTime());
        DBOpenHelper.getHelper(context).getWritableDatabase().execSQL("UPDATE prayer_times SET time = '05:58', dt = ? WHERE _key = 'imsak'"
                + " AND date_id = (SELECT rowid FROM dates WHERE date = ?)", new Object[]{tomorrow + " 05:58", tomorrow});
        front(7, 0);
        String[] active = new String[1];
        rows(active);
        assertEquals("Sabah 06:40", active[0]);
        assertEquals("Güneşe", text(R.id.tvRemainingTimeText));
        assertEquals(View.GONE, activity.findViewById(R.id.tvRemainingTimeHour).getVisibility());
        assertEquals("30 dk", text(R.id.tvRemainingTimeMinute));

        // after midnight and before imsak, yesterday's yatsi is still the current time
        front(1, 0);
        List<String> rows = rows(active);
        assertEquals(List.of("Dünün vakitleri", "Yatsı 18:30", "Bugünün vakitleri"), rows.subList(0, 3));
        assertEquals("Yatsı 18:30", active[0]);
        assertEquals("İmsaka", text(R.id.tvRemainingTimeText));
        assertEquals("5 sa", text(R.id.tvRemainingTimeHour));
        assertEquals("0 dk", text(R.id.tvRemainingTimeMinute));
        // after yesterday's hidden teheccud, still today's imsak
        front(3, 0);
        assertEquals("İmsaka", text(R.id.tvRemainingTimeText));
        assertEquals("3 sa", text(R.id.tvRemainingTimeHour));
        assertEquals("0 dk", text(R.id.tvRemainingTimeMinute));

        // another day is shown without highlight or countdown
        ((FrontLeafFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frontLeaf))
                .updateUI(new Day(activity, TestData.at(1, 13, 0)));
        active[0] = null;
        rows(active);
        assertEquals(null, active[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.tvRemainingTimeText).getVisibility());
    }

    @Test
    public void backLeafShowsNameMealAndArticles() {
        activity.onNextPage();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backLeaf).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frontLeaf).getVisibility());
        assertEquals("İsim: Ahmet, Ayşe - Yemek: Mercimek çorbası", text(R.id.tvIsimYemek));
        assertEquals("Birinci yazı 0", text(R.id.tvYazi1Baslik));
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.wvYazi1Metin)).getLastLoadData().data.contains("Birinci metin"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutYazi2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutYazi3).getVisibility());
    }

    @Test
    public void pullingALeafPagesFrontBackThenTheNextDay() {
        pull(activity.findViewById(R.id.scrollFrontLeaf), -40);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backLeaf).getVisibility());
        assertEquals("Birinci yazı 0", text(R.id.tvYazi1Baslik));

        pull(activity.findViewById(R.id.scrollBackLeaf), -40);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frontLeaf).getVisibility());
        assertEquals(String.valueOf(TestData.at(1, 0, 0).get(java.util.Calendar.DAY_OF_MONTH)), text(R.id.tvDayNumber));

        pull(activity.findViewById(R.id.scrollFrontLeaf), 40);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backLeaf).getVisibility());
        assertEquals("Birinci yazı 0", text(R.id.tvYazi1Baslik));
    }

    @Test
    public void previousFromTodaysFrontIsYesterdaysBack() {
        activity.onPrevPage();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backLeaf).getVisibility());
        assertEquals("Birinci yazı -1", text(R.id.tvYazi1Baslik));
        activity.onNextPage();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frontLeaf).getVisibility());
        assertEquals(String.valueOf(TestData.at(0, 0, 0).get(java.util.Calendar.DAY_OF_MONTH)), text(R.id.tvDayNumber));
    }

    @Test
    public void longPressOnTheSayingSharesIt() {
        front(13, 0);
        startedActivities();
        activity.findViewById(R.id.tvGununSozu).performLongClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Günün Sözü", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Günün Sözü\nSabır acıdır"));
        assertTrue(text, text.endsWith(new Day(activity, TestData.at(0, 13, 0)).getDDMMYYYY()
                + " - Takvim - https://play.google.com/store/apps/details?id=brivera.takvim"));
    }

    @Test
    public void menuOpensTheQiblaCompassAndTheLocationSetting() {
        startedActivities();
        shadowOf(activity).clickMenuItem(R.id.action_qibla_compass);
        assertEquals(QiblaCompassActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_location_setting);
        assertEquals(LocationSourceSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void notificationPermissionIsAskedOnceFromTheMainScreen() {
        boolean started = false;
        for (Intent intent : startedActivities()) {
            started |= intent.getComponent() != null && intent.getComponent().getClassName().equals(NotificationPolicyPermissionActivity.class.getName());
        }
        assertTrue(started);

        ActivityController<NotificationPolicyPermissionActivity> controller = Robolectric.buildActivity(NotificationPolicyPermissionActivity.class).setup();
        NotificationPolicyPermissionActivity permission = controller.get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
        Intent settings = shadowOf(permission).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.getAction());
        assertTrue(!permission.isFinishing());

        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        assertTrue(Robolectric.buildActivity(NotificationPolicyPermissionActivity.class).setup().get().isFinishing());
    }
}
