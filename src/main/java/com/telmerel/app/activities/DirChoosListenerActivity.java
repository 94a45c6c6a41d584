/*
 * Base for activities that show an alert when the video folder could not be made: onDirCreateError
 * builds an AlertDialog with the alert title and error text, and shows it under a fixed tag.
 */
package com.telmerel.app.activities;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.telmerel.app.R;
import com.telmerel.app.fragments.AlertDialog;

/**
 * An activity that is told when the folder for the videos could not be created.
 */
public class DirChoosListenerActivity extends FragmentActivity {

	private static final String TAG_DIR_NOT_CREATED_DIALOG = "dialog_dir_not_created";

	/**
	 * Tells the user that the video folder could not be created.
	 */
	public void onDirCreateError() {
		AlertDialog dialog = new AlertDialog();
		dialog.setTitle(getString(R.string.alert));
		dialog.setMessage(getString(R.string.error_dir_not_created));
		dialog.setOnOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		AlertDialog.showMe(this, dialog, TAG_DIR_NOT_CREATED_DIALOG);
	}
}
