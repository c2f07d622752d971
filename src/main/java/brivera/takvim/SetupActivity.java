/*
 * Runs first-run setup as a chain of fragments in R.id.container, one step per press of btnNext:
 * welcome, prayer times, location source, then either city search or straight to battery
 * optimization, and finally MainActivity. getNextFragment chooses the next step from the current
 * fragment's tag, which is its simple class name because each transaction sets it that way.
 * Choices are written to the default SharedPreferences when a step is left. Back pops one step, or
 * on the welcome step sends the user to the home screen.
 */
package brivera.takvim;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import brivera.takvim.models.CityModel;
import brivera.takvim.ui.setup.SetupFragmentBatteryOptimization;
import brivera.takvim.ui.setup.SetupFragmentLocationSource;
import brivera.takvim.ui.setup.SetupFragmentPrayerTimes;
import brivera.takvim.ui.setup.SetupFragmentSearchCity;
import brivera.takvim.ui.setup.SetupFragmentWelcome;

public class SetupActivity extends AppCompatActivity {

    /**
     * One editor for the activity's lifetime; each commit writes the pending keys synchronously.
     */
    private SharedPreferences.Editor editor;
    private Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setup_activity);

        editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNextFragment();
            }
        });

        // Only on a fresh start; after recreation, the fragment manager restores the current step
        // itself.
        if (savedInstanceState == null)
            getNextFragment();
    }

    private void getNextFragment() {
        // Null means no step is shown yet, so setup starts at the welcome fragment.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f == null) {
            f = SetupFragmentWelcome.newInstance();
        } else {
            if (f.getTag().equals("SetupFragmentWelcome")) {
                f = SetupFragmentPrayerTimes.newInstance();
            } else if (f.getTag().equals("SetupFragmentPrayerTimes")) {
                f = SetupFragmentLocationSource.newInstance();
            } else if (f.getTag().equals("SetupFragmentLocationSource")) {
                String locationSource = ((SetupFragmentLocationSource) f).getSelectedLocationSource();

                // city_id is reset to 0 here, before any city has been picked in a later step.
                editor.putInt("city_id", 0);
                editor.putString("location_source", locationSource);
                editor.commit();

                // Only the value "location" skips city search; any other value leads to
                // SetupFragmentSearchCity, which receives btnNext.
                if (locationSource.equals("location")) {
                    f = SetupFragmentBatteryOptimization.newInstance();
                } else {
                    f = new SetupFragmentSearchCity(btnNext);
                }
            } else if (f.getTag().equals("SetupFragmentLocationSource") || f.getTag().equals("SetupFragmentSearchCity")) {
                if (f.getTag().equals("SetupFragmentSearchCity")) {
                    // The city's id, name and province are stored before moving on to battery
                    // optimization.
                    CityModel city = ((SetupFragmentSearchCity) f).getSelectedCity();
                    editor.putInt("city_id", city.getId());
                    editor.putString("city_name", city.getName());
                    editor.putString("city_province", city.getProvince());
                    editor.commit();
                }

                f = SetupFragmentBatteryOptimization.newInstance();
            } else {
                // Any other tag ends setup; the button is disabled and relabelled before
                // MainActivity starts, and finish removes this activity.
                btnNext.setEnabled(false);
                btnNext.setText(R.string.please_wait);
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
                return;
            }
        }

        // Each step is pushed onto the back stack under its class name, which is what
        // onBackPressed pops.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, f, f.getClass().getSimpleName())
                .addToBackStack(f.getClass().getSimpleName())
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back restores btnNext visibility and pops one step, never removing the first entry.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f.getTag().equals("SetupFragmentWelcome")) {
            Intent a = new Intent(Intent.ACTION_MAIN);
            a.addCategory(Intent.CATEGORY_HOME);
            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(a);
        } else {
            btnNext.setVisibility(View.VISIBLE);
            if (getSupportFragmentManager().getBackStackEntryCount() > 1)
                getSupportFragmentManager().popBackStack();
        }
    }
}
