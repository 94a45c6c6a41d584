/*
 * Opens the login dialog on a bare activity, submits a wrong password and then the right one, and
 * checks the error text, the stored session, the account event and that the dialog goes away. The
 * test registers itself on the shared MyApplication.eventBus so onAccountChanged can collect
 * events, and it unregisters in finally so a failing assertion leaves no subscriber behind. logIn
 * fills both fields and clicks the button. waitFor then turns the main looper until the expected
 * state appears.
 */
package com.telmerel.app.fragments;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;
import com.telmerel.app.MyApplication;
import com.telmerel.app.R;
import com.telmerel.app.preferences.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login through the dialog against the stub server: a wrong password, then the right one. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

	/**
	 * JUnit makes a new instance for each test, so this list starts empty, and the count checked
	 * later covers only this test.
	 */
	private final List<Object> events = new ArrayList<>();

	@Subscribe
	public void onAccountChanged(MyApplication.AccountChangedEvent event) {
		events.add(event);
	}

	@Test
	public void wrongPasswordShowsErrorThenLoginStoresSession() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MyApplication.eventBus.register(this);
		try {
			LoginDialog.show(activity);
			// Drains the main looper before the tag lookup, so work that show posted there has
			// already run when the fragment is looked for.
			shadowOf(Looper.getMainLooper()).idle();
			LoginDialog dialog = (LoginDialog) activity.getSupportFragmentManager().findFragmentByTag(LoginDialog.TAG);
			final Dialog window = dialog.getDialog();
			final TextView error = (TextView) window.findViewById(R.id.login_error);

			logIn(window, "test1@test.ru", "wrong");
			waitFor(() -> error.getVisibility() == View.VISIBLE);
			String shown = error.getText().toString();
			// The error must be non-empty and must differ from the connectivity message, so a
			// rejected password is told apart from a network failure.
			assertTrue(shown, !shown.isEmpty() && !shown.equals(activity.getString(R.string.check_internet_connection)));
			assertFalse(Prefs.isAuthorized(activity));
			// A rejected login must leave the dialog showing; the message is what the failure
			// reports.
			assertTrue("dialog closed", window.isShowing());

			logIn(window, "test1@test.ru", "123");
			waitFor(() -> Prefs.isAuthorized(activity));
			assertEquals("test1@test.ru", Prefs.getEmail(activity));
			// Exactly one event: the failed attempt must not have posted an account change.
			assertEquals(1, events.size());
			// The fragment's removal is only checked after queued main-looper work has run.
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(activity.getSupportFragmentManager().findFragmentByTag(LoginDialog.TAG));
		} finally {
			MyApplication.eventBus.unregister(this);
		}
	}

	private static void logIn(Dialog window, String email, String password) {
		((TextView) window.findViewById(R.id.login_email)).setText(email);
		((TextView) window.findViewById(R.id.login_password)).setText(password);
		window.findViewById(R.id.login_button).performClick();
	}

	/** AQuery's callbacks come through the main looper. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 200 times with 25 ms sleeps, about 5 s of real time, and idles the main
		// looper each round so queued callbacks can change the state; a condition already true
		// skips the loop.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop, so running out of tries fails with "no answer" rather
		// than passing silently.
		assertTrue("no answer", done.getAsBoolean());
	}
}
