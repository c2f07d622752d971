/*
 * Follows a fresh install from the launcher through the setup wizard to the main screen.
 * MainActivity, started with no saved settings, starts SetupActivity and finishes. The test then
 * clicks Next through the fragments, picking the device-location option, and checks the saved
 * preferences and the intent back to MainActivity. Last, the main screen asks for fine location,
 * and once the result grants it, one more LocationWorker job is enqueued.
 */
package brivera.takvim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RadioButton;


import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brivera.takvim.ui.setup.SetupFragmentBatteryOptimization;
import brivera.takvim.workers.LocationWorker;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    @Before
    public void setUp() throws Exception {
        // Nothing is saved here, so the launcher sees a fresh install; WorkManager runs work
        // synchronously.
        TestData.init();
    }

    @Test
    public void freshInstallWalksTheWizardToTheMainScreen() throws Exception {
        // Only create() is run, and that is enough for the redirect to be recorded and for the
        // launcher to be finishing.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // The launcher's intent is passed on unchanged to the wizard.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SetupFragmentWelcome", setup.getSupportFragmentManager().findFragmentById(R.id.container).getTag());
        // Each click is followed by idling the main looper, so the fragment transaction is
        // committed before the next view lookup; rbLocation is checked before the third click.
        setup.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        setup.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) setup.findViewById(R.id.rbLocation)).setChecked(true);
        setup.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setup.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SetupFragmentBatteryOptimization);
        // On the battery optimisation step, Next ends the wizard by starting MainActivity.
        setup.findViewById(R.id.btnNext).performClick();

        Intent main = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(setup);
        // Choosing rbLocation stores "location" as the source and 0 as city_id, with no city
        // picked.
        assertEquals("location", preferences.getString("location_source", null));
        assertEquals(0, preferences.getInt("city_id", -1));

        // the main screen asks for the device location, and downloads again once it is given
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Jobs are counted by their class-name tag before the grant, so the check only needs one
        // more job, whatever start-up enqueued.
        int runs = WorkManager.getInstance(activity).getWorkInfosByTag(LocationWorker.class.getName()).get().size();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is delivered by hand with request code 1 and a granted result,
        // after the shadow has granted the permission.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(runs + 1, WorkManager.getInstance(activity).getWorkInfosByTag(LocationWorker.class.getName()).get().size());
    }
}
