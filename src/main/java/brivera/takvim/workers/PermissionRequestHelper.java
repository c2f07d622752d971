/*
 * Passes a runtime permission request straight to the activity, keeping the caller's request code.
 */
package brivera.takvim.workers;

public final class PermissionRequestHelper {
    public static void requestPermissions(NotificationPolicyPermissionActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
