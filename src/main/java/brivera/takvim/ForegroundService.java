/*
 * Keeps an ongoing notification that shows today's calendar data and holds this service in the
 * foreground. start() launches the service only when it is not already listed as running.
 * onStartCommand posts the first notification through startForeground, and a receiver registered
 * in onCreate rebuilds it and re-posts it under the same id on every TIME_TICK and SCREEN_ON. Each
 * build creates a new Day, fills a RemoteViews through Utils.updateWidget, and uses the string
 * that call returns, kept in notifyIcon, as the small icon.
 */
package brivera.takvim;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import brivera.takvim.models.Day;

public class ForegroundService extends Service {
    private Handler handler;
    private Runnable runnable;
    private String notifyIcon = null;

    private RemoteViews remoteViews;
	IntentFilter intentFilter;

    public static void start(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Since Android O this list holds only the caller's own services, which is enough for this
        // check. The loop runs to the end, and any match sets the flag.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        boolean is_running = false;
        Iterator<ActivityManager.RunningServiceInfo> iterator = services.iterator();

        while (iterator.hasNext()) {
            ActivityManager.RunningServiceInfo runningServiceInfo = iterator.next();
            if (ForegroundService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                is_running = true;
            }
        }

        if (is_running) return;

        final Intent intent = new Intent(context, ForegroundService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // From Android O the service must be started with startForegroundService and must then
        // call startForeground soon, which onStartCommand does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

	public static void stop(Context context) {
        Intent intent = new Intent(context, ForegroundService.class);
        context.stopService(intent);
	}

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that case is ignored here and in onCreate.
        try { unregisterReceiver(receiver);
        } 
		catch (IllegalArgumentException ignored) {
		}
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        try { unregisterReceiver(receiver);
        } 
		catch (IllegalArgumentException ignored) {
		}
		intentFilter = new IntentFilter();
        // TIME_TICK, sent each minute, and SCREEN_ON are delivered only to receivers registered in
        // code, so they are registered here rather than in the manifest.
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(receiver, intentFilter);

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = getNotification("");
        // Must use the same id that the receiver uses for notify, so updates replace the
        // foreground notification rather than add a second one.
        startForeground(Utils.FOREGROUND_SERVICE_NOTIFICATION_ID, notification);
        // START_STICKY has the system recreate the service after it is killed; the intent may then
        // be null, which this method does not read.
        return START_STICKY;
    }

    private Notification getNotification(String action) {
        Calendar calendar = Calendar.getInstance();
        Day day = new Day(getApplicationContext(), calendar);
        Intent resultIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // The stack builder makes a tap on the notification open MainActivity with its parent
        // stack.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(Utils.FOREGROUND_SERVICE_CHANNEL_ID, Utils.FOREGROUND_SERVICE_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setBypassDnd(true);
            notificationChannel.setShowBadge(false);
            // Calling this with an existing channel id does not add a second channel.
            notificationManager.createNotificationChannel(notificationChannel);

            notificationBuilder = new Notification.Builder(this, Utils.FOREGROUND_SERVICE_CHANNEL_ID);
        }
        else {
            notificationBuilder = new Notification.Builder(this);
        }
        notificationBuilder.setAutoCancel(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            notificationBuilder.setShowWhen(true);
        }
        notificationBuilder.setWhen(calendar.getTimeInMillis());
        // Priority matters below Android O; from O the channel's IMPORTANCE_LOW governs.
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentIntent(pendingIntent);

        // From N the layout is the expanded view inside the system-decorated frame; older versions
        // show it as the whole notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setStyle(new Notification.DecoratedCustomViewStyle());
            notificationBuilder.setCustomBigContentView(getRemoteViews(day));
        }
        else {
            notificationBuilder.setContent(getRemoteViews(day));
        }

        // getRemoteViews has already run above, so notifyIcon holds the string from this same
        // build. Without that string, or before M, a transparent color resource is the icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notifyIcon != null) {
            notificationBuilder.setSmallIcon(Icon.createWithBitmap(textAsBitmap(notifyIcon)));
        }
        else {
            notificationBuilder.setSmallIcon(android.R.color.transparent);
        }
        
        return notificationBuilder.build();
    }

    private RemoteViews getRemoteViews(Day day) {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.fg_service_layout);
        // Utils.updateWidget fills the views, and its return value becomes the small-icon text.
        notifyIcon = Utils.updateWidget(getApplicationContext(), day, remoteViews);
        return remoteViews;
    }

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // This uses the same id as startForeground, so the shown notification is replaced in
            // place.
            notificationManager.notify(Utils.FOREGROUND_SERVICE_NOTIFICATION_ID, getNotification(intent.getAction()));
        }
    };

    public Bitmap textAsBitmap(String text) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(40);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        final int width = (int) (paint.measureText(text));
        // The height spans ascent to descent: for example, ascent -37.1 and descent 9.8 give a
        // baseline of 37.1 and a height of (int)46.9 = 46, and the width truncates the measured
        // text the same way. An empty text measures 0 wide, and createBitmap rejects a zero width
        // with IllegalArgumentException.
        final int height = (int) (baseline + paint.descent());
        final Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }
}
