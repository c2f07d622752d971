/*
 * Short-lived activity that asks for notification permissions and then closes. On Android 13 and
 * later it requests POST_NOTIFICATIONS and shows a toast with the outcome. On Android 8 and later,
 * without notification policy access, it opens the matching system settings screen and finishes
 * when that screen returns. Otherwise it finishes at once.
 */
package brivera.takvim.workers;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;

public class NotificationPolicyPermissionActivity extends Activity {
    /**
     * Both the runtime request and the settings screen use this code. Each result arrives through
     * a different callback, so the shared value does not clash.
     */
    private static final int NOTIFICATION_POLICY_REQUEST_CODE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            PermissionRequestHelper.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_POLICY_REQUEST_CODE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(!notificationManager.isNotificationPolicyAccessGranted()) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                // The activity stays open until onActivityResult, which finishes it after the user
                // leaves settings.
                startActivityForResult(intent, NOTIFICATION_POLICY_REQUEST_CODE);
            }else{
                finish();
            }
        }else{
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Activity.onRequestPermissionsResult exists only from Android 6, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == NOTIFICATION_POLICY_REQUEST_CODE) {
            // An empty result array, as in an interrupted request, is treated as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "İzin Verildi", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "İzin Reddedildi", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NOTIFICATION_POLICY_REQUEST_CODE) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.isNotificationPolicyAccessGranted();
            }

            // Finishes whether or not access was granted in settings.
            finish();
        }
    }
}
