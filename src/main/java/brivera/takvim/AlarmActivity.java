/*
 * Shows a full-screen alarm over the lock screen for a prayer time, driven by the extras of its
 * starting intent: "prayer_time" names a string resource, "alarm_minute" gives the minutes left,
 * "beep" says whether to play the bundled sound, and "alarm" says whether the screen stays open
 * after the sound ends. onCreate sets up the window, label, stop button and sound, then re-arms
 * the next alarms through Utils.setAlarm. Both the stop button and the end of a non-alarm beep
 * lead to close(), which undoes the keyguard, player, vibrator and notification set up earlier.
 */
package brivera.takvim;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

public class AlarmActivity extends AppCompatActivity {
    private MediaPlayer mediaPlayer = null;
    private Handler handler;
    private Vibrator vibrator;

    long[] vibrate_pattern = {500, 500};
    private KeyguardManager.KeyguardLock keyguardLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_alarm);

        // These flags let the screen wake and show above the lock screen; the keyguard lock below
        // dismisses it as well, and close() re-enables it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = km.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();

        // The extra holds a resource name, not text. getIdentifier maps it to a string id in this
        // package, so a name with no such string gives 0 and getString then throws.
        String prayer_time = getString(getResources().getIdentifier(getIntent().getExtras().getString("prayer_time"), "string", getPackageName()));
        String alarm_minute = getIntent().getExtras().getString("alarm_minute");
        TextView tvPrayerTimeLabel = findViewById(R.id.tvPrayerTimeLabel);
        // With no "alarm_minute" extra only the prayer name is shown; with, for example, "15" a
        // Turkish phrase saying 15 minutes remain is appended.
        tvPrayerTimeLabel.setText(prayer_time + (alarm_minute != null ? " vaktine " + alarm_minute + " dk kaldı" : ""));

        findViewById(R.id.btnStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mediaPlayer = new MediaPlayer();
        // Volume keys adjust the alarm stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_ALARM);

        if (getIntent().getExtras().getBoolean("alarm") && getIntent().getExtras().getString("alarm_ringtone").equals("")) {
            System.out.println("TESTER");
        }

        if (getIntent().getExtras().getBoolean("beep")) {
            playBeep();
        }
        // Each alarm is set only once, so the next one of every time is set as this one opens.
        Utils.setAlarm(this);
    }

    /**
     * Back is swallowed, so the screen is left only through the stop button or the end of the
     * beep.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Plays the asset once at 20% volume. Any IOException from opening or preparing it is ignored,
     * and the screen then stays open without sound.
     */
    private void playBeep() {
        final Context context = this.getApplicationContext();
        try {
            AssetFileDescriptor afd = context.getAssets().openFd("bip/bip1.mp3");
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has returned.
            afd.close();
            float vol = 0.2f;
            mediaPlayer.setVolume(vol, vol);
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When the intent is not a full alarm, the screen closes itself after the beep
                    // finishes.
                    if(!getIntent().getExtras().getBoolean("alarm")) {
                        close();
                    }
                }
            });

        } catch (IOException e) {
        }
    }

    private void close() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(Utils.ALARM_NOTIFICATION_ID);
        keyguardLock.reenableKeyguard();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // stop() comes before release() because a released player can no longer be used.
        mediaPlayer.stop();
        mediaPlayer.release();
        vibrator.cancel();
        finish();
    }
}
