package com.milatia.core.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.milatia.core.main.CoreMainActivity;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;

/**
 * Common base of the main screen's fragments: the hosting CoreMainActivity, the TV link and the
 * fragment shown last.
 */
public class BaseFragment extends Fragment {
    protected static Fragment currFragment;
    protected static Fragment currMainTabFragment;
    protected CoreMainActivity activity;
    protected VSSuperTVCommunicator tvCommunicator = VSSuperTVCommunicator.getInstance();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (CoreMainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (CoreMainActivity) getActivity();
    }
}
