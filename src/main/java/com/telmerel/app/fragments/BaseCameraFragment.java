package com.telmerel.app.fragments;

import android.support.v4.app.Fragment;

public class BaseCameraFragment extends Fragment {
    /**
     * A public no-argument constructor lets Android recreate the fragment from saved state.
     */
    public BaseCameraFragment() {
    }
}
