/*
 * Shows only a TextView with the navigator label, built in code with no layout and no fragments.
 */
package com.telmerel.app.route;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.telmerel.app.R;

/**
 * The navigator screen, opened from the camera screen's route button.
 */
public class RouteActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setText(R.string.navigator);
		setContentView(title);
	}
}
