/*
 * Shows the prayer-times step of setup. It only inflates a static layout and, once the activity
 * exists, obtains a SetupViewModel.
 */
package brivera.takvim.ui.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import brivera.takvim.R;

public class SetupFragmentPrayerTimes extends Fragment {

    private SetupViewModel mViewModel;

    public static SetupFragmentPrayerTimes newInstance() {
        return new SetupFragmentPrayerTimes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_fragment_prayer_times, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ViewModelProviders.of(this) scopes the model to this fragment, so each setup fragment
        // gets its own instance rather than a shared one.
        mViewModel = ViewModelProviders.of(this).get(SetupViewModel.class);
    }

}
