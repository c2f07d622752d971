/*
 * Shows the welcome step of setup. It reads no input and only inflates a static layout, then
 * obtains a SetupViewModel once the activity exists.
 */
package brivera.takvim.ui.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import brivera.takvim.R;

public class SetupFragmentWelcome extends Fragment {

    private SetupViewModel mViewModel;

    public static SetupFragmentWelcome newInstance() {
        // Takes no arguments, so an instance the framework re-creates through the default
        // constructor starts in the same state.
        return new SetupFragmentWelcome();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_fragment_welcome, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(SetupViewModel.class);
    }

}
