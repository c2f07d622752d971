package brivera.takvim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RadioButton;


import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brivera.takvim.ui.setup.SetupFragmentBatteryOptimization;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @Test
    public void freshInstallWalksTheWizardToTheMainScreen() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SetupFragmentWelcome", setup.getSupportFragmentManager().findFragmentById(R.id.container).getTag());
        setup.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        setup.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) setup.findViewById(R.id.rbLocation)).setChecked(true);
        setup.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setup.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SetupFragmentBatteryOptimization);
        setup.findViewById(R.id.btnNext).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(setup);
        assertEquals("location", preferences.getString("location_source", null));
        assertEquals(0, preferences.getInt("city_id", -1));
    }
}
