/*
 * Shows the terms text read from the asset terms.txt. With the "showDialog" extra, the screen uses
 * the dialog theme and shows Agree and Dismiss buttons. Agree stores acceptance and opens
 * WelcomeActivity; Dismiss only closes.
 */
package com.jalveria.mop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalveria.democall.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TermsOfUseActivity extends Activity  {
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
	    boolean showDialog = getIntent().hasExtra("showDialog");
	    
	    // with the showDialog extra the terms are shown in the dialog theme
	    if (showDialog) {
	    	// The theme has to be set before super.onCreate and setContentView, or it does not
	    	// take effect.
	    	super.setTheme(android.R.style.Theme_Holo_Dialog);
	    }
	    
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_terms_of_use);		
	    	    
	    if (showDialog) {
	    	findViewById(R.id.button_Agree).setVisibility(View.VISIBLE);	
	    	findViewById(R.id.button_Dismiss).setVisibility(View.VISIBLE);
	    }
		
		TextView termsView = (TextView) this.findViewById(R.id.termsOfUse);
		InputStream inputStream;
	    
		try {
			
			// termsFileName is an instance field initialized at construction, so it is already set
			// here.
			inputStream = this.getAssets().open(termsFileName);
	        
	        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
	        
			StringBuilder buf = new StringBuilder();
			String str;
			// readLine strips line endings, so each line gets "\n" back. On IOException the view
			// keeps its layout text.
			while ((str = in.readLine()) != null) {
				buf.append(str);
				buf.append("\n");
			}
			in.close();
			termsView.setText(buf);			
			
		} catch (IOException e) {
			return;
		}	    	    
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		((MOPApplication)getApplication()).onActivityPaused(); 
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MOPApplication)getApplication()).onActivityResumed();
		
	}

	/**
	 * Records acceptance, opens WelcomeActivity and finishes, so back does not return to the
	 * terms.
	 */
	public void termsAgreeClick(View view) {
		MopHelper.playSoundIfEnabled(R.raw.click, view.getContext());
		MopPreferences preference = new MopPreferences(this.getApplication());		
		preference.setTermsAccepted(true);
		Intent welcomeActivity = new Intent(this, WelcomeActivity.class);
		this.startActivity(welcomeActivity);					
		finish();		
	}
	
	/**
	 * Closes the screen without storing acceptance.
	 */
	public void termsDismissClick(View view) {
		MopHelper.playSoundIfEnabled(R.raw.click, view.getContext());
		this.finish();
	}

	private final String termsFileName = "terms.txt"; 
}
