package com.jalveria.mop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalveria.democall.R;

public class SettingsActivity extends Activity {
	private RadioButton listRadio = null;
	private RadioButton sliderRadio = null;

	private CheckBox collectDataCheck = null;
	private CheckBox soundsCheck = null;
	private MopPreferences preferences = null;
	
	/**
	 * Copied from the STARTED extra. Only 1 changes what happens after saving; MultiSiteActivity
	 * passes 2.
	 */
	private int startedFrom = 0;
	
	/**
	 * Uses the same floor-count rules as RemoteCallActivity.openFloorScreen, but starts the screen
	 * in the current task without a site list beneath it.
	 */
	private void openNextScreen() {
		Intent floorActivity = null;
		
		MopPreferences preferences = new MopPreferences(getApplication());
		if(RemoteCallActivity.getConfigStore().getAllowedFloorDefinitions().size() > 2) {

			if(preferences.getUiType() == preferences.UI_LIST)
				floorActivity = new Intent(this, FloorListActivity.class);
			else
				floorActivity = new Intent(this, SliderActivity.class);
		}
		else if(RemoteCallActivity.getConfigStore().getAllowedFloorDefinitions().size() == 2) {
			floorActivity = new Intent(this, TwoFloorsActivity.class);
		}
		else {
			// Fewer than two floors, go to error screen and request a configuration update
			RemoteCallActivity.getConfigStore().setConfigUpdateNeeded(true);
			floorActivity = new Intent(this, ErrorActivity.class);
			floorActivity.putExtra("ERROR_NOTE_ID", 2010);
		}
		
		startActivity(floorActivity);
		finish();
	}
	
	void saveSettings() {
		// Looks the views up again instead of using the fields; they are the same views.
		boolean value = ((CheckBox)findViewById(R.id.useCollectData)).isChecked();
		preferences.setCollectUserData(value);
		
		value = ((CheckBox)findViewById(R.id.useSounds)).isChecked();
		preferences.setUseSounds(value);
		
		AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// Sound on sets the system stream to its maximum and sound off sets it to 0. Flags 0 means
		// no volume panel is shown.
		if(value) {
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
		}
		else {
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
		}

		int uiType = ((RadioGroup)findViewById(R.id.radioUI)).getCheckedRadioButtonId();
		// getCheckedRadioButtonId returns -1 when nothing is checked, and that also falls through
		// to UI_SLIDER.
		if(uiType == R.id.radioList)
			uiType = preferences.UI_LIST;
		else
			uiType = preferences.UI_SLIDER;
		preferences.setUiType(uiType);

		if(startedFrom == 1) 
			openNextScreen();
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_settings);
		
		// The launching intent must carry extras; getInt returns 0 when STARTED is absent from
		// them.
		startedFrom = getIntent().getExtras().getInt("STARTED");
		
		preferences = new MopPreferences(getApplication());
		
		findViewById(R.id.settingsTerms).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				// Acting on ACTION_DOWN opens the screen on press. The rest of the gesture returns
				// false.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					Intent termsActivity = new Intent(SettingsActivity.this, TermsOfUseActivity.class);
					startActivity(termsActivity);
					result = true;
				}
				return result;
			}
		});
		
		findViewById(R.id.copyright).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					Intent copyrightActivity = new Intent(SettingsActivity.this, CopyrightActivity.class);
					startActivity(copyrightActivity);
					result = true;
				}
				return result;
			}
		});
		
		listRadio = (RadioButton)findViewById(R.id.radioList);
		sliderRadio = (RadioButton)findViewById(R.id.radioSlider);
		collectDataCheck = ((CheckBox)findViewById(R.id.useCollectData));
		soundsCheck = ((CheckBox)findViewById(R.id.useSounds));
		
		int value = preferences.getUiType();
		if(value == preferences.UI_LIST) {
			listRadio.setChecked(true);
			sliderRadio.setChecked(false);
		}
		else {
			listRadio.setChecked(false);
			sliderRadio.setChecked(true);
		}

		// Extra left padding for the buttons
		float scale = getResources().getDisplayMetrics().density;		
		listRadio.setPadding(listRadio.getPaddingLeft() + (int) (10.0f * scale + 0.5f), 
				listRadio.getPaddingTop(),
				listRadio.getPaddingRight(), 
				listRadio.getPaddingBottom());
		sliderRadio.setPadding(sliderRadio.getPaddingLeft() + (int) (10.0f * scale + 0.5f), 
				sliderRadio.getPaddingTop(),
				sliderRadio.getPaddingRight(), 
				sliderRadio.getPaddingBottom());
		
		collectDataCheck.setPadding(collectDataCheck.getPaddingLeft() + (int) (10.0f * scale + 0.5f), 
				collectDataCheck.getPaddingTop(), 
				collectDataCheck.getPaddingRight(), 
				collectDataCheck.getPaddingBottom());
		collectDataCheck.setChecked(preferences.isCollectUserData());
		
		soundsCheck.setPadding(soundsCheck.getPaddingLeft() + (int) (10.0f * scale + 0.5f), 
				soundsCheck.getPaddingTop(), 
				soundsCheck.getPaddingRight(), 
				soundsCheck.getPaddingBottom());
		soundsCheck.setChecked(preferences.isUseSounds());
		
		// Lets add the version also
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			UIKoneLabel lbl = (UIKoneLabel) findViewById(R.id.settingsVersion);
			// The version name is appended after a space to the label's layout text. If the
			// package lookup fails, the label is left unchanged.
			lbl.setText(lbl.getText() + " " + versionName);
		}
		catch(PackageManager.NameNotFoundException e) {}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_settings, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is the only path that saves; leaving the screen any other way keeps the old
			// preferences.
			saveSettings();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MOPApplication app = (MOPApplication)getApplication();
		app.onActivityPaused();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MOPApplication app = (MOPApplication)getApplication();
		app.onActivityResumed();
	}
}
