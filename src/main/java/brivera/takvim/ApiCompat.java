package brivera.takvim;

import android.animation.StateListAnimator;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobParameters;
import android.content.Context;
import android.view.ViewOutlineProvider;

import androidx.work.impl.background.systemjob.SystemJobService;
import androidx.work.impl.foreground.SystemForegroundService;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.internal.VisibilityAwareImageButton;

/**
 * Static wrappers that each forward one call to the given object, so callers reach these framework
 * methods through a single static entry point.
 */
public final class ApiCompat {
    public static float getElevation(VisibilityAwareImageButton visibilityAwareImageButton) {
        return visibilityAwareImageButton.getElevation();
    }

    public static Application getApplication(SystemJobService systemJobService) {
        return systemJobService.getApplication();
    }

    public static Context getApplicationContext(SystemJobService systemJobService) {
        return systemJobService.getApplicationContext();
    }

    public static void jobFinished(SystemJobService systemJobService, JobParameters jobParameters, boolean wantsReschedule) {
        systemJobService.jobFinished(jobParameters, wantsReschedule);
    }

    /**
     * The three-argument startForeground takes a foreground service type and exists only from API
     * 29.
     */
    public static void startForeground(SystemForegroundService systemForegroundService, int id, Notification notification, int foregroundServiceType) {
        systemForegroundService.startForeground(id, notification, foregroundServiceType);
    }

    /**
     * Keyboard navigation clusters and touchscreenBlocksFocus exist only from API 26 and API 21
     * respectively, so these must be called only on such devices.
     */
    public static void setKeyboardNavigationCluster(AppBarLayout appBarLayout, boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    public static void invalidateOutline(Chip chip) {
        chip.invalidateOutline();
    }

    public static void setOutlineProvider(Chip chip, ViewOutlineProvider viewOutlineProvider) {
        chip.setOutlineProvider(viewOutlineProvider);
    }

    /**
     * Elevation, translationZ, StateListAnimator and outline providers exist from API 21. Callers
     * check the version before using these.
     */
    public static void setElevation(VisibilityAwareImageButton visibilityAwareImageButton, float elevation) {
        visibilityAwareImageButton.setElevation(elevation);
    }

    public static void setStateListAnimator(VisibilityAwareImageButton visibilityAwareImageButton, StateListAnimator stateListAnimator) {
        visibilityAwareImageButton.setStateListAnimator(stateListAnimator);
    }

    public static float getTranslationZ(VisibilityAwareImageButton visibilityAwareImageButton) {
        return visibilityAwareImageButton.getTranslationZ();
    }

    public static void setTouchscreenBlocksFocus(AppBarLayout appBarLayout, boolean touchscreenBlocksFocus) {
        appBarLayout.setTouchscreenBlocksFocus(touchscreenBlocksFocus);
    }

    public static void setTranslationZ(VisibilityAwareImageButton visibilityAwareImageButton, float translationZ) {
        visibilityAwareImageButton.setTranslationZ(translationZ);
    }
}
