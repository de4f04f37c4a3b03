/*
 * Shows a two-floor selector: a dumbbell view whose top end shows the mark of the second allowed
 * floor and whose bottom end shows the first. The floors come from the shared config store and are
 * reloaded whenever a local "floorAccess" broadcast arrives. Dumbbell touch callbacks fill the
 * touched end while the finger is down and clear it when the finger leaves. Releasing on an end
 * disables touches, fades the header and settings button, then slides and shrinks the dumbbell.
 * When that animation ends, GuidanceActivity starts with the chosen floors and this screen
 * finishes.
 */
package com.jalveria.mop;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.jalveria.democall.R;

import java.util.List;

public class TwoFloorsActivity extends Activity implements DumbbellListener {

	/**
	 * Replaced wholesale by the broadcast receiver. onCreate and startGuidance read entries 0 and
	 * 1, so it needs at least two floors, or get throws IndexOutOfBoundsException.
	 */
	List<Floor> floors = null;
	
	private UIKoneDumbbell twoFloorDumbbell;
	private UIKoneLabel siteNameLabel;
	private RelativeLayout sliderHeader;
	private ImageButton settingsButton;
	
	/**
	 * Set only when the selection animation ends, to 0 and 1 in some order, then flipped in
	 * startGuidance before being used as indexes into floors.
	 */
	int floorIndexFrom;
	int floorIndexTo;
	private int screenHeight;
	
	private MopPreferences preferences;
	
	/**
	 * Opens the site selection.
	 */
	private final View.OnClickListener sliderClickListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent(getApplicationContext(), MultiSiteActivity.class);
			startActivity(intent);			
		}
	};	
	
	/**
	 * Broadcast receiver for floor accesses.
	 */
	private final BroadcastReceiver floorAccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {                
            floors = RemoteCallActivity.getConfigStore().getAllowedFloorDefinitions();
        }
    };  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing 0 for both animations shows this activity without a transition animation.
		overridePendingTransition(0, 0);
		
		preferences = new MopPreferences(getApplication());
		
		// Lock to portrait orientation.
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		setContentView(R.layout.activity_two_floors);
		
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		floors = RemoteCallActivity.getConfigStore().getAllowedFloorDefinitions();
		// Registered here and unregistered in onDestroy, so the receiver stays registered while
		// the activity is paused, not just while it is in front.
		LocalBroadcastManager.getInstance(this).registerReceiver(floorAccessReceiver, new IntentFilter("floorAccess"));

		sliderHeader = (RelativeLayout)findViewById(R.id.sliderHeaderTo);
		sliderHeader.setOnClickListener(sliderClickListener);		
		
		settingsButton = (ImageButton)findViewById(R.id.settingsButton);
		settingsButton.setSoundEffectsEnabled(false);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MopHelper.playSoundIfEnabled(R.raw.click, v.getContext());				
				openSettings();
			}
		});
		
		twoFloorDumbbell = (UIKoneDumbbell)findViewById(R.id.twoFloorDumbbelSelection);
		twoFloorDumbbell.setClickable(true);
		twoFloorDumbbell.setInvertedVideo(false);
		twoFloorDumbbell.setActive(true);
		// The top end shows floors[1] and the bottom end floors[0]; the dumbbell reports its
		// bottom (second) end as up = true.
		twoFloorDumbbell.setLabels(floors.get(1).mMark, floors.get(0).mMark);		
		twoFloorDumbbell.setDumbellInterface(this);
				
		// The list UI type draws rounded rectangles, and any other value draws circles.
		if (preferences.getUiType() == preferences.UI_LIST)
			twoFloorDumbbell.setCircleStyle(false);
		else
			twoFloorDumbbell.setCircleStyle(true);
		
		siteNameLabel = (UIKoneLabel)findViewById(R.id.siteNameLabel2);		
		siteNameLabel.setText(RemoteCallActivity.getConfigStore().getSiteName());
		
		MOPApplication.getInstance().updateState();
		RemoteCallTracker.trackContext("TwoFloor View");		
	}	
	
    /* (non-Javadoc)
	 * Initialize menu system.
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.activity_settings, menu);
	    return true;
	}
		
	/**
	 * Handler for menu items (tapped items).
	 * @param item Menu item.
	 * Returns bool true if menu is supported and handled.
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = false;
	   
	    switch (item.getItemId()) {                
	        // Application settings menu is selected.
	        case R.id.menu_settings:
	            openSettings();
	            result = true;
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	            break;
	    }
	    return result;
	}	
	

	/**
	 * Open settings menu.
	 */
	void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("STARTED", 1);
		startActivity(intent);
		// Finishing here means leaving settings does not return to this screen instance.
		finish();
	}	

	/**
	 * The dumbbell reports numeric touch-state codes here; this screen ignores them, along with
	 * the plain select and deselect callbacks.
	 */
	@Override
	public void onTouchStateChanged(int state) {
	}

	@Override
	public void onDumbbellSelected(UIKoneDumbbell dumbbell) {
	}

	/**
	 * Animates the floor selection on dumbbell click.
	 * @param selected True if the second end of the dumbbell was selected, false if the first end was.
	 */
	void animateFloorSelection(final boolean selected) {
				
		twoFloorDumbbell.setInvertedMode(0);
		sliderHeader.animate().setDuration(1000).alpha(0);
		settingsButton.animate().setDuration(1000).alpha(0);
				
		// Each animate() call returns this view's single ViewPropertyAnimator, so the scaling and
		// listener below join this move. With a screen height of 1920 px, the dumbbell slides 576
		// px down over 500 ms after the 1000 ms fade.
		twoFloorDumbbell.animate().translationY(screenHeight * 0.30f).setDuration(500).setStartDelay(1000);		
				
		twoFloorDumbbell.animate().scaleX(0.75f);
		twoFloorDumbbell.animate().scaleY(0.75f);
		
		twoFloorDumbbell.animate().setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				
				// Touching the bottom end (selected true) gives From 0, To 1. startGuidance flips
				// these to From 1, To 0, so the touched end's floor becomes the destination.
				if (selected) {
					floorIndexFrom = 0;
					floorIndexTo = 1;					
				}
				else {
					floorIndexFrom = 1;
					floorIndexTo = 0;					
				}
				startGuidance();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	final void startGuidance() {
		RemoteCallTracker.trackCallType("twofloor"); // for tracking purposes
		// Swaps both indices between the two floors the dumbbell shows, floors[0] and floors[1], so
		// touching the second (bottom) end yields FROM = floors[1] and TO = floors[0].
		floorIndexFrom = 1-floorIndexFrom;
		floorIndexTo = 1-floorIndexTo;

		Intent intent = new Intent(this, GuidanceActivity.class);
		// GuidanceActivity gets each floor's mIndex under FROM and TO and its mMark under FROMMARK
		// and TOMARK.
		intent.putExtra("FROM", floors.get(floorIndexFrom).mIndex);
		intent.putExtra("TO", floors.get(floorIndexTo).mIndex);
		intent.putExtra("FROMMARK", floors.get(floorIndexFrom).mMark);
		intent.putExtra("TOMARK", floors.get(floorIndexTo).mMark);				
		startActivity(intent);
		finish();
	}

	@Override
	public void onDumbbellSelectedWithState(UIKoneDumbbell dumbbell, boolean up) {		
        
        if (up) {
        	// Mode 2 fills the second (bottom) end and mode 1 the first; with inverted video on,
        	// the touched end is drawn filled.
        	dumbbell.setInvertedMode(2);
        }
        else {
        	dumbbell.setInvertedMode(1);
        }		
		
		dumbbell.setInvertedVideo(true);		
	}

	@Override
	public void onDumbbellDeselected(UIKoneDumbbell dumbbell) {
	}

	@Override
	public void onDumbbellDeselectedWithState(UIKoneDumbbell dumbbell, boolean up) {
		
		// Back to initial state.
		dumbbell.setInvertedVideo(false);
		// A mode of -1 draws both ends outlined, the same as mode 0.
		dumbbell.setInvertedMode(-1);
		
	}

	@Override
	public void onDumbbellToggled(UIKoneDumbbell dumbbell, boolean up) {
		
		dumbbell.setInvertedVideo(true);		
		// Blocks further touches so a second release cannot start another animation and guidance
		// launch while this one runs.
		dumbbell.setClickable(false);		
		
		if (up) {
			dumbbell.setInvertedMode(2);
		}
		else {
			dumbbell.setInvertedMode(1);
		}	
		
		animateFloorSelection(up);
		
	}
	
	/**
	 * Pauses the activity.
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {		
		super.onPause();
		((MOPApplication) getApplication()).onActivityPaused();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(floorAccessReceiver);
	}

    /**
     * Resumes the activity.
     * @see android.app.Activity#onResume()
     */
	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume as well as in onCreate, so the label follows the config store's
		// current site name.
		siteNameLabel.setText(RemoteCallActivity.getConfigStore().getSiteName());
		MOPApplication.getInstance().updateState();
		
		((MOPApplication) getApplication()).onActivityResumed();
		RemoteCallTracker.trackContext("TwoFloor View");		
	}
}
