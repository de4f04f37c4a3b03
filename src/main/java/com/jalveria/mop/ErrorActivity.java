/*
 * Shows a message for a numeric error code passed in by the launching intent, plays an error
 * sound, and closes when dismissed. showError maps the code to a string resource and stores it in
 * errorCode. onDismiss, which the back key also reaches, reads that stored code, and for one code
 * it opens a recovery screen before finishing. Some codes also change app-wide state.
 */
package com.jalveria.mop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalveria.democall.R;

public class ErrorActivity extends Activity {
	/**
	 * Stays 0 until showError runs; onDismiss relies on it to pick the recovery path.
	 */
	private int errorCode = 0;

	void onDismiss(View view) {
		// Only code 701 leads to a recovery screen; all other codes just close this activity.
		if (errorCode == 701) {
			openRecoveryScreen();
		}
		finish();
	}

	private void openRecoveryScreen() {
		// State 2 opens registration and state 3 opens multi-site selection; any other value opens
		// nothing.
		int siteState = RemoteCallActivity.getConfigStore().resolveCurrentSite();
		if (siteState == 2) {
			Intent intent = new Intent(this, RegisterActivity.class);
			// CLEAR_TASK works only alongside NEW_TASK; together they empty the current task, so
			// the new screen becomes its root.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else if (siteState == 3) {
			Intent intent = new Intent(this, MultiSiteActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);

		// Get the msgcode from the intent
		int msgCode = this.getIntent().getExtras().getInt("ERROR_NOTE_ID");

		// Bundle.getInt returns 0 when the key is missing, and 0 matches no case, so it falls to
		// the default communication message.
		showError(msgCode);

		RemoteCallTracker.trackContext("Error View");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back goes through onDismiss, so pressing it on error 701 still runs recovery; returning
		// true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onDismiss(getCurrentFocus());
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		((MOPApplication) getApplication()).onActivityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();

		((MOPApplication) getApplication()).onActivityResumed();

		RemoteCallTracker.trackContext("Error View");
	}

	public void showError(int code) {
		String errorString;
		errorCode = code;

		// Each code selects a string resource; several codes can share one message.
		switch (code) {

		case 101:
			errorString = getResources().getString(R.string.ERROR_STRING_101);
			break;

		case 103:
			errorString = getResources().getString(R.string.ERROR_STRING_103);
			break;

		case 201:
			errorString = getResources().getString(R.string.ERROR_STRING_201);
			break;

		case 301:
			errorString = getResources().getString(R.string.ERROR_STRING_301);
			break;

		case 302:
			errorString = getResources().getString(R.string.ERROR_STRING_302);
			break;

		case 401:
			errorString = getResources().getString(R.string.ERROR_STRING_401);
			break;

		case 601:
			errorString = getResources().getString(R.string.ERROR_STRING_601);
			break;

		case 701:
			errorString = getResources().getString(R.string.ERROR_STRING_701);
			break;

		// finish() only asks for the activity to close, so the empty text is still set and the
		// sound still plays.
		case 802:
			finish();
			errorString = "";
			break;

		case 1001:
			errorString = getResources().getString(R.string.ERROR_STRING_1001);
			break;

		case 1003:
			errorString = getResources().getString(R.string.ERROR_STRING_1003);
			break;

		// 1007 and 1055 both show the ERROR_STRING_1007 message.
		case 1007:
		case 1055:
			errorString = getResources().getString(R.string.ERROR_STRING_1007);
			break;

		case 1008:
			errorString = getResources().getString(R.string.ERROR_STRING_1008);
			break;

		case 1009:
			errorString = getResources().getString(R.string.ERROR_STRING_1009);
			break;

		case 1050:
			errorString = getResources().getString(R.string.ERROR_STRING_1050);
			break;

		case 1052:
			errorString = getResources().getString(R.string.ERROR_STRING_1052);
			break;

		case 1056:
			errorString = getResources().getString(R.string.ERROR_STRING_1056);
			break;

		case 1060:
			errorString = getResources().getString(R.string.ERROR_STRING_1060);
			break;

		case 1061:
			errorString = getResources().getString(R.string.ERROR_STRING_1061);
			break;

		// Any of these three codes sets the fire mode flag on MOPApplication as well as showing
		// the fire message.
		case 1063:
		case 1064:
		case 1065:
			MOPApplication.setFireModeActive(true);
			errorString = getResources().getString(R.string.ERROR_STRING_FIRE);
			break;

		case 2001:
			errorString = getResources().getString(R.string.ERROR_STRING_COMM);
			break;

		case 2006:
			errorString = getResources().getString(
					R.string.GUIDANCE_LOCATION_NOT_VERIFIED);
			break;

		case 2008:
			errorString = getResources().getString(
					R.string.INFO_FLOOR_ACCESS_CHANGED);
			break;

		case 2009:
			errorString = getResources().getString(
					R.string.ALREADY_REGISTERED);
			break;

		case 2010:
			errorString = getResources().getString(
					R.string.NO_FLOORS_DEFINED);
			break;

		// Unlisted codes, such as 0 from a missing extra, show the same message as 2001.
		default:
			errorString = getResources().getString(R.string.ERROR_STRING_COMM);
		}

		TextView errorTextView = (TextView) findViewById(R.id.errorText);
		errorTextView.setText(errorString);

		// Runs for every code, 802 included, once the text is set.
		MopHelper.playSoundIfEnabled(R.raw.error, getApplicationContext());
	}

}
