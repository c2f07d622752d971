/*
 * Fills the home-screen widget from today's Day record and the saved city, then keeps it current.
 * setAlarm schedules a broadcast of ACTION back to this provider at the start of the next minute,
 * and a SCREEN_ON registration on the application context redraws the widget when the display
 * turns on. Both paths arrive in onReceive, which redraws through updateAppWidget; that method
 * arms the alarm and the registration again, so each redraw schedules the next. The static
 * screenOnReceiver is the only state shared across provider instances, and onDisabled cancels the
 * alarm and drops that registration when the last widget goes.
 */
package brivera.takvim;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Calendar;

import brivera.takvim.models.Day;

/**
 * Widget provider that redraws every widget instance and re-arms a one-minute alarm on each
 * broadcast it receives while a widget exists.
 */
public class AppWidget extends AppWidgetProvider {
    private String ACTION = "brivera.takvim.action.WIDGET_UPDATE";
    IntentFilter intentFilter;
    private PendingIntent pendingIntent = null;
    // Each broadcast gets a new provider; the one registered for SCREEN_ON is kept here.
    private static AppWidget screenOnReceiver;

    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int[] appWidgetIds, String action) {
        // A fresh Calendar and Day are made per widget id, so every instance shows the date at the
        // moment it is drawn.
        for (int appWidgetId : appWidgetIds) {
            Calendar calendar = Calendar.getInstance();
            Day day = new Day(context, calendar);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String city_name = preferences.getString("city_name", "");
            String city_province = preferences.getString("city_province", "");
            RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.app_widget);

            String default_title = context.getString(R.string.prayer_times_for_city);
            // The ":city_name" placeholder becomes "city, province", for example "Konya, Merkez".
            // With nothing saved, both preferences are empty and it becomes ", ".
            default_title = default_title.replace(":city_name", city_name + ", " + city_province);
            views.setTextViewText(R.id.tvLocation, default_title);

            views.setTextViewText(R.id.tvHicri, context.getString(R.string.hicri_semsi) + ": " + day.getData("hicri_semsi"));
            views.setTextViewText(R.id.tvRumi, context.getString(R.string.rumi) + ": " + day.getData("rumi"));
            views.setTextViewText(R.id.tvKasim, day.getData("hizir_kasim"));
            views.setTextViewText(R.id.tvHicriTarih, day.getData("hicri_tarih"));
            views.setTextViewText(R.id.tvDayNumber, String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            views.setTextViewText(R.id.tvMonth, day.getMonthName() + " " + String.valueOf(calendar.get(Calendar.YEAR)));
            views.setTextViewText(R.id.tvDayName, day.getDayOfWeek());

            // fromHtml parses tags out of the stored fields, and joining the results with a String
            // turns them into plain text.
            views.setTextViewText(R.id.tvEzaniDurum,
                    Html.fromHtml(day.getData("gun_durumu")) + " - " + Html.fromHtml(day.getData("ezani_durum"))
            );

            views.setTextViewText(R.id.tvGununSozu, Html.fromHtml(day.getData("gunun_sozu")));
            views.setTextViewText(R.id.tvGununOlayi, Html.fromHtml(day.getData("gunun_olayi")));

            // All six stars are set to the gray drawable on each draw before Utils.updateWidget
            // receives the views.
            views.setImageViewResource(R.id.imgStar1, R.drawable.star_gray);
            views.setImageViewResource(R.id.imgStar2, R.drawable.star_gray);
            views.setImageViewResource(R.id.imgStar3, R.drawable.star_gray);
            views.setImageViewResource(R.id.imgStar4, R.drawable.star_gray);
            views.setImageViewResource(R.id.imgStar5, R.drawable.star_gray);
            views.setImageViewResource(R.id.imgStar6, R.drawable.star_gray);

            Utils.updateWidget(context.getApplicationContext(), day, views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        // The tick is re-armed on every redraw, so it keeps going only while redraws keep
        // happening.
        setAlarm(context);

        // Unregister the last registered provider first so repeated updates do not stack
        // duplicate SCREEN_ON registrations; when none is registered, IllegalArgumentException is
        // thrown and ignored.
        try {
            context.getApplicationContext().unregisterReceiver(screenOnReceiver);
        }
        catch (IllegalArgumentException e) {}
        screenOnReceiver = this;

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        // registerReceiver is called on the application context because the context handed to a
        // manifest-declared receiver refuses registrations.
        context.getApplicationContext().registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For the standard widget broadcasts, super dispatches to onUpdate, onEnabled or
        // onDisabled. The custom ACTION and SCREEN_ON are not among them, so the code below draws
        // for those.
        super.onReceive(context, intent);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName componentName = new ComponentName(context.getApplicationContext(), AppWidget.class);

        // The ids come from the manager for this provider class, so every placed instance is
        // redrawn, not only ids named in the intent.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        // With no widget left, nothing is drawn and the tick is not armed again.
        if (appWidgetIds.length == 0) return;
        updateAppWidget(context, appWidgetManager, appWidgetIds, intent.getAction());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateAppWidget(context, appWidgetManager, appWidgetIds, "onUpdate");
    }

    /**
     * Runs when the first instance of the widget is placed.
     */
    @Override
    public void onEnabled(Context context) {
        Toast.makeText(context.getApplicationContext(), context.getString(R.string.resize_wdiget), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDisabled(Context context) {
        cancelAlarm(context);
        try {
            context.getApplicationContext().unregisterReceiver(screenOnReceiver);
        }
        catch (IllegalArgumentException e) {}
    }

    private void setAlarm(Context context) {
        // Cancelling first keeps a single pending tick.
        cancelAlarm(context);

        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(context.getApplicationContext(), AppWidget.class);
        alarmIntent.setAction(ACTION);
        // Request code 0, the same class and the same action make this equal to the PendingIntent
        // that cancelAlarm builds, which is what lets AlarmManager.cancel find it.
        pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Example: at 10:15:42.300 a minute is added (10:16:42.300), then seconds and milliseconds
        // are cleared, so the tick fires at 10:16:00.000.
        calendar.add(Calendar.MINUTE, 1);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // From KitKat, set() may be batched and delayed, so setExact keeps the tick on the minute.
        // RTC alarms do not wake the device and are delivered once it wakes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        }
        else {
            alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    private void cancelAlarm(Context context) {
        // pendingIntent lives on this instance and is null in a freshly created provider; the
        // same PendingIntent that setAlarm makes is then built to cancel the tick.
        if(pendingIntent == null) pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(context.getApplicationContext(), AppWidget.class).setAction(ACTION), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
