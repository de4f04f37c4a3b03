/*
 * Shows the welcome screen. The confirm button and the back key both open RegisterActivity and
 * finish this activity, so back cannot return here. Pause and resume are reported to
 * MOPApplication.
 */
package com.jalveria.mop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.jalveria.democall.R;

public class WelcomeActivity extends Activity {

	private ImageButton confirmButton = null;
	
	void goToRegister(View v)
	{
		Intent msg = new Intent(this, RegisterActivity.class);	
		startActivity(msg);
		this.finish();		
	}
	public void confirmRegisterClick(View v)
	{
		MopHelper.playSoundIfEnabled(R.raw.click, v.getContext());	
		Intent msg = new Intent(this, RegisterActivity.class);	
		startActivity(msg);
		this.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		confirmButton = (ImageButton) findViewById(R.id.confirmButton);
		// Turns off the button's built-in click sound; confirmRegisterClick plays its own through
		// MopHelper.
		confirmButton.setSoundEffectsEnabled(false);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back goes forward to registration instead of leaving, and plays no click sound.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
		   	goToRegister(this.getCurrentFocus());
			return true;			
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		((MOPApplication) getApplication()).onActivityPaused();
	}
	@Override
	protected void onResume(){
		super.onResume();
		((MOPApplication) getApplication()).onActivityResumed();
	}
}
