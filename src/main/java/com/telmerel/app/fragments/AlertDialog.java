/*
 * Callers set the dialog up through setters before showing it, and onCreateDialog builds an
 * Android alert from that state. onStart then replaces each button's click handling. The has-flags
 * decide which buttons exist, not the listeners, so setting a null listener still shows the
 * button; a click on it then only closes the dialog when autodismiss is on. showMe and
 * checkExistAndRemove add and remove the dialog by its fragment tag.
 */
package com.telmerel.app.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.telmerel.app.R;

/**
 * The app's dialog: a title, a message and up to three buttons (OK, No, Cancel). A button shows
 * only when it has a listener. With autodismiss on, a click also closes the dialog.
 */
public class AlertDialog extends DialogFragment {

	/**
	 * Read at click time, so a change made after the dialog is shown still takes effect.
	 */
	public boolean autodismiss = true;

	private String mTitle;
	private String mMessage;
	private String mOkText;
	private String mCancelText;
	private View.OnClickListener mOkListener;
	private View.OnClickListener mCancelListener;
	private View.OnClickListener mNoListener;
	private boolean mHasOk;
	private boolean mHasCancel;
	private boolean mHasNo;

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setOkButtonText(String text) {
		mOkText = text;
	}

	public void setCancelButtonText(String text) {
		mCancelText = text;
	}

	/** The message scrolls when it is long, so long and short messages show alike. */
	public void setmIsLongMessage(boolean isLongMessage) {
	}

	public void setOnOkClickListener(View.OnClickListener listener) {
		mOkListener = listener;
		mHasOk = true;
	}

	public void setOnCancelClickListener(View.OnClickListener listener) {
		mCancelListener = listener;
		mHasCancel = true;
	}

	public void setOnNoClickListener(View.OnClickListener listener) {
		mNoListener = listener;
		mHasNo = true;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		if (mTitle != null) {
			builder.setTitle(mTitle);
		}
		builder.setMessage(mMessage);
		if (mHasOk) {
			builder.setPositiveButton(mOkText != null ? mOkText : getString(R.string.ok), null);
		}
		if (mHasNo) {
			// The No button always shows R.string.no, since no setter exists for its text.
			builder.setNeutralButton(R.string.no, null);
		}
		if (mHasCancel) {
			builder.setNegativeButton(mCancelText != null ? mCancelText : getString(R.string.cancel), null);
		}
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// getButton returns buttons only once super.onStart has shown the dialog. Setting each
		// OnClickListener here replaces the alert's own handling, which would close the dialog on
		// every click, so autodismiss can keep it open.
		android.app.AlertDialog dialog = (android.app.AlertDialog) getDialog();
		bind(dialog.getButton(Dialog.BUTTON_POSITIVE), mOkListener);
		bind(dialog.getButton(Dialog.BUTTON_NEUTRAL), mNoListener);
		bind(dialog.getButton(Dialog.BUTTON_NEGATIVE), mCancelListener);
	}

	private void bind(Button button, final View.OnClickListener listener) {
		// A button that onCreateDialog never added comes back null, so it is skipped.
		if (button == null) {
			return;
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				if (autodismiss) {
					// Uses the state-loss variant, so a click that lands after the activity saved
					// its state does not throw.
					dismissAllowingStateLoss();
				}
			}
		});
	}

	public static void showMe(FragmentActivity activity, AlertDialog dialog, String tag) {
		if (activity == null) {
			return;
		}
		FragmentManager fm = activity.getSupportFragmentManager();
		// When a fragment with this tag is already present, nothing is added, so repeated calls
		// show a single dialog.
		if (fm.findFragmentByTag(tag) == null) {
			fm.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
		}
	}

	public static void checkExistAndRemove(FragmentActivity activity, String tag) {
		if (activity == null) {
			return;
		}
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment instanceof DialogFragment) {
			((DialogFragment) fragment).dismissAllowingStateLoss();
		}
	}
}
