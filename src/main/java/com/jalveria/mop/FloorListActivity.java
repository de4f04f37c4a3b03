/*
 * Lets the user pick an origin floor and then a destination floor from two floor lists, then opens
 * GuidanceActivity with the two floors' indices and marks. A tap in listView1 pins the origin,
 * aligns listView2's scroll to it and flips container1 out and container2 in. A tap on a different
 * row of listView2 pins the destination and fades the controls, after which adapter2 shows its
 * overlay. The int field state tracks this flow and decides what the back key and resetSelection
 * do. The favorite overlay reports through onOverlayStateChanged and scheduleFavoriteSelection,
 * which after one second animates the selection panel away and starts guidance for a stored
 * favorite pair.
 */
package com.jalveria.mop;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jalveria.democall.R;

import java.util.List;

public class FloorListActivity extends Activity implements ValueListener, OverlayStateListener {
	
	ListView listView1;
	ListView listView2;
	FloorListAdapter adapter1;
	FloorListAdapter adapter2;
	/**
	 * List positions of the chosen origin and destination; openGuidance mirrors them in place into
	 * indices of floors.
	 */
	int fromIndex;
	int toIndex;
	/**
	 * Flip state: 1 while container1 (origin list) is shown, 2 once the flip to container2 has
	 * finished, 3 after a destination row is tapped.
	 */
	int state;
	List<Floor> floors;
	private ImageButton settingsButton; 
	FavoriteOverlay favoriteOverlay;
	private float density;	
	private UIKoneLabel siteNameLabel;
	private UIKoneLabel siteNameLabel2;
	private RelativeLayout multisiteContainer;
	private RelativeLayout multisiteContainer2;
	private ImageView titleBar;
	private RelativeLayout favoriteSelection;
	private UIKoneDumbbell favoriteDumbbell;
	RelativeLayout container1;
	RelativeLayout container2;
	private ImageView arrowFavoriteSelection;
	private MopPreferences calloutState;
	
	/**
	 * Direction read by showFavoriteTask when it runs, so the latest scheduleFavoriteSelection
	 * call wins.
	 */
	boolean forward;
	
	/**
	 * Set when a destination is tapped; while true and state is not 2, the back key is swallowed.
	 */
	boolean busy = false;
	/**
	 * Favorite pair number read by showFavoriteTask at run time.
	 */
	int favoriteIndex;
	/**
	 * Created with no looper argument, so it posts to the thread that builds the activity, and
	 * showFavoriteTask runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	private final OnClickListener multisiteClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			MopHelper.playSoundIfEnabled(R.raw.click, v.getContext());
			Intent intent = new Intent(getApplicationContext(),MultiSiteActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * Fades the settings button, favorite overlay and the three second-list header views to
	 * transparent over one second. When the overlay's fade ends, listView2 is faded too and
	 * adapter2 shows its overlay.
	 */
	@SuppressLint({ "NewApi", "NewApi" }) final void fadeOutControls() {
		settingsButton.animate().setDuration(1000);
		settingsButton.animate().alpha(0);
		favoriteOverlay.animate().setDuration(1000);
		favoriteOverlay.animate().alpha(0);
		findViewById(R.id.multiSiteButton2).animate().setDuration(1000).alpha(0);
		findViewById(R.id.label2).animate().setDuration(1000).alpha(0);
		findViewById(R.id.siteNameLabel2).animate().setDuration(1000).alpha(0);
		
		favoriteOverlay.animate().setListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				listView2.animate().alpha(0);
				adapter2.showOverlay();
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
	}
	
	/**
	 * The overlay is shown only with more than 3 floors, for example 4 or more. With no favorite
	 * in pair 0 it is closed. consumeFirstFavoriteFlag is called before isRecentCallHelp, so it
	 * runs whenever a favorite exists, and the recent-call tooltip appears at most once because
	 * calloutState is set before it is shown.
	 */
	final void updateFavoriteOverlay() {
		if (floors.size() > 3) {
			favoriteOverlay.setVisibility(View.VISIBLE);
			
			if (!hasFavorite())
				favoriteOverlay.close();
			else if(RemoteCallActivity.getConfigStore().consumeFirstFavoriteFlag() && !calloutState.isRecentCallHelp()) {
				calloutState.setRecentCallHelp(true);
				
				UIKoneDumbbell recentCall = (UIKoneDumbbell) findViewById(R.id.recentCall);
				new TooltipView(this,2,getApplicationContext(),listView1,recentCall,
						getString(R.string.recent_call_callout_header),
						getString(R.string.recentcall_call_callout_text));
			}
		}
		else 
			favoriteOverlay.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * A favorite exists exactly when pair number 0 is non-null.
	 */
	private boolean hasFavorite() {
		return RemoteCallActivity.getConfigStore().getFavoritePair(0) != null;
	}
	
	/**
	 * Turns container1 away (0 to -90 degrees) and turns container2 in (90 to 0) over 700 ms while
	 * cross-fading their alpha. Both pivots come from listView1's size: for a 400x800 list,
	 * centerX is 200 and the pivots sit at x 100 and 300, y 400.
	 */
	final void flipToFavorites() {
		float centerX = listView1.getWidth() / 2.0f;
	    float centerY = listView1.getHeight() / 2.0f;

	    FlipInAnimation rotation = new FlipInAnimation(0, -90, centerX/2.0f, centerY, 610.0f, container1, false);
	    rotation.setDuration(700);
	    rotation.setInterpolator(new AccelerateDecelerateInterpolator());
	    
	    // Starting container2 fully transparent makes the fade to alpha 1 begin from nothing.
	    container2.setAlpha(0);		

		container1.animate().alpha(0).setDuration(700).setInterpolator(new AccelerateDecelerateInterpolator());		
		container2.animate().alpha(1).setDuration(700);
				
		FlipOutAnimation rotation2 = new FlipOutAnimation(90, 0, centerX*1.5f, centerY, 310.0f, container2, false);

		rotation2.setDuration(700);
		// Only the incoming rotation keeps its end transform; container1 is hidden by its own fade
		// to alpha 0.
		rotation2.setFillAfter(true);
		rotation2.setInterpolator(new AccelerateDecelerateInterpolator());
		rotation.setAnimationListener(new AnimationListener() {
			// state becomes 2 only when the outgoing rotation ends, so a back press during the
			// flip is not yet treated as state 2.
			public void onAnimationEnd(Animation animation) {
				state = 2;
				favoriteOverlay.bringToFront();
								
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
	    
	    container1.startAnimation(rotation);	    
	    container2.startAnimation(rotation2);
	}
	
	/**
	 * Reverse of flipToFavorites with the same 700 ms duration and timing, pivoting both
	 * containers on listView1's center.
	 */
	private void flipToFloors() {
	    float centerX = listView1.getWidth()/2.0f;
	    float centerY = listView1.getHeight()/2.0f;
	    
	    container1.animate().alpha(1).setDuration(700);
	    container2.animate().alpha(0).setDuration(700).setInterpolator(new AccelerateDecelerateInterpolator());
	    	    
	    FlipInAnimation rotation = new FlipInAnimation(-90, 0, centerX, centerY, 310.0f, container1, true);	    
	    rotation.setDuration(700);
	    rotation.setFillAfter(true);
	    rotation.setInterpolator(new AccelerateDecelerateInterpolator());
	    
	    FlipOutAnimation rotation2 = new FlipOutAnimation(0, 90, centerX, centerY, 310.0f, container2, true);
	    rotation2.setDuration(700);
	    rotation2.setInterpolator(new AccelerateDecelerateInterpolator());
	    
	    rotation.setAnimationListener(new AnimationListener() {
			// After the flip, listView2 is scrolled to its last row and its pin and selection are
			// cleared, so the next origin tap starts from a clean second list.
			public void onAnimationEnd(Animation animation) {				
				listView2.setSelection(floors.size()-1);
				adapter2.setPinnedPosition(-1);
				adapter2.setSelectedPosition(-1);
				adapter2.notifyDataSetChanged();				
				favoriteOverlay.bringToFront();				
				state = 1;
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});	
	    
	    container1.startAnimation(rotation);
	    container2.startAnimation(rotation2);							
	}
		
	/**
	 * Clears the origin pin in adapter1 and the selection in adapter2. Only in state 2 does it
	 * re-enable listView1 and flip back; in state 1 or 3 the containers stay where they are. The
	 * favorites are refreshed in every case.
	 */
	final void resetSelection() {		
		adapter1.setPinnedPosition(-1);
		adapter1.notifyDataSetChanged();		
		adapter2.setSelectedPosition(-1);
		adapter2.notifyDataSetChanged();		
		
		if (state== 2) {
			updateFavoriteOverlay();			
			listView1.setEnabled(true);			
			flipToFloors();
		}
		favoriteOverlay.refreshFavorites();
	}
	
	
	
	/**
	 * Mirrors the stored positions before reading floors: with 5 floors, position 0 becomes index
	 * 4 and position 4 becomes index 0. Any exception while building or starting the intent, such
	 * as an index out of range, leads to resetSelection instead of finishing.
	 */
	public void openGuidance() {	
		favoriteOverlay.enableClicks();
		RemoteCallTracker.trackCallType("list");
		
		try {
			// These assignments overwrite the fields, so a second call would mirror them back to
			// list positions.
			fromIndex = floors.size()-1-fromIndex;				
			toIndex = floors.size()-1-toIndex;
						
			Intent intent = new Intent(this,GuidanceActivity.class);
			intent.putExtra("FROM",floors.get(fromIndex).mIndex);
			intent.putExtra("TO",floors.get(toIndex).mIndex);
			intent.putExtra("FROMMARK", floors.get(fromIndex).mMark);
			intent.putExtra("TOMARK", floors.get(toIndex).mMark);			
			startActivity(intent);	
			
			finish();			
		} catch (Exception e) {
			resetSelection();
		}					
	}

	@Override
	public void onValue(int value) {
		switch(value) {
			case 2:
				UIKoneDumbbell favorite1 = (UIKoneDumbbell) findViewById(R.id.favorite1);
				new TooltipView(this,4,getApplicationContext(),listView1,favorite1,
						getString(R.string.favorites_call_callout_header),
						getString(R.string.favorites_call_callout_text));
				break;
			case 8:
				UIKoneDumbbell firstFavorite = (UIKoneDumbbell) findViewById(R.id.favorite1);
				new TooltipView(this,16,getApplicationContext(),listView1,firstFavorite,
						getString(R.string.favorite_delete_call_callout_header),
						getString(R.string.favorite_delete_call_callout_text));
				break;
		}
	}

	@SuppressLint({ "NewApi", "NewApi" }) @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Zero enter and exit animations, so this activity appears without a transition.
		overridePendingTransition(0, 0);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		calloutState = new MopPreferences(getApplication());
		
		setContentView(R.layout.activity_floor_list);
				
		// Paired with the unregister in onDestroy; each "floorAccess" broadcast reloads the
		// floors.
		LocalBroadcastManager.getInstance(this).registerReceiver(floorAccessReceiver, new IntentFilter("floorAccess"));

		density = getApplicationContext().getResources().getDisplayMetrics().density;
		
		listView1 = (ListView) findViewById(R.id.listView1);
		listView2 = (ListView) findViewById(R.id.listView2);
				
		listView1.setSoundEffectsEnabled(false);
		listView2.setSoundEffectsEnabled(false);			
		
		titleBar = (ImageView) findViewById(R.id.titlebar);
		arrowFavoriteSelection = (ImageView) findViewById(R.id.arrowFavoriteSelection);
				
		floors = RemoteCallActivity.getConfigStore().getAllowedFloorDefinitions();
		
		// Both adapters are built on the same floors list, so a position in one list matches the
		// same row in the other.
		adapter1 = new FloorListAdapter(this, R.drawable.floorlist_item, floors);
		listView1.setAdapter(adapter1);
		adapter2 = new FloorListAdapter(this, R.drawable.floorlist_item, floors);
		listView2.setAdapter(adapter2);			
		adapter2.createOverlayViews();
		arrowFavoriteSelection = (ImageView) findViewById(R.id.arrowFavoriteSelection);
		
		// Both lists start scrolled to their last row.
		listView1.setSelection(floors.size()-1);		
		listView2.setSelection(floors.size()-1);
				
		listView2.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, final int firstVisibleItem,
					final int visibleItemCount, final int totalItemCount) {
				// The overlay is refreshed only while the selected row is on screen: with rows 3
				// to 8 visible, selection 5 updates it. A cleared selection of -1 never passes,
				// since firstVisibleItem - 1 is at least -1.
				final int selected = adapter2.getSelectedPosition();
				if (selected < listView2.getLastVisiblePosition() + 1
						&& selected > firstVisibleItem - 1)
					adapter2.updateOverlayVisibility();
			}
		});		
		
		favoriteOverlay = (FavoriteOverlay) findViewById(R.id.favorites);
		
		favoriteOverlay.setSoundEffectsEnabled(false);
					
		container1 = (RelativeLayout) findViewById(R.id.container1);
		container2 = (RelativeLayout) findViewById(R.id.container2);
		
		favoriteSelection = (RelativeLayout) findViewById(R.id.favoriteSelection);		
		
		favoriteDumbbell = (UIKoneDumbbell) findViewById(R.id.favoriteDumbbelSelection);
		favoriteDumbbell.setClickable(false);
		favoriteDumbbell.setInvertedVideo(true);
		favoriteDumbbell.setActive(true);
		
		state = 1;

		settingsButton = (ImageButton) findViewById(R.id.settingsButton);
		
		settingsButton.setSoundEffectsEnabled(false);
		settingsButton.setSoundEffectsEnabled(false);
		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {				
				MopHelper.playSoundIfEnabled(R.raw.click, getApplicationContext());				
				openSettings();				
			}
		});

		listView1.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A touch-driven scroll closes an open favorite overlay so it does not cover the
				// moving list.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					if (favoriteOverlay.isOpen())
						favoriteOverlay.close();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});

		listView1.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Returning true consumes the finger-up, so while the overlay is open the tap
				// closes the overlay instead of selecting a row.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (favoriteOverlay.isOpen()) {
						favoriteOverlay.close();
						return true;
					}
				}
				
				return false;
			}
		});

		listView1.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> listView, View listItemView,
					int position, long id) {				
				
				// Disabling listView1 blocks a second origin tap during the flip; resetSelection
				// and the back key enable it again.
				listView1.setEnabled(false);
				fromIndex = position;			
				MopHelper.playSoundIfEnabled(R.raw.click, listItemView.getContext());
				adapter1.setPinnedPosition(position);
	            adapter1.notifyDataSetChanged();
	            // The origin row is also marked in adapter2, so the destination list shows where
	            // the trip starts.
	            adapter2.setSelectedPosition(position);
	            adapter2.notifyDataSetChanged();            	                    	
	          
	            container2.setVisibility(View.INVISIBLE);
	            container1.setVisibility(View.INVISIBLE);	            
	            // Copies listView1's first visible position and its pixel offset into listView2,
	            // so the second list appears at the same scroll spot; with no child the offset
	            // stays 0.
	            View c = listView1.getChildAt(0);
	            
	            int topVal = 0;
	            if (c!=null)
	            	topVal = c.getTop();

	            listView2.setSelectionFromTop(listView1.getFirstVisiblePosition(), topVal);
	            favoriteOverlay.setVisibility(View.INVISIBLE);
	            flipToFavorites();	            
			}
		});

		listView2.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> listView, View listItemView,
					int position, long id) {
				// Tapping the origin row again in the destination list does nothing.
				if (position != fromIndex) {
	                busy = true;	            
					listView2.setEnabled(false);					
					MopHelper.playSoundIfEnabled(R.raw.click, listItemView.getContext());
					toIndex = position;
	
					// Moving to state 3 means a later resetSelection or back press will not flip
					// back to the first list.
					state = 3;
					adapter2.setPinnedPosition(position);
					adapter2.notifyDataSetChanged();					
					fadeOutControls();								
				}
			}
		});

		// Default positions until the user taps rows.
		fromIndex = 1;			
		toIndex = 2;
		
		container2.setVisibility(View.INVISIBLE);
		
		favoriteOverlay.refreshFavorites();
		favoriteOverlay.setDumbbellsCircleStyle(false);
		favoriteOverlay.setFavoriteListener(this);		
		updateFavoriteOverlay();		
		multisiteContainer = (RelativeLayout) findViewById(R.id.multisiteContainer);		
		
		multisiteContainer.setSoundEffectsEnabled(false);		
		
		multisiteContainer.setOnClickListener(multisiteClickListener);
		multisiteContainer2 = (RelativeLayout) findViewById(R.id.multisiteContainer2);
		
		// Runs after multisiteContainer and multisiteContainer2 are found, because updateLayout
		// positions the lists relative to them.
		updateLayout();
		multisiteContainer = (RelativeLayout) findViewById(R.id.multisiteContainer);
		
		multisiteContainer.setSoundEffectsEnabled(false);
		
		multisiteContainer.setOnClickListener(multisiteClickListener);
		siteNameLabel = (UIKoneLabel) findViewById(R.id.siteNameLabel);
		siteNameLabel2 = (UIKoneLabel) findViewById(R.id.siteNameLabel2);
		
		siteNameLabel.setText(RemoteCallActivity.getConfigStore().getSiteName());
		siteNameLabel2.setText(RemoteCallActivity.getConfigStore().getSiteName());		
		
		// The welcome tooltip is shown once; the flag is stored straight after it is created.
		if (!RemoteCallActivity.getConfigStore().isWelcomeShown()) {
			new TooltipView(this,0,getApplicationContext(),listView1,null,
					getString(R.string.welcome_callout_header, RemoteCallActivity.getConfigStore().getSiteName()),
					getString(R.string.welcome_callout));
			RemoteCallActivity.getConfigStore().setWelcomeShown(true);
		}
		
		
		RemoteCallTracker.trackContext("List View");	
			
		MOPApplication.getInstance().updateState();
	}
		
	
	/**
	 * Positions both lists from the floor count. With density 2.0, side margins are 20 px; with 6
	 * or more floors the containers get a 120 px bottom margin and each list sits 40 px below its
	 * multisite container. Both containers receive the same params object, copied from
	 * container1's current params.
	 */
	void updateLayout() {
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(container1.getLayoutParams());
		
		layoutParams1.leftMargin = (int) (density * 10);
		layoutParams1.rightMargin = (int) (density * 10);
		
		layoutParams2.leftMargin = (int) (density * 10);
		layoutParams2.rightMargin = (int) (density * 10);
		
		if (floors.size()<6) {
			
			containerParams.bottomMargin = 0;
			
			// For CENTER_IN_PARENT RelativeLayout only checks that the rule value is non-zero, so
			// the view id given here acts as true.
			layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT, multisiteContainer.getId());
			layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT, container2.getId());
		
		}else{
			containerParams.bottomMargin = (int) (60 * density );
			
			layoutParams1.addRule(RelativeLayout.BELOW,multisiteContainer.getId());
			layoutParams1.topMargin=(int) (20 * density);
			
			layoutParams2.addRule(RelativeLayout.BELOW,multisiteContainer2.getId());
			layoutParams2.topMargin=(int) (20 * density);			
		}
		
		container1.setLayoutParams(containerParams);
		container2.setLayoutParams(containerParams);		
		listView1.setLayoutParams(layoutParams1);
		listView2.setLayoutParams(layoutParams2);
	}
	
	
	@SuppressLint("NewApi")
	void hideFavoritePanel(final boolean inverted,final int pairNo) {
		favoriteDumbbell.setInvertedMode(0);
		container1.animate().alpha(0);
		container2.animate().alpha(0);
		
		favoriteOverlay.setVisibility(View.INVISIBLE);
		
		favoriteSelection.animate().setDuration(500);
		favoriteSelection.animate().translationY(280 * density);
		favoriteSelection.animate().scaleX(0.75f);
		favoriteSelection.animate().scaleY(0.75f);
		favoriteSelection.animate().setListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {}
			@Override
			public void onAnimationRepeat(Animator arg0) {}

			@Override
			public void onAnimationEnd(Animator arg0) {
				
				startFavoriteGuidance(inverted, pairNo);
			}
			@Override
			public void onAnimationCancel(Animator arg0) {}
		});
	}
	/**
	 * Opens settings with STARTED set to 1 and finishes this activity, so it is rebuilt on return.
	 */
	void openSettings() {
		Intent intent = new Intent(this,SettingsActivity.class);
		intent.putExtra("STARTED",1);
		startActivity(intent);
		finish();
	}
	/**
	 * inverted true runs from the pair's top floor to its bottom floor, false from bottom to top.
	 * A missing pair does nothing; otherwise this activity finishes after starting guidance.
	 */
	void startFavoriteGuidance(boolean inverted,int pairNo) {

		Favorite f = RemoteCallActivity.getConfigStore().getFavoritePair(pairNo);
		
		if (f!=null) {
			Floor topF = RemoteCallActivity.getConfigStore().getFloorWithIndex(f.getTopFavorite());			
			Floor bottomF = RemoteCallActivity.getConfigStore().getFloorWithIndex(f.getBottomFavorite());
			// A favorite with a floor no longer in the store is skipped, like an empty one.
			if (topF == null || bottomF == null)
				return;
			
			Intent intent = new Intent(this,GuidanceActivity.class);
			if (inverted) {
				intent.putExtra("FROM",topF.mIndex);
				intent.putExtra("TO",bottomF.mIndex);			
				intent.putExtra("FROMMARK", topF.mMark);
				intent.putExtra("TOMARK", bottomF.mMark);
			} else {
				intent.putExtra("TO",topF.mIndex);
				intent.putExtra("FROM",bottomF.mIndex);			
				intent.putExtra("TOMARK", topF.mMark);
				intent.putExtra("FROMMARK", bottomF.mMark);
			}
			startActivity(intent);
			finish();
		}			
	}
	
	/**
	 * Labels the selection dumbbell with the pair's top and bottom marks and sets inverted mode 2
	 * or 1 for the direction. With no pair, state code 64 hides the panel again and brings back
	 * the list; with a missing floor the panel stays visible but unlabelled.
	 */
	public void showFavoritePanel(boolean inverted,int pairNo) {
		favoriteSelection.setVisibility(View.VISIBLE);
		Favorite f = RemoteCallActivity.getConfigStore().getFavoritePair(pairNo);
		
		if (f!=null) {
			Floor topF = RemoteCallActivity.getConfigStore().getFloorWithIndex(f.getTopFavorite());
			Floor bottomF = RemoteCallActivity.getConfigStore().getFloorWithIndex(f.getBottomFavorite());
			if (topF == null || bottomF == null)
				return;
			
			favoriteDumbbell.setLabels(topF.mMark,bottomF.mMark);						
		
			if (inverted)				
				favoriteDumbbell.setInvertedMode(2);
			else
				favoriteDumbbell.setInvertedMode(1);	
			
			// Cancelling first stops a half-finished rotation before the new target is set.
			arrowFavoriteSelection.animate().cancel();			
			rotateArrow(inverted);
		} else {
			onOverlayStateChanged(64);
		}
	}
	
	/**
	 * Flips the arrow about its horizontal axis in 200 ms: 180 degrees for up, 0 otherwise.
	 */
	void rotateArrow(boolean up) {
		arrowFavoriteSelection.animate().setDuration(200);
		if (up)
			arrowFavoriteSelection.animate().rotationX(180);
		else
			arrowFavoriteSelection.animate().rotationX(0);
	}
	

	@Override
	public void onOverlayStateChanged(int state) {
		
		switch(state) {
		case 0:
			fadeContent(false);
			favoriteSelection.setVisibility(View.INVISIBLE);
			break;
		case 2:
			
			fadeContent(true);
			break;
		case 32:
			{
				// Shrinks the arrow to 40 dp, shows the up arrow and brings back the dumbbell.
				ViewGroup.LayoutParams layoutParams = arrowFavoriteSelection.getLayoutParams();
				layoutParams.width = (int) (40 * density);
				layoutParams.height = (int) (40 * density);
				arrowFavoriteSelection.setLayoutParams(layoutParams);
				arrowFavoriteSelection.setImageResource(R.drawable.arrow_up);
				
				favoriteDumbbell.setVisibility(View.VISIBLE);
			}

			break;
		case 16:
			{
				// Enlarges the arrow to 125 dp, swaps in the delete icon and hides the dumbbell.
				ViewGroup.LayoutParams layoutParams = arrowFavoriteSelection.getLayoutParams();
				layoutParams.width = (int) (125 * density);
				layoutParams.height = (int) (125 * density);
				arrowFavoriteSelection.setLayoutParams(layoutParams);			
				favoriteDumbbell.setVisibility(View.INVISIBLE);
				arrowFavoriteSelection.setImageResource(R.drawable.delete_icon);
			}
			break;
		case 64:
			favoriteSelection.setVisibility(View.INVISIBLE);
			container1.setVisibility(View.VISIBLE);
			settingsButton.setVisibility(View.VISIBLE);			
			
			titleBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.grabhandle));
			break;
		case 128:
			favoriteSelection.setVisibility(View.VISIBLE);
			container1.setVisibility(View.INVISIBLE);
			settingsButton.setVisibility(View.INVISIBLE);			
			break;
		case 1024:
			titleBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.favoriteline));			
			break;
		case 2048:
			titleBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.grabhandle));
			break;
		case 4:
			favoriteSelection.setAlpha(0.3f);
			favoriteOverlay.setAlpha(0.3f);
			break;
		case 8:
			favoriteSelection.setAlpha(1f);
			favoriteOverlay.setAlpha(1f);
			break;
		case 4096:
			// The favorite-call tooltip is shown at most once; calloutState is updated before it
			// appears.
			if (!calloutState.isFavoriteCallHelp()) {
				calloutState.setFavoriteCallHelp(true);
				
				UIKoneDumbbell favorite1 = (UIKoneDumbbell) findViewById(R.id.favorite1);
				new TooltipView(this,8,getApplicationContext(),listView1,favorite1,
						getString(R.string.favorite_call_callout_header),
						getString(R.string.favorite_call_callout_text));
			}
			break;
	}		
}


	/**
	 * Shows the selection panel right away, then (re)starts a one-second timer. Removing the
	 * pending task first means calls at 0 s and 0.6 s lead to one run at 1.6 s, using the last
	 * index and direction.
	 */
	public void scheduleFavoriteSelection(final boolean forward,final int index) {
		onOverlayStateChanged(128);
		favoriteIndex = index;
		this.forward = forward;
		handler.removeCallbacks(showFavoriteTask);
		handler.postDelayed(showFavoriteTask, 1000);
	}

	private final Runnable showFavoriteTask = new Runnable() {
		
		@Override
		public void run() {
			hideFavoritePanel(forward,favoriteIndex);
		}
	};
	/**
	 * Reloads the allowed floors into both adapters, then clears any selection, which flips back
	 * from state 2, and recomputes layout and overlay for the new floor count.
	 */
	private final BroadcastReceiver floorAccessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			floors = RemoteCallActivity.getConfigStore().getAllowedFloorDefinitions();
			adapter1.setFloors(floors);
			adapter2.setFloors(floors);
			resetSelection();
			updateLayout();
			updateFavoriteOverlay();
		}
	};

	/**
	 * Dims both containers and the settings button to 20% over 500 ms when fade is true, and
	 * restores full opacity otherwise.
	 */
	private void fadeContent(boolean fade) {
		if (fade) {
			
			container1.animate().setDuration(500);
			container1.animate().alpha(0.2f);
			
			container2.animate().setDuration(500);
			container2.animate().alpha(0.2f);
			
			settingsButton.animate().setDuration(500);
			settingsButton.animate().alpha(0.2f);
				
		}else {
			
			container1.animate().setDuration(500);
			container1.animate().alpha(1f);
			
			container2.animate().setDuration(500);
			container2.animate().alpha(1f);
			
			settingsButton.animate().setDuration(500);
			settingsButton.animate().alpha(1f);						
		}			
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_settings, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(floorAccessReceiver);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In state 2 the back key returns to the origin list and clears both marks. In any other
		// state it is swallowed while busy is set, and otherwise falls through to the default
		// handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (state == 2) {
				updateFavoriteOverlay();
				listView1.setEnabled(true);				
				flipToFloors();				
				adapter1.setPinnedPosition(-1);
	            adapter1.notifyDataSetChanged();		
	            adapter2.setSelectedPosition(-1);
	            adapter2.notifyDataSetChanged();
	            
				return true;
			}
			else {
				if (busy)
					return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			openSettings();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Tells the application this activity left the foreground; onResume reports the return.
		MOPApplication application = (MOPApplication)getApplication();
		application.onActivityPaused();	
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		siteNameLabel.setText(RemoteCallActivity.getConfigStore().getSiteName());
		siteNameLabel2.setText(RemoteCallActivity.getConfigStore().getSiteName());
		favoriteOverlay.refreshFavorites();
		// Floors and favorites are reloaded on every resume, so both adapters show the store's
		// current allowed floors after another activity has run.
		floors = RemoteCallActivity.getConfigStore().getAllowedFloorDefinitions();
		adapter1.setFloors(floors);
		adapter2.setFloors(floors);
		adapter1.notifyDataSetChanged();
		adapter2.notifyDataSetChanged();
		
		MOPApplication application = (MOPApplication)getApplication();
		application.onActivityResumed();
		
		MOPApplication.getInstance().updateState();
		RemoteCallTracker.trackContext("List View");
	}

}
