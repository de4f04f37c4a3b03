/*
 * Runs the floor slider screen. It loads the allowed floors from the config store and wires up the
 * slider, the favorite overlay, the headers and the settings button. It then reacts to the numeric
 * state codes that the slider and the overlay report through onSliderStateChanged and
 * onOverlayStateChanged. These codes drive the header animations, dimming, favorite selection and
 * a repeating halo hint, which sits on handler for 6000 ms and re-arms itself while
 * autoHideEnabled is true. setPositions starts a two-second timer whose message makes the slider
 * animate its knobs. Slider state 256, or a confirmed favorite, launches GuidanceActivity with
 * from/to floor indices and marks, then finishes this activity.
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
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalveria.democall.R;

import java.util.List;

public class SliderActivity extends Activity implements ValueListener, OverlayStateListener, SliderStateListener{

	/**
	 * Display size in pixels, read once in onCreate. The halo path and the favorite-selection
	 * slide are computed from it.
	 */
	int screenWidth, screenHeight;
	
	UIKoneSlider slider;
	
	public FavoriteOverlay getFavoriteOverlay() {
		return favoriteOverlay;
	}

	FavoriteOverlay favoriteOverlay;
		
	private MopPreferences preferences;
	
	private RelativeLayout sliderContainer;
	
	private RelativeLayout favoriteSelectionLayout;
	
	private RelativeLayout headerFrom;
	
	RelativeLayout headerTo;
	
	private ImageButton settingsButton;
	
	private int fromPosition, toPosition;
	
	private UIKoneLabel siteNameLabel, siteNameLabelSecondary;
	
	private UIKoneDumbbell favoriteDumbbell;
	
	private ImageView arrowView;

	private float density;
	
	private ImageView titleBar;
	
	ImageView haloView;
	
	/**
	 * Allowed floors from the config store, set in onCreate and replaced by floorAccessReceiver.
	 * Slider positions count from the other end of this list, so position p maps to floors.size()
	 * - 1 - p.
	 */
	List<Floor> floors = null;
	
	Handler handler;
	
	/**
	 * The one pending two-second timer, or null. restartTimeout, cancelTimeout, slider state 32
	 * and the back key in state 32 all interrupt it and clear it.
	 */
	Thread timeoutThread = null;
		
	/**
	 * Gates the halo loop. While false, haloRunnable does nothing and animateHalo does not post it
	 * again.
	 */
	boolean autoHideEnabled = true;
	
	/**
	 * First leg of the halo hint. It fades the halo in, centers it horizontally, puts it at 10% of
	 * the screen height and moves it down to 80% over one second, then animateHalo brings it back.
	 * Example: with screenHeight 1000 it starts at 100, goes to 800, then returns to 100.
	 */
	final Runnable haloRunnable = new Runnable() {

		public void run() {
			if (autoHideEnabled) {
				haloView.setVisibility(View.VISIBLE);
				haloView.animate().alpha(1.0f);
				int animFrom = (int) (screenHeight * 0.8f);
				int animTo = (int) (screenHeight * 0.1f);
				// Centers the halo: half the screen width minus half the halo width. For a 720 px
				// screen and a 100 px halo this gives 310.
				int translateX = (int) (screenWidth * 0.5f) - (haloView.getWidth() / 2) ;
				haloView.setTranslationY(animTo);
				haloView.setTranslationX(translateX);
				haloView.animate().translationY(animFrom);
				haloView.animate().setDuration(1000);
				// setListener replaces whatever listener the view's shared animator held, such as
				// the one animateHalo installs.
				haloView.animate().setListener(new Animator.AnimatorListener() {
					
					public void onAnimationStart(Animator arg0) {					
					}
					
					public void onAnimationRepeat(Animator arg0) {					
					}
					
					public void onAnimationEnd(Animator arg0) {
						animateHalo(animTo);
					}
					
					public void onAnimationCancel(Animator arg0) {
					}
				});
			}
		}
		
	};

	/**
	 * Last slider state other than 64 and 128, stored by onSliderStateChanged and rewritten by the
	 * back key. onKeyDown branches on it.
	 */
	private int currentState = 0;
	
	/**
	 * Carries only favoriteSelectionRunnable, posted by scheduleFavoriteSelection.
	 */
	private final Handler delayHandler = new Handler();
	
	/**
	 * Plays the click sound and opens MultiSiteActivity. It is attached to headerFrom in onCreate,
	 * removed in slider state 4, and put back when the back key leaves state 4 or 8.
	 */
	private final View.OnClickListener headerClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			MopHelper.playSoundIfEnabled(R.raw.click, getApplicationContext());
			Intent intent = new Intent(getApplicationContext(), MultiSiteActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * pendingOpenTop and pendingFavoriteIndex are read when the runnable runs, not when it is
	 * posted, so the latest scheduleFavoriteSelection call wins.
	 */
	private final Runnable favoriteSelectionRunnable = new Runnable() {

		public void run() {
			hideOverlayAndOpen(pendingOpenTop, pendingFavoriteIndex);
		}
	};

	
	/**
	 * Fades the slider container and settings button to 30% or back to full over 500 ms. Overlay
	 * states 2 and 0 use it.
	 */
	private void setControlsDimmed(boolean isDimmed) {
	if (isDimmed) {
		// Dim the slider area
		sliderContainer.animate().setDuration(500);
		sliderContainer.animate().alpha(0.3f);
		settingsButton.animate().setDuration(500);
		settingsButton.animate().alpha(0.3f);
	} else {
		// Bring back the slider area
		sliderContainer.animate().setDuration(500);
		sliderContainer.animate().alpha(1.0f);
		settingsButton.animate().setDuration(500);	
		settingsButton.animate().alpha(1.0f);	
	}
}
	
	/**
	 * Returns true only when favorite pair 0 exists and both its top and bottom floor indices
	 * resolve to floors in the config store.
	 */
	private boolean hasValidFavorite()
	{
		boolean validFavoriteFound = false;
		Favorite favPair = RemoteCallActivity.getConfigStore().getFavoritePair(0);
		if (favPair != null)
		{					
			Floor floor1 = RemoteCallActivity.getConfigStore().getFloorWithIndex(favPair.getTopFavorite());
			Floor floor2 = RemoteCallActivity.getConfigStore().getFloorWithIndex(favPair.getBottomFavorite());

			validFavoriteFound = (floor1 != null) && (floor2 != null);
		}
		return validFavoriteFound;
	}

	/**
	 * Resets both headers and slides them together by 150 dp over 700 ms. headerFrom comes in from
	 * the left and fades in, while headerTo moves right from 0 and fades out.
	 */
	private void animateHeaders() {
		headerFrom.setTranslationX(-150.0f * density);
		headerTo.setTranslationX(0.0f);
		
		headerFrom.animate().translationXBy(150.0f * density).alpha(1.0f).setDuration(700);
		headerTo.animate().translationXBy(150.0f * density).alpha(0.0f).setDuration(700);
	}
	
	/**
	 * With no timer running, this starts a thread that sleeps 2 s and then sends message 10 to
	 * timeoutHandler. Otherwise it interrupts the current thread, drops any queued message 10 and
	 * calls itself once. That call takes the first branch, so the full two seconds start over.
	 */
	private void restartTimeout() {
		if (timeoutThread == null) {
		timeoutThread = new Thread() {
			public void run() {
				try
				{		
					Thread.sleep(2 * 1000);
					// An interrupt during the sleep throws and ends the thread quietly. This check
					// also catches an interrupt that lands just after the sleep returns.
					if (!interrupted()) {
						Message msg = timeoutHandler.obtainMessage();
						msg.what = 10;
						timeoutHandler.sendMessage(msg);
					}
				} catch (InterruptedException e) {}
			}
		};
		timeoutThread.start();
		}
		else {
			timeoutThread.interrupt();
			timeoutThread = null;
			timeoutHandler.removeMessages(10);
			restartTimeout();
		}
	}
	
	/**
	 * Converts the slider positions to list indices in place: with 5 floors, position 0 becomes
	 * index 4. Because the fields are overwritten, this must run only once per pair of positions,
	 * before GuidanceActivity gets the floor indices and marks.
	 */
	private void startGuidance() {
		fromPosition = floors.size() - 1 - fromPosition;
		toPosition = floors.size() - 1 - toPosition;
		Intent intent = new Intent(this, GuidanceActivity.class);
        intent.putExtra("FROM", floors.get(fromPosition).mIndex);
        intent.putExtra("TO", floors.get(toPosition).mIndex);
        intent.putExtra("FROMMARK", floors.get(fromPosition).mMark);
        intent.putExtra("TOMARK", floors.get(toPosition).mMark);
        startActivity(intent);
        finish();
	}

	/**
	 * Each case handles one code: 0 undims and restarts the halo, 2 dims and stops it, and 4 and 8
	 * fade the selection. 16 and 32 swap the arrow between a delete icon and an up arrow, and 64
	 * and 128 swap the slider for the selection layout. 256 and 512 pause and resume the halo,
	 * 1024 and 2048 change the title bar, and 4096 shows a one-time tooltip. Any other value,
	 * including a combined one, falls to default.
	 */
	@Override
	public void onOverlayStateChanged(int state) {
		switch (state) {
		case 0:
			setControlsDimmed(false);
			favoriteSelectionLayout.setVisibility(View.INVISIBLE);
			autoHideEnabled = true;
			handler.postDelayed(haloRunnable, 6000);
			break;
		case 2:
			setControlsDimmed(true);
			autoHideEnabled = false;
			handler.removeCallbacks(haloRunnable);
			break;
		case 4:
			favoriteSelectionLayout.setAlpha(0.3f);
			favoriteOverlay.setAlpha(0.3f);
			break;
		case 8:
			favoriteSelectionLayout.setAlpha(1.0f);
			favoriteOverlay.setAlpha(1.0f);
			break;
		case 16:
			ImageView arrowImageView =  (ImageView) findViewById(R.id.arrowFavoriteSelection);
	        ViewGroup.LayoutParams params = arrowImageView.getLayoutParams();
	        // The delete icon is 125 dp square; at density 2.0 that is 250 px.
	        params.width = (int) (125.0f * density);
	        params.height = (int) (125.0f * density);
	        arrowImageView.setLayoutParams(params);
	        arrowImageView.setImageResource(R.drawable.delete_icon);
	        findViewById(R.id.favoriteDumbbelSelection).setVisibility(View.INVISIBLE);
			break;
		case 32:
			favoriteDumbbell.setVisibility(View.VISIBLE);
			// This local shadows the arrowView field but looks up the same view id, so both refer
			// to one arrow.
			ImageView arrowView = (ImageView) findViewById(R.id.arrowFavoriteSelection);
	        ViewGroup.LayoutParams arrowParams = arrowView.getLayoutParams();
	        arrowParams.width = (int) (40.0f * density);
	        arrowParams.height = (int) (40.0f * density);
	        arrowView.setLayoutParams(arrowParams);
	        arrowView.setImageResource(R.drawable.arrow_up);
			break;
		case 64:
			this.favoriteSelectionLayout.setVisibility(View.INVISIBLE);
			this.sliderContainer.setVisibility(View.VISIBLE);
			settingsButton.setVisibility(View.VISIBLE);
			titleBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.grabhandle));
			break;
		case 128:
			this.favoriteSelectionLayout.setVisibility(View.VISIBLE);
			this.sliderContainer.setVisibility(View.INVISIBLE);
			settingsButton.setVisibility(View.INVISIBLE);
			break;
		case 256:
			autoHideEnabled = false;
			handler.removeCallbacks(haloRunnable);
			break;
		case 512:
			if (!favoriteOverlay.isOpen()) {
				autoHideEnabled = true;
				handler.postDelayed(haloRunnable, 6000);
			}						
			break;
		case 1024:
			titleBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.favoriteline));
			break;
		case 2048:
			titleBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.grabhandle));
			break;
		case 4096:
			if (!preferences.isFavoriteCallHelp()) {
				// The preference is set before the tooltip is built, so the favorite-call callout
				// appears only once.
				preferences.setFavoriteCallHelp(true);
				UIKoneDumbbell firstFav = (UIKoneDumbbell) findViewById(R.id.favorite1);
				new TooltipView(this, 8, getApplicationContext(), slider, firstFav, 
						getString(R.string.favorite_call_callout_header), getString(R.string.favorite_call_callout_text));
			}
			break;
		default:
			break;
		}
		
	}
	
	
	/**
	 * Does anything only when there are more than 3 floors. It shows the overlay, then closes it
	 * again unless favorite pair 0 is valid. consumeFirstFavoriteFlag runs before the preference
	 * check, so it is called each time a valid favorite is found, even when the recent-call help
	 * was already shown.
	 */
	private void showRecentCallCallout() {
        if (floors.size() > 3) {
        	favoriteOverlay.setVisibility(View.VISIBLE);
        	if (hasValidFavorite()) {
				if (RemoteCallActivity.getConfigStore().consumeFirstFavoriteFlag() && !preferences.isRecentCallHelp())
				{
					preferences.setRecentCallHelp(true);
					UIKoneDumbbell firstFav = (UIKoneDumbbell) findViewById(R.id.recentCall);
					new TooltipView(this, 2, getApplicationContext(), slider, firstFav, getString(R.string.recent_call_callout_header), 
							getString(R.string.recentcall_call_callout_text));
				}
        	}
        	else {
        		favoriteOverlay.close();
        	}
        }		
	}
	
	/**
	 * Resets the dumbbell and hides the overlay. It then slides the selection layout down by half
	 * the screen height while shrinking it to 75% over 500 ms. Only when that animation ends is
	 * guidance for the chosen favorite opened, and that call finishes the activity.
	 */
	void hideOverlayAndOpen(final boolean openTop, final int index) {
		favoriteDumbbell.setInvertedMode(0);
		favoriteOverlay.setVisibility(View.INVISIBLE);
		favoriteSelectionLayout.animate().translationY(screenHeight * 0.5f).setDuration(500);
		favoriteSelectionLayout.animate().scaleX(0.75f);
		favoriteSelectionLayout.animate().scaleY(0.75f);
		favoriteSelectionLayout.animate().setListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {		
				favoriteOverlay.setVisibility(View.INVISIBLE);
				openFavoriteGuidance(openTop, index);
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});		
	}

	/**
	 * Flips the arrow about the X axis to 180 degrees when upsideDown, or back to 0, over 200 ms.
	 */
	void rotateArrow(boolean upsideDown)
	{
		arrowView.animate().setDuration(200);
		if (upsideDown)
		{			
			arrowView.animate().rotationX(180.0f);
		}
		else
		{			
			arrowView.animate().rotationX(0);
		}
	}
	
	/**
	 * Most recent arguments to scheduleFavoriteSelection; favoriteSelectionRunnable reads them
	 * when it runs.
	 */
	boolean pendingOpenTop;
	int pendingFavoriteIndex;
	
	/**
	 * Drops any pending run and posts a new one after 1 s. Several calls within one second
	 * therefore end in a single hideOverlayAndOpen with the last values.
	 */
	public void scheduleFavoriteSelection(boolean openTop, int index) {
		pendingFavoriteIndex = index;
		pendingOpenTop = openTop;
		delayHandler.removeCallbacks(favoriteSelectionRunnable);
		delayHandler.postDelayed(favoriteSelectionRunnable, 1000);
	}

	/**
	 * Positions stay in slider order here; only startGuidance converts them. Every call restarts
	 * the two-second timer.
	 */
	public void setPositions(int from, int to) {
		fromPosition = from;
		toPosition = to;
		restartTimeout();
	}
	
	public int getFloorCount() {
		if (floors == null)
			return 0;
		return floors.size();
	}
	
	/**
	 * Clamps the index into 0..size-1 and reads the list from the far end. Example: with 4 floors,
	 * index 7 is clamped to 3 and returns floors.get(0).mMark.
	 */
	public String getFloorMark(int index) {
		if (floors == null)
			return "";
		// Clamp the index to the range of the floor list
		if (index > floors.size() - 1)
			index = floors.size() - 1;
		if (index < 0)
			index = 0;
		return floors.get(floors.size() - 1 - index).mMark;
	}
	
	/**
	 * STARTED is set to 1 and this activity finishes, so settings replaces the slider.
	 */
	void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("STARTED", 1);
        startActivity(intent);
        finish();
	}
	
	/**
	 * The layout becomes visible even when the pair is absent. openTop picks inverted mode 2 and
	 * an upside-down arrow; otherwise it picks mode 1. Cancelling first stops a running flip
	 * before the new target is animated.
	 */
	public void showFavoriteSelection(boolean openTop, int index) {
		favoriteSelectionLayout.setVisibility(View.VISIBLE);
		Favorite favPair = RemoteCallActivity.getConfigStore().getFavoritePair(index);
		if (favPair != null)
		{					
			Floor floor1 = RemoteCallActivity.getConfigStore().getFloorWithIndex(favPair.getTopFavorite());
			Floor floor2 = RemoteCallActivity.getConfigStore().getFloorWithIndex(favPair.getBottomFavorite());
			// A favorite with a floor no longer in the store is skipped, like an empty one.
			if (floor1 == null || floor2 == null)
				return;

			favoriteDumbbell.setLabels(floor1.mMark, floor2.mMark);
			if (openTop)
				favoriteDumbbell.setInvertedMode(2);
			else
				favoriteDumbbell.setInvertedMode(1);
			arrowView.animate().cancel();
			rotateArrow(openTop);
		}
	}
	
	public void resetOverlay() {
		// Looks up the same view id as favoriteOverlay and closes it.
		FavoriteOverlay overlay = (FavoriteOverlay) findViewById(R.id.favorites);
		overlay.close();
	}
	
	/**
	 * Built with the no-argument Handler constructor while the activity is constructed, so
	 * handleMessage runs on that thread's looper. It ignores msg.what; only message 10 is ever
	 * sent. It clears the timer reference, records the "slider" call type, fades headerTo, hides
	 * the overlay and animates the knobs.
	 */
	final Handler timeoutHandler = new Handler() {
		public void handleMessage(Message msg) {
			timeoutThread = null;
			RemoteCallTracker.trackCallType("slider");
			headerTo.animate().setDuration(500).alpha(0.0f);
			favoriteOverlay.setVisibility(View.INVISIBLE);
			slider.animateKnobs();
		}
	};
	
	
	/**
	 * Second leg of the halo loop. It moves the halo back to animTo over 1 s, hides it with alpha
	 * 0, and re-posts haloRunnable after 6 s if the overlay is closed and auto-hide is on.
	 */
	void animateHalo(final int animTo) {
		haloView.animate().translationY(animTo);
		haloView.animate().setDuration(1000);
		haloView.animate().setListener(new Animator.AnimatorListener() {
			
			public void onAnimationStart(Animator arg0) {					
			}
			
			public void onAnimationRepeat(Animator arg0) {					
			}
			
			public void onAnimationEnd(Animator arg0) {
				haloView.setAlpha(0.0f);
				if (!favoriteOverlay.isOpen() && autoHideEnabled)
					handler.postDelayed(haloRunnable, 6000);
			}
			
			public void onAnimationCancel(Animator arg0) {
			}
		});	
	}
	
	/**
	 * openTop goes from the top favorite to the bottom one, otherwise the reverse. If the pair or
	 * either floor is absent, nothing is launched and the activity stays.
	 */
	void openFavoriteGuidance(boolean openTop, int index) {
		Favorite favPair = RemoteCallActivity.getConfigStore().getFavoritePair(index);
		if (favPair != null)
		{					
			Floor floor1 = RemoteCallActivity.getConfigStore().getFloorWithIndex(favPair.getTopFavorite());
			Floor floor2 = RemoteCallActivity.getConfigStore().getFloorWithIndex(favPair.getBottomFavorite());
			if (floor1 == null || floor2 == null)
				return;
			Intent intent = new Intent(this, GuidanceActivity.class);
			if (openTop) {
				intent.putExtra("FROM", floor1.mIndex);
		        intent.putExtra("TO", floor2.mIndex);
				intent.putExtra("FROMMARK", floor1.mMark);
		        intent.putExtra("TOMARK", floor2.mMark);			
			}
			else {
				intent.putExtra("FROM", floor2.mIndex);
		        intent.putExtra("TO", floor1.mIndex);
		        intent.putExtra("FROMMARK", floor2.mMark);
		        intent.putExtra("TOMARK", floor1.mMark);			
			}
	        startActivity(intent);
	        finish();
		}
	}
	
	/**
	 * Does nothing without a timer; unlike restartTimeout, it does not start a new one.
	 */
	public void cancelTimeout() {
		if (timeoutThread != null) {
			timeoutThread.interrupt();
			timeoutHandler.removeMessages(10);
			timeoutThread = null;
		}
	}
	
	/**
	 * Registered in onCreate for the local "floorAccess" action and unregistered in onDestroy. It
	 * reloads floors, refreshes the favorites, flags the slider's floors as changed and redraws
	 * it.
	 */
	private final BroadcastReceiver floorAccessReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			floors = RemoteCallActivity.getConfigStore().getAllowedFloorDefinitions();
			FavoriteOverlay overlay = (FavoriteOverlay) findViewById(R.id.favorites);
			overlay.refreshFavorites();
			slider.setFloorsChanged(true);
			slider.invalidate();
		}
	};

	@Override
	public void onSliderStateChanged(int state) {
		// States 64 and 128 only pause or resume the halo and leave currentState unchanged. Every
		// other value is stored and handled by the switch below.
		if (state == 64) {
			if (!favoriteOverlay.isOpen()) {
				autoHideEnabled = false;
				handler.removeCallbacks(haloRunnable);
			}
		}
		else if (state == 128) {
			handler.removeCallbacks(haloRunnable);
			if (!favoriteOverlay.isOpen()) {
				autoHideEnabled = true;
				handler.postDelayed(haloRunnable, 6000);
			}
		}
		else {
		currentState = state;
		switch (currentState) {
		case 0:
			headerTo.setVisibility(View.INVISIBLE);
			animateHeaders();
			headerFrom.setAlpha(1.0f);
			headerFrom.setVisibility(View.VISIBLE);
			showRecentCallCallout();
			break;
		case 2:
			showRecentCallCallout();
			break;
		case 4:
			headerFrom.setOnClickListener(null);
			favoriteOverlay.setVisibility(View.INVISIBLE);
			// Reverses animateHeaders: headerFrom slides out left and fades, while headerTo enters
			// from 150 dp right and fades in.
			headerFrom.animate().translationXBy(-150.0f * density).alpha(0.0f).setDuration(700);
			headerTo.setAlpha(0.0f);
			headerTo.setVisibility(View.VISIBLE);
			headerTo.setTranslationX(150.0f * density);
			headerTo.animate().translationXBy(-150.0f * density).alpha(1.0f).setDuration(700);			
			break;
		case 8:
			favoriteOverlay.setVisibility(View.INVISIBLE);
			if (!favoriteOverlay.isOpen()) {
				autoHideEnabled = true;
				handler.postDelayed(haloRunnable, 6000);
			}			
			break;
		case 32:		
			// Stops the timer so its message cannot animate the knobs after state 32.
			if (timeoutThread != null) {
				timeoutThread.interrupt();
				timeoutThread = null;
				timeoutHandler.removeMessages(10);
			}
			autoHideEnabled = false;
			handler.removeCallbacks(haloRunnable);
			break;
		case 256:
			startGuidance();
			break;
		default:
			break;
		}
	}
}

	/**
	 * Order matters here. preferences, floors, favoriteOverlay and slider must all be set before
	 * showRecentCallCallout uses them, and handler must exist before the halo is posted. The
	 * welcome tooltip shows once, after which the store records it as shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Zero enter and exit animations, so the screen appears without a transition.
		overridePendingTransition(0, 0);	
		preferences = new MopPreferences(this.getApplication());
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		
		setContentView(R.layout.activity_slider);

		screenWidth  = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		floors = RemoteCallActivity.getConfigStore().getAllowedFloorDefinitions();
        
        density = getApplicationContext().getResources().getDisplayMetrics().density;

        handler = new Handler();
        
		titleBar = (ImageView) findViewById(R.id.titlebar);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(floorAccessReceiver, new IntentFilter("floorAccess"));
        
		sliderContainer = (RelativeLayout) findViewById(R.id.sliderContainer);
		headerFrom = (RelativeLayout) findViewById(R.id.sliderHeaderFrom);
		headerTo = (RelativeLayout) findViewById(R.id.sliderHeaderTo);		
		headerFrom.setOnClickListener(headerClickListener);
		headerFrom.setSoundEffectsEnabled(false);
				
		favoriteOverlay = (FavoriteOverlay) findViewById(R.id.favorites);
		favoriteOverlay.setSoundEffectsEnabled(false);
		favoriteOverlay.refreshFavorites();

		favoriteOverlay.setDumbbellsCircleStyle(true);
		favoriteOverlay.setFavoriteListener(this);

	    settingsButton = (ImageButton) findViewById(R.id.settingsButton); 
	    settingsButton.setSoundEffectsEnabled(false);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				MopHelper.playSoundIfEnabled(R.raw.click, v.getContext());
				openSettings();
			}
		});
		
		slider = (UIKoneSlider) findViewById(R.id.slider);
		slider.setSliderListener(this);
		
		haloView = (ImageView) findViewById(R.id.haloAnimate);
		
		favoriteSelectionLayout = (RelativeLayout) findViewById(R.id.favoriteSelection);
		favoriteDumbbell = (UIKoneDumbbell) findViewById(R.id.favoriteDumbbelSelection);
		favoriteDumbbell.setClickable(false);
		favoriteDumbbell.setInvertedVideo(true);
		favoriteDumbbell.setActive(true);
		
		arrowView = (ImageView) findViewById(R.id.arrowFavoriteSelection);
		
        showRecentCallCallout();
		
		// The halo is scheduled only when the overlay starts closed.
		if (!favoriteOverlay.isOpen()) {
			handler.postDelayed(haloRunnable, 6000);
		}
		
		RemoteCallTracker.trackContext("Slider View");
		
		siteNameLabel = (UIKoneLabel) findViewById(R.id.siteNameLabel);
		siteNameLabelSecondary = (UIKoneLabel) findViewById(R.id.siteNameLabel2);
		siteNameLabel.setText(RemoteCallActivity.getConfigStore().getSiteName());
		siteNameLabelSecondary.setText(RemoteCallActivity.getConfigStore().getSiteName());
		MOPApplication.getInstance().updateState();
		
		if (!RemoteCallActivity.getConfigStore().isWelcomeShown())
		{
			new TooltipView(this, 0, getApplicationContext(), slider, null, 
					getString(R.string.welcome_callout_header, RemoteCallActivity.getConfigStore().getSiteName()), getString(R.string.welcome_callout));
			RemoteCallActivity.getConfigStore().setWelcomeShown(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_settings, menu);
		return true;
	}

	/**
	 * Back in state 4 or 8 returns to state 2: it reattaches the header click, replays the headers
	 * and reshows the callout. Back in state 2 resets the slider but is left unhandled, so the
	 * default back behavior also runs. Back in state 32 stops the timer, resumes the halo and
	 * moves to state 8.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			switch (currentState) {
				case 4:
					headerFrom.setOnClickListener(headerClickListener);
					animateHeaders();
					currentState = 2;
					slider.setSliderState(currentState);
					showRecentCallCallout();
					handled = true;
					break;
				case 2:
					currentState = 2;
					slider.setSliderState(currentState);
					showRecentCallCallout();
					break;
				case 8:
					headerFrom.setOnClickListener(headerClickListener);
					animateHeaders();
					currentState = 2;
					slider.setSliderState(currentState);
					showRecentCallCallout();
					handled = true;
					break;		
				case 32:
					if (!favoriteOverlay.isOpen()) {
						autoHideEnabled = true;
						handler.postDelayed(haloRunnable, 6000);
					}
					if (timeoutThread != null) {
						timeoutThread.interrupt();
						timeoutThread = null;
						timeoutHandler.removeMessages(10);
					}
					currentState = 8;
					slider.setSliderState(currentState);
					handled = true;
					break;
				default:
					break;
			}
		}
		// The superclass sees the key only when no case above consumed it.
		return !handled ? super.onKeyDown(keyCode, event) : handled;
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
		case R.id.menu_settings:
			openSettings();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		((MOPApplication)getApplication()).onActivityPaused();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(floorAccessReceiver);
		// Ends the halo loop, which would otherwise re-arm itself from its animation.
		autoHideEnabled = false;
		handler.removeCallbacks(haloRunnable);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// The site name and favorites are read again because another activity may have changed the
		// store meanwhile.
		siteNameLabel.setText(RemoteCallActivity.getConfigStore().getSiteName());
		siteNameLabelSecondary.setText(RemoteCallActivity.getConfigStore().getSiteName());
		favoriteOverlay.refreshFavorites();
		MOPApplication.getInstance().updateState();
		((MOPApplication)getApplication()).onActivityResumed();
		RemoteCallTracker.trackContext("Slider View");
	}
	
	@Override
	public void onValue(int state) {
		// States 2 and 8 show tooltips anchored on favorite1: a favorites callout and a
		// favorite-delete callout.
		switch(state) {			
			case 2:
				UIKoneDumbbell firstFav = (UIKoneDumbbell) findViewById(R.id.favorite1);
				new TooltipView(this, 4, getApplicationContext(), slider, firstFav, 
						getString(R.string.favorites_call_callout_header), getString(R.string.favorites_call_callout_text));
				break;
			case 8:
				UIKoneDumbbell selectedFav = (UIKoneDumbbell) findViewById(R.id.favorite1);
				new TooltipView(this, 16, getApplicationContext(), slider, selectedFav, 
						getString(R.string.favorite_delete_call_callout_header), getString(R.string.favorite_delete_call_callout_text));
				break;
			default:
				break;
		}	
	}
}
