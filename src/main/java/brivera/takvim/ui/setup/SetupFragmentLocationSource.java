/*
 * Shows the setup step where the user picks where the location comes from, and turns that choice
 * into a string key that the host reads through getSelectedLocationSource. Below API 23 it hides
 * one explanatory text view.
 */
package brivera.takvim.ui.setup;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import brivera.takvim.R;

public class SetupFragmentLocationSource extends Fragment {

    private SetupViewModel mViewModel;

    public static SetupFragmentLocationSource newInstance() {
        return new SetupFragmentLocationSource();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_fragment_location_source, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(SetupViewModel.class);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TextView textView2 = getActivity().findViewById(R.id.textView9);
            textView2.setVisibility(View.INVISIBLE);
        }
    }

    public String getSelectedLocationSource() {
        RadioGroup radioGroup = getActivity().findViewById(R.id.radioGroup);
        // The choice is read by the child's position in the group, not by its id, so the first
        // child maps to "location" and every other child maps to "const". With nothing checked the
        // id is -1, the lookup yields null, indexOfChild returns -1 and the result is "const".
        int id = radioGroup.indexOfChild(getActivity().findViewById(radioGroup.getCheckedRadioButtonId()));

        return (id == 0) ? "location" : "const";
    }
}
