/*
 * Shows a plain TextView labelled R.string.navigator and reports clicks on the event bus, leaving
 * the response to its subscribers.
 */
package com.telmerel.app.route;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmerel.app.MyApplication;
import com.telmerel.app.R;

/**
 * The route's next direction over the camera screen; a click on it posts RouteFragmentClickedEvent.
 */
public class DirectionsFragment extends Fragment {

	private CORRouteCalculationResult.NextDirectionInfo mFirstDirectionsInfo;

	public void setFirstDirectionsInfo(CORRouteCalculationResult.NextDirectionInfo info) {
		mFirstDirectionsInfo = info;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built in code on the activity, so no layout file is involved.
		TextView view = new TextView(getActivity());
		view.setText(R.string.navigator);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new event object is posted on each click, and the fragment keeps no state
				// about it.
				MyApplication.eventBus.post(new MyApplication.RouteFragmentClickedEvent());
			}
		});
		return view;
	}
}
