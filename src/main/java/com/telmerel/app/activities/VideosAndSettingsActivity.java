/*
 * Shows only a title text, chosen from the launching intent: account settings when EXTRA_ACTION is
 * OPEN_SETTINGS_ACCOUNT, videos and settings otherwise.
 */
package com.telmerel.app.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.telmerel.app.R;

/**
 * The videos and settings screen, opened from the camera screen's menu. With EXTRA_ACTION set to
 * OPEN_SETTINGS_ACCOUNT it opens on the account settings.
 */
public class VideosAndSettingsActivity extends FragmentActivity {

	public static final String EXTRA_ACTION = "extra_action";
	public static final String OPEN_SETTINGS_ACCOUNT = "open_settings_account";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		// equals is called on the constant, so an intent without the extra gives false rather than
		// a NullPointerException.
		boolean account = OPEN_SETTINGS_ACCOUNT.equals(getIntent().getStringExtra(EXTRA_ACTION));
		title.setText(account ? R.string.account_settings : R.string.videos_and_settings);
		setContentView(title);
	}
}
