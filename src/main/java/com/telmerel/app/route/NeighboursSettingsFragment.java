/*
 * Inflates the neighbours_settings layout, sets both switches from Prefs, then reports changes.
 * The neighbours switch only posts an event, while the SOS switch stores its value itself before
 * posting.
 */
package com.telmerel.app.route;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.telmerel.app.MyApplication;
import com.telmerel.app.R;
import com.telmerel.app.preferences.Prefs;

/**
 * The neighbours panel of the camera screen: neighbours mode on/off and SOS mode on/off.
 */
public class NeighboursSettingsFragment extends Fragment {
	public static String TAG = NeighboursSettingsFragment.class.getCanonicalName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.neighbours_settings, container, false);

		CompoundButton neighboursSwitch = (CompoundButton) view.findViewById(R.id.switchNeighbours);
		// The state is set before the listener is attached, so this first setChecked posts no
		// event.
		neighboursSwitch.setChecked(Prefs.isNeighboursEnabled(getActivity()));
		neighboursSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// the camera screen stores the mode and switches the loader
				MyApplication.eventBus.post(new MyApplication.NeighboursSwitcherClicked(isChecked));
			}
		});

		CompoundButton sosSwitch = (CompoundButton) view.findViewById(R.id.switchSos);
		// The same order here keeps SOS from being stored and announced when the panel opens.
		sosSwitch.setChecked(Prefs.isSosMode(getActivity()));
		sosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stored before the event is posted, so subscribers that read isSosMode see the
				// new value.
				Prefs.setSosMode(getActivity(), isChecked);
				MyApplication.eventBus.post(new MyApplication.SosModeChanged());
			}
		});
		return view;
	}
}
