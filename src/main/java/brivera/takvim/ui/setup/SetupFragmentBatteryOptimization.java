/*
 * Shows the battery-optimization step of setup by inflating its layout. On devices below API 23
 * (Android 6.0) it replaces one text with a pre-API-23 message and hides a second text.
 */
package brivera.takvim.ui.setup;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import brivera.takvim.R;

public class SetupFragmentBatteryOptimization extends Fragment {

    private SetupViewModel mViewModel;

    public static SetupFragmentBatteryOptimization newInstance() {
        return new SetupFragmentBatteryOptimization();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_fragment_battery_optimization, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(SetupViewModel.class);

        // Views are looked up through the activity, which works because the fragment's inflated
        // layout is already attached to the activity's hierarchy when onActivityCreated runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TextView textView = getActivity().findViewById(R.id.textView8);
            textView.setText(R.string.setup_battary_optimization_message_pre_api23);
            TextView textView2 = getActivity().findViewById(R.id.textView9);
            // INVISIBLE keeps the view's space in the layout, so the surrounding views don't
            // shift.
            textView2.setVisibility(View.INVISIBLE);
        }
    }

}
