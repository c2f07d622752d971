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
public final class Utils$$ExternalSyntheticApiModelOutline0 {
    public static float m(VisibilityAwareImageButton visibilityAwareImageButton) {
        return visibilityAwareImageButton.getElevation();
    }

    public static Application m(SystemJobService systemJobService) {
        return systemJobService.getApplication();
    }

    public static Context m_2(SystemJobService systemJobService) {
        return systemJobService.getApplicationContext();
    }

    public static void m(SystemJobService systemJobService, JobParameters jobParameters, boolean z) {
        systemJobService.jobFinished(jobParameters, z);
    }

    /**
     * The three-argument startForeground takes a foreground service type and exists only from API
     * 29.
     */
    public static void m(SystemForegroundService systemForegroundService, int i, Notification notification, int i2) {
        systemForegroundService.startForeground(i, notification, i2);
    }

    /**
     * Keyboard navigation clusters and touchscreenBlocksFocus exist only from API 26 and API 21
     * respectively, so these must be called only on such devices.
     */
    public static void m(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setKeyboardNavigationCluster(z);
    }

    public static void m(Chip chip) {
        chip.invalidateOutline();
    }

    public static void m(Chip chip, ViewOutlineProvider viewOutlineProvider) {
        chip.setOutlineProvider(viewOutlineProvider);
    }

    /**
     * Elevation, translationZ, StateListAnimator and outline providers exist from API 21. Callers
     * check the version before using these.
     */
    public static void m(VisibilityAwareImageButton visibilityAwareImageButton, float f) {
        visibilityAwareImageButton.setElevation(f);
    }

    public static void m(VisibilityAwareImageButton visibilityAwareImageButton, StateListAnimator stateListAnimator) {
        visibilityAwareImageButton.setStateListAnimator(stateListAnimator);
    }

    public static float m$1(VisibilityAwareImageButton visibilityAwareImageButton) {
        return visibilityAwareImageButton.getTranslationZ();
    }

    public static void m$1(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setTouchscreenBlocksFocus(z);
    }

    public static void m$1(VisibilityAwareImageButton visibilityAwareImageButton, float f) {
        visibilityAwareImageButton.setTranslationZ(f);
    }
}
