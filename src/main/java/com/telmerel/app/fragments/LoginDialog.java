/*
 * Inflates the login layout, and on the button's click sends the typed email and password through
 * Api.login. The AQuery callback then either stores the session and closes the dialog, or writes
 * the error into the login_error view.
 */
package com.telmerel.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.telmerel.app.MyApplication;
import com.telmerel.app.R;
import com.telmerel.app.api.Api;
import com.telmerel.app.data.User;
import com.telmerel.app.preferences.Prefs;

/**
 * Email and password login. On success the session goes to Prefs and AccountChangedEvent is
 * posted; on failure the server's error shows in the dialog, which stays open.
 */
public class LoginDialog extends DialogFragment {

	public static final String TAG = "LoginDialog";

	public static void show(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		if (fm.findFragmentByTag(TAG) == null) {
			fm.beginTransaction().add(new LoginDialog(), TAG).commitAllowingStateLoss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_dialog, container, false);
		final Context context = view.getContext();
		final AQuery aq = new AQuery(view);
		final Api api = new Api(aq);
		aq.id(R.id.login_button).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the email is trimmed; the password is sent exactly as typed.
				String email = aq.id(R.id.login_email).getText().toString().trim();
				String password = aq.id(R.id.login_password).getText().toString();
				api.login(email, password, true, null, new AjaxCallback<User>() {
					@Override
					public void callback(String url, User user, AjaxStatus status) {
						// A null user means no parsed answer came back, which the else branch
						// shows as a connection problem. A user that carries an error means the
						// server refused the login.
						if (user != null && user.getError() == null) {
							Prefs.putToken(context, user.getToken());
							Prefs.putEmail(context, user.getEmail());
							// Posted after both values are stored, so subscribers that read Prefs
							// see the new session.
							MyApplication.eventBus.post(new MyApplication.AccountChangedEvent());
							dismissAllowingStateLoss();
						} else {
							// The else branch gets a non-null user only when getError() is
							// non-null, so the message lookup always has an object to read.
							aq.id(R.id.login_error).text(user != null ? user.getError().getMessage()
									: context.getString(R.string.check_internet_connection)).visible();
						}
					}
				});
			}
		});
		return view;
	}
}
