/*
 * Walks the user through choosing where the location comes from and, when the choice is not
 * "location", a city, showing one step at a time in R.id.container. The Next button and the first
 * onCreate both call getNextFragment. It reads the step currently shown, saves that step's choice
 * to the default SharedPreferences, and then either pushes the next step or finishes. Steps are
 * told apart by their tag, which is the fragment's simple class name set when the fragment is
 * added.
 */
package brivera.takvim;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import brivera.takvim.models.CityModel;
import brivera.takvim.ui.setup.SetupFragmentLocationSource;
import brivera.takvim.ui.setup.SetupFragmentSearchCity;

public class LocationSourceSettingActivity extends AppCompatActivity {
    private SharedPreferences.Editor editor;
    private Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_source_setting);
        editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNextFragment();
            }
        });

        // After recreation the FragmentManager restores the shown step, so the first step is added
        // only on a fresh start.
        if(savedInstanceState == null) {
            getNextFragment();
        }
    }

    private void getNextFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if(fragment == null) {
            fragment = SetupFragmentLocationSource.newInstance();
        }

        else if(fragment.getTag().equals("SetupFragmentLocationSource")) {
            SetupFragmentLocationSource f = (SetupFragmentLocationSource) fragment;
            String source = f.getSelectedLocationSource();
            editor.putString("location_source", source);
            // city_id is reset to 0 on every source choice, so a city from an earlier run is
            // dropped until a new one is picked.
            editor.putInt("city_id", 0);
            // commit() writes synchronously, so the values are stored before the activity
            // finishes.
            editor.commit();
            if(source.equals("location")) {
                doneBack();
                return;
            }
            fragment = new SetupFragmentSearchCity(btnNext);
        }

        else {
            // Any tag other than the source step's is taken to be the city search step.
            SetupFragmentSearchCity f = (SetupFragmentSearchCity) fragment;
            CityModel model = f.getSelectedCity();

            editor.putInt("city_id", model.getId());
            editor.putString("city_name", model.getName());
            editor.putString("city_province", model.getProvince());
            editor.putString("city_country", model.getCountry());
            editor.commit();
            doneBack();
            return;
        }
        // The tag and the back-stack name both come from the class name, which is what the tag
        // checks above and in onBackPressed compare.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    private void doneBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);

        if(fragment.getTag().equals("SetupFragmentLocationSource")) {
            doneBack();
            return;
        }

        btnNext.setEnabled(true);
        // The first step is itself on the back stack, so on the search step the count is 2 and
        // popping returns to the source choice.
        if(getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        }
    }
}
